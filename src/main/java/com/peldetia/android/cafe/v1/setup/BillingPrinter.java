/*
 * Hosts the billing and receipt printer setup screen: it sets the theme and layout, reads whether
 * the user is admin, and loads the settings section behind a progress dialog. Save and back both
 * run the section's check() first, then its save(). onResume() closes the screen when the shared
 * DishManager is gone.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.setting.PrefManager;

public class BillingPrinter extends SetupActivityAbstract{

	static String TAG = "SetutBillingPrinter";
    
	/**
	 * Created only when DishManager.getInstance() is non-null; otherwise it stays null and
	 * onResume() finishes the activity.
	 */
	BillingPrinterInfo pInfo;
	
	/**
	 * Stays true until onCreate() reads the real value from DishManager.
	 */
	public boolean admin = true; 

	private DishManager manager = null;

	/**
	 * doInBackground does no work; the task only makes pInfo.load() run in onPostExecute on the UI
	 * thread, after a non-cancelable progress dialog has been shown, and then dismisses it.
	 */
	class UpdateAsyncTask extends AsyncTask<Integer, Integer, String> {

		Dialog 	dialog;
		int selection = 0;

		public UpdateAsyncTask() {
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BillingPrinter.this , null, getString(R.string.msg_loading)
					, false, false );
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			pInfo.load();
			dialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Integer... params) {
			return null;
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the inflated views pick it up.
		if(PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
		
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_billing_printer);	
		manager = DishManager.getInstance();
		if(manager!=null){
			admin = manager.isUserAdmin();
			 pInfo = new BillingPrinterInfo(this);
			 TaskHelper.execute(this, new UpdateAsyncTask(),new Integer[]{0});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.action_setup_billing, menu);

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    int id = item.getItemId();

	    if (id == R.id.action_save) {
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
		
		// Either a missing or a destroyed manager shows the restart message and closes the screen
		// before the customer display is resumed.
		if (manager == null||manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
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

	public void onClickCancel(View view){
		finish();
	}
	
	/**
	 * A non-empty check() result is shown as a toast and nothing is saved; otherwise the settings
	 * are saved and the screen stays open.
	 */
	public void onClickSaveOnly(View view){
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(pInfo.check());
		
		if(builder.length()>0){
			showToast(builder.toString());
			return ;
		}

		pInfo.save();

		showToast(getString(R.string.msg_has_been_saved));
	}

	
	/**
	 * Same as onClickSaveOnly() but also closes the screen after a successful save; on a failed
	 * check it stays open.
	 */
	public void onClickSave(View view){
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(pInfo.check());
		
		if(builder.length()>0){
			showToast(builder.toString());
			return ;
		}
		
		pInfo.save();
		showToast(getString(R.string.msg_has_been_saved));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back always tries to save, so the screen closes only if check() passes.
		onClickSave(null);
	}

	@Override
	public void showToast(String msg) {
		
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the flag read in onCreate(), or true if the manager was unavailable.
	 */
	@Override
	public boolean isAdmin(){
		return admin;
	}

	
}
