package com.calletor.tmgr.phoneusagetime;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Calls the activities make on SampleUpdateService once bound. The service and the activities run
 * in one process, so the binder handed to onServiceConnected is the service's own Stub.
 */
public interface UsageService {

    void requestRefresh(int option) throws RemoteException;

    void flushUsage() throws RemoteException;

    int getUnknownCount() throws RemoteException;

    void addListener(ForegroundListener listener) throws RemoteException;

    void removeListener(ForegroundListener listener) throws RemoteException;

    void setNotifyUpdates(boolean active) throws RemoteException;

    abstract class Stub extends Binder implements UsageService {

        public static UsageService asInterface(IBinder binder) {
            return (UsageService) binder;
        }
    }
}
