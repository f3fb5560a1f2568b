/*
 * Shows the pending-review screen; its re_upload button only finishes this activity.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class E_caer_Hg_Check_pendingActivity extends Activity {
	Button re_upload;
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_e_caer__hg__check_pending);
			re_upload=(Button)this.findViewById(R.id.re_upload);
			re_upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				E_caer_Hg_Check_pendingActivity.this.finish();
				}
			});
		}
}
