/*
 * Bank picker. First focus creates the loading and timeout popups and fetches service/bank/list on
 * a worker thread, which collects each entry's bankName into a list posted to mHandler. On the
 * main thread the handler dismisses both popups and then binds the names through an ArrayAdapter
 * over select_bank_item, shows the server's error text, or shows the timeout popup, whose retry
 * repeats the fetch.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 选择银行: the banks of service/bank/list; picking one returns RESULT_OK with its name under
 * "bank". Leaving returns nothing.
 */
public class Ecaer_HG_SelectBankActivity extends E_caer_Hg_ListActivity {
	private JSONExchange jsonExchange;
	/**
	 * Backs both the adapter and the click listener. It is empty before a successful load, so no
	 * row can be tapped.
	 */
	private ArrayList<String> banks = new ArrayList<String>();

	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(Ecaer_HG_SelectBankActivity.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer_hg_select_bank);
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
				// position indexes banks directly; it is the same list given to the ArrayAdapter.
				intent.putExtra("bank", banks.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// what 0: the server answered (banks holds its list); what 1: it could not be reached.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mDialog.dismiss();
				mTimeout.dismiss();
				switch (msg.what) {
				case 0:
					// what 0 is posted even for a server error; ErrorCode decides between binding
					// the list and showing the toast.
					if (jsonExchange.ErrorCode == 0) {
						banks = (ArrayList<String>) msg.obj;
						setListAdapter(new ArrayAdapter<String>(Ecaer_HG_SelectBankActivity.this, R.layout.select_bank_item, R.id.bank_name, banks));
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
		// mDialog stays null until a connectivity check passes, so the list loads once per page,
		// and a later focus retries while offline.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(this);
				mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	}

	/** 获取银行列表 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/bank/list", new JSONObject());
				if (jsonExchange.State) {
					ArrayList<String> list = new ArrayList<String>();
					if (jsonExchange.ErrorCode == 0) {
						JSONArray result = new JSONArray(new JSONObject(jsonExchange.Message).get("result").toString());
						for (int i = 0; i < result.length(); i++) {
							// getString throws on a missing bankName, which sends the whole load
							// to the timeout path.
							list.add(result.getJSONObject(i).getString("bankName"));
						}
					}
					// A server error still posts an empty list as what 0; only a failed exchange
					// or an exception gives what 1.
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
