/*
 * Receives each step of an EMV process as a callback. onConfirmCardNo passes a CardInfoEntity,
 * whose getTlvData then holds the card's TLV data. onFinish carries the return code and the
 * result.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;

import java.util.List;

// The steps of an EMV process; each question is answered through the matching EmvHandler.onSet...Response
public interface OnEmvProcessListener {
    void onRequestAmount();

    /**
     * isFirstSelect separates the first application choice from a repeated one.
     */
    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);

    void onConfirmEcSwitch();

    void onConfirmCardNo(CardInfoEntity cardInfo);

    void onCardHolderInputPin(boolean isPlainPin, int pinTryCount);

    void onCertVerify(String certName, String certInfo);

    void onOnlineProc();

    void onReadCardAgain();

    void onAfterFinalSelectedApp();

    void onFinish(int retCode, EmvProcessResultEntity result);

    void onPrompt(PromptEnum prompt);

    void onRemoveCard();
}
