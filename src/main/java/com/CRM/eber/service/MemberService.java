/*
 * Looks up member records synchronously, each call getting a freshly built ApiManager from
 * RestService and blocking on execute(). Android rejects network calls on the main thread, so
 * these methods must run on a background thread.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.EberMember;

import retrofit2.Call;
import retrofit2.Response;

public class MemberService {

    /**
     * Only searchString reaches the request. businessId, strPhone and phoneCode are accepted but
     * never sent.
     */
    public Response<EberMember> getMemberDetailsByPhone(String businessId , String searchString , String strPhone , String phoneCode ) throws Exception {
        Call<EberMember> call = RestService.getSerive().getUserDetailV2(searchString);
        return call.execute();
    }

    /**
     * businessId is not sent, so only qr_code is in the query.
     */
    public Response<EberMember> getMemberDetailsByQRCode(String businessId  , String qr_code ) throws Exception {
        Call<EberMember> call = RestService.getSerive().getUserDetailByQRCodeV2(qr_code);
        return call.execute();
    }


    public Response<EberMember> getMemberDetailsById(String id) throws Exception {
        Call<EberMember> call = RestService.getSerive().getUserDetailById(id);
        return call.execute();
    }

}
