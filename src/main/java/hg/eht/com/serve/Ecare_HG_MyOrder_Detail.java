/*
 * Shows one order's detail screen, where the order can be acted on according to its numeric
 * status. On first window focus, a background thread posts the order id to the detail endpoint,
 * and `handler` fills the views from the reply. Button taps start other worker threads that call
 * refund or service endpoints and report back through `mHandler`. On success, `mHandler` shows a
 * refund popup or reloads the detail. Worker threads write the shared `jsonExchange` and
 * main-thread handlers read it; `jsonObject` holds the last loaded order, and each action reads
 * it.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.MainDiaLogPopupwindow;
import ui.ScrollListView;
import ui.findRefundPopupwindow;

/**
 * Receives its own view clicks, and also the popup's confirm and reject buttons, because
 * `applyRefundPopupWindow` wires them to this listener.
 */
public class Ecare_HG_MyOrder_Detail extends Ecare_HG_EditView implements
		OnClickListener {
	Bitmap bitmap;
	/**
	 * The most recent server reply. Whichever worker thread ran last overwrites it, and the
	 * handler that thread messages reads it on the main thread.
	 */
	JSONExchange jsonExchange;
	UserClass userClass;
	/**
	 * The loaded order's `result` object. It starts empty, so any action before the first load
	 * throws on `getString` and the surrounding catch ignores the tap.
	 */
	private JSONObject jsonObject = new JSONObject();
	/**
	 * The fee rows shown in the list. `handler` replaces this list on each load, and the adapter
	 * reads the field on every call, so it always sees the newest list.
	 */
	ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	LinearLayout mainLayout;
	ScrollListView mListView;
	Button btn_operation, btn_operations;
	LinearLayout btn_view;
	String yizhuUrl = null;
	/**
	 * Set after any successful operation so that the back button returns RESULT_OK, which lets the
	 * caller know the order may have changed.
	 */
	boolean loadUp = false;
	/**
	 * Confirmation popup for starting service. It is built in `onWindowFocusChanged`, and
	 * `mHandler` dismisses it on every message, so that method must have run before any worker
	 * thread reports.
	 */
	AlertPopupwindow alert = null;
	/**
	 * Runs when the start-service confirmation is accepted. It shows the progress popup and reuses
	 * `orderThread`, which sends the start request for status 2.
	 */
	private OnClickListener startServeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Dialog.showAsDropDown(findViewById(R.id.title_list));
			new Thread(new orderThread()).start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting a window feature must happen before `setContentView`, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_my_order_detail);
		init();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Worker threads read the handler fields when they post. After destruction their late
		// results go to these plain Handlers and touch no views.
		handler = new Handler();
		mHandler = new Handler();

	}

	@Override
	public void onClick(View v) {

		// Any JSON lookup failure below, such as a missing key, lands in this outer catch and the
		// tap does nothing.
		try {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.back_button:
				// `loadUp` records that an operation succeeded, so the caller receives RESULT_OK
				// and can refresh.
				if (loadUp) {
					setResult(RESULT_OK);
				}
				finish();
				break;
			// These two buttons sit in the refund-review popup and reject or confirm the refund.
			// Both threads report code 4 to `mHandler`, which reloads the detail.
			case R.id.btn_cancel:
				Dialog.showAtLocation(findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new refuseRefundThread()).start();
				break;
			case R.id.btn_ok:
				Dialog.showAtLocation(findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new confirmRefundThread()).start();

				break;
			// Dials the number from the loaded order directly, so this needs the call permission
			// at runtime.
			case R.id.btn_cell:
				Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ jsonObject.getString("phoneNumber").toString()));
				startActivity(intent2);
				break;
			case R.id.btn_doctor:
				// Opens the doctor-advice value in the image pager, but only when a connection is
				// available.
				if (JsonObjectFactory.isHttpConnected(Ecare_HG_MyOrder_Detail.this,
						findViewById(R.id.title_list))) {
					Intent intent3 = new Intent(this,
							E_care_HG_ImagePagerActivity.class);
					intent3.putExtra("url", jsonObject.getString("doctorAdvice")
							.toString());
					startActivity(intent3);

				}
				break;
			case R.id.btn_operations:
				// The second button is shown only for refunded orders (statuses -5 and -9), where
				// it fetches and shows the refund details.
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case -9:
				case -5:

					Dialog.showAtLocation(findViewById(R.id.title_list),
							Gravity.TOP, 0, 0);
					new Thread(new ordersThread()).start();
					break;
				}

				break;
			case R.id.btn_operation:
				try {
					// One button serves three statuses. For -3 it fetches refund info to review,
					// for 2 it asks for confirmation before starting service, and for -7 it dials
					// a fixed service number.
					switch (Integer.parseInt(jsonObject.getString("orderStatus")
							.toString())) {
					case -3:
						Dialog.showAsDropDown(findViewById(R.id.title_list));
						new Thread(new orderThread()).start();
						break;
					case 2:
						alert.showAtLocation(findViewById(R.id.title_list),
								Gravity.CENTER, 0, 0);
						break;
					case -7:
						Intent intent4 = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + "4000000000"));
						startActivity(intent4);
						break;
					}
					// This break sits inside the try block and leaves the outer switch.
					break;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Adapter for the fee list. It ignores the ArrayAdapter's own storage, so `getCount` and
	 * `getView` both read the activity's `mListMap` field.
	 */
	public class MyListAdapter extends ArrayAdapter<Object> {
		int mTextViewResourceID = 0;
		private Context mContext;

		public MyListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.mTextViewResourceID = textViewResourceId;
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return mListMap.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false marks the rows as not all enabled.
			return false;
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the row map, so callers of `getItem` get an
			// Integer.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates only when none is available.
			// Each call then overwrites all three texts, so a reused row shows no stale data.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						mTextViewResourceID, null);
			}
			// Converts 30 dp to pixels. For example, at a density of 2.0 this gives about 60 px.
			convertView.setMinimumHeight(ImageFactory.dip2px(
					getApplicationContext(), 30));
			TextView tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
			// Each map stores Strings, so `toString` here only returns the stored text. A missing
			// key would throw a NullPointerException.
			tv_1.setText(mListMap.get(position).get("feeName").toString());
			TextView tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
			tv_2.setText(mListMap.get(position).get("totalCount").toString());
			TextView tv_3 = (TextView) convertView.findViewById(R.id.tv_3);
			tv_3.setText(mListMap.get(position).get("feeCount").toString());
			return convertView;
		}
	}

	/**
	 * `DialogPopupWindow` is never assigned in this class. `mFindRefundPopupwindow` holds the
	 * read-only refund summary for refunded orders.
	 */
	PopupWindow DialogPopupWindow;
	findRefundPopupwindow mFindRefundPopupwindow;

	/**
	 * The refund-review popup. It is null when not shown after a touch dismiss, and `mHandler`
	 * checks it before dismissing it after an operation.
	 */
	PopupWindow ARPopupWindow;

	/**
	 * 申请退款
	 */
	private void applyRefundPopupWindow(View v, String refundReasonMoney,
			String submitTime, String refundReason, String refundDesc) {

		// Builds the full-screen refund-review popup from the refund fields, dims the activity,
		// and wires accept and reject to `onClick`.
		View popupWindow_view = null;
		popupWindow_view = getLayoutInflater().inflate(
				R.layout.activity_ecare_hg_apply_refund, null, false);
		ARPopupWindow = new PopupWindow(popupWindow_view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		// The last argument `true` makes the popup focusable, so it takes input while shown.
		ARPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);
		ARPopupWindow.setFocusable(true);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Dims the activity window to 70% opacity behind the popup. Every path that closes the
		// popup sets it back to 1.
		params.alpha = 0.7f;
		getWindow().setAttributes(params);

		TextView apply_refund_money = (TextView) popupWindow_view
				.findViewById(R.id.apply_refund_money);
		apply_refund_money.setText("￥"
				+ FileUtil.formatPrice(refundReasonMoney));
		TextView submit_time_text = (TextView) popupWindow_view
				.findViewById(R.id.submit_time_text);
		submit_time_text.setText(submitTime);
		TextView refund_reason_text = (TextView) popupWindow_view
				.findViewById(R.id.refund_reason_text);
		refund_reason_text.setText(refundReason);
		TextView refund_base_text = (TextView) popupWindow_view
				.findViewById(R.id.refund_base_text);
		refund_base_text.setText(refundDesc);
		// These ids match the `btn_ok` and `btn_cancel` cases in `onClick`, which start the
		// confirm and reject threads.
		popupWindow_view.findViewById(R.id.btn_ok).setOnClickListener(this);
		popupWindow_view.findViewById(R.id.btn_cancel).setOnClickListener(this);
		// Any touch on the popup's root view closes it, restores full opacity, and consumes the
		// event. The button clicks are handled separately by their own listeners.
		popupWindow_view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ARPopupWindow.dismiss();
				ARPopupWindow = null;
				WindowManager.LayoutParams params = getWindow()
						.getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
				return true;
			}
		});
	}

	/**
	 * Loads the order detail for the id given in the launching intent and reports to `handler`: 0
	 * when the request succeeds, -1 when it fails or throws.
	 */
	public class OrderThreadDetail implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				// A launching intent without `orderId` throws here and is reported as -1.
				json.put("orderId",
						getIntent().getStringExtra("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/queryParamedicOrderDetail", json);

				// `State` reflects only the transport. The business result in `ErrorCode` is
				// checked later in `handler` on the main thread.
				if (jsonExchange.State) {
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = -1;

				}

			} catch (Exception e) {
				msg.what = -1;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Main-thread handler for detail loads. It rebinds the whole screen from the reply each time,
	 * including after every reload triggered by an operation.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// `Dialog` is the progress popup shown by whoever started the load. It is dismissed
			// first, so it closes on both success and failure.
			Dialog.dismiss();
			switch (msg.what) {
			case 0:

				if (jsonExchange.ErrorCode == 0) {

					try {
						mainLayout.setVisibility(View.VISIBLE);

						// The payload is nested: the reply's `Message` is a JSON string whose
						// `result` field is itself a JSON string holding the order.
						JSONObject result = new JSONObject(jsonExchange.Message);
						jsonObject = new JSONObject(result.getString("result"));
						// Listeners are attached only after a successful load, so before that
						// these buttons do nothing.
						findViewById(R.id.btn_doctor).setOnClickListener(Ecare_HG_MyOrder_Detail.this);
						findViewById(R.id.btn_cell).setOnClickListener(Ecare_HG_MyOrder_Detail.this);
						btn_operation = ((Button) findViewById(R.id.btn_operation));
						btn_view = ((LinearLayout) findViewById(R.id.btn_view));
						btn_operation
								.setOnClickListener(Ecare_HG_MyOrder_Detail.this);
						
						btn_operations = ((Button) findViewById(R.id.btn_operations));
						btn_operations
						.setOnClickListener(Ecare_HG_MyOrder_Detail.this);

						MyListAdapter myListAdapter = new MyListAdapter(
								getApplicationContext(),
								R.layout.activity_ecare_hg_fee_item);
						TextView tv_order_id = (TextView) findViewById(R.id.tv_order_id);
						
						TextView tv_order_item = (TextView) findViewById(R.id.tv_order_item);
						TextView order_staus_value = (TextView) findViewById(R.id.tv_order_staus);
						TextView coupon_money_value = (TextView) findViewById(R.id.coupon_money_value);
						TextView tv_time = (TextView) findViewById(R.id.tv_time);
						TextView tv_start_time = (TextView) findViewById(R.id.tv_start_time);
						TextView tv_address = (TextView) findViewById(R.id.tv_address);
						TextView tv_object_info = (TextView) findViewById(R.id.tv_object_info);
						TextView tv_phone = (TextView) findViewById(R.id.tv_phone);
						TextView tv_other = (TextView) findViewById(R.id.tv_status_info);
						TextView money_value = (TextView) findViewById(R.id.money_value);
						
						LinearLayout ll_doctor_advice = (LinearLayout) findViewById(R.id.ll_doctor_advice);
						// The doctor-advice row is hidden only when the key is absent. Once hidden
						// it stays hidden for the rest of this screen's life, because no path
						// shows it again.
						if(!jsonObject.has("doctorAdvice")){
							ll_doctor_advice.setVisibility(View.GONE);
						}
						
						tv_order_id.setText(jsonObject.getString("orderId"));
						tv_order_item.setText(jsonObject.getString("itemName"));
						// An `orderType` of "0" shows the hospital name. Any other value shows the
						// street address.
						if (jsonObject.getString("orderType").equals("0")) {
							tv_address.setText(jsonObject
									.getString("hospitalName"));
						} else {
							tv_address.setText(jsonObject.getString("address"));
						}
						tv_phone.setText(jsonObject.getString("phoneNumber"));
						// Replaces every "~" in the date range with a connective and appends the
						// total count. For example, a range "A~B" with totalCount 5 becomes
						// "A至B(共5次)".
						tv_time.setText(jsonObject.getString("serviceDate")
								.replaceAll("~", "至") + "(共"
								+ jsonObject.getString("totalCount") + "次)");

						tv_start_time.setText(jsonObject.getString("beginTime"));
						// Only "1" selects the male label. Any other value, including an empty
						// one, gets the female label.
						if(jsonObject.getString("sex").equals("1")){
							tv_object_info.setText(jsonObject.getString("fullName")+"　男　"+jsonObject.getString("age")+"岁");
						}else{
							tv_object_info.setText(jsonObject.getString("fullName")+"　女　"+jsonObject.getString("age")+"岁");
						}
						
						money_value.setText("￥"+FileUtil.formatPrice(jsonObject.getString("orderMoney")));
						// Only the exact string "0" blanks the discount field, so values such as
						// "0.00" still show a negative amount.
						if (jsonObject.getString("discountMoney").toString().equals("0")) {
							coupon_money_value.setText("");
						} else {
							coupon_money_value.setText("-￥"
									+ FileUtil.formatPrice(jsonObject
											.getString("discountMoney")
											.toString()));
						}

						

						if (jsonObject.has("patientSituation")) {
							tv_other.setText(jsonObject
									.getString("patientSituation"));

						}

						// When income is present its value is filled, but `real_view` is hidden
						// here. The status switch below makes it visible again for statuses -9,
						// -5, -8, 4 and 5.
						if (jsonObject.has("orderIncome")) {
							findViewById(R.id.real_view).setVisibility(View.GONE);
							TextView money_real_value = (TextView) findViewById(R.id.money_real_value);
							
                            
							money_real_value.setText("￥"+FileUtil.formatPrice(jsonObject
									.getString("orderIncome")));
						}

						// Sets the status label and which action buttons show. Statuses not listed
						// here leave the buttons as the previous load left them, and
						// `Integer.parseInt` throws on a non-numeric status.
						switch (Integer.parseInt(jsonObject.getString(
								"orderStatus").toString())) {
						case -11:
						case -10:
						case -6:
							order_staus_value.setText("已取消");
							btn_view.setVisibility(View.GONE);
							break;
						case -1:
							order_staus_value.setText("用户取消订单");
							btn_view.setVisibility(View.GONE);
							break;
						case -7:
							order_staus_value.setText("客服处理中");
							btn_operation.setText("联系客服");
							btn_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.GONE);
							break;
						// A refund is pending review. The main button opens the review popup
						// through `orderThread`.
						case -3:
							order_staus_value.setText("退款中");
							btn_operation.setText("审核退款");
							btn_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.VISIBLE);
							btn_operations.setVisibility(View.GONE);
							break;
						case -4:
							order_staus_value.setText("已拒绝退款");
							btn_view.setVisibility(View.GONE);
							break;
						// Refunded orders show only the second button, which fetches the refund
						// summary.
						case -9:
						case -5:
							order_staus_value.setText("退款成功");
							findViewById(R.id.real_view).setVisibility(View.VISIBLE);
							btn_operations.setText("查看退款");
							btn_view.setVisibility(View.VISIBLE);
							btn_operation.setVisibility(View.GONE);
							btn_operations.setVisibility(View.VISIBLE);
							break;
						case -8:
							order_staus_value.setText("驳回用户退款");
							findViewById(R.id.real_view).setVisibility(View.VISIBLE);
							btn_view.setVisibility(View.GONE);
							break;
						case -2:
							order_staus_value.setText("已取消");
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
							findViewById(R.id.real_view).setVisibility(View.VISIBLE);
							btn_view.setVisibility(View.GONE);
							break;
						case 5:
							order_staus_value.setText("已完成");
							findViewById(R.id.real_view).setVisibility(View.VISIBLE);
							btn_view.setVisibility(View.GONE);
							break;
	
						}

						// The fee list is read through `toString` and parsed again, so it must be
						// present. A missing key throws and sends control to the catch below.
						JSONArray resultstr = new JSONArray(jsonObject.get(
								"feeList").toString());
						// A fresh list is built instead of clearing the old one, and the adapter
						// is set after filling it, so the list view never sees a half-filled list.
						mListMap = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < resultstr.length(); i++) {
							JSONObject temp = (JSONObject) resultstr.get(i);
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("totalCount", temp.getString("totalCount"));
							map.put("feeName", temp.getString("feeName"));
							map.put("feeCount", temp.getString("feeCount"));
							mListMap.add(map);
						}
						mListView.setAdapter(myListAdapter);
						mainLayout.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						// A parsing failure hides the whole content area, so no partly filled
						// screen is left visible.
						ImageFactory
								.myToastErrorHTTP(getApplicationContext(), "加载数据异常");
						mainLayout.setVisibility(View.GONE);
					}
				} else {
					ImageFactory.myToastErrorHTTP(getApplicationContext(),
							jsonExchange.ErrorMessage);
				}
				break;
			case -1:
				// A transport failure hides the content without a message. A later focus change
				// does not retry, because `Dialog` is already set.
				mainLayout.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Only statuses -3 (refund info) and 2 (start service) send a request here. mHandler gets
	 * code 2 on success and code 1 on failure.
	 */
	public class orderThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", jsonObject.getString("orderId").toString());
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case -3:
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)
							+ "service/order/findRefundInfo", json);
					break;
				case 2:
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)
							+ "service/order/paramedicStartOrder", json);
					break;
				}

				// Code 2 sends `mHandler` into its refund-popup or reload branch according to the
				// current order status, and code 1 shows a network error.
				if (jsonExchange.State) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					msg.what = 1;
					mHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Fetches refund info for refunded orders (-5, -9). The reply goes to mHandler with code 2,
	 * where the refund popup is shown, or code 1 on failure.
	 */
	public class ordersThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", jsonObject.getString("orderId").toString());
				switch (Integer.parseInt(jsonObject.getString("orderStatus")
						.toString())) {
				case -9:
				case -5:
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)
							+ "service/order/findRefundInfo", json);
					break;
				}

				if (jsonExchange.State) {
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {
					msg.what = 1;
					mHandler.sendMessage(msg);
				}

			} catch (Exception e) {
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Rejects the pending refund for the loaded order. It reports 4 on transport success and 1
	 * otherwise, and `mHandler` reloads the detail in both cases.
	 */
	public class refuseRefundThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", jsonObject.getString("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/refuseRefund", json);
				if (jsonExchange.State) {
					msg.what = 4;
				} else if (!jsonExchange.State) {
					msg.what = 1;

				}

			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Approves the pending refund, using the same message codes and follow-up as the reject
	 * thread.
	 */
	public class confirmRefundThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject json = new JSONObject();
				json.put("orderId", jsonObject.getString("orderId").toString());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/confirmRefund", json);
				if (jsonExchange.State) {
					msg.what = 4;
				} else if (!jsonExchange.State) {
					msg.what = 1;

				}

			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Checking `Dialog` for null limits the initial load to the first focus gain that finds a
		// connection. If the connection check fails, `Dialog` stays null and the next focus gain
		// tries again.
		if (hasFocus && (Dialog == null)) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_MyOrder_Detail.this,
					findViewById(R.id.title_list))) {

				// Created before any worker thread starts, because `mHandler` dismisses `alert`
				// unconditionally.
				alert = new AlertPopupwindow(this, startServeListener,
						"确认开始服务吗?");

				Dialog = new MainDiaLogPopupwindow(this);
				Dialog.showAtLocation(findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new OrderThreadDetail()).start();
			}
		}
	}

	/**
	 * Reads the stored user, finds the fixed views, and defines `mHandler`, which processes the
	 * results of every action thread.
	 */
	protected void init() {
		try {
			serveSqliteCRUD sd = new serveSqliteCRUD(getApplicationContext());
			userClass = sd.query();
			mListView = (ScrollListView) findViewById(R.id.list_view);
			findViewById(R.id.back_button).setOnClickListener(this);
			mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

			// Both popups are dismissed before the message code is read. Code 1 is a transport
			// failure, code 2 is a refund lookup or service start, and code 4 is a refund
			// decision.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {

					// `super.handleMessage` is called first here, so the early `return` in the
					// refund branch does not skip it.
					super.handleMessage(msg);
					alert.dismiss();
					Dialog.dismiss();
					switch (msg.what) {
					case 1:
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					case 2:
						if (jsonExchange.ErrorCode == 0) {
							
							try {
								// For statuses -9, -5 and -3, a code 2 reply carries refund info
								// to display. For any other status, such as 2 after starting
								// service, it falls through to the success toast and a reload.
								switch (Integer.parseInt(jsonObject.getString("orderStatus").toString())) {
								case -9:
								case -5:
								case -3:
									JSONObject json = new JSONObject(jsonExchange.Message);
									JSONObject resultObject = new JSONObject(json.getString("result"));
									String refundReasons = "";
									// Maps codes 0 to 4 to reason labels. Any other code leaves
									// the reason empty, and a non-numeric code throws into the
									// catch below.
									switch (Integer.parseInt(resultObject.getString("refundReason"))) {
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
									}
									
									
									
									// Refunded orders get the read-only summary popup with the
									// refund amount, refund date, reason and apply date.
									if (Integer.parseInt(jsonObject.getString("orderStatus").toString()) == -5 || Integer.parseInt(jsonObject.getString("orderStatus").toString()) == -9) {

										mFindRefundPopupwindow = new findRefundPopupwindow(
												Ecare_HG_MyOrder_Detail.this, "￥"
														+ FileUtil.formatPrice(resultObject.getString("refundMoney")), resultObject
														.getString("refundDate"), refundReasons , resultObject
														.getString("applyDate"));
										mFindRefundPopupwindow.showAtLocation(
												getWindow().getDecorView(),
												Gravity.CENTER, 0, 0);
									} else if (Integer.parseInt(jsonObject.getString("orderStatus").toString()) == -3){
										if (jsonExchange.ErrorCode == 0) {
											// A null or missing description is replaced with a
											// dash placeholder, so `getString` below does not
											// throw.
											if(resultObject.isNull("refundDesc")){
												resultObject.put("refundDesc", "--------");
											}
											applyRefundPopupWindow(getWindow()
																					.getDecorView(),
																					resultObject.getString("refundMoney"),
																					resultObject.getString("applyDate"),						
																					refundReasons, 
																					resultObject.getString("refundDesc"));
											//申请退款
										} else {
											Toast.makeText(getApplicationContext(),
													jsonExchange.ErrorMessage,
													Toast.LENGTH_SHORT).show();
										}
									}
									// only refund info is shown here; the order is not reloaded
									return;

								}

							} catch (Exception e) {
								Toast.makeText(getApplicationContext(),
										"查看退款信息失败", Toast.LENGTH_SHORT).show();
								break;
							}

							// Reached only when the status is not a refund status, which means an
							// operation such as starting service succeeded.
							loadUp = true;
							Toast.makeText(getApplicationContext(), "操作成功",
									Toast.LENGTH_SHORT).show();
							// Closes the review popup if it is still open and restores the window
							// opacity that was dimmed when it opened.
							if (ARPopupWindow != null && ARPopupWindow.isShowing()) {
								ARPopupWindow.dismiss();
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
							// Reloads the detail so the status label and buttons reflect the
							// server's new order state.
							Dialog.showAtLocation(findViewById(R.id.title_list),
									Gravity.TOP, 0, 0);
							new Thread(new OrderThreadDetail()).start();
						} else {
							Toast.makeText(getApplicationContext(),
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					// A refund decision always reloads the detail, even when the server returned
					// an error code, so the screen shows the current status.
					case 4:
						if (jsonExchange.ErrorCode == 0) {
							loadUp = true;
							Toast.makeText(getApplicationContext(), "操作成功",
									Toast.LENGTH_SHORT).show();
							if (ARPopupWindow != null && ARPopupWindow.isShowing()) {
								ARPopupWindow.dismiss();
								WindowManager.LayoutParams params = getWindow()
										.getAttributes();
								params.alpha = 1f;
								getWindow().setAttributes(params);
							}
						} else {
							Toast.makeText(getApplicationContext(),
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						Dialog.showAtLocation(findViewById(R.id.title_list),
								Gravity.TOP, 0, 0);
						new Thread(new OrderThreadDetail()).start();
						break;
					}
				}
			};

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

}
