package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import factory.serveSqliteCRUD;

/**
 * 广告详情: shows "title" and loads "url". The ad splash cleared the task before opening it, so
 * leaving goes where the splash would have gone: home for a stored user, otherwise login.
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
		serveSqliteCRUD crud = new serveSqliteCRUD(this);
		Intent intent = new Intent(this, crud.tabbleIsExist() && crud.query().getParamedicId() != null
				? Ecare_HG_HomePage.class : Ecare_Hg_Login_serveActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
