/*
 * Shows the splash layout for SPLASH_DISPLAY_LENGHT milliseconds, then opens
 * Ecare_HG_SplashAdActivity and finishes so that the splash is not left on the back stack.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class Ecaer_HG_SplashActivity extends Activity{
/**
 * The delay in milliseconds passed to postDelayed, so 2000 gives two seconds.
 */
private final int SPLASH_DISPLAY_LENGHT=2000;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_splash);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent mainIntent=new Intent(Ecaer_HG_SplashActivity.this,Ecare_HG_SplashAdActivity.class);  
                Ecaer_HG_SplashActivity.this.startActivity(mainIntent);  
                Ecaer_HG_SplashActivity.this.finish(); 
			}
			
		},SPLASH_DISPLAY_LENGHT);
	}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Every key is reported as unhandled, and super is skipped while the delay runs.
	return false;
}
	
	
}
