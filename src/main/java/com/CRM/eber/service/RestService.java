/*
 * Builds the Retrofit client that every service class uses, reading the base URL and password from
 * the stored Setup. Each getSerive call builds a new OkHttpClient, Retrofit and ApiManager, so any
 * change to Setup applies from the next call on. Each exchange passes through LoggingInterceptor
 * first, which logs the request and response with timing, and then through RestServiceIntercepter,
 * which is built from the password.
 */
package com.CRM.eber.service;

import android.util.Log;

import com.welnetia.sdk.CRM.Eber.Pref;
import com.welnetia.sdk.CRM.Eber.Setup;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestService {

    public static ApiManager getSerive()
    {


        return getRetrofit().create(ApiManager.class);
    }



    public static Retrofit getRetrofit() {


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Retrofit rejects a base URL that does not end in a slash, so getLink() must include it.
        Setup setup = Pref.getInstance().getSetup();
        //add logging interceptor
            httpClient.interceptors().add(new LoggingInterceptor());
        httpClient.addInterceptor(new RestServiceIntercepter(setup.getPassword()));
        Retrofit retrofit =  new Retrofit.Builder()
                .baseUrl(setup.getLink())
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .client(httpClient.build())

                .build();

        return retrofit;
    }


    /**
     * Writes a copy of the request body into a buffer and reads it back as UTF-8. An IOException
     * gives the fixed text "did not work" in place of the body.
     */
    public static String bodyToString(final Request request){

        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }


    public static class LoggingInterceptor implements Interceptor {
        @Override public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            String requestLog = String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers());
            // The body is added only when the method is POST, compared without case. Other methods
            // log only the URL, connection and headers.
            Log.d("RestService" , "request"+"\n"+(request.method().compareToIgnoreCase("post")==0 ? "\n" + requestLog +"\n"+ bodyToString(request):requestLog));
            okhttp3.Response response = chain.proceed(request);

            long t2 = System.nanoTime();


            // The nanoTime difference is divided by 1e6 to give milliseconds. For example,
            // 2,500,000 ns is logged as 2.5ms.
            String responseLog = String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers());

            // string() reads the whole body into memory and closes the stream, so it can be read
            // only once.
            String bodyString = response.body().string();

            Log.d("RestService" , "response"+"\n"+responseLog +"\n"+ bodyString);

            // the body was consumed above, so hand on a fresh copy
            return response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), bodyString))
                    .build();
        }
    }




}
