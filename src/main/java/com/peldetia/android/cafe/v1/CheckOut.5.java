/*
 * Static checkout helpers that take a cashier from "paid" to a settled order. onClickPaidBill is
 * the main entry: it drops repeated taps, refuses an outdated order, collects a required payment
 * note, and hands the payment to an external terminal through PaymentActivity when one is set up.
 * Otherwise it may show a confirmation dialog whose HTML text comes from getMessage through
 * getPayment. Every path ends in onPaidBill (password, cash drawer, member points, then onPayed)
 * or in onPrintPayed and printReceipt (order status 7 while printing). When the order still has
 * new dishes, checkOutAndNext runs first and the rest continues only from its success callback.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.AdapterView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberClosedBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberRefundBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.AbstractPayment;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMessage;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.util.List;

public class CheckOut extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver,
		ActionMode.Callback, TutorialView.TutorialListener, InterfaceBookmarkDialog {

	/**
	 * Sends the whole collected amount to the payment setting's terminal under return code 6. An
	 * outdated order gets an error dialog and an order with new dishes gets only a toast. Any
	 * exception is logged under "PaymentManager" and not rethrown.
	 */
	public static void onClickPaymentTerminal(final Activity activity, final Order order,
			PaymentSetting paymentSetting) {

		try {

			if (order.isOutdated()) {
				AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed,
						R.string.error_order_has_changed);
				return;
			}

			DishManager.logEvent("onClickPaymentTerminal");
			if (!order.hasNewDish()) {
				// The reset comes before getCollectedAmount so that the amount is read from the
				// reset payment state.
				order.resetPayment();
				double actualPayable = order.getCollectedAmount(true);
				PaymentActivity.makePayment(activity, PaymentActivity.PAYMENT_RETURN_CODE_6,
						paymentSetting.getPaymentTerminal(), order, paymentSetting.getName(false), actualPayable);

			} else {
				AlertUtils.showToast(activity, R.string.error_print_preview);
			}
		} catch (Exception e) {
			DishManager.eventError("PaymentManager", "onClickPaymentTerminal has encountered " + e.getClass().toString()
					+ ": " + e.getMessage());
		}
	}

	/**
	 * Builds the HTML payment summary and returns it with the change and overpay amounts; the
	 * caller turns the HTML into text with Html.fromHtml. With a null paymentMode both running
	 * totals stay 0, so a positive actual total always ends in Short. For example, an actual total
	 * of 30 gives change -30.
	 */
	public static PaymentMessage getMessage(DishManager dishManager, double total, double table_actual_total,
			PaymentMode paymentMode) {

		PaymentMessage paymentMessage = new PaymentMessage();
		DecimalFormat priceFormat = DishManager.getInstance().getCurrencyFormat(false);

		StringBuilder msg = new StringBuilder();

		// This is an exact double comparison. The plain Total line is added only when it differs
		// from the payable amount; otherwise only the Payable heading is shown.
		if (total != table_actual_total) {
			msg.append("Total: " + dishManager.formatPrice(total, true));
			msg.append("<br><h1>Payable: " + dishManager.formatPrice(table_actual_total, true) + "</h1>");
		} else {
			msg.append("<h1>Payable: " + dishManager.formatPrice(total, true) + "</h1>");
		}

		double totalPayable = 0;
		double totalTender = 0;
		StringBuilder payments = new StringBuilder();

		if (paymentMode != null) {
			List<PaymentDetail> pList = paymentMode.getList();
			payments.append("Payment Type: ");
			payments.append("<br>=====================");

			double total_payable = 0;
			double total_tender = 0;

			for (int i = 0; i < pList.size(); i++) {
				PaymentDetail pMode = pList.get(i);
				String paymentName = pMode.getType().get();
				double payable = pMode.getAmount();
				double tender = pMode.getAmountTender(false);
				// Each detail after the first gets an extra break, so detail blocks are separated
				// by a blank line.
				if (i > 0)
					payments.append("<br>");

				payments.append("<br>");
				// A zero tender lists only the payable amount, with no change line.
				if (tender == 0) {
					payments.append("+ " + paymentName);
					payments.append("<br>- Payable: " + dishManager.formatPrice(payable, false));
				} else {
					// A tender below the payable gives a negative diff. That block is wrapped in
					// red and labelled Change (ERROR) instead of Change.
					double diff = tender - payable;
					if (diff >= 0) {
						payments.append("+ " + paymentName);
						payments.append("<br>- Tender: " + dishManager.formatPrice(tender, false));
						payments.append("<br>- Payable: " + dishManager.formatPrice(payable, false));
						payments.append("<br>- Change: " + dishManager.formatPrice(diff, false));
					} else {
						payments.append("<font color='#F16B6C'>");
						payments.append("+ " + paymentName);
						payments.append("<br>- Tender: " + dishManager.formatPrice(tender, false));
						payments.append("<br>- Payable: " + dishManager.formatPrice(payable, false));
						payments.append("<br>- Change (ERROR): " + dishManager.formatPrice(diff, false));
						payments.append("</font>");
					}
				}

				// The raw amounts are summed here and rounded with the currency format only after
				// the loop.
				total_payable += payable;
				total_tender += tender;
			}
			payments.append("<br>=====================");
			totalPayable = dishManager.getPriceFormatted(priceFormat, total_payable);
			totalTender = dishManager.getPriceFormatted(priceFormat, total_tender);

			// Totals are listed only for split payments, meaning more than one detail. A total
			// payable of zero or less is shown in red.
			if (pList.size() > 1) {
				if (totalTender > 0)
					payments.append("<br>Total Tender: " + dishManager.formatPrice(totalTender, true));

				if (totalPayable > 0)
					payments.append("<br>Total Payable: " + dishManager.formatPrice(totalPayable, true));
				else
					payments.append("<br>Total Payable:  <font color='#F16B6C'>"
							+ dishManager.formatPrice(totalPayable, true) + "</font>");
			}

			msg.append(payments);

		}

		double over = 0;
		double change = 0;

		// Overpay happens when the payments add up to more than the actual total. For example, 60
		// against 50 gives an Over of 10, and change stays 0. At most one of over and change can
		// be non-zero.
		if (totalPayable > table_actual_total) {
			over = dishManager.getPriceFormatted(priceFormat, totalPayable - table_actual_total);
			msg.append("<h1><font color='#775BA7'>Over: " + dishManager.formatPrice(over, true) + "</font></h1>");
		} else {
			// Trace for an actual total of 50 with one detail of payable 50 and tender 60: change
			// starts at 50 - 50 = 0. It is not negative and the tender of 60 is above 50, so
			// change becomes 60 - 50 = 10 and is shown as Change. A negative start, such as
			// payable 40, keeps -10 and is shown as Short.
			change = totalPayable - table_actual_total;
			if (change >= 0 && totalTender > totalPayable)
				change = totalTender - totalPayable;
			change = dishManager.getPriceFormatted(priceFormat, change);
			if (change >= 0)
				msg.append("<h1>Change: <font color='#5DC4BF'>" + dishManager.formatPrice(change, true)
						+ "</font></h1>");
			else
				msg.append("<h1><font color='#F16B6C'>Short: " + dishManager.formatPrice(change, true)
						+ "</font></h1>");
		}

		paymentMessage.setMessage(msg.toString());
		paymentMessage.setChange(change);
		paymentMessage.setOverPay(over);

		return paymentMessage;
	}

	/**
	 * Returns a dialog builder that holds only the formatted message; the caller adds the title
	 * and buttons. It returns null when the message text is empty.
	 */
	public static AlertDialog.Builder getPayment(final Activity activity, final DishManager dishManager,
			final AbstractPayment paybill) {

		PaymentMessage paymentMessage = getMessage(dishManager, paybill.getTotalValue(), paybill.getActualTotal(),
				paybill.getPaidMode());
		if (!TextUtils.isEmpty(paymentMessage.getMessage())) {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(Html.fromHtml(paymentMessage.getMessage()));
			return adb;
		} else {
			return null;
		}
	}

	/**
	 * The Exact action settles the bill as tendered. Payment instances have spilt called on them
	 * before the paid or print step. When there are new dishes, spilt runs only after
	 * checkOutAndNext succeeds, and a failure only shows a toast.
	 */
	static void onClickExact(final Activity activity, final boolean exitOnPaid, final DishManager dishManager,
			final Order order, final AbstractPayment paybill, final boolean print) {

		if (order.hasNewDish()) {
			checkOutAndNext(activity, dishManager, order, new OnCompleteListener() {

				@Override
				public void notifySuccess() {

					if (paybill != null && paybill instanceof Payment) {
						((Payment) paybill).spilt();
					}

					if (print) {
						onPrintPayed(activity, dishManager, exitOnPaid, order, paybill);
					} else {
						onPaidBill(activity, exitOnPaid, order, paybill);
					}
				}

				@Override
				public void notifyFailure() {
					showToast(activity, activity.getString(R.string.msg_checkout_has_failed));
				}
			});
		} else {
			if (paybill != null && paybill instanceof Payment) {
				((Payment) paybill).spilt();
			}

			if (print) {
				onPrintPayed(activity, dishManager, exitOnPaid, order, paybill);
			} else {
				onPaidBill(activity, exitOnPaid, order, paybill);
			}
		}

	}

	/**
	 * Shows the confirmation dialog when the preference asks for it, when there is not exactly one
	 * payment detail, or when any tender was entered. It returns true in that case. Otherwise it
	 * goes straight to onClickExact and returns false.
	 */
	static boolean showPaidConfirmDialog(final Activity activity, final boolean exitOnPaid,
			final DishManager dishManager, final Order order, final AbstractPayment paybill, final boolean print) {

		if (PrefManager.getOrderStationShowConfirmationPaid(activity) || paybill.getPaidMode().getList().size() != 1
				|| paybill.getPaidMode().hasTender()) {
			AlertDialog.Builder adb = getPayment(activity, dishManager, paybill);
			adb.setNeutralButton(R.string.keyboard_exact, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onClickExact(activity, exitOnPaid, dishManager, order, paybill, print);
				}
			});

			// OK is offered only when the change is not negative. For a short payment the dialog
			// has just Exact and Back, and Back only closes the dialog.
			if (paybill.getChangeValue() >= 0) {
				adb.setTitle(R.string.dialog_title_payment_change);
				adb.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unlike Exact, OK never calls spilt. It still runs checkOutAndNext first
						// when there are new dishes.
						if (order.hasNewDish()) {
							checkOutAndNext(activity, dishManager, order, new OnCompleteListener() {

								@Override
								public void notifySuccess() {
									if (print) {
										onPrintPayed(activity, dishManager, exitOnPaid, order, paybill);
									} else {
										onPaidBill(activity, exitOnPaid, order, paybill);
									}
								}

								@Override
								public void notifyFailure() {
									showToast(activity, activity.getString(R.string.msg_checkout_has_failed));
								}
							});
						} else if (print) {
							onPrintPayed(activity, dishManager, exitOnPaid, order, paybill);
						} else {
							onPaidBill(activity, exitOnPaid, order, paybill);
						}
					}
				});
			} else {
				adb.setTitle(R.string.dialog_title_payment_short);
			}

			adb.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}).show();
			return true;
		} else {
			onClickExact(activity, exitOnPaid, dishManager, order, paybill, print);
			return false;
		}
	}

	public static void onClickPaidBill(final Activity activity, final boolean exitOnPaid, final Order order,
			final Payment paybill) {

		// When DishManager.lastClick reports true, the tap is ignored with no message.
		if (DishManager.lastClick(activity)) {
			return;
		}

		if (order.isOutdated()) {
			AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed,
					R.string.error_order_has_changed);
			return;
		}

		final DishManager dishManager = DishManager.getInstance();

		// The note prompt appears only while the order has no special note. A string result is
		// stored on the order and on paybill, and then this method runs again. That second pass
		// gets past this check because the note is now set. A non-string result shows a toast and
		// stops the flow, and cancelling does nothing.
		if (TextUtils.isEmpty(order.getSpecialNote())) {
			PaymentSetting paySetting = order.getPaidMode().getDefaultPaymentSetting();
			if (order.getPaidMode().mustPaymentNote()) {
				AlertUtils.showPaymenNote(activity, order, paySetting, new OnCompleteListenerWithValue() {

					@Override
					public void notifySuccess(Object data) {
						if (data instanceof String) {
							order.setSpecialNote((String) data, false);
							if (paybill != null) {
								paybill.setSpecialNote((String) data);
								paybill.refresh(true, true);
							}

							onClickPaidBill(activity, exitOnPaid, order, paybill);
						} else {
							showToast(activity, activity.getString(R.string.error_payment_note_is_required));
						}
					}

					@Override
					public void notifyFailure(Object data) {

					}
				});

				return;
			}
		}

		// When the fulfilled payment detail's setting names a terminal, the payment goes to
		// PaymentActivity. Return code 2 is used when exitOnPaid is true, and 1 otherwise.
		PaymentDetail paymentDetail = order.fullFillPayment();
		if (paymentDetail != null) {
			String terminal = paymentDetail.getType().getPaymentSetting().getPaymentTerminal();
			if (!TextUtils.isEmpty(terminal)) {
				String paymentName = paymentDetail.getType().toString();
				double paymentAmount = paymentDetail.getAmount();
				// A zero amount means the full collected amount. A negative amount means the
				// printed total minus what is already collected; for example, 80 - 30 = 50. A
				// result of zero or less stops with a toast.
				if (paymentAmount == 0) {
					paymentAmount = order.getCollectedAmount(true);
				} else if (paymentAmount < 0) {
					paymentAmount = order.getPrintedActualTotal() - order.getCollectedAmount(true);
					if (paymentAmount <= 0) {
						showToast(activity, "Invalid payable amount ("
								+ dishManager.formatPrice(paymentAmount, true) + ") for Payment Type " + paymentName);
						return;
					}

				}

				// When makePayment returns false, the flow falls through to the local settlement
				// below.
				if (PaymentActivity.makePayment(
						activity,
						exitOnPaid ? PaymentActivity.PAYMENT_RETURN_CODE_2 : PaymentActivity.PAYMENT_RETURN_CODE_1,
						terminal, order, paymentName, paymentAmount)) {
					return;
				}
			}
		}

		// The dialog is forced when the preference is on or the change is negative. Otherwise the
		// bill goes straight to onPaidBill.
		if (PrefManager.getOrderStationShowConfirmationPaid(activity) || paybill.getChangeValue() < 0) {
			showPaidConfirmDialog(activity, exitOnPaid, dishManager, order, paybill, false);
		} else {
			if (order.hasNewDish()) {
				checkOutAndNext(activity, dishManager, order, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						onPaidBill(activity, exitOnPaid, order, paybill);
					}

					@Override
					public void notifyFailure() {
						showToast(activity, activity.getString(R.string.msg_checkout_has_failed));
					}
				});
			} else {
				onPaidBill(activity, exitOnPaid, order, paybill);
			}
		}

	}

	/**
	 * The points figure shown is the paid amount for an EberMember and the member issue-points
	 * amount for any other member. Confirming runs AsyncTaskMemberClosedBill, and the flow
	 * continues only if it succeeds. Declining continues without updating the member. A copies
	 * value of 0 leads to onPayed, and any other value reprints through printReceipt with the same
	 * copy count.
	 */
	static void dialogAskMemberIssuePoints(final Activity activity, final DishManager dishManager,
			final AbstractJSONMember member, final boolean exitOnPaid, final Order order,
			final AbstractPayment paybill, final int copies) {

		String point = order.getMember() instanceof EberMember ? dishManager.formatPrice(
				order.getPaidMode().getPaidAmount(true), false) : dishManager.formatPrice(
				order.getMemberIssuePointsAmount(), false);
		AlertUtils.showConfirmationDialog(activity, activity.getString(R.string.title_member_rewards_confirmation),
				activity.getString(R.string.msg_member_rewards_confirmation, member.getMemberInfo(), point),
				new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						TaskHelper.execute(
								activity,
								new AsyncTaskMemberClosedBill(activity, member, dishManager, order,
										new OnCompleteListener() {
											@Override
											public void notifySuccess() {
												if (copies == 0) {
													onPayed(activity, dishManager, order, paybill, exitOnPaid);
												} else {
													printReceipt(activity, dishManager, exitOnPaid, order, paybill,
															copies);
												}
											}

											@Override
											public void notifyFailure() {
												AlertUtils.showDialogMsg(activity, R.string.title_error_update_member,
														R.string.msg_error_update_member);
											}
										}, false), "");
					}

					@Override
					public void notifyFailure() {
						if (copies == 0) {
							onPayed(activity, dishManager, order, paybill, exitOnPaid);
						} else {
							printReceipt(activity, dishManager, exitOnPaid, order, paybill, copies);
						}
					}
				});
	}

	/**
	 * Runs the member refund task straight away, with no confirmation step. Success continues to
	 * getReopenReason(false), and failure shows the member update error.
	 */
	void dialogAskMemberRefundIssuePoints(final Activity activity, final DishManager dishManager,
			final AbstractJSONMember member, final Order order) {
		TaskHelper.execute(
				activity,
				new AsyncTaskMemberRefundBill(activity, member, dishManager, order, new OnCompleteListener() {
					@Override
					public void notifySuccess() {
						getReopenReason(false);
					}

					@Override
					public void notifyFailure() {
						AlertUtils.showDialogMsg(activity, R.string.title_error_update_member,
								R.string.msg_error_update_member);
					}
				}, false), "");
	}

	/**
	 * Returns true as soon as any payment detail's setting has a non-zero drawer value. Null
	 * details and null settings are skipped. Any exception is logged and the method returns false.
	 */
	static boolean isOpenDrawerPaidType(AbstractPayment paybill) {

		try {

			List<PaymentDetail> pList = paybill.getPaidMode().getList();
			for (int i = 0; i < pList.size(); i++) {
				PaymentDetail pMode = pList.get(i);
				if (pMode != null) {
					PaymentSetting ps = pMode.getType().getPaymentSetting();
					if (ps != null && ps.getDrawer() != 0) {
						return true;
					}
				}
			}

		} catch (Exception e) {
			DishManager.eventError("PaymentManager",
					"isOpenDrawerPaidType has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
		}

		return false;
	}

	/**
	 * Settling needs the password dialog at the NORMAL_CASHIER level, and a refusal shows a
	 * no-permission toast. If DishManager.getInstance() returns null, nothing happens at all.
	 */
	public static void onPaidBill(final Activity activity, final boolean exitOnPaid, final Order order,
			final AbstractPayment paybill) {

		DishManager dishManager = DishManager.getInstance();
		if (dishManager != null) {
			dishManager.getUI().createPasswordDialog(activity, true, UserLogin.Level.NORMAL_CASHIER,
					new OnCompleteListener() {

						@Override
						public void notifySuccess() {

							if (isOpenDrawerPaidType(paybill)) {
								new AsyncTaskOpenDrawer(activity, 1).autoOpen(false);
							}

							// A member that needs a closed bill goes through the points dialog
							// with copies 0, so it ends in onPayed and nothing is printed.
							if (order.getMember() != null && order.getMember() instanceof AbstractJSONMember) {
								AbstractJSONMember jsonMember = (AbstractJSONMember) order.getMember();
								if (jsonMember.needClosedBill(dishManager, order)) {
									dialogAskMemberIssuePoints(activity, dishManager, jsonMember, exitOnPaid, order,
											paybill, 0);
								} else {
									onPayed(activity, dishManager, order, paybill, exitOnPaid); // Normal
								}
							} else {
								onPayed(activity, dishManager, order, paybill, exitOnPaid); // Normal
							}
						}

						@Override
						public void notifyFailure() {
							showToast(activity, activity.getString(R.string.msg_no_permission_payment));
						}
					});
		}
	}

	static void printReceipt(final Activity activity, final DishManager dishManager, final boolean exitOnPaid,
			final Order order, final AbstractPayment paybill, int copies) {

		// Whether the drawer opens here depends on isCashPayment. This is not the per-setting
		// drawer check that onPaidBill uses.
		boolean openDrawer = paybill.getPaidMode().isCashPayment();

		if (paybill != null) {
			updateOrderStatus(activity, DishManager.getInstance(), order, paybill, -1, "NOT_SAVE", false);
		}

		// Status 6 and below: the order is not closed yet
		if (order.getStatus() <= 6) {
			// When the member still needs a closed bill, printing is handed to
			// dialogAskMemberIssuePoints. That dialog calls printReceipt again with the same
			// copies afterwards.
			if (order.getMember() != null && order.getMember() instanceof AbstractJSONMember) {
				AbstractJSONMember jsonMember = (AbstractJSONMember) order.getMember();
				if (jsonMember.needClosedBill(dishManager, order)) {
					dialogAskMemberIssuePoints(activity, dishManager, jsonMember, exitOnPaid, order, paybill, copies);
					return;
				}
			}

			// The next status of 7 is set before printing. Either printer outcome resets it to -1,
			// and only a successful print continues to onPayed.
			order.setNextStatus(7);
		}

		new AsyncTaskPrinter2(activity, activity, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				order.setNextStatus(-1);
				onPayed(activity, dishManager, order, paybill, exitOnPaid);
			}

			@Override
			public void notifyFailure() {
				order.setNextStatus(-1);
			}
		}, false, order, openDrawer, true, copies).autoPrint(activity.getString(R.string.msg_printer_billing_not_setup));
	}

	/**
	 * The number of copies comes from preferences. When a non-admin user is limited by
	 * PrintBillCopyAllow being 1, the print bill count is reset to 0 before printing. A copy count
	 * of zero or less opens the manual printing dialog.
	 */
	public static void onPrintPayed(final Activity activity, final DishManager dishManager, final boolean exitOnPaid,
			final Order order, final AbstractPayment paybill) {

		int copies = PrefManager.getPrintingCopy(activity);
		if (copies > 0) {
			if (!dishManager.isUserAdmin() && PrefManager.getPrintBillCopyAllow(activity) == 1) {
				order.setPrintBillCount(0);
			}
			printReceipt(activity, dishManager, exitOnPaid, order, paybill, copies);
		} else {
			showManuallyPrintingDialog(activity, dishManager, exitOnPaid, order, paybill, null);
		}
	}
}
