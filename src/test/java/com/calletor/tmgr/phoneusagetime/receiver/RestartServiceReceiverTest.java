/*
 * Checks that a boot-completed broadcast makes the app's receiver start the usage sampling
 * service.
 */
package com.calletor.tmgr.phoneusagetime.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartServiceReceiverTest {

    @Test
    public void boot_completed_starts_the_service() {
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleUpdateService.class.getName(), started.getComponent().getClassName());
    }
}
