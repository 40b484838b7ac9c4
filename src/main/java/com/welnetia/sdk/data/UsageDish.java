/*
 * Models one ordered dish line on top of Usage: the dish id and quantity come from the base
 * record, and everything else (price value, price name id, set type, nested usages and set-meal
 * categories) is packed as a JSON string in the Usage "other" field. The readers parse that string
 * again on every call and fall back to a default (0, null, SET_TYPE_MEAL or an empty string) when
 * it is empty, unparseable or missing the key. The writers parse it, change keys and store it back
 * with setOther, so keys they don't touch survive. Names, prices and the sort key are looked up
 * through the DishManager singleton, and the sort key and price names are cached in fields that
 * setPrice clears.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageDish extends Usage {

	static final String TAG = "UsageDish";
	/**
	 * Arbitrary caller object attached with setTag; it is not written to JSON, so duplicate does
	 * not carry it over.
	 */
	Object obj;
	/**
	 * -123 marks the sort key as not yet computed; getSortId fills it and setPrice resets it.
	 */
	long sortId = -123;
	/**
	 * Cached label for getPriceName with getPriceAnyway false; null means not yet built.
	 */
	String priceName = null;

	/**
	 * Cached label for getPriceName with getPriceAnyway true.
	 */
	String priceNameOriginal = null;

	public UsageDish(long dishId, double qty, String other) {
		super(dishId, qty, 1, other);
	}

	public UsageDish(JSONObject json) throws JSONException {
		super(json);
	}

	public Object getTag() {
		return obj;
	}

	public void setTag(Object obj) {
		this.obj = obj;
	}

	public long getDishId() {
		return getId();
	}

	/**
	 * The key orders lines by the dish's first category, then the dish order, then the price name
	 * order.
	 */
	public long getSortId() {
		try {
			if (sortId == -123) {
				DishManager man = DishManager.getInstance();
				Dish d = man.getDish(getDishId());
				long cat = d.getListCategories().get(0)
						.getSortId();
				long sort = d.getOrder();
				long priceId = getPriceNameId();
				// Example: category sort 3, dish order 12, price name order 2 give 3*10^14 +
				// 12*10^6 + 2 = 300000012000002.
				sortId = cat * 100000000000000L + sort * 1000000L + man.pricesName.findName(priceId).order;
			}
		} catch (Exception e) {
			// Any failure, such as a missing dish, no category or an unknown price name, returns 0
			// without caching it, so the key is computed again on the next call.
			return 0;
		}
		return sortId;
	}

	public double getQty() {
		return getValue();
	}

	public String getDishName() {
		try {
			Dish d = DishManager.getInstance().getDish(getDishId());
			if (d != null)
				return d.getName();
		} catch (Exception e) {
			DishManager.eventError(TAG, "getDishName has encountered " + e.getClass().toString()
					+ ": " + e.getMessage());
		}
		return "";
	}

	public String getDishDesc() {
		try {
			Dish d = DishManager.getInstance().getDish(getDishId());
			if (d != null)
				return d.getDescriptionOnly();
		} catch (Exception e) {
			DishManager.eventError(TAG, "getDishName has encountered " + e.getClass().toString()
					+ ": " + e.getMessage());
		}
		return "";
	}

	/**
	 * online id = dishId * 10+ pricenameidlist index
	 */
	public long getOnlineIndex() {
		// Fallback when the dish or its matching price is not found: the index part is 0, so dish
		// 57 gives 570.
		long id = getDishId() * 10;
		try {
			DishManager manager = DishManager.getInstance();
			long dishId = getDishId();
			long priceNameId = getPriceNameId();
			Dish dish = manager.getDish(dishId);
			if (dish != null) {
				List<Price> prices = dish.getListPrices();
				for (int i = 0; i < prices.size(); i++) {
					if (prices.get(i).getNameId() == priceNameId) {
						// The index of the price whose name id matches is added, so dish 57 with
						// the match at position 2 gives 572.
						return dishId * 10 + i;
					}
				}
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "getOnlineIndex has encountered " + e.getClass().toString()
					+ ": " + e.getMessage());
		}
		return id;
	}

	public double getOriginalPrice() {
		return getPrice(true);
	}

	public double getPrice() {
		return getPrice(false);
	}

	/**
	 * Returns 0 for a quantity of one or more unless getPriceAnyway is set;
	 * falls back to the stored price value when the price name is not found
	 * in the dish.
	 */
	private double getPrice(boolean getPriceAnyway) {
		double v = 0;
		if (!getPriceAnyway) {
			if (getQty() >= 1)
				return 0;
		}
		// With no "other" JSON there is no stored price to fall back on.
		if (TextUtils.isEmpty(getOther()))
			return 0;
		long priceId = -1;
		try {
			JSONObject json = new JSONObject(getOther());
			// The stored value is read first so it becomes the fallback if the dish has no price
			// with a matching name id; if parsing fails here, v stays 0.
			v = json.getDouble("prices_value");
			Dish d = DishManager.getInstance().getDish(getDishId());
			if (d != null) {
				priceId = getPriceNameId();
				List<Price> list = d.getListPrices();
				for (Price p : list) {
					if (p.getNameId() == priceId)
						return p.value;
				}
			}
		} catch (Exception e) {
			DishManager.eventInfo(TAG, "getPrice (" + getPriceAnyway + ") encountered "
					+ e.getClass().getName() + " :" + e.getMessage());
		}
		// Reached only on the fallback path; in debug mode it goes to the manager's event log,
		// otherwise to logcat.
		if (PrefManager.isDebug()) {
			DishManager.eventInfo(TAG, "getPrice (" + getPriceAnyway
					+ ") the price id not found and revert back to price value (" + priceId + ")");
			DishManager.eventInfo(TAG, toString());
		} else {
			Log.d(TAG, "getPrice (" + getPriceAnyway
					+ ") the price id not found and revert back to price value (" + priceId + ")");
			Log.d(TAG, toString());
		}
		return v;
	}

	/**
	 * The two names are cached separately and are reset only by setPrice, which clears both.
	 */
	public String getPriceName(DishManager man, boolean getPriceAnyway) {
		if (getPriceAnyway) {
			if (priceNameOriginal == null) {
				long priceId = getPriceNameId();
				// A non-positive id skips the lookup and falls through to the formatted price.
				if (priceId > 0)
					priceNameOriginal = man.pricesName.getPrintableName(priceId);
				if (TextUtils.isEmpty(priceNameOriginal))
					priceNameOriginal = man.formatPrice(getOriginalPrice(), false);
			}
			return priceNameOriginal;
		} else {
			if (priceName == null) {
				long priceId = getPriceNameId();
				// The non-original label is prefixed with "+", so a printable name "Large" becomes
				// "+Large".
				if (priceId > 0 && !TextUtils.isEmpty(man.pricesName.getPrintableName(priceId)))
					priceName = "+" + man.pricesName.getPrintableName(priceId);
				if (TextUtils.isEmpty(priceName))
					priceName = man.formatPrice(getOriginalPrice(), false);
			}
			return priceName;
		}
	}

	/**
	 * Reads "prices_name" from the other JSON; 0 means empty, unparseable or absent, which
	 * getPriceName treats as no name.
	 */
	public long getPriceNameId() {
		if (TextUtils.isEmpty(getOther()))
			return 0;
		try {
			JSONObject json = new JSONObject(getOther());
			if (json.has("prices_name")) {
				long id = json.getLong("prices_name");
				return id;
			}
		} catch (Exception e) {
			Log.d(TAG, "getPriceNameId encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return 0;
	}

	public static final int SET_TYPE_MEAL = 0;
	public static final int SET_TYPE_ITEM = 1;
	public static final int SET_TYPE_FILTER_ITEM = 2;

	public int getSetType() {
		try {
			if (!TextUtils.isEmpty(getOther())) {
				JSONObject json = new JSONObject(getOther());
				// A missing "set_type" key also yields SET_TYPE_MEAL.
				return json.optInt("set_type", SET_TYPE_MEAL);
			}
		} catch (Exception e) {
			Log.d(TAG, "getSetType encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return SET_TYPE_MEAL;
	}

	/**
	 * Returns null, not an empty list, when there are no nested usages, since addUsages drops the
	 * key for an empty list.
	 */
	public List<Usage> getUsage() {
		try {
			if (!TextUtils.isEmpty(getOther())) {
				JSONObject json = new JSONObject(getOther());
				if (json.has("usage")) {
					return Usage.JSONArrayToUsages(json.getJSONArray("usage"));
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getUsage encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return null;
	}

	public void addCategory(long catId, String name, int sort, int min,
			int maxSelection) {
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			// An entry with the same category id is removed first, so the call replaces it instead
			// of adding a duplicate; the new entry goes to the end of the list.
			List<CategorySetInfo> list = listCategorySetMeal(json);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					CategorySetInfo info = list.get(i);
					if (info.getId() == catId) {
						list.remove(i);
						break;
					}
				}
			} else {
				list = new ArrayList<CategorySetInfo>();
			}
			CategorySetInfo info = new CategorySetInfo(catId);
			info.setName(name);
			info.setMin(min);
			info.setMax(maxSelection);
			info.setSort(sort);
			list.add(info);
			addCategory(list, json);
			// Nothing is saved unless every step before succeeds; any exception leaves "other"
			// unchanged.
			setOther(json.toString());
		} catch (Exception e) {
			Log.d(TAG, "addCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
	}

	public boolean updateCategory(long catId, String name, int sort, int min,
			int maxSelection) {
		try {
			// Returns false without a stored list or a matching id; unlike addCategory it never
			// creates an entry.
			if (TextUtils.isEmpty(getOther()))
				return false;
			JSONObject json = new JSONObject(getOther());
			List<CategorySetInfo> list = listCategorySetMeal(json);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					CategorySetInfo info = list.get(i);
					if (info.getId() == catId) {
						// The entry is rewritten with the given min, max, name and sort.
						if (min != info.getMin() || maxSelection != info.getMax()) {
							info.setMin(min);
							info.setMax(maxSelection);
						}
						info.setSort(sort);
						info.setName(name);
						addCategory(list, json);
						setOther(json.toString());
						return true;
					}
				}

			}
		} catch (Exception e) {
			Log.d(TAG, "getCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return false;
	}

	public void removeCategory(long catId) {
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			// Each entry whose id matches is removed, and the remaining list is written back.
			List<CategorySetInfo> list = listCategorySetMeal(json);
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					CategorySetInfo info = list.get(i);
					if (info.getId() == catId) {
						list.remove(i);
						addCategory(list, json);
						setOther(json.toString());
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "getCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
	}

	public CategorySetInfo getCategory(long catId) {
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			List<CategorySetInfo> list = listCategorySetMeal(json);
			// With a stored list, an unknown id returns null; the default below is used only when
			// the list is absent or reading fails.
			if (list != null) {
				for (CategorySetInfo info : list) {
					if (info.getId() == catId) {
						return info;
					}
				}
				return null;
			}
		} catch (Exception e) {
			Log.d(TAG, "getCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		// Default for a line with no category data: a new entry for the id with a maximum
		// selection of 0.
		CategorySetInfo info = new CategorySetInfo(catId);
		info.setMax(0);
		return info;
	}

	/**
	 * True only when the id appears in the stored "cat_set_meal" list.
	 */
	public boolean isPromotionCategory(long catId) {
		try {
			if (TextUtils.isEmpty(getOther()))
				return false;
			JSONObject json = new JSONObject(getOther());
			List<CategorySetInfo> list = listCategorySetMeal(json);
			if (list != null) {
				for (CategorySetInfo info : list) {
					if (info.getId() == catId) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "isPromotionCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return false;
	}

	public List<CategorySetInfo> listCategory() {
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			List<CategorySetInfo> list = listCategorySetMeal(json);
			return list;
		} catch (Exception e) {
			Log.d(TAG, "getCategory encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return null;
	}

	public void setPrice(int setType, double value, long priceNameId,
			List<Usage> list) {
		// The cached names and sort key are cleared.
		priceName = null;
		priceNameOriginal = null;
		sortId = -123;
		// The set type, price value and price name id are overwritten, while other keys such as
		// "cat_set_meal" are kept.
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			json.put("set_type", setType);
			json.put("prices_value", value);
			json.put("prices_name", priceNameId);
			addUsages(list, json);
			setOther(json.toString());
		} catch (Exception e) {
			Log.d(TAG, "setPrice encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
	}

	public void updateUsage(List<Usage> list) {
		try {
			JSONObject json;
			if (TextUtils.isEmpty(getOther())) {
				json = new JSONObject();
			} else {
				json = new JSONObject(getOther());
			}
			addUsages(list, json);
			setOther(json.toString());
		} catch (Exception e) {
			Log.d(TAG, "updatePrice encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
	}

	private void addUsages(List<Usage> list, JSONObject json)
			throws JSONException {
		// A null or empty list removes "usage", so getUsage then returns null.
		if (list != null) {
			JSONArray array = new JSONArray();
			for (Usage u : list) {
				array.put(u.toJSON());
			}
			if (array.length() == 0) {
				json.remove("usage");
			} else
				json.put("usage", array);
		} else {
			json.remove("usage");
		}
	}

	public void addCategory(List<CategorySetInfo> list, JSONObject json)
			throws JSONException {
		// The key is always written, so a null or emptied list leaves "cat_set_meal" present with
		// an empty array.
		JSONArray array = new JSONArray();
		if (list != null) {
			for (CategorySetInfo info : list) {
				array.put(info.toJSON());
			}
		}
		json.put("cat_set_meal", array);
	}

	public List<CategorySetInfo> listCategorySetMeal(JSONObject json)
			throws JSONException {
		// Catches its own failures, so callers see null for a null object, a missing key or a
		// malformed array alike.
		try {
			if (json == null)
				return null;
			if (json.has("cat_set_meal")) {
				return CategorySetInfo.JSONArrayToCategorySetMeal(json
						.getJSONArray("cat_set_meal"));
			}
		} catch (Exception e) {
			Log.d(TAG, "listCategorySetMeal encountered " + e.getClass().getName() + " :" + e.getMessage());
		}
		return null;
	}

	@Override
	public UsageDish duplicate() {
		try {
			// Rebuilt from JSON, so the copy starts with no tag, no cached names and an uncomputed
			// sort key.
			return new UsageDish(toJSON());
		} catch (Exception e) {
			return null;
		}
	}

}
