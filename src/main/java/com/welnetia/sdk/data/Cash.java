/*
 * Holds one cash or stock record. Its id, name, low-quantity threshold, type, status, timestamps
 * and cloud value are plain fields, and a JSON bag carries category, supplier, description, units,
 * the show-price flag and the usage list. Accessors read and write that bag directly, while
 * getOther and setOther move it as text. toJSON and fromJSON copy the record to and from JSON with
 * the bag as a string, and toParseObject flattens each bag entry into its own Parse field.
 * Quantities are stored in the default unit and divided by the display ratio only for display.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cash extends AbstractJSON {
	static final String TAG = Cash.class.getSimpleName();

	/**
	 * Field names used by toJSON, fromJSON and toParseObject, and as keys inside the other bag.
	 */
	public interface KEY {
		static final String ID = "id";
		static final String NAME = "name";
		static final String QTY_BELOW = "below";
		static final String TYPE = "type";
		static final String STATUS = "status";
		static final String MODIFY = "modify";
		static final String SYNC = "sync";
		static final String DES = "des";
		static final String CATEGORY = "category";
		static final String SUPPLIER = "supplier";
		static final String UNIT = "unit";
		static final String DISPLAY_UNIT = "display_unit";
		static final String DISPLAY_RATIO = "display_ratio";
		static final String SHOW_PRICE = "show_price";
		static final String OTHER = "other";
	}

	/**
	 * Values for type; a new record starts as STOCK.
	 */
	public interface TYPE {
		static final int CASH = 1;
		static final int STOCK = 2;
	}

	Object tag = null;

	public Object getTag() {
		return tag;
	}

	public void setTag(Object _tag) {
		this.tag = _tag;
	}

	long id = -1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	String name = null;

	public String getName() {
		return name;
	}

	/**
	 * Appends the unit in parentheses, using the display unit when asked for and set, e.g. "Flour
	 * (kg)". With no unit the bare name is returned.
	 */
	public String getNameWithUnit(boolean isDisplayUnit) {
		String unit = getUnit();
		if(isDisplayUnit&&!TextUtils.isEmpty(getDisplayUnit())){
			unit = getDisplayUnit();
		}
		if (TextUtils.isEmpty(unit))
			return name;

		return name + " (" + unit + ")";
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keyed by the KEY constants and "usage". setOther and fromJSON replace it wholesale, so
	 * earlier entries are lost.
	 */
	JSONObject other = new JSONObject();

	public String getCategory() {
		return other.optString(KEY.CATEGORY, "");
	}

	public void setCategory(String category) {
		try {
			other.put(KEY.CATEGORY, category);
		} catch (JSONException e) {
			Log.e(TAG, "setCategory throws JSONException:" + e.getMessage(), e);
		}
	}

	public String getSupplier() {
		return other.optString(KEY.SUPPLIER, "");
	}

	public void setSupplier(String supplier) {
		try {
			other.put(KEY.SUPPLIER, supplier);
		} catch (JSONException e) {
			Log.e(TAG, "setSupplier throws JSONException:" + e.getMessage(), e);
		}
	}

	public String getDescription() {
		return other.optString(KEY.DES, null);
	}

	public void setDescription(String description) {
		try {
			other.put(KEY.DES, description);
		} catch (JSONException e) {
			Log.e(TAG, "setDescription throws JSONException:" + e.getMessage(), e);
		}
	}

	public String getUnit() {
		return other.optString(KEY.UNIT, "");
	}

	public void setUnit(String unit) {
		try {
			other.put(KEY.UNIT, unit);
		} catch (JSONException e) {
			Log.e(TAG, "setUnit throws JSONException:" + e.getMessage(), e);
		}
	}

	public String getDisplayUnit() {
		return other.optString(KEY.DISPLAY_UNIT, "");
	}

	public void setDisplayUnit(String displayUnit) {
		try {
			other.put(KEY.DISPLAY_UNIT, displayUnit);
		} catch (JSONException e) {
			Log.e(TAG, "setDisplayUnit throws JSONException:" + e.getMessage(), e);
		}
	}
	/**
	 * Number of default units per display unit, 1 when not stored. It is used only while a display
	 * unit is set.
	 */
	public double getDisplayRatio() {
		return other.optDouble(KEY.DISPLAY_RATIO, 1d);
	}

	public void setDisplayRatio(double ratio) {
		try {
			other.put(KEY.DISPLAY_RATIO, ratio);
		} catch (JSONException e) {
			Log.e(TAG, "setDisplayRatio throws JSONException:" + e.getMessage(), e);
		}
	}

	/**
	 * The flag is stored as the text "true" or "false"; parseBoolean returns true only for "true"
	 * in any letter case.
	 */
	public boolean getShowPrice() {
		String showPrice = other.optString(KEY.SHOW_PRICE, "false");
		try {
			return Boolean.parseBoolean(showPrice);
		} catch (Exception ex) {
			Log.e(TAG, "getShowPrice throws Exception:" + ex.getMessage(), ex);
			return false;
		}
	}

	// 是否顯示價格的標籤
	public void setShowPrice(boolean showPrice) {
		try {
			other.put(KEY.SHOW_PRICE, Boolean.toString(showPrice));
		} catch (JSONException e) {
			Log.e(TAG, "setShowPrice throws JSONException:" + e.getMessage(), e);
		}
	}

	double qtyBelow = 0;

	/**
	 * With isDisplayUnit, the stored default-unit value is divided by the display ratio, so 24
	 * with ratio 12 gives 2. Otherwise the value is returned as stored.
	 */
	public double getQtyBelow(boolean isDisplayUnit) {
		return convert(isDisplayUnit,qtyBelow);
	}

	/**
	 * Stores the value as given, in default units; a display-unit value needs
	 * covertDisplay2Default first.
	 */
	public void setQtyBelow(double disQtyBelow) {
		this.qtyBelow = disQtyBelow;
	}

	int type = TYPE.STOCK;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}


	int status = -1;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	long modifyTime = -1;

	public long getModify() {
		return modifyTime;
	}

	public void setModify(long modifyTime) {
		this.modifyTime = modifyTime;

	}

	long syncTime = -1;

	public long getSync() {
		return syncTime;
	}

	public void setSync(long syncTime) {
		this.syncTime = syncTime;
	}

	String cloud;

	public String getCloud() {
		return cloud;
	}

	public void setCloud(String cloud) {
		this.cloud = cloud;
	}

	public String getOther() {
		return other.toString();
	}

	/**
	 * Empty or unparsable text leaves an empty bag and drops every earlier entry.
	 */
	public void setOther(String sOther) {
		try {
			if (!TextUtils.isEmpty(sOther)) {
				other = new JSONObject(sOther);
			} else {
				other = new JSONObject();
			}
		} catch (JSONException e) {
			Log.e(TAG, "setOther JSONException:" + e.getMessage(), e);
			other = new JSONObject();
		}
	}

	/**
	 * Returns null when there is no "usage" array or parsing fails. JSONObjectToUsages already
	 * sorts, so sort only repeats that.
	 */
	public List<Usage> getUsages(boolean sort) {
		try {
			List<Usage> result = Cash.JSONObjectToUsages(other);
			if (result == null)
				return null;

			if (sort && result != null) {
				Usage.sort(result);
			}

			return result;
		} catch (Exception ex) {
			Log.d(TAG, "getUsages encountered " + ex.getClass().toString()
					+ ":" + ex.getMessage());
			return null;
		}
	}

	/**
	 * Returns false when a usage cannot be serialized. An empty or null list removes the stored
	 * usages.
	 */
	public boolean setUsages(List<Usage> usages) {
		try {
			Cash.addUsagesToJSON(other, usages);
		} catch (Exception ex) {
			Log.d(TAG, "setUsages encountered " + ex.getClass().toString()
					+ ":" + ex.getMessage());
			return false;
		}
		return true;
	}


	// =======================================
	// ===== Format: JSONObject --> List<Usage>  =========
	// =======================================

	public static List<Usage> JSONObjectToUsages(JSONObject other) throws JSONException {
		if (other == null)
			return null;

		JSONArray arrayUsage = other.optJSONArray("usage");

		if (arrayUsage == null)
			return null;

		List<Usage> result = new ArrayList<Usage>();
		JSONObject jsonUsage;
		Usage usage;
		for (int i = 0; i < arrayUsage.length(); ++i) {
			jsonUsage = arrayUsage.getJSONObject(i);
			//Judge the object type according to the tag
			if(jsonUsage.optInt("usage_type",0) == 1){
				usage = new UsageDish(jsonUsage);
			}else{
				usage = new Usage(jsonUsage);
			}
			result.add(usage);
		}

		Usage.sort(result);
		return result;
	}

	/**
	 * Changes the given object in place under the "usage" key.
	 */
	public static void addUsagesToJSON(JSONObject other, List<Usage> usages) throws JSONException {
		if (usages != null && usages.size() > 0) {
			JSONArray jsonUsages = new JSONArray();
			for (AbstractJSON usage : usages) {
				jsonUsages.put(usage.toJSON());
			}
			other.put("usage", jsonUsages);
		} else {
			other.remove("usage");
		}
	}

	// =======================================
	// ===== JSONObject conversion & parse   =========
	// =======================================

	@Override
	public JSONObject toJSON() throws JSONException {
		// The bag is embedded as a string rather than a nested object, and qtyBelow is written in
		// default units.
		JSONObject data = new JSONObject();
		data.put(KEY.ID, getId());
		data.put(KEY.MODIFY, getModify());
		data.put(KEY.SYNC, getSync());
		data.put(KEY.NAME, getName());
		data.put(KEY.OTHER, other.toString());
		data.put(KEY.QTY_BELOW, getQtyBelow(false));
		data.put(KEY.TYPE, getType());
		data.put(KEY.STATUS, getStatus());
		data.put("cloud", getCloud());
		return data;
	}

	@Override
	public void fromJSON(JSONObject data) throws JSONException {
		// A missing id, name, qtyBelow, type or status keeps its current value. A missing bag,
		// modify, sync or cloud is reset to empty, 0, 0 and null.
		if (data.has(KEY.ID)) {
			setId(data.getLong(KEY.ID));
		}
		if (data.has(KEY.NAME)) {
			setName(data.getString(KEY.NAME));
		}
		if (data.has(KEY.QTY_BELOW)) {
			setQtyBelow(data.getDouble(KEY.QTY_BELOW));
		}
		if (data.has(KEY.OTHER)) {
			other = new JSONObject(data.getString(KEY.OTHER));
		} else {
			other = new JSONObject();
		}
		if (data.has(KEY.TYPE)) {
			setType(data.getInt(KEY.TYPE));
		}
		if (data.has(KEY.STATUS)) {
			setStatus(data.getInt(KEY.STATUS));
		}
		setModify(data.optLong(KEY.MODIFY, 0));
		setSync(data.optLong(KEY.SYNC, 0));
		setCloud(data.optString("cloud", null));
	}

	// =======================================
	// ===== ParseObject operations          =========
	// =======================================

	public ParseObject toParseObject(ParseObject data) {
		// Fills the given Parse object and returns it. sync and cloud are not written, and a null
		// name becomes an empty string.
		data.put(KEY.ID, getId());
		data.put(KEY.MODIFY, getModify());
		if (name == null) {
			data.put(KEY.NAME, "");
		} else {
			data.put(KEY.NAME, getName());
		}
		data.put(KEY.QTY_BELOW, getQtyBelow(false));
		data.put(KEY.TYPE, getType());
		data.put(KEY.STATUS, getStatus());
		if (other != null) {
			// Each entry of "other" is stored as its own string field
			Iterator<String> it = other.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					if(other.get(key)!=null){
						// Non-string entries, including the usage array, are written as their JSON
						// text, so a reader must parse them back.
						data.put(key, other.get(key).toString());
					}else{
						data.put(key, "");
					}
				} catch (JSONException e) {
					Log.e(TAG, "toParseObject JSONException:" + e.getMessage(), e);
				}
			}
		} else {
			data.put(KEY.OTHER, "");
		}

		return data;
	}
	/**
	 * Does the same division as covertDefault2Display and backs getQtyBelow.
	 */
	private double convert(boolean fromDefaultToDisplay,double value) {
		if(!fromDefaultToDisplay){
			return value;
		}
		if(!TextUtils.isEmpty(getDisplayUnit())){
			value = value / getDisplayRatio();
		}
		return value;
	}

	/**
	 *
	 * Convert to default units for storage from other units
	 * @param value
	 * @return
	 */
	public double covertDisplay2Default(double value) {
		// Multiplies by the display ratio when a display unit is set, reversing
		// covertDefault2Display: 2 with ratio 12 gives 24.
		if(value==0){
			return value;
		}
		if(!TextUtils.isEmpty(getDisplayUnit())){
			value = value * getDisplayRatio();
		}
		return value;
	}

	/**
	 *
	 * Convert to display units from the default units
	 * @param value
	 * @return
	 */
	public double covertDefault2Display(double value) {
		// Divides by the display ratio when a display unit is set, so 24 with ratio 12 gives 2;
		// zero is returned unchanged.
		if(value==0){
			return value;
		}
		if(!TextUtils.isEmpty(getDisplayUnit())){
			value = value / getDisplayRatio();
		}
		return value;
	}
}
