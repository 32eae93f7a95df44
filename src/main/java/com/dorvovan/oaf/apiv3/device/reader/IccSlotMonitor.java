package com.dorvovan.oaf.apiv3.device.reader;

import com.xinguodu.ddiinterface.Ddi;

// Contact slot: reports a card once one is inserted
class IccSlotMonitor implements SlotMonitor {
    private final MonitorCallback callback;
    private final OnCardInfoListener listener;
    private final int slotIndex = CardTypeMapper.slotIndexOf(CardSlotTypeEnum.ICC1);
    private boolean opened;
    private boolean finished;

    IccSlotMonitor(MonitorCallback callback, OnCardInfoListener listener) {
        this.callback = callback;
        this.listener = listener;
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
                    Ddi.ddi_iccpsam_open(slotIndex);
                    opened = true;
                }
                if (Ddi.ddi_iccpsam_get_status(slotIndex) > 1) {
                    finished = true;
                    CardInfoEntity info = new CardInfoEntity();
                    info.cardSlot = CardSlotTypeEnum.ICC1;
                    info.isICC = true;
                    result = new SearchResult(listener, 0, info);
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        // outside the lock: the callback halts the other monitors
        if (result != null) {
            callback.onResult(this, result);
        }
    }

    @Override
    public synchronized void halt() {
        finished = true;
        try {
            if (opened) {
                Ddi.ddi_iccpsam_close(slotIndex);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        opened = false;
    }
}
