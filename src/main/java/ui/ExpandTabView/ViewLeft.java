package ui.ExpandTabView;

import android.content.Context;

/** ExpandTabView panel: 患者性别 (sex): 不限 = no filter, 女 0, 男 1. */
public class ViewLeft extends ChoiceView {

	public ViewLeft(Context context) {
		super(context, "性别", new String[] { "不限", "女", "男" },
				new String[] { "", "0", "1" });
	}
}
