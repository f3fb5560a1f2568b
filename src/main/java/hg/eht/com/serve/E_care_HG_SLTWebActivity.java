/*
 * Shows a web page in a WebView, titled from the "title" extra. When "isLoad" is true the "url"
 * extra is loaded as given. Otherwise SubmitThread fetches the instructions URL for the "itemId"
 * extra, and mHandler loads the returned "result". On failure, mHandler shows the timeout popup,
 * whose listener retries. Links open inside the same WebView, and pages with SSL errors are not
 * loaded.
 */
package hg.eht.com.serve;

import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.loadingTimeoutPopupwindow;

public class E_care_HG_SLTWebActivity extends E_caer_Hg_Activity {
	private WebView webView;
	private String itemId;
	private TextView title_text;
	/**
	 * Starts out as an empty exchange, and each SubmitThread run replaces it with the latest
	 * response.
	 */
	private JSONExchange jsonExchange = new JSONExchange();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_ecarehg_hg_web);
			findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					E_care_HG_SLTWebActivity.this.finish();
				}
			});
			title_text = (TextView)findViewById(R.id.title_text);
			title_text.setText(getIntent().getStringExtra("title"));
			webView = (WebView) findViewById(R.id.yinlian_web);

			
			// 打开支持javascript
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Links are loaded in this WebView instead of being passed to another app, and
					// returning true marks the navigation as handled.
					view.loadUrl(url);// 在打开网页的时候在这里处理，如果在打开网页时需要做缓冲之类的可以在这处理
					return true;
				}

				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					// cancel() stops the load of any page whose certificate check fails.
					handler.cancel();
				}
			});
			// With "isLoad" true, the given URL is loaded directly and no request or timeout popup
			// is set up. Otherwise mTimeout is created before the thread starts, because mHandler
			// dismisses it on every message; mHandler is set first, so a quick failure is not lost.
			init();
			if(this.getIntent().getBooleanExtra("isLoad", false)==true){
				webView.loadUrl(this.getIntent().getStringExtra("url"));
			}else{
				itemId=getIntent().getStringExtra("itemId");
				mTimeout=new loadingTimeoutPopupwindow(this,updateListener);
				new Thread(new SubmitThread()).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener updateListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(JsonObjectFactory.isHttpConnected(E_care_HG_SLTWebActivity.this,findViewById(R.id.title_view))){
			// A retry does not show a loading popup. mHandler dismisses mTimeout and shows it
			// again if the request fails once more.
			new Thread(new SubmitThread()).start();
			}
		}
	
};
	
	/**
	 * 设置消息处理
	 */
	public void init() {
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Dismissed on every message, so case -1 shows the popup fresh and case 0 loads
				// with it hidden.
				mTimeout.dismiss();
				try {
					switch (msg.what) {
					  case -1:
						  mTimeout.showAsDropDown(findViewById(R.id.title_view));
						break;
					  case 0:
						// ErrorCode 0 means "result" holds the page URL. Otherwise the server's
						// ErrorMessage is shown as a toast.
						if(jsonExchange.ErrorCode==0){
							JSONObject jsonObject=new JSONObject(jsonExchange.Message);
							webView.loadUrl(jsonObject.getString("result"));
						}else{
							Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
						break;
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}

	public class SubmitThread 
	implements Runnable {

		@Override
		public void run() {
			// Exactly one message is sent per run: 0 when State is true, and -1 when State is
			// false or the call throws.
			Message msg=new Message();
			try {
				jsonExchange=JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/serviceItem/queryInstructionsUrl/"+itemId);
				if(jsonExchange.State==true){
					msg.what=0;
				}else if(jsonExchange.State==false){
					msg.what=-1;
				}
			} catch (Exception e) {
				msg.what=-1;
			}
			mHandler.sendMessage(msg);
		}

	}
}
