/*
 * Looks up and registers customers by calling code and phone number, and fetches their sale
 * transactions, each as a blocking call returning Retrofit's Response. Every request goes through
 * one static OkHttp builder holding a TokenInterceptor, so each call first fetches a token. The
 * constructor prepares a Gson-based ApiManager. createCustomer rebuilds it with a Gson that knows
 * CreateCustomerResponseDeserializer before it sends the form.
 */
package com.CRM.advocado.service;

import com.CRM.advocado.service.converter.CreateCustomerResponseDeserializer;
import com.CRM.advocado.service.interceptor.TokenInterceptor;
import com.CRM.advocado.service.model.CreateCustomerResponse;
import com.CRM.advocado.service.model.CustomerResponse;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.CRM.Advocado.Setup;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CustomerService {
	
	/**
	 * Static builder shared by all instances; the token interceptor is added to it only once.
	 */
	private static OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
	private Retrofit retrofit = null;
	private ApiManager apiManager = null;

	public CustomerService() throws IOException {
	    
	    Setup setup = Pref.getInstance().getSetup();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder().baseUrl(setup.getLink())
                                                                 .addConverterFactory(ApiManager.JSON_OBJECT)
                                                                 .addConverterFactory(GsonConverterFactory.create(new Gson()));

        if (httpClient.interceptors().isEmpty()) {
            httpClient.addInterceptor(new TokenInterceptor());
        }
        retrofit = retrofitBuilder.client(httpClient.build()).build(); 
        apiManager = retrofit.create(ApiManager.class);
	}
	
	
	/**
	 * Creates the customer, using a converter that maps the response to a data or a validation error response.
	 */
	public Response<CreateCustomerResponse> createCustomer(String countryCallingCode, String phoneNumber, String pin, String firstName, String lastName, String email, String password ) throws IOException {
		
		Setup setup = Pref.getInstance().getSetup();
				
		// Lenient parsing accepts loosely formed JSON, and the registered deserializer picks which
		// CreateCustomerResponse subclass to build.
		Gson gson = new GsonBuilder()            			
            			.setLenient()            			
            			.registerTypeAdapter(CreateCustomerResponse.class, new CreateCustomerResponseDeserializer())
            			.create();
		
		// Replaces this instance's retrofit and apiManager, so later getCustomer and
		// getSalesTransaction calls on it also use this Gson; the deserializer affects only
		// CreateCustomerResponse.
		retrofit = new Retrofit.Builder()
				.baseUrl(setup.getLink())
		        .addConverterFactory(ApiManager.JSON_OBJECT)
		        .addConverterFactory(GsonConverterFactory.create(gson))
		        .client(httpClient.build()).build();
		
		apiManager = retrofit.create(ApiManager.class);	
		
		return apiManager.createCustomer(countryCallingCode,phoneNumber,pin,firstName,lastName,email,password).execute();
		
	}

	public Response<CustomerResponse> getCustomer(String countryCallingCode, String phoneNumber) throws IOException {
		
		return apiManager.getCustomer(countryCallingCode, phoneNumber).execute();
		
	}
	
	
	/**
	 * The body arrives as a JSONObject through ApiManager.JSON_OBJECT; a reply that is not a JSON
	 * object makes execute() throw IOException.
	 */
	public Response<JSONObject> getSalesTransaction(String countryCallingCode, String phoneNumber) throws IOException {
		
		return apiManager.getSalesTransaction(countryCallingCode, phoneNumber).execute();
		
	}
	
	public Retrofit getRetrofit() {
        return retrofit;
    }
}
