/*
 * Looks up a member through a web service by member ID, NRIC, or mobile plus birth date, then lets
 * the user link the member to the current order, unlink them, print an enquiry, or redeem an item
 * against a ticket rate. onCreate reads REQUESTOR and REQUEST from the intent, loads the shared
 * current order from DishManager and picks a mode. Query dialogs copy their entries into read-only
 * fields, onClickCheckMember(null) posts those to VerifyMembershipTask, and the result goes to
 * displayMemberInfo. Ticket buttons reach onClick, which starts redeem, unlock or confirm work.
 * The member, redeemItem and curOrder fields carry state between these steps, so a successful
 * lookup must come before print, link or ticket actions.
 */
package com.CRM.lighthouse.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.lighthouse.activity.adapter.EventItemAdapter;
import com.CRM.lighthouse.service.ServiceUtils;
import com.CRM.lighthouse.service.TicketWebService;
import com.CRM.lighthouse.service.VerifyMembershipWebService;
import com.CRM.lighthouse.service.model.Ticket;
import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.peldetia.android.cafe.v1.BrowseDishComment;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.CRM.Lighthouse.ConfirmTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.LighthouseMember;
import com.welnetia.sdk.CRM.Lighthouse.LockTicketResponse;
import com.welnetia.sdk.CRM.Lighthouse.Pref;
import com.welnetia.sdk.CRM.Lighthouse.Setup;
import com.welnetia.sdk.CRM.Lighthouse.TicketRate;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.parse.ParseException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the ticket list adapter and the link, unlink and cancel
 * buttons all go through the one onClick dispatcher below.
 */
public class VerifyMembershipActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Used as the source tag for DishManager event logging and the member-link error log.
	 */
	static final String TAG = "VerifyMembershipActivity";
	/**
	 * Written as the order's discount note when a linked member carries a discount above zero.
	 */
	static final String memberDiscountNote = "Member Disc";

	/**
	 * These four fields hold the current search criteria; initView makes them non-typeable, so
	 * values only arrive through the query dialogs or a scan.
	 */
	private EditText editTextNRICNumber = null;
	private EditText editTextMemberId = null;
	private TextView textName = null;
	private TextView textMemberId = null;
	private TextView textMemberDiscount = null;
	private TextView textTransactionHistory = null;
	private EditText editTextMobile = null;
	private EditText editTextDOB = null;
	private AdapterLinearLayout eventItemsList = null;
	/**
	 * The last member accepted by displayMemberInfo, or the member already on the current order in
	 * modes 3 and 4; ticket, print and link actions read it.
	 */
	public LighthouseMember member = null;
	private View layoutMember = null;
	private TextView errorMsg = null;
	private Button buttonLink = null;
	private Button buttonUnlink = null;
	private Button buttonPrint = null;
	/**
	 * Taken from the REQUESTOR extra, defaulting to -1; only 0 and 1 get a RESULT_OK reply in
	 * returnToRequestor.
	 */
	int requestor = 0;
	/**
	 * Taken from the REQUEST extra, defaulting to 2; onCreate handles 3, 4, 6 and 7 and leaves any
	 * other value in plain lookup mode.
	 */
	int requestAction = 0;
	DishManager manager = null;
	/**
	 * The order from DishManager's current order, set only in modes 3, 4, 6 and 7; while it is
	 * null the Link button stays disabled.
	 */
	Order curOrder = null;
	DecimalFormat formatter;
	/**
	 * Cleared when PrefManager reports debug mode.
	 */
	boolean autoVoid = true;
	/**
	 * Becomes false when the member comes from the current order; the barcode field is then
	 * disabled and the scanner button is left off the dialog.
	 */
	boolean edit = true;
	/**
	 * Set only in redeem modes 6 and 7; onClickLockTicket refuses to start a redemption while it
	 * is null.
	 */
	public RedeemItem redeemItem = null;
	Setup setup;
	/**
	 * The open barcode dialog, kept so the text watcher can dismiss it itself when a scanner ends
	 * its input with a newline.
	 */
	private Dialog scanDialog = null;

	/**
	 * Holds the item being redeemed: the dish, the price shown to the user, the quantity, the
	 * amount charged on the redemption order, the ticket reference returned on confirmation, and
	 * in mode 7 the original order line to rewrite.
	 */
	public class RedeemItem {
		Dish dish;
		String categoryMasterName = "";
		String dishName;
		String referenceId;
		String priceName;
		double priceValue;
		double totalRedeemValue;
		int priceIndex;
		int qty;
		OrderDetail curOrderDetail = null;

		RedeemItem() {
		}
	}

	/**
	 * Builds the redeem item from AddDish extras, with the price index defaulting to 0 and the
	 * quantity to 1. An unknown dish or an out-of-range price index shows a toast and finishes the
	 * activity. The charged total is the dish's member redeem value times the quantity, rounded
	 * through the currency formatter, so a redeem value of 5.00 with quantity 3 gives 15.00, while
	 * priceValue keeps the chosen price for display only.
	 */
	void redeemItem(Intent intent) {
		redeemItem = new RedeemItem();
		long dishId = intent.getLongExtra(AddDish.INTENT_EXTRA_DISH_ID, 0);
		redeemItem.priceIndex = intent.getIntExtra(
				AddDish.INTENT_EXTRA_PRICE_ID, 0);
		redeemItem.qty = intent.getIntExtra(AddDish.INTENT_EXTRA_QTY, 1);
		redeemItem.categoryMasterName = intent
				.getStringExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER);
		// A category master name that DishManager cannot find is logged as a warning and dropped,
		// so the redemption continues without one.
		if (!TextUtils.isEmpty(redeemItem.categoryMasterName)) {
			// Check validity
			if (manager.findCategoryMaster(redeemItem.categoryMasterName) == null) {
				DishManager.eventWarning("Promotion",
						"Not found - " + redeemItem.categoryMasterName);
				redeemItem.categoryMasterName = null;
			}
		}
		Dish dish = manager.getDish(dishId);
		// finish() does not stop this method, so each failure path returns at once to avoid
		// touching the missing dish or price.
		if (dish == null) {
			AlertUtils.showToast(this, getString(R.string.msg_error_invalid_dish));
			finish();
			return;
		}
		List<Price> listPrices = dish.getListPrices();
		// The index must lie in 0..size-1; with two prices only 0 and 1 pass.
		if (listPrices == null || redeemItem.priceIndex >= listPrices.size()
				|| redeemItem.priceIndex < 0) {
            AlertUtils.showToast(this, getString(R.string.msg_error_invalid_pricing));
			finish();
			return;
		}
		redeemItem.dish = dish;
		redeemItem.dishName = dish.getName();
		Price price = listPrices.get(redeemItem.priceIndex);
		// The price holds only a name id, which is resolved to a display name through
		// DishManager's price-name table.
		redeemItem.priceName = manager.pricesName.findName(price.getNameId())
				.getName();
		redeemItem.priceValue = price.getValue();
		redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter,
				dish.getMemberRedeempValue() * redeemItem.qty);

		// The redeem panel is filled only after every field above is set, because initialRedeem
		// reads them all.
		initialRedeem();
	}

	/**
	 * Shows the redeem panel and fills it from redeemItem. The image and price views are
	 * null-checked before use, so a layout without them still works.
	 */
	void initialRedeem() {
		View layoutRedeem = findViewById(R.id.layoutRedeemItem);
		ImageView imageView = (ImageView) findViewById(R.id.imageViewCapture);
		TextView textView = (TextView) findViewById(R.id.editTextNameOfDish);
		TextView textPiceName = (TextView) findViewById(R.id.textShowPiceName);
		TextView textPiceValue = (TextView) findViewById(R.id.textShowPiceValue);
		TextView totalAmount = (TextView) findViewById(R.id.textViewTotalAmountRedeem);

		layoutRedeem.setVisibility(View.VISIBLE);
		textView.setText(redeemItem.dishName);
		if (imageView != null) {
			// Uses the thumbnail of the dish's first picture and falls back to a placeholder when
			// there is no dish or no image.
			Bitmap bitmap = (redeemItem.dish == null) ? null : manager.getImageThumb(
					redeemItem.dish.getPicture(0), true);
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else {
				imageView.setImageResource(R.drawable.empty_dish);
			}
		}
		if (textPiceName != null) {
			if (!TextUtils.isEmpty(redeemItem.priceName)) {
				textPiceName.setText(redeemItem.priceName);
			} else {
				textPiceName.setVisibility(View.GONE);
			}
		}
		if (textPiceValue != null) {
			// Quantities above one show as a multiplier, e.g. "3 x " followed by the formatted
			// unit price.
			if (redeemItem.qty > 1) {
				textPiceValue.setText(redeemItem.qty
						+ " x "
						+ manager.formatPrice(
								Double.valueOf(redeemItem.priceValue), true));
			} else {
				textPiceValue.setText(manager.formatPrice(
						Double.valueOf(redeemItem.priceValue), true));
			}
		}
		totalAmount.setText(manager.formatPrice(
				Double.valueOf(redeemItem.totalRedeemValue), false));
	}

	/**
	 * Mode 7 path: copies an existing order line, and the total is its unit price times its
	 * quantity, so 4.50 × 2 gives 9.00. curOrderDetail is kept so a successful redemption rewrites
	 * this same line instead of opening a new dish screen.
	 */
	void redeemItem(OrderDetail orderDetail) {
		redeemItem = new RedeemItem();
		redeemItem.curOrderDetail = orderDetail;
		redeemItem.dish = manager.getDish(orderDetail.getDishId());
		redeemItem.dishName = orderDetail.getDishName();
		redeemItem.priceName = orderDetail.getPriceName();
		redeemItem.priceValue = orderDetail.getPriceValue();
		redeemItem.qty = orderDetail.getQuantity();
		redeemItem.totalRedeemValue = manager.getPriceFormatted(formatter,
				redeemItem.priceValue * redeemItem.qty);
		redeemItem.categoryMasterName = orderDetail.getCategoryMaster();
		initialRedeem();
	}

	/**
	 * Stamps every new line (status below zero) with device, user, receipt, table, pax and a
	 * global id, then saves the order. Ids come in blocks of 100 per order number: number 42
	 * yields 4200 to 4299, and the 101st new line fetches another number. The first number also
	 * becomes the receipt number when the order has none. Every line, new or not, is set to
	 * waiting-cooking with the same create time and marked dirty. A failed number fetch or save
	 * throws ErrorException -700.
	 */
	private boolean saveOrder(Order order, boolean complete)
			throws ErrorException {
		long now = System.currentTimeMillis();

		long groupId = -1;
		int nGroupCount = 0;
		long nextGlobalId = 0;
		for (OrderDetail dish : order.getAll(false)) {
			if (dish.getStatus() < 0) {
				// The first new line fetches the order number; a number of zero or below means
				// none could be obtained.
				if (groupId <= 0) {
					groupId = manager.getNextOrderNo();

					if (groupId <= 0) {
						throw new ErrorException(
								-700,
								"System is busy (fail to get order no), please try again later!");
					}
					nextGlobalId = groupId * 100;
					if (order.getReceiptNo() == 0) {
						order.setReceiptNo(groupId);
					}
				} else if (nGroupCount >= 100) {
					groupId = manager.getNextOrderNo();
					if (groupId <= 0) {
						throw new ErrorException(
								-700,
								"System is busy, please try again later!");

					}
					nGroupCount = 0;
					nextGlobalId = groupId * 100;
				}
				dish.setDevice(PrefManager.getDevice());
				dish.setUser(PrefManager.getUser(this));
				dish.setReceiptNo(order.getReceiptNo());
				dish.setTableNo(order.getTable().toString());
				dish.setPax(order.getNoPax());
				dish.setGlobalId(nextGlobalId);
				dish.setVerCode(0);
				nextGlobalId++;
				nGroupCount++;
				/* Department */
				long dishId = dish.getDishId();
				Dish dishObj = manager.getDish(dishId);
				if (dishObj != null) {
					List<Department> departs = dishObj.getListDepartments();
					if (departs != null && !departs.isEmpty()) {
						dish.setDepartmentId(departs.get(0).getId());
					}
					dish.setCategory(dishObj.getListCategories());
					if (TextUtils.isEmpty(dish.getDishName())) {
						dish.setDishName(dishObj.getName());
					}
				} else {
					// A line whose dish is not found is still saved, under a placeholder name.
					dish.setDishName("not found");
				}
			}
			// This runs for every line, including ones that already had a status, so the whole
			// order is re-timed and re-saved.
			manager.getUI().setOrderStatus(dish, OrderDetail.STATUS.WAITING_COOKING);
			dish.setCreateTime(now);
			dish.setDirty(true);
		}
		if (!manager.saveOrder(order, false)) {
			throw new ErrorException(-700, "Failed to save the order.");
		}
		return true;
	}

	/**
	 * Applies the payment setting for paidType, or the default setting when none matches, then
	 * records the totals as one payment. Each of tax-before, discount, tax 1 and tax 2 either
	 * takes its name and rate from PrefManager or is set to zero. A null order is returned
	 * unchanged.
	 */
	private Order setPayment(Order order, String paidType) {
		if (order != null) {
			order.resetCache();
			PaymentSetting paymentSetting = PaymentSetting.get(paidType);
			if (paymentSetting == null) {
				paymentSetting = PaymentSetting.getDefault();
			}

			if (paymentSetting.getTaxBeforeStatus() != PaymentSetting.DISABLE)
				order.setTaxBefore(PrefManager.getTaxBeforeName(this),
						PrefManager.getTaxBeforePercentage(this));
			else
				order.setTaxBefore(0);

			if (paymentSetting.getDiscountStatus() != PaymentSetting.DISABLE) {
				order.setDiscount(paymentSetting.getDiscountPer());
				order.setDiscountNote(PrefManager.getDiscountDefaultName(this));
			} else
				order.setDiscount(0);

			if (paymentSetting.getTax1Status() != PaymentSetting.DISABLE)
				order.setTax1(PrefManager.getTax1Name(this),
						PrefManager.getTax1Percentage(this));
			else
				order.setTax1(0);

			if (paymentSetting.getTax2Status() != PaymentSetting.DISABLE)
				order.setTax2(PrefManager.getTax2Name(this),
						PrefManager.getTax2Percentage(this),
						PrefManager.getTax2IncludeTaxBefore(this));
			else
				order.setTax2(0);

			// Read after every rate is set, so the printed figures reflect the rates applied just
			// above.
			double totalAmount = manager.getPriceFormatted(formatter,
					order.getTotalAmount());
			order.setPrintedSubTotal(manager.getPriceFormatted(formatter,
					order.getSubTotalAmount()));
			order.setPrintedDiscount(manager.getPriceFormatted(formatter,
					order.getDiscountAmount()));
			order.setPrintedTaxBefore(manager.getPriceFormatted(formatter,
					order.getTaxBeforeDiscountAmount(false)));
			order.setPrintedTax1(manager.getPriceFormatted(formatter,
					order.getTax1Amount()));
			order.setPrintedTax2(manager.getPriceFormatted(formatter,
					order.getTax2Amount()));
			order.setPrintedTotal(totalAmount);
			// Payment Setting's Rounding
			if (paymentSetting.getCurrencyRoundingStatus() != 0) {
				double roundingAmt = manager.getPriceRoundingValue(
						PrefManager.getCurrencyRounding(this), totalAmount);
				totalAmount = manager.getPriceFormatted(formatter, roundingAmt);
			}
			order.setPaidRounding(totalAmount);
			order.setPrintedActualTotal(totalAmount);

			// The whole rounded total is recorded as a single payment of paidType, with the
			// tendered amount equal to the amount due.
			PaymentMode paymentMode = new PaymentMode(order);
			paymentMode.add(paidType, totalAmount, totalAmount);
			order.setPaidMode(paymentMode);
		}
		return order;
	}

	/**
	 * Moves every line to PAID when isPaid is true, else to DELIVERING, logging each change with
	 * the actor info from PrefManager. A non-empty note becomes the order's special note. The
	 * order is saved and an info event records its receipt number, note and status; a failed save
	 * throws ErrorException -700.
	 */
	private Order redeemItemConfirmed(Order order, String note, boolean isPaid)
			throws ErrorException {
		JSONObject o = PrefManager.getActorInfo(this);
		for (OrderDetail dish : order.getAll(false)) {
			if (isPaid) {
				dish.setStatus(OrderDetail.STATUS.PAID);
				dish.logAction("PAID", o);
			} else {
				dish.setStatus(OrderDetail.STATUS.DELIVERING);
				dish.logAction("DELIVERING", o);
			}
			dish.setDirty(true);
		}
		order.setDirty(true);
		if (!TextUtils.isEmpty(note)) {
			order.setSpecialNote(note, true);
		}
		if (!manager.saveOrder(order, false)) {
			throw new ErrorException(-700, "Failed to save the order.");
		}
		DishManager.eventInfo(TAG, "Redeem Item: " + "OrderNo:"
				+ order.getReceiptNo() + ", Note: " + note + ", Status:"
				+ order.getStatus());
		return order;
	}

	/**
	 * Builds and saves a new one-line order for a redemption. The dish is the first one whose
	 * master item code equals SKU, skipping empty codes; no match throws ErrorException -200. The
	 * line has quantity 1, the given price, price name and category master, and takes its name
	 * from redeemItem. The member is attached, the table set, pax set to zero, and payment applied
	 * before saving. It needs redeemItem and member to be set.
	 */
	public Order addItemToOrder(String dishName, String SKU, double priceValue,
			String table, String paymentSetting, String categoryMaster,
			String funnelName, boolean isPaid) throws Exception {
		Dish dish = null;
		for (Dish d : manager.listDish()) {
			String strTemp = d.getMasterItemCode();
			if (!TextUtils.isEmpty(strTemp)) {
				if (strTemp.compareTo(SKU) == 0) {
					dish = d;
					break;
				}
			}
		}
		if (dish == null) {
			throw new ErrorException(-200, "Not found for SKU - " + SKU);
		}
		Order order = new Order();
		OrderDetail item = order.findOrderDetail(dish, funnelName, priceValue,
				System.currentTimeMillis(), null, categoryMaster, null);
		item.setPriceValue(priceValue);
        item.setComment(dish.getName()+"@"+funnelName);
		item.setQuantity(1);
		item.setModifiedTime(System.currentTimeMillis());
		item.setCategoryMaster(categoryMaster);
		item.setPriceName(funnelName);
		item.setComment(dishName);
		List<Department> departs = null;
		// Department comes from the redeem item's dish when that dish has a department list,
		// otherwise from the dish matched by SKU.
		if (redeemItem.dish != null
				&& redeemItem.dish.getListDepartments() != null) {
			departs = redeemItem.dish.getListDepartments();
		} else {
			departs = dish.getListDepartments();
		}
		if (departs != null && !departs.isEmpty()) {
			item.setDepartmentId(departs.get(0).getId());
		}
		item.setCategory(dish.getListCategories());
		item.setDishName(redeemItem.dishName);
		order.addDetail(item, false, false);
		order.setDirty(true);

		order.setMember(member);
		order.setMembership(member.getMemberId());

		order.getTable().setTable(table);
		order.setNoPax(0);
		// Payment is applied before saving so the stored order carries its printed amounts and
		// paid mode.
		order = setPayment(order, paymentSetting);
		saveOrder(order, isPaid);
		return order;
	}

	/**
	 * After the user confirms, runs RedeemItemTask for this ticket rate, which saves a redemption
	 * order and confirms the ticket. With no verified member or no redeem item it shows an error
	 * dialog instead.
	 */
	public void onClickLockTicket(final TicketRate ticketRate) {
		if (member != null && redeemItem != null) {
			AlertUtils.showConfirmationDialog(this, getString(R.string.title_member_lock_confirmation),
					getString(R.string.msg_member_lock_confirmation, ticketRate.getDescription()),new OnCompleteListener() {
						@Override
						public void notifySuccess() {
							new RedeemItemTask(VerifyMembershipActivity.this, ticketRate).execute();
						}
						@Override
						public void notifyFailure() {}
					});
		} else {
			AlertUtils.showDialogMsg(this, getString(R.string.err_item_redemption_error),getString(R.string.err_no_member));
		}
	}

	/**
	 * Sends one ticket with the given rate id and quantity for the current member; the web call
	 * runs on the calling thread.
	 */
	private LockTicketResponse lockTicket(long ticketRateId, int quantity) {
		Ticket ticket = new Ticket();
		ticket.setQuantity(quantity);
		ticket.setRateId(ticketRateId);
		List<Ticket> list = new ArrayList<Ticket>();
		list.add(ticket);
		return new TicketWebService().lockTicket(member.getMemberId(), list);
	}

	/**
	 * Reads the mode, then loads the order. Mode 7 redeems the current order line and mode 6
	 * redeems the item named in the intent, both hiding Link and Unlink. Modes 3 and 4 take any
	 * member already on the current order. Afterwards mode 3 with such a member opens a read-only
	 * member ID dialog and shows Unlink, and mode 4 unlinks at once and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView because a theme applied after inflation does not
		// restyle existing views.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.crm_lighthouse_activity_verify_membership);

		manager = DishManager.getInstance();
		formatter = DishManager.getInstance().getCurrencyFormat(false);
		setup = new Pref(this).getSetup();
		// Prepares the web service helpers before any lookup or ticket task can run.
		ServiceUtils.setup(this);

		Intent intent = getIntent();
		if (intent != null) {
			requestor = intent.getIntExtra("REQUESTOR", -1);
			requestAction = intent.getIntExtra("REQUEST", 2);
		}
		// Views must exist before the mode handling below, which fills the member ID field and
		// changes button visibility.
		initView();
		if (manager != null) {
			if (PrefManager.isDebug()) {
				autoVoid = false;
			}
			if (requestAction == 7) {
				curOrder = manager.getCurOrder();
				OrderDetail orderDetail = manager.getCurOrderDetail();
				redeemItem(orderDetail);
				buttonLink.setVisibility(View.GONE);
				buttonUnlink.setVisibility(View.GONE);
				setTitle("Redeem Item (Full)");
			} else if (requestAction == 6) {
				curOrder = manager.getCurOrder();
				redeemItem(intent);
				buttonLink.setVisibility(View.GONE);
				buttonUnlink.setVisibility(View.GONE);
				setTitle("Redeem Item");
			} else if (requestAction == 3
					|| requestAction == 4) {
				curOrder = manager.getCurOrder();
				// With no member on the order, edit stays true and the screen behaves like a fresh
				// search.
				if (curOrder.getMember() != null) {
					member = (LighthouseMember) curOrder.getMember();
					editTextMemberId.setText(member.getMemberId());
					edit = false;
				}
			}
		}

		if (requestAction == 3) {
			setTitle("Sales");
			if (!edit) {
				dialogQueryMemberId(false);
				buttonUnlink.setVisibility(View.VISIBLE);
				buttonLink.setVisibility(View.GONE);
			}
		} else if (requestAction == 4) {
			setTitle("Void");
			// onClickUnlink also returns to the requestor and finishes the activity.
			onClickUnlink(null);
		}
	}

	/**
	 * Caches the views and sets the starting state. The four search fields get input type
	 * TYPE_NULL, so they accept no typing. The member panel and error text start hidden, and Link
	 * and Print are visible but disabled until a lookup succeeds.
	 */
	public void initView() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_lighHouse);
		if (PrefManager.getEnableDarkMode(getApplicationContext())) {
			mainLayout.setBackgroundResource(R.color.black);
		}
		(editTextNRICNumber = (EditText) findViewById(R.id.editTextNRICNumber))
				.setInputType(InputType.TYPE_NULL);
		(editTextMobile = (EditText) findViewById(R.id.editTextMobile))
				.setInputType(InputType.TYPE_NULL);
		(editTextMemberId = (EditText) findViewById(R.id.editTextMemberId))
				.setInputType(InputType.TYPE_NULL);
		(editTextDOB = (EditText) findViewById(R.id.editTextDOB))
				.setInputType(InputType.TYPE_NULL);
		textName = (TextView) findViewById(R.id.textName);
		textMemberId = (TextView) findViewById(R.id.textMemberId);
		textMemberDiscount = (TextView) findViewById(R.id.textMemberDiscount);
        textTransactionHistory = (TextView) findViewById(R.id.textViewHistory);
		eventItemsList = (AdapterLinearLayout) findViewById(R.id.ticketTypeList);
		(layoutMember = findViewById(R.id.layoutInfo))
				.setVisibility(View.GONE);
		errorMsg = (TextView) findViewById(R.id.textError);
		errorMsg.setVisibility(View.GONE);
		buttonLink = (Button) findViewById(R.id.buttonLink);
		buttonUnlink = (Button) findViewById(R.id.buttonUnlink);
		buttonPrint = (Button) findViewById(R.id.buttonPrint);
		/**
		 * Initial Mode
		 */
		buttonLink.setVisibility(View.VISIBLE);
		buttonLink.setEnabled(false);
		buttonPrint.setVisibility(View.VISIBLE);
		buttonPrint.setEnabled(false);
	}

	/**
	 * An empty message hides the error line; otherwise the message appears both in the view and as
	 * a long toast.
	 */
	private void setErrorMsg(String msg) {
		if (TextUtils.isEmpty(msg)) {
			errorMsg.setVisibility(View.GONE);
		} else {
			errorMsg.setText(msg);
			errorMsg.setVisibility(View.VISIBLE);
			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hides the soft keyboard using the focused view's window token. With no focus, a new View is
	 * used, and since it has no window token the call is skipped.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab
		// a window token from it
		if (view == null) {
			view = new View(this);
		}
		if (view != null && view.getWindowToken() != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Handles a lookup result. A null result shows a generic error plus any last service error,
	 * and a "FAIL" status shows the member's own error; both disable Link and Print and leave the
	 * previous member field as it was. Otherwise the member is stored and shown, its ticket list
	 * is rebuilt, Print is enabled, and Link is enabled only when there is a current order.
	 */
	public void displayMemberInfo(LighthouseMember member) {
		layoutMember.setVisibility(View.GONE);
		setErrorMsg(null);
		if (member != null) {
			if ("FAIL".equals(member.getStatus())) {
				setErrorMsg(member.getErrorMessage());
                buttonLink.setEnabled(false);
                buttonPrint.setEnabled(false);
			} else {
				if(this.member!=null) {
					// When the same member id is looked up again, such as the refresh after an
					// unlock or confirm, committedTrans is carried over to the fresh object so it
					// is not lost.
					if(this.member.getMemberId().compareTo(member.getMemberId())==0) {
						member.committedTrans = this.member.committedTrans;
					}
				}
				this.member = member;
				layoutMember.setVisibility(View.VISIBLE);
				textName.setText(member.getMemberName());
				textMemberId.setText(member.getMemberId());
                textMemberDiscount.setText(""+member.getMemberDiscount());
				textTransactionHistory.setText(member.getHistory());
                displayMemberInfo();
				buttonPrint.setEnabled(true);
				if (curOrder != null) {
					buttonLink.setEnabled(true);
				}
			}
		} else {
            buttonLink.setEnabled(false);
            buttonPrint.setEnabled(false);
            StringBuilder s=new StringBuilder();
            s.append("There went something wrong. Please check with your provider.");
            if(!TextUtils.isEmpty(ServiceUtils.getLastError())) {
                s.append("\n"+ServiceUtils.getLastError());
            }
			setErrorMsg(s.toString());
		}
	}

	/**
	 * With a view, opens the dialog for the tapped button or field. With null, hides the keyboard
	 * and runs the lookup with the four field values in the order NRIC, member ID, mobile, DOB,
	 * any of which may be an empty string.
	 */
	public void onClickCheckMember(View view) {
        if(view!=null) {
            switch(view.getId()) {
                case R.id.buttonQueryNRIC:
                case R.id.editTextNRICNumber:
                    dialogQueryNRIC(true);
                    break;
                case R.id.buttonQueryMemberId:
                case R.id.editTextMemberId:
                    dialogQueryMemberId(true);
                    break;
                case R.id.buttonQueryMobile:
                case R.id.editTextMobile:
                case R.id.editTextDOB:
                    dialogQueryMobile(true);
                    break;
            }
        } else {
            hideKeyboard();
            new VerifyMembershipTask().execute(
                editTextNRICNumber.getText().toString(),
                    editTextMemberId.getText().toString(),
                editTextMobile.getText().toString(),
                    editTextDOB.getText().toString()
                               );
        }
    }

    /**
     * Opens the query dialog with only the NRIC section shown.
     */
    public void dialogQueryNRIC(boolean runQuery) {
        askQuery(true, false, false, edit);
    }

    /**
     * Opens the member ID barcode dialog, read-only when edit is false.
     */
    public void dialogQueryMemberId(boolean runQuery) {
        askQuery(false, true, false, edit);
    }

    /**
     * Opens the query dialog with the mobile and birth date section shown.
     */
    public void dialogQueryMobile(boolean runQuery) {
        askQuery(false, false, true, edit);
    }

    /**
     * Confirms the ticket rate against the current order's receipt number and first paid type,
     * sending remarks "No" and amount "0". It requires curOrder to have a paid mode and a member
     * to be set.
     */
    public void onClickPaid(TicketRate ticketRate) {
        String receiptNo = DishManager.formatOrderNo(curOrder.getReceiptNo());
        String paidType = curOrder.getPaidMode().getPaidType(false);
        new ConfirmTicketTask()
                .execute(new String[]{member.getMemberId(), receiptNo, paidType, "No", "0",  Long.toString(ticketRate.getId())});

    }

	/**
	 * Strips carriage returns and newlines from a scanned or typed code. If anything is left, it
	 * clears and hides the NRIC and mobile criteria, shows the member ID row with the code in it,
	 * and runs the lookup, so the search uses the member ID alone.
	 */
	private void searchByQR(String qrCode) {
		if (!TextUtils.isEmpty(qrCode)) {
			qrCode = qrCode.replace("\n", "");
			qrCode = qrCode.replace("\r", "");
			if (!TextUtils.isEmpty(qrCode)) {
                scanDialog = null;
                findViewById(R.id.layoutNRICNumber).setVisibility(View.GONE);
                editTextNRICNumber.setText("");
                findViewById(R.id.layoutMobile).setVisibility(View.GONE);
                editTextMobile.setText("");
                editTextDOB.setText("");
                findViewById(R.id.layoutMemberId).setVisibility(View.VISIBLE);
                EditText editTextBarcode = (EditText)editTextMemberId.getTag();
                editTextMemberId.setText(qrCode);
                onClickCheckMember(null);
			}
		}
	}

	/**
	 * Shows a member ID dialog that searches in one of three ways: a scanner that ends its input
	 * with a newline triggers the text watcher, OK searches the typed text, and the scanner
	 * button, present only when edit is true, starts the camera scanner. The field starts with the
	 * current member ID and is tagged onto editTextMemberId.
	 */
	public void showAskSearchBarcode() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View the_view = getLayoutInflater().inflate(
				R.layout.dialog_enter_barcode, null);
		alert.setView(the_view);
		alert.setTitle("Scan Member ID");
		final EditText editBarcode = (EditText) the_view
				.findViewById(R.id.editTextBarcode);
		final TextView textViewResult = (TextView) the_view
				.findViewById(R.id.textViewResult);
		textViewResult.setVisibility(View.INVISIBLE);
		editBarcode.setVisibility(View.VISIBLE);
		editBarcode.setText(editTextMemberId.getText().toString());
		editTextMemberId.setTag(editBarcode);
		if(!edit) {
		    editBarcode.setEnabled(false);
		}
		editBarcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The code is upper-cased before searching, so a scanned "ab12" is looked up as
				// "AB12".
				String temp = s.toString().toUpperCase();
				if (temp.contains("\n")) {
					// Found
					if (scanDialog != null && scanDialog.isShowing()) {
						scanDialog.dismiss();
					}
					searchByQR(temp);
				}
			}
		});

		alert.setCancelable(true);
		alert.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						searchByQR(editBarcode.getText().toString());
					}
				});
		if(edit) {
			alert.setNeutralButton(getString(R.string.button_scanner), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The scan result comes back through onActivityResult, which passes it to
					// searchByQR.
					IntentIntegrator scanIntegrator = new IntentIntegrator(VerifyMembershipActivity.this);
					scanIntegrator.initiateScan();
				}
			});
		}
		alert.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		scanDialog = alert.create();
		scanDialog.show();
	}

	/**
	 * Requests for member ID go to the barcode dialog. Otherwise each section shown in the dialog
	 * has its input stored as a tag on the matching activity field, and hidden sections get a null
	 * tag. When Search is pressed, tagged fields copy the dialog values and show their rows,
	 * untagged ones are cleared and hidden, and the lookup runs, so each search sends only the
	 * chosen criterion.
	 */
	public void askQuery(boolean NRIC, boolean Id, boolean phone, boolean edit) {
		if(Id) {
			showAskSearchBarcode();
			return;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		View the_view = getLayoutInflater().inflate(
				R.layout.dialog_lighthouse_query, null);
		View NRICView = the_view.findViewById(R.id.layoutNRIC);
		EditText editTextNRIC = (EditText) the_view
				.findViewById(R.id.editTextNRICNumber);
		View PPNumberView = the_view.findViewById(R.id.layoutMemberId);
		EditText editTextPPNumber = (EditText) the_view
				.findViewById(R.id.editTextMemberId);
		View mobileView = the_view.findViewById(R.id.layoutMobile);
		EditText editTextQueryMobile = (EditText) the_view
				.findViewById(R.id.editTextMobile);
		DatePicker datePickerDOB = (DatePicker) the_view
				.findViewById(R.id.datePickerBOD);
		if (NRIC) {
			NRICView.setVisibility(View.VISIBLE);
			editTextNRIC.setText(editTextNRICNumber.getText().toString());
			editTextNRICNumber.setTag(editTextNRIC);
		} else {
			NRICView.setVisibility(View.GONE);
			editTextNRICNumber.setTag(null);
		}
		if (Id) {
			PPNumberView.setVisibility(View.VISIBLE);
			editTextPPNumber.setText(editTextMemberId.getText().toString());
			editTextMemberId.setTag(editTextPPNumber);
			if(!edit) {
			    editTextPPNumber.setEnabled(false);
			}
		} else {
			PPNumberView.setVisibility(View.GONE);
			editTextMemberId.setTag(null);
		}
		if (phone) {
			mobileView.setVisibility(View.VISIBLE);
			editTextQueryMobile.setText(editTextMobile.getText().toString());
			String strDOB = editTextDOB.getText().toString();

			// Birth dates are kept as yyyy-MM-dd text, and the picker's upper bound is now.
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd");
			datePickerDOB.setMinDate(-1262300339000L);
			datePickerDOB.setMaxDate(System.currentTimeMillis());
			// An existing date that fails to parse is ignored and the picker keeps its current
			// date; with no date it starts at 1 January 2000, as Calendar months begin at 0.
			if (!TextUtils.isEmpty(strDOB)) {
				try {
					Calendar c = Calendar.getInstance();
					c.setTime(simpleFormat.parse(strDOB));
					datePickerDOB.updateDate(c.get(Calendar.YEAR),
							c.get(Calendar.MONTH), c.get(Calendar.DATE)
							);
				} catch (Exception e) {
				}
			} else {
				datePickerDOB.updateDate(2000, 0,
						1);
			}
			editTextMobile.setTag(editTextQueryMobile);
			editTextDOB.setTag(datePickerDOB);
		} else {
			mobileView.setVisibility(View.GONE);
			editTextMobile.setTag(null);
			editTextDOB.setTag(null);
		}
		alert.setView(the_view);
        alert.setPositiveButton(R.string.button_search, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				if (editTextNRICNumber.getTag() != null
						&& editTextNRICNumber.getTag() instanceof EditText) {
					findViewById(R.id.layoutNRICNumber).setVisibility(View.VISIBLE);
					EditText editText = (EditText)editTextNRICNumber.getTag();
					editTextNRICNumber.setText(editText.getText().toString());
				} else {
					findViewById(R.id.layoutNRICNumber).setVisibility(View.GONE);
					editTextNRICNumber.setText("");
				}
				if (editTextMemberId.getTag() != null
						&& editTextMemberId.getTag() instanceof EditText) {
					findViewById(R.id.layoutMemberId).setVisibility(View.VISIBLE);
					EditText editText = (EditText)editTextMemberId.getTag();
					editTextMemberId.setText(editText.getText().toString());
				} else {
					findViewById(R.id.layoutMemberId).setVisibility(View.GONE);
					editTextMemberId.setText("");
				}
				if (editTextMobile.getTag() != null
						&& editTextMobile.getTag() instanceof EditText) {
					findViewById(R.id.layoutMobile).setVisibility(View.VISIBLE);
					EditText editText = (EditText)editTextMobile.getTag();
					editTextMobile.setText(editText.getText().toString());
					// DatePicker months start at 0, hence the +1: year 2000, month 0, day 5
					// becomes "2000-01-05".
					DatePicker datePickerDOB = (DatePicker)editTextDOB.getTag();
					editTextDOB.setText(String.format("%04d-%02d-%02d"
							,datePickerDOB.getYear()
							,datePickerDOB.getMonth()+1
							,datePickerDOB.getDayOfMonth()
							));
				} else {
					findViewById(R.id.layoutMobile).setVisibility(View.GONE);
					editTextMobile.setText("");
					editTextDOB.setText("");
				}
				onClickCheckMember(null);
            }
        });
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
        AlertDialog dialog = alert.create();
        dialog.setTitle(getString(R.string.title_search_for_member));
        // Opens the dialog with the soft keyboard already showing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Attaches the member to the current order. A real view links the member object itself and
	 * then returns to the requestor; null links a clone and stays on screen, and a failed clone is
	 * logged and stops the link. A member discount above zero becomes the order discount with the
	 * member note, e.g. 10 gives discount 10 with "Member Disc", while zero clears both discount
	 * and note.
	 */
	public void onClickLink(View view) {
		if (curOrder != null && member != null) {
			LighthouseMember newMember = (view != null) ? member
					: member.clone();
			if (newMember == null) {
				DishManager.eventError(TAG,
						"onClickLink failed to clone member!");
				return;
			}
			curOrder.setMember(newMember);
			if (newMember.getMemberDiscount() > 0) {
				curOrder.setDiscount(newMember.getMemberDiscount());
				curOrder.setDiscountNote(memberDiscountNote);
			} else {
				curOrder.setDiscount(0);
				curOrder.setDiscountNote("");
			}
			curOrder.setMembership(newMember.getMemberId());

			curOrder.setDirty(true);
			// Order lines are updated too, so member details reach each line as well as the order
			// header.
			curOrder.updateMemberOrderDetails(newMember);
		}
		if (view != null) {
			returnToRequestor(true);
		}
	}

	/**
	 * Prints the member's enquiry text on the receipt printer set in PrefManager. autoPrint is
	 * given the message to show when that printer is not set up, and success shows a toast. Print
	 * is enabled only after a successful lookup, which sets member.
	 */
	public void onClickPrint(View view) {
		PrinterSetting setting = PrefManager.getReceiptPrinter(this);
		(new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				AlertUtils.showToast(VerifyMembershipActivity.this,getString(R.string.msg_member_enquiry_printed_via_printer,"Receipt Printer"));
			}

			@Override
			public void notifyFailure() {
			}
		}, false, member.printEnquiryInfo(), setting))
				.autoPrint(getString(
								R.string.msg_printer_for_has_not_been_setup,"Receipt Printer"));
	}

	/**
	 * Leaves without changing the order, replying RESULT_OK to requestors 0 and 1.
	 */
	public void onClickCancel(View view) {
		returnToRequestor(true);
	}

	/**
	 * Makes curOrder the manager's current order again, then removes the member and membership
	 * from the order and its lines before returning. It requires curOrder to be set, as it is in
	 * modes 3 and 4.
	 */
	public void onClickUnlink(View view) {
		manager.setCurOrder(curOrder);
		curOrder.setMember(null);
		curOrder.setMembership(null);
		curOrder.setDirty(true);
		curOrder.updateMemberOrderDetails(null);

		returnToRequestor(true);
	}

	/**
	 * Starts BrowseQuick for requestor 0 or CheckOut for requestor 1, passing CURRENT_ORDER when
	 * asked, and finishes in every case.
	 */
	public void returnToRequestorOLD(boolean curOrder) {
		Intent intent = null;
		switch (requestor) {
		case 0:
			intent = new Intent(this, BrowseQuick.class);
			break;
		case 1:
			intent = new Intent(this, CheckOut.class);
			break;
		default:
		}
		if (intent != null) {
			if(curOrder)
				intent.putExtra("CURRENT_ORDER", curOrder);
			startActivity(intent);
		}
		finish();
	}

    /**
     * For requestor 0 or 1, replies RESULT_OK with a CURRENT_ORDER extra when the flag is true;
     * any other requestor finishes without setting a result.
     */
    public void returnToRequestor(boolean curOrder) {
        switch(requestor) {
            case 0:
            case 1: {
                Intent intent = new Intent();
                if(curOrder)
                    intent.putExtra("CURRENT_ORDER", curOrder);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        finish();
    }



    /**
     * Rebuilds the ticket list from the member's event items, passing this activity as the click
     * listener so the lock, unlock and confirm buttons reach onClick.
     */
    public void displayMemberInfo()  {
        if(member!=null) {
            EventItemAdapter adapter = new EventItemAdapter(this, member.getEventItems(),this);
            eventItemsList.setAdapter(adapter);
        }
    }

    /**
     * Ticket buttons carry their TicketRate as the view tag, and a tag of another type is ignored.
     * The link, unlink and cancel buttons pass null, so Link here uses a cloned member and stays
     * on this screen.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnLock:
                try {
                    if(v.getTag() instanceof TicketRate) {
                        onClickLockTicket((TicketRate) v.getTag());
                    }
                } catch(Exception e) {}
                break;
            case R.id.btnUnlock:
                if(v.getTag() instanceof TicketRate) {
                    new UnlockTicketTask((TicketRate) v.getTag()).execute();
                }
                break;
            case R.id.btnConfirm:
                if(v.getTag() instanceof TicketRate) {
                    onClickPaid((TicketRate) v.getTag());
                }
                break;
            case R.id.buttonLink:
                onClickLink(null);
                break;
            case R.id.buttonUnlink:
                onClickUnlink(null);
                break;
            case R.id.buttonCancel:
                onClickCancel(null);
                break;
        }
    }

    /**
     * Confirms one ticket for the rate id without setting a quantity; the web call runs on the
     * calling thread, and here it is used from RedeemItemTask's background work.
     */
    ConfirmTicketResponse confirmedTicket(String memberId, String paidInvoiceId, String paymentReference, String remarks, String remunerationDebitAmount, long ticketRateId) {
        Ticket ticket = new Ticket();
        ticket.setRateId(ticketRateId);
        List<Ticket> list = new ArrayList<>();
        list.add(ticket);
        return new TicketWebService().confirmTicket(memberId, paidInvoiceId, paymentReference, remarks, remunerationDebitAmount,list);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results that match the scanner's request code are handled; a non-empty scanned
		// value goes to searchByQR. The superclass is called for every result.
		if(requestCode == 0xC0DE) {
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null) {
				// handle scan result
				String qrCode = scanResult.getContents();
				if (!TextUtils.isEmpty(qrCode)) {
					searchByQR(qrCode);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Runs the member lookup off the UI thread with a spinner that cannot be cancelled. The
     * arguments must come in the order NRIC, member ID, mobile, DOB, and the result, which may be
     * null, goes to displayMemberInfo.
     */
    class VerifyMembershipTask extends AsyncTask<String, LighthouseMember, LighthouseMember> {

        ProgressDialog progDailog = null;

        @Override
        protected LighthouseMember doInBackground(String... vals) {
            VerifyMembershipWebService service = new VerifyMembershipWebService();
            LighthouseMember aMember = null;
            aMember = service.verifyMembershipRequest(vals[0], vals[1], vals[2], vals[3]);
            return aMember;
        }

        @Override
        protected void onPostExecute(LighthouseMember result) {
            if (progDailog != null && progDailog.isShowing()) {
                progDailog.dismiss();
            }
            displayMemberInfo(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(VerifyMembershipActivity.this);
            progDailog.setMessage(getString(R.string.msg_processing));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }

    /**
     * Unlocks one ticket rate for the current member off the UI thread. The response counts as a
     * success when its status contains "success" in any case; the member is then looked up again
     * to refresh the list. A null response shows the last service error, and any exception thrown
     * while handling the response is shown in a dialog.
     */
    class UnlockTicketTask extends AsyncTask<String, LockTicketResponse, LockTicketResponse> {

        ProgressDialog progDailog = null;
        TicketRate ticket;
        UnlockTicketTask(TicketRate ticket) {
            this.ticket = ticket;
        }

        @Override
        protected LockTicketResponse doInBackground(String... vals) {
            Ticket t = new Ticket();
            t.setRateId(ticket.getId());
            List<Ticket> list = new ArrayList<>();
            list.add(t);
            String memberId = member.getMemberId();
            LockTicketResponse response = new TicketWebService().unlockTicket(memberId, list);
            return response;
        }

        @Override
        protected void onPostExecute(LockTicketResponse response) {
            try {
                if (progDailog != null && progDailog.isShowing()) {
                    progDailog.dismiss();
                }
                if (response != null) {
                    if (!response.getStatus().toLowerCase().contains("success")) {
                        //Error
                        AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"Error",
                            "Unlock Ticket has encountered error.\n" + response.getErrorMessage());
                    } else {
                        // Successful
                        Toast.makeText(getBaseContext(), "Unlock Ticket: " + response.getStatus(),
                                Toast.LENGTH_LONG).show();
                        // Auto refresh by searching again
                        onClickCheckMember(null);
                    }
                } else {
                    StringBuilder s=new StringBuilder();
                    s.append("There went something wrong. Please check with your provider.");
                    if(!TextUtils.isEmpty(ServiceUtils.getLastError())) {
                        s.append("\n"+ServiceUtils.getLastError());
                    }
                    AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"UnLock Ticket Error",
                            s.toString());
                }
            } catch(Exception e) {
                AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"UnLock Ticket Error",
                        "Has encountered "+e.getClass().toString()+".\n"+e.getMessage());
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(VerifyMembershipActivity.this);
            progDailog.setMessage(getString(R.string.msg_processing));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }

    }


    /**
     * Confirms a ticket from six string arguments: member id, invoice id, payment reference,
     * remarks, amount, and rate id. Success needs a status containing "success" and a non-null
     * reference number; the transaction is then recorded on the member and a fresh lookup
     * refreshes the list.
     */
    class ConfirmTicketTask extends AsyncTask<String, ConfirmTicketResponse, ConfirmTicketResponse> {

        ProgressDialog progDailog = null;
        String ticketId = null;

        @Override
        protected ConfirmTicketResponse doInBackground(String... vals) {
            ticketId = vals[5];
            Ticket ticket = new Ticket();
            // The rate id arrives as the sixth string and is parsed back to a number here.
            ticket.setRateId(Integer.parseInt(ticketId));
            List<Ticket> list = new ArrayList<>();
            list.add(ticket);
            TicketWebService service = new TicketWebService();
            return service.confirmTicket(vals[0], vals[1], vals[2], vals[3],vals[4], list);
        }

        @Override
        protected void onPostExecute(ConfirmTicketResponse response) {
            try {
                if (progDailog != null && progDailog.isShowing()) {
                    progDailog.dismiss();
                }
                if (response != null) {
                    if (response.getStatus().toLowerCase().contains("success") && response.getReferenceNumber() != null) {
                        // Successful
                        member.updateTransaction(ticketId,"LockTicket",null);
                        Toast.makeText(getBaseContext(), response.getStatus() + " Reference number: " + response.getReferenceNumber(),
                                Toast.LENGTH_LONG).show();
                        // Auto refresh by searching again
                        onClickCheckMember(null);
                    } else {
                        //Error
                        AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"Error",
                                "Confirm Ticket has encountered error.\n" + response.getErrorMessage());
                    }
                } else {
                    StringBuilder s=new StringBuilder();
                    s.append("There went something wrong. Please check with your provider.");
                    if(!TextUtils.isEmpty(ServiceUtils.getLastError())) {
                        s.append("\n"+ServiceUtils.getLastError());
                    }
                    AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"Confirm Ticket Error",
                            s.toString());
                }
            } catch(Exception e) {
                AlertUtils.showDialogMsg(VerifyMembershipActivity.this,"Confirm Ticket Error",
                        "Has encountered "+e.getClass().toString()+".\n"+e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDailog = new ProgressDialog(VerifyMembershipActivity.this);
            progDailog.setMessage(getString(R.string.msg_processing));
            progDailog.setIndeterminate(false);
            progDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDailog.setCancelable(false);
            progDailog.show();
        }
    }


	/**
	 * Carries out a redemption for one ticket rate. In the background it builds and saves a
	 * redemption order, confirms the ticket, and on success records the reference and marks the
	 * order paid or delivering. It returns null on success or an error message. On success in mode
	 * 7 it rewrites the original order line; otherwise it opens the dish comment screen for the
	 * redeemed dish. Both paths link the member first and then finish.
	 */
	public class RedeemItemTask extends AsyncTask<Void, Void, String> {
		Order order = null;
		Activity activity;
		ProgressDialog progDailog = null;
		String table = null;
		String paymentType = null;
		String SKU = null;
		String categoryMaster = null;
		String priceName = null;
		String type = null;
		boolean isPaid = false;
		TicketRate ticket;

		public RedeemItemTask(Activity act, TicketRate ticket) {
			activity = act;
			this.ticket = ticket;
		}

		/**
		 * The parsed parts stay in the task's fields, so isPaid set here is the same value
		 * redeemItemConfirmed later uses.
		 */
		private Order redeemPoints(String dishName) throws ErrorException,
				ParseException, Exception {

			// The redeem item config is '#'-separated: table, payment type, SKU, category master,
			// price name, type. A missing or empty SKU, or "0", falls back to the dish's master
			// item code; empty category master and price name fall back to the redeem item. An
			// empty type or "1" marks it paid. An empty config leaves every part missing.
			if (setup.getRedeemItemConfig() != null) {
				// Java's split drops trailing empty parts, so "T1#CASH" gives two parts: SKU falls
				// back to the dish's code, category master and price name to the redeem item, and
				// the empty type marks the order paid.
				String[] strArr = setup.getRedeemItemConfig().split("#");
				if (strArr.length >= 1) {
					table = strArr[0].trim();
				}
				if (strArr.length >= 2) {
					paymentType = strArr[1];
				}
				if (strArr.length >= 3) {
					SKU = strArr[2].trim();
				}
				if (TextUtils.isEmpty(SKU) || SKU.compareTo("0") == 0) {
					SKU = redeemItem.dish.getMasterItemCode();
				}
				if (strArr.length >= 4) {
					categoryMaster = strArr[3].trim();
				}
				if (TextUtils.isEmpty(categoryMaster)) {
					categoryMaster = redeemItem.categoryMasterName;
				}
				if (strArr.length >= 5) {
					priceName = strArr[4].trim();
				}
				if (TextUtils.isEmpty(priceName)) {
					priceName = redeemItem.priceName;
				}
				if (strArr.length >= 6) {
					type = strArr[5].trim();
				}
				if (TextUtils.isEmpty(type) || type.compareTo("1") == 0) {
					isPaid = true;
				}
			}
			return addItemToOrder(dishName, SKU, redeemItem.totalRedeemValue, table,
					paymentType, categoryMaster, priceName, isPaid);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {

				order = redeemPoints(ticket.getDescription());
				OrderDetail item = order.getAll(false).get(0);
				DishManager.eventInfo("VerifyMembershipActivity", "Purchasing Ticket: " + item.toJSON().toString());
				String receiptNo = DishManager.formatOrderNo(order.getReceiptNo());
				// The paid type comes from the current order, not from the new redemption order,
				// so a current order with a paid mode is needed.
				String paidType = curOrder.getPaidMode().getPaidType(false);
                ConfirmTicketResponse response = confirmedTicket(member.getMemberId(),receiptNo,paidType,"No", "0", ticket.getId());
                if(response!=null ) {
                    // On a failed confirmation the redemption order has already been saved by
                    // addItemToOrder, and only its final status update is skipped.
                    if (response.getStatus().toLowerCase().contains("success")) {
                        redeemItem.referenceId = response.getReferenceNumber();
                        // The transaction note packs member name, member id, reference and receipt
                        // number into one semicolon-separated string.
                        member.updateTransaction(Long.toString(ticket.getId()),"ConfirmTicket",member.getMemberName()+"; memberId:"+member.getMemberId()+ "; refId:"+redeemItem.referenceId+ "; receiptNo:"+order.getReceiptNo());
						redeemItemConfirmed(order, "Ticket:" + ticket.getDescription()+"(" + ticket.getId() + "); Ref:" + response.getReferenceNumber(),isPaid);
                    } else {
                        return "Confirm Ticket has encountered error.\n" + response.getErrorMessage();
                    }
                } else {
                    StringBuilder s=new StringBuilder();
                    s.append("There went something wrong. Please check with your provider.");
                    if(!TextUtils.isEmpty(ServiceUtils.getLastError())) {
                        s.append("\n"+ServiceUtils.getLastError());
                    }
                    return "Confirm Ticket Error:"+s.toString();
                }
            } catch (ParseException e) {
                return getString(R.string.err_pineapple_welnetia_cloud_error) + e.getMessage();
            } catch (ErrorException e) {
                return "Error! " + e.getMessage();
            } catch (Exception e) {
                return "Error " + e.getClass().getSimpleName() + ": "
                        + e.getMessage();
            }
			// Null tells onPostExecute that every step succeeded.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progDailog != null && progDailog.isShowing()) {
				progDailog.dismiss();
			}
			// An empty result means success; any text is the error to show.
			if (TextUtils.isEmpty(result)) {
				if (redeemItem.curOrderDetail != null) {
					onClickLink(null);
					redeemItem.curOrderDetail.setItemMember("p:lighthouse; type:purchaseTicket; n:" + member.getMemberName() + "; memberId:" + member.getMemberId() + "; refId:" + redeemItem.referenceId+ "; receiptNo:"+order.getReceiptNo());
					// The original line's price is set to zero and its discount note records the
					// redemption, e.g. "Redemption(" plus the formatted order number, then ") @ "
					// and the formatted redeemed value.
					redeemItem.curOrderDetail.setPriceValue(Double.valueOf(0));
					redeemItem.curOrderDetail.setItemDiscountNote("Redemption("
							+ DishManager.formatOrderNo(order.getReceiptNo())
							+ ") @ "
							+ manager.formatPrice(redeemItem.totalRedeemValue,
									false));

					redeemItem.curOrderDetail.setDirty(true);
					if (curOrder != null) {
						// Flags the current order so the requestor can see that member details
						// changed.
						curOrder.setMemberUpdated(true);
					}
					finish();
				} else {
					onClickLink(null);
					Intent intent = new Intent(activity, BrowseDishComment.class);
					// The dish screen gets the dish, price index, member item info, optional
					// category master, member info and redemption order number.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID,
							redeemItem.dish.getId());
					intent.putExtra(AddDish.INTENT_EXTRA_PRICE_ID,
							redeemItem.priceIndex);
					intent.putExtra(AddDish.INTENT_MEMBER_ITEM_INFO, "p:lighthouse; type:purchaseTicket; n:" + member.getMemberName() + "; memberId:" + member.getMemberId() + "; refId:" + redeemItem.referenceId+ "; receiptNo:"+order.getReceiptNo());
					if (!TextUtils.isEmpty(redeemItem.categoryMasterName)) {
						intent.putExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER,
								redeemItem.categoryMasterName);
					}
					intent.putExtra(AddDish.INTENT_MEMBER_ID, member.getMemberInfo());
					intent.putExtra(AddDish.INTENT_ORDER_NO, order.getReceiptNo());
					startActivity(intent);
					finish();
				}
			} else {
				// Error
				AlertUtils.showDialogMsg(VerifyMembershipActivity.this, "Item Redemption Error", "Has Encountered Error\n" + result);
			}

		}

		@Override
		protected void onPreExecute() {
			// An indeterminate spinner that cannot be cancelled stays up until onPostExecute
			// dismisses it.
			progDailog = new ProgressDialog(VerifyMembershipActivity.this);
			progDailog.setTitle(getString(R.string.title_item_redemption_2));
			progDailog.setMessage(getString(R.string.msg_please_wait));
			progDailog.setCancelable(false);
			progDailog.setIndeterminate(true);
			progDailog.show();
		}
	}

}
