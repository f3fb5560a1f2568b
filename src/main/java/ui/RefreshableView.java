/*
 * Shows a pull header above the first list found inside, by watching that list's touches from the
 * first layout on. Moves set the header's top margin between its hidden value and past zero, and
 * show keeps the text and spinner in step with each status. A release past zero calls the listener
 * and leaves the header open until finishRefreshing hides it.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import hg.eht.com.serve.R;

/**
 * Pull to refresh around the list it holds (from XML): a header hidden above the list shows
 * 下拉可以刷新 while pulled, 释放立即刷新 once pulled past its height, and 正在刷新… after release,
 * when the listener's onRefresh runs (on the UI thread); finishRefreshing hides it again. A pull
 * starts only when the list inside (the first one found) is at its top.
 */
public class RefreshableView extends LinearLayout implements View.OnTouchListener {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;

	private final View header;
	private final TextView description;
	private final ProgressBar progressBar;
	private final int touchSlop;
	private LayoutParams headerParams;
	/**
	 * Minus the header's height from the first layout; as a top margin it puts the header just
	 * above the view's top.
	 */
	private int hideHeaderHeight;
	private AbsListView listView;
	private PullToRefreshListener mListener;
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private boolean pulling;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		description = (TextView) header.findViewById(R.id.refresh_description);
		progressBar = (ProgressBar) header.findViewById(R.id.refresh_progress);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		addView(header, 0);
	}

	/** The id told lists apart in a former version; one listener per view is all it needs. */
	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
	}

	/** Ends a refresh: the header goes back out of sight. */
	public void finishRefreshing() {
		currentStatus = STATUS_REFRESH_FINISHED;
		hideHeader();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs once: the header's height is only known after a layout, and the touch listener is
		// set on the list only once.
		if (headerParams == null) {
			headerParams = (LayoutParams) header.getLayoutParams();
			hideHeaderHeight = -header.getHeight();
			listView = findList(this);
			if (listView != null) {
				listView.setOnTouchListener(this);
			}
			hideHeader();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				yDown = event.getRawY();
				pulling = atTop();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulling) {
					pulling = atTop();
					// Restarting yDown here measures the pull from where the list reached its top,
					// not from the first touch.
					yDown = event.getRawY();
					return false;
				}
				int distance = (int) (event.getRawY() - yDown);
				// Moves shorter than the touch slop, and any move while refreshing, go to the list
				// so it scrolls normally.
				if (currentStatus == STATUS_REFRESHING || distance < touchSlop) {
					return false;
				}
				// Half the finger's distance moves the header: with a 120 px header, a 300 px pull
				// gives 150 − 120 = 30, past zero, so release-to-refresh; a 200 px pull gives −20
				// and stays pull-to-refresh.
				headerParams.topMargin = distance / 2 + hideHeaderHeight;
				header.setLayoutParams(headerParams);
				show(headerParams.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH);
				// Consuming the move keeps the list from scrolling while the header is pulled.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pulling = false;
				if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
					// A zero margin shows the whole header while the refresh runs.
					headerParams.topMargin = 0;
					header.setLayoutParams(headerParams);
					show(STATUS_REFRESHING);
					if (mListener != null) {
						mListener.onRefresh();
					}
					return true;
				} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
					finishRefreshing();
					return true;
				}
				// While refreshing, a release leaves the header open.
				break;
		}
		return false;
	}

	private static AbsListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			AbsListView list = child instanceof AbsListView ? (AbsListView) child
					: child instanceof ViewGroup ? findList((ViewGroup) child) : null;
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private boolean atTop() {
		// An empty or not yet filled list counts as at its top, so a pull can still refresh it.
		if (listView == null || listView.getChildCount() == 0) {
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	private void show(int status) {
		currentStatus = status;
		progressBar.setVisibility(status == STATUS_REFRESHING ? View.VISIBLE : View.GONE);
		description.setText(status == STATUS_REFRESHING ? "正在刷新…"
				: status == STATUS_RELEASE_TO_REFRESH ? "释放立即刷新" : "下拉可以刷新");
	}

	private void hideHeader() {
		// Before the first layout there are no params yet, so only the status and text are reset.
		if (headerParams != null) {
			headerParams.topMargin = hideHeaderHeight;
			header.setLayoutParams(headerParams);
		}
		show(STATUS_REFRESH_FINISHED);
	}
}
