/*
 * setValue builds, for each title and view pair, one tab and one holder frame that wraps the panel
 * on a mask background. toggle closes any open panel and, unless the same tab was tapped, puts
 * that holder into one shared PopupWindow shown below this row. onDismiss, reached however the
 * popup closes, turns the tab colour back, tells the panel to hide and sets selected back to -1.
 * selected holds the index of the open panel, or -1 when none is open.
 */
package ui.ExpandTabView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hg.eht.com.serve.R;

import java.util.ArrayList;

/**
 * A row of tab titles; tapping one drops its panel below the row, tapping it again (or
 * onPressBack) closes it. Title i belongs to panel i.
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

	private final ArrayList<TextView> tabs = new ArrayList<TextView>();
	private final ArrayList<View> panels = new ArrayList<View>();
	private PopupWindow popupWindow;
	private int selected = -1;

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/** One tab per title, opening the panel at the same index. */
	public void setValue(ArrayList<String> titles, ArrayList<View> views) {
		removeAllViews();
		tabs.clear();
		panels.clear();
		// Pairs are made up to the shorter list; extra titles or views are ignored.
		for (int i = 0; i < titles.size() && i < views.size(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(titles.get(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setTextSize(14);
			tab.setTextColor(getResources().getColor(R.color.myblack));
			tab.setBackgroundResource(R.color.white);
			tab.setPadding(0, 24, 0, 24);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(position);
				}
			});
			addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			tabs.add(tab);
			FrameLayout holder = new FrameLayout(getContext());
			holder.setBackgroundResource(R.color.ui_mask);
			// The holder fills the popup's height, so a tap on the masked area below the panel
			// closes it.
			holder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onPressBack();
				}
			});
			holder.addView(views.get(i), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			panels.add(holder);
		}
	}

	public void setTitle(String title, int position) {
		// An index out of range is ignored.
		if (position >= 0 && position < tabs.size()) {
			tabs.get(position).setText(title);
		}
	}

	public String getTitle(int position) {
		if (position >= 0 && position < tabs.size()) {
			return tabs.get(position).getText().toString();
		}
		// An index out of range gives an empty title.
		return "";
	}

	/** Closes the open panel; true when one was open. */
	public boolean onPressBack() {
		// The return value lets a caller's back handler consume the key only when a panel was
		// actually closed.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	private void toggle(int position) {
		// Taken before onPressBack, because the dismiss it triggers leads to onDismiss setting
		// selected to -1.
		boolean same = position == selected;
		onPressBack();
		if (same) {
			return;
		}
		// The popup is made once and reused; only its content changes from tab to tab.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(getContext());
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The background drawable and focus let the popup close on the back key or on a touch
			// outside it.
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(this);
		}
		selected = position;
		// The content is the holder frame, so the mask and tap-to-close come with every panel.
		popupWindow.setContentView(panels.get(position));
		panel(position, true);
		tabs.get(position).setTextColor(getResources().getColor(R.color.mygreen));
		popupWindow.showAsDropDown(this);
	}

	@Override
	public void onDismiss() {
		if (selected >= 0) {
			tabs.get(selected).setTextColor(getResources().getColor(R.color.myblack));
			panel(selected, false);
		}
		selected = -1;
	}

	private void panel(int position, boolean show) {
		// Child 0 is the panel view that setValue put into the holder; only panels that implement
		// ViewBaseAction are told to show or hide.
		View view = ((FrameLayout) panels.get(position)).getChildAt(0);
		if (view instanceof ViewBaseAction) {
			if (show) {
				((ViewBaseAction) view).show();
			} else {
				((ViewBaseAction) view).hide();
			}
		}
	}
}
