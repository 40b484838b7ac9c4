/*
 * Looks up a loyalty member by country calling code and phone number, shows their profile, points
 * and rewards, and offers registration of a new customer and links to the campaign, sales lookup,
 * PIN verification and sales screens. onCreate reads the REQUEST extra. For actions 3 and 4 it
 * takes the current order from DishManager, prefills the phone fields from a linked member, shows
 * the order total and chooses whether link or unlink is visible. It then either fetches that
 * member (3) or runs unlink (4). Network calls run in the two AsyncTask subclasses, whose
 * onPostExecute methods update the UI on the main thread; GetCustomerTask feeds
 * displayCustomerInfo, which stores the result in member and turns the dependent buttons on or
 * off.
 */
package com.CRM.advocado.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CRM.advocado.adapter.RewardsAdapter;
import com.CRM.advocado.service.CustomerService;
import com.CRM.advocado.service.model.APIError;
import com.CRM.advocado.service.model.CreateCustomerResponse;
import com.CRM.advocado.service.model.CreateCustomerValidationError;
import com.CRM.advocado.service.model.CreateCustomerValidationErrorResponse;
import com.CRM.advocado.service.model.CreateCustomerValidationErrorsResponse;
import com.CRM.advocado.service.model.CustomerResponse;
import com.CRM.advocado.service.util.ErrorUtils;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.AdapterLinearLayout;
import com.welnetia.sdk.CRM.Advocado.Customer;
import com.welnetia.sdk.CRM.Advocado.Pref;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;

import retrofit2.Response;

public class AdvocadoActivity extends Activity implements View.OnClickListener {
	static final String TAG = "AdvocadoActivity";
	/**
	 * Caller code from the REQUESTOR extra, -1 when the extra is absent.
	 */
	int requestor;
	/**
	 * Requested action from the REQUEST extra, defaulting to 2; 3 opens the Sales flow and 4 the
	 * Void flow, and only those two load the current order.
	 */
	int requestAction;
	private TextView errorMsg = null;
	private EditText editTextPhone = null;
	private EditText editTextPhoneCode = null;
	private TextView textName = null;
	private TextView textDOB = null;
	private TextView textPhone = null;
	private TextView textEmail = null;
	private TextView textPoints = null;
	private EditText editTextFirstName = null;
	private EditText editTextLastName = null;
	private EditText editTextPhoneNumber = null;
	private EditText editTextPin = null;
	private EditText editTextEmail = null;
	private EditText editTextCountryCallCode = null;
	private TextView textRewards = null;

	private AdapterLinearLayout listRewards = null;
	DishManager manager = null;
	Order curOrder = null;
	private Button buttonLink = null;
	private Button buttonUnlink = null;
	private Button buttonPrint = null;
	private Button buttonCampaign = null;
	private Button buttonGetSales = null;
	private Button buttonVerify = null;
	private Button buttonSales = null;

	/**
	 * True until onCreate finds a member already linked to the current order; false then means the
	 * phone fields hold that member's number, so Sales mode looks the member up automatically.
	 */
	boolean edit = true;

	private CustomerResponse customerResponse = null;
	/**
	 * Intent extra keys shared with CampaignActivity and the sales and PIN screens, which read the
	 * member and phone fields under these names.
	 */
	public static String BUNDLE_USER_DATA = "BUNDLE_USER_DATA";
	public static String BUNDLE_COUNTRY_CODE = "BUNDLE_COUNTRY_CODE";
	public static String BUNDLE_PHONE_NUMBER = "BUNDLE_PHONE_NUMBER";

	/**
	 * Member currently shown; set from the order's linked member in onCreate and replaced by every
	 * displayCustomerInfo call, including with null after a failed lookup.
	 */
	Customer member = null;
	private TextView tvTotal = null;
	/**
	 * Stays 0 unless an order is loaded, so for other request actions onCreate hides the redeem
	 * layout.
	 */
	double payableAmount = 0;
	double totalAmount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the inflated views pick it up.
		if (PrefManager.getEnableDarkMode(this)) {
			this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.crm_advocado_activity);
		Pref setup = new Pref(this);
		initView();

		Intent intent = getIntent();
		if (intent != null) {
			// Read before the order logic because requestAction decides whether the order is
			// loaded at all.
			requestor = intent.getIntExtra("REQUESTOR", -1);
			requestAction = intent.getIntExtra("REQUEST", 2);
		}

		manager = DishManager.getInstance();
		if (manager != null) {
			if (requestAction == 3 || requestAction == 4) {
				curOrder = manager.getCurOrder();

				if (curOrder != null) {
					if (curOrder.getMember() != null) {
						// The order holds its member under a general type; it is cast to the
						// Advocado Customer to read phone number and calling code.
						member = (Customer) curOrder.getMember();
						editTextPhone.setText(member.getPhoneNumber());
						editTextPhoneCode.setText(Long.toString(member.getCountryCallingCode()));
						findViewById(R.id.buttonToggleRegister).setVisibility(View.GONE); // for member, hide register button

						edit = false;
					}

					// payableAmount starts equal to the printed total, which is also shown in
					// tvTotal.
					totalAmount = curOrder.getPrintedTotal();
					payableAmount = totalAmount;

					tvTotal.setText(manager.formatPrice(totalAmount, false));

					if (member == null) { // if not link with member
						buttonLink.setVisibility(View.VISIBLE);
					} else {
						buttonUnlink.setVisibility(View.VISIBLE);
					}

					// Orders past PAID hide both buttons even if one was just made visible above,
					// so this check must stay after the link/unlink choice.
					if (curOrder
							.getStatus() > OrderDetail.STATUS.PAID) { // at this order status no member can be linked or unlinked
						buttonLink.setVisibility(View.GONE);
						buttonUnlink.setVisibility(View.GONE);
					}
				}
			}
		}

		// Points already issued for this member disable issuing; otherwise a total of zero or
		// less, including the 0 left when no order was loaded, hides the redeem section.
		if (member != null && !TextUtils.isEmpty(member.getIssuesPointsTxId())) { // already issued points, not allow to issue again
			findViewById(R.id.buttonIssuePoints).setEnabled(false);
			tvTotal.setText(manager.formatPrice(totalAmount, false));
		} else {
			if (totalAmount <= 0) { // no need to pay anything
				findViewById(R.id.layoutRedeem).setVisibility(View.GONE); // no need for the redeem layout
			}
		}

		if (requestAction == 3) {
			setTitle("Sales");
			if (!edit) { // have registered member
				// Passing null is fine because the handler ignores its view and reads the phone
				// fields filled in above.
				onClickGetCustomer(null); // retrieve member's info from server
			}
		} else if (requestAction == 4) {
			setTitle("Void");
			// Void runs the unlink handler straight away, which only shows a toast.
			onClickUnlink(null);
		}
	}

	/**
	 * Swaps the lookup view for the registration form; nothing in this class switches it back.
	 */
	public void onClickToggleRegister(View view) {
		findViewById(R.id.layoutView).setVisibility(View.GONE);
		findViewById(R.id.layoutCreate).setVisibility(View.VISIBLE);
	}

	public void onClickGetCustomer(View view) {
		// Arguments are positional: calling code first, then phone number, matching param[0] and
		// param[1] in GetCustomerTask.
		new GetCustomerTask().execute(editTextPhoneCode.getText().toString(), editTextPhone.getText().toString());
	}

	public void onClickGetCampaign(View view) {
		// member is whatever the last lookup set; the campaign button is enabled only after a
		// lookup returned a customer.
		startActivity(new Intent(this, CampaignActivity.class).putExtra(BUNDLE_USER_DATA, member));
	}

	public void onClickGetSales(View view) {
		startActivity(new Intent(this, GetSalesTransactionActivity.class)
				.putExtra(BUNDLE_COUNTRY_CODE, editTextPhoneCode.getText().toString())
				.putExtra(BUNDLE_PHONE_NUMBER, editTextPhone.getText().toString()));
	}

	public void onClickVerifyPin(View view) {
		startActivity(new Intent(this, VerifyPinActivity.class)
				.putExtra(BUNDLE_COUNTRY_CODE, editTextPhoneCode.getText().toString())
				.putExtra(BUNDLE_PHONE_NUMBER, editTextPhone.getText().toString()));
	}

	public void onClickSales(View view) {
		startActivity(new Intent(this, CreateSalesTransactionActivity.class)
				.putExtra(BUNDLE_USER_DATA, member)
				.putExtra(BUNDLE_COUNTRY_CODE, editTextPhoneCode.getText().toString())
				.putExtra(BUNDLE_PHONE_NUMBER, editTextPhone.getText().toString()));
	}

	public void onClickCreateCustomer(View view) throws IOException {
		// Seven positional strings go to createCustomer in this order: calling code, phone, PIN,
		// first name, last name, email, and a null seventh value. Blank text fields give empty
		// strings, not null.
		new CreateCustomerTask().execute(editTextCountryCallCode.getText().toString(), editTextPhoneNumber.getText().toString(),
				editTextPin.getText().toString(), editTextFirstName.getText().toString(), editTextLastName.getText().toString(),
				editTextEmail.getText().toString(), null
		);
	}

	/**
	 * Must run after setContentView, since every findViewById here relies on that layout; buttons
	 * that need a member start disabled until displayCustomerInfo enables them.
	 */
	public void initView() {
		LinearLayout ll = findViewById(R.id.ll_main_advocado);
		if (PrefManager.getEnableDarkMode(getApplicationContext())) {
			ll.setBackgroundResource(R.color.black);
		}

		editTextPhone = findViewById(R.id.editTextPhone);
		editTextPhoneCode = findViewById(R.id.editTextPhoneCode);

		textName = findViewById(R.id.textName);
		textDOB = findViewById(R.id.textDOB);
		textPhone = findViewById(R.id.textPhone);
		textEmail = findViewById(R.id.textEmail);
		textPoints = findViewById(R.id.textPoints);
		tvTotal = findViewById(R.id.textViewTotalAmount);

		listRewards = findViewById(R.id.listRewards);
		textRewards = findViewById(R.id.textRewards);

		editTextFirstName = findViewById(R.id.editTextFirstName);
		editTextLastName = findViewById(R.id.editTextLastName);
		editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
		editTextPin = findViewById(R.id.editTextPin);
		editTextEmail = findViewById(R.id.editTextEmail);
		editTextCountryCallCode = findViewById(R.id.editTextCountryCallCode);

		errorMsg = findViewById(R.id.textError);

		buttonLink = findViewById(R.id.buttonLink);
		buttonUnlink = findViewById(R.id.buttonUnlink);
		buttonPrint = findViewById(R.id.buttonPrint);
		buttonCampaign = findViewById(R.id.buttonCampaign);
		buttonGetSales = findViewById(R.id.buttonGetSales);
		buttonVerify = findViewById(R.id.buttonVerify);
		buttonSales = findViewById(R.id.buttonSales);

		buttonLink.setVisibility(View.VISIBLE);
		buttonLink.setEnabled(false);
		buttonPrint.setVisibility(View.VISIBLE);
		buttonPrint.setEnabled(false);
		buttonCampaign.setEnabled(false);
		buttonVerify.setEnabled(false);
		buttonSales.setEnabled(false);
	}

	/**
	 * Shows the customer's fields and enables print, campaign, sales lookup, PIN and sales
	 * buttons; link is enabled only when an order was loaded. Passing null leaves the old text on
	 * screen but disables all of them.
	 */
	public void displayCustomerInfo(Customer c) {
		member = c;
		if (member != null) {
			textName.setText(member.getMemberName());
			textDOB.setText(member.getDateOfBirth());
			textPhone.setText(member.getPhoneNumber());
			textEmail.setText(member.getEmail());
			textPoints.setText(Long.toString(member.getTotalPoints()));

			displayRewards();

			hideKeyboard();

			buttonPrint.setEnabled(true);
			buttonCampaign.setEnabled(true);
			buttonGetSales.setEnabled(true);
			buttonVerify.setEnabled(true);
			buttonSales.setEnabled(true);

			if (curOrder != null) {
				buttonLink.setEnabled(true);
			}
		} else {
			buttonLink.setEnabled(false);
			buttonPrint.setEnabled(false);
			buttonCampaign.setEnabled(false);
			buttonGetSales.setEnabled(false);
			buttonVerify.setEnabled(false);
			buttonSales.setEnabled(false);
		}
	}

	/**
	 * Needs a non-null member; displayCustomerInfo calls it only inside its null check. The header
	 * reads "Reward (Empty)" for no items and, for example, "Rewards (3)" for three.
	 */
	public void displayRewards() {
		RewardsAdapter adapter = new RewardsAdapter(this, member.getCampaignBalances(), this);
		listRewards.setAdapter(adapter);

		if (adapter.getCount() == 0) {
			textRewards.setText("Reward (Empty)");
		} else {
			textRewards.setText("Rewards (" + adapter.getCount() + ")");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnReward) {
			Toast.makeText(getBaseContext(), getString(R.string.msg_coming_soon_), Toast.LENGTH_LONG).show();
		}
	}

	public void onClickIssuePoints(View view) {
		Toast.makeText(this, "Coming soon...", Toast.LENGTH_SHORT).show();
	}

	public void onClickLink(View view) {
		Toast.makeText(getBaseContext(), "On Click link", Toast.LENGTH_LONG).show();

	}

	public void onClickPrint(View view) {
		Toast.makeText(getBaseContext(), "On Click Print", Toast.LENGTH_LONG).show();
	}

	public void onClickCancel(View view) {
		returnToRequestor(true);
	}

	public void returnToRequestor(boolean animate) {
		finish();
	}

	/**
	 * An empty or null message hides the error label; any other message is shown both in the label
	 * and as a long toast.
	 */
	private void setErrorMsg(String msg) {
		if (TextUtils.isEmpty(msg)) {
			errorMsg.setVisibility(View.GONE);
		} else {
			errorMsg.setText(msg);
			errorMsg.setVisibility(View.VISIBLE);
			Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
		}
	}

	public void onClickUnlink(View view) {
		Toast.makeText(getBaseContext(), "On Click Unlink", Toast.LENGTH_LONG).show();
	}

	/**
	 * When nothing has focus a fresh View is used, but a view not attached to a window has no
	 * window token, so the keyboard is then left as is.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

		View view = getCurrentFocus();
		if (view == null) {
			view = new View(this);
		}
		if (view != null) {
			IBinder ib = view.getWindowToken();
			if (ib != null) {
				inputMethodManager.hideSoftInputFromWindow(ib, 0);
			}
		}
	}

	/**
	 * Registers a customer off the main thread; the non-cancelable progress dialog from
	 * onPreExecute stays up until onPostExecute has shown the result toast.
	 */
	public class CreateCustomerTask extends AsyncTask<String, Void, Response<CreateCustomerResponse>> {

		ProgressDialog progDailog = null;
		CustomerService service = null;

		/**
		 * Exceptions from the call are logged and turned into a null result, which onPostExecute
		 * reports as a generic error.
		 */
		protected Response<CreateCustomerResponse> doInBackground(String... param) {

			try {
				service = new CustomerService();
			} catch (IOException eIO) {
				eIO.printStackTrace();
			}

			try {
				Response<CreateCustomerResponse> customerResponse = service
						.createCustomer(param[0], param[1], param[2], param[3], param[4], param[5], param[6]);
				return customerResponse;
			} catch (Exception e) {
				e.printStackTrace();
				// Log.i rejects a null message, so the message is passed through String.valueOf.
				Log.i("test", String.valueOf(e.getMessage()));
				return null;
			}
		}

		protected void onPostExecute(Response<CreateCustomerResponse> response) {

			if (response != null && response.isSuccessful()) {
				CreateCustomerResponse data = response.body();
				// An empty body is logged as null here.
				Log.i("test", (data != null ? data.getCode() : null) + "");
				// A body code other than 200 is shown only when the body is one of the two
				// validation error subclasses; code 200, or a null body, reaches the created
				// message.
				if (data != null && data.getCode() != 200) {
					if (data instanceof CreateCustomerValidationErrorResponse) {
						CreateCustomerValidationErrorResponse cerr = (CreateCustomerValidationErrorResponse) data;
						Toast.makeText(getBaseContext(), cerr.getData(), Toast.LENGTH_LONG).show();
					} else if (data instanceof CreateCustomerValidationErrorsResponse) {
						CreateCustomerValidationErrorsResponse cerrs = (CreateCustomerValidationErrorsResponse) data;
						// Only the first validation error in the list is shown.
						Toast.makeText(getBaseContext(), cerrs.getData().get(0).getMsg(), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.msg_customer_created), Toast.LENGTH_LONG).show();
				}
			} else {
				// Covers HTTP error statuses as well as exceptions, since both leave the response
				// unsuccessful or null.
				Toast.makeText(getBaseContext(), getString(R.string.t_error) + ": Something went wrong !!! Try again...",
						Toast.LENGTH_LONG).show();
			}
			if (progDailog != null && progDailog.isShowing()) {
				progDailog.dismiss();
			}
		}

		protected void onPreExecute() {
			progDailog = new ProgressDialog(AdvocadoActivity.this);
			progDailog.setTitle(getString(R.string.msg_processing));
			progDailog.setMessage(getString(R.string.msg_please_wait));
			progDailog.setCancelable(false);
			progDailog.setIndeterminate(true);
			progDailog.show();
		}
	}

	/**
	 * Fetches one customer by calling code and phone number in the background and routes the
	 * outcome to displayCustomerInfo and setErrorMsg.
	 */
	public class GetCustomerTask extends
			AsyncTask<String, Void, Response<CustomerResponse>> {

		/**
		 * Set only when doInBackground catches an exception; onPostExecute uses it to tell a
		 * thrown error from a server error response.
		 */
		String error;
		ProgressDialog progDailog = null;
		CustomerService service = null;

		protected Response<CustomerResponse> doInBackground(String... param) {

			try {
				service = new CustomerService();
			} catch (IOException eIO) {
				error = "Encountered " + eIO.getClass().getSimpleName() + "\n" +
						eIO.getMessage();
				return null;
			}

			try {
				Response<CustomerResponse> customerResponse = service
						.getCustomer(param[0], param[1]);
				return customerResponse;
			} catch (Exception e) {
				error = "Encountered " + e.getClass().getSimpleName() + "\n" +
						e.getMessage();
				return null;
			}
		}

		protected void onPostExecute(Response<CustomerResponse> response) {

			if (response != null && response.isSuccessful()) {
				CustomerResponse data = response.body();
				// The body's code must be 200 and status "success", compared case-insensitively; a
				// success with a null body falls into the else branch and shows an unknown error.
				if (data != null && data.getCode() == 200 && "success"
						.equalsIgnoreCase(data.getStatus())) {
					displayCustomerInfo(data.getData());
					setErrorMsg(null);
				} else {
					Toast.makeText(getBaseContext(), data != null ? data.getStatus() + ":" + data
							.getMessage() : getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
				}
			} else {
				// No exception means the response was an HTTP error, so its error body is parsed
				// with the service's Retrofit instance; the previously shown member stays on
				// screen.
				if (TextUtils.isEmpty(error)) {
					APIError ae = ErrorUtils.parseError(response, service
							.getRetrofit());
					if (ae != null && ae.getMessage() != null) {
						setErrorMsg(ae.getMessage());
					} else {
						setErrorMsg(getString(R.string.err_unknown_error));
					}
				} else {
					// A thrown error clears the member and disables its buttons before showing the
					// exception text.
					displayCustomerInfo(null);
					setErrorMsg(error);
				}
			}
			if (progDailog != null && progDailog.isShowing()) {
				progDailog.dismiss();
			}
		}

		protected void onPreExecute() {
			progDailog = new ProgressDialog(AdvocadoActivity.this);
			progDailog.setTitle(getString(R.string.title_query_member_info));
			progDailog.setMessage(getString(R.string.msg_processing));
			progDailog.setCancelable(false);
			progDailog.setIndeterminate(true);
			progDailog.show();
		}
	}
}
