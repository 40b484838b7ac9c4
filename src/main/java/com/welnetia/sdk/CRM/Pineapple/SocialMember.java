/*
 * Represents a member identified through a social login, with an id, a source, a name and an
 * email, and fits it to the AbstractJSONMember contract. fromJSON and toJSON map these fields to
 * objectId, type, name and email, and toJSON also writes a fixed provider value. The print and
 * info methods build display text from the same fields, and the bill hooks ask for no bill action.
 */
package com.welnetia.sdk.CRM.Pineapple;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMember extends AbstractJSONMember {
	static final String TAG = "SocialMember";
	/**
	 * Fields start as empty strings, so the print and info methods can run on a member built with
	 * the no-argument constructor.
	 */
	private String email = "";
	private String name = "";
	private String id = "";
	private String source = "";
	
	public SocialMember(JSONObject jObject) throws JSONException {
		fromJSON(jObject);
	}
	public SocialMember() {
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	

	@Override
	public String getProvider() {
		return "SocialLogin";
	}

	@Override
	public boolean needClosedBill(DishManager mManager, Order mOrder) {
		return false;
	}

	@Override
	public boolean needReopenedBill(DishManager mManager, Order mOrder) {
		return false;
	}

	@Override
	public String closedBill(DishManager mManager, Order mOrder) {
		return null;
	}

	@Override
	public String reopenedBill(DishManager mManager, Order mOrder) {
		return null;
	}

	@Override
	public String printEnquiryInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(source.toUpperCase()+"\n");
		// Stamps the current time in day-month-year hour:minute form, using the default locale for
		// the month name.
		sb.append("\nDate : "+ (new SimpleDateFormat("dd-MMM-yyyy HH:mm")).format(new Date()));
		sb.append("\n==============================");
		sb.append("\nName : "+getName());
		if(!TextUtils.isEmpty(getEmail()))
		{
			sb.append("\nEmail : "+getEmail());
		}
		sb.append("\n==============================");
		return sb.toString();
	}

	@Override
	public String printReceiptInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n"+source.toUpperCase());
		sb.append("\nName : "+getName());
		if(!TextUtils.isEmpty(getEmail()))
		{
			sb.append("\nEmail : "+getEmail());
		}
		return sb.toString();
	}

	@Override
	public String getMemberInfo() {
		return getSource()+": "+ getName();
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.put("name",getName());
		jObject.put("objectId",id);
		jObject.put("type", source);
		jObject.put("email", email);
		jObject.put("provider","SocialLogin");
		return jObject;
	}

	@Override
	public void fromJSON(JSONObject jObject) throws JSONException {
		id = jObject.optString("objectId", "");
		// A missing type falls back to SocialLogin, so the print headers then read SOCIALLOGIN;
		// the provider key that toJSON writes is never read back here.
		source = jObject.optString("type", "SocialLogin");
		email = jObject.optString("email", "");
		name = jObject.optString("name", "");
	}
}
