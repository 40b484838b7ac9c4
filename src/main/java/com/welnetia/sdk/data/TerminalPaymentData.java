/*
 * Records the outcome of one payment from a terminal or online provider: status, provider,
 * account, transaction ids, amount, callback addresses, flags and a user object. fromJSON fills
 * every field from a JSON object with defaults for absent keys. toJSON writes the fields back,
 * leaving out empty optional ones. isSuccess drives the wording of printReceiptInfo. The static
 * helpers store a list of these as a JSON array string and read it back.
 */
package com.welnetia.sdk.data;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalPaymentData extends AbstractJSON {
	static final String TAG="PaymentData";
	
	String provider = null;
	String status = null;
	String muid = null;
	String account = null;
	String tranId= null;
	String customOrderId= null;
	String tranDate = null;
	String receiptNo = null;
	JSONObject user= null;
	String amount = null;
	String message = null;
	String approvalCode = null;
	/**
	 * Raw text of the "uri" key; it has no accessor and is only copied from fromJSON to toJSON
	 * unchanged.
	 */
	String data = null;

	// Customer specfic url callbacks
	String callbackAccept = null;
	String callbackError = null;

	String checkstatus = null;
	
	String callbackPrepare = null;
	String callbackPickup = null;
	String others= null;
	
	/**
	 * Set by setAcceptAuto and read by getAutoAccept; both names refer to this one field.
	 */
	int acceptAuto = 0;
	int allowReopen = 1;		// 1 allow, 0 disallow.
	
	/**
	 * The single set of JSON key names shared by toJSON and fromJSON; renaming one changes both
	 * directions.
	 */
	interface Key {
		String uri = "uri";
		String provider = "provider";
		String status = "status";
		String account = "account";
		String muid = "muid";
		String amount = "amount";
		String receiptNo = "receiptNo";
		String tranDate = "transactionDate";
		String tranID = "transactionID";
		String customOrderId="customOrderId";
		String approvalCode = "approvalCode";
		String callbackAccept = "callbackAccept";
		String callbackError = "callbackError";
		String callbackPrepare = "callbackPrepare";
		String callbackPickup = "callbackPickup";
		String acceptAuto = "acceptAuto";
		String checkstatus = "checkstatus";
		String allowReopen = "allowReopen";
		String others = "others";
		String user = "user";
	}

	/**
	 * Provider identifiers; some differ only in letter case, such as iPay88 and iPay88_OnPermise,
	 * so a case-insensitive comparison would treat them as the same provider.
	 */
	public interface Provider {
		String EBuy = "EBuy";
		String EBuyScan = "EBuyScan";
		String T05 = "T05";
		String T05D = "T05D";
		String T05Pay = "t05pay";
		String eGHL = "eghl";
		String PayPal = "paypal";
		String ADYEN_CLOUD = "adyenonline";
		String ADYEN_LOCAL = "adyenlocal";
		String iPay88 = "ipay88";
		String iPay88_OnPermise = "IPAY88";
		String Grab = "GRAB";
		String GrabFood = "grabfood";
		String GPay = "gpay";
		String DBS = "dbs";
		String Stripe = "stripe";
		String GrabOnline = "grab_online";
		String CashDro = "CASHDRO";
		String Pineapple = "pineapple";
		String FoodPanda = "foodpanda";
	}
	
	/**
	 * isSuccess accepts only this exact text, with a case-sensitive compare; STATUS_NONE matches
	 * the default that fromJSON gives status.
	 */
	public static final String STATUS_APPROVED = "APPROVED";
	public static final String STATUS_NONE = "NONE";
		 	
	/**
	 * An empty object skips fromJSON, so fields keep their declared defaults: status and user stay
	 * null. A parsed object instead gets status "NONE" and an empty user object.
	 */
	public TerminalPaymentData(JSONObject json) throws JSONException {
		if ( json.length() > 0 ) {
			fromJSON(json);
		}
	}
	
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
	public String getCallbackPrepare() {
		return callbackPrepare;
	}

	public void setCallbackPrepare(String callbackPrepare) {
		this.callbackPrepare = callbackPrepare;
	}

	public String getCallbackPickup() {
		return callbackPickup;
	}

	public void setCallbackPickup(String callbackPickup) {
		this.callbackPickup = callbackPickup;
	}

	public String getCallbackAccept() {
		return callbackAccept;
	}

	public void setCallbackAccept(String callbackAccept) {
		this.callbackAccept = callbackAccept;
	}


	public void setAcceptAuto(int acceptAuto) {
		this.acceptAuto = acceptAuto;
	}

	public int getAutoAccept() {
		return acceptAuto;
	}
	
	public String getCallbackError() {
		return callbackError;
	}

	public void setCallbackError(String callbackError) {
		this.callbackError = callbackError;
	}
	
	public String getCheckstatus() {
		return checkstatus;
	}

	public void setCheckstatus(String checkstatus) {
		this.checkstatus = checkstatus;
	}
	
	/**
	 * Stores the boolean as 1 or 0, the only two values canAllowReopen distinguishes.
	 */
	public void setAllowReopen(boolean b) {
		if (b) {
			allowReopen = 1;
		} else {
			allowReopen = 0;
		}
	}
	
	/**
	 * Stores the raw int from JSON; any value other than 1, for example 2, makes canAllowReopen
	 * return false.
	 */
	public void setReopen(int allowReopen) {
		this.allowReopen = allowReopen;
	}

	public int getReopen() {
		return allowReopen;
	}
	
	/**
	 * Only exactly 1 allows reopening; the field defaults to 1 both as declared and in fromJSON.
	 */
	public boolean canAllowReopen() {
		return allowReopen == 1;
	}
	
	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}
	
	public String getMuid() {
		return muid;
	}
	public void setMuid(String muid) {
		this.muid = muid;
	}
	
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getTranId() {
		return tranId;
	}
	public void setTranId(String tranId) {
		this.tranId = tranId;
	}

	public String getcustomOrderId() {
		return customOrderId;
	}
	public void setCustomOrderId(String customOrderId) {
		this.customOrderId = customOrderId;
	}
	
	public String getApprovalCode() {
		return approvalCode;
	}
	public void setApprovalCode(String approvalCode) {
		this.approvalCode = approvalCode;
	}
	public String getTranDate() {
		return tranDate;
	}
	public void setTranDate(String tranDate) {
		this.tranDate = tranDate;
	}
	public String getReceiptNo() {
		return receiptNo;
	}
	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}
	

	public JSONObject getUser() {
		return user;
	}

	public void setUser(JSONObject user) {
		this.user = user;
	}

	public String getAmount() {
		return amount;
	}
	
	/**
	 * Treats the input as minor units: "1250" becomes 12.5 before DishManager.formatPrice formats
	 * it. Empty input stores "0". Unparsable text such as "12.x" is kept exactly as given.
	 */
	public void setAmount( Activity activity, String amount) {
		try {
			if (! TextUtils.isEmpty( amount ))
			{
				double dbl =  Double.parseDouble( amount ) / 100;
				String ret = DishManager.getInstance().formatPrice( dbl, false);
				this.amount = ret;
			}
			else
				this.amount = "0";
		} catch (Exception e) {
			this.amount = amount;
		}
	}

	/**
	 * Plain setter used by fromJSON, so amounts read from JSON are stored without the division by
	 * 100.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	
	public TerminalPaymentData(Activity activity, String name, String value, Uri uri) {
		
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		// Failures are caught inside, so the declared JSONException does not escape from this
		// body.
		JSONObject json = new JSONObject();
		try {
			// uri, provider and status are put even when empty; each optional string below is
			// written only when non-empty.
			json.put(Key.uri, this.data);
			json.put(Key.provider, getProvider());
			
			json.put(Key.status, getStatus());
			if (!TextUtils.isEmpty(getAccount())) 
				json.put(Key.account, getAccount());
			if (!TextUtils.isEmpty(getMuid())) 
				json.put(Key.muid, getMuid());
			if (!TextUtils.isEmpty(getAmount())) 
				json.put(Key.amount, getAmount());
			if (!TextUtils.isEmpty(getReceiptNo())) 
				json.put(Key.receiptNo, getReceiptNo());
			if (!TextUtils.isEmpty(getTranDate())) 
				json.put(Key.tranDate, getTranDate());
			if (!TextUtils.isEmpty(getcustomOrderId())) 
				json.put(Key.customOrderId, getcustomOrderId());
			if (!TextUtils.isEmpty(getTranId())) 
				json.put(Key.tranID, getTranId());
			if (!TextUtils.isEmpty(getApprovalCode())) 
				json.put(Key.approvalCode, getApprovalCode());
			if (!TextUtils.isEmpty(getCallbackAccept())) 
				json.put(Key.callbackAccept, getCallbackAccept());
			if (!TextUtils.isEmpty(getCallbackError())) 
				json.put(Key.callbackError, getCallbackError());
			if (!TextUtils.isEmpty(getCallbackPrepare())) 
				json.put(Key.callbackPrepare, getCallbackPrepare());
			if (!TextUtils.isEmpty(getCallbackPickup())) 
				json.put(Key.callbackPickup, getCallbackPickup());
			if (!TextUtils.isEmpty(getCheckstatus())) 
				json.put(Key.checkstatus, getCheckstatus());
			if (!TextUtils.isEmpty(getOthers())) 
				json.put(Key.others, getOthers());
			
			// The two flags and user are written every time, so a round trip through fromJSON
			// keeps their values, not the defaults.
			json.put(Key.acceptAuto, getAutoAccept());
			json.put(Key.allowReopen, getReopen());
			json.put(Key.user, getUser());
			
		} catch ( Exception e ) {
			// Logs the failure and returns whatever keys were put before it.
			DishManager.eventError(TAG, "toJSON Encountered "+e.getClass().toString()+": "+e.getMessage());
		}
		return json;
	}
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		try {
			// Every absent key gets a default here: "" for most strings, "NONE" for status, "0"
			// for amount, 0 for acceptAuto and 1 for allowReopen.
			data = json.optString(Key.uri);
			
			setProvider( json.optString(Key.provider, "") );
			setStatus  ( json.optString(Key.status, "NONE") );
			setAccount ( json.optString(Key.account, "") );
			setMuid    ( json.optString(Key.muid, "") );
			setAmount  ( json.optString(Key.amount, "0") );
			setReceiptNo( json.optString( Key.receiptNo, "") );
			setTranDate( json.optString( Key.tranDate, "") );
			setTranId( json.optString(Key.tranID, "") );
			setCustomOrderId( json.optString(Key.customOrderId, "") );
			setApprovalCode( json.optString(Key.approvalCode, "") );
			setCheckstatus( json.optString(Key.checkstatus, "") );
			setCallbackAccept( json.optString(Key.callbackAccept, "") );
			setCallbackError( json.optString(Key.callbackError, "") );
			setCallbackPrepare( json.optString(Key.callbackPrepare, "") );
			setCallbackPickup( json.optString(Key.callbackPickup, "") );

			setAcceptAuto( json.optInt(Key.acceptAuto, 0) );
			setReopen( json.optInt(Key.allowReopen, 1) );
			setOthers( json.optString(Key.others, "") );
			
			// A present user that is not a JSON object makes getJSONObject throw. The catch below
			// logs it, and fields set earlier keep their new values.
			if ( json.has(Key.user) ) {
				setUser( json.getJSONObject(Key.user) );
			} else {
				setUser ( new JSONObject() );
			}
			
		} catch ( Exception e ) {
			// Errors are logged rather than rethrown, so callers may receive a partly filled
			// object.
			DishManager.eventError(TAG, "fromJSON Encountered "+e.getClass().toString()+": "+e.getMessage());
		}
	}
	
	/**
	 * Empty or null status counts as failure; "approved" in lower case also fails the exact
	 * compare.
	 */
	public boolean isSuccess() {
		if ( TextUtils.isEmpty(this.status) )
			return false;
		return ( this.status.compareTo( TerminalPaymentData.STATUS_APPROVED ) == 0 );
	}
	
	public String printReceiptInfo() {
		StringBuilder sb = new StringBuilder();
		// Account text containing "unknown" in any letter case is left out, leaving only the
		// provider after "Type:".
		if (getAccount() != null && !getAccount().toLowerCase().contains("unknown"))
			sb.append(" Type: " )
			  .append(getProvider())
			  .append(" (")
			  .append(getAccount())
			  .append(")");
		else
			sb.append(" Type: " )
			  .append(getProvider());
		
		sb.append("\n Status: " ).append(getStatus());
		sb.append("\n Date: ").append( getTranDate() );
		if ( !TextUtils.isEmpty(getMuid()) )
			sb.append("\n Muid: ").append( getMuid() );
		// Successful payments print the transaction and amount, with the message added only if
		// present; failures print the message instead.
		if ( isSuccess() ) {
			sb.append("\n Transaction: ").append( getTranId() );
			sb.append("\n Amount: ").append( getAmount() );
			if ( !TextUtils.isEmpty( getMessage() ) )
				sb.append("\n " + getMessage());
		} else {
			sb.append("\n Message: ").append( getMessage() );
		}
		return sb.toString();
	}
	
	//======= Static Method ==========
	
	public static String toJSONArrString(List<TerminalPaymentData> list) {
		// Returns null for a null or empty list, never "[]".
		if ( list != null && list.size() > 0 ) {
			try {
				JSONArray j = new JSONArray();
				for (TerminalPaymentData d : list) {
					j.put(d);
				}
				return j.toString();
			} catch ( Exception e ) {
				DishManager.eventError(TAG, "toJSONArrString has encountered "+e.getClass().toString()+" :"+e.getMessage());
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null for empty input or any parse failure. "[]" yields an empty list. Each element's
	 * text is parsed as an object, and an element "{}" yields an instance that keeps its declared
	 * defaults.
	 */
	public static List<TerminalPaymentData> fromJSONArr(String jarr) {
		if ( !TextUtils.isEmpty(jarr ) ) {
			try {
				JSONArray j = new JSONArray(jarr);
				List<TerminalPaymentData> list = new ArrayList<TerminalPaymentData>();
				if ( j.length() > 0 ) {
					for (int i=0; i<j.length(); i++) {
						list.add( new TerminalPaymentData( new JSONObject(j.optString(i)) ) );
					}
				}
				return list;
			} catch ( Exception e ) {
				DishManager.eventError(TAG, "fromJSONArr has encountered "+e.getClass().toString()+" :"+e.getMessage());
				return null;
			}
		}
		
		return null;
	}
}
