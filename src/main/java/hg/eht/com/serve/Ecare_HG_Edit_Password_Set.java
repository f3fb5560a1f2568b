/*
 * Lets a user set a new password by typing it twice, then sends it with the account passed in by
 * the caller to the server's updatePassword service. Watchers on both fields keep the next button
 * enabled only while both hold more than five characters, and show each field's clear control only
 * while that field has focus and text. A click that passes the checks shows a dialog and starts
 * SubmitThread on a background thread. SubmitThread reports back through mHandler when the server
 * answers and through handler when the request fails, and both handlers dismiss the dialog.
 */
package hg.eht.com.serve;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import factory.ImageFactory;
import factory.ImageFactory.ClickAnimation;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * 修改密码页面
 */
public class Ecare_HG_Edit_Password_Set extends Ecare_HG_EditView {
	/**
	 * Written by the background thread with the last server response.
	 */
	JSONExchange jsonExchange;	
	MainDiaLogPopupwindow mDialog;
	private EditText editpassword;
	private EditText editpassword_new;
	private String phoneText;
	private String passwordText;
	private RelativeLayout login_clear_1;
	private RelativeLayout login_clear_2;
	private Button loginButton;	
	
	/**
	 * Handles a server answer; arg1 carries the response's ErrorCode, where 0 means success and
	 * closes every activity registered with SysApplication, and any other code shows the failure
	 * toast.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			if(msg.arg1==0){
				Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
				SysApplication.getInstance().exit();
			}
			else{
				Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
			}			
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Registered here so that the exit() call after a successful change also closes this
		// screen.
		SysApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_ecare_hg_edit_password_set);
		// Created before init() so the button's click code can show it.
		mDialog = new MainDiaLogPopupwindow(this);
		init();
	}

	private void init(){
		login_clear_1 = (RelativeLayout)findViewById(R.id.btn_clear_1);
		login_clear_2 = (RelativeLayout)findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editpassword.setText("");
			}
		});
		login_clear_2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editpassword_new.setText("");
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Ecare_HG_Edit_Password_Set.this.finish();
				
			}
		});
		// Account sent with the new password; if the extra is absent, null is put into the
		// request.
		phoneText=this.getIntent().getStringExtra("phoneText");
		editpassword = (EditText)findViewById(R.id.password_text);
		editpassword_new = (EditText)findViewById(R.id.new_password_text);
		// Both watchers apply the same rule because either field may change last: lengths 6 and 6
		// enable the button, 6 and 5 disable it.
		editpassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(editpassword.getText().length()>0){
					login_clear_1.setVisibility(View.VISIBLE);
				}else{
					login_clear_1.setVisibility(View.GONE);
				}if(editpassword.getText().length()>5&&editpassword_new.getText().length()>5){
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}else{
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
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
		// Hides the clear control whenever focus leaves, so at most the focused field shows one.
		editpassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {					
					if(editpassword.getText().length()>0){
						login_clear_1.setVisibility(View.VISIBLE);
					}else{
						login_clear_1.setVisibility(View.GONE);
					}
				}else{
					login_clear_1.setVisibility(View.GONE);
				}

			}
		});
		editpassword_new.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(editpassword_new.getText().length()>0){
					login_clear_2.setVisibility(View.VISIBLE);
				}else{
					login_clear_2.setVisibility(View.GONE);
				}if(editpassword.getText().length()>5&&editpassword_new.getText().length()>5){
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}else{
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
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
		editpassword_new.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {					
					if(editpassword_new.getText().length()>0){
						login_clear_2.setVisibility(View.VISIBLE);
					}else{
						login_clear_2.setVisibility(View.GONE);
					}
				}else{
					login_clear_2.setVisibility(View.GONE);
				}

			}
		});
		// The watchers use loginButton, and init() assigns it before the user can type.
		loginButton=(Button)findViewById(R.id.next_button);
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageFactory.animateClickView(view, new ClickAnimation() {
					@Override
					public void onClick(View view) {
						// The emptiness check uses the untrimmed text, but the match trims both,
						// so "abc " and "abc" pass and "abc " is sent.
						if(editpassword.getText().toString().length()>0){
							if(editpassword_new.getText().toString().trim().equals(editpassword.getText().toString().trim())){
								passwordText=editpassword.getText().toString();
								mDialog.showAtLocation(findViewById(R.id.title_list),
										 Gravity.TOP, 0, 0);	
								// The network call runs off the UI thread, and the results come
								// back only through the two handlers.
								new Thread(new SubmitThread()).start();
							}
							else{
								Toast.makeText(getApplicationContext(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();						
							}
						}
						else{
							Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
						}						
					}
				});
			}
		});
	}
	// 提交新密码
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			try {				
	        	JSONObject jsonObject = new JSONObject();
	        	jsonObject.put("userAccount", phoneText);
	        	jsonObject.put("password", passwordText);
	        	// The endpoint is the base URL from the string resource with the service path
	        	// appended.
	        	jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedic/updatePassword", jsonObject);
				// State true means the server answered, and its ErrorCode is passed on to
				// mHandler.
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.arg1 = jsonExchange.ErrorCode;
					mHandler.sendMessage(msg);
				} else if (jsonExchange.State==false) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} 
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Shows the generic HTTP error toast and closes the dialog opened by the click.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			super.handleMessage(msg);

		}
	};
}
