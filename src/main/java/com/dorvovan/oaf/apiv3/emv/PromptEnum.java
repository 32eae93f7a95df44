package com.dorvovan.oaf.apiv3.emv;

// in the order of the kernel's message ids
public enum PromptEnum {
    APP_SELECTION_IS_NOT_ACCEPTED, OFFLINE_PIN_INCORRECT, OFFLINE_PIN_CORRECT, OFFLINE_PIN_INCORRECT_TRY_AGAIN
}
