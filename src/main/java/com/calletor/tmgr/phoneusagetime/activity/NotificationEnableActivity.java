/*
 * Lets the user choose which of up to three rows of six app icons are enabled, and shows the icon
 * chosen for each slot. All of this is kept in the multi-process preferences file
 * JK.Fantasy_Notification.ini. onCreate loads and rewrites the file, builds the views from the
 * loaded fields, then starts SampleUpdateService and binds to it; once connected, the UsageService
 * binder is stored in remoteService and this activity registers a listener. Checkbox clicks copy
 * the boxes into the rowEnabled fields, and syncToService then commits the file and asks the
 * service to refresh. Row taps open NotificationItemsSelectActivity, and onResume rereads the file
 * and redraws every icon, clearing and re-saving slots whose app is no longer installed.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.ForegroundListener;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.UsageService;
import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;
import com.calletor.tmgr.phoneusagetime.util.MemoryUtils;
import com.calletor.tmgr.phoneusagetime.util.PackageUtils;

/**
 * Slot state is kept in flat fields, not arrays: for row r and column c, packageNameRC, rowRIconC
 * and the preference key mNotifiPkgName_RC all refer to the same slot, and updateRowIcon maps (r,
 * c) onto them by hand.
 */
public class NotificationEnableActivity extends Activity {

    /**
     * Only rows 1 and 2 have container fields because initViews may hide them; row 0 is always
     * shown.
     */
    LinearLayout row1Layout;
    LinearLayout row2Layout;

    /**
     * The checkboxes hold the live on/off state. saveCheckStates copies them into rowEnabled0..2,
     * and areAllRowsDisabled reads them directly.
     */
    CheckBox row0CheckBox;
    CheckBox row1CheckBox;
    CheckBox row2CheckBox;

    /**
     * Each row uses the same included layout, so its icons are found inside the include by the
     * shared ids notif_icon_00..05; that is why initViews suppresses the CutPasteId lint check.
     */
    View row0Include;
    View row1Include;
    View row2Include;

    ImageView row0Icon0;
    ImageView row0Icon1;
    ImageView row0Icon2;
    ImageView row0Icon3;
    ImageView row0Icon4;
    ImageView row0Icon5;
    ImageView row1Icon0;
    ImageView row1Icon1;
    ImageView row1Icon2;
    ImageView row1Icon3;
    ImageView row1Icon4;
    ImageView row1Icon5;
    ImageView row2Icon0;
    ImageView row2Icon1;
    ImageView row2Icon2;
    ImageView row2Icon3;
    ImageView row2Icon4;
    ImageView row2Icon5;

    /**
     * Mirrors the mRowEnable_N keys. loadPreferences overwrites them in onCreate, so these initial
     * false values only matter before that call.
     */
    boolean rowEnabled0 = false;
    boolean rowEnabled1 = false;
    boolean rowEnabled2 = false;

    /**
     * An empty string means an empty slot and is drawn as the question-mark icon. loadPreferences
     * replaces these values, defaulting column 0 of each row to the fixed identifier that
     * updateRowIcon draws as all_time_package_icon.
     */
    String packageName00 = "";
    String packageName01 = "";
    String packageName02 = "";
    String packageName03 = "";
    String packageName04 = "";
    String packageName05 = "";
    String packageName10 = "";
    String packageName11 = "";
    String packageName12 = "";
    String packageName13 = "";
    String packageName14 = "";
    String packageName15 = "";
    String packageName20 = "";
    String packageName21 = "";
    String packageName22 = "";
    String packageName23 = "";
    String packageName24 = "";
    String packageName25 = "";

    /**
     * An on-screen TextView used in place of a system Toast: showStatusToast sets its text and
     * clearToastRunnable empties it 2000 ms later.
     */
    TextView toastText;
    /**
     * Created during field initialization, which runs on the UI thread when the activity is
     * instantiated, so clearToastRunnable also runs on the UI thread.
     */
    Handler handler = new Handler();
    private final Runnable clearToastRunnable = new Runnable() {
        @Override
        public void run() {
            toastText.setText("");
            // Also drops any other queued copy of this runnable, so one clear leaves nothing
            // pending.
            handler.removeCallbacks(clearToastRunnable);
        }
    };

    /**
     * Null until onServiceConnected runs. syncToService checks for null, while requestRefresh and
     * setRemoteEnabled assume it is already set.
     */
    private UsageService remoteService;

    /**
     * Assigned in onCreate. Connection and listener callbacks can only start after bindService in
     * onCreate, so it is set before onServiceUpdated or postRefresh post to it.
     */
    private Handler mainHandler;
    /**
     * Set by updateRowIcon when it clears a slot for an uninstalled app. refreshIcons resets it
     * before and after its pass and syncs once if any slot changed.
     */
    boolean needsRefresh = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // asInterface returns either the local object or a proxy for the binder, so calls
            // through remoteService are declared to throw RemoteException.
            remoteService = UsageService.Stub.asInterface(iBinder);
            try {
                // If registering fails, the exception is swallowed: the activity gets no onUpdate
                // calls, but remoteService is still kept and postRefresh still runs.
                remoteService.addListener(serviceCallback);
            } catch (RemoteException ignored) {}
            postRefresh();
        }

        // remoteService keeps its last value here, so later calls through it go to a dead binder,
        // and requestRefresh or setRemoteEnabled print the resulting RemoteException.
        @Override public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    /**
     * Registered in onServiceConnected and removed in onDestroy. It does not touch views itself
     * but forwards to onServiceUpdated, which posts to mainHandler.
     */
    private final ForegroundListener serviceCallback = new ForegroundListener() {
        @Override
        public void onUpdate() {
            NotificationEnableActivity.this.onServiceUpdated();
        }
    };

    /**
     * Must run after setContentView and loadPreferences, because it looks up views in the inflated
     * layout and sets the checkboxes from rowEnabled0..2.
     */
    @SuppressLint("CutPasteId")
    private void initViews() {
        row1Layout = findViewById(R.id.ll_1);
        row2Layout = findViewById(R.id.ll_2);
        row0CheckBox = findViewById(R.id.cb_0);
        row1CheckBox = findViewById(R.id.cb_1);
        row2CheckBox = findViewById(R.id.cb_2);
        row0Include = findViewById(R.id.include_0);
        row1Include = findViewById(R.id.include_1);
        row2Include = findViewById(R.id.include_2);
        row0Icon0 = row0Include.findViewById(R.id.notif_icon_00);
        row0Icon1 = row0Include.findViewById(R.id.notif_icon_01);
        row0Icon2 = row0Include.findViewById(R.id.notif_icon_02);
        row0Icon3 = row0Include.findViewById(R.id.notif_icon_03);
        row0Icon4 = row0Include.findViewById(R.id.notif_icon_04);
        row0Icon5 = row0Include.findViewById(R.id.notif_icon_05);
        row1Icon0 = row1Include.findViewById(R.id.notif_icon_00);
        row1Icon1 = row1Include.findViewById(R.id.notif_icon_01);
        row1Icon2 = row1Include.findViewById(R.id.notif_icon_02);
        row1Icon3 = row1Include.findViewById(R.id.notif_icon_03);
        row1Icon4 = row1Include.findViewById(R.id.notif_icon_04);
        row1Icon5 = row1Include.findViewById(R.id.notif_icon_05);
        row2Icon0 = row2Include.findViewById(R.id.notif_icon_00);
        row2Icon1 = row2Include.findViewById(R.id.notif_icon_01);
        row2Icon2 = row2Include.findViewById(R.id.notif_icon_02);
        row2Icon3 = row2Include.findViewById(R.id.notif_icon_03);
        row2Icon4 = row2Include.findViewById(R.id.notif_icon_04);
        row2Icon5 = row2Include.findViewById(R.id.notif_icon_05);

        toastText = findViewById(R.id.tv_toast);

        // hide the 2nd / 3rd rows on older systems, and the 3rd row on low-memory devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            row1Layout.setVisibility(View.GONE);
            row2Layout.setVisibility(View.GONE);
        } else if ((MemoryUtils.getMaxHeapMb() <= 127)) {
            // Hiding is visual only: the row 2 checkbox keeps its state and still counts in
            // areAllRowsDisabled, and on these devices refreshIcons still loads row 2's icons.
            row2Layout.setVisibility(View.GONE);
        }

        // set starting checkbox states
        if (rowEnabled0) { row0CheckBox.setChecked(true); } else { row0CheckBox.setChecked(false); }
        if (rowEnabled1) { row1CheckBox.setChecked(true); } else { row1CheckBox.setChecked(false); }
        if (rowEnabled2) { row2CheckBox.setChecked(true); } else { row2CheckBox.setChecked(false); }

        // checkbox click listeners
        row0CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, the CheckBox has already toggled itself. Example: only
                // row 0 is checked and the user taps it, so all three are now unchecked; it is
                // re-checked, and nothing is saved or sent, so at least one row stays enabled.
                if (areAllRowsDisabled()) {
                    row0CheckBox.setChecked(true);
                } else {
                    // Order matters: saveCheckStates updates the fields that syncToService commits
                    // and that showStatusToast reads.
                    saveCheckStates();
                    syncToService();
                    showStatusToast();
                }
            }
        });
        row1CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areAllRowsDisabled()) {
                    row1CheckBox.setChecked(true);
                } else {
                    saveCheckStates();
                    syncToService();
                    showStatusToast();
                }
            }
        });
        row2CheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (areAllRowsDisabled()) {
                    row2CheckBox.setChecked(true);
                } else {
                    saveCheckStates();
                    syncToService();
                    showStatusToast();
                }
            }
        });

        // row click listeners open the item selection for that row
        row0Include.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row number reaches NotificationItemsSelectActivity as the int extra
                // row_number. Request code 100 is never checked in onActivityResult.
                Intent intent = new Intent(NotificationEnableActivity.this, NotificationItemsSelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("row_number", 0);
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
            }
        });
        row1Include.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationEnableActivity.this, NotificationItemsSelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("row_number", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
            }
        });
        row2Include.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationEnableActivity.this, NotificationItemsSelectActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("row_number", 2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Draws each shown slot's icon from the packageName fields and saves any slots that
     * updateRowIcon cleared. Example: if the app in packageName13 was uninstalled, that slot
     * becomes empty and shows the question mark, needsRefresh becomes true, and syncToService
     * commits mNotifiPkgName_13 as empty. If the service is not bound yet, the clear stays in
     * memory only, and the next onResume reloads the old name and clears it again.
     */
    public void refreshIcons() {
        needsRefresh = false;

        // Older systems show 1 row of notification icons, newer systems 3 rows
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean only row 0 is checked, so stale entries in rows 1 and 2 are
            // neither cleared nor saved.
            for (int col = 0; col <= 5; col++) updateRowIcon(0, col);
        } else {
            for (int row = 0; row <= 2; row++)
                for (int col = 0; col <= 5; col++)
                    updateRowIcon(row, col);
        }

        // A single sync after the loop, rather than one per cleared slot, so the service is
        // disabled and refreshed at most once per pass.
        if (needsRefresh) syncToService();

        needsRefresh = false;
    }

    /**
     * Copies the three checkboxes into rowEnabled0..2 without writing the file. The values reach
     * the file only when savePreferences runs, which happens through syncToService once the
     * service is bound.
     */
    public void saveCheckStates() {
        if (row0CheckBox.isChecked()) { rowEnabled0 = true; } else { rowEnabled0 = false;}
        if (row1CheckBox.isChecked()) { rowEnabled1 = true; } else { rowEnabled1 = false;}
        if (row2CheckBox.isChecked()) { rowEnabled2 = true; } else { rowEnabled2 = false;}
    }

    /**
     * Does nothing until the service connection has delivered remoteService, so a checkbox click
     * before binding only updates the fields and shows the status text; nothing is written to the
     * preferences file. Once bound, the steps run in this order: disable, commit the preferences,
     * call requestRefresh(0), re-enable. Because commit() is synchronous, the file already holds
     * the new values when setRemoteEnabled(true) is sent.
     */
    void syncToService() {
        if (remoteService != null) {
            setRemoteEnabled(false);
            savePreferences();
            requestRefresh(0);
            setRemoteEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title bar
        setContentView(R.layout.notification_enable_activity);
        // Loading must come before initViews, which sets the checkboxes from the loaded rowEnabled
        // fields.
        loadPreferences();
        savePreferences(); // writes the loaded values, creating the file if it did not exist yet
        initViews();
        mainHandler = new Handler(); // created on the UI thread

        Intent intent = new Intent(NotificationEnableActivity.this, SampleUpdateService.class);
        // From Android O, starting a service from the background is restricted, so
        // startForegroundService is used; that requires the service to call startForeground
        // shortly after it starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
        // Flags 0 omit BIND_AUTO_CREATE, so this bind connects to the service started just above
        // and does not create the service itself.
        bindService(intent, serviceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending clear from touching toastText after the activity is gone.
        handler.removeCallbacks(clearToastRunnable);
        // Throwable is caught broadly because remoteService is still null if the connection never
        // arrived. The connection is unbound even then.
        try {
            try {
                remoteService.removeListener(serviceCallback);
            } finally {
                unbindService(serviceConnection);
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the file each time the activity returns to the front, including after
        // NotificationItemsSelectActivity closes, so refreshIcons draws the latest slot choices.
        loadPreferences();
        refreshIcons();
    }

    /**
     * Reads the checkbox widgets, not the rowEnabled fields, so it sees a click before
     * saveCheckStates runs. It returns true only when all three boxes are unchecked, hidden rows
     * included.
     */
    public boolean areAllRowsDisabled() {
        boolean returnBoolean = false;
        if (!row0CheckBox.isChecked() && !row1CheckBox.isChecked() && !row2CheckBox.isChecked()) {
            returnBoolean = true;
        }
        return returnBoolean;
    }

    /**
     * Writes all 21 values: 3 row flags and 18 slot names, with key suffixes giving row then
     * column. commit() is synchronous, so the file is complete when the call returns, and
     * MODE_MULTI_PROCESS makes a later open in another process reload the changed file.
     */
    public void savePreferences() {
        android.content.SharedPreferences write_share = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);
        android.content.SharedPreferences.Editor share_edit = write_share.edit();
        share_edit.putBoolean("mRowEnable_0", rowEnabled0);
        share_edit.putBoolean("mRowEnable_1", rowEnabled1);
        share_edit.putBoolean("mRowEnable_2", rowEnabled2);
        share_edit.putString("mNotifiPkgName_00", packageName00);
        share_edit.putString("mNotifiPkgName_01", packageName01);
        share_edit.putString("mNotifiPkgName_02", packageName02);
        share_edit.putString("mNotifiPkgName_03", packageName03);
        share_edit.putString("mNotifiPkgName_04", packageName04);
        share_edit.putString("mNotifiPkgName_05", packageName05);
        share_edit.putString("mNotifiPkgName_10", packageName10);
        share_edit.putString("mNotifiPkgName_11", packageName11);
        share_edit.putString("mNotifiPkgName_12", packageName12);
        share_edit.putString("mNotifiPkgName_13", packageName13);
        share_edit.putString("mNotifiPkgName_14", packageName14);
        share_edit.putString("mNotifiPkgName_15", packageName15);
        share_edit.putString("mNotifiPkgName_20", packageName20);
        share_edit.putString("mNotifiPkgName_21", packageName21);
        share_edit.putString("mNotifiPkgName_22", packageName22);
        share_edit.putString("mNotifiPkgName_23", packageName23);
        share_edit.putString("mNotifiPkgName_24", packageName24);
        share_edit.putString("mNotifiPkgName_25", packageName25);
        share_edit.commit();
    }

    /**
     * Writes only mRowEnable_0 and leaves every other key as it is. loadPreferences calls it when
     * all three flags read false, so the next load finds row 0 enabled.
     */
    public void savePrimaryRowEnabled() {
        // force the first row to be enabled and store it
        if (!rowEnabled0) rowEnabled0 = true;

        android.content.SharedPreferences write_share = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);
        android.content.SharedPreferences.Editor share_edit = write_share.edit();
        share_edit.putBoolean("mRowEnable_0", rowEnabled0);
        share_edit.commit();
    }

    public void showStatusToast() {
        // Chooses between the removed and updated messages from the rowEnabled fields, not the
        // checkboxes, so saveCheckStates must run first.
        if (!rowEnabled0 && !rowEnabled1 && !rowEnabled2) {
            toastText.setText(getString(R.string.NotificationBar_BarRemoved));
            handler.removeCallbacks(clearToastRunnable); // start over if this button was pushed while a previous message was still being shown
            handler.postDelayed(clearToastRunnable, 2000);
        } else {
            toastText.setText(getString(R.string.NotificationBar_BarUpdated));
            handler.removeCallbacks(clearToastRunnable); // start over if this button was pushed while a previous message was still being shown
            handler.postDelayed(clearToastRunnable, 2000);
        }
    }

    /**
     * The defaults are row 0 on, rows 1 and 2 off, column 0 of each row set to the all-time
     * identifier, and every other slot empty. Example: when the file does not exist yet, onCreate
     * loads exactly these values and its savePreferences call writes them out.
     */
    public void loadPreferences() {
        android.content.SharedPreferences read_share = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);
        rowEnabled0 = read_share.getBoolean("mRowEnable_0", true);
        rowEnabled1 = read_share.getBoolean("mRowEnable_1", false);
        rowEnabled2 = read_share.getBoolean("mRowEnable_2", false);
        // if all rows are disabled, default to first row and save it
        if (!rowEnabled0 && !rowEnabled1 && !rowEnabled2) {
            rowEnabled0 = true;
            // rowEnabled0 was already set to true on the line above, so the call only stores it.
            savePrimaryRowEnabled();
        }
        packageName00 = read_share.getString("mNotifiPkgName_00", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        packageName01 = read_share.getString("mNotifiPkgName_01", "");
        packageName02 = read_share.getString("mNotifiPkgName_02", "");
        packageName03 = read_share.getString("mNotifiPkgName_03", "");
        packageName04 = read_share.getString("mNotifiPkgName_04", "");
        packageName05 = read_share.getString("mNotifiPkgName_05", "");
        packageName10 = read_share.getString("mNotifiPkgName_10", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        packageName11 = read_share.getString("mNotifiPkgName_11", "");
        packageName12 = read_share.getString("mNotifiPkgName_12", "");
        packageName13 = read_share.getString("mNotifiPkgName_13", "");
        packageName14 = read_share.getString("mNotifiPkgName_14", "");
        packageName15 = read_share.getString("mNotifiPkgName_15", "");
        packageName20 = read_share.getString("mNotifiPkgName_20", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        packageName21 = read_share.getString("mNotifiPkgName_21", "");
        packageName22 = read_share.getString("mNotifiPkgName_22", "");
        packageName23 = read_share.getString("mNotifiPkgName_23", "");
        packageName24 = read_share.getString("mNotifiPkgName_24", "");
        packageName25 = read_share.getString("mNotifiPkgName_25", "");
    }

    @SuppressLint("NewApi")
    public void updateRowIcon(int row, int col) {
        String packageName = null;
        ImageView imView = null;
        if (row == 0) {
            if (col == 0) { packageName = packageName00; imView = row0Icon0; }
            else if (col == 1) { packageName = packageName01; imView = row0Icon1; }
            else if (col == 2) { packageName = packageName02; imView = row0Icon2; }
            else if (col == 3) { packageName = packageName03; imView = row0Icon3; }
            else if (col == 4) { packageName = packageName04; imView = row0Icon4; }
            else if (col == 5) { packageName = packageName05; imView = row0Icon5; }
        } else if (row == 1) {
            if (col == 0) { packageName = packageName10; imView = row1Icon0; }
            else if (col == 1) { packageName = packageName11; imView = row1Icon1; }
            else if (col == 2) { packageName = packageName12; imView = row1Icon2; }
            else if (col == 3) { packageName = packageName13; imView = row1Icon3; }
            else if (col == 4) { packageName = packageName14; imView = row1Icon4; }
            else if (col == 5) { packageName = packageName15; imView = row1Icon5; }
        } else if (row == 2){
            if (col == 0) { packageName = packageName20; imView = row2Icon0; }
            else if (col == 1) { packageName = packageName21; imView = row2Icon1; }
            else if (col == 2) { packageName = packageName22; imView = row2Icon2; }
            else if (col == 3) { packageName = packageName23; imView = row2Icon3; }
            else if (col == 4) { packageName = packageName24; imView = row2Icon4; }
            else if (col == 5) { packageName = packageName25; imView = row2Icon5; }
        }

        if (packageName == null || packageName.equals("")) {
            imView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.question_mark_icon));
            return;
        }

        // This entry gets its own icon and returns before the installation check, so it is never
        // cleared.
        if (packageName.equals("pkttotaltime.phoneusagetime.tmgr.calletor.com")) {
            imView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.all_time_package_icon));
            return;
        }

        // clear entries whose package is no longer installed
        if (!PackageUtils.isPackageInstalled(this, packageName)) {
            // Both the field and the local copy are emptied: the field so that refreshIcons can
            // save the change, and the local copy so that the final step below draws the question
            // mark.
            if (row == 0) {
                if (col == 0) {
                    packageName00 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 1) {
                    packageName01 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 2) {
                    packageName02 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 3) {
                    packageName03 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 4) {
                    packageName04 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 5) {
                    packageName05 = "";
                    packageName = "";
                    needsRefresh = true;
                }
            } else if (row == 1) {
                if (col == 0) {
                    packageName10 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 1) {
                    packageName11 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 2) {
                    packageName12 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 3) {
                    packageName13 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 4) {
                    packageName14 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 5) {
                    packageName15 = "";
                    packageName = "";
                    needsRefresh = true;
                }
            } else if (row == 2){
                if (col == 0) {
                    packageName20 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 1) {
                    packageName21 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 2) {
                    packageName22 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 3) {
                    packageName23 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 4) {
                    packageName24 = "";
                    packageName = "";
                    needsRefresh = true;
                } else if (col == 5) {
                    packageName25 = "";
                    packageName = "";
                    needsRefresh = true;
                }
            }
        }

        // Reached both for installed apps and for slots just cleared above.
        if (packageName == null || packageName.equals("")) {
            imView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.question_mark_icon));
        } else {
            Drawable icon = PackageUtils.getAppIcon(this, packageName);
            // getAppIcon can return null, so the question mark is used as the fallback.
            if (icon == null) icon = ContextCompat.getDrawable(this, R.drawable.question_mark_icon);
            imView.setImageDrawable(icon);
        }
    }

    // remote related below
    private void onServiceUpdated() {
        // Moves the service's update notice onto the UI thread through mainHandler; the posted
        // Runnable has an empty body, so no view changes.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void postRefresh() {
        // Called from onServiceConnected; like onServiceUpdated, it posts a Runnable with an empty
        // body to mainHandler.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Only called from syncToService, after its null check, and 0 is the only option passed in
     * this activity. A RemoteException is printed, and the sync sequence continues.
     */
    void requestRefresh(int option) {
        try {
            remoteService.requestRefresh(option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps setNotifyUpdates: syncToService calls it with false before committing the file and
     * with true afterwards, and a failure is printed rather than stopping that sequence.
     */
    void setRemoteEnabled(boolean enabled) {
        try {
            remoteService.setNotifyUpdates(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
