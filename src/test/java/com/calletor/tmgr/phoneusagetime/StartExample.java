/*
 * Boots the whole app under Robolectric and prints the main screen. It registers a freshly created
 * SampleUpdateService as the target of bindService, resolves the launcher activity from the
 * package's own launch intent, and brings that activity up. It then drains the main looper and
 * renders each list row to print its name and time.
 */
package com.calletor.tmgr.phoneusagetime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric hosts the app. It does Android's part (creates the service
 * that MainActivity starts and hands its binder to bindService), starts the manifest's launcher
 * activity and prints the main screen's rows. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SampleUpdateService service = Robolectric.buildService(SampleUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SampleUpdateService.class), service.onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launch intent, so the launcher is looked up
        // rather than named in code.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This runs work queued on the main looper, such as the list load, before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.lv_pkt);
        System.out.println("Main screen rows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.row_appName);
            TextView time0 = row.findViewById(R.id.row_timeInfo0);
            TextView time1 = row.findViewById(R.id.row_timeInfo1);
            // trim drops the leading gap when the hours part is empty, so a one-minute row prints
            // as 1m 0s.
            System.out.println("  " + name.getText() + "  " + (time0.getText() + " " + time1.getText()).trim());
        }
    }
}
