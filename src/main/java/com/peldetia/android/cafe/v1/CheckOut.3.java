/*
 * Runs the checkout screen for the one order held in the order field. It prints, returns to dish
 * browsing, saves or discards changes on exit, and reopens or voids a paid order. Most actions
 * first pass the checkCanSave and DishManager.lastClick guards, then work through the manager and
 * the static adapter, which holds the payment state and the existing order. Leaving the screen
 * always ends with notifyTableUsage(order, 0), stopping any adapter payment, then finish.
 * Reopening or voiding picks a dialog from the order's age, its first terminal payment and a
 * preference, refunds terminal payments and loyalty rewards, then asks for a reason and restarts
 * the screen through refresh.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import com.CRM.eber.activity.AsyncEberPointRefund;
import com.CRM.eber.activity.AsyncEberRedeemRefund;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.payment.T05.AsyncT05Check;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuedPointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemedResults;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckOut extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver, ActionMode.Callback, TutorialView.TutorialListener, InterfaceBookmarkDialog {

	/**
	 * Static, so every CheckOut instance shares this one reference, including the new instance
	 * that refresh starts. hasChanged, onClickSaveBill and the void handlers call it without a
	 * null check.
	 */
	public static CheckOutItemAdapter adapter;

	DishManager manager = null;
	Order order = null;
	boolean notifyTableUsage = false;
	CustomKeyboard mCustomKeyboard = null;
	BookmarkManager bookmarkManager = null;
	ImageView vBookmark = null;

	ScrollView scrollView;

	@Override
	public void setBookmarkManager(BookmarkManager bookmarkManager) {
		this.bookmarkManager = bookmarkManager;
	}

	@Override
	public BookmarkManager getBookmarkManager() {
		// Gives back the manager only while its dialog is set. Otherwise it returns null, so
		// callers treat a bookmark manager with no dialog as absent.
		if (this.bookmarkManager != null && this.bookmarkManager.dialog != null) {
			return this.bookmarkManager;
		}
		return null;
	}

	@Override
	public void setBookmark(Activity parent) {
		// Passes vBookmark as the icon view to update. onClickStar runs the same call with a null
		// view.
		BookmarkManager.setIcon(parent, manager, vBookmark, order, this, null);
	}

	@Override
	public void refreshBookmark() {
		setupTitleIcon();
	}

	public void onClickStar(View view) {
		BookmarkManager.setIcon(this, manager, null, order, this, null);
	}

	public void onClickPrintCancel(View view) {
		// Prints only the cancelled details. When there are none, or the list is null, it shows a
		// message and starts no printer task.
		List<OrderDetail> list = order.getListCancelOrders();
		if (list != null && !list.isEmpty()) {
			new AsyncTaskPrinter2(this, this, null, false, list, 1, order).autoPrint(getString(R.string.msg_printer_order_not_setup));
		} else {
			showMessage(getString(R.string.msg_no_cancel_order_for_print));
		}
	}

	public void onClickRePrint(View view) {
		OrderProgressStation.getInstance().printOrder(this, order.getAll(true), null, order);
	}

	public void onClickPrint(View view) {
		// Yes prints the cancelled items and No reprints the whole order from order.getAll(true).
		// There is no cancel button, so closing the dialog prints nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_select_reprint);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickPrintCancel(null);
			}
		});
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickRePrint(null);
			}
		});
		builder.show();
	}

	public void onClickAdd(View view) {
		// Stops if saving is not allowed or the user may not take orders, and in both cases the
		// screen stays open.
		if (!checkCanSave()) {
			return;
		}
		if (!manager.isUserTakingOrder()) {
			AlertUtils.showToast(this, R.string.error_no_permission_take_order);
			return;
		}
		// For any status other than 7 it clears the payment and the empty details, then opens
		// BrowseDish at step 2 with table changes locked. At status 7 the method only closes this
		// screen.
		if (order.getStatus() != 7) {
			order.resetPayment();
			order.removeEmptyOrder();
			Intent bd = new Intent(this, BrowseDish.class);
			bd.putExtra("step_key", 2);
			bd.putExtra("LOCK_CHANGE_TABLE", true);
			startActivity(bd);
		}
		finish();
	}

	public boolean hasChanged() {
		// True when the order is dirty, the adapter's payment has changed, or the member was
		// updated. Any one of these makes onClickExit ask the user or save.
		return order.getDirty() || (adapter.getPayment() != null && adapter.getPayment().hasChanged()) || order.hasMemberUpdated();
	}

	public void onClickExit(View view) {
		// Drops a repeated tap. A tap always asks before saving and never forces a save.
		if (DishManager.lastClick(this)) {
			return;
		}
		onClickExit(false);
	}
	private void onClickExit(boolean forceSave) {

		if (manager != null) {
			// Runs on every exit while the hold-fire setting is above 0 and the status is below 7,
			// before the change check and whether or not anything changed.
			if (PrefManager.getHoldFire(this) > 0) {
				if (order.getStatus() < 7) {
					order.autoSaveFire(manager);
				}
			}
			if (hasChanged()) {
				// setReadyToExit runs before checkCanSave. If saving is not allowed, the method
				// returns and the screen stays open with the table still in use.
				setReadyToExit();
				if (!checkCanSave()) {
					return;
				}
				// A forced save returns right after saveOrder. This method does not release the
				// table or call finish on this path.
				if (forceSave) {
					saveOrder(order);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialog_title_checkout_exit_confirmation))
						.setMessage(getString(R.string.msg_checkout_exit_confirmation)).setCancelable(true)
						.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Checks checkCanSave again when Save is clicked, not only when
								// the dialog opened. Cancel does nothing and leaves the screen
								// open.
								if (checkCanSave())
									saveOrder(order);
							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setNeutralButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ignore drops the changes. It releases the table, stops the
								// payment and closes without saving.
								manager.getNoti().notifyTableUsage(order, 0);
								if (adapter != null && adapter.getPayment() != null) {
									adapter.getPayment().stop();
								}
								finish();
							}
						});
				builder.show();
				return;
			} else if (order.getPrintDirty()) {
				onClickSaveBill(true);
			}

		}
		// Common exit: releases the table with usage 0, stops any running payment, then closes the
		// screen.
		manager.getNoti().notifyTableUsage(order, 0);
		if (adapter != null && adapter.getPayment() != null) {
			adapter.getPayment().stop();
		}
		finish();
	}

	public boolean onClickSaveBill(boolean setFlag) {
		// Returns true only when the guard passes and the adapter has a payment. Otherwise nothing
		// is saved. It passes -1 and "NOT_SAVE" to updateOrderStatus together with setFlag.
		if (!checkCanSave()) {
			return false;
		}
		if (adapter.getPayment() != null) {
			DishManager.logEvent("onClickSavedBill");
			CheckOut.updateOrderStatus(this, manager, order, adapter.getPayment(), -1, "NOT_SAVE", setFlag);
			return true;
		}
		return false;
	}
	public int scrollToEnd() {
		// Scrolls to the top-left origin (0, 0). It always returns 0 and does nothing when
		// scrollView is null.
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
		return 0;
	}
	public void onClickBilled(boolean autoPay) {
		// Only moves focus to the custom keyboard, and only when autoPay is true and manager is
		// set. A false value does nothing.
		if (manager != null && autoPay) {
			mCustomKeyboard.setFocus();
		}
	}

	public void onClickBilled(View view) {
		// The save guard runs before the lastClick check, and the click then always asks for
		// autoPay.
		if (!checkCanSave()) {
			return;
		}
		if (DishManager.lastClick(this)) {
			return;
		}
		onClickBilled(true);
	}

	private static void refresh(Activity parent, DishManager manager, Order order) {
		// Releases the table, sets RESULT_OK and finishes this instance, then reloads the order
		// and makes it current before starting a new CheckOut. Assigning to order only changes
		// this parameter, so the reloaded order reaches the new screen through setCurOrder.
		manager.getNoti().notifyTableUsage(order, 0);
		parent.setResult(RESULT_OK);
		parent.finish();
		order = manager.refreshOrder(order);
		manager.setCurOrder(order);
		parent.startActivity(new Intent(parent, CheckOut.class));
	}
	private void reopenOrder(boolean reopenOrder, String reason) {
		// The order of steps is fixed: reopen the order with the reason, save it with the false
		// flag, update membership orders, then restart the screen.
		order.reopen(this, reopenOrder, reason);
		manager.saveOrder(order, false);
		updateMembershipOrders(order, true);
		refresh(this, manager, order);
	}
	public void getReopenReason(final boolean reopenOrder) {
		List<String> reasonList = PrefManager.listReopenReasonList(this);
		// With no configured reasons, or a null list, it goes straight on with a null reason.
		// reopenOrder true gives a reopen and false gives a cancel, which also picks the dialog
		// title.
		if (reasonList == null || reasonList.isEmpty()) {
			reopenOrder(reopenOrder, null);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (reopenOrder) {
				builder.setTitle(R.string.title_reopen_reason);
			} else {
				builder.setTitle(R.string.title_cancel_reason);
			}
			final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
			for (String s : reasonList) {
				arrayAdapter.add(s);
			}
			// Tapping an item passes its text as the reason. Back does nothing, and because the
			// dialog can't be cancelled, only these two actions close it.
			builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String strName = arrayAdapter.getItem(which);
					reopenOrder(reopenOrder, strName);
				}
			});
			builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setCancelable(false);
			builder.show();
		}
	}
	public void onClickReOpen(View view) {
		// Without reopen permission it shows a message and stops before any age or payment check.
		if (!manager.isUserReopen()) {
			AlertUtils.showDialogMsg(this, R.string.title_reopen_permission, R.string.msg_reopen_permission);
			return;
		}
		// orders created before today's opening time can only be refunded
		if (order.getFirstCreateTime() <= PrefManager.getOpeningTimeOfTheDay(this, false)) {
			// The <= test means an order created exactly at opening time also goes to the refund
			// dialog. Cancel only closes it and Refund calls onClickRefund.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_refund_paid_order);
			builder.setMessage(R.string.msg_refund_paid_order);
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.button_refund, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onClickRefund();
				}
			});
			AlertDialog mAlertDialog = builder.create();
			mAlertDialog.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		List<TerminalPaymentData> terminalPaymentDataList = order.getPaymentTerminal();

		// Looks only at the first terminal payment. An order with no terminal payments counts as
		// reopenable here.
		boolean cannotReopen = (terminalPaymentDataList != null && terminalPaymentDataList.size() > 0 && !terminalPaymentDataList.get(0).canAllowReopen());
		builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Offers only Void when the first terminal payment forbids reopening or the
		// reopen-edit-bill setting is off. The message names the first payment's provider when
		// there is one.
		if (cannotReopen || !PrefManager.getReopenEditBill(getApplicationContext())) {
			builder.setTitle(R.string.dialog_title_cancel);
			if (terminalPaymentDataList != null && terminalPaymentDataList.size() > 0) {
				builder.setMessage(getString(R.string.msg_cancel_paid_order, terminalPaymentDataList.get(0).getProvider()));
			} else {
				builder.setMessage(R.string.msg_paid_order);
			}
			builder.setPositiveButton(R.string.button_void, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cashier permission check is skipped when no login is set.
					if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder()) {
						AlertUtils.showDialogMsg(CheckOut.this, R.string.title_reopen_permission, getString(R.string.msg_error_dont_have_permission_cancel_order));
						return;
					}

					DishManager.logEvent("onClickReopenCancelOrder");

					try {

						// Refunds each terminal payment in turn. "t05pay" starts AsyncT05Check
						// with the custom order id and the order total as text. Any other provider
						// looks up its terminal in PaymentSetting and calls refundPayment with its
						// transaction id. An exception here stops the remaining refunds, but the
						// void goes on.
						if (order.getPaymentTerminal() != null && !order.getPaymentTerminal().isEmpty()){
							try {
								List<TerminalPaymentData> terminalPaymentDataList = order.getPaymentTerminal();

								if (terminalPaymentDataList != null) {
									for (TerminalPaymentData paymentData : terminalPaymentDataList) {
										String paymentTypeId = paymentData.getProvider();

										// T05 payments are checked through their own request instead of a terminal refund
										if(paymentTypeId.compareTo("t05pay") == 0) {
											try {

												String merchantTradeId = paymentData.getcustomOrderId();

												String totalAmount = String.valueOf(order.getTotalAmount());

												AsyncT05Check async = new AsyncT05Check(merchantTradeId,totalAmount);
												async.execute(0);
												Log.d("POSTT05TREFUND", async.toString());

											}catch(Exception ex){
												Log.d("POSTT05EXCEPTION", String.valueOf(ex));
											}


										}else {
											String paymentTerminal = PaymentSetting.getTerminal(paymentTypeId).getPaymentTerminal();

											PaymentActivity.refundPayment(CheckOut.this, PaymentActivity.PAYMENT_REFUND_CODE_1, paymentTerminal, order, paymentData.getTranId());
										}

									}
								}
							} catch (Exception ex) {
								DishManager.eventError("PaymentManager", "postRefund has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
								Log.d("POSTT05ERROR", String.valueOf(ex));
							}
						}

						// Loyalty refunds use the adapter's existing order, not the order field,
						// to read the member and the issued points.
						Order currentOrder = adapter.getExistingOrder();

						if (currentOrder.getMember() != null) {
							if (currentOrder.getMember() instanceof EberMember) {
								EberMember member = (EberMember) currentOrder.getMember();
								CloudManager cloudManager = DishManager.getInstance().getCloudManager();
								if (member.getResponseRedeemRewards() != null) {
									JSONArray responseRewards = member.getResponseRedeemRewards();
									// Each redeem response entry that has an "issued_reward" is
									// refunded through its own AsyncEberRedeemRefund. A failing
									// entry is logged and the loop goes on to the next one.
									for (int i = 0; i < responseRewards.length(); i++) {
										try {
											JSONObject tmp = responseRewards.getJSONObject(i);
											if (tmp != null && tmp.has("issued_reward")) {
												JSONObject reward = tmp.getJSONObject("issued_reward");
												RedeemedResults results = new RedeemedResults(reward);
												cloudManager.getPlanManager();
												String argEberID = MyPlan.getPlanOption1EberID(getActivity());
												Activity mActivity = getActivity();
												AsyncEberRedeemRefund async = new AsyncEberRedeemRefund(results.getId(), argEberID, mActivity, currentOrder);
												async.execute();
												DishManager.eventInfo("PaymentManager", async.getStatus().toString());
											}
										} catch (Exception ex) {
											DishManager.eventError("PaymentManager", ex.getMessage());
										}
									}
									// Asks about refunding issued points only after all reward
									// refunds have started, and only when redeem responses exist.
									dialogAskMemberRefundIssuePoints(CheckOut.this, manager, member, order);
								}
								if (currentOrder.getIssuePoints() != null) {
									Log.d("getIssuePoints()1", String.valueOf(currentOrder.getIssuePoints()));
									JSONObject jsonResponse = null;
									try {
										String text = currentOrder.getIssuePoints().toString();
										// When the stored points text does not parse to a JSON
										// object, jsonResponse stays null and is still passed to
										// IssuedPointsResults. Any resulting exception is only
										// logged.
										Object json = new JSONTokener(text).nextValue();
										if (json instanceof JSONObject) {
											jsonResponse = (JSONObject) json;
										}
										IssuedPointsResults results = new IssuedPointsResults(jsonResponse);
										cloudManager.getPlanManager();
										String argEberID = MyPlan.getPlanOption1EberID(getActivity());
										Activity mActivity = getActivity();
										AsyncEberPointRefund async = new AsyncEberPointRefund(results.getTransactionId(), argEberID, mActivity, currentOrder);
										async.execute();
										Log.d("POSTIssuePointsExe1", async.getStatus().toString());
									} catch (Exception ex) {
										Log.d("POSTIssuePointsError1", String.valueOf(ex));
									}
								}
							}
							if (currentOrder.getMember() instanceof PineappleMember) {
								final PineappleMember pinappleMember = (PineappleMember) currentOrder.getMember();
								// When the Pineapple member does not need a closed bill, it asks
								// about refunding points and returns without asking for a cancel
								// reason.
								if (!pinappleMember.needClosedBill(manager, currentOrder)) {
									dialogAskMemberRefundIssuePoints(CheckOut.this, manager, pinappleMember, order);
									return;
								}
							}
						}
						// Every path that does not return early ends by asking for a cancel
						// reason, and the order is then cancelled rather than reopened.
						getReopenReason(false);
					} catch (Exception e) {
						// Any failure in the void flow is shown as a toast and logged. The order
						// is then not cancelled.
						showToast("reopen cancel encountered " + e.getClass().toString() + ":" + e.getMessage());
						DishManager.eventError("PaymentManager", "reopen cancel encountered " + e.getClass().toString() + ":" + e.getMessage());
					}
				}
			});
		} else {
			// Reopening is allowed here. Void becomes the neutral button and Reopen the positive
			// one.
			builder.setTitle(R.string.title_reopen_paid_order);
			builder.setMessage(R.string.msg_paid_order);
			builder.setNeutralButton(R.string.button_void, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same void flow as above, except that no terminal refunds are made and the
					// points refund also needs non-empty points text.
					if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder()) {
						AlertUtils.showDialogMsg(CheckOut.this, R.string.title_reopen_permission, getString(R.string.msg_error_dont_have_permission_cancel_order));
						return;
					}
					DishManager.logEvent("onClickReopenCancelOrder");

					try {
						Order currentOrder = adapter.getExistingOrder();

						if (currentOrder.getMember() != null) {
							if (currentOrder.getMember() instanceof EberMember) {
								EberMember member = (EberMember) currentOrder.getMember();
								CloudManager cloudManager = DishManager.getInstance().getCloudManager();
								if (member.getResponseRedeemRewards() != null) {
									JSONArray responseRewards = member.getResponseRedeemRewards();
									for (int i = 0; i < responseRewards.length(); i++) {
										try {
											JSONObject tmp = responseRewards.getJSONObject(i);
											if (tmp != null && tmp.has("issued_reward")) {
												JSONObject reward = tmp.getJSONObject("issued_reward");
												RedeemedResults results = new RedeemedResults(reward);
												cloudManager.getPlanManager();
												String argEberID = MyPlan.getPlanOption1EberID(getActivity());
												Activity mActivity = getActivity();
												AsyncEberRedeemRefund async = new AsyncEberRedeemRefund(results.getId(), argEberID, mActivity, currentOrder);
												async.execute();
												DishManager.eventInfo("PaymentManager", async.getStatus().toString());
											}
										} catch (Exception ex) {
											DishManager.eventError("PaymentManager", ex.getMessage());
										}
									}
									dialogAskMemberRefundIssuePoints(CheckOut.this, manager, member, order);
								}
								if (currentOrder.getIssuePoints() != null
										&& currentOrder.getIssuePoints().toString() != null
										&& !currentOrder.getIssuePoints().toString().isEmpty()) {
									Log.d("getIssuePoints()1", String.valueOf(currentOrder.getIssuePoints()));
									JSONObject jsonResponse = null;
									try {
										String text = currentOrder.getIssuePoints().toString();
										Object json = new JSONTokener(text).nextValue();
										if (json instanceof JSONObject) {
											jsonResponse = (JSONObject) json;
										}
										IssuedPointsResults results = new IssuedPointsResults(jsonResponse);
										cloudManager.getPlanManager();
										String argEberID = MyPlan.getPlanOption1EberID(getActivity());
										Activity mActivity = getActivity();
										AsyncEberPointRefund async = new AsyncEberPointRefund(results.getTransactionId(), argEberID, mActivity, currentOrder);
										async.execute();
										Log.d("POSTIssuePointsExe1", async.getStatus().toString());
									} catch (Exception ex) {
										Log.d("POSTIssuePointsError1", String.valueOf(ex));
									}
								}
							}
							if (currentOrder.getMember() instanceof PineappleMember) {
								final PineappleMember pinappleMember = (PineappleMember) currentOrder.getMember();
								if (!pinappleMember.needClosedBill(manager, currentOrder)) {
									// Unlike the void-only branch, the points dialog here gets
									// currentOrder instead of the order field.
									dialogAskMemberRefundIssuePoints(CheckOut.this, manager, pinappleMember, currentOrder);
									return;
								}
							}
						}
						getReopenReason(false);
					} catch (Exception e) {
						showToast("reopen cancel encountered " + e.getClass().toString() + ":" + e.getMessage());
						DishManager.eventError("PaymentManager", "reopen cancel encountered " + e.getClass().toString() + ":" + e.getMessage());
					}
				}
			});
			// Reopen closes this dialog, then asks for a reason with true, so the chosen reason
			// reopens the order instead of cancelling it.
			builder.setPositiveButton(R.string.button_reopen, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DishManager.logEvent("onClickReopenOrder");
					dialog.dismiss();
					try {
						getReopenReason(true);
					} catch (Exception e) {
						showToast("reopen encountered " + e.getClass().toString() + ":" + e.getMessage());
						DishManager.eventError("PaymentManager", "reopen encountered " + e.getClass().toString() + ":" + e.getMessage());
					}
				}
			});
		}
		// Shows whichever dialog was built: void-only, or reopen with void.
		builder.create().show();
	}
}
