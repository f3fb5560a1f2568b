/*
 * Shows a selectable list of the paramedic's saved addresses inside a layout inflated from
 * view_distance. The one-argument constructor reads the stored user from SQLite and starts
 * addressThread, which posts the user's paramedicId to the server's address-list endpoint and then
 * signals cityhandler. The handler parses the reply into two parallel lists and refreshes the
 * adapter. Tapping a row hands the listener that row's encoded value and its display text.
 */
package ui.ExpandTabView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//附近
public class AddressView extends RelativeLayout implements ViewBaseAction
{
	
	
	private ListView mListView;
	private TextAdapter adapter;
	private OnSelectListener mOnSelectListener;
	private String showText = "";
	/**
	 * Assigned by addressThread on its worker thread and read later by cityhandler, so the handler
	 * sees whatever reply the thread last stored.
	 */
	JSONExchange jsonExchange;
	private Context mContext;
	
	private String mDistance;
	
	
	/**
	 * items holds the display text and itemsVaule the encoded value at the same index. cityhandler
	 * appends to both together so positions stay aligned, which the click listener relies on.
	 */
	private List<String> items = new ArrayList<String>();
	private  List<String> itemsVaule = new ArrayList<String>();
	
	
	UserClass userClass;
	CityInfo cityInfo;
	/**
	 * Only this constructor loads the user and starts the fetch; the other two constructors only
	 * inflate the layout.
	 */
	public AddressView(Context context)
	{
		super(context);
		// init runs first so the adapter exists before cityhandler calls notifyDataSetChanged on
		// it.
		init(context);
		
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getContext());
		userClass = sqliteCRUD.query();
		
		CitySqliteCRUD citySqliteCRUD = new CitySqliteCRUD(getContext());
		cityInfo = citySqliteCRUD.query();
		new Thread(new addressThread()).start();
	}

	public AddressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public AddressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public String getShowText()
	{
		return showText;
	}

	private void init(Context context)
	{
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_distance, this, true);
		setBackgroundResource(R.color.mytransparent);

		mListView = (ListView) findViewById(R.id.listView);
		adapter = new TextAdapter(context, items, R.drawable.choose_item_right,
				R.drawable.choose_eara_item_selector);
		adapter.setTextSize(14);
		if (mDistance != null)
		{
			for (int i = 0; i < itemsVaule.size(); i++)
			{
				if (itemsVaule.get(i).equals(mDistance))
				{
					adapter.setSelectedPositionNoNotify(i);
					break;
				}
			}
		}
		mListView.setAdapter(adapter);
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener()
		{

			@Override
			public void onItemClick(View view, int position)
			{
				// Taps made before a listener is set are ignored.
				if (mOnSelectListener != null)
				{
					mOnSelectListener.getValue(itemsVaule
							.get(position),items.get(position));
				}
			}
		});
	}

	@Override
	public void hide()
	{

	}

	@Override
	public void show()
	{

	}

	public interface OnSelectListener
	{
		public void getValue(String value,String showtext);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener)
	{
		mOnSelectListener = onSelectListener;
	}
	/**
	 * Fills the address lists from the server response.
	 */
	Handler cityhandler = new Handler() {
		// Runs on the thread that constructed this view. The message code is not read, so both 0
		// and 1 parse jsonExchange.Message; a parse error is swallowed and keeps the entries added
		// so far. Either way the list is then told of the entries added.
		public void handleMessage(android.os.Message msg) {
			try {
				JSONObject resultObj = new JSONObject(jsonExchange.Message);
				JSONArray resultList = new JSONArray(resultObj.get("result").toString());
				for (int i = 0; i < resultList.length(); i++) {					
					final HashMap<String, Object> map = new HashMap<String, Object>();
					JSONObject temp=(JSONObject)resultList.get(i);
					map.put("address", temp.getString("address"));
					map.put("locationX",temp.getString("locationX"));
					map.put("locationY", temp.getString("locationY"));
				    map.put("cityCode", temp.getString("cityCode"));
				    
					items.add(temp.getString("address"));
					// For address "Park Rd", locationX "120.1", locationY "30.2" and cityCode
					// "330100", the stored value is "Park Rd-120.1-30.2-330100", while "Park Rd"
					// is the text shown in the row.
					itemsVaule.add(temp.getString("address")+"-"+temp.getString("locationX")+"-"+temp.getString("locationY")+
							"-"+temp.getString("cityCode"));	
				}
				
			} catch (Exception e) {
				

			}
			adapter.notifyDataSetChanged();
		}
	};

	public class addressThread implements Runnable {
		public void run() {
			try   
			{    		  
				JSONObject jsonObject = new JSONObject();
				// userClass comes from the SQLite query in the one-argument constructor.
				jsonObject.put("paramedicId", userClass.getParamedicId());
				jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/item/address/list", jsonObject);
				// A true State sends code 0 and a false one sends code 1. An exception while
				// building or posting the request also sends 1.
				if(jsonExchange.State)
				{
					cityhandler.sendEmptyMessage(0);
				}
				else if (!jsonExchange.State)
	            {
					cityhandler.sendEmptyMessage(1);
				}
			}
			catch(Exception e)
			{
				cityhandler.sendEmptyMessage(1); 
			}
		}
	}

}
