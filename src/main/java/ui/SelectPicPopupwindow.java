package ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import hg.eht.com.serve.R;

/**
 * Bottom sheet: takePhotoBtn and pickPhotoBtn go to the caller's listener (which closes the
 * sheet itself), cancelBtn closes it.
 */
public class SelectPicPopupwindow extends BasePopupwindow {

	public SelectPicPopupwindow(Context context, View.OnClickListener itemsOnClick) {
		super(context, R.layout.popup_select_pic, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setAnimationStyle(R.style.AnimationFadeVertical);
		View view = getContentView();
		view.findViewById(R.id.takePhotoBtn).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.pickPhotoBtn).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
