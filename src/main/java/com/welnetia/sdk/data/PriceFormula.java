/*
 * Models one price line of a promotion: a price name that may carry an id as name#id, and a
 * discount stored as a type code and a value string, written out as TYPE,value. The constructor
 * parses both parts, getPrice and getDiscount produce the same forms again, and the two spinner
 * methods map the type codes to and from integer positions. The static helpers turn a name#id or
 * category reference into a display name by looking the id up in the DishManager name sets.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

/**
 * This object stand for a line in Promotion: [Price1,10%]
 */
public class PriceFormula {
    /**
     * Spinner positions: 0 FIXED_DIS, 1 PER_DIS, 2 FIXED_PRICE, 3 PRICENAME, 4 FIXED_INC, 5
     * PER_INC.
     */
    static final String FIXED_DIS = "FIXED_DIS";
    static final String FIXED_INC = "FIXED_INC";
    static final String FIXED_PRICE = "FIXED_PRICE";
    static final String PER_DIS = "PER_DIS";
    static final String PER_INC = "PER_INC";
    static final String PRICENAME = "PRICENAME";

    public String priceName = null;
    /**
     * Only a value above zero is appended by getPrice(true), so -1 and 0 both mean no id.
     */
    public long priceId = -1; //invalid
    public String discountType;
    public String discountValue;

    public PriceFormula() {
        discountType = null;
        discountValue = null;
    }

    @Override
    public String toString() {
        return "Price:" + getPrice(true) + ": Dis: " + getDiscount();
    }

    /**
     * @param name Price:[Price1#12345678]
     * @throws Exception
     */
    public PriceFormula(String name, String value) throws Exception {
        // The value must split into exactly two parts: "PER_DIS,10" gives type PER_DIS and value
        // "10", while "10", "A,B,C" or "PER_DIS," (split drops the trailing empty part) throw
        // error 3.
        String [] arr = value.split(",");
        if (arr.length != 2) {
            throw new ErrorException(3, "Invalid discount: " + value);
        }
        discountType = arr[0];
        discountValue = arr[1];

        if (!TextUtils.isEmpty(name)) {
            //Promotion V2 support: price can contain id: priceName#id
            priceName = name;
            // The limit of 2 splits only at the first '#': "Price1#123" gives name Price1 and id
            // 123, while "Price1#abc" fails the parse and keeps the whole string as the name, with
            // id -1.
            String []arrPriceName = priceName.split("#", 2);
            if (arrPriceName.length > 1) { //ignore if none
                try {
                    String strId = arrPriceName[1];
                    priceId = Long.parseLong(strId);
                    priceName = arrPriceName[0];
                } catch (Exception ex) {
                    //nothing
                }
            }
        }
    }

    /** priceName:price1#12345678 */
    static public String extractPriceName(DishManager dishManager, String priceNameId) {
        // The argument must not be null. "price1#12" returns the registered name for id 12 if one
        // exists, and "price1" otherwise or when the id is not numeric; input without '#' is
        // returned trimmed.
        priceNameId = priceNameId.trim();
        String priceName = priceNameId;
        //Promotion V2 support: price can contain id: priceName#id
        String []arrPriceIdName = priceNameId.split("#");
        if (arrPriceIdName.length > 1) { //translate
            priceName = arrPriceIdName[0];
            try {
                long priceId = Long.parseLong(arrPriceIdName[1]);
                Name name = dishManager.pricesName.findName(priceId);
                if (name != null) {
                    priceName = name.name;
                }
            }
            catch (Exception ex) {
            }
        }
        return priceName;
    }

    /** CAT#Appetizer#110 */
    static final public String PREFIX_MATCHNAME_CATEGORY = "CAT#";
    static public String extractCategoryName(DishManager dishManager, String categoryId) {
        categoryId = categoryId.trim();
        String catName = categoryId;
        // The first segment is the fallback name and the second a numeric category-name id, which
        // is resolved to its display name; either way the result is prefixed with CAT#, for
        // example "Appetizer#110" becomes "CAT#" plus the display name of id 110.
        String []arrPrefixCatName = categoryId.split("#");
        if (arrPrefixCatName.length > 1) {
            catName = arrPrefixCatName[0];
            try {
                long categoryNameId = Long.parseLong(arrPrefixCatName[1]);
                Name originalCategoryName = dishManager.categoryName.findName(categoryNameId);
                if (originalCategoryName != null) {
                    Category cat = new Category(originalCategoryName);
                    catName = cat.getDisplayName(false);
                }
            }
            catch (Exception ex) {
            }
        }
        categoryId = PREFIX_MATCHNAME_CATEGORY + catName.trim();
        return categoryId;
    }

    /**
     * @see #extractPriceName
     * @param priceName
     * @param nameType
     */
    public void setPriceName(String priceName, int nameType) {
        //assume no id
        if (nameType == 1) {
            // Type 1 keeps only the display part of the name; priceId is left unchanged here.
            this.priceName = Category.getDisplayNameOnly(priceName);
        }
        else {
            this.priceName = priceName;
        }
    }

    /**
     * @param priceName from find by nameId. Its id is kept as priceId
     */
    public void setPriceName(Name priceName, int nameType) {
        if (nameType == 1) {
            this.priceName = Category.getDisplayNameOnly(priceName.name);
        }
        else {
            this.priceName = priceName.name;
        }
        // Unlike the String overload, this records the id, so getPrice(true) then writes name#id.
        priceId = priceName.id;
    }

    /**
     * @param discount as text. Just try to parse; 0 if it is not a number
     */
    public double getDiscountVal(String discount) {
        // Null or non-numeric text gives 0, so bad input cannot be told apart from a real zero.
        double discountVal = 0;
        try {
            discountVal = Double.parseDouble(discount);
        } catch (Exception ex) {
        }
        return discountVal;
    }

    /**
     * @see #getDiscountTypeSpinner
     * @param discountVal if null, just use current
     */
    public String setDiscountTypeSpinner(int type, String discountVal) {
        // Each branch updates the value only when one is given, and any unknown type falls back to
        // FIXED_DIS; the result has the TYPE,value form, and the value part is "null" if none was
        // ever set.
        switch (type) {
            case 2: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = FIXED_PRICE; break;
            }
            case 1: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = PER_DIS; break;
            }
            case 3: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = PRICENAME; break;
            }
            case 4: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = FIXED_INC; break;
            }
            case 5: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = PER_INC; break;
            }
            default: {
                if (discountVal != null) {
                    discountValue = discountVal;
                }
                discountType = FIXED_DIS; break;
            }
        }

        return discountType + "," + discountValue;
    }
    /**
     * @see #setDiscountTypeSpinner(int, String)
     * @return
     */
    public int getDiscountTypeSpinner() {
        int rValDiscountType = 0;

        // Matching ignores case; a null or unknown type returns 0, the same as FIXED_DIS.
        if (discountType != null) {
            if (discountType.compareToIgnoreCase(PRICENAME) == 0) {
                rValDiscountType = 3;
            }
            else if (discountType.compareToIgnoreCase(FIXED_PRICE) == 0) {
                rValDiscountType = 2;
            }
            else if (discountType.compareToIgnoreCase(PER_DIS) == 0) {
                rValDiscountType = 1;
            }
            else if (discountType.compareToIgnoreCase(FIXED_INC) == 0) {
                rValDiscountType = 4;
            }
            else if (discountType.compareToIgnoreCase(PER_INC) == 0) {
                rValDiscountType = 5;
            }
            else if (discountType.compareToIgnoreCase(FIXED_DIS) == 0) {
                rValDiscountType = 0;
            }
        }
        return rValDiscountType;
    }

    public void setDiscountValue(String discountVal) {
        this.discountValue = discountVal;
    }
    public String getDiscountType() {
        return discountType;
    }
    public String getDiscountValue() {
        return discountValue;
    }
    /**
     * @param withId If there's an ID, append it as priceName#id
     */
    public String getPrice(boolean withId) {
        // For example, name Price1 with id 42 gives "Price1#42".
        if (withId && priceId > 0) {
            return priceName + "#" + Long.toString(priceId);
        }
        return priceName;
    }

    public String getDiscount() {
        // The same TYPE,value text the constructor parses.
        return discountType + "," + discountValue;
    }
}
