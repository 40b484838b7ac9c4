/*
 * Drives the quick-order screen's checkout and menu-button flow. It moves a paid order through
 * payment-note entry, payment-terminal hand-off, Eber reward redemption and point issuing, split
 * payment, and then either a confirmation dialog or direct payment. Customised menu buttons are
 * sent to AbstractFunction handlers, page navigation or group dialogs. All of this shares the
 * order held by adpterOrderDetail, the DishManager click debounce and the lockPaidOrder flag.
 * Every path that abandons payment resets the debounce and clears the flag so the next pay tap is
 * accepted.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;
import com.CRM.eber.activity.AsyncIssuePoints;
import com.CRM.eber.activity.AsyncRedeemEber;
import com.ALBENEX.twoWayGridView.TwoWayAdapterView;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.quickOrderCustomize.ParentActionConfig;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.AbstractFunction;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.FunctionGroup;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.FunctionPage;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuePointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the quick-order activity; the view mode in vType decides which list or panel updateView
 * shows.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

	public enum ViewType {

		INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
	};

	TwoWayGridView gridCGroupPagePreview;
	ViewType vType;
	DishManager manager = null;
	QuickDishItemAdapterV2 adapterBrowse;
	public QuickOrderItemAdapter adpterOrderDetail;
	private QuickDishItemDataSourceV3 quickDishItemDataSourceV3;
	ParentActionConfig parentActionConfig;
	CustomKeyboard mCustomKeyboard;
	/**
	 * Nullable; both null and false mean the table picker is not forced before ordering.
	 */
	Boolean showTableView = null;
	private boolean isQuickAdvanceView = false;
	/**
	 * Keys are function names, plus the fixed keys "Page" and "Group" that configureOnItemClickV2
	 * uses for page and group buttons.
	 */
	HashMap<String, AbstractFunction> quickCustomizedHashMap = null;
	/**
	 * Set while a payment is in progress and cleared on each failure or cancel path below.
	 */
	boolean lockPaidOrder = false;
	Profile currentProfile = null;
	Page selectedPage = null;
	List<CategoryPriceDish> categoryPriceDishList = null;
	CustomizeDataSource customizeDataSource = null;

	/**
	 * A null view marks an internal re-entry, such as after a payment note is entered, and skips
	 * the busy check that a real button tap must pass.
	 */
	public void onClickPaidOrder(View view) {

		if (DishManager.lastClick(this) && view != null) {

			DishManager.eventInfo("QuickOrder", "Quick Order is Busy!");

			return;
		}

		lockPaidOrder = true;

		final Order order = adpterOrderDetail.getExistOrder();

		clearItemView();

		// Status 7 is the code paidOrder writes as "PAID", so with no open unpaid order the button
		// switches between the paid and saved lists instead of paying.
		if (order == null || order.getStatus() >= 7) {
			// show paid list
			lockPaidOrder = false;
			if (vType == ViewType.PAID) {
				updateView(ViewType.SAVED);
			} else {
				updateView(ViewType.PAID);
			}
			return;
		}

		// check if a payment note is required for the paid type; if yes, a
		// dialog asking for it will be displayed
		if (TextUtils.isEmpty(order.getSpecialNote())) {
			final PaymentSetting paymentSetting = order.getPaidMode().getDefaultPaymentSetting();

			if (order.getPaidMode().mustPaymentNote()) {

				OnCompleteListenerWithValue listener = new OnCompleteListenerWithValue() {
					@Override
					public void notifySuccess(Object value) {
						// A String result is the entered note, which is saved before re-entering
						// with a null view; any other value counts as a cancelled prompt and
						// unlocks the button.
						if (value instanceof String) {
							order.setSpecialNote((String) value, false);
							adpterOrderDetail.notifyDataSetInvalidated();
							onClickPaidOrder(null);
						} else {
							showToast(getString(R.string.error_payment_note_is_required));
							DishManager.resetLastClick();
							lockPaidOrder = false;
						}
					}

					@Override
					public void notifyFailure(Object value) {
						DishManager.resetLastClick();
						lockPaidOrder = false;
					}
				};
				AlertUtils.showPaymenNote(this, order, paymentSetting, listener);

				return;
			}
		}

		// A true result means a terminal took over the payment or rejected the amount, so this
		// flow must stop here.
		if (checkPaymentTerminal(order)) {
			return;
		}

		final Order existOrder = adpterOrderDetail.getExistOrder();
		// Reward redemption and point issuing run only for Eber members; the else branch below
		// runs the same split and confirmation logic for other orders.
		if(existOrder.getMember()!=null&&existOrder.getMember() instanceof EberMember){
		EberMember member = (EberMember) existOrder.getMember();
		// redeem the requested Eber rewards
		if(member.getRequestRedeemRewards()!=null){
			JSONArray redeemArry = member.getRequestRedeemRewards();

			// Starts one AsyncRedeemEber task for each requested reward; an exception on one entry
			// is logged and the loop moves to the next.
			for(int i = 0 ; i < redeemArry.length(); i++){
				
				try {
					JSONObject jObj=redeemArry.getJSONObject(i);
					RedeemResults rd = new RedeemResults(jObj);
					
					CloudManager cloudManager = new CloudManager(getActivity(), manager);
					if(jObj!=null){
						String customer_id=member.getMemberId();
					String coturi = rd.getRedeemCode();
					String coomCx = rd.getQuantity();
					String coomCode=rd.getCustomStoreId();
					
					cloudManager.getPlanManager();
					String coomCid = MyPlan.getPlanOption1EberID(getActivity());
					Activity coomAc = getActivity();
					
						AsyncRedeemEber asyncRedeemEber = new AsyncRedeemEber(customer_id, coturi, coomCx, coomCode, coomCid, coomAc, existOrder, null,"0",null);
						asyncRedeemEber.execute(new String[0]);
					
					// This is the AsyncTask's lifecycle state right after launch, not the result
					// of the redemption.
					String coomSTat = asyncRedeemEber.getStatus().toString();

					DishManager.eventInfo("Payment", coomSTat);
					
					}
				} catch (Exception e) {
					DishManager.eventError("Payment", e.getMessage());
				}  
			}	
		}
		// issue Eber points
		if (existOrder.getIssuePoints()!=null && existOrder.getIssuePoints().toString()!=null
				&& !existOrder.getIssuePoints().toString().isEmpty())
		{
			Log.d("POSTIssueEXEC", "test");
			try {
					    // The stored issue-points value is parsed as generic JSON; a value that is
					    // not an object leaves issueObject null.
					    Object issuePoints = new JSONTokener(existOrder.getIssuePoints().toString()).nextValue();
					    JSONObject issueObject = null;
					    if (issuePoints instanceof JSONObject){ 
					      issueObject = (JSONObject)issuePoints;
					    } 
	
						IssuePointsResults issuePointsresults = new IssuePointsResults(issueObject);
						CloudManager cloudManager = new CloudManager(getActivity(), manager);
						String emil=member.getEmail();
						String phone=member.getPhone();
						String phoneC = member.getPhoneCode();
						String poits=issuePointsresults.getAmount();
						cloudManager.getPlanManager();
						String coomCid = MyPlan.getPlanOption1EberID(getActivity());
						Activity coomAc = getActivity();
						
						AsyncIssuePoints asyncIssuePoints = new AsyncIssuePoints( emil, phone,phoneC,poits,"0", coomCid, coomAc, existOrder, null,null);
					    asyncIssuePoints.execute(new String[0]);
						String coomSTat_poits = asyncIssuePoints.getStatus().toString();
						
						Log.d("POSTRedeemExe",coomSTat_poits);
				}
			 catch (JSONException e) {
				 Log.d("POSTRedeemExc",e.toString());
			}  
		}
		
				// When no tender amount was entered, splitPayment runs before the confirmation
				// check.
				if (existOrder.getPaidMode().getTenderAmount() == 0.0) {
					splitPayment();
				}
			// The confirmation is shown when a nonzero paid amount differs from the rounded total,
			// e.g. paid 10.05 against rounding 10.00, or when the preference always asks.
			if ((existOrder.getPaidMode() != null && existOrder.getPaidMode().getPaidAmount(false) != 0.0 && existOrder.getPaidRounding() != existOrder
							.getPaidMode().getPaidAmount(false)) || PrefManager.getQuickOrderShowConfirmationPaid(this)) {
				showPaidConfirmDialog();
			} else {
			 
				onPaidOrder();
			}
		} else {
			if (order.getPaidMode().getTenderAmount() == 0.0) {
				splitPayment();
			}
			if ((order.getPaidMode() != null && order.getPaidMode().getPaidAmount(false) != 0.0 && order.getPaidRounding() != order
							.getPaidMode().getPaidAmount(false)) || PrefManager.getQuickOrderShowConfirmationPaid(this)) {

				showPaidConfirmDialog();
			} else {
				onPaidOrder();
			}

		}

	}

	/**
	 * Computes the merged detail list and the auto-print-cancel flag first. It then reports
	 * success straight away when the order has no items or no data or print changes, so callers
	 * can chain on it either way.
	 */
	private void saveOrder(Order order, OnCompleteListener onCompleteListener) {


		List<OrderDetail> lOrderDetail = new ArrayList<OrderDetail>();
		boolean autoPrintCancelOrder = 	mergeOrders(lOrderDetail, getAutoPrintCancelOrder(BrowseQuick.this, order),
			getAutoPrintTransferOrder(BrowseQuick.this, order), null);

			if (order == null || order.getAll(false).isEmpty() || !(order.getDirty() || order.getPrintDirty())) {
				if(onCompleteListener != null){
					onCompleteListener.notifySuccess();
				}
				return;
			}
			
			onClickSave(lOrderDetail, autoPrintCancelOrder, order, onCompleteListener);
	}
	
	/**
	 * Returns true when the payment was handed to a terminal or refused, and false when the normal
	 * in-app paid flow should continue.
	 */
	boolean checkPaymentTerminal(Order order){
		PaymentDetail paymentDetail = order.fullFillPayment();
		if(paymentDetail!=null){
			String paymentTerminal = paymentDetail.getType().getPaymentSetting().getPaymentTerminal();
	    	if(!TextUtils.isEmpty(paymentTerminal)){
	    		
	    		String paymentTypeName = paymentDetail.getType().toString();
	    		
	        	final double amountPaid;
	        	// An amount of zero means the collected total. A negative amount means the
	        	// remaining balance, e.g. total 50 with 20 collected gives 30. A positive amount
	        	// is used as entered.
	        	if(paymentDetail.getAmount()==0){
	        		amountPaid = order.getCollectedAmount(true);
	        	} else if(paymentDetail.getAmount()<0){
	        		amountPaid = order.getPrintedActualTotal()-order.getCollectedAmount(true);
	        		// A balance of zero or less cannot be sent to a terminal, so the button is
	        		// unlocked and the attempt ends.
	        		if(amountPaid<=0){
	        			showToast("Invalid payable amount ("+manager.formatPrice(order.getPrintedActualTotal(), true)+") for Payment Type "+paymentTypeName);
	        			DishManager.resetLastClick();
	        			lockPaidOrder = false;
	                	return true;
	        		}
	        	} else {
	        		amountPaid = paymentDetail.getAmount();
	        	}
	    		
	    		if(PaymentActivity.checkMakePayment(this, paymentTerminal)){
	    			
	    			final int returnCode = PaymentActivity.PAYMENT_RETURN_CODE_5;
	            	
	            	// The order is saved before the terminal call, and the payment detail is read
	            	// again after saving so the terminal and type match the stored order.
	            	saveOrderOnly(new OnCompleteListener() {
						
						@Override
						public void notifySuccess() {
							PaymentDetail savedPaymentDetail = order.fullFillPayment();
							String savedPaymentTerminal = savedPaymentDetail.getType().getPaymentSetting().getPaymentTerminal();
							String savedPaymentTypeName = savedPaymentDetail.getType().toString();

	    					// The lock is released here only when makePayment returns true;
	    					// otherwise it stays set while the terminal is still working.
	    					if(PaymentActivity.makePayment(BrowseQuick.this, returnCode, savedPaymentTerminal, order, savedPaymentTypeName, amountPaid)){
	    		    			DishManager.resetLastClick();
	    		    			lockPaidOrder = false;
	    		    		}						
						}
						
						@Override
						public void notifyFailure() {
			    			DishManager.resetLastClick();
			    			lockPaidOrder = false;
						}
					});
					
			    	return true;
	    		}
	    	}
		}

    	return false;
	}

	private void paidOrder(Order order) {

		if (order != null) {
			DishManager.eventInfo("QuickOrder", "Paid Order: " + order.getReceiptNo());
		}
		
		// A missing or zero payment mode is treated as a free or unspecified payment and filled
		// with the default paid type for the full total, keeping the earlier rounding value.
		if (order.getPaidMode() == null || (order.getPaidMode() != null && order.getPaidMode().getPaidAmount(false) == 0.0)) {
			// set the paidAmount for the free use case
			double paidRounding = order.getPaidRounding();
			PaymentMode paymentMode = new PaymentMode(order);
			// The printed actual total is used when nonzero, with the printed total as the
			// fallback.
			if (order.getPrintedActualTotal() != 0.0) {
				paymentMode.add(getPaidType(null,null).getName(true), order.getPrintedActualTotal(), order.getPrintedActualTotal());
			} else {
				paymentMode.add(getPaidType(null,null).getName(true), order.getPrintedTotal(), order.getPrintedTotal());
			}
			order.setPaidMode(paymentMode);
			order.setPrintedActualTotal(paymentMode.getPaidAmount(false));
			order.setPaidRounding(paidRounding);
		}
		
		// Status 7 marks the order paid before the adapter refreshes and the timer restarts.
		order.updateOrderStatus(manager, 7, "PAID");

		adpterOrderDetail.update(order, 2);
		adpterOrderDetail.notifyDataSetInvalidated();

		startTimer(true);
	}

	public void onClickViewPaidOrderList(View view) {
		updateView(ViewType.PAID);
	}

	public void onClickViewTable(View view) {
		updateView(ViewType.TABLE);
	}

	public void onClickViewPendingOrderList(View view) {
		updateView(ViewType.SAVED);
	}

	/**
	 * Update the corresponding UI
	 * 
	 * @param order the paid order
	 */
	private void updatePaidOrder(Order order) {
		// Clearing the dirty flag stops saveOrder from treating the paid order as having unsaved
		// changes.
		order.setDirty(false);

		manager.sendPaidNotification();

		adpterOrderDetail.update(order, 2);
		adpterOrderDetail.notifyDataSetInvalidated();

		// Moves to the history view and frees the click debounce so the next action is accepted.
		updateView(ViewType.HISTORY);
		
		DishManager.resetLastClick();
	}

	/**
	 * check if the current Menu has expired
	 * 
	 * @return true if the menu has expired
	 */
	boolean checkPromotionHasExpired() {

		// An order that already has items is never interrupted by a menu reload, even if the menu
		// has expired.
		Order order = adpterOrderDetail.getExistOrder();
		if (order != null && !order.getAll(false).isEmpty()) {
			return false;
		}

		// The advanced-view data source is checked when that view is active; otherwise the browse
		// adapter decides.
		if (isQuickAdvanceView && quickDishItemDataSourceV3 != null && quickDishItemDataSourceV3.checkCategoryMasterHasExpired()) {
			// advanced view menu has expired
		} else if (adapterBrowse != null && adapterBrowse.checkCategoryMasterHasExpired()) {
			// browse menu has expired
		} else {
			return false;
		}

		showToast(this.getResources().getString(R.string.mesg_promotion_outdated));

		// Reloads the menu in the background; the true result tells callers to stop the current
		// action.
		TaskHelper.execute(this.getActivity(), new LoadingAsyncTask(false), new Integer[] { 1 });

		Log.d("QuickOrder", "Reloading the menu");

		return true;
	}

	public void onClickNewOrder(View view) {
		newOrder(null);
	}

	/**
	 * A null viewType falls back to the default view, or to TABLE when the table view is forced.
	 */
	private void newOrder(ViewType viewType) {
		resetOrder();
		
		if(viewType == null){
			viewType = getDefaultViewType();
			if(showTableView!=null && showTableView){
				viewType = ViewType.TABLE;
			}
		}
		
		// With the table view forced, the table picker opens first unless the current order
		// already has a table number.
		if(vType!=ViewType.TABLE && showTableView!=null && showTableView){
			if(adpterOrderDetail.getExistOrder()!=null && !TextUtils.isEmpty(adpterOrderDetail.getExistOrder().getTable().getTableNo())){
				updateView(viewType);
			} else {
				onClickViewTable(null);
			}
		} else {
			updateView(viewType);
		}
	}

	/**
	 * Clears the manager's current order, the item preview, the payment panel and the order list
	 * in that sequence, then hides the keyboard and refreshes the dish count.
	 */
	public void resetOrder() {
		manager.resetCurOrder(false);
		// clear category preview
		onClickClearItemView(null);
		// clear payment view
		clearPayment(true);
		// clear order list
		adpterOrderDetail.update(null, -1);
		adpterOrderDetail.notifyDataSetInvalidated();

		if (mCustomKeyboard.isCustomKeyboardVisible()) {
			mCustomKeyboard.hideCustomKeyboard();
		}
		
		updateDishQtyTextView();
	}
	
	public void pageGroupItemCLickListner(){
		gridCGroupPagePreview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int i,long l) {
				
				configureOnItemClickV2(view,false);
				
			}
		});
	}
	
	/**
	 * Each check runs only while error is still empty: handler lookup, then availability, then the
	 * handler's own precheck, so the first failure is the one shown.
	 */
	private void configureOnItemClickV2(View view, boolean selected) {
		if (view.getTag() instanceof Items) {
			Items item = (Items) view.getTag();
			AbstractFunction func = null;

			if (item != null) {
				if (item.getItem_type().compareTo("function") == 0) {

					// Function buttons use their own name as the key; page and group buttons share
					// one generic handler each.
					func = quickCustomizedHashMap.get(item.getFunction_name());

				} else if (item.getItem_type().compareTo("page") == 0) {
					func = quickCustomizedHashMap.get("Page");

				} else if (item.getItem_type().compareTo("group") == 0) {
					func = quickCustomizedHashMap.get("Group");

				}
				
				String error = "";
				if(func==null){
					error = "Function not configured...";
				}
				
				if (TextUtils.isEmpty(error)) {
					if(!Items.checkItemisAvailable(item)){
						error = "Item is not available at this time";
					}
				}
				
				if (TextUtils.isEmpty(error)) {
					error = func.precheck(this,manager,item, currentProfile,adpterOrderDetail.getExistOrder(),null);
				}

				if (TextUtils.isEmpty(error)) {
					try {
						// Page and group handlers only pick the target during precheck; the target
						// is then opened here instead of calling involve.
						if(func instanceof FunctionPage){
							parentActionConfig.addPageToList(((FunctionPage)func).currentSelectedPage);
							onSelectCurrentPage(((FunctionPage)func).currentSelectedPage);
						} else if(func instanceof FunctionGroup){
							openDialogForSelectedgroup(((FunctionGroup)func).currentSelectedGroup);
						} else {
							func.involve(this, this, manager,
									item, adpterOrderDetail.getExistOrder(), null, categoryPriceDishList, customizeDataSource);
	
							// configureActions runs only when postcheck accepts the order state
							// after involve.
							boolean flag = func.postcheck(this,manager,item, adpterOrderDetail.getExistOrder(), false,null);
				
							if (flag) {
								configureActions(item, selected);						
							}
						}
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						
					}

				}
				
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(manager.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}
						
			
			}
		}

	}
	
	/**
	 * Page and group names are matched by linear search over the current profile, and the first
	 * match ends the search.
	 */
	private void configureOnItemClick(View view, boolean selected) {
		if (view.getTag() instanceof Items) {
			Items item = (Items) view.getTag();

			switch (item.getItem_type()) {
			case "function":
					onClickPreviewItems(item, view);

						configureActions(item, selected);

				break;

			case "page":

				Page page = null;
				for (int i = 0; i < currentProfile.getPages().size(); i++) {
					page = (Page) currentProfile.getPages().get(i);
					if (item.getFunction_name().compareTo(page.getPage_name()) == 0) {
						if (page.getPage_info() == null) {
							Toast.makeText(manager.getApplicationContext(), "Page Not Configured", Toast.LENGTH_SHORT).show();
						} else {
							// The previously selected page is pushed onto the navigation list
							// before switching to the matched page.
							parentActionConfig.addPageToList(selectedPage);
							onSelectCurrentPage(page);
						}
						return;
					}

				}
				break;

			case "group":

				Group group = null;
				for (int i = 0; i < currentProfile.getGroups().size(); i++) {
					group = (Group) currentProfile.getGroups().get(i);
					if (item.getFunction_name().compareTo(group.getGroup_name()) == 0) {
						// A matched group with no group info shows an error instead of opening the
						// dialog.
						if (group.getGroup_info() == null) {
							Toast.makeText(manager.getApplicationContext(), "Group Not Configured", Toast.LENGTH_SHORT).show();
						} else {
							openDialogForSelectedgroup(group);
						}
						return;
					}

				}
				break;

			default:
				break;
			}

		}

	}

	private void onClickPreviewItems(Items item, View view) {

		// Reports the selected function's display name as a toast.
		AbstractFunction function = quickCustomizedHashMap.get(item.getFunction_name());
		String message = function.getName();

		// Display the name of the selected function in a Toast.
		Toast.makeText(manager.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

}
