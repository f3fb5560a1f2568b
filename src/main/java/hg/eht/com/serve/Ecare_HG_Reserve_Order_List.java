/*
 * Shows a paged list of service orders for the locally stored user and lets the user grab an order
 * from a row. Page requests run on a background SubmitThread that posts to queryRealOrder. A reply
 * with State true goes to mHandler, any other result goes to handler, and both clear isLoading.
 * mHandler parses the reply into mListMap, which MyAdapter renders above a load-more footer. The
 * first load starts when the window first gains focus while online; pull-to-refresh restarts from
 * page 1, and the footer button or scrolling onto the footer asks for the next page.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.Servewinfo;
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

public class Ecare_HG_Reserve_Order_List extends E_caer_Hg_ListActivity implements OnScrollListener {
    ListView listView;
    View no_data_view;
    RefreshableView refreshableView;
    /**
     * Rows for the adapter, one map of display strings per order, keyed by JSON field name; page 1
     * replaces the list and later pages append to it.
     */
    ArrayList<HashMap<String, Object>> mListMap = new ArrayList<HashMap<String, Object>>();
    /**
     * Request body shared by every SubmitThread run; each run overwrites the same five keys, so it
     * carries the pageCount read at send time.
     */
    JSONObject jsonObject = new JSONObject();
    MyAdapter myAdapter = new MyAdapter();
    private int visibleLastIndex = 0; // 最后的可视项索引
    private int pageCount = 1; // 记录加载更多的次数,默认1次
    /**
     * Rows asked for per page; UpadteJsonToList also compares each reply's length against it.
     */
    private int pageSize = 5;
    private int visibleItemCount; // 当前窗口可见项总数
    /**
     * True while more pages may exist; it is cleared when a page comes back empty or cannot be
     * parsed, which disables the footer button until UpdatePage sets it again.
     */
    private boolean isloadFooter = true;
    private View loadMoreView; // 加载的Footer
    private Button loadMoreButton;// 加载的按钮
    private boolean isFirstloading = true;
    // A page request is running; only one runs at a time.
    private boolean isLoading = false;
    /**
     * Latest replies of the page request and the grab request, written on background threads and
     * read by the handlers.
     */
    JSONExchange jsonExchange, orderjsonExchange;
    private int mPosition;
    private Servewinfo servewinfo;
    UserClass userClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_reserve_order_head);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        no_data_view = (LinearLayout) findViewById(R.id.no_data_view);
        // 加载更多的按钮
        loadMoreView = getLayoutInflater().inflate(R.layout.refresh_footer, null);
        loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
        setListener();
        listView = this.getListView();
        // The footer is added before setListAdapter, which older ListView versions require; it
        // sits after all data rows, at position getCount().
        listView.addFooterView(loadMoreView);

        listView.setOnScrollListener(this);
        setListAdapter(myAdapter);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_gary)));
        listView.setDividerHeight(20);
        // init creates mHandler here, before any request can start from onWindowFocusChanged.
        init();
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Pull-to-refresh reloads from page 1 through UpdatePage, and any exception is dropped.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    UpdatePage();
                } catch (Exception e) {
                }
            }
        }, 0);
        /**
         * 实现刷新事件监听
         */
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    UpdatePage();
                } catch (Exception e) {
                }
            }
        }, 0);
        // The user record is read from local SQLite storage; both request threads read its
        // paramedicId.
        serveSqliteCRUD crud = new serveSqliteCRUD(Ecare_HG_Reserve_Order_List.this);
        userClass = crud.query();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Testing mDialog == null makes this run once: after the popups exist, later focus changes
        // do nothing.
        if (hasFocus && mDialog == null) {
            // mDialog, mTimeout and mData are created here. The handlers use the ones that exist,
            // so a screen first focused offline has none until this branch runs.
            if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
                mDialog = new loadingDiaLogPopupwindow(this);
                mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
                mData = new NoDataPopupwindow(this, updateListener, "暂无数据信息");
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();
            }
        }


    }

    /**
     * 重新加载页面
     */
    private OnClickListener updateListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Retry action handed to the timeout and no-data popups: when online, it shows the
            // loading popup and reloads page 1.
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_Reserve_Order_List.this, findViewById(R.id.title_list))) {
                mDialog.showAsDropDown(findViewById(R.id.title_list));
                UpdatePage();

            }
        }
    };


    /**
     * 加载点击事件
     */
    private OnClickListener submitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            loadMoreButton.setText("加载中...");
            // The zero-delay post runs the check on the main thread after this click returns.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With no more pages the button is disabled instead of starting a request;
                    // otherwise SubmitThread asks for the current pageCount, unless a request is
                    // already running.
                    if (isloadFooter) {
                        loadMoreButton.setText("");
                        if (!isLoading) {
                            isLoading = true;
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
     * Wires the footer button and the scroll callbacks and replaces mHandler, which receives
     * successful page replies; orderHandler calls it again after a grab.
     */
    public void init() {

        try {

            setListener();
            listView.setOnScrollListener(this);
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Every page reply, good or bad, ends the loading state and closes any popup
                    // and the refresh header before the body is examined.
                    isLoading = false;
                    if (mDialog != null) mDialog.dismiss();
                    if (mData != null) mData.dismiss();
                    if (mTimeout != null) mTimeout.dismiss();
                    refreshableView.finishRefreshing();
                    if (jsonExchange.ErrorCode == 0) {

                        // True means the page held at least one row; false means it was empty or
                        // could not be parsed.
                        if (UpadteJsonToList()) {

                            no_data_view.setVisibility(View.GONE);
                            if (isFirstloading) {
                                isFirstloading = false;
                            }

                            // 更新UI
                            myAdapter.notifyDataSetChanged();
                            // Restores the earlier top row: visibleLastIndex - visibleItemCount +
                            // 1 is the firstVisibleItem last seen by onScroll, e.g. first 3 with 4
                            // visible gives last 6 and selection 3.
                            listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
                            if (!isloadFooter) {
                                loadMoreButton.setText("");
                                loadMoreButton.setEnabled(false);
                            } else {
                                // pageCount advances only after a non-empty page, so the next load
                                // asks for the following page and an unsuccessful page is asked
                                // for again.
                                pageCount++;
                                loadMoreButton.setText("");
                                loadMoreButton.setEnabled(true);
                            }
                        } else {
                            // An empty or unparseable page ends paging; on page 1 the no-data
                            // popup is shown as well.
                            isloadFooter = false;
                            loadMoreButton.setText("");
                            loadMoreButton.setEnabled(false);
                            if (pageCount == 1 && mData != null) {
                                mData.showAsDropDown(findViewById(R.id.title_list));
                            }
                        }

                    } else {
                        // A server error code shows the empty view only on the first page, leaving
                        // rows from earlier pages in place.
                        if (pageCount == 1) {
                            no_data_view.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(Ecare_HG_Reserve_Order_List.this, jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        // Error code 20007 also opens Ecare_HG_MyServeActivity_Main_List after the
                        // message.
                        if (jsonExchange.ErrorCode == 20007) {

                            Intent intent = new Intent(Ecare_HG_Reserve_Order_List.this, Ecare_HG_MyServeActivity_Main_List.class);
                            startActivity(intent);
                        }


                    }

                }

            };
        } catch (Exception e) {
        }
    }

    /*****
     * 刷新数据
     *****/
    private void UpdatePage() {
        // The list area is made visible even when the call returns early.
        refreshableView.setVisibility(View.VISIBLE);
        // While a page request runs none is started; its handler closes the refresh header.
        if (isLoading) {
            return;
        }
        isLoading = true;
        // Resetting to page 1 makes the next parse replace mListMap instead of appending to it.
        isloadFooter = true;
        pageCount = 1;
        new Thread(new SubmitThread()).start();
    }

    private void setListener() {
        loadMoreButton.setOnClickListener(submitListener);
    }

    /*
     * 正在滚动时回调
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Cached so that mHandler can restore the scroll position and onScrollStateChanged can
        // tell whether the footer is the last visible item.
        this.visibleItemCount = visibleItemCount;
        visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

    }

    /**
     * 滚动状态改变时调用
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = myAdapter.getCount() - 1; // 数据集最后一项的索引
        // Data rows occupy positions 0 to getCount()-1, so the footer is at getCount(); with 5
        // rows it is position 5, and loading starts when visibleLastIndex is 5 and scrolling has
        // stopped.
        int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
        // 判断是否滚动到底部并且滚动已停止
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
            // 加载更多
            if (isloadFooter) {
                if (!isLoading) {
                    isLoading = true;
                    new Thread(new SubmitThread()).start();
                }
            } else {
                loadMoreButton.setText("");
                loadMoreButton.setEnabled(false);
            }
        }
    }

    /**
     * 数据转化为List
     */
    private boolean UpadteJsonToList() {
        // Parses jsonExchange.Message, whose result field holds a JSON array of orders, into one
        // string map per order.
        boolean flag;
        try {
            if (pageCount == 1) {
                // Page 1 starts a new list, so a refresh drops the old rows.
                mListMap = new ArrayList<HashMap<String, Object>>();
            }
            JSONObject resultObj = new JSONObject(jsonExchange.Message);
            JSONArray resultList = new JSONArray(resultObj.get("result").toString());
            for (int i = 0; i < resultList.length(); i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                JSONObject temp = (JSONObject) resultList.get(i);
                // getString throws on a missing field, and any throw makes the method return false
                // for the whole page, while rows added before the throw stay in the list.
                map.put("fullName", temp.getString("fullName"));
                // A sex value that is not a number throws and fails the whole page. Values other
                // than 1 and 0 show no sex.
                switch (Integer.parseInt(temp.getString("sex")))
                {
                    case 1:
                        map.put("sex", "男");
                        break;
                    case 0:
                        map.put("sex", "女");
                        break;
                    default:
                        map.put("sex", "");
                        break;

                }

                map.put("itemName", temp.getString("itemName"));
                map.put("orderId", temp.getString("orderId"));
                map.put("age", temp.getString("age"));
                map.put("serviceDate", temp.getString("serviceDate"));
                map.put("address", temp.getString("address"));
                map.put("phoneNumber", temp.getString("phoneNumber"));
                map.put("hospitalName", temp.getString("hospitalName"));
                mListMap.add(map);
            }

            // With pageSize 5, replies of 5 rows and then 3 rows both return true and keep paging
            // on; only a following empty reply returns false and sets isloadFooter to false.
            if (resultList.length() == 0) {
                flag = false;
                isloadFooter = false;
            } else if (resultList.length() < pageSize) {
                flag = true;
                isloadFooter = true;
            } else {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;

    }

    /**
     * 自定义适配器
     */
    class MyAdapter extends BaseAdapter {
        public void setPosition(int position) {
            mPosition = position;
        }

        public int getPosition() {
            return mPosition;
        }

        /**
         * Counts data rows only; the ListView places the footer after them.
         */
        public int getCount() {
            return mListMap.size();
        }

        public Object getItem(int position) {
            return mListMap.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                // A new holder is made on every call and stored in the shared servewinfo field, so
                // that field refers to the last row bound.
                servewinfo = new Servewinfo();
                // A view supplied by the ListView is reused, and every text field is set again so
                // no values from its earlier row remain.
                if (convertView == null) {
                    convertView = LayoutInflater.from(Ecare_HG_Reserve_Order_List.this).inflate(R.layout.activity_ecare_hg_reserve_item, null);
                }
                servewinfo.setName((TextView) convertView.findViewById(R.id.name_text));
                servewinfo.setSex((TextView) convertView.findViewById(R.id.sex_text));
                TextView tv_age = (TextView) convertView.findViewById(R.id.age_text);
                TextView address_text = (TextView) convertView.findViewById(R.id.address_text);
                TextView tv_submit = (TextView) convertView.findViewById(R.id.submit_text);
                TextView hospital_text = (TextView) convertView.findViewById(R.id.hospital_text);
                hospital_text.setText(mListMap.get(position).get("hospitalName").toString());
                servewinfo.getName().setText(mListMap.get(position).get("fullName").toString());
                servewinfo.getSex().setText(mListMap.get(position).get("sex").toString());
                tv_age.setText(mListMap.get(position).get("age").toString() + "岁");
                // The address_text view shows the serviceDate value.
                address_text.setText(mListMap.get(position).get("serviceDate").toString());
                // The listener is replaced on each bind, so a reused view grabs the order at its
                // current position.
                tv_submit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // itemPosition passes the row to orderThread, which reads the orderId at
                        // that index from mListMap.
                        itemPosition = position;
                        mDialog = new loadingDiaLogPopupwindow(Ecare_HG_Reserve_Order_List.this);
                        mDialog.showAsDropDown(findViewById(R.id.title_list));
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
     * 抢单线程
     */
    int itemPosition;

    /**
     * Posts grapOrder with the user's paramedicId and the chosen orderId; a reply with State true
     * goes to orderHandler as what 1, and any other result or exception goes to handler, which
     * shows the timeout popup.
     */
    public class orderThread implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                jsonObject.put("orderId", mListMap.get(itemPosition).get("orderId").toString());
                orderjsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/grapOrder", jsonObject);
                if (orderjsonExchange.State) {
                    Message msg = new Message();
                    msg.what = 1;
                    orderHandler.sendMessage(msg);
                } else {
                    if (!orderjsonExchange.State) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }

                }
            } catch (Exception e) {

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 请求接口线程
     */

    public class SubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                // pageNo is read here on the background thread, so it is whatever pageCount holds
                // when the thread runs.
                jsonObject.put("paramedicId", userClass.getParamedicId());
                jsonObject.put("pageNo", pageCount);
                jsonObject.put("pageSize", pageSize);
                jsonObject.put("orderType", "0");
                jsonObject.put("parentId", "1");
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/queryRealOrder", jsonObject);
                // mHandler reads ErrorCode and the body from jsonExchange itself.
                if (jsonExchange.State) {
                    Message msg = new Message();
                    msg.arg1 = jsonExchange.ErrorCode;
                    mHandler.sendMessage(msg);
                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                // Any exception, including a JSON or network failure, is reported the same way as
                // State false.
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 请求失败时的Handler
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isLoading = false;
            no_data_view.setVisibility(View.VISIBLE);
            if (mTimeout != null) mTimeout.showAsDropDown(findViewById(R.id.title_list));
            if (mDialog != null) mDialog.dismiss();
            if (mData != null) mData.dismiss();
            refreshableView.finishRefreshing();
            super.handleMessage(msg);
        }

    };

    /**
     * 抢单返回
     */

    Handler orderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The row click creates mDialog before starting orderThread, so it is set by the time
            // a reply arrives.
            mDialog.dismiss();
            if (msg.what == 1) {
                // ErrorCode 0 reports a successful grab; otherwise the server's message is shown,
                // and in neither case is the list reloaded.
                if (orderjsonExchange.ErrorCode == 0) {


                    Toast.makeText(Ecare_HG_Reserve_Order_List.this, "抢单成功", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(Ecare_HG_Reserve_Order_List.this, orderjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                }
                init();

            } else if (msg.what == 2) {
                try {
                    if (orderjsonExchange.ErrorCode == 0) {

                        serveSqliteCRUD crud = new serveSqliteCRUD(Ecare_HG_Reserve_Order_List.this);
                        userClass.setGrabsingleStatus("1");
                        crud.insert(userClass);
                        mDialog.showAsDropDown(findViewById(R.id.title_list));
                        UpdatePage();

                    } else {
                        Toast.makeText(Ecare_HG_Reserve_Order_List.this, orderjsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                }

            }
        }

    };


}
