/*
 * Holds one menu item and its prices, categories, departments, pictures and ratings, and turns it
 * into JSON in two forms. toJSON and fromJSON carry every stored field as is. export and
 * importDish use an interchange form that resolves category, department and modifier names through
 * DishManager, copies pictures and accepts flat price and stock columns. updateUsage keeps
 * DishManager's reverse maps from inventory and set-meal ids to dish ids in step with this dish's
 * price usages. checkStockLow reads those usages to raise low-stock warnings, emails and Telegram
 * messages, and uses the stockAlert state so each warning is sent once.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elmezo.androidmads.telegrambotlibrary.Telegram;
import com.elmezo.androidmads.telegrambotlibrary.Utils.TelegramCallback;
import com.elmezo.androidmads.telegrambotlibrary.models.Message;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.ModifierName;
import com.welnetia.sdk.storage.name.RatingName;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable record: the list getters return the live lists, so callers that add to or clear them
 * change this dish directly. The search cache in keywords and the usage sets tie the object to
 * DishManager's shared state.
 */
public class Dish extends AbstractJSON{

    public static final long ORDER_MULTIPLER = 100;

    /**
     * Marker values kept in smsDishIdPrefix. isOpen compares getSmsDishIdPref with SMS_ID_OPEN and
     * isAddOn with SMS_ID_ADD_ON, and importAdvance stores SMS_ID_OPEN when the import sets the
     * open flag.
     */
    public static final int SMS_ID_OPEN = -10000;
    public static final int SMS_ID_ADD_ON = -20000;
    public static final int SMS_ID_DISABLE = -500;

    static final String TAG = "DISH";

    /**
     * Both values are in milliseconds and apply to downloadFile's HTTP connection: three seconds
     * to connect and five seconds for each read.
     */
    public static final int TIMEOUT_CONNECT = 3000;
    public static final int TIMEOUT_READ = 5000;

    /**
     * importPrices throws when an import has more than this many price entries. Above three
     * entries it only logs an error event and carries on.
     */
    public static final int MAX_PRICE_LIST = 30;

    /**
     * Values held in stockAlert. checkStockLow runs only when the value is above ON, so OFF and ON
     * dishes are never checked. AUTO_ON means a low-stock warning has been sent and AUTO_OFF means
     * stock has recovered. For example, a dish at AUTO_OFF whose stock drops below its threshold
     * sends a warning and moves to AUTO_ON. Later checks send nothing more, and once the stock is
     * back above the threshold the dish returns to AUTO_OFF.
     */
    public interface STOCK_ALERT{

        public final static int OFF = -1;
        public final static int ON = 0;
        public final static int AUTO_OFF = 100;
        public final static int AUTO_ON = 101;
    }

    /**
     * These strings are the JSON property names used by toJSON, fromJSON, export and the import
     * methods. They are the keys of saved data, so changing a value makes data written under the
     * old string unreadable for that field.
     */
    public static interface KEY{
        public final static  String ID = "id";
        public final static  String READ_ONLY = "read_only";
        public final static  String VER = "ver";
        public final static  String MODIFY = "modify";
        public final static  String NAME = "name";
        public final static  String MODIFIER_INDEX = "mod_index";
        public final static  String MODIFIER = "modifier";
        public final static  String CATEGORY = "cat";

        public final static  String BARCODE = "barcode";
        public final static  String PICTURE = "picture";
        public final static  String OPEN_DISH = "open";

        public final static  String DESC = "desc";
        public final static  String OTHER = "other";
        public final static  String ORDER = "order";
        public final static  String CHEF = "chef";
        public final static  String STATUS = "status";
        public final static  String ITEM_COLOR = "item_color";
        public final static  String PROGRESS_STATUS_INITAL = "progress_status";
        public final static  String TAG = "tag";
        public final static  String PRINT_RECEIPT = "print_receipt";
        public final static  String PRINT_PREPARE = "print_prepare";
        public final static  String MASTER_ITEM_CODE = "master_item_code";
        public final static  String MEMBER_CATEGORY_CODE = "member_cateogry_code";
        public final static  String MEMBER_REWARD_PERCENTAGE = "member_reward_percentage";
        public final static  String MEMBER_REDEEM_VALUE = "member_redeem_value";
        /**
         * Writers put the same tax value under both keys. fromJSON and importDish read TAX_TYPE
         * first and use TAX_TYPE_CORRECT only when TAX_TYPE is absent.
         */
        public final static  String TAX_TYPE = "tax_yype";
        public final static  String TAX_TYPE_CORRECT = "tax_type";
        public final static  String LIST_PRICES = "list_prices";
        public final static  String PRICES_NAME = "prices_name";
        public final static  String PRICES_VALUE = "prices_value";
        public final static  String LIST_PICTURE = "list_picture";
        public final static  String PICTURE_OVERRIDE = "picture_override";
        public final static  String PICTURE_URL = "picture_url";
        public final static  String LIST_CATEGORY = "list_category";
        public final static  String LIST_DEPARTMENT = "list_department";
        public final static  String PREPARE_STATION = "prepare_station";
        public final static  String PREPARE_STATION_ID = "prepare_station_id";
        public final static  String LIST_RATING = "list_rating";
        public final static  String RATING_VALUE = "rating_val";
        public final static  String RATING_MAX = "rating_max";
        public final static  String RATING_STEP = "rating_step";
        public final static  String RATING_NAME = "rating_name";
        public final static  String DEPARTMENT_NAME_ID = "department_name_id";
        public final static  String CATEGORY_NAME_ID = "category_name_id";
        public final static  String LIST_NAME = "list_name";
        public final static  String SYNC = "sync";
        public final static  String LIST_INVENTORY = "list_inventory";
        public final static  String LIST_INVENTORY_TRANSACTION = "list_inventory_transaction";
        public final static  String LIST_TRANSACTION = "list_transaction";
        public final static  String INVENTORY_ID = "inv_id";
        public final static  String INVENTORY_PARENT_ID = "inv_parent_id";
        public final static  String INVENTORY_PARENT_NAME = "inv_parent_name";
        public final static  String INVENTORY_TYPE = "inv_type";
        public final static  String INVENTORY_STATUS = "inv_status";
        public final static  String INVENTORY_COMMENT = "inv_comment";
        public final static  String INVENTORY_REF = "inv_ref";
        public final static  String INVENTORY_USAGE = "inv_usage";
        public final static  String INVENTORY_USAGE_TIME = "inv_usage_time";
        public final static  String CATEGORY_SET_MEAL = "cat_set_meal";
        public final static  String SET_TYPE = "set_type";
        public final static  String USAGE_CANCEL_IDS = "usage_cancel_ids";
        public final static  String USAGE_REFUND_IDS = "usage_refund_ids";
        public final static  String USAGE_OUT_IDS = "usage_out_ids";

        public final static  String WEIGHT_CONVERSION = "weight_conversion";
        public final static  String STOCK_ALERT = "stock_alert";
        public final static  String THUMBNAIL = "thumbnail";
        public final static  String DELETE = "delete";
        public final static  String TYPE = "type";
        public final static  String VALUE = "value";
        public final static  String MIN = "min";
        public final static  String MAX = "max";
        /**
         * Both toJSON and exportAdvance write the raw smsDishIdPrefix field under this key, not
         * the value getSmsDishIdPref derives from it.
         */
        public final static  String SMS_DISH_ID_PREF = "sms_dish_id_prefix";
        public final static  String LIST_DISHES = "list_dish";

        public final static  String LIST_PRICES_PROPERTY = "list_prices_property";
        public final static  String USAGE = "usage";
        public final static  String USAGE_VALUE = "usage_val";

        public final static  String USAGE_TYPE = "usage_type";
        public final static  String USAGE_ID = "usage_id";
        public final static  String USAGE_ORG = "usage_org";
        public final static  String USAGE_OTHER = "usage_other";
    }

    /**
     * The constructor sets this to -1, which marks a dish with no id. importDish keeps -1 when the
     * JSON has no usable id.
     */
    long id = 0;
    String name;
    String description;
    String masterItemCode = null;
    String memberCategoryCode = null;
    /**
     * 100 is the default. export leaves the key out at 100, and importDish resets the field to 100
     * when the key is missing instead of keeping the current value.
     */
    double memberRewardPercentage = 100;
    double memberRedeemValue = 0.0;
    int taxType;

    /**
     * Milliseconds since the epoch. toJSON stores the number, while export writes it as formatted
     * text that the import path does not read back.
     */
    long savedTimeStamp;
    long syncTimeStamp;

    long order;
    String barcode;
    boolean chefRecommeded;
    boolean enable;
    /**
     * Lowercase search text built by match. null means it has not been built yet.
     */
    String keywords = null;
    /**
     * getSmsDishIdPref treats 0 and -1 as unset and falls back to the id. getOnlineDishIdPref
     * treats any value of 0 or below as unset, so the negative marker values count as unset only
     * there.
     */
    long smsDishIdPrefix = 0;
    /**
     * Starts at STOCK_ALERT.OFF, so a new dish is not stock-checked until the value is raised
     * above ON.
     */
    int stockAlert = -1;

    List<Price> prices;
    List<Category> categories;
    List<Picture> pictures;
    List<Department> departments;
    List<Rating> ratings;

    String pictureURL;

    /**
     * -1 means no modifier. exportDescription looks up the modifier name only when the value is
     * above zero.
     */
    int modifierIndex;

    int itemColor = 0;

    String specialTag;

    /**
     * -1 means not set, and export leaves the key out in that case.
     */
    int progressStatus = -1;

    /**
     * export writes printPrepare only when it is not zero. When the key is absent, importDish
     * keeps the dish's current value, which is 1 for a new Dish.
     */
    int printPrepare = 1;
    int printReceipt = 0;

    int priceProperty = 0;

    /**
     * A factor defaulting to 1. export leaves the key out at 1.
     */
    double weightConverion = 1;

    /**
     * Ids of the inventory items (hInventory) and set-meal dishes (hSetMeal) named by this dish's
     * price usages. They mirror the entries this dish holds in DishManager's reverse maps, so
     * clearUsage can remove exactly those entries later.
     */
    HashSet<Long> hInventory = new HashSet<>();
    HashSet<Long> hSetMeal = new HashSet<>();

    /**
     * Objects attached by callers. They are not part of toJSON or export.
     */
    Object tag;
    Object tag1;

    /**
     * The keyword string built by match() is cached in keywords. matchName() reuses that cache when
     * present and otherwise builds a plain string without caching it. Nothing in
     * this class resets the cache when the name, barcode, description or tag changes.
     */
    public boolean matchName(String match){
        // An empty query matches every dish. The text is lowercased but the query is not, so
        // callers must pass lowercase. When keywords is null, name must be non-null or toLowerCase
        // throws.
        if(TextUtils.isEmpty(match))
            return true;

        String text = keywords;
        if(text == null) {
            StringBuilder builder = new StringBuilder();
            builder.append(name.toLowerCase());
            if(!TextUtils.isEmpty(this.getDescriptionOnly()))
                builder.append(" " + this.getDescriptionOnly().toLowerCase());
            if(!TextUtils.isEmpty(this.getBarcode()))
                builder.append(" " + this.getBarcode().toLowerCase());
            if(!TextUtils.isEmpty(this.getSpecialTag()))
                builder.append(" " + this.getSpecialTag().toLowerCase());

            text = builder.toString();
        }
        Log.d(TAG, "keyword ("+id+"): " + text);
        // This is a substring test. For name "Fried Rice" and barcode "123", the text is "fried
        // rice 123": "rice" and "ce 1" match, while "Rice" does not.
        return text.contains(match);
    }

    /**
     * Builds and caches a richer search text. Category names get a "c:" prefix and department
     * names a "p:" prefix, and the words enable or disable, and open, are appended, so queries
     * such as "c:drinks" or "disable" filter on those. For example, an enabled dish "Tea" in
     * category Drinks, prepared at department Bar, gives "tea c:drinks p:bar enable". After this
     * runs, matchName also searches the richer text. On the first build, manager, name and both
     * lists must be non-null.
     */
    public boolean match(DishManager manager, String match){

        if(TextUtils.isEmpty(match))
            return true;
        if(keywords == null){
            StringBuilder builder = new StringBuilder();
            builder.append(name.toLowerCase());

            for(Category category : categories){
                builder.append(" c:" + manager.categoryName.getPrintableName(category.getId()).toLowerCase());
            }
            for(Department department : departments){
                builder.append(" p:" + manager.departmentName.getPrintableName(department.getId()).toLowerCase());
            }
            if(!TextUtils.isEmpty(this.getBarcode()))
                builder.append(" " + this.getBarcode().toLowerCase());
            if(!TextUtils.isEmpty(this.getDescriptionOnly()))
                builder.append(" " + this.getDescriptionOnly().toLowerCase());
            if(!TextUtils.isEmpty(this.getSpecialTag()))
                builder.append(" " + this.getSpecialTag().toLowerCase());

            if(enable){
                builder.append(" enable");
            }else{
                builder.append(" disable");
            }

            if(isOpen()){
                builder.append(" open");
            }
            keywords = builder.toString();
        }

        return keywords.contains(match);
    }

    /**
     * The lists are created empty here, so the add methods and the loops in usage, stock and JSON
     * code can run without null checks on a new dish. barcode starts as "", not null.
     */
    public Dish(){
        id = -1;
        savedTimeStamp = -1;
        order = 0;
        name = null;
        description = null;
        barcode = "";
        chefRecommeded = false;
        enable = true;
        prices = new ArrayList<Price>();
        categories = new ArrayList<Category>();
        pictures = new ArrayList<Picture>();
        departments = new ArrayList<Department>();
        ratings = new ArrayList<Rating>();

        modifierIndex = -1;
    }

    public long getId() {
        return id;
    }

    public void setId(long _id) {
        id = _id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag1() {
        return tag1;
    }

    public void setTag1(Object tag1) {
        this.tag1 = tag1;
    }

    public long getOrder() {
        return order;
    }

    public void setOrder(long _order) {
        order = _order;
    }

    public long getModifiedTime() {
        return savedTimeStamp;
    }

    /**
     * Formats with the device's default locale and time zone in the SHORT style. A dish never
     * saved still has -1 here, so it prints the instant one millisecond before the epoch in local
     * time.
     */
    public String getPrintableModifiedTime() {
        Calendar now = Calendar.getInstance();

        now.setTimeInMillis(savedTimeStamp);

        return DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT).format(now.getTime());
    }

    public void setModifiedTime(long _timeStamp) {
        savedTimeStamp = _timeStamp;
    }

    public long getSyncTime() {
        return syncTimeStamp;
    }

    public void setSyncTime(long _timeStamp) {
        syncTimeStamp = _timeStamp;
    }

    /**
     * The prefix is returned unless it is 0 or -1, in which case the id is used. For example, id
     * 42 with prefix 0 gives 42, while prefix -10000 gives -10000, which makes isOpen true.
     */
    public long getSmsDishIdPref() {
        if(smsDishIdPrefix == 0 || smsDishIdPrefix == -1)
            return id;
        return smsDishIdPrefix;
    }

    /**
     * Unlike getSmsDishIdPref, any prefix of 0 or below falls back to the id. So an open dish
     * (prefix -10000) with id 42 gives 42 here.
     */
    public long getOnlineDishIdPref() {
        if(smsDishIdPrefix <= 0)
            return id;
        return smsDishIdPrefix;
    }

    public void setSmsDishIdPref(long value) {
        smsDishIdPrefix = value;
    }

    /**
     * Returns the name trimmed of surrounding whitespace. A null name is returned as null.
     */
    public String getName() {
        if(name != null)
            return name.trim();
        return name;
    }

    /**
     * Used where a label must never be empty. A blank name becomes "unknown", and a master item
     * code is prefixed in brackets. For example, name " Tea " with code "T01" gives "[T01] Tea".
     */
    public String getNameWithMasterId() {
        String dishName = name;
        if(name != null) {
            dishName = dishName.trim();
        }

        if(TextUtils.isEmpty(dishName))
            dishName = "unknown";

        String masterItem = this.getMasterItemCode();

        if(!TextUtils.isEmpty(masterItem))
            dishName = "[" + masterItem + "] " + dishName;

        return dishName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    /**
     * importDescription stores modifiers after a '#' at the end of the description. This returns
     * the text before the last '#'. For example, "Spicy soup#Large;Small" gives "Spicy soup", and
     * "A#B#C" gives "A#B". Null or empty gives "".
     */
    public String getDescriptionOnly(){
        if(!TextUtils.isEmpty(description)) {
            int len = description.lastIndexOf("#");
            if (len >= 0) {
                return description.substring(0, len);
            }
            return description;
        }
        return "";
    }

    /**
     * Returns the raw text, including any '#' modifier suffix added by importDescription.
     */
    public String getDescription(){
        return description;
    }

    public void setDescription(String _description) {
        description = _description;
    }

    public int getModifierIndex(){
        return modifierIndex;
    }

    public void setModifierIndex(int index){
        modifierIndex = index;
    }

    public int getItemColor() { return itemColor; }

    public void setItemColor(int itemColor) { this.itemColor = itemColor; }

    public String getSpecialTag() {
        return specialTag;
    }

    public void setSpecialTag(String specialTag) {
        this.specialTag = specialTag;
    }

    public void setPriceProperty(int prop){
        priceProperty = prop;
    }

    public int getPriceProperty(){
        return priceProperty;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(int progressStatus) {
        this.progressStatus = progressStatus;
    }

    public int getPrintPrepare() {
        return printPrepare;
    }

    public int getPrintReceipt() {
        return printReceipt;
    }

    public double getWeightConversion(){
        return weightConverion;
    }

    public void setWeightConversion(double weight){
        weightConverion = weight;
    }

    public void setPrintPrepare(int printPrepare) {
        this.printPrepare = printPrepare;
    }

    public void setPrintReceipt(int printReceipt) {
        this.printReceipt = printReceipt;
    }

    /**
     * Never null: a missing code becomes "", which is what getNameWithMasterId and importDish
     * expect.
     */
    public String getMasterItemCode() {
        if(!TextUtils.isEmpty(masterItemCode))
            return masterItemCode;
        return "";
    }

    public void setMasterItemCode(String masterItemCode) {
        this.masterItemCode = masterItemCode;
    }

    public String getMemberCategoryCode() {
        if(!TextUtils.isEmpty(memberCategoryCode))
            return memberCategoryCode;
        return "";
    }

    public void setMemberCategoryCode(String memberCategoryCode) {
        this.memberCategoryCode = memberCategoryCode;
    }

    public double getMemberRewardPointPercentage() {
        return memberRewardPercentage;
    }

    public void setMemberRewardPointPercentage(double memberRewardPercentage) {
        this.memberRewardPercentage = memberRewardPercentage;
    }

    public double getMemberRedeempValue() {
        return memberRedeemValue;
    }

    public void setMemberRedeempValue(double redeemValue) {
        this.memberRedeemValue = redeemValue;
    }

    /**
     * When the various-item-tax preference is 0, this returns 0 whatever is stored. toJSON and
     * export read the field directly instead. Because importDish passes this getter's result as
     * the default, an import without a tax key stores 0 while that preference is 0.
     */
    public int getTaxType() {
        if(PrefManager.getVariousItemTax(DishManager.getInstance()) == 0)
            return 0;

        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    /**
     * Each call wraps this dish in a new DishOption. exportDescription uses it to produce the
     * modifier text.
     */
    public DishOption getOptions() {
        return new DishOption(this);
    }

    public boolean isChefRecommeded(){
        return chefRecommeded;
    }

    public boolean isAddOn(){
        return getSmsDishIdPref() == SMS_ID_ADD_ON;
    }

    public boolean isOpen(){
        return getSmsDishIdPref() == SMS_ID_OPEN;
    }

    public void setChefRecommeded(boolean recommended){
        chefRecommeded = recommended;
    }

    public boolean isEnable(){
        return enable;
    }

    public void setEnable(boolean enable){
        this.enable = enable;
    }

    public int getStockAlert(){
        return stockAlert;
    }

    public void setStockAlert(int stockAlert){
        this.stockAlert = stockAlert;
    }

    /**
     * True for ON, AUTO_ON and any other value except OFF and AUTO_OFF.
     */
    public boolean isStockAlert(){
        return (stockAlert != STOCK_ALERT.OFF && stockAlert != STOCK_ALERT.AUTO_OFF);
    }

    /**
     * Removes this dish's id from every reverse-map set it was added to, then empties the local
     * sets. It uses the current getId(), so it must run before the id changes, or the old id stays
     * in the maps. When no DishManager instance exists, it does nothing and keeps the local sets.
     */
    public void clearUsage(){
        DishManager dishManager = DishManager.getInstance();
        if(dishManager == null)
            return;

        if(!hInventory.isEmpty()){
            for(long id : hInventory){
                HashSet<Long> set = dishManager.getMapInventoryToDish().get(id);
                if(set != null){
                    set.remove(this.getId());
                }
            }
        }

        if(!hSetMeal.isEmpty()){
            for(long id : hSetMeal){
                HashSet<Long> set = dishManager.getMapSetMealToDish().get(id);
                if(set != null){
                    set.remove(this.getId());
                }
            }
        }

        hInventory.clear();
        hSetMeal.clear();
    }

    /**
     * Rebuilds the usage sets and reverse maps from the price usages. It clears first so usages
     * dropped since the last call leave the maps. For example, dish 3 with usages inventory 7 and
     * dish 12 ends with hInventory {7} and hSetMeal {12}, and 3 is added to map entries 7 and 12.
     * A missing map entry is created. Usage types other than inventory and dish are ignored, and
     * repeated ids collapse in the sets.
     */
    public void updateUsage(){
        DishManager dishManager = DishManager.getInstance();
        if(dishManager == null)
            return;

        clearUsage();

        for(Price price : prices){
            if(price.lUsages == null || price.lUsages.isEmpty())
                continue;

            List<Usage> inventories = price.lUsages;
            if(inventories != null && inventories.size()>0){
                for(Usage usage : inventories){
                    if(usage == null)
                        continue;
                    long id = usage.getId();
                    // type 0: inventory usage
                    if(usage.getType() == Usage.TYPE_INVENTORY){
                        hInventory.add(id);

                        HashSet<Long> set = dishManager.getMapInventoryToDish().get(id);
                        if(set != null)
                            set.add(this.getId());
                        else{
                            set = new HashSet<Long>();
                            set.add(this.getId());
                            dishManager.getMapInventoryToDish().put(id, set);
                        }
                        continue;
                    }
                    // type 1: set meal usage
                    if(usage.getType() == Usage.TYPE_DISH){
                        hSetMeal.add(id);

                        HashSet<Long> set = dishManager.getMapSetMealToDish().get(id);
                        if(set != null)
                            set.add(this.getId());
                        else{
                            set = new HashSet<Long>();
                            set.add(this.getId());
                            dishManager.getMapSetMealToDish().put(id, set);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both list methods return a new list copied from the set, so changing the list does not touch
     * the set.
     */
    List<Long> listInventory(){
        return new ArrayList<Long>(hInventory);
    }

    List<Long> listSetMeal(){
        return new ArrayList<Long>(hSetMeal);
    }

    boolean containInventory(long  id){
        return hInventory.contains(id);
    }

    boolean containSetMeal(long  id){
        return hSetMeal.contains(id);
    }

    /**
     * Sends a warning for this dish unless it is already at AUTO_ON. The event log always gets it,
     * and the inventory's notification targets get it through send when any are set. The dish is
     * then marked AUTO_ON and saved. The same step runs for every other dish that uses this
     * inventory and has stockAlert above zero, so dishes at ON are not touched. The loop runs over
     * a copy of the shared set, so changes made to that set meanwhile do not affect it.
     */
    private void stockLowInventory(DishManager dishManager, Inventory inventory){
        if(getStockAlert() != STOCK_ALERT.AUTO_ON) {
            DishManager.eventWarning("Stock Check", "One of the stock (" + inventory.getName() + ") required by " + getName() + " is running low!");
            String email = inventory.getNotification();
            if(!TextUtils.isEmpty(email)) {
                StringBuilder builder = new StringBuilder();
                String titleMsg = "[STOCK LOW ALERT] One of the stock (" + inventory.getName() + ") required by " + getName() + " is running low!";
                builder.append("One of the stock (" + inventory.getName() + ") required by " + getName() + " is running low!");
                builder.append("\n\nStock Name: " + inventory.getName());
                if (!TextUtils.isEmpty(inventory.getCategory()))
                    builder.append("\nCategory: " + inventory.getCategory());
                if (!TextUtils.isEmpty(inventory.getSupplier()))
                    builder.append("\nSupplier: " + inventory.getSupplier());
                if (!TextUtils.isEmpty(inventory.getDescription()))
                    builder.append("\nDescription: " + inventory.getDescription());
                send(dishManager.getContext(), email, titleMsg, builder.toString());
            }
        }
        //save auto so not continuous event
        setStockAlert(STOCK_ALERT.AUTO_ON);
        dishManager.saveDish(this, true, false, false);


        HashSet<Long> gUsages = dishManager.getMapInventoryToDish().get(inventory.getId());
        if(gUsages != null){
            ArrayList<Long> tmpUsages = new ArrayList<Long>(gUsages);
            for(long id : tmpUsages){
                if(id == this.getId())
                    continue;
                Dish aUsageDish = dishManager.getDish(id);
                if(aUsageDish != null && aUsageDish.getStockAlert() > 0){
                    //found this dish require stock check
                    if(aUsageDish.getStockAlert() != STOCK_ALERT.AUTO_ON){
                        DishManager.eventWarning("Stock Check", "One of the stock (" + inventory.getName() + ") required by " + aUsageDish.getName() + " is running low!");
                        String email = inventory.getNotification();
                        if(!TextUtils.isEmpty(email)) {
                            StringBuilder builder = new StringBuilder();
                            String titleMsg = "[STOCK LOW ALERT] One of the stock (" + inventory.getName() + ") required by " + aUsageDish.getName() + " is running low!";
                            builder.append("One of the stock (" + inventory.getName() + ") required by " + aUsageDish.getName() + " is running low!");
                            builder.append("\n\nStock Name: " + inventory.getName());
                            if (!TextUtils.isEmpty(inventory.getCategory()))
                                builder.append("\nCategory: " + inventory.getCategory());
                            if (!TextUtils.isEmpty(inventory.getSupplier()))
                                builder.append("\nSupplier: " + inventory.getSupplier());
                            if (!TextUtils.isEmpty(inventory.getDescription()))
                                builder.append("\nDescription: " + inventory.getDescription());
                            send(dishManager.getContext(), email, titleMsg, builder.toString());
                        }
                    }
                    //save auto so not continuous event
                    aUsageDish.setStockAlert(STOCK_ALERT.AUTO_ON);
                    dishManager.saveDish(aUsageDish, true, false, false);
                }

            }
        }
    }


    /**
     * Runs only when stockAlert is above ON. It finds each inventory usage's balance at the
     * timestamp and stops at the first one strictly below its threshold. For example, threshold 5
     * and balance 3 trigger stockLowInventory and return true, while a balance of 5 does not. If
     * no usage is low and the dish was AUTO_ON, it resets to AUTO_OFF, saves and returns true.
     * Otherwise it returns false. ignoreBalance is only passed on to saveDish in that reset.
     */
    public boolean checkStockLow(long timestamp, boolean ignoreBalance){
        try {
            if (getStockAlert() > STOCK_ALERT.ON) {
                DishManager dishManager = DishManager.getInstance();
                InventoryDataSource datasource = dishManager.getInventoryDataSource();
                InventoryTransactionHelper helper = datasource.getTransactionDataSource();
                for (Price price : prices) {
                    if(price.lUsages == null || price.lUsages.isEmpty())
                        continue;

                    List<Usage> inventories = price.lUsages;
                    if(inventories != null && inventories.size()>0 && dishManager != null){
                        for(Usage usage : inventories){
                            if(usage == null || usage.getType() != Usage.TYPE_INVENTORY)
                                continue;

                            Inventory inventory = datasource.get(usage.getId());
                            if(inventory != null){
                                InventoryTransactionSummary summary = new InventoryTransactionSummary(helper, inventory, timestamp, 0);
                                double value = summary.getBalance(false, true);
                                double below = inventory.getQtyBelow(false);
                                if(value < below) {
                                    stockLowInventory(dishManager, inventory);
                                    return true;
                                }
                            }
                        }
                    }
                }

                if (getStockAlert() == STOCK_ALERT.AUTO_ON) {
                    //save auto so not continuous event
                    setStockAlert(STOCK_ALERT.AUTO_OFF);
                    dishManager.saveDish(this, true, false, ignoreBalance);
                    return true;
                }

            }
        }catch(Exception e){
            DishManager.eventError("Stock Check", "Encountered "+e.getClass().toString()+":"+e.getMessage());
        }

        return false;
    }

    void send(Context context, String allEmail, String titleMsg, String msg){
        if(!TextUtils.isEmpty(allEmail)) {
            StringBuilder builder = new StringBuilder();

            builder.append(msg);
            builder.append("\n\nPowered by menu-vendor.example");
            String[] aEmails = allEmail.split("#");
            for (String email : aEmails) {
                if (email.startsWith("telegram")) {
                    // An entry with no '|' gives a one-element array, so nothing is sent for it.
                    // The continue below still keeps it from being emailed.
                    String[] aTelegram = email.split("\\|");
                    if (aTelegram.length > 1) {
                        Telegram telegram = new Telegram(PrefManager.getTelegramAcessToken(context));
                        String[] tgUsers = aTelegram[1].split(";");
                        for (int i = 0; i < tgUsers.length; i++) {
                            String msgOut = titleMsg + "\n\n" + builder;
                            try {
                                msgOut = URLEncoder.encode(msgOut, "utf-8");
                            } catch (Exception e) {

                            }
                            telegram.sendMessage(tgUsers[i], msgOut.replace("\n", " %0A"), Telegram.ParseMode.Markdown, new TelegramCallback<Message>() {
                                @Override
                                public void onResponse(Call call, Message response) {

                                }

                                @Override
                                public void onFailure(Call call, Exception e) {

                                }
                            });
                        }
                    }
                    continue;
                }

                // The first argument becomes fromEmail, and the target address becomes
                // senderEmail, which is what Email.postData gets first. run() is called directly,
                // not start(), so each email is posted on the caller's thread before the next
                // target is handled.
                new SendEmail("alerts@menu-vendor.example", email, titleMsg, builder.toString()).run();
            }
        }
    }

    /**
     * Carries one email. Line breaks in the content become <br/> for HTML mail, and fromEmail
     * stays null with the three-argument constructor.
     */
    private class SendEmail extends Thread{

        String fromEmail = null;
        String senderEmail;
        String subject;
        String content;

        SendEmail(String senderEmail, String subject, String content){
            this.senderEmail = senderEmail;
            this.subject = subject;
            this.content = content.replace("\n", "<br/>");
        }

        SendEmail(String fromEmail, String senderEmail, String subject, String content){
            this.senderEmail = senderEmail;
            this.fromEmail = fromEmail;
            this.subject = subject;
            this.content = content.replace("\n", "<br/>");
        }

        @Override
        public void run(){
            // When posting fails, an error event is logged with the converted content.
            boolean bResult = Email.postData(senderEmail, subject, content, fromEmail);
            if(!bResult){
                DishManager.eventError(TAG, "Failed to forward the message ("+content+") via email");
            }
        }
    }

    public List<Price> getListPrices() {
        return prices;
    }

    public void addPrice(Price value){
        prices.add(value);
    }

    public List<Category> getListCategories() {
        return categories;
    }

    public void addCategory(Category value){
        categories.add(value);
    }

    public List<Picture> getListPictures() {
        return pictures;
    }

    /**
     * Returns null when there are no pictures or the index is at or beyond the list size.
     */
    public Picture getPicture(int index) {
        if(pictures != null && !pictures.isEmpty() && index < pictures.size()){
            return  pictures.get(index);
        }
        return null;
    }

    public void addPicture(Picture value){
        pictures.add(value);
    }

    public List<Department> getListDepartments() {
        return departments;
    }

    public void addDepartment(Department value){
        departments.add(value);
    }

    public List<Rating> getListRatings() {
        return ratings;
    }

    public void addRating(Rating value){
        ratings.add(value);
    }

    /**
     * Each of these helpers leaves its key out when the list is empty. fromJSON replaces a list
     * only when its key is present, so loading into an existing Dish keeps the old list for a key
     * that was left out.
     */
    private void addPicturesToJSON(JSONObject json) throws JSONException {
        if(pictures != null && pictures.size() > 0){
            JSONArray array = new JSONArray();
            for(Picture picture : pictures){
                array.put(picture.toJSON());
            }
            json.put(KEY.LIST_PICTURE, array);
        }
    }

    private void addPricesToJSON(JSONObject json) throws JSONException {
        if(prices != null && prices.size() > 0){
            JSONArray array = new JSONArray();
            for(Price price : prices){
                array.put(price.toJSON());
            }
            json.put(KEY.LIST_PRICES, array);
        }
    }

    private void addCategoriesToJSON(JSONObject json) throws JSONException {
        if(categories != null && categories.size() > 0){
            JSONArray array = new JSONArray();
            for(Category category : categories){
                array.put(category.toJSON());
            }
            json.put(KEY.LIST_CATEGORY, array);
        }
    }
    private void addDepartmentsToJSON(JSONObject json) throws JSONException {
        if(departments != null && departments.size() > 0){
            JSONArray array = new JSONArray();
            for(Department department : departments){
                array.put(department.toJSON());
            }
            json.put(KEY.LIST_DEPARTMENT, array);
        }
    }

    private void addRatingToJSON(JSONObject json) throws JSONException {
        if(ratings != null && ratings.size() > 0){
            JSONArray array = new JSONArray();
            for(Rating rating : ratings){
                array.put(rating.toJSON());
            }
            json.put(KEY.LIST_RATING, array);
        }
    }

    /**
     * The full storage form: raw millisecond timestamps, the raw tax type under both tax keys, and
     * nested lists from each element's toJSON. fromJSON reads it back.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(KEY.ID, id);
        json.put(KEY.MASTER_ITEM_CODE, masterItemCode);
        json.put(KEY.MEMBER_CATEGORY_CODE, memberCategoryCode);
        json.put(KEY.MEMBER_REDEEM_VALUE, memberRedeemValue);
        json.put(KEY.MEMBER_REWARD_PERCENTAGE, memberRewardPercentage);
        json.put(KEY.TAX_TYPE, taxType);
        json.put(KEY.TAX_TYPE_CORRECT, taxType);
        json.put(KEY.MODIFY, savedTimeStamp);
        json.put(KEY.SYNC, syncTimeStamp);
        json.put(KEY.NAME, name);
        json.put(KEY.BARCODE, barcode);
        json.put(KEY.ORDER, order);
        json.put(KEY.DESC, description);
        json.put(KEY.MODIFIER_INDEX, modifierIndex);
        json.put(KEY.CHEF, chefRecommeded);
        json.put(KEY.TAG, specialTag);
        json.put(KEY.ITEM_COLOR, itemColor);
        json.put(KEY.PROGRESS_STATUS_INITAL, progressStatus);
        json.put(KEY.PRINT_PREPARE, printPrepare);
        json.put(KEY.PRINT_RECEIPT, printReceipt);
        json.put(KEY.WEIGHT_CONVERSION, weightConverion);
        json.put(KEY.LIST_PRICES_PROPERTY, priceProperty);
        json.put(KEY.STATUS, enable);
        json.put(KEY.STOCK_ALERT, stockAlert);
        json.put(KEY.PICTURE_URL, pictureURL);

        addPicturesToJSON(json);
        addPricesToJSON(json);
        addCategoriesToJSON(json);
        addDepartmentsToJSON(json);
        addRatingToJSON(json);

        json.put(KEY.SMS_DISH_ID_PREF, smsDishIdPrefix);

        return json;
    }

    private void JSONArrayToPictures(JSONArray array) throws JSONException {
        pictures.clear();
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            Picture newValue = new Picture(object);
            pictures.add(newValue);
        }
    }

    private void JSONArrayToCategories(JSONArray array) throws JSONException {
        categories.clear();
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            Category newValue = new Category(object);
            categories.add(newValue);
        }
    }

    private void JSONArrayToDepartments(JSONArray array) throws JSONException {
        departments.clear();
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            Department newValue = new Department(object);
            departments.add(newValue);
        }
    }

    private void JSONArrayToRatings(JSONArray array) throws JSONException {
        ratings.clear();
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            Rating newValue = new Rating(object);
            ratings.add(newValue);
        }
    }

    private void JSONArrayToPrices(JSONArray array) throws JSONException {
        prices.clear();
        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            Price newValue = new Price(object);
            prices.add(newValue);
        }
    }

    /**
     * Sets each field only when its key is present. The exceptions are SMS_DISH_ID_PREF, which
     * resets to 0 when absent, and the lists, which are replaced wholesale when present. The
     * search cache is left as it is.
     */
    public void fromJSON(JSONObject json) throws JSONException {
        if(json.has(KEY.ID))
            id = json.getLong(KEY.ID);
        if(json.has(KEY.MASTER_ITEM_CODE))
            masterItemCode = json.getString(KEY.MASTER_ITEM_CODE);
        if(json.has(KEY.MEMBER_REWARD_PERCENTAGE))
            memberRewardPercentage = json.getDouble(KEY.MEMBER_REWARD_PERCENTAGE);
        if(json.has(KEY.MEMBER_REDEEM_VALUE))
            memberRedeemValue = json.getDouble(KEY.MEMBER_REDEEM_VALUE);
        if(json.has(KEY.MEMBER_CATEGORY_CODE))
            memberCategoryCode = json.getString(KEY.MEMBER_CATEGORY_CODE);
        // The TAX_TYPE key is read first, matching the order used in importDish.
        if(json.has(KEY.TAX_TYPE))
            taxType = json.getInt(KEY.TAX_TYPE);
        else if(json.has(KEY.TAX_TYPE_CORRECT))
            taxType = json.getInt(KEY.TAX_TYPE_CORRECT);

        if(json.has(KEY.MODIFY))
            savedTimeStamp = json.getLong(KEY.MODIFY);
        if(json.has(KEY.SYNC))
            syncTimeStamp = json.getLong(KEY.SYNC);
        if(json.has(KEY.NAME))
            name = json.getString(KEY.NAME);
        if(json.has(KEY.ORDER))
            order = json.getInt(KEY.ORDER);
        if(json.has(KEY.DESC))
            description = json.getString(KEY.DESC);
        if(json.has(KEY.MODIFIER_INDEX))
            modifierIndex = json.getInt(KEY.MODIFIER_INDEX);
        if(json.has(KEY.BARCODE))
            barcode = json.getString(KEY.BARCODE);
        if(json.has(KEY.CHEF))
            chefRecommeded = json.getBoolean(KEY.CHEF);
        if(json.has(KEY.ITEM_COLOR))
            itemColor =  json.getInt(KEY.ITEM_COLOR);
        if(json.has(KEY.TAG))
            specialTag = json.getString(KEY.TAG);
        if(json.has(KEY.PROGRESS_STATUS_INITAL))
            progressStatus =  json.getInt(KEY.PROGRESS_STATUS_INITAL);
        if(json.has(KEY.PRINT_PREPARE))
            printPrepare = json.getInt(KEY.PRINT_PREPARE);
        if(json.has(KEY.PRINT_RECEIPT))
            printReceipt = json.getInt(KEY.PRINT_RECEIPT);
        if(json.has(KEY.LIST_PRICES_PROPERTY))
            priceProperty = json.getInt(KEY.LIST_PRICES_PROPERTY);
        if(json.has(KEY.WEIGHT_CONVERSION))
            weightConverion = json.getDouble(KEY.WEIGHT_CONVERSION);
        if(json.has(KEY.STOCK_ALERT))
            stockAlert = json.getInt(KEY.STOCK_ALERT);
        if(json.has(KEY.STATUS))
            enable = json.getBoolean(KEY.STATUS);
        if(json.has(KEY.SMS_DISH_ID_PREF))
            smsDishIdPrefix = json.getLong(KEY.SMS_DISH_ID_PREF);
        else
            smsDishIdPrefix = 0;

        if(json.has(KEY.LIST_PICTURE)){
            JSONArray array = json.getJSONArray(KEY.LIST_PICTURE);
            JSONArrayToPictures(array);
        }

        if(json.has(KEY.PICTURE_URL)){
            pictureURL = json.getString(KEY.PICTURE_URL);
        }

        if(json.has(KEY.LIST_CATEGORY)){
            JSONArray array = json.getJSONArray(KEY.LIST_CATEGORY);
            JSONArrayToCategories(array);
        }

        if(json.has(KEY.LIST_DEPARTMENT)){
            JSONArray array = json.getJSONArray(KEY.LIST_DEPARTMENT);
            JSONArrayToDepartments(array);
        }

        if(json.has(KEY.LIST_RATING)){
            JSONArray array = json.getJSONArray(KEY.LIST_RATING);
            JSONArrayToRatings(array);
        }

        if(json.has(KEY.LIST_PRICES)){
            JSONArray array = json.getJSONArray(KEY.LIST_PRICES);
            JSONArrayToPrices(array);
        }


    }


    /**
     * Only the first picture is exported. A File location is taken as a folder: the image is
     * copied there as "<id>.png", and that file name goes under PICTURE (id 42 gives "42.png"). A
     * String location is written as PICTURE_URL. Copy failures become a JSONException that export
     * catches and logs.
     */
    private void exportPictures(Context context, JSONObject json, Object pictureLocation) throws JSONException{

        if(pictures != null && pictures.size() > 0) {
            Picture picture =  pictures.get(0);
            if(pictureLocation != null) {
                try {
                    if(pictureLocation instanceof File) {
                        File imageFile = new File(picture.getImagePath(context));
                        File outFile = new File((File) pictureLocation, Long.toString(this.getId()) + ".png");
                        Picture.copy(imageFile, outFile);
                        json.put(KEY.PICTURE, Long.toString(this.getId()) + ".png");
                    }else if(pictureLocation instanceof String){
                        json.put(KEY.PICTURE_URL, (String)pictureLocation);
                    }
                }catch(Exception e){
                    throw new JSONException("Failed to copy image:"+pictureLocation.toString());
                }
            }
        }
    }

    /**
     * Returning false makes importDish drop all pictures, and true keeps the result. With no
     * PICTURE value, the current pictures stay. A value equal to the current first picture's image
     * string counts as unchanged. Otherwise the value is loaded from an http(s) URL or from a path
     * inside the import folder, and it replaces the first picture.
     */
    private boolean importPictures(Context context, JSONObject json, File location) throws Exception{
        boolean overwrite;
        String picturePath = json.optString(KEY.PICTURE, null);
        Picture picture = null;
        String oldPath = null;
        if(pictures != null && pictures.size() > 0) {
            picture = pictures.get(0);
            oldPath = picture.getImage(context).toString();
        }

        if(!TextUtils.isEmpty(picturePath)){
            overwrite = false;
            if (picture != null && !TextUtils.isEmpty(oldPath) && oldPath.compareTo(picturePath) == 0)
                overwrite = true;

            if (!overwrite) {
                // This prefix also matches https. The file is downloaded to a new image file,
                // which the finally block deletes once generatePicture has made its own picture.
                if(picturePath.startsWith("http")){
                    File lastFile = Picture.generateImageFile(context);
                    String errMsg = downloadFile(picturePath, lastFile);
                    if(TextUtils.isEmpty(errMsg)) {
                        try {
                            DishManager.eventInfo("ImportManager", "Download image successfully from "+picturePath);
                            Picture inPicture = Picture.generatePicture(context, Uri.fromFile(lastFile));
                            if(inPicture == null) {
                                DishManager.eventWarning("ImportManager", "Item("+getName()+") download image from "+picturePath+" has encountered error!");
                                return false;
                            }

                            // The old picture is deleted only after the new one was built, so a
                            // failed load keeps the old picture until importDish clears the list.
                            if (pictures != null && !pictures.isEmpty()) {
                                Picture.deletePicture(context, pictures.get(0));
                            }

                            if (this.getListPictures() != null && !this.getListPictures().isEmpty()) {
                                this.getListPictures().remove(0);
                            }
                            this.addPicture(inPicture);
                        } finally {
                            if(lastFile.exists())
                                lastFile.delete();
                        }
                    }else{
                        DishManager.eventWarning("ImportManager", "http ("+picturePath+") image download is not supported for Item ("+getName()+")!");
                        return false;
                    }
                }else {

                    // The relative path is resolved against the import folder. isInsideFolder
                    // rejects paths that leave it. For example, "../x.png" under /imp resolves to
                    // /x.png, so the method returns false.
                    File inputImagePath = new File(location, picturePath);
                    if(!isInsideFolder(location, inputImagePath)) {
                        DishManager.eventWarning("ImportManager", "Item("+getName()+") image path "+picturePath+" is outside of the import folder!");
                        return false;
                    }
                    Picture inPicture = Picture.generatePicture(context, Uri.fromFile(inputImagePath));
                    if(inPicture == null) {
                        DishManager.eventWarning("ImportManager", "Item("+getName()+") copy image from "+picturePath+" has encountered error!");
                        return false;
                    }

                    if (pictures != null && !pictures.isEmpty()) {
                        Picture.deletePicture(context, pictures.get(0));
                    }

                    if (this.getListPictures() != null && !this.getListPictures().isEmpty()) {
                        this.getListPictures().remove(0);
                    }
                    this.addPicture(inPicture);
                }
            }
            return true;
        }

        return true;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links. Appending the separator keeps a
     * sibling such as /imp2 from matching base /imp. The folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Returns null on success or an error message on failure, which is what importPictures tests.
     * Only status 200 counts as success. The body is copied in 4 KB chunks, and the finally block
     * closes both streams and disconnects on every path.
     */
    public String downloadFile(String urlString, File destinationFile) {

            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                /* Open a connection to that URL. */
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(TIMEOUT_CONNECT);/* milliseconds */
                urlConnection.setReadTimeout(TIMEOUT_READ);

                urlConnection.connect();

                int responseCode = urlConnection.getResponseCode();
                if(responseCode != 200){
                    return "Failed to download image! It returned HTTP "+urlConnection.getResponseCode()+" "+urlConnection.getResponseMessage();
                }else{
                    urlConnection.getContentLength();
                    // download the file
                    inputStream = urlConnection.getInputStream();
                    fileOutput = new FileOutputStream(destinationFile);

                    byte[] buffer = new byte[4096];
                    int bufferLength = 0;

                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                    return null;
                }
            }catch(Exception e){
                return "Failed to download image! Error Msg:"+e.toString();
            }finally {
                try {
                    if(fileOutput != null)
                        fileOutput.close();
                    if(inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) { }

                if(urlConnection != null)
                    urlConnection.disconnect();
            }

    }

    /**
     * Takes a list of 1 to 30 price entries. The current prices are cleared before parsing, so
     * they are gone even when this throws later. An entry that Price.importFrom rejects is logged
     * and skipped. For example, four entries with one bad one leave three prices and log an error
     * (more than three) and a warning. If no entry succeeds, it throws.
     */
    private void importPrices(JSONObject json) throws Exception{
        JSONArray array = json.optJSONArray(KEY.LIST_PRICES);
        if(array == null || array.length() == 0){
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Prices is empty!");
            throw new Exception("Prices is empty!");
        }
        if(array.length() > MAX_PRICE_LIST){
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Prices is limited to "+MAX_PRICE_LIST+"!");
            throw new Exception("Prices is limited to "+MAX_PRICE_LIST+"!");
        }

        if(array.length() > 3)
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Prices has more then 3 prices!");

        DishManager dishManager = DishManager.getInstance();

        if(getListPrices() != null)
            getListPrices().clear();

        for(int i=0;i<array.length();i++){
            JSONObject object = array.getJSONObject(i);
            try {
                Price price = Price.importFrom(dishManager, object);
                this.addPrice(price);
            }catch(Exception e){
                DishManager.eventWarning(TAG, "import Prices ("+object.toString()+") has encountered "+e.getClass().getSimpleName()+": "+e.getMessage());
            }
        }

        if(getListPrices().isEmpty()){
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Prices is empty! "+json.toString());
            throw new Exception("Prices is empty!");
        }
    }

    private void exportPrices(Context context, JSONObject json) throws JSONException{
        if(prices != null && prices.size() > 0){
            JSONArray array = new JSONArray();
            for(Price price : prices){
                array.put(price.export(context));
            }
            json.put(KEY.LIST_PRICES, array);
        }
    }

    /**
     * Each entry must have a non-empty name. A missing name key makes getString throw. Names are
     * matched to existing ids, and unknown names are added to the shared CategoryName registry at
     * once, so they stay there even if the import fails later. The dish's category list is
     * replaced.
     */
    private void importCategories(DishManager dishManager, JSONObject json) throws Exception{
        JSONArray array = json.optJSONArray(KEY.LIST_CATEGORY);
        if(array == null || array.length() == 0){
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Category is empty!");
            throw new Exception("Category is empty!");
        }

        List<Category> categories = getListCategories();
        categories.clear();
        CategoryName categoryName = dishManager.categoryName;
        for(int i=0;i<array.length();i++){
            String name = array.getJSONObject(i).getString(KEY.NAME);
            if(TextUtils.isEmpty(name)){
                DishManager.eventError("ImportManager", "Dish(" + getName() + ") Category Name is empty!");
                throw new Exception("Category Name is empty!");
            }

            Name categoryNameMerge = categoryName.findId(name);
            if (categoryNameMerge == null) {
                categoryNameMerge = new Name(name);
                categoryName.add(categoryNameMerge, true, true);
            }
            Category category = new Category(categoryNameMerge.getId());
            categories.add(category);
        }
    }

    private void exportCategories(Context context, JSONObject json) throws JSONException{
        if(categories != null && categories.size() > 0){
            JSONArray array = new JSONArray();
            for(Category category : categories){
                array.put(category.export(context));
            }
            json.put(KEY.LIST_CATEGORY, array);
        }
    }

    /**
     * The interchange form holds a single department name under PREPARE_STATION. It is required,
     * it is resolved or created like category names, and it replaces the department list with one
     * entry.
     */
    private void importDepartment(DishManager dishManager, JSONObject json) throws Exception{
        String name = json.optString(KEY.PREPARE_STATION);
        if(TextUtils.isEmpty(name)){
            DishManager.eventError("ImportManager", "Dish(" + getName() + ") Prepare Station is empty!");
            throw new Exception("Prepare Station is empty!");
        }

        List<Department> departments = getListDepartments();
        departments.clear();
        DepartmentName departmentName = dishManager.departmentName;
        Name departmentNameMerge = departmentName.findId(name);
        if(departmentNameMerge == null) {
            departmentNameMerge = new Name(name);
            departmentName.add(departmentNameMerge, true, true);
        }
        Department department =  new Department(departmentNameMerge.getId());
        departments.add(department);
    }

    /**
     * Only the first department is written, both by name and by id as text.
     */
    private void exportDepartments(Context context, JSONObject json) throws JSONException{
        DishManager dishManager = DishManager.getInstance();
        if(departments != null && departments.size() > 0){
            Department department = departments.get(0);
            String pName = dishManager.departmentName.findName(department.getId()).name;
            json.put(KEY.PREPARE_STATION, pName);
            json.put(KEY.PREPARE_STATION_ID, Long.toString(department.getId()));
        }
    }

    /**
     * Ratings are optional: a missing or empty list leaves the current ratings as they are, and
     * otherwise they are replaced.
     */
    private void importRating(DishManager dishManager, JSONObject json) throws Exception{
        JSONArray array = json.optJSONArray(KEY.LIST_RATING);
        if(array != null && array.length() != 0) {
            List<Rating> ratings = getListRatings();
            ratings.clear();
            RatingName ratingName = dishManager.ratingName;
            for (int i = 0; i < array.length(); i++) {
                ratings.add(Rating.importFromJSON(ratingName, array.getJSONObject(i)));
            }
        }
    }

    private void exportRating(Context context, JSONObject json) throws JSONException{
        if(ratings != null && ratings.size() > 0){
            JSONArray array = new JSONArray();
            for(Rating rating : ratings){
                array.put(rating.export(context));
            }
            json.put(KEY.LIST_RATING, array);
        }
    }

    /**
     * Writes the description without its '#' suffix and the modifier Name as JSON text. It also
     * writes the options' formatted text under MODIFIER, which importDescription joins back onto
     * the description.
     */
    private void exportDescription(Context context, JSONObject json) throws JSONException {
        if(!TextUtils.isEmpty(getDescriptionOnly()))
            json.put(KEY.DESC, getDescriptionOnly());

        long index = getModifierIndex();
        if(index > 0 && DishManager.getInstance() != null && DishManager.getInstance().modifierName != null) {
            Name mName = DishManager.getInstance().modifierName.findName(index);
            if(mName != null){
                json.put(KEY.MODIFIER_INDEX, mName.toJSON().toString());
            }
        }

        String modifier = this.getOptions().getFormatted();
        if(!TextUtils.isEmpty(modifier))
            json.put(KEY.MODIFIER, modifier);

    }
    private void importDescription(JSONObject json) throws JSONException {
        // Rebuilds the stored description. For example, DESC "Soup" with MODIFIER "Large,Small"
        // gives "Soup#Large;Small", from which getDescriptionOnly gives back "Soup".
        StringBuilder builder = new StringBuilder(json.optString(KEY.DESC, ""));
        String modifierStr = json.optString(KEY.MODIFIER, null);
        if(!TextUtils.isEmpty(modifierStr)){
            builder.append("#");
            builder.append(modifierStr.replace(",", ";"));
        }
        setDescription(builder.toString());

        // MODIFIER_INDEX holds a JSON object as text. An id above 0 sets the index, updates or
        // creates that Name and adds it to the modifier registry. Parse errors are ignored, and
        // the index stays unchanged.
        String modJSON = json.optString(KEY.MODIFIER_INDEX, null);
        if(!TextUtils.isEmpty(modJSON)) {
            try {
                ModifierName modifierName = DishManager.getInstance().modifierName;

                JSONObject jsonMod = new JSONObject(modJSON);
                long id = jsonMod.optLong("id", -1);
                if (id > 0) {
                    setModifierIndex((int) id);
                    Name modifier = modifierName.findName(id);
                    if (modifier != null) {
                        modifier.fromJSON(jsonMod);
                    } else {
                        modifier = new Name(jsonMod);
                    }
                    modifierName.add(modifier, true, true);
                }
            }catch(Exception e){

            }
        }

    }

    /**
     * A true open flag stores SMS_ID_OPEN. Otherwise SMS_DISH_ID_PREF is used, falling back to
     * getSmsDishIdPref. Since that getter returns the id when the prefix is 0 or -1, a dish with
     * id 42 and no key ends with prefix 42.
     */
    private void importAdvance(JSONObject json) throws JSONException {

        if(json.has(KEY.OPEN_DISH) && json.optBoolean(KEY.OPEN_DISH, false))
            setSmsDishIdPref(SMS_ID_OPEN);
        else
            setSmsDishIdPref(json.optLong(KEY.SMS_DISH_ID_PREF, getSmsDishIdPref()));
    }

    private void exportAdvance(Context context, JSONObject json) throws JSONException {

        json.put(KEY.OPEN_DISH, this.isOpen());
        json.put(KEY.SMS_DISH_ID_PREF, smsDishIdPrefix);
    }

    /**
     * Without a picture location, no picture data is exported.
     */
    public JSONObject export(Context context) throws JSONException{
        return export(context, null);
    }

    /**
     * Builds the interchange form read by importDish. Optional fields are left out at their
     * default values. Any exception is caught and logged, and the partly filled object is
     * returned, so callers always get JSON back.
     */
    public JSONObject export(Context context, Object pictureLocation) throws JSONException {
        JSONObject json = new JSONObject();

        try {

            if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Export JSON for item: " + name);
            }

            // importDish skips any object whose READ_ONLY is true, so exported items stay
            // importable.
            json.put(KEY.READ_ONLY, false);
            json.put(KEY.VER, 5);

            json.put(KEY.ID, id);
            // DateFormat.format takes the long as milliseconds and renders it in the default
            // locale and time zone. importDish does not read this key.
            json.put(KEY.MODIFY, new SimpleDateFormat("dd MMMM yyyy HH:mm").format(savedTimeStamp));
            json.put(KEY.NAME, name);
            json.put(KEY.ORDER, order);
            exportDescription(context, json);
            if(!TextUtils.isEmpty(barcode))
                json.put(KEY.BARCODE, barcode);
            json.put(KEY.CHEF, chefRecommeded);
            json.put(KEY.STOCK_ALERT, stockAlert);
            json.put(KEY.STATUS, enable);

            if(itemColor != 0)
                json.put(KEY.ITEM_COLOR, itemColor);

            if(progressStatus != -1)
                json.put(KEY.PROGRESS_STATUS_INITAL, progressStatus);

            if(printPrepare != 0)
                json.put(KEY.PRINT_PREPARE, printPrepare);

            if(printReceipt != 0)
                json.put(KEY.PRINT_RECEIPT, printReceipt);

            if(!TextUtils.isEmpty(masterItemCode))
                json.put(KEY.MASTER_ITEM_CODE, masterItemCode);

            if(!TextUtils.isEmpty(memberCategoryCode))
                json.put(KEY.MEMBER_CATEGORY_CODE, memberCategoryCode);

            if(specialTag != null)
                json.put(KEY.TAG, specialTag);

            if(memberRewardPercentage != 100.0)
                json.put(KEY.MEMBER_REWARD_PERCENTAGE, memberRewardPercentage);

            if(memberRedeemValue != 0.0)
                json.put(KEY.MEMBER_REDEEM_VALUE, memberRedeemValue);

            if(taxType != 0) {
                json.put(KEY.TAX_TYPE, taxType);
                json.put(KEY.TAX_TYPE_CORRECT, taxType);
            }

            json.put(KEY.LIST_PRICES_PROPERTY, priceProperty);
            if(weightConverion != 1)
                json.put(KEY.WEIGHT_CONVERSION, weightConverion);

            exportAdvance(context, json);

            // Pictures are exported only when a location is given and DishManager finds a
            // thumbnail for the first picture.
            if (pictureLocation != null && getListPictures() != null && !getListPictures().isEmpty()) {
                if(DishManager.getInstance().getImageThumbIgnoreDefault(getPicture(0), true) != null)
                    exportPictures(context, json, pictureLocation);
            }

            exportPrices(context, json);
            exportCategories(context, json);
            exportDepartments(context, json);
            exportRating(context, json);
        }catch(Exception e){
            DishManager.eventError("Export", "Dish " + this.getName() + " has encountered "+e.getClass().toString()+":"+e.getMessage());
        }

        return json;
    }

    /**
     * Reads the flat columns "stock<N>_name", _supplier, _category, _desc, _below and _qty. The
     * inventory is found by name or created, updated and saved as a side effect. The method then
     * returns a usage object. For example, stock1_name "Milk" with stock1_qty 0.2 gives
     * {"value":0.2,"type":"inventory","name":"Milk"}. It returns null for a missing or blank name
     * or on any error.
     */
    static JSONObject importUsageInventory(JSONObject json, int usageIndex){
        try {
            String tmpStr = "stock" + Integer.toString(usageIndex) + "_";
            if (!json.has(tmpStr + "name"))
                return null;

            String inventoryName = json.getString(tmpStr + "name").trim();
            InventoryDataSource dataSource = DishManager.getInstance().getInventoryDataSource();
            if(!TextUtils.isEmpty(inventoryName)){
                Inventory inv = dataSource.get(inventoryName);
                if(inv == null){
                    inv = new Inventory();
                    inv.setName(inventoryName);
                }

                if(json.has(tmpStr + "supplier")){
                    inv.setSupplier(json.getString(tmpStr + "supplier").trim());
                }

                if(json.has(tmpStr + "category")){
                    inv.setCategory(json.getString(tmpStr + "category").trim());
                }

                if(json.has(tmpStr + "desc")){
                    inv.setDescription(json.getString(tmpStr + "desc").trim());
                }

                // A missing threshold resets it to 0, even for an inventory that already exists.
                if(json.has(tmpStr + "below"))
                    inv.setQtyBelow(json.getDouble(tmpStr + "below"));
                else
                    inv.setQtyBelow(0);

                inv.setModify(System.currentTimeMillis());

                dataSource.save(null, inv, true);

                double value = 0;
                if(json.has(tmpStr + "qty")){
                    value = json.getDouble(tmpStr + "qty");
                }

                JSONObject usageJSON = new JSONObject();
                usageJSON.put("value", value);
                usageJSON.put("type", "inventory");
                usageJSON.put("name", inventoryName);

                return usageJSON;
            }
        }catch(Exception e){

        }

        return null;
    }

    /**
     * Reads flat price columns: "<prefix>_name", "_value" and an optional usage. It returns null
     * when the name is missing or empty. The stock columns do not depend on the prefix, so each
     * price built here receives the same stock usages. optDouble gives NaN when "_value" is
     * absent.
     */
    public static JSONObject importPrice(JSONObject json, String prefix) throws JSONException {
        if(json == null || !json.has(prefix+"_name") || TextUtils.isEmpty(json.getString(prefix+"_name")))
            return null;

        JSONObject priceJSON = new JSONObject();
        priceJSON.put("name", json.getString(prefix +"_name"));
        priceJSON.put("value", json.optDouble(prefix +"_value"));

        JSONArray inventories = null;
        JSONObject usageJSON = importUsageInventory(json, 1);
        if(usageJSON != null){
            inventories = new JSONArray();
            int usageIndex = 1;
            // Indexes are read in order until the first gap. With stock1, stock2 and stock4, only
            // the first two are used.
            do{
                inventories.put(usageJSON);
                usageIndex++;
                usageJSON = importUsageInventory(json, usageIndex);
            }while(usageJSON != null);

            priceJSON.put("usage", inventories);
        }else if(json.has(prefix+"_inv_name")){
            JSONObject invUsageJSON = new JSONObject();
            invUsageJSON.put("value", json.has(prefix+"_inv_qty")?json.optDouble(prefix +"_inv_qty", 1):1);
            invUsageJSON.put("type", "inventory");
            invUsageJSON.put("name", json.getString(prefix+"_inv_name").trim());

            inventories = new JSONArray();
            inventories.put(invUsageJSON);
            priceJSON.put("usage", inventories);
        }

        return priceJSON;
    }

    /**
     * A lenient reader. A missing tag gives the default, and getBoolean handles JSON booleans and
     * "true"/"false" text. Anything else falls back to the string form, where "1" and "0" are also
     * accepted. For example, the number 1 gives true. An unknown value such as "yes" logs a
     * warning and gives the default.
     */
    static boolean getBoolean(JSONObject json, String tag, boolean dValue){
        String tmpValue = null;
        try{
            if(!json.has(tag)){
                return dValue;
            }else {
                return json.getBoolean(tag);
            }
        }catch(Exception e){

            try{
                tmpValue = json.getString(tag);
                tmpValue = tmpValue.toLowerCase().trim();
                if(tmpValue.compareTo("1") == 0 || tmpValue.compareTo("true") == 0)
                    return true;
                else if(tmpValue.compareTo("0") == 0 || tmpValue.compareTo("false") == 0)
                    return false;
                else
                    throw e;
            }catch(Exception ex1){
                DishManager.eventWarning(TAG, "getBoolean has encountered unknown format error for tag:"+tag+", value:"+tmpValue);
            }

        }
        return dValue;
    }

    /**
     * Missing tags give the default. After getInt fails, the trimmed string is parsed as a whole
     * number. A value such as "abc" logs a warning and gives the default.
     */
    static int getInteger(JSONObject json, String tag, int dValue){
        String tmpValue = null;
        try{
            if(!json.has(tag))
                return dValue;
            else {
                return json.getInt(tag);
            }
        }catch(Exception e){
            try{
                tmpValue = json.getString(tag);
                tmpValue = tmpValue.toLowerCase().trim();
                return Integer.parseInt(tmpValue);
            }catch(Exception ex1){
                DishManager.eventWarning(TAG, "getInteger has encountered unknown format error for tag:"+tag+", value:"+tmpValue);
            }

        }
        return dValue;
    }

    /**
     * Same fallback as getInteger, with Double.parseDouble on the trimmed string.
     */
    static double getDouble(JSONObject json, String tag, double dValue){
        String tmpValue = null;
        try{
            if(!json.has(tag))
                return dValue;
            else {
                return json.getDouble(tag);
            }
        }catch(Exception e){
            try{
                tmpValue = json.getString(tag);
                tmpValue = tmpValue.toLowerCase().trim();
                return Double.parseDouble(tmpValue);
            }catch(Exception ex1){
                DishManager.eventWarning(TAG, "getDouble has encountered unknown format error for tag:"+tag+", value:"+tmpValue);
            }

        }
        return dValue;
    }

    /**
     * Resolves the target dish first. A non-negative id matching a stored dish is updated in
     * place, and otherwise a new Dish is made that keeps a non-negative id. Fields are applied one
     * by one, each missing value falling back to the current one, directly on the instance from
     * getDish, so a later exception leaves the earlier changes in place. Prices, categories and
     * department are required. The result is not saved here.
     */
    public static Dish importDish(DishManager dishManager, JSONObject json, File location) throws Exception{

        int id = json.optInt(KEY.ID, -1);
        Dish inDish = null;
        boolean existing = false;
        if(id < 0){
            inDish = new Dish();
        }else{
            inDish = dishManager.getDish(id);
            existing = inDish != null;
        }
        if(inDish == null) {
            inDish = new Dish();
            inDish.setId(id);
        }

        // A trailing ';' is dropped and the remaining ';' become line breaks. For example, "Fried
        // Rice;Spicy;" becomes "Fried Rice\nSpicy".
        String dName = json.optString(KEY.NAME, inDish.getName()).trim();
        if(!TextUtils.isEmpty(dName)){
            if(dName.endsWith(";")){
                dName = dName.substring(0, dName.length()-1);
            }
            dName = dName.trim();
        }

        inDish.setName(dName.replace(";", "\n"));
        // When ORDER is missing, an existing dish keeps its order and a new one is placed after
        // the highest sort number.
        inDish.setOrder(getInteger(json, KEY.ORDER, existing ? (int) inDish.getOrder() : dishManager.getDishLastSortOrderNo()+1));
        inDish.importDescription(json);

        // A barcode of one character or less is stored as "". Otherwise ';' becomes ',' and spaces
        // are removed, so "123; 456" becomes "123,456".
        String barcode = json.optString(KEY.BARCODE, inDish.getBarcode());
        if(!TextUtils.isEmpty(barcode) && barcode.length()>1)
            inDish.setBarcode(barcode.replace(";", ",").replace(" ", ""));
        else
            inDish.setBarcode("");

        inDish.setChefRecommeded(getBoolean(json, KEY.CHEF, inDish.isChefRecommeded()));
        inDish.setEnable(getBoolean(json, KEY.STATUS, inDish.isEnable()));
        inDish.setStockAlert(getInteger(json, KEY.STOCK_ALERT, inDish.getStockAlert()));
        inDish.setItemColor(getInteger(json, KEY.ITEM_COLOR, inDish.getItemColor()));
        inDish.setSpecialTag(json.optString(KEY.TAG, inDish.getSpecialTag()));
        inDish.setProgressStatus(getInteger(json, KEY.PROGRESS_STATUS_INITAL, inDish.getProgressStatus()));
        inDish.setPrintPrepare(getInteger(json, KEY.PRINT_PREPARE, inDish.getPrintPrepare()));
        inDish.setPrintReceipt(getInteger(json, KEY.PRINT_RECEIPT, inDish.getPrintReceipt()));
        inDish.setWeightConversion(getDouble(json, KEY.WEIGHT_CONVERSION, inDish.getWeightConversion()));
        inDish.setPriceProperty(getInteger(json, KEY.LIST_PRICES_PROPERTY, inDish.getPriceProperty()));

        inDish.setMasterItemCode(json.optString(KEY.MASTER_ITEM_CODE, inDish.getMasterItemCode()));
        inDish.setMemberCategoryCode(json.optString(KEY.MEMBER_CATEGORY_CODE, inDish.getMemberCategoryCode()));
        inDish.setMemberRewardPointPercentage(getDouble(json, KEY.MEMBER_REWARD_PERCENTAGE, 100.0));
        if(json.has(KEY.TAX_TYPE)){
            inDish.setTaxType(getInteger(json, KEY.TAX_TYPE, inDish.getTaxType()));
        }else{
            inDish.setTaxType(getInteger(json, KEY.TAX_TYPE_CORRECT, inDish.getTaxType()));
        }
        inDish.setMemberRedeempValue(getDouble(json, KEY.MEMBER_REDEEM_VALUE, inDish.getMemberRedeempValue()));
        inDish.setPriceProperty(getInteger(json, KEY.LIST_PRICES_PROPERTY, inDish.getPriceProperty()));

        inDish.importAdvance(json);

        // With an import folder, a failed picture import drops every picture. Without one, local
        // pictures stay only when the JSON has a PICTURE_URL.
        if(location != null) {
            if (!inDish.importPictures(dishManager.getApplicationContext(), json, location)) {
                //remove the dish pictures
                inDish.getListPictures().clear();
            }
        }else{

            if(!TextUtils.isEmpty(json.optString(KEY.PICTURE_URL, null))){
                if(PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "Recycle image on the local");
                }
            }else {
                inDish.getListPictures().clear();
                if(PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "Clear image on the local");
                }
            }
        }

        // Chooses the price format. A list under LIST_PRICES is read directly. The flat form is
        // used when "price_name" or "price1_name" exists, and reads prefixes price and price1 to
        // price9, skipping empty ones. For example, price_name "Small" with price1_name "Large"
        // gives two prices. The flat prices are then wrapped under LIST_PRICES so importPrices
        // applies the same limits.
        if(!json.has("price_name") && !json.has("price1_name")){

            inDish.importPrices(json);

        }else{

            JSONArray prices = new JSONArray();

            JSONObject price1 = importPrice(json, "price");
            if(price1 != null)
                prices.put(price1);

            JSONObject price2 = importPrice(json, "price1");
            if(price2 != null)
                prices.put(price2);

            JSONObject price3 = importPrice(json, "price2");
            if(price3 != null)
                prices.put(price3);

            JSONObject price4 = importPrice(json, "price3");
            if(price4 != null)
                prices.put(price4);

            JSONObject price5 = importPrice(json, "price4");
            if(price5 != null)
                prices.put(price5);

            JSONObject price6 = importPrice(json, "price5");
            if(price6 != null)
                prices.put(price6);

            JSONObject price7 = importPrice(json, "price6");
            if(price7 != null)
                prices.put(price7);

            JSONObject price8 = importPrice(json, "price7");
            if(price8 != null)
                prices.put(price8);

            JSONObject price9 = importPrice(json, "price8");
            if(price9 != null)
                prices.put(price9);

            JSONObject price10 = importPrice(json, "price9");
            if(price10 != null)
                prices.put(price10);

            JSONObject json1 = new JSONObject();
            json1.put(KEY.LIST_PRICES, prices);
            inDish.importPrices(json1);
        }

        inDish.setPriceProperty(getInteger(json, KEY.LIST_PRICES_PROPERTY, inDish.getPriceProperty()));
        inDish.setWeightConversion(getDouble(json, KEY.WEIGHT_CONVERSION, inDish.getWeightConversion()));

        // A flat "category" column holds names separated by ';'. "Drinks; Hot" gives Drinks and
        // Hot. An empty middle segment, as in "A;;B", gives an empty name, which importCategories
        // rejects.
        if(json.has("category")){
            JSONArray categoriesTmp = new JSONArray();
            String[] aCat = json.getString("category").split(";");
            int iCat = 0;
            for(iCat=0;iCat<aCat.length;iCat++){
                JSONObject catTmp = new JSONObject();
                catTmp.put(KEY.NAME, aCat[iCat].trim());
                categoriesTmp.put(catTmp);
            }

            JSONObject object = new JSONObject();
            object.putOpt(KEY.LIST_CATEGORY, categoriesTmp);
            inDish.importCategories(dishManager, object);

        }else {
            inDish.importCategories(dishManager, json);
        }

        // The department is required and throws if missing. Ratings are optional.
        inDish.importDepartment(dishManager, json);
        inDish.importRating(dishManager, json);

        return inDish;
    }

    /**
     * Wraps the importer for callers that want a message instead of an exception. It returns null
     * on success, or an error text for read-only input or any failure. The dish is saved only when
     * the import succeeds.
     */
    public static String importDish(DishManager dishManager, JSONObject json, File location, boolean generateCode){
        try {
            if (!json.optBoolean(KEY.READ_ONLY, false)) {
                Dish dish = importDish(dishManager, json, location);
                if (dish != null) {
                    dishManager.saveDish(dish, false, generateCode, true);
                } else {
                    return "Import Dish has failed for unknown reason";
                }
            }else{
                return "Import Dish has failed because READ Only";
            }
        }catch(Exception e){
            return "Import Dish has encountered " + e.getClass().toString() + ":" + e.getMessage();
        }

        return null;
    }

    /**
     * Like the method above, but it throws and sets the picture URL before saving. Every
     * exception, including its own, is rewrapped. For example, read-only input throws "Import Dish
     * has encountered class java.lang.Exception:Import Dish has failed because READ Only".
     */
    public static Dish importDishException(DishManager dishManager, JSONObject json, File location, String pictureURL) throws Exception{
        try {
            if (json.optBoolean(KEY.READ_ONLY, false)) {
                throw new Exception( "Import Dish has failed because READ Only");
            }
            Dish dish = importDish(dishManager, json, location);
            if (dish != null) {
                dish.setPictureURL(pictureURL);
                dishManager.saveDish(dish, false, true, true);
            } else {
                throw new Exception( "Import Dish has failed for unknown reason");
            }

            return dish;
        }catch(Exception e){
            throw new Exception( "Import Dish has encountered " + e.getClass().toString() + ":" + e.getMessage());
        }

    }

    /**
     * Puts each dish's interchange form under LIST_DISHES. The folder is passed as the picture
     * location, so images are copied there. A null folder exports no pictures. Because export
     * catches its own errors, a failing dish still adds a partial object.
     */
    public static JSONObject exportDish(Context context, List<Dish> lDish, File location) throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray array = new JSONArray();

        for(Dish dish: lDish){
            array.put(dish.export(context, location));
        }

        json.putOpt(KEY.LIST_DISHES, array);

        return json;
    }
}
