/*
 * Runs the checkout payment panel for one Order. The constructor binds the panel's views, then
 * updateValue copies the order's taxes, discount, note, agent code and payment modes into the
 * panel, and refresh recomputes everything. Each refresh clears the order cache, re-applies the
 * payment setting, rebuilds the payment-mode rows, relabels the tax and discount lines, then works
 * out total, rounded amount due, tip and change. It ends with updateOrder, which writes those
 * amounts back onto the order, and sends the order to the customer display. The changeable flag,
 * paidMode, initialCashPayment, tip and totalRounding are shared by all these steps, and the
 * dialogs and bill actions feed their results back through setters and refresh.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.CRM.eber.activity.AsyncIssuePoints;
import com.CRM.eber.activity.AsyncRedeemEber;
import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.paymentNoteView.PaymentInfoDialog;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteListener;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteTextReadMore;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuePointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.AbstractPayment;
import com.welnetia.sdk.data.DiscountGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import nl.evlemex.keyboard.CustomKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adapter between the checkout views and the Order: the order holds the discount and tax rates and
 * computes their amounts, while this class decides which rows show, whether they can be edited,
 * and what the labels read.
 */
public class Payment extends AbstractPayment {
	public Activity								activity;
	DishManager									manager;
	CustomKeyboard								customKeyboard;
	BaseAdapter									adapter;
	TextView									tvSubTotal;
	TextView									tvBeforeDiscountName, tvBeforeDiscountValue;
	String										beforeName;
	TextView									tvDiscountName, tvDiscountValue;
	TextView									tvTax1Name, tvTax1Value;
	String										tax1Name;
	TextView									tvTax2Name, tvTax2Value;
	String										tax2Name;
	TextView									tvTotal, tvChange, tvChangeInfo;
	TextView									tvTotalRoundingText, tvTotalRoundingValue;
	EditText									etSpecialNote, etAgentCode;
	ImageView									ivBeforeDiscount, ivDiscount, ivTax1, ivTax2, ivChangeIcon, ivSpilt;
	ImageView									ivEditDiscountByValue;
	LinearLayout								llBeforeDiscount, llDiscount, llTax1, llTax2, llChange;
	LinearLayout								llTotalRounding;
	LinearLayout								llDiscountByValue;
	TextView									tvDiscountNameByValue, tvDiscountResultByValue;
	/**
	 * Set by stop(); while true, the refresh methods return at once, so neither updateOrder nor
	 * the customer display runs.
	 */
	boolean										stop			= false;
	/**
	 * Amount due after currency rounding, or after tip when a card-like tender overpays;
	 * getActualTotal returns it and change is measured against it.
	 */
	double										totalRounding	= 0;
	/**
	 * Order total run through the currency formatter; the starting point for totalRounding in
	 * every refresh.
	 */
	double										total			= 0;
	double										change			= 0;
	/**
	 * -1 means no fixed amount, and refresh derives the amount due from the payment modes. A
	 * positive value is used as the amount due itself, as for refunds. Exactly 0 only hides the
	 * rounding row.
	 */
	double										initialCashPayment = -1;
	/**
	 * Tip worked out by the last refresh; it is reset to 0 only in the branch that derives the
	 * amount from the payment modes.
	 */
	double 										tip 			= 0;
	String										agentCode		= null;
	String										specialNote		= null;
	/**
	 * Preference read once in the constructor; when non-zero, the tax labels show only the name
	 * and drop the "(rate)" suffix.
	 */
	int											variousTax		= 0;
	/**
	 * Set when a calculator expression fails; the next digit then replaces the error text instead
	 * of appending to it.
	 */
	private boolean								stateError;
	/**
	 * True when the calculator screen ends in a digit; operators, the dot and "=" are accepted
	 * only then.
	 */
	private boolean 							lastNumeric;
	private int[]								numericButtons	= { R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive,
			R.id.btnSix, R.id.btnSeven, R.id.btnEight, R.id.btnNine };
	private EditText 							txtScreen;
	private int[]								operatorButtons	= { R.id.btnAdd, R.id.btnSubtract, R.id.btnMultiply, R.id.btnDivide };
	/**
	 * True once the current calculator number has a dot; operators reset it so the next number may
	 * have its own.
	 */
	private boolean								lastDot;
	public DecimalFormat 						formatter = null;
	/**
	 * Item discount percentage seen by the last refreshPaymentSetting that applied or undid item
	 * waste; lets a later drop to 0 undo a full item discount.
	 */
	double previousItemDiscount = 0.0;
	/**
	 * Payment-mode row that the calculator dialog writes its result into; set by onClickCalC from
	 * the focused field.
	 */
	PaymentModeUI 								paymentCalculator = null;
	public LinearLayout 						llPaidMode;
	PaymentMode 						paidMode;
	Order order;
	/**
	 * Set by refresh when a user action happens after isReady; callers read it through
	 * hasChanged() and clear it with resetHasChanged().
	 */
	boolean hasChanged;
	/**
	 * Until set true, refreshes with userAction do not mark the payment as changed, so the setup
	 * refreshes done by the constructor are not counted.
	 */
	public boolean isReady = false;

	/**
	 * Payment constructor.
	 * 
	 * @param activity
	 *            the current activity
	 * @param manager
	 *            the DishManager instance
	 * @param keyboard
	 *            the CustomKeyboard instance
	 * @param adapter
	 *            the BaseAdapter instance
	 * @param payment
	 *            the View containing payment information
	 * @param order
	 *            the Order object
	 */
	public Payment(Activity activity, DishManager manager, CustomKeyboard keyboard, BaseAdapter adapter, View payment, Order order) {
		this.activity = activity;
		this.manager = manager;
		this.customKeyboard = keyboard;
		// Registers this panel with the keyboard so that keyboard input can reach this payment
		// object.
		keyboard.setPayment(this);
		this.adapter = adapter;
		this.order = order;
		hasChanged = false;

		variousTax = PrefManager.getVariousItemTax(activity);
		// The currency formatter comes from the order; the shared DishManager formatter is used
		// when no order is given.
		if (order != null) {
			formatter = order.getFormatterCurrency();
		} else if (formatter == null){
			formatter = DishManager.getInstance().getCurrencyFormat(false);
		}

		// A tax-before name stored on the order takes priority over the preference, so reopened
		// orders keep their saved label.
		if (!TextUtils.isEmpty(order.getTaxBeforeName())) {
			beforeName = order.getTaxBeforeName();
		} else {
			beforeName = PrefManager.getTaxBeforeName(activity);
		}
		tax1Name = PrefManager.getTax1Name(activity);
		tax2Name = PrefManager.getTax2Name(activity);

		// Without a payment view, no views are bound and the setters that touch views must not be
		// called. updateView has to run before updateValue, because the setters it calls write
		// into those views.
		if (payment != null) {
			updateView(payment);
			updateValue();
			refresh(false, false);
		}
	}

	public void stop() {
		stop = true;
	}

	public void resetHasChanged() {
		this.hasChanged = false;
	}
    
    public boolean hasChanged() {
        return this.hasChanged;
    }
	
	/**
	 * Whether the user may edit discount, taxes, payment modes and agent code. updateValue sets it
	 * to false for refunds and for paid or cancelled orders, and most setters fall back to fixed
	 * values when it is false.
	 */
	boolean changeable;

	/**
	 * Clears the payment setting, initial cash payment and payment modes, then refreshes.
	 * 
	 * @param resetAll
	 *            also clears the special note and discount when the order has no member
	 */
	public void reset(boolean resetAll) {
		// Does nothing on a locked order. It drops the payment setting, returns initialCashPayment
		// to the -1 sentinel and replaces paidMode with a new PaymentMode, which also removes
		// every row. Note and discount are cleared only for a full reset of an order with no
		// member.
		if(changeable) {
			setPaymentSetting(null);
			setInitialCashPayments(null);
			setPaidMode(null);
			if (resetAll && order.getMember() == null) {
				setSpecialNote("");
				setDiscount(0);
			}
			refresh(true, true);
		}
	}
	
	/**
	 * Split the amount due across the payment rows. Any text in the focused field is cleared
	 * first. The amount passed excludes the tip: with totalRounding 53 and tip 3, 50 is passed to
	 * paidMode.spilt.
	 */
	public void spilt() {
		if(changeable) {
			View view = activity.getCurrentFocus();
			if(view != null && view instanceof EditText) {
				((EditText)view).setText("");
			}
			paidMode.spilt(totalRounding - getPaidTip());
			refresh(true, true);
		}
	}

	/**
	 * Returns the current Order object.
	 * 
	 * @return the Order object
	 */
	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	/**
	 * Loads the order into the panel, and must run before the first refresh. changeable starts
	 * true and is turned off for refunds and for paid or cancelled orders.
	 */
	public void updateValue() {
		changeable = true;
		
		if (order.isRefund()) {
			// A refund's amount due is fixed to the total already printed on the order, so refresh
			// uses that amount instead of recomputing it.
			setInitialCashPayments(order.getPrintedActualTotal());
			changeable = false;
		} else if (order.getStatus() == OrderDetail.STATUS.PAID || order.getStatus() == OrderDetail.STATUS.CANCEL) {
			changeable = false;
		}

		updateSubTotal();

		// set payment mode value
		setPaidMode(order.getPaidMode());
		// The default setting of the order's paid mode provides the enable, fixed or disable
		// status of each of discount, tax-before, tax 1 and tax 2.
		PaymentSetting ps = order.getPaidMode().getDefaultPaymentSetting();

		// set tax, discount, payment setting
		if (!TextUtils.isEmpty(order.getTaxBeforeName())) {
			beforeName = order.getTaxBeforeName();
		}
		if (!TextUtils.isEmpty(order.getTax1Name())) {
			tax1Name = order.getTax1Name();
		}
		if (!TextUtils.isEmpty(order.getTax2Name())) {
			tax2Name = order.getTax2Name();
		}
		setDiscount(order.getDiscountNote(activity), order.getDiscount(), order.getDiscount(), ps.getDiscountStatus());
		
		// For an unpaid order whose table number carries an NPT tag, the tax-before rate and name
		// come from the tag. The text after "[NPT" up to the next "]" is split on ":" into at most
		// three parts, with the second part as the rate and an optional third as the name. For
		// example, "T5[NPT:10:Service]" gives parts "", "10", "Service", so the rate is 10 and the
		// name "Service".
		if(order.getStatus() != OrderDetail.STATUS.PAID && order.getTable().getTableNo() != null && OrderDetail.checkNPT(order.getTable().getTableNo())) {
			String tableNo = order.getTable().getTableNo();
			int i = tableNo.indexOf("[NPT");
			String n = tableNo.substring(i + 4, tableNo.indexOf("]", i));
			String name = PrefManager.getTaxBeforeName(activity);

			double value = 0;
			if (!TextUtils.isEmpty(n)) {
				String[] split = n.split(":", 3);

				if (split != null && split.length >= 2) {
					try {
						// A rate that does not parse is logged and leaves the rate at 0.
						value = Double.parseDouble(split[1]);
					} catch (Exception ex) {
						DishManager.eventError("Payment Manager", "encounter error when parsing " + n);
					}
				}
				if (split != null && split.length == 3) {
					if (!TextUtils.isEmpty(split[2])) {
						name = split[2];
					}
				}
			}

			// The parsed rate is stored on the order first, and the label tag is set so that
			// refresh shows the tag's name.
			order.setTaxBefore(name, value);
			tvBeforeDiscountName.setTag(name);
			// The order's own tax-before value is passed both as the editable value and as the
			// fixed percentage, so the result is the same whichever status applies.
			setTaxBefore(name, order.getTaxBefore(true), order.getTaxBefore(true), ps.getTaxBeforeStatus());
		} else {
			setTaxBefore(order.getTaxBeforeName(), order.getTaxBefore(true), order.getTaxBefore(true), ps.getTaxBeforeStatus());
		}
		setTax1(order.getTax1Name(), order.getTax1(), order.getTax1(), ps.getTax1Status());
		setTax2(order.getTax2Name(), order.getTax2(), order.getTax2(), ps.getTax2Status());
		setPaidTip(order.getPaidTip());

		setSpecialNote(order.getSpecialNote());
		setAgentCode(order.getAgentCode());
	}

	/**
	 * Called at the start of every refresh to re-apply the cached panel state to the order.
	 * refreshPaymentSetting can itself call refresh; see there for why that nesting ends.
	 */
	public void updateCacheValue() {
		updateSubTotal();

		setPaidMode(getPaidMode());

		setSpecialNote(getSpecialNote());
		setAgentCode(getAgentCode());
		// Uses the default setting of the current paid mode, so changing payment rows can change
		// discount and tax behaviour.
		refreshPaymentSetting(getPaidMode().getDefaultPaymentSetting());
	}

	/**
	 * Initializes all views in the given payment View object.
	 * 
	 * @param payment
	 *            the View containing payment information
	 */
	public void updateView(View payment) {
		// Binds every view from the payment layout and attaches click handlers. The layout must
		// contain the discount, tax, discount-by-value, agent code and payment-mode views, because
		// most lookups here are used without a null check; only the tax-before row is optional.
		tvSubTotal = (TextView) payment.findViewById(R.id.textViewSubTotalValue);

		llBeforeDiscount = (LinearLayout) payment.findViewById(R.id.layoutTaxBeforeDiscount);
		tvBeforeDiscountName = (TextView) payment.findViewById(R.id.textViewTaxBeforeDiscountName);
		tvBeforeDiscountValue = (TextView) payment.findViewById(R.id.textViewTaxBeforeDiscountValue);
		ivBeforeDiscount = (ImageView) payment.findViewById(R.id.imageViewTaxBeforeDiscount);
		if (llBeforeDiscount != null) {
			llBeforeDiscount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onClickBeforeDiscount();
				}
			});
		}

		llDiscount = (LinearLayout) payment.findViewById(R.id.layoutDiscount);
		tvDiscountName = (TextView) payment.findViewById(R.id.textViewDiscountName);
		tvDiscountValue = (TextView) payment.findViewById(R.id.textViewDiscountValue);
		// The tag holds the base label text; refresh reads the tag, not the shown text, and adds
		// the percentage suffix to it.
		tvDiscountName.setTag(activity.getString(R.string.title_discount));
		ivDiscount = (ImageView) payment.findViewById(R.id.imageViewDiscount);
		llDiscount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Discount editing is allowed only on plans whose advance-billing level is at
				// least 1; otherwise a plan-feature dialog is shown. The click is tracked either
				// way.
				if (MyPlan.getPlanAdvanceBill(activity) >= 1) {
					onClickDiscount();
					AnalyticsManager.trackEvent("Paid Features", "Discount Click", "Advance Billing" + " - " + "Active");
				} else {
					AlertUtils.showPlanFeatureNotAvailableDialog(activity, activity.getString(R.string.text_plan_advance_billing));
					AnalyticsManager.trackEvent("Paid Features", "Discount Click", "Advance Billing" + " - " + "Expired");
				}
					trackingEvent("Discount");
			}
		});

		llTax1 = (LinearLayout) payment.findViewById(R.id.layoutTax1);
		tvTax1Name = (TextView) payment.findViewById(R.id.textViewTax1Name);
		tvTax1Value = (TextView) payment.findViewById(R.id.textViewTax1Value);
		ivTax1 = (ImageView) payment.findViewById(R.id.imageViewTax1);
		llTax1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTax1();
			}
		});

		llTax2 = (LinearLayout) payment.findViewById(R.id.layoutTax2);
		tvTax2Name = (TextView) payment.findViewById(R.id.textViewTax2Name);
		tvTax2Value = (TextView) payment.findViewById(R.id.textViewTax2Value);
		ivTax2 = (ImageView) payment.findViewById(R.id.imageViewTax2);
		llTax2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickTax2();
			}
		});

		tvTotal = (TextView) payment.findViewById(R.id.textViewTotalValue);
		ivSpilt = (ImageView) payment.findViewById(R.id.imageViewSpilt);
		
		llTotalRounding = (LinearLayout) payment.findViewById(R.id.layoutTotalRounding);
		tvTotalRoundingText = (TextView) payment.findViewById(R.id.textViewTotalRoundingText);
		tvTotalRoundingValue = (TextView) payment.findViewById(R.id.textViewTotalRoundingValue);

		tvChange = (TextView) payment.findViewById(R.id.textViewChangeValue);
		llChange = (LinearLayout) payment.findViewById(R.id.layoutChange);
		tvChangeInfo = (TextView) payment.findViewById(R.id.textViewChangeInfo);
		ivChangeIcon = (ImageView) payment.findViewById(R.id.imageViewChangeInfo);

		// set special note
		etSpecialNote = (EditText) payment.findViewById(R.id.editTextSpecialNote);
		// Shortens the note field to two lines with a "view" link that opens the full payment note
		// dialog.
		makePaymentNoteReadMore(etSpecialNote, this);

		// add discount by value
		ivEditDiscountByValue = (ImageView) payment.findViewById(R.id.imageViewDiscountByValue);
		llDiscountByValue = (LinearLayout) payment.findViewById(R.id.layoutDiscountByValue);
		tvDiscountNameByValue = (TextView) payment.findViewById(R.id.textViewDiscountNameByValue);
		tvDiscountResultByValue = (TextView) payment.findViewById(R.id.textViewDiscountResultByValue);
		// A non-empty tag is what lets refreshByValue and the three-argument refresh draw the
		// discount-by-value line.
		tvDiscountNameByValue.setTag(activity.getString(R.string.button_discount_by_value));
		if (PrefManager.getDiscountByValue(activity)) {
			llDiscountByValue.setVisibility(LinearLayout.VISIBLE);
		} else {
			llDiscountByValue.setVisibility(LinearLayout.GONE);
		}
		observeDiscountByValueClick();

		// set Agent Code
		etAgentCode = (EditText) payment.findViewById(R.id.editTextAgentCode);
		etAgentCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickAgentCode();
			}
		});
			// The configured agent list becomes the field hint. A list longer than 30 characters
			// is cut to its first 29 characters plus "...".
			if (!TextUtils.isEmpty(PrefManager.getAgentList(activity))) {
				String s = PrefManager.getAgentList(activity);
				if (s.length() > 30) {
					s = s.substring(0, 29) + "...";
				}
				
				etAgentCode.setHint(s);
			}

			llPaidMode = (LinearLayout) payment.findViewById(R.id.layoutPaymentMode);

			// Dark mode paints the whole payment layout black.
			if(PrefManager.getEnableDarkMode(payment.getContext())) {
				LinearLayout checkoutLayout = (LinearLayout) payment.findViewById(R.id.layoutPayment);
				checkoutLayout.setBackgroundResource(R.color.black);
			}
	}

	/**
	 * Checks whether the order has a line that can take a value. A single-line order qualifies
	 * unless its price name contains "ND", and its cancel status is not checked. A longer order
	 * qualifies if any line is neither "ND" nor cancelled, and an empty order never qualifies.
	 */
	private boolean canEnableValue() {
		List<OrderDetail> orderlist = order.getAll(false);
		if (orderlist.size() == 1) {
			if (orderlist.get(0).getPriceName().contains("ND")) {
				return false;
			}
			return true;
		} else {
			for (OrderDetail od : orderlist) {
				if (!od.getPriceName().contains("ND")) {
					if (od.getStatus() != OrderDetail.STATUS.CANCEL) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Analytics event for a clicked feature. The category is "PlanE_" plus the plan code when the
	 * plan has expired, otherwise "Plan_" plus the code.
	 */
	private void trackingEvent(String s) {
		if (MyPlan.isPlanExpired(activity, 0)) {
				AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(activity)),
						"2Action",
						s);
		} else {
				AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(activity)), "2Action",
						s);
		}
	}

	/**
	 * Same plan gate as the percentage discount row, but it opens the discount-by-value dialog.
	 */
	private void observeDiscountByValueClick() {
		llDiscountByValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyPlan.getPlanAdvanceBill(activity) >= 1) {
					onClickDiscountByValue();
				} else {
					AlertUtils.showPlanFeatureNotAvailableDialog(activity, activity.getString(R.string.text_plan_advance_billing));
				}
				trackingEvent("Discount");
			}
		});
	}

	private void onClickAgentCode() {
		showAgentCodeByOwnSearch(this);
	}

	private void onClickSpecialNote() {
		showDialogSpecialNote(this);
	}

	/**
	 * Re-applied after every save, because a new note text has to be re-measured for the two-line
	 * cut. Saving stores the note in both the field and this object, then refreshes as a user
	 * action.
	 */
	private void makePaymentNoteReadMore(final EditText editText, final Payment payment) {
		PaymentNoteTextReadMore.makeTextViewResizable(editText, 2, activity.getString(R.string.button_click_to_view), true, new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				PaymentInfoDialog paymentInfoDialog = new PaymentInfoDialog(activity, manager, payment.order, payment.getSpecialNote(), new PaymentNoteListener() {
					@Override
					public void onSuccess(String paymentNote) {
						editText.setText(paymentNote);
						payment.setSpecialNote(paymentNote);
						payment.refresh(true, true);
						makePaymentNoteReadMore(editText, payment);
					}
				});
				paymentInfoDialog.openPaymentInfoDialog();
            }
        });
	}

	/**
	 * Prepares the agent picker off the UI thread. A progress dialog is shown while the
	 * comma-separated agent preference is split and trimmed, and the picker dialog opens only if
	 * the preference was non-empty.
	 */
	class DialogAsyncTask extends AsyncTask<Integer, Integer, String>{

		Dialog dialog;
		List<String> agentList = null;
		Context context;
		StringBuilder hint;
		public DialogAsyncTask(Context context) {
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, null, context.getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			String s = PrefManager.getAgentList(context);
			hint = new StringBuilder();
			if(!TextUtils.isEmpty(s)) {
				// The hint shows the first four agents, with "..." after the fourth. For example,
				// "a, b, c, d, e" gives "a, b, c, d...", and exactly four agents still end with
				// "...".
				String[] split = s.split(",");
				for(int i = 0 ; i < split.length; i++) {
					split[i] = split[i].trim();
					if (i == 0) {
						hint.append(split[i]);
					} else if (i <= 2) {
						hint.append(", " + split[i]);
					} else if (i == 3) {
						hint.append(", " + split[i] + "...");
					}
				}
				// The agent list is built only once for each task instance; each picker opening
				// creates a new task.
				if(agentList == null) {
					agentList = new ArrayList<String>(Arrays.asList(split));
				}	
			}
			return s;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if(!TextUtils.isEmpty(result)) {
				openAgentListDialog(agentList, context, hint.toString());
			}
			super.onPostExecute(result);
		}
		
		
	}
	
	/**
	 * With no configured agents, a free-text dialog is used; otherwise the searchable list dialog
	 * is loaded in the background first.
	 */
	public void showAgentCodeByOwnSearch(Payment payment) {
		if(TextUtils.isEmpty(PrefManager.getAgentList(payment.activity))) {
			showDialogAgentCode(payment);
		} else {
			TaskHelper.execute(payment.activity, new DialogAsyncTask(payment.activity), 0);
		}
			
	}
	
	private void onClickDiscount() {
		DiscountHolder.showDialog(this);
	}

	private void onClickDiscountByValue() {
		DiscountHolder.showDiscountByValueDialog(this);
	}

	private void onClickBeforeDiscount() {
		// TaxHolder selects the tax by number: 1 for tax-before, 2 for tax 1, 3 for tax 2.
		TaxHolder.showDialog(this, 1);
	}

	private void onClickTax1() {
		TaxHolder.showDialog(this, 2);
	}

	private void onClickTax2() {
		TaxHolder.showDialog(this, 3);
	}

	/**
	 * Adds a payment row. The new row's ID is the last row's ID plus one, so at least one row must
	 * already exist; setPaidModeView makes sure of that. The new PaymentDetail is added to
	 * paidMode's list first, keeping row index and list index aligned. No refresh is run here.
	 */
	void onClickPaidTypeAdd(View view) {
		int nid = ((PaymentModeUI) llPaidMode.getChildAt(llPaidMode.getChildCount() - 1).getTag()).getID() + 1;
		List<PaymentDetail> temp = paidMode.getList();
		PaymentDetail pd = new PaymentDetail();
		temp.add(pd);
		
		View v = addPaymentUIView(llPaidMode);
		PaymentModeUI paymentView = new PaymentModeUI(activity, this, pd, v, nid);
		paymentView.update(true);
		v.setTag(paymentView);
		// The split icon is shown only while editing is allowed and there is more than one row.
		if(changeable) {
			if(llPaidMode.getChildCount() > 1) {
				ivSpilt.setVisibility(View.VISIBLE);
			} else {
				ivSpilt.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Removes the row whose ID matches the clicked row, and the list entry at the same index. This
	 * relies on rows and PaymentDetail entries being kept in the same order. It then refreshes as
	 * a user action and hides the split icon once one row remains.
	 */
	void onClickPaidTypeRemove(View view) {
		PaymentModeUI p = (PaymentModeUI) view.getTag();
		
		for(int i = 0; i < llPaidMode.getChildCount(); i++) {
			PaymentModeUI temp = (PaymentModeUI) llPaidMode.getChildAt(i).getTag();
			if(temp.getID() == p.getID()) {
				llPaidMode.removeViewAt(i);
				paidMode.getList().remove(i);
				
				refresh(true, true);
				if(changeable) {
					if(llPaidMode.getChildCount() <= 1) {
						ivSpilt.setVisibility(View.INVISIBLE);
					} 
				}
				return;
			}
		}
	}

	/****************************************************************************************/
	/* Getters and Setters */
	/****************************************************************************************/

	@Override
	public Double getPaidTip() {
		return tip;
	}
	
	public void setPaidTip(double value) {
		this.tip = value;
	}
	
	@Override
	public Double getActualTotal() {
		// The amount actually due after rounding or tip, not the plain order total; updateOrder
		// compares paid amounts against it.
		return totalRounding;
	}

	/**
	 * Updates both the field and the cached value; updateOrder later copies the cached value onto
	 * the order.
	 */
	public void setSpecialNote(String note) {
		etSpecialNote.setText(note);
		specialNote = note;
	}

	@Override
	public String getSpecialNote() {
		return specialNote;
	}

	public void setAgentCode(String agentCode) {
		etAgentCode.setText(agentCode);
		this.agentCode = agentCode;
		// Clearing the code on an order with per-line agent codes also clears every line's code
		// and the order's code. The lines are marked not dirty and the order dirty, so the change
		// is recorded on the order as a whole.
		if (order.isMultipleAgentCode() && TextUtils.isEmpty(agentCode)) {
			for (OrderDetail od : order.getAll(false)) {
				od.setAgentCode(agentCode);
				od.setDirty(false);
			}
			order.setAgentCode("", false);
			order.setDirty(true);
		}

	}

	@Override
	public String getAgentCode() {
		return agentCode;
	}

	private void updateSubTotal() {
		tvSubTotal.setText(manager.formatPrice(order.getSubTotalAmount(), true));
	}

	@Override
	public Double getSubTotalValue() {
		return order.getSubTotalAmount();
	}

	@Override
	public Double getTotalValue() {
		return total;
	}

	/**
	 * Applies a chosen payment setting, or with null returns all items to editable. A setting
	 * whose discount is 100% or more uses its own name as the discount note and forces that rate.
	 * Below 100%, the rate goes into the payment cache and the note is cleared, and the user's
	 * current discount stays editable. Taxes use the preference percentages whenever the setting
	 * fixes them.
	 */
	public void setPaymentSetting(PaymentSetting ps) {
		if (ps != null) {
			order.setPaymentSetting(ps);
			
			if(ps.getDiscountPer() >= 100) {
				setDiscount(ps.getName(true), getDiscount().doubleValue(), ps.getDiscountPer(), ps.getDiscountStatus());
				order.setDiscountNote(ps.getName(true));
			} else {
				setDiscount(order.getDiscountNote(activity), ps.getDiscountPer(), 0, ps.getDiscountStatus());
				order.getPaymentCache(false).valDiscount = ps.getDiscountPer();
				order.setDiscountNote("");
			}
			setTax1(tax1Name, getTax1().doubleValue(), PrefManager.getTax1Percentage(activity), ps.getTax1Status());
			setTax2(tax2Name, getTax2().doubleValue(), PrefManager.getTax2Percentage(activity), ps.getTax2Status());
		} else {
			// With no setting, everything becomes editable. Because 0 is passed as the fixed
			// discount, an order still at a full discount from an earlier setting drops to 0; a
			// discount of 100 is reset this way by reset().
			setDiscount(order.getDiscountNote(activity), getDiscount().doubleValue(), 0, PaymentSetting.ENABLE_CHANGABLE);
			setTax1(tax1Name, getTax1().doubleValue(), PrefManager.getTax1Percentage(activity), PaymentSetting.ENABLE_CHANGABLE);
			setTax2(tax2Name, getTax2().doubleValue(), PrefManager.getTax2Percentage(activity), PaymentSetting.ENABLE_CHANGABLE);
		}
		
		// The NPT tag is read here whatever the order status. A non-zero rate is fixed so the user
		// cannot edit it, and a zero rate hides the tax-before row.
		if(order != null && order.getTable().getTableNo() != null && OrderDetail.checkNPT(order.getTable().getTableNo())) {
			String tableNo = order.getTable().getTableNo();
			int i = tableNo.indexOf("[NPT");
			String n = tableNo.substring(i + 4, tableNo.indexOf("]", i));
			String name = PrefManager.getTaxBeforeName(activity);

			double value = 0;
			if (!TextUtils.isEmpty(n)) {
				String[] split = n.split(":", 3);

				if (split != null && split.length >= 2) {
					try {
						value = Double.parseDouble(split[1]);
					} catch (Exception ex) {
						DishManager.eventError("Payment Manager", "encounter error when parsing " + n);
					}
				}
				if (split != null && split.length == 3) {
					if (!TextUtils.isEmpty(split[2])) {
						name = split[2];
					}
				}
			}

			order.setTaxBefore(name, value);
			tvBeforeDiscountName.setTag(name);
			beforeName = name;
			
			if(value != 0) {
				setTaxBefore(name, order.getTaxBefore(true), order.getTaxBefore(true), PaymentSetting.ENABLE_FIXED);
			} else {
				setTaxBefore(name, 0, 0, PaymentSetting.DISABLE);
			}
		} else {
			// Without an NPT tag, the tax-before name comes from preferences. A setting keeps the
			// current rate when editable, or uses the preference percentage when fixed; with no
			// setting, the preference percentage is used.
			String s = PrefManager.getTaxBeforeName(activity);
			beforeName = s;
			if(ps != null) {			
				setTaxBefore(s, getTaxBefore(true).doubleValue(), PrefManager.getTaxBeforePercentage(activity), ps.getTaxBeforeStatus());
			} else {
				setTaxBefore(s, PrefManager.getTaxBeforePercentage(activity), PrefManager.getTaxBeforePercentage(activity), PaymentSetting.ENABLE_CHANGABLE);
			}
		}
		
	}

	
	
	/**
	 * Turns a line into waste with the given reason, or with null undoes it. Only lines not past
	 * BILLED are touched, and the waste action is logged for each of them even when nothing
	 * changes. The original price is kept before the price is zeroed. Returns true only when the
	 * line was changed.
	 */
	private boolean setWaste(OrderDetail od, String reason) {
		boolean changed = false;
		if(od.getStatus() <= OrderDetail.STATUS.BILLED) {
			od.logAction("waste_log", PrefManager.getActorInfo(manager));
			
			// Undo only a line that looks wasted, meaning it has a message and a zero price: the
			// original price comes back and the message and discount note are cleared.
			if(reason == null) {
				if(!TextUtils.isEmpty(od.getMessage()) && od.getPriceValue().doubleValue() == 0) {
					od.setPriceValue(od.getOriginalPriceVal(null));
					od.setMessage("");
					od.setItemDiscountNote("");
					changed = true;
				}
			} else if(od.getPriceValue().doubleValue() != 0 || TextUtils.isEmpty(od.getMessage()) || reason.compareTo(od.getMessage()) != 0){
				double pval = od.getOriginalPriceVal(null);
				if (!od.hasOriginalPriceVal(null)) {
					od.setOriginalPriceVal(pval);
				}
				od.setPriceValue(new Double(0.0));
				od.setItemDiscountNote(reason);			
				od.setMessage(reason);
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Re-applies a payment setting on each refresh. A setting at 100% item discount or more wastes
	 * every line except the discount-by-value line. Dropping back to 0 after such a setting undoes
	 * the waste.
	 */
	public void refreshPaymentSetting(PaymentSetting ps) {
		if (ps != null) {
			// The nested refresh below calls this method again. It stops there because
			// previousItemDiscount has been updated: with the rate still at 100, every line
			// already carries the same reason, so nothing changes; with the rate at 0, the
			// condition no longer holds.
			if(ps.getItemDiscountPer() >= 100 || (previousItemDiscount >= 100 && ps.getItemDiscountPer() == 0.0)) {
				previousItemDiscount = ps.getItemDiscountPer();
				boolean changed = false;
				for(OrderDetail od: order.getAll(false)) {
					// The discount-by-value line is never wasted, so its amount survives a full
					// item discount.
					if(od.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) 
						continue;
					boolean changeable = false;
					
					if(ps.getItemDiscountPer() == 0) {						
						changeable  = setWaste(od, null);						
					} else {
						changeable  = setWaste(od, ps.getName(true));
					}
					if(changeable) {
						od.setDirty(true);
						// The order cache is reset after each changed line so that totals are
						// recomputed from the new prices.
						order.resetCache();
					}
					changed = changed || changeable;
				}
				if(changed) {
					refresh(true, true);
					return;
				}
			} 
			// A discount of 100% or more is labelled with the setting's name; lower discounts keep
			// the order's own note.
			if(getDiscount() >= 100) {
				setDiscount(ps.getName(true), getDiscount().doubleValue(), getDiscount().doubleValue(), ps.getDiscountStatus());
			} else {
				setDiscount(order.getDiscountNote(activity), getDiscount().doubleValue(), getDiscount().doubleValue(), ps.getDiscountStatus());
			}

			// The NPT override is applied only to editable orders, which leaves the stored
			// tax-before of a paid order as it is.
			if(changeable && order != null && order.getTable().getTableNo() != null && OrderDetail.checkNPT(order.getTable().getTableNo())) {
				String tableNo = order.getTable().getTableNo();
				int i = tableNo.indexOf("[NPT");
				String n = tableNo.substring(i + 4, tableNo.indexOf("]", i));
				String name = PrefManager.getTaxBeforeName(activity);

				double value = 0;
				if (!TextUtils.isEmpty(n)) {
					String[] split = n.split(":", 3);

					if (split != null && split.length >= 2) {
						try {
							value = Double.parseDouble(split[1]);
						} catch (Exception ex) {
							DishManager.eventError("Payment Manager", "encounter error when parsing " + n);
						}

					}

					if (split != null && split.length == 3) {
						if (!TextUtils.isEmpty(split[2])) {
							name = split[2];
						}
					}
				}

				order.setTaxBefore(name, value);
				tvBeforeDiscountName.setTag(name);
				beforeName = name;
				if(value != 0) {
					setTaxBefore(name, order.getTaxBefore(true), order.getTaxBefore(true), PaymentSetting.ENABLE_FIXED);
				} else {
					setTaxBefore(name, 0, 0, PaymentSetting.DISABLE);
				}
			} else {
				// Without an NPT tag, the current rate is passed as both the editable and the
				// fixed value, so only the row's status changes.
				setTaxBefore(beforeName, getTaxBefore(true).doubleValue(), getTaxBefore(true).doubleValue(), ps.getTaxBeforeStatus());
			}
			
			
			setTax1(tax1Name, getTax1().doubleValue(), getTax1().doubleValue(), ps.getTax1Status());
			setTax2(tax2Name, getTax2().doubleValue(), getTax2().doubleValue(), ps.getTax2Status());
		} else {
			// With no setting, discount and taxes keep their current values and stay editable; the
			// NPT tag still fixes or hides tax-before.
			setDiscount(order.getDiscountNote(activity), getDiscount().doubleValue(), getDiscount().doubleValue(), PaymentSetting.ENABLE_CHANGABLE);
			
			if(changeable && order != null && order.getTable().getTableNo() != null && OrderDetail.checkNPT(order.getTable().getTableNo())) {
				String tableNo = order.getTable().getTableNo();
				int i = tableNo.indexOf("[NPT");
				String n = tableNo.substring(i + 4, tableNo.indexOf("]", i));
				String name = PrefManager.getTaxBeforeName(activity);

				double value = 0;
				if (!TextUtils.isEmpty(n)) {
					String[] split = n.split(":", 3);

					if (split != null && split.length >= 2) {
						try {
							value = Double.parseDouble(split[1]);
						} catch (Exception ex) {
							DishManager.eventError("Payment Manager", "encounter error when parsing " + n);
						}
					}

					if (split != null && split.length == 3) {
						if (!TextUtils.isEmpty(split[2])) {
							name = split[2];
						}
					}
				}

				beforeName = name;

				order.setTaxBefore(name, value);
				tvBeforeDiscountName.setTag(name);
				if(value != 0) {
					setTaxBefore(name, order.getTaxBefore(true), order.getTaxBefore(true), PaymentSetting.ENABLE_FIXED);
				} else {
					setTaxBefore(name, 0, 0, PaymentSetting.DISABLE);
				}
			} else {
				setTaxBefore(beforeName, getTaxBefore(true).doubleValue(), getTaxBefore(true).doubleValue(), PaymentSetting.ENABLE_CHANGABLE);
			}
			
			
			setTax1(tax1Name, getTax1().doubleValue(), getTax1().doubleValue(), PaymentSetting.ENABLE_CHANGABLE);
			setTax2(tax2Name, getTax2().doubleValue(), getTax2().doubleValue(), PaymentSetting.ENABLE_CHANGABLE);
		}

	}

	/**
	 * Shows and sets the percentage discount row. An empty name or a disabled status hides both
	 * discount rows and sets the discount to 0. The discount-by-value row becomes visible again
	 * only when its preference is on. The discount argument itself is not read; only discountPer
	 * and the order's current discount are used.
	 */
	public void setDiscount(String name, double discount, double discountPer, int paymentSettingStatus) {
        if (TextUtils.isEmpty(name) || paymentSettingStatus == PaymentSetting.DISABLE) {
            llDiscount.setVisibility(LinearLayout.GONE);
            ivDiscount.setVisibility(ImageView.INVISIBLE);
            llDiscountByValue.setVisibility(LinearLayout.GONE);
            ivEditDiscountByValue.setVisibility(ImageView.INVISIBLE);
            setDiscount(0);
        } else {
        	llDiscount.setVisibility(LinearLayout.VISIBLE);
        	if (PrefManager.getDiscountByValue(activity)) {
        		llDiscountByValue.setVisibility(LinearLayout.VISIBLE);
        	}
        	// When editable, the order's own discount is kept, except that a discount of 100% or
        	// more paired with a fixed value of 0 is reset to 0. Otherwise discountPer is forced
        	// and both rows are locked.
        	if ( changeable && paymentSettingStatus == PaymentSetting.ENABLE_CHANGABLE) {
				if(order.getDiscount() >= 100 && discountPer == 0) {
					setDiscount(0);
					llDiscount.setEnabled(true);
					ivDiscount.setVisibility(ImageView.VISIBLE);
					llDiscountByValue.setEnabled(true);
					ivEditDiscountByValue.setVisibility(ImageView.VISIBLE);
				} else {
					setDiscount(order.getDiscount());
					llDiscount.setEnabled(true);
					ivDiscount.setVisibility(ImageView.VISIBLE);
					llDiscountByValue.setEnabled(true);
					ivEditDiscountByValue.setVisibility(ImageView.VISIBLE);
				}
            } else {
                setDiscount(discountPer);
                llDiscount.setEnabled(false);
                ivDiscount.setVisibility(ImageView.INVISIBLE);
                llDiscountByValue.setEnabled(false);
                ivEditDiscountByValue.setVisibility(ImageView.INVISIBLE);
            }
        }    
    }

	/**
	 * Applies a chosen discount: the note goes on the order and the tag is set so refresh labels
	 * the row with this name.
	 */
	void setDiscount(String name, double val) {
		order.setDiscountNote(name);
		setDiscount(val);
		tvDiscountName.setTag(name);
	}
	/**
	 * Only sets the label tag; the amount is not stored here.
	 */
	void setDiscountByValue(String name, double discount) {
		tvDiscountNameByValue.setTag(name);
	}
	
	/**
	 * Keeps at most one discount-by-value line on the order. Any existing one is removed before a
	 * new virtual line with price name "[DA]", quantity 1 and sort key Long.MAX_VALUE-1 is added.
	 * The printed discount is set to the same amount.
	 */
	void addDiscountByValue(String name, double discount) {
		order.removeDiscountByValueOrder();
		OrderDetail newOrder = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, "[DA]", discount, System.currentTimeMillis());
		newOrder.setDishName(name);
		newOrder.setQuantity(1);
		newOrder.setDishSort(Long.MAX_VALUE-1);
		order.addDetailItemDiscount(newOrder, true, false);
		order.setPrintedDiscount(discount);
		tvDiscountNameByValue.setTag(name);
	}
	
	/**
	 * null restores the -1 sentinel, which makes refresh derive the amount due from the payment
	 * modes again.
	 */
	public void setInitialCashPayments(Double val) {
		if(val == null) {
			initialCashPayment = -1;
		} else {
			initialCashPayment = val.doubleValue();
		}
	}

	/**
	 * A percentage discount of 100 or more replaces any discount-by-value line, so the two cannot
	 * stack on a fully discounted order.
	 */
	public void setDiscount(double discount) {
		if (discount >= 100) {
			order.removeDiscountByValueOrder();
		}
		order.setDiscount(discount);
	}

	@Override
	public Double getDiscount() {
		return order.getDiscount();
	}

	@Override
	public Double getDiscountValue() {
		return order.getDiscountAmount();
	}

	@Override
	public String getDiscountName() {
		return order.getDiscountNote();
	}

	/**
	 * Same show, hide and lock rules as the tax rows: when editable and changeable, the caller's
	 * val is used; otherwise percentage is forced and the row is locked.
	 */
	public void setTaxBefore(String name, double val, double percentage, int paymentSettingStatus) {
		if (TextUtils.isEmpty(name) || paymentSettingStatus == PaymentSetting.DISABLE) {
			llBeforeDiscount.setVisibility(LinearLayout.GONE);
			ivBeforeDiscount.setVisibility(ImageView.INVISIBLE);
			setTaxBefore(0);
		} else {
			llBeforeDiscount.setVisibility(LinearLayout.VISIBLE);
			tvBeforeDiscountName.setText(name);
			tvBeforeDiscountName.setTag(name);
			if ( changeable && paymentSettingStatus == PaymentSetting.ENABLE_CHANGABLE) {
				setTaxBefore(val);
				llBeforeDiscount.setEnabled(true);
				ivBeforeDiscount.setVisibility(ImageView.VISIBLE);
			} else {
				setTaxBefore(percentage);
				llBeforeDiscount.setEnabled(false);
				ivBeforeDiscount.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	public void setTaxBefore(double val) {
		order.setTaxBefore(val);
	}

	@Override
	public Double getTaxBefore(boolean addition) {
		return order.getTaxBefore(addition);
	}

	@Override
	public Double getTaxBeforeValue() {
		return order.getTaxBeforeDiscountAmount(false);
	}

	/**
	 * Base amounts for each rate come from the order, so the tax and discount dialogs can show
	 * what a rate will apply to.
	 */
	public Double getTotalAmountForTaxBefore() {
		return order.getTotalAmountToBeTaxBefore();
	}

	public Double getTotalAmountForTax1() {
		return order.getTotalAmountToBeTax1();
	}

	public Double getTotalAmountForTax2() {
		return order.getTotalAmountToBeTax2();
	}

	/**
	 * Besides the row rules, this fills tax1Name with the first non-empty name seen, so later
	 * setting changes relabel with it.
	 */
	public void setTax1(String name, double val, double percentage, int paymentSettingStatus) {
		if (TextUtils.isEmpty(name) || paymentSettingStatus == PaymentSetting.DISABLE) {
			llTax1.setVisibility(LinearLayout.GONE);
			ivTax1.setVisibility(ImageView.INVISIBLE);
			setTax1(0);
		} else {
			if (TextUtils.isEmpty(tax1Name)) {
				tax1Name = name;
			}

			llTax1.setVisibility(LinearLayout.VISIBLE);
			tvTax1Name.setText(name);
			tvTax1Name.setTag(name);
			if ( changeable && paymentSettingStatus == PaymentSetting.ENABLE_CHANGABLE) {
				setTax1(val);
				llTax1.setEnabled(true);
				ivTax1.setVisibility(ImageView.VISIBLE);
			} else {
				setTax1(percentage);
				llTax1.setEnabled(false);
				ivTax1.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	public void setTax1(double val) {
		order.setTax1(val);
	}

	@Override
	public Double getTax1() {
		return order.getTax1();
	}

	@Override
	public Double getTax1Value() {
		return order.getTax1Amount();
	}

	public Double getTotalAmountForDiscount() {
		return order.getTotalAmountToBeDiscounted();
	}

	public void setTax2(String name, double val, double percentage, int paymentSettingStatus) {
		if (TextUtils.isEmpty(name) || paymentSettingStatus == PaymentSetting.DISABLE) {
			llTax2.setVisibility(LinearLayout.GONE);
			ivTax2.setVisibility(ImageView.INVISIBLE);
			setTax2(0);
		} else {
			llTax2.setVisibility(LinearLayout.VISIBLE);
			tvTax2Name.setText(name);
			tvTax2Name.setTag(name);
			if ( changeable && paymentSettingStatus == PaymentSetting.ENABLE_CHANGABLE) {
				setTax2(val);
				llTax2.setEnabled(true);
				ivTax2.setVisibility(ImageView.VISIBLE);
			} else {
				setTax2(percentage);
				llTax2.setEnabled(false);
				ivTax2.setVisibility(ImageView.INVISIBLE);
			}
		}
	}

	public void setTax2(double val) {
		order.setTax2(val);
	}

	@Override
	public Double getTax2() {
		return order.getTax2();
	}

	@Override
	public Double getTax2Value() {
		return order.getTax2Amount();
	}

	@Override
	public Double getChangeValue() {
		return change;
	}

	/**
	 * Full recompute and redraw of the panel; every edit path ends here. The order's cache is
	 * rebuilt, the payment setting re-applied, rows rebuilt, labels set, amounts due and change
	 * computed, and the results written back to the order.
	 */
	public void refresh(boolean updateUI, boolean userAction) {
		if (stop)
			return;
		
		if(order != null ) {
			// Only orders not past BILLED have their cache cleared, so paid orders keep their
			// stored amounts.
			if(order.getStatus() <= OrderDetail.STATUS.BILLED) {
				order.resetCache();
			}			
		}

		if(!changeable) {
			etAgentCode.setEnabled(false);
		} else {
			etAgentCode.setEnabled(true);
		}
		
		
		// Only user actions after isReady count as changes; the constructor's own refresh does
		// not.
		if (userAction && isReady) {
			hasChanged = true;
		}

		updateCacheValue();
		
		setPaidModeView();

		getTaxBefore(false).doubleValue();
		// The tax-before label shows "0", a "+" amount, or a negative amount as formatted, and the
		// rate in brackets after the tag's base name.
		if ( tvBeforeDiscountName.getTag() != null) {
			String before = (String) tvBeforeDiscountName.getTag();
			if (!TextUtils.isEmpty(before)) {
				if (0 == order.getTaxBeforeDiscountAmount(false)) {
					tvBeforeDiscountValue.setText("0");
				} else if (0 < order.getTaxBeforeDiscountAmount(false)) {
					tvBeforeDiscountValue.setText("+"
							+ manager.formatPrice(order.getTaxBeforeDiscountAmount(false), false));
				} else {
					tvBeforeDiscountValue.setText(manager.formatPrice(order.getTaxBeforeDiscountAmount(false), false));
				}
				tvBeforeDiscountName.setText(before + "(" + manager.formatPercent(order.getTaxBefore(false)) + ")");
			}
		}

        if ( tvDiscountName.getTag() != null) {
            String discount = (String) tvDiscountName.getTag();
            if ( !TextUtils.isEmpty(discount)) {
                if (0 == order.getDiscountAmount()) {
                    tvDiscountValue.setText("0");
                } else {
                    tvDiscountValue.setText("-" + manager.formatPrice(order.getDiscountAmount(), false));
                }

                // A discount note on the order replaces the tag's default name in the label.
                if ( order.getDiscountNote() != null && !order.getDiscountNote().isEmpty()) {
                    discount = order.getDiscountNote();
                }
                tvDiscountName.setText(discount + " (" + manager.formatPercent(order.getDiscount()) + ")");

            }
        }

        
        if(tvTax1Name.getTag() != null){
			String tax1 = (String)tvTax1Name.getTag();
			if(!TextUtils.isEmpty(tax1)) {
				// The rate in the label is shown without sign. A negative tax amount is also shown
				// as its magnitude, without "+": an amount of -2.5 shows as 2.5 formatted.
				double vtax = order.getTax1();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax1Amount()) {
					tvTax1Value.setText("0");
					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}
				
				} else {

					if (0 < order.getTax1Amount()) {
						tvTax1Value.setText("+" + manager.formatPrice(order.getTax1Amount(), false));
					} else {
						tvTax1Value.setText(manager.formatPrice(-order.getTax1Amount(), false));
					}

					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}
				}
			}
		}
        
        if(tvTax2Name.getTag() != null){
			String tax2 = (String)tvTax2Name.getTag();
			if(!TextUtils.isEmpty(tax2)) {
				double vtax = order.getTax2();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax2Amount())  {
					tvTax2Value.setText("0");
					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}
					
				} else {

					if (0 < order.getTax2Amount()) {
						tvTax2Value.setText("+" + manager.formatPrice(order.getTax2Amount(), false));
					} else {
						tvTax2Value.setText(manager.formatPrice(-order.getTax2Amount(), false));
					}

					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}

				}
			}
		}

        // total and the starting totalRounding both pass through the currency formatter, so totals
        // and paid amounts are compared at the same precision.
        total = manager.getPriceFormatted(formatter,order.getTotalAmount());
        double paidAmount = 0;
		tvTotal.setText(manager.formatPrice(total, true));
		totalRounding = manager.getPriceFormatted(formatter,total);
		
		// The branch with no fixed amount derives the amount due live from the payment rows; the
		// tip is recomputed from scratch.
		if (initialCashPayment < 0) {
			tip = 0;
			// With no paid type chosen, the paid amount is the sum of the modes and no rounding is
			// applied.
			if(TextUtils.isEmpty(paidMode.getPaidType(false))) {
				paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
				llTotalRounding.setVisibility(LinearLayout.GONE);
			} else {
				List<PaymentDetail> list = paidMode.getList();
				PaymentDetail fpd = null;
				if(list != null) {
					if(list.isEmpty()) {
						fpd = null;
					} else {
						fpd = list.get(0);
					}
				} else {
					fpd = null;
				}
				
				// Only the first payment row decides rounding. A rounding-type tender with a
				// non-zero rounding preference replaces the amount due with the rounded total.
				if( fpd != null) {
					if(fpd.getType().isRounding() && PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_rounding_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}
					// With several rows, the paid amount is their sum. With one row, that row is
					// first told the full amount due, then its tender is read back.
					if(list.size() > 1) {
						paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
					} else {
						fpd.setSinglePayment(totalRounding);
						paidAmount = fpd.getAmountTender(true);
					}
					// When a tender that gives no change overpays, the overpayment becomes a tip
					// and the amount due rises to match. For example, a total of 47.50 paid with
					// 50 gives totalRounding 50, tip 2.50 and change 0.
					if(!fpd.getType().isChange() && paidAmount > totalRounding) {
						tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
						tvTotalRoundingValue.setText(manager.formatPrice(paidAmount - total, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
						totalRounding = paidAmount;
						tip = totalRounding - total;
					}
				}
				// if no payment detail, assume single payment
				else {
					if (PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_cash_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}
					
				}
			}
			
			
		} else if (initialCashPayment > 0){
			totalRounding = initialCashPayment;
			paidAmount = order.getCollectedAmount(true);
			if (totalRounding != total) {
				if (tip > 0) {
					tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
					tvTotalRoundingValue.setText(manager.formatPrice(tip, true));
				} else if (totalRounding > total) {
					tvTotalRoundingText.setText(R.string.msg_payment_over_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				} else {
					tvTotalRoundingText.setText(R.string.msg_payment_short_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				}
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else if (paidMode.getPaidAmount(false) == 0 && paidAmount != 0) {
				tvTotalRoundingText.setText(R.string.msg_payment_paid_short);
				tvTotalRoundingValue.setText(manager.formatPrice(paidAmount, true));
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else {
				llTotalRounding.setVisibility(LinearLayout.GONE);
			}
		} else {
			llTotalRounding.setVisibility(LinearLayout.GONE);
		}
		
		int cpm = llPaidMode.getChildCount();
		for(int i = 0; i < cpm; i++) {
			View cpmv = llPaidMode.getChildAt(i); 
			if(cpmv != null && cpmv.getTag() instanceof PaymentModeUI) {
				PaymentModeUI pui = (PaymentModeUI) cpmv.getTag();
				// Each row is updated after the amount due is settled, so rows show the current
				// figures.
				pui.update(userAction);
			}
		}

		// calculate change amount
		llChange.setVisibility(LinearLayout.VISIBLE);
        // Change is the paid amount minus the amount due. 0 is exact, positive is change to return
        // (blue), and negative is still owed (red). For example, 60 paid against 50 due gives +10.
        change = manager.getPriceFormatted(formatter, (paidAmount - totalRounding));
        tvChange.setText(manager.formatPrice(change, true));
        if (change == 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_good);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			// The wording depends on whether there is more than one payment row.
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_exact);
			} else {
				tvChangeInfo.setText(R.string.title_change_exact_single);
			}
        } else if (change > 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_over);
			} else {
				tvChangeInfo.setText(R.string.title_change_over_single);
			}
        } else if (change < 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.red_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_short);
			} else {
				tvChangeInfo.setText(R.string.title_change_short_single);
			}
        }
        
        // Only a CheckOutItemAdapter gets the refreshed order cache here; this variant does not
        // call notifyDataSetChanged.
        if (adapter != null && updateUI) {
        	if (adapter instanceof CheckOutItemAdapter) {
        		((CheckOutItemAdapter)adapter).updateOrderCache(order);
    		}
        }
        
        // Writes the printed amounts and payment details onto the order, then mirrors the order on
        // the customer display.
        if (!stop) {
            updateOrder();
            manager.sendCustomerDisplay(order, this);
		}
	}

	/**
	 * Same steps as refresh, but it draws the discount-by-value line instead of the tax-before and
	 * percentage discount lines.
	 */
	public void refreshByValue(boolean updateUI, boolean userAction) {
		if (stop)
			return;

		if (order != null) {
			if (order.getStatus() <= OrderDetail.STATUS.BILLED) {
				order.resetCache();
			}
		}

		if (!changeable) {
			etAgentCode.setEnabled(false);
		} else {
			etAgentCode.setEnabled(true);
		}

		if (userAction && isReady) {
			hasChanged = true;
		}

		updateCacheValue();
		
		setPaidModeView();

		getTaxBefore(false).doubleValue();
		if ( tvDiscountNameByValue.getTag() != null) {
			String discVal = (String) tvDiscountNameByValue.getTag();
			if (!TextUtils.isEmpty(discVal)) {
				// Shows the active virtual discount line's name and price. Otherwise it shows the
				// first discount-by-value group's name, when one exists, with amount "0".
				if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
					OrderDetail u = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
					tvDiscountNameByValue.setText(u.getDishName());
					tvDiscountResultByValue.setText(manager.formatPrice(u.getPriceValue(), false));
				} else {
					if (DiscountGroup.listDiscountGroupByValue() != null
							&& !DiscountGroup.listDiscountGroupByValue().isEmpty()) {
						if (DiscountGroup.listDiscountGroupByValue().get(0).getName() != null) {
							tvDiscountNameByValue
									.setText(DiscountGroup.listDiscountGroupByValue().get(0).getName());
						}
					}
					tvDiscountResultByValue.setText("0");
				}
			}
		}

		if(tvTax1Name.getTag() != null){
			String tax1 = (String)tvTax1Name.getTag();
			if(!TextUtils.isEmpty(tax1)) {
				double vtax = order.getTax1();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax1Amount()) {
					tvTax1Value.setText("0");
					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}

				} else {

					if (0 < order.getTax1Amount()) {
						tvTax1Value.setText("+" + manager.formatPrice(order.getTax1Amount(), false));
					} else {
						tvTax1Value.setText(manager.formatPrice(-order.getTax1Amount(), false));
					}

					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}
				}
			}
		}

		if(tvTax2Name.getTag() != null){
			String tax2 = (String)tvTax2Name.getTag();
			if(!TextUtils.isEmpty(tax2)) {
				double vtax = order.getTax2();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax2Amount())  {
					tvTax2Value.setText("0");
					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}

				} else {

					if (0 < order.getTax2Amount()) {
						tvTax2Value.setText("+" + manager.formatPrice(order.getTax2Amount(), false));
					} else {
						tvTax2Value.setText(manager.formatPrice(-order.getTax2Amount(), false));
					}

					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}

				}
			}
		}

		total = manager.getPriceFormatted(formatter,order.getTotalAmount());
		double paidAmount = 0;
		tvTotal.setText(manager.formatPrice(total, true));
		totalRounding = manager.getPriceFormatted(formatter,total);

		if (initialCashPayment < 0) {
			tip = 0;
			if(TextUtils.isEmpty(paidMode.getPaidType(false))) {
				paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
				llTotalRounding.setVisibility(LinearLayout.GONE);
			} else {
				List<PaymentDetail> list = paidMode.getList();
				PaymentDetail fpd = null;
				if(list != null) {
					if(list.isEmpty()) {
						fpd = null;
					} else {
						fpd = list.get(0);
					}
				} else {
					fpd = null;
				}

				if( fpd != null) {
					if(fpd.getType().isRounding() && PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_rounding_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}
					if(list.size() > 1) {
						paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
					} else {
						fpd.setSinglePayment(totalRounding);
						paidAmount = fpd.getAmountTender(true);
					}
					if(!fpd.getType().isChange() && paidAmount > totalRounding) {
						tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
						tvTotalRoundingValue.setText(manager.formatPrice(paidAmount - total, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
						totalRounding = paidAmount;
						tip = totalRounding - total;
					}
				}
				// if no payment detail, assume single payment
				else {
					if (PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_cash_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}

				}
			}


		} else if (initialCashPayment > 0){
			totalRounding = initialCashPayment;
			paidAmount = order.getCollectedAmount(true);
			if (totalRounding != total) {
				if (tip > 0) {
					tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
					tvTotalRoundingValue.setText(manager.formatPrice(tip, true));
				} else if (totalRounding > total) {
					tvTotalRoundingText.setText(R.string.msg_payment_over_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				} else {
					tvTotalRoundingText.setText(R.string.msg_payment_short_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				}
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else if (paidMode.getPaidAmount(false) == 0 && paidAmount != 0) {
				tvTotalRoundingText.setText(R.string.msg_payment_paid_short);
				tvTotalRoundingValue.setText(manager.formatPrice(paidAmount, true));
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else {
				llTotalRounding.setVisibility(LinearLayout.GONE);
			}
		} else {
			llTotalRounding.setVisibility(LinearLayout.GONE);
		}

		int cpm = llPaidMode.getChildCount();
		for(int i = 0; i < cpm; i++) {
			View cpmv = llPaidMode.getChildAt(i);
			if(cpmv != null && cpmv.getTag() instanceof PaymentModeUI) {
				PaymentModeUI pui = (PaymentModeUI) cpmv.getTag();
				pui.update(userAction);
			}
		}

		// calculate change amount
		llChange.setVisibility(LinearLayout.VISIBLE);
		change = manager.getPriceFormatted(formatter, (paidAmount - totalRounding));
		tvChange.setText(manager.formatPrice(change, true));
		if (change == 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_good);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_exact);
			} else {
				tvChangeInfo.setText(R.string.title_change_exact_single);
			}
		} else if (change > 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_over);
			} else {
				tvChangeInfo.setText(R.string.title_change_over_single);
			}
		} else if (change < 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.red_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_short);
			} else {
				tvChangeInfo.setText(R.string.title_change_short_single);
			}
		}

        if (adapter != null && updateUI) {
        	if (adapter instanceof CheckOutItemAdapter) {
        		((CheckOutItemAdapter)adapter).updateOrderCache(order);
    		}
        }
        
        if (!stop) {
            updateOrder();
            manager.sendCustomerDisplay(order, this);
		}
	}

	/**
	 * Same steps as refresh, but the given payment setting is stored on the order first and every
	 * discount line is drawn. The discount label keeps the tag's name even when the order has a
	 * note, and the item list is redrawn.
	 */
	public void refresh(boolean updateUI, boolean userAction, PaymentSetting ps) {
		if (stop)
			return;
		
		if(order != null ) {
			if(order.getStatus() <= OrderDetail.STATUS.BILLED ) {
				order.resetCache();
			}			
		}

		if(!changeable) {
			etAgentCode.setEnabled(false);
		} else {
			etAgentCode.setEnabled(true);
		}
		
		
		if (userAction && isReady) {
			hasChanged = true;
		}
		
		// The setting is stored on the order before updateCacheValue re-applies the paid mode's
		// default setting.
		order.setPaymentSetting(ps);
		updateCacheValue();
		
		setPaidModeView();

		getTaxBefore(false).doubleValue();
		if ( tvBeforeDiscountName.getTag() != null) {
			String before = (String) tvBeforeDiscountName.getTag();
			if (!TextUtils.isEmpty(before)) {
				if (0 == order.getTaxBeforeDiscountAmount(false)) {
					tvBeforeDiscountValue.setText("0");
				} else if (0 < order.getTaxBeforeDiscountAmount(false)) {
					tvBeforeDiscountValue.setText("+"
							+ manager.formatPrice(order.getTaxBeforeDiscountAmount(false), false));
				} else {
					tvBeforeDiscountValue.setText(manager.formatPrice(order.getTaxBeforeDiscountAmount(false), false));
				}
				tvBeforeDiscountName.setText(before + "(" + manager.formatPercent(order.getTaxBefore(false)) + ")");
			}
		}

        if ( tvDiscountName.getTag() != null) {
            String discount = (String) tvDiscountName.getTag();
            if ( !TextUtils.isEmpty(discount)) {
                if (0 == order.getDiscountAmount()) {
                    tvDiscountValue.setText("0");
                } else {
                    tvDiscountValue.setText("-" + manager.formatPrice(order.getDiscountAmount(), false));
                }
                tvDiscountName.setText(discount + " (" + manager.formatPercent(order.getDiscount()) + ")");

            }
        }

        if (tvDiscountNameByValue.getTag() != null) {
			String discVal = (String) tvDiscountNameByValue.getTag();
			if (!TextUtils.isEmpty(discVal)) {
				if (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) != null) {
					OrderDetail u = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
					tvDiscountNameByValue.setText(u.getDishName());
					tvDiscountResultByValue.setText(manager.formatPrice(u.getPriceValue(), false));
				} else {
					if (DiscountGroup.listDiscountGroupByValue() != null
							&& !DiscountGroup.listDiscountGroupByValue().isEmpty()) {
						if (DiscountGroup.listDiscountGroupByValue().get(0).getName() != null) {
							tvDiscountNameByValue
									.setText(DiscountGroup.listDiscountGroupByValue().get(0).getName());
						}
					}
					tvDiscountResultByValue.setText("0");
				}
			}
		}

		if(tvTax1Name.getTag() != null){
			String tax1 = (String)tvTax1Name.getTag();
			if(!TextUtils.isEmpty(tax1)) {
				double vtax = order.getTax1();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax1Amount()) {
					tvTax1Value.setText("0");
					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}

				} else {

					if (0 < order.getTax1Amount()) {
						tvTax1Value.setText("+" + manager.formatPrice(order.getTax1Amount(), false));
					} else {
						tvTax1Value.setText(manager.formatPrice(-order.getTax1Amount(), false));
					}

					if (variousTax != 0) {
						tvTax1Name.setText(tax1);
					} else {
						tvTax1Name.setText(tax1 + "(" + manager.formatPercent(vtax) + ")");
					}
				}
			}
		}

		if(tvTax2Name.getTag() != null){
			String tax2 = (String)tvTax2Name.getTag();
			if(!TextUtils.isEmpty(tax2)) {
				double vtax = order.getTax2();
				vtax = vtax < 0 ? -vtax : vtax;
				if (0 == order.getTax2Amount())  {
					tvTax2Value.setText("0");
					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}

				} else {

					if (0 < order.getTax2Amount()) {
						tvTax2Value.setText("+" + manager.formatPrice(order.getTax2Amount(), false));
					} else {
						tvTax2Value.setText(manager.formatPrice(-order.getTax2Amount(), false));
					}

					if (variousTax != 0) {
						tvTax2Name.setText(tax2);
					} else {
						tvTax2Name.setText(tax2 + "(" + manager.formatPercent(vtax) + ")");
					}

				}
			}
		}

        total = manager.getPriceFormatted(formatter,order.getTotalAmount());
        double paidAmount = 0;
		tvTotal.setText(manager.formatPrice(total, true));
		totalRounding = manager.getPriceFormatted(formatter,total);
		
		if (initialCashPayment < 0) {
			tip = 0;
			if(TextUtils.isEmpty(paidMode.getPaidType(false))) {
				paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
				llTotalRounding.setVisibility(LinearLayout.GONE);
			} else {
				List<PaymentDetail> list = paidMode.getList();
				PaymentDetail fpd = null;
				if(list != null) {
					if(list.isEmpty()) {
						fpd = null;
					} else {
						fpd = list.get(0);
					}
				} else {
					fpd = null;
				}
				
				if( fpd != null) {
					if(fpd.getType().isRounding() && PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_rounding_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}
					if(list.size() > 1) {
						paidAmount = manager.getPriceFormatted(formatter,paidMode.getPaidAmount(false));
					} else {
						fpd.setSinglePayment(totalRounding);
						paidAmount = fpd.getAmountTender(true);
					}
					if(!fpd.getType().isChange() && paidAmount > totalRounding) {
						tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
						tvTotalRoundingValue.setText(manager.formatPrice(paidAmount - total, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
						totalRounding = paidAmount;
						tip = totalRounding - total;
					}
				}
				// if no payment detail, assume single payment
				else {
					if (PrefManager.getCurrencyRounding(activity) != 0) {
						totalRounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(activity), total);
						tvTotalRoundingText.setText(R.string.msg_payment_cash_short);
						tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
						llTotalRounding.setVisibility(LinearLayout.VISIBLE);
					} else {
						llTotalRounding.setVisibility(LinearLayout.GONE);
					}
					
				}
			}
			
			
		} else if (initialCashPayment > 0){
			totalRounding = initialCashPayment;
			paidAmount = order.getCollectedAmount(true);
			if (totalRounding != total) {
				if (tip > 0) {
					tvTotalRoundingText.setText(R.string.msg_payment_tips_short);
					tvTotalRoundingValue.setText(manager.formatPrice(tip, true));
				} else if (totalRounding > total) {
					tvTotalRoundingText.setText(R.string.msg_payment_over_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				} else {
					tvTotalRoundingText.setText(R.string.msg_payment_short_rounding_short);
					tvTotalRoundingValue.setText(manager.formatPrice(totalRounding, true));
				}
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else if (paidMode.getPaidAmount(false) == 0 && paidAmount != 0) {
				tvTotalRoundingText.setText(R.string.msg_payment_paid_short);
				tvTotalRoundingValue.setText(manager.formatPrice(paidAmount, true));
				llTotalRounding.setVisibility(LinearLayout.VISIBLE);
			} else {
				llTotalRounding.setVisibility(LinearLayout.GONE);
			}
		} else {
			llTotalRounding.setVisibility(LinearLayout.GONE);
		}
		
		int cpm = llPaidMode.getChildCount();
		for(int i = 0; i < cpm; i++) {
			View cpmv = llPaidMode.getChildAt(i); 
			if(cpmv != null && cpmv.getTag() instanceof PaymentModeUI) {
				PaymentModeUI pui = (PaymentModeUI) cpmv.getTag();
				pui.update(userAction);
			}
		}

		// calculate change amount
		llChange.setVisibility(LinearLayout.VISIBLE);
        change = manager.getPriceFormatted(formatter, (paidAmount - totalRounding));
        tvChange.setText(manager.formatPrice(change, true));
        if (change == 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_good);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_exact);
			} else {
				tvChangeInfo.setText(R.string.title_change_exact_single);
			}
        } else if (change > 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.blue_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_over);
			} else {
				tvChangeInfo.setText(R.string.title_change_over_single);
			}
        } else if (change < 0) {
			ivChangeIcon.setImageResource(R.drawable.icon_bad);
			llChange.setBackgroundColor(activity.getResources().getColor(R.color.red_v2));
			if(hasMutiplePayment()) {
				tvChangeInfo.setText(R.string.title_change_short);
			} else {
				tvChangeInfo.setText(R.string.title_change_short_single);
			}
        }
        
        if (adapter != null && updateUI) {
        	if (adapter instanceof CheckOutItemAdapter) {
        		((CheckOutItemAdapter)adapter).updateOrderCache(order);
    		} 
            // Unlike the two-argument variants, this one also tells the list to redraw.
            adapter.notifyDataSetChanged();
        }
        
        if (!stop) {
            updateOrder();
            manager.sendCustomerDisplay(order, this);
		}
	}

	/**
	 * Copies the panel's results onto the order: payment modes, note, agent code, and printed
	 * subtotal, tax, discount and total. Called at the end of each refresh.
	 */
	void updateOrder() {
		order.setPaidMode(getPaidMode());
		
		order.setSpecialNote(getSpecialNote(), false);
		
		// An order with per-line agent codes keeps those codes; the panel's single code is not
		// written over them.
		if (!order.isMultipleAgentCode())
			order.setAgentCode(getAgentCode(), true);
		

		order.setPrintedSubTotal(getSubTotalValue());

		order.setPrintedTaxBefore(getTaxBeforeValue());

		order.setPrintedDiscount(getDiscountValue());

		order.setPrintedTax1(getTax1Value());

		order.setPrintedTax2(getTax2Value());

		order.setPrintedTotal(getTotalValue());
		
		PaymentMode pm = getPaidMode();
		
		// When the payment modes hold more than the amount due, the full paid value becomes the
		// printed actual total and the rounding is stored. A tip is kept only if refresh found
		// one, and is then recomputed as paid value minus total. For example, modes holding 60
		// against 47.50 due with no tip give tip 0, printed actual 60 and rounding 47.50.
		if (pm != null && pm.getPaidAmount(false) > getActualTotal()) {
			double paidValue = pm.getPaidAmount(false);
			double paidTip = getPaidTip();
			if( paidTip > 0) {
				double tip = paidValue - getTotalValue();
				order.setPaidTip(tip);
			} else {
				order.setPaidTip(0);
			}
			order.setPrintedActualTotal(paidValue);
			order.setPaidRounding(totalRounding);
		} else {
			order.setPrintedActualTotal(getActualTotal());
			order.setPaidTip(getPaidTip());
		}
	}
	
	/**
	 * Inflates one payment row with no parent and appends it at the end of the container.
	 */
	private View addPaymentUIView(LinearLayout ll) {
		View view = activity.getLayoutInflater().inflate(R.layout.show_checkout_payment_mode, null);
		ll.addView(view);
		return view;
	}
	/**
	 * Makes the payment rows match paidMode's list by index. An empty list first gets one default
	 * PaymentDetail, so there is always a row. Existing tagged rows are updated, and new rows get
	 * IDs that continue from the row before. For example, rows with IDs 1 and 2 and three details
	 * give the new row ID 3. Rows beyond the list's size are not removed here.
	 */
	public void setPaidModeView() {
		int childCount = llPaidMode.getChildCount();
		
		List<PaymentDetail> pl = paidMode.getList();
		if(pl.size() == 0) {
			pl.add(new PaymentDetail());
		}
		if(changeable) {
			if(pl.size() > 1) {
				ivSpilt.setVisibility(View.VISIBLE);
			} else {
				ivSpilt.setVisibility(View.INVISIBLE);
			}
		}
		int index = 0;
		for (int i = 0; i < pl.size(); i++) {
			PaymentDetail pd = pl.get(i);
			if (i >= childCount) {
				View view = addPaymentUIView(llPaidMode);
				index++;
				view.setTag(new PaymentModeUI(activity, this, pd, view, index));
			} else {
				View view = llPaidMode.getChildAt(i);
				if (view.getTag() == null) {
					view.setTag(new PaymentModeUI(activity, this, pd, view, index + 1));
				} else {
					PaymentModeUI pui = (PaymentModeUI) view.getTag();
					if(pui != null)
						pui.update(true);
				}
				index = ((PaymentModeUI) view.getTag()).getID();
			}
		}
	}
	
	/**
	 * null starts a new PaymentMode for the order and removes every row so setPaidModeView
	 * rebuilds them. A non-null mode only replaces the reference and leaves the existing rows in
	 * place.
	 */
	public void setPaidMode(PaymentMode paidMode) {
		if(paidMode == null) {
			this.paidMode = new PaymentMode(order);
			llPaidMode.removeAllViews();
		}  else {
			this.paidMode = paidMode;
		}
		
		
	}

	@Override
	public PaymentMode getPaidMode() {
		return paidMode;
	}

	/**
	 * Shows a "coming soon" message in place of entering tips.
	 * 
	 * @param activity
	 *            the current activity
	 * @param order
	 *            the Order object
	 */
	public static void showDialogEnterTips(Activity activity, Order order) {
		AlertUtils.showToast(activity, R.string.msg_coming_soon);
	}

	/**
	 * Internal-note dialog: OK stores the typed text, Clear stores "", and each refreshes as a
	 * user action. Cancel changes nothing, and the dialog cannot be dismissed by tapping outside.
	 */
	public static void showDialogSpecialNote(final Payment payment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(payment.activity);
		builder.setTitle(R.string.dialog_title_internal_note);

		View viewInflated = payment.activity.getLayoutInflater().inflate(R.layout.dialog_internal_note, null);
		builder.setView(viewInflated);

		final EditText etSpecialNote = (EditText) viewInflated.findViewById(R.id.editTextName);

		if (!TextUtils.isEmpty(payment.getSpecialNote())) {
			etSpecialNote.setHint(payment.getSpecialNote());
			etSpecialNote.setText(payment.getSpecialNote());
		}

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				payment.setSpecialNote(etSpecialNote.getText().toString());
				payment.refresh(true, true);
			}
		});

		builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				payment.setSpecialNote("");
				payment.refresh(true, true);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setCancelable(false);
		builder.show();
	}

/**
 * Searchable agent picker. Typing filters the list and shows the clear icon. Tapping an item
 * copies its tag into the search field, OK stores whatever the search field holds, and Clear
 * stores an empty code.
 */
private Dialog openAgentListDialog(List<String> agentList, final Context context, String hint) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_title_agent_code);
		
		View viewList = LayoutInflater.from(context).inflate(R.layout.dialog_show_agent_list, null);
		builder.setView(viewList);
		
		final ListView agentListView = (ListView)viewList.findViewById(R.id.listViewagentList);
		final EditText etSearch = (EditText)viewList.findViewById(R.id.editTextSearch);
		final ImageView clear = (ImageView)viewList.findViewById(R.id.imageViewClear);
		
		
		// The search field and the clear icon are tagged with each other, so the icon's click
		// handler can find the field to empty.
		etSearch.setTag(clear);
		clear.setVisibility(View.GONE);
		clear.setTag(etSearch);
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() != null && v.getTag() instanceof EditText) {
					EditText et = (EditText) v.getTag();
					et.setText("");
				}
				
			}
		});
		
		etSearch.setHint(hint);
		
		final AgentCodeListAdapter agentCodeList = new AgentCodeListAdapter(agentList);
		agentListView.setAdapter(agentCodeList);
		
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setNeutralButton(R.string.button_clear, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setAgentCode("");
				refresh(true, true);
			}
		});
		
		
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String agent = etSearch.getText().toString();
				setAgentCode(agent);
				refresh(true, true);
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String query = s.toString();
				agentCodeList.searchAgent(query);
				// The list is invalidated instead of just notified after filtering, so the
				// adapter's new contents are read again.
				agentCodeList.notifyDataSetInvalidated();
				if(TextUtils.isEmpty(query)) {
					clear.setVisibility(View.GONE);
				} else {
					clear.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		
		// The item listener is attached after show; items only change the search text, and the
		// choice is confirmed with OK.
		agentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				if (itemView != null && itemView.getTag() != null
						&& itemView.getTag() instanceof String) {
					String agent = (String) itemView.getTag();
					etSearch.setText(agent);
				}

			}

		});
		
		return dialog;
	
	}
	
	/**
	 * Free-text agent dialog, with suggestions from the configured list. The hint lists up to
	 * eight agents, with "..." after the eighth: ten agents show the first eight.
	 */
	public static void showDialogAgentCode(final Payment payment) {
		AlertDialog.Builder builder= new AlertDialog.Builder(payment.activity);
		builder.setTitle(R.string.dialog_title_agent_code);

		View viewInflated = payment.activity.getLayoutInflater().inflate(R.layout.dialog_agent_code, null);
		builder.setView(viewInflated);

		final AutoCompleteTextView etAgentCode = (AutoCompleteTextView) viewInflated.findViewById(R.id.editTextName);
		
		String agentList = PrefManager.getAgentList(payment.activity);
		
		StringBuilder hintList = new StringBuilder();
		
		if(!TextUtils.isEmpty(agentList)) {
			String[] listAgent = agentList.split(",");
			for(int i = 0 ; i < listAgent.length; i++) {
				listAgent[i] = listAgent[i].trim();
				if (i == 0) {
					hintList.append(listAgent[i]);
				} else if (i <= 6) {
					hintList.append(", " + listAgent[i]);
				} else if (i == 7) {
					hintList.append(", " + listAgent[i] + "...");
				}
			}
			List<String> list = new ArrayList<String>(Arrays.asList(listAgent));
			etAgentCode.setAdapter(new AgentCodeFilterListAdapter(payment.activity, android.R.layout.simple_dropdown_item_1line, list));
		
		}

		if (!TextUtils.isEmpty(payment.getAgentCode())) {
			etAgentCode.setHint(payment.getAgentCode());
			etAgentCode.setText(payment.getAgentCode());

			// When an existing code belongs to an order with per-line agent codes, the field is
			// locked and an explanation is shown. No OK button is added, so only Clear or Cancel
			// can close it.
			if (payment.getOrder().isMultipleAgentCode()) {
				etAgentCode.setEnabled(false);

				TextView tvComment = (TextView) viewInflated.findViewById(R.id.textViewComment);
				tvComment.setVisibility(View.VISIBLE);
			}

		} else {
			etAgentCode.setHint(hintList.toString());
		}

		if (!payment.getOrder().isMultipleAgentCode()) {
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					payment.setAgentCode(etAgentCode.getText().toString());
					payment.refresh(true, true);
				}
			});
		}

		builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				payment.setAgentCode("");
				payment.refresh(true, true);
			}
		});

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});

		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		// The keyboard is forced open so that the code can be typed straight away.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Shows a dialog for entering a reopen reason, which is appended to the special note.
	 * 
	 * @param payment
	 *            the Payment object
	 */
	public static void showDialogReopen(final Payment payment) {
		AlertDialog.Builder builder= new AlertDialog.Builder(payment.activity);
		builder.setTitle(R.string.dialog_title_cancel);

		View viewInflated = payment.activity.getLayoutInflater().inflate(R.layout.dialog_cancel, null);
		builder.setView(viewInflated);

		final AutoCompleteTextView etSpecialNote = (AutoCompleteTextView) viewInflated.findViewById(R.id.editTextName);
		
		String reopenReason = PrefManager.getReopenReasonList(payment.activity);
		
		// Comma-separated reopen reasons from preferences are trimmed and offered as suggestions.
		if(!TextUtils.isEmpty(reopenReason)) {
			String[] listSplit = reopenReason.split(",");
			for(int i = 0 ; i < listSplit.length; i++) {
				listSplit[i] = listSplit[i].trim();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(payment.activity, android.R.layout.simple_dropdown_item_1line, listSplit);
			etSpecialNote.setAdapter(adapter);
		}
		
		etSpecialNote.setHint("");

		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String addedMsg = etSpecialNote.getText().toString();
				String finalMsg;
				
				// The reason is added to the existing note after a space and a newline, so earlier
				// notes are kept.
				if (!TextUtils.isEmpty(payment.getSpecialNote()))
					finalMsg = payment.getSpecialNote() + " \n" + addedMsg;
				else
					finalMsg = addedMsg;
				
				payment.setSpecialNote(finalMsg);
				payment.refresh(true, true);
			}
		});
		
		builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clear only refreshes; the note is left as it was.
				payment.refresh(true, true);
			}
		});
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}
	
	/**
	 * Checkout action. For a member of type EberMember, any redeem requests and issue-points data
	 * are sent through background tasks that receive this panel. In that case the direct checkout
	 * is skipped and left to those tasks. Other orders go straight to CheckOut.onClickPaidBill
	 * with printing on.
	 */
	public void onClickPaidBill(final Activity activity, boolean isPrint) {
		if(getOrder().getMember() != null && getOrder().getMember() instanceof EberMember){
			EberMember member = (EberMember) getOrder().getMember();
			// checkout is left to the Eber tasks once a redeem or issue-points request is sent
			boolean hasRedeemPrintStorage = true;
			
			// Each redeem entry starts its own AsyncRedeemEber. An entry that fails is logged and
			// the loop carries on. Any non-null redeem array, even an empty one, skips the direct
			// checkout.
			if(member.getRequestRedeemRewards() != null){
				JSONArray redeemArray = member.getRequestRedeemRewards();
				
				for(int i=0;i<redeemArray.length();i++){
					try {
					JSONObject redeemObject = redeemArray.getJSONObject(i);
					RedeemResults redeem = new RedeemResults(redeemObject);
					CloudManager cm = new CloudManager(activity, manager);
					
					if(redeemObject != null){
						String memberId = member.getMemberId();
						String code = redeem.getRedeemCode();
						String quantity= redeem.getQuantity();
						String customStoreId = redeem.getCustomStoreId();
						cm.getPlanManager();
						String planOption1EberID = MyPlan.getPlanOption1EberID(activity);
						Order order = this.order;
						AsyncRedeemEber ayncStoreItems = new AsyncRedeemEber(memberId, code,quantity, customStoreId, planOption1EberID, activity,order,this, "0", null);
						ayncStoreItems.execute();
						AsyncTask.Status asyncRedeem = ayncStoreItems.getStatus();
						
						DishManager.eventInfo("Payment", asyncRedeem.toString());
					}	
					}catch(Exception ex){
						DishManager.eventError("Payment", ex.getMessage());
					}

					
				}

				hasRedeemPrintStorage = false;
			}
			
			// The issue-points data is read back as JSON. A value that is not an object is passed
			// on as null. A JSONException is logged and leaves the direct checkout in place.
			if(this.order.getIssuePoints() != null && !this.order.getIssuePoints().toString().isEmpty()){
				Log.d("POSTIssueEXEC","test");
				try{
				String poststring = this.order.getIssuePoints().toString();
				Object objpost = new JSONTokener(poststring).nextValue();
				JSONObject json_data = null;
				if(objpost instanceof JSONObject){
					json_data = (JSONObject)objpost;
				}
				IssuePointsResults issuepoints = new IssuePointsResults(json_data);
				CloudManager cm = new CloudManager(activity, manager);
				 String email = issuepoints.getEmail();
				 String phoneNo = issuepoints.getPhoneNo();
				 String icPhoneCode = issuepoints.getPhoneCode();
				 String paymentAmount = issuepoints.getAmount();
				cm.getPlanManager();
				String planOption1EberID = MyPlan.getPlanOption1EberID(activity);
				AsyncIssuePoints ayncStoreItems = new AsyncIssuePoints(email, phoneNo,icPhoneCode,paymentAmount, "0", planOption1EberID, activity,this.order,this, "0");
				ayncStoreItems.execute();
				Log.d("POSTRedeemExe",ayncStoreItems.getStatus().toString());
				hasRedeemPrintStorage = false;
				}catch(JSONException ex){
					Log.d("POSTRedeemExc",ex.toString());
				}
				
			}
			
			if(hasRedeemPrintStorage)
				CheckOut.onClickPaidBill(activity, true, this.order, this);
			
		}else{
		CheckOut.onClickPaidBill(activity, true, this.order, this);
		}
	}
	public void onClickPrintBill(Activity activity) {
		CheckOut.onClickPrintBill(activity, this.order, this, false, true);
	}
	/**
	 * Same member handling as onClickPaidBill, but printing follows isPrint, and issue points
	 * count whenever they are non-null, even if empty.
	 */
	public void onClickPrintPaidBill(final Activity activity, boolean isPrint) {
		if(getOrder().getMember() != null && getOrder().getMember() instanceof EberMember){
			EberMember member = (EberMember) getOrder().getMember();
			// checkout is left to the Eber tasks once a redeem or issue-points request is sent
			boolean hasRedeemPrintStorage = true;
			
			if(member.getRequestRedeemRewards() != null){
				JSONArray redeemArray = member.getRequestRedeemRewards();
				
				for(int i=0;i<redeemArray.length();i++){
					try {
					JSONObject redeemObject = redeemArray.getJSONObject(i);
					RedeemResults redeem = new RedeemResults(redeemObject);
					CloudManager cm = new CloudManager(activity, manager);
					
					if(redeemObject != null){
						String memberId = member.getMemberId();
						String code = redeem.getRedeemCode();
						String quantity= redeem.getQuantity();
						String customStoreId = redeem.getCustomStoreId();
						cm.getPlanManager();
						String planOption1EberID = MyPlan.getPlanOption1EberID(activity);
						Order order = this.order;
						AsyncRedeemEber ayncStoreItems = new AsyncRedeemEber(memberId, code,quantity, customStoreId, planOption1EberID, activity,order,this, "0", null);
						ayncStoreItems.execute();
						AsyncTask.Status asyncRedeem = ayncStoreItems.getStatus();
						
						DishManager.eventInfo("Payment", asyncRedeem.toString());
					}	
					}catch(Exception ex){
						DishManager.eventError("Payment", ex.getMessage());
					}

					
				}

				hasRedeemPrintStorage = false;
			}
			
			if(this.order.getIssuePoints() != null ){
				Log.d("POSTIssueEXEC","test");
				try{
				String poststring = this.order.getIssuePoints().toString();
				Object objpost = new JSONTokener(poststring).nextValue();
				JSONObject json_data = null;
				if(objpost instanceof JSONObject){
					json_data = (JSONObject)objpost;
				}
				IssuePointsResults issuepoints = new IssuePointsResults(json_data);
				CloudManager cm = new CloudManager(activity, manager);
				 String email = issuepoints.getEmail();
				 String phoneNo = issuepoints.getPhoneNo();
				 String icPhoneCode = issuepoints.getPhoneCode();
				 String paymentAmount = issuepoints.getAmount();
				cm.getPlanManager();
				String planOption1EberID = MyPlan.getPlanOption1EberID(activity);
				AsyncIssuePoints ayncStoreItems = new AsyncIssuePoints(email, phoneNo,icPhoneCode,paymentAmount, "0", planOption1EberID, activity,this.order,this, "0");
				ayncStoreItems.execute();
				Log.d("POSTRedeemExe",ayncStoreItems.getStatus().toString());
				hasRedeemPrintStorage = false;
				}catch(JSONException ex){
					Log.d("POSTRedeemExc",ex.toString());
				}
				
			}
			
			if(hasRedeemPrintStorage)
				CheckOut.onClickPrintPaidBill(activity, isPrint, this.order, this);
			
		}else{
		CheckOut.onClickPrintPaidBill(activity, isPrint, this.order, this);
		}
	}

	/**
	 * Opens the calculator only when the focused field is tagged with a payment row, since the
	 * result is written into that row.
	 */
	public void onClickCalC(final Activity activity) {
		View currentFocusView  = activity.getCurrentFocus();
		if (currentFocusView instanceof EditText && currentFocusView.getTag() != null && currentFocusView.getTag() instanceof PaymentModeUI) {
			this.paymentCalculator = (PaymentModeUI)currentFocusView.getTag();
			onClickCalc(activity,getOrder(),this);
		}
	}
	
	/**
	 * Calculator dialog for the chosen row. The screen starts at the row's tender or, when that is
	 * 0, at the order total as a float. Results reach the row through "=", and OK only closes the
	 * dialog.
	 */
	private void onClickCalc(final Activity activity, final Order order, final Payment payment){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(activity.getString(R.string.dialog_calc_title));

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.custom_print_paid_dialog, null, false);

		dialogBuilder.setView(view);
		dialogBuilder.setCancelable(false);

		txtScreen = (EditText) view.findViewById(R.id.txtScreen);
		setNumericOnClickListener(view);
		setOperatorOnClickListener(view);


		try{
			// A row's tender value that does not parse falls back to a screen of "0".
			if (paymentCalculator.getTotalTenderValue() == 0) {
				txtScreen.setText(String.valueOf(payment.getTotalValue().floatValue()));
			} else {
				txtScreen.setText(String.valueOf(paymentCalculator.getTotalTenderValue()));
			}

		}catch (NumberFormatException nfe){
			txtScreen.setText("0");
			nfe.printStackTrace();
		}


		lastNumeric = true;

		dialogBuilder.setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		AlertDialog alertDialogBuilder = dialogBuilder.create();
		alertDialogBuilder.show();
	}

	/**
	 * An operator is appended only after a digit and not in the error state, and it starts a new
	 * number. The dot is accepted once per number. Clear empties the screen and resets all input
	 * state.
	 */
	private void setOperatorOnClickListener(View view) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lastNumeric && !stateError) {
					Button button = (Button) view;
					txtScreen.append(button.getText());
					lastNumeric = false;
					lastDot = false;
				}
			}
		};

		for (int id : operatorButtons){
			view.findViewById(id).setOnClickListener(listener);
		}

		view.findViewById(R.id.btnDot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (lastNumeric && !stateError && !lastDot) {
					txtScreen.append(".");
					lastNumeric = false;
					lastDot = true;
				}
			}
		});

		view.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				txtScreen.setText("");
				lastNumeric = false;
				stateError = false;
				lastDot = false;
			}
		});

		view.findViewById(R.id.btnEqual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onEqual();
			}
		});
	}

	/**
	 * A lone "0" on the screen is replaced by the first digit. After an error, the digit replaces
	 * the error text instead of being appended.
	 */
	private void setNumericOnClickListener(View view) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (txtScreen.getText().toString().compareTo("0") == 0){
					txtScreen.setText("");
				}
				Button button = (Button) view;
				if (stateError) {
					txtScreen.setText(button.getText());
					stateError = false;
				} else {
					txtScreen.append(button.getText());
				}
				lastNumeric = true;
			}
		};

		for (int id : numericButtons) {
			view.findViewById(id).setOnClickListener(listener);
		}
	}

	/**
	 * Evaluates the screen with exp4j, rounds to two places and sends the result to the chosen
	 * payment row. For example, "12.5*3" gives 37.5. lastDot is set so no second dot can be added
	 * to the result.
	 */
	private void onEqual() {
		if (lastNumeric && !stateError) {
			String txt = txtScreen.getText().toString();
			try {
				Expression expression = new ExpressionBuilder(txt).build();
				double result = expression.evaluate();

				result = DishManager.roundQty(result, 2);

				txtScreen.setText(Double.toString(result));
				lastDot = true;
				paymentCalculator.updateTotalTenderValue(result);

			} catch (ArithmeticException | IllegalArgumentException ex) {
				// Division by zero or a malformed expression shows the error text. The next digit
				// then replaces that text.
				txtScreen.setText(activity.getString(R.string.t_error));
				stateError = true;
				lastNumeric = false;
			}

		}
	}

	/**
	 * Counts payment rows in the container, not PaymentDetail entries; used to pick the single or
	 * multiple payment wording.
	 */
	public boolean hasMutiplePayment() {
		return llPaidMode.getChildCount() > 1;
	}
}
