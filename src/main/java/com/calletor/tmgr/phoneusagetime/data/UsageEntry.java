/*
 * Mutable holder for one UsageDatabase row: a package name and its time value, filled through
 * setters when rows are read.
 */
package com.calletor.tmgr.phoneusagetime.data;

public class UsageEntry {

    String packageName;
    long time;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public long getTime() {
        return time;
    }
    public String getPackageName() {
        return packageName;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
