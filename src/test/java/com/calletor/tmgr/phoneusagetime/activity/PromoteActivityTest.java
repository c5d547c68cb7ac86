/*
 * Follows the path from the main screen's app icon button, through its popup menu, to the
 * promotion screen. It then checks the expandable list of promoted apps and the page a tapped app
 * opens. Each group is read as its title, child count and expanded state, and a child row is
 * reached through its flat position. Tapping the same row twice shows how the target is chosen: a
 * web page while no activity answers the market: link, then the market: link once one does.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.AndroidPart;
import com.calletor.tmgr.phoneusagetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoteActivityTest {

    @Test
    public void fourCategoriesAndStorePages() {
        // Installs the store package with a null icon and no launcher activity.
        AndroidPart.install("com.android.vending", "Store", null, 0);
        AndroidPart.startService();
        MainActivity main = MainActivityTest.launchMain().get();
        main.findViewById(R.id.btn_app_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the menu's click listener directly with the category item, which starts
        // PromoteActivity; that started intent then builds the activity under test.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_my_app_category));
        PromoteActivity promote = Robolectric.buildActivity(PromoteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ExpandableListView list = promote.findViewById(R.id.explv_promote_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        // Each group is summarised as title, child count and expanded flag; only the last group
        // starts expanded.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            groups.add(adapter.getGroup(g) + " " + adapter.getChildrenCount(g) + " " + list.isGroupExpanded(g));
        }
        assertEquals(List.of("Camera 3 false", "Gadgets 2 false", "Travel, map and photo 2 false",
                "Time management 3 true"), groups);

        // the fourth group's second app, in the rows the list shows
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 1));
        // getChildAt indexes only the rows laid out, so the flat position is offset by the first
        // visible position.
        TextView name = list.getChildAt(flat - list.getFirstVisiblePosition()).findViewById(R.id.tv_app_name);
        assertEquals(promote.getString(R.string.api_time_record_manager), name.getText().toString());

        // With no activity registered for the market: link, the tap opens the web store page for
        // the same package id.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.calletor.tmgr.timerecordmgr",
                shadowOf(promote).getNextStartedActivity().getDataString());

        Uri market = Uri.parse("market://details?id=com.calletor.tmgr.timerecordmgr");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registers a store activity for ACTION_VIEW on the market: link, so the same tap now
        // starts that link instead.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 1);
        assertEquals(market, shadowOf(promote).getNextStartedActivity().getData());
    }
}
