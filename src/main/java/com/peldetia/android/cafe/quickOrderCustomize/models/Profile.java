package com.peldetia.android.cafe.quickOrderCustomize.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.data.AbstractJSON;
import com.welnetia.sdk.setting.PrefManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A quick-order customization profile: its pages, groups and default page. All profiles are kept
 * together as one JSON array in the default preferences, in list order, so callers address a
 * stored profile by its position.
 */
public class Profile extends AbstractJSON implements Serializable {

    private static final String TAG = "Profile";

    static final String PREF_PROFILE_LIST = "pref_quick_order_customization_profiles";

    public interface KEY {
        String ID = "id";
        String PROFILE_NAME = "profile_name";
        String LAST_UPDATE_DATE = "last_update_date";
        String DEFAULT_PAGE = "default_page";
        String PAGES = "pages";
        String GROUPS = "groups";
    }

    // No field initialisers: AbstractJSON(JSONObject) fills the fields before they would run.
    private int id;
    private String profile_name;
    private long profile_last_update_date;
    private String defaultPage;
    private List<Page> pages;
    private List<Group> groups;

    public Profile() {
    }

    public Profile(JSONObject object) throws JSONException {
        super(object);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfile_name() {
        return profile_name;
    }

    public void setProfile_name(String profile_name) {
        this.profile_name = profile_name;
    }

    public long getProfile_last_update_date() {
        return profile_last_update_date;
    }

    public void setProfile_last_update_date(long profile_last_update_date) {
        this.profile_last_update_date = profile_last_update_date;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    /**
     * Never returns null; a profile without pages has an empty list.
     */
    public List<Page> getPages() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * Never returns null; a profile without groups has an empty list.
     */
    public List<Group> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(KEY.ID, id);
        obj.put(KEY.PROFILE_NAME, profile_name);
        obj.put(KEY.LAST_UPDATE_DATE, profile_last_update_date);
        obj.put(KEY.DEFAULT_PAGE, defaultPage);
        JSONArray pageArray = new JSONArray();
        for (Page page : getPages()) {
            pageArray.put(page.toJSON());
        }
        obj.put(KEY.PAGES, pageArray);
        JSONArray groupArray = new JSONArray();
        for (Group group : getGroups()) {
            groupArray.put(group.toJSON());
        }
        obj.put(KEY.GROUPS, groupArray);
        return obj;
    }

    /**
     * Every key is optional; a page or group that is not a valid object throws and fails the
     * whole profile.
     */
    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        id = jsonObject.optInt(KEY.ID, 0);
        profile_name = jsonObject.optString(KEY.PROFILE_NAME, null);
        profile_last_update_date = jsonObject.optLong(KEY.LAST_UPDATE_DATE, 0);
        defaultPage = jsonObject.optString(KEY.DEFAULT_PAGE, null);

        pages = new ArrayList<>();
        JSONArray pageArray = jsonObject.optJSONArray(KEY.PAGES);
        if (pageArray != null) {
            for (int i = 0; i < pageArray.length(); i++) {
                Page page = new Page();
                page.fromJSON(pageArray.getJSONObject(i));
                pages.add(page);
            }
        }

        groups = new ArrayList<>();
        JSONArray groupArray = jsonObject.optJSONArray(KEY.GROUPS);
        if (groupArray != null) {
            for (int i = 0; i < groupArray.length(); i++) {
                Group group = new Group();
                group.fromJSON(groupArray.getJSONObject(i));
                groups.add(group);
            }
        }
    }

    /**
     * Appends this profile to the stored list.
     */
    public boolean saveProfileToProf(Context context) {
        List<Profile> list = getProfileListFromPreference(context);
        list.add(this);
        return saveProfileList(context, list);
    }

    /**
     * Replaces the stored profile at pos with this one; an unknown position changes nothing.
     */
    public boolean editProfileToPref(Context context, int pos) {
        List<Profile> list = getProfileListFromPreference(context);
        if (pos < 0 || pos >= list.size()) {
            return false;
        }
        list.set(pos, this);
        return saveProfileList(context, list);
    }

    /**
     * Removes the stored profile at pos; an unknown position changes nothing.
     */
    public static boolean deleteProfileFromPref(Context context, int pos) {
        List<Profile> list = getProfileListFromPreference(context);
        if (pos < 0 || pos >= list.size()) {
            return false;
        }
        list.remove(pos);
        return saveProfileList(context, list);
    }

    /**
     * The stored profiles in order, never null. A profile that cannot be read is skipped and
     * logged. A device that never stored a list has its first profile, new and unnamed as
     * ProfileActivity's Add makes it: Device setting's Customize opens profile 0 and Clone copies
     * the last one. A list the user emptied stays empty.
     */
    public static List<Profile> getProfileListFromPreference(Context context) {
        List<Profile> list = new ArrayList<>();
        SharedPreferences prefs = PrefManager.getDefaultSharedPreferences(context);
        if (!prefs.contains(PREF_PROFILE_LIST)) {
            Profile first = new Profile();
            first.setId(1);
            list.add(first);
            return list;
        }
        String stored = prefs.getString(PREF_PROFILE_LIST, "");
        if (TextUtils.isEmpty(stored)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                try {
                    list.add(new Profile(array.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.e(TAG, "Skipping unreadable profile " + i + ": " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getProfileListFromPreference throws JSONException:" + e.getMessage(), e);
        }
        return list;
    }

    private static boolean saveProfileList(Context context, List<Profile> list) {
        JSONArray array = new JSONArray();
        try {
            for (Profile profile : list) {
                array.put(profile.toJSON());
            }
        } catch (JSONException e) {
            Log.e(TAG, "saveProfileList throws JSONException:" + e.getMessage(), e);
            return false;
        }
        SharedPreferences.Editor editor = PrefManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_PROFILE_LIST, array.toString());
        return editor.commit();
    }
}
