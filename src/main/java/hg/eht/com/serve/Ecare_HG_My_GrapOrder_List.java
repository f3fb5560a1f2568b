/*
 * Shows a paged list of orders grabbed by the paramedic stored in the local database, with
 * pull-to-refresh, a load-more footer and automatic loading at the bottom of the list. The first
 * window focus with a network connection creates the loading, timeout and no-data popups and calls
 * UpdatePage. SubmitThread then posts a pageNo/pageSize request on a background thread and
 * messages mHandler. The handler runs on the main thread: it parses the reply with loadData into
 * mListMap, refreshes the adapter and footer, and advances pageCount. The shared isLoading flag
 * lets only one request run at a time, and pageCount and isloadFooter steer which page is
 * requested next.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_My_GrapOrder_List extends
		E_caer_Hg_ListActivity implements android.view.View.OnClickListener,
		AbsListView.OnScrollListener {

	/**
	 * The adapter reads mListMap directly, so rows change only when that field is replaced or
	 * appended to and notifyDataSetChanged is then called.
	 */
	MyListAdapter adapter;
	/**
	 * onScroll records this field and visibleLastIndex; the handler uses them to restore the
	 * scroll position, and onScrollStateChanged uses them to detect the footer.
	 */
	private int visibleItemCount;
	/* button */
	RelativeLayout btn_back;
	private View loadMoreView;
	private Button loadMoreButton;
	/* 下拉刷新 */
	RefreshableView refreshableView;
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Number of the next page to request. The handler raises it only after a page that may have
	 * more pages behind it, so a full page 1 makes the next request ask for page 2.
	 */
	private int pageCount = 1;
	/**
	 * A reply with fewer rows than this marks the last page.
	 */
	private int pageSize = 5;
	/**
	 * Whether more pages may exist. loadData clears it on a short or empty page, and UpdatePage
	 * sets it again.
	 */
	private boolean isloadFooter = true;
	private boolean isFirstloading = true;
	/** True while a page request runs, so only one runs at a time (main thread only). */
	private boolean isLoading = false;
	/**
	 * Used only to post the load-more runnable with no delay.
	 */
	private Handler handler = new Handler();
	JSONExchange jsonExchange;
	ListView listView;
	SubmitThread submitThread;
	UserClass userClass;
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置为无标题
		setContentView(R.layout.activity_ecare_hg_my_order_head);
		TextView tv = (TextView) findViewById(R.id.titlebar_text);
		tv.setText("已抢单");
		this.refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		adapter = new MyListAdapter(getApplicationContext(),
				R.layout.activity_ecare_hg_grap_order_item);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,
				null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		setListener();
		listView = getListView();
		// The footer is added before setListAdapter, which older Android versions require.
		listView.addFooterView(loadMoreView);// 加载到页脚
		listView.setOnScrollListener(this);
		setListAdapter(adapter);
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.background_gary)));
		listView.setDividerHeight(20);

		init();
	}
	/**
	 * Pull-to-refresh, retry and a returned result all restart at page 1 with paging re-enabled,
	 * unless a page request is running; its reply then closes the refresh.
	 */
	private void UpdatePage() {
		if (!isLoading) {
			isLoading = true;
			isloadFooter = true;
			pageCount = 1;// 首次刷新都从第一页开始
			// The same SubmitThread instance is reused for every request and reads pageCount when
			// it runs, so the reset to page 1 must come first.
			new Thread(submitThread).start();
		}
	}
	private void init() {
		this.refreshableView
				.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						try {
							UpdatePage();
						} catch (Exception ex) {
						}
					}
				}, 0);
		serveSqliteCRUD mDBHelper = new serveSqliteCRUD(getApplicationContext());
		// SubmitThread reads the paramedic id from this user record for every request.
		userClass = mDBHelper.query();
		// 通过控件id来获取相应控件
		btn_back = (RelativeLayout) findViewById(R.id.back_button);
		btn_back.setOnClickListener(this);
		
		submitThread = new SubmitThread();
		// Created on the main thread, so handleMessage runs there. what 0 means the server
		// answered, and what 1 means the request failed or threw.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Cleared before any outcome is handled, so success, an error code and a timeout
				// all allow the next request.
				isLoading = false;
				// All three popups and the pull-to-refresh are closed before any outcome is shown,
				// so only one state is visible at a time. The popups are null after an offline first
				// focus.
				if (mDialog != null) mDialog.dismiss();
				if (mData != null) mData.dismiss();
				if (mTimeout != null) mTimeout.dismiss();
				refreshableView.finishRefreshing();
				switch (msg.what) {
				case 0: {
					if (jsonExchange.ErrorCode == 0) {
						if (loadData()) {
							if (isFirstloading) {
								isFirstloading = false;
							}
							// 更新数据+刷新页脚位置
							adapter.notifyDataSetChanged();
							// Keeps the view near where it was. For example, with visibleLastIndex
							// 5 and visibleItemCount 4, the selection is row 2.
							listView.setSelection(visibleLastIndex
									- visibleItemCount + 1); // 设置选中项
							if (!isloadFooter) {
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(false);
							} else {
								pageCount++;
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(true);
							}
						} else {// 页面显示数据为空
							// A page-1 reload has already emptied mListMap, so the list is told.
							adapter.notifyDataSetChanged();
							// An empty first page shows the no-data popup. An empty later page
							// only shows a toast, and the rows already loaded stay.
							if (pageCount==1) {
								if (mData != null) mData.showAsDropDown(findViewById(R.id.title_view));
							}else {
								Toast.makeText(getApplicationContext(), "没有更多数据了", Toast.LENGTH_SHORT).show();
							}
							isloadFooter = false;
							loadMoreButton.setText("");
							loadMoreButton.setEnabled(false);
						}
					} else {
						Toast.makeText(getApplicationContext(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
				}
					break;
				case 1: {
					if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_view));
				}
					break;
				}
			}
		};
	}
	
	/**
	 * 窗口获取焦点回调函数
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The null check makes this run only once the popups exist. If the device is offline, they
		// stay null and the next focus gain tries again.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_GrapOrder_List.this, findViewById(R.id.title_view))){
				mDialog = new loadingDiaLogPopupwindow(Ecare_HG_My_GrapOrder_List.this);
				mTimeout = new loadingTimeoutPopupwindow(
						Ecare_HG_My_GrapOrder_List.this, updateListener);
				mData = new NoDataPopupwindow(Ecare_HG_My_GrapOrder_List.this,
						updateListener, "\u6682\u65e0\u5df2\u62a2\u5355\u4fe1\u606f");
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	}
	/**
	 * 重新加载回调函数，供超时和无数据弹窗使用
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 更新数据
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_GrapOrder_List.this, findViewById(R.id.title_view)) == true){
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	private void setListener() {
		loadMoreButton.setOnClickListener(submitListener);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadMoreButton.setText("加载中...");
			// The check runs in a posted runnable, so the loading label is set before the decision
			// is made.
			handler.postDelayed(new Runnable() {
				public void run() {
					if (isloadFooter) {
						loadMoreButton.setText("");
						if (!isLoading) {
							isLoading = true;
							new Thread(submitThread).start();
						}
					} else {
						loadMoreButton.setText("");
						loadMoreButton.setEnabled(false);
					}
				}
			}, 0);
		}
	};

	private boolean loadData() {
		try {
			// Page 1 replaces the list instead of clearing it. The adapter reads the field on each
			// call, so it sees the new list.
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject obj = new JSONObject(jsonExchange.Message);
			JSONArray arry = new JSONArray(obj.get("result").toString());
			for (int i = 0; i < arry.length(); i++) {
				JSONObject temp = (JSONObject) arry.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("orderId", temp.getString("orderId"));
				map.put("grabFlag", temp.getString("grabFlag"));
				map.put("fullName", temp.getString("fullName"));
				map.put("sex", temp.getString("sex"));
				map.put("age", temp.getString("age"));
				map.put("beginTime", temp.getString("beginTime"));
				map.put("serviceDate", temp.getString("serviceDate"));
				// serviceDateStr falls back to an empty string. address and hospitalName are left
				// out when they are null, so getView can test which of the two is present.
				if (!temp.isNull("serviceDateStr")){
					map.put("serviceDateStr", temp.getString("serviceDateStr"));
				}
				else{
					map.put("serviceDateStr", "");
				}
				if (!temp.isNull("address"))
					map.put("address", temp.getString("address"));
				if (!temp.isNull("hospitalName"))
					map.put("hospitalName", temp.getString("hospitalName"));
				map.put("totalCount", temp.getString("totalCount"));
				map.put("itemName", temp.getString("itemName"));
				mListMap.add(map);
			}
			// An empty page returns false, and the handler treats that as no data. A parse
			// exception also returns false, so a malformed reply is shown the same way.
			if (arry.length() == 0) {// 没有更多查询结果了
				isloadFooter = false;
				return false;
			}
			// A short page still shows its rows but stops paging. For example, 3 rows with
			// pageSize 5 clears isloadFooter.
			if (arry.length() < pageSize) {// 达到加载结束点
				isloadFooter = false;
				return true;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// For example, firstVisibleItem 0 with 6 visible items gives a last index of 5.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		// The footer sits right after the data rows, so with 10 rows it is at index 10. A load
		// starts only when scrolling stops with that index visible.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
			// 滚动到底部时自动加载下一页
			if (isloadFooter) {
				if (!isLoading) {
					isLoading = true;
					new Thread(submitThread).start();
				}
			} else {
				loadMoreButton.setText("");
				loadMoreButton.setEnabled(false);
			}
		}
	}

	public class SubmitThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonString = new JSONObject();
				jsonString.put("paramedicId", userClass.getParamedicId());
				jsonString.put("pageNo", pageCount);
				jsonString.put("pageSize", pageSize);
				// The URL is the base URL from a string resource plus a fixed path. The JSON body
				// carries paramedicId, pageNo and pageSize.
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/queryParemedicGrabOrder", jsonString);
				if (jsonExchange.State == true) {
					msg.what = 0;
				} else if (jsonExchange.State == false) {
					msg.what = 1;
				}
			} catch (Exception ex) {
				msg.what = 1;
			}
			// Always sent, even after an exception, so the handler can clear isLoading and close
			// the popups.
			mHandler.sendMessage(msg);

		}
	}

	/**
	 * ArrayAdapter's own storage stays empty. The count and row data come from mListMap, and
	 * getItem returns only the position.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;

		@Override
		public int getCount() {
			return mListMap.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private Context mContext;/* 设置Context常量 */

		public MyListAdapter(/* 构造函数 */Context context,int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/* 将mListMap中的数据逐一取出，并设置到TextView中 */
			try {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}
				TextView service_type = (TextView) convertView.findViewById(R.id.service_type);
				TextView service_address_text = (TextView) convertView.findViewById(R.id.service_address_text);
				TextView user_service_start_time = (TextView) convertView.findViewById(R.id.user_service_start_time);
				TextView user_service_time = (TextView) convertView.findViewById(R.id.user_service_day);
				TextView service_object_name = (TextView) convertView.findViewById(R.id.service_object_name);
				TextView order_staus_value = (TextView) convertView.findViewById(R.id.order_staus_value);
				// 140 dp is converted to pixels through ImageFactory.dip2px.
				convertView
						.setMinimumHeight(ImageFactory.dip2px(
								getApplicationContext(), 140));

				service_type.setText(mListMap.get(position).get("itemName")
						.toString());
				// Only grabFlag values -1 to 2 set the status. Any other value leaves the status
				// view unchanged, so a recycled row keeps its earlier text and colour.
				switch (Integer.parseInt(mListMap.get(position).get("grabFlag")
						.toString())) {
				case -1: // 抢单标识 -1：已被用户取消
					order_staus_value.setText("已被用户取消");
					order_staus_value
							.setTextColor(getResources()
									.getColor(R.color.myhint));
					break;
				case 0: // 抢单标识 0：正常等待用户确认
					order_staus_value.setText("等待用户确认");
					order_staus_value.setTextColor(getResources().getColor(
							R.color.myred));
					break;
				case 1: // 抢单标识 1：用户已经确认
					order_staus_value.setText("用户已经确认");
					order_staus_value.setTextColor(getResources().getColor(
							R.color.myred));
					break;
				case 2: // 抢单标识 2：其他医护人员已经接单
					order_staus_value.setText("已被他人接单");
					order_staus_value
							.setTextColor(getResources()
									.getColor(R.color.myhint));
					break;
				}
				// A sex value of "1" selects one label, and every other value selects the other.
				if (mListMap.get(position).get("sex").toString().equals("1")) {
					service_object_name.setText(mListMap.get(position).get("fullName").toString()
							+ "　　男　　"
							+ mListMap.get(position).get("age").toString() + "岁");
				} else {
					service_object_name.setText(mListMap.get(position).get("fullName").toString()
							+ "　　女　　"
							+ mListMap.get(position).get("age").toString() + "岁");
				}
				user_service_start_time.setText(mListMap.get(position).get("beginTime").toString());
				// The "~" in serviceDate is replaced, and totalCount is appended in parentheses.
				user_service_time.setText(mListMap.get(position)
						.get("serviceDate").toString()
						.replace("~", "至")
						+ "("
						+ "共"
						+ mListMap.get(position).get("totalCount").toString()
						+ "次)");
				// The address is preferred over the hospital name. If neither is present, the view
				// keeps whatever text it had.
				if (mListMap.get(position).containsKey("address")) {
					service_address_text.setText(mListMap.get(position).get("address").toString());
				} else if (mListMap.get(position).containsKey("hospitalName")) {
					service_address_text.setText(mListMap.get(position).get("hospitalName").toString());
				}
			} catch (Exception ex) {
			}
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from a started activity shows the loading popup and reloads from page 1.
		switch (resultCode) {
		case Activity.RESULT_OK:
			mDialog.showAsDropDown(findViewById(R.id.title_view));
			UpdatePage();
			break;
		default:
			break;
		}
	}

}
