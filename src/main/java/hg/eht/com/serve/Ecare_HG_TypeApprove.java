/*
 * Lets the user pick a certification type. One click listener handles all three views by id: back
 * closes the screen, and each type button starts its wizard while this screen stays on the back
 * stack.
 */
package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hg.eht.com.serve.ParentsActivity.E_caer_Hg_Activity;

/**
 * 选择认证类型: 执业护士 opens the in-service wizard (Ecare_HG_Approve_fragment), 实习护士 the
 * intern's (Ecare_HG_SXApprove_fragment).
 */
public class Ecare_HG_TypeApprove extends E_caer_Hg_Activity implements View.OnClickListener {
	private RelativeLayout back_button;
	private TextView zhiye_bnt, shixi_bnt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_type_approve);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		zhiye_bnt = (TextView) findViewById(R.id.zhiye_bnt);
		zhiye_bnt.setOnClickListener(this);
		shixi_bnt = (TextView) findViewById(R.id.shixi_bnt);
		shixi_bnt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.zhiye_bnt:// 执业
			startActivity(new Intent(this, Ecare_HG_Approve_fragment.class));
			break;
		case R.id.shixi_bnt:// 实习
			startActivity(new Intent(this, Ecare_HG_SXApprove_fragment.class));
			break;
		}
	}
}
