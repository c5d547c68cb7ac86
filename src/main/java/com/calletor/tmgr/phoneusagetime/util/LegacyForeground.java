package com.calletor.tmgr.phoneusagetime.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class LegacyForeground {

    /**
     * Package of the top running task, or null when none is reported.
     */
    public static String getForegroundPackageLegacy(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) return null;
        return tasks.get(0).topActivity.getPackageName();
    }

    /**
     * Package of a running app process of foreground importance, or null when there is none.
     */
    public static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return null;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (process.pkgList != null && process.pkgList.length > 0) return process.pkgList[0];
                return process.processName;
            }
        }
        return null;
    }
}
