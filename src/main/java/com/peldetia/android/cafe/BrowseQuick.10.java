/*
 * Runs the quick-order screen: updateView hides every panel and then shows only the ones for the
 * chosen ViewType, while the dialogs decide what happens to a paid, voided or refunded order and
 * how a dish with options is added. When a paid order is voided, dialogAskForReopenOrNewOrder
 * first starts refunds for each terminal payment and any Eber or Pineapple loyalty records, and
 * only then asks for a reopen reason through getReopenReason. The current order is held by
 * adpterOrderDetail, which both the void flow and selectDishOptions read and change. After a dish
 * is added, selectDishOptions calls updateView(ORDER) so the totals and the customer display
 * follow the new order. The fields vType, homeViewType, showBarcode and PAID_OFFSET carry the
 * screen state between calls.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.CRM.eber.activity.AsyncEberPointRefund;
import com.CRM.eber.activity.AsyncEberRedeemRefund;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.payment.T05.AsyncT05Check;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuedPointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemedResults;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles item clicks, tutorial callbacks and touches; the view fields below are shown or hidden
 * as a group by updateView.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements
		AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

	/**
	 * Gives the notifier, the login used for permission checks, and the customer display.
	 */
	DishManager manager;
	ListView listViewOrder;

	/**
	 * Holds the order being edited; getExistOrder returns null until an order exists, and the void
	 * flow reads it instead of the order passed into the dialog.
	 */
	public QuickOrderItemAdapter adpterOrderDetail;

	/**
	 * Rebuilt on every option pick in selectDishOptions, so it only ever holds the most recently
	 * chosen option text.
	 */
	StringBuilder dishComment;

	/**
	 * Kept after creation so the dialog can still be reached once addTutorialModifier runs.
	 */
	private AlertDialog mDialogDishModifier;

	boolean cancel;

	// <View Definition>
	GridView gridSimpleTable;

	RelativeLayout layoutOrderDetailEmpty;

	// for table phone only
	View paymentView;

	/**
	 * Looked up together with paymentView the first time TABLE is shown in mobile view, and hidden
	 * while the payment panel is visible.
	 */
	View itemView;

	/**
	 * Starts true; decides the empty-order hint in INTRO and whether TABLE swaps the item list for
	 * the payment panel.
	 */
	boolean mobileView = true;

	ListView listViewOrderDetail;

	RelativeLayout layoutPaidButton;

	/**
	 * Enabled for an order that can still be modified and disabled for a paid order that can be
	 * reopened.
	 */
	TextView tvTotal, tvChange;
	EditText evBarcode;
	View layoutTotal;
	/**
	 * May be null, so it is hidden only when the layout provides it.
	 */
	View viewSeperatorLine;

	/**
	 * Panels updateView can show; PAID, SAVED and TABLE also become homeViewType, and INTRO clears
	 * it.
	 */
	public enum ViewType {
		INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY;
	}

	/**
	 * The view currently shown; updateView reads the old value before replacing it.
	 */
	ViewType vType;

	boolean lockPaidOrder = false;

	ViewType homeViewType = null;

	boolean showBarcode = true;
	/**
	 * Reset to 0 only when PAID is entered from another view, so refreshing PAID while already on
	 * it keeps the offset.
	 */
	int PAID_OFFSET = 0;

	/**
	 * Hides every panel, then turns on only the ones the chosen view needs and refreshes them; any
	 * exception is logged under "QuickOrder" and never reaches the caller, which can leave the
	 * screen partly updated.
	 */
	public void updateView(ViewType vt) {
		try {
			DishManager.resetLastClick();
			lockPaidOrder = false;

			closeKeyboard();

			// Must run before vType is overwritten, or the comparison would always see the two as
			// equal and never reset the offset.
			if (vt == ViewType.PAID && vType != vt)
				PAID_OFFSET = 0;
			vType = vt;
			// Cleared on every call, so only the BARCODE case below leaves it true.
			showBarcode = false;

			layoutPaidButton
					.setBackgroundResource(R.drawable.big_button_background);
			// Everything starts hidden so that each case only has to show its own panels.
			layoutOrderDetailEmpty.setVisibility(View.GONE);
			gridSimpleTable.setVisibility(View.GONE);
			listViewOrder.setVisibility(View.GONE);
			listViewOrderDetail.setVisibility(View.GONE);

			layoutTotal.setVisibility(View.GONE);
			if (viewSeperatorLine != null)
				viewSeperatorLine.setVisibility(View.GONE);

			// Every view except ORDER, HISTORY included, sends this table-usage notice with a null
			// table.
			if (vType != ViewType.ORDER) {
				if (manager.getNoti() != null)
					manager.getNoti().notifyTableUsage(null, 6);
			}
			switch (vType) {
			case BARCODE:
				showBarcode = true;
				layoutOrderDetailEmpty.setVisibility(View.VISIBLE);
				// BARCODE shows the print prompt and disables the barcode layout; INTRO below
				// restores both.
				findViewById(R.id.textViewPrintBarcode).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_barcode).setEnabled(false);
				((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setText(R.string.text_print_barcode);
				update();
				break;
			case INTRO:
				homeViewType = null;

				layoutOrderDetailEmpty.setVisibility(View.VISIBLE);
				findViewById(R.id.textViewPrintBarcode).setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_barcode).setEnabled(true);

				// Mobile view gets the second empty-order hint; otherwise the hint is set but the
				// text view is hidden entirely.
				if (mobileView)
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setHint(R.string.text_empty_order_2);
				else {
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setHint(R.string.text_empty_order);
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
							.setVisibility(View.GONE);
				}
				update();
				break;
			case ORDER:
			case HISTORY:
				listViewOrderDetail.setVisibility(View.VISIBLE);
				layoutTotal.setVisibility(View.VISIBLE);
				// Null when no order exists yet; refreshStatus runs first so canReopen sees the
				// order's latest status.
				Order o = adpterOrderDetail.getExistOrder();
				if (o != null)
					o.refreshStatus();
				// Locks the order when it can be reopened: for example, a paid order with
				// canReopen true gives false here, so the change and total fields are disabled and
				// the totals come from that order.
				boolean allowModifyOrder = o == null || !o.canReopen();

				if (allowModifyOrder) {
					tvChange.setEnabled(true);
					evBarcode.setEnabled(true);
					tvTotal.setEnabled(true);
					updateTotal(null, true);
					updatePaymentStatus(true);
				} else {
					tvChange.setEnabled(false);
					tvTotal.setEnabled(false);
					updateTotal(o, true);
					updatePaymentStatus(false);
				}
				// Pushes the current order to the customer display every time ORDER or HISTORY is
				// shown.
				manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(),
						null);
				break;
			case PAID:
				homeViewType = ViewType.PAID;
				update();
				break;
			case SAVED:
				homeViewType = ViewType.SAVED;
				update();
				break;
			case TABLE:
				homeViewType = ViewType.TABLE;
				gridSimpleTable.setVisibility(View.VISIBLE);
				if (mobileView) {
					// Looked up only once; if the layout has no layoutPayment it stays null, the
					// lookup is tried again on the next TABLE visit and the swap is skipped.
					if (paymentView == null) {
						paymentView = findViewById(R.id.layoutPayment);
						itemView = findViewById(R.id.layoutItemList);
					}
					if (paymentView != null) {
						paymentView.setVisibility(View.VISIBLE);
						itemView.setVisibility(View.GONE);
					}
				}
				update();
				break;
			}
		} catch (Exception e) {
			Log.d("QuickOrder",
					"updateView has encountered " + e.getClass().getSimpleName()
					+ ":" + e.getMessage());
		}

	}

	/**
	 * Cancelled or refunded orders go straight to the new-order dialog. Otherwise showNewOrderOnly
	 * 0 adds Void and possibly Reopen; any other value leaves only New Order or SMS, and Back.
	 */
	public void dialogAskForReopenOrNewOrder(final Order o, int showNewOrderOnly) {
		if (o.isOrderCancel() || o.isRefund()) {
			dialogAskForNewOrder(o);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_paid_order);
		builder.setMessage(R.string.msg_paid_order);
		// For source "s" the text before the first comma of the table content is passed to
		// launchSMS; with limit 2, "abc,def,ghi" gives "abc". An empty result adds no button.
		if (o.getTable().getSource().compareTo("s") == 0) {
			final String sms = o.getTable().getContent().split(",", 2)[0];
			if (!TextUtils.isEmpty(sms)) {

				builder.setNeutralButton("SMS",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								launchSMS(sms, null);
							}
						});
			}
		} else {
			builder.setPositiveButton(R.string.button_new_order,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onClickNewOrder(null);
						}
					});
		}

		if (showNewOrderOnly == 0) {
			List<TerminalPaymentData> tds = o.getPaymentTerminal();
			// True when the first terminal payment refuses reopening; then only the Void branch
			// without Reopen is built, and Reopen also needs the reopen-edit-bill preference.
			boolean allowNotReopen = tds != null && tds.size() > 0
					&& !tds.get(0).canAllowReopen();
			if (!allowNotReopen && PrefManager.getReopenEditBill(getApplicationContext())) {
				builder.setNeutralButton(R.string.button_void,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// A null login skips the permission check.
								if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder())
								{
									showMessage(getString(R.string.msg_error_dont_have_permission_cancel_order));
								}
								else {
									Log.d("PAYMENT0",
											String.valueOf(o
													.getPaymentTerminal()));
									// Refunds each terminal payment in turn: "t05pay" entries
									// start AsyncT05Check with the custom order id and the total
									// as text, and other providers go through
									// PaymentActivity.refundPayment with the terminal found in
									// PaymentSetting and the transaction id. An exception stops
									// the remaining refunds and is logged.
									if (o.getPaymentTerminal() != null
											&& !o.getPaymentTerminal().isEmpty()) {

										try {
											List<TerminalPaymentData> tds = o
													.getPaymentTerminal();
											if (tds == null)
												return;
											for (TerminalPaymentData td : tds) {
												if (td.getProvider().compareTo(
														"t05pay") == 0) {
													try {

														String OrderID = td
																.getcustomOrderId();
														String TotalAmount = String
																.valueOf(o
																		.getTotalAmount());

														AsyncT05Check postTask = new AsyncT05Check(
																OrderID,
																TotalAmount);
														postTask.execute(0);
														Log.d("POSTT05TREFUND",
																postTask.toString());
													} catch (Exception e) {
														Log.d("POSTT05EXCEPTION",
																String.valueOf(e));
													}

												} else {
													String provider = PaymentSetting
															.getTerminal(
																	td.getProvider())
															.getPaymentTerminal();

													PaymentActivity
															.refundPayment(
																	BrowseQuick.this,
																	PaymentActivity.PAYMENT_REFUND_CODE_1,
																	provider,
																	o,
																	td.getTranId());
												}
											}
										} catch (Exception e) {
											DishManager
											.eventError(
													"QuickOrder",
													"postRefund has encountered " + e.getClass().getSimpleName()
													+ ": " + e.getMessage());
											Log.d("POSTT05ERROR",
													String.valueOf(e));
										}

									}
									// Read from the adapter rather than o, so the refunds below
									// apply to the order now shown.
									Order order = adpterOrderDetail
											.getExistOrder();
									Log.d("getMember()2",
											String.valueOf(order.getMember()));

									// For an Eber member, each redeemed entry with an
									// "issued_reward" object starts an AsyncEberRedeemRefund with
									// that reward's id, the plan's Eber id and the order; each
									// entry has its own try, so one bad entry does not stop the
									// rest.
									if (order.getMember() != null
											&& order.getMember() instanceof EberMember) {

										EberMember eberMember = (EberMember) order
												.getMember();
										CloudManager cm = DishManager
												.getInstance()
												.getCloudManager();

										if (eberMember.getResponseRedeemRewards() != null)
										{
											JSONArray arr = eberMember.getResponseRedeemRewards();
											for (int s=0; s < arr.length(); s++)
											{
												try
												{
													JSONObject jsonObject = arr.getJSONObject(s);
													if (jsonObject != null && jsonObject.has("issued_reward"))
													{
														JSONObject issued_reward = jsonObject.getJSONObject("issued_reward");
														RedeemedResults mRedeemedResults = new RedeemedResults(issued_reward);

														String redeemedPoints = mRedeemedResults.getId();
														cm.getPlanManager();
														String eber = MyPlan
																.getPlanOption1EberID(getActivity());
														Activity ac = getActivity();
														AsyncEberRedeemRefund postTask = new AsyncEberRedeemRefund(
																redeemedPoints, eber, ac,
																order);
														postTask.execute();
														DishManager.eventInfo("QuickOrder", postTask.getStatus().toString());
													}
												}
												catch (Exception e)
												{
													DishManager.eventError("QuickOrder", e.getMessage());
												}
											}

											// Runs once after the whole array is processed, when
											// redeemed rewards exist.
											dialogAskMemberRefundIssuePoints(eberMember,
													order);
										}



										// Issued points are stored as JSON text; the refund starts
										// only when that text is not empty.
										if (order.getIssuePoints() != null
												&& order.getIssuePoints().toString() != null
												&& !order.getIssuePoints().toString().isEmpty()) {
											Log.d("getIssuePoints()2", String.valueOf(order.getIssuePoints()));

											try {

												String issuedPointJSON = order
														.getIssuePoints()
														.toString();
												JSONObject jsonObject = null;
												// nextValue can return an array or a plain value; in
												// that case jsonObject stays null and is still
												// passed to IssuedPointsResults.
												Object json = new JSONTokener(
														issuedPointJSON)
														.nextValue();
												if (json instanceof JSONObject) {
													jsonObject = (JSONObject) json;
												}

												IssuedPointsResults mIssuedPointsResults = new IssuedPointsResults(
														jsonObject);
												Log.d("getIssuePoints()2",String.valueOf(mIssuedPointsResults.getTransactionId()));

												String transactionId = mIssuedPointsResults
														.getTransactionId();
												cm.getPlanManager();
												String eber = MyPlan
														.getPlanOption1EberID(getActivity());
												Activity ac = getActivity();
												AsyncEberPointRefund postIssuePoints = new AsyncEberPointRefund(
														transactionId, eber, ac,
														order);
												postIssuePoints.execute();
												Log.d("POSTIssuePointsExe2",
														postIssuePoints
																.getStatus()
																.toString());
											} catch (Exception e) {
												Log.d("POSTIssuePointsError2",
														String.valueOf(e));

											}

										}

									}

									// For a Pineapple member whose bill does not need closing, the
									// points dialog is shown and the method returns without asking
									// for a reopen reason.
									if (order.getMember() != null && order.getMember() instanceof PineappleMember)
									{

										PineappleMember pa = (PineappleMember) order.getMember();

										if (!pa.needClosedBill(manager, order))
										{

											dialogAskMemberRefundIssuePoints(pa, order);
											return;
										}
									}
									// false marks a void; the Reopen button passes true with the
									// original order.
									getReopenReason(false, order);
								}
							}
						});

				// Reopen is shown only when both the terminal and the preference allow it, and
				// needs canAccessReopen when a login is set.
				builder.setPositiveButton(R.string.button_reopen,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (manager.getLogin() != null && !manager.getLogin().canAccessReopen()) {
									showMessage(getString(R.string.msg_error_dont_have_permission_reopen_paid_order));

								} else
									getReopenReason(true, o);
							}
						});
			} else {
				// Same void flow as above, used when reopening is not offered.
				builder.setNeutralButton(R.string.button_void,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder())
								{
									showMessage(getString(R.string.msg_error_dont_have_permission_cancel_order));

								}
								else {

									if (o.getPaymentTerminal() != null
											&& !o.getPaymentTerminal().isEmpty()) {

										try {
											List<TerminalPaymentData> tds = o
													.getPaymentTerminal();
											// Re-read from the order because the try block has its
											// own copy of the payment list.
											if (tds == null)
												return;
											for (TerminalPaymentData td : tds) {
												if (td.getProvider()
														.compareTo("t05pay") == 0) {
													try {

														String OrderID = td
																.getcustomOrderId();
														String TotalAmount = String
																.valueOf(o
																		.getTotalAmount());

														AsyncT05Check postTask = new AsyncT05Check(
																OrderID,
																TotalAmount);
														postTask.execute(0);
														Log.d("POSTT05TREFUND",
																postTask.toString());
													} catch (Exception e) {
														Log.d("POSTT05EXCEPTION",
																String.valueOf(e));
													}

												} else {
													String provider = PaymentSetting
															.getTerminal(
																	td.getProvider())
															.getPaymentTerminal();

													PaymentActivity
															.refundPayment(
																	BrowseQuick.this,
																	PaymentActivity.PAYMENT_REFUND_CODE_1,
																	provider,
																	o,
																	td.getTranId());
												}
											}
										} catch (Exception e) {
											DishManager
											.eventError(
													"QuickOrder",
													"postRefund has encountered " + e.getClass().getSimpleName()
													+ ": " + e.getMessage());
											Log.d("POSTT05ERROR",
													String.valueOf(e));
										}

									}
									Order order = adpterOrderDetail
											.getExistOrder();

									if (order.getMember() != null
											&& order.getMember() instanceof EberMember) {

										EberMember eberMember = (EberMember) order
												.getMember();
										CloudManager cm = DishManager
												.getInstance()
												.getCloudManager();

										if (eberMember.getResponseRedeemRewards() != null) {
											JSONArray arr = eberMember.getResponseRedeemRewards();
											for (int s=0; s < arr.length(); s++)
											{
												try
												{
													JSONObject jsonObject = arr.getJSONObject(s);
													if (jsonObject != null && jsonObject.has("issued_reward"))
													{
														JSONObject issued_reward = jsonObject.getJSONObject("issued_reward");
														RedeemedResults mRedeemedResults = new RedeemedResults(issued_reward);

														String redeemedPoints = mRedeemedResults.getId();
														cm.getPlanManager();
														String eber = MyPlan
																.getPlanOption1EberID(getActivity());
														Activity ac = getActivity();
														AsyncEberRedeemRefund postTask = new AsyncEberRedeemRefund(
																redeemedPoints, eber, ac,
																order);
														postTask.execute();
														DishManager.eventInfo("QuickOrder", postTask.getStatus().toString());
													}
												}
												catch (Exception e)
												{
													DishManager.eventError("QuickOrder", e.getMessage());
												}
											}
											// Shown after the redeemed-reward refunds have been
											// started.
											dialogAskMemberRefundIssuePoints(eberMember,
													order);
										}

										if (order.getIssuePoints() != null
												&& order.getIssuePoints()
														.toString() != null
												&& !order.getIssuePoints()
														.toString().isEmpty()) {
											Log.d("getIssuePoints()1",
													String.valueOf(order
															.getIssuePoints()));

											try {

												String issuedPointJSON = order
														.getIssuePoints()
														.toString();
												JSONObject jsonObject = null;
												Object json = new JSONTokener(
														issuedPointJSON)
														.nextValue();
												if (json instanceof JSONObject) {
													jsonObject = (JSONObject) json;
												}

												IssuedPointsResults mIssuedPointsResults = new IssuedPointsResults(
														jsonObject);

												String transactionId = mIssuedPointsResults
														.getTransactionId();
												cm.getPlanManager();
												String eber = MyPlan
														.getPlanOption1EberID(getActivity());
												Activity ac = getActivity();
												AsyncEberPointRefund postIssuePoints = new AsyncEberPointRefund(
														transactionId, eber,
														ac, order);
												// Unlike the branch above, once the issued-point
												// refund is started the points dialog opens and the
												// method returns before any reopen reason is asked.
												postIssuePoints.execute();
												Log.d("POSTIssuePointsExe1",
														postIssuePoints
																.getStatus()
																.toString());

												dialogAskMemberRefundIssuePoints(
														eberMember, order);
												return;
											} catch (Exception e) {
												Log.d("POSTIssuePointsError1",
														String.valueOf(e));
											}

										}

										// This Pineapple check sits inside the Eber branch, so it
										// is reached only after the Eber steps above.
										if (order.getMember() != null && order.getMember() instanceof PineappleMember)
										{

											PineappleMember pa = (PineappleMember) order.getMember();

											if (!pa.needClosedBill(manager, order))
											{

												dialogAskMemberRefundIssuePoints(pa, order);
												return;
											}
										}


									}
									// Reached when no early return fired, whether or not any
									// refund was started.
									getReopenReason(false, order);
								}
							}
						});

			}
		}
		// Back only closes the dialog; refunds started by other buttons are not affected.
		builder.setNegativeButton(R.string.button_back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Offered for cancelled or refunded orders, which can't be reopened: the title says void or
	 * refund, and the only choices are a new order or Back.
	 */
	public void dialogAskForNewOrder(Order o) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (o.isVoid())
			builder.setTitle(R.string.title_cancel_order);
		else
			builder.setTitle(R.string.title_refund_order);

		builder.setMessage(R.string.msg_cancel_refund_order);

		builder.setPositiveButton(R.string.button_new_order,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onClickNewOrder(null);
					}
				});
		builder.setNegativeButton(R.string.button_back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		builder.create().show();
	}

	/**
	 * Lists the dish's options; picking one or pressing OK either opens the set menu or adds the
	 * dish to the current order and switches to ORDER, while Edit opens free-text entry.
	 */
	private void selectDishOptions(final PriceDish pd,
			final String[] dishOptions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(pd.getDish().getName())

		.setItems(dishOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh builder per pick, so an earlier choice never carries over.
				dishComment = new StringBuilder();
				dishComment.append(dishOptions[which]);

				// When the first usage returned by getUsages(2, true) has type 1, the dish goes
				// through createSetMenu instead of being added directly, and the chosen option
				// remains only in dishComment.
				List<Usage> uses = pd
						.getIndicatedPrice()
						.getUsages(2, true);
				if (uses != null && !uses.isEmpty()
						&& uses.get(0).getType() == 1) {

					createSetMenu(pd);
					return;
				}
				// Adds the dish with the chosen option as its text; the list is then refreshed and
				// ORDER updates totals and the customer display.
				adpterOrderDetail.update(pd, dishOptions[which]);

				adpterOrderDetail.notifyDataSetChanged();
				updateView(ViewType.ORDER);

			}
		});

		builder.setNeutralButton(R.string.button_edit_option,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens free-text option entry starting from an empty string.
						inputOptionDialog(pd,"");
					}

				});

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

						List<Usage> uses = pd
								.getIndicatedPrice()
								.getUsages(2, true);
						if (uses != null && !uses.isEmpty()
								&& uses.get(0).getType() == 1) {

							createSetMenu(pd);
							return;
						}
						// OK adds the dish with no option text, after the same set-menu check as a
						// list pick.
						adpterOrderDetail.update(pd, "");

						adpterOrderDetail.notifyDataSetChanged();
						updateView(ViewType.ORDER);

					}
				});

		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setCancelable(true);
		// Created and shown before addTutorialModifier runs, so the tutorial opens over a dialog
		// that is already visible.
		mDialogDishModifier = builder.create();
		mDialogDishModifier.show();
		addTutorialModifier();
	}

}
