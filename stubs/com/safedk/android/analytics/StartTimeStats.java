// Stand-in for the instrumentation runtime's start-time measurements, which no registry serves.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class StartTimeStats {
    private static final StartTimeStats instance = new StartTimeStats();

    private final Map<String, Long> starts = new HashMap<String, Long>();

    public static StartTimeStats getInstance() {
        return instance;
    }

    public synchronized void startMeasure(String sdkPackage, String method) {
        starts.put(method, System.nanoTime());
    }

    public synchronized void stopMeasure(String method) {
        Long start = starts.remove(method);
        if (start != null) {
            Logger.d(method + " took " + (System.nanoTime() - start) / 1000 + " us");
        }
    }
}
