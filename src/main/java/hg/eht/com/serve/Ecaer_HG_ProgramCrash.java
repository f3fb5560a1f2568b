/*
 * Dead-end error screen: the cancel button and the back key both start Ecaer_HG_SplashActivity
 * with NEW_TASK and CLEAR_TASK. Whatever activities were in the task are removed, and the app
 * starts over from the splash screen.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 程序报错界面
 */
public class Ecaer_HG_ProgramCrash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_program_crash);
        init();

    }

    /**
     * 初始化数据
     */
    public void init(){
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Ecaer_HG_ProgramCrash.this,Ecaer_HG_SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent intent=new Intent(Ecaer_HG_ProgramCrash.this,Ecaer_HG_SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // Returning false without calling super keeps the default back handling from also
            // finishing this screen.
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
