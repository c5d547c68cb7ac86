package com.calletor.tmgr.phoneusagetime.util;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class ConfigUtils {

    /**
     * Whether this app's notifications are enabled; before API 24 there is no switch to read, so
     * they count as enabled.
     */
    public static boolean isNotifyEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled();
    }
}
