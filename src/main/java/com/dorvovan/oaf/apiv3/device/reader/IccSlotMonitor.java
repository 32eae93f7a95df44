/*
 * Watches the contact card slot through the POS driver. The inherited poll opens the slot once,
 * then asks for its status on each later poll until a card is seen.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.xinguodu.ddiinterface.Ddi;

// Contact slot: reports a card once one is inserted
class IccSlotMonitor extends DriverSlotMonitor {
    /**
     * The driver index for ICC1, looked up once and used by open, detect and close alike.
     */
    private final int slotIndex = CardTypeMapper.slotIndexOf(CardSlotTypeEnum.ICC1);

    IccSlotMonitor(MonitorCallback callback, OnCardInfoListener listener) {
        super(callback, listener);
    }

    @Override
    void open() {
        Ddi.ddi_iccpsam_open(slotIndex);
    }

    @Override
    CardInfoEntity detect() {
        // A status of 0 or 1 is treated as no card. Any higher value reports a card with only its
        // slot and the ICC flag set.
        if (Ddi.ddi_iccpsam_get_status(slotIndex) <= 1) {
            return null;
        }
        CardInfoEntity info = new CardInfoEntity();
        info.cardSlot = CardSlotTypeEnum.ICC1;
        info.isICC = true;
        return info;
    }

    @Override
    void close() {
        Ddi.ddi_iccpsam_close(slotIndex);
    }
}
