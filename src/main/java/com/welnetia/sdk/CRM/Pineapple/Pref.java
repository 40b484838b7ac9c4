/*
 * Keeps the Pineapple setup in the app's default SharedPreferences under fixed pa_* keys, with
 * every value stored as a string, and converts between those keys, a Setup object and a
 * JSONObject. The constructor records a Context and publishes the object through getInstance.
 * saveSetup writes either from JSON whose keys match PREF_NAMES or from a Setup; getSetup reads
 * the keys back with built-in defaults, and clearSetup removes them. getJSON emits the same keys
 * as the Setup-based save, without session and owner, so its output suits the JSON-based save.
 */
package com.welnetia.sdk.CRM.Pineapple;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Pref {
	/**
	 * Set by every constructor call, so it refers to the most recently built Pref; getInstance
	 * returns null until one has been built.
	 */
	static Pref instance;
	private Context activity;
	static final String pa_name = "pa_name";
	static final String pa_tier1 = "pa_tier1";
	static final String pa_tier2 = "pa_tier2";
	static final String pa_tier3 = "pa_tier3";
	static final String pa_tier4 = "pa_tier4";
	static final String pa_tier0 = "pa_tier0";
	static final String pa_country = "pa_country";
	static final String pa_phonecode = "pa_phonecode";
	static final String pa_year = "pa_year";
	static final String pa_pPoint = "pa_pPoint";
	static final String pa_pCardNo = "pa_pCardNo";
	static final String pa_pPhone = "pa_pPhone";
	static final String pa_pEmail = "pa_pEmail";
	static final String pa_pOption1 = "pa_pOpt1";
	static final String pa_pOption2 = "pa_pOpt2";
	static final String pa_pOption3 = "pa_pOpt3";
	static final String pa_lOption1 = "pa_lOpt1";
	static final String pa_lOption2 = "pa_lOpt2";
	static final String pa_lOption3 = "pa_lOpt3";
	static final String pa_pDOB = "pa_pDOB";
	static final String pa_pExpiry = "pa_pExpiry";
	static final String pa_pAddress = "pa_pAddress";
	static final String pa_pCountry = "pa_pCountry";
	static final String pa_pGender = "pa_pGender";
	static final String pa_pRedeemItem = "pa_pRedeemItem";
	
	static final String pa_session = "pa_session";		
	static final String pa_ownerId = "pa_ownerId";		
	static final String pa_ownershortName = "pa_ownershortName";		
	final String TAG = "PineapplePref";
	
	public Pref(Context activity)
	{
		this.activity = activity;
		instance = this;
	}
	
	public static Pref getInstance()
	{
		return instance;
	}
	
	/**
	 * Every key that the JSON-based save accepts and clearSetup removes. A key added to the Setup
	 * mapping must also be listed here, or neither of those methods will see it.
	 */
	public static final String[] PREF_NAMES = {pa_tier1,pa_tier2,pa_tier3,pa_tier4,pa_tier0,pa_country,pa_phonecode,pa_year,pa_pPoint,pa_pCardNo,pa_pPhone,pa_pEmail,pa_pOption1,pa_pOption2,pa_pOption3,pa_lOption1,pa_lOption2,pa_lOption3,pa_pDOB,pa_pExpiry,pa_pAddress,pa_pCountry,pa_pGender,pa_pRedeemItem,
										 pa_session,pa_ownerId,pa_ownershortName,pa_name};
	public static String[] getPrefNames()
	{
		// Hands out this same array object, not a copy, so writing into it changes the key set the
		// other methods walk.
		return PREF_NAMES;
	}
	
	/**
	 * Static and given its own Context, so it can run before any Pref exists; keys outside
	 * PREF_NAMES are left alone.
	 */
	public static void clearSetup(Context mContext)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		for(String preference : PREF_NAMES)
		{
			if(pref.contains(preference))
			{
				editor.remove(preference);
			}
		}
		// commit writes synchronously, so a getSetup that follows sees the cleared keys and falls
		// back to its defaults.
		editor.commit();
	}
	public void saveSetup(JSONObject setting,String ownerId,String ownerShortName,String session)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		for(String preference : PREF_NAMES)
		{
			// Keys absent from setting keep their stored value; JSON keys not in PREF_NAMES are
			// ignored.
			if(setting.has(preference))
			{
				try {
					// getString also accepts non-string JSON values and stores their text, so a
					// number 5 becomes "5"; a value it rejects is skipped silently and the loop
					// goes on.
					editor.putString(preference,setting.getString(preference));
				} catch (Exception e) {}
			}
		}
		// Written after the loop so these arguments replace any session or owner values the JSON
		// carried.
		editor.putString(pa_session, session);
		editor.putString(pa_ownerId, ownerId);
		editor.putString(pa_ownershortName, ownerShortName);
		editor.commit();
	}
	
	public void saveSetup(Setup setup)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		
		// Android's editor treats a null value as a removal, so a null name reads back through
		// getSetup as "WelneTia". Tier getters never return null, so all five tiers are always
		// stored.
		editor.putString(pa_name, setup.getName());
		editor.putString(pa_tier0, setup.getTier0());
		editor.putString(pa_tier1, setup.getTier1());
		editor.putString(pa_tier2, setup.getTier2());
		editor.putString(pa_tier3, setup.getTier3());
		editor.putString(pa_tier4, setup.getTier4());
		editor.putString(pa_country, setup.getCountry());
		editor.putString(pa_phonecode, setup.getPhoneCode());
		editor.putString(pa_year, setup.getYear());
		// Stored as text, so 3 becomes "3", the same string form that getSetup parses with
		// Integer.parseInt.
		editor.putString(pa_pPoint, Integer.toString(setup.getPropPoint()));
		editor.putString(pa_pCardNo, Integer.toString(setup.getPropCardNo()));
		editor.putString(pa_pPhone, Integer.toString(setup.getPropPhone()));
		editor.putString(pa_pEmail, Integer.toString(setup.getPropEmail()));
		editor.putString(pa_pAddress, Integer.toString(setup.getPropAddress()));
		editor.putString(pa_pOption1, Integer.toString(setup.getPropOption1()));
		editor.putString(pa_pOption2, Integer.toString(setup.getPropOption2()));
		editor.putString(pa_pOption3, Integer.toString(setup.getPropOption3()));
		editor.putString(pa_lOption1, setup.getListOption1());
		editor.putString(pa_lOption2, setup.getListOption2());
		editor.putString(pa_lOption3, setup.getListOption3());
		editor.putString(pa_pDOB, Integer.toString(setup.getPropDOB()));
		editor.putString(pa_pExpiry, Integer.toString(setup.getPropExpiry()));
		editor.putString(pa_pCountry, Integer.toString(setup.getPropCountry()));
		editor.putString(pa_pGender, Integer.toString(setup.getPropGender()));
		editor.putString(pa_pRedeemItem, setup.getRedeemItemConfig());
		
			try {
				// Session and owner keys are refreshed only outside client mode and when a cloud
				// user is logged in; otherwise they keep their previous stored values, since the
				// editor changes only the keys it is given.
				if(!PrefManager.isClient())
				{
					if(DishManager.getInstance() != null && DishManager.getInstance().getCloudManager() != null)
					{
						CloudManager mCloudManager = DishManager.getInstance().getCloudManager();
						if(mCloudManager != null && mCloudManager.getCurrentUser() != null)
						{
							editor.putString(pa_session, mCloudManager.getLoginSession());
							editor.putString(pa_ownerId, mCloudManager.getCurrentUser().getObjectId());
							editor.putString(pa_ownershortName, mCloudManager.getPineappleID());
						}
					}
				}
			} catch (Exception e) {
				// The failure is reported but does not stop the commit below, so the setup fields
				// written above are still saved.
				DishManager.eventError(TAG, "saveSetup Encountered "+e.getClass().getSimpleName()+":"+e.getMessage());
			}
		editor.commit();
	}
	public Setup getSetup()
	{
		// Each missing key falls back to the literal beside it. These defaults differ from Setup's
		// own field initialisers: for example, propPhone reads back as 0 while a new Setup starts
		// with 1.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		
		Setup setup = new Setup();
		setup.setName(pref.getString(pa_name, "WelneTia"));
		setup.setCountry(pref.getString(pa_country, "Singapore"));
		setup.setPhoneCode(pref.getString(pa_phonecode, "65"));
		setup.setYear(pref.getString(pa_year, "1"));
		setup.setTier0(pref.getString(pa_tier0, "Basic;0;0.1"));
		setup.setTier1(pref.getString(pa_tier1, "Silver;10;0.5"));
		setup.setTier2(pref.getString(pa_tier2, "Gold;15;1"));
		setup.setTier3(pref.getString(pa_tier3, "Diamond;20;1"));
		setup.setTier4(pref.getString(pa_tier4, "Platinum;25;1"));
		// A stored value that is not a plain integer, such as text copied in through the
		// JSON-based save, makes parseInt throw NumberFormatException out of this method.
		setup.setPropPoint(Integer.parseInt(pref.getString(pa_pPoint, "1")));
		setup.setPropCardNo(Integer.parseInt(pref.getString(pa_pCardNo, "1")));
		setup.setPropPhone(Integer.parseInt(pref.getString(pa_pPhone, "0")));
		setup.setPropEmail(Integer.parseInt(pref.getString(pa_pEmail, "1")));
		setup.setPropAddress(Integer.parseInt(pref.getString(pa_pAddress, "0")));
		setup.setPropOption1(Integer.parseInt(pref.getString(pa_pOption1, "0")));
		setup.setPropOption2(Integer.parseInt(pref.getString(pa_pOption2, "0")));
		setup.setPropOption3(Integer.parseInt(pref.getString(pa_pOption3, "0")));
		setup.setListOption1(pref.getString(pa_lOption1, ""));
		setup.setListOption2(pref.getString(pa_lOption2, ""));
		setup.setListOption3(pref.getString(pa_lOption3, ""));
		setup.setOwner(pref.getString(pa_ownerId, ""),pref.getString(pa_ownershortName, ""));
		setup.setSession(pref.getString(pa_session, ""));
		setup.setPropDOB(Integer.parseInt(pref.getString(pa_pDOB, "0")));
		setup.setPropExpiry(Integer.parseInt(pref.getString(pa_pExpiry, "0")));
		setup.setPropCountry(Integer.parseInt(pref.getString(pa_pCountry, "0")));
		setup.setPropGender(Integer.parseInt(pref.getString(pa_pGender, "0")));
		setup.setRedeemItemConfig(pref.getString(pa_pRedeemItem, ""));
		
		return setup;
	}
	
	/**
	 * org.json drops a key whose value is null, so a Setup with no name yields no pa_name entry,
	 * and the JSON-based save then leaves that stored key unchanged.
	 */
	public JSONObject getJSON(Setup setup) throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put(pa_name, setup.getName());
		result.put(pa_tier0, setup.getTier0());
		result.put(pa_tier1, setup.getTier1());
		result.put(pa_tier2, setup.getTier2());
		result.put(pa_tier3, setup.getTier3());
		result.put(pa_tier4, setup.getTier4());
		result.put(pa_country, setup.getCountry());
		result.put(pa_phonecode, setup.getPhoneCode());
		result.put(pa_year, setup.getYear());
		result.put(pa_pPoint, Integer.toString(setup.getPropPoint()));
		result.put(pa_pCardNo, Integer.toString(setup.getPropCardNo()));
		result.put(pa_pPhone, Integer.toString(setup.getPropPhone()));
		result.put(pa_pEmail, Integer.toString(setup.getPropEmail()));
		result.put(pa_pAddress, Integer.toString(setup.getPropAddress()));
		result.put(pa_pOption1, Integer.toString(setup.getPropOption1()));
		result.put(pa_pOption2, Integer.toString(setup.getPropOption2()));
		result.put(pa_pOption3, Integer.toString(setup.getPropOption3()));
		result.put(pa_lOption1, setup.getListOption1());
		result.put(pa_lOption2, setup.getListOption2());
		result.put(pa_lOption3, setup.getListOption3());
		result.put(pa_pDOB, Integer.toString(setup.getPropDOB()));
		result.put(pa_pExpiry, Integer.toString(setup.getPropExpiry()));
		result.put(pa_pCountry, Integer.toString(setup.getPropCountry()));
		result.put(pa_pGender, Integer.toString(setup.getPropGender()));
		result.put(pa_pRedeemItem, setup.getRedeemItemConfig());
		
		return result;
	}
}
