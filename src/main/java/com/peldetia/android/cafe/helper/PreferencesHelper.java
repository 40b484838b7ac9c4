/*
 * Persists a referrer string, six UTM string fields and two integers under fixed keys in one
 * private preferences file that is opened in multi-process mode. Every setter and getter first
 * opens that file through getDefaultSharedPreferences, so they all read and write the same store.
 * Each setter writes one key with a synchronous commit and returns the result of that commit.
 * String getters turn a missing value into an empty string. No call order is required: a getter
 * called before its setter just returns the default.
 */
package com.peldetia.android.cafe.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Static methods only, so callers need no instance and no value is held in memory; each value
 * exists only in the preferences file.
 */
public final class PreferencesHelper {
	/*
     * Access application preferences, opened with {@link Context#MODE_MULTI_PROCESS}
     * so that they can be shared across processes.
     */
    public static SharedPreferences getDefaultSharedPreferences (Context context) {
        // The file name is fixed here, so every key in this class lands in that one file. Renaming
        // it would leave previously stored values behind in the old file.
        return context.getSharedPreferences (
                					"com.peldetia.android_preferences", 
                					Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }
    
    //all referrer preferences
    public static boolean setReferrer(Context context, String referrer) {
		// Every setter below follows the same pattern: open the shared file, stage one key on a
		// new editor, then commit.
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer", referrer);
	    // commit writes synchronously and returns false if the write fails; that boolean goes back
	    // to the caller unchanged.
	    return editor.commit();
	}
	
	public static String getReferrer(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    // A key that was never written, or was written with null (which SharedPreferences treats
	    // as a removal), yields the "" default.
	    String value = sp.getString("pref_referrer", "");
	    // Both branches return "" for an empty value, and isEmpty also catches null, so callers
	    // always get a non-null string.
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * UTM_SOURCE
	 */
	public static boolean setReferrerUtmSource(Context context, String utm) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer_utm_source", utm);
	    return editor.commit();
	}
	
	public static String getReferrerUtmSource(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    String value = sp.getString("pref_referrer_utm_source", "");
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * UTM_MEDIUM
	 */
	public static boolean setReferrerUtmMedium(Context context, String utm) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer_utm_medium", utm);
	    return editor.commit();
	}
	
	public static String getReferrerUtmMedium(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    String value = sp.getString("pref_referrer_utm_medium", "");
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * UTM_TERM
	 */
	public static boolean setReferrerUtmTerm(Context context, String utm) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer_utm_term", utm);
	    return editor.commit();
	}
	
	public static String getReferrerUtmTerm(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    String value = sp.getString("pref_referrer_utm_term", "");
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * UTM_CONTENT
	 */
	public static boolean setReferrerUtmContent(Context context, String utm) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer_utm_content", utm);
	    return editor.commit();
	}
	
	public static String getReferrerUtmContent(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    String value = sp.getString("pref_referrer_utm_content", "");
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * UTM_CAMPAIGN
	 */
	public static boolean setReferrerUtmCampaign(Context context, String utm) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("pref_referrer_utm_campaign", utm);
	    return editor.commit();
	}
	
	public static String getReferrerUtmCampaign(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    String value = sp.getString("pref_referrer_utm_campaign", "");
	    if(!TextUtils.isEmpty(value))
	    	return value;
	    return "";
	}
	
	/**
	 * TUTORIAL_ID
	 */
	public static boolean setReferrerTutorialId(Context context, int id) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("pref_referrer_tutorial_id", id);
	    return editor.commit();
	}
	
	public static int getReferrerTutorialId(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    // 0 is returned both when the key was never set and when 0 was stored, so callers cannot
	    // tell these cases apart.
	    return sp.getInt("pref_referrer_tutorial_id", 0);
	}
	
	/**
	 * SAMPLE_MENU_ACTION
	 */
	public static boolean setReferrerSampleMenuAction(Context context, int action) {
		SharedPreferences sp = getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("pref_referrer_sample_menu_action", action);
	    return editor.commit();
	}
	
	public static int getReferrerSampleMenuAction(Context context) {
	    SharedPreferences sp = getDefaultSharedPreferences(context);
	    // This uses the same default of 0 as the tutorial id, with the same ambiguity between an
	    // unset value and a stored zero.
	    return sp.getInt("pref_referrer_sample_menu_action", 0);
	}
}
