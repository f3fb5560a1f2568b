package ui.ExpandTabView;

import android.content.Context;

/** ExpandTabView panel: 服务距离 (distance in km); 不限 = no filter. */
public class ViewRight extends ChoiceView {

	public ViewRight(Context context) {
		super(context, "距离", new String[] { "不限", "1km", "3km", "5km", "10km" },
				new String[] { "", "1", "3", "5", "10" });
	}
}
