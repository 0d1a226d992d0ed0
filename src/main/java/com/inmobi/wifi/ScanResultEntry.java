/*
 * Plain mutable holder for one scanned network's address, name and signal level.
 */
package com.inmobi.wifi;

/**
 * One scanned network.
 */
public class ScanResultEntry {
    // The BSSID as a 48-bit number
    public long bssid;
    public String ssid;
    // Signal level (RSSI) in dBm
    public int rssi;
}
