package ui.ExpandTabView;

import android.content.Context;

/** ExpandTabView panel: 患者年龄 (age range): the value is "begin,end"; 不限 = no filter. */
public class ViewMiddle extends ChoiceView {

	public ViewMiddle(Context context) {
		super(context, "年龄", new String[] { "不限", "0-30岁", "30-50岁", "50-70岁", "70岁以上" },
				new String[] { "", "0,30", "30,50", "50,70", "70,200" });
	}
}
