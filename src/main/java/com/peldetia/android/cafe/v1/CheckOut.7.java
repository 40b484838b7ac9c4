/*
 * Checkout screen for one order. It lists the order's items through a shared adapter and lets the
 * user select items to cancel, print, discount or split them. Taps on rows lead to checkout, bill
 * printing, bill preview, membership or editing a dish. Item actions change the order's detail
 * objects in place and flag them dirty. checkOutAndNext sets the ready-to-exit flag before the
 * checkout task runs. orderUpdate drops notifications until loaded is true and after that flag is
 * set, so no refresh is scheduled while the screen is closing.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Contacts;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.helper.UIOpenDishComment;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.peldetia.android.cafe.v1.adapter.checkout.DiscountGroupHolder;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class CheckOut extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver,
		ActionMode.Callback, TutorialView.TutorialListener, InterfaceBookmarkDialog {

	DishManager manager = null;
	/**
	 * The order being checked out; a local change notification can replace it with the bookmark
	 * manager's order.
	 */
	Order order = null;

	/**
	 * Static, so every instance of this screen shares it. The handlers below read the selection,
	 * the payment and the existing order from it.
	 */
	public static CheckOutItemAdapter adapter;

	/**
	 * Gate for orderUpdate: while false, every observer notification is ignored.
	 */
	boolean loaded = false;
	BookmarkManager bookmarkManager = null;

	/**
	 * mergeOrders fills cancelOrders with the auto-print cancel, transfer and fire items, and its
	 * boolean result goes to the printer task. The listener gets success only after that printing
	 * completes, or at once when nothing was collected. A checkout failure or a print failure both
	 * reach notifyFailure.
	 */
	public void checkOutAndNext(final OnCompleteListener completeListener) {
		final List<OrderDetail> cancelOrders = new ArrayList<OrderDetail>();
		final boolean isAutoPrintItem = mergeOrders(cancelOrders, getAutoPrintCancelOrder(this, order),
				getAutoPrintTransferOrder(this, order), getAutoPrintFireOrder(this, order));
		// Set before the checkout task starts so that orderUpdate stops scheduling refreshes for
		// an order that is being closed.
		setReadyToExit();
		TaskHelper.execute(this, new AsyncTaskCheckOut(this, manager, order, true, new OnCompleteListener() {
			@Override
			public void notifySuccess() {

				if (cancelOrders != null && !cancelOrders.isEmpty()) {
					PrinterSetting setting = null;
					// Only when this preference is 1 is order printer 1 chosen and tagged with the
					// cancelled items. Otherwise setting stays null and is passed to the printer
					// task as null.
					if (PrefManager.getPrintCancelOrderLocation(CheckOut.this) == 1) { // print
																						// table
																						// location
						setting = PrefManager.getOrderPrinter(CheckOut.this, 1);
						setting.setTag(cancelOrders);
					}
					AsyncTaskPrinter2 task = new AsyncTaskPrinter2(CheckOut.this, CheckOut.this, new OnCompleteListener() {
						@Override
						public void notifySuccess() {
							if (completeListener != null)
								completeListener.notifySuccess();
						}

						@Override
						public void notifyFailure() {
							if (completeListener != null)
								completeListener.notifyFailure();
						}
					}, false, isAutoPrintItem, cancelOrders, setting);

					task.autoPrint(getString(R.string.msg_printer_order_not_setup));
				} else {
					if (completeListener != null)
						completeListener.notifySuccess();
				}
			}

			@Override
			public void notifyFailure() {
				if (completeListener != null)
					completeListener.notifyFailure();

			}
		}), 0);
	}

	/**
	 * A role check comes first; a user who may not cancel only sees a toast and nothing is
	 * changed.
	 */
	public void onClickSelectedCancel(View v) {
		// delete/ cancel selected items
		if (!manager.isUserCancelOrder()) {
			// restricted by roles
			AlertUtils.showToast(this, R.string.msg_cancel_order_not_allowed);
			return;
		}

		// delete selected items
		JSONObject actor = PrefManager.getActorInfo(this);
		List<OrderDetail> list = adapter.getSelectedOrder();
		for (OrderDetail od : list) {
			// Only details with a status below 7 are moved to status 8, logged with the actor when
			// one exists, stamped and made dirty. Others in the selection are skipped silently, so
			// repeating the cancel on a mixed selection is harmless. The order is flagged dirty
			// too, so the change is saved with it.
			if (od.getStatus() < 7) {
				if (actor != null)
					od.logAction("CANCEL", actor);
				od.setStatus(8);
				od.setModifiedTime(System.currentTimeMillis());
				od.setDirty(true);
				order.setDirty(true);
			}
		}

		adapter.notifyDataSetChanged();
		onClickSelect(null);
	}

	/**
	 * Prints only the selected items against the existing order. Success and failure both end the
	 * selection with onClickSelect(null).
	 */
	public void onClickSelectedPrintOrder(View v) {
		AsyncTaskPrinter2 task = new AsyncTaskPrinter2(CheckOut.this, CheckOut.this, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				onClickSelect(null);
			}

			@Override
			public void notifyFailure() {
				onClickSelect(null);
			}
		}, false, adapter.getSelectedOrder(), 1, adapter.getExistingOrder());
		task.autoPrint(getString(R.string.msg_printer_order_not_setup));
	}

	public void onClickSelectedDiscount(View v) {
		DiscountGroupHolder.showDialog(this, order, adapter);
	}

	/**
	 * A confirmation comes before splitting. Yes runs SpiltAsyncTask on the selection as it is
	 * when the button is pressed, and No ends the selection. Dismissing the cancelable dialog
	 * calls neither listener, so the selection stays.
	 */
	public void onClickSelectedBill(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_spilt_order);
		builder.setMessage(R.string.dialog_msg_confirm_spilt_order);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new SpiltAsyncTask(adapter.getSelectedOrder()).execute(0);
			}
		});

		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickSelect(null);
			}
		});

		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Puts each dish name of order.getAll(true) on its own line and opens the contacts insert
	 * screen with that text as the notes. With a null order nothing is started.
	 */
	private static void onClickAddContact(Activity context, Order order) {
		StringBuilder builder = new StringBuilder();
		if (order != null) {

			List<OrderDetail> orderDetails = order.getAll(true);
			for (OrderDetail d : orderDetails) {
				builder.append(d.getDishName() + "\n");
			}

			Intent intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
			intent.putExtra(Contacts.People.NOTES, builder.toString());
			context.startActivity(intent);
		}
	}

	/**
	 * When above 0, taps toggle the selection instead of acting on a row.
	 */
	public int multipleSelect = 0;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Every tap is ignored while checkCanSave returns false.
		if (!checkCanSave()) {
			return;

		}

		if (multipleSelect > 0) {
			// Only a row whose OrderDetail carries a tag can be toggled; that tag is taken to be
			// its Integer position.
			if (view != null && view.getTag() instanceof OrderDetail) {
				OrderDetail orderDetail = (OrderDetail) view.getTag();
				if (orderDetail.getTag() != null) {
					Integer pos = (Integer) orderDetail.getTag();
					adapter.toggleSelection(pos, orderDetail);
				}
			}
		} else {
			// An Integer tag marks an action row: 3 checks out, 6 opens membership, 4 prints the
			// bill, 5 previews it, and any other number adds a dish.
			if (view != null && (view.getTag() != null) && (view.getTag() instanceof Integer)) {
				Integer btnId = (Integer) view.getTag();
				if (btnId == 3) {
					onClickCheckOut(null);
				} else if (btnId == 6) {

					// A plan membership of exactly 2 uses membershipCedele, a higher value uses
					// membership, and a lower value does nothing.
					if (MyPlan.getPlanMembership(CheckOut.this) == 2) {
						membershipCedele(3);
					} else if (MyPlan.getPlanMembership(CheckOut.this) >= 2) {
						membership(3);
					}

				} else if (btnId == 4) {
					Payment paymentData = adapter.getPayment();
					// Before the bill is printed on an order with status 6 or below, a short-pay
					// payment is reset and the user is told. For example, status 6 with a
					// short-pay mode is reset first, while status 7 prints the payment unchanged.
					// The payment is read again for the print call.
					if (order.getStatus() <= 6 && paymentData != null && paymentData.getPaidMode() != null
							&& paymentData.getPaidMode().isShortPay()) {
						DishManager.eventInfo("PaymentManager", "Payment 1 has been reset due to short pay");
						showMessage(getString(R.string.msg_payment_auto_reset));
						paymentData.reset(false);
					}
					onClickPrintBill(CheckOut.this, order, adapter.getPayment(), true, false);
				} else if (btnId == 5) {
					Payment paymentData = adapter.getPayment();
					if (order.getStatus() <= 6 && paymentData != null && paymentData.getPaidMode() != null
							&& paymentData.getPaidMode().isShortPay()) {
						DishManager.eventInfo("PaymentManager", "Payment 2 has been reset due to short pay");
						showMessage(getString(R.string.msg_payment_auto_reset));
						paymentData.reset(false);
					}
					onClickPrintBillPreview(CheckOut.this, order, adapter.getPayment());
				} else {
					// add dish
					onClickAdd(null);

				}

			} else if (view != null && view.getTag() == null && order.getStatus() != 7) {
				// A row with no tag adds a dish, except when the order status is exactly 7.
				onClickAdd(null);
			} else if (view != null && view.getTag() instanceof OrderDetail) {
				OrderDetail orderDetail = (OrderDetail) view.getTag();

				// Who may edit depends on status: 7 or above is always refused, a cashier may edit
				// up to 6, and other users up to 2. A non-cashier tapping a status-4 item gets the
				// no-permission message.
				if (orderDetail.getStatus() >= 7) {
					showMessage(getString(R.string.msg_checkout_edit_progress_not_allowed_after_paid));

				} else if (manager.isUserCashier() && orderDetail.getStatus() <= 6) {
					AlertUtils.createEditOrderMore(this, manager, order, orderDetail);
				} else if (!manager.isUserCashier() && orderDetail.getStatus() <= 2) {
					AlertUtils.createEditOrderMore(this, manager, order, orderDetail);
				}
				else {
					showMessage(getString(R.string.msg_checkout_edit_qty_no_permission));

				}
			}
		}
	}

	/**
	 * Returns at once when the dish name passes checkServieChargeText; addServiceCharge below acts
	 * only in that case and uses SVC mode. On success the adapter is invalidated and a full update
	 * runs; a failure changes nothing.
	 */
	public void removeServiceCharge(OrderDetail detail) {
		if (OrderDetail.checkServieChargeText(detail.getDishName())) {
			return;
		}
		AlertUtils.takeAway(this, manager, adapter.getExistingOrder(), detail, UIOpenDishComment.MODE.NO_SVC, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				adapter.notifyDataSetInvalidated();
				orderUpdate(DishManagerObserver.Update.ALL, null);
			}

			@Override
			public void notifyFailure() {

			}
		});
	}

	public void addServiceCharge(OrderDetail detail) {
		if (!OrderDetail.checkServieChargeText(detail.getDishName())) {
			return;
		}
		AlertUtils.takeAway(this, manager, adapter.getExistingOrder(), detail, UIOpenDishComment.MODE.SVC, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				adapter.notifyDataSetInvalidated();
				orderUpdate(DishManagerObserver.Update.ALL, null);
			}

			@Override
			public void notifyFailure() {

			}
		});
	}

	/**
	 * Uses the application context and a long toast, so the message can outlast this screen.
	 */
	void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Does nothing when the adapter or its payment is missing.
	 */
	public void onClickAutoSpilt(View v) {
		if (adapter != null && adapter.getPayment() != null) {
			adapter.getPayment().spilt();
		}
	}

	@Override
	public void orderUpdate(DishManagerObserver.Update t, Object notify) {
		Log.d("====orderupdate", "Checkout");
		if (loaded == false) {
			return;
		}

		if (isReadyToExit()) {
			return;
		}

		// Any NotifyOrderNo ends the method in this block, so the update-type checks below only
		// handle other notifications.
		if (notify != null && notify instanceof NotifyOrderNo) {
			// if server updated an order
			Log.d("====orderupdate", "Checkout Noti");
			NotifyOrderNo noti = (NotifyOrderNo) notify;
			if (noti.remote && noti.updatedOrderNo != null) {
				for (Long orderNo : noti.updatedOrderNo) {
					// A remote change to another receipt is ignored; only this order's receipt
					// number leads on.
					if (orderNo == order.getReceiptNo()) {
						if (noti.orderDetail != null) {
							final List<OrderDetail> list = order.getAllByCreationDate(false);
							boolean found = false;
							for (OrderDetail d : list) {
								// A match needs both the global id and the version code, so the
								// same item at a newer version counts as unseen and causes a
								// refresh.
								if (noti.orderDetail.getGlobalId() == d.getGlobalId()
										&& noti.orderDetail.getVerCode() == d.getVerCode()) {
									found = true;
									break;
								}
							}

							// the changed item is already known here
							if (found) {
								return;
							}
						}

						order.setOutdated(true);
						// With the force-exit preference, the screen is flagged ready to exit
						// before the refresh. Every later orderUpdate then returns at the top, so
						// only one RefreshAsyncTask is scheduled.
						if (PrefManager.getForceExitWhenChange(getContext())) {
							if (!isReadyToExit()) {
								setReadyToExit();
								if (PrefManager.isDebug()) {
									DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI -1");
								}
								TaskHelper.execute(this, new RefreshAsyncTask(), 0);
							}
						} else {
							if (PrefManager.isDebug()) {
								DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI 0");
							}
							TaskHelper.execute(this, new RefreshAsyncTask(), 0);
						}

						return;
					}
				}
			} // end remote check
			else {
				// local change
				BookmarkManager bookmark = getBookmarkManager();
				if (bookmark != null) {
					if (bookmark.order != null) {
						// The order field takes the bookmark's order even when the notified
						// receipt turns out to differ.
						order = bookmark.order;
						if (noti.orderDetail != null) {
							if (order.getReceiptNo() == noti.orderDetail.getReceiptNo()) {
								bookmark.dismissDialog();

								if (PrefManager.isDebug()) {
									DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI 1");
								}
								TaskHelper.execute(this, new AsyncTaskUpdateUI(true), 1);

							}
						}
					}
				}
			}
			return;
		}

		// update Payment part only, if UPDATE Payment is called

		if (t == DishManagerObserver.Update.PAYMENT || order.isRemoteChange()) {
			// Payment updates and remote-changed orders refresh only the payment part and stop
			// here.
			TaskHelper.execute(this, new AsyncTaskUpdatePayment(true), 1);
			return;
		}

		if (t == DishManagerObserver.Update.TOTAL_DISH_COUNT) {
			if (PrefManager.isDebug()) {
				DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI 2");
			}
			// A total dish count change schedules a full UI update with true.
			TaskHelper.execute(this, new AsyncTaskUpdateUI(true), 1);
		}
		else {
			if (order.isRemoteChange()) {
				// reload data
				if (PrefManager.isDebug()) {
					DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI 3");
				}
				TaskHelper.execute(this, new AsyncTaskUpdateUI(false), 1);
			} else {
				if (PrefManager.isDebug()) {
					DishManager.eventInfo("PaymentManager", "AsyncTaskUpdateUI 4");
				}
			}

		}

	}

	/**
	 * Returns the application context, which is what the preference lookups in orderUpdate
	 * receive.
	 */
	@Override
	public Context getContext() {
		return this.getApplicationContext();
	}

}
