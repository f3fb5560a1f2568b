package ui.EhutongAssembly;

import android.content.Context;
import android.widget.CheckBox;

/** The app's check box (a skill in the skills list). */
public class E_CheckBox extends CheckBox {

	public E_CheckBox(Context context) {
		super(context);
		setTextColor(0xFF333333);
	}
}
