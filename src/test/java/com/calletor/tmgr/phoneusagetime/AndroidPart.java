package com.calletor.tmgr.phoneusagetime;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Android's part for the tests, as the system does it: installed apps, the service behind
 * bindService, and the notification that the service posts.
 */
public class AndroidPart {

    /** Installs pkg with its label, its icon (when given) and that many launcher activities. */
    public static void install(String pkg, CharSequence label, Drawable icon, int launchers) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        if (icon != null) pm.setApplicationIcon(pkg, icon);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < launchers; i++) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main" + i);
            pm.addActivityIfNotPresent(main);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Creates the service that the screens start and hands its binder to their bindService. */
    public static SampleUpdateService startService() {
        Application app = RuntimeEnvironment.getApplication();
        SampleUpdateService service = Robolectric.buildService(SampleUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SampleUpdateService.class), service.onBind(null));
        return service;
    }

    public static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
    }

    /** Waits for the service's refresh thread to post a notification in place of before. */
    public static Notification awaitRedraw(Notification before) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (notification() == before && System.currentTimeMillis() < end) Thread.sleep(10);
        assertNotSame(before, notification());
        return notification();
    }

    public static String slotText(Notification notification, int textId) {
        Context app = RuntimeEnvironment.getApplication();
        TextView text = notification.contentView.apply(app, new FrameLayout(app)).findViewById(textId);
        return text.getText().toString();
    }
}
