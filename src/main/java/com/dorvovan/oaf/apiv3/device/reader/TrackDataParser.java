/*
 * Pulls fields out of magnetic track text by offset from the first separator, where '=' and 'D' in
 * either case count. The uppercase copy is used only to find that index; the returned substrings
 * come from the original text.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

public class TrackDataParser {

    // Three characters after the four-digit expiry that follows the separator
    public static String extractServiceCode(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return null;
        String normalized = trackData.toUpperCase().replaceAll("D", "=");
        int separator = normalized.indexOf('=');
        // A separator at index 0, or too little text after it, gives null. For example,
        // "1234=2512201" has its separator at 4 and returns characters 9 to 11, "201".
        if (separator > 0 && (((separator + 1) + 4 + 3) <= trackData.length())) {
            return trackData.substring(separator + 1 + 4, separator + 1 + 4 + 3);
        }
        return null;
    }

    // Four characters right after the separator
    public static String extractExpiry(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return null;
        String normalized = trackData.toUpperCase().replaceAll("D", "=");
        int separator = normalized.indexOf('=');
        if (separator > 0 && (((separator + 1) + 4) <= trackData.length())) {
            return trackData.substring(separator + 1, separator + 1 + 4);
        }
        return null;
    }

    // First service code digit 2 or 6 marks a chip card
    public static boolean isIcCard(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return false;
        String normalized = trackData.toUpperCase().replaceAll("D", "=");
        int separator = normalized.indexOf('=');
        // Index separator+5 is the first service-code character; in "1234=2512201" it is '2', so
        // the result is true.
        if (separator > 0 && (separator + 5) < trackData.length()) {
            char sc = trackData.charAt(separator + 5);
            return (sc == '2' || sc == '6');
        }
        return false;
    }

}
