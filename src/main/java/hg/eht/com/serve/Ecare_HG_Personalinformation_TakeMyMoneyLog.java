/*
 * Shows the user's withdrawal records as a paged list loaded from the server. The first focus gain
 * makes the popups and calls UpdatePage, which resets to page 1 and starts SubmitThread on a new
 * thread. SubmitThread posts pageNo, pageSize and paramedicId, keeps the reply in the shared
 * jsonExchange field and sends mHandler a message with what 0 or 1. On the main thread, the
 * handler closes the popups and calls loadData, which fills mListMap; MyListAdapter reads mListMap
 * directly. When the list comes to rest with the footer in view, the next page loads for as long
 * as isloadFooter is set.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 提现记录: the withdrawals of service/paramedicWithdrawals/list, newest first, 10 a page; scroll
 * to the footer for the next page.
 */
public class Ecare_HG_Personalinformation_TakeMyMoneyLog extends E_caer_Hg_ListActivity implements AbsListView.OnScrollListener {
	MyListAdapter adapter;
	JSONExchange jsonExchange;
	UserClass userClass;
	/**
	 * Rows the adapter reads: replaced when page 1 loads, and added to for later pages.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	/**
	 * Last visible list position, set by onScroll; the footer counts as a position.
	 */
	private int visibleLastIndex = 0;
	/**
	 * The page SubmitThread asks for next. UpdatePage sets it to 1, and it goes up by one only
	 * after a page that had rows.
	 */
	private int pageCount = 1;
	private int pageSize = 10;
	/**
	 * Cleared when a page comes back short, which stops further page loads from scrolling.
	 */
	private boolean isloadFooter = true;
	/**
	 * The adapter is attached on the first successful load only; later loads just notify it.
	 */
	private boolean isFirstloading = true;

	/**
	 * Retry action of the timeout and no-data popups: it reloads from page 1.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_TakeMyMoneyLog.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_takemoneylog);
		adapter = new MyListAdapter(this, R.layout.takemoneylog_item);
		ListView listView = getListView();
		// The footer is added before any adapter is set, as older platform versions require; it
		// takes the position just past the last row.
		listView.addFooterView(getLayoutInflater().inflate(R.layout.refresh_footer, null));
		listView.setOnScrollListener(this);
		// The user read from local storage; its paramedic id goes into every request.
		userClass = new serveSqliteCRUD(getApplicationContext()).query();
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// what 0: the server answered; what 1: it could not be reached.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// All three popups are made together in onWindowFocusChanged before any request
				// starts, so none is null here.
				mDialog.dismiss();
				mData.dismiss();
				mTimeout.dismiss();
				switch (msg.what) {
				case 0:
					if (jsonExchange.ErrorCode == 0) {
						if (loadData()) {
							if (isFirstloading) {
								setListAdapter(adapter);
								isFirstloading = false;
							}
							adapter.notifyDataSetChanged();
							// Because this runs only when loadData returns true, an empty or
							// unreadable page leaves pageCount unchanged, and the next load asks
							// for the same page again.
							pageCount++;
						}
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
		// The null check makes this run only until the popups exist; if there is no connection,
		// mDialog stays null and the next focus gain tries again.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(this);
				mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
				mData = new NoDataPopupwindow(this, updateListener, "暂无提现记录");
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	}

	private void UpdatePage() {
		// Page 1 makes loadData replace the rows instead of adding to them.
		pageCount = 1;
		isloadFooter = true;
		new Thread(new SubmitThread()).start();
	}

	/** Page 1 replaces the rows, later pages append; an empty page 1 shows the no-data popup. */
	private boolean loadData() {
		try {
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			// The reply's Message is a JSON object whose "result" is the array of rows; any parse
			// or missing-key error lands in the catch and returns false.
			JSONArray list = new JSONArray(new JSONObject(jsonExchange.Message).get("result").toString());
			for (int i = 0; i < list.length(); i++) {
				JSONObject temp = list.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("money", temp.getString("money"));
				map.put("bankName", temp.getString("bankName"));
				map.put("bankNumber", temp.getString("bankNumber"));
				map.put("status", temp.getString("status"));
				map.put("createDate", temp.getString("createDate"));
				mListMap.add(map);
			}
			// For example, 7 rows with pageSize 10 clear isloadFooter, so scrolling requests no
			// more pages.
			if (list.length() < pageSize) {
				isloadFooter = false;
			}
			// An empty page returns false so pageCount stays; on page 1 the cleared list is
			// redrawn and the no-data popup is shown.
			if (list.length() == 0) {
				if (pageCount == 1) {
					adapter.notifyDataSetChanged();
					mData.showAsDropDown(findViewById(R.id.title_list));
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID;
		Context mContext;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		public int getCount() {
			return mListMap.size();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
			}
			HashMap<String, Object> map = mListMap.get(position);
			TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
			TextView bank_text = (TextView) convertView.findViewById(R.id.bank_text);
			TextView money_text = (TextView) convertView.findViewById(R.id.money_text);
			TextView status_text = (TextView) convertView.findViewById(R.id.status_text);
			String date = map.get("createDate").toString();
			try {
				// Drops the seconds and milliseconds; a value that does not match the input
				// pattern is shown unchanged.
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date));
			} catch (Exception e) {
			}
			time_text.setText(date);
			String number = map.get("bankNumber").toString();
			// Only the last four digits are shown: "12345678" gives "(尾号5678)", and a number of
			// four digits or fewer shows the bank name alone.
			bank_text.setText(map.get("bankName") + (number.length() > 4 ? "(尾号" + number.substring(number.length() - 4) + ")" : ""));
			money_text.setText("-" + FileUtil.formatPrice(map.get("money").toString()));
			// Status "1" shows as 已到账; any other value shows as 处理中.
			status_text.setText("1".equals(map.get("status")) ? "已到账" : "处理中");
			return convertView;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 10 rows and the footer fully scrolled into view, this becomes 10, which equals
		// getCount.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits one past the last row; stopping on it loads the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == adapter.getCount() && isloadFooter) {
			new Thread(new SubmitThread()).start();
		}
	}

	/** 获取提现记录 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				// pageCount is read here on the worker thread; the handler changes it only after
				// this request has answered.
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize", pageSize);
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedicWithdrawals/list", jsonObject);
				// A failed request (State false) or any exception gives what 1, which shows the
				// timeout popup.
				msg.what = jsonExchange.State ? 0 : 1;
			} catch (Exception e) {
				msg.what = 1;
			}
			// mHandler was created on the main thread in onCreate, so handleMessage runs there.
			mHandler.sendMessage(msg);
		}
	}
}
