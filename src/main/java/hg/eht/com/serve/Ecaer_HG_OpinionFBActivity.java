/*
 * Feedback form. Submit refuses blank text, checks connectivity, shows the loading popup and, on a
 * worker thread, posts the trimmed text with the stored paramedic id. mHandler dismisses the
 * popup. On an answered request it closes the page when ErrorCode is 0, or toasts the server's
 * message otherwise; an unreachable server gives the generic network-error toast. Back just closes
 * the page.
 */
package hg.eht.com.serve;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * 意见反馈: the caregiver writes feedback and sends it to the server; an empty text is refused.
 */
public class Ecaer_HG_OpinionFBActivity extends Ecare_HG_EditView implements View.OnClickListener {
	EditText opinion_text;
	JSONExchange jsonExchange;
	UserClass userClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer_hg_opinion_fb);
		Dialog = new MainDiaLogPopupwindow(this);
		// The stored user is read once; its paramedic id goes into every submission.
		userClass = new serveSqliteCRUD(getApplicationContext()).query();
		init();
	}

	private void init() {
		opinion_text = (EditText) findViewById(R.id.opinion_text);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.submit_bnt).setOnClickListener(this);
		// what 1: the server answered; what 2: it could not be reached.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Dialog.dismiss();
				if (msg.what == 1) {
					if (jsonExchange.ErrorCode == 0) {
						Toast.makeText(getApplicationContext(), "提交成功，感谢您的反馈", Toast.LENGTH_SHORT).show();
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
		case R.id.submit_bnt:
			// Whitespace-only text counts as empty. The same trimmed text is what gets sent.
			if (opinion_text.getText().toString().trim().length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
			} else if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				// Shown at the top of the title bar and dismissed by mHandler for every outcome.
				Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
				new Thread(new SubmitThread()).start();
			}
			break;
		}
	}

	/** 提交意见 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("content", opinion_text.getText().toString().trim());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/feedback/add", jsonObject);
				// State false and any exception both become what 2. Server-side errors arrive as
				// what 1 with ErrorCode set.
				msg.what = jsonExchange.State ? 1 : 2;
			} catch (Exception e) {
				msg.what = 2;
			}
			mHandler.sendMessage(msg);
		}
	}
}
