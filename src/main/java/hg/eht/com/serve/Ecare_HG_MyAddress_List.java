/*
 * Shows the signed-in user's saved service addresses and lets them add one, edit one, or pick one
 * as the default, which is handed back to the calling screen. Each server call runs on its own
 * worker thread and stores its reply in a shared field. On success the worker posts a code to
 * mHandler, which redraws the list, reports the add or edit, or returns the chosen address. On
 * failure it posts to handler, which shows the timeout popup whose retry button reloads the list.
 * The first list load waits for the window to gain focus, so the loading popup has a laid-out
 * anchor view.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;

import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.RefreshableView;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_MyAddress_List extends E_caer_Hg_ListActivity {
	// 我的服务地址列表
	private RefreshableView refreshableView;
	private int mPosition;// 当前编辑地址
	private LocationClient mLocClient;
	private LinearLayout no_data_view;
	private String Oncityname;
	/**
	 * Row index of the address being made default; the item click sets it before starting
	 * MRSubmitThread, which reads the row's fields through it.
	 */
	private int numbur;
	/**
	 * Address text of the row being made default, returned to the caller once the server accepts
	 * the change (handler case 4).
	 */
	private String address;

	/**
	 * Replaced wholesale by UpadteJsonToList on the main thread. MRSubmitThread reads it from a
	 * worker thread using the index in numbur.
	 */
	private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
	/**
	 * Reply from the list request or the set-default request, written by whichever worker ran
	 * last; mHandler cases 0 and 4 and UpadteJsonToList read it.
	 */
	private JSONExchange jsonExchange;
	/**
	 * Reply from the add or edit request; mHandler cases 2 and 3 read it.
	 */
	private JSONExchange EDITjsonExchange;
	private UserClass userClass;
	private ListView listView;
	/**
	 * Request codes for the address search screen, so onActivityResult can tell an edit of row
	 * mPosition from a new address.
	 */
	final int EDIT_Y = 10;  //修改地址
	final int EDIT_N = 20;  //添加地址

	private MyAdapter myAdapter = new MyAdapter();
	/**
	 * Request body shared between onActivityResult, which fills it, and AddThread or EditThread,
	 * which post it. It is one object kept for the whole activity, not rebuilt for each request.
	 */
	private JSONObject jsonEdit = new JSONObject();
	/**
	 * Its null state doubles as a "first load not started" flag for onWindowFocusChanged.
	 */
	private loadingDiaLogPopupwindow mDialog = null;
	private loadingTimeoutPopupwindow mTimeout;
	/**
	 * Default that onCreate replaces with a shortened name from the stored city record; it is
	 * passed to the search screen only when adding.
	 */
	private String cityName = "上海";
	private CityInfo cityInfo;
	private boolean isFirstLoc = true;// 是否首次定位
    private double Lat = 0;    //纬度
    private double Lng = 0;   //经度
    private LatLng geolat = null;
    /**
     * Overwritten in onCreate from the stored city record and sent as the city of every newly
     * added address.
     */
    private String cityCode = "310100";
    private boolean frist = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_myaddress_list_head);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		userClass = sqliteCRUD.query();
		no_data_view = (LinearLayout) findViewById(R.id.no_data_view);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		CitySqliteCRUD citySqliteCRUD1 = new CitySqliteCRUD(getApplication());
		cityInfo = citySqliteCRUD1.query();
		// Splitting on the empty pattern breaks the name into single pieces; the first two are
		// joined into the short name given to the search screen.
		String[] info = cityInfo.getCityName().split("");
        cityName = info[0] + info[1];
		cityCode = cityInfo.getCitycode();
		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						new Thread(new SubmitThread()).start();
					}
				}, 0);
		init();
		findViewById(R.id.back_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.btn_add).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The add screen opens only while fewer than 5 addresses are loaded; at 5
						// or more a toast is shown instead.
						if (mListMap.size() < 5) {
							Intent intent = new Intent(Ecare_HG_MyAddress_List.this,
									Ecare_HG_Activity_PoiSearch.class);
							intent.putExtra("cityName", cityName);
							startActivityForResult(intent, EDIT_N);
						} else {
							Toast.makeText(getApplication(), "最多添加5个地址",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Points the failure handler at a bare Handler, so failure messages a worker sends after
		// this do nothing instead of touching popups and views.
		handler = new Handler();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen directly, without a result, and reports the key as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs the first load once: after mDialog is created, later focus gains skip this. With no
		// connection mDialog stays null, so the next focus gain tries again.
		if (hasFocus && mDialog == null) {
			if (JsonObjectFactory.isHttpConnected(this,
					findViewById(R.id.title_list))) {
				mDialog = new loadingDiaLogPopupwindow(
						this);
				mTimeout = new loadingTimeoutPopupwindow(
						this, updateListener);
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}

		}
	}

	public void init() {
		try {
			listView = getListView();
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.background_gary)));// 设置分割线的颜色
			listView.setDividerHeight(20);
			setListAdapter(myAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stored before the thread starts, because MRSubmitThread reads the row
					// through numbur.
					numbur = position;
					// Rows already flagged "1" are the default, so only other rows trigger the
					// request.
					if (!mListMap.get(position).get("isFlag").toString()
							.equals("1")) {
						address = mListMap.get(position).get("address")
								.toString();
						new Thread(new MRSubmitThread()).start();
					} else {
						Toast.makeText(getApplication(), "本条数据已是默认地址",
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			// Created on the main thread, so the views and toasts touched here run there even
			// though workers send the messages. Codes: 0 list loaded, 2 added, 3 edited, 4 default
			// set.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Every outcome first clears the loading and timeout popups and ends any
					// pull-to-refresh in progress.
					if (mDialog != null) mDialog.dismiss();
					if (mTimeout != null) mTimeout.dismiss();
					refreshableView.finishRefreshing();
					switch (msg.what) {
					case 0:
						// Both branches redraw, because UpadteJsonToList has already replaced
						// mListMap even when it returns false.
						if (jsonExchange.ErrorCode == 0) {
							if (UpadteJsonToList()) {
								myAdapter.notifyDataSetChanged();
							} else {
								myAdapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Ecare_HG_MyAddress_List.this,
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 2: // 添加
						if (EDITjsonExchange.ErrorCode == 0) {
							Toast.makeText(Ecare_HG_MyAddress_List.this, "添加服务地址成功",
									Toast.LENGTH_SHORT).show();
							new Thread(new SubmitThread()).start();
						} else {
							Toast.makeText(Ecare_HG_MyAddress_List.this,
									EDITjsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						break;
					case 3: // 修改
						if (EDITjsonExchange.ErrorCode == 0) {
							Toast.makeText(Ecare_HG_MyAddress_List.this, "修改服务地址成功",
									Toast.LENGTH_SHORT).show();
							new Thread(new SubmitThread()).start();
						} else {
							Toast.makeText(Ecare_HG_MyAddress_List.this,
									EDITjsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						new Thread(new SubmitThread()).start();
						break;
					// On success the chosen address goes back to the caller as the "address" extra
					// with RESULT_OK, and this screen closes.
					case 4: // 默认地址
						if (jsonExchange.ErrorCode == 0) {
							Intent intent = new Intent();
							intent.putExtra("address", address);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(Ecare_HG_MyAddress_List.this,
									jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
									.show();
						}
						break;

					default:
						break;
					}
				}

			};
		} catch (Exception p) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK leads to a request; a cancelled search leaves the list and server
		// unchanged.
		switch (resultCode) {
		case RESULT_OK:
			try {
				jsonEdit.put("paramedicId", userClass.getParamedicId());
				jsonEdit.put("address", data.getStringExtra("address"));
				jsonEdit.put("locationX", data.getStringExtra("locationX"));
				jsonEdit.put("locationY", data.getStringExtra("locationY"));
				// The same body is used for both requests; only id, cityCode and isFlag depend on
				// whether this was an edit or an add.
				switch (requestCode) {
				case EDIT_Y:
					// mPosition was set by the row's edit button just before the search screen
					// opened, so the edited row keeps its server id and city. The edit also marks
					// it as default ("1").
					jsonEdit.put("id", mListMap.get(mPosition).get("id").toString());
					jsonEdit.put("cityCode", mListMap.get(mPosition).get("cityCode").toString());
					jsonEdit.put("isFlag" , "1");
					new Thread(new EditThread()).start(); 
					break;
				case EDIT_N:
					// New addresses take the city code from the locally stored city, not from the
					// search result.
					jsonEdit.put("cityCode", cityCode);
					new Thread(new AddThread()).start(); 
					break;
				}
				// The list reload starts alongside the add or edit thread, not after it. The
				// success handler for cases 2 and 3 then reloads again once the change is
				// confirmed.
				new Thread(new SubmitThread()).start();
			} catch (Exception e) {			}
			break;
		default:
			break;
		}
	}

	/**
	 * Retry action given to the timeout popup: if a connection is available, it shows the loading
	 * popup again and reloads the list.
	 */
	View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_MyAddress_List.this,
					findViewById(R.id.title_list))) {
				mDialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SubmitThread()).start();
			}
		}
	};

	/**
	 * Rebuilds mListMap from the list reply, whose "result" entry holds an array of address
	 * objects, and copies seven string fields from each. It shows the no-data view for an empty
	 * array. It returns true only when at least one row was read; a parse error returns false and
	 * may leave a partly filled list.
	 */
	private boolean UpadteJsonToList() {
		boolean flag = false;
		try {
			// A new list object, not a clear(), so a worker holding the old list keeps seeing its
			// old rows.
			mListMap = new ArrayList<HashMap<String, Object>>();
			JSONObject resultObj = new JSONObject(jsonExchange.Message);
			JSONArray resultList = new JSONArray(resultObj.get("result").toString());
			if (resultList.length() == 0) {
				no_data_view.setVisibility(View.VISIBLE);
			} else {
				no_data_view.setVisibility(View.GONE);
			}
			for (int i = 0; i < resultList.length(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				JSONObject temp = (JSONObject) resultList.get(i);
				map.put("id", temp.getString("id"));
				map.put("paramedicId", temp.getString("paramedicId"));
				map.put("address", temp.getString("address"));
				map.put("locationX", temp.getString("locationX"));
				map.put("locationY", temp.getString("locationY"));
				map.put("cityCode", temp.getString("cityCode"));
				map.put("isFlag", temp.getString("isFlag"));
				mListMap.add(map);
			}
			setListAdapter(myAdapter);
			// An empty array, for example, returns false with no_data_view visible and an empty
			// adapter.
			if (resultList.length() == 0) {
				flag = false;
			} else {
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Inflates the no-data layout into a full-screen, non-focusable popup and shows it below the
	 * view v.
	 */
	private void NoEvaluatePopupwindow(View v) {
		View popupWindow_view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.activity_popupwindow_my_address_no_data, null);
		PopupWindow ARPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
		ARPopupWindow.setContentView(popupWindow_view);
		ARPopupWindow.showAsDropDown(v);
	}

	/**
	 * Reads mListMap directly, so every redraw reflects whatever list UpadteJsonToList last
	 * assigned. setPosition and getPosition share the activity's mPosition.
	 */
	class MyAdapter extends BaseAdapter {
		
		public void setPosition(int position){
			mPosition = position;
		}
		
		public int getPosition(){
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
			// Rows carry no stable id; the list is identified by position only.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			try {

				// Recycled row views are reused, so each visible part is set explicitly on every
				// call.
				if (convertView == null) {
					convertView = LayoutInflater.from(Ecare_HG_MyAddress_List.this)
							.inflate(R.layout.activity_ecare_hg_my_address_item,
									null);
				}
			    TextView view = (TextView)convertView.findViewById(R.id.item_name_text);
				TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				
				// The default marker must be shown or hidden on every call, because a recycled
				// view may still show it from an earlier default row.
				if (mListMap.get(position).get("isFlag").toString().equals("1")) {
					frist = true;
					convertView.findViewById(R.id.md_bg).setVisibility(View.VISIBLE);					
				}else{
					convertView.findViewById(R.id.md_bg).setVisibility(View.GONE);
				}

				// The listener is reattached on every call, so a recycled view's button captures
				// this call's position and not the one it was first built for.
				convertView.findViewById(R.id.btn_edit).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try{
									setPosition(position);
									Intent intent = new Intent(Ecare_HG_MyAddress_List.this,
											Ecare_HG_Activity_PoiSearch.class);
									startActivityForResult(intent, EDIT_Y);
								}catch(Exception e){}
							}
						});
				tv_address.setText(mListMap.get(position).get("address").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	// 获取服务地址列表
	public class SubmitThread implements Runnable {
		/**
		 * Fetches the list for the current user. A reply with State true goes to mHandler as code
		 * 0; a false State or any exception goes to the failure handler.
		 */
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("paramedicId", userClass.getParamedicId());

				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/item/address/list", jsonObject);
				if (jsonExchange.State == true) {
					mHandler.sendEmptyMessage(0);
				} else if (jsonExchange.State != true) {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	// 提交添加服务地址
	public class AddThread implements Runnable {
		@Override
		public void run() {
			try {
				// Posts jsonEdit as filled by onActivityResult; success becomes mHandler code 2.
				EDITjsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/item/address/add", jsonEdit);
				if (EDITjsonExchange.State == true) {
					mHandler.sendEmptyMessage(2);
				} else if (EDITjsonExchange.State != true) {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	// 提交编辑服务地址
	public class EditThread implements Runnable {
		@Override
		public void run() {
			try {
				// Same flow as AddThread against the update endpoint; success becomes mHandler
				// code 3.
				EDITjsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/item/address/update", jsonEdit);
				if (EDITjsonExchange.State == true) {
					mHandler.sendEmptyMessage(3);
				} else if (EDITjsonExchange.State != true) {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	// 设为默认地址
	public class MRSubmitThread implements Runnable {
		/**
		 * Resends the whole row at index numbur to the update endpoint with isFlag "1", so the
		 * server stores it unchanged except for becoming the default.
		 */
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("paramedicId", userClass.getParamedicId());

				jsonObject.put("address",
						mListMap.get(numbur).get("address").toString());
				jsonObject.put("locationY",
						mListMap.get(numbur).get("locationY").toString());
				jsonObject.put("locationX",
						mListMap.get(numbur).get("locationX").toString());
				jsonObject.put("id", mListMap.get(numbur).get("id").toString());
				jsonObject.put("cityCode",
						mListMap.get(numbur).get("cityCode").toString());
				jsonObject.put("isFlag", "1");
				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/item/address/update", jsonObject);
				if (jsonExchange.State == true) {
					mHandler.sendEmptyMessage(4);
				} else if (jsonExchange.State != true) {
					// The failure handler ignores msg.what, so an empty message has the same
					// effect as the code 1 the other workers send.
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		}
	}

	// 请求失败时显示超时提示
	Handler handler = new Handler() {
		// Failure path for every request: clears the loading popup and refresh state, then
		// re-shows the timeout popup.
		public void handleMessage(Message msg) {
			if (mDialog != null) mDialog.dismiss();
			refreshableView.finishRefreshing();
			// mTimeout exists only after the first load started in onWindowFocusChanged; before
			// that, a failure shows no retry popup.
			if (mTimeout != null) {
				mTimeout.dismiss();
				mTimeout.showAsDropDown(findViewById(R.id.title_list));
			}
			super.handleMessage(msg);
		};
	};

}
