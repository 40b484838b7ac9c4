package com.welnetia.sdk.data;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Parse from: <NAME>:<No Price V>:[Price1,Price2,..]:[~%]
 */
public class PromotionFormula {
    Promotion promotion; //as parent
    String name;
    int type; //V1 or V2
    List<PriceFormula> lFormula;
    //special: new Promotion or existed
    boolean newItem = false;
    /**
     * @param formats can be a V1 or V2 format
     */
    public PromotionFormula(Promotion promotion, String formats, int type) throws Exception {
        try {
            this.type = type;
            name = null;
            this.promotion = promotion;
            lFormula = new LinkedList<PriceFormula>();
            // Null formats marks a new entry that save() will insert into the parent; an empty
            // string does not.
            if (formats == null) {
                newItem = true;
            }
            if (!TextUtils.isEmpty(formats)) {
                /**
                 * 0: Name
                 * 1: num = number of prices
                 * 2: price names, separated by ,
                 * 3..2+num: discount of each price
                 */
                String [] arrData = formats.split(":");
                // At least four fields are needed, otherwise the text is ignored and no formulas
                // are added. For example "Lunch:2:P1,P2:PER_DIS,10:FIXED_DIS,1" needs 3+2=5
                // fields.
                if (arrData.length > 3) {
                    name = arrData[0];
                    int priceNo = Integer.parseInt(arrData[1]);
                    if (arrData.length < 3 + priceNo) {
                        throw new ErrorException(1, "Invalid length - " + formats);
                    }
                    String [] priceName = arrData[2].split(","); //[delimiter , for price]
                    if (priceName.length != priceNo) {
                        throw new ErrorException(2, "Invalid no of price - " + formats);
                    }
                    for (int ix = 0; ix < priceNo; ix++) {
                        PriceFormula f = new PriceFormula(priceName[ix], arrData[3 + ix]);
                        lFormula.add(f);
                    }
                }
            }
        }
        catch (Exception ex) {
            DishManager.eventWarning("PROMOTION", "PromotionFormula has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            // The warning is logged and the exception is rethrown, so callers still see the
            // failure.
            throw ex;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean clear() {
        lFormula.clear();
        return true;
    }

    public boolean delete(int index) {
        if (index < lFormula.size()) {
            lFormula.remove(index);
            return true;
        }
        return false;
    }

    public boolean insert(int index, PriceFormula f) {
        if (index >= lFormula.size() || index < 0) {
            lFormula.add(f);
        } else {
            lFormula.add(index, f);
        }
        return true;
    }

    public PriceFormula add() {
        PriceFormula f = new PriceFormula();
        lFormula.add(f);
        return f;
    }

    public PriceFormula get(int index) {
        if (index >= lFormula.size()) {
            return null;
        }
        return lFormula.get(index);
    }

    public int size() {
        return lFormula.size();
    }

    /**
     * @param newName if not null, rename before saving
     * @return result of saving the parent Promotion, false if there is none
     */
    public boolean save(String newName) {
        if (newName != null) {
            setName(newName);
        }
        if (promotion != null) {
            if (newItem) {
                // newItem is cleared after the first insert, so later saves only persist the parent.
                promotion.insert(0, this);
                newItem = false;
            }
            return promotion.save();
        }
        return false;
    }

    @Override
    public String toString() {
        // ::=  [PROMO:<NAME>:<No Price V>:Price_1,Price_2,..:~%:..] or
        // ::=  [PROMOV2:<Promotion Name>:<No Price V>:Price_1,Price_2,..:~%:..]
        List<String> l = new ArrayList<String>();
        if (type == 1) {
            l.add("PROMOV2"); //must be
        }
        else {
            l.add("PROMO");
        }
        l.add(getName());
        String priceName = "";
        List<PriceFormula> lFormula = this.lFormula;
        // An unnamed or empty formula serializes to "", and Promotion.toString skips it.
        if (TextUtils.isEmpty(getName()) || lFormula == null || lFormula.isEmpty()) {
            return ""; //not valid for some reason
        }
        l.add(String.valueOf(lFormula.size())); //PriceV_n - number of price option
        for (PriceFormula f : lFormula) {
            String price = f.getPrice(true);
            if (priceName.length() > 0) {
                priceName = priceName + "," + price;
            }
            else {
                priceName = price;
            }
        }
        l.add(priceName);
        for (PriceFormula f : lFormula) {
            l.add(f.getDiscount());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int ix = 0; ix < l.size(); ix++) {
            sb.append(l.get(ix));
            sb.append(":");
            // Every part is followed by ':' and the last one is swapped for ']', for example
            // "[PROMO:Lunch:1:P1:PER_DIS,10]".
            if (ix == l.size() - 1) {
                sb.deleteCharAt(sb.length() - 1);  //remove last extra :
                sb.append("]");
            }
        }
        return sb.toString();
    }
}
