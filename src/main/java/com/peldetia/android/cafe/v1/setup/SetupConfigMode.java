/*
 * Lets the user choose how this device runs: as client, controller or standalone. Each choice
 * writes its network, client and menu-version preferences. Client and controller then run
 * AsyncTaskSetup with this activity as listener, while standalone stops any running network and
 * succeeds at once. Success goes through notifySuccess to onClickNext, which records step 30 and
 * relaunches Setup; a failed setup task leaves the screen open for another choice.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSetup;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

public class SetupConfigMode extends Activity implements OnCompleteListener{

	public static final int ID = 20;
	
	DishManager manager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_mode);
		// A launch whose action contains the configuration-change action is closed at once;
		// finish() does not return, so the layout and manager are still set up.
		if( getIntent()!=null && getIntent().getAction() != null && getIntent().getAction().contains(Intent.ACTION_CONFIGURATION_CHANGED)){
			finish();
		}
		manager = DishManager.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_setup_mode, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupConfigMode");
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without a live DishManager the radio handlers cannot run their setup, so the user is
		// asked to restart and the screen closes.
		if( manager ==null || manager.isDestory() ){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
		}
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

    public void onClickRestore(View v){
    	Intent intent = new Intent(this,ImportExportActivity.class);
    	// Opened without asking for a result, so finishing a restore does not move this screen
    	// forward.
    	intent.putExtra("type", "restore");
    	startActivity(intent);
	}
	
	public void onClickPrev(View v){
		PrefManager.setSetupSteps(this, Setup.ID_INTRO);
		startActivity(new Intent(this, Setup.class));
		finish();
	}
	public void onClickNext(View v){
		PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MENU);
		startActivity(new Intent(this, Setup.class));
		finish();
	}	
	public void onClick(View v){
		switch( v.getId()){
		// Client: menu version 0 and no controller address are passed, and the setup task is told
		// the device is a client.
		case R.id.radioClient:
        	PrefManager.setNetworkAutoStart(this, true);
        	PrefManager.setIsClient(this, true);
        	PrefManager.setIsManualDetectController(this, true);
			PrefManager.setMenuVer( this, 0);
			TaskHelper.execute(getActivity(), new AsyncTaskSetup(this, manager, true,null, this),new Boolean[]{false});
        	break;
		// Controller: menu version 1, and the stored controller address is passed to the setup
		// task.
		case R.id.radioController:
			PrefManager.setNetworkAutoStart(this, true);
			PrefManager.setIsClient(this, false);
			PrefManager.setIsManualDetectController(this, true);
			PrefManager.setMenuVer( this, 1);
			TaskHelper.execute(getActivity(), new AsyncTaskSetup(this, manager, false,PrefManager.getControllerAddress(this), this),new Boolean[]{false});
       	 	
			break;
		// Standalone needs no setup task: network auto-start is off, any running network is
		// stopped and the step advances directly.
		case R.id.radioStandalone:
			PrefManager.setNetworkAutoStart(this, false);
			PrefManager.setIsClient(this, false);
			PrefManager.setIsManualDetectController(this, true);
			PrefManager.setMenuVer( this, 1);
        	 // close network just in case;
        	if(this.manager.getConnectionManager() != null){
				this.manager.getConnectionManager().stopNetwork();
			}
        	notifySuccess();
			break;
		}
	}


	@Override
	public void notifySuccess() {
		onClickNext(null);
	}


	@Override
	public void notifyFailure() {
		
	}
	
	Activity getActivity(){
		return this;
	}
	
}
