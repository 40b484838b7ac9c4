/*
 * Sends one redeem request and blocks for the reply.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.Redeem;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class RedeemService {

    /**
     * The arguments pass through in the same order. A null argument drops that query parameter,
     * and an HTTP error does not throw, so callers check isSuccessful().
     */
    public Response<Redeem> getRedeem(String redeem_code , String verify_only , Double amount , String custom_store_id ,
                                      String custom_staff_id , String transaction_no , String note ) throws IOException {
        Call<Redeem> call = RestService.getSerive().getRedeem(redeem_code , verify_only , amount , custom_store_id ,custom_staff_id , transaction_no , note);
        return call.execute();
    }



}
