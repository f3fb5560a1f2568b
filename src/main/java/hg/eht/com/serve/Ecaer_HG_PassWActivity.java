/*
 * Shows the final result screen for several flows. The int extra "type" picks the title and
 * message in init, and typeIF picks where OK leads, starting each destination with a cleared task.
 * The back button and the back key both call SysApplication.getInstance().exit() instead of
 * returning to the previous screen.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import factory.ImageFactory;
import factory.SysApplication;

public class Ecaer_HG_PassWActivity extends Activity {

    private TextView titletext;
    private TextView qc_show_text;

    //-1修改密码，0单项技能，1实名，2健康证，3职称证，4资格证，5绑定银行卡
    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer_hg_password_ok_show);
        SysApplication.getInstance().addActivity(this);
        init();

    }

    // 初始资料
    public void init() {
        titletext = (TextView) findViewById(R.id.title_text);
        qc_show_text = (TextView) findViewById(R.id.qc_show_text);

        // A missing extra falls back to 4, so the screen then shows the qualification-certificate
        // texts; a value with no case, such as 10, leaves both TextViews with their layout texts.
        type = getIntent().getIntExtra("type", 4);
        switch (type) {
            case -1:
                titletext.setText("修改密码");
                qc_show_text.setText("修改密码成功");
                break;

            case 0:
                titletext.setText("单项技能认证");
                qc_show_text.setText("上传单项技能证快照成功,等待审核");
                break;
            case 1:
                titletext.setText("实名认证");
                qc_show_text.setText("上传身份证快照成功,等待审核");
                break;
            case 2:
                titletext.setText("健康证");
                qc_show_text.setText("上传健康证快照成功,等待审核");
                break;
            case 3:
                titletext.setText("职称证");
                qc_show_text.setText("上传职称证快照成功,等待审核");
                break;
            case 4:
                titletext.setText("资格证");
                qc_show_text.setText("上传资格证快照成功,等待审核");
                break;
            case 5:
                titletext.setText("绑定银行卡");
                qc_show_text.setText("绑定银行卡成功");
                break;

        }

        //返回按钮
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit call as the back key in onKeyDown.
                SysApplication.getInstance().exit();
            }
        });
        //确定按钮
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

                    @Override
                    public void onClick(View v) {
                        // The destination is chosen from the same type value that init used for
                        // the texts.
                        typeIF();
                    }
                });

            }
        });
    }

    // 按键监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is skipped for the back key, so the default back handling does not also
        // run after exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SysApplication.getInstance().exit();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void typeIF() {
        // -1 and 5 go to the managers screen, 0–4 go to the QC selection screen, and 10 goes to
        // the service list, although init sets no texts for 10. For any other value OK does
        // nothing.
        switch (type) {

            case -1:
            case 5:
                Intent intent4 = new Intent(Ecaer_HG_PassWActivity.this, Ecaer_HG_ManagersActivity.class);
                // NEW_TASK with CLEAR_TASK empties the current task before the managers screen
                // starts, so back from there does not return to this result screen.
                intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent4);
                break;
            case 10:
                Intent intent3 = new Intent(Ecaer_HG_PassWActivity.this, Ecare_HG_MyServeActivity_Main_List.class);
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent3);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // All five certificate and real-name upload types return to the same QC selection
                // screen.
                Intent intent = new Intent(Ecaer_HG_PassWActivity.this, Ecaer_HG_Selected_QC.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }
}
