package hg.eht.com.serve;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 服务项目介绍: the web page of E_care_HG_SLTWebActivity for the item (int extra "itemId", titled
 * "itemName"); 添加此服务 hands every extra it was started with (Ecare_HG_MyServeActivity_Detail's)
 * on to Ecare_HG_MyServeActivity_Quote, which adds the item.
 */
public class E_care_HG_HomeWebActivity extends E_care_HG_SLTWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Intent quote = new Intent(getIntent()).setClass(this, Ecare_HG_MyServeActivity_Quote.class);
		getIntent().putExtra("title", getIntent().getStringExtra("itemName"))
				.putExtra("itemId", String.valueOf(getIntent().getIntExtra("itemId", 0)));
		super.onCreate(savedInstanceState);
		View add = findViewById(R.id.btn_add);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(quote);
			}
		});
	}
}
