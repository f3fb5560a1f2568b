/*
 * Fills a full-width popup with four labelled refund lines from the caller's strings; its only
 * control dismisses it.
 */
package ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hg.eht.com.serve.R;

/** The refund of an order, read only, with a close button. */
public class findRefundPopupwindow extends BasePopupwindow {

	/**
	 * The strings are shown as given after each label; a null string shows as "null" through
	 * string concatenation.
	 */
	public findRefundPopupwindow(Activity activity, String money, String refundDate,
			String reasonText, String applyDate) {
		super(activity, R.layout.popup_find_refund, ViewGroup.LayoutParams.MATCH_PARENT);
		window.setFocusable(true);
		View view = getContentView();
		((TextView) view.findViewById(R.id.refund_money)).setText("退款金额：" + money);
		((TextView) view.findViewById(R.id.refund_apply_date)).setText("申请时间：" + applyDate);
		((TextView) view.findViewById(R.id.refund_date)).setText("退款日期：" + refundDate);
		((TextView) view.findViewById(R.id.refund_reason)).setText("退款原因：" + reasonText);
		// Dismissing is the popup's only action; nothing is reported back to the caller.
		view.findViewById(R.id.refund_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
