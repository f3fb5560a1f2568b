package ui;

import android.app.Activity;
import android.view.ViewGroup;

import hg.eht.com.serve.R;

/** A "正在加载..." panel that covers the screen below the title bar it is dropped from. */
public class loadingDiaLogPopupwindow extends BasePopupwindow {

	public loadingDiaLogPopupwindow(Activity activity) {
		super(activity, R.layout.popup_loading_panel, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
