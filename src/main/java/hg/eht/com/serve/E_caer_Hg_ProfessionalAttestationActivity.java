/*
 * Lets a user photograph or pick a practising-certificate image, shows it, uploads it as multipart
 * form data, then files a certification record that carries the server path of the image. onCreate
 * loads the user from local SQLite, and init wires the clicks and mHandler. Tapping prfess_card_z
 * sets type to "p" and opens the camera/album popup, and onActivityResult turns the result into a
 * thumbnail, writes it as data_photo_p.jpg and shows it in img1. Submit starts uploadImageRunnable
 * on a thread, and fileHandler parses its reply into certificate and starts saveThread. saveThread
 * then reports to mHandler with what 1 (success) or 2 (failure).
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
import android.view.View;
import android.view.WindowManager.LayoutParams;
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
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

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

import ui.MainDiaLogPopupwindow;

/**
 * 执业认证
 *
 */
public class E_caer_Hg_ProfessionalAttestationActivity extends E_caer_Hg_Activity  implements View.OnClickListener{
	private static String IMAGE_FILE_NAME;
	private RelativeLayout back_button;//返回
	private TextView cheak_lin;
	private TextView dentity_card_text;//姓名
	private LinearLayout prfess_card_z;//执业证
	private PopupWindow DialogPopupWindow;//照片popupwindow
	private ImageView show_img;//照片类型
	private ImageView show_img1;//照片类型
	private LinearLayout show_lin;//照相and 相册
	private TextView cheak_lin1;
	private ImageView img1;//执业证照片
	private TextView submit_bnt;//提交
	/**
	 * Set to "p" before the popup opens; it picks the file suffix and which ImageView receives the
	 * picked image.
	 */
	private String type;//判断类型
	private UserClass userClass;
	private static final int REQUESTCODE_PICK = 0;//呼出相册
	private static final int REQUESTCODE_TAKE = 1;//呼出相机
	private static final int REQUESTCODE_CUTTING = 2;//图片裁切
	
	/**
	 * Written by the upload thread and read by fileHandler after the message it sends, so the
	 * write always comes before the read.
	 */
	private String resultStr = "";
	private String imgUrl="";
	String picturePath=null;
	File outFile=null;
	/**
	 * First path from the upload reply, set by fileHandler and sent by saveThread as the
	 * certificate field.
	 */
	private String certificate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer__hg__professional_attestation);
		// The loading overlay shown on submit; fileHandler dismisses it.
		Dialog=new MainDiaLogPopupwindow(E_caer_Hg_ProfessionalAttestationActivity.this);
		serveSqliteCRUD mSQLite=new serveSqliteCRUD(getApplicationContext());
		// The stored user supplies the real name shown in init and the paramedic id used by both
		// uploads, so this must run before init().
		userClass=mSQLite.query();
		init();
		// Looked up after init(), which only touches img1 inside click callbacks, so the late
		// lookup is in time.
		img1=(ImageView)findViewById(R.id.img1);
    }
	public void init(){
		dentity_card_text=(TextView)findViewById(R.id.dentity_card_text);
		dentity_card_text.setText(userClass.getRealName());
		back_button=(RelativeLayout)findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		submit_bnt=(TextView)findViewById(R.id.submit_bnt);
		prfess_card_z=(LinearLayout)findViewById(R.id.prfess_card_z);
		prfess_card_z.setOnClickListener(this);
		//提交数据
		submit_bnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A drawable on img1 is taken as proof that an image was picked; otherwise the
				// user is only prompted.
				if(img1.getDrawable()!=null){
					Dialog.showAtLocation(findViewById(R.id.title_list),
							Gravity.TOP,0, 0);//加载框
					new Thread(uploadImageRunnable).start();
				}else{
					Toast.makeText(getApplicationContext(), "请上传您的图片",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Sent by saveThread when the server accepts the record; any failure arrives as 2.
				case 1:
					Toast.makeText(getApplicationContext(), "图片上传成功",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(E_caer_Hg_ProfessionalAttestationActivity.this, Ecaer_HG_Selected_QC.class);
					// If Ecaer_HG_Selected_QC is already in the back stack, the activities above
					// it, including this one, are finished.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				case 2:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error),
		                      Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button://返回
			this.finish();
			break;
		case R.id.prfess_card_z://执业证
			type = "p";
			takeimage(v, 1);
			break;
		// Only back_button and prfess_card_z are registered with this listener here, so this case
		// fires only if another caller registers btn_confirm.
		case R.id.btn_confirm:
			finish();
			break;
		}
	}

	/**
	 * Builds and shows the photo-source popup; img selects which labels and sample picture it
	 * shows, and 1 is the only value passed here.
	 */
	public void takeimage(View v, int img) {
		// Guards against stacking popups: every dismissal path sets DialogPopupWindow to null, so
		// the next tap builds a fresh one.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			View popupWindow_view = getLayoutInflater().inflate(
					R.layout.take_photos, null, false);
			show_img = (ImageView) popupWindow_view
					.findViewById(R.id.show_img);
			show_img1=(ImageView)popupWindow_view.findViewById(R.id.show_img1);
			show_lin=(LinearLayout)popupWindow_view.findViewById(R.id.show_lin);
			cheak_lin = (TextView) popupWindow_view
					.findViewById(R.id.cheak_lin);
			cheak_lin1=(TextView)popupWindow_view.findViewById(R.id.cheak_lin1);
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			DialogPopupWindow
					.setAnimationStyle(R.style.AnimationFadeVertical); // 设置弹窗的动画效果
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			LayoutParams params = getWindow().getAttributes();
			// Dims the activity behind the popup; each dismissal path (back key, cancel, camera,
			// album) restores alpha to 1.
			params.alpha = 0.4f;
			getWindow().setAttributes(params);
			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& DialogPopupWindow != null
							&& DialogPopupWindow.isShowing()) {
						DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
						LayoutParams params = getWindow().getAttributes();
						params.alpha = 1f;
						getWindow().setAttributes(params);
						return true;
					}
					return false;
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
								LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
						}
					});

			// 照相
			popupWindow_view.findViewById(R.id.btn_headphoto)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							// 存储照相图片文件夹
							File file = new File("" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
							if (!file.exists()) {
								file.mkdir();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// With EXTRA_OUTPUT the camera writes the full image to
							// Pictures/data_photo_p.jpg (mUrl "data_photo", type "p"), the same
							// path onActivityResult and the upload read; request code 1 marks it
							// as a camera result.
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(""+Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
											+"/"+mUrl+"_"+type+".jpg")));
							startActivityForResult(intent, 1);
						}
					});
			// 相册
			popupWindow_view.findViewById(R.id.btn_selector_photo)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow.isShowing()) {
								DialogPopupWindow.dismiss();
								DialogPopupWindow = null;
								LayoutParams params = getWindow().getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							Intent picture = new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// Request code 2 marks an album pick; the chosen image comes back as a
							// content Uri in data.
							startActivityForResult(picture, 2);
						}
					});
			if (img == 1) {// 执业证
				cheak_lin.setVisibility(View.VISIBLE);
				cheak_lin1.setVisibility(View.GONE);
				show_lin.setVisibility(View.INVISIBLE);
				show_img.setImageDrawable(getResources().getDrawable(R.drawable.professional));
			} 
		}
		}
	
	/**
	 * Base file name; joined with "_" + type + ".jpg" it names the one image file shared by
	 * capture, save and upload.
	 */
	String mUrl = "data_photo";
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 创建文件夹
		File outDir=null;
		// Uses the public Pictures folder when external storage is mounted, else the app's private
		// files dir.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {  
			outDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else if (this != null) {
			outDir = E_caer_Hg_ProfessionalAttestationActivity.this.getFilesDir();
		}
		if (!outDir.exists()) {
			outDir.mkdirs();
		}
		// Reset so the file name always matches the name the camera intent and uploadImageRunnable
		// use.
		mUrl = "data_photo";
		// 拿到 bitmap创建缩略图
		// 相机数据
		if (requestCode == 1) {
			
			// The camera result carries no data; the image is read back from the EXTRA_OUTPUT
			// path.
			if (resultCode == Activity.RESULT_OK) {
					try {
						Bitmap bitmap = ImageFactory.createThumbnail(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/" + mUrl + "_" + type
								+ ".jpg", 10);
						// 保存到SD卡中
						outFile = new File(outDir, mUrl + "_" + type + ".jpg");
						FileOutputStream fos = new FileOutputStream(outFile);
						boolean flag = bitmap.compress(
								Bitmap.CompressFormat.JPEG, 75, fos);
						if (flag) {
							String pathname = outFile.getAbsolutePath();
							Bitmap myBitmap = BitmapFactory
									.decodeFile(pathname);
							myBitmap=ImageFactory.readBitMapHttp(myBitmap);
							// type is "p" here, so img1 shows the reloaded file after
							// readBitMapHttp processes it.
							if (type.equals("p")) {
								img1.setImageBitmap(myBitmap);
								img1.setBackgroundColor(Color.TRANSPARENT);
							} 
						} else
						{
							Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (FileNotFoundException e) {
						// An output file that cannot be opened is rethrown unchecked instead of
						// being shown as a toast.
						throw new RuntimeException(e);
					}
				}
			
			// 相册数据
		}else if(requestCode==2&&data!=null){
			if (resultCode == Activity.RESULT_OK) {
				try{
								Uri selectedImage = data.getData();
								String[] filePathColumns = {MediaStore.Images.Media.DATA};
								// Maps the content Uri to a file path through the MediaStore DATA
								// column; moveToFirst assumes the query returned one row.
								Cursor c = getContentResolver().query(selectedImage, filePathColumns, null,null, null);
								c.moveToFirst();
								int columnIndex = c.getColumnIndex(filePathColumns[0]);
								picturePath = c.getString(columnIndex);
								c.close();
								
								// A null thumbnail, for example from an unreadable path, ends the
								// handling with a toast before any file is written.
								Bitmap bitmap = ImageFactory.createThumbnail(picturePath, 10);
								if (bitmap == null) {
									Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
									return;
								}
								// 保存到SD卡中
								outFile = new File(outDir, mUrl + "_" + type + ".jpg");
								FileOutputStream fos = new FileOutputStream(outFile);
								 // Unlike the camera path this writes at quality 100 and shows the
								 // in-memory thumbnail; the decoded myBitmap is not displayed.
								 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								String pathname = outFile.getAbsolutePath();
								Bitmap myBitmap = BitmapFactory.decodeFile(pathname);
								if (type.equals("p")) {
									img1.setImageBitmap(bitmap);
									img1.setBackgroundColor(Color.TRANSPARENT);
								} 
				} catch (Exception e) {
							Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
				}
			}
			}
		}
	/**
	 * 服务器上传图片
	 */
	Runnable uploadImageRunnable=new Runnable(){
		@Override
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			Map<String, File> files = new HashMap<String, File>();
			List<File> myfile=new ArrayList<File>();//执业证
			// Always uploads Pictures/data_photo_p.jpg, whatever outDir was used when the image
			// was saved.
			urlpath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+mUrl + "_p.jpg";
			File file1 = new File(urlpath);// 执照
			myfile.add(file1);
			try {
				imgUrl=getResources().getString(R.string.ehutong_url)+"service/upload/multy1";
				URL url = new URL(imgUrl);
				Map<String, String[]> textParams=new HashMap<String,String[]>();
				Map<String, String> textArr=new HashMap<String,String>();
				// Form fields sent with the file: uploader is the paramedic id, and pictureTypes
				// and filenames are one-element arrays ("4" and "1.jpg").
				textArr.put("uploader", userClass.getParamedicId());
				String[] type={"4"};
				textParams.put("pictureTypes",type);
				String[] type1={"1.jpg"};
				textParams.put("filenames", type1);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Connect timeout is 5000 ms; a timeout lands in the catch and empties resultStr.
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);// 如果通过post提交数据，必须设置允许对外输出数据
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				conn.setRequestProperty("ser-Agent","Fiddler");
				// The boundary declared here must separate the parts the NetUtil writers emit
				// below.
				conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + NetUtil.BOUNDARY);
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				// Order of the body: file part, string-array fields, plain fields, then paramsEnd,
				// which closes the multipart body.
				NetUtil.writeFileParams2(myfile, ds);
				NetUtil.writeStringArrayParams(textParams, ds);
				NetUtil.writeStringParams(textArr, ds);
				NetUtil.paramsEnd(ds);
				os.close();
				// 判断访问状态
				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				}else{
					resultStr = "";
				}
			} catch (Exception e) {
				resultStr = "";
				e.printStackTrace();
			}
			// This message is sent on every outcome, including an exception. A non-200 response or
			// an exception empties resultStr, so the JSON parse throws and fileHandler shows "上传失败".
			fileHandler.sendEmptyMessage(0);
		}
	};
	
	
	/**
	 * Created with the activity, so its callback runs on that thread and may update the UI and
	 * start saveThread.
	 */
	Handler fileHandler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// The loading overlay is closed first so it goes away on every outcome.
			Dialog.dismiss();
			switch (msg.what) {
			case 0:
				try {
					JSONObject jsonObject=new JSONObject(resultStr);
					// optString gives "" for a missing key, so a reply without errorCode takes the
					// else branch and shows errorMessage.
					if(jsonObject.optString("errorCode").equals("0")){
						// Strips backslashes, brackets and quotes from the result array text and
						// keeps the first item, e.g. ["upload\/a.jpg","b"] becomes upload/a.jpg,b
						// and gh[0] is upload/a.jpg.
						String gh[]=jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[","").replace("\"", "").split(",");
						certificate=gh[0];
						new Thread(saveThread).start();
					}else{
						Toast.makeText(getApplicationContext(), jsonObject.optString("errorMessage"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), "上传失败",
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
	private JSONExchange jsonExchange;
	private String urlpath;
	
	/**
	 * 保存 上传路径
	 */
	Runnable saveThread=new Runnable() {
		
		@Override
		public void run() {
			try {
				JSONObject jsonObject=new JSONObject();
				jsonObject.put("paramedicId",userClass.getParamedicId());
				jsonObject.put("realName", dentity_card_text.getText().toString());//姓名
				jsonObject.put("certificate",certificate);//执业证
				// A missing ifAdd extra defaults to true and sends a first-time auth; false
				// resubmits via afreshAuth with the record id from authId.
				if(getIntent().getBooleanExtra("ifAdd", true)){
					jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedicCertificate/auth",jsonObject);
				}else{
					jsonObject.put("id",getIntent().getStringExtra("authId"));
					jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedicCertificate/afreshAuth",jsonObject);
				}
				// A failed request (State false), a non-zero ErrorCode and any exception all send
				// what 2, which shows the network error toast.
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
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
			
		}
	};
}
