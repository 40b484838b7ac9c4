/*
 * Stores each button's quick-order choice as a JSON list, written with Gson to the
 * "QuickItemButtons_V2" SharedPreferences store under the key "quick_items_V2". getItemOptions
 * reads that entry and saveObjectToSharedPreference replaces it. clearItemOptions removes
 * "quick_items" from the separate "QuickItemButtons" store.
 */
package com.peldetia.android.cafe.v1.browsequick;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LastItem {
    /**
     * key is the KEY action code and value is the custom label, which may be empty.
     */
    int key;
    String value;

    public static Gson getGsonBuilder() {
        // Fields declared by Order are left out of serialization, and no class is skipped as a
        // whole.
        return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getDeclaringClass().equals(Order.class);
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

        }).create();
    }

    public static void clearItemOptions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("QuickItemButtons", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("quick_items");
        editor.apply();
    }

    public static ArrayList<LastItem> getItemOptions(Context context) {
        SharedPreferences pref = context.getSharedPreferences("QuickItemButtons_V2", Context.MODE_PRIVATE);
        if (pref != null) {
            try {
                // A missing entry, an empty string or a parse error (which is logged) each yield a
                // new empty list, which callers treat as nothing saved.
                if (pref.contains("quick_items_V2")) {
                        Gson gson = getGsonBuilder();
                        Type type = new TypeToken<ArrayList<LastItem>>() {
                        }.getType();
                        ArrayList<LastItem> list = null;
                        if (!TextUtils.isEmpty(pref.getString("quick_items_V2",""))) {
                            list = gson.fromJson(pref.getString("quick_items_V2",""), type);
                            return list;
                        }
                }
            } catch (Exception e) {
                DishManager.eventError("Last Item", "getItemOptions has encountered issue " + e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    public static void saveObjectToSharedPreference(Context context, List<LastItem> list) {
        SharedPreferences prefs = context.getSharedPreferences("QuickItemButtons_V2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = getGsonBuilder();
        String json = gson.toJson(list);
        editor.putString("quick_items_V2", json);
        // apply() writes to disk in the background, but getItemOptions in the same process sees
        // the new value at once.
        editor.apply();
    }
}
