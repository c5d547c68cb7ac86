/*
 * Fills a list of per-app usage rows from UsageEntry records, showing each app's installed label
 * and icon beside a duration split by TimeFormat.formatDurationParts. getView builds or reuses a
 * row through an AppViewHolder and resolves the label and icon from the package manager with
 * getAppLabel and getAppIcon. The first record is handled specially when its package name equals a
 * fixed marker string: it is drawn with its own text, icon and tinted background instead of being
 * looked up. setItems swaps the backing list that getCount, getItem and getView all read.
 */
package com.calletor.tmgr.phoneusagetime.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;
import com.calletor.tmgr.phoneusagetime.data.UsageEntry;
import com.calletor.tmgr.phoneusagetime.util.TimeFormat;

import java.util.List;

public class AppUsageAdapter extends BaseAdapter {
	/**
	 * Read once per adapter so getView can choose the background API by platform level.
	 */
	final int sdkVersion = Build.VERSION.SDK_INT;
	private Context context; 
	private List<UsageEntry> records;
	
    /**
     * Caches the row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    static class AppViewHolder {
    	LinearLayout root;
    	Button appIcon;
    	TextView appName;
    	TextView timeInfo0;
    	TextView timeGap;
    	TextView timeInfo1;
    }
    
    public AppUsageAdapter(Context context, List<UsageEntry> records) { 
    	this.context = context; 
    	this.records = records;
    }
    
    /**
     * Returns null when the package is not installed; getView passes that null on to the
     * background setter, which leaves the icon button with no background.
     */
    public Drawable getAppIcon(String packageName) {  
         Drawable appIcon; 
         PackageManager pm = context.getPackageManager();  
         try {  
             appIcon = pm.getApplicationIcon(packageName);  
         } catch (PackageManager.NameNotFoundException ne) {  
        	 ne.printStackTrace();
             appIcon = null;  
         }  
         return appIcon;
	}
	
	/**
	 * Falls back to the text Unknown when the package cannot be found, so the result is never
	 * null.
	 */
	public String getAppLabel(String packageName) { 
		PackageManager pm = context.getPackageManager();  
		ApplicationInfo appInfo = null;
		CharSequence appLabel = "Unknown";
        try {  
        	appInfo = pm.getApplicationInfo(packageName, 0);  
        } catch (PackageManager.NameNotFoundException ne) {  
        }
        
		if ( appInfo != null ) {
			appLabel = pm.getApplicationLabel(appInfo);
		}
		
		return appLabel.toString();
	}

	/**
	 * Only the reference is replaced; nothing here notifies the list view, so the new records
	 * appear on its next refresh.
	 */
	public void setItems(List<UsageEntry> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index, so it does not follow a record when the list order changes.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder holder = null;
		
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater)  this.context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout parameters on the row's XML root are not
			// resolved against the list.
			convertView = inflater.inflate(R.layout.history1_dayinfo_item_row, null);
			holder = new AppViewHolder();
			holder.root = (LinearLayout) convertView.findViewById(R.id.row_root);
			holder.appIcon = (Button) convertView.findViewById(R.id.row_appIcon);
			holder.appName	= (TextView) convertView.findViewById(R.id.row_appName);
			holder.timeInfo0 = (TextView) convertView.findViewById(R.id.row_timeInfo0);
			holder.timeGap = (TextView) convertView.findViewById(R.id.row_timeGap);
			holder.timeInfo1 = (TextView) convertView.findViewById(R.id.row_timeInfo1);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}
		
		UsageEntry entry = records.get(position);
		
		boolean isAllTime = false;
		// Only row 0 is checked for the marker, so the same package name at any other position is
		// drawn as an ordinary app row.
		if ( position == 0 ) {
			if ( "pkttotaltime.phoneusagetime.tmgr.calletor.com".compareTo(entry.getPackageName()) == 0 ) {
				isAllTime = true;
			}
		}
		
		String packageName = null;
		String  appName = null;
		if ( isAllTime ) {
			holder.root.setBackgroundColor(0xFFFCFFD5);
			holder.appName.setText(context.getString(R.string.all_time));
			
			Drawable icon = context.getResources().getDrawable(R.drawable.all_time_package_icon);
			// setBackgroundDrawable is used below API 16 and setBackground from API 16 on; this
			// runtime check is why the NewApi lint warning is suppressed.
			if ( sdkVersion < Build.VERSION_CODES.JELLY_BEAN ) {
				holder.appIcon.setBackgroundDrawable(icon);
			} else {
				holder.appIcon.setBackground(icon);
			}
		} else {
			// Reset to white because a recycled view may last have shown the tinted total row.
			holder.root.setBackgroundColor(Color.WHITE);
			packageName = entry.getPackageName();
			appName = getAppLabel(packageName);
			holder.appName.setText(appName);
			
			Drawable icon = this.getAppIcon(packageName);
			if ( sdkVersion < Build.VERSION_CODES.JELLY_BEAN ) {
				holder.appIcon.setBackgroundDrawable(icon);
			} else {
				holder.appIcon.setBackground(icon);
			}
		}
		
		String[] timeParts = TimeFormat.formatDurationParts(entry.getTime());
		// The gap view between the two time parts is hidden when the first part is empty and shown
		// again otherwise, since a recycled row may have hidden it.
		if ( timeParts[0].length() == 0 ) {
			holder.timeGap.setVisibility(View.GONE);
		} else {
			holder.timeGap.setVisibility(View.VISIBLE);
		}
		
		holder.timeInfo0.setText(timeParts[0]);
		holder.timeInfo1.setText(timeParts[1]);
		
		return convertView;
	}

}
