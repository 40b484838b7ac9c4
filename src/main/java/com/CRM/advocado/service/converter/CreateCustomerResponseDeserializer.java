/*
 * Picks the CreateCustomerResponse subclass from the shape of the reply's data member. A JSON
 * object means the created customer, and an array means a list of validation errors. Anything
 * else, including a missing data key, means a single validation error.
 */
package com.CRM.advocado.service.converter;

import com.CRM.advocado.service.model.CreateCustomerDataResponse;
import com.CRM.advocado.service.model.CreateCustomerResponse;
import com.CRM.advocado.service.model.CreateCustomerValidationErrorResponse;
import com.CRM.advocado.service.model.CreateCustomerValidationErrorsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CreateCustomerResponseDeserializer implements JsonDeserializer<CreateCustomerResponse>
{
    @Override
    public CreateCustomerResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // The cast throws ClassCastException when the reply's root is not a JSON object.
        JsonObject jsonObject = (JsonObject) json;
        if(jsonObject.get("data") instanceof JsonObject) {
           // A fresh Gson without this deserializer reads the subclass, so parsing never recurses
           // back here.
           return new Gson().fromJson(json, CreateCustomerDataResponse.class);
        } else if(jsonObject.get("data") instanceof JsonArray) {
            return new Gson().fromJson(json, CreateCustomerValidationErrorsResponse.class);
        } else {
        	return  new Gson().fromJson(json, CreateCustomerValidationErrorResponse.class);
        }
    }
}
