/*
 * Shows the amend screen. The back image closes the activity, and the phone row has a click
 * listener with an empty body.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Hcaer_HG_AmendActivity extends Activity {
	ImageView back;
	LinearLayout amend_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hcaer__hg__amend);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Hcaer_HG_AmendActivity.this.finish();

			}
		});

		amend_phone = (LinearLayout) findViewById(R.id.amend_phone);
		amend_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	
	
	}

}
