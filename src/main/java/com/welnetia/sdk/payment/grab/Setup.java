package com.welnetia.sdk.payment.grab;

/**
 * Partner credentials and links of the Grab payment. Every string starts as null until set.
 */
public class Setup {
    private String partnerId = null;
    private String secret = null;
    private String grabId = null;
    private String terminalId = null;
    private String currency = null;
    private String grabURL = null;
    private String welnetiaURL = null;
    private String option = null;

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getGrabId() {
        return grabId;
    }

    public void setGrabId(String grabId) {
        this.grabId = grabId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getGrabURL() {
        return grabURL;
    }

    public void setGrabURL(String grabURL) {
        this.grabURL = grabURL;
    }

    public String getWelnetiaURL() {
        return welnetiaURL;
    }

    public void setWelnetiaURL(String welnetiaURL) {
        this.welnetiaURL = welnetiaURL;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }
}
