/*
 * CategoryMaster holds a menu grouping with its availability rules and the items it covers. The
 * rules are a mode, a flag for each weekday, a flag for each sales channel, a date range and a
 * time-of-day window; the items are lists of categories, prices and usage dishes. Promotion text
 * is stored as a bracketed suffix inside the name and is split off on demand by updateNameShort
 * for getName, getPromotionString and getPromotionFormula. toJSON and export write the same field
 * set that fromJSON reads back. checkCategoryMasterEnable combines the channel, day, date and time
 * checks against the device clock to decide whether the grouping applies now.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class represent categeory and it's using rule
 */
public class CategoryMaster extends AbstractJSON {

    /**
     * These are the JSON field names shared by toJSON, export and fromJSON, so renaming one makes
     * previously stored data load with defaults for that field.
     */
    public interface KEY {
        String SEQUENCE = "sequence";
        String MODE = "mode";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String START_DATE = "start_date";
        String END_DATE = "end_date";
        String DISCOUNT = "discount";
        String ITEM_COLOR = "item_color";
        String DISPLAY = "display";

        String DAY_MON = "DAY_MON";
        String DAY_TUE = "DAY_TUE";
        String DAY_WED = "DAY_WED";
        String DAY_THU = "DAY_THU";
        String DAY_FRI = "DAY_FRI";
        String DAY_SAT = "DAY_SAT";
        String DAY_SUN = "DAY_SUN";

        String DEV_QUICK = "DEV_QUICK";
        String DEV_ORDER = "DEV_ORDER";
        String DEV_ONLINE = "DEV_ONLINE";
        String DEV_BOARD = "DEV_BOARD";
        String DEV_KIOSK = "DEV_KIOSK";
        String DEV_GPAY = "DEV_GPAY";
        String DEV_GRABFOOD = "DEV_GRABFOOD";
        String DEV_FOODPANADA = "DEV_FOODPANADA";


        String LIST_CATEGORY = "list_category";
        String LIST_PRICE = "list_price";
        String LIST_ITEM = "list_item";
    }
    /**
     * The values stored in mode. checkCategoryMasterEnable returns false for DISABLE, returns true
     * on any allowed day for ENABLE, and adds the date and time-window checks for TIMED_MENU.
     */
    public interface MODE {
        int DISABLE = 0;
        int ENABLE = 1;
        int TIMED_MENU = 2;
    }
    /**
     * name is the full stored name, including any promotion suffix; nameShort caches that name
     * without the suffix and complex holds the removed suffix, and both are filled by
     * updateNameShort.
     */
    String name;
    String nameShort = null;
    String complex = null;
    int mode;
    int sequence;
    /**
     * Only setRegular changes this, and none of toJSON, export or fromJSON carries it, so it is
     * lost on a round trip.
     */
    boolean regular = false;
    long lastModified;
    /**
     * Seconds since midnight, compared against getSec(hour, minute); for example 09:30 is 34200.
     */
    long startTime;
    long endTime;
    /**
     * Epoch milliseconds compared with the current Calendar time; a startDate of 0 means no date
     * limit at all.
     */
    long startDate;
    long endDate;

    double discount ;
    int itemColor;
    /**
     * In checkCategoryMasterEnable a device flag of 0 blocks that channel and any other value
     * allows it.
     */
    int deviceQuick;
    int deviceOrder;
    int deviceOnline;
    int deviceBoard;
    int deviceGPay;
    int deviceKiosk;
    int deviceGrabFood;
    int deviceFoodPanda;
    int display;
    /**
     * Unlike the device flags, a day is allowed only when its flag is exactly 1; any other value,
     * such as 2, blocks the day.
     */
    int dayMon, dayTue, dayWed, dayThu, dayFri, daySat, daySun;
    /**
     * tag is caller-owned scratch data and is never serialized.
     */
    Object tag;
    List<Category> lCategory;
    /**
     * A set, so duplicate price ids collapse into one entry when loaded.
     */
    HashSet<Long> lPrice;
    List<UsageDish> lItem;

    /**
     * A new grouping is enabled on every day and every channel, with no date or time window;
     * fromJSON uses different defaults for absent keys (mode 0 and two channel flags 0).
     */
    public CategoryMaster(String name) {
        this.name = name;
        sequence = 0;
        mode = MODE.ENABLE;
        startTime = 0;
        endTime = 0;
        startDate = 0;
        endDate = 0;
        discount = 0;
        itemColor = 0;
        display = 0;

        dayMon = 1;
        dayTue = 1;
        dayWed = 1;
        dayThu = 1;
        dayFri = 1;
        daySat = 1;
        daySun = 1;

         deviceQuick= 1;
         deviceOrder= 1;
         deviceOnline= 1;
         deviceBoard= 1;
         deviceGPay= 1;
         deviceKiosk= 1;
         deviceGrabFood= 1;
         deviceFoodPanda= 1;
        lastModified = System.currentTimeMillis();
    }
    /**
     * Only hands the object to the superclass; fields not set there keep Java defaults (0, null,
     * false), so mode would be DISABLE.
     */
    public CategoryMaster(JSONObject sourceObject) throws JSONException {
        super(sourceObject);
    }

    /**
     * A one-way flag with no way to clear it.
     */
    public void setRegular()
    {
        regular = true;
    }

    public boolean isRegular()
    {
        return regular;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getItemColor() {
        return itemColor;
    }

    public void setItemColor(int itemColor) {
        this.itemColor = itemColor;
    }

    public int getDeviceQuick() {
        return deviceQuick;
    }

    public void setDeviceQuick(final int deviceQuick) {
        this.deviceQuick = deviceQuick;
    }

    public int getDeviceOrder() {
        return deviceOrder;
    }

    public void setDeviceOrder(final int deviceOrder) {
        this.deviceOrder = deviceOrder;
    }

    public int getDeviceOnline() {
        return deviceOnline;
    }

    public void setDeviceOnline(final int deviceOnline) {
        this.deviceOnline = deviceOnline;
    }

    public int getDeviceBoard() {
        return deviceBoard;
    }

    public void setDeviceBoard(final int deviceBoard) {
        this.deviceBoard = deviceBoard;
    }

    public int getDeviceGPay() {
        return deviceGPay;
    }

    public void setDeviceGPay(final int deviceGPay) {
        this.deviceGPay = deviceGPay;
    }

    public int getDeviceGrabFood() {
        return deviceGrabFood;
    }

    public void setDeviceGrabFood(final int deviceGrabFood) {
        this.deviceGrabFood = deviceGrabFood;
    }

    public int getDeviceFoodPanda() {
        return deviceFoodPanda;
    }

    public void setDeviceFoodPanda(final int deviceFoodPanda) {
        this.deviceFoodPanda = deviceFoodPanda;
    }

    public int getDeviceKiosk() {
        return deviceKiosk;
    }

    public void setDeviceKiosk(int deviceKiosk) {
        this.deviceKiosk = deviceKiosk;
    }

    public int getDayMon() {
        return dayMon;
    }

    public void setDayMon(int dayMon) {
        this.dayMon = dayMon;
    }

    public int getDayTue() {
        return dayTue;
    }

    public void setDayTue(int dayTue) {
        this.dayTue = dayTue;
    }

    public int getDayWed() {
        return dayWed;
    }

    public void setDayWed(int dayWed) {
        this.dayWed = dayWed;
    }

    public int getDayThu() {
        return dayThu;
    }

    public void setDayThu(int dayThu) {
        this.dayThu = dayThu;
    }

    public int getDayFri() {
        return dayFri;
    }

    public void setDayFri(int dayFri) {
        this.dayFri = dayFri;
    }

    public int getDaySat() {
        return daySat;
    }

    public void setDaySat(int daySat) {
        this.daySat = daySat;
    }

    public int getDaySun() {
        return daySun;
    }

    public void setDaySun(int daySun) {
        this.daySun = daySun;
    }

    public int getDisplay() {
        return display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    /**
     * With full false, the short name is computed once and then served from the cache until
     * setName clears it.
     */
    public String getName(boolean full) {
        if (full)
            return name;
        if (nameShort != null)
            return nameShort;

        updateNameShort();
        return this.nameShort;
    }

    /**
     * Cuts from the first "[PROMOV2" (or "[PROMO" when no V2 marker is present) up to the last "]"
     * and moves that span into complex. Example: "Lunch[PROMO:a][PROMO:b]" gives nameShort "Lunch"
     * and complex "\n[PROMO:a]\n[PROMO:b]". Without such a span, nameShort is the whole name and
     * complex is "".
     */
    private void updateNameShort() {
        nameShort = name;
        complex = "";
        if(nameShort.contains("[PROMOV2")) {
            int start = nameShort.indexOf("[PROMOV2");
            int end = nameShort.lastIndexOf("]");
            // A "]" that occurs only before the marker fails this check, so the name stays intact
            // and complex stays empty.
            if(end > start) {
                complex = nameShort.substring(start, end + 1);
                nameShort = nameShort.replace(complex, "");
                // Putting a newline before each marker lets getPromotionFormula split multiple
                // promotions with split("\n").
                complex = complex.replace("[PROMOV2", "\n[PROMOV2");
            }
        }else {
            if (nameShort.contains("[PROMO")) {
                int start = nameShort.indexOf("[PROMO");
                int end = nameShort.lastIndexOf("]");
                if (end > start) {
                    complex = nameShort.substring(start, end + 1);
                    nameShort = nameShort.replace(complex, "");
                    complex = complex.replace("[PROMO", "\n[PROMO");
                }
            }
        }
    }

    /**
     * Recomputes on each call, so the result always reflects the current name; it is "" when the
     * name carries no promotion.
     */
    public String getPromotionString(){
        updateNameShort();
        return complex;
    }

    public void setName(String name) {
        // Clearing the cache forces the next getName(false) or promotion call to reparse the new
        // name.
        this.name = name;
        nameShort = null;
        complex = "";
    }

    /**
     * Each trimmed line of complex becomes one formula. "[PROMOV2:" lines drop their first 9
     * characters and the closing bracket and get version 1; "[PROMO:" lines drop their first 7 and
     * get version 0. For example, "[PROMO:x=1]" yields body "x=1" with version 0. Lines matching
     * neither form, such as "[PROMO]" without a colon, are skipped, so the list can be empty. The
     * result is null when there is no promotion text or when building any formula throws.
     */
    public LinkedList<PromotionFormula> getPromotionFormula(Promotion promotion){
        updateNameShort();
        try {
            if(!TextUtils.isEmpty(complex)){
                LinkedList<PromotionFormula> lf = new LinkedList<>();
                String[] ss = complex.split("\n");
                for(int i = 0; i < ss.length; i++){
                    String s = ss[i].trim();
                    if(!TextUtils.isEmpty(s) && s.startsWith("[PROMOV2:") && s.endsWith("]")){
                        lf.add(new PromotionFormula(promotion, s.substring(9, s.length() - 1), 1));
                    }else if(!TextUtils.isEmpty(s) && s.startsWith("[PROMO:") && s.endsWith("]")){
                        lf.add(new PromotionFormula(promotion, s.substring(7, s.length() - 1), 0));
                    }
                }
                return lf;
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Rebuilds the name from the cached nameShort, so nameShort must have been computed since the
     * last setName. Newlines are stripped so the stored name stays on one line, and
     * updateNameShort reinserts them on the next parse.
     */
    public void savePromotion(String new_promo) {
        if (TextUtils.isEmpty(new_promo)) {
            setName(nameShort);
        } else {
            setName(nameShort + new_promo.replace("\n", ""));
        }
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Whole hours from seconds since midnight, e.g. 34200 gives 9; there is no wrap at 24, so
     * 90000 gives 25.
     */
    public static int getHour(long timeSec){

        return  ((int)(timeSec / 3600));
    }

    /**
     * Minutes within the hour, e.g. 34200 / 60 = 570, and 570 % 60 = 30.
     */
    public static int getMin(long timeSec){

        return  ((int)((timeSec / 60) % 60));
    }

    /**
     * The inverse of getHour and getMin, done in long arithmetic: (9, 30) gives 9*3600 + 30*60 =
     * 34200.
     */
    public static long getSec(int hour,int min){

        return  ((hour * 3600L) +(min * 60L));
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }



    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public List<Category> getlCategory() {
        return lCategory;
    }

    public void setlCategory(List<Category> lCategory) {
        this.lCategory = lCategory;
    }

    public HashSet<Long> getlPrice() {
        return lPrice;
    }

    public void setlPrice(HashSet<Long> lPrice) {
        this.lPrice = lPrice;
    }

    public List<UsageDish> getlItem() {
        return lItem;
    }

    public void setlItem(List<UsageDish> lItem) {
        this.lItem = lItem;
    }

    /**
     * Resolves the stored color index through the UI held by the DishManager singleton, so that
     * singleton must be set up before this is called.
     */
    public int getColor() {
        return DishManager.getInstance().getUI().getColor(itemColor);
    }

    /**
     * Writes the full name so the promotion suffix survives storage. Null lists are written as
     * empty arrays, so fromJSON restores them as empty rather than null.
     */
    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", getName(true));
        json.put("modify", getLastModified());
        json.put(KEY.SEQUENCE, getSequence());
        json.put(KEY.MODE, getMode());
        json.put(KEY.START_TIME, getStartTime());
        json.put(KEY.END_TIME, getEndTime());
        json.put(KEY.START_DATE, getStartDate());
        json.put(KEY.END_DATE, getEndDate());
        json.put(KEY.ITEM_COLOR, getItemColor());
        json.put(KEY.DISPLAY, getDisplay());
        json.put(KEY.DISCOUNT, getDiscount());

        json.put(KEY.DAY_MON, getDayMon());
        json.put(KEY.DAY_TUE, getDayTue());
        json.put(KEY.DAY_WED, getDayWed());
        json.put(KEY.DAY_THU, getDayThu());
        json.put(KEY.DAY_FRI, getDayFri());
        json.put(KEY.DAY_SAT, getDaySat());
        json.put(KEY.DAY_SUN, getDaySun());

        json.put(KEY.DEV_QUICK, getDeviceQuick());
        json.put(KEY.DEV_ORDER, getDeviceOrder());
        json.put(KEY.DEV_ONLINE, getDeviceOnline());
        json.put(KEY.DEV_GPAY, getDeviceGPay());
        json.put(KEY.DEV_BOARD, getDeviceBoard());
        json.put(KEY.DEV_KIOSK, getDeviceKiosk());
        json.put(KEY.DEV_GRABFOOD, getDeviceGrabFood());
        json.put(KEY.DEV_FOODPANADA, getDeviceFoodPanda());


        JSONArray array = new JSONArray();
        // Nested categories serialize through Category.toJSON; export uses Category.export
        // instead.
        if(lCategory != null)
            for(Category cat : lCategory)
                array.put(cat.toJSON());
        json.put(KEY.LIST_CATEGORY, array);

        array = new JSONArray();
        if(lPrice != null)
            for(Long price : lPrice)
                array.put(price);
        json.put(KEY.LIST_PRICE, array);


        array = new JSONArray();
        if(lItem != null)
            for(UsageDish dish : lItem)
                array.put(dish.toJSON());

        // The item array is logged only when the debug preference is on, so release builds do not
        // print promotion contents.
        if(PrefManager.isDebug())
            Log.d("Promotion",array.toString());

        json.put(KEY.LIST_ITEM, array);

        return json;

    }

    /**
     * Absent keys fall back to defaults that differ from the name constructor: modify becomes 1,
     * mode becomes 0 (DISABLE), and two channel flags become 0 while the rest become 1. Scalar
     * fields are set before the lists are parsed, so an exception in a list leaves those fields
     * already replaced.
     */
    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        // setName also resets the cached short name and promotion text parsed from the old name.
        setName(json.optString("name", ""));
        setLastModified(json.optLong("modify", 1));
        setSequence(json.optInt(KEY.SEQUENCE, 0));
        setMode(json.optInt(KEY.MODE, 0));
        setStartTime(json.optLong(KEY.START_TIME, 0));
        setEndTime(json.optLong(KEY.END_TIME, 0));
        setStartDate(json.optLong(KEY.START_DATE, 0));
        setEndDate(json.optLong(KEY.END_DATE, 0));
        setItemColor(json.optInt(KEY.ITEM_COLOR, 0));
        setDisplay(json.optInt(KEY.DISPLAY, 0));
        setDiscount(json.optDouble(KEY.DISCOUNT, 0));

        setDayMon(json.optInt(KEY.DAY_MON, 1));
        setDayTue(json.optInt(KEY.DAY_TUE, 1));
        setDayWed(json.optInt(KEY.DAY_WED, 1));
        setDayThu(json.optInt(KEY.DAY_THU, 1));
        setDayFri(json.optInt(KEY.DAY_FRI, 1));
        setDaySat(json.optInt(KEY.DAY_SAT, 1));
        setDaySun(json.optInt(KEY.DAY_SUN, 1));

        setDeviceQuick(json.optInt(KEY.DEV_QUICK, 1));
        setDeviceOrder(json.optInt(KEY.DEV_ORDER, 1));
        setDeviceOnline(json.optInt(KEY.DEV_ONLINE, 1));
        setDeviceGPay(json.optInt(KEY.DEV_GPAY, 1));
        setDeviceGrabFood(json.optInt(KEY.DEV_GRABFOOD, 0));
        setDeviceFoodPanda(json.optInt(KEY.DEV_FOODPANADA, 0));
        setDeviceKiosk(json.optInt(KEY.DEV_KIOSK, 1));
        setDeviceBoard(json.optInt(KEY.DEV_BOARD, 1));

        // A missing list key yields null rather than an empty list; checkCategoryMasterEnable
        // treats null and empty alike.
        JSONArray array = json.optJSONArray(KEY.LIST_CATEGORY);
        if(array != null) {
            List<Category> lList = new ArrayList<>();
            for(int i =0; i< array.length(); i++)
            {
                // getJSONObject throws when an element is not an object, and the exception
                // propagates out of fromJSON.
                JSONObject object = array.getJSONObject(i);
                lList.add(new Category(object));
            }
            setlCategory(lList);
        }else{
            setlCategory(null);
        }

        array = json.optJSONArray(KEY.LIST_PRICE);
        if(array != null){

            HashSet<Long> hList = new HashSet<>();
            for(int i =0; i < array.length(); i++)
                hList.add(array.optLong(i,-1));
            setlPrice(hList);
        }else{
            setlPrice(null);
        }

        array = json.optJSONArray(KEY.LIST_ITEM);
        if(array != null){
            List<UsageDish> lItem = new ArrayList<>();
            if(PrefManager.isDebug())
                Log.d("Promotion import", array.toString());
            for(int i =0; i < array.length(); i++) {
                JSONObject dishJSON = array.getJSONObject(i);
                UsageDish dish = new UsageDish(dishJSON);
                // Items with a quantity of 0 are dropped on import, so a zero-quantity item
                // written by toJSON does not come back.
                if(dish.getQty() != 0){
                    if(PrefManager.isDebug())
                        Log.d("Promotion import item", dishJSON.toString());
                    lItem.add(dish);
                }
            }
            setlItem(lItem);
        }else{
            setlItem(null);
        }

    }

    @Override
    public JSONObject export(Context ctx) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("name", getName(true));
        json.put("modify", getLastModified());
        json.put(KEY.SEQUENCE, getSequence());
        json.put(KEY.MODE, getMode());
        json.put(KEY.START_TIME, getStartTime());
        json.put(KEY.END_TIME, getEndTime());
        json.put(KEY.START_DATE, getStartDate());
        json.put(KEY.END_DATE, getEndDate());
        json.put(KEY.ITEM_COLOR, getItemColor());
        json.put(KEY.DISPLAY, getDisplay());
        json.put(KEY.DISCOUNT, getDiscount());

        json.put(KEY.DAY_MON, getDayMon());
        json.put(KEY.DAY_TUE, getDayTue());
        json.put(KEY.DAY_WED, getDayWed());
        json.put(KEY.DAY_THU, getDayThu());
        json.put(KEY.DAY_FRI, getDayFri());
        json.put(KEY.DAY_SAT, getDaySat());
        json.put(KEY.DAY_SUN, getDaySun());

        json.put(KEY.DEV_QUICK, getDeviceQuick());
        json.put(KEY.DEV_ORDER, getDeviceOrder());
        json.put(KEY.DEV_ONLINE, getDeviceOnline());
        json.put(KEY.DEV_GPAY, getDeviceGPay());
        json.put(KEY.DEV_BOARD, getDeviceBoard());
        json.put(KEY.DEV_KIOSK, getDeviceKiosk());
        json.put(KEY.DEV_GRABFOOD, getDeviceGrabFood());
        json.put(KEY.DEV_FOODPANADA, getDeviceFoodPanda());


        JSONArray array = new JSONArray();
        if(lCategory != null)
            for(Category cat : lCategory)
                array.put(cat.export(ctx));
        json.put(KEY.LIST_CATEGORY, array);

        array = new JSONArray();
        if(lPrice != null)
            for(Long price : lPrice)
                array.put(price);
        json.put(KEY.LIST_PRICE, array);


        array = new JSONArray();
        if(lItem != null)
            for(UsageDish dish : lItem)
                array.put(dish.toJSON());

        json.put(KEY.LIST_ITEM, array);

        return json;
    }

    /*@
     *@param type  device type: 1 quick, 2 order, 3 kiosk, 4 online
     *@return  true if the category is available for this type
     */
    public static boolean checkCategoryMasterEnable(CategoryMaster item, int type) {
        // A grouping with every list null or empty is never available, whatever its flags say.
        if (((item.getlCategory() != null) && (!item.getlCategory().isEmpty()))
                || ((item.getlPrice() != null) && (!item.getlPrice().isEmpty()))
                || ((item.getlItem() != null) && (!item.getlItem().isEmpty()))) {

            // Types outside 1–4 skip the channel check entirely. Type 4 passes if any one of its
            // five flags is non-zero.
            switch (type) {
                case 1:
                    if (item.getDeviceQuick() == 0)
                        return false;
                    break;
                case 2:
                    if (item.getDeviceOrder() == 0)
                        return false;
                    break;
                case 3:
                    if (item.getDeviceKiosk() == 0)
                        return false;
                    break;
                case 4:
                    if (item.getDeviceOnline() == 0 && item.getDeviceBoard() == 0 && item.getDeviceGPay() == 0 && item.getDeviceGrabFood() == 0 && item.getDeviceFoodPanda() == 0)
                        return false;
                    break;
            }

            // Uses the device's default time zone and locale calendar for all the day, date and
            // time checks below.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            boolean periodLimite = false;
            boolean dayLimite = false;

            // A DISABLE grouping falls straight through to the final false.
            if (item.getMode() != MODE.DISABLE) {
                int dayID = 0;
                // Selects the flag for today's weekday; dayID stays 0, and so blocks, if no case
                // matches.
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        dayID = item.getDayMon();
                        break;
                    case Calendar.TUESDAY:
                        dayID = item.getDayTue();
                        break;
                    case Calendar.WEDNESDAY:
                        dayID = item.getDayWed();
                        break;
                    case Calendar.THURSDAY:
                        dayID = item.getDayThu();
                        break;
                    case Calendar.FRIDAY:
                        dayID = item.getDayFri();
                        break;
                    case Calendar.SATURDAY:
                        dayID = item.getDaySat();
                        break;
                    case Calendar.SUNDAY:
                        dayID = item.getDaySun();
                        break;
                }
                if (dayID == 1) {
                    dayLimite = true;
                }
                if (dayLimite) {
                    // ENABLE ignores the date range and time window entirely.
                    if (item.getMode() == MODE.ENABLE) {
                        return true;
                    } else if (item.getMode() == MODE.TIMED_MENU) {

                        // currentTime has minute resolution in seconds since midnight, matching
                        // how startTime and endTime are stored, and currentDate is in epoch
                        // milliseconds.
                        long currentTime = getSec(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                        long currentDate = calendar.getTimeInMillis();

                        // The range check includes both ends: startDate <= now <= endDate.
                        if (item.getStartDate() == 0) {
                            periodLimite = true;
                        } else if ((currentDate >= item.getStartDate())
                                && (currentDate <= item.getEndDate()))
                            periodLimite = true;

                        if (!periodLimite)
                            return false;

                        // Equal start and end times, including both being 0, mean the grouping is
                        // open all day.
                        if (item.getStartTime() == item.getEndTime()) {
                            return true;
                        } else if (item.getStartTime() > item.getEndTime()) {
                            // period wraps past midnight
                            if ((currentTime >= item.getStartTime())
                                    || (currentTime <= item.getEndTime())) {
                                // With start 79200 (22:00) and end 7200 (02:00), a time of 01:00
                                // (3600) is <= 7200 and so passes.
                                return true;
                            }
                        } else {
                            // In the plain case, with start 34200 (09:30) and end 50400 (14:00), a
                            // time of 12:00 (43200) passes; both ends are included.
                            if ((currentTime >= item.getStartTime())
                                    && (currentTime <= item.getEndTime())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // This is reached for a blocked day, a TIMED_MENU outside its window, a mode value other
        // than the three known ones, or empty lists.
        return false;
    }
}
