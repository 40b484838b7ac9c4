package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.MPay;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import java.util.HashSet;

import nl.evlemex.keyboard.CustomKeyboard;

public class CheckOut extends Activity implements
		AdapterView.OnItemClickListener, DishManagerObserver, android.view.ActionMode.Callback,
		TutorialView.TutorialListener, InterfaceBookmarkDialog {

	public enum Mode {
		PENDING, BILLING, PAID, REFUND, CANCEL
	}

	public static CheckOutItemAdapter adapter;
	public static Mode tutorialStep = Mode.PENDING;

	DishManager manager = null;
	Order order = null;
	Mode mode = Mode.PENDING;

	ActionMode mActionMode;
	boolean cancel = false;
	int actionItemId = 0;

	boolean loaded = false;

	CustomKeyboard mCustomKeyboard = null;
	AdapterLinearLayout listView;

	boolean lockChangeTable;
	public int multipleSelect = 0; // 0 - no, 1 - candidate, 2 - select
	ImageView vBookmark = null;
	public boolean isViewInstruction = true;

	/**
	 * Set once the user has been asked about leaving an order with unsaved changes.
	 */
	boolean readyToExit = false;

	private boolean isReadyToExit(){
		return readyToExit;
	}

	private void setReadyToExit(){
		this.readyToExit = true;
	}

	public boolean load(boolean update) {
		if (mCustomKeyboard == null) {
			if (manager.formatDecimalSymbolIsDot()){
				mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview,
						R.xml.hexkbd_payment);
			}else{
				mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview,
						R.xml.hexkbd_payment2);
			}
			mCustomKeyboard.setCheckOut(this);
			adapter = new CheckOutItemAdapter(this, mCustomKeyboard, order, mode);
			listView = (AdapterLinearLayout) findViewById(R.id.listview);
			listView.setAdapter(adapter);
			scrollView = (ScrollView) findViewById(R.id.scrollview);
			listView.setContainerScrollView(scrollView);
			listView.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
				@Override
				public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
					Object fromView, toView;
					if (secondPosition > firstPosition){
						fromView = secondView.getTag();
						toView = firstView.getTag();
						Log.d("###RX SWITCH####", "firstPosition ("+secondPosition+"), secondPosition  ("+firstPosition+")");
					}else{
						fromView = firstView.getTag();
						toView = secondView.getTag();
						Log.d("###RX SWAP####", "firstPosition ("+firstPosition+"), secondPosition  ("+secondPosition+")");
					}
					if (fromView instanceof OrderDetail && toView instanceof OrderDetail) {
						OrderDetail firstDetail = (OrderDetail) fromView;
						OrderDetail secondDetail = (OrderDetail) toView;
						long firstSort = firstDetail.getCreateTime();
						long secondSort = secondDetail.getCreateTime();
						if (secondSort > firstSort) {
							Log.d("###SWAP####",
									"first "+firstDetail.getDishName()+" ("+firstSort+
											"), second "+secondDetail.getDishName()+" ("+secondSort+")");
							HashSet<Long> setMeal = updateSetMeal(null,
									adapter.getListOrderDetail(), firstDetail, secondSort);
							updateSetMeal(setMeal,
									adapter.getListOrderDetail(), secondDetail, firstSort);
							adapter.refreshSortList();
						} else {
							Log.d("###NO SWAP####",
									"first "+firstDetail.getDishName()+" ("+firstSort+
											"), second "+secondDetail.getDishName()+" ("+secondSort+")");
						}
					}
				}
			});

			adapter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckOut.this.onItemClick(null, v, 0, 0);
				}
			});
			adapter.setOnDeleteClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getTag() != null && view.getTag() instanceof Integer) {
						Integer pos = (Integer) view.getTag();
						if (pos == 6) {
							order.setMemberUpdated(true);
							adapter.notifyDataSetChanged();
							deleteMembershipInOrder(order);
						}
					}
				}
			});
			listView.reloadChildViews(true);
			loaded = true;
			return true;
		}
		if (update){
			orderUpdate(DishManagerObserver.Update.TOTAL_DISH_COUNT, null);
		}
		return false;
	}

	private void deleteMembershipInOrder(Order order) {
		if (order != null) {
			order.setMembership("");
			order.setCredit("");
			for (OrderDetail orderDetail : order.getAll(false)) {
				orderDetail.setMembership("");
				orderDetail.setCredit("");
			}
		}
	}

	private boolean mutipleSelect(int actionItemId) {
		if (mActionMode != null) {
			adapter.setMutipleSelect(0);
			findViewById(R.id.layoutFooter).setVisibility(View.VISIBLE);
			return false;
		} else {
			mCustomKeyboard.hideCustomKeyboard();
			this.actionItemId = actionItemId;
			multipleSelect = 1;
			adapter.setActionForMultipleSelect(actionItemId);
			adapter.setMutipleSelect(1);
			mActionMode = startActionMode(this);
			findViewById(R.id.layoutFooter).setVisibility(View.GONE);
			return true;
		}
	}
	// Called when the action mode is created; startActionMode() was called
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflate a menu resource providing context menu items
		int title = 0;
		switch (actionItemId) {
		case R.id.action_discount:
			title = R.string.button_discount;
			break;
		case R.id.action_spilt_order:
			if (hasChanged()) {
				setupActionMessage();
				AlertUtils.showToast(this, R.string.msg_saved_before_spilt_bill);
				return false;
			}
			title = R.string.button_spilt_order;
			break;
		case R.id.action_print_order:
			title = R.string.button_reprint_order;
			break;
		case R.id.action_cancel_order:
			if (manager.isUserCancelOrder()){
				title = R.string.button_cancel_order;
			}else{
				AlertUtils.showToast(this, R.string.msg_cancel_order_not_allowed);
				return false;
			}
			break;
		default:
			return false;
		}
		mode.setTitle(title);
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(R.menu.action_checkout_multiselect, menu);
		cancel = false;
		return true;
	}

	// Called when the user selects a contextual menu item
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_select_all:
			multipleSelect = 2;
			adapter.setMutipleSelect(2);
			return true;
		case R.id.action_unselect_all:
			multipleSelect = 1;
			adapter.setMutipleSelect(1);
			return true;
		case R.id.action_cancel:
			cancel = true;
			onClickSelect(null);
			mode.finish(); // Action picked, so close the CAB
			return true;
		default:
			return false;
		}
	}

	// Called when the user exits the action mode
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (!cancel) {
			if (adapter.getSelectedCount() == 0) {
				onClickSelect(null);
			} else {
				switch (actionItemId) {
				case R.id.action_discount:
					onClickSelectedDiscount(null);
					break;
				case R.id.action_spilt_order:
					onClickSelectedBill(null);
					break;
				case R.id.action_print_order:
					onClickSelectedPrintOrder(null);
					break;
				case R.id.action_cancel_order:
					onClickSelectedCancel(null);
					break;
				}
			}
		}
		mActionMode = null;
	}

	public void addItemDiscount(String name, String key, double discount) {
		OrderDetail detail = new OrderDetail(0L, key,
				new Double(discount), System.currentTimeMillis());
		detail.setDishName(name);
		detail.setQuantity(1);
		detail.setDishSort(Long.MAX_VALUE - 1);
		order.addDetail(detail, true, false);
		order.setDiscount(0);
		order.setPrintedDiscount(0);
		onClickCheckOut(null);
	}

	public void addItemDiscount(long itemId, String name, String key, double discount) {
		OrderDetail detail = new OrderDetail(itemId, key,
				new Double(discount), System.currentTimeMillis());
		detail.setDishName(name);
		detail.setQuantity(1);
		detail.setDishSort(Long.MAX_VALUE - 1);
		order.addDetail(detail, true, false);
		order.setDiscount(0);
		detail.setItemDiscountNote(name);
		order.setPrintedDiscount(0);
		onClickCheckOut(null);
	}

	public void addDiscountByValue(double discount) {
		order.removeDiscountByValueOrder();
		order.setDirty(true);
		OrderDetail detail = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, "[DA]",
				new Double(discount), System.currentTimeMillis());
		detail.setDishName("Discount By Value");
		detail.setQuantity(1);
		detail.setDishSort(Long.MAX_VALUE - 1);
		order.addDetailItemDiscount(detail, true, false);
		order.setDiscount(0);
		order.setPrintedDiscount(0);
		onClickCheckOut(null);
	}

	public void addEberDiscountByValue(String name, String key, double discount) {
		order.removeDiscountByValueOrder();
		order.setDirty(true);
		OrderDetail detail = new OrderDetail(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL, key,
				new Double(discount), System.currentTimeMillis());
		detail.setDishName(name);
		detail.setItemDiscountNote(name);
		detail.setQuantity(1);
		detail.setDishSort(Long.MAX_VALUE - 1);
		order.addDetailItemDiscount(detail, true, false);
		order.setDiscount(0);
		order.setPrintedDiscount(0);
	}

	private void setupActionMessage() {
		LinearLayout lin = (LinearLayout)findViewById(R.id.linearLayoutError);
		TextView tv = (TextView)findViewById(R.id.textViewErrorMsg);
		if (order.isOutdated()){
			lin.setVisibility(View.VISIBLE);
			lin.setBackgroundColor(getResources().getColor(R.color.red_v2));
			tv.setText(R.string.msg_order_has_changed_remotelly);
		}else if (mode != Mode.PENDING && !manager.isUserCashier()) {
			lin.setVisibility(View.VISIBLE);
			lin.setBackgroundColor(getResources().getColor(R.color.light_grey_v2));
			tv.setText(R.string.error_no_permission_payment);
		} else if (mode == Mode.BILLING) {
			if (hasChanged()) {
				lin.setVisibility(View.VISIBLE);
				lin.setBackgroundColor(getResources().getColor(R.color.light_grey_v2));
				tv.setText(R.string.msg_order_has_changed_locally);
			} else {
				lin.setVisibility(View.GONE);
			}
		}
		else
		{
			lin.setVisibility(View.GONE);
		}
	}

	public void onClickError(View view) {
		if (order.hasNewDish()){
			onClickCheckOut(null);
		}else if (order.isOutdated()){
			refresh(this, manager, order);
		}else if (hasChanged()){
			onClickSaveRefresh();
		}
	}

	private void setupTitleIcon() {
		int resId = R.drawable.hd_order_current;
		final View vConfirm = findViewById(R.id.buttonConfirm);
		final View vPaid = findViewById(R.id.buttonPaid);
		vConfirm.setVisibility(View.GONE);
		vPaid.setVisibility(View.GONE);
		boolean hasLabel = order.getLabel() != 0;
		String text = "";
		if (vBookmark == null) vBookmark = (ImageView) findViewById(R.id.iv_bookmark);
		if (vBookmark != null) setBookmark(this);
		switch (mode) {
			case PAID:
				resId = R.drawable.hd_order_paid;
				if (hasLabel) resId = R.drawable.hd_order_paid_bm;
				text = getString(R.string.prefix_paid) + getString(R.string.payment_text, Long.toString(order.getReceiptNo()));
			break;
			case CANCEL:
				resId = R.drawable.hd_order_cancel;
				if (hasLabel) resId = R.drawable.hd_order_cancel_bm;
				text = getString(R.string.prefix_void) + getString(R.string.payment_text, Long.toString(order.getReceiptNo()));
			break;
			case REFUND:
				resId = R.drawable.hd_order_refund;
				if (hasLabel) resId = R.drawable.hd_order_refund_bm;
				text = getString(R.string.prefix_refund) + getString(R.string.payment_text, Long.toString(order.getReceiptNo()));
			break;

			default:
				resId = R.drawable.hd_order_current;
				if (hasLabel) resId = R.drawable.hd_order_current_bm;
				text = getString(R.string.payment_text, Long.toString(order.getReceiptNo()));
				if (manager.isUserCashier()) vPaid.setVisibility(View.VISIBLE);
				break;
			case PENDING:
				int dishCount = order.getNewDishCount(false);
				resId = R.drawable.hd_order_current;
				if (hasLabel) resId = R.drawable.hd_order_current_bm;
				text = getString(R.string.checkout_text, dishCount);
				vConfirm.setVisibility(View.VISIBLE);
				break;
		}
		setTitle(text);
		getActionBar().setIcon(resId);
	}

	ScrollView scrollView;

	private void setupTablePax() {
		if (multipleSelect == 0) {
			if (mCustomKeyboard.isCustomKeyboardVisible())
				findViewById(R.id.layoutFooter).setVisibility(View.GONE);
			else findViewById(R.id.layoutFooter).setVisibility(View.VISIBLE);
		}
		Button tableButton = (Button) findViewById(R.id.buttonTable);
		TextView paxView = (TextView) findViewById(R.id.textViewPax);
		order = manager.getCurOrder();
		if (order != null) {
			TableInfo tableInfo = order.getTable();

			String tableTxt = tableInfo.toString();
			if (TextUtils.isEmpty(tableTxt)) {
				tableButton.setText("?");
				tableButton.setBackgroundResource(R.drawable.button_table);
			} else {
				String tableNo;
				if (tableInfo.getSource().compareTo("s") == 0) {
					tableNo = "S";
				} else if (tableInfo.getSource().compareTo("f") == 0) {
					tableNo = "F";
				} else if (tableInfo.getSource().compareTo("i") == 0) {
					tableNo = "I";
				} else {
					if (TextUtils.isEmpty(tableInfo.getTableNote()))
						tableNo = order.getTable().getTableNo();
					else tableNo = "T:" + order.getTable().getTableNo();
				}
				if (!TextUtils.isEmpty(tableInfo.getTableNote())) {
					tableNo = tableInfo.getTableNote() + "\n" + tableNo;
				}
				tableButton.setText(tableNo);
				if (TextUtils.isEmpty(tableInfo.getTableNote()))
					tableButton.setBackgroundResource(R.drawable.button_table);
				else tableButton.setBackgroundResource(R.drawable.button_table_v2);
				String pax;
				if (TextUtils.isEmpty(order.getAgentCode())) {
					pax = getString(R.string.text_pax, Integer.toString(order.getNoPax()));
				} else {
					if (order.getNoPax() > 0)
						pax = getString(R.string.text_agent_pax, order.getAgentCode(),
								Integer.toString(order.getNoPax()));
					else pax = order.getAgentCode();
				}
				paxView.setText(pax);
			}
		} else {
			tableButton.setText(R.string.button_pax_table);
		}
	}

	public void updateHeaderFooter() {
		setupActionMessage();
		setupTitleIcon();
		setupTablePax();
		manager.sendCustomerDisplay(order, adapter.getPayment());
	}

	public void onClickConfig(View view) {
		if (DishManager.lastClick(this)) return;
		if (order.getStatus() < 7) {
			Button button = (Button) findViewById(R.id.buttonTable);
			TextView pax = (TextView) findViewById(R.id.textViewPax);

			if (lockChangeTable) {
				showToast(getString(R.string.msg_save_order_before_transfer_table));
				DishManager.resetLastClick();
			} else {
				Dialog d = manager.getUI().createTablePaxDialog(order,
						button, pax, null, null, true);
				if (d != null) d.show();
				DishManager.resetLastClick();
			}
		} else {
			showMessage(getString(R.string.msg_edit_table_not_allowed_after_paid));
			DishManager.resetLastClick();
		}
	}

	@Override
	public void onBackPressed() {
		if (TutorialView.isViewInstruction && tutorialStep == Mode.PAID) {
			if (mCustomKeyboard.isCustomKeyboardVisible()) {
				mCustomKeyboard.hideCustomKeyboard();
			}
			tutorialStep = Mode.BILLING;
			isViewInstruction = true;
			addTutorial(0);
		} else if (mCustomKeyboard.isCustomKeyboardVisible()) {
			mCustomKeyboard.hideCustomKeyboard();
		} else {
			if (manager != null && manager.getCurOrderDishCount() > 0) {
				onClickAdd(null);
				if (adapter != null && adapter.getPayment() != null) adapter.getPayment().stop();
				finish();
			} else {
				if (multipleSelect != 0) {
					onClickSelect(null);
				} else onClickExit(null);
			}
		}
	}

	private void copyRefresh(Order order) {
		final Order copyList = order.duplicate(manager, true);
		TaskHelper.execute(this,
				new AsyncTaskCheckOut(this, manager, copyList, false, 0, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						refresh(CheckOut.this, manager, copyList);
					}

					@Override
					public void notifyFailure() {
						showToast(getString(R.string.msg_copy_order_nok));
					}
				}), new Integer[]{0});
	}

	public void onClickRefund() {
		final Order copyList = order.duplicate(manager, false);
		TaskHelper.execute(this,
				new AsyncTaskCheckOut(this, manager, copyList, false, 9, new OnCompleteListener() {

					@Override
					public void notifySuccess() {
						copyList.refund(CheckOut.this, order.getReceiptNo());
						manager.saveOrder(copyList, false);
						updateMembershipOrders(copyList, false);
						refresh(CheckOut.this, manager, copyList);
					}

					@Override
					public void notifyFailure() {
						showToast(getString(R.string.msg_refund_nok));
					}
				}), new Integer[]{0});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			try {
				Uri uri = intent.getData();
				if (uri != null) {
					String scheme = uri.toString();
					if (!TextUtils.isEmpty(scheme)) {
						// MPay payment result callback
						if (scheme.startsWith("welnetia://success")) {
							String note = MPay.onIntent(scheme, order);
							if (!TextUtils.isEmpty(note)){
								adapter.getPayment().setSpecialNote(note.toString());
								onClickPrintBill(this, order, adapter.getPayment(), false, false);
								showToast("MP@Y "+getString(R.string.title_transaction_success));
								DishManager.eventInfo("MPAY Success", scheme);
							} else {
								DishManager.eventError("MPAY Failed","Empty Result. "+scheme);
								AlertUtils.showDialogMsg(this, R.string.title_transaction_fail, "Empty Result. "+scheme);
							}
						} else if (scheme.startsWith("welnetia://cancel")) {
							DishManager.eventInfo("MPAY Cancel", scheme);
							AlertUtils.showDialogMsg(this, R.string.title_transaction_cancel, scheme);
						} else {
							DishManager.eventError("MPAY Failed", scheme);
							AlertUtils.showDialogMsg(this, R.string.title_transaction_fail, scheme);
						}
					}
				}
			}catch (Exception e){
				DishManager.eventError("PaymentManager", "onNewIntent has encountered "+e.getClass().toString()+":"+e.getMessage());
			}
		}
		super.onNewIntent(intent);
	}

	public void onClickCopyOrderlist() {
		if (manager != null) {
			if (hasChanged()) {
				setReadyToExit();
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_checkout_exit_confirmation))
				.setMessage(getString(R.string.msg_checkout_exit_confirmation)).setCancelable(true)
				.setPositiveButton(R.string.button_save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (checkCanSave())
									saveOrder(order);
							}
						})
						.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyRefresh(order);
							}

						}).show();
			}else {
				copyRefresh(order);
			}
		}
	}

	public void onClickSelect(View view) {
		if (order.getStatus() >= 7) {
			showMessage(getString(R.string.msg_checkout_edit_progress_not_allowed_after_paid));
			return;
		}
		if (view == null) {
			if (multipleSelect != 0) {
				multipleSelect = 0;
			}
		} else {
			if (++multipleSelect >= 3)
				multipleSelect = 0;
			else if (multipleSelect == 1)
				showMessage(getString(R.string.msg_click_one_more_time_select_all));
		}
		adapter.setMutipleSelect(multipleSelect);
		updateHeaderFooter();
	}

}
