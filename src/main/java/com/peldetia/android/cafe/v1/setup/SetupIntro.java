/*
 * Shows the setup welcome screen, whose next button starts Setup and whose exit button resets the
 * app. When launched with the boolean extra "reset" set to true, it first asks whether to wipe all
 * data, offering yes, backup and no. Yes runs ResetAsyncTask in the background. Backup picks a
 * folder through the storage access framework on Android 11 and later, where onActivityResult then
 * starts DataBackupByDayUriAsyncTask with the chosen URI; on older versions it hands off to
 * ImportExportActivity's export.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.setting.PrefManager;

public class SetupIntro extends Activity{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_intro);
		
		if( getIntent()!=null && getIntent().getBooleanExtra("reset", false)){
			ask();
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupIntro");

		AnalyticsManager.reportActivityStart(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsManager.reportActivityStop(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	public void onClickNext(View v){
		startActivity(new Intent(this, Setup.class));
		finish();
	}	

	public void onClickExit(View v){
		// With no DishManager instance there is nothing to reset, so the screen just closes.
		if( DishManager.getInstance() != null ){
			DishManager.getInstance().resetApp(this);
		}else{
			finish();
		}
		
	}	
	
	/**
	 * Matches the folder-picker result in onActivityResult to the backup request started from the
	 * reset dialog.
	 */
	static final int BACKUP_REQUEST_CODE = 4;  //!< The request code


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick or any other request code is ignored; the reset dialog is already
		// closed by then, so neither a backup nor a reset happens.
		if (requestCode == BACKUP_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The document selected by the user won't be returned in the intent.
			// Instead, a URI to that document will be contained in the return intent
			// provided to this method as a parameter.  
			// Pull that URI using resultData.getData().  

			if (data != null) {
				Uri uri = data.getData();
				// Make sure you call takePersistableUriPermission() on the URI 
				// from onActivityResult() in your activity.
				getContentResolver().takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				// The persistable grant above keeps access to the chosen folder in later sessions;
				// the task receives the URI as a string.
				TaskHelper.execute(this,new DataBackupByDayUriAsyncTask(this),new String[]{uri.toString()});
			}			

		}
	}
	
	
	/**
	 * Writes an app data backup to the chosen URI off the UI thread and reports the result in a
	 * toast; the background step returns null on success or an error message on failure, and
	 * onPostExecute tells the two apart.
	 */
	class DataBackupByDayUriAsyncTask extends AsyncTask<String, String, String> {
		private ProgressDialog dialog;
		Context context;

		DataBackupByDayUriAsyncTask  (Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getString(R.string.msg_backup_data));
			dialog.setIndeterminate(true);
			// The user cannot dismiss the progress dialog while the backup runs.
			dialog.setCancelable(false);
			dialog.show();


		}

		@Override
		protected String doInBackground(String... params) {
			String uri = null;
			// A null or empty argument list leaves the URI null, and it is passed to FileHelper
			// unchanged.
			if (params != null && params.length > 0) {
				uri = params[0];
			}
			if (FileHelper.exportAppDataUriByDay(context, uri, true)) {
				return null;
			} else {
				return getString(R.string.error_failed_data_backup);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String params) {

			dialog.cancel();

			if (params != null) {
				showToast(params);
			} else {
				// On success the backup is recorded under the name "Local" together with the file
				// name held in FileHelper.backupFilename_.
				PrefManager.setbackupname(getApplicationContext(), "Local");
				PrefManager.setbackupFilename(getApplicationContext(), FileHelper.backupFilename_);

			    showToast(context.getString(R.string.msg_data_backup_sucess));
			}

			super.onPostExecute(params);
		}		
	}

	
	/**
	 * The dialog cannot be cancelled, so one of the three buttons always decides: no keeps the
	 * data and closes the screen, yes resets, and backup behaves differently by API level.
	 */
	private void ask(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_reset_all);
		builder.setMessage(R.string.msg_reset_all);
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				TaskHelper.execute(getActivity(), new ResetAsyncTask(),  new Integer[]{0});
				
			}			
		});	
		builder.setNeutralButton(R.string.button_backup, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// From Android 11 (API 30) a folder is picked with ACTION_OPEN_DOCUMENT_TREE and
				// persistable access; older devices open ImportExportActivity's export screen and
				// this activity finishes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// request to open a new screen to save a backup file
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
							Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
							Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
					// stay alive so the picked folder reaches onActivityResult()
					startActivityForResult(intent, BACKUP_REQUEST_CODE);
					dialog.dismiss();
				}else {
					Intent intent = new Intent(SetupIntro.this, ImportExportActivity.class);
					intent.putExtra("type", "export");
					startActivity(intent);
					dialog.dismiss();
					finish();
				}
			}			
		});		
		builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
				finish();
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show(); 
	}
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();	
	}
	

	/**
	 * Resets DishManager data, then the tutorial checklist, then the app, in that order on a
	 * background thread; a progress dialog that cannot be cancelled covers the work and is
	 * dismissed in onPostExecute if it is still showing.
	 */
	class ResetAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		
		Dialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SetupIntro.this, null, getString(R.string.progress_reset_menu), true, false);
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			DishManager.getInstance().reset(true, true, true);
			
			// Reset Checklist.
			TutorialCheckListHelper.resetDefaultValues(SetupIntro.this);
			DishManager.getInstance().resetApp(SetupIntro.this);
			
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {// on UI thread!
			
			if( dialog!= null && dialog.isShowing()){
				dialog.dismiss();
			}
			
			super.onPostExecute(result);
		}
	}
	public Activity getActivity(){
		return this;
	}
}
