/*
 * Wraps the integration point endpoints, issuing points for a transaction and reversing one by id,
 * and runs each call synchronously. An IOException from the network reaches the caller, while an
 * HTTP error status comes back in the Response.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.AdjustPointResponse;
import com.welnetia.sdk.CRM.Eber.RefundPointResponse;

import retrofit2.Call;
import retrofit2.Response;

public class PointService {

    /**
     * businessId and action are not sent to issuePointsV2. A null boolNotify becomes notify=1,
     * just as true does.
     */
    public Response<AdjustPointResponse> adjustPoint(String businessId , String strPhone , String phoneCode ,
                                                     String action , String points , Boolean boolNotify , String strNote ,
                                                     String transactionNo , String custom_store_id , String custom_staff_id ,String itemDataJson
                                                     ) throws Exception {
        // notify is sent as 0 only when boolNotify is false, otherwise as 1. points
        // goes out as the amount parameter.
        Call<AdjustPointResponse>  call = RestService.getSerive().issuePointsV2(strPhone , phoneCode , points , Boolean.FALSE.equals(boolNotify) ? 0 : 1 , strNote, transactionNo , custom_store_id , custom_staff_id ,itemDataJson);
        return call.execute();


    }

    /**
     * Posts the id as a String to the point_transaction/void endpoint and parses the reply as
     * RefundPointResponse.
     */
    public Response<RefundPointResponse> refundPoint(String transactionId) throws Exception {
        Call<RefundPointResponse> call = RestService.getSerive().refundPoint(transactionId);
        return call.execute();
    }
}
