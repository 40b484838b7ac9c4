/*
 * Contract for a membership's stored credits: spending and returning balance, totals, lookups by
 * object id, card id or membership, soft deletion, creation, and listing records awaiting sync.
 * Results and failures travel through callbacks built on ErrorCallback, and the Async variants do
 * the same work on an executor.
 */
package com.welnetia.member.sdk.manager.credit;

import com.welnetia.member.sdk.dao.entity.CreditManagement;
import com.welnetia.member.sdk.manager.ErrorCallback;

import java.util.List;

public interface CreditManager {
    /**
     * Adds nothing beyond ErrorCallback.
     */
    interface CreditErrorCallback extends ErrorCallback {

    }

    /**
     * Success delivers the result; failure arrives through the inherited onError with an
     * ErrorCallback code.
     */
    interface CreditCallback<T> extends ErrorCallback {
         void onSuccess(T t);
    }

    /**
     * Receives the record as it was after being marked deleted.
     */
    interface DeleteCallback extends ErrorCallback {
        void onDeleteSuccess(CreditManagement creditManagement);
    }

    void spentCredit(String ownerId, String shopId, Long creditId,
                    String creditCardId, double value, CreditCallback<CreditManagement> callback);

    void returnCredit(String ownerId, String shopId, Long creditId,
                     String creditCardId, double value, CreditCallback<CreditManagement> callback);

    /**
     * Sum of balances for the membership's records, leaving out soft-deleted ones.
     */
    double getCreditBalance(Long membershipId);
    void searchByCardId(Long membershipId, final String creditCardId, final CreditCallback<List<CreditManagement>> callback);
    void searchByCardIdAsync(final Long membershipId, final String creditCardId, final CreditCallback<List<CreditManagement>> creditCallback);
    void getCreditsAsync(Long membershipId, final CreditCallback<List<CreditManagement>> creditCallback);
    void getCreditsExcludeDeletedAsync(Long membershipId, final CreditCallback<List<CreditManagement>> creditCallback);
    CreditManagement getCredit(String objectId);
    CreditManagement getCreditByCardId(String cardId);
    List<CreditManagement> getCredits(Long objectId);
    void insert(CreditManagement creditManagement, CreditManager.CreditCallback<CreditManagement> creditCallback);
    void delete(String creditCardId, DeleteCallback callback);


    long addCredit(CreditManagement creditManagement);
    long addCredit(String ownerId, String shopId, Long membershipId, Double value);
    void addCredit(String ownerId, String shopId, Long membershipId, Double value,
                   CreditManager.CreditCallback<CreditManagement> callback);
    void addCreditAsync(final String ownerId, final String shopId, final Long membershipId,
                        final Double value, final CreditCallback<CreditManagement> creditCallback);

    List<CreditManagement> getSyncData();
}
