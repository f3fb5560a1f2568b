/*
 * Shows why a qualification submission was rejected and lets the user resubmit it. onCreate reads
 * the string extra "type" (1, 2 or 3) and the stored user. Each time the window gains focus,
 * initView labels the screen, shows the popup dialog and starts the worker for that type. The
 * worker asks the server for the latest submission, stores rejectReason and authId, and posts to
 * mHandler on every path; mHandler then dismisses the popup and shows rejectReason. The re-upload
 * button retries the lookup while authId is null, and once it is known opens the edit screen for
 * that type with ifAdd false.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * 资信认证失败
 */

public class Ecaer_HG_Qualification_FailActivity extends E_caer_Hg_Activity {
    private TextView text_failtype;
    private TextView staus_text;
    private RelativeLayout back_button;
    private Button re_upload;

    /**
     * Reason text from the last successful lookup; a failed lookup leaves it unchanged, so the
     * handler then shows the earlier text again.
     */
    String rejectReason;
    //1在职平台认证,2在职职称认证,3实习平台认证
    int type;

    /**
     * Null until a lookup succeeds; the re-upload button uses null to choose between retrying the
     * lookup and opening the edit screen.
     */
    String authId;
    //用户数据结构
    private UserClass userClass;
    private JSONExchange jsonExchange;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_qualification_unaccept_certification);

        SysApplication.getInstance().addActivity(this);
        // Dialog and mHandler are not declared in this class; they are fields inherited from
        // E_caer_Hg_Activity and are assigned here.
        Dialog = new MainDiaLogPopupwindow(Ecaer_HG_Qualification_FailActivity.this);
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        re_upload = (Button) findViewById(R.id.re_upload);
        text_failtype = (TextView) findViewById(R.id.text_failtype);
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        staus_text = (TextView) findViewById(R.id.staus_text);
        // The type arrives as a string extra, so a missing or non-numeric value makes parseInt
        // throw here and callers must send "1", "2" or "3"; other numbers parse, but initView then
        // does nothing.
        type = Integer.parseInt(getIntent().getStringExtra("type"));

        // init assigns mHandler here in onCreate, before the first focus change can start any
        // worker that posts to it.
        init();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus also returns when the user comes back from another screen, such as the edit
        // screen, so each return starts a fresh lookup that overwrites rejectReason and authId.
        if (hasFocus) {
            initView();
        }
    }

    private void initView() {
        switch (type) {
            case 1:
                text_failtype.setText("在职护士平台认证");
                // The popup is anchored at the title bar and shown only once the window has focus,
                // when the anchor view has the window token that showAtLocation needs.
                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SubmitThread1()).start();
                break;
            case 2:
                text_failtype.setText("在职护士职称认证");
                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SubmitThread2()).start();
                break;
            case 3:
                text_failtype.setText("实习护士平台认证");
                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SubmitThread()).start();
                break;
        }
    }

    /**
     * 初始化数据
     */
    public void init() {

        re_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

                    @Override
                    public void onClick(View v) {
                        // While authId is null, for example after a failed or unfinished lookup,
                        // the button reruns initView instead of opening an edit screen.
                        if (authId == null) {

                            initView();

                        } else {
                            // Each type has its own edit screen: 1 opens Ecare_HG_QC_info, 2 opens
                            // E_caer_Hg_ProfessionalAttestationActivity and 3 opens
                            // Ecare_HG_PracticeQC_info, each given ifAdd false and the stored
                            // authId.
                            switch (type) {
                                case 1:
                                    Intent intent1 = new Intent(Ecaer_HG_Qualification_FailActivity.this, Ecare_HG_QC_info.class);
                                    //修改认证
                                    intent1.putExtra("ifAdd", false);
                                    intent1.putExtra("authId", authId);
                                    startActivity(intent1);
                                    break;
                                case 2:
                                    Intent intent2 = new Intent(Ecaer_HG_Qualification_FailActivity.this, E_caer_Hg_ProfessionalAttestationActivity.class);
                                    //修改认证
                                    intent2.putExtra("ifAdd", false);
                                    intent2.putExtra("authId", authId);
                                    startActivity(intent2);
                                    break;
                                case 3:
                                    Intent intent3 = new Intent(Ecaer_HG_Qualification_FailActivity.this, Ecare_HG_PracticeQC_info.class);
                                    //修改认证
                                    intent3.putExtra("ifAdd", false);
                                    intent3.putExtra("authId", authId);
                                    startActivity(intent3);
                                    break;
                            }
                        }
                    }
                });
            }
        });

        //联系客服
        findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly rather than opening the dialer, and it
                // needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });

        //返回
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Every worker outcome, success or failure, sends an empty message here; the handler does
        // not tell outcomes apart and just dismisses the popup and shows whatever rejectReason now
        // holds.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                Dialog.dismiss();
                staus_text.setText(rejectReason);

            }
        };
    }

    // 按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }


    public class SubmitThread2 implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject JO = new JSONObject();

                // Unlike the other two workers, this one sends an empty JSON body with the
                // paramedicId in the URL path, and it reads the id from the field "id" rather than
                // "authId".
                jsonExchange = JsonObjectFactory.HttpPostData(Ecaer_HG_Qualification_FailActivity.this.getResources().getString(R.string.ehutong_url) + "service/paramedicCertificate/getAuth1/" + userClass.getParamedicId(), JO);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        // The reply's Message is JSON whose "result" value is parsed again as its
                        // own object; a missing key makes get throw, which lands in the catch and
                        // still posts to mHandler.
                        String obj1 = new JSONObject(jsonExchange.Message).get("result").toString();
                        JSONObject InsideJson = new JSONObject(obj1);
                        rejectReason = InsideJson.get("rejectReason").toString();
                        authId = InsideJson.get("id").toString();
                        Message msg = new Message();
                        mHandler.sendMessage(msg);


                    } else {
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }

                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }

                }
            } catch (Exception e) {
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        }

    }


    public class SubmitThread1 implements Runnable {
        @Override
        public void run() {
            try {

                JSONObject JO = new JSONObject();
                JO.put("paramedicId", userClass.getParamedicId());
                // jobtitle "1" is what separates this type-1 request from SubmitThread's type-3
                // request to the same path, which sends "0".
                JO.put("jobtitle", "1");

                jsonExchange = JsonObjectFactory.HttpPostData(Ecaer_HG_Qualification_FailActivity.this.getResources().getString(R.string.ehutong_url) + "service/paramedicAuth/getAuth1", JO);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        String obj1 = new JSONObject(jsonExchange.Message).get("result").toString();
                        JSONObject InsideJson = new JSONObject(obj1);
                        rejectReason = InsideJson.get("rejectReason").toString();
                        authId = InsideJson.get("authId").toString();
                        Message msg = new Message();
                        mHandler.sendMessage(msg);


                    } else {
                        // A nonzero ErrorCode leaves rejectReason and authId unchanged but still
                        // dismisses the popup.
                        Message msg = new Message();
                        mHandler.sendMessage(msg);

                    }

                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }

                }

            } catch (Exception e) {
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        }

    }


    /**
     * Platform-auth lookup for type 3, the same as SubmitThread1 except that jobtitle is "0".
     */
    public class SubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject JO = new JSONObject();
                JO.put("paramedicId", userClass.getParamedicId());
                JO.put("jobtitle", "0");

                jsonExchange = JsonObjectFactory.HttpPostData(Ecaer_HG_Qualification_FailActivity.this.getResources().getString(R.string.ehutong_url) + "service/paramedicAuth/getAuth1", JO);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0) {
                        String obj1 = new JSONObject(jsonExchange.Message).get("result").toString();
                        JSONObject InsideJson = new JSONObject(obj1);
                        rejectReason = InsideJson.get("rejectReason").toString();
                        authId = InsideJson.get("authId").toString();
                        Message msg = new Message();
                        mHandler.sendMessage(msg);


                    } else {
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }

                } else {
                    if (!jsonExchange.State) {
                        Message msg = new Message();
                        mHandler.sendMessage(msg);
                    }

                }

            } catch (Exception e) {
                Message msg = new Message();
                mHandler.sendMessage(msg);
            }
        }

    }
}
