/*
 * Samples the foreground app every 2 s while the screen is on and adds per-package milliseconds to
 * an in-memory map. Every 60 s it adds that map to a per-day database table, plus a running total
 * row, and then clears the map. It also keeps an ongoing foreground notification with up to three
 * rows of six app slots. Each slot shows an icon and today's time, counting both the stored and
 * the pending milliseconds. Screen-off stops the three handler loops and flushes, screen-on
 * restarts them, and a date change flushes; `lock` guards the state that the loops, the receivers
 * and the binder calls share. Bound clients can request a refresh, force a flush, toggle
 * notification updates and register listeners.
 */
package com.calletor.tmgr.phoneusagetime.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calletor.tmgr.phoneusagetime.ForegroundListener;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.UsageService;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;
import com.calletor.tmgr.phoneusagetime.util.BitmapUtils;
import com.calletor.tmgr.phoneusagetime.util.LegacyForeground;
import com.calletor.tmgr.phoneusagetime.util.PackageUtils;
import com.calletor.tmgr.phoneusagetime.util.PermissionUtils;
import com.calletor.tmgr.phoneusagetime.util.ProcForeground;
import com.calletor.tmgr.phoneusagetime.util.TimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SampleUpdateService extends Service {

    /**
     * Counts onCreate calls in the process; it is static, so the count is shared by every instance
     * of the service.
     */
    static int instanceCount = 0;

    /**
     * Only the value 1 turns on the in-memory accumulation in addUsage, saveUsage and
     * getUsageForDate; with any other value those methods skip all work on the map.
     */
    private static int trackMode = 1;

    /**
     * Delay between foreground samples, and also the time credited when the same package is seen
     * on two samples in a row.
     */
    static long pollIntervalMs = 2000;

    /**
     * Credited to both the old and the new package when the foreground changes between two
     * samples, so a 2000 ms gap is split into 1000 ms for each.
     */
    static long shortIntervalMs = 1000;

    /**
     * Period of the save loop, so pending usage is at most about this old when it reaches the
     * database.
     */
    static int refreshIntervalMs = 60000;

    /**
     * Period of the notification re-render loop; setNotifyUpdates can switch this loop on or off.
     */
    static int notifyIntervalMs = 60000;

    Context context;

    /**
     * Captured once at construction and used by getForegroundPackage to choose its detection
     * sources.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * True once startForeground has run; refreshRows uses it to choose between notify and
     * startForeground, and removal paths check it first.
     */
    private boolean notificationShown;
    /**
     * Last sampled foreground package. It is null after screen-off, so the first sample after
     * screen-on only records the package and credits nothing.
     */
    private String currentPackage = null;
    String lastPackage;
    /**
     * Pending milliseconds per package since the last saveUsage. The database holds everything
     * earlier, and the live total for a day is the database value plus this map.
     */
    private HashMap<String, UsageEntry> usageByPackage = new HashMap<String, UsageEntry>();
    /**
     * Day key of the table that pending usage will be written to, as year, month and day joined by
     * underscores. It also forms the table name in openDatabase.
     */
    private String currentDay = DateFormat.format("yyyy_MM_dd", System.currentTimeMillis()).toString();
    /**
     * Number of samples in which no foreground package was found, capped at 100 by pollTask.
     */
    int unknownCount = 0;

    /**
     * Cancels the queued callbacks of all three loops and clears their flags; without clearing the
     * flags, startTimers would skip re-posting them.
     */
    void stopTimers() {
        pollHandler.removeCallbacks(pollTask);
        pollRunning = false;
        refreshHandler.removeCallbacks(refreshTask);
        refreshRunning = false;
        notifyHandler.removeCallbacks(notifyTask);
        notifyRunning = false;
    }

    /**
     * Writes the pending map into the table of currentDay, the day the time was counted on, and
     * only then moves currentDay to today. Time counted just before midnight therefore lands in
     * the previous day's table. Example: map {a: 4000, b: 2000} adds 4000 to a, 2000 to b and 6000
     * to the total row.
     */
    public void saveUsage() {
        String curDay = DateFormat.format("yyyy_MM_dd", System.currentTimeMillis()).toString();
        // Falls back to today when no day is set.
        if (currentDay == null) currentDay = curDay;
        // The table is opened even when trackMode is not 1; in that case it is closed again with
        // nothing written.
        UsageDatabase usageDatabase = openDatabase(currentDay);
        if (trackMode == 1) {
            String k;
            UsageEntry v;
            long tot = 0;
            for (HashMap.Entry<String, UsageEntry> entry : usageByPackage.entrySet()) {
                k = entry.getKey();
                v = entry.getValue();
                tot += v.getTime();
                saveUsageEntry(usageDatabase, currentDay, k, v.getTime());
            }
            // The total row uses a package-like sentinel key, which getUsageForDate and fillRow
            // treat as the sum of all packages.
            saveUsageEntry(usageDatabase, currentDay, "pkttotaltime.phoneusagetime.tmgr.calletor.com", tot);
            // The map must be cleared after writing, because saveUsageEntry adds to existing rows
            // and the next save would add the same milliseconds again.
            usageByPackage.clear();
            currentDay = curDay;
        }
        closeDatabase(usageDatabase);
    }

    /**
     * Guards usageByPackage, currentPackage, currentDay and the loop flags between the handler
     * tasks, the broadcast receivers and binder threads.
     */
    private final Object lock = new Object();

    /**
     * Guarded by its own monitor rather than `lock`; the shown code only adds and removes entries.
     */
    private List<ForegroundListener> listeners = new ArrayList<ForegroundListener>();

    /**
     * These methods run on binder threads, so each one that touches shared state takes `lock`
     * first.
     */
    private UsageService.Stub binder = new UsageService.Stub() {
        @Override
        public void requestRefresh(int option) {
            synchronized (lock) {
                // The lock only covers starting the thread; the render itself runs later on that
                // new thread.
                refreshRowsAsync(option);
            }
        }

        @Override
        public void flushUsage() {
            synchronized (lock) {
                // Lets a client persist the pending minutes at once instead of waiting up to 60 s
                // for the save loop.
                saveUsage();
            }
        }

        @Override
        public int getUnknownCount() {
            // Returns the capped count of failed samples, in the range 0 to 100.
            return unknownCount;
        }

        @Override
        public void addListener(ForegroundListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeListener(ForegroundListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public void setNotifyUpdates(boolean active) {
            synchronized (lock) {
                // The loop is posted only when it is not already running, so repeated calls with
                // true do not make it run twice as often.
                if (active) {
                    if (!notifyRunning) {
                        notifyHandler.postDelayed(notifyTask, notifyIntervalMs);
                        notifyRunning = true;
                    }
                } else {
                    // Stops only the notification loop; the poll and save loops keep running.
                    notifyHandler.removeCallbacks(notifyTask);
                    notifyRunning = false;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }


    /**
     * Renders the notification first with option 0, which loads the preferences and icons, so the
     * service goes to the foreground at once. The loops start here only when the screen is already
     * on, because no screen-on broadcast arrives for a screen that is already lit.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        instanceCount++;
        context = getApplicationContext();
        refreshRows(0);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);
        IntentFilter dateFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        dateReceiver = new DateChangedReceiver();
        registerReceiver(dateReceiver, dateFilter);
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        boolean isScreenOn;
        // isInteractive is used from API 20 on, and isScreenOn on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            isScreenOn = pm.isScreenOn();
        }
        if (isScreenOn) {
            startTimers();
        }
    }

    /**
     * Unregisters both receivers first, then stops the timers and flushes pending usage so the
     * time counted since the last 60 s save is kept.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        unregisterReceiver(dateReceiver);
        synchronized (lock) {
            stopTimers();
            saveUsage();
        }
        // The notification is removed only after the flush, so the final totals are already
        // stored.
        if (notificationShown) {
            removeNotification();
            notificationShown = false;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; the intent itself is
        // ignored.
        return START_STICKY;
    }



    // UI

    private static final int NOTIFY_ID = 1000;

    /**
     * stopForeground(true) drops the foreground notification, and cancel also clears a
     * notification that was posted only through notify.
     */
    @SuppressLint("NewApi")
    public void removeNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        stopForeground(true);
        manager.cancel(NOTIFY_ID);
    }

    /**
     * Loaded from preferences; loadPreferences forces row 0 on when all three are off.
     */
    boolean row0Enabled = false;
    boolean row1Enabled = false;
    boolean row2Enabled = false;

    /**
     * Package shown in each slot: an empty string means an unused slot, and the total sentinel
     * means the all-apps sum.
     */
    String row0Package0 = "";
    String row0Package1 = "";
    String row0Package2 = "";
    String row0Package3 = "";
    String row0Package4 = "";
    String row0Package5 = "";
    String row1Package0 = "";
    String row1Package1 = "";
    String row1Package2 = "";
    String row1Package3 = "";
    String row1Package4 = "";
    String row1Package5 = "";
    String row2Package0 = "";
    String row2Package1 = "";
    String row2Package2 = "";
    String row2Package3 = "";
    String row2Package4 = "";
    String row2Package5 = "";

    /**
     * Icons cached per slot. Options 0 and 1 load and store them, and option 2 reuses them instead
     * of reading package icons again.
     */
    Bitmap row0Icon0 = null;
    Bitmap row0Icon1 = null;
    Bitmap row0Icon2 = null;
    Bitmap row0Icon3 = null;
    Bitmap row0Icon4 = null;
    Bitmap row0Icon5 = null;
    Bitmap row1Icon0 = null;
    Bitmap row1Icon1 = null;
    Bitmap row1Icon2 = null;
    Bitmap row1Icon3 = null;
    Bitmap row1Icon4 = null;
    Bitmap row1Icon5 = null;
    Bitmap row2Icon0 = null;
    Bitmap row2Icon1 = null;
    Bitmap row2Icon2 = null;
    Bitmap row2Icon3 = null;
    Bitmap row2Icon4 = null;
    Bitmap row2Icon5 = null;

    /**
     * True when no row is enabled, which is the case where buildRemoteViews returns null.
     */
    public boolean allRowsDisabled() {
        if (row0Enabled || row1Enabled || row2Enabled) return false;
        return true;
    }

    // Remote View
    public RemoteViews buildRemoteViews() {
        RemoteViews ret = null;
        if (row0Enabled) {
            if (row1Enabled) {
                if (row2Enabled) {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_3row);
                } else {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_2row_01);
                    clearBitmaps(2);
                }
            } else {
                if (row2Enabled) {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_2row_02);
                    clearBitmaps(1);
                } else {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_1row_0);
                    clearBitmaps(1);
                    clearBitmaps(2);
                }
            }
        } else {
            if (row1Enabled) {
                if (row2Enabled) {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_2row_12);
                    clearBitmaps(0);
                } else {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_1row_1);
                    clearBitmaps(0);
                    clearBitmaps(2);
                }
            } else {
                if (row2Enabled) {
                    ret = new RemoteViews(getPackageName(), R.xml.custom_notification_1row_2);
                    clearBitmaps(0);
                    clearBitmaps(1);
                } else {
                    // No layout applies here, so ret stays null and refreshRows returns before
                    // filling anything.
                    clearBitmaps(0);
                    clearBitmaps(1);
                    clearBitmaps(2);
                }
            }
        }
        return ret;
    }

    /**
     * Persists row 0 as enabled with a synchronous commit, so the next read of this multi-process
     * preferences file sees it on.
     */
    public void enableRow0() {
        if (!row0Enabled) {
            row0Enabled = true;
        }
        // save row0Enabled
        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mRowEnable_0", row0Enabled);
        editor.commit();
    }

    /**
     * Polling starts immediately, while saving and re-rendering first run after a full interval.
     * Each flag stops a loop from being posted twice, which would make it run twice as often.
     */
    void startTimers() {
        if (!pollRunning) {
            pollHandler.postDelayed(pollTask, 0);
            pollRunning = true;
        }
        if (!refreshRunning) {
            refreshHandler.postDelayed(refreshTask, refreshIntervalMs);
            refreshRunning = true;
        }
        if (!notifyRunning) {
            notifyHandler.postDelayed(notifyTask, notifyIntervalMs);
            notifyRunning = true;
        }
    }

    /**
     * Copies the stored rows for the day in descending time order. If the day is the pending day,
     * it adds the map's times into matching rows or appends new rows, and adds their sum to the
     * total row. Example: stored a=60000 and total=60000, plus pending a=4000 and b=2000, gives
     * a=64000, b=2000 appended and total=66000.
     */
    public List<UsageEntry> getUsageForDate(String curDay) {
        List<UsageEntry> results = new ArrayList<>();
        UsageDatabase usageDatabase = openDatabase(curDay);
        List<UsageEntry> usages = usageDatabase.queryEntries("time DESC");
        closeDatabase(usageDatabase);
        if (usages != null) {
            for (int i = 0; i < usages.size(); i++) {
                results.add(usages.get(i));
            }
        } else {
            results.clear();
        }
        // Pending time belongs only to currentDay, so other days come back exactly as stored.
        if (currentDay != null) {
            if (currentDay.compareTo(curDay) == 0) {
                if (trackMode == 1) {
                    long tot = 0;
                    // include totals and current minutes
                    for (HashMap.Entry<String, UsageEntry> entry : usageByPackage.entrySet()) {
                        String k = entry.getKey();
                        UsageEntry v = entry.getValue();
                        tot += v.getTime();
                        boolean found = false;
                        for (int i = 0; i < results.size(); i++) {
                            UsageEntry r = results.get(i);
                            if (k.compareTo(r.getPackageName()) == 0) {
                                r.setTime(r.getTime() + v.getTime());
                                found = true;
                                break;
                            }
                        }
                        // Appended rows are not re-sorted, so they follow the stored rows whatever
                        // their time.
                        if (!found) {
                            UsageEntry r = new UsageEntry();
                            r.setPackageName(k);
                            r.setTime(v.getTime());
                            results.add(r);
                        }
                    }
                    // The total row receives the sum of all pending times, or is appended with
                    // that sum if the table has no total row yet.
                    boolean found2 = false;
                    for (int i = 0; i < results.size(); i++) {
                        UsageEntry r = results.get(i);
                        if ("pkttotaltime.phoneusagetime.tmgr.calletor.com".compareTo(r.getPackageName()) == 0) {
                            r.setTime(r.getTime() + tot);
                            found2 = true;
                            break;
                        }
                    }
                    if (!found2) {
                        UsageEntry r = new UsageEntry();
                        r.setPackageName("pkttotaltime.phoneusagetime.tmgr.calletor.com");
                        r.setTime(tot);
                        results.add(r);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Posting under the same id replaces the notification already shown.
     */
    public void updateNotification(RemoteViews contentView) {
        Notification noti = buildNotification(contentView);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, noti);
    }

    /**
     * Ongoing, low-priority and not auto-cancelled, with the row layout as its whole content, on
     * channel "channel2".
     */
    @SuppressLint("NewApi")
    public Notification buildNotification(RemoteViews contentView) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, "channel2");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.app_icon_notification);
        builder.setTicker(getString(R.string.app_name));
        builder.setContent(contentView);
        builder.setAutoCancel(false);
        builder.setColor(Color.rgb(77, 220, 255));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setOngoing(true);
        return builder.build();
    }


    /**
     * Option 0 and option 1 reload preferences and icons, and option 2 reuses cached icons.
     * Options 1 and 2 return early when no row is enabled. The method is synchronized on the
     * service, so concurrent refreshRowsAsync threads render one at a time.
     */
    public synchronized void refreshRows(int option) {
        if (option == 0 || option == 1) {
            loadPreferences();
        }
        if (option == 1 || option == 2) {
            if (!row0Enabled && !row1Enabled && !row2Enabled) {
                return;
            }
        }
        if (allRowsDisabled()) {
            if (notificationShown) {
                removeNotification();
                notificationShown = false;
            }
        }
        // Null only when no row is enabled; then nothing is drawn or posted.
        RemoteViews contentView = buildRemoteViews();
        if (contentView == null) return;
        fillRows(contentView, option);
        // The first render goes through startForeground, and later renders just replace the
        // notification.
        if (notificationShown) {
            updateNotification(contentView);
        } else {
            startForegroundNotification(contentView);
            notificationShown = true;
        }
    }

    /**
     * Each call starts a new thread, so database reads and icon loading stay off the handler
     * thread; callers holding `lock` do not keep it during the render.
     */
    public void refreshRowsAsync(final int option) {
        new Thread(new Runnable() {
            public void run() {
                refreshRows(option);
            }
        }).start();
    }

    /**
     * Defaults are row 0 on, rows 1 and 2 off, the total sentinel in slot 0 and empty strings
     * elsewhere. Slots of disabled rows keep whatever values they had before.
     */
    public void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_MULTI_PROCESS);
        row0Enabled = prefs.getBoolean("mRowEnable_0", true);
        row1Enabled = prefs.getBoolean("mRowEnable_1", false);
        row2Enabled = prefs.getBoolean("mRowEnable_2", false);
        // A state with every row off is never kept; row 0 is switched on and written back.
        if (!row0Enabled && !row1Enabled && !row2Enabled) {
            row0Enabled = true;
            enableRow0();
        }
        if (row0Enabled) {
            row0Package0 = prefs.getString("mNotifiPkgName_00", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
            row0Package1 = prefs.getString("mNotifiPkgName_01", "");
            row0Package2 = prefs.getString("mNotifiPkgName_02", "");
            row0Package3 = prefs.getString("mNotifiPkgName_03", "");
            row0Package4 = prefs.getString("mNotifiPkgName_04", "");
            row0Package5 = prefs.getString("mNotifiPkgName_05", "");
        }
        if (row1Enabled) {
            row1Package0 = prefs.getString("mNotifiPkgName_10", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
            row1Package1 = prefs.getString("mNotifiPkgName_11", "");
            row1Package2 = prefs.getString("mNotifiPkgName_12", "");
            row1Package3 = prefs.getString("mNotifiPkgName_13", "");
            row1Package4 = prefs.getString("mNotifiPkgName_14", "");
            row1Package5 = prefs.getString("mNotifiPkgName_15", "");
        }
        if (row2Enabled) {
            row2Package0 = prefs.getString("mNotifiPkgName_20", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
            row2Package1 = prefs.getString("mNotifiPkgName_21", "");
            row2Package2 = prefs.getString("mNotifiPkgName_22", "");
            row2Package3 = prefs.getString("mNotifiPkgName_23", "");
            row2Package4 = prefs.getString("mNotifiPkgName_24", "");
            row2Package5 = prefs.getString("mNotifiPkgName_25", "");
        }
    }

    boolean pollRunning = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so every
     * loop body runs on that thread.
     */
    private Handler pollHandler = new Handler();
    /**
     * The task re-posts itself before doing any work, so the loop continues even when the body
     * returns early.
     */
    private Runnable pollTask = new Runnable() {
        public void run() {
            pollHandler.postDelayed(this, pollIntervalMs);
            synchronized (lock) {
                String curr = getForegroundPackage();
                // A failed sample credits nothing and leaves currentPackage unchanged.
                if (curr == null) {
                    unknownCount ++;
                    if (unknownCount >= 100) unknownCount = 100;
                    return;
                }
                String appLabel = PackageUtils.getAppLabel(context, curr);
                // A package whose label comes back as "Unknown" is skipped in the same way and
                // does not become currentPackage.
                if (appLabel.equalsIgnoreCase("Unknown")) {
                    return;
                }
                // The first sample after a start or screen-on only records the package, because
                // there is no earlier sample to measure from.
                if (currentPackage != null) {
                    // Example: a on two samples in a row credits a with 2000 ms; a followed by b
                    // credits a and b with 1000 ms each.
                    if (curr.compareTo(currentPackage) == 0) {
                        addUsage(curr, pollIntervalMs);
                    } else {
                        addUsage(curr, shortIntervalMs);
                        addUsage(currentPackage, shortIntervalMs);
                    }
                }
                currentPackage = curr;
            }
        }
    };

    boolean refreshRunning = false;
    private Handler refreshHandler = new Handler();
    private Runnable refreshTask = new Runnable() {
        public void run() {
            // The save loop; it runs every refreshIntervalMs while the screen is on.
            refreshHandler.postDelayed(this, refreshIntervalMs);
            synchronized (lock) {
                saveUsage();
            }
        }
    };

    boolean notifyRunning = false;
    private Handler notifyHandler = new Handler();
    private Runnable notifyTask = new Runnable() {
        public void run() {
            // Re-renders with the cached icons (option 2) when any row is enabled.
            notifyHandler.postDelayed(this, notifyIntervalMs);
            synchronized (lock) {
                if (row0Enabled || row1Enabled || row2Enabled) {
                    refreshRowsAsync(2);
                }
            }
        }
    };

    BroadcastReceiver screenReceiver = null;
    BroadcastReceiver dateReceiver = null;

    /**
     * Screen-off stops the loops, flushes, forgets the current package so the time the screen is
     * off is never credited, and re-renders with the final totals. Screen-on resets currentDay to
     * today before restarting the loops. The map was already emptied at screen-off, so no pending
     * time is moved to the wrong day.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {

                synchronized (lock) {
                    stopTimers();
                    saveUsage();
                    currentPackage = null;
                    lastPackage = null;
                    refreshRowsAsync(2);
                }

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on!

                synchronized (lock) {
                    currentDay = DateFormat.format("yyyy_MM_dd", System.currentTimeMillis()).toString();
                    startTimers();
                }
            }
        }
    }

    /**
     * On a date change it flushes the pending time into the old day's table and moves currentDay
     * to the new day. The re-render then shows the new day's totals.
     */
    public class DateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                // Date changed!
                synchronized (lock) {
                    saveUsage();
                    refreshRowsAsync(2);
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void startForegroundNotification(RemoteViews contentView) {
        // Promotes the service to the foreground with the same id that updateNotification later
        // replaces.
        Notification noti = buildNotification(contentView);
        startForeground(NOTIFY_ID, noti);
    }

    /**
     * Reads the usage list once and fills all six slots of each enabled row from that one
     * snapshot. It is read under `lock`, so no poll or flush changes the pending time meanwhile.
     */
    public void fillRows(RemoteViews contentView, int option) {
        List<UsageEntry> usages;
        synchronized (lock) {
            usages = getUsageForDate(currentDay);
        }
        if (row0Enabled) {
            for (int c = 0; c <= 5; c++) {
                fillRow(contentView, option, usages, 0, c);
            }
        }
        if (row1Enabled) {
            for (int c = 0; c <= 5; c++) {
                fillRow(contentView, option, usages, 1, c);
            }
        }
        if (row2Enabled) {
            for (int c = 0; c <= 5; c++) {
                fillRow(contentView, option, usages, 2, c);
            }
        }
    }

    /**
     * Maps the row and position to a package slot and three view ids, then handles one of four
     * cases: the total sentinel, an empty slot, an installed package or a missing package. The row
     * must be 0 to 2 and the position 0 to 5; any other value leaves packageName null.
     */
    public void fillRow(RemoteViews contentView, int option, List<UsageEntry> usages, int row, int pos) {
        int iconId = 0, textId = 0, appLayout = 0;
        String packageName = null;
        if (row == 0) {
            if (pos == 0) {
                packageName = row0Package0;
                iconId = R.id.notif_icon_00;
                appLayout = R.id.notif_ll_00;
                textId = R.id.notif_text_00;
            } else if (pos == 1) {
                packageName = row0Package1;
                iconId = R.id.notif_icon_01;
                appLayout = R.id.notif_ll_01;
                textId = R.id.notif_text_01;
            } else if (pos == 2) {
                packageName = row0Package2;
                iconId = R.id.notif_icon_02;
                appLayout = R.id.notif_ll_02;
                textId = R.id.notif_text_02;
            } else if (pos == 3) {
                packageName = row0Package3;
                iconId = R.id.notif_icon_03;
                appLayout = R.id.notif_ll_03;
                textId = R.id.notif_text_03;
            } else if (pos == 4) {
                packageName = row0Package4;
                iconId = R.id.notif_icon_04;
                appLayout = R.id.notif_ll_04;
                textId = R.id.notif_text_04;
            } else if (pos == 5) {
                packageName = row0Package5;
                iconId = R.id.notif_icon_05;
                appLayout = R.id.notif_ll_05;
                textId = R.id.notif_text_05;
            }
        } else if (row == 1) {
            if (pos == 0) {
                packageName = row1Package0;
                iconId = R.id.notif_icon_10;
                appLayout = R.id.notif_ll_10;
                textId = R.id.notif_text_10;
            } else if (pos == 1) {
                packageName = row1Package1;
                iconId = R.id.notif_icon_11;
                appLayout = R.id.notif_ll_11;
                textId = R.id.notif_text_11;
            } else if (pos == 2) {
                packageName = row1Package2;
                iconId = R.id.notif_icon_12;
                appLayout = R.id.notif_ll_12;
                textId = R.id.notif_text_12;
            } else if (pos == 3) {
                packageName = row1Package3;
                iconId = R.id.notif_icon_13;
                appLayout = R.id.notif_ll_13;
                textId = R.id.notif_text_13;
            } else if (pos == 4) {
                packageName = row1Package4;
                iconId = R.id.notif_icon_14;
                appLayout = R.id.notif_ll_14;
                textId = R.id.notif_text_14;
            } else if (pos == 5) {
                packageName = row1Package5;
                iconId = R.id.notif_icon_15;
                appLayout = R.id.notif_ll_15;
                textId = R.id.notif_text_15;
            }
        } else if (row == 2) {
            if (pos == 0) {
                packageName = row2Package0;
                iconId = R.id.notif_icon_20;
                appLayout = R.id.notif_ll_20;
                textId = R.id.notif_text_20;
            } else if (pos == 1) {
                packageName = row2Package1;
                iconId = R.id.notif_icon_21;
                appLayout = R.id.notif_ll_21;
                textId = R.id.notif_text_21;
            } else if (pos == 2) {
                packageName = row2Package2;
                iconId = R.id.notif_icon_22;
                appLayout = R.id.notif_ll_22;
                textId = R.id.notif_text_22;
            } else if (pos == 3) {
                packageName = row2Package3;
                iconId = R.id.notif_icon_23;
                appLayout = R.id.notif_ll_23;
                textId = R.id.notif_text_23;
            } else if (pos == 4) {
                packageName = row2Package4;
                iconId = R.id.notif_icon_24;
                appLayout = R.id.notif_ll_24;
                textId = R.id.notif_text_24;
            } else if (pos == 5) {
                packageName = row2Package5;
                iconId = R.id.notif_icon_25;
                appLayout = R.id.notif_ll_25;
                textId = R.id.notif_text_25;
            }
        }

        // Total slot: it shows the all-time icon, opens this app's own launch activity, and takes
        // its time from the total row.
        if (packageName.equals("pkttotaltime.phoneusagetime.tmgr.calletor.com")) {
            if (option == 0 || option == 1) {
                Bitmap icon = BitmapUtils.getResourceIconSmall(context, R.drawable.all_time_package_icon, true);
                if(icon != null) {
                    contentView.setImageViewBitmap(iconId, icon);
                    setBitmap(row, pos, icon);
                }
            } else if (option == 2) {
                contentView.setImageViewBitmap(iconId, getBitmap(row, pos));
            }
            // Click
            Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(appLayout, pendingIntent);
            // Usage time
            if (usages != null) {
                // This loop has no break, and when no total row exists the text keeps the layout's
                // default.
                for (int i = 0; i < usages.size(); i++) {
                    UsageEntry usage = usages.get(i);
                    if (usage.getPackageName().equals(packageName)) {
                        long usagetime = usage.getTime();
                        String time = TimeFormat.formatDuration(usagetime);
                        contentView.setTextViewText(textId, time);
                        // The threshold is 3,600,000 ms: for example, 3,700,000 ms is shown in red
                        // and 3,500,000 ms in blue.
                        if (usagetime >= DateUtils.HOUR_IN_MILLIS) {
                            contentView.setTextColor(textId, Color.RED);
                        } else {
                            contentView.setTextColor(textId, Color.rgb(0, 128, 255));
                        }
                    }
                }
            }
            return;
        }

        // Empty slot: a question-mark icon, no click action, and "0m" in black.
        if (packageName.equals("")) {
            if (option == 0 || option == 1) {
                Bitmap icon = BitmapUtils.getResourceIconSmall(context, R.drawable.question_mark_icon, true);
                if(icon != null) {
                    contentView.setImageViewBitmap(iconId, icon);
                    setBitmap(row, pos, icon);
                }
            } else if (option == 2) {
                contentView.setImageViewBitmap(iconId, getBitmap(row, pos));
            }
            // No Click
            // Usage time
            contentView.setTextViewText(textId, "0m");
            contentView.setTextColor(textId, Color.BLACK);
            return;
        }

        // Installed package: its own icon, a click that launches it, and its time from the list,
        // or "0m" if it has no row for the day.
        if (PackageUtils.isPackageInstalled(context, packageName)) {
            if (option == 0 || option == 1) {
                Bitmap icon = BitmapUtils.getPackageIconSmall(context, packageName, true);
                if(icon != null) {
                    contentView.setImageViewBitmap(iconId, icon);
                    setBitmap(row, pos, icon);
                }
            } else if (option == 2) {
                contentView.setImageViewBitmap(iconId, getBitmap(row, pos));
            }
            // Click
            Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(appLayout, pendingIntent);
            // Usage time
            boolean has = false;
            if (usages != null) {
                for (int i = 0; i < usages.size(); i++) {
                    UsageEntry usage = usages.get(i);
                    if (usage.getPackageName().equals(packageName)) {
                        long usagetime = usage.getTime();
                        String time = TimeFormat.formatDuration(usagetime);
                        contentView.setTextViewText(textId, time);
                        if (usagetime >= DateUtils.HOUR_IN_MILLIS) {
                            contentView.setTextColor(textId, Color.RED);
                        } else {
                            contentView.setTextColor(textId, Color.rgb(0, 128, 255));
                        }
                        has = true;
                        break;
                    }
                }
            }
            if (!has) {
                contentView.setTextViewText(textId, "0m");
                contentView.setTextColor(textId, Color.BLACK);
            }
        } else {
            // A configured package that is not installed is drawn like an empty slot.
            if (option == 0 || option == 1) {
                Bitmap icon = BitmapUtils.getResourceIconSmall(context, R.drawable.question_mark_icon, true);
                if(icon != null) {
                    contentView.setImageViewBitmap(iconId, icon);
                    setBitmap(row, pos, icon);
                }
            } else if (option == 2) {
                contentView.setImageViewBitmap(iconId, getBitmap(row, pos));
            }
            // No Click
            // Usage time
            contentView.setTextViewText(textId, "0m");
            contentView.setTextColor(textId, Color.BLACK);
        }
    }

    /**
     * Drops the six cached icons of one row; called by buildRemoteViews for rows its layout lacks.
     */
    void clearBitmaps(int row) {
        if (row == 0) {
            row0Icon0 = null;
            row0Icon1 = null;
            row0Icon2 = null;
            row0Icon3 = null;
            row0Icon4 = null;
            row0Icon5 = null;
        } else if (row == 1) {
            row1Icon0 = null;
            row1Icon1 = null;
            row1Icon2 = null;
            row1Icon3 = null;
            row1Icon4 = null;
            row1Icon5 = null;
        } else if (row == 2) {
            row2Icon0 = null;
            row2Icon1 = null;
            row2Icon2 = null;
            row2Icon3 = null;
            row2Icon4 = null;
            row2Icon5 = null;
        }
    }

    /**
     * Stores an icon in the cache slot for the given row and position; values outside 0 to 2 and 0
     * to 5 are ignored.
     */
    void setBitmap(int row, int pos, Bitmap bitmap) {
        if (row == 0) {
            if (pos == 0) {
                row0Icon0 = bitmap;
            } else if (pos == 1) {
                row0Icon1 = bitmap;
            } else if (pos == 2) {
                row0Icon2 = bitmap;
            } else if (pos == 3) {
                row0Icon3 = bitmap;
            } else if (pos == 4) {
                row0Icon4 = bitmap;
            } else if (pos == 5) {
                row0Icon5 = bitmap;
            }
        } else if (row == 1) {
            if (pos == 0) {
                row1Icon0 = bitmap;
            } else if (pos == 1) {
                row1Icon1 = bitmap;
            } else if (pos == 2) {
                row1Icon2 = bitmap;
            } else if (pos == 3) {
                row1Icon3 = bitmap;
            } else if (pos == 4) {
                row1Icon4 = bitmap;
            } else if (pos == 5) {
                row1Icon5 = bitmap;
            }
        } else if (row == 2) {
            if (pos == 0) {
                row2Icon0 = bitmap;
            } else if (pos == 1) {
                row2Icon1 = bitmap;
            } else if (pos == 2) {
                row2Icon2 = bitmap;
            } else if (pos == 3) {
                row2Icon3 = bitmap;
            } else if (pos == 4) {
                row2Icon4 = bitmap;
            } else if (pos == 5) {
                row2Icon5 = bitmap;
            }
        }
    }

    /**
     * Returns the cached icon, or null for an empty slot or an out-of-range index; option 2 passes
     * that value straight to the view.
     */
    Bitmap getBitmap(int row, int pos) {
        if (row == 0) {
            if (pos == 0) {
                return row0Icon0;
            } else if (pos == 1) {
                return row0Icon1;
            } else if (pos == 2) {
                return row0Icon2;
            } else if (pos == 3) {
                return row0Icon3;
            } else if (pos == 4) {
                return row0Icon4;
            } else if (pos == 5) {
                return row0Icon5;
            }
        } else if (row == 1) {
            if (pos == 0) {
                return row1Icon0;
            } else if (pos == 1) {
                return row1Icon1;
            } else if (pos == 2) {
                return row1Icon2;
            } else if (pos == 3) {
                return row1Icon3;
            } else if (pos == 4) {
                return row1Icon4;
            } else if (pos == 5) {
                return row1Icon5;
            }
        } else if (row == 2) {
            if (pos == 0) {
                return row2Icon0;
            } else if (pos == 1) {
                return row2Icon1;
            } else if (pos == 2) {
                return row2Icon2;
            } else if (pos == 3) {
                return row2Icon3;
            } else if (pos == 4) {
                return row2Icon4;
            } else if (pos == 5) {
                return row2Icon5;
            }
        }
        return null;
    }

    /**
     * Adds milliseconds to the pending entry for a package, creating it on first sight. Example:
     * absent plus 2000 gives 2000, then plus 2000 gives 4000.
     */
    public void addUsage(String curr, long timeMs) {
        if (trackMode == 1) {
            UsageEntry entry = usageByPackage.get(curr);
            if (entry == null) {
                entry = new UsageEntry();
                entry.setPackageName(curr);
                entry.setTime(timeMs);
                usageByPackage.put(curr, entry);
            } else {
                entry.setTime(entry.getTime() + timeMs);
                usageByPackage.put(curr, entry);
            }
        }
    }

    /**
     * Adds the time to the package's existing row rather than overwriting it, so repeated saves
     * accumulate; the first save inserts a new row. After an insert it looks the row up again and
     * shows a short toast if the row is still missing.
     */
    public void saveUsageEntry(UsageDatabase usageDatabase, String curDay, String packageName, long timeMs) {
        UsageEntry entry = usageDatabase.findByPackage(packageName);
        if (entry == null) {
            entry = new UsageEntry();
            entry.setPackageName(packageName);
            entry.setTime(timeMs);
            usageDatabase.insertEntry(entry);
            if (usageDatabase.findByPackage(packageName) == null) {
                Toast.makeText(this, "Database insert fail !!!", Toast.LENGTH_SHORT).show();
            }
        } else {
            entry.setTime(entry.getTime() + timeMs);
            usageDatabase.updateTime(entry);
        }
    }

    /**
     * Each day has its own table named "pkt_" plus the yyyy_MM_dd day string. Each caller opens
     * and closes it around a single use.
     */
    UsageDatabase openDatabase(String curDay) {
        String tableName = "pkt_" + curDay;
        UsageDatabase usageDatabase = new UsageDatabase(this, tableName);
        // Makes sure the day's table exists before it is returned, so the first save or read of a
        // new day works.
        usageDatabase.ensureTable();
        return usageDatabase;
    }

    /**
     * Accepts null, so callers can close without checking.
     */
    void closeDatabase(UsageDatabase usageDatabase) {
        if (usageDatabase != null) {
            usageDatabase.close();
        }
    }

    /**
     * Before Lollipop it uses one legacy source. From Lollipop on it tries three sources in order
     * and returns the first package that is not null. It returns null when every source fails,
     * which pollTask counts in unknownCount.
     */
    public String getForegroundPackage() {
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            String legacyPackage = LegacyForeground.getForegroundPackageLegacy(this);
            if (legacyPackage != null)
                return legacyPackage;
        } else {
            String usageStatsPackage = PermissionUtils.getForegroundPackage(this);
            if (usageStatsPackage != null)
                return usageStatsPackage;
            String activityManagerPackage = LegacyForeground.getForegroundPackage(this);
            if (activityManagerPackage != null)
                return activityManagerPackage;
            String procPackage = ProcForeground.getForegroundPackage();
            if (procPackage != null)
                return procPackage;
        }
        return null;
    }
}
