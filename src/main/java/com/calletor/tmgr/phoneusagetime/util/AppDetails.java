/*
 * Result of PackageUtils.getAppDetails; both flags stay false when the package is not found.
 */
package com.calletor.tmgr.phoneusagetime.util;

public class AppDetails {
    public String label;
    public boolean system;
    public boolean trusted;
}
