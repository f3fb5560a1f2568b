/*
 * Runs the login screen for a paramedic account. On creation it reads an online parameter to
 * decide whether this app version must update, and fetches the push device token. It then wires
 * the fields so that the login button is enabled only for a valid phone number and a password of
 * six or more characters. Pressing login checks the network, shows a progress popup and runs
 * SubmitThread on a background thread. That thread posts the credentials as JSON, stores the
 * returned user in the local table when ErrorCode is 0, and sends message 1 or 2 to mHandler.
 * mHandler dismisses the popup and either opens the home page or shows an error. jsonExchange is
 * the state shared between the thread and the handler.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.message.UmengRegistrar;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import factory.EWMrSqliteCRUD;
import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.Date;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;
import ui.RippleView.ImportMenuView;

/**
 * 登陆
 */
public class Ecare_Hg_Login_serveActivity extends Ecare_HG_EditView implements
		View.OnClickListener {

	private Button login_button;
	private Button register_button;
	TextView zhuce_button, changepassword;
	EditText usertext;
	/**
	 * soundPool is released and cleared in onDestroy when it is non-null.
	 */
	SoundPool soundPool;
	/**
	 * width, height and density are filled from the default display's metrics at the end of init.
	 */
	int width, height;
	float density;
	/**
	 * Written by SubmitThread before it sends its message, and read by mHandler only after that
	 * message arrives.
	 */
	private JSONExchange jsonExchange;
	private EditText editpassword;
	ImportMenuView menuView;
	/**
	 * Read once in onCreate. SubmitThread asks for it again if it is still null at submit time.
	 */
	String device_token;
	private RelativeLayout login_clear_1;

	private RelativeLayout login_clear_2;

	/**
	 * Holds the online upgrade parameter split on commas, read as pairs of a version name and a
	 * mode.
	 */
	String[] mUpdateModeArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hg__login_serve);

		// The popup is assigned before init because both the login click and mHandler show or
		// dismiss it.
		this.Dialog = new MainDiaLogPopupwindow(this);
		// register_button must be found before init runs, because init attaches this activity as
		// its click listener.
		register_button = (Button) findViewById(R.id.register_button);

		prepare4UmengUpdate();

		device_token = UmengRegistrar.getRegistrationId(getApplicationContext());

		init();
	}

	/**
	 * 根据在线参数判断当前版本是否需要强制更新
	 * */
	private void prepare4UmengUpdate() {

		// Example: a value of "A,F,B,N" splits into ["A","F","B","N"]. An app whose versionName is
		// "A" matches at i = 0, and because entry 1 contains "F", a forced update is set up.
		String update_mode = OnlineConfigAgent.getInstance().getConfigParams(
				getApplicationContext(), "upgrade_mode");// 在线参数名称
		// Any non-empty parameter starts an update check, over any network type, before the
		// per-version mode is examined.
		if (!StringUtils.isEmpty(update_mode)) {
			UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi环境下也提示更新
			UmengUpdateAgent.update(this);

			String curr_version_name = null;
			try {
				mUpdateModeArray = update_mode.trim().split(",");
				curr_version_name = getPackageManager().getPackageInfo(
						getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Steps two entries at a time and stops at the first entry equal to the current
			// version name, whether or not its mode is forced.
			for (int i = 0; i < mUpdateModeArray.length; i = i + 2) {
				if (mUpdateModeArray[i].trim().equals(curr_version_name)) {
					// Any mode text containing "F" counts as forced.
					if (mUpdateModeArray[i + 1].contains("F")) {// 当前版本走强制更新模式

						UmengUpdateAgent.forceUpdate(this);
						UmengUpdateAgent
								.setDialogListener(new UmengDialogButtonListener() {
									@Override
									public void onClick(int status) {
										// Choosing to update (status 5) deletes the rows through
										// delet and drops the user table. On the next launch the
										// splash screen then finds no table and goes to login.
										// Choosing later (status 6) shows a toast and exits the
										// process.
										switch (status) {
										case 5: // 立即更新
											serveSqliteCRUD db = new serveSqliteCRUD(
													getApplicationContext());

											delet();

											db.droptable();
											break;
										case 6: // 以后再说
											Toast.makeText(
													getApplicationContext(),
													"非常抱歉，您需要更新应用才能继续使用",
													Toast.LENGTH_LONG).show();
											System.exit(0);
											break;
										}
									}
								});
					}
					break;
				}
			}

		}
	}

	/**
	 * Deletes the "yes" entries through EWMrSqliteCRUD. Any exception is swallowed, so the update
	 * flow carries on whether or not the delete succeeds.
	 */
	public void delet() {

		try {
			new EWMrSqliteCRUD(getApplicationContext()).delete("yes");

		} catch (Exception e) {

		}
	}

	/**
	 * 初始化
	 */
	private void init() {

		zhuce_button = (TextView) findViewById(R.id.zhuce_button);
		zhuce_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Ecare_Hg_Login_serveActivity.this.getApplication(),
						Ecaer_HG_RegisterServeActivity.class);
				startActivity(i);
			}
		});

		changepassword = (TextView) findViewById(R.id.changepassword);
		changepassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Ecare_Hg_Login_serveActivity.this.getApplication(),
						Ecare_HG_Edit_Password.class);
				startActivity(i);
			}
		});

		login_clear_1 = (RelativeLayout) findViewById(R.id.btn_clear_1);
		login_clear_2 = (RelativeLayout) findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				usertext.setText("");
			}
		});
		login_clear_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editpassword.setText("");
			}
		});
		register_button.setOnClickListener(this);

		usertext = (EditText) findViewById(R.id.phoneText);
		// Rechecks the fields on every edit. When the phone number is valid and the password is
		// empty, focus moves to the password field. This listener uses editpassword and
		// login_button, which are assigned later in init; that works because it fires only on
		// later edits.
		usertext.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (usertext.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
				if (editpassword.getText().length() == 0
						&& FileUtil.isMobileNO(usertext.getText().toString())) {
					editpassword.requestFocus();
				}
				// Length > 5 means the button needs at least six password characters. For example,
				// a valid number with a five-character password stays disabled, and one with six
				// is enabled.
				if (editpassword.getText().length() > 5
						&& FileUtil.isMobileNO(usertext.getText().toString())) {
					login_button.setEnabled(true);
					login_button
							.setBackgroundResource(R.drawable.e_button_style);
				} else {
					login_button.setEnabled(false);
					login_button
							.setBackgroundResource(R.drawable.e_button_disable_style);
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

		usertext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button is shown only while the field has focus and holds text.
				if (hasFocus && usertext.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
			}
		});

		editpassword = (EditText) findViewById(R.id.password_text);
		editpassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editpassword.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}

				// This repeats the phone-field rule, so an edit in either field recomputes the
				// button state.
				if (editpassword.getText().length() > 5
						&& FileUtil.isMobileNO(usertext.getText().toString())) {
					login_button.setEnabled(true);
					login_button
							.setBackgroundResource(R.drawable.e_button_style);
				} else {
					login_button.setEnabled(false);
					login_button
							.setBackgroundResource(R.drawable.e_button_disable_style);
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
		editpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus && editpassword.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
			}
		});

		login_button = (Button) findViewById(R.id.login_button);
		login_button.setOnClickListener(this);

		// 获取屏幕信息
		DisplayMetrics metircs = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metircs);
		
		width = metircs.widthPixels;
		height = metircs.heightPixels;
		density = metircs.density;

		// The handler is created in onCreate on the main thread, so messages sent from
		// SubmitThread are handled on the UI thread. Message 1 means a response was parsed, and
		// ErrorCode then chooses between the home page and the server's ErrorMessage. Message 2
		// covers a failed request or any exception.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					if (jsonExchange.ErrorCode == 0) {
						Intent intent = new Intent(
								Ecare_Hg_Login_serveActivity.this,
								Ecare_HG_HomePage.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						Toast.makeText(Ecare_Hg_Login_serveActivity.this,
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}

					break;
				case 2:
					ImageFactory
							.myToastErrorHTTP(
									getApplicationContext(),
									getResources().getString(
											R.string.ehutong_http_error));
					Dialog.dismiss();
					break;
				}
			}

		};

	}

	/**
	 * 电话号码
	 */
	public boolean isMobileNO(String mobiles) {

		// Example: a 1, then a 3, then nine more digits (eleven in all) matches. Twelve digits, or
		// a 4 as the second digit, does not.
		String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8四个数字之一，"\\d{9}"代表后面是可以是0～9的数字，有9位。

		// Null or empty input returns false before matches is reached.
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}

	@Override
	public void onClick(View v) {
		// The click is routed through animateClickView, and the id switch runs in its callback.
		// Only login_button has a case.
		ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.login_button:

					if (NetWorkUtils.isNetworkConnected(Ecare_Hg_Login_serveActivity.this)) {
					// At click time the number must pass this class's own regex, and the password
					// need only be non-empty.
					if (isMobileNO(usertext.getText().toString())
							&& editpassword.getText().toString().length() > 0) {

						Dialog.showAtLocation(findViewById(R.id.title_list),
								Gravity.TOP, 0, 0);
						// The network request runs on a new thread so the UI thread is not
						// blocked. Its result comes back through mHandler.
						new Thread(new SubmitThread()).start();
					} else {
						Toast.makeText(Ecare_Hg_Login_serveActivity.this
								.getApplicationContext(), "手机号或密码格式不正确",
								Toast.LENGTH_SHORT).show();
					}} else {
						
						Toast.makeText(Ecare_Hg_Login_serveActivity.this
								.getApplicationContext(),
								"手机当前状态没有网络,请设置您的网络", Toast.LENGTH_SHORT).show();
						}


					break;

				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		super.onDestroy();
	}

	/**
	 * Reads the two EditText values, builds the login JSON and posts it to the login path under
	 * the ehutong_url resource. Any exception, whether from the request, JSON parsing, a missing
	 * key or parseInt, sends message 2.
	 */
	public class SubmitThread implements Runnable {
		public void run() {

			try {

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userAccount", usertext.getText()
						.toString());// 用户名(电话)
				jsonObject.put("password", editpassword.getText()
						.toString());
				jsonObject.put("deviceType", "android");
				if (device_token == null)
					device_token = UmengRegistrar
							.getRegistrationId(getApplicationContext());
				jsonObject.put("deviceToken", device_token);

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/login", jsonObject);
				// When State is true, the Message body is parsed as JSON. Message 1 is then sent
				// whatever ErrorCode holds, and mHandler checks ErrorCode itself.
				if (jsonExchange.State) {

					JSONObject jsonObjectR = new JSONObject(
							jsonExchange.Message);

					// A user row is stored only for ErrorCode 0. The splash screen later reads its
					// paramedicId to skip login.
					if (jsonExchange.ErrorCode == 0) {

						JSONObject resultObj = new JSONObject(jsonObjectR.get(
								"result").toString());

						serveSqliteCRUD insert = new serveSqliteCRUD(
								getApplicationContext());

						UserClass user = new UserClass();
						user.setGrabsingleStatus(resultObj.get(
								"authStatus").toString());
						user.setInvitationCode(resultObj.get(
								"invitationCode").toString());

						user.setParamedicId(resultObj.get(
								"paramedicId").toString());

						// Optional fields get defaults when null: an empty job title, head image
						// and work year; age 0; sex -1; and the "未认证" label as the real name.
						if (resultObj.isNull("jobtitle")) {
							user.setLevelName("");
						} else {
							user.setLevelName(resultObj
									.getString("jobtitle"));
						}

						if (resultObj.isNull("headImage")) {
							user.setHeadImage("");
						} else {
							user.setHeadImage(resultObj.get(
									"headImage").toString());
						}
						if (resultObj.isNull("birthdate")) {
							user.setAge(0);
						} else {
							// Age is derived from the birthdate string through SystemDateUtils
							// rather than stored directly.
							Date data = SystemDateUtils
									.stringToDate(resultObj
											.get("birthdate")
											.toString());
							user.setAge(SystemDateUtils.getAgeByBirthday(data));
						}
						if (resultObj.isNull("sex")) {
							user.setSex(-1);
						} else {
							// A non-integer sex value throws NumberFormatException here, which
							// ends in message 2 and no stored user.
							user.setSex(Integer.parseInt(resultObj.get(
									"sex").toString()));
						}
						if (resultObj.isNull("realName")) {
							user.setRealName("未认证");
						} else {
							user.setRealName(resultObj
									.get("realName").toString());
						}
						if (resultObj.isNull("workYear")) {
							user.setWorkYear("");
						} else {
							user.setWorkYear(resultObj
									.get("workYear").toString());
						}

						user.setUserAccount(resultObj.get(
								"userAccount").toString());

						insert.insert(user);

					}
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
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
	}

}
