/*
 * Implements CreditManager over a greenDAO session opened once in the constructor. Each
 * CreditManagement record holds a card id, total and balance for a membership. Spend and return
 * look up a record by id, card id and owner, change its balance, save it and report through the
 * callback. Deletion is soft: it writes a status JSON into extras, and the balance and "exclude
 * deleted" reads skip any record whose extras is non-empty. Async variants hand the synchronous
 * work to ExecutorManager's serial executor. getSyncData selects records that were never
 * synchronized or have changed since their last sync.
 */
package com.welnetia.member.sdk.manager.credit;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.member.sdk.dao.CreditManagementDao;
import com.welnetia.member.sdk.dao.DaoManager;
import com.welnetia.member.sdk.dao.DaoMaster;
import com.welnetia.member.sdk.dao.DaoSession;
import com.welnetia.member.sdk.dao.MembershipDao;
import com.welnetia.member.sdk.dao.MembershipManagementDao;
import com.welnetia.member.sdk.dao.OrderManagementDao;
import com.welnetia.member.sdk.dao.entity.CreditManagement;
import com.welnetia.member.sdk.thread.ExecutorManager;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

import static com.welnetia.member.sdk.manager.ErrorCallback.CREDIT_BALANCE_NOT_ENOUGH;
import static com.welnetia.member.sdk.manager.ErrorCallback.CREDIT_NOT_EXISTED;
import static com.welnetia.member.sdk.manager.ErrorCallback.DELETE_ERROR;
import static com.welnetia.member.sdk.manager.ErrorCallback.INSERT_ERROR;
import static com.welnetia.member.sdk.manager.ErrorCallback.MSG_CREDIT_BALANCE_NOT_ENOUGH;
import static com.welnetia.member.sdk.manager.ErrorCallback.MSG_CREDIT_NOT_EXISTED;
import static com.welnetia.member.sdk.manager.ErrorCallback.MSG_OBJECT_NOT_FOUND;
import static com.welnetia.member.sdk.manager.ErrorCallback.MSG_UPDATE_ERROR;
import static com.welnetia.member.sdk.manager.ErrorCallback.OBJECT_NOT_FOUND;
import static com.welnetia.member.sdk.manager.ErrorCallback.UPDATE_ERROR;

public class CreditImpl implements CreditManager {
    private static final String TAG = "CreditImpl";
    /**
     * Single shared source of randomness for newCardId.
     */
    private static final SecureRandom CARD_ID_RANDOM = new SecureRandom();
    private DaoMaster daoMaster;
    /**
     * One session kept for the lifetime of this instance; every DAO below comes from it.
     */
    private DaoSession daoSession;
    private MembershipDao membershipDao;
    private OrderManagementDao orderManagementDao;
    private MembershipManagementDao membershipManagementDao;
    private CreditManagementDao creditManagementDao;
    private ExecutorManager executorManager;

    public CreditImpl() {
        daoMaster = DaoManager.getDaoMaster();
        daoSession = daoMaster.newSession();

        membershipDao = daoSession.getMembershipDao();
        orderManagementDao = daoSession.getOrderManagementDao();
        membershipManagementDao = daoSession.getMembershipManagementDao();
        creditManagementDao = daoSession.getCreditManagementDao();

        executorManager = ExecutorManager.getInstance();
    }

    /**
     * Reports only through the callback and does nothing when the callback is null. Example: with
     * a balance of 50, spending 20 saves a balance of 30; spending 60 reports
     * CREDIT_BALANCE_NOT_ENOUGH and writes nothing. With no matching record it reports
     * OBJECT_NOT_FOUND.
     */
    @Override
    public void spentCredit(String ownerId, String shopId, Long creditId,
                            String creditCardId, double value,
                            CreditManager.CreditCallback<CreditManagement> callback) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao
                .queryBuilder();
        // greenDAO joins these conditions with AND, so the id, card id and owner must all match.
        queryBuilder.where(CreditManagementDao.Properties.Id.eq(creditId),
                CreditManagementDao.Properties.CardId.eq(creditCardId),
                CreditManagementDao.Properties.OwnerId.eq(ownerId))
        ;
        List<CreditManagement> results = queryBuilder.list();
        // If several rows match, only the first one returned is used.
        if (results.size() > 0) {
            CreditManagement creditManagement = results.get(0);
            // An amount equal to the balance is allowed and leaves a balance of 0.
            if (creditManagement.getBalance() >= value) {
                creditManagement.setBalance(creditManagement.getBalance() - value);
                try {
                    creditManagement.setUpdatedDate(new Date());
                    // A DaoException from update is reported as UPDATE_ERROR, with the exception
                    // message appended.
                    creditManagement.update();
                    if (callback != null) {
                        callback.onSuccess(creditManagement);
                    }
                } catch (DaoException e) {
                    if (callback != null) {
                        callback.onError(UPDATE_ERROR,
                                MSG_UPDATE_ERROR + " " + e.getMessage());
                    }
                }
            } else {
                // Credit balance not enough
                if (callback != null) {
                    callback.onError(CREDIT_BALANCE_NOT_ENOUGH, MSG_CREDIT_BALANCE_NOT_ENOUGH);
                }
            }
        } else {
            if (callback != null) {
                callback.onError(OBJECT_NOT_FOUND, MSG_OBJECT_NOT_FOUND);
            }
        }
    }

    /**
     * Adds value to the balance with no upper bound and leaves the total as it is. Example: a
     * balance of 30 plus 20 saves 50. The lookup and error reporting work the same way as in
     * spentCredit.
     */
    @Override
    public void returnCredit(String ownerId, String shopId, Long creditId,
                             String creditCardId, double value,
                             CreditManager.CreditCallback<CreditManagement> callback) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao
                .queryBuilder();
        queryBuilder.where(CreditManagementDao.Properties.Id.eq(creditId),
                CreditManagementDao.Properties.CardId.eq(creditCardId),
                CreditManagementDao.Properties.OwnerId.eq(ownerId))
        ;
        List<CreditManagement> results = queryBuilder.list();
        if (results.size() > 0) {
            CreditManagement creditManagement = results.get(0);
            creditManagement.setBalance(creditManagement.getBalance() + value);
            try {
                creditManagement.setUpdatedDate(new Date());
                creditManagement.update();
                if (callback != null) {
                    callback.onSuccess(creditManagement);
                }
            } catch (DaoException e) {
                if (callback != null) {
                    callback.onError(UPDATE_ERROR, MSG_UPDATE_ERROR + " " + e.getMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(OBJECT_NOT_FOUND, MSG_OBJECT_NOT_FOUND);
            }
        }
    }

    @Override
    public double getCreditBalance(Long membershipId) {
        double creditBalance = 0;
        for (CreditManagement creditManagement : getCreditsExcludeDeleted(membershipId)) {
            creditBalance += creditManagement.getBalance();
        }
        return creditBalance;
    }

    @Override
    public void searchByCardId(Long membershipId, final String creditCardId, final CreditManager.CreditCallback<List<CreditManagement>> callback) {
        QueryBuilder qb = creditManagementDao.queryBuilder();
        qb.where(CreditManagementDao.Properties.MembershipId.eq(membershipId),
                CreditManagementDao.Properties.CardId.like("%" + creditCardId + "%")
        ).orderDesc(CreditManagementDao.Properties.UpdatedDate);

        List<CreditManagement> creditManagements = qb.list();
        if (callback != null)
            callback.onSuccess(creditManagements);
    }

    @Override
    public void searchByCardIdAsync(final Long membershipId, final String creditCardId, final CreditManager.CreditCallback<List<CreditManagement>> callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                searchByCardId(membershipId, creditCardId, callback);
            }
        });
    }

    @Override
    public void getCreditsAsync(final Long membershipId, final CreditManager.CreditCallback<List<CreditManagement>> creditCallback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<CreditManagement> creditManagements = getCredits(membershipId);
                if (creditCallback != null)
                    creditCallback.onSuccess(creditManagements);
            }
        });
    }

    @Override
    public void getCreditsExcludeDeletedAsync(final Long membershipId, final CreditManager.CreditCallback<List<CreditManagement>> creditCallback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<CreditManagement> creditManagements = getCredits(membershipId);
                List<CreditManagement> creditManagementList = new ArrayList<>();
                for (CreditManagement creditManagement : creditManagements) {
                    if (TextUtils.isEmpty(creditManagement.getExtras())) {
                        creditManagementList.add(creditManagement);
                    }
                }

                if (creditCallback != null)
                    creditCallback.onSuccess(creditManagementList);
            }
        });
    }

    @Override
    public CreditManagement getCredit(String objectId) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao.queryBuilder();
        queryBuilder.where(CreditManagementDao.Properties.ObjectId.eq(objectId));
        List<CreditManagement> result = queryBuilder.list();
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public CreditManagement getCreditByCardId(String cardId) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao.queryBuilder();
        queryBuilder.where(CreditManagementDao.Properties.CardId.eq(cardId));
        List<CreditManagement> result = queryBuilder.list();
        if (result.size() > 0) {
            return result.get(0);
        }
        return null;
    }

    @Override
    public List<CreditManagement> getCredits(Long membershipId) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao.queryBuilder();
        queryBuilder.where(CreditManagementDao.Properties.MembershipId.eq(membershipId))
                .orderDesc(CreditManagementDao.Properties.UpdatedDate);
        return queryBuilder.list();
    }

    /**
     * Treats any non-empty extras as deleted, which matches the marker that delete writes.
     */
    private List<CreditManagement> getCreditsExcludeDeleted(Long membershipId) {
        QueryBuilder<CreditManagement> queryBuilder = creditManagementDao.queryBuilder();
        queryBuilder.where(CreditManagementDao.Properties.MembershipId.eq(membershipId))
                .orderDesc(CreditManagementDao.Properties.UpdatedDate);
        List<CreditManagement> creditManagements = queryBuilder.list();
        List<CreditManagement> result = new ArrayList<>();
        for (CreditManagement creditManagement : creditManagements) {
            if (TextUtils.isEmpty(creditManagement.getExtras())) {
                result.add(creditManagement);
            }
        }
        return result;
    }

    @Override
    public void insert(CreditManagement creditManagement, CreditManager.CreditCallback<CreditManagement> creditCallback) {
        try {
            Date date = new Date();
            if (creditManagement.getCreatedDate() == null) creditManagement.setCreatedDate(date);
            if (creditManagement.getUpdatedDate() == null) creditManagement.setUpdatedDate(date);

            creditManagementDao.insert(creditManagement);
        } catch (DaoException e) {
            Log.e(TAG, "insert: got DaoException", e);

            if (creditCallback != null)
                creditCallback.onError(INSERT_ERROR, "Has error while insert CreditManagement");
        }
    }

    @Override
    public void delete(String creditCardId, DeleteCallback callback) {
        try {
            CreditManagement creditManagement = getCreditByCardId(creditCardId);
            if (creditManagement != null) {
                JSONObject extras = new JSONObject();
                extras.put("status", "deleted");
                creditManagement.setExtras(extras.toString());
                creditManagement.setUpdatedDate(new Date());

                creditManagementDao.update(creditManagement);

                if (callback != null) callback.onDeleteSuccess(creditManagement);
            } else {
                // Credit Not Existed
                if (callback != null)
                    callback.onError(CREDIT_NOT_EXISTED, MSG_CREDIT_NOT_EXISTED);
            }
        } catch (Exception e) {
            if (callback != null)
                callback.onError(DELETE_ERROR, e.getMessage());
        }
    }

    @Override
    public long addCredit(CreditManagement creditManagement) {
        return creditManagementDao.insert(creditManagement);
    }

    /**
     * Six characters chosen only from decimal digits (letters off, numbers on, no custom character
     * set), for example "048213"; leading zeros can occur, so treat the result as text.
     */
    private static String newCardId() {
        return RandomStringUtils.random(6, 0, 0, false, true, null, CARD_ID_RANDOM);
    }

    @Override
    public long addCredit(String ownerId, String shopId, Long membershipId, Double value) {
        CreditManagement creditManagement = new CreditManagement();
        creditManagement.setCardId(newCardId());
        creditManagement.setOwnerId(ownerId);
        creditManagement.setControllerId(shopId);
        creditManagement.setMembershipId(membershipId);
        creditManagement.setTotal(value);
        creditManagement.setBalance(value);
        Date date = new Date();
        creditManagement.setCreatedDate(date);
        creditManagement.setUpdatedDate(date);

        return creditManagementDao.insert(creditManagement);
    }

    @Override
    public void addCredit(String ownerId, String shopId, Long membershipId, Double value,
                          CreditManager.CreditCallback<CreditManagement> callback) {
        CreditManagement creditManagement = new CreditManagement();
        creditManagement.setCardId(newCardId());
        creditManagement.setOwnerId(ownerId);
        creditManagement.setControllerId(shopId);
        creditManagement.setMembershipId(membershipId);
        creditManagement.setTotal(value);
        creditManagement.setBalance(value);
        Date date = new Date();
        creditManagement.setCreatedDate(date);
        creditManagement.setUpdatedDate(date);

        try {
            long response = creditManagementDao.insert(creditManagement);
            // Only a positive insert result counts as success; any other value reports
            // INSERT_ERROR.
            if (response > 0) {
                if (callback != null)
                    callback.onSuccess(creditManagement);
            } else {
                if (callback != null) {
                    callback.onError(INSERT_ERROR, "Has error while insert CreditManagement");
                }
            }
        } catch (DaoException e) {
            if (callback != null) {
                callback.onError(INSERT_ERROR, e.getMessage());
            }
        }
    }

    @Override
    public void addCreditAsync(final String ownerId, final String shopId, final Long membershipId,
                             final Double value, final CreditManager.CreditCallback<CreditManagement> creditCallback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                addCredit(ownerId, shopId, membershipId, value, creditCallback);
            }
        });
    }


    @Override
    public List<CreditManagement> getSyncData() {

        List<CreditManagement> output = new ArrayList<>();
        List<CreditManagement> dbList = creditManagementDao.queryBuilder()
                .list();

        for (int i = 0; i < dbList.size(); i++) {
            CreditManagement order = dbList.get(i);
            if (order.getSynchronizedDate() == null) {
                output.add(order);
            } else {
                if (order.getUpdatedDate().after(
                        order.getSynchronizedDate())) {
                    output.add(order);
                }
            }
        }
        return output;
    }
}
