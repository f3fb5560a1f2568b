/*
 * Shows a certification success screen whose contents depend on the integer "type" extra. Types 1
 * and 3 show an expiry date, read from an extra named for that type, plus a label. Type 4 hides
 * the expiry line and sets a label. Any other value hides the expiry line and leaves the label as
 * laid out. The back button finishes the activity.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Ecaer_HG_Qualification_SuccessActivity extends Activity {

	RelativeLayout back_button;
	TextView tv_expirationTime;
	TextView text_failtype;
	int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_qualification_accept_certification);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		tv_expirationTime = (TextView) findViewById(R.id.tv_expirationTime);
		text_failtype = (TextView) findViewById(R.id.text_failtype);
		// A missing extra gives 0, which falls to the default branch and only hides the expiry
		// line.
		type = getIntent().getIntExtra("type", 0);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
		switch (type) {
		case 1:
			// Bundle.getString returns null for a missing key, so the line would read "有效期限 :
			// null".
			String id_expirationTime = getIntent().getExtras().getString("id_expirationTime");
			tv_expirationTime.setText("有效期限 : " + id_expirationTime);
			text_failtype.setText("实名认证");
			break;

		case 3:
			String healthy_expirationTime = getIntent().getExtras().getString("healthy_expirationTime");
			tv_expirationTime.setText("有效期限 : " + healthy_expirationTime);
			text_failtype.setText("执业认证");
			break;

		case 4:
			tv_expirationTime.setVisibility(View.GONE);
			text_failtype.setText("资格认证");
			break;
		default:
			tv_expirationTime.setVisibility(View.GONE);
			break;
		}

	}

}
