/*
 * Lets the user supply one image, either shot with the camera or picked from the gallery through a
 * popup menu, and then submits it in two network steps. onActivityResult compresses the image,
 * writes it under a fixed name (mUrl plus "_" plus type plus ".jpg"), and shows it in img1.
 * Submitting runs uploadImageRunnable off the main thread; it posts the file as multipart data and
 * leaves the raw reply in resultStr for fileHandler. fileHandler takes the first returned entry
 * into diploma and starts saveThread, which posts it with the intent's authId. mHandler then
 * reports the outcome, so the upload must always finish before the save request.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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

import org.json.JSONException;
import org.json.JSONObject;

public class Ecare_HG_ByzActivity extends Ecare_HG_EditView implements
		OnClickListener {
	/**
	 * Holds the image-source popup while it is open; every dismiss path resets it to null so
	 * takeimage can build a new one.
	 */
	private PopupWindow DialogPopupWindow = null;
	private RelativeLayout back_button;
	private ImageView img1;
	private RelativeLayout identity_card;
	/**
	 * Base file name shared by the camera output, the saved copy, the upload and delet; changing
	 * it means changing the fixed "_o" paths too.
	 */
	private String mUrl = "data_photo";
	/**
	 * Suffix for the image file; only ever set to "o" here, which matches the hard-coded "_o"
	 * paths used by the upload and delet.
	 */
	private String type;
	private File outFile = null;
	private String picturePath = null;
	private String imgUrl = "";
	private String urlpath, urlpath1;
	/**
	 * Written by the upload thread and read by fileHandler on the main thread; empty means no
	 * usable reply.
	 */
	private String resultStr = "";
	private UserClass userClass;
	TextView byz_text;
	private TextView submit_bnt;
	private JSONExchange jsonExchange;
	/**
	 * Image reference returned by the upload, which saveThread sends in the second request.
	 */
	private String diploma;
	private TextView byz_ph;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.byz_activity);
		// Loads the local user record, whose paramedic id later becomes the "uploader" field of
		// the upload.
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplication());
		this.userClass = sqliteCRUD.query();
		init();
	}

	/*
	 * 初始化
	 */
	private void init() {
		try {
			byz_text = (TextView) this.findViewById(R.id.byz_text);
			byz_ph = (TextView) this.findViewById(R.id.byz_ph);
			byz_ph.setOnClickListener(this);
			back_button = (RelativeLayout) this.findViewById(R.id.back_button);
			back_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							Ecaer_HG_Selected_QC.class);
					startActivity(intent);
					finish();
				}
			});
			img1 = (ImageView) this.findViewById(R.id.img1);
			identity_card = (RelativeLayout) this
					.findViewById(R.id.identity_card);
			identity_card.setOnClickListener(this);
			submit_bnt = (TextView) this.findViewById(R.id.submit_bnt);
			submit_bnt.setOnClickListener(this);
			// Receives saveThread's outcome: 1 for success, 2 for a server-side error whose text
			// is in jsonExchange.ErrorMessage, 3 for a failed request or exception.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:
						Intent intent = new Intent();
						intent.setClass(Ecare_HG_ByzActivity.this
								.getApplication(), Ecaer_HG_Selected_QC.class);
						// With CLEAR_TOP, if the target activity is already in the task, the
						// activities above it, this one included, are finished rather than
						// stacked.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						// The local image is removed only after the second request succeeds, so a
						// failed submit can be retried with the same file.
						delet();
						Toast.makeText(Ecare_HG_ByzActivity.this
								.getApplication(), "图片上传成功",
								Toast.LENGTH_SHORT).show();
						break;
					case 2:

						Toast.makeText(Ecare_HG_ByzActivity.this
								.getApplication(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
						break;
					case 3:
						Toast.makeText(
								Ecare_HG_ByzActivity.this.getApplication(),
								Ecare_HG_ByzActivity.this.getResources()
										.getString(R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_bnt:
			// Submission is gated on img1 holding a drawable, which onActivityResult sets only
			// after an image was saved successfully.
			if (img1.getDrawable() != null) {
				Thread thread = new Thread(uploadImageRunnable);
				thread.start();
			} else {
				Toast.makeText(Ecare_HG_ByzActivity.this, "请上传图片资料",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.identity_card:
			// Choosing "o" makes every file name end in "_o.jpg", the name the upload thread
			// reads.
			type = "o";
			takeimage(v);
			break;
		case R.id.byz_ph:
			// Opens a web page in E_care_HG_SLTWebActivity, passing the title, the isLoad flag and
			// the page address as extras.
			Intent intent = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent.putExtra("title", "毕业证");
			intent.putExtra("isLoad", true);
			intent.putExtra("url",
					"http://www.nurse-app.example/mobile/illustration/index7.html");
			startActivity(intent);
			
			break;
		}
	}

	/*
	 * 拍照
	 */
	public void takeimage(View v) {
		// Prevents stacking a second popup while one is already showing.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			// 创建View布局对象
			View popupWindow_view = LayoutInflater.from(this).inflate(
					R.layout.takephotos, null, false);
			// A focusable popup takes key events, so the back key reaches the listener below
			// instead of the activity.
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			// 设置动画链接
			DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);

			WindowManager.LayoutParams params = this.getWindow()
					.getAttributes();
			// Dims the activity to 40% opacity behind the popup; each of the three dismiss paths
			// restores it to 1.0.
			params.alpha = 0.4f;
			getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back closes only an open popup and consumes the key; otherwise it returns
					// false and normal back handling applies.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (DialogPopupWindow != null
								&& DialogPopupWindow.isShowing()) {
							DialogPopupWindow.dismiss();
							DialogPopupWindow = null;
							WindowManager.LayoutParams params = Ecare_HG_ByzActivity.this
									.getWindow().getAttributes();
							params.alpha = 1.0f;
							Ecare_HG_ByzActivity.this.getWindow()
									.setAttributes(params);
							return true;
						}
					}
					return false;
				}

			});
			// 取消
			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = Ecare_HG_ByzActivity.this
										.getWindow().getAttributes();
								params.alpha = 1.0f;
								Ecare_HG_ByzActivity.this.getWindow()
										.setAttributes(params);
							}
						}
					});
			popupWindow_view.findViewById(R.id.btn_headphoto)
					.setOnClickListener(new OnClickListener() { // 拍照获取

						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = Ecare_HG_ByzActivity.this
										.getWindow().getAttributes();
								params.alpha = 1.0f;
								Ecare_HG_ByzActivity.this.getWindow()
										.setAttributes(params);
							}
							// mkdir creates only the last path level, so this assumes the parent
							// storage directory exists.
							File file = new File(Environment
									.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
									+ "");
							if (!file.exists()) {
								file.mkdir();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the full-size photo straight to
							// Pictures/data_photo_o.jpg, and onActivityResult reads it back from
							// that path under request code 1.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
									.fromFile(new File(
											Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
													+ "/" + mUrl + "_" + type
													+ ".jpg")));
							startActivityForResult(intent, 1);

						}
					});
			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new OnClickListener() { // 相册获取

						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								WindowManager.LayoutParams params = Ecare_HG_ByzActivity.this
										.getWindow().getAttributes();
								params.alpha = 1.0f;
								Ecare_HG_ByzActivity.this.getWindow()
										.setAttributes(params);
							}
							// Request code 2 marks a gallery pick; its result arrives as a content
							// Uri in the returned intent.
							Intent picture = new Intent(Intent.ACTION_PICK,
									Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(picture, 2);
						}
					});
		}
	}

	/*
	 * 获取缩略图
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When external storage is mounted, outDir is the same public Pictures directory, so the
		// compressed copy overwrites the camera original; otherwise it goes to app-private
		// storage.
		File outDir = null;
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			// 获得sd卡图片存储路径
			outDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (this != null) {
			outDir = this.getFilesDir();
		}
		if (!outDir.exists()) {
			// 如果不存在则创建对应的目录
			outDir.mkdirs();
		}
		Bitmap bitmap;
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// 如果是拍照获取
			try {// 对拍照保存的原始图像进行二次采样，压缩成较小的缩略图，减少内存消耗
				// The camera original is shrunk through ImageFactory.createThumbnail and
				// re-encoded at JPEG quality 75 into outFile.
				bitmap = ImageFactory.createThumbnail(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_" + type + ".jpg", 10);// 固定压缩图片
				outFile = new File(outDir, mUrl + "_" + type + ".jpg");
				FileOutputStream fos = new FileOutputStream(outFile);
				boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 75,
						fos);// 图像压缩
				// compress returns false when encoding fails; then nothing is previewed, so submit
				// stays blocked unless an earlier image is shown.
				if (flag) {
					String pathname = outFile.getAbsolutePath();// 图片名称
					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(myBitmap);// 保存Bitmap
					bitmap = PictureUtil.getSmallBitmap(pathname);
					if (type.equals("o")) {
						byz_text.setVisibility(View.GONE);
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					// bitmap.compress返回false时无法生成outFile文件
					Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 2 && data != null
				&& resultCode == Activity.RESULT_OK) {
			// 相册获取
			try {
				Uri selectedImage = data.getData();
				// The DATA column yields the file-system path of the picked image, which
				// BitmapFactory then decodes directly.
				String[] filePathColumns = { MediaColumns.DATA };
				Cursor c = getContentResolver().query(selectedImage,
						filePathColumns, null, null, null);
				try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(filePathColumns[0]);
					picturePath = c.getString(columnIndex);
				} finally {
					// Closing in finally releases the cursor even if moveToFirst or getString
					// throws.
					if (c != null) c.close();
				}
				Options options = new Options();
				// RGB_565 stores 2 bytes per pixel instead of 4, halving the memory for a large
				// gallery image.
				options.inPreferredConfig = Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				bitmap = BitmapFactory.decodeFile(picturePath, options);
				// decodeFile returns null for unreadable data, which is reported instead of being
				// saved.
				if (bitmap == null) {
					Toast.makeText(getApplication(), "该图片已经损坏可能无法使用",
							Toast.LENGTH_SHORT).show();
				} else {

					// The decoded image goes through ImageFactory.ratio with 500 by 500 and is
					// then written at JPEG quality 100 to the same fixed name as camera photos.
					bitmap = ImageFactory
							.ratio(bitmap, 500f, 500f);
					outFile = new File(outDir, mUrl + "_" + type + ".jpg");
					FileOutputStream fos = new FileOutputStream(outFile);

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);// 图像压缩;
					String pathname = outFile.getAbsolutePath();// 图片名称
					Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
					ImageFactory.readBitMapHttp(myBitmap);// 保存Bitmap
					if (type.equals("o")) {
						byz_text.setVisibility(View.GONE);
						img1.setImageBitmap(bitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			} catch (Exception e) {
				Toast.makeText(getApplication(), "该图片已经损坏可能无法使用",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Deletes only the public Pictures copy; a copy saved to private storage when no external
	 * storage was mounted stays.
	 */
	public void delet() {
		String urlpath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
				+ "/" + mUrl + "_o.jpg";
		File file1 = new File(urlpath);
		if (file1.exists()) {// 判断文件是否存在
			file1.delete();// 删除文件
		}
	}

	/*
	 * 请求线程 文件序列化
	 */
	Runnable uploadImageRunnable = new Runnable() {

		@Override
		public void run() {
			// Clears the previous reply so fileHandler never parses a stale result from an earlier
			// attempt.
			resultStr = "";
			try {
				HashMap<String, String[]> params = new HashMap<String, String[]>();
				HashMap<String, String> textParams = new HashMap<String, String>();
				List<File> files = new ArrayList<File>();
				// The path is fixed to the public Pictures "_o" file regardless of type or of
				// which outDir the image was saved to.
				urlpath = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_o" + ".jpg";
				File file1 = new File(urlpath);
				files.add(file1);
				imgUrl = getResources().getString(R.string.ehutong_url)
						+ "service/upload/multy1";
				URL uri = new URL(imgUrl);// 服务器上传路径
				params = new HashMap<String, String[]>();
				textParams = new HashMap<String, String>();
				textParams.put("uploader", userClass.getParamedicId());
				params.put("pictureTypes", new String[] { 6 + "" });
				params.put("filenames", new String[] { 4 + ".jpg" });

				HttpURLConnection conn = (HttpURLConnection) uri
						.openConnection();
				// Only the connect phase has a 5-second limit; reading the reply has no timeout
				// set here.
				conn.setConnectTimeout(5000);// 设置连接超时时间
				conn.setDoOutput(true);// 设置允许输出
				conn.setRequestMethod("POST"); // 设置请求方式
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent", "Fiddler");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY); // 设置发送数据的格式

				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				// The body is written as the file part, then the array fields, then the text
				// fields, and paramsEnd closes the multipart body; the boundary must match the
				// Content-Type header.
				NetUtil.writeFileParams2(files, ds);// 上传获得的图片资料
				NetUtil.writeStringArrayParams(params, ds);
				NetUtil.writeStringParams(textParams, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				// 得到响应码
				int res = conn.getResponseCode();
				// Only a 200 response body is kept; any other code leaves resultStr empty.
				if (res == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				} else {
					Toast.makeText(getApplication(), "请求URL失败！",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even after a failed request or an exception. In that case resultStr is empty,
			// which makes the JSON parse below fail.
			fileHandler.sendEmptyMessage(0);
		}
	};

	// Network 网络请求事件
	Handler fileHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				try {
					JSONObject jsonObject = new JSONObject(resultStr);
					// optString returns "" for a missing key, so a reply without errorCode falls
					// to the error branch and shows its errorMessage.
					if (jsonObject.optString("errorCode").equals("0")) {
						// Strips brackets, quotes and backslashes, then splits on commas; for
						// example result ["abc.jpg","def.jpg"] becomes abc.jpg,def.jpg, giving
						// http[0] = "abc.jpg".
						String[] http = jsonObject.optString("result")
								.replace("\\", "").replace("]", "")
								.replace("[", "").replace("\"", "")
								.split(",");
						// 上传成功后提交毕业证图片

						diploma = http[0];
						// The second request is also network I/O, so it runs on its own thread and
						// reports back through mHandler.
						new Thread(saveThread).start();
					} else {

						Toast.makeText(getApplication(),
								jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(
							getApplication(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Returning false also lets the Handler's own handleMessage run, which by default does
			// nothing.
			return false;
		}
	});

	Runnable saveThread = new Runnable() {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				// If the launching intent has no authId, getStringExtra returns null and
				// JSONObject.put with a null value leaves no "id" key.
				jsonObject.put("id", getIntent().getStringExtra("authId"));
				jsonObject.put("diploma", diploma);
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/auth/practice/again", jsonObject);
				// State marks whether the request itself succeeded; only then is ErrorCode
				// checked, with 0 meaning the server accepted the data.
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

}
