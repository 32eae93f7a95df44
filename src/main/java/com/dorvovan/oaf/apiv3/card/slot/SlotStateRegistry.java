/*
 * Process-wide record of which slots are active and whether that state is persistent, reached
 * through getInstance. A slot counts as active only while it has an entry, and deactivating
 * removes the entry, so both queries report false for unknown slots. Each access locks the map.
 */
package com.dorvovan.oaf.apiv3.card.slot;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.HashMap;

public class SlotStateRegistry {
    private final HashMap<CardSlotTypeEnum, SlotState> slotStates = new HashMap<>();

    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and JVM class
         * initialization ensures this happens once.
         */
        static final SlotStateRegistry INSTANCE = new SlotStateRegistry();
    }

    public static SlotStateRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Always stores persistent as false, so it clears any persistent flag.
     */
    public void setActive(CardSlotTypeEnum slotType, boolean active) {
        setActive(slotType, active, false);
    }

    public void setActive(CardSlotTypeEnum slotType, boolean active, boolean persistent) {
        synchronized(slotStates) {
            if (active) {
                slotStates.put(slotType, new SlotState(true, persistent));
            } else {
                slotStates.remove(slotType);
            }
        }
    }

    public boolean isActive(CardSlotTypeEnum slotType) {
        synchronized(slotStates) {
            if (slotStates.containsKey(slotType)) {
                return slotStates.get(slotType).active;
            }
            return false;
        }
    }

    public boolean isPersistent(CardSlotTypeEnum slotType) {
        synchronized(slotStates) {
            if (slotStates.containsKey(slotType)) {
                return slotStates.get(slotType).persistent;
            }
            return false;
        }
    }

    class SlotState {
        boolean active;
        boolean persistent;

        public SlotState(boolean active, boolean persistent) {
            this.active = active;
            this.persistent = persistent;
        }
    }
}
