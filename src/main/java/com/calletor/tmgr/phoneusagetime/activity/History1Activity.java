/*
 * Shows a month calendar of recorded usage for one package, taken from the launching intent, and
 * opens a dialog listing the stored usage for a tapped day. onCreate reads the package name and
 * the date-format preference, binds the views and sets the calendar to now. onResume then draws
 * the header, wires month navigation and builds a CalendarAdapter over the shared calendar. Month
 * buttons, and taps on cells from adjacent months, shift the calendar and call refreshCalendar. A
 * tap on a day of the shown month opens that day's table, reads either every entry (for the fixed
 * total-time package string) or the one entry for the package, closes the table and lists the
 * result in a dialog.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.adapter.AppUsageAdapter;
import com.calletor.tmgr.phoneusagetime.adapter.CalendarAdapter;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class History1Activity extends Activity {
    Button appIconButton;
    TextView titleText;

    RelativeLayout previousButton;
    TextView yearMonthText;
    RelativeLayout nextButton;
    TextView sundayText;
    TextView mondayText;
    TextView tuesdayText;
    TextView wednesdayText;
    TextView thursdayText;
    TextView fridayText;
    TextView saturdayText;
    /**
     * Grid positions index CalendarAdapter.dates in the item click handler, so cell order must
     * match that list.
     */
    GridView calendarGrid;

    /**
     * Must run after setContentView, since every lookup searches the inflated layout; onCreate
     * keeps that order.
     */
    private void initViews() {
        appIconButton = (Button)findViewById(R.id.bt_appIcon);
        titleText = (TextView)findViewById(R.id.tv_title);

        previousButton = (RelativeLayout)findViewById(R.id.calendar_previous);
        yearMonthText = (TextView)findViewById(R.id.calendar_year_month);
        nextButton = (RelativeLayout)findViewById(R.id.calendar_next);
        sundayText = (TextView)findViewById(R.id.tv_week_sun);
        mondayText = (TextView)findViewById(R.id.tv_week_mon);
        tuesdayText = (TextView)findViewById(R.id.tv_week_tue);
        wednesdayText = (TextView)findViewById(R.id.tv_week_wed);
        thursdayText = (TextView)findViewById(R.id.tv_week_thu);
        fridayText = (TextView)findViewById(R.id.tv_week_fri);
        saturdayText = (TextView)findViewById(R.id.tv_week_sat);
        calendarGrid = (GridView)findViewById(R.id.clv1_GridView);

        // Locale.US only affects parsing the fixed numeric pattern; the weekday name is formatted
        // by DateFormat in the device's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        for (int i = 0; i <= 6; i++){
            // Days 01 to 07 of that month fall on Sunday through Saturday in order, so index i
            // matches the column filled in the switch; i never exceeds 6, so the day always has
            // two digits.
            String dateText = "2014/06/0" + (i+1);
            try {
                Date date = format.parse(dateText);
                String weekdayName = DateFormat.format("E", date).toString();
                switch (i){
                    case 0:
                        sundayText.setText(weekdayName);
                        break;
                    case 1:
                        mondayText.setText(weekdayName);
                        break;
                    case 2:
                        tuesdayText.setText(weekdayName);
                        break;
                    case 3:
                        wednesdayText.setText(weekdayName);
                        break;
                    case 4:
                        thursdayText.setText(weekdayName);
                        break;
                    case 5:
                        fridayText.setText(weekdayName);
                        break;
                    case 6:
                        saturdayText.setText(weekdayName);
                        break;
                }
            } catch (ParseException e) {
                // A parse failure leaves that weekday label with its layout text.
                e.printStackTrace();
            }
        }
    }

    SharedPreferences prefs;

    // Shared values.
    void loadPreferences() {
        prefs = getSharedPreferences("JK.FANTASY_BasicFramework_V1.0.0.ini", Context.MODE_PRIVATE);
        prefs.getBoolean("show_24hour", true);
        // Values 0 and 1 select a month-first label and any other value a year-first one; the
        // default 2 gives "yyyy / MM".
        dateFormatIndex = prefs.getInt("datefmt_index", 2);
        prefs.getBoolean("show_week", false);
        prefs.getBoolean("show_seconds", false);
    }

    /**
     * Held only during a single click's query, because closeDatabase releases it right after.
     */
    private UsageDatabase database = null;

    void openDatabase(String day) {
        // The table name is "pkt_" plus the cell's date string. A new UsageDatabase is opened only
        // when none is held, so a held instance is reused whatever day it was opened for.
        if(database == null) database = new UsageDatabase(this, "pkt_" + day);
    }

    void closeDatabase() {
        // Is the old database needs to remain open?
        if(keepDatabaseOpen) return;

        if(database != null) {
            database.close();
            database = null;  // Release the database object.
        }
    }

    // Month/Year Calendar Variables
    public GregorianCalendar calendar;
    /**
     * Read once and used by updateHeader to pick the background setter the running platform
     * supports.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set from the "package_name" extra in onCreate; compared with the fixed total-time string to
     * choose between all-entries and single-package behaviour.
     */
    String packageName = null;
    CalendarAdapter calendarAdapter = null;
    /**
     * While true, closeDatabase returns early, so the held database is reused by openDatabase for
     * later taps.
     */
    boolean keepDatabaseOpen = false;
    int dateFormatIndex = 2;

    protected void nextMonth() {
        // At the last month (December), the year rises by one and the month becomes January with
        // day 1; otherwise only MONTH is increased.
        if (calendar.get(GregorianCalendar.MONTH) == calendar.getActualMaximum(GregorianCalendar.MONTH)) {
            calendar.set((calendar.get(GregorianCalendar.YEAR) + 1), calendar.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            calendar.set(GregorianCalendar.MONTH, calendar.get(GregorianCalendar.MONTH) + 1);
        }
    }

    protected void previousMonth() {
        // Mirror of nextMonth: January moves to December of the previous year, day 1; other months
        // only decrease MONTH.
        if (calendar.get(GregorianCalendar.MONTH) == calendar.getActualMinimum(GregorianCalendar.MONTH)) {
            calendar.set((calendar.get(GregorianCalendar.YEAR) - 1), calendar.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            calendar.set(GregorianCalendar.MONTH, calendar.get(GregorianCalendar.MONTH) - 1);
        }
    }

    void setupNavigation() {
        // Same label rule as refreshCalendar, so the label is right before any navigation happens.
        if (dateFormatIndex == 0 || dateFormatIndex == 1)
            yearMonthText.setText(DateFormat.format("MM / yyyy", calendar));
        else
            yearMonthText.setText(DateFormat.format("yyyy / MM", calendar));
        // Called on every onResume; each call replaces the listeners set by the previous one.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                previousMonth();
                refreshCalendar();
            }

        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextMonth();
                refreshCalendar();
            }
        });
    }

    public void refreshCalendar() {
        // buildDates must run before notifyDataSetChanged so the grid redraws with the new month's
        // dates; callers change the calendar first.
        calendarAdapter.buildDates();
        calendarAdapter.notifyDataSetChanged();
        if (dateFormatIndex == 0 || dateFormatIndex == 1)
            yearMonthText.setText(DateFormat.format("MM / yyyy", calendar));
        else
            yearMonthText.setText(DateFormat.format("yyyy / MM", calendar));
    }

    public Drawable getAppIcon(final String packageName) {
        final PackageManager pm = getPackageManager();
        try {
            // On an unknown package the method returns null, which updateHeader then sets as the
            // button background.
            return pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAppLabel(final String packageName) {
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "Unknown" when the package is not installed.
        final String applicationName = (ai != null ? pm.getApplicationLabel(ai) : "Unknown").toString();
        return applicationName;
    }

    @SuppressLint("NewApi")
    void updateHeader() {
        // Update header.
        boolean isTotalTime = "pkttotaltime.phoneusagetime.tmgr.calletor.com".compareTo(packageName) == 0;
        // For the fixed total-time string the header uses the all_time string and a bundled icon
        // instead of PackageManager lookups.
        if(isTotalTime) {
            titleText.setText(getString(R.string.all_time));
            Drawable appIcon = getResources().getDrawable(R.drawable.all_time_package_icon);
            // setBackground exists only from API 16 (JELLY_BEAN); older versions take
            // setBackgroundDrawable, and the SuppressLint on this method covers the guarded call.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                appIconButton.setBackgroundDrawable(appIcon);
            } else {
                appIconButton.setBackground(appIcon);
            }
        }
        else {
            titleText.setText(getAppLabel(packageName));
            Drawable appIcon = getAppIcon(packageName);
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                appIconButton.setBackgroundDrawable(appIcon);
            } else {
                appIconButton.setBackground(appIcon);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_1);

        // Get package name
        Bundle extras = getIntent().getExtras();
        packageName = extras.getString("package_name");

        loadPreferences();
        initViews();

        // Created only here, so the chosen month survives pause and resume while onResume rebuilds
        // the adapter over this same object.
        calendar = (GregorianCalendar) GregorianCalendar.getInstance();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() { super.onResume();

        // Header, listeners and adapter are rebuilt each time the activity comes to the
        // foreground.
        updateHeader();
        setupNavigation();

        calendarAdapter = new CalendarAdapter(History1Activity.this, calendar, packageName);
        calendarGrid.setAdapter(calendarAdapter);
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each date string has "_"-separated parts with the day as the third; the whole
                // string also forms the table name in openDatabase.
                String date = CalendarAdapter.dates.get(position);
                String[] dateParts = date.split("_");
                // Strips leading zeros, so "05" becomes "5" before parsing.
                String day = dateParts[2].replaceFirst("^0*", "");

                // The grid begins with trailing days of the previous month and ends with leading
                // days of the next one. A day above 10 in the first eight cells (for example "30"
                // at position 3) belongs to the previous month, and a day below 7 past position 28
                // belongs to the next; such taps only switch the month.
                if ((Integer.parseInt(day) > 10) && (position < 8)){
                    previousMonth();
                    refreshCalendar();
                } else if ((Integer.parseInt(day) < 7) && (position > 28)) {
                    nextMonth();
                    refreshCalendar();
                } else {
                    // Highlight the selected day.
                    ((CalendarAdapter) parent.getAdapter()).selectView(view);

                    List<UsageEntry> dbEntries = new ArrayList<UsageEntry>();
                    boolean isTotalTime = "pkttotaltime.phoneusagetime.tmgr.calletor.com".compareTo(packageName) == 0;
                    if(isTotalTime) {
                        // Open, query and close happen together, so nothing stays open between
                        // taps, and the released field lets the next tap open that day's table.
                        openDatabase(date);
                        List<UsageEntry> entries = database.queryEntries("time DESC");
                        closeDatabase();
                        // A null result leaves the list empty, so no dialog is shown.
                        if(entries != null) {
                            for (int j = 0; j < entries.size(); j++) {
                                dbEntries.add(entries.get(j));
                            }
                        }
                        else {
                            dbEntries.clear();
                        }

                        // Sort the list of entries by time values.
                        Collections.sort(dbEntries, new Comparator<UsageEntry>() {
                            @Override
                            public int compare(UsageEntry entry1, UsageEntry entry2) {
                                // Yields a positive value when entry2 has the larger time, so
                                // entries end up in descending time order.
                                return (int) (entry2.getTime() - entry1.getTime());
                            }
                        });

                        // At least two entries are needed to inspect index 1; remove and add(0)
                        // moves the former first entry to second place.
                        if(dbEntries.size() >= 2) {
                            // Move the total-time entry from the second place to the top.
                            String checkPackageName = dbEntries.get(1).getPackageName();
                            boolean totalTimePackage = "pkttotaltime.phoneusagetime.tmgr.calletor.com".compareTo(checkPackageName) == 0;
                            if(totalTimePackage) {
                                dbEntries.add(0, dbEntries.remove(1));
                            }
                        }
                    }
                    else {
                        openDatabase(date);
                        // findByPackage giving null leaves the list empty and suppresses the
                        // dialog.
                        UsageEntry entry = database.findByPackage(packageName);
                        closeDatabase();
                        if(entry != null) {
                            dbEntries.add(entry);
                        }
                    }

                    // The dialog appears only when at least one entry was found for the tapped
                    // day.
                    if(dbEntries.size() > 0) {
                        final Dialog dialog = new Dialog(History1Activity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_day_info_list);
                        // Cancelable lets the back key close the dialog as well as the OK button.
                        dialog.setCancelable(true);

                        // Dialog views.
                        ListView list = (ListView) dialog.findViewById(R.id.clv1_ListView);
                        Button okay_button = (Button) dialog.findViewById(R.id.btn_ok);

                        // Fill the list with the day's entries.
                        AppUsageAdapter appUsageAdapter = new AppUsageAdapter(History1Activity.this, dbEntries);
                        list.setAdapter(appUsageAdapter);

                        // Click on okay button handler.
                        okay_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                            }
                        });

                        // Show the dialog.
                        dialog.show();
                    }
                }
            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
