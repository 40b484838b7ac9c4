/*
 * Decodes a Retrofit error response body into an APIError with the converter the Retrofit instance
 * provides for that type, and returns null if decoding throws an IOException.
 */
package com.CRM.advocado.service.util;

import com.CRM.advocado.service.model.APIError;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ErrorUtils {
    public static APIError parseError(Response<?> response, Retrofit retrofit) {
        Converter<ResponseBody, APIError> converter =
                retrofit.responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return error;
    }
}
