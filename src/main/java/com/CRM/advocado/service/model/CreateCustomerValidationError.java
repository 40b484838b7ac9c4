package com.CRM.advocado.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One validation error of a rejected create-customer request.
 */
public class CreateCustomerValidationError {

    @SerializedName("msg")
    @Expose
    private String msg;

    /**
     * @return The msg
     */
    public String getMsg() {
        return msg;
    }

}
