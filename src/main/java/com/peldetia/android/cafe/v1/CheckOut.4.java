/*
 * Runs the checkout screen's payment and bill-printing flows through static helpers that take any
 * Activity, so other screens can reuse them. A print request passes a debounce check and an
 * outdated-order check. If the order has new dishes, it then runs a checkout task and prints slips
 * through checkOutAndNext. Next, updateOrderStatus copies the payment's figures onto the order,
 * and onPrintBill prints the bill. On payment completion, onPayed marks the order paid and saves
 * it, then may show a bill preview whose result leads to receipt printing or to finishing the
 * activity. Per-payment receipts step through the shared static count and the receipt print type
 * kept in PrefManager, which the flows reset to -1.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ActionMode;
import android.widget.AdapterView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.v1.setup.SetupMultiplePaymentReceiptDialog;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.AbstractPayment;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * The static helpers test instanceof CheckOut so that, when they run from this screen, they can
 * call setReadyToExit or onClickExit instead of a plain finish.
 */
public class CheckOut extends Activity implements AdapterView.OnItemClickListener,
		DishManagerObserver, ActionMode.Callback, TutorialView.TutorialListener,
		InterfaceBookmarkDialog {

	/**
	 * Copies a payment's discount, taxes, tip, paid mode, note and printed totals onto the order
	 * and onto each of its details, and can also change the status and save. An outdated order
	 * only gets an error dialog. A null payment clears the order's payment and returns with
	 * nothing else touched. orderStatus -1 leaves every status unchanged, and savingNow false
	 * keeps the changes in memory. The preview and print paths use that to stage figures without
	 * saving them.
	 */
	public static void updateOrderStatus(Activity activity, DishManager dm, Order order,
			AbstractPayment payment, int orderStatus, String logAction, boolean savingNow) {
		if (order.isOutdated()) {
			AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed, R.string.error_order_has_changed);
			return;
		} else if (payment == null) {
			order.resetPayment();
			return;
		}

		List<OrderDetail> details = order.getAll(false);

		final JSONObject actorObj = PrefManager.getActorInfo(activity);

		order.setTaxBefore(payment.getTaxBefore(true).doubleValue());

		// An empty discount name keeps any discount note already on the order, while the discount
		// amount on the next line is always overwritten.
		if (!TextUtils.isEmpty(payment.getDiscountName())) {
			order.setDiscountNote(payment.getDiscountName());
		}
    
    order.setDiscount(payment.getDiscount()); 

		order.setTax1(payment.getTax1().doubleValue());

		order.setTax2(payment.getTax2().doubleValue());

		order.setPaidMode(payment.getPaidMode());

    order.setSpecialNote(payment.getSpecialNote(), false);

    // With multiple agent codes, the order-level code is kept and each detail gets the payment's
    // code in the loop below; otherwise only the order gets it.
    if ( !order.isMultipleAgentCode() ) {
      order.setAgentCode(payment.getAgentCode(), true); 
    }
    // printed bill data
    order.setPrintedSubTotal(payment.getSubTotalValue());
    order.setPrintedTaxBefore(payment.getTaxBeforeValue());
    order.setPrintedDiscount(payment.getDiscountValue());
    order.setPrintedTax1(payment.getTax1Value());
    order.setPrintedTax2(payment.getTax2Value());
    order.setPrintedTotal(payment.getTotalValue());
    
    // When the tendered amount exceeds the actual total, the printed actual total is the tendered
    // amount. Example: actual total 19.95, paid 20.00, no tip recorded gives tip 0.00, printed
    // actual total 20.00 and setPaidRounding(19.95). With a tip recorded and a total of 20.00,
    // paying 25.00 gives tip 5.00.
    PaymentMode pm = payment.getPaidMode();
    if( pm != null && pm.getPaidAmount(false) > payment.getActualTotal() ) {
      final double amt = pm.getPaidAmount(false);
      if( payment.getPaidTip() > 0 ) {
        order.setPaidTip( amt - payment.getTotalValue() ); 
      } else { 
        order.setPaidTip( 0.00 );
      }
      
      order.setPrintedActualTotal( amt );

      order.setPaidRounding( payment.getActualTotal() );
    } else {  
      // Reached when there is no paid mode or the paid amount is not above the actual total; the
      // payment's actual total and tip are used as they are.
      order.setPrintedActualTotal( payment.getActualTotal() );
      order.setPaidTip( payment.getPaidTip() );
    }
 
		// -1 means keep the current order status; the same test guards the detail status inside
		// the loop.
		if (orderStatus != -1) {
			order.setStatus(orderStatus);
		}

		// Every detail receives the same payment-level figures rather than a share, so each detail
		// carries the whole bill's totals.
		for (OrderDetail detail : details) {
			// Details with status 8 are left untouched: no status change, no figures, no log entry
			// and no dirty-flag change.
			if (detail.getStatus() == 8) {
				continue;
			}

			if (orderStatus != -1) {
				dm.getUI().setOrderStatus(detail, orderStatus);	
			} 

			detail.setPaidSubTotal(payment.getSubTotalValue());
			detail.setPaidTaxBefore(payment.getTaxBeforeValue());
			detail.setPaidDiscount(payment.getDiscountValue());
			detail.setPaidTax1(payment.getTax1Value());
			detail.setPaidTax2(payment.getTax2Value());
			detail.setPaidTotal(payment.getTotalValue());
			detail.setPaidActualTotal(payment.getActualTotal());

			detail.setPaidMode(payment.getPaidMode());
			detail.setPaidTip(payment.getPaidTip());
      detail.setSpecialNote(payment.getSpecialNote());

      // Order-level label, online object and partner status are copied down so each processed
      // detail matches its order.
      detail.setLabel(order.getLabel());
      detail.setOnlineObjectId(order.getOnlineObject());
      detail.setStatusPartner(order.getStatusPartner(),
          order.getStatusPartnerMsg());
      
      if ( order.isMultipleAgentCode() ) {
        detail.setAgentCode(payment.getAgentCode());
      } 
      
			// Without actor info from PrefManager no action is logged, but the rest of the detail
			// update still applies.
			if (actorObj != null)
				detail.logAction(logAction, actorObj);

			// Each processed detail is marked not dirty once its fields are set; the order is only
			// persisted below when savingNow is true.
			detail.setDirty(false);
		}
		if (savingNow) {
			dm.saveOrder(order, false);
		}
	}

	/**
	 * Finalises a payment. It sends the paid notification, sets status 7 with a PAID log entry,
	 * saves, and logs the receipt text. If closeCheckoutAfterUpdated is true, it then either
	 * finishes the activity or first shows the bill preview when the preview preference is on.
	 * With closeCheckoutAfterUpdated false it stops after saving and logging, and the screen stays
	 * open.
	 */
	public static void onPayed(Activity activity, DishManager dm, Order order,
			AbstractPayment payment, boolean closeCheckoutAfterUpdated) {
		if (order.isOutdated()) {
			AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed, R.string.error_order_has_changed);
			return;
		}
		dm.sendPaidNotification();
    	
		// Without bill preview, CheckOut is marked ready to exit before the update so the later
		// finish closes it; with preview on, the preview result decides instead.
		if (activity instanceof CheckOut) { 
			final CheckOut co = (CheckOut) activity;

			if (closeCheckoutAfterUpdated && !PrefManager.getCheckoutPreviewBillBeforeExit(activity)) {
				co.setReadyToExit();
			}
			
			co.updateMembershipOrders(order, false);
		}
		// Runs before the receipt string is built, so the logged receipt text is produced after
		// the payment figures are copied and saved.
		updateOrderStatus(activity,dm, order, payment,
				7, "PAID", true);
		final String receiptMsg = PrintJob.getReceiptString(dm, order);
		DishManager.eventInfo("PaymentManager", "Paid " + receiptMsg);

		if (closeCheckoutAfterUpdated) {
			// Requires status 7 or higher, which the update above sets; when the preview
			// preference is off, the activity finishes straight away.
			if (PrefManager.getCheckoutPreviewBillBeforeExit(activity) && order.getStatus() >= 7) {

				AlertUtils.billing(activity, DishManager.getInstance(), order,
						new OnCompleteListenerWithValue() {

							@Override
							public void notifySuccess(Object obj) {
								// Preview result handling: Integer 1 prints the receipt and leaves
								// the activity open. Any other Integer finishes without
								// setReadyToExit. A non-Integer result marks CheckOut ready to
								// exit and then finishes.
								if ( obj instanceof Integer ) {
	                Integer ok = (Integer) obj; 
	                if( ok.intValue() == 1 ) {
	                  // With the receipt-type preference on and more than one payment entry, the
	                  // user picks how to print; otherwise one receipt is auto-printed and the
	                  // print type is reset to -1 either way.
	                  if( PrefManager.getReceiptShowPrintType(activity) && 
	                      order.getPaidMode().getList().size() > 1) {
	                    openReceiptTypeDialog(activity, dm, order );
	                  } else { 
	                    new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
	                      @Override
	                      public void notifySuccess() {
	                        PrefManager.setReceiptPrintType(activity, -1);
	                        refresh(activity, dm, order);
	                      }
	    
	                      @Override
	                      public void notifyFailure() {
	                        PrefManager.setReceiptPrintType(activity, -1);
	                      }
	                    }, false, order, false, false).autoPrint(
	                        activity.getString( R.string.msg_printer_billing_not_setup));
	                  } 
	                  return;
	                }
								} else if( activity instanceof CheckOut) {
                  ((CheckOut) activity).setReadyToExit();
                }
								activity.finish();
							}
	
							@Override
							public void notifyFailure( Object obj ) {
								if (activity instanceof CheckOut) {
									((CheckOut) activity).setReadyToExit();
								}
								activity.finish();
							}
	
						}, false, false);
			} else {
				activity.finish();
			}
		}
	}
	 
	/**
	 * Shows the receipt-type chooser for a paid order with several payments. Position 0 resets the
	 * print type to -1. Position 1 selects every payment index and starts
	 * autoPrintReceiptIndividualType2. Position n of 2 or more stores n-2 as the print type; for
	 * example, position 3 stores 1. The printer task further down runs for every choice.
	 */
	public static void openReceiptTypeDialog( final Activity activity, 
	    final DishManager dm, final Order order ) {
	  
    List<PaymentDetail> pmL = order.getPaidMode().getList();
    new SetupMultiplePaymentReceiptDialog(activity, order, dm,
        pmL, new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() { 
  
          @Override
          public void onClickSelectReceiptType(int position,
              String multiPrinter) { 

            List<Integer> selectPositons = null;
            
            if( position == 0 ) { 
              PrefManager.setReceiptPrintType(activity, -1 ); 
            } else if( position == 1 ) { 
              selectPositons = new ArrayList<Integer>();
              for( int i = 0; i < pmL.size(); i++ ) {
                selectPositons.add(Integer.valueOf(i));
              } 
              
            } else { 
              PrefManager.setReceiptPrintType(activity, position-2 );  
            }
            
            if( selectPositons != null ) {
              autoPrintReceiptIndividualType2(activity, false, order, 
                  selectPositons, pmL, dm);
            }

            // On print success this repeats onPayed's preview step, so a confirmed preview can
            // reopen this same dialog; on failure only the print type is reset.
            new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
              @Override
              public void notifySuccess() {
                if( PrefManager.getCheckoutPreviewBillBeforeExit(activity) && order.getStatus() >= 7 ) {
 
                  AlertUtils.billing(activity, DishManager.getInstance(), order,
                      new OnCompleteListenerWithValue() {
  
                        @Override
                        public void notifySuccess(Object obj) {
                          if ( obj instanceof Integer ) {
                            Integer ok = (Integer) obj; 
                            if( ok.intValue() == 1 ) {
                              if( PrefManager.getReceiptShowPrintType(activity) && order.getPaidMode().getList().size() > 1) {
                                openReceiptTypeDialog(activity, dm, order);
                              } else { 

                                new AsyncTaskPrinter2(activity, activity, 
                                    new OnCompleteListener(){
                                      @Override public void notifySuccess() {  
                                        PrefManager.setReceiptPrintType(activity, -1);  
                                        refresh(activity, dm, order); 
                                      } 
                                      @Override public void notifyFailure() { 
                                        PrefManager.setReceiptPrintType(activity, -1);  
                                      }
                                }, false, order, false, false).autoPrint(
                                    activity.getString( R.string.msg_printer_billing_not_setup));
                              } 
                              return;
                            }
                          } else if (activity instanceof CheckOut) {
                            ((CheckOut) activity).setReadyToExit();
                          }
                          activity.finish();
                        }
  
                        @Override
                        public void notifyFailure( Object obj ) {
                          if (activity instanceof CheckOut) {
                            ((CheckOut) activity).setReadyToExit();
                          }
                          activity.finish();
                        }
  
                      }, false, false);
                } else {
                  activity.finish();
                }
              } 
              @Override public void notifyFailure() { 
                PrefManager.setReceiptPrintType(activity, -1);  
              }
        }, false, order, false, false).autoPrint(
            activity.getString( R.string.msg_printer_billing_not_setup));
              
          }
          
        }).openReceiptTypeDialog();
  }
 
	public void updateMembershipOrders(Order order, boolean removeOrder) {
		ParseUser user = ParseUser.getCurrentUser();
		 if(user !=null){
		    user.getObjectId();
		 } 
	}
 
	/**
	 * Runs the checkout task for the order, then prints any cancel, transfer or fire slips, then
	 * calls completeListener. The slips are gathered into printOrders before the task starts.
	 * mergeOrders' result tells the printer task whether a printer is set up. completeListener may
	 * be null; a failed checkout skips printing and only forwards the failure.
	 */
	private static void checkOutAndNext(
	    final Activity activity, final DishManager dm, 
	    final Order order, final OnCompleteListener completeListener) {
	  
	  final List<OrderDetail> printOrders = new ArrayList<OrderDetail>();
	  
	  final boolean isPrinterSetup = mergeOrders(printOrders, 
	      getAutoPrintCancelOrder(activity, order), 
	      getAutoPrintTransferOrder(activity, order) , 
	      getAutoPrintFireOrder(activity, order));
	 
    // TaskHelper.execute runs AsyncTaskCheckOut with the single argument 0. Slip printing starts
    // only from its success callback, so it always follows the checkout.
    TaskHelper.execute(
        activity,
        new AsyncTaskCheckOut(activity, dm, order, true,
            new OnCompleteListener() {

              @Override
              public void notifySuccess() {
                // With no slips collected, success is reported at once without creating a printer
                // task.
                if( printOrders != null && !printOrders.isEmpty() ) {
                  
                  PrinterSetting setting = null;
                  
                  // A from-table number on the first slip selects the transfer-location
                  // preference; otherwise the cancel-location preference applies. Location 1
                  // routes all slips to order printer 1 by tagging that setting with them. Any
                  // other location leaves setting null.
                  if( !TextUtils.isEmpty(printOrders.get(0).getFromTableNo())) {
                    if ( PrefManager.getPrintTransferOrderLocation(activity) == 1 ) {
                      setting = PrefManager.getOrderPrinter(activity, 1);
                      setting.setTag(printOrders);
                    }
                  } else if ( PrefManager.getPrintCancelOrderLocation(activity) == 1 ) {
                    setting = PrefManager.getOrderPrinter(activity, 1);
                    setting.setTag(printOrders);
                  }    
                  
                  AsyncTaskPrinter2 task =
                      new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
                        @Override
                        public void notifySuccess() {
                          if( completeListener != null ) {
                            completeListener.notifySuccess();
                          }
                        }

                        @Override
                        public void notifyFailure() {
                          if( completeListener != null ) {
                            completeListener.notifyFailure();
                          }
                        }
                      }, false, isPrinterSetup, printOrders, setting); 
                   
                  task.autoPrint(activity.getString(R.string.msg_printer_order_not_setup));

                } else if( completeListener != null ) {
                  completeListener.notifySuccess();
                }
              }

              @Override
              public void notifyFailure() {
                if( completeListener != null ) {
                  completeListener.notifyFailure();
                }
              }
            }), new Integer[] { 0 });
	}

	/**
	 * Prints the bill for the current payment. It first resets the receipt print type to -1. For
	 * an order below status 7, it copies the payment onto the order without changing status or
	 * saving, so the bill shows current figures. Orders at status 7 or higher keep the figures
	 * stored when they were paid.
	 */
	private static void onPrintBill(Activity activity, Order order,
			AbstractPayment payment, boolean closeCheckoutAfterUpdated, final boolean isShowReceiptTypeDialog) {
    
    PrefManager.setReceiptPrintType(activity, -1);  
    
    if( order.getStatus() < 7 ) {
      updateOrderStatus(activity, DishManager.getInstance(), order, payment,
          -1, "NOT_SAVE", false);
    }

	  // The chooser appears only when the preference is on, the paid mode lists more than one
	  // payment and the caller asked for it. The preview path passes false.
	  if(PrefManager.getReceiptShowPrintType(activity) && 
	      order.getPaidMode().getList().size() > 1 && isShowReceiptTypeDialog) {
	    
	    List<PaymentDetail> pm = order.getPaidMode().getList();
      new SetupMultiplePaymentReceiptDialog(activity, order, DishManager.getInstance(),
          pm, new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() { 
  
            @Override
            public void onClickSelectReceiptType(int position,
                String multiPrinter) { 
              
              List<Integer> selectPositons = null;
              
              if( position == 0 ) { 
                PrefManager.setReceiptPrintType(activity, -1 ); 
              } else if( position == 1 ) { 
                selectPositons = new ArrayList<Integer>();
                for( int i = 0; i < pm.size(); i++ ) {
                  selectPositons.add(Integer.valueOf(i));
                } 
                
              } else { 
                PrefManager.setReceiptPrintType(activity, position-2 );  
              }
              
              // Choosing all payments runs the recursive per-payment sequence. Any other choice
              // prints one receipt using the print type stored above.
              if( selectPositons != null ) {
                autoPrintReceiptIndividualType(activity, 
                    closeCheckoutAfterUpdated, order, selectPositons, pm);
              } else {
                new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
                  @Override
                  public void notifySuccess() {
                    PrefManager.setReceiptPrintType(activity, -1);
                    // After a successful print, CheckOut exits through onClickExit(true) and other
                    // activities just finish; a print failure does nothing.
                    if (closeCheckoutAfterUpdated) {
                      if (activity instanceof CheckOut) {
                        ((CheckOut) activity).onClickExit(true);
                      } else {
                        activity.finish();
                      }
                    }
                  }

                  @Override
                  public void notifyFailure() { 
                   
                  }
                }, false, order, false, false).autoPrint(
                    activity.getString(R.string.msg_printer_billing_not_setup));
  
              } 
              
            }
            
          }).openReceiptTypeDialog(); 
    } else {
		// Path without the chooser: one bill is printed with print type -1, and the exit handling
		// is the same as in the chooser's single-receipt branch.
		new AsyncTaskPrinter2(activity, activity, new OnCompleteListener() {
			@Override
			public void notifySuccess() {
				if (closeCheckoutAfterUpdated) {
					if (activity instanceof CheckOut) {
						((CheckOut) activity).onClickExit(true);
					} else {
						activity.finish();
					}
				}
			}

			@Override
			public void notifyFailure() { 
			}

		}, false, order, false, false).autoPrint(activity.getString(
				R.string.msg_printer_billing_not_setup));
    }
	}

	/**
	 * Holds the index of the next payment receipt to print. It is static, so both per-payment
	 * sequences and every activity share it.
	 */
	static final int[] count = new int[] { 0 }; 
	
	/**
	 * Prints one receipt per payment, one at a time. Each call stores count as the print type,
	 * advances count, prints, and on success calls itself again until count equals the payment
	 * list size. Example with 3 payments: types 0, 1 and 2 are printed. After the third success
	 * count is 3, so count goes back to 0 and the print type to -1; the order is refreshed and the
	 * screen exits if requested. A print failure stops the sequence with count and the print type
	 * left as they were.
	 */
	public static void autoPrintReceiptIndividualType(final Activity activity, 
      final boolean closeCheckoutAfterUpdated, final Order order, 
      final  List<Integer> selectPositons, final List<PaymentDetail> paymentList) {

	  PrefManager.setReceiptPrintType(activity, count[0]);
    count[0]++; 
    
    new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
      @Override
      public void notifySuccess() {
        PrefManager.setReceiptPrintType(activity, count[0]);

        if( count[0] == paymentList.size() ) {
          count[0] = 0;
          PrefManager.setReceiptPrintType(activity, -1);
          refresh(activity, DishManager.getInstance(), order);
          
          if (closeCheckoutAfterUpdated) {
            if (activity instanceof CheckOut) {
              ((CheckOut) activity).onClickExit(true);
            } else {
              activity.finish();
            }
          }  
          
        } else {
          autoPrintReceiptIndividualType(
              activity, closeCheckoutAfterUpdated, 
                order, selectPositons, paymentList);
        }
      }

      @Override
      public void notifyFailure() { 
      }
    }, false, order, false, false).autoPrint(activity.getString(
        R.string.msg_printer_billing_not_setup));
  }

  /**
   * Prints the receipt for the payment at index count and advances count by one. Unlike
   * autoPrintReceiptIndividualType, it prints one receipt per call and does not call itself. On
   * success it runs the same bill preview step as onPayed when the preview preference is on and
   * the order is at status 7 or above; otherwise it finishes the activity.
   */
  public static void autoPrintReceiptIndividualType2(final Activity activity, 
      final boolean closeCheckoutAfterUpdated, final Order order, 
      final  List<Integer> selectPositons, 
      final List<PaymentDetail> paymentList, final DishManager dm) {

    PrefManager.setReceiptPrintType(activity, count[0]);
    count[0]++; 
    
    new AsyncTaskPrinter2(activity, activity, new OnCompleteListener(){
      @Override
      public void notifySuccess() {
        if( PrefManager.getCheckoutPreviewBillBeforeExit(activity) && order.getStatus() >= 7 ) {

          AlertUtils.billing(activity, DishManager.getInstance(), order,
              new OnCompleteListenerWithValue() {

                @Override
                public void notifySuccess(Object obj) {
                  if ( obj instanceof Integer ) {
                    Integer ok = (Integer) obj; 
                    if( ok.intValue() == 1 ) {
                      if( PrefManager.getReceiptShowPrintType(activity) && order.getPaidMode().getList().size() > 1) {
                        openReceiptTypeDialog(activity, dm, order);
                      } else { 

                          new AsyncTaskPrinter2(activity, activity, 
                              new OnCompleteListener(){
                                @Override public void notifySuccess() {  
                                  PrefManager.setReceiptPrintType(activity, -1);  
                                  refresh(activity, dm, order); 
                                } 
                                @Override public void notifyFailure() { 
                                  PrefManager.setReceiptPrintType(activity, -1);  
                                }
                          }, false, order, false, false).autoPrint(
                              activity.getString( R.string.msg_printer_billing_not_setup));
                      } 
                      return;
                    }
                  } else if (activity instanceof CheckOut) {
                    ((CheckOut) activity).onClickExit(true);
                  }
                  activity.finish();
                }

                @Override
                public void notifyFailure( Object obj ) {
                  if (activity instanceof CheckOut) {
                    ((CheckOut) activity).setReadyToExit();
                  }
                  activity.finish();
                }

              }, false, false);
        } else {
          activity.finish();
        }
      }

      @Override
      public void notifyFailure() { 
      }
    }, false, order, false, false).autoPrint(activity.getString(
        R.string.msg_printer_billing_not_setup));
  }
  
  /**
   * Entry point for the print-bill action. A true result from DishManager.lastClick drops the
   * click, and an outdated order only shows an error. Orders with new dishes are checked out, and
   * their slips printed, before the bill. A failed checkout shows a toast and prints nothing.
   */
  public static void onClickPrintBill(final Activity activity,
      final Order order, final AbstractPayment payment,
      final boolean closeCheckoutAfterUpdated,
      final boolean isShowReceiptTypeDialog) {

    if (DishManager.lastClick(activity)) {
      return;
    } else if (order.isOutdated()) {
      AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed,
          R.string.error_order_has_changed);
      return;
    }

    // Short-paid guard for an order at status 6 or lower whose tendered paid mode leaves negative
    // change. Example: total 30.00, tendered 25.00 gives change -5.00, so the dialog appears. Its
    // notifySuccess does nothing. Its notifyFailure calls onPrintBill directly, skipping the
    // new-dish checkout below.
    if (order.getStatus() <= 6 && payment != null && payment.getPaidMode() != null
        && payment.getPaidMode().hasTender() && payment.getChangeValue() < 0) {
      final String msg = activity.getString(R.string.msg_short_paid_error);
      AlertUtils.showDialogMsgPrintBill(activity, R.string.title_short_paid_error, msg,
          new OnCompleteListener() {

            @Override
            public void notifySuccess() {
              //NONE NEED TO DO
            }

            @Override
            public void notifyFailure() { 
              onPrintBill(activity, order, payment, closeCheckoutAfterUpdated, isShowReceiptTypeDialog); 
            }
            
          });
      return;
    }
     
    DishManager.logEvent("onClickPrintBill");

    final DishManager dm = DishManager.getInstance();

    if ( order.hasNewDish()) {
      checkOutAndNext(activity, dm, order, new OnCompleteListener() {
    
        @Override
        public void notifySuccess() { 
          onPrintBill(activity, order, payment , closeCheckoutAfterUpdated, isShowReceiptTypeDialog);
        }

        @Override
        public void notifyFailure() {
          showToast(activity, activity.getString(R.string.msg_checkout_has_failed));
        }
      });
    } else {
      onPrintBill(activity, order, payment , closeCheckoutAfterUpdated, isShowReceiptTypeDialog);
    }

  }

	/**
	 * Shows the bill preview for the current payment. Orders with new dishes are refused with a
	 * toast. Otherwise the payment is copied onto the order unsaved, with its status unchanged,
	 * before the preview opens. A null preview result prints the bill without closing the screen
	 * and without the receipt-type chooser; any other result goes to the payment terminal.
	 */
	public static void onClickPrintBillPreview(final Activity activity,
			final Order order, final AbstractPayment payment) {

		if (DishManager.lastClick(activity)) {
			return;
		} else if (order.isOutdated()) {
			AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed, R.string.error_order_has_changed);
			return;
		}

		DishManager.logEvent("onClickPrintBillPreview");

		if( order.hasNewDish() ) {
			AlertUtils.showToast(activity, R.string.error_print_preview);
			return;
		}

		// The preview offers a terminal option only when a "nets" payment setting exists; the same
		// setting object is later passed to onClickPaymentTerminal.
		final PaymentSetting terminal = PaymentSetting.getTerminal("nets");

		boolean hasPaymentSetting = terminal != null;
    final DishManager dm = DishManager.getInstance(); 
    updateOrderStatus(activity, dm, order, payment, -1, "NOT_SAVE", false); 
		AlertUtils.billing(activity, dm, order, new OnCompleteListenerWithValue() {

			@Override
			public void notifySuccess(Object obj) {
        //obj = null : Printer, otherwise: payment Terminal
				if (obj == null) { // Print Out
					onClickPrintBill(activity, order, payment, false, false);
				} else {
					onClickPaymentTerminal(activity, order, terminal);
				} 
			}

			@Override
			public void notifyFailure( Object obj ) { }
		}, hasPaymentSetting, true);
	}
  
}
