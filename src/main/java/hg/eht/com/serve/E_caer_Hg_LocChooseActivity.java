/*
 * Hospital picker. On first window focus it creates the loading and timeout popups and fetches the
 * hospital list on a worker thread, which turns each JSON entry into a map of five string fields
 * and posts the list to mHandler. On the main thread the handler dismisses both popups and then
 * binds the rows with Myadapter, shows the server's error text, or shows the timeout popup, whose
 * retry runs the same fetch. A tapped row goes back to the caller as RESULT_OK.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.Myadapter;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 选择医院: the hospitals of service/hospital/list, one row each as factory.Myadapter shows it.
 * Picking one returns its name under "dizhi" and its id under "id"; leaving returns no data.
 */
public class E_caer_Hg_LocChooseActivity extends E_caer_Hg_ListActivity {
	/**
	 * Written by the worker thread before it posts, and read by the handler afterwards. It holds
	 * the last response.
	 */
	private JSONExchange jsonExchange;
	/**
	 * Replaced by the handler on success and indexed by position in the item listener, so it must
	 * stay the list the adapter shows.
	 */
	private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retry from the timeout popup. It reuses the popups made on first focus and runs the
			// same fetch.
			if (JsonObjectFactory.isHttpConnected(E_caer_Hg_LocChooseActivity.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer_hg_loc_choose);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// toString is enough here because SubmitThread stores every field as a String.
				intent.putExtra("dizhi", mListMap.get(position).get("hospitalName").toString());
				intent.putExtra("id", mListMap.get(position).get("hospitalId").toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// what 0: the server answered (msg.obj holds the rows); what 1: it could not be reached.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mDialog.dismiss();
				mTimeout.dismiss();
				switch (msg.what) {
				case 0:
					// ErrorCode is checked again because the worker posts what 0 with an empty
					// list even when the server reports an error. In that case the toast shows
					// ErrorMessage.
					if (jsonExchange.ErrorCode == 0) {
						mListMap = (ArrayList<HashMap<String, Object>>) msg.obj;
						setListAdapter(new Myadapter(E_caer_Hg_LocChooseActivity.this, mListMap));
					} else {
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				}
			}
		};
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// mDialog stays null until a connectivity check passes, so the list loads once. While
		// offline, a later focus gain tries again.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(this);
				mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	}

	/** 获取医院列表 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/hospital/list", new JSONObject());
				if (jsonExchange.State) {
					ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					if (jsonExchange.ErrorCode == 0) {
						// The result is re-read from its string form as an array. A missing key
						// throws, which sends the load to the catch and so to the timeout popup.
						JSONArray result = new JSONArray(new JSONObject(jsonExchange.Message).get("result").toString());
						for (int i = 0; i < result.length(); i++) {
							JSONObject temp = result.getJSONObject(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("hospitalId", temp.getString("hospitalId"));
							map.put("hospitalName", temp.getString("hospitalName"));
							map.put("hospitalLevel", temp.getString("hospitalLevel"));
							map.put("hospitalRank", temp.getString("hospitalRank"));
							map.put("hospitalAddress", temp.getString("hospitalAddress"));
							list.add(map);
						}
					}
					// A server error also arrives as what 0 with an empty list; only a failed
					// exchange or an exception gives what 1.
					msg.obj = list;
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}
}
