/*
 * Authorizes each outgoing request with a freshly fetched token. It runs a synchronous token call
 * through AuthService and then sends the request with an Authorization header built from the
 * reply.
 */
package com.CRM.advocado.service.interceptor;

import com.CRM.advocado.service.AuthService;
import com.CRM.advocado.service.model.TokenResponse;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.CRM.Advocado.Setup;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        
        try {
            
            Setup setup = Pref.getInstance().getSetup();
            
            // Each request creates an AuthService with its own basic-auth interceptor.
            AuthService authService  = new AuthService();
            retrofit2.Response<TokenResponse> tokenResponse = authService.getToken(setup.getGrantType());
            TokenResponse responseBody = tokenResponse.body();            
            Request  request  = chain.request();
            
            // Token type, a space, then the value: type "Bearer" and value "abc" give "Bearer
            // abc".
            Response response = chain.proceed(request.newBuilder()
                 .header("Authorization", responseBody.getTokenType() + " " + responseBody.getAccessToken().getValue())
                   .build());
            
            return response;
            } catch (Exception exception) {
                exception.printStackTrace();
                // intercept may only throw IOException, so any other failure, such as a non-2xx
                // token reply with a null body, is wrapped in one.
                if (exception instanceof IOException) {
                    throw (IOException) exception;
                }
                throw new IOException(exception);
            }
    }
}
