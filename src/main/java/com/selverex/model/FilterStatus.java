/*
 * Each status and checked pair lives in one shared JSON array in SharedPreferences. Every write
 * reads the whole list, changes it in memory and stores it back. getFilterList deserializes the
 * array through a Gson TypeToken. saveFilterList prepends this entry to the stored list, and
 * updateFilter changes the checked flag on stored entries whose status equals this one.
 */
package com.selverex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A status filter entry persisted as a JSON list under "filter_status" in the "Welnetia_Order"
 * preferences.
 */
public class FilterStatus {

    private String status = "";
    private boolean isChecked = false;

    public FilterStatus(String status, boolean isChecked){
        this.status = status;
        this.isChecked = isChecked;
    }

    /**
     * A missing key and a stored empty string both give a new empty list instead of null.
     */
    public static ArrayList<FilterStatus> getFilterList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Welnetia_Order", Context.MODE_PRIVATE);
        if(prefs.contains("filter_status")) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FilterStatus objects rather than maps.
            Type type = new TypeToken<ArrayList<FilterStatus>>() {
            }.getType();
            if (!TextUtils.isEmpty(prefs.getString("filter_status", ""))) {
                return gson.fromJson(prefs.getString("filter_status", ""), type);
            } else {
                return new ArrayList<>();
            }
        }else {
            return new ArrayList<>();
        }
    }

    public void saveFilterList(Context context){
        List<FilterStatus> list = FilterStatus.getFilterList(context);
        SharedPreferences prefData = context.getSharedPreferences("Welnetia_Order", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefData.edit();

        // Inserted at index 0 so the newest entry comes first. There is no duplicate check, so
        // saving the same status twice stores two entries.
        list.add(0, this);
        Gson gson = new Gson();
        edit.putString("filter_status", gson.toJson(list));
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getFilterList in the same process sees the change.
        edit.apply();
    }

    /**
     * Only the stored copies change; this object's own isChecked field is left as it is.
     */
    public void updateFilter(Context context,boolean isFilter){
        SharedPreferences prefData = context.getSharedPreferences("Welnetia_Order", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefData.edit();
        List<FilterStatus> list = FilterStatus.getFilterList(context);
        // Matches by exact, case-sensitive string equality. Every entry with that status is
        // updated, and if none matches, the list is stored back unchanged.
        for (FilterStatus filterStatus : list)
            if (filterStatus.getStatus().compareTo(this.status) == 0) {
                filterStatus.setChecked(isFilter);
            }
        Gson gson = new Gson();
        edit.putString("filter_status", gson.toJson(list));
        edit.apply();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

}
