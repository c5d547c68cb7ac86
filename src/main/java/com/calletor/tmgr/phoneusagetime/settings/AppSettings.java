/*
 * Holds app preferences in public fields and copies them to and from several SharedPreferences
 * files opened in multi-process mode. setContext must be called before any load or save method,
 * because each one reads the context field. Load methods copy stored values into the fields and
 * fall back to defaults when a key is missing. Save methods write fields back with synchronous
 * commits. When loading finds all three notification rows off, row 0 is turned on and saved.
 */
package com.calletor.tmgr.phoneusagetime.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.calletor.tmgr.phoneusagetime.activity.MainActivity;

public class AppSettings {

    Context context;

    public int playRatingFlag = 0;
    public int shareAppFlag = 0;

    public int appUsedCount = 1;
    public boolean systemPermissionDlgDontShow = false;

    public boolean notificationRow0Enabled = false;
    public boolean notificationRow1Enabled = false;
    public boolean notificationRow2Enabled = false;
    public boolean hopeNotificationDlgDontShow = false;

    public AppSettings() {

    }

    public void setContext(MainActivity mainActivity) {
        context = mainActivity;
    }


    public void initBasicFramework() {
        SharedPreferences settings = context.getSharedPreferences("JK.FANTASY_BasicFramework_V1.0.0.ini", Context.MODE_MULTI_PROCESS);
    }

    public void flushBasicFramework() {
        SharedPreferences settings = context.getSharedPreferences("JK.FANTASY_BasicFramework_V1.0.0.ini", Context.MODE_MULTI_PROCESS);
        settings.edit().commit();
    }

    public void loadPlayRatingState() {
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_PlayRating.ini", Context.MODE_MULTI_PROCESS);
        playRatingFlag = settings.getInt("play_rating_flag", 0);
        shareAppFlag = settings.getInt("share_app_flag", 0);
    }

    public void loadCecState() {
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.0.6.ini", Context.MODE_MULTI_PROCESS);

        appUsedCount = settings.getInt("app_used_count", 1);
        systemPermissionDlgDontShow = settings.getBoolean("system_permission_dlg_dont_show", false);
    }

    public void saveCecState() {
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.0.6.ini", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        // Stores the count plus one without changing the field, so loading 3 and then saving
        // writes 4 while the field stays 3.
        editor.putInt("app_used_count", appUsedCount + 1);
        editor.putBoolean("system_permission_dlg_dont_show", systemPermissionDlgDontShow);
        editor.commit();
    }


    public void loadNotificationState() {
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_MULTI_PROCESS);

        // Row 0 defaults to enabled when its key was never written, while rows 1 and 2 default to
        // disabled.
        notificationRow0Enabled = settings.getBoolean("mRowEnable_0", true);
        notificationRow1Enabled = settings.getBoolean("mRowEnable_1", false);
        notificationRow2Enabled = settings.getBoolean("mRowEnable_2", false);

        if (notificationRow0Enabled == false && notificationRow1Enabled == false && notificationRow2Enabled == false) {
            notificationRow0Enabled = true;
            saveNotificationRow0();
        }

        hopeNotificationDlgDontShow = settings.getBoolean("m_hope_notificationbar_dlg_dont_show", false);
    }


    /**
     * Writes only the dialog flag; of the row states, only row 0 is ever written, by
     * saveNotificationRow0.
     */
    public void saveNotificationState() {
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("m_hope_notificationbar_dlg_dont_show", hopeNotificationDlgDontShow);
        editor.commit();
    }

    /**
     * Forces row 0 on before writing, so this always stores true for mRowEnable_0.
     */
    public void saveNotificationRow0() {
        if (notificationRow0Enabled == false)
            notificationRow0Enabled = true;
        SharedPreferences settings = context.getSharedPreferences("JK.Fantasy_Notification.ini", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("mRowEnable_0", notificationRow0Enabled);
        editor.commit();
    }

}
