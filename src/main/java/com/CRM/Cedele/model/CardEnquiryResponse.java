package com.CRM.Cedele.model;

/**
 * Result of a card enquiry, filled by XMLParserUtils.getCardEnquiryResponse.
 */
public class CardEnquiryResponse {
    /**
     * <ReturnStatus>1</ReturnStatus>
     * <ReturnMessage>...</ReturnMessage>
     */

    private String status = null;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String message = null;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
