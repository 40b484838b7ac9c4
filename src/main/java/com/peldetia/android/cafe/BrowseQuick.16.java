/*
 * Runs the quick-order screen: a grid of dishes, a list of the current order's items, an optional
 * draggable floating receipt button, and handlers for the buttons that edit the most recently
 * touched order item. updateButton places the floating button and keeps it inside the grid while
 * it is dragged. A tap on it triggers the quick receipt print, and its position is saved to
 * preferences so it returns to the same spot next time. The item-edit handlers all act on
 * adpterOrderDetail.getLastOrder() and do nothing when no item is selected. A multi-select action
 * mode hides the payment and button panels while order lines are picked for printing, and restores
 * them when it closes.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.helper.UIOpenDishComment;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;

import nl.evlemex.keyboard.CustomKeyboard;

/**
 * The activity itself is the grid's item-click, tutorial and touch listener, so callbacks from the
 * layout and adapter come back to this instance.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {
	/**
	 * Actions handled by onClickButton. ADD_1 to ADD_10 map to quantities 1 to 10. Every other
	 * value opens a dialog or runs an action instead of saving a quantity.
	 */
	enum BUTTON_TYPE {
		SORT, // sort
		HIDE, // hide
		CANCEL, // cancel
		MORE, // more
		ADD_1,
		ADD_2,
		ADD_3,
		ADD_4,
		ADD_5,
		ADD_6,
		ADD_7,
		ADD_8,
		ADD_9,
		ADD_10,
		EDIT_WEIGHT,
		EDIT_AUTO,
		EDIT_QUANTITY
	}

	/**
	 * Used for password dialogs, user-role checks and building edit dialogs. Every handler that
	 * uses it expects it to be non-null.
	 */
	DishManager manager = null;
	/**
	 * Its left, top, right and bottom edges bound the floating button's position while it is
	 * dragged.
	 */
	GridView gridViewBrowse = null;
	/**
	 * Chooses which set of panels the print action mode hides and restores. When true, only the
	 * custom keyboard is dismissed.
	 */
	boolean mobileView = true;

	/**
	 * Holds the order lines. getExistOrder() is the whole order and getLastOrder() is the item the
	 * edit buttons act on.
	 */
	public QuickOrderItemAdapter adpterOrderDetail;
	private RelativeLayout relativeLayout_Main;
	View layoutTotal;
	/**
	 * Row view that is redrawn after the quantity dialog changes the last order item.
	 */
	View viewLastItem = null;
	LinearLayout layoutPaymentparent;
	/**
	 * Offset from the finger's raw position to the button's top-left corner, taken on ACTION_DOWN.
	 * Adding it during a move keeps the button from jumping under the finger.
	 */
	float dX, dY;
	/**
	 * Current button position. It is loaded from preferences, clamped during drags and saved back
	 * on ACTION_UP.
	 */
	float posX, posY;
	/**
	 * Raw touch position at ACTION_DOWN, used to tell a short wobble from a real drag.
	 */
	int prevX, prevY;
	boolean isMove;
	private RelativeLayout relative_layout_float;
	/**
	 * Boxed so that null means the preference has not been read yet. It is read once, and later
	 * updateButton calls reuse the cached value.
	 */
	Boolean floatingButton;
	private ActionMode actionMode;
	CustomKeyboard mCustomKeyboard;

	/**
	 * Either hides the floating receipt button when the preference is off, or restores its saved
	 * position and installs the drag-and-tap touch handling.
	 */
	void updateButton(Activity act) {

		if (floatingButton == null) {
			floatingButton = PrefManager.getQuickFloatingButton(act);
		}

		if (!floatingButton) {
			relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
			relative_layout_float.setVisibility(View.GONE);
			return;
		}

		// Display metrics are filled here but the clamping below uses the grid's edges, not the
		// screen size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		posX = PrefManager.getFloatButtonPositionX(this);
		posY = PrefManager.getFloatButtonPositionY(this);

		relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);

		if (relative_layout_float != null)
		{
			// A saved position is applied only when both coordinates are positive. Otherwise the
			// button keeps its layout position. The move is posted 50 ms later on a Handler bound
			// to the calling thread's looper.
			if (posX > 0 && posY > 0) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						relative_layout_float.setX(posX);
						relative_layout_float.setY(posY);
					}
				}, 50);

			}

			relative_layout_float.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View view, MotionEvent event) {

					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Asks relativeLayout_Main and its ancestors not to intercept this
						// gesture, so a container cannot take over the drag.
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
						dX = view.getX() - event.getRawX();
						dY = view.getY() - event.getRawY();
						prevX = (int) event.getRawX();
						prevY = (int) event.getRawY();
						lastAction = MotionEvent.ACTION_DOWN;
						isMove = false;
						break;

					case MotionEvent.ACTION_MOVE:
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);

						// keep the button inside the grid bounds
						posX = (event.getRawX() + dX);
						// Clamp example: with the grid spanning x 0 to 1080 and a 120 px wide
						// button, a raw x of 1050 with dX of -40 gives 1010, which is cut back to
						// 960 so the whole button stays visible.
						posY = (event.getRawY() + dY);
						if (posX > (gridViewBrowse.getRight() - view.getWidth())) {
							posX = gridViewBrowse.getRight() - view.getWidth();
						} else if (posX < gridViewBrowse.getLeft()) {
							posX = gridViewBrowse.getLeft();
						}
						if (posY < gridViewBrowse.getTop()) {
							posY = gridViewBrowse.getTop();
						} else if (posY > gridViewBrowse.getBottom() - view.getHeight()) {
							posY = gridViewBrowse.getBottom() - view.getHeight();
						}
						view.setY(posY);
						view.setX(posX);
						lastAction = MotionEvent.ACTION_MOVE;
						isMove = true;

						break;

					case MotionEvent.ACTION_UP:
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
						// treat as a click when not moved, or moved less than 10 pixels
						if (isMove) {
							// A drag that ends within 10 px of the press point on both axes still
							// counts as a tap. For example, a press at (100,200) and release at
							// (105,207) prints, while a release at (100,215) only moves the
							// button.
							if (Math.abs(prevX - event.getRawX()) < 10 && Math.abs(prevY - event.getRawY()) < 10) {
								onClickQuickPrintReceipt(null);
							}
						} else {
							onClickQuickPrintReceipt(null);
						}
						Log.d("==posX", String.valueOf(posX));
						Log.d("==posY", String.valueOf(posY));
						// The position is saved on every release, including taps, so the last
						// value of posX and posY is what gets restored.
						PrefManager.setFloatButtonPositionX(BrowseQuick.this, posX);
						PrefManager.setFloatButtonPositionY(BrowseQuick.this, posY);
						Log.d("===up", "up");
						break;

					default:
						return false;
					}

					return false;
				}
			});
		}

	}

	/**
	 * Opens the device settings with action "quick" behind a password dialog. Client devices need
	 * only NORMAL level; other devices need ADMIN.
	 */
	public void onClickCustomization(View view) {
		Intent i = new Intent(this, OrderDeviceSetting.class);
		i.setAction("quick");

		if (PrefManager.isClient()) {
			this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.NORMAL);
		} else {
			this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.ADMIN);
		}
	}

	/**
	 * Opens the advanced table browser behind a NORMAL-level password dialog.
	 */
	public void onClickBookmark(View view) {
		Intent i = new Intent(this, BrowseTableAdvance.class);
		this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.NORMAL);
	}

	// Print Order
	private void setPrintOrderMultipleActionMode() {
		// Starts a contextual action mode for choosing order lines to print. Closing it prints the
		// selection unless the cancel item was used.
		actionMode = startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Title of the bar
				mode.setTitle("Print Order");
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.action_checkout_multiselect, menu);
				Log.d("====create action mode", "yes");
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				Log.d("====prepare action mode", "yes");
				// Returning false tells the framework the menu did not change, so it is not
				// redrawn on each prepare call.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				Log.d("====action item click", "yes");
				int itemId = item.getItemId();
				if (itemId == R.id.action_cancel) {
					// Finish the context menu
					cancel = true;
					mode.finish();
					return true;
				} else if (itemId == R.id.action_select_all) {
					adpterOrderDetail.setMutipleSelect(2/* select all */);
					return true;
				} else if (itemId == R.id.action_unselect_all) {
					adpterOrderDetail.setMutipleSelect(1/* un-select all */);
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				Log.d("====Destroy", "yes");
				// Printing happens only when the mode was not cancelled and at least one line is
				// selected. An empty selection closes with no print.
				if (!cancel) {
					if (adpterOrderDetail.getSelectedCount() > 0) {
						printOrder();
					}
				}

				// Reset here so the next action mode starts uncancelled. The adapter then leaves
				// multi-select and every panel hidden on entry is shown again.
				cancel = false;
				adpterOrderDetail.isSelectMultiple(false);
				adpterOrderDetail.setMutipleSelect(0);
				isMultipleSelect = false;
				layoutPaymentparent.setVisibility(View.VISIBLE);
				layoutTotal.setVisibility(View.VISIBLE);
				findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
				if (mobileView) {
					Log.d("==is Mobile", " Swipeable view left right");

					if (mCustomKeyboard.isCustomKeyboardVisible()) {
						mCustomKeyboard.hideCustomKeyboard();
					}
				} else {
					// The presence of layout_land_3buttons marks the landscape layout. There,
					// layoutButtons12 gets back its quickButton_width width and full height,
					// undoing the 0 by 0 size set when the mode started.
					if (findViewById(R.id.layout_land_3buttons) != null) {
						Log.d("==is Landscape View", "true");
						findViewById(R.id.layoutButtons).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_land_3buttons).setVisibility(View.VISIBLE);
						findViewById(R.id.layoutGridViewOrder).setVisibility(View.VISIBLE);
						LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons12);
						layout.setLayoutParams(new LinearLayout.LayoutParams(
								getResources().getDimensionPixelOffset(R.dimen.quickButton_width),
								LinearLayout.LayoutParams.MATCH_PARENT));
						layout.requestLayout();
					} else {
						Log.d("==is Mobile ", "Simple view");
						findViewById(R.id.layoutButtons).setVisibility(View.VISIBLE);
						findViewById(R.id.layout3Buttons).setVisibility(View.VISIBLE);
						if (mCustomKeyboard.isCustomKeyboardVisible()) {
							mCustomKeyboard.hideCustomKeyboard();
						}
					}
				}
			}
		});
		// These panels are hidden only after startActionMode returns, and they are shown again in
		// onDestroyActionMode.
		layoutTotal.setVisibility(View.GONE);
		findViewById(R.id.layoutHeader).setVisibility(View.GONE);
		layoutPaymentparent.setVisibility(View.GONE);
		if (mobileView) {
			Log.d("==is Mobile", " Swipeable view left right");
			if (mCustomKeyboard.isCustomKeyboardVisible()) {
				mCustomKeyboard.hideCustomKeyboard();
			}
		} else {
			if (findViewById(R.id.layout_land_3buttons) != null) {
				Log.d("==is Landscape View", "true");
				findViewById(R.id.layout_land_3buttons).setVisibility(View.GONE);
				findViewById(R.id.layoutGridViewOrder).setVisibility(View.GONE);
				LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons12);
				// A 0 by 0 layout size collapses the button column without changing its
				// visibility.
				layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				layout.requestLayout();
			} else {
				Log.d("==is Mobile ", "Simple view");
				findViewById(R.id.layout3Buttons).setVisibility(View.GONE);
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
			}
		}
		isMultipleSelect = true;

		adpterOrderDetail.isSelectMultiple(true);
		// The adapter switches to multi-select starting from mode 1, which the action menu labels
		// un-select all, so no line starts checked.
		adpterOrderDetail.setMutipleSelect(1);
	}

	/**
	 * Set true while the print action mode is open and false when it closes.
	 */
	boolean isMultipleSelect;
	int lastAction;
	/**
	 * Set only by the cancel menu item and cleared each time the action mode is destroyed.
	 */
	boolean cancel;

	/**
	 * Sends the adapter's selected lines together with the order that holds them to the shared
	 * OrderProgressStation instance for printing.
	 */
	private void printOrder() {
		OrderProgressStation.getInstance().printOrder(this, adpterOrderDetail.getSelectedOrder(), null,
				adpterOrderDetail.getExistOrder());
	}

	/**
	 * Toggles the order's promotion sort. The returned state chooses the toast, then update()
	 * refreshes the screen. Does nothing before the adapter exists.
	 */
	public void onClickSortPromotion(View view) {
		if (adpterOrderDetail != null) {
			if (adpterOrderDetail.getExistOrder().toggleSortPromotion()) {
				AlertUtils.showToast(this, R.string.sort_by_promotion);
			} else {
				AlertUtils.showToast(this, R.string.sort_by_ordering);
			}
			update();
		}
	}

	/**
	 * Applies a BUTTON_TYPE to the last selected order item. Dialog and action cases act right
	 * away and leave qty at 0. ADD cases set qty, which is then saved without showing a dialog.
	 */
	private void onClickButton(BUTTON_TYPE buttonType) {
		if (adpterOrderDetail == null || adpterOrderDetail.getLastOrder() == null)
			return;

		OrderDetail orderDetail = adpterOrderDetail.getLastOrder();

		int qty = 0;
		switch (buttonType) {
		case MORE:
			AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
			break;
		case CANCEL:
			AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
			break;
		case EDIT_QUANTITY:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.QUANTITY);
			break;
		case EDIT_AUTO:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.AUTO);
			break;
		case EDIT_WEIGHT:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.WEIGHING_SCALE);
			break;
		case SORT:
			onClickSortPromotion(null);
			break;
		case HIDE:
			hideLastItemView();
			break;
		case ADD_10:
			qty = 10;
			break;
		case ADD_9:
			qty = 9;
			break;
		case ADD_8:
			qty = 8;
			break;
		case ADD_7:
			qty = 7;
			break;
		case ADD_6:
			qty = 6;
			break;
		case ADD_5:
			qty = 5;
			break;
		case ADD_4:
			qty = 4;
			break;
		case ADD_3:
			qty = 3;
			break;
		case ADD_2:
			qty = 2;
			break;
		case ADD_1:
			qty = 1;
			break;

		default:
		}

		// For example, ADD_3 builds an edit helper for the item, passes 3 to setQuantity and saves
		// it. Non-ADD types skip this block.
		if (qty > 0) {
			UIOpenDishComment mOpenDish = AlertUtils.getEditOrderDialog(this, manager,
					adpterOrderDetail.getExistOrder(), orderDetail);
			mOpenDish.setQuantity(qty);
			mOpenDish.save(null);
		}
	}

	/**
	 * Dispatches on the Integer tag of the pressed view, acting on the last selected order item. A
	 * null view opens the More dialog. A missing or non-Integer tag does nothing.
	 */
	private void onClickButtonV2(View v) {
		if (adpterOrderDetail == null || adpterOrderDetail.getLastOrder() == null)
			return;

		final OrderDetail orderDetail = adpterOrderDetail.getLastOrder();

		if (v == null) {
			AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
		} else {
			if (v.getTag() == null)
				return;

			if (v.getTag() instanceof Integer) {
				if ((Integer) v.getTag() == 0) // Cancel
				{
					AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
				} else if ((Integer) v.getTag() == 1) // Hide
				{
					hideLastItemView();
				} else if ((Integer) v.getTag() == 2) // Save customization
				{
					askSaveOrderCustomization(null);

				} else if ((Integer) v.getTag() == 3) // More
				{
					AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
				} else if ((Integer) v.getTag() == 4) // Sort
				{
					onClickSortPromotion(null);
				} else if ((Integer) v.getTag() == 5) // modifier
				{
					onClickModifier(orderDetail);
				} else if ((Integer) v.getTag() == 6) // discount
				{
					// A user who is a waiter but neither admin nor cashier is refused the discount
					// dialog. Anyone holding either of those roles may open it.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else
						AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
								UIOpenDishComment.MODE.DISCOUNT);
				} else if ((Integer) v.getTag() == 7) // Spill
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.WASTAGE_SPILL);
				} else if ((Integer) v.getTag() == 8) // Member
				{

					// The member dialog is refused only when the user is waiter-only and
					// MyPlan.getPlanMembership returns 10. In every other case it opens.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
							&& MyPlan.getPlanMembership(this) == 10) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else {
						AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
								UIOpenDishComment.MODE.MEMBER);
					}

				} else if ((Integer) v.getTag() == 9) // Compliment
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.COMPLIMENTORY);
				} else if ((Integer) v.getTag() == 10) // Split
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.SPLIT);
				} else if ((Integer) v.getTag() == 11) // Progress Status
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.PROGRESS_STATUS);
				} else if ((Integer) v.getTag() == 12) // Quantity
				{
					// Quantity edits are refused once the order status is 1 or more, if the user
					// is waiter-only or the checkout-modify-quantity preference is off. A status-0
					// order is always editable.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
							&& adpterOrderDetail.getExistOrder().getStatus() >= 1) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else if (!PrefManager.getCheckoutModifyQuantity(this)
							&& adpterOrderDetail.getExistOrder().getStatus() >= 1) {

						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else {
						// The list is refreshed before the quantity input dialog opens.
						adpterOrderDetail.notifyDataSetChanged();
						manager.getUI().inputQtyDialog(orderDetail.getQuantity(), orderDetail.getDishName(), this,
								new OnCompleteListenerWithValue() {

									@Override
									public void notifySuccess(Object result) {
										// result has to be the quantity
										if (result != null && result instanceof Integer) {
											Integer quantity = (Integer) result;

											// The dialog's result is used only when it is an
											// Integer. The row view and list are redrawn only when
											// setQuantity reports a change. A failure callback is
											// ignored.
											if ((orderDetail.setQuantity(adpterOrderDetail.getExistOrder(), quantity))) {
												adpterOrderDetail.setOrderDetailView(viewLastItem, orderDetail);
												adpterOrderDetail.notifyDataSetInvalidated();
											}
										}
									}

									@Override
									public void notifyFailure(Object o) {

									}

								});
					}
				} else if ((Integer) v.getTag() == 13) // Auto
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.AUTO);
				} else if ((Integer) v.getTag() == 14) // For Weight Scale
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.WEIGHING_SCALE);
				} else if ((Integer) v.getTag() == 15) // Add S&C
				{
					addServiceCharge(orderDetail);
				} else if ((Integer) v.getTag() == 16) // Remove S&C
				{
					removeServiceCharge(orderDetail);
				} else if ((Integer) v.getTag() == 17)
				{
					// not yet available
					Toast.makeText(BrowseQuick.this, "Coming soon...", Toast.LENGTH_SHORT).show();
				} else if ((Integer) v.getTag() == 18)
				{
					// not yet available
					Toast.makeText(BrowseQuick.this, "Coming soon...", Toast.LENGTH_SHORT).show();
				} else {
					// Tags 19 to 28 map to quantities 1 to 10, so tag 23 gives 5. Any other tag
					// leaves qty at 0 and nothing is saved.
					int qty = 0;
					if ((Integer) v.getTag() == 19) // 1
					{
						qty = 1;
					} else if ((Integer) v.getTag() == 20) // 2
					{
						qty = 2;
					} else if ((Integer) v.getTag() == 21) // 3
					{
						qty = 3;
					} else if ((Integer) v.getTag() == 22) // 4
					{
						qty = 4;
					} else if ((Integer) v.getTag() == 23) // 5
					{
						qty = 5;
					} else if ((Integer) v.getTag() == 24) // 6
					{
						qty = 6;
					} else if ((Integer) v.getTag() == 25) // 7
					{
						qty = 7;
					} else if ((Integer) v.getTag() == 26) // 8
					{
						qty = 8;
					} else if ((Integer) v.getTag() == 27) // 9
					{
						qty = 9;
					} else if ((Integer) v.getTag() == 28) // 10
					{
						qty = 10;
					}

					if (qty > 0) {

						// The same role and status checks as the quantity dialog apply before a
						// preset quantity is saved.
						if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
								&& adpterOrderDetail.getExistOrder().getStatus() >= 1) {
							Toast.makeText(this,
									getResources().getString(R.string.erryou_dont_have_permission_to_acess),
									Toast.LENGTH_SHORT).show();
						} else if (!PrefManager.getCheckoutModifyQuantity(this)
								&& adpterOrderDetail.getExistOrder().getStatus() >= 1) {

							Toast.makeText(this,
									getResources().getString(R.string.erryou_dont_have_permission_to_acess),
									Toast.LENGTH_SHORT).show();
						} else {
							// Saved directly through the edit helper with the chosen quantity,
							// without any further user input.
							UIOpenDishComment mOpenDish = AlertUtils.getEditOrderDialog(this, manager,
									adpterOrderDetail.getExistOrder(), orderDetail);
							mOpenDish.setQuantity(qty);
							mOpenDish.save(null);
						}
					}
				}

			}
		}

	}

}
