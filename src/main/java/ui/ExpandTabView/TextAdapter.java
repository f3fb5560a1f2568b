package ui.ExpandTabView;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of an ExpandTabView panel: one text per entry of the caller's list, read by
 * reference, so entries the caller adds later show up; the selected row has its own background.
 * A tap selects the row and tells the OnItemClickListener.
 */
public class TextAdapter extends BaseAdapter {

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final Context context;
	private final List<String> items;
	private final int selectedBgRes;
	private final int itemSelectorRes;
	private float textSize = 14;
	private int selectedPosition = -1;
	private int lastCount = -1;
	private OnItemClickListener listener;

	public TextAdapter(Context context, List<String> items, int selectedBgRes, int itemSelectorRes) {
		this.context = context;
		this.items = items;
		this.selectedBgRes = selectedBgRes;
		this.itemSelectorRes = itemSelectorRes;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public void setSelectedPositionNoNotify(int position) {
		selectedPosition = position;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		int count = items.size();
		if (count != lastCount) {
			// The caller's list changed behind the list view's back: let it know first.
			lastCount = count;
			notifyDataSetChanged();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setTextColor(0xFF333333);
		}
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setText(items.get(position));
		view.setBackgroundResource(position == selectedPosition ? selectedBgRes : itemSelectorRes);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = position;
				notifyDataSetChanged();
				if (listener != null) {
					listener.onItemClick(v, position);
				}
			}
		});
		return view;
	}
}
