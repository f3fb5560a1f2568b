/*
 * Lets a logged-in user capture or pick photos of the front and back of an identity card, upload
 * them, and then submit their name, ID number and the returned image references for
 * re-authentication. Tapping a card area sets type to "a" (front) or "b" (back) and opens a popup
 * for camera or gallery; onActivityResult writes the image to data_photo_<type>.jpg and shows a
 * preview. Submit starts uploadImageRunnable on a worker thread, which hands the response to
 * fileHandler; fileHandler then starts saveThread, which reports to mHandler with code 1, 2 or 3.
 * The fields type, resultStr, idCardObverse, idCardReverse and jsonExchange pass state between
 * these steps.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
import factory.StringUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Ecare_HG_AutonymActivity extends Ecare_HG_EditView
		implements View.OnClickListener {

	/**
	 * The ID number field is checked with StringUtils.IDCardValidate on submit, and the name field
	 * must be non-empty; both values are sent again by saveThread.
	 */
	private EditText dentity_card_text, autonymfragmentname_text;
	private TextView identity_ph1;
	private TextView identity_ph2;
	private RelativeLayout identity_card_z;
	private RelativeLayout identity_card_f;
	private ImageView img1;
	private ImageView img2;
	private TextView rz_nametext;
	private TextView submit_bnt;
	/**
	 * Placeholder labels over the front and back previews; each is hidden once its photo is
	 * stored.
	 */
	TextView sfz_text1, sfz_text2;
	private RelativeLayout back_button;
	/**
	 * Rebuilt on every upload from the external pictures directory, so they point at
	 * data_photo_a.jpg and data_photo_b.jpg.
	 */
	private String urlpath;
	private String urlpath1;
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private PopupWindow DialogPopupWindow = null;
	/**
	 * Base name of the local photo files; with type appended it gives data_photo_a.jpg or
	 * data_photo_b.jpg.
	 */
	private String mUrl = "data_photo";
	/**
	 * Set by onClick before takeimage, then read when the camera path is built and in
	 * onActivityResult to decide which preview and file to fill.
	 */
	private String type;
	private File outFile = null;
	private String picturePath = null;
	private String imgUrl = "";
	/**
	 * Written by the upload thread and parsed by fileHandler; it stays empty when the server does
	 * not answer 200 or the upload throws.
	 */
	private String resultStr = "";
	/**
	 * References returned by the upload for the front and back images, filled by fileHandler and
	 * sent by saveThread.
	 */
	private String idCardObverse;
	private String idCardReverse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to be called before setContentView, so this order
		// must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.autony_again);
		// The stored user record supplies the paramedic id that the upload sends as "uploader".
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());
		userClass = sqliteCRUD.query();
		init();
	}

	private void init() {
		try {
			sfz_text1 = (TextView) findViewById(R.id.sfz_text1);
			sfz_text2 = (TextView) findViewById(R.id.sfz_text2);
			identity_ph1 = (TextView) findViewById(R.id.identity_ph1);
			identity_ph1.setOnClickListener(this);
			identity_ph2 = (TextView) findViewById(R.id.identity_ph2);
			identity_ph2.setOnClickListener(this);
			img1 = (ImageView) findViewById(R.id.img1);
			img2 = (ImageView) findViewById(R.id.img2);
			back_button = (RelativeLayout) findViewById(R.id.back_button);
			// Back goes to the selection screen and finishes this activity, so it is not left on
			// the back stack.
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							Ecaer_HG_Selected_QC.class);
					startActivity(intent);
					finish();
				}
			});

			dentity_card_text = (EditText) findViewById(R.id.dentity_card_text);
			autonymfragmentname_text = (EditText) findViewById(R.id.autonymfragmentname_text);
			rz_nametext = (TextView) findViewById(R.id.rz_nametext);
			rz_nametext.setText("职称认证");
			submit_bnt = (TextView) findViewById(R.id.submit_bnt);
			submit_bnt.setOnClickListener(this);
			identity_card_f = (RelativeLayout) findViewById(R.id.identity_card_f);
			identity_card_z = (RelativeLayout) findViewById(R.id.identity_card_z);
			identity_card_z.setOnClickListener(this);
			identity_card_f.setOnClickListener(this);
			// mHandler receives the outcome of saveThread: 1 means the server accepted the data, 2
			// means it returned an error message in jsonExchange, and 3 means the request failed
			// or threw.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:
						// 上传成功
						Intent intent = new Intent();
						intent.setClass(getApplication(),
								Ecaer_HG_Selected_QC.class);
						// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
						// selection screen instead of stacking a new one over this form.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Toast.makeText(getApplication(), "图片上传成功",
								Toast.LENGTH_SHORT).show();
						// Removes both local card photos once the submission succeeds.
						delet();
						break;
					case 2:
						Toast.makeText(getApplication(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
						break;
					case 3:
						Toast.makeText(
								getApplication(),
								getResources().getString(
										R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.identity_card_z:
			type = "a";
			takeimage(v);
			break;
		case R.id.identity_card_f:
			type = "b";
			takeimage(v);
			break;
		case R.id.submit_bnt:
			String info = StringUtils.IDCardValidate(dentity_card_text.getText()
					.toString());
			// A null result from IDCardValidate counts as a valid ID number. If the name is empty
			// or the number is invalid, the same toast is shown and nothing is sent.
			if (!autonymfragmentname_text.getText().toString().equals("") && info==null) {
				// A drawable is present only after onActivityResult has set a preview, so both
				// sides must be photographed before the upload starts.
				if (img1.getDrawable() != null && img2.getDrawable() != null) {
					new Thread(uploadImageRunnable).start();
				} else {
					Toast.makeText(this, "请上传身份证资料", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请上传认证资料", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.identity_ph1:
			// Both help buttons open the same web activity and differ only in the title and the
			// page passed as extras.
			Intent intent2 = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent2.putExtra("title", "身份证正面");
			intent2.putExtra("isLoad", true);
			intent2.putExtra("url","http://www.service-portal.example/mobile/illustration/index1.html");
			startActivity(intent2);
			break;
		case R.id.identity_ph2:
			Intent intent3 = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent3.putExtra("title", "身份证反面");
			intent3.putExtra("isLoad", true);
			intent3.putExtra("url","http://www.service-portal.example/mobile/illustration/index2.html");
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs off the main thread and posts one multipart POST with both card files and the form
	 * fields, then always signals fileHandler with message 0, even after a failure.
	 */
	Runnable uploadImageRunnable = new Runnable() {
		public void run() {
			resultStr = "";
			try {
				Map<String, String[]> textMap = new HashMap<String, String[]>();
				Map<String, String> textMap2 = new HashMap<String, String>();
				List<File> list = new ArrayList<File>();

				urlpath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_a.jpg";
				urlpath1 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_b.jpg";
				File f1 = new File(urlpath);
				File f2 = new File(urlpath1);
				// The front file is added before the back file, and fileHandler depends on this
				// order when it reads the result array.
				list.add(f1);
				list.add(f2);
				imgUrl = getResources().getString(R.string.ehutong_url)
						+ "service/upload/multy1";
				URL url = new URL(imgUrl);
				textMap2.put("uploader", userClass.getParamedicId());
				// Each array has one entry per file, in the same order as the list.
				String[] pictureTypes = { "1", "1" };
				textMap.put("pictureTypes", pictureTypes);
				String[] filenames = { "1.jpg", "2.jpg" };
				textMap.put("filenames", filenames);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// The connect timeout is 5000 ms; on failure the exception is caught below and
				// resultStr stays empty.
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				// The parts are written in this order: files, string arrays, plain strings, and
				// then the closing boundary from paramsEnd.
				NetUtil.writeFileParams2(list, ds);
				NetUtil.writeStringArrayParams(textMap, ds);
				NetUtil.writeStringParams(textMap2, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				} else {
					Toast.makeText(getApplication(), "请求URL失败！",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity, and
	 * the response is parsed on that thread.
	 */
	Handler fileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// An empty resultStr, from a non-200 reply or an exception, makes JSONObject
					// throw, which shows the generic HTTP error toast.
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject.optString("errorCode").equals("0")) {
						// Strips backslashes, brackets and quotes and splits on commas. For
						// example, ["x.jpg","y.jpg"] becomes {x.jpg, y.jpg}. A result with only
						// one entry makes http[1] throw, which the catch reports as an HTTP error.
						String[] http = jsonObject.optString("result")
								.replace("\\", "").replace("]", "")
								.replace("[", "").replace("\"", "").split(",");
						idCardObverse = http[0];
						idCardReverse = http[1];
						new Thread(saveThread).start();
					} else {
						Toast.makeText(getApplication(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException | ArrayIndexOutOfBoundsException e) {
					Toast.makeText(
							getApplication(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Sends the auth id taken from the launching intent, the name, the ID number and both image
	 * references as JSON. It maps State true with ErrorCode 0 to message 1, State true with any
	 * other code to 2, and State false or any exception to 3.
	 */
	Runnable saveThread = new Runnable() {
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id",
						getIntent().getStringExtra("authId"));
				jsonObject.put("realName", autonymfragmentname_text.getText()
						.toString());
				jsonObject.put("idCard", dentity_card_text.getText()
						.toString());
				jsonObject.put("idCardObverse", idCardObverse);
				jsonObject.put("idCardReverse", idCardReverse);

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/auth/idcard/again", jsonObject);
				if (jsonExchange.State == true) {
					if (jsonExchange.ErrorCode == 0) {
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} else if (jsonExchange.State == false) {
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};

	/**
	 * Only opens a popup when none is showing. Every path that closes the popup nulls the field
	 * and restores full window alpha, so the next tap builds a fresh popup.
	 */
	public void takeimage(View v) {
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = LayoutInflater.from(this).inflate(
					R.layout.takephotos, null, false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			// The popup view must be focusable to receive the back key handled by the listener
			// below.
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// Dims the activity behind the popup to 40% opacity while it is open.
			params.alpha = 0.4f;
			getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& DialogPopupWindow != null
							&& DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						WindowManager.LayoutParams params = getWindow()
								.getAttributes();
						params.alpha = 1.0f;
						getWindow().setAttributes(params);
						result = true;
					}
					return result;
				}
			});
			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
						}

					});
			popupWindow_view.findViewById(R.id.btn_headphoto)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							// Makes sure the external pictures directory exists before the camera
							// is told to write there.
							File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
									+ "");
							if (!dir.exists()) {
								dir.mkdir();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full-size photo straight to
							// data_photo_<type>.jpg, and onActivityResult reads it back from that
							// path for request code 1.
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											getExternalFilesDir(Environment.DIRECTORY_PICTURES)
													+ "/"
													+ mUrl
													+ "_"
													+ type
													+ ".jpg")));
							startActivityForResult(intent, 1);
						}
					});
			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							// 从相册中选取照片
							Intent picture = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 2 marks a gallery pick, handled in the second branch of
							// onActivityResult.
							startActivityForResult(picture, 2);

						}
					});

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The output directory is the external pictures directory when storage is mounted, and the
		// app's internal files directory otherwise.
		File outDir = null;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		} else if (this != null) {
			outDir = this.getFilesDir();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				// The thumbnail is built from the camera file and written back at JPEG quality 75.
				// When external storage is mounted, outFile is that same path, so it replaces the
				// camera original.
				Bitmap bitmap = ImageFactory
						.createThumbnail(
								getExternalFilesDir(Environment.DIRECTORY_PICTURES)
										+ "/" + mUrl + "_" + type + ".jpg", 10);
				outFile = new File(outDir, mUrl + "_" + type + ".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag = bitmap
						.compress(Bitmap.CompressFormat.JPEG, 75, fos);
				if (flag) {
					String pathname = outFile.getAbsolutePath();
					bitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(bitmap);
					// The preview is decoded again with PictureUtil.getSmallBitmap from the saved
					// file, not taken from the thumbnail bitmap.
					bitmap = PictureUtil.getSmallBitmap(pathname);
					if (type.equals("b")) {
						sfz_text2.setVisibility(View.GONE);
						img2.setImageBitmap(bitmap);
						img2.setBackgroundColor(Color.TRANSPARENT);
					}
					if (type.equals("a")) {
						sfz_text1.setVisibility(View.GONE);
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2 && data != null
				&& resultCode == Activity.RESULT_OK) {
			try {
				Bitmap bitmaps  = null;
				Uri selectedImage = data.getData();
				// Asks the media provider for the DATA column to turn the picked content URI into
				// a file path for BitmapFactory.
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					picturePath = c.getString(columnIndex);
				} finally {
					if (c != null) c.close();
				}

				BitmapFactory.Options op = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four, which halves the memory of the
				// decoded gallery image.
				op.inPreferredConfig = Bitmap.Config.RGB_565;
				op.inPurgeable = true;
				op.inInputShareable = true;
				bitmaps = BitmapFactory.decodeFile(picturePath,op);
				if(bitmaps==null){
					Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
				}else{
					// Scaled with ImageFactory.ratio using 500 and 500, then saved at JPEG quality
					// 100 under the same data_photo_<type>.jpg name that the upload reads.
					bitmaps  = ImageFactory.ratio(bitmaps, 500, 500);
					outFile = new File(outDir, mUrl + "_" + type + ".jpg");
					FileOutputStream fos = new FileOutputStream(outFile);
					bitmaps.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					String pathname = outFile.getAbsolutePath();
					Bitmap bitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(bitmap);
					if (type.equals("a")) {
						sfz_text1.setVisibility(View.GONE);
						img1.setImageBitmap(bitmaps);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
					if (type.equals("b")) {
						sfz_text2.setVisibility(View.GONE);
						img2.setImageBitmap(bitmaps);
						img2.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * Deletes only files that exist, so calling it twice or with a side never photographed does
	 * nothing.
	 */
	public void delet() {
		String urlPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_a.jpg";
		String urlPath1 = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_b.jpg";
		File file1 = new File(urlPath);
		File file2 = new File(urlPath1);
		if (file1.exists()) {
			file1.delete();
		}
		if (file2.exists()) {
			file2.delete();
		}
	}
}
