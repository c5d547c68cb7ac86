/*
 * Opens History1Activity the way a user does: it taps a row of MainActivity's list and starts the
 * intent that the tap produced. The tests then check the month calendar and the dialog for a
 * single day. Day tables are seeded and list rows are read with MainActivityTest's helpers. A cell
 * is found by its day key's index in CalendarAdapter.dates, and tap returns the dialog's rows in
 * the same name|hours|rest form.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.TODAY;
import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.TOTAL;
import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.idle;
import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.key;
import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.put;
import static com.calletor.tmgr.phoneusagetime.activity.MainActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.AndroidPart;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.adapter.CalendarAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class History1ActivityTest {
    /**
     * This is set by openFromRow, and each test opens one screen.
     */
    History1Activity history;

    /** Taps a row of the main list and starts the activity that the tap asks for. */
    void openFromRow(int row) {
        AndroidPart.startService();
        MainActivity main = MainActivityTest.launchMain().get();
        ListView list = main.findViewById(R.id.lv_pkt);
        // The row's view, position and id all use the row index, the same values a real tap would
        // report.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent must target History1Activity, and building the activity from that same intent
        // carries over whatever the tap put into it.
        assertEquals(History1Activity.class.getName(), intent.getComponent().getClassName());
        history = Robolectric.buildActivity(History1Activity.class, intent).setup().get();
        idle();
    }

    String shownMonth() {
        return ((TextView) history.findViewById(R.id.calendar_year_month)).getText().toString();
    }

    static String month(LocalDate day) {
        // Matches the calendar header's year / month text.
        return day.format(DateTimeFormatter.ofPattern("yyyy / MM"));
    }

    View cell(LocalDate day) {
        GridView grid = history.findViewById(R.id.clv1_GridView);
        // The cell's position is the day key's index in CalendarAdapter.dates, so the day must
        // belong to the month on screen.
        return grid.getAdapter().getView(CalendarAdapter.dates.indexOf(key(day)), null, grid);
    }

    String cellTime(LocalDate day) {
        // The two time parts are joined with |, so a day under an hour reads |1m 0s.
        View cell = cell(day);
        return ((TextView) cell.findViewById(R.id.seed_time0)).getText() + "|"
                + ((TextView) cell.findViewById(R.id.seed_time1)).getText();
    }

    /** Taps the day's cell; returns the day dialog's rows, or null when no dialog opens. */
    List<String> tap(LocalDate day) {
        // The dialog open before the tap is kept for comparison. If the latest dialog is still
        // that same object afterwards, the tap opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        GridView grid = history.findViewById(R.id.clv1_GridView);
        grid.performItemClick(cell(day), CalendarAdapter.dates.indexOf(key(day)), 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == before) {
            return null;
        }
        assertTrue(dialog.isShowing());
        List<String> rows = rows(dialog.findViewById(R.id.clv1_ListView));
        // Closing with OK means later taps start with no dialog open.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        return rows;
    }

    @Test
    public void appRowShowsItsMonthsAndDay() {
        // Alpha is installed with no launcher activities, only its label and package. beta is left
        // uninstalled.
        AndroidPart.install("com.example.alpha", "Alpha", null, 0);
        put(TODAY, "com.example.alpha", 3723000);
        put(TODAY, "com.example.beta", 60000);
        put(TODAY, TOTAL, 3783000);
        put(TODAY.minusMonths(1), "com.example.alpha", 60000);
        // Row 1 is Alpha, because the total row comes first and Alpha's 3723000 ms is more than
        // beta's 60000.
        openFromRow(1);

        assertEquals("Alpha", ((TextView) history.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(month(TODAY), shownMonth());
        // 3723000 ms is 1h plus 2m 3s, split into the cell's two parts.
        assertEquals("1h|2m 3s", cellTime(TODAY));
        history.findViewById(R.id.calendar_previous).performClick();
        assertEquals(month(TODAY.minusMonths(1)), shownMonth());
        assertEquals("|1m 0s", cellTime(TODAY.minusMonths(1)));
        history.findViewById(R.id.calendar_next).performClick();
        // Two steps forward from last month land on next month. The step back then returns to this
        // month so that today's cell can be tapped.
        history.findViewById(R.id.calendar_next).performClick();
        assertEquals(month(TODAY.plusMonths(1)), shownMonth());
        history.findViewById(R.id.calendar_previous).performClick();

        // The dialog for an app row lists only that app, even though beta also has time today.
        assertEquals(List.of("Alpha|1h|2m 3s"), tap(TODAY));
        // This is a day of this month with no data: the first, or the second when today is the
        // first.
        LocalDate noData = TODAY.getDayOfMonth() == 1 ? TODAY.plusDays(1) : TODAY.withDayOfMonth(1);
        assertEquals(null, tap(noData));
    }

    @Test
    public void totalRowDayListsEveryAppTotalFirst() {
        // one app alone on a day ties with the total row, which the service writes after it
        put(TODAY.minusDays(1), "com.example.beta", 60000);
        put(TODAY.minusDays(1), TOTAL, 60000);
        // Row 0 is the total row, so the screen opens titled Total time.
        openFromRow(0);

        assertEquals("Total time", ((TextView) history.findViewById(R.id.tv_title)).getText().toString());
        // When today is the first, yesterday lies in the previous month, so the calendar moves
        // back one month before the tap.
        if (TODAY.getDayOfMonth() == 1) {
            history.findViewById(R.id.calendar_previous).performClick();
        }
        // The total row's day lists every app on that day. Uninstalled beta shows as Unknown and
        // follows the total even though both hold 60000 ms.
        assertEquals(List.of("Total time||1m 0s", "Unknown||1m 0s"), tap(TODAY.minusDays(1)));
    }
}
