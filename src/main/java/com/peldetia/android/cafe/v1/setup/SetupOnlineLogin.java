/*
 * Runs the cloud-login step of setup. The user's email and password are checked here, then an
 * AsyncTaskLogin runs with this activity as its completion listener. Its outcome arrives in
 * notifySuccess or notifyFailure: a success result array picks either a plan-transfer dialog chain
 * or a success dialog, and both end in success(), which may resend a verification email before
 * opening Setup. The fields are bound in onResume, so onClickLogin depends on onResume having
 * completed that binding first.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskLogin;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSendEmail;
import com.peldetia.android.cafe.asyncTask.AsyncTransferPlan;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.AlreadyLoginDialogBuilder;
import com.peldetia.android.cafe.helper.EmailUtils;
import com.peldetia.android.cafe.helper.ErrorDialogBuilder;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.TransferPlanBuilder;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

public class SetupOnlineLogin extends Activity implements OnCompleteListenerWithValue{
	/**
	 * Set in onCreate; onResume closes the activity when it is null or reports isDestory, so later
	 * handlers can use it without a null check.
	 */
	DishManager manager = null;
	EditText editEmail, editPassword;
	/**
	 * Also acts as the run-once flag for the binding block in onResume: while it is null,
	 * editEmail and editPassword are still null too.
	 */
	CloudManager cloudManager = null;
	/**
	 * Holds the most recent login task so sendEmailByCode can ask it to send follow-up emails
	 * after the user answers the transfer dialogs; null until the first login attempt.
	 */
	AsyncTaskLogin asyncTaskLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked before the layout is inflated.
		DishManager.lockScreenOrientation(this);
		setContentView(R.layout.setup_user);

		manager = DishManager.getInstance();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent("SetupLogin");
		AnalyticsManager.reportActivityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so an activity that comes back after the manager is gone shows
		// a restart message and closes instead of calling into it.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// Client installs get a non-cancelable dialog whose only button finishes the activity; the
		// return skips field binding, so the login form is never usable in that mode.
		if (PrefManager.isClient()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_not_allowed_cloud_login);
			builder.setMessage(R.string.msg_not_allowed_cloud_login);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
			return;
		}
		// Binding happens once; after it cloudManager is non-null and later resumes skip the
		// lookup.
		if(cloudManager == null)
		{
			cloudManager = manager.getCloudManager();
			editPassword = (EditText) findViewById(R.id.editTextPassword);
			editEmail = (EditText) findViewById(R.id.editTextEmail);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}
	
	
	
	/**
	 * If the cloud manager has an authenticated current user, asks whether to switch accounts: yes
	 * logs that user out so the form can be used, no acts exactly like the skip button.
	 */
	private void checkIsUserLogin() {
		ParseUser user = cloudManager.getCurrentUser();
		if (user != null && user.isAuthenticated()) {
			AlreadyLoginDialogBuilder builder = new AlreadyLoginDialogBuilder(this);
			builder.setMessageMessage2(getString(R.string.new_dialog_already_login_message_2, user.getEmail()))
			.setPositiveText(getString(R.string.button_yes))
			.setNegativeText(getString(R.string.button_no))
			.setNeutralText(null)
			.addMessageDialogListener(builder.new MessageDialogListener() {
				@Override
				public void onPositiveClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cloudManager.logout();
				}

				@Override
				public void onNegativeClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onClickSkip(null);
				}

			})
			.create().show();
			
		}
	}
	
	/**
	 * Moves setup to config mode unless setup is already complete, so skipping from a finished
	 * setup does not rewind progress; the activity finishes either way.
	 */
	public void onClickSkip(View v)
	{
		if (PrefManager.getSetupStep(this) != Setup.ID_COMPLETE) {
			PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MODE);
		}
		finish();
	}
	
	private void showToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Validation runs email first, so an empty password is reported only once the email passes;
	 * each failure shows a toast and marks the field, then stops before any network work.
	 */
	public void onClickLogin(View v)
	{
		String email = editEmail.getText().toString();
		String pw = editPassword.getText().toString();
		boolean emailValid = true;

		// isEmpty short-circuits before the matcher, so an empty field gets the same error as a
		// malformed address.
		if (TextUtils.isEmpty(email) 
				|| Patterns.EMAIL_ADDRESS.matcher(email).matches() == false) {
			emailValid = false;
		}

		if (!emailValid) {
			showToast(getString(R.string.msg_error_invalid_or_empty_email));
			editEmail.setError(getString(R.string.err_invalid_or_empty));
			return;
		}

		if (TextUtils.isEmpty(pw)) {
			showToast(getString(R.string.msg_error_invalid_password));
			editPassword.setError(getString(R.string.err_invalid_or_empty));
			return;
		}

		// When offline, retry calls onClickLogin again with a null view, which re-reads and
		// re-validates the fields; cancel does nothing and leaves the form open.
		if(NetworkUtils.isOnline(this)){
			// This activity is passed both as context and as the listener, which is how the
			// results reach notifySuccess and notifyFailure.
			asyncTaskLogin=new AsyncTaskLogin(this, cloudManager, this);
			asyncTaskLogin.execute(editEmail.getText().toString(),editPassword.getText().toString());
		}else{
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					onClickLogin(null);
				}
				
				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			});
		}
	}
	
	/**
	 * Registration replaces this screen rather than stacking on it.
	 */
	public void onClickRegister(View v)
	{
		startActivity(new Intent(SetupOnlineLogin.this, SetupOnlineRegister.class));
		finish();
	}
	
	/**
	 * Sends an email carrying the transfer code once a plan transfer succeeds; the task is built
	 * from DishManager.getInstance() rather than the manager field.
	 */
	private void sendEmailTransferPlan(String transferCode) {
		AsyncTaskSendEmail task = new AsyncTaskSendEmail(SetupOnlineLogin.this, DishManager.getInstance());
		task.setPlanTransferCode(transferCode)
		.setMode(1)
		.execute(11);
	}
	
	/**
	 * Only codes 2 and 3 send an email, each through the last login task; any other code, or no
	 * task yet, sends nothing.
	 */
	private void sendEmailByCode(int code) {
		if (code == 2) {
			if (asyncTaskLogin != null) {
				asyncTaskLogin.sendEmailLoginNewDevice();
			}
		} else if (code == 3) {
			if (asyncTaskLogin != null) {
				asyncTaskLogin.sendEmailReLoginSuccessful();
			}
		}
	}
	
	/**
	 * For a non-client install whose current user has "emailVerified" unset or false, resends the
	 * verification email and opens Setup only when the registered dialog is dismissed; every other
	 * case opens Setup at once. Both paths finish this activity.
	 */
	public void success()
	{
		if (!PrefManager.isClient() && manager != null && manager.getCloudManager() != null) {
			ParseUser user = manager.getCloudManager().getCurrentUser();
			if (user != null) {
				Boolean verified = user.getBoolean("emailVerified");
				if (verified == null || verified == false) {
					EmailUtils.resendEmail(user);
					AlertUtils.showRegisteredDialog(this, user.getUsername())
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							Intent intent = new Intent(SetupOnlineLogin.this, Setup.class);
							startActivity(intent);
							finish();
						}
					});
					// Returning here keeps the immediate navigation below from running while the
					// registered dialog is still showing.
					return;
				}
			}
		}
		startActivity(new Intent(SetupOnlineLogin.this, Setup.class));
		finish();
	}
	
	/**
	 * Code 4 adds a negative button that opens CloudAccount; any other code, for example 1, shows
	 * only OK. OK and cancel both continue through success().
	 */
	private void showSuccessDialog(String info, String message1, String message3, int code) {
		MessageDialogBuilder builder = new MessageDialogBuilder(this);
		if (code == 4) {
			builder.setNegativeText("Plan & Billing");
		} else {
			builder.setNegativeText(null);
		}
		builder.setMessageTitle(R.string.new_dialog_login_success_title)
		.setMessageMessage1(message1)
		.setMessageMessage2(info)
		.setMessageMessage3(message3)
		.setPositiveText(getString(R.string.button_ok))
		.setNeutralText(null)
		.setMessageCancelable(true)
		.addMessageDialogListener(builder.new MessageDialogListener() {

			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				success();
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(SetupOnlineLogin.this, CloudAccount.class);
				startActivity(intent);
				finish();
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				success();
			}
		})
		.create().show();
	}
	
	/**
	 * Submit runs AsyncTransferPlan; a failure reopens this same dialog with the error text and
	 * the original arguments, so the user can retry until it succeeds or cancel. Cancel falls back
	 * to the success dialog and the code's follow-up email.
	 */
	private void showTransferPlanDialog(final int code, final String info, final String message1, final String message3, String error) {
		TransferPlanBuilder builder = new TransferPlanBuilder(this);
		builder.setErrorMessage(error);
		builder.setCancelable(false);
		builder.setOnClickListener(new TransferPlanBuilder.OnClickListener() {
			
			@Override
			public void onSubmitClick(DialogInterface dialog, int which, final String transferCode) {
				AsyncTransferPlan asyncTransferPlan = new AsyncTransferPlan(SetupOnlineLogin.this);
				asyncTransferPlan.setOnTransferPlanListener(new AsyncTransferPlan.OnTransferPlanListener() {
					
					@Override
					public void onSuccess() {
						MessageDialogBuilder builder = new MessageDialogBuilder(SetupOnlineLogin.this);
						builder.setMessageTitle(R.string.new_dialog_transfer_plan_success_title)
						.setMessageMessage1(R.string.new_dialog_transfer_plan_success_message_1)
						.setMessageMessage2(R.string.new_dialog_transfer_plan_success_message_2)
						.setMessageMessage3(R.string.new_dialog_transfer_plan_success_message_3)
						.setPositiveText(getString(R.string.button_ok))
						.setNegativeText(null)
						.setNeutralText(null)
						.setMessageCancelable(false)
						.addMessageDialogListener(builder.new MessageDialogListener() {
							@Override
							public void onPositiveClick(DialogInterface dialog, int which) {
								success();
							}
						})
						.create().show();
						// The email is sent right after the dialog is shown, without waiting for
						// OK.
						sendEmailTransferPlan(transferCode);
					}
					
					@Override
					public void onFail(String error) {
						showTransferPlanDialog(code, info, message1, message3, error);
					}
				});
				asyncTransferPlan.execute(transferCode);
			}
			
			@Override
			public void onCancelClick(DialogInterface dialog, int which) {
				showSuccessDialog(info, message1, message3, code);
				sendEmailByCode(code);
			}
		});
		builder.show();
	}
	
	/**
	 * Yes opens the transfer dialog with no error; no shows the success dialog and sends the
	 * code's follow-up email; cancel shows the success dialog but sends no email.
	 */
	private void showTransferPlanConfirmDialog(final int code, final String info, final String message1, final String message3) {
		MessageDialogBuilder builder = new MessageDialogBuilder(this);
		builder.setMessageTitle(R.string.new_dialog_transfer_plan_confirm_title)
		.setMessageMessage1(R.string.new_dialog_transfer_plan_confirm_message_1)
		.setMessageMessage2(R.string.new_dialog_transfer_plan_confirm_message_2)
		.setMessageMessage3(R.string.new_dialog_transfer_plan_confirm_message_3)
		.setPositiveText(getString(R.string.button_yes))
		.setNegativeText(getString(R.string.button_no))
		.setNeutralText(null)
		.setMessageCancelable(false)
		.addMessageDialogListener(builder.new MessageDialogListener() {
			
			@Override
			public void onPositiveClick(DialogInterface dialog, int which) {
				showTransferPlanDialog(code, info, message1, message3, null);
			}

			@Override
			public void onNegativeClick(DialogInterface dialog, int which) {
				showSuccessDialog(info, message1, message3, code);
				sendEmailByCode(code);
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				showSuccessDialog(info, message1, message3, code);
			}
		})
		.create().show();

	}

	/**
	 * The setup step moves to config menu only while it is below complete. A non-null value is
	 * read as an Object array of code, message1, info and message3, in that order, so index 2 is
	 * info and index 1 is message1.
	 */
	public void notifySuccess(Object value) {
		if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE) {
			PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MENU);
		}
		if (value != null) {
			Object[] args = (Object[]) value;
			int code = (Integer) args[0];
			String message1 = (String) args[1];
			String info = (String) args[2];
			String message3 = (String) args[3];
			// Example: code 2 goes through the transfer confirmation before the success dialog,
			// code 4 shows the success dialog with the extra button, and a code such as 5 shows
			// nothing and leaves the form open.
			if (code == 2 || code == 3) {
				showTransferPlanConfirmDialog(code, info, message1, message3);
			} else if (code == 1 || code == 4) {
				showSuccessDialog(info, message1, message3, code);	
			}
		} else {
			success();
		}
	}

	/**
	 * value is taken as an error string and matched by exact text or by prefix into three dialogs;
	 * a null value shows nothing.
	 */
	public void notifyFailure(Object value) {
		if (value != null) {
			String errMsg = (String) value;
			// Exact match only; this case shows fixed resource strings instead of the server text.
			if (errMsg.equals("invalid login parameters")) {
				String message2 = getString(R.string.new_dialog_login_error_message_2);
				String message3 = getString(R.string.new_dialog_login_error_message_3);
				String positiveText = getString(R.string.button_ok);
				ErrorDialogBuilder builder = new ErrorDialogBuilder(this);
				builder.setMessageTitle(R.string.error_login)
				.setMessageMessage1(R.string.new_dialog_login_error_message_1)
				.setMessageMessage2(message2)
				.setMessageMessage3(message3)
				.setPositiveText(positiveText)
				.setNegativeText(null)
				.setNeutralText(null)
				.setMessageCancelable(true)
				.addMessageDialogListener(builder.new MessageDialogListener() {
					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
			} else if (errMsg.startsWith("You have exceeded maximum number of")) {
				// The device-limit case clears both fields; its positive button opens a pricing
				// page in a browser, and any exception from starting that activity, such as no app
				// handling it, is swallowed.
				editEmail.setText("");
				editPassword.setText("");
				String message3 = getString(R.string.new_dialog_login_max_device_message_3);
				String negativeText = getString(android.R.string.cancel);
				String positiveText = getString(R.string.new_dialog_button_premium_plan);
				ErrorDialogBuilder builder = new ErrorDialogBuilder(this);
				builder.setMessageTitle(R.string.error_login)
				.setMessageMessage1(R.string.new_dialog_login_error_message_1)
				.setMessageMessage2(errMsg)
				.setMessageMessage3(message3)
				.setPositiveText(positiveText)
				.setNegativeText(negativeText)
				.setNeutralText(null)
				.setMessageCancelable(true)
				.addMessageDialogListener(builder.new MessageDialogListener() {
					
					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/pricing"));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} catch (Exception e) {}
					}
				})
				.create().show();
			} else {
				// Any other message is shown as given, as the dialog's second line.
				ErrorDialogBuilder builder = new ErrorDialogBuilder(this);
				builder.setMessageTitle(R.string.error_login)
				.setMessageMessage1(R.string.new_dialog_login_error_message_1)
				.setMessageMessage2(errMsg)
				.setMessageCancelable(true)
				.setPositiveText(getString(R.string.button_ok))
				.setNegativeText(null)
				.setNeutralText(null)
				.addMessageDialogListener(builder.new MessageDialogListener() {
					@Override
					public void onPositiveClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
			}
		}
	}
}
