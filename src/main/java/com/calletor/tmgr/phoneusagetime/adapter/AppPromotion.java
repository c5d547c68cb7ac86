/*
 * Holds one promoted app's display name, icon resource id and package name as a plain bean, which
 * PromoteExpandableAdapter reads to fill each child row's icon and label.
 */
package com.calletor.tmgr.phoneusagetime.adapter;

/**
 * One promoted app: its name, icon and package.
 */
public class AppPromotion {

    /**
     * The fields are package-private, so code in this package can set them without the setters.
     */
    String name;
    int iconResId;
    String packageName;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getIconResId() {
        return iconResId;
    }
    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
