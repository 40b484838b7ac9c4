/*
 * Holds one Pineapple setup in memory: a name, country, phone code and year, five tier strings,
 * integer prop settings, three list options, a redeem-item string, and session and owner data. Its
 * only logic is the fallback for empty values in the tier getters and the owner choice in
 * getOwner. Pref fills it from preferences in getSetup and reads it back in saveSetup and getJSON.
 */
package com.welnetia.sdk.CRM.Pineapple;

import android.text.TextUtils;

public class Setup {

	/**
	 * Session, owner and shortName change only through setSession and setOwner; Pref's Setup-based
	 * save and getJSON never read them.
	 */
	private String session = null; 
	private String owner = null;
	private String shortName = null;
	private String name = null;
	private String country = null;
	private String phoneCode = null;
	private String year = null;
	private String tier1 = null;
	private String tier2 = null;
	private String tier3 = null;
	private String tier4 = null;
	private String tier0 = null;
	/**
	 * These initial values matter only for a Setup built directly, because getSetup overwrites
	 * every one. For example, propPoint starts at 0 here but reads back as 1 from empty
	 * preferences.
	 */
	private int propPoint = 0;
	private int propCardNo = 1;
	private int propPhone = 1;
	private int propEmail = 1;
	private int propAddress = 0;

	private int propOption1 = 0;
	private int propOption2 = 0;
	private int propOption3 = 0;
	/**
	 * These strings start as null, so their getters return null until set; Pref turns a null into
	 * a removed preference or a missing JSON key.
	 */
	private String listOption1 = null;
	private String listOption2 = null;
	private String listOption3 = null;
	private int propDOB = 1;
	private int propExpiry = 1;
	private int propCountry = 1;
	private int propGender = 1;
	private String redeemItemConfig = null;

	public int getPropPoint() {
		return propPoint;
	}

	public void setPropPoint(int propPoint) {
		this.propPoint = propPoint;
	}

	public int getPropCardNo() {
		return propCardNo;
	}

	public void setPropCardNo(int propCardNo) {
		this.propCardNo = propCardNo;
	}

	public int getPropPhone() {
		return propPhone;
	}

	public void setPropPhone(int propPhone) {
		this.propPhone = propPhone;
	}

	public int getPropEmail() {
		return propEmail;
	}

	public void setPropEmail(int propEmail) {
		this.propEmail = propEmail;
	}

	public void setPropAddress(int propAddress) {
		this.propAddress = propAddress;
	}

	public int getPropAddress() {
		return propAddress;
	}

	public int getPropOption1() {
		return propOption1;
	}

	public void setPropOption1(int propOption1) {
		this.propOption1 = propOption1;
	}

	public int getPropOption2() {
		return propOption2;
	}

	public void setPropOption2(int propOption2) {
		this.propOption2 = propOption2;
	}

	public int getPropOption3() {
		return propOption3;
	}

	public void setPropOption3(int propOption3) {
		this.propOption3 = propOption3;
	}

	public String getListOption1() {
		return listOption1;
	}

	public void setListOption1(String listOption1) {
		this.listOption1 = listOption1;
	}

	public String getListOption2() {
		return listOption2;
	}

	public void setListOption2(String listOption2) {
		this.listOption2 = listOption2;
	}

	public String getListOption3() {
		return listOption3;
	}

	public void setListOption3(String listOption3) {
		this.listOption3 = listOption3;
	}

	public int getPropDOB() {
		return propDOB;
	}

	public void setPropDOB(int propDOB) {
		this.propDOB = propDOB;
	}

	public int getPropExpiry() {
		return propExpiry;
	}

	public void setPropExpiry(int propExpiry) {
		this.propExpiry = propExpiry;
	}

	public int getPropCountry() {
		return propCountry;
	}

	public void setPropCountry(int propCountry) {
		this.propCountry = propCountry;
	}

	public int getPropGender() {
		return propGender;
	}

	public void setPropGender(int propGender) {
		this.propGender = propGender;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public void setPhoneCode(String string) {
		this.phoneCode = string;
	}

	/**
	 * TextUtils.isEmpty is true for both null and "", so an unset or blank tier comes back as
	 * ";0;0" and never as null; the stored field itself stays unchanged.
	 */
	public String getTier1() {
		if(TextUtils.isEmpty(tier1))
			return ";0;0";
		return tier1;
	}

	public void setTier1(String tier1) {
		this.tier1 = tier1;
	}

	public String getTier2() {
		if(TextUtils.isEmpty(tier2)) 
			return ";0;0";
		return tier2;
	}

	public void setTier2(String tier2) {
		this.tier2 = tier2;
	}

	public String getTier3() {
		if(TextUtils.isEmpty(tier3)) 
			return ";0;0";
		return tier3;
	}

	public void setTier3(String tier3) {
		this.tier3 = tier3;
	}

	public String getTier4() {
		if(TextUtils.isEmpty(tier4)) 
			return ";0;0";
		return tier4;
	}

	public void setTier4(String tier4) {
		this.tier4 = tier4;
	}

	public String getTier0() {
		if(TextUtils.isEmpty(tier0)) 
			return ";0;0";
		return tier0;
	}

	public void setTier0(String tier0) {
		this.tier0 = tier0;
	}

	public String getRedeemItemConfig() {
		return redeemItemConfig;
	}

	public void setRedeemItemConfig(String redeemItemConfig) {
		this.redeemItemConfig = redeemItemConfig;
	}

	// returns the short name when swap is set and a short name exists, otherwise the owner id
	public String getOwner(boolean swap) {
		// With shortName "AB", getOwner(true) gives "AB" and getOwner(false) gives the owner id;
		// with shortName null or "", both calls give the owner id.
		if((swap) && (!TextUtils.isEmpty(shortName))) 
			return shortName;
		return owner;
	}
    public String getShortName() {
        return shortName;
    }

	/**
	 * Both parts are replaced together, so updating the owner id alone needs the current short
	 * name passed back in.
	 */
	public void setOwner(String owner,String shortname) {
		this.owner = owner;
		this.shortName = shortname;
	}
    
    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
