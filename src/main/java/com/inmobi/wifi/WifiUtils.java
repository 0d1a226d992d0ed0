/*
 * Static helpers that test bits of the Wi-Fi flags word, check SSIDs for the opt-out suffix and
 * turn BSSID strings into numbers.
 */
package com.inmobi.wifi;

import java.util.regex.Pattern;

final class WifiUtils {
    // Suffix by which an access point's owner opts out of location collection
    private static final String NOMAP_SUFFIX = "_nomap";
    private static final Pattern BSSID = Pattern.compile("\\p{XDigit}{2}(:\\p{XDigit}{2}){5}");

    // Whether bit number bit (0 is the lowest) is set
    static boolean isFlagSet(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    static boolean isSsidFilterEnabled(int flags) {
        return isFlagSet(flags, 0);
    }

    static boolean isFiltered(boolean exclude, String ssid) {
        return exclude && ssid != null && ssid.endsWith(NOMAP_SUFFIX);
    }

    // "aa:bb:cc:dd:ee:ff" as 0xaabbccddeeff; 0 for null or a malformed address
    static long encodeBssid(String bssid) {
        // Only exactly six colon-separated hex pairs pass, so dashes or five pairs give 0. Twelve
        // hex digits always fit in a long, so parseLong cannot overflow here.
        if (bssid == null || !BSSID.matcher(bssid).matches()) return 0;
        return Long.parseLong(bssid.replace(":", ""), 16);
    }
}
