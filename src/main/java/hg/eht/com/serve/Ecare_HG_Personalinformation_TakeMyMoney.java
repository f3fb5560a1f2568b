/*
 * Withdraws money from the user's balance. The balance comes in as the intent extra "money" and is
 * shown on screen. The submit button is enabled only while the typed whole-yuan amount is within
 * the allowed range. On submit, the amount is checked against the whole part of the balance, the
 * inherited popup is shown, and TaskSubmitThread posts the request on a background thread. The
 * thread stores the reply in orderjsonExchange and sends what 1 (request completed) or 2 (failed)
 * to mHandler. On the main thread, mHandler closes the popup and either opens the acceptance
 * screen or shows a toast.
 */
package hg.eht.com.serve;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * 提取钱
 */
public class Ecare_HG_Personalinformation_TakeMyMoney extends Ecare_HG_EditView implements OnClickListener {
	EditText approve_text;
	RelativeLayout back_button;
	TextView cardstatus_text, btn_takemoneylog;
	Button btn_submit, sure_bnt;
	String money;
	 /** 1.提交用户提取的带款金额 **/
	JSONExchange orderjsonExchange;
	 /** 2.用户基本信息表 **/
	UserClass userClass;
	LinearLayout tixian_show;
	LinearLayout tixian_noshow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_takemymoney);
		super.Dialog = new MainDiaLogPopupwindow(this);
		serveSqliteCRUD crud =new serveSqliteCRUD(this);
		userClass=crud.query();
		SysApplication.getInstance().addActivity(this);
		init();
	}

	@SuppressLint("HandlerLeak")
	private void init() {
		cardstatus_text = (TextView) findViewById(R.id.cardstatus_text);
		
		// money is kept as the raw extra string and is parsed again when submit is pressed.
		money = getIntent().getStringExtra("money");
		cardstatus_text.setText("￥ " + money);

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		btn_takemoneylog=(TextView) findViewById(R.id.btn_takemoneylog);
		approve_text = (EditText) findViewById(R.id.approve_text);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		back_button.setOnClickListener(this);
		btn_takemoneylog.setOnClickListener(this);
		approve_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// The whole field is re-checked on every change. With "80" the button is disabled;
				// with "300" and a balance of "520.00" it is enabled.
				if(approve_text.getText().toString().length()>0){
					//提现金额须在100到5000元之间，且余额不为0
					if(Integer.parseInt(approve_text.getText().toString())>=100 && Integer.parseInt(approve_text.getText().toString())<=5000&&!money.equals("0")){
						btn_submit.setEnabled(true);
						btn_submit.setBackgroundResource(R.drawable.e_button_blackgreen_style);
					}else{
						btn_submit.setEnabled(false);
						btn_submit.setBackgroundResource(R.drawable.e_button_disable_style);
					}
				}else{
					btn_submit.setEnabled(false);
					btn_submit.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
					// mHandler and Dialog are inherited fields. The handler is created here,
					// before any submit can start the thread that posts to it.
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							// The popup is closed first, so it closes on success, on a server
							// error and on a failed request alike.
							Dialog.dismiss();
							try {
								if (msg.what == 1) {
									if (orderjsonExchange.ErrorCode==0) {
										// On success the reply's Message text is parsed and its
										// "result" field is read. If either step throws, the
										// exception is caught below and the acceptance screen is
										// not opened.
										JSONObject jsonObject = new JSONObject(orderjsonExchange.Message);
										jsonObject.get("result").toString();
										Intent intent = new Intent(getApplication(),Ecare_HG_Personalinformation_TakeMyMoneyAccept.class);
										startActivity(intent);
									} else {
										Toast.makeText(getApplication(),orderjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(getApplication(),getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					};
			}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.btn_takemoneylog:
			Intent intent = new Intent(this,Ecare_HG_Personalinformation_TakeMyMoneyLog.class);
			startActivity(intent);
			break;
	//提交提现
		case R.id.btn_submit:
			// Only the part before the last dot is compared. For example, "520.00" gives 520; an
			// amount of 300 is sent, while 600 gets the toast and nothing is sent.
			String wholeBalance=money.substring(0,money.lastIndexOf("."));
			int balance=Integer.parseInt(wholeBalance);
			int amount=Integer.parseInt(approve_text.getText().toString());
			if(balance>=amount){
			Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
			new Thread(new TaskSubmitThread()).start();
			}else{
				Toast.makeText(getApplication(), "提现金额应小于余额",Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		
		}
	}

	/**
	 * Opens the withdrawal agreement in the same web screen, with the same extras the settings
	 * screen uses for its about page.
	 */
	public void btnTXUrl(View v) {
		   Intent intent = new Intent(this,E_care_HG_WebActivity.class);
           intent.putExtra("title", "提现服务协议书");
           intent.putExtra("isLoad", true);
           intent.putExtra("url", "http://www.nursing-service.example/mobile/procotol/procotol_tixian.html");
           startActivity(intent);
	}

	/**提交提现申请**/
	public class  TaskSubmitThread implements Runnable{
	@Override
	public void run() {
		try {
			Message msg = new Message();
			JSONObject jsonObject =new JSONObject();
			jsonObject.put("paramedicId", userClass.getParamedicId());
			// 金额以分为单位提交
			jsonObject.put("money",approve_text.getText().toString()+"00");
			orderjsonExchange = JsonObjectFactory.HttpPostData(
					getResources().getString(R.string.ehutong_url) + "service/paramedicWithdrawals/withdraw",jsonObject);
			// State only says whether the request completed; whether the server accepted it is
			// decided later in the handler from ErrorCode.
			if (orderjsonExchange.State) {
				msg.what = 1;
				mHandler.sendMessage(msg);
			} else {
				if (!orderjsonExchange.State) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}
	}
}
}
