/*
 * Reports Runtime.maxMemory() in whole megabytes, rounded down, so 201326592 bytes gives 192;
 * yields 0 if the read throws.
 */
package com.calletor.tmgr.phoneusagetime.util;

public class MemoryUtils {

    public static long getMaxHeapMb() {

        long maxHeapMb = 0;
        long maxMemory = 0;

        try {

            Runtime runtime = Runtime.getRuntime();
            maxMemory = runtime.maxMemory();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        maxHeapMb = maxMemory/1024/1024;

        return maxHeapMb;
    }

}
