package com.dorvovan.oaf.apiv3.device.reader;

import com.xinguodu.ddiinterface.Ddi;

// Magnetic stripe head: reports the tracks of a swiped card
class MscSlotMonitor implements SlotMonitor {
    private final MonitorCallback callback;
    private final OnCardInfoListener listener;
    private final boolean magRawData;
    private boolean opened;
    private boolean finished;

    MscSlotMonitor(MonitorCallback callback, OnCardInfoListener listener, boolean magRawData) {
        this.callback = callback;
        this.listener = listener;
        this.magRawData = magRawData;
    }

    @Override
    public void poll() {
        SearchResult result = null;
        synchronized (this) {
            if (finished) {
                return;
            }
            try {
                if (!opened) {
                    Ddi.ddi_mag_open();
                    opened = true;
                }
                byte[] tk1 = new byte[256];
                byte[] tk2 = new byte[256];
                byte[] tk3 = new byte[256];
                if (Ddi.ddi_mag_read(tk1, tk2, tk3) > 0) {
                    finished = true;
                    CardInfoEntity info = new CardInfoEntity();
                    info.cardSlot = CardSlotTypeEnum.SWIPE;
                    info.tk1 = track(tk1);
                    info.tk2 = track(tk2);
                    info.tk3 = track(tk3);
                    // raw tracks keep their sentinels and are handed over as read
                    if (!magRawData && info.tk2 != null) {
                        int separator = info.tk2.toUpperCase().replace('D', '=').indexOf('=');
                        if (separator > 0) {
                            info.cardNo = info.tk2.substring(0, separator);
                        }
                        info.expiredDate = TrackDataParser.extractExpiry(info.tk2);
                        info.serviceCode = TrackDataParser.extractServiceCode(info.tk2);
                        info.isICC = TrackDataParser.isIcCard(info.tk2);
                    }
                    result = new SearchResult(listener, 0, info);
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        if (result != null) {
            callback.onResult(this, result);
        }
    }

    // zero-terminated ASCII from the driver; null when the track is empty
    private static String track(byte[] data) {
        int len = 0;
        while (len < data.length && data[len] != 0) {
            len++;
        }
        return len == 0 ? null : new String(data, 0, len);
    }

    @Override
    public synchronized void halt() {
        finished = true;
        try {
            if (opened) {
                Ddi.ddi_mag_close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        opened = false;
    }
}
