/*
 * Gives a WheelView the count and text of each array item.
 */
package ui.PickerView.adapters;

import android.content.Context;

/** The items of a WheelView, from an array. */
public class ArrayWheelAdapter<T> {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	public CharSequence getItemText(int index) {
		// Out-of-range indexes and null items both read as empty text.
		T item = index >= 0 && index < getItemsCount() ? items[index] : null;
		return item == null ? "" : item.toString();
	}
}
