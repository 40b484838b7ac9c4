/*
 * Implements the member SDK on greenDAO tables for memberships, their management records and
 * orders, with every DAO taken from one session opened in the constructor. Searches query
 * management rows joined to their Membership row, turning each search key into a substring or
 * equality condition and OR-ing them together. Deletion is soft: deleteByMemberId writes a status
 * JSON into extras, which the exclude-deleted searches and isMemberDeleted read back. Registration
 * checks for an existing member before inserting the membership and then its management row, and
 * importMembersFromJSON parses a JSON file and calls that registration once per entry. getSyncData
 * selects management rows never synchronized or changed since their last sync.
 */
package com.welnetia.member.sdk.manager.membership;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.member.sdk.dao.DaoManager;
import com.welnetia.member.sdk.dao.DaoMaster;
import com.welnetia.member.sdk.dao.DaoSession;
import com.welnetia.member.sdk.dao.MembershipDao;
import com.welnetia.member.sdk.dao.MembershipManagementDao;
import com.welnetia.member.sdk.dao.OrderManagementDao;
import com.welnetia.member.sdk.dao.entity.Membership;
import com.welnetia.member.sdk.dao.entity.MembershipManagement;
import com.welnetia.member.sdk.dao.entity.OrderManagement;
import com.welnetia.member.sdk.model.membership.MembershipModel;
import com.welnetia.member.sdk.util.FileUtils;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Member sdk api.
 */

public class MemberApiImpl implements MemberApi {
    
    private static final String TAG = "MemberApiImpl";
    
    /**
     * All DAOs below come from the single session opened in the constructor, so every query and
     * write in this class goes through that one session.
     */
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private MembershipDao membershipDao;
    private MembershipManagementDao membershipManagementDao;
    private OrderManagementDao orderManagementDao;

    /**
     * Takes the master from DaoManager and opens a new session on it, so each MemberApiImpl has
     * its own session and two instances do not share cached entities.
     */
    public MemberApiImpl() {
        daoMaster = DaoManager.getDaoMaster();
        daoSession = daoMaster.newSession();
        membershipDao = daoSession.getMembershipDao();
        membershipManagementDao = daoSession.getMembershipManagementDao();
        orderManagementDao = daoSession.getOrderManagementDao();
    }

    /**
     * @param keyword : contains, not sensitive case.
     * @param callback
     */
    @Override
    public void searchContains(String keyword, SearchManagementCallback callback) {
        // The same keyword is matched against four Membership columns: member id, name, email and
        // phone. A row matches when any one of them contains it, so for keyword "ann" each column
        // is tested against %ann%.
        Map<String, String> searchParam = new HashMap<>();
        searchParam.put(MembershipDao.Properties.MemberId.name, keyword);
        searchParam.put(MembershipDao.Properties.Name.name, keyword);
        searchParam.put(MembershipDao.Properties.Email.name, keyword);
        searchParam.put(MembershipDao.Properties.Phone.name, keyword);
        searchContainsOr(searchParam, callback);
    }

    /**
     * @param keyword : contains, not sensitive case.
     * @param callback
     */
    @Override
    public void searchContainsExcludeDeleted(String keyword, SearchManagementCallback callback) {
        // Calls the list-returning overload of searchContainsOr rather than the callback one, so
        // the rows can be filtered before the callback fires. The four keys are the same as in
        // searchContains.
        Map<String, String> searchParam = new HashMap<>();
        searchParam.put(MembershipDao.Properties.MemberId.name, keyword);
        searchParam.put(MembershipDao.Properties.Name.name, keyword);
        searchParam.put(MembershipDao.Properties.Email.name, keyword);
        searchParam.put(MembershipDao.Properties.Phone.name, keyword);
        List<MembershipManagement> result = searchContainsOr(searchParam);
        List<MembershipManagement> resultExcludeDeleted = new ArrayList<>();
        if (result != null && result.size() > 0) {
            for (MembershipManagement membershipManagement : result) {
                // deleteByMemberId marks a row by writing a status JSON into extras. Any row with
                // non-empty extras, whatever they hold, is therefore dropped here, and only rows
                // with null or empty extras remain.
                if (TextUtils.isEmpty(membershipManagement.getExtras())) {
                    resultExcludeDeleted.add(membershipManagement);
                }
            }
        }
        // The callback receives an empty list, not null, when nothing matches or everything
        // matched is marked.
        if (callback != null) {
            callback.onSuccess(resultExcludeDeleted);
        }
    }

    /**
     * @param searchParam : contains, not sensitive case.
     * @param callback
     */
    @Override
    public void searchContainsOr(Map<String, String> searchParam, SearchManagementCallback callback) {
        // The key dispatch here is a separate copy of the list-returning overload further down, so
        // a change to one must be made in the other.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        // Inner join from MembershipManagement.MembershipId to the Membership key. Conditions on
        // Membership columns attach to this join, and management rows whose membership row is
        // missing never appear in the result.
        Join join = queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class);
        // There is one slot per map entry. The index advances for every entry, so a key that
        // matches no branch leaves its slot null.
        WhereCondition[] whereConditionOr = new WhereCondition[searchParam.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : searchParam.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Management-table keys are tested before Membership keys. A key equal to both a
            // management property name and a Membership property name therefore resolves to the
            // management column.
            if (name.equals(MembershipManagementDao.Properties.OwnerId.name)) {
                // The value is wrapped as %value%, giving a substring match. onManagement rewrites
                // the condition so it can sit in the same OR as the joined-table conditions.
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.OwnerId.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.Id.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.Id.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.MembershipId.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.MembershipId.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.CreatedDate.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.UpdatedDate.like("%" + value + "%"));
            } else if (name.equals(MembershipDao.Properties.MemberId.name)) {
                // Membership columns are passed directly, since the join already belongs to the
                // Membership table.
                whereConditionOr[index] = MembershipDao.Properties.MemberId.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Title.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Title.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Name.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Name.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Phone.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Phone.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Email.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Email.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Address.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Address.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Country.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Country.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.JoinDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.JoinDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.ExpireDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.ExpireDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Type.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Type.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.CreatedDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.UpdatedDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Id.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Id.like("%" + value + "%");
            }
            index++;
        }
        // Slots left empty by unknown keys are skipped; a single condition is applied on its own
        // and two or more are combined with OR.
        whereOrPresent(join, whereConditionOr);
        
        // Runs the query at once. The join only filters, so the rows come back as
        // MembershipManagement entities.
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        if (callback != null) {
            callback.onSuccess(membershipsManagement);
        }
    }

    /**
     * @param keyword : equal exactly.
     * @param callback
     */
    @Override
    public void searchEqual(String keyword, SearchManagementCallback callback) {
        // Exact counterpart of searchContains: keyword "ann" matches only a row whose member id,
        // name, email or phone is exactly "ann".
        Map<String, String> searchParam = new HashMap<>();
        searchParam.put(MembershipDao.Properties.MemberId.name, keyword);
        searchParam.put(MembershipDao.Properties.Name.name, keyword);
        searchParam.put(MembershipDao.Properties.Email.name, keyword);
        searchParam.put(MembershipDao.Properties.Phone.name, keyword);
        searchEqualOr(searchParam, callback);
    }

    /**
     * @param searchParam : equal exactly.
     * @param callback
     */
    @Override
    public void searchEqualOr(Map<String, String> searchParam, SearchManagementCallback callback) {
        // Same structure as searchContainsOr, including the key order and the null slots for
        // unknown keys, but each condition is an equality.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        Join join = queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class);
        WhereCondition[] whereConditionOr = new WhereCondition[searchParam.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : searchParam.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals(MembershipManagementDao.Properties.OwnerId.name)) {
                // The value is bound as given. onManagement is still needed to place a
                // management-table condition in the joined OR.
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.OwnerId.eq(value));
            } else if (name.equals(MembershipManagementDao.Properties.Id.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.Id.eq(value));
            } else if (name.equals(MembershipManagementDao.Properties.MembershipId.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.MembershipId.eq(value));
            } else if (name.equals(MembershipManagementDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.CreatedDate.eq(value));
            } else if (name.equals(MembershipManagementDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.UpdatedDate.eq(value));
            } else if (name.equals(MembershipDao.Properties.MemberId.name)) {
                whereConditionOr[index] = MembershipDao.Properties.MemberId.eq(value);
            } else if (name.equals(MembershipDao.Properties.Title.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Title.eq(value);
            } else if (name.equals(MembershipDao.Properties.Name.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Name.eq(value);
            } else if (name.equals(MembershipDao.Properties.Phone.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Phone.eq(value);
            } else if (name.equals(MembershipDao.Properties.Email.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Email.eq(value);
            } else if (name.equals(MembershipDao.Properties.Address.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Address.eq(value);
            } else if (name.equals(MembershipDao.Properties.Country.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Country.eq(value);
            } else if (name.equals(MembershipDao.Properties.JoinDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.JoinDate.eq(value);
            } else if (name.equals(MembershipDao.Properties.ExpireDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.ExpireDate.eq(value);
            } else if (name.equals(MembershipDao.Properties.Type.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Type.eq(value);
            } else if (name.equals(MembershipDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.CreatedDate.eq(value);
            } else if (name.equals(MembershipDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.UpdatedDate.eq(value);
            } else if (name.equals(MembershipDao.Properties.Id.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Id.eq(value);
            }
            index++;
        }
        // Empty slots are skipped, and a single condition is applied without OR.
        whereOrPresent(join, whereConditionOr);

        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        if (callback != null) {
            callback.onSuccess(membershipsManagement);
        }
    }

    @Override
    public void search(String keyword, SearchCallback callback) {

    }

    @Override
    public void searchAll(SearchCallback callback) {

    }

    @Override
    public void searchLimit(int offset, int limit, SearchCallback callback) {

    }

    @Override
    public void searchLimit(int offset, int limit, String keyword, SearchManagementCallback callback) {

    }

    @Override
    public void search(String ownerId, SearchManagementCallback callback) {
        // Exact match on owner id with no join. Soft-deleted rows are included, and rows are
        // returned even when their membership row is missing.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        queryBuilder.where(MembershipManagementDao.Properties.OwnerId.eq(ownerId));
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        if (callback != null) {
            callback.onSuccess(membershipsManagement);
        }
    }

    @Override
    public void searchExcludeDeleted(String ownerId, SearchManagementCallback callback) {
        // Same query as search(ownerId). Rows with non-empty extras are then removed in memory
        // before the callback.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        queryBuilder.where(MembershipManagementDao.Properties.OwnerId.eq(ownerId));
        List<MembershipManagement> membershipsManagementLoaded = queryBuilder.list();
        List<MembershipManagement> membershipsManagement = new ArrayList<>();
        for (MembershipManagement membershipManagement : membershipsManagementLoaded) {
            if (TextUtils.isEmpty(membershipManagement.getExtras())) {
                membershipsManagement.add(membershipManagement);
            }
        }
        if (callback != null) {
            callback.onSuccess(membershipsManagement);
        }
    }

    @Override
    public void register(Membership membership, RegisterCallback callback) {
        // Duplicate check: a new member clashes with any existing row that shares its email or its
        // phone.
        QueryBuilder<Membership> queryBuilder = membershipDao.queryBuilder();
        // A null email checks phone alone and a null phone checks email alone. With both set, a
        // match on either one is enough.
        if (membership.getEmail() == null) {
            queryBuilder.where(MembershipDao.Properties.Phone.eq(membership.getPhone()));
        } else if (membership.getPhone() == null) {
            queryBuilder.where(MembershipDao.Properties.Email.eq(membership.getEmail()));
        } else {
            queryBuilder.whereOr(MembershipDao.Properties.Email.eq(membership.getEmail()), MembershipDao.Properties.Phone.eq(membership.getPhone()));
        }
        List<Membership> memberships = queryBuilder.list();
        // Error code 5 signals a duplicate, and nothing is written in that case.
        if (memberships.size() > 0) {
            if (callback != null) {
                callback.onError(5, "Membership existed");
            }
        } else {
            // Created and updated dates get the same instant, overwriting any values already set
            // on the entity.
            Date createdDate = new Date();
            membership.setCreatedDate(createdDate);
            membership.setUpdatedDate(createdDate);
            // insert returns the new row id, and the callback receives the membership that was
            // passed in.
            if (membershipDao.insert(membership) > 0) {
                if (callback != null) {
                    callback.onSuccess(membership);
                }
            }
        }
    }

    @Override
    public void register(Membership membership, String customerId, String deviceId, RegisterCallback callback) {
        // This variant checks duplicates by member id through the management table. A Membership
        // row with that member id but no management row is not counted as existing.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        // LIKE without wildcards compares the whole member id, and SQLite's LIKE ignores ASCII
        // case. Because of that, ids differing only in letter case count as the same member.
        queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class).where(MembershipDao.Properties.MemberId.like(membership.getMemberId()));
        List<MembershipManagement> memberships = queryBuilder.list();
        if (memberships.size() > 0) {
            if (callback != null) {
                callback.onError(5, "Membership existed");
            }
        } else {
            // The membership is written first because the management row needs its generated id.
            // This variant leaves the membership's own dates as the caller set them.
            long membershipId = membershipDao.insert(membership);
            if (membershipId > 0) {
                //Insert success.
                MembershipManagement membershipManagement = new MembershipManagement();
                // Ties the new management row to the membership just inserted, with customerId as
                // owner and deviceId as controller.
                membershipManagement.setMembershipId(membershipId);
                membershipManagement.setOwnerId(customerId);
                membershipManagement.setControllerId(deviceId);
                Date createdDate = new Date();
                membershipManagement.setCreatedDate(createdDate);
                membershipManagement.setUpdatedDate(createdDate);
                // If this insert fails, the membership row written above stays in the table and
                // the caller receives error code 1.
                long membershipManagementId = membershipManagementDao.insert(membershipManagement);
                if (membershipManagementId > 0) {
                    //Insert MembershipManagement success.
                    if (callback != null) {
                        callback.onSuccess(membership);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(1, "Has error while insert MembershipManagement");
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(1, "Has error while insert Membership");
                }
            }
        }
    }

    /**
     * This method no sync callback, must sync manually.
     * @param membership
     */
    @Override
    public long insert(Membership membership) {
        // Returns 0 when the insert throws DaoException, so callers must treat 0 as failure. A
        // successful insert returns the generated row id.
        long membershipId = 0;
        try {
            Date date = new Date();
            // Dates already on the entity are kept. Only missing ones are filled, both from the
            // same instant.
            if (membership.getCreatedDate() == null) {
                membership.setCreatedDate(date);
            }
            if (membership.getUpdatedDate() == null) {
                membership.setUpdatedDate(date);
            }
            membershipId = membershipDao.insert(membership);
        } catch (DaoException e) {
            Log.e(TAG, "insert: got DaoException", e);
        }
        return membershipId;
    }

    /**
     * This method no sync callback, must sync manually.
     * @param membershipManagement
     */
    @Override
    public long insert(MembershipManagement membershipManagement) {
        // Same contract as insert(Membership): 0 on DaoException, the row id otherwise, and
        // missing dates filled from one instant.
        long membershipManagementId = 0;
        try {
            Date createdDate = new Date();
            if (membershipManagement.getCreatedDate() == null) {
                membershipManagement.setCreatedDate(createdDate);
            }
            if (membershipManagement.getUpdatedDate() == null) {
                membershipManagement.setUpdatedDate(createdDate);
            }
            membershipManagementId = membershipManagementDao.insert(membershipManagement);
        } catch (DaoException e) {
            Log.e(TAG, "insert: got DaoException", e);
        }
        return membershipManagementId;
    }

    /**
     * This method no sync callback, must sync manually.
     * @param membershipManagement
     */
    @Override
    public void save(MembershipManagement membershipManagement, SaveManagementCallback callback) {
        try {
            // The linked membership is updated first. A failure there skips the management update,
            // and both failure paths report error code 2 with the exception message.
            Membership membership = membershipManagement.getMembership();
            Date date = new Date();
            if (membership.getUpdatedDate() == null) {
                membership.setUpdatedDate(date);
            }
            membershipDao.update(membership);
            try {
                // An updated date that is already set is kept, not refreshed to now. The caller
                // must advance it themselves for getSyncData to see the row as changed.
                if (membershipManagement.getUpdatedDate() == null) {
                    membershipManagement.setUpdatedDate(date);
                }
                // If this update throws, the membership update above has already been written and
                // is not undone here.
                membershipManagementDao.update(membershipManagement);
                if (callback != null) {
                    callback.onSuccess(membershipManagement);
                }
            } catch (DaoException e) {
                Log.e(TAG, "save: got DaoException", e);
                if (callback != null) {
                    callback.onError(2, e.getMessage());
                }
            }
        } catch (DaoException e) {
            Log.e(TAG, "save: got DaoException", e);
            if (callback != null) {
                callback.onError(2, e.getMessage());
            }
        }
    }

    /**
     * This method no sync callback, must sync manually.
     * @param memberId
     * @param callback
     */
    @Override
    public void deleteByMemberId(String memberId, DeleteCallback callback) {
        try {
            // Both lookups match member id exactly. Only the first membership found is marked,
            // while every management row joined to that member id is marked.
            Membership membership = getMembershipById(memberId);
            List<MembershipManagement> membershipsManagement = getMembershipsManagementByMemberId(memberId);
            if (membership != null) {
                // Soft delete: no rows are removed. Each row gets extras {"status":"deleted"},
                // replacing whatever extras it had, and isMemberDeleted compares against exactly
                // this string.
                JSONObject jo = new JSONObject();
                jo.put("status", "deleted");
                membership.setExtras(jo.toString());
                membershipDao.update(membership);
                if (membershipsManagement != null) {
                    for (MembershipManagement membershipManagement : membershipsManagement) {
                        JSONObject joManagement = new JSONObject();
                        joManagement.put("status", "deleted");
                        membershipManagement.setExtras(joManagement.toString());
                        membershipManagementDao.update(membershipManagement);
                    }
                }
                if (callback != null) {
                    callback.onDeleteSuccess(membership);
                }
            } else {
                // Error code 6 means no membership has that member id. Any exception, including a
                // JSONException from building the marker, is reported as code 3.
                if (callback != null) {
                    callback.onError(6, "Membership not existed");
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(3, e.getMessage());
            }
        }
    }

    @Override
    public void importMembersFromJSON(File file, ImportCallback callback) {
        // Import needs a logged-in Parse user with an object id. That id becomes the owner of
        // every imported management row, and the stored device id becomes the controller.
        final ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null && parseUser.getObjectId() != null) {
            final String parseUserId = parseUser.getObjectId();
            String deviceId = PrefManager.getDevice();
            if (file.exists()) {
                // The type test relies on FileUtils.getMimeType returning exactly "json". Anything
                // else yields error 11.
                if (FileUtils.getMimeType(file).equals("json")) {
                    FileInputStream fis = null;
                    BufferedReader reader = null;
                    try {
                        fis = new FileInputStream(file);
                        reader = new BufferedReader(new InputStreamReader(fis,"UTF-8"));

                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        // Lines are joined without separators. JSON treats line breaks between
                        // tokens as whitespace, so the joined text still parses.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        JSONArray jsonArray = null;
                        // Two layouts are accepted: an object such as {"members":[...]} and a bare
                        // array [...]. Any failure on the first attempt, including a missing
                        // members key, falls back to parsing the whole text as an array. If that
                        // fails too, the outer catch reports error 12.
                        try {
                            //Load if in Group document.
                            JSONObject jsonObject = new JSONObject(sb.toString());
                            jsonArray = jsonObject.getJSONArray("members");
                        } catch (Exception e) {
                            //Load if not in Group document.
                            jsonArray = new JSONArray(sb.toString());
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // Every entry must carry each key read below, because getString throws
                            // on a missing one. That ends the loop with error 12, while members
                            // registered earlier stay in the database.
                            final String name = jo.getString("Full Name");
                            String firstName = jo.getString("First Name");
                            String lastName = jo.getString("Last Name");
                            String memberId = jo.getString("Member ID");
                            String email = jo.getString("Email Address");
                            String phone = jo.getString("Phone");
                            String title = jo.getString("Salutation");
                            Date date = new Date();
                            Membership membership = new Membership();
                            membership.setMemberId(memberId);
                            membership.setTitle(title);
                            membership.setName(name);
                            membership.setPhone(phone);
                            membership.setEmail(email);
                            // Each imported member gets the MEMBERSHIP_MANAGER type and one fresh
                            // timestamp for both dates.
                            membership.setType(MembershipModel.Type.MEMBERSHIP_MANAGER.getType());
                            membership.setCreatedDate(date);
                            membership.setUpdatedDate(date);
                            // The username is the email when present, otherwise the phone. With
                            // neither, it stays unset.
                            if (!TextUtils.isEmpty(email)) {
                                membership.setUsername(email);
                            } else if (!TextUtils.isEmpty(phone)) {
                                membership.setUsername(phone);
                            }
                            if (callback != null) {
                                callback.doingImport("Importing member " + name);
                            }
                            // register runs synchronously in this class, so each member's success
                            // or error message is reported before the next entry starts. A
                            // duplicate member id produces an error message, not an abort.
                            register(membership, parseUserId, deviceId, new MemberApi.RegisterCallback() {
                                @Override
                                public void onSuccess(Membership membership) {
                                    if (callback != null) {
                                        callback.doingImport("Success import member " + name);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    if (callback != null) {
                                        callback.doingImport("Error import member " + name + " {" + message + "}");
                                    }
                                }
                            });
                        }
                        // onSuccess fires once the loop completes, even if some members failed to
                        // register. Per-member failures appear only in the doingImport messages.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getClass().toString() + ":" + e.getMessage(), e);
                        if (callback != null) {
                            callback.onError(12, e.getMessage());
                        }
                    } finally {
                        // Close failures are ignored, so they cannot add a second result after the
                        // callback has already been told the outcome.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                            }
                        }
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(11, "File extension not correct");
                    }
                }
            } else {
                // Code 10 means the file does not exist. The login check runs first, so a caller
                // who is not logged in gets 9 even when the file is missing.
                if (callback != null) {
                    callback.onError(10, "File not found");
                }
            }
        } else {
            if (callback != null) {
                callback.onError(9, "Login is required");
            }
        }
    }

    @Override
    public boolean isMemberDeleted(String memberId) {
        // A member counts as deleted only when its extras equal the JSON written by
        // deleteByMemberId, rebuilt here the same way so the strings compare equal. A member id
        // with no membership also counts as deleted, while any exception gives false.
        try {
            Membership membership = getMembershipById(memberId);
            if (membership != null) {
                String extras = membership.getExtras();
                JSONObject jo = new JSONObject();
                jo.put("status", "deleted");
                if (!TextUtils.isEmpty(extras) && extras.equals(jo.toString())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public MembershipManagement getMembershipManagement(String objectId) {
        // Returns the first management row whose object id equals the argument, or null when none
        // does.
        MembershipManagement membershipManagement = null;
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        queryBuilder.where(MembershipManagementDao.Properties.ObjectId.eq(objectId));
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        if (membershipsManagement != null && membershipsManagement.size() > 0) {
            membershipManagement = membershipsManagement.get(0);
        }
        return membershipManagement;
    }

    @Override
    public MembershipManagement getMembershipManagementByMemberId(String memberId) {
        // Returns the first management row joined to a membership with exactly this member id, or
        // null. getMembershipsManagementByMemberId returns all of them.
        MembershipManagement membershipManagement = null;
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class).where(MembershipDao.Properties.MemberId.eq(memberId));
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        if (membershipsManagement != null && membershipsManagement.size() > 0) {
            membershipManagement = membershipsManagement.get(0);
        }
        return membershipManagement;
    }

    @Override
    public List<MembershipManagement> getMembershipsManagementByMemberId(String memberId) {
        // May return an empty list. Soft-deleted rows are not filtered out.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class).where(MembershipDao.Properties.MemberId.eq(memberId));
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        return membershipsManagement;
    }

    @Override
    public Membership getMembership(Long orderNo, Date createdDate) {
        QueryBuilder<OrderManagement> queryBuilder = orderManagementDao.queryBuilder();
        // Conditions passed together to where are combined with AND, so both the order number and
        // the exact creation date must match.
        queryBuilder.where(OrderManagementDao.Properties.OrderNo.eq(orderNo), OrderManagementDao.Properties.CreatedDate.eq(createdDate));
        List<OrderManagement> orderManagementLoad = queryBuilder.list();
        Membership membership = null;
        if (orderManagementLoad.size() > 0) {
            // When several orders match, only the first one's membership is used; null is returned
            // when none match.
            membership = orderManagementLoad.get(0).getMembership();
        }
        return membership;
    }

    @Override
    public Membership getMembership(String objectId) {
        // Returns the first Membership whose object id equals the argument, or null.
        Membership membership = null;
        QueryBuilder<Membership> queryBuilder = membershipDao.queryBuilder();
        queryBuilder.where(MembershipDao.Properties.ObjectId.eq(objectId));
        List<Membership> memberships = queryBuilder.list();
        if (memberships != null && memberships.size() > 0) {
            membership = memberships.get(0);
        }
        return membership;
    }

    @Override
    public Membership getMembershipById(String memberId) {
        // The member id is matched exactly. If several rows share it, the first one returned is
        // used, and deleteByMemberId and isMemberDeleted rely on that same choice.
        Membership membership = null;
        QueryBuilder<Membership> queryBuilder = membershipDao.queryBuilder();
        queryBuilder.where(MembershipDao.Properties.MemberId.eq(memberId));
        List<Membership> memberships = queryBuilder.list();
        if (memberships != null && memberships.size() > 0) {
            membership = memberships.get(0);
        }
        return membership;
    }

    /**
     * Returns the same result as the callback version of searchContainsOr.
     */
    @Override
    public List<MembershipManagement> searchContainsOr(Map<String, String> searchParam) {
        // Used by searchContainsExcludeDeleted. Its body is a separate copy of the callback
        // overload, so the key dispatch must be kept the same in both.
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        Join join = queryBuilder.join(MembershipManagementDao.Properties.MembershipId, Membership.class);
        WhereCondition[] whereConditionOr = new WhereCondition[searchParam.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : searchParam.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name.equals(MembershipManagementDao.Properties.OwnerId.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.OwnerId.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.Id.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.Id.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.MembershipId.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.MembershipId.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.CreatedDate.like("%" + value + "%"));
            } else if (name.equals(MembershipManagementDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = onManagement(MembershipManagementDao.Properties.UpdatedDate.like("%" + value + "%"));
            } else if (name.equals(MembershipDao.Properties.MemberId.name)) {
                whereConditionOr[index] = MembershipDao.Properties.MemberId.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Title.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Title.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Name.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Name.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Phone.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Phone.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Email.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Email.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Address.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Address.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Country.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Country.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.JoinDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.JoinDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.ExpireDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.ExpireDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Type.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Type.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.CreatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.CreatedDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.UpdatedDate.name)) {
                whereConditionOr[index] = MembershipDao.Properties.UpdatedDate.like("%" + value + "%");
            } else if (name.equals(MembershipDao.Properties.Id.name)) {
                whereConditionOr[index] = MembershipDao.Properties.Id.like("%" + value + "%");
            }
            index++;
        }
        whereOrPresent(join, whereConditionOr);

        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        return membershipsManagement;
    }

    @Override
    public List<MembershipManagement> getSyncData() {
        // Collects the rows that need syncing: those never synchronized and those updated after
        // their last sync. A row updated five minutes after its synchronized date is included,
        // while equal times are not, because after is strict.
        List<MembershipManagement> membershipsManagement0 = new ArrayList<>();
        QueryBuilder<MembershipManagement> queryBuilder = membershipManagementDao.queryBuilder();
        // Loads the whole management table, soft-deleted rows included, and filters in memory.
        List<MembershipManagement> membershipsManagement = queryBuilder.list();
        for (int i = 0; i < membershipsManagement.size(); i++) {
            MembershipManagement membershipManagement = membershipsManagement.get(i);
            if (membershipManagement.getSynchronizedDate() == null) {
                membershipsManagement0.add(membershipManagement);
            } else {
                if (membershipManagement.getUpdatedDate().after(membershipManagement.getSynchronizedDate())) {
                    membershipsManagement0.add(membershipManagement);
                }
            }
        }
        return membershipsManagement0;
    }

    /**
     * whereOr needs at least two conditions, so only the non-null ones are counted. With none, the
     * join gets no filter and every joined row is returned. One condition goes to where, and two
     * or more are passed as the first two plus the rest as an array; four conditions c0 to c3
     * become whereOr(c0, c1, [c2, c3]), and with two the array is empty.
     */
    private static void whereOrPresent(Join join, WhereCondition[] conditions) {
        List<WhereCondition> present = new ArrayList<>();
        for (WhereCondition condition : conditions) {
            if (condition != null) {
                present.add(condition);
            }
        }
        if (present.size() == 1) {
            join.where(present.get(0));
        } else if (present.size() > 1) {
            join.whereOr(present.get(0), present.get(1), present.subList(2, present.size()).toArray(new WhereCondition[0]));
        }
    }

    /**
     * The join accepts only Membership properties, so a condition on a MembershipManagement column
     * is written out against "T", the query's alias for that table, and joins the OR as plain SQL.
     */
    private static WhereCondition onManagement(WhereCondition condition) {
        // appendTo writes the column qualified with the alias and a ? placeholder for each value.
        // appendValuesTo collects the bound values in the same order, so the StringCondition binds
        // them to those placeholders.
        StringBuilder sql = new StringBuilder();
        condition.appendTo(sql, "T");
        List<Object> values = new ArrayList<>();
        condition.appendValuesTo(values);
        // The result carries no property, so it can be handed to the join's where or whereOr
        // alongside Membership conditions.
        return new WhereCondition.StringCondition(sql.toString(), values.toArray());
    }
}
