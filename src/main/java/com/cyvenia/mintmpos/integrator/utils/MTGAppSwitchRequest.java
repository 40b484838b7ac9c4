/*
 * Holds the caller-supplied fields of one app-switch request as plain properties. MTGAppSwitch
 * validates them and turns the set ones into query parameters, so any field that the chosen
 * operation does not require may be left null.
 */
package com.cyvenia.mintmpos.integrator.utils;

import java.util.HashMap;

public class MTGAppSwitchRequest {

    private String mExternalReference;

    public String getExternalReference() {
        return mExternalReference;
    }

    public void setExternalReference(String externalReference) {
        mExternalReference = externalReference;
    }

    /**
     * Kept as a string; MTGAppSwitch parses it with Integer.valueOf, so it must hold a whole
     * number with no decimal point.
     */
    private String mAmount;

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    private String mNotes;

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    private String mMuid;

    public String getMuid() {
        return mMuid;
    }

    public void setMuid(String muid) {
        mMuid = muid;
    }

    private String mReceiptEmail;

    public String getReceiptEmail() {
        return mReceiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        mReceiptEmail = receiptEmail;
    }

    private String mReceiptPhoneNumber;

    public String getReceiptPhoneNumber() {
        return mReceiptPhoneNumber;
    }

    public void setReceiptPhoneNumber(String receiptPhoneNumber) {
        mReceiptPhoneNumber = receiptPhoneNumber;
    }

    private String mTransactionRequestId;

    public String getTransactionRequestId() {
        return mTransactionRequestId;
    }

    public void setTransactionRequestId(String transactionRequestId) {
        mTransactionRequestId = transactionRequestId;
    }

    /**
     * Defaults to false, and only a true value is sent as a parameter.
     */
    private boolean mRememberLastLogin;

    public boolean isRememberLastLogin() {
        return mRememberLastLogin;
    }

    public void setRememberLastLogin(boolean rememberLastLogin) {
        mRememberLastLogin = rememberLastLogin;
    }

    private HashMap<String, String> mExtraDatas;

    public HashMap<String, String> getExtraDatas() {
        return mExtraDatas;
    }

    /**
     * Stores a copy, so later changes to the caller's map do not reach the request. The getter
     * returns this internal copy, so changes made through it do.
     */
    public void setExtraDatas(HashMap<String, String> extraDatas) {
        this.mExtraDatas = extraDatas == null ? null : new HashMap<>(extraDatas);
    }
}
