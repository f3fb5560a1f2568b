/*
 * Lets the signed-in user photograph or pick three certification images, preview them, and
 * resubmit them for re-authentication. Tapping a slot stores its key ("o1" to "o3") in type and
 * opens a popup. The camera or gallery result is scaled, saved as data_photo_<type>.jpg and shown
 * in the matching ImageView. Submitting runs a chain: uploadImageRunnable posts the three files on
 * a worker thread, fileHandler parses the reply on the main thread and starts saveThread, and
 * saveThread posts the returned values and reports to mHandler. The fields resultStr and the three
 * profession strings carry data between these steps, so each step must finish before the next
 * reads them.
 */
package hg.eht.com.serve;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * @describe 重新认证界面
 * **/
public class Ecare_HG_practicing_prolongActivity extends Ecare_HG_EditView implements View.OnClickListener {
	RelativeLayout back_button;
	TextView bc_text1;
	TextView bc_text2;
	TextView bc_text3;
	/**
	 * The single photo-source popup. When it is null or not showing, takeimage may build a new
	 * one, and every dismiss path sets it back to null.
	 */
	private PopupWindow DialogPopupWindow = null;
	private RelativeLayout zhiy_out1;
	private RelativeLayout zhiy_out2;
	private RelativeLayout zhiy_out3;
	private ImageView img1, img2, img3;
	private LinearLayout tp_rz_out;
	private TextView zhiy_ph1;
	private TextView zhiy_ph2;
	private TextView zhiy_ph3;
	private TextView submit_bnt;
	/**
	 * User loaded in onCreate. Its paramedic id is sent as uploader, and on one save path as
	 * paramedicId.
	 */
	private UserClass userClass;
	/**
	 * Base of every image file name. Slot o2, for example, is stored as
	 * Pictures/data_photo_o2.jpg, and the upload and delet rebuild the same names.
	 */
	private String mUrl = "data_photo";
	/**
	 * Key of the slot being filled. It is set just before takeimage and read again when the camera
	 * or gallery result returns, so it decides which file and which ImageView that result fills.
	 */
	private String type;
	private File outFile=null;
	private String picturePath=null;
	private String imgUrl="";
	/**
	 * Raw upload reply, written on the upload thread and parsed by fileHandler.
	 */
	private String resultStr="";
	/**
	 * These three values are cut out of the upload reply by fileHandler and then sent by
	 * saveThread.
	 */
	private String professionInformation=null;
	private String validDate=null;
	private String professionHospital=null;
	/**
	 * Save reply, written by saveThread and read by mHandler for the message shown in case 2.
	 */
	private JSONExchange jsonExchange;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.practicing_prolong);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());

		// Loaded through serveSqliteCRUD before any button can be tapped, since the upload and
		// save steps read it.
		userClass =sqliteCRUD.query();
		init();
	}
	private void init() {
		try {
			bc_text2 = (TextView) findViewById(R.id.bc_text2);
			bc_text1 = (TextView) findViewById(R.id.bc_text1);
			bc_text3 = (TextView) findViewById(R.id.bc_text3);
			back_button = (RelativeLayout) findViewById(R.id.back_button);
			back_button.setOnClickListener(this);

			zhiy_ph1 = (TextView) findViewById(R.id.zhiy_ph1);
			zhiy_ph1.setOnClickListener(this);
			zhiy_ph2 = (TextView) findViewById(R.id.zhiy_ph2);
			zhiy_ph2.setOnClickListener(this);
			zhiy_ph3 = (TextView) findViewById(R.id.zhiy_ph3);
			zhiy_ph3.setOnClickListener(this);

			zhiy_out1 = (RelativeLayout) findViewById(R.id.zhiy_out1);
			zhiy_out1.setOnClickListener(this);
			zhiy_out2 = (RelativeLayout) findViewById(R.id.zhiy_out2);
			zhiy_out2.setOnClickListener(this);
			zhiy_out3 = (RelativeLayout) findViewById(R.id.zhiy_out3);
			zhiy_out3.setOnClickListener(this);
			img1 = (ImageView) findViewById(R.id.img1);
			img2 = (ImageView) findViewById(R.id.img2);
			img3 = (ImageView) findViewById(R.id.img3);
			tp_rz_out = (LinearLayout) findViewById(R.id.tp_rz_out);

			submit_bnt=(TextView) findViewById(R.id.submit_bnt);
			submit_bnt.setOnClickListener(this);
			// Receives saveThread's outcome: 1 means saved, 2 means the server answered with an
			// error message, 3 means the request failed or threw.
			mHandler=new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case 1:
							Intent intent=new Intent();
							intent.setClass(getApplication(), Ecaer_HG_Selected_QC.class);
							// CLEAR_TOP reuses an existing selection screen and removes the
							// activities above it. The three local images are then deleted so a
							// later visit starts with empty files.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							delet();
							break;
						case 2:
							// ErrorMessage was set on jsonExchange by saveThread before it sent
							// what 2.
							Toast.makeText(getApplication(),jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
							break;
						case 3:
							Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error),Toast.LENGTH_SHORT).show();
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
			case R.id.back_button:
				// Reopens the selection screen and finishes this one so it is not left on the back
				// stack.
				Intent intent = new Intent(getApplicationContext(),Ecaer_HG_Selected_QC.class);
				startActivity(intent);
				finish();
				break;
			case R.id.submit_bnt:
				// A slot counts as empty when its ImageView has no drawable. The upload runs on a
				// new thread because network calls are not allowed on the main thread.
				if(img1.getDrawable() == null||img2.getDrawable() == null||img3.getDrawable() == null){
					Toast.makeText(this, "请上传认证资料", Toast.LENGTH_SHORT).show();
				}else{
					//图片上传
					new Thread(uploadImageRunnable).start();
				}
				break;
			case R.id.zhiy_out1:
				// Each zhiy_out slot records its key before the popup opens. Each zhiy_ph item
				// instead opens the web screen with a title, isLoad true and an illustration page
				// for its slot.
				type="o1";
				takeimage(v);
				break;
			case R.id.zhiy_ph1:
				Intent intent1 = new Intent(this, E_care_HG_SLTWebActivity.class);
				intent1.putExtra("title", "证书编号页");
				intent1.putExtra("isLoad", true);
				intent1.putExtra("url","http://www.app-vendor.example/mobile/illustration/index4.html");
				startActivity(intent1);
				break;
			case R.id.zhiy_out2:
				type="o2";
				takeimage(v);
				break;
			case R.id.zhiy_ph2:
				Intent intent2 = new Intent(this, E_care_HG_SLTWebActivity.class);
				intent2.putExtra("title", "当前执业地点页");
				intent2.putExtra("isLoad", true);
				intent2.putExtra("url","http://www.app-vendor.example/mobile/illustration/index5.html");
				startActivity(intent2);
				break;
			case R.id.zhiy_out3:
				type="o3";
				takeimage(v);
				break;
			case R.id.zhiy_ph3:
				Intent intent3 = new Intent(this, E_care_HG_SLTWebActivity.class);
				intent3.putExtra("title", "执业有效期页");
				intent3.putExtra("isLoad", true);
				intent3.putExtra("url","http://www.app-vendor.example/mobile/illustration/index6.html");
				startActivity(intent3);
				break;
		}
	}

	/**
	 * Sends the three slot images as one multipart POST to service/upload/multy1, with parallel
	 * pictureTypes and filenames arrays and the uploader id. It always ends by sending what 0 to
	 * fileHandler, whether or not the request worked.
	 */
	Runnable uploadImageRunnable=new Runnable() {
		@Override
		public void run() {
			// Reset so that when no body is read (non-200 status or an exception), fileHandler
			// parses an empty string, gets a JSONException and shows the generic network error.
			resultStr = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				Map<String,String> textArr = new HashMap<String, String>();
				List<File> files = new ArrayList<File>();
				// Files are read from the public Pictures folder in slot order o1, o2, o3,
				// matching the index order of the arrays below.
				urlpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/"+ mUrl + "_o1" +".jpg";
				urlpath1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/"+ mUrl + "_o2" +".jpg";
				urlpath2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/"+ mUrl + "_o3" +".jpg";

				final File file = new File(urlpath);
				final File file1 = new File(urlpath1);
				final File file2 = new File(urlpath2);

				files.add(file);
				files.add(file1);
				files.add(file2);

				imgUrl=getResources().getString(R.string.ehutong_url) + "service/upload/multy1";

				URL uri = new URL(imgUrl);

				Map<String,String[]> textParams = new HashMap<String, String[]>();
				// Arrays line up by index with files, so the third file goes with type "3" and the
				// name "3.jpg".
				String[] pictureTypes = {"3","3","3"};
				textParams.put("pictureTypes",pictureTypes);
				String[] fileNames = {"1.jpg","2.jpg","3.jpg"};
				textParams.put("filenames",fileNames);
				textArr.put("uploader", userClass.getParamedicId());


				HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);// 允许对外输出数据
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				// This boundary must be the same one NetUtil writes between parts, or the server
				// cannot split the body.
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+NetUtil.BOUNDARY);
				OutputStream outStream = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(outStream);
				// file params
				NetUtil.writeFileParams2(files, ds);
				// text params
				NetUtil.writeStringArrayParams(textParams, ds);
				// string params
				NetUtil.writeStringParams(textArr, ds);
				// end and close connection
				NetUtil.paramsEnd(ds);
				outStream.close();

				// 得到响应码
				int res = conn.getResponseCode();
				// Only a 200 reply body is kept in resultStr.
				if (res == HttpURLConnection.HTTP_OK) {

					InputStream inStream = conn.getInputStream();
					resultStr = NetUtil.readString(inStream);
				} else {
					Toast.makeText(getApplication(), "请求URL失败！", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Placed outside the try so the chain always reaches fileHandler, which also handles
			// the failure cases.
			fileHandler.sendEmptyMessage(0);
		}
	};

	/**
	 * Created along with the activity on the main thread, so this callback runs there and may show
	 * toasts. It turns the upload reply into the three values that saveThread sends.
	 */
	Handler fileHandler=new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					try {
						JSONObject jsonObject=new JSONObject(resultStr);
						if(jsonObject.optString("errorCode").equals("0")){
							// 如果上传成功，有返回回来
							String json=jsonObject.optString("result");
							// Example: a result of ["a","b","c"], escaped or not, loses its
							// backslashes, brackets and quotes and becomes a,b,c, which splits
							// into three parts.
							json=json.replace("\\", "");
							json=json.replace("]", "");
							json=json.replace("[", "");
							json=json.replace("\"", "");

							String[] jsonList=json.split(",");
							// Order matters: part one is professionInformation, part two
							// validDate, part three professionHospital. A reply with fewer than
							// three parts throws ArrayIndexOutOfBoundsException, which is caught
							// below and shown as a network error.
							professionInformation=jsonList[0];
							validDate=jsonList[1];
							professionHospital=jsonList[2];

							// Runs on another thread because saving is a second network request.
							new Thread(saveThread).start();
						}else{
							Toast.makeText(getApplication(), jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException | ArrayIndexOutOfBoundsException e) {
						Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	/**
	 * Posts the three profession values as JSON and maps the outcome to mHandler codes 1, 2 or 3.
	 */
	Runnable saveThread=new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("professionInformation", professionInformation);
				jsonObject.put("validDate",validDate);
				jsonObject.put("professionHospital",professionHospital);
				// When the ifAdd extra is missing or true, the record goes to supplement/again
				// keyed by the authId extra. When it is false, it goes to supplement keyed by the
				// user's paramedic id.
				if(getIntent().getBooleanExtra("ifAdd",true)){
					jsonObject.put("id",getIntent().getStringExtra("authId"));
					jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedic/auth/profession/supplement/again", jsonObject);
				}else{
					jsonObject.put("paramedicId",userClass.getParamedicId());
					jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedic/auth/profession/supplement", jsonObject);
				}

				// 正常返回
				if (jsonExchange.State) {
					//0 处理成功；    非0 表示服务端处理过程发生错误
					if (jsonExchange.ErrorCode == 0) {

						// Reached only when a reply arrived and its ErrorCode is 0; mHandler then
						// leaves the screen and deletes the images.
						Message msg = new Message();
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else {
						// A reply arrived but ErrorCode was non-zero, so mHandler shows the
						// server's message.
						Message msg = new Message();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
				} else {
					// 没有正常返回
					if (!jsonExchange.State) {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}

				}

			} catch (Exception e) {
				// Any exception while building or sending is reported like a failed request, with
				// what 3.
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * Shows a full-screen popup at the bottom offering camera, gallery or cancel, unless one is
	 * already showing. The window behind is dimmed to alpha 0.4. Every way of closing restores 1.0
	 * and clears DialogPopupWindow, so the next tap builds a fresh popup.
	 */
	public void takeimage(View v) {
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = LayoutInflater.from(this).inflate(R.layout.takephotos, null,false);
			DialogPopupWindow = new PopupWindow(popupWindow_view,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			// Focus on both the view and the popup lets the key listener below receive the back
			// key.
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			WindowManager.LayoutParams wl = getWindow().getAttributes();
			wl.alpha = 0.4f;
			getWindow().setAttributes(wl);

			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					// Back is consumed only while the popup is showing; otherwise false lets the
					// activity handle it.
					if (keyCode == KeyEvent.KEYCODE_BACK && DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						result = true;
						WindowManager.LayoutParams wl = getWindow().getAttributes();
						wl.alpha = 1.0f;
						getWindow().setAttributes(wl);
					}
					return result;
				}
			});

			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams wl = getWindow()
										.getAttributes();
								wl.alpha = 1.0f;
								getWindow().setAttributes(wl);
							}
						};
					});

			popupWindow_view.findViewById(R.id.btn_headphoto)
					.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams wl = getWindow().getAttributes();
								wl.alpha = 1.0f;
								getWindow().setAttributes(wl);
							}

							// Makes sure the Pictures folder exists before the camera is told to
							// write into it.
							File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "");

							if (!f.exists()) {
								f.mkdir();
							}
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full image to data_photo_<type>.jpg. Request
							// code 1 tells onActivityResult to read that file rather than intent
							// data.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_" + type + ".jpg")));
							startActivityForResult(intent, 1);
						}
					});

			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams wl = getWindow().getAttributes();
								wl.alpha = 1.0f;
								getWindow().setAttributes(wl);
							}

							// Request code 2: the returned data Uri is resolved to a file path in
							// onActivityResult.
							Intent picture = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(picture, 2);
						}
					});
		}
	}

	/**
	 * Slot file paths, rebuilt each time the upload runnable runs.
	 */
	private String urlpath;
	private String urlpath1;
	private String urlpath2;

	/**
	 * Turns a camera result (1) or gallery result (2) into a saved JPEG for the current type and a
	 * preview in that slot. Other request codes and cancelled results change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		File outDir = null;
		// Output goes to the public Pictures folder when external storage is mounted, else to the
		// app's private files folder.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (this != null) {
			outDir = this.getFilesDir();
		}

		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		Bitmap bitmap;
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				// Reads back the file the camera wrote for the current type. With mounted storage
				// outFile is that same path, so the thumbnail overwrites the full photo at JPEG
				// quality 75.
				bitmap = ImageFactory.createThumbnail(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_" + type + ".jpg", 10);
				outFile = new File(outDir, mUrl + "_" + type + ".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 75,fos);
				if(flag){
					String pathname = outFile.getAbsolutePath();
					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(myBitmap);
					// The preview is a reduced bitmap read back from the saved file, not the
					// thumbnail held in memory.
					myBitmap = PictureUtil.getSmallBitmap(pathname);
					// type matches exactly one slot; that slot's bc_text view is hidden and its
					// ImageView gets the preview.
					if(type.equals("o1")){
						bc_text1.setVisibility(View.GONE);
						img1.setImageBitmap(myBitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
					if(type.equals("o2")){
						bc_text2.setVisibility(View.GONE);
						img2.setImageBitmap(myBitmap);
						img2.setBackgroundColor(Color.TRANSPARENT);
					}
					if(type.equals("o3")){
						bc_text3.setVisibility(View.GONE);
						img3.setImageBitmap(myBitmap);
						img3.setBackgroundColor(Color.TRANSPARENT);
					}

				}else{
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}

			} catch (FileNotFoundException e) {
				Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}

		} else if (requestCode == 2&& data != null && resultCode == RESULT_OK) {
			try {
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				// The DATA column gives the picked image's file path. The cursor is closed in
				// finally even if reading fails.
				Cursor c = getContentResolver().query(selectedImage,filePathColumns, null, null, null);
				try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					picturePath = c.getString(columnIndex);
				} finally {
					if (c != null) c.close();
				}
                BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 takes two bytes per pixel instead of four, halving the decoded image's
				// memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;   
				options.inPurgeable = true;
				options.inInputShareable = true;
				bitmap = BitmapFactory.decodeFile(picturePath,options);
				if(bitmap==null){
					Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
				}else{
					// The picked image goes through ImageFactory.ratio with 500 by 500 before
					// being saved at quality 100, and this scaled bitmap is the one previewed.
					bitmap=ImageFactory.ratio(bitmap, 500f, 500f);
					outFile = new File(outDir,mUrl + "_" + type + ".jpg");
					FileOutputStream fos = new FileOutputStream(outFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					String pathname = outFile.getAbsolutePath();
					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(myBitmap);
					if(type.equals("o1")){
						bc_text1.setVisibility(View.GONE);
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
					if(type.equals("o2")){
						bc_text2.setVisibility(View.GONE);
						img2.setImageBitmap(bitmap);
						img2.setBackgroundColor(Color.TRANSPARENT);
					}
					if(type.equals("o3")){
						bc_text3.setVisibility(View.GONE);
						img3.setImageBitmap(bitmap);
						img3.setBackgroundColor(Color.TRANSPARENT);
					}
				}

			} catch (Exception e) {
				// Any failure here, such as a missing path, is shown as a damaged-image message.
				Toast.makeText(getApplication(), "该图片已经损坏可能无法使用", Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * @describe 删除上传后的图片  
	 * **/
	public void delet() {
		// Runs after a successful save and removes the three slot images from the Pictures folder,
		// skipping any that do not exist.
		String urlpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_" + "o1"+ ".jpg";
		String urlpath1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mUrl + "_" + "o2"+ ".jpg";
		String urlpath2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+ "/" + mUrl + "_" + "o3"+ ".jpg";
		File file = new File(urlpath);
		if (file.exists()) {
			file.delete();
		}
		File file1 = new File(urlpath1);
		if (file1.exists()) {
			file1.delete();
		}
		File file2 = new File(urlpath2);
		if (file2.exists()) {
			file2.delete();
		}
	}
}
