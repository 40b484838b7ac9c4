/*
 * Creates or updates member records, each with one blocking call through a freshly built
 * ApiManager. A network IOException reaches the caller, and an HTTP error comes back in the
 * Response.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.EberMember;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class UserRegistrationService {


    /**
     * member_tier_id is sent only on create. Any null argument is left out of the query.
     */
    public Response<EberMember> createEberUser(Integer businessId , Integer member_tier_id , String strPhone , String phoneCode ,
                                               String email , String displayName , String address
                                               ) throws IOException {
        Call<EberMember> call = RestService.getSerive().createUser(businessId , member_tier_id , strPhone , phoneCode , email , displayName  , address );
        return call.execute();

    }

    /**
     * user_id identifies the record to change, and the other fields are sent as query parameters
     * of the PUT.
     */
    public Response<EberMember> updateEberUser(Integer user_id , Integer businessId , String strPhone , String phoneCode ,
                                               String email , String displayName , String address
                                               ) throws IOException {
        Call<EberMember> call = RestService.getSerive().updateUser(user_id , businessId , strPhone , phoneCode , email , displayName  , address );
        return call.execute();
    }


}
