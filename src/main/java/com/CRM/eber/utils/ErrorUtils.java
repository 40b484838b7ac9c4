/*
 * Turns an error response body into an APIError message, reading a JSON error field where there is
 * one and otherwise falling back to the raw text.
 */
package com.CRM.eber.utils;

import com.CRM.eber.service.APIError;
import com.CRM.eber.service.RestService;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {
    /**
     * Returns true only when the text parses as a JSON object, so an array or plain text gives
     * false.
     */
    public static boolean isValid(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }
    public static APIError parseError(Response<?> response) {
        Converter<ResponseBody, APIError> converter =
                RestService.getRetrofit()
                        .responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = new APIError();
            // Reading errorBody() consumes it, so the caller cannot read the body again
            // afterwards.
            String err = response.errorBody().string();
            try {
                JSONObject obj = new JSONObject(err);
                // For {"error":"Bad phone"} the message is "Bad phone". When error holds a JSON
                // object, whether nested or encoded as a string, such as {"exception":["X","Y"]},
                // the first entry "X" is used, and an object without exception leaves the message
                // unset.
                if(obj.has("error")) {
                    String e = obj.getString("error");
                    // the error may itself be a JSON object holding an exception list
                    if(isValid(e)) {
                        JSONObject _e = new JSONObject(e);
                        if(_e.has("exception")) {
                            JSONArray exceptions = _e.getJSONArray("exception");
                            error.setError(exceptions.getString(0));
                        }
                    } else {
                        error.setError(obj.getString("error"));
                    }
                } else {
                    error.setError(err);
                }
            } catch (Exception e) {
                // A body that is not JSON becomes the message word for word.
                error.setError(err);
            }

        } catch (Exception e) {
            // A missing errorBody or a failed read gives null, so callers must check for null.
            e.printStackTrace();
            return null;
        }

        return error;
    }
}
