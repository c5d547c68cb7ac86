package com.calletor.tmgr.phoneusagetime.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.text.format.DateUtils;

public class PermissionUtils {

    /**
     * True when the usage-stats app-op is not allowed for this app.
     */
    @SuppressLint("NewApi")
    public static boolean isUsageAccessDenied(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode != AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Package of the latest move to the foreground among the last hour's usage events, or null
     * when there is none.
     */
    @SuppressLint("NewApi")
    public static String getForegroundPackage(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - DateUtils.HOUR_IN_MILLIS, now);
        if (events == null) return null;
        String ret = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                ret = event.getPackageName();
            }
        }
        return ret;
    }
}
