/*
 * Models one inventory stock movement and converts it between three forms: a flat JSON record, a
 * Parse cloud object, and an imported cloud JSON that is saved locally. Fixed columns such as
 * quantity, times, type and status are plain fields. Optional attributes like parent stock, order
 * number, user, device and usage lists live in one shared JSONObject bag, `other`, which the typed
 * getters and setters read and write. toJSON and fromJSON keep that bag as a single string, while
 * toParseObject spreads its keys out as separate columns. importTransaction reverses that spread
 * by keeping unknown keys in the bag.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.parse.ParseObject;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryTransaction extends AbstractJSON {

    static final String TAG = "InventoryTransaction";

    /**
     * Only held in memory: neither toJSON nor toParseObject writes it, so it is lost after a round
     * trip.
     */
    private Object tag = null;

    public void setTag(final Object t)
    {
        tag = t;
    }

    public Object getTag()
    {
        return tag;
    }

    /**
     * Inward types are the block from IN_NONE (100) up to, but not including, OUT_NONE (200), so
     * IN_REFUND (106) counts as in.
     */
    public boolean isIn() {
        return this.type >= TYPE.IN_NONE && this.type < TYPE.OUT_NONE;
    }

    /**
     * Outward types run from 200 up to, but not including, PENDING_TYPE (1000); for example
     * OUT_SPILLAGE (205) counts as out.
     */
    public boolean isOut() {
        return this.type >= TYPE.OUT_NONE && this.type < TYPE.PENDING_TYPE;
    }

    /**
     * Any type of 1000 or more is pending, so PENDING_TRANSFER (1101) and PENDING_OTHER (1102) are
     * neither in nor out.
     */
    public boolean isPending() {
        return this.type >= TYPE.PENDING_TYPE;
    }

    /**
     * Because && binds tighter than ||, this reads as LAST_PAST_BALANCE (-1) or 0 <= type < 100,
     * which covers SUMMARY, SUMMARY_IN and SUMMARY_OUT.
     */
    public boolean isSummary() {
        return this.type == TYPE.LAST_PAST_BALANCE//
                || this.type >= TYPE.SUMMARY//
                && this.type < TYPE.IN_NONE;
    }


    /**
     * Stays -1 until set; importTransaction removes any incoming id, so imported transactions keep
     * -1 when they are saved.
     */
    private long id = -1;
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private long inventoryId = -1;
    public long getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(long inventoryId) {
        this.inventoryId = inventoryId;
    }


    private double usage = 0;
    public double getUsage() {
        return usage;
    }

    public void setUsage(double usage) {
        this.usage = usage;
    }


    private long usageTime = -1;
    public long getUsageTime() {
        return usageTime;
    }

    public void setUsageTime(long usageTime) {
        this.usageTime = usageTime;
    }


    /**
     * New transactions default to IN_PURCHASE (102), so isIn() is true until setType or fromJSON
     * changes it.
     */
    private int type = TYPE.IN_PURCHASE;
    public int getType()
    {
        return type;
    }

    public void setType(int t)
    {
        this.type = t;
    }


    private int status = -1;
    public int getStatus()
    {
        return status;
    }

    public void setStatus(int s)
    {
        this.status = s;
    }


    /**
     * Starts empty, but fromJSON can set it to null when "inv_ref" is missing; toParseObject
     * writes null as "".
     */
    private String reference = "";
    public String getReference()
    {
        return reference;
    }

    public void setReference(String s)
    {
        reference = s;
    }


    private long modifyTime = -1;
    public long getModify()
    {
        return modifyTime;
    }

    public void setModify(long time)
    {
        modifyTime = time;
    }


    private long syncTime;
    public long getSync()
    {
        return syncTime;
    }

    public void setSync(long time)
    {
        syncTime = time;
    }


    private long deleteTime;
    public long getDelete()
    {
        return deleteTime;
    }

    public void setDelete(long time)
    {
        deleteTime = time;
    }

    private String cloud;
    public String getCloud() {
        return this.cloud;
    }

    public void setCloud(String s) {
        this.cloud = s;
    }

    double totalCostPrice = 0;

    private double totalPriceValue = 0;
    /**
     * Returns the magnitude of the stored value, for example -12.5 gives 12.5; the stored sign can
     * still be read through toJSON.
     */
    public double getTotalOrderPriceVal()
    {
        return this.totalPriceValue == 0 ? 0:
                this.totalPriceValue < 0 ? -this.totalPriceValue : this.totalPriceValue;
    }

    public void setTotalPriceVal(final double t)
    {
        this.totalPriceValue = t;
    }

    public String getDescription() {
        return other.optString("des", null);
    }

    /**
     * Holds every optional attribute; getOthers returns this live object, so changes made through
     * it change the transaction directly.
     */
    private JSONObject other = new JSONObject();
    public JSONObject getOthers() {
        return this.other;
    }

    /**
     * Parses the usage list out of the bag through Inventory.JSONObjectToUsages; returns null if
     * there are no usages or if parsing throws, and sorts only when asked.
     */
    public List<Usage> getInternalUsages(boolean sort)
    {
        try {
            List<Usage> usages = Inventory.JSONObjectToUsages(this.other);
            if (usages == null) {
                return null;
            }

            if (sort) {
                if (usages != null) {
                    Usage.sort(usages);
                }
            }

            return usages;
        } catch (Exception e) {
            Log.d(TAG, "getUsages encountered " + e.getClass().toString()
                    + ":" + e.getMessage());
        }
        return null;
    }

    /**
     * Writes the list into the bag through Inventory.addUsagesToJSON; returns false and logs if
     * that call throws.
     */
    public boolean setInternalUsages(final List<Usage> usages) {
        try {
            Inventory.addUsagesToJSON(this.other, usages);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "setUsages encountered " + e.getClass().toString()
                    + ":" + e.getMessage());
        }
        return false;
    }

    public void setShift(final long shift) {
        try {
            this.other.put("shift", shift);
        } catch (JSONException e) {
            Log.e(TAG, "setShift throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public void setDescription(final String des) {
        try {
            if (des == null) {
                this.other.remove("des");
            }
            this.other.put("des", des);
        } catch (JSONException e) {
            Log.e(TAG, "setDescription throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public long getParentStock() {
        if (this.other != null) {
            return other.optLong("inv_parent_id", 0);
        }
        return 0;
    }

    /**
     * Zero means no parent: the key is removed rather than stored, and getParentStock returns 0
     * when the key is missing.
     */
    public void setParentStock(final long id) {
        try {
            if (id == 0) {
                other.remove("inv_parent_id");
            } else {
                other.put("inv_parent_id", id);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setParentStock throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public long getOrder_OrderNo() {
        if (this.other != null) {
            return other.optLong("order", 0);
        }
        return 0;
    }

    /**
     * Same convention as parent stock: an order number of 0 removes the "order" key.
     */
    public void setOrder_OrderNo(final long orderNo) {
        try {
            if (orderNo == 0) {
                other.remove("order");
            } else {
                other.put("order", orderNo);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setOrder_OrderNo throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public double getOrder_OrderPriceVal() {
        if (this.other != null) {
            return other.optDouble("prices_value", 0.0);
        }
        return 0;
    }

    public void setOrder_OrderPriceVal(final double val) {
        try {
            if (val == 0) {
                other.remove("prices_value");
            } else {
                other.put("prices_value", val);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setOrder_OrderPriceVal throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public double getStock_ActualStock() {
        if (this.other != null) {
            return other.optDouble("stock_actual", 0.0);
        }
        return 0;
    }

    /**
     * Unlike the order setters, this always writes, so an actual stock of 0 is stored explicitly.
     */
    public void setStock_ActualStock(final double stock) {
        try {
            other.put("stock_actual", stock);
        } catch (JSONException e) {
            Log.e(TAG, "setOther_ActualStock throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    /**
     * Stored in the bag rather than in a field, so it reaches the cloud as its own column through
     * toParseObject.
     */
    public void setTotalCostPriceVal(final double val) {
        try {
            other.put("cost_price_total_value", val);
        } catch (Exception e) {
            DishManager.eventError("InventoryTransaction",
                    "setTotalCostPriceVal encountered " + e.getClass().toString()
                            + ":" + e.getMessage());
        }
    }

    public double getTotalCostPriceVal() {
        return other.optDouble("cost_price_total_value", 0.0);
    }

    /**
     * Null or empty input removes "user", so getUser then returns null instead of an empty string.
     */
    public void setUser(final String user) {
        try {
            if (TextUtils.isEmpty(user)) {
                other.remove("user");
            } else {
                other.put("user", user);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setOther_User throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public String getUser() {
        return other.optString("user", null);
    }

    public String getDevice() {
        return other.optString("device", null);
    }

    public void setDevice(final String user) {
        try {
            if (TextUtils.isEmpty(user)) {
                other.remove("device");
            } else {
                other.put("device", user);
            }
        } catch (JSONException e) {
            Log.e(TAG, "setOther_Device throws JSONException:"
                    + e.getMessage(), e);
        }
    }

    public String getOther() {
        return this.other.toString();
    }

    /**
     * Always leaves `other` non-null: null, empty or malformed text becomes an empty object, and
     * the malformed case is logged.
     */
    public void setOther(String other) {

        try {
            if (!TextUtils.isEmpty(other)) {
                this.other = new JSONObject(other);
            }else{
                this.other = new JSONObject();
            }
        } catch (JSONException e) {
            Log.e(TAG, "setOther JSONException:"
                    + e.getMessage(), e);
            this.other = new JSONObject();
        }
    }

    /**
     * The bag is written as one string under "other", and fromJSON parses it back; totalCostPrice
     * and tag are not included.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", id);
        data.put("inv_id", inventoryId);
        data.put("inv_usage", usage);
        data.put("inv_usage_time", usageTime);
        data.put("inv_type", type);
        data.put("inv_status", status);
        data.put("inv_ref", reference);
        data.put("modify", modifyTime);
        data.put("sync", syncTime);
        data.put("delete", deleteTime);
        data.put("cloud", cloud);
        data.put("prices_total_value", this.totalPriceValue);
        data.put("other", this.other.toString());
        return data;
    }

    /**
     * id, inv_id, inv_usage, inv_usage_time, inv_status, inv_type, modify and delete must be
     * present, or getX throws after the earlier setters have already run. sync,
     * prices_total_value, inv_ref and cloud fall back to 0 or null.
     */
    @Override
    public void fromJSON(JSONObject j) throws JSONException {
        setId(j.getLong("id"));
        setInventoryId(j.getLong("inv_id"));
        setUsage(j.getDouble("inv_usage"));
        setUsageTime(j.getLong("inv_usage_time"));
        setStatus(j.getInt("inv_status"));
        setType(j.getInt("inv_type"));
        setReference(j.optString("inv_ref", null));
        setModify(j.getLong("modify"));
        setDelete(j.getLong("delete"));
        setSync(j.optLong("sync", 0));
        setTotalPriceVal(j.optDouble("prices_total_value", 0));
        setCloud(j.optString("cloud", null));
        if (j.has("other")) {
            other = new JSONObject(j.getString("other"));
        } else {
            other = new JSONObject();
        }
    }

    /**
     * Fills the given Parse object in place and returns it. The fixed fields go into named
     * columns, the parent's inventory name is added when it can be resolved, and each key in the
     * bag becomes its own column.
     */
    public ParseObject toParseObject(final DishManager dishManager, ParseObject po){
        po.put("id", getId());
        po.put("inv_id", inventoryId);
        po.put("inv_usage", usage);
        po.put("inv_usage_time", usageTime);
        po.put("inv_type", type);
        po.put("inv_status", status);
        po.put("delete", deleteTime);
        po.put("prices_total_value", this.totalPriceValue);

        if (reference == null) {
            po.put("inv_ref", "");
        } else {
            po.put("inv_ref", reference);
        }

        po.put("modify", modifyTime);

        if (other != null) {
            final long parent = this.getParentStock();
            // Looks up the parent transaction by the id kept in the bag, then its inventory item,
            // and stores that item's name so the cloud row can be read without a second lookup.
            if (dishManager.getInventoryDataSource() != null) {
                final InventoryDataSource inventoryDS = dishManager.getInventoryDataSource();
                InventoryTransaction parentTrx = inventoryDS.getTransactionDataSource().get(parent);
                if (parentTrx != null) {
                    po.put("inv_parent_name", inventoryDS.get(parentTrx.getInventoryId()).getName());
                }
            }

            // Each extra field becomes its own column
            Iterator<String> keys = this.other.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    // Every value is written as text, so a shift of 42 becomes "42" and a nested
                    // usage object becomes its JSON string.
                    if (this.other.get(key) != null) {
                        po.put(key, this.other.get(key).toString());
                    } else {
                        po.put(key, "");
                    }
                }catch(JSONException se){
                    Log.e(TAG, "toParseObject JSONException:"
                            + se.getMessage(), se);
                }
            }
        } else {
            po.put("other", "");
        }

        return po;
    }


    /**
     * Rebuilds a transaction from a cloud row shaped like toParseObject's output. Each known
     * column is moved into its field and removed from the JSON, and whatever remains becomes the
     * bag. Returns null on success, or an error message if decoding or saving throws.
     */
    public static String importTransaction(DishManager dm, JSONObject json)
    {
        InventoryTransaction trx = new InventoryTransaction();
        try {
            // The incoming id is dropped so that the saved record keeps the default id of -1.
            InventoryTransaction.removeKey(json, "id");

            if (json.has("inv_id")) {
                trx.setInventoryId(json.getLong("inv_id"));
                json.remove("inv_id");
            }

            if (json.has("inv_usage")) {
                trx.setUsage(json.getDouble("inv_usage"));
                json.remove("inv_usage");
            }

            if (json.has("inv_usage_time")) {
                trx.setUsageTime(json.getLong("inv_usage_time"));
                json.remove("inv_usage_time");
            }

            if (json.has("inv_type")) {
                trx.setType(json.getInt("inv_type"));
                json.remove("inv_type");
            }

            if (json.has("inv_status")) {
                trx.setStatus(json.getInt("inv_status"));
                json.remove("inv_status");
            }

            if (json.has("inv_ref")) {
                trx.setReference(json.getString("inv_ref"));
                json.remove("inv_ref");
            }

            if (json.has("modify")) {
                trx.setModify(json.getLong("modify"));
                json.remove("modify");
            }

            if (json.has("delete")) {
                trx.setDelete(json.getLong("delete"));
                json.remove("delete");
            }

            if (json.has("prices_total_value")) {
                trx.setTotalPriceVal(json.optDouble("prices_total_value", 0.0));
                json.remove("prices_total_value");
            }

            // Removes the server's bookkeeping columns so that they do not end up in the bag as
            // extra attributes.
            InventoryTransaction.removeKey(json, "ACL");
            InventoryTransaction.removeKey(json, "appVer");
            InventoryTransaction.removeKey(json, "owner");
            InventoryTransaction.removeKey(json, "controller");
            InventoryTransaction.removeKey(json, "createdAt");
            InventoryTransaction.removeKey(json, "objectId");
            InventoryTransaction.removeKey(json, "updatedAt");

            // Everything left over, such as shift, user, order or inv_parent_name, is kept as the
            // bag.
            trx.setOther(json.toString());

            // The JSON has already been changed in place by this point, so the caller's object no
            // longer holds the removed keys.
            dm.getInventoryDataSource().getTransactionDataSource().save(trx, false);
            return null;
        } catch (Exception e) {
            return "Error decoding inventory transaction:" + e.getMessage();
        }
    }

    /**
     * Changes the given object and returns that same object, not a copy; a missing key is ignored.
     */
    static JSONObject removeKey(JSONObject json, String key) {
        if (json.has(key)) {
            json.remove(key);
        }
        return json;
    }

    ///////////////////////
    /* Transaction type */
    /////////////////////

    public interface TYPE {

        /**
         * Kinds are grouped in numeric blocks: -1 and 0–2 are summaries, 100s are inward, 200s are
         * outward, and 1000 and above are pending; the is*() methods test these ranges.
         */
        static final int LAST_PAST_BALANCE = -1;

        static final int SUMMARY = 0;
        static final int SUMMARY_IN = 1;
        static final int SUMMARY_OUT = 2;
        
        static final int IN_NONE = 100;
        static final int IN_TRANSFER = 101;
        static final int IN_PURCHASE = 102;
        static final int IN_PREPARE = 103;
        static final int IN_RETURN = 104;
        static final int IN_CANCEL = 105;
        static final int IN_REFUND = 106;
        
        static final int OUT_NONE = 200;
        static final int OUT_SALES = 201;
        static final int OUT_VOID = 202;
        static final int OUT_TRANSFER = 203;
        static final int OUT_PREPARE = 204;
        static final int OUT_SPILLAGE = 205;

        static final int PENDING_TYPE = 1000;
        static final int PENDING_TRANSFER = 1101;
        static final int PENDING_OTHER = 1102;
    }

    /**
     * The two invoice constants reuse the first value of the in and out blocks, so INVOICE_IN
     * passes isIn() and INVOICE_OUT passes isOut().
     */
    public interface TYPE_DECLARATION {
        static final int FLOAT = 0;
        static final int SALES = 1;
        static final int DECLARE = 2;

        static final int INVOICE_IN = TYPE.IN_NONE;
        static final int INVOICE_OUT = TYPE.OUT_NONE;
    }

}
