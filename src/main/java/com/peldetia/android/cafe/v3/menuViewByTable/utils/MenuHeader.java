package com.peldetia.android.cafe.v3.menuViewByTable.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to set the Header of showing which dish!
 */
public class MenuHeader {
    private String headerName;
    private String tag;

    public MenuHeader(String headerName, String tag){
        this.headerName = headerName;
        this.tag = tag;
    }

    // Save the selected menuList to SharePreference, My Menu List
    public static void saveSelectedMenuList(Context context, List<MenuHeader> list){
        // All four methods share this preferences file name; it must stay the same or saved
        // headers are no longer found.
        SharedPreferences mPrefs = context.getSharedPreferences("MenyByTableHeader", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();

        List<MenuHeader> temp = new ArrayList<>();
        // A null or empty list still writes "[]", overwriting any earlier saved selection.
        if (null != list && list.size() > 0){
            for (MenuHeader filter: list){
                // If the tag is null, do not save it!
                if (filter.getTag() != null){
                    temp.add(filter);
                }
            }
        }
        String json = gson.toJson(temp);
        prefsEditor.putString("saveHeader", json);
        prefsEditor.apply();
    }

    // Get My Menu List from SharePreference, My Menu List
    public static ArrayList<MenuHeader> getSelectedMenuList(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences("MenyByTableHeader", Context.MODE_PRIVATE);
        // If have key words saveHeader
        if (mPrefs.contains("saveHeader")){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MenuHeader>>(){}.getType();
            // Gson fills the fields headerName and tag by name, so renaming either field drops
            // their saved values.
            return gson.fromJson(mPrefs.getString("saveHeader", ""), type);
        } else {
            return new ArrayList<>();
        }
    }

    // Save all menu tab to SharePreference, Menu List
    public static void saveMenuList(Context context, List<MenuHeader> list){
        // Unlike saveSelectedMenuList, entries with a null tag are kept here.
        SharedPreferences mPrefs = context.getSharedPreferences("MenyByTableHeader", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("saveMenuList", json);
        prefsEditor.apply();
    }

    // Get All Menu Tab from SharePreference, Menu List
    public static ArrayList<MenuHeader> getMenuList(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences("MenyByTableHeader", Context.MODE_PRIVATE);
        // If HAVE key words saveMenuList
        if (mPrefs.contains("saveMenuList")){
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<MenuHeader>>(){}.getType();
            // The stored value is written only by saveMenuList, so the empty default is not
            // reached while the key exists.
            return gson.fromJson(mPrefs.getString("saveMenuList", ""), type);
        } else {
            return new ArrayList<>();
        }
    }

    public String getTag() {
        return tag;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
