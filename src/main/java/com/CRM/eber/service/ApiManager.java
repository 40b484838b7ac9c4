/*
 * Declares the loyalty service's HTTP endpoints for Retrofit, each path relative to the base URL
 * that RestService reads from the stored setup. Apart from path segments, every value goes out as
 * a URL query parameter, and Retrofit leaves out any parameter whose value is null. Each method
 * returns an unexecuted Call, which the service classes run synchronously with execute(). Some
 * endpoints are declared twice, with different parameters or response types.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.AdjustPointResponse;
import com.welnetia.sdk.CRM.Eber.AvailableRewardsResponse;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.Redeem;
import com.welnetia.sdk.CRM.Eber.RefundPointResponse;
import com.welnetia.sdk.CRM.Eber.VoidPointTransaction;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiManager {

    /**
     * Every value, counts and flags included, is typed as String, so the caller chooses how
     * numbers and booleans are written in the URL.
     */
    @POST("v3/public/point/adjust")
    Call<AdjustPointResponse> issuePoints(
            @Query("business_id") String businessId,
            @Query("phone") String strPhone,
            @Query("phone_code") String phoneCode,
            @Query("points") String points,
            @Query("action") String action,
            @Query("notify") String boolNotify,
            @Query("note") String strNote,
            @Query("create") String boolCreate
            );

    //version2
    @POST("v3/public/integration/issue_point")
    Call<AdjustPointResponse> issuePointsV2(
            @Query("phone") String strPhone,
            @Query("phone_code") String phoneCode,
            @Query("amount") String points,
            @Query("notify") Integer notify,//notify user
            @Query("note") String note,
            @Query("transaction_no") String transaction_no,
            @Query("custom_store_id") String storeId,
            @Query("custom_staff_id") String staffId,
            @Query("item_data_json") String itemsJson);

    @PUT("v3/public/user/update")
    Call<EberMember> updateUser(
            @Query("user_id") Integer user_id,
            @Query("business_id") Integer businessId,
            @Query("phone") String strPhone,
            @Query("phone_code") String phoneCode,
            @Query("email") String email,
            @Query("display_name") String display_name,
            @Query("address") String address
    );

    @POST("v3/public/user/create")
    Call<EberMember> createUser(
            @Query("business_id") Integer businessId,
            @Query("member_tier_id") Integer member_tier_id,
            @Query("phone") String strPhone,
            @Query("phone_code") String phoneCode,
            @Query("email") String email,
            @Query("display_name") String display_name,
            @Query("address") String address
    );


    /**
     * The {id} path segment and the id query parameter are separate values: the first sits in the
     * path and the second is a filter. The qr_code parameter is the only difference from
     * getUserDetail, which uses the same path.
     */
    @GET("v3/public/business/{id}/user/show")
    Call<EberMember> getUserDetailByQRCode(
            @Path("id") String id,
            @Query("id") String user_id,
            @Query("phone") String phone,
            @Query("phone_code") String phonecode,
            @Query("qr_code") String qr_code
    );

    @GET("v3/public/business/user/{id}")
    Call<EberMember> getUserDetailById(
            @Path("id") String id
    );


    @GET("v3/public/user/{id}/reward/available")
    Call<AvailableRewardsResponse> getAvailableRewards(@Path("id") String userid);

    @GET("v3/public/business/{id}/user/show")
    Call<EberMember> getUserDetail(
            @Path("id") String id,
            @Query("id") String user_id,
            @Query("phone") String phone,
            @Query("phone_code") String phonecode
    );

    /**
     * Same path as getUserDetailByQRCodeV2. This one searches by search_string, and the other
     * sends qr_code.
     */
    @GET("v3/public/integration/user/show")
    Call<EberMember> getUserDetailV2(
            @Query("search_string") String search_string
    );

    /**
     * Same endpoint as refundPoint, but this one takes the id as an Integer and maps the reply to
     * VoidPointTransaction instead of RefundPointResponse.
     */
    @POST("v3/public/integration/point_transaction/void")
    Call<VoidPointTransaction> getPointTransactionVoid(
            @Query("transaction_id") Integer id
    );


    @GET("v3/public/integration/user/{id}/available_reward")
    Call<AvailableRewardsResponse> getAvailableRewardsV2(@Path("id") String id);

    @GET("v3/public/integration/user/show")
    Call<EberMember> getUserDetailByQRCodeV2(
            @Query("qr_code") String qr_code
    );


    @POST("v3/public/integration/point_transaction/void")
    Call<RefundPointResponse> refundPoint(
            @Query("transaction_id") String transactionId
    );




    /**
     * verify_only is a String sent as given, and amount is a Double written in its Java string
     * form.
     */
    @POST("v3/public/integration/redeem")
    Call<Redeem> getRedeem(
            @Query("redeem_code") String redeem_code,
            @Query("verify_only") String verify_only,
            @Query("amount") Double amount,
            @Query("custom_store_id") String custom_store_id,
            @Query("custom_staff_id") String custom_staff_id,
            @Query("transaction_no") String transaction_no,
            @Query("note") String note
    );

}
