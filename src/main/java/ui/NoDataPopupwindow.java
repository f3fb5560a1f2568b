package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hg.eht.com.serve.R;

/** Shows the caller's "no data" text below the title bar; a tap runs the retry listener. */
public class NoDataPopupwindow extends BasePopupwindow {

	public NoDataPopupwindow(Activity activity, View.OnClickListener retry, String text) {
		super(activity, R.layout.popup_no_data, ViewGroup.LayoutParams.MATCH_PARENT);
		((TextView) getContentView().findViewById(R.id.no_data_popup_text)).setText(text);
		getContentView().findViewById(R.id.no_data_popup_view).setOnClickListener(retry);
	}
}
