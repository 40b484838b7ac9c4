/*
 * Carries the outcome fields that MTGAppSwitch.parseResponseFrom reads back from a return URI and
 * sets on a new instance. Values stay as the raw query-parameter strings with no parsing or
 * checking, so amounts and dates keep whatever format the URI used.
 */
package com.cyvenia.mintmpos.integrator.utils;

public class MTGAppSwitchResponse {

    /**
     * False unless the aborted parameter equals "true", ignoring case.
     */
    private boolean mAborted;

    /**
     * Each String field is null when its parameter was absent from the return URI.
     */
    private String mExternalReference;

    /**
     * Comes from the host part of the return URI rather than from a query parameter.
     */
    private String mOperation;

    private String mAmountAuthorised;

    private String mTransactionRequestId;

    private String mStatus;

    private String mTransactionDate;

    private String mErrorMessage;

    /**
     * Filled from the accountType parameter and read through getTransactionAccountType, not a
     * getter named after the field.
     */
    private String mAccountType;

    private String mSurchargeAmount;

    /**
     * Filled from the pendingOperation and pendingExternalReference parameters, and null when the
     * URI carries none.
     */
    private String mPendingOperation;

    private String mPendingExternalReference;

    public String getPendingOperation() {
        return mPendingOperation;
    }

    public void setPendingOperation(String pendingOperation) {
        mPendingOperation = pendingOperation;
    }

    public String getPendingExternalReference() {
        return mPendingExternalReference;
    }

    public void setPendingExternalReference(String pendingExternalReference) {
        mPendingExternalReference = pendingExternalReference;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getExternalReference() {
        return mExternalReference;
    }

    public void setExternalReference(String externalReference) {
        mExternalReference = externalReference;
    }

    public boolean isAborted() {
        return mAborted;
    }

    public void setAborted(boolean aborted) {
        mAborted = aborted;
    }

    public String getAmountAuthorised() {
        return mAmountAuthorised;
    }

    public void setAmountAuthorised(String amountAuthorised) {
        mAmountAuthorised = amountAuthorised;
    }

    public String getTransactionRequestId() {
        return mTransactionRequestId;
    }

    public void setTransactionRequestId(String transactionRequestId) {
        mTransactionRequestId = transactionRequestId;
    }


    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setTransactionDate(String transactionDate) {
        mTransactionDate = transactionDate;
    }

    public String getTransactionDate() {
        return mTransactionDate;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getTransactionAccountType() {
        return mAccountType;
    }

    public void setTransactionAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getSurchargeAmount() {
        return mSurchargeAmount;
    }

    public void setSurchargeAmount(String surchargeAmount) {
        mSurchargeAmount = surchargeAmount;
    }
}
