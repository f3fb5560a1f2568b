/*
 * Builds a confirm dialog from dialog_idialog. builder must be called first, because every setter
 * and show use the view and dialog it creates. Each text setter also makes its view visible, so a
 * title, message or button never set keeps the visibility the layout gives it.
 */
package hg.eht.com.serve;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A confirm dialog built in a chain: new IDialog(activity).builder().setTitle(..).setMsg(..)
 * .setPositiveButton(..).setNegativeButton(..).show(). Either button closes it, then runs its
 * listener.
 */
public class IDialog {

	private final Activity activity;
	private Dialog dialog;
	private View view;

	public IDialog(Activity activity) {
		this.activity = activity;
	}

	public IDialog builder() {
		view = LayoutInflater.from(activity).inflate(R.layout.dialog_idialog, null);
		dialog = new Dialog(activity, R.style.LoadingProgressStyle);
		dialog.setContentView(view);
		return this;
	}

	public IDialog setTitle(String title) {
		show(R.id.idialog_title, title);
		return this;
	}

	public IDialog setMsg(String msg) {
		show(R.id.idialog_msg, msg);
		return this;
	}

	public IDialog setPositiveButton(String text, View.OnClickListener listener) {
		return button(R.id.idialog_positive, text, listener);
	}

	public IDialog setNegativeButton(String text, View.OnClickListener listener) {
		return button(R.id.idialog_negative, text, listener);
	}

	public void show() {
		dialog.show();
	}

	/**
	 * Shared by the title, message and button setters: writes the text, then makes the view
	 * visible.
	 */
	private void show(int id, String text) {
		TextView textView = (TextView) view.findViewById(id);
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
	}

	/**
	 * The listener is called without a check, so it must be non-null.
	 */
	private IDialog button(int id, String text, final View.OnClickListener listener) {
		show(id, text);
		((Button) view.findViewById(id)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the listener runs, so it is closed even if the
				// listener throws.
				dialog.dismiss();
				listener.onClick(v);
			}
		});
		return this;
	}
}
