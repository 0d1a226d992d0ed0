/*
 * Receives the Wi-Fi scan-results broadcast for WifiScanner and converts the platform results into
 * ScanResultEntry objects. onReceive does nothing unless the SDK is enabled; otherwise it times a
 * call to handleScanResults. That method takes the waiting listener and the Wi-Fi service from
 * WifiScanner's shared static state, then calls WifiScanner.stop(). Finally it filters, converts,
 * stores and delivers the results to that listener.
 */
package com.inmobi.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.inmobi.device.DeviceMonitor;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

final class ScanReceiver extends BroadcastReceiver {
    private ScanReceiver(StartTimeStats stats) {
        super();
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/a/b/c$2;-><init>()V");
        DexBridge.startMeasureIfSDKEnabled("com.inmobi|Lcom/inmobi/a/b/c$2;-><init>()V");
    }

    /**
     * The argument is evaluated first, so logConstruction logs before the private constructor logs
     * again and starts the measurement, which is stopped once it returns.
     */
    ScanReceiver() {
        this(logConstruction());
        StartTimeStats.getInstance().stopMeasure("Lcom/inmobi/a/b/c$2;-><init>()V");
    }

    // Logs the construction before the delegated constructor runs
    private static StartTimeStats logConstruction() {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/a/b/c$2;-><init>()V");
        return StartTimeStats.getInstance();
    }

    public void handleScanResults(Context context, Intent intent) {

        // Captured before stop() clears the listener
        WifiScanner.ScanListener oldListener = WifiScanner.listener;
        // Looked up before stop() because stop() sets WifiScanner.context to null.
        WifiManager wm = (WifiManager) WifiScanner.context
                .getSystemService(Context.WIFI_SERVICE);

        WifiScanner.stop();

        // With no waiting listener the scanner is still stopped, but the results are dropped.
        if (oldListener == null || wm == null) return;

        List<ScanResult> scanResults = wm.getScanResults();

        // One flags value drives both rules: isSsidFilterEnabled decides whether
        // WifiUtils.isFiltered skips an SSID, and when isFlagSet reports flag 1 every stored SSID
        // is null while BSSID and level are kept.
        int flags = DeviceMonitor.getInstance().config.wifiConfig.flags;
        boolean exclude = WifiUtils.isSsidFilterEnabled(flags);
        boolean hidden = WifiUtils.isFlagSet(flags, 1);

        ArrayList<ScanResultEntry> scannedInfo = new ArrayList<ScanResultEntry>();

        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                if (WifiUtils.isFiltered(exclude, scanResult.SSID)) {
                    continue;
                }

                ScanResultEntry result = null;
                if (scanResult != null) {
                    result = new ScanResultEntry();
                    result.bssid = WifiUtils.encodeBssid(scanResult.BSSID);
                    result.ssid = hidden ? null : scanResult.SSID;
                    result.rssi = scanResult.level;
                }
                scannedInfo.add(result);
            }

        }

        // Stored before the callback, so getScanResults already returns this list while the
        // listener runs.
        WifiScanner.scanResults = scannedInfo;
        oldListener.onScanResults(WifiScanner.scanResults);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/a/b/c$2;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        if (!DexBridge.isSDKEnabled("com.inmobi")) {
            return;
        }
        StartTimeStats instance = StartTimeStats.getInstance();
        instance.startMeasure("com.inmobi",
                "Lcom/inmobi/a/b/c$2;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
        handleScanResults(context, intent);
        instance.stopMeasure("Lcom/inmobi/a/b/c$2;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V");
    }
}
