/*
 * Holds one points-ledger entry (points, running total, type, payload string, cashier, device,
 * related entry ids) and converts it to and from a JSONObject and a Parse ParseObject under
 * matching key names. The meaning of the value string depends on type: a JSON array of order
 * details for RedeemBill and IssueSalesPoint, one JSON object for item redemptions and top-ups,
 * and plain text for point edits and remarks. updateDisplayNote renders that payload into newline
 * text and caches it in display. getDisplayNote uses the cached text if there is any and otherwise
 * rebuilds a shorter note. getSummary wraps that note with header lines, as HTML or as plain text.
 */
package com.welnetia.sdk.CRM.Pineapple;

import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.AbstractJSON;
import com.welnetia.sdk.data.CalculateTax;
import com.welnetia.sdk.data.OrderDetail;
import com.parse.ParseObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends AbstractJSON
{
	/**
	 * The type constants are matched against the type field with compareTo in the note builders; a
	 * type matching none of them gets no note body.
	 */
	public static final String TRANSACTION_TYPE_ISSUE_SALES_POINT = "IssueSalesPoint";
	public static final String TRANSACTION_TYPE_REDEEM_BILL = "RedeemBill";
	public static final String TRANSACTION_TYPE_REDEEM_PARTIAL_ITEM = "RedeemPartialItem";
	public static final String TRANSACTION_TYPE_REDEEM_ITEM = "RedeemItem";
	public static final String TRANSACTION_TYPE_TOPUP_POINT = "TopUpPoint";
	public static final String TRANSACTION_TYPE_EDIT_ADD_POINT = "EditAddPoint";
	public static final String TRANSACTION_TYPE_EDIT_REMOVE_POINT = "EditRemovePoint";
	public static final String TRANSACTION_TYPE_DELETE = "Delete";
	public static final String TRANSACTION_TYPE_REMARK = "Remark";

	/**
	 * An empty objectId means no Parse id is known, and toParseObject then leaves the target
	 * object's id alone.
	 */
	private String objectId = "";
	private String prevObjectId = "";
	private String receiptNo = "";
	private double awardedPoints = 0;
	private double totalPoints = 0;
	private long transCount = 0;
	private long transDate = 0;
	/**
	 * Stays null until set or loaded; the serializers write an empty array for null, and both
	 * loaders always replace it with a new list, so it is never null after a load.
	 */
	private List<String> relatedTrans = null;
	private String type = "";
	/**
	 * Payload whose format depends on type, described in the note builders below.
	 */
	private String value = "";
	private String cashier = "";
	private String device = "";
	/**
	 * A non-empty deleteId is the only thing isDeleted checks.
	 */
	private String deleteId = "";
	/**
	 * Cache written by updateDisplayNote; when non-empty, getDisplayNote shows it in place of
	 * re-parsing value.
	 */
	private String display = "";

	public Transaction() {}

	public Transaction(ParseObject obj) throws JSONException {
		fromParseObject(obj);
	}

	public Transaction(JSONObject json) throws JSONException {
		fromJSON(json);
	}

	public String getId() {
		return this.objectId;
	}

	public void setId(String objectId) {
		this.objectId = objectId;
	}

	public String getReceiptNo() {
		return this.receiptNo;
	}

	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}

	public String getDeleteId() {
		return this.deleteId;
	}

	public void setDeleteId(String deleteId) {
		this.deleteId = deleteId;
	}

	public String getPrevTransId() {
		return this.prevObjectId;
	}

	public void setPrevTransId(String prevObjectId) {
		this.prevObjectId = prevObjectId;
	}

	public double getPoints() {
		return this.awardedPoints;
	}

	public void setPoints(double points) {
		this.awardedPoints = points;
	}

	public double getTotalPoints() {
		return this.totalPoints;
	}

	public void setTotalPoints(double points) {
		this.totalPoints = points;
	}

	public void setTransCount(long count) {
		this.transCount = count;
	}

	public long getTransCount() {
		return this.transCount;
	}

	public void setTransCreate(long date) {
		this.transDate = date;
	}

	public long getTransCreate() {
		return this.transDate;
	}

	/**
	 * Returns the field itself rather than a copy, so a caller's changes to the list change this
	 * transaction.
	 */
	public List<String> listRelatedTrans() {
		return this.relatedTrans;
	}

	public void setRelatedTrans(List<String> related) {
		this.relatedTrans = related;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplay() {
		return this.display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getCashier() {
		return this.cashier;
	}

	public void setCashier(String cashier) {
		this.cashier = cashier;
	}

	public String getDevice() {
		return this.device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("receiptNo", receiptNo);
		json.put("objectId", objectId);
		json.put("deleteId", deleteId);
		json.put("prevObjectId", prevObjectId);
		json.put("awardedPoints", awardedPoints);
		json.put("totalPoints", totalPoints);
		json.put("type", type);
		json.put("value", value);
		json.put("display", display);
		json.put("transDate", transDate);
		json.put("transCount", transCount);
		json.put("cashier", cashier);
		json.put("device", device);

		JSONArray ary = new JSONArray();
		if (relatedTrans != null) {
			for (String id : relatedTrans) {
				ary.put(id);
			}
		}
		json.put("listTrans", ary);

		return json;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		receiptNo = json.optString("receiptNo", "");
		objectId = json.optString("objectId", "");
		deleteId = json.optString("deleteId", "");
		prevObjectId = json.optString("prevObjectId", "");
		awardedPoints = json.optDouble("awardedPoints", 0);
		totalPoints = json.optDouble("totalPoints", 0);
		type = json.optString("type", "");
		value = json.optString("value", "");
		display = json.optString("display", "");
		transDate = json.optLong("transDate", 0);
		transCount = json.optLong("transCount", 0);
		cashier = json.optString("cashier", "");
		device = json.optString("device", "");

		// Built fresh on every load, so ids from an earlier state never carry over.
		relatedTrans = new ArrayList<String>();
		if (json.has("listTrans")) {
			JSONArray ary = json.getJSONArray("listTrans");
			for (int i=0; i<ary.length(); i++) {
				relatedTrans.add(ary.getString(i));
			}
		}
	}

	/**
	 * Fills and returns the caller's object instead of creating one; the id goes through
	 * setObjectId, not as a field, and only when it is non-empty.
	 */
	public ParseObject toParseObject(final ParseObject obj) {
		if (!TextUtils.isEmpty(objectId)) {
			obj.setObjectId(objectId);
		}

		obj.put("receiptNo", receiptNo);
		obj.put("prevObjectId", prevObjectId);
		obj.put("deleteId", deleteId);
		obj.put("awardedPoints", awardedPoints);
		obj.put("totalPoints", totalPoints);
		obj.put("type", type);
		obj.put("value", value);
		obj.put("display", display);
		obj.put("transDate", transDate);
		obj.put("transCount", transCount);
		obj.put("cashier", cashier);
		obj.put("device", device);

		JSONArray ary = new JSONArray();
		if (relatedTrans != null) {
			for (String id : relatedTrans) {
				ary.put(id);
			}
		}

		obj.put("listTrans", ary);
		return obj;
	}

	/**
	 * Returns true on every path that does not throw, so the result carries no information beyond
	 * the absence of an exception.
	 */
	public boolean fromParseObject(final ParseObject obj) throws JSONException {
		objectId = obj.getObjectId();
		receiptNo = obj.getString("receiptNo");
		prevObjectId = obj.getString("prevObjectId");
		deleteId = obj.getString("deleteId");
		awardedPoints = obj.getDouble("awardedPoints");
		totalPoints = obj.getDouble("totalPoints");
		type = obj.getString("type");
		value = obj.getString("value");
		display = obj.getString("display");
		transDate = obj.getLong("transDate");
		transCount = obj.getLong("transCount");
		cashier = obj.getString("cashier");
		device = obj.getString("device");

		relatedTrans = new ArrayList<String>();
		if (obj.has("listTrans")) {
			JSONArray ary = obj.getJSONArray("listTrans");
			for (int i=0; i<ary.length(); i++) {
				relatedTrans.add(ary.getString(i));
			}
		}

		return true;
	}

	/**
	 * Deletion is judged only by deleteId being non-empty; type Delete is not consulted.
	 */
	public boolean isDeleted() {
		if (!TextUtils.isEmpty(deleteId)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The text is built with "<br>" separators throughout, and the plain-text form converts them
	 * to newlines at the end, so the bold tags are the only difference. For example, transCount
	 * 12, type RedeemBill, deleted, plain gives "#12 RedeemBill [DELETED]" as its first line.
	 */
	public String getSummary(DishManager dm, boolean isHtml) {
		StringBuilder details = new StringBuilder();
		// A new formatter is made on each call, using the default locale and time zone.
		DateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

		if (isHtml) {
			if (this.isDeleted()) {
				details.append("<b>#" + Long.toString(this.getTransCount()) + " " + this.getType() + " [DELETED]</b>");
			}
			else {
				details.append("<b>#" + Long.toString(this.getTransCount()) + " " + this.getType() + "</b>");
			}
		}
		else {
			if (this.isDeleted()) {
				details.append("#" + Long.toString(this.getTransCount()) + " " + this.getType() + " [DELETED]");
			}
			else {
				details.append("#" + Long.toString(this.getTransCount()) + " " + this.getType());
			}
		}

		// Double.toString prints both numbers with a decimal part, for example 5.0/120.5.
		details.append("<br>Points/Total: " + Double.toString(this.getPoints()) + "/" + Double.toString(this.getTotalPoints()));
		// DateFormat.format receives the long as a Number and reads it as milliseconds since the
		// epoch, so transDate 0 shows the epoch start.
		details.append("<br>Date: " + format.format(this.getTransCreate()));
		if (!TextUtils.isEmpty(getReceiptNo())) {
			details.append("<br>Receipt No: " + getReceiptNo());
		}

		// The note is empty or a block that starts with a separator line; in plain mode its "<br>"
		// markers also become newlines.
		details.append(this.getDisplayNote(dm));

		if (!TextUtils.isEmpty(this.getDevice())) {
			details.append("<br>Device: " + this.getDevice());
		}
		if (!TextUtils.isEmpty(this.getCashier())) {
			details.append("<br>Cashier: " + this.getCashier());
		}

		if (isHtml) {
			return details.toString();
		}
		else {
			return details.toString().replace("<br>", "\n");
		}
	}

	/**
	 * Derives the note from type and value and stores it in display, so later getDisplayNote calls
	 * reuse it. Each line starts with "\n", so the result starts with a newline. An empty value
	 * stores an empty string, which clears the cache.
	 */
	String updateDisplayNote(DishManager dm) {
		StringBuilder details = new StringBuilder();
		JSONArray ary = null;

		try {
			if (!TextUtils.isEmpty(this.getValue())) {
				// For RedeemBill and IssueSalesPoint the value is parsed as a JSON array of order
				// details, and lines whose status is CANCEL are left out.
				if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REDEEM_BILL) == 0) {
					ary = new JSONArray(this.getValue());

					details.append("\nRedeem Bill");
					for (int i = 0; i < ary.length(); i++) {
						OrderDetail orDetail = new OrderDetail();
						orDetail.fromJSON(ary.getJSONObject(i));
						if (orDetail.getStatus() != OrderDetail.STATUS.CANCEL) {
							String name = orDetail.getDishName();
							int quantity = orDetail.getQuantity();
							details.append("\n" + Integer.toString(quantity) + " x " + name);
						}
					}
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_ISSUE_SALES_POINT) == 0) {
					ary = new JSONArray(this.getValue());

					details.append("\nIssue Points");
					for (int i = 0; i < ary.length(); i++) {
						OrderDetail orDetail = new OrderDetail();
						orDetail.fromJSON(ary.getJSONObject(i));
						if (orDetail.getStatus() != OrderDetail.STATUS.CANCEL) {
							String name = orDetail.getDishName();
							int quantity = orDetail.getQuantity();

							// Each line shows the member reward worked out by
							// CalculateTax.getMemberRewards from the line's reward percentage,
							// formatted by dm.formatPercent in brackets before the dish name.
							details.append("\n[" + dm.formatPercent(CalculateTax.getMemberRewards(orDetail, orDetail.getMemberRewardPer())) + "]" + name);
						}
					}
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REDEEM_ITEM) == 0) {
					details.append("\nItem Redemption");

					OrderDetail orDetail = new OrderDetail();
					// Item redemption, partial redemption and top-up parse value as a single JSON
					// object, not an array.
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();
					details.append("\n" + Integer.toString(quantity) + " x " + dm.formatPrice(orDetail.getPriceValue(), true));
					details.append("\n" + name);
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REDEEM_PARTIAL_ITEM) == 0) {
					// Partial redemption puts this transaction's own points in the heading, then
					// the item's quantity and price.
					details.append("\nItem Partial Redemption " + dm.formatPrice(this.getPoints(), false) + " points");

					OrderDetail orDetail = new OrderDetail();
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();
					details.append("\n" + Integer.toString(quantity) + " x " + dm.formatPrice(orDetail.getPriceValue(), true));
					details.append("\n" + name);
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_EDIT_ADD_POINT) == 0) {
					// Point edits and remarks treat value as free text and add it verbatim beneath
					// the heading.
					details.append("\nAdd " + dm.formatPrice(this.getPoints(), false) + " points");

					if (!TextUtils.isEmpty(this.getValue())) {
						details.append("\n" + this.getValue());
					}
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_TOPUP_POINT) == 0) {
					details.append("\nTopUp " + dm.formatPrice(this.getPoints(), false) + " points");

					OrderDetail orDetail = new OrderDetail();
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();

					details.append("\n" + Integer.toString(quantity) + " x " + name);
					details.append("\n" + dm.formatPrice(orDetail.getPriceValue(), true));
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_EDIT_REMOVE_POINT) == 0) {
					details.append("\nRemove " + dm.formatPrice(this.getPoints(), false) + " points");
					if (!TextUtils.isEmpty(this.getValue())) {
						details.append("\n" + this.getValue());
					}
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REMARK) == 0) {
					details.append("\nRemarks");
					if (!TextUtils.isEmpty(this.getValue())) {
						details.append("\n" + this.getValue());
					}
				}
			}
		}
		catch (Exception ex) {
		}

		this.setDisplay(details.toString());
		return this.getDisplay();
	}

	/**
	 * When display is set, its newlines become "<br>". For example, "\nRemarks\nhi" becomes
	 * "<br>=======================<br>Remarks<br>hi<br>" after wrapping. Otherwise a note is
	 * rebuilt from value without headings; RedeemBill has no branch here, so without a cached
	 * display it yields nothing.
	 */
	String getDisplayNote(DishManager dm) {
		StringBuilder details = new StringBuilder();
		JSONArray ary = null;

		try {
			if (!TextUtils.isEmpty(display)) {
				details.append(display.replaceAll("\n", "<br>"));
			}
			else if (!TextUtils.isEmpty(this.getValue())) {
				// The rebuilt IssueSalesPoint note lists quantity and dish name rather than the
				// reward percentages that updateDisplayNote shows.
				if (this.type.compareTo(Transaction.TRANSACTION_TYPE_ISSUE_SALES_POINT) == 0) {
					ary = new JSONArray(this.getValue());

					for (int i = 0; i < ary.length(); i++) {
						OrderDetail orDetail = new OrderDetail();
						orDetail.fromJSON(ary.getJSONObject(i));
						if (orDetail.getStatus() != OrderDetail.STATUS.CANCEL) {
							String name = orDetail.getDishName();
							int quantity = orDetail.getQuantity();
							details.append("<br>" + Integer.toString(quantity) + " x " + name);
						}
					}
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REDEEM_ITEM) == 0) {
					OrderDetail orDetail = new OrderDetail();
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();
					details.append("<br>" + Integer.toString(quantity) + " x " + dm.formatPrice(orDetail.getPriceValue(), true));
					details.append("<br>" + name);
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_REDEEM_PARTIAL_ITEM) == 0) {
					OrderDetail orDetail = new OrderDetail();
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();

					// Partial redemption shows this transaction's points first, then the item's
					// quantity, price and name.
					details.append("<br>" + dm.formatPrice(this.getPoints(), false) + " points");
					details.append("<br>" + Integer.toString(quantity) + " x " + dm.formatPrice(orDetail.getPriceValue(), true));
					details.append("<br>" + name);
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_TOPUP_POINT) == 0) {
					OrderDetail orDetail = new OrderDetail();
					orDetail.fromJSON(new JSONObject(this.getValue()));
					String name = orDetail.getDishName();
					int quantity = orDetail.getQuantity();

					details.append("<br>" + Integer.toString(quantity) + " x " + name);
					details.append("<br>" + dm.formatPrice(orDetail.getPriceValue(), true));
				}
				else if (this.type.compareTo(Transaction.TRANSACTION_TYPE_EDIT_ADD_POINT) == 0
						|| this.type.compareTo(Transaction.TRANSACTION_TYPE_EDIT_REMOVE_POINT) == 0
						|| this.type.compareTo(Transaction.TRANSACTION_TYPE_REMARK) == 0) {
					if (!TextUtils.isEmpty(this.getValue())) {
						details.append("<br>" + this.getValue());
					}
				}
			}

			// The separator and trailing break are added only when there is note text, so a
			// transaction with no note adds nothing to the summary.
			if (details.length() > 0) {
				details.insert(0, "<br>=======================");
				details.append("<br>");
			}
		}
		catch (Exception ex) {
		}

		return details.toString();
	}
}
