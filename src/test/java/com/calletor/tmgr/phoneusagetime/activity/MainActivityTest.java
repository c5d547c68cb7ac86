/*
 * Drives MainActivity under Robolectric against a real SampleUpdateService. Each test seeds
 * per-day usage rows with put, binds the service and launches the screen with start, then checks
 * the list, the menus, the dialogs and the started intents. select moves the date-range spinner,
 * and idle runs the main looper so that posted loads land before rows reads the adapter. Times
 * show in two parts, whole hours and then minutes and seconds, so 3723000 ms reads 1h|2m 3s.
 * Uninstalled packages show as Unknown, and each asserted list starts with the total row.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.install;
import static com.calletor.tmgr.phoneusagetime.AndroidPart.startService;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.ads.AdLoader;
import com.calletor.tmgr.phoneusagetime.ads.AdType;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;
import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the package name under which a day's total is stored. The list labels it Total time.
     */
    static final String TOTAL = "pkttotaltime.phoneusagetime.tmgr.calletor.com";
    /**
     * Read once, so every test in the run treats the same day as today.
     */
    static final LocalDate TODAY = LocalDate.now();

    final Application app = RuntimeEnvironment.getApplication();
    SampleUpdateService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * This key names a day's table after pkt_ and matches the entries of CalendarAdapter.dates.
     */
    static String key(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("yyyy_MM_dd"));
    }

    /** Writes a row as the service does: the day's own table in the app's database. */
    static void put(LocalDate day, String pkg, long time) {
        // ensureTable runs before each insert, so a test can write to a day that nothing has
        // touched yet.
        UsageDatabase db = new UsageDatabase(RuntimeEnvironment.getApplication(), "pkt_" + key(day));
        db.ensureTable();
        UsageEntry entry = new UsageEntry();
        entry.setPackageName(pkg);
        entry.setTime(time);
        db.insertEntry(entry);
    }

    /** Android's part: the real service behind bindService, then the launcher activity. */
    static ActivityController<MainActivity> launchMain() {
        // setup takes the activity through create, start, resume and visible. idle then runs
        // whatever those steps queued on the main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    void start() {
        // The service is registered first, so the binder is in place when the launched screen
        // calls bindService.
        service = startService();
        controller = launchMain();
        activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void select(int position) {
        // idle lets the reload for the new range finish before the rows are read.
        activity.dateRangeSpinner.setSelection(position);
        idle();
    }

    List<String> rows() {
        return rows(activity.findViewById(R.id.lv_pkt));
    }

    /** Each row as shown: name, then the two time parts. */
    static List<String> rows(ListView list) {
        // Each row comes from getView with no recycled view, so it shows what the adapter draws
        // now. An empty hours part leaves two bars in a row, as in Total time||0s.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.row_appName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_timeInfo0)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_timeInfo1)).getText());
        }
        return rows;
    }

    /** The day packages of the list. */
    Set<String> packagesShown() {
        ListView list = activity.findViewById(R.id.lv_pkt);
        Set<String> names = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The set merges a package that appears on several days and sorts the result, so it
            // can be compared with an expected TreeSet.
            names.add(((UsageEntry) list.getAdapter().getItem(i)).getPackageName());
        }
        names.remove(TOTAL); // the service's flush writes today's total row
        return names;
    }

    Menu openMenu(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The button's tap shows a popup, and the latest popup is the one just opened.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    void click(Menu menu, int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // This calls the popup's own click listener with the item, the same path a tap on it
        // takes, then idles for any posted work.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(itemId));
        idle();
    }

    Intent next() {
        // Robolectric removes each intent as it returns it, so repeated calls see the starts in
        // order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void usageListForEachRangeAndRefresh() {
        install("com.example.alpha", "Alpha", null, 0);
        ColorDrawable alphaIcon = new ColorDrawable(0xFF00AA00);
        // The icon is set separately from install so that the assertSame on row 1's background can
        // check the exact object.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.alpha", alphaIcon);
        put(TODAY, "com.example.beta", 60000);
        put(TODAY, "com.example.alpha", 3723000);
        // beta is not installed, so it shows as Unknown. The total is 3723000 + 60000 = 3783000
        // ms, which reads 1h|3m 3s.
        put(TODAY, TOTAL, 3783000);
        start();

        List<String> today = List.of("Total time|1h|3m 3s", "Alpha|1h|2m 3s", "Unknown||1m 0s");
        // Positions 0, 2 and 5 (today, this week from Sunday, this month) are the only ranges that
        // include today. The others find no rows and show a zero total, and the refresh button is
        // visible only in the ranges with today.
        for (int position = 0; position < 8; position++) {
            select(position);
            boolean withToday = position == 0 || position == 2 || position == 5;
            assertEquals("range " + position, withToday ? today : List.of("Total time||0s"), rows());
            assertEquals(withToday ? View.VISIBLE : View.INVISIBLE,
                    activity.findViewById(R.id.btn_refresh).getVisibility());
        }
        select(0);
        ListView list = activity.findViewById(R.id.lv_pkt);
        // Row 1 is Alpha, which sorts ahead of the smaller Unknown row.
        assertSame(alphaIcon, list.getAdapter().getView(1, null, list).findViewById(R.id.row_appIcon).getBackground());

        // time the service holds but has not written yet shows after a tap on refresh
        service.addUsage("com.example.beta", 5000);
        // The refresh makes the held 5000 ms show: Unknown goes from 60000 to 65000 ms, which
        // reads 1m 5s, and the total from 3783000 to 3788000 ms, which reads 1h|3m 8s.
        activity.findViewById(R.id.btn_refresh).performClick();
        idle();
        assertEquals(List.of("Total time|1h|3m 8s", "Alpha|1h|2m 3s", "Unknown||1m 5s"), rows());

        // a layout pass between the purge at resume and the reload it posts
        controller.pause().resume();
        // Growing the bounds by one pixel forces another layout, so the adapter draws in the gap
        // before idle runs the posted reload. The rows must still hold the refreshed times.
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
        idle();
        assertEquals(List.of("Total time|1h|3m 8s", "Alpha|1h|2m 3s", "Unknown||1m 5s"), rows());
    }

    @Test
    public void aStyledAppLabelShowsAsItsText() {
        SpannableString label = new SpannableString("Gamma");
        // A bold span over all five characters makes the label a styled CharSequence instead of a
        // plain String.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
        install("com.example.gamma", label, null, 0);
        put(TODAY, "com.example.gamma", 60000);
        put(TODAY, TOTAL, 60000);
        start();
        // rows compares text only, so the styled label must come through as Gamma.
        assertEquals(List.of("Total time||1m 0s", "Gamma||1m 0s"), rows());
    }

    @Test
    public void appMenuStorePageOtherAppsAndAbout() {
        start();
        Menu menu = openMenu(R.id.btn_app_icon);
        // Without the store package installed, the category item stays hidden and the store link
        // is the web address.
        assertFalse(menu.findItem(R.id.menu_my_app_category).isVisible());
        click(menu, R.id.menu_goto_this_app_web);
        assertEquals("https://play.google.com/store/apps/details?id=com.calletor.tmgr.phoneusagetime",
                next().getDataString());
        click(menu, R.id.menu_about);
        assertSame(activity.aboutDialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.aboutDialog.isShowing());

        install("com.android.vending", "Store", null, 0);
        // A second start builds a new service and a new activity, and activity now refers to the
        // new one. With the store package present, its menu shows the category item and uses the
        // market link.
        start();
        menu = openMenu(R.id.btn_app_icon);
        assertTrue(menu.findItem(R.id.menu_my_app_category).isVisible());
        click(menu, R.id.menu_goto_this_app_web);
        assertEquals("market://details?id=com.calletor.tmgr.phoneusagetime", next().getDataString());
        click(menu, R.id.menu_my_app_category);
        assertEquals(PromoteActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void optionMenuNotificationBarAndTimeFormat() {
        start();
        Menu menu = openMenu(R.id.btn_app_option);
        click(menu, R.id.system_notification_bar);
        assertEquals(NotificationEnableActivity.class.getName(), next().getComponent().getClassName());
        click(menu, R.id.time_format_description);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void usageAccessDialogWhenDenied() {
        // With the usage-stats app-op set to ignored, PermissionUtils.isUsageAccessDenied reports
        // true, so launching shows the usage access dialog.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.UsageAccessSettings";
        // This gives the usage access settings action an activity to resolve to, as on a device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog can't be cancelled, so the user must pick yes or no.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.bt_alert_yes).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());

        // Coming back with access still denied shows the dialog again, and answering no then
        // finishes the activity.
        controller.pause().resume();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bt_alert_no).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adBannerAndLaunchCount() {
        // The stored launch count starts at 4, and after destroy it must read 5, so one launch
        // adds one.
        app.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.0.6.ini", 0).edit().putInt("app_used_count", 4).commit();
        start();
        LinearLayout ad = activity.findViewById(R.id.layout_ad);
        assertEquals(1, ad.getChildCount());
        // Either network can be picked, so the check follows the manager's choice. Only the
        // AppBrain branch also asserts that the banner is visible.
        if (activity.adManager.adType == AdType.APPBRAIN) {
            assertTrue(ad.getChildAt(0) instanceof AppBrainBanner);
            assertEquals(View.VISIBLE, ad.getVisibility());
        } else {
            assertTrue(ad.getChildAt(0) instanceof AdView);
        }
        // the default weights, 50/50/0, pick either network and never no ad
        Set<Integer> picked = new HashSet<>();
        // With even odds, the chance that 60 fresh loaders never pick one of the two networks is 2
        // in 2^60. The set must hold both networks and no no-ad pick.
        for (int i = 0; i < 60; i++) {
            AdLoader loader = new AdLoader();
            loader.setup(activity);
            picked.add(loader.adType);
        }
        assertEquals(Set.of(AdType.APPBRAIN, AdType.ADMOB), picked);

        controller.pause().stop().destroy();
        assertEquals(5, app.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.0.6.ini", 0).getInt("app_used_count", 0));
    }

    @Test
    public void eachRangeCoversItsDays() {
        // Days 0 to 62 back, each under its own package d plus the day key, cover every range.
        // That includes all of last month, which starts at most 61 days back.
        for (int back = 0; back <= 62; back++) {
            put(TODAY.minusDays(back), "d" + key(TODAY.minusDays(back)), 1000);
        }
        start();
        // Week ranges begin on Sunday, and previousOrSame leaves today unchanged when today is a
        // Sunday.
        LocalDate sunday = TODAY.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        LocalDate lastMonth = TODAY.withDayOfMonth(1).minusMonths(1);
        // Both ends are inclusive, in spinner order: today, yesterday, Sunday to today, the seven
        // days before today, the previous Sunday-to-Saturday week, the first of the month to
        // today, the 30 days before today, and all of last month.
        LocalDate[][] ranges = {
                {TODAY, TODAY},
                {TODAY.minusDays(1), TODAY.minusDays(1)},
                {sunday, TODAY},
                {TODAY.minusDays(7), TODAY.minusDays(1)},
                {sunday.minusDays(7), sunday.minusDays(1)},
                {TODAY.withDayOfMonth(1), TODAY},
                {TODAY.minusDays(30), TODAY.minusDays(1)},
                {lastMonth, lastMonth.plusMonths(1).minusDays(1)},
        };
        for (int position = 0; position < 8; position++) {
            Set<String> expected = new TreeSet<>();
            for (LocalDate d = ranges[position][0]; !d.isAfter(ranges[position][1]); d = d.plusDays(1)) {
                expected.add("d" + key(d));
            }
            select(position);
            assertEquals("range " + position, expected, packagesShown());
        }
    }

    @Test
    public void timesAddUpAcrossDaysAndTotalStaysFirst() {
        // one app alone on a day ties with the total row, which the service writes after it
        put(TODAY.minusDays(1), "com.example.beta", 120000);
        put(TODAY.minusDays(1), TOTAL, 120000);
        put(TODAY.minusDays(2), "com.example.beta", 30000);
        put(TODAY.minusDays(2), TOTAL, 30000);
        start();
        // Position 3 is the seven days before today, so both earlier days count: 120000 + 30000 =
        // 150000 ms, which reads 2m 30s for both the total and Unknown, with the total row first
        // on the tie.
        select(3);
        assertEquals(List.of("Total time||2m 30s", "Unknown||2m 30s"), rows());
    }
}
