/*
 * Connects the app to a Parse backend and keeps local membership, order and credit records in step
 * with it. init configures Parse at startup and must run before any query or sync. getInstance
 * then ties the singleton to the membership, order and credit managers and an executor. sync first
 * pulls the current user's remote rows into the local managers, then pushes each manager's pending
 * rows back. After each successful save it writes the server objectId and a shared synchronized
 * date onto the local record. Memberships go first in both directions because orders and credits
 * are matched to their membership's objectId, and uploaded with it.
 */
package com.welnetia.member.sdk;

import android.content.Context;
import android.util.Log;

import com.welnetia.member.sdk.dao.entity.CreditManagement;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.MembershipManagement;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.manager.credit.CreditManager;
import com.welnetia.member.sdk.manager.credit.CreditManagerFactory;
import com.welnetia.member.sdk.manager.membership.MemberApi;
import com.welnetia.member.sdk.manager.membership.MemberApiFactory;
import com.welnetia.member.sdk.manager.order.OrderManager;
import com.welnetia.member.sdk.manager.order.OrderManagerFactory;
import com.welnetia.member.sdk.model.welnetia.CreditManagementModel;
import com.welnetia.member.sdk.model.welnetia.MembershipManagementModel;
import com.welnetia.member.sdk.model.welnetia.OrderManagementModel;
import com.welnetia.member.sdk.model.membership.MembershipModel;
import com.welnetia.member.sdk.parse.Parse;
import com.welnetia.member.sdk.parse.ParseACL;
import com.welnetia.member.sdk.parse.ParseException;
import com.welnetia.member.sdk.parse.ParseUser;
import com.welnetia.member.sdk.thread.ExecutorManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class Cloud {

    private static final String TAG = "Cloud";

    private static Cloud instance;

    /**
     * These four collaborators are set only by getInstance, from each factory's shared instance.
     */
    private MemberApi membershipManager;
    private OrderManager orderManager;
    private CreditManager creditManager;

    private ExecutorManager executorManager;

    /**
     * The last ParseException that a step of the running sync caught, or null while none has.
     */
    private com.parse.ParseException syncError;

    /**
     * Call once, before any query or sync, with the environment whose Key pair should be used. A
     * null type matches no branch, so initialize is then not called with any key.
     */
    public static void init(Context context, Type type) {
        Parse.enableLocalDatastore(context);

        // Type and Key share constant names, so each branch maps an environment to the Key of the
        // same name.
        if (type == Type.DEV) {
            Parse.initialize(context, Key.DEV.getAppId(), Key.DEV.getClientKey());
        } else if (type == Type.BETA) {
            Parse.initialize(context, Key.BETA.getAppId(), Key.BETA.getClientKey());
        } else if (type == Type.PRODUCTION) {
            Parse.initialize(context, Key.PRODUCTION.getAppId(), Key.PRODUCTION.getClientKey());
        }

        // The management models are registered with com.parse.ParseObject. MembershipModel is
        // registered with the SDK's own ParseObject instead, matching the SDK ParseQuery used for
        // it in downloadMemberships and syncMemeberships.
        ParseObject.registerSubclass(MembershipManagementModel.class);
        ParseObject.registerSubclass(OrderManagementModel.class);
        ParseObject.registerSubclass(CreditManagementModel.class);

        com.welnetia.member.sdk.parse.ParseObject.registerSubclass(MembershipModel.class);

        ParseUser.enableAutomaticUser();

        // The management uploads below replace this per object with getParseACL, while the
        // MembershipModel sign-up sets no ACL of its own.
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);

        // set log level
        if (PrefManager.isDebug()) {
            Parse.setLogLevel(Log.DEBUG);
        } else {
            Parse.setLogLevel(Log.ERROR);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The managers and
     * executor are fetched on that first call and kept from then on.
     */
    public static synchronized Cloud getInstance() {
        if (instance == null) {
            instance = new Cloud();
            instance.membershipManager = MemberApiFactory.getInstance();
            instance.orderManager = OrderManagerFactory.getInstance();
            instance.creditManager = CreditManagerFactory.getInstance();
            instance.executorManager = ExecutorManager.getInstance();
        }
        return instance;
    }

    /**
     * Can return null when no user is signed in; the download methods return early in that case.
     */
    public com.parse.ParseUser getCurrentUser() {
        return com.parse.ParseUser.getCurrentUser();
    }


    /**
     * The owner constructor gives the current user read and write access. Read access is then
     * added for the role name stored in PrefManager, so members of that role can read the uploaded
     * management rows but not write them.
     */
    public com.parse.ParseACL getParseACL() {
        com.parse.ParseUser user = getCurrentUser();
        com.parse.ParseACL acl = new com.parse.ParseACL(user);
        acl.setRoleReadAccess(PrefManager.getRole(), true);
        return acl;
    }

    /**
     * Blocking form with no callback; it runs entirely on the caller's thread.
     */
    public void sync() {
        sync(null);
    }

    /**
     * Hands sync to the executor returned by getSerialExecutor, so the blocking find, save and
     * signUp calls run off the calling thread.
     */
    public void syncAsync() {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
    }

    /**
     * The callback is invoked on the executor's thread, not the caller's, so any UI work in
     * onSuccess has to be posted to the main thread.
     */
    public void syncAsync(final SyncCallback callback) {
        executorManager.getSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                sync(callback);
            }
        });
    }

    /**
     * Downloads run before uploads, and memberships run before orders and credits in each half.
     * Downloaded orders and credits are attached only when getMembership finds their membership
     * locally. Uploads read the membership's objectId, which syncMemeberships assigns. Every step
     * logs its own ParseExceptions and the next step still runs. Once all six steps have returned,
     * a non-null callback gets onFail with the code and message of the last one, or onSuccess when
     * none failed.
     */
    public void sync(SyncCallback callback) {
        syncError = null;
        // Download Memberships
        downloadMemberships();

        // Download OrderManagements
        downloadOrderManagements();

        // Download CreditManagements
        downloadCreditManagements();

        // Upload Memberships
        syncMemeberships();

        // Upload OrderManagements
        syncOrderManagements();

        // Upload CreditManagements
        syncCreditManagements();

        // callback
        if (callback != null) {
            if (syncError == null) {
                callback.onSuccess();
            } else {
                callback.onFail(syncError.getCode(), syncError.getMessage());
            }
        }
    }

    /**
     * Fetches the MembershipManagement rows owned by the current user and, for each one, the _User
     * row it points to. A membership already stored locally under that objectId is left as it is.
     * Only new memberships are inserted, together with their management link.
     */
    public void downloadMemberships() {
        com.parse.ParseUser currentUser = getCurrentUser();
        // Without a signed-in user, or while that user has no objectId, the whole download is
        // skipped, since the query filters on that id.
        if (currentUser == null || currentUser.getObjectId() == null) return;

        ParseQuery<MembershipManagementModel> parseQuery = ParseQuery.getQuery("MembershipManagement");
        parseQuery.whereEqualTo("ownerId", currentUser.getObjectId());
        // A failing find aborts the whole download. A failing per-row lookup is caught inside the
        // loop, so the remaining rows still run.
        try {
            List<MembershipManagementModel> membershipManagementModels = parseQuery.find();
            for (int i = 0; i < membershipManagementModels.size(); i++) {
                MembershipManagementModel membershipManagementModel = membershipManagementModels.get(i);

                // The management row's membershipId is matched against the _User objectId, so at
                // most one row can match.
                com.welnetia.member.sdk.parse.ParseQuery<MembershipModel> q = com.welnetia.member.sdk.parse.ParseQuery.getQuery("_User");
                q.whereEqualTo("objectId", membershipManagementModel.getMembershipId());

                try {
                    MembershipModel m = q.getFirst();
                    // Looked up by server objectId. When a match is found, neither the membership
                    // nor this management row is written, so later remote changes to a known
                    // member are not copied down.
                    Membership membership = membershipManager.getMembership(m.getObjectId());
                    if (membership == null) {
                        membership = new Membership();
                        membership.setObjectId(m.getObjectId());
                        membership.setTitle(m.getTitle());
                        membership.setMemberId(m.getMemberId());
                        membership.setName(m.getName());
                        membership.setUsername(m.getUsername());
                        membership.setEmail(m.getEmail());
                        membership.setPhone(m.getPhone());
                        membership.setAddress(m.getAddress());
                        membership.setCity(m.getCity());
                        membership.setState(m.getState());
                        membership.setZipCode(m.getZipCode());
                        membership.setCountry(m.getCountry());
                        membership.setJoinDate(m.getJoinDate());
                        membership.setExpireDate(m.getExpireDate());
                        membership.setType(m.getType());
                        membership.setNote(m.getNote());
                        membership.setAvatar(m.getAvatar());
                        membership.setExtras(m.getExtras());
                        membership.setCreatedDate(m.getCreatedDate());
                        membership.setUpdatedDate(m.getUpdatedDate());
                        membership.setSynchronizedDate(m.getSynchronizedDate());

                        // insert returns the local row id, which links the management record to
                        // this membership; the membership must be inserted first so that id
                        // exists.
                        long id = membershipManager.insert(membership);

                        MembershipManagement membershipManagement = new MembershipManagement();
                        membershipManagement.setOwnerId(membershipManagementModel.getOwnerId());
                        membershipManagement.setControllerId(membershipManagementModel.getControllerId());
                        membershipManagement.setExtras(membershipManagementModel.getExtras());
                        // If this row is later uploaded, syncMembershipManagement reuses this
                        // objectId, so the save targets the existing remote row.
                        membershipManagement.setObjectId(membershipManagementModel.getObjectId());
                        membershipManagement.setCreatedDate(membershipManagementModel.getCreatedDate());
                        membershipManagement.setUpdatedDate(membershipManagementModel.getUpdatedDate());
                        membershipManagement.setSynchronizedDate(membershipManagementModel.getSynchronizedDate());
                        membershipManagement.setMembershipId(id);

                        membershipManager.insert(membershipManagement);
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "downloadMemberships: got ParseException", e);
                    syncError = e;
                }
            }

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "downloadMemberships: got ParseException", e);
            syncError = e;
        }
    }

    /**
     * Copies remote OrderManagement rows owned by the current user into the order manager when no
     * local order has the same objectId. A row whose membership is not stored locally is skipped
     * without a log entry. Because it was not inserted, the next sync finds it again, after
     * downloadMemberships may have added the membership.
     */
    public void downloadOrderManagements() {
        com.parse.ParseUser currentUser = getCurrentUser();
        if (currentUser == null || currentUser.getObjectId() == null) return;

        ParseQuery<OrderManagementModel> parseQuery = ParseQuery.getQuery("OrderManagement");
        parseQuery.whereEqualTo("ownerId", currentUser.getObjectId());
        try {
            List<OrderManagementModel> orderManagementModels = parseQuery.find();
            for (int i = 0; i < orderManagementModels.size(); i++) {
                OrderManagementModel orderManagementModel = orderManagementModels.get(i);
                OrderManagement orderManagement = orderManager.getOrder(orderManagementModel.getObjectId());
                if (orderManagement == null) {
                    // getMembershipId holds the membership's server objectId, the same key
                    // downloadMemberships stores memberships under.
                    Membership membership = membershipManager.getMembership(orderManagementModel.getMembershipId());
                    if (membership != null) {
                        orderManagement = new OrderManagement();
                        orderManagement.setObjectId(orderManagementModel.getObjectId());
                        orderManagement.setOwnerId(orderManagementModel.getOwnerId());
                        orderManagement.setControllerId(orderManagementModel.getControllerId());
                        orderManagement.setOrderNo(orderManagementModel.getOrderNo());
                        orderManagement.setOrderDetailId(orderManagementModel.getOrderDetailId());
                        orderManagement.setPriceName(orderManagementModel.getPriceName());
                        orderManagement.setPriceValue(orderManagementModel.getPriceValue());
                        orderManagement.setPriceTotal(orderManagementModel.getPriceTotal());
                        orderManagement.setPriceTotalTax(orderManagementModel.getPriceTotalTax());
                        orderManagement.setQuantity(orderManagementModel.getQuantity());
                        orderManagement.setTax1(orderManagementModel.getTax1());
                        orderManagement.setTax2(orderManagementModel.getTax2());
                        orderManagement.setDiscount(orderManagementModel.getDiscount());
                        orderManagement.setStatus(orderManagementModel.getStatus());
                        orderManagement.setPaidType(orderManagementModel.getPaidType());
                        orderManagement.setOrder(orderManagementModel.getOrder());
                        orderManagement.setExtras(orderManagementModel.getExtras());
                        orderManagement.setCreatedDate(orderManagementModel.getCreatedDate());
                        orderManagement.setUpdatedDate(orderManagementModel.getUpdatedDate());
                        orderManagement.setSynchronizedDate(orderManagementModel.getSynchronizedDate());
                        orderManagement.setMembership(membership);
                        orderManager.insert(orderManagement, null);
                    }
                }
            }

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "downloadOrderManagements: got ParseException", e);
            syncError = e;
        }
    }

    /**
     * Follows the same flow as downloadOrderManagements for CreditManagement rows. Rows whose
     * objectId already exists locally are skipped, and rows whose membership is not local wait for
     * a later sync.
     */
    public void downloadCreditManagements() {
        com.parse.ParseUser currentUser = getCurrentUser();
        if (currentUser == null || currentUser.getObjectId() == null) return;

        ParseQuery<CreditManagementModel> parseQuery = ParseQuery.getQuery("CreditManagement");
        parseQuery.whereEqualTo("ownerId", currentUser.getObjectId());
        try {
            List<CreditManagementModel> creditManagements = parseQuery.find();
            for (int i = 0; i < creditManagements.size(); i++) {
                CreditManagementModel creditManagementModel = creditManagements.get(i);
                CreditManagement creditManagement = creditManager.getCredit(creditManagementModel.getObjectId());
                if (creditManagement == null) {
                    Membership membership = membershipManager.getMembership(creditManagementModel.getMembershipId());
                    if (membership != null) {
                        creditManagement = new CreditManagement();
                        creditManagement.setObjectId(creditManagementModel.getObjectId());
                        creditManagement.setOwnerId(creditManagementModel.getOwnerId());
                        creditManagement.setControllerId(creditManagementModel.getControllerId());
                        creditManagement.setCardId(creditManagementModel.getCardId());
                        creditManagement.setTotal(creditManagementModel.getTotal());
                        creditManagement.setBalance(creditManagementModel.getBalance());
                        creditManagement.setExtras(creditManagementModel.getExtras());
                        creditManagement.setCreatedDate(creditManagementModel.getCreatedDate());
                        creditManagement.setUpdatedDate(creditManagementModel.getUpdatedDate());
                        creditManagement.setSynchronizedDate(creditManagementModel.getSynchronizedDate());
                        creditManagement.setMembership(membership);
                        creditManager.insert(creditManagement, null);
                    }
                }
            }

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "downloadOrderManagements: got ParseException", e);
            syncError = e;
        }
    }

    /**
     * Uploads one management row pointing at membershipId. When the row already has an objectId it
     * is reused, so save updates that remote row instead of creating another.
     */
    public void syncMembershipManagement(String membershipId, MembershipManagement membershipManagement) {
        MembershipManagementModel membershipManagementModel = new MembershipManagementModel();
        if (membershipManagement.getObjectId() != null) {
            membershipManagementModel.setObjectId(membershipManagement.getObjectId());
        }
        membershipManagementModel.setOwnerId(membershipManagement.getOwnerId());
        membershipManagementModel.setControllerId(membershipManagement.getControllerId());
        membershipManagementModel.setExtras(membershipManagement.getExtras() != null ? membershipManagement.getExtras() : "");
        membershipManagementModel.setMembershipId(membershipId);
        membershipManagementModel.setCreatedDate(membershipManagement.getCreatedDate());
        membershipManagementModel.setUpdatedDate(membershipManagement.getUpdatedDate());
        // One Date is written both remotely and locally, so the two synchronized dates match after
        // a successful save.
        Date synchronizedDate = new Date();
        membershipManagementModel.setSynchronizedDate(synchronizedDate);
        try {
            membershipManagementModel.setACL(getParseACL());
            // save blocks on the network. The local row is updated only after save returns, so a
            // failed save leaves its objectId and date as they were.
            membershipManagementModel.save();

            membershipManagement.setObjectId(membershipManagementModel.getObjectId());
            membershipManagement.setSynchronizedDate(synchronizedDate);
            membershipManagement.update();

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "Create MembershipManagement: got ParseException", e);
            syncError = e;
        }
        // Also runs after a failed save; the model's objectId is then null unless one was copied
        // in at the start.
        Log.d(TAG, "membershipManagementId: " + membershipManagementModel.getObjectId());
    }

    /**
     * For each pending management row from getSyncData, signs its membership up as a _User and
     * then uploads the management row pointing at the resulting objectId. Sign-up errors with any
     * code other than 202 are kept for the sync's callback without a log entry, leaving both local
     * rows unchanged.
     */
    public void syncMemeberships() {
        List<MembershipManagement> membershipManagements = membershipManager.getSyncData();
        for (int i = 0; i < membershipManagements.size(); i++) {
            MembershipManagement membershipManagement = membershipManagements.get(i);
            Membership membership = membershipManagement.getMembership();
            // create or update
            MembershipModel membershipModel = new MembershipModel();
            if (membership.getObjectId() != null) {
                membershipModel.setObjectId(membership.getObjectId());
            }
            membershipModel.setTitle(membership.getTitle());
            membershipModel.setMemberId(membership.getMemberId());
            membershipModel.setName(membership.getName());
            membershipModel.setUsername(membership.getUsername());
            // Each attempt generates a fresh password of six random letters drawn with a
            // SecureRandom; the password is not written to the local record.
            membershipModel.setPassword(RandomStringUtils.random(6, 0, 0, true, false, null, new SecureRandom()));
            membershipModel.setEmail(membership.getEmail());
            membershipModel.setPhone(membership.getPhone());
            membershipModel.setAddress(membership.getAddress());
            // City, state, zip code, country, note and extras are sent as empty strings when null,
            // while the other fields are passed through as they are.
            membershipModel.setCity(membership.getCity() != null ? membership.getCity() : "");
            membershipModel.setState(membership.getState() != null ? membership.getState() : "");
            membershipModel.setZipCode(membership.getZipCode() != null ? membership.getZipCode() : "");
            membershipModel.setCountry(membership.getCountry() != null ? membership.getCountry() : "");
            membershipModel.setJoinDate(membership.getJoinDate());
            membershipModel.setExpireDate(membership.getExpireDate());
            membershipModel.setType(membership.getType());
            membershipModel.setNote(membership.getNote() != null ? membership.getNote() : "");
            // The avatar is set only when one is present, so a null avatar leaves the model's
            // avatar field untouched.
            if (membership.getAvatar() != null) {
                membershipModel.setAvatar(membership.getAvatar());
            }
            membershipModel.setExtras(membership.getExtras() != null ? membership.getExtras() : "");
            membershipModel.setCreatedDate(membership.getCreatedDate());
            membershipModel.setUpdatedDate(membership.getUpdatedDate());
            Date synchronizedDate = new Date();
            membershipModel.setSynchronizedDate(synchronizedDate);
            // Runs before signUp on every attempt, including attempts that end in the 202 branch.
            membershipModel.saveAvatar();
            try {
                // On success the new user's objectId is written into the local membership with the
                // same synchronized date as the model. Only then is the management row uploaded,
                // because it needs that objectId.
                membershipModel.signUp();

                String membershipId = membershipModel.getObjectId();
                Log.d(TAG, "membershipId: " + membershipId);

                membership.setObjectId(membershipId);
                membership.setSynchronizedDate(synchronizedDate);
                membership.update();

                syncMembershipManagement(membershipId, membershipManagement);

            } catch (ParseException e) {
                // username already taken: link to the existing user
                if (e.getCode() == 202) {
                    try {
                        // The user is looked up by username to take over its objectId. The local
                        // membership then points at the existing user, and nothing in this branch
                        // saves this device's fields over that user's server data.
                        com.welnetia.member.sdk.parse.ParseQuery<MembershipModel> query = com.welnetia.member.sdk.parse.ParseQuery.getQuery(MembershipModel.class);
                        query.whereEqualTo("username", membership.getUsername());
                        MembershipModel membershipModel_ = query.getFirst();

                        String membershipId = membershipModel_.getObjectId();
                        Log.d(TAG, "membershipId: " + membershipId);

                        membership.setObjectId(membershipId);
                        membership.setSynchronizedDate(synchronizedDate);
                        membership.update();

                        syncMembershipManagement(membershipId, membershipManagement);
                    } catch (ParseException e1) {
                        Log.e(TAG, "SignUp: got ParseException", e1);
                        syncError = e1;
                    }
                } else {
                    syncError = e;
                }
            }
        }
    }

    /**
     * Builds an OrderManagementModel from the local order and saves it, reusing the objectId when
     * the order was uploaded before. An order whose membership has no objectId yet, because
     * syncMemeberships has not uploaded it, is left unsynchronized for a later sync.
     */
    public void syncOrderManagement(OrderManagement orderManagement) {
        if (orderManagement.getMembership().getObjectId() == null) return;
        OrderManagementModel orderManagementModel = new OrderManagementModel();
        if (orderManagement.getObjectId() != null) {
            orderManagementModel.setObjectId(orderManagement.getObjectId());
        }
        orderManagementModel.setOwnerId(orderManagement.getOwnerId());
        orderManagementModel.setControllerId(orderManagement.getControllerId());
        orderManagementModel.setOrderNo(orderManagement.getOrderNo());
        orderManagementModel.setOrderDetailId(orderManagement.getOrderDetailId());
        orderManagementModel.setPriceName(orderManagement.getPriceName());
        orderManagementModel.setPriceValue(orderManagement.getPriceValue());
        orderManagementModel.setPriceTotal(orderManagement.getPriceTotal());
        orderManagementModel.setPriceTotalTax(orderManagement.getPriceTotalTax());
        orderManagementModel.setQuantity(orderManagement.getQuantity());
        orderManagementModel.setTax1(orderManagement.getTax1());
        orderManagementModel.setTax2(orderManagement.getTax2());
        orderManagementModel.setDiscount(orderManagement.getDiscount());
        orderManagementModel.setStatus(orderManagement.getStatus());
        orderManagementModel.setPaidType(orderManagement.getPaidType());
        orderManagementModel.setOrder(orderManagement.getOrder());
        orderManagementModel.setExtras(orderManagement.getExtras() != null ? orderManagement.getExtras() : "");
        orderManagementModel.setMembershipId(orderManagement.getMembership().getObjectId());
        orderManagementModel.setCreatedDate(orderManagement.getCreatedDate());
        orderManagementModel.setUpdatedDate(orderManagement.getUpdatedDate());
        // The same Date serves as both the remote and the local synchronized date, so the two stay
        // equal after a successful save.
        Date synchronizedDate = new Date();
        orderManagementModel.setSynchronizedDate(synchronizedDate);

        try {
            orderManagementModel.setACL(getParseACL());
            orderManagementModel.save();

            orderManagement.setObjectId(orderManagementModel.getObjectId());
            orderManagement.setSynchronizedDate(synchronizedDate);
            // Runs only after save returns, so a failed upload leaves the local objectId and date
            // untouched.
            orderManagement.update();

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "syncOrderManagement: got ParseException", e);
            syncError = e;
        }
    }

    /**
     * Uploads each pending order one at a time. A failing order is logged inside
     * syncOrderManagement and the loop continues with the next one.
     */
    public void syncOrderManagements() {
        List<OrderManagement> orderManagements = orderManager.getSyncData();
        for (int i = 0; i < orderManagements.size(); i++) {
            OrderManagement orderManagement = orderManagements.get(i);
            syncOrderManagement(orderManagement);
        }
    }

    /**
     * Follows the same steps as syncOrderManagement for a credit record. The objectId is reused
     * when present, a credit whose membership has no objectId yet waits for a later sync, and the
     * local record is updated only after save succeeds.
     */
    public void syncCreditManagement(CreditManagement creditManagement) {
        if (creditManagement.getMembership().getObjectId() == null) return;
        CreditManagementModel creditManagementModel = new CreditManagementModel();
        if (creditManagement.getObjectId() != null) {
            creditManagementModel.setObjectId(creditManagement.getObjectId());
        }
        creditManagementModel.setOwnerId(creditManagement.getOwnerId());
        creditManagementModel.setControllerId(creditManagement.getControllerId());
        creditManagementModel.setCardId(creditManagement.getCardId());
        creditManagementModel.setTotal(creditManagement.getTotal());
        creditManagementModel.setBalance(creditManagement.getBalance());
        creditManagementModel.setExtras(creditManagement.getExtras() != null ? creditManagement.getExtras() : "");
        creditManagementModel.setMembershipId(creditManagement.getMembership().getObjectId());
        creditManagementModel.setCreatedDate(creditManagement.getCreatedDate());
        creditManagementModel.setUpdatedDate(creditManagement.getUpdatedDate());
        Date synchronizedDate = new Date();
        creditManagementModel.setSynchronizedDate(synchronizedDate);

        try {
            creditManagementModel.setACL(getParseACL());
            creditManagementModel.save();

            creditManagement.setObjectId(creditManagementModel.getObjectId());
            creditManagement.setSynchronizedDate(synchronizedDate);
            creditManagement.update();

        } catch (com.parse.ParseException e) {
            Log.e(TAG, "syncCreditManagements: got ParseException", e);
            syncError = e;
        }
    }

    /**
     * Each credit is saved independently, so one failed save does not stop the rest.
     */
    public void syncCreditManagements() {
        List<CreditManagement> creditManagements = creditManager.getSyncData();
        for (int i = 0; i < creditManagements.size(); i++) {
            CreditManagement creditManagement = creditManagements.get(i);
            syncCreditManagement(creditManagement);
        }
    }

    /**
     * Environment passed to init; each constant selects the Key constant of the same name.
     */
    public enum Type {
        DEV,BETA,PRODUCTION
    }

    /**
     * Holds one app id and client key pair per environment, read only by init.
     */
    private enum Key {
        DEV("YOUR_PARSE_APP_ID", "YOUR_PARSE_CLIENT_KEY"),
        BETA("YOUR_PARSE_APP_ID", "YOUR_PARSE_CLIENT_KEY"),
        PRODUCTION("YOUR_PARSE_APP_ID", "YOUR_PARSE_CLIENT_KEY");

        private String appId;
        private String clientKey;

        Key(String appId, String clientKey) {
            this.appId = appId;
            this.clientKey = clientKey;
        }

        public String getAppId() {
            return appId;
        }

        public String getClientKey() {
            return clientKey;
        }
    }

    /**
     * Passed to sync or syncAsync. sync calls onSuccess, or onFail when a step failed, after all of
     * its steps return, on whichever thread ran it.
     */
    public interface SyncCallback {
        void onSuccess();
        void onFail(int status, String errorMessage);
    }

    public static class Role {
        public static final String Admin = "admin";
        public static final String User = "user";
    }
}
