/*
 * Shows the message passed in the launching intent with two buttons that answer a chatroom
 * request. Either button sets backtrack to "1" or "0", starts a background GET to the approve
 * endpoint with that value plus fromUserId and chatroomId, and closes the screen at once. The user
 * never sees the reply, and mHandler's handleMessage does nothing with what it receives.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import org.json.JSONObject;

public class Ecare_HG_AlertDialog  extends Activity {
	private JSONExchange jsonExchange;
	String chatroomId;
	String fromUserId;
	private String backtrack;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hg__alert_dialog);
		Intent intent = getIntent();
		chatroomId = intent.getStringExtra("chatroomId");
		fromUserId = intent.getStringExtra("fromUserId");
		String message = intent.getStringExtra("message");
		TextView text =(TextView) this.findViewById(R.id.text);
		text.setText(message);
		Button yunxu_bnt=(Button) this.findViewById(R.id.yunxu_bnt);
		yunxu_bnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// SubmitThread reads backtrack when it builds the URL, so the value must be set
				// before the thread starts.
				backtrack="1";
				 new Thread(new SubmitThread()).start();
				 // finish does not wait for the request; the started thread keeps running after
				 // the screen closes.
				 finish();
			}
		});
		Button jujue_bnt=(Button) this.findViewById(R.id.jujue_bnt);
		jujue_bnt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				backtrack="0";
				 new Thread(new SubmitThread()).start();
				 finish();
			}
		});
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

		}
	};
	/**
	 * 线程
	 */
	public class SubmitThread implements Runnable {
		public void run() {
			Boolean str = false;
			// Any exception, including a reply that is not valid JSON, is dropped without notice.
			try {
				// Example: with backtrack "1", fromUserId "u7" and chatroomId "c3", the path ends
				// in approve/1?toUserId=u7&chatroomId=c3; the values are joined without URL
				// encoding.
				jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/chatroom/approve/"+backtrack+"?toUserId=" + fromUserId+"&chatroomId="+chatroomId);
				if (jsonExchange.State) {
					str = true;
					JSONObject jsonObject = new JSONObject(jsonExchange.Message);
					Message msg = new Message();
					msg.obj = msg;
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					str = true;
				}
			} catch (Exception e) {

			}
		}
	}
}
