/*
 * Holds a refund's id and points as strings, read through two getters.
 */
package com.welnetia.sdk.CRM.Eber;

public class RefundPointResponse {
    private String id = null;
    private String points = null;

    public String getId() {
        return id;
    }

    public String getPoint() {
        return points;
    }
}
