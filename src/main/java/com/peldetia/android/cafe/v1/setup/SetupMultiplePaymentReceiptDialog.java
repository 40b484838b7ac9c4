/*
 * Builds and shows a list dialog for choosing how receipts print for an order with several
 * payments: two fixed choices followed by one entry per payment. The constructor fills the list at
 * once, so paymentDetailList must be non-null before the dialog is built. A tap reports the chosen
 * index and its label to the listener.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;

import java.util.List;

public class SetupMultiplePaymentReceiptDialog {

	
	DishManager manager;
	Activity activity;
	String[] receiptTypeList ;
	String[] fixList={
			"Print all in one", 
			"Print all individual payment",
			};
	
	Order order;
	List<PaymentDetail> paymentDetailList;
	
	MultiplePaymentListener multiplePaymentListener;
	public SetupMultiplePaymentReceiptDialog(Activity activity,
			Order order,
			DishManager manager,
			List<PaymentDetail> paymentDetailList,
			MultiplePaymentListener l ){
		this.activity= activity;
		this.order=order;
		this.manager=manager;
		this.paymentDetailList=paymentDetailList;
		this.multiplePaymentListener=l;
		configureList();
	}
	
	
	/**
	 * With 3 payments the array holds 5 items: positions 0 and 1 are the fixed choices, and
	 * position 2+k holds payment k's type, because the second loop carries on the same counter
	 * from i = 2 to 4.
	 */
	private void configureList(){
		// Receipt type list is like fixList + paymentType list
		receiptTypeList = new String[fixList.length+paymentDetailList.size()];
		// ALl In one, Each..
		
		int i=0;
		for( ;i<fixList.length ; i++){
			receiptTypeList[i]= fixList[i];
		}
		for(; (i-fixList.length)<paymentDetailList.size();i++){
			receiptTypeList[i]=paymentDetailList.get((i-fixList.length)).getType().get();
		}
	}
	
	
	public void openReceiptTypeDialog(){
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Receipt Type");
		builder.setItems(receiptTypeList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int position) {
				// With a null listener a tap does nothing beyond closing the list.
				if(multiplePaymentListener!= null){
					multiplePaymentListener.onClickSelectReceiptType(position,receiptTypeList[position] );
				}
				
			}
		});
		
		builder.create().show();
	}
	
	
	public interface MultiplePaymentListener{
		public void onClickSelectReceiptType(int idx, String receiptType);
	}
	
}
