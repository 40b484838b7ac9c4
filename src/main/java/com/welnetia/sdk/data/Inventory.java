/*
 * Holds one inventory item as a set of plain fields plus a JSONObject, other, that stores the
 * extensible attributes: category, supplier, description, base and display unit, display ratio,
 * cost price, show-price flag, master id and the usage list. Quantities are kept in the base unit,
 * and the display-unit helpers divide by the display ratio, only when a display unit is set.
 * toJSON and fromJSON carry other as one string field, while toParseObject copies each of its keys
 * into a separate string column. remoteImport merges an incoming JSON record into the stored item,
 * saves it, and records a stock adjustment when a balance is supplied.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventory extends AbstractJSON {

    static final String TAG = "Inventory";
    /**
     * Codes stored in type; the no-argument constructor picks STOCK.
     */
    public interface TYPE {
        int CASH = 1;
        int STOCK = 2;
    }

    /**
     * Field names used both as top-level keys in toJSON, fromJSON and remoteImport and as keys
     * inside other.
     */
    public interface KEY {
        String ID = "id";
        String MODIFY = "modify";
        String SYNC = "sync";
        String NAME = "name";
        String QTY_BELOW = "below";
        String TYPE = "type";
        String STATUS = "status";

        String COST_PRICE = "cost_price";
        String SHIFT = "shift";
        String SUPPLIER = "supplier";
        String BALANCE = "balance";
        String DES = "des";

        String CATEGORY = "category";
        String OTHER = "other";
        String UNIT = "unit";
        String NOTIFICATION = "notification";
        String DISPLAY_UNIT = "display_unit";
        String DISPLAY_RATIO = "display_ratio";
        String SHOW_PRICE = "show_price";

        String MASTER_ID = "master_id";
    }

    /**
     * Stays -1 until setId is called; getMasterID falls back to this value.
     */
    long id = -1;
    String name = null;
    /**
     * Low-stock threshold in the base unit; getQtyBelow(true) converts it to the display unit.
     */
    double qtyBelow = 0d;
    int type;
    int status;
    /**
     * Starts at -1, so when remoteImport builds a new item, any positive server modify time is
     * newer and is taken.
     */
    long modifyTime = -1;
    long syncTime = -1;
    String cloud;
    /**
     * Every getter and setter below except name, id, qtyBelow, type, status, times and cloud reads
     * or writes this object, so replacing it (setOther, fromJSON, remoteImport) resets all of
     * those attributes at once.
     */
    JSONObject other = new JSONObject();
    /**
     * Free attachment: InventoryComparator reads an InventoryTransactionSummary from it and
     * InventoryList stores the matching Usage here.
     */
    Object tag = null;
    Declaration declaration = null;

    public Inventory() {
        super();
        this.type = Inventory.TYPE.STOCK;
        this.status = -1;
        this.tag = null;
        this.declaration = null;
    }

    public Inventory(int type) {
        super();
        this.type = type;
        this.status = -1;
        this.tag = null;
        this.declaration = null;
    }

    public Declaration getDeclaration() {
        return declaration;
    }

    public void setDeclaration(Declaration declaration) {
        this.declaration = declaration;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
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

    /**
     * Appends the unit in brackets, preferring the display unit when display is true and one is
     * set; for example name Milk, unit L, display unit ml, display true gives "Milk (ml)", and
     * with no unit at all the bare name is returned.
     */
    public String getNameWithUnit(boolean display) {
        String nameStr = this.getName();
        String unit = this.getUnit();
        if (display && !TextUtils.isEmpty(this.getDisplayUnit())) {
            unit = this.getDisplayUnit();
        }
        if ((null != unit) && !unit.isEmpty())
            nameStr += " (" + unit + ")";
        return nameStr;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getCategory() {
        // Missing key reads as an empty string, and the value is trimmed on read as well as on
        // write.
        String category = other.optString(KEY.CATEGORY, "").trim();
        return category;
    }
    public void setCategory(String category) {
        try {
            if (!TextUtils.isEmpty(category)) {
                category = category.trim();
            }
            other.put(KEY.CATEGORY, category);
        }
        catch (JSONException e) {
            Log.e(TAG, "setCategory throws JSONException:" + e.getMessage(), e);
        }
    }
    public String getSupplier() {
        String supplier = other.optString(KEY.SUPPLIER, "").trim();
        return supplier;
    }
    public void setSupplier(String supplier) {
        try {
            if (!TextUtils.isEmpty(supplier)) {
                supplier = supplier.trim();
            }
            other.put(KEY.SUPPLIER, supplier);
        }
        catch (JSONException e) {
            Log.e(TAG, "setSupplier throws JSONException:" + e.getMessage(), e);
        }
    }
    /**
     * Unlike the other text getters, a missing description returns null rather than an empty
     * string.
     */
    public String getDescription() {
        return other.optString(KEY.DES, null);
    }
    public void setDescription(String des) {
        try {
            if (!TextUtils.isEmpty(des)) {
                des = des.trim();
            }
            other.put(KEY.DES, des);
        }
        catch (JSONException e) {
            Log.e(TAG, "setDescription throws JSONException:" + e.getMessage(), e);
        }
    }
    public String getUnit() {
        return other.optString(KEY.UNIT, "");
    }
    public void setUnit(String unit) {
        try {
            other.put(KEY.UNIT, unit);
        }
        catch (JSONException e) {
            Log.e(TAG, "setUnit throws JSONException:" + e.getMessage(), e);
        }
    }
    public void setShift(long shift) {
        try {
            other.put(KEY.SHIFT, shift);
        }
        catch (JSONException e) {
            Log.e(TAG, "setUnit throws JSONException:" + e.getMessage(), e);
        }
    }
    public String getNotification() {
        String notification = other.optString(KEY.NOTIFICATION, "").trim();
        return notification;
    }

    public void setNotification(String notification) {
        try {
            if (!TextUtils.isEmpty(notification)) {
                notification = notification.trim();
            }
            other.put(KEY.NOTIFICATION, notification);
        }
        catch (JSONException e) {
            Log.e(TAG, "setNotification throws JSONException:" + e.getMessage(), e);
        }
    }
    public String getDisplayUnit() {
        return other.optString(KEY.DISPLAY_UNIT, "");
    }
    public void setDisplayUnit(String unit) {
        try {
            other.put(KEY.DISPLAY_UNIT, unit);
        }
        catch (JSONException e) {
            Log.e(TAG, "setDisplayUnit throws JSONException:" + e.getMessage(), e);
        }
    }
    /**
     * Defaults to 1.0 when absent, so setting a display unit without a ratio leaves converted
     * numbers unchanged.
     */
    public double getDisplayRatio() {
        return other.optDouble(KEY.DISPLAY_RATIO, 1.0d);
    }
    public void setDisplayRatio(double ratio) {
        try {
            other.put(KEY.DISPLAY_RATIO, ratio);
        }
        catch (JSONException e) {
            Log.e(TAG, "setDisplayRatio throws JSONException:" + e.getMessage(), e);
        }
    }
    /**
     * The flag is stored as the text "true" or "false"; Boolean.parseBoolean treats any other text
     * as false.
     */
    public boolean getShowPrice() {
        String val = other.optString(KEY.SHOW_PRICE, "false");
        try {
            return Boolean.parseBoolean(val);
        }
        catch(Exception e) {
            Log.e(TAG, "getShowPrice throws Exception:" + e.getMessage(), e);
            return false;
        }
    }
    public void setShowPrice(boolean showPrice) {
        try {
            other.put(KEY.SHOW_PRICE, Boolean.toString(showPrice));
        }
        catch(JSONException e) {
            Log.e(TAG, "setShowPrice throws JSONException:" + e.getMessage(), e);
        }
    }
    /**
     * Builds the base quantity with its unit and, when a display unit is set, the converted
     * quantity after a separator chosen by padding: 1 newline, 2 an HTML break, 3 " / ", anything
     * else nothing.
     */
    public String getDualDisplay(double qty, int padding) {
        StringBuilder sb = new StringBuilder();
        // Values within 1e-9 of zero print as a bare "0" with no unit and no converted part.
        if ((qty > -1e-09) && (qty < 1e-09)) {
            sb.append("0");
        } else {
            sb.append(DishManager.formatQty(qty, 0)
                    + " " + this.getUnit());
            if (!TextUtils.isEmpty(this.getDisplayUnit())) {
                //With convertion, use Padding or Line Return
                if (padding == 1) {
                    sb.append("\n");
                }
                else if (padding == 2) {
                    sb.append("<br>");
                }
                else if (padding == 3) {
                    sb.append(" / ");
                }
                // The converted figure uses the global decimal setting, while the base quantity
                // passes 0 and shows the inventory decimal places.
                int decimal = PrefManager.getDecimalPlaces(); //Using global for display
                // With unit g, display unit kg and ratio 1000, a qty of 2500 gives a converted
                // figure of 2.5 formatted with the global decimal places.
                sb.append(DishManager.formatQty(this.convert(true, qty), decimal)
                        + " " + this.getDisplayUnit());
            }
        }
        return sb.toString();
    }
    public Double getCostPrice() {
        if(other != null)
            return other.optDouble(KEY.COST_PRICE,0.0);
        else
            return 0.0;
    }
    /**
     * Divides the cost price by the display ratio only when the price and ratio are non-zero and a
     * display unit is set; for example cost 12 with ratio 1000 gives 0.012, and with no display
     * unit 12 is returned as is.
     */
    public Double getUnitCostPrice() {
        if(other != null) {
            double costPrice = other.optDouble(KEY.COST_PRICE, 0.0);
            double ratio = getDisplayRatio();
            if ((costPrice != 0.0) && (ratio != 0.0) && !TextUtils.isEmpty(getDisplayUnit())) {
                costPrice = costPrice / ratio;
            }
            return costPrice;
        }
        else
            return 0.0d;
    }
    public void setCostPrice(double costPrice) {
        try {
            other.put(KEY.COST_PRICE, costPrice);
        }
        catch (JSONException e) {
            Log.e(TAG, "setCostPrice throws JSONException:" + e.getMessage(), e);
        }
    }
    /**
     * Absent key falls back to the item's own id as text, so an item with id 42 and no master id
     * reports "42".
     */
    public String getMasterID() {
        if(other != null)
            return other.optString(KEY.MASTER_ID, Long.toString(this.getId()));
        else
            return Long.toString(this.getId());
    }
    public void setMasterID(String masterID) {
        try {
            other.put(KEY.MASTER_ID, masterID);
        }
        catch (JSONException e) {
            Log.e(TAG, "setMasterID throws JSONException:" + e.getMessage(), e);
        }
    }

    /**
     * Same conversion as convert: with a display unit and ratio 1000, a stored threshold of 500
     * returns 0.5 when display is true.
     */
    public double getQtyBelow(boolean display) {
        double ret = qtyBelow;
        if(display) {
            if(!TextUtils.isEmpty(getDisplayUnit())) {
                ret = ret / getDisplayRatio();
            }
        }
        return ret;
    }
    public void setQtyBelow(double qty) {
        this.qtyBelow = qty;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public long getModify() {
        return modifyTime;
    }
    public void setModify(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getSync() {
        return syncTime;
    }
    public void setSync(long syncTime) {
        this.syncTime = syncTime;
    }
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
     * Null, empty or malformed text all leave an empty object, so a parse failure drops every
     * attribute previously held in other.
     */
    public void setOther(String other) {
        try {
            if (!TextUtils.isEmpty(other)) {
                this.other = new JSONObject(other);
            }
            else {
                this.other = new JSONObject();
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "setOther JSONException:" + e.getMessage(), e);
            this.other = new JSONObject();
        }
    }

    /**
     * Returns null when other has no usage array or when reading it throws; the list from
     * JSONObjectToUsages is already sorted, and sort applies Usage.sort to it once more.
     */
    public List<Usage> getUsages(boolean sort) {
        List<Usage> lst = null;
        try {
            lst = JSONObjectToUsages(other);

            if(null == lst)
                return null;
            if(sort && lst != null)
                Usage.sort(lst);

            return lst;
        }
        catch (Exception e) {
            Log.d(TAG, "getUsages encountered " + e.getClass().toString() + ":" + e.getMessage());
            return null;
        }
    }
    /**
     * Returns false when serialising a usage throws; the array is built in full before it is
     * stored, so a failure leaves the previous usage entry in place.
     */
    public boolean setUsages(List<Usage> lst) {
        try {
            addUsagesToJSON(other, lst);
            return true;
        }
        catch (Exception e) {
            Log.d(TAG, "setUsages encountered " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
    }

    /**
     * Divides by the display ratio only when display is true and a display unit is set; otherwise
     * the quantity passes through unchanged.
     */
    public double convert(boolean display, double qty) {
        double ret = qty;
        if(display) {
            if (!TextUtils.isEmpty(getDisplayUnit())) {
                ret = ret / getDisplayRatio();
            }
        }
        return ret;
    }
    /**
     * Inverse of covertDefault2Display: with ratio 1000, 2.5 in the display unit becomes 2500;
     * zero and items without a display unit are returned unchanged.
     */
    public double covertDisplay2Default(double qty) {
        double ret = qty;
        if((qty != 0) && !TextUtils.isEmpty(this.getDisplayUnit())) {
            ret = ret * getDisplayRatio();
        }
        return ret;
    }
    public double covertDefault2Display(double qty) {
        double ret = qty;
        if((qty != 0) && !TextUtils.isEmpty(this.getDisplayUnit())) {
            ret = ret / getDisplayRatio();
        }
        return ret;
    }

    /**
     * Reads the usage array from other; a null object or a missing array returns null rather than
     * an empty list.
     */
    static public List<Usage> JSONObjectToUsages(JSONObject other) throws JSONException {
        if(null == other) {
            return null;
        }

        JSONArray lst = other.optJSONArray("usage");

        if(null == lst)
            return null;

        List<Usage> usages = new ArrayList<Usage>();
        for (int i = 0; i < lst.length(); i++) {
            JSONObject obj = lst.getJSONObject(i);
            // Entries without usage_type default to 0 and become plain Usage objects.
            int recipeType = obj.optInt("usage_type", 0);
            Usage usage;
            // usage type 1 refers to a dish
            if (recipeType == 1) {
                usage = new UsageDish(obj);
            } else {
                usage = new Usage(obj);
            }

            usages.add(usage);
        }
        Usage.sort(usages);
        return usages;
    }

    /**
     * A null or empty list removes the usage key instead of writing an empty array, so
     * JSONObjectToUsages afterwards returns null.
     */
    static public void addUsagesToJSON(JSONObject other, List<Usage> usages) throws JSONException {
        if(null == usages || usages.size() <= 0) {
            if(other.has("usage")) {
                other.remove("usage");
            }
            return ;
        }

        JSONArray lst = new JSONArray();

        for (AbstractJSON abson : usages) {
            lst.put(abson.toJSON());
        }
        other.put("usage", lst);
    }

    /**
     * Requires an id; without one it logs a warning and returns null without touching the
     * database. Otherwise it loads the stored item, or creates one with that id, overwrites only
     * the fields present in data, saves it, and then applies any balance as a stock take.
     */
    static public Inventory remoteImport(InventoryDataSource inventoryDB, JSONObject data) throws JSONException {
        Inventory item;
        if (data.has(KEY.ID)) {
            long inventoryID = data.getLong(KEY.ID);

            item = inventoryDB.get(inventoryID);
            if(item == null) {
                item = new Inventory();
                item.setId(inventoryID);
            }

            if (data.has(KEY.NAME)) {
                item.setName(data.getString(KEY.NAME).trim());
            }
            if (data.has(KEY.QTY_BELOW)) {
                item.setQtyBelow(data.getDouble(KEY.QTY_BELOW));
            }
            // other is replaced before the individual other-backed keys below are applied, so
            // those top-level keys win over the same keys inside the imported other string;
            // reversing the order would wipe them.
            if (data.has(KEY.OTHER)) {
                item.other = new JSONObject(data.getString(KEY.OTHER));
            } else {
                item.other = new JSONObject();
            }
            if (data.has(KEY.TYPE)) {
                item.setType(data.getInt(KEY.TYPE));
            }
            if (data.has(KEY.STATUS)) {
                item.setStatus(data.getInt(KEY.STATUS));
            }

            // A server time is taken only when it is newer than the stored one; a record without
            // modify is stamped with the current time.
            if (data.has(KEY.MODIFY)) {
                long modifyServer = data.optLong(KEY.MODIFY, 0);
                if (modifyServer > item.getModify()) {
                    item.setModify(modifyServer);
                }
            }
            else {
                item.setModify(System.currentTimeMillis());
            }

            if (data.has(KEY.DES)) {
                item.setDescription(data.getString(KEY.DES).trim());
            }
            if (data.has(KEY.COST_PRICE)) {
                item.setCostPrice(data.getDouble(KEY.COST_PRICE));
            }
            if (data.has(KEY.SUPPLIER)) {
                item.setSupplier(data.getString(KEY.SUPPLIER).trim());
            }

            if (data.has(KEY.CATEGORY)) {
                item.setCategory(data.getString(KEY.CATEGORY).trim());
            }
            if (data.has(KEY.NOTIFICATION)) {
                item.setNotification(data.getString(KEY.NOTIFICATION).trim());
            }
            if (data.has(KEY.QTY_BELOW)) {
                item.setQtyBelow(data.getDouble(KEY.QTY_BELOW));
            }

            if (data.has(KEY.DISPLAY_RATIO)) {
                item.setDisplayRatio(data.getDouble(KEY.DISPLAY_RATIO));
            }
            if (data.has(KEY.DISPLAY_UNIT)) {
                item.setDisplayUnit(data.getString(KEY.DISPLAY_UNIT));
            }
            if (data.has(KEY.UNIT)) {
                item.setUnit(data.getString(KEY.UNIT));
            }

            //Have to save the information from the source
            inventoryDB.save(null, item, true);


            // Adjustment failures are only logged as warnings; the item has already been saved and
            // is still returned.
            if(data.has(KEY.BALANCE)) {
                try {
                    DishManager dishManager = DishManager.getInstance();
                    InventoryTransactionHelper transactionDB = dishManager.getInventoryDataSource().getTransactionDataSource();
                    double qty = data.getDouble(KEY.BALANCE);
                    InventoryTransactionHelper dbTrans = inventoryDB.getTransactionDataSource();
                    // The current stock is summed from the start of today's opening time, and the
                    // new transaction stores the imported figure as the actual stock.
                    long opening = PrefManager.getOpeningTimeOfTheDay(dishManager.getContext(), true);
                    InventoryTransactionSummary summary = new InventoryTransactionSummary(dbTrans, item, opening, 0);
                    double stock = summary.getBalance(false, true);
                    InventoryTransaction trans = new InventoryTransaction();
                    trans.setInventoryId(item.getId());
                    trans.setUsageTime(System.currentTimeMillis());
                    trans.setDescription("JSON Import");
                    trans.setUser(PrefManager.getUser(dishManager.getContext()));
                    trans.setStock_ActualStock(qty);

                    // record the difference to the imported balance as usage (2) or purchase (1)
                    if (stock > qty) {
                        // For example, stock 10 and imported 7 record 3 of usage, type 2; stock 5
                        // and imported 8 record 3 of purchase, type 1; equal values record 0 as
                        // type 1.
                        trans.setUsage(stock - qty);
                        trans.setType(2);
                    } else {
                        trans.setUsage(qty - stock);
                        trans.setType(1);
                    }

                    if(null != inventoryDB) {
                        // The cached entry for this item is cleared before the transaction is
                        // saved.
                        dishManager.inventoryClearCache(trans.getInventoryId());
                    }
                    if (!transactionDB.save(trans, false)) {
                        DishManager.eventWarning(TAG, "importInventory " + item.getName() + " stock take has failed to update!");
                    }
                }
                catch(Exception e) {
                    DishManager.eventWarning(TAG, "importInventory " + item.getName()
                            + " stock take has encountered " + e.getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
        }
        else {
            item = null;
            DishManager.eventWarning(TAG, "importInventory missing parameter id:" + data.toString());
        }

        return item;
    }

    /**
     * Writes other as a string and the threshold in the base unit, matching what fromJSON reads
     * back.
     */
    @Override
    public JSONObject toJSON() throws JSONException{

        JSONObject jobj = new JSONObject();
        jobj.put(
                KEY.ID, this.getId()
        );
        jobj.put(
                KEY.MODIFY, this.getModify()
        );
        jobj.put(
                KEY.SYNC, this.getSync()
        );
        jobj.put(
                KEY.NAME, this.getName()
        );
        jobj.put(
                KEY.OTHER, this.other.toString()
        );
        jobj.put(
                KEY.QTY_BELOW, this.getQtyBelow(false)
        );
        jobj.put(
                KEY.TYPE, this.getType()
        );
        jobj.put(
                KEY.STATUS, this.getStatus()
        );
        jobj.put(
                "cloud", this.getCloud()
        );
        return jobj;
    }
    /**
     * Fields absent from jobj keep their current values, except other, which resets to empty, and
     * modify and sync, which become 0.
     */
    @Override
    public void fromJSON(JSONObject jobj) throws JSONException {
        if(jobj.has(KEY.ID)) {
            this.setId(jobj.getLong(KEY.ID));
        }
        if(jobj.has(KEY.NAME)) {
            this.setName(jobj.getString(KEY.NAME));
        }
        if(jobj.has(KEY.QTY_BELOW)) {
            this.setQtyBelow(jobj.getDouble(KEY.QTY_BELOW));
        }
        if(jobj.has(KEY.OTHER)) {
            this.other = new JSONObject(jobj.getString(KEY.OTHER));
        }
        else {
            this.other = new JSONObject();
        }

        if(jobj.has(KEY.TYPE)) {
            this.setType(jobj.getInt(KEY.TYPE));
        }
        if(jobj.has(KEY.STATUS)) {
            this.setStatus(jobj.getInt(KEY.STATUS));
        }
        this.setModify(jobj.optLong(KEY.MODIFY, 0));
        this.setSync(jobj.optLong(KEY.SYNC, 0));
        this.setCloud(jobj.optString("cloud", null));
    }

    /**
     * Fills the given ParseObject and returns the same object; a null name is written as an empty
     * string.
     */
    public ParseObject toParseObject(ParseObject pobj) {
        pobj.put(
                KEY.ID, this.getId()
        );
        pobj.put(
                KEY.MODIFY, this.getModify()
        );

        if(this.name == null) {
            pobj.put(
                    KEY.NAME, ""
            );
        }
        else {
            pobj.put(
                    KEY.NAME, this.getName()
            );
        }
        pobj.put(
                KEY.QTY_BELOW, this.getQtyBelow(false)
        );
        pobj.put(
                KEY.TYPE, this.getType()
        );
        pobj.put(
                KEY.STATUS, this.getStatus()
        );

        // Each key of other becomes its own string column, with nested values such as the usage
        // array written as JSON text; these puts come after the fixed columns, so a key in other
        // with the same name as one of them overwrites it.
        if(other != null) {
            Iterator<String> iter = other.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    if (other.get(key) != null) {
                        pobj.put(key, other.get(key).toString());
                    } else {
                        pobj.put(key, "");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "toParseObject JSONException:" + e.getMessage(), e);
                }
            }
        }
        else {

            pobj.put(
                    KEY.OTHER, ""
            );
        }
        return pobj;
    }
}
