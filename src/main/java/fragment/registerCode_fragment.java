/*
 * Shows a calendar and, for the chosen day, a list of the paramedic's order tasks, each with a
 * button to start service and an icon to place a phone call. A day pick (or, at startup, the
 * stored paramedic id) starts TaskSubmitThread, which posts the query off the UI thread and stores
 * the reply in orderjsonExchange. TaskmHandler then refills mListMap, the list MyListAdapter reads
 * directly. Starting service and calling both record the row in mPosition and open a confirm
 * popup. On confirm, orderThread posts the start request and mHandler re-runs the day query so the
 * row's status refreshes.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.ParentsFragment.E_caer_Hg_ListFragment;

import hg.eht.com.serve.Ecaer_HG_Selected_QC;
import hg.eht.com.serve.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.CalendarView;
import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;

// 登记码
public class registerCode_fragment extends E_caer_Hg_ListFragment implements View.OnClickListener,OnWheelChangedListener {
    private CalendarView calendar;
    private TextView calendarCenter;
    private SimpleDateFormat format;
    private MyListAdapter adapter;        //声明自定义适配器
    /**
     * Reply to the start-service request; written by orderThread before it sends its message, then
     * read by mHandler on the UI thread.
     */
    JSONExchange jsonExchange;
    AlertPopupwindow alert;
    UserClass userClass;
    private HashMap<String, Object> map;
    /**
     * Reply to the day query; set on the worker thread before TaskmHandler is messaged, so the
     * handler always sees the reply that belongs to that message.
     */
    JSONExchange orderjsonExchange;
    /**
     * Row index chosen by the start button or the call icon; orderThread and callphoneListener
     * read it after the confirm popup, so it must be set before the popup opens.
     */
    private int mPosition;
    String str;
    LinearLayout no_data;
    protected String mCurrentProviceName;
    protected String mCurrentCityName;
    private WheelView mViewProvince, mViewCity, mViewDistrict;
    protected String[] mProvinceDatas;
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
    protected String mCurrentDistrictName = "";
    protected String mCurrentZipCode = "";
    /**
     * Selected day as yyyy-MM-dd, sent as scheduleDate; it stays empty for the first query started
     * from onActivityCreated.
     */
    String data="";
    private TextView tv;

    /**
     * Backing rows for the list; MyListAdapter reads this list instead of ArrayAdapter's own
     * storage, so rows are changed here and then notifyDataSetChanged is called.
     */
    private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();     //声明HashMap的一个ArrayList

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_ecare_hg_register_code, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        no_data = (LinearLayout) getView().findViewById(R.id.no_data);
        // Placeholder stays visible until a query returns at least one row.
        no_data.setVisibility(View.VISIBLE);
        serveSqliteCRUD sqliteHelper = new serveSqliteCRUD(getActivity());
        // User record from the local SQLite helper; its paramedic id and grab status decide
        // whether queries run.
        userClass = sqliteHelper.query();
        // Adapter is built before init and before any query, because TaskmHandler uses it as soon
        // as a reply arrives.
        adapter = new MyListAdapter(getActivity(), R.layout.orderinfi_item); //适配器对象的初始化
        init();
        // With no paramedic id no request is sent, so the list stays empty and the placeholder
        // stays shown.
        if(userClass.getParamedicId()!=null){
            Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
            new Thread(new TaskSubmitThread()).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Confirm action of the start-service popup; the network call runs on a new thread and its
     * result comes back through mHandler.
     */
    private View.OnClickListener startServeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Thread(new orderThread()).start();
        }
    };

    /**
     * Moving the city wheel rebuilds the district wheel; moving the district wheel updates the
     * current district name and its zip code from the lookup maps.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mViewCity) {
            updateAreas();
        } else if (wheel == mViewDistrict) {
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
        }
    }

    // 改变城市
    private void updateAreas() {
        // The district list is looked up by city name, e.g. item 2 of the current province's city
        // array gives a name, and that name keys mDistrictDatasMap.
        int pCurrent = mViewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
        String[] areas = mDistrictDatasMap.get(mCurrentCityName);

        // A city with no districts gets one empty entry, so the district wheel still has an item
        // to select at index 0.
        if (areas == null) {
            areas = new String[]{""};
        }
        mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), areas));
        mViewDistrict.setCurrentItem(0);
    }

    /**
     * 处理按日期查询订单任务的结果
     */
    Handler TaskmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every path in TaskSubmitThread sends a message, so the progress Dialog shown before
            // the thread starts is always dismissed here.
            Dialog.dismiss();
            try {
                // what 1 means the HTTP call completed; ErrorCode then tells whether the server
                // accepted the query.
                if (msg.what == 1) {
                    //这里回来的是一个集合
                    if (orderjsonExchange.ErrorCode == 0) {
                        // The reply body is JSON whose "result" holds the task array; it goes
                        // through toString so it is parsed as an array whatever form get returns.
                        JSONObject jsonobject = new JSONObject(orderjsonExchange.Message);
                        Object oderinfo = jsonobject.get("result");
                        String ss = oderinfo.toString();
                        JSONArray jsonArray = new JSONArray(ss);
                        int iSize = jsonArray.length();
                        // Clears the list by removing its own elements, and notifies at once so
                        // the view never draws rows that were dropped.
                        mListMap.removeAll(mListMap);
                        adapter.notifyDataSetChanged();
                        if (iSize != 0) {
                            no_data.setVisibility(View.GONE);
                        } else {
                            no_data.setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < iSize; i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            map = new HashMap<String, Object>();
                            // Each missing or null field is stored as the placeholder "未知", so
                            // getView's toString calls never meet a null value.
                            if (!jsonObj.isNull("fullName")) {
                                map.put("fullName", jsonObj.getString("fullName"));
                            } else {
                                map.put("fullName", "未知");
                            }
                            if (!jsonObj.isNull("orderStatus")) {
                                map.put("orderStatus", jsonObj.getString("orderStatus"));
                            } else {
                                map.put("orderStatus", "未知");
                            }
                            if (!jsonObj.isNull("address")) {
                                map.put("address", jsonObj.getString("address"));
                            } else {
                                map.put("address", "未知");
                            }
                            if (!jsonObj.isNull("hospitalName")) {
                                map.put("hospitalName", jsonObj.getString("hospitalName"));
                            } else {
                                map.put("hospitalName", "未知");
                            }
                            if (!jsonObj.isNull("beginTime")) {
                                map.put("beginTime", jsonObj.getString("beginTime"));
                            } else {
                                map.put("beginTime", "未知");
                            }
                            if (!jsonObj.isNull("phoneNumber")) {
                                map.put("phoneNumber", jsonObj.getString("phoneNumber"));
                            } else {
                                map.put("phoneNumber", "未知");
                            }
                            if (!jsonObj.isNull("itemName")) {
                                map.put("itemName", jsonObj.getString("itemName"));
                            } else {
                                map.put("itemName", "未知");
                            }
                            if (!jsonObj.isNull("orderId")) {
                                map.put("orderId", jsonObj.getString("orderId"));
                            } else {
                                map.put("orderId", "未知");
                            }
                            mListMap.add(map);              //分别为每一个界面标签赋值，并且把它加到Listmap中去
                        }
                        // Attaching the adapter again on every reply is harmless, because it is
                        // the same instance over the same mListMap.
                        setListAdapter(adapter);              //设置适配器
                        adapter.notifyDataSetChanged();          //如果JSON值改变了，那么要调用这个函数实时更新
                    } else {
                        Toast.makeText(getActivity(), orderjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Posts paramedicId and the selected day to the task query endpoint; every outcome sends
     * TaskmHandler a message, 1 on a completed call and 2 on failure.
     */
    public class TaskSubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                Message msg = new Message();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                jsonObject.put("scheduleDate", data);
                orderjsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/queryOrderTaskByDate", jsonObject);
                if (orderjsonExchange.State) {
                    msg.what = 1;
                    TaskmHandler.sendMessage(msg);
                } else if (orderjsonExchange.State == false) {
                    msg.what = 2;
                    TaskmHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                // Any failure, including JSON building or the HTTP call throwing, reports as what
                // 2, which shows the generic network-error toast.
                Message msg = new Message();
                msg.what = 2;
                TaskmHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only btn_confirm is handled; it closes the hosting activity.
        switch (v.getId()) {
            case R.id.btn_confirm:
                getActivity().finish(); // 返回上一个Activitys
                break;
        }
    }

    /**
     * Creates the progress popup, date format, calendar and start-service handler; it needs the
     * fragment's view, so it runs from onActivityCreated, after onCreateView.
     */
    protected void init() {
        Dialog = new MainDiaLogPopupwindow(getActivity());
        format = new SimpleDateFormat("yyyy-MM-dd");
        calendar = (CalendarView) getView().findViewById(R.id.calendar);// 获取日历控件对象
        calendarCenter = (TextView) getView().findViewById(R.id.calendarCenter);// 获取显示年月布局
        try {
            // The calendar's start month is fixed by a literal date; a parse failure is only
            // logged and leaves the calendar at its own default.
            Date date = format.parse("2015-01-01");// 设置开始日期
            calendar.setCalendarData(date); // 设置日历日期
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // getYearAndmonth is split on "-", so a value of the form year-month puts the year in
        // ya[0] and the month in ya[1] for the header.
        String[] ya = calendar.getYearAndmonth().split("-");
        calendarCenter.setText(ya[0] + "年  " + ya[1] + "月");// 初始化顶部年月
        calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

            @Override
            public void OnItemClick(Date selectedStartDate,
                                    Date selectedEndDate, Date downDate) {
                // The tapped start date is stored before the thread starts, so the request carries
                // that day.
                data = format.format(selectedStartDate); //获取点击日期的时间
                // Only a grab status of "1" queries that day's tasks; any other status opens the
                // Ecaer_HG_Selected_QC screen instead.
                if(userClass.getGrabsingleStatus().equals("1")) {
                    Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
                    new Thread(new TaskSubmitThread()).start();
                }else
                {
                    Intent intent=new Intent(getActivity(),Ecaer_HG_Selected_QC.class);
                    startActivity(intent);
                }

            }
        });
        // Receives orderThread's result: 0 means the call completed, and 1 covers both a failed
        // call and an exception.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // alert is the confirm popup that started orderThread; every path of that thread
                // sends a message, so it is always closed here. A tab left while the request ran
                // has no activity to show the result in, so nothing more is done then.
                alert.dismiss();
                if (!isAdded()) {
                    return;
                }
                switch (msg.what) {
                    case 0:
                        // On success the same day is queried again, so the started order comes
                        // back with its new status and loses its start button.
                        if (jsonExchange.ErrorCode == 0) {
                            Dialog.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.TOP, 0, 0);
                            new Thread(new TaskSubmitThread()).start();
                            Toast.makeText(getActivity(), "开始服务成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        Toast.makeText(getActivity(), "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }
    /**
     * 提交开始服务任务到后台
     */
    public class orderThread implements Runnable {
        @Override
        public void run() {
            // The message is created before the try, so the catch block sends the same object with
            // what 1.
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                // Reads the order id of the row recorded in mPosition when the start button was
                // tapped.
                jsonObject.put("orderId", mListMap.get(mPosition).get("orderId").toString());
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/paramedicStartOrder", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } else {
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception ex) {
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * 自定义的适配器
     */
    public class MyListAdapter extends ArrayAdapter<Object> {
        int mTextViewResourceID = 0;

        private Context mContext;
        public MyListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            mContext = context;
        }

        //返回数目
        public int getCount() {
            return mListMap.size();
        }

        //本类的所有条目是否有效
        public boolean areAllItemsEnabled() {
            // Tells the ListView that rows are not all enabled, so it checks each row through
            // isEnabled.
            return false;
        }

        //获取内容
        public Object getItem(int position) {
            return mListMap.get(position);
        }

        //获取ID
        public long getItemId(int position) {
            // Row ids are simply positions, so they change whenever the list is refilled.
            return position;
        }

        //获取视图
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                if (convertView == null) {
                    // Recycled rows are reused as given; only a missing row is inflated, with no
                    // parent.
                    convertView = LayoutInflater.from(mContext).inflate(mTextViewResourceID, null);
                }
                TextView type = (TextView) convertView.findViewById(R.id.type);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView phone = (TextView) convertView.findViewById(R.id.phone);
                TextView adress = (TextView) convertView.findViewById(R.id.adress);
                TextView status = (TextView) convertView.findViewById(R.id.status);
                TextView time = (TextView) convertView.findViewById(R.id.time);
                Button start_fw = (Button) convertView.findViewById(R.id.start_fw);
                type.setText(mListMap.get(position).get("itemName").toString());
                name.setText(mListMap.get(position).get("fullName").toString());
                phone.setText(mListMap.get(position).get("phoneNumber").toString());
                // For the item type "陪诊" the row shows the hospital name; every other type shows
                // the address. Both pass through FileUtil.ToSBC.
                if(mListMap.get(position).get("itemName").toString().equals("陪诊")){
                    adress.setText(FileUtil.ToSBC(mListMap.get(position).get("hospitalName").toString()));
                }
                else
                {
                    adress.setText(FileUtil.ToSBC(mListMap.get(position).get("address").toString()));
                }
                time.setText(mListMap.get(position).get("beginTime").toString());
                String str = mListMap.get(position).get("orderStatus").toString();
                RelativeLayout view = (RelativeLayout) convertView.findViewById(R.id.aaa);
                // Status codes map to labels, and only code 2 makes the action layout visible;
                // e.g. "2" shows "未服务" with the start area, while "3" shows "服务中" with it hidden.
                // A non-numeric status throws here and is caught below, leaving the row's earlier
                // fields set.
                switch (Integer.parseInt(str)) {
                    case -11:
                        view.setVisibility(View.GONE);
                        status.setText("已取消");
                        break;
                    case -10:
                        view.setVisibility(View.GONE);
                        status.setText("已取消");
                        break;
                    case -9:
                        view.setVisibility(View.GONE);
                        status.setText("退款成功");
                        break;
                    case -8:
                        view.setVisibility(View.GONE);
                        status.setText("已驳回退款申请");
                        break;
                    case -7:
                        view.setVisibility(View.GONE);
                        status.setText("平台介入");
                        break;
                    case -6:
                        view.setVisibility(View.GONE);
                        status.setText("已取消");
                        break;
                    case -5:
                        view.setVisibility(View.GONE);
                        status.setText("退款成功");
                        break;
                    case -4:
                        view.setVisibility(View.GONE);
                        status.setText("拒绝退款");
                        break;
                    case -3:
                        view.setVisibility(View.GONE);
                        status.setText("审核退款");
                        break;
                    case -2:
                        view.setVisibility(View.GONE);
                        status.setText("已取消");
                        break;
                    case -1:
                        view.setVisibility(View.GONE);
                        status.setText("已取消");
                        break;
                    case 1:
                        view.setVisibility(View.GONE);
                        status.setText("待支付");
                        break;
                    case 2:
                        view.setVisibility(View.VISIBLE);
                        status.setText("未服务");
                        break;
                    case 3:
                        view.setVisibility(View.GONE);
                        status.setText("服务中");
                        break;
                    case 4:
                        view.setVisibility(View.GONE);
                        status.setText("已完成");
                        break;
                    case 5:
                        view.setVisibility(View.GONE);
                        status.setText("已完成");
                        break;
                    default:
                        view.setVisibility(View.GONE);
                        status.setText("其它");
                        break;
                }
                // The status is read again at click time, so only a row still at status 2 opens
                // the start confirm.
                start_fw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Integer.parseInt(mListMap.get(position).get("orderStatus").toString()) == 2) {
                            mPosition = position;
                            alert = new AlertPopupwindow(getActivity(), startServeListener, "确认开始服务吗？");
                            alert.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.CENTER, 0, 0);
                        }
                    }
                });
                ImageView call_phone = (ImageView) convertView.findViewById(R.id.call_phone);
                call_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Records the row so callphoneListener dials that row's number after
                        // confirmation.
                        mPosition = position;
                        alert = new AlertPopupwindow(getActivity(), callphoneListener, "确认拨打此号码吗？");
                        alert.showAtLocation(getActivity().findViewById(R.id.bottomRg), Gravity.CENTER, 0, 0);


                    }
                });
            } catch (Exception ex) {
                // Any error while filling a row is only logged; the row is returned as far as it
                // was filled.
                ex.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Closes the confirm popup, then dials the recorded row's number at once with ACTION_CALL,
     * which needs the CALL_PHONE permission.
     */
    private View.OnClickListener callphoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alert.dismiss();
            String phone = mListMap.get(mPosition).get("phoneNumber").toString();
            Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(phoneIntent);
        }
    };

}
