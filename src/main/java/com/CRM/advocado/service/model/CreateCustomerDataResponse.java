/*
 * Success form of the create-customer reply, chosen by CreateCustomerResponseDeserializer when
 * data is a JSON object; data holds the created Customer.
 */
package com.CRM.advocado.service.model;

import com.welnetia.sdk.CRM.Advocado.Customer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateCustomerDataResponse extends CreateCustomerResponse {

	@SerializedName("data")
    @Expose
    private Customer data = null;

    /**
     * @return The data
     */
    public Customer getData() {
        return data;
    }

    /**
     * @param data The data
     */
    public void setData(Customer data) {
        this.data = data;
    }

}
