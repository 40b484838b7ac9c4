package com.welnetia.sdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the shared custom name table (category, department, price, rating, set and modifier
 * names). An id below 0 marks a name that has not been stored yet; NameDataSource gives it an id
 * when it is added. The JSON keys match the ones Remote uses for the same rows.
 */
public class Name extends AbstractJSON {
	long id;
	String name;
	int order;
	String others;
	/**
	 * Free slot for the UI, for example a selection mark; it is never stored or exported.
	 */
	Object tag;

	public Name() {
		super();
		this.id = -1;
	}

	public Name(String name) {
		this();
		this.name = name;
	}

	public Name(long id, String name, int order, String others) {
		super();
		this.id = id;
		this.name = name;
		this.order = order;
		this.others = others;
	}

	/**
	 * Fields are set by fromJSON, called from the AbstractJSON constructor.
	 */
	public Name(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Drops a leading "+" and trims, the same rule as OrderDetail.getCleanPriceName(); for example
	 * "+ Large" becomes "Large". A null name gives an empty string.
	 */
	public static String cleanPriceName(String priceName) {
		if (priceName == null)
			return "";
		if (priceName.startsWith("+"))
			return priceName.substring(1).trim();
		return priceName.trim();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(Dish.KEY.ID, id);
		json.put(Dish.KEY.NAME, name);
		json.put(Dish.KEY.ORDER, order);
		if (others != null)
			json.put(Dish.KEY.OTHER, others);
		return json;
	}

	/**
	 * A missing id reads as -1 (not stored yet); a missing name, order or other leaves null, 0 and
	 * null.
	 */
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		id = json.optLong(Dish.KEY.ID, -1);
		name = json.has(Dish.KEY.NAME) && !json.isNull(Dish.KEY.NAME) ? json.getString(Dish.KEY.NAME) : null;
		order = json.optInt(Dish.KEY.ORDER, 0);
		others = json.has(Dish.KEY.OTHER) && !json.isNull(Dish.KEY.OTHER) ? json.getString(Dish.KEY.OTHER) : null;
	}
}
