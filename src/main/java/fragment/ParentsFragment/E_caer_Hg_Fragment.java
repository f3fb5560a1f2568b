package fragment.ParentsFragment;

import android.os.Handler;
import android.support.v4.app.Fragment;

import ui.MainDiaLogPopupwindow;

/**
 * Parent of the tab fragments: the handler the workers report to and the loading popup
 * (null until the tab makes it).
 */
public class E_caer_Hg_Fragment extends Fragment {

	public Handler mHandler = new Handler();

	public MainDiaLogPopupwindow Dialog;
}
