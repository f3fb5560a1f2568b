/*
 * Runs a credential form where the user enters a name, an ID number and a sex, and attaches up to
 * five document photos taken with the camera or picked from the gallery. Each photo is kept as
 * data_photo_<letter>.jpg, where the letter a to e comes from `type`, set by whichever card was
 * tapped. Submitting validates the form and uploads the photos as one multipart POST on a worker
 * thread. `fileHandler` then parses the returned image URLs into fields and starts `saveThread`,
 * which posts the JSON record. `mHandler` reports that second call's outcome on the UI thread. The
 * province, city and district wheel methods keep three pickers in step through lookup maps.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.PictureUtil;
import factory.StringUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.PickerView.OnWheelChangedListener;
import ui.PickerView.WheelView;
import ui.PickerView.adapters.ArrayWheelAdapter;
import ui.SelectPicPopupwindow;

/**
 * Acts as the click listener for the page's cards and back button, and as the change listener for
 * the three address wheels.
 */
public class Ecare_HG_QC_info extends Ecare_HG_TimeBaseActivity implements android.view.View.OnClickListener, OnWheelChangedListener{


    /**
     * Province, district and city pickers used by the wheel methods; no view is looked up for them
     * in onCreate or init.
     */
    private WheelView mViewProvince;
    private WheelView mViewDistrict;
    private WheelView mViewCity;
    private RadioButton male;
    private RadioButton female;
    private RadioGroup radio;
    private RelativeLayout back_button;
    private LinearLayout frist_register_page;
    private LinearLayout practice_info_page;
    private TextView submit_bnt;
    private JSONExchange jsonExchange;
    private LinearLayout identity_card_z,identity_card_f,change_register_page;
    /**
     * One letter, a to e, recorded before a photo is chosen. onActivityResult reads it to build
     * the file name and pick the target ImageView, so it must be set before the camera or gallery
     * returns.
     */
    private String type;
    private SelectPicPopupwindow menuWindow;
    /**
     * Name of the province now selected. It is the key into mCitisDatasMap for both updateCities
     * and updateAreas.
     */
    private String pCurrentStr;

    /**
     * Request codes for startActivityForResult. The camera uses REQUESTCODE_TAKE (1), while the
     * gallery passes the literal 2, which onActivityResult also matches as a literal.
     */
    private static final int REQUESTCODE_PICK = 0;
    private static final int REQUESTCODE_TAKE = 1;
    private static final int REQUESTCODE_CUTTING = 2;
    private static String IMAGE_FILE_NAME;
    private PopupWindow timePopupWindow=null;
    /**
     * Photo-source popup. It is reset to null on every dismiss path, so the next takeimage call
     * builds a fresh one.
     */
    private PopupWindow DialogPopupWindow=null;
    /**
     * Set by the radio group, with 1 for male and 0 for female; it stays 0 until a button is
     * checked.
     */
    private int sex=0;//男女性别标记
    /**
     * Written by the upload thread and read by fileHandler after it is signalled. An empty string
     * stands for a failed upload and makes the JSON parse throw.
     */
    private String resultStr = "";// 返回的结果集
    private String imgUrl = "";// 图片请求URL
    private EditText dentity_card_text,name_text;
    private LinearLayout ph_img_show;
    private String idCardObverse; //身份证正面
    private String idCardReverse;//身份证反面
    private String issuingAuthority;//发证机关
    private String professionalInformation;//执业信息
    private String changeInformation;//变更信息
    /**
     * img1 to img5 show the photos for letters a to e. Submit checks that img1 to img4 hold a
     * drawable as its test for the four required uploads.
     */
    private ImageView img1,img2,img3,img4,img5,img_show;
    private TextView cheak_lin,cheak_lin1;
    private ImageView show_img;
    private LinearLayout show_lin;
    String picturePath = null;// 相册图片路径
    /**
     * Local copy of the last photo, re-encoded as JPEG in onActivityResult.
     */
    File outFile = null;// 照片或者相册读出并存放在本地的路径
    /**
     * Logged-in user record loaded from SQLite in onCreate; its paramedic id goes into both the
     * upload and the save request.
     */
    private UserClass userClass;
    private String tirthday_text;
    /**
     * Absolute paths of the photo files for letters a to e, rebuilt at the start of each upload.
     */
    private String urlpath;
    private String urlpath1;
    private String urlpath2;
    private String urlpath3;
    private String urlpath4;


    /**
     * File-name prefix shared by the camera output path, the saved copy and the upload paths, so
     * all three name the same file.
     */
    String mUrl="data_photo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.renzhen);

        /* 初始化菊花提醒 */
        Dialog=new MainDiaLogPopupwindow(this);

        // Binds the views and creates mHandler before the database is read. Nothing here depends
        // on userClass until a thread runs.
        init();
        //　查询数据库
        serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(this);
        // The upload and save threads both call userClass.getParamedicId(), so a record must exist
        // here before submit is pressed.
        userClass=  sqliteCRUD.query();
        // The image views are bound after init. The submit listener reads them only at click time,
        // so the order is harmless.
        img1=(ImageView)findViewById(R.id.img1);
        img2=(ImageView)findViewById(R.id.img2);
        img3=(ImageView)findViewById(R.id.img3);
        img4=(ImageView)findViewById(R.id.img4);
        img5=(ImageView)findViewById(R.id.img5);
    }




    /**
     * Wires click listeners for the back button and the five photo cards, the sex radio group, and
     * the submit chain, and creates mHandler for the results of saveThread.
     */
    public void init() {
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(this);
        submit_bnt = (TextView) findViewById(R.id.submit_bnt);
        change_register_page = (LinearLayout) findViewById(R.id.change_register_page);
        change_register_page.setOnClickListener(this);
        frist_register_page = (LinearLayout) findViewById(R.id.frist_register_page);
        frist_register_page.setOnClickListener(this);
        practice_info_page = (LinearLayout) findViewById(R.id.practice_info_page);
        practice_info_page.setOnClickListener(this);
        identity_card_f = (LinearLayout) findViewById(R.id.identity_card_f);
        identity_card_f.setOnClickListener(this);
        identity_card_z = (LinearLayout) findViewById(R.id.identity_card_z);
        identity_card_z.setOnClickListener(this);
        name_text=(EditText) findViewById(R.id.name_text);
        dentity_card_text=(EditText) findViewById(R.id.dentity_card_text);
        male = (RadioButton) findViewById(R.id.man_radio);
        female = (RadioButton) findViewById(R.id.women_radio);
        radio = (RadioGroup) findViewById(R.id.sex_radiogroup);
        // Maps the checked radio id to the `sex` flag. Any other id leaves the previous value
        // unchanged.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == male.getId()) {
                    sex = 1;

                } else if (checkedId == female.getId()) {
                    sex = 0;
                }
            }
        });
        // Submit checks run in a fixed order, and the first failing check shows its own toast: ID
        // number, then name, then photos.
        submit_bnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null return means the ID number passed validation; any other return is the
                // message that gets shown.
                String info= StringUtils.IDCardValidate(dentity_card_text.getText().toString());
                if(info==null) {
                    if (!name_text.getText().toString().equals("") ) {

                        // Only the first four photos are required. The fifth, letter e, is
                        // optional and is sent only if its file exists.
                        if(img1.getDrawable()==null||img2.getDrawable()==null||img3.getDrawable()==null||img4.getDrawable()==null){
                            Toast.makeText(getApplicationContext(), "请上传您的认证图片信息", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // The progress dialog stays up until fileHandler dismisses it,
                            // whatever the upload outcome.
                            Dialog.showAtLocation(findViewById(R.id.title_list),Gravity.TOP, 0, 0);

                            new Thread(uploadImageRunnable).start();
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), "缺少必填信息", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Receives codes from saveThread. Code 1 means saved, code 2 means the server rejected the
        // record and shows its ErrorMessage, and code 3 means a network or other failure.
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch(msg.what){
                    case 1:
                        Toast.makeText(getApplicationContext(), "图片上传成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(Ecare_HG_QC_info.this, Ecaer_HG_Selected_QC.class);
                        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance
                        // of the target, so going back from it does not return to this form.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case 2:
                        // Reads jsonExchange, which saveThread assigned before sending code 2.
                        Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        };
    }


    /**
     * 密集型任务，放到子线程中操作，上传数据
     *
     *
     */
    Runnable saveThread = new Runnable() {

        // Builds the credential JSON from the form and from the four or five image URLs that
        // fileHandler stored, then posts it. It must run only after those URL fields are filled.
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userClass.getParamedicId());
                // jobtitle is always sent as "1".
                jsonObject.put("jobtitle", "1");
                jsonObject.put("realName", name_text.getText().toString());
                jsonObject.put("idCard", dentity_card_text.getText().toString());
                jsonObject.put("idCardObverse", idCardObverse);
                jsonObject.put("idCardReverse", idCardReverse);
                jsonObject.put("issuingAuthority", issuingAuthority);
                jsonObject.put("professionalInformation", professionalInformation);
                jsonObject.put("changeInformation", changeInformation);


                // The ifAdd extra defaults to true, which makes a fresh submission to auth. An
                // explicit false resubmits through afreshAuth and adds the authId extra.
                if(getIntent().getBooleanExtra("ifAdd", true)==true){
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedicAuth/auth", jsonObject);
                }
                else {
                    jsonObject.put("authId", getIntent().getStringExtra("authId"));
                    jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/paramedicAuth/afreshAuth", jsonObject);
                }
                // A true State means a reply was received, and ErrorCode 0 within it means the
                // record was accepted. For example, State true with ErrorCode 5 sends code 2, and
                // State false sends code 3.
                if (jsonExchange.State == true) {
                    if (jsonExchange.ErrorCode == 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);

                    }
                } else if (jsonExchange.State == false) {
                    Message msg = new Message();
                    msg.what = 3;
                    mHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                // Any exception, including a JSON build error or a null jsonExchange, is reported
                // as code 3, the generic network error.
                Message msg = new Message();
                msg.what = 3;
                mHandler.sendMessage(msg);
            }

        }
    };

    /**
     * 实现图片上传的POST请求
     */
    Runnable uploadImageRunnable = new Runnable() {
        // Collects the photo files by their fixed names rather than from the ImageViews, sends
        // them as one multipart POST, and stores the raw reply in resultStr. It always ends by
        // signalling fileHandler, whether it succeeded or not.
        @Override
        public void run() {
            try {
                Map<String, String[]> params = new HashMap<>();
                Map<String,String> textArr=new HashMap<>();
                List<File> files = new ArrayList<>();

                // 添加第一张
                urlpath=getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/"+mUrl + "_a" + ".jpg";
                urlpath1=getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/"+mUrl + "_b" + ".jpg";
                urlpath2=getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/"+mUrl + "_c" + ".jpg";
                urlpath3=getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/"+mUrl + "_d" + ".jpg";
                urlpath4=getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/"+mUrl + "_e" + ".jpg";

                // The a to d files are added without an existence check. Letter e is added only
                // when the user supplied it, so the list holds four or five files in letter order.
                File file1 = new File(urlpath);
                File file2 = new File(urlpath1);
                File file3 = new File(urlpath2);
                File file4 = new File(urlpath3);
                File file5 = new File(urlpath4);
                files.add(file1);
                files.add(file2);
                files.add(file3);
                files.add(file4);
                if(file5.exists())
                {
                    files.add(file5);
                }
                imgUrl = getResources().getString(R.string.ehutong_url)
                        + "service/upload/multy1";
                URL url = new URL(imgUrl);
                // 要提交的参数
                params.put("pictureTypes", new String[]{"1","1","3","3","3"});
                params.put("filenames", new String[]{"1.jpg","2.jpg","3.jpg","4.jpg","1.jpg"});
                // Plain text field that identifies the uploader by paramedic id.
                textArr.put("uploader",userClass.getParamedicId());


                // 创建一个URL连接
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();

                // The timeout applies only to connecting; reads use the connection's default.
                conn.setConnectTimeout(5000);// 设置超时
                conn.setDoOutput(true);// 使用 URL 连接进行输出
                conn.setRequestMethod("POST");// 设置请求方式
                conn.setUseCaches(false);// Post 请求不能使用缓存
                // 设置实体类型
                conn.setRequestProperty("ser-Agent", "Fiddler");
                // The boundary declared in the header must be the same NetUtil.BOUNDARY that the
                // NetUtil write helpers put between parts.
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
                // Parts are written in a fixed order: files, then string arrays, then plain
                // strings, then the closing boundary.
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);
                // 写文件参数
                NetUtil.writeFileParams2(files, ds);
                // 写普通参数
                NetUtil.writeStringArrayParams(params, ds);
                NetUtil.writeStringParams(textArr, ds);
                // 写结束标识
                NetUtil.paramsEnd(ds);
                os.close();// 关闭输出
                int code = conn.getResponseCode();// 获取请求状态
                // Only HTTP 200 keeps the body. For any other status, resultStr becomes "", and
                // fileHandler then fails to parse it and shows the network error.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtil.readString(is);// 获取请求结果
                } else {
                    resultStr = "";
                }
            } catch (Exception e) {
                // A connection or I/O failure also leaves resultStr empty, so every failure
                // reaches fileHandler the same way.
                resultStr = "";
                e.printStackTrace();
            }
            // Runs on the upload thread but is delivered on the thread that built fileHandler.
            // This hands resultStr over to the UI side.
            fileHandler.sendEmptyMessage(0);
        }
    };

    /**
     * 将上传图片返回参数封装起来
     */
    Handler fileHandler = new Handler(new Handler.Callback() {
        // Dismisses the progress dialog, then turns resultStr into the five image URL fields and
        // starts saveThread if the server returned errorCode "0". Any other code shows the
        // server's errorMessage, and unparseable text shows the network error.
        @Override
        public boolean handleMessage(Message msg) {
            Dialog.dismiss();
            switch (msg.what) {
                case 0:
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(resultStr);
                        // optString returns "" when the key is missing, so a reply without
                        // errorCode takes the error branch.
                        String errorCode = jsonObject.optString("errorCode");
                        // 是0时说明正常，不是0时显示具体异常
                        if (errorCode.equals("0")) {
                            // 1.截取得到每个图片的url
                            String[] http = jsonObject.optString("result").replace("\\", "").replace("]", "").replace("[", "").replace("\"", "").split(",");

                            // The result text has its backslashes, square brackets and quotes
                            // stripped and is then split on commas. JSON text may escape slashes
                            // as \/, hence the backslash removal. For example,
                            // ["u1","u2","u3","u4"] becomes u1, u2, u3 and u4, assigned in upload
                            // order a to d.
                            idCardObverse=http[0];
                            idCardReverse=http[1];
                            issuingAuthority=http[2];
                            professionalInformation=http[3];
                            // A fifth URL exists only when the optional letter e photo was sent.
                            // Otherwise changeInformation keeps its earlier value.
                            if(http.length==5)
                                changeInformation=http[4];

                            // The save request starts only after all the URL fields are set,
                            // because saveThread reads them at once.
                            new Thread(saveThread).start();
                        } else {
                            Toast.makeText(getApplicationContext(), jsonObject.optString("errorMessage"), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        // Also reached when the upload left resultStr empty, since new
                        // JSONObject("") throws.
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            return false;
        }
    });




    /**
     * Registers this activity as the change listener on all three wheels, which routes their moves
     * to onChanged.
     */
    private void setUpListener() {
        mViewProvince.addChangingListener(this);
        mViewCity.addChangingListener(this);
        mViewDistrict.addChangingListener(this);
    }

    /**
     * Fills the province wheel from mProvinceDatas and then cascades. updateCities already calls
     * updateAreas, so the second call repeats that refresh.
     */
    private void setUpData() {
        mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));

        // Each wheel shows seven rows at once.
        mViewProvince.setVisibleItems(7);
        mViewCity.setVisibleItems(7);
        mViewDistrict.setVisibleItems(7);

        updateCities();
        updateAreas();
    }

    /**
     * A province change rebuilds the city and district wheels, and a city change rebuilds the
     * districts. A district change only records the new district name and looks up its zip code.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == mViewProvince) {
            updateCities();
        } else if (wheel == mViewCity) {
            updateAreas();
        } else if (wheel == mViewDistrict) {
            // Indexes the current city's district array by the new position, so that array must
            // exist for the selected city.
            mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
            mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
        }
    }

    /**
     * Reads the city at the city wheel's position under the current province, then loads that
     * city's districts and resets the district wheel to its first row.
     */
    private void updateAreas() {
        int pCurrent = mViewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[pCurrent];
        String[] areas = mDistrictDatasMap.get(mCurrentCityName);

        // A city with no districts gets a single blank row, so the wheel is never given a null
        // array.
        if (areas == null) {
            areas = new String[] { "" };
        }
        mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
        mViewDistrict.setCurrentItem(0);
        // Reads the map again rather than the local `areas`, so the blank-row fallback above does
        // not cover this lookup.
        mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[0];
    }

    /**
     * Sets both the province name and pCurrentStr from the province wheel, swaps in that
     * province's cities and then cascades into updateAreas.
     */
    private void updateCities() {
        int pCurrent = mViewProvince.getCurrentItem();
        mCurrentProviceName = mProvinceDatas[pCurrent];
        pCurrentStr = mProvinceDatas[pCurrent];
        String[] cities = mCitisDatasMap.get(pCurrentStr);
        if (cities == null) {
            cities = new String[] { "" };
        }
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // Keeps the city wheel's current index across the adapter swap. That index must fit in the
        // new province's city array.
        mCurrentCityName = mCitisDatasMap.get(pCurrentStr)[mViewCity.getCurrentItem()];
        updateAreas();

    }

    /**
     * Each photo card records its letter in `type` before opening the chooser, which pairs a to e
     * with sample images 1 to 5.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            // Card a is the ID card front, b the back, c the practice info page, d the first
            // registration page and e the change page. These pair with the idCardObverse to
            // changeInformation fields in saveThread.
            case R.id.identity_card_z:
                type="a";
                takeimage(v,1);
                break;
            case R.id.identity_card_f:
                type="b";
                takeimage(v,2);
                break;

            case R.id.practice_info_page:
                type="c";
                takeimage(v, 3);
                break;
            case R.id.frist_register_page:
                type="d";
                takeimage(v,4);
                break;
            case R.id.change_register_page:
                type="e";
                takeimage(v,5);
                break;
            // btn_confirm is not wired in init; the case only closes the activity if some click
            // reaches it.
            case R.id.btn_confirm:
                finish();
                break;

        }

    }


    /*
        拍照dialog
    */
    public void takeimage(View v,int  img){
        // Builds and shows the chooser only when none is on screen, so repeated taps cannot stack
        // popups.
        if (DialogPopupWindow == null || !DialogPopupWindow.isShowing()) {

            View popupWindow_view = getLayoutInflater().inflate(R.layout.take_photos,null, false);
            show_img= (ImageView) popupWindow_view.findViewById(R.id.show_img);
            show_lin= (LinearLayout) popupWindow_view.findViewById(R.id.show_lin);
            cheak_lin= (TextView) popupWindow_view.findViewById(R.id.cheak_lin);
            cheak_lin1= (TextView) popupWindow_view.findViewById(R.id.cheak_lin1);



            // A full-screen, focusable popup. Its focus lets it catch the back key through the key
            // listener below.
            DialogPopupWindow = new PopupWindow(popupWindow_view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            //设置PopupWindow出现动画效果
            DialogPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
            //设置PopupWindow的位置
            DialogPopupWindow.showAtLocation(v,
                    Gravity.BOTTOM, 0, 0);

            //设置是否可获取焦点
            popupWindow_view.setFocusable(true);
            popupWindow_view.setFocusableInTouchMode(true);
            DialogPopupWindow.setFocusable(true);
            // Dims the activity window to 40% opacity. Every dismiss path sets alpha back to 1, or
            // the screen would stay dim.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.4f;
            getWindow().setAttributes(params);
            // 返回键关闭弹窗并恢复背景透明度
            popupWindow_view.setOnKeyListener(new android.view.View.OnKeyListener() {
                // Back closes an open popup and consumes the event. If no popup is showing, the
                // key is left to normal handling.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (DialogPopupWindow != null
                                && DialogPopupWindow.isShowing()) {
                            DialogPopupWindow.dismiss();
                            DialogPopupWindow = null;
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                            return true;

                        }
                    }
                    return false;
                }
            });

            //点击了取消按钮
            popupWindow_view.findViewById(R.id.btn_canel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button closes the popup and restores full opacity before acting on its
                    // choice.
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                    }
                }
            });

            //点击了头像拍摄按钮
            popupWindow_view.findViewById(R.id.btn_headphoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                    }
                    // The pictures folder must exist before the camera app is asked to write into
                    // it.
                    File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            + "");
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight to data_photo_<type>.jpg, and onActivityResult
                    // reads the thumbnail from that same path.
                    intent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                    + "/"+mUrl + "_" + type + ".jpg")));
                    startActivityForResult(intent, REQUESTCODE_TAKE);
                }
            });


            //点击了头像选择按钮
            popupWindow_view.findViewById(R.id.btn_selector_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DialogPopupWindow != null && DialogPopupWindow.isShowing()) {
                        DialogPopupWindow.dismiss();
                        DialogPopupWindow = null;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.alpha = 1f;
                        getWindow().setAttributes(params);
                    }

                    // Opens the system picker for stored images. The chosen Uri is turned into a
                    // file path in onActivityResult.
                    Intent picture = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The literal 2 is the request code that onActivityResult checks for gallery
                    // results.
                    startActivityForResult(picture, 2);
                }
            });

            // All five cases set the same visibility and differ only in the sample picture shown
            // for the chosen card.
            if(img==1){
                cheak_lin1.setVisibility(View.GONE);
                cheak_lin.setVisibility(View.VISIBLE);
                show_lin.setVisibility(View.INVISIBLE);
                show_img.setImageDrawable(getResources().getDrawable(R.drawable.id_card_z));
            }
            if(img==2){
                cheak_lin1.setVisibility(View.GONE);
                cheak_lin.setVisibility(View.VISIBLE);
                show_lin.setVisibility(View.INVISIBLE);
                show_img.setImageDrawable(getResources().getDrawable(R.drawable.identity_card_f));
            }
            if(img==3){
                cheak_lin1.setVisibility(View.GONE);
                cheak_lin.setVisibility(View.VISIBLE);
                show_lin.setVisibility(View.INVISIBLE);
                show_img.setImageDrawable(getResources().getDrawable(R.drawable.practice_info_img));
            }
            if(img==4){
                cheak_lin1.setVisibility(View.GONE);
                cheak_lin.setVisibility(View.VISIBLE);
                show_lin.setVisibility(View.INVISIBLE);
                show_img.setImageDrawable(getResources().getDrawable(R.drawable.frist_register_img));
            }
            if(img==5){
                cheak_lin.setVisibility(View.VISIBLE);
                cheak_lin1.setVisibility(View.GONE);
                show_lin.setVisibility(View.INVISIBLE);
                show_img.setImageDrawable(getResources().getDrawable(R.drawable.change_register_img));
            }

        }
    }

    /**
     * 将拍出到设置到imageview上
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 设置文件保存路径
        Bitmap bitmap;
        // Picks where the re-encoded copy is written: the app's external pictures folder when
        // storage is mounted, otherwise internal files.
        String state = Environment.getExternalStorageState();
        File outDir = null;
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            outDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            if (this != null) {
                outDir = getFilesDir();
            }
        }

        // Creates the output folder, including any missing parents, before either branch opens a
        // file stream in it.
        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        // A camera result is handled only when it is RESULT_OK; a cancelled capture leaves the
        // current images as they are.
        if (requestCode == REQUESTCODE_TAKE && resultCode == RESULT_OK) {
            try {
                // Reads back the file the camera just wrote, which uses the same prefix and letter
                // as the EXTRA_OUTPUT path.
                bitmap = ImageFactory.createThumbnail(getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/"+mUrl + "_" + type + ".jpg", 10);
                // When external storage is mounted, this is the same path the camera wrote, so the
                // thumbnail replaces the full capture at quality 75.
                outFile = new File(outDir, mUrl + "_"
                        + type + ".jpg");

                FileOutputStream fos = new FileOutputStream(outFile);
                boolean flag = bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                if (flag) {

                    String path1=outFile.getAbsolutePath();
                    Bitmap myBitmap = BitmapFactory.decodeFile(path1);
                    // The ImageView receives the bitmap from PictureUtil.getSmallBitmap on the
                    // saved path. The value returned by readBitMapHttp here is not used.
                    ImageFactory.readBitMapHttp(myBitmap);
                     myBitmap=PictureUtil.getSmallBitmap(path1);

                    //设置图片并去掉默认背景
                    if (type.equals("a")) {
                        img1.setImageBitmap(myBitmap);
                        img1.setBackgroundColor(Color.TRANSPARENT);
                    }else if (type.equals("b")) {
                        img2.setImageBitmap(myBitmap);
                        img2.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (type.equals("c")) {
                        img3.setImageBitmap(myBitmap);
                        img3.setBackgroundColor(Color.TRANSPARENT);
                    }else if (type.equals("d")) {
                        img4.setImageBitmap(myBitmap);
                        img4.setBackgroundColor(Color.TRANSPARENT);
                    }else if (type.equals("e")) {
                        img5.setImageBitmap(myBitmap);
                        img5.setBackgroundColor(Color.TRANSPARENT);
                    }

                } else {
                    Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                }


            } catch (FileNotFoundException e) {
                // A failure to open the output file is rethrown unchecked, unlike the gallery
                // branch, which shows a toast.
                throw new RuntimeException(e);


            }
        } else if (requestCode == 2 && data != null
                && resultCode == RESULT_OK) {

            try {
                // Resolves the picked Uri to a file path through the MediaStore DATA column. The
                // cursor is moved to its first row before reading.
                Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null); // 从系统表中查询指定Uri对应的照片
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex); // 获取照片路径
                cursor.close();


                // A null thumbnail means the file could not be read, so the user is told and
                // nothing is saved.
                bitmap = ImageFactory.createThumbnail(picturePath, 10);
                if (bitmap == null) {
                    Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
                    return;
                }

                outFile = new File(outDir, mUrl + "_" + type+ ".jpg");

                FileOutputStream fos = new FileOutputStream(outFile);
                // Gallery copies are saved at quality 100, unlike camera shots at 75. The file
                // name still follows `type`, so the upload finds it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                String path1=outFile.getAbsolutePath();
                Bitmap myBitmap = BitmapFactory.decodeFile(path1);
                // Here readBitMapHttp's return value is the bitmap shown, unlike the camera
                // branch.
                myBitmap = ImageFactory.readBitMapHttp(myBitmap);

                if (type.equals("a")) {
                    img1.setImageBitmap(myBitmap);
                    img1.setBackgroundColor(Color.TRANSPARENT);
                }else if (type.equals("b")) {
                    img2.setImageBitmap(myBitmap);
                    img2.setBackgroundColor(Color.TRANSPARENT);
                }
                if (type.equals("c")) {
                    img3.setImageBitmap(myBitmap);
                    img3.setBackgroundColor(Color.TRANSPARENT);
                }else if (type.equals("d")) {
                    img4.setImageBitmap(myBitmap);
                    img4.setBackgroundColor(Color.TRANSPARENT);
                }else if (type.equals("e")) {
                    img5.setImageBitmap(myBitmap);
                    img5.setBackgroundColor(Color.TRANSPARENT);
                }


            } catch (Exception e) {
                // Any failure in the gallery branch, including a null cursor or a missing column,
                // ends in the same save-failed toast.
                Toast.makeText(this, "图片保存失败!", Toast.LENGTH_SHORT).show();
            }

        }
    }







}
