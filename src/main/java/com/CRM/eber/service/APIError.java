package com.CRM.eber.service;

/**
 * Error of a failed call; ErrorUtils.parseError fills it from the error body.
 */
public class APIError {
    private String error = null;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
