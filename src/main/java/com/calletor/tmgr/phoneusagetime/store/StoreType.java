package com.calletor.tmgr.phoneusagetime.store;

/**
 * Store codes kept in AppConfig.storeType and compared with ==.
 */
public class StoreType {


    public static int GOOGLE_PLAY = 0;
    public static int GOOGLE_PLAY_ALT = 1;
    public static int SAMSUNG = 2;
    public static int AMAZON = 3;
    public static int NO_STORE = 9;

}
