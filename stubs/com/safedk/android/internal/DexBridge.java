// Stand-in for the instrumentation runtime's bridge, which no registry serves. An SDK is on
// unless the system property safedk.disabled lists its package (comma-separated).
package com.safedk.android.internal;

import com.safedk.android.analytics.StartTimeStats;

import java.util.Arrays;

public class DexBridge {
    public static boolean isSDKEnabled(String sdkPackage) {
        return !Arrays.asList(System.getProperty("safedk.disabled", "").split(",")).contains(sdkPackage);
    }

    // The argument is "package|method".
    public static void startMeasureIfSDKEnabled(String sdkAndMethod) {
        int bar = sdkAndMethod.indexOf('|');
        String sdkPackage = sdkAndMethod.substring(0, bar);
        if (isSDKEnabled(sdkPackage)) {
            StartTimeStats.getInstance().startMeasure(sdkPackage, sdkAndMethod.substring(bar + 1));
        }
    }
}
