/*
 * Drives a quick-order screen built around one current order, held both by `adpterOrderDetail`
 * (which the handlers read) and by the `DishManager`'s current order (which is set beside it
 * before a view switch). Table and bill picks load an order into the adapter and switch to the
 * ORDER view. The order-options dialog maps a menu position to actions such as SMS, split, cancel,
 * discount, table edit, agent code and bookmark. Cancel and reopen may first ask for a reason from
 * a preference list. The membership flow saves the order, then opens an activity chosen by the
 * plan. Set meals are picked in a dialog and added to the order.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderSelectionListener;
import com.peldetia.android.cafe.v1.adapter.QuickSetMealItemAdapter;
import com.peldetia.android.cafe.v1.adapter.QuickSetMealItemGridAdapter;
import com.peldetia.android.cafe.v1.adapter.checkout.EditAgentCodeDialogAsyncTask;
import com.peldetia.android.cafe.v1.setup.Username;
import com.peldetia.android.cafe.v3.Membership;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

/**
 * Most handlers take the current order from `adpterOrderDetail.getExistOrder()` and assume it is
 * non-null, so the adapter must be loaded before the order actions are reachable.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener{

	/**
	 * Passed to `updateView` to choose what the screen shows; `vType` holds the current choice,
	 * and `onClickToggleOrder` reads it to flip between PAID and the pending list.
	 */
	public enum ViewType {
		INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
	};
	
	ViewType vType;
	DishManager manager = null; 
	OrderDialogSelection orderDialogSelection = null;
	OrderDialogSelection.DialogSelection selection = null;
	/**
	 * While true, `update()` returns at once and no refresh task is queued.
	 */
	private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);

	public QuickOrderItemAdapter adpterOrderDetail; 
	LinearLayout vItemView = null;

	/**
	 * Comment for the next set meal. While non-null, the single-view mode skips the grid paths in
	 * `createSetMenu` and uses the list dialog. Cleared after a set meal is saved.
	 */
	StringBuilder dishComment;
	
	/**
	 * Every `update()` call that passes the busy check increments this, and only the call that
	 * finds it at zero starts an `UpdateAsyncTask`.
	 */
	AtomicInteger updateCount = new AtomicInteger(0);
	
	/**
	 * Nothing is launched until `saveOrderOnly` reports success. On failure the callback does
	 * nothing, so the user stays on the order screen.
	 */
	void membership(final int request) {
		
		saveOrderOnly(new OnCompleteListener() {
			// Defaults to 541, the same code the add-user dialog uses; it becomes 400 only after
			// the Membership intent has been filled with order and member data.
			int requestCode = 541;
			@Override
			public void notifySuccess() {
				manager.setCurOrder(adpterOrderDetail.getExistOrder());
		
				Intent intent = null ;
				// Plans 2, 3, 5, 10 and 11 only pick an activity. Plan 4 needs a login and a
				// checked order. Any other value hands off to `selectMemeber` and returns, so no
				// intent is started here.
				switch (MyPlan.getPlanMembership(BrowseQuick.this)) {
				case 2: {
					intent = new Intent(BrowseQuick.this, ViewMemberActivity.class);
					break;
				}

				case 3: {
					intent = new Intent(BrowseQuick.this, VerifyMembershipActivity.class);
					break;
				}

				case 4: {
					DishManager dishManager = getManager();
					CloudManager cloud = new CloudManager(BrowseQuick.this, dishManager);
					User user = dishManager.getLogin();

					// With no logged-in user the intent stays null, so only the add-user prompt
					// appears.
					if(user == null){
						openDialogAddUser(request);
					} else {
						String userName = user.getUserName();

						if(adpterOrderDetail.getExistOrder() != null){
							// Status 7 or more is treated as paid. Each break in this block leaves
							// the intent null, so a paid order, or one whose receipt number is not
							// positive, shows a toast and starts nothing.
							if(adpterOrderDetail.getExistOrder().getStatus() >= 7){
								BrowseQuick.this.showToast("Order is paid, need to reopen before!");
								break;
							} else if(adpterOrderDetail.getExistOrder().getReceiptNo() > 0) {
								//Making sure the receipt number is available.
							} else {
								BrowseQuick.this.showToast("Receipt is not available!");
								break;
							}
						}else {
							BrowseQuick.this.showToast("Receipt is not available!");
							break;
						}

						intent = new Intent(BrowseQuick.this, Membership.class);
						cloud.getPlanManager();
						String planOption1EberID = MyPlan.getPlanOption1EberID(BrowseQuick.this);
						if (!TextUtils.isEmpty(planOption1EberID)) {
							String email 		    = "";
							String phone 		    = "";
							String phone_code 	    = "";

							boolean isLink			= false;
							String tmpCoupons 	    = "";
							String transactionID    = "";

							List<OrderDetail> orderDetails_ = adpterOrderDetail.getExistOrder()
									.getAll(false);
							// negative-priced items are coupons
							for (OrderDetail o : orderDetails_) {
								if(o.getPriceValue() < 0) {
									tmpCoupons = tmpCoupons + o.getDishId() + ",";
								}
							}

							Order order = adpterOrderDetail.getExistOrder();
							// Member fields are filled only when the order's member is an
							// `EberMember`; otherwise phone, email and transaction ID stay empty
							// and isLink is "false".
							if(order.getMember() != null && order.getMember() instanceof EberMember) {
								EberMember eberMember = (EberMember)order.getMember();

								transactionID = eberMember.getTransactionId();
								phone = eberMember.getPhone();
								phone_code = eberMember.getPhone_code();
								email = eberMember.getEmail();
								isLink = true;
							}
							//setting the information
                            intent.putExtra("isLink", String.valueOf(isLink));
							intent.putExtra("addedCoupons", tmpCoupons);
							intent.putExtra("receiptNo", order.getReceiptNo());
							intent.putExtra("transaction_id", transactionID);

							intent.putExtra("phone", phone);
							intent.putExtra("phone_code", phone_code);
							intent.putExtra("email", email);

							String amount = String.valueOf(order.getTotalAmount());
							intent.putExtra("amount", amount);
							intent.putExtra("role", userName);
							cloud.getPlanManager();
							intent.putExtra("clientID", String.valueOf(MyPlan.getPlanOption1EberID(BrowseQuick.this)));
							requestCode = 400 ;
						} else {
							showToast("Your plan do not have eber");
						}
					}
					break;
				}

				case 5: {
					intent = new Intent(BrowseQuick.this, AdvocadoActivity.class);
					break;
				}

				case 10:
				case 11: {
					intent = new Intent(BrowseQuick.this, PineappleActivity.class);
					break;
				}

				default: { 
					selectMemeber(request);
					return;
				}

				}

				// Every activity started from this switch gets the caller's request value and a
				// REQUESTOR of 0.
				if( intent != null) {
					intent.putExtra("REQUEST", request);
					intent.putExtra("REQUESTOR", 0);
					startActivityForResult(intent, requestCode);
				}
				
			}

			@Override
			public void notifyFailure() {
			}
			
		});
		
		
	}

	/**
	 * Yes starts `Username` with the same request extras and code 541 as the membership flow; No
	 * only closes the prompt.
	 */
	private void openDialogAddUser(final int request) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_add_user)
				.setMessage(R.string.msg_add_user)
				.setCancelable(true)
				.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								Intent intent = new Intent(BrowseQuick.this, Username.class);
								intent.putExtra("REQUEST", request);
								intent.putExtra("REQUESTOR", 0);
								startActivityForResult(intent, 541);
							}
						}).setNegativeButton(R.string.button_no, null).show();
	}

	public void onClickNewOrderTable(String tableNo) {
		onClickOrderTable(null, tableNo);
	}
	
	/**
	 * With no order given, a new one is built for the table. If that table's status is 2, 3 or 5
	 * and the UI returns a status dialog, a message and the dialog are shown and the method stops,
	 * leaving the current order untouched. An order passed in skips this check.
	 */
	public void onClickOrderTable(Order order, String tableNo) {

		if(order == null) {
			order = new Order();
			order.getTable().setTable(tableNo);
		
			TableStatus tableStatus = manager.getHashTableStatus(tableNo);
			if( tableStatus != null &&
				(tableStatus.getStatus() == 2 || 
				 tableStatus.getStatus() == 3 ||
				 tableStatus.getStatus() == 5) ) {
			
				Dialog dlg = manager.getUI().createTableStatusDialog(order);
				if( dlg != null) {
					showMessage(getString(R.string.msg_table_status_not_empty)); 			
					dlg.show();
					return;
				}
			}
		}

		manager.setCurOrder(order);
		// -1 is passed on each load of a whole order here; the adapter is then invalidated so the
		// list redraws from scratch.
		adpterOrderDetail.update(order, -1);
		adpterOrderDetail.notifyDataSetInvalidated();
		updateView(ViewType.ORDER);

	}
	
	/**
	 * When `manager.checkOrder` returns true for the order's lines, an "order has changed" error
	 * is shown and the order is not opened.
	 */
	public void onClickBill(Order order) {
		if( manager.checkOrder(order.getAll(false)) ) {
			AlertUtils.showDialogMsg(this, R.string.error_title_order_has_changed, R.string.error_order_has_changed);
			return;
		}

		manager.setCurOrder(order);
		adpterOrderDetail.update(order, -1);
		adpterOrderDetail.notifyDataSetInvalidated();
		updateView(ViewType.ORDER);

	}
	
	
	/**
	 * A null selection means no dialog was produced, so no listener is attached.
	 */
	public void dialogSelectionV2(final GroupTable gTable) {
		final List<Order> orderList = gTable.getListOrder();
		
		orderDialogSelection = OrderDialogSelection.getInstance();
		selection = orderDialogSelection.dialogSelection(
                manager, this, gTable,
                PrefManager.getEnableOrderDisplayWeb(this),  "QuickOrder", true);
		if(selection == null) return;
		orderDialogSelection.setUpListenr(new OrderSelectionListener() {

			@Override
			public void onItemClick(int position) {
				if(selection != null){
					selection.d.dismiss();
				}
				// Uses the table's live order list by position, while the positive button uses the
				// list captured on entry.
				Order order = (Order) gTable.getListOrder().get(position);
				onClickBill(order);
			}

			@Override
			public void onPositiveClick() {
				if(selection != null){
					selection.d.dismiss();
				}
				// Takes the table number from the first order, so the group must hold at least one
				// order for a new order to be started.
				String tableNo = orderList.get(0).getTable().getTableNo();
				onClickNewOrderTable(tableNo);
			}
		});
		
	}

	
	/**
	 * Opens the messaging app through `ACTION_VIEW` with the mms-sms type. The body extra is added
	 * only when non-empty. Any exception, such as no matching activity, is logged and not
	 * rethrown.
	 */
	void launchSMS(String to, String body) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			sendIntent.setType("vnd.android-dir/mms-sms");  
			sendIntent.putExtra("address", to);
			if( !TextUtils.isEmpty(body) ) {
				sendIntent.putExtra("sms_body", body);  
			}
			startActivity(sendIntent);
		} catch (Exception e) {
			DishManager.eventError("SMS Manager", "Not able to send SMS:" + e.getMessage());
		}
	}
	
	public void onClickCancelExistingOrder(View v) {
		// Orders with status 0 or below can always be cancelled; others only when the manager
		// allows user cancellation.
		if( adpterOrderDetail.getExistOrder().getStatus() > 0 && !manager.isUserCancelOrder() ) {
			AlertUtils.showToast(this, R.string.msg_cancel_order_not_allowed);
			return;
		}
		getCancelReason();
	}

	/**
	 * Reopens, saves and refreshes in that order. `isEdit` picks whether the screen lands on ORDER
	 * (edit) or HISTORY.
	 */
	private void reopenOrder(boolean isEdit, Order order, String note) {

		order.reopen(getApplicationContext(), isEdit, note);
		manager.saveOrder(order, false);
		adpterOrderDetail.notifyDataSetChanged();

		if(isEdit) {
			updateView(ViewType.ORDER);
		} else {
			updateView(ViewType.HISTORY);
		}

	}

	/**
	 * With no configured reasons the order is reopened at once with a null note. Otherwise the
	 * dialog is not cancelable, so only picking a reason or Back (which does nothing) closes it.
	 */
	public void getReopenReason(final boolean edit, final Order order) {
		List<String> reasons = PrefManager.listReopenReasonList(this);
		if( reasons == null || reasons.isEmpty() ) {
			reopenOrder(edit, order, null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if( edit ) builder.setTitle(R.string.title_reopen_reason);
		else builder.setTitle(R.string.title_cancel_reason);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this, android.R.layout.select_dialog_singlechoice );
		for( String s : reasons ) arrayAdapter.add(s);

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String note = arrayAdapter.getItem(which);
				reopenOrder(edit, order, note);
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

	/**
	 * Marks every line not already at status 8 as status 8, with the note, and flags it dirty.
	 * Lines already at 8 keep their earlier note. A CANCEL action is logged only when actor info
	 * exists. No save happens here.
	 */
	private  void cancelOrder(String note){
		Order order = adpterOrderDetail.getExistOrder();
		JSONObject actor = PrefManager.getActorInfo(this);
		
		for(OrderDetail dtl : order.getAll(false))	{
			if(dtl.getStatus() == 8) continue;
			if(actor != null){
				dtl.logAction("CANCEL", actor);
			}
			dtl.setStatus(8);
			dtl.setCancelNote(note);
			dtl.setDirty(true);
			order.setDirty(true);
		}
		order.removeEmptyOrder();
		adpterOrderDetail.resetLastOrder();

		// If no lines remain after empty ones are removed, a new order replaces this one;
		// otherwise the list just refreshes.
		if(order.getAll(false) != null && !order.getAll(false).isEmpty()){
			adpterOrderDetail.notifyDataSetChanged();
		}
		else{
			onClickNewOrder(null);
		}
	}

	/**
	 * Orders at status 0 or below are cancelled with an empty note without asking. With no
	 * configured reasons the note is null. The choices come from the same list the reopen flow
	 * uses.
	 */
	public void getCancelReason() {
		if( adpterOrderDetail.getExistOrder().getStatus() <= 0 ) {
			cancelOrder("");
			return;
		}

        List<String> reasons = PrefManager.listReopenReasonList(this);
		if( reasons == null || reasons.isEmpty() ) {
			cancelOrder(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_cancel_reason);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this, android.R.layout.select_dialog_singlechoice );
		for( String s : reasons ) arrayAdapter.add(s);

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String note = arrayAdapter.getItem(which);
				cancelOrder(note);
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
	
	public void onClickBoomarkOrder(View v) {
		if( adpterOrderDetail.getExistOrder() == null ) return;
		adpterOrderDetail.setBookmark(this);
	}

	void showDialogOrderOption(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int resArray = 0;
		
		final Order order = adpterOrderDetail.getExistOrder();
		final String sms;
		
		// Source "s" marks an SMS order. Its number is the content before the first comma, so
		// "abc,def,ghi" gives "abc".
		if( order.getTable().getSource().compareTo("s") == 0 ) {
			resArray = R.array.edit_sms_order_options;
			sms = order.getTable().getContent().split(",", 2)[0];
		}
		else {
			resArray = R.array.edit_table_order_options;
			sms = null;
		}
		
		builder.setTitle(R.string.dialog_title_order_action);
		builder.setItems(resArray, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int which) {
		               // table orders have no SMS actions, so their items after the first skip cases 1 and 2
		               int iAction = (sms == null) ? ((which == 0) ? 0 : (which + 2)) : (which + 1);
		               
		        	   switch(iAction) {
		               case 0:
						   setPrintOrderMultipleActionMode();
						   break;
		               case 1:	
		            	   try {
		            		   Order order = adpterOrderDetail.getExistOrder();
		            		   StringBuilder body = new StringBuilder();
		            		   body.append("#Order No: "+order.getReceiptNo());
		            		   // Builds e.g. "#Order No: 15\n2 - Latte\nCancel - Tea", where lines
		            		   // at status 8 show "Cancel" instead of a quantity.
		            		   for( OrderDetail od : order.getAll(true) )
		            			   if( od.getStatus() != 8 ) {
		            				   body.append("\n"+Integer.toString(od.getQuantity())+" - "+od.getDishName());
		            			   }
		            			   else {
		            				   body.append("\nCancel - "+od.getDishName());
		            			   }
		            		   launchSMS(sms, body.toString());
		            	   } catch (Exception e) {
		            		   DishManager.eventError("SMS Manager", "Not able to send SMS:" + e.getMessage());
		            	   }
		            	   break;
		               case 2:
		            	   launchSMS(sms, null);
						   break;
		               case 3: 
		            	   spiltBill();
		            	   break;
		               case 4:
		            	   onClickCancelExistingOrder(null);
		            	   break;
		               case 5: {
		            	   dialogBillDiscount(BrowseQuick.this, adpterOrderDetail.getExistOrder());
						   break;
						   }
		               case 6:
		            	   showDialogEditTable(v);
		            	   break;
		               case 7:
		            	   showToast("coming soon...");
		            	   break;
						// Opens the same table/pax dialog as case 6.
						case 8 :
							showDialogEditTable2(v);
							break;

						case 9 :
							// With no agent list configured the plain agent-code dialog opens.
							// Otherwise an async task shows the list, and both reset and OK
							// trigger `update()`.
							if(TextUtils.isEmpty(PrefManager.getAgentList(BrowseQuick.this))) {
								showDialogAgentCode(adpterOrderDetail.getExistOrder(), v, null);
							} else {
								TaskHelper.execute(getActivity(),
										new EditAgentCodeDialogAsyncTask(BrowseQuick.this, adpterOrderDetail.getExistOrder(), new EditAgentCodeDialogAsyncTask.EditAgentCodeListner() {
											@Override
											public void onClickReset() {
												update();
											}

											@Override
											public void onClickOk(String addcode) {
												update();
											}
										}), 0);
							}
							break;

						case 10 :
							onClickBoomarkOrder(null);
							break;
		               }
		           }
		    });
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	           @Override
			public void onClick(DialogInterface dialog, int which) {
	           }
	    });
		
		Dialog dialog = builder.create();
		// The dialog is shown only if the builder produced one.
		if( dialog != null ) dialog.show();
		
	}
	
	/**
	 * The dialog may be null when the UI cannot build one for this order; the view argument is not
	 * used.
	 */
	void showDialogEditTable(View v) {
		Dialog dialog = manager.getUI().createTablePaxDialog(
					adpterOrderDetail.getExistOrder(),
					null, null, adpterOrderDetail, null, true); 
					
		if( dialog != null ) dialog.show();
	}
	void showDialogEditTable2(View v) {
		Dialog dialog = manager.getUI().createTablePaxDialog(
				adpterOrderDetail.getExistOrder(),
				null, null, adpterOrderDetail, null, true);

		if( dialog != null ) dialog.show();
	}
	

	
	void showMessage(String message) {
	    // Uses the application context so the long toast does not depend on this activity's
	    // window.
	    Context context = getApplicationContext();
	    CharSequence text = message;
	    int duration = Toast.LENGTH_LONG;
	    Toast toast = Toast.makeText(context, text, duration);
	    toast.show();
	}

	public void update() {
		// A busy load drops the request entirely rather than counting it.
		if(isLoadingBusy.get()) return;

		if( updateCount.getAndAdd(1) != 0) return;
		if( PrefManager.isDebug() ) DishManager.eventInfo("QuickOrder", "UpdateAsyncTask 2 Counter " + updateCount);
		TaskHelper.execute(BrowseQuick.this, new UpdateAsyncTask(true), new Integer[]{0});
	}

	public void onClickPaidMore(View v) {
		startActivity(new Intent(this, BrowseTableAll.class));
	}

	public void onClickToggleOrder(View v) {
		if( vType == ViewType.PAID) onClickViewPendingOrderList(null);
		else onClickViewPaidOrderList(null);
	}
  
  	/**
  	 * When the set-meal view preference is 0 and no comment is pending, the inline grid is used if
  	 * an item view or the main option layout exists, else a grid dialog for usage-type-1 dishes.
  	 * For any other preference value, usage-type-1 dishes always get the grid. All remaining cases
  	 * fall through to the list dialog below.
  	 */
  	private Dialog createSetMenu(final PriceDish pDish){
		//Check Single/Grid Mode  
		if(PrefManager.getQuickSetMealView(this) == 0){
			if(dishComment == null){
				if(vItemView != null || findViewById(R.id.layoutMainOption) != null){
					return createSetMenuGridInternal(pDish);
				}
				if(pDish.isUsageDishType(1)) return createSetMenuGrid(pDish);
			}
		}
		else{
			if(pDish.isUsageDishType(1)) return createSetMenuGrid(pDish);
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(pDish.getDish().getName());
		View view = getLayoutInflater().inflate(R.layout.dialog_quick_setmeal, null);
		builder.setView(view);	

		ListView listSetMeal = (ListView)view.findViewById(R.id.listViewSetMeal);

		final QuickSetMealItemAdapter adapter = new QuickSetMealItemAdapter(this, manager, pDish);
		listSetMeal.setAdapter(adapter);

		builder.setCancelable(false);

		Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View v) {
				// The buttons find their dialog through the view tag, which is set only after the
				// dialog is shown; an untagged tap does nothing.
				if( v.getTag() != null && v.getTag() instanceof Dialog ) 
					((Dialog)v.getTag()).dismiss();		
			}
		});
		
		Button buttonOK = (Button)view.findViewById(R.id.buttonSave);
		buttonOK.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View v) {
				if( v.getTag() != null && v.getTag() instanceof Dialog ) {					
					// A non-empty message from `check()` is shown as a toast and the dialog stays
					// open for correction.
					String mesg = adapter.check();
					if( !TextUtils.isEmpty( mesg ) ) {
						AlertUtils.showToast(BrowseQuick.this.getContext(), mesg);
						return;
					}
					
					String comment = (dishComment != null ) ? dishComment.toString() : "";
					List<SetMealItem> list = adapter.getInventoryUsage();
					
					// The dish is stamped with the current time before it is added to the order.
					pDish.setCreateTime(System.currentTimeMillis());
					adpterOrderDetail.update(pDish, list, comment, 1);
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
					// Cleared so the next set meal starts without the previous comment.
					dishComment = null;
					
					if( v.getTag() != null && v.getTag() instanceof Dialog )
						((Dialog)v.getTag()).dismiss();					
				}
			}
		});
		
		Dialog dialog = builder.create();
		// Requested before `show()`, since window features cannot be requested once the dialog's
		// content has been set up on first show.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		
		
		buttonCancel.setTag(dialog);
		buttonOK.setTag(dialog);
		
		return dialog;
	}
	
	public void onClickClearItemView(View v) {
		// The item view's tag holds its grid adapter; without a tag nothing is cleared.
		if( vItemView != null && vItemView.getTag() != null ) {
			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter)vItemView.getTag();

			adapter.clearOrder();
			resetPastOrder();
		}
	}

	/**
	 * Returns true only when an order with status 7 or more (paid) is loaded, after calling
	 * `checkOrder` on the adapter; otherwise returns false and changes nothing.
	 */
	public boolean resetPastOrder(){
		if(adpterOrderDetail != null){
			if(adpterOrderDetail.getExistOrder() != null){
				if(adpterOrderDetail.getExistOrder().getStatus() >= 7){
					adpterOrderDetail.checkOrder();
					return true;
				}
			}
		}
		return false;
	}

}
