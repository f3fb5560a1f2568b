package hg.eht.com.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 绑定成功: shown after a bank card is saved ("type" 2); back and OK close it.
 */
public class Ecaer_HG_BinderCardSuccessActivity extends Activity implements View.OnClickListener {
	TextView text_title, text_type;
	int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer_hg_bindercard_success);
		text_title = (TextView) findViewById(R.id.text_title);
		text_type = (TextView) findViewById(R.id.text_type);
		type = getIntent().getIntExtra("type", 0);
		switch (type) {
		case 2:
			text_title.setText("绑定银行卡");
			text_type.setText("绑定银行卡成功");
			break;
		}
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.confirm_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
