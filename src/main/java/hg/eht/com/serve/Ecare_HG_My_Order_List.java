/*
 * Shows one caregiver's orders from the server as a paged list, filtered by an order status passed
 * in the launching intent, and lets each row start service, review a refund or view refund
 * details. Every network call runs on a plain worker thread that stores its reply in the shared
 * jsonExchange field and posts a message code to mHandler: 0 for a page, 1 for a failed request, 2
 * for start-service or refund-info replies, 3 for approve or reject replies. The handler runs on
 * the main thread, parses that reply and updates the list and popups. The fields pageCount,
 * isloadFooter and isLoading tie pull-to-refresh, the footer button and scroll-to-bottom together
 * so that one page request runs at a time. mPosition holds the row whose button was pressed last,
 * and the row-action threads read the order from it.
 */
package hg.eht.com.serve;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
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

import ui.AlertPopupwindow;
import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.RefreshableView.PullToRefreshListener;
import ui.findRefundPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * A list activity that is its own click listener, for the back button and the review popup's
 * buttons, and its own scroll listener, for loading more at the bottom.
 */
@SuppressLint("InflateParams")
public class Ecare_HG_My_Order_List extends E_caer_Hg_ListActivity implements
		OnClickListener, OnScrollListener {
	/**
	 * Latest server reply, written by whichever worker thread finished last; the handler reads
	 * State-derived message codes, then ErrorCode, ErrorMessage and the raw Message JSON from it.
	 */
	JSONExchange jsonExchange;
	MyListAdapter adapter;
	ListView listView;
	UserClass userClass;
	RefreshableView refreshableView;
	/**
	 * One runnable instance reused for every page request; it reads pageCount, pageSize and
	 * orderStatus at the moment it runs, so those must be set before the thread starts.
	 */
	SubmitThread submitThread;
	private View loadMoreView;
	private Button loadMoreButton;
	RelativeLayout btn_back;
	/**
	 * Set by onScroll; onScrollStateChanged compares it with the footer's position to detect that
	 * the user reached the bottom.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Sent as pageNo; UpdatePage resets it to 1 and the handler adds one after each full page.
	 */
	private int pageCount = 1; // 页数
	/**
	 * A reply with fewer rows than this is taken as the last page.
	 */
	private int pageSize = 5; // 一次加载的sql条数
	/**
	 * Turned false by loadData once a short or empty page arrives; it stops further page loads
	 * until UpdatePage sets it back to true.
	 */
	private boolean isloadFooter = true;
	private boolean isFirstloading = true;
	/**
	 * True while a page request runs, so only one runs at a time (main thread only).
	 */
	private boolean isLoading = false;
	/**
	 * Read from the intent extra; -1 means no status key is sent to the server, and -3 also
	 * switches SubmitThread to the refund-order endpoint.
	 */
	private int orderStatus = -1;
	TextView titlebar_text;
	private int visibleItemCount; // 当前窗口可见项总数
	private Handler handler = new Handler();
	/**
	 * Row data built by loadData, one map of string values per order; the adapter reads this list
	 * directly rather than its own ArrayAdapter storage.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	findRefundPopupwindow mFindRefundPopupwindow;
	/**
	 * Row index of the last pressed row button, read later by the worker threads and by handler
	 * case 2.
	 */
	private int mPosition;
	AlertPopupwindow alert;
	/**
	 * Refund review popup; while it is showing, the activity window is dimmed, and closing it
	 * restores the alpha.
	 */
	PopupWindow ARPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_my_order_head);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		adapter = new MyListAdapter(getApplicationContext(),
				R.layout.activity_ecare_hg_my_order_item);
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,
				null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		setListener();
		listView = this.getListView();
		// The footer is added before setListAdapter, since ListView on older Android accepts
		// footers only before an adapter is set.
		listView.addFooterView(loadMoreView); // 设置列表底部视图
		listView.setOnScrollListener(this); // 注册滚动事件监听器
		this.setListAdapter(adapter);
		listView.setDivider(new ColorDrawable(this.getResources().getColor(
				R.color.background_gary))); // 设置分割线的颜色
		// The height is in pixels, not dp.
		listView.setDividerHeight(20); // 设置分割线的高度
		// init must run after the list is set up, because it creates submitThread and mHandler,
		// which the scroll and refresh paths use.
		init();
	}

	/**
	 * Restarts from page 1 so loadData replaces the list. The same runnable instance is started on
	 * a new thread each time, unless a page request is running; its reply then closes the refresh.
	 */
	private void UpdatePage() {
		// The same guard appears in the footer and scroll paths; isLoading is cleared only by
		// handler cases 0 and 1.
		if (!isLoading) {
			isLoading = true;
			isloadFooter = true;
			pageCount = 1;
			new Thread(submitThread).start();
		}
	}

	/**
	 * Reads the status filter, sets the title, loads the logged-in user from local SQLite and
	 * builds the handler that receives every worker reply.
	 */
	@SuppressLint("HandlerLeak")
	private void init() {
		titlebar_text = (TextView) findViewById(R.id.titlebar_text);
		// Pull-to-refresh always restarts from page 1 through UpdatePage.
		refreshableView.setOnRefreshListener(new PullToRefreshListener() {
			public void onRefresh() {
				try {
					UpdatePage();
				} catch (Exception e) {
				}
			}
		}, 0);
		// Only statuses 3, 2 and -3 change the title; any other value keeps the layout's title
		// text.
		orderStatus = getIntent().getIntExtra("orderStatus", -1);
		if (orderStatus == 3) {
			titlebar_text.setText("服务中订单");
		}
		if (orderStatus == 2) {
			titlebar_text.setText("未服务订单");
		}
		if (orderStatus == -3) {
			titlebar_text.setText("退款订单");
		}
		serveSqliteCRUD ss = new serveSqliteCRUD(this.getApplicationContext());
		// userClass supplies the paramedicId sent with each page request.
		userClass = ss.query();
		btn_back = (RelativeLayout) findViewById(R.id.back_button);
		btn_back.setOnClickListener(this);
		submitThread = new SubmitThread();

		// Created on the main thread, so the handler posts its work to the main looper, and all
		// view updates below happen there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply first closes the loading dialog and any earlier popup, so only the
				// popup chosen below stays on screen. The popups are null after an offline first
				// focus.
				if (mDialog != null) mDialog.dismiss();
				if (alert != null) alert.dismiss();
				if (mData != null) mData.dismiss();
				if (mTimeout != null) mTimeout.dismiss();
				refreshableView.finishRefreshing();
				// The switch is labeled so that the refund branches can leave with break outer,
				// which skips the success toast and reload further down.
				outer: switch (msg.what) {
				// Page reply from SubmitThread.
				case 0:
					isLoading = false;
					if (jsonExchange.ErrorCode == 0) {
						if (loadData()) {
							if (isFirstloading) {
								isFirstloading = false;
							}
							adapter.notifyDataSetChanged();
							// This keeps the scroll position after new rows arrive. For example,
							// with visibleLastIndex 5 and visibleItemCount 4, the selection
							// becomes 5 - 4 + 1 = 2, the first row that was visible before.
							listView.setSelection(visibleLastIndex
									- visibleItemCount + 1);
							if (!isloadFooter) {
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(false);
							} else {
								// A full page came back, so the next request asks for the
								// following page.
								pageCount++;
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(true);
							}
						} else {
							// A page-1 reload has already emptied mListMap, so the list is told.
							adapter.notifyDataSetChanged();
							// The no-data popup appears only when page 1 is empty. An empty later
							// page only disables the footer.
							if (pageCount == 1 && mData != null) {
								mData.showAsDropDown(findViewById(R.id.title_view));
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
					break;
				// A request failed or threw; the timeout popup's retry button goes through
				// updateListener.
				case 1:
					isLoading = false;
					if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_view));
					break;
				// Reply from orderThread or ordersThread. The branch re-reads the status of the
				// row at mPosition. Refund statuses parse refund info, while status 2 falls to
				// default and then to the success toast and reload.
				case 2:
					if (jsonExchange.ErrorCode == 0) {
						try {
							switch (Integer.parseInt(mListMap.get(mPosition)
									.get("orderStatus").toString())) {
							case -9:
							case -5:
							case -3:
								JSONObject jsonObject = new JSONObject(
										jsonExchange.Message);
								JSONObject resultObject = new JSONObject(
										jsonObject.getString("result"));
								String refundReasons = "";
								// Maps the numeric refundReason to display text; an unknown code
								// leaves an empty string.
								switch (Integer.parseInt(resultObject
										.getString("refundReason"))) {
								case 0:
									refundReasons = "没有准时服务";
									break;
								case 1:
									refundReasons = "服务态度差";
									break;
								case 2:
									refundReasons = "与服务人员协商退款";
									break;
								case 3:
									refundReasons = "暂不需要服务";
									break;
								case 4:
									refundReasons = "其他";
									break;
								default:
									break;
								}
								// Statuses -5 and -9 only show a read-only popup with the refund
								// amount, dates and reason.
								if (Integer.parseInt(mListMap.get(mPosition)
										.get("orderStatus").toString()) == -5
										|| Integer.parseInt(mListMap.get(
												mPosition).get("orderStatus")
												.toString()) == -9) {
									mFindRefundPopupwindow = new findRefundPopupwindow(
											Ecare_HG_My_Order_List.this,
											"￥"
													+ FileUtil.formatPrice(resultObject
															.getString("refundMoney")),
											resultObject
													.getString("refundDate"),
											refundReasons,
											resultObject.getString("applyDate"));
									mFindRefundPopupwindow.showAtLocation(Ecare_HG_My_Order_List.this
											.getWindow().getDecorView(),
											Gravity.CENTER, 0, 0);
									break outer;
								}
								// Status -3 opens the review popup, whose approve and reject
								// buttons route to onClick.
								if (Integer.parseInt(mListMap.get(mPosition)
										.get("orderStatus").toString()) == -3) {
									if (jsonExchange.ErrorCode == 0) {
										// A null refundDesc is replaced with a dash string, so the
										// popup field is never blank.
										if (resultObject.isNull("refundDesc")) {
											resultObject.put("refundDesc",
													"--------");
										}
										applyRefundPopupWindow(
												getWindow().getDecorView(),
												resultObject
														.getString("refundMoney"),
												resultObject
														.getString("applyDate"),
												refundReasons,
												resultObject
														.getString("refundDesc"));
									} else {
										Toast.makeText(
												getApplicationContext(),
												jsonExchange.ErrorMessage,
												Toast.LENGTH_SHORT).show();
									}
								}
								break outer;
							default:
								break;
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "查看退款信息失败",
									Toast.LENGTH_SHORT).show();
							break;
						}
						Toast.makeText(getApplicationContext(), "操作成功",
								Toast.LENGTH_SHORT).show();
						// The review popup is closed here and the window alpha, dimmed by
						// applyRefundPopupWindow, is restored.
						if (ARPopupWindow != null && ARPopupWindow.isShowing()) {
							ARPopupWindow.dismiss();
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							Ecare_HG_My_Order_List.this.getWindow()
									.setAttributes(params);
						}
						UpdatePage();
					} else {
						Toast.makeText(getApplicationContext(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				// Reply from confirmRefundThread or refuseRefundThread; on success the list
				// reloads from page 1.
				case 3:
					if (jsonExchange.ErrorCode == 0) {
						Toast.makeText(getApplicationContext(), "操作成功",
								Toast.LENGTH_SHORT).show();
						if (ARPopupWindow != null && ARPopupWindow.isShowing()) {
							ARPopupWindow.dismiss();
							WindowManager.LayoutParams params = getWindow()
									.getAttributes();
							params.alpha = 1f;
							Ecare_HG_My_Order_List.this.getWindow()
									.setAttributes(params);
						}
						UpdatePage();
					} else {
						Toast.makeText(getApplicationContext(),
								jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
			}
		};
	}

	/**
	 * A null mDialog marks that the first load has not happened yet. The popups are built and the
	 * first page is requested only when a connection exists, so an offline first focus is retried
	 * on the next focus gain.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_Order_List.this,
					findViewById(R.id.title_view))) {
				mDialog = new loadingDiaLogPopupwindow(
						Ecare_HG_My_Order_List.this);
				mTimeout = new loadingTimeoutPopupwindow(
						Ecare_HG_My_Order_List.this, updateListener);
				mData = new NoDataPopupwindow(Ecare_HG_My_Order_List.this,
						updateListener, "暂无订单信息");
				// Confirmation for starting service; its confirm button runs startServeListener.
				alert = new AlertPopupwindow(this, startServeListener, "确认开始服务吗？");
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	}

	/**
	 * Starts orderThread for the row at mPosition, which has status 2 here, so it posts the
	 * start-order request.
	 */
	private OnClickListener startServeListener = new OnClickListener() {
		public void onClick(View v) {
			mDialog.showAsDropDown(findViewById(R.id.title_view));
			new Thread(new orderThread()).start();
		}
	};

	/**
	 * Retry action shared by the timeout and no-data popups; it reloads page 1 only when a
	 * connection exists.
	 */
	private OnClickListener updateListener = new OnClickListener() {
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_My_Order_List.this,
					findViewById(R.id.title_view))) {
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				UpdatePage();
			}
		}
	};
	/**
	 * Footer button. The runnable is posted with zero delay, so it runs on the main thread after
	 * the click returns, and it applies the same isloadFooter and isLoading checks as the scroll
	 * path.
	 */
	private OnClickListener submitListener = new OnClickListener() {
		public void onClick(View v) {
			loadMoreButton.setText("加载中...");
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

	/**
	 * Adapter over mListMap; getCount, getItem and getItemId all use row positions, and getView
	 * rebinds every listener and text on each call.
	 */
	@SuppressLint("InflateParams")
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext;

		@SuppressLint("ShowToast")
		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
		}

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
			// Returns the position rather than the row map; callers read mListMap themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				// Views are recycled, so everything below is reset for the current position rather
				// than only on first inflate.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							mTextViewResourceID, null);
				}
				Button btn_operation = (Button) convertView
						.findViewById(R.id.btn_operation);
				Button btn_operations = (Button) convertView
						.findViewById(R.id.btn_operations);
				TextView service_type = (TextView) convertView
						.findViewById(R.id.service_type);
				TextView order_id_text = (TextView) convertView
						.findViewById(R.id.order_id_text);
				TextView user_service_start_time = (TextView) convertView
						.findViewById(R.id.user_service_start_time);
				TextView user_service_time = (TextView) convertView
						.findViewById(R.id.user_service_day);
				TextView service_object_name = (TextView) convertView
						.findViewById(R.id.service_object_name);
				TextView order_total_value = (TextView) convertView
						.findViewById(R.id.order_total_value);
				TextView order_staus_value = (TextView) convertView
						.findViewById(R.id.order_staus_value);
				LinearLayout btn_view = (LinearLayout) convertView
						.findViewById(R.id.btn_view);
				// Sets the row's minimum height to 180 dp, converted to pixels.
				convertView.setMinimumHeight(ImageFactory.dip2px(
						getApplicationContext(), 180));
				// Each listener captures its own position and copies it into mPosition before
				// acting. Status 2 asks for confirmation, -3 fetches refund info for review, and
				// -7 places a phone call, which needs the CALL_PHONE permission.
				btn_operation.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							mPosition = position;
							switch (Integer.parseInt(mListMap.get(mPosition)
									.get("orderStatus").toString())) {
							case 2:
								alert.showAtLocation(
										findViewById(R.id.title_view),
										Gravity.CENTER, 0, 0);
								break;
							case -3:
								if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_view));
								new Thread(new orderThread()).start();
								break;
							case -7:
								Intent intent4 = new Intent(
										Intent.ACTION_CALL,
										Uri.parse("tel:"
												+ "4000000000"));
								startActivity(intent4);
								break;
							default:
								break;
							}
						} catch (Exception e) {
						}
					}
				});
				// The second button is shown only for refunded orders, statuses -5 and -9, and
				// fetches their refund details.
				btn_operations.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mPosition = position;
						switch (Integer.parseInt(mListMap.get(mPosition)
								.get("orderStatus").toString())) {
						case -5:
						case -9:
							if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_view));
							new Thread(new ordersThread()).start();
							break;
						default:
							break;
						}
					}
				});
				// The detail screen is started for a result; a RESULT_OK return reloads the list
				// in onActivityResult.
				convertView.findViewById(R.id.btn_detail).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								mPosition = position;
								Intent intent = new Intent(
										Ecare_HG_My_Order_List.this,
										Ecare_HG_MyOrder_Detail.class);
								intent.putExtra("orderId", mListMap.get(mPosition)
										.get("orderId").toString());
								startActivityForResult(intent, 0);
							}
						});
				service_type.setText(mListMap.get(position).get("itemName")
						.toString());
				// The button bar is hidden first, so a recycled row does not keep buttons from its
				// previous status; only -7, -3, -5, -9 and 2 show it again.
				btn_view.setVisibility(View.GONE);
				switch (Integer.parseInt(mListMap.get(position)
						.get("orderStatus").toString())) {
				case -7:
					order_staus_value.setText("客服处理中");
					btn_operation.setText("联系客服");
					btn_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);
					break;
				case -6:
				case -10:
				case -11:
					order_staus_value.setText("已取消");
					btn_view.setVisibility(View.GONE);
					break;
				case -3:
					order_staus_value.setText("退款中");
					btn_operation.setText("审核退款");
					btn_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);
					break;
				case -2:
					order_staus_value.setText("已取消");
					btn_view.setVisibility(View.GONE);
					break;
				case -1:
					order_staus_value.setText("用户取消订单");
					btn_view.setVisibility(View.GONE);
					break;
				case -5:
				case -9:
					order_staus_value.setText("退款成功");
					btn_operations.setText("查看退款");
					btn_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.GONE);
					btn_operations.setVisibility(View.VISIBLE);
					break;
				case -8:
					order_staus_value.setText("驳回用户退款");
					btn_view.setVisibility(View.GONE);
					break;
				case -4:
					order_staus_value.setText("已拒绝退款");
					btn_view.setVisibility(View.GONE);
					break;
				case 1:
					order_staus_value.setText("待支付");
					btn_view.setVisibility(View.GONE);
					break;
				case 2:
					order_staus_value.setText("待服务");
					btn_operation.setText("开始服务");
					btn_view.setVisibility(View.VISIBLE);
					btn_operation.setVisibility(View.VISIBLE);
					btn_operations.setVisibility(View.GONE);
					break;
				case 3:
					order_staus_value.setText("服务中");
					btn_view.setVisibility(View.GONE);
					break;
				case 4:
					order_staus_value.setText("已完成");
					btn_view.setVisibility(View.GONE);
					break;
				case 5:
					order_staus_value.setText("已完成");
					btn_view.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				order_id_text.setText(mListMap.get(position).get("orderId")
						.toString());
				// A sex value of "1" picks the first label; any other value picks the second.
				if (mListMap.get(position).get("sex").toString().equals("1")) {
					service_object_name.setText(mListMap.get(position)
							.get("fullName").toString()
							+ "　　男　　"
							+ mListMap.get(position).get("age").toString()
							+ "岁");
				} else {
					service_object_name.setText(mListMap.get(position)
							.get("fullName").toString()
							+ "　　女　　"
							+ mListMap.get(position).get("age").toString()
							+ "岁");
				}
				user_service_start_time.setText(mListMap.get(position)
						.get("beginTime").toString());
				order_total_value.setText("￥"
						+ FileUtil.formatPrice(mListMap.get(position)
								.get("orderMoney").toString()));
				// The "~" in serviceDate is replaced with "至", and totalCount is appended as a
				// count in parentheses.
				user_service_time.setText(mListMap.get(position)
						.get("serviceDate").toString().replace("~", "至")
						+ "(共"
						+ mListMap.get(position).get("totalCount").toString()
						+ "次)");
			} catch (Exception e) {
			}
			return convertView;
		}
	}

	/**
	 * Parses the page reply in jsonExchange into mListMap and returns true when the page had rows.
	 * Page 1 starts a new list, and later pages append to it. With pageSize 5, a reply of 3 rows
	 * is appended, clears isloadFooter and returns true; 0 rows return false. A parse error
	 * returns false and keeps any rows added before it.
	 */
	private boolean loadData() {
		boolean flag = false;
		try {
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			JSONArray resultList = new JSONArray(resultObj.get("result")
					.toString());
			for (int i = 0; i < resultList.length(); i++) {
				JSONObject temp = (JSONObject) resultList.get(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("orderId", temp.getString("orderId"));
				map.put("orderStatus", temp.getString("orderStatus"));
				map.put("fullName", temp.getString("fullName"));
				map.put("sex", temp.getString("sex"));
				map.put("age", temp.getString("age"));
				map.put("beginTime", temp.getString("beginTime"));
				map.put("serviceDate", temp.getString("serviceDate"));
				// serviceDateStr may be null in the reply and is stored as an empty string.
				if (!temp.isNull("serviceDateStr")) {
					map.put("serviceDateStr", temp.getString("serviceDateStr"));
				} else {
					map.put("serviceDateStr", "");
				}
				map.put("totalCount", temp.getString("totalCount"));
				map.put("orderMoney", temp.getString("orderMoney"));
				map.put("itemId", temp.getString("itemId"));
				map.put("itemName", temp.getString("itemName"));
				mListMap.add(map);
			}
			if (resultList.length() == 0) {
				isloadFooter = false;
				flag = false;
			} else if (resultList.length() < pageSize) {
				isloadFooter = false;
				flag = true;
			} else {
				flag = true;
			}
		} catch (Exception ex) {
		}
		return flag;
	}

	/**
	 * Handles the back button and the review popup's approve and reject buttons; both refund calls
	 * act on the order at mPosition.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.btn_ok:
			if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_view));
			new Thread(new confirmRefundThread()).start();
			break;
		case R.id.btn_cancel:
			if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_view));
			new Thread(new refuseRefundThread()).start();
			break;
		default:
			break;
		}
	}

	private void setListener() {
		loadMoreButton.setOnClickListener(submitListener);
	}

	/**
	 * The footer sits right after the data rows, so its index equals the row count. For example,
	 * with 5 rows the footer is index 5, and reaching it while the list is idle requests the next
	 * page.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex) {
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

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Index of the last visible child, footer included.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Posts the order at mPosition to the refuseRefund endpoint. A true State, meaning the request
	 * went through, maps to code 3, and anything else to code 1.
	 */
	public class refuseRefundThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", mListMap.get(mPosition)
						.get("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/refuseRefund", jsonObject);
				if (jsonExchange.State) {
					msg.what = 3;
				} else {
					if (!jsonExchange.State) {
						msg.what = 1;
					}
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Same as refuseRefundThread, but posts to the confirmRefund endpoint.
	 */
	public class confirmRefundThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", mListMap.get(mPosition)
						.get("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/confirmRefund", jsonObject);
				if (jsonExchange.State) {
					msg.what = 3;
				} else {
					if (!jsonExchange.State) {
						msg.what = 1;
					}
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Chooses the endpoint by the row's status: 2 starts the order, and -3 fetches refund info for
	 * review. Both replies arrive as code 2, and the handler tells them apart by reading the
	 * status again.
	 */
	public class orderThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", mListMap.get(mPosition)
						.get("orderId").toString());
				switch (Integer.parseInt(mListMap.get(mPosition)
						.get("orderStatus").toString())) {
				case 2:
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/paramedicStartOrder",
							jsonObject);
					break;
				case -3:
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/findRefundInfo",
							jsonObject);
					break;
				default:
					break;
				}
				if (jsonExchange.State) {
					msg.what = 2;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Fetches refund info for refunded rows, statuses -5 and -9, and also replies with code 2.
	 */
	public class ordersThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("orderId", mListMap.get(mPosition)
						.get("orderId").toString());
				switch (Integer.parseInt(mListMap.get(mPosition)
						.get("orderStatus").toString())) {
				case -5:
				case -9:
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/findRefundInfo",
							jsonObject);
					break;
				default:
					break;
				}
				if (jsonExchange.State) {
					msg.what = 2;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Builds the page request from paramedicId, pageCount and pageSize, adding orderStatus only
	 * when it is not -1. Status -3 uses the refund-order endpoint; every other value uses the
	 * general order query.
	 */
	public class SubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("pageNo", pageCount);
				if (orderStatus != -1) {
					jsonObject.put("orderStatus", orderStatus);
				}
				jsonObject.put("pageSize", pageSize);
				if (orderStatus == -3) {
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/queryParamedicRefundOrder",
							jsonObject);
				} else {
					jsonExchange = JsonObjectFactory.HttpPostData(
							getResources().getString(R.string.ehutong_url)
									+ "service/order/queryParamedicOrder",
							jsonObject);
				}
				if (jsonExchange.State) {
					msg.what = 0;
				} else {
					if (!jsonExchange.State) {
						msg.what = 1;
					}
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 审核退款窗口
	 */
	private void applyRefundPopupWindow(View v, String refundMoney,
			String submitTime, String refundReason, String refundDesc) {
		// Shows the full-screen refund review popup and dims the activity window to 0.7 alpha;
		// every path that closes the popup must restore the alpha to 1.
		View popupWindow_view = getLayoutInflater().inflate(
				R.layout.activity_ecare_hg_apply_refund, null, false);
		// The last argument makes the popup focusable, so it receives input instead of the list
		// behind it.
		ARPopupWindow = new PopupWindow(popupWindow_view,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true);
		ARPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow_view.setFocusable(true); // 这个很重要
		popupWindow_view.setFocusableInTouchMode(true);
		ARPopupWindow.setFocusable(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);
		TextView apply_refund_money = (TextView) popupWindow_view
				.findViewById(R.id.apply_refund_money);
		apply_refund_money.setText("￥" + FileUtil.formatPrice(refundMoney));
		TextView submit_time_text = (TextView) popupWindow_view
				.findViewById(R.id.submit_time_text);
		submit_time_text.setText(submitTime);
		TextView refund_reason_text = (TextView) popupWindow_view
				.findViewById(R.id.refund_reason_text);
		refund_reason_text.setText(refundReason);
		TextView refund_base_text = (TextView) popupWindow_view
				.findViewById(R.id.refund_base_text);
		refund_base_text.setText(refundDesc);
		// The approve and reject buttons go to the activity's onClick, which uses mPosition to
		// pick the order.
		popupWindow_view.findViewById(R.id.btn_ok).setOnClickListener(
				Ecare_HG_My_Order_List.this);
		popupWindow_view.findViewById(R.id.btn_cancel).setOnClickListener(
				Ecare_HG_My_Order_List.this);
		// A touch that no child button takes closes the popup, clears the field and undims the
		// window.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				ARPopupWindow.dismiss();
				ARPopupWindow = null;
				// 恢复背景亮度
				WindowManager.LayoutParams params = getWindow()
						.getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
				return true;
			}
		});
	}

	/**
	 * A RESULT_OK return from the detail screen reloads from page 1; any other result code leaves
	 * the list as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_OK:
			if (mDialog != null) mDialog.showAsDropDown(findViewById(R.id.title_view));
			UpdatePage();
			break;
		}

	}
}
