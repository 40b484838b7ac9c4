/*
 * Holds the result of a point-adjustment call: a status that starts false, a transaction id, and
 * an untyped message object.
 */
package com.welnetia.sdk.CRM.Eber;

public class AdjustPointResponse {
    private Boolean status = new Boolean(false);
    private String transaction_id = null;
    private Object print = null;

    public Boolean getStatus() {
        return status;
    }

    public String getTransactionId() {
        return transaction_id;
    }
    public Object getMessage() {
        return print;
    }
}
