/*
 * Drives the notification settings screen under Robolectric against a running usage service and a
 * preferences file, where mRowEnable_N turns row N on and mNotifiPkgName_RS names the package in
 * row R, slot S. Each test seeds those keys, starts the service, opens the screen and waits for
 * the service connection. It then checks the checkboxes, the slot icons, the saved keys and the
 * redrawn notification. A save shows only through the preferences and the notification, so tests
 * capture the notification before an action and wait for a newer one after it.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.awaitRedraw;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.install;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.notification;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.slotText;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.startService;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationEnableActivityTest {

    /**
     * Installed in setUp with its own icon object, so a slot icon can be checked by identity.
     */
    static final String ALPHA = "com.example.alpha";

    Application app;
    SharedPreferences prefs;
    Drawable alphaIcon = new ColorDrawable(Color.RED);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the service reads its row and slot settings from.
        prefs = app.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_PRIVATE);
        install(ALPHA, "Alpha", alphaIcon, 1); // one launcher app besides this one
    }

    /**
     * setup() runs create, start and resume. Every test here starts the service before calling
     * this, so the binding it waits for can arrive.
     */
    ActivityController<NotificationEnableActivity> open() {
        ActivityController<NotificationEnableActivity> controller =
                Robolectric.buildActivity(NotificationEnableActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle(); // delivers the service connection
        return controller;
    }

    static Drawable icon(View row, int iconId) {
        return ((ImageView) row.findViewById(iconId)).getDrawable();
    }

    /**
     * Gives the resource id the drawable was created from, as Robolectric's shadow records it;
     * this tells the total-time and question-mark icons apart.
     */
    static int resOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void showsTheSavedRowsAndSendsACheckedRowToTheNotification() throws Exception {
        // Row 1 is switched on and its slot 1 holds Alpha. Row 0 has no key yet still shows
        // checked, and row 2 has none and stays unchecked.
        prefs.edit().putBoolean("mRowEnable_1", true).putString("mNotifiPkgName_01", ALPHA).commit();
        startService().addUsage(ALPHA, 120000); // two minutes today, not yet flushed
        NotificationEnableActivity activity = open().get();
        CheckBox row2 = activity.findViewById(R.id.cb_2);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_0)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_1)).isChecked());
        assertFalse(row2.isChecked());
        View row0 = activity.findViewById(R.id.include_0);
        // Slot 00 shows the total-time icon though nothing was saved for it. Slot 01 shows Alpha's
        // installed icon object itself, and slot 05, never set, shows the question mark.
        assertEquals(R.drawable.all_time_package_icon, resOf(icon(row0, R.id.notif_icon_00)));
        assertSame(alphaIcon, icon(row0, R.id.notif_icon_01));
        assertEquals(R.drawable.question_mark_icon, resOf(icon(row0, R.id.notif_icon_05)));

        // Captured so awaitRedraw can wait for a newer notification after the click.
        Notification before = notification();
        row2.performClick();
        // The click saves at once and shows the bar-updated status.
        assertTrue(prefs.getBoolean("mRowEnable_2", false));
        TextView status = activity.findViewById(R.id.tv_toast);
        assertEquals(app.getString(R.string.NotificationBar_BarUpdated), status.getText().toString());
        Notification after = awaitRedraw(before);
        // Three rows are on now, so the three-row layout is used, and Alpha's unflushed 120000 ms
        // prints as 2m.
        assertEquals(R.xml.custom_notification_3row, after.contentView.getLayoutId());
        assertEquals("2m", slotText(after, R.id.notif_text_01));
        assertEquals("2m", slotText(after, R.id.notif_text_20)); // row 2's total slot

        // The status clears exactly 2000 ms later: it is still shown at 1999 ms and empty at 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(app.getString(R.string.NotificationBar_BarUpdated), status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("", status.getText().toString());
    }

    @Test
    public void uncheckingTheLastCheckedRowChecksItAgainAndSavesNothing() {
        // Row 1 is the only row on, so unchecking it must be refused.
        prefs.edit().putBoolean("mRowEnable_0", false).putBoolean("mRowEnable_1", true).commit();
        startService();
        NotificationEnableActivity activity = open().get();
        // Written behind the screen's back: any save would overwrite it.
        prefs.edit().putString("mNotifiPkgName_15", ALPHA).commit();
        CheckBox row1 = activity.findViewById(R.id.cb_1);
        // The click is undone: row 1 stays checked and row 0 off, the key written after opening
        // survives, and no status is shown.
        row1.performClick();
        assertTrue(row1.isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_0)).isChecked());
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_15", ""));
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_toast)).getText().toString());
    }

    @Test
    public void slotsOfAppsNoLongerInstalledAreEmptiedAndSaved() throws Exception {
        // Slot 12 names a package that is not installed; slot 13 names Alpha.
        prefs.edit().putBoolean("mRowEnable_1", true).putString("mNotifiPkgName_12", "com.example.removed")
                .putString("mNotifiPkgName_13", ALPHA).commit();
        startService();
        ActivityController<NotificationEnableActivity> controller = open();
        View row1 = controller.get().findViewById(R.id.include_1);
        assertEquals(R.drawable.question_mark_icon, resOf(icon(row1, R.id.notif_icon_02)));
        // The first resume comes before the binding; the next one, once bound, saves and sends.
        Notification before = notification();
        controller.pause().resume();
        // The slot of the uninstalled package is saved as an empty string rather than removed, and
        // Alpha's slot is kept; awaitRedraw then confirms a notification was sent.
        assertEquals("", prefs.getString("mNotifiPkgName_12", null));
        assertEquals(ALPHA, prefs.getString("mNotifiPkgName_13", null));
        awaitRedraw(before);
    }

    @Test
    public void tappingARowOpensTheItemSelectionForThatRow() {
        startService();
        NotificationEnableActivity activity = open().get();
        // Each row view opens the item selection for result with row_number set to its index 0, 1
        // or 2. The default of -1 would expose a missing extra.
        int[] rows = {R.id.include_0, R.id.include_1, R.id.include_2};
        for (int row = 0; row < 3; row++) {
            activity.findViewById(rows[row]).performClick();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(NotificationItemsSelectActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(row, started.intent.getExtras().getInt("row_number", -1));
        }
    }
}
