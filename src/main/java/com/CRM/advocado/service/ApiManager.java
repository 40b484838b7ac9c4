package com.CRM.advocado.service;

import com.CRM.advocado.service.campaign.CampaignListResponse;
import com.CRM.advocado.service.model.CreateCustomerResponse;
import com.CRM.advocado.service.model.CustomerResponse;
import com.CRM.advocado.service.model.TokenResponse;

import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface for the CRM REST endpoints. Paths are relative, so each service must build
 * its Retrofit with a base URL ending in a slash.
 */
public interface ApiManager {
	

	/**
	 * Sent as a form body; credentials come from the basic-auth interceptor, not from a field
	 * here.
	 */
	@FormUrlEncoded
	@POST("oauth2/tokenCredential")
	Call<TokenResponse> getToken(@Field("grant_type") String grantType);
	
	
	/**
	 * Both values are inserted into the path and URL-encoded by Retrofit.
	 */
	@GET("v1.1/customers/phone-number/{countryCallingCode}/{phoneNumber}")
	Call<CustomerResponse> getCustomer(@Path("countryCallingCode") String countryCallingCode, @Path("phoneNumber") String phoneNumber);
	
	// POST v1.1/customers/
	@FormUrlEncoded
	@POST("v1.1/customers/")
	Call<CreateCustomerResponse> createCustomer(@Field("countryCallingCode") String countryCallingCode, 
							   @Field("phoneNumber") String phoneNumber,
							   @Field("pin") String pin,
							   @Field("firstName") String firstName,
							   @Field("lastName") String lastName,
							   @Field("email") String email,
							   @Field("password") String password);
	

	/**
	 * The body is converted by the Gson factory into a JSONObject.
	 */
	@GET("v1.1/sale-transactions/{countryCallingCode}/{phoneNumber}")
	Call<JSONObject> getSalesTransaction(@Path("countryCallingCode") String countryCallingCode, @Path("phoneNumber") String phoneNumber);
	
	
	@GET("v1.1/campaigns/list")
	Call<CampaignListResponse> getCampaignList();
	
	@POST("v1.1/sale-transactions")
	Call<JSONObject> salesTransaction(@Body HashMap<String, Object> map);
	
	
	/**
	 * The type path segment selects the transaction kind; the map is sent as the JSON body.
	 */
	@POST("v1.1/transactions/{type}/topup")
	Call<JSONObject> cashbackTopup(@Path("type") String TransactionType, @Body HashMap<String, Object> map);

	@POST("v1.1/transactions/{type}/redeem")
	Call<JSONObject> cashbackRedeem(@Path("type") String TransactionType, @Body HashMap<String, Object> map);
	

	@POST("v1.1/verify-pin")
	Call<JSONObject> verifyPin(@Body HashMap<String, Object> map);
	

}
