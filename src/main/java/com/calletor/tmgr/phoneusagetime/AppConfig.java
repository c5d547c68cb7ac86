package com.calletor.tmgr.phoneusagetime;

import com.calletor.tmgr.phoneusagetime.store.StoreType;

/**
 * Build settings. The store links the app builds are Play's.
 */
public class AppConfig {

    public static int storeType = StoreType.GOOGLE_PLAY;

}
