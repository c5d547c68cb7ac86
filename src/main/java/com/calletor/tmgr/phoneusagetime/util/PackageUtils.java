/*
 * Looks up installed packages through PackageManager: whether a store app is present, whether a
 * package is installed or launchable, and its label, icon and installer. getAppDetails combines
 * the label lookup, the system flags and the installer check into one AppDetails. A package name
 * that is not installed yields false, null or "Unknown" instead of an exception.
 */
package com.calletor.tmgr.phoneusagetime.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.List;

public class PackageUtils {

    public static boolean hasStoreInstalled(Context context){
        PackageManager pm = context.getPackageManager();
        // This flag also lists packages that were removed with their data kept; either of the two
        // store package names counts.
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo p : apps) {
            if (p.packageName.equals("com.google.market") || p.packageName.equals("com.android.vending")) {
                return true;
            }
        }

        return false;
    }

    public static boolean isLaunchable(Context context, String packName){

        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(0);

        // Scans every installed application for an exact name match and then requires a launch
        // intent, so installed packages without a launcher entry give false.
        for (int count = 0; count < applications.size(); count++) {
            if (applications.get(count).packageName.compareTo(packName) == 0) {
                Intent launchIntent = pm.getLaunchIntentForPackage(applications.get(count).packageName);
                if(launchIntent != null) {
                    return true;
                }
            }
        }

        return false;
    }
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static String getAppLabel(Context context, String packageName){

        String label = "";

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        label = (ai != null ? pm.getApplicationLabel(ai) : "Unknown").toString();

        return label;
    }
    public static Drawable getAppIcon(Context context, String packageName){
        Drawable drawable = null;
        PackageManager pm = context.getPackageManager();

        try {
            drawable = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return drawable;
    }

    public static boolean isInstalledFromStore(Context context, String packageName){
        boolean trusted = false;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            // getInstallerPackageName returns null when no installer is recorded and throws for
            // unknown packages; both cases end in the catch below and give false.
            if (installer.startsWith("com.android.vending")) {
                trusted = true;
            }
        } catch (Throwable throwable) {
            trusted = false;
        }
        return trusted;
    }

    static boolean isUserApp(ApplicationInfo ai) {
        // Apps shipped in the system image count as system even after an update, because
        // FLAG_UPDATED_SYSTEM_APP is in the mask too.
        int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return (ai.flags & mask) == 0;
    }

    public static AppDetails getAppDetails(Context context, String packageName, boolean checkVendor){

        AppDetails details = new AppDetails();

        PackageManager pm = context.getPackageManager();

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }


        if (ai != null) {
            details.label = (String) pm.getApplicationLabel(ai);
        }
        else {
            details.label =  "Unknown";
            // Returns early for a missing package, leaving system and trusted at false.
            return details;
        }

        // Without checkVendor, every found app is reported as a user app and trusted. With it,
        // system apps are trusted outright and user apps only when the Play Store installed them.
        if (checkVendor) {
            details.system = !isUserApp(ai);
            if (details.system) {
                details.trusted = true;
            } else {
                details.trusted = PackageUtils.isInstalledFromStore(context, packageName);
            }
        }
        else{
            details.system = false;
            details.trusted = true;
        }

        return details;
    }


}
