/*
 * Shows the payment types as an editable row of tabs. onCreate reads the tax and rounding
 * preferences into flags and decides whether this device may edit. It then starts a task whose
 * completion adds one tab per stored PaymentSetting. Each tab's content view carries a
 * PaymentTypeInfo tag, and checking and saving both walk the tab content frame's children to reach
 * those tags. A successful save rebuilds the shared PaymentSetting list in tab order and persists
 * it. Back press goes through the same save when this device may edit, so leaving runs the check.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TabHost;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.MovePaymentType;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class PaymentType extends SetupActivityAbstract  {
	/**
	 * Controls whether the save menu and the arrange screen are offered; onCreate replaces this
	 * default.
	 */
	public boolean admin = true;
	private DishManager manager =null;

	static final String NOTI_ID_UPGRADE_PLAN = "Upgrade Plan for multi payment";
	static String TAG = "SetupPaymentType";

	/**
	 * Computed once in onCreate and read through isRounding and the isHasTax methods; they stay
	 * null when no DishManager instance exists.
	 */
	Boolean rounding = null;
	Boolean beforeTax= null;
	Boolean tax1= null;
	Boolean tax2= null;
	/**
	 * Static, so it is shared by every instance of this screen; setupNotification initializes it
	 * again against the current activity each time tabs load.
	 */
	static TopNotiDrawer noti;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PrefManager.getEnableDarkMode(this)) {
			setTheme(android.R.style.Theme_Holo);
		}
		DishManager.lockScreenOrientation(this);

		manager = DishManager.getInstance();

		setContentView(R.layout.setup_payment_type_v2);
		if (manager!=null){
			// Rounding counts as on for any positive rounding value.
			if (PrefManager.getCurrencyRounding(this) > 0){
				rounding=Boolean.valueOf(true);
			}else{
				rounding=Boolean.valueOf(false);
			}
			// A tax counts as set only with both a non-empty name and a non-zero percentage, so a
			// named tax at 0% gives false.
			if (TextUtils.isEmpty(PrefManager.getTaxBeforeName(this))||PrefManager.getTaxBeforePercentage(this)==(double)0){
				beforeTax=Boolean.valueOf(false);
			}else{
				beforeTax=Boolean.valueOf(true);
			}
			if (TextUtils.isEmpty(PrefManager.getTax1Name(this))||PrefManager.getTax1Percentage(this)==(double)0){
				tax1=Boolean.valueOf(false);
			}else{
				tax1=Boolean.valueOf(true);
			}
			if (TextUtils.isEmpty(PrefManager.getTax2Name(this))||PrefManager.getTax2Percentage(this)==(double)0){
				tax2=Boolean.valueOf(false);
			}else{
				tax2=Boolean.valueOf(true);
			}

			// Only a device that is not a client and does not sync payment from the master cloud
			// can edit, and then only if the user is an admin; everyone else gets a read-only
			// screen.
			if (!PrefManager.isClient()&&!PrefManager.isMasterCloudSync(this,"payment",true))
				admin = manager.isUserAdmin(); 
			else
				admin = false;//only master device can have changes

			host = (TabHost)findViewById(R.id.tabHost);
			host.setup();
			scroll = (HorizontalScrollView) findViewById(R.id.scroll_tabs);


			// The task does no background work; it shows a progress dialog while onPostExecute
			// builds the tabs on the UI thread.
			TaskHelper.execute(getActivity(), new UpdateAsyncTask(), new Integer[]{0});
		}
	}

	TabHost host;

	HorizontalScrollView scroll;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (isAdmin())
			getMenuInflater().inflate(R.menu.action_setup_payment, menu);
		else{
			// Non-admins get no menu, and the layout's save button is hidden as well.
			View btn = findViewById(R.id.buttonSave);
			if (btn!=null)
				btn.setVisibility(View.GONE);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles the item first; only items it does not consume reach the switch.
		if (super.onOptionsItemSelected(item))
			return true;
		switch (item.getItemId()) {
		case R.id.action_save:

			onClickSaveOnly(null);
			return true;
		case R.id.action_arrage:

			onClickSaveArrange(null);
			return true;
		case R.id.action_add:
			onClickAdd(null);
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

		if (manager==null||manager.isDestory()){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		manager.resumeCustomerDisplay(this);

	}




	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);

	}

	public void onClickCancel(View btn){
		finish();
	}
	/**
	 * Check messages from every tab are joined into one string; any text blocks the save and is
	 * shown as a single toast.
	 */
	public void onClickSaveOnly(View btn){
		StringBuilder message=new StringBuilder();

		message.append(checkPaymentType());

		if (message.length()>0){

			showToast(message.toString());	
		}else{
			savePaymentType();
			showToast(getString(R.string.msg_has_been_saved));
			PrefManager.setMenuCloudVer(this);
		}

	}
	/**
	 * Same as save-only, but closes the screen after a successful save; onBackPressed routes here.
	 */
	public void onClickSave(View btn){
		StringBuilder message=new StringBuilder();

		message.append(checkPaymentType());

		if (message.length()>0){

			showToast(message.toString());	
		}else{
			savePaymentType();
			showToast(getString(R.string.msg_has_been_saved));
			PrefManager.setMenuCloudVer(this);
			finish();
		}

	}
	public void onClickSaveArrange(View btn){

		StringBuilder message=new StringBuilder();

		message.append(checkPaymentType());

		if (message.length()>0){

			showToast(message.toString());	
		}else{
			savePaymentType();
			showToast(getString(R.string.msg_has_been_saved));
			PrefManager.setMenuCloudVer(this);
			// The arrange screen is started before this activity finishes, so it opens on the list
			// just saved; for non-admins nothing is started and the screen simply closes.
			onClickArrange(null);
			finish();	
		}

	}
	public void onClickArrange(View btn){
		if (isAdmin()){
			Intent i=new Intent(this,MovePaymentType.class);
			startActivity(i);
		}
	}
	public void onClickAdd(View btn){
		FrameLayout frame = host.getTabContentView();
		View tabContent = getLayoutInflater().inflate(R.layout.setup_payment_detail_v2, null);
		// Each content view gets a unique id from the counter so the TabSpec can refer to it
		// through setContent(int); ids start at 1 and only grow.
		tabContent.setId(id++);
		frame.addView(tabContent);

		PaymentTypeInfo info;
		TabHost.TabSpec tab1 = host.newTabSpec("Payment");
		tab1.setContent(tabContent.getId());
		tab1.setIndicator(getString(R.string.msg_loading));
		// A new tab starts from an empty PaymentSetting and is never the cash entry.
		info=new PaymentTypeInfo(this,tab1, frame, tabContent, new PaymentSetting(),false);
		host.addTab(tab1);
		// The tab just added is the last one in the widget, so count minus one selects its
		// indicator view.
		info.setTabView(host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount()-1));
		host.setCurrentTab(host.getTabWidget().getTabCount()-1);

		// The scroll is posted so it runs after the new tab has been laid out and is included in
		// the scroll width.
		scroll.post(new Runnable() { 
			public void run() { 
				scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);        
			} 
		}); 


	}
	int id =1;


	public void onClickClearOrder(View v){


	}
	private void loadPaymentType() {
		boolean isCash=true;
		// Only the first setting in stored order is treated as cash; for a list A, B, C only A
		// gets true.
		for (PaymentSetting p:PaymentSetting.getPaymentList()){
			addPaymentTypeView(p, isCash);
			isCash=false;
		}
		setupNotification();	
	}
	private StringBuilder checkPaymentType(){
		StringBuilder message=new StringBuilder();
		// Only children tagged with a PaymentTypeInfo take part, and tabs marked deleted are still
		// checked here.
		FrameLayout list = host.getTabContentView();
		View v;
		for (int i=0;i<list.getChildCount();i++){
			v=list.getChildAt(i);
			if (v!=null&&v.getTag()!=null&&v.getTag() instanceof PaymentTypeInfo){
				PaymentTypeInfo notTrueAny = (PaymentTypeInfo)v.getTag();
				message.append(notTrueAny.check());

			}

		}
		return message;
	}
	private void savePaymentType(){
		// The shared list is cleared and refilled in place, so its new order is the tab order and
		// deleted tabs drop out; if every tab is deleted, an empty list is saved.
		List<PaymentSetting> list = PaymentSetting.getPaymentList();
		list.clear();
		FrameLayout tabContent = host.getTabContentView();
		View v;
		for (int i=0;i<tabContent.getChildCount();i++){
			v=tabContent.getChildAt(i);
			if (v!=null&&v.getTag()!=null&&v.getTag() instanceof PaymentTypeInfo){
				PaymentTypeInfo o = (PaymentTypeInfo) v.getTag();
				if (!o.isDeleted())
					list.add(o.getSave());
			}
		}
		PaymentSetting.save(this);

	}


	/*
	 * return true when currency rounding > 0
	 */
	public boolean isRounding(){
		return rounding;
	}
	/*
	 * return true when a tax before discount is set
	 */
	public boolean isHasTaxBeforeDiscount(){
		return beforeTax;
	}

	public boolean isHasTax1(){
		return tax1;
	}
	public boolean isHasTax2(){
		return tax2;
	}
	private void addPaymentTypeView(PaymentSetting p, boolean isCash){


		// Works like onClickAdd but neither selects the new tab nor scrolls; used when loading the
		// stored settings.
		FrameLayout frame = host.getTabContentView();
		View tabContent = getLayoutInflater().inflate(R.layout.setup_payment_detail_v2, null);
		tabContent.setId(id++);
		frame.addView(tabContent);


		PaymentTypeInfo info;
		TabHost.TabSpec tab1 = host.newTabSpec("Payment");
		tab1.setContent(tabContent.getId());
		tab1.setIndicator(getString(R.string.msg_loading));
		info=new PaymentTypeInfo(this,tab1, frame,tabContent, p,isCash);
		host.addTab(tab1);
		info.setTabView(host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount()-1));

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {


		// Handle Touch Events.

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			View v = getCurrentFocus();

			if (v instanceof EditText) {

				Rect outR = new Rect();

				v.getGlobalVisibleRect(outR);


				// Both the raw coordinates and the global visible rect are in screen coordinates,
				// so they can be compared directly.
				if (!outR.contains((int)ev.getRawX(), (int) ev.getRawY())) {
					v.clearFocus();

					//Hide keyboard

					if (v != null && v.getWindowToken() != null) {

						InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					}

				}

			}

		}

		return super.dispatchTouchEvent(ev);

	}

	@Override
	public void onBackPressed() {
		// If the check fails, the toast is shown and the activity stays open instead of closing.
		// A read-only screen simply closes without saving.
		if (isAdmin())
			onClickSave(null);
		else
			super.onBackPressed();
	}

	@Override
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean isAdmin() {
		return admin;
	}


	void setupNotification(){
		if(noti==null)
			noti=new TopNotiDrawer();
		noti.initialize(this);

		// A plan value of 0 puts an upgrade prompt naming the current plan in slot 1; any other
		// value gives slot 1 null texts and the flag true.
		if (MyPlan.getPlanMultiPayment(getApplicationContext())==0){

			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, 
					(String)getString(R.string.noti_button_upgrade), 
					(String)getString(R.string.noti_text_multi_payment,MyPlan.getPlanName(this)),
					false,
					new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// The upgrade button hands this activity to the manager UI's renew
							// flow.
							manager.getUI().onClickRenew(PaymentType.this);
						}
					} 

					);
		}else{
			noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, 
					null, 
					null,
					true,
					null 
					);

		}

		// Slots 2 to 5 always get null content and the flag true, the same values slot 1 gets when
		// multi payment is allowed.
		noti.setupNoti(2, 
				null, 
				null, 
				null,
				true,
				null 
				);

		noti.setupNoti(3, 
				null, 
				null, 
				null,
				true,
				null 
				);

		noti.setupNoti(4, 
				null, 
				null, 
				null,
				true,
				null 
				);

		noti.setupNoti(5, 
				null, 
				null, 
				null,
				true,
				null 
				);

	}
	Activity getActivity(){
		return this;
	}
	/**
	 * Exists only to drive the loading dialog around loadPaymentType; it carries no parameters or
	 * results.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		Dialog dialog;
		int selection=0;
		public UpdateAsyncTask(){

		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user cannot interact until the tabs are
			// built.
			dialog = ProgressDialog.show(PaymentType.this, null, getString(R.string.msg_loading), false, false); 
			dialog.show();

			super.onPreExecute();


		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		@Override
		protected void onPostExecute(String result) {	
			// Tabs are built here on the UI thread before the dialog is dismissed.
			loadPaymentType();
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Integer... params) {

			return null;
		}

	}
}
