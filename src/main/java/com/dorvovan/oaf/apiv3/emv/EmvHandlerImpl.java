/*
 * Adapts a native EMV level-2 kernel to the OnEmvProcessListener API for contact and contactless
 * cards, and loads and reads back its AID, CAPK, reader-limit and TLV configuration. Card flows
 * are posted to one background handler thread, which powers the slot, runs the kernel and maps its
 * return code through filterResult. Kernel callbacks reach l2Listener, become PendingEvents and
 * are passed by dispatch to the current listener, whose answers come back through the
 * onSet...Response methods. The fields listener, cancelled, isPicc and supportEc are shared by
 * posted tasks, callbacks and emvProcessCancel. An online transaction needs emvProcess first, then
 * onSetOnlineProcResponse.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.slot.SlotStateRegistry;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackDataParser;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Each instance starts its own handler thread but gets the kernel through the static
 * EmvL2.getInstance call.
 */
public class EmvHandlerImpl implements EmvHandler{
    /**
     * Shared setup: takes the kernel, starts a handler thread named EmvThread with priority value
     * -10, and queues kernel.init as that thread's first task. The Looper runs tasks in posting
     * order, so every task posted later runs after initialisation.
     */
    private EmvHandlerImpl() {
        kernel = EmvL2.getInstance();
        HandlerThread thread = new HandlerThread("EmvThread", -10);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                kernel.init();
            }
        });
    }

    /**
     * Rejects a null or empty appId before any work, then posts the parameter-path setup behind
     * kernel.init, so the kernel is initialised before setAppId runs.
     */
    public EmvHandlerImpl(final Context context, final String appId){
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        this.context = context;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    //内部存储
                    String defPath = context.getFilesDir().getAbsolutePath() + File.separator +
                            "" + File.separator + "common" + File.separator;
                    kernel.setAppId(defPath);
                    LogUtils.debug("emv param path {}", defPath);
                    return;
                }

                // An appId that contains a path separator is taken as a complete directory path
                // and handed to the kernel unchanged.
                if (appId.contains(File.separator)) {
                    //外部自定义路径
                    kernel.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    //内部存储
                    String path = context.getFilesDir().getAbsolutePath() + File.separator
                            + "" + File.separator + appId + File.separator;
                    //兼容以前外部存储路径
                    String externalPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                            + "" + File.separator + appId + File.separator;

                    // When a directory for this appId already exists under external storage, it is
                    // moved to the internal path before the kernel is pointed there, so files kept
                    // there are found at the new location.
                    if (FileUtils.isFileExists(externalPath)) {
                        FileUtils.moveDir(externalPath, path);
                    }
                    kernel.setAppId(path);
                    LogUtils.debug("emv param path {}", path);
                }
            }
        });
    }

    private Context context;
    private EmvL2 kernel;
    /**
     * Bound to the EmvThread Looper; posted tasks run one at a time in posting order, so a flow
     * posted while another is running waits until the earlier task returns.
     */
    private final Handler handler;
    /**
     * Listener of the flow started most recently; each posted flow overwrites it, and l2Listener
     * and onSetOnlineProcResponse pass this field to dispatch, so they report to whichever
     * listener is stored at that moment.
     */
    private OnEmvProcessListener listener;

    private final String TAG = "EmvService";
    /**
     * True when the current flow uses the contactless slot; activateCard and deactivateCard choose
     * the RF or ICC1 slot from it, so it must be set before either is called.
     */
    private boolean isPicc;
    /**
     * Copied from the transaction data in emvProcess; filterResult takes it as a parameter to
     * choose between -8006 and -8007 for kernel results 201 and 211.
     */
    private boolean supportEc;
    /**
     * Set by emvProcessCancel and cleared at the start of each posted flow. While it is set,
     * kernel callbacks answer the kernel at once with a refusal, and dispatch reports
     * onFinish(-8020) instead of the event.
     */
    private boolean cancelled;

    /**
     * One value per listener callback. REQUEST_ONLINE and PROCESS_FINISH are raised by this class
     * after a kernel stage returns; all the others come from kernel callbacks in l2Listener.
     */
    static enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD
    }

    /**
     * Carrier for one callback: only the fields that match eventType are filled, and the rest keep
     * Java defaults (null, 0, false).
     */
    private class PendingEvent {
        LocalEvent eventType;
        int resultCode;
        EmvProcessResultEntity result;
        String certName;
        String certNo;
        int pinTryCount;
        boolean plainPin;
        int promptCode;
        boolean firstSelect;
        List<String> appNames;
        List<CandidateAppInfoEntity> candidates;
        CardInfoEntity cardInfo;
        byte readMode;
    }

    /**
     * Passed to emvProcessFlow1 by every flow. Each callback follows one pattern: if the flow was
     * cancelled, it answers the kernel immediately with the same negative reply that
     * emvProcessCancel sends and dispatches nothing. Otherwise it copies the callback data into a
     * PendingEvent and dispatches it, leaving the reply to the application's matching
     * onSet...Response call.
     */
    private EmvL2.OnEmvL2Listener l2Listener = new EmvL2.OnEmvL2Listener() {
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (cancelled) {
                kernel.onSetRequestAmountResponse(null);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.REQUEST_AMOUNT;
            dispatch(event, listener);
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("");
            if (cancelled) {
                kernel.onSetSelAppResponse(-1);
                return;
            }

            // Copies each kernel candidate into the API entity field by field; the resulting list
            // keeps the kernel's order.
            List<CandidateAppInfo> apps = appInfo.getAppInfoList();
            List<CandidateAppInfoEntity> candidates = new ArrayList<>();
            for(CandidateAppInfo app : apps) {
                CandidateAppInfoEntity appInfoEntity = new CandidateAppInfoEntity();
                appInfoEntity.aid = app.getAid();
                appInfoEntity.icti = app.getIcti();
                appInfoEntity.langPrefer = app.getLangPrefer();
                appInfoEntity.priority = app.getPriority();
                appInfoEntity.preferName = app.getPreferName();
                candidates.add(appInfoEntity);
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.SELECT_APP;
            event.appNames = appInfo.getAppNameList();
            event.candidates = candidates;
            event.firstSelect = appInfo.isFirstSelect();
            dispatch(event, listener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                kernel.onSetConfirmEcSwitchResponse(false);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.CONFIRM_EC_SWITCH;
            dispatch(event, listener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                kernel.onSetConfirmCardNoResponse(false);
                return;
            }

            // Builds the card record by reflection on CardInfoEntity fields, switching
            // accessibility back off after each write. Track 2 comes from kernel tag 57 with its
            // pad nibble removed, and TrackDataParser cuts the service code and expiry from that
            // string. If any field name is missing, the stack trace is printed and no event is
            // dispatched.
            try {
                CardInfoEntity cardInfo = new CardInfoEntity();
                Field cardNo = CardInfoEntity.class.getDeclaredField("cardNo");
                cardNo.setAccessible(true);
                cardNo.set(cardInfo, cardNoInfo.getCardNo());
                cardNo.setAccessible(false);

                String track2 = getTrack2Hex();
                Field track2Field = CardInfoEntity.class.getDeclaredField("tk2");
                track2Field.setAccessible(true);
                track2Field.set(cardInfo, track2);
                track2Field.setAccessible(false);

                Field tlvDataField = CardInfoEntity.class.getDeclaredField("tlvData");
                tlvDataField.setAccessible(true);
                tlvDataField.set(cardInfo, getAllTlvHex());
                tlvDataField.setAccessible(false);

                Field serviceCode = CardInfoEntity.class.getDeclaredField("serviceCode");
                serviceCode.setAccessible(true);
                serviceCode.set(cardInfo, TrackDataParser.extractServiceCode(track2));
                serviceCode.setAccessible(false);

                Field expiredDate = CardInfoEntity.class.getDeclaredField("expiredDate");
                expiredDate.setAccessible(true);
                expiredDate.set(cardInfo, TrackDataParser.extractExpiry(track2));
                expiredDate.setAccessible(false);

                // Marks the record as a chip card.
                Field flagField = CardInfoEntity.class.getDeclaredField("isICC");
                flagField.setAccessible(true);
                flagField.set(cardInfo, true);
                flagField.setAccessible(false);

                PendingEvent event = new PendingEvent();
                event.eventType = LocalEvent.CONFIRM_CARD_NO;
                event.cardInfo = cardInfo;

                dispatch(event, listener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo pwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                kernel.onSetPinInputResponse(false, false);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.REQUEST_INPUT_PIN;
            // An ICC encryption way of 0 is reported to the listener as a plain PIN; any other
            // value is reported as not plain.
            event.plainPin = pwdInfo.getIccEncryptWay() == 0;
            event.pinTryCount = pwdInfo.getPinTryCount();

            dispatch(event, listener);
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                kernel.onSetCertVerifyResponse(false);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.CONFIRM_CERT;
            event.certName = cerInfo.getCerName();
            event.certNo = cerInfo.getCerNo();

            dispatch(event, listener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) {
                kernel.onSetReadCardAgainResponse(false);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.READ_CARD_AGAIN;
            event.readMode = readCardAgainInfo.getMode();

            dispatch(event, listener);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (cancelled) {
                kernel.onSetAfterFinalSelectedAppResponse(false);
                return;
            }
            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.AFTER_FINAL_SELECTED_APP;
            dispatch(event, listener);
        }

        @Override
        public void onPrompt(int msgId) {
            LogUtils.info("call onPrompt");
            if (cancelled) {
                kernel.onSetPromptResponse(false);
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.PROMPT;
            // The raw kernel message id is kept here and translated into a PromptEnum only inside
            // dispatch.
            event.promptCode = msgId;
            dispatch(event, listener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) {
                kernel.onSetRemoveCardResponse();
                return;
            }

            PendingEvent event = new PendingEvent();
            event.eventType = LocalEvent.REMOVE_CARD;
            dispatch(event, listener);
        }
    };

    /**
     * Delivers one event to the listener on the calling thread. A null listener drops the event
     * silently. In a cancelled flow any event becomes onFinish(-8020, null), followed by powering
     * the card down. Finish and read-again events also power the card down, so the slot is off
     * whenever the listener sees a flow end or is asked to present the card again.
     */
    private void dispatch(PendingEvent event, OnEmvProcessListener listener) {
        if (listener == null) {
            return;
        }

        if (cancelled) {
            listener.onFinish(-8020, null);
            deactivateCard();
            return;
        }

        switch (event.eventType) {
            case REQUEST_AMOUNT:
                listener.onRequestAmount();
                break;
            case SELECT_APP:
                listener.onSelApp(event.appNames, event.candidates, event.firstSelect);
                break;
            case CONFIRM_EC_SWITCH:
                listener.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(event.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(event.plainPin, event.pinTryCount);
                break;
            case CONFIRM_CERT:
                listener.onCertVerify(event.certName, event.certNo);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            case READ_CARD_AGAIN:
                // The card is powered down before the re-read request; onSetReadCardAgainResponse
                // powers it up again before it answers the kernel.
                deactivateCard();
                listener.onReadCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onAfterFinalSelectedApp();
                break;
            case PROCESS_FINISH:
                // The listener hears onFinish before the slot is powered off and its registry flag
                // cleared.
                listener.onFinish(event.resultCode, event.result);
                deactivateCard();
                break;
            case PROMPT:
                PromptEnum promptEnum = null;
                // Kernel message ids 0 to 3 map to the four PromptEnum values; any other id
                // reaches onPrompt as null.
                switch (event.promptCode) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                }
                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
        }
    }

    /**
     * Reads tag 57 from the kernel and hex-encodes it in upper case. A trailing F is the pad
     * nibble of an odd-length track and is dropped: bytes that encode 1234D25F give 1234D25.
     * Returns null when the kernel has no tag 57.
     */
    private String getTrack2Hex() {
        byte[] track2Data = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL); //57     Track 2 Equivalent Data
        String track2Hex = null;
        if (track2Data != null) {
            track2Hex = ByteUtils.byteArray2HexString(track2Data).toUpperCase();
            if (track2Hex.endsWith("F")) {
                track2Hex = track2Hex.substring(0, track2Hex.length() - 1);
            }
        }
        return track2Hex;
    }

    /**
     * Passes an empty tag array with the kernel source and returns the upper-case hex of whatever
     * comes back, or null.
     */
    private String getAllTlvHex() {
        byte[] data = kernel.getIccReadTLV(new byte[]{}, false);
        return data == null ? null : ByteUtils.byteArray2HexString(data).toUpperCase();
    }

    /**
     * Powers the card in the current slot only when SlotStateRegistry says the slot is not already
     * active. An already active slot leaves ret at 0 and counts as success. After a successful
     * driver call the registry is updated, so a later call skips the power-up. Contactless uses
     * the RF activate call; contact powers on slot 0 with a 64-byte buffer.
     */
    private boolean activateCard() {
        int ret = 0;
        if (isPicc) {
            if (!SlotStateRegistry.getInstance().isActive(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", ret == 0 ? "" : "");
                if (ret == 0) {
                    SlotStateRegistry.getInstance().setActive(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
            }
        } else {
            if (!SlotStateRegistry.getInstance().isActive(CardSlotTypeEnum.ICC1)){
                LogUtils.debug("卡片未上电，自动上电");
                ret = Ddi.ddi_iccpsam_poweron(0, new byte[64]);
                LogUtils.debug("", ret == 0 ? "" : "");
                if (ret == 0) {
                    SlotStateRegistry.getInstance().setActive(CardSlotTypeEnum.ICC1, true);
                }
            }
        }
        return ret == 0;
    }

    /**
     * Powers down the slot chosen by isPicc without consulting the registry, then marks the slot
     * inactive so the next activateCard powers it up again. The contactless path removes, powers
     * off and closes the RF field, in that order.
     */
    private void deactivateCard() {
        if (isPicc) {
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("");
            Ddi.ddi_rf_close();

            SlotStateRegistry.getInstance().setActive(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            SlotStateRegistry.getInstance().setActive(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Checks its arguments synchronously (-2 for a null listener or transData) and returns 0 at
     * once. The transaction runs on the handler thread, and its outcome arrives only through the
     * listener.
     */
    @Override
    public int emvProcess(final EmvTransDataEntity transData, final OnEmvProcessListener listener) {
        LogUtils.info("call emvProcess");
        if (listener == null || transData == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Per-flow state is reset inside the posted task, so it changes only when the
                // handler thread reaches this flow, not when emvProcess is called.
                EmvHandlerImpl.this.listener = listener;
                cancelled = false;
                isPicc = transData.getChannelType() == EmvChannelTypeEnum.FROM_PICC;
                supportEc = transData.isSupportEC();
                boolean isQpboc = transData.getProcType() == EmvTransFlowEnum.QPASS;

                // A card that cannot be powered ends the flow with -8014 before the kernel is
                // started.
                if (!activateCard()) {
                    //卡片操作失败退出
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = -8014;
                    event.result = null;

                    dispatch(event, listener);
                    return;
                }

                // For contact cards the system timeout is raised to 2 * 60 * 1000 = 120000 ms
                // around the first kernel stage and set to 30000 ms once that stage returns.
                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())) {
                    //Modify the IC card transaction timeout time
                    Ddi.ddi_sys_set_timeout(2 * 60 * 1000);
                }

                int ret = kernel.emvProcessFlow1(toTransData(transData), l2Listener);
                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }
                // filterResult gives -8019 for kernel result 203 outside the qPass AID case. That
                // code is turned into onOnlineProc, and REQUEST_ONLINE does not power the card
                // down, so the card stays active for onSetOnlineProcResponse. Any other code ends
                // the flow through onFinish.
                ret = filterResult(ret, supportEc, isQpboc);
                if (ret == -8019) {
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.REQUEST_ONLINE;
                    dispatch(event, listener);
                } else {
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = ret;
                    event.result = null;
                    dispatch(event, listener);
                }
            }
        });
        return 0;
    }

    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        kernel.onSetRequestAmountResponse(null);
        kernel.onSetConfirmEcSwitchResponse(false);
        kernel.onSetSelAppResponse(-1);
        kernel.onSetConfirmCardNoResponse(false);
        kernel.onSetPinInputResponse(false, false);
        kernel.onSetCertVerifyResponse(false);
        kernel.onSetReadCardAgainResponse(false);
        kernel.onSetAfterFinalSelectedAppResponse(false);
        kernel.onSetPromptResponse(false);
        kernel.onSetRemoveCardResponse();
    }

    @Override
    public int initTermConfig(byte[] bysParam) {
        LogUtils.info("call initTermConfig");
        if (bysParam == null) {
            return -2;
        }
        kernel.setTerminalAttribute(bysParam, bysParam.length);
        return 0;
    }

    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaConfig) {
        LogUtils.info("call setAidParaList");
        if (aidParaConfig == null || aidParaConfig.size() == 0) {
            return -2;
        }

        for (T e : aidParaConfig) {
            byte[] aid;
            if (e instanceof byte[]) {
                aid = (byte[]) e;
            } else if (e instanceof AidEntity) {
                aid = ByteUtils.hexString2ByteArray(aidToTlvString((AidEntity)e));
            } else if (e instanceof String) {
                aid = ByteUtils.hexString2ByteArray((String)e);
            } else {
                return -2;
            }

            int ret = kernel.setAid(aid, aid.length);
            if (ret != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Concatenates one TLV per AidEntity field into an upper-case hex string, in a fixed tag
     * order. Integer fields cast to one byte keep only their low 8 bits. Floor limit and threshold
     * are padded to 8 hex digits, so 5000 becomes 00001388, a 4-byte value. The four amount limits
     * are written as 12 decimal digits and read as hex, giving 6 BCD bytes, so 10000 becomes
     * 000000010000.
     */
    private String aidToTlvString(AidEntity aid) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F06", ByteUtils.hexString2ByteArray(aid.getAid())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF01", new byte[]{(byte) aid.getAsi()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F09", ByteUtils.hexString2ByteArray(aid.getAppVerNum())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF11", ByteUtils.hexString2ByteArray(aid.getTacDefault())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF12", ByteUtils.hexString2ByteArray(aid.getTacOnline())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF13", ByteUtils.hexString2ByteArray(aid.getTacDenial())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F1B", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString(aid.getFloorLimit()), 8, '0'))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF15", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString(aid.getThreshold()), 8, '0'))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF16", new byte[]{(byte) aid.getMaxTargetPercent()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF17", new byte[]{(byte) aid.getTargetPercent()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF14", ByteUtils.hexString2ByteArray(aid.getDDOL())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF18", new byte[]{(byte) aid.getOnlinePinCap()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F7B", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getTransLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF21", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessCvmLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF20", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessTransLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF19", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessFloorLimit()))))
        ).toUpperCase();
    }

    /**
     * Left-pads s with c up to length n. A string that is already n or longer comes back
     * unchanged, never truncated, and null counts as empty: padLeft(null, 3, '0') gives 000, and
     * padLeft("1A", 8, '0') gives 0000001A.
     */
    private String padLeft(String s, int n, char c) {
        if (s != null && s.length() >= n) {
            return s;
        }

        StringBuilder sb;
        // The for loop has an empty body; its update step inserts one pad character at the front
        // until the length reaches n.
        for (sb = new StringBuilder(s == null ? "" : s); sb.length() < n; sb.insert(0, c));
        return sb.toString();
    }

    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> config) {
        if (config == null || config.size() == 0) {
            return -2;
        }

        int ret = 0;
        DynamicReaderLimit[] limits = new DynamicReaderLimit[config.size()];
        for(int i = 0; i < config.size(); ++i) {
            DynamicReaderLimitEntity entity = config.get(i);
            limits[i] = new DynamicReaderLimit();
            limits[i].appProgIDlen = (byte)entity.getAppProgID().length;
            System.arraycopy(entity.getAppProgID(), 0, limits[i].appProgID, 0, Math.min(entity.getAppProgID().length, limits[i].appProgID.length));
            // The six check flags fill bits 7 down to 2 of the first paywaveRCP byte, and bits 1
            // and 0 are always set. If the byte starts at zero and only the status and floor limit
            // checks are on, it ends as 0x80 | 0x04 | 0x03 = 0x87.
            limits[i].paywaveRCP[0] |= entity.isStatusCheck() ? 1 << 7 : 0;
            limits[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? 1 << 6 : 0;
            limits[i].paywaveRCP[0] |= entity.getAuthOfZeroCheckOption() > 0 ? 1 << 5 : 0;
            limits[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck()? 1 << 4 : 0;
            limits[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck()? 1 << 3 : 0;
            limits[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck()? 1 << 2 : 0;
            limits[i].paywaveRCP[0] |= 0x03;
            System.arraycopy(entity.getReaderContactlessTransLimit(), 0, limits[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, limits[i].paywaveTransLimit.length));
            System.arraycopy(entity.getReaderCVMReqLimit(), 0, limits[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, limits[i].paywaveCVMLimit.length));
            System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, limits[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, limits[i].paywaveFloorLimit.length));
        }

        ret = kernel.setDrl(limits);
        if (ret != 1) {
            return -1;
        }
        return 0;
    }

    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        for (T e : capkList) {
            byte[] capk;
            if (e instanceof byte[]) {
                capk = (byte[]) e;
            } else if (e instanceof CapkEntity) {
                capk = ByteUtils.hexString2ByteArray(capkToTlvString((CapkEntity)e));
            } else if (e instanceof String) {
                capk = ByteUtils.hexString2ByteArray((String)e);
            } else {
                return -2;
            }
            int ret = kernel.setCapk(capk, capk.length);
            if (ret != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Encodes one CapkEntity as concatenated TLVs in upper-case hex. The index and the hash and
     * algorithm indicators are cast to a single byte; the string fields are hex-decoded as given.
     */
    private String capkToTlvString(CapkEntity capk) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F06", ByteUtils.hexString2ByteArray(capk.getRid())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9F22", new byte[]{(byte) capk.getCapkIdx()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF05", ByteUtils.hexString2ByteArray(capk.getExpireDate())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF06", new byte[]{(byte) capk.getHashInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF07", new byte[]{(byte) capk.getArithInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF02", ByteUtils.hexString2ByteArray(capk.getModulus())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF04", ByteUtils.hexString2ByteArray(capk.getExponent())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("DF03", ByteUtils.hexString2ByteArray(capk.getCheckSum())))
        ).toUpperCase();
    }

    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum type) {
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }

        String tagStr = ByteUtils.byteArray2HexString(tag);
        LogUtils.debug("tag {} form {}", tagStr, type == EmvDataSourceEnum.FROM_CARD? "card":"kernel");

        byte[] data = kernel.getIccReadTLV(tag, type == EmvDataSourceEnum.FROM_CARD);
        if (data != null) {
            LogUtils.debug("tag {},data {}", tagStr, ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            LogUtils.debug("data null");
        }
        return null;
    }

    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }

        int ret = kernel.setIccConfigTLV(tag, value, value.length);
        if (ret != 1) {
            return -1;
        }
        return 0;
    }

    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLog");
        if (listener == null || channelType == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = (channelType == EmvChannelTypeEnum.FROM_PICC);
                EmvHandlerImpl.this.listener = listener;
                //激活卡片
                if (!activateCard()) {
                    //卡片操作失败
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = -8014;
                    event.result = null;
                    EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    return;
                }

                EmvTransData data = new EmvTransData();
                data.procType = (byte) 4;//取卡片信息
                // The kernel channel byte is 0 for contact and 1 for any other channel.
                data.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 0x01);

                int ret = kernel.emvProcessFlow1(data, l2Listener);
                // supportEc and qPass are both passed as false, so kernel results 201 and 211 map
                // to -8007 here.
                ret = filterResult(ret, false, false);
                if (ret == 0) {
                    // The kernel fills logFormat; any tail it does not write stays zero, and a
                    // zero byte ends the walk in parseCardLog.
                    byte[] logFormat = new byte[100];
                    List<byte[]> logList = kernel.readEcLog(isPicc, logFormat);
                    if (logList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        ArrayList<EmvCardLogEntity> emvCardLogList = new ArrayList<>();
                        // Records are decoded in the order the kernel returns them, and each
                        // decoded entity is appended to the list at the same position.
                        for (byte[] log : logList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLogEntity cardLogEntity = parseCardLog(logFormat, log);
                            emvCardLogList.add(cardLogEntity);
                        }

                        EmvProcessResultEntity result = new EmvProcessResultEntity();
                        result.emvLog = emvCardLogList;

                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = 0;
                        event.result = result;

                        EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    } else {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = -1;
                        event.result = null;
                        EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    }
                } else {
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = ret;
                    event.result = null;
                    EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }

    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (listener == null || channelType == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = (channelType == EmvChannelTypeEnum.FROM_PICC);
                EmvHandlerImpl.this.listener = listener;
                //激活卡片
                if (!activateCard()) {
                    //卡片操作失败
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = -8014;
                    event.result = null;
                    EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    return;
                }

                EmvTransData data = new EmvTransData();
                data.procType = (byte) 4;//取卡片信息
                data.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 0x01);

                int ret = kernel.emvProcessFlow1(data, l2Listener);
                ret = filterResult(ret, false, false);
                if (ret == 0) {
                    byte[] logFormat = new byte[100];
                    List<byte[]> logList = kernel.readEcLoadLog(isPicc, logFormat);
                    if (logList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        ArrayList<EmvCardLoadLogEntity> emvCardLogList = new ArrayList<>();
                        for (byte[] log : logList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLoadLogEntity cardLogEntity = parseCardLoadLog(logFormat, log);
                            emvCardLogList.add(cardLogEntity);

                            LogUtils.debug("TransDate {}", cardLogEntity.getTransDate());
                            LogUtils.debug("TransTime {}", cardLogEntity.getTransTime());
                            LogUtils.debug("CntCode {}", cardLogEntity.getCntCode());
                            LogUtils.debug("", cardLogEntity.getMerName());
                            LogUtils.debug("", cardLogEntity.getP1());
                            LogUtils.debug("", cardLogEntity.getP2());
                            LogUtils.debug("before {}", cardLogEntity.getBefore());
                            LogUtils.debug("after {}", cardLogEntity.getAfter());
                        }

                        EmvProcessResultEntity result = new EmvProcessResultEntity();
                        result.emvLoadLog = emvCardLogList;

                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = 0;
                        event.result = result;

                        EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    } else {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = -1;
                        event.result = null;
                        EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                    }
                } else {
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = ret;
                    event.result = null;
                    EmvHandlerImpl.this.dispatch(event, EmvHandlerImpl.this.listener);
                }
            }
        });
        return 0;
    }

    /**
     * Walks logFormat as a list of tag and one-byte length pairs and slices log in the same order,
     * so the n-th pair describes the n-th field. A tag is two bytes when the low five bits of its
     * first byte are all set, the EMV rule for multi-byte tags. The walk ends at a 0x00 format
     * byte, at the end of either array, or when a tag has no room for its length byte. Unknown
     * tags are skipped but still advance both positions.
     */
    private EmvCardLogEntity parseCardLog(byte[] logFormat, byte[] log) {
        if (logFormat == null || log == null) {
            return null;
        }
        EmvCardLogEntity cardLogEntity = new EmvCardLogEntity();
        for (int logFormatPos = 0, logPos = 0; logPos < log.length && logFormatPos < logFormat.length && logFormat[logFormatPos] != 0x00; ) {
            //根据tag格式抽取的log格式数据段提取tag标签（若包含多个字节标签, 否则1字节标签）
            int tagLen = ((logFormat[logFormatPos] & 0x1F) == 0x1F) ? 2 : 1;
            if (logFormatPos + tagLen >= logFormat.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(logFormat, logFormatPos, logFormatPos + tagLen);

            //根据log格式中的tag描述获取tag值长度
            int valueLen = logFormat[logFormatPos + tagLen] & 0xFF;
            // Arrays.copyOfRange pads with zeros when the declared length runs past the end of
            // log.
            byte[] value = Arrays.copyOfRange(log, logPos, logPos + valueLen);

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {  //9A 交易日期
                // The date tag holds three BCD bytes without the century; its hex text gets the
                // prefix 20, giving an eight-digit date that starts with the year.
                cardLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x21})) { //9F21 交易时间
                cardLogEntity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x02})) { //9F02 交易金额
                cardLogEntity.amt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x03})) { //9F03 其他金额
                cardLogEntity.otherAmt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x1A})) { //9F1A 终端国家代码
                cardLogEntity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x5F, (byte) 0x2A})) { //交易货币代码
                cardLogEntity.curCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x4E})) { //9F4E 商户名称
                // The merchant name is kept as raw bytes, not as hex.
                cardLogEntity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) { //9C  交易类型
                cardLogEntity.serveType = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x36})) { //9F36 应用交易计数器
                cardLogEntity.atc = ByteUtils.byteArray2HexString(value);
            }

            logFormatPos += tagLen + 1;
            logPos += valueLen;
        }
        return cardLogEntity;
    }

    /**
     * A load-log record starts with a fixed 14-byte header: two parameter bytes, then a 6-byte
     * before value and a 6-byte after value, each hex-encoded. The tag-driven fields follow from
     * offset 14, using the same format walk as parseCardLog. A record shorter than 14 bytes has
     * its header zero-padded by Arrays.copyOfRange.
     */
    private EmvCardLoadLogEntity parseCardLoadLog(byte[] logFormat, byte[] log) {
        if (logFormat == null || log == null) {
            return null;
        }
        EmvCardLoadLogEntity cardLoadLogEntity = new EmvCardLoadLogEntity();

        //log格式描述
        byte[] logStruct = Arrays.copyOfRange(log, 0, 14);
        // Integer.toHexString drops leading zeros and uses lower case, so 0x05 is stored as 5 and
        // 0xA0 as a0.
        cardLoadLogEntity.p1 = Integer.toHexString(logStruct[0] & 0xFF);
        cardLoadLogEntity.p2 = Integer.toHexString(logStruct[1] & 0xFF);
        cardLoadLogEntity.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(logStruct, 2, 8));
        cardLoadLogEntity.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(logStruct, 8, 14));

        for (int logFormatPos = 0, logPos = 14; logPos < log.length && logFormatPos < logFormat.length && logFormat[logFormatPos] != 0x00; ) {
            //根据tag格式抽取的log格式数据段提取tag标签（若包含多个字节标签, 否则1字节标签）
            int tagLen = ((logFormat[logFormatPos] & 0x1F) == 0x1F) ? 2 : 1;
            if (logFormatPos + tagLen >= logFormat.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(logFormat, logFormatPos, logFormatPos + tagLen);

            //根据log格式中的tag描述获取tag值长度
            int valueLen = logFormat[logFormatPos + tagLen] & 0xFF;
            byte[] value = Arrays.copyOfRange(log, logPos, logPos + valueLen);

            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {  //9A 交易日期
                cardLoadLogEntity.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x21})) { //9F21 交易时间
                cardLoadLogEntity.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x1A})) { //9F1A 终端国家代码
                cardLoadLogEntity.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x4E})) { //9F4E 商户名称
                cardLoadLogEntity.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, (byte) 0x36})) { //9F36 应用交易计数器
                cardLoadLogEntity.atc = ByteUtils.byteArray2HexString(value);
            }

            logFormatPos += tagLen + 1;
            logPos += valueLen;
        }
        return cardLoadLogEntity;
    }

    @Override
    public int clearLog() {
        kernel.clearLog();
        return 0;
    }

    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = (channelType == EmvChannelTypeEnum.FROM_PICC ? true : false);
                EmvHandlerImpl.this.listener = listener;
                //激活卡片
                if (!activateCard()) {
                    //卡片操作失败
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = -8014;
                    event.result = null;
                    dispatch(event, listener);
                    return;
                }

                EmvTransData data = new EmvTransData();
                data.procType = (byte) 3;//电子现金余额
                data.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 0x01);

                int ret = kernel.emvProcessFlow1(data, l2Listener);
                // With supportEc and qPass false, results 201 and 211 map to -8007, and any
                // nonzero mapped code ends the flow without reading balances.
                ret = filterResult(ret, false, false);
                if (ret == 0) {
                    EmvProcessResultEntity result = new EmvProcessResultEntity();
                    //读取币种代码
                    byte[] currencyCode = kernel.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x51}, false);
                    //读取电子现金余额
                    byte[] ecBalance = kernel.getIccReadTLV(new byte[]{(byte) 0x9f, (byte) 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(ecBalance));

                    if(currencyCode != null){
                        result.currencyCode = currencyCode;
                    }
                    if(ecBalance != null){
                        result.ecBalance = ecBalance;
                    }

                    //读取币种代码
                    currencyCode = kernel.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x71}, false);
                    //读取电子现金余额
                    ecBalance = kernel.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x79}, false);
                    if(currencyCode != null){
                        result.secondCurrencyCode = currencyCode;
                    }
                    if(ecBalance != null){
                        result.secondEcBalance = ecBalance;
                    }

                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = 0;
                    event.result = result;

                    dispatch(event, listener);
                } else {
                    PendingEvent event = new PendingEvent();
                    event.eventType = LocalEvent.PROCESS_FINISH;
                    event.resultCode = ret;
                    event.result = null;

                    dispatch(event, listener);
                }
            }
        });
        return 0;
    }

    /**
     * These onSet...Response methods forward the application's answer straight to the kernel on
     * the caller's thread, without checking cancelled and without posting to the handler.
     */
    @Override
    public void onSetRequestAmountResponse(String amount) {
        LogUtils.info("call onSetRequestAmountResponse");
        kernel.onSetRequestAmountResponse(amount);
    }

    @Override
    public void onSetSelAppResponse(int index) {
        LogUtils.info("call onSetSelAppResponse");
        kernel.onSetSelAppResponse(index);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        kernel.onSetConfirmEcSwitchResponse(confirm);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean confirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        kernel.onSetConfirmCardNoResponse(confirm);
    }

    @Override
    public void onSetCertVerifyResponse(boolean confirm) {
        LogUtils.info("call onSetCertVerifyResponse");
        kernel.onSetCertVerifyResponse(confirm);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        kernel.onSetRemoveCardResponse();
    }

    @Override
    public void onSetOnlineProcResponse(final int respCode, final EmvOnlineResultEntity resultEntity) {
        LogUtils.info("call onSetOnlineProcResponse");
        handler.post(new Runnable() {
            @Override
            public void run() {
                byte[] recvR = null;
                byte[] authR = null;
                byte[] fieldR = null;

                if (resultEntity != null) {
                    // 收单行响应码
                    LogUtils.debug("", resultEntity.getRejCode());
                    // 收单行授权码
                    LogUtils.debug("authCode {}", resultEntity.getAuthCode());
                    // 收单行返回的55域数据
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(resultEntity.getRecvField55()));

                    // String.getBytes uses the platform default charset, which on Android is
                    // UTF-8, so ASCII codes pass byte for byte.
                    recvR = TextUtils.isEmpty(resultEntity.getRejCode()) ? null : resultEntity.getRejCode().getBytes();
                    authR = TextUtils.isEmpty(resultEntity.getAuthCode()) ? null : resultEntity.getAuthCode().getBytes();
                    fieldR = resultEntity.getRecvField55();
                }

                int ret = kernel.emvProcessFlow2((byte) (respCode == 0 ? 1 : 0), recvR, authR, fieldR);
                LogUtils.debug("", ret);
                ret = filterResult(ret, false, false);

                // Tag DF31 is read whatever the kernel returned and is kept only when it is
                // present and non-empty. Only the outcomes 0 and -8026 carry the result entity.
                byte[] scriptResult = kernel.getIccReadTLV(new byte[]{(byte) 0xDF, (byte) 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity processResult = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    processResult.scriptResult = scriptResult;
                }

                // The final code also depends on isTransactionDeclined. A kernel success with both
                // decline bits set becomes -8026, and a kernel failure with them becomes -8022;
                // otherwise the mapped code is reported. Every branch ends with PROCESS_FINISH,
                // which powers the card down.
                if (ret == 0) {
                    if (isTransactionDeclined()) {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = -8026;
                        event.result = processResult;
                        dispatch(event, listener);
                    } else {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = 0;
                        event.result = processResult;
                        dispatch(event, listener);
                    }
                } else {
                    if (isTransactionDeclined()) {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = -8022;
                        event.result = null;
                        dispatch(event, listener);
                    } else {
                        PendingEvent event = new PendingEvent();
                        event.eventType = LocalEvent.PROCESS_FINISH;
                        event.resultCode = ret;
                        event.result = null;
                        dispatch(event, listener);
                    }
                }
            }
        });
    }

    @Override
    public void onSetPinInputResponse(boolean bypass, boolean confirm) {
        LogUtils.info("call onSetPinInputResponse");
        kernel.onSetPinInputResponse(bypass, confirm);
    }

    @Override
    public void onSetReadCardAgainResponse(boolean again) {
        LogUtils.info("call onSetReadCardAgainResponse");
        activateCard();
        kernel.onSetReadCardAgainResponse(again);
    }

    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean bConfirm) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        kernel.onSetAfterFinalSelectedAppResponse(bConfirm);
    }

    @Override
    public void onSetPromptResponse(boolean bContinue) {
        LogUtils.info("call onSetPromptResponse");
        kernel.onSetPromptResponse(bContinue);
    }

    /**
     * The AID and CAPK store methods are synchronized on this instance, so loading, deleting,
     * counting and listing do not interleave with each other. The card flows are not synchronized.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        kernel.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        kernel.delAllCapk();
    }

    /**
     * False for a null AID or for a kernel result other than 1.
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        return (aid != null) && (1 == kernel.delOneAid(aid, aid.length));
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkId) {
        LogUtils.info("call delOneCapk");
        return (rid != null) && (1 == kernel.delOneCapk(rid, capkId));
    }

    @Override
    public String getTlvByTags(String[] tags) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] value = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (value != null && value.length > 0) {
                buffer.put(TlvUtils.getTLVData(tag, value));
            }
        }
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        int errCode = kernel.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[errCode];
    }

    @Override
    public void emvDebugLog(boolean isDebug) {
        kernel.emvDebugLog(isDebug);
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        return kernel.getEmvContectLessMode() == 0 ? EmvModeEnum.EMV : EmvModeEnum.MSD;
    }

    @Override
    public boolean getSignNeed() {
        return kernel.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum(){
        return kernel.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum(){
        return kernel.getCapkNum();
    }

    @Override
    public synchronized List<AidEntity> getAidList(){
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = kernel.getAidList();
        if (aids == null) {
            return null;
        }

        for (byte[] aid : aids) {
            AidEntity aidEntity = parseAid(ByteUtils.byteArray2HexString(aid));
            aidList.add(aidEntity);
        }

        return aidList;
    }

    /**
     * Reverses aidToTlvString: each tag is looked up in the hex TLV string, and only tags that are
     * present set a field, so absent ones keep the AidEntity defaults. Tags written as hex numbers
     * are read back in base 16, while the four 12-digit amount tags are read as decimal, so
     * 000000010000 gives 10000. DF01 is read with Integer.valueOf, as decimal digits.
     */
    private AidEntity parseAid(String aids) {
        AidEntity aid = new AidEntity();
        List<String> temp;

        temp = TlvUtils.decodingTLV(aids, "9F06");
        if (!temp.isEmpty()) {
            aid.setAid(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "DF01");
        if (!temp.isEmpty()) {
            aid.setAsi(Integer.valueOf(temp.get(0)));
        }

        temp = TlvUtils.decodingTLV(aids, "9F09");
        if (!temp.isEmpty()) {
            aid.setAppVerNum(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "DF11");
        if (!temp.isEmpty()) {
            aid.setTacDefault(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "DF12");
        if (!temp.isEmpty()) {
            aid.setTacOnline(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "DF13");
        if (!temp.isEmpty()) {
            aid.setTacDenial(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "9F1B");
        if (!temp.isEmpty()) {
            aid.setFloorLimit(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(aids, "DF15");
        if (!temp.isEmpty()) {
            aid.setThreshold(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(aids, "DF16");
        if (!temp.isEmpty()) {
            aid.setMaxTargetPercent(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(aids, "DF17");
        if (!temp.isEmpty()) {
            aid.setTargetPercent(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(aids, "DF14");
        if (!temp.isEmpty()) {
            aid.setDDOL(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(aids, "DF18");
        if (!temp.isEmpty()) {
            aid.setOnlinePinCap(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(aids, "9F7B");
        if (!temp.isEmpty()) {
            aid.setTransLimit(Long.valueOf(temp.get(0)));
        }

        temp = TlvUtils.decodingTLV(aids, "DF21");
        if (!temp.isEmpty()) {
            aid.setContactlessCvmLimit(Long.valueOf(temp.get(0)));
        }

        temp = TlvUtils.decodingTLV(aids, "DF20");
        if (!temp.isEmpty()) {
            aid.setContactlessTransLimit(Long.valueOf(temp.get(0)));
        }

        temp = TlvUtils.decodingTLV(aids, "DF19");
        if (!temp.isEmpty()) {
            aid.setContactlessFloorLimit(Long.valueOf(temp.get(0)));
        }

        return aid;
    }

    @Override
    public synchronized List<CapkEntity> getCapkList(){
        List<CapkEntity> capkList = new ArrayList<>();
        List<byte[]> capks = kernel.getCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }

        for (byte[] capk : capks) {
            CapkEntity capkEntity = parseCapk(ByteUtils.byteArray2HexString(capk));
            capkList.add(capkEntity);
        }

        return capkList;
    }

    /**
     * Reads back the tags written by capkToTlvString. The index and the two indicators are parsed
     * in base 16; the other fields stay hex strings. An absent tag leaves its field at the
     * default.
     */
    private CapkEntity parseCapk(String capks) {
        CapkEntity capk = new CapkEntity();
        List<String> temp;

        temp = TlvUtils.decodingTLV(capks, "9F06");
        if (!temp.isEmpty()) {
            capk.setRid(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(capks, "9F22");
        if (!temp.isEmpty()) {
            capk.setCapkIdx(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(capks, "DF05");
        if (!temp.isEmpty()) {
            capk.setExpireDate(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(capks, "DF06");
        if (!temp.isEmpty()) {
            capk.setHashInd(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(capks, "DF07");
        if (!temp.isEmpty()) {
            capk.setArithInd(Integer.parseInt(temp.get(0), 16));
        }

        temp = TlvUtils.decodingTLV(capks, "DF02");
        if (!temp.isEmpty()) {
            capk.setModulus(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(capks, "DF04");
        if (!temp.isEmpty()) {
            capk.setExponent(temp.get(0));
        }

        temp = TlvUtils.decodingTLV(capks, "DF03");
        if (!temp.isEmpty()) {
            capk.setCheckSum(temp.get(0));
        }

        return capk;
    }

    @Override
    public synchronized <T> int newSetAidParaList(List<T> aidList){
        LogUtils.info("call newSetAidParaList");
        if (aidList == null || aidList.size() == 0) {
            return -2;
        }

        for (T e : aidList) {
            byte[] aid;
            if (e instanceof byte[]) {
                aid = (byte[]) e;
            } else if (e instanceof AidEntity) {
                aid = ByteUtils.hexString2ByteArray(aidToTlvString((AidEntity)e));
            } else if (e instanceof String) {
                aid = ByteUtils.hexString2ByteArray((String)e);
            } else {
                return -2;
            }

            int ret = kernel.newSetAid(aid, aid.length);
            if (ret != 1) {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public synchronized <T>  int newSetCAPKList(List<T> capkList){
        LogUtils.info("call newSetCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        for (T e : capkList) {
            byte[] capk;
            if (e instanceof byte[]) {
                capk = (byte[]) e;
            } else if (e instanceof CapkEntity) {
                capk = ByteUtils.hexString2ByteArray(capkToTlvString((CapkEntity)e));
            } else if (e instanceof String) {
                capk = ByteUtils.hexString2ByteArray((String)e);
            } else {
                return -2;
            }

            int ret = kernel.newSetCapk(capk, capk.length);
            if (ret != 1) {
                return -1;
            }
        }

        return 0;
    }

    @Override
    public synchronized void newDelAllAid(){
        LogUtils.info("call newDelAllAid");
        kernel.newDelAllAid();
    }

    @Override
    public synchronized void newDelAllCapk(){
        LogUtils.info("call newDelAllCapk");
        kernel.newDelAllCapk();
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] aid){
        LogUtils.info("call newDelOneAid");
        return (aid != null && 1 == kernel.newDelOneAid(aid, aid.length));
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] rid, int capkId){
        LogUtils.info("call newDelOneCapk");
        return (rid != null && 1 == kernel.newDelOneCapk(rid, capkId));
    }

    @Override
    public synchronized int newGetAidListNum(){
        return kernel.newGetAidNum();
    }

    @Override
    public synchronized int newGetCapkListNum(){
        return kernel.newGetCapkNum();
    }

    @Override
    public synchronized List<AidEntity> newGetAidList(){
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = kernel.newGetAidList();
        if (aids == null) {
            return null;
        }

        for (byte[] aid : aids) {
            AidEntity aidEntity = parseAid(ByteUtils.byteArray2HexString(aid));
            aidList.add(aidEntity);
        }

        return aidList;
    }

    @Override
    public synchronized List<CapkEntity> newGetCapkList(){
        List<CapkEntity> capkList = new ArrayList<>();
        List<byte[]> capks = kernel.newGetCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }

        for (byte[] capk : capks) {
            CapkEntity capkEntity = parseCapk(ByteUtils.byteArray2HexString(capk));
            capkList.add(capkEntity);
        }

        return capkList;
    }

    /**
     * Takes the AID from tag 84, falling back to 9F06 when 84 is absent, and checks whether its
     * hex contains A000000333. filterResult calls it only for kernel result 203 in a qPass flow.
     */
    private boolean isUnionPayAid() {
        byte[] aid = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);
        if (aid == null) {
            aid = getTlv(new byte[]{(byte) 0x9F, (byte) 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        String aidStr = ByteUtils.byteArray2HexString(aid).toUpperCase();
        return aidStr.contains("A000000333");
    }

    // Maps kernel return codes to the API result codes
    private int filterResult(int ret, boolean supportEc, boolean isQpass) {
        int resultCode;
        switch (ret) {
            // Kernel result 1 and the listed 2xx results all count as success and become 0.
            case 1:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
                resultCode = 0;
                break;
            // 203 becomes -8019, which emvProcess turns into an online request, except in a qPass
            // flow whose AID passes isUnionPayAid, where it becomes -8003.
            case 203:
                if (isQpass && isUnionPayAid()) {
                    resultCode = -8003;
                } else {
                    resultCode = -8019;
                }
                break;
            // 201 and 211 give -8006 when supportEc is true and -8007 otherwise, and a qPass flow
            // overrides both with -8002; for example, supportEc true in a qPass flow gives -8002.
            case 201:
            case 211:
                if (supportEc) {
                    resultCode = -8006;
                } else {
                    resultCode = -8007;
                }

                if (isQpass) {
                    resultCode = -8002;
                }

                break;
            case -242:
            case -109:
                resultCode = -8027;
                break;
            case -231:
                resultCode = -8015;
                break;
            case -229:
            case -220:
            case -202:
                resultCode = -8025;
                break;
            case -225:
                resultCode = -8017;
                break;
            case -224:
                resultCode = -8016;
                break;
            case -223:
                resultCode = -8001;
                break;
            case -222:
            case -219:
            case -209:
                resultCode = -8021;
                break;
            case -221:
                resultCode = -8028;
                break;
            case -215:
                resultCode = -8024;
                break;
            case -214:
                resultCode = -8013;
                break;
            case -213:
                resultCode = -8014;
                break;
            case -211:
                resultCode = -8010;
                break;
            case -210:
                resultCode = -8020;
                break;
            case -207:
                resultCode = -8012;
                break;
            case -206:
            case -205:
            case -204:
                resultCode = -8009;
                break;
            // Any kernel code not listed, 0 included, maps to -1.
            default:
                resultCode = -1;
                break;
        }

        LogUtils.debug("resultFliter in {} out {}", ret, resultCode);
        return resultCode;
    }

    /**
     * True only when two bits are both set: 0x40 in the fifth byte of tag 95 and 0x10 in the first
     * byte of tag 9B. A missing tag 95 or 9B gives false.
     */
    private boolean isTransactionDeclined() {
        boolean declined = false;
        byte[] tvr = kernel.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tvr != null && 0x40 == (tvr[4] & 0x40)) {
            declined = true;
        }
        if (declined) {
            byte[] tsi = kernel.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            declined = tsi != null && 0x10 == (tsi[0] & 0x10);
        }

        return declined;
    }

    /**
     * Translates the API transaction entity into the kernel structure; a field whose input is null
     * or empty keeps the kernel structure's default. algType is 0 for RSA and 1 for any other
     * non-null type. procType is 1 for SIMPLE, 2 for QPASS, and 0 for FULL and any other value.
     */
    private EmvTransData toTransData(EmvTransDataEntity entity) {
        EmvTransData transData = new EmvTransData();
        if(entity.getAlgType() != null){
            transData.algType =  (byte) (EmvAlgorithmTypeEnum.RSA.equals(entity.getAlgType()) ? 0 : 1);
        }

        if(entity.getProcType() != null){
            switch (entity.getProcType()) {
                case FULL:
                    transData.procType = 0;
                    break;
                case SIMPLE:
                    transData.procType = 1;
                    break;
                case QPASS:
                    transData.procType = 2;
                    break;
                default:
                    transData.procType = 0;
                    break;
            }
        }

        if (!TextUtils.isEmpty(entity.getTraceNo())) {
            // traceNo is padded to 8 hex digits and decoded to 4 bytes, so 123 gives 00000123 and
            // the bytes 00 00 01 23. The amounts, merchant id and terminal id are padded too but
            // kept as ASCII digit bytes: an amount of 100 becomes the 12 bytes of 000000000100.
            transData.traceNo = ByteUtils.hexString2ByteArray(padLeft(entity.getTraceNo(), 8, '0'));
        }

        if (!TextUtils.isEmpty(entity.getTransAmt())) {
            transData.transAmt = padLeft(entity.getTransAmt(), 12, '0').getBytes();
        }


        if (!TextUtils.isEmpty(entity.getCashbackAmt())) {
            transData.cashbackAmt = padLeft(entity.getCashbackAmt(), 12, '0').getBytes();
        }

        if (!TextUtils.isEmpty(entity.getTransDate())) {
            // Date and time are each padded to 6 digits and hex-decoded into 3 bytes.
            transData.transDate = ByteUtils.hexString2ByteArray(padLeft(entity.getTransDate(), 6, '0'));
        }

        if (!TextUtils.isEmpty(entity.getTransTime())) {
            transData.transTime = ByteUtils.hexString2ByteArray(padLeft(entity.getTransTime(), 6, '0'));
        }

        if (entity.getMerName() != null) {
            // Merchant name bytes are cut to at most 40.
            int idx = entity.getMerName().length > 40 ? 40 : entity.getMerName().length;
            transData.merName = Arrays.copyOfRange(entity.getMerName(), 0, idx);
        }

        if (!TextUtils.isEmpty(entity.getMerId())) {
            transData.merId = padLeft(entity.getMerId(), 15, '0').getBytes();
        }

        if (!TextUtils.isEmpty(entity.getTermId())) {
            transData.termId = padLeft(entity.getTermId(), 8, '0').getBytes();
        }

        transData.b9C = entity.getB9C();

        transData.isSupportEC = (byte) (entity.isSupportEC() ? 0x01 : 0x00);
        // The channel byte is the enum ordinal, so the value the kernel receives follows
        // EmvChannelTypeEnum's declaration order.
        transData.channelType = (byte) entity.getChannelType().ordinal();
        transData.isForceOnline = (byte) (entity.isForceOnline() ? 0x01 : 0x00);
        transData.isDefaultEC = (byte) (entity.isDefaultEC() ? 0x01 : 0x00);
        transData.isSupportCDCVM = (byte) (entity.isSupportCDCVM() ? 0x01 : 0x00);
        transData.isSupportQpassFreePwd = (byte) (entity.isSupportQpassFreePwd() ? 0x01 : 0x00);
        // The value stays -1 when no qPass types are given. Otherwise the mask starts at 0 and
        // each type sets one bit, so QPBOC and PAYPASS give 0x01 | 0x04 = 0x05.
        transData.supportQpassTypes = -1;
        transData.isQpbocForGlobal = (byte) (entity.isQpbocForGlobal ? 0x01 : 0x00); //是否是海外项目0:国内项目 1：海外项目

        QpassEnum[] qpassTypes = entity.getQpassSupport();
        if (qpassTypes != null) {
            transData.supportQpassTypes = 0;
            for (QpassEnum qpassType : qpassTypes) {
                switch (qpassType) {
                    case QPBOC:
                        transData.supportQpassTypes |= (1 << 0);
                        break;
                    case PAYWAVE:
                        transData.supportQpassTypes |= (1 << 1);
                        break;
                    case PAYPASS:
                        transData.supportQpassTypes |= (1 << 2);
                        break;
                    case AMEX:
                        transData.supportQpassTypes |= (1 << 3);
                        break;
                    case DISCOVER:
                        transData.supportQpassTypes |= (1 << 4);
                        break;
                    case JCB:
                        transData.supportQpassTypes |= (1 << 5);
                        break;
                }
            }
        }

        return transData;
    }

    @Override
    public int selectAidFirst(boolean bIsSupportQpass, byte bLen, byte[] byAID) {
        if (bLen < 5 || byAID == null || byAID.length < 5) {
            return -2;
        } else {
            return kernel.selectAidFirst(bIsSupportQpass, bLen, byAID);
        }
    }
}
