/*
 * Holds one bill as a map of line items keyed by a composite string, plus bill-level tax rates,
 * discount, notes, agent codes, payment and printed totals. Items enter through findOrderDetail
 * and addDetail and leave through the remove methods. Whenever the item set or a bill-level rate
 * changes, resetCache drops the sorted item lists and the PaymentCache, so getAll and the amount
 * getters rebuild them on next use. PaymentCache runs each item through CalculateTax to get
 * subtotal, discount, tax and gross figures, or copies the stored figures of a paid or cancelled
 * bill. updateOrderStatus and paid freeze those figures into the printed fields and push bill
 * values down onto live items before saving, while update and refreshStatus pull status and bill
 * values back up from items. scanPromo reprices items from "[PROMO" tags using the Promotion,
 * ComputeDiscount and OrderListByPricename helpers, then re-merges and re-keys them.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.PricesName;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.net.ntp.TimeStamp;
import org.json.JSONArray;
import org.json.JSONObject;

public class Order {

	static final String TAG = "OrderManager";

	/**
	 * Single-letter table source codes; getTablePrint compares the table source against the
	 * literals "s", "f" and "i", which match the first three.
	 */
	public static final String TYPE_IP = "i";
	public static final String TYPE_SMS = "s";
	public static final String TYPE_FACEBOOK = "f";
	public static final String TYPE_TABLE = "t";

	public static final String TYPE_IP_PREFIX = "I";
	public static final String TYPE_SMS_PREFIX = "S";
	public static final String TYPE_FACEBOOK_PREFIX = "F";
	public static final String TYPE_TABLE_PREFIX = "T";
	public static final String TYPE_TABLE_PAX_PREFIX = "Tbl/Pax";
	public static final String TYPE_QUEUE_PREFIX = "Q";
	public static final String TYPE_PAX_PREFIX = "P";
	public static final String TYPE_AGENT_PREFIX = "A";
	public static final String TYPE_POS_PREFIX = "POS";
	/**
	 * These two are mutable statics; getQueue tests whether the table number contains either value
	 * to decide whether the table note replaces the queue number.
	 */
	public static String TABLE_FOR_BOTTY = "Foodster";
	public static String TABLE_FOR_QR = "QR";

	/**
	 * Powers of ten used as weights for item sort values. In this class only DISH is applied:
	 * findOrderDetail sets dishSort to (menu order + 1) * DISH, so a dish at menu order 2 gets
	 * 300000000000.
	 */
	public interface SORT_MULTIPLER {
		long DISH  = 100000000000L;
		long SUB_DISH = 10L;

		long GROUP = 1000000000L;
		long SUB_GROUP = 10000000L;

		long PRICE = 1L;
	}

	/**
	 * JSON field names for item "others" entries and actor payloads; in this class REDEEMPOINTS,
	 * ISSUEPOINTS, DISCOUNT_NOTE, SPECIAL_NOTE, AGENT_CODE, MESSAGE and NAME are read or written.
	 */
	public interface KEY {
		String ID = "id";
		String GLOBAL_ID = "global_id";
		String PARENT_GLOBAL_ID = "parent_id";
		String PARENT_GLOBAL_KEY = "parent_key";
		String CREATE = "create";
		String CREATE_ORIGIN = "create_org";
		String CONFIRM = "confirm";
		String MODIFY = "modify";
		String DISH_ID = "dish_id";
		String DISH_SORT = "dish_sort";
		String DISH_NAME = "dish_name";
		String DISH_PARENT_NAME = "dish_parent_name";
		String PRICES_NAME = "prices_name";
		String PRICES_VALUE = "prices_value";
		String PRICES_TOTAL_VALUE = "prices_total_value";
		String PRICES_VALUE_ORIGINAL = "price_value_org";
		String PRINT_RECEIPT = "print_receipt";
		String STATUS = "status";
		String LABEL = "label";
		String STATUS_PROGRESS = "status_progress";
		String STATUS_PARTNER = "status_partner";
		String STATUS_PARTNER_MSG = "status_partner_msg";
		String QUANTITY = "qty";
		String COMMENT = "comment";
		String MESSAGE = "message";
		String CATEGORY = "category";
		String CATEGORY_MASTER = "category_group";
		String CLOUD = "cloud";
		String SYNC = "sync";
		String STOCK_ACTUAL = "stock_actual";
		String ITEM_CODE = "item_code";
		String ITEM_ONLINE_CODE = "item_online_code";
		String RECEIPT_NO = "receipt";
		String ORDER_NO = "order";
		String ORDER_NO_ORG = "order_org";
		String BILL_COPY = "bill_copy";
		String PAID_AMOUNT = "paid_amount";
		String PAID_TENDER_AMOUNT = "paid_tender_amount";
		String PAID_TYPE = "paid_type";
		String PAID_DISCOUNT = "paid_discount";
		String PAID_SUB_TOTAL = "paid_sub_total";
		String PAID_TAX_BEFORE = "paid_tax_before";
		String PAID_TAX1 = "paid_tax1";
		String PAID_TAX2 = "paid_tax2";
		String PAID_TOTAL = "paid_total";
		String PAID_ROUNDING = "paid_round";
		String PAID_TIP = "paid_tip";
		String PAID_LIST = "paid_list";
		String PAID_CATEGORY = "paid_category";
		String CASH_PAYMENTS = "cash_payments";
		String CANCEL = "cancel";
		String DISCOUNT = "discount";
		String BILL_TAX1 = "bill_tax1";
		String BILL_TAX2 = "bill_tax2";
		String BILL_TAX2_PROPERTY = "bill_tax2_property";
		String BILL_TAX_BEFORE_DISCOUNT = "bill_taxBefore";
		String BILL_DISCOUNT = "bill_discount";
		String REOPEN_USER_LIST = "reopen";

		String TAX1_NAME = "tax1_name";  // name of tax
		String TAX2_NAME = "tax2_name";
		String TAX_BEFORE_DISCOUNT_NAME = "taxBefore_name";
		String TAX1 = "tax1"; // percentage
		String TAX2 = "tax2";
		String TAX_BEFORE_DISCOUNT = "taxBefore";
		String PRICES_VALUE_BEFORE_DISCOUNT = "PRICES_VALUE_BEFORE_DISCOUNT";
		String DISCOUNT_NOTE = "discount_note";
		String CANCEL_NOTE = "cancel_note";
		String CREDIT = "credit";
		String MEMBERSHIP = "membership";
		String PAX = "pax"; // no of customers
		String TABLE_NO = "table";
		String USER = "user";
		String AGENT_CODE = "agent_code";
		String ONLINE_OBJECT = "online_object";
		String SPECIAL_NOTE = "special_note";
		String OTHERS = "other";
		String DELIVERY_NOTE = "delivery_note";
		String SEAT_NO = "seat";
		String VER_CODE = "ver";
		String COST_PRICE_TOTAL_VALUE = "cost_price_total_value";
		String MEMBER_ITEM = "member_item";
		String MEMBER_CAT = "member_cat";
		String MEMBER = "member";
		String MEMBER_ASCENTIS = "member_ascentis";
		String MEMBER_REWRDS_PER = "member_rewards_per";
		String MEMBER_REWRDS_NET = "member_rewards_net";
		String REDEEMPOINTS = "redeempoints";
		String ISSUEPOINTS = "issuepoints";
		String SHIFT = "shift";
		String PICKUP = "pickup";
		String DEVICE_NAME = "device_name";
		String DEVICE = "device";
		String ACTION = "action";
		String DEPARTMENT = "department";
		String DEPARTMENT_ID = "department_id";
		String TEMP_CREATED_TIME = "temp_created_time";
		String PAYMENT_TERMINAL = "payment_terminal";
		String ITEM_DISCOUNT_NOTE = "item_discount_note";
		String FIRETIME = "firetime";
		String UNIT_NAME = "unit_name";
		String UNIT_VALUE = "unit_value";
		String NAME = "name";
	}

	/**
	 * Needs the DishManager singleton to already hold a context, because the currency format and
	 * every tax and agent-code preference are read through it. Tax rates go through the setters,
	 * so they start from the saved preferences. Status starts as WAITING_CONFIRMATION, with an
	 * empty item map and no caches.
	 */
	public Order() {
		Context ctx = DishManager.getInstance().getContext();
		formatterCurrency = DishManager.getInstance().getCurrencyFormat(false);
		createTime = System.currentTimeMillis();
		orderNo = 0;
		tempOrderNo = 0;
		table = new TableInfo();
		fromTable = new TableInfo();
		noPax = 1;
		discount = 0.0;
		billCopy = 0;
		taxBeforeValue = 0.0;
		tax1Value = 0.0;
		tax2Value = 0.0;
		this.subTotalAmount = 0.0;
		this.taxBeforeAmount = 0.0;
		this.discountAmount = 0.0;
		this.tax1Amount = 0.0;
		this.tax2Amount = 0.0;
		this.totalAmount = 0.0;
		this.actualTotalAmount = 0.0;
		this.roundingAmount = 0.0;
		tip = 0.0;
		paidMode = new PaymentMode(this);
		paidCategory = -1;
		specialNote = "";
		agentCode = new ArrayList<String>();
		membership = "";
		credit = "";
		status = OrderDetail.STATUS.WAITING_CONFIRMATION;
		setTaxBefore(PrefManager.getTaxBeforeName(ctx), PrefManager.getTaxBeforePercentage(ctx));
		setTax1(PrefManager.getTax1Name(ctx), PrefManager.getTax1Percentage(ctx));
		setTax2(PrefManager.getTax2Name(ctx), PrefManager.getTax2Percentage(ctx), PrefManager.getTax2IncludeTaxBefore(ctx));
		label = OrderDetail.LABEL.NONE;
		hDishOrder = new ConcurrentHashMap<String, OrderDetail>();
		lCurOrderCache = null;
		lCurOrderCache2 = null;
		tag = null;
		dirty = false;
		printDirty = false;
		supportMutipleAgentCode = PrefManager.supportMultipleAgentCode(ctx);
		autoCombineItem = PrefManager.getAutoCombineItem(ctx);
	}

    PaymentSetting paymentSettingDefault;
    public PaymentSetting getPaymentSettingDefault() {
        return paymentSettingDefault;
    }

    public void setPaymentSettingDefault(PaymentSetting paymentSetting) {
        this.paymentSettingDefault = paymentSetting;
    }

    /**
     * canBillDiscount reads this setting first and only falls back to the paid mode's default
     * setting when it is null.
     */
    PaymentSetting paymentSetting;
    public PaymentSetting getPaymentSetting() {
        return paymentSetting;
    }

    public void setPaymentSetting(PaymentSetting paymentSetting) {
        this.paymentSetting = paymentSetting;
    }

    /**
     * Toggling does not clear lCurOrderCache, so getAll keeps returning its old order until
     * resetCache runs; SetMeal.getSortedChildren reads the flag directly each time.
     */
    boolean sortPromotion = false; // must set before getAll
    public boolean toggleSortPromotion() {
        getAllCache();
        return sortPromotion = !sortPromotion;
    }
    public boolean getSortPromotion() { return sortPromotion; }

    /**
     * scanPromo repoints this field to the surviving object when the referenced item is merged
     * into another one during auto-combine.
     */
    OrderDetail lastOrderDetail = null;
    public OrderDetail getLastOrderDetail() { return lastOrderDetail; }
    public void setLastOrderDetail(OrderDetail detail) { lastOrderDetail = detail; }

    DecimalFormat formatterCurrency = null;

    public DecimalFormat getFormatterCurrency() {
        return formatterCurrency;
    }

    boolean outdated = false;

    public boolean isOutdated() { return outdated; }
    public void setOutdated(boolean b) {
        // Setters like this one lock Order.class, a single monitor shared by every Order instance,
        // while the matching getters read without any lock.
        synchronized (Order.class) {
            outdated = b;
        }
    }

	boolean remote = false;

	public boolean isRemoteChange() { return remote; }
	public void setRemoteChange(boolean b) {
        synchronized (Order.class) {
            remote = b;
        }
	}

	/**
	 * Passed to PaymentCache as acceptCancelValue. When set, a reopened cancelled bill still gets
	 * its table tax configured, and reopened cancelled items are totalled as sales rather than as
	 * cancels.
	 */
	boolean displayCancelValue = false;

	int nextStatus = -1;

	public int getNextStatus() {
		return nextStatus;
	}

	public void setNextStatus(int retVal) {
        synchronized (Order.class) {
            nextStatus = retVal;
        }
	}
	
	public void setEnableDisplayCancelValue(boolean d) {
        synchronized (Order.class) {
            this.displayCancelValue = d;
        }
	}
	
	/**
	 * Returns the first non-empty user logged for the action, scanning items in getAll order;
	 * gives null for an empty order or when no item logged that action.
	 */
	public String getUser(String action) {
		// get the user who logged the action
		List<OrderDetail> items = getAll(false);
		for (OrderDetail detail : items) {
			if (detail == null) continue;
			String user = detail.getUsername(action);
			if (!TextUtils.isEmpty(user)) return user;
		}
		return null;
	}

	boolean supportMutipleAgentCode = false;
	
	public boolean isHasOrderDetail() {
		return !hDishOrder.isEmpty();
	}
	
	boolean memberUpdated = false;
	public boolean hasMemberUpdated() { return memberUpdated; }
	public void setMemberUpdated(boolean v) { 
	    synchronized (Order.class) {
	        memberUpdated = v; 
        }
	}
	
	/**
	 * Only the first item in getAll order is checked, so the answer follows the current sort; an
	 * empty order is never reported as cloud.
	 */
	public boolean isCloud() {
		List<OrderDetail> d = getAll(false);
		if (d == null || d.isEmpty()) return false;
		if (d.get(0).getId() == OrderDetail.CLOUD_READ_ONLY)
			return true;
		return false;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object o) {
		synchronized (Order.class) {
			tag = o;
		}
	}

	/**
	 * -1 means unset; update copies a partner status from an item only when the item's value is
	 * above -1.
	 */
	int statusPartner = -1;
	String statusPartnerMsg = null;
	public int getStatusPartner() { return statusPartner; }
	public String getStatusPartnerMsg() { 
		return statusPartnerMsg; 
	}
	public void setStatusPartner(int stat, String msg) { 
		statusPartner = stat; 
		statusPartnerMsg = msg;
	}
	
	/**
	 * Cancelled or zero-quantity items. getListAvailableOrders returns exactly the complement of
	 * this set, and both lists are sorted by order sequence.
	 */
	public List<OrderDetail> getListCancelOrders() {
        List<OrderDetail> listNew = new ArrayList<OrderDetail>();
        for (OrderDetail detail : hDishOrder.values()) {
            if (detail.getStatus() == OrderDetail.STATUS.CANCEL || detail.getQuantity() == 0)
                listNew.add(detail);
        }
        new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false).sortForOrder(listNew);
        return listNew;
    }
	
    public List<OrderDetail> getListAvailableOrders() {
        List<OrderDetail> listNew = new ArrayList<OrderDetail>();
        for (OrderDetail detail : hDishOrder.values()) {
            if (detail.getStatus() != OrderDetail.STATUS.CANCEL && detail.getQuantity() != 0)
                listNew.add(detail);
        }
        new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false).sortForOrder(listNew);
        return listNew;
    }
	
	
	/**
	 * Set true by resetCache and false at the end of scanPromo. When it is false, scanPromo skips
	 * its work unless forced or unless some item asks for a rescan.
	 */
	boolean updatePromo = false;
	/**
	 * When false, scanPromo adds each item's create time to its merge key, so items merge only
	 * when their create times also match.
	 */
	boolean autoCombineItem = true;
	long promoLastmodifiedTime = 0;
	long lastDirtyUpdateTime = 0;
	public void setUpdatePromo(boolean b) {
		updatePromo = b;
	}
	
	/**
	 * Opaque values. update pulls redeemReward, issuePoints and member up from incoming items,
	 * while setRedeemedReward and setIssuedPoints push their values down onto live items.
	 */
	Object redeemReward;
	Object redeemedReward;
	Object issuePoints;
	Object issuedPoints;
	Object member;

	public Object getRedeemReward() { synchronized (Order.class) { return redeemReward; } }
	public void setRedeemReward(Object m) { synchronized (Order.class) { redeemReward = m; }}
	public Object getRedeemedReward() { synchronized (Order.class) { return redeemedReward; } }

	/**
	 * Stores the value and copies it onto every non-cancelled item, both as an "others" entry and
	 * as the item's own redeem reward. Unlike the plain setter, it takes no Order.class lock.
	 */
	public void setRedeemedReward(Object m) { 
		redeemedReward = m; 
		List<OrderDetail> details = getAll(false);
		for (OrderDetail detail : details) {
			if (detail.getStatus() != OrderDetail.STATUS.CANCEL) {
				detail.setOthers(KEY.REDEEMPOINTS, m);
				detail.setRedeemReward(m);
			}
		}
	}
	public Object getIssuePoints() { synchronized (Order.class) { return issuePoints; } }
	public void setIssuePoints(Object m) { synchronized (Order.class) { issuePoints = m; }}
	public Object getIssuedPoints() { synchronized (Order.class) { return issuedPoints; } }
	/**
	 * Same push-down as setRedeemedReward, for issued points, written under the ISSUEPOINTS entry.
	 */
	public void setIssuedPoints(Object m) { 
		issuedPoints = m; 
		List<OrderDetail> details = getAll(false);
		for (OrderDetail detail : details) {
			if (detail.getStatus() != OrderDetail.STATUS.CANCEL) {
				detail.setOthers(KEY.ISSUEPOINTS, m);
				detail.setIssuePoints(m);
			}
		}
	}
	public Object getMember() { synchronized (Order.class) { return member; } }
	public void setMember(Object m) { synchronized (Order.class) { member = m; }}
	
	/**
	 * Terminal transaction records. The list stays null until the first addPaymentTerminal, or
	 * until update loads it from an item's stored JSON.
	 */
	List<TerminalPaymentData> paymentTerminal;
	
	public List<TerminalPaymentData> getPaymentTerminal() { return paymentTerminal; }
	public void setPaymentTerminal(List<TerminalPaymentData> m) { synchronized (Order.class) { paymentTerminal = m; }}
	/**
	 * Creates the list on first use, so callers can add records without checking for null.
	 */
	public void addPaymentTerminal(TerminalPaymentData m) { 
	    synchronized (Order.class) {
            if (paymentTerminal == null) {
                paymentTerminal = new ArrayList<TerminalPaymentData>();
            }
            paymentTerminal.add(m);
        }
    }
	
	/**
	 * Returns the first payment whose setting names a terminal provider with no matching terminal
	 * record. The provider is the text before "#", lowercased and trimmed. Returns null when every
	 * such provider is matched, when no payment uses a terminal, or on any error.
	 */
	public PaymentDetail fullFillPayment() {
        synchronized (Order.class) {
            PaymentMode paid = getPaidMode();
            if (paid != null) {
				List<TerminalPaymentData> terminals = getPaymentTerminal();
				for (PaymentDetail detail : paid.getList()) {
					try {
						String paymentTerminal = detail.getType().getPaymentSetting().getPaymentTerminal(); // may throw null pointer
						if (!TextUtils.isEmpty(paymentTerminal)) {
							paymentTerminal = paymentTerminal.toLowerCase();
							// For a setting such as "ABC#12" this yields "abc". Each record's
							// provider below gets the same prefix, trim and lowercase treatment,
							// so the two sides compare equally.
							String[] provider = paymentTerminal.split("#");
							if (provider.length > 0) paymentTerminal = provider[0].trim();
						}
						else
							paymentTerminal = null;

						if (!TextUtils.isEmpty(paymentTerminal)) {
							if (terminals == null) {
								return detail; // no terminal transaction recorded yet
							}
							// try to find 
							boolean found = false;
							for (TerminalPaymentData data : terminals) {
								String[] provider = data.getProvider().split("#");
								if (provider.length > 0 && paymentTerminal.compareTo(provider[0].trim().toLowerCase()) == 0) {
									found = true;
									break;
								}
							}
							// A matched payment moves on to the next terminal payment in the
							// list.
							if (!found) return detail;  // found a provider with no transaction
							else continue;			// provider with matched transaction
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			}
			return null;
        }
	}
	
	/**
	 * Rebuilds the item map under fresh keys and restarts createTime, which is refreshed even when
	 * the map is empty. Keys embed orderNo, so after setReceiptNo changes the number, stored keys
	 * no longer match generateKey. Passing true recomputes every key; false regenerates only the
	 * empty ones.
	 */
	public void resetExistingOrder(boolean forceRecalKey) {
        synchronized (Order.class) {
            createTime = System.currentTimeMillis();
            if (hDishOrder != null && !hDishOrder.isEmpty()) {
                Collection<OrderDetail> values = hDishOrder.values();
                // A new map is filled instead of re-keying in place, so the loop over the old
                // values never sees its own puts.
                hDishOrder = new ConcurrentHashMap<String, OrderDetail>();
                for (OrderDetail detail : values) {
                    String key = detail.getKey();
                    if (forceRecalKey || TextUtils.isEmpty(key)) {
                        // regenerate key
                        String comment = detail.getComment(false, false);
                        if (comment == null)
                            comment = "";
                        if (detail.getDishName() != null) {
                            comment += detail.getDishName();
                        }
                        key = generateKey(detail.getDishId(), detail.getPriceName() + comment, detail.getOriginalPriceVal(null),
                                detail.getCreateTime(), detail.getGlobalId(), detail.getCategoryMaster());
                        detail.setKey(key);
                    }
                    // Two details that produce the same key collapse into one entry; whichever is
                    // put last wins.
                    hDishOrder.put(key, detail);
                }
                resetCache();
            }
        }
	}

	/**
	 * Moves one detail to a key recomputed from its current fields, for example after its comment
	 * or price changed. The old entry is removed first, so no stale key keeps pointing at the
	 * detail.
	 */
	public void updateKey(OrderDetail detail) {
	    // remove old key
        String key = detail.getKey();
        if (key != null) {
            hDishOrder.remove(key);
        }

		String comment = detail.getComment(false, false);
		String name = "";
		if (comment == null) comment = "";
        if (detail.getDishName() != null) {
            name = comment + detail.getDishName();
        }
		else {
		    name = comment;
        }

        // Worked key: dish 12, price name "Large", empty comment and dish name "Tea" give price
        // part "LargeTea". With original price 8.5, create time 1000, global id 0, order number 0
        // and no category, the key is "8.5-LargeTea-12-1000-0-0-".
        key = generateKey(detail.getDishId(), detail.getPriceName() + name, detail.getOriginalPriceVal(null),
            detail.getCreateTime(), detail.getGlobalId(), detail.getCategoryMaster());
        detail.setKey(key);
        hDishOrder.put(key, detail);
    }
	
	/**
	 * Replaces the map with exactly the given details, so any detail left out of the list is
	 * dropped; scanPromo relies on this after merging. Missing keys are built from the price name
	 * alone, without comment or dish name. A null or empty list leaves the map and caches
	 * untouched.
	 */
	public void resetExistingOrder(List<OrderDetail> listDetail) {
        synchronized (Order.class) {
            createTime = System.currentTimeMillis();
            if (listDetail != null && !listDetail.isEmpty()) {
                hDishOrder = new ConcurrentHashMap<String, OrderDetail>();
                for (OrderDetail detail : listDetail) {
                    String key = detail.getKey();
                    if (TextUtils.isEmpty(key)) {
                        // regenerate key
                        key = generateKey(detail.getDishId(), detail.getPriceName(), detail.getOriginalPriceVal(null),
                                detail.getCreateTime(), detail.getGlobalId(), detail.getCategoryMaster());
                        detail.setKey(key);
                    }
                    hDishOrder.put(key, detail);
                }
                resetCache();
            }
        }
	}

	/**
	 * A null or empty value is stored as "", so the getter returns "" rather than null after any
	 * set; setCredit, setDiscountNote and setCancelNote normalise the same way.
	 */
	public void setMembership(String m) { 
        synchronized (Order.class) {
            if (TextUtils.isEmpty(m))
                membership = "";
            else
                membership = m;
        }
	};
	
	public String getMembership() { return membership; };

	public void setCredit(String c) { 
        synchronized (Order.class) {
            if (TextUtils.isEmpty(c))
                credit = "";
            else
                credit = c;
        }
	};

	/**
	 * Applies a payment setting's switches. A disabled tax gets rate 0 but keeps its name; any
	 * other status reloads both name and rate from preferences. Discount statuses other than
	 * DISABLE and ENABLE_FIXED leave the current discount untouched.
	 */
	public void setPayment(Context ctx, PaymentSetting payment) {
        synchronized (Order.class) {
            // status 0: disabled, 3: discount follows the payment setting
            if (payment.getDiscountStatus() == PaymentSetting.DISABLE) {
                setDiscount(0);
            } else if (payment.getDiscountStatus() == PaymentSetting.ENABLE_FIXED) {
                setDiscount(payment.getDiscountPer());
            }

            if (payment.getTaxBeforeStatus() == PaymentSetting.DISABLE) {
                setTaxBefore(0);
            } else {
                setTaxBefore(PrefManager.getTaxBeforeName(ctx), PrefManager.getTaxBeforePercentage(ctx));
            }

            if (payment.getTax1Status() == PaymentSetting.DISABLE) {
                setTax1(0);
            } else {
                setTax1(PrefManager.getTax1Name(ctx), PrefManager.getTax1Percentage(ctx));
            }

            if (payment.getTax2Status() == PaymentSetting.DISABLE) {
                setTax2(0);
            } else {
                setTax2(PrefManager.getTax2Name(ctx), PrefManager.getTax2Percentage(ctx), PrefManager.getTax2IncludeTaxBefore(ctx));
            }
        }
	}

	public String getCredit() { return credit; };

	/**
	 * A null list ignores the call, and an empty code clears the list. A code already present is
	 * ignored; otherwise acceptDup appends it, while false replaces the whole list. Example: list
	 * [A]; setting B with true gives [A, B], with false gives [B].
	 */
	public void setAgentCode(String code, boolean acceptDup) {
        synchronized (Order.class) {
            if (agentCode == null)
                return;
            if (TextUtils.isEmpty(code)) {
                agentCode.clear();
                return;
            }
            for (String c : agentCode) {
                if (code.compareTo(c) == 0) {
                    return;
                }
            }
            if (acceptDup) {
                agentCode.add(code);
                return;
            } else {
                agentCode.clear();
                agentCode.add(code);
            }
        }
	};

	/**
	 * Joins the codes with ", ", so [A, B] gives "A, B". An empty or null list gives "", which
	 * lets getQueue call startsWith on the result without a null check.
	 */
	public String getAgentCode() {
	    if (!(agentCode == null || agentCode.isEmpty())) {
            String str = agentCode.get(0);
            for (int i = 1; i < agentCode.size(); i++) {
                str += ", " + agentCode.get(i);
            }
            return str;
        }
        return "";
	};
	
	public boolean isMultipleAgentCode() {
		if (agentCode == null) return false;
		return (agentCode.size()>1);
	}

	/**
	 * With isAppend the text goes through appendSpecialNote; otherwise it replaces the note, and
	 * null or empty becomes "".
	 */
	public void setSpecialNote(String specialNote, boolean isAppend) {
        synchronized (Order.class) {
            if (isAppend) {
                appendSpecialNote(specialNote);
                return;
            }
            if (TextUtils.isEmpty(specialNote))
                this.specialNote = "";
            else
                this.specialNote = specialNote;
        }
	};
	
	/**
	 * Joins with a newline, so "a" then "b" gives "a\nb". An empty current note is replaced
	 * outright rather than getting a leading newline.
	 */
	private void appendSpecialNote(String specialNote) {
        synchronized (Order.class) {
            if (TextUtils.isEmpty(this.specialNote))
                this.specialNote = specialNote;
            else
                this.specialNote += "\n" + specialNote;
        }
	}

	String onlineObjectId = null;
	
	public String getOnlineObject() { return onlineObjectId; }
	
	public void setOnlineObject(String objectId) { onlineObjectId = objectId; }

	public String getSpecialNote() { return specialNote; };

	public void setDiscountNote(String s) {
        synchronized (Order.class) {
            if (TextUtils.isEmpty(s))
                discountNote = "";
            else
                discountNote = s;
        }
	};

	public void setCancelNote(String s) {
        synchronized (Order.class) {
            if (TextUtils.isEmpty(s))
                cancelNote = "";
            else
                cancelNote = s;
        }
	};

	String deliveryNote;
	
	public String getDiscountNote() { return discountNote; };

	/**
	 * Falls back to the preference's default discount name when no note is set; the field itself
	 * is left unchanged.
	 */
	public String getDiscountNote(Context ctx) {
		String note = discountNote;
		if (TextUtils.isEmpty(note)) {
            note = PrefManager.getDiscountDefaultName(ctx);
        }
        return note;
	};

	public String getDeliveryNote() { return deliveryNote; };

	public void setDeliveryNote(String s) {
		deliveryNote = s;
	}

	public String getCancelNote() { return cancelNote; };

	public int getPrintBillCount() { return billCopy; }
	public void setPrintBillCount(int copy) {
        synchronized (Order.class) {
            billCopy = copy;
        }
    }

	/**
	 * A null argument is replaced by an empty PaymentMode, so getPaidMode never returns null. The
	 * mode is rebound with setOrder; passing another order's mode, as duplicate does, shares that
	 * same object and binds it to this order.
	 */
	public void setPaidMode(PaymentMode payment) {
        synchronized (Order.class) {
            if (payment == null) {
                payment = new PaymentMode(this);
            }
            paidMode = payment;
            paidMode.setOrder(this);
        }
	}

	public PaymentMode getPaidMode() {
		return paidMode;
	}
	
	public double getPaidTip() {
		return tip;
	}

	public void setPaidTip(double amt) {
        synchronized (Order.class) {
            tip = amt;
        }
    }
	
	/**
	 * Example with 50 paid and a total of 45: paid=true returns 50; paid=false returns 45, because
	 * the total is not above the amount paid. With 30 paid and a total of 45, either flag returns
	 * 30. The printed actual total is used when it is non-zero, otherwise the computed total.
	 */
	public double getCollectedAmount(boolean paid) {
		double amt = 0.0;
		double tot = 0.0;
		if (paidMode != null && paidMode.getPaidAmount(false) != 0.0) {
			amt = paidMode.getPaidAmount(false);
		}
		
		if (amt > 0.0 && paid) return amt;
		
		if (getPrintedActualTotal() == 0.0)
			tot = getTotalAmount();
		else
			tot = getPrintedActualTotal();
		
		if (amt != 0.0 ) {
			if (tot > amt) {
				return amt;
			}
		}
		
		return tot;
	}
	
	/**
	 * Starts from the printed actual total, or from the rounded printed total when that is 0. A
	 * positive paid amount replaces it when not larger. Example: actual 0, printed 45.004 rounded
	 * to 45.00, paid 40 gives 40.
	 */
	public double getCollectedAmount() {
		double collectedAmount;
		double totalAmount;
		double paidAmount;
		DishManager dm = DishManager.getInstance();

		totalAmount = getPrintedTotal();
		if (getPrintedActualTotal() == 0.0)
			collectedAmount = dm.getPriceFormatted(formatterCurrency, totalAmount);
		else
			collectedAmount = getPrintedActualTotal();
		
		if (getPaidMode() != null && getPaidMode().getPaidAmount(false) > 0.0) {
			paidAmount = dm.getPriceFormatted(formatterCurrency, getPaidMode().getPaidAmount(false));
			if (!(paidAmount > collectedAmount))
				collectedAmount = paidAmount;
		}
		return collectedAmount;
	}
	
	/**
	 * Paid side is the printed actual total, lowered to the recorded payment when that is non-zero
	 * and not larger; the result is the paid side minus the printed total, rounded. Example:
	 * actual 50, paid 40, printed total 45 gives -5.
	 */
	public double getDifferentInPayment() {
		double difference = 0.0;
		double paidAmount = getPrintedActualTotal();
    	if (paidMode != null && paidMode.getPaidAmount(false) != 0.0) {
    		double amt = paidMode.getPaidAmount(false);
    		if (!(amt > paidAmount) && amt != 0.0) {
    			paidAmount = amt;
    		}
    	}
    
    	double totalAmount = getPrintedTotal();
    	
    	DishManager dm = DishManager.getInstance();
    	difference = paidAmount - totalAmount;
    	difference = dm.getPriceFormatted(formatterCurrency, difference);
    	
    	return difference;
	}

	/**
	 * Locks the instance, unlike the Order.class setters. The cache is cleared only when the value
	 * changes, so setting the same discount again keeps the cached totals.
	 */
	public synchronized void setDiscount(double discount) {
		if (this.discount != discount) {

			resetCache();
			this.discount = discount;
		}
	}

	public double getDiscount() {
		return this.discount;
	}

	public synchronized void setTaxBefore(double taxBefore) {
		if (taxBefore != this.taxBeforeValue) {
			resetCache();
			this.taxBeforeValue = taxBefore;
		}
	}
	
	/**
	 * Null-safe equality: two nulls are equal, a null and a non-null differ, and otherwise
	 * compareTo decides.
	 */
	boolean compareString(String s1, String s2) {
		if (s1 == null && s2 == null) return true;
        if (s1 == null && s2 != null) return false;
        if (s1 != null && s2 == null) return false;
		if (s1.compareTo(s2) == 0) return true;
		return false;
	}

	/**
	 * A name change alone clears the cache; the rate then goes through setTaxBefore(double), which
	 * clears it again only if the rate also changed.
	 */
	public synchronized void setTaxBefore(String name, double taxBefore) {
		if (!compareString(name, taxBeforeName)) {
			taxBeforeName = name;
			resetCache();
		}
		setTaxBefore(taxBefore);
	}

	/**
	 * With signed false the magnitude is returned, so a stored -5 reads as 5; true returns -5 as
	 * stored.
	 */
	public double getTaxBefore(boolean signed) {
		if (signed) return this.taxBeforeValue;
		if (this.taxBeforeValue < 0) return -this.taxBeforeValue;
		return this.taxBeforeValue;
	}

	public String getTaxBeforeName() {
		return this.taxBeforeName;
	}

	public synchronized void setTax1(double tax1) {
		if (this.tax1Value != tax1) {
			this.tax1Value = tax1;
			resetCache();
		}
	}

	public synchronized void setTax1(String name, double tax1) {
		if (!compareString(name, tax1Name)) {
			tax1Name = name;
			resetCache();
		}
		setTax1(tax1);
	}

	public double getTax1() {
		return this.tax1Value;
	}

	public String getTax1Name() {
		return this.tax1Name;
	}

	public synchronized void setTax2(double tax2) {
		if (this.tax2Value != tax2) {
			this.tax2Value = tax2;
			resetCache();
		}
	}

	/**
	 * The flag is stored through setTax2BeforeTax, which does not clear the cache, so changing
	 * only that flag leaves cached totals in place until something else resets them.
	 */
	public synchronized void setTax2(String name, double tax2, boolean isTax2AfterTax1) {
		if (!compareString(name, tax2Name)) {
			tax2Name = name;
			resetCache();
		}
		setTax2(tax2);
		setTax2BeforeTax(isTax2AfterTax1);
	}

	public double getTax2() {
		return this.tax2Value;
	}

	public synchronized void setTax2BeforeTax(boolean isTax2IncBeforeTax) {
		this.tax2IncBeforeTax = isTax2IncBeforeTax;
	}

	public boolean getTax2BeforeTax() {
		return this.tax2IncBeforeTax;
	}

	public String getTax2Name() {
		return this.tax2Name;
	}

	/**
	 * Returns orderNo, which also goes into every key; tempOrderNo is kept separately and is not
	 * part of keys.
	 */
	public long getReceiptNo() {
		return this.orderNo;
	}
	public long getTempReceiptNo() { return tempOrderNo; }
	public void setTempReceiptNo(long l) { tempOrderNo = l; }

	/**
	 * Uses the table note as the queue text when the table number contains TABLE_FOR_BOTTY or
	 * TABLE_FOR_QR, or the joined agent codes start with one of the listed prefixes, and the note
	 * is non-empty. Otherwise DishManager formats the receipt number.
	 */
	public String getQueue(DishManager dm) {

        TableInfo t = getTable();
        if (t != null && (t.getTableNo().contains(TABLE_FOR_BOTTY) || t.getTableNo().contains(TABLE_FOR_QR)
                    || getAgentCode().startsWith("grabfood") || getAgentCode().startsWith("foodpanda") || getAgentCode().startsWith("web") || getAgentCode().startsWith("gpay"))
                && !TextUtils.isEmpty(t.getTableNote()))
            return t.getTableNote();

		return dm.formatQueueNo(getReceiptNo());
	}
	
	
	
	/**
	 * Prefixes by table source: "s", "f" and "i" give "S: ", "F: " and "I: " plus the content. A
	 * table with content gives "T: " with the table number and note joined by "/", using the queue
	 * text when there is no note; anything else gives "Q: " plus the queue. Example: table "5", no
	 * note, queue "012" prints "T: 5/012".
	 */
	public String getTablePrint(DishManager dm) {
		String src = null;
		String ret = null;
		
		if (getTable().getSource().compareTo("s") == 0) {
			src = "S: " + getTable().getContent();  // use sms for display order
		}
		else if (getTable().getSource().compareTo("f") == 0) {
			src = "F: " + getTable().getContent();  // use facebook for display order
		}
		else if (getTable().getSource().compareTo("i") == 0) {
			src = "I: " + getTable().getContent();  // use ip for display order
		}
		else if (!TextUtils.isEmpty(getTable().getContent())) {
			String note = getTable().getTableNote();
			if (TextUtils.isEmpty(note)) {
				note = getQueue(dm);
			}
			String tableNo = getTable().getTableNo();
			if (!TextUtils.isEmpty(tableNo)) {
				// table exist, display table no and queue no side by side
				note = tableNo + "/" + note;
			}
			src = "T: " + note;
		}
		else {
			String note = getQueue(dm);
			src = "Q: " + note;
		}
		
		if (src != null) {
			ret = src;
		}
		
		return ret;
	}

	public TableInfo getTable() {
		return this.table;
	}

	public TableInfo getFromTable() {
		return this.fromTable;
	}

	public synchronized void setLabel(int l) {
		if (label != l) {

			resetCache();
			label = l;
		}
	}

	public int getLabel() {
		return this.label;
	}

	/**
	 * When nothing has been paid yet, records the whole bill as one default-payment entry, using
	 * the printed actual total if set, else the printed total. Because setPrintedActualTotal
	 * overwrites the rounding with the same amount, the earlier rounding is read first and written
	 * back afterwards. The order then moves to PAID.
	 */
	public synchronized void paid(DishManager dm) {
		if (getPaidMode() == null || getPaidMode().getPaidAmount(false)==(double)0) {
			double rounding = getPaidRounding();
			PaymentMode tmp = new PaymentMode(this);
			if (getPrintedActualTotal() != 0) {
				tmp.add(PaymentSetting.getDefault().getName(true), getPrintedActualTotal(), getPrintedActualTotal());
			} else {
				tmp.add(PaymentSetting.getDefault().getName(true), getPrintedTotal(), getPrintedTotal());
			}
			setPaidMode(tmp);
			setPrintedActualTotal(tmp.getPaidAmount(false));
			setPaidRounding(rounding);
		}
		updateOrderStatus(dm, OrderDetail.STATUS.PAID, "PAID");
	}

	/**
	 * Freezes the computed amounts, rounded by the currency format, into the printed fields. It
	 * then pushes status, actor log, notes, agent code, discount, taxes, tip and payment onto each
	 * non-cancelled item, and returns DishManager's save result. The amounts are read before
	 * setDirty(true), which clears the payment cache.
	 */
	public synchronized boolean updateOrderStatus(final DishManager dm, int status, String action) {
		List<OrderDetail> lChangeOrders = getAll(false);
		JSONObject p = PrefManager.getActorInfo(dm.getContext());
		
		// Reassigning the current mode rebinds it to this order and turns a null into an empty
		// mode before it is copied onto items.
		setPaidMode(paidMode);
		
		setPrintedSubTotal(dm.getPriceFormatted(formatterCurrency, getSubTotalAmount()));
		setPrintedDiscount(dm.getPriceFormatted(formatterCurrency, getDiscountAmount()));
		setPrintedTaxBefore(dm.getPriceFormatted(formatterCurrency, getTaxBeforeDiscountAmount(false)));
		setPrintedTax1(dm.getPriceFormatted(formatterCurrency, getTax1Amount()));
		setPrintedTax2(dm.getPriceFormatted(formatterCurrency, getTax2Amount()));
        setPrintedTotal(dm.getPriceFormatted(formatterCurrency, getTotalAmount()));
        // Rounds the existing actual total in place instead of recomputing it from the items.
        setPrintedActualTotal(dm.getPriceFormatted(formatterCurrency, getPrintedActualTotal()));
		setDirty(true);


		DishManager.eventInfo("OrderManager", "Update Order (" + orderNo + ") Status to " + action);

		for (OrderDetail detail: lChangeOrders) {
            if (detail.getStatus() != OrderDetail.STATUS.CANCEL) {
                dm.getUI().setOrderStatus(detail, status);
                if (p != null) {
                    detail.logAction(action, p);
                }
                detail.setOthers(KEY.DISCOUNT_NOTE, getDiscountNote());
                if (!TextUtils.isEmpty(getCancelNote()))
                    detail.setCancelNote(getCancelNote());
                detail.setOthers(KEY.SPECIAL_NOTE, getSpecialNote());
                detail.setOthers(KEY.AGENT_CODE, getAgentCode());
                detail.setDiscount(getDiscount(), true);
                detail.setBillTaxBefore(getTaxBeforeName(), getTaxBefore(true));
                detail.setTax1(getTax1Name(), getTax1());
                detail.setTax2(getTax2Name(), getTax2(), getTax2BeforeTax());

                detail.setPaidTip(getPaidTip());
                detail.setPaidMode(paidMode);
                detail.setDirty(true);
            }
		}
		if (PrefManager.isDebug()) {
			DishManager.eventInfo("OrderManager", "updateOrderStatus (" + action + "): " + PrintJob.getReceiptString(DishManager.getInstance(), this));
		}

		return dm.saveOrder(this, false);
	}

	/**
	 * An empty order is never dirty, even with the flag set. Otherwise any dirty item promotes the
	 * order flag through setDirty(true), which also clears the caches.
	 */
	public boolean getDirty() {
		if (hDishOrder.isEmpty()) return false;
		if (dirty) return dirty;
		
		// double check the dropped record
		Collection<OrderDetail> itemList = hDishOrder.values();
		for (OrderDetail item : itemList) {
			if (item.isDirty()) {
				setDirty(true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks only at saved items (global id above 0) not past WAITING_COOKING whose hold-fire value
	 * is 1. With the preference nonzero they get value 2 and fire time now, and a positive status
	 * is reset through the UI to -1. With the preference at 0 they get 0 and no fire time. Returns
	 * whether any item was moved to 2.
	 */
	public boolean autoSaveFire(final DishManager dm) {
		boolean fire = false;
		long curTime = System.currentTimeMillis();

		int status = PrefManager.getDefaultHoldFireStatus(dm.getContext());
		final boolean defaultHoldFireStatus = (status == 0 ? false : true);

		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (detail.getGlobalId() <= 0) continue;
			if (detail.getStatus() > OrderDetail.STATUS.WAITING_COOKING) continue;
			if (detail.getHoldFire() == 1) {
				if (defaultHoldFireStatus) {
					detail.setHoldFire(2);
					if (detail.getStatus() > 0) {
						dm.getUI().setOrderStatus(detail, -1);
					}
					detail.setFireTime(curTime);
					detail.setDirty(false);
					fire = true;
				} else {
					detail.setHoldFire(0);
					detail.setFireTime(0);
				}
			}
		}

		return fire;
	}

    /**
     * Touches only unsaved items (global id 0 or below): hold-fire goes to 4, fire time to 0, and
     * setDirty(false) is applied. Returns true when at least one item was changed.
     */
    public boolean resetHoldFireStatus(final DishManager dm) {
        boolean update = false;


        Collection<OrderDetail> details = hDishOrder.values();
        for (OrderDetail detail : details) {
            if (detail.getGlobalId() > 0) continue;
            detail.setHoldFire(4);
            detail.setFireTime(0);
            detail.setDirty(false);
            update = true;
        }

        return update;
    }

	/**
	 * Does nothing when no payment entry exists. Otherwise it clears the actual total (and,
	 * through it, the rounding), replaces the mode with an empty one and marks the order dirty.
	 */
	public void resetPayment() {
	    if (getPaidMode() == null || getPaidMode().getList() == null || getPaidMode().getList().isEmpty())
	        return;
		resetCache();
		setPrintedActualTotal(0.0);
		setPaidMode(null);
		setDirty(true);
	}

	/**
	 * true clears all caches; false clears the print flag and restamps createTime. Because
	 * findOrderDetail uses createTime as the default item time, items added after a save get new
	 * keys instead of merging with saved ones.
	 */
	public void setDirty(boolean d) {
		dirty = d;
		if (d)
			resetCache();
		else
			setPrintDirty(false);
		if (!d) {
			createTime = System.currentTimeMillis();
		}
	}
	
	public void setPrintDirty(boolean d) {
		printDirty = d;
	}
	
	public boolean getPrintDirty() {
		if (printDirty) return true;
		return false;
	}

	public void setReceiptNo(long receipt) {
		this.orderNo = receipt;
	}
	
	public int getNoPax() {
		return this.noPax;
	}
	
	public void setNoPax(int pax) {
		this.noPax = pax;
	}

    /**
     * Returns items sorted by order sequence, after renumbering new items so they cluster at the
     * newest create time. The result is cached in lCurOrderCache2 and reused until resetCache
     * unless refresh is true. This method writes new create times and parent ids onto the items
     * themselves.
     */
    public List<OrderDetail> getAllWithNewOrderSorting(boolean refresh) {
        try {
            if (!refresh && lCurOrderCache2 != null)
                return cloneListOrderDetail(lCurOrderCache2);  // return the clones of cache instead of original copy

            List<OrderDetail> tmplist = getAll(true);
            long largestTime = -1;
            int status = DishManager.getInstance() != null? PrefManager.getDefaultHoldFireStatus(DishManager.getInstance().getContext()) : -1;
            final boolean defaultHoldFireStatus = (status == 0 ? false : true);
            // existing order
            int count = 0;
            for (OrderDetail detail : tmplist) {
                // Saved items (global id above 0) keep their times; only new items are counted and
                // renumbered. When the hold-fire default is off, a hold-fire value of 1 on a new
                // item is cleared to 0.
                if (detail.getGlobalId() > 0) continue;
                if (!defaultHoldFireStatus) {
                    if (detail.getHoldFire() == 1)
                        detail.setHoldFire(0);
                }
                if (largestTime < 0 || detail.getCreateTime() > largestTime) {
                    largestTime = detail.getCreateTime();
                }
                count++;
            }

            // Renumbering needs at least two new items. Example: new items created at 100, 105 and
            // 103 are first all set to 105, re-read in sorted order, then given 105, 104 and 103,
            // so they stay grouped at the newest time with distinct values.
            if (largestTime > 0 && count > 1) {
                for (OrderDetail detail : tmplist) {
                    if (detail.getGlobalId() > 0) continue;
                    detail.setCreateTime(largestTime);
                    if (detail.getParentGlobalId() > 0) {
                        // parent setting
                        if (detail.getParentGlobalId() == 0) {
                            detail.setParentGlobalId(largestTime);
                        }
                    }
                }
                resetCache();  // must reset the cache as previously we forcing to use getAll
                tmplist = getAll(true);
                long currentParentId = 0;
                long currentParentNewId = 0;
                for (OrderDetail detail : tmplist) {
                    if (detail.getGlobalId() > 0) continue;
                    // An item with parent id 0 starts a set. Later children whose parent id equals
                    // that item's current create time are pointed at the time the parent receives
                    // in this same pass.
                    if (detail.getParentGlobalId() == 0) {
                        currentParentId = detail.getCreateTime();
                        currentParentNewId = largestTime;
                    } else {
                        if (detail.getParentGlobalId() == currentParentId) {
                            detail.setParentGlobalId(currentParentNewId);
                        }
                    }
                    Log.d("###OLD####", detail.getDishName() + " (" + detail.getCreateTime() + ")");
                    detail.setCreateTime(largestTime);
                    Log.d("###NEW####", detail.getDishName() + " (" + detail.getCreateTime() + ")");
                    largestTime--;
                }
            }
            // Kept apart from lCurOrderCache and sorted by order sequence; resetCache clears both
            // lists together.
            lCurOrderCache2 = tmplist;
            new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, true)
                    .sortForOrder(lCurOrderCache2);
            return cloneListOrderDetail(lCurOrderCache2);
        } catch (Exception e) {
			// In debug builds the failure is logged to Crashlytics with its first two stack frames
			// and rethrown; in other builds callers get an empty list instead.
			if (PrefManager.isDebug()) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				if (crashlytics != null) {
					crashlytics.log("getAll has encountered " + e.getClass().toString() +":" + e.getMessage());
					crashlytics.log(e.getStackTrace()[0].toString());
					crashlytics.log(e.getStackTrace()[1].toString());
				}
				throw e;
			} else {
				return new ArrayList<OrderDetail>();
			}
        }
    }

    /**
     * Copies only the list. The result holds the same OrderDetail objects, so changes made to an
     * item are visible through the cache; only adding, removing or reordering entries in the
     * result leaves the cache alone. A null input gives an empty list.
     */
    public synchronized List<OrderDetail> cloneListOrderDetail(List<OrderDetail> listOrderDetail) {
        try {
			if (listOrderDetail != null) {
				List<OrderDetail> newList = new ArrayList<OrderDetail>();
				for (OrderDetail detail: listOrderDetail) {
					newList.add(detail);
				}
				return newList;
			} else {
				return new ArrayList<OrderDetail>();
			}
        } catch (Exception e) {
			Log.d("OrderManager", "cloneListOrderDetail has encountered " + e.getClass().toString() + ": " + e.getMessage());
        }
		return listOrderDetail;
    }

    /**
     * Returns true when the order's payment setting, or when that is null the paid mode's default
     * setting, has a template containing the entertainment marker. Otherwise a single item whose
     * dish or price name contains "[ND]" returns false; any other list, including several items,
     * returns true.
     */
    public boolean canBillDiscount(List<OrderDetail> items, Order order) {
		if (order != null) {
			PaymentSetting paymentSetting = order.getPaymentSetting();
			if (paymentSetting != null) {
				if (paymentSetting.getTemplate().contains("100% Bill Discount(Entertainment)")) {
					return true;
				}
			} else {
				PaymentMode paymentMode = getPaidMode();
				paymentSetting = paymentMode.getDefaultPaymentSetting();
				if (paymentSetting != null) {
					if (paymentSetting.getTemplate().contains("100% Bill Discount(Entertainment)")) {
						return true;
					}
				}
			}
		}

        if (items.size() == 1) {
            OrderDetail detail = items.get(0);
            String priceName = detail.getPriceName();
            String itemName = detail.getDishName();

            if (!TextUtils.isEmpty(itemName) && itemName.contains("[ND]")) return false;
            if (!TextUtils.isEmpty(priceName) && priceName.contains("[ND]")) return false;

            return true;
        }
        return true;
    }

    /**
     * False as soon as any item's dish name or price name contains "[ND]"; an empty list allows
     * discount.
     */
    public boolean canItemDiscount(List<OrderDetail> items, Order order) {
        for (OrderDetail detail : items) {
            String priceName = detail.getPriceName();
            String itemName = detail.getDishName();

            if (!TextUtils.isEmpty(itemName) && itemName.contains("[ND]")) return false;
            if (!TextUtils.isEmpty(priceName) && priceName.contains("[ND]")) return false;
        }

        return true;
    }

    /**
     * Returns the cached list itself, not a copy, and null when no cache has been built since the
     * last resetCache.
     */
    public List<OrderDetail> getAllCache() {
        return lCurOrderCache;
    }

    /**
     * Same items as getAll, minus the virtual discount-by-value lines.
     */
    public List<OrderDetail> getAllWithoutDiscountByValueItem(boolean refresh) {
        List<OrderDetail> concat = new ArrayList<OrderDetail>();
        List<OrderDetail> tmplist = getAll(refresh);
        for (OrderDetail detail: tmplist) {
            if (detail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
                continue;
            concat.add(detail);
        }
        return concat;
    }

	/**
	 * refresh only appears in the debug log: a built cache is always returned as is, so callers
	 * must run resetCache to force a rebuild.
	 */
	public synchronized List<OrderDetail> getAll(boolean refresh) {
        try {
            if (lCurOrderCache != null) {
				if (PrefManager.isDebug()) Log.d("OrderManager", "getAll from CACHE for "+getReceiptNo()+":"+refresh);
                return cloneListOrderDetail(lCurOrderCache);  // return the clones of cache instead of original copy
            }
			if (PrefManager.isDebug()) Log.d("OrderManager", "getAll from NON CACHE for "+getReceiptNo()+":"+refresh);
            List<OrderDetail> tmplist = new ArrayList<OrderDetail>(hDishOrder.values());

            boolean sorting = false;
            int arrangement = PrefManager.getOrderArrangement(DishManager.getInstance().getContext());
            sorting = (arrangement == 0);

            // With any arrangement other than 0, the list is sorted by dish sequence and returned
            // without caching, so every call rebuilds it from the map.
            if (!sorting) {
                new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false)
                        .sortForOrder(tmplist);
                return tmplist;
            }

            // The cache is assigned before sorting, but both names refer to the same list, so the
            // cache ends up in sorted order.
            lCurOrderCache = tmplist;

			// Promotion order when sortPromotion is on; otherwise creation date with the newest
			// first.
			if (sortPromotion) {
				new OrderDetailSort(OrderDetailSort.SORT.PROMOTION_ORDER_SEQUENCE, true, false)
						.sortForOrder(tmplist);
			} else {
				Collections.sort(tmplist, new OrderDetailComparatorByCreationDate());
			}

            return cloneListOrderDetail(lCurOrderCache);
        } catch (Exception e) {
			if (PrefManager.isDebug()) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				if (crashlytics != null) {
					crashlytics.log("getAll has encountered " + e.getClass().toString() +":" + e.getMessage());
					crashlytics.log(e.getStackTrace()[0].toString());
					crashlytics.log(e.getStackTrace()[1].toString());
				}
				throw e;
			} else {
				return new ArrayList<OrderDetail>();
			}
        }
	}
	
	/**
	 * Always rebuilds from the map, ignoring cache and refresh. With arrangement 0 it replaces
	 * lCurOrderCache with creation-date order, which getAll then returns until the next
	 * resetCache, even with sortPromotion on.
	 */
	public synchronized List<OrderDetail> getAllByCreationDate(boolean refresh) {
	    try {
			if (PrefManager.isDebug())
				Log.d("OrderManager", "getAll from NON CACHE for " + getReceiptNo() + ":" + refresh);

			List<OrderDetail> tmplist = new ArrayList<OrderDetail>(hDishOrder.values());
			Collection<OrderDetail> temp = hDishOrder.values();

			boolean sorting = false;
			int arrangement = PrefManager.getOrderArrangement(DishManager.getInstance().getContext());
			sorting = (arrangement == 0);

			if (!sorting) {
				new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false)
						.sortForOrder(tmplist);
				return tmplist;
			}

			lCurOrderCache = tmplist;
			Collections.sort(tmplist, new OrderDetailComparatorByCreationDate());

			return cloneListOrderDetail(lCurOrderCache);
		} catch (Exception e) {
	    	if (PrefManager.isDebug()) {
	    		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	    		if (crashlytics != null) {
	    			crashlytics.log("getAll has encountered " + e.getClass().toString() +":" + e.getMessage());
	    			crashlytics.log(e.getStackTrace()[0].toString());
	    			crashlytics.log(e.getStackTrace()[1].toString());
	    		}
	    		throw e;
	    	} else {
	    		return new ArrayList<OrderDetail>();
	    	}
	    }
	}

	/**
	 * Sorts the caller's list in place and leaves the caches alone. With arrangement 0 it returns
	 * a copy; otherwise it returns the same list object, sorted by dish sequence.
	 */
	public synchronized List<OrderDetail> getOrderDetailsByCreationDate(List<OrderDetail> orderDetailsToSort, boolean refresh) {
		try {
			if (PrefManager.isDebug())
				Log.d("OrderManager", "getAll from NON CACHE for " + getReceiptNo() + ":" + refresh);

			boolean sorting = false;
			int arrangement = PrefManager.getOrderArrangement(DishManager.getInstance().getContext());
			sorting = (arrangement == 0);

			if (!sorting) {
				new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, false)
						.sortForOrder(orderDetailsToSort);
				return orderDetailsToSort;
			}

			Collections.sort(orderDetailsToSort, new OrderDetailComparatorByCreationDate());

			return cloneListOrderDetail(orderDetailsToSort);
		} catch (Exception e) {
			if (PrefManager.isDebug()) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				if (crashlytics != null) {
					crashlytics.log("getAll has encountered " + e.getClass().toString() +":" + e.getMessage());
					crashlytics.log(e.getStackTrace()[0].toString());
					crashlytics.log(e.getStackTrace()[1].toString());
				}
				throw e;
			} else {
				return new ArrayList<OrderDetail>();
			}
		}
	}

	/**
	 * Looks up without creating anything, though it still clears the caches first. A create time
	 * of 0 or below falls back to the order's createTime, and the key is built with global id 0,
	 * in the same way findOrderDetail builds it.
	 */
	public synchronized OrderDetail findOrderDetailOnly(Dish dish, String priceName, Double priceValue, long createTime, List<Usage> lUsage,
														String categoryMaster, String message) {
		resetCache();
		long id = dish.getId();

		if (createTime <= 0) {
			createTime = this.createTime;
		}

		String key = "";
		if (TextUtils.isEmpty(key))
			key = generateKey(id, priceName, priceValue, createTime, 0, categoryMaster);
		else
			key = generateKey(id, priceName + " ", priceValue, createTime, 0, categoryMaster);

		OrderDetail detail = hDishOrder.get(key);

		return detail;
	}

	/**
	 * Returns null for open dishes. Otherwise it returns the first item with status 0 or below
	 * that has the same dish id, price name, Double-equal price value and full comment, where a
	 * null comment counts as "". Map order decides between several matches.
	 */
	public synchronized OrderDetail findOrderDetailSame(Dish dish, String priceName, Double priceValue, String comment) {
		if (dish.isOpen())
			return null;
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			String c = detail.getComment(true, false);
			if (comment == null)
				comment = "";
			// skip confirmed items
			if (detail.getStatus() <= 0) {
				if (detail.getDishId() == dish.getId()
						&& priceName.equals(detail.getPriceName())
						&& priceValue.equals(detail.getPriceValue())
						&& c.equals(comment)) {
					return detail;
				}
			}
		}

		return null;
	}
	
	/**
	 * Returns the item stored under the generated key, or builds a new one from the dish when none
	 * exists. A create time of 0 or below uses the order's createTime. Found and new items are
	 * both marked dirty.
	 */
	public synchronized OrderDetail findOrderDetail(Dish dish, String priceName, Double priceValue, long createTime, List<Usage> lUsage,
													String categoryMaster, String message) {
		resetCache();
		long id = dish.getId();

		long time;
		if (createTime <= 0) {
		    time = this.createTime;
        } else {
            time = createTime;
        }

        String key = "";
        if (TextUtils.isEmpty(key))
            key = generateKey(id, priceName, priceValue, time, 0, categoryMaster);
        else
            key = generateKey(id, priceName + " ", priceValue, time, 0, categoryMaster);

		OrderDetail detail = hDishOrder.get(key);

		if (detail == null) {
			detail = new OrderDetail(id, priceName, priceValue, time);
			detail.setKey(key);

			// A negative create time stamps the temp time with now; 0 or a positive value uses the
			// resolved time.
			if (createTime < 0)
				detail.setTempCreateTime(System.currentTimeMillis());
			else
				detail.setTempCreateTime(time);

			detail.setTaxType(dish.getTaxType());

			// Without a master item code, the item code is the dish's SMS id times 10, so 37
			// becomes "370".
			if (TextUtils.isEmpty(dish.masterItemCode))
				detail.setItemCode(Long.toString(dish.getSmsDishIdPref() * 10L));
			else
				detail.setItemCode(dish.masterItemCode);

			detail.setOriginalPriceVal(priceValue);
            detail.setDishSort((dish.getOrder()+1) * SORT_MULTIPLER.DISH);
			detail.setDishName(dish.getName());
			detail.setCategoryMaster(categoryMaster);
			if (lUsage != null) {
				detail.setUsages(lUsage);
			}
			if (PrefManager.isDebug()) {
				DishManager.eventInfo("OrderManager", "Add: " + detail.toString());
			}
		}
		// A new detail is not put in the map here; callers store it with addDetail, as duplicate
		// does.
		detail.setDirty(true);
		
		return detail;
	}
	
	/**
	 * Moves the default item time forward, so items later found with no create time get keys
	 * distinct from earlier ones.
	 */
	public synchronized void createTimeNext() {
	    this.createTime = System.currentTimeMillis();
	}

	/**
	 * Pending means status below 0. A match needs the same dish id, the exact price name, an
	 * original price equal to priceValue under ==, and the same category master, with null read as
	 * "". Results are sorted by order sequence.
	 */
	public synchronized List<OrderDetail> findPendingOrderDetail(long dishId, String priceName, double priceValue, String categoryMaster) {
		List<OrderDetail> detailList = new ArrayList<OrderDetail>();
	
		Collection<OrderDetail> details = hDishOrder.values();

		if (categoryMaster == null)
			categoryMaster = "";
		
		for (OrderDetail detail : details) {
			if (detail.getStatus() < 0) {
				if (detail.getDishId() == dishId 
						&& detail.getPriceName().compareTo(priceName) == 0 
						&& detail.getOriginalPriceVal(null) == priceValue) {
					String cat = detail.getCategoryMaster();
					if (cat == null)
						cat = "";
					if (categoryMaster.compareTo(cat) == 0)
						detailList.add(detail);
				}
			}
		}
		new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false)
            .sortForOrder(detailList);
		
		return detailList;
	}

    /**
     * Children are linked through parent global id equal to the parent's initial create time; only
     * pending children (status below 0) are returned, sorted by order sequence.
     */
    public synchronized List<OrderDetail> findPendingOrderDetailChild(OrderDetail parent) {
        List<OrderDetail> detailList = new ArrayList<OrderDetail>();

        if (parent != null) {
            Collection<OrderDetail> details = hDishOrder.values();

            for (OrderDetail detail : details) {
                if (detail.getStatus() < 0) {
                    if (detail.getParentGlobalId() == parent.getInitialCreateTime()) {
                        detailList.add(detail);
                    }
                }
            }
            new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false)
                    .sortForOrder(detailList);
        }
        return detailList;
    }

    /**
     * Removes the parent's pending children and returns their count plus one for the parent, which
     * is itself not removed here. Example: two pending children give 3; a null parent gives 1.
     */
    public synchronized int removePendingOrderDetailChild(OrderDetail parent) {
        int count = 0;

        if (parent != null) {
            Iterator<Map.Entry<String, OrderDetail>> it = hDishOrder.entrySet().iterator();

            long id = parent.getInitialCreateTime();

            while (it.hasNext()) {
                Map.Entry<String, OrderDetail> pair = it.next();
                OrderDetail detail = pair.getValue();

                if (detail.getStatus() < 0) {
                    if (detail.getParentGlobalId() == id) {
                        // Iterator removal on a ConcurrentHashMap entry set is allowed while the
                        // loop continues.
                        it.remove();
                        count++;
                    }
                }
            }
        }
        count++; // parent
        return count;
    }
	
	/**
	 * Removes every pending item matching the same rule as findPendingOrderDetail and returns how
	 * many were removed. Caches are not cleared here.
	 */
	public synchronized int removePendingOrderDetail(long dishId, String priceName, double priceValue, String categoryMaster) {

		Iterator<Map.Entry<String, OrderDetail>> it = hDishOrder.entrySet().iterator();
		int count = 0;
		
		if (categoryMaster == null)
			categoryMaster = "";
		
		while (it.hasNext()) {
			Map.Entry<String, OrderDetail> pair = it.next();
			OrderDetail detail = pair.getValue();

			if (detail.getStatus() < 0) {
				if (detail.getDishId() == dishId 
						&& detail.getPriceName().compareTo(priceName) == 0 
						&& detail.getOriginalPriceVal(null) == priceValue) {
					String cat = detail.getCategoryMaster();
					if (cat == null)
						cat = "";
					if (categoryMaster.compareTo(cat) == 0) {
						it.remove();
						count++;
					}
 				}
			}
		}
        
        return count;
	}

	/**
	 * Stores a detail and lets it drive the order's status and bill values. The key time falls
	 * back from temp create time to initial create time, then to the order's createTime, then to
	 * now.
	 */
	public synchronized void	addDetail(OrderDetail detail, boolean keepZeroQty, boolean updateCheck) {
		resetCache();
		long createTime = detail.getTempCreateTime();

		if (createTime == 0)
			createTime = detail.getInitialCreateTime();

		if (createTime <= 0) {
			if (this.createTime > 0)
				createTime = this.createTime;
			else
				createTime = System.currentTimeMillis();
		}

        // compare status
        boolean compare_status = !hDishOrder.isEmpty();
        // compare_status stays true when the item does not move the order's status. It turns false
        // when the order is cancelled and the item is not, or when a non-cancelled item's status
        // is higher. Example: order at 1, item at 3 goes through update and the order becomes 3.
        if (compare_status) {
            if (getStatus() == OrderDetail.STATUS.CANCEL && detail.getStatus() != OrderDetail.STATUS.CANCEL) {
                compare_status = false;
            } else {
                if (detail.getStatus() != OrderDetail.STATUS.CANCEL && detail.getStatus() > getStatus())
                    compare_status = false;
            }
        }

        // On the kept-status path, the item only contributes its agent code, and only when
        // multiple agent codes are supported.
        if (compare_status) {
            if (supportMutipleAgentCode && detail.getStatus() != OrderDetail.STATUS.CANCEL &&
                    !TextUtils.isEmpty(detail.getAgentCode()))
                setAgentCode(detail.getAgentCode(), true);
        } else {
            // The first item seeds the bill-level fields through update with isNewOrder true.
            if (hDishOrder.isEmpty()) {
                update(detail, true);
            } else {
                update(detail, false);
            }
        }

        String priceName = detail.getPriceName();
        // Pending items with quantity 0 or less are removed rather than stored unless keepZeroQty
        // is set. When the item has no key, one is rebuilt from the resolved create time.
        if (!keepZeroQty && (detail.getStatus() < 0) && detail.getQuantity() <= 0) {
        	String key = detail.getKey();
        	if (TextUtils.isEmpty(key))
	            key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null), 
	            		createTime, detail.getGlobalId(), detail.getCategoryMaster());
            hDishOrder.remove(key);
            return;
        }

        String key;
        // With updateCheck, an existing entry whose modified time is newer than the incoming one
        // wins, and the call ends without storing.
        if (updateCheck) {
            key = detail.getKey();
            if (TextUtils.isEmpty(key))
                key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null),
                        createTime, detail.getGlobalId(), detail.getCategoryMaster());

            OrderDetail prev = hDishOrder.get(key);
            if (prev != null && prev.getModifiedTime() > detail.getModifiedTime()) {
                return;
            }
        } else {
            key = detail.getKey();
        }

		// A key is generated and saved on the detail only when it has none; the temp create time
		// is then filled from the order's createTime if it is still 0.
		if (TextUtils.isEmpty(key)) {
			key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null),
					createTime, detail.getGlobalId(), detail.getCategoryMaster());
			detail.setKey(key);

			if (detail.getTempCreateTime() == 0) {
				detail.setTempCreateTime(this.createTime);
			}
		}

		hDishOrder.put(key, detail);
	}

	/**
	 * Same flow as addDetail except on the kept-status path. When multiple agent codes are off, or
	 * the item is cancelled, an item with dish id above 0 still goes through update, which
	 * overwrites the order status with the item's and may copy its bill values.
	 */
	public synchronized void	addDetailItemDiscount(OrderDetail detail, boolean keepZeroQty, boolean updateCheck) {
		resetCache();
		long createTime = detail.getTempCreateTime();

		if (createTime == 0)
			createTime = detail.getInitialCreateTime();

		if (createTime <= 0) {
			if (this.createTime > 0)
				createTime = this.createTime;
			else
				createTime = System.currentTimeMillis();
		}

		// compare status
		boolean compare_status = !hDishOrder.isEmpty();

		if (compare_status) {
			if (getStatus() == OrderDetail.STATUS.CANCEL && detail.getStatus() != OrderDetail.STATUS.CANCEL) {
				compare_status = false;
			} else {
				if (detail.getStatus() != OrderDetail.STATUS.CANCEL && detail.getStatus() > getStatus())
					compare_status = false;
			}
		}

		if (compare_status) {
			if (supportMutipleAgentCode && detail.getStatus() != OrderDetail.STATUS.CANCEL) {
				if (!TextUtils.isEmpty(detail.getAgentCode()))
					setAgentCode(detail.getAgentCode(), true);
			} else if (detail.getDishId() > 0) {
				if (hDishOrder.isEmpty()) {
					update(detail, true);
				} else {
					update(detail, false);
				}
			}
		} else {
			if (hDishOrder.isEmpty()) {
				update(detail, true);
			} else {
				update(detail, false);
			}
		}

		String priceName = detail.getPriceName();
		if (!keepZeroQty && (detail.getStatus() < 0) && detail.getQuantity() <= 0) {
			String key = detail.getKey();
			if (TextUtils.isEmpty(key))
				key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null),
						createTime, detail.getGlobalId(), detail.getCategoryMaster());
			hDishOrder.remove(key);
			return;
		}

		String key;
		if (updateCheck) {
			key = detail.getKey();
			if (TextUtils.isEmpty(key))
				key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null),
						createTime, detail.getGlobalId(), detail.getCategoryMaster());

			OrderDetail prev = hDishOrder.get(key);
			if (prev != null && prev.getModifiedTime() > detail.getModifiedTime()) {
				return;
			}
		} else {
			key = detail.getKey();
		}

		if (TextUtils.isEmpty(key)) {
			key = generateKey(detail.getDishId(), priceName, detail.getOriginalPriceVal(null),
					createTime, detail.getGlobalId(), detail.getCategoryMaster());
			detail.setKey(key);

			if (detail.getTempCreateTime() == 0) {
				detail.setTempCreateTime(this.createTime);
			}
		}

		hDishOrder.put(key, detail);
	}

	public synchronized void setPaidCategory(int type) { paidCategory = type; };

	public int getPaidCategory() { return paidCategory; }
	
	/**
	 * True only for a cancelled order in which at least one item reports void.
	 */
	public boolean isVoid() {
		if (getStatus() == OrderDetail.STATUS.CANCEL) {
			Collection<OrderDetail> details = hDishOrder.values();
			for (OrderDetail detail : details) {
				if (detail.isVoid()) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Pulls status and bill-level values up from one item. The order status is always set to the
	 * item's adjusted status before the copy conditions are checked.
	 */
	private synchronized void update(OrderDetail detail, boolean isNewOrder) {
		// update status if later
		int status = detail.getStatus();
        // special status for pending cancel
        if (status == OrderDetail.STATUS.CANCEL && detail.getGlobalId() <= 0) {
            // So an unsaved cancelled line sets the order status to -1, not CANCEL.
            status = -1;
        }
        setStatus(status);
        if (detail.getStatusPartner() > -1) {
        	setStatusPartner(detail.getStatusPartner(), detail.getStatusPartnerMsg());
        }
		// On an empty map, the first item's label becomes the order's label.
		if (hDishOrder.isEmpty())
			setLabel(detail.getLabel());
		boolean allowCancelled = false;
		if (detail.getStatus() == OrderDetail.STATUS.CANCEL && getStatus() == OrderDetail.STATUS.CANCEL) {
			if (detail.isVoid())
				allowCancelled = true;
		}
		
		// Bill values are copied for a new order, or when the order is not dirty, or not
		// print-dirty; an order that is both dirty and print-dirty keeps its own values.
		if (isNewOrder || !getDirty() || !getPrintDirty()) {
			// Only real dishes (id above 0) with a non-negative status are copied from. For a
			// cancelled order, copying also needs a partner status on the item or a void cancel.
			if (detail.getDishId() > 0 && status >= 0 && (getStatus() != OrderDetail.STATUS.CANCEL || detail.getStatusPartner() > -1 || allowCancelled)) {
                String tmp = null;

				// tax
				setTaxBefore(detail.getTaxBeforeName(), detail.getBillTaxBefore(true));
				setTax1(detail.getTax1Name(), detail.getBillTax1());
				setTax2(detail.getTax2Name(), detail.getBillTax2(), detail.getBillTax2IncludeBeforeTax());

				// note
				tmp = detail.getSpecialNote();
				setSpecialNote(tmp, false);

                // discount
                if (detail.getDiscount() >= 0.0)
                    setDiscount(detail.getBillDiscount());
				tmp = detail.getDiscountNote();
				if (!tmp.isEmpty())
					setDiscountNote(tmp);
				tmp = detail.getCancelNote();
				setCancelNote(tmp);
				tmp = detail.getDeliveryNote();
				setDeliveryNote(tmp);

                tmp = detail.getAgentCode();
                setAgentCode(tmp, true);
                setStatus(status);

				// Keeps the largest print count seen across items.
				if (detail.getPrintBillCount() > getPrintBillCount()) {
					setPrintBillCount(detail.getPrintBillCount());
				}

				setPrintedSubTotal(detail.getPaidSubTotal());
				setPrintedTaxBefore(detail.getPaidTaxBefore());
				setPrintedDiscount(detail.getPaidDiscount());
				setPrintedTax1(detail.getPaidTax1());
				setPrintedTax2(detail.getPaidTax2());
				setPrintedTotal(detail.getPaidTotal());
				setPaidRounding(detail.getPaidRounding());
                setPrintedActualTotal(detail.getPaidActualTotal());
				setPaidTip(detail.getPaidTip());
				setPaidMode(detail.getPaidMode());
				setLabel(detail.getLabel());
				setPaidCategory(detail.getPaidCategory());
				setRedeemReward(detail.getRedeemReward());
				setIssuePoints(detail.getIssuePoints());
				setMembership(detail.getMembership());
				setCredit(detail.getCredit());
				setMember(detail.getMember());
				setOnlineObject(detail.getOnlineObjectId());
				setPaymentTerminal(TerminalPaymentData.fromJSONArr(detail.getPaymentTerminal()));
			}
		}
	}

	/**
	 * Recomputes the order status from scratch over all items. The net effect is the highest
	 * status among non-cancelled items, with unsaved cancels counted as -1, or CANCEL when every
	 * item is a saved cancel; an empty map leaves -1. Agent codes from items that do not change
	 * the status are merged when multiple codes are supported.
	 */
	public synchronized void refreshStatus() {
		Collection<OrderDetail> details = hDishOrder.values();
		boolean isNewOrder = true;
		// reset
		setStatus(-1); // pending
		if (getPaidMode() != null) Log.d("*** REFRESH STATUS 1 ", getPaidMode().getPaidType(true));
		for (OrderDetail detail : details) {
			// update status if later
			int status = detail.getStatus();
            // special status for pending cancel
            if (status == OrderDetail.STATUS.CANCEL && detail.getGlobalId() <= 0) {
                status = -1;
            }

            // compare status
            boolean compare_status = (!isNewOrder);
            if (compare_status) {
                if (getStatus() == OrderDetail.STATUS.CANCEL && status != OrderDetail.STATUS.CANCEL) {
                    compare_status = false;
                } else {
                    if (status != OrderDetail.STATUS.CANCEL && status > getStatus())
                        compare_status = false;
                }
            }

            if (compare_status) {
                if (supportMutipleAgentCode && status != OrderDetail.STATUS.CANCEL) {
                    String tmp = detail.getAgentCode();
                    if (!TextUtils.isEmpty(tmp))
                        setAgentCode(tmp, true);
                }
            } else {
                setStatus(status);
			}

			isNewOrder = false;
		}
		if (getPaidMode() != null) Log.d("*** REFRESH STATUS 2 ", getPaidMode().getPaidType(true));
	}

	/**
	 * Removes only pending items (status below 0) and clears caches; returns false without changes
	 * for any other status.
	 */
	public synchronized boolean removeOrder(OrderDetail detail) {
        if (detail.getStatus() < 0) {
            String key = detail.getKey();
            if (TextUtils.isEmpty(key))
                key = generateKey(detail.getDishId(), detail.getPriceName(), detail.getOriginalPriceVal(null),
                        detail.createTimeStamp, detail.getGlobalId(), detail.getCategoryMaster());
            hDishOrder.remove(key);
            resetCache();
            return true;
        }
        return false;
	}
	
	/**
	 * Removes the item whatever its status, then sets its quantity to 0 and its status to CANCEL,
	 * so a caller still holding it sees it as cancelled. The order's dirty field is set directly
	 * before the caches are cleared.
	 */
	public synchronized boolean removeEberOrder(OrderDetail detail) {
		String key = detail.getKey();
		if (TextUtils.isEmpty(key))
		    key = generateKey(detail.getDishId(), detail.getPriceName(), detail.getOriginalPriceVal(null), 
		            detail.createTimeStamp, detail.getGlobalId(), detail.getCategoryMaster());
			
		hDishOrder.remove(key);
		dirty = true;
		detail.setQuantity(0);
		detail.setStatus(OrderDetail.STATUS.CANCEL);
		resetCache();
		return true;
	}
	
	/**
	 * Removes unsaved items with quantity 0 or less or status CANCEL. ConcurrentHashMap key-set
	 * iteration tolerates removal inside the loop, and caches are cleared only when something was
	 * removed.
	 */
	public synchronized void removeEmptyOrder() {
		Collection<String> keys = hDishOrder.keySet();
		boolean clear = false;
		for (String key0 : keys) {
			OrderDetail detail = hDishOrder.get(key0);
			if (detail.getGlobalId() <= 0 && (detail.getQuantity() <= 0 || detail.getStatus() == OrderDetail.STATUS.CANCEL)) {
                clear = true;
                hDishOrder.remove(key0);
            }
		}
        if (clear) {
		    resetCache();
        }
	}
	
	/**
	 * Removes unsaved pending items (global id 0 or below, status below 0), leaving saved items in
	 * place.
	 */
	public synchronized void removeNewOrder() {
		Collection<String> keys = hDishOrder.keySet();
		boolean clear = false;
		for (String key0 : keys) {
			OrderDetail detail = hDishOrder.get(key0);
			if (detail.getGlobalId() <= 0 && detail.getStatus() < 0) {
                clear = true;
                hDishOrder.remove(key0);
            }
		}
        if (clear)
		    resetCache();
	}

	/**
	 * Keeps the virtual discount-by-value entries in the map, but sets their quantity to 0 and
	 * status to CANCEL, so PaymentCache counts them in the cancel totals.
	 */
	public synchronized void removeDiscountByValueOrder() {

		String key = null;
		Iterator<String> it = hDishOrder.keySet().iterator();
		boolean clear = false;
		while (it.hasNext()) {
			key = it.next();
			OrderDetail detail = hDishOrder.get(key);
			if (detail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
				clear = true;
				detail.setQuantity(0);
				detail.setStatus(OrderDetail.STATUS.CANCEL);
			}
		}
		if (clear)
			resetCache();
	}

	/**
	 * Embeds this order's number. Example: id 5, price "Reg", value 3.0, time 200, global id 0,
	 * category "Lunch" and orderNo 7 give "3.0-Reg-5-200-0-7-Lunch"; an empty category leaves a
	 * trailing "-".
	 */
	private synchronized String generateKey(long id, String price, double priceVal, long createTime, long parent_id, String category) {
	    if (TextUtils.isEmpty(category))
	        return Double.toString(priceVal) + "-" + price + "-" + id + "-" + createTime + "-" + parent_id + "-" + orderNo + "-";
	    else
	        return Double.toString(priceVal) + "-" + price + "-" + id + "-" + createTime + "-" + parent_id + "-" + orderNo + "-" + category;
	}

	/**
	 * Same key format, with the order number passed in instead of read from an instance.
	 */
	public static String generateKey(long id, String price, double priceVal, long createTime, long parent_id, String category, long orderNo) {
		if (TextUtils.isEmpty(category))
			return Double.toString(priceVal) + "-" + price + "-" + id + "-" + createTime + "-" + parent_id + "-" + orderNo + "-";
		else
			return Double.toString(priceVal) + "-" + price + "-" + id + "-" + createTime + "-" + parent_id + "-" + orderNo + "-" + category;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Earliest initial create time across items, seeded with the order's createTime. Example:
	 * order at 500 with items initially created at 300 and 400 gives 300; an order time of 0 is
	 * replaced by the first item's time.
	 */
	public long getFirstCreateTime() {
	    long createTime = this.createTime;
        
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (createTime == 0 || createTime > detail.getInitialCreateTime()) 
				createTime = detail.getInitialCreateTime();
		}		
		return createTime;
	}

	/**
	 * Earliest positive pickup time among non-cancelled items; with all false, only items with
	 * status above 0 count. Returns 0 when none has a pickup time.
	 */
	public long getPickupTime(boolean all) {
		long final_value = 0;

		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (all || detail.getStatus() > 0) {
				if (detail.getStatus() == OrderDetail.STATUS.CANCEL) continue;
				if (detail.getPickup() > 0 && (final_value == 0 || final_value > detail.getPickup())) {
					final_value = detail.getPickup();
				}
			}
		}
		return final_value;
	}
	
	/**
	 * Same minimum as getFirstCreateTime, but over each item's current create time, which
	 * getAllWithNewOrderSorting and scanPromo may rewrite.
	 */
	public long getCreateTime() {
	    long createTime = this.createTime;
        
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (createTime == 0 || createTime > detail.getCreateTime()) 
				createTime = detail.getCreateTime();
		}		
		return createTime;
	}
	
	/**
	 * Latest confirm time across items, seeded with the order's createTime, which wins when it is
	 * later than every item.
	 */
	public long getConfirmCreateTime() {
        long createTime = this.createTime;
        
        Collection<OrderDetail> details = hDishOrder.values();
        for (OrderDetail detail : details) {
            if (createTime == 0 || createTime < detail.getConfirmOrderTime())
                createTime = detail.getConfirmOrderTime();
        }       
        return createTime;
    }
	
	/**
	 * Latest modified time across items, seeded with the order's createTime.
	 */
	public long getLastModifiedTime() {
        long createTime = this.createTime;
        
        Collection<OrderDetail> details = hDishOrder.values();
        for (OrderDetail detail : details) {
            if (createTime == 0 || createTime < detail.getModifiedTime())
                createTime = detail.getModifiedTime();
        }       
        return createTime;
    }

	/**
	 * Returns the first match in map order, which is not fixed, so with several live items for one
	 * dish any of them may come back.
	 */
	public OrderDetail getOrderNotCancelledDetailByDishId(long dishId) {
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (dishId == detail.getDishId() && detail.getStatus() != OrderDetail.STATUS.CANCEL) {
				return detail;
			}
		}
		return null;
	}

	/**
	 * Uses the CANCEL stamp for a cancelled order and the PAID stamp otherwise. Returns the first
	 * item's stamp, in map order, that is below the order's createTime, or createTime when none
	 * is.
	 */
	public long getLastClosedTime() {
		String actionName = (getStatus() == OrderDetail.STATUS.CANCEL ? "CANCEL" : "PAID");
		long createTime = this.createTime;
		Collection<OrderDetail> details = hDishOrder.values();

		for (OrderDetail detail : details) {
			long newCreated = detail.getModifiedTime(actionName);
			if (createTime == 0 || createTime > newCreated) {
				return newCreated;
			}
		}
		return createTime;
	}

	/**
	 * Amount getters read from the shared PaymentCache, which is built on first use after each
	 * resetCache.
	 */
	public double getSubTotalAmount() {
		return getPaymentCache(false).getSubTotalAmount();
	}

	/**
	 * Passing true forces a fresh PaymentCache that also sums member issue points, and that new
	 * cache replaces the shared one.
	 */
	public double getMemberIssuePointsAmount() {
		return getPaymentCache(true).amtMemberIssuePoints;
	}

	public double getTotalAmountToBeTaxBefore() {
		return getPaymentCache(false).getTotalAmountToBeTaxBefore();
	}

	public double getTotalAmountToBeDiscounted() {
		return getPaymentCache(false).getTotalAmountToBeDiscounted();
	}

	public double getTotalAmountToBeTax1() {
		return getPaymentCache(false).getTotalAmountToBeTax1();
	}

	public double getTotalAmountToBeTax2() {
		return getPaymentCache(false).getTotalAmountToBeTax2();
	}

	/**
	 * Sums price cuts on open dishes whose original price is above the current price, over
	 * non-cancelled items, or only paid ones when includeUnpaid is false. Example: original 10,
	 * price 8, quantity 3 adds 2 * 3 = 6.
	 */
	public double getTotalUnitDiscount(DishManager dm, boolean includeUnpaid) {
		double total = 0.0;
		if (hDishOrder != null && !hDishOrder.isEmpty()) {
			for (OrderDetail detail : hDishOrder.values()) {
				if (detail.getStatus() != OrderDetail.STATUS.CANCEL && (includeUnpaid || detail.getStatus() == OrderDetail.STATUS.PAID)) {
					Dish dish = dm.getDish(detail.getDishId());
					if (dish != null && dish.isOpen() && detail.hasOriginalPriceVal(dish.isOpen())
							&& detail.getOriginalPriceVal(null) > detail.getPriceValue()) {
						double unitDiscount = dm.getPriceFormatted(formatterCurrency,
								detail.getOriginalPriceVal(null) - detail.getPriceValue());
						double qty = detail.getQuantity();
						total += unitDiscount * qty;
					}
				}
			}
		}
		return total;
	}

	/**
	 * Rebuilds when asked to include member points or when no cache exists. The counter records
	 * nested entry; since the block holds the Order.class lock, a count above 0 can only come from
	 * the same thread re-entering, which is logged as an error.
	 */
	public PaymentCache getPaymentCache(boolean calculateMemberIssue) {
		synchronized (Order.class) {
			int count = paymentCacheCount.getAndIncrement();
			if (calculateMemberIssue || paymentCache == null) {
				paymentCache = new PaymentCache(DishManager.getInstance(), this, displayCancelValue, calculateMemberIssue);
				if (count > 0) {
					DishManager.eventError("OrderManager", "[" + getReceiptNo() + "]Payment Cache initialize (" + paymentCache.timeStamp + ") - Count (" + count + ") not suppose to happen");
				}
			} else if (count > 0) {
				DishManager.eventError("OrderManager", "[" + getReceiptNo() + "]Payment Cache (" + paymentCache.timeStamp + ") - Count (" + count + ") not suppose to happen");
			}
			paymentCacheCount.getAndDecrement();
			return paymentCache;
		}
	}

	public int getCancelCount() {
		return getPaymentCache(false).qtyCancel;
	}

	/**
	 * Needs the order status CANCEL, the cache's isCancel flag, and at least one cancelled
	 * quantity.
	 */
	public boolean isOrderCancel() {
		if (status != OrderDetail.STATUS.CANCEL)
			return false;
		return getPaymentCache(false).isCancel && getPaymentCache(false).qtyCancel > 0;
	}

	/**
	 * An empty list counts as all cancelled.
	 */
	public boolean isAllItemCancelled(List<OrderDetail> items) {
		for (OrderDetail detail : items) {
			if (detail.getStatus() != OrderDetail.STATUS.CANCEL)
				return false;
		}
		return true;
	}

	public double getTotalCancelPrice() {
		return getPaymentCache(false).amtCancel;
	}

	/**
	 * Counts map entries, cancelled ones included; the dish counts below sum quantities from the
	 * payment cache instead.
	 */
	public int getCount() {
		if (hDishOrder != null)
			return hDishOrder.size();
		return 0;
	}

	public int getTotalDishCount() {
		return getPaymentCache(false).qtyTotal;
	}

	/**
	 * includeSet false counts only top-level items (parent id 0), leaving set-meal children out.
	 */
	public int getTotalDishCount(boolean includeSet) {
		if (includeSet)
			return getPaymentCache(false).qtyTotal;
		return getPaymentCache(false).qtyTotalExcludeSet;
	}

	public int getDeliveredDishCount() {
		return getPaymentCache(false).qtyDelivered;
	}

	public int getNewDishCount(boolean includeSet) {
		if (includeSet)
			return getPaymentCache(false).qtyNew;
		return getPaymentCache(false).qtyNewExcludeSet;
	}

	public boolean hasNewDish() {
		return getPaymentCache(false).qtyNew > 0;
	}

	public int getPendingDishCount() {
		return getPaymentCache(false).qtyPending;
	}

	public double getTaxBeforeDiscountAmount(boolean afterDiscount) {
		if (afterDiscount)
			return getPaymentCache(false).valTaxBeforeAfterDis;
		return getPaymentCache(false).valTaxBefore;
	}

	public double getTaxBeforeDiscountNet() {
		return getPaymentCache(false).amtTaxBeforeNet;
	}

	/**
	 * Sales before discount minus sales after discount; for example 100 and 90 give 10.
	 */
	public double getItemBillDiscountAmount() {
		return getPaymentCache(false).amtItemsSales - getPaymentCache(false).amtItemSalesAfterDis;
	}

	/**
	 * Sales after all discounts, as summed from each item's ITEMS_SALES.
	 */
	public double getItemNetTotal() {
		return getPaymentCache(false).amtItemSalesAfterDis;
	}

	public double getDiscountAmount() {
		return getPaymentCache(false).valDiscount;
	}

	public double getTax1Amount() {
		return getPaymentCache(false).valTax1;
	}

	public double getTax1Taxable() {
		return getPaymentCache(false).amtTax1AfterDis;
	}

	public double getTax2Amount() {
		return getPaymentCache(false).valTax2;
	}

	public double getTax2Taxable() {
		return getPaymentCache(false).amtTax2AfterDis;
	}

	public double getTotalAmount() {
		return getPaymentCache(false).amtGrossTotal;
	}

	public double getPrintedActualTotal() {
		return actualTotalAmount;
	}

	/**
	 * Also sets the rounding to the same amount, so a caller that needs a different rounding must
	 * set it afterwards, as paid() does.
	 */
	public void setPrintedActualTotal(double amt) {
		synchronized (Order.class) {
			actualTotalAmount = amt;
			setPaidRounding(amt);
		}
	}

	public void setPaidRounding(double amt) {
		synchronized (Order.class) {
			roundingAmount = amt;
		}
	}

	/**
	 * Rounding is a boxed Double; a null value reads as 0.
	 */
	public double getPaidRounding() {
		if (roundingAmount == null)
			return 0.0;
		return roundingAmount;
	}

	public double getPrintedTotal() {
		return totalAmount;
	}

	public synchronized void setPrintedTotal(double amt) {
		totalAmount = amt;
	}

	public double getPrintedSubTotal() {
		return subTotalAmount;
	}

	public void setPrintedSubTotal(double amt) {
		synchronized (Order.class) {
			subTotalAmount = amt;
		}
	}

	public void setPrintedTaxBefore(double amt) {
		synchronized (Order.class) {
			taxBeforeAmount = amt;
		}
	}

	public double getPrintedTaxBefore() {
		return taxBeforeAmount;
	}

	public void setPrintedTax1(double amt) {
		synchronized (Order.class) {
			tax1Amount = amt;
		}
	}

	public double getPrintedTax1() {
		return tax1Amount;
	}

	public void setPrintedTax2(double amt) {
		synchronized (Order.class) {
			tax2Amount = amt;
		}
	}

	public double getPrintedTax2() {
		return tax2Amount;
	}

	public void setPrintedDiscount(double amt) {
		synchronized (Order.class) {
			discountAmount = amt;
		}
	}

	public double getPrintedDiscount() {
		return discountAmount;
	}

	/**
	 * Passes the shift to every item, cancelled ones included, then clears caches and marks the
	 * order dirty; always returns true.
	 */
	public boolean shiftClose(JSONObject shift) {
		for (OrderDetail detail : hDishOrder.values()) {
			detail.shiftClose(shift);
		}
		resetCache();
		setDirty(true);
		return true;
	}

	/**
	 * Returns the first non-null shift found in map order, or null.
	 */
	public JSONObject getShift() {
		for (OrderDetail detail : hDishOrder.values()) {
			JSONObject shift = detail.getShift();
			if (shift != null)
				return shift;
		}
		return null;
	}

    /**
     * Shared across all orders, in step with the Order.class lock used in getPaymentCache.
     */
    static AtomicInteger paymentCacheCount = new AtomicInteger(0);

	/**
	 * A snapshot of bill totals built by its constructor; the getters only read fields. amt fields
	 * are running sums of amounts, val fields of tax and discount values, qty fields of
	 * quantities, while hTax1 and hTax2 group tax by rate.
	 */
	public class PaymentCache {
		long timeStamp = 0;  // used to distinguish cache
		private double amtItemsSales = 0;
		private double amtTaxBefore = 0;
		private double amtTaxBeforeNet = 0;
		private double amtDiscount = 0;
		private double amtItemSalesAfterDis = 0;
		private double amtTaxBeforeAfterDis = 0;
		private double amtTax1AfterDis = 0;
		private double amtTax2AfterDis = 0;
		private double amtGrossTotal = 0;
		private double amtGrossDiscount = 0;

		public double valDiscount = 0;

		private double valItemDiscount = 0;
		private double valTaxBefore = 0;
		private double valTaxBeforeAfterDis = 0;
		private double valTax1 = 0;
		private double valTax2 = 0;

		private double amtMemberIssuePoints = 0;

		private boolean propertyTax2BeforeTax = false;

		private double perTaxBefore = 0;
		private double perDiscount = 0;
		private double perTax1 = 0;
		private double perTax2 = 0;

		int countNewDish = 0;
		int countTotalDish = 0;

		private boolean	isCancel = true;

		private double amtCancel = 0;
		private int qtyCancel = 0;
		private int qtyCancelExcludeSet = 0;
		private int qtyTotal = 0;
		private int qtyTotalExcludeSet = 0;
		private int qtyDelivered = 0;
		private int qtyPending = 0;
		private int qtyNew = 0;
		private int qtyNewExcludeSet = 0;
		/**
		 * Keyed by the rate's Double.toString, so a 6% rate is stored under "6.0".
		 */
		HashMap<String, TaxAmount> hTax1 = new HashMap<String, TaxAmount>();
		HashMap<String, TaxAmount> hTax2 = new HashMap<String, TaxAmount>();


		/**
		 * Fills the snapshot either from a cancelled bill's stored figures or by summing every
		 * item through CalculateTax.
		 */
		public PaymentCache(DishManager dm, Order order, boolean acceptCancelValue, boolean calculateMemberIssue) {
			timeStamp = System.currentTimeMillis();
			// Table tax is applied to open bills, and to a cancelled bill only when cancel values
			// are accepted and it is reopened.
			if (getStatus() != OrderDetail.STATUS.CANCEL || (acceptCancelValue && isReopen())) {
				configureTable(dm, order);
			}

			// tax configuration
			propertyTax2BeforeTax = Order.this.getTax2BeforeTax();
			perTax1 = Order.this.getTax1();
			perTax2 = Order.this.getTax2();
			perDiscount = Order.this.getDiscount();
			perTaxBefore = Order.this.getTaxBefore(true);

			OrderDetail highestVer = null;
			long cancelCreation = 0;

			List<OrderDetail> lOrders = order.getAll(false);
			// cancelled bill - retrieve the payment data of the latest cancelled item
			if (Order.this.getStatus() == OrderDetail.STATUS.CANCEL) {
				for (OrderDetail orderDetail : lOrders) {
					double qty = orderDetail.getQuantity();
					double amt = orderDetail.getPriceValue();

					double total = Double.valueOf(qty);
					total = total * amt;
					total = dm.getPriceFormatted(formatterCurrency, total);

					if (total < 0)
						total = -total;
					amtCancel += total;
					qtyCancel   += qty;
					if (orderDetail.getParentGlobalId() == 0) qtyCancelExcludeSet += qty;

					if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL && orderDetail.getModifiedTime() > cancelCreation) {
						cancelCreation = orderDetail.getModifiedTime();

						highestVer = orderDetail;
					}
				}
				// The bill figures come from the cancelled item with the latest modified time
				// rather than being recomputed.
				amtItemsSales = highestVer.getPaidSubTotal();
				valDiscount = highestVer.getPaidDiscount();
				amtTaxBefore = highestVer.getPaidTaxBefore();
				valTax1 = highestVer.getPaidTax1();
				valTax2 = highestVer.getPaidTax2();
				amtGrossTotal = highestVer.getPaidTotal();

				valTaxBefore = highestVer.getPaidTaxBefore();
				valTaxBeforeAfterDis = highestVer.getPaidTaxBefore();
			} else {
				// paid mode - retrieve the payment data
				boolean isPaid = false;
				OrderDetail billPaidDetail = null;
				for (OrderDetail orderDetail : lOrders) {
					if (orderDetail.getStatus() == OrderDetail.STATUS.PAID) {
						isPaid = true;
						billPaidDetail = orderDetail;
						break;
					}
				}

				for (int i = 0; i < lOrders.size(); i++) {
					OrderDetail orderDetail = lOrders.get(i);

					// On a paid bill, items below PAID are left out of every total and reported in
					// the log, and a log upload is requested.
					if (isPaid && (!isPaid || orderDetail.getStatus() < OrderDetail.STATUS.PAID)) {
						// ignore
						if (orderDetail.getStatus() < OrderDetail.STATUS.PAID) {
							Log.e("OrderManager", "Paid bill contain non on going item");
							Log.e("OrderManager", "Item: " + orderDetail.toString());
							PrefManager.setSendLog();
						}
					} else {
						// Zero-quantity items, and cancelled items unless they are reopened with
						// cancel values accepted, go to the cancel totals as the positive value of
						// quantity times price.
						if (orderDetail.getQuantity() == 0 ||
								(orderDetail.getStatus() == OrderDetail.STATUS.CANCEL && !(acceptCancelValue && orderDetail.isReopen()))) {
							double qty = orderDetail.getQuantity();
							double amt = orderDetail.getPriceValue();

							double total = Double.valueOf(qty);
							total = total * amt;
							total = dm.getPriceFormatted(formatterCurrency, total);

							if (total < 0)
								total = -total;
							amtCancel += total;
							qtyCancel   += qty;
							if (orderDetail.getParentGlobalId() == 0) qtyCancelExcludeSet += qty;
						} else {
							double qty = orderDetail.getQuantity();
							qtyTotal += qty;
							if (orderDetail.getParentGlobalId() == 0) qtyTotalExcludeSet += qty;

							// Status 0 or below counts as both new and pending; DELIVERED or above
							// counts as delivered.
							if (orderDetail.getStatus() <= 0) {
								qtyNew  += qty;
								if (orderDetail.getParentGlobalId() == 0) qtyNewExcludeSet += qty;
							}
							if (orderDetail.getStatus() <= 0) qtyPending += qty;
							else if (orderDetail.getStatus() >= OrderDetail.STATUS.DELIVERED) qtyDelivered += qty;

							// Each item's tax and discount split comes from CalculateTax, using
							// the bill rates captured above.
							CalculateTax tax = new CalculateTax();
							tax.cal(dm, formatterCurrency, orderDetail, orderDetail.getTaxType(),
									perTaxBefore, propertyTax2BeforeTax, perDiscount, perTax1, perTax2, calculateMemberIssue);

							TaxAmount item = null;
							// A zero rate creates no bucket, so tax-free items never appear in the
							// per-rate lists.
							if (tax.TAX1_PER != 0) {
								item = hTax1.get(Double.toString(tax.TAX1_PER));

								if (item == null) {
                                    item = new TaxAmount();
                                    item.per = tax.TAX1_PER;
                                    hTax1.put(Double.toString(tax.TAX1_PER), item);
                                }
							}
							TaxAmount item2 = null;
							if (tax.TAX2_PER != 0) {
                                item2 = hTax2.get(Double.toString(tax.TAX2_PER));

                                if (item2 == null) {
                                    item2 = new TaxAmount();
                                    item2.per = tax.TAX2_PER;
                                    hTax2.put(Double.toString(tax.TAX2_PER), item2);
                                }
                            }
							// Amount-discount lines add nothing to sales, and their quantity is
							// taken back out of qtyTotal.
							if (tax.IS_AMOUNT_DISCOUNT) {
								amtItemsSales += 0;
								qtyTotal = qtyTotal - orderDetail.getQuantity();
							} else {
								amtItemsSales += tax.ITEM_GROSS_SALES;
							}
							// Each running sum is rounded by the currency format after every
							// addition, so totals are sums of rounded partial sums rather than one
							// rounding at the end.
							amtItemsSales = dm.getPriceFormatted(formatterCurrency, amtItemsSales);

							amtTaxBefore += tax.TAX_BEFORE_AMT;
							amtTaxBefore = dm.getPriceFormatted(formatterCurrency, amtTaxBefore);

							amtTaxBeforeNet += tax.TAX_BEFORE_NET;
							// Only items that allow bill discount add to the base that the bill
							// discount applies to.
							if (orderDetail.canBillDiscount(order)) {
							    amtDiscount += tax.ITEMS_SALES;
								amtDiscount = dm.getPriceFormatted(formatterCurrency, amtDiscount);
							}

							amtItemSalesAfterDis += tax.ITEMS_SALES;
							amtItemSalesAfterDis = dm.getPriceFormatted(formatterCurrency, amtItemSalesAfterDis);

							amtTaxBeforeAfterDis += tax.TAX_BEFORE_AFTER_DISCOUNT_VAL;
							amtTaxBeforeAfterDis = dm.getPriceFormatted(formatterCurrency, amtTaxBeforeAfterDis);

							amtTax1AfterDis += tax.TAX1_AMT;
							amtTax1AfterDis = dm.getPriceFormatted(formatterCurrency, amtTax1AfterDis);

							amtTax2AfterDis += tax.TAX2_AMT;
							amtTax2AfterDis = dm.getPriceFormatted(formatterCurrency, amtTax2AfterDis);

							amtGrossTotal   += tax.GROSS;
							amtGrossTotal = dm.getPriceFormatted(formatterCurrency, amtGrossTotal);
							amtGrossDiscount += tax.TOTAL_DIS;
							amtGrossDiscount = dm.getPriceFormatted(formatterCurrency, amtGrossDiscount);
                            // Amount-discount lines and the virtual discount-by-value item are
                            // left out of the bill discount total.
                            if (!tax.IS_AMOUNT_DISCOUNT && orderDetail.getDishId() != OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
								valDiscount += tax.BILL_DIS;
								valDiscount = dm.getPriceFormatted(formatterCurrency, valDiscount);
                            }
							valItemDiscount += tax.ITEM_DIS_ONLY;
							valItemDiscount = dm.getPriceFormatted(formatterCurrency, valItemDiscount);
							valTaxBefore += tax.TAX_BEFORE_VAL;
							valTaxBefore = dm.getPriceFormatted(formatterCurrency, valTaxBefore);
							valTaxBeforeAfterDis += tax.TAX_BEFORE_AFTER_DISCOUNT_VAL;
							valTaxBeforeAfterDis = dm.getPriceFormatted(formatterCurrency, valTaxBeforeAfterDis);
							valTax1 += tax.TAX1_VAL;
							valTax1 = dm.getPriceFormatted(formatterCurrency, valTax1);
							if (item != null) {
								item.tax += tax.TAX1_VAL;
								item.tax = dm.getPriceFormatted(formatterCurrency, item.tax);
								item.gross += tax.TAX1_AMT;
								item.gross = dm.getPriceFormatted(formatterCurrency, item.gross);
							}
							if (item2 != null) {
								item2.tax += tax.TAX2_VAL;
								item2.tax = dm.getPriceFormatted(formatterCurrency, item2.tax);
								item2.gross += tax.TAX2_AMT;
								item2.gross = dm.getPriceFormatted(formatterCurrency, item2.gross);
							}
							valTax2 += tax.TAX2_VAL;
							valTax2 = dm.getPriceFormatted(formatterCurrency, valTax2);

							if (calculateMemberIssue)
								amtMemberIssuePoints += tax.TOTAL_MEMBER_AMT;
						}

						// On the last item of a paid bill, the stored figures replace the summed
						// ones, after an optional debug comparison.
						if (isPaid && i == lOrders.size() - 1) {
							boolean isDebug = PrefManager.isDebug();
							if (isDebug) {
								boolean totalNotTally = false;
								// sanity check
								if (amtItemsSales != billPaidDetail.getPaidSubTotal()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Sub Total Calculate value(" + amtItemsSales + ") and Paid(" + billPaidDetail.getPaidSubTotal() + ") value not tally");
									totalNotTally = true;
								}
								if (valTaxBefore != billPaidDetail.getPaidTaxBefore()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Before Tax Calculate value(" + valTaxBefore + ") and Paid(" + billPaidDetail.getPaidTaxBefore() + ") value not tally");
									totalNotTally = true;
								}
								if (valDiscount != billPaidDetail.getPaidDiscount()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Discount Calculate value(" + valDiscount + ") and Paid(" + billPaidDetail.getPaidDiscount() + ") value not tally");
									totalNotTally = true;
								}
								if (valTax1 != billPaidDetail.getPaidTax1()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Tax1 Calculate value(" + valTax1 + ") and Paid(" + billPaidDetail.getPaidTax1() + ") value not tally");
									totalNotTally = true;
								}
								if (valTax2 != billPaidDetail.getPaidTax2()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Tax2 Calculate value(" + valTax2 + ") and Paid(" + billPaidDetail.getPaidTax2() + ") value not tally");
									totalNotTally = true;
								}
								if (amtGrossTotal != billPaidDetail.getPaidTotal()) {
									DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] Total Calculate value(" + amtGrossTotal + ") and Paid(" + billPaidDetail.getPaidTotal() + ") value not tally");
									totalNotTally = true;
								}
								if (totalNotTally) {
									for (OrderDetail detail : lOrders) {
										try {
											DishManager.eventWarning("OrderManager", "[" + billPaidDetail.getReceiptNo() + "] " + detail.toJSON().toString());
										} catch (Exception e) {
											// do nothing
										}
									}
									// Logs at most 12 frames of the current stack (indices 0 to
									// 11).
									StringBuilder sb = new StringBuilder();
									StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
									for (int a = 0; a < stackTraceElements.length; a++) {
										sb.append(stackTraceElements[a].toString() + "\n");
										if (a > 10) break;
									}
									DishManager.eventWarning("OrderManager", "[StackTrace]" + sb.toString());
									PrefManager.setSendLog();
								}
							}

							// Whatever was summed, a paid bill reports the sub total, discount,
							// tax-before, taxes and total stored on its first paid item.
							amtItemsSales = billPaidDetail.getPaidSubTotal();
							valDiscount = billPaidDetail.getPaidDiscount();
							amtTaxBefore = billPaidDetail.getPaidTaxBefore();
							valTax1 = billPaidDetail.getPaidTax1();
							valTax2 = billPaidDetail.getPaidTax2();
							amtGrossTotal = billPaidDetail.getPaidTotal();
						}
					}
				}
			}
		}

	    /**
	     * When the table number passes checkNPT, the bracketed tag sets the order's tax-before
	     * name and rate. Example: table "5[NPT:10:Svc]" sets rate 10 with name "Svc".
	     */
	    private void configureTable(DishManager dm, Order order) {
	    	String src = order.getTable().getTableNo();

			if (OrderDetail.checkNPT(src)) {
				taxable object = new taxable(src, "NPT", PrefManager.getTaxBeforeName(dm));

				order.setTaxBefore(object.name, object.per);
			}
		}

		public double getSubTotalAmount() {
			return amtItemsSales;
		}

		public double getAmtMemberIssue() {
	        return amtMemberIssuePoints;
        }

		/**
		 * Subtracts item-level discount only; bill discount is not taken off here.
		 */
		public double getItemNetTotalAmount() {
			return amtItemsSales - valItemDiscount;
        }

		public double getTotalAmountToBeTaxBefore() {
			return amtTaxBefore;
		}

		/**
		 * Starts from the bill-discountable sales and subtracts the live discount-by-value item's
		 * price. When there is none, it subtracts the price of every item whose dish id is below
		 * DISCOUNT_BY_VALUE_VIRTUAL. Tax-before is added when its rate is positive.
		 */
		public double getTotalAmountToBeDiscounted() {
			double amt = amtDiscount;

			if (Order.this.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
				amt =  amt - Order.this.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL).getPriceValue();
			} else {
				for (OrderDetail detail : Order.this.getAll(false)) {
					if (detail.getDishId() < OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)
						amt =  amt - detail.getPriceValue();
				}
			}
			if (perTaxBefore > (double)0) amt = amt + valTaxBefore;
			return amt;
		}

		/**
		 * The tax1 base always includes the tax-before amount after discount.
		 */
		public double getTotalAmountToBeTax1() {
			double amt = amtTax1AfterDis;
			amt = amt + valTaxBeforeAfterDis;
			return amt;
		}

		/**
		 * The tax2 base includes tax-before only when tax2 is set to include it.
		 */
		public double getTotalAmountToBeTax2() {
			double amt = amtTax2AfterDis;
			if (propertyTax2BeforeTax) amt = amt + valTaxBeforeAfterDis;
			return amt;
		}

		/**
		 * Returns null, not an empty list, when no taxed item exists, so callers must check for
		 * null.
		 */
		public List<TaxAmount> listTax1Map() {
			if (hTax1 != null && !hTax1.isEmpty()) {
				return new ArrayList<TaxAmount>(hTax1.values());
			} else {
                return null;
            }
		}

		public List<TaxAmount> listTax2Map() {
			if (hTax2 != null && !hTax2.isEmpty()) {
				return new ArrayList<TaxAmount>(hTax2.values());
			} else {
                return null;
            }
		}

		/**
		 * Joins frames with no separator between them.
		 */
		private String buildStackTraceString(StackTraceElement[] e) {
			StringBuilder sb = new StringBuilder();
			if (e != null && e.length > 0) {
				for (StackTraceElement element : e) {
					sb.append(element.toString());
				}
			}
			return sb.toString();
		}

	    // parses "[<tag>:<percentage>:<name>]" out of the table number
	    class taxable {
	        String name;
	        double per;
	        /**
	         * Trace for "5[NPT:10:Svc]" with tag "NPT": the text after "[NPT" up to "]" is
	         * ":10:Svc", which splits into "", "10" and "Svc", giving per 10 and name "Svc".
	         * Without a second or third part, per stays 0 or the name stays the default.
	         */
	        taxable(String tableNo, String tag, String defaultVal) {
	            if (tableNo.contains("[" + tag)) {
	                try {
	                    int offset = tableNo.indexOf("[" + tag);
	                    tableNo = tableNo.substring(offset + tag.length() + 1, tableNo.indexOf("]", offset));
	                    name = defaultVal;
	                    per = 0.0;
	                    if (!TextUtils.isEmpty(tableNo)) {
	                        String [] no = tableNo.split(":", 3);
	                        if (no != null && no.length >= 2) {
	                            try {
	                                per = Double.parseDouble(no[1]);
	                            } catch (Exception e) {
	                                DishManager.eventError("Payment Manager", "encounter error when parsing "+tableNo);
	                            }
	                        }
	                        if (no != null && no.length == 3 && !TextUtils.isEmpty(no[2])) {
	                            name = no[2];
	                        }
	                    }
	                } catch (Exception e) {
	                    // Any failure while cutting the text leaves per at 0 and name at null.
	                    DishManager.eventError("Payment Manager", "encounter "+e.getClass().getSimpleName()+" when parsing "+tableNo);
	                    per = 0;
	                    name = null;
	                }
	            }
	        }
	    }
	}

	/**
	 * Orders items by create time, newest first.
	 */
	class OrderDetailComparatorByCreationDate implements Comparator<OrderDetail> {
		@Override
		public int compare(OrderDetail oD1, OrderDetail oD2) {
			try {
				TimeStamp com1 = null;
				TimeStamp com2 = null;

				// Which time field is used depends only on the first argument's temp create time;
				// both sides are then read from that same field.
				if (oD1.getTempCreateTime() != 0) {
					com1 = new TimeStamp(oD1.getTempCreateTime());
					com2 = new TimeStamp(oD2.getTempCreateTime());
				} else {
					com1 = new TimeStamp(oD1.getCreateTime());
					com2 = new TimeStamp(oD2.getCreateTime());
				}

				// Arguments are reversed, so 200 sorts before 100.
				return com2.compareTo(com1);
			} catch (IllegalArgumentException e) {
				Log.d("SORT", "Encountered " + e.getClass().getName() + ":" + e.getMessage());
				Log.d("COMPARE", "1:" + oD1.toString() + "\n2:" + oD2.toString());
				return 0;
			}
		}
	}

    public class SetMeal {
		public OrderDetail parent;
		public List<OrderDetail> children = new ArrayList<OrderDetail>();
        public int			qty = 0;
		/**
		 * Sorts the children list in place and returns the same list, using promotion order when
		 * the order's sortPromotion flag is on.
		 */
		public List<OrderDetail> getSortedChildren() {
			if (sortPromotion) {
				new OrderDetailSort(OrderDetailSort.SORT.PROMOTION_ORDER_SEQUENCE, true, false)
						.sortForOrder(children);
			} else {
				new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false)
						.sortForOrder(children);
			}
			return children;
		}
    }

	/**
	 * The parent is the top-level item whose initial create time equals createdTime; children are
	 * non-cancelled items whose parent id equals it, with qty summing their quantities. Returns
	 * null for 0 or below, and parent stays null when no item matches.
	 */
	public SetMeal getSetMeal(long createdTime) {
		if (createdTime <= 0) return null;

		SetMeal result = new SetMeal();
		List<OrderDetail> list = getAll(false);
		for (OrderDetail selected : list) {
			if (selected.getParentGlobalId() == 0 && selected.getInitialCreateTime() == createdTime) {
				result.parent = selected;
			} else if (selected.getParentGlobalId() == createdTime) {
				if (selected.getStatus() != OrderDetail.STATUS.CANCEL) {
					result.children.add(selected);
					result.qty += selected.getQuantity();
				}
			}
		}

		return result;
	}

	/**
	 * A cancelled order with no items counts as a valid cancel; otherwise every item must report a
	 * valid cancel.
	 */
	public boolean isValidCancel() {
		if (getStatus() != OrderDetail.STATUS.CANCEL)
			return false;

		Collection<OrderDetail> details = hDishOrder.values();

		for (OrderDetail detail : details) {
			if (!detail.isValidCancel())
			    return false;
		}
		return true;
	}

	/**
	 * Acts only on a PAID order and returns false otherwise. Reopening to billing marks items
	 * reopened with the actor info, plus the message, and sets BILLED. Otherwise items at or below
	 * PAID are cancelled with the message as note and a CANCEL log, and the order becomes CANCEL.
	 */
	public boolean reopen(Context ctx, boolean toBilling, String message) {
        synchronized (Order.class) {
            if (getStatus() == OrderDetail.STATUS.PAID) {
                resetCache();
                Collection<OrderDetail> details = hDishOrder.values();

                JSONObject p = PrefManager.getActorInfo(ctx);
                if (toBilling && !TextUtils.isEmpty(message)) {
                    try {
                        p.put(KEY.MESSAGE, message);
                    } catch (Exception e) {
                    }

                }
                for (OrderDetail detail : details) {
                    if (detail.getStatus() <= OrderDetail.STATUS.PAID) {
                        if (!toBilling) {
                            detail.setStatus(OrderDetail.STATUS.CANCEL);
                            detail.setCancelNote(message);
                            if (p != null) {
                                detail.logAction("CANCEL", p);
                            }
                        } else {
                            detail.setReopen(p);
                        }
                    }
                }
                if (toBilling) {
                    setStatus(OrderDetail.STATUS.BILLED);
                    DishManager.eventInfo("OrderManager", "Reopen " + PrintJob.getReceiptString(DishManager.getInstance(), this));
                } else {
                    setStatus(OrderDetail.STATUS.CANCEL);
                    DishManager.eventInfo("OrderManager", "Cancel " + PrintJob.getReceiptString(DishManager.getInstance(), this));
                }

                setDirty(true);
                return true;
            }
        }
		return false;
	}

	/**
	 * Marks every item refunded at the given time with the actor info, sets REFUND, clears reopen
	 * flags and marks dirty; always returns true.
	 */
	public boolean refund(Context ctx, long time) {
        synchronized (Order.class) {
            Collection<OrderDetail> details = hDishOrder.values();

            JSONObject p = PrefManager.getActorInfo(ctx);
            for (OrderDetail detail : details) {
                detail.setRefund(p, time);
            }
            setStatus(OrderDetail.STATUS.REFUND);
            resetReopen();
            setDirty(true);
        }
        return true;
	}

	public boolean isRefund() {
		if (status == OrderDetail.STATUS.REFUND)
			return true;
		return false;
	}

	/**
	 * True for PAID and for any status numbered above it.
	 */
	public boolean canReopen() {
		if (status >= OrderDetail.STATUS.PAID)
			return true;
		return false;
	}

	/**
	 * Marks dirty and clears caches only when some item actually changed; always returns true.
	 */
	public boolean resetReopen() {
	    boolean update = false;
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
            if (detail.resetReopen())
                update = true;
		}
		if (update) {
		    setDirty(true);
			resetCache();
        }
		return true;
	}

	public boolean isReopen() {
		Collection<OrderDetail> details = hDishOrder.values();
		for (OrderDetail detail : details) {
			if (detail.isReopen())
				return true;
		}
		return false;
	}

	/**
	 * Builds a new unsaved order with the same table and pax. fromMenu rebuilds each live item
	 * from the current menu by price name; otherwise each item is cloned and reset to pending with
	 * no cloud, receipt or global id.
	 */
	public Order duplicate(DishManager dm, boolean fromMenu) {
		Order order;
		synchronized (this) {
			order = new Order();
			order.getTable().set(getTable());
			order.setNoPax(getNoPax());
			Collection<OrderDetail> details = hDishOrder.values();
			long time = System.currentTimeMillis();
			for (OrderDetail detail : details) {
				// The time is bumped for every item, skipped ones too, so each copy gets a
				// distinct create time and therefore a distinct key.
				time++;
				if (detail.getStatus() == OrderDetail.STATUS.CANCEL || detail.getQuantity() == 0)
					continue;
				if (fromMenu) {
					// rebuild the item from the current menu
					long dishId = detail.getDishId();
					Dish dish = dm.getDish(dishId);
					if (dish == null) {
						DishManager.eventWarning("OrderManager", "Duplicate Order encounter dish not found:" + dishId);
						continue;
					}
					String priceName = detail.getPriceName();
					Price price = null;
					// The first menu price whose name equals the old price name is used; an item
					// with no such price is skipped with a warning.
					for (int i = 0; i < dish.prices.size(); i++) {
						Price candidate = dish.prices.get(i);
						Name name = dm.pricesName.findName(candidate.getNameId());
						if (name != null && name.getName().compareTo(priceName) == 0) {
							price = candidate;
							break;
						}
					}
					if (price == null) {
						DishManager.eventWarning("OrderManager", "Duplicate Order encounter price(" + priceName + ") not found for dish:" + dishId);
						continue;
					}
					// The menu's printable price name goes into the key, but value, original
					// price, sort and quantity are then overwritten with the old item's values.
					OrderDetail newDetail = order.findOrderDetail(dish, dm.pricesName.getPrintableName(price.getNameId()),
							price.getValue(), time, price.getUsages(0, false), detail.getCategoryMaster(), null);
					newDetail.setComment(detail.getComment(true, false));
					newDetail.setMessage(detail.getMessage());
					newDetail.setParentName(detail.getParentName());
					newDetail.setOriginalPriceVal(detail.getOriginalPriceVal(null));
					newDetail.setPriceValue(detail.getPriceValue());
					newDetail.setDishSort(detail.getDishSort());
					newDetail.setQuantity(detail.getQuantity());
					newDetail.setCategoryMaster(detail.getCategoryMaster());
					newDetail.setDirty(true);
					order.addDetail(newDetail, false, false);
					order.setDirty(true);
				} else {
					OrderDetail newDetail = detail.clone();
					newDetail.setStatus(-1);
					newDetail.setCloud("");
					newDetail.setReceiptNo(0L);
					newDetail.setGlobalId(0L);
					newDetail.setCreateTime(time);
					newDetail.setDirty(true);
					order.addDetail(newDetail, false, false);
					order.setDirty(true);
				}
			}
			// Bill-level fields are copied only for a plain copy that kept at least one item; a
			// menu rebuild keeps the preference defaults set by the new order's constructor.
			if (!fromMenu && !order.getAll(true).isEmpty()) {
				order.setTaxBefore(getTaxBeforeName(), getTaxBefore(true));
				order.setDiscount(getDiscount());
				order.setDiscountNote(getDiscountNote());
				order.setCancelNote(getCancelNote());
				order.setDeliveryNote(getDeliveryNote());
				order.setTax1(getTax1Name(), getTax1());
				order.setTax2(getTax2Name(), getTax2(), getTax2BeforeTax());
				order.setPrintedSubTotal(getPrintedSubTotal());
				order.setPrintedTaxBefore(getPrintedTaxBefore());
				order.setPrintedDiscount(getPrintedDiscount());
				order.setPrintedTax1(getPrintedTax1());
				order.setPrintedTax2(getPrintedTax2());
				order.setPrintedTotal(getPrintedTotal());
				order.setPrintedActualTotal(getPrintedActualTotal());
				order.setPaidTip(getPaidTip());
				order.setPaidMode(getPaidMode());
				order.setSpecialNote(getSpecialNote(), false);
				// getAgentCode joins the list, so several codes arrive here as one entry such as
				// "A, B".
				order.setAgentCode(getAgentCode(), true);
			}
		}
		return order;
	}

	/**
	 * A null member clears member, membership, discount note and discount on the order and every
	 * item. Otherwise each item gets the member's JSON plus the order's current membership, note
	 * and discount. Failures on single items are ignored, and caches are cleared at the end.
	 */
	public void updateMemberOrderDetails(AbstractJSONMember member) {
		if (member == null) {
			setMember(null);
			setMembership("");
			setDiscountNote("");
			setDiscount(0.0);
			setDirty(true);
			for (OrderDetail detail : getAll(false)) {
				try {
					detail.setMember(null);
					detail.setMembership("");
					detail.setDiscountNote("");
					detail.setDiscount(0.0, true);
					detail.setDirty(true);
				} catch (Exception e) {
				}
			}
		} else {
			for (OrderDetail detail : getAll(false)) {
				try {
					detail.setMember(member.toJSON().toString());
					detail.setMembership(getMembership());
					detail.setDiscountNote(getDiscountNote());
					detail.setDiscount(getDiscount(), true);
					detail.setDirty(true);
				} catch (Exception e) {
				}
			}
		}
		resetCache();
	}
	
	public void scanPromo(final DishManager dm) {
		scanPromo(dm, false);
	}

	/**
	 * Reprices items from promotion tags, then merges and re-keys them. Steps: split pending
	 * multi-quantity items into singles, find promotions, group eligible items by name, apply
	 * discounts to the cheapest items first, restore unmatched items, merge singles back, renumber
	 * create times, and rebuild the map.
	 */
	public void scanPromo(final DishManager dm, boolean forceScan) {
		// A plan value of 0 turns the whole scan off.
		int plan = MyPlan.getPlanPromotion(dm.getContext());
		if (plan == 0) return;

		boolean nonDiscount = false;
		// "[NBD]" in the table content skips finding and applying promotions, but items are still
		// split, restored and merged.
		if (getTable() != null && getTable().getContent().contains("[NBD]")) {
			nonDiscount = true;
		}

		List<Promotion> listPromo = new LinkedList<Promotion>();
		OrderListByPricename	pricegroup = new OrderListByPricename();
		List<OrderDetail>	detailList = getAll(false);

		// Nothing happens unless at least one item is dirty.
		boolean doUpdate = false;
		for (OrderDetail detail : detailList) {
			if (detail.isDirty()) {
				doUpdate = true;
				break;
			}
		}

		if (!doUpdate) return;
		// Without force and without a pending updatePromo, some item must be flagged for a
		// promotion update before the scan continues.
		if (!forceScan && !updatePromo) {
			// check if anything is update
			for (OrderDetail detail : detailList) {
				if (detail.isUpdatePromo()) {
					forceScan = true;
				}

				if (forceScan) break;
			}
			if (!forceScan) return;
		}

		// Items that are parents of set meals are never split, and are merged only by create time.
		HashSet<Long> hsetParent = new HashSet<Long>();
		for (OrderDetail detail : detailList) {
			if (detail.getParentGlobalId() > 0)
				hsetParent.add(detail.getParentGlobalId());
		}

		lastDirtyUpdateTime = System.currentTimeMillis() - 1;
		List<OrderDetail> detailList2 = new ArrayList<OrderDetail>();
		long t = 1;
		for (OrderDetail detail : detailList) {
			boolean done = false;

			// Example: a pending auto-combine item with quantity 3 becomes the original with
			// quantity 1 and a temp id, plus two replicas with quantity 1 each, so each unit can
			// be priced separately.
			if (detail.getQuantity() > 1 && detail.getStatus() < 0) {
				// split pending items into single quantities
				if (detail.getAutoCombine()) {
					int qty = detail.getQuantity();

					if (qty > 1 && !hsetParent.contains(detail.getInitialCreateTime())) {
						done = true;
						try {
							detail.setTempID(t++);
							detail.setQuantity(1);

							detailList2.add(detail);
							for (int i = 1; i < qty; i++) {
								OrderDetail newDetail = detail.replicate();
								if (newDetail != null) {
									newDetail.setQuantity(1);
									detailList2.add(newDetail);
								}
							}
						} catch (Exception e) {
							DishManager.eventError("OrderManager", "scanPromo has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
						}
					}
				}
			}

			if (!done)
				detailList2.add(detail);
		}

		// Promotion tags come from item category names containing "[PROMO" and from the full names
		// of category masters used by the items.
		if (!nonDiscount) {
			// get all category name list
			LinkedHashSet<String> setCat = new LinkedHashSet<String>();
			LinkedHashSet<String> setCatMater = new LinkedHashSet<String>();

			for (OrderDetail detail : detailList2) {
				String catmaster = detail.getCategoryMaster();
				if (!TextUtils.isEmpty(catmaster) && !setCatMater.contains(catmaster)) {
					setCatMater.add(catmaster);
				}
				String cat = getCategoryName(detail);
				if (!TextUtils.isEmpty(cat) && cat.contains("[PROMO")) {
					if (!setCat.contains(cat))
						setCat.add(cat);
				}
			}

			LinkedHashSet<String> setPromo = new LinkedHashSet<String>();
			if (setCat.size() > 0) {
				for (String cat : setCat) {
					setPromo = getListOfPromo(cat, setPromo);
				}
			}

			// find it in promo and process
			int size = setCatMater.size();
			// Each category master named by an item, in short or full form, adds the tags in its
			// full name; the loop stops once every collected name has been matched.
			if (size > 0) {
				List<CategoryMaster> listMater = dm.getCategoryMaster();

				for (CategoryMaster cat : listMater) {
					if (setCatMater.contains(cat.getName(false)) || setCatMater.contains(cat.getName(true))) {
						setPromo = getListOfPromo(cat.getName(true), setPromo);
						size--;
						if (size == 0) break;
					}
				}
			}

			// Each tag becomes a Promotion, in the order first found.
			for (String promo : setPromo) {
				Promotion pro = new Promotion(dm, promo);
				listPromo.add(pro);
			}
		}

		for (OrderDetail detail : detailList2) {
			boolean found = false;
            detail.resetUpdatePromo();
			// Not eligible: paid or later, quantity other than 1, "[ND]" or "[NBD]" in dish, price
			// or category name, or an original price of 0 or less. Such items get their stored
			// price name and original price back.
			if (detail.getStatus() >= OrderDetail.STATUS.PAID || detail.getQuantity() != 1 || detail.getDishName().contains("[ND]") || detail.getPriceName().contains("[ND]") || detail.getCategory(false).contains("[ND]")
					|| detail.getDishName().contains("[NBD]") || detail.getPriceName().contains("[NBD]") || detail.getCategory(false).contains("[NBD]")
					|| detail.getOriginalPriceVal(false) <= 0.0) {
                // not eligible for promotion, restore the original price name
                if (detail.getTag2() != null && detail.getTag2() instanceof String) {
                    detail.setItemDiscountNote("");
                    detail.setPriceName((String) detail.getTag2());
                    detail.setPriceValue(detail.getOriginalPriceVal(null));
                    detail.setDirty(false);
                }
			}
            else if (detail.getStatus() <= OrderDetail.STATUS.BILLED) {
                // Stops at the first promotion that accepts the item, so an item joins one group
                // only and earlier promotions take precedence.
                for (Promotion promo : listPromo) {
                    String pricename = null;
                    if (found) break;
                    // tag2 holds the price name the item had before any promotion; when set, it is
                    // used for matching instead of the current promoted name.
                    if (detail.getTag2() != null && detail.getTag2() instanceof String) {
                        pricename = (String) detail.getTag2();
                    } else {
                        pricename = detail.getCleanPriceName();
                    }

                    // Type 1 promotions match by category and group under "CAT#" plus the
                    // category; the others match by price name.
                    if (promo.getType() == 1) {
                        // CategoryMaster
                        String category = detail.getCategoryNameWithoutFilter(true);
                        if (TextUtils.isEmpty(category)) {
                            found = false;
                            continue;
                        }
                        String match = promo.getMatchName(category);
                        if (promo.checkCategoryname(match)) {
                            pricegroup.add(match, detail);
                            found = true;
                        }
                    } else {
                        // Price Item
                        if (promo.checkPricename(pricename)) {
                            pricegroup.add(pricename, detail);
                            found = true;
                        }
                    }
                }

                if (!found && detail.getTag2() != null && detail.getTag2() instanceof String) {
                    detail.setItemDiscountNote("");
                    detail.setPriceName((String) detail.getTag2());
                    detail.setPriceValue(detail.getOriginalPriceVal(null));
                    detail.setDirty(false);
                }
            } else {
                if (detail.getTag2() != null && detail.getTag2() instanceof String) {
                    detail.setItemDiscountNote("");
                    detail.setPriceName((String) detail.getTag2());
                    detail.setPriceValue(detail.getOriginalPriceVal(null));
                    detail.setDirty(false);
                }
            }
		}
		
		if (!nonDiscount) {
			// Groups are sorted cheapest first before any promotion takes items, and flush then
			// restores whatever items are left in the groups.
			pricegroup.sort();
			for (Promotion promo : listPromo) {
				pricegroup.calculatePromotion(promo);

			}
			pricegroup.flush();
		}

		// Tracks the last-touched item, so it can be redirected if merging absorbs it.
		OrderDetail skipDetail = getLastOrderDetail();

		HashMap<String, OrderDetail> hoMergedOD = new HashMap<String, OrderDetail>();
		for (OrderDetail detail : detailList2) {
			// Items merge only when dish, name, parent, price, global id, category, comment,
			// status and initial create time all match.
			String key = detail.getDishId() + detail.getDishName() + " " + detail.getParentGlobalId() + " " + detail.getPriceName() + " " + detail.getPriceValue() + " " + detail.getGlobalId() + " " + detail.getCategoryMaster() + " " + detail.getComment(false, false) + " " + detail.getStatus() + " " + detail.getInitialCreateTime();
			// Adding the create time keeps apart anything that must not merge: saved or
			// non-pending items, quantities other than 1, items without auto-combine, set parents,
			// or all items when auto-combine is off.
			if (!autoCombineItem || detail.getStatus() >= 0 || detail.getQuantity() != 1 || !detail.getAutoCombine() || hsetParent.contains(detail.getInitialCreateTime())) {
				key += " " + detail.getCreateTime();
			}
			OrderDetail existing = hoMergedOD.get(key);

			if (existing == null) {
				hoMergedOD.put(key, detail);
			} else {
				// The merged-away object leaves the order, so the pointer moves to the surviving
				// object.
				if (skipDetail != null && skipDetail.getKey().equals(detail.getKey())) {
					setLastOrderDetail(existing);  // continue to use the same object by maintaining the pointer
					skipDetail = null;
				}
				existing.setQuantity(existing.getQuantity() + detail.getQuantity());
			}
		}
		// due to auto-combine, sequencing issue may come back so that we need to recalcuate the order
		List<OrderDetail> mergedOD = new ArrayList<OrderDetail>(hoMergedOD.values());
		new OrderDetailSort(OrderDetailSort.SORT.ORDER_SEQUENCE, true, false)
            .sortForOrder(mergedOD);
		// After sorting, the first item keeps its time and each later one gets the previous time
		// minus 1; for example 500, 480 and 470 become 500, 499 and 498.
		long createdTime = 0;

		for (OrderDetail detail : mergedOD) {
			if (createdTime == 0) {
				createdTime = detail.getCreateTime();
			} else {
				createdTime--;
				detail.setCreateTime(createdTime);
			}
		}
		// Rebuilding from the merged list drops the absorbed duplicates from the map.
		resetExistingOrder(mergedOD);
		// This comes after resetExistingOrder because its resetCache sets updatePromo back to
		// true.
		updatePromo = false;
	}

	/**
	 * Reads the "name" of the first object in the item's category JSON array, trimmed; returns
	 * null for an empty category or unparsable JSON.
	 */
	private String getCategoryName(OrderDetail detail) {
		String category = detail.getCategory(true);
		if (!TextUtils.isEmpty(category)) {
			try {
				JSONArray array = new JSONArray(category);
				JSONObject object = array.getJSONObject(0);
				category = object.getString(KEY.NAME);
				if (!TextUtils.isEmpty(category)) {
					category = category.trim();
				}
				return category;
			} catch (Exception e) {
				// do nothing
			}
		}
		return null;
	}

	/**
	 * Adds each "[PROMO" tag found after index 0, from the bracket up to but not including "]".
	 * Example: "Drinks [PROMO:B1:1:Tea,Tea:PER_DIS,50]" adds "[PROMO:B1:1:Tea,Tea:PER_DIS,50".
	 * Duplicates are skipped, and first-seen order is kept.
	 */
	LinkedHashSet<String> getListOfPromo(String category, LinkedHashSet<String> originalList) {
		int offset = 0;

		while (category.indexOf("[PROMO", offset) > 0) {
			int start = category.indexOf("[PROMO", offset);
			// Searching resumes just past the start of the last match, so the next search does not
			// find the same tag again.
			offset = start + 5;
			int offsetEnd = category.indexOf("]", offset);
			if (offsetEnd > 0) {
				String name = category.substring(start, offsetEnd);
				if (!originalList.contains(name)) {
					originalList.add(name);
				}
			} else
				break;
		}
		return originalList;
	}

	public class Promotion {
		int	type = 0;
		public String promoCode = null;
		public	String lMatchName[] = null;  // priceName
		int x;
		List<ComputeDiscount> lComputeDiscount = null;
		HashMap<String, Integer> priceCount = null;

		public Promotion(final DishManager dm, String promo) {
			String[] p = promo.split(":");  // PROMO:code:x:[item1,item2..]:DISCOUNT flags
			// For "[PROMO:B1:1:Tea,Tea:PER_DIS,50]" the parts are the prefix, code "B1", count
			// "1", match names "Tea,Tea" and one discount clause "PER_DIS,50". A prefix containing
			// "PROMOV2" switches to category matching.
			if (p[0].contains("PROMOV2"))
				type  = 1;
			promoCode = p[1];
			x = Integer.parseInt(p[2]);
			lMatchName = p[3].split(",");
			for (int i = 0; i < lMatchName.length; i++) {
			    if (type == 1)
				    lMatchName[i] = PriceFormula.extractCategoryName(dm, lMatchName[i]);
			    else
                    lMatchName[i] = PriceFormula.extractPriceName(dm, lMatchName[i]);
			}

			lComputeDiscount = new ArrayList<ComputeDiscount>();
			// Every part from the fifth on is one discount clause. calculatePromotion pairs them
			// with match names by position, so the second name uses the second clause.
			for (int i = 4; i < p.length; i++) {
				ComputeDiscount discount = new ComputeDiscount(dm, promoCode, p[i]);
				lComputeDiscount.add(discount);
			}
		}

		int getType() { return type; }

		/**
		 * The item's price name is trimmed and compared without case; category matching in
		 * checkCategoryname compares without trimming.
		 */
		boolean checkPricename(String pricename) {
			String trimmed = pricename.trim();
			for (String name : lMatchName) {
				if (trimmed.compareToIgnoreCase(name) == 0) return true;
			}
			return false;
		}

		boolean checkCategoryname(String category) {
			for (String name : lMatchName) {
				if (category.compareToIgnoreCase(name) == 0) return true;
			}
			return false;
		}

		/**
		 * Category names get the "CAT#" prefix, so category groups cannot share a group with
		 * price-name groups.
		 */
		String getMatchName(String name) {
			if (type == 1) {
				return "CAT#" + name.trim();
			} else {
				return name.trim();
			}
		}

        /**
         * Counts how often each match name is required, built once. Example: names "Tea,Tea,Cake"
         * give Tea 2 and Cake 1.
         */
        public HashMap<String, Integer> getPricenameCount() {
			if (priceCount == null) {
                priceCount = new HashMap<String, Integer>();
                Integer value = null;
                for (String pricename: lMatchName) {
                    value = priceCount.get(pricename);
                    if (value == null) {
                        value = new Integer(0);
                        priceCount.put(pricename, value);
                    }
                    value++;
                    priceCount.put(pricename, value);
                }
            }
            return priceCount;
        }
	}

	/**
	 * One discount clause of a promotion. Its type stays null when the keyword is not recognised,
	 * and calulcate then leaves the item unchanged.
	 */
	public class ComputeDiscount {
		DishManager manager;
		String[] listPriceName;
		double value;
		DISCOUNT_TYPE type;
		String promoName;

		/**
		 * Parses the trimmed text as the discount value; on failure it logs, keeps the previous
		 * value and returns false.
		 */
		boolean updateValue(String val) {
			try {
				value = Double.parseDouble(val.trim());
				return true;
			} catch (Exception e) {
				DishManager.eventError("OrderManager", "ComputeDiscount has encountered " + e.getClass().toString() +":" + e.getMessage());
			}
			return false;
		}
		/**
		 * Keyword then arguments, comma-separated: "PER_DIS,50" is a 50 percent cut, "FIXED_DIS,2"
		 * takes 2 off, "FIXED_PRICE,5" sets the price to 5, and "PRICENAME,A,B" switches to the
		 * dish's price named A or else B.
		 */
		public ComputeDiscount(DishManager dm, String promo, String discount) {
			manager = dm;
			promoName = promo;
			String p[] = discount.split(",");
			try {
				if (p[0].compareToIgnoreCase("PRICENAME") == 0) {
					type = DISCOUNT_TYPE.PRICENAME;
					listPriceName = new String[p.length - 1];
					for (int i = 1; i < p.length; i++) {
						listPriceName[i - 1] = PriceFormula.extractPriceName(dm, p[i]);
					}
				} else if (p[0].compareToIgnoreCase("FIXED_PRICE") == 0) {
					type = DISCOUNT_TYPE.FIXED_PRICE;
					// double (absolute value)
					if (!updateValue(p[1]))
						return;
				} else if (p[0].compareToIgnoreCase("PER_DIS") == 0) {
					type = DISCOUNT_TYPE.PER_DIS;
					if (!updateValue(p[1]))
						return;
				} else if (p[0].compareToIgnoreCase("FIXED_DIS") == 0) {
					type = DISCOUNT_TYPE.FIXED_DIS;
					if (!updateValue(p[1]))
						return;
				} else if (p[0].compareToIgnoreCase("FIXED_INC") == 0) {
					type = DISCOUNT_TYPE.FIXED_INC;
					if (!updateValue(p[1]))
						return;
				} else if (p[0].compareToIgnoreCase("PER_INC") == 0) {
					type = DISCOUNT_TYPE.PER_INC;
					if (!updateValue(p[1]))
						return;
				}
			} catch (Exception e) {
				DishManager.eventWarning("OrderManager", "Encountered " + e.getClass().getSimpleName() + "; " + e.getMessage() + "; Promotion " + promo + " encoding: " + discount);
			}
		}

		/**
		 * Reprices one item. The first time, its clean price name is saved in tag2; later calls
		 * restore that name before applying, so repeated scans never stack discounts on a promoted
		 * name.
		 */
		public OrderDetail calulcate(OrderDetail detail, int discountIndex, int posIndex) {
			if (type == DISCOUNT_TYPE.PRICENAME) {
				// lookup price object
                PricesName prices_name = manager.pricesName;
                Dish dish = manager.getDish(detail.getDishId());
                List<Price> listPrice = dish.getListPrices();
                if (detail.getTag2() == null)
                    detail.setTag2(detail.getCleanPriceName());
                Price object = null;
                int i = 0;
                // Price names are tried in clause order, and the first one the dish actually has
                // wins; with no match the item returns to its saved name and original price.
                while (i < listPriceName.length) {
                    String pricename = listPriceName[i];
                    int j = 0;
                    while (j < listPrice.size()) {
                        if (pricename.compareTo(prices_name.getPrintableName(listPrice.get(j).getNameId())) == 0) {
                            object =  listPrice.get(j);
                        }
                        if (object != null) break;
                        j++;
                    }
                    if (object != null) break;
                    i++;
                }
                if (object != null) {
                    detail.setPriceName(prices_name.getPrintableName(object.getNameId()));
                    detail.setPriceValue(object.getValue());
                    detail.setDirty(false);
				} else {
                    if (detail.getTag2() != null) {
                        detail.setPriceName((String)detail.getTag2());
                        detail.setPriceValue(detail.getOriginalPriceVal(null));
                        detail.setDirty(false);
                    }
				}
			} else if (type == DISCOUNT_TYPE.FIXED_PRICE) {
				if (detail.getTag2() == null)
					detail.setTag2(detail.getCleanPriceName());
				else
					detail.setPriceName((String)detail.getTag2());

				detail.setPriceValue(value);
				detail.setDirty(false);
			} else if (type == DISCOUNT_TYPE.FIXED_DIS) {
				if (detail.getTag2() == null)
					detail.setTag2(detail.getCleanPriceName());
				else
					detail.setPriceName((String)detail.getTag2());

				// Example: original 12 with FIXED_DIS 2 gives 10, rounded by the currency format;
				// FIXED_INC 2 would give 14.
				double amount = detail.getOriginalPriceVal(null) - value;
				amount = manager.getPriceFormatted(formatterCurrency, amount);
				detail.setPriceValue(amount);
				detail.setDirty(false);
			} else if (type == DISCOUNT_TYPE.PER_DIS) {
				if (detail.getTag2() == null)
					detail.setTag2(detail.getCleanPriceName());
				else
					detail.setPriceName((String)detail.getTag2());

				// Example: original 12 with PER_DIS 50 gives 12 * 50 / 100 = 6.
				double amount = detail.getOriginalPriceVal(null) * (100 - value) / (double)100;
				amount = manager.getPriceFormatted(formatterCurrency, amount);
				detail.setPriceValue(amount);
				detail.setDirty(false);
			} else if (type == DISCOUNT_TYPE.FIXED_INC) {
				if (detail.getTag2() == null)
					detail.setTag2(detail.getCleanPriceName());
				else
					detail.setPriceName((String)detail.getTag2());

				double amount = detail.getOriginalPriceVal(null) + value;
				amount = manager.getPriceFormatted(formatterCurrency, amount);
				detail.setPriceValue(amount);
				detail.setDirty(false);
			} else if (type == DISCOUNT_TYPE.PER_INC) {
				if (detail.getTag2() == null)
					detail.setTag2(detail.getCleanPriceName());
				else
					detail.setPriceName((String)detail.getTag2());

				// Example: original 12 with PER_INC 10 gives 12 * 110 / 100 = 13.2.
				double amount = detail.getOriginalPriceVal(null) * (value + 100) / (double)100;
				amount = manager.getPriceFormatted(formatterCurrency, amount);
				detail.setPriceValue(amount);
				detail.setDirty(false);
			}

			// setDirty(false) still marks the item dirty (its argument only flags a promotion
			// change), so the note is written after each branch above.
			if (detail.isDirty()) {
				if (detail.getOriginalPriceVal(null) > detail.getPriceValue()) {
					// Both indices are shown 1-based, with the repetition index first, so the
					// second set of the first name under promo "B1" reads "[2#1] B1".
					detail.setItemDiscountNote("[" + Integer.toString(discountIndex + 1) + "#" + Integer.toString(posIndex + 1) + "] " + promoName);
				} else {
					detail.setItemDiscountNote("[" + Integer.toString(discountIndex + 1) + "#" + Integer.toString(posIndex + 1) + "] " + promoName);
				}
			}
			return detail;
		}
	}

	/**
	 * Groups eligible items by match name for one scan; lists are sorted cheapest first, and items
	 * are removed from them as promotions take them.
	 */
	public class OrderListByPricename {
		HashMap<String, List<OrderDetail>> mPriceName = new HashMap<String, List<OrderDetail>>();

        public OrderListByPricename() {
        }

        public void add(String pricename, OrderDetail detail) {
			List<OrderDetail> list = mPriceName.get(pricename);
			if (list == null) {
				list = new ArrayList<OrderDetail>();
				mPriceName.put(pricename, list);
			}
			list.add(detail);
		}

		/**
		 * Each group is sorted by PriceComparator, so promotions take the cheapest items first.
		 */
		public void sort() {
			HashMap<String, List<OrderDetail>> updateMPriceName = new HashMap<String, List<OrderDetail>>();
			for (HashMap.Entry<String, List<OrderDetail>> entry: mPriceName.entrySet()) {
				List<OrderDetail> ods = entry.getValue();
				Collections.sort(ods, new PriceComparator());
				updateMPriceName.put(entry.getKey(), ods);
			}
			mPriceName = updateMPriceName;
		}

		public HashMap<String, Integer> getOrderlistCount() {
			HashMap<String, Integer> count = new HashMap<String, Integer>();
			for (HashMap.Entry<String, List<OrderDetail>> entry: mPriceName.entrySet()) {
				String key = entry.getKey();
				List<OrderDetail> details = entry.getValue();
				count.put(key, details.size());
			}
			return count;
		}

		/**
		 * Restores every item still left in a group to its saved price name and original price,
		 * undoing any earlier promotion on items that no longer qualify.
		 */
		boolean flush() {
			for (HashMap.Entry<String, List<OrderDetail>> entry: mPriceName.entrySet()) {
				List<OrderDetail> details = entry.getValue();
				for (OrderDetail detail : details) {
					if (detail.getTag2() != null)
						if (detail.getTag2() instanceof String) {
							detail.setItemDiscountNote("");
							detail.setPriceName((String)detail.getTag2());
							detail.setPriceValue(detail.getOriginalPriceVal(null));
							detail.setDirty(false);
						}
				}
			}
			return true;
		}

		/**
		 * Counts full sets available. Example: names "Tea,Tea" need 2 Tea; with 5 Tea the rounds
		 * leave 3, then 1, then fail, so count is 2. The first name then takes the two cheapest
		 * with clause 1, the second name the next two with clause 2, and the fifth is restored by
		 * flush.
		 */
		boolean calculatePromotion(Promotion promo) {
			HashMap<String, Integer> orderlistCount = getOrderlistCount();
			HashMap<String, Integer> pricenameCount = promo.getPricenameCount();

			boolean matched = true;
			int count = 0;

			do {
				Iterator it = pricenameCount.entrySet().iterator();
				while (it.hasNext()) {
					HashMap.Entry pair = (HashMap.Entry) it.next();
					String pricenameData = (String) pair.getKey();
					Integer requiredQty = (Integer) pair.getValue();
					if (orderlistCount.get(pricenameData) != null) {
						Integer remainQty = orderlistCount.get(pricenameData);
						int max = requiredQty;
						if (remainQty >= max) {
							remainQty -= max;
							orderlistCount.put(pricenameData, remainQty);
						} else {
							matched = false;
						}
					} else {
						matched = false;
					}
				}
				if (matched) count++;
			} while (matched);

			if (count > 0) {
				int serial = 0;
				for (String name: promo.lMatchName) {
					// Clauses pair with match names by position; the number of names must not
					// exceed the number of clauses for this lookup to find one.
					ComputeDiscount d = promo.lComputeDiscount.get(serial);
					for (int i = 0; i < count; i++) {
						List<OrderDetail> detailList = mPriceName.get(name);
						// take the first item and apply the discount
						OrderDetail c = detailList.get(0);
						mPriceName.get(name).remove(0);
						c = d.calulcate(c, i, serial);
					}
					serial++;
				}
			}

			return true;
		}
	}

	enum DISCOUNT_TYPE {
		PRICENAME,
		FIXED_PRICE,
		PER_DIS,    // 10% = 10 (without % sign)
		FIXED_DIS,
		PER_INC,
		FIXED_INC
	}

	/**
	 * Sorts by original price ascending, then by initial create time, then by dish sort, so equal
	 * prices go to the earliest-added item first.
	 */
	public class PriceComparator implements Comparator<OrderDetail> {

		@Override
		public int compare(OrderDetail ltr, OrderDetail rtr) {
			double v1 = ltr.getOriginalPriceVal(null);
			double v2 = rtr.getOriginalPriceVal(null);

			if (v1 != v2) {
				Double value = v1;
				return value.compareTo(v2);
			} else {
				long createTimeDiff = ltr.getInitialCreateTime() - rtr.getInitialCreateTime();
				if (createTimeDiff == 0)
					createTimeDiff = ltr.getDishSort() - rtr.getDishSort();
				Long diff = createTimeDiff;
				return diff.compareTo(0l);
			}
		}
	}

    /**
     * Sorted item lists rebuilt after resetCache: the first by getAll and getAllByCreationDate,
     * the second by getAllWithNewOrderSorting.
     */
    List<OrderDetail> lCurOrderCache = null;
    List<OrderDetail> lCurOrderCache2 = null;
    PaymentCache paymentCache = null;  // calculated tax once and keep it save

	/**
	 * Called after any change to items or bill rates, so getAll and the amount getters recompute.
	 * It also sets updatePromo, which lets the next scanPromo proceed.
	 */
	public void resetCache() {
		lCurOrderCache = null;
		lCurOrderCache2 = null;
		paymentCache = null;
		updatePromo = true;
	}

	/**
	 * Default time for new item keys and the seed for the min and max time queries; restarted by
	 * setDirty(false), resetExistingOrder and createTimeNext.
	 */
	public long createTime;

	/**
	 * Receipt number; it is part of every generated key.
	 */
	long orderNo;

	long tempOrderNo;

	TableInfo table;

	TableInfo fromTable;

	int noPax;

	/**
	 * Rates are boxed Doubles; the setters compare them to primitives, which unboxes them, so they
	 * must be set before use, as the constructor does.
	 */
	Double discount;

	Double tax1Value;
	String tax1Name;

	Double tax2Value;
	String tax2Name;
	private boolean tax2IncBeforeTax;

	Double taxBeforeValue;
	String taxBeforeName;

	int billCopy;

	PaymentMode paidMode;

	int paidCategory;

	/**
	 * Order-level status, derived from items by update and refreshStatus, or set directly by the
	 * status-changing methods.
	 */
	int status;

	int label;

	/**
	 * dirty means unsaved changes and printDirty means a pending print change; update skips
	 * copying bill values only when both are set.
	 */
	boolean				dirty;
	boolean				printDirty;

	String 			specialNote;

	Double tip;

	Object				tag;

	/**
	 * Created empty in the constructor; setAgentCode leaves a null list untouched.
	 */
	List<String>			agentCode;
	String				discountNote;
	String				cancelNote;

	String 				membership;
	String 				credit;

	/**
	 * Printed figures frozen by updateOrderStatus or loaded from items by update; they differ from
	 * the live PaymentCache values.
	 */
	Double subTotalAmount;
	Double taxBeforeAmount;
	Double discountAmount;
	Double tax1Amount;
	Double tax2Amount;
	Double roundingAmount;
	Double totalAmount;
	Double actualTotalAmount; // set by payment

	/**
	 * Items keyed by generateKey. Readers iterate without the lock, which ConcurrentHashMap
	 * permits.
	 */
	private ConcurrentHashMap<String, OrderDetail> hDishOrder;


}
