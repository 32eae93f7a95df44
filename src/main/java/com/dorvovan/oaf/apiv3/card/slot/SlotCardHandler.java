/*
 * Drives one card slot, fixed at construction, through the Ddi native calls. Methods that branch
 * on slot type use the ddi_rf_* functions for RF and the ddi_iccpsam_* functions for every other
 * slot, with an index from CardTypeMapper. A successful contact power on, power off, activation or
 * removal records the slot's state in the shared SlotStateRegistry singleton. Each method catches
 * exceptions and the native linkage errors NoSuchMethodError and UnsatisfiedLinkError and returns
 * null, false or -1 instead. The exchange methods do not power on the slot themselves, so a caller
 * powers on, or activates for RF, before exchanging APDUs.
 */
package com.dorvovan.oaf.apiv3.card.slot;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeMapper;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

public class SlotCardHandler implements CPUCardHandler {
    private Context context;
    /**
     * Picks the native call family in each branching method; RF is the only value treated as
     * contactless.
     */
    private CardSlotTypeEnum slotType;

    public SlotCardHandler(Context context, CardSlotTypeEnum slotType) {
        this.context = context;
        this.slotType = slotType;
    }
    @Override
    public String readUid() {
        try {
            byte[] uid = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uid);
            // On success the UID bytes 1 through uid[0] are hex-encoded, so a length byte of 4
            // yields an 8-character string; any nonzero driver code returns null.
            if (ret == 0) {
                // 首字节为UID长度
                return ByteUtils.byteArray2HexString(Arrays.copyOfRange(uid, 1, uid[0] + 1));
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
    @Override
    public boolean powerOn(byte[] atr) {
        // A null atr fails before any hardware call, even for RF.
        if (atr == null) {
            return false;
        }
        try {
            // The contactless slot returns true here without touching atr or the registry, leaving
            // its power-up to active().
            if(slotType == CardSlotTypeEnum.RF){
                return true;
            }
            byte[] lpAtr = new byte[64];
            // Contact and SAM slots are powered on through the mapped slot index, and the ATR
            // comes back in lpAtr with its length in the first byte.
            int ret = Ddi.ddi_iccpsam_poweron(CardTypeMapper.slotIndexOf(slotType), lpAtr);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ret);
            if (ret == 0) {
                // The slot is recorded as active, with persistent cleared, as soon as the driver
                // reports success.
                SlotStateRegistry.getInstance().setActive(slotType, true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(lpAtr));
                // Copies the length byte plus that many ATR bytes, so lpAtr[0] = 12 copies 13
                // bytes; the caller's atr must hold at least that many, or arraycopy throws and
                // false is returned.
                System.arraycopy(lpAtr, 0, atr, 0, (lpAtr[0] + 1));
                return true;
            } else {
                LogUtils.debug("poweron fail");
                return false;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void powerOff() {
        try {
            // RF powers the field off and then closes the contactless driver; other slots are
            // powered off and closed by mapped index.
            if(slotType == CardSlotTypeEnum.RF){
                Ddi.ddi_rf_poweroff();
                LogUtils.debug("非接卡槽关闭");
                Ddi.ddi_rf_close();
            }else{
                Ddi.ddi_iccpsam_poweroff(CardTypeMapper.slotIndexOf(slotType));
                Ddi.ddi_iccpsam_close(CardTypeMapper.slotIndexOf(slotType));
            }
            // The registry entry is removed only if no native call threw; after an exception the
            // slot keeps its recorded state.
            SlotStateRegistry.getInstance().setActive(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeAPDUCmd(APDUEntity entityObj) {
        // Returns -2 for a null entity, -1 for a driver failure, a short reply or an exception,
        // and 0 on success.
        if (entityObj == null) {
            return -2;
        }
        try {
            LogUtils.debug("APDU数据\ngetCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{entityObj.getCla()})
                    + "\ngetIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{entityObj.getIns()})
                    + "\ngetLc:" + entityObj.getLc()
                    + "\ngetLe:" + entityObj.getLe()
                    + "\ngetP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{entityObj.getP1()})
                    + "\ngetP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{entityObj.getP2()})
                    + "\ngetDataIn:" + ByteUtils.byteArray2HexStringWithSpace(entityObj.getDataIn()));
            // Sized for the 4 header bytes, the Lc byte, Lc data bytes and an Le byte, so every
            // optional part fits; Lc = 3 gives 9 bytes.
            byte[] cApdu = new byte[entityObj.getLc() + 6];
            byte[] recvBuff = new byte[1024];
            int[] recvLen = new int[1];
            int len;
            cApdu[0] = entityObj.getCla();
            cApdu[1] = entityObj.getIns();
            cApdu[2] = entityObj.getP1();
            cApdu[3] = entityObj.getP2();
            // With data the APDU is CLA INS P1 P2 Lc data, so Lc = 3 gives len 8; without data the
            // Lc byte is left out and len stays 4.
            if ((entityObj.getLc() & 0xFF) > 0) {
                cApdu[4] = (byte) (entityObj.getLc() & 0xFF);
                System.arraycopy(entityObj.getDataIn(), 0, cApdu, 5, entityObj.getLc());
                len = entityObj.getLc() + 5;
            } else {
                len = 4;
            }
            // An Le of -1 means no Le byte is sent; otherwise its low byte is appended, so Lc = 3
            // with Le = 0 ends at len 9, and Lc = 0 with Le = 0 sends 5 bytes.
            if (entityObj.getLe() != -1 && (entityObj.getLe() & 0xFF) >= 0) {
                cApdu[len] = (byte) (entityObj.getLe() & 0xFF);
                len += 1;
            }
            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), len);
            int ret;
            if (slotType == CardSlotTypeEnum.RF) {
                // The last argument passes 1023, one less than the buffer size, and recvLen[0]
                // comes back holding the reply length used below.
                ret = Ddi.ddi_rf_exchange_apdu(cApdu, len, recvBuff, recvLen, recvBuff.length - 1);
                LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
            } else {
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardTypeMapper.slotIndexOf(slotType), cApdu, len,
                        recvBuff, recvLen, recvBuff.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
            }
            if (ret == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(recvBuff, 0, recvLen[0])));
                // The reply must end in the two status bytes SW1 SW2, which go to swa and swb
                // while the preceding bytes become dataOut, so a 10-byte reply yields 8 data
                // bytes; a reply shorter than 2 bytes fails without changing the entity.
                if (recvLen[0] >= 2) {
                    byte SWA = recvBuff[recvLen[0] - 2];
                    byte SWB = recvBuff[recvLen[0] - 1];
                    entityObj.setSwa(SWA);
                    entityObj.setSwb(SWB);
                    entityObj.setDataOut(Arrays.copyOfRange(recvBuff, 0, recvLen[0] - 2));
                    entityObj.setDataOutLen(recvLen[0] - 2);
                } else {
                    return -1;
                }
                return 0;
            } else {
                LogUtils.debug("exchangeAPDUCmd fail");
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] command) {
        try {
            // Fewer than 4 bytes cannot hold the CLA INS P1 P2 header, so null is returned without
            // calling the driver.
            if (command == null || command.length < 4) {
                return null;
            }
            byte[] recvBuff = new byte[1024];
            int[] recvLen = new int[1];
            int ret;
            if (slotType == CardSlotTypeEnum.RF) {
                ret = Ddi.ddi_rf_exchange_apdu(command, command.length, recvBuff, recvLen, recvBuff.length - 1);
                LogUtils.debug("ddi_rf_exchange_apdu return:{}", ret);
            } else {
                ret = Ddi.ddi_iccpsam_exchange_apdu(CardTypeMapper.slotIndexOf(slotType), command, command.length,
                        recvBuff, recvLen, recvBuff.length - 1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", ret);
            }
            if (ret == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(recvBuff, 0, recvLen[0])));
                // Unlike the APDUEntity overload, this returns the whole reply with its status
                // bytes, so the caller splits off SW1 SW2 itself.
                return Arrays.copyOfRange(recvBuff, 0, recvLen[0]);
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] commandData) {
        if (commandData == null) {
            return null;
        }
        try {
            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(commandData));
            // Uses the contactless ioctl path whatever the slotType; the command is wrapped with
            // its length in one struct and the reply is read from a second struct.
            StrRfIdcApdu strRfIdcApduIn = new StrRfIdcApdu();
            StrRfIdcApdu strRfIdcApduOut = new StrRfIdcApdu();
            strRfIdcApduIn.setLen(commandData.length);
            strRfIdcApduIn.setApdu(commandData);
            int result = Ddi.ddi_rf_ioctl_idc_apdu(strRfIdcApduIn, strRfIdcApduOut);
            LogUtils.debug("result:{}", result);
            if (result == 0) {
                LogUtils.debug("out len:{}", strRfIdcApduOut.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(strRfIdcApduOut.getApdu()));
                // The output struct's apdu array is returned as it is; its reported length is only
                // logged and does not trim the array.
                return strRfIdcApduOut.getApdu();
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean active() {
        try {
            // A slot marked persistent skips hardware activation once: it is stored again as
            // active with persistent cleared, so the next call reaches ddi_rf_activate.
            if (SlotStateRegistry.getInstance().isPersistent(slotType)){
                SlotStateRegistry.getInstance().setActive(slotType, true, false);
                return true;
            }
            // Activation uses the RF call for any slotType.
            int status = Ddi.ddi_rf_activate();
            LogUtils.debug("activate return:{}", status);
            if (status == 0) {
                SlotStateRegistry.getInstance().setActive(slotType, true);
                return true;
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("active fail");
            return false;
        }
    }

    @Override
    public boolean remove() {
        try {
            // Removal also uses the RF call whatever the slotType; success clears the registry
            // entry, and failure leaves it in place.
            int status = Ddi.ddi_rf_remove();
            LogUtils.debug("remove return:{}", status);
            if (status == 0) {
                SlotStateRegistry.getInstance().setActive(slotType, false);
                return true;
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError  | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("remove fail");
            return false;
        }
    }
}
