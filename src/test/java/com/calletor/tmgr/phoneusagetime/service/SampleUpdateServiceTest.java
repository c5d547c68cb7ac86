/*
 * Runs the usage sampling service against Robolectric's usage stats and the per-day database table
 * named pkt_ plus today's date. Tests queue foreground events and create the service, which polls
 * 2 s apart as the main looper's clock advances. They read the day's stored times once the service
 * writes them: through a binder flush, on destroy or on screen off. The expected values fit each 2
 * s gap going half to the app sampled at each end. One test instead seeds the table and settings
 * and reads the notification's slot texts and colours.
 */
package com.calletor.tmgr.phoneusagetime.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.awaitRedraw;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.install;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.notification;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.UsageService;
import com.calletor.tmgr.phoneusagetime.activity.MainActivity;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SampleUpdateServiceTest {

    static final String A = "com.example.alpha";
    static final String B = "com.example.beta";
    /**
     * Key under which the day's total is stored. It sums the tracked apps, so 3000 plus 1000 gives
     * 4000.
     */
    static final String TOTAL = "pkttotaltime.phoneusagetime.tmgr.calletor.com";

    Application app;
    UsageStatsManager usm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        install(A, "Alpha", new ColorDrawable(Color.GREEN), 1);
        install(B, "Beta", new ColorDrawable(Color.GREEN), 1);
    }

    /**
     * Counts foreground moves, so each event gets a later timestamp than the one before.
     */
    int moves;

    /**
     * pkg moves to the foreground; the next 2 s poll samples it. The service reads the wall clock,
     * which the looper's idling does not move, so each move gets its own earlier time, in order.
     */
    void foreground(String pkg) {
        // Ten minutes back plus one second per move. The first move lands at now minus 599000 ms
        // and the second at now minus 598000 ms, all in the past and in order.
        long at = System.currentTimeMillis() - 600000 + 1000 * ++moves;
        shadowOf(usm).addEvent(pkg, at, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String today() {
        return DateFormat.format("yyyy_MM_dd", System.currentTimeMillis()).toString();
    }

    /**
     * Reads today's table; null means the package was never written, which is distinct from a
     * stored zero.
     */
    Long stored(String pkg) {
        UsageEntry e = new UsageDatabase(app, "pkt_" + today()).findByPackage(pkg);
        return e == null ? null : e.getTime();
    }

    /** Samples A, A, B: the first poll runs at creation, the others 2 s apart. */
    UsageService trackAAB() {
        foreground(A);
        // create() alone queues the first poll; the plain idle() runs it, so it samples A.
        SampleUpdateService service = Robolectric.buildService(SampleUpdateService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        idle(2000);
        foreground(B);
        idle(2000);
        return UsageService.Stub.asInterface(service.onBind(null));
    }

    @Test
    public void tracking_credits_samples_to_todays_table() throws Exception {
        // A gets 2000 for the A–A gap plus its 1000 half of the A–B gap, B gets the other 1000,
        // and the total is 4000.
        trackAAB().flushUsage();

        assertEquals(Long.valueOf(3000), stored(A));
        assertEquals(Long.valueOf(1000), stored(B));
        assertEquals(Long.valueOf(4000), stored(TOTAL));
    }

    @Test
    public void notification_shows_todays_times_in_the_slots_the_settings_name() {
        UsageDatabase db = new UsageDatabase(app, "pkt_" + today());
        db.ensureTable();
        // 3600000 ms, 120000 ms and their sum 3720000 ms print as 1h:0m, 2m and 1h:2m.
        db.insertEntry(entry(A, 3600000));
        db.insertEntry(entry(B, 120000));
        db.insertEntry(entry(TOTAL, 3720000));
        app.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_PRIVATE).edit()
                .putBoolean("mRowEnable_2", true)
                .putString("mNotifiPkgName_01", A)
                .putString("mNotifiPkgName_03", B)
                .putString("mNotifiPkgName_04", "com.example.gone")
                .putString("mNotifiPkgName_20", B)
                .commit();

        // Row 0: total, A, empty, B, uninstalled, empty; row 1 off; row 2 starts with B.
        Robolectric.buildService(SampleUpdateService.class).create();

        Notification n = notification();
        // Inflates the RemoteViews into real views so their text and colour can be read.
        View v = n.contentView.apply(app, new FrameLayout(app));
        // Here an hour or more shows in red and two minutes in rgb(0, 128, 255); empty and
        // uninstalled slots show 0m in black.
        assertSlot(v, R.id.notif_text_00, "1h:2m", Color.RED);
        assertSlot(v, R.id.notif_text_01, "1h:0m", Color.RED);
        assertSlot(v, R.id.notif_text_02, "0m", Color.BLACK);
        assertSlot(v, R.id.notif_text_03, "2m", Color.rgb(0, 128, 255));
        assertSlot(v, R.id.notif_text_04, "0m", Color.BLACK);
        assertSlot(v, R.id.notif_text_20, "2m", Color.rgb(0, 128, 255));
        // Row 1 is off, so its slots are absent from the layout.
        assertNull(v.findViewById(R.id.notif_text_10));
        // The slot's click intent opens the main screen.
        v.findViewById(R.id.notif_ll_00).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    static UsageEntry entry(String pkg, long time) {
        UsageEntry e = new UsageEntry();
        e.setPackageName(pkg);
        e.setTime(time);
        return e;
    }

    static void assertSlot(View v, int id, String text, int color) {
        TextView t = v.findViewById(id);
        assertEquals(text, t.getText().toString());
        assertEquals(color, t.getCurrentTextColor());
    }

    @Test
    public void a_second_flush_adds_only_the_new_time() throws Exception {
        UsageService service = trackAAB();
        service.flushUsage();
        // The second flush, with no time passed, adds nothing, so A stays at 3000.
        service.flushUsage();
        idle(2000); // B again: 2000 ms more
        service.flushUsage();

        assertEquals(Long.valueOf(3000), stored(A));
        assertEquals(Long.valueOf(3000), stored(B));
        assertEquals(Long.valueOf(6000), stored(TOTAL));
    }

    @Test
    public void a_sample_labelled_unknown_credits_nothing() throws Exception {
        foreground(A);
        SampleUpdateService service = Robolectric.buildService(SampleUpdateService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        idle(2000);
        // This package is not installed, so its sample is labelled unknown.
        foreground("com.example.gone");
        idle(2000);
        foreground(A);
        idle(2000);
        UsageService.Stub.asInterface(service.onBind(null)).flushUsage();

        // A gets 2000 for A–A and 1000 from each gap next to the unknown sample. The unknown 2000
        // reaches neither its own entry nor the total.
        assertEquals(Long.valueOf(4000), stored(A));
        assertNull(stored("com.example.gone"));
        assertEquals(Long.valueOf(4000), stored(TOTAL));
    }

    @Test
    public void nothing_is_tracked_after_destroy() {
        foreground(A);
        ServiceController<SampleUpdateService> controller = Robolectric.buildService(SampleUpdateService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        idle(2000);
        // Destroy writes the 2000 ms of the A–A gap; the 60 s idle after it changes nothing, so
        // polling has stopped.
        controller.destroy();
        assertEquals(Long.valueOf(2000), stored(A));

        idle(60000);
        assertEquals(Long.valueOf(2000), stored(A));
    }

    @Test
    public void time_after_screen_off_is_not_credited() throws Exception {
        foreground(A);
        SampleUpdateService service = Robolectric.buildService(SampleUpdateService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        idle(2000);
        Notification before = notification();

        // Screen off writes what was sampled so far.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Long.valueOf(2000), stored(A));
        // Screen off refreshes the notification on its own thread; wait for it before going on.
        awaitRedraw(before);
        // A minute passes with the screen off. After screen on and a flush, A still has 2000, so
        // that minute is not counted.
        idle(60000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        UsageService.Stub.asInterface(service.onBind(null)).flushUsage();

        assertEquals(Long.valueOf(2000), stored(A));
        assertEquals(Long.valueOf(2000), stored(TOTAL));
    }
}
