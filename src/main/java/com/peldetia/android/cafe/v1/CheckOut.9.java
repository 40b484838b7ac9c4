/*
 * A checkout screen for one order, holding the current order, the DishManager and a static
 * CheckOutItemAdapter that every dialog and task redraws through. Confirmation dialogs change the
 * order only when Apply is pressed: they apply voucher discounts at bill or line level and record
 * the redeemed reward on the order's member. Background tasks recompute promos and caches, clear
 * the remote-change flag, or move chosen lines into a new order with a fresh receipt number, then
 * repaint on the UI thread. CheckTask places a tutorial overlay chosen by the static tutorialStep.
 * The isFirstStart flag is shared, and whichever task finishes first clears it and hides the
 * custom keyboard.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.v1.adapter.CheckOutItemAdapter;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckOut extends Activity implements AdapterView.OnItemClickListener, DishManagerObserver, ActionMode.Callback, TutorialView.TutorialListener, InterfaceBookmarkDialog {
	/**
	 * Static, so it is shared by every instance of this screen; the dialogs and tasks redraw the
	 * list through this reference instead of holding their own.
	 */
	public static CheckOutItemAdapter adapter;
	/**
	 * Static step that selects which tutorial overlay CheckTask draws; REFUND and CANCEL draw
	 * nothing.
	 */
	public static Mode tutorialStep = Mode.PENDING;
	AdapterLinearLayout listView;
	DishManager manager = null;
	Order order = null;
	/**
	 * Passed to adapter.updateOrderCache so the cached rows are built for this screen state.
	 */
	Mode mode = Mode.PENDING;
	boolean cancel = false;
	CustomKeyboard mCustomKeyboard = null;
	ProgressDialog dialogProgress = null;    
	/**
	 * Stays true until the first RefreshAsyncTask or AsyncTaskUpdateUI finishes; while true,
	 * AsyncTaskUpdateUI always shows its loading dialog.
	 */
	boolean isFirstStart = true;
	/**
	 * Set to false each time CheckTask adds a tutorial overlay.
	 */
	public boolean isViewInstruction = true;
	/**
	 * Child index used to anchor the first tutorial overlay; 1 is the second row.
	 */
	private int chooseItem = 1;

	public static enum Mode {
		PENDING,
		BILLING,
		PAID,
		REFUND,
		CANCEL;
	}
	
	/**
	 * Shows a dialog that cannot be dismissed with Back; only Apply changes the order. The type
	 * string picks how amount is used: a bill value, a bill percentage, or a per-line value or
	 * percentage limited by category or SKU. Any other type changes no discounts but still records
	 * the reward on the member.
	 */
	public Dialog showEberDiscountDialog(Activity activity, final String type, final Order selectedOrder, final double amount, final String voucherNo, final String sku, final String category, final JSONObject data, final JSONObject requestRedeemReward) {

		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.redeem_voucher);
		builder.setMessage(R.string.redeem_voucher_description);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DishManager.eventInfo("PaymentManager", "Click to apply the redeem reward");
				// Requires the order's member to be an EberMember; the cast fails for any other
				// member type.
				EberMember member = (EberMember) selectedOrder.getMember();
				
				List<OrderDetail> list = selectedOrder.getAll(false);
				// Rewards are reset before the switch and the new reward data is added after it,
				// so every branch ends with the same member update.
				member.setRewards(null);
				switch (type) {
				
				// The bill-value branch first removes earlier voucher discounts from lines (notes
				// containing the marker this dialog writes) and restores their original price,
				// then adds one negative discount; an amount of 5 becomes -5.
				case "BILL_DISCOUNT_AMOUNT":
					for(OrderDetail item : list) {
						
						try {
							// JSONObject.get throws when the key is absent; the exception is
							// caught, so a line without an item_discount_note is left as it is.
							if(((String) item.getOthers().get("item_discount_note")).contains("Eber")) {
								item.setDiscount(0, true);
								item.setItemDiscountNote("");
								item.setPriceValue(item.getOriginalPriceVal(true));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					addEberDiscountByValue("Eber #" + voucherNo, "[DA]", -amount);
					selectedOrder.setMember(member);
					break;
				// The percentage branch clears voucher discounts from lines and any value
				// discount, then stores amount as the order-level discount with the voucher note.
				case "BILL_DISCOUNT_PERCENTAGE":
					
					for(OrderDetail item : list) {
						try {
							if(((String) item.getOthers().get("item_discount_note")).contains("Eber")) {
								item.setDiscount(0, true);
								item.setItemDiscountNote("");
								item.setPriceValue(item.getOriginalPriceVal(true));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					selectedOrder.removeDiscountByValueOrder();
					selectedOrder.setDirty(true);
					selectedOrder.setDiscount(amount);
					selectedOrder.setDiscountNote("Eber #" + voucherNo);
					break;
				// Line-level branches first zero the order-level and printed discounts so the bill
				// and line discounts do not stack.
				case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
					selectedOrder.setDiscount(0);
					selectedOrder.setPrintedDiscount(0);
					selectedOrder.removeDiscountByValueOrder();
					selectedOrder.setDirty(true);
										
					for (OrderDetail item : list) {
						// String.contains is a substring match: with category "Hot Drinks,Cakes" a
						// line in "Cakes" matches, and so does a line in "Cake".
						if (item.getCategoryNameWithoutFilter(true) != null && category.contains(item.getCategoryNameWithoutFilter(true))) {
							setItemDiscount(item, "Eber #" + voucherNo, amount);
						}
					}
					break;
				case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
					selectedOrder.setDiscount(0);
					selectedOrder.setPrintedDiscount(0);
					selectedOrder.removeDiscountByValueOrder();
					selectedOrder.setDirty(true);
					
					for (OrderDetail item : list) {
						if (item.getCategoryNameWithoutFilter(true) != null && category.contains(item.getCategoryNameWithoutFilter(true))) {
							setItemPercentageDiscount(item, "Eber #" + voucherNo, amount);
						}
					}
					break;
				case "ITEM_DISCOUNT_SKU_AMOUNT":
					selectedOrder.setDiscount(0);
					selectedOrder.setPrintedDiscount(0);
					selectedOrder.removeDiscountByValueOrder();
					selectedOrder.setDirty(true);
					for (OrderDetail item : list) {
						// Same substring match on item code, so SKU "A12" also matches a line
						// coded "A1".
						if (item.getItemCode() != null && sku.contains(item.getItemCode())) {
							setItemDiscount(item, "Eber #" + voucherNo, amount);
						}
					}
					break;
				case "ITEM_DISCOUNT_SKU_PERCENTAGE":
					selectedOrder.setDiscount(0);
					selectedOrder.setPrintedDiscount(0);
					selectedOrder.removeDiscountByValueOrder();
					selectedOrder.setDirty(true);
					for (OrderDetail item : list) {
						if (item.getItemCode() != null && sku.contains(item.getItemCode())) {
							setItemPercentageDiscount(item, "Eber #" + voucherNo, amount);
						}
					}
					break;
				default:
					break;
				}
				// Runs for every type, including unknown ones: the reward data is added and the
				// previous redeem request is replaced by this one.
				member.addRewards(data);
				member.removePrevRequestRedeemReward();
				member.addRequestRedeemReward(requestRedeemReward);
				selectedOrder.setMember(member);
				// The order was changed in place, so only a redraw through the shared adapter is
				// needed.
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
		dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * On Apply, the given line is removed from the in-memory order and its stored row is deleted
	 * by global id before a negative discount of amount is added under taxId.
	 */
	public Dialog showEberDollarDiscountDialog(Activity activity, final List<OrderDetail> list, final OrderDetail item, final long taxId, final double amount, final String voucherNo) {

		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.redeem_voucher);
		builder.setMessage(R.string.redeem_voucher_description);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removal happens before the discount is added, so the discount is not computed
				// against the removed line.
				order.removeEberOrder(item);
				manager.getOrderDataSource().deleteOrderDetailByGlobalId(item.getGlobalId());
				addItemDiscount(taxId, voucherNo, "Std[DA]", -amount);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
		dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * On Apply, amount is set as the line's discount, then setItemDiscount records it with the
	 * voucher number as note.
	 */
	public Dialog showItemDollarDiscountDialog(Activity activity, final OrderDetail item, final long taxId, final double amount, final String voucherNo) {

		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.redeem_voucher);
		builder.setMessage(R.string.redeem_voucher_description);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				item.setDiscount(amount, true);
				setItemDiscount(item, voucherNo, amount);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
		dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Percentage version of the line dialog: the percentage is set on the line, then passed to
	 * setDiscount with the voucher number.
	 */
	public Dialog showItemPercentageDiscountDialog(Activity activity, final OrderDetail item, final long taxId, final double percentage, final String voucherNo) {

		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.redeem_voucher);
		builder.setMessage(R.string.redeem_voucher_description);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				item.setDiscount(percentage, true);
				setDiscount(item, voucherNo, percentage);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		});
		dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * The background step does nothing and returns null; the task shows a blocking loading dialog
	 * and then, on the UI thread, either asks whether to reload the order or shows the error
	 * panel.
	 */
	class RefreshAsyncTask extends AsyncTask<Integer, Integer, String>
    {

		private ProgressDialog dialog;  
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(CheckOut.this);
            dialog.setMessage(getString(R.string.msg_loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

            super.onPreExecute();
        }
        
        protected void onProgressUpdate(Integer...values){
        	
            super.onProgressUpdate(values);
        }
        
        protected void onPostExecute(String code){
        	
        	if(dialog != null){
        		dialog.dismiss();
        	}
        	
        	// Also done in AsyncTaskUpdateUI; whichever finishes first hides the keyboard once.
        	if(isFirstStart){
        		isFirstStart = false;
        		if(mCustomKeyboard.isCustomKeyboardVisible()) 
        			mCustomKeyboard.hideCustomKeyboard();
        	}
        	
			// Yes reloads with the current manager and order; No closes the activity.
			if(isReadyToExit()){
				AlertDialog.Builder builder = new AlertDialog.Builder(CheckOut.this);
				builder.setTitle(R.string.title_refresh_order);
			    builder.setMessage(R.string.msg_refresh_order);
			    builder.setCancelable(false);
			    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   refresh(CheckOut.this, manager, order);
			           }
			    });
			    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   finish();
			           }
			    });
			    builder.create().show();
			}else{
				// When isReadyToExit is false, no prompt is shown; only the error layout is made
				// visible.
				findViewById(R.id.linearLayoutError).setVisibility(View.VISIBLE);
			}
        	super.onPostExecute(code);
        }

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}
    }

	/**
	 * Draws one tutorial overlay for the current tutorialStep, anchored either to a view's
	 * on-screen rectangle or to a computed one.
	 */
	class CheckTask implements Runnable {

		@Override
		public void run() {
			if(tutorialStep == Mode.PENDING){
				// The overlay is added whenever the list has any child. The rectangle is filled
				// only if the child at chooseItem exists, so with a single row an empty rectangle
				// is passed.
				if(listView.getChildCount() > 0){
					Rect rect = new Rect();
					if(listView.getChildAt(chooseItem) != null)
						listView.getChildAt(chooseItem).getGlobalVisibleRect(rect);
						// The text depends on whether the referrer tutorial id equals CAFE_1.
						int	content = PreferencesHelper.getReferrerTutorialId(CheckOut.this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue() ? R.string.tutorial_cafe_1_confirm : R.string.tutorial_confirm;
									TutorialView.getInstance().addTutorialView(CheckOut.this, CheckOut.this, rect,R.layout.tutorial_confirm_billing, content, 0);
									isViewInstruction = false;
				}
			}else if(tutorialStep == Mode.BILLING){
				Rect rect = new Rect();
				findViewById(R.id.button_bill).getGlobalVisibleRect(rect);
				int	content = PreferencesHelper.getReferrerTutorialId(CheckOut.this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue() ? R.string.tutorial_cafe_1_billing : R.string.tutorial_bill;
				TutorialView.getInstance().addTutorialView(CheckOut.this, CheckOut.this, rect,R.layout.tutorial_button_bill,	content);
				isViewInstruction = false;
					
			}else if(tutorialStep == Mode.PAID){
				// There is no anchor view for this step, so the rectangle is derived from the
				// screen size with integer division. For 1080x1920: width 216, height 211, yR =
				// 1920 - 844 = 1076, xR = 864, giving (864,1076,1080,1287) at the right edge, four
				// row-heights up from the bottom.
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);

				int width = (size.x*20/100);
				int height = (size.y*11/100);
				int yR = (size.y) - (height * 4);
				int xR = (size.x) - width;
				Rect rect = new Rect(xR,yR,xR+width,yR+height);
				// Other tutorials pass 0 as the arrow.
				int	arrow = PreferencesHelper.getReferrerTutorialId(CheckOut.this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue() ? R.drawable.arrow9 : 0;
				TutorialView.getInstance().addTutorialView(CheckOut.this, CheckOut.this, rect,	R.layout.tutorial_button_paid, R.string.tutorial_paid, arrow);
				isViewInstruction = false;
			}
		}
		
	}
	
	@Override
	public Activity getActivity(){
		return this;
	}

	/**
	 * Returning false tells ActionMode that the menu was not updated.
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
	
	/*
	 * Split order and save, then display the split order.
	 */
	class SpiltAsyncTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Filled in doInBackground and read in onPostExecute only when no error text was returned.
		 */
		Order newOrder = null;
		List<OrderDetail> lOrders = null;
		public SpiltAsyncTask(List<OrderDetail> lOrders){
			this.lOrders = lOrders;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try{
				// A receipt number of zero or less ends the split with a failure message and saves
				// nothing.
				long receiptNo = manager.getNextReceiptNo();
				if(receiptNo <= 0)
					return getString(R.string.msg_spilt_order_has_failed);
				
				newOrder = new Order();
				// The new order copies the pax count and table from the current order.
				newOrder.setNoPax(order.getNoPax());
				newOrder.getTable().set(order.getTable());
				newOrder.setReceiptNo(receiptNo);
				for(OrderDetail od : lOrders){
					// Each moved line is re-tagged with the new receipt number and marked dirty so
					// it is stored with the new order.
					od.setReceiptNo(receiptNo);
					od.setDirty(true);
					newOrder.addDetail(od, false, false);
				}
				newOrder.setDirty(true);
				manager.saveOrder(newOrder, false);
			}catch(Exception ex){
				String temp = getString(R.string.msg_spilt_order_exception) + ex.getClass().toString() + ":" + ex.getMessage();
				DishManager.eventError("PaymentManager", temp);
				return temp;
			}
			return null;
		}

		protected void onPostExecute(String result) {
			// A non-empty result means failure. Null means success: the new order becomes current
			// and the screen is refreshed.
			if(!TextUtils.isEmpty(result)){
				showMessage(result);
			}else{
				showMessage(getString(R.string.msg_spilt_order_ok));
				manager.setCurOrder(newOrder);
				order = newOrder;
				manager.setCurOrder(order);
				refresh(CheckOut.this, manager, order);
			}
			super.onPostExecute(result);
		}
	}

	class AsyncTaskUpdateUI extends AsyncTask<Integer, Integer, List<OrderDetail>> {

		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {

			if (showDialog){
				dialog = new ProgressDialog(CheckOut.this);
				dialog.setMessage(getString(R.string.msg_loading));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}
			super.onPreExecute();		
		}

		@Override
		protected List<OrderDetail> doInBackground(Integer... params) {
			List<OrderDetail> result = null;

			// Only params[0] == 1 rebuilds data; any other value returns null and onPostExecute
			// only redraws.
			if (params != null && params.length > 0 && params[0] == 1) {
				// Promos are rescanned only while the order status is 6 or lower.
				if(order.getStatus() <= 6) {
					order.scanPromo(manager, true);
				}
				result = adapter.updateOrderCache(order, mode);
				order.getPaymentCache(false);
			}


			return result;
		}
		
		boolean showDialog = false;
		/**
		 * On first start the loading dialog is forced regardless of the argument.
		 */
		AsyncTaskUpdateUI(boolean showDialog)
		{
			if (isFirstStart)
				this.showDialog = true;
			else
				this.showDialog = showDialog;
		}
		
		/**
		 * Also closes the activity-level dialogProgress. IllegalArgumentException is caught so
		 * dismissal cannot abort onPostExecute.
		 */
		private void dismissDialog() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				if (dialogProgress != null && dialogProgress.isShowing()){
					dialogProgress.dismiss();
					dialogProgress = null;
				}
		   	} catch (IllegalArgumentException e) {}
		}

		protected void onPostExecute(List<OrderDetail> result) {
			// A rebuilt row list invalidates the whole adapter; otherwise the existing rows are
			// only notified of changes.
			if (result != null) {
				adapter.notifyDataSetInvalidated();
			} else {
				adapter.notifyDataSetChanged();
			}
			updateHeaderFooter();
			
			if(isFirstStart){
				isFirstStart = false;
				if(mCustomKeyboard.isCustomKeyboardVisible()) 
					mCustomKeyboard.hideCustomKeyboard();
			}

			dismissDialog();
			super.onPostExecute(result);
		}
	}

	/**
	 * The background step only clears the order's remote-change flag; the UI step then recomputes
	 * and redraws the payment section if the adapter has one.
	 */
	class AsyncTaskUpdatePayment extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog	dialog	= null;
		boolean showDialog = false;
		AsyncTaskUpdatePayment(boolean showDialog){
			this.showDialog = showDialog;
		}
		
		@Override
		protected void onPreExecute() {

			if (showDialog){
				dialog = new ProgressDialog(CheckOut.this);
				dialog.setMessage(getString(R.string.msg_loading));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			order.setRemoteChange(false);
			return 0;
		}

		private void dismissDialog() {
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) {}

		}

		protected void onPostExecute(Integer result) {
			// Every exception here is caught, including one from dismissing the dialog, so
			// super.onPostExecute always runs.
			try{
				if (adapter!=null && adapter.getPayment()!= null){
					adapter.getPayment().updateValue();
					adapter.getPayment().refresh(true, true);
					updateHeaderFooter();
				}
				dismissDialog();
			}catch(Exception ex){
			}
			super.onPostExecute(result);
		}
	}
}
