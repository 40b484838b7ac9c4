/*
 * Fetches a member's available rewards from the integration endpoint and blocks for the reply.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.AvailableRewardsResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class RewardsService {

    public Response<AvailableRewardsResponse> getAvailableRewards(String id) throws IOException {
        Call<AvailableRewardsResponse> call = RestService.getSerive().getAvailableRewardsV2(id);
        return call.execute();
    }
}
