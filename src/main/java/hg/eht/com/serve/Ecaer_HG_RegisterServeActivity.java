/*
 * Runs a phone-number registration screen. The user asks for an SMS code, types a password and the
 * code, and submits them to a web service. Each network call runs on its own background thread and
 * reports back through a Handler, and only the Handlers touch the views; the server reply is kept
 * in the shared jsonExchange field, which those Handlers read for the error text. Text watchers
 * keep the clear buttons and the register button in step with the three inputs. A code request
 * starts a 60-second countdown thread that keeps the code button disabled. A successful
 * registration saves the returned profile to a local database and opens the home page in a fresh
 * task.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.UmengRegistrar;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.Date;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;

public class Ecaer_HG_RegisterServeActivity extends Ecare_HG_EditView {

	private TextView showText;
	private EditText editpassword, editphone, editcode;
	private Button CodeButton, register_button;
	/**
	 * phoneText is filled only when a code is requested for a valid number, and registration sends
	 * this value rather than the current field text, so the account is the number the code was
	 * sent to. device_token is fetched on the first registration attempt and reused on later ones.
	 */
	private String PasswordText, phoneText, CodeText, device_token;
	private RelativeLayout login_clear_1, login_clear_2, login_clear_3;

	/**
	 * Holds the latest server reply from either the SMS request or the registration. It is written
	 * on a worker thread before a message is posted, so the Handlers that read ErrorMessage see
	 * the reply that caused the message.
	 */
	JSONExchange jsonExchange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_ecaer__hg__register_serve);
		// Dialog is the loading popup shown while registration runs; every registration outcome
		// goes through mHandler or handler, and both of them dismiss it.
		this.Dialog = new MainDiaLogPopupwindow(this);
		this.init();
	}

	/**
	 * Opens the service agreement page in the in-app web activity, passing the title, a load flag
	 * and the page address as extras; the View parameter lets it act as a click callback.
	 */
	public void registerUrl(View v) {
		Intent navigationIntent = new Intent(Ecaer_HG_RegisterServeActivity.this, E_care_HG_WebActivity.class);
		navigationIntent.putExtra("title", "在线服务协议");
		navigationIntent.putExtra("isLoad", true);
		navigationIntent.putExtra("url",
				"http://www.service-portal.example/mobile/procotol/procotol_service.html");
		startActivity(navigationIntent);
	}

	private void init() {

		this.login_clear_1 = (RelativeLayout) this
				.findViewById(R.id.btn_clear_1);// 这个是手机账号的删除键；这个隐藏的；

		this.login_clear_2 = (RelativeLayout) this
				.findViewById(R.id.btn_clear_2);// 这个是手机密码的删除键；这个隐藏的；

		this.login_clear_3 = (RelativeLayout) this
				.findViewById(R.id.btn_clear_3);

		// The three clear buttons start hidden and are shown or hidden by the watchers and focus
		// listeners below, so they appear only beside a non-empty field.
		this.login_clear_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 这个是账号删除键的点击事件

				editphone.setText("");
			}
		});

		this.login_clear_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 这个是输入密码删除键的点击事件
				editpassword.setText("");
			}
		});

		this.login_clear_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 这个是验证码删除键的点击事件
				editcode.setText("");
			}
		});

		this.findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Ecaer_HG_RegisterServeActivity.this.finish();
					}
				});

		showText = (TextView) this.findViewById(R.id.show_title);

		editpassword = (EditText) this.findViewById(R.id.password_text);

		editphone = (EditText) this.findViewById(R.id.phone_text);

		editcode = (EditText) this.findViewById(R.id.code_text);

		CodeButton = (Button) this.findViewById(R.id.newcode_button);
		CodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks the number with the local regex. On success the number is fixed in
				// phoneText and the button is locked so repeated taps cannot send several SMS
				// requests; it is unlocked either by codeHandler on failure or when the countdown
				// reaches zero.
				if (isMobileNO(editphone.getText().toString())) {
					phoneText = editphone.getText().toString();
					CodeButton.setEnabled(false);
					CodeButton.setText("发送中...");
					CodeButton
							.setBackgroundResource(R.drawable.code_button_false_style);
					// The SMS request runs off the UI thread; all visible results come back
					// through codeHandler or CodeTrueHandler.
					Thread thread = new Thread(new CodeThread());
					thread.start();
				} else {
					Toast.makeText(
							Ecaer_HG_RegisterServeActivity.this
									.getApplicationContext(), "手机号码格式不正确",
							Toast.LENGTH_SHORT).show();
				}

			}

		});

		register_button = (Button) this.findViewById(R.id.register_button);

		//这个是手机号码
		editphone.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The phone watcher, like the other two, also re-evaluates the register button, so
				// editing any of the three fields can enable or disable it.
				if (Ecaer_HG_RegisterServeActivity.this.editphone.getText()
						.length() > 0) {
					Ecaer_HG_RegisterServeActivity.this.login_clear_1
							.setVisibility(View.VISIBLE);
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_1
							.setVisibility(View.GONE);
				}

				// 号码有效且密码为空时跳到密码输入框
				if (Ecaer_HG_RegisterServeActivity.this.editpassword.getText()
						.length() == 0
						&& FileUtil.isMobileNO(Ecaer_HG_RegisterServeActivity.this.editphone.getText()
								.toString())) {
					Ecaer_HG_RegisterServeActivity.this.editpassword.requestFocus();
				}
				
				// The register button is enabled only when the code and the password each have at
				// least six characters and the phone passes FileUtil.isMobileNO. For example, a
				// five-character code "12345" keeps it disabled even with a valid number and a
				// six-character password.
				if (Ecaer_HG_RegisterServeActivity.this.editcode.getText()
						.length() > 5
						&& Ecaer_HG_RegisterServeActivity.this.editpassword.getText()
						.length() > 5 && FileUtil.isMobileNO(Ecaer_HG_RegisterServeActivity.this.editphone.getText()
								.toString())) {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(true);
					Ecaer_HG_RegisterServeActivity.this.register_button
							.setBackgroundResource(R.drawable.e_button_style);
				} else {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(false);
					Ecaer_HG_RegisterServeActivity.this.register_button
					.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		//这个是手机号码
	    editphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The phone clear button shows only while the field has focus and text; losing
				// focus always hides it.
				if (hasFocus) {
					if (Ecaer_HG_RegisterServeActivity.this.editphone.getText().length() > 0) {
						Ecaer_HG_RegisterServeActivity.this.login_clear_1.setVisibility(View.VISIBLE);
					} else {
						Ecaer_HG_RegisterServeActivity.this.login_clear_1.setVisibility(View.GONE);
					}
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_1.setVisibility(View.GONE);
				}
			}
		});

        
		//这个是密码
		editpassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Ecaer_HG_RegisterServeActivity.this.editpassword.getText()
						.length() > 0) {
					Ecaer_HG_RegisterServeActivity.this.login_clear_2
							.setVisibility(View.VISIBLE);
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_2
							.setVisibility(View.GONE);
				}

				if (Ecaer_HG_RegisterServeActivity.this.editcode.getText()
						.length() > 5
						&& Ecaer_HG_RegisterServeActivity.this.editpassword.getText()
						.length() > 5 && FileUtil.isMobileNO(Ecaer_HG_RegisterServeActivity.this.editphone.getText()
								.toString())) {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(true);
					Ecaer_HG_RegisterServeActivity.this.register_button
							.setBackgroundResource(R.drawable.e_button_style);
				} else {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(false);
					Ecaer_HG_RegisterServeActivity.this.register_button
					.setBackgroundResource(R.drawable.e_button_disable_style);
				}
				
				
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (Ecaer_HG_RegisterServeActivity.this.editpassword
							.getText().length() > 0) {
						Ecaer_HG_RegisterServeActivity.this.login_clear_2
								.setVisibility(View.VISIBLE);
					} else {
						Ecaer_HG_RegisterServeActivity.this.login_clear_2
								.setVisibility(View.GONE);
					}
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_2
							.setVisibility(View.GONE);
				}
			}
		});
		
		// 这个是验证码
		editcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (Ecaer_HG_RegisterServeActivity.this.editcode.getText()
						.length() > 0) {
					Ecaer_HG_RegisterServeActivity.this.login_clear_3
							.setVisibility(View.VISIBLE);
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_3
							.setVisibility(View.GONE);
				}

				if (Ecaer_HG_RegisterServeActivity.this.editcode.getText()
						.length() > 5
						&& Ecaer_HG_RegisterServeActivity.this.editpassword.getText()
						.length() > 5 && FileUtil.isMobileNO(Ecaer_HG_RegisterServeActivity.this.editphone.getText()
								.toString())) {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(true);
					Ecaer_HG_RegisterServeActivity.this.register_button
							.setBackgroundResource(R.drawable.e_button_style);
				} else {
					Ecaer_HG_RegisterServeActivity.this.register_button.setEnabled(false);
					Ecaer_HG_RegisterServeActivity.this.register_button
					.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Setting a focus listener replaces the previous one, so this listener, identical to the
		// one above, is the one in effect on the password field.
		editpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (Ecaer_HG_RegisterServeActivity.this.editpassword
							.getText().length() > 0) {
						Ecaer_HG_RegisterServeActivity.this.login_clear_2
								.setVisibility(View.VISIBLE);
					} else {
						Ecaer_HG_RegisterServeActivity.this.login_clear_2
								.setVisibility(View.GONE);
					}
				} else {
					Ecaer_HG_RegisterServeActivity.this.login_clear_2
							.setVisibility(View.GONE);
				}
			}
		});


		this.register_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// The click first plays the shared press animation; the registration logic runs in
				// the animation's callback.
				ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
					
					@Override
					public void onClick(View view) {
						// Without a connection only a toast is shown, and no thread or loading
						// popup is started.
						if (NetWorkUtils
								.isNetworkConnected(Ecaer_HG_RegisterServeActivity.this)) {
							// The loading popup is shown on the UI thread before the worker
							// starts, so it is visible for the whole request.
							Ecaer_HG_RegisterServeActivity.this.Dialog.showAtLocation(
									findViewById(R.id.title_list),
									Gravity.TOP, 0, 0);
							final Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										// Fetched on the worker thread and cached in the field, so
										// a retry after a failure reuses the same token.
										if (device_token == null) {
											device_token = UmengRegistrar
													.getRegistrationId(Ecaer_HG_RegisterServeActivity.this
															.getApplicationContext());
										}

										// Request body: the account comes from phoneText; the
										// password and SMS code come from the fields at the moment
										// of sending; paramedic type, city code and device type
										// are fixed values.
										JSONObject jsonObject = new JSONObject();
										jsonObject
												.put("userAccount",
														Ecaer_HG_RegisterServeActivity.this.phoneText);
										jsonObject
												.put("password",
														Ecaer_HG_RegisterServeActivity.this.editpassword
																.getText()
																.toString());
										jsonObject.put("paramedicType", "1");
										jsonObject.put("smscode",
												Ecaer_HG_RegisterServeActivity.this.editcode
														.getText().toString());
										jsonObject.put("cityCode", "310100");
										jsonObject.put("deviceToken",
												device_token);
										jsonObject.put("deviceType", "android");

										// The endpoint is the base URL resource with the
										// registration path appended.
										jsonExchange = JsonObjectFactory
												.HttpPostData(
														getResources()
																.getString(
																		R.string.ehutong_url)
																+ "service/paramedic/regist"
														, jsonObject);

										// There are three outcomes. A transport failure (State
										// false) goes to handler with a generic network error. A
										// reply with a non-zero ErrorCode goes to mHandler with
										// what 1, which shows the server's ErrorMessage. ErrorCode
										// 0 saves the profile and sends what 0.
										if (jsonExchange.State) {
											Message msg = new Message();
											JSONObject jsonObjectR = new JSONObject(
													Ecaer_HG_RegisterServeActivity.this.jsonExchange.Message);

											if (Ecaer_HG_RegisterServeActivity.this.jsonExchange.ErrorCode == 0) {
												// The profile is the "result" object inside the
												// reply. JSONObject.get throws JSONException for a
												// missing key, so a reply without invitationCode,
												// paramedicId, authStatus or userAccount ends in the
												// catch block and no row is inserted.
												JSONObject resultObj = new JSONObject(
														jsonObjectR.get(
																"result")
																.toString());

												// 保存用户信息入数据库;
												serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
														getApplicationContext());
												UserClass userClass = new UserClass();
												userClass
														.setInvitationCode(resultObj
																.get("invitationCode")
																.toString());
												userClass
														.setParamedicId(resultObj
																.get("paramedicId")
																.toString());
												// New accounts always get this fixed nickname; the
												// reply is not read for one.
												userClass
														.setNickName("无名氏");
												// The server's authStatus is stored as the
												// grab-single status.
												userClass
														.setGrabsingleStatus(resultObj
																.get("authStatus")
																.toString());

												if (resultObj
														.isNull("headImage")) {
													userClass
															.setHeadImage("");
												} else {
													userClass
															.setHeadImage(resultObj
																	.get("headImage")
																	.toString());
												}

												// Age is derived from birthdate through
												// SystemDateUtils. A null birthdate stores 0 and a
												// null sex stores -1, so 0 and -1 stand for unknown
												// in the stored user.
												if (resultObj
														.isNull("birthdate")) {
													userClass.setAge(0);
												} else {
													Date data = SystemDateUtils
															.stringToDate(resultObj
																	.get("birthdate")
																	.toString());
													int age = SystemDateUtils
															.getAgeByBirthday(data);
													userClass
															.setAge(age);
												}

												if (resultObj.isNull("sex")) {
													userClass.setSex(-1);
												} else {
													// A sex value that is not an integer makes parseInt
													// throw, so nothing is inserted and handler reports
													// the failure.
													userClass
															.setSex(Integer
																	.parseInt(resultObj
																			.get("sex")
																			.toString()));
												}

												// A null realName is stored as "未认证" (not verified)
												// rather than as an empty string, unlike headImage
												// and workYear.
												if (resultObj
														.isNull("realName")) {
													userClass
															.setRealName("未认证");
												} else {
													userClass
															.setRealName(resultObj
																	.get("realName")
																	.toString());
												}
												if (resultObj
														.isNull("workYear")) {
													userClass
															.setWorkYear("");
												} else {
													userClass
															.setWorkYear(resultObj
																	.get("workYear")
																	.toString());
												}
												userClass
														.setUserAccount(resultObj
																.get("userAccount")
																.toString());

												// The row is inserted before the success message is
												// posted, so the home page opened by mHandler can
												// already read it.
												sqliteCRUD.insert(userClass);
												msg.what = 0;
												mHandler.sendMessage(msg);

											} else {
												msg.what = 1;
												mHandler.sendMessage(msg);
											}

										} else {
											if (!Ecaer_HG_RegisterServeActivity.this.jsonExchange.State) {
												Message msg = new Message();
												msg.what = 1;
												// This path uses handler, which shows the generic
												// network error resource rather than a server
												// message.
												handler.sendMessage(msg);

											}

										}
									} catch (Exception e) {
										// Catches JSON parse errors, missing result keys, a
										// non-integer sex and database failures alike, and reports
										// all of them as the generic network error.
										handler.sendEmptyMessage(1); // 失败时提示并关闭加载框
									}

								}
							};

							thread.start();
						} else {
							Toast.makeText(
									Ecaer_HG_RegisterServeActivity.this
											.getApplicationContext(),
									"手机当前状态没有网络,请设置您的网络", Toast.LENGTH_SHORT)
									.show();
						}
						
						
					}
				});
				
				
			}
		});

		// mHandler is assigned at the end of init, before any click can start the worker that
		// posts to it. Because it is created on the UI thread, handleMessage runs there.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Ecaer_HG_RegisterServeActivity.this.Dialog.dismiss();
				if (msg.what == 0) {
					Toast.makeText(
							Ecaer_HG_RegisterServeActivity.this
									.getApplicationContext(), "注册成功,自动登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(
							Ecaer_HG_RegisterServeActivity.this,
							Ecare_HG_HomePage.class);
					// NEW_TASK with CLEAR_TASK drops this screen and everything beneath it, so
					// Back from the home page does not return to registration.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				} else {
					// what 1 comes only from a reply with a non-zero ErrorCode, so jsonExchange
					// holds that reply's ErrorMessage.
					Toast.makeText(
							Ecaer_HG_RegisterServeActivity.this
									.getApplicationContext(),
							Ecaer_HG_RegisterServeActivity.this.jsonExchange.ErrorMessage,
							Toast.LENGTH_SHORT).show();
				}

			}
		};

	}

	// 验证手机号码
	public boolean isMobileNO(String mobiles) {
		// Accepts exactly eleven digits: a 1, then one of 3, 5, 7 or 8, then nine more digits.
		// "13812345678" matches, while "14812345678" and the ten-digit "1381234567" do not.
		// matches() requires the whole string to fit, so spaces or a leading +86 fail. An empty or
		// null string returns false before the regex runs.
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	/**
	 * Generic failure path for a transport failure or any exception during registration: it shows
	 * the network error string and dismisses the loading popup, ignoring msg.what.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(Ecaer_HG_RegisterServeActivity.this
					.getApplicationContext(), getResources().getString(
					R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			Ecaer_HG_RegisterServeActivity.this.Dialog.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * Receives the countdown ticks from CodeTrueThread. When arg1 is above 0 it shows the seconds
	 * left and the number the code was sent to; the final tick, with arg1 0, restores the button's
	 * style, text and enabled state.
	 */
	final Handler CodeTrueHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.arg1 > 0) {
				CodeButton.setText("已发送(" + msg.arg1 + "S)");
				showText.setText("验证码已发送到手机" + phoneText);
			} else {
				CodeButton
						.setBackgroundResource(R.drawable.e_button_blackgreen_style);
				CodeButton.setEnabled(true);
				CodeButton.setText("获取验证码");
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles a failed code request. what 1 is a transport failure or exception and shows the
	 * generic error; what 2 is a server refusal and shows its ErrorMessage. In both cases the
	 * button is unlocked at once, so the user can retry without waiting for a countdown.
	 */
	final Handler codeHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(Ecaer_HG_RegisterServeActivity.this
						.getApplicationContext(), getResources().getString(
						R.string.ehutong_http_error), Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 2) {
				Toast.makeText(Ecaer_HG_RegisterServeActivity.this
						.getApplicationContext(),
						Ecaer_HG_RegisterServeActivity.this.jsonExchange.ErrorMessage,
						Toast.LENGTH_SHORT).show();
			}

			CodeButton.setBackgroundResource(R.drawable.e_button_blackgreen_style);
			CodeButton.setEnabled(true);
			CodeButton.setText("获取验证码");

			super.handleMessage(msg);

		}
	};

	/**
	 * Runs on its own thread, started from the code button. It requests an SMS for phoneText with
	 * a GET and, on ErrorCode 0, starts the countdown instead of unlocking the button.
	 */
	public class CodeThread implements Runnable {

		public void run() {

			try {
				jsonExchange = JsonObjectFactory.GET(getResources().getString(
						R.string.ehutong_url)
						+ "service/paramedic/sendSms/" + phoneText);

				if (jsonExchange.State) {

					if (jsonExchange.ErrorCode == 0) {

						// The button stays disabled here; the countdown thread unlocks it after
						// about 60 seconds.
						Thread thread = new Thread(new CodeTrueThread());
						thread.start();

					} else {

						Message msg = new Message();
						msg.what = 2;
						codeHandler.sendMessage(msg);

					}
				} else {

					Message msg = new Message();
					msg.what = 1;
					codeHandler.sendMessage(msg);
				}
			} catch (Exception e) {

				Message msg = new Message();
				msg.what = 1;
				codeHandler.sendMessage(msg);

			}

		}

	}

	PopupWindow DialogPopupWindow;

	/**
	 * Shows a full-screen popup from the content_dialog_center layout, anchored at the bottom of
	 * the window. The OK button opens the managers screen, while Cancel and any key event on the
	 * popup's view open the home page, each in a cleared task.
	 */
	private void showDialogPopupWindow(View v) {
		{
			// 一个自定义的布局，作为显示的内容
			View popupWindow_view = getLayoutInflater().inflate(
					R.layout.content_dialog_center, null, false);
			// 创建PopupWindow实例,宽高铺满
			DialogPopupWindow = new PopupWindow(popupWindow_view,
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			// 这里是位置显示方式,在屏幕的最下方
			DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);

			popupWindow_view.setFocusable(true);
			popupWindow_view.setFocusableInTouchMode(true);

			DialogPopupWindow.setFocusable(true);

			popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					Intent intent = new Intent(
							Ecaer_HG_RegisterServeActivity.this,
							Ecare_HG_HomePage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					// Returning false leaves the key event unconsumed, so it still reaches other
					// handlers.
					return false;
				}
			});

			popupWindow_view.findViewById(R.id.btn_ok).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(
									Ecaer_HG_RegisterServeActivity.this,
									Ecaer_HG_ManagersActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					});

			popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									Ecaer_HG_RegisterServeActivity.this,
									Ecare_HG_HomePage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					});
		}
	}

	/**
	 * Sends 61 ticks, from 60 down to 0, one per second, each a fresh Message with the remaining
	 * count in arg1; the tick with 0 re-enables the code button. If sleep throws, the decrement is
	 * skipped, so the same count is sent again.
	 */
	public class CodeTrueThread implements Runnable {

		public void run() {

			int count = 60;
			while (count >= 0) {

				try {
					Message message = new Message();
					message.arg1 = count;
					CodeTrueHandler.sendMessage(message);
					Thread.sleep(1000);

					count--;
				} catch (Exception e) {

				}

			}

		}

	}

}
