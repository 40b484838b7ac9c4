package com.CRM.advocado.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Common part of the create-customer response; the deserializer picks the subtype by the form of
 * its data field.
 */
public class CreateCustomerResponse {

    /**
     * 200 when the customer was created.
     */
    @SerializedName("code")
    @Expose
    private int code;

    /**
     * @return The code
     */
    public int getCode() {
        return code;
    }

}
