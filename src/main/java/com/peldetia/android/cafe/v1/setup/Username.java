/*
 * Builds a staff-accounts setup screen as tabs. The first tab holds shop-wide permission switches
 * and spinners, and each later tab holds one user's editable page. onCreate decides whether the
 * viewer may edit, then a loading task runs load on the UI thread, which fills the switches from
 * PrefManager and adds one tab per stored admin and regular user through addView. addView wires
 * checkbox listeners that keep each page's permission boxes consistent, with enablePrintBill as
 * the shared rule for the print-bill box. Saving runs check for empty or duplicate names, writes
 * the switches back to PrefManager, then rebuilds and saves Users from the visible pages.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.PlanHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;
import java.util.List;

/**
 * Every save path reads the switch and spinner fields, and those are assigned only in load, so
 * saving is only valid after the loading task has finished.
 */
public class Username extends SetupActivityAbstract{

	static String TAG = "SetupUsername";
	
	private Spinner mSpinnerLogoutMin, mSpinnerReport;
	private Switch mSwitchClearPassword, mSwitchPrintMoreBill, mSwitchOrderEditPrice, mSwitchReopenPaidEdit, mSwitchCheckoutEditQuantity;
	private Users users;
	TabHost host;
	HorizontalScrollView scroll;
	/**
	 * Stays true until onCreate decides; it gates every setEnabled call on the page, so a false
	 * value turns the whole screen read-only.
	 */
	public boolean admin = true;
	/**
	 * Stays null when DishManager.getInstance returns null, in which case onCreate builds nothing
	 * and onResume closes the screen.
	 */
	private DishManager manager = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView, because views inflated afterwards keep the
		// theme they were created with.
		if(PrefManager.getEnableDarkMode(this)){
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.setup_username_v2);
		DishManager.lockScreenOrientation(this);
		if((manager = DishManager.getInstance()) != null){
			
			host = (TabHost)findViewById(R.id.tabHost);
			host.setup();
			scroll = (HorizontalScrollView)findViewById(R.id.scroll_tabs);
			
			try{
				users = new Users(this);
				// Client devices and devices where user data is synced from a master cloud copy
				// get a read-only screen; otherwise the current login's admin status decides.
				if(PrefManager.isClient() || 
						PrefManager.isMasterCloudSync(this, "user", true)){
					admin = false;
				}
				else{
					admin = manager.isUserAdmin();
				}
				// The task does no background work; it only shows a loading dialog and then calls
				// load from onPostExecute on the UI thread.
				TaskHelper.execute(getActivity(), new UpdateAsyncTask() , new Integer[]{0});				
			}catch(NullPointerException n){			
				admin = false;
			}	
		}
	}
	
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only editors get the add and save actions; for others the in-layout save button is
		// hidden as well, so nothing on screen can trigger a save.
		if(isAdmin()){
			getMenuInflater().inflate(R.menu.action_setup_username, menu);	
		}
		else{
			View tv_save = findViewById(R.id.buttonSave);
			if(tv_save != null){
				tv_save.setVisibility(View.GONE);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance at the item, and only unhandled ids fall through to
        // the add and save cases.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add:
                onClickAdd(null);
                return true;

            case R.id.action_save:
                onClickSaveOnly(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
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
		// A missing or torn-down DishManager means the session is gone, so the screen tells the
		// user to restart and closes instead of showing stale data.
		if(manager != null && !manager.isDestory()){
			manager.resumeCustomerDisplay(this);
		}
		else{
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();	
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		AnalyticsManager.reportActivityStop(this);		
		
	}
	
	
	public void onClickCancel(View V){
		finish();
	}

	
	/**
	 * Saves without closing the screen. Unlike onClickSave, it runs the cloud-login gate on every
	 * plan with no user-management allowance (value 0), and it leaves the print-bill-copy and
	 * report-type settings unsaved.
	 */
	public void onClickSaveOnly(View V){	
		
		
		if(MyPlan.getPlanUserManagement(this) == 0){
			// When the cloud-login check returns false, nothing is validated or written.
			if(!manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_user_management), true)){
				return;
			}
		}	
		
		// Validation runs before any write, so one bad page blocks every setting, not just the
		// users.
		StringBuilder error = check();		
		if(error.length() > 0){
			showToast(error.toString());
		}
		else{
			PrefManager.setAutoClearPassword(this, mSwitchClearPassword.isChecked());

			PrefManager.setCheckoutModifyQuantity(this, mSwitchCheckoutEditQuantity.isChecked());
			PrefManager.setOrderModifyPrice(this, mSwitchOrderEditPrice.isChecked());
			PrefManager.setReopenEditBill(this, mSwitchReopenPaidEdit.isChecked());
			// The stored auto-logout value is the spinner index, not a minute count; load passes
			// it straight back to setSelection.
			PrefManager.setAutoLogoutTime(this, getselectedTimePosition(mSpinnerLogoutMin));
			
			saveUsername();
			
			showToast(getString(R.string.msg_has_been_saved));
			// Runs after the settings and users are written.
			PrefManager.setMenuCloudVer(this);
		}
	}
	
	/**
	 * Returns the selected item's text, or an empty string when no spinner is given.
	 */
	private String getselectedTime(Spinner spinner) {
		if (spinner!=null) {
			return spinner.getItemAtPosition(spinner.getSelectedItemPosition()).toString();
		}
		return "";
	}

	private void setLogoutMinSpinner(int position_selected) {
		mSpinnerLogoutMin =  (Spinner)findViewById(R.id.spinnerLogout);
		
		// Items come from a string-array resource, and the theme flag picks both the
		// closed-spinner and dropdown layouts.
		String[] array = getResources().getStringArray(R.array.selection_time_quick_order);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>( this, PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout,array);
        dataAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        mSpinnerLogoutMin.setAdapter(dataAdapter);
        mSpinnerLogoutMin.setEnabled(isAdmin());
        mSpinnerLogoutMin.setSelection(position_selected);

	}
	
	private void setReportSpinner(int selected){
		mSpinnerReport = (Spinner)findViewById(R.id.spinnerReport);
		
		// The saved report type is the index into this array, so reordering the array changes what
		// stored values mean.
		String[] array = getResources().getStringArray(R.array.sales_report_type);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout,array);
        dataAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        mSpinnerReport.setAdapter(dataAdapter);
        mSpinnerReport.setSelection(selected);
        mSpinnerReport.setEnabled(isAdmin());
	}
	
	/**
	 * Walks every tab page after index 0, sharing one map so that duplicate names are caught
	 * across pages; the returned builder is empty when all pages pass.
	 */
	public StringBuilder check(){
		StringBuilder error = new StringBuilder();
		HashMap<String, Object> map = new HashMap<String, Object>();
		FrameLayout layout = host.getTabContentView();
		
		for(int i = 1; i < layout.getChildCount(); i++){
			error = checkUser(error, layout.getChildAt(i), map);
		}
		
		return error;
		
	}
	
	/**
	 * Saves everything and closes the screen. Here the cloud-login gate applies only on the snack
	 * plan.
	 */
	public void onClickSave(View V){	
		if(PlanHelper.isSnackPlan(this)){
			if(MyPlan.getPlanUserManagement(this) == 0){
				if(!manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_user_management), true)){
					return;
				}
			}			
		}

		
		StringBuilder error = check();
		if(error.length() > 0){
			showToast(error.toString());
		}
		else{
			PrefManager.setAutoClearPassword(this, mSwitchClearPassword.isChecked());
			PrefManager.setCheckoutModifyQuantity(this, mSwitchCheckoutEditQuantity.isChecked());
			PrefManager.setOrderModifyPrice(this, mSwitchOrderEditPrice.isChecked());
			PrefManager.setReopenEditBill(this, mSwitchReopenPaidEdit.isChecked());	

			// Print-bill copies are stored as 1 when on and -1 when off; load treats any value
			// other than 1 as off.
			if (mSwitchPrintMoreBill.isChecked()) {
				PrefManager.setPrintBillCopyAllow(this, 1);	
			} else {
				PrefManager.setPrintBillCopyAllow(this, -1);	
			}
			PrefManager.setAutoLogoutTime(this, getselectedTimePosition(mSpinnerLogoutMin));
			PrefManager.setPaymentDeclarationReportType(this, mSpinnerReport.getSelectedItemPosition());
			
			saveUsername();

			showToast(getString(R.string.msg_has_been_saved));
			PrefManager.setMenuCloudVer(this);
			finish();
		}
	}
	
	/**
	 * Falls back to index 0 when no spinner is given.
	 */
	private int getselectedTimePosition(Spinner spinner) {
		if (spinner!=null) {
			return spinner.getSelectedItemPosition();
		}
		return 0;
	}

	private void saveUsername(){
		
		// The stored list is emptied first and rebuilt from the pages, so any user without a
		// visible page with a name is dropped when users.save runs.
		users.clear();
		
		FrameLayout layout = host.getTabContentView();
		for(int i = 1; i < layout.getChildCount(); i++){
			View child = layout.getChildAt(i);
			// Only pages tagged with a UserUI count; getUser returns null for hidden pages and
			// empty names, and those are skipped.
			if(child.getTag() instanceof UserUI){
				User user = getUser(child);
				if(user != null){
					users.add(user);
				}
			}
		}
		users.save(this);
	}



	public void onClickAdd(View V){
		// With a limit of 2 and three children, 3 - 1 > 2 is false, so the add goes ahead; only
		// when the limit is already passed does the error banner and dialog appear instead.
		if(isPlanExceedUsers()){
			enableErrorLayout(true);
			AlertUtils.showPlanExceedUsersDialog(this);
			return;
		}
		
		FrameLayout layout = host.getTabContentView();

		User user = new User();
		// New users start as non-admins, with disable false and is_first false, so their
		// permissions can be edited and the page can be removed.
		user.setAdmin(false);
		addView(this, R.layout.setup_username_detail_v2, layout, host, user, false, isAdmin(), false);

		// The new page is the last tab, so it is selected at once.
		host.setCurrentTab(host.getTabWidget().getTabCount() -1);
		// The scroll is posted so it runs after the new tab has been laid out; otherwise the
		// scroll width would not yet include it.
		scroll.post(new Runnable(){

			@Override
			public void run() {				
				scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}});
	}
	
	private boolean isPlanExceedUsers(){		
		// A negative allowance skips the limit, and one is taken from the child count to leave out
		// the first child. Example: allowance 2 with four children gives 3 > 2, so the limit is
		// exceeded.
		return (MyPlan.getPlanUserManagement(this) >= 0 && host.getTabContentView().getChildCount() - 1 > MyPlan.getPlanUserManagement(this));
	}
	
	/**
	 * Shows or hides the plan-limit banner, and does nothing when the layout has no such view.
	 */
	private void enableErrorLayout(boolean yes){
		View errorLayout = findViewById(R.id.errorLayout);
		if(errorLayout != null){
			if(yes){
				errorLayout.setVisibility(View.VISIBLE);
			}
			else{
				errorLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opens the plan upgrade address in a viewer when one is returned. Any failure while fetching
	 * it leaves intent null, and the cloud account screen opens instead.
	 */
	public void onClickRenew(View V){
		Intent intent = null;	
		try{

			String url = DishManager.getInstance().getCloudManager().getPlanManager().getPlanUpgradeURL(true);
			if(!TextUtils.isEmpty(url)){
				intent = new Intent(Intent.ACTION_VIEW);	
				try{
					intent.setData(Uri.parse(url));
				}catch(Exception e){}
			}
		}catch(Exception e1){}
		
		if(intent == null){
			intent = new Intent(this, CloudAccount.class);
		}
		// If no activity can handle the intent, the failure is reported as a toast instead of
		// crashing.
		try{
			startActivity(intent);
		}catch(Exception ex){
			AlertUtils.showToast(this, R.string.err_invalid_upgrade_url);
		}

	}
	
	/**
	 * Posted so that target.getTop is read after layout; a null target scrolls to the bottom.
	 */
	private void scrollToEnd(final View target){
		final ScrollView scrollview = (ScrollView) findViewById(R.id.scrollView);
		scrollview.post(new Runnable() {

			@Override
			public void run() {
				if(target == null){
					scrollview.fullScroll(ScrollView.FOCUS_DOWN);
				}
				else{
					scrollview.smoothScrollTo(0,target.getTop());
				}
			}
		});	
	}
	
	

	/**
	 * Wraps load in a modal loading dialog: the dialog cannot be cancelled, doInBackground returns
	 * at once, and all real work happens in onPostExecute on the UI thread.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {
		Dialog dialog;
		int selection = 0;

		public UpdateAsyncTask () {
		}

		@Override
		protected void onPreExecute() {
			dialog = android.app.ProgressDialog.show(Username.this, null, getString(R.string.msg_loading), false, false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// load runs before the dialog is dismissed, so the dialog covers the time spent
			// inflating the user pages.
			load();
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			super.onPostExecute(result);

		}

	}



 	/**
 	 * Order matters here: the general tab is added first so that it sits at tab index 0, then
 	 * admins, then regular users.
 	 */
 	private void load(){
 		setReportSpinner(PrefManager.getPaymentDeclarationReportType(this));
 		setLogoutMinSpinner(PrefManager.getAutoLogoutTime(this));
 		
 		mSwitchClearPassword = (Switch)findViewById(R.id.switchBoxClearPassword);
		// Each switch is filled from its stored preference and locked unless the viewer can edit.
		mSwitchClearPassword.setChecked(PrefManager.getAutoClearPassword(this));
		mSwitchClearPassword.setEnabled(isAdmin());
		
		mSwitchOrderEditPrice = (Switch)findViewById(R.id.switchFixedPrice);
		mSwitchOrderEditPrice.setEnabled(isAdmin());
		mSwitchOrderEditPrice.setChecked(PrefManager.getOrderModifyPrice(this));
		
		mSwitchCheckoutEditQuantity = (Switch)findViewById(R.id.switchEditQuantity);
		mSwitchCheckoutEditQuantity.setEnabled(isAdmin());
		mSwitchCheckoutEditQuantity.setChecked(PrefManager.getCheckoutModifyQuantity(this));
		
		mSwitchReopenPaidEdit = (Switch)findViewById(R.id.switchPaidReopen);
		mSwitchReopenPaidEdit.setEnabled(isAdmin());
		mSwitchReopenPaidEdit.setChecked(PrefManager.getReopenEditBill(this));


 		mSwitchPrintMoreBill = (Switch) findViewById(R.id.switchBoxPrintMoreBill);
		mSwitchPrintMoreBill.setEnabled(isAdmin());
		// Only the stored value 1 shows as checked.
		if (PrefManager.getPrintBillCopyAllow(this) == 1) {
			mSwitchPrintMoreBill.setChecked(true);
		} else {
			mSwitchPrintMoreBill.setChecked(false);
		}

 		FrameLayout layout = host.getTabContentView();
 		TabHost.TabSpec tab_setting = host.newTabSpec("Setting");
		tab_setting.setContent(R.id.layout_general);
		tab_setting.setIndicator(getString(R.string.title_permission_general));
		
		host.addTab(tab_setting);

 		List<User> userList = this.users.listAdmin();
 		 // With no stored admin, a default "Admin" page is built; nothing is stored until a save.
 		 if(userList == null || userList.isEmpty()){
 			 User user = new User();
			 user.setAdmin(true);
			 user.setUserName("Admin");
			 addView(this, R.layout.setup_username_detail_v2, layout, host, user, true, isAdmin(), true);
 		 }
 		 else{
 			 // Only the first admin page is marked is_first, which hides its remove button, locks
 			 // its admin box and makes check demand a name for it.
 			 boolean isFirst = true;
 			 for(User user : userList){
 				addView(this, R.layout.setup_username_detail_v2, layout, host, user, true, isAdmin(), isFirst);
 				isFirst = false;
 			 }
 		 }
	
		userList = this.users.listUser();
		if(userList != null){
			for(User user : userList){
				// Regular users get disable false, so their permission boxes reflect their stored
				// rights.
				addView(this, R.layout.setup_username_detail_v2, layout, host, user, false, isAdmin(), false);
			}
		}
	}
 	
 	/**
 	 * Shows the plan-limit banner when the user count is over the plan allowance and hides it
 	 * otherwise.
 	 */
 	private void showPlanExceedUsers(){
 		if(isPlanExceedUsers()){
 			enableErrorLayout(true);
 		}
 		else{
 			enableErrorLayout(false);
 		}
 	}

	@Override
	public void onBackPressed() {
		// Back saves and closes only for editors. The superclass is not called, so for read-only
		// viewers back does nothing here.
		if(isAdmin()){
			onClickSave(null);
		}
	}


	@Override
	public void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
		
	}
	
	
	/**
	 * Checks one page and adds messages to error. Pages without a tag or with a hidden main layout
	 * are skipped. The first page only needs a name, while other pages fail when their lowercased
	 * name is already in map. Example: "Anna" then "anna" flags both fields.
	 */
	public static StringBuilder checkUser(StringBuilder error, View child, HashMap<String, Object> map){
		
		if(child.getTag() !=null){
			UserUI ui = (UserUI) child.getTag();							
			if(ui.layoutMain.getVisibility() != View.VISIBLE){
				return error;
			}	
			String username = ui.username.getText().toString();
			boolean is_error = false;
			
			// The first page is never checked against the map, but its name is still put in it, so
			// a later page that reuses it is flagged.
			if(ui.isFirst){
				if(TextUtils.isEmpty(username)){
					error.append(child.getContext().getString(R.string.err_admin_user));
					is_error = true;
					ui.username.setError(child.getContext().getString((R.string.err_admin_user_edittext)));
				}
			}
			else{
				// Names are compared in lower case, so case-only differences count as duplicates;
				// empty names on non-first pages pass without error.
				if(!TextUtils.isEmpty(username) && map != null && !map.isEmpty() && map.containsKey(username.toLowerCase())){
					error.append(child.getContext().getString(R.string.err_duplicate_user, username));
					ui.username.setError(child.getContext().getString(R.string.err_duplicate_user_name));
					is_error = true;
					// The page that claimed the name first is also marked, so both clashing fields
					// show the error.
					UserUI _ui = (UserUI) map.get(username.toLowerCase());
					_ui.username.setError(child.getContext().getString(R.string.err_duplicate_user_name));
				}
			}
			if(!TextUtils.isEmpty(username)){
				if(!is_error){
					// Only pages that pass claim their name, so the first page with a name keeps
					// it and later clashes are all reported against it.
					map.put(username.toLowerCase(),ui);
				}
			}

			// Clears any error left from an earlier run once the page passes.
			if(!is_error){
				ui.username.setError(null);
			}
		}
		
		return error;
	}
	
	
	/**
	 * Builds a User from one page's widgets. Hidden pages, pages without a tag and pages with an
	 * empty name give null, which saveUsername skips.
	 */
	public static User getUser(View child){
		User user = new User();
		if(child.getTag() !=null){
			UserUI ui = (UserUI) child.getTag();		

			if(ui.layoutMain.getVisibility() != View.VISIBLE){
				return null;
			}		

			String username = ui.username.getText().toString();
			if(TextUtils.isEmpty(username)){
				return null;
			}
			user.setEmail(ui.userEmail.getText().toString());
			user.setUserName(ui.username.getText().toString());
			user.setUserID(ui.userID.getText().toString());
			user.setUserTelegramChatID(ui.telegram_chat_id.getText().toString());
			user.setPassword(ui.password.getText().toString());
			// Admin status comes only from the page's checkbox.
			if(ui.accessAdmin.isChecked()){
				user.setAdmin(true);
			}
			else{
				user.setAdmin(false);
			}
			user.setAccessCashier(ui.accessCashier.isChecked());
			user.setAccessProgress(ui.accessProgress.isChecked());
			user.setAccessProgressInventory(ui.accessProgressInventory.isChecked());
			user.setAccessProgressSetting(ui.accessProgressSetting.isChecked());
			user.setAccessProgressMenu(ui.accessProgressMenu.isChecked());
			user.setAccessReport(ui.accessReport.isChecked());
			user.setAccessReopen(ui.accessReopen.isChecked());
			user.setAccessCashDrawer(ui.accessCashDrawer.isChecked());
			user.setCashierAccessTakeOrder(ui.accessTakingOrder.isChecked());
			user.setCashierAccessCancelOrder(ui.accessCancelOrder.isChecked());
			user.setAccessCashierInventory(ui.accessCashierInventory.isChecked());
			user.setAccessCashierMenu(ui.accessCashierMenu.isChecked());
			user.setAccessPrintBill(ui.accessPrintBill.isChecked());
			String discount = ui.discount.getText().toString();
			int int_discount = 0;
			// A discount that is empty or does not parse, such as "abc", is stored as 0.
			if(!TextUtils.isEmpty(discount)){
				try{
					int_discount = Integer.parseInt(discount);
				}catch(Exception ex){}
			}
			user.setDiscountAllow(int_discount);
			return user;
		}	

		return null;
	}


			
	/**
	 * Inflates one user page, fills it from user, sets which boxes are checked and enabled,
	 * attaches the listeners, and adds the page as a new tab. disable marks an admin page,
	 * is_first the undeletable first admin, and admin whether the viewer may edit.
	 */
	public static View addView(Activity activity, int layoutId, FrameLayout layout, TabHost host, User user, boolean disable, boolean admin, boolean is_first){		
		View child = activity.getLayoutInflater().inflate(layoutId,null);
		UserUI ui = new UserUI(child, layout, is_first);
		// Every page starts at discount 100; the non-admin branch below replaces it with the
		// stored value or with 0.
		ui.discount.setText("100");
		child.setTag(ui);

		if(user != null){
			ui.username.setText(user.getUserName());
			ui.userID.setText(user.getUserID(false));
			ui.password.setText(user.getPassword());
			ui.userEmail.setText(user.getEmail().trim());
			ui.telegram_chat_id.setText(user.getUserTelegramChatID().trim());
			// Admin pages get every right checked and locked. Only a non-first admin keeps its
			// admin box enabled, so it can be demoted.
			if(disable){

				ui.accessAdmin.setChecked(true);
				if(is_first){
					ui.accessAdmin.setEnabled(false);
				}
				else{
					ui.accessAdmin.setEnabled(true);
				}

				ui.accessCashier.setChecked(true);
				ui.accessCashier.setEnabled(false);
				ui.accessProgress.setChecked(true);
				ui.accessProgress.setEnabled(false);
				ui.accessProgressInventory.setChecked(true);
				ui.accessProgressInventory.setEnabled(false);
				ui.accessProgressSetting.setChecked(true);
				ui.accessProgressSetting.setEnabled(false);
				ui.accessProgressMenu.setChecked(true);
				ui.accessProgressMenu.setEnabled(false);
				ui.accessReopen.setChecked(true);
				ui.accessReopen.setEnabled(false);
				ui.accessCashDrawer.setChecked(true);
				ui.accessCashDrawer.setEnabled(false);
				ui.accessTakingOrder.setChecked(true);
				ui.accessTakingOrder.setEnabled(false);
				ui.accessCancelOrder.setChecked(true);
				ui.accessCancelOrder.setEnabled(false);
				ui.accessReport.setChecked(true);
				ui.accessReport.setEnabled(false);
				ui.accessCashierInventory.setChecked(true);
				ui.accessCashierInventory.setEnabled(false);
				ui.accessCashierMenu.setChecked(true);
				ui.accessCashierMenu.setEnabled(false);
				ui.accessPrintBill.setChecked(true);
				ui.accessPrintBill.setEnabled(false);

				ui.discount.setText("100");
				ui.discount.setEnabled(false);
			}
			else{
				
		
				ui.accessAdmin.setChecked(false);
				ui.accessCashier.setChecked(user.canAccessCashier());
				ui.accessProgress.setChecked(user.canAccessProgress());	
				ui.accessPrintBill.setChecked(user.canAccessPrintBill());

				// At load, the print-bill box is editable only for an editor viewing a user with
				// neither cashier nor progress access; otherwise it is locked.
				if(admin && !user.canAccessProgress() && !user.canAccessCashier()){
					ui.accessPrintBill.setEnabled(true);
				}else{
					ui.accessPrintBill.setEnabled(false);
				}
				
				// Progress sub-rights are cleared and locked without progress access, and
				// otherwise follow the stored values with editing gated by admin.
				if(!user.canAccessProgress()){
					ui.accessProgressInventory.setChecked(false);
					ui.accessProgressInventory.setEnabled(false);
					ui.accessProgressSetting.setChecked(false);
					ui.accessProgressSetting.setEnabled(false);
					ui.accessProgressMenu.setChecked(false);
					ui.accessProgressMenu.setEnabled(false);
				}
				else{
					ui.accessProgressInventory.setEnabled(admin);
					ui.accessProgressInventory.setChecked(user.canAccessProgressInventory());
					ui.accessProgressSetting.setEnabled(admin);
					ui.accessProgressSetting.setChecked(user.canAccessProgressSetting());
					ui.accessProgressMenu.setEnabled(admin);
					ui.accessProgressMenu.setChecked(user.canAccessProgressMenu());
				}
				
				// Without cashier access, all cashier sub-rights are cleared and locked and the
				// discount is forced to 0.
				if(!user.canAccessCashier()){
					ui.accessTakingOrder.setChecked(false);
					ui.accessTakingOrder.setEnabled(false);
					ui.accessReopen.setChecked(false);
					ui.accessReopen.setEnabled(false);
					ui.accessCashDrawer.setChecked(false);
					ui.accessCashDrawer.setEnabled(false);
					ui.accessCancelOrder.setChecked(false);
					ui.accessCancelOrder.setEnabled(false);
					ui.accessReport.setChecked(false);
					ui.accessReport.setEnabled(false);
					ui.accessCashierInventory.setChecked(false);
					ui.accessCashierInventory.setEnabled(false);		
					ui.accessCashierMenu.setChecked(false);
					ui.accessCashierMenu.setEnabled(false);
					
					ui.discount.setEnabled(false);
					ui.discount.setText("0");
				}
				else{
					ui.accessTakingOrder.setChecked(user.canCashierAccessTakeOrder());
					ui.accessTakingOrder.setEnabled(admin);
					ui.accessCancelOrder.setChecked(user.canCashierAccessCancelOrder());
					ui.accessCancelOrder.setEnabled(admin);
					ui.accessReopen.setEnabled(admin);
					ui.accessReopen.setChecked(user.canAccessReopen());
					ui.accessCashDrawer.setEnabled(admin);
					ui.accessCashDrawer.setChecked(user.canAccessCashDrawer());
					ui.accessReport.setEnabled(admin);
					ui.accessReport.setChecked(user.canAccessReport());
					ui.accessCashierInventory.setEnabled(admin);
					ui.accessCashierInventory.setChecked(user.canAccessCashierInventory());
					ui.accessCashierMenu.setEnabled(admin);
					ui.accessCashierMenu.setChecked(user.canAccessCashierMenu());
					ui.discount.setEnabled(admin);
					ui.discount.setText(Integer.toString(user.getDiscountAllow()));
				}
				
				ui.accessCashier.setEnabled(admin);
				ui.accessProgress.setEnabled(admin);
				ui.accessAdmin.setEnabled(admin);
			}			
		}



		// Applies to every page, admin or not: only editors can change the identity fields.
		ui.username.setEnabled(admin);
		ui.password.setEnabled(admin);
		ui.userEmail.setEnabled(admin);
		ui.telegram_chat_id.setEnabled(admin);
		
		// The listeners are attached after the initial values are set, so the setChecked calls
		// above do not fire them. Each one acts only when the button carries a tag, from which it
		// reads the page's UserUI.
		ui.accessProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(buttonView.getTag() != null){
					UserUI ui = (UserUI) buttonView.getTag();
					// Turning progress off clears and locks its sub-rights; turning it on unlocks
					// them but leaves them unchecked.
					if(!isChecked){
						ui.accessProgressInventory.setChecked(false);
						ui.accessProgressInventory.setEnabled(false);
						ui.accessProgressSetting.setChecked(false);
						ui.accessProgressSetting.setEnabled(false);
						ui.accessProgressMenu.setChecked(false);
						ui.accessProgressMenu.setEnabled(false);
					}
					else{
						ui.accessProgressInventory.setEnabled(true);
						ui.accessProgressSetting.setEnabled(true);
						ui.accessProgressMenu.setEnabled(true);
					}
					
					enablePrintBill(ui, ui.accessAdmin.isChecked());									
				}				
			}
		});

		ui.accessCashier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buttonView.getTag() != null){
					UserUI ui = (UserUI) buttonView.getTag();
					// Turning cashier off clears and locks the cashier sub-rights and sets the
					// discount to 0; turning it on unlocks them and resets the discount to 100.
					if(!isChecked){
						ui.accessTakingOrder.setChecked(false);
						ui.accessTakingOrder.setEnabled(false);
						ui.accessCancelOrder.setChecked(false);
						ui.accessCancelOrder.setEnabled(false);
						ui.accessCashierInventory.setChecked(false);
						ui.accessCashierInventory.setEnabled(false);	
						ui.accessCashierMenu.setChecked(false);
						ui.accessCashierMenu.setEnabled(false);
						
						ui.accessReopen.setChecked(false);
						ui.accessReopen.setEnabled(false);
						ui.accessCashDrawer.setChecked(false);
						ui.accessCashDrawer.setEnabled(false);
						ui.accessReport.setChecked(false);
						ui.accessReport.setEnabled(false);
						
						ui.discount.setEnabled(false);
						ui.discount.setText("0");
					}
					else{
						ui.accessCancelOrder.setEnabled(true);
						ui.accessTakingOrder.setEnabled(true);
						ui.accessCashierInventory.setEnabled(true);
						ui.accessCashierMenu.setEnabled(true);
						
						ui.accessReopen.setEnabled(true);		
						ui.accessCashDrawer.setEnabled(true);
						ui.accessReport.setEnabled(true);
						
						ui.discount.setEnabled(true);
						ui.discount.setText("100");
					}
					
					enablePrintBill(ui, ui.accessAdmin.isChecked());									
				}
			}
		});

		ui.accessAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(buttonView.getTag() != null){
					UserUI ui = (UserUI) buttonView.getTag();
					// Checking admin forces every right on and locks it, with the discount at 100.
					// Checking accessCashier and accessProgress here also fires their own
					// listeners when their state actually flips, so those enable passes run in
					// between these lines.
					if(isChecked){
						ui.accessCashier.setChecked(true);
						ui.accessCashier.setEnabled(false);
						ui.accessProgress.setChecked(true);
						ui.accessProgress.setEnabled(false);
						ui.accessTakingOrder.setChecked(true);
						ui.accessTakingOrder.setEnabled(false);
						ui.accessCancelOrder.setChecked(true);
						ui.accessCancelOrder.setEnabled(false);
						ui.accessProgressInventory.setChecked(true);
						ui.accessProgressInventory.setEnabled(false);
						ui.accessProgressMenu.setChecked(true);
						ui.accessProgressMenu.setEnabled(false);
						ui.accessProgressSetting.setChecked(true);
						ui.accessProgressSetting.setEnabled(false);
						ui.accessReopen.setChecked(true);
						ui.accessReopen.setEnabled(false);
						ui.accessCashDrawer.setChecked(true);
						ui.accessCashDrawer.setEnabled(false);
						ui.accessReport.setChecked(true);
						ui.accessReport.setEnabled(false);
						ui.accessCashierInventory.setChecked(true);
						ui.accessCashierInventory.setEnabled(false);
						ui.accessCashierMenu.setChecked(true);
						ui.accessCashierMenu.setEnabled(false);
						ui.discount.setText("100");
						ui.discount.setEnabled(false);			
					}
					else{
						// Unchecking admin only unlocks the boxes; every right stays checked until
						// changed by hand.
						ui.accessProgressSetting.setEnabled(true);
						ui.accessTakingOrder.setEnabled(true);
						ui.accessCancelOrder.setEnabled(true);
						ui.accessCashierMenu.setEnabled(true);
						ui.accessProgressInventory.setEnabled(true);
						ui.accessProgressMenu.setEnabled(true);
						ui.accessReopen.setEnabled(true);
						ui.accessCashDrawer.setEnabled(true);
						ui.accessReport.setEnabled(true);
						ui.accessCashierInventory.setEnabled(true);
						ui.accessCashier.setEnabled(true);
						ui.accessProgress.setEnabled(true);
						ui.discount.setEnabled(true);
						
					}
					
					enablePrintBill(ui, ui.accessAdmin.isChecked());									
				}
			}
		});


		// Only the first admin page has no remove button; on other pages, removal is possible only
		// for editors.
		if(!is_first){
			ui.remove.setEnabled(admin);
			ui.remove.setVisibility(View.VISIBLE);			
		}
		else{
			ui.remove.setVisibility(View.GONE);			
		}

		layout.addView(child);
		// The id is the page's position after it is added (the general layout plus two users makes
		// the third user id 4), and setContent below uses it to find the page.
		child.setId(layout.getChildCount());
		
		TabHost.TabSpec tab = host.newTabSpec("User");
		tab.setContent(child.getId());
		// Pages without a name are labelled with the generic new-item string instead of a blank
		// tab.
		if(TextUtils.isEmpty(user.getUserName())){
			tab.setIndicator(activity.getString(R.string.msg_new));
		}
		else{
			tab.setIndicator(user.getUserName());
		}

		host.addTab(tab);
		// Passes the new tab's header view to UserUI; getTabCount minus one is the tab that was
		// just added.
		ui.setTabView(host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount() - 1));
		return child;
	}


	/**
	 * Sets the shared print-bill rule: the box is forced on and locked when the admin box is
	 * checked or either cashier or progress is checked, and becomes editable with its state kept
	 * only when none of them is checked.
	 */
	static void enablePrintBill(UserUI ui, boolean is_admin_checked){
		if(is_admin_checked){
			ui.accessPrintBill.setChecked(true);
			ui.accessPrintBill.setEnabled(false);									
		}
		else{	
			if(!ui.accessProgress.isChecked() && !ui.accessCashier.isChecked()){		
				ui.accessPrintBill.setEnabled(true);									
			}
			else{
				ui.accessPrintBill.setChecked(true);
				ui.accessPrintBill.setEnabled(false);	
			}
		}
	}

	/**
	 * Returns the activity itself for TaskHelper.execute in onCreate.
	 */
	Activity getActivity() {
		return this;
	}

}
