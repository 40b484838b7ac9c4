package com.welrora.restaurant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One saved floor: a name, a row-by-column grid and the tables placed on it. All floors are kept
 * together as one JSON array in the floor preference file, in the order they were created; that
 * same string is what the controller hands to its clients. Floors are told apart by name.
 */
public class Floor implements Serializable {
    static final String TAG = "Floor";
    /**
     * Key of the JSON array of all floors, read back by PrefManager.getFloor for the controller.
     */
    static final String PREF_FLOOR_LIST = "savefloorlist";
    static final String PREF_LAST_VIEW_FLOOR = "lastviewfloor";

    public String id;
    public String name;
    public int row;
    public int column;
    public ArrayList<FloorTable> floorTableArrayList;

    public Floor(String id, String name, int row, int column) {
        this.id = id;
        this.name = name;
        this.row = row;
        this.column = column;
        this.floorTableArrayList = new ArrayList<FloorTable>();
    }

    /**
     * Fields marked @Expose(serialize = false) are not written and those marked
     * @Expose(deserialize = false) are not read; fields without the annotation are both. Tables
     * are created through a palette table, so the fields Gson skips still get their initial
     * values (colours, status labels, an empty order list).
     */
    public static Gson getGsonBuilder() {
        return new GsonBuilder()
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && !expose.serialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .addDeserializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        Expose expose = f.getAnnotation(Expose.class);
                        return expose != null && !expose.deserialize();
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(FloorTable.class, new InstanceCreator<FloorTable>() {
                    @Override
                    public FloorTable createInstance(Type type) {
                        // Every field of a saved table is then overwritten from the JSON.
                        return new FloorTable(Table.elements().get(0), 0);
                    }
                })
                .create();
    }

    /**
     * All saved floors in their saved order; an empty list when none are saved or the stored text
     * cannot be read.
     */
    public static ArrayList<Floor> getSavedObjectFromPreference(Context context) {
        String json = PrefManager.getFloorSharedPreferences(context).getString(PREF_FLOOR_LIST, "");
        ArrayList<Floor> list = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                Type type = new TypeToken<ArrayList<Floor>>() {
                }.getType();
                list = getGsonBuilder().fromJson(json, type);
            } catch (Exception e) {
                DishManager.eventError(TAG, "Reading the saved floors has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        if (list == null) {
            list = new ArrayList<Floor>();
        }
        for (Floor floor : list) {
            if (floor.floorTableArrayList == null) {
                floor.floorTableArrayList = new ArrayList<FloorTable>();
            }
        }
        return list;
    }

    /**
     * The first saved floor with this name, or null.
     */
    public static Floor getFloorBy(Context context, String name) {
        if (name == null) {
            return null;
        }
        for (Floor floor : getSavedObjectFromPreference(context)) {
            if (name.equals(floor.name)) {
                return floor;
            }
        }
        return null;
    }

    /**
     * Removes every saved floor. The last viewed floor name is kept; a screen that no longer finds
     * it falls back to the first floor.
     */
    public static void clearPref(Context context) {
        PrefManager.getFloorSharedPreferences(context).edit().remove(PREF_FLOOR_LIST).commit();
    }

    public static String getLastViewFloor(Context context) {
        return PrefManager.getFloorSharedPreferences(context).getString(PREF_LAST_VIEW_FLOOR, null);
    }

    public static void saveLastViewFloor(Context context, String name) {
        PrefManager.getFloorSharedPreferences(context).edit().putString(PREF_LAST_VIEW_FLOOR, name).commit();
    }

    static void saveList(Context context, List<Floor> list) {
        SharedPreferences.Editor editor = PrefManager.getFloorSharedPreferences(context).edit();
        editor.putString(PREF_FLOOR_LIST, getGsonBuilder().toJson(list));
        editor.commit();
    }

    static int indexOf(List<Floor> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name != null && list.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores this floor in place of the saved floor with the same name, or adds it at the end
     * when there is none.
     */
    public void saveObjectToSharedPreference(Context context) {
        ArrayList<Floor> list = getSavedObjectFromPreference(context);
        int index = indexOf(list, name);
        if (index == -1) {
            list.add(this);
        } else {
            list.set(index, this);
        }
        saveList(context, list);
    }

    /**
     * Renames the saved floor that has this floor's current name, and this object with it. The
     * last viewed floor follows the rename.
     */
    public void editObjectFromSharedPreference(Context context, String newName) {
        ArrayList<Floor> list = getSavedObjectFromPreference(context);
        int index = indexOf(list, name);
        if (index != -1) {
            list.get(index).name = newName;
            saveList(context, list);
        }
        if (name != null && name.equals(getLastViewFloor(context))) {
            saveLastViewFloor(context, newName);
        }
        name = newName;
    }

    /**
     * Removes the saved floor that has this floor's name.
     */
    public void deleteObjectFromSharedPreference(Context context) {
        ArrayList<Floor> list = getSavedObjectFromPreference(context);
        int index = indexOf(list, name);
        if (index != -1) {
            list.remove(index);
            saveList(context, list);
        }
    }
}
