/*
 * Backs a two-level expandable list of promoted apps. Each group is a category string taken by
 * position from categories, and each child is the AppPromotion at that position in the list stored
 * under that string in itemsByCategory. Every count and item is looked up again on each call, so
 * both collections are read live and stay owned by the caller. Group rows show the category title,
 * and child rows show the app's icon and name.
 */
package com.calletor.tmgr.phoneusagetime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.tmgr.phoneusagetime.R;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the category titles; the children of a group are its apps, each with icon and name.
 */
public class PromoteExpandableAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> categories;
	/**
	 * Every string in categories needs a list here, because the child count and child lookups go
	 * straight through get on this map.
	 */
	private HashMap<String, List<AppPromotion>> itemsByCategory;

	public PromoteExpandableAdapter(Context context, List<String> categories,
			HashMap<String, List<AppPromotion>> itemsByCategory) {
		this.context = context;
		this.categories = categories;
		this.itemsByCategory = itemsByCategory;
	}

	@Override
	public int getGroupCount() {
		return categories.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return itemsByCategory.get(categories.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return itemsByCategory.get(categories.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds returns false, so the list keeps no row
		// identity across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// convertView is a recycled row of the same kind. Only a null one is inflated, and both
		// paths rebind the text, so a reused row never keeps an old title.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.promote_group_row, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.tv_category);
		title.setText(categories.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.promote_child_row, parent, false);
		}
		// This goes through the same category-then-position lookup as getChild, so the icon and
		// name come from the category's current list.
		AppPromotion app = (AppPromotion) getChild(groupPosition, childPosition);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
		TextView name = (TextView) convertView.findViewById(R.id.tv_app_name);
		icon.setImageResource(app.getIconResId());
		name.setText(app.getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable, or the list never reports child clicks.
		return true;
	}
}
