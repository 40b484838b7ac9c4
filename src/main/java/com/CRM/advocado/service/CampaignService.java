/*
 * Wraps the campaign list, cashback top-up and redeem, PIN check and sale-transaction endpoints as
 * blocking calls that return Retrofit's Response. Each instance's client carries a
 * TokenInterceptor, so every request first fetches a token and is sent with it. Replies other than
 * the campaign list arrive as JSONObject through ApiManager.JSON_OBJECT. A non-2xx reply returns
 * with a null body() rather than throwing.
 */
package com.CRM.advocado.service;

import com.CRM.advocado.service.campaign.CampaignListResponse;
import com.CRM.advocado.service.interceptor.TokenInterceptor;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CampaignService{
	

	/**
	 * Static and shared; each new service adds its token interceptor to a copy of it.
	 */
	private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
	/**
	 * Initialised when the class loads, so Pref must already hold a Setup with its link before
	 * CampaignService is first touched; the base URL stays fixed from then on.
	 */
	private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl(Pref.getInstance().getSetup().getLink())
            .addConverterFactory(ApiManager.JSON_OBJECT)
            .addConverterFactory(GsonConverterFactory.create(new Gson()));

	private Retrofit retrofit = null;
	private ApiManager apiManager = null;

	public CampaignService() {
        OkHttpClient.Builder clientBuilder = httpClient.build().newBuilder().addInterceptor(new TokenInterceptor());
        // client() replaces the client on the shared builder before build(), so each Retrofit
        // keeps the client passed just before it.
        retrofit = retrofitBuilder.client(clientBuilder.build()).build();	    
        apiManager = retrofit.create(ApiManager.class);
	}

	public Response<CampaignListResponse> getCampaignList() throws IOException {
		
		return apiManager.getCampaignList().execute();
		
	}
	
	public Retrofit getRetrofit() {
        return retrofit;
    }

    public Response<JSONObject> cashBackTopup(String transactionType, HashMap<String, Object> map) throws IOException {
        
        return apiManager.cashbackTopup(transactionType,map).execute();
        
    }
    
    public Response<JSONObject> cashBackRedeem(String transactionType, HashMap<String, Object> map) throws IOException {
        
        return apiManager.cashbackRedeem(transactionType,map).execute();
        
    }
    
    public Response<JSONObject> VerifyPin(HashMap<String, Object> map) throws IOException {
        
        return apiManager.verifyPin(map).execute();
        
    }
    
    public Response<JSONObject> salesTransaction(HashMap<String, Object> map) throws IOException {
        
        return apiManager.salesTransaction(map).execute();
        
    }
    
}
