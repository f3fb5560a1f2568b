package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 服务项目介绍: shows the introduction page of the item (int extra "itemId") that
 * service/serviceItem/queryInstructionsUrl/{itemId} names; 添加此服务 hands every extra it was
 * started with (Ecare_HG_MyServeActivity_Detail's) on to Ecare_HG_MyServeActivity_Quote, which
 * adds the item.
 */
public class E_care_HG_HomeWebActivity extends E_caer_Hg_Activity {
	WebView webView;
	JSONExchange jsonExchange = new JSONExchange();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_home_web);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("itemName"));
		webView = (WebView) findViewById(R.id.home_web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(E_care_HG_HomeWebActivity.this, Ecare_HG_MyServeActivity_Quote.class);
				intent.putExtras(getIntent());
				startActivity(intent);
			}
		});
		// 0: a reply arrived (its ErrorCode decides); -1: no reply, the timeout popup offers a retry.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mDialog.dismiss();
				mTimeout.dismiss();
				try {
					switch (msg.what) {
					case 0:
						if (jsonExchange.ErrorCode == 0) {
							webView.loadUrl(new JSONObject(jsonExchange.Message).getString("result"));
						} else {
							ImageFactory.myToastErrorHTTP(getApplicationContext(), jsonExchange.ErrorMessage);
						}
						break;
					case -1:
						mTimeout.showAsDropDown(findViewById(R.id.title_list));
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The page is fetched on the first focus with a connection; the popups need the window.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(this);
				mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(E_care_HG_HomeWebActivity.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	};

	public class SmbitThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)
						+ "service/serviceItem/queryInstructionsUrl/" + getIntent().getIntExtra("itemId", 0));
				msg.what = jsonExchange.State ? 0 : -1;
			} catch (Exception e) {
				msg.what = -1;
			}
			mHandler.sendMessage(msg);
		}
	}
}
