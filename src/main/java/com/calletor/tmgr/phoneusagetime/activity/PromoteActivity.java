/*
 * Shows a fixed catalogue of other apps in an expandable list under four category headings, and
 * opens a store details page for any app the user taps. onCreate inflates the layout and calls
 * loadPromotions. loadPromotions builds the category titles and the AppPromotion lists for each
 * category, sets up the child-click handler, and hands both collections to
 * PromoteExpandableAdapter. The click handler and the adapter read the same categories list and
 * itemsByCategory map, so a group index on screen maps back to its list through the title at that
 * index.
 */
package com.calletor.tmgr.phoneusagetime.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.adapter.AppPromotion;
import com.calletor.tmgr.phoneusagetime.adapter.PromoteExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoteActivity extends Activity {
	PromoteExpandableAdapter adapter = null;
	ExpandableListView listView = null;
	
	List<String> categories = null;
	/**
	 * Keyed by the localized title strings in categories; two titles with identical text would
	 * make the later put replace the earlier list.
	 */
	HashMap<String, List<AppPromotion>> itemsByCategory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promote);

		loadPromotions();
	}
	
	/**
	 * Must run after setContentView, because the list view is looked up in the inflated layout;
	 * calling it again rebuilds both collections and a new adapter.
	 */
	void loadPromotions() {
		listView = (ExpandableListView) this.findViewById(R.id.explv_promote_listview);
		
		categories = new ArrayList<String>();
		itemsByCategory = new HashMap<String, List<AppPromotion>>();
		
		categories.add(getString(R.string.my_app_catagory_camera));
		categories.add(getString(R.string.my_app_catagory_gadget));
		categories.add(getString(R.string.my_app_catagory_travel_map_photo));
		categories.add(getString(R.string.my_app_catagory_time_manage));
		
		List<AppPromotion> cameraApps = new ArrayList<AppPromotion>();
		
		// One variable is reused, but each block assigns a fresh AppPromotion before adding it, so
		// each list entry is its own object.
		AppPromotion app = null;
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_mirror_camera));
		app.setIconResId(R.drawable.api_mirror_camera_64);
		app.setPackageName("com.calletor.camera.jkpmirrorcamera");
		cameraApps.add(app);
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_magnifier_camera));
		app.setIconResId(R.drawable.api_magnifier_camera_64);
		app.setPackageName("com.calletor.camera.jkpmagnifiercamera");
		cameraApps.add(app);
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_gps_map_camera));
		app.setIconResId(R.drawable.api_gps_map_camera_64);
		app.setPackageName("com.calletor.gpsmapcamera");
		cameraApps.add(app);
		
		List<AppPromotion> gadgetApps = new ArrayList<AppPromotion>();
		app = new AppPromotion();
		app.setName(getString(R.string.api_night_flash));
		app.setIconResId(R.drawable.api_night_flash_64);
		app.setPackageName("com.calletor.nightflash");
		gadgetApps.add(app);
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_screen_light));
		app.setIconResId(R.drawable.api_screen_light_64);
		app.setPackageName("com.calletor.screen.jkpscreenlight");
		gadgetApps.add(app);
		
		List<AppPromotion> travelMapPhotoApps = new ArrayList<AppPromotion>();
		app = new AppPromotion();
		app.setName(getString(R.string.api_gps_photo_viewer_google));
		app.setIconResId(R.drawable.api_gps_photo_viewer_googlemap_64);
		app.setPackageName("com.calletor.photopoi");
		travelMapPhotoApps.add(app);
		
		app = new AppPromotion();
		// The same package is also listed among the camera apps, as a separate object, so it
		// appears in both groups.
		app.setName(getString(R.string.api_gps_map_camera));
		app.setIconResId(R.drawable.api_gps_map_camera_64);
		app.setPackageName("com.calletor.gpsmapcamera");
		travelMapPhotoApps.add(app);
		
		List<AppPromotion> timeManageApps = new ArrayList<AppPromotion>();
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_phone_usage_time));
		app.setIconResId(R.drawable.api_phone_usage_time_64);
		app.setPackageName("com.calletor.tmgr.phoneusagetime");
		timeManageApps.add(app);
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_time_record_manager));
		app.setIconResId(R.drawable.api_time_record_manager_64);
		app.setPackageName("com.calletor.tmgr.timerecordmgr");
		timeManageApps.add(app);
		
		app = new AppPromotion();
		app.setName(getString(R.string.api_tap_counter_manager));
		app.setIconResId(R.drawable.api_tap_counter_manager_64);
		app.setPackageName("com.calletor.tmgr.tapcountermgr");
		timeManageApps.add(app);
		
		// Order matters: the click handler resolves a group through categories.get(groupPosition),
		// so each title index must be paired with the list for that category.
		itemsByCategory.put(categories.get(0), cameraApps);
		itemsByCategory.put(categories.get(1), gadgetApps);
		itemsByCategory.put(categories.get(2), travelMapPhotoApps);
		itemsByCategory.put(categories.get(3), timeManageApps);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// Example: tapping the second child of the last group gives groupPosition 3 and
				// childPosition 1, which resolves to the time record manager entry.
				List<AppPromotion> items = itemsByCategory.get(categories.get(groupPosition));
				AppPromotion promotion = items.get(childPosition);
				
				// The market scheme targets an installed store app. resolveActivity returns null
				// when no activity handles it, and then the same package id is sent as an https
				// details URL instead.
				String url = "market://details?id=" + promotion.getPackageName();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				} else {
					url = "https://play.google.com/store/apps/details?id=" + promotion.getPackageName();
					Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent1);
				}
				
				// Returning false reports the click as not consumed by this listener.
				return false;
			}
		});
		
		adapter = new PromoteExpandableAdapter(this, categories, itemsByCategory);
		
		listView.setAdapter(adapter);
		
		// Group 3 is the fourth title added, the time-management category, so it starts expanded;
		// this runs after setAdapter so that the group exists.
		listView.expandGroup(3);
	}
}
