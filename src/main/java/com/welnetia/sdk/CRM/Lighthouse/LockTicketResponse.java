package com.welnetia.sdk.CRM.Lighthouse;

/**
 * Reply of a lock or unlock ticket request. The status text carries "success" when the request
 * went through; otherwise errorMessage says why. Confirm and cancel replies add their own fields.
 */
public class LockTicketResponse {
    private String status = null;
    private String errorMessage = null;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
