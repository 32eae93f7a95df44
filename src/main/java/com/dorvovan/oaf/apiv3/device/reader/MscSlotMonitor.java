/*
 * Watches the magnetic stripe head through the POS driver. Each poll tries one read. The first
 * read that returns data is turned into a card entity: the tracks come as zero-terminated text,
 * and unless raw data was asked for, the card number, expiry, service code and ICC flag are taken
 * from track 2.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.xinguodu.ddiinterface.Ddi;

// Magnetic stripe head: reports the tracks of a swiped card
class MscSlotMonitor extends DriverSlotMonitor {
    /**
     * When true, only the three track strings are filled in, and the track-2 fields below stay
     * unset.
     */
    private final boolean magRawData;

    MscSlotMonitor(MonitorCallback callback, OnCardInfoListener listener, boolean magRawData) {
        super(callback, listener);
        this.magRawData = magRawData;
    }

    @Override
    void open() {
        Ddi.ddi_mag_open();
    }

    @Override
    CardInfoEntity detect() {
        // Each buffer gives the driver up to 256 bytes per track. track() stops at the first zero
        // byte.
        byte[] tk1 = new byte[256];
        byte[] tk2 = new byte[256];
        byte[] tk3 = new byte[256];
        // A result of zero or less means nothing was swiped yet, so poll simply tries again next
        // time.
        if (Ddi.ddi_mag_read(tk1, tk2, tk3) <= 0) {
            return null;
        }
        CardInfoEntity info = new CardInfoEntity();
        info.cardSlot = CardSlotTypeEnum.SWIPE;
        info.tk1 = track(tk1);
        info.tk2 = track(tk2);
        info.tk3 = track(tk3);
        // raw tracks keep their sentinels and are handed over as read
        if (!magRawData && info.tk2 != null) {
            // The card number is whatever comes before the first D or = in track 2. For example,
            // "1234567890123456D2512101" gives separator 16 and card number "1234567890123456". A
            // separator at index 0, or none at all, leaves cardNo unset.
            int separator = info.tk2.toUpperCase().replace('D', '=').indexOf('=');
            if (separator > 0) {
                info.cardNo = info.tk2.substring(0, separator);
            }
            info.expiredDate = TrackDataParser.extractExpiry(info.tk2);
            info.serviceCode = TrackDataParser.extractServiceCode(info.tk2);
            info.isICC = TrackDataParser.isIcCard(info.tk2);
        }
        return info;
    }

    // zero-terminated ASCII from the driver; null when the track is empty
    private static String track(byte[] data) {
        // Counts bytes up to the first zero, or up to the buffer's end if there is none. The text
        // is decoded with the platform's default charset.
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return len == 0 ? null : new String(data, 0, len);
    }

    @Override
    void close() {
        Ddi.ddi_mag_close();
    }
}
