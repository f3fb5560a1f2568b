/*
 * Shows and edits a paramedic's profile. init reads the stored user record from local SQLite,
 * fills the text views and shows a cached or default head image. The first time the window gains
 * focus, a progress popup appears and SubmitThread fetches the profile from the server; mHandler
 * parses it, writes it back to SQLite and refreshes the views. Work-year changes from the list
 * popup and hospital changes from the chooser activity are both posted by saveThread. A new head
 * image goes through camera or gallery, then crop, local save, multipart upload, and finally a
 * profile save and image reload. Worker threads reach the UI only through mHandler, handler and
 * fileHandler, and pass data to them through the shared fields jsonExchange, bitmap, resultStr,
 * jobyear and id.
 */
package hg.eht.com.serve;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.NetUtil;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.SelectPicPopupwindow;

/**
 * Acts as the click listener for the rows registered in init, and for the back and image-menu
 * buttons; onClick dispatches on the view id.
 */
public class Ecaer_HG_ManagersActivity extends E_caer_Hg_Activity implements View.OnClickListener {

    private LinearLayout password_bnt, sex_bnt, loging_phone, btn_age, btn_blank, btn_jobyear, approve_bnt;
    /**
     * Hospital id returned by the chooser activity; once it is non-null, saveThread also sends
     * hospitalName and hospitalId.
     */
    private String id;
    /**
     * Stays -1 until UpdateUI sees a stored sex of 0 or 1, and any other stored value leaves it
     * untouched.
     */
    private int sex = -1;
    private TextView sex_text, phone_text, user_name_text, age_text, blank_text, jobyear_text;
    private UserClass userClass;
    private String userId;
    /**
     * Written by loadHttpImageRunnable on a worker thread and read by fileHandler case 1 on the UI
     * thread.
     */
    private Bitmap bitmap = null;
    private String imgUrl = "";
    /**
     * Response body of the last successful upload; fileHandler case 0 parses it.
     */
    private String resultStr = "";
    private JSONExchange jsonExchange;
    /**
     * Null until an item is picked in the work-year popup; saveThread sends it and mHandler
     * displays it after a successful save.
     */
    private String jobyear;
    private Context mContext;
    /**
     * Starts as the cache path built in init and is replaced by the path FileUtil.saveFile returns
     * for a cropped image; uploadImageRunnable uploads whichever file it then names.
     */
    private String urlpath;
    private ImageView headPhoto;
    private SelectPicPopupwindow menuWindow; // 自定义的头像编辑弹出框
    /* 请求码 */
    private static final int history = 3;
    private static final int REQUESTCODE_PICK = 0; // 相册选图标记
    private static final int REQUESTCODE_TAKE = 1; // 相机拍照标记
    private static final int REQUESTCODE_CUTTING = 2; // 图片裁切标记
    /**
     * Set in init to userId plus "_head.jpg", so user "42" gives "42_head.jpg". It is used for the
     * cache path, the camera output file and the saved crop.
     */
    private static String IMAGE_FILE_NAME;
    private PopupWindow DialogPopupWindow;
    private PopupWindow popupWindow;
    /**
     * Labels for the work-year list, one row per entry. The last label, "10以上", is sent as "10" by
     * the item click handler.
     */
    private String[] time = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10以上"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer__hg__managers);
        // mContext must be set before init, because init loads the default avatar through
        // mContext.getResources().
        mContext = this;
        init();
    }

    public void init() {
        // Setup runs inside one catch that ignores every exception, so a failure stops the steps
        // after it without any message.
        try {
            btn_blank = (LinearLayout) findViewById(R.id.btn_blank);
            btn_blank.setOnClickListener(this);
            headPhoto = (ImageView) findViewById(R.id.headPhoto);
            sex_text = (TextView) findViewById(R.id.sex_text);
            jobyear_text = (TextView) findViewById(R.id.jobyear_text);
            btn_jobyear = (LinearLayout) findViewById(R.id.btn_jobyear);
            btn_age = (LinearLayout) findViewById(R.id.btn_age);
            phone_text = (TextView) findViewById(R.id.phone_text);
            loging_phone = (LinearLayout) findViewById(R.id.btn_phone);
            user_name_text = (TextView) findViewById(R.id.user_name_text);
            age_text = (TextView) findViewById(R.id.age_text);
            approve_bnt = (LinearLayout) findViewById(R.id.btn_id);
            password_bnt = (LinearLayout) findViewById(R.id.btn_changepassword);
            password_bnt.setOnClickListener(this);
            blank_text = (TextView) findViewById(R.id.blank_text);
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
            // userClass must be loaded before UpdateUI and the image runnables, which all read it.
            userClass = sqliteCRUD.query();
            userClass.getHeadImage();
            userId = userClass.getParamedicId();

            // Fills the views from the locally stored record before any server data arrives.
            UpdateUI();
            sex_bnt = (LinearLayout) findViewById(R.id.btn_sex);
            IMAGE_FILE_NAME = userId + "_head.jpg";
            // Local head cache under external storage. If the file is absent or does not decode, the
            // bundled default avatar is shown until the network image arrives.
            urlpath = Environment.getExternalStorageDirectory() + "/EServe_head/"
                    + IMAGE_FILE_NAME;

            File file = new File(urlpath);
            Bitmap imageBitmap = null;
            if (file.exists()) {
                imageBitmap = BitmapFactory
                        .decodeFile(urlpath);
            }
            if (imageBitmap == null) {
                imageBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.usertouxiang);
            }
            imageBitmap = ImageFactory.toRoundCorner(imageBitmap, imageBitmap.getHeight());
            headPhoto.setImageBitmap(imageBitmap);


            // The download runs off the UI thread; if it succeeds, fileHandler message 1 replaces
            // the cached or default image set just above.
            new Thread(loadHttpImageRunnable).start();

            findViewById(R.id.back_button).setOnClickListener(this);
            // 修改工作时间
            btn_jobyear.setOnClickListener(this);
            findViewById(R.id.btn_service_user).setOnClickListener(this);
            // Receives both the profile fetch (what 0 or -1 from SubmitThread) and save results
            // (arg2 1 from saveThread).
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Every message closes the progress popup, whether it carries success or
                    // failure.
                    Dialog.dismiss();
                    // arg2 == 1 marks a saveThread result, and arg1 carries the server ErrorCode.
                    // Only 0 copies the work years chosen on this screen, if any, to the screen.
                    if (msg.arg2 == 1) {
                        if (msg.arg1 == 0 && jobyear != null) {
                            jobyear_text.setText(jobyear);
                        }

                    } else if (msg.arg2 == 2) {
                        if (msg.arg1 == 0) {
                        }

                    }
                    if (msg.what == 0) {
                        // ErrorCode 0 means success. Message is JSON text whose "result" field is
                        // itself a JSON string, so it is parsed twice.
                        if (jsonExchange.ErrorCode == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonExchange.Message);
                                JSONObject json = new JSONObject(jsonObject.getString("result"));
                                if (!json.isNull("userAccount"))
                                    userClass.setUserAccount(json.getString("userAccount"));
                                if (!json.isNull("realName"))
                                    userClass.setRealName(json.getString("realName"));
                                if (!json.isNull("birthdate")) {
                                    // The birth date string is converted to an age in years by
                                    // SystemDateUtils, and only that age is stored.
                                    Date data = SystemDateUtils.stringToDate(json.get("birthdate").toString());
                                    int time = SystemDateUtils.getAgeByBirthday(data);
                                    userClass.setAge(time);
                                }
                                if (!json.isNull("sex"))
                                    userClass.setSex(Integer.parseInt(json.getString("sex")));
                                if (!json.isNull("workYear"))
                                    userClass.setWorkYear(json.getString("workYear"));
                                if (!json.isNull("headImage"))
                                    userClass.setHeadImage(json.getString("headImage"));
                                if (!json.isNull("authStatus"))
                                    userClass.setGrabsingleStatus(json.getString("authStatus"));
                                if (!json.isNull("jobtitle")) {
                                    userClass.setLevelName(json.getString("jobtitle"));
                                }
                                // hospitalName is written after jobtitle through the same setter,
                                // so it is the value kept when both are present.
                                if (!json.isNull("hospitalName")) {
                                    userClass.setLevelName(json.getString("hospitalName"));
                                    blank_text.setText(json.getString("hospitalName"));
                                }
                                serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
                                        getApplicationContext());
                                // Persists the merged record, then redraws the views from it.
                                sqliteCRUD.insert(userClass);
                                UpdateUI();
                            } catch (Exception exception) {
                            }
                        }
                    }
                }
            };

        }
        catch (Exception exception){}


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Dialog starts null and is assigned here, so the fetch runs only on the first focus gain
        // and not on later focus changes.
        if (hasFocus == true && Dialog == null) {
            Dialog = new MainDiaLogPopupwindow(this);
            Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
            Thread thread = new Thread(new SubmitThread());
            thread.start();
        }
    }

    /**
     * Overwrites a view only when the record has a value for it, so missing fields keep the
     * layout's text. Each call also starts another head-image download.
     */
    private void UpdateUI() {
        if (userClass.getNickName() != null)
            user_name_text.setText(userClass.getNickName());
        // Stored 1 is shown as "男" (male) and 0 as "女" (female).
        if (userClass.getSex() == 1) {
            sex_text.setText("男");
            sex = userClass.getSex();
        } else if (userClass.getSex() == 0) {
            sex_text.setText("女");
            sex = userClass.getSex();
        }
        // An age of 0 or less is not shown.
        if (userClass.getAge() > 0) {
            age_text.setText(userClass.getAge() + "岁");
        }
        if (userClass.getWorkYear() != null) {
            jobyear_text.setText(userClass.getWorkYear());
        }
        if (userClass.getUserAccount() != null) {
            phone_text.setText(userClass.getUserAccount());
        }
        new Thread(loadHttpImageRunnable).start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                // RESULT_OK is returned to the caller on every exit through this button.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_service_user:
                // 实例化SelectPicPopupWindow
                menuWindow = new SelectPicPopupwindow(mContext, itemsOnClick);
                // 显示窗口
                menuWindow.showAtLocation(findViewById(R.id.mainLayout),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
                break;
            case R.id.btn_blank:
                // The chooser's result comes back in onActivityResult under the history code, with
                // the extras "dizhi" and "id".
                Intent intent = new Intent(getApplication(), E_caer_Hg_LocChooseActivity.class);
                startActivityForResult(intent, history);
                break;
            case R.id.btn_changepassword:
                startActivity(new Intent(this, Ecaer_HG_PassW1Activity.class));
                break;
            case R.id.btn_jobyear:
                // 显示工作工作时间菜单
                showPopupWindow(v);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a focusable list popup of the work-year labels and dims the window to alpha 0.7 while
     * it is open. Choosing an item, the cancel button and the back key each restore alpha 1 and
     * dismiss the popup.
     */
    private void showPopupWindow(View view) {
        View contentView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.year, null);
        // Full width, a fixed height of 500 pixels, and focusable, so it receives the back key.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, 500, true);
        popupWindow.setAnimationStyle(R.style.AnimationFadeVertical);
        ListView listView = (ListView) contentView.findViewById(R.id.list);
        MyTimeAdapter myAdapter = new MyTimeAdapter();
        listView.setAdapter(myAdapter);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int i, long l) {
                // Index 9 is the "10以上" row, which is sent as plain "10"; every other index sends
                // its label unchanged.
                if (i == 9) {
                    jobyear = "10";
                } else {
                    jobyear = time[i];
                }
                // The progress popup is closed by mHandler on a server reply, or by handler on
                // failure.
                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(saveThread).start();
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f; // 0.0-1.0
                getWindow().setAttributes(params);
                popupWindow.dismiss();
            }
        });
        Button btn_timecanel = (Button) contentView
                .findViewById(R.id.btn_timecanel);
        btn_timecanel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.alpha = 1f; // 0.0-1.0
                getWindow().setAttributes(params);
                popupWindow.dismiss();
            }
        });

        popupWindow.setTouchable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.setFocusable(true);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.alpha = 1f; // 0.0-1.0
                    getWindow().setAttributes(params);
                    popupWindow.dismiss();
                }
                // Returning false lets the key event keep propagating after the popup closes.
                return false;
            }
        });
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves touches to the popup's normal handling.
                return false;
            }
        });
        popupWindow.setFocusable(true);
        // A background drawable is set so the popup has a transparent backdrop.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAsDropDown(view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen with RESULT_OK and reports the key as not consumed; other keys
        // go to the superclass.
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            flag = false;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cases are chosen by requestCode alone, and resultCode is not read, so each case decides
        // from data whether there is a result.
        switch (requestCode) {
            case REQUESTCODE_PICK:// 直接从相册获取
                try {
                    // A cancelled gallery pick gives null data, and the resulting
                    // NullPointerException is caught and logged.
                    startPhotoZoom(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();// 用户点击取消操作
                }
                break;
            case REQUESTCODE_TAKE:// 调用相机拍照
                // This is the same storage-root file the camera was told to write in itemsOnClick,
                // not the EServe_head cache directory.
                File temp = new File(Environment.getExternalStorageDirectory() + "/"
                        + IMAGE_FILE_NAME);
                startPhotoZoom(Uri.fromFile(temp));
                break;
            case REQUESTCODE_CUTTING:// 取得裁剪后的图片
                if (data != null) {
                    setPicToView(data);
                }
                break;
            // Shows the returned hospital text and stores its id, so the saveThread started here
            // includes the hospital fields.
            case history:
                if (data != null) {
                    String result = data.getStringExtra("dizhi");
                    id = data.getStringExtra("id");
                    blank_text.setText(result);
                    Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                    new Thread(saveThread).start();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 截图
     *
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {
        // Asks for a square crop of 300 by 300 pixels. With return-data true, the bitmap comes
        // back in the result extras under "data", which setPicToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }

    /**
     * 保存截图的图片
     *
     * @param picdata
     */
    private void setPicToView(Intent picdata) {
        // Saves the cropped bitmap through FileUtil and points urlpath at the saved file before
        // the upload thread reads it.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            urlpath = FileUtil.saveFile(mContext, IMAGE_FILE_NAME, photo);
            Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
            new Thread(uploadImageRunnable).start();
        }
    }

    // 为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        // Dismisses the menu first. The camera is told to write its photo to a file named
        // IMAGE_FILE_NAME in the storage root, where the REQUESTCODE_TAKE case looks for it.
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.takePhotoBtn:// 拍照
                    Intent intentFromCapture = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(Environment
                                    .getExternalStorageDirectory(), IMAGE_FILE_NAME)));
                    startActivityForResult(intentFromCapture, REQUESTCODE_TAKE);
                    break;
                case R.id.pickPhotoBtn:// 相册选取
                    Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                    intentFromGallery.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intentFromGallery, REQUESTCODE_PICK);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * GETs the profile at the base URL plus "service/paramedic/" plus the paramedic id. It sends
     * what 0 when State is true, and -1 when State is false or any exception occurs. A message is
     * sent in every case, and the reply is left in the shared jsonExchange field for mHandler to
     * read.
     */
    public class SubmitThread implements Runnable {
        public SubmitThread() {
        }

        @Override
        public void run() {
            Message msg = new Message();
            try {
                jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)
                        + "service/paramedic/" + userClass.getParamedicId());
                if (jsonExchange.State) {
                    msg.what = 0;
                } else if (!jsonExchange.State) {
                    msg.what = -1;
                }
            } catch (Exception ex) {
                msg.what = -1;
            }
            mHandler.sendMessage(msg);
        }
    }


    // 提交医院与工作年限的修改
    Runnable saveThread = new Runnable() {
        @Override
        public void run() {
            try {
                // The body always has paramedicId and the current headImage. Hospital fields are
                // added only after a chooser result, and workYear only when a non-empty year was
                // picked.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", userId);
                jsonObject.put("headImage", userClass.getHeadImage());
                if (id != null) {
                    jsonObject.put("hospitalName", blank_text.getText().toString());
                    jsonObject.put("hospitalId", id);
                }
                if (jobyear != null && jobyear.length() > 0) {
                    jsonObject.put("workYear", jobyear);
                }
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
                        + "service/paramedic/edit", jsonObject);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        // On success, fields present in the request just sent are copied into the
                        // stored record, so the local copy matches what the server accepted.
                        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
                        if (!jsonObject.isNull("nickName"))
                            userClass.setNickName(jsonObject.get("nickName").toString());
                        if (!jsonObject.isNull("sex"))
                            userClass.setSex(Integer.parseInt(jsonObject.get("sex").toString()));
                        if (!jsonObject.isNull("age"))
                            userClass.setAge(Integer.parseInt(jsonObject.get("age").toString()));
                        if (!jsonObject.isNull("workYear"))
                            userClass.setWorkYear(jsonObject.get("workYear").toString());
                        sqliteCRUD.insert(userClass);
                    }
                    Message msg = new Message();
                    // arg1 carries the server ErrorCode and arg2 1 marks this as a save result for
                    // mHandler. Transport failures go to handler instead.
                    msg.arg1 = jsonExchange.ErrorCode;
                    msg.arg2 = 1;
                    mHandler.sendMessage(msg);
                } else if (!jsonExchange.State) {
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * 网络错误提示
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
            Dialog.dismiss();
            super.handleMessage(msg);
        }
    };

    /**
     * Posts a multipart request to the base URL plus "service/upload/multy1". The body holds the
     * image file (only if it exists), then the pictureTypes and filenames arrays, then the
     * uploader id, then the closing boundary, all written by NetUtil. The Content-Type header uses
     * the same NetUtil.BOUNDARY, so the two must match.
     */
    Runnable uploadImageRunnable = new Runnable() {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            Map<String, String[]> params = new HashMap<String, String[]>();
            Map<String, String> textArr = new HashMap<String, String>();
            List<File> files = new ArrayList<File>();
            try {
                imgUrl = getResources().getString(R.string.ehutong_url) + "service/upload/multy1";
                URL url = new URL(imgUrl);
                File file = new File(urlpath);
                if (file.exists()) {
                    files.add(file);
                }
                textArr.put("uploader", userClass.getParamedicId());
                String[] arr = {"8"};
                params.put("pictureTypes", arr);
                String[] files2 = {"1.jpg"};
                params.put("filenames", files2);
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // The connection timeout is 5 seconds.
                conn.setConnectTimeout(5 * 1000);
                conn.setDoOutput(true);// 允许输出
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setRequestProperty("ser-Agent", "Fiddler");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + NetUtil.BOUNDARY);
                OutputStream os = conn.getOutputStream();
                DataOutputStream ds = new DataOutputStream(os);

                NetUtil.writeFileParams2(files, ds);
                NetUtil.writeStringArrayParams(params, ds);
                NetUtil.writeStringParams(textArr, ds);
                NetUtil.paramsEnd(ds);
                os.close();
                int code = conn.getResponseCode();
                // Only an HTTP 200 reply is read into resultStr; any other status posts -1 for the
                // failure toast.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    resultStr = NetUtil.readString(is);
                } else {
                    fileHandler.sendEmptyMessage(-1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileHandler.sendEmptyMessage(-1);
            }
            fileHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Runs on the UI thread: -1 shows "保存失败！" (save failed), 0 handles the upload reply, and 1
     * shows the downloaded head image. Returning false leaves the message unclaimed.
     */
    Handler fileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    Toast.makeText(mContext, "保存失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Dialog.dismiss();
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(resultStr);
                        // errorCode is compared as text, so a numeric 0 and a string "0" both
                        // pass, because optString converts either to "0".
                        if (jsonObject.optString("errorCode").equals("0")) {
                            // Removes backslashes, brackets and quotes from the result, then keeps
                            // the first comma-separated item. For example,
                            // [\"p\/a.jpg\",\"p\/b.jpg\"] becomes p/a.jpg.
                            String touxiangObverse = jsonObject.optString("result")
                                    .replace("\\", "").replace("]", "")
                                    .replace("[", "").replace("\"", "").split(",")[0];
                            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
                            // The new image URL is stored locally first, then saveThread posts it
                            // as headImage and the image is downloaded again.
                            userClass.setHeadImage(touxiangObverse);
                            sqliteCRUD.insert(userClass);
                            new Thread(saveThread).start();
                            new Thread(loadHttpImageRunnable).start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    headPhoto.setImageBitmap(bitmap);
                    break;
            }
            return false;
        }
    });

    /**
     * Downloads the URL stored as headImage with a 6-second connection timeout. The image is
     * passed to fileHandler only when the status is 200. A null or malformed URL, an I/O error, or
     * a stream that does not decode to a bitmap throws and is only logged, so the current image
     * stays.
     */
    Runnable loadHttpImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                URL myFileURL;
                myFileURL = new URL(userClass.getHeadImage());
                // 获得连接
                HttpURLConnection conn = (HttpURLConnection) myFileURL
                        .openConnection();
                conn.setConnectTimeout(6000);// 设置超时时间为6000毫秒
                conn.setDoInput(true);
                conn.setUseCaches(false);// 不缓存
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());
                    fileHandler.sendEmptyMessage(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One row per entry of time. Each getView call inflates a new row rather than reusing the view
     * passed in, and every item id is 0.
     */
    class MyTimeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return time.length;
        }

        @Override
        public Object getItem(int i) {
            return time[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view1 = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.years_itme, null);
            TextView type = (TextView) view1.findViewById(R.id.type);
            type.setText(time[i]);
            return view1;
        }
    }

}
