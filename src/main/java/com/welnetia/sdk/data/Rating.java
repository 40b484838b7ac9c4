/*
 * Holds one named star rating, made of a name id, a value, a star count and a step size, and
 * converts it to two JSON shapes. toJSON and fromJSON use an internal form keyed by the numeric
 * name id. export and importFromJSON use a portable form keyed by the printable name. On import,
 * the name text is resolved back to an id through a RatingName store, and a new Name is registered
 * there when none matches.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RatingBar;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.storage.name.RatingName;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends AbstractJSON {
	long 	nameId;
	int 	maxStars;
	double 	stepSize; //0.5
	double 	rating;

	public Rating(JSONObject json) throws JSONException {
		super(json);
	}

	public Rating(long rName, int maxStars, double stepSize, double rating) {
		this.nameId = rName;
		
		this.maxStars = maxStars;
		this.stepSize = stepSize;
		this.rating = rating;
	}
	
	/**
	 * Defaults to five stars in half-star steps, so a value such as 3.5 lands exactly on a step.
	 */
	public Rating(long rName, double rating) {
		this.nameId = rName;
		
		this.maxStars = 5;
		this.stepSize = 0.5;
		this.rating = rating;
	}
	
	/**
	 * Takes the bar's star count, step size and current rating at call time; the float values
	 * widen to double, and later changes to the bar are not reflected.
	 */
	public Rating(long rName, RatingBar rating) {
		this.nameId = rName;
		
		this.maxStars = rating.getNumStars();
		this.stepSize = rating.getStepSize();
		this.rating   = rating.getRating();		
	}
	
	public long getNameId() {
		return nameId;
	}

	public void setNameId(long nameId) {
		this.nameId = nameId;
	}
	
	public int getMaxStars() {
		return maxStars;
	}

	public void setMaxStars(int maxStars) {
		this.maxStars = maxStars;
	}

	public double getStepSize() {
		return stepSize;
	}

	public void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}


	@Override
	public JSONObject toJSON() throws JSONException {
		// Internal form: fromJSON reads back exactly these four keys, and its getters throw
		// JSONException if any of them is missing.
		JSONObject json = new JSONObject();
		json.put("rating_name", nameId);
		json.put("rating_val", rating);
		json.put("rating_max", maxStars);
		json.put("rating_step", stepSize);
		
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		nameId = json.getLong("rating_name");
		rating = json.getDouble("rating_val");
		maxStars = json.getInt("rating_max");
		stepSize = json.getDouble("rating_step");
	}

	/*****
	 * Imports an exported rating, registering its name if it is not known yet
	 *****/
	public static Rating importFromJSON(RatingName base, JSONObject json) throws Exception {
		// Reads the export format, where the rating is identified by name text, not by id; an
		// empty or absent name is rejected before any lookup.
		String s = json.optString("name");
		if ( TextUtils.isEmpty(s) ) {
			throw new Exception("Rating name is empty!");
		}
		
		// When base has no entry for this text, a new Name is added, so the returned rating always
		// carries an id that exists in base.
		Name n = base.findId(s);
		if ( n == null ) {
			n = new Name(s);
			base.add( n , true, true );
		}

		double cnt = json.getDouble("value");
		double max = json.getDouble("rating_max");
		double step = json.getDouble("rating_step");

		// rating_max is truncated by the int cast, so 5.9 becomes 5; a missing value, rating_max
		// or rating_step makes getDouble throw JSONException.
		return new Rating(n.getId(), (int) max, step, cnt);
	}

	@Override
	public JSONObject export(Context c) throws JSONException {
		// Portable form: the id is swapped for its printable name from the shared DishManager, and
		// the value goes under "value" instead of "rating_val", which is the key importFromJSON
		// reads.
		DishManager _dm = DishManager.getInstance();
		JSONObject jobj = new JSONObject();
		jobj.put("name", _dm.ratingName.getPrintableName(nameId));
		jobj.put("value", rating);
		jobj.put("rating_max", maxStars);
		jobj.put("rating_step", stepSize);
		
		return jobj;
	}
	
}
