/*
 * Collects a receipt number, payment mode, a membership discount field and a discount amount for
 * the rate id it was started with. Confirm returns these four strings and the rate id as
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.CRM.lighthouse.activity.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldetia.android.R;

public class ConfirmRequestDialog extends Activity {
    private EditText editTextReceiptNo = null;
    private EditText editTextPaymentMode = null;
    private EditText editTextApplySmouMembershipDiscount = null;
    private EditText editTextDiscountAmount = null;
    private String rateId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crm_lighthouse_dialog_confirm_ticket);
		Intent intent = getIntent();
		// rateId is null if the caller did not supply the extra. It is echoed back on confirm so
		// the caller can match the result to a rate.
		rateId = intent.getStringExtra("rateId");
		initView();
	}

	private void initView() {
		editTextReceiptNo = (EditText) findViewById(R.id.editTextReceiptNo);
		editTextPaymentMode = (EditText) findViewById(R.id.editTextPaymentMode);
		editTextApplySmouMembershipDiscount = (EditText) findViewById(R.id.editTextApplySmouMembershipDiscount);
		editTextDiscountAmount = (EditText) findViewById(R.id.editTextDiscountAmount);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the launching intent, so the caller gets its original extras back along
				// with the new ones.
				Intent intent = getIntent();
				// Values go back as raw text with no checks, so an empty field returns "".
				intent.putExtra("editTextReceiptNo", editTextReceiptNo.getText().toString());
				intent.putExtra("editTextPaymentMode", editTextPaymentMode.getText().toString());
				intent.putExtra("editTextApplySmouMembershipDiscount", editTextApplySmouMembershipDiscount.getText().toString());
				intent.putExtra("editTextDiscountAmount", editTextDiscountAmount.getText().toString());
				intent.putExtra("rateId", rateId);

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sends back the launching intent unchanged, with none of the entered
				// values.
				Intent intent = getIntent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
	}
}
