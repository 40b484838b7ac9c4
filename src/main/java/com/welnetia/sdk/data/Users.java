/*
 * Holds a list of User records and converts it to and from a JSON object whose "users" array has
 * one entry per user. That text is persisted through PrefManager. Lookups by ID, Telegram chat ID
 * and name compare case-insensitively, skip users whose value is empty, and return the first match
 * or null.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Users extends AbstractJSON {

	public interface KEY {
		String USERS = "users";
	}
	
	List<User> lUser;
	
	public Users() {
		lUser = new ArrayList<User>();
	}
	
	public Users(Context context) {
		lUser = new ArrayList<User>();
		load(context);
	}
	
	public Users(JSONObject jo) throws JSONException {
		super(jo);
	}

	public User findId(String id) {
		if ( lUser == null ) {
			return null;
		}
		
		for( User u : lUser ) {
			String userID = u.getUserID(true);
			if (!TextUtils.isEmpty(userID) && userID.compareToIgnoreCase(id) == 0)
				return u;
		}
		
		return null;
	}

	public User findTelegramId(String id) {
		if (lUser == null)
			return null;
		
		for (User u : lUser) {
			String telegramId = u.getUserTelegramChatID();
			if (!TextUtils.isEmpty(telegramId) && telegramId.compareToIgnoreCase(id) == 0)
				return u;
		}
		
		return null;
	}
	
	public User find(String userName) {
		if ( lUser == null ) {
			return null;
		}
		
		for( User u : lUser ) {
			String name = u.getUserName();
			if (!TextUtils.isEmpty(name) && name.compareToIgnoreCase(userName) == 0)
				return u;
		}
		return null;
	}
	
	public boolean isEmpty() {
		return lUser == null || lUser.isEmpty();
	}
	
	public boolean save(Context ctx) {
		// Stores the text from toString() and returns PrefManager's result.
		return PrefManager.setUserList(ctx, toString());
	}
	
	public void load(Context ctx) {
		String s = PrefManager.getUserList(ctx);
		// An empty stored value clears the list, while text that is not valid JSON leaves the list
		// as it was.
		if ( ! TextUtils.isEmpty(s) ) {
			try {
				fromJSON(new JSONObject(s));
			} catch (JSONException e) {}
		} else {
			lUser.clear();
		}
	}
	
	/**
	 * Returns the live list, so changes made by callers alter this object's contents.
	 */
	public List<User> listAll() {
		return lUser;
	}
	
	/**
	 * Builds a new list of the users without the admin flag; listAdmin below keeps the opposite
	 * set.
	 */
	public List<User> listUser() {
		List<User> lu = new ArrayList<User>();
		for (User u: lUser) {
			if ( !u.admin)
				lu.add(u);
		}
		return lu;
	}
	
	public List<User> listAdmin() {
		List<User> lu = new ArrayList<User>();
		for (User u: lUser) {
			if ( u.admin)
				lu.add(u);
		}
		return lu;		
	}
	
	public void add(User u) {
		lUser.add(u);
	}
	
	public void clear() {
		lUser.clear();
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONArray users = new JSONArray();
		if ( lUser != null ) {
			for ( User u : lUser ) {
				users.put(u.toJSON());
			}
		}
		
		JSONObject json = new JSONObject();
		json.put(KEY.USERS, users);
		
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// Creates the list if it is absent, otherwise clears it, so each call replaces the whole
		// contents rather than appending.
		if ( lUser == null ) {
			lUser = new ArrayList<User>();
		} else {
			lUser.clear();
		}
		
		JSONArray users = json.optJSONArray(KEY.USERS);
		// A missing "users" key leaves the list empty.
		if ( users != null) {
			for( int i = 0; i<users.length(); i++) {
				lUser.add(new User(users.getJSONObject(i)));
			}
		}
	}

		
}
