package com.welnetia.sdk.CRM.Lighthouse;

/**
 * Reply of a cancel ticket request: the status and error message of a ticket reply plus the
 * payment transaction id of the cancelled booking.
 */
public class CancelTicketResponse extends LockTicketResponse {
    private String transactionId = null;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
