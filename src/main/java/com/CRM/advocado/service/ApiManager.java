/*
 * Declares the remote service's HTTP endpoints as a Retrofit interface, plus a converter for
 * replies typed as JSONObject. Each service builds a Retrofit with a base URL and an OkHttp client
 * whose interceptor adds the Authorization header. It then creates this interface and runs each
 * returned Call synchronously with execute(). Typed replies are filled by Gson, and JSONObject
 * replies come through JSON_OBJECT.
 */
package com.CRM.advocado.service;

import com.CRM.advocado.service.campaign.CampaignListResponse;
import com.CRM.advocado.service.model.CreateCustomerResponse;
import com.CRM.advocado.service.model.CustomerResponse;
import com.CRM.advocado.service.model.TokenResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiManager {
	
	/**
	 * Reads a reply declared as a JSONObject from its JSON text, as Gson would fill a JSONObject
	 * by reflection and keep none of the reply's fields. Each service adds it before the Gson
	 * factory; every other type is left to Gson.
	 */
	Converter.Factory JSON_OBJECT = new Converter.Factory() {
		@Override
		public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
			// Retrofit asks factories in the order added and uses the first non-null converter, so
			// returning null passes every other type on to Gson.
			if (type != JSONObject.class) {
				return null;
			}
			return (Converter<ResponseBody, JSONObject>) body -> {
				try {
					// Reads the whole body as text, so a JSON array or an empty body fails here.
					return new JSONObject(body.string());
				} catch (JSONException e) {
					// Converter.convert may only throw IOException, so the parse error surfaces
					// from execute() as one.
					throw new IOException(e);
				}
			};
		}
	};

	@FormUrlEncoded
	@POST("oauth2/tokenCredential")
	Call<TokenResponse> getToken(@Field("grant_type") String grantType);
	
	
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
	 * The body is converted into a JSONObject by JSON_OBJECT.
	 */
	@GET("v1.1/sale-transactions/{countryCallingCode}/{phoneNumber}")
	Call<JSONObject> getSalesTransaction(@Path("countryCallingCode") String countryCallingCode, @Path("phoneNumber") String phoneNumber);
	
	
	@GET("v1.1/campaigns/list")
	Call<CampaignListResponse> getCampaignList();
	
	/**
	 * The map is written as a JSON body by the Gson factory, since JSON_OBJECT converts only
	 * responses.
	 */
	@POST("v1.1/sale-transactions")
	Call<JSONObject> salesTransaction(@Body HashMap<String, Object> map);
	
	
	/**
	 * TransactionType fills the {type} segment; redeem below uses the same path shape and body
	 * handling.
	 */
	@POST("v1.1/transactions/{type}/topup")
	Call<JSONObject> cashbackTopup(@Path("type") String TransactionType, @Body HashMap<String, Object> map);

	@POST("v1.1/transactions/{type}/redeem")
	Call<JSONObject> cashbackRedeem(@Path("type") String TransactionType, @Body HashMap<String, Object> map);
	

	@POST("v1.1/verify-pin")
	Call<JSONObject> verifyPin(@Body HashMap<String, Object> map);
	

}
