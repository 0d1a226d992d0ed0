/*
 * Exposes one eagerly created monitor whose final config chain leads to a Wi-Fi flags word.
 * Callers read and assign that word directly, so only its value ever changes.
 */
package com.inmobi.device;

/**
 * Shared device monitor; its config holds the Wi-Fi collection flags.
 */
public class DeviceMonitor {
    private static final DeviceMonitor instance = new DeviceMonitor();

    public final Config config = new Config();

    public static DeviceMonitor getInstance() {
        return instance;
    }

    public static class Config {
        public final WifiConfig wifiConfig = new WifiConfig();
    }

    public static class WifiConfig {
        // Bit 0: drop networks whose SSID ends with "_nomap". Bit 1: hide SSIDs.
        public int flags;
    }
}
