package com.welnetia.sdk.CRM.Lighthouse;

/**
 * Reply of a confirm purchase request: the status and error message of a ticket reply plus the
 * reference number of the purchase.
 */
public class ConfirmTicketResponse extends LockTicketResponse {
    private String referenceNumber = null;

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
