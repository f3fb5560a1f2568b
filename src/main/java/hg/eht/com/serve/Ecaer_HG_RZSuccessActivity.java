/*
 * Confirmation screen shown after an authentication submission. The "type" extra picks the texts:
 * types 1 to 3 set the same title and message, and only type 1 also shows TX_tv. The back button,
 * the confirm button and the hardware back key all open Ecaer_HG_Selected_QC as a fresh task.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import factory.SysApplication;

public class Ecaer_HG_RZSuccessActivity extends Activity {
	RelativeLayout back_button;
	Button confirm_button;
	TextView text_title;
	TextView text_type;
	TextView TX_tv;
	int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_rz_success);
		SysApplication.getInstance().addActivity(this);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		confirm_button = (Button) findViewById(R.id.confirm_button);
		text_title = (TextView) findViewById(R.id.text_title);
		text_type = (TextView) findViewById(R.id.text_type);
		TX_tv = (TextView) findViewById(R.id.TX_tv);
		// Hidden by default, so only type 1 makes it visible.
		TX_tv.setVisibility(View.GONE);
		init();
	}

	private void init() {
		// parseInt throws NumberFormatException when the extra is missing or not numeric. Any
		// number other than 1 to 3 keeps the layout's own texts and leaves TX_tv hidden.
		type = Integer.parseInt(this.getIntent().getStringExtra("type"));
		switch (type) {
		case 1:
			text_title.setText("认证提交成功");
			text_type.setText("认证提交成功,正在审核中");
			TX_tv.setVisibility(View.VISIBLE);
			break;

		case 2:
			text_title.setText("认证提交成功");
			text_type.setText("认证提交成功,正在审核中");
			TX_tv.setVisibility(View.GONE);
			break;
		case 3:
			text_title.setText("认证提交成功");
			text_type.setText("认证提交成功,正在审核中");
			TX_tv.setVisibility(View.GONE);
			break;
		}
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Ecaer_HG_RZSuccessActivity.this,
						Ecaer_HG_Selected_QC.class);
				// NEW_TASK together with CLEAR_TASK clears the existing task, so this screen and
				// everything behind it are removed without a finish() call.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});

		confirm_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Ecaer_HG_RZSuccessActivity.this,
						Ecaer_HG_Selected_QC.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the two buttons and does not call super, so it never returns
		// to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Ecaer_HG_RZSuccessActivity.this,
					Ecaer_HG_Selected_QC.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
