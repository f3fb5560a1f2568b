/*
 * Confirms that a withdrawal was accepted. The back button, the confirm button and the hardware
 * Back key all return to the balance screen with CLEAR_TOP, which removes the activities stacked
 * above an existing balance screen. A link opens the withdrawal log, and tapping the phone text
 * starts a call to the number it shows.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 *提现
 */
public class Ecare_HG_Personalinformation_TakeMyMoneyAccept extends Activity implements OnClickListener {
	RelativeLayout back_button;
	TextView btn_takemoneylog,call_phone;
	Button submit_bnt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_takemymoneyaccept);
		init();
	}

	private void init() {

		call_phone=(TextView) findViewById(R.id.call_phone);
		call_phone.setOnClickListener(this);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		btn_takemoneylog=(TextView) findViewById(R.id.btn_takemoneylog);
		submit_bnt=(Button) findViewById(R.id.submit_bnt);
		submit_bnt.setOnClickListener(this);
		back_button.setOnClickListener(this);
		btn_takemoneylog.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			Intent intent0 = new Intent();
			intent0.setClass(Ecare_HG_Personalinformation_TakeMyMoneyAccept.this,Ecare_HG_Personalinformation_MyMoney.class);
			intent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent0);
			break;
		case R.id.submit_bnt:
			Intent intent1 = new Intent();
			intent1.setClass(Ecare_HG_Personalinformation_TakeMyMoneyAccept.this,Ecare_HG_Personalinformation_MyMoney.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			break;
		case R.id.btn_takemoneylog:
			Intent intent = new Intent(this,Ecare_HG_Personalinformation_TakeMyMoneyLog.class);
			startActivity(intent);
			break;
			//提现查询
		case R.id.call_phone:
			// ACTION_CALL places the call at once, without opening the dialer first, and the
			// platform requires the CALL_PHONE permission for it. The number is whatever text the
			// view currently shows.
			Intent phoneIntent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" +call_phone.getText().toString()));
			startActivity(phoneIntent);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  // Back is handled like the back button, returning to the balance screen. The superclass
		  // is not called for this key, while every other key gets the default handling.
		  if (keyCode == KeyEvent.KEYCODE_BACK) {
			  Intent intent0 = new Intent();
				intent0.setClass(Ecare_HG_Personalinformation_TakeMyMoneyAccept.this,Ecare_HG_Personalinformation_MyMoney.class);
				intent0.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent0);
           return false;
        } else {
			return super.onKeyDown(keyCode, event);
        }
	}
}
