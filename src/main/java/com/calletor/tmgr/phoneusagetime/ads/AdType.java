/*
 * Integer codes that AdLoader stores in adType to select a network.
 */
package com.calletor.tmgr.phoneusagetime.ads;

public class AdType {


    public static int ADMOB = 1;
    public static int APPBRAIN = 0;
    public static int NONE = 9;

}
