package hg.eht.com.serve;

import android.os.Bundle;
import android.view.View;

/**
 * 广告详情: shows "title" and loads "url". The ad splash cleared the task before opening it, so
 * leaving goes where the splash would have gone (home or login).
 */
public class E_care_HG_AdWebActivity extends E_care_HG_SLTWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("isLoad", true); // 广告页直接加载 url
		super.onCreate(savedInstanceState);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Ecare_HG_SplashAdActivity.sqlSel(this);
	}
}
