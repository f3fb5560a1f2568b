/*
 * Shows the signed-in user's service items with their quotes, and lets the user change their
 * service address. The user id comes from the local database in init(). On first window focus,
 * serverSubmitThread fetches the list on a worker thread and posts to serverhandler, which fills
 * mListMap through loadData and attaches MyListAdapter. Picking an address returns to
 * onActivityResult, which starts SubmitThread. That thread posts to mHandler on success and to
 * handler on failure. Both threads write the shared jsonExchange field, and the handlers read it
 * on the main thread.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_MyServeActivity_Main_List extends E_caer_Hg_Activity{
	UserClass userClass;
	String address;
	LinearLayout no_data_view;
	/**
	 * Replaced by whichever worker thread ran last; each handler reads ErrorCode and Message from
	 * whatever response is here when its message arrives.
	 */
	JSONExchange		jsonExchange		= new JSONExchange();
	
	ListView mListView;
	 ArrayList<HashMap<String, Object>> mListMap;//ListView数据
	MyListAdapter adapter;
	TextView tv_address = null;
	/**
	 * Reassigned in every getView call, so it refers to the money view of the row drawn most
	 * recently.
	 */
	TextView tv_money;
	   /**
     * 重新加载服务列表
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (JsonObjectFactory.isHttpConnected(
					Ecare_HG_MyServeActivity_Main_List.this, findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
		new Thread(new serverSubmitThread()).start();
			}
		}
	};
    /**
     * Runs on the main thread with the fetch result: what 0 means the HTTP exchange succeeded and
     * the body is checked, what 1 means it failed or threw.
     */
    final Handler serverhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// All three popups are closed first, so a retry never stacks a loading, timeout or
        	// no-data window on top of an old one.
        	mDialog.dismiss();
        	mData.dismiss();
        	mTimeout.dismiss();
            switch (msg.what) {
            case 0:
            	

            	if (jsonExchange.ErrorCode == 0) {

            		// loadData returns false both for an empty itemList and for a parse failure,
            		// so both cases show the empty view instead of attaching the adapter.
            		if(loadData(jsonExchange.Message)){
            			mListView.setAdapter(adapter);
            		}else {
            			no_data_view.setVisibility(View.VISIBLE);
            			// mListMap has just been replaced by loadData, so this refreshes an
            			// adapter attached by an earlier load and shows zero rows where it held
            			// items.
            			adapter.notifyDataSetChanged();
					}
            		if(address != null)
            			tv_address.setText(address);
					break;
            }else{
            	ImageFactory.myToastErrorHTTP(getApplicationContext(),jsonExchange.ErrorMessage);
            }
                
                break;
            case 1:
            	mTimeout.showAsDropDown(findViewById(R.id.title_list));
                break;
            default:
                break;
            }
        }
    };
	/**
	 * Both the address picker and the quote screen are launched with this same request code.
	 */
	private static final int REQUEST_pplan = 0;
	String locationX;
	String locationY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_ecare_hg_my_serve_main_list);
		init();
	}

	private void init() {
		try {
			
			findViewById(R.id.btn_address).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Ecare_HG_MyServeActivity_Main_List.this, Ecare_HG_Activity_PoiSearch.class);
					
					startActivityForResult(intent,REQUEST_pplan);
				}
			});
			tv_address =(TextView) findViewById(R.id.tv_address);
			no_data_view = (LinearLayout) findViewById(R.id.no_data_view);
			mListView =(ListView) findViewById(R.id.listView);
			adapter = new MyListAdapter(this, R.layout.activity_ecare_hg_my_serve_main_item);
			findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getIntent().getBooleanExtra("exit", false)) {
						Intent	intent = new Intent();
						intent.setClass(Ecare_HG_MyServeActivity_Main_List.this, Ecare_HG_HomePage.class);
						startActivity(intent);
						finish();
					} else {
						finish();
					}
				}
			});
			findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(address!=null){
						Intent intent = new Intent(Ecare_HG_MyServeActivity_Main_List.this, Ecare_HG_MyServeActivity_Detail.class);
						
						startActivity(intent);
					}else {
						Toast.makeText(getApplicationContext(), "请先输入服务地址", Toast.LENGTH_SHORT).show();
					}
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Intent intent=new Intent(Ecare_HG_MyServeActivity_Main_List.this, Ecare_HG_MyServeActivity_Quote.class);
					intent.putExtra("nowAdd", false);
					//传递对应的参数  isAdd(是否newAdd)   isOpen(是否启用)
					intent.putExtra("itemName", mListMap.get(position).get("itemName").toString());
					intent.putExtra("itemId", Integer.parseInt(mListMap.get(position).get("itemId").toString()));
					intent.putExtra("isAdd", Integer.parseInt(mListMap.get(position).get("isOpen").toString()));
					intent.putExtra("quoteId", mListMap.get(position).get("quoteId").toString());
					intent.putExtra("yesterdayAvgPrice", mListMap.get(position).get("yesterdayAvgPrice").toString());
					intent.putExtra("money",mListMap.get(position).get("quote").toString());
					intent.putExtra("referencePrice",mListMap.get(position).get("referencePrice").toString());
					startActivityForResult(intent, REQUEST_pplan);
				}
			});
			
			//通过数据库获取用户Id
			serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
					getApplicationContext());
			userClass = sqliteCRUD.query();
			 // Success handler for SubmitThread; address already holds the new value when this
			 // runs, so the label shows what was sent.
			 mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (mDialog != null) mDialog.dismiss();
					try {
						if (jsonExchange.ErrorCode == 0) {
							Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
							tv_address.setText(address);
							} else {
								ImageFactory.myToastErrorHTTP(getApplicationContext(),jsonExchange.ErrorMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
					}
				};
			};
		} catch (Exception e) {
		}

	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// mDialog stays null until a connected load starts, so the list loads only once per
		// instance; if the network check fails, the next focus gain tries again.
		if (hasFocus&&mDialog==null) {
			if (JsonObjectFactory.isHttpConnected(
					Ecare_HG_MyServeActivity_Main_List.this, findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(this);
				mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
				mData = new NoDataPopupwindow(this,updateListener,"暂无数据信息");
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new serverSubmitThread()).start();
			}
		}		
	}

	public class serverSubmitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				// The list is requested by the paramedic id from the local user record, so
				// userClass must have been loaded in init() before this thread runs.
				jsonExchange = JsonObjectFactory.GET(getResources().getString(
									R.string.ehutong_url) 
									+ "service/serviceItem/list?paramedicId=" + userClass.getParamedicId());
					// The inner check repeats the negation, so every run posts either 0 or 1, and
					// any exception also becomes 1.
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
			serverhandler.sendMessage(msg);
		}

	}

	/**
	 * Reads rows straight from mListMap rather than its own item store, so getCount and getView
	 * follow whatever loadData last built.
	 */
	public  class MyListAdapter extends ArrayAdapter<Object> {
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

		/**
		 * Returns the position, not the row map; callers that need the data index mListMap
		 * themselves, as the item click listener does.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				// Inflates only when no recycled row is offered; recycled rows are then fully
				// restyled below, because a reused view keeps the colours of the row it showed
				// before.
				convertView = LayoutInflater.from(mContext).inflate(
						mTextViewResourceID, null);
			}
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			TextView tv_address =  (TextView) convertView.findViewById(R.id.tv_address);
			tv_name.setText(mListMap.get(position).get("itemName").toString());
			
			tv_money.setText("￥"+FileUtil.formatPrice(mListMap.get(position).get("quote").toString()));
			//1为启用，未启用时所有字都显示另一种颜色
			if(Integer.parseInt(mListMap.get(position).get("isOpen").toString()) == 1){
				tv_name.setTextColor(getResources().getColor(R.color.myblack));
				tv_money.setTextColor(getResources().getColor(R.color.myred));
				tv_address.setTextColor(getResources().getColor(R.color.myvalue));
			}else {
				tv_name.setTextColor(getResources().getColor(R.color.myvalue));
				tv_money.setTextColor(getResources().getColor(R.color.myhint));
				tv_address.setTextColor(getResources().getColor(R.color.myhint));
			}
			// 60 dp converted to pixels for the current screen density, e.g. 120 px at a density
			// of 2.0.
			convertView.setMinimumHeight(ImageFactory.dip2px(getApplicationContext(), 60.0F));
			// Drawing any row hides the empty-state view, which undoes an earlier no-data display
			// once items come back.
			no_data_view.setVisibility(View.GONE);
			return convertView;
		}

	}
    /**
     * Parses a body such as {"result":{"address":{"address":"A"},"itemList":[{...}]}} into address
     * "A" and one string-valued map per item. It returns true only when at least one item is read
     * and nothing throws.
     */
    private boolean loadData(String response) {  
    	boolean flag = false;
    	try {
            // The list is replaced before parsing, so a failed parse leaves an empty list, not the
            // previous items.
            mListMap = new ArrayList<HashMap<String, Object>>();  
	         JSONObject resultObj = new JSONObject(response);  
	         JSONObject resultstr = new JSONObject(resultObj.get("result").toString());  
	         if(!resultstr.isNull("address")){
	        	 // The address is an object nested in result, and only its inner address string is
	        	 // kept; a null entry clears the field so the add button refuses to open.
	        	 address = new JSONObject(resultstr.get("address").toString()).getString("address");
	         }else {
				address = null;
			}
	         JSONArray itemList = new JSONArray(resultstr.get("itemList").toString());  
	         for(int i = 0; i < itemList.length(); i++){
	        	 JSONObject temp = (JSONObject) itemList.get(i);
	        	 HashMap<String, Object> map = new HashMap<String, Object>();      
		         map.put("itemName", temp.getString("itemName"));      
		         // All fields are stored as strings; the click listener and getView parse itemId
		         // and isOpen back to integers.
		         map.put("itemId", temp.getString("itemId"));      
		         map.put("quoteId", temp.getString("quoteId"));   
		         map.put("quote", temp.getString("quote")); 
		         map.put("isOpen", temp.getString("isOpen"));  
		         map.put("yesterdayAvgPrice", temp.getString("yesterdayAvgPrice"));  
		         map.put("referencePrice", temp.getString("referencePrice"));  
		         mListMap.add(map);      
	         }
	         if(itemList.length() ==0 ){
	        	 flag = false;
	        	 }else {
					flag = true;
				} 	         
		} catch (Exception e) {
		}
         return flag;
  }



	//将地址增加上
	public  class SubmitThread implements Runnable {
		@Override
		public void run() {
			try {

				// Posts the picked address and coordinates for the current user; the three values
				// come from onActivityResult and must be set before this thread starts.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("address", address);
				jsonObject.put("locationY", locationY);
				jsonObject.put("locationX", locationX);

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/paramedic/edit", jsonObject);
				if (jsonExchange.State) {
					Message msg=new Message();
					mHandler.sendMessage(msg);
				}else if(!jsonExchange.State){
					Message msg=new Message();
					// Failure goes to handler, which shows the timeout popup; that popup's retry
					// reloads the list rather than resending the address.
					handler.sendMessage(msg);
				} 

			} catch (Exception e) {
				Message	msg = new Message();
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is tested, so any screen started from here that returns RESULT_OK has
		// its extras read as a picked location.
		switch (resultCode) {
		case RESULT_OK:
			Bundle bundle = data.getExtras();
			locationY = bundle.getString("locationY");// 获取传送过来的参数，必须要对应起来
			locationX = bundle.getString("locationX");// 获取传送过来的参数，必须要对应起来
			// address is set before SubmitThread starts, so the edit request sends the new value.
			address = bundle.getString("name");
			new Thread(new SubmitThread()).start();
			break;
		default:
			break;
		}
	}
	/**
	 * Failure handler for SubmitThread; the null checks cover a submit that finishes before
	 * onWindowFocusChanged has created the popups.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mDialog != null) mDialog.dismiss();
			if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_list));
		}
	};
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean		result = false;
		// The back key does the same as back_button: it reopens the home page when the "exit"
		// extra is true, and in both cases finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (getIntent().getBooleanExtra("exit", false)) {
				Intent	intent = new Intent();
				intent.setClass(Ecare_HG_MyServeActivity_Main_List.this, Ecare_HG_HomePage.class);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


}
