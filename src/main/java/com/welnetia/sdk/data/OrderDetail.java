/*
 * Holds one ordered item of a sale: dish, price, quantity, status, taxes and discount in typed
 * fields, plus a JSONObject named others that carries the extra attributes (category, payment
 * details, audit logs, original prices, set-meal links, earlier receipt numbers). Typed fields
 * round-trip through toJSON and fromJSON, with others travelling as a string under "other", while
 * toParseObject and fromParseObj map the same data to Parse columns and spread others into one
 * column per key. Most extra getters read others with a default, and most setters go through
 * setOthers(key, value), which deletes the key when the value is null. setStatus, setCreateTime
 * and the create_org helpers work together to keep an item's first create time while moving it
 * into the current business day, and that first create time is also how a set meal's children find
 * their parent. The dirty and promo flags, tags and caches live only in memory and are not
 * serialised.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Lighthouse.LighthouseMember;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.CRM.Pineapple.SocialMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.parse.ParseObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends AbstractJSON {
	private static String TAG=OrderDetail.class.toString();

	/**
	 * Default for string fields and for extras that are missing from others, so those getters
	 * return "" rather than null.
	 */
	public static final String empty = "";

	/**
	 * Names of log entries. toParseObject writes the others key "discount" under a column with the
	 * same text as LOG_ITEM_DISCOUNT.
	 */
	public static final String LOG_COUPON = "coupon_log";
	public static final String LOG_ITEM_DISCOUNT = "item_discount_log";
	public static final String LOG_WASTE = "waste_log";
	public static final String LOG_EDIT_PAYMENT = "edit_payment_log";

	/**
	 * Assigned as the id in fromParseObj, which marks an item built from a Parse row rather than
	 * from local storage.
	 */
	public static int CLOUD_READ_ONLY = -100;
	public static int DISCOUNT_BY_VALUE_VIRTUAL	=	-1000;

	/**
	 * Key in others under which the static logAction keeps its history array of log entries that
	 * were replaced.
	 */
	public static String LOG = "log";
	/**
	 * Holds the long status names, "shift" and the short display names in one set, built as an
	 * anonymous HashSet subclass. The _2 variants, NEW and VOID from STATUS_SHORT_STR are not in
	 * it.
	 */
	public static Set LOG_KEY = new HashSet<String>() {{
		add(STATUS_STR.WAITING_CONFIRMATION);
		add(STATUS_STR.WAITING_COOKING);
		add(STATUS_STR.COOKING);
		add(STATUS_STR.WAITING_DELIVERY);
		add(STATUS_STR.DELIVERING);
		add(STATUS_STR.DELIVERED);
		add(STATUS_STR.BILLED);
		add(STATUS_STR.PAID);
		add(STATUS_STR.CANCEL);
		add(STATUS_STR.REFUND);
		add(STATUS_STR.UNKNOWN);

		add("shift");

		add(STATUS_SHORT_STR.WAITING_CONFIRMATION);
		add(STATUS_SHORT_STR.WAITING_COOKING);

		add(STATUS_SHORT_STR.COOKING);
		add(STATUS_SHORT_STR.WAITING_DELIVERY);
		add(STATUS_SHORT_STR.DELIVERING);
		add(STATUS_SHORT_STR.DELIVERED);
		add(STATUS_SHORT_STR.BILLED);
		add(STATUS_SHORT_STR.PAID);
		add(STATUS_SHORT_STR.CANCEL);
		add(STATUS_SHORT_STR.REFUND);

		add(STATUS_SHORT_STR.UNKNOWN);

	}};
	

	/**
	 * Long status names. convertStatusToString returns them, and setReopen, setRefund and isVoid
	 * use the same texts as log keys in others. WAITING_COOKING is "PREPARING" and UNKNOWN is
	 * "NOT_SAVE".
	 */
	public interface STATUS_STR {
		String WAITING_CONFIRMATION = "WAITING_CONFIRMATION";
		String WAITING_COOKING = "PREPARING";
		String COOKING = "COOKING";
		String WAITING_DELIVERY = "WAITING_DELIVERY";
		String DELIVERING = "DELIVERING";
		String DELIVERED = "DELIVERED";
		String BILLED = "BILLED";
		String PAID = "PAID";
		String CANCEL = "CANCEL";
		String REFUND = "REFUND";
		String UNKNOWN = "NOT_SAVE";
	}

	/**
	 * Display labels used by both short-string converters. Only convertStatusToShortString_v2 uses
	 * the _2 variants and NEW, and convertStatusToShortString puts UNKNOWN in front of the raw
	 * number.
	 */
	public interface STATUS_SHORT_STR {
		String  WAITING_CONFIRMATION = "Pending";
		String  WAITING_CONFIRMATION_2 = "  Confirming";
		String  WAITING_COOKING = "Preparing";
		String  WAITING_COOKING_2 = "== HOLD ==";

		String  COOKING = "Cooking";

		String  WAITING_DELIVERY = "Cooked";
		String  DELIVERING = "Delivering";
		String  DELIVERED = "Delivered";
		String  BILLED = "Billed";

		String  PAID = "Paid";

		String  CANCEL = "Cancel";

		String  REFUND = "Refund";

		String  NEW = "New";
		String  VOID = "Void";
		String  UNKNOWN = "Unknown";
	}

	/**
	 * The numbers are ordered and the code compares them with < and >. setQuantity refuses changes
	 * at PAID and above, the price-history getters treat statuses up to BILLED as still editable,
	 * and setStatus moves the create time only for PAID, CANCEL and REFUND.
	 */
	public interface STATUS {
		int IGNORE = -1;
		int WAITING_CONFIRMATION = 0;
		int WAITING_COOKING = 1;
		int COOKING = 2;
		int WAITING_DELIVERY = 3;
		int DELIVERING = 4;
		int DELIVERED = 5;
		int BILLED = 6;
		int PAID = 7;
		int CANCEL = 8;
		int REFUND = 9;
	}

	/**
	 * Stored under "status_partner" in others. Progress steps use the 20s, failures the 30s, and
	 * UNKNOWN is 40. convertStatusPartnerToString turns each value into text.
	 */
	public interface STATUS_PARTNER {
		int IGNORE = -1;
		int WAITING_CONFIRMATION = 0;

		int UNKNOWN = 40;

		int ACCEPTED = 20;
		int PREPARED = 21;
		int DRIVER_ALLOCATED = 22;
		int DRIVER_ARRIVED = 23;
		int COLLECTED = 24;
		int DELIVERED = 25;

		int CANCELLED = 30;
		int FAILED = 31;
		int REJECTED = 32;
	}


	/**
	 * The stored label number. getLabelString maps STARRED, ACTION_NOTIFICATION and
	 * ACTION_REQUIRED to text and everything else to "NONE".
	 */
	public interface LABEL {
		int NONE = 0;
		int STARRED = 1;
		int ACTION_NOTIFICATION = 10;
		int ACTION_REQUIRED = 20;
	}
	/**
	 * Kept in memory only. toJSON does not write it, so clone, replicate and the JSON constructor
	 * all get the field's initial value of 1.
	 */
	int holdFire = 1;

	/**
	 * DEFAULT and SALE_1 share the value 0. setPaidMode stores 0 or 1, and getPaidCategory returns
	 * NOT_DEFINED when nothing has been stored.
	 */
	public interface PAID_CATEGORY {
		int DEFAULT = 0;
		int SALE_1 = 0;
		int SALE_2 = 1;

		int NOT_DEFINED = -1;
	}

	/**
	 * Stored under the key "tax_yype". MASTER is the absence of that key. setTax1 zeroes tax1 for
	 * NO_TAX and TAX_2, and setTax2 zeroes tax2 for NO_TAX and TAX_1.
	 */
	public interface TAX_TYPE {
		int MASTER = 0;
		int NO_TAX = 1;
		int TAX_1 = 2;
		int TAX_2 = 3;
		int TAX_BOTH = 4;
	}

	long id;
	long dishId;
	String tableNo;
	String fromTableNo;
	/**
	 * Exposed as the receipt number. setReceiptNo adds the previous positive value to the
	 * "order_org" list before replacing it.
	 */
	long orderNo;
	long departmentId;
	String comment;
	String priceName;
	/**
	 * Unit price. Both constructors that set it replace a null with 0.0, and fromJSON reads it
	 * with a default of 0.
	 */
	Double priceValue;
	String user;
	int label;
	String device;
	long savedTimeStamp;
	/**
	 * Zero means not confirmed yet, and getConfirmOrderTime then falls back to createTimeStamp.
	 */
	long confirmCreateTimeStamp;
	long syncTimeStamp;
	
	public void setHoldFire(int holdFire) {
		this.holdFire = holdFire;
	}
	
	public int getHoldFire() {
		return this.holdFire;
	}

	// Key start
	String key = null;
	
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Built the first time it is needed from the dish id, the price name joined with the comment
	 * (without the item discount note) and the dish name, the original price, the create time, the
	 * global id, the category group and the receipt number, and then cached. Setters of those
	 * values do not clear the cache; setKey(null) makes the next call rebuild it.
	 */
	public String getKey() {
		if (this.key==null) {
			// The discount note is left out, so adding or editing one does not change the key of a
			// key that is computed later.
			String commentWOD = getComment(true, false);
			if (commentWOD == null) commentWOD = empty;
			if (getDishName() != null) commentWOD += getDishName();
			
			String key = Order.generateKey(getDishId(), getPriceName() + commentWOD, getOriginalPriceVal(null), getCreateTime(), getGlobalId(), getCategoryMaster(), this.orderNo);
			this.key = key;
		}
			
		return this.key;
	}
	
	// Key end

	Double discount;
	Double tax1;
	Double tax2;
	Double taxBefore;
    /**
     * Set to 0.0 by initialise but not written by toJSON or toParseObject.
     */
    Double totalRounding;
	int pax;
	int quantity;
	long createTimeStamp;
	String cloud;
	
	
	/**
	 * Kept in memory only. It is not serialised, so clone and replicate reset it to false;
	 * isComplimentary below behaves the same way.
	 */
	boolean isEberDiscount = false;
	
	public void setIsEberDiscount(boolean value) {
		this.isEberDiscount = value;
	}
	
	public boolean getIsEberDiscount() {
		return this.isEberDiscount;
	}
	
	
	boolean isComplimentary = false;
	
	public void setIsComplimentary(boolean value) {
		this.isComplimentary = value;
	}
	
	public boolean getIsComplimentary() {
		return this.isComplimentary;
	}
	
	
	/**
	 * Numbers without a case keep the fallback text, e.g. IGNORE (-1) gives "Unknown(-1)".
	 */
	public static String convertStatusToShortString(int status) {
		String converted =  STATUS_SHORT_STR.UNKNOWN + "(" + status + ")";

		switch (status) {
			case STATUS.WAITING_CONFIRMATION: {
				converted = STATUS_SHORT_STR.WAITING_CONFIRMATION;
				break;
			}
			case STATUS.WAITING_COOKING: {
				converted = STATUS_SHORT_STR.WAITING_COOKING;
				break;
			}

			case STATUS.COOKING: {
				converted = STATUS_SHORT_STR.COOKING;
				break;
			}

			case STATUS.WAITING_DELIVERY: {
				converted = STATUS_SHORT_STR.WAITING_DELIVERY;
				break;
			}

			case STATUS.DELIVERING: {
				converted = STATUS_SHORT_STR.DELIVERING;
				break;
			}

			case STATUS.DELIVERED: {
				converted = STATUS_SHORT_STR.DELIVERED;
				break;
			}

			case STATUS.BILLED: {
				converted = STATUS_SHORT_STR.BILLED;
				break;
			}

			case STATUS.PAID: {
				converted = STATUS_SHORT_STR.PAID;
				break;
			}

			case STATUS.CANCEL: {
				converted = STATUS_SHORT_STR.CANCEL;
				break;
			}

			case STATUS.REFUND: {
				converted = STATUS_SHORT_STR.REFUND;
				break;
			}
		}
		return converted;
	}

	/**
	 * The -1 case equals STATUS_PARTNER.IGNORE. A message is added in brackets unless it is empty
	 * or the literal text "null". Examples: (20, "ok") gives "ACCEPTED (ok)", and (99, null) gives
	 * "Not Defined 99".
	 */
	public static String convertStatusPartnerToString(int status, String message){
		String converted;
		switch (status){
			case -1:
				converted = "N/A";
				break;
			case STATUS_PARTNER.WAITING_CONFIRMATION:
				converted = "WAITING";
				break;
			case STATUS_PARTNER.UNKNOWN:
				converted = "UNKNOWN";
				break;
			case STATUS_PARTNER.CANCELLED:
				converted = "CANCELLED";
				break;
			case STATUS_PARTNER.FAILED:
				converted = "FAILED";
				break;
			case STATUS_PARTNER.REJECTED:
				converted = "REJECTED";
				break;
			case STATUS_PARTNER.ACCEPTED:
				converted = "ACCEPTED";
				break;
			case STATUS_PARTNER.PREPARED:
				converted = "PREPARED";
				break;
			case STATUS_PARTNER.DRIVER_ALLOCATED:
				converted = "DRIVER_ALLOCATED";
				break;
			case STATUS_PARTNER.DRIVER_ARRIVED:
				converted = "DRIVER_ARRIVED";
				break;
			case STATUS_PARTNER.COLLECTED:
				converted = "COLLECTED";
				break;
			case STATUS_PARTNER.DELIVERED:
				converted = "DELIVERED";
				break;

			default:
				converted = "Not Defined " + status;
				break;
		}

		if(!TextUtils.isEmpty(message) && message.compareTo("null") != 0)
			converted = converted + " (" + message + ")";

		return converted;
	}
	
	/**
	 * Unmapped numbers keep the fallback, e.g. -1 gives "NOT_SAVE(-1)", and 1 gives "PREPARING",
	 * not "WAITING_COOKING".
	 */
	public static String convertStatusToString(int status) {
		String converted =  STATUS_STR.UNKNOWN + "(" + status + ")";

        switch (status) {
            case STATUS.WAITING_CONFIRMATION: {
                converted = STATUS_STR.WAITING_CONFIRMATION;
                break;
            }
            case STATUS.WAITING_COOKING: {
                converted = STATUS_STR.WAITING_COOKING;
                break;
            }

            case STATUS.COOKING: {
                converted = STATUS_STR.COOKING;
                break;
            }

            case STATUS.WAITING_DELIVERY: {
                converted = STATUS_STR.WAITING_DELIVERY;
                break;
            }

            case STATUS.DELIVERING: {
                converted = STATUS_STR.DELIVERING;
                break;
            }

            case STATUS.DELIVERED: {
                converted = STATUS_STR.DELIVERED;
                break;
            }

            case STATUS.BILLED: {
                converted = STATUS_STR.BILLED;
                break;
            }

            case STATUS.PAID: {
                converted = STATUS_STR.PAID;
                break;
            }

            case STATUS.CANCEL: {
                converted = STATUS_STR.CANCEL;
                break;
            }

            case STATUS.REFUND: {
                converted = STATUS_STR.REFUND;
                break;
            }
        }
        return converted;
    }

	
	/**
	 * One of the STATUS values, or IGNORE for an item built by the dish constructor. Change it
	 * through setStatus so that the previous-status and progress bookkeeping runs.
	 */
	int status;
	/**
	 * setStatus sets it once, from the first positive status, while it is still 0. After that only
	 * setStatusProgress or loading can change it.
	 */
	int statusProgress;
	public void setTag2(Object tag) {
		this.tag2 = tag;
	}
	
	public Object getTag2() {
		return this.tag2;
	}
	
	
	public void setTempID(long id) {
		this.tempId = id;
	}
	
	public long getTempID() {
		return this.tempId;
	}
	
	
	
	public void setTempSetMeal(List<Usage> setmeal) {
		this.tempSetMeal = setmeal;
	}
	
	public List<Usage> getTempSetMeal() {
		return this.tempSetMeal;
	}
	
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return this.tag;
	}

	/**
	 * tag, tag2 and tempId live in memory only. replicate copies them, clone does not, and
	 * tempSetMeal is copied by neither.
	 */
	Object tag = null;
	Object tag2 = null;
	long tempId = 0;
	
	List<Usage> tempSetMeal;
	
	

	/**
	 * Gives others an empty JSONObject so the extras getters start from a real object. dishId,
	 * quantity, pax, tableNo and priceName are not set here and keep their Java defaults. The JSON
	 * constructor does not call this method.
	 */
	private void initialise() {
		savedTimeStamp = 0;
		createTimeStamp = 0;
		confirmCreateTimeStamp = 0;
		syncTimeStamp = 0;
		status = STATUS.WAITING_CONFIRMATION;
		statusProgress = 0;
		dirty = false;
		
		id = -1;

		comment = empty;
		cloud = empty;
		user = empty;
		device = empty;
		
		discount = 0.0;
		tax1 = 0.0;
		tax2 = 0.0;
		taxBefore = 0.0;
		totalRounding = 0.0;
		
		priceValue = 0.0;

		label = LABEL.NONE;
		
		orderNo = 0;
		globalId = 0;
		departmentId = 0;

		holdFire = 1;
		others = new JSONObject();
	}

	public OrderDetail() {
		initialise();
	}

	/**
	 * Item constructor. The status is IGNORE (-1), which setStatus does not record as a previous
	 * status and which does not start statusProgress because it is not positive.
	 */
	public OrderDetail(long dishId, String priceName, Double priceValue, long createTimeStamp) {
		initialise();
		this.dishId = dishId;
		this.priceName = priceName;
		if(priceValue == null){
			priceValue = 0.0;
		}
		this.priceValue = priceValue;
		this.createTimeStamp = createTimeStamp;
		
		setStatus(STATUS.IGNORE);
	}

	/**
	 * Loads all fields from JSON and then clears dirty, so a freshly loaded item does not count as
	 * changed. If "other" cannot be parsed, others stays null.
	 */
	public OrderDetail(JSONObject obj) throws JSONException {
		fromJSON(obj);
		dirty = false;
	}

	@Override
	public OrderDetail clone() {
		OrderDetail newOrder = null;

		try {
			newOrder = new OrderDetail(toJSON()); // uses json to do a deepcopy
			newOrder.setId(-1);
		} catch (Exception e) {
			Log.e(TAG, "clone exception:" + e.getMessage(), e);
		}
		return newOrder;
	}
	
	/**
	 * Same JSON deep copy as clone, but it keeps the id and copies the dirty flag, the promo flag,
	 * both tags and tempId.
	 */
	public OrderDetail replicate() {
		OrderDetail newOrder = null;

		try {
			newOrder = new OrderDetail(toJSON()); // uses json to do a deepcopy
			newOrder.dirty = this.dirty;
			newOrder.tag = this.tag;
			newOrder.tag2 = this.tag2;
			newOrder.updatePromo = this.updatePromo;
			newOrder.tempId = this.tempId;
		} catch (Exception e) {
			Log.e(TAG, "replicate exception:" + e.getMessage(), e);
		}
		return newOrder;
	}

	

	public String getTableNo() {
		return tableNo;
	}

	public void setTableNo(String tableNo) {
		this.tableNo = tableNo;
	}

	public String getFromTableNo() {
		return fromTableNo;
	}

	public void setFromTableNo(String fromTableNo) {
		this.fromTableNo = fromTableNo;
	}

	public long getReceiptNo() {
		return orderNo;
	}
	
	/**
	 * Only a real change is recorded, and only a previous value above 0 goes into the history.
	 * Example: 0 to 15 records nothing, then 15 to 20 adds 15 to "order_org"; setting 20 again
	 * does nothing.
	 */
	public void setReceiptNo(long orderNo) {
		
		
		if (this.orderNo != orderNo) {
			if (this.orderNo > 0) {
				setOrgOrderNo(this.orderNo);
			}
			
			this.orderNo = orderNo;
		}
	}

	public long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(long id) {
		departmentId = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		if (user == null) this.user = empty;
		else this.user = user;
	}

	public void setConfirmOrderTime(Long confirmTimeStamp) {
		this.confirmCreateTimeStamp = confirmTimeStamp;
	}

	/**
	 * Falls back to the create time while no confirmation time has been set (0).
	 */
	public long getConfirmOrderTime() {
		if(this.confirmCreateTimeStamp != 0)
			return this.confirmCreateTimeStamp;
		return this.createTimeStamp;
	}


	public long getCreateTime() {
		return createTimeStamp;
	}
	
	/**
	 * The first time a positive create time is overwritten and no first create time is known, the
	 * old value is stored as "create_org". Example: create 1000, then setCreateTime(2000) saves
	 * 1000 there; a later setCreateTime(3000) leaves it at 1000.
	 */
	public void setCreateTime(long createTimeStamp) {
		if (this.createTimeStamp > 0 && getInitialCreateTimeNoCache() < 0)
			setInitialCreateTime(this.createTimeStamp);
		this.createTimeStamp = createTimeStamp;	
	}

	public long getSyncTime() {
		return syncTimeStamp;
	}

	public void setSyncTime(long syncTimeStamp) {
		this.syncTimeStamp = syncTimeStamp;

	}
	
	public long getModifiedTime() {
		return savedTimeStamp;
	}
	
	public void setModifiedTime(long savedTimeStamp) {
		this.savedTimeStamp = savedTimeStamp;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDishId() {
		return dishId;
	}
	
	public void setDishId(long dishId) {
		this.dishId = dishId;
	}
	
	
	/**
	 * The extras getters below share one pattern: read the key from others when others exists and
	 * has it, otherwise return the stated default.
	 */
	public String getItemCode() {
		String item_code = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("item_code")) {
				item_code = obj.optString("item_code", empty);
			}
		}
		
		return item_code;
	}
	
	public void setItemCode(String item_code) {
		setOthers("item_code", item_code);
	}

	public void setItemOnlineCode(String item_code) {
		setOthers("item_online_code", item_code);
	}

	public String getItemOnlineCode(){
		String item_code = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("item_online_code")) {
				item_code = obj.optString("item_online_code", empty);
			}
		}

		return item_code;
	}
	
	/**
	 * Returns the stored "category" text exactly as setCategory wrote it (a JSON array string),
	 * not a parsed name. The dish lookup runs only when the key is absent, so a stored "[]" counts
	 * as present.
	 */
	public String getCategory(boolean openDishFallback) {
		String category = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("category")) {
				category = obj.optString("category", empty);
				
				return category;
			}
		}
		
		// Falls back to the display name of the dish's first category, asking
		// getDisplayName(true), when the dish can be found through DishManager.
		if (openDishFallback) {
			// fall back to the first category of the dish
			DishManager dishManager = DishManager.getInstance();
			if (dishManager != null) {
				if (dishManager.getDish(getDishId()) != null) {
					Dish dish = dishManager.getDish(getDishId());
					if (dish != null) {
						if (dish.getListCategories() != null) {
							List<Category> listCat = dish.getListCategories();
							if (!listCat.isEmpty()) {
								Category cat = listCat.get(0);
								if (cat != null) {
									category = cat.getDisplayName(true);
								}
							}
						}				
					}
				}
			}
		}
		
		return category;
	}
	
	/**
	 * Parses the stored text as an array and takes its first element, or failing that as a single
	 * object. It reads "name" and passes it through Category.getDisplayNameOnly. If parsing fails
	 * or "name" is missing, it moves on to the optional dish fallback.
	 */
	public String getCategoryNameWithoutFilter(boolean openDishFallback) {
		String category = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("category")) {
				try {
					String categoryTemp = obj.getString("category");
					JSONObject catObj = null;
					try {
						// Data written by setCategory is an array; the catch below accepts a
						// single object instead.
						JSONArray catArray = new JSONArray(categoryTemp);
						catObj =catArray.getJSONObject(0);
					}catch(Exception e){
						catObj = new JSONObject(categoryTemp);
					}
					
					category = catObj.getString("name");
					category = Category.getDisplayNameOnly(category);
					return category;
					
				} catch (Exception e) {
				}
			}
		}
		
		if (openDishFallback) {
			// fall back to the first category of the dish
			DishManager dishManager = DishManager.getInstance();
			if (dishManager != null) {
				if (dishManager.getDish(getDishId()) != null) {
					Dish dish = dishManager.getDish(getDishId());
					if (dish != null) {
						if (dish.getListCategories() != null) {
							List<Category> listCat = dish.getListCategories();
							if (!listCat.isEmpty()) {
								Category cat = listCat.get(0);
								if (cat != null) {
									category = cat.getDisplayName(false);
								}
							}
						}				
					}
				}
			}
		}
		
		return category;
		
	}
	
	/**
	 * Always replaces the stored category with a one-element array [{"id", "name"}], taking the
	 * name from CategoryName's printable name. If building the element fails, "[]" is stored.
	 */
	public void setCategory(DishManager dishManager, Category cat) {
		CategoryName catN = dishManager.categoryName;
		
		JSONArray catArray = new JSONArray();
		
		try {
			JSONObject catObj =  new JSONObject();
			catObj.put("id", cat.getId());
			catObj.put("name",  catN.getPrintableName(cat.getId()));
			
			catArray.put(catObj);
		} catch (Exception e) {};
		
		
		setOthers("category", catArray.toString());
	}
	
	/**
	 * Writes only while no category text is stored. A null or empty list still stores "[]", and
	 * because that text is not empty, later calls to this method no longer write.
	 */
	public void setCategory(List<Category> listCat) {
		if (TextUtils.isEmpty(getCategory(false))) {
			JSONArray catArray = new JSONArray();
			if (listCat != null) {
				if (!listCat.isEmpty()) {
					CategoryName catN = DishManager.getInstance().categoryName;
					for (Category cat : listCat) {
						if (cat != null) {
							try {
								JSONObject catObj =  new JSONObject();
								catObj.put("id", cat.getId());
								catObj.put("name",  catN.getPrintableName(cat.getId()));
								catArray.put(catObj);
							} catch (Exception e) {};
						}
					}
				}
			}
			
			
			setOthers("category", catArray.toString());
		}
	}
	
	public String getCategoryMaster() {
		String category_group = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("category_group")) {
				category_group = obj.optString("category_group", empty);
			}
		}
		
		return category_group;
	}
	
	public void setCategoryMaster(String category_group) {
		setOthers("category_group", category_group);
	}

	public String getPriceName() {
		if (priceName == null) return empty;
		return this.priceName;
	}
	
	/**
	 * Strips one leading "+" and trims, e.g. "+ Large " gives "Large". The result is cached in
	 * cleanPriceName after the first call.
	 */
	public String getCleanPriceName() {
		if (this.priceName == null) return empty;
		if (this.cleanPriceName != null) return this.cleanPriceName;
		
		if (this.priceName.startsWith("+")) {
			this.cleanPriceName = this.priceName.substring(1, this.priceName.length()).trim();
		} else {
			this.cleanPriceName = this.priceName.trim();
		}
		return this.cleanPriceName;
	}
	
	public void setPriceName(String priceName) {
		this.priceName = priceName;
	}

	public Double getPriceValue() {
		return priceValue;
	}
	
	/**
	 * When the price name carries "[ND]", the argument is ignored and the price becomes
	 * getOriginalPriceVal(null), which is the stored original price or else the current one.
	 * Otherwise the value is assigned only when Double.compare reports a difference, so 0.0 and
	 * -0.0 count as different values.
	 */
	public void setPriceValue(Double priceValue) {
		// Skip if not changed
		if (this.priceName != null && this.priceName.contains("[ND]")) {
			this.priceValue = getOriginalPriceVal(null);
		} else {
			if (this.priceValue != null && Double.compare(priceValue, this.priceValue) == 0) {
				if (PrefManager.isDebug()) Log.d(TAG, getDishId() + " Same Price Value " + Double.toString(this.priceValue));
			} else {
				if (PrefManager.isDebug()) Log.d(TAG, getDishId() + " Set Price Value " + Double.toString(this.priceValue)+ "->" + Double.toString(priceValue));
				this.priceValue = priceValue;
			}
		}
	}
	
	/**
	 * Same change check as setPriceValue but without the "[ND]" rule, so the given value is always
	 * used when it differs.
	 */
	public void setPriceValueComplimentary(Double priceValue) {
		// Skip if not changed
		if (this.priceValue != null && Double.compare(priceValue, this.priceValue) == 0) {
			if (PrefManager.isDebug()) Log.d(TAG, getDishId() + " Same Price Value " + Double.toString(this.priceValue));
		} else {
			if (PrefManager.isDebug()) Log.d(TAG, getDishId() + " Set Price Value " + Double.toString(this.priceValue)+ "->" + Double.toString(priceValue));
			this.priceValue = priceValue;
		}
	}
	

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;

	}
	
	/**
	 * Changes the quantity and scales set-meal children to match. It returns false when the item
	 * is PAID or later, or when the quantity is unchanged, and true after a change. The children
	 * are marked dirty too.
	 */
	public boolean setQuantity(Order order, int quantity) {
		if (getStatus() >= STATUS.PAID) return false;
		
		int oldQuantity = getQuantity();
		
		if (oldQuantity == quantity) return false;
		
		
		setQuantity(quantity);
		// true also sets the promo flag, so promotions are checked again for this item.
		setDirty(true);	
		
		// Set meal
		if (order != null) {
			order.setDirty(true);
			
			// Children are found by this item's first create time, which is the value setAsSetmeal
			// stored as their parent id. The set meal must exist, because it is used without a
			// null check.
			Order.SetMeal setMeal = order.getSetMeal(getInitialCreateTime());
			if (setMeal.children != null) {
				for (OrderDetail child : setMeal.children) {
					if (child.getStatus() < STATUS.PAID) {
						child.setDirty(true);
						
						// Multiplies before dividing and uses integer division. Example: a child
						// with 3 whose parent goes from 2 to 3 gives 3*3/2 = 4. The old quantity
						// must not be 0 when the set meal has children.
						child.setQuantity(
								child.getQuantity() * quantity / oldQuantity
								) ;
					}
				}
			}
		}

		return true;
	}
	

	public int getPax() {
		return pax;
	}

	public void setPax(int pax) {
		this.pax = pax;

	}

	/**
	 * The key "tax_yype" is spelled this way in stored data; renaming it would hide the tax type
	 * of existing items.
	 */
	public int getTaxType() {
		int tax = TAX_TYPE.MASTER;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("tax_yype")) {
				tax = obj.optInt("tax_yype", 0);
			}
		}
		
		return tax;
	}
	
	/**
	 * MASTER removes the key, so an absent key reads back as MASTER; other types are stored as
	 * numbers.
	 */
	public void setTaxType(int taxType) {
		try {
			if (others == null) others = new JSONObject();
			else if (taxType == TAX_TYPE.MASTER) {
				others.remove("tax_yype");
			}
			
			if (taxType != TAX_TYPE.MASTER) others.put("tax_yype", taxType);
		} catch (Exception e) {
			DishManager.eventError(TAG, "setTaxType JSONException:" + e.getMessage());
		}
		
	}
	
	
    /**
     * An "[ND]" marker in the dish name or the price name excludes the item from bill discounts.
     * setDiscount relies on this check.
     */
    public boolean canBillDiscount() {
    	String dishName = getDishName();
    	
    	if (!TextUtils.isEmpty(dishName)) {
	    	if (dishName.contains("[ND]")) return false;
	    }
    	
    	if (!TextUtils.isEmpty(priceName)) {
    		if (priceName.contains("[ND]")) return false;
    	}
    	
        return true;
    }
	
    /**
     * An entertainment template on the order's payment setting, or on this item's default payment
     * setting when the order has none, allows the discount even for "[ND]" items. Otherwise the
     * result matches canBillDiscount().
     */
    public boolean canBillDiscount(Order order) {
    	if (order != null) {
			PaymentSetting ps = order.getPaymentSetting();
			if (ps != null) {
				if (ps.getTemplate().contains("100% Bill Discount(Entertainment)")) {
					return true;
				}
			} else {
				// Falls back to the default payment setting of the payment mode rebuilt from this
				// item's own stored payment fields.
				PaymentSetting psDefault = getPaidMode().getDefaultPaymentSetting();
				if (psDefault != null) {
					if (psDefault.getTemplate().contains("100% Bill Discount(Entertainment)")) {
						return true;	
					}
				}
			}
		}
    	
    	String dishName = getDishName();
    	
    	if (!TextUtils.isEmpty(dishName)) {
	    	if (dishName.contains("[ND]")) return false;
	    }
    	
    	if (!TextUtils.isEmpty(priceName)) {
    		if (priceName.contains("[ND]")) return false;
    	}
    	
        return true;
    }

    /**
     * True when "[NPT" appears and a "]" comes after it, e.g. "Soup [NPT]" or "[NPT:1]"; "[NPT"
     * with no "]" gives false.
     */
    public static boolean checkNPT(String s) {
        if (!TextUtils.isEmpty(s)) {
            int start = s.indexOf("[NPT");
            if (start >= 0) {
                int end = s.indexOf("]", start);
                if (end>0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True for any "[" that has a later "]", e.g. "Tea [T1:5]". It does not look at what is
     * between the brackets.
     */
    public static boolean checkServieChargeText(String s) {
        if (!TextUtils.isEmpty(s)) {
            int start = s.indexOf("[");
            if (start >= 0) {
                int end = s.indexOf("]", start);
                if (end>0) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Same bracket test as above, for the "[T:" prefix.
	 */
	public static boolean checkFilterByTable(String s) {
		if (!TextUtils.isEmpty(s)) {
			int start = s.indexOf("[T:");
			if (start >= 0) {
				int end = s.indexOf("]", start);
				if (end>0) {
					return true;
				}
			}
		}

		return false;
	}

	
    /**
     * The exact "[NPT]" marker in the price name or dish name, or the shortcut text configured in
     * PrefManager appearing in the dish name, blocks tax-before. setBillTaxBefore depends on this
     * check.
     */
    public boolean canPreTax() {
    	String dishName = getDishName();
    	String tag = PrefManager.getShortCutAppendNoSVC(DishManager.getInstance().getContext());
    	
    	if (!TextUtils.isEmpty(priceName)) {
    		if (priceName.contains("[NPT]")) return false;
    	}
    	
    	if (!TextUtils.isEmpty(dishName)) {
    		if (dishName.contains("[NPT]")) return false;
            if (dishName.contains(tag)) return false;
    	}
        return true;
    }
    
	/**
	 * The last status above 0 that was replaced. -1 means none yet, and WAITING_CONFIRMATION (0)
	 * is never recorded.
	 */
	int lastValidStatus = -1;
	
	public int getStatus() {
		return status;
	}
	
	public int getPrevStatus() {
		return lastValidStatus;
	}
	
	public void setPrevStatus(int status) {
		lastValidStatus = status;
	}

	/**
	 * Only a real change to PAID, CANCEL or REFUND runs the business-day check. If the item was
	 * created at or before today's opening time, its old create time is kept as "create_org" and
	 * createTimeStamp becomes now, so the settlement counts in the current day.
	 */
	public void setStatus(int _status) {
		if (_status != status) {
			if (createTimeStamp != 0 && _status > STATUS.BILLED && DishManager.getInstance() != null) {
				long openTime = PrefManager.getOpeningTimeOfTheDay(DishManager.getInstance(), false);
				if (openTime >= createTimeStamp) {
					setInitialCreateTime(createTimeStamp);
					createTimeStamp = System.currentTimeMillis();
				}
			}
		}
		
		int oldStatus = status;
		status = _status;
		
		// Example: 2 to 5 records 2 as the previous status, but 0 to 2 leaves it unchanged because
		// 0 is not above 0.
		if (oldStatus > 0) lastValidStatus = oldStatus;
		
		// Progress starts at the first positive status, e.g. -1 to 2 with progress 0 gives
		// progress 2; a later change to 5 leaves it at 2.
		if (oldStatus <= 0 && _status > 0 && statusProgress == 0) {
			setStatusProgress(_status);
		}
	}
	
	public int getStatusProgress() {
		return statusProgress;
	}

	public void setStatusProgress(int _statusProgress) {
		statusProgress = _statusProgress;
	}


	/**
	 * A null message removes "status_partner_msg" through setOthers.
	 */
	public void setStatusPartner(int status, String msg) {
		setOthers("status_partner", status);
		setOthers("status_partner_msg", msg);
	}

	public int getStatusPartner() {
		int status = STATUS_PARTNER.IGNORE;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("status_partner")) {
				status = obj.optInt("status_partner", status);
			}
		}

		return status;
	}

	public String getStatusPartnerMsg() {
		String msg = null;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("status_partner_msg")) {
				msg = obj.optString("status_partner_msg", msg);
			}
		}
		return msg;
	}

	/**
	 * Trims the comment, then swaps its weight line for the new weight text. Example: "Less ice,
	 * 250g [x]" with weight "300g [x]" gives "Less ice, 300g [x]". An empty comment gives "\n"
	 * followed by the weight, and a non-empty comment with no weight line gives "\n" followed by
	 * the comment.
	 */
	public static String updateCommentWeight(String comment, String weight) {
		if (comment != null) comment = comment.trim();
		if (!TextUtils.isEmpty(comment)) {
			String line = getCommentWeightLine(comment);
			if (!TextUtils.isEmpty(line)) {
				return comment.replace(line, weight);
			}
			weight = comment;
		}
		return "\n" + weight;
	}

	/**
	 * Splits on commas and newlines and returns the first trimmed part where "g [" starts after
	 * the first character ("kg [" contains it too), e.g. "250g [x]". Returns null when there is
	 * none.
	 */
	public static String getCommentWeightLine(String comment) {
		String result = null;

		if (!TextUtils.isEmpty(comment)) {
			// Commas are treated as line breaks because setComment stores a comment on one line
			// joined with ", ".
			final String fullComment = comment.replaceAll(",", "\n");
			final String[] lines = fullComment.split("\n");
			for (String line : lines) {
				line = line.trim();
				// An index above 0 is needed, so "g [x]" with no number in front is not treated as
				// a weight line.
				if (!TextUtils.isEmpty(line) && (line.indexOf("g [")>0 || line.indexOf("kg [")>0)) {
					result = line;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns grams: "1.5kg [x]" gives 1500.0 and "250g [x]" gives 250.0. It returns -1 when there
	 * is no weight line or the number cannot be parsed; the parse error is reported to
	 * DishManager.eventError.
	 */
	public double getCommentWeight() {
		double value = -1;

		String line = getCommentWeightLine(comment);
		if (line != null && !TextUtils.isEmpty(line)) {
			try {
				if (line.indexOf("kg [")>0) {
					String weightText = line.substring(0, line.indexOf("kg ["));
					value = Double.parseDouble(weightText)*1000.0;
				}
				else if (line.indexOf("g [")>0) {
					String weightText = line.substring(0, line.indexOf("g ["));
					value = Double.parseDouble(weightText);
				}
			}catch (Exception ex) {
				DishManager.eventError(TAG, "getCommentWeight has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
			}
		}

		return value;
	}
	
	/**
	 * Adds the item discount note on its own line unless it is excluded. With html, every newline
	 * becomes "<br>", including newlines in a comment that fromJSON loaded unchanged.
	 */
	public String getComment(boolean withoutItemDiscountNote,boolean html) {
		StringBuilder stringBuilder = new StringBuilder();
		if(comment != null) stringBuilder.append(comment);
		if(!withoutItemDiscountNote && !TextUtils.isEmpty(getItemDiscountNote())){
			if(stringBuilder.length()>0)stringBuilder.append("\n");
			stringBuilder.append(getItemDiscountNote());
		}
		if(html)
			return stringBuilder.toString().replace("\n", "<br>");
		return stringBuilder.toString();
	}
	
	public void setComment(String comment) {
		if (comment == null) comment = empty;
		// Keep the comment on a single line

		comment = comment.trim();
		// Trimming first stops leading or trailing newlines from turning into separators. Blank
		// lines make ", , ", which the next step turns into one ", ", e.g. "A\n\nB" gives "A, B".
		comment = comment.replaceAll("\n", ", ");
		
		// collapse empty entries left by blank lines
		comment = comment.replaceAll("(, )+", ", ");
		this.comment = comment;
	}

	public JSONObject getOthers() {
		return others;
	}
	
	
	/**
	 * Reads "usage_org" when usage_org is true and "usage" otherwise. It returns null when others
	 * is missing, the key is absent, or the value is not a JSON array.
	 */
	public List<Usage> getUsages(boolean usage_org) {
		List<Usage> usages = null;
		
		try {
			JSONObject obj = getOthers();
			JSONArray jArray = null;
			if (usage_org) {
				if (obj != null) {
					if (obj.has("usage_org")) {
						jArray = obj.getJSONArray("usage_org");
						usages = Usage.JSONArrayToUsages(jArray);
					}
				}
			} else {
				if (obj != null) {
					if (obj.has("usage")) {
						jArray = obj.getJSONArray("usage");
						usages = Usage.JSONArrayToUsages(jArray);
					}
				}
			}

		} catch (JSONException e) {
			DishManager.eventError(TAG, "getInventoryUsages JSONException:" + e.getMessage());
		}
		return usages;
	}
	
	/**
	 * Usage.addUsagesToJSON writes directly into others, which is created here first if it is
	 * missing.
	 */
	public void setUsages(List<Usage> usages) {
		try {
			if (others == null) others = new JSONObject();
			Usage.addUsagesToJSON(usages, others);
		} catch (Exception e) {
			DishManager.eventError(TAG, "setUsages JSONException:" + e.getMessage());
		}
		
	}
	
	
	public String getMessage() {
		String message = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("message")) {
				message = obj.optString("message", empty);
			}
		}
		
		return message;
	}
	
	public void setMessage(String message) {
		setOthers("message", message);
	}
	
	
	public long getPickup() {
		long pickup = 0;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("pickup")) {
				pickup = obj.optLong("pickup", 0);
			}
		}
		
		return pickup;
	}
	
	public void setPickup(long pickup) {
		setOthers("pickup", pickup);
	}
	
	
	/**
	 * A value of 0 or less removes the key, so getFireTime falls back to the create time.
	 */
	public void setFireTime(long firetime) {
		if(firetime <= 0)
			setOthers("firetime", null);
		else
			setOthers("firetime", firetime);
	}
	
	public  long getFireTime() {
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("firetime")) {
				return obj.optLong("firetime", getCreateTime());
			}
		}
		return this.getCreateTime();
	}

	// Internal use for Array<Long>
	List<Long> json2List(JSONArray idsArray) {
		// A null array gives null. If any element cannot be read as a long, the whole result
		// becomes null, not a partial list.
		List<Long> usageCancelIDs = null;
		try {
			if (idsArray != null) {
				usageCancelIDs = new ArrayList<Long>();
				int numID = idsArray.length();
				for (int i=0 ; i<numID ; i++) {
					long id = idsArray.getLong(i);
					usageCancelIDs.add(Long.valueOf(id));
				}
			}
		} catch (Exception ex) {
			DishManager.eventError(TAG, "json2List Unexpected " + ex.getClass().toString() + ": " + ex.getMessage());
			usageCancelIDs = null;
		}
		return usageCancelIDs;
	}

	// Internal use for Array<Long>
	JSONArray list2json(List<Long> cancelIDs) {
		// The reverse of json2List: a null list gives null, and a failure on any element drops the
		// whole array.
		JSONArray idsArray = null;
		try {
			if (cancelIDs != null) {
				idsArray = new JSONArray();
				int numID = cancelIDs.size();
				for (int i=0 ; i<numID ; i++) {
					long id = cancelIDs.get(i);
					idsArray.put(id);
				}
			}
		} catch (Exception ex) {
			DishManager.eventError(TAG, "list2json Unexpected " + ex.getClass().toString() + ": " + ex.getMessage());
			idsArray = null;
		}
		return idsArray;
	}
	
	
	/**
	 * A null list removes the key. A list that list2json fails to convert also becomes null and
	 * removes the key.
	 */
	private boolean setUsageIDs(String key, List<Long> usageCancelIDs) {
		boolean result = true;
		
		if (usageCancelIDs == null) {
			result = setOthers(key, null);
		} else {
			JSONArray idsArray = list2json(usageCancelIDs);
			result = setOthers(key, idsArray);
		}
		return result;
	}
	
	/**
	 * Returns null when the key is absent, when its value is not an array, or when any id cannot
	 * be read as a long.
	 */
	private List<Long> getUsageIDs(String key) {
		List<Long> usageCancelIDs = null;
		
		try {
			JSONObject obj = getOthers();
			
			if (obj != null) 
				if (obj.has(key)) {
					JSONArray idsArray = obj.getJSONArray(key);
					usageCancelIDs = json2List(idsArray);
				}
		} catch (Exception ex) {
			DishManager.eventError(TAG, "getUsageIDs Unexpected " + ex.getClass().toString() + ": " + ex.getMessage());
		}
		
		return usageCancelIDs;
	}
	
	
	/**
	 * The cancel, refund and out lists use three separate keys in others and the shared helpers
	 * above.
	 */
	public boolean setUsageCancelIDs(List<Long> usageCancelIDs) {
		return setUsageIDs("usage_cancel_ids", usageCancelIDs);
	}
	
	public List<Long>  getUsageCancelIDs() {
		return getUsageIDs("usage_cancel_ids");
	}
	
	public boolean setUsageRefundIDs(List<Long> usageRefundIDs) {
		return setUsageIDs("usage_refund_ids", usageRefundIDs);
	}
	
	public List<Long> getUsageRefundIDs() {
		return getUsageIDs("usage_refund_ids");
	}
	
	public boolean setUsageOutIDs(List<Long> usageOutIDs) {
		return setUsageIDs("usage_out_ids", usageOutIDs);
	}
	
	public List<Long> getUsageOutIDs() {
		return getUsageIDs("usage_out_ids");
	}
	
	
	
	/**
	 * An empty or null seat removes the key, and getSeat then returns "".
	 */
	public void setSeat(String seat) {
		if (TextUtils.isEmpty(seat)) setOthers("seat", null);
		else setOthers("seat", seat);
	}
	
	public String getSeat() {
		String seat = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("seat")) {
				seat = obj.optString("seat", empty);
			}
		}
		
		return seat;
	}
	
	/**
	 * An empty unit name resets both values to "" and 0.0 instead of removing them.
	 */
	public void setAdditionalUnit(String unit_name, Double unit_value) {
		if (!TextUtils.isEmpty(unit_name)) {
			setOthers("unit_name", unit_name);
			setOthers("unit_value", unit_value);
		} else {
			setOthers("unit_name", empty);
			setOthers("unit_value", 0.0);
		}
	}
	
	public Double getAdditionalUnitValue() {
		Double unit_value = 0.0;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("unit_value")) {
				unit_value = obj.optDouble("unit_value", 0.0);
			}
		}
		
		return unit_value;
	}
	
	public String getAdditionalUnitName() {
		String unit_name = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("unit_name")) {
				unit_name = obj.optString("unit_name", empty);
			}
		}
		
		return unit_name;
	}
	
	
	// Order log
	public void setOrgOrderNo(long orderNo) {
		// Adds orderNo to the "order_org" array unless it is already there. A stored value that is
		// not an array of longs is dropped and a new array is started.
		JSONObject obj = getOthers();
		JSONArray orderNos = null;
	
		if (obj != null) {
			if (obj.has("order_org")) {
				try {
					orderNos = obj.getJSONArray("order_org");
					
					for (int i=0 ; i<orderNos.length() ; i++) {
						// Duplicates are skipped, so setting the same receipt number again keeps
						// the history at one entry per number.
						if (orderNos.getLong(i) == orderNo) return;
					}
					
				} catch (Exception ex) {
					obj.remove("order_org");
					orderNos = null;
				}
			}
		}
		
		if (orderNos == null) {
			orderNos = new JSONArray();
		}
		
		orderNos.put(orderNo);
		setOthers("order_org", orderNos);
	}
	
	/**
	 * Returns the last entry of "order_org", the most recently added earlier receipt number, or 0
	 * when there is none or it cannot be read.
	 */
	public long getLastOrgOrderNo() {
		long lastOrgOrderNo = 0;
		
		do {
    		JSONObject obj = getOthers();
    		JSONArray orderNos = null;
    	
    	
    		if (obj != null) {
    			try {
    				if (obj.has("order_org")) {
   						orderNos = obj.getJSONArray("order_org");
    				
						for (int i=0 ; i<orderNos.length() ; i++) {
							if (i + 1 == orderNos.length())
								lastOrgOrderNo = orderNos.getLong(i);
						}    				
    				}
    			} catch (Exception ex) {
    			}
    		}
		} while (false);
		
		return lastOrgOrderNo;
	}
	
	/**
	 * Returns every earlier receipt number in the order it was added, or an empty list. On a read
	 * error it returns whatever was collected before the error.
	 */
	public List<Long> getRelatedOrderNo() {
		List<Long> nos = new ArrayList<Long>();
		
	    JSONObject obj = getOthers();
	
	    JSONArray orderNos;
	    
	    if (obj != null) {
	        if (obj.has("order_org")) {
	            try {
	                orderNos = obj.getJSONArray("order_org");
	                
	                for (int i=0 ; i<orderNos.length() ; i++) {
	                    nos.add(orderNos.getLong(i));
	                }
	                
	            } catch (Exception ex) {
	            }
	        }
	    }
		
		return nos;
	}
	
	/**
	 * Reads the log entry stored under action_str as text, parses that text again, and returns its
	 * "user". It returns "" when the entry or the field is missing or cannot be parsed.
	 */
	public String getUsername(String action_str) {
		String username = empty;
		
		do {
    		JSONObject obj = getOthers();
    		
    		if (obj != null) {
    			try {
    				if (obj.has(action_str)) {
						String log_str = obj.getString(action_str);
            			JSONObject log_obj = new JSONObject(log_str);
            		
            			if (log_obj.has("user")) {
            				username = log_obj.getString("user");
            			} else break;
    				} else break;
    			} catch (Exception e) {
    			}
        	} else break;
		} while (false);
		
		return username;
	}
	
	/**
	 * Same lookup as getUsername, but returns the entry's "modify" time, or 0.
	 */
	public long getModifiedTime(String action_str) {
		long modify_time = 0;
		
		do {
    		JSONObject obj = getOthers();
    		
    		if (obj != null) {
    			try {
    				if (obj.has(action_str)) {
						String log_str = obj.getString(action_str);
            			JSONObject log_obj = new JSONObject(log_str);
            		
            			if (log_obj.has("modify")) {
            				modify_time = log_obj.optLong("modify", 0);
            			} else break;
    				} else break;
    			} catch (Exception e) {
    			}
        	} else break;
		} while (false);
		
		return modify_time;
	}
	
	/**
	 * Same lookup again, but returns the entry's "device". Unlike the two above it returns null,
	 * not "", when nothing is found.
	 */
	public String getDevice(String action_str) {
		String device = null;
		
		do {
    		JSONObject obj = getOthers();
    		
    		if (obj != null) {
    			try {
    				if (obj.has(action_str)) {
						String log_str = obj.getString(action_str);
            			JSONObject log_obj = new JSONObject(log_str);
            		
            			if (log_obj.has("device")) {
            				device = log_obj.optString("device", empty);
            			} else break;
    				} else break;
    			} catch (Exception e) {
    			}
        	} else break;
		} while (false);
		
		return device;
	}
	
	public void shiftClose(JSONObject log) {
		// setDirty(false) still marks the item dirty; the false only means the promo flag is left
		// alone.
		setDirty(false);
		logAction("shift", log);
	}
	
	/**
	 * Returns the "shift" log entry written by shiftClose, parsed again from its text, or null
	 * when it is missing or cannot be parsed.
	 */
	public JSONObject getShift() {
		JSONObject obj = getOthers();
		
		// Log format for shift
		{
			if (obj != null && obj.has("shift")) {
				try {
					JSONObject log_obj = new JSONObject(obj.getString("shift"));
					return log_obj;
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true only when a "reopen" entry existed and was removed.
	 */
	public boolean resetReopen() {
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("reopen")) {
				obj.remove("reopen");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Puts the item back to BILLED, marks it dirty, writes the log as the "BILLED" action, and
	 * appends it to the "reopen" array, so every reopen is kept in order.
	 */
	public void setReopen(JSONObject log) {
		setStatus(STATUS.BILLED);
		setDirty(false);
		{
			logAction("BILLED", log);
			
		}
		
		JSONObject obj = getOthers();
				
		if (obj != null) {
			if (obj.has("reopen")) {
				try {
					// Appending to the array in place is enough because others holds this same
					// array object.
					JSONArray logs = obj.getJSONArray("reopen");
					logs.put(log);
					
					return;
				} catch (JSONException e) {
					// A "reopen" value that is not an array is dropped and replaced by a new array
					// below.
					obj.remove("reopen");
				}
			}
		}
		
		JSONArray logs = new JSONArray();
		logs.put(log);
		setOthers("reopen", logs);
	}
	
	/**
	 * Returns null when others is missing or "reopen" is absent or not an array; the exception
	 * from getJSONArray is swallowed.
	 */
	public JSONArray getReopen() {
		JSONArray logs = null;
		
		do {
			try {
				JSONObject obj = getOthers();
				
				if (obj != null) {
					logs = obj.getJSONArray("reopen");
				} else break;
			} catch (JSONException e) {
				
			}	
		} while (false);
		
		return logs;
	}
	
	/**
	 * Joins the reopen logs as "user: message" with ", ". Entries without "user" are skipped.
	 * Example: [{user:"u1", message:"m1"}, {user:"u2"}] gives "u1: m1, u2: ".
	 */
	public String getReopenUsers() {
		String usernames = empty;
		
		do {
			try {
				JSONArray logs = getReopen();
				
				if (logs != null) {
					StringBuilder sbuf = new StringBuilder();
					for (int i=0 ; i<logs.length() ; i++) {
						JSONObject log = logs.getJSONObject(i);
						if (log.has("user")) {
							if (i < logs.length()-1) sbuf.append(log.getString("user")+": "+log.optString("message", empty)+", ");
							else sbuf.append(log.getString("user")+": "+log.optString("message", empty));
						}
					}
					
					usernames = sbuf.toString();
				} else break;
			} catch (JSONException e) {
				
			}
		} while (false);
			
		return usernames;
	}
	
	public boolean isReopen() {
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("reopen")) return true;
		}
		
		return false;
	}
	
	public boolean isValidCancel() {
		if (getStatus() == STATUS.CANCEL) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Turns this item into a refund. It sets REFUND, writes the refund log, records the receipt
	 * number it came from, clears the reopen history, removes the saved first create time, and
	 * resets the bill print count to 0.
	 */
	public void setRefund(JSONObject log, long org_order_no) {
		setStatus(STATUS.REFUND);
		setDirty(false);
		
		logAction("REFUND", log);
		
		setOrgOrderNo(org_order_no);
		
		resetReopen();
		// 0 removes "create_org" and resets the cached value to -1.
		setInitialCreateTime(0);
        setPrintBillCount(0);
	}

    /**
     * How many bill copies have been printed, stored as "bill_copy"; 0 when never set.
     */
    public int getPrintBillCount() {
        int copy = 0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("bill_copy")) {
                copy = obj.optInt("bill_copy", 0);
            }
        } while (false);

        return copy;
    }

    public void setPrintBillCount(int cnt) {
        setOthers("bill_copy", cnt);
    }

    /**
     * Sort position. setAsSetmeal gives children the parent's value plus a step based on the dish
     * order.
     */
    public long getDishSort() {
        long order = 0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("dish_sort")) {
                order = obj.optLong("dish_sort", 0);
            }
        } while (false);

        return order;
    }

    public void setDishSort(long order) {
        setOthers("dish_sort", order);
    }

	public String getParentName() {
		String parentName = null;

		do {
			JSONObject obj = getOthers();
			if (obj != null && obj.has("dish_parent_name")) {
				parentName = obj.optString("dish_parent_name", null);
			}
		} while (false);

		return parentName;
	}

	public void setParentName(String ParentName) {
		setOthers("dish_parent_name", ParentName);
	}

	/**
	 * The paid_* getters and setters below store and read totals saved at payment time. A missing
	 * key reads as 0.0, and fromParseObj writes each one from its Parse column.
	 */
	public double getPaidActualTotal() {
		double actualTotal = 0.0;
		
		do {
			JSONObject obj = getOthers();
			if (obj != null && obj.has("cash_payments")) {
				actualTotal = obj.optDouble("cash_payments", 0.0);
			}	
		} while (false);
		
		return actualTotal;
	}
	
	public void setPaidActualTotal(double actualTotal) {
		setOthers("cash_payments", actualTotal);
	}
	
     public double getPaidSubTotal() {
        double subTotal = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_sub_total")) {
                subTotal = obj.optDouble("paid_sub_total", 0.0);
            }
        } while (false);

        return subTotal;
    }
    
    public void setPaidSubTotal(double subTotal) {
        setOthers("paid_sub_total", subTotal);
    }
    
    public double getPaidTaxBefore() {
        double taxBefore = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_tax_before")) {
                taxBefore = obj.optDouble("paid_tax_before", 0.0);
            }
        } while (false);

        return taxBefore;
    }
    
    public void setPaidTaxBefore(double taxBefore) {
        setOthers("paid_tax_before", taxBefore); 
    }
    
    public double getPaidTax1() {
        double tax1 = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_tax1")) {
                tax1 = obj.optDouble("paid_tax1", 0.0);
            }
        } while (false);

        return tax1;
    }
    
    public void setPaidTax1(double tax1) {
        setOthers("paid_tax1", tax1); 
    }
    
    public double getPaidTax2() {
        double tax2 = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_tax2")) {
                tax2 = obj.optDouble("paid_tax2", 0.0);
            }
        } while (false);

        return tax2;
    }
    
    public void setPaidTax2(double tax2) {
        setOthers("paid_tax2", tax2); 
    }
    
    public double getPaidDiscount() {
        double discount = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_discount")) {
                discount = obj.optDouble("paid_discount", 0.0);
            }
        } while (false);

        return discount;
    }
    
    public void setPaidDiscount(double discount) {
         setOthers("paid_discount", discount); 
    }
    
    public void setPaidTip(double tip) {
    	setOthers("paid_tip", tip);
    }
    
    public double getPaidTip() {
    	double tip = 0.0;
    	
    	do {
			JSONObject obj = getOthers();
			if (obj != null && obj.has("paid_tip")) {
				tip = obj.optDouble("paid_tip", 0.0);
			}	
		} while (false);
    	
    	return tip;    	
    }

    public void setPaidRounding(double _paidRound) {
        setOthers("paid_round", _paidRound);
    }

    public double getPaidRounding() {
        double paidRounding = 0.0;

        do {
            JSONObject obj = getOthers();
            if (obj != null && obj.has("paid_round")) {
                paidRounding = obj.optDouble("paid_round", 0.0);
            }
        } while (false);

        return paidRounding;

    }
	
	public double getPaidTotal() {
		double total = 0.0;
		
		do {
			JSONObject obj = getOthers();
			if (obj != null && obj.has("paid_total")) {
				total = obj.optDouble("paid_total", 0.0);
			}	
		} while (false);
		
		return total;
	}
    
    public void setPaidTotal(double total) {
    	setOthers("paid_total", total);
    }
    

	/**
	 * Returns the stored "price_value_org" when present, otherwise the current price. While the
	 * status is BILLED or lower, the discount is 0 and the stored original is missing or 0, an
	 * open dish returns the current price instead. The open flag comes from the argument (which is
	 * remembered in cacheisOpen), from that cache, or from a dish lookup that fills the cache.
	 */
	public double getOriginalPriceVal(Boolean open) {
		double priceVal = 0.0;
		Double priceVal2 = null;
		{
			JSONObject obj = getOthers();
			if (obj != null) {
				if (obj.has("price_value_org")) {
					priceVal = obj.optDouble("price_value_org", 0);
					priceVal2 = Double.valueOf(priceVal);
				}
			}
		}

		if (getStatus() <= STATUS.BILLED && getDiscount() == 0 && (priceVal2 == null || priceVal2.doubleValue() == 0)) {
			if (open == null) {
				if (cacheisOpen == null) {
					DishManager dishManager = DishManager.getInstance();
					if (dishManager != null) {
						if (dishManager.getDish(getDishId()) != null) {
							cacheisOpen = dishManager.getDish(getDishId()).isOpen();
						}						
					}
				} else {
					open = cacheisOpen;
				}
			} else {
				cacheisOpen = open;
			}
			
			if (open != null) {
				// Target open dish do not keep history
				if (open == true) {
					return getPriceValue();
				}
			}
		}
	
		// A stored 0 is returned as 0 here when the open-dish branch above does not apply, e.g. a
		// non-open dish loaded from a Parse row that had no such column.
		if (priceVal2 != null) {
			return getOthers().optDouble("price_value_org", getPriceValue());
		}

		return getPriceValue();
	}
	
	/**
	 * Same rules as getOriginalPriceVal, but for the "PRICES_VALUE_BEFORE_DISCOUNT" key, and it
	 * shares the same cacheisOpen cache.
	 */
	public double getPriceBeforeDiscountVal(Boolean open) {
		double priceVal = 0.0;
		Double priceVal2 = null;
		{
			JSONObject obj = getOthers();
			if (obj != null) {
				if (obj.has("PRICES_VALUE_BEFORE_DISCOUNT")) {
					priceVal = obj.optDouble("PRICES_VALUE_BEFORE_DISCOUNT", 0);
					priceVal2 = Double.valueOf(priceVal);
				}
			}
		}

		if (getStatus() <= STATUS.BILLED && getDiscount() == 0 && (priceVal2 == null || priceVal2.doubleValue() == 0)) {
			if (open == null) {
				if (cacheisOpen == null) {
					DishManager dishManager = DishManager.getInstance();
					if (dishManager != null) {
						if (dishManager.getDish(getDishId()) != null) {
							cacheisOpen = dishManager.getDish(getDishId()).isOpen();
						}						
					}
				} else {
					open = cacheisOpen;
				}
			} else {
				cacheisOpen = open;
			}
			
			if (open != null) {
				// Target open dish do not keep history
				if (open == true) {
					return getPriceValue();
				}
			}
		}

		if (priceVal2 != null) {
			return getOthers().optDouble("PRICES_VALUE_BEFORE_DISCOUNT", getPriceValue());
		}

		return getPriceValue();
	}
		
	public void setOriginalPriceVal(double priceLev) {
		setOthers("price_value_org", priceLev);
	}

	public void setPriceBeforeDiscountVal(double priceLev) {
		setOthers("PRICES_VALUE_BEFORE_DISCOUNT", priceLev);
	}
	
	/**
	 * Returns false for an open dish while the status is BILLED or lower with no discount.
	 * Otherwise it only checks whether "price_value_org" exists, even if that stored value is 0.
	 */
	public boolean hasOriginalPriceVal(Boolean open) {
		boolean value;

		if (getStatus() <= STATUS.BILLED && getDiscount() == 0) {
			if (open == null) {
				if (cacheisOpen == null) {
					DishManager dishManager = DishManager.getInstance();
					if (dishManager != null) {
						if (dishManager.getDish(getDishId()) != null) {
							cacheisOpen = dishManager.getDish(getDishId()).isOpen();
						}						
					}
				} else {
					open = cacheisOpen;
				}
			} else {
				cacheisOpen = open;
			}
			
			if (open != null) {
				if (open == true) return false;
			}
		}
		
		value = false;

		// Only for checking valid org price value
		{
			JSONObject obj = getOthers();
			if (obj != null) {
				value = obj.has("price_value_org");
			}
		}
		return value;
	}

	/**
	 * The name is trimmed; canBillDiscount, canPreTax, getKey and the tax override all read it
	 * through this getter.
	 */
	public String getDishName() {
		String name;

		{
			JSONObject obj = getOthers();
			if (obj != null && obj.has("dish_name")) {
				name = obj.optString("dish_name", empty);
			} else {
				name = empty;
			}
		}
		
		return name.trim();
	}

	public void setDishName(String dishName) {
		setOthers("dish_name", dishName);
	}

	public String getTaxBeforeName() {
		String tax;

		{
			JSONObject obj = getOthers();
			if (obj != null && obj.has("taxBefore_name")) {
				tax = obj.optString("taxBefore_name", empty);
			} else {
				tax = empty;
			}
		}

		return tax;
	}

	public void setTaxBeforeName(String taxName) {
		setOthers("taxBefore_name", taxName);
	}

	public String getTax1Name() {
		String tax;

		{
			JSONObject obj = getOthers();
			if (obj != null && obj.has("tax1_name")) {
				tax = obj.optString("tax1_name", empty);
			} else {
				tax = empty;
			}
		}

		return tax;
	}

	public void setTax1Name(String taxName) {
		setOthers("tax1_name", taxName);
	}
	
	/**
	 * Unlike the other tax names, a missing tax2 name gives null, not "".
	 */
	public String getTax2Name() {
		String tax = null;
		
		{
			JSONObject obj = getOthers();
			
			if (obj != null) {
				if (obj.has("tax2_name")) {
					tax = obj.optString("tax2_name", null);
				}
			}
		}
		
		return tax;
	}

	public void setTax2Name(String taxName) {
		setOthers("tax2_name", taxName);
	}

	/**
	 * Stores the first payment's type, the amount and the tender amount as flat keys, plus the
	 * full list under "paid_list", which is removed when empty. paidMode must not be null.
	 */
	public void setPaidMode(PaymentMode paidMode) {

		{
			String paidType;
			double paidAmount;
			double paidTenderAmount;
			
			paidType = paidMode.getPaidType(true);
		
			paidAmount = paidMode.getPaidAmount(false);
			paidTenderAmount = paidMode.getTenderAmount();
			

			setOthers("paid_type", paidType);
	
			setOthers("paid_amount", paidAmount);
			
			setOthers("paid_tender_amount", paidTenderAmount);
			// Category 1 is the second sales category. A "[S2]" marker in the table number selects
			// it before the payment list is looked at.
			int category = 0;
			if (!TextUtils.isEmpty(getTableNo())) {
				if(getTableNo().contains("[S2]"))
					category = 1;
			}
			
			// Otherwise a first payment entry whose sales type is 2 also selects category 1.
			if (category == 0 && paidMode.getList() != null) {
				if (!paidMode.getList().isEmpty()) {
					PaymentDetail firstDetail = paidMode.getList().get(0);

					if (firstDetail.type.getSalesType() == 2) {
						category = 1;	
					}
				}
			}
			
			setOthers("paid_category", category);
			
			JSONArray jArray = paidMode.getJSON();
	
			if (jArray != null) {
				if (jArray.length() > 0) setOthers("paid_list", jArray);
				else setOthers("paid_list", null);
			} else {
				setOthers("paid_list", null);
			}
		}
	}
	
	public String getOnlineObjectId(){
		String onlineObjectId = null;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("online_object")) {
				onlineObjectId = obj.optString("online_object", null);
			}
		}
		
		return onlineObjectId;
	}
	
	public void setOnlineObjectId(String onlineObjectId){
		setOthers("online_object", onlineObjectId);
	}
	
	public int getPaidCategory() {
		int paidCategory = PAID_CATEGORY.NOT_DEFINED;

		do {
			JSONObject obj = getOthers();
			if (obj != null && obj.has("paid_category")) {
				paidCategory = obj.optInt("paid_category", PAID_CATEGORY.DEFAULT);
			}
		} while (false);

		return paidCategory;
	}

	/**
	 * Rebuilds a PaymentMode from others. Each readable "paid_list" entry is added; entries that
	 * fail to read are skipped. Without a usable list, one entry is built from the flat paid_type,
	 * paid_amount and paid_tender_amount keys.
	 */
	public PaymentMode getPaidMode() {
		PaymentMode paidMode = new PaymentMode(null);

		String paidType;
		double paidAmount;
		double paidTenderAmount;

		JSONObject obj = getOthers();
		paidType = empty;

		if (obj != null) {
			if (obj.has("paid_type")) {
				paidType = obj.optString("paid_type", empty);
			}
		}

		paidAmount = 0.0;

		if (obj != null) {
			if (obj.has("paid_amount")) {
				paidAmount = obj.optDouble("paid_amount", 0.0);
			}
		}

		// -1 is the default tender amount when none was stored, both here and for list entries.
		paidTenderAmount = -1.0;

		if (obj != null) {
			if (obj.has("paid_tender_amount")) {
				paidTenderAmount = obj.optDouble("paid_tender_amount", -1.0);
			}
		}

		if (obj != null && obj.has("paid_list")) {
			JSONArray jArray = obj.optJSONArray("paid_list");
			if (jArray != null && jArray.length() > 0) {
				for (int x = 0; x < jArray.length(); x++) {
					try {
						JSONObject xObj = jArray.getJSONObject(x);
						double amount = xObj.optDouble("paid_amount", 0.0);
						double TenderAmount = xObj.optDouble("paid_tender_amount", -1);
						paidMode.add(xObj.getString("paid_type"), amount, TenderAmount);
					} catch (JSONException e1) {
						// Unexpected error on loaded a pair
					}
				}
			} else {
				// Legacy data
				paidMode.add(paidType, paidAmount, paidTenderAmount);

			}
		} else {
			// Legacy data
			paidMode.add(paidType, paidAmount, paidTenderAmount);
		}

		return paidMode;
	}

	public void setSpecialNote(String note) {
		setOthers("special_note", note);
	}
	
	public String getSpecialNote() {
		String specialNote = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("special_note")) {
				specialNote = obj.optString("special_note", empty);
			}
		}
		
		return specialNote;
	}
	
	public void setCancelNote(String note) {
		setOthers("cancel_note", note);
	}
	
	public String getCancelNote() {
		String cancelNote = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("cancel_note")) {
				cancelNote = obj.optString("cancel_note", empty);
			}
		}
		
		return cancelNote;
	}
	
	public void setPrintReceipt(int printReceipt) {
		setOthers("print_receipt", printReceipt);
	}
	
	public int getPrintReceipt() {
		int printReceipt = 0;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("print_receipt")) {
				printReceipt = obj.optInt("print_receipt", 0);
			}
		}

		return printReceipt;
	}
	public void setItemDiscountNote(String note) {
		setOthers("item_discount_note", note);
	}

	public String getItemDiscountNote() {
		String itemDiscountNote = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("item_discount_note")) {
				itemDiscountNote = obj.optString("item_discount_note", empty);
			}
		}

		return itemDiscountNote;
	}

	public void setDiscountNote(String discountNote) {
		setOthers("discount_note", discountNote);
	}
	
	public String getDiscountNote() {
		String discountNote = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("discount_note")) {
				discountNote = obj.optString("discount_note", empty);
			}
		}
		return discountNote;
	}
	
	public void setDeliveryNote(String note) {
		setOthers("delivery_note", note);
	}
	
	public String getDeliveryNote() {
		String deliveryNote = empty;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("delivery_note")) {
				deliveryNote = obj.optString("delivery_note", empty);
			}
		}
		return deliveryNote;
	}

	public void setCredit(String note) {
		setOthers("credit", note);
	}

	public String getCredit() {
		String value = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("credit")) {
				value = obj.optString("credit", empty);
			}
		}

		return value;
	}

	public void setItemMember(String note) {
		setOthers("member_item", note);
	}

	public String getItemMember() {
		String itemMember = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("member_item")) {
				itemMember = obj.optString("member_item", empty);
			}
		}
		return itemMember;
	}
	
    public void setMemberAscentis(String member) {
        setOthers("member_ascentis", member);
    }

	public void setMember(String member) {
		setOthers("member", member);
	}

	/**
	 * A "member_ascentis" entry wins over "member". For "member", the provider field chooses the
	 * member class. "Advocado" and unknown providers give null, and parse errors are reported and
	 * also give null.
	 */
	public Object getMember() {
		Object member = null;

		try {
			JSONObject obj = getOthers();
			if (obj != null) {
                if (obj.has("member_ascentis")) {
                    JSONObject log_obj = new JSONObject(obj.getString("member_ascentis"));
                    member = new AscentisMember(log_obj);
                    return member;
                }
                if (obj.has("member")) {
					JSONObject log_obj = new JSONObject(obj.getString("member"));
					String provider = log_obj.getString("provider");
					if (provider.compareTo("Lighthouse") == 0) {
						member = new LighthouseMember(log_obj);
					} else if (provider.compareTo("Advocado") == 0) {
					} else if (provider.compareTo("Eber") == 0) {
						member = new EberMember(log_obj);
					} else if (provider.compareTo("Pineapple") == 0) {
						member = new PineappleMember(log_obj);
					} else if (provider.compareTo("SocialLogin") == 0) {
						member = new SocialMember(log_obj);
					}
				}
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Encountered " + e.getClass().toString() + " parsing Member info:" + e.getMessage());
		}

		return member;
	}

	public void setPaymentTerminal(String PaymentTerminal) {
		setOthers("payment_terminal", PaymentTerminal);
	}

	public String getPaymentTerminal() {
		String value = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("payment_terminal")) {
				value = obj.optString("payment_terminal", empty);
			}
		}

		return value;
	}
	
	/**
	 * Returns null when others is missing, "" when the key is absent, and otherwise the stored
	 * value as text, even if an object was stored. getIssuePoints follows the same rules.
	 */
	public Object getRedeemReward() {
		Object value = null;
		
		try {
			JSONObject obj = getOthers();
			if (obj != null) {	
				value = empty;
				if (obj.has("redeempoints")) {
					value = obj.optString("redeempoints", empty);
				}
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Encountered Error on getRedeemReward()" + e.getClass().toString() + " " + e.getMessage());
			value = null;
		}
		
		return value;
	}

	public void setRedeemReward(Object value) {
		setOthers("redeempoints", value);
	}

	public void setIssuePoints(Object value) {
		setOthers("issuepoints", value);
	}

	public Object getIssuePoints() {
		Object value = null;
		
		try {
			JSONObject obj = getOthers();
			if (obj != null) {	
				value = empty;
				if (obj.has("issuepoints")) {
					value = obj.optString("issuepoints", empty);
				}
			}
		} catch (Exception e) {
			DishManager.eventError(TAG, "Encountered Error on getIssuePoints()" + e.getClass().toString() + " " + e.getMessage());
			value = null;
		}
		
		return value;
	}

	public void setMembership(String value) {
		setOthers("membership", value);
	}

	public String getMembership() {
		String value = empty;

		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("membership")) {
				value = obj.optString("membership", empty);
			}
		}
		return value;
	}

	public void setMemberRewardPer(double value) {
		setOthers("member_rewards_per", value);
	}
	
	public void setMemberCat(String value) {
		setOthers("member_cat", value);
	}
	
	public String getMemberCat() {
		String value = empty;
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("member_cat")) {
				value = obj.optString("member_cat", empty);
			}
		}
		
		return value;
	}

	public double getMemberRewardPer() {
		double value = 0.0;
		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("member_rewards_per")) {
				value = obj.optDouble("member_rewards_per", 0);
			}
		}

		return value;
	}

	public void setMemberRewardNet(double value) {
		setOthers("member_rewards_net", value);
	}

	public double getMemberRewardNet() {
		double value = 0.0;
		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("member_rewards_net")) {
				value = obj.optDouble("member_rewards_net", 0);
			}
		}

		return value;
	}
	
	public void setAgentCode(String agentCode) {
		setOthers("agent_code", agentCode);
	}

	public String getAgentCode() {
		String value = empty;
		JSONObject obj = getOthers();

		if (obj != null) {
			if (obj.has("agent_code")) {
				value = obj.optString("agent_code", empty);
			}
		}

		return value;
	}
	
	/**
	 * Serialised as "temp_created_time" by toJSON and toParseObject.
	 */
	long tempCreateTime = 0;

	public void setTempCreateTime(long tempTime) {
		this.tempCreateTime = tempTime;
	}

	public long getTempCreateTime() {
		return this.tempCreateTime;
	}
	
	
	/**
	 * Cache of "create_org". -1 means not cached, and the getters then read others.
	 */
	long initialCreateTime = -1;
	
	/**
	 * Write-once. A positive value is stored only while "create_org" is absent, and an existing
	 * value is kept. Zero or a negative value removes it. With others null and a value of 0,
	 * nothing happens.
	 */
	public void setInitialCreateTime(long createTimeStamp) {

		if (others == null) {
			if (createTimeStamp == 0) return;
			others = new JSONObject();
		}
		
		if (createTimeStamp <= 0) {
			initialCreateTime = -1;
			if (others.has("create_org")) others.remove("create_org");
		} else {
			if (!others.has("create_org")) {
				initialCreateTime = createTimeStamp;
				setOthers("create_org", createTimeStamp);
			}
		}
	}

	/**
	 * Same as setInitialCreateTime, except that a positive value always overwrites an existing
	 * "create_org".
	 */
	public void forceInitialCreateTime(long createTimeStamp) {
		if (others == null) {
			if (createTimeStamp == 0) return;
			others = new JSONObject();
		}
		
		if (createTimeStamp <= 0) {
			initialCreateTime = -1;
			if (others.has("create_org")) others.remove("create_org");
		} else {
			initialCreateTime = createTimeStamp;
			setOthers("create_org", createTimeStamp);
		}
	}
	
	/**
	 * Clears the create time, the confirmation time and the saved first create time, so the next
	 * setCreateTime starts without history.
	 */
	public void resetCreateTime() {
		initialCreateTime = -1;
		createTimeStamp = 0;
		confirmCreateTimeStamp = 0;
		
		if (others != null) {
			if(others.has("create_org")) others.remove("create_org");
		}
	}
	
	/**
	 * Returns the cached value, then "create_org", then the current create time, so it never
	 * returns -1. Set-meal children store this value as their parent id.
	 */
	public long getInitialCreateTime() {
		if (initialCreateTime > 0) return initialCreateTime;
		
		JSONObject obj = others;
		
		if (obj == null) return createTimeStamp;
		
		final long create_org = obj.optLong("create_org", -1);
		if (create_org <= 0) return createTimeStamp;
		
		return create_org;
	}
	
	/**
	 * Returns -1 when no first create time is saved, which lets setCreateTime tell that case
	 * apart.
	 */
	public long getInitialCreateTimeNoCache() {
		if (initialCreateTime > 0) return initialCreateTime;
		
		JSONObject obj = others;
		
		if (obj == null) return -1;
		
		final long create_org = obj.optLong("create_org", -1);
		
		return create_org;
	}
	
	/**
	 * Holds every extra attribute. The getters and setters above share this one object, and it is
	 * stored as a single string under "other".
	 */
	JSONObject others = null;

	/**
	 * A null argument becomes an empty object, so others is non-null after this call.
	 */
	public void setOthers(JSONObject others) {
		if (others == null) others = new JSONObject();
		this.others = others;
	}

	/**
	 * A null value removes the key. Returns false when put throws, e.g. org.json rejects a NaN or
	 * infinite double.
	 */
	public boolean setOthers(String key, Object value) {
		try {
			if (others == null) others = new JSONObject();
			if (value == null) others.remove(key);
			else others.put(key, value);
		} catch (Exception e) {
			Log.e(TAG, "setOthers Exception:" + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Replaces others with the object the static version returns, which creates others when it was
	 * null.
	 */
	public void logAction(String action_str, JSONObject log) {
		others = logAction(others, action_str, log);
	}
	
	/**
	 * Returns null when others is missing or the entry is absent or not a JSON object.
	 */
	public JSONObject getLogAction(String action_str) {
		try {
			JSONObject jObject = others;
			
			if (jObject != null) {
				return jObject.getJSONObject(action_str);
			}
		} catch (Exception e) {
		}
		
		return null;
	}

	/**
	 * Keeps the latest entry for each action under its own key. When an entry with a different
	 * "modify" time arrives, the old entry is tagged with "action" and moved to the LOG history
	 * array, and the new one takes its place. log must not be null.
	 */
	public static JSONObject logAction(JSONObject others, String action_str, JSONObject log) {
		
		// Always initialise others if no
		JSONObject jObject = others;
		try {
			if (jObject == null) {
				jObject = new JSONObject();
			}
			
			// The first log for an action is stored directly, with no history entry.
			if (jObject.has(action_str)) {
				JSONObject curLog = jObject.getJSONObject(action_str);
				long curLog_modify = curLog.optLong("modify", 0);
				
				long log_modify = log.optLong("modify", 0);
				
				// Example: a CANCEL entry with modify 100 is stored and a new one with modify 200
				// arrives. The 100 entry is appended to the history and the 200 entry becomes
				// current. Another one with modify 200 is ignored.
				if (log_modify != curLog_modify) {
					jObject.put(action_str, log);

					// The action tag is what lets later calls match history entries to an action.
					curLog.put("action", action_str);
					
					JSONArray subList = null;
					if (jObject.has(LOG)) {
						subList = jObject.getJSONArray(LOG);
					}
					
					if (subList == null) {
						subList = new JSONArray();
						subList.put(curLog);
					} else {
						// If the history already holds an entry for this action with the new
						// modify time, the new log replaces the current one and the old current
						// entry is not added again.
						for(int i=0 ; i<subList.length() ; i++) {
							String logA_str = subList.getString(i);
							JSONObject logA = new JSONObject(logA_str);
							
							if (logA.getString("action").compareTo(action_str) == 0) {
								if (logA.getLong("modify") == log_modify) {		        					
									Log.d(TAG, "Log 1 already exist for status: " + action_str);
									jObject.put(action_str, log);
									return jObject;
								}
							}          
						}
						
		        		// Check no same log, then add	        		
	        			subList.put(curLog);
					}

					// Set and always replace with modified List
					{
						jObject.put(LOG, subList);
					}

					jObject.put(action_str, log);				
				} else {
					// Same modify time as the current entry: nothing changes.
					Log.d(TAG, "Log 2 already exist for status: " + action_str);
				}
			} else {
				jObject.put(action_str, log);
			}
		} catch (JSONException e) {
			DishManager.eventError(TAG, "logAction JSONException:" + e.getMessage());
		}
		return jObject;
	}

	/**
	 * Version code, serialised as "ver".
	 */
	long verCode;

	public long getVerCode() {
		return verCode;
	}

	public void setVerCode(long code) {
		this.verCode = code;

	}

	/**
	 * Part of getKey and serialised as "global_id".
	 */
	long globalId;

	public long getGlobalId() {
		return globalId;
	}

	public void setGlobalId(long id) {
		this.globalId = id;

	}
	
	/**
	 * The parent's first create time stored by setAsSetmeal or updateSetmealCreateTime, or 0 when
	 * this item is not a set-meal child.
	 */
	public long getParentGlobalId() {
		final long parentGlobalID;
		
		JSONObject others = getOthers();
		if (others != null) {
			if (others.has("parent_id")) {
				parentGlobalID = others.optLong("parent_id", 0);
			} else parentGlobalID = 0;
		} else parentGlobalID = 0;
		
		return parentGlobalID;
	}
	
	
	public String getParentGlobalKey() {
		final String parentGlobalKey;
		
		JSONObject others = getOthers();
		if (others != null) {
			if (others.has("parent_key")) {
				parentGlobalKey = others.optString("parent_key", empty);
			} else parentGlobalKey = empty;
		} else parentGlobalKey = empty;
		
		return parentGlobalKey;
	}
	
	/**
	 * Changes this parent's first create time and moves its children with it. It returns how many
	 * children were updated, or 0 when the order or the set meal has no children.
	 */
	public long updateSetmealCreateTime(Order order, long createTime) {
		// The old value must be read before forceInitialCreateTime overwrites it, because the
		// children are still linked under the old value.
		long oldcreated_org = getInitialCreateTime();
		
		// Updating parent create time
		forceInitialCreateTime(createTime);
		setDirty(true);
		
		// Updating set-meal Parent ID for items
		long changed = 0;
		
		if (order != null) {
			// Each child gets the new value as its parent id, create time and modified time, so
			// the next lookup with the new value finds them.
			Order.SetMeal setMeal = order.getSetMeal(oldcreated_org);
			
			if (setMeal != null) {
				if (setMeal.children != null) {
					if (!setMeal.children.isEmpty()) {
						for (OrderDetail item : setMeal.children) {
							item.setParentGlobalId(createTime);
							item.setCreateTime(createTime);
							item.setModifiedTime(createTime);
							item.setDirty(true);
							
							changed++;
						}
					}
				}
			}
		}
		
		return changed;
	}
	

	/**
	 * Makes this item a child of od: same seat, parent name, parent create time, parent id and
	 * key, a sort position after the parent, the dish's first department and a category. It always
	 * returns true.
	 */
	public boolean setAsSetmeal(Dish dish, OrderDetail od, long defaultCreated, Category defaultCat) {
		{
			setSeat(od.getSeat());
			
			// Trace with a positive defaultCreated: the reset clears the history, this call sets
			// createTimeStamp, and the next setCreateTime saves defaultCreated as "create_org"
			// before taking the parent's create time.
			if (defaultCreated > 0) {
            	resetCreateTime();
            	setCreateTime(defaultCreated);
            }
            setParentName(od.getDishName());
            // The parent is linked by its first create time, which is the value Order.getSetMeal
            // looks children up by.
            setCreateTime(od.getCreateTime());
            setParentGlobalId(od.getInitialCreateTime());
           	setParentGlobalKey(od.getKey());
            
            // Example: parent sort 100 and dish order 2 give 100 + 3*10 = 130, so children come
            // after their parent in dish order.
            long newSort = od.getDishSort() + (dish.getOrder()+1) * 10;
            setDishSort(newSort);
           	
           	List<Department> listDepart = dish.getListDepartments();
        	
        	if (listDepart != null) {
        		if (!listDepart.isEmpty()) {
        			setDepartmentId(listDepart.get(0).getId());
        		}
        	}
        	
        	
            // A given category replaces any stored one. Otherwise the dish's categories are
            // written only if no category is stored yet.
            if (defaultCat != null) {
            	setCategory(DishManager.getInstance(), defaultCat);
            } else {
	            List<Category> listCat = dish.getListCategories();
	            setCategory(listCat);
            }
            
            if (TextUtils.isEmpty(getDishName())) setDishName(dish.getName());	
		}

		return true;
	}
	
	public void setParentGlobalId(long orgId) {
		long parentGlobalId = orgId;

		setOthers("parent_id", parentGlobalId);
	}

	public void setParentGlobalKey(String orgKey) {
		String parentGlobalKey = orgKey;

		setOthers("parent_key", parentGlobalKey);
	}
	
	public String getDevice() {
		return device;
	}
	
	public void setDevice(String device) {
		if (device == null) this.device = empty;
		else this.device = device;
	}

	/**
	 * Returns 0 for cancelled items or a quantity of 0, otherwise the unit price times the
	 * quantity, rounded through dishManager with the given format.
	 */
	public double getTotalPrice(DishManager dishManager, DecimalFormat decimalFormatter) {
		double price = 0;

		if (getStatus() == STATUS.CANCEL) return 0;
		if (getQuantity() == 0) return 0;

		price = dishManager.getPriceFormatted(decimalFormatter, getPriceValue() * getQuantity());
		return price;
	}

	/**
	 * Same as getTotalPrice but keeps cancelled and zero-quantity items; the version without
	 * arguments also skips the rounding.
	 */
	public double getTotalPriceIgnoreCancel(DishManager dishManager, DecimalFormat decimalFormatter) {
		double price = 0;

		price = dishManager.getPriceFormatted(decimalFormatter, getPriceValue() * getQuantity());
		return price;
	}

	public double getTotalPriceIgnoreCancel() {
		double price = 0;

		price = getPriceValue() * getQuantity();
		return price;
	}

	public String getCloud() {
		return (cloud);
	}

	public void setCloud(String str) {
		if (str == null) cloud = empty;
		else cloud = str;
	}
	
	/*
	 * Internal Use for cache
	 */
	boolean dirty;
	/**
	 * Set by setDirty(true) and cleared only by resetUpdatePromo; replicate copies it.
	 */
	boolean updatePromo = false;
	/**
	 * Not serialised, so JSON copies start with true.
	 */
	boolean autoCombine = true;
	
	/**
	 * Cache used by getCleanPriceName.
	 */
	String cleanPriceName = null;

	public void setAutoCombine(boolean autoCombine) {
		this.autoCombine = autoCombine;
	}

	public boolean getAutoCombine() {
		return this.autoCombine;
	}

	/**
	 * Always marks the item dirty. The argument only decides whether the promo flag is also set,
	 * and false never clears it.
	 */
	public void setDirty(boolean promoChanged) {
		this.dirty = true;
		
		if (promoChanged) {
			updatePromo = true;
		}
	}

	public void setDirty() {
		setDirty(false);
	}
	
	public boolean isUpdatePromo() {
		return this.updatePromo;
	}
	
	public void resetUpdatePromo() {
		this.updatePromo = false;
	}
	
	public void clearDirty() {
		this.dirty = false;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * An item counts as void when it was cancelled after it was paid: CANCEL with a modify time
	 * later than the PAID log's. Example: paid at 100 and cancelled at 200 gives true, cancelled
	 * at 50 gives false.
	 */
	public boolean isVoid() {
		// Once computed, the result is returned on later calls without looking at status again.
		if (voidOrder != null) return voidOrder;
		if (this.getStatus() == STATUS.CANCEL) {
			long timeOfCancel = 0;
			{
				JSONObject cancelLog = getLogAction(STATUS_STR.CANCEL);
				if (cancelLog != null) {
					final long timeStampOfCancel = cancelLog.optLong("modify", 0);
					if (timeStampOfCancel > 0) timeOfCancel = timeStampOfCancel;
				}
			}
			
			if (timeOfCancel > 0) {
				JSONObject paidLog = getLogAction(STATUS_STR.PAID);
				if (paidLog != null) {
					final long timeStampOfPaid = paidLog.optLong("modify", 0);
					// Caches the result only when both logs exist. Otherwise false is returned and
					// nothing is cached.
					if (timeStampOfPaid != 0 && timeOfCancel > timeStampOfPaid) voidOrder = new Boolean(true);
					else voidOrder = new Boolean(false);
					
					return voidOrder;
				}
			}
		}
		return false;
	}

	/**
	 * voidOrder and cacheisOpen are in-memory caches that are not serialised.
	 */
	Boolean voidOrder = null;
	Boolean cacheisOpen = null;
	
	public double getDiscount() {
		return discount;
	}
	
	/**
	 * With manual4billDiscount, an item that canBillDiscount rejects gets 0, and the requested
	 * value is kept as "bill_discount". Example: 10 on an "[ND]" item stores discount 0, and
	 * getBillDiscount returns 10.
	 */
	public void setDiscount(double discount, boolean manual4billDiscount) {
		if (manual4billDiscount) {
			double orgDiscount = discount;
			if (!canBillDiscount()) discount = 0;
			setBillDiscount(discount, orgDiscount);
		}
		this.discount = discount;
	}

	/**
	 * Same as above, but the order's payment template may allow the discount through
	 * canBillDiscount(order).
	 */
	public void setDiscount(double discount, boolean manual4billDiscount, Order order) {
		if (manual4billDiscount) {
			double orgDiscount = discount;
			if (!canBillDiscount(order)) discount = 0;
			setBillDiscount(discount, orgDiscount);
		}
		this.discount = discount;
	}
	
	/**
	 * The value requested for the bill, which differs from getDiscount only when setBillDiscount
	 * kept one.
	 */
	public double getBillDiscount() {
		double value = getDiscount();
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("bill_discount")) {
				value = obj.optDouble("bill_discount", value);
			}
		}
		
		return value;
	}
	
	/**
	 * The key exists only when the applied value differs from the requested one, so equal values
	 * remove any old entry.
	 */
	public void setBillDiscount(double adjValue, double orgValue) {
		if (others == null) others = new JSONObject();
		
		if (adjValue == orgValue) {
			if (others.has("bill_discount")) others.remove("bill_discount");
		} else {
			setOthers("bill_discount", orgValue);
		}
	}

	public double getTax1() {
		return tax1;
	}

	/**
	 * Always uses the manual path, so tax-type rules and "[T1:...]" overrides apply.
	 */
	public void setTax1(String name, double taxPer) {
		setTax1(taxPer, true);
		setTax1Name(name);
	}

	/**
	 * With manual4billTax, the tax type can force 0, otherwise a "[T1:x]" override can replace the
	 * rate; the requested rate is kept as "bill_tax1" when it differs.
	 */
	public void setTax1(double tax1, boolean manual4billTax) {
		if (manual4billTax) {
			int billTaxType = getTaxType();
			double orgTax1 = tax1;
			
			// Example: rate 7 with dish name "Wine [T1:5]" stores 5, and getBillTax1 returns 7.
			if (billTaxType != TAX_TYPE.NO_TAX && billTaxType != TAX_TYPE.TAX_2) tax1 = getCustomizedTax1(tax1);
			else tax1 = 0;
			setBillTax1(tax1, orgTax1);
		}
		this.tax1 = tax1;
	}
	
	/**
	 * Looks in the dish name, a space and the price name for "[key:number]" and returns that
	 * number. Example: "Wine [T2:5]" with key "T2" gives 5.0. A zero rate, a missing marker or an
	 * unreadable number returns the given rate.
	 */
	private double getCustomizedTax(String key, double _tax_) {
		double value = _tax_;
		try {
			// A zero rate is never overridden, so a tax that is switched off stays off even with a
			// marker.
			if (value == 0) return value;
			
			String searchKey = getDishName() + " " + getPriceName();
			
			final String uppercase = "[" + key + ":";
			if (searchKey.contains(uppercase)) {
				String subStr = searchKey.substring(searchKey.indexOf(uppercase) + uppercase.length() , searchKey.length());
				if (subStr.contains("]")) {
					subStr = subStr.substring(0, subStr.indexOf("]"));
					try {
						value = Double.parseDouble(subStr);
					}catch (Exception ex) {
						DishManager.eventWarning(TAG,"getCustomizedTax 1 has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
					}
				}
			}
		} catch (Exception ex) {
			DishManager.eventWarning(TAG,"getCustomizedTax 2 has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
		}

		return value;
	}
	
	public double getCustomizedTax1(double _tax1_) {
		return getCustomizedTax("T1", _tax1_);
	}

	public double getCustomizedTax2(double _tax2_) {
		return getCustomizedTax("T2", _tax2_);
	}
	
	
	public double getBillTax1() {
		double value = getTax1();
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("bill_tax1")) {
				value = obj.optDouble("bill_tax1", value);
			}
		}
		
		return value;
	}
	
	public void setBillTax1(double adjValue, double orgValue) {
		if (others == null) others = new JSONObject();
		
		if (adjValue == orgValue) {
			if (others.has("bill_tax1")) others.remove("bill_tax1");
		} else {
			setOthers("bill_tax1", orgValue);
		}
	}

	public double getTax2() {
		return tax2;
	}
	
	/**
	 * Same as setTax1, but TAX_1 blocks instead of TAX_2, the override marker is "[T2:...]", and
	 * the requested rate is kept as "bill_tax2".
	 */
	public void setTax2(double tax2, boolean manual4billTax) {
		if (manual4billTax) {
			int billTaxType = getTaxType();
			double orgTax2 = tax2;
			
			if (billTaxType != TAX_TYPE.NO_TAX && billTaxType != TAX_TYPE.TAX_1) {
				tax2 = getCustomizedTax2(tax2);
			} else tax2 = 0;
			setBillTax2(tax2, orgTax2);
		}
		this.tax2 = tax2;	
	}
	
	/**
	 * Also records whether tax2 includes tax-before, as "bill_tax2_property" = 1.
	 */
	public void setTax2(String name, double taxPer, boolean net) {
		setTax2(taxPer, true);
		setTax2Name(name);
		setBillTax2IncludeBeforeTax(net);
	}

	public double getBillTax2() {
		double value = getTax2();
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("bill_tax2")) {
				value = obj.optDouble("bill_tax2", value);
			}
		}
		
		return value;
	}

	public void setBillTax2(double adjValue, double orgValue) {
		if (others == null) others = new JSONObject();
		
		if (adjValue == orgValue) {
			if (others.has("bill_tax2")) others.remove("bill_tax2");
		} else {
			setOthers("bill_tax2", orgValue);
		}
	}

	/**
	 * True only when "bill_tax2_property" is 1; a missing key or unreadable value gives false.
	 */
	public boolean getBillTax2IncludeBeforeTax() {
		try {
			JSONObject obj = getOthers();
			
			if (obj != null) {
				if (obj.has("bill_tax2_property")) {
					if (obj.getInt("bill_tax2_property") == 1) return true;
				}
			}
		} catch (Exception ex) {
			
		}
		
		return false;
	}
	
	public void setBillTax2IncludeBeforeTax(boolean net) {
		if (others == null) others = new JSONObject();
		
		if (net == false) {
			if (others.has("bill_tax2_property")) others.remove("bill_tax2_property");
		} else {
			setOthers("bill_tax2_property", 1);
		}
	}

	/**
	 * Returns the requested value kept in "bill_taxBefore" when present, otherwise the applied
	 * taxBefore.
	 */
	public double getBillTaxBefore(boolean allowNegative) {
		double value = taxBefore;
		
		JSONObject obj = getOthers();
		
		if (obj != null) {
			if (obj.has("bill_taxBefore")) {
				value = obj.optDouble("bill_taxBefore", value);
			}
		}
		
		// Example: -3 gives 3 unless allowNegative is true.
		if (!allowNegative && value < 0) value = -value;
		return value;
	}
	
	public double getTaxBefore(boolean allowNegative) {
		double value = taxBefore;
		
		if (!allowNegative && value < 0) value = -value;
		
		return value;
	}

	/**
	 * With manual4billTaxBefore, an item that canPreTax rejects gets 0 and the request is kept as
	 * "bill_taxBefore". A value of 0 is always applied directly.
	 */
	public void setBillTaxBefore(double preTax, boolean manual4billTaxBefore) {
		if (manual4billTaxBefore) {
			if (others == null) others = new JSONObject();
			if (canPreTax() == true || preTax == 0) {
				this.taxBefore = preTax;
				if (others.has("bill_taxBefore")) others.remove("bill_taxBefore");
			} else {
				this.taxBefore = 0.0;
				setOthers("bill_taxBefore", preTax);
			}
		} else {
			// Without the manual flag, the value is applied as given and any kept request stays in
			// others.
			this.taxBefore = preTax;
		}
	}

	public void setBillTaxBefore(String name, double taxPer) {
		setBillTaxBefore(taxPer, true);
		setTaxBeforeName(name);
	}

	/**
	 * Returns the table note for QR or TABLE_FOR_BOTTY tables and for orders whose agent code
	 * starts with one of the listed prefixes. Otherwise, or when the note is empty, it returns the
	 * formatted receipt number.
	 */
	public String getQueue(DishManager dishManger) {
		TableInfo tableInfo = new TableInfo();

		tableInfo.setContent(getTableNo());

		if (tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY) || tableInfo.getTableNo().contains(Order.TABLE_FOR_QR)
				|| getAgentCode().startsWith("grabfood")
				|| getAgentCode().startsWith("web")
                || getAgentCode().startsWith("gpay")) {
			if (!TextUtils.isEmpty(tableInfo.getTableNote())) {
				return tableInfo.getTableNote();
			}
		}

		return dishManger.formatQueueNo(getReceiptNo());
	}

	public int getLabel() {
		return label;
	}

	/**
	 * Unmapped labels, including NONE, give "NONE", and STARRED shows as "TAG".
	 */
	public String getLabelString() {
		String labelStr = "NONE";
		switch (label) {
			case OrderDetail.LABEL.STARRED:
				labelStr = "TAG";
				break;
			case OrderDetail.LABEL.ACTION_REQUIRED:
				labelStr = "ACTION";
				break;
			case OrderDetail.LABEL.ACTION_NOTIFICATION:
				labelStr = "NOTIFICATION";
				break;
		}
		return labelStr;
	}
	
	public void setLabel(int label) {
		this.label = label;
	}
	
	/**
	 * Loads an item from a Parse row. Typed fields are read first, others is rebuilt from the
	 * "other" text, and then single columns are written back into others, so those columns win
	 * over the same keys inside "other".
	 */
	public void fromParseObj(ParseObject object) {
		// Marks the item as read from the cloud.
		id = CLOUD_READ_ONLY;
		dishId = object.getLong("dish_id");
		status = object.getInt("status");
		if(object.has("status_progress"))
			this.setStatusProgress(object.getInt("status_progress"));
		else
			this.setStatusProgress(0);

		String statusPartnerMsg = null;
		if(object.has("status_partner_msg")) statusPartnerMsg = object.getString("status_partner_msg");
		if(object.has("status_partner")) this.setStatusPartner(object.getInt("status_partner"), statusPartnerMsg);
		else this.setStatusPartner(STATUS_PARTNER.IGNORE, statusPartnerMsg);

		comment = object.getString("comment");
		priceName = object.getString("prices_name");
		priceValue = object.getDouble("prices_value");
		quantity = object.getInt("qty");
		tableNo = object.getString("table");
		pax = object.getInt("pax");
		orderNo = object.getInt("order");
		user = object.getString("user");
		departmentId = object.getLong("department_id");
		createTimeStamp = object.getLong("create");
		savedTimeStamp = object.getLong("modify");
		confirmCreateTimeStamp = object.getLong("create");
		if(object.has("confirm"))
			confirmCreateTimeStamp = object.getLong("confirm");
		syncTimeStamp = object.getLong("sync");
		device = object.getString("device");
		verCode = object.getLong("ver");
		globalId = object.getLong("global_id");

		// from JSON
		String str = object.getString("other");

		// Replaces the previous others, so extras written before this line are lost and set again
		// below.
		others = null;
		if (!TextUtils.isEmpty(str)) {
			try {
				others=new JSONObject(str);
			} catch (Exception e) {
				Log.e(TAG, "fromJSON Exception:" + e.getMessage(), e);
			}
		}
		cloud = object.getString("cloud");
		discount = object.getDouble("discount");
		tax1 = object.getDouble("tax1");
		tax2 = object.getDouble("tax2");
		taxBefore = object.getDouble("taxBefore");
		label = object.getInt("label");
		
		tempCreateTime = object.getLong("temp_created_time");
		// A missing or unreadable column gives 0, which removes any saved first create time.
		setInitialCreateTime(getLong(object, "create_org"));
		setMessage(object.getString("message"));
		setPaidActualTotal(getDouble(object, "cash_payments"));

		{
			setPaidSubTotal(getDouble(object, "paid_sub_total"));
			setPaidTaxBefore(getDouble(object, "paid_tax_before"));
			setPaidTax1(getDouble(object, "paid_tax1"));
			setPaidTax2(getDouble(object, "paid_tax2"));
			setPaidTip(getDouble(object, "paid_tip"));
            setPaidRounding(getDouble(object, "paid_round"));
			setPaidDiscount(getDouble(object, "paid_discount"));
			setPaidTotal(getDouble(object, "paid_total"));
			setOriginalPriceVal(getDouble(object, "price_value_org"));
			setDishName(object.getString("dish_name"));
			setTaxBeforeName(object.getString("taxBefore_name"));
			setTax1Name(object.getString("tax1_name"));
			setTax2Name(object.getString("tax2_name"));
			setOnlineObjectId(object.getString("online_object"));
			// This call repeats the status_partner handling above, so its
			// result replaces the one set earlier.
			setStatusPartner(object.has("status_partner") ? object.getInt("status_partner") : STATUS_PARTNER.IGNORE, object.getString("status_partner_msg"));


			// String columns are passed to setOthers unchanged, so a null column removes its key.
			setOthers("paid_type", object.getString("paid_type"));
            setOthers("paid_amount", getDouble(object, "paid_amount"));

            // A "paid_list" that is not valid JSON array text is kept as a plain string.
            // getPaidMode then cannot read it as an array and falls back to the flat paid keys.
            if(object.has("paid_list")) {
                str = object.getString("paid_list");
                try {
                    setOthers("paid_list", new JSONArray(str));
                }catch(Exception e) {
                    // Legacy
                    setOthers("paid_list", str);
                }
            }
            else setOthers("paid_list", null);

			setSpecialNote(object.getString("special_note"));
			setAgentCode(object.getString("agent_code"));

			setSeat(object.getString("seat"));

			setItemCode(object.getString("item_code"));
			setItemDiscountNote(object.getString("item_discount_note"));
		}
	}


	/**
	 * Reads the column as text and parses it, so both numeric and string columns work. A missing
	 * or unreadable column gives 0.
	 */
	private double getDouble(ParseObject object, String key) {
		double value;
		
		try {
			if (object.has(key)) {
				String strValue = object.getString(key);
				
				value = Double.parseDouble(strValue);
			} else {
				value = 0;
			}
		} catch (Exception e) {
			value = 0;
		}
		
		return value;
	}
	
	/**
	 * Long version of getDouble: missing or unreadable gives 0.
	 */
	private long getLong(ParseObject object, String key) {
		long value;
		
		try {
			if (object.has(key)) {
				String strValue = object.getString(key);
				value = Long.parseLong(strValue);
			} else {
				value = 0;
			}
		} catch (Exception e) {
			value = 0;
		}
		
		return value;
	}
	
	/**
	 * Writes the typed fields, then every key of others as its own string column, to the given
	 * ParseObject and returns it.
	 */
	public ParseObject toParseObject(ParseObject object) {

		// Construct the object to be saved in the Parse Cloud
		object.put("id", id);
		object.put("dish_id", dishId);
		object.put("status", status);
		object.put("comment", comment);
		object.put("prices_name", priceName);
		object.put("prices_value", priceValue);	
		object.put("qty", quantity);
		object.put("table", tableNo);
		object.put("pax", pax);
		object.put("order", orderNo);
		object.put("user", user);
		object.put("department_id", departmentId);
		try {
			// The department name is looked up by id. A lookup failure is only logged and the
			// column is skipped.
			object.put("department", DishManager.getInstance().departmentName.getPrintableName(departmentId));
		} catch (Exception e) {
			Log.e(TAG, "Exception toParseObject:" + e.getMessage(), e);
		}
		object.put("create", createTimeStamp);
		object.put("modify", savedTimeStamp);
		object.put("confirm", confirmCreateTimeStamp);
		object.put("sync", syncTimeStamp);
		object.put("device", device);
		object.put("global_id", globalId);
		object.put("ver", verCode);
		object.put("cloud", cloud);
		object.put("label", label);
		object.put("taxBefore", taxBefore);
		object.put("discount", discount);
		object.put("tax1", tax1);
		object.put("tax2", tax2);
		object.put("temp_created_time", tempCreateTime);
		// from others
		if (others != null) {
			// Nested objects and arrays become their JSON text, which fromParseObj parses again,
			// e.g. for "paid_list".
			Iterator i = others.keys();
			while (i.hasNext()) {
				String key = (String) i.next();

				// "discount" is already used by the discount value above
				final String keyPut;
				if(key.compareTo("discount") == 0)keyPut = "item_discount_log";
				else keyPut = key;

				try {
					if (others.get(key) != null)
						object.put(keyPut, others.get(key).toString());
					else
						object.put(keyPut,"");
				} catch (JSONException e) {
					Log.e(TAG,"toParseObject JSONException:" + e.getMessage(), e);
				}
			}
		} else {
			// The "other" column is written only when others is null, and then it is empty.
			object.put("other", "");
		}
		return object;
	}

	/**
	 * Writes every typed field that fromJSON reads, and others as a string under "other". Flags,
	 * tags, caches and holdFire are left out, which is why clone and replicate treat them
	 * separately.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", id);
		
		obj.put("dish_id", dishId);
		obj.put("status", status);
		obj.put("status_progress", statusProgress);
		obj.put("comment", comment);

		obj.put("prices_name", priceName);
		obj.put("prices_value", priceValue);
		
		obj.put("qty", quantity);
		obj.put("table", tableNo);
		obj.put("pax", pax);
		obj.put("order", orderNo);
		obj.put("user", user);
		obj.put("department_id", departmentId);
		obj.put("create", createTimeStamp);
		obj.put("modify", savedTimeStamp);
		obj.put("confirm", confirmCreateTimeStamp);
		obj.put("sync", syncTimeStamp);
		obj.put("device", device);
		obj.put("global_id", globalId);
		obj.put("ver", verCode);
		obj.put("cloud", cloud);
		obj.put("label", label);
		obj.put("taxBefore", taxBefore);
		obj.put("discount", discount);
		obj.put("tax1", tax1);
		obj.put("tax2", tax2);
		obj.put("temp_created_time", tempCreateTime);
		// from others
		if (others != null) {
			// Stored as text, so fromJSON must parse it again and ends with others null if parsing
			// fails.
			obj.put("other", others.toString());
		} else {
			obj.put("other", empty);
		}

		return obj;
	}

	/**
	 * Reads the fields written by toJSON. id, dish_id, status, qty, pax, order, department_id,
	 * create and modify are required and throw JSONException when missing. The rest have defaults:
	 * 0, "" or LABEL.NONE.
	 */
	@Override
	public void fromJSON(JSONObject obj) throws JSONException {
		id = obj.getLong("id");
		
		dishId = obj.getLong("dish_id");
		status = obj.getInt("status");
		// A missing "status_progress" keeps the current value; on a new object that is 0.
		if(obj.has("status_progress"))
			this.setStatusProgress(obj.getInt("status_progress"));
		else
			this.setStatusProgress(this.statusProgress);

		comment = obj.optString("comment");
		priceName = obj.optString("prices_name");
		priceValue = obj.optDouble("prices_value", 0);
		
		quantity = obj.getInt("qty");
		tableNo = obj.optString("table");
		pax = obj.getInt("pax");
		orderNo = obj.getInt("order");
		user = obj.optString("user", empty);
		departmentId = obj.getLong("department_id");
		createTimeStamp = obj.getLong("create");
		savedTimeStamp = obj.getLong("modify");
		// The create time is also the default confirmation time, and "confirm" replaces it when
		// present.
		confirmCreateTimeStamp = obj.getLong("create");
		if(obj.has("confirm"))
			confirmCreateTimeStamp = obj.getLong("confirm");
		syncTimeStamp = obj.optLong("sync", 0);
		device = obj.optString("device", empty);
		verCode = obj.optLong("ver", 0);
		globalId = obj.optLong("global_id", 0);
		// from JSON
		String str = obj.optString("other");

		// others stays null when "other" is empty or cannot be parsed. Most extras getters check
		// for null, but setBillDiscount and similar setters create it again.
		others =  null;
		if (!TextUtils.isEmpty(str)) {
			try {
				others = new JSONObject(str);
			} catch (Exception e) {
				Log.e(TAG, "fromJSON Exception:" + e.getMessage(), e);
			}
		}
		cloud = obj.optString("cloud");
		discount = obj.optDouble("discount", 0);
		tax1 = obj.optDouble("tax1", 0);
		tax2 = obj.optDouble("tax2", 0);
		tempCreateTime = obj.optLong("temp_created_time", 0);
		taxBefore = obj.optDouble("taxBefore", 0);
		label = obj.optInt("label", LABEL.NONE);
	}

	/**
	 * Reads "Day" and "Time" entries from the special note through KV.list. A missing or empty
	 * value becomes "None".
	 */
	public KV getDateTime(){
		String day = "None";
		String time = "None";

		// Day and time from the special note
		{
			// A missing others or a missing special note gives null, which is passed to KV.list as
			// it is.
			String kv = getOthers() == null ? null : getOthers().optString("special_note", null);
			for (KV item : KV.list(kv)) {
				if (item == null)
					continue;
				switch (item.key) {
					case "Day": {
						day = item.value;
						break;
					}
					case "Time": {
						time = item.value;
						break;
					}
				}
			}
		}
		return new KV("".equals(day) ? "None" : day, "".equals(time) ? "None" : time);
	}

	/**
	 * Unmapped numbers, such as IGNORE (-1), give "New". The first two statuses use their _2
	 * labels, and the rest match convertStatusToShortString.
	 */
	public static String convertStatusToShortString_v2(int status) {
		String converted =  STATUS_SHORT_STR.NEW;

		switch (status) {
			case STATUS.WAITING_CONFIRMATION: {
				converted = STATUS_SHORT_STR.WAITING_CONFIRMATION_2;
				break;
			}
			case STATUS.WAITING_COOKING: {
				converted = STATUS_SHORT_STR.WAITING_COOKING_2;
				break;
			}

			case STATUS.COOKING: {
				converted = STATUS_SHORT_STR.COOKING;
				break;
			}

			case STATUS.WAITING_DELIVERY: {
				converted = STATUS_SHORT_STR.WAITING_DELIVERY;
				break;
			}

			case STATUS.DELIVERING: {
				converted = STATUS_SHORT_STR.DELIVERING;
				break;
			}

			case STATUS.DELIVERED: {
				converted = STATUS_SHORT_STR.DELIVERED;
				break;
			}

			case STATUS.BILLED: {
				converted = STATUS_SHORT_STR.BILLED;
				break;
			}

			case STATUS.PAID: {
				converted = STATUS_SHORT_STR.PAID;
				break;
			}

			case STATUS.CANCEL: {
				converted = STATUS_SHORT_STR.CANCEL;
				break;
			}

			case STATUS.REFUND: {
				converted = STATUS_SHORT_STR.REFUND;
				break;
			}
		}
		return converted;
	}

}
