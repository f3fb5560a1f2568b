/*
 * Shows a paged list of balance cash-flow entries, ten per request. Page 1 is requested by
 * UpdatePage on first focus, pull-to-refresh, the retry buttons and an OK activity result.
 * Scrolling to the footer requests the next page. isLoading is set before each worker thread
 * starts and cleared in mHandler, so only one request runs at a time. SubmitThread posts the page
 * number, page size and user id, stores jsonExchange and sends message 0 or 1. The handler calls
 * loadData, which fills mListMap, the list the adapter reads directly, and then advances pageCount
 * or shows the empty or timeout popup.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 零钱明细
 */
public class Ecare_HG_Personalinformation_MyMoneyDetails extends E_caer_Hg_ListActivity implements AbsListView.OnScrollListener{
	RelativeLayout back_button;
	ListView moneydetails_listview,listView;
	RefreshableView refreshableView;
	MyListAdapter adapter;
	JSONExchange jsonExchange;
	/**
	 * Rows read directly by MyListAdapter; loadData replaces it with a new list on page 1 and
	 * appends to it on later pages.
	 */
	ArrayList<HashMap<String, Object>> mListMap =  new ArrayList<HashMap<String, Object>>();
	private int mPosition;
	UserClass userClass;
	private View loadMoreView;
	/**
	 * Kept current by onScroll; used to detect that the footer is visible and to restore the
	 * scroll position after a page loads.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	/**
	 * Next page to request, 1-based; the handler increments it only after a page that returned
	 * rows.
	 */
	private int pageCount = 1;
	private int pageSize = 10;
	
	/**
	 * Cleared when a page returns fewer than pageSize rows, which stops footer loading; UpdatePage
	 * sets it back to true.
	 */
	private boolean isloadFooter = true;

	/**
	 * The adapter is attached only after the first page that returns rows, so until then the list
	 * has no adapter.
	 */
	private boolean isFirstloading = true;

	/**
	 * Set while a page request runs; only one runs at a time.
	 */
	private boolean isLoading = false;
	
	/**
	 * Created on the UI thread, so posted runnables run there and touch isLoading on the same
	 * thread as the scroll callbacks.
	 */
	private Handler handler = new Handler();
	   private View.OnClickListener updateListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoneyDetails.this,findViewById(R.id.title_list))){
					mDialog.showAsDropDown(findViewById(R.id.title_list));
					UpdatePage();
				}
			}
		};
		private View.OnClickListener submitListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Uses the same guard as the scroll trigger: no request once the last
							// page is reached or while one is running.
							if(isloadFooter && !isLoading){
								isLoading = true;
								// 耗时操作
								new Thread(new SubmitThread()).start();
							}
						}
					}, 0);
				}		
		};
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_ecare_hg_mymoneydetails);// 加载布局
			 adapter = new MyListAdapter(this, R.layout.details_item);   
			  refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
			  LayoutInflater inflater = getLayoutInflater();
				// The footer is added before setListAdapter runs in the handler, which ListView
				// requires on older platform versions.
				loadMoreView = inflater.inflate(R.layout.refresh_footer, null);
				listView =  getListView();
				listView.addFooterView(loadMoreView);
				listView.setOnScrollListener(this);
			init();
		}
		private void UpdatePage() {
			// While a page request runs none is started; its handler closes the refresh header.
			if (isLoading) return;
			isLoading = true;
			// Resetting to page 1 makes loadData start a new row list instead of appending.
			pageCount = 1;
			isloadFooter = true;
			new Thread(new SubmitThread()).start();
		}
		
		@Override  
		public void onWindowFocusChanged(boolean hasFocus) {  
		  if(hasFocus){  
			  // mDialog is created only here, so the popups are built and the first page requested
			  // only on the first focus gain.
			  if(mDialog == null){
				 if(JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoneyDetails.this, findViewById(R.id.title_list))){
					 mDialog = new loadingDiaLogPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this);
					 mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this, updateListener);
					 // The no-data popup's retry also reloads page 1.
					 mData = new NoDataPopupwindow(Ecare_HG_Personalinformation_MyMoneyDetails.this, updateListener,"暂无数据信息");
					 mDialog.showAsDropDown(findViewById(R.id.title_list));
					 UpdatePage();
				 }
			}	
		  }  
		}
		private void init() {
			//初试化
			back_button = (RelativeLayout) findViewById(R.id.back_button);
			back_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
				
				@Override
				public void onRefresh() {
					UpdatePage();
					
				}
			}, 0);
			serveSqliteCRUD instance = new serveSqliteCRUD(getApplicationContext());
			userClass = instance.query();

			//刷新重新加载数据
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Cleared before anything else so every outcome allows the next request; every
					// popup is dismissed and the pull header closed whatever the result.
					isLoading = false;
					if (mDialog != null) mDialog.dismiss();
					if (mData != null) mData.dismiss();
					if (mTimeout != null) mTimeout.dismiss();
					refreshableView.finishRefreshing();
					switch (msg.what) {
					case 0:
						if (jsonExchange.ErrorCode == 0) {// 全部获取数据成功
							boolean b = false;
							b = loadData();
							if(b){	
								if (isFirstloading) { 
									setListAdapter(adapter);
									isFirstloading = false;
								}
								// Keeps the previous first visible row in place, e.g.
								// visibleLastIndex 10 and visibleItemCount 8 select row 3.
								listView.setSelection(visibleLastIndex - visibleItemCount + 1);	
								adapter.notifyDataSetChanged();
								// An empty page leaves pageCount unchanged, so the next footer
								// scroll asks for the same page again.
								pageCount++;
							} else {
								// An empty or unparsable page may still have changed the rows.
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(getApplicationContext(),
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
						break;
					case 1:
						// Message 1 comes from a false State or a thrown exception in
						// SubmitThread.
						if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_list));
						break;
					}
				}
			};
		}

		private void setListener() {
		}
		/*
		 *  加载数据
		 */
		 private boolean loadData(){
		  Boolean flag;
			try {
				// Page 1 gets a fresh list; the adapter picks it up because it reads the field on
				// every call.
				if(pageCount == 1){
					mListMap = new ArrayList<HashMap<String,Object>>();	
				}
			
				  JSONObject resultObj=new JSONObject(jsonExchange.Message);
				  // Each entry must carry all six keys; if one lacks a key, getString throws and
				  // the method returns false, but rows parsed before it stay in mListMap, e.g. a
				  // missing "remark" in the third entry leaves two new rows.
				  JSONArray list=new JSONArray(resultObj.get("result").toString());
				  int length=list.length();
				  for (int i = 0; i < length; i++) {  	
					JSONObject testJSONOObject = (JSONObject) list.get(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("cashType",testJSONOObject.getString("cashType"));
					map.put("money",testJSONOObject.getString("money"));
					map.put("amount",testJSONOObject.getString("amount"));
					map.put("sourceType",testJSONOObject.getString("sourceType"));
					map.put("remark",testJSONOObject.getString("remark"));
					map.put("createDate",testJSONOObject.getString("createDate"));
					mListMap.add(map);
				}
				  
				  // An empty page shows the no-data popup only on page 1 and returns false. A
				  // short page, such as 4 of 10 rows, stops further footer loads and returns true.
				  // A full page returns true.
				  if(list.length() == 0){
						if(pageCount == 1 && mData != null){
							mData.showAsDropDown(findViewById(R.id.title_list));
						}
						flag = false;
					}
				  else if(list.length() < pageSize){
						isloadFooter = false;
						flag = true;
					}
				  else{
					  flag = true;
				  }
				  return flag;
			}catch (Exception e) {
				flag = false;
				return flag;
			}
		}
		 
		 
		 /*
		  * 加载列表数据
		  */
		public class MyListAdapter extends ArrayAdapter<Object>{
			/**
			 * Counts and items come from mListMap, not from ArrayAdapter's own storage, which
			 * stays empty.
			 */
			int mTextViewResourceID = 0;
			private Context mContext;
			public MyListAdapter(Context context, int textViewResourceId) {
				super(context, textViewResourceId);
				mTextViewResourceID = textViewResourceId;
				mContext = context;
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
			public View getView(int position, View convertView, ViewGroup parent) {
				try {
					          mPosition = position;   
						      if (convertView == null) {
						    	    LayoutInflater vi = LayoutInflater.from(mContext);
						    	    convertView = vi.inflate(mTextViewResourceID, null);
						      }    
						     convertView.setMinimumHeight(120);
						     
						     TextView type_text = (TextView) convertView.findViewById(R.id.type_text);
						     TextView time_text = (TextView) convertView.findViewById(R.id.time_text);
						     TextView money_text = (TextView) convertView.findViewById(R.id.money_text);//消费金额
						     TextView type_money = (TextView) convertView.findViewById(R.id.type_money);
						     // createDate must match the millisecond pattern; it is shown down to
						     // the minute, and a parse failure skips the rest, so a recycled view
						     // keeps its previous texts.
						     SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						     SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm");
						     Date d = sdf1.parse(mListMap.get(mPosition).get("createDate").toString());
						     time_text.setText(sdf2.format(d).toString());
						     money_text.setText(FileUtil.formatPrice(mListMap.get(mPosition).get("amount").toString()));
						     // Source types 1 to 4 are credits shown with "+" and one color; 5 is
						     // a withdrawal shown with "-" and another color. Any other value
						     // leaves the type views as they were.
						     switch (Integer.parseInt(mListMap.get(mPosition).get("sourceType").toString())) {
								case 1:
									type_text.setText("注册奖励");
									type_money.setTextColor(Color.parseColor("#fb7b61"));
									type_money.setText("+"+FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
									break;
								case 2:
									type_text.setText("做单奖励");
									type_money.setTextColor(Color.parseColor("#fb7b61"));
									type_money.setText("+"+FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
									break;
								case 3:
									type_text.setText("退款至余额");
									type_money.setTextColor(Color.parseColor("#fb7b61"));
									type_money.setText("+"+FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
									break;
								case 4:
									type_text.setText("订单收入");
									type_money.setTextColor(Color.parseColor("#fb7b61"));
									type_money.setText("+"+FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
									break;
								case 5:
									type_text.setText("提现");
									type_money.setTextColor(Color.parseColor("#0db055"));
									type_money.setText("-"+FileUtil.formatPrice(mListMap.get(mPosition).get("money").toString()));
									break;
								}
						    
					} catch (Exception e) {
				}
				return convertView;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.visibleItemCount = visibleItemCount;
			// Index of the last visible row including the footer, e.g. first 5 and 6 visible gives
			// 10.
			visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The footer sits at index adapter.getCount(); with 10 rows it is index 10, and a load
			// starts when scrolling stops with that index last visible.
			int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
			int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
					&& visibleLastIndex == lastIndex && isloadFooter && !isLoading) {
					isLoading = true;
					new Thread(new SubmitThread()).start();
			}
		}
		/*
		 * 获取数据
		 */
		 public class SubmitThread implements Runnable {
			 
				@Override
				public void run() {
					// Created before the try so every path sends exactly one message, and the
					// handler always clears isLoading.
					Message msg = new Message();
				    try {
					 JSONObject jsonObject = new JSONObject();
					 // The server pages by pageNo and pageSize; pageCount is read here on the
					 // worker thread while the handler is the only place that increments it.
					 jsonObject.put("pageNo", pageCount);
					 jsonObject.put("pageSize", pageSize);
					 jsonObject.put("paramedicId", userClass.getParamedicId());
					 jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/paramedicCashflow/list", jsonObject);
					 if(jsonExchange.State){
			            	 msg.what = 0;    	
			             }else if(!jsonExchange.State){
			            	 msg.what = 1;
			             }
					 }
					   catch (Exception e) {
		            	 msg.what = 1;
					}
				    mHandler.sendMessage(msg);
				}
			}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes the screen and returns false instead of passing the key on.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				finish();
				return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any OK result reloads from page 1 whatever the request code; other result codes are
			// ignored.
			switch (resultCode) {
			case RESULT_OK:
				 UpdatePage();
			    break;
			}
	    }
}
