package ui.RippleView;

import android.content.Context;
import android.view.View;

/** A menu view the login screen declares a field of; it draws nothing of its own. */
public class ImportMenuView extends View {

	public ImportMenuView(Context context) {
		super(context);
	}
}
