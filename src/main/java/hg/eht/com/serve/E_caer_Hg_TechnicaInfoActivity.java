/*
 * Certification-status page. On first focus it creates the loading and timeout popups and fetches
 * the certificate record for the stored paramedic id on a worker thread. mHandler, on the main
 * thread, turns status "0", "1" or "2" into a label, shows the real name, strips the certificate
 * field down to a URL string and starts a second thread that downloads the image. imgHandler then
 * puts the bitmap in img1. Both the back button and the Back key go to Ecaer_HG_Selected_QC and
 * close this page. Network failures show the timeout popup, whose retry repeats the fetch.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
 * 职称认证信息: the title-certificate record (in review or certified) of
 * service/paramedicCertificate/getAuth1/{paramedicId}, with its certificate image.
 */
public class E_caer_Hg_TechnicaInfoActivity extends E_caer_Hg_Activity {
    /**
     * Set by SubmitThread before it posts, and read by mHandler.
     */
    private JSONExchange jsonExchange;
    private UserClass userClass;
    private TextView name_text, status_text;
    private RelativeLayout back_button;
    private ImageView img1;
    /**
     * Filled by the download thread and read by imgHandler. It stays null, giving a blank image,
     * when the download fails, because the handler is messaged either way.
     */
    Bitmap bitmap;
    /**
     * Derived in mHandler and read by loadHttpImageRunnable, so it is always set before that
     * thread starts.
     */
    String certificate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_caer__hg__technica_info);
        SysApplication.getInstance().addActivity(this);
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        // The stored user; its paramedic id forms the last path segment of the request.
        userClass = sqliteCRUD.query();
        init();
    }

    public void init() {
        status_text = (TextView) findViewById(R.id.status_text);
        name_text = (TextView) findViewById(R.id.name_text);
        img1 = (ImageView) findViewById(R.id.img1);
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                mTimeout.dismiss();
                // Dialog is the inherited popup created in onWindowFocusChanged before any request
                // is sent, so it exists when messages arrive.
                Dialog.dismiss();
                switch (msg.what) {
                    case 1:
                        try {
                            if (jsonExchange.ErrorCode == 0) {
                                JSONObject obj = new JSONObject(jsonExchange.Message);
                                JSONObject json = new JSONObject(obj.get("result").toString());
                                String auditStatus = json.get("status").toString();
                                // Any status other than these three leaves status_text with its
                                // layout text.
                                if (auditStatus.equals("1")) {
                                    status_text.setText("已认证");
                                } else if (auditStatus.equals("0")) {
                                    status_text.setText("审核中");
                                } else if (auditStatus.equals("2")) {
                                    status_text.setText("认证失败");
                                }
                                name_text.setText(json.get("realName").toString());
                                // Removes backslashes, brackets and quotes so an array text such
                                // as ["a\/b.jpg"] becomes a/b.jpg. With several entries, the
                                // commas between them would remain.
                                certificate = json.get("certificate").toString().replace("\\", "")
                                        .replace("]", "").replace("[", "").replace("\"", "");
                                // The loading popup is shown again for the image download, and
                                // imgHandler dismisses it.
                                Dialog.showAtLocation(findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                                new Thread(loadHttpImageRunnable).start();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            // A parse failure is only printed. The popups are already dismissed,
                            // so the page keeps whatever was filled so far.
                            ex.printStackTrace();
                        }
                        break;
                    case 2:
                        // what 2 covers both a failed exchange and an exception in SubmitThread.
                        mTimeout.showAsDropDown(findViewById(R.id.title_list));
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    /**
     * Retry from the timeout popup.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (JsonObjectFactory.isHttpConnected(E_caer_Hg_TechnicaInfoActivity.this, findViewById(R.id.title_list))) {
                Dialog.showAsDropDown(findViewById(R.id.title_list));
                new Thread(new SubmitThread()).start();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 首次获得焦点时加载
        if (hasFocus && Dialog == null) {
            // Dialog stays null while offline, so a later focus gain tries again.
            if (JsonObjectFactory.isHttpConnected(this, findViewById(R.id.title_list))) {
                Dialog = new MainDiaLogPopupwindow(this);
                mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
                Dialog.showAsDropDown(findViewById(R.id.title_list));
                new Thread(new SubmitThread()).start();
            }
        }
    }

    /**
     * 下载职称证书图片
     */
    Runnable loadHttpImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(certificate).openConnection();
                // 6 s connect timeout; no read timeout is set.
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted whether or not the download worked, so the loading popup is always dismissed.
            imgHandler.sendEmptyMessage(1);
        }
    };

    Handler imgHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Dialog.dismiss();
            img1.setImageBitmap(bitmap);
        }
    };

    /**
     * 获取职称认证记录
     */
    public class SubmitThread implements Runnable {
        @Override
        public void run() {
            try {
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
                        + "service/paramedicCertificate/getAuth1/" + userClass.getParamedicId(), new JSONObject());
                Message msg = new Message();
                // State false maps to what 2, the timeout popup. State true maps to what 1, where
                // ErrorCode is still checked.
                msg.what = jsonExchange.State ? 1 : 2;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }
    }

    // 返回认证页
    private void back() {
        // Both back paths come here: the button and the Back key.
        startActivity(new Intent(this, Ecaer_HG_Selected_QC.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to back() instead of the default handling.
            back();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
