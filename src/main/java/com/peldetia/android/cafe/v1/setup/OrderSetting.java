/*
 * Shows and edits the order-handling settings stored through PrefManager: table lists, booking
 * list, opening time, peak periods, dish-progress checkboxes and a set of switches and spinners.
 * onCreate decides whether the user may edit, then runs UpdateAsyncTask, whose only effect is a
 * loading dialog followed by load() on the main thread; load() binds every view field and fills it
 * from the stored preferences. Every save path (menu action, save button, back press) runs check()
 * before save(), because check() fills the shared fields tables, hour and min that save() writes
 * out. mProgress is shared by load(), the checkbox click handlers and save().
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OrderSetting extends SetupActivityAbstract implements View.OnClickListener {

	/**
	 * Passed to DishManager.logEvent in onStart as the event name for this screen.
	 */
	static String TAG = "OrderSetting";
	
	/**
	 * Starts true and is replaced in onCreate: false on client devices, otherwise
	 * manager.isUserAdmin(). load() reads it through isAdmin() to enable or disable almost every
	 * control, so non-admins get a read-only screen.
	 */
	public boolean admin = true;

	private EditText mTableList, mTableBookingList, mOpenHours, mOpenMins, mPeakPeriod;

	private Switch mSwitchOrderEditPrice, mSwitchHoldFire, mSwitchCheckoutEditQuantity, mSwitchSettlement, 
					mSwitchReportShift, mSwitchPaidUnbookmark, mSwitchDeliveredUnbookmark, mSwitchInhouseOrderUnbookmark,
					mSwitchReportPendingRemove, mSwitchReportCancelRemove, mSwitchShowBookmarkPaidOrder, mSwitchRemoveBookmarkPaidOrderCollectedTime, 
					mSwitchAutoPaidZeroDollarOrder, mSwitchAdvanceOrderDisplayList, mSwitchAutoCombineItem, mSwitchBookmarkNavigateScreen;

	private Spinner mSpinnerDefault, mSpinnerLockTable, mSpinnerArrangement;

	/**
	 * Written by check() from the opening hour and minute fields and read by save(); they only
	 * hold the current input after check() has run in the same click.
	 */
	int hour, min;

	private DishManager manager = null;

	/**
	 * Rebuilt on every checkTable() call with the expanded table names in input order and without
	 * duplicates; save() joins them with commas.
	 */
	List<String> tables = null;
	/**
	 * Holds the digit strings "0" to "4" of the checked dish-progress boxes; seeded from
	 * preferences in load(), changed by the click handlers, and written as a whole by save().
	 */
	private Set<String> mProgress = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so the layout is inflated with the dark theme.
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}

		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_order_setting_v2);

		manager = DishManager.getInstance();
		
		// With no manager, load() never runs and onResume closes the screen with a restart
		// message.
		if (manager != null) {
			if (PrefManager.isClient()) {
				admin = false;
			} else {
				admin = manager.isUserAdmin();
			}
		
			// The task does nothing in the background; it exists to show the loading dialog and
			// call load() from onPostExecute. The 0 argument is not read.
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(), new Integer[]{0});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Checks manager.isUserAdmin() directly rather than the admin field; users without it get
		// no save action and the layout's save button is hidden.
		if (manager != null && manager.isUserAdmin()) {
			getMenuInflater().inflate(R.menu.action_setup_order_setting, menu);
		}
		else
		{
			View buttonSave = findViewById(R.id.buttonSave);

			if(buttonSave != null)
			{
				buttonSave.setVisibility(View.GONE);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_save:

			onClickSaveOnly(null);

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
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

		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		} else {
			manager.resumeCustomerDisplay(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	 
	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * Validates and saves but leaves the screen open; on invalid input only the collected error
	 * text is shown as a toast and nothing is stored.
	 */
	public void onClickSaveOnly(View view) {

		StringBuilder msg = new StringBuilder();
		// check() appends one message per problem found, so any non-empty result means the input
		// is rejected.
		msg = check(msg);
    	if(msg.length()>0){
    		showToast(msg.toString());
    	}else{
    		save();
    	}
	}

	/**
	 * Same as onClickSaveOnly, except the screen closes after a successful save; on a failed check
	 * it stays open.
	 */
	public void onClickSave(View view) {
		
		StringBuilder msg = new StringBuilder();
		msg = check(msg);
    	if(msg.length()>0){
    		showToast(msg.toString());
    	}else{
    		save();
    		finish();
    	}
	}

	/**
	 * Expects check() to have just succeeded, since tables, hour and min come from it. Each
	 * preference is written independently, one setter per control.
	 */
	private void save(){
		// Example: tables ["1","2","3","A"] is stored as "1,2,3,A"; an empty or missing list is
		// stored as "".
		if (tables != null && !tables.isEmpty()) {
			// save table
			StringBuilder tableList = new StringBuilder();

			for (String s : tables) {
				if (tableList.length() == 0) {
					tableList.append(s);
				} else {
					tableList.append("," + s);
				}
			}
			PrefManager.setTableList(this, tableList.toString());
		} else {
			PrefManager.setTableList(this, "");
		}

		// save booking list
		PrefManager.setTableBookingList(this, mTableBookingList.getText().toString().replaceAll("\n", ","));

		//arrangement
		PrefManager.setOrderArrangement(this, mSpinnerArrangement.getSelectedItemPosition());

		
		// save opening hour
		PrefManager.setOpening(this, hour, min);

		// Stored as typed; check() has already verified its format.
		PrefManager.setPeakPeriod(this, mPeakPeriod.getText().toString());

		PrefManager.setCheckoutModifyQuantity(this, mSwitchCheckoutEditQuantity.isChecked());

		//save order modify price
		PrefManager.setOrderModifyPrice(this, mSwitchOrderEditPrice.isChecked());

		// The set is stored as-is, so the order the boxes were ticked in does not matter.
		PrefManager.setDishProgress(this, mProgress);
		
		PrefManager.setReportShift(this, mSwitchReportShift.isChecked());

		PrefManager.setReportAutoSettlement(this, mSwitchSettlement.isChecked());

		PrefManager.setReportPendingRemove(this, mSwitchReportPendingRemove.isChecked());

		PrefManager.setReportCancelRemove(this, mSwitchReportCancelRemove.isChecked());

		PrefManager.setShowBookmarkPaidOrder(this, mSwitchShowBookmarkPaidOrder.isChecked());

        PrefManager.setRemoveBookmarkPaidOrderCollectedTime(this, mSwitchRemoveBookmarkPaidOrderCollectedTime.isChecked());

		PrefManager.setAutoPaidZeroDollarOrder(this, mSwitchAutoPaidZeroDollarOrder.isChecked());
		PrefManager.setEnableOrderDisplayWeb(this, mSwitchAdvanceOrderDisplayList.isChecked());
		PrefManager.setAutoCombineItem(this, mSwitchAutoCombineItem.isChecked());

		// These four flags and hold fire are stored as int 1 or 0, and load() treats only the
		// value 1 as on.
		if (mSwitchPaidUnbookmark.isChecked()) {
			PrefManager.setPaidUnbookmark(this, 1);
		} else {
			PrefManager.setPaidUnbookmark(this, 0);
		}
		
		if (mSwitchDeliveredUnbookmark.isChecked()) {
			PrefManager.setDeliveredUnbookmark(this, 1);
		} else {
			PrefManager.setDeliveredUnbookmark(this, 0);
		}
		if (mSwitchInhouseOrderUnbookmark.isChecked()) {
			PrefManager.setInhouseOrderUnbookmark(this, 1);
		} else {
			PrefManager.setInhouseOrderUnbookmark(this, 0);
		}

		if (mSwitchBookmarkNavigateScreen.isChecked()) {
			PrefManager.setBookmarkNavigateScreen(this, 1);
		} else {
			PrefManager.setBookmarkNavigateScreen(this, 0);
		}
		
		if (mSwitchHoldFire.isChecked()) {
			PrefManager.setHoldFire(this, 1);
		} else {
			PrefManager.setHoldFire(this, 0);
		}
		
		// Spinner choices are stored as positions, and load() selects the same position, so the
		// order of the array resources defines what each stored number means.
		PrefManager.setDefaultHoldFireStatus(this, mSpinnerDefault.getSelectedItemPosition());
		
		PrefManager.setLockTableStatus(this, mSpinnerLockTable.getSelectedItemPosition());

		showToast(getString(R.string.msg_has_been_saved));
	}

	/**
	 * Table, hour and minute problems all accumulate in msg, but the peak-period check returns at
	 * the first bad range. The hour and minute are stored into fields even when out of range;
	 * save() is simply not called then.
	 */
	private StringBuilder check(StringBuilder msg){
		msg = checkTable(msg);

		// opening hour
		hour = parseInt(mOpenHours);

		// Accepted opening hour is 0 to 23.
		if (hour < 0 || hour > 23) {
			mOpenHours.setError(getString(R.string.msg_invalid_hour));
			msg.append(getString(R.string.err_invalid_hour));
		}

		// opening min
		min = parseInt(mOpenMins);

		// Accepted opening minute is 0 to 59.
		if (min < 0 || min > 59) {
			mOpenMins.setError(getString(R.string.msg_invalid_min));
			msg.append(getString(R.string.err_invalid_min));
		}

		String peakPeriod = mPeakPeriod.getText().toString();

		// An empty peak period is allowed. Otherwise each comma-separated item must be "start-end"
		// with integer start below end: "6-8,12-15" passes, "8-6" fails the order test, "6" fails
		// the length test and "a-b" fails parsing. Parts are not trimmed, so "6-8, 12-15" fails on
		// " 12", and the hours are not limited to 0 to 23 here.
		if (!TextUtils.isEmpty(peakPeriod)) {
			// validate peak period hour format 6-8,12-15

			String[] list = peakPeriod.split(",");

			for (String s : list) {

				String[] hours = s.split("-");

				// Trailing empty strings are dropped by split, so "6-" gives one part and "6-8-9"
				// gives three; both are rejected.
				if (hours.length != 2) {
					mPeakPeriod.setError(getString(R.string.err_peak_period));
					msg.append(getString(R.string.msg_invalid_peak_period));
					return msg;
				}

				int h = 0;
				int h2 = 0;

				try {
					h = Integer.parseInt(hours[0]);
					h2 = Integer.parseInt(hours[1]);

					if (h >= h2) {
						mPeakPeriod.setError(getString(R.string.err_peak_period_invalid_hour));
						msg.append(getString(R.string.msg_invalid_peak_period));
						return msg;
					}

				} catch (Exception ee) {

					mPeakPeriod.setError(getString(R.string.err_peak_period));
					msg.append(getString(R.string.msg_invalid_peak_period));
					return msg;
				}
			}
		}
		return msg;
	}

    /**
     * Dropdown row layout for the arrangement spinner, chosen by the dark mode preference.
     */
    int getSpinnerDropDownViewResource() {
        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            return R.layout.spinner_dropdown_layout_darkmode;
        }

        return R.layout.spinner_dropdown_layout;
    }

    /**
     * Closed-spinner layout, chosen the same way.
     */
    int getSpinnerLayout() {
        if (PrefManager.getEnableDarkMode(getApplicationContext())) {
            return R.layout.spinner_layout_darkmode;
        }

        return R.layout.spinner_layout;
    }

	/**
	 * Runs once, from UpdateAsyncTask.onPostExecute, and assigns every view field that check() and
	 * save() later use.
	 */
	private void load() {

		mSpinnerArrangement = (Spinner) findViewById(R.id.spinnerOrderArrangement);
		mSpinnerArrangement.setEnabled(isAdmin());
		ArrayAdapter adapterArrangement = ArrayAdapter.createFromResource(this, R.array.option_order_arrangement, getSpinnerLayout());
		adapterArrangement.setDropDownViewResource(getSpinnerDropDownViewResource());
		mSpinnerArrangement.setAdapter(adapterArrangement);
		// The stored position is selected directly, so it must be a valid index of
		// option_order_arrangement.
		mSpinnerArrangement.setSelection(PrefManager.getOrderArrangement(this));

		mSwitchPaidUnbookmark = (Switch) findViewById(R.id.switch_paid_unbookmark);
		mSwitchPaidUnbookmark.setEnabled(isAdmin());
		if(PrefManager.getPaidUnbookmark(this)==1){
			mSwitchPaidUnbookmark.setChecked(true);
		}else{
			mSwitchPaidUnbookmark.setChecked(false);
		}

		mSwitchBookmarkNavigateScreen = (Switch) findViewById(R.id.mSwitchBookmarkViewScreen);
		mSwitchBookmarkNavigateScreen.setEnabled(isAdmin());
		if(PrefManager.getBookmarkNavigateScreen(this)==1){
			mSwitchBookmarkNavigateScreen.setChecked(true);
		}else{
			mSwitchBookmarkNavigateScreen.setChecked(false);
		}
		
		mSwitchDeliveredUnbookmark = (Switch) findViewById(R.id.switch_delivered_unbookmark);
		mSwitchDeliveredUnbookmark.setEnabled(isAdmin());
		if(PrefManager.getDeliveredUnbookmark(this)==1){
			mSwitchDeliveredUnbookmark.setChecked(true);
		}else{
			mSwitchDeliveredUnbookmark.setChecked(false);
		}
		
		mSwitchInhouseOrderUnbookmark = (Switch) findViewById(R.id.switch_inhouse_order_unbookmark);
		mSwitchInhouseOrderUnbookmark.setEnabled(isAdmin());
		if(PrefManager.getInhouseOrderUnbookmark(this)==1){
			mSwitchInhouseOrderUnbookmark.setChecked(true);
		}else{
			mSwitchInhouseOrderUnbookmark.setChecked(false);
		}
		
		
		//table
		mTableList = (EditText) findViewById(R.id.editTextTable);
		mTableList.setText(PrefManager.getTableList(this));
		mTableList.setEnabled(isAdmin());

		//booking list
		mTableBookingList = (EditText) findViewById(R.id.editTextBooking);
		// The stored comma list is shown one entry per line.
		mTableBookingList.setText(PrefManager.getTableBookingList(this).replaceAll(",", "\n"));
		mTableBookingList.setEnabled(isAdmin());
		
		mOpenHours = (EditText) findViewById(R.id.editTextOpenHour);
		mOpenHours.setEnabled(isAdmin());

		mOpenMins = (EditText) findViewById(R.id.editTextOpenMin);
		mOpenMins.setEnabled(isAdmin());

		// Shown as plain numbers, e.g. 9 and 5 rather than "09" and "05".
		mOpenHours.setText(Integer.toString(PrefManager.getOpeningHour(this)));
		mOpenMins.setText(Integer.toString(PrefManager.getOpeningMin(this)));

		mPeakPeriod = (EditText) findViewById(R.id.editTextPeakPeriod);
		mPeakPeriod.setEnabled(isAdmin());
		mPeakPeriod.setText(PrefManager.getPeakPeriod(this));

        // order modify price
		mSwitchOrderEditPrice = (Switch) findViewById(R.id.switchFixedPrice);
		mSwitchOrderEditPrice.setEnabled(isAdmin());
		mSwitchOrderEditPrice.setChecked(PrefManager.getOrderModifyPrice(this));

		// checkout modify quantity
		mSwitchCheckoutEditQuantity = (Switch) findViewById(R.id.switchEditQuantity);
		mSwitchCheckoutEditQuantity.setEnabled(isAdmin());
		mSwitchCheckoutEditQuantity.setChecked(PrefManager.getCheckoutModifyQuantity(this));

		mSpinnerDefault = (Spinner) findViewById(R.id.spinnerDefaultHoldFire);
		mSpinnerDefault.setEnabled(isAdmin());

		ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.default_hold_fire_status,
                PrefManager.getEnableDarkMode(getApplicationContext())? R.layout.spinner_layout_darkmode :R.layout.spinner_layout);
		adapter.setDropDownViewResource(
                PrefManager.getEnableDarkMode(getApplicationContext())? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
		mSpinnerDefault.setAdapter(adapter);
		
		mSpinnerDefault.setSelection(PrefManager.getDefaultHoldFireStatus(this));

		mSwitchHoldFire = (Switch) findViewById(R.id.switchHoldFire);
		mSwitchHoldFire.setEnabled(isAdmin());
		// The listener is added before the stored state is applied so that checking the switch
		// below also runs it. For non-admins the spinner stays disabled either way.
		mSwitchHoldFire.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isAdmin()){
					if(isChecked){
						mSpinnerDefault.setEnabled(true);
					}else{
						mSpinnerDefault.setEnabled(false);
					}
				}
			}
		});
		// hold fire
		if(PrefManager.getHoldFire(this)==0){
			mSwitchHoldFire.setChecked(false);
			// Calling setChecked(false) on a switch that is already off does not fire the
			// listener, so the spinner is disabled here explicitly.
			mSpinnerDefault.setEnabled(false);
		}else{
			mSwitchHoldFire.setChecked(true);
		}

		//mSpinnerLockTable
		mSpinnerLockTable = (Spinner) findViewById(R.id.spinnerLockTable);
		mSpinnerLockTable.setEnabled(isAdmin());

		adapter = ArrayAdapter.createFromResource(this, R.array.default_lock_table_status,
                !PrefManager.getEnableDarkMode(getApplicationContext())? R.layout.spinner_layout : R.layout.spinner_layout_darkmode);
		adapter.setDropDownViewResource(
                !PrefManager.getEnableDarkMode(getApplicationContext())? R.layout.spinner_dropdown_layout : R.layout.spinner_dropdown_layout_darkmode);
		mSpinnerLockTable.setAdapter(adapter);

		mSpinnerLockTable.setSelection(PrefManager.getLockTableStatus(this));
		
		mSwitchSettlement = (Switch) findViewById(R.id.switchSettlement);
		mSwitchSettlement.setEnabled(isAdmin());
		mSwitchSettlement.setChecked(PrefManager.getReportAutoSettlement(this));
		
		mSwitchReportPendingRemove = (Switch) findViewById(R.id.switchRemovePendingOrder);
		mSwitchReportPendingRemove.setEnabled(isAdmin());
		mSwitchReportPendingRemove.setChecked(PrefManager.getReportPendingRemove(this));

		mSwitchReportCancelRemove = (Switch) findViewById(R.id.switchRemoveCancelOrder);
		mSwitchReportCancelRemove.setEnabled(isAdmin());
		mSwitchReportCancelRemove.setChecked(PrefManager.getReportCancelRemove(this));

		mSwitchShowBookmarkPaidOrder = (Switch) findViewById(R.id.switchShowBookmarkPaidOrder);
		mSwitchShowBookmarkPaidOrder.setEnabled(isAdmin());
		mSwitchShowBookmarkPaidOrder.setChecked(PrefManager.getShowBookmarkPaidOrder(this));

        mSwitchRemoveBookmarkPaidOrderCollectedTime = (Switch) findViewById(R.id.switchRemoveBookmarkPaidOrderCollectedTime);
        mSwitchRemoveBookmarkPaidOrderCollectedTime.setEnabled(isAdmin());
		mSwitchRemoveBookmarkPaidOrderCollectedTime.setChecked(PrefManager.getRemoveBookmarkPaidOrderCollectedTime(this));

		mSwitchAutoPaidZeroDollarOrder = (Switch) findViewById(R.id.switchAutoPaidZeroDollarOrder);
		mSwitchAutoPaidZeroDollarOrder.setEnabled(isAdmin());
		mSwitchAutoPaidZeroDollarOrder.setChecked(PrefManager.getAutoPaidZeroDollarOrder(this));

		mSwitchAdvanceOrderDisplayList = (Switch) findViewById(R.id.switchAdvanceOrderDisplayList);
		mSwitchAdvanceOrderDisplayList.setChecked(PrefManager.getEnableOrderDisplayWeb(this));
        // These two switches are enabled from manager.isUserAdmin() rather than isAdmin().
        mSwitchAdvanceOrderDisplayList.setEnabled(manager.isUserAdmin());

		mSwitchAutoCombineItem = (Switch) findViewById(R.id.switchAutoCombineItem);
		mSwitchAutoCombineItem.setChecked(PrefManager.getAutoCombineItem(this));
		mSwitchAutoCombineItem.setEnabled(manager.isUserAdmin());


		mSwitchReportShift = (Switch) findViewById(R.id.switchShift);
		mSwitchReportShift.setEnabled(isAdmin());
		// Turning shift reports on forces the pending and cancelled removal switches off and
		// disables them; turning it off re-enables them for admins and restores their stored
		// values, not what was shown before.
		mSwitchReportShift.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag is still null during the setChecked at the end of load(), so a stored
				// "on" value skips the plan check; after that first call the tag is set and each
				// later switch-on is checked against MyPlan. With a plan value of 0 the switch is
				// turned back off, which re-enters this listener with isChecked false and restores
				// the removal switches, and a dialog is shown.
				if (mSwitchReportShift.getTag() != null && isChecked) {
					if (MyPlan.getPlanShiftReport(com.peldetia.android.cafe.v1.setup.OrderSetting.this)==0) {
						mSwitchReportShift.setChecked(false);
						AlertUtils.showPlanFeatureNotAvailableDialog(
								com.peldetia.android.cafe.v1.setup.OrderSetting.this,
								getString(R.string.text_plan_shift_report));
						return;
					}
				}

				mSwitchReportShift.setTag(mSwitchReportShift);

				if (isChecked) {

					mSwitchReportPendingRemove.setEnabled(false);
					mSwitchReportPendingRemove.setChecked(false);

					mSwitchReportCancelRemove.setEnabled(false);
					mSwitchReportCancelRemove.setChecked(false);

				} else {

					mSwitchReportPendingRemove.setEnabled(isAdmin());
					mSwitchReportPendingRemove.setChecked(PrefManager.getReportPendingRemove(com.peldetia.android.cafe.v1.setup.OrderSetting.this));

					mSwitchReportCancelRemove.setEnabled(isAdmin());
					mSwitchReportCancelRemove.setChecked(PrefManager.getReportCancelRemove(com.peldetia.android.cafe.v1.setup.OrderSetting.this));
				}
			}
		});
		// The listener only fires here if the stored value is true, because the switch starts
		// unchecked.
		mSwitchReportShift.setChecked(PrefManager.getReportShift(this));
		
		//dish progress
		Set<String> progress = PrefManager.getDishProgress(this);

		// Stored values are parsed as ints. Values outside 0 to 4 tick no box and are left out of
		// mProgress, so the next save drops them.
		for (String s : progress) {

			int p = Integer.parseInt(s);
			
			int checkBoxId = -1;
			switch(p){
			case 0:
				checkBoxId = R.id.checkBox0;
				break;
			case 1:
				checkBoxId = R.id.checkBox1;
				break;
			case 2:
				checkBoxId = R.id.checkBox2;
				break;
			case 3:
				checkBoxId = R.id.checkBox3;
				break;
			case 4:
				checkBoxId = R.id.checkBox4;
				break;
			}
            
			if(checkBoxId>=0){
				((CheckBox)findViewById(checkBoxId)).setChecked(true);
				mProgress.add(s);
			}
		}

		CheckBox checkBox;
		
		// The same box is enabled twice; the calls below cover the other four.
		checkBox = (CheckBox)findViewById(R.id.checkBox0);
		checkBox.setEnabled(isAdmin());
		
		checkBox.setEnabled(isAdmin());

		checkBox = (CheckBox)findViewById(R.id.checkBox1);
		checkBox.setEnabled(isAdmin());

		checkBox = (CheckBox)findViewById(R.id.checkBox2);
		checkBox.setEnabled(isAdmin());

		checkBox = (CheckBox)findViewById(R.id.checkBox3);
		checkBox.setEnabled(isAdmin());

		checkBox = (CheckBox)findViewById(R.id.checkBox4);
		checkBox.setEnabled(isAdmin());
		
		LinearLayout layout;

		// Each row is clickable as a whole, and onClick passes the row to onClickProgressV2, which
		// toggles the matching box.
		layout = (LinearLayout)findViewById(R.id.layout_checkbox_0);
		layout.setOnClickListener(this);
		layout.setEnabled(isAdmin());
		
		layout = (LinearLayout)findViewById(R.id.layout_checkbox_1);
		layout.setOnClickListener(this);
		layout.setEnabled(isAdmin());

		layout = (LinearLayout)findViewById(R.id.layout_checkbox_2);
		layout.setOnClickListener(this);
		layout.setEnabled(isAdmin());

		layout = (LinearLayout)findViewById(R.id.layout_checkbox_3);
		layout.setOnClickListener(this);
		layout.setEnabled(isAdmin());

		layout = (LinearLayout)findViewById(R.id.layout_checkbox_4);
		layout.setOnClickListener(this);
		layout.setEnabled(isAdmin());
		
	}

	/**
	 * Linear scan with exact string comparison, so "01" and "1" count as different tables. Returns
	 * false without adding when the name is already present.
	 */
	boolean addTable(String table){

		for (String s : tables) {
			if (s.compareTo(table) == 0) {
				return false;
			}
		}

		tables.add(table);
		return true;
	}

	/**
	 * Rebuilds tables from the comma-separated field. An item "a-b" whose ends are integers with b
	 * greater than a is expanded into each number, and any other non-blank item is added trimmed
	 * as text. Example: "1-3,A,5" gives 1,2,3,A,5, while "3-3" and "5-2" are kept as literal
	 * names. The first duplicate stops the scan, so "1-3,2" fails on 2 with 1,2,3 already in the
	 * list.
	 */
	StringBuilder checkTable(StringBuilder msg){
		if (tables == null) {
			tables = new ArrayList<String>();
		} else {
			tables.clear();
		}

		String input = mTableList.getText().toString();

		if (!TextUtils.isEmpty(input)) {

			// validate table

			boolean m = false;
			String[] list = input.split(",");

			for (int i = 0; i < list.length; i++) {

				// check is there stand for range
				String[] table = list[i].split("-");
				m = false;

				if (table.length == 2) {
					try {
						int start = Integer.parseInt(table[0].trim());
						int end = Integer.parseInt(table[1].trim());

						if (end > start) {

							// Every number in the range goes through addTable, so overlaps with
							// earlier items are caught as duplicates.
							while (start <= end) {
								if (!addTable(Integer.toString(start))) {
									mTableList.setError(getString(R.string.msg_duplicate_table, start));
									msg.append(getString(R.string.err_duplicate_table));
									return msg;
								}
								start++;
							}

							m = true;
						}

					} catch (Exception ee) {
						m = false;
					}
				}

				if (!m) {
					String t = list[i].trim();

					// Blank items such as the middle of "1,,2" are skipped.
					if (!TextUtils.isEmpty(t)) {
						if (!addTable(t)) {
							mTableList.setError(getString(R.string.msg_duplicate_table, t));
							msg.append(getString(R.string.err_duplicate_table));
							return msg;
						}
					}
				}
			}


		} else {
			// An empty field is an error and leaves tables empty.
			mTableList.setError(getString(R.string.msg_not_empty_table));
			msg.append(getString(R.string.err_not_empty_table));
		}
	return msg;
	}

	/**
	 * Back runs the full save-and-close path, so invalid input keeps the screen open with a toast
	 * instead of leaving.
	 */
	@Override
	public void onBackPressed() {
		onClickSave(null);
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Receives clicks from the five checkbox rows registered in load().
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			onClickProgressV2(v);
		}
	}

	/**
	 * Only its callbacks are used: onPreExecute shows the dialog and onPostExecute builds the
	 * screen.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		int selection = 0;
		Dialog dialog;

		public UpdateAsyncTask() {

		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so it blocks input until load() has finished.
			dialog = ProgressDialog.show(OrderSetting.this, null, getString(R.string.msg_loading),
					false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// load() runs before the dialog is dismissed, so the user never sees the unbound
			// views.
			load();
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}
	}

	/**
	 * Accepts either a checkbox or its row, maps rows to their checkbox ID, toggles that box and
	 * then makes mProgress match. Example: tapping layout_checkbox_2 while box 2 is unchecked
	 * ticks it and adds "2". Any other view is ignored.
	 */
	void onClickProgressV2(View v) {

		int id = v.getId();
		String query;

		// map a clicked row to its checkbox, then toggle that checkbox
		switch (id) {
			case R.id.checkBox0:
				query = "0";
				break;
			case R.id.checkBox1:
				query = "1";
				break;
			case R.id.checkBox2:
				query = "2";
				break;
			case R.id.checkBox3:
				query = "3";
				break;
			case R.id.checkBox4:
				query = "4";
				break;

			case R.id.layout_checkbox_0:
				id = R.id.checkBox0;
				query = "0";
				break;
			case R.id.layout_checkbox_1:
				id = R.id.checkBox1;
				query = "1";
				break;
			case R.id.layout_checkbox_2:
				id = R.id.checkBox2;
				query = "2";
				break;
			case R.id.layout_checkbox_3:
				id = R.id.checkBox3;
				query = "3";
				break;
			case R.id.layout_checkbox_4:
				id = R.id.checkBox4;
				query = "4";
				break;
			default:
				return;
		}

		CheckBox checkBox = (CheckBox) findViewById(id);
		if (checkBox.isChecked()) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}

		// The state is read again after the toggle, so the set follows the box's new state.
		if (((CheckBox) findViewById(id)).isChecked()) {
			mProgress.add(query);
		} else {
			mProgress.remove(query);
		}
	}

	/**
	 * Unlike onClickProgressV2 this does not toggle anything; it only copies the current checked
	 * state of the clicked box into mProgress, and non-checkbox views are ignored.
	 */
	void onClickProgress(View v) {

		String query = null;

		switch (v.getId()) {
			case R.id.checkBox0:
				query = "0";
				break;
			case R.id.checkBox1:
				query = "1";
				break;
			case R.id.checkBox2:
				query = "2";
				break;
			case R.id.checkBox3:
				query = "3";
				break;
			case R.id.checkBox4:
				query = "4";
				break;
		}

		if (query == null) {
			return;
		}
		if (((CheckBox) findViewById(v.getId())).isChecked()) {
			mProgress.add(query);
		} else {
			mProgress.remove(query);
		}
	}

	/**
	 * Gives TaskHelper.execute in onCreate this activity as its context.
	 */
	Activity getActivity() {
		return this;
	}
}
