/*
 * Fetches an access token from the token endpoint, sending the Setup's user name and password as
 * HTTP Basic credentials. The constructor builds a Retrofit with a Basic-auth interceptor and
 * creates ApiManager, and getToken then runs the call on the calling thread. TokenInterceptor
 * creates one of these for every request it handles.
 */
package com.CRM.advocado.service;

import com.CRM.advocado.service.interceptor.BasicAuthInterceptor;
import com.CRM.advocado.service.model.TokenResponse;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.CRM.Advocado.Setup;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthService {
	
	/**
	 * Shared across all instances; each constructor call adds its interceptor to a copy of it.
	 */
	private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
	private static Retrofit.Builder retrofitBuilder = null;
	
	private Retrofit retrofit = null;
	private ApiManager apiManager = null;
	
	public AuthService() {
		
		Setup setup = Pref.getInstance().getSetup();
		
		// Built once, from the Setup read at the first construction, so the base URL stays fixed
		// after that while credentials are reread on each construction.
		if (retrofitBuilder == null){
			retrofitBuilder = new Retrofit.Builder()
		            .baseUrl(setup.getLink())
		            .addConverterFactory(GsonConverterFactory.create(new Gson()));
		}   
		  
	    OkHttpClient.Builder clientBuilder = httpClient.build().newBuilder().addInterceptor(new BasicAuthInterceptor(setup.getUserName(), setup.getPassword()));
	    retrofit = retrofitBuilder.client(clientBuilder.build()).build();	    
        apiManager = retrofit.create(ApiManager.class);
	}
	 
	public Response<TokenResponse> getToken(String grantType) throws IOException {

		return apiManager.getToken(grantType).execute();
		
	}
	
	public Retrofit getRetrofit() {
        return retrofit;
    }

}
