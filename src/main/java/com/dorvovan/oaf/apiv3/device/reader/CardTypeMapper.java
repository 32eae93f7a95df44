/*
 * Static lookups used by CardReaderImpl: one turns a slot into the index the driver expects, the
 * other turns a SAK byte into an RF card type.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class CardTypeMapper {
    // PSAM slots map to 1..3, every other slot to 0
    public static int slotIndexOf(CardSlotTypeEnum slot) {
        int slotNo;
        // ICC1, ICC2, ICC3 and RF all fall through to 0; a null slot would throw
        // NullPointerException from this switch.
        switch (slot) {
            case PSAM1:
                slotNo = 1;
                break;

            case PSAM2:
                slotNo = 2;
                break;

            case PSAM3:
                slotNo = 3;
                break;

            default:
                slotNo = 0;
                break;
        }
        return slotNo;
    }

    // Card type from the SAK byte
    public static RfCardTypeEnum rfCardTypeOf(byte sak) {
        RfCardTypeEnum rfCardType;
        switch (sak) {
            case 0x00:
                rfCardType = RfCardTypeEnum.ULTRALIGHT;
                break;

            case 0x18:
                rfCardType = RfCardTypeEnum.S70;
                break;

            case 0x08:
                rfCardType = RfCardTypeEnum.S50;
                break;

            case 0x20:
                rfCardType = RfCardTypeEnum.TYPE_A_CPU;
                break;

            case 0x28:
                rfCardType = RfCardTypeEnum.S50_PRO;
                break;

            case 0x38:
                rfCardType = RfCardTypeEnum.S70_PRO;
                break;

            // Unlisted values, such as 0x09, give MEMORY_OTHER, so the result is never null.
            default:
                rfCardType = RfCardTypeEnum.MEMORY_OTHER;
        }
        return rfCardType;
    }

}
