package hg.eht.com.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 绑定成功: shown after a bank card is saved (both callers send "type" 2); back and OK close it.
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
		finish();
	}
}
