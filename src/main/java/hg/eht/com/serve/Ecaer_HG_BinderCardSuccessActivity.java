package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 绑定成功: shown after a bank card is saved (both callers send "type" 2); back, OK and the Back key
 * return to the wallet the way Ecare_HG_Personalinformation_TakeMyMoneyAccept does, so it shows the card.
 */
public class Ecaer_HG_BinderCardSuccessActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer_hg_bindercard_success);
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.confirm_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, Ecare_HG_Personalinformation_MyMoney.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(null);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
