/*
 * Shows a service provider's service items in two lists: certified items in list_1 and uncertified
 * items in list_2, both loaded from the server. On the first window focus with a connection,
 * onWindowFocusChanged creates the loading, timeout and no-data popups and starts SubmitThread.
 * SubmitThread fetches the items for the user stored in the local database and posts what 0 or -1
 * to mHandler. The handler runs on the main thread, parses the reply through loadData into the two
 * map lists and binds a MyListAdapter to each. The timeout and no-data popups call updateListener
 * to fetch again, taps on list_1 rows open the add page, and taps on list_2 rows route by
 * certification status.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.MyServeInfo;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_MyServeActivity_Detail extends Ecare_HG_EditView {

	/**
	 * Rows for list_1, one per entry of "authenticationItems", each map holding string values for
	 * itemName, itemId, isAdd, itemStatus, yesterdayAvgPrice and referencePrice. adapter_1 wraps
	 * this same list object, so the rows added here are the rows it counts.
	 */
	ArrayList<HashMap<String, Object>> mListMap_1 = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows for list_2, one per entry of "unauthorizedItems", with typeId taken from skillId.
	 * Values are stored as strings, and the click handler and getView parse itemStatus and typeId
	 * back to ints.
	 */
	ArrayList<HashMap<String, Object>> mListMap_2 = new ArrayList<HashMap<String, Object>>();
	
	ListView list_1;
	ListView list_2;
	
	List<MyServeInfo> list = new ArrayList<>();
	
	MyListAdapter adapter_1;
	MyListAdapter adapter_2;
	
	/**
	 * Loaded from the local database in onCreate and again in init. SubmitThread reads its
	 * paramedic id to build the request URL, so a null user makes the request throw, and that is
	 * reported as a timeout.
	 */
	UserClass userClass;
	
	/**
	 * Replaced by SubmitThread on its worker thread with the GET result; mHandler reads ErrorCode
	 * and Message from it only after the thread has posted its message.
	 */
	JSONExchange jsonExchange = new JSONExchange();
	LinearLayout weirenz_lin;//未认证技能的布局
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			//去除标题栏 必须放在声明时  不然报错
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_my_serve_detail);
		
		//用户信息
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		
		init();
	}
	private void init() {
		
		weirenz_lin =(LinearLayout)findViewById(R.id.weirenz_lin);
		// Stays hidden until loadData finds an "unauthorizedItems" key, so a reply without that
		// key leaves the section invisible.
		weirenz_lin.setVisibility(View.GONE);
		jsonExchange = new JSONExchange();
		
		list_1 = (ListView) findViewById(R.id.list_1);
		list_2 = (ListView) findViewById(R.id.list_2);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		list_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Rows whose isAdd is "1" ignore taps. A null isAdd is stored as "0" (not added), so
				// this equals call always has a string to compare and parseInt below a number.
				if(!mListMap_1.get(position).get("isAdd").equals("1"))
				{
					Intent intent = new Intent(Ecare_HG_MyServeActivity_Detail.this, E_care_HG_HomeWebActivity.class);
					intent.putExtra("nowAdd",true);
					intent.putExtra("itemName", mListMap_1.get(position).get("itemName").toString());
					intent.putExtra("itemId", Integer.parseInt(mListMap_1.get(position).get("itemId").toString()));
					intent.putExtra("isAdd", Integer.parseInt(mListMap_1.get(position).get("isAdd").toString()));
					// The add page gets quote 0 and an empty address, while both price strings
					// come from the row and are "" when the server sent null.
					intent.putExtra("quote", 0);
					intent.putExtra("address", "");
					intent.putExtra("yesterdayAvgPrice", mListMap_1.get(position).get("yesterdayAvgPrice").toString());//昨日均价
					intent.putExtra("referencePrice", mListMap_1.get(position).get("referencePrice").toString());//参考价格
					startActivity(intent);
				}
			}
		});
		
		list_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// itemStatus is "-1" when the server sent null, so such a row opens skill
				// selection; statuses other than -1, 0, 1 and 2 do nothing. For example, "2"
				// parses to 2 and opens the failure page with type "2".
				switch(Integer.parseInt(mListMap_2.get(position).get("itemStatus").toString()))
				{
				case -1:
					Intent intent = new Intent(Ecare_HG_MyServeActivity_Detail.this, Ecaer_HG_Selected_QC.class);
					// typeId holds the item's skillId, copied there by loadData.
					intent.putExtra("typeId", Integer.parseInt(mListMap_2.get(position).get("typeId").toString()));
					intent.putExtra("typeName", mListMap_2.get(position).get("itemName").toString());
					startActivity(intent);
					break;
				case 0:
					ImageFactory.myToastErrorHTTP(getApplicationContext(), "正在审核中,请您耐心等待结果");
					break;
				case 1:
					Intent intent2 = new Intent(Ecare_HG_MyServeActivity_Detail.this, Ecaer_HG_Qualification_SuccessActivity.class);
					startActivity(intent2);
					break;
				case 2:
					Intent intent3 = new Intent(Ecare_HG_MyServeActivity_Detail.this, Ecaer_HG_Qualification_FailActivity.class);
					intent3.putExtra("type", "2");
					startActivity(intent3);
					break;
				}
				
			}
		});

		//用户信息
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		
		//全局处理子线程消息
        mHandler = new Handler()
        {
        	@Override
        	public void handleMessage(Message msg)
        	{
				// Every message first dismisses all three popups. They are never null here,
				// because SubmitThread is started only after onWindowFocusChanged has created
				// them.
				mDialog.dismiss();
				mData.dismiss();
				mTimeout.dismiss();

				try
				{
					switch(msg.what)
					{
					case 0:
						// what 0 only means the HTTP call succeeded; the server's own ErrorCode
						// must also be 0 before the body is parsed, otherwise its ErrorMessage is
						// shown as a toast.
						if(jsonExchange.ErrorCode == 0)
						{
							if(loadData(jsonExchange.Message))
							{
								// 创建适配器
								adapter_1 = new MyListAdapter(getApplicationContext(), R.layout.activity_ecaer_hg_skill_item, mListMap_1);
								adapter_2 = new MyListAdapter(getApplicationContext(), R.layout.activity_ecaer_hg_skill_item, mListMap_2);
								// 设置适配器
								list_1.setAdapter(adapter_1);
								// Setting fresh adapters redraws both lists from the current
								// contents of the map lists.
								list_2.setAdapter(adapter_2);
							}
							else
							{
								// An empty or unparseable reply shows the no-data popup, whose
								// button retries through updateListener.
								mData.showAsDropDown(findViewById(R.id.title_list));
							}
						}
						else
						{
							ImageFactory.myToastErrorHTTP(getApplicationContext(), jsonExchange.ErrorMessage);
						}
						break;
					case -1:
						// A network failure, a false State or any exception in SubmitThread ends
						// here; the timeout popup's button also retries through updateListener.
						mTimeout.showAsDropDown(findViewById(R.id.title_list));
						break;
					}
				}
				catch(Exception e)
				{
				}
        		super.handleMessage(msg);
        	}
        };
	}
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// mDialog stays null only until the first connected pass, so the load starts once, on the
		// first focus gain with a connection. Without a connection nothing is created, and the
		// next focus gain tries again.
		if(hasFocus && mDialog == null)
		{
    		//有网络
    		if(JsonObjectFactory.isHttpConnected(Ecare_HG_MyServeActivity_Detail.this, findViewById(R.id.title_list)))
    		{
                //创建对象
            	mDialog = new loadingDiaLogPopupwindow(Ecare_HG_MyServeActivity_Detail.this);
            	mTimeout = new loadingTimeoutPopupwindow(Ecare_HG_MyServeActivity_Detail.this, updateListener);
            	mData = new NoDataPopupwindow(Ecare_HG_MyServeActivity_Detail.this, updateListener, "暂无数据信息");
        		
        		//启动对话框
        		mDialog.showAsDropDown(findViewById(R.id.title_list));
	        	new Thread(new SubmitThread()).start();
    		}
		}
	}
	/**
	 * Retry handler passed to the timeout and no-data popups; when connected it shows the loading
	 * dialog and starts a new fetch.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener(){
		public void onClick(View v) 
		{
			//有网络
			if(JsonObjectFactory.isHttpConnected(Ecare_HG_MyServeActivity_Detail.this, findViewById(R.id.title_list)))
			{
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				mDialog.showAsDropDown(findViewById(R.id.title_list));
		    	new Thread(new SubmitThread()).start();
			}
		}
	};
	public class SubmitThread implements Runnable
	{ 
		public void run()
		{ 
			 Message msg = new Message();
			 try
			 {
				 // The URL is the configured base address plus the query path and the user's
				 // paramedic id, and the request runs on this worker thread.
				 jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)  + "service/serviceItem/queryItems/" + userClass.getParamedicId());
				 // A true State yields what 0; a false State and any exception both yield what -1.
				 if(jsonExchange.State)		//请求成功
				 {
	        		 msg.what = 0;
				 }
				 else
				 {
					 if(!jsonExchange.State)	//调用接口失败
					 {
						 msg.what = -1;
					 }
				 }
			 }
			 catch(Exception e)						//服务器异常
			 {
				 msg.what = -1;
			 }
			 // Posting through mHandler moves the result onto the main thread, where the views and
			 // lists can be touched.
			 mHandler.sendMessage(msg);
		} 
	}
	
	/**
	 * Fills mListMap_2 from "unauthorizedItems" and mListMap_1 from "authenticationItems",
	 * appending to whatever the lists already hold. It returns true when either list has at
	 * least one entry. A parse error or a missing "authenticationItems" key is swallowed and
	 * returns false, so the caller sets no adapters, even if unauthorized rows were already added.
	 */
	private boolean loadData(String json)
	{
		boolean flag = false;
		try
		{
			JSONObject resultObj = new JSONObject(json);
			// The payload sits under "result", which is parsed as its own object before the item
			// arrays are read.
			JSONObject resultstr = new JSONObject(resultObj.get("result").toString());//按照网址所给的数据类型顺序从外往内一层一层转换再提数据
			
			if(resultstr.has("unauthorizedItems"))//检测unauthorizedItems是否有，有的话会进行一系列操作
			{
				weirenz_lin.setVisibility(View.VISIBLE);//再次赋显示状态
				//未认证项目
				JSONArray unauthorizedItems = new JSONArray(resultstr.get("unauthorizedItems").toString());
				for(int i = 0; i < unauthorizedItems.length(); i ++)
				{
					JSONObject temp = (JSONObject)unauthorizedItems.get(i);
					HashMap<String,Object> map = new HashMap<String,Object>(); 
					
					map.put("itemName", temp.getString("itemName"));//itemName项目名称
					map.put("itemId", temp.getString("itemId"));//itemId 项目ID
					map.put("typeId", temp.getString("skillId"));//项目所对应的技能ID
					// For these rows a null isAdd becomes an empty string, which getView treats as
					// not added.
					if(!temp.isNull("isAdd")){//是否已添加
					map.put("isAdd", temp.getString("isAdd"));   
					}
					else{
					  map.put("isAdd", "");  
					}
					if(!temp.isNull("itemStatus")){//itemStatus 认证状态：0待审核、1已认证、2认证失败;默认-1
					   
					 map.put("itemStatus", temp.getString("itemStatus")); 
					}
					else{
					  map.put("itemStatus", "-1");  	
					}
					mListMap_2.add(map);
				}
			}
			else//是，没有进行数据提取
			{
				weirenz_lin.setVisibility(View.GONE);
			}
			
			//已认证的项目
			JSONArray authenticationItems = new JSONArray(resultstr.get("authenticationItems").toString());
			for(int i = 0; i < authenticationItems.length(); i ++)
			{
				JSONObject temp = (JSONObject)authenticationItems.get(i);
				HashMap<String,Object> map = new HashMap<String,Object>(); 
				
				map.put("itemName", temp.getString("itemName")); 
				map.put("itemId", temp.getString("itemId"));
				if(!temp.isNull("isAdd")){//是否已添加
					map.put("isAdd", temp.getString("isAdd"));  
					} 
					else{
					   map.put("isAdd", "0");  
					}
					if(!temp.isNull("itemStatus")){//itemStatus 认证状态：0待审核、1已认证、2认证失败;默认-1
					   
					 map.put("itemStatus", temp.getString("itemStatus")); 
					}
					else{
					  map.put("itemStatus", "-1");  
					}
				if(!temp.isNull("yesterdayAvgPrice")){
				   map.put("yesterdayAvgPrice", temp.getString("yesterdayAvgPrice"));  
				} 
				else{
				   map.put("yesterdayAvgPrice", "");  
				}
				if(!temp.isNull("referencePrice"))
				  map.put("referencePrice", temp.getString("referencePrice")); 
				else{
				   map.put("referencePrice", "");  
				}
				mListMap_1.add(map);
			}
			
			//结果给值
			if(authenticationItems.length() == 0 && mListMap_2.size() == 0)
				flag = false;
			else
				flag = true;
		}
		catch(Exception e)
		{

		}
		return flag;
	}
	
	
	/**
	 * Adapter over one of the activity's map lists. It passes no items to ArrayAdapter and
	 * overrides getCount instead, so the row count follows the list it was given.
	 */
	public class MyListAdapter extends ArrayAdapter <Object>
	{
		int mTextViewResourceID = 0;
		
		ArrayList <HashMap<String,Object>> mListMap = new ArrayList <HashMap<String,Object>>();
		private Context mContext;
		
		public MyListAdapter(Context context, int textViewResourceId, ArrayList <HashMap<String,Object>> map)
		{
			super(context, textViewResourceId);
			mTextViewResourceID = textViewResourceId;
			mContext = context;
			mListMap = map;
		}
		
		public int getCount()
		{
			return mListMap.size();
		}
		
		public boolean areAllItemsEnabled() 
		{
            // Returning false makes the ListView ask isEnabled for each row; that method is not
            // overridden, so it keeps BaseAdapter's default of true and every row stays tappable.
            return false;
        }
		
		public Object getItem(int position)
		{
			// Returns the position itself, boxed as an Integer, rather than the row map; the click
			// handlers read rows directly from mListMap_1 or mListMap_2.
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			try
			{
				// 布局文件的View
				if (convertView == null) 
				{
					// A recycled view is reused without inflating and keeps the previous row's
					// settings, which is why the isAdd branch below always resets both the name
					// colour and the arrow.
					convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);//布局文件于item控件内容
				}

				final TextView tv_name = (TextView) convertView.findViewById(R.id.tv_select_type);
				TextView tv_status = (TextView) convertView.findViewById(R.id.tv_skill_status);
				tv_name.setText(mListMap.get(position).get("itemName").toString());
				
				// isAdd "1" marks an item already added: its name takes the hint colour and the
				// arrow is hidden, matching list_1's click handler, which ignores such rows.
				if(mListMap.get(position).get("isAdd").equals("1"))
				{
					tv_name.setTextColor(getResources().getColor(R.color.myhint));
					convertView.findViewById(R.id.right_icon).setVisibility(View.GONE);
				}
				else
				{
					tv_name.setTextColor(getResources().getColor(R.color.myblack));
					convertView.findViewById(R.id.right_icon).setVisibility(View.VISIBLE);
				}
				
				// Only the status text's colour changes with the status; for example, "1" gives
				// green and "2" gives red. -2 clears the text, and any other value leaves the view
				// as it was.
				switch(Integer.parseInt(mListMap.get(position).get("itemStatus").toString()))
				{
				case -1:
					tv_status.setTextColor(getResources().getColor(R.color.myvalue));
					break;
				case -2:
					tv_status.setText("");
					break;
				case 0:
					tv_status.setTextColor(getResources().getColor(R.color.myblue));
					break;
				case 1:
					tv_status.setTextColor(getResources().getColor(R.color.mygreen));
					break;
				case 2:
					tv_status.setTextColor(getResources().getColor(R.color.myred));
					break;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Runs even after a failed bind and gives each row a minimum height of 40dp, converted
			// to pixels.
			convertView.setMinimumHeight(ImageFactory.dip2px(getApplicationContext(), 40.0F));
			return convertView;
		}
	}
}
