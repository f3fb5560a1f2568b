/*
 * A full-screen-high popup that asks the given message. It is focusable so it receives key input,
 * such as back, while shown. Each button closes the popup first, and confirm then runs the
 * listener if one was given.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hg.eht.com.serve.R;

/** Asks the message with 确定 / 取消; both close it, 确定 then runs the caller's listener. */
public class AlertPopupwindow extends BasePopupwindow {

	public AlertPopupwindow(Activity activity, final View.OnClickListener onConfirm, String message) {
		super(activity, R.layout.popup_alert, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setFocusable(true);
		View view = getContentView();
		((TextView) view.findViewById(R.id.alert_message)).setText(message);
		view.findViewById(R.id.alert_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// A null onConfirm is allowed; confirm then only closes the popup.
				if (onConfirm != null) {
					onConfirm.onClick(v);
				}
			}
		});
		view.findViewById(R.id.alert_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
