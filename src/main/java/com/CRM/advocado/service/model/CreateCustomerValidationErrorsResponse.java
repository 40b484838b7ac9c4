/*
 * Validation-failure form of the create-customer reply, chosen by
 * CreateCustomerResponseDeserializer when data is a JSON array. Each array element becomes one
 * CreateCustomerValidationError.
 */
package com.CRM.advocado.service.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateCustomerValidationErrorsResponse extends CreateCustomerResponse {

    @SerializedName("data")
    @Expose
    private List<CreateCustomerValidationError> data = null;

    /**
     * @return The data
     */
    public List<CreateCustomerValidationError> getData() {
        return data;
    }

    /**
     * @param data The data
     */
    public void setData(List<CreateCustomerValidationError> data) {
        this.data = data;
    }

}
