package com.peldetia.android.cafe.helper.restful.model;

/**
 * The result of one call: the HTTP status, and the body as success or error content depending on
 * whether the status was the expected one.
 */
public class ConnectionResponse {
    private int statusCode;
    private String contentSuccess;
    private String contentError;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getContentSuccess() {
        return contentSuccess;
    }

    public void setContentSuccess(String contentSuccess) {
        this.contentSuccess = contentSuccess;
    }

    public String getContentError() {
        return contentError;
    }

    public void setContentError(String contentError) {
        this.contentError = contentError;
    }
}
