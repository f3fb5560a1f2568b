package ui;

import android.app.Activity;
import android.view.ViewGroup;

import hg.eht.com.serve.R;

/** A blocking "加载中..." overlay over the whole screen while a request runs. */
public class MainDiaLogPopupwindow extends BasePopupwindow {

	public MainDiaLogPopupwindow(Activity activity) {
		super(activity, R.layout.popup_main_loading, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
