/*
 * Picks the monitor class for a slot, giving the FeliCa settings only to the RF monitor and the
 * raw-data flag only to the magnetic-stripe monitor.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class SlotMonitorFactory {

    static SlotMonitor createMonitor(MonitorCallback callback, CardSlotTypeEnum cardSlot, OnCardInfoListener listener, boolean felicaSupport, byte[] felicaSystemCode, byte[] felicaRequestCode, boolean magRawData) {

        SlotMonitor slotMonitor;
        switch (cardSlot) {
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                slotMonitor = new IccSlotMonitor(callback, listener);
                break;

            case RF:
                slotMonitor = new RfSlotMonitor(callback, listener, felicaSupport, felicaSystemCode, felicaRequestCode);
                break;

            // Every slot other than ICC, PSAM and RF, including SWIPE, gets a magnetic-stripe
            // monitor.
            default:
                slotMonitor = new MscSlotMonitor(callback, listener, magRawData);
                break;
        }

        return slotMonitor;
    }

}
