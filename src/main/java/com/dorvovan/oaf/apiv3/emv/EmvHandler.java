/*
 * Declares the EMV operations a caller drives: running or cancelling a transaction, loading
 * terminal, AID, CAPK and reader-limit configuration, reading and writing TLV data, and reading
 * card logs and balances. The onSet…Response methods take the caller's answers during a process
 * that was started with an OnEmvProcessListener.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

// EMV transactions and terminal configuration; DeviceEngine.getEmvHandler(appId) hands it out
public interface EmvHandler {
    /**
     * The transaction data and the listener travel together. The int result is the only
     * synchronous outcome this signature gives.
     */
    int emvProcess(EmvTransDataEntity transData, OnEmvProcessListener listener);

    void emvProcessCancel();

    int initTermConfig(byte[] bysParam);

    <T> int setAidParaList(List<T> aidParaConfig);

    /**
     * Unlike the generic AID and CAPK setters, this one is typed to DynamicReaderLimitEntity.
     */
    int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> config);

    <T> int setCAPKList(List<T> capkList);

    /**
     * Reads one tag from the chosen data source. getTlvByTags below takes several tags and returns
     * a single String.
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum type);

    int setTlv(byte[] tag, byte[] value);

    int getEmvCardLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    int getEmvCardLoadLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    int clearLog();

    int emvGetEcBalance(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);

    void onSetRequestAmountResponse(String amount);

    void onSetSelAppResponse(int index);

    void onSetConfirmEcSwitchResponse(boolean confirm);

    void onSetConfirmCardNoResponse(boolean confirm);

    void onSetCertVerifyResponse(boolean confirm);

    void onSetRemoveCardResponse();

    /**
     * The host's response code is passed beside an EmvOnlineResultEntity holding the reject code,
     * the auth code and the returned field 55.
     */
    void onSetOnlineProcResponse(int respCode, EmvOnlineResultEntity resultEntity);

    void onSetPinInputResponse(boolean bypass, boolean confirm);

    void onSetReadCardAgainResponse(boolean again);

    void onSetAfterFinalSelectedAppResponse(boolean bConfirm);

    void onSetPromptResponse(boolean bContinue);

    void delAllAid();

    void delAllCapk();

    boolean delOneAid(byte[] aid);

    boolean delOneCapk(byte[] rid, int capkId);

    String getTlvByTags(String[] tags);

    QpbocErrCodeEnum getQPBOCErrCode();

    void emvDebugLog(boolean isDebug);

    EmvModeEnum getEmvContactlessMode();

    boolean getSignNeed();

    int getAidListNum();

    int getCapkListNum();

    List<AidEntity> getAidList();

    List<CapkEntity> getCapkList();

    <T> int newSetAidParaList(List<T> aidList);

    <T> int newSetCAPKList(List<T> capkList);

    /**
     * A second family of AID and CAPK methods, prefixed new, mirrors the earlier ones with the
     * same parameter and return types.
     */
    void newDelAllAid();

    void newDelAllCapk();

    boolean newDelOneAid(byte[] aid);

    boolean newDelOneCapk(byte[] rid, int capkId);

    int newGetAidListNum();

    int newGetCapkListNum();

    List<AidEntity> newGetAidList();

    List<CapkEntity> newGetCapkList();

    /**
     * The AID length is passed as its own byte, separate from the array.
     */
    int selectAidFirst(boolean bIsSupportQpass, byte bLen, byte[] byAID);
}
