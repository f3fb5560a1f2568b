/*
 * Loads the paramedic's skill labels from the server, shows each as a checkbox, and returns the
 * checked labels as one comma-joined string. onCreate reads the current user from the local SQLite
 * store, then init wires the views, installs mHandler and starts AdeptThread. The worker thread
 * posts paramedicId to the adept list service, stores the reply in jsonExchange and sends message
 * 0 or 1. mHandler then builds a checkbox per result entry on the main thread. Tapping add_tv
 * joins the checked labels and finishes with result code 4.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.EhutongAssembly.E_CheckBox;
import ui.WrapLayout;

/**
 * 我的擅长
 */

public class E_caer_Hg_Adept_AtActivity extends E_caer_Hg_Activity implements
		OnClickListener {

	RelativeLayout back_button;
	TextView add_tv;
	WrapLayout lin;
	/**
	 * Checkboxes in the order the server returned them; add_tv reads this list, not the layout, to
	 * build the result.
	 */
	List<CheckBox> cblist = new ArrayList<CheckBox>();
	List<TextView> tvlist = new ArrayList<TextView>();
	UserClass userClass;
	/**
	 * Written by AdeptThread and read by mHandler only after the thread has sent its message.
	 */
	JSONExchange jsonExchange;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adept_at);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		userClass = sqliteCRUD.query();
		init();
	}

	public void init() {
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		add_tv = (TextView) findViewById(R.id.add_tv);
		add_tv.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String inemname = "";
				int numbur = 0;
				// Counts the checked boxes first so the joining loop can tell which checked box is
				// the last one.
				for (int i = 0; i < cblist.size(); i++) {
					if (cblist.get(i).isChecked()) {
						numbur++;
					}
				}
				// 选中项以逗号连接，最后一项后不加逗号
				for (int a = 0; a < cblist.size(); a++) {
					if (cblist.get(a).isChecked()) {
						// Example with A, B and C checked: numbur starts at 3 and drops to 2, 1,
						// 0, giving "A,", "A,B," and then "A,B,C". With none checked the extra is
						// an empty string.
						if (--numbur != 0)
							inemname += cblist.get(a).getText().toString()
									+ ",";
						else {
							inemname += cblist.get(a).getText().toString();
						}
					}
				}
				Intent intent = new Intent();
				intent.putExtra("adept", inemname);
				// The caller receives result code 4 with the joined labels under the "adept"
				// extra.
				setResult(4, intent);
				finish();
			}
		});

		lin = (WrapLayout) findViewById(R.id.lin);

		// Assigned before the thread starts, so AdeptThread never sends to a handler that has not
		// been set yet.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// Message 0 only means the transport reported State true; the server's
					// ErrorCode still decides between building boxes and showing ErrorMessage.
					if (jsonExchange.ErrorCode == 0) {
						try {
							JSONObject obj = new JSONObject(jsonExchange.Message);
							JSONArray jsonArray = new JSONArray(obj.get("result").toString());
							int iSize = jsonArray.length();
							for (int i = 0; i < iSize; i++) {
								JSONObject temp = (JSONObject) jsonArray.get(i);
								E_CheckBox e_checkBox = new E_CheckBox(
										E_caer_Hg_Adept_AtActivity.this);
								e_checkBox.setText(temp.getString("labelName")
										.toString());
								// The "checked" value is compared as text, so only the exact
								// string "true" pre-checks a box.
								if (temp.getString("checked").toString()
										.equals("true")) {
									e_checkBox.setChecked(true);
								} else
									e_checkBox.setChecked(false);
								e_checkBox
										.setOnClickListener(new OnClickListener() {

											public void onClick(View v) {
											}
										});
								lin.addView(e_checkBox);
								cblist.add(e_checkBox);
							}

						} catch (Exception e) {

						}
					} else {
						Toast.makeText(
								E_caer_Hg_Adept_AtActivity.this.getApplication(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// Message 1 covers both State false and any exception raised while building or
				// sending the request.
				case 1:
					Toast.makeText(E_caer_Hg_Adept_AtActivity.this.getApplication(),
							"请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;

				}
			}
		};
		new Thread(new AdeptThread()).start();

	}



	public class AdeptThread implements Runnable {

		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/basic/adept/list", jsonObject);
				if (jsonExchange.State) {
					msg.what = 0;
					mHandler.sendMessage(msg);

				} else if (!jsonExchange.State) {
					msg.what = 1;
					mHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	/**
	 * The back key finishes the activity without setting a result and reports the key as not
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnFlag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
			returnFlag = false;

		} else {
			returnFlag = super.onKeyDown(keyCode, event);

		}
		return returnFlag;

	}

}
