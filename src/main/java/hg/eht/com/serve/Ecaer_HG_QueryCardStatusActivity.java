/*
 * Lets a nurse view and change the bank card bound to their account. On first window focus it
 * creates the loading and timeout popups and starts SubmitThread, which fetches the saved card for
 * the locally stored paramedicId. The handler then fills the name, the masked number, the bank and
 * the city, and keeps bankId. The confirm button is enabled by checkButton only when all four
 * fields are non-empty; pressing it validates the number and starts binderCardRunnable to post the
 * fields. Worker threads hand results over through the shared jsonExchange field and numbered
 * handler messages.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.StringUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecaer_HG_QueryCardStatusActivity extends E_caer_Hg_Activity
{
	LinearLayout linear_selectbank;
	RelativeLayout back_button;

	// 护士姓名
	TextView user_name;

	Button confirm_button;

	TextView text_openbank;
	TextView bank_city;
	EditText card_number;

	/**
	 * Loaded from the local database in init; its paramedicId keys both the card query and the
	 * update.
	 */
	UserClass userClass;
	/**
	 * Written by whichever worker thread ran last and read by the handler after the matching
	 * message arrives.
	 */
	JSONExchange jsonExchange;

	/**
	 * Only ever reset to false in this class, after an update finishes or fails.
	 */
	Boolean isTimer = false;
	boolean cardNumberEdit = false;
	/**
	 * Passed unchanged as the "type" extra to the success screen; nothing here changes it from 2.
	 */
	int binderCard = 2;

	/**
	 * Stays null until a card query succeeds, and is then sent back with the update.
	 */
	String bankId;
	int status;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_bindercard);
		linear_selectbank = (LinearLayout) findViewById(R.id.linear_selectbank);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		user_name = (TextView) findViewById(R.id.user_name);
		confirm_button = (Button) findViewById(R.id.confirm_button);

		text_openbank = (TextView) findViewById(R.id.text_openbank);
		bank_city = (TextView) findViewById(R.id.bank_city);
		card_number = (EditText) findViewById(R.id.card_number);
		init();
	}

	/**
	 * 用作网络超时的 更新事件
	 */
	private View.OnClickListener updateListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (JsonObjectFactory.isHttpConnected(Ecaer_HG_QueryCardStatusActivity.this, findViewById(R.id.title_list)))
			{
				Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
				new Thread(new SubmitThread()).start();
			}
		}
	};

	/**
	 * 首次获得焦点时创建加载框与超时框，并查询已绑定的银行卡信息
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// The Dialog == null guard limits this to the first focus gain, so later focus changes do
		// not query again.
		if (hasFocus && Dialog == null)
		{
			Dialog = new MainDiaLogPopupwindow(this);
			mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
			Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
			new Thread(new SubmitThread()).start();
		}
	}
	public void btnCardUrl(View v)
	{
		Intent intent = new Intent(this, E_care_HG_WebActivity.class);
		intent.putExtra("title", "绑定银行卡服务协议");
		intent.putExtra("isLoad", true);
		intent.putExtra("url",
				"http://www.nursing-app.example/mobile/procotol/procotol_card.html");
		startActivity(intent);
	}
	/**
	 * Exceptions from the local user query are printed and skipped, leaving the name field as laid
	 * out. mHandler is created here, in onCreate, before any worker thread can post to it.
	 */
	private void init()
	{
		try
		{
			serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
			userClass = sqliteCRUD.query();
			// The name is shown only when both the id and the real name are present.
			if (userClass.getParamedicId() != null && userClass.getRealName() != null)
			{
				user_name.setText(userClass.getRealName());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		card_number.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every edit to the card number re-evaluates whether confirm can be pressed.
				checkButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		linear_selectbank.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Ecaer_HG_QueryCardStatusActivity.this,
						Ecaer_HG_SelectBankActivity.class);
				// The request code 1 is not checked on return; onActivityResult branches on
				// resultCode only.
				startActivityForResult(intent, 1);
			}
		});

		back_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		confirm_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean info = false;
				// Empty input skips checkBankCard and is treated as invalid.
				if (card_number.getText().toString().length() > 0)
				{
					info = StringUtils.checkBankCard(card_number.getText().toString());
				}
				if (info)
				{
					Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);

					new Thread(new binderCardRunnable()).start();
				} else
				{
					Toast.makeText(getApplication(), "请输入正确的银行卡号码", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Message codes: 1 means the update returned, 2 means the update failed to reach the
		// server, 3 means the query returned, 4 means the query failed.
		mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 1:
					Dialog.dismiss();
					isTimer = false;
					// ErrorCode 0 marks success; any other code shows the server's ErrorMessage.
					if (jsonExchange.ErrorCode == 0)
					{
						Intent intent = new Intent(Ecaer_HG_QueryCardStatusActivity.this,
								Ecaer_HG_BinderCardSuccessActivity.class);
						intent.putExtra("type", binderCard);
						startActivity(intent);
						finish();
					} else
					{
						Toast.makeText(Ecaer_HG_QueryCardStatusActivity.this, jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					// Acts only while the loading popup is still up, so a failure after it has
					// been dismissed shows no toast.
					if (Dialog.isShowing())
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
						Dialog.dismiss();
						isTimer = false;
					}
					
					break;
				case 3:
					try
					{
						// 关闭dialog
						Dialog.dismiss();
						mTimeout.dismiss();
						if (jsonExchange.ErrorCode == 0)
						{
							JSONObject jsonObj = new JSONObject(jsonExchange.Message);
							JSONObject jsonObject = new JSONObject(jsonObj.get("result").toString());

							// Masks the number. For example, "6222021234567890123" (19 chars)
							// gives a middle part of 11 chars, 11 − 3 = 8 stars, and so "6222
							// ******** 0123". A number shorter than 8 chars makes substring throw,
							// and the catch below only prints it.
							String four_number = jsonObject.get("bankNumber").toString().substring(0, 4);
							String number = jsonObject.get("bankNumber").toString().substring(4, jsonObject.get("bankNumber").toString().length()-4);
							StringBuffer stringBuffer = new StringBuffer();
							stringBuffer.append(four_number);
							stringBuffer.append(" ");
							for (int i = 0; i < number.length()-3; i++)
							{
								stringBuffer.append("*");
							}
							stringBuffer.append(" ");
							String number_four = jsonObject.get("bankNumber").toString().substring(jsonObject.get("bankNumber").toString().length() - 4, jsonObject.get("bankNumber").toString().length());
							stringBuffer.append(number_four);

							user_name.setText(jsonObject.get("realName").toString());
							card_number.setText(stringBuffer.toString());
							text_openbank.setText(jsonObject.get("bankName").toString());
							bank_city.setText(jsonObject.get("bankCity").toString());
							// Saved so that a later update refers to this same record.
							bankId = jsonObject.get("bankId").toString();

							checkButton();
						} else
						{
							Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case 4:
					// 关闭dialog
					Dialog.dismiss();
					mTimeout.dismiss();
					Toast.makeText(getApplicationContext(), "请求服务器失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	private void checkButton()
	{
		// All four displayed values must be non-empty, including the masked number set after a
		// query.
		if (user_name.getText().toString().length() > 0 && text_openbank.getText().toString().length() > 0 && bank_city.getText().toString().length() > 0 && card_number.getText().length() > 0)
		{
			confirm_button.setBackgroundResource(R.drawable.e_button_style);
			confirm_button.setEnabled(true);
		} else
		{
			// 不可选时
			confirm_button.setBackgroundResource(R.drawable.e_button_disable_style);
			confirm_button.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK applies the chosen bank's "bank" extra; any other result leaves the bank
		// name unchanged.
		switch (resultCode)
		{
		case RESULT_OK:
			Bundle bundle = data.getExtras();
			text_openbank.setText(bundle.getString("bank"));
			checkButton();
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts the edited card details. Message 1 is sent whenever the server answered, whatever its
	 * ErrorCode, and the handler decides between success and error.
	 */
	public class binderCardRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("bankId", bankId);
				jsonObject.put("paramedicId", userClass.getParamedicId()); // whose card, when there is no bankId yet
				jsonObject.put("realName", userClass.getRealName());
				// The number is sent exactly as it appears in the field, trimmed.
				jsonObject.put("bankNumber", card_number.getText().toString().trim());
				jsonObject.put("bankName", text_openbank.getText().toString().trim());
				// The city is always sent as "上海", whatever bank_city shows.
				jsonObject.put("bankCity", "上海");
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedicBank/update", jsonObject);
				if (jsonExchange.State)
				{
					if (jsonExchange.ErrorCode == 0)
					{

					}

					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else
				{
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();

				// Reported like an unreachable server, so the loading popup closes.
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Fetches the stored card for this paramedicId. Both a false State and an exception send
	 * message 4, which closes the popups and shows a toast.
	 */
	public class SubmitThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/paramedicBank/" + userClass.getParamedicId());
				if (jsonExchange.State)
				{
					Message msg = new Message();
					msg.what = 3;
					mHandler.sendMessage(msg);
				} else if (jsonExchange.State == false)
				{
					Message msg = new Message();
					msg.what = 4;
					mHandler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();

				Message msg = new Message();
				msg.what = 4;
				mHandler.sendMessage(msg);
			}
		}
	}
}
