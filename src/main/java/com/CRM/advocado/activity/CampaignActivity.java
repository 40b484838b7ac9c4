/*
 * Lists campaigns and opens the redeem or top-up screen for a chosen one, passing along the
 * customer received from AdvocadoActivity. onCreate starts GetCampainTask, whose onPostExecute
 * keeps only cashback and stored-value campaigns and hands them to a CampaignAdapter with this
 * activity as its AdapterInterface. The adapter calls back into setClick with the tapped view and
 * campaign, and setClick forwards that campaign together with the customer extra from the starting
 * intent.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.advocado.adapter.CampaignAdapter;
import com.CRM.advocado.service.CampaignService;
import com.CRM.advocado.service.campaign.CampaignList;
import com.CRM.advocado.service.campaign.CampaignListResponse;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.util.AdapterInterface;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.welnetia.sdk.CRM.Advocado.Customer;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class CampaignActivity extends Activity implements View.OnClickListener, AdapterInterface {

	private TextView errorMsg = null;
	private AdapterLinearLayout recyclerView;
	/**
	 * Holds this activity so the adapter built inside the task's callback gets the click
	 * interface.
	 */
	private AdapterInterface adapterInterface;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView to affect the inflated views.
		if (PrefManager.getEnableDarkMode(this) == true) {
			this.setTheme(android.R.style.Theme_Holo);
		}

		setContentView(R.layout.crm_activity_compaingn);
		Pref setup = new Pref(this);
		setup.getSetup();
		recyclerView = findViewById(R.id.recyclerView);
		errorMsg = findViewById(R.id.textError);
		adapterInterface = this;
		getCampaignApiList();
	}

	private Customer getUserData() {
		// Returns null when the starting intent has no customer extra; the value is forwarded
		// unchanged to the next screen.
		return (Customer) getIntent().getSerializableExtra(AdvocadoActivity.BUNDLE_USER_DATA);
	}

	/**
	 * Extra key under which RedeemActivity and TopupActivity receive the selected campaign.
	 */
	public static String BUNDLE_CAMPAIGN_DATA = "BUNDLE_CAMPAIGN_DATA";


	private void getCampaignApiList() {
		new GetCampainTask().execute();

	}

	@Override
	public void setClick(View view, Object data, int position) {
		CampaignList campaignList = (CampaignList) data;

		switch (view.getId()) {
			case R.id.btnRedeem:
				startActivity(new Intent(this, RedeemActivity.class)
						.putExtra(BUNDLE_CAMPAIGN_DATA, campaignList)
						.putExtra(AdvocadoActivity.BUNDLE_USER_DATA, getUserData()));
				break;
			case R.id.btnTopup:
				startActivity(new Intent(this, TopupActivity.class)
						.putExtra(BUNDLE_CAMPAIGN_DATA, campaignList)
						.putExtra(AdvocadoActivity.BUNDLE_USER_DATA, getUserData()));
				break;
		}

	}

	public class GetCampainTask extends AsyncTask<String, Void, Response<CampaignListResponse>> {

		String error;
		ProgressDialog progDailog = null;
		CampaignService service = null;

		/**
		 * Takes no parameters; any exception from the call is kept in error as its class name and
		 * message, and null is returned.
		 */
		protected Response<CampaignListResponse> doInBackground(String... param) {
			service = new CampaignService();
			try {
				Response<CampaignListResponse> customerResponse =
						service
								.getCampaignList();
				return customerResponse;
			} catch (Exception e) {
				error = "Encountered " + e.getClass().getSimpleName() + "\n" +
						e.getMessage();
				return null;
			}
		}

		protected void onPostExecute(Response<CampaignListResponse> response) {

			if (response != null && response.isSuccessful()) {
				CampaignListResponse data = response.body();
				// The body's code must be 200 and status "success", compared case-insensitively; a
				// null body falls into the else branch and shows a generic message.
				if (data != null && data.getCode() == 200 &&
						"success".equalsIgnoreCase(data.getStatus())) {
					CampaignActivity.this.displayCustomerInfo(data.getData());
					CampaignActivity.this.setErrorMsg(null);
				} else {
					Toast.makeText(getBaseContext(), data == null ? "Unknown Error!" : data.getStatus() + ":" + data.getMessage(), Toast.LENGTH_LONG).show();
				}
			} else {
				// An empty error means no exception was thrown, so the unsuccessful response's
				// body is parsed for a message; otherwise the list is cleared and the exception
				// text shown.
				if (TextUtils.isEmpty(error)) {
					APIError ae = ErrorUtils.parseError(response, service.getRetrofit());
					if (ae != null && ae.getMessage() != null) {
						CampaignActivity.this.setErrorMsg(ae.getMessage());
					} else {
						CampaignActivity
								.this.setErrorMsg("Unknown Error!");
					}
				} else {
					CampaignActivity.this.displayCustomerInfo(null);
					CampaignActivity.this.setErrorMsg(error);
				}
			}
			if (progDailog != null && progDailog.isShowing()) {
				progDailog.dismiss();
			}
		}

		protected void onPreExecute() {
			progDailog = new ProgressDialog(CampaignActivity.this);
			progDailog.setTitle("Campaign");
			progDailog.setMessage("processing...");
			progDailog.setCancelable(false);
			progDailog.setIndeterminate(true);
			progDailog.show();
		}
	}

	private void setErrorMsg(String msg) {
		if (TextUtils.isEmpty(msg)) {
			errorMsg.setVisibility(View.GONE);
		} else {
			errorMsg.setText(msg);
			errorMsg.setVisibility(View.VISIBLE);
			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Rebuilds the list view from the given campaigns; for types cashback, Stored-Value and
	 * points, the first two are kept in their original order.
	 */
	private void displayCustomerInfo(List<CampaignList> campaigns) {
		List<CampaignList> campaignList = new ArrayList<>();
		// a failed request passes null, which shows an empty list
		for (int i = 0; campaigns != null && i < campaigns.size(); i++) {
			// Only these two types are kept, compared case-insensitively; a campaign with a null
			// type is skipped.
			if ("cashback".equalsIgnoreCase(campaigns.get(i).getType()) || "stored-value".equalsIgnoreCase(campaigns.get(i).getType()))
				campaignList.add(campaigns.get(i));
		}
		// A new adapter on each call replaces the rows shown before.
		CampaignAdapter campaignAdapter = new CampaignAdapter(this, campaignList, adapterInterface);
		recyclerView.setAdapter(campaignAdapter);
	}

	@Override
	public void onClick(View v) {
	}

	public void onClickCancel(View view) {
		// Behaves like the back key, which by default finishes this activity.
		onBackPressed();
	}
}
