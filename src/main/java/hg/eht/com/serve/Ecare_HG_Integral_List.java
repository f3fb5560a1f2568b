/*
 * Shows a paged list of a paramedic's points entries from a web service, plus their total points.
 * onCreate builds the adapter and footer, and init wires the clicks and pull-to-refresh, reads the
 * user from local storage and starts FThread for the total. The first window focus while connected
 * shows a loading popup and calls UpdatePage. SubmitThread fetches one page off the UI thread and
 * posts 0 or 1 to mHandler, which closes the popups, parses the page through loadData into
 * mListMap and advances pageCount. isLoading lets one page request run at a time, and isloadFooter
 * stops paging once a short page arrives.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.IntegralInfo;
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

public class Ecare_HG_Integral_List  extends E_caer_Hg_ListActivity implements View.OnClickListener,AbsListView.OnScrollListener{

	/**
	 *我的积分列表
	 */
	
	private int visibleLastIndex = 0; // 最后的可视项索引
	/**
	 * Built without a backing list; it reads rows straight from mListMap.
	 */
	private  MyListAdapter adapter;
	private int visibleItemCount; // 当前窗口可见项总数
	private RefreshableView refreshableView;
	/**
	 * Next page to request: reset to 1 by UpdatePage and raised only after a page that parsed with
	 * rows.
	 */
	private int pageCount=1;//页数
	/**
	 * A page with fewer rows than this ends paging.
	 */
	private int pageSize=5;//条数
	private View loadMoreView;
	/**
	 * Cleared by a short page, which blocks footer loading until UpdatePage sets it again.
	 */
	private boolean isloadFooter=true;
	/**
	 * The adapter is attached to the list once, on the first page that has rows.
	 */
	private boolean isFirstloading=true;
	private boolean isLoading=false;//a page request is running; one at a time
	private Handler handler = new Handler();
	private RelativeLayout back_button;
	private LinearLayout btn_shop;
	private LinearLayout btn_exchange;
	
	/**
	 * Written on worker threads and read by the handlers once they get the message: jsonExchange
	 * holds the latest page and jsonExchange1 holds the profile.
	 */
	private JSONExchange jsonExchange,jsonExchange1;
	private int mPosition;
	private UserClass userClass;
	private IntegralInfo integralInfo;
	/**
	 * Shown rows, each keyed integralContent, integralNumber and integralDate; replaced when page
	 * 1 loads.
	 */
	private ArrayList<HashMap<String,Object>> mListMap=new ArrayList<HashMap<String,Object>>();
	private TextView integral_text;
	private String totalIntegral;
	private LinearLayout no_data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hg__integral__list);
		adapter=new MyListAdapter(this, R.layout.activity_ecare_hg_integral_item);
		refreshableView = (RefreshableView)findViewById(R.id.refreshable_view);//刷新控件
		//加载更多的底部视图
		loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer,null);
		setListener();
		listView = getListView();
		// The footer takes the list position just after the last data row, which
		// onScrollStateChanged checks.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(this);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_gary)));
		listView.setDividerHeight(20);
		// init creates mHandler, which SubmitThread posts to, before any focus change can start a
		// request.
		init();
	}
	
	/**
	 * 判断是否开始加载
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(hasFocus){
			// Runs only while mDialog is null, so the popups are built and the first load starts
			// once; later focus changes do nothing.
			if (mDialog==null&&JsonObjectFactory.isHttpConnected(this,findViewById(R.id.title_list))){
				mDialog=new loadingDiaLogPopupwindow(this);//加载进行时
				mTimeout=new loadingTimeoutPopupwindow(this, updateListener);//超时窗口
				mData=new NoDataPopupwindow(this, updateListener,"暂无积分信息");
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}
	}
	
	//从第一页重新加载
	private void UpdatePage(){
		// Resets paging before the request so that it asks for page 1 and may again load past it.
		// While a page request runs none is started; its handler closes the refresh header.
		if(isLoading) return;
		isLoading=true;
		isloadFooter=true;
		pageCount=1;
		new Thread(new SubmitThread()).start(); 
	  }
	
	
	private void init(){
		no_data = (LinearLayout) findViewById(R.id.no_data);
		no_data.setVisibility(View.GONE);
		integral_text = (TextView) findViewById(R.id.integral_text);
		back_button=(RelativeLayout) findViewById(R.id.back_button);
		btn_shop = (LinearLayout) findViewById(R.id.btn_shop);
	    btn_exchange = (LinearLayout) findViewById(R.id.btn_exchange);
		btn_shop.setOnClickListener(this);
		btn_exchange.setOnClickListener(this);
		back_button.setOnClickListener(this);
		refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				UpdatePage();
			}
		}, 0);
		serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
		// SubmitThread and FThread read the paramedic id from this user.
		userClass=sqliteCRUD.query();
		new Thread(new FThread()).start();
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Cleared before anything else so that a failed response still lets the next
				// scroll or refresh start a request.
				isLoading=false;
				//加载完成，关闭加载窗口
				if(mDialog!=null)mDialog.dismiss();if(mTimeout!=null)mTimeout.dismiss();if(mData!=null)mData.dismiss();
				refreshableView.finishRefreshing();//下拉刷新控件刷新完成
				switch (msg.what) {
				case 0://网络数据成功
					// ErrorCode 0 means the data is valid; otherwise the server message is shown
					// and pageCount stays, so the same page is asked for again.
					if (jsonExchange.ErrorCode==0) {//数据有效
						if(loadData()){//转化HashMap数据
							if(isFirstloading){setListAdapter(adapter);isFirstloading=false;}
							// This is firstVisibleItem as last recorded: with visibleLastIndex 6
							// and 4 rows visible it selects 3, keeping the top row in place.
							listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
							// Raised only here, so an empty or failed page is asked for again
							// under the same number.
							adapter.notifyDataSetChanged();pageCount++; //更新
						}else adapter.notifyDataSetChanged();//an empty or unparsable page may still have changed the rows

					}else
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					break;
				// Case 1 covers both a false State and an exception; the timeout popup's retry
				// goes through updateListener.
				case 1:if(mTimeout!=null)mTimeout.showAsDropDown(findViewById(R.id.title_list));break;
				default:break;
				}
			}
		};	
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button://后退键
			finish();//注销窗口
			break;
		case R.id.btn_shop:
			Toast.makeText(getApplication(), "即将开放", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_exchange:
			Toast.makeText(getApplication(), "即将开放", Toast.LENGTH_SHORT).show();
			
			break;
		}	
	}

	private void setListener() {}
	//加载积分列表
	public class SubmitThread implements Runnable 
	{
		public void run() 
		{	
			Message msg = new Message();
			try 
			{
				String id = userClass.getParamedicId();
				// Base URL from resources, then the paramedic id and paging query, e.g.
				// pageNo=2&pageSize=5 on the second request.
				jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/paramedicIntegral/list/"+id+"?pageNo="+pageCount+"&pageSize="+pageSize);
				if (jsonExchange.State) msg.what = 0;
				else if (!jsonExchange.State) msg.what = 1;
			} catch (Exception e) {msg.what = 1;}
			// Exactly one message is sent per run, so mHandler always gets to clear isLoading.
			mHandler.sendMessage(msg);
		}
	}
	
	private ListView listView;
	/*
	 * OnClickListener
	 */
	private View.OnClickListener updateListener =new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Retries reuse the dialog built on first focus.
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_Integral_List.this,findViewById(R.id.title_list))){
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				UpdatePage();
			}
		}};
		private View.OnClickListener submitListener =new View.OnClickListener(){
			public void onClick(View v) {
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isloadFooter&&!isLoading){isLoading=true;new Thread(new SubmitThread()).start();}
					}
				},0);
			}
		};

		//加载数据
		private boolean loadData() 
		{
			boolean flag = true;
			try{
				// Page 1 starts a new list, so a refresh or reload drops the old rows and the
				// no-data view, and later pages append to them.
				if(pageCount==1) {
					mListMap=new ArrayList<HashMap<String,Object>>();
					no_data.setVisibility(View.GONE);
				}

				JSONObject resultObj = new JSONObject(jsonExchange.Message);
				// A missing "result" or a value that is not an array throws, and loadData returns
				// false.
				JSONArray resultList = new JSONArray(resultObj.get("result").toString());
				int length = resultList.length();
				//加入数据
				for (int i = 0; i < length; i++){ 
					JSONObject temp = (JSONObject) resultList.get(i);
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("integralContent", temp.getString("integralType"));
					map.put("integralNumber", temp.getString("integralNumber"));
					map.put("integralDate", temp.getString("integralDate"));
					mListMap.add(map);
				}
				// An empty page 1 shows the no-data view and popup; an empty later page leaves
				// isloadFooter set, so reaching the footer asks for the same page again.
				if (resultList.length()==0){
					if(pageCount==1){
						//没有加载到任何数据
						no_data.setVisibility(View.VISIBLE);
						if(mData!=null)mData.showAsDropDown(findViewById(R.id.title_list));
					}
					flag=false;
				}else if(resultList.length()<pageSize){
					isloadFooter=false;
				}
			} catch (Exception e) 
			{
				// Rows added before the failure stay in mListMap, which is why the handler
				// refreshes the adapter even on false.
				flag = false;
			}
			return flag;

		}

		
		/**
		 * 记录当前可见项，用于滚动到底部时加载数据
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			this.visibleItemCount = visibleItemCount;  
			// E.g. firstVisibleItem 2 with 5 visible gives 6.
			visibleLastIndex = firstVisibleItem + visibleItemCount - 1;  	
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
			// With 5 rows the footer sits at index 5; a load starts only when scrolling stops with
			// it as the last visible item.
			int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& visibleLastIndex == lastIndex&&isloadFooter&&!isLoading) {	
				isLoading=true;
				new Thread(new SubmitThread()).start();  
			}
		}
		
		
		/**
		 * Back finishes the activity and reports the key as unhandled; other keys go to the
		 * parent.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
			boolean result=true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK://后退
				finish();
				result=false;
				break;
			default:
				result=super.onKeyDown(keyCode, keyEvent);
			}
			return result;
		}

		public class FThread implements Runnable 
		{
			public void run() {	
				Message msg = new Message();

				try {
					String id = userClass.getParamedicId();
					//获取护工信息（总积分）
					jsonExchange1 = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/paramedic/"+id);
				
					// Any failure here is swallowed and the total text stays as it was.
					if (jsonExchange1.State){
						String obj1 = new JSONObject(jsonExchange1.Message).get("result").toString();
						JSONObject jsonObj = new JSONObject(obj1);
				        totalIntegral= jsonObj.get("totalIntegral").toString();
				
						msg.obj = obj1;
						Fhandler.sendMessage(msg);
					}
				} catch (Exception e) {
				}
			}

		}
	
		/**
		 * Created with the activity, so its messages are handled on the UI thread; it shows the
		 * total saved by FThread.
		 */
		final Handler Fhandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					integral_text.setText(totalIntegral);
				
	
				} catch (Exception e) 
				{}
				super.handleMessage(msg);
			}
		};
		
		
		
		
		//积分列表适配器
		public class MyListAdapter extends ArrayAdapter<Object>{
			int mTextViewResourceID=0;
			@Override
			public int getCount() {
				// The row count follows mListMap, not ArrayAdapter's own empty storage.
				return mListMap.size();
			}			
			public boolean areAllItemsEnabled(){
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
			private Context mContext;
			public MyListAdapter(Context context, int textViewResourceId) {
				super(context,textViewResourceId);
				mTextViewResourceID=textViewResourceId;
				mContext=context;
			}
			@Override
			public View getView(int position, View convertview, ViewGroup parent) {
				View view=convertview;
				try {	
					mPosition=position;// 设置进来的行序号
					if (view==null){
						view = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
					}
					view.setMinimumHeight(60);
					TextView content_title=(TextView)  view.findViewById(R.id.content_title);
					TextView time_text=(TextView)  view.findViewById(R.id.time_text);
					TextView object_title=(TextView)  view.findViewById(R.id.object_title);
					// A type of "0" is labelled as an order transaction; any other value is
					// labelled as a sign-in.
					if(mListMap.get(mPosition).get("integralContent").toString().equals("0")){
						content_title.setText("订单交易");
					}else{
						content_title.setText("签到");
					}
					time_text.setText(mListMap.get(mPosition).get("integralDate").toString());
					object_title.setText(mListMap.get(mPosition).get("integralNumber").toString());
				} catch (Exception e) 
				{
				}
				return view;
			}
		}
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
				// Only RESULT_OK from a child activity reloads the list from page 1.
				switch (resultCode) {
				case RESULT_OK://数据更新
					UpdatePage();
					break;
				default:break;
				}

			}
		
		
		
}
