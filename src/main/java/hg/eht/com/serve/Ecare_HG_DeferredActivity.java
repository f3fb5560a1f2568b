/*
 * Lets the signed-in user attach one photo, taken with the camera or picked from the gallery, and
 * submit it as an extension of a professional authorisation. Tapping the card area sets type to
 * "o3" and opens a dimmed popup. The popup's choices come back through onActivityResult, which
 * compresses the image into a file named from mUrl and type and shows it in img1. Submit runs
 * uploadImageRunnable on a worker thread, which posts that file as multipart form data.
 * fileHandler then turns the reply into certificate and starts saveThread, which posts the
 * extension request and reports back to mHandler with message codes 1 to 3.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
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

public class Ecare_HG_DeferredActivity extends Ecare_HG_EditView implements
		OnClickListener {
	TextView yc_text;
	/**
	 * Non-null only while the photo-source popup is open; every dismissal path sets it back to
	 * null, so takeimage can build a fresh one next time.
	 */
	private PopupWindow DialogPopupWindow = null;
	private ImageView img1;
	/**
	 * Prefix of every image file name here; with type "o3" it gives data_photo_o3.jpg, the name
	 * the camera writes, the compressed copy is saved under, the upload reads and delet removes.
	 */
	private String mUrl = "data_photo";
	/**
	 * Compressed copy written by onActivityResult: in the public Pictures folder when storage is
	 * mounted, otherwise in the app's files folder.
	 */
	private File outFile = null;
	/**
	 * Real file path of the gallery pick, read from the MediaStore DATA column.
	 */
	private String picturePath = null;

	private RelativeLayout identity_card;
	private TextView submit_bnt;
	private JSONExchange jsonExchange;
	private String imgUrl = "";

	/**
	 * Body of the last HTTP 200 upload reply, written by the upload thread and parsed by
	 * fileHandler; a failed request leaves it unchanged, and its empty start value makes a first
	 * failed parse throw JSONException.
	 */
	private String resultStr = "";

	private String urlpath;
	private TextView defeffed_ph;
	private RelativeLayout back_button;

	private String urlpath1;
	/**
	 * Set to "o3" only by the identity_card click before the popup opens; onActivityResult uses it
	 * in the file name and only shows the image when it equals "o3".
	 */
	private String type;
	/**
	 * User row read from the local database; its paramedic id is sent as uploader and, when ifAdd
	 * is false, as paramedicId.
	 */
	private UserClass userClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deferred);

		// Loaded before init so that userClass is ready before any upload thread reads it.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());
		userClass = sqliteCRUD.query();

		init();

	}

	private void init() {
		try {
			yc_text = (TextView) findViewById(R.id.yc_text);
			defeffed_ph = (TextView) findViewById(R.id.defeffed_ph);
			defeffed_ph.setOnClickListener(this);

			back_button = (RelativeLayout) findViewById(R.id.back_button);
			// Opens the selection screen explicitly and finishes this one, so going back never
			// returns here.
			back_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							Ecaer_HG_Selected_QC.class);
					startActivity(intent);
					finish();
				}
			});

			img1 = (ImageView) findViewById(R.id.img1);
			identity_card = (RelativeLayout) findViewById(R.id.identity_card);
			identity_card.setOnClickListener(this);

			submit_bnt = (TextView) findViewById(R.id.submit_bnt);
			submit_bnt.setOnClickListener(this);

			// Receives saveThread's outcome on the main thread, since it is created here in init:
			// 1 means the extension was accepted, 2 a server error whose text is in
			// jsonExchange.ErrorMessage, 3 a network failure or exception.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:
						Intent intent = new Intent();
						
						intent.setClass(getApplication(), Ecaer_HG_Selected_QC.class);
						// CLEAR_TOP closes the activities above an existing
						// Ecaer_HG_Selected_QC.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						// The local photo is removed only after success, so a failed submit can be
						// retried with the same file.
						delet();
						Toast.makeText(getApplication(), "图片上传成功", Toast.LENGTH_SHORT).show();
						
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
					}
				};
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First entry of the upload reply's result list, set by fileHandler and sent by saveThread as
	 * validDate.
	 */
	private String certificate;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_bnt:
			// An image in img1 is the only check before uploading; the upload reads the file from
			// disk, not this drawable.
			if (img1.getDrawable() != null) {
				new Thread(uploadImageRunnable).start();
			} else {
				Toast.makeText(this, "请上传图片资料", Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.identity_card:
			type = "o3";
			takeimage(v);
			break;
		case R.id.defeffed_ph:
			Intent intent = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent.putExtra("title", "延续注册页");
			intent.putExtra("isLoad", true);
			intent.putExtra("url", "http://www.nursing-service.example/mobile/illustration/index6.html");
			startActivity(intent);
			break;
		}
	}

	public void takeimage(View v) {
		// Prevents stacking a second popup while one is still showing.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = LayoutInflater.from(this).inflate(
					R.layout.takephotos, null, false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);

			// Dims this window to 40% while the popup is open; every close path resets alpha to 1.
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 0.4f;
			getWindow().setAttributes(params);

			// The popup view is made focusable so that this listener receives the back key;
			// returning true consumes the key so the activity itself is not closed.
			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& DialogPopupWindow != null
							&& DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;

						WindowManager.LayoutParams params = getWindow()
								.getAttributes();
						params.alpha = 1f;
						getWindow().setAttributes(params);
						return true;

					} else {
						return false;
					}
				}
			});

			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View arg0) {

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
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}

							// Makes sure the public Pictures folder exists before the camera is
							// told to write into it; mkdir creates only the last folder level.
							File foldDir = new File(""
									+ Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
							if (!foldDir.exists()) {
								foldDir.mkdir();
							}

							Intent cameraintent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// 把文件地址转换成Uri格式
							// 此处的作用是当拍照完成时会找到这个文件夹，以及生成的文件
							cameraintent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
											Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
													+ "/"
													+ mUrl
													+ "_"
													+ type
													+ ".jpg")));
							// Request code 1 makes onActivityResult read the shot back from the
							// EXTRA_OUTPUT file rather than from the returned intent.
							startActivityForResult(cameraintent, 1);

						}

					});

			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							// 调用图库
							Intent picture = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 2 makes onActivityResult resolve the picked item's Uri
							// to a file path.
							startActivityForResult(picture, 2);
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Picks where the compressed copy goes: public Pictures when external storage is mounted,
		// otherwise the app's private files folder.
		String state = Environment.getExternalStorageState();

		File outDir = null;

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (this != null) {
			// 获取应用内部存储路径的方式
			outDir = this.getFilesDir();
		}

		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		// 系统拍照后生成的图片,然后设置的图片
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			try {
				// The camera file is always read from the public Pictures path, even when outDir
				// fell back to internal storage.
				Bitmap bitmap = ImageFactory.createThumbnail(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
								+ "/" + mUrl + "_" + type + ".jpg", 10);

				// 创建保存压缩图片的文件
				outFile = new File(outDir, mUrl + "_" + type + ".jpg");

				// When storage is mounted, outFile has the same path as the camera file, so the
				// JPEG compressed at quality 75 replaces the original shot.
				FileOutputStream fos = new FileOutputStream(outFile);
				// 将生成的图片进行压缩并保存
				boolean flag = bitmap
						.compress(Bitmap.CompressFormat.JPEG, 75, fos);

				// On success the saved file is decoded again and shown through
				// PictureUtil.getSmallBitmap; on failure only a toast appears and img1 keeps its
				// earlier image.
				if (flag) {
					// 压缩之后图片的地址
					String pathname = outFile.getAbsolutePath();

					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);

					ImageFactory.readBitMapHttp(myBitmap);

					// 压缩后的图片重新赋值
					myBitmap = PictureUtil.getSmallBitmap(pathname);

					if (type.equals("o3")) {
						yc_text.setVisibility(View.GONE);
						img1.setImageBitmap(myBitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {

					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}

			} catch (FileNotFoundException e) {
				// A missing target file is rethrown unchecked, and nothing in this class catches
				// it.
				throw new RuntimeException(e);
			}
		} else if (requestCode == 2 && data != null
				&& resultCode == Activity.RESULT_OK) {
			// 获取到用户所选图片的Uri
			try {
				Bitmap bitmap;
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				Cursor c = getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				// Reads the path from the cursor's first row.
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				picturePath = c.getString(columnIndex);

				c.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving the memory of
				// the decoded gallery image.
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				options.inPurgeable = true;
				options.inInputShareable = true;

				bitmap = BitmapFactory.decodeFile(picturePath, options);

				// A null decode means the file could not be read as an image; nothing is saved and
				// img1 is unchanged.
				if (bitmap == null) {
					Toast.makeText(getApplication(), "该图片已经损坏可能无法使用",
							Toast.LENGTH_SHORT).show();
				} else {
					// 此处是压缩
					bitmap = ImageFactory.ratio(bitmap, 500, 500);

					// Gallery images go through ImageFactory.ratio with 500 and 500 and are saved
					// at quality 100 under the same name a camera shot would use, so the latest
					// choice replaces the earlier one.
					outFile = new File(outDir, mUrl + "_" + type + ".jpg");

					FileOutputStream fos = new FileOutputStream(outFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					String pathname = outFile.getAbsolutePath();

					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);

					ImageFactory.readBitMapHttp(myBitmap);

					if (type.equals("o3")) {
						yc_text.setVisibility(View.GONE);
						// Unlike the camera path, the bitmap shown here is the one in memory, not
						// a re-read of the saved file.
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Runs on a worker thread because it does blocking network I/O; it builds one multipart POST
	 * holding the single photo file.
	 */
	Runnable uploadImageRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();

				Map<String, String[]> params2 = new HashMap<String, String[]>();
				List<File> fls = new ArrayList<File>();
				// Always uploads the fixed path Pictures/data_photo_o3.jpg, whatever outDir or
				// type was.
				urlpath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_o3.jpg";
				File fl1 = new File(urlpath);
				fls.add(fl1);

				imgUrl = getResources().getString(R.string.ehutong_url)
						+ "service/upload/multy1";

				URL url = new URL(imgUrl);

				// 上传者ID
				Map<String, String> stringParams = new HashMap<String, String>();
				stringParams.put("uploader", userClass.getParamedicId());
				// One picture type and one file name are sent, matching the single file in fls.
				String[] types = { "3" };
				params2.put("pictureTypes", types);

				String[] filenames = { "4.jpg" };
				params2.put("filenames", filenames);

				// 利用HttpURLConnection对象去模拟浏览器发送请求
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				// 设置请求超时为5秒
				conn.setConnectTimeout(5000);
				// 设置是否负责输出
				conn.setDoOutput(true);
				// 设置请求方式
				conn.setRequestMethod("POST");
				// UseCaches设置是否有缓存
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				// 设置Content-Type为multipart表单
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				// 启动当前请求
				OutputStream Out = conn.getOutputStream();
				// 创建写入对象
				DataOutputStream Dos = new DataOutputStream(Out);
				// 写入文件参数
				NetUtil.writeFileParams2(fls, Dos);
				// 写入字符串参数
				NetUtil.writeStringArrayParams(params2, Dos);
				// The Content-Type header above names NetUtil.BOUNDARY, so the parts NetUtil
				// writes here must use that same boundary; paramsEnd follows to finish the body.
				NetUtil.writeStringParams(stringParams, Dos);
				// 参数输出结束
				NetUtil.paramsEnd(Dos);

				// Closing the output stream completes the body before getResponseCode waits for
				// the reply.
				Out.close();

				// Only an HTTP 200 reply updates resultStr.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 从服务器获得输入流
					InputStream is = conn.getInputStream();

					resultStr = NetUtil.readString(is);

				} else {
					Toast.makeText(getApplication(), "请求URL失败！", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even after an exception, so fileHandler runs after every attempt; a failed
			// attempt leaves resultStr as it was.
			fileHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Built while the activity object is constructed, which happens on the main thread, so this
	 * callback runs there and may show toasts and start saveThread.
	 */
	Handler fileHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonObject = new JSONObject(resultStr);

					if (jsonObject.optString("errorCode").equals("0")) {
						// Strips escapes, brackets and quotes, then splits on commas: a result of
						// ["a.jpg","b.jpg"] becomes a.jpg,b.jpg and certificate gets a.jpg.
						String[] http = jsonObject.optString("result")
								.replace("\\", "").replace("]", "")
								.replace("[", "").replace("\"", "").split(",");
						certificate = http[0];
						new Thread(saveThread).start();

					} else {
						Toast.makeText(getApplication(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					// An empty or non-JSON reply, including the empty start value of resultStr
					// after a failed first request, ends in the generic network error toast.
					Toast.makeText(
							getApplication(),
							getResources().getString(
									R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();

				}
				break;

			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well; that handler
			// defines none, so nothing more happens.
			return false;
		}
	});

	/**
	 * Second request, started only after an upload reply with errorCode "0", which registers the
	 * uploaded file as the extension.
	 */
	Runnable saveThread = new Runnable() {

		@Override
		public void run() {
			try {

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("validDate", certificate);
				
				// ifAdd defaults to true when the extra is missing, so a caller must pass false to
				// use the extend endpoint with paramedicId instead of extend/again with authId.
				if (getIntent().getBooleanExtra("ifAdd", true)) {
					jsonObject.put("id", getIntent().getStringExtra("authId"));
					jsonExchange = 	JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/paramedic/auth/profession/extend/again",
							jsonObject);
				}else {
					jsonObject.put("paramedicId",
							userClass.getParamedicId());
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/paramedic/auth/profession/extend",
							jsonObject);
				}
				

				// State true means a reply arrived, and ErrorCode then picks 1 for 0 or 2 for
				// anything else; State false sends 3 below.
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {

						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);

					} else {
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				}

				if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any exception, including one from a null jsonExchange, is reported as a network
				// error.
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}

		}
	};
	
	/**
	 * Deletes only the public Pictures copy; a copy saved to the internal files folder stays in
	 * place.
	 */
	public void delet() {
		String urlpath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_o3.jpg";
		File fl1 = new File(urlpath);
		if (fl1.exists()) {
			fl1.delete();
		}
	}
	}
