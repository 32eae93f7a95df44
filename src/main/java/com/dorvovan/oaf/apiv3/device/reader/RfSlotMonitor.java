/*
 * Watches the contactless field through the POS driver. On the first poll, open powers the field
 * on, after loading any FeliCa codes. Each poll then reads the field status until a card is
 * present, and halt powers the field off and closes it.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.oaf.apiv3.card.slot.SlotStateRegistry;
import com.xinguodu.ddiinterface.Ddi;

// Contactless field: reports a card once one is tapped
class RfSlotMonitor extends DriverSlotMonitor {
    /**
     * When false, the FeliCa codes are never passed to the driver, whatever they hold.
     */
    private final boolean felicaSupport;
    private final byte[] felicaSystemCode;
    private final byte[] felicaRequestCode;

    RfSlotMonitor(MonitorCallback callback, OnCardInfoListener listener, boolean felicaSupport,
                  byte[] felicaSystemCode, byte[] felicaRequestCode) {
        super(callback, listener);
        this.felicaSupport = felicaSupport;
        this.felicaSystemCode = felicaSystemCode;
        this.felicaRequestCode = felicaRequestCode;
    }

    @Override
    void open() {
        Ddi.ddi_rf_open();
        // If open throws, poll catches it and leaves the monitor unopened, so the next poll runs
        // the whole sequence again.
        byte typeOrder = 0x3;   // type A + type B
        if (felicaSupport) {
            // FeliCa support replaces the value handed to ddi_rf_poweron. The codes are set first
            // so that they are in place when the field powers on.
            typeOrder = 0x4;
            if (felicaSystemCode != null) {
                Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
            }
            if (felicaRequestCode != null) {
                // Only the first byte of the request code array reaches the driver.
                Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
            }
        }
        Ddi.ddi_rf_poweron(typeOrder);
    }

    @Override
    CardInfoEntity detect() {
        int status = Ddi.ddi_rf_get_status();
        // A status of 0 or 1 means no card. A status of 2 reports the card without marking the
        // slot active in the registry.
        if (status <= 1) {
            return null;
        }
        if (status == 3 || status == 4) {
            // the search already activated the CPU card
            SlotStateRegistry.getInstance().setActive(CardSlotTypeEnum.RF, true, true);
        }
        CardInfoEntity info = new CardInfoEntity();
        info.cardSlot = CardSlotTypeEnum.RF;
        return info;
    }

    @Override
    void close() {
        // Undoes open in reverse order: the field is powered off before the driver is closed.
        Ddi.ddi_rf_poweroff();
        Ddi.ddi_rf_close();
    }
}
