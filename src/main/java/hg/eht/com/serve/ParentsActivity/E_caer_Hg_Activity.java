package hg.eht.com.serve.ParentsActivity;

import android.app.Activity;
import android.os.Handler;

import ui.MainDiaLogPopupwindow;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * Parent of the screens: the handler the workers report to and the popups the screen makes
 * (each stays null until the screen makes it).
 */
public class E_caer_Hg_Activity extends Activity {

	public Handler mHandler = new Handler();

	public MainDiaLogPopupwindow Dialog;

	public loadingDiaLogPopupwindow mDialog;

	public loadingTimeoutPopupwindow mTimeout;

	public NoDataPopupwindow mData;
}
