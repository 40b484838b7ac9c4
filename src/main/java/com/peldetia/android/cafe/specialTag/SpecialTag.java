/*
 * Keeps the full set of tags as one comma-separated string in private shared preferences under the
 * key "special_tag", written as a JSON string through Gson. getAllTag reads it back, and the
 * instance methods write it: saveSpecialTag appends the held tag, editSpecialTags replaces the
 * whole value with the held tag after removing the key, and deleteBytag replaces it with the
 * string it is given. getDefaultTag only builds a string and writes nothing.
 */
package com.peldetia.android.cafe.specialTag;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.data.Dish;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

public class SpecialTag implements Serializable{
    private static final String PREF = "SpecialTagPref";
    String tag;

    public SpecialTag(String tag){
        this.tag = tag;
    }

    public static Gson getGsonBuilder(){
        GsonBuilder gsonBuilder = new GsonBuilder();
        ExclusionStrategy myExclusionStrategy = new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Skips every field declared in Dish; for the plain strings stored here the
                // strategy changes nothing.
                return f.getDeclaringClass().equals(Dish.class);
            }
            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
        gsonBuilder.setExclusionStrategies(myExclusionStrategy);
        return gsonBuilder.create();
    }

    public static String getAllTag(Context mContext){
        SharedPreferences mPrefs = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if(mPrefs.contains("special_tag")){
            Gson gson = getGsonBuilder();
            Type type = new TypeToken<String>(){}.getType();
            // A missing key or an empty stored value both fall through to the empty string below
            // rather than being parsed.
            if(!TextUtils.isEmpty(mPrefs.getString("special_tag",""))) {
                return gson.fromJson(mPrefs.getString("special_tag", ""), type);
            }
        }
        return "";
    }

    public void setTag(String tag){
        this.tag = tag;

    }

    public static String getDefaultTag(){
        StringBuilder built = new StringBuilder();
        built.append("alcohol")
                .append(",")
                .append("vegan");
        return built.toString();
    }

    public void saveSpecialTag(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        Gson json = getGsonBuilder();
        String currTag = getAllTag(context);
        // A comma is added only when something is already stored: with "vegan" stored and tag
        // "spicy" the result is "vegan,spicy", and with nothing stored it is "spicy". Duplicates
        // are not checked.
        currTag = currTag +(!TextUtils.isEmpty(currTag)?",":"") + tag;
        editor.putString("special_tag", json.toJson(currTag));
        editor.apply();
    }

    public void deleteBytag(Context context,String tag){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        Gson json = getGsonBuilder();
        // The argument becomes the entire stored value; the held tag is not used.
        editor.putString("special_tag", json.toJson(tag));
        editor.apply();
    }

    public void editSpecialTags(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        Gson json = getGsonBuilder();
        // The key is removed with a synchronous commit before this editor's write is applied.
        resetSpecialTags(context);
        // Drops one leading comma only; an empty tag is stored as an empty list.
        if(tag.startsWith(","))
            tag = tag.substring(1);
        // Written as a JSON string, the same form getAllTag parses back.
        editor.putString("special_tag", json.toJson("" + tag));
        editor.apply();
    }



    public static boolean resetSpecialTags(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        editor.remove("special_tag");
        // Returns whether the removal reached storage.
        return editor.commit();
    }
}
