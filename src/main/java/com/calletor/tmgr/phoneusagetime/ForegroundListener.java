package com.calletor.tmgr.phoneusagetime;

/**
 * Registered with UsageService.addListener to hear of usage updates.
 */
public interface ForegroundListener {

    void onUpdate();
}
