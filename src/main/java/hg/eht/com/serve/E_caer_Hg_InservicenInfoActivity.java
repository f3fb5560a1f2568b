/*
 * Shows the signed-in caregiver's identity verification record: name, sex, masked ID number, audit
 * status and five document images. The first time the window gains focus with a network
 * connection, SubmitThread posts the caregiver id from the local database to the auth endpoint and
 * reports the outcome to mHandler by message code. On success, mHandler fills the text views,
 * turns each image field into a URL and starts one download thread per image. Each download stores
 * its bitmap in a shared field and then messages imgHandler, which sets the matching ImageView on
 * the main thread. The back key and the back button both open Ecaer_HG_Selected_QC and finish this
 * screen.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * mHandler, Dialog and mTimeout are not declared in this class and come from E_caer_Hg_Activity;
 * mHandler is assigned in init, while Dialog and mTimeout are created in onWindowFocusChanged.
 */
public class E_caer_Hg_InservicenInfoActivity extends E_caer_Hg_Activity {
    /**
     * Set by SubmitThread on a worker thread and read by mHandler only after code 1 arrives, so
     * the handler always sees the latest response.
     */
    private JSONExchange jsonExchange;
    private UserClass userClass;
    private TextView name_text, dentity_card_text;
    private RelativeLayout back_button;
    TextView sex_text, status_text;
    private PopupWindow timePopupWindow = null;
    /**
     * Written by the download threads and read by imgHandler; each is assigned before its message
     * is sent. bitmap goes to img1, bitmap1 to img2, and so on up to bitmap4 and img5.
     */
    Bitmap bitmap;
    Bitmap bitmap1;
    Bitmap bitmap2;
    Bitmap bitmap3;
    Bitmap bitmap4;
    /**
     * Cleaned image URLs set by mHandler before it starts the download threads; each thread reads
     * exactly one of them.
     */
    String id_z3;
    String id_f3;
    String ia_http3;
    String pf_http3;
    String cf_http3;
    private String pCurrentStr;
    /**
     * Found in onCreate after init; imgHandler message codes 1 to 5 select img1 to img5.
     */
    private ImageView img1;
    private  ImageView img2;
    private  ImageView img3;
    private  ImageView img4;
    private  ImageView img5;
    /**
     * Loads the stored user, wires the views and mHandler, then finds the image views; no request
     * is sent here, because that waits for onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_caer__hg__inservicen_info);
        SysApplication.getInstance().addActivity(this);
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
                getApplicationContext());
        // userClass must be loaded before the first focus change, because SubmitThread reads
        // getParamedicId from it.
        userClass = sqliteCRUD.query();
        init();
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        img3 = (ImageView) findViewById(R.id.img3);
        img4 = (ImageView) findViewById(R.id.img4);
        img5 = (ImageView) findViewById(R.id.img5);
    }

    /**
     * Binds the text views and the back button and builds mHandler, the receiver for SubmitThread
     * results. It must run before any request can post, which holds because the request only
     * starts once the window has focus.
     */
    public void init() {
        sex_text = (TextView) findViewById(R.id.sex_text);
        status_text = (TextView) findViewById(R.id.status_text);
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        Ecaer_HG_Selected_QC.class);
                startActivity(intent);
                finish();
            }
        });
        name_text = (TextView) findViewById(R.id.name_text);
        dentity_card_text = (TextView) findViewById(R.id.dentity_card_text);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Both popups close first for every outcome, so the loading views are gone whether
                // the request succeeded or failed.
                mTimeout.dismiss();
                Dialog.dismiss();
                switch (msg.what) {
                    case 1:
                        try {
                            // State only says the HTTP call went through; ErrorCode 0 is the
                            // server's own success mark, and any other code shows its
                            // ErrorMessage.
                            if (jsonExchange.ErrorCode == 0) {
                                JSONObject obj = new JSONObject(jsonExchange.Message);
                                String strR = obj.get("result").toString();
                                // Whether result arrived as a nested object or as text, toString
                                // followed by new JSONObject parses it. Any missing key makes get
                                // throw, which the catch below only prints, leaving the views
                                // unfilled with no message.
                                JSONObject json = new JSONObject(strR);
                                String   authId = json.get("authId").toString();
                                String  jobtitle = json.get("jobtitle").toString();
                                String  realName = json.get("realName").toString();
                                String  birthdate = json.get("birthdate").toString();
                                String sex = json.get("sex").toString();
                                String  idCard = json.get("idCard").toString();
                                String  idCardObverse = json.get("idCardObverse").toString();
                                String  idCardReverse = json.get("idCardReverse").toString();
                                String  issuingAuthority= json.get("issuingAuthority").toString();
                                String  professionalInformation = json.get("professionalInformation").toString();
                                String  changeInformation = json.get("changeInformation").toString();
                                String  auditStatus = json.get("auditStatus").toString();
                                String rejectReason  = json.get("rejectReason").toString();
                              // Audit codes 1, 0 and 2 map to verified, under review and failed;
                              // any other value leaves status_text as the layout set it.
                              if(auditStatus.equals("1")){
                                  status_text.setText("已认证");
                              }else if(auditStatus.equals("0")){
                                  status_text.setText("审核中");
                              }else if(auditStatus.equals("2")){
                                  status_text.setText("认证失败");
                              }
                                name_text.setText(realName);
                                // Only the value "0" shows female; every other value shows male.
                                if(sex.equals("0")){
                                    sex_text.setText("女");
                                }else{
                                    sex_text.setText("男");
                                }
                                dentity_card_text.setText(FileUtil.showCard(idCard));

                                String id_z = idCardObverse.replace("\\","");
                                String id_z1 = id_z.replace("]","");
                                String id_z2 = id_z1.replace("[","");
                                id_z3 = id_z2.replace("\"","");

                                String id_f = idCardReverse.replace("\\","");
                                String id_f1 = id_f.replace("]","");
                                String id_f2 = id_f1.replace("[","");
                                id_f3 = id_f2.replace("\"","");

                                String ia_http= issuingAuthority.replace("\\","");
                                String ia_http1 = ia_http.replace("]","");
                                String ia_http2= ia_http1.replace("[","");
                                ia_http3 = ia_http2.replace("\"","");

                                String pf_http= professionalInformation.replace("\\","");
                                String pf_http1 = pf_http.replace("]","");
                                String pf_http2= pf_http1.replace("[","");
                                pf_http3 = pf_http2.replace("\"","");

                                String cf_http= changeInformation.replace("\\","");
                                String cf_http1 = cf_http.replace("]","");
                                String cf_http2= cf_http1.replace("[","");
                                cf_http3 = cf_http2.replace("\"","");

                                // Shown again while the images load; imgHandler dismisses it on
                                // the first message any download sends.
                                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                                // One thread per image, all running at once, so the images can
                                // arrive and appear in any order.
                                new Thread(loadHttpImageRunnable).start();
                                new Thread(loadHttpImageRunnable1).start();
                                new Thread(loadHttpImageRunnable2).start();
                                new Thread(loadHttpImageRunnable3).start();
                                new Thread(loadHttpImageRunnable4).start();
                            } else {
                                // Nothing further loads on this path, so no image threads start.
                                String errMessage = jsonExchange.ErrorMessage;
                                Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    // Sent by SubmitThread when the post fails or throws.
                    case 2:
                        Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }
    /**
     * Retry action handed to the timeout popup: it repeats the request only if the connectivity
     * check passes, showing the loading dialog again first.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(E_caer_Hg_InservicenInfoActivity.this, findViewById(R.id.title_list))) {
                Dialog.showAsDropDown(findViewById(R.id.title_list));
                new Thread(new SubmitThread()).start();
            }
        }
    };

    /**
     * Dialog doubles as a run-once flag. It is created only when the network check passes, so the
     * request goes out on the first focus gain that has a connection. A focus gain without one
     * leaves Dialog null, so the next gain tries again; after that, focus changes do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
         //创建等待对话框
        if(hasFocus && Dialog == null){
            if (JsonObjectFactory.isHttpConnected(E_caer_Hg_InservicenInfoActivity.this, findViewById(R.id.title_list))) {
                Dialog = new MainDiaLogPopupwindow(this);
                mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
                Dialog.showAsDropDown(findViewById(R.id.title_list));
                new Thread(new SubmitThread()).start();
            }

        }

    }
    /**
     * This runs off the main thread and only stores the bitmap. The ImageView is updated through
     * imgHandler on the thread that created it. The connect timeout is 6000 ms. Any exception,
     * such as a malformed URL or a network failure, sends code 0, which shows "请求失败".
     */
    Runnable loadHttpImageRunnable  = new Runnable(){
        @Override
        public void run() {
            try  {
                // Reads id_z3, which mHandler sets before it starts this thread.
                URL  myFileURL =  new  URL(id_z3);
                HttpURLConnection  conn =  (HttpURLConnection)  myFileURL.openConnection();
                // Only the connect phase is bounded; no read timeout is set here.
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream  is  =  conn.getInputStream();
                // getInputStream runs before the status check and throws for error statuses of 400
                // and above, which lands in the catch and sends code 0.
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap =  BitmapFactory.decodeStream(is);
                    Message msg =new Message();
                    // Code 1 tells imgHandler to put bitmap into img1.
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                }else{
                    Message msg =new Message();
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                    imgHandler.sendEmptyMessage(0);
                }
                is.close();
            }  catch  (Exception e) {
                e.printStackTrace();
                imgHandler.sendEmptyMessage(0);
            }
        }
    };
    Runnable loadHttpImageRunnable1  = new Runnable(){
        @Override
        public void run() {
            try  {
                // Same steps as loadHttpImageRunnable, for the URL in id_f3; success stores
                // bitmap1 and sends code 2 for img2.
                URL  myFileURL =  new  URL(id_f3);
                HttpURLConnection  conn =  (HttpURLConnection)  myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream  is  =  conn.getInputStream();
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap1 =  BitmapFactory.decodeStream(is);
                    Message msg =new Message();
                    msg.what=2;
                    imgHandler.sendMessage(msg);
                }else{
                    Message msg =new Message();
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                    imgHandler.sendEmptyMessage(0);
                }
                is.close();
            }  catch  (Exception e) {
                e.printStackTrace();
                imgHandler.sendEmptyMessage(0);
            }
        }
    };
    Runnable loadHttpImageRunnable2 = new Runnable(){
        @Override
        public void run() {
            try  {
                // Same steps for ia_http3; success stores bitmap2 and sends code 3 for img3.
                URL  myFileURL =  new  URL(ia_http3);
                HttpURLConnection  conn =  (HttpURLConnection)  myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream  is  =  conn.getInputStream();
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap2 =  BitmapFactory.decodeStream(is);
                    Message msg =new Message();
                    msg.what=3;
                    imgHandler.sendMessage(msg);
                }else{
                    Message msg =new Message();
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                    imgHandler.sendEmptyMessage(0);
                }
                is.close();
            }  catch  (Exception e) {
                e.printStackTrace();
                imgHandler.sendEmptyMessage(0);
            }
        }
    };
    Runnable loadHttpImageRunnable3 = new Runnable(){
        @Override
        public void run() {
            try  {
                // Same steps for pf_http3; success stores bitmap3 and sends code 4 for img4.
                URL  myFileURL =  new  URL(pf_http3);
                HttpURLConnection  conn =  (HttpURLConnection)  myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream  is  =  conn.getInputStream();
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap3 =  BitmapFactory.decodeStream(is);
                    Message msg =new Message();
                    msg.what=4;
                    imgHandler.sendMessage(msg);
                }else{
                    Message msg =new Message();
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                    imgHandler.sendEmptyMessage(0);
                }
                is.close();
            }  catch  (Exception e) {
                e.printStackTrace();
                imgHandler.sendEmptyMessage(0);
            }
        }
    };
    Runnable loadHttpImageRunnable4 = new Runnable(){
        @Override
        public void run() {
            try  {
                // Same steps for cf_http3; success stores bitmap4 and sends code 5 for img5.
                URL  myFileURL =  new  URL(cf_http3);
                HttpURLConnection  conn =  (HttpURLConnection)  myFileURL.openConnection();
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream  is  =  conn.getInputStream();
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap4 =  BitmapFactory.decodeStream(is);
                    Message msg =new Message();
                    msg.what=5;
                    imgHandler.sendMessage(msg);
                }else{
                    Message msg =new Message();
                    msg.what=1;
                    imgHandler.sendMessage(msg);
                    imgHandler.sendEmptyMessage(0);
                }
                is.close();
            }  catch  (Exception e) {
                e.printStackTrace();
                imgHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Created along with the activity, so it is bound to the main thread's looper, and every
     * ImageView and Toast call here runs on that thread. It dismisses Dialog on every message,
     * which is non-null by then because downloads start only after onWindowFocusChanged created
     * it.
     */
    Handler imgHandler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            Dialog.dismiss();

            switch (msg.what){
                // Any failing download sends code 0, so several failures among the five threads
                // give several toasts.
                case 0:
                    Toast.makeText(getApplication(), "请求失败", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    img1.setImageBitmap(bitmap);
                    break;
                case 2:
                    img2.setImageBitmap(bitmap1);
                    break;
                case 3:
                    img3.setImageBitmap(bitmap2);
                    break;
                case 4:
                    img4.setImageBitmap(bitmap3);
                    break;
                case 5:
                    img5.setImageBitmap(bitmap4);
                    break;
            }
        }
    };


    /**
     * Runs on a worker thread and returns its result only through mHandler: code 1 when the post
     * reached the server, with jsonExchange set for the handler to read, and code 2 otherwise.
     */
    public class SubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                // Needs userClass from onCreate; if the query returned null, the resulting
                // NullPointerException is caught below and reported as code 2.
                jsonObject.put("paramedicId", userClass.getParamedicId());
                jsonObject.put("jobtitle","1");
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) +"service/paramedicAuth/getAuth1",jsonObject);
                if(jsonExchange.State){
                    Message msg =new Message();
                    msg.what=1;
                    mHandler.sendMessage(msg);
                }else if (jsonExchange.State == false) {
                    Message msg =new Message();
                    msg.what=2;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg =new Message();
                msg.what=2;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Back does the same as back_button: it opens Ecaer_HG_Selected_QC and finishes this screen.
     * Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(),
                    Ecaer_HG_Selected_QC.class);
            startActivity(intent);
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
