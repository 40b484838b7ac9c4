/*
 * Runs the menu step of device setup: the user builds a menu, downloads one, syncs it from another
 * device or restores a backup. Once DishManager lists at least one dish, the screen records the
 * next setup step and finishes. Import and sync run as async tasks with this activity as their
 * completion listener, so notifySuccess leads into menuUpdated, just as a successful restore
 * result does. onResume re-checks state every time the screen returns: client mode without a live
 * connection handler forces a full reset, and an existing menu moves straight on through
 * onClickNext.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskImport;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSyncMenu;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.AlreadyLoginDialogBuilder;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

public class SetupConfigMenu extends Activity implements OnCompleteListener, PermissionsDispatcher.IPermissionChecker {
	
	/**
	 * Request code for the restore screen; onActivityResult acts only on this code together with
	 * RESULT_OK.
	 */
	public static final int IMPORT_MENU = 20;

	/**
	 * Copied into the referrer preferences by menuUpdated; nothing in this class assigns them, so
	 * unless set from outside both stay 0.
	 */
	public int mTutorialId;   
    public int mSampleMenuAction;
	
	DishManager manager;
	private TextView mTextViewReset;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_menu);
		
		this.getWindow().addFlags(
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The click handlers use this instance without a null check; onResume closes the screen
		// when it is null or destroyed.
		manager = DishManager.getInstance();
		
		if( manager!= null){
			mTextViewReset = (TextView)findViewById(R.id.text_view_reset);
        	// Hide it if it's new setup. Otherwise never mind.
            mTextViewReset.setVisibility(View.GONE);
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupConfigMenu");
		AnalyticsManager.reportActivityStart(this);
	}
	

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    private boolean checkIsUserLogin(){
    	final CloudManager cloudManager = manager.getCloudManager();
		if(cloudManager!= null){
			final ParseUser currentUser =cloudManager.getCurrentUser();
			if(currentUser!= null && currentUser.isAuthenticated()){
				final AlreadyLoginDialogBuilder builder = new AlreadyLoginDialogBuilder(this);
				builder.setMessageMessage2(getString(R.string.new_dialog_already_login_message_2,
						currentUser.getEmail()))
						.setPositiveText(getString(R.string.button_yes)).setNegativeText(getString(R.string.button_no))
						.setNeutralText(null)
						.addMessageDialogListener(builder.new MessageDialogListener(){

							@Override
							public void onPositiveClick(
									DialogInterface dialog, int which) {
								dialog.dismiss();
								cloudManager.logout();
								// Reset UUID
				            	PrefManager.resetUUID(SetupConfigMenu.this.getApplication(), null);
								if( PrefManager.getSetupStep(SetupConfigMenu.this) < Setup.ID_COMPLETE){
				            		PrefManager.setSetupSteps(SetupConfigMenu.this, Setup.ID_REGISTER);
				            	}
								SetupConfigMenu.this.finish();
							}

							@Override
							public void onNegativeClick(
									DialogInterface dialog, int which) {
								dialog.dismiss();
							}
							
						})
						.create().show();
				
				return true;
			}
		}
		return false;
	
    	
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Without a live DishManager nothing on this screen can work, so the user is told to
		// restart and the screen closes.
		if( manager == null || manager.isDestory() ){
			
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			
		}else {
			// Client Mode
			if( PrefManager.isClient() ){
				// hide 1.Create menu button
				findViewById(R.id.layout_create_menu).setVisibility(View.GONE);
				
				// A client must have a connection handler; if it is missing, setup state is wiped
				// and the flow restarts from Setup instead of going on.
				if(manager.getConnectionManager()==null || manager.getConnectionManager().getHandler() == null) {
					AlertUtils.showToast(this, R.string.error_previous_setup_required_restart);
	        		onClickReset(null);
	        		return;
				}
			}
			// Standalone Mode
			else{
				// Hide 2.SYnc Button
				findViewById(R.id.layout_sync).setVisibility(View.GONE);
			}
			// If menu is ready, move on to next to activate this device
			if(manager!=null && 
					manager.listDish()!= null &&
					!manager.listDish().isEmpty()){
				// If dishes already exist, for example when returning from BrowseEditDish, the
				// screen finishes at once; the lines below still run before the activity goes
				// away.
				onClickNext(null);
			}
		
			manager.resumeCustomerDisplay(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_setup_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the restore item is handled and consumed here; every other item goes to the
    	// framework.
    	switch (item.getItemId()) {
    	case R.id.action_restore: 
    		onClickRestore(null);
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	
    	return true;
    }
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	
	private PermissionsDispatcher permissionsDispatcher;
	/**
	 * Created lazily and reused, so the permission check and its result callback share one
	 * dispatcher, both working on the camera permission set.
	 */
	private PermissionsDispatcher createPermissionDispatcher(){
		if( permissionsDispatcher == null ){
			permissionsDispatcher = new PermissionsDispatcher(this);
		}
		return permissionsDispatcher;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		createPermissionDispatcher().onRequestPermissionsResult(SetupConfigMenu.this, requestCode, grantResults, PermissionsDispatcher.PERMISSIONS_CAMERA);
		
	}
	@Override
	public void askPermissions() {
		createPermissionDispatcher().showPermissionsCheck(SetupConfigMenu.this, PermissionsDispatcher.PERMISSIONS_CAMERA);
	}
	
	public void onClickCreateMenu(View v){
		startActivity(new Intent(this, BrowseEditDish.class));
	}
	
	public void onClickDownload(View v){
		// The import reports to this activity, so a successful download reaches notifySuccess and
		// then menuUpdated; notifyFailure does nothing, which leaves the user on this screen.
		TaskHelper.execute(getActivity(), new AsyncTaskImport(this,this),new Integer[]{0});
	}			
	public void onClickPrev(View v){
		PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MODE);
		startActivity(new Intent(this, Setup.class));
		finish();
	}	
	public void onClickNext(View v){
		
		// Make sure there is at least one dish to make yourself available
		if( manager.listDish().isEmpty() ){
			AlertUtils.showDialogMsg(this, R.string.title_no_menu, R.string.msg_no_menu);
			return;
		}
		
		// Clients record step 50 and all other devices step 41; finishing returns to whichever
		// screen started this one.
		if( PrefManager.isClient() ){
			
			PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
		}else{
			// Back from Menu Import >> ConfigGeneric
        	PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);
		}
		finish();
	}
	
	public void onClickReset(View v){
		// In client mode the device value is read before resetPrefManager and written back after
		// it, so it carries across the reset; a null or empty value is not written back.
		String device = null;
		if (PrefManager.isClient()) {
			device = PrefManager.getDevice();
		}
		manager.resetPrefManager();
		if (!TextUtils.isEmpty(device)) {
			PrefManager.setDevice(this, device);
		}
		startActivity(new Intent(SetupConfigMenu.this, Setup.class));
		finish();
	}
	
	public void onClickSync(View v){
		// Uses the same completion path as onClickDownload, so a successful sync ends in
		// menuUpdated.
		TaskHelper.execute(this.getActivity(),new AsyncTaskSyncMenu(this,manager,this, /*check minimal automatically*/false), new String[]{""});
	}
	
	public void onClickRestore(View v){ 
    	Intent intent = new Intent(this,ImportExportActivity.class);
    	intent.putExtra("type", "import");
    	// Started for a result, so a completed import (RESULT_OK under IMPORT_MENU) triggers
    	// menuUpdated; any other result is ignored.
    	startActivityForResult(intent, IMPORT_MENU); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
		case IMPORT_MENU:
			if (resultCode == RESULT_OK)
			{
				menuUpdated();
			}
		}
	}

	@Override
	public void notifySuccess(){
		menuUpdated();
	}
	
	public void notifyFailure(){
		
	}

	/**
	 * Shared ending for every menu source: it stores the referrer values, records the same steps
	 * as onClickNext (50 for clients, 41 otherwise) and then calls
	 * AlertUtils.resetAfterMenuUpdate. Unlike onClickNext, it neither checks for dishes nor
	 * finishes the activity itself.
	 */
	void menuUpdated()
	{
		PreferencesHelper.setReferrerTutorialId(this, mTutorialId);
		PreferencesHelper.setReferrerSampleMenuAction(this, mSampleMenuAction);
		
		if( PrefManager.isClient() ){
			PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
			//at Client Mode>> Back from Menu Import >> all other setups are done
		}else{
			// Back from Menu Import >> ConfigGeneric
        	PrefManager.setSetupSteps(this, Setup.ID_COMPLETE_SETUP);
		}
		AlertUtils.resetAfterMenuUpdate(this);
	}

	
	Activity getActivity(){
		return this;
	}
	
	
}
