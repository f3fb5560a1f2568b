package ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The common part of the ui popups: a PopupWindow holding a content view inflated from a layout,
 * shown at most once at a time (showing again while showing does nothing) and dismissed safely
 * when the window that holds it is already gone. Shown before its anchor is in a window (from
 * onCreate), it appears once the anchor is attached, unless it was dismissed in the meantime.
 *
 * It holds the PopupWindow instead of extending it: compiled against the full platform jar,
 * PopupWindow's hidden showAtLocation(IBinder, ...) overload makes the callers'
 * showAtLocation(findViewById(..), ...) ambiguous. Callers use only the four methods below.
 */
class BasePopupwindow {

	final PopupWindow window;

	/** A show that waits for the anchor's window; dismiss() cancels it. */
	private Runnable pending;

	BasePopupwindow(Context context, int layout, int height) {
		window = new PopupWindow(LayoutInflater.from(context).inflate(layout, null),
				ViewGroup.LayoutParams.MATCH_PARENT, height);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public View getContentView() {
		return window.getContentView();
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public void showAtLocation(final View parent, final int gravity, final int x, final int y) {
		if (isShowing() || parent == null) {
			return;
		}
		if (parent.getWindowToken() == null) {
			later(parent, new Runnable() {
				public void run() {
					showAtLocation(parent, gravity, x, y);
				}
			});
			return;
		}
		window.showAtLocation(parent, gravity, x, y);
	}

	public void showAsDropDown(final View anchor) {
		if (isShowing() || anchor == null) {
			return;
		}
		if (anchor.getWindowToken() == null) {
			later(anchor, new Runnable() {
				public void run() {
					showAsDropDown(anchor);
				}
			});
			return;
		}
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		pending = null;
		try {
			window.dismiss();
		} catch (RuntimeException e) {
			// the window of the screen is already gone
		}
	}

	private void later(View anchor, final Runnable show) {
		pending = new Runnable() {
			public void run() {
				if (pending == this) {
					pending = null;
					show.run();
				}
			}
		};
		anchor.post(pending);
	}
}
