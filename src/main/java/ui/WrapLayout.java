/*
 * Measures and places visible children in rows, wrapping by the same rule in onMeasure and
 * onLayout so the measured height matches the placement; gone children take no space.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out in rows from left to right, starting a new row when one is full. */
public class WrapLayout extends ViewGroup {

	private final int gap;

	public WrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = (int) (8 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width limit everything stays in one row and the view is as wide as that row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int max = width - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child wider than the row on a row of its own rather than
			// opening an empty row first.
			if (bounded && x > 0 && x + w > max) {
				x = 0;
				y += rowHeight + gap;
				rowHeight = 0;
			}
			x += w + gap;
			// Example with max 300 and gap 16: children of 120 end at x 136 and 272; the third
			// would reach 392, so it wraps.
			widest = Math.max(widest, x - gap);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(
				bounded ? width : widest + getPaddingLeft() + getPaddingRight(),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int max = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > max) {
				x = getPaddingLeft();
				y += rowHeight + gap;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + gap;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
