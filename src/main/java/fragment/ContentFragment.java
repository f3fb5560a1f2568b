/*
 * Shows a paged, pull-to-refresh list of home-service orders, lets the user filter it by sex, age
 * range and distance, and lets the user grab one order. Each filter choice writes keys into the
 * shared jsonObject and calls UpdatePage, which resets to page one and starts a SubmitThread. That
 * thread posts the request off the main thread and sends the outcome to mHandler or eorrorHandler,
 * which parse rows into mListMap through UpadteJsonToList and refresh MyAdapter. Scrolling to the
 * footer or pressing its button fetches the next page through the same thread, guarded by
 * isLoading. Grabbing an order runs orderThread for the row in itemPosition and reports through
 * orderHandler.
 */
package fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.Servewinfo;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ParentsFragment.E_caer_Hg_ListFragment;

import hg.eht.com.serve.E_care_HG_ImagePagerActivity;
import hg.eht.com.serve.Ecaer_HG_Selected_QC;
import hg.eht.com.serve.Ecare_HG_MyServeActivity_Main_List;
import hg.eht.com.serve.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.ExpandTabView.ExpandTabView;
import ui.ExpandTabView.ViewLeft;
import ui.ExpandTabView.ViewMiddle;
import ui.ExpandTabView.ViewRight;
import ui.MainDiaLogPopupwindow;
import ui.RefreshableView;

public class ContentFragment extends E_caer_Hg_ListFragment implements AbsListView.OnScrollListener {

	 /**
	  * Time popup for one row; showDialogPopupWindow builds a new one on each call, and its cancel
	  * and key listeners set this field to null after dismissing.
	  */
	 PopupWindow DialogPopupWindow;
	/**
	 * Reassigned on every getView call to hold the name and sex views of the row being bound, so
	 * it reflects only the row bound most recently.
	 */
	private Servewinfo servewinfo;
	 private TextView tv;
     RelativeLayout tab_view;
	 LinearLayout no_data_view;
	TextView no_data_text;
	/**
	 * Row index set by a row's time or grab click; showDialogPopupWindow and orderThread read the
	 * mListMap row at this index.
	 */
	int itemPosition;
	View view;
	  ListView listView;
	private TextView btn_rz_text;
	RefreshableView refreshableView;
	View popupWindow_view;
	// 加载更多视图
	private View loadMoreView;
	UserClass userClass;
	private Button loadMoreButton;
	private  Button bnt;
	
	/**
	 * Request body for the order query. The filter selectors add or remove sex, beginAge, endAge
	 * and distance on the main thread, and SubmitThread adds paging and identity fields before
	 * posting it, so filter keys stay in every later request until cleared.
	 */
	JSONObject jsonObject=new JSONObject();	
	/**
	 * Results of the last query and the last grab; the background threads write them and the
	 * handlers they message read them afterwards.
	 */
	JSONExchange jsonExchange,orderjsonExchange;
	MyAdapter myAdapter=new MyAdapter();
	private int visibleLastIndex = 0;   //最后的可视项索引 
	private int visibleItemCount;       // 当前窗口可见项总数
	private int mPosition;
   private ViewLeft viewLeft;  
   
   private ViewMiddle viewMiddle;  
  
    private ViewRight viewRight;  
   
	private ExpandTabView expandTabView; 

	 // 当前页
	private int pageCount=1;
    
    //是否显示加载
    private boolean isloadFooter=true;
    
    //是否重新加载/
    private boolean isFirstloading=true;
    // A page request is running; only one runs at a time.
    private boolean isLoading=false;
    // A reload was asked while it ran.
    private boolean reloadPending=false;
    // 每页显示数
    private int pageSize=5;
	
    /**
     * Inflates the fragment layout, the popup and footer layouts, and creates the three filter
     * views; onActivityCreated relies on all of these being set, since it wires listeners and
     * registers the filter views with expandTabView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
      view=inflater.inflate(R.layout.fragment_content, container,false);
      popupWindow_view=inflater.inflate(R.layout.show_time_dialog_center, container,false);
      refreshableView=(RefreshableView) view.findViewById(R.id.refreshable_view); 
      // The footer has no parent here; onActivityCreated attaches it with addFooterView, where it
      // takes the position just after the last data row.
      loadMoreView=inflater.inflate(R.layout.refresh_footer, null);
       loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);  
       tab_view=(RelativeLayout) view.findViewById(R.id.tab_view); 
       no_data_view=(LinearLayout) view.findViewById(R.id.no_data_view); 
       no_data_text=(TextView) view.findViewById(R.id.no_data_text);
       btn_rz_text=(TextView) view.findViewById(R.id.btn_rz_text);
       expandTabView=(ExpandTabView) view.findViewById(R.id.expandtab_view); 
       viewMiddle=new ViewMiddle(getActivity());  
       viewLeft=new ViewLeft(getActivity());
       viewRight=new ViewRight(getActivity());  
        
      
        return view;
    }
   
   
   /**
    * Used only by submitListener to post its deferred step to the main thread.
    */
   private Handler handler = new Handler();
   
   /**
    * Rows shown by MyAdapter, one map of display strings per order; UpadteJsonToList replaces the
    * list on page one and appends to it for later pages.
    */
   ArrayList<HashMap<String, Object>> mListMap=new ArrayList<HashMap<String, Object>>();
   
   private ViewHolder mLastViewTag = null ;
   ImageView img_arrTag = null ;
   
   /**
    * Filter views in tab order; a view's index here is the tab index that getPositon returns and
    * onRefresh retitles.
    */
   private ArrayList<View> mViewArray = new ArrayList<View>(); 
   
   /**
    * Applies a filter choice: closes the open dropdown, renames that view's tab when the chosen
    * text differs, shows the loading Dialog and reloads from page one. Any exception is swallowed,
    * so a failure here leaves the old list and starts no reload.
    */
   private void onRefresh(View view, String showText) {  
	   try {
		expandTabView.onPressBack();  
		   int position = getPositon(view);  
		   if (position >= 0 && !expandTabView.getTitle(position).equals(showText)) {  
		    expandTabView.setTitle(showText, position);  
		   }
		   Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);	
		   UpdatePage();
	} catch (Exception e) {
	}

  }  
   
   /**
    * Matches by reference, not equals; returns -1 for a view not in mViewArray, which onRefresh
    * treats as no tab to retitle.
    */
   private int getPositon(View tView) {  
	  for (int i = 0; i < mViewArray.size(); i++) {  
	   if (mViewArray.get(i) == tView) {  
	    return i;  
	   }  
	  }  
	  return -1;  
	 } 
   
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Needs loadMoreButton from onCreateView, which the fragment lifecycle runs first.
    setListener();
  
    // 数组添加数据  
    mViewArray.add(viewLeft);  
    mViewArray.add(viewMiddle);  
    mViewArray.add(viewRight);  
    
    ArrayList<String> mTextArray = new ArrayList<String>();  
    mTextArray.add("性别");  
    mTextArray.add("年龄");  
    mTextArray.add("距离");  
    
    
    // Titles and views are paired by index, so tabs 0, 1 and 2 are sex, age and distance, matching
    // the order of mViewArray.
    expandTabView.setValue(mTextArray, mViewArray); 
    expandTabView.setTitle(viewLeft.getShowText(), 0);
    expandTabView.setTitle(viewMiddle.getShowText(), 1);
    expandTabView.setTitle(viewRight.getShowText(), 2);
  
    viewMiddle.setOnSelectListener(new ViewMiddle.OnSelectListener() {  
          

		@Override
		public void getValue(String distance, String showText) {
		   try {
			// The 不限 choice clears the age range; otherwise distance holds two comma-separated
			// bounds, e.g. "60,70" gives beginAge 60 and endAge 70. A value without a comma throws
			// on Str[1] after beginAge is set; the exception is swallowed, so the reload still
			// runs.
			if(showText.equals("不限")){
				   jsonObject.put("beginAge","");
				   jsonObject.put("endAge","");
				   jsonObject.remove("beginAge");
				   jsonObject.remove("endAge");
			   }else{
			   String [] Str=distance.split(",");
			   jsonObject.put("beginAge", Str[0]);
			   jsonObject.put("endAge", Str[1]);
			   }
		} catch (Exception e) {
		}	 
           onRefresh(viewMiddle, showText);	  
		}  
	  
     });  
    
    viewLeft.setOnSelectListener(new ViewLeft.OnSelectListener() {  
        

		@Override
		public void getValue(String distance, String showText) {
		   try {
			// The 不限 choice drops the sex key so the query is not filtered by sex; otherwise the
			// selector's value is sent as is.
			if(showText.equals("不限")){
				   jsonObject.put("sex","");
				   jsonObject.remove("sex");
			   }else{
			   jsonObject.put("sex",distance);
			   }
		} catch (Exception e) {
		}	   
          onRefresh(viewLeft, showText);	
		}  
	  
   });  
  
    viewRight.setOnSelectListener(new ViewRight.OnSelectListener() {  
       

		@Override
		public void getValue(String distance, String showText) {
		try {
			// The same rule for distance: 不限 removes the key and any other choice sends the
			// selector's value.
			if(showText.equals("不限")){
				  jsonObject.put("distance","");
				  jsonObject.remove("distance");
			   }else{
			  jsonObject.put("distance", distance);
			   }
		} catch (Exception e) {
		}
           onRefresh(viewRight, showText);		  
		}  
   });  
    
    tv=(TextView) getView().findViewById(R.id.titleTv);
    tv.setText("居家服务");
    // Opens the certification screen; mHandler rebinds this same button on code 20007.
    btn_rz_text.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getActivity(),Ecaer_HG_Selected_QC.class);
			startActivity(intent);
		}
	});
    // Pull-to-refresh reloads from page one through UpdatePage; whichever handler receives the
    // result calls finishRefreshing.
    refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
		
		@Override
		public void onRefresh() {
			try {
				   UpdatePage();
				} catch (Exception e) {
					e.printStackTrace();
				}

			
		}
	}, 0);
    
    listView=getListView();
    // The footer is added before setListAdapter so that the list wraps the adapter together with
    // its footer.
    listView.addFooterView(loadMoreView);
    listView.setOnScrollListener(this);
    setListAdapter(myAdapter); 
    serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getActivity());
	 // userClass must be loaded before any SubmitThread or orderThread runs, since both read its
	 // paramedic id.
	 userClass=sqliteCRUD.query();
	   
	 Dialog=new MainDiaLogPopupwindow(getActivity());
	
	//判断是否认证
	try {
		// Only a status of 1 loads orders; any other number hides the list and shows the
		// not-certified view through message 0. A non-numeric status or a missing user throws, the
		// exception is printed, and neither branch runs.
		if(Integer.parseInt(userClass.getGrabsingleStatus())==1){
			   refreshableView.setVisibility(View.VISIBLE);
			   Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);	
			   UpdatePage();	
		   }else{
			   refreshableView.setVisibility(View.INVISIBLE);
			   eorrorHandler.sendEmptyMessage(0);
		   }
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	
	// init assigns mHandler, the handler that SubmitThread messages on a successful exchange.
	init();
	    
   }
   /**
    * Creates mHandler on the main thread, so its handleMessage runs there. It clears isLoading and
    * the Dialog first and stops if the fragment is detached. If a reload was asked for meanwhile,
    * it drops this page and starts that reload instead of showing it.
    */
   public void init() {
		
	   
	   mHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
		        isLoading=false;
		        Dialog.dismiss();
		        if(getActivity()==null) return;
		        if(reloadPending){
		        	reloadPending=false;
		        	UpdatePage();
		        	return;
		        }
			     refreshableView.finishRefreshing();
		        // ErrorCode 0 is a good reply. When parsing yields rows and more may follow,
		        // pageCount advances, so the next SubmitThread asks for the following page.
		        if(jsonExchange.ErrorCode==0){
		        	tab_view.setVisibility(View.VISIBLE);
		        	no_data_view.setVisibility(View.GONE);
		        	if (UpadteJsonToList()) {
		        		if(isFirstloading){
		        			isFirstloading=false;
						}
		            myAdapter.notifyDataSetChanged(); 
		            // visibleLastIndex - visibleItemCount + 1 is the first visible row, e.g. rows
		            // 3 to 7 visible give 7 - 5 + 1 = 3, so appending a page keeps the list where
		            // it was.
		            listView.setSelection(visibleLastIndex - visibleItemCount + 1);// 保持现有记录
		            if(!isloadFooter){
		            	loadMoreButton.setText("");
		        		loadMoreButton.setEnabled(false);
		            }else{
			            // 当前页
			            pageCount++;
			            loadMoreButton.setText("");
		        		loadMoreButton.setEnabled(true);
		            }
		    } else {
	            // No rows or a parse failure: further paging stops. The empty view appears only on
	            // page one; on later pages the existing rows stay.
	            if( isFirstloading){
	            	setListAdapter(myAdapter); 
	            	isFirstloading=false;
	    		}
	           myAdapter.notifyDataSetChanged();
		       isloadFooter=false;
		       loadMoreButton.setText("");
      	       loadMoreButton.setEnabled(false);
		       tab_view.setVisibility(View.VISIBLE);
		        if(pageCount==1){
		        	 no_data_text.setText("暂无数据");
			       	 btn_rz_text.setVisibility(View.GONE);
			       	 no_data_view.setVisibility(View.VISIBLE);
		        }
		    }
		        }else if(jsonExchange.ErrorCode==20007){		  
			       	 no_data_text.setText(jsonExchange.ErrorMessage);
			       	 no_data_view.setVisibility(View.VISIBLE);
			       	 btn_rz_text.setText("立即去添加 >");  
			       	 btn_rz_text.setVisibility(View.VISIBLE);
			       	btn_rz_text.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(getActivity(),Ecare_HG_MyServeActivity_Main_List.class);
							startActivity(intent);
						}
					});
		        }else {
		        	// Any other code only toasts the server's message and leaves the list
		        	// unchanged.
		        	Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();	
		        }
		    }
		};
	}
	private void UpdatePage() {
		// While a page request runs none is started; its handler starts this one instead of
		// showing its own now stale page.
		if(isLoading){
			reloadPending=true;
			return;
		}
		isLoading=true;
		// Resetting to page one makes the reply replace mListMap through the page-one branch of
		// UpadteJsonToList.
		isloadFooter=true;
		pageCount=1;
		 new Thread(new SubmitThread()).start();
	}
	private void setListener(){
		  loadMoreButton.setOnClickListener(submitListener);
	}
    /**
     * Footer button press: the loading text is shown, and on the next pass of the main loop the
     * text is cleared. If more pages are expected and no request is running, the next page is
     * fetched; otherwise the button is disabled. Unlike UpdatePage, a press during a running load
     * is simply ignored.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		loadMoreButton.setText("加载中...");
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				if (isloadFooter) {
    					loadMoreButton.setText("");
    					if (!isLoading) {
    						isLoading=true;
    						new Thread(new SubmitThread()).start();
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
	 * 记录当前可见项数及最后可视项索引
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	   // Stored for onScrollStateChanged and mHandler; e.g. a first visible row of 3 with 5 rows
	   // visible gives visibleLastIndex 7.
	   this.visibleItemCount = visibleItemCount;
	   visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 rows, lastIndex is 10, which is the footer's position, so a load starts only
		// when scrolling stops with the footer as the last visible item.
		int itemsLastIndex = myAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex ) {
         if(isloadFooter){
			if(!isLoading){
				isLoading=true;
				new Thread(new SubmitThread()).start();
			}
         }else{
        	 loadMoreButton.setText("");
       		loadMoreButton.setEnabled(false);
         }
		}	
	}

	/**
	 * 解析返回的订单列表并加入数据集，无数据或解析失败时返回false
	 */
	private boolean UpadteJsonToList() {
		boolean flag;
		try {
			// Page one starts a fresh list, so a reload replaces the old rows while later pages
			// append to them.
			if(pageCount==1){
				mListMap=new ArrayList<HashMap<String, Object>>();
			}
			// Rows are added one at a time. If a later row fails to parse, for example through a
			// missing key or a non-numeric sex or status, the earlier rows stay in mListMap while
			// the method returns false.
			JSONObject resultObj=new JSONObject(jsonExchange.Message);
			JSONArray resultList=new JSONArray(resultObj.get("result").toString());
			for(int i=0;i<resultList.length();i++){
				HashMap<String, Object> map=new HashMap<String, Object>();
				JSONObject temp=(JSONObject) resultList.get(i);
				map.put("fullName", temp.getString("fullName"));
				// Only 0 and 1 map to a label; other values show none.
				switch (Integer.parseInt(temp.getString("sex"))) {
				case 0:
					map.put("sex", "女");
					break;
				case 1:
					map.put("sex", "男");
					break;
				default:
					map.put("sex", "");
					break;
				}
				// Only 0, 1 and 2 map to a label; other values show none.
				switch (Integer.parseInt(temp.getString("incapableStatus"))) {
				case 0:
					map.put("incapableStatus", "全自理");
					break;
				case 1:
					map.put("incapableStatus", "半自理");
					break;
				case 2:
					map.put("incapableStatus", "不能自理");
					break;
				default:
					map.put("incapableStatus", "");
					break;
				}
				map.put("itemName", temp.getString("itemName"));
				map.put("orderId", temp.getString("orderId"));
				map.put("age", temp.getString("age"));
				map.put("serviceDateStr", temp.getString("serviceDateStr"));
				map.put("serviceDate", temp.getString("serviceDate"));
				map.put("beginTime", temp.getString("beginTime"));
				map.put("totalCount", temp.getString("totalCount"));
				map.put("address", temp.getString("address"));
				map.put("phoneNumber", temp.getString("phoneNumber"));
				if(temp.isNull("patientSituation")){
					map.put("patientSituation", "");
				}else{
					map.put("patientSituation", temp.getString("patientSituation"));
				}
				if(temp.isNull("doctorAdvice")){
					map.put("doctorAdvice", "");
				}else{
					map.put("doctorAdvice", temp.getString("doctorAdvice"));
				}
				if(temp.isNull("distance")){
					map.put("distance", "");
				}else{
					map.put("distance", temp.getString("distance"));
				}
				mListMap.add(map);
			}
			// An empty page ends paging. A short page returns true with isloadFooter true. A full
			// page leaves isloadFooter unchanged from what UpdatePage or earlier pages set.
			if(resultList.length()==0){
				flag=false;
				isloadFooter=false;
			}else if(resultList.length()<pageSize){
				flag=true;
				isloadFooter=true;
			}else{
				flag=true;
			}
		} catch (Exception e) {
			flag=false;
		}
		// The empty text is set on every false result, but mHandler shows the empty view only on
		// page one.
		if(!flag){
			no_data_text.setText("暂无数据");
		}
		return flag;
	}
	/**
	 * Runs off the main thread. It adds the paramedic id, the current page, the page size and
	 * fixed order and parent types to the shared jsonObject, which still holds any filter keys,
	 * then posts it. It reads pageCount when it runs, so it requests whatever page the handler
	 * last set.
	 */
	public class SubmitThread implements Runnable{

		@Override
		public void run() {
			try{
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonObject.put("pageNo", pageCount);
				jsonObject.put("pageSize",pageSize);
				jsonObject.put("orderType","1");
				jsonObject.put("parentId","1");
			    jsonExchange=JsonObjectFactory.HttpPostData(
			    		getResources().getString(R.string.ehutong_url)+"service/order/queryRealOrder"
			    	, jsonObject);	
			   // A true State goes to mHandler; a false State or any exception, including a
			   // detached fragment's getResources, sends 1 to eorrorHandler.
			   if(jsonExchange.State){
					 Message msg = new Message();
					 // arg1 carries the code, but mHandler reads ErrorCode from jsonExchange
					 // directly.
					 msg.arg1 = jsonExchange.ErrorCode;
					 mHandler.sendMessage(msg);
				   }else if(!jsonExchange.State){		   
					   Message msg = new Message();
					   msg.what = 1;	
					   eorrorHandler.sendMessage(msg);
				   }
			}catch(Exception e){
				Message msg = new Message();
				   msg.what = 1;	
				   eorrorHandler.sendMessage(msg);
			}
			 
			
		}
		
	}
	/**
	 * Serves mListMap to the list; the footer is extra and is not counted in getCount. setPosition
	 * and getPosition only store and return mPosition.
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

		/**
		 * Reuses convertView when given and otherwise inflates a row, then fills every field from
		 * the row map, so each key set by UpadteJsonToList must be present. Click listeners are
		 * rebound on each call so they capture this position. An exception is printed and the row
		 * is returned as filled so far.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 加载布局为一个视图
			try {
				servewinfo=new Servewinfo();
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.activity_ecare_hg_reserve_jujia_item, null);
	
				convertView.setTag(holder);
			} 
		    ViewHolder tag = (ViewHolder) convertView.getTag();
		    servewinfo.setName((TextView) convertView.findViewById(R.id.name_text));
			servewinfo.setSex((TextView) convertView.findViewById(R.id.sex_text));
			TextView tv_age=(TextView) convertView.findViewById(R.id.age_text);
			TextView item_text=(TextView) convertView.findViewById(R.id.item_text);
			TextView distance_text=(TextView) convertView.findViewById(R.id.distance_text);
			TextView address_text=(TextView) convertView.findViewById(R.id.address_text);
			TextView start_time_text=(TextView) convertView.findViewById(R.id.start_time_text);
			TextView tv_other=(TextView) convertView.findViewById(R.id.other_text);
			TextView tv_showtime=(TextView) convertView.findViewById(R.id.showtime_text);
			TextView tv_submit=(TextView) convertView.findViewById(R.id.submit_text);
			TextView serviceDate_text=(TextView) convertView.findViewById(R.id.serviceDate_text);
			TextView incapableStatus_text=(TextView) convertView.findViewById(R.id.incapableStatus_text);
			TextView doctor_text=(TextView) convertView.findViewById(R.id.doctor_text);
			servewinfo.getName().setText(mListMap.get(position).get("fullName").toString());
			servewinfo.getSex().setText(mListMap.get(position).get("sex").toString());
			tv_age.setText(mListMap.get(position).get("age").toString()+"岁");
			item_text.setText(mListMap.get(position).get("itemName").toString());
			distance_text.setText("约"+mListMap.get(position).get("distance").toString()+"km");
			address_text.setText(mListMap.get(position).get("address").toString());
		    // Pairs dates two per line: "a,b,c" gives "a、" for i=1, "b\r\n" for i=2 and "c" for
		    // i=3, that is "a、b" then "c" on the next line.
		    String st="";
			String[] lists=mListMap.get(position).get("serviceDateStr").toString().split(",");
			for(int i=1;i<=lists.length;i++){
				if(i%2==0){
					st+=lists[i-1]+"\r\n";
				}else{
					if(i<lists.length)
					st+=lists[i-1]+"、";
					else
					st+=lists[i-1];	
				}
			}
			serviceDate_text.setText(st);
			start_time_text.setText(mListMap.get(position).get("beginTime").toString());
			incapableStatus_text.setText(mListMap.get(position).get("incapableStatus").toString());
			tv_other.setText(mListMap.get(position).get("patientSituation").toString());
			// A non-blank doctorAdvice enables its button, which opens the image pager with that
			// value as the url extra; a blank one leaves the button disabled with the disabled
			// style.
			if(mListMap.get(position).get("doctorAdvice").toString().trim().length()>0){
				doctor_text.setEnabled(true);
				 doctor_text.setBackgroundResource(R.drawable.e_orange_style);
			}else{
				 doctor_text.setEnabled(false);
				 doctor_text.setBackgroundResource(R.drawable.e_button_disable_style);		
			}
			
		    doctor_text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(getActivity(),E_care_HG_ImagePagerActivity.class);
					intent.putExtra("url", mListMap.get(position).get("doctorAdvice").toString());
					startActivity(intent);
				}
			});
			tv_showtime.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemPosition=position;
					showDialogPopupWindow(getListView());
				}
			});
			// Grab: records the row, shows the Dialog and runs orderThread, which reads
			// itemPosition at the time it runs.
			tv_submit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					itemPosition=position;
					Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
					 new Thread(new orderThread()).start();
				}
			});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}
	 
	/**
	 * Shows the service dates of row itemPosition, one per line, in a full-screen focusable popup.
	 * A new PopupWindow is built on each call over the same popupWindow_view, and its listeners
	 * are reassigned each time.
	 */
	private void showDialogPopupWindow(View v) {
		DialogPopupWindow = new PopupWindow(popupWindow_view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		TextView show_text=(TextView) popupWindow_view.findViewById(R.id.show_text);
		String []strings=mListMap.get(itemPosition).get("serviceDateStr").toString().split(",");
		// split drops trailing empty strings, so the array is empty only when the text is nothing
		// but commas; then no popup appears.
		if(strings.length!=0){
			 String serviceDateStr="";
			for(int i=0;i<strings.length;i++){
				if((i+1)%2==0){
					serviceDateStr+=strings[i]+"\n";
				}else{
					serviceDateStr+=strings[i]+"　　　　";
				}
			}
			show_text.setText(mListMap.get(itemPosition).get("serviceDateStr").toString().replaceAll(",", "\n"));	
		DialogPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		popupWindow_view.setFocusable(true); 
		popupWindow_view.setFocusableInTouchMode(true);
		DialogPopupWindow.setFocusable(true);
		// 隐藏弹出窗口
		popupWindow_view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {DialogPopupWindow.dismiss();
						DialogPopupWindow = null;
					}
				});
		// Any key event, down or up, dismisses the popup and sets the field to null; returning
		// false lets the event continue.
		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				DialogPopupWindow.dismiss();
				DialogPopupWindow = null;
				return false;
			}
		});	
	}
	}
  public static class ViewHolder {
		LinearLayout childrenLayout;
	}
  
/***********************************抢单**************************************************/	
  public class orderThread implements Runnable{

		@Override
		public void run() {
			 // Builds its own request body with only the paramedic id and the order id of row
			 // itemPosition, so the filter keys in the shared jsonObject are not sent. Success
			 // goes to orderHandler; failure or any exception sends 1 to eorrorHandler.
			 try{
				 JSONObject jsonObject=new JSONObject();	
				 jsonObject.put("paramedicId", userClass.getParamedicId());
				 jsonObject.put("orderId",mListMap.get(itemPosition).get("orderId").toString());
				 orderjsonExchange=JsonObjectFactory.
			        		HttpPostData(getResources().getString(R.string.ehutong_url)+"service/order/grapOrder", jsonObject);	
				 if(orderjsonExchange.State){
					 Message msg = new Message();
					 msg.what = 1;
					 orderHandler.sendMessage(msg); 
				   }else if(!orderjsonExchange.State){
					 Message msg = new Message();
					 msg.what = 1;
					 eorrorHandler.sendMessage(msg); 
				 }		 
			 }catch(Exception e){
				 Message msg = new Message();
				 msg.what = 1;
				 eorrorHandler.sendMessage(msg);  
			 }
			
		}
		 
	 }
  /*****未认证或请求失败时的提示******/
  final Handler eorrorHandler=new Handler(){
	  @Override
	    public void handleMessage(Message msg) {
	        // Clears isLoading and any pending reload, so a reload asked for during a failed
	        // request is dropped; orderThread failures come here too and clear isLoading as well.
	        // Message 0 shows the not-certified view with the certification link. Message 1 on
	        // page one shows the empty view, and anything else toasts a network error.
	        isLoading=false;
	        reloadPending=false;
	        Dialog.dismiss();
	        if(getActivity()==null) return;
	        refreshableView.finishRefreshing();
	      if(msg.what==0){
	       tab_view.setVisibility(View.GONE);
	       no_data_text.setText("你还没有通过平台认证");
	       	 btn_rz_text.setVisibility(View.VISIBLE);
	       	 no_data_view.setVisibility(View.VISIBLE);
	      }else  if(msg.what==1&&pageCount==1){	   
		       	 tab_view.setVisibility(View.VISIBLE);
		       	 no_data_text.setText("暂无数据");
		       	 btn_rz_text.setVisibility(View.GONE);
		       	 no_data_view.setVisibility(View.VISIBLE);
	      }else { 
	    	  Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
	      }
	        super.handleMessage(msg);
	    }
	};
  
/*****************抢单回调*****************************/
	Handler orderHandler=new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	        // Reports a grab: ErrorCode 0 toasts success and any other code toasts the server's
	        // message; the list is not reloaded.
	        Dialog.dismiss();
	        if(getActivity()==null) return;
	    	if(msg.what==1){
			   if(orderjsonExchange.ErrorCode==0){
	                      Toast.makeText(getActivity(), "抢单成功", Toast.LENGTH_SHORT).show(); 
			   }else {
				   Toast.makeText(getActivity(), orderjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show(); 
			   }
	        }
	    }
	};
}
