/*
 * Runs one scan from the command line under Robolectric. It installs the application context and
 * flags, and feeds the shadow WifiManager networks parsed from system properties. It then starts
 * WifiScanner with a listener that prints either a delivery or a timeout. Finally it advances the
 * main looper ten seconds so queued callbacks can run, and prints what getScanResults holds
 * afterwards.
 */
package com.inmobi.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.inmobi.commons.app.ContextHolder;
import com.inmobi.device.DeviceMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part, run by Robolectric: mvn -q test -Dtest=ScanExample
 * -Dnetworks='SSID,BSSID,level;...' -Dflags=N
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // flags defaults to 0, leaving both filtering bits clear; a non-numeric value throws
        // NumberFormatException and ends the run.
        DeviceMonitor.getInstance().config.wifiConfig.flags = Integer.parseInt(System.getProperty("flags", "0"));

        List<ScanResult> networks = new ArrayList<ScanResult>();
        // Networks are separated by semicolons and fields by commas, so
        // -Dnetworks='Home,aa:bb:cc:dd:ee:01,-40' gives one result. An unset property splits to
        // one empty string, which the next line skips.
        for (String network : System.getProperty("networks", "").split(";")) {
            if (network.isEmpty()) continue;
            // Each entry needs SSID, BSSID and level in that order, or the indexing below throws.
            String[] parts = network.split(",");
            ScanResult result = new ScanResult();
            result.SSID = parts[0];
            result.BSSID = parts[1];
            result.level = Integer.parseInt(parts[2]);
            networks.add(result);
        }
        // Hands the parsed list to Robolectric's shadow WifiManager before the scan is started.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(networks);

        boolean started = WifiScanner.start(new WifiScanner.ScanListener() {
            @Override
            public void onScanResults(List<ScanResultEntry> scanResults) {
                print("onScanResults", scanResults);
            }

            @Override
            public void onTimeout() {
                System.out.println("scan timed out");
            }
        });
        System.out.println("start: " + started);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        print("getScanResults", WifiScanner.getScanResults());
    }

    private static void print(String label, List<ScanResultEntry> entries) {
        System.out.println(label + ": " + (entries == null ? "null" : entries.size() + " entries"));
        if (entries == null) return;
        for (ScanResultEntry entry : entries) {
            System.out.println("  " + entry.ssid + " " + Long.toHexString(entry.bssid) + " " + entry.rssi);
        }
    }
}
