/*
 * Shows the nurse's qualification entries, colours each one by the authentication status fetched
 * from the server, and routes each tap to a form, a failure page or an info page based on that
 * status. On the first window focus, onWindowFocusChanged shows a loading popup and starts
 * SubmitThread, which stores the response in jsonExchange and posts 1 (success) or 2 (failure) to
 * mHandler. mHandler reads jsonExchange on the main thread, updates authStatus and
 * certificateStatus, relabels the entries through check and check1, shows the sections that match
 * jobtitle, and saves the status locally. When authStatus is "1", check also starts nameThread,
 * which reuses the shared jsonExchange for the profile request that namehandler stores.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.util.Date;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

//选择资质证书
public class Ecaer_HG_Selected_QC extends  E_caer_Hg_Activity implements View.OnClickListener{
	private RelativeLayout back_button;
	private LinearLayout professional_terrace_bnt;//执业护士
	private LinearLayout practice_terrace_bnt;//实习护士
	private LinearLayout professional_title_bnt;//专业操作
	private TextView professional_text;//执业护士
	private TextView practice_text;//实习护士
	private TextView title_text;//专业操作
	private String authStatus="-1";//-1未认证，0 审批中, 1 审批通过 ，2 审批失败
	/**
	 * Starts as "-1" (no certificate), like authStatus, and is set only from a response that
	 * carries a non-null certificateStatus. check1 and the professional title click read it.
	 */
	private String certificateStatus="-1";
	private UserClass userClass;//
	String name;
	private String jobtitle;
	private String auth="-1";// 0 认证状态已变化，返回首页
	private JSONExchange jsonExchange;
	private LinearLayout zaizhi_lin;//执业护士
	private LinearLayout shixi_lin;//实习护士
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_selected_qc);
		serveSqliteCRUD serveSqliteCRUD=new serveSqliteCRUD(this);
		// The locally stored user supplies paramedicId for both request URLs and the grabsingle
		// status that the response is compared against.
		userClass=serveSqliteCRUD.query();
		
		init();
	
	}

	public void init(){
		zaizhi_lin=(LinearLayout) findViewById(R.id.zaizhi_lin);
		shixi_lin=(LinearLayout) findViewById(R.id.shixi_lin);
		// Both sections stay visible until a response hides one of them by jobtitle; a jobtitle of
		// "" keeps both visible.
		zaizhi_lin.setVisibility(View.VISIBLE);
		shixi_lin.setVisibility(View.VISIBLE);
		
		back_button=(RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		professional_title_bnt=(LinearLayout) findViewById(R.id.professional_title_bnt);//专业操作
		professional_title_bnt.setOnClickListener(this);
		professional_terrace_bnt=(LinearLayout) findViewById(R.id.professional_terrace_bnt);//执业护士
		professional_terrace_bnt.setOnClickListener(this);
		practice_terrace_bnt=(LinearLayout) findViewById(R.id.practice_terrace_bnt);//实习护士
		practice_terrace_bnt.setOnClickListener(this);//实习护士
		professional_text=(TextView) findViewById(R.id.professional_text);
		title_text=(TextView) findViewById(R.id.title_text);
		practice_text=(TextView) findViewById(R.id.practice_text);
		
		// Created here, before any SubmitThread can run, because threads start only from focus,
		// retry or onActivityResult. A Handler built without a Looper binds to the creating
		// thread, which is the UI thread here, so the label and visibility changes below are made
		// on the UI thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Both popups are dismissed for every message, so a retry or a success always
				// clears the previous loading or timeout popup.
				if (Dialog != null) Dialog.dismiss();
				if (mTimeout != null) mTimeout.dismiss();
				switch (msg.what) {
				// 成功
				case 1:
					try {						
						if(jsonExchange.ErrorCode==0){
							JSONObject jsonObject = new JSONObject(jsonExchange.Message);
							// The payload nests the fields inside "result", which is turned back
							// into a string and parsed again.
							String object = jsonObject.get("result").toString();
							JSONObject jsonObj = new JSONObject(object);
								// get throws a JSONException when "jobtitle" is missing; the catch
								// below then leaves the labels, the status and auth unchanged.
								jobtitle=jsonObj.get("jobtitle").toString();//0实习护士 ；1执业护士
								serveSqliteCRUD serveSqliteCRUD=new serveSqliteCRUD(getApplicationContext());
							// The isNull checks keep the previous value when the field is absent
							// or null. For example, a response without certificateStatus leaves it
							// at "-1".
							if(!jsonObj.isNull("authStatus")){
								authStatus=jsonObj.get("authStatus").toString();
							}
							if(!jsonObj.isNull("certificateStatus")){
								certificateStatus=jsonObj.get("certificateStatus").toString();
							}
							// 按职称显示对应的认证项
							if(jobtitle.equals("1")){
								check();
								check1();
								zaizhi_lin.setVisibility(View.VISIBLE);
								shixi_lin.setVisibility(View.GONE);
								serveSqliteCRUD.query().setLevelName("1");							
							}else if(jobtitle.equals("0")){
								check();
								zaizhi_lin.setVisibility(View.GONE);
								shixi_lin.setVisibility(View.VISIBLE);
								new UserClass().setLevelName("0");
							}else if(jobtitle.equals("")){
								zaizhi_lin.setVisibility(View.VISIBLE);
								shixi_lin.setVisibility(View.VISIBLE);
							}
							// For example, if the stored status is "0" and the server returns "1",
							// auth becomes "0". Nothing resets auth, so once it changes, leaving
							// this screen opens the home page.
							if(!userClass.getGrabsingleStatus().equals(authStatus)){
								auth="0";
							}
							// The stored status is overwritten only after the comparison, so the
							// next refresh compares against the latest server value.
							userClass.setGrabsingleStatus(authStatus);
							serveSqliteCRUD.updatestaus(userClass, userClass.getParamedicId() );
						}else{
							Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// 超时
				case 2:

					// The timeout popup carries updateListener, which gives the user a retry.
					if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_list));
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

		};
		
		
		
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The Dialog==null guard limits this request to the first focus gain; later refreshes come
		// from onActivityResult or the retry listener.
		if(hasFocus&&Dialog==null) {
			// When the device is offline or paramedicId is null, Dialog stays null, so the next
			// focus gain tries again.
			if (JsonObjectFactory.isHttpConnected(this,findViewById(R.id.title_list))&&userClass.getParamedicId()!=null) {
				Dialog = new MainDiaLogPopupwindow(Ecaer_HG_Selected_QC.this);
				mTimeout = new loadingTimeoutPopupwindow(
						Ecaer_HG_Selected_QC.this, updateListener);
				Dialog.showAtLocation(findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new SubmitThread()).start();
			}
		
		}
	
	}
	
	private View.OnClickListener updateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The retry reuses the Dialog created on the first focus gain, which is non-null by
			// the time the timeout popup can be tapped.
			if (JsonObjectFactory.isHttpConnected(Ecaer_HG_Selected_QC.this,
					findViewById(R.id.title_list))) {
				Dialog.showAtLocation(findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new SubmitThread()).start();
			}
		}
	};
	
	/**
	 * 线程获取当前用户的认证状态
	 */
	public class SubmitThread implements Runnable {
		/**
		 * Runs on a worker thread and writes the shared jsonExchange before posting; mHandler
		 * reads it afterwards. State false and any exception both post 2.
		 */
		public void run() {

			try {

				jsonExchange = JsonObjectFactory
						.GET(getResources()
								.getString(R.string.ehutong_url)
								+ "service/paramedic/authStatus/"
								+ userClass.getParamedicId());

				if (jsonExchange.State) {
					Message msg = new Message();
					msg.what = 1; // 成功
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what = 2; // http服务器异常
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 2; // http服务器异常
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 得到上一个页面的回传结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED includes a child closed with back. This refresh shows no loading dialog.
		switch (resultCode) {
			case RESULT_CANCELED:
					// Children started with startActivityForResult trigger this refresh on return,
					// which updates the labels without the loading popup.
					new Thread(new SubmitThread()).start();//刷新资质认证
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Shares this rule with onKeyDown: a changed status clears the task and opens the home
			// page instead of returning to the previous screen.
			if(auth.equals("0")){//认证状态已变化，回首页
				Intent intent1=new Intent(this,Ecare_HG_HomePage.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent1);
			}else{
				finish();
			}
			break;
		case R.id.professional_terrace_bnt://执业护士
			// authStatus "2" opens the failure page with type "1"; "0" or "1" opens the info page
			// and closes this one; "-1" opens the form for a result. Any other value does nothing.
			if (authStatus.equals("2")) {//失败，跳转到失败页面
				Intent intent = new Intent(this,Ecaer_HG_Qualification_FailActivity.class);
					intent.putExtra("type", "1");
					startActivityForResult(intent, 0);
			}else if (authStatus.equals("1")||authStatus.equals("0")) {
				//成功、审批中跳转完善页面
				Intent intent = new Intent(this,E_caer_Hg_InservicenInfoActivity.class);
				startActivity(intent);
				finish();
			}else if(authStatus.equals("-1")) {
				Intent intent = new Intent(this,Ecare_HG_QC_info.class);
				startActivityForResult(intent, 0);
			}
			break;
		case R.id.professional_title_bnt://专业资格证书
			// The certificate entry works only after platform authentication ("1"). Its failure
			// page is started without a result, so coming back from it triggers no
			// onActivityResult refresh.
			if(authStatus.equals("1")){
			if (certificateStatus.equals("2")) {
				Intent intent = new Intent(this,Ecaer_HG_Qualification_FailActivity.class);
					intent.putExtra("type", "2");
					startActivity(intent);
			}else if (certificateStatus.equals("1")||certificateStatus.equals("0")) {
				Intent intent = new Intent(this,E_caer_Hg_TechnicaInfoActivity.class);
				startActivity(intent);
				finish();
			}else if(certificateStatus.equals("-1")) {
				Intent intent = new Intent(this,E_caer_Hg_ProfessionalAttestationActivity.class);
				startActivityForResult(intent, 0);
			}
			}else{
				Toast.makeText(getApplicationContext(), "只有通过平台认证才可操作", Toast.LENGTH_SHORT).show();
			}
			break;
			//实习护士
			case R.id.practice_terrace_bnt:
				if (authStatus.equals("2")) {//失败，跳转到失败页面
					Intent intent = new Intent(this,Ecaer_HG_Qualification_FailActivity.class);
						// The type extra tells the failure page which entry failed: "1" for the
						// in-service nurse, "2" for the certificate, "3" for the practice nurse.
						intent.putExtra("type", "3");
						startActivityForResult(intent, 0);
				}else if (authStatus.equals("1")||authStatus.equals("0")) {
					//成功、审批中跳转完善页面
					Intent intent = new Intent(this,E_caer_Hg_AttestationInfoActivity.class);
					startActivity(intent);
					finish();
				}else if(authStatus.equals("-1")) {
					Intent intent = new Intent(this,Ecare_HG_PracticeQC_info.class);
					startActivityForResult(intent, 0);
				}
				break;
		default:
			break;
		}
	}
	// 平台认证
	public void check() {
		// Both labels are set because only one of the two sections is visible at a time. The "-1"
		// branch changes only the text, so the previous colour stays; unknown values change
		// nothing.
		if (authStatus.equals("0")) {
			// 审核中
			professional_text.setText("审核中");
			professional_text.setTextColor(Color.parseColor("#333333")); 
			
			practice_text.setText("审核中");
			practice_text.setTextColor(Color.parseColor("#333333"));
		} else if (authStatus.equals("-1")) {
			// 未认证
			professional_text.setText("未认证");
			
			practice_text.setText("未认证");
			
		} else if (authStatus.equals("1")) {
			// 已认证
			  new Thread(new nameThread()).start();
			  professional_text.setTextColor(Color.parseColor("#0eb282"));
			  professional_text.setText("已认证");
			  practice_text.setTextColor(Color.parseColor("#0eb282"));
			  practice_text.setText("已认证");
		} else if (authStatus.equals("2")) {
			// 认证失败
			professional_text.setText("认证失败");
			professional_text.setTextColor(Color.parseColor("#ff232d"));
			
			practice_text.setText("认证失败");
			practice_text.setTextColor(Color.parseColor("#ff232d"));
			
		}
	}
	//职业资质证书种类
	public void check1() {
		// Only the text is set here; the colour of title_text is never changed.
		if (certificateStatus.equals("0")) {
			// 审核中
			title_text.setText("审核中");
		} else if (certificateStatus.equals("-1")) {
			// 未认证
			title_text.setText("未认证");
		} else if (certificateStatus.equals("1")) {
			// 已认证
			title_text.setText("已认证");
		} else if (certificateStatus.equals("2")) {
			// 认证失败
			title_text.setText("认证失败");
		}
	}
	final Handler namehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Success is judged from the shared jsonExchange, which nameThread assigned just
			// before posting.
			if(jsonExchange.ErrorCode==0){
				// 拿到的json数据
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(jsonExchange.Message);
					JSONObject result = new JSONObject(jsonObject.getString("result"));
					if (!result.isNull("realName")) {
						userClass.setRealName(result.getString("realName"));
					}
					if (!result.isNull("sex")) {
						// A non-numeric sex throws here, and updaterz below is then skipped. A
						// realName already set stays on userClass in memory but is not saved.
						userClass.setSex(Integer.parseInt(result.getString("sex")));
					}
					if (!result.isNull("birthdate")) {
						Date data = SystemDateUtils.stringToDate(result.getString("birthdate"));
						// Only the age derived from the birthdate is kept, for example a birthdate
						// from 30 years ago gives an age of 30.
						int age = SystemDateUtils.getAgeByBirthday(data);
						userClass.setAge(age);
					}
					serveSqliteCRUD serveSqliteCRUD =new serveSqliteCRUD(Ecaer_HG_Selected_QC.this);
					serveSqliteCRUD.updaterz(userClass, userClass.getParamedicId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public class nameThread implements Runnable {
		public void run() {
			Message m = new Message();
			try {

				jsonExchange = JsonObjectFactory
						.GET(getResources()
								.getString(R.string.ehutong_url)
								+ "service/paramedic/"
								+ userClass.getParamedicId());

				if (jsonExchange.State) {
					// what is 0 for success and -1 for failure or an exception; the message is
					// posted in either case.
					m.what = 0;
				} else if (!jsonExchange.State) {
					m.what = -1;
				}
			} catch (Exception e) {
				m.what = -1;
			}
			namehandler.sendMessage(m);

		}

	}
	
	//返回键：认证状态已变化时回首页，否则关闭当前页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(auth.equals("0")){//认证状态已变化，回首页
				Intent intent1=new Intent(this,Ecare_HG_HomePage.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent1);
			}else{
				finish();
			}
			// For the back key, super is not called, so only the branch above decides what
			// happens.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}	

}
