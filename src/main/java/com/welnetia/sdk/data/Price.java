/*
 * Holds one price of a dish, a price-name id plus a value, along with a mixed list of usages
 * covering inventory, dish and dish-group entries. The usage setters each replace only their own
 * kind of entry and leave the other kinds in place, while getUsages filters the list by kind and
 * can expand a dish-group entry into the dish usages stored on that group's name. toJSON and
 * fromJSON round-trip the internal form under the keys prices_name, prices_value and usage. export
 * writes a readable form that uses the printable price name, and importFrom reads that form back,
 * registering any price name it does not already know.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Price extends AbstractJSON {
	long nameId;
	Double value;

	/**
	 * Stays null until a setter or fromJSON fills it, so every reader checks for null first.
	 */
	List<Usage> lUsages;		// Usages of a price: 0 Inventory, 1 Dish, 2 Dish group
	public Price(JSONObject o) throws JSONException {
		super(o);
	}

	public Price(long priceNameId, Double price) {
		nameId = priceNameId;
		value = price;
	}
	
	static final String TAG = "Price";

	public long getNameId() {
		return nameId;
	}
	
	public void setName(int priceId) {
		this.nameId = priceId;
	}

	public Double getValue() {
		return value;
	}
	public void setValue(Double value) {
		this.value = value;
	}

	/**
	 *
	 * @param usageType	1 Only Inventory, 2 All Usage Dish (dish groups expanded), 3 Usage Dish with dish groups not expanded, otherwise All
	 * @param sort
	 * @return [Dish Usage] + [Usage in Dish Name]
	 */
	public List<Usage> getUsages(int usageType, boolean sort) {
		DishManager dishManager = DishManager.getInstance();
		// Any usageType other than 1, 2 or 3 returns this field's own list rather than a new one,
		// so changes the caller makes to it change the price.
		List<Usage> list = lUsages;
		if (list != null) {
			switch (usageType) {
				case 1:
					list = new ArrayList<Usage>();
					for (Usage usage : lUsages) {
						if (usage.getType() == Usage.TYPE_INVENTORY) {
							list.add(usage);
						}
					}
					break;
				case 2:
				case 3:
					list = new ArrayList<Usage>();
					for (Usage usage : lUsages) {
						// Mode 3 keeps dish-group entries as single entries, while mode 2 sends
						// them on to the expansion below; each kept entry is rebuilt as a
						// UsageDish by a JSON round trip, and an entry that fails to convert is
						// silently dropped.
						if (usage.getType() == Usage.TYPE_DISH || (usageType == 3 && usage.getType() == Usage.TYPE_GROUP_DISH)) {
							try {
								JSONObject o = usage.toJSON();
								UsageDish u = new UsageDish(o);
								list.add(u);
							}
							catch (Exception ex) {
							}
							// Without this, a dish-group entry kept in mode 3 would also be
							// expanded below and appear twice.
							continue;
						}
						/**
						 * For Usage Dish group: get list of Usage from Dish Name
						 */
						if (usage.getType() == Usage.TYPE_GROUP_DISH) {
							try {
								long dishId = usage.getId();
								// The group id is looked up as a dish name, and that name's others
								// string is parsed as a JSON array of dish usages; an unknown id
								// adds nothing, and a parse failure is logged and skipped.
								Name dishName = dishManager.setName.findName(dishId);
								if (dishName != null) {
									String others = dishName.getOthers();
									JSONArray arrayDishUsages = new JSONArray(others);
									List<UsageDish> listDishUsages = Usage.jsonToUsageDish(arrayDishUsages);
									list.addAll(listDishUsages);
								}
							}
							catch (Exception ex) {
								Log.d(TAG, "getUsages has " + ex.getClass().toString() + ":" + ex.getMessage());
							}
						}
					}
					break;
			}
		}
		if (sort) {
			if (list != null) {
				Usage.sort(list); //always sort
			}
		}
		return list;
	}

	/**
	 * Insert All in usage
	 * @param newUsages
	 */
	public void setUsagesInventory(List<Usage> newUsages) {
		if (lUsages != null) {
			// Walks backwards so that removing an element does not shift the indices still to be
			// visited.
			for (int idx = lUsages.size() - 1; idx >= 0; idx--) {
				if (lUsages.get(idx).getType() == Usage.TYPE_INVENTORY) {
					lUsages.remove(idx);
				}
			}
		}
		// A null list therefore clears the inventory entries and adds none.
		if (newUsages == null) {
			return;
		}
		if (lUsages == null) {
			lUsages = new ArrayList<Usage>();
		}
		for (Usage usage : newUsages) {
			lUsages.add(usage);
		}
	}

	private void setUsages(List<Usage> newUsages) {
		lUsages = newUsages;
	}

	public long getUsagesDishGroup() {
		long id = -1;
		if (lUsages != null) {
			// Scans from the end, so if there are several group entries the id of the last one
			// wins; -1 means none was found.
			for (int idx = lUsages.size() - 1; idx >= 0; idx--) {
				Usage usage = lUsages.get(idx);
				if (usage.getType() == Usage.TYPE_GROUP_DISH) {
					id = usage.getId();
					break;
				}
			}
		}
		return id;
	}

	public void setUsagesDishGroup(long id) {
		if (lUsages != null) {
			for (int idx = lUsages.size() - 1; idx >= 0; idx--) {
				Usage usage = lUsages.get(idx);
				if (usage.getType() == Usage.TYPE_DISH || usage.getType() == Usage.TYPE_GROUP_DISH) { // Remove all
					lUsages.remove(idx);
				}
			}
		}
		// An id of zero or less just clears the dish and group entries; otherwise one entry is
		// added with value 0.0 and the literal type 2.
		if (id <= 0) {
			return;
		}
		if (lUsages == null) {
			lUsages = new ArrayList<Usage>();
		}
		Usage usage = new Usage(id, 0.0, 2, null);
		lUsages.add(usage);
	}

	/**
	 * Insert All in usage
	 * @param newUsages
	 */
	public void setUsagesDish(List<Usage> newUsages) {
		// Unlike setUsagesDishGroup, this replaces the dish and group entries with the given list
		// as it is.
		if (lUsages != null) {
			for (int idx = lUsages.size() - 1; idx >= 0; idx--) {
				Usage usage = lUsages.get(idx);
				if (usage.getType() == Usage.TYPE_DISH || usage.getType() == Usage.TYPE_GROUP_DISH) { // Remove all
					lUsages.remove(idx);
				}
			}
		}
		if (newUsages == null) {
			return;
		}
		if (lUsages == null) {
			lUsages = new ArrayList<Usage>();
		}
		for (Usage usage : newUsages) {
			lUsages.add(usage);
		}
	}

	private void JSONArrayToUsages(JSONArray printerArray) throws JSONException {
		if (lUsages == null) {
			lUsages = new ArrayList<Usage>();
		}
		else {
			// A JSON error partway through the array leaves the list holding only the entries read
			// before it.
			lUsages.clear();
		}
		for (int i = 0; i < printerArray.length(); ++i) {
			JSONObject objMenuJSON = printerArray.getJSONObject(i);
			Usage u = new Usage(objMenuJSON);
			lUsages.add(u);
		}
		Usage.sort(lUsages); //always sort
	}

	private void addUsagesToJSON(JSONObject menuJSON) throws JSONException {
		// An empty list drops the key, so fromJSON later clears the usages instead of parsing an
		// empty array.
		if (lUsages == null || lUsages.size() <= 0) {
			menuJSON.remove("usage");
		}
		else {
			JSONArray array = new JSONArray();

			for (AbstractJSON mb : lUsages) {
				array.put(mb.toJSON());
			}
			menuJSON.put("usage", array);
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject menuJSON = new JSONObject();
		menuJSON.put("prices_name", nameId);
		menuJSON.put("prices_value", value);
		addUsagesToJSON(menuJSON);
		return menuJSON;
	}

	@Override
	public void fromJSON(JSONObject menuJSON) throws JSONException {
		// getLong and getDouble throw if either key is missing; when usage is absent, any existing
		// usages are cleared.
		nameId   = menuJSON.getLong("prices_name");
		value  = menuJSON.getDouble("prices_value");
		if (menuJSON.has("usage")) {
			JSONArray printerArray = menuJSON.getJSONArray("usage");
			JSONArrayToUsages(printerArray);
		} else {
			if (lUsages != null) {
				lUsages.clear();
			}
		}
	}

	@Override
	public JSONObject export(Context context) throws JSONException {
		DishManager dishManager = DishManager.getInstance();
		JSONObject menuJSON = new JSONObject();

		// The id is written as a string; a usage that exports null is skipped with a warning, and
		// an exception stops the loop but keeps the entries already gathered.
		menuJSON.put("id", Long.toString(nameId));
		menuJSON.put("name", dishManager.pricesName.getPrintableName(nameId));
		menuJSON.put("value", value);
		if (lUsages != null && lUsages.size() > 0) {
			JSONArray array = new JSONArray();
			try {
				for (AbstractJSON mb : lUsages) {
					JSONObject jo = mb.export(context);
					if (jo != null) {
						array.put(jo);
					}
					else {
						DishManager.eventWarning(TAG, "Missing values while export usage: " + mb.toString());
					}
				}
			}
			catch (Exception ex) {
				DishManager.eventWarning(TAG, "export encountered " + ex.getClass().toString() + ":" + ex.getMessage());
			}
			menuJSON.put("usage", array);
		}
		return menuJSON;
	}

	static Price importFrom(DishManager dishManager, JSONObject jo) throws Exception {
		Price price = null;
		String priceName = jo.optString("name", null);
		// optDouble gives NaN when value is missing or not numeric, which the check below rejects.
		Double val = jo.optDouble("value");
		if (TextUtils.isEmpty(priceName) || val.isNaN()) {
			throw new Exception("Price name or value is empty!");
		}
		// Prices are matched by name text; an unknown name is created, so importing the same file
		// twice reuses the name instead of duplicating it.
		Name name = dishManager.pricesName.findId(priceName);
		if (name == null) { // Just add
			name = new Name(priceName);
			dishManager.pricesName.add(name, true, true);
		}
		price = new Price(name.getId(), val);
		JSONArray arrayUsage = jo.optJSONArray("usage");
		if (arrayUsage != null) {
			List<Usage> usages = Usage.importFromJSONArray(dishManager, arrayUsage);
			if (usages != null && !usages.isEmpty()) {
				price.setUsages(usages);
			}
		}

		return price;
	}
}
