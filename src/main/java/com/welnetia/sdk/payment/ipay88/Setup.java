package com.welnetia.sdk.payment.ipay88;

/**
 * Merchant credentials of the iPay88 payment; the key and code sign every request.
 */
public class Setup {
    private String merchantCode = null;
    private String merchantKey = null;
    private String currency = null;

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
