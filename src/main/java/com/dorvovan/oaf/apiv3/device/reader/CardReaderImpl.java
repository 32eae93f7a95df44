/*
 * Adapts the card reader interface to the Ddi native driver. searchCard checks its arguments,
 * copies the stored FeliCa and magnetic raw-data settings into the CardSearchManager singleton and
 * starts an asynchronous search. open, close, isCardExist, getRfCardType, getRfCardInfo and setETU
 * call the driver directly for a single slot. The setters only store settings, except
 * setMagReaderRawData, which also sends the flag to the magnetic reader. Every driver call is
 * wrapped so that exceptions, missing native methods and unloaded libraries are printed and turned
 * into a failure value, null, false or a silent return instead of propagating.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;
import com.xinguodu.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

public class CardReaderImpl implements CardReader {
    private Context context;
    /**
     * These settings stay here until the next searchCard copies them to the search manager;
     * open(RF) also reads the FeliCa ones directly.
     */
    private boolean felicaSupport;
    private byte[] felicaSystemCode;
    private byte[] felicaRequestCode;
    private boolean magRawData;

    public CardReaderImpl(Context context) {
        this.context = context;
    }

    /**
     * Returns -2 for a null or empty slot set, a negative timeout, a null listener or any PSAM
     * slot. Returns -1 when the driver layer throws, and 0 once the search has been handed to
     * CardSearchManager; the card itself is reported later through the listener.
     */
    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> cardSlots, int timeout, OnCardInfoListener listener) {
        try {
            if (cardSlots == null || cardSlots.size() == 0 || timeout < 0 || listener == null) {
                return -2;
            }
            
            // 如果寻卡卡槽类型中不支持PSAM卡，返回参数错误
            if (cardSlots.contains(CardSlotTypeEnum.PSAM1)
                    || cardSlots.contains(CardSlotTypeEnum.PSAM2)
                    || cardSlots.contains(CardSlotTypeEnum.PSAM3)) {
                return -2;
            }

            // Settings are pushed before startSearch because the manager passes them to each slot
            // monitor as it is created, so later changes do not reach monitors that already exist.
            CardSearchManager.getInstance().setFelicaSupport(felicaSupport);
            CardSearchManager.getInstance().setFelicaSystemCode(felicaSystemCode);
            CardSearchManager.getInstance().setFelicaRequestCode(felicaRequestCode);
            CardSearchManager.getInstance().setMagRawData(magRawData);

            CardSearchManager.getInstance().startSearch(cardSlots, timeout, listener);

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Delegates to the manager, which stops the search thread, halts every monitor and drops all
     * pending listeners without calling them.
     */
    @Override
    public void stopSearch() {
        try {
            CardSearchManager.getInstance().stopSearch();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * ICC and PSAM slots are opened by driver index, and RF by opening and then powering the
     * field; SWIPE and other slots are ignored. A null slot returns without touching the driver.
     */
    @Override
    public void open(CardSlotTypeEnum cardSlot) {
        if (cardSlot == null) {
            return;
        }

        try {
            switch (cardSlot) {
                // ICC  PSAM
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    Ddi.ddi_iccpsam_open(CardTypeMapper.slotIndexOf(cardSlot));
                    break;

                // RF
                case RF:
                    LogUtils.debug("非接卡槽打开");
                    Ddi.ddi_rf_open();

                    // Without FeliCa the power-on argument stays 0x3, because 0x3 | 0x1 is still
                    // 0x3. With FeliCa it becomes 0x4, and the optional system and request codes
                    // are sent before power-on.
                    byte typeOrder = 0x3;
                    if (!felicaSupport) {   // 默认typeA typeB
                        typeOrder |= 0x1;
                    } else {                // felica
                        typeOrder = 0x4;
                        if (felicaSystemCode != null) {
                            Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
                        }
                        if (felicaRequestCode != null) {
                            // Only the first byte is sent; setFelicaRequestCode always stores a
                            // one-element array.
                            Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
                        }
                    }
                    Ddi.ddi_rf_poweron(typeOrder);
                    break;

                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses open for one slot and also closes the magnetic reader for SWIPE; null or unlisted
     * slots do nothing.
     */
    @Override
    public void close(CardSlotTypeEnum cardSlot) {
        if (cardSlot == null) {
            return;
        }

        try {
            switch (cardSlot) {
                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;

                // ICC  PSAM
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    int slotIndex = CardTypeMapper.slotIndexOf(cardSlot);
                    // The card is powered off before the slot is closed, using the same driver
                    // index that open used.
                    Ddi.ddi_iccpsam_poweroff(slotIndex);
                    Ddi.ddi_iccpsam_close(slotIndex);
                    break;

                // RF
                case RF:
                    // The RF card is removed and the field powered off before the RF module is
                    // closed, the reverse of open's open-then-power-on order.
                    Ddi.ddi_rf_remove();

                    Ddi.ddi_rf_poweroff();
                    LogUtils.debug("非接卡槽关闭");

                    Ddi.ddi_rf_close();
                    break;

                default:
                    break;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the slot and reads its status up to five times back to back, treating any status above
     * 1 as a card present. When a card is found the slot is left open; only the not-found path
     * closes it again. Null slots, other slot types and driver failures give false.
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlot) {
        if (cardSlot == null) {
            return false;
        }

        try {
            switch (cardSlot) {
                // ICC  PSAM
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    open(cardSlot);
                    for (int i = 0; i < 5; i++) {
                        int status = Ddi.ddi_iccpsam_get_status(CardTypeMapper.slotIndexOf(cardSlot));
                        LogUtils.debug("ddi_iccpsam_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(cardSlot);
                    return false;

                // RF
                case RF:
                    open(cardSlot);
                    for (int i = 0; i < 5; i++) {
                        int status = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", status);
                        if (status > 1) {
                            return true;
                        }
                    }
                    close(cardSlot);
                    return false;

                default:
                    return false;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the RF status up to five times without opening the field itself, so it relies on an
     * earlier open or isCardExist. Statuses 3, 4 and 7 map directly to Type A CPU, Type B CPU and
     * FeliCa, and status 2 gives null.
     */
    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlot) {
        RfCardTypeEnum rfCardType = null;
        if (cardSlot == null) {
            return null;
        }

        try {
            if (cardSlot != CardSlotTypeEnum.RF) {
                return null;
            }
            // If no read sees a status above 1, the loop ends and null is returned.
            for (int i = 0; i < 5; i++) {
                int status = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", status);
                if (status > 1) {
                    switch (status) {
                        case 2:
                            return null;
                        case 3:
                            return RfCardTypeEnum.TYPE_A_CPU;
                        case 4:
                            return RfCardTypeEnum.TYPE_B_CPU;
                        case 7:
                            return RfCardTypeEnum.FELICA;
                        default:
                            // Other statuses above 1 fall back to the SAK byte. If the driver
                            // returns 0, CardTypeMapper decodes it (for example 0x08 gives S50); a
                            // nonzero return leaves the result null.
                            byte[] sak = new byte[1];
                            switch (Ddi.ddi_rf_ioctl_Sak(sak)) {
                                case 0x0:
                                    rfCardType = CardTypeMapper.rfCardTypeOf(sak[0]);
                            }
                            return rfCardType;
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fills the caller's Type A entity from the driver's card info and returns 0; a nonzero driver
     * result or a failure returns -1. UID and ATS are trimmed to their reported lengths, so a
     * uid_len of 4 copies the first four bytes, and a zero length leaves that field as it was.
     */
    @Override
    public int getRfCardInfo(TypeAInfoEntity typeA) {
        try {
            StrPiccAInfo info = new StrPiccAInfo();
            switch (Ddi.ddi_rf_ioctl_picc_info(info)) {
                case 0:
                    if (info.getUid_len() > 0) {
                        typeA.uid = Arrays.copyOfRange(info.getUid(), 0, info.getUid_len());
                    }
                    typeA.sak = info.getSak();
                    typeA.atqa = info.getAtqa();
                    if (info.getAts_len() > 0) {
                        typeA.ats = Arrays.copyOfRange(info.getAts(), 0, info.getAts_len());
                    }
                    return 0;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Follows the same pattern for Type B: ATQB and the ATTRIB response are copied trimmed to
     * their lengths, zero lengths leave the fields alone, and only a driver result of 0 yields 0.
     */
    @Override
    public int getRfCardInfo(TypeBInfoEntity typeB) {
        try {
            StrPiccBInfo info = new StrPiccBInfo();
            switch (Ddi.ddi_rf_ioctl_picc_info(info)) {
                case 0:
                    if (info.getAtqb_len() > 0) {
                        typeB.atqb = Arrays.copyOfRange(info.getAtqb(), 0, info.getAtqb_len());
                    }
                    if (info.getAttr_rsp_len() > 0) {
                        typeB.attrResp = Arrays.copyOfRange(info.getAttr_rsp(), 0, info.getAttr_rsp_len());
                    }
                    return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 设置ETU
     * @param slot 卡槽
     * @param value >=0 ETU
     */
    @Override
    public void setETU(CardSlotTypeEnum slot, int value) {
        if (slot == null || value < 0) {
            return;
        }

        try {
            open(slot);
            // The slot is opened before the ETU ioctl. Slot index and value are narrowed to bytes,
            // so only the low eight bits of value reach the driver; for example, 300 becomes 44.
            Ddi.ddi_iccpsam_ioctl_etud((byte) CardTypeMapper.slotIndexOf(slot), (byte) value);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    @Override
        public void setSupportFelica(boolean support) {
        this.felicaSupport = support;
    }

    @Override
    public void setFelicaSystemCode(byte[] systemCode) {
        this.felicaSystemCode = systemCode;
    }

    @Override
    public void setFelicaRequestCode(byte requestCode) {
        // Wraps the single byte in an array so searchCard can pass it to the search manager in the
        // same form as the system code.
        this.felicaRequestCode = new byte[]{requestCode};
    }

    /**
     * The magnetic reader is opened only for this ioctl and is closed again in the finally block,
     * even when the ioctl throws. The flag is kept in magRawData so the next searchCard passes it
     * to the magnetic-stripe monitor.
     */
    @Override
    public void setMagReaderRawData(boolean isRaw) {
        try {
            Ddi.ddi_mag_open();
            if (isRaw) {
                magRawData = true;
                LogUtils.debug("开启数据原始数据");
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, new byte[]{0x01}, new int[1], new byte[20]);
            } else {
                magRawData = false;
                LogUtils.debug("关闭读原始数据");
                Ddi.ddi_mag_ioctl_for_java(0x15, 1, new byte[]{0x00}, new int[1], new byte[20]);
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

        } finally {
            try {
                Ddi.ddi_mag_close();
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }

    }

}
