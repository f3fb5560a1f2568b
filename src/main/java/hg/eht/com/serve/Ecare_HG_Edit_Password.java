/*
 * Runs the first step of a password reset: the user enters a mobile number, requests an SMS code
 * and types it, and the server checks the pair. Network calls run on background threads and report
 * to the UI thread through Handlers. codeHandler reports failed code requests, CodeTrueHandler
 * drives a 60-second resend countdown, handler reports failed verification calls, and mHandler,
 * assigned in init, handles verification results. On ErrorCode 0 the next screen opens with the
 * number. The next button is enabled only while the number passes isMobileNO and the code has more
 * than five characters.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.ImageFactory.ClickAnimation;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;

import ui.MainDiaLogPopupwindow;

public class Ecare_HG_Edit_Password extends Ecare_HG_EditView{
	
	/**
	 * Clear buttons for the phone and code fields; each is shown only while its field has text.
	 */
	private RelativeLayout login_clear_1, login_clear_2;
	private EditText editphone,editcode;//手机号码和验证码
	private TextView showText;//显示提示文本信息
	private Button CodeButton;
	private String CodeText,phoneText;//验证码和手机号码
	private JSONExchange jsonExchange;
	private Button loginButton;
	
	/**
	 * 输入手机号码后等待重新获取验证码
	 */
	final Handler CodeTrueHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 holds the seconds left: 60 shows on the button as "已发送(60S)", and the final
			// message with 0 re-enables the button.
			if (msg.arg1 > 0) {
				CodeButton.setText("已发送(" + msg.arg1+"S)");
				showText.setText("验证码已发送到手机"+phoneText);
			} else {
				CodeButton.setBackgroundResource(R.drawable.code_button_selected_style);
				CodeButton.setEnabled(true);
				CodeButton.setText("重新发送");
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 获取验证码等待线程
	 */
	public class CodeTrueThread implements Runnable {

		public void run() {
			// Sends 61 messages, 60 down to 0, one second apart. If sleep throws, count is not
			// decremented and the same value is sent again.
			int count = 60;
			while (count >= 0) {
				try {
					Message message = new Message();
					message.arg1 = count;
					CodeTrueHandler.sendMessage(message);
					Thread.sleep(1000L);
					count--;
				} catch (Exception e) {
				}
			}
		}
		
	}
	
	final Handler codeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 means the request failed or threw; what 2 means the server gave a nonzero ErrorCode,
			// shown as an unregistered number. Both re-enable the button.
			if (msg.what == 1) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 2) {
				showText.setText("你的手机号码"+phoneText+"还未注册");
			    Toast.makeText(getApplication(), "你的手机号码还没注册", Toast.LENGTH_SHORT).show();
			}
			CodeButton.setBackgroundResource(R.drawable.e_button_blackgreen_style);
			CodeButton.setEnabled(true);
			CodeButton.setText("重新发送");
			super.handleMessage(msg);
		}
	};
	public class CodeThread implements Runnable{

		public void run() {
			try { // 发送验证码到手机
				// phoneText is copied from the field when the send button is clicked, so later
				// edits do not change the number sent.
				jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/paramedic/getSms/" + phoneText);
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {
						// On success the button stays disabled until the countdown reaches 0.
						new Thread(new CodeTrueThread()).start();
					}else {
						Message msg = new Message();
						msg.what = 2;
						codeHandler.sendMessage(msg);
					}
				} else codeHandler.sendEmptyMessage(1); // 服务器无应答：提示并恢复按钮
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 1;
				codeHandler.sendMessage(msg);
			}
		}
	}
	final Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Any message here means verification could not finish, so a generic error is shown
			// and the popup opened by the next button is closed.
			Toast.makeText(Ecare_HG_Edit_Password.this.getApplicationContext(), Ecare_HG_Edit_Password.this.getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			Dialog.dismiss();
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_edit_password);
		// Dialog must exist before the next button can be used, because its click shows the popup
		// and both result handlers dismiss it.
		Dialog = new MainDiaLogPopupwindow(Ecare_HG_Edit_Password.this);
		init();
	}
	private void init() {
		login_clear_1 = (RelativeLayout) findViewById(R.id.btn_clear_1);
		login_clear_2 = (RelativeLayout) findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editphone.setText("");
			}
		});
		login_clear_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editcode.setText("");
			}
		});
		findViewById(R.id.back_button).setOnClickListener(//点击返回
				new OnClickListener()
				{
					public void onClick(View v)
					{
						finish();
					}
				});
		showText=(TextView) findViewById(R.id.show_title);
		editphone=(EditText) findViewById(R.id.phoneText);
		// onTextChanged reads editcode and loginButton, which are assigned later in init; both are
		// set before any typing reaches this listener.
		editphone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
				// Moves focus to the code field once a valid number is typed and no code has been
				// entered. This check uses FileUtil.isMobileNO, while the enable check below uses
				// this class's isMobileNO.
				if (editcode.getText().length() == 0 && FileUtil.isMobileNO(editphone.getText().toString())) {
					editcode.requestFocus();
				}
				// Example: number 13800000000 with code 123456 (six characters) enables the
				// button, while code 12345 disables it. The code field's watcher repeats this
				// rule, so editing either field updates the button.
				if (isMobileNO(editphone.getText().toString()) && editcode.getText().length() > 5)
				{
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}
				else {
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		editphone.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button shows only when the field has both focus and text.
				if (hasFocus && editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
			
			}
		});
		editcode=(EditText) findViewById(R.id.code_text);
		editcode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (editcode.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
				if (isMobileNO(editphone.getText().toString()) && editcode.getText().length() > 5)
				{
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}
				else {
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		editcode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && editcode.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
			
			}
		});	
		CodeButton=(Button) this.findViewById(R.id.newcode_button);
		CodeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isMobileNO(editphone.getText().toString())) {
					phoneText = editphone.getText().toString();
					// The button stays disabled until codeHandler or the countdown restores it, so
					// the user cannot send a second request while one is pending.
					CodeButton.setEnabled(false);
					CodeButton.setText("发送中...");
					CodeButton.setBackgroundResource(R.drawable.code_button_false_style);
					new Thread(new CodeThread()).start();
				}else {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		 loginButton = (Button)findViewById(R.id.next_button);
		 loginButton.setOnClickListener(new OnClickListener()
		    {
		 	
				public void onClick(final View clickedView)
		      {
					ImageFactory.animateClickView(clickedView, new ClickAnimation()
          {
            public void onClick(View view)
            {
    			// Both values are copied into fields before the thread starts, because the thread
    			// reads them when it builds the URL.
    			if (editcode.getText().toString().length() > 0&&isMobileNO(editphone.getText().toString())) {
    				CodeText=editcode.getText().toString();		
    				 phoneText = editphone.getText().toString();	
                  Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);// TOP代表顶部对齐
				new Thread() {
					public void run() {
						try { //校验验证码
							// Example: userAccount=13800000000&smscode=123456 is sent, and the
							// server's ErrorCode is passed to mHandler in arg1.
							jsonExchange =JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/sms/verifySms?userAccount="+phoneText+"&smscode="+CodeText);
							if (jsonExchange.State) {
								Message msg = new Message();
								msg.arg1 = jsonExchange.ErrorCode;
								mHandler.sendMessage(msg);
							}else if (!jsonExchange.State) {
								Message msg = new Message();
								handler.sendMessage(msg);
							}
						} catch (Exception e) {
							Message msg = new Message();
							handler.sendMessage(msg);
						}
					}
				}.start();
			
              } else {
            
	           Toast.makeText(getApplicationContext(), "验证码和手机号码都不能为空", Toast.LENGTH_SHORT).show();
            }
            }
          });
      }
		    });
		 // The popup is dismissed first in both cases. arg1 0 opens Ecare_HG_Edit_Password_Set
		 // with phoneText as an extra, and any other value reports a wrong code. This screen is
		 // not finished, so Back returns here.
		 mHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
				   super.handleMessage(msg);
				   Dialog.dismiss();
					if (msg.arg1 ==0) {
						Intent intent=new Intent(Ecare_HG_Edit_Password.this,Ecare_HG_Edit_Password_Set.class);
						intent.putExtra("phoneText", phoneText);
						startActivity(intent);
					}else {
						Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
					}
				}
			};
	}
	   // 验证手机格式
 		public boolean isMobileNO(String mobiles) {
 		// matches must fit the whole string, so exactly 11 digits are needed: 15912345678 passes,
 		// while 1591234567 (10 digits) and 16912345678 fail. Null or empty input returns false
 		// before matching.
 		String telRegex = "[1][3578]\\d{9}";
 		//"[1]"代表第1位为数字1，"[3578]"代表第2位为3、5、7或8，"\\d{9}"代表后面是可以是0~9的数字，有9位
 		if (TextUtils.isEmpty(mobiles))
 		return false;
 		else
 		return mobiles.matches(telRegex);
 		}
}
