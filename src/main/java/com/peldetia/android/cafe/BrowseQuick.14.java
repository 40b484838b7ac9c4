/*
 * Builds an order from a grid of dishes. Category choices refilter adapterBrowse, and
 * createSetMenuGridInternal opens an inline option grid backed by a QuickSetMealItemGridAdapter.
 * Its add and minus buttons push the chosen OrderDetail or set items into adpterOrderDetail, then
 * switch the screen to ORDER. The panel's views are looked up once and all tagged with the current
 * adapter, so every click handler and the close and clear paths reach the same adapter through
 * getTag. A static step counter drives a tutorial through next(), which calls the same methods a
 * user would. orderUpdate takes DishManager change notices: it refreshes list screens, reconciles
 * remote edits to the open order by version code, or schedules one UpdateAsyncTask behind a
 * counter.
 */
package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.v1.adapter.QuickSetMealItemGridAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowseQuick extends AbstractUpdateNetwork implements
		AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {
	/** tutorial step for browse quick order **/
	public static int step = 0;
	/**
	 * Tutorial step 3 clicks the first row of this dialog's list; that access runs inside next()'s
	 * catch, so a missing dialog only prints a stack trace and leaves step at 4.
	 */
	private AlertDialog mDialogDishModifier;
	/**
	 * Moves the tutorial on one stage per call, according to step. 1 shows the first category and
	 * points at a dish. 2 opens option selection for a grid dish. 3 picks the first modifier and
	 * highlights the paid-order layout. 4 pays and closes the activity. step is changed before any
	 * work, so a failure still advances it.
	 */
	@Override
	public void next(){
		try{
			if(step==1){
				//after category master
				step = 2;
				updateCategoryMaster(0);

				showTutDish();
			}else if(step==2){//click on dish
				step = 3;
				// Index 1 + numColumn is the second cell of the second visible row; with 3 columns
				// that is child 4.
				View view = this.gridViewBrowse.getChildAt(1 + numColumn);
				if(view!=null){
					PriceDish pDish = (PriceDish) view.getTag();
					if(!TextUtils.isEmpty(pDish.getDish().getDescription())){
						// Options follow the first '#' and are separated by ';'. For example,
						// "Noodle#Spicy;Mild;" gives the type part "Spicy;Mild;" and the options
						// ["Spicy", "Mild"], because split drops trailing empty strings.
						String[] splitsType = pDish.getDish().getDescription().split("\\#");
						String[] temp = (splitsType!=null && splitsType.length>1)?splitsType[1].split("\\;"):null;
						if (temp!=null && temp.length>=1) {
							// A trailing ';' on the option part selects the multi-choice dialog,
							// while "Spicy;Mild" with no trailing ';' goes to the single-choice
							// one.
							if(splitsType[1].endsWith(";") && splitsType[1].length()>=1){
								selectDishMultipleOptions1(pDish, temp);
							}else{
								selectDishOptions(pDish, temp);	
							}
						}
					}
				}
			}else if(step==3){
				step=4;
				
				if(mDialogDishModifier.getListView()!=null && mDialogDishModifier.getListView().getChildCount()>0){
					// Builds a fresh row view for position 0 and fires the list's click on it, the
					// same as a user tapping the first modifier.
					mDialogDishModifier.getListView().performItemClick(mDialogDishModifier.getListView().getAdapter().getView(0, null, null), 0,  mDialogDishModifier.getListView().getAdapter().getItemId(0));
				}
				
				View view = findViewById(R.id.layoutPaidOrder);
				if(view!=null){
					Rect r = new Rect();
					// Screen coordinates of the paid-order layout let the tutorial overlay frame
					// that area.
					view.getGlobalVisibleRect(r);
					TutorialView.getInstance().addTutorialView(this, this, r, R.layout.tutorial_quick_order_paid, R.string.tutorial_quick_order_paid);
				}
			}else if(step==4){
				onClickPaidOrder(null);
				TutorialView.getInstance().finishOrder();
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When the tutorial overlay cannot be shown, control returns to addTutorial.
	 */
	@Override
	public void viewFail() {
		addTutorial();
	}

	/**
	 * Screens updateView can switch to; orderUpdate treats TABLE, PAID and SAVED as plain list
	 * views that only need refreshing.
	 */
	public static enum ViewType {
		INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
	};

	ViewType vType;
	DishManager manager = null;
	GridView gridViewBrowse = null;
	QuickDishItemAdapterV2 adapterBrowse;

	/**
	 * null means no price filter; otherwise it holds the ids of the price names checked in
	 * dialogFilterPrice.
	 */
	HashSet<Long> hFilterPrice = null;
	int pictureGridWidth;
	/**
	 * Column count shared by the browse grid and the option grids; updateViewBuffer divides by it,
	 * so it must be non-zero before an option grid is built.
	 */
	int numColumn = 0;
	
	View viewLastItem = null;

	EditText evBarcode;

	boolean loadingCompleted = false;

	public QuickOrderItemAdapter adpterOrderDetail;

	/**
	 * While this is true, orderUpdate schedules no UpdateAsyncTask.
	 */
	private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);

	/**
	 * Buttons carry the adapter as their tag, set in createSetMenuGridInternal. Only item-type
	 * adapters read the button id; set meals always add 1. An id not in the switch, such as
	 * buttonAddItem, keeps the default of 1.
	 */
	public void onClickAddItemView(View v) {
		if (v.getTag() != null
				&& (v.getTag() instanceof QuickSetMealItemGridAdapter)) {

			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) v
					.getTag();
			int quantity = 1;
			if (adapter.isSetItem()) {
				switch (v.getId()) {
				case R.id.buttonAddOneItem:
					quantity = 1;
					break;
				case R.id.buttonAddTwoItem:
					quantity = 2;
					break;
				case R.id.buttonAddThreeItem:
					quantity = 3;
					break;
				case R.id.buttonAddFourItem:
					quantity = 4;
					break;
				case R.id.buttonAddFiveItem:
					quantity = 5;
					break;
				case R.id.buttonMinusOneItem:
					quantity = -1;
					break;
				}
			}
			addtoOrderList(adapter, quantity);
		}
	}

	/**
	 * Item path: the adapter's OrderDetail supplies the price, comment and usages, and quantity is
	 * passed through (-1 to 5). If there is no OrderDetail, nothing changes. Set-meal path: adds
	 * exactly one set with its chosen items and an empty comment.
	 */
	public void addtoOrderList(QuickSetMealItemGridAdapter adapter, int quantity) {

		if (adapter.isSetItem()) {
			OrderDetail od = adapter.getOrderDetail(false);
			if (od != null) {
				String commentValue = od.getComment(true, false);

				adpterOrderDetail.update(adapter.pDish, quantity, od
						.getPriceValue().doubleValue(), commentValue, od
						.getUsages(false));

				adpterOrderDetail.notifyDataSetChanged();

				updateView(ViewType.ORDER);
			}
		} else {
			adapter.pDish.setCreateTime(System.currentTimeMillis());
			List<SetMealItem> setItems = adapter.getSetMeal(false);
			adpterOrderDetail.update(adapter.pDish, setItems, "", 1);

			adpterOrderDetail.notifyDataSetChanged();

			updateView(ViewType.ORDER);

			if (dishComment != null) {
				// if select modifier, clear comment for other items
				dishComment = null;
			}
		}
	}

	/**
	 * buttonClearItem sends quantity 0 and every other button sends -1. The set-meal path always
	 * removes one set and then clears the adapter's selection.
	 */
	public void onClickMinusItemView(View v) {
		if (v.getTag() != null
				&& (v.getTag() instanceof QuickSetMealItemGridAdapter)) {

			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) v
					.getTag();
			if (adapter.isSetItem()) {
				OrderDetail od = adapter.getOrderDetail(false);
				if (od != null) {
					String commentValue = od.getComment(false, false);
					TextUtils.isEmpty(commentValue);

					int quantity = -1;
					if(v.getId()==R.id.buttonClearItem){
						quantity = 0;
					}
						
					Order result = adpterOrderDetail
							.update(adapter.pDish, quantity, od.getPriceValue()
									.doubleValue(), od.getComment(true, false),
									od.getUsages(false));
					// A null result means the line was removed from the order, so the adapter's
					// selection is cleared instead of the list being redrawn.
					if (result != null) {
						// order still exists, refresh the list
						adpterOrderDetail.notifyDataSetChanged();

						updateView(ViewType.ORDER);
					} else {
						// clear order
						adapter.clearOrder();
					}
				}
			} else {
				List<SetMealItem> setItems = adapter.getSetMeal(false);
				adpterOrderDetail.update(adapter.pDish, setItems, "", -1);

				adpterOrderDetail.notifyDataSetChanged();

				updateView(ViewType.ORDER);

				if (dishComment != null) {
					// if select modifier, clear comment for other items
					dishComment = null;
				}
				adapter.clearOrder();
			}
		}
	}

	/**
	 * Option panel views, cached by the first createSetMenuGridInternal call; while vItemView is
	 * null the panel has never been built.
	 */
	LinearLayout vItemView = null;
	GridView vViewOrder = null;
	View vAdd = null;
	View vMinus = null;
	View vAddClear = null;
	View vAddOne = null;
	View vAddTwo = null;
	View vAddThree = null;
	View vAddFour = null;
	View vAddFive = null;
	View vMinusOne = null;
	
	TextView tSetItemClose = null;
	LinearLayout lSetItemClose = null;
	
	
	/**
	 * Spacer under the option grid, shown only when the grid has many rows (see updateViewBuffer).
	 */
	ImageView iViewBuffer = null;

	/**
	 * Reset to an empty builder when the panel closes and set to null after a set meal is added or
	 * removed.
	 */
	StringBuilder dishComment;

	/**
	 * Category changes call this with a null view. Before the panel is first built, it only resets
	 * dishComment.
	 */
	public void onClickCloseItemView(View v) {
		dishComment = new StringBuilder();

		if (vItemView != null) {
			// clear order to keep the right status
			if (vItemView.getTag() != null
					&& (vItemView.getTag() instanceof QuickSetMealItemGridAdapter)) {

				QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) vItemView
						.getTag();
				adapter.clearOrder();
			}

			vViewOrder.setVisibility(View.GONE);
			vItemView.setVisibility(View.GONE);
			lSetItemClose.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike onClickCloseItemView, this leaves the panel on screen and only clears the adapter's
	 * selection, and only while the panel is visible.
	 */
	void clearItemView() {
		if (vItemView != null
				&& vItemView.getVisibility() == View.VISIBLE) {
			// clear order to keep the right status
			if (vItemView.getTag() != null
					&& (vItemView.getTag() instanceof QuickSetMealItemGridAdapter)) {

				QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) vItemView
						.getTag();
				adapter.clearOrder();
			}
		}
	}

	/**
	 * Closes any open option panel first so an option grid from the old category does not stay
	 * open; invalidation makes the grid rebuild all cells.
	 */
	void updateCategoryMaster(int position) {
		onClickCloseItemView(null);
		adapterBrowse.setCategory(position);
		adapterBrowse.notifyDataSetInvalidated();
	}

	void updateCategorySecond(int position) {
		onClickCloseItemView(null);

		adapterBrowse.setCategorySecond(position);

		adapterBrowse.notifyDataSetInvalidated();
	}
	
	int heightSetMealRow = 0;

	/**
	 * Visible rows are heightSetMealRow / itemHeight - 4, or 3 when either height is unknown, and
	 * full rows are count / numColumn with integer division. Example: 1200 / 150 - 4 = 4 rows; 10
	 * items in 3 columns give 3 rows, so the spacer is hidden; 12 items give 4, so it is shown.
	 */
	public void updateViewBuffer(QuickSetMealItemGridAdapter adapter) {
		if (iViewBuffer != null) {
			int visibleRowHeight = 3;
			if (heightSetMealRow > 0 && adapter.getItemHeight() > 0) {
				// compute the visible height
				visibleRowHeight = (heightSetMealRow / adapter.getItemHeight()) - 4;
			}
			
			if (adapter.getCount() / numColumn >= visibleRowHeight) {
				iViewBuffer.setVisibility(View.VISIBLE);
			} else {
				iViewBuffer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the inline option panel from the activity layout, so no dialog is made and null is
	 * returned. Dishes with usage type 1 get the quantity buttons and auto-add; others get a
	 * running summary.
	 */
	private Dialog createSetMenuGridInternal(PriceDish pDish) {

		if (vItemView == null) {
			// initial view
			vItemView = (LinearLayout) findViewById(R.id.layoutMainOption);
			vViewOrder = (GridView) findViewById(R.id.gridViewItem);
			vAdd = findViewById(R.id.buttonAddItem);
			vMinus = findViewById(R.id.buttonMinusItem);
			vAddClear = findViewById(R.id.buttonClearItem);
			vAddOne = findViewById(R.id.buttonAddOneItem);
			vAddTwo = findViewById(R.id.buttonAddTwoItem);
			vAddThree = findViewById(R.id.buttonAddThreeItem);
			vAddFour = findViewById(R.id.buttonAddFourItem);
			vAddFive = findViewById(R.id.buttonAddFiveItem);
			vMinusOne = findViewById(R.id.buttonMinusOneItem);

			vViewOrder.setNumColumns(numColumn);
			
			tSetItemClose = (TextView)findViewById(R.id.textViewItemClose);
			lSetItemClose = (LinearLayout)findViewById(R.id.layoutItemClose);
			
			iViewBuffer = (ImageView) findViewById(R.id.viewBuffer);
			if(iViewBuffer!=null && pictureGridWidth>0){
				ViewGroup.LayoutParams params = iViewBuffer.getLayoutParams();
				// Spacer height is 1.2 times the picture width; for example, 200 px gives 240 px.
				params.height = (int)(pictureGridWidth*1.2);
			}
		}

		vItemView.setVisibility(View.VISIBLE);
		vViewOrder.setVisibility(View.VISIBLE);
		lSetItemClose.setVisibility(View.VISIBLE);

		// A new adapter per dish, so selections from the previous dish never carry over.
		QuickSetMealItemGridAdapter adapter = new QuickSetMealItemGridAdapter(
				this, manager, pDish, pictureGridWidth, numColumn);

		adapter.setBrowseQuick(this);

		updateViewBuffer(adapter);
		if (pDish.isUsageDishType(1)) {
			findViewById(R.id.layoutItemQty).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutItemSummary).setVisibility(View.GONE);
			adapter.setAutoAdd();
			
			tSetItemClose.setText("ITEM ("
					+ pDish.getDish().getName() + ")");
		} else {
			findViewById(R.id.layoutItemQty).setVisibility(View.GONE);
			findViewById(R.id.layoutItemSummary).setVisibility(View.VISIBLE);
			tSetItemClose.setText("MEAL ("
					+ pDish.getDish().getName() + ")");
		}

		adapter.setSummary((TextView) findViewById(R.id.textViewItem));

		vViewOrder.setAdapter(adapter);

		// the tag helps to clear the order for the next browsing
		vItemView.setTag(adapter);
		
		// Every button shares this adapter, so the click handlers need no other reference to the
		// current dish.
		vAdd.setTag(adapter);
		vMinus.setTag(adapter);
		vAddClear.setTag(adapter);
		vAddOne.setTag(adapter);
		vAddTwo.setTag(adapter);
		vAddThree.setTag(adapter);
		vAddFour.setTag(adapter);
		vAddFive.setTag(adapter);
		vMinusOne.setTag(adapter);
		vViewOrder.setTag(adapter);
		
		return null;
	}

	public void onClickCloseItem(View v) {
		onClickCloseItemView(null);
	}

	/**
	 * Dialog form of the option grid. OK adds one unit of the chosen detail and Cancel discards
	 * it. It is not cancelable, so only these buttons close it.
	 */
	private Dialog createSetMenuGrid(PriceDish pDish) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(pDish.getDish().getName());
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_quick_setmeal_grid, null);
		builder.setView(view);

		GridView dialog_list = (GridView) view
				.findViewById(R.id.listViewSetMeal);
		dialog_list.setNumColumns(numColumn);
		QuickSetMealItemGridAdapter adapter = new QuickSetMealItemGridAdapter(
				this, manager, pDish, pictureGridWidth, numColumn);
		adapter.setBrowseQuick(this);

		dialog_list.setAdapter(adapter);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// keep order detail to adapterOrderDetail,
						if (dishComment != null) {
							dishComment.toString();
						}

						OrderDetail od = adapter.getOrderDetail(false);
						if (od != null) {
							String commentValue = od.getComment(true, false);

							TextUtils.isEmpty(commentValue);

							adpterOrderDetail.update(adapter.pDish, 1, od
									.getPriceValue().doubleValue(),
									commentValue, od.getUsages(false));

							adpterOrderDetail.notifyDataSetChanged();

							updateView(ViewType.ORDER);

							dishComment = null;
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				});
		Dialog dialog = builder.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();
		return dialog;
	}

	/**
	 * Checkboxes start from hFilterPrice, and mSelectedItems is seeded with those ids so unchanged
	 * boxes are kept. Every outcome except Cancel reloads the grid with LoadingAsyncTask.
	 */
	public void dialogFilterPrice() {

		final List<Name> lNames = manager.pricesName.get();
		final HashSet<Long> mSelectedItems = new HashSet<Long>();
		
		CharSequence[] items = new CharSequence[lNames.size()];
		boolean[] selectValue = new boolean[lNames.size()];
		for(int i=0; i<lNames.size(); i++){
			items[i] = lNames.get(i).getName();
			
			if(hFilterPrice==null){
				selectValue[i] = false;
			}else if(hFilterPrice.contains(lNames.get(i).getId())){
				selectValue[i] = true;
				mSelectedItems.add(lNames.get(i).getId());
			}else{
				selectValue[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set the dialog title
		builder.setTitle(getString(R.string.title_select_price_name_to_view))
				.setMultiChoiceItems(items,selectValue,new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// which indexes lNames, because items was filled in the same
								// order.
								Long pricesName = lNames.get(which).getId();
								if (isChecked) {
									// If the user checked the item, add it to
									// the selected items
									mSelectedItems.add(pricesName);
								} else if (mSelectedItems.contains(pricesName)) {
									// Else, if the item is already in the array,
									// remove it
									mSelectedItems.remove(pricesName);
								}
							}
						}).setPositiveButton(// Set the action buttons
								R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// User clicked OK, so save the
										// mSelectedItems results
										StringBuilder builder = new StringBuilder();
										// mSelectedItems is never null here; an empty set means no
										// filter.
										if (mSelectedItems == null
												|| mSelectedItems.size() <= 0) {
											hFilterPrice = null;

											TaskHelper.execute(getActivity(),
													new LoadingAsyncTask(false),
													new Integer[]{1});

										} else {
											hFilterPrice = mSelectedItems;

											// Ids are saved comma-joined in HashSet iteration
											// order; for example, ids 3 and 7 become "3,7" or
											// "7,3".
											for (Long i : mSelectedItems) {
												if (builder.length() != 0) {
													builder.append(",");
												}
												builder.append(Long
														.toString(i));
											}
											PrefManager
													.setQuickOrderPriceFilter(
															BrowseQuick.this,
															builder.toString());

											TaskHelper.execute(getActivity(),
													new LoadingAsyncTask(false),
													new Integer[]{1});

										}
									}
								})
				.setNeutralButton(R.string.button_reset_filter, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {
								hFilterPrice = null;

								// An empty string in preferences clears the saved filter.
								PrefManager.setQuickOrderPriceFilter(BrowseQuick.this, "");
								
								TaskHelper.execute(getActivity(),new LoadingAsyncTask(false), new Integer[]{1});
									
							}}).setNegativeButton(
						R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User canceled so do nothing
							}
						}).setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Tells the notifier the current order's table usage is now 0, but only when the order has a
	 * table with a number; any exception is ignored.
	 */
	void resetTable() {
		try {
			if (manager.getCurOrder() != null
					&& manager.getCurOrder().getTable() != null
					&& !TextUtils.isEmpty(manager.getCurOrder().getTable()
							.getTableNo())) {
				if (manager.getNoti() != null) {
					manager.getNoti().notifyTableUsage(manager.getCurOrder(), 0);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the adapter's result; without an adapter it hides the view directly and returns
	 * false.
	 */
	boolean hideLastItemView(){
		if(viewLastItem!=null && adpterOrderDetail!=null){
			return adpterOrderDetail.hideLastView(this.viewLastItem);
		}else if(viewLastItem!=null){
			viewLastItem.setVisibility(View.GONE);
		}
		return false;
	}
	
	public boolean isLoadingCompleted(){
		return loadingCompleted;
	}
	
	/**
	 * Runs once: hides the loading logo and marks loading done; later calls do nothing.
	 */
	public void loadingCompleted(){
		if(!loadingCompleted){
			View view = findViewById(R.id.img_welnetia);
			if(view!=null){
				view.setVisibility(View.GONE);
			}
			
			loadingCompleted = true;
		}
	}
	
	/**
	 * Payment stays enabled for admins, cashiers and anyone who is not a waiter; only a plain
	 * waiter has it disabled.
	 */
	private void disablePaymentOfWaiter(){

		//disable the payment if do not have permission
		if(manager.isUserAdmin() || manager.isUserCashier() || !manager.isUserWaiter()){
			updatePaymentStatus(true);
		}else{
			updatePaymentStatus(false);
		}
	}

	/**
	 * UI work is posted through runOnUiThread. A USER change re-runs onResume unless the user is a
	 * cashier. Order notices refresh list screens or reconcile the open order. Any other change
	 * schedules an update task.
	 */
	@Override
	public void orderUpdate(DishManagerObserver.Update actionCode, Object data) {
		try {
			if (actionCode != null
					&& actionCode == DishManagerObserver.Update.USER) {
				if (!manager.isUserCashier()){
		            runOnUiThread(new Runnable() {
		    			public void run() {
		    				onResume();
		    			}
		            });
				}
				
				return;
			} else if (data != null && data instanceof NotifyOrderNo) {
				// List screens hold no order being edited, so a plain refresh is enough.
				if(vType == ViewType.TABLE || vType == ViewType.PAID || vType == ViewType.SAVED){
					// list views just refresh
					update();
					
					return;
				}
				NotifyOrderNo orderNo = (NotifyOrderNo) data;
				
				if(this.adpterOrderDetail!=null){
					Order currentOrder = this.adpterOrderDetail.getExistOrder();
					// A remote notice that names the open order's receipt is compared detail by
					// detail against the local cache.
					if(currentOrder!=null && orderNo.remote && 
							orderNo.updatedOrderNo!=null){
						//remote update, need compare detail;
						for(Long receiptNo:orderNo.updatedOrderNo){
							if(receiptNo == currentOrder.getReceiptNo()){
								if(orderNo.orderDetail!=null){
									List<OrderDetail> allDetails = currentOrder.getAllCache();
									if(allDetails!=null){
										for(OrderDetail orderDetail:allDetails){
											if(orderNo.orderDetail.getGlobalId()==orderDetail.getGlobalId()){
												if(PrefManager.isDebug()){
													DishManager.eventInfo("QuickOrder", "Global ID"+orderDetail.getGlobalId()+ "local code:"+orderDetail.getVerCode()+"; Remote Code:"+orderNo.orderDetail.getVerCode());
												}
												// Same or newer local version means this device
												// already has the change; for example, local 5 and
												// remote 5 stops here.
												if(orderDetail.getVerCode()>=orderNo.orderDetail.getVerCode()){
													//local order detail is up to date
													return;
												}
											}
										}

										// The remote copy is newer, or no detail matched, so the
										// order is reloaded from the manager and the adapter is
										// rebuilt from it.
										manager.setCurOrder(manager.refreshOrder(currentOrder));
										adpterOrderDetail.update(manager.getCurOrder(), -1);
										
										update();
										
										return;
									}
								}
							}
						}
						
						// A remote notice that does not concern the open order is ignored.
						return;
					} else if (orderNo.orderDetail != null && currentOrder!=null
							&& currentOrder.getReceiptNo() == orderNo.orderDetail
									.getReceiptNo()) {
						// clear bookmark during editing order;
						if (adpterOrderDetail.getBookmarkManager() != null) {
							
		        			// A local change to the order being edited closes any open bookmark
		        			// dialog so it does not act on stale data.
		        			runOnUiThread(new Runnable () {
		              		public void run () {
		              			BookmarkManager manager = adpterOrderDetail.getBookmarkManager();
		              			if(manager!=null){
		            				manager.dismissDialog();	
		              			}
		              		}
		            		});
						}
						
						update();
						
						return;
					}
				}
				return;
			} 

			// Only the call that finds the counter at 0 schedules a task; later calls just raise
			// the count until it is 0 again, which stops a burst of notices from starting many
			// tasks.
			if(!isLoadingBusy.get() && updateCount.getAndAdd(1)==0){
				if(PrefManager.isDebug()){
                    DishManager.eventInfo("QuickOrder", "UpdateAsyncTask 1 Counter " + updateCount);
                }
	
				TaskHelper.execute(BrowseQuick.this, new UpdateAsyncTask(false), new Integer[]{200});
			}
		} catch (Exception e) {
			DishManager.eventError("QuickOrder",
					"orderUpdate has encountered " + e.getClass().getSimpleName()
							+ ": " + e.getMessage());
		}
	}

	/**
	 * Number of update requests since the last task was scheduled; 0 means none is pending.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);

	@Override
	public DishManager getManager() {
		return manager;
	}

	@Override
	public void onClickLogout(View v) {
		manager.logout();
	}

	/**
	 * Barcode entry with surrounding whitespace removed.
	 */
	private String getBarcodeText() {
		return evBarcode.getText().toString().trim();
	}
}
