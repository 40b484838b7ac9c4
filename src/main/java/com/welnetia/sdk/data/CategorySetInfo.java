package com.welnetia.sdk.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of a set meal or promotion as kept in a UsageDish's "cat_set_meal" array: the
 * category (its name id, stored by Category) with the name shown for it, its sort position and
 * how many dishes may be picked from it. A max of 0 means no upper limit.
 */
public class CategorySetInfo extends Category {
	String name;
	int sort;
	int min;
	int max;

	public CategorySetInfo(long id) {
		super(id);
	}

	CategorySetInfo(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Keeps the order of the array; a null array gives an empty list.
	 */
	public static List<CategorySetInfo> JSONArrayToCategorySetMeal(JSONArray array) throws JSONException {
		List<CategorySetInfo> list = new ArrayList<CategorySetInfo>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(new CategorySetInfo(array.getJSONObject(i)));
			}
		}
		return list;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put(Dish.KEY.NAME, name);
		json.put(Dish.KEY.ORDER, sort);
		json.put(Dish.KEY.MIN, min);
		json.put(Dish.KEY.MAX, max);
		return json;
	}

	/**
	 * The category id is required, as for Category; a missing name, sort, min or max reads as null
	 * or 0.
	 */
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		name = json.has(Dish.KEY.NAME) && !json.isNull(Dish.KEY.NAME) ? json.getString(Dish.KEY.NAME) : null;
		sort = json.optInt(Dish.KEY.ORDER, 0);
		min = json.optInt(Dish.KEY.MIN, 0);
		max = json.optInt(Dish.KEY.MAX, 0);
	}
}
