package com.CRM.advocado.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error form chosen when data is neither an object nor an array: data then holds the error text.
 */
public class CreateCustomerValidationErrorResponse extends CreateCustomerResponse {

    @SerializedName("data")
    @Expose
    private String data = null;

    /**
     * @return The data
     */
    public String getData() {
        return data;
    }

}
