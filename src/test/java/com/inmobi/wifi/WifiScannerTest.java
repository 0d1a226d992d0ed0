/*
 * Exercises WifiScanner under Robolectric. Each test sets the shared context and flags, seeds the
 * shadow WifiManager with two networks, and drives delivery and timeout by idling the main looper.
 * A Recorder listener collects deliveries and counts timeouts for the assertions. Because the
 * scanner's state is static, tearDown stops it and clears the disable property, so nothing leaks
 * into the next test.
 */
package com.inmobi.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.inmobi.commons.app.ContextHolder;
import com.inmobi.device.DeviceMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    private WifiManager wifiManager;
    private final Recorder recorder = new Recorder();

    private static class Recorder implements WifiScanner.ScanListener {
        /**
         * Each delivered list is stored as given, so identity checks against getScanResults stay
         * possible.
         */
        final List<List<ScanResultEntry>> results = new ArrayList<List<ScanResultEntry>>();
        int timeouts;

        @Override
        public void onScanResults(List<ScanResultEntry> scanResults) {
            results.add(scanResults);
        }

        @Override
        public void onTimeout() {
            timeouts++;
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.setContext(app);
        // Reset because the monitor is a singleton whose flags would otherwise persist from
        // flagsFilterNomapAndHideSsids.
        DeviceMonitor.getInstance().config.wifiConfig.flags = 0;
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One ordinary network and one whose SSID carries the opt-out suffix, so each flag bit has
        // something to change.
        setNetworks(network("Home", "aa:bb:cc:dd:ee:01", -40), network("Cafe_nomap", "aa:bb:cc:dd:ee:02", -70));
    }

    @After
    public void tearDown() {
        System.clearProperty("safedk.disabled");
        // Stops any scan left pending, since the tests show that start is refused while a scan is
        // pending.
        WifiScanner.stop();
    }

    private static ScanResult network(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    private void setNetworks(ScanResult... networks) {
        shadowOf(wifiManager).setScanResults(Arrays.asList(networks));
    }

    private static void runLooper(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertEntry(ScanResultEntry entry, long bssid, String ssid, int rssi) {
        assertEquals(bssid, entry.bssid);
        assertEquals(ssid, entry.ssid);
        assertEquals(rssi, entry.rssi);
    }

    @Test
    public void scanDeliversEachNetworkAndFreesTheScanner() {
        assertTrue(WifiScanner.start(recorder));
        // Idling for zero seconds runs only what is already due, so the result arrives without the
        // clock reaching the timeout.
        runLooper(0);

        assertEquals(1, recorder.results.size());
        List<ScanResultEntry> entries = recorder.results.get(0);
        assertEquals(2, entries.size());
        // "aa:bb:cc:dd:ee:01" encodes to 0xaabbccddee01, and entries keep the order in which the
        // shadow WifiManager returned them.
        assertEntry(entries.get(0), 0xaabbccddee01L, "Home", -40);
        assertEntry(entries.get(1), 0xaabbccddee02L, "Cafe_nomap", -70);
        assertSame(entries, WifiScanner.getScanResults());

        // Idling ten seconds after delivery checks that no timeout still fires. The following
        // start succeeds, which shows the scanner was freed.
        runLooper(10);
        assertEquals(0, recorder.timeouts);
        assertTrue(WifiScanner.start(recorder));
    }

    @Test
    public void flagsFilterNomapAndHideSsids() {
        // Flags 1 sets bit 0 only, which drops Cafe_nomap. Flags 2 then sets only bit 1, which
        // keeps both networks but with null SSIDs.
        DeviceMonitor.getInstance().config.wifiConfig.flags = 1;
        WifiScanner.start(recorder);
        runLooper(0);
        List<ScanResultEntry> filtered = recorder.results.get(0);
        assertEquals(1, filtered.size());
        assertEntry(filtered.get(0), 0xaabbccddee01L, "Home", -40);

        DeviceMonitor.getInstance().config.wifiConfig.flags = 2;
        WifiScanner.start(recorder);
        runLooper(0);
        List<ScanResultEntry> hidden = recorder.results.get(1);
        assertEquals(2, hidden.size());
        assertEntry(hidden.get(0), 0xaabbccddee01L, null, -40);
        assertEntry(hidden.get(1), 0xaabbccddee02L, null, -70);
    }

    @Test
    public void timeoutWithoutResultsKeepsLatestResults() {
        // With an empty scan list, the test expects no onScanResults call at all, only the
        // timeout.
        setNetworks();
        List<ScanResultEntry> before = WifiScanner.getScanResults();

        assertTrue(WifiScanner.start(recorder));
        // Nine seconds leaves the timeout pending; one more second reaches ten and fires it.
        runLooper(9);
        assertEquals(0, recorder.timeouts);
        runLooper(1);

        assertEquals(1, recorder.timeouts);
        assertTrue(recorder.results.isEmpty());
        // A timeout leaves the previously stored results untouched, compared by identity.
        assertSame(before, WifiScanner.getScanResults());
        assertTrue(WifiScanner.start(recorder));
    }

    @Test
    public void startIsRefusedWithoutContextWithWifiOffAndWhilePending() {
        // Checks three refusals in order: no context, Wi-Fi disabled, and then a second start
        // while the first is still pending.
        ContextHolder.setContext(null);
        assertFalse(WifiScanner.start(recorder));

        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        wifiManager.setWifiEnabled(false);
        assertFalse(WifiScanner.start(recorder));

        wifiManager.setWifiEnabled(true);
        assertTrue(WifiScanner.start(recorder));
        Recorder second = new Recorder();
        assertFalse(WifiScanner.start(second));

        // The second listener is never called, so a refused start does not attach its listener to
        // the pending scan.
        runLooper(10);
        assertEquals(1, recorder.results.size());
        assertEquals(2, recorder.results.get(0).size());
        assertEquals(0, recorder.timeouts);
        assertTrue(second.results.isEmpty());
    }

    @Test
    public void startOnAnotherThreadWhileResultsArriveRegistersOnTheContext() throws Exception {
        assertTrue(WifiScanner.start(recorder));
        HandlerThread thread = new HandlerThread("scan");
        thread.start();
        Recorder second = new Recorder();
        FutureTask<Boolean> started = new FutureTask<Boolean>(() -> WifiScanner.start(second));
        // Holding WifiScanner's class lock makes the other thread block inside start. The loop
        // waits for the BLOCKED state so that the results are delivered while that thread is
        // waiting.
        synchronized (WifiScanner.class) {
            new Handler(thread.getLooper()).post(started);
            while (thread.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            // The pending scan's results arrive and stop() runs while the other thread waits.
            runLooper(0);
        }

        // Once the lock is released, the blocked start must succeed against the freed scanner. Its
        // own results then arrive on the next idle.
        assertTrue(started.get(5, TimeUnit.SECONDS));
        runLooper(0);
        thread.quitSafely();
        thread.join(5000);
        assertEquals(1, recorder.results.size());
        assertEquals(1, second.results.size());
    }

    @Test
    public void receiverIgnoresBroadcastWhenSdkIsDisabled() {
        assertTrue(WifiScanner.start(recorder));
        // Disabling the package after start makes the receiver ignore the broadcast. As a result,
        // only the timeout ends the scan and frees the scanner.
        System.setProperty("safedk.disabled", "com.inmobi");
        runLooper(10);

        assertTrue(recorder.results.isEmpty());
        assertEquals(1, recorder.timeouts);
        assertTrue(WifiScanner.start(recorder));
    }

    @Test
    public void encodeBssidRejectsNullAndMalformedAddresses() {
        assertEquals(0, WifiUtils.encodeBssid(null));
        // Five pairs and dash separators both fail the pattern and give 0, while mixed-case hex
        // parses normally.
        assertEquals(0, WifiUtils.encodeBssid("aa:bb:cc:dd:ee"));
        assertEquals(0, WifiUtils.encodeBssid("aa-bb-cc-dd-ee-ff"));
        assertEquals(0xaabbccddeeffL, WifiUtils.encodeBssid("AA:bb:cc:dd:ee:ff"));
    }
}
