package com.CRM.advocado.service.model;

import com.welnetia.sdk.CRM.Advocado.Customer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of a customer lookup; data is set when code is 200 and status is "success".
 */
public class CustomerResponse {

    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("status")
    @Expose
    private String status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("data")
    @Expose
    private Customer data = null;

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Customer getData() {
        return data;
    }

}
