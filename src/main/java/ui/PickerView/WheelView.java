/*
 * Turns drags and flings into changes of the current item, all through setCurrentItem, which
 * clamps to the adapter's range, redraws and notifies the changing listeners; onDraw then paints
 * the band and the rows around the current item.
 */
package ui.PickerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ui.PickerView.adapters.ArrayWheelAdapter;

/**
 * A vertical picker: the current item in the middle between bars, the items around it above
 * and below. Dragging moves one item per row height, a fling several; each change of the
 * current item (also by setCurrentItem) tells the changing listeners.
 */
public class WheelView extends View {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector detector;
	private final int itemHeight;
	private ArrayWheelAdapter<?> adapter;
	private int visibleItems = 5;
	private int currentItem;
	/**
	 * Vertical drag distance not yet turned into whole item steps; reset on each touch down.
	 */
	private float dragged;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = (int) (36 * density);
		paint.setTextSize(16 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				dragged = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				dragged += dy;
				// Truncates toward zero: with a 72 px row, 150 px of drag gives 2 steps and leaves
				// 6 px for the next move; upward drags (positive dy) move to later items.
				int steps = (int) (dragged / itemHeight);
				if (steps != 0) {
					dragged -= steps * itemHeight;
					setCurrentItem(currentItem + steps);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// A fling skips one item per eight row heights of speed per second: with 72 px
				// rows, a downward fling of 1800 px/s goes back 3 items.
				setCurrentItem(currentItem - (int) (vy / (itemHeight * 8)));
				return true;
			}
		});
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// Clamps without telling listeners, so a shorter adapter leaves the current item on its
		// last entry, or on 0 when empty.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to the item (within the adapter's range) and tells the listeners if it changed. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(count - 1, index));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			// Iterates over a copy so a listener can add listeners while being told.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		paint.setColor(0xFFEEEEEE);
		// The band is drawn before the adapter check, so an empty wheel still shows where the
		// current item would be.
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, paint);
		if (adapter == null) {
			return;
		}
		float baseline = center - (paint.descent() + paint.ascent()) / 2;
		// An even count draws one row more than asked: 4 gives half 2, so rows current-2 to
		// current+2.
		int half = visibleItems / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= adapter.getItemsCount()) {
				continue;
			}
			paint.setColor(i == currentItem ? 0xFF333333 : 0xFF999999);
			canvas.drawText(adapter.getItemText(i).toString(), getWidth() / 2f,
					baseline + (i - currentItem) * itemHeight, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Keeps a scrolling parent from taking over the vertical drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		return detector.onTouchEvent(event);
	}
}
