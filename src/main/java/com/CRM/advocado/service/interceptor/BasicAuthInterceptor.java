/*
 * Adds one precomputed HTTP Basic Authorization header to each request, replacing any earlier one.
 */
package com.CRM.advocado.service.interceptor;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {

	private String credentials;

	public BasicAuthInterceptor(String user, String password) {

	    // Encoded once as Base64 of user:password.
	    credentials = Credentials.basic(user, password);
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
	    
		Request  request  = chain.request();
	  	Response response = chain.proceed(request.newBuilder()
	  					.header("Authorization", credentials)
	                    .build());
	  
        // Prints the ResponseBody object itself, not its content, so the body stays unread for the
        // caller.
        System.out.print(response.body());
	  
        return response;
	}
}
