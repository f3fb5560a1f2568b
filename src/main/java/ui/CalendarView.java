package ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hg.eht.com.serve.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A month grid (a week-day row and six rows of seven days) that opens on the current month.
 * Tapping a day marks it and tells the OnItemClickListener; the days given to startime are
 * marked as task days; days before the date of setCalendarData cannot be tapped. Each day cell
 * is a TextView tagged with its date "yyyy-MM-dd".
 */
public class CalendarView extends LinearLayout implements View.OnClickListener {

	public interface OnItemClickListener {
		void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate);
	}

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
	private final Calendar month = Calendar.getInstance();
	private final List<TextView> cells = new ArrayList<TextView>();
	private List<String> taskDates = new ArrayList<String>();
	private String selectedDay;
	private String firstDay;
	private OnItemClickListener listener;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundResource(R.color.white);
		month.set(Calendar.DAY_OF_MONTH, 1);
		addView(row(WEEK.length, false));
		for (int i = 0; i < 6; i++) {
			addView(row(7, true));
		}
		draw();
	}

	/** The first day that can be tapped. */
	public void setCalendarData(Date date) {
		firstDay = date == null ? null : dayFormat.format(date);
		draw();
	}

	/** The month shown, "yyyy-MM". */
	public String getYearAndmonth() {
		return monthFormat.format(month.getTime());
	}

	public String clickLeftMonth() {
		month.add(Calendar.MONTH, -1);
		draw();
		return getYearAndmonth();
	}

	public String clickRightMonth() {
		month.add(Calendar.MONTH, 1);
		draw();
		return getYearAndmonth();
	}

	/** Marks the task dates ("yyyy-MM-dd"); null marks none. */
	public void startime(List<String> dates) {
		taskDates = dates == null ? new ArrayList<String>() : dates;
		draw();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		draw();
	}

	@Override
	public void onClick(View v) {
		String day = (String) v.getTag();
		if (day == null || !v.isClickable()) {
			return;
		}
		selectedDay = day;
		draw();
		if (listener != null) {
			try {
				Date date = dayFormat.parse(day);
				listener.OnItemClick(date, date, date);
			} catch (java.text.ParseException e) {
				// the tags are written with the same format
			}
		}
	}

	private LinearLayout row(int count, boolean days) {
		LinearLayout row = new LinearLayout(getContext());
		for (int i = 0; i < count; i++) {
			TextView cell = new TextView(getContext());
			cell.setGravity(Gravity.CENTER);
			cell.setTextSize(14);
			cell.setPadding(0, 18, 0, 18);
			if (days) {
				cell.setOnClickListener(this);
				cells.add(cell);
			} else {
				cell.setText(WEEK[i]);
				cell.setTextColor(getResources().getColor(R.color.myhint));
			}
			row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}

	/** Fills the cells with the days of the month shown and their marks. */
	private void draw() {
		if (cells == null) {
			return; // setEnabled from View's constructor
		}
		Calendar day = (Calendar) month.clone();
		int offset = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
		String today = dayFormat.format(new Date());
		for (int i = 0; i < cells.size(); i++) {
			TextView cell = cells.get(i);
			int n = i - offset + 1;
			if (n < 1 || n > days) {
				cell.setText("");
				cell.setTag(null);
				cell.setBackgroundResource(R.color.white);
				cell.setClickable(false);
				continue;
			}
			day.set(Calendar.DAY_OF_MONTH, n);
			String date = dayFormat.format(day.getTime());
			boolean open = isEnabled() && (firstDay == null || date.compareTo(firstDay) >= 0);
			cell.setText(String.valueOf(n));
			cell.setTag(date);
			cell.setClickable(open);
			cell.setTypeface(null, date.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
			cell.setTextColor(getResources().getColor(date.equals(selectedDay) ? R.color.white
					: !open ? R.color.ui_disabled_day
					: date.equals(today) ? R.color.mygreen : R.color.myblack));
			cell.setBackgroundResource(date.equals(selectedDay) ? R.color.mygreen
					: taskDates.contains(date) ? R.color.ui_task_day : R.color.white);
		}
	}
}
