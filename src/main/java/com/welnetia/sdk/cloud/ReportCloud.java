/*
 * Publishes a device's restaurant data to a Parse backend and reads it back: online orders, the
 * menu with its settings and pictures, and daily sales reports. Online orders are queried, fetched
 * and updated as rows of the "smsOrder" class, and every query is filtered by the current device
 * id. saveMenu merges pictures into the newest menu row, compresses the menu JSON and returns a
 * public URL. saveDailyReport first saves the child rows for orders, refunds, top dishes, stocks
 * and employee activity, and only then saves the report that points to them. A child list that is
 * too large to save, or whose save fails to connect, is moved into a separate JSON file.
 */
package com.welnetia.sdk.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.TaxAmount;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.ShiftManager;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportCloud extends ReportLocal{
	
	/**
	 * Numeric codes written to the "merchant_status" field of an online order row; updateOrder
	 * writes only ACCEPT, REJECT, DELIVERING and WAITING_DELIVERY.
	 */
	public interface MERCHANT_STATUS{
		int WAITING_CONFIRMATION = 1;
		int ACCEPT = 2;
		int WAITING_DELIVERY = 40;
		int DELIVERING = 50;
		int DELIVERED = 60;
		int CUSTOMER_RECEIVED = 70;
		int COOKING = 20;
		int COOKED = 30;
		int CANCEL = 80;
		int REJECT = 100;
		int UNKNOWN = 90;
	}
	
	private static final String TAG = "Report";
	
	/**
	 * Parse class names and field names shared by the menu, order and report rows; changing a
	 * value breaks reading of rows already stored under the old name.
	 */
	public interface Key{
		public static final String TOKEN = "token";
		
		public static final String MENU_OBJ = "menu";
		public static final String MENU_PICTURE_MAP = "menuPictureMap";
		public static final String MENU_JSON = "menuJSON";
		public static final String MENU_JSON_ZIP = "menuJSONZip";
		public static final String MENU_FILE = "menuFile";
		public static final String MENU_FILE_VER = "menuFileVer";
		public static final String MENU_VER = "menuVer";
		public static final String MENU_PASSCODE = "passcode";
		public static final String MENU_UPLOAD_BY = "uploadBy";
		public static final String WEBSITE_THEME = "theme";
		public static final String RESTAURANT_INFO = "info";
		
		public static final String DAILY_REPORT_OBJ = "dailyReport";
		public static final String REPORT_START = "startTime";
		public static final String REPORT_END = "endTime";
		public static final String REPORT_TRANSACTION = "transactionTotal";
		public static final String REPORT_CANCEL = "cancelTotal";
		public static final String REPORT_NO_OF_PAX = "noOfPax";
		public static final String REPORT_TABLE_TURN = "tableTurn";
		public static final String REPORT_ORIGINAL_SALES = "orgSales";
		public static final String REPORT_TAX_BEFORE_DISCOUNT_PCT = "taxBeforePct";
		public static final String REPORT_TAX_BEFORE_DISCOUNT_VAL = "taxBeforeVal";
		public static final String REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE = "disByVal";
		public static final String REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE_NOTE = "disByValNote";
		public static final String REPORT_DISCOUNT_PCT = "disPct";
		public static final String REPORT_DISCOUNT_VAL = "disVal";
		public static final String REPORT_DISCOUNT_NOTE = "disNote";
		public static final String REPORT_UNIT_DISCOUNT_VAL = "unitDisVal";
		public static final String REPORT_PENDING = "pendingTotal";

		public static final String REPORT_NET_BEFORE_TAX = "netBeforeTax";
		public static final String REPORT_NET_SALES = "netSales";
		public static final String REPORT_TIPS_VAL = "tipsVal";
		
		public static final String REPORT_SUBTOTAL = "sub";
		public static final String REPORT_SUBTOTAL_BEFORE_TAX = "subBeforeTax";
		public static final String REPORT_TAX1 = "tax1Arr";
		public static final String REPORT_TAX1_PCT = "tax1Pct";
		public static final String REPORT_TAX1_VAL = "tax1Val";
		public static final String REPORT_TAX2 = "tax2Arr";
		public static final String REPORT_TAX2_PCT = "tax2Pct";
		public static final String REPORT_TAX2_VAL = "tax2Val";
		public static final String REPORT_TOTAL_DISCOUNT_VAL = "totalDisVal";
		public static final String REPORT_AMOUNT_TOTAL = "amountTotal";
		public static final String REPORT_ACTUAL_TOTAL = "actualTotal";
		public static final String REPORT_TOTAL = "total";
		public static final String REPORT_PAID_AMOUNT = "paidAmount";
		public static final String REPORT_REFUND = "refund";
		
		/**
		 * Each "...Ref" field holds a ParseFile that replaces the inline list of the same name
		 * when the list had to be saved as a file.
		 */
		public static final String REPORT_LIST_ORDER_REF = "ordersRef";
		public static final String REPORT_STOCKS_REF = "stocksRef";
		public static final String REPORT_EMPLOYEE_REF = "employee_ref";
		public static final String REPORT_TOP_DISHES_REF = "topDishesRef";
		
		public static final String REPORT_LIST_ORDER = "orders";
		public static final String REPORT_STOCKS = "stocks";
		public static final String REPORT_EMPLOYEE = "employee";
		public static final String REPORT_TOP_DISHES = "topDishes";
		
		/**
		 * Class names of the child rows that a daily report links to by pointer.
		 */
		public static final String DAILY_ORDER_OBJ = "dailyOrder";
		public static final String DAILY_REFUND_OBJ = "dailyRefundOrder";
		
		public static final String DAILY_TOP_DISHES = "dailyTopDishes";
		public static final String DAILY_EMPLOYEE = "dailyEmployee";
		public static final String DAILY_STOCKS = "dailyStocks";
		
		public static final String REPORT_DEPARTMENT = "departmentReport";
		public static final String REPORT_PAID_TYPE = "paidType";
		public static final String REPORT_PAID_CAT = "paidCat";
		public static final String REPORT_PAID_LIST = "paidList";
		public static final String REPORT_PAID_ON = "paidOn";
		public static final String REPORT_REFUND_ON = "refundOn";
		public static final String REPORT_CANCELLED_ON = "cancelledOn";
		
		public static final String REPORT_TIME = "time";
		public static final String REPORT_ACTION = "action";
		public static final String REPORT_USER = "user";
		public static final String REPORT_DEVICE = "device";

		public static final String REPORT_IGNORE = "ignore";
		
		//Extra Tax Information
		public static final String REPORT_TAX_VAL = "taxVal";
		public static final String REPORT_TAX_GROSS = "taxGross";
		public static final String REPORT_TAX_PCT = "taxPct";

		public static final String SMS_ORDER_OBJ = "smsOrder";
	}
	
	/**
	 * Cached per-item tax setting; when non-zero, each order row gets a per-rate tax breakdown
	 * instead of single tax1/tax2 percentages. saveDailyReport reloads it before every run,
	 * because the setting can change after construction.
	 */
	int variousTax = 0;
	/**
	 * Reads the tax setting through dishManager, so dishManager must be assigned before that line.
	 */
	public ReportCloud(CloudManager cloudManager) {
		super(cloudManager.manager);
		this.cloudManager = cloudManager;
		this.dishManager = cloudManager.manager;
		
		variousTax = PrefManager.getVariousItemTax(dishManager.getContext());
	}

	/**
	 * Source of the current user, plan manager, report manager and ACLs used for every save.
	 */
	CloudManager cloudManager;
	DishManager dishManager;
	
	/**
	 * Returns this object when the requested range and shift match the ones already loaded, and
	 * otherwise a fresh, refreshed report. If either calendar is null, a new report is always
	 * built and refreshed with those nulls. If both are set and the shift index, the start time or
	 * the end time differs from the loaded values, the same happens; for example, asking for the
	 * same day with another shift index gives a new instance.
	 */
	@Override
	public ReportCloud getManager(Calendar startCalendar, Calendar endCalendar, long shiftIndex){
		ReportCloud report = this;
		if(startCalendar == null || endCalendar == null){
			report = new ReportCloud(cloudManager);
			report.refresh(startCalendar, endCalendar, shiftIndex);
		}
		
		//ignore, get newer data.
		if(startCalendar != null && endCalendar != null
				&& (shiftIndex != shiftReportIndex 
				|| startCalendar.getTimeInMillis() != this.calendar.getTimeInMillis()
				|| endCalendar.getTimeInMillis() != this.endCalendar.getTimeInMillis())){
			report = new ReportCloud(cloudManager);
			report.refresh(startCalendar, endCalendar, shiftIndex);
		}
		return report;
	}
	/**
	 * Uploads a local image as a JPEG ParseFile and saves it in the same call, so the returned
	 * file is ready to be put into a row. Returns null when no file exists at the URI's path. Each
	 * I/O or Parse failure is reported through eventError and then rethrown.
	 */
	public ParseFile saveImage(Uri uri, String fileName) throws IOException, ParseException{
		File originalFile = new File(uri.getPath());
		
	    try {
	    	if(!originalFile.exists()){
	    		Log.e(TAG, "saveImage file not exist:" + uri.toString());
	    		return null;
	    	}
	    	
		    // The buffer is sized from the file length cast to int, and a single read call fills
		    // it.
		    int fileSize = (int) originalFile.length();
		    byte[] fileData = new byte[fileSize];
	
		    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(originalFile));
		    buf.read(fileData, 0, fileData.length);
		    buf.close();
		    
		    // The content type is always "image/jpeg", whatever the real format of the file.
		    ParseFile image = new ParseFile(fileName, fileData, "image/jpeg");
		    image.save();

		    return image;
	    }catch (FileNotFoundException e) {
	    	DishManager.eventError(TAG, "saveImage FileNotFoundException:" + e.getMessage());
	    	throw e;
	    } catch (IOException e) {
	    	DishManager.eventError(TAG, "saveImage IOException:" + e.getMessage());
	    	throw e;
		} catch (ParseException e) {
			DishManager.eventError(TAG, "saveImage ParseException:" + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns up to 500 online orders for this device created strictly after the given epoch
	 * milliseconds, oldest first, so a caller can page forward by passing the last row's creation
	 * time. Returns null on a ParseException, which a caller must tell apart from an empty list.
	 */
	public List<ParseObject> getListOrder(long createdAt){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.SMS_ORDER_OBJ);
		query.whereEqualTo("controller", PrefManager.getDevice());
		query.whereGreaterThan("createdAt", new Date(createdAt));
		query.addAscendingOrder("createdAt");
		query.setLimit(500);

		try {
			List<ParseObject> entities = query.find();
			return entities;
		} catch (ParseException e) {
			Log.e(TAG, "getOrder ParseException:" + e.getMessage(), e);
			return null;
		}
	}
	/**
	 * Like getListOrder, but it looks back one hour before the given time and keeps only rows
	 * whose "success" is not true. Rows with "success" false or missing both match, so orders that
	 * were rejected or not yet handled come back again.
	 */
	public List<ParseObject> getListOrderPending(long createdAt){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.SMS_ORDER_OBJ);
		query.whereEqualTo("controller", PrefManager.getDevice());
		
		Date date = new Date(createdAt - DateUtils.HOUR_IN_MILLIS);
		
		query.whereNotEqualTo("success", true);
		query.whereGreaterThan("createdAt", date);
		query.addAscendingOrder("createdAt");
		query.setLimit(500);

		try {
			List<ParseObject> entities = query.find();
			return entities;
		} catch (ParseException e) {
			Log.e(TAG, "getOrder ParseException:" + e.getMessage(), e);
			return null;
		}
	}
	/**
	 * Finds the most recently updated order row for this device with the given "key". Returns null
	 * both when none exists and when the query fails.
	 */
	public ParseObject getOrder(String keyName){
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.SMS_ORDER_OBJ);
		query.whereEqualTo("controller", PrefManager.getDevice());
		query.whereEqualTo("key", keyName);
		query.addDescendingOrder("updatedAt");
		query.setLimit(1);

		try {
			List<ParseObject> entities = query.find();
			if(entities.size() >= 1){
				return entities.get(0);
			}
		} catch (ParseException e) {
			Log.e(TAG, "getOrder ParseException:" + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Applies a manual status to the online row of an order. Codes: 0 accept, 1 reject, 2
	 * delivering, 3 waiting for delivery. Any other value changes no status field. Returns false
	 * when the order has no online object id or the fetched row has no data. A failed fetch is
	 * logged and rethrown, while a failed save only gives false, because saveOrder catches it.
	 */
	public boolean updateOrder(Order order, int newStatus, String desc) throws ParseException{
		String objectId = order.getOnlineObject();
		try{
			if(!TextUtils.isEmpty(objectId)){
				ParseObject entity = new ParseObject(Key.SMS_ORDER_OBJ);
				entity.setObjectId(objectId);
				entity.fetch();
				
				// The row is fetched first so that the previous "merchant_remark" can be read
				// before it is overwritten.
				if(entity.isDataAvailable()){
					String lastMessage = entity.getString("merchant_remark");
					String msg = null;
					if(newStatus == 0){
						entity.put("success", true);
						entity.put("merchant_status", MERCHANT_STATUS.ACCEPT);
						msg = "Manual Accept";
					}else if(newStatus == 1){
						entity.put("success", false);
						entity.put("merchant_status", MERCHANT_STATUS.REJECT);
						msg = "Manual Reject";
					}else if(newStatus == 2){
						entity.put("success", true);
						entity.put("merchant_status", MERCHANT_STATUS.DELIVERING);
						msg = "Manual Prepare";
					}else if(newStatus == 3){
						entity.put("success", true);
						entity.put("merchant_status", MERCHANT_STATUS.WAITING_DELIVERY);
						msg = "Manual Pickup";
					}

					// A non-empty description is appended in brackets; for example, code 1 with
					// "sold out" gives "Manual Reject (sold out)".
					if(!TextUtils.isEmpty(desc)){
						msg = msg + " (" + desc + ")";
					}
					
					entity.put("merchant_remark", msg);
					// On accept, "lastMessage" keeps the remark that was there before, if any;
					// every other case overwrites it with the new message.
					if(newStatus == 0 && !TextUtils.isEmpty(lastMessage)){
						entity.put("lastMessage", lastMessage);
					}else{
						entity.put("lastMessage", msg);
					}

					return saveOrder(entity);
				}
			}
		
		}catch(Exception ex){
      DishManager.eventError(TAG, "Encountered " + ex.getClass().getSimpleName() + " when updateOrder ("+ objectId + ")"
              + " to Vendor Cloud: " + ex.getMessage());
		  throw ex;
		}
		return false;
	}
	/**
	 * Boolean form of updateOrder: true writes success true with ACCEPT, false writes success
	 * false with REJECT. The remark text, the rule for "lastMessage" and the error handling are
	 * the same as in the integer form.
	 */
	public boolean updateOrder(Order order, boolean isAccept, String desc) throws ParseException{
		String objectId = order.getOnlineObject();

		try {
			if(!TextUtils.isEmpty(objectId)){
				ParseObject entity = new ParseObject(Key.SMS_ORDER_OBJ);
				entity.setObjectId(objectId);
				entity.fetch();
				
				if(entity.isDataAvailable()){
					String lastMessage = entity.getString("merchant_remark");

					entity.put("success", isAccept);
					String msg = null;
					if(isAccept){
						entity.put("merchant_status", MERCHANT_STATUS.ACCEPT);
						msg = "Manual Accept";
					}else{
						entity.put("merchant_status", MERCHANT_STATUS.REJECT);
						msg = "Manual Reject";
					}
					
					if(!TextUtils.isEmpty(desc)){
						msg = msg + " (" + desc + ")";
					}
					
					entity.put("merchant_remark", msg);
					if(isAccept && !TextUtils.isEmpty(lastMessage)){
						entity.put("lastMessage", lastMessage);
					}else{
						entity.put("lastMessage", msg);
					}
					
					return saveOrder(entity);
				}
			}
		}catch(Exception ex){
      DishManager.eventError(TAG, "Encountered " + ex.getClass().getSimpleName() + " when updateOrder ("+ objectId + ")"
              + " to Vendor Cloud: " + ex.getMessage());
      throw ex;
		}
		return false;
	}
	
	/**
	 * Saves synchronously and turns a ParseException into a logged false, so callers learn of
	 * failure only through the return value.
	 */
	public boolean saveOrder(ParseObject entity){
		try {
			entity.save();
			return true;
		} catch (ParseException e) {
			Log.e(TAG, "saveOrder ParseException:" + e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Returns the newest menu row owned by the current user for this device. When there is none,
	 * it returns a new, unsaved row, so the next save in saveMenu creates it. Query failures are
	 * reported and rethrown.
	 */
	public ParseObject getMenuObject() throws ParseException{
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.MENU_OBJ);
		query.whereEqualTo("controller", PrefManager.getDevice());
		query.whereEqualTo("owner", cloudManager.getCurrentUser().getObjectId());
		query.addDescendingOrder("updatedAt");
		query.setLimit(1);

		try {
			List<ParseObject> entities = query.find();
			if(entities.size() >= 1){
				return entities.get(0);
			}
		} catch (ParseException e) {
			DishManager.eventError(TAG, "getMenuObject has encountered ParseException:" + e.getCode() + "/" + e.getMessage());
			throw e;
		}
		return new ParseObject(Key.MENU_OBJ);
	}

	//GZIP COMPRESS
	public String compress(String unCompressData) {
		// Null or empty input comes back unchanged. Otherwise the UTF-8 bytes are gzipped and
		// Base64-encoded, and null is returned when that text is longer than the input or when any
		// exception occurs. Gzip adds a fixed header and trailer, so short inputs usually give
		// null.
		try {
			if (unCompressData == null || unCompressData.length() == 0) {
				return unCompressData;
			}
			ByteArrayOutputStream obj = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(obj);
			gzip.write(unCompressData.getBytes("UTF-8"));
			gzip.close();
			String result = Base64.encodeToString(obj.toByteArray(), Base64.DEFAULT);
			if(result.length() > unCompressData.length()){
				//if compressed is length greater than original, ignore it.
				return null;
			}
			DishManager.eventInfo(TAG, "Before ("+unCompressData.length()+") After ("+result.length()+")");
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes the menu and all its settings into the current menu row, saves it, and returns the
	 * public menu URL. The URL is the row's "customizeUrl" when that is set. Otherwise it is built
	 * from a host picked by theme and promo code, followed by the row's "shortName", or by the
	 * device id when there is no short name. The public shortName field is updated as a side
	 * effect. A failed query or save throws a ParseException before any preference is updated.
	 */
	public String saveMenu(Context context, JSONObject menuObject, Map<String, ParseFile> pictureList, 
			int theme, String token, String language, String remoteService, 
			long tagExpiredTime, String layout, String verifyCode, String operation, 
			int loginMode, String pineappleId, String eberId, String eberPublicClientId, 
			String eberPublicClientSecret, int variousItem, int animation, int takeawayDiscount, 
			int noOfPax, String info, int modifierType, int transferOn, int orderCheck, int billType) throws ParseException{
		
		ParseObject entity = getMenuObject();
		Map<String, ParseFile> listPics = null;

		// New pictures are merged over the stored map, with new entries winning on the same key.
		// With no new pictures, listPics is empty and nothing is put, so the stored map stays as
		// it is.
		if(entity.has(Key.MENU_PICTURE_MAP) && !pictureList.isEmpty()){
			listPics = entity.getMap(Key.MENU_PICTURE_MAP);
			listPics.putAll(pictureList);
		}else{
			listPics = pictureList;
		}
		
		if(!listPics.isEmpty()){
			entity.put(Key.MENU_PICTURE_MAP, listPics);
		}
		
		entity.put("controller", PrefManager.getDevice());
		entity.put("appVer", PrefManager.getAppVerCode());
		entity.put("menuVer", PrefManager.getMenuVer(context));
		entity.put(Key.RESTAURANT_INFO, info);
    String planOption1Server = MyPlan.getPlanOption1Server(context);
		if(!TextUtils.isEmpty(planOption1Server)){
      entity.put("serverUrl", planOption1Server);
    }
    // Exactly one of the two JSON fields carries the menu: the compressed text with the plain
    // field emptied, or, when compress returns null, the plain text with the compressed field
    // emptied.
    String menuJSON = compress(menuObject.toString());
		if(menuJSON == null){
			menuJSON = "";
			entity.put(Key.MENU_JSON, menuObject.toString());
			entity.put(Key.MENU_JSON_ZIP, menuJSON);
		}else{
			entity.put(Key.MENU_JSON, "");
			entity.put(Key.MENU_JSON_ZIP, menuJSON);
		}

		entity.put(Key.WEBSITE_THEME, theme);
		entity.put("language", language);
		entity.put("remoteService", remoteService);
		entity.put("tag_expired_ms", tagExpiredTime);
		entity.put("layout", layout);
		entity.put("verify_code", verifyCode);
		entity.put("operation", operation);
		// loginMode and variousItem are stored as strings, while the other integer settings are
		// stored as numbers.
		entity.put("loginMode", Integer.toString(loginMode));
		entity.put("animation", animation);
		entity.put("menu_type", Integer.toString(variousItem));
		entity.put("takeaway", takeawayDiscount);
		entity.put("remarks", noOfPax);
		entity.put("modifier_type", modifierType);
		entity.put("transfer_type", transferOn);
		entity.put("check_type", orderCheck);
		entity.put("bill_type", billType);
		// Each optional id below is removed from the row when it is empty, so a value that was
		// cleared locally does not stay online.
		String promoCode = MyPlan.getFZCode(context);
		if(TextUtils.isEmpty(promoCode)){
			entity.remove("promoCode");
		}else{
			entity.put("promoCode", promoCode);
		}
		if(TextUtils.isEmpty(pineappleId)){
			entity.remove("pineappleId");
		}else{
			entity.put("pineappleId", pineappleId);
		}
		if(TextUtils.isEmpty(eberId)){
			entity.remove("eberClientId");
		}else{
			entity.put("eberClientId", eberId);
		}
		if(TextUtils.isEmpty(eberPublicClientId)){
			entity.remove("eberPublicClientId");
		}else{
			entity.put("eberPublicClientId", eberPublicClientId);
		}
		if(TextUtils.isEmpty(eberPublicClientSecret)){
			entity.remove("eberPublicClientSecret");
		}else{
			entity.put("eberPublicClientSecret", eberPublicClientSecret);
		}
		
		// Currency symbol and decimals come from the app's formatter. The symbol falls back to the
		// formatter's currency symbol and then to an empty string. The decimals fall back to 2
		// when the formatter reports a negative count. With no formatter at all, "$" and 2 are
		// stored.
		DecimalFormat formatter = dishManager.getCurrencyFormat(true);
		if(formatter != null){
			String currencySymbol = dishManager.formatCurrencySymbol("$");
			if(currencySymbol == null){
				String tempCurrencySymbol = formatter.getCurrency().getSymbol();
				if(!TextUtils.isEmpty(tempCurrencySymbol)){
					currencySymbol = tempCurrencySymbol;
				}else{
					currencySymbol = "";
				}
			}
			
			entity.put("currency_symbol", currencySymbol);
			if(formatter.getMaximumFractionDigits() < 0){
				entity.put("currency_decimal", 2);
			}else{
				entity.put("currency_decimal", formatter.getMaximumFractionDigits());
			}
		}else{
			entity.put("currency_symbol", "$");
			entity.put("currency_decimal", 2);
		}
		
		try {
			entity.put("app_ver", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			entity.put("app_ver", "NameNotFoundException");
		}
		
		if(!TextUtils.isEmpty(token)){
			entity.put(Key.TOKEN, token);
		}

		// The owner gets full access; everyone else may read the menu but not write it.
		ParseACL parseACL = new ParseACL(cloudManager.getCurrentUser());
	    parseACL.setPublicReadAccess(true);
	    parseACL.setPublicWriteAccess(false);
		entity.setACL(parseACL);
		entity.put("owner", cloudManager.getCurrentUser().getObjectId());
    entity.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());

		entity.save();

	    // An online menu version of 0 or less means the menu has not been published from this
	    // device yet, so a sign-up notification email is posted. A failure there is logged and
	    // does not stop the publish.
	    if(PrefManager.getOnlineMenuVer(context) <= 0){
			try {
				Email.postData("sales@vendor.example", "[QR Code] New User Sign Up -" + cloudManager.getCurrentUser().getEmail(), cloudManager.getCurrentUser().getEmail() + " / " + PrefManager.getDevice(), "sales@vendor.example");
			} catch (Exception e) {
				DishManager.eventWarning(TAG, "saveMenu has encountered " + e.getClass().toString() + ": " + e.getMessage());
			}
	    }
	    
	    // The stored online version is updated only after the save succeeded, so a failed publish
	    // leaves the next attempt still counted as the first.
	    PrefManager.setOnlineMenuVer(context, PrefManager.getMenuVer(context));
	    DishManager.eventInfo(TAG, "Published the menu online successfully, Ver " + PrefManager.getOnlineMenuVer(context));

		String customizeUrl = entity.has("customizeUrl") == true ? entity.getString("customizeUrl"): null;
		if(!TextUtils.isEmpty(customizeUrl)){
			return customizeUrl;
		}else{

			String kAmenu;
			// Themes numbered 6 and up use one of two hosts depending on the promo-code check;
			// lower themes use a fixed menu path.
			if(theme >= 6){

				if(MyPlan.checkFZCode(context, "solutiondetails")){
					kAmenu = "qr.partner.example/";
				}else{
					kAmenu = "app.vendor.example/";
				}
			}else{
				kAmenu = "vendor.example/menu/order/";
			}


			// Reset first, so a row without a short name leaves shortName null rather than a value
			// from an earlier call.
			shortName = null;
			if(entity.has("shortName") == true && !TextUtils.isEmpty(entity.getString("shortName"))){
				shortName = entity.getString("shortName");
				return "https://" + kAmenu + entity.getString("shortName");    					
			}else{
				
				return "https://" + kAmenu + PrefManager.getDevice();
			}
		}
	}
	/**
	 * Set by saveMenu to the row's short name, or to null when the row has none.
	 */
	public String shortName = null;
	/**
	 * Formatter cached on first use by format().
	 */
	DecimalFormat formatter = null;
	
	
	/**
	 * Rounds a value with the app's currency formatter, which is loaded once on first call. When
	 * no formatter is available, the value is returned unrounded.
	 */
	Double format(Double value){
		if(formatter == null){
			formatter = DishManager.getInstance().getCurrencyFormat(false);
		}
		return formatter != null ? dishManager.getPriceFormatted(formatter, value) : value;
	}
	/**
	 * Builds and saves the daily or shift report. Child rows already linked from group are reused,
	 * so saving again for the same report updates those rows instead of creating new ones. A null
	 * group starts a new report. Any child save error that is not handled by the file fallback
	 * propagates, and the report itself is then not saved.
	 */
	public void saveDailyReport(ParseObject group, Calendar startCalendar, Calendar endCalendar,
			ShiftManager.ShiftTime shiftTime, boolean isShiftReport) throws ParseException {

		variousTax = PrefManager.getVariousItemTax(dishManager.getContext());
		
		ParseObject dailyReport = group == null ? new ParseObject(Key.DAILY_REPORT_OBJ) : group;
		ParseObject dailyOrderReport = dailyReport.getParseObject(Key.DAILY_ORDER_OBJ);
		ParseObject dailyRefundReport = dailyReport.getParseObject(Key.DAILY_REFUND_OBJ);
		
		ParseObject listTopDishes = dailyReport.getParseObject(Key.DAILY_TOP_DISHES);
		ParseObject listStocks = dailyReport.getParseObject(Key.DAILY_STOCKS);
		ParseObject listEmployee = dailyReport.getParseObject(Key.DAILY_EMPLOYEE);
		
		// the collected data follows the shift's time range, the report itself keeps the given range
		Calendar dataStart = startCalendar;
		Calendar dataEnd = endCalendar;
    // With a shift, the orders, refunds, dishes, stocks and employee activity are gathered for the
    // shift's start and end times, while the report row still stores the start and end that were
    // passed in.
    if(shiftTime != null){
        dataStart = Calendar.getInstance();
        dataEnd = Calendar.getInstance();

        dataStart.setTimeInMillis(shiftTime.getStartTime());
        dataEnd.setTimeInMillis(shiftTime.getEndTime());
    }

		// The child rows are saved before the report, because the report can only point to rows
		// that already exist.
		DaliySummary dailyOrder = saveDailyOrders(dailyOrderReport, dataStart, dataEnd, isShiftReport);
		ParseObject dailyReportOrder = (ParseObject)dailyOrder.tag;

		DaliySummary dailyOrderRefund = saveDailyRefundOrders(dailyRefundReport, dataStart, dataEnd, isShiftReport);
		ParseObject dailyRefundOrder = (ParseObject)dailyOrderRefund.tag;

		ParseObject listTopDishRef = saveDailyTopDishes(listTopDishes, dataStart, dataEnd);
		ParseObject stocksRef = saveDailyStock(listStocks, dataStart, dataEnd);
		ParseObject employeeRef = saveDailyEmployee(listEmployee, dataStart, dataEnd);
		
		dailyReport.put("controller", PrefManager.getDevice());
		dailyReport.put("appVer", PrefManager.getAppVerCode());
		dailyReport.put(Key.REPORT_START, startCalendar.getTime());
		dailyReport.put(Key.REPORT_END, endCalendar.getTime());
		
		// Refund totals are stored as a JSON string under "refund" only when the refund list was
		// saved.
		if(dailyRefundOrder != null){
			JSONObject orderInfo = new JSONObject();
			try {
				orderInfo.put(Key.REPORT_TRANSACTION, dailyOrderRefund.totalCount);
				orderInfo.put(Key.REPORT_CANCEL, dailyOrderRefund.cancelCount);
				orderInfo.put(Key.REPORT_NO_OF_PAX, dailyOrderRefund.pax);
				orderInfo.put(Key.REPORT_TABLE_TURN, dailyOrderRefund.table);
				
				orderInfo.put(Key.REPORT_SUBTOTAL, format(dailyOrderRefund.paidInfo.allSubTotal));
				orderInfo.put(Key.REPORT_TAX_BEFORE_DISCOUNT_VAL, format(dailyOrderRefund.paidInfo.allTaxBefore));
				orderInfo.put(Key.REPORT_DISCOUNT_VAL, format(dailyOrderRefund.paidInfo.allBillDiscount));
				orderInfo.put(Key.REPORT_SUBTOTAL_BEFORE_TAX, format(dailyOrderRefund.paidInfo.allSubTotalAfterDiscount));

				orderInfo.put(Key.REPORT_TAX1_VAL, format(dailyOrderRefund.paidInfo.allTax1));
				orderInfo.put(Key.REPORT_TAX2_VAL, format(dailyOrderRefund.paidInfo.allTax2));
				orderInfo.put(Key.REPORT_AMOUNT_TOTAL, format(dailyOrderRefund.paidInfo.allTotal));
				orderInfo.put(Key.REPORT_ACTUAL_TOTAL, format(dailyOrderRefund.paidInfo.allActualCollectedTotal));
				orderInfo.put(Key.REPORT_PAID_AMOUNT, format(dailyOrderRefund.paidInfo.allPaidTotal));
				dailyReport.put(Key.REPORT_REFUND, orderInfo.toString());
			} catch (JSONException e) {
			}
		}
		
		// totalCount and cancelCount count dishes, not orders; table counts orders; pax sums the
		// guests.
		dailyReport.put(Key.REPORT_TRANSACTION, dailyOrder.totalCount);
		dailyReport.put(Key.REPORT_CANCEL, dailyOrder.cancelCount);
		dailyReport.put(Key.REPORT_NO_OF_PAX, dailyOrder.pax);
		dailyReport.put(Key.REPORT_TABLE_TURN, dailyOrder.table);
		
		dailyReport.put(Key.REPORT_ORIGINAL_SALES, format(dailyOrder.paidInfo.allOriginalSales));
		dailyReport.put(Key.REPORT_UNIT_DISCOUNT_VAL, format(dailyOrder.paidInfo.allUnitDiscount));
		dailyReport.put(Key.REPORT_NET_SALES, format(dailyOrder.paidInfo.allNetSales));
		dailyReport.put(Key.REPORT_NET_BEFORE_TAX, format(dailyOrder.paidInfo.allNetTaxBefore));
		
		dailyReport.put(Key.REPORT_SUBTOTAL, format(dailyOrder.paidInfo.allSubTotal));
		dailyReport.put(Key.REPORT_TAX_BEFORE_DISCOUNT_VAL, format(dailyOrder.paidInfo.allTaxBefore));
		dailyReport.put(Key.REPORT_DISCOUNT_VAL, format(dailyOrder.paidInfo.allBillDiscount));
		dailyReport.put(Key.REPORT_SUBTOTAL_BEFORE_TAX, format(dailyOrder.paidInfo.allSubTotalAfterDiscount));

		dailyReport.put(Key.REPORT_TAX1_VAL, format(dailyOrder.paidInfo.allTax1));
		dailyReport.put(Key.REPORT_TAX2_VAL, format(dailyOrder.paidInfo.allTax2));
		dailyReport.put(Key.REPORT_TOTAL_DISCOUNT_VAL, format(dailyOrder.paidInfo.allTotalDiscount));
		dailyReport.put(Key.REPORT_AMOUNT_TOTAL, format(dailyOrder.paidInfo.allTotal));
		dailyReport.put(Key.REPORT_ACTUAL_TOTAL, format(dailyOrder.paidInfo.allActualCollectedTotal));
		dailyReport.put(Key.REPORT_PAID_AMOUNT, format(dailyOrder.paidInfo.allPaidTotal));
		
		// Each pointer is put only when its child row came back, so a missing child does not erase
		// an existing link.
		if(listTopDishRef != null){
			dailyReport.put(Key.DAILY_TOP_DISHES, listTopDishRef);
		}
		
		if(dailyReportOrder != null){
			dailyReport.put(Key.DAILY_ORDER_OBJ, dailyReportOrder);
		}
		
		if(dailyRefundOrder != null){
			dailyReport.put(Key.DAILY_REFUND_OBJ, dailyRefundOrder);
		}
		
		if(stocksRef != null){
			dailyReport.put(Key.DAILY_STOCKS, stocksRef);
		}
		
		if(employeeRef != null){
			dailyReport.put(Key.DAILY_EMPLOYEE, employeeRef);
		}
		
		// The owner and remaining plan time are written into the report as well as into each child
		// row.
		dailyReport.setACL(cloudManager.getParseACL(true, false));
		dailyReport.put("owner", cloudManager.getCurrentUser().getObjectId());
    dailyReport.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());
    dailyReport.save();
	}
	
	/**
	 * Saves one JSON row per paid dish between the two times, into the given row or a new one. An
	 * error while building the list is logged, and the rows built so far are kept. The save falls
	 * back to a file on size or connection errors.
	 */
	private ParseObject saveDailyTopDishes(ParseObject entity, Calendar startCalendar, Calendar endCalendar) throws ParseException{
		JSONArray list = new JSONArray();

		// getDishes is given the end time first and the start time second, and only the paid dish
		// counts are used.
		List<OrderDishCount> lists = getDishes(endCalendar.getTimeInMillis(), startCalendar.getTimeInMillis(), true)
				.getPaid().listOrderDishCount();

		try{
			for(int i = 0; i < lists.size(); i++){
				JSONObject j = new JSONObject();
				OrderDishCount d = lists.get(i);
				j.put("dish_name", d.dishName);
				j.put("dish_id", d.dishId);
				j.put("qty", d.count);
				j.put("price_value_org", format(d.priceValOrg));
				j.put("prices_value", format(d.priceVal));
				if(!TextUtils.isEmpty(d.prepareStation)){
					j.put("department", d.prepareStation);
				}
				if(!TextUtils.isEmpty(d.category)){
					j.put("category", d.category);
				}
				String comment = d.getType();
				if(!TextUtils.isEmpty(comment)){
					j.put("comment", comment);
				}
				j.put(Key.REPORT_AMOUNT_TOTAL, format(d.total));
				// The virtual discount-by-value line stores its price as the discount-by-value
				// amount, while normal dishes store their own discount.
				if(d.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL){
					j.put(Key.REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE, format(d.priceVal));
				}else{
					j.put(Key.REPORT_DISCOUNT_VAL, format(d.discount));
				}
				list.put(i, j);
			}
		}catch(Exception e){
			Log.e(TAG, "saveDailyTopDishes Exception:" + e.getMessage(), e);
		}
		
		try {
			if(entity == null){
				entity = new ParseObject(Key.DAILY_TOP_DISHES);
			}
			entity.put("controller", PrefManager.getDevice());
			entity.put("appVer", PrefManager.getAppVerCode());
			entity.put(Key.REPORT_START, startCalendar.getTime());
			entity.put(Key.REPORT_END, endCalendar.getTime());

			entity.put(Key.REPORT_TOP_DISHES, list);
			// The old file reference is cleared so that a row saved inline after an earlier file
			// fallback does not carry both forms.
			if(entity.has(Key.REPORT_TOP_DISHES_REF)){
				entity.remove(Key.REPORT_TOP_DISHES_REF);
			}
			entity.setACL(cloudManager.getParseACL(true, false));
			entity.put("owner", cloudManager.getCurrentUser().getObjectId());
      entity.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());
      entity.save();
		}catch(ParseException ex){
			// Only OBJECT_TOO_LARGE and CONNECTION_FAILED switch to the file; every other code is
			// reported and rethrown.
			if(ex.getCode() == ParseException.OBJECT_TOO_LARGE || ex.getCode() == ParseException.CONNECTION_FAILED){
				DishManager.eventInfo("CloudManager", "Failed to save DailyTopDishes and revert to file:" + ex.getMessage());
				JSONObject fileContent = new JSONObject();
				try{
					fileContent.put(Key.REPORT_TOP_DISHES, list);
				}catch(JSONException jeex){
					throw ex;
				}
				
				ParseFile parseFile = saveJSONObject(fileContent, "topDishes.json");
				// The inline list is dropped, and the same data is put into the file reference in
				// its place.
				entity.remove(Key.REPORT_TOP_DISHES);
				entity.put(Key.REPORT_TOP_DISHES_REF, parseFile);
				
				try {
					entity.save();
				}catch(Exception sex){
					DishManager.eventError("CloudManager", "Failed to save DailyTopDishes even for file:" + ex.getMessage());
					// The original save exception is rethrown rather than the retry's, so the
					// caller sees the first error code.
					throw ex;
				}
			}else{
				DishManager.eventError("CloudManager", "Failed to save DailyTopDishes ("+ex.getCode()+"):" + ex.getMessage());
				throw ex;
			}
		}
		return entity;
	}

	/**
	 * Saves the inventory transaction summaries between the two times as a JSON list. Building,
	 * the stale-reference cleanup and the file fallback work as in saveDailyTopDishes.
	 */
	private ParseObject saveDailyStock(ParseObject stocks, Calendar startCalendar, Calendar endCalendar) throws ParseException{
		JSONArray list = new JSONArray();

		// Unlike the order queries, this call takes the start time first and the end time second.
		List<InventoryTransactionSummary> stockList = InventoryTransactionSummary.list(dishManager, null, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
		try{
			for(int i = 0; i < stockList.size(); i++){
				list.put(i, stockList.get(i).toJSON());
			}
		}catch(Exception e){
			Log.e(TAG, "saveDailyStock Exception:" + e.getMessage(), e);
		}
		
		try {
			if(stocks == null){
				stocks = new ParseObject(Key.DAILY_STOCKS);
			}
			stocks.put("controller", PrefManager.getDevice());
			stocks.put("appVer", PrefManager.getAppVerCode());
			stocks.put(Key.REPORT_START, startCalendar.getTime());
			stocks.put(Key.REPORT_END, endCalendar.getTime());

			stocks.put(Key.REPORT_STOCKS, list);
			if(stocks.has(Key.REPORT_STOCKS_REF)){
				stocks.remove(Key.REPORT_STOCKS_REF);
			}
			stocks.setACL(cloudManager.getParseACL(true, false));
			stocks.put("owner", cloudManager.getCurrentUser().getObjectId());
      stocks.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());
      stocks.save();
		}catch(ParseException ex){
			if(ex.getCode() == ParseException.OBJECT_TOO_LARGE || ex.getCode() == ParseException.CONNECTION_FAILED){
				DishManager.eventInfo("CloudManager", "Failed to save DailyStock ("+ex.getCode()+") and revert to file:" + ex.getMessage());
				JSONObject fileContent = new JSONObject();
				try{
					fileContent.put(Key.REPORT_STOCKS, list);
				}catch(JSONException jeex){
					throw ex;
				}
				
				ParseFile parseFile = saveJSONObject(fileContent, "stocks.json");
				stocks.remove(Key.REPORT_STOCKS);
				stocks.put(Key.REPORT_STOCKS_REF, parseFile);
				try {
					stocks.save();
				}catch(Exception sex){
					DishManager.eventError("CloudManager", "Failed to save DailyStock even for file:" + ex.getMessage());
					throw ex;
				}
			}else{
				DishManager.eventError("CloudManager", "Failed to save DailyStock ("+ex.getCode()+"):" + ex.getMessage());
				throw ex;
			}
		}
		return stocks;
	}
	
	/**
	 * Flattens every employee's activity history between the two times into one list of action,
	 * user, time and device rows. It saves them with the same reference cleanup and file fallback
	 * as the other daily lists.
	 */
	private ParseObject saveDailyEmployee(ParseObject employee, Calendar startCalendar, Calendar endCalendar) throws ParseException{
		JSONArray list = new JSONArray();

		List<Employee> employeeList = Employee.listActivity(dishManager.getContext(),
				startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
		try{
			for(Employee info : employeeList){
				for(Employee.Info i : info.getHistory()){
						// Null history entries are skipped; the others are appended in employee
						// order and then history order.
						if(i != null){
							long time = i.getTimeStamp();
							String name = info.getUserId();
							String action = i.getAction();
							String device = i.getDevice();

							JSONObject obj = new JSONObject();
							obj.put(Key.REPORT_ACTION, action);
							obj.put(Key.REPORT_USER, name);
							obj.put(Key.REPORT_TIME, time);
							obj.put(Key.REPORT_DEVICE, device);

							list.put(obj);
						}
				}
			}
		}catch(Exception e){
			Log.e(TAG, "saveDailyEmployee Exception:" + e.getMessage(), e);
		}
		
		try {
			if(employee == null){
				employee = new ParseObject(Key.DAILY_EMPLOYEE);
			}
			employee.put("controller", PrefManager.getDevice());
			employee.put("appVer", PrefManager.getAppVerCode());
			employee.put(Key.REPORT_START, startCalendar.getTime());
			employee.put(Key.REPORT_END, endCalendar.getTime());
		
			employee.put(Key.REPORT_EMPLOYEE, list);
			if(employee.has(Key.REPORT_EMPLOYEE_REF)){
				employee.remove(Key.REPORT_EMPLOYEE_REF);
			}
			employee.setACL(cloudManager.getParseACL(true, false));
			employee.put("owner", cloudManager.getCurrentUser().getObjectId());
      employee.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());
      employee.save();
		}catch(ParseException ex){
			if(ex.getCode() == ParseException.OBJECT_TOO_LARGE || ex.getCode() == ParseException.CONNECTION_FAILED){
				DishManager.eventInfo("CloudManager", "Failed to save DailyEmployee ("+ex.getCode()+") and revert to file:" + ex.getMessage());
				JSONObject fileContent = new JSONObject();
				try{
					fileContent.put(Key.REPORT_EMPLOYEE, list);
				}catch(JSONException jeex){
					throw ex;
				}
				
				ParseFile parseFile = saveJSONObject(fileContent, "employee.json");
				employee.remove(Key.REPORT_EMPLOYEE);
				employee.put(Key.REPORT_EMPLOYEE_REF, parseFile);
				try {
					employee.save();
				}catch(Exception sex){
					DishManager.eventError("CloudManager", "Failed to save DailyEmployee even for file:" + ex.getMessage());
					throw ex;
				}
			}else{
				DishManager.eventError("CloudManager", "Failed to save DailyEmployee ("+ex.getCode()+"):" + ex.getMessage());
				throw ex;
			}
		}
		return employee;
	}

	/**
	 * Saves one row per refund order in the range, and returns a summary of the refund totals
	 * whose tag is the saved row. Non-refund orders are ignored. An order whose JSON cannot be
	 * built is logged and left out, but only after its totals were already added to the summary.
	 * An empty range still saves a row with an empty "orders" list.
	 */
	private DaliySummary saveDailyRefundOrders(ParseObject orderParseObj, Calendar startCalendar, Calendar endCalendar, boolean isShiftReport) 
			throws ParseException{
		dishManager.getContext();
		// startTime holds the end calendar's time and endTime the start calendar's, and they are
		// passed to getOrder in that order, as in saveDailyOrders.
		long startTime = endCalendar.getTimeInMillis();
        long endTime = startCalendar.getTimeInMillis();
        List<Order> listOrder = cloudManager.getReportManager().getOrder(startTime, endTime, false);
        
        JSONArray list = new JSONArray();

        DaliySummary dailyRefundSummary = new DaliySummary("daily");
        
        if(listOrder != null && !listOrder.isEmpty()){
        	for(Order order : listOrder){
        		if(order.isRefund()){
	        		try{
	    				JSONObject o = new JSONObject();
	    				String paidType = order.getPaidMode().getPaidType(true);
	    				// Orders without a payment type are grouped as "Cash".
	    				if(TextUtils.isEmpty(paidType)){
	    					paidType = "Cash";
	    				}

            // A special note that is not all digits is appended to the payment type, which splits
            // the grouping; for example, "Card" with the note "staff" becomes "Card [staff]". An
            // empty note counts as digits only, so it leaves the type unchanged.
            if(!TextUtils.isDigitsOnly(order.getSpecialNote())){
              paidType = paidType + " [" + order.getSpecialNote() + "]";
            }
	    				
	    				// TotalSummary computes this one order's figures; the same object is then
	    				// added into the day's totals.
	    				TotalSummary paidInfo = new TotalSummary(paidType);
	    				paidInfo.update(order);
	    				o.put(Key.REPORT_SUBTOTAL, paidInfo.allSubTotal);
	    				
	    				o.put(Key.REPORT_PAID_TYPE, paidInfo.name);//used to group by paid type.
	    			
	    				o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_PCT, order.getTaxBefore(true));
	    				o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_VAL, paidInfo.allTaxBefore);
	    				o.put(Key.REPORT_DISCOUNT_PCT, order.getDiscount());
	    				o.put(Key.REPORT_DISCOUNT_VAL, paidInfo.allBillDiscount);
                        
                        // Rows with a discount by value that was not cancelled also record that
                        // line's price.
                        if(order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null){
                        	o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE, order.getOrderNotCancelledDetailByDishId(-1000L).getPriceValue());
                        	o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE_NOTE, "Discount By Value");
                        }

						// In per-rate mode, each non-zero tax entry is listed with gross, rate and
						// amount, and the recorded percentage is the sum of the rates divided by
						// the list size; for example, rates 6 and 10 give 8. The tax fields are
						// written only when at least one entry is non-zero.
						if(variousTax != 0){
							List<TaxAmount> ls_t1 = order.getPaymentCache(false).listTax1Map();
							List<TaxAmount> ls_t2 = order.getPaymentCache(false).listTax2Map();
							if(ls_t1 != null){
								JSONArray list_t = new JSONArray();
								double total_per = 0.0f;
								for(TaxAmount t : ls_t1){
									if(t.per == 0.0 && t.tax == 0.0){
										continue;
									}
									try{
										JSONObject obj = new JSONObject();
			    						obj.put(Key.REPORT_TAX_GROSS, t.gross);
			    						obj.put(Key.REPORT_TAX_PCT, t.per);
			    						obj.put(Key.REPORT_TAX_VAL, t.tax);
			    						list_t.put(obj);
			    						total_per = total_per + t.per;
			    					}catch(Exception e){
			    					}
								}
								total_per = total_per / ls_t1.size();
								if(list_t.length() > 0){
									o.put(Key.REPORT_TAX1_PCT, total_per);
									o.put(Key.REPORT_TAX1_VAL, paidInfo.allTax1);
									o.put(Key.REPORT_TAX1, list_t.toString());
								}
							}
							if(ls_t2 != null){
								JSONArray list_t = new JSONArray();
								double total_per = 0.0f;
								for(TaxAmount t : ls_t2){
									if(t.per == 0.0 && t.tax == 0.0){
										continue;
									}
									try{
										JSONObject obj = new JSONObject();
			    						obj.put(Key.REPORT_TAX_GROSS, t.gross);
			    						obj.put(Key.REPORT_TAX_PCT, t.per);
			    						obj.put(Key.REPORT_TAX_VAL, t.tax);
			    						list_t.put(obj);
			    						total_per = total_per + t.per;
			    					}catch(Exception e){
			    					}
								}
								total_per = total_per / ls_t2.size();
								if(list_t.length() > 0){
									o.put(Key.REPORT_TAX2_PCT, total_per);
									o.put(Key.REPORT_TAX2_VAL, paidInfo.allTax2);
									o.put(Key.REPORT_TAX2, list_t.toString());
								}
							}
						}else{
						
							// In single-rate mode, a tax is recorded only when its percentage is
							// positive.
							if(order.getTax1() > 0.0){
								o.put(Key.REPORT_TAX1_PCT, order.getTax1());
								o.put(Key.REPORT_TAX1_VAL, paidInfo.allTax1);
							}
							if(order.getTax2() > 0.0){
								o.put(Key.REPORT_TAX2_PCT, order.getTax2());
								o.put(Key.REPORT_TAX2_VAL, paidInfo.allTax2);
							}
						}

						o.put(Key.REPORT_TOTAL, paidInfo.allTotal);
						o.put(Key.REPORT_ACTUAL_TOTAL, paidInfo.allActualCollectedTotal);
						o.put(Key.REPORT_PAID_AMOUNT, paidInfo.allPaidTotal);

						// detail with status 9 holds the refund information
						OrderDetail orderDetail = null;
						for(OrderDetail detail : order.getAll(false)){
							if(detail.getStatus() == OrderDetail.STATUS.REFUND){
								orderDetail = detail;
								break;
							}
						}
						
						if(orderDetail != null){
							String extraInfo = orderDetail.getOthers().optString("PAID");
							if(!TextUtils.isEmpty(extraInfo)){
								o.put(Key.REPORT_PAID_ON, extraInfo);
							}
							String refundInfo = orderDetail.getOthers().optString("REFUND");
							if(!TextUtils.isEmpty(refundInfo)){
								o.put(Key.REPORT_REFUND_ON, refundInfo);
							}
							
							o.put("order_org", orderDetail.getLastOrgOrderNo());//Original Order
						}
	    				
	    				// Refund totals are gathered in a separate summary, so they never mix with
	    				// the sales totals from saveDailyOrders.
	    				dailyRefundSummary.paidInfo.add(paidInfo);
	    				dailyRefundSummary.totalCount += order.getTotalDishCount();
						dailyRefundSummary.cancelCount += order.getCancelCount();
						dailyRefundSummary.table++;
						dailyRefundSummary.pax += order.getNoPax();
	    				
	    				// The shift JSON is attached only to shift reports.
	    				if(isShiftReport){
	    					JSONObject object =  order.getShift();
							if(object != null){
								o.put("shift", object.toString());
							}
	    				}

                        o.put("qty", order.getTotalDishCount());
                        
                        o.put("cancel", order.getCancelCount());
	    				o.put("table", order.getTable().toString());
	    				o.put("pax", order.getNoPax());
	    				o.put("order", order.getReceiptNo());

	    				o.put("status", order.getStatus());
	    				o.put("create", order.getFirstCreateTime());
	    				// The user is taken from the order's first detail.
	    				o.put(Key.REPORT_USER, order.getAll(false).get(0).getUser());
	    				o.put("agent_code", order.getAgentCode());
	    				o.put(Key.REPORT_PAID_CAT, order.getPaidCategory());
	    				if(!TextUtils.isEmpty(order.getMembership())){
	    					o.put("membership", order.getMembership());
	    				}
                        if(order.getMember() != null){
                        	o.put("member", order.getMember().toString());
                        }
            
                        if(order.getPaidMode() != null && order.getPaidMode().getList() != null && order.getPaidMode().getList().size() > 0){
                            JSONArray paidList = order.getPaidMode().getJSON();
                            o.put(Key.REPORT_PAID_LIST, paidList);
                        }
	    				list.put(o);
	        		}catch(JSONException ex){
	        			Log.e(TAG, "saveDailyRefundOrders Exception:" + ex.getMessage(), ex);
	        		}
        		}
        	}
        }
		
		// Reuses the linked refund row when there is one, so each report keeps a single refund
		// row.
		ParseObject orderObj = orderParseObj;
		if(orderObj == null){
			orderObj = new ParseObject(Key.DAILY_REFUND_OBJ);
		}
      try {
			orderObj.put("controller", PrefManager.getDevice());
			orderObj.put("appVer", PrefManager.getAppVerCode());
			orderObj.put(Key.REPORT_START, startCalendar.getTime());
			orderObj.put(Key.REPORT_END, endCalendar.getTime());
			orderObj.put("orders", list);
			orderObj.setACL(cloudManager.getParseACL(true, false));
			orderObj.put("owner", cloudManager.getCurrentUser().getObjectId());
      orderObj.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());
      // A reference left from an earlier file fallback is removed before saving the list inline
      // again.
      if(orderObj.has("ordersRef")){
        orderObj.remove("ordersRef");
      }
      orderObj.save();
			dailyRefundSummary.tag = orderObj;
      return dailyRefundSummary;
		} catch (ParseException e) {
			// When the refund list is too large or the connection fails, it goes into a separate
			// "orders.json" file referenced by "ordersRef", and the inline "orders" field is
			// dropped. The summary's tag is set on this path too, so saveDailyReport still links
			// the refund object and writes the refund totals.
			if(e.getCode() == ParseException.OBJECT_TOO_LARGE || e.getCode() == ParseException.CONNECTION_FAILED){
				DishManager.eventInfo("CloudManager", "Failed to save DailyRefundOrders ("+e.getCode()+") and revert to file:" + e.getMessage());
				JSONObject fileContent = new JSONObject();
				try{
					fileContent.put("orders", list);
				}catch(JSONException jeex){
					throw e;
				}
				
				// The file is uploaded before the row is saved again, so the row points to a saved
				// file.
				ParseFile parseFile = saveJSONObject(fileContent, "orders.json");
				orderObj.remove("orders");
				orderObj.put("ordersRef", parseFile);

				try {
					orderObj.save();
					dailyRefundSummary.tag = orderObj;
				}catch(Exception sex){
					DishManager.eventError("CloudManager", "Failed to save DailyRefundOrders even for file:" + e.getMessage());
					throw e;
				}
			}else{
				DishManager.eventError("CloudManager", "Failed to save DailyRefundOrders ("+e.getCode()+"):" + e.getMessage());
				throw e;
			}
		}
      return dailyRefundSummary;
	}
	/**
	 * Saves one row per non-refund order in the range, and returns the day's summary with the
	 * saved row as its tag. Paid orders carry full payment and tax figures and count in the
	 * totals. Other open orders count in the totals and the pending dishes, while cancelled orders
	 * only record when they were cancelled. An order whose JSON cannot be built is logged and left
	 * out.
	 */
	private DaliySummary saveDailyOrders(ParseObject group, Calendar startCalendar, Calendar endCalendar, boolean isShiftReport) 
			throws ParseException{
    long startTime = endCalendar.getTimeInMillis();
    long endTime = startCalendar.getTimeInMillis();
    List<Order> listOrder = cloudManager.getReportManager().getOrder(startTime, endTime, false);
    
    DaliySummary dailyOrderSummary = new DaliySummary("daily");
    
    JSONArray list = new JSONArray();
    
    if(listOrder != null && !listOrder.isEmpty()){
      	for(Order order : listOrder){
      		// Refunds are handled by saveDailyRefundOrders, so they are skipped here to avoid
      		// counting them twice.
      		if(order.isRefund()){
				continue;
			}
      		try{
				JSONObject o = new JSONObject();

				if(order.getStatus() == OrderDetail.STATUS.PAID){//Summary of Checkout Order
					String paidType = order.getPaidMode().getPaidType(true);
					if(TextUtils.isEmpty(paidType)){
						paidType = "Cash";
					}

	        		if(!TextUtils.isDigitsOnly(order.getSpecialNote())){
			    		paidType = paidType + " [" + order.getSpecialNote() + "]";
					}

					TotalSummary paidInfo = new TotalSummary(paidType);
					paidInfo.update(order);
					o.put(Key.REPORT_ORIGINAL_SALES, paidInfo.allOriginalSales);
					o.put(Key.REPORT_SUBTOTAL, paidInfo.allSubTotal);

					o.put(Key.REPORT_PAID_TYPE, paidInfo.name);//used to group by paid type.

					o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_PCT, order.getTaxBefore(true));

					if(order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null){
						o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE, order.getOrderNotCancelledDetailByDishId(-1000L).getPriceValue());
						o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_BY_VALUE_NOTE, "Discount By Value");
					}

					o.put(Key.REPORT_TAX_BEFORE_DISCOUNT_VAL, paidInfo.allTaxBefore);

					o.put(Key.REPORT_DISCOUNT_PCT, order.getDiscount());
					o.put(Key.REPORT_DISCOUNT_VAL, paidInfo.allBillDiscount);
					o.put(Key.REPORT_DISCOUNT_NOTE, order.getDiscountNote());

					// Unit discount, total discount and tips are written only when they are
					// positive, or, for the total discount, only when the order total is positive,
					// which keeps zero fields off most rows.
					if(paidInfo.allUnitDiscount > 0.0f){
						o.put(Key.REPORT_UNIT_DISCOUNT_VAL, paidInfo.allUnitDiscount);
					}

					if(paidInfo.allTotal > 0.0f){
						o.put(Key.REPORT_TOTAL_DISCOUNT_VAL, paidInfo.allTotalDiscount);
					}

					o.put(Key.REPORT_NET_BEFORE_TAX, paidInfo.allNetTaxBefore);
					o.put(Key.REPORT_NET_SALES, paidInfo.allNetSales);

					if(paidInfo.allTips > 0){
						o.put(Key.REPORT_TIPS_VAL, paidInfo.allTips);
					}

					// Same per-rate tax breakdown as in saveDailyRefundOrders.
					if(variousTax != 0){
						List<TaxAmount> ls_t1 = order.getPaymentCache(false).listTax1Map();
						List<TaxAmount> ls_t2 = order.getPaymentCache(false).listTax2Map();
						if(ls_t1 != null){
							JSONArray list_t = new JSONArray();
							double total_per = 0.0f;
							for(TaxAmount t : ls_t1){
								if(t.per == 0.0 && t.tax == 0.0){
									continue;
								}
								try{
									JSONObject obj = new JSONObject();
									obj.put(Key.REPORT_TAX_GROSS, t.gross);
									obj.put(Key.REPORT_TAX_PCT, t.per);
									obj.put(Key.REPORT_TAX_VAL, t.tax);
									list_t.put(obj);
									total_per = total_per + t.per;
								}catch(Exception e){
								}
							}
							total_per = total_per / ls_t1.size();
							if(list_t.length() > 0){
								o.put(Key.REPORT_TAX1_PCT, total_per);
								o.put(Key.REPORT_TAX1_VAL, paidInfo.allTax1);
								o.put(Key.REPORT_TAX1, list_t.toString());
							}
						}
						if(ls_t2 != null){
							JSONArray list_t = new JSONArray();
							double total_per = 0.0f;
							for(TaxAmount t : ls_t2){
								if(t.per == 0.0 && t.tax == 0.0){
									continue;
								}
								try{
									JSONObject obj = new JSONObject();
									obj.put(Key.REPORT_TAX_GROSS, t.gross);
									obj.put(Key.REPORT_TAX_PCT, t.per);
									obj.put(Key.REPORT_TAX_VAL, t.tax);
									list_t.put(obj);
									total_per = total_per + t.per;
								}catch(Exception e){
								}
							}
							total_per = total_per / ls_t2.size();
							if(list_t.length() > 0){
								o.put(Key.REPORT_TAX2_PCT, total_per);
								o.put(Key.REPORT_TAX2_VAL, paidInfo.allTax2);
								o.put(Key.REPORT_TAX2, list_t.toString());
							}
						}
					}else {
				
						// Here a single-rate tax is recorded when its percentage is non-zero, so
						// negative rates are kept as well, unlike the refund rows.
						if (order.getTax1() != 0.0) {
							o.put(Key.REPORT_TAX1_PCT, order.getTax1());
							o.put(Key.REPORT_TAX1_VAL, paidInfo.allTax1);
						}
						if (order.getTax2() != 0.0) {
							o.put(Key.REPORT_TAX2_PCT, order.getTax2());
							o.put(Key.REPORT_TAX2_VAL, paidInfo.allTax2);
						}
					}

					o.put(Key.REPORT_TOTAL, paidInfo.allTotal);
					o.put(Key.REPORT_ACTUAL_TOTAL, paidInfo.allActualCollectedTotal);
					o.put(Key.REPORT_PAID_AMOUNT, paidInfo.allPaidTotal);

					if(isShiftReport){
						JSONObject object =  order.getShift();
						if(object != null){
							o.put("shift", object.toString());
						}
					}

					// first checked-out detail carries the payment time
					for (OrderDetail orderDetail : order.getAll(false)) {
						if (orderDetail.getStatus() == OrderDetail.STATUS.PAID) {
							String timePaid = orderDetail.getOthers().optString("PAID");
							if (!TextUtils.isEmpty(timePaid)) {
								o.put(Key.REPORT_PAID_ON, timePaid);
							}

							break;
						}
					}

					// Only paid orders add payment amounts to the day's summary.
					dailyOrderSummary.paidInfo.add(paidInfo);
					dailyOrderSummary.totalCount += order.getTotalDishCount();
					dailyOrderSummary.cancelCount += order.getCancelCount();
					dailyOrderSummary.table++;
					dailyOrderSummary.pax += order.getNoPax();
				}else{

					// status 8 is a cancelled order
					if(order.getStatus() != OrderDetail.STATUS.CANCEL){
						dailyOrderSummary.totalCount += order.getTotalDishCount();
						dailyOrderSummary.cancelCount += order.getCancelCount();

						// Pending dishes are those not yet delivered; an open order with 5 dishes
						// of which 3 are delivered adds 2.
						dailyOrderSummary.pendingCount += order.getTotalDishCount() - order.getDeliveredDishCount();

						dailyOrderSummary.table++;
						dailyOrderSummary.pax += order.getNoPax();
					}else if(order.getStatus() == OrderDetail.STATUS.CANCEL){
						String cancelledTime = null;
						for(OrderDetail orderDetail : order.getAll(false)){
							if(orderDetail.getStatus() == OrderDetail.STATUS.CANCEL){
								cancelledTime = orderDetail.getOthers().optString("CANCEL");

								break;
							}
						}

						if(!TextUtils.isEmpty(cancelledTime)){
							o.put(Key.REPORT_CANCELLED_ON, cancelledTime);
						}
					}
				}

				// These fields are written for every non-refund order, whether it is paid, open or
				// cancelled.
				o.put("qty", order.getTotalDishCount());
				o.put("cancel", order.getCancelCount());
     		    o.put("table", order.getTable().toString());
				o.put("pax", order.getNoPax());
				o.put("order", order.getReceiptNo());

				o.put("status", order.getStatus());
  				o.put("create", order.getFirstCreateTime());
                
                if(!TextUtils.isEmpty(order.getMembership())){
                    o.put("membership", order.getMembership());
                }
                
                if(order.getMember() != null){
                    o.put("member", order.getMember().toString());
                }
  				
  				if(!TextUtils.isEmpty(order.getAgentCode())){
	    			o.put("agent_code", order.getAgentCode());
	    		}

  				if(!TextUtils.isEmpty(order.getCancelNote())){
	    			o.put("cancel_note", order.getCancelNote());
	    		}

  				if(!TextUtils.isEmpty(order.getSpecialNote())){
				    o.put("special_note", order.getSpecialNote());
				}

  				// The user comes from the order's first detail, as in the refund rows.
  				o.put(Key.REPORT_USER, order.getAll(false).get(0).getUser());
  				o.put(Key.REPORT_PAID_CAT, order.getPaidCategory());

  				if(order.getPaidMode() != null && order.getPaidMode().getList() != null && order.getPaidMode().getList().size() > 0){
  	  				JSONArray paidList = order.getPaidMode().getJSON();
  	  				o.put(Key.REPORT_PAID_LIST, paidList);
  	  			}
				
  				list.put(o);
        	}catch(JSONException ex){
        		Log.e(TAG, "saveDailyOrders Exception:" + ex.getMessage(), ex);
        	}
      	}
    }

	// Same save, reference cleanup and file fallback as in saveDailyRefundOrders; the tag is set
	// on both the inline path and the file path.
	ParseObject orderObj = group == null ? new ParseObject(Key.DAILY_ORDER_OBJ) : group;
	try {
		orderObj.put("controller", PrefManager.getDevice());
		orderObj.put("appVer", PrefManager.getAppVerCode());
		orderObj.put(Key.REPORT_START, startCalendar.getTime());
		orderObj.put(Key.REPORT_END, endCalendar.getTime());
        orderObj.put("orders", list);
        orderObj.put("planLeftTime", cloudManager.getPlanManager().getPlanLeftTime());

        orderObj.setACL(cloudManager.getParseACL(true, false));
	   	orderObj.put("owner", cloudManager.getCurrentUser().getObjectId());

	   	if(orderObj.has("ordersRef")){
	   		orderObj.remove("ordersRef");
		}

        // The tag is set only after a successful save, so saveDailyReport never links a row that
        // was not saved.
        orderObj.save();
		dailyOrderSummary.tag = orderObj;
        return dailyOrderSummary;
	} catch (ParseException e) {
		// When the order list is too large or the connection fails, it goes into a separate
		// "orders.json" file referenced by "ordersRef". The summary's tag is set on this path
		// too, so saveDailyReport still links the daily order object from the report.
		if(e.getCode() == ParseException.OBJECT_TOO_LARGE || e.getCode() == ParseException.CONNECTION_FAILED){
			DishManager.eventInfo("CloudManager", "Failed to save DailyOrders ("+e.getCode()+") and revert to file:" + e.getMessage());
			JSONObject fileContent = new JSONObject();
			try{
				fileContent.put("orders", list);
			}catch(JSONException jeex){
				throw e;
			}
			
			ParseFile parseFile = saveJSONObject(fileContent, "orders.json");
			orderObj.remove("orders");
			orderObj.put("ordersRef", parseFile);

			try {
				orderObj.save();
				dailyOrderSummary.tag = orderObj;
			}catch(Exception sex){
				DishManager.eventError("CloudManager", "Failed to save DailyOrders even for file:" + e.getMessage());
				// The original exception is rethrown when the retry with the file also fails.
				throw e;
			}
		}else{
			DishManager.eventError("CloudManager", "Failed to save DailyOrders ("+e.getCode()+"):" + e.getMessage());
			throw e;
		}
	}

      return dailyOrderSummary;
	}
	

	/**
	 * Uploads the JSON text as a ParseFile and saves it right away. Returns null when the save
	 * fails, and the callers then store that null as the file reference.
	 */
	public ParseFile saveJSONObject(JSONObject object, String fileName)  {
			ParseFile f = null;
			try {
				// The bytes use the platform's default charset.
				f = new ParseFile(fileName, object.toString().getBytes());
				f.save();
			} catch (ParseException e) {
				Log.e(TAG, "saveJSONObject ParseException:" + e.getMessage(), e);
				return null;
			}
			return f;
	}
	/**
	 * Returns up to eight of this device's most recent reports, newest start time first.
	 * OBJECT_NOT_FOUND gives null; any other failure is rethrown.
	 */
	public List<ParseObject> getLastestReportFromCloud() throws ParseException{
    	ParseQuery<ParseObject> query = ParseQuery.getQuery(Key.DAILY_REPORT_OBJ);
    	query.whereEqualTo("controller", PrefManager.getDevice());
    	query.addDescendingOrder(Key.REPORT_START);
    	query.setLimit(8);

    	try {
			List<ParseObject> objects = query.find();
        	return objects;
		} catch (ParseException e) {
			if(e.getCode() == ParseException.OBJECT_NOT_FOUND){
				return null;
			}else{
				throw e;
			}
		}
	}
	
}
