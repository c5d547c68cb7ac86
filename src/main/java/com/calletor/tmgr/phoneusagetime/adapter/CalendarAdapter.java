/*
 * Supplies the day cells of a month grid and, for each cell, the usage time that one package
 * recorded on that day. The constructor records the caller's date as today, moves the given
 * calendar to the first of its month and calls buildDates. buildDates fills the dates list with
 * yyyy_MM_dd keys covering whole weeks, starting with the tail of the previous month. getView
 * greys the cells of neighbouring months, highlights the cell matching today through selectView,
 * and for every cell opens that day's database table, looks up the package and closes it again.
 */
package com.calletor.tmgr.phoneusagetime.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;
import com.calletor.tmgr.phoneusagetime.util.TimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's calendar object itself rather than a copy, so the constructor's move to day 1
	 * also changes it for the caller.
	 */
	private Calendar calendar;

	String packageName = null; 
	
	/**
	 * The cell currently drawn with the selected background, or null before any selection.
	 */
	private View selectedView;

	private GregorianCalendar today;
	String todayKey;
	private UsageDatabase database = null;
	/**
	 * While false, closeDatabase releases the database after each lookup in getView.
	 */
	boolean keepDbOpen = false;
	
	static class CalendarViewHolder {
		LinearLayout root;
		TextView date;
		TextView time0;
		TextView time1;
	}

	/**
	 * Static, so all CalendarAdapter instances share one list; each constructor assigns a new
	 * list, and buildDates clears and refills it.
	 */
	public static List<String> dates;
	SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);

	public CalendarAdapter(Context context, GregorianCalendar monthCalendar,
				String packageName) {
		dates = new ArrayList<String>();
		this.context = context;
		this.calendar = monthCalendar;
		this.packageName = packageName;
		
		// Cloned before day 1 is set, so todayKey keeps the caller's original day.
		today = (GregorianCalendar) monthCalendar.clone();
		todayKey = dayFormat.format(today.getTime());
		
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
		buildDates();
	}

	public GregorianCalendar previousMonth;

	public GregorianCalendar gridStart;
	
	int firstWeekday; // first weekday in current month
	int maxWeeks; // week of month for last day
	int cellCount;
	int prevMonthDays; // number of days in prev month
	int firstCellDay; // day of prev month just before the first grid cell
	
	/**
	 * Relies on buildDates having just cloned the calendar into previousMonth with day 1, so
	 * stepping the month back cannot spill into the next month the way a 31st would. In January
	 * the month minimum is hit, so the year is decremented and the month is set to its maximum,
	 * December.
	 */
	private int getPrevMonthDays() {
		if ( this.calendar.get(Calendar.MONTH) == this.calendar
				.getActualMinimum(Calendar.MONTH) ) {
			previousMonth.set((this.calendar.get(Calendar.YEAR) - 1),
					this.calendar.getActualMaximum(Calendar.MONTH), 1);
		} else {
			previousMonth.set(Calendar.MONTH, this.calendar.get(Calendar.MONTH) - 1);
		}

		// maximum number of days in previous month
		int prevMonthDays = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		return prevMonthDays;
	}

	/**
	 * The view must come from getView, since its tag is read as a CalendarViewHolder; the previous
	 * selection is restored to the plain cell background first, so only one cell shows as
	 * selected.
	 */
	public void selectView(View v) {
		if ( selectedView != null ) {
			CalendarViewHolder selectedHolder = (CalendarViewHolder) selectedView.getTag();
			if ( selectedHolder != null ) {
				selectedHolder.root.setBackgroundResource(R.drawable.calendar_cell);
			}
		}
		
		CalendarViewHolder holder = (CalendarViewHolder) v.getTag();
		holder.root.setBackgroundResource(R.drawable.calendar_cel_selectl);
		selectedView = v;
	}

	public void buildDates() {
		dates.clear();
		
		// Must be cloned before getPrevMonthDays runs, because that method only adjusts this copy.
		previousMonth = (GregorianCalendar) this.calendar.clone();

		// day of week for first in month: 1-7
		firstWeekday = this.calendar.get(Calendar.DAY_OF_WEEK); 

		// week in month for last day
		maxWeeks = this.calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
		
		// Example, with weeks starting on Sunday: a 30-day month whose 1st is a Saturday spans six
		// week rows, giving 42 cells.
		cellCount = maxWeeks * 7;
		
		prevMonthDays = getPrevMonthDays();
		
		// the grid starts on the day after this one
		firstCellDay = prevMonthDays - (firstWeekday - 1);
		
		// Example: if the 1st is a Wednesday (firstWeekday 4) and the previous month has 30 days,
		// firstCellDay is 27 and the grid opens on the 28th, so three leading cells come before
		// the 1st at position 3. When the 1st is a Sunday, day prevMonthDays + 1 rolls over
		// leniently to the 1st of the current month, leaving no leading cells.
		gridStart = (GregorianCalendar) previousMonth.clone();
		gridStart.set(Calendar.DAY_OF_MONTH, firstCellDay + 1);
		// Formatting and parsing the key back resets gridStart to midnight of that date; if
		// parsing fails, the time of day is simply left unchanged.
		String key = (String) DateFormat.format("yyyy_MM_dd", gridStart);

		SimpleDateFormat dayParser = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
		
		try {
			Date date = dayParser.parse(key);
			gridStart.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		// Each step adds one day, so the loop walks across month boundaries unchanged and leaves
		// gridStart one day past the last cell.
		for (int i = 0; i < cellCount; i++) {
	        dates.add(dayFormat.format(this.gridStart.getTime()));
	        this.gridStart.add(Calendar.DATE, 1);
		}
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarViewHolder holder = null;
		
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.history1_item_seed, null);
			holder = new CalendarViewHolder();
			holder.root = (LinearLayout) convertView.findViewById(R.id.seed_root);
			holder.date	= (TextView) convertView.findViewById(R.id.seed_date);
			holder.time0 = (TextView) convertView.findViewById(R.id.seed_time0);
			holder.time1 = (TextView) convertView.findViewById(R.id.seed_time1);
			convertView.setTag(holder);
		} else {
			holder = (CalendarViewHolder) convertView.getTag();
		}
		
		// day in question
		String date = dates.get(position);
		String[] dateParts = date.split("_");
		String day = dateParts[2];
		// Leading zeros are stripped for display, so a key ending in _07 shows 7.
		day = day.replaceFirst("^0*", "");
		
		// Leading cells are those before position firstWeekday with a day above 1. In the
		// Wednesday example, positions 0 to 2 show 28 to 30 and turn grey, while the 1st at
		// position 3 stays black. Trailing cells are those past position 28 with a day below 7.
		if ( Integer.parseInt(day) > 1 && position < firstWeekday) {
			// leading day offset
			holder.date.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.date.setClickable(false);
			holder.date.setFocusable(false);
		} else if (Integer.parseInt(day) < 7
				&& position > 28) {
			// ending day offset
			holder.date.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.date.setClickable(false);
			holder.date.setFocusable(false);
		} else {
			holder.date.setTextColor(Color.BLACK);
		}
		
		// Cells other than today get the plain background set explicitly, because a recycled view
		// may still carry the selected background.
		if (dates.get(position).equals(todayKey)) {
			this.selectView(convertView);
		}
		else {
			holder.root.setBackgroundResource(R.drawable.calendar_cell);
		}

		holder.date.setText(day);

		if (Integer.parseInt(day) > 1 && position < firstWeekday) {
			// leading day offset
			holder.time0.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.time0.setClickable(false);
			holder.time0.setFocusable(false);
			holder.time1.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.time1.setClickable(false);
			holder.time1.setFocusable(false);
		} else if (Integer.parseInt(day) < 7
				&& position > 28) {
			// ending day offset
			holder.time0.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.time0.setClickable(false);
			holder.time0.setFocusable(false);
			holder.time1.setTextColor(Color.rgb(0xCC, 0xCC, 0xCC));
			holder.time1.setClickable(false);
			holder.time1.setFocusable(false);
		} else {
			holder.time0.setTextColor(Color.rgb(0xEE,0x12,0x89));
			holder.time0.setClickable(false);
			holder.time0.setFocusable(false);
			holder.time1.setTextColor(Color.rgb(0x66,0x66,0x66));
			holder.time1.setClickable(false);
			holder.time1.setFocusable(false);
		}
		
		// Each cell opens the table for its own date and closes it after one lookup, since
		// openDatabase only creates a database while none is held.
		this.openDatabase(dates.get(position));
		UsageEntry entry = database.findByPackage(this.packageName);
		
		this.closeDatabase();
		
		// entry is null when the package has no record for that day, and the cell is left blank.
		if ( entry != null ) {
			String[] timeParts = TimeFormat.formatDurationParts(entry.getTime());
			holder.time0.setText(timeParts[0]);
			holder.time1.setText(timeParts[1]);
		} else {
			holder.time0.setText("");
			holder.time1.setText("");
		}
		
		return convertView;
	}
	
	/**
	 * Because nothing happens while a database is held, the date argument takes effect only after
	 * closeDatabase has released the previous one.
	 */
	void openDatabase(String date) {
		if ( database == null ) {
			// The table name is "pkt_" plus the yyyy_MM_dd key. A new UsageDatabase is created only
			// when none is open.
			database = new UsageDatabase(this.context, "pkt_" + date);
		}
	}
	
	/**
	 * Clearing the field is what lets the next openDatabase create a database for a different
	 * date.
	 */
	void closeDatabase() {
		if ( ! keepDbOpen ) {
			if ( database != null ) {
				database.close();
				database = null;
			}
		}
	}
}
