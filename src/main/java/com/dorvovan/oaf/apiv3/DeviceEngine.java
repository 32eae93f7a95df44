/*
 * Hands out device objects that all share the Context given at construction. The card reader is
 * created lazily once and then reused, while each handler getter builds a new object per call for
 * the given slot or application id.
 */
package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandlerImpl;
import com.dorvovan.oaf.apiv3.card.slot.SlotCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandlerImpl;

// Entry point of the device SDK
public class DeviceEngine {
    private final Context context;
    private CardReader cardReader;

    public DeviceEngine(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls still create a single CardReaderImpl.
     */
    public synchronized CardReader getCardReader() {
        if (cardReader == null) {
            cardReader = new CardReaderImpl(context);
        }
        return cardReader;
    }

    public CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slot) {
        return new SlotCardHandler(context, slot);
    }

    public MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum slot) {
        return new MemoryCardHandlerImpl(context, slot);
    }

    public EmvHandler getEmvHandler(String appId) {
        return new EmvHandlerImpl(context, appId);
    }
}
