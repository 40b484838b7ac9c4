/*
 * Shows the open tables in a grid and routes taps to new-order, bill, print and cancel actions.
 * Each action on an existing order first passes a table-lock check in onClick or onClickOrder.
 * When a table is held by another user, only a cashier gets a confirmation; anyone else only sees
 * a message. Grid data is loaded by UpdateAsyncTask, which refresh and orderUpdate start through
 * the shared updateCount counter, so bursts of requests collapse into one running task plus
 * catch-up runs. A free-text message can also be composed and printed on the chosen order
 * printers.
 */
package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.peldetia.android.cafe.adapter.TableOpenBarAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderSelectionListener;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class BrowseTableOpenBar extends AbstractUpdateNetwork implements
		AdapterView.OnItemClickListener {

	/**
	 * Used as the tag for eventError logging and passed to the order selection dialog.
	 */
	private static final String TAG = "TableProgressManager";
	DishManager manager = null;
	/**
	 * Holds the result of the last createPasswordDialog call in onResume, so the login prompt is
	 * not stacked again on each resume while one is pending.
	 */
	boolean showLoginDialog = false;
	// GridView view
	GridView gridViewTable;
	/**
	 * Built only when DishManager.getInstance() returned non-null, and most handlers use it
	 * without a null check.
	 */
	TableOpenBarAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = DishManager.getInstance();
		if (manager != null)
			manager.resumeCustomerDisplay(this);
		setContentView(R.layout.browse_table_open_bar);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (manager != null) {
			showLoginDialog = false;
			adapter = new TableOpenBarAdapter(getApplicationContext(), manager);
			gridViewTable = (GridView) findViewById(R.id.gridViewTable);
			gridViewTable.setAdapter(adapter);
			gridViewTable.setOnItemClickListener(this);
		}
	}

	/**
	 * Passed to manager.getListOrder as the sort flag for the main order list.
	 */
	boolean sortByPending = true;
	/**
	 * Stays null until onClickSwitchView first looks up the summary view, so the payment summary
	 * is not written before the view switch is first used.
	 */
	TextView tvPaymentSummary = null;

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Loads orders off the UI thread, then pushes them to the adapter. It also shares updateCount
	 * with refresh and orderUpdate to decide whether another pass is needed.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, OrderSortByTable> {
		Dialog dialog = null;
		int count;
		boolean showBusy;

		public UpdateAsyncTask(boolean showBusy) {
			this.showBusy = showBusy;
		}

		@Override
		protected void onPreExecute() {
			if (showBusy) {
				dialog = ProgressDialog.show(BrowseTableOpenBar.this, null,
						getString(R.string.msg_loading), false, false);
				dialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected OrderSortByTable doInBackground(Integer... params) {
			try {
				// params[0] is a wait in milliseconds applied before loading; zero skips the
				// sleep.
				if (params[0] != 0) {
					try {
						Thread.sleep(params[0]);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Snapshots how many update requests are pending, stored negated so onPostExecute
				// can subtract exactly the requests this pass covered.
				count = -updateCount.get();
				List<Order> listOrder = manager.getListOrder(sortByPending);
				OrderSortByTable _listOrder = new OrderSortByTable(listOrder,
						true);
				// In the payment view (item progress off), paid orders are merged in as well, so
				// the totals include both pending and paid amounts.
				if (!adapter.getShowItemProgress()) {
					listOrder = manager.getListOrder(false);
					if (listOrder != null) {
						_listOrder.addPaidOrder(listOrder, true);
					}
				}
				return _listOrder;
			} catch (Exception e) {
				// Any failure is logged and null is returned, and onPostExecute still hands that
				// null to adapter.updateData.
				DishManager.eventError(TAG,"UpdateAsyncTask encountered " + e.getClass().toString() + ":" + e.getMessage());
				return null;
			}
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(OrderSortByTable result) {
			updateNetwork();
			adapter.updateData(result);
			// The help layout is shown only when the adapter reports no table notes, for example
			// on an empty floor.
			if (adapter.getTableNoteCount() == 0) {
				findViewById(R.id.layoutHelp).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layoutHelp).setVisibility(View.GONE);
			}

			// The summary is written only in the payment view and after onClickSwitchView has set
			// tvPaymentSummary. Report users see pending, paid and their sum; other users see
			// pending with "--" for the rest.
			if (result != null && tvPaymentSummary != null && !adapter.getShowItemProgress()) {
				if (manager.isUserReport()) {
					tvPaymentSummary
							.setText(getString(
									R.string.payment_summary,
									manager.formatPrice(result
											.getPaymentPending(), true),
									manager.formatPrice(
											result.getPaymentPaid(),
											true),
									manager.formatPrice(result
											.getPaymentPending()
											+ result.getPaymentPaid(),
											true)));
				} else {
					tvPaymentSummary.setText(getString(R.string.payment_summary,
									manager.formatPrice(result.getPaymentPending(), true), "--", "--"));
				}
			}

			// Subtracts the snapshot. Example: one refresh sets the counter to 1 and this pass
			// snapshots -1; two orderUpdate calls during the load raise it to 3; 3 + (-1) = 2, so
			// a follow-up pass runs. That pass snapshots -2 and ends at 0.
			count = updateCount.addAndGet(count);
			if (count != 0) {
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(false),
						delayForUpdate);
			} else {
				// Once no requests remain, the observer delay is cleared, so the next orderUpdate
				// starts its load immediately.
				delayForUpdate = 0;
			}
			if (dialog != null && dialog.isShowing()) {
				// An IllegalArgumentException from dismiss is ignored, so the task still completes
				// normally.
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Counts pending grid-refresh requests. Only the caller that moves it up from 0 starts a task;
	 * later callers only increment it, and the running task keeps re-running until the count
	 * returns to 0.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);

	/**
	 * Milliseconds a follow-up UpdateAsyncTask waits; orderUpdate sets it to 100 so rapid observer
	 * updates are batched.
	 */
	private int delayForUpdate = 0;

	enum Action {
		BILL, CANCEL, ORDER, PRINT
	}

	/**
	 * The tapped item's tag decides the path. No tag starts a new order on the selected table, and
	 * a GroupTable opens the order selection dialog with BILL. A GroupOrderDetail leads to no
	 * action.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView,
			int position, long id) {
		adapter.setSelected(position);
		if (itemView.getTag() == null) {
			onClickOrder((Order) null);
		} else if (itemView.getTag() instanceof GroupTable) {
			dialogSelectionV2((GroupTable) itemView.getTag(), Action.BILL);
		} else if (itemView.getTag() instanceof GroupOrderDetail) {
			GroupOrderDetail gOrder = (GroupOrderDetail) itemView.getTag();
		} else {
			onClickOrder((Order) null);
		}
	}

	/**
	 * Makes the order current, then hands the CheckOut intent to the password dialog. The
	 * "payment" extra is added only when no dishes are pending.
	 */
	public void onClickBill(Order order) {
		manager.setCurOrder(order);
		Intent intent = new Intent(this, CheckOut.class);
		if (order.getPendingDishCount() == 0) {
			intent.putExtra("payment", true);
		}
		manager.getUI().createPasswordDialog(this, intent, true,UserLogin.Level.NORMAL);
	}
	
	/**
	 * With table locking on, a table attended by another user blocks non-cashiers with a message.
	 * If the attendant is the current user or the user is a cashier, a yes/no confirmation is
	 * shown before onClickOrder2. A null order or an unattended table goes straight on.
	 */
	public void onClickOrder(final Order _order) {
		if (_order != null && PrefManager.getLockTableStatus(this) != 0) {
			final String table_no = _order.getTable().getTableNo();
			if(!TextUtils.isEmpty(table_no)){
				TableStatus tableStatus = manager.getHashTableStatus(table_no);
				if (tableStatus != null && !TextUtils.isEmpty(tableStatus.getAttendedBy()) ) {
					if (DishManager.getUsername().compareTo(tableStatus.getAttendedBy()) != 0 
							&& !manager.isUserCashier()) {
						AlertUtils.showDialogMsg(BrowseTableOpenBar.this, getString(R.string.title_table_has_served, tableStatus.getAttendedBy()), 
								 getString(R.string.msg_table_has_served, table_no ,tableStatus.getAttendedBy()));
						return;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(BrowseTableOpenBar.this);
					alert.setTitle(getString(R.string.title_table_has_served, tableStatus.getAttendedBy()));
					alert.setMessage(getString(R.string.msg_table_has_served_option, table_no, tableStatus.getAttendedBy()));
					alert.setCancelable(true);

					alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									onClickOrder2(_order);
									dialog.dismiss();
								}
							});
					alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							});
					alert.create().show();
					return;
				}
			}
		}
		
		onClickOrder2(_order);
	}
	
	/**
	 * A null order means a new order for the adapter's selected table, with both table and
	 * fromTable set to it. The SMS and starred pseudo-tables are refused.
	 */
	public void onClickOrder2(Order _order) {
		Order order = _order;
		if (order == null) {
			TableInfo table = adapter.getSelectTable();
			if (table.getTableNo().compareTo(OrderSortByTable.TABLE_SMS) == 0
					|| table.getTableNo().compareTo(
							OrderSortByTable.TABLE_STARRED) == 0) {
				showMessage(getString(R.string.msg_table_no_invalid));
				return;
			}
			order = new Order();
			order.getTable().set(table);
			order.getFromTable().set(table);

			TableStatus tableStatus = manager.getHashTableStatus(table
					.getTableNo());
			// For the listed table status codes, the table status dialog takes over when the UI
			// supplies one. If it returns null, ordering continues as normal.
			if (tableStatus != null
					&& (tableStatus.getStatus() == TableStatus.STATUS.RESERVED
							|| tableStatus.getStatus() == TableStatus.STATUS.CLOSED || tableStatus
							.getStatus() == TableStatus.STATUS.MERGE)) {
				Dialog dialog = manager.getUI().createTableStatusDialog(order);
				if (dialog != null) {
					showMessage(getString(R.string.msg_table_status_not_empty));
					dialog.show();
					return;
				}
			}
		}
		// BrowseDish reads the order via manager's current order, so it must be set before the
		// intent is passed to the password dialog with step_key 0.
		manager.setCurOrder(order);

		Intent intent = new Intent(this, BrowseDish.class);
		intent.putExtra("step_key", 0);

		manager.getUI().createPasswordDialog(this, intent, true,UserLogin.Level.NORMAL);
	}

	/**
	 * Marks every detail with status 8. The CANCEL action is logged only when device actor info
	 * exists. Details and the order are flagged dirty before saveOrder, then the grid is reloaded.
	 */
	public void onClickCancel(Order order) {
		List<OrderDetail> orderDetails = order.getAll(false);
		JSONObject deviceActor = PrefManager.getActorInfo(this);
		for (OrderDetail orderDetail : orderDetails) {
			manager.getUI().setOrderStatus(orderDetail, OrderDetail.STATUS.CANCEL);
			if (deviceActor != null) {
				orderDetail.logAction("CANCEL", deviceActor);
			}
			orderDetail.setDirty(true);
		}
		order.setDirty(true);
		manager.saveOrder(order, false);
		refresh();
	}

	/**
	 * Passes all of the order's details, from order.getAll(true), to the progress-station printer.
	 */
	public void onClickPrint(Order order) {
		OrderProgressStation.getInstance().printOrder(this,
				order.getAll(true), null, order);
	}

	/**
	 * Applies the same table-lock rules as onClickOrder, then dispatches through onClick2. A null
	 * order skips the check, and onClick2 ignores it.
	 */
	public void onClick(Order _order, Action action) {
		if(_order != null){
			final String table_no = _order.getTable().getTableNo();
			if(PrefManager.getLockTableStatus(this) != 0 && !TextUtils.isEmpty(table_no)){
				TableStatus tableStatus = manager.getHashTableStatus(table_no);
				if (tableStatus != null && !TextUtils.isEmpty(tableStatus.getAttendedBy()) ) {
					if ( DishManager.getUsername().compareTo(tableStatus.getAttendedBy()) != 0
							&& !manager.isUserCashier()) {
						AlertUtils.showDialogMsg(BrowseTableOpenBar.this, getString(R.string.title_table_has_served, tableStatus.getAttendedBy()), 
								 getString(R.string.msg_table_has_served, table_no ,tableStatus.getAttendedBy()));
						return;
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(BrowseTableOpenBar.this);
					alert.setTitle(getString(R.string.title_table_has_served, tableStatus.getAttendedBy()));
					alert.setMessage(getString(R.string.msg_table_has_served_option, table_no, tableStatus.getAttendedBy()));
					alert.setCancelable(true);
		
					alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									onClick2(_order, action);
									dialog.dismiss();
								}
							});
					alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									dialog.dismiss();
								}
							});
					alert.create().show();
					return;
				}
			}
		}
		onClick2(_order,action);
	}

	/**
	 * Resets fromTable to the current table and updates the create time before dispatching. ORDER
	 * re-enters onClickOrder, which applies its own lock check.
	 */
	public void onClick2(Order _order, Action action) {
		Order order = _order;
		if (order != null) {
			order.getFromTable().set(order.getTable());
			manager.updateOrderCreateTime(order, true);
	
			switch (action) {
			case BILL:
				onClickBill(order);
				break;
			case ORDER:
				onClickOrder(order);
				break;
			case PRINT:
				onClickPrint(order);
				break;
			case CANCEL:
				onClickCancel(order);
				break;
			}
		}
	}

	public void onClickSendMessageOrderPrinter(View v) {
		sendMessageToPrinter();
	}

	/**
	 * Only cashiers may toggle between item-progress and payment views. The toggle swaps the
	 * button icon, clears the summary and reloads, because the load result depends on the view.
	 */
	public void onClickSwitchView(View v) {
		if(tvPaymentSummary == null){
			tvPaymentSummary = (TextView) findViewById(R.id.textViewSummary);
		}
		if (manager.isUserCashier()) {
			adapter.setShowItemProgress(!adapter.getShowItemProgress());
			if (adapter.getShowItemProgress()) {
				((ImageView) v).setImageResource(R.drawable.button_view_progress);
				tvPaymentSummary.setText("");
			} else {
				((ImageView) v).setImageResource(R.drawable.button_view_payment);
				tvPaymentSummary.setText("");
			}
			refresh();
			final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			v.startAnimation(shake);
		} else {
			// Non-cashiers keep the current view and get the no-permission text in the summary
			// line.
			showToast(getString(R.string.msg_no_permission_view_payment));
			tvPaymentSummary.setText(getString(R.string.msg_no_permission_view_payment));
		}
		
	}

	private void showMessage(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Holds the open order selection dialog so that onPause and orderUpdate can dismiss it. It is
	 * set to null whenever the dialog is closed here.
	 */
	OrderDialogSelection.DialogSelection selection = null;
	OrderDialogSelection orderDialogSelection = null;

	/**
	 * Opens the order list for a group table. If the dialog helper returns null, nothing is shown.
	 * The positive button starts a new order, and picking an entry runs the given action on that
	 * order by index into gTable's order list.
	 */
	public void dialogSelectionV2(final GroupTable gTable, final Action action) {
		orderDialogSelection = OrderDialogSelection.getInstance();
		selection = orderDialogSelection.dialogSelection(manager, this,
				gTable, PrefManager.getEnableOrderDisplayWeb(this),TAG,true);
		if (selection == null) {
			return;
		}
		orderDialogSelection.setUpListenr(new OrderSelectionListener() {
			@Override
			public void onPositiveClick() {
				// new order / new record
				if (selection != null) {
					selection.d.dismiss();
					selection = null;
				}
				onClickNewOrder();
			}

			@Override
			public void onItemClick(int index) {
				if (selection != null) {
					selection.d.dismiss();
					selection = null;
				}
				Order order = gTable.getListOrder().get(index);
				onClick(order, action);
			}
		});
	}

	/**
	 * A group with exactly one order runs the action directly, except ORDER. ORDER always shows
	 * the dialog, so a new order can still be chosen.
	 */
	public void onClick(GroupTable gTable, Action action) {
		List<Order> listOrder = gTable.getListOrder();
		if (listOrder.size() == 1 && action != Action.ORDER) {
			onClick(listOrder.get(0), action);
			return;
		}
		dialogSelectionV2(gTable, action);
	}

	public void onClickBill(View v) {
		if (v.getTag() instanceof GroupTable)
			onClick((GroupTable) v.getTag(), Action.BILL);
	}

	public void onClickPrint(View v) {
		if (v.getTag() instanceof GroupTable)
			onClick((GroupTable) v.getTag(), Action.PRINT);

	}

	public void onClickNewOrder() {
		onClickOrder((Order) null);
	}

	/**
	 * A null view, or a tag that is not a GroupTable, starts a new order for the selected table.
	 */
	public void onClickOrder(View v) {
		if (v == null) {
			onClickNewOrder();
		} else if (v.getTag() instanceof GroupTable)
			onClick((GroupTable) v.getTag(), Action.ORDER);
		else
			onClickNewOrder();
	}

	public void onClickCancel(View v) {
		if (v.getTag() instanceof GroupTable)
			onClick((GroupTable) v.getTag(), Action.CANCEL);
	}

	public void onClickEvent(View v) {
		Intent intent = new Intent(this, EventListView.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("BrowseTable");
		AnalyticsManager.reportActivityStart(this);
	}

	/**
	 * Closes any open selection dialog so it does not outlive the visible activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (selection != null) {
			selection.d.dismiss();
			selection = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a live DishManager the screen cannot work, so it shows the restart message and
		// closes.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}
		DishManager.eventActivity(getLocalClassName());
		try{
			if(manager != null){
				// A current order left over from a previous screen is reported with
				// notifyTableUsage(..., 0) and then cleared by resetCurOrder.
				if(manager.getCurOrder() != null &&  manager.getCurOrder().getTable() != null
						&& !TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())){
					if ( manager.getNoti() != null)
						manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);
				}
				manager.resetCurOrder(false);
				manager.resumeCustomerDisplay(this);
				manager.sendCustomerDisplay(null, null);
	
				AbstractUpdateNetwork.checkNetwork(this);
			}
		}catch(NullPointerException e){
			DishManager.eventError(TAG,"onResume encountered NullPointerException");
		}
		refresh();
	
		if (manager != null && manager.getUI() != null) {
			// The login prompt is raised once per pending login. Success clears table
			// notifications and calls refreshLogin, and failure closes the activity.
			if (!showLoginDialog) {
				showLoginDialog = manager.getUI().createPasswordDialog(this, true, UserLogin.Level.NORMAL, new OnCompleteListener() {
									@Override
									public void notifySuccess() {
										showLoginDialog = false;
										manager.getNoti().clearTableNotification();
										refreshLogin();
									}
									
									@Override
									public void notifyFailure() {
										showLoginDialog = false;
										finish();
									}
								});
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	
	/**
	 * Negative department ids print as "Common"; other ids use the department's printable name.
	 */
	private String getPrinterLocation(long id) {
		if (id < 0)
			return "Common";
		return manager.departmentName.getPrintableName(id);
	}
	
	/**
	 * Composes a free-text message and, on OK, wraps it for printing. The header is the username,
	 * or "Somebody says" when the user is empty or "guest". The footer holds the time and device
	 * name.
	 */
	public void sendMessageToPrinter() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.title_print_ordering_printer);
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.hint_enter_message));
		input.setMinLines(2);
		LinearLayout containerLayout = new LinearLayout(this);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(10, 20, 10, 20);
		containerLayout.addView(input, layout);
		alert.setView(containerLayout);
		alert.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						KeyboardUtils.hideSoftKeyboard(BrowseTableOpenBar.this, input);
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm / dd-MMM");
						Date currentTime = new Date();
						currentTime.setTime(System.currentTimeMillis());
						String owner = null;
						if (!TextUtils.isEmpty(DishManager.getUsername()) && "guest".compareTo(DishManager.getUsername()) != 0) {
							owner = DishManager.getUsername();
						}
						String msg = (TextUtils.isEmpty(owner) ? "Somebody says" : owner) 
								+ " : \n===========================\n" 
								+ input.getText().toString() 
								+ "\n\n\n___________________________\n" 
								+ sdf.format(currentTime) 
								+ " / " + PrefManager.getDeviceName(BrowseTableOpenBar.this) + "\n";
						if(!TextUtils.isEmpty(input.getText()))
							selectPrintersMultipleOptions(msg);
					}

				});

		alert.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						KeyboardUtils.hideSoftKeyboard(BrowseTableOpenBar.this, input);
					}
				});
		alert.setCancelable(true);
		
		input.requestFocus();
		alert.show();
	}
	
	/**
	 * Order printers are numbered from 1 to the configured count. A printer is offered only when
	 * it has an address or a positive first location.
	 */
	public void selectPrintersMultipleOptions(final String message) {
		final List<PrinterSetting> lPrinter = new ArrayList<PrinterSetting>();
		int count = PrefManager.getOrderPrinterCount(this);
		for (int i = 0; i < count; i++) {
			PrinterSetting printerSetting = PrefManager.getOrderPrinter(this, i + 1);
			if (!TextUtils.isEmpty(printerSetting.getAddess()) || printerSetting.getLocation(0) > 0 ) {
				lPrinter.add(printerSetting);
			}
		}

		int nPrinter = lPrinter.size();
		if (nPrinter < 1) {
			AlertUtils.showDialogMsg(this, R.string.title_print_ordering_printer, getString(R.string.msg_no_ordering_printer_has_been_found));
			return;
		}
		// Checked states start false and are updated as boxes are ticked; OK keeps only ticked
		// printers, in list order.
		final boolean[] selection = new boolean[nPrinter];
		String[] printerList = new String[nPrinter];
		int k = 0;
		for (int i = 0; i < nPrinter; i++) {
			selection[i] = false;
			printerList[k++] = getPrinterLocation(lPrinter.get(i).getLocation(0)) + "("+ lPrinter.get(i).getAddess() + ")";
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.title_select_printer));
		alert.setMultiChoiceItems(printerList, selection, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int indexSelected,	boolean isChecked) {
				selection[indexSelected] = isChecked;
			}
		});

		alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				List<PrinterSetting> printerList = new ArrayList<PrinterSetting>();

		        for(int index=0; index<selection.length; index++) {
		        	if (selection[index] == true) {
		        		printerList.add(lPrinter.get(index));
		        	}
		        }
		        // Pressing OK with nothing ticked just shows a toast, since the dialog has already
		        // closed.
		        if(printerList.isEmpty()){
		        	showToast(getString(R.string.msg_no_printer_has_been_selected));
		        	return;
		        }
	        	AsyncTaskPrinter2 task = new AsyncTaskPrinter2(BrowseTableOpenBar.this,
		        		BrowseTableOpenBar.this, new OnCompleteListener() {
		        	@Override
					public void notifySuccess() {
						showToast(getString(R.string.msg_message_has_been_sent, message));
					}

		        	@Override
					public void notifyFailure() {
					}
				}, message, printerList);
	        	// Sends the message to the chosen printers; the string given here is the text for
	        	// an unset printer, and success toasts the sent message.
	        	task.autoPrint(getString(R.string.msg_printer_has_not_been_setup));
			}
		});

		alert.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		alert.setCancelable(false);
		alert.create().show();
		return;
	}
	
	/**
	 * Clears the grid selection, then requests a load. Only the first pending request starts a
	 * task with the busy dialog; later ones are counted and handled by the running task's
	 * follow-up pass.
	 */
	private void refresh() {
		adapter.resetSelected();
		if (updateCount.getAndAdd(1) == 0) {
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(true),0);
		}
	}

	@Override
	public void orderUpdate(final DishManagerObserver.Update updateType,final Object data) {
		// If the open selection dialog lists an order whose receipt number was just updated, the
		// dialog is closed on the UI thread and the user is asked to reselect, because its list
		// may be stale.
		final OrderDialogSelection.DialogSelection sel = selection;
		if(sel != null && data instanceof NotifyOrderNo){
			NotifyOrderNo _data = (NotifyOrderNo)data;
			if( _data.updatedOrderNo != null){
				for(Order order : sel.gTable.getListOrder()){
					if(selection == null) break;
					for(Long updatedOrderNo : _data.updatedOrderNo){
						if(updatedOrderNo.longValue() == order.getReceiptNo()){
							if(selection != null && sel.d.isShowing()){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (selection != null) {
											selection.d.dismiss();
											selection = null;
											AlertUtils.showToast(BrowseTableOpenBar.this, R.string.msg_browse_table_reselect);
										}
									}
								});
								break;
							}
						}
					}
				}
			}
		}
		// Observer updates start a background load without the busy dialog. The first starts at
		// once and sets the 100 ms delay, so catch-up passes triggered by the updates that follow
		// are spaced out.
		if (updateCount.getAndAdd(1) == 0) {
			if (delayForUpdate == 0) {
				delayForUpdate = 100;
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(false),0);
			} else {
				TaskHelper.execute(getActivity(), new UpdateAsyncTask(false),delayForUpdate);
			}
		}
	}

	@Override
	public DishManager getManager() {
		return manager;
	}
}
