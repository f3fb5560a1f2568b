/*
 * Lets the signed-in user attach a certificate photo and submit it, working from the user record
 * that onCreate reads from the local SQLite store. Tapping identity_card sets type to "z" and
 * opens a bottom popup whose buttons either cancel, start the camera (request 1) or open the
 * gallery (request 2). onActivityResult saves the picked image as a JPEG named mUrl + "_" + type +
 * ".jpg" and shows it in img1. Submitting then runs three steps across threads:
 * uploadImageRunnable posts the file as multipart data, fileHandler parses the reply into
 * certificate, and saveThread sends that value to the certificate endpoint and reports the outcome
 * to mHandler.
 */
package hg.eht.com.serve;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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

public class Ecare_HG_NoProfessionalActivity extends Ecare_HG_EditView implements OnClickListener{
	
	private RelativeLayout back_button,identity_card;
	
	 private ImageView img1;
	 private TextView submit_bnt,identity_ph;
	 
	 private UserClass userClass;
	 
	 private JSONExchange jsonExchange;
	 private String certificate;
	 private String type;
	 
	 /**
	 * 弹窗相关
	 */
	private PopupWindow DialogPopupWindow = null;
	/**
	 * Prefix for the saved image's file name; with type "z" the file is data_photo_z.jpg, the name
	 * delet and the upload runnable both hard-code.
	 */
	private String mUrl = "data_photo";
	private File outFile = null;		
	private String picturePath = null;
	private String urlpath;
	private String urlpath1;
	private String imgUrl = ""; 
	/**
	 * Raw upload reply, written on the upload thread and read by fileHandler; it keeps its last
	 * value when a later upload fails to read a reply.
	 */
	private String resultStr = "";
	TextView zc_text1 ;
	TextView zc_text2 ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noprofessional_activity);
		serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplication());
		// userClass supplies paramedicId and realName to both network steps, so it must be loaded
		// before any upload can run.
		userClass=sqliteCRUD.query();
		init();
	}
	
	/**
	 * 初始化
	 */
	@SuppressLint("HandlerLeak")
	private void init(){
		try{
			zc_text1 = (TextView)findViewById(R.id.zc_text1);
			zc_text2 = (TextView)findViewById(R.id.zc_text2);
			identity_ph = (TextView)findViewById(R.id.identity_ph);
			identity_ph.setOnClickListener(this);
			back_button = (RelativeLayout)findViewById(R.id.back_button);
			// Back returns to Ecaer_HG_Selected_QC by starting it anew and finishing this screen.
			back_button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext()
							,Ecaer_HG_Selected_QC.class);
					startActivity(intent);
					finish();
				}
			});
		 img1 = (ImageView)findViewById(R.id.img1);
		 identity_card = (RelativeLayout)findViewById(R.id.identity_card);
		 identity_card.setOnClickListener(this);
		 submit_bnt = (TextView)findViewById(R.id.submit_bnt);
		 submit_bnt.setOnClickListener(this);
		 
		 // Takes the codes saveThread sends: 1 success, 2 a server error whose text is in
		 // jsonExchange.ErrorMessage, 3 a failed or thrown request.
		 mHandler=new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case 1:
						Intent intent = new Intent();
						intent.setClass(getApplication(), Ecaer_HG_Selected_QC.class);
						// CLEAR_TOP brings back an existing Ecaer_HG_Selected_QC instance,
						// removing the activities above it, this screen included.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						// The local copy is deleted only once the certificate save has succeeded,
						// so after a failure a retry can upload the same file.
						delet();
						Toast.makeText(getApplication(), "图片上传成功", Toast.LENGTH_SHORT).show();
						break;
					case 2:
						Toast.makeText(getApplication(),jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						break;
					case 3:
						Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
						break;
					}
				}		
			};
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_bnt:
			// Upload starts only once img1 holds a drawable, as set by onActivityResult after an
			// image is saved.
			if(img1.getDrawable()!=null){
				new Thread(uploadImageRunnable).start();
			}else{
				Toast.makeText(this, "请上传图片资料", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.identity_card:
			// type becomes part of the saved file name and decides in onActivityResult that the
			// result goes into img1; "z" is the only value set here.
			type = "z";
			takeimage(v);
			break;
		case R.id.identity_ph:
			Intent intent = new Intent(this, E_care_HG_SLTWebActivity.class);
			intent.putExtra("title", "专业技术资格证书");
			intent.putExtra("isLoad", true);
			intent.putExtra("url", "http://www.healthservice.example/mobile/illustration/index3.html");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
	public  void takeimage(View v){
		// A new popup is built only when none exists or the old one is hidden, so repeated taps do
		// not stack popups.
		if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {
			// 获取自定义布局文件takephotos.xml的视图
			View popupWindow_view = LayoutInflater.from(
					this).inflate(
					R.layout.takephotos, null, false);
			// 自定义布局设置到PopupWindow
			DialogPopupWindow = new PopupWindow(
					popupWindow_view,
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, true);
			// 设置动画效果
			DialogPopupWindow
					.setAnimationStyle(R.style.AnimationFadeVertical);
			// 在底部显示
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM,
					0, 0);
			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);
			DialogPopupWindow.setFocusable(true);
			LayoutParams params = getWindow()
					.getAttributes();
			// Dims the activity window to 40% opacity while the popup is up; each dismissal path
			// below resets alpha to 1 and nulls the popup so the next tap rebuilds it.
			params.alpha = 0.4f;
			getWindow().setAttributes(params);
			popupWindow_view
					.setOnKeyListener(new OnKeyListener() {
						public boolean onKey(View v,
								int keyCode, KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_BACK)
									&& DialogPopupWindow != null
									&& DialogPopupWindow
											.isShowing()) {
								DialogPopupWindow
										.dismiss();
								DialogPopupWindow = null;
								LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow()
										.setAttributes(
												params);
								return true;
							}
							return false;
						}
					});
			popupWindow_view.findViewById(
					R.id.btn_canel).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow
											.isShowing()) {
								DialogPopupWindow
										.dismiss();
								DialogPopupWindow = null;
								LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow()
										.setAttributes(
												params);
							}
						}
					});
			popupWindow_view.findViewById(
					R.id.btn_headphoto).setOnClickListener(
					new OnClickListener() {
						public void onClick(View v) {
							if (DialogPopupWindow != null
									&& DialogPopupWindow
											.isShowing()) {
								DialogPopupWindow
										.dismiss();
								DialogPopupWindow = null;
								LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow()
										.setAttributes(
												params);
							}
							File out = new File(""+Environment.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_PICTURES));
							if(!out.exists()){
								out.mkdir();
							}
							Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes straight to Pictures/data_photo_<type>.jpg, the
							// same path onActivityResult reads for request 1.
							i.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( Environment.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_PICTURES), mUrl+"_"+type+".jpg") ));
							// Request codes 1 (camera) and 2 (gallery) pick the branch in
							// onActivityResult.
							startActivityForResult( i, 1 );
						}
					});
			popupWindow_view.findViewById(
					R.id.btn_selector_photo)
					.setOnClickListener(
							new OnClickListener() {
								public void onClick(
										View v) {
									if (DialogPopupWindow != null
											&& DialogPopupWindow
													.isShowing()) {
										DialogPopupWindow
												.dismiss();
										DialogPopupWindow = null;
										LayoutParams params = getWindow()
												.getAttributes();
										params.alpha = 1f;
										getWindow()
												.setAttributes(
														params);
									}
									Intent picture = new Intent( 
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
									startActivityForResult(
											picture, 2 );
								} });
		}		
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		File outDir = null;
		String state = Environment.getExternalStorageState();
		// Saved images go to the public Pictures directory when external storage is mounted,
		// otherwise to app-private storage.
		if ( state.equals( Environment.MEDIA_MOUNTED ) ){
			outDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		}else if( this != null ){		
			outDir = this.getFilesDir();
		}	
		if(!outDir.exists()){
			outDir.mkdirs();
		}

		//拍照
		if ( requestCode == 1 && resultCode == RESULT_OK ){
			try{
				Bitmap rawbm = null;
				rawbm = ImageFactory.createThumbnail(""+Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES )+ "/" + mUrl+"_"+type+".jpg", 10); 
				outFile = new File( outDir, ( mUrl+"_"+type+".jpg" ) );
				FileOutputStream fos = new FileOutputStream( outFile );
				boolean flag = rawbm.compress( CompressFormat.JPEG, 75, fos );//75是压缩率，表示压缩25% ，如果不压缩是100，表示压缩0% 
				if(flag){
					String pathname = outFile.getAbsolutePath();  
					Bitmap myBitmap = BitmapFactory.decodeFile( pathname ); 
					ImageFactory.readBitMapHttp(myBitmap);
					// The image shown is the PictureUtil.getSmallBitmap result read back from the
					// saved path, not rawbm.
					myBitmap = PictureUtil.getSmallBitmap(pathname);
					if(type.equals("z")){
						zc_text1.setVisibility(View.GONE);
						zc_text2.setVisibility(View.GONE);
						img1.setImageBitmap(myBitmap);
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				}else{
					Toast.makeText( this, "图片保存失败!", Toast.LENGTH_SHORT ).show();
				}
			}catch ( FileNotFoundException e ){
				// File errors are rethrown unchecked rather than reported to the user.
				throw new RuntimeException( e );
			}
		}
		//从相册选择
		else if ( requestCode == 2 && data != null && resultCode == RESULT_OK){
			Bitmap bitmap = null;
			try{
				Uri selectedImage = data.getData();
				String[] filePathColumns = { MediaStore.Images.Media.DATA };
				// Turns the gallery content URI into a file path through the MediaStore DATA
				// column of the first row.
				Cursor c = this.getContentResolver().query( selectedImage, filePathColumns, null, null, null );
				c.moveToFirst();
				int columnIndex = c.getColumnIndex( filePathColumns[0] );
				picturePath = c.getString( columnIndex );
				c.close();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the decoded
				// image.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				bitmap = BitmapFactory.decodeFile(picturePath,options);
				// A null bitmap means the file could not be decoded; the user is told and nothing
				// is saved.
				if (bitmap == null){
					Toast.makeText( getApplication(), "该图片已经损坏可能无法使用",
							Toast.LENGTH_SHORT ).show();
				} else {
					bitmap = ImageFactory.ratio(bitmap, 500f, 500f);
					outFile = new File( outDir, ( mUrl+"_"+type+".jpg" ) );
					FileOutputStream fos = new FileOutputStream( outFile );
					// The gallery image is scaled by ImageFactory.ratio with 500 by 500 and saved
					// at quality 100, unlike the camera branch's 75; img1 shows this scaled
					// bitmap.
					bitmap.compress( Bitmap.CompressFormat.JPEG, 100, fos );
					String pathname = outFile.getAbsolutePath();  
					Bitmap myBitmap = BitmapFactory.decodeFile( pathname );  
					ImageFactory.readBitMapHttp(myBitmap);
					if(type.equals("z")){
						zc_text1.setVisibility(View.GONE);
						zc_text2.setVisibility(View.GONE);
						img1.setImageBitmap( bitmap );
						img1.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}catch ( Exception e ){
				throw new RuntimeException( e );
			}
		}
	}
	
	/**
	 * Removes the saved certificate image after a successful submission; the local urlpath hides
	 * the field of the same name.
	 */
	public void delet() {//删除上传的图片
		String urlpath = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES )
				+ "/" + mUrl + "_"  + "z.jpg";
		File file1 = new File(urlpath);
		if (file1.exists()) {
			file1.delete();
		}
	}
	
	/**
	 * 上传图片
	 */
	Runnable uploadImageRunnable=new Runnable() {
		
		@Override
		public void run() {
			try{
				HashMap<String, String> gMap = new HashMap<String, String>();
				HashMap<String, File> fMap = new HashMap<String, File>();
				List<File> pictures = new ArrayList<File>();
				// The upload always reads Pictures/data_photo_z.jpg, whichever directory
				// onActivityResult wrote to.
				urlpath = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES)
						+ "/" + mUrl + "_" + "z.jpg";
				File file1 = new File(urlpath);
				pictures.add(file1);
				imgUrl = getResources().getString(R.string.ehutong_url)+"service/upload/multy1";
				URL url = new URL(imgUrl);
				Map<String, String[]> gMaps = new HashMap<String, String[]>();
				Map<String, String> gMaps2 = new HashMap<String, String>();
				// uploader, pictureTypes and filenames are sent as form fields next to the file;
				// the two array fields each hold one value, matching the single picture.
				gMaps2.put("uploader", userClass.getParamedicId());//必须
				String[] value = {"4"};//必须
				gMaps.put("pictureTypes",value);
				String[] value2 = {"4.jpg"};//必须
				gMaps.put("filenames", value2);//必须   
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Waits at most 5000 ms to connect; a timeout lands in the catch and still reaches
				// fileHandler.
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true); // 如果通过post提交数据，必须设置允许对外输出数据
				conn.setRequestMethod("POST");  
				conn.setUseCaches(false); // 使用Cache,必须false
				conn.setRequestProperty("ser-Agent", "Fiddler");// 设置请求的头
				// The header names NetUtil.BOUNDARY as the part separator for the body written
				// below.
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + NetUtil.BOUNDARY);// 设置URL请求的格式

				// 得到HttpURLConnection的输出流对象
				OutputStream os = conn.getOutputStream();
				DataOutputStream ds = new DataOutputStream(os);
				// 将要上传的文件写入到链接
				NetUtil.writeFileParams2(pictures, ds);
				// 将参数输入到链接
				NetUtil.writeStringArrayParams(gMaps, ds);//必须
				NetUtil.writeStringParams(gMaps2, ds);//必须
				// Closes the multipart body after file, array and string parts, in that order.
				NetUtil.paramsEnd(ds);//必须
				os.close();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					resultStr = NetUtil.readString(is);
				} else {
					Toast.makeText(getApplication(), "请求URL失败！", Toast.LENGTH_SHORT).show();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Sent whether or not the upload worked, so fileHandler always runs; with no reply
			// resultStr is still empty or stale, and an empty string makes new JSONObject throw,
			// which shows the HTTP error text.
			fileHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Created while the activity is built, so messages are handled on that thread's looper and the
	 * save thread starts from there.
	 */
	Handler fileHandler=new Handler(new Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				try {
					JSONObject jsonObject=new JSONObject(resultStr);
					
					if (jsonObject.optString("errorCode").equals("0")) {
						String refString=jsonObject.optString("result");
						// Strips backslashes, brackets and quotes from the result array text and
						// keeps the first item; for example ["a","b"] becomes a,b and certificate
						// becomes "a".
						refString=refString.replace("\\","").replace("]","").replace("[","").replace("\"","");
						String[] strings=refString.split(",");
						certificate=strings[0];
						new Thread(saveThread).start();
					} else {
						Toast.makeText(getApplication(),jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(getApplication(),getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			return false;
		}
	});
	
	Runnable saveThread=new Runnable() {
		
		@Override
		public void run() {
			try {
				JSONObject datas = new JSONObject();
				datas.put("paramedicId", userClass.getParamedicId());
				datas.put("certificate", certificate);
				datas.put("realName", userClass.getRealName());
				// jsonExchange is assigned before any message is sent, so mHandler's case 2 reads
				// the error text of this request.
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedic/auth/certificate", datas);
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {
						Message message=new Message();
						message.what=1;
						mHandler.sendMessage(message);
					} else {
						Message message=new Message();
						message.what=2;
						mHandler.sendMessage(message);
					}
				} else if (!jsonExchange.State) {
					Message message=new Message();
					message.what=3;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message=new Message();
				message.what=3;
				mHandler.sendMessage(message);
			}
		}
	};
}
