/*
 * Shows the signed-in user's practice-qualification record. When the window first gains focus and
 * a connection is available, a loading popup appears and SubmitThread posts the user's paramedicId
 * to the profession endpoint, then signals mHandler with 1 on success or 2 on failure. On the main
 * thread, mHandler parses the reply. Auth type "1" shows the hospital name and its province-city
 * text. Any other type cleans three photo URLs and downloads each on its own thread. Each download
 * stores a Bitmap and signals imgHandler with 1, 2, 3 or 4 (failure), and imgHandler fills the
 * matching ImageView. Both back paths open Ecaer_HG_Selected_QC and finish.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 执业要求
 */
public class E_caer_Hg_practicing_requirementsActivity extends E_caer_Hg_Activity {
	
	/**
	 * Holds the response of the profile request; SubmitThread writes it and mHandler reads it.
	 */
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private RelativeLayout back_button;
	private ImageView img1 , img2 , img3 ;
	/**
	 * Each bitmap is written on a download thread before its message is sent, so imgHandler reads
	 * it only after the decode is done.
	 */
	private Bitmap professionInformationBitmap;
	private Bitmap validDateBitmap;
	private Bitmap  professionHospitalBitmap;
	/**
	 * The three _zp strings are set in mHandler before the download threads start, and each
	 * runnable reads one of them.
	 */
	private String professionInformation_zp ; //资格证书照片
	private String validDate_zp;  //有效期证书 照片
	private String professionHospital_zp;   //医院证明 图片
	private LinearLayout  info_renz  , zp_out ;  //上方站位空间
	private TextView yiyuan_text  , yiyuan_city;
	private String authId , pCurrentStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practicing_reactivity);
		SysApplication.getInstance().addActivity(E_caer_Hg_practicing_requirementsActivity.this);
		serveSqliteCRUD sc = new serveSqliteCRUD(getApplicationContext());
		// userClass supplies the paramedicId that SubmitThread posts. It is read from the local
		// database once, here.
		userClass = sc.query();
		// init has to run in onCreate because it creates mHandler. The request that posts to
		// mHandler starts later, in onWindowFocusChanged.
		init();
		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		img3 = (ImageView)findViewById(R.id.img3);
	}
	
	public void init(){
		zp_out  = (LinearLayout)findViewById(R.id.zp_out);//照片
		info_renz = (LinearLayout)findViewById(R.id.info_renz);//文本
		yiyuan_city = (TextView)findViewById(R.id.yiyuan_city);
		
		back_button = (RelativeLayout)findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(getApplicationContext(),Ecaer_HG_Selected_QC.class);
				startActivity(intent);
				finish();
			}
		});
		yiyuan_text = (TextView)findViewById(R.id.yiyuan_text);
		
		// Runs on the main thread. Both popups are dismissed first on every message, so Dialog and
		// mTimeout must already exist; onWindowFocusChanged creates them before it starts
		// SubmitThread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mTimeout.dismiss();
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					try {
						if (jsonExchange.ErrorCode == 0) {
							// "result" is read as text and parsed a second time. This works
							// whether the server sends it as a nested object or as a JSON string.
							JSONObject jo = new JSONObject(jsonExchange.Message);
							String result1 = jo.get("result").toString();
							JSONObject jo2 = new JSONObject(result1);
						    // Every key is read with get. One missing key throws, and the catch
						    // below then skips the whole display update.
						    String id = jo2.get("id").toString();
						    String belongHospital = jo2.get("belongHospital").toString();
						    String  authType = jo2.get("authType").toString();  //鉴定方式
						    String  provinceCode = jo2.get("provinceCode").toString(); //省
						    String  cityCode = jo2.get("cityCode").toString(); //市
						    String  professionInformation = jo2.get("professionInformation").toString(); 
						    String  validDate = jo2.get("validDate").toString(); 
						    String  professionHospital = jo2.get("professionHospital").toString();
						    String  authExpirationDate = jo2.get("authExpirationDate").toString();//时间
						    
						    // Only the exact text "1" selects the hospital view. Any other value,
						    // blank included, goes to the photo branch.
						    if (authType.equals("1")) {
						    	
						    	yiyuan_text.setText(belongHospital);
						    	// The province and city codes pass through FileUtil's matching
						    	// methods and are joined with a hyphen.
						    	yiyuan_city.setText(FileUtil.MatchingProvince1(provinceCode)+"-"+FileUtil.MatchingCity1(cityCode));
						    	info_renz.setVisibility(View.VISIBLE);
						    	zp_out.setVisibility(View.GONE);
							}else{
								info_renz.setVisibility(View.GONE);
								zp_out.setVisibility(View.VISIBLE);
								String replace = professionInformation.replace("\\", "");  //资格证书
								String replace2 = replace.replace("]", "");
								String replace3 = replace2.replace("[", "");
								professionInformation_zp = replace3.replace("\"", "");
								
								String replace_1 = validDate.replace("\\", "");  //有效期证书
								String replace2_2 = replace_1.replace("]", "");
								String replace3_2 = replace2_2.replace("[", "");
								validDate_zp = replace3_2.replace("\"", "");
								
								String replace_3 = professionHospital.replace("\\", "");  //医院证明
								String replace2_3 = replace_3.replace("]", "");
								String replace3_3 = replace2_3.replace("[", "");
								professionHospital_zp = replace3_3.replace("\"", "");
								
								
								// Dialog is shown again while the photos load. imgHandler
								// dismisses it on whichever result arrives first.
								Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
								// The three downloads run at the same time and can finish in any
								// order, so imgHandler tells them apart by msg.what.
								new Thread(loadHttpImageRunnable).start();//网络加载图片
								new Thread(loadHttpImageRunnable1).start();//网络加载图片
								new Thread(loadHttpImageRunnable2).start();//网络加载图片
								
							}
						}else {
							Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						        
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
					case 2:
						// The timeout popup is created with updateListener, so tapping it retries
						// the request.
						mTimeout.showAsDropDown(findViewById(R.id.title_list));
						Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
						break;
				}
			}
		};
		
		
	}
	
  private PopupWindow timePopupWindow=null;
	
	
	
	
	//连接网络，获取信息
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The Dialog == null test limits the request to the first focus gain. If the connection
		// check fails, Dialog stays null and the next focus gain tries again.
		if(hasFocus&&Dialog==null){
			if(JsonObjectFactory.isHttpConnected(this,findViewById(R.id.title_list))){
				Dialog=new MainDiaLogPopupwindow(this);
				mTimeout=new loadingTimeoutPopupwindow(this,updateListener);
				Dialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
				
			}
		}
	}
	
/**
 * Retry action from the timeout popup. It rechecks the connection, shows Dialog again and reruns
 * SubmitThread, and mHandler dismisses both popups when the reply arrives.
 */
private View.OnClickListener updateListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(JsonObjectFactory.isHttpConnected(E_caer_Hg_practicing_requirementsActivity.this,findViewById(R.id.title_list))){
			Dialog.showAsDropDown(findViewById(R.id.title_list));
			new Thread(new SubmitThread()).start();
			}
		}

		
	};
	
	//执业要求资质
	public class SubmitThread implements Runnable{

		@Override
		public void run() {
			try {
				JSONObject jo = new JSONObject();
				jo.put("paramedicId", userClass.getParamedicId());
				// The URL is the ehutong_url string resource plus the profession path, and the
				// body is {"paramedicId": ...}.
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedic/auth/info/profession", jo);
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}else if (!jsonExchange.State) {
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
		
	}

	/**
	 * Downloads the qualification photo from professionInformation_zp. A non-200 reply or any
	 * exception, including a malformed URL, sends what 4.
	 */
	Runnable loadHttpImageRunnable = new Runnable() {
		@Override
		public void run() {
			URL url;
			try {
				url = new URL(professionInformation_zp);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Connect timeout is 6000 ms. A timeout throws and is reported as what 4.
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);// 设置输入
				conn.setUseCaches(false);// 不缓存
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					// decodeStream returns null for data it cannot decode. Message 1 is still
					// sent, and setImageBitmap(null) leaves img1 empty.
					professionInformationBitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					Message msg = new Message();
					msg.what = 1;
					imgHandler.sendMessage(msg);
				}else {
					Message msg = new Message();
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				imgHandler.sendEmptyMessage(4);
			}
			
		}
	};
	/**
	 * Same steps as the runnable above, for validDate_zp, with success reported as what 2.
	 */
	Runnable loadHttpImageRunnable1 = new Runnable() {
		@Override
		public void run() {
			URL url;
			try {
				url = new URL(validDate_zp);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);// 设置输入
				conn.setUseCaches(false);// 不缓存
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					validDateBitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					Message msg = new Message();
					msg.what = 2;
					imgHandler.sendMessage(msg);
				}else {
					Message msg = new Message();
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				imgHandler.sendEmptyMessage(4);
			}
			
		}
	};
	
	/**
	 * Same steps again, for professionHospital_zp, with success reported as what 3.
	 */
	Runnable loadHttpImageRunnable2 = new Runnable() {
		@Override
		public void run() {
			URL url;
			try {
				url = new URL(professionHospital_zp);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);// 设置输入
				conn.setUseCaches(false);// 不缓存
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = conn.getInputStream();
					professionHospitalBitmap = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					Message msg = new Message();
					msg.what = 3;
					imgHandler.sendMessage(msg);
				}else {
					Message msg = new Message();
					msg.what = 4;
					imgHandler.sendMessage(msg);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				imgHandler.sendEmptyMessage(4);
			}
			
		}
	};
	/**
	 * Each message dismisses Dialog, so the first result closes it. Every failed download sends
	 * its own 4, so up to three toasts can appear.
	 */
	Handler imgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Dialog.dismiss();
			switch (msg.what) {
			case 1:
				img1.setImageBitmap(professionInformationBitmap);
				break;
				
			case 2:
				img2.setImageBitmap(validDateBitmap);
				break;
				
			case 3:
				img3.setImageBitmap(professionHospitalBitmap);
				break;
				
			case 4:
				Toast.makeText(getApplication(),"请求失败",Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is not called for the back key, so this navigation takes the place of
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {           
				Intent intent = new Intent(getApplicationContext(),Ecaer_HG_Selected_QC.class);
				startActivity(intent);
				finish();
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
}
