package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import hg.eht.com.serve.R;

/** "请求超时，点击重试" below the title bar; a tap closes it and runs the retry listener. */
public class loadingTimeoutPopupwindow extends BasePopupwindow {

	public loadingTimeoutPopupwindow(Activity activity, final View.OnClickListener retry) {
		super(activity, R.layout.popup_loading_timeout, ViewGroup.LayoutParams.MATCH_PARENT);
		getContentView().findViewById(R.id.timeout_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (retry != null) {
					retry.onClick(v);
				}
			}
		});
	}
}
