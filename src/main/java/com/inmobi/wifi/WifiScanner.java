package com.inmobi.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.commons.app.ContextHolder;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.List;

/**
 * Serialized access to Wi-Fi scanner.
 */
public class WifiScanner {
    private static final String TAG = "c";

    private static IntentFilter scanFilter = null;

    /**
     * Register for scan results and trigger a scan. Stop scanner and notify
     * listener when results are received. No scan is started if the scanner
     * has already been started and results have not been returned yet.
     *
     * @param listener Receives scan results
     * @return returns true if the scan is started, false otherwise
     */
    public static synchronized boolean start(ScanListener listener) {
        // Sets the shared context that startScan registers the receiver on, and that stop()
        // unregisters from and then clears.
        context = ContextHolder.getContext();
        // The caller's thread needs a Looper, because both the timeout and the scan broadcast are
        // delivered on it.
        return startScan(Looper.myLooper(), listener);
    }

    /**
     * Get latest available scan results. Returns null if no scan results
     * have been received yet. Results are only refreshed by
     * {@link #start(ScanListener)}.
     *
     * @return the latest scan results, or null
     */
    public static List<ScanResultEntry> getScanResults() {
        return scanResults;
    }

    public static interface ScanListener {
        // Called with the results after the scanner has been stopped
        void onScanResults(List<ScanResultEntry> scanResults);

        // Called when no results arrived before the timeout
        void onTimeout();
    }

    static ScanListener listener;

    private static Runnable timeoutTask;
    private static Handler handler;

    @SuppressLint("StaticFieldLeak")
	static Context context;
    static List<ScanResultEntry> scanResults;

    @SuppressLint({"WifiManagerPotentialLeak", "MissingPermission"})
    private static BroadcastReceiver scanReceiver = null;
    private static boolean scanning;

    static {
        Logger.d("inMobi|SafeDK: Execution> Lcom/inmobi/a/b/c;-><clinit>()V");
        if (DexBridge.isSDKEnabled("com.inmobi")) {
            StartTimeStats instance = StartTimeStats.getInstance();
            instance.startMeasure("com.inmobi", "Lcom/inmobi/a/b/c;-><clinit>()V");
            initStatics();
            instance.stopMeasure("Lcom/inmobi/a/b/c;-><clinit>()V");
        }
    }

    /**
     * Runs only when the SDK is enabled. Otherwise the filter, the timeout task and the receiver
     * stay null.
     */
    static void initStatics() {
        scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        timeoutTask = new Runnable() {
            @Override
            public final void run() {
                // Read before stop(), which clears the listener.
                ScanListener oldListener = listener;
                stop();
                if(oldListener != null) {
                    oldListener.onTimeout();
                }
            }
        };

        scanReceiver = new ScanReceiver();
    }

    //Only allow one scan at a time
    @SuppressLint("MissingPermission")
    private static synchronized boolean startScan(Looper looper,
                                                  ScanListener listener) {
        // A non-null handler means a scan is pending. It stays set until results arrive or the
        // timeout fires.
        if (handler != null) return false;

        Context context = ContextHolder.getContext();
        if (context == null) return false;

        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null || !wm.isWifiEnabled()) return false;
        WifiScanner.listener = listener;

        handler = new Handler(looper);
        // If results don't arrive within 10000 ms, the listener gets onTimeout instead.
        handler.postDelayed(timeoutTask, 10000);

        // Keeps register and unregister paired, so the receiver is never registered twice.
        if (!scanning) {
            scanning = true;
            WifiScanner.context.registerReceiver(scanReceiver, scanFilter, null, handler);
        }
        // Even when this returns false, the timeout stays armed and will still call stop().
        return wm.startScan();
    }

    static synchronized void stop() {
        // With no scan pending there is nothing to undo, so repeated calls are harmless.
        if (handler == null) return;

        handler.removeCallbacks(timeoutTask);

        if (WifiScanner.scanning) {
            WifiScanner.scanning = false;
            try {
                context.unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver not registered; ignore.
            }
        }

        handler = null;
        listener = null;
        context = null;
    }
}
