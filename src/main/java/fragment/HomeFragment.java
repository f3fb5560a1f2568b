/*
 * Shows a paged list of orders that the signed-in user can accept, grab or refuse, with filter
 * tabs for age, distance, sex and service address. Setup in onActivityCreated and init wires the
 * views, then SelectITThread checks the user's certification on a worker thread, and only status 1
 * starts the first list load. Each list load runs SubmitThread on a worker thread, which posts the
 * result to mHandler (or to eorrorHandler on failure); UpadteJsonToList then parses it into
 * mListMap on the main thread. Paging state is kept in pageCount, isloadFooter, isLoading and
 * reloadPending. Order actions go through orderThread or RefuseorderThread and orderHandler, which
 * reloads the list on success.
 */
package fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.Servewinfo;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ParentsFragment.E_caer_Hg_ListFragment;

import hg.eht.com.serve.E_caer_Hg_MyorderinfitActivity;
import hg.eht.com.serve.Ecare_Hg_Login_serveActivity;
import hg.eht.com.serve.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.ExpandTabView.AddressView;
import ui.ExpandTabView.ExpandTabView;
import ui.ExpandTabView.ViewLeft;
import ui.ExpandTabView.ViewMiddle;
import ui.ExpandTabView.ViewRight;
import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class HomeFragment extends E_caer_Hg_ListFragment implements OnScrollListener {

	/**
	 * Used only by submitListener to post the load-more check onto the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One map per order row, filled by UpadteJsonToList; MyAdapter reads this field on every call,
	 * so replacing the list on page 1 needs no adapter swap.
	 */
	private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	
	private ImageView img_arrTag = null;
	


	/**
	 * Set by onScroll to firstVisibleItem + visibleItemCount - 1; onScrollStateChanged compares it
	 * with the footer's position.
	 */
	private int visibleLastIndex = 0; // 最后的可见条目的索引
	/**
	 * Page number sent as pageNo; UpdatePage resets it to 1 and a page that parses with rows and
	 * loading still on advances it.
	 */
	private int pageCount = 1;
	/**
	 * Rows asked per page; a reply with fewer rows than this still keeps loading on, and only an
	 * empty reply turns it off.
	 */
	private int pageSize = 5;
	/**
	 * While true, reaching the footer or pressing load-more requests the next page; an empty page
	 * sets it false and UpdatePage sets it back.
	 */
	private boolean isloadFooter = true;// 是否显示从后台加载的listview
	/**
	 * Cleared after the first list reply is handled.
	 */
	private boolean isFirstloading = true;
	private boolean isLoading = false; // a page request is running (main thread only)
	/**
	 * Read by mHandler when a page reply arrives: if set, that reply is dropped and UpdatePage
	 * runs again with the current filters.
	 */
	private boolean reloadPending = false; // a reload was asked while it ran
	private RelativeLayout back_button; // 返回按钮
	private RelativeLayout tab_view;
	private LinearLayout no_data_view;
	private CityInfo cityInfo;

	private Button loadMoreButton; // 加载更多的按钮
	private Button bnt;
	private RefreshableView refreshableView;
	private TextView no_data_text;

	private LinearLayout select_lin; // 筛选的线性布局
	
	private Servewinfo servewinfo;

	private UserClass userClass;

	private ExpandTabView expandTabView; // 选择的面板
	private ExpandTabView adexpandTabView;

	private ViewLeft viewLeft;
	private ViewMiddle viewMiddle;
	private ViewRight viewRight;
	private AddressView addressView;
	private ArrayList<View> mViewArray = new ArrayList<View>();
	private ArrayList<View> adViewArray = new ArrayList<View>();
	private List<String> items = new ArrayList<String>();
	private List<String> itemsVaule = new ArrayList<String>();
	private ListView listView;

	private TextView titlebar_text;// 地点

	private View popupWindow_view;
	private PopupWindow DialogPopupWindow; // 选择列表点击效果

	/**
	 * Shared by both adapters' setPosition and getPosition.
	 */
	private int mPosition;

	/**
	 * Backs the rows of the address popup built by showDialogPopupWindow.
	 */
	private MyAdapterlist myAdapterlist = new MyAdapterlist();

	/**
	 * Adapter for the order list, set as the list adapter in init after the footer is added.
	 */
	private MyAdapter myAdapter = new MyAdapter(); // 订单

	private String authStatus;// 认证状态

	/**
	 * Request code for the city result handled in onActivityResult.
	 */
	final int EDIT_N = 20;// 城市选择

	private String cityCode = ""; // 城市code
	private String address = ""; // 城市
	private String location_x = ""; // 位置 经度
	private String location_y = ""; // 位置纬度
	
	/**
	 * Request body reused by every SubmitThread run, so filter keys set by the tab listeners
	 * persist until removed.
	 */
	private JSONObject jsonObject = new JSONObject(); // 筛选状态的json串

	/**
	 * Holds the last response from SubmitThread, orderThread or RefuseorderThread; mHandler and
	 * orderHandler read it after a message arrives.
	 */
	private JSONExchange jsonExchange;

	private JSONExchange addressjsonExchange;

	private JSONExchange authjsonExchange; // the auth request's own response

	private ArrayList<HashMap<String, Object>> addressListMap = new ArrayList<HashMap<String, Object>>();

	/**
	 * Taken from each parsed list reply; "0" means orders to accept or refuse, anything else means
	 * orders to grab, and it drives the row icon, button text and which endpoint orderThread
	 * calls.
	 */
	private String ordersType; // 订单类型；ordersType：0-订单信息，1-抢单信息
	private String serveaddress; // 服务地址

	/**
	 * True until the first list reply is parsed; SubmitThread sends isLocation "0" while it is
	 * true and "1" after.
	 */
	boolean friststa = true; // 第一次选择地址传值

	private LinearLayout location_lin;

	/**
	 * Row index of the last accept, grab or refuse click; the order threads read it to pick the
	 * orderId.
	 */
	private int itemPosition;


	/**
	 * Confirmation prompt for accept or grab, rewritten by each MyAdapter.getView call from
	 * ordersType.
	 */
	private String info;
	private AlertPopupwindow alert = null;
	private AlertPopupwindow alert1 = null;
	
	private loadingDiaLogPopupwindow mDialog;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because init looks up its child views here later.
		view = inflater.inflate(R.layout.activity_ecare_hg_appointment_order_head, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the stored city before init, since init copies its code, name and coordinates into
		// the request fields.
		CitySqliteCRUD citySqliteCRUD = new CitySqliteCRUD(getActivity());
		cityInfo = citySqliteCRUD.query();
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getActivity());
		// With no stored user table there is no paramedicId to send, so the user is sent to the
		// login screen in a new, cleared task and init is skipped.
		if (!sqliteCRUD.tabbleIsExist()) {
			Intent mainIntent = new Intent(getActivity(), Ecare_Hg_Login_serveActivity.class);

			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(mainIntent);
		} else {
			userClass = sqliteCRUD.query();
			init();
		}

	}

	/**
	 * ExpandTab项的点击事件
	 */
	private void onRefresh(View view, String showText) {
		try {
			// Closes the open tab panel before the reload starts.
			expandTabView.onPressBack();
			// Only the three filter views are in mViewArray, so position is their tab index (0
			// age, 1 distance, 2 sex); for other views it is -1 and the title is left alone.
			int position = getPositon(view);
			if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {
				expandTabView.setTitle(showText, position);
			}
			// Shows the loading popup; mHandler or eorrorHandler dismisses it when the reply comes
			// back.
			mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
			UpdatePage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the address panel; since addressView is not in mViewArray, getPositon returns -1 for
	 * it and no title is changed here.
	 */
	private void onadRefresh(View view, String showText) {
		try {
			adexpandTabView.onPressBack();
			int position = getPositon(view);
			if (position >= 0 && !adexpandTabView.getTitle(position).equals(showText)) {
				adexpandTabView.setTitle(showText, position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks views up by identity, not equals, and returns -1 when none matches.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (mViewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 4 is the one the item click uses to open an order's details, so returning
		// from it reloads the list.
		case 4: {
			UpdatePage();
			break;
		}
		case EDIT_N:
			// A null result, such as when the picker is backed out of, changes nothing.
			if (data != null) {
				titlebar_text.setText(data.getStringExtra("address"));
				location_x = data.getStringExtra("locationX");
				location_y = data.getStringExtra("locationY");
				// The city code comes from the cityInfo loaded when the fragment was created, not
				// from the result.
				cityCode = cityInfo.getCitycode();
				UpdatePage();
			}
			break;
		default:
			break;

		}

	}


	/**
	 * 初始化
	 */
	public void init() {

		// Each stored city value replaces the empty default only when it is non-null, so missing
		// values are sent as "".
		if (cityInfo.getCitycode() != null) // 城市
		{
			cityCode = cityInfo.getCitycode();
		}
		if (cityInfo.getCityName() != null) // 地点
		{
			address = cityInfo.getCityName();
		}
		if (cityInfo.getLng() != null) // 经度
		{
			location_x = cityInfo.getLng();
		}
		if (cityInfo.getLat() != null) // 纬度
		{
			location_y = cityInfo.getLat();
		}

		titlebar_text = (TextView) view.findViewById(R.id.titlebar_text);
		location_lin = (LinearLayout) view.findViewById(R.id.location_lin);

		refreshableView = (RefreshableView) view.findViewById(R.id.refreshable_view);

		// The footer holding the load-more button is inflated here and added to the list below,
		// before the adapter is set.
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.refresh_footer, null);

		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		tab_view = (RelativeLayout) view.findViewById(R.id.tab_view);
		no_data_view = (LinearLayout) view.findViewById(R.id.no_data_view);
		no_data_text = (TextView) view.findViewById(R.id.no_data_text);

		expandTabView = (ExpandTabView) view.findViewById(R.id.expandtab_view);
		adexpandTabView = (ExpandTabView) view.findViewById(R.id.adexpandtab_view);

		viewMiddle = new ViewMiddle(getActivity());
		viewLeft = new ViewLeft(getActivity());
		viewRight = new ViewRight(getActivity());
		addressView = new AddressView(getActivity());

		select_lin = (LinearLayout) view.findViewById(R.id.select_lin);

		// Must run after loadMoreButton is found above, because it binds the button's click
		// listener.
		setListener();

		// The order here sets the tab indexes that getPositon returns and the setTitle calls below
		// use: age 0, distance 1, sex 2.
		mViewArray.add(viewMiddle);
		mViewArray.add(viewRight);
		mViewArray.add(viewLeft);
		adViewArray.add(addressView);

		ArrayList<String> mTextArray = new ArrayList<String>();

		mTextArray.add("患者年龄");
		mTextArray.add("服务距离");
		mTextArray.add("患者性别");

		ArrayList<String> adTextArray = new ArrayList<String>();

		adTextArray.add("服务人员地址");

		adexpandTabView.setValue(adTextArray, adViewArray);
		expandTabView.setValue(mTextArray, mViewArray);

		expandTabView.setTitle(viewMiddle.getShowText(), 0);
		expandTabView.setTitle(viewRight.getShowText(), 1);
		expandTabView.setTitle(viewLeft.getShowText(), 2);

		addressView.setOnSelectListener(new AddressView.OnSelectListener() {

			@Override
			public void getValue(String distance, String showText) {
				
				try {
					// The title is the first five characters of the picked address (its shown text).
					titlebar_text.setText(showText.substring(0, Math.min(5, showText.length())));

					// Expects four dash-separated parts in the order name, longitude, latitude,
					// city code, e.g. "a-1.5-2.5-c" gives address "a", location_x "1.5",
					// location_y "2.5", cityCode "c"; with fewer parts, the fields set before the
					// missing index keep their new values, the reload is skipped, and the panel
					// still closes.
					String[] info = distance.split("-");

					address = info[0];// 地址
					location_x = info[1];// 经度
					location_y = info[2];// 纬度
					cityCode = info[3]; // 城市code

					mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
					UpdatePage();

				} catch (Exception e) {
					e.printStackTrace();
				}
				onadRefresh(addressView, showText);
			}
		});

		viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {
			@Override
			public void getValue(String distance, String showText) {
				try {
					if (showText.equals("不限")) {
						// Removing the keys leaves this filter out of the shared request object, so
						// "不限" sends no age bounds at all.
						jsonObject.put("beginAge", "");
						jsonObject.put("endAge", "");
						jsonObject.remove("beginAge");
						jsonObject.remove("endAge");
					} else {
						// The age range arrives as "begin,end", e.g. "18,30" sends beginAge 18 and
						// endAge 30.
						String[] Str = distance.split(",");
						jsonObject.put("beginAge", Str[0]);
						jsonObject.put("endAge", Str[1]);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				onRefresh(viewMiddle, showText);
			}
		});

		viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {

			@Override
			public void getValue(String distance, String showText) {
				try {
					// "不限" drops the key so no sex filter is sent; any other choice sends the
					// picked value.
					if (showText.equals("不限")) {
						jsonObject.put("sex", "");
						jsonObject.remove("sex");
					} else {
						jsonObject.put("sex", distance);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onRefresh(viewLeft, showText);
			}
		});
		viewRight.setOnSelectListener(new ViewRight.OnSelectListener() {

			public void getValue(String distance, String showText) {
				try {
					// As with sex, "不限" removes the distance key and any other choice sends the
					// picked distance.
					if (showText.equals("不限")) {
						jsonObject.put("distance", "");
						jsonObject.remove("distance");
					} else {
						jsonObject.put("distance", distance);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				onRefresh(viewRight, showText);

			}
		});

		// A pull-down always reloads from page 1 through UpdatePage.
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {

			public void onRefresh() {

				try {
					UpdatePage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 0);

		// 绑定listview事件
		listView = getListView();
		// 先添加尾部，必须在listview初始化数据之前
		listView.addFooterView(loadMoreView);
		// 绑定上翻事件
		listView.setOnScrollListener(this);
		setListAdapter(myAdapter);

		mDialog = new loadingDiaLogPopupwindow(getActivity());

		
		
		// Position indexes mListMap directly; the item's orderId and distance, along with
		// ordersType, go to the detail screen, and its result comes back with request code 4.
		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), E_caer_Hg_MyorderinfitActivity.class);
				intent.putExtra("orderId", mListMap.get(position).get("orderId").toString());
				intent.putExtra("distance", mListMap.get(position).get("distance").toString());
				intent.putExtra("ordersType", ordersType);
				startActivityForResult(intent, 4);
			}
		});

		// Handles the list reply (what 1) and the certification reply (what 2); both are sent from
		// worker threads and run here on the main thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				mDialog.dismiss();
				// A tab left while the request ran has no activity to show the result in.
				if (!isAdded()) {
					return;
				}

				switch (msg.what) {
				case 1: // 订单列表
				{
					// Clearing isLoading before the reload check lets UpdatePage start the new
					// request instead of only marking it pending again.
					isLoading = false;
					if (reloadPending) {
						reloadPending = false;
						UpdatePage();
						break;
					}

					refreshableView.finishRefreshing();

					if (jsonExchange.ErrorCode == 0) {
						tab_view.setVisibility(View.VISIBLE);

						no_data_view.setVisibility(View.GONE);

						if (UpadteJsonToList()) // 更新UI
						{

							if (isFirstloading) {
								isFirstloading = false;
							}

							myAdapter.notifyDataSetChanged(); // 通知listView 刷新
							// Restores the earlier scroll position: visibleLastIndex -
							// visibleItemCount + 1 is the first visible row from the last
							// onScroll, e.g. rows 3 to 6 visible gives 6 - 4 + 1 = 3.
							listView.setSelection(visibleLastIndex - visibleItemCount + 1);

							if (isloadFooter == false) {

								loadMoreButton.setText("");
								loadMoreButton.setEnabled(false);
							} else {

								// Only a page that still allows loading advances pageCount, so the
								// next SubmitThread asks for the following page.
								pageCount++;
								loadMoreButton.setText("");
								loadMoreButton.setEnabled(true);
							}
						} else {

							// Reached when the reply has no rows or cannot be parsed; paging stops
							// and the no-data view is shown only when this was page 1.
							if (isFirstloading) {

								setListAdapter(myAdapter);
								isFirstloading = false;
							}

							myAdapter.notifyDataSetChanged(); // 通知listView
																// 刷新

							isloadFooter = false;

							loadMoreButton.setText("");
							loadMoreButton.setEnabled(false);

							tab_view.setVisibility(View.VISIBLE);
							if (pageCount == 1) {

								no_data_view.setVisibility(View.VISIBLE);
								no_data_text.setText("暂无订单信息");
							}
						}
					} else {
						// Code 20007 shows the server's message in the no-data view; other error
						// codes show it as a toast.
						if (jsonExchange.ErrorCode == 20007) // 没有数据
						{
							no_data_text.setText(jsonExchange.ErrorMessage);
							no_data_view.setVisibility(View.VISIBLE);
						} else {
							Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
					}

					break;
				}
				case 2: // 处理认证
				{
					if (authjsonExchange.ErrorCode == 0) {

						try {
							// The certification status is read from result.authStatus in the reply
							// body: 0 not certified, 1 certified, 2 under review.
							JSONObject resultObj = new JSONObject(authjsonExchange.Message);
	
							JSONObject resultlistObj = new JSONObject(resultObj.get("result").toString());
							
							// A non-numeric or missing status throws and is only printed, so the
							// list stays as it was.
							switch (Integer.parseInt(resultlistObj.getString("authStatus"))) {
							case 0: // 未通过认证
								refreshableView.setVisibility(View.INVISIBLE);
						
								// Statuses 0 and 2 go through eorrorHandler, which also clears the
								// loading flags and shows the matching message.
								eorrorHandler.sendEmptyMessage(0);
								break;
							case 1: // 通过认证
								refreshableView.setVisibility(View.VISIBLE);
								mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
								// Only a certified user gets the first list load, started after
								// mHandler is set up.
								UpdatePage();

								break;
							case 2: // 认证中
								refreshableView.setVisibility(View.INVISIBLE);
								 
								eorrorHandler.sendEmptyMessage(2);
							
								break;
							default:
								break;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						Toast.makeText(getActivity(), authjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}

					break;
				}

				default:
					break;
				}
			}
		};
		// The auth check runs first, once mHandler is set; the list is loaded only after
		// authStatus 1 comes back.
		new Thread(new SelectITThread()).start();
	}

	/**
	 * Gets what 0 and 2 from the certification check and what 4 from any failed request; the flags
	 * and loading UI are reset before the isAdded check, so a reply arriving after the fragment is
	 * detached still leaves later reloads unblocked.
	 */
	@SuppressLint("HandlerLeak")
	final Handler eorrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isLoading = false;
			reloadPending = false;
			mDialog.dismiss();
			refreshableView.finishRefreshing();
			if (!isAdded()) {
				return;
			}
			if (msg.what == 0) // 未认证
			{
				tab_view.setVisibility(View.GONE);

				no_data_text.setText("您还没有通过资质认证");
				no_data_view.setVisibility(View.VISIBLE);
			} else if (msg.what == 2) // 认证中
			{
				tab_view.setVisibility(View.GONE);

				no_data_text.setText("您的资质认证正在审核中");
				no_data_view.setVisibility(View.VISIBLE);
			}  else if (msg.what == 1) // 无数据
				{
					// On page 1 this shows the empty view; on later pages it shows the network
					// error toast instead.
					if (pageCount == 1) {
						tab_view.setVisibility(View.VISIBLE);

						no_data_text.setText("暂无数据");
						no_data_view.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					// What 4, sent by SubmitThread and SelectITThread on failure, ends here with
					// the network error toast.
					Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
				}

			super.handleMessage(msg);
		}
	};

	/**
	 * Handles replies from orderThread (what 1) and RefuseorderThread (what 2, or 4 on failure);
	 * it decides success by jsonExchange.ErrorCode, not by the message code.
	 */
	Handler orderHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			if (!isAdded()) {
				return;
			}
			if (jsonExchange.ErrorCode == 0) // 成功
			{
				// A successful accept, grab or refuse reloads the list from page 1 so the changed
				// order's row is refreshed.
				UpdatePage();
				switch (msg.what) {
				case 1: // 执行接单or抢单
				{
					if (ordersType.equals("0")) {
						Toast.makeText(getActivity(), "接单成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "抢单成功", Toast.LENGTH_SHORT).show();
					}

					break;
				}
				case 2: // 执行拒单
				{
					Toast.makeText(getActivity(), "拒单成功", Toast.LENGTH_SHORT).show();

					break;
				}
				case 4: // 异常
				{
					Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();

					break;
				}
				default:
					break;
				}
			} else {
				Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
			}

		}
	};




	/**
	 * 重新执行下载线程
	 */
	private OnClickListener updateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reloads only when a network connection is present.
			if (JsonObjectFactory.isHttpConnected(getActivity(), getActivity().findViewById(R.id.bottomRg))) {
				mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);

				UpdatePage();
			}
		}
	};
	
	
	/**
	 * 初始化listiew
	 */
	private void UpdatePage() {

		// Every full reload restarts at page 1 with loading on, so the next parse replaces
		// mListMap rather than appending to it. None starts while a page request runs; that
		// request's handler starts it instead of showing its own now stale page.
		if (isLoading) {
			reloadPending = true;
			return;
		}
		isLoading = true;
		// Turning loading back on lets a reload page again after an earlier empty page had stopped
		// it.
		isloadFooter = true;
		pageCount = 1;

		new Thread(new SubmitThread()).start();

	}

	/**
	 * 绑定监听器
	 */
	private void setListener() {
		// 加载更多
		loadMoreButton.setOnClickListener(submitListener);
	}

	/**
	 * 点击加载更多按钮时触发事件
	 */
	private OnClickListener submitListener = new OnClickListener() {

		// Load-more requests the current pageCount without resetting it, so it appends the page
		// after the last one loaded.
		public void onClick(View v) {
			loadMoreButton.setText("加载中...");// 设置按钮文字loading
			// Posting with no delay runs the check on a later turn of the main loop, where
			// isLoading is read and written on the same thread as the handlers that clear it.
			handler.postDelayed(new Runnable() {
				public void run() {

					if (isloadFooter) {

						loadMoreButton.setText("");

						if (!isLoading) {
							isLoading = true;
							new Thread(new SubmitThread()).start();
						}
					} else // 不再加载
					{

						loadMoreButton.setText("");
						loadMoreButton.setEnabled(false);
					}
				}
			}, 0);// 定时0秒后执行
		}
	};

	/**
	 * listiew滚动状态改变时触发这个事件
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// lastIndex equals the adapter's row count, which is the footer's position because the
		// footer follows the rows; e.g. with 5 rows the footer is at 5, and a scroll stopping with
		// visibleLastIndex 5 requests the next page.
		int itemsLastIndex = myAdapter.getCount() - 1;

		int lastIndex = itemsLastIndex + 1;

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			if (isloadFooter) {

				if (!isLoading) {
					isLoading = true;
					new Thread(new SubmitThread()).start();
				}
			} else // 不再加载
			{

				loadMoreButton.setText("");
				loadMoreButton.setEnabled(false);
			}
		}
	}

	/**
	 * Records the visible range that onScrollStateChanged and mHandler's setSelection later use.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		this.visibleItemCount = visibleItemCount; // 记录当前数量
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	private int visibleItemCount; // 主界面可见的条目数量

	private View loadMoreView;

	/**
	 * 处理接收的json更新主界面信息
	 */
	private boolean UpadteJsonToList() {
		boolean flag = false;

		try {
			// Page 1 starts a new list and later pages append to it; a parse that throws partway
			// keeps the rows already added.
			if (pageCount == 1) {
				mListMap = new ArrayList<HashMap<String, Object>>();
			}
			JSONObject resultObj = new JSONObject(jsonExchange.Message);

			JSONObject resultObj1 = new JSONObject(resultObj.get("result").toString());

			
			// Read before the rows are parsed, so a reply missing ordersType, address or
			// orderInfos fails the whole parse.
			ordersType = resultObj1.get("ordersType").toString(); // 订单信息
																	// ordersType:
																	// 0,1

			serveaddress = resultObj1.get("address").toString();

			// Only the first parsed response sets the title from the server address (its first
			// five characters); after that the title comes from the address picker or from city
			// selection.
			if (friststa) {


				titlebar_text.setText(serveaddress.substring(0, Math.min(5, serveaddress.length())));
			}
			friststa = false;

			// Accept-type lists (ordersType "0") hide the filter tabs and disable the location
			// picker; grab lists show and enable them.
			if (ordersType.equals("0")) {
				tab_view.setVisibility(View.GONE);
				location_lin.setEnabled(false);

			} else {
				tab_view.setVisibility(View.VISIBLE);
				location_lin.setEnabled(true);
			}

			JSONArray resultList = new JSONArray(resultObj1.get("orderInfos").toString());

		
			for (int i = 0; i < resultList.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				JSONObject temp = (JSONObject) resultList.get(i);

				map.put("fullName", temp.getString("fullName"));
				// "0" becomes 女 and "1" becomes 男; any other value leaves the row with no sex
				// entry.
				switch (Integer.parseInt(temp.getString("sex"))) {
				case 0:
					map.put("sex", "女");
					break;
				case 1:
					map.put("sex", "男");
				default:
					break;
				}

				map.put("orderType", temp.getString("orderType")); // 入院类型：0，其他（默认）
				map.put("itemName", temp.getString("itemName"));
				map.put("orderMoney", temp.getString("orderMoney"));
				map.put("distance", temp.getString("distance"));
				map.put("orderId", temp.getString("orderId"));
				map.put("age", temp.getString("age"));
				map.put("serviceDate", temp.getString("serviceDate"));
				map.put("beginTime", temp.getString("beginTime"));
				map.put("address", temp.getString("address"));
				map.put("phoneNumber", temp.getString("phoneNumber"));
				map.put("hospitalName", temp.getString("hospitalName"));
				mListMap.add(map);

			}

			// Returns false for an empty page or any parse error and true when rows were added;
			// only an empty page turns paging off.
			if (resultList.length() == 0) {
				isloadFooter = false;
				flag = false;

			} else if (resultList.length() < pageSize) {

				isloadFooter = true;
				flag = true;
			} else {
				flag = true;
			}

		} catch (Exception e) {
			flag = false;
		}

		if (flag == false) {
			no_data_text.setText("暂无数据");
		}

		return flag;
	}

	/**
	 * 显示筛选的popupwindow
	 */
	private void showDialogPopupWindow(View v) {
	
		// Builds a new focusable popup under v each time and dims the activity window to 0.7 alpha
		// while it is shown.
		popupWindow_view = getActivity().getLayoutInflater().inflate(R.layout.address_serves, null, false);
		DialogPopupWindow = new PopupWindow(popupWindow_view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

		DialogPopupWindow.showAsDropDown(v);

		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		DialogPopupWindow.setFocusable(true);
		DialogPopupWindow.update();

		WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
		params.alpha = 0.7f;
		getActivity().getWindow().setAttributes(params);

	}

	/**
	 * Rows of the address popup; clicking a row's Selected_lin restores full window alpha and
	 * dismisses DialogPopupWindow, undoing the dimming applied by showDialogPopupWindow.
	 */
	class MyAdapterlist extends BaseAdapter {

		public void setPosition(int position) {

			mPosition = position;

		}

		public int getPosition() {
			return mPosition;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			try {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview, null);
				}

				LinearLayout Selected_lin = (LinearLayout) convertView.findViewById(R.id.Selected_lin);

				TextView view = (TextView) convertView.findViewById(R.id.city_name);

				CheckBox box = (CheckBox) convertView.findViewById(R.id.checkbox);

				Selected_lin.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
						params.alpha = 1f;
						getActivity().getWindow().setAttributes(params);

						DialogPopupWindow.dismiss();

					}
				});

			}

			catch (Exception e) {
				e.printStackTrace();

			}

			return convertView;

		}
	}

	/**
	 * Renders each mListMap entry; the accept, grab and refuse buttons store the row in
	 * itemPosition and open a confirmation popup that starts the order request.
	 */
	class MyAdapter extends BaseAdapter {

		public void setPosition(int position) {

			mPosition = position;
		}

		public int getPosition() {
			return mPosition;
		}

		@Override
		public int getCount() {
			return mListMap.size();
		}

		@Override
		public Object getItem(int position) {
			return mListMap.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {

				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_ecare_hg_appointment_order_item, null);
				}

				ImageView image_type = (ImageView) convertView.findViewById(R.id.image_type);
				// ordersType is the same for every row of a reply, so all rows share one icon and
				// one button label.
				if (ordersType.equals("0")) // 服务预约
				{
					image_type.setBackgroundResource(R.drawable.appointment_icon);
				} else // 抢单
				{
					image_type.setBackgroundResource(R.drawable.icon_qiandan);
				}

				TextView KM_text = (TextView) convertView.findViewById(R.id.KM_text);
				// Rows without a distance show "约0km".
				if (mListMap.get(position).get("distance") != null) {
					KM_text.setText("约" + mListMap.get(position).get("distance").toString() + "km");
				} else {
					KM_text.setText("约0km");
				}

				TextView item_name = (TextView) convertView.findViewById(R.id.item_name);

				item_name.setText(mListMap.get(position).get("itemName").toString());

				TextView money_text = (TextView) convertView.findViewById(R.id.money_text);
				money_text.setText("¥ " + FileUtil.formatPrice(mListMap.get(position).get("orderMoney").toString()));

				TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
				time_text.setText(mListMap.get(position).get("serviceDate").toString() + "   "
						+ mListMap.get(position).get("beginTime").toString());

				TextView personal_text = (TextView) convertView.findViewById(R.id.personal_text);
				personal_text.setText(mListMap.get(position).get("fullName").toString());

				TextView personal_sex = (TextView) convertView.findViewById(R.id.personal_sex);
				personal_sex.setText(mListMap.get(position).get("sex").toString());

				TextView personal_age = (TextView) convertView.findViewById(R.id.personal_age);
				personal_age.setText(mListMap.get(position).get("age").toString());

				final TextView btn_cancel = (TextView) convertView.findViewById(R.id.btn_cancel);
				final TextView tv_submit = (TextView) convertView.findViewById(R.id.submit_text);

				// Accept-type orders show both accept and refuse buttons; grab orders hide refuse
				// and only offer grab.
				if (ordersType.equals("0")) {
					info = "是否接单?";
					tv_submit.setText("接单");
					btn_cancel.setVisibility(View.VISIBLE);

				} else {
					info = "是否抢单?";
					tv_submit.setText("抢单");
					btn_cancel.setVisibility(View.INVISIBLE);
				}
				
				btn_cancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						itemPosition = position;
						alert1 = new AlertPopupwindow(getActivity(), startServeListener1, "是否拒绝?");
						alert1.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.CENTER, 0, 0);
					}
				});

				TextView address_text = (TextView) convertView.findViewById(R.id.address_text);
				// orderType "0" shows the hospital name and any other value shows the street
				// address.
				if (mListMap.get(position).get("orderType").toString().equals("0")) // 入院类型：0，其他（默认）
				{
					address_text.setText(mListMap.get(position).get("hospitalName").toString());
				} else {

					address_text.setText(mListMap.get(position).get("address").toString());
				}

				tv_submit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						itemPosition = position;
						alert = new AlertPopupwindow(getActivity(), startServeListener, info);
						alert.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.CENTER, 0, 0);
					}
				});
			}

			catch (Exception e) {
				e.printStackTrace();

			}

			return convertView;

		}
	}

	/**
	 * Confirms a refusal: the confirmation popup closes, a new loading popup replaces mDialog, and
	 * the row stored in itemPosition is refused on a worker thread.
	 */
	private OnClickListener startServeListener1 = new OnClickListener() { // 拒单

		@Override
		public void onClick(View v) {
			alert1.dismiss();
			mDialog = new loadingDiaLogPopupwindow(getActivity());

			mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);

			new Thread(new RefuseorderThread()).start();
		}
	};

	/**
	 * Confirms an accept or grab the same way, running orderThread for the row stored in
	 * itemPosition.
	 */
	private OnClickListener startServeListener = new OnClickListener() { // 抢单or接单

		@Override
		public void onClick(View v) {
			alert.dismiss();
			mDialog = new loadingDiaLogPopupwindow(getActivity());

			mDialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);

			new Thread(new orderThread()).start();
		}
	};

	/**
	 * Runs off the main thread, reads the paging and filter fields set on the main thread, and
	 * posts what 1 to mHandler on a delivered reply or what 4 to eorrorHandler otherwise.
	 */
	public class SubmitThread implements Runnable { // 获取列表信息


		@Override
		public void run() {

			try {
				// isLocation is "0" only for requests sent before the first reply is parsed.
				if(friststa)
				{
					jsonObject.put("isLocation", "0");
				
				}else
				{
					jsonObject.put("isLocation", "1");
				
				}
				
				// jsonObject is shared by every list request, so keys put here stay in it. Filters
				// are dropped by removing their keys, not by leaving them out.
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize", pageSize);
				jsonObject.put("orderType", "1");
				jsonObject.put("parentId", "1");
				jsonObject.put("cityCode", cityCode);
				jsonObject.put("address", address);
				jsonObject.put("location_x", location_x);
				jsonObject.put("location_y", location_y);

				// State tells only whether a reply was received; the server's own ErrorCode is
				// checked later by mHandler.
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/queryRealOrder1",
						jsonObject);

				if (jsonExchange.State) // 获取成功
				{
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				} else if (jsonExchange.State == false) {
					Message msg = new Message();
					msg.what = 4;
					eorrorHandler.sendMessage(msg);
				}

			} catch (Exception e) {

				Message msg = new Message();
				msg.what = 4;
				eorrorHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Uses its own request object, so the shared list filters are not sent, and stores the reply
	 * in authjsonExchange for mHandler's case 2.
	 */
	public class SelectITThread implements Runnable { // 认证状态

		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("paramedicId", userClass.getParamedicId());

				authjsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedic/auth/info",
						jsonObject);

				if (authjsonExchange.State) {
					Message msg = new Message();
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else if (authjsonExchange.State == false) {
					Message msg = new Message();
					msg.what = 4;
					eorrorHandler.sendMessage(msg);
				}

			} catch (Exception e) {

				Message msg = new Message();
				msg.what = 4;
				eorrorHandler.sendMessage(msg);

			}

		}
	}

	/**
	 * The "0" list type confirms the order with only its orderId; other types grab it, also
	 * sending paramedicId and the row's distance. It stores the reply in the shared jsonExchange
	 * that orderHandler reads.
	 */
	public class orderThread implements Runnable { // 执行接单 or 抢单

		public void run() {
			try {

				JSONObject jsonObject = new JSONObject();

				jsonObject.put("orderId", mListMap.get(itemPosition).get("orderId").toString());

				if (ordersType.equals("0")) {
					jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
							+ "service/order/paramedicConfirmOrder", jsonObject);
				} else {
					jsonObject.put("paramedicId", userClass.getParamedicId());
					jsonObject.put("distance", mListMap.get(itemPosition).get("distance").toString());
					jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/grapOrder1",
							jsonObject);
				}

				if (jsonExchange.State) // 获取成功
				{
					Message msg = new Message();
					msg.what = 1;
					orderHandler.sendMessage(msg);
				} else if (jsonExchange.State == false) {
					Message msg = new Message();
					msg.what = 4;
					orderHandler.sendMessage(msg);
				}

			} catch (Exception e) {

				Message msg = new Message();
				msg.what = 4;
				orderHandler.sendMessage(msg);

			}

		}
	}

	/**
	 * Sends the refusal for the row in itemPosition and reports what 2 on a delivered reply, or 4
	 * on failure, to orderHandler.
	 */
	public class RefuseorderThread implements Runnable { // 执行拒单

		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("orderId", mListMap.get(itemPosition).get("orderId").toString());

				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
						+ "service/order/paramedicRefuseOrder", jsonObject);

				if (jsonExchange.State) // 获取成功
				{
					Message msg = new Message();
					msg.what = 2;
					orderHandler.sendMessage(msg);
				} else if (jsonExchange.State == false) {
					Message msg = new Message();
					msg.what = 4;
					orderHandler.sendMessage(msg);
				}

			} catch (Exception e) {

				Message msg = new Message();
				msg.what = 4;
				orderHandler.sendMessage(msg);

			}

		}
	}

}
