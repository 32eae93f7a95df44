/*
 * Routes memory-card operations (reset, read, write, earse, password verify, error-counter read
 * and update) from typed request entities to the Ddi native routines. Each method picks a native
 * routine and a numeric type code from the entity's CardTypeEnum, copies the entity's address,
 * length, zone, mode or password into a fresh request struct, makes one native call and folds the
 * native status into this class's own return convention. Success is 0, or a byte array or count.
 * Failure, including any caught exception or missing native symbol, is -1 or null, and -2 flags a
 * null argument or a card family a routine rejects up front. No method calls reset or checks that
 * a card is powered, so any ordering between reset, the data operations and powerOff is left to
 * the caller.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeMapper;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

import java.util.Arrays;

/**
 * Each public method returns on its own; nothing is cached between calls, and every request struct
 * is built anew inside the switch case that uses it.
 */
public class MemoryCardHandlerImpl implements MemoryCardHandler {

    /**
     * Stored from the constructor; none of the methods below reads it.
     */
    private Context context;
    /**
     * Index produced by CardTypeMapper.slotIndexOf for the slot passed to the constructor; the
     * native calls below take no slot argument.
     */
    private int slotId;

    /**
     * Resolves the slot index once, so the slot enum given here fixes slotId for the life of the
     * object.
     */
    public MemoryCardHandlerImpl(Context context, CardSlotTypeEnum cardSlot) {
        this.context = context;
        this.slotId = CardTypeMapper.slotIndexOf(cardSlot);
    }

    /**
     * Returns 0 only when the native reset reports 0; any other native status, an unknown card
     * type or a thrown error gives -1, while a null type and the AT24C family give -2 without
     * touching native code.
     */
    @Override
    public int reset(CardTypeEnum cardType) {
        int ret = -1;
        // Checked before the switch because switching on a null enum would throw a
        // NullPointerException; this way a null type gives -2 rather than falling into the catch
        // and giving -1.
        if (null == cardType) {
            return -2;
        }
        try {
            switch (cardType) {
                // AT88SC101 and AT88SC102 fall through to the same IS23SC1604 reset, which takes
                // no argument, so all three cards are reset alike.
                case AT88SC101:
                case AT88SC102:
                case IS23SC1604:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                // Here AT88SC153 is selected with 0 and AT88SC1608 with 1, whereas read, write,
                // verify and the counter methods pass 1 and 2 for the same two cards; keep the two
                // numberings apart when editing either.
                case AT88SC153:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                    break;
                case AT88SC1608:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;
                // These cards return -2 straight away, before any native call, so the caller sees
                // them as rejected rather than as a failed reset.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // Reached only by enum values not listed above; ret stays -1.
                default:
                    ret = -1;
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        // Any nonzero native status collapses to -1, so the specific native code is not visible to
        // callers.
        return ret == 0 ? 0 : -1;
    }

    /**
     * Unlike every other method, this native call sits outside a try block, so an
     * UnsatisfiedLinkError or runtime exception from it reaches the caller.
     */
    @Override
    public void powerOff() {
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Returns a fresh array holding exactly the bytes the native read reported, or null for a null
     * entity, an unknown card type, a nonzero native status or any caught error.
     */
    @Override
    public byte[] read(ReadEntity entity) {
        if (null == entity) {
            return null;
        }
        try {
            byte[] readData;
            // One-element array used as an out parameter: the native read writes the number of
            // bytes it actually returned into len[0], which later bounds the copy.
            int[] len = new int[1];
            int ret = -1;
            // A null card type makes this switch throw a NullPointerException, which the catch
            // below turns into a null result.
            switch (entity.getCardType()) {
                case AT88SC101:
                    // The buffer is sized by the requested length; a negative readLen throws
                    // NegativeArraySizeException here and the method returns null through the
                    // catch.
                    readData = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604Read = new StrIs23sc1604();
                    strIs23sc1604Read.setAddr(entity.getAddress());
                    strIs23sc1604Read.setLe(entity.getReadLen());
                    strIs23sc1604Read.setZoneId(entity.getZone());
                    // Type code 0 selects AT88SC101 inside the shared IS23SC1604 routine; the next
                    // two cases use 1 for AT88SC102 and 2 for IS23SC1604, and write, earse,
                    // verify, readEC and updateEC repeat the same mapping.
                    strIs23sc1604Read.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604Read, readData, len);
                    break;
                case AT88SC102:
                    readData = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604Read2 = new StrIs23sc1604();
                    strIs23sc1604Read2.setAddr(entity.getAddress());
                    strIs23sc1604Read2.setLe(entity.getReadLen());
                    strIs23sc1604Read2.setZoneId(entity.getZone());
                    strIs23sc1604Read2.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604Read2, readData, len);
                    break;
                case IS23SC1604:
                    readData = new byte[entity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604Read3 = new StrIs23sc1604();
                    strIs23sc1604Read3.setAddr(entity.getAddress());
                    strIs23sc1604Read3.setLe(entity.getReadLen());
                    strIs23sc1604Read3.setZoneId(entity.getZone());
                    strIs23sc1604Read3.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604Read3, readData, len);
                    break;
                case AT88SC153:
                    readData = new byte[entity.getReadLen()];
                    StrAT88CXX strAT88CXXRead = new StrAT88CXX();
                    strAT88CXXRead.setAddr(entity.getAddress());
                    strAT88CXXRead.setLe(entity.getReadLen());
                    // The AT88SCXX routine distinguishes AT88SC153 with 1 and, below, AT88SC1608
                    // with 2; the entity's zone is passed through unchanged.
                    strAT88CXXRead.setType(1);
                    strAT88CXXRead.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXXRead, readData, len);
                    break;
                case AT88SC1608:
                    readData = new byte[entity.getReadLen()];
                    StrAT88CXX strAT88CXXRead2 = new StrAT88CXX();
                    strAT88CXXRead2.setAddr(entity.getAddress());
                    strAT88CXXRead2.setLe(entity.getReadLen());
                    strAT88CXXRead2.setType(2);
                    strAT88CXXRead2.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXXRead2, readData, len);
                    break;
                case SLE4428:
                    readData = new byte[entity.getReadLen()];
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(entity.getAddress());
                    strSle4428.setLe(entity.getReadLen());
                    // For SLE4428 the entity's zone value is carried in the protect field, not in
                    // an address or zone field.
                    strSle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_read(strSle4428, readData, len);
                    break;
                case SLE4442:
                    readData = new byte[entity.getReadLen()];
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(entity.getAddress());
                    strSle4442.setLe(entity.getReadLen());
                    // For SLE4442 the zone value becomes the area, which the following check reads
                    // back.
                    strSle4442.setArea(entity.getZone());
                    // area 1 is always read whole: 8 bytes from address 0
                    if (strSle4442.getArea() == 1) {
                        // The caller's address and readLen are discarded for area 1, so a request
                        // of address 3 and length 2 still yields up to 8 bytes; the buffer is
                        // replaced to match the fixed length.
                        readData = new byte[8];
                        strSle4442.setAddr(0);
                        strSle4442.setLe(8);
                    }
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_read(strSle4442, readData, len);
                    break;
                // The AT24C routine takes a size code rising with capacity: 0 for AT24C01, then 1,
                // 2, 3, 4, 5 and 6 for AT24C02, 04, 08, 16, 32 and 64 in the cases below.
                case AT24C01:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead = new StrAT24CXX();
                    strAT24CXXRead.setAddr(entity.getAddress());
                    strAT24CXXRead.setType(0);
                    strAT24CXXRead.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead, readData, len);
                    break;
                case AT24C02:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead2 = new StrAT24CXX();
                    strAT24CXXRead2.setAddr(entity.getAddress());
                    strAT24CXXRead2.setType(1);
                    strAT24CXXRead2.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead2, readData, len);
                    break;
                case AT24C04:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead3 = new StrAT24CXX();
                    strAT24CXXRead3.setAddr(entity.getAddress());
                    strAT24CXXRead3.setType(2);
                    strAT24CXXRead3.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead3, readData, len);
                    break;
                case AT24C08:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead4 = new StrAT24CXX();
                    strAT24CXXRead4.setAddr(entity.getAddress());
                    strAT24CXXRead4.setType(3);
                    strAT24CXXRead4.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead4, readData, len);
                    break;
                case AT24C16:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead5 = new StrAT24CXX();
                    strAT24CXXRead5.setAddr(entity.getAddress());
                    strAT24CXXRead5.setType(4);
                    strAT24CXXRead5.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead5, readData, len);
                    break;
                case AT24C32:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead6 = new StrAT24CXX();
                    strAT24CXXRead6.setAddr(entity.getAddress());
                    strAT24CXXRead6.setType(5);
                    strAT24CXXRead6.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead6, readData, len);
                    break;
                case AT24C64:
                    readData = new byte[entity.getReadLen()];
                    StrAT24CXX strAT24CXXRead7 = new StrAT24CXX();
                    strAT24CXXRead7.setAddr(entity.getAddress());
                    strAT24CXXRead7.setType(6);
                    strAT24CXXRead7.setLe(entity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXXRead7, readData, len);
                    break;
                // Unlisted card types return null before any buffer is allocated or native call is
                // made.
                default:
                    return null;
            }
            // Trims the buffer to the count the native call reported: with readLen 16 and len[0]
            // of 10, a 10-byte array is returned. copyOfRange pads with zeros if len[0] exceeds
            // the buffer, and a negative len[0] throws IllegalArgumentException, which ends as
            // null through the catch.
            return ret == 0 ? Arrays.copyOfRange(readData, 0, len[0]) : null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 when the native write reports 0, -1 on any other status, unknown type or caught
     * error, and -2 only for a null entity.
     */
    @Override
    public int write(WriteEntity entity) {
        int ret = -1;
        // A null entity is the only -2 case here; every listed card family has a write path,
        // unlike reset and the password methods.
        if (null == entity) {
            return -2;
        }
        try {
            switch (entity.getCardType()) {
                case AT88SC101:
                    StrIs23sc1604 strIs23sc1604Write = new StrIs23sc1604();
                    strIs23sc1604Write.setAddr(entity.getAddress());
                    strIs23sc1604Write.setLe(entity.getWriteLen());
                    strIs23sc1604Write.setZoneId(entity.getZone());
                    strIs23sc1604Write.setType(0);
                    // writeLen is sent twice, once in the struct's Le field and once as the
                    // explicit length of writeData; the data array itself is passed as the entity
                    // holds it.
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604Write, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT88SC102:
                    StrIs23sc1604 strIs23sc1604Write2 = new StrIs23sc1604();
                    strIs23sc1604Write2.setAddr(entity.getAddress());
                    strIs23sc1604Write2.setLe(entity.getWriteLen());
                    strIs23sc1604Write2.setZoneId(entity.getZone());
                    strIs23sc1604Write2.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604Write2, entity.getWriteData(), entity.getWriteLen());
                    break;
                case IS23SC1604:
                    StrIs23sc1604 strIs23sc1604Write3 = new StrIs23sc1604();
                    strIs23sc1604Write3.setAddr(entity.getAddress());
                    strIs23sc1604Write3.setLe(entity.getWriteLen());
                    strIs23sc1604Write3.setZoneId(entity.getZone());
                    strIs23sc1604Write3.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604Write3, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT88SC153:
                    StrAT88CXX strAT88CXXWrite = new StrAT88CXX();
                    strAT88CXXWrite.setAddr(entity.getAddress());
                    strAT88CXXWrite.setLe(entity.getWriteLen());
                    strAT88CXXWrite.setZone(entity.getZone());
                    strAT88CXXWrite.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXXWrite, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT88SC1608:
                    StrAT88CXX strAT88CXXWrite2 = new StrAT88CXX();
                    strAT88CXXWrite2.setAddr(entity.getAddress());
                    strAT88CXXWrite2.setLe(entity.getWriteLen());
                    strAT88CXXWrite2.setZone(entity.getZone());
                    strAT88CXXWrite2.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXXWrite2, entity.getWriteData(), entity.getWriteLen());
                    break;
                // Zone maps to area for SLE4442 and to protect for SLE4428, as in read; there is
                // no area 1 override on the write side, so the caller's address and length are
                // used as given.
                case SLE4442:
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(entity.getAddress());
                    strSle4442.setLe(entity.getWriteLen());
                    strSle4442.setArea(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_write(strSle4442, entity.getWriteData(), entity.getWriteLen());
                    break;
                case SLE4428:
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(entity.getAddress());
                    strSle4428.setLe(entity.getWriteLen());
                    strSle4428.setProtect(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_write(strSle4428, entity.getWriteData(), entity.getWriteLen());
                    break;
                // Same AT24C size codes as read, 0 to 6 in order of capacity, so a read and a
                // write of the same card select the same device variant.
                case AT24C01:
                    StrAT24CXX strAT24CXXWrite = new StrAT24CXX();
                    strAT24CXXWrite.setAddr(entity.getAddress());
                    strAT24CXXWrite.setType(0);
                    strAT24CXXWrite.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C02:
                    StrAT24CXX strAT24CXXWrite2 = new StrAT24CXX();
                    strAT24CXXWrite2.setAddr(entity.getAddress());
                    strAT24CXXWrite2.setType(1);
                    strAT24CXXWrite2.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite2, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C04:
                    StrAT24CXX strAT24CXXWrite3 = new StrAT24CXX();
                    strAT24CXXWrite3.setAddr(entity.getAddress());
                    strAT24CXXWrite3.setType(2);
                    strAT24CXXWrite3.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite3, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C08:
                    StrAT24CXX strAT24CXXWrite4 = new StrAT24CXX();
                    strAT24CXXWrite4.setAddr(entity.getAddress());
                    strAT24CXXWrite4.setType(3);
                    strAT24CXXWrite4.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite4, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C16:
                    StrAT24CXX strAT24CXXWrite5 = new StrAT24CXX();
                    strAT24CXXWrite5.setAddr(entity.getAddress());
                    strAT24CXXWrite5.setType(4);
                    strAT24CXXWrite5.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite5, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C32:
                    StrAT24CXX strAT24CXXWrite6 = new StrAT24CXX();
                    strAT24CXXWrite6.setAddr(entity.getAddress());
                    strAT24CXXWrite6.setType(5);
                    strAT24CXXWrite6.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite6, entity.getWriteData(), entity.getWriteLen());
                    break;
                case AT24C64:
                    StrAT24CXX strAT24CXXWrite7 = new StrAT24CXX();
                    strAT24CXXWrite7.setAddr(entity.getAddress());
                    strAT24CXXWrite7.setType(6);
                    strAT24CXXWrite7.setLe(entity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXXWrite7, entity.getWriteData(), entity.getWriteLen());
                    break;
                // Unlisted card types give -1 here, while the same situation in reset, verify,
                // readEC and updateEC also gives -1 only through their default branches.
                default:
                    return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret == 0 ? 0 : -1;
    }

    /**
     * Only the three cards that share the IS23SC1604 routine can be erased; it returns 0 on a
     * native 0, -1 on other statuses or caught errors, and -2 for a null entity or any other card
     * type.
     */
    @Override
    public int earse(EraseEntity entity) {
        int ret = -1;
        if (null == entity) {
            return -2;
        }
        try {
            switch (entity.getCardType()) {
                case AT88SC101:
                    StrIs23sc1604 strIs23sc1604Earse = new StrIs23sc1604();
                    strIs23sc1604Earse.setAddr(entity.getAddress());
                    // Erase needs only an address, length and zone; no data buffer is passed, and
                    // the native call receives nothing beyond the struct.
                    strIs23sc1604Earse.setLe(entity.getEraseLen());
                    strIs23sc1604Earse.setZoneId(entity.getZone());
                    strIs23sc1604Earse.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604Earse);
                    break;
                case AT88SC102:
                    StrIs23sc1604 strIs23sc1604Earse2 = new StrIs23sc1604();
                    strIs23sc1604Earse2.setAddr(entity.getAddress());
                    strIs23sc1604Earse2.setLe(entity.getEraseLen());
                    strIs23sc1604Earse2.setZoneId(entity.getZone());
                    strIs23sc1604Earse2.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604Earse2);
                    break;
                case IS23SC1604:
                    StrIs23sc1604 strIs23sc1604Earse3 = new StrIs23sc1604();
                    strIs23sc1604Earse3.setAddr(entity.getAddress());
                    strIs23sc1604Earse3.setLe(entity.getEraseLen());
                    strIs23sc1604Earse3.setZoneId(entity.getZone());
                    strIs23sc1604Earse3.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604Earse3);
                    break;
                // Every other listed card and the default share one branch, so -2 here covers both
                // a known card without erase support and an unlisted value; a null card type still
                // throws in the switch and ends as -1.
                case AT88SC153:
                case AT88SC1608:
                case SLE4428:
                case SLE4442:
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                default:
                    return -2;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret == 0 ? 0 : -1;
    }

    /**
     * Presents a password to the card and, when the native call reports 0, returns attempt[0], the
     * value the native layer writes into that out parameter, rather than 0; other statuses and
     * caught errors give -1, a null entity or an AT24C card gives -2.
     */
    @Override
    public int verify(VerifyEntity entity) {
        int ret = -1;
        if (null == entity) {
            return -2;
        }
        try {
            // Out parameter the native verify fills; its value becomes the method's result on
            // success.
            int[] attempt = new int[1];
            switch (entity.getCardType()) {
                case AT88SC101:
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    // The password goes into the key field together with the entity's mode and
                    // zone; type code 0 again picks AT88SC101 inside the shared routine.
                    strIs23sc1604Verify.setKey(entity.getPwd());
                    strIs23sc1604Verify.setMode(entity.getMode());
                    strIs23sc1604Verify.setZone(entity.getZone());
                    strIs23sc1604Verify.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify, attempt);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify strIs23sc1604Verify2 = new StrIs23sc1604Verify();
                    strIs23sc1604Verify2.setKey(entity.getPwd());
                    strIs23sc1604Verify2.setMode(entity.getMode());
                    strIs23sc1604Verify2.setZone(entity.getZone());
                    strIs23sc1604Verify2.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify2, attempt);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify strIs23sc1604Verify3 = new StrIs23sc1604Verify();
                    strIs23sc1604Verify3.setKey(entity.getPwd());
                    strIs23sc1604Verify3.setMode(entity.getMode());
                    strIs23sc1604Verify3.setZone(entity.getZone());
                    strIs23sc1604Verify3.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify3, attempt);
                    break;
                case AT88SC153:
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(1);
                    // Zone is narrowed to a byte for the index field, so values above 127 wrap: a
                    // zone of 200 is sent as -56.
                    strAT88CXXVerify.setIndex((byte) entity.getZone());
                    strAT88CXXVerify.setMode(entity.getMode());
                    strAT88CXXVerify.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify, attempt);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify strAT88CXXVerify2 = new StrAT88CXXVerify();
                    strAT88CXXVerify2.setType(2);
                    strAT88CXXVerify2.setIndex((byte) entity.getZone());
                    strAT88CXXVerify2.setMode(entity.getMode());
                    strAT88CXXVerify2.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify2, attempt);
                    break;
                // SLE cards take only the password and the out parameter; the entity's mode and
                // zone are not passed for them.
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_verify(entity.getPwd(), attempt);
                    break;
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_verify(entity.getPwd(), attempt);
                    break;
                // These cards return -2 before any native call.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
            // The success value depends only on what the native layer put in attempt[0]; a nonzero
            // status returns -1 regardless of that value.
            return ret == 0 ? attempt[0] : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Reads the card's error counter and returns count[0] when the native call reports 0, -1 on
     * other statuses or caught errors, and -2 for a null entity or an AT24C card.
     */
    @Override
    public int readEC(ReadECEntity entity) {
        int ret = -1;
        if (null == entity) {
            return -2;
        }
        try {
            // Out parameter the native readec call fills with the counter value that becomes the
            // result.
            int[] count = new int[1];
            switch (entity.getCardType()) {
                case AT88SC101:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    // The IS23SC1604-family struct carries type, mode and zone only; no password
                    // is needed to read the counter.
                    strIs23sc1604ReadRc.setType(0);
                    strIs23sc1604ReadRc.setMode(entity.getMode());
                    strIs23sc1604ReadRc.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, count);
                    break;
                case AT88SC102:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc2 = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc2.setType(1);
                    strIs23sc1604ReadRc2.setMode(entity.getMode());
                    strIs23sc1604ReadRc2.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc2, count);
                    break;
                case IS23SC1604:
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc3 = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc3.setType(2);
                    strIs23sc1604ReadRc3.setMode(entity.getMode());
                    strIs23sc1604ReadRc3.setZone(entity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc3, count);
                    break;
                case AT88SC153:
                    StrAT88CXXReadEc strAT88CXXReadEc = new StrAT88CXXReadEc();
                    strAT88CXXReadEc.setType(1);
                    // Zone is cast to a byte index exactly as in verify, so the same zone selects
                    // the same counter in both methods.
                    strAT88CXXReadEc.setIndex((byte) entity.getZone());
                    strAT88CXXReadEc.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc, count);
                    break;
                case AT88SC1608:
                    StrAT88CXXReadEc strAT88CXXReadEc2 = new StrAT88CXXReadEc();
                    strAT88CXXReadEc2.setType(2);
                    strAT88CXXReadEc2.setIndex((byte) entity.getZone());
                    strAT88CXXReadEc2.setMode(entity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc2, count);
                    break;
                // SLE routines take only the out parameter; the entity's mode and zone are ignored
                // for these cards.
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_readec(count);
                    break;
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_readec(count);
                    break;
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
            // A native status other than 0 discards whatever count[0] holds and returns -1.
            return ret == 0 ? count[0] : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Writes a new security code to the card and returns 0 or -1 like write, not a count; a null
     * entity or an AT24C card gives -2.
     */
    @Override
    public int updateEC(UpdateECEntity entity) {
        int ret = -1;
        if (null == entity) {
            return -2;
        }
        try {
            switch (entity.getCardType()) {
                case AT88SC101:
                    // The verify struct is reused as the carrier for the new code, with key, mode,
                    // zone and type filled the same way verify fills them.
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(entity.getPwd());
                    strIs23sc1604Verify.setMode(entity.getMode());
                    strIs23sc1604Verify.setZone(entity.getZone());
                    strIs23sc1604Verify.setType(0);
                    // updatesc takes only the struct, with no out parameter, so no attempt or
                    // counter value comes back from this path.
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify);
                    break;
                case AT88SC102:
                    StrIs23sc1604Verify strIs23sc1604Verify2 = new StrIs23sc1604Verify();
                    strIs23sc1604Verify2.setKey(entity.getPwd());
                    strIs23sc1604Verify2.setMode(entity.getMode());
                    strIs23sc1604Verify2.setZone(entity.getZone());
                    strIs23sc1604Verify2.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify2);
                    break;
                case IS23SC1604:
                    StrIs23sc1604Verify strIs23sc1604Verify3 = new StrIs23sc1604Verify();
                    strIs23sc1604Verify3.setKey(entity.getPwd());
                    strIs23sc1604Verify3.setMode(entity.getMode());
                    strIs23sc1604Verify3.setZone(entity.getZone());
                    strIs23sc1604Verify3.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify3);
                    break;
                case AT88SC153:
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(1);
                    // Same byte narrowing of zone to index as in verify and readEC.
                    strAT88CXXVerify.setIndex((byte) entity.getZone());
                    strAT88CXXVerify.setMode(entity.getMode());
                    strAT88CXXVerify.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify);
                    break;
                case AT88SC1608:
                    StrAT88CXXVerify strAT88CXXVerify2 = new StrAT88CXXVerify();
                    strAT88CXXVerify2.setType(2);
                    strAT88CXXVerify2.setIndex((byte) entity.getZone());
                    strAT88CXXVerify2.setMode(entity.getMode());
                    strAT88CXXVerify2.setKey(entity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify2);
                    break;
                // SLE cards pass only the new code; mode and zone are not used for them.
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(entity.getPwd());
                    break;
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(entity.getPwd());
                    break;
                // Rejected with -2 before any native call, matching verify and readEC for these
                // cards.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            ret = -1;
        }
        // Any nonzero status, including the -1 set by the default branch or the catch, is reported
        // as -1.
        return ret == 0 ? 0 : -1;
    }
}
