/*
 * Shows a care worker's order tasks on a calendar and lets the worker start a service, call the
 * client, or review and answer a refund request. When the window first gains focus, two background
 * threads start. One loads the initial task list (TaskSubmitThread to TaskmHandler). The other
 * loads the worker's verification status (saveThread to rzHandler), which decides whether the
 * calendar can be used. Picking a date reloads the list through queryOrderSubmitThread. Row
 * buttons start orderThread, or ShorderThread for refund-pending rows, whose answer opens a refund
 * popup whose buttons run the refuse and confirm threads. The threads store their responses in the
 * shared fields jsonExchange or orderjsonExchange and post a message code to one of three
 * handlers, which read that field on the main thread and update the views.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_ListActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.CalendarView;
import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;

/**
 * The activity is its own click listener for the back button and for the refund popup's buttons.
 * It is also the wheel-change listener for the region pickers, so both onClick and onChanged sort
 * events by comparing view ids or wheel references.
 */
public class E_caer_Hg_Current_TaskActivity
        extends E_caer_Hg_ListActivity
        implements
        View.OnClickListener, OnWheelChangedListener {

    private CalendarView calendar;
    private RelativeLayout back_button;
    /**
     * The yyyy-MM-dd pattern is used both to parse the seed date given to the calendar and to
     * format the picked date that is sent as scheduleDate.
     */
    private SimpleDateFormat format;
    /**
     * The adapter is created once in onCreate and re-attached with setListAdapter after each
     * successful load. It reads mListMap directly instead of keeping its own copy of the rows.
     */
    private MyListAdapter adapter;
    /**
     * go_rz stays hidden until rzHandler reports status 0 or 2. start_tv is only relabelled in
     * those two cases. calendarCenter shows the calendar's current year and month.
     */
    private TextView go_rz, start_tv, tv, calendarCenter;
    /**
     * The no-data panel is visible from creation and is hidden only when a loaded list has at
     * least one row.
     */
    private LinearLayout no_data;
    /**
     * Holds the most recent confirmation popup, so that mHandler and callphoneListener can dismiss
     * it after the popup's listener has run.
     */
    private AlertPopupwindow alert;
    /**
     * Filled from the launching intent's "orderTask" extra and handed to the calendar before its
     * data is seeded.
     */
    private List<String> taskInfos;
    // 地区插件
    private WheelView mViewCity;
    private WheelView mViewDistrict;
    private WheelView mViewProvince;
    protected String[] mProvinceDatas;
    /**
     * mCitisDatasMap maps a province name to its city names, mDistrictDatasMap maps a city name to
     * its district names, and mZipcodeDatasMap maps a district name to its zip code. The wheels'
     * current item indexes are used as indexes into these arrays.
     */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
    protected String mCurrentProviceName;
    protected String mCurrentCityName;

    /**
     * The district name and zip code start empty and change only when the district wheel moves.
     */
    protected String mCurrentDistrictName = "";
    protected String mCurrentZipCode = "";
    private HashMap<String, Object> map;
    private UserClass userClass;
    /**
     * jsonExchange is written by orderThread, saveThread, ShorderThread and both refund threads,
     * and is read by the handler each of them messages. orderjsonExchange is written only by the
     * two list-loading threads and read only by TaskmHandler cases 1 and 3.
     */
    private JSONExchange jsonExchange, orderjsonExchange;
    /**
     * The refund popup is null until it is first shown, and is set back to null when its content
     * is touched.
     */
    private PopupWindow ARPopupWindow;
    /**
     * Holds the last picked date. Every queryOrderSubmitThread sends it, including the reloads
     * started after a refund action and by the refund-row button, so those reload the date that
     * was last picked.
     */
    private String data = "";
    /**
     * These two images page the calendar back and forward by one month each.
     */
    private ImageView jiaimg, jianimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_register_code);
        no_data = (LinearLayout) findViewById(R.id.no_data);
        // The no-data panel is shown before any request runs, so an empty screen is never left
        // blank while the first load is pending.
        no_data.setVisibility(View.VISIBLE);

        // The stored user is read once from the local database. Its paramedicId is sent by every
        // list and status request, and those threads only start from onWindowFocusChanged, after
        // this assignment.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
        userClass = sqliteCRUD.query();

        // The adapter is built with the row layout but is not attached to the list until
        // TaskmHandler has parsed a successful response.
        adapter = new MyListAdapter(this, R.layout.orderinfi_item);
        init();
    }

    @SuppressWarnings("deprecation")
    protected void init() {
        jiaimg = (ImageView) findViewById(R.id.jiaimg);
        jianimg = (ImageView) findViewById(R.id.jianimg);


        // The extra must be an ArrayList<String> or absent. Any other Serializable stored under
        // "orderTask" fails this cast with a ClassCastException.
        taskInfos = (ArrayList<String>) getIntent().getSerializableExtra(
                "orderTask");

        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(this);

        format = new SimpleDateFormat("yyyy-MM-dd");
        calendar = (CalendarView) findViewById(R.id.calendar);

        //左右切换效果
        jiaimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar returns its new month as a "year-month" string, split on "-" into
                // year and month. A value like "2015-2" yields the header "2015年2月". Unlike the
                // header set later in init, no spaces are added.
                String str = calendar.clickLeftMonth();
                String[] ya = str.split("-");
                calendarCenter
                        .setText(ya[0] + "年" + ya[1] + "月");
            }
        });
        jianimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = calendar.clickRightMonth();
                String[] ya = str.split("-");
                calendarCenter
                        .setText(ya[0] + "年" + ya[1] + "月");
            }
        });

        // The task list is handed to the calendar before setCalendarData seeds the displayed
        // month, and before the first header text is read back from it.
        calendar.startime(taskInfos);
        // calendarCenter is looked up after the arrow listeners are registered. This works because
        // those listeners only read the field when they are clicked.
        calendarCenter = (TextView) findViewById(R.id.calendarCenter);
        Date date;
        try {
            // The literal matches the pattern, so the catch branch is not reached in practice.
            // ParseException is a checked exception, so it still has to be caught.
            date = format.parse("2015-01-01");
            calendar.setCalendarData(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The first header is read back from the calendar after seeding, so it shows whatever
        // month the calendar settled on, with two spaces before the month number.
        String str = calendar.getYearAndmonth();
        String[] ya = str.split("-");
        calendarCenter
                .setText(ya[0] + "年  " + ya[1] + "月");
        calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {

            @Override
            public void OnItemClick(Date selectedStartDate, Date selectedEndDate,
                                    Date downDate) {
                // The selected start date is stored as yyyy-MM-dd, for example "2015-03-08". It
                // must be set before the thread starts, because queryOrderSubmitThread sends it as
                // scheduleDate.
                data = format.format(selectedStartDate);
                // Dialog only exists once onWindowFocusChanged has created it after a successful
                // connectivity check, hence the null guard before it is shown.
                if (Dialog != null) Dialog.showAtLocation(findViewById(R.id.titlebar), Gravity.TOP, 0, 0);
                new Thread(new queryOrderSubmitThread()).start(); // 发送开始请求
            }
        });

        go_rz = (TextView) findViewById(R.id.go_rz);
        go_rz.setVisibility(View.GONE);
        go_rz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go_rz is made visible only by rzHandler, right after authStatus has been set, so
                // authStatus is not null when this click runs. Status "0" opens the verification
                // screen; status "2" (the only other visible case) opens Ecaer_HG_Selected_QC.
                if (authStatus.equals("0")) {
                    Intent intent = new Intent(getApplication(),
                            Ecare_HG_TypeApprove.class);// 去认证
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplication(),
                            Ecaer_HG_Selected_QC.class);
                    startActivity(intent);
                }

            }
        });

        start_tv = (TextView) findViewById(R.id.start_tv);

        // This handler receives the start-service result (what 0/1) and the refund threads'
        // failures (what 1). It dismisses the last AlertPopupwindow, if any was opened, before
        // handling any message; a refund failure also closes the refund's loading dialog.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (alert != null) alert.dismiss();
                switch (msg.what) {
                    case 0:
                        // State was true when this message was sent, so only ErrorCode decides
                        // between the success toast and the server's error text. The list is not
                        // reloaded here, so the row keeps its button until the next load.
                        if (jsonExchange.ErrorCode == 0) {
                            Toast.makeText(getApplication(), "开始服务成功",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplication(),
                                    jsonExchange.ErrorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        if (Dialog != null) Dialog.dismiss();
                        Toast.makeText(getApplication(), "请求失败，请稍后再试",
                                Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
            }
        };
    }

    // 开始服务
    public class orderThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(
                        "orderId",
                        mListMap.get(mPosition).get("orderId")
                                .toString());
                jsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(R.string.ehutong_url)
                                        + "service/order/paramedicStartOrder",
                                jsonObject);
                if (jsonExchange.State) {
                    msg.what = 0;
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {// 弹出框加载事件控制
        if (hasFocus) {

            // A null Dialog marks the first focus gain. Because Dialog is assigned before the
            // threads start, later focus changes do not reload anything. If the connectivity check
            // fails, Dialog stays null and the next focus gain tries again.
            if (Dialog == null) {// 创建页面时显示
                if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.titlebar))) {
                    // The loading dialog is created and shown before the two threads start.
                    // TaskmHandler dismisses it when the list answer arrives, whatever that answer
                    // is.
                    Dialog = new MainDiaLogPopupwindow(this);
                    Dialog.showAtLocation(findViewById(R.id.titlebar),
                            Gravity.TOP, 0, 0);
                    new Thread(new TaskSubmitThread()).start();
                    // This runs in parallel with TaskSubmitThread. The two threads write separate
                    // response fields (jsonExchange and orderjsonExchange), so neither overwrites
                    // the other's result before its handler reads it.
                    new Thread(saveThread).start();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // A move of the province wheel is not handled here. A city move rebuilds the district
        // wheel, and a district move looks up the name at index newValue in the current city's
        // district array, then looks up its zip code by that name.
        if (wheel == mViewCity) {
            updateAreas();
        } else if (wheel == mViewDistrict) {
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
        }

    }

    /**
     * 根据当前的市，更新区WheelView的信息
     */
    private void updateAreas() {
        // The city wheel's current index picks the city from the current province's array. For
        // example, index 1 of {"A","B"} selects "B", and that city's districts then fill the
        // district wheel.
        int pCurrent = mViewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
        String[] areas = mDistrictDatasMap.get(mCurrentCityName);

        // A city with no district entry gets a single blank item, so the district wheel still
        // receives a non-null adapter with one row.
        if (areas == null) {
            areas = new String[]{""};
        }
        mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(
                getApplication(), areas));
        // The district wheel is reset to its first item so that a stale index from the previous
        // city is not kept.
        mViewDistrict.setCurrentItem(0);
    }

    /**
     * Holds one map per order row, with string values under keys such as orderId, orderStatus and
     * phoneNumber. Each successful load replaces the list object instead of clearing it, and the
     * adapter then reads the new object once setListAdapter is called.
     */
    private ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    /**
     * The row index last touched by the detail link, the start button or the phone icon.
     * orderThread and callphoneListener read the row at this index.
     */
    private int mPosition;
    /**
     * The row map captured when a refund-pending row's button is pressed. ShorderThread and both
     * refund threads read its orderId.
     */
    private HashMap<String, Object> refundOrder;

    /**
     * Count, item and id are overridden to read mListMap, and nothing is added to the
     * ArrayAdapter's own storage here, so the row count always equals mListMap.size().
     */
    public class MyListAdapter extends ArrayAdapter<Object> {
        private Context mContext;
        /**
         * The row layout id, inflated whenever the list offers no recycled view.
         */
        int mTextViewResourceID = 0;

        public MyListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mTextViewResourceID = textViewResourceId;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mListMap.size();
        }

        // 禁止Item变灰色
        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView check each position with isEnabled. That method is
            // not overridden here, so the inherited per-item answer applies.
            return false;
        }

        @Override
        public Object getItem(int position) {
            return mListMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids are not stable across reloads.
            return position;
        }

        // 此处添加需与list布局 id对应
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            try {
                // Recycled views are reused as they are, so every field a row depends on must be
                // set again on each bind.
                if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(
                            mTextViewResourceID, null);
                }
                TextView type = (TextView) convertView.findViewById(R.id.type);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView sex = (TextView) convertView.findViewById(R.id.sex);
                // String.valueOf turns a missing or null sex value into "null". Only an exact "0"
                // shows 女, and any other value shows 男.
                if ("0".equals(String.valueOf(mListMap.get(position).get("sex")))) {
                    sex.setText("女");
                } else {
                    sex.setText("男");
                }
                TextView adress = (TextView) convertView
                        .findViewById(R.id.adress);
                TextView age = (TextView) convertView.findViewById(R.id.age);

                // If a key is missing, toString throws a NullPointerException. The catch at the
                // end of getView then logs it and returns the row partly filled.
                age.setText(mListMap.get(position).get("age").toString());

                TextView time = (TextView) convertView.findViewById(R.id.time);

                Button start_fw = (Button) convertView
                        .findViewById(R.id.start_fw);

                type.setText(mListMap.get(position).get("itemName").toString());
                name.setText(mListMap.get(position).get("fullName").toString());
                adress.setText(mListMap.get(position).get("address").toString());
                time.setText(mListMap.get(position).get("beginTime").toString()
                        + "开始");

                String str = mListMap.get(position).get("orderStatus")
                        .toString();

                RelativeLayout ly3 = (RelativeLayout) convertView
                        .findViewById(R.id.aaa);
                TextView order_infi_tv = (TextView) convertView
                        .findViewById(R.id.order_infi_tv);
                // Each bind registers a new listener that captures this bind's final position. The
                // detail screen receives the row's orderId and itemId, with request code 0.
                order_infi_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPosition = position;
                        Intent intent = new Intent(getApplication(),
                                Ecare_HG_MyOrder_Detail.class);
                        intent.putExtra("orderId",
                                mListMap.get(mPosition).get("orderId")
                                        .toString());

                        intent.putExtra("itemId",
                                mListMap.get(mPosition).get("itemId")
                                        .toString());
                        startActivityForResult(intent, 0);
                    }
                });

                // 按订单状态决定按钮是否显示
                switch (Integer.parseInt(str)) {
                    case 2:
                        start_fw.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case 3:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case 4:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case 5:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -3:// 审核申请
                        start_fw.setText("审核退款");
                        start_fw.setVisibility(View.VISIBLE);
                        break;
                    case -6:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -4:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -2:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -5:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -1:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -7:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -8:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -9:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -10:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -11:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -12:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -13:
                        start_fw.setVisibility(View.GONE);
                        break;
                    case -15:
                        start_fw.setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }
                // The status is read again at click time from the row at the captured position, so
                // the action follows the list as it stands when clicked.
                start_fw.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String str = mListMap.get(position).get("orderStatus").toString();
                        switch (Integer.parseInt(str)) {
                            case -3:// 审核申请
                                // The row's order is kept before the threads start, because
                                // ShorderThread and the later refund buttons act on it while the
                                // list being shown (the picked date) is reloaded in parallel.
                                mPosition = position;
                                refundOrder = mListMap.get(position);
                                if (Dialog != null) Dialog.showAtLocation(findViewById(R.id.titlebar),
                                        Gravity.TOP, 0, 0);
                                // The loading dialog shown just above is dismissed by TaskmHandler
                                // when the date reload answers. The rzHandler path that opens the
                                // refund popup does not dismiss it.
                                new Thread(new queryOrderSubmitThread()).start();
                                new Thread(new ShorderThread()).start();
                                break;
                            // The confirmation popup runs startServeListener on confirm. The popup
                            // itself is closed by mHandler once orderThread reports back.
                            case 2:
                                mPosition = position;
                                alert = new AlertPopupwindow(
                                        E_caer_Hg_Current_TaskActivity.this,
                                        startServeListener, "确认开始服务吗？");
                                alert.showAtLocation(findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
                                break;

                            default:
                                break;
                        }

                    }
                });

                ImageView call_phone = (ImageView) convertView
                        .findViewById(R.id.call_phone);

                call_phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mPosition is set before the popup opens, because callphoneListener reads
                        // the phone number from the row at mPosition.
                        mPosition = position;
                        alert = new AlertPopupwindow(
                                E_caer_Hg_Current_TaskActivity.this,
                                callphoneListener, "确认拨打此号码吗？");
                        alert.showAtLocation(findViewById(R.id.titlebar), Gravity.CENTER, 0, 0);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(E_caer_Hg_Current_TaskActivity.this,
                    findViewById(R.id.titlebar))) {
                Dialog.showAtLocation(findViewById(R.id.titlebar),
                        Gravity.TOP, 0, 0);
            }
        }
    };
    /**
     * This listener does not dismiss the confirmation popup itself. mHandler dismisses it when
     * orderThread's result message arrives.
     */
    private View.OnClickListener startServeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new Thread(new orderThread()).start();
        }
    };
    /**
     * The number is prefixed with the tel scheme, so a stored "12345" becomes tel:12345.
     * ACTION_CALL dials directly and needs the CALL_PHONE permission; without it, startActivity
     * throws a SecurityException.
     */
    private View.OnClickListener callphoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alert.dismiss();
            String str = mListMap.get(mPosition).get("phoneNumber").toString();
            Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + str));
            startActivity(phoneIntent);
        }
    };

    @Override
    public void onClick(View v) {
        // The back button is registered in init, and btn_ok and btn_cancel are registered in
        // applyRefundPopupWindow. Each refund case shows the loading dialog before starting its
        // thread, and the thread's result message closes it.
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            // btn_cancel and btn_ok belong to the refund popup. Both threads act on refundOrder,
            // which was kept when the -3 row button was pressed.
            case R.id.btn_cancel:// 拒绝退款
                if (Dialog != null) Dialog.showAtLocation(findViewById(R.id.titlebar),
                        Gravity.TOP, 0, 0);
                new Thread(new refuseRefundThread()).start();
                break;
            case R.id.btn_ok:// 接受退款 退款成功
                if (Dialog != null) Dialog.showAtLocation(findViewById(R.id.titlebar),
                        Gravity.TOP, 0, 0);
                new Thread(new confirmRefundThread()).start();
                break;
            case R.id.btn_confirm:// 我知道了
                finish();
                break;

            default:
                break;
        }

    }

    // 医护人员重新拉取该用户的状态。
    Runnable saveThread = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                jsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(R.string.ehutong_url)
                                        + "service/paramedic/auth/info",
                                jsonObject);

                if (jsonExchange.State) {// 获取网络数据成功，返回根据状态传值
                    if (jsonExchange.ErrorCode == 0) {
                        // The response's Message is a JSON string whose "result" value is itself
                        // an object holding authStatus.
                        JSONObject jsonObject1 = new JSONObject(
                                jsonExchange.Message);
                        JSONObject jsonObj = new JSONObject(jsonObject1.get(
                                "result").toString());
                        authStatus = jsonObj.getString("authStatus");// 从网络获取，认证状态
                        Message msg = new Message();
                        msg.what = 1;
                        rzHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        rzHandler.sendMessage(msg);
                        // 获取网络数据成功，但是状态码不对
                    }
                } else if (!jsonExchange.State) {// 获取网络数据失败
                    Message msg = new Message();
                    msg.what = 2;
                    rzHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2;
                rzHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Stays null until saveThread reads a status. It is read by rzHandler case 1 and by the go_rz
     * click.
     */
    private String authStatus;
    /**
     * Case 1 applies the verification status, case 2 reports a failed request, and case 3 opens
     * the refund popup from ShorderThread's answer. Unlike the other two handlers, this one does
     * not dismiss the loading dialog.
     */
    Handler rzHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:// 认证状态码获取成功
                    // Status "1" enables the calendar. Statuses "0" and "2" disable it, relabel
                    // go_rz and start_tv, and show go_rz. Any other value leaves the calendar as
                    // the layout set it.
                    if (authStatus.equals("1")) {// 认证状态是（1：通过）
                        calendar.setEnabled(true);
                    }
                    if (authStatus.equals("0")) {// 认证状态是（0:未认证）
                        go_rz.setText("去认证>>");
                        calendar.setEnabled(false);
                        start_tv.setText("未认证,无法接单");
                        go_rz.setVisibility(View.VISIBLE);
                    }
                    if (authStatus.equals("2")) { // （2审核中）
                        go_rz.setText("审核中>>");
                        calendar.setEnabled(false);
                        start_tv.setText("审核中,无法接单");
                        go_rz.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    Toast.makeText(getApplication(),
                            getResources().getString(R.string.ehutong_http_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:// 申请退款
                    // Any parse error inside this block is swallowed, so neither the popup nor the
                    // toast appears.
                    try {
                        if (jsonExchange.ErrorCode == 0) {
                            JSONObject jsonObject = new JSONObject(jsonExchange.Message);
                            JSONObject resultObject = new JSONObject(jsonObject.getString("result"));
                            String refundReasons = "";
                            // Reason codes 0, 2, 3 and 4 map to labels. Any other code, for
                            // example 1, leaves the reason text empty.
                            switch (Integer.parseInt(resultObject.getString("refundReason"))) {
                                case 0:// 没有准时上门服务
                                    refundReasons = "没有准时服务";
                                    break;
                                case 2:// 与服务人员协商退款
                                    refundReasons = "与服务人员协商退款";
                                    break;
                                case 3:// 暂不需要服务
                                    refundReasons = "暂不需要服务";
                                    break;
                                case 4:// 其他
                                    refundReasons = "其他";
                                    break;

                                default:
                                    break;
                            }
                            // A null or missing refundDesc is replaced by a dashed placeholder
                            // before it is read, so the popup always shows some text in that
                            // field.
                            if (resultObject.isNull("refundDesc")) {
                                resultObject.put("refundDesc", "--------");
                            }
                            // The popup is anchored to the decor view and receives the amount,
                            // application date, reason label and description in that order.
                            applyRefundPopupWindow(getWindow().getDecorView(),
                                    resultObject.getString("refundMoney"),
                                    resultObject.getString("applyDate"),
                                    refundReasons,
                                    resultObject.getString("refundDesc"));
                        } else {
                            Toast.makeText(getApplication(),
                                    jsonExchange.ErrorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                    break;

                default:
                    break;
            }
        }

        ;
    };

    /**
     * Sends only the paramedicId. A true State posts 1, and TaskmHandler then checks ErrorCode. A
     * false State, or any exception, posts 2, which TaskmHandler handles only by dismissing the
     * loading dialog.
     */
    public class TaskSubmitThread implements Runnable {// 取得订单数据 日历网络起始点
        @Override
        public void run() {
            try {
                Message msg = new Message();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                orderjsonExchange = JsonObjectFactory
                        .HttpPostData(getResources().getString(R.string.ehutong_url)
                                        + "service/order/queryOrderTask1",
                                jsonObject);
                if (orderjsonExchange.State) {
                    msg.what = 1;
                    TaskmHandler.sendMessage(msg);
                } else if (!orderjsonExchange.State) {
                    msg.what = 2;
                    TaskmHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2;
                TaskmHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The same contract as TaskSubmitThread, except that success posts what 3, whose result field
     * is a plain array.
     */
    public class queryOrderSubmitThread implements Runnable {// 按所选日期拉取订单数据
        @Override
        public void run() {
            try {
                Message msg = new Message();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                // scheduleDate is the last picked date held in data.
                jsonObject.put("scheduleDate", data);
                orderjsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(R.string.ehutong_url)
                                        + "service/order/queryOrderTaskByDate",
                                jsonObject);
                if (orderjsonExchange.State) {
                    msg.what = 3;
                    TaskmHandler.sendMessage(msg);
                } else if (!orderjsonExchange.State) {
                    msg.what = 2;
                    TaskmHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2;
                TaskmHandler.sendMessage(msg);
            }
        }
    }

    /**
     * The loading dialog is dismissed before the switch for every message. Message 2 has no case
     * of its own, so a failed load just closes the dialog with no toast.
     */
    Handler TaskmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (Dialog != null) Dialog.dismiss();
            try {
                switch (msg.what) {
                    case 1:// 取得订单数据 日历网络起始点
                        // Here result is an object whose curDayTask value is a JSON array string.
                        // For each element, orderType "0" takes the address from hospitalName, and
                        // any other type takes it from address.
                        if (orderjsonExchange.ErrorCode == 0) {
                            // The new list replaces the old one at once. If a row lacks a key,
                            // getString throws, the catch logs it, and setListAdapter is not
                            // called for this load.
                            mListMap = new ArrayList<HashMap<String, Object>>();// 此处保存制空
                            JSONObject json = new JSONObject(
                                    orderjsonExchange.Message);
                            String oderinfo = json.get("result").toString();

                            JSONObject resultObject = new JSONObject(oderinfo);
                            String orderTask = resultObject.getString("curDayTask");
                            JSONArray array = new JSONArray(orderTask);
                            int iSize = array.length();
                            if (iSize != 0) {
                                no_data.setVisibility(View.GONE);
                            } else {
                                no_data.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < iSize; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                JSONObject temp = (JSONObject) array.get(i);
                                if (temp.getString("orderType").equals("0")) {
                                    map.put("address",
                                            temp.getString("hospitalName"));
                                } else {
                                    map.put("address", temp.getString("address"));
                                }
                                map.put("orderId", temp.getString("orderId"));
                                map.put("itemId", temp.getString("itemId"));
                                map.put("itemName", temp.getString("itemName"));
                                map.put("fullName", temp.getString("fullName"));
                                map.put("sex", temp.getString("sex"));
                                map.put("beginTime", temp.getString("beginTime"));
                                map.put("age", temp.getString("age"));
                                map.put("orderStatus",
                                        temp.getString("orderStatus"));
                                map.put("phoneNumber",
                                        temp.getString("phoneNumber"));
                                mListMap.add(map);
                            }
                            // Re-attaching the same adapter makes the list redraw from the
                            // replaced mListMap.
                            setListAdapter(adapter);
                        } else {
                            Toast.makeText(
                                    getApplication(),
                                    getResources().getString(
                                            R.string.ehutong_http_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 3:// 按日期拉取数据
                        // Here result is the array itself. Each row also keeps orderType, which
                        // the case above does not store.
                        if (orderjsonExchange.ErrorCode == 0) {
                            mListMap = new ArrayList<HashMap<String, Object>>();
                            JSONObject json = new JSONObject(
                                    orderjsonExchange.Message);
                            JSONArray array = new JSONArray(
                                    json.getString("result"));
                            int iSize = array.length();
                            if (iSize != 0) {
                                no_data.setVisibility(View.GONE);
                            } else {
                                no_data.setVisibility(View.VISIBLE);
                            }
                            for (int i = 0; i < iSize; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                JSONObject temp = (JSONObject) array.get(i);
                                map.put("orderType",
                                        temp.getString("orderType"));
                                if (temp.getString("orderType").equals("0")) {
                                    map.put("address",
                                            temp.getString("hospitalName"));
                                } else {
                                    map.put("address", temp.getString("address"));
                                }
                                map.put("orderId", temp.getString("orderId"));
                                map.put("orderStatus",
                                        temp.getString("orderStatus"));
                                map.put("itemId", temp.getString("itemId"));
                                map.put("itemName", temp.getString("itemName"));
                                map.put("fullName", temp.getString("fullName"));
                                map.put("sex", temp.getString("sex"));
                                map.put("beginTime", temp.getString("beginTime"));
                                map.put("age", temp.getString("age"));
                                map.put("phoneNumber",
                                        temp.getString("phoneNumber"));
                                mListMap.add(map);
                            }
                            setListAdapter(adapter);
                        } else {
                            Toast.makeText(
                                    getApplication(),
                                    getResources().getString(
                                            R.string.ehutong_http_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // This message comes only from the refund threads after a true State. On
                    // ErrorCode 0, the refund popup is closed if it is still open, the dimming is
                    // undone, and the picked date is reloaded so the row shows its new status.
                    // Otherwise the server's message is shown, and the loading dialog was already
                    // closed above.
                    case 4:
                        if (jsonExchange.ErrorCode == 0) {
                            Toast.makeText(getApplication(), "操作成功",
                                    Toast.LENGTH_SHORT).show();

                            if (ARPopupWindow != null
                                    && ARPopupWindow.isShowing()) {
                                ARPopupWindow.dismiss();
                                // The alpha is restored to 1 because applyRefundPopupWindow dimmed
                                // the window to 0.7.
                                WindowManager.LayoutParams params = getWindow()
                                        .getAttributes();
                                params.alpha = 1f;
                                getWindow().setAttributes(params);
                            }
                            if (Dialog != null) Dialog.showAtLocation(findViewById(R.id.titlebar),
                                    Gravity.TOP, 0, 0);
                            new Thread(new queryOrderSubmitThread()).start(); // 发送开始请求
                        } else {
                            Toast.makeText(getApplication(),
                                    jsonExchange.ErrorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }

                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Sends refundOrder's orderId to the refuse endpoint. A true State goes to TaskmHandler as
     * message 4. A false State or an exception goes to mHandler as message 1, which closes the
     * loading dialog and shows a failure toast.
     */
    public class refuseRefundThread implements Runnable {// 拒绝退款
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orderId", refundOrder
                        .get("orderId").toString());
                jsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(R.string.ehutong_url)
                                        + "service/order/refuseRefund",
                                jsonObject);
                if (jsonExchange.State) {
                    msg.what = 4;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            // 操作结果由 TaskmHandler 处理
            if (msg.what == 4) {
                TaskmHandler.sendMessage(msg);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Same contract as refuseRefundThread, but it calls the confirm endpoint.
     */
    public class confirmRefundThread implements Runnable {// 确认退款
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orderId", refundOrder
                        .get("orderId").toString());
                jsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(R.string.ehutong_url)
                                        + "service/order/confirmRefund",
                                jsonObject);
                if (jsonExchange.State) {
                    msg.what = 4;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            // 操作结果由 TaskmHandler 处理
            if (msg.what == 4) {
                TaskmHandler.sendMessage(msg);
            } else {
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Only an order with status -3 triggers the refund-info request, and this thread is started
     * only from the -3 row button. The answer in jsonExchange reaches rzHandler as message 3, or
     * as message 2 on failure.
     */
    public class ShorderThread implements Runnable {// 查询订单信息
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orderId", refundOrder
                        .get("orderId").toString());
                String str = refundOrder.get("orderStatus")
                        .toString();
                switch (Integer.parseInt(str)) {
                    case -3:// 查询该订单退款 发送请求 订单接口 -3 （申请退款）
                        jsonExchange = JsonObjectFactory
                                .HttpPostData(
                                        getResources().getString(
                                                R.string.ehutong_url)
                                                + "service/order/findRefundInfo",
                                        jsonObject);
                        break;

                    default:
                        break;
                }
                if (jsonExchange.State) {
                    msg.what = 3;
                } else {
                    msg.what = 2;
                }
            } catch (Exception e) {
                msg.what = 2;
            }
            rzHandler.sendMessage(msg);
        }
    }

    /**
     * Runs on the main thread from rzHandler. It builds a full-screen, focusable popup over the
     * activity, dims the window, fills the four fields, and routes both buttons to the activity's
     * onClick. The popup stays open until a touch on its content or a successful refund action in
     * TaskmHandler closes it.
     */
    private void applyRefundPopupWindow(View v, String refundReasonMoney,
                                        String submitTime, String refundReason, String refundDesc) {
        View popupWindow_view = getLayoutInflater().inflate(
                R.layout.activity_ecare_hg_apply_refund, null, false);
        ARPopupWindow = new PopupWindow(popupWindow_view,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // The popup is shown before its fields are filled. This works because the texts are set on
        // the same view tree before the next frame is drawn.
        ARPopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
        popupWindow_view.setFocusable(true); // 这个很重要
        popupWindow_view.setFocusableInTouchMode(true);
        ARPopupWindow.setFocusable(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The dimming lasts until the touch listener below or TaskmHandler case 4 sets the alpha
        // back to 1.
        params.alpha = 0.7f;
        getWindow().setAttributes(params);

        TextView submit_time_text = (TextView) popupWindow_view
                .findViewById(R.id.submit_time_text);
        submit_time_text.setText(submitTime);

        TextView refund_reason_text = (TextView) popupWindow_view
                .findViewById(R.id.refund_reason_text);
        refund_reason_text.setText(refundReason);

        TextView refund_base_text = (TextView) popupWindow_view
                .findViewById(R.id.refund_base_text);
        refund_base_text.setText(refundDesc);

        // 金额
        TextView apply_refund_money = (TextView) popupWindow_view
                .findViewById(R.id.apply_refund_money);
        // The amount is passed through FileUtil.formatPrice and prefixed with a full-width yen
        // sign.
        apply_refund_money.setText("￥"
                + FileUtil.formatPrice(refundReasonMoney));
        // 这里有两个按钮
        View btn_ok = popupWindow_view.findViewById(R.id.btn_ok);
        // Both buttons call the activity's onClick, whose btn_ok and btn_cancel cases start
        // confirmRefundThread and refuseRefundThread.
        btn_ok.setOnClickListener(this);
        View btn_cancel = popupWindow_view
                .findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        // Touches that no clickable child takes reach this listener. Even the first down event
        // closes the popup, clears the field and restores full brightness, and returning true
        // consumes the touch.
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ARPopupWindow.dismiss();
                ARPopupWindow = null;
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f;
                getWindow().setAttributes(params);
                return true;
            }
        });
    }
}
