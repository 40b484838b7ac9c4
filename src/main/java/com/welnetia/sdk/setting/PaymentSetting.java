/*
 * Keeps the app's payment methods as one shared static list of PaymentSetting entries. Each entry
 * holds a name, receipt note, terminal text, denominations, drawer and keep-change flags, discount
 * and tax statuses, tender amounts and sub-names. load reads a JSON array string from shared
 * preferences into that list, and save writes it back under the same key. defaultSetting and
 * fallBack replace the list with built-in entries without saving it. Entries convert to and from
 * JSON through toJSON and fromJSON, which clone also uses. Display strings take the form name
 * (secondary) [property]: getNameProperty builds them and get(String) parses them back to a copy
 * of the matching entry.
 */
package com.welnetia.sdk.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSetting {

	Context context;

	/**
	 * Raw tender strings as entered, each already accepted by getTenderAmount, with any bracket
	 * text kept; null when none are set.
	 */
	ArrayList<String> tenderAmount;

	/**
	 * The shared list that every static lookup reads. load, defaultSetting and fallBack replace it
	 * as a whole, and getPaymentList hands out this same object, so a caller that adds or removes
	 * through it changes the live list.
	 */
	static ArrayList<PaymentSetting> hPayment = new ArrayList<PaymentSetting>();

    public static List<PaymentSetting> getPaymentList() {
        return hPayment;
    }

    /**
     * Parses one tender entry into a number after cutting out the text from the first [ to the
     * last ], inclusive. Example: in "20 [Exact]" the [ is at 3 and the ] at 9, so the cut leaves
     * "20", which gives 20.0. An empty remainder gives 0.0, because the int 0 widens to double.
     * Unparsable text is logged and gives null, which setPaymentTender treats as a rejection.
     */
    public static Double getTenderAmount(String str) {
        // strip the bracketed property
        int startIdx = str.indexOf("[");
        if (startIdx >= 0) {
            int endIdx = str.lastIndexOf("]");
            if (endIdx >= 0 && endIdx > startIdx) {
                // substring's end index is exclusive, so this increment keeps the closing ] inside
                // the cut.
                endIdx++;
                // replace removes every occurrence of the bracketed text, and trim then drops the
                // space that stood before it.
                str = str.replace(str.substring(startIdx, endIdx), "").trim();
            }
        }

        try {
            return TextUtils.isEmpty(str) ? 0 : Double.parseDouble(str);
        } catch (Exception e) {
            DishManager.eventError(TAG, "getTenderAmount Encountered error when parsing " + str);
        }

        return null;
    }

    /**
     * Status codes stored in int fields such as drawer, keepChange, discountStatus and the tax
     * statuses. The property suffix checks keepChange for ENABLE only, so the other non-zero codes
     * add no suffix.
     */
    public static final int DISABLE = 0;
    public static final int ENABLE = 1;
    public static final int ENABLE_CHANGABLE = 2;
    public static final int ENABLE_FIXED = 3;

    /**
     * Tag passed to DishManager.eventError for each parse failure logged in this class.
     */
    static final String TAG = "PaymentManager";

	static final boolean SUPPORT_PROPERTY = true;

	/**
	 * Text placed inside the [ ] suffix for keep-change entries. SetNoChangeName can replace it at
	 * runtime.
	 */
	static String NO_CHANGE_NAME = "No Change";

	/**
	 * Preference key that holds the whole list as one JSON array string; load and getDefault read
	 * it, and save writes it.
	 */
	public static final String pref_payment_array = "pref_payment_array";

	/**
	 * Keys of each entry's JSON object. If a key is renamed, values saved under the old key fall
	 * back to their defaults on load.
	 */
	static final String pref_payment_name = "pref_payment_name";
	static final String pref_payment_image = "pref_payment_image";
	static final String pref_payment_note = "pref_payment_note";
	static final String pref_payment_terminal = "pref_payment_terminal";
	static final String pref_payment_denominations = "pref_payment_denomination";
	static final String pref_payment_keep_change = "pref_payment_keep_change";
	static final String pref_payment_permission = "pref_payment_permission";
	static final String pref_payment_drawer = "pref_payment_drawer";
	static final String pref_payment_indirect = "pref_payment_indirect";

	static final String pref_sale_type = "pref_sale_type";
	
	static final String pref_sub_name = "pref_sub_name";
	static final String pref_tender_amount = "pref_tender_amount";
	static final String pref_currency_rounding = "pref_currency_rounding";
	static final String pref_tax_before_status = "pref_tax_before_status";
	static final String pref_discount_status = "pref_discount_status";
	static final String pref_discount_percentage = "pref_discount_percentage";
	static final String pref_item_discount_percentage = "pref_item_discount_per";
	static final String pref_template = "pref_template";
	static final String pref_tax1_name = "pref_tax1_name";
	static final String pref_tax1_percentage = "pref_tax1_percentage";
	static final String pref_tax1_status = "pref_tax1_status";
	static final String pref_tax2_name = "pref_tax2_name";
	static final String pref_tax2_percentage = "pref_tax2_percentage";
	static final String pref_tax2_status = "pref_tax2_status";
	static final String pref_tax2_include_before = "pref_tax2_include_before";
	static final String pref_various_item_tax = "pref_various_item_tax";
	static final String pref_currency_rounding_status = "pref_currency_rounding_status";
	static final String pref_tax_before_name = "pref_tax_before_name";
	static final String pref_tax_before_percentage = "pref_tax_before_percentage";
	static final String pref_print_total_discount = "pref_print_total_discount";
	static final String pref_print_pineapple = "pref_print_pineapple";
	static final String pref_get_payment_note = "pref_get_payment_note";
	static final String pref_discount_name = "pref_discount_name";
	public static final String default_discount_name = "Discount";
	static final String pref_discount_name_type1 = "pref_discount_name_type1";
	static final String default_discount_name_type1 = "Residence Disc";
	static final String pref_discount_name_type2 = "pref_discount_name_type2";
	static final String default_discount_name_type2 = "Employee Disc";
	static final String pref_complimentary_name = "pref_complimentary_name";
	static final String default_complimentary_name = "Complimentary";
	public static final String default_discount_name_value = "Discount by value";
	

	/**
	 * Values that fromJSON uses when a key is missing. With them, the no-argument constructor
	 * gives a nameless entry with tax1 ENABLE_FIXED, discount ENABLE_CHANGABLE and sales type 1.
	 */
	static final String default_payment_name = "";
	static final String default_payment_note = "";
	static final String default_payment_terminal = "";
	static final String default_payment_denominations = "";
	static final int default_payment_permission = 0;
	static final int default_payment_drawer = DISABLE;
	static final int default_payment_keep_change = DISABLE;
	static final int default_payment_indirect = 0;
	static final int default_sales_type = 1;
	/**
	 * optString with a null fallback returns null for a missing key, which leaves tenderAmount and
	 * listSubName null.
	 */
	static final String default_tender_amount = null;
	static final String default_sub_name = null;
	static final int default_currency_rounding = 0;
	static final int default_tax_before_status = DISABLE;
	static final int default_discount_status = ENABLE_CHANGABLE;
	static final int default_discount_per = 0;
	static final String default_template = "";
	static final String default_tax1_name = "TAX";
	static final int default_tax1_per = 10;
	static final int default_tax1_status = ENABLE_FIXED;
	static final String default_tax2_name = "";
	static final int default_tax2_per = 0;
	static final int default_tax2_status = DISABLE;
	static final int default_currency_rounding_status = 0;
	static final String default_tax_before_name = "";
	static final int default_tax_before_per = 0;
	static final int default_print_total_discount = 0;
	static final int default_print_pineapple = 0;
	static final int default_get_payment_note = 0;

    /**
     * Sub-names parsed by setSubName; null when none were given.
     */
    ArrayList<String> listSubName;

	/**
	 * Deleted flag. toJSON does not write it, so clone, save and load all give back false.
	 */
	boolean trash;

	public boolean isDeleted() {
		return trash;
	}

	public void setDeleted(boolean val) {
		trash = val;
	}

    /**
     * Changes the suffix text for every later getProperty and getNameProperty call, across all
     * entries.
     */
    public static void SetNoChangeName(String name) {
        NO_CHANGE_NAME = name;
    }

	// lists the payment names, optionally with their property and filtered by the user's allowable discount
    public static String[] listName(boolean bProperty, boolean checkAllowable) {
		List<String> list = new ArrayList<String>();

        // check against user privilege for discounts
		for (PaymentSetting entry : hPayment) {
			String str;
            if (bProperty)
                str = getNameProperty(entry);
            else
                str = entry.getName(false);

            // With checkAllowable set, the largest discount the entry can apply is compared with
            // the user's limit. That is the item discount, or the bill discount if it is enabled
            // and larger. Example: item 5, bill 20 with ENABLE_CHANGABLE and a limit of 10 gives
            // 20, so the entry is left out.
            if (checkAllowable) {
                double discount = entry.getItemDiscountPer(); // item-specific
                if (entry.getDiscountStatus() != DISABLE && entry.getDiscountPer() > discount)
                    discount = entry.getDiscountPer();

                if (discount > DishManager.getInstance().userAllowableDiscount())
                    str = null;
            }

			// Hidden entries (null) and nameless entries are dropped, so the array can be shorter
			// than hPayment and its indexes need not line up with the list.
			if (!TextUtils.isEmpty(str))
				list.add(str);
		}

		return list.toArray(new String[list.size()]);
	}

    /**
     * Returns only the suffix: " [" + NO_CHANGE_NAME + "]" when keepChange is ENABLE, otherwise
     * null rather than an empty string.
     */
    public static String getProperty(PaymentSetting entry) {
        String property = "";

        if (entry.getKeepChange() == ENABLE)
            property += NO_CHANGE_NAME;

        if (!TextUtils.isEmpty(property))
            return " [" + property + "]";

        return null;
    }

    /**
     * Builds the display string from the name without its (secondary) part, plus the same suffix
     * that getProperty gives. Example: "Cash (Front)" with keepChange ENABLE gives "Cash [No
     * Change]".
     */
    public static String getNameProperty(PaymentSetting entry) {
        String nameL = entry.getName(false);
        String nameR = "";
        String property = "";

        if (SUPPORT_PROPERTY) {
            if (entry.getKeepChange() == ENABLE)
                property += NO_CHANGE_NAME;

            if (!TextUtils.isEmpty(property))
                nameR += " [" + property + "]";
        }

        return nameL + nameR;
    }

	/**
	 * Maps a display string back to a copy of its entry. The result is null when str is empty or
	 * no entry matches.
	 */
	public static PaymentSetting get(String str) {
		// display text: name (secondary_name) [property]
		PaymentSetting found = null;

		if (!TextUtils.isEmpty(str)) {
			// A trailing [..] is cut only when ] is the final character and the [ sits past index
			// 1. Example: in "Cash (Front) [No Change]" the [ is at 13 and its ] at 23, the last
			// index, which leaves "Cash (Front)".
			int idx = str.lastIndexOf("[");
			if (idx > 1 && str.indexOf("]", idx) == str.length() - 1)
				str = str.substring(0, idx).trim();

			// remove the secondary_name
			// secondary_name would be ignored
			idx = str.lastIndexOf("(");
			String name = str;
			// Same rule as getName: only a ( past index 1 with a ) after it counts, so "Cash
			// (Front)" gives the name "Cash".
			if (idx > 1 && str.indexOf(")", idx) > idx) {
				name = str.substring(0, idx).trim();
			}

			for (PaymentSetting entry : hPayment) {
				// Nameless entries are skipped so that an empty name can never match.
				if (TextUtils.isEmpty(entry.getName(false)))
					continue;

				// The first entry whose plain name or display string matches wins. The result is a
				// clone, so changing it leaves hPayment alone. It takes the caller's text as its
				// name, secondary part included but property suffix removed.
				if (name.compareTo(entry.getName(false)) == 0) {
					found = entry.clone();
                    found.setName(str); // display name
                    break;
				} else if (name.compareTo(getNameProperty(entry)) == 0) {
                    found = entry.clone();
                    found.setName(str);
                    break;
                }
			}
		}

		return found;
	}



    /**
     * When the list is loaded, this returns the live first entry, not a copy. Otherwise it reads
     * the first object of the saved array without filling hPayment. An absent or empty array, or
     * any other failure, yields a fresh entry named Cash with default settings.
     */
    public static PaymentSetting getDefault() {
        if (hPayment != null && hPayment.size() > 0)
            return hPayment.get(0);

        PaymentSetting pay = null;
        try {
            SharedPreferences sharedPref = PrefManager
                    .getDefaultSharedPreferences(DishManager.getInstance().getContext());
            String txt = sharedPref.getString(pref_payment_array, "");
            JSONArray config = new JSONArray(txt);
            pay = new PaymentSetting(config.getJSONObject(0));
        } catch (Exception e) {
            pay = new PaymentSetting();
            pay.setName("Cash");
        }
        return pay;
    }

	/**
	 * Builds a new list from the array. An element that is not a JSON object throws and is
	 * skipped, so the result can be shorter than the array.
	 */
	private static ArrayList<PaymentSetting> reload(JSONArray config) {
		ArrayList<PaymentSetting> list = new ArrayList<PaymentSetting>();
        for (int i = 0; i < config.length(); ++i) {
           try {
                list.add(new PaymentSetting(config.getJSONObject(i)));
           } catch (Exception e) {
           }
       }
        

		return list;
	}
    /**
     * Replaces hPayment with the saved array. When the preference is absent, the empty string
     * fails to parse, and the previous hPayment is kept and returned. The returned value is the
     * shared list itself.
     */
    public static List<PaymentSetting> load(Context context) {
        SharedPreferences sharedPref = PrefManager
                .getDefaultSharedPreferences(context);
        try {
            String txt = sharedPref.getString(pref_payment_array, "");
            JSONArray config = new JSONArray(txt);

            hPayment = reload(config);
        } catch (JSONException e) {
        }
        return hPayment;
    }

    
    /**
     * Serialises a snapshot of hPayment, so the loop walks a copy rather than the shared list.
     * Entries whose toJSON throws are left out. commit writes synchronously, and its success is
     * returned.
     */
    public static synchronized boolean save(Context context) {
        JSONArray array = new JSONArray();
        ArrayList<PaymentSetting> list = new ArrayList<PaymentSetting>(hPayment);
        for (PaymentSetting it : list) {
            try {
                array.put(it.toJSON());
            } catch (JSONException e) {
            }
        }
        SharedPreferences sharedPref = PrefManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        String str = array.toString();
        editor.putString(pref_payment_array, str);
        return editor.commit();
    }


    /**
     * Produces the array that save would write, without storing it, and iterates hPayment
     * directly.
     */
    public static JSONArray get(Context context) {
        JSONArray array = new JSONArray();
        for (PaymentSetting it : hPayment) {
            try {
                array.put(it.toJSON());
            } catch (JSONException e) {
            }
        }
        return array;
    }

    /**
     * Replaces hPayment with two entries: Cash, which opens the drawer, and Credit Card, whose
     * note ends in blank lines and a signature rule. Nothing is saved here; save has to follow for
     * them to persist.
     */
    public static void defaultSetting(Context context) throws JSONException {
        ArrayList<PaymentSetting> list = new ArrayList<PaymentSetting>();

        PaymentSetting pay = new PaymentSetting();
        pay.setName("Cash");
        pay.setPrintNote("Cash");

        pay.setDrawer(ENABLE);
        list.add(pay);


        pay = new PaymentSetting();
        pay.setName("Credit Card");
        pay.setPrintNote("Credit Card" + "\n" + "\n" + "\n" + "\n" + "\n" + "______________________________" + "\n" + "    Signature");

        pay.setDrawer(DISABLE);

        list.add(pay);

        hPayment = list;

    }

    /**
     * Replaces hPayment with a fuller built-in set, again without saving. Each entry after Cash is
     * a clone of the one before it, so a setting changed once carries forward. Credit Card turns
     * rounding and the drawer off for every later card, and Deal's DISABLE tax-before status also
     * applies to Coupon.
     */
    public static void fallBack(Context context) throws JSONException {
        ArrayList<PaymentSetting> list = new ArrayList<PaymentSetting>();

        PaymentSetting pay = new PaymentSetting();
        pay.setName("Cash");
        pay.setPrintNote("Cash");

        pay.setCurrencyRoundingStatus(1);
        pay.setDrawer(ENABLE);

        pay.setDiscountStatus(ENABLE_CHANGABLE);
        pay.setDiscountPer(0);

        // Tax statuses are editable per payment only when the tax-edit preference is on; otherwise
        // they are fixed.
        if (PrefManager.getTaxEdit(context)) {
            pay.setTaxBeforeStatus(ENABLE_CHANGABLE);
            pay.setTax1Status(ENABLE_CHANGABLE);
            pay.setTax2Status(ENABLE_CHANGABLE);
        } else {
            pay.setTaxBeforeStatus(ENABLE_FIXED);
            pay.setTax1Status(ENABLE_FIXED);
            pay.setTax2Status(ENABLE_FIXED);
        }


        list.add(pay);

        // clone copies through JSON, and the old name would survive with fromJSON's character
        // replacements, so each entry's name and note are set after cloning.
        pay = pay.clone();
        pay.setName("Credit Card");
        pay.setPrintNote("Credit Card");

        pay.setCurrencyRoundingStatus(0);
        pay.setDrawer(DISABLE);
        list.add(pay);

        pay = pay.clone();
        // Names set here keep their parentheses in memory, so getName(false) returns only the part
        // before the (. After a save and load, fromJSON turns ( and ) into -, and the whole text
        // then counts as the name.
        pay.setName("Credit Card(Master)");
        pay.setPrintNote("Credit Card(Master)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Credit Card(VISA)");
        pay.setPrintNote("Credit Card(VISA)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Credit Card(Amex)");
        pay.setPrintNote("Credit Card(Amex)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Credit Card(Diners)");
        pay.setPrintNote("Credit Card(Diners)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Credit Card(UnionPay)");
        pay.setPrintNote("Credit Card(UnionPay)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Debit Card(Nets)");
        pay.setPrintNote("Debit Card(Nets)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Debit Card(NetsFlashPay)");
        pay.setPrintNote("Debit Card(NetsFlashPay)");
        list.add(pay);

        pay = pay.clone();
        pay.setName("Debit Card(CashCard)");
        pay.setPrintNote("Debit Card(CashCard)");
        list.add(pay);



        pay = pay.clone();
        pay.setName("Deal");
        pay.setPrintNote("Deal");
        pay.setTaxBeforeStatus(DISABLE);
        list.add(pay);

        pay = pay.clone();
        pay.setName("Coupon");
        pay.setPrintNote("Coupon");
        list.add(pay);

        // Blank lines followed by a signature rule, appended to the notes of On Credit and Hotel.
        String spaces = "\n" + "\n" + "\n" + "\n";
        String signature = spaces + "\n" + "______________________________" + "\n" + "    Signature";
        // Starts from the "Credit Card" entry of the list being built here.
        pay = list.get(1).clone();
        // Cloning Credit Card rather than Coupon restores the card's tax-before status for On
        // Credit and for Hotel, which is cloned from it.
        pay.setName("On Credit");
        pay.setPrintNote("On Credit"+ signature);
        list.add(pay);

        pay = pay.clone();
        pay.setName("Hotel");
        pay.setPrintNote("Guest"+signature);
        list.add(pay);

        hPayment = list;

    }

    /**
     * Builds an entry from one JSON object; keys that are missing take the default_ values.
     */
    public PaymentSetting(JSONObject in) throws JSONException {
        fromJSON(in);
    }

    /**
     * Starts from an empty object, so every field gets its default_ value rather than Java's zero
     * or null.
     */
    public PaymentSetting() {
        fromJSON(new JSONObject());
    }

    // ======================================
    // Get Set

	String name;
    String printNote; // Payment note
    String paymentTerminal; // Payment Terminal
    String paymentDenominations; // Payment denominations
    int paymentImage;
    int permission;
    int drawer;
    int keepChange;
    int indrectPayment;
    int salesType;
    int taxBeforeStatus;
    int discountStatus;
    double discountPer;
    double itemDiscountPer;
    String template;
    int tax1Status;
    int tax2Status;
    int currencyRoundingStatus;
    int totalDiscount;
    int pineapple;
    int paymentNote;

	/**
	 * With raw false, drops a trailing (secondary) part, meaning a ( past index 1 with a ) after
	 * it. Example: "Cash (Front)" gives "Cash", while "(A)" is returned whole because its ( is at
	 * index 0.
	 */
	public String getName(boolean raw) {
		if (raw)
			return name;

		int idx = name.lastIndexOf("(");
		if (idx > 1 && name.indexOf(")", idx) > idx)
			return name.substring(0, idx).trim();

		return name;
	}

	/**
	 * Trims the value; a null name throws.
	 */
	public void setName(String name) {
		this.name = name.trim();
	}

	/**
	 * Example: "Cash " and "Front" give "Cash (Front)", which getName(false) and getNameSec split
	 * back apart.
	 */
	public void setNameFull(String name, String secondary) {
		this.name = name.trim() + " (" + secondary + ")";
	}

    /**
     * Returns the trimmed text between the last ( and the next ), under the same index rule as
     * getName, or an empty string when there is none.
     */
    public String getNameSec() {
        int idx = name.lastIndexOf("(");
        if (idx > 1) {
            int idx2 = name.indexOf(")", idx);
            if (idx2 > idx)
                return name.substring(idx + 1, idx2).trim();
        }
        return "";
    }

    /**
     * Replaces any existing secondary part; an empty or null secondary removes it.
     */
    public void setNameSecondary(String secondary) {
		name = getName(false);
		if (!TextUtils.isEmpty(secondary)) {
			this.name += " (" + secondary + ")";
		}
	}

	public String getPrintNote() {
		return printNote;
	}

	public void setPrintNote(String val) {
		printNote = val;
	}

	public String getPaymentTerminal() {
        if (paymentTerminal == null)
            return "";
		return paymentTerminal;
	}

    /**
     * Treats paymentTerminal as lines and returns the first whole line that starts with key,
     * ignoring case. Returns null when no line matches or no terminal is set.
     */
    public String getPaymentTerminal(String key) {
        if (!TextUtils.isEmpty(paymentTerminal)) {
            String[] str = paymentTerminal.split("\n");
            for (String entry : str)
                if (entry.toLowerCase().startsWith(key.toLowerCase()))
                    return entry;
        }
        return null;
    }

    public String getPaymentTerminalProvider() {
        // A null or empty terminal yields an empty string, which getTerminal can still compare
        // against.
        if (paymentTerminal == null)
            return "";

        // "provider#test" is returned as "provider"
        String prov = paymentTerminal;
        if (!TextUtils.isEmpty(prov)) {
            String[] str = prov.split("#");
            if (str.length > 0)
                prov = str[0];
        }
        return prov;
    }

    public void setPaymentTerminal(String val) {
        paymentTerminal = val;
    }

    public void setPaymentDenominations(String val) {
        paymentDenominations = val;
    }

    public String getPaymentDenominations() {
        if (paymentDenominations == null)
            return "";
        return paymentDenominations;
    }

	public int getPaymentImage() {
		return paymentImage;
	}

	public void setPaymentImage(int val) {
		paymentImage = val;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int val) {
		permission = val;
	}

	public int getDrawer() {
		return drawer;
	}

	public void setDrawer(int val) {
		drawer = val;
	}

	public int getIndirectPayment() {
		return indrectPayment;
	}

	public void setIndirectPayment(int val) {
		indrectPayment = val;
	}

	public int getSalesType() {
		return salesType;
	}

	public void setSalesType(int val) {
		salesType = val;
	}

	public int getKeepChange() {
		return keepChange;
	}

	public void setKeepChange(int val) {
		keepChange = val;
	}

    public int getPrintPineapple() {
        return pineapple;
    }

    public void setPrintPineapple(int val) {
        pineapple = val;
    }

    public int getPrintTotalDiscount() {
        return totalDiscount;
    }

    public void setPrintTotalDiscount(int val) {
        totalDiscount = val;
    }

    public int getGetPaymentNote() {
        return paymentNote;
    }

    public void setPaymentNote(int val) {
        paymentNote = val;
    }

    /**
     * Collects the entries with non-empty denomination text, in list order.
     */
    public static List<PaymentSetting> getPaymentWithDenomination() {
        List<PaymentSetting> res = new ArrayList<PaymentSetting>();
        for (PaymentSetting it : getPaymentList()) {
            if (!TextUtils.isEmpty(it.getPaymentDenominations()))
                res.add(it);
        }
        return res;
    }

    /**
     * Returns the first shared entry, not a copy, whose provider part equals prov ignoring case,
     * or null if none does. prov must not be null.
     */
    public static PaymentSetting getTerminal(String prov) {
        prov = prov.toLowerCase();
        PaymentSetting pay = null;
        for (PaymentSetting it : getPaymentList()) {
            if (it.getPaymentTerminalProvider().toLowerCase().compareTo(prov) == 0) {
                pay = it;
                break;
            }
        }
        return pay;
    }


    public static boolean checkSubName(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                str = str.replace("\n", ";");
                String[] array = str.split(";");
                if (array != null && array.length > 0) {
                    for (String key : array) {
                        if (TextUtils.isEmpty(key))
                            continue;

                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Treats newlines and semicolons alike as separators and keeps each non-empty piece, trimmed.
     * Example: "A;;B" splits into A, an empty piece that is skipped, and B. Empty or null input
     * leaves the list null.
     */
    public boolean setSubName(String str) {
        listSubName = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                str = str.replace("\n", ";");
                String[] array = str.split(";");
                if (array != null && array.length > 0) {
                    for (String key : array) {
                        if (TextUtils.isEmpty(key))
                            continue;

                        if (listSubName == null)
                            listSubName = new ArrayList<String>();
                        listSubName.add(key.trim());
                    }
                }
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "setSubName Encounter error " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
        return true;
    }

    public List<String> getSubName() {
        return listSubName;
    }

    /**
     * Joins the sub-names with ;, the form that toJSON stores and setSubName parses back.
     */
    public String getSubNameString() {
        String str = "";
        if (listSubName == null || listSubName.size() == 0)
            return str;

        for (String it : listSubName) {
            if (str.length() > 0)
                str += ";";
            str +=  it;
        }
        return str;
    }

    /**
     * Splits like setSubName, but every piece must pass getTenderAmount. The first piece that
     * fails makes it return false, keeping only the pieces accepted before it. Example: "50
     * [Exact];100" stores both strings as given, bracket text included, because 50 and 100 parse.
     */
    public boolean setPaymentTender(String str) {
        tenderAmount = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                str = str.replace("\n", ";");
                String[] array = str.split(";");
                if (array != null && array.length > 0) {
                    for (String key : array) {
                        // check on the amount
                        Double number = getTenderAmount(key);
                        if (number == null) {
                            DishManager.eventError(TAG, "setPaymentTender Encounter parsing error : " + key);
                            return false;
                        }

                        if (tenderAmount == null)
                            tenderAmount = new ArrayList<String>();
                        tenderAmount.add(key.trim());
                    }
                }
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "setPaymentTender Encounter error " + e.getClass().toString() + ":" + e.getMessage());
            return false;
        }
        return true;
    }

    public List<String> getPaymentTender() {
        return tenderAmount;
    }

    /**
     * Joins the stored strings with ; for toJSON, so the value passes through fromJSON unchanged.
     */
    public String getPaymentTenderString() {
        String str = "";
        if (tenderAmount == null || tenderAmount.size() == 0)
            return str;

        for (int ii = 0; ii < tenderAmount.size(); ++ii) {
            String it = tenderAmount.get(ii);
            if (ii > 0)
                str += ";";
            str += it;
        }
        return str;
    }

    public int getCurrencyRoundingStatus() {
        return currencyRoundingStatus;
    }

    public void setCurrencyRoundingStatus(int val) {
        currencyRoundingStatus = val;
    }

    public int getTaxBeforeStatus() {
        return taxBeforeStatus;
    }

    public void setTaxBeforeStatus(int val) {
        taxBeforeStatus = val;
    }

    public int getDiscountStatus() {
        return discountStatus;
    }

    public void setDiscountStatus(int val) {
        discountStatus = val;
    }

    public double getDiscountPer() {
        return discountPer;
    }

    public void setDiscountPer(double val) {
        discountPer = val;
    }

    public double getItemDiscountPer() {
        return itemDiscountPer;
    }

    public void setItemDiscountPer(double val) {
        itemDiscountPer = val;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String name) {
        template = name;
    }

    public int getTax1Status() {
        return tax1Status;
    }

    public void setTax1Status(int val) {
        tax1Status = val;
    }

    public int getTax2Status() {
        return tax2Status;
    }

    public void setTax2Status(int val) {
        tax2Status = val;
    }

    // ======================================
    // JSON converters

    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();

        // The raw name is written, so a secondary part is stored with its parentheses; fromJSON
        // turns them into - when reading it back.
        object.put(pref_payment_name, getName(true));
        object.put(pref_payment_image, getPaymentImage());
        object.put(pref_payment_note, getPrintNote());
        // Empty terminal and denomination texts are not written, and fromJSON's defaults restore
        // them as empty strings.
        if (TextUtils.isEmpty(getPaymentTerminal()))
            object.remove(pref_payment_terminal);
        else
            object.put(pref_payment_terminal, getPaymentTerminal());
        if (TextUtils.isEmpty(getPaymentDenominations()))
            object.remove(pref_payment_denominations);
        else
            object.put(pref_payment_denominations, getPaymentDenominations());
        object.put(pref_payment_permission, getPermission());
        object.put(pref_payment_drawer, getDrawer());
        object.put(pref_payment_keep_change, getKeepChange());
        object.put(pref_payment_indirect, getIndirectPayment());
        object.put(pref_sale_type, getSalesType());

        object.put(pref_tax_before_status, getTaxBeforeStatus());
        object.put(pref_discount_status, getDiscountStatus());
        object.put(pref_discount_percentage, getDiscountPer());
        object.put(pref_item_discount_percentage, getItemDiscountPer());
        object.put(pref_template, getTemplate());
        object.put(pref_tax1_status, getTax1Status());
        object.put(pref_tax2_status, getTax2Status());
        object.put(pref_currency_rounding_status, getCurrencyRoundingStatus());
        object.put(pref_print_total_discount, getPrintTotalDiscount());
        object.put(pref_print_pineapple, getPrintPineapple());
        object.put(pref_get_payment_note, getGetPaymentNote());
        // Both lists go out as ;-joined strings, which fromJSON feeds back through
        // setPaymentTender and setSubName.
        object.put(pref_tender_amount, getPaymentTenderString());
        object.put(pref_sub_name, getSubNameString());

        return object;
    }

    /**
     * Sets every field from the object, falling back to the default_ values for missing keys, so
     * an empty object gives a fully default entry.
     */
    public void fromJSON(JSONObject object) {

        // Each of ( ) < > [ ] in the stored name becomes -, so loaded and cloned names hold none
        // of the ( or [ that getName, getNameSec and get read as delimiters. Example: "Cash
        // (Front)" loads as "Cash -Front-".
        setName(object.optString(pref_payment_name, default_payment_name).replace("(", "-").replace(")", "-").replace("<", "-").replace(">", "-").replace("[", "-").replace("]","-"));
        setPrintNote(object.optString(pref_payment_note, default_payment_note));
        setPaymentImage(object.optInt(pref_payment_image, 0));
        setPaymentTerminal(object.optString(pref_payment_terminal, default_payment_terminal));
        setPaymentDenominations(object.optString(pref_payment_denominations, default_payment_denominations));
        setPermission(object.optInt(pref_payment_permission, default_payment_permission));
        setDrawer(object.optInt(pref_payment_drawer, default_payment_drawer));
        setKeepChange(object.optInt(pref_payment_keep_change, default_payment_keep_change));
        setIndirectPayment(object.optInt(pref_payment_indirect, default_payment_indirect));
        setSalesType(object.optInt(pref_sale_type, default_sales_type));

        setTaxBeforeStatus(object.optInt(pref_tax_before_status, default_tax_before_status));
        setDiscountStatus(object.optInt(pref_discount_status, default_discount_status));
        setDiscountPer(object.optDouble(pref_discount_percentage, default_discount_per));
        setItemDiscountPer(object.optDouble(pref_item_discount_percentage, default_discount_per));
        setTemplate(object.optString(pref_template, default_template));
        setTax1Status(object.optInt(pref_tax1_status, default_tax1_status));
        setTax2Status(object.optInt(pref_tax2_status, default_tax2_status));
        setCurrencyRoundingStatus(object.optInt(pref_currency_rounding_status, default_currency_rounding_status));
        setPrintTotalDiscount(object.optInt(pref_print_total_discount, default_print_total_discount));
        setPaymentNote(object.optInt(pref_get_payment_note, default_get_payment_note));
        setPrintPineapple(object.optInt(pref_print_pineapple, default_print_pineapple));
        // The boolean results of these two setters are ignored. A tender string that fails leaves
        // only the pieces before the bad one.
        setPaymentTender(object.optString(pref_tender_amount, default_tender_amount));
        setSubName(object.optString(pref_sub_name, default_sub_name));
    }

    /**
     * Copies by writing to JSON and reading back, so the copy goes through the same conversions as
     * a save and load: the deleted flag resets, brackets in the name become -, and the list fields
     * are parsed again. Returns null if toJSON throws.
     */
    @Override
    public PaymentSetting clone() {
        try {
            JSONObject object = toJSON();
            return new PaymentSetting(object);
        } catch (JSONException e) {
        }

        return null;
    }
}
