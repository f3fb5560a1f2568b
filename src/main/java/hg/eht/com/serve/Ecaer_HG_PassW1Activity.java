/*
 * Changes the signed-in user's password. The phone number comes from the locally stored user
 * record, and the three password fields are checked on the UI thread. SubmitThread then posts
 * phone, old password and new password as JSON. Replies come back through two handlers that share
 * the jsonExchange field and the loading dialog: mHandler for replies the server answered, and
 * handler for a failed exchange or any exception. A reply whose ErrorCode is 0 opens
 * Ecaer_HG_PassWActivity with type -1, and any other code shows the server's ErrorMessage.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import factory.ImageFactory;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.SysApplication;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

/**
 * 修改密码
 */
public class Ecaer_HG_PassW1Activity extends Activity {


    /**
     * Sent as "phone"; filled in init from the user row that serveSqliteCRUD.query() returns.
     */
    private String phoneText;

    //原密码
    private EditText editpassword;
    //新密码
    private EditText editpassword_new;
    //确认新密码
    private EditText editpassword_1_new;
    //原密码
    private String passwordText;

    //新密码
    private String passwordText_new;
    //加载进度框
    private LoadingProgress dialog;
    /**
     * Written by SubmitThread on its worker thread before it sends a message, then read by
     * mHandler on the main thread when that message arrives.
     */
    JSONExchange jsonExchange;
    serveSqliteCRUD sqliteCRUD;

    UserClass userClass;


    /**
     * 修改密码结果处理
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            dialog.dismiss();
            // arg1 carries the server's ErrorCode: 0 opens the success screen, while a code such
            // as 3 shows jsonExchange.ErrorMessage as a toast.
            if (msg.arg1 == 0) {
                Intent intent = new Intent(Ecaer_HG_PassW1Activity.this, Ecaer_HG_PassWActivity.class);
                // Type -1 makes the result screen show its password-change texts and send OK to
                // the managers screen.
                intent.putExtra("type", -1);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }


        ;
    };
    /**
     * 错误信息处理
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // Reached when State is false or when SubmitThread throws anywhere, so the same
            // network message also covers an exception while building the request or reading the
            // reply.
            Toast.makeText(getApplicationContext(), "网络不通，请检查您的网络", Toast.LENGTH_SHORT)

            .show();

            dialog.dismiss();
            super.handleMessage(msg);
        }

    };
        /**
         * 绑定视图
         *
         * @param savedInstanceState
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //隐藏title
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_ecaer__hg__pass_w1);
            SysApplication.getInstance().addActivity(this);
            init();




    }

    /**
     * 初始数据
     */
    private void init() {

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //加载sqlite实例
        sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        // The queried user is needed at once, since phoneText is read from it before any submit
        // can happen.
        userClass = sqliteCRUD.query();
        //电话号码赋值
        phoneText = userClass.getUserAccount();

        editpassword = (EditText) findViewById(R.id.password_text);
        editpassword_new = (EditText) findViewById(R.id.new_password_text);
        editpassword_1_new = (EditText) findViewById(R.id.new_password_1_text);
        //下一步按钮
        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

                    @Override
                    public void onClick(View v) {
                        // Emptiness is judged on untrimmed text, so a field holding only spaces
                        // passes this check.
                        if (editpassword.getText().toString().length() > 0 && editpassword_new.getText().toString().length() > 0
                                && editpassword_1_new.getText().toString().length() > 0) {
                            // The two new-password fields are compared after trimming, e.g. "abc "
                            // and "abc" count as equal.
                            if (editpassword_new.getText().toString().trim().equals(editpassword_1_new.getText().toString().trim())) {
                                passwordText = editpassword.getText().toString();
                                passwordText_new = editpassword_new.getText().toString();
                                // The dialog is created and shown before the thread starts so that
                                // either handler has a dialog to dismiss.
                                dialog = new LoadingProgress(Ecaer_HG_PassW1Activity.this, R.style.LoadingProgressStyle);
                                dialog.show();
                                // Network work runs off the main thread; the worker reads
                                // phoneText, passwordText and passwordText_new, which are set just
                                // above.
                                new Thread(new SubmitThread()).start();
                            } else {
                                Toast.makeText(getApplicationContext(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "新旧密码都不能为空", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        });

    }

    public class SubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject JO = new JSONObject();
                JO.put("phone", phoneText);
                JO.put("oldPwd", passwordText);
                JO.put("newPwd",passwordText_new);

                // State false means the exchange itself did not complete, while ErrorCode reports
                // the server's verdict on the request.
                jsonExchange = JsonObjectFactory.HttpPostData(Ecaer_HG_PassW1Activity.this.getResources().getString(R.string.ehutong_url)+"service/paramedic/resetPassword",JO);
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
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }

    }

}
