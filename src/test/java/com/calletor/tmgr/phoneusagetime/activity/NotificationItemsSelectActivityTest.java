/*
 * Exercises the screen that picks which apps fill the six slots of one notification row, opened
 * with a row_number extra the way the settings screen opens it. Its grid lists a total-time entry,
 * this app and each installed app once, and it marks those already in the row. A tap adds or
 * removes an app; tests then check the saved slot keys, the row preview at the top and the redrawn
 * notification. setUp installs two apps and gives Alpha 120000 ms of unflushed usage, which prints
 * as 2m wherever Alpha's time is drawn.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.awaitRedraw;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.install;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.notification;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.slotText;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.startService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationItemsSelectActivityTest {

    static final String ALPHA = "com.example.alpha";
    static final String BETA = "com.example.beta";

    Application app;
    SharedPreferences prefs;
    SampleUpdateService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_PRIVATE);
        install(ALPHA, "Alpha", new ColorDrawable(Color.RED), 2); // two launcher activities, one grid entry
        install(BETA, "Beta", new ColorDrawable(Color.BLUE), 1);
        // Started before any screen opens, so each screen can bind to a live service when it is
        // set up.
        service = startService();
        service.addUsage(ALPHA, 120000); // two minutes today, not yet flushed
    }

    /** Opens the screen as the settings screen does for a row. */
    NotificationItemsSelectActivity open(int row) {
        Bundle bundle = new Bundle();
        bundle.putInt("row_number", row);
        Intent intent = new Intent(app, NotificationItemsSelectActivity.class).putExtras(bundle);
        NotificationItemsSelectActivity activity =
                Robolectric.buildActivity(NotificationItemsSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // delivers the service connection
        return activity;
    }

    static GridView grid(Activity activity) {
        return activity.findViewById(R.id.gridView);
    }

    /**
     * Builds a fresh cell from the adapter rather than reading an on-screen child, so labels and
     * marks reflect the adapter's current state even for cells not laid out.
     */
    static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    static String label(GridView grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Linear search over the adapter by label; returns -1 when no cell matches.
     */
    static int position(GridView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) if (label(grid, i).equals(label)) return i;
        return -1;
    }

    /**
     * A cell counts as chosen when its select icon's background was created from the check_enable
     * drawable.
     */
    static boolean marked(GridView grid, int position) {
        View check = cell(grid, position).findViewById(R.id.selectIcon);
        return shadowOf(check.getBackground()).getCreatedFromResId() == R.drawable.check_enable;
    }

    /**
     * Clicks through the GridView so its item click listener runs, passing the position as the
     * item id too.
     */
    static void tap(GridView grid, String label) {
        int position = position(grid, label);
        grid.performItemClick(cell(grid, position), position, position);
    }

    /**
     * include_0 is the row preview at the top. It shows the slots of the row the screen was opened
     * for, as the row 2 test confirms.
     */
    static ImageView topIcon(Activity activity, int iconId) {
        return activity.findViewById(R.id.include_0).findViewById(iconId);
    }

    @Test
    public void aTappedAppJoinsTheRowAndTheNotification() throws Exception {
        NotificationItemsSelectActivity activity = open(0);
        GridView grid = grid(activity);
        // Position 0 is the total-time entry. It is marked because slot 00 holds the total when
        // nothing is saved.
        assertEquals(app.getString(R.string.all_time), label(grid, 0));
        assertTrue(marked(grid, 0));
        assertEquals(4, grid.getAdapter().getCount()); // total, this app, Alpha, Beta
        assertFalse(marked(grid, position(grid, "Alpha")));

        Notification before = notification();
        // Alpha goes to slot 01, the first empty slot after the total.
        tap(grid, "Alpha");
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_01", ""));
        assertTrue(marked(grid, position(grid, "Alpha")));
        ImageView slot1 = topIcon(activity, R.id.notif_icon_01);
        // The preview slot now holds a bitmap drawn from Alpha's red icon, so the pixel at (8, 8)
        // reads red.
        assertEquals(Color.RED, ((BitmapDrawable) slot1.getDrawable()).getBitmap().getPixel(8, 8));
        assertEquals("2m", slotText(awaitRedraw(before), R.id.notif_text_01));

        // Back sets RESULT_OK and finishes the screen.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChosenAppIsTakenOutAgain() throws Exception {
        // Alpha is in slot 01 and Beta in slot 02. Removing Alpha empties slot 01 without moving
        // Beta up, and the emptied slot reads 0m in the notification.
        prefs.edit().putString("mNotifiPkgName_01", ALPHA).putString("mNotifiPkgName_02", BETA).commit();
        GridView grid = grid(open(0));
        Notification before = notification();
        tap(grid, "Alpha");
        assertEquals("", prefs.getString("mNotifiPkgName_01", null));
        assertEquals(BETA, prefs.getString("mNotifiPkgName_02", null));
        assertFalse(marked(grid, position(grid, "Alpha")));
        assertEquals("0m", slotText(awaitRedraw(before), R.id.notif_text_01));
    }

    @Test
    public void aTopCellTapEmptiesItsSlotAndTheNextPickFillsThatGap() throws Exception {
        prefs.edit().putString("mNotifiPkgName_01", BETA).commit();
        NotificationItemsSelectActivity activity = open(0);
        Notification before = notification();
        // notif_ll_00 is slot 00 of the preview. Tapping it empties that slot, here the total-time
        // entry, which also unmarks grid position 0.
        activity.findViewById(R.id.include_0).findViewById(R.id.notif_ll_00).performClick();
        assertEquals("", prefs.getString("mNotifiPkgName_00", null));
        assertEquals(BETA, prefs.getString("mNotifiPkgName_01", null));
        assertEquals(R.drawable.question_mark_icon,
                shadowOf(topIcon(activity, R.id.notif_icon_00).getDrawable()).getCreatedFromResId());
        assertFalse(marked(grid(activity), 0));
        assertEquals("0m", slotText(awaitRedraw(before), R.id.notif_text_00));

        before = notification();
        // The next pick takes slot 00, the first empty slot, ahead of slots 02 to 05.
        tap(grid(activity), "Alpha");
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_00", null));
        assertEquals("2m", slotText(awaitRedraw(before), R.id.notif_text_00));
    }

    @Test
    public void aSeventhAppIsRefusedWithAToast() {
        // Slot 00 keeps the total and slots 01 to 05 are filled, so all six slots are in use.
        // These names are not installed, yet they still count as filling their slots.
        prefs.edit().putString("mNotifiPkgName_01", BETA).putString("mNotifiPkgName_02", "a.b2")
                .putString("mNotifiPkgName_03", "a.b3").putString("mNotifiPkgName_04", "a.b4")
                .putString("mNotifiPkgName_05", "a.b5").commit();
        GridView grid = grid(open(0));
        tap(grid, "Alpha");
        assertEquals(app.getString(R.string.NotificationItemsExceedMax), ShadowToast.getTextOfLatestToast());
        assertFalse(marked(grid, position(grid, "Alpha")));
        // Checked across every saved value, so Alpha was written to no slot of any row.
        assertFalse(prefs.getAll().containsValue(ALPHA));
    }

    @Test
    public void onlyTheRowItWasOpenedForChanges() throws Exception {
        // Row 2 is on and Alpha sits in row 0, slot 1; the screen is opened for row 2.
        prefs.edit().putBoolean("mRowEnable_2", true).putString("mNotifiPkgName_01", ALPHA).commit();
        NotificationItemsSelectActivity activity = open(2);
        GridView grid = grid(activity);
        // Alpha is not marked because marks follow the opened row only, and the preview's slot 01
        // is empty.
        assertFalse(marked(grid, position(grid, "Alpha")));
        assertEquals(R.drawable.question_mark_icon,
                shadowOf(topIcon(activity, R.id.notif_icon_01).getDrawable()).getCreatedFromResId());

        Notification before = notification();
        tap(grid, "Alpha");
        // Alpha lands in slot 21 and row 0 keeps it in slot 01. Row 1's slot 11, never set, now
        // holds an empty string.
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_21", null));
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_01", null));
        assertEquals("", prefs.getString("mNotifiPkgName_11", null));
        Notification after = awaitRedraw(before);
        // Rows 0 and 2 are on and row 1 is off, which selects this two-row layout.
        assertEquals(R.xml.custom_notification_2row_02, after.contentView.getLayoutId());
        assertEquals("2m", slotText(after, R.id.notif_text_21));
    }
}
