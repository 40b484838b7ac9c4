/*
 * Usage models one consumption entry: an id, a quantity value, a type code (inventory, set meal or
 * group set) and an optional extra string. It has two JSON shapes. toJSON and fromJSON use the
 * usage_* keys. export and importJSON use an exchange shape keyed by type names and record names,
 * and importJSON resolves those names through DishManager, creating missing stock or group sets as
 * it goes. Static helpers build and filter lists of usages, compare them, sort them by type and
 * then by sort id or value, and render them as display text.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.SetName;
import com.welnetia.sdk.storage.source.InventoryDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass UsageDish is used for set meal entries; the helpers below switch on instanceof
 * UsageDish to reach its sort id, set type and price name.
 */
public class Usage extends AbstractJSON {
	/**
	 * The numeric order of these codes is also the sort order: UsageComparator puts inventory
	 * first, then set meals, then group sets.
	 */
	public static final int TYPE_INVENTORY = 0;
	public static final int TYPE_DISH = 1;
	public static final int TYPE_GROUP_DISH = 2;

	/**
	 * Orders UsageDish entries by sort id. It reports "equal" when either side is null or is not a
	 * UsageDish, so such entries keep no defined place.
	 */
	private static class UsageDishComparator implements Comparator<Usage> {
		@Override
		public int compare(Usage lhs, Usage rhs) {
			if (lhs == null || rhs == null || !(lhs instanceof UsageDish)
					|| !(rhs instanceof UsageDish))
				return 0;
			UsageDish ler = (UsageDish) lhs;
			UsageDish rer = (UsageDish) rhs;

			return new Long(ler.getSortId()).compareTo(new Long(rer.getSortId()));
		}
	}

	/**
	 * Sorts by type code first. Two UsageDish entries of the same type are ordered by sort id, and
	 * any other pair of the same type by value. When the DishManager singleton is null, every pair
	 * compares equal.
	 */
	private static class UsageComparator implements Comparator<Usage> {
		@Override
		public int compare(Usage lhs, Usage rhs) {
			DishManager dm = DishManager.getInstance();
			if (lhs == null || rhs == null || dm == null)
				return 0;

			if (lhs.getType() != rhs.getType()) {
				return new Integer(lhs.getType()).compareTo(new Integer(
						rhs.getType()));
			}

			if (lhs instanceof UsageDish && rhs instanceof UsageDish) {
				UsageDish ler = (UsageDish) lhs;
				UsageDish rer = (UsageDish) rhs;

				return new Long(ler.getSortId()).compareTo(new Long(rer
						.getSortId()));
			}
			// This branch also covers a same-type pair in which only one side is a UsageDish. For
			// example, inventory values 2.5 and 1.0 sort as 1.0, 2.5.
			return new Double((lhs.getValue())).compareTo(new Double((rhs
					.getValue())));
		}
	}

	/**
	 * export writes these as the "type" value, and importJSON matches the same literal strings.
	 */
	public static final String NAME_INVENTORY = "inventory";
	public static final String NAME_SET = "set_meal";
	public static final String NAME_GROUP_SET = "group_set_meal";

	/**
	 * id points at an inventory record, a dish or a group set, depending on type. other is left
	 * out of toJSON when it is null.
	 */
	double value;
	long id;
	int type;
	String other;

	public long getId() {
		return id;
	}

	/**
	 * Sets id whatever the current type is, not only for inventory entries.
	 */
	public void setInventoryId(long id) {
		this.id = id;
	}

	public Double getValue() {
		return value;
	}

	public void setType(int value) {
		this.type = value;
	}

	public int getType() {
		return type;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	/**
	 * Copies by round-tripping through toJSON. The copy is therefore a plain Usage even when this
	 * object is a UsageDish, and any failure is swallowed and yields null.
	 */
	public Usage duplicate() {
		Usage result = null;
		try {
			result = new Usage(this.toJSON());
		} catch (Exception e) {
		}
		return result;
	}

	public Usage(long id, double value, int type, String other) {
		super();
		this.id = id;
		this.value = value;
		this.type = type;
		this.other = other;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject result = new JSONObject();
		result.put("usage_id", id);
		result.put("usage_val", value);
		result.put("usage_type", type);
		if (other != null) {
			result.put("usage_other", other);
		}
		return result;
	}

	/**
	 * Builds the exchange shape read back by importJSON. It returns null when the referenced
	 * inventory item, dish or group set cannot be found, and callers such as exportDish drop those
	 * entries. An unknown type code keeps only value and id.
	 */
	@Override
	public JSONObject export(Context context) throws JSONException {
		DishManager dm = DishManager.getInstance();
		JSONObject result = new JSONObject();
		result.put("value", value);
		result.put("id", id);
		if (type == TYPE_INVENTORY) {
			result.put("type", NAME_INVENTORY);
			Inventory inv = dm.getInventoryDataSource().get(id);
			if (inv != null) {
				result.put("name", inv.getName());
			} else {
				result = null;
			}
		} else if (type == TYPE_DISH) {
			result.put("type", NAME_SET);
			Dish dish = dm.getDish(id);
			if (dish != null) {
				result.put("name", dish.getName());
			} else {
				result = null;
			}
		} else if (type == TYPE_GROUP_DISH) {
			result.put("type", NAME_GROUP_SET);
			Name n = dm.setName.findName(id);
			if (n != null) {
				result.put("name", n.getName());
				// A group set carries its full definition, so importJSON can recreate the set on a
				// device that lacks it.
				result.put("list_dish", n.toJSON());
			} else {
				result = null;
			}
		}
		if (result == null)
			return null;
		if (other != null) {
			result.put("other", other);
		}
		return result;
	}

	/**
	 * Parses the exchange shape. The type must be one of the three names, and value is required
	 * (getDouble throws if it is absent). Without an id, or for any group set, the entry is
	 * resolved by name. An empty type returns null rather than throwing.
	 */
	public static Usage importJSON(JSONObject json, DishManager dm)
			throws Exception {
		int type = -1;
		String typeName = json.getString("type");
		if (TextUtils.isEmpty(typeName))
			return null;
		 if (typeName.compareTo("inventory") == 0) {
				type = TYPE_INVENTORY;
			InventoryDataSource ids = dm.getInventoryDataSource();
			if (json.has("id")) {
				long id = json.getLong("id");
				// The id is nonzero but unknown locally, so a new Inventory is built from a copy
				// of the whole object without "type". Copying keeps the caller's JSON unchanged.
				if (id != 0 && dm.getInventoryDataSource().get(id) == null) {
					JSONObject obj = new JSONObject(json.toString());
					Inventory inv = new Inventory();
					obj.remove("type");
					inv.fromJSON(obj);
					ids.save(dm.getContext(), inv, false);
					DishManager.eventInfo("InventoryManager",
							"Create stock - " + inv.getName());
				}
			}
		} else if (typeName.compareTo("set_meal") == 0) {
			type = TYPE_DISH;
		} else if (typeName.compareTo("group_set_meal") == 0) {
			type = TYPE_GROUP_DISH;
		}
		Double value = 0.00;
		Long id = 0L;
		// Reached when the type name is not one of the three known names.
		if (type < 0) {
			throw new Exception("Usage Type must not be empty!");
		}
		value = json.getDouble("value");
		id = json.optLong("id", 0);
		// resolve the usage when no id is given, or for group sets
		if (id == 0 || type == TYPE_GROUP_DISH) {
			String name = json.optString("name", null);
			if (TextUtils.isEmpty(name)) {
				throw new Exception("Either Usage ID or Name must not be empty!");
			}
			// Finds the first dish whose name matches exactly. If none matches, id stays 0 and the
			// import fails.
			if (type == TYPE_DISH) {
				// find by name
				for (Dish d : dm.listDish()) {
					if (d.getName().compareTo(name) == 0) {
						id = d.getId();
						break;
					}
				}
				if (id == 0) {
					// cannot find
					throw new Exception("Given Dish Name(" + name
							+ ") not found!");
				}
			} else if (type == TYPE_INVENTORY) {
				// A stock name that is not found creates a new inventory item with threshold 0 and
				// an empty description, and its id becomes the usage id.
				InventoryDataSource ids = dm.getInventoryDataSource();
				Inventory inv = ids.get(name);
				if (inv != null) {
					id = inv.getId();
				} else {
					inv = new Inventory();
					inv.setName(name);
					inv.setQtyBelow(0.0);
					inv.setDescription("");
					ids.save(dm.getContext(), inv, false);
					id = inv.getId();
					DishManager.eventInfo("InventoryManager",
							"Create stock - " + inv.getName());
				}
			} else if (type == TYPE_GROUP_DISH) {
				SetName sn = dm.setName;
				// find by id, or by name when no id is given
				Name n = id != 0 ? sn.findName(id) : sn.findId(name);
				if (n == null) {
					JSONObject obj = null;
					try {
						obj = json.getJSONObject("list_dish");
					} catch (Exception e) {
						DishManager.eventError("SetManager",
								"Create Group Set error: " + json.toString());
						obj = null;
					}
					if (obj == null) {
						obj = new JSONObject();
					}
					// not found
					if (n == null)
						n = new Name(obj);
					else
						n.fromJSON(obj);
					sn.add(n, true, true);
					DishManager.eventInfo("SetManager", "Create group set - "
							+ n.getName());
				}
				// A nonzero incoming id is kept even when a new set was just created; only a zero
				// id takes the set's own id.
				if (id == 0)
					id = n.getId();
			}
		}
		String other = json.optString("other", null);
		// For group sets with no explicit other, the list_dish text is stored in other.
		if (other == null && type == TYPE_GROUP_DISH && json.has("list_dish")) {
			other = json.getString("list_dish");
		}
		// Only set meals become UsageDish; inventory and group set entries stay plain Usage.
		if (type == TYPE_DISH) {
			return new UsageDish(id, value, other);
		} else {
			return new Usage(id, value, type, other);
		}
	}

	/**
	 * Entries with an empty type are skipped. Any other failure propagates and aborts the whole
	 * array.
	 */
	public static List<Usage> importFromJSONArray(DishManager dm,
			JSONArray json_array) throws Exception {
		List<Usage> result = new ArrayList<Usage>();
		int length = json_array.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = json_array.getJSONObject(i);
			Usage u = importJSON(item, dm);
			if (u != null)
				result.add(u);
		}
		return result;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// The usage_type key selects the internal shape. Otherwise the object is treated as the
		// exchange shape and parsed through importJSON with the singleton manager, and its errors
		// are rethrown as JSONException carrying only the message.
		if (json.has("usage_type")) {
			id = json.getLong("usage_id");
			value = json.getDouble("usage_val");
			type = json.optInt("usage_type", TYPE_INVENTORY);
			if (json.has("usage_other"))
				other = json.optString("usage_other");
			else
				other = null;
		} else {

			try {
				Usage u = importJSON(json, DishManager.getInstance());
				id = u.getId();
				value = u.getValue();
				type = u.getType();
				other = u.getOther();
			} catch (Exception e) {
				throw new JSONException(e.getMessage());
			}

		}
	}

	/**
	 * Sorts in place. Any exception from sorting is logged instead of thrown, and the list is left
	 * in whatever order it reached.
	 */
	public static void sort(List<Usage> usages) {
		try {
			Collections.sort(usages, new UsageComparator());
		} catch (Exception e) {
			DishManager.eventError("UsageManager", "sort encountered "
					+ e.getClass().toString() + ":" + e.getMessage());
		}
	}

	public static List<Usage> JSONArrayToUsages(JSONArray usage_array)
			throws JSONException {
		List<Usage> result = new ArrayList<Usage>();

		for (int i = 0; i < usage_array.length(); i++) {
			JSONObject usage_obj = usage_array.getJSONObject(i);
			result.add(new Usage(usage_obj));
		}
		sort(result);
		return result;
	}

	/**
	 * Same as JSONArrayToUsages but builds UsageDish objects, so sorting uses sort ids.
	 */
	public static List<Usage> JSONArrayToUsagesDish(JSONArray usage_array)
			throws JSONException {
		List<Usage> result = new ArrayList<Usage>();

		for (int i = 0; i < usage_array.length(); i++) {
			JSONObject usage_obj = usage_array.getJSONObject(i);
			result.add(new UsageDish(usage_obj));
		}
		sort(result);
		return result;
	}

	/**
	 * A non-empty list writes the same array under both "usage" and "usage_org". An empty list
	 * removes only "usage" and leaves any existing "usage_org". A null list removes both.
	 */
	public static void addUsagesToJSON(List<Usage> usages, JSONObject json)
			throws JSONException {
		if (usages != null) {
			JSONArray usage_array = new JSONArray();
			for (Usage usage : usages) {
				usage_array.put(usage.toJSON());
			}
			if (usage_array.length() == 0) {
				json.remove("usage");
			} else {
				json.put("usage", usage_array);
				json.put("usage_org", usage_array);
			}
		} else {
			json.remove("usage");
			json.remove("usage_org");
		}

	}

	public Usage(JSONObject json) throws JSONException {
		super(json);
	}

	/**
	 * Set meals become UsageDish through a JSON round trip. A group set expands into the UsageDish
	 * entries parsed from its set's getOthers text. Inventory entries are logged and dropped, and
	 * any conversion failure is silently skipped.
	 */
	public static List<Usage> usageToUsageDish(List<Usage> usageList) {
		DishManager dm = DishManager.getInstance();
		List<Usage> result = new ArrayList<Usage>();
		if (usageList != null && usageList.size() > 0) {
			for (Usage u : usageList) {
				if (u.getType() == Usage.TYPE_DISH) {
					try {
						result.add(new UsageDish(u.toJSON()));
					} catch (Exception e) {
					}
				} else if (u.getType() == Usage.TYPE_GROUP_DISH) {
					try {
						JSONArray uj = null;
						long id = u.getId();
						Name n = dm.setName.findName(id);

						if (n != null) {
							uj = new JSONArray(n.getOthers());
							result.addAll(jsonToUsageDish(uj));

						}
					} catch (Exception e) {

					}

				} else {
					DishManager.eventError("UsageDish", "Invalid UsageDish Type:"
							+ u.toString());
				}

			}

		}
		return result;
	}

	/**
	 * Stops at the first element that fails to parse, keeping the entries already added.
	 */
	public static List<UsageDish> jsonToUsageDish(JSONArray uj) {
		List<UsageDish> result = new ArrayList<UsageDish>();
		if (uj != null) {
			try {
				for (int i = 0; i < uj.length(); i++) {
					JSONObject usage = uj.getJSONObject(i);
					result.add(new UsageDish(usage));
				}
			} catch (Exception e) {
				DishManager.eventError("UsageDish",
						"Encountered error when convert json to usageDish:"
								+ e.getMessage());
			}
		}
		return result;
	}

	/**
	 * A null list or a failing element is logged, and the array built so far is returned.
	 */
	public static JSONArray usageDishToJSON(List<Usage> usages) {
		JSONArray result = new JSONArray();
		try {
			for (Usage u : usages) {
				result.put(u.toJSON());
			}
		} catch (Exception e) {
			DishManager.eventError("UsageDish",
					"Encountered erroe when convery usageDish to json:"
							+ e.getMessage());
		}
		return result;
	}

	/**
	 * Appends the non-dish entries of newUsage to oldUsage in place. For example, old [inventory
	 * A] plus new [dish B, group C] becomes [A, C]. A null newUsage returns oldUsage unchanged,
	 * and a null oldUsage returns null.
	 */
	public static List<Usage> updateDish(List<Usage> newUsage,
			List<Usage> oldUsage) {
		if (newUsage == null)
			return oldUsage;
		if (oldUsage != null)
			for (Usage u : newUsage) {
				if (u.getType() != Usage.TYPE_DISH) {
					oldUsage.add(u);
				}
			}
		return oldUsage;
	}

	/**
	 * Mirror of updateDish that appends every entry except inventory ones.
	 */
	public static List<Usage> updateInventory(List<Usage> newUsage,
			List<Usage> oldUsage) {
		if (newUsage == null)
			return oldUsage;
		if (oldUsage != null)
			for (Usage u : newUsage) {
				if (u.getType() != Usage.TYPE_INVENTORY) {
					oldUsage.add(u);
				}
			}
		return oldUsage;
	}

	/**
	 * Returns a new list, so filtering never alters the input. Null input gives an empty list.
	 */
	public static List<Usage> getInventory(List<Usage> usageList) {
		List<Usage> result = new ArrayList<Usage>();
		if (usageList != null)
			for (Usage u : usageList) {
				if (u.getType() == Usage.TYPE_INVENTORY) {
					result.add(u);
				}
			}
		return result;
	}

	public static List<Usage> getDish(List<Usage> usageList) {
		List<Usage> result = new ArrayList<Usage>();
		if (usageList != null)
			for (Usage u : usageList) {
				if (u.getType() == Usage.TYPE_DISH) {
					result.add(u);
				}
			}
		return result;
	}

	/**
	 * Exports only set meal entries. Entries whose dish is missing (export returns null) or whose
	 * export throws are skipped.
	 */
	public static JSONArray exportDish(Context context, List<Usage> usageList) {
		JSONArray result = new JSONArray();
		if (usageList != null)
			for (Usage u : usageList) {
				if (u.getType() == Usage.TYPE_DISH) {
					try {
						JSONObject obj = u.export(context);
						if (obj != null)
							result.put(obj);
					} catch (Exception e) {
						DishManager.eventError("Export",
								"Encountered exception while exporting set meal:"
										+ e.getMessage());
						continue;
					}
				}
			}
		return result;
	}

	/**
	 * Matches on id, type and value. Double.compareTo is used for value, and other is ignored.
	 */
	public boolean compare(Usage u) {
		return ((this.getId() == u.getId()) && (this.getType() == u.getType()) && (this
				.getValue().compareTo(u.getValue()) == 0));
	}

	/**
	 * Sizes must match, and each element needs some match in the other list. Matches are not
	 * consumed, so [a, a, b] and [a, b, b] compare equal.
	 */
	public static boolean compare(List<Usage> lhs, List<Usage> rhs) {
		if (lhs.size() != rhs.size()) {
			return false;
		}
		for (Usage u : lhs) {
			boolean found = false;
			for (Usage usage : rhs) {
				if (u.compare(usage)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		for (Usage u : rhs) {
			boolean found = false;
			for (Usage usage : lhs) {
				if (u.compare(usage)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * usage_in is rendered under an "Inventory:" header. usage_out is first expanded into
	 * UsageDish entries and then appended after a newline.
	 */
	public static String getUsageText(List<Usage> usage_in, List<Usage> usage_out,
			boolean noDetail) {
		String dish = getUsageText(usage_in, noDetail);
		String price = getUsageText(Usage.usageToUsageDish(usage_out), noDetail);
		StringBuilder result = new StringBuilder();
		if (!TextUtils.isEmpty(dish)) {
			result.append("Inventory:\n" + dish);
		}
		if (!TextUtils.isEmpty(price)) {
			if (result.length() != 0) {
				result.append("\n");
			}
			result.append(price);
		}
		return result.toString().trim();
	}

	/**
	 * promoType 0 lists category full names, 1 lists printable price names, and 2 lists only
	 * UsageDish items whose set type is 2. Entries are separated by ",\n", and an unknown type
	 * gives an empty string.
	 */
	public static String getPromotionText(DishManager dm,int promoType,HashSet<Long> selectedPriceNames,
			List<Category> selectedCategories, List<UsageDish> usables,
			boolean showHeader) {
		StringBuilder rtn = new StringBuilder();
		// 0: by category, 1: by price name, 2: by item
		switch (promoType) {
		case 0:
			if (selectedCategories != null) {
				if (showHeader) {
					rtn.append("Filter by Category:\n");
				}
				for (int i = 0; i < selectedCategories.size(); i++) {
					String name = selectedCategories.get(i).getFullName();
					if (i != 0)
						rtn.append(",\n");
					rtn.append(name);
				}
			}
			break;
		case 1:
			if (selectedPriceNames != null) {
				if (showHeader) {
					rtn.append("Filter by Price Name:\n");
				}
				int i = 0;
				// Iteration order over the HashSet is unspecified, so price names may print in any
				// order.
				for (Long id : selectedPriceNames) {
					String name = dm.pricesName.getPrintableName(id);
					if (i != 0)
						rtn.append(",\n");
					rtn.append(name);
					i++;
				}
			}
			break;
		case 2:
			if (usables != null && usables.size() > 0) {
				if (showHeader) {
					rtn.append("Filter by Item (Price):\n");
				}
				boolean first = true;
				for (int i = 0; i < usables.size(); i++) {
					Usage u=usables.get(i);
					if (u.getType()==TYPE_INVENTORY) continue;
					if (u instanceof UsageDish) {
						UsageDish ud = (UsageDish) u;
						if (ud.getSetType() == 2) {
							if (!first)
								rtn.append(",\n");
							first = false;
							rtn.append(ud.getDishName() + " ("
									+ ud.getPriceName(dm, true) + ")");
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return rtn.toString().trim();
	}

	/**
	 * Sorts the caller's list in place before rendering. Returns an empty string for a null list
	 * or a missing DishManager.
	 */
	private static String getUsageText(List<Usage> usageList, boolean noDetail) {
		if (usageList == null)
			return "";
		StringBuilder result = new StringBuilder();
		DishManager dm = DishManager.getInstance();

		sort(usageList);

		if (usageList != null && usageList.size() > 0 && dm != null) {
			InventoryDataSource ids = dm.getInventoryDataSource();
			for (Usage usage : usageList) {
				try {
					String usage_text = null;
					if (usage.getType() == Usage.TYPE_INVENTORY) {
						// An unknown inventory id throws here, and the catch below writes an error
						// or not-found line instead.
						usage_text = ids.get(usage.getId()).getName();
						if (!noDetail) {
							usage_text = "("
									+ DishManager
											.formatQty(
													usage.getValue(),
													PrefManager.getInventoryDecimalPlaces())
									+ ") " + usage_text;
						}
					} else {
						String sub = "";
						if (usage instanceof UsageDish) {
							// Newlines in the dish and price name are flattened to spaces, so each
							// entry stays on one line.
							sub = " ("
									+ ((UsageDish) usage).getPriceName(dm, true)
									+ ")";
						}
						Dish d = dm.getDish(usage.getId());

						if (d != null) {
							usage_text = (d.getName() + sub).replace("\n", " ");
						} else {
							usage_text = "not found";
						}

						// set types: 0 set meal, 1 set item, 2 filter
						if (result.length() == 0 && usage instanceof UsageDish) {
							if (((UsageDish) usage)
									.getSetType() == 1) {
								result.append("Set Item:\n");
							} else if (((UsageDish) usage)
									.getSetType() == 0) {
								result.append("Set Meal:\n");
							} else if (((UsageDish) usage)
									.getSetType() == 2) {
								result.append("Filter By Item:\n");
							}
						}
						// With detail, each category limit gets its own line, for example "[Min 1,
						// Max 3, X] name", and max 0 prints as Unlimited. usage_text is then
						// cleared so the plain line is not added again.
						if (!noDetail && usage instanceof UsageDish) {

							List<CategorySetInfo> cis = ((UsageDish) usage)
									.listCategory();
							if (cis != null && !cis.isEmpty()) {
								if (cis.isEmpty()) {
									if (usage.getValue() < 1) {
										usage_text = "[Opt] " + usage_text;
									} else {
										usage_text = "[+"
												+ Integer.toString(usage.getValue()
														.intValue())
												+ "] "
												+ usage_text;
									}
								} else {
									// one line per category, written directly
									for (CategorySetInfo ci : cis) {
										String tmpName = "";
										if (ci.getMin() > 0) {
											tmpName = "Min " + ci.getMin();
										}
										if (ci.getMax() == 0) {
											if (!TextUtils.isEmpty(tmpName)) {
												result.append("["
														+ tmpName
														+ " ,Unlimited, "
														+ ci.getName()
														+ "] "
														+ usage_text);
											} else {
												result.append("[Unlimited, "
														+ ci.getName() + "] "
														+ usage_text);
											}

										} else {
											if (!TextUtils.isEmpty(tmpName)) {
												result.append("["
														+ tmpName
														+ ", Max "
														+ ci.getMax()
														+ ", " + ci.getName()
														+ "] " + usage_text);
											} else {
												result.append("[Max "
														+ ci.getMax() + ", "
														+ ci.getName() + "] "
														+ usage_text);
											}
										}
										result.append("\n");
									}
									usage_text = null;
								}
							} else if (usage.getValue() < 1) {
								// With no categories, a value below 1 marks the item optional.
								// Otherwise the value is truncated into a count, so 2.7 prints as
								// "[+2]".
								usage_text = "[Opt] " + usage_text;
							} else {
								usage_text = "[+"
										+ Integer.toString(usage.getValue()
												.intValue())
										+ "] "
										+ usage_text;
							}
						}
					}
					if (usage_text != null) {
						result.append(usage_text);
						result.append("\n");
					}
				} catch (Exception e) {
					// Debug mode logs the exception and the entry and writes the exception class.
					// Otherwise it writes only "not found!".
					if (PrefManager.isDebug()) {
						DishManager.eventWarning("UsageDish",
								"getUsageText has encountered "
										+ e.getClass().getSimpleName() + ": "
										+ e.getMessage());
						DishManager.eventWarning("UsageDish", usage.toString());
						result.append("Error(" + e.getClass().getSimpleName()
								+ ")!\n");
					} else {
						result.append("not found!\n");
					}
				}
			}
		}
		// trim drops the newline that follows the last line.
		return result.toString().trim();
	}
}
