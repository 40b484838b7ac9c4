/*
 * Runs a cloud backup through the given CloudManager off the UI thread and shows a dialog that
 * cannot be closed, whose text is replaced by each progress report. onPreExecute builds that
 * dialog and its Cancel button. doInBackground drives backupExecute and forwards its progress
 * callbacks through publishProgress. onPostExecute chooses an error, re-login or success dialog
 * from the returned ResultSetup, then tells the listener. The cancel flag, set by the Cancel
 * button, stops any result dialog from showing. Every retry, from the error dialog or after
 * re-login, starts a fresh instance with the same manager and listener, because an AsyncTask runs
 * only once.
 */
package com.peldetia.android.cafe.asyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.ErrorDialogBuilder;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.updateApp.util.SystemUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class AsyncTaskBackupCloud extends AsyncTask<java.lang.Integer, String, ResultSetup> {
	Activity activity;
	/**
	 * Set only by the progress dialog's Cancel button. When true, onPostExecute shows no dialogs
	 * but still notifies the listener.
	 */
	boolean cancel = false;
	CloudManager cloudManager;
	OnCompleteListener onCompleteListener;
	/**
	 * When false, a successful backup that has a message shows no success dialog; error and
	 * re-login dialogs still appear. It defaults to true and is not copied to retry instances.
	 */
	boolean completeDialog = true;
	
	public AsyncTaskBackupCloud(Activity activity, CloudManager cloudManager, OnCompleteListener onCompleteListener) {
		super();
		this.activity = activity;
		this.cloudManager = cloudManager;
		this.onCompleteListener = onCompleteListener;
	}
	
	/**
	 * Read only in onPostExecute, so it takes effect if set any time before the task finishes.
	 */
	public void setCompleteDialog(boolean completeDialog) {
		this.completeDialog = completeDialog;
	}

	/**
	 * Created in onPreExecute. AsyncTask runs that before any progress update, so onProgressUpdate
	 * can use it without a null check.
	 */
	private AlertDialog dialog;
	
	@Override
	protected void onPreExecute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.title_cloud));
		builder.setMessage(activity.getString(R.string.dialog_backup_prepare));
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The backup call in doInBackground still returns a result afterwards. The flag
				// makes onPostExecute handle that result silently.
				cloudManager.backupCancel();
				cancel = true;
			}
		});
		// The back key cannot close the dialog; only Cancel or onPostExecute dismisses it.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();
		super.onPreExecute();
	}
	@Override
	protected ResultSetup doInBackground(java.lang.Integer... params) {
		ResultSetup result = null;
		// The Integer parameters are not read; the retry paths in this file pass 0. Each callback
		// below publishes exactly one string.
		result = cloudManager.backupExecute(new OnProgressListener() {
			// Holds the last text step so that count-based updates can show it. For example, after
			// "Uploading" and then (10, 3), the text is formatted from dialog_backup_progress with
			// "Uploading", 10 and 3.
			String progress = "";
			@Override
			public void notifyProgress(String progress) {
				publishProgress(progress);
				this.progress = progress;
			}
			
			@Override
			public void notifyProgress(int max, int current) {
				// Arguments go in the order: last step, max, current. Before any text step
				// arrives, the step is the field's initial value.
				publishProgress(activity.getString(R.string.dialog_backup_progress, progress, max, current));
			}
		});
		return result;
	}
	
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value is shown, which is the one string each publishProgress call sends.
		dialog.setMessage(values[0]);
		super.onProgressUpdate(values);
	}
	@Override
	protected void onPostExecute(ResultSetup setup) {
		// The Cancel button has already dismissed the dialog, so nothing is shown here. The
		// listener below is still called.
		if (cancel)
		{
			// Nothing to do
		}
		else
		{
			ActivityHelper.dismissDialog(dialog);
			// A null or empty message means no dialog at all, whatever the type; only the listener
			// call below runs.
			if(!TextUtils.isEmpty(setup.msg)) {
				// CRITICAL and WARNING show the same error dialog, but only CRITICAL is later
				// reported to the listener as a failure.
				if(setup.type == ResultSetup.Type.CRITICAL || setup.type == ResultSetup.Type.WARNING){
					ErrorDialogBuilder builder = new ErrorDialogBuilder(activity);
					builder.setMessageTitle(R.string.backup_cloud_error_title)
					.setMessageMessage1(R.string.backup_cloud_error_message_1)
					.setMessageMessage2(setup.msg)
					.setMessageMessage3(null)
					.setPositiveText(activity.getString(R.string.button_retry))
					.setNegativeText(activity.getString(R.string.button_cancel))
					.setNeutralText(activity.getString(R.string.button_contact_us))
					.setMessageCancelable(true)
					.setMessageCancelableOutside(true)
					.addMessageDialogListener(builder.new MessageDialogListener() {
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {
							// Uses the same listener, so it is notified once for this attempt
							// (below) and again when the retry finishes.
							TaskHelper.execute(activity, new AsyncTaskBackupCloud(activity, cloudManager, onCompleteListener), 0);
						}
						
						@Override
						public void onNegativeClick(DialogInterface dialog, int which) {
						}
						
						@Override
						public void onNeutralClick(DialogInterface dialog, int which) {
							SystemUtils.launchBrowser("https://www.pos-vendor.example/contact/", activity, true);
						};
					})
					.create();
					// Skipped while the activity is finishing, so no dialog is shown on a window
					// that is going away.
					if(!activity.isFinishing()) builder.show();
				}else if(setup.type == ResultSetup.Type.INVALID_SESSION_TOKEN) {
					// A rejected session token leads to a login prompt, which then re-runs the
					// backup.
					showReverifyDialog();
				}else if(completeDialog){
					MessageDialogBuilder builder = new MessageDialogBuilder(activity);
					builder.setMessageTitle(R.string.backup_cloud_success_title)
					.setMessageMessage1(R.string.backup_cloud_success_message_1)
					.setMessageMessage2(setup.msg)
					.setMessageMessage3(R.string.backup_cloud_success_message_3)
					.setPositiveText(activity.getString(R.string.button_ok))
					.setNegativeText(null)
					.setNeutralText(null)
					.setMessageCancelable(false)
					.addMessageDialogListener(builder.new MessageDialogListener() {
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
					if(!activity.isFinishing()) builder.show();
				}
			}
		}
		
		
		// Runs for every outcome, including cancellation, re-login and the error dialog. Only
		// CRITICAL is a failure, so WARNING, INVALID_SESSION_TOKEN and other types report success.
		if(onCompleteListener != null)
		{
			if( setup.type != ResultSetup.Type.CRITICAL){
				onCompleteListener.notifySuccess();
			}
			else{
				onCompleteListener.notifyFailure();
			}
		}
		super.onPostExecute(setup);
	}
	
	/**
	 * Builds a login form from dialog_relogin. Verify checks the input, logs in with ParseUser,
	 * and then always starts a new backup, whether or not the login succeeded; a failure is only
	 * logged.
	 */
	private void showReverifyDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity); 
        final View view = inflater.inflate(R.layout.dialog_relogin, null); 
        final EditText username = (EditText) view.findViewById(R.id.editUsername);
        final EditText password = (EditText) view.findViewById(R.id.editPassword);
        
        // Makes links in the forgot-password text clickable. Any exception here is ignored so that
        // the dialog still opens.
        try {
            TextView tvForgotPwdLink = (TextView) view.findViewById(R.id.tv_forgot_pwd_link);
            tvForgotPwdLink.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception e) {}
        
        // A known current user fixes the username field to that user's name; otherwise the user
        // types it.
        if(cloudManager.getCurrentUser() != null) {
            username.setText(cloudManager.getCurrentUser().getUsername());
            username.setEnabled(false);
        }else {
            username.setEnabled(true);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(activity.getString(R.string.title_relogin));
        dialogBuilder.setView(view);
        dialogBuilder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                       
                hideSoftKeyboard(password);
            }
        });
        dialogBuilder.setPositiveButton(R.string.button_verify, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                hideSoftKeyboard(password);
                // re-verify the user
                if(NetworkUtils.isOnline(activity)) {
                    String emailValue = username.getText().toString();
                    String pwdValue = password.getText().toString();
                    // The username must be an email address. On bad input a toast appears and no
                    // backup is started; the button press has already closed the login dialog.
                    if(TextUtils.isEmpty(emailValue) || !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()){
                        Toast.makeText(activity, activity.getString(R.string.msg_error_invalid_or_empty_email), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else if(TextUtils.isEmpty(pwdValue)){
                        Toast.makeText(activity, activity.getString(R.string.msg_error_invalid_password), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Cannot be cancelled; the login callback dismisses it.
                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setMessage(activity.getString(R.string.msg_verifying_with_welnetia));
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    ParseUser.logInInBackground(emailValue, pwdValue, new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            try {
                                // Any exception from dismiss is ignored so that the backup below
                                // still starts.
                                progress.dismiss();
                            }catch(Exception ex) {}
                            if(e != null) {
                                DishManager.eventError("UserManager", "Re-verify has error " + e.getMessage());
                            }
                            // Runs after both success and failure; a failure only logs an error
                            // event first.
                            TaskHelper.execute(activity,
                                    new AsyncTaskBackupCloud(activity, cloudManager, onCompleteListener), 0);
                        }
                    });
                }else {
                    AlertUtils.showNoNetworkDialog(activity, new NoNetworkBuilder.AbsClickListener() {
                        @Override
                        public void onRetryClick(DialogInterface dialog, int which) {
                            showReverifyDialog();
                        }
                        @Override
                        public void onCancelClick(DialogInterface dialog, int which) {}
                    });
                }
            }
        });
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    
    /**
     * Hides the keyboard using the field's window token. Any exception, such as a missing input
     * service, is ignored.
     */
    private void hideSoftKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);            
        }catch(Exception e) {}
    }
}
