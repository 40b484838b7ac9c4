/*
 * Stores and loads the loyalty connection settings in the app's default SharedPreferences, under
 * the keys listed in PREF_NAMES. saveSetup writes every Setup field as a string. getSetup rebuilds
 * a Setup and substitutes built-in defaults for keys that were never saved. clearSetup deletes
 * only those keys. The timeout is written as text and parsed back by Setup.setTimeout.
 */
package com.welnetia.sdk.CRM.Cedele;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Pref
{
	final static String cedele_loyalty_link = "cedele_loyalty_link"; //website link

	final static String cedele_loyalty_username = "cedele_loyalty_username";
	final static String cedele_loyalty_password = "cedele_loyalty_password";
	final static String cedele_loyalty_database="cedele_loyalty_database";
	final static String cedele_loyalty_enquirycode="cedele_loyalty_enquirycode";
	final static String cedele_loyalty_outletcode="cedele_loyalty_outletcode";
	final static String cedele_loyalty_posid="cedele_loyalty_posid";
	final static String cedele_loyalty_timeout="cedele_loyalty_timeout";
	//相关的一些选项
	final static String cedele_loyalty_option="cedele_loyalty_option";
	
	/**
	 * Options are key:value pairs separated by semicolons. Extra spaces do no harm because
	 * Setup.findOption trims both key and value, so paymentVoucherCashName yields "Loyalty
	 * Voucher".
	 */
	public final static String DEFAULT_OPTION =  "regEmail:1; " +
			"viewEmail:0; " +
			"viewPhone:0; " +
			"renewalMsg:Customize Renewal Message; "+
			"regMsg:Customize Registration Message; "+
			"regItemCode:0; " +
			"renewalItemCode:0; " +
			"paymentRedeemName:Redeem Points; "+
			"paymentVoucherCashName: Loyalty Voucher;"+
			" defaultItemCategoryCode: 5pct" ;
	
	/**
	 * Lists every key that saveSetup writes, and clearSetup removes exactly these. A new
	 * preference must be added here as well.
	 */
	public final static String[] PREF_NAMES=new String[]{
		cedele_loyalty_link,
		cedele_loyalty_username,
		cedele_loyalty_password,		
		cedele_loyalty_database,
		cedele_loyalty_enquirycode,		
		cedele_loyalty_outletcode,
		cedele_loyalty_posid,
		cedele_loyalty_timeout,
		cedele_loyalty_option		
	};
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes what clearSetup
	 * removes.
	 */
	public static String[] getPrefNames(){
		return PREF_NAMES;
	}
	
	private Activity activity=null;
	public Pref(Activity act){
		this.activity = act;
	}
	
	/**
	 * commit writes synchronously and blocks until it finishes. Keys outside PREF_NAMES are left
	 * alone.
	 */
	public static void clearSetup(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		for (String s: PREF_NAMES){
			if (pref.contains(s)){
				editor.remove(s);
			}
		}
		
		editor.commit();
	}
	
	public void saveSetup(Setup setup){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(cedele_loyalty_link, setup.getLink());
		editor.putString(cedele_loyalty_username, setup.getUserName());
		editor.putString(cedele_loyalty_password, setup.getPassword());
		editor.putString(Pref.cedele_loyalty_database, setup.getDatabase());
		editor.putString(Pref.cedele_loyalty_enquirycode, setup.getEnquiryCode());
		editor.putString(Pref.cedele_loyalty_outletcode, setup.getOutletCode());
		editor.putString(Pref.cedele_loyalty_posid, setup.getPosID());		
		// The timeout is stored as a string so that getSetup can read it with getString and parse
		// it.
		editor.putString(Pref.cedele_loyalty_timeout, Integer.toString(setup.getTimeout()));
		editor.putString(Pref.cedele_loyalty_option, setup.getOption());
				
		editor.commit();
	}
	
	public Setup getSetup(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);	
		
		Setup setup = new Setup();		
		
		setup.setLink(pref.getString(Pref.cedele_loyalty_link, "http://uatcrm.ascentis.com.sg/matrixapis/APIsCommandService.asmx"));
		setup.setUserName(pref.getString(Pref.cedele_loyalty_username, "testuser"));
		setup.setPassword(pref.getString(Pref.cedele_loyalty_password, "testpassword"));
		
		setup.setDatabase(pref.getString(Pref.cedele_loyalty_database, "CRMLite"));
		setup.setEnquiryCode(pref.getString(Pref.cedele_loyalty_enquirycode, "POS"));
		setup.setOutletCode(pref.getString(Pref.cedele_loyalty_outletcode, "HQ"));
		setup.setPosID(pref.getString(Pref.cedele_loyalty_posid, "POS0001"));
		
		// A stored value that does not parse leaves Setup's own default of 5000 in place.
		setup.setTimeout(pref.getString(Pref.cedele_loyalty_timeout,"5000"));
		
		// Without a saved option the DEFAULT_OPTION pairs apply, so findOption fallbacks elsewhere
		// matter only when a saved option lacks a key.
		setup.setOption(pref.getString(Pref.cedele_loyalty_option,Pref.DEFAULT_OPTION));
		
		
		return setup;
	}
	
	
}
