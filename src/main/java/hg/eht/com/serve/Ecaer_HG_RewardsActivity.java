package hg.eht.com.serve;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import factory.UserClass;
import factory.serveSqliteCRUD;

import java.io.File;

/**
 * 邀请奖励: the account's QR image, which the "me" tab saves as EServe_head/<id>_fw.jpg, and the
 * invitation code stored at login.
 */
public class Ecaer_HG_RewardsActivity extends Activity {

	private UserClass userClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer_hg_rewards);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		userClass = sqliteCRUD.query();
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The same name TitleFragment saves the downloaded image under.
		File file = new File(Environment.getExternalStorageDirectory() + "/EServe_head/"
				+ userClass.getParamedicId() + "_fw.jpg");
		if (file.exists()) {
			((ImageView) findViewById(R.id.qr_image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			((TextView) findViewById(R.id.qr_hint_text)).setText("二维码正在生成，请稍后再试");
		}
		((TextView) findViewById(R.id.invitation_code_text)).setText(userClass.getInvitationCode());
	}
}
