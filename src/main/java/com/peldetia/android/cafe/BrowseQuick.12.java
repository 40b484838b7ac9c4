/*
 * Point-of-sale screen logic for quick ordering: tapping a priced dish runs through takeOrder,
 * which shows a price dialog, opens membership redemption, option pickers, set-menu building, or
 * adds the dish to the current order held by adpterOrderDetail. The same order object is shared by
 * the batch discount, take-away and quantity-badge methods, which read it through getExistOrder
 * and mark it dirty after changing it. Two table-layout dialogs save table lists to PrefManager
 * and then call update(); the control-station dialog first runs checkTable, which fills the shared
 * tables list. Membership and cashier-only actions check manager.isUserCashier before doing
 * anything.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupPriceItems;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.QuickDishItemGroupingPricesAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.DialogTableExcludeList;
import com.peldetia.android.cafe.helper.PrintPriceDialog;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.DishOption;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.setting.PrefManager;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the item-click, tutorial and touch listener for its own views, so dish-list clicks and
 * grouped-price picks both end in onItemClick.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener,
		TutorialView.TutorialListener, View.OnTouchListener {
	DishManager manager = null;

	/**
	 * Holds the order being built; nearly every method reads or changes the order through this
	 * adapter and then calls notifyDataSetChanged so the list redraws.
	 */
	public QuickOrderItemAdapter adpterOrderDetail;
	/**
	 * The view currently shown; takeOrder switches to ORDER when it is INTRO or any other type, so
	 * the new line is visible.
	 */
	ViewType vType;

	/**
	 * While true, takeOrder only shows the price dialog for the tapped dish and adds nothing to
	 * the order.
	 */
	boolean showBarcode = true ;

	/**
	 * Copied into showInternalName in setDiscountType.
	 */
	private boolean isQuickAdvanceView = false;

	EditText mTableList;
	/**
	 * Set each time openEditTableDialogClient runs and read by that dialog's listeners, so it is
	 * only valid while that dialog is open.
	 */
	private EditText mEditTextTableExcludeList;

	/**
	 * Looked up lazily on the first updateDishQtyTextView call and cached after that.
	 */
	TextView  textViewQty=null;

	/**
	 * Rebuilt from scratch by every checkTable call; addTable assumes it is non-null, so
	 * checkTable must run first.
	 */
	List<String> tables=null;

	/**
	 * Cleared by takeOrder before the option and set-menu steps so an earlier dish's comment is
	 * not carried onto the next one.
	 */
	StringBuilder dishComment;



	public enum ViewType{INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY};

	/**
	 * Switches to the order view first so a membership result lands on the visible order; plan
	 * level 2 or above opens membership(3), lower levels send the user to the cloud-login prompt
	 * and log an analytics event.
	 */
	public void onClickMember(){

		if( ! manager.isUserCashier() ){
			Toast.makeText(this,
					getResources().getString(R.string.you_dont_have_permission_for_membership),
					Toast.LENGTH_SHORT).show();
			return;
		}
		updateView(ViewType.ORDER);
		if(MyPlan.getPlanMembership(this)>=2){
			membership(3);

		}else{

			manager.getUI().isUserCloudLogin(this, true, false,
					getString(R.string.text_plan_member_ship), true);

			AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired") ;


		}

	}

	/**
	 * Shows every price variant sharing the tapped dish's name in a list dialog; picking one
	 * closes the dialog and forwards the click to this activity's onItemClick, so grouped and
	 * plain picks take the same path.
	 */
	private void openGroupedPriceDishes(GroupPriceItems response) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(response.getPriceDish().getDish().getName());
		builder.setCancelable(true);

		View view = LayoutInflater.from(this).inflate(R.layout.custom_quick_item_grouping_listview, null, false);
		builder.setView(view);

		ListView listView = (ListView) view.findViewById(R.id.lv_group_items);
		QuickDishItemGroupingPricesAdapter categoryGridAdapter = new QuickDishItemGroupingPricesAdapter(this, response.getPriceDishListByDishIdV1(response.getPriceDish().getDish().getName()),manager, response.getCategoryMasterList(), response.getSelectedMasterCategory(), response.getCategoryPriceDish(), response.getCurrentCatIndex());
		listView.setAdapter(categoryGridAdapter);

		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Called once the dialog is showing, so the click that opened it does not count against
		// the next dish click.
		DishManager.resetLastClick();

		// The listener is set after show() so it can capture the final alertDialog and dismiss it
		// before forwarding the click.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alertDialog.dismiss();
				BrowseQuick.this.onItemClick(parent, view, position, id);
			}
		});
	}


	/**
	 * Edits the comma-separated list of excluded tables; the text field cannot be typed in and
	 * only opens the picker dialog, and the value is stored only when Save is pressed.
	 */
	private void openEditTableDialogClient(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(getString(R.string.title_configure_table_layout));

		View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_exclude_edit_table_client, null,
				false);
		dialogBuilder.setView(view);

		mEditTextTableExcludeList=(EditText)view.findViewById(R.id.edit_text_table_exclude_list);
		// TYPE_NULL plus the null key listener stop the soft keyboard from editing the text, so
		// the only way to change it is through the picker.
		mEditTextTableExcludeList.setInputType(InputType.TYPE_NULL);
		mEditTextTableExcludeList.setText(PrefManager.getTableExcludeList(BrowseQuick.this) );
		mEditTextTableExcludeList.setOnKeyListener(null);
		// Focus is turned into a click so that tabbing into the field opens the picker just as a
		// tap does.
		mEditTextTableExcludeList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mEditTextTableExcludeList.performClick();
				}
			}
		});
		mEditTextTableExcludeList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogTableExcludeList dialog=new DialogTableExcludeList(BrowseQuick.this);
				// The picker hands back the chosen tables; they are joined with commas and no
				// trailing comma, e.g. [T1, T2] becomes "T1,T2", and a null list leaves the field
				// unchanged.
				dialog.addTableExcludeListDialogListener(new DialogTableExcludeList.TableExcludeListDialogListener() {
					@Override
					public void onTableExcludeListAlready(ArrayList<String> 
														  userTableList) {
						if(userTableList !=null){
							StringBuilder sb=new StringBuilder();
							for(int i=0;i<userTableList.size();i++){
								sb.append(userTableList.get(i));
								if(i< userTableList.size()-1){
									sb.append(",");
								}

							}
							mEditTextTableExcludeList.setText(sb.toString());
						}

					}
				});
				// Passes the current text so the picker can start from the tables already
				// excluded.
				dialog.setExcludedTables(mEditTextTableExcludeList.getText().toString());
				dialog.show();
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog ad = dialogBuilder.create();
		// Keeps the keyboard hidden when the dialog opens, since the field is not meant to be
		// typed in.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ad.show();
		// The Save handler is replaced after show() so saving and update() run in this listener
		// before the dialog is dismissed.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefManager.setTableExcludeList(getActivity(), mEditTextTableExcludeList.getText().toString());
				update();
				ad.dismiss();
			}
		});

	}


	/**
	 * Edits the full table list as free text such as "1-5,A1,B2"; Save checks it with checkTable
	 * and only stores it when there are no errors.
	 */
	private void openEditTableDialogControlStation(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(R.string.title_configure_table_layout);

		View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_edit_table_dialog, null,
				false);
		dialogBuilder.setView(view);

		mTableList=(EditText)view.findViewById(R.id.editTextTable);
		mTableList.setText(PrefManager.getTableList(BrowseQuick.this) );
		dialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog ad = dialogBuilder.create();
		ad.show();
		// Replacing the positive button's listener after show() keeps the dialog open when
		// validation fails, so the user can correct the text shown with the field error.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder errMsg=new StringBuilder();
				// checkTable fills the tables field as it parses, so the save branch below reads
				// tables rather than the raw text.
				errMsg=checkTable(errMsg);
				if(errMsg.length()>0){
					showToast(errMsg.toString());

				}
				else{

					// Rejoins the parsed tables with commas, so ranges are stored expanded:
					// "1-3,A" is saved as "1,2,3,A".
					if(tables!=null && !tables.isEmpty()){
						StringBuilder sb = new StringBuilder();
						for(String item :tables) {
							if(sb.length() == 0){
								sb.append(item);
							}else{
								sb.append("," +  item);
							}
						}
						PrefManager.setTableList(getActivity(), sb.toString());
					}else{
						PrefManager.setTableList(getActivity(), "");
					}

					update();
					ad.dismiss();
				}

			}
		});

	}


	/**
	 * Uses an exact, case-sensitive string match, so "A1" and "a1" are two different tables;
	 * returns false and adds nothing on a duplicate.
	 */
	boolean addTable(String table){
		for(String t :tables){
			if(t.compareTo(table) == 0){
				return false;
			}
		}
		tables.add(table);
		return true;
	}

	/**
	 * Parses mTableList into tables, appending a message to errMsg and setting a field error on
	 * the first duplicate or on empty input; an empty errMsg on return means success, and tables
	 * may hold a partial list after an error.
	 */
	StringBuilder checkTable(StringBuilder errMsg){
		if(tables==null){
			tables=new ArrayList<>();
		}else{
			tables.clear();
		}
		String tn = mTableList.getText().toString();
		if(!TextUtils.isEmpty(tn)){
			// Each comma part is either a numeric range "a-b" or a single name; e.g. "1-3, 5"
			// gives 1,2,3 then 5, while "1-3,2" stops at 2 as a duplicate.
			String[] splits = tn.split(",");
			for(int j = 0; j < splits.length; j++){
				boolean parseRange = false;
				String[] items = splits[j].split("-");
				if(items.length == 2){
					try{
						int idx1 = Integer.parseInt(items[0].trim());
						int idx2 = Integer.parseInt(items[1].trim());
						// Only an ascending range is expanded; "3-1" or "2-2" falls through and is
						// stored as the literal name, and "A-B" fails the number parse and is also
						// kept as a name.
						if(idx2 > idx1){
							parseRange = true;
							for(int k = idx1; k <= idx2; k++){
								if(!addTable(Integer.toString(k))){
									mTableList.setError(getString(R.string.msg_duplicate_table,k));
									errMsg.append(getString(R.string.err_duplicate_table));
									return errMsg;
								}
							}
						}
					}catch(Exception ex){
						// A parse failure is not an error; the part is treated as a plain table
						// name below.
						parseRange = false;
					}
				}
				// Blank parts such as the one between ",," are skipped rather than reported.
				if(!parseRange){
					String t = splits[j].trim();
					if(!TextUtils.isEmpty(t)){
						if(!addTable(t)){
							mTableList.setError(getString(R.string.msg_duplicate_table,t));
							errMsg.append(getString(R.string.err_duplicate_table));
							return errMsg;
						}
					}
				}
			}
		}else{
			// An empty field is an error here, although the Save handler can store an empty list
			// when parsing leaves tables empty.
			mTableList.setError(getString(R.string.msg_not_empty_table));
			errMsg.append(getString(R.string.err_not_empty_table));
			return errMsg;
		}
		return errMsg;
	}

	/**
	 * Moves the open order to the default table from PrefManager and clears the pax count; it acts
	 * only when the order's status is below 7 and a default table name is set, and otherwise shows
	 * "Invalid Action!".
	 */
	void setTakeAway(){
		try{
			Order o = adpterOrderDetail.getExistOrder();

			if(o!=null){
				List<OrderDetail> orderDetailList= o.getAll(false);
				if(orderDetailList.size()>=0){
					if(o.getStatus() < 7){
						String name = PrefManager.getTableDefault();
						if(!TextUtils.isEmpty(name)){
							o.getTable().setTable(name);
							o.setNoPax(0);
							adpterOrderDetail.notifyDataSetChanged();
							o.setDirty(true);
							return;
						}
					}
				}
			}
			showToast("Invalid Action!");

		}catch(Exception ex){
			showToast("Set Default Table has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
		}
	}


	/**
	 * Shows the number of dishes in the open order, capping the text at "99+" (150 becomes "99+",
	 * 42 stays "42"), and greys the badge with "0" when there is no order.
	 */
	private void updateDishQtyTextView() {
		if (textViewQty == null) {
			textViewQty = (TextView) findViewById(R.id.tv_qty_no);
		}

		if(adpterOrderDetail.getExistOrder()!=null){
			int count = adpterOrderDetail.getExistOrder().getTotalDishCount();

			if (count > 99) {
				textViewQty.setText("99+");
			} else {
				textViewQty.setText(String.valueOf(count));
			}
			textViewQty.setEnabled(true);
		}else{
			textViewQty.setText("0");
			textViewQty.setEnabled(false);
		}
	}


	/**
	 * Applies a percentage discount to each order line whose dish name carries a tag for the
	 * chosen code; action -160 picks code D1 and -170 picks D2, and any other action shows
	 * "Invalid Action!".
	 */
	void setDiscountType(int action){
		if( ! manager.isUserCashier() ){
			Toast.makeText(this,
					getResources().getString(R.string.err_no_permission_discount),
					Toast.LENGTH_SHORT).show();
			return;
		}

		try{
			Order o = adpterOrderDetail.getExistOrder();

			// Refuses when there is no order, no lines, or the order status is 7 or more.
			if(o==null || o.getAll(false).size()<=0 || o.getStatus() >= 7){
				showToast("Invalid Action!");
				return;
			}
			boolean showInternalName = isQuickAdvanceView;

			String code = null, group = null, dName= null;
			if (action == -160) {
				code = "D1";
				group = PrefManager.getDiscountNameType1(BrowseQuick.this);
			} else if (action == -170) {
				code = "D2";
				group = PrefManager.getDiscountNameType2(BrowseQuick.this);
			}
			// The configured discount name is used as the label when set; otherwise it is the code
			// plus the default name, e.g. "D1 " followed by that default.
			if (!TextUtils.isEmpty(group)) {
				dName = group;
			} else {
				dName = code + " " + PrefManager.getDiscountDefaultName(BrowseQuick.this);
			}

			if(code!=null){
				double percentage;
				int totalqty=0;
				for (OrderDetail od1 : o.getAll(false)) {
					// Lines with status 7 or more, or with a quantity of zero or less, are left
					// alone.
					if(od1.getStatus() >= 7 || od1.getQuantity()<=0){
						continue;
					}
					Dish d = manager.getDish(od1.getDishId());
					percentage = findDiscountCode(d.getName(), code);
					if(percentage > 0 ){
						// The first original price is stored once and later discounts are worked
						// from it, so applying D1 twice at 10% on 5.00 still gives 4.50, not 4.05.
						double originalPrice = od1.getOriginalPriceVal(null);
						if(!od1.hasOriginalPriceVal(null)){
							od1.setOriginalPriceVal(originalPrice);
						}

						String strPercent =manager.formatPercent(percentage);

						od1.logAction("item_discount_log", PrefManager.getActorInfo(BrowseQuick.this));
						od1.setItemDiscountNote(dName + " (" + manager.formatPercent(percentage) + ")");
						// New price is original × (100 − percent) / 100, e.g. 5.00 at 10% becomes
						// 4.50, formatted in the order's currency.
						od1.setPriceValue(manager.getPriceFormatted(o.getFormatterCurrency(), originalPrice * (100.0 - percentage)/100.0));

						if(d!=null && d.isOpen()){
							od1.setMessage(dName + " (" + manager.formatPercent(percentage) + ")");

						}else{
							od1.setMessage(dName + " " + strPercent + " @ " + manager.formatPrice(originalPrice,false));
						}
						// The line is marked not dirty while the whole order is marked dirty
						// below; totalqty counts discounted lines, not units.
						od1.setDirty(false);
						totalqty++;
					}
				}
				if(totalqty>0){
					o.setDirty(true);
					adpterOrderDetail.notifyDataSetChanged();
					showToast("No of item given " + code + "-Discount is " + totalqty);
				}else{
					showToast("No item is qualified for " + code + " Discount");
				}
			}else{
				showToast("Invalid Action!");
				return;
			}

		}catch(Exception ex){
			showToast("Batch Item Discount has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
		}
	}

	/**
	 * Reads the percentage from a tag in the dish name: for "Latte [D1:10]" and code "D1" the text
	 * between the brackets is "D1:10", the part after the colon, "10", is parsed, and 10 is
	 * returned; a missing tag, missing colon or unparsable number gives 0.
	 */
	double findDiscountCode(String name, String code){
		int offset = name.indexOf("["+code);
		if(offset>=0){
			int end = name.indexOf(']', offset);
			if(end>1){
				String text = name.substring(offset+1, end); // ignore brackets
				String[] s = text.split(":");
				if(s.length>1){
					text = s[1];
					try{
						return manager.parseDouble(text);
					}catch(Exception ex){
						return 0.0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Handles one tap on a priced dish, trying each case in order and stopping at the first that
	 * applies: price dialog, membership redemption, option selection, set menu, then a plain add
	 * or an add followed by the edit dialog.
	 */
	public void takeOrder(PriceDish pDish){
		Log.d("==take", "yes");
		if(vType==ViewType.INTRO){
			updateView(ViewType.ORDER);
		}	
		// Any running timer is stopped and the item detail view closed before the order changes.
		stopTimer(true);
		onClickCloseItemView(null);
		
		if(showBarcode){
			PrintPriceDialog.showDialog(this, manager, pDish);	
		}
		// 2. Select Membership
		else if(pDish.getDish().getMemberRedeempValue()!=0 && MyPlan.getPlanMembership(this)>0){

			// The membership flow needs a current order on the manager, so an empty order is
			// created and loaded into the adapter when none exists.
			Order existOrder= adpterOrderDetail.getExistOrder();
			if (existOrder == null){

				existOrder = new Order();
				adpterOrderDetail.update(existOrder, -1);

			}

			manager.setCurOrder(existOrder);
			((UIManager)manager.getUI()).showMembership(pDish.getDish().getId(), pDish.getPriceIndex(), pDish.getCategoryMasterName(),0);

		}
		else{
			// Reset dishComment
			dishComment = null;
			
			// 3. Select Option
			DishOption options = pDish.getDish().getOptions();
			// Dishes with at least one option are never added here; the option pickers take over,
			// using multi-select or single-select by the dish's setting.
			if(options != null && options.getOptions() != null && options.getOptions().length >= 1){
				if(options.isMultipleSelect()){
					selectDishMultipleOptions1(pDish, options.getOptions());	
				}else{
					selectDishOptions(pDish, options.getOptions());
				}

				return;
			}
			// 4. Select SET MENU?
			List<Usage> usages = pDish.getIndicatedPrice().getUsages(2, true) ;
			// The set-menu builder is used only when the first usage returned is of type 1.
			if(usages!=null && usages.size()>0 && usages.get(0).getType()==1){

				createSetMenu(pDish);
				return;
			}
			// 5. Insert, normal case.
			if(!pDish.getDish().isOpen() &&
					(pDish.getDish().getWeightConversion()==1 || pDish.getDish().getWeightConversion()==0 ) ){

				// A fixed-price dish with weight conversion 0 or 1 is added directly with quantity
				// 1.
				adpterOrderDetail.update(pDish, null, 1);
				if (vType != ViewType.ORDER) {
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
				} else {
					adpterOrderDetail.notifyDataSetChanged();
				}
			}
			else {
				// Open-priced or weighted dishes are added at quantity 1 with promotions reset,
				// then the edit dialog opens so price or weight can be entered.
				OrderDetail od = adpterOrderDetail.update(pDish, null, 1);
				od.setQuantity(1);
				od.resetUpdatePromo();
				if(adpterOrderDetail.getExistOrder()!=null){
					adpterOrderDetail.getExistOrder().setUpdatePromo(false);
				}

				if (vType != ViewType.ORDER) {
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
				} else {
					adpterOrderDetail.notifyDataSetChanged();
				}

				AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), od);
			}			
		}
	}


	/**
	 * Explains that the user cannot add to the existing order and offers to start a new one; both
	 * buttons are given listeners after show() so they close the dialog themselves, and the
	 * positive one calls onClickNewOrder.
	 */
	private void openPermissionCreateNewOrderDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
		builder.setTitle(getResources().getString(R.string.dialog_title_permission));
		builder.setMessage(getString(R.string.msg_dont_have_permission_to_add_existing_order));
		builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_new_order), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});


		final AlertDialog alertDialog = builder.create();

		alertDialog.show();

		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				onClickNewOrder(null);
			}
		});


	}

	/**
	 * Shows only the time for a timestamp from today, and date plus time for any other day.
	 */
	String getRelativeTime(long time) {
		long currentTimeMillis = System.currentTimeMillis();
		if (DateUtils.isToday(time)) {
			return DateUtils.formatSameDayTime(time, currentTimeMillis, DateFormat.SHORT, DateFormat.SHORT).toString();
		} else {
			return DateUtils.formatDateTime(getContext(), time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		}
	}
	
    
    /**
     * Lists the membership systems from the selection_membership array and starts the activity
     * matching the chosen position; positions 0 to 3 map to fixed activities and any other
     * position to the default one.
     */
    public void selectMemeber(final int request){
    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle(R.string.title_select_membership)
                  .setSingleChoiceItems(R.array.selection_membership, 0, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = null;
						switch(which){
							case 0:
								intent = new Intent(BrowseQuick.this, PineappleActivity.class);
								break;
							case 1:
								intent = new Intent(BrowseQuick.this, ViewMemberActivity.class);
								break;
							case 2:
								intent = new Intent(BrowseQuick.this, VerifyMembershipActivity.class);
								break;
							case 3:
								intent = new Intent(BrowseQuick.this, MainActivity.class);
								break;
							default:
								intent = new Intent(BrowseQuick.this, AdvocadoActivity.class);
						}				
						dialog.dismiss();
						// The caller's request code goes with the intent, and REQUESTOR is 0 for
						// this screen.
						intent.putExtra("REQUEST", request);
						intent.putExtra("REQUESTOR", 0);
						BrowseQuick.this.startActivity(intent);					
					}
				});
           builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
           builder.create().show();
    	    
    }
    

    
}
