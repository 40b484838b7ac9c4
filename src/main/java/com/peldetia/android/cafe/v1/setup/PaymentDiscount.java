/*
 * Settings screen for discount names, the agent list, shortcut labels, reopen reasons, the
 * pineapple template and ratio, the discount-by-value switch and the tax-before-discount sign, all
 * read from and written to PrefManager. onCreate decides admin mode and then runs UpdateAsyncTask,
 * whose onPostExecute binds every view and fills it from preferences, so the view fields stay null
 * until that task finishes. Saving first validates the ratio, then writes each group in turn.
 * Multi-line list fields are shown one entry per line and stored joined by commas.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

public class PaymentDiscount extends SetupActivityAbstract
{
	static String TAG = "PaymentDiscount";
	/**
	 * Starts true. onCreate clears it for clients or when payment settings come from cloud master
	 * sync, and otherwise uses the user's admin flag. It controls whether fields are editable and
	 * whether the save action appears.
	 */
	public boolean admin = true;
	
	private EditText mDiscountName;
	private EditText mDiscountName1;
	private EditText mDiscountName2;
	private EditText mComplimentaryName;
	private EditText mPineappleTemplate;
	private EditText mPineappleRatio;
	private EditText mReopenReasonList;
	
	private Spinner mTaxBeforeDiscount;
	
	private DishManager manager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		// The theme is applied before setContentView so the inflated layout picks it up.
		if(PrefManager.getEnableDarkMode(PaymentDiscount.this))
		{
			this.setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.setup_payment_discount);
	
		manager = DishManager.getInstance();
		if(manager != null) {
			if(PrefManager.isClient() || PrefManager.isMasterCloudSync(PaymentDiscount.this, "payment", true)) {
				admin = false;
			} else {
				admin = manager.isUserAdmin();
			}
		} else {
			// Without a DishManager the load task never runs and the views stay unbound; onResume
			// then shows the restart message and finishes.
			return ;
		}
		// The task does no background work; it shows a loading dialog and binds the views in
		// onPostExecute, after this method returns.
		TaskHelper.execute(getActivity(), new UpdateAsyncTask(),new Integer[]{0});
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Non-admins get no save menu item, and the layout's save button is hidden if the layout
		// has one.
		if(isAdmin()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.action_setup_billing, menu);
		} else {
			View button = findViewById(R.id.buttonSave);
			if(button != null) {
				button.setVisibility(View.GONE);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the first chance at the item; only if it declines is the save action
		// checked here.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
			case R.id.action_save:
				onClickSaveOnly(null);
				break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}
	   
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so a manager destroyed while the screen was in the background
		// also closes the screen.
		if( manager == null || manager.isDestory() ) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return ;
		}
		
		manager.resumeCustomerDisplay(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	public void onClickCancel(View view)
	{
		finish();
	}
	
	public void onClickSaveOnly(View view)
	{
		StringBuilder sb = new StringBuilder();
		// checkPayment returns an empty builder when the input is valid. Any text in it is an
		// error message: it is shown as a toast and nothing is written.
		sb.append(this.checkPayment(PaymentDiscount.this));
		if(sb.length() > 0)
		{
			this.showToast(sb.toString());
			return;
		}
		
		// Each save method reads views bound by the load task, so saving before that task
		// completes would dereference null fields.
		this.saveAgent();
		this.saveShortCutName();
		this.savePayment(PaymentDiscount.this);
		this.saveReopen();
		this.savePineapple();
		this.showToast(getString(R.string.msg_has_been_saved));
		PrefManager.setMenuCloudVer(PaymentDiscount.this);
	}
	public void onClickSave(View view)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.checkPayment(PaymentDiscount.this));
		if(sb.length() > 0)
		{
			this.showToast(sb.toString());
			return;
		}
		
		this.saveAgent();
		this.saveShortCutName();
		this.savePayment(PaymentDiscount.this);
		this.saveReopen();
		this.savePineapple();
		this.showToast(getString(R.string.msg_has_been_saved));
		PrefManager.setMenuCloudVer(PaymentDiscount.this);
		// The only difference from onClickSaveOnly is that the screen closes after a successful
		// save. On a validation failure the method returns early and the screen stays open.
		this.finish();
	}
	

	public void onClickClearOrder(View view)
	{

	}
	
	private EditText etShortcutApndNoSVC;
	private EditText etShortcutApendNoDisc;
	private EditText etShortcutApendNoBD;

	private EditText etShortcutAppendSVC;
	
	private EditText etShortcutNoSVC;
	private EditText etShortcutNoDisc;
	private EditText etShortcutNoBD;
	private EditText etShortcutSVC;
	
	/**
	 * Writes the eight shortcut label fields exactly as typed, with no trimming or joining.
	 */
	private void saveShortCutName(){
		PrefManager.setShortCutAppendNoSVC(this, etShortcutApndNoSVC.getText().toString());
		PrefManager.setShortCutAppendNoDisc(this, etShortcutApendNoDisc.getText().toString());
		PrefManager.setShortCutAppendNoBD(this, etShortcutApendNoBD.getText().toString());
		PrefManager.setShortCutAppendSVC(this, etShortcutAppendSVC.getText().toString());
		
		
		PrefManager.setShortCutNoSVC(this, etShortcutNoSVC.getText().toString());
		PrefManager.setShortCutNoDisc(this, etShortcutNoDisc.getText().toString());
		PrefManager.setShortCutNoBD(this, etShortcutNoBD.getText().toString());
		PrefManager.setShortCutSVC(this, etShortcutSVC.getText().toString());
	}
	
	
	/**
	 * Turns multi-line text into a comma-joined list. Each line is trimmed and blank lines are
	 * dropped: "A\n \n B " becomes "A,B". When split yields only one piece, the raw text is
	 * returned untouched. Because split drops trailing empty strings, " A " and "A\n" both come
	 * back unchanged and untrimmed.
	 */
	String getStringNewline(String addressRaw)
	{
		String [] inputLine = addressRaw.split("\n");
		String address = "";
		if(inputLine.length > 1)
		{
			for(String data : inputLine)
			{
				data = data.trim();
				if(TextUtils.isEmpty(data))
				{
					continue;
				}
				if(address.length() > 0)
				{
					address = address + "," + data;
				}
				else
				{
					address = data;
				}
			}
		}
		else
		{
			address = addressRaw;
		}
		return address;
	}

	private Switch mSwitchDiscountByValue;
	
	private void loadPayment(Activity activity)
	{
		mDiscountName = (EditText) activity.findViewById(R.id.editTextDiscountName);
		// Every input on this screen is disabled for non-admins in the same way, but the save
		// paths still run for them.
		mDiscountName.setEnabled( isAdmin() );
		
		mComplimentaryName = (EditText) activity.findViewById(R.id.editTextComplimentaryName);
		mComplimentaryName.setEnabled( isAdmin() );
		
		mDiscountName1 = (EditText) activity.findViewById(R.id.editTextDiscountName1);
		mDiscountName1.setEnabled( isAdmin() );
		mDiscountName2 = (EditText) activity.findViewById(R.id.editTextDiscountName2);
		mDiscountName2.setEnabled( isAdmin() );
		
		mPineappleRatio = (EditText) activity.findViewById(R.id.editTextPineappleRatio);
		mPineappleRatio.setEnabled( isAdmin() );
		
		mPineappleTemplate = (EditText) activity.findViewById(R.id.editTextPineappleTemplate);
		mPineappleTemplate.setEnabled( isAdmin() );
		
		mComplimentaryName.setText(PrefManager.getComplimentaryName(activity));
		
		String groupDiscount = PrefManager.getDiscountGroupString(activity);		
		// Stored comma-separated and shown one entry per line; getStringNewline reverses this on
		// save. A comma typed inside one line therefore becomes a separator after the next load.
		groupDiscount = groupDiscount.replace(",", "\n");
		mDiscountName.setText(groupDiscount);
		
		mDiscountName1.setText(PrefManager.getDiscountNameType1(activity));
		mDiscountName2.setText(PrefManager.getDiscountNameType2(activity));
		
		mPineappleTemplate.setText(PrefManager.getPineappleTemplate(activity));
		// The ratio is formatted through the manager so it round-trips through the same parser
		// used on save.
		mPineappleRatio.setText(manager.doubleToString(PrefManager.getPineappleRatio(activity)));
		
		mTaxBeforeDiscount = (Spinner) activity.findViewById(R.id.spinnerTaxBeforeDiscount);
		mTaxBeforeDiscount.setEnabled( isAdmin() );
		ArrayAdapter<CharSequence> adapterAgent = 
				ArrayAdapter.createFromResource(this, R.array.bill_discount_tax_before_discount_option, 
						PrefManager.getEnableDarkMode(activity) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout  );
		adapterAgent.setDropDownViewResource(PrefManager.getEnableDarkMode(activity) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
		mTaxBeforeDiscount.setAdapter(adapterAgent);
		
		// A negative stored percentage selects the second spinner option, and zero or positive
		// selects the first. savePayment maps the selection back onto the sign.
		if(PrefManager.getTaxBeforePercentage(PaymentDiscount.this) < 0)
		{
			mTaxBeforeDiscount.setSelection(1);
		}
		else
		{
			mTaxBeforeDiscount.setSelection(0);
		}
			
		// The tax-before-discount row appears only when a tax-before name is configured, and that
		// name becomes its title.
		if( TextUtils.isEmpty(PrefManager.getTaxBeforeName(activity)) ) {
			activity.findViewById(R.id.layoutTaxBeforeDiscount).setVisibility(View.GONE);
		} else {
			activity.findViewById(R.id.layoutTaxBeforeDiscount).setVisibility(View.VISIBLE);
			TextView titleTaxBeforeDiscount = (TextView) activity.findViewById(R.id.titleTaxBeforeDiscount);
			titleTaxBeforeDiscount.setText(PrefManager.getTaxBeforeName(activity));
		}
		
		mSwitchDiscountByValue = (Switch) findViewById(R.id.switch_discount_by_value);
		mSwitchDiscountByValue.setEnabled( isAdmin() );
		// The listener is attached before setChecked, so restoring a true value fires it and
		// writes the same value back. A later toggle is persisted at once, without pressing Save.
		mSwitchDiscountByValue.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PrefManager.setDiscountByValue(PaymentDiscount.this, isChecked);
				
			}
		});
		mSwitchDiscountByValue.setChecked( PrefManager.getDiscountByValue(PaymentDiscount.this) );
	}
	/**
	 * Only the ratio is validated. Empty text passes, and text that parseDoubleException rejects
	 * marks the field and adds a message.
	 */
	private StringBuilder checkPayment(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		String temp = mPineappleRatio.getText().toString();
		if(!TextUtils.isEmpty(temp))
		{
			try
			{
				manager.parseDoubleException(temp);
			}
			catch(Exception e)
			{
				mPineappleRatio.setError("invalid number");
				sb.append("Invalid Pineapple ratio!");
			}
		}
		return sb;
	}
	private void savePayment(Activity activity)
	{
		String groupDiscount = getStringNewline(mDiscountName.getText().toString());
		PrefManager.setDiscountGroupString(activity, groupDiscount);
		PrefManager.setComplimentaryName(activity, mComplimentaryName.getText().toString());
		PrefManager.setDiscountNameType1(activity, mDiscountName1.getText().toString());
		PrefManager.setDiscountNameType2(activity, mDiscountName2.getText().toString());
		
		// Only the sign is edited here; the magnitude always comes from preferences. Zero is
		// skipped because it carries no sign. For example, a stored 5 with the second option
		// selected saves -5, and a stored -5 with the first option saves 5.
		double taxBefore = PrefManager.getTaxBeforePercentage(activity);
		if(taxBefore != 0)
		{
			// first option keeps the percentage positive, the other stores it negative
			boolean isFirstOption = (mTaxBeforeDiscount.getSelectedItemPosition() == 0) ? true : false;
			if(isFirstOption && taxBefore < 0)
			{
				taxBefore = -taxBefore;
			}
			else if(!isFirstOption && taxBefore > 0)
			{
				taxBefore = -taxBefore;
			}
			PrefManager.setTaxBeforePercentage(activity, taxBefore);
		}
	}

	private Spinner mAgent;
	private EditText mAgentList;
	private void loadAgent()
	{
		mAgentList = (EditText) findViewById(R.id.editTextAgentList);
		String agent = PrefManager.getAgentList(this);
		// Same comma-to-newline display conversion as the discount groups; saveAgent joins the
		// lines back.
		agent = agent.replace(",", "\n");
		mAgentList.setText(agent);
		mAgentList.setEnabled( isAdmin() );
		
		mAgent = (Spinner) findViewById(R.id.spinnerAgent);
		mAgent.setEnabled( isAdmin() );
		ArrayAdapter<CharSequence> adapterAgent = 
				ArrayAdapter.createFromResource(this, R.array.agent_option, 
						PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout  );
		adapterAgent.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
		mAgent.setAdapter(adapterAgent);
		
		// Spinner position 1 stands for multiple agent codes and position 0 for a single one;
		// saveAgent relies on the same mapping.
		if(PrefManager.supportMultipleAgentCode(this)) {
			mAgent.setSelection(1);
		} else {
			mAgent.setSelection(0);
		}
	}
	
	private void loadShortCutName(){
		
		this.etShortcutApndNoSVC =(EditText) findViewById(R.id.et_shortcut_append_no_svc);
		this.etShortcutApendNoBD =(EditText) findViewById(R.id.et_shortcut_append_no_bd);
		this.etShortcutApendNoDisc =(EditText) findViewById(R.id.et_shortcut_append_no_disc);
		this.etShortcutAppendSVC =(EditText) findViewById(R.id.et_shortcut_append_svc);
		
		this.etShortcutNoSVC =(EditText) findViewById(R.id.et_shortcut_name_no_svc);
		this.etShortcutNoDisc =(EditText) findViewById(R.id.et_shortcut_name_no_disc);
		this.etShortcutNoBD =(EditText) findViewById(R.id.et_shortcut_name_no_bd);
		this.etShortcutSVC =(EditText) findViewById(R.id.et_svc);
		
		this.etShortcutSVC.setText(PrefManager.getShortCutSVC(this));
		this.etShortcutNoSVC.setText(PrefManager.getShortCutNoSVC(this));
		this.etShortcutNoBD.setText(PrefManager.getShortCutNoBD(this));
		this.etShortcutNoDisc.setText(PrefManager.getShortCutNoDisc(this));
		this.etShortcutApndNoSVC.setText(PrefManager.getShortCutAppendNoSVC(this));
		this.etShortcutApendNoBD.setText(PrefManager.getShortCutAppendNoBD(this));
		this.etShortcutApendNoDisc.setText(PrefManager.getShortCutAppendNoDisc(this));
		this.etShortcutAppendSVC.setText(PrefManager.getShortCutAppendSVC(this));
	}
	
	private void saveAgent()
	{
		String agent = getStringNewline(mAgentList.getText().toString());		
		PrefManager.setAgentList(this, agent);
		
		// Any position other than 0 enables multiple agent codes, matching the two-entry mapping
		// in loadAgent.
		if(mAgent.getSelectedItemPosition() == 0)
		{
			PrefManager.setSupportMultipleAgentCode(this, false);
		}
		else
		{
			PrefManager.setSupportMultipleAgentCode(this, true);
		}
	}
	
	/**
	 * An empty ratio is saved as 0. Both save paths call checkPayment first, so non-empty text
	 * here has already passed parseDoubleException.
	 */
	private void savePineapple()
	{
		PrefManager.setPineappleTemplate(this, mPineappleTemplate.getText().toString());
		
		String pineappleRatio = mPineappleRatio.getText().toString();
		double pineappleRatioValue = 0;
		if(!TextUtils.isEmpty(pineappleRatio))
		{
			pineappleRatioValue = manager.parseDouble(pineappleRatio);
		}
		PrefManager.setPineappleRatio(this, pineappleRatioValue);
	}
	
	private void loadReopen()
	{
		mReopenReasonList = (EditText) findViewById(R.id.editTextReopenReasonList);
		String reopen = PrefManager.getReopenReasonList(this);
		reopen = reopen.replace(",", "\n");
		mReopenReasonList.setText(reopen);
		mReopenReasonList.setEnabled( isAdmin() );
	}
	private void saveReopen()
	{
		String reopen = getStringNewline(mReopenReasonList.getText().toString());		
		PrefManager.setReopenReasonList(this, reopen);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back runs the full save-and-close path when this device may edit. If validation fails,
		// the toast shows and the activity stays open, so back cannot leave while the ratio is
		// invalid. A read-only screen simply closes.
		if(isAdmin())
			onClickSave(null);
		else
			super.onBackPressed();
	}
	@Override
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Runs with nothing to do in the background and only uses its UI-thread callbacks to wrap view
	 * loading in a progress dialog.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> 
	{
		Dialog dialog;
		int selection = 0;
		public UpdateAsyncTask() {
			
		}
		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so the user cannot interact with the screen until
			// onPostExecute dismisses it.
			dialog = ProgressDialog.show(PaymentDiscount.this,  null , getString(R.string.msg_loading) , false, false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			// Views are bound and filled before the dialog is dismissed. loadPayment runs after
			// loadShortCutName but is independent of it.
			loadAgent();
			loadShortCutName();
			loadPayment(PaymentDiscount.this);	
			loadReopen();
			setupNotification();
			dialog.dismiss();
			super.onPostExecute(result);
		}
		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}
	}
	
	@Override
	public boolean isAdmin()
	{
		return admin;
	}
	
	/**
	 * Static, so it is shared across instances. It is created once and reinitialised with the
	 * current activity on each load.
	 */
	static TopNotiDrawer noti;
	final static String NOTI_ID_UPGRADE_PLAN = "Upgrade Plan for advance billing";
	void setupNotification()
	{
		if(noti == null) {
			noti = new TopNotiDrawer();
		}
		noti.initialize(PaymentDiscount.this);

		// When the advance-billing plan value is 0, slot 1 shows an upgrade notice whose button
		// opens renewal through the manager's UI. Otherwise slot 1 gets no text and no listener,
		// the same way slots 2 to 5 are set below.
		if( MyPlan.getPlanAdvanceBill(getApplicationContext()) == 0) {
			noti.setupNoti( 1, NOTI_ID_UPGRADE_PLAN, getString(R.string.noti_button_upgrade), getString(R.string.noti_text_advance_billing, MyPlan.getPlanName(PaymentDiscount.this)), false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manager.getUI().onClickRenew(PaymentDiscount.this);
				}
			});
		} else {
			noti.setupNoti( 1, NOTI_ID_UPGRADE_PLAN, null, null, true, null);
		}
		noti.setupNoti( 2, null, null, null, true, null);
		noti.setupNoti( 3, null, null, null, true, null);
		noti.setupNoti( 4, null, null, null, true, null);
		noti.setupNoti( 5, null, null, null, true, null);
	}
	/**
	 * Supplies the activity context that TaskHelper.execute needs in onCreate.
	 */
	Activity getActivity() {
		return PaymentDiscount.this;
	}
	
}
