/*
 * Lets the user pick up to six launcher apps, plus an all-time total entry, for one of three
 * notification rows chosen by the caller through the row_number extra. onCreate reads that row,
 * loads all eighteen slot strings from shared preferences, lists the launcher packages in a grid,
 * and starts and binds SampleUpdateService. Tapping a grid item toggles its package in the current
 * row's six slots, and tapping a cell of the top strip clears that slot. Each change runs
 * saveAndNotify, which writes the preferences and asks the bound UsageService to refresh, then
 * redraws the grid and the strip. onResume reloads the preferences, so the fields mirror the
 * stored state whenever the activity comes back to the front.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import imaging.bitmap.loader.cache.util.ImageCache;
import imaging.bitmap.loader.cache.util.ImageLoader;
import imaging.bitmap.loader.cache.util.PackageIconRequest;

import com.calletor.tmgr.phoneusagetime.ForegroundListener;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.UsageService;
import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;
import com.calletor.tmgr.phoneusagetime.util.PackageUtils;
import com.calletor.tmgr.phoneusagetime.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selection as eighteen string fields addressed by row and column. The click listeners,
 * the adapter, bindRowIcon and the preference methods all read and write these fields directly.
 */
public class NotificationItemsSelectActivity extends Activity {
    /**
     * Container of the six-cell strip at the top. initViews makes it non-clickable so only its
     * cells react to taps.
     */
    View includeRow;

    /**
     * The six tappable cells of the strip. Cell index 0 to 5 maps to slot column 0 to 5 of
     * whichever row rowNumber selects.
     */
    LinearLayout cellLayout00;
    LinearLayout cellLayout01;
    LinearLayout cellLayout02;
    LinearLayout cellLayout03;
    LinearLayout cellLayout04;
    LinearLayout cellLayout05;

    /**
     * Icon views inside those cells, reused for every row. bindRowIcon fills them from the row 0,
     * 1 or 2 fields depending on its row argument.
     */
    ImageView iconView00;
    ImageView iconView01;
    ImageView iconView02;
    ImageView iconView03;
    ImageView iconView04;
    ImageView iconView05;

    /**
     * Shows packageNames through PackageAdapter, and the item position is the index into
     * packageNames.
     */
    GridView gridView;
    PackageAdapter adapter;

    /**
     * Row being edited, taken from the row_number extra in onCreate. Only the values 0, 1 and 2
     * reach a slot; with any other value the click handlers, refreshIcons and isPackageSelected
     * find no slot to act on.
     */
    int rowNumber = 0;

    /**
     * Grid data: the all-time pseudo entry at index 0, followed by each distinct launcher package.
     * initViews fills it once.
     */
    List<String> packageNames = new ArrayList<>();

    /**
     * Row enable flags. This activity only loads them, forces row 0 on when all three are off, and
     * writes them back in saveSettings.
     */
    boolean rowEnable0 = false;
    boolean rowEnable1 = false;
    boolean rowEnable2 = false;

    /**
     * Slot fields are named pkgName plus a row digit plus a column digit, so pkgName12 is row 1,
     * column 2. An empty string marks a free slot, and the grid handler fills the lowest-numbered
     * free slot first.
     */
    String pkgName00 = "";
    String pkgName01 = "";
    String pkgName02 = "";
    String pkgName03 = "";
    String pkgName04 = "";
    String pkgName05 = "";

    String pkgName10 = "";
    String pkgName11 = "";
    String pkgName12 = "";
    String pkgName13 = "";
    String pkgName14 = "";
    String pkgName15 = "";

    String pkgName20 = "";
    String pkgName21 = "";
    String pkgName22 = "";
    String pkgName23 = "";
    String pkgName24 = "";
    String pkgName25 = "";

    /**
     * Remote interface of the bound service. It is null until onServiceConnected, and
     * saveAndNotify checks it before making any remote call.
     */
    private UsageService usageService;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main thread.
     */
    private Handler handler;

    /**
     * Loads package icons for both the grid and the strip. It is configured in onCreate before
     * initViews builds the adapter.
     */
    private ImageLoader imageLoader;

    private void refreshAfterConnect() {
        handler.post(new Runnable() {

            @Override
            public void run() {
            }

        });

    }

    /**
     * Connection used by bindService in onCreate. When the connection is made, it registers
     * serviceCallback so the service can signal data updates.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the UsageService interface, and every later remote call goes
            // through this field.
            usageService = UsageService.Stub.asInterface(service);
            try {
                // Registration happens here because the interface exists only once the connection
                // is made. onDestroy removes this same listener.
                usageService.addListener(serviceCallback);
            } catch (RemoteException e) {
            }
            refreshAfterConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Listener handed to the service. Each update is routed to handleDataChanged, which posts to
     * handler.
     */
    private ForegroundListener serviceCallback = new ForegroundListener() {

        @Override
        public void onUpdate() {
            NotificationItemsSelectActivity.this.handleDataChanged();
        }
    };

    /**
     * Looks up the strip and grid views, wires the cell and grid click handlers, and builds
     * packageNames and the adapter. It must run after setContentView, and after imageLoader is
     * set, because getView uses imageLoader.
     */
    private void initViews() {
        includeRow = findViewById(R.id.include_0);

        cellLayout00 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_00);
        cellLayout01 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_01);
        cellLayout02 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_02);
        cellLayout03 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_03);
        cellLayout04 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_04);
        cellLayout05 = (LinearLayout) includeRow.findViewById(R.id.notif_ll_05);

        iconView00 = (ImageView) includeRow.findViewById(R.id.notif_icon_00);
        iconView01 = (ImageView) includeRow.findViewById(R.id.notif_icon_01);
        iconView02 = (ImageView) includeRow.findViewById(R.id.notif_icon_02);
        iconView03 = (ImageView) includeRow.findViewById(R.id.notif_icon_03);
        iconView04 = (ImageView) includeRow.findViewById(R.id.notif_icon_04);
        iconView05 = (ImageView) includeRow.findViewById(R.id.notif_icon_05);

        gridView = (GridView) findViewById(R.id.gridView);

        // The container is set non-clickable so taps land only on the six cells, each of which is
        // made clickable for the shared listener.
        includeRow.setClickable(false);

        cellLayout00.setClickable(true);
        cellLayout01.setClickable(true);
        cellLayout02.setClickable(true);
        cellLayout03.setClickable(true);
        cellLayout04.setClickable(true);
        cellLayout05.setClickable(true);

        // One listener serves all six cells. It finds the tapped cell by identity and clears that
        // column's slot in the current row; it does nothing when the slot is already empty.
        // Example: with rowNumber 1, a tap on cellLayout03 while pkgName13 holds a package empties
        // pkgName13, and the change is saved.
        View.OnClickListener singleListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean modified = false;

                if (v == cellLayout00) {
                    if (rowNumber == 0) {
                        if (!pkgName00.equals("")) {
                            pkgName00 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName10.equals("")) {
                            pkgName10 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName20.equals("")) {
                            pkgName20 = "";
                            modified = true;
                        }
                    }
                } else if (v == cellLayout01) {
                    if (rowNumber == 0) {
                        if (!pkgName01.equals("")) {
                            pkgName01 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName11.equals("")) {
                            pkgName11 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName21.equals("")) {
                            pkgName21 = "";
                            modified = true;
                        }
                    }
                } else if (v == cellLayout02) {
                    if (rowNumber == 0) {
                        if (!pkgName02.equals("")) {
                            pkgName02 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName12.equals("")) {
                            pkgName12 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName22.equals("")) {
                            pkgName22 = "";
                            modified = true;
                        }
                    }
                } else if (v == cellLayout03) {
                    if (rowNumber == 0) {
                        if (!pkgName03.equals("")) {
                            pkgName03 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName13.equals("")) {
                            pkgName13 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName23.equals("")) {
                            pkgName23 = "";
                            modified = true;
                        }
                    }
                } else if (v == cellLayout04) {
                    if (rowNumber == 0) {
                        if (!pkgName04.equals("")) {
                            pkgName04 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName14.equals("")) {
                            pkgName14 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName24.equals("")) {
                            pkgName24 = "";
                            modified = true;
                        }
                    }
                } else if (v == cellLayout05) {
                    if (rowNumber == 0) {
                        if (!pkgName05.equals("")) {
                            pkgName05 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if (!pkgName15.equals("")) {
                            pkgName15 = "";
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if (!pkgName25.equals("")) {
                            pkgName25 = "";
                            modified = true;
                        }
                    }
                }

                // Saving comes first so the service sees the new slot. The grid check marks and
                // the strip icons are then redrawn from the updated fields.
                if (modified) {
                    saveAndNotify();
                    adapter.notifyDataSetChanged();
                    refreshIcons();
                }
            }
        };

        cellLayout00.setOnClickListener(singleListener);
        cellLayout01.setOnClickListener(singleListener);
        cellLayout02.setOnClickListener(singleListener);
        cellLayout03.setOnClickListener(singleListener);
        cellLayout04.setOnClickListener(singleListener);
        cellLayout05.setOnClickListener(singleListener);

        ViewUtils.setBackground(cellLayout00, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));
        ViewUtils.setBackground(cellLayout01, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));
        ViewUtils.setBackground(cellLayout02, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));
        ViewUtils.setBackground(cellLayout03, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));
        ViewUtils.setBackground(cellLayout04, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));
        ViewUtils.setBackground(cellLayout05, ContextCompat.getDrawable(this, R.drawable.selector_notification_item));

        // Collects packages that have a launcher activity. A package with several launcher
        // activities appears in the results more than once, and the loop below filters those
        // repeats out.
        PackageManager pm = getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> mList = pm.queryIntentActivities(intent, 0);
        // Pseudo entry that stands for the all-time total, always listed first
        packageNames.add("pkttotaltime.phoneusagetime.tmgr.calletor.com");
        // The linear search keeps the first occurrence of each package and preserves the order
        // returned by queryIntentActivities. It also drops any real package whose name equals the
        // pseudo entry already at index 0.
        for (int i = 0; i < mList.size(); i++) {
            String strName = mList.get(i).activityInfo.packageName;

            boolean existed = false;

            for (int ki = 0; ki < packageNames.size(); ki++) {
                if (strName.equals(packageNames.get(ki))) {
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                packageNames.add(strName);
            }
        }

        // Created only after packageNames is complete, because getCount reads its size.
        adapter = new PackageAdapter();
        gridView.setAdapter(adapter);

        // Toggles the tapped package in the current row. The first pass clears the first slot that
        // matches the package, if any. Otherwise the second pass puts the package in the first
        // empty slot, scanning columns 0 to 5. Slots are not compacted, so a cleared middle slot
        // is reused by the next add.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes packageNames directly, matching the adapter's getItemId.
                String pkgname = packageNames.get(position);
                boolean modified = false;
                if (rowNumber == 0) {
                    if (pkgname.equals(pkgName00)) {
                        pkgName00 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName01)) {
                        pkgName01 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName02)) {
                        pkgName02 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName03)) {
                        pkgName03 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName04)) {
                        pkgName04 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName05)) {
                        pkgName05 = "";
                        modified = true;
                    }
                } else if (rowNumber == 1) {
                    if (pkgname.equals(pkgName10)) {
                        pkgName10 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName11)) {
                        pkgName11 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName12)) {
                        pkgName12 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName13)) {
                        pkgName13 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName14)) {
                        pkgName14 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName15)) {
                        pkgName15 = "";
                        modified = true;
                    }
                } else if (rowNumber == 2) {
                    if (pkgname.equals(pkgName20)) {
                        pkgName20 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName21)) {
                        pkgName21 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName22)) {
                        pkgName22 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName23)) {
                        pkgName23 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName24)) {
                        pkgName24 = "";
                        modified = true;
                    } else if (pkgname.equals(pkgName25)) {
                        pkgName25 = "";
                        modified = true;
                    }
                }

                // Add path. Example: row 0 slots hold total, A, empty, B, empty, empty and C is
                // tapped, so pkgName02 becomes C. When all six slots are full, nothing changes and
                // the toast below is shown.
                if (!modified) {
                    if (rowNumber == 0) {
                        if ("".equals(pkgName00)) {
                            pkgName00 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName01)) {
                            pkgName01 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName02)) {
                            pkgName02 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName03)) {
                            pkgName03 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName04)) {
                            pkgName04 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName05)) {
                            pkgName05 = pkgname;
                            modified = true;
                        }
                    } else if (rowNumber == 1) {
                        if ("".equals(pkgName10)) {
                            pkgName10 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName11)) {
                            pkgName11 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName12)) {
                            pkgName12 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName13)) {
                            pkgName13 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName14)) {
                            pkgName14 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName15)) {
                            pkgName15 = pkgname;
                            modified = true;
                        }
                    } else if (rowNumber == 2) {
                        if ("".equals(pkgName20)) {
                            pkgName20 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName21)) {
                            pkgName21 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName22)) {
                            pkgName22 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName23)) {
                            pkgName23 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName24)) {
                            pkgName24 = pkgname;
                            modified = true;
                        } else if ("".equals(pkgName25)) {
                            pkgName25 = pkgname;
                            modified = true;
                        }
                    }

                    if (modified) {
                        saveAndNotify();
                        adapter.notifyDataSetChanged();
                        refreshIcons();
                    } else {
                        // Reached only when the package is not selected and either the current row
                        // has no empty slot or rowNumber is outside 0 to 2.
                        Toast toast = Toast.makeText(NotificationItemsSelectActivity.this,
                                getString(R.string.NotificationItemsExceedMax), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    // Remove path. The first pass already cleared a slot, so the change is saved
                    // and shown the same way as an add.
                    saveAndNotify();
                    adapter.notifyDataSetChanged();
                    refreshIcons();
                }
            }
        });
    }

    /**
     * Posts to handler so that work triggered by serviceCallback runs on the main thread.
     */
    private void handleDataChanged() {
        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns RESULT_OK with an empty intent. No slot data travels in it, because saveAndNotify
     * already wrote every change to preferences.
     */
    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Order matters here: the row must be known and the settings loaded before initViews builds
     * the grid, because the grid's check marks depend on both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_items_select_activity);

        Bundle bundle = getIntent().getExtras();

        // A missing row_number key gives 0, which is the Bundle default for getInt.
        rowNumber = bundle.getInt("row_number");

        // Cache settings passed to addImageCache below. The memory cache share is set before they
        // are attached.
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, null);
        cacheParams.setMemoryCachePercent(0.1f);

        // Configured with a loading image and the cache above before the grid or the strip
        // requests any icon.
        imageLoader = new ImageLoader(this, 128);
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.addImageCache(null, cacheParams);

        // Fills the slot fields before initViews, so the first getView calls mark the selected
        // packages correctly.
        loadSettings();
        initViews();
        // Created after initViews but before bindService, so refreshAfterConnect and
        // handleDataChanged find it set once the connection exists.
        handler = new Handler();

        Intent intent = new Intent(this, SampleUpdateService.class);

        // Before Android O the service is started with a plain startService; from O on it is
        // started with startForegroundService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(intent);
        } else {
            startForegroundService(intent);
        }
        // Flags 0 means no BIND_AUTO_CREATE, so the bind connects to the instance started just
        // above.
        bindService(intent, serviceConnection, 0);
    }

    /**
     * Unregisters the listener and unbinds before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        try {
            // The finally makes unbindService run even if removeListener throws. The outer catch
            // absorbs errors from either call, so teardown still reaches super.onDestroy.
            try {
                usageService.removeListener(serviceCallback);
            } finally {
                unbindService(serviceConnection);
            }
        } catch (Throwable e) {

        }
        super.onDestroy();
    }

    /**
     * Reloads preferences on every return to the foreground, which discards any field values not
     * yet saved, and redraws the strip for the current row.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        refreshIcons();
    }

    /**
     * Writes all three row flags and all eighteen slots, not just the current row. Rows other than
     * rowNumber are written back with the values last loaded.
     */
    public void saveSettings() {

        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("mRowEnable_0", rowEnable0);
        editor.putBoolean("mRowEnable_1", rowEnable1);
        editor.putBoolean("mRowEnable_2", rowEnable2);

        editor.putString("mNotifiPkgName_00", pkgName00);
        editor.putString("mNotifiPkgName_01", pkgName01);
        editor.putString("mNotifiPkgName_02", pkgName02);
        editor.putString("mNotifiPkgName_03", pkgName03);
        editor.putString("mNotifiPkgName_04", pkgName04);
        editor.putString("mNotifiPkgName_05", pkgName05);

        editor.putString("mNotifiPkgName_10", pkgName10);
        editor.putString("mNotifiPkgName_11", pkgName11);
        editor.putString("mNotifiPkgName_12", pkgName12);
        editor.putString("mNotifiPkgName_13", pkgName13);
        editor.putString("mNotifiPkgName_14", pkgName14);
        editor.putString("mNotifiPkgName_15", pkgName15);

        editor.putString("mNotifiPkgName_20", pkgName20);
        editor.putString("mNotifiPkgName_21", pkgName21);
        editor.putString("mNotifiPkgName_22", pkgName22);
        editor.putString("mNotifiPkgName_23", pkgName23);
        editor.putString("mNotifiPkgName_24", pkgName24);
        editor.putString("mNotifiPkgName_25", pkgName25);

        // commit writes synchronously, so the preferences are stored before saveAndNotify goes on
        // to call requestRefresh.
        editor.commit();
    }

    /**
     * Sets row 0's flag and writes only that key, leaving the slot keys untouched. loadSettings
     * calls it when all three rows are off.
     */
    public void enableRowZero() {

        if (!rowEnable0) {
            rowEnable0 = true;
        }

        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("mRowEnable_0", rowEnable0);

        editor.commit();

    }

    /**
     * Redraws only the six strip icons for rowNumber. Values other than 0 to 2 leave the strip as
     * it was.
     */
    public void refreshIcons() {
        if (rowNumber == 0) {
            for (int i = 0; i <= 5; i++) {
                bindRowIcon(0, i);
            }
        } else if (rowNumber == 1) {
            for (int i = 0; i <= 5; i++) {
                bindRowIcon(1, i);
            }
        } else if (rowNumber == 2) {
            for (int i = 0; i <= 5; i++) {
                bindRowIcon(2, i);
            }
        }
    }

    /**
     * Pushes the current selection to the service in a fixed order: notifications off, every field
     * committed, requestRefresh(1), then notifications back on, so the service only sees the
     * finished settings. Does nothing until usageService is bound. Changes made before then stay only in
     * the fields until loadSettings in onResume replaces them.
     */
    void saveAndNotify() {
        if (usageService != null) {
            setNotifyEnabled(false);
            saveSettings();
            requestRefresh(1);
            setNotifyEnabled(true);
        }
    }

    /**
     * Reads the flags and all eighteen slots from the same preferences file and mode that
     * saveSettings writes.
     */
    public void loadSettings() {

        SharedPreferences prefs = getSharedPreferences("JK.Fantasy_Notification.ini", MODE_MULTI_PROCESS);

        rowEnable0 = prefs.getBoolean("mRowEnable_0", true);
        rowEnable1 = prefs.getBoolean("mRowEnable_1", false);
        rowEnable2 = prefs.getBoolean("mRowEnable_2", false);

        // At least one row must be enabled. With all three off, row 0 is turned on in memory and
        // also persisted.
        if (!rowEnable0 && !rowEnable1 && !rowEnable2) {
            rowEnable0 = true;
            enableRowZero();
        }

        // Column 0 of each row defaults to the all-time pseudo entry and the other columns default
        // to empty, so with no stored values each row starts with one selected entry.
        pkgName00 = prefs.getString("mNotifiPkgName_00", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        pkgName01 = prefs.getString("mNotifiPkgName_01", "");
        pkgName02 = prefs.getString("mNotifiPkgName_02", "");
        pkgName03 = prefs.getString("mNotifiPkgName_03", "");
        pkgName04 = prefs.getString("mNotifiPkgName_04", "");
        pkgName05 = prefs.getString("mNotifiPkgName_05", "");

        pkgName10 = prefs.getString("mNotifiPkgName_10", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        pkgName11 = prefs.getString("mNotifiPkgName_11", "");
        pkgName12 = prefs.getString("mNotifiPkgName_12", "");
        pkgName13 = prefs.getString("mNotifiPkgName_13", "");
        pkgName14 = prefs.getString("mNotifiPkgName_14", "");
        pkgName15 = prefs.getString("mNotifiPkgName_15", "");

        pkgName20 = prefs.getString("mNotifiPkgName_20", "pkttotaltime.phoneusagetime.tmgr.calletor.com");
        pkgName21 = prefs.getString("mNotifiPkgName_21", "");
        pkgName22 = prefs.getString("mNotifiPkgName_22", "");
        pkgName23 = prefs.getString("mNotifiPkgName_23", "");
        pkgName24 = prefs.getString("mNotifiPkgName_24", "");
        pkgName25 = prefs.getString("mNotifiPkgName_25", "");

    }

    /**
     * Maps (row, col) to one of the six shared icon views and the matching slot field, then picks
     * the image. An empty slot gets a question mark, the pseudo entry gets the built-in all-time
     * icon, and a real package gets an icon loaded by imageLoader. Example: bindRowIcon(2, 4)
     * draws pkgName24 into iconView04.
     */
    @SuppressLint("NewApi")
    public void bindRowIcon(int row, int col) {

        String mPkgname = null;
        ImageView myImage = null;

        ///////////////////// Row 0 ////////////////////////
        if (row == 0) {
            if (col == 0) {
                myImage = iconView00;
                mPkgname = pkgName00;
            } else if (col == 1) {
                myImage = iconView01;
                mPkgname = pkgName01;
            } else if (col == 2) {
                myImage = iconView02;
                mPkgname = pkgName02;
            } else if (col == 3) {
                myImage = iconView03;
                mPkgname = pkgName03;
            } else if (col == 4) {
                myImage = iconView04;
                mPkgname = pkgName04;
            } else if (col == 5) {
                myImage = iconView05;
                mPkgname = pkgName05;
            }
        } else
            ///////////////////// Row 1 ////////////////////////
            if (row == 1) {
                if (col == 0) {
                    myImage = iconView00;
                    mPkgname = pkgName10;
                } else if (col == 1) {
                    myImage = iconView01;
                    mPkgname = pkgName11;
                } else if (col == 2) {
                    myImage = iconView02;
                    mPkgname = pkgName12;
                } else if (col == 3) {
                    myImage = iconView03;
                    mPkgname = pkgName13;
                } else if (col == 4) {
                    myImage = iconView04;
                    mPkgname = pkgName14;
                } else if (col == 5) {
                    myImage = iconView05;
                    mPkgname = pkgName15;
                }
            } else
                ///////////////////// Row 2 ////////////////////////
                if (row == 2) {
                    if (col == 0) {
                        myImage = iconView00;
                        mPkgname = pkgName20;
                    } else if (col == 1) {
                        myImage = iconView01;
                        mPkgname = pkgName21;
                    } else if (col == 2) {
                        myImage = iconView02;
                        mPkgname = pkgName22;
                    } else if (col == 3) {
                        myImage = iconView03;
                        mPkgname = pkgName23;
                    } else if (col == 4) {
                        myImage = iconView04;
                        mPkgname = pkgName24;
                    } else if (col == 5) {
                        myImage = iconView05;
                        mPkgname = pkgName25;
                    }
                }

        if (mPkgname == null || mPkgname.equals("")) {
            myImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.question_mark_icon));
        } else {
            if (mPkgname.equals("pkttotaltime.phoneusagetime.tmgr.calletor.com")) {
                myImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.all_time_package_icon));
            } else {
                PackageIconRequest iconRequest = new PackageIconRequest();
                iconRequest.packageName = mPkgname;
                imageLoader.loadImage(iconRequest, myImage);
            }
        }

    }

    /**
     * Tells whether a package occupies any of the current row's six slots. getView uses the answer
     * for the check mark and the background, and rows outside 0 to 2 report false.
     */
    boolean isPackageSelected(String pkgname) {
        if (rowNumber == 0)
            return pkgname.equals(pkgName00) || pkgname.equals(pkgName01) || pkgname.equals(pkgName02)
                    || pkgname.equals(pkgName03) || pkgname.equals(pkgName04) || pkgname.equals(pkgName05);
        else if (rowNumber == 1)
            return pkgname.equals(pkgName10) || pkgname.equals(pkgName11) || pkgname.equals(pkgName12)
                    || pkgname.equals(pkgName13) || pkgname.equals(pkgName14) || pkgname.equals(pkgName15);
        else if (rowNumber == 2)
            return pkgname.equals(pkgName20) || pkgname.equals(pkgName21) || pkgname.equals(pkgName22)
                    || pkgname.equals(pkgName23) || pkgname.equals(pkgName24) || pkgname.equals(pkgName25);
        else
            return false;
    }

    /**
     * Cached child views of one grid item, stored as the item view's tag so recycled views skip
     * findViewById.
     */
    class ViewHolder {
        LinearLayout rowLayout;
        ImageView iconView;
        ImageView checkIcon;

        TextView nameView;
    }

    /**
     * Adapter over packageNames. Each getView call reads the slot fields through
     * isPackageSelected, so calling notifyDataSetChanged after a slot change refreshes the check
     * marks.
     */
    class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return packageNames.size();
        }

        /**
         * The item is the position itself. The click listener reads packageNames directly instead
         * of calling this method.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are inflated and cached only when no recycled view is offered; otherwise
            // the holder comes from the view's tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.notification_view_item, null);

                holder = new ViewHolder();
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_root);

                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.selectIcon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Because views are recycled, the branches below set the icon, name, check mark and
            // background for every position, so nothing from an earlier position survives.
            String pkgName = packageNames.get(position);

            if (pkgName.equals("pkttotaltime.phoneusagetime.tmgr.calletor.com")) {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(NotificationItemsSelectActivity.this, R.drawable.all_time_package_icon));
                holder.nameView.setText(getString(R.string.all_time));
            }else{
                PackageIconRequest iconRequest = new PackageIconRequest();
                iconRequest.packageName = pkgName;
                imageLoader.loadImage(iconRequest, holder.iconView);

                holder.nameView.setText(PackageUtils.getAppLabel(NotificationItemsSelectActivity.this, pkgName));
            }

            // Selected items get the enabled check and the selection selector background. All
            // others get the disabled check and a flat opaque grey.
            if (isPackageSelected(pkgName)) {
                ViewUtils.setBackground(holder.checkIcon, ContextCompat.getDrawable(NotificationItemsSelectActivity.this, R.drawable.check_enable));
                ViewUtils.setBackground(holder.rowLayout, ContextCompat.getDrawable(NotificationItemsSelectActivity.this, R.drawable.selector_notification_checkitem_select));
            } else {
                ViewUtils.setBackground(holder.checkIcon, ContextCompat.getDrawable(NotificationItemsSelectActivity.this, R.drawable.check_disable));
                holder.rowLayout.setBackgroundColor(0xff666666);
            }

            return convertView;
        }

    }

    /**
     * Thin wrapper over the remote call. Callers must make sure usageService is bound, as
     * saveAndNotify does. A RemoteException is printed and not rethrown.
     */
    void requestRefresh(int option) {
        try {
            usageService.requestRefresh(option);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the service's update notifications off or on. saveAndNotify brackets the save with
     * false and then true.
     */
    void setNotifyEnabled(boolean enabled) {
        try {
            usageService.setNotifyUpdates(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
