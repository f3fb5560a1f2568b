package ui.ExpandTabView;

import android.content.Context;

/** ExpandTabView panel: 患者性别 (sex): 不限 = no filter, 女 0, 男 1. */
public class ViewLeft extends ChoiceView {

	public interface OnSelectListener {
		void getValue(String value, String showText);
	}

	private OnSelectListener mOnSelectListener;

	public ViewLeft(Context context) {
		super(context, "性别", new String[] { "不限", "女", "男" },
				new String[] { "", "0", "1" });
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	@Override
	void select(String value, String showText) {
		if (mOnSelectListener != null) {
			mOnSelectListener.getValue(value, showText);
		}
	}
}
