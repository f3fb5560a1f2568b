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

/**
 * 绑定银行卡: binds the first card on the bank-card form that Ecaer_HG_QueryCardStatusActivity
 * uses (holder from the stored user, bank from Ecaer_HG_SelectBankActivity, Luhn-checked number),
 * saves it through service/paramedicBank/update and opens the success page.
 */
public class Ecaer_HG_BinderCardActivity extends E_caer_Hg_Activity implements View.OnClickListener {
	TextView user_name, text_openbank, bank_city;
	EditText card_number;
	Button confirm_button;
	UserClass userClass;
	JSONExchange jsonExchange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_bindercard);
		user_name = (TextView) findViewById(R.id.user_name);
		text_openbank = (TextView) findViewById(R.id.text_openbank);
		bank_city = (TextView) findViewById(R.id.bank_city);
		card_number = (EditText) findViewById(R.id.card_number);
		confirm_button = (Button) findViewById(R.id.confirm_button);
		Dialog = new MainDiaLogPopupwindow(this);
		init();
	}

	private void init() {
		userClass = new serveSqliteCRUD(getApplicationContext()).query();
		if (userClass.getRealName() != null) {
			user_name.setText(userClass.getRealName());
		}
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.linear_selectbank).setOnClickListener(this);
		confirm_button.setOnClickListener(this);
		card_number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// what 1: the server answered; what 2: it could not be reached.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Dialog.dismiss();
				if (msg.what == 1) {
					if (jsonExchange.ErrorCode == 0) {
						Intent intent = new Intent(Ecaer_HG_BinderCardActivity.this, Ecaer_HG_BinderCardSuccessActivity.class);
						intent.putExtra("type", 2);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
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
		case R.id.linear_selectbank:
			startActivityForResult(new Intent(this, Ecaer_HG_SelectBankActivity.class), 1);
			break;
		case R.id.confirm_button:
			if (StringUtils.checkBankCard(card_number.getText().toString().trim())) {
				Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
				new Thread(new binderCardRunnable()).start();
			} else {
				Toast.makeText(getApplication(), "请输入正确的银行卡号码", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	public void btnCardUrl(View v) {
		Intent intent = new Intent(this, E_care_HG_WebActivity.class);
		intent.putExtra("title", "绑定银行卡服务协议");
		intent.putExtra("isLoad", true);
		intent.putExtra("url", "http://www.nursing-app.example/mobile/procotol/procotol_card.html");
		startActivity(intent);
	}

	/** Confirm is enabled only when holder, bank, city and card number are all filled. */
	private void checkButton() {
		if (user_name.getText().length() > 0 && text_openbank.getText().length() > 0
				&& bank_city.getText().length() > 0 && card_number.getText().length() > 0) {
			confirm_button.setBackgroundResource(R.drawable.e_button_style);
			confirm_button.setEnabled(true);
		} else {
			confirm_button.setBackgroundResource(R.drawable.e_button_disable_style);
			confirm_button.setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			text_openbank.setText(data.getStringExtra("bank"));
			checkButton();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 绑定银行卡 */
	public class binderCardRunnable implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("realName", user_name.getText().toString());
				jsonObject.put("bankNumber", card_number.getText().toString().trim());
				jsonObject.put("bankName", text_openbank.getText().toString().trim());
				jsonObject.put("bankCity", bank_city.getText().toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedicBank/update", jsonObject);
				msg.what = jsonExchange.State ? 1 : 2;
			} catch (Exception e) {
				msg.what = 2;
			}
			mHandler.sendMessage(msg);
		}
	}
}
