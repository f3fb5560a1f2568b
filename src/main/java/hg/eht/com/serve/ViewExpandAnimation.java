/*
 * The direction is fixed when the animation is built, from the view's visibility. The constructor
 * already sets the starting margin and makes the view visible, so build it just before starting
 * it. Each frame writes the bottom margin into the view's own layout params and requests a layout.
 */
package hg.eht.com.serve;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a collapsed (GONE) panel or closes an open one: its bottom margin slides between minus
 * its height and 0, so the rows below it follow; a closed panel ends GONE.
 */
public class ViewExpandAnimation extends Animation {

	private final View view;
	private final ViewGroup.MarginLayoutParams params;
	private final int start;
	private final int end;

	public ViewExpandAnimation(View view) {
		this.view = view;
		params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		boolean open = view.getVisibility() == View.VISIBLE;
		if (!open) {
			// A closed view has no height yet, so it is measured: no wider than its parent
			// (unbounded if the parent's width is unknown) and unbounded in height.
			int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
			view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		// For example, an open view 200 high gives start 0 and end -200; a closed one measured at
		// 200 gives start -200 and end 0.
		int height = open && view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
		start = open ? 0 : -height;
		end = open ? -height : 0;
		params.bottomMargin = start;
		view.setVisibility(View.VISIBLE);
		setDuration(300);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// Halfway through a close of height 200: 0 + (-200 × 0.5) = -100.
			params.bottomMargin = start + (int) ((end - start) * interpolatedTime);
		} else {
			params.bottomMargin = end;
			// A nonzero end means the panel was closing, so it ends GONE; an opening panel stays
			// visible with margin 0.
			if (end != 0) {
				view.setVisibility(View.GONE);
			}
		}
		view.requestLayout();
	}
}
