/*
 * Holds one user account and its permission flags, and converts it to and from JSON through the
 * toJSON and fromJSON overrides of AbstractJSON. Setters store raw flags, while the can* getters
 * and getDiscountAllow apply rules on top: admin grants access everywhere, and some checks also
 * depend on the cashier flag. fromJSON requires a name, creation time and admin flag, and fills
 * permission keys missing from a record from related flags.
 */
package com.welnetia.sdk.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends AbstractJSON {
	/**
	 * Key names shared by toJSON and fromJSON; renaming one stops existing stored records from
	 * being read back.
	 */
	public interface KEY {
		String USERNAME = "user";
		String USERID = "userID";
		String ADMIN = "admin";
		String USEREMAIL = "email";
		String TELEGRAM_CHAT_ID = "telegram_chat_id";
		String PASSWORD = "pwd";
		String CREATE = "create";
		String ACCESS_PROGRESS = "access_progress";
		String ACCESS_CASHIER = "access_cashier";
		String DISCOUNT_ALLOW = "discount_allow";
		String ACCESS_REOPEN = "access_reopen";
		String ACCESS_CASHDRAWER = "access_cashdrawer";
		String ACCESS_TAKINGORDER = "access_takeorder";
		String ACCESS_CANCELORDER = "access_cancelorder";
		String ACCESS_REPORT = "access_report";
		String ACCESS_PRINT_BILL = "access_print_bill";
		String ACCESS_PROGRESS_INVENTORY = "access_progress_inventory";
		String ACCESS_CASHIER_INVENTORY = "access_cashier_inventory";

		String ACCESS_PROGRESS_SETTING = "access_progress_setting";
		String ACCESS_PROGRESS_MENU = "access_progress_menu";
		String ACCESS_CASHIER_MENU = "access_cashier_menu";

	}

	/**
	 * Discount given by fromJSON when the key is absent.
	 */
	public static final int DEFAULT_DISCOUNT_ALLOW = 100;
	public static final boolean DEFAULT_ACCESS_PROGRESS = false;
	public static final boolean DEFAULT_ACCESS_CASHIER = false;
	public static final boolean DEFAULT_ACCESS_REOPEN = false;
	public static final boolean DEFAULT_ACCESS_CASHDRAWER = false;
	/**
	 * Take-order and cancel-order default to true in fromJSON, unlike the other flags.
	 */
	public static final boolean DEFAULT_TAKING_ORDER = true;
	public static final boolean DEFAULT_CANCEL_ORDER = true;
	public static final boolean DEFAULT_ACCESS_PRINT_BILL = false;
	public static final boolean DEFAULT_ACCESS_PROGRESS_INVENTORY = false;
	public static final boolean DEFAULT_ACCESS_CASHIER_INVENTORY = false;

	public static final boolean DEFAULT_ACCESS_PROGRESS_SETTING = false;
	public static final boolean DEFAULT_ACCESS_PROGRESS_MENU = false;
	public static final boolean DEFAULT_ACCESS_CASHIER_MENU = false;

	String userName;
	String userID;
	String password;
	String userEmail;
	String userTelegramChatID;
	boolean admin;
	long dateJoin;
	boolean accessProgress;
	boolean accessCashier;
	boolean accessCashierInventory;
	boolean accessPrintBill;
	boolean accessReopen;
	boolean accessCashDrawer;
	boolean accessTakingOrder;
	boolean accessCancelOrder;
	boolean accessReport;
	boolean accessProgressInventory;
	boolean accessProgressSetting;
	boolean accessProgressMenu;
	boolean accessCashierMenu;

	/**
	 * Raw stored value; getDiscountAllow decides what the caller actually gets.
	 */
	int discountAllow;

	public String getEmail() {
		// Never returns null; an unset email reads as "".
		return userEmail == null ? "" : userEmail;
	}

	public void setEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public User() {
	}

	public User(JSONObject json) throws JSONException {
		super(json);
	}

	// unusedFlag is accepted but not stored
	public User(String username, String userId, String password, String userEmail,
			String userTelegramChatId, boolean isAdmin, boolean canAccessProgress,
			boolean unusedFlag, boolean canAccessCashier, int discountAllow) {
		// dateJoin is stamped with the current time; every flag not passed here stays false,
		// including take-order and cancel-order, which fromJSON would default to true.
		this.userName = username;
		this.userID = userId;
		this.password = password;
		this.admin = isAdmin;
		this.userEmail = userEmail;
		this.userTelegramChatID = userTelegramChatId;
		this.accessProgress = canAccessProgress;
		this.accessCashier = canAccessCashier;
		this.discountAllow = discountAllow;
		this.dateJoin = System.currentTimeMillis();
	}

	public void setUserTelegramChatID(String id) {
		this.userTelegramChatID = id;
	}

	public String getUserTelegramChatID() {
		return userTelegramChatID == null ? "" : userTelegramChatID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String username) {
		this.userName = username;
	}

	public String getUserID(boolean returnUserNameIfEmpty) {
		// Falls back to the user name only when asked and userID is null or empty, so userID ""
		// with name "cashier1" returns "cashier1".
		if (TextUtils.isEmpty(userID) && returnUserNameIfEmpty) {
			return userName;
		}
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean isAdmin) {
		this.admin = isAdmin;
	}

	public boolean canAccessProgressSetting() {
		// Admin overrides this and every other access getter without changing the stored flag, so
		// clearing admin brings the stored flag back into effect.
		if (admin) {
			return true;
		}
		return accessProgressSetting;
	}

	public void setAccessProgressSetting(boolean b) {
		this.accessProgressSetting = b;
	}

	public boolean canAccessProgressMenu() {
		if (admin) {
			return true;
		}
		return accessProgressMenu;
	}

	public void setAccessProgressMenu(boolean b) {
		this.accessProgressMenu = b;
	}

	public boolean canAccessCashierMenu() {
		if (admin) {
			return true;
		}
		return accessCashierMenu;
	}

	public void setAccessCashierMenu(boolean b) {
		this.accessCashierMenu = b;
	}

	public boolean canAccessProgress() {
		if (admin) {
			return true;
		}
		return accessProgress;
	}

	public void setAccessProgress(boolean canAccessProgress) {
		this.accessProgress = canAccessProgress;
	}

	public boolean canAccessCashier() {
		if (admin) {
			return true;
		}
		return accessCashier;
	}

	public boolean canAccessProgressInventory() {
		if (admin) {
			return true;
		}
		return accessProgressInventory;
	}

	public void setAccessProgressInventory(boolean accessProgressInventory) {
		this.accessProgressInventory = accessProgressInventory;
	}

	public boolean canAccessPrintBill() {
		if (admin) {
			return true;
		}
		return accessPrintBill;
	}

	public void setAccessPrintBill(boolean accessPrintBill) {
		this.accessPrintBill = accessPrintBill;
	}

	public void setAccessCashier(boolean canAccessCashier) {
		this.accessCashier = canAccessCashier;
	}

	public boolean canAccessCashierInventory() {
		if (admin) {
			return true;
		}
		return accessCashierInventory;
	}

	public void setAccessCashierInventory(boolean accessCashierInventory) {
		this.accessCashierInventory = accessCashierInventory;
	}

	public boolean canAccessReopen() {
		if (admin) {
			return true;
		}
		return accessReopen;
	}

	public void setAccessReopen(boolean accessReopen) {
		this.accessReopen = accessReopen;
	}

	public boolean canAccessCashDrawer() {
		if (admin) {
			return true;
		}
		return accessCashDrawer;
	}

	public boolean canCashierAccessTakeOrder() {
		// Admins and users without cashier access get true; only a non-admin cashier is limited by
		// the stored flag.
		if (isAdmin() || !canAccessCashier()) {
			return true;
		}
		return accessTakingOrder;
	}

	public boolean canCashierAccessCancelOrder() {
		if (isAdmin()) {
			return true;
		}
		// The reverse of take-order: a user without cashier access gets false here.
		if (canAccessCashier()) {
			return accessCancelOrder;
		}
		return false;
	}

	public void setCashierAccessCancelOrder(boolean a) {
		this.accessCancelOrder = a;
	}

	public void setCashierAccessTakeOrder(boolean a) {
		this.accessTakingOrder = a;
	}

	public void setAccessCashDrawer(boolean a) {
		this.accessCashDrawer = a;
	}

	public boolean canAccessReport() {
		if (admin) {
			return true;
		}
		return accessReport;
	}

	public void setAccessReport(boolean canAccessReport) {
		this.accessReport = canAccessReport;
	}

	public int getDiscountAllow() {
		// Admin always gets 100; a non-cashier gets 0 whatever is stored, so a stored 30 without
		// cashier access yields 0.
		if (admin) {
			return 100;
		}
		if (this.accessCashier) {
			return discountAllow;
		}
		return 0;
	}

	public void setDiscountAllow(int disc) {
		this.discountAllow = disc;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY.USERNAME, userName);
		json.put(KEY.USERID, userID);
		json.put(KEY.USEREMAIL, userEmail);
		json.put(KEY.TELEGRAM_CHAT_ID, userTelegramChatID);
		json.put(KEY.PASSWORD, password);
		json.put(KEY.ADMIN, admin);
		json.put(KEY.CREATE, dateJoin);
		json.put(KEY.ACCESS_PROGRESS, accessProgress);
		json.put(KEY.ACCESS_PROGRESS_INVENTORY, accessProgressInventory);
		json.put(KEY.ACCESS_PROGRESS_SETTING, accessProgressSetting);
		json.put(KEY.ACCESS_PROGRESS_MENU, accessProgressMenu);

		json.put(KEY.ACCESS_CASHIER, accessCashier);
		json.put(KEY.ACCESS_CASHIER_INVENTORY, accessCashierInventory);
		json.put(KEY.ACCESS_CASHIER_MENU, accessCashierMenu);
		json.put(KEY.ACCESS_REOPEN, accessReopen);
		json.put(KEY.ACCESS_CASHDRAWER, accessCashDrawer);
		json.put(KEY.ACCESS_TAKINGORDER, accessTakingOrder);
		json.put(KEY.ACCESS_CANCELORDER, accessCancelOrder);
		json.put(KEY.ACCESS_REPORT, accessReport);
		json.put(KEY.ACCESS_PRINT_BILL, accessPrintBill);
		json.put(KEY.DISCOUNT_ALLOW, discountAllow);
		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// getString, getLong and getBoolean throw JSONException when user, create or admin is
		// missing, which aborts the whole read.
		userName = json.getString(KEY.USERNAME);
		userID = json.optString(KEY.USERID, "");
		userEmail = json.optString(KEY.USEREMAIL, "");
		userTelegramChatID = json.optString(KEY.TELEGRAM_CHAT_ID, "");
		password = json.optString(KEY.PASSWORD, "");
		dateJoin = json.getLong(KEY.CREATE);
		admin = json.getBoolean(KEY.ADMIN);
		accessProgress = json.optBoolean(KEY.ACCESS_PROGRESS, false);
		accessCashier = json.optBoolean(KEY.ACCESS_CASHIER, false);
		// Provisional value; it is replaced further down by the cashier-inventory key or by
		// accessCashier.
		accessCashierInventory = json.optBoolean(KEY.ACCESS_CASHIER, false);
		accessPrintBill = json.optBoolean(KEY.ACCESS_PRINT_BILL, false);
		accessTakingOrder = json.optBoolean(KEY.ACCESS_TAKINGORDER, DEFAULT_TAKING_ORDER);
		accessCancelOrder = json.optBoolean(KEY.ACCESS_CANCELORDER, DEFAULT_CANCEL_ORDER);

		discountAllow = json.optInt(KEY.DISCOUNT_ALLOW, DEFAULT_DISCOUNT_ALLOW);
		// Records without the key inherit from related flags: reopen follows cashier, and report
		// then follows reopen, so this must run before the report check.
		if (json.has(KEY.ACCESS_REOPEN)) {
			accessReopen = json.optBoolean(KEY.ACCESS_REOPEN, false);
		} else {
			accessReopen = accessCashier;
		}
		if (json.has(KEY.ACCESS_REPORT)) {
			accessReport = json.optBoolean(KEY.ACCESS_REPORT, false);
		} else {
			accessReport = accessReopen;
		}
		// A missing cash-drawer key takes the cashier flag.
		if (json.has(KEY.ACCESS_CASHDRAWER)) {
			accessCashDrawer = json.optBoolean(KEY.ACCESS_CASHDRAWER, false);
		} else {
			accessCashDrawer = accessCashier;
		}
		
		// A missing progress-inventory key takes the progress flag.
		if (json.has(KEY.ACCESS_PROGRESS_INVENTORY)) {
			accessProgressInventory = json.optBoolean(KEY.ACCESS_PROGRESS_INVENTORY, false);
		} else {
			accessProgressInventory = accessProgress;
		}
		// progress setting
		if (json.has(KEY.ACCESS_PROGRESS_SETTING)) {
			accessProgressSetting = json.optBoolean(KEY.ACCESS_PROGRESS_SETTING, false);
		} else {
			// Both branches give false, so a record without the key never grants setting access.
			if (accessProgress) {
				accessProgressSetting = false;
			} else {
				accessProgressSetting = false;
			}
		}

		// progress menu
		if (json.has(KEY.ACCESS_PROGRESS_MENU)) {
			accessProgressMenu = json.optBoolean(KEY.ACCESS_PROGRESS_MENU, false);
		} else {
			// A missing progress-menu key means no menu access, whatever accessProgress is.
			if (accessProgress) {
				accessProgressMenu = false;
			} else {
				accessProgressMenu = false;
			}
		}

		// A missing cashier-inventory key takes the cashier flag.
		if (json.has(KEY.ACCESS_CASHIER_INVENTORY)) {
			accessCashierInventory = json.optBoolean(KEY.ACCESS_CASHIER_INVENTORY, false);
		} else {
			accessCashierInventory = accessCashier;
		}

		if (json.has(KEY.ACCESS_CASHIER_INVENTORY)) {
			accessCashierInventory = json.optBoolean(KEY.ACCESS_CASHIER_INVENTORY, false);
		} else {
			accessCashierInventory = accessCashier;
		}

		// cashier menu
		if (json.has(KEY.ACCESS_CASHIER_MENU)) {
			accessCashierMenu = json.optBoolean(KEY.ACCESS_CASHIER_MENU, false);
		} else {
			// A missing cashier-menu key means no menu access, whatever accessCashier is.
			if (accessCashier) {
				accessCashierMenu = false;
			} else {
				accessCashierMenu = false;
			}
		}

	}
}
