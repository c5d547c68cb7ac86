/*
 * Restarts SampleUpdateService whenever this receiver gets any broadcast; the intent's action is
 * not checked.
 */
package com.calletor.tmgr.phoneusagetime.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;

public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent svc = new Intent(context, SampleUpdateService.class);

        // From API 26 background service starts are restricted, so startForegroundService is used
        // on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(svc);
        } else {
            context.startForegroundService(svc);
        }
    }
}
