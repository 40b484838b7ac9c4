package com.CRM.eber.service;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the API key as a bearer Authorization header, and asks for JSON, on every request.
 */
public class RestServiceIntercepter implements Interceptor {

    private String apiKey;

    public RestServiceIntercepter(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        return chain.proceed(request.newBuilder()
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "application/json")
                .build());
    }
}
