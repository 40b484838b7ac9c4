/*
 * Voids a point transaction by its numeric id and blocks until the reply is parsed as
 * VoidPointTransaction.
 */
package com.CRM.eber.service;

import com.welnetia.sdk.CRM.Eber.VoidPointTransaction;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class VoidPointTransactionService {

    public Response<VoidPointTransaction> getVoidPointTransaction(Integer transactionId) throws IOException {
        Call<VoidPointTransaction> call = RestService.getSerive().getPointTransactionVoid(transactionId);
        return call.execute();
    }
}
