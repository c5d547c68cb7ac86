/*
 * Shows how long each app was used over a date range picked in a spinner, as a list sorted by
 * time. onCreate builds the views, starts SampleUpdateService and binds to it. When the binder
 * arrives, serviceConnection registers a listener and calls reloadAfterConnect, which posts
 * loadUsageForRange and reloadUsage to the UI thread. loadUsageForRange turns the spinner position
 * into day keys, opens one per-day UsageDatabase at a time, merges rows by package name into
 * appUsageList and hands that same list to AppUsageAdapter. usageService stays null until the bind
 * completes, so the paths that use it check it first; onResume also chooses between the
 * usage-access dialog and the notification-bar prompt.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.AppConfig;
import com.calletor.tmgr.phoneusagetime.ForegroundListener;
import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.UsageService;
import com.calletor.tmgr.phoneusagetime.ads.AdLoader;
import com.calletor.tmgr.phoneusagetime.adapter.AppUsageAdapter;
import com.calletor.tmgr.phoneusagetime.data.UsageDatabase;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;
import com.calletor.tmgr.phoneusagetime.settings.AppSettings;
import com.calletor.tmgr.phoneusagetime.service.SampleUpdateService;
import com.calletor.tmgr.phoneusagetime.store.StoreType;
import com.calletor.tmgr.phoneusagetime.util.ConfigUtils;
import com.calletor.tmgr.phoneusagetime.util.PackageUtils;
import com.calletor.tmgr.phoneusagetime.util.PermissionUtils;

import imaging.bitmap.loader.cache.util.ImageCache;
import imaging.bitmap.loader.cache.util.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state shared by the service and database code (usageService, handler, usageDatabase,
 * lastRangeType, keepDatabaseOpen) is declared near the end of the class, after the methods that
 * use it.
 */
public class MainActivity extends AppCompatActivity
{
    //--------------------------------------------------------
    // about device
    //--------------------------------------------------------
    final String model = Build.MODEL;
    final String manufacturer = Build.MANUFACTURER;
    /**
     * Read by the store-link menu item to choose the launch flags for the StoreType.SAMSUNG deep
     * link.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;

    //--------------------------------------------------------
    // common info
    //--------------------------------------------------------
    long lastRefreshTime = 0;

    //--------------------------------------------------------
    // day count
    //--------------------------------------------------------
    public int currentWeekDayCount = 7;
    /**
     * Each day count records how many day keys the last load of its range produced, and
     * loadUsageForRange overwrites the matching field. For example, a current-week load on a
     * Wednesday sets currentWeekDayCount to 4.
     */
    public int last7DayCount = 7;
    public int lastWeekDayCount = 7;
    public int monthDayCount = 30;
    public int last30DayCount = 30;
    /**
     * Set by the last-month branch to the length of the previous month, for example 28 or 31.
     */
    public int maxMonthDayCount = 30;

    //--------------------------------------------------------
    // application usage time list
    //--------------------------------------------------------
    List<UsageEntry> appUsageList = new ArrayList<UsageEntry>();
    Map<String, UsageEntry> packageNameCache = new HashMap<String, UsageEntry>();

    //--------------------------------------------------------
    // adapter
    //--------------------------------------------------------
    AppUsageAdapter appUsageAdapter = null;

    //--------------------------------------------------------
    // menu
    //--------------------------------------------------------
    boolean marketAvailable = false;

    //--------------------------------------------------------
    // about dialog
    //--------------------------------------------------------
    Dialog aboutDialog = null;
    /**
     * Held so showPermissionDialog can close a dialog left by an earlier onResume, and so
     * onDestroy can dismiss it before the activity's window goes away.
     */
    Dialog permissionDialog = null;

    //--------------------------------------------------------
    // views
    //--------------------------------------------------------
    ImageLoader imageLoader;                         // loads app icons for the list
    AdLoader adManager = new AdLoader();             // ads

    public LinearLayout adLayout;                           // ad banner container
    Button appIconButton;
    public Spinner dateRangeSpinner;
    Button refreshButton;
    Button optionButton;
    ListView pktListView;                                   // list of app and usage

    /**
     * Needs setContext, called in onCreate, before any load or save; onDestroy saves the CEC state
     * and flushes through it.
     */
    public AppSettings prefs = new AppSettings();

    //--------------------------------------------------------
    // temporary
    //--------------------------------------------------------
    Boolean selectionChange = false;

    //============================================================
    //
    // helper functions
    //
    //============================================================

    //------------------------------------------------------------
    // reloadAfterConnect()
    // Description:
    // after we have connected to the usage service, we can
    // prepare to reload list.
    //------------------------------------------------------------
    private void reloadAfterConnect()
    {
        // Runs on the UI thread through handler, so handler must already exist; onCreate creates
        // it before onResume or onServiceConnected can call this method. Without a connected
        // service only reloadUsage runs, and it does nothing while usageService is null. The real
        // load therefore happens when the connection callback calls this method again.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                //-----------------------------------------------
                // waiting for service bind,
                // if service is connected, then set spinner'selection
                //-----------------------------------------------
                if (usageService != null)
                {
                    // Reuses the spinner's current position, so a resume or reconnect reloads the
                    // range the user last picked instead of resetting to today.
                    int spinnerSelection = dateRangeSpinner.getSelectedItemPosition();
                    if (dateRangeSpinner != null)
                    {
                        dateRangeSpinner.setSelection(spinnerSelection);
                    }
                    // Rebuilds appUsageList and the adapter for that range from the per-day
                    // databases.
                    loadUsageForRange(spinnerSelection);
                }
                // Runs after the list is rebuilt and asks the service for refresh option 1, with
                // update notifications paused around the request.
                reloadUsage();
            }
        });
    }

    //------------------------------------------------------------
    // initViews()
    // Description:
    //------------------------------------------------------------
    private void initViews()
    {
        // Called from onCreate only after setContentView, because every findViewById here needs
        // the inflated activity_main layout.
        adLayout = (LinearLayout)findViewById(R.id.layout_ad);
        adManager.onDestroy();
        adManager.showAd();

        appIconButton = (Button) findViewById(R.id.btn_app_icon);
        dateRangeSpinner = (Spinner) findViewById(R.id.sp_date_range_type);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        optionButton = (Button) findViewById(R.id.btn_app_option);
        pktListView = (ListView) findViewById(R.id.lv_pkt);

        // app row: its calendar
        pktListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The clicked position indexes appUsageList directly. This lines up because
                // loadUsageForRange builds the adapter from, or hands it, that same list object.
                startActivity(new Intent(MainActivity.this, History1Activity.class).putExtra("package_name", appUsageList.get(position).getPackageName()));
            }
        });

        // time range selection
        dateRangeSpinner.setSelection(0);
        // The listener is attached after setSelection(0). Selection changes reach
        // loadUsageForRange only once usageService is bound; before that, reloadAfterConnect picks
        // up the current position.
        dateRangeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
                    {
                        if (usageService != null)
                        {
                            // Choosing a range reloads it at once, replacing the list contents and
                            // the adapter's rows.
                            loadUsageForRange(position);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });

        // app menu
        appIconButton.setOnClickListener(new View.OnClickListener()
        {
            // The app menu is built again on each tap, so item visibility follows the current
            // store type and marketAvailable.
            public void onClick(final View v)
            {
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                final Menu root = popup.getMenu();

                popup.getMenuInflater().inflate(R.menu.option_main_menu, root);

                // Every title is rewrapped in a ForegroundColorSpan so each item is drawn in
                // white.
                for (int i = 0; i < popup.getMenu().size(); i++)
                {
                    MenuItem item = popup.getMenu().getItem(i);
                    SpannableString s = new SpannableString(
                            popup.getMenu().getItem(i).getTitle().toString()
                    );
                    s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    item.setTitle(s);
                }

                // Reflection looks for PopupMenu's private mPopup helper and calls its
                // setForceShowIcon(true), so the icons in the menu resource are drawn beside the
                // titles. The loop stops at the first field with that name. Any exception is
                // printed and the menu still opens.
                try
                {
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // The reflection calls are not essential for showing icons in popup menus,
                    // thus, it's safe to ignore any error.
                    e.printStackTrace();
                }

                // app category, If is Samsung Store, not display
                if (AppConfig.storeType == StoreType.SAMSUNG) {
                    // The category item stays visible only when the store type is not
                    // StoreType.SAMSUNG and onCreate found a store app. The NO_STORE check below
                    // can still hide it.
                    root.findItem(R.id.menu_my_app_category).setVisible(false);
                } else {
                    if (!marketAvailable) {
                        root.findItem(R.id.menu_my_app_category).setVisible(false);
                    } else {
                        root.findItem(R.id.menu_my_app_category).setVisible(true);
                    }
                }

                // no store: hide store link and app category
                if (AppConfig.storeType == StoreType.NO_STORE)
                {
                    // For StoreType.NO_STORE this overrides the choice above, so neither store
                    // item is shown.
                    root.findItem(R.id.menu_goto_this_app_web).setVisible(false);
                    root.findItem(R.id.menu_my_app_category).setVisible(false);
                }

                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(final MenuItem item) {
                                switch (item.getItemId())
                                {
                                    case R.id.menu_goto_this_app_web:
                                    {
                                        // For the two Play store types the link uses the market
                                        // scheme when a store app is installed, and the web page
                                        // otherwise. StoreType.SAMSUNG and StoreType.AMAZON use
                                        // their own deep-link schemes, and any other store type
                                        // does nothing.
                                        if (AppConfig.storeType == StoreType.GOOGLE_PLAY ||
                                            AppConfig.storeType == StoreType.GOOGLE_PLAY_ALT)
                                        {
                                            if (marketAvailable)
                                            {
                                                // A store app was found in onCreate, so the market
                                                // scheme opens the listing in it directly.
                                                String strUrl = "market://details?id=com.calletor.tmgr.phoneusagetime";
                                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                                                startActivity(goToMarket);
                                            }
                                            else
                                            {
                                                String strUrl = "https://play.google.com/store/apps/details?id=com.calletor.tmgr.phoneusagetime";
                                                Intent goBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                                                startActivity(goBrowser);
                                            }
                                        }
                                        else if (AppConfig.storeType == StoreType.SAMSUNG)
                                        {
                                            Intent launchIntent = new Intent();
                                            launchIntent.setData(Uri.parse("samsungapps://ProductDetail/com.calletor.tmgr.phoneusagetime"));
                                            // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API
                                            // 12, so it is added only when the SDK is above
                                            // HONEYCOMB (API 11).
                                            if (sdkVersion > Build.VERSION_CODES.HONEYCOMB)
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                                            else
                                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(launchIntent);
                                        }
                                        else if (AppConfig.storeType == StoreType.AMAZON)
                                        {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.calletor.tmgr.phoneusagetime"));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                        break;
                                    }

                                    case R.id.menu_my_app_category:
                                    {
                                        // Opens PromoteActivity. This item is reachable only when
                                        // the visibility rules above left it shown.
                                        Intent newIntent = new Intent();
                                        newIntent.setClass(MainActivity.this, PromoteActivity.class);
                                        startActivity(newIntent);
                                        break;
                                    }

                                    case R.id.menu_about:
                                    {
                                        // Stored in aboutDialog, replacing any earlier one, so
                                        // onDestroy dismisses the latest about dialog.
                                        aboutDialog = new Dialog(MainActivity.this);
                                        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        aboutDialog.setContentView(R.layout.dialog_about);
                                        aboutDialog.setCancelable(true);
                                        aboutDialog.show();
                                        break;
                                    }
                                }
                                // Returning true marks every click as handled, including ids that
                                // match no case.
                                return true;
                            }
                        });
                popup.show();
            }
        });

        // refresh button
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The range check and the 5-second throttle are in onRefreshClicked.
                onRefreshClicked();
            }
        });

        // option button
        optionButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
                // Built again on each tap, like the app menu, with the same white titles and
                // reflective icon forcing.
                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                final Menu root = popup.getMenu();

                popup.getMenuInflater().inflate(R.menu.option_titlebar_menu, root);

                for (int i = 0; i < popup.getMenu().size(); i++)
                {
                    MenuItem item = popup.getMenu().getItem(i);
                    SpannableString s = new SpannableString(
                            popup.getMenu().getItem(i).getTitle().toString()
                    );
                    s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), 0);
                    item.setTitle(s);
                }

                try
                {
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields)
                    {
                        if ("mPopup".equals(field.getName()))
                        {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // The reflection calls are not essential for showing icons in popup menus,
                    // thus, it's safe to ignore any error.
                    e.printStackTrace();
                }

                // make menu text color to cyan
                SpannableString s = new SpannableString(MainActivity.this.getString(R.string.system_notification_bar));
                // Applied after the white loop above, so this item's cyan span replaces its white
                // one.
                s.setSpan(new ForegroundColorSpan(Color.CYAN), 0, s.length(), 0);
                root.findItem(R.id.system_notification_bar).setTitle(s);

                popup.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(final MenuItem item) {
                                switch (item.getItemId())
                                {
                                    case R.id.system_notification_bar:
                                    {
                                        // Opens the same NotificationEnableActivity that the Yes
                                        // button in showHopeNotificationDialog opens.
                                        Intent notificationIntent = new Intent(MainActivity.this, NotificationEnableActivity.class);
                                        startActivity(notificationIntent);
                                        break;
                                    }

                                    case R.id.time_format_description:
                                    {
                                        // A cancelable, untitled dialog whose OK button dismisses
                                        // it.
                                        final Dialog dialog = new Dialog(MainActivity.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_time_format_description);
                                        dialog.setCancelable(true);
                                        Button btn = (Button) dialog.findViewById(R.id.btn_ok);
                                        btn.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setOnShowListener(new DialogInterface.OnShowListener()
                                        {
                                            @Override
                                            public void onShow(DialogInterface arg0)
                                            {
                                            }
                                        });
                                        dialog.show();
                                        break;
                                    }
                                }
                                return true;
                            }
                        });
                popup.show();
            }
        });
    }

    //************************************************************************************************************
    //
    // Activity lifecycle
    //
    //************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here. requestWindowFeature must run before setContentView, which the
        // platform requires before content is added. initViews needs the inflated layout. prefs
        // gets its context before any of its load calls.
        super.onCreate(savedInstanceState);

        //-----------------------------------------------------------
        // is "Market"
        //-----------------------------------------------------------
        this.marketAvailable = PackageUtils.hasStoreInstalled(MainActivity.this);

        //-----------------------------------------------------------
        // initialize ads
        //-----------------------------------------------------------
        adManager.setup(MainActivity.this);

        //-----------------------------------------------------------
        // initialize settings
        //-----------------------------------------------------------
        prefs.setContext(this);

        //-----------------------------------------------------------
        // remove title
        //-----------------------------------------------------------
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //-----------------------------------------------------------
        // hide ActionBar
        //-----------------------------------------------------------
        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar can return null depending on the window features and theme, hence
        // the check.
        if (actionBar != null)
        {
            actionBar.hide();
        }
        //------------------------------------------------------------
        // initialize
        //------------------------------------------------------------
        this.setContentView(R.layout.activity_main);

        //-----------------------------------------------------------
        // create image loader
        //-----------------------------------------------------------
        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, null);
        cacheParams.setMemoryCachePercent(0.1f);
        imageLoader = new ImageLoader(MainActivity.this, 128);
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.addImageCache(null, cacheParams);

        //-----------------------------------------------------------
        // Basic Framework
        //-----------------------------------------------------------
        prefs.initBasicFramework();

        //-----------------------------------------------------------
        // play rating state
        //-----------------------------------------------------------
        prefs.loadPlayRatingState();

        //------------------------------------------------------------
        // CEC state
        //------------------------------------------------------------
        prefs.loadCecState();

        //------------------------------------------------------------
        // rating and share prompts (currently nothing is shown)
        //------------------------------------------------------------
        boolean isNotifyEnabled = ConfigUtils.isNotifyEnabled(MainActivity.this);

        {
            if (marketAvailable && isNotifyEnabled && (prefs.appUsedCount % 10 == 0))
            {
                int playRatingFlag = prefs.playRatingFlag;
            }
        }

        {
            if (marketAvailable && isNotifyEnabled && (prefs.appUsedCount % 45 == 0))
            {
                int shareAppFlag = prefs.shareAppFlag;
            }
        }

        //-----------------------------------------------------------
        // change layout and load button ad
        //-----------------------------------------------------------
        initViews();
        // handler is created with the main thread's looper. Its first users, onResume and
        // onServiceConnected, both run after onCreate returns.
        handler = new Handler();


        // Launch sample update service
        Intent serviceIntent = new Intent(MainActivity.this, SampleUpdateService.class);
        // From API 26 startForegroundService is used, and the platform then requires the service
        // to call startForeground shortly after it starts. The bind that follows passes flags 0
        // rather than BIND_AUTO_CREATE, so it only connects to the service these calls have
        // started.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            startService(serviceIntent);
        }else{
            startForegroundService(serviceIntent);
        }

        // Bind usage service
        bindService(serviceIntent, serviceConnection, 0);
    }

    /**
     * Dialogs are dismissed first so their windows are not left attached to the finishing
     * activity. Settings are saved before the ads are torn down and the service is released.
     */
    @Override
    protected void onDestroy()
    {
        if (aboutDialog != null)
            aboutDialog.dismiss();
        if (permissionDialog != null)
            permissionDialog.dismiss();

        prefs.saveCecState();
        prefs.flushBasicFramework();

        {
            adManager.onDestroy();
        }

        // removeListener sits in try/finally so unbindService still runs if it throws. The outer
        // catch absorbs the NullPointerException when usageService was never set, and the
        // IllegalArgumentException when the connection is not bound.
        try {
            try {
                usageService.removeListener(usageListener);
            } finally {
                unbindService(serviceConnection);
            }
        } catch(Throwable t) {
            // service not connected or already unbound
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        adManager.onPause();
        // selectionChange is true from this pause until the end of the next onResume.
        selectionChange = true;

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        adManager.onResume();

        // cleanup old data
        {
            // purge
            appUsageList.clear();
            // The list is emptied and the adapter notified at once, so rows from the previous
            // range are not shown while the posted reload waits to run.
            if (appUsageAdapter != null)
                appUsageAdapter.notifyDataSetChanged();

            // reload list
            reloadAfterConnect();
        }

        // enable notification bar
        {
            // Loaded on each resume, before the checks below read hopeNotificationDlgDontShow and
            // the three row flags.
            prefs.loadNotificationState();

            //-----------------------------------------------------------
            // Conditions:
            //     1. usage access is needed: show usage permission dialog
            //     2. otherwise, hope notification dialog is shown when
            //        2.1 hope notification dialog is not "don't show again" (prefs.hopeNotificationDlgDontShow)
            //        2.2 no notification bar row is enabled
            //-----------------------------------------------------------
            if (needsUsageAccess())
            {
                // show usage permission dialog

                showPermissionDialog(false, true);
            }
            else
            {
                // Usage access takes priority. The notification prompt is considered only when
                // access is not needed, then only if don't-show-again is unticked and all three
                // rows are off; one enabled row is enough to skip it.
                if (prefs.hopeNotificationDlgDontShow == false &&
                    (prefs.notificationRow0Enabled == false &&
                     prefs.notificationRow1Enabled == false &&
                     prefs.notificationRow2Enabled == false))
                {
                    showHopeNotificationDialog();
                }
            }
        }

        selectionChange = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onBackPressed()
    {
        // finish() ends the activity, and onDestroy then removes the listener and unbinds the
        // service.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //****************************************************************************************************************
    //
    // Database
    //
    //****************************************************************************************************************
    void closeDatabase()
    {
        // Closing and nulling the handle lets the next openDatabase call create the database for
        // another day. With keepDatabaseOpen set, the handle stays and openDatabase keeps reusing
        // the first day's database.
        if (!keepDatabaseOpen && usageDatabase != null)
        {
            usageDatabase.close();
            usageDatabase = null;
        }
    }

    //************************************************************************************************************
    //
    // Time Stage Part
    //
    //************************************************************************************************************
    void onRefreshClicked()
    {
        // Positions 0, 2 and 5 (today, current week, current month) are the ranges that include
        // the current day. Only they are reloaded here, matching the refresh button being visible
        // only for them.
        if (usageService != null)
        {
            final int spinnerPosition = dateRangeSpinner.getSelectedItemPosition();

            if (spinnerPosition == 0 || spinnerPosition == 2 || spinnerPosition == 5)
            {
                // loadUsageForRange: this will clean appUsageList
                loadUsageForRange(spinnerPosition);
            }
        }

        // execute
        final long currentTime = System.currentTimeMillis();

        // reloadUsage runs at most once per 5000 ms. With lastRefreshTime at 0 the first click
        // always passes. A second click 3000 ms later gives 3000 > 5000, which is false, so only
        // the list reload above happens.
        if (currentTime - lastRefreshTime > 5000) // 5 seconds
        {
            reloadUsage();
            lastRefreshTime = currentTime;
        }
    }

    //************************************************************************************************************
    //
    // Dialog Part
    //
    //************************************************************************************************************
    void showHopeNotificationDialog()
    {
        // Both buttons dismiss the dialog and save the checkbox into hopeNotificationDlgDontShow,
        // so ticking it stops onResume from showing this prompt whichever button is pressed. Only
        // Yes opens NotificationEnableActivity.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_hope_notification_bar);
        Button btnYes = (Button)dialog.findViewById(R.id.bt_alert_yes);
        Button btnNo = (Button)dialog.findViewById(R.id.bt_alert_no);
        final CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.cb_dont_show_again);
        dontShowAgain.setVisibility(View.VISIBLE);

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();

                prefs.hopeNotificationDlgDontShow = dontShowAgain.isChecked();
                prefs.saveNotificationState();

                Intent notificationIntent = new Intent(MainActivity.this, NotificationEnableActivity.class);
                startActivity(notificationIntent);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                prefs.hopeNotificationDlgDontShow = dontShowAgain.isChecked();
                prefs.saveNotificationState();
            }
        });

        dialog.show();
    }

    //============================================================
    //
    // usage access
    //
    //============================================================

    /**
     * Determines if the usage access framework intent is available.
     *
     * @return True if the intent exists, otherwise false
     */
    boolean isUsageAccessIntentAvailable()
    {
        // resolveActivity returns null when no activity handles the usage-access settings action.
        Intent usageAccessIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        if (usageAccessIntent.resolveActivity(this.getPackageManager()) != null)
            return true;
        else
            return false;
    }

    /**
     * Returns true if:
     * Android is Lollipop or later and
     * usage access settings are available
     * and usage access is not granted yet
     */
    boolean needsUsageAccess()
    {
        // The usage-access settings action exists only from Lollipop (API 21), so earlier releases
        // report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        // Both conditions are required. If the settings screen cannot be resolved, false is
        // returned, so onResume does not show a mandatory dialog whose Yes button would target
        // nothing.
        return isUsageAccessIntentAvailable() && PermissionUtils.isUsageAccessDenied(this);
    }

    void reloadUsage()
    {
        if (usageService != null)
        {
            // Notification updates are switched off while requestRefresh(1) is sent and switched
            // back on afterwards. setNotifyEnabled and requestRefresh call usageService without
            // checking it, so this null check covers them.
            setNotifyEnabled(false);
            requestRefresh(1);
            setNotifyEnabled(true);
        }
    }

    //****************************************************************
    //
    //                 Query and Usage List Part (UI Thread)
    //
    //****************************************************************
    // *********************************
    // main function for reload usage
    // reload time range usage list
    // *********************************
    void loadUsageForRange(final int spinnerPosition)
    {
        {
            // ask the service to flush pending usage
            if (usageService != null)
            {
                // Flushing before the queries below means they read what the service has written
                // so far. A RemoteException is printed and the load continues with what is stored.
                try
                {
                    usageService.flushUsage();
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            // refresh button only for ranges that include today
            if (spinnerPosition == 0 ||
                spinnerPosition == 2 ||
                spinnerPosition == 5)
            {
                // Matches onRefreshClicked: only positions 0, 2 and 5 include the current day, so
                // only they show the refresh button.
                refreshButton.setVisibility(View.VISIBLE);
            }
            else
            {
                refreshButton.setVisibility(View.INVISIBLE);
            }

            // fresh app usage list
            appUsageList.clear();

            // tempCal starts at the current time, and each branch walks it back one day at a time,
            // adding a yyyy_MM_dd key per day. Each key names a per-day database, opened below as
            // pkt_ plus the key.
            final GregorianCalendar tempCal = (GregorianCalendar) GregorianCalendar.getInstance();
            final List<String> dayList = new ArrayList<String>();

            // 0: Today; 1: Yesterday ...
            if (spinnerPosition == 0)
            {
                tempCal.add(Calendar.DAY_OF_MONTH, 0);
                dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
            }
            else if (spinnerPosition == 1)
            {
                tempCal.add(Calendar.DAY_OF_MONTH, -1);
                dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
            }
            // 2: Current week
            else if (spinnerPosition == 2)
            {
                tempCal.add(Calendar.DAY_OF_MONTH, 0);
                dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                // DAY_OF_WEEK counts Sunday as 1, so this week starts on Sunday. On a Wednesday
                // (4), today is added and the loop then adds Tuesday, Monday and Sunday: 4 keys,
                // and currentWeekDayCount becomes 4.
                int currentDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
                for (int dayWeek = 1; dayWeek < currentDayOfWeek; dayWeek++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }

                this.currentWeekDayCount = currentDayOfWeek;
            }
            // 3: Last 7 days
            else if (spinnerPosition == 3)
            {
                // Each step goes back before adding a key, so the range starts at yesterday and
                // leaves out today: the seven previous days.
                for (int dayWeek = 1; dayWeek <= 7; dayWeek++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }
                this.last7DayCount = 7;
            }
            // 4: Last week
            else if (spinnerPosition == 4)
            {
                int currentDayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
                // Steps back to this week's Sunday, which is 3 days on a Wednesday (4). The loop
                // then goes back one day before each key, collecting Saturday down to Sunday of
                // the previous week: 7 keys.
                tempCal.add(Calendar.DAY_OF_MONTH, -(currentDayOfWeek-1));

                for (int dayWeek = 1; dayWeek <= 7; dayWeek++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }
                this.lastWeekDayCount = 7;
            }
            // 5: Current month
            else if (spinnerPosition == 5)
            {
                tempCal.add(Calendar.DAY_OF_MONTH, 0);
                dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                // On the 15th, today and the 14 earlier days are added, giving 15 keys from the
                // 15th down to the 1st; monthDayCount becomes 15.
                int currentDayOfMonth = tempCal.get(Calendar.DAY_OF_MONTH);
                for (int dayCount = 1; dayCount < currentDayOfMonth; dayCount++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }
                this.monthDayCount = currentDayOfMonth;
            }
            // 6: Last 30 days
            else if (spinnerPosition == 6)
            {
                for (int dayCount = 1; dayCount <= 30; dayCount++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }
                this.last30DayCount = 30;
            }
            // 7: Last month
            else if (spinnerPosition == 7)
            {
                int currentDayOfMonth = tempCal.get(Calendar.DAY_OF_MONTH);
                // Subtracting the day of month lands on the last day of the previous month; on the
                // 15th that is 15 days back.
                tempCal.add(Calendar.DAY_OF_MONTH, -currentDayOfMonth); // last day of last month

                // Read while tempCal is still in the previous month, so this gives that month's
                // length, for example 30.
                int currentMaxDayOfMonth = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH); // get max day
                // Moving forward one day lets the loop step back before each key. With a 30-day
                // previous month it adds the 30th down to the 1st of that month.
                tempCal.add(Calendar.DAY_OF_MONTH, 1); // first day of this month

                for (int dayCount = 1; dayCount <= currentMaxDayOfMonth; dayCount++)
                {
                    tempCal.add(Calendar.DAY_OF_MONTH, -1);
                    dayList.add((String) DateFormat.format("yyyy_MM_dd", tempCal));
                }
                this.maxMonthDayCount = currentMaxDayOfMonth;
            }

            // Each day is opened, queried and closed before the next, because openDatabase reuses
            // usageDatabase while it is non-null. Rows are merged by package name using a linear
            // search of appUsageList.
            for (int dayIdx = 0; dayIdx < dayList.size(); dayIdx++)
            {
                openDatabase(dayList.get(dayIdx));

                // queryEntries is given the ordering time DESC. A null result, checked below, adds
                // nothing for that day.
                final List<UsageEntry> listUsage = usageDatabase.queryEntries("time DESC");
                closeDatabase();
                {
                    if (listUsage != null)
                    {
                        UsageEntry usageEntry = null;

                        for (int usageIdx = 0; usageIdx < listUsage.size(); usageIdx++)
                        {
                            // sum the time of entries with the same package name

                            boolean thisPkgIsInList = false;
                            final UsageEntry entryRaw = listUsage.get(usageIdx);
                            int k = 0;
                            // On a match, k holds the index of the existing entry; without a match
                            // the loop ends with k equal to the list size.
                            while (k < appUsageList.size())
                            {
                                UsageEntry listEntry;

                                listEntry = appUsageList.get(k);
                                if (listEntry.getPackageName().compareTo(entryRaw.getPackageName()) == 0)
                                {
                                    usageEntry = listEntry;
                                    thisPkgIsInList = true;
                                    break;
                                }
                                k++;
                            }

                            if (thisPkgIsInList)
                            {
                                // The first entry seen for a package is the object the database
                                // returned, and later rows add their time onto it. For example,
                                // 120 and then 80 for one package give a single row of 200.
                                usageEntry.setTime(usageEntry.getTime() + entryRaw.getTime());
                                appUsageList.set(k, usageEntry);
                            }
                            else
                            {
                                appUsageList.add(entryRaw);
                            }
                        }
                    }
                }
            }

            // ------------------------------------------------
            // empty list: add a zero total time entry
            // ------------------------------------------------
            if (appUsageList.size() == 0)
            {
                // When no day has any rows, a single total-time entry of 0 is listed, so the
                // adapter is not handed an empty list from this method.
                UsageEntry pktTotalTime = new UsageEntry();
                pktTotalTime.setPackageName("pkttotaltime.phoneusagetime.tmgr.calletor.com");
                pktTotalTime.setTime(0);

                appUsageList.add(pktTotalTime);
            }

            // sort list
            Collections.sort(appUsageList, new Comparator<UsageEntry>()
            {
                // Sorts by time, largest first. Times 300 and 500 compare as 500 - 300, which is
                // positive, so the 500 entry goes first.
                @Override
                public int compare(UsageEntry item1, UsageEntry item2) {
                    // order by time
                    return (int) (item2.getTime() - item1.getTime());
                }
            });

            {
                // keep the total time entry first
                String firstPkgName = "pkttotaltime.phoneusagetime.tmgr.calletor.com";
                // After sorting, a total-time entry found at index 1 is moved to index 0. Only
                // index 1 is checked, so at any other index it keeps its sorted place.
                if (appUsageList.size() >= 2 && firstPkgName.compareTo(appUsageList.get(1).getPackageName()) == 0)
                {
                    UsageEntry pktTotalTime = appUsageList.remove(1);
                    appUsageList.add(0, pktTotalTime);
                }
            }

            // Every branch gives the adapter the same appUsageList object. The adapter is rebuilt
            // when the range changed, and otherwise handed the list and notified.
            if (appUsageAdapter == null)
            {
                appUsageAdapter = new AppUsageAdapter(this, appUsageList);
                pktListView.setAdapter(appUsageAdapter);
                appUsageAdapter.notifyDataSetChanged();
            }
            else
            {
                // spinner list changed, redraw list
                if (spinnerPosition != lastRangeType)
                {
                    // Detaching the old adapter before attaching the new one drops the old
                    // adapter's rows at once.
                    pktListView.setAdapter(null);
                    appUsageAdapter = new AppUsageAdapter(this, appUsageList);
                    pktListView.setAdapter(appUsageAdapter);
                    appUsageAdapter.notifyDataSetChanged();
                    lastRangeType = spinnerPosition;
                }
                else
                {
                    appUsageAdapter.setItems(appUsageList);
                    appUsageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //************************************************************************************************************
    //
    // Database Helper
    //
    //************************************************************************************************************
    // ********************************
    // database operations
    // ********************************
    void openDatabase(final String date)
    {
        // Creates a database only when none is open. The name is pkt_ followed by the day key, one
        // database per day.
        if (usageDatabase == null)
        {
            usageDatabase = new UsageDatabase(this, "pkt_" + date);
        }
    }

    // ********************************
    // application variables
    // ********************************
    int lastRangeType = 0;

    /**
     * Null until onServiceConnected. Callers check it before use, except setNotifyEnabled and
     * requestRefresh, which rely on the check in reloadUsage.
     */
    private UsageService usageService;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it run on that thread.
     */
    private Handler handler;

    /**
     * While false, closeDatabase releases each day's database after its query.
     */
    boolean keepDatabaseOpen = false;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Stub.asInterface wraps the binder as the UsageService interface. If listener
            // registration fails the list still loads through reloadAfterConnect, but no update
            // callbacks arrive.
            usageService = UsageService.Stub.asInterface(service);

            try
            {
                usageService.addListener(usageListener);
            }
            catch (RemoteException e)
            {
                // registration failed; ignored
            }
            reloadAfterConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    /**
     * onUpdate may be called from a thread other than the main thread, so it forwards to
     * onUsageUpdated, which posts to handler.
     */
    private ForegroundListener usageListener = new ForegroundListener()
    {
        @Override
        public void onUpdate()
        {
            onUsageUpdated();
        }
    };

    /**
     * The single open day database. It is non-null only between openDatabase and closeDatabase in
     * loadUsageForRange while keepDatabaseOpen is false.
     */
    private UsageDatabase usageDatabase = null;

    private void onUsageUpdated()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    /**
     * Enable permission guidance
     * @param showCheckBox CheckBox is shown or not
     * @param mustGrant dialog cannot be cancelled and the activity finishes when declined
     */
    void showPermissionDialog(final boolean showCheckBox, final boolean mustGrant)
    {
        // One dialog at a time: the one from an earlier resume is closed first.
        if (permissionDialog != null)
            permissionDialog.dismiss();
        // Stored in permissionDialog so a later call or onDestroy can dismiss it.
        final Dialog dialog = permissionDialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_system_permission);

        // With mustGrant the back key and outside taps cannot close the dialog, so it ends only
        // through Yes or No.
        if (mustGrant)
            dialog.setCancelable(false);

        final Button btnYes = (Button)dialog.findViewById(R.id.bt_alert_yes);
        final Button btnNo = (Button)dialog.findViewById(R.id.bt_alert_no);
        final CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.cb_dont_show_again);

        if (showCheckBox)
        {
            dontShowAgain.setVisibility(View.VISIBLE);
        }
        else
        {
            dontShowAgain.setVisibility(View.GONE);
        }

        TextView text = (TextView)dialog.findViewById(R.id.tv_permission_enable_status);

        // Checked each time the dialog is built. From onResume this always reads disabled, because
        // needsUsageAccess has just found access denied.
        if (PermissionUtils.isUsageAccessDenied(this))
        {
            text.setText(getString(R.string.SystemPersissionDlg_PermissionStatus_Disabled));
        }
        else
        {
            text.setText(getString(R.string.SystemPersissionDlg_PermissionStatus_Enabled));
        }

        btnYes.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Yes opens the system usage-access screen. When the user comes back, onResume
                // checks access again and shows a new dialog if access is still denied.
                dialog.dismiss();
                if (showCheckBox)
                    prefs.systemPermissionDlgDontShow = dontShowAgain.isChecked();

                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(intent);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The checkbox choice is recorded only when the checkbox was shown.
                if (showCheckBox)
                    prefs.systemPermissionDlgDontShow = dontShowAgain.isChecked();

                if (mustGrant) // permission is required: leave the app
                {
                    MainActivity.this.finish();
                }
            }
        });

        dialog.show();
    }

    void setNotifyEnabled(final boolean enabled)
    {
        try
        {
            // usageService must be non-null here; reloadUsage checks it before calling. A
            // RemoteException is printed and not passed on.
            usageService.setNotifyUpdates(enabled);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    void requestRefresh(final int option)
    {
        try
        {
            // Passes the option straight to the service; reloadUsage sends 1. It has the same null
            // precondition and RemoteException handling as setNotifyEnabled.
            usageService.requestRefresh(option);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
