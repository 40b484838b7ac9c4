/*
 * Holds the current width for each table column in one shared instance, keyed by exact header tag
 * strings such as "ID" or "Prepare Station". Callers set a starting width, adjust it up or down by
 * a difference, and read it back with setByTag. Each mutator returns the new width so the caller
 * can apply it straight away. Shrinking is floored at minWidth, while setting and growing take the
 * value as given. Tags match case-sensitively, and unknown tags change nothing.
 */
package com.peldetia.android.cafe.v3.menuViewByTable.utils;

/**
 * This class is used to set each textview width
 */
public class TextViewAutoSizeWidth {
    /**
     * Starting widths used until setWidthByTableName or the adjust methods change them; ID and
     * Status start narrower than the other columns, which start at 250.
     */
    private int w_id = 150;
    private int w_status = 180;
    private int w_name = 250;
    private int w_desc = 250;
    private int w_cat = 250;
    private int w_prepare = 250;
    private int w_modifier = 250;
    private int w_price_set_no = 250;
    private int w_price_name = 250;
    private int w_price_value = 250;
    private int w_inventory = 250;
    private int w_set_meal = 250;
    private int w_promotion = 250;
    /**
     * Floor applied by decreaseWidthByT through finalWidth; the other setters do not consult it.
     */
    private int minWidth = 130;


    private static TextViewAutoSizeWidth textViewAutoSizeWidth;

    /**
     * Lazily created single instance, so widths changed in one place are what every later setByTag
     * call returns.
     */
    public static TextViewAutoSizeWidth getInstance() {
        if (textViewAutoSizeWidth == null){
            textViewAutoSizeWidth = new TextViewAutoSizeWidth();
        }
        return textViewAutoSizeWidth;
    }

    // Initialize the width of each table
    public int setWidthByTableName(String tableName, int width) {
        // Stores and returns width unchanged with no minWidth check, so a value under 130 stays
        // until a decrease lifts it back to the floor. An unknown tag returns 0 and stores
        // nothing, and a null tableName throws NullPointerException from the String switch.
        switch (tableName) {
            case "ID":
                w_id = width;
                return width;
            case "Status":
                w_status = width;
                return width;
            case "Name":
                w_name = width;
                return width;
            case "Description":
                w_desc = width;
                return width;
            case "Category":
                w_cat = width;
                return width;
            case "Prepare Station":
                w_prepare = width;
                return width;
            case "Modifier":
                w_modifier = width;
                return width;
            case "Price Set No":
                w_price_set_no = width;
                return width;
            case "Price Name":
                w_price_name = width;
                return width;
            case "Price Value":
                w_price_value = width;
                return width;
            case "Inventory":
                w_inventory = width;
                return width;
            case "Set Meal":
                w_set_meal = width;
                return width;
            case "Promotion":
                w_promotion = width;
                return width;
        }
        return 0;
    }

    // Increase the width of each table
    public int increaseWidthByT(String tableName, int diff) {
        // Adds diff with no bound and returns the result; for example, Name at 250 with diff 20
        // becomes 270. Unknown tags return 0.
        switch (tableName) {
            case "ID":
                w_id += diff;
                return w_id;
            case "Status":
                w_status += diff;
                return w_status;
            case "Name":
                w_name += diff;
                return w_name;
            case "Description":
                w_desc += diff;
                return w_desc;
            case "Category":
                w_cat += diff;
                return w_cat;
            case "Prepare Station":
                w_prepare += diff;
                return w_prepare;
            case "Modifier":
                w_modifier += diff;
                return w_modifier;
            case "Price Set No":
                w_price_set_no += diff;
                return w_price_set_no;
            case "Price Name":
                w_price_name += diff;
                return w_price_name;
            case "Price Value":
                w_price_value += diff;
                return w_price_value;
            case "Inventory":
                w_inventory += diff;
                return w_inventory;
            case "Set Meal":
                w_set_meal += diff;
                return w_set_meal;
            case "Promotion":
                w_promotion += diff;
                return w_promotion;
        }
        return 0;
    }

    // Decrease the width of each table
    public int decreaseWidthByT(String tableName, int diff) {
        // Each case first sets the width to minWidth if it is already at or below it, otherwise
        // subtracts diff, and then finalWidth clamps the result. For example, Name at 250 with
        // diff 150 gives 100, which finalWidth raises to 130, while Name at 250 with diff 50 gives
        // 200 and is kept. Unknown tags return 0.
        switch (tableName) {
            case "ID":
                w_id = minWidth >= w_id ? minWidth : w_id -diff;
                w_id = finalWidth(w_id);
                return w_id;
            case "Status":
                // Status compares with > rather than >=. At exactly 130 with a non-negative diff
                // it subtracts and finalWidth restores 130, so the outcome matches the other
                // columns.
                w_status = minWidth > w_status ? minWidth : w_status -diff;
                w_status = finalWidth(w_status);
                return w_status;
            case "Name":
                w_name = minWidth >= w_name ? minWidth : w_name - diff;
                w_name = finalWidth(w_name);
                return w_name;
            case "Description":
                w_desc = minWidth >= w_desc ? minWidth : w_desc -diff;
                w_desc = finalWidth(w_desc);
                return w_desc;
            case "Category":
                w_cat = minWidth >= w_cat ? minWidth : w_cat -diff;
                w_cat = finalWidth(w_cat);
                return w_cat;
            case "Prepare Station":
                w_prepare = minWidth >= w_prepare ? minWidth : w_prepare -diff;
                w_prepare = finalWidth(w_prepare);
                return w_prepare;
            case "Modifier":
                w_modifier = minWidth >= w_modifier ? minWidth : w_modifier -diff;
                w_modifier = finalWidth(w_modifier);
                return w_modifier;
            case "Price Set No":
                w_price_set_no = minWidth >= w_price_set_no ? minWidth : w_price_set_no -diff;
                w_price_set_no = finalWidth(w_price_set_no);
                return w_price_set_no;
            case "Price Name":
                w_price_name = minWidth >= w_price_name ? minWidth : w_price_name -diff;
                w_price_name = finalWidth(w_price_name);
                return w_price_name;
            case "Price Value":
                w_price_value = minWidth >= w_price_value ? minWidth : w_price_value -diff;
                w_price_value = finalWidth(w_price_value);
                return w_price_value;
            case "Inventory":
                w_inventory = minWidth >= w_inventory ? minWidth : w_inventory -diff;
                w_inventory = finalWidth(w_inventory);
                return w_inventory;
            case "Set Meal":
                w_set_meal = minWidth >= w_set_meal ? minWidth : w_set_meal -diff;
                w_set_meal = finalWidth(w_set_meal);
                return w_set_meal;
            case "Promotion":
                w_promotion = minWidth >= w_promotion ? minWidth : w_promotion -diff;
                w_promotion = finalWidth(w_promotion);
                return w_promotion;
        }
        return 0;
    }

    /**
     * Returns minWidth for any width at or below it and the width otherwise, which guarantees that
     * a decrease never leaves a column under 130.
     */
    private int finalWidth(int width){
        if (minWidth >= width) {
            return minWidth;
        } else {
            return width;
        }
    }
    // Using tag to get the width of each table
    public int setByTag(String tag) {
        // Only reads: it returns the stored width for a tag and 220 for any unrecognised tag,
        // unlike the mutators, which return 0.
        switch (tag) {
            case "ID":
                return w_id;
            case "Status":
                return w_status;
            case "Name":
                return w_name;
            case "Description":
                return w_desc;
            case "Category":
                return w_cat;
            case "Prepare Station":
                return w_prepare;
            case "Modifier":
                return w_modifier;
            case "Price Set No":
                return w_price_set_no;
            case "Price Name":
                return w_price_name;
            case "Price Value":
                return w_price_value;
            case "Inventory":
                return w_inventory;
            case "Set Meal":
                return w_set_meal;
            case "Promotion":
                return w_promotion;
        }
        return 220;
    }
}
