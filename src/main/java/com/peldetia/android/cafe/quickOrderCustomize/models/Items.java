/*
 * Describes one menu button: its label, colours, image, sizes and spacing, the function it names,
 * and the rules for when it may be shown. toJSON writes every field under the KEY strings and
 * fromJSON reads them back; string fields and the time and date values are optional, but most int
 * fields are required. checkItemisAvailable combines the day-of-week flags, the mode, an optional
 * date range and a daily time window with the current clock to decide whether the item is
 * available. getHour, getMin and getSec convert between hours and minutes and a count of seconds.
 */
package com.peldetia.android.cafe.quickOrderCustomize.models;

import com.welnetia.sdk.data.AbstractJSON;
import com.welnetia.sdk.data.CategoryMaster;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Items extends AbstractJSON implements Serializable {

    public interface KEY {

        /**
         * This key is "item_type" and carries the item_type field in both directions.
         */
        String FUNCTION_TYPE = "item_type";
        String FUNCTION_NAME = "function_name";
        String BG_COLOR = "bg_color";
        String TEXT_COLOR = "text_color";
        String TEXT = "text";
        String ALIGN_LAYOUT = "align_layout";
        String START_TIME = "start_time";
        String END_TIME = "end_time";
        String START_DATE = "start_date";
        String END_DATE = "end_date";
        String IMAGE_BASE_64 = "img_base_64";
        String IMAGE_SIZE = "imageSize";
        String TEXT_SIZE = "textSize";
        String DAY_SUN = "DAY_SUN";
        String DAY_MON = "DAY_MON";
        String DAY_TUE = "DAY_TUE";
        String DAY_WED = "DAY_WED";
        String DAY_THU = "DAY_THU";
        String DAY_FRI = "DAY_FRI";
        String DAY_SAT = "DAY_SAT";
        String TAG = "tag";

        String SPACING_TEXT = "spacing_text";
        String SPACING_IMAGE = "spacing_image";
        String MODE = "mode";
        String PARENT_ACTION = "parent_action";
        String OPTIONS = "options";

    }

    /**
     * These are values of the mode field as checkItemisAvailable reads them: DISABLE never passes,
     * ENABLE passes on any flagged day, and TIMED_MENU also needs the date range and time window
     * to match. Any other value fails as well.
     */
    public interface MODE {
        int DISABLE = 0;
        int ENABLE = 1;
        int TIMED_MENU = 2;
    }

    /**
     * These are values for parent_action; the code here only stores and serializes the number.
     */
    public interface PARENT_ACTION {
        int RETURN_HOME = 0;
        int RETURN_PARENT = 1;
        int CLOSE_PARENT = 2;
        int KEEP_CURRENT = 3;
    }


    private String function_name;
    private String bg_color;
    private String text_color;
    private int align_layout;
    private String img_base_64;
    /**
     * The times are compared with a second-of-day count in checkItemisAvailable, while the dates
     * are compared with current epoch millis. All four default to 0 and are read with optLong
     * default 0, so an item without them has no date limit and an all-day window.
     */
    long startTime;
    long endTime;
    long startDate;
    long endDate;
    private int textSize;
    private int imageSize;
    private String tag;
    /**
     * Defaults to ENABLE, so an item built without JSON passes the mode check on any flagged day.
     */
    private int mode = MODE.ENABLE;
    private int spacing_text;
    private int spacing_image;
    private String text;
    /**
     * A day counts as available only when its flag is exactly 1; 0, the default, and any other
     * value block that day.
     */
    private int dayMon;
    private int dayTue;
    private String item_type;
    private int dayWed;
    private int dayThu;
    private int dayFri;
    private int daySat;
    private int daySun;
    /**
     * 0 is PARENT_ACTION.RETURN_HOME.
     */
    private int parent_action = 0;
    private String options;

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public int getParent_action() {
        return parent_action;
    }

    public void setParent_action(int parent_action) {
        this.parent_action = parent_action;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getSpacing_text() {
        return spacing_text;
    }

    public void setSpacing_text(int spacing_text) {
        this.spacing_text = spacing_text;
    }

    public int getSpacing_image() {
        return spacing_image;
    }

    public void setSpacing_image(int spacing_image) {
        this.spacing_image = spacing_image;
    }

    public String getItem_type() {
        return item_type;
    }

    public void setItem_type(String item_type) {
        this.item_type = item_type;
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

    public Items() {

    }

    public Items(String function_name, String bg_color, String text_color, String text, int align_layout, String img_base_64, int textSize, int imageSize, int spacing_image, int spacing_text, String item_type) {
        this.function_name = function_name;
        this.bg_color = bg_color;
        this.text_color = text_color;
        this.text = text;
        this.align_layout = align_layout;
        this.img_base_64 = img_base_64;
        this.textSize = textSize;
        this.imageSize = imageSize;
        this.spacing_image = spacing_image;
        this.spacing_text = spacing_text;
        this.item_type = item_type;
    }


    public Items(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        // JSONObject.put drops keys whose value is null, so unset string fields are simply absent
        // here; fromJSON reads each string key only when it is present, so this output still
        // parses.
        obj.put(KEY.FUNCTION_NAME, this.function_name);
        obj.put(KEY.BG_COLOR, this.bg_color);
        obj.put(KEY.TEXT_COLOR, this.text_color);
        obj.put(KEY.TEXT, this.text);
        obj.put(KEY.ALIGN_LAYOUT, this.align_layout);
        obj.put(KEY.START_TIME, this.getStartTime());
        obj.put(KEY.END_TIME, this.getEndTime());
        obj.put(KEY.START_DATE, this.getStartDate());
        obj.put(KEY.END_DATE, this.getEndDate());
        obj.put(KEY.IMAGE_BASE_64, this.img_base_64);
        obj.put(KEY.IMAGE_SIZE, this.imageSize);
        obj.put(KEY.TEXT_SIZE, this.textSize);
        obj.put(KEY.DAY_MON, this.getDayMon());
        obj.put(KEY.DAY_TUE, this.getDayTue());
        obj.put(KEY.DAY_WED, this.getDayWed());
        obj.put(KEY.DAY_THU, this.getDayThu());
        obj.put(KEY.DAY_FRI, this.getDayFri());
        obj.put(KEY.DAY_SAT, this.getDaySat());
        obj.put(KEY.DAY_SUN, this.getDaySun());

        obj.put(KEY.TAG, this.getTag());
        obj.put(KEY.SPACING_IMAGE, this.getSpacing_image());
        obj.put(KEY.SPACING_TEXT, this.getSpacing_text());
        obj.put(KEY.MODE, this.getMode());
        obj.put(KEY.PARENT_ACTION, this.getParent_action());
        obj.put(KEY.OPTIONS, this.getOptions());
        obj.put(KEY.FUNCTION_TYPE, this.getItem_type());
        return obj;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // Each string keeps its previous value when its key is absent. align_layout, imageSize,
        // textSize, the seven day flags, both spacings, mode and parent_action are required, and
        // getInt throws JSONException on the first one that is missing.
        if (jsonObject.has(KEY.FUNCTION_NAME)) {
            this.function_name = jsonObject.getString(KEY.FUNCTION_NAME);
        }
        if (jsonObject.has(KEY.BG_COLOR)) {
            this.bg_color = jsonObject.getString(KEY.BG_COLOR);
        }

        if (jsonObject.has(KEY.TEXT_COLOR)) {
            this.text_color = jsonObject.getString(KEY.TEXT_COLOR);
        }
        if (jsonObject.has(KEY.TEXT)) {
            this.text = jsonObject.getString(KEY.TEXT);
        }
        this.align_layout = jsonObject.getInt(KEY.ALIGN_LAYOUT);
        // A missing time or date becomes 0, which checkItemisAvailable treats as no date limit
        // and, with both times 0, as open all day.
        this.setStartTime(jsonObject.optLong(KEY.START_TIME, 0));
        this.setEndTime(jsonObject.optLong(KEY.END_TIME, 0));
        this.setStartDate(jsonObject.optLong(KEY.START_DATE, 0));
        this.setEndDate(jsonObject.optLong(KEY.END_DATE, 0));
        if (jsonObject.has(KEY.IMAGE_BASE_64)) {
            this.img_base_64 = jsonObject.getString(KEY.IMAGE_BASE_64);
        }
        this.imageSize = jsonObject.getInt(KEY.IMAGE_SIZE);
        this.textSize = jsonObject.getInt(KEY.TEXT_SIZE);
        this.dayMon = jsonObject.getInt(KEY.DAY_MON);
        this.dayTue = jsonObject.getInt(KEY.DAY_TUE);
        this.dayWed = jsonObject.getInt(KEY.DAY_WED);
        this.dayThu = jsonObject.getInt(KEY.DAY_THU);
        this.dayFri = jsonObject.getInt(KEY.DAY_FRI);
        this.daySat = jsonObject.getInt(KEY.DAY_SAT);
        this.daySun = jsonObject.getInt(KEY.DAY_SUN);
        if (jsonObject.has(KEY.TAG)) {
            this.tag = jsonObject.getString(KEY.TAG);
        }
        this.spacing_image = jsonObject.getInt(KEY.SPACING_IMAGE);
        this.spacing_text = jsonObject.getInt(KEY.SPACING_TEXT);
        if (jsonObject.has(KEY.FUNCTION_TYPE)) {
            this.item_type = jsonObject.getString(KEY.FUNCTION_TYPE);
        }
        this.mode = jsonObject.getInt(KEY.MODE);
        this.parent_action = jsonObject.getInt(KEY.PARENT_ACTION);
        if (jsonObject.has(KEY.OPTIONS)) {
            this.options = jsonObject.getString(KEY.OPTIONS);
        }

    }


    public String getImg_base_64() {
        return img_base_64;
    }

    public void setImg_base_64(String img_base_64) {
        this.img_base_64 = img_base_64;
    }

    /**
     * Alias of getStartTime over the same startTime field.
     */
    public long getStart_time() {
        return startTime;
    }

    public void setStart_time(long start_time) {
        this.startTime = start_time;
    }

    public long getEnd_time() {
        return endTime;
    }

    public void setEnd_time(long end_time) {
        this.endTime = end_time;
    }

    public String getFunction_name() {
        return function_name;
    }

    public void setFunction_name(String function_name) {
        this.function_name = function_name;
    }

    public String getBg_color() {
        return bg_color;
    }

    public void setBg_color(String bg_color) {
        this.bg_color = bg_color;
    }

    public String getText_color() {
        return text_color;
    }

    public void setText_color(String text_color) {
        this.text_color = text_color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getAlign_layout() {
        return align_layout;
    }

    public void setAlign_layout(int align_layout) {
        this.align_layout = align_layout;
    }


    /**
     * Returns whole hours in a second count, truncated: 52200 seconds gives 14.
     */
    public static int getHour(long sec) {
        return (int) (sec / 3600);
    }

    /**
     * Returns the minutes past the hour: 52200 / 60 = 870, and 870 % 60 = 30.
     */
    public static int getMin(long sec) {
        return (int) ((sec / 60) % 60);
    }

    /**
     * Returns true only when the current day's flag is 1 and either the mode is ENABLE, or the
     * mode is TIMED_MENU and both the date and time tests pass. DISABLE and unknown modes return
     * false. The current day and time come from Calendar.getInstance, so they follow the device's
     * default time zone.
     */
    public static boolean checkItemisAvailable(Items item) {
        boolean result = false;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);

        int dayExist = 0;

        // Calendar.DAY_OF_WEEK always yields one of these seven constants, so dayExist is always
        // taken from the item.
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                dayExist = item.getDayMon();
                break;
            case Calendar.TUESDAY:
                dayExist = item.getDayTue();
                break;
            case Calendar.WEDNESDAY:
                dayExist = item.getDayWed();
                break;
            case Calendar.THURSDAY:
                dayExist = item.getDayThu();
                break;
            case Calendar.FRIDAY:
                dayExist = item.getDayFri();
                break;
            case Calendar.SATURDAY:
                dayExist = item.getDaySat();
                break;
            case Calendar.SUNDAY:
                dayExist = item.getDaySun();
                break;
        }
        if (dayExist == 1) {
            if (item.getMode() == MODE.ENABLE) {
                result = true;
            } else if (item.getMode() == MODE.TIMED_MENU) {

                // sec1 is the current hour and minute as computed by CategoryMaster.getSec and is
                // compared with startTime and endTime, so those must be stored in that same unit.
                // Seconds of the current minute are ignored.
                long sec1 = CategoryMaster.getSec(hour, min);
                long cdate = calendar.getTimeInMillis();

                boolean valiDate = false;
                // A startDate of 0 turns the date test off. Otherwise the current millis must lie
                // between startDate and endDate inclusive, so endDate is only read when startDate
                // is non-zero.
                if (item.getStartDate() == 0){
                    valiDate = true;
                }else{
                    if (cdate >= item.getStartDate() && cdate <= item.getEndDate()) {
                        valiDate = true;
                    }
                }

                if (valiDate) {
                    // Equal start and end times, including both 0, mean the item is open all day.
                    if (item.getStartTime() == item.getEndTime()) {
                        result = true;
                    } else if (item.getStartTime() > item.getEndTime()) {
                        // time window wraps past midnight
                        if (sec1 >= item.getStartTime() || sec1 <= item.getEndTime()) {
                            // For a wrapping window with start 79200 and end 7200, a sec1 of 82800
                            // passes the first test and 3600 passes the second, while 43200 fails
                            // both.
                            result = true;
                        }
                    } else {
                        // A same-day window is inclusive at both ends: start 28800 and end 61200
                        // accept any sec1 from 28800 through 61200.
                        if (sec1 >= item.getStartTime() && sec1 <= item.getEndTime()) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Converts hours and minutes to seconds as hour*3600 + min*60, e.g. 14 and 30 give 52200.
     * Widening to long before multiplying keeps large hour values from overflowing int.
     */
    public static long getSec(int hour, int min) {
        long sec = 60;
        return ((long) hour * 60 * sec) + ((long) min * sec);
    }
}
