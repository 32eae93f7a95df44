package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

public class TrackDataParser {

    // Three characters after the four-digit expiry that follows the separator
    public static String extractServiceCode(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return null;
        String str1 = trackData.toUpperCase().replaceAll("D", "=");
        int me = str1.indexOf('=');
        if (me > 0 && (((me + 1) + 4 + 3) <= trackData.length())) {
            return trackData.substring(me + 1 + 4, me + 1 + 4 + 3);
        }
        return null;
    }

    // Four characters right after the separator
    public static String extractExpiry(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return null;
        String str1 = trackData.toUpperCase().replaceAll("D", "=");
        int me = str1.indexOf('=');
        if (me > 0 && (((me + 1) + 4) <= trackData.length())) {
            return trackData.substring(me + 1, me + 1 + 4);
        }
        return null;
    }

    // First service code digit 2 or 6 marks a chip card
    public static boolean isIcCard(String trackData) {
        if (TextUtils.isEmpty(trackData))
            return false;
        String str1 = trackData.toUpperCase().replaceAll("D", "=");
        int me = str1.indexOf('=');
        if (me > 0 && (me + 5) < trackData.length()) {
            char sc = trackData.charAt(me + 5);
            return (sc == '2' || sc == '6');
        }
        return false;
    }

}
