/*
 * Lets the user pick a district. On the first window focus it fetches the area list for code
 * 310100 on a background thread, puts a 不限 row with code Noo in front, and shows the names through
 * MyListAdapter, which reads mListMap directly. Tapping a row returns its areaName and areaCode to
 * the caller with result code 4. A failed fetch posts what 1, which shows the timeout popup, and
 * its updateListener reruns the fetch.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_DistrictActivity extends E_caer_Hg_ListActivity {
	private MyListAdapter adapter;
	private JSONExchange jsonExchange;
	private ArrayList<HashMap<String, Object>> mListMap;
	private TextView quxiao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_e_caer__hg__district);
		// The adapter holds no items of its own; its count comes from mListMap, which is why it is
		// attached only after a fetch has filled that list.
		adapter = new MyListAdapter(E_caer_Hg_DistrictActivity.this,R.layout.district);
		init();
	}
	public void init() {

		quxiao = (TextView) this.findViewById(R.id.quxiao);
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				E_caer_Hg_DistrictActivity.this.finish();
			}
		});
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						// 获取他们的值
						intent.putExtra("areaName", mListMap.get(position)
								.get("areaName").toString());
						intent.putExtra("areaCode", mListMap.get(position)
								.get("areaCode").toString());
						// 以结果码4返回所选区域
						setResult(4, intent);
						finish();
					}
				});

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Both popups are dismissed on every message, so the result of a retry also hides
				// the timeout popup.
				mDialog.dismiss();
				mTimeout.dismiss();
				switch (msg.what) {
				case 0:
					// A nonzero ErrorCode leaves the list unattached and shows nothing to the
					// user.
					if (jsonExchange.ErrorCode == 0) {
						try {
							setListAdapter(adapter);
						} catch (Exception e) {
						}
					}
					break;
				case 1:
					mTimeout.showAsDropDown(findViewById(R.id.title_list));
					break;
				}
			}
		};
	}

	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(
					E_caer_Hg_DistrictActivity.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// A new list on each run keeps a retry from adding duplicate rows.
				mListMap = new ArrayList<HashMap<String, Object>>();
				// 通过GET方式从服务器获取区域列表
				jsonExchange = JsonObjectFactory.GET(getResources().getString(
						R.string.ehutong_url)
						+ "service/basic/getAreaList/310100");
				if (jsonExchange.State) {
					// 取得信息
					JSONObject resultObj;

					resultObj = new JSONObject(jsonExchange.Message);
					JSONArray resultList = new JSONArray(resultObj.get("result")
							.toString());
					// 返回的数组中的条目数

					int length = resultList.length();

					// For example, a reply with two areas gives three rows: 不限/Noo at index 0 and
					// the server's areas at 1 and 2.
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("areaCode", "Noo");
					map1.put("areaName", "不限");
					mListMap.add(map1);
					for (int i = 0; i < length; i++) {

						// Each array entry must be an object with string areaCode and areaName.
						// Otherwise the cast or getString throws, and the catch turns that into
						// what 1.
						JSONObject temp = (JSONObject) resultList.get(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("areaCode", temp.getString("areaCode"));
						map.put("areaName", temp.getString("areaName"));
						mListMap.add(map);
					}
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = 1;
				}
			} catch (Exception e) {// 当数据出现异常时
				msg.what = 1;
			}
			mHandler.sendMessage(msg); // 向Handler发送消息,更新UI
		}
	}

	private int mPosition;

	/**
	 * Overrides count, item and id so that the rows come from mListMap rather than from
	 * ArrayAdapter's own storage.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		private Context mContext;

		int mTextViewResourceID = 0;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.mTextViewResourceID = textViewResourceId;
			this.mContext = context;
		}

		public int getCount() {
			return mListMap.size();
		}

		public boolean areAllItemsEnabled() {
			return false;
		}

		public Object getItem(int position) {
			return mListMap.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 往ListView添加行对象
			try {
				mPosition = position;
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}
				// The minimum row height is set in pixels.
				convertView.setMinimumHeight(40);
				TextView quyu_text = (TextView) convertView
						.findViewById(R.id.quyu_text);
				quyu_text.setText(mListMap.get(mPosition).get(
						"areaName")

				.toString());

			} catch (Exception e) {

			}
			return convertView;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The same one-time guard as in the attestation screen: the fetch starts automatically
		// only while mDialog is still null.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this,
					this.findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(
						E_caer_Hg_DistrictActivity.this);
				mTimeout = new loadingTimeoutPopupwindow(
						E_caer_Hg_DistrictActivity.this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishing without setResult gives the caller RESULT_CANCELED and no area extras.
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
