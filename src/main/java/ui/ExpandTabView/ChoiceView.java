package ui.ExpandTabView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hg.eht.com.serve.R;

import java.util.Arrays;
import java.util.List;

/**
 * A panel with a fixed list of choices, laid out like AddressView (view_distance's list):
 * each choice has a show text and the value the caller filters by. Until one is picked, the
 * show text is the panel's name.
 */
class ChoiceView extends RelativeLayout implements ViewBaseAction {

	private final List<String> texts;
	private final String[] values;
	private String showText;
	private OnSelectListener mOnSelectListener;

	public interface OnSelectListener {
		void getValue(String value, String showText);
	}

	ChoiceView(Context context, String name, String[] texts, String[] values) {
		super(context);
		this.texts = Arrays.asList(texts);
		this.values = values;
		showText = name;
		LayoutInflater.from(context).inflate(R.layout.view_distance, this, true);
		setBackgroundResource(R.color.mytransparent);
		ListView listView = (ListView) findViewById(R.id.listView);
		TextAdapter adapter = new TextAdapter(context, this.texts, R.color.ui_selected,
				R.color.white);
		adapter.setTextSize(14);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				showText = ChoiceView.this.texts.get(position);
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(ChoiceView.this.values[position], showText);
				}
			}
		});
	}

	public String getShowText() {
		return showText;
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}
}
