/*
 * Runs the cloud-account sign-in screen of setup, by email and password or by Facebook, using
 * AsyncTaskLogin, which reports back through notifySuccess and notifyFailure. onCreate wires the
 * click handlers and the Facebook callback, and onResume then fetches the CloudManager and the two
 * input fields, so a login can only start after the first onResume. A successful login moves the
 * stored setup step forward and then shows a success dialog or, for result codes of 30 and above,
 * offers a plan transfer: confirm, enter a code, then AsyncTransferPlan. Every completed path ends
 * in success(), which opens Setup and closes this screen, while failures only show error dialogs.
 */
package com.peldetia.android.cafe.v3.setup;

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
import android.widget.TextView;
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
import com.peldetia.android.cafe.updateApp.util.SystemUtils;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

import java.util.Arrays;

/**
 * Implements OnCompleteListenerWithValue so that each AsyncTaskLogin built here with this activity
 * as its listener can call notifySuccess or notifyFailure on it.
 */
@SuppressWarnings("deprecation")
public class SetupOnlineLoginV3 extends Activity implements
OnCompleteListenerWithValue {
	public static final String TAG = "SetupOnlineLoginV3";
	/**
	 * Created in init; onActivityResult must forward results to it, or the Facebook callback
	 * registered in init never fires.
	 */
	CallbackManager callbackManager;
	/**
	 * Stays null until onResume first assigns it, and that happens only when the app is not in
	 * client mode; the login tasks receive whatever value it holds.
	 */
	CloudManager cloudManager;
	DishManager manager;
	private EditText editEmail;
	private EditText editPassword;
	private TextView mTextViewForgotPassword;
	private TextView mTextViewRegister;

	@Override
	protected void onStart() {
		super.onStart();
		DishManager.logEvent(TAG);
		AnalyticsManager.reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.reportActivityStop(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is locked here, before the layout is set.
		DishManager.lockScreenOrientation(this);

		setContentView(R.layout.login_v3);
		mTextViewForgotPassword = (TextView) findViewById(R.id.text_view_forgot_password);
		mTextViewRegister = (TextView) findViewById(R.id.text_view_register);
		// init attaches listeners to the two text views, so they must already be found.
		init();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the Facebook login activity's result to the SDK, which then calls onSuccess,
		// onCancel or onError on the callback from init.
		if(callbackManager != null) {
		    callbackManager.onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Kept in a field so sendEmailByCode can later ask the same task to send its follow-up emails
	 * after the dialogs close.
	 */
	AsyncTaskLogin loginTask;

	private void init() {
		manager = DishManager.getInstance();
		mTextViewForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemUtils.launchBrowser("https://admin.cafe-app.example/forgot-password", SetupOnlineLoginV3.this, true);
				trackingControlEvent("Forgot Password");
			}
		});

		mTextViewRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetupOnlineLoginV3.this, SetupOnlineRegisterV3.class);
				// The "intentFromKey" extra is added for every setup step except ID_LOGIN_AGAIN;
				// this screen then finishes, so pressing back in the register screen does not
				// return here.
				if(PrefManager.getSetupStep(SetupOnlineLoginV3.this) != Setup.ID_LOGIN_AGAIN) {
					intent.putExtra("intentFromKey", TAG);
				}

				startActivity(intent);
				finish();
				trackingControlEvent("Register");
			}
		});

		callbackManager = CallbackManager.Factory.create();

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
				// Facebook mode still passes the email and password field texts, which may be
				// empty; the access token from the result is passed separately.
				loginTask = new AsyncTaskLogin(SetupOnlineLoginV3.this, cloudManager, SetupOnlineLoginV3.this);
				// 2 = Facebook login mode
				loginTask.setLoginMode(2);
				loginTask.setFacebookAccessToken(loginResult.getAccessToken());
				loginTask.execute(editEmail.getText().toString(),
						editPassword.getText().toString());
            }

            @Override
            public void onCancel() {
				Toast.makeText(SetupOnlineLoginV3.this, getString(R.string.facebook_login_cancelled), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
				// After an authorization error with a token still cached, the SDK is logged out so
				// the next attempt starts without that token.
				if (exception instanceof FacebookAuthorizationException) {
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
					}
				}
				// With a message such as "Timeout" the toast reads "Timeout. " plus the
				// login-again text; with no message it shows only the login-again text.
				String message;
				if(exception.getMessage() != null){
					message = exception.getMessage() + ". " + getString(R.string.facebook_msg_login_again);
				} else {
					message = getString(R.string.facebook_msg_login_again);
				}
				Toast.makeText(SetupOnlineLoginV3.this, message, Toast.LENGTH_LONG).show();
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Without a live DishManager the screen cannot work, so it asks for a restart and closes,
		// and skips the rest of onResume.
		if (manager == null || manager.isDestory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Client mode may not use cloud login: the dialog cannot be dismissed by back or outside
		// taps, so OK, which finishes the activity, is the only way out.
		if (PrefManager.isClient()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_not_allowed_cloud_login);
			builder.setMessage(R.string.msg_not_allowed_cloud_login);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();

		}else {


			// The null check makes this block run once; the input fields are looked up only here,
			// so onClickLogin relies on a non-client onResume having run.
			if (cloudManager == null) {
				cloudManager = manager.getCloudManager();
				editPassword = (EditText) findViewById(R.id.editTextPassword);
				editEmail = (EditText) findViewById(R.id.editTextEmail);
			}
		}
	}

	/**
	 * Returns quietly when no authenticated user exists; otherwise it asks whether to switch
	 * accounts, where yes logs the current user out and stays here, and no skips login through
	 * onClickSkip.
	 */
	private void checkIsUserLogin() {
		ParseUser user = cloudManager.getCurrentUser();
		if (user == null || !user.isAuthenticated()) {
			return;
		}

		AlreadyLoginDialogBuilder builder = new AlreadyLoginDialogBuilder(this);
		builder.setMessageMessage2(getString(R.string.new_dialog_already_login_message_2, user.getEmail()))
				.setPositiveText(getString(R.string.button_yes))
				.setNegativeText(getString(R.string.button_no)).setNeutralText(null)
				.addMessageDialogListener(builder.new MessageDialogListener() {
					@Override
					public void onPositiveClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						cloudManager.logout();
						return;
					}

					@Override
					public void onNegativeClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						onClickSkip(null);
						return;
					}
				}).create().show();
	}

	/**
	 * Unless setup is already complete, the stored step is set to ID_CONFIG_MODE before closing;
	 * the view argument is not read, so null is accepted.
	 */
	public void onClickSkip(View v) {
		if(PrefManager.getSetupStep(this) != Setup.ID_COMPLETE) {
			PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MODE);
		}
		finish();
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * When offline, retry calls this method again, so the check repeats until a connection exists
	 * or the user cancels; the click is tracked on every call, online or not.
	 */
	public void onClickFacebookLogin(View v) {
		if(NetworkUtils.isOnline(this)) {
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
		} else {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					onClickFacebookLogin(v);
				}
				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			});
		}
		trackingControlEvent("Facebook");
	}

	private void trackingControlEvent(String value) {
		AnalyticsManager.trackReferrer(this, "Ref", "2Control", value);
	}

	private void trackingLoginEvent(String value) {
		AnalyticsManager.trackReferrer(this, "Ref", "2Login", value);
	}

	public void onClickLogin(View v) {
		String email = editEmail.getText().toString();
		String password = editPassword.getText().toString();
		// Clears errors left by an earlier attempt so that only the field failing now is marked.
		if(editEmail != null){
			editEmail.setError(null);
		}
		if(editPassword != null){
			editPassword.setError(null);
		}
		if (TextUtils.isEmpty(email)|| !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showToast(getString(R.string.msg_error_invalid_or_empty_email));
			editEmail.setError(getString(R.string.err_invalid_or_empty));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showToast(getString(R.string.msg_error_invalid_password));
			editPassword.setError(getString(R.string.err_invalid_or_empty));
			return;
		}
		if(NetworkUtils.isOnline(this)) {
			loginTask = new AsyncTaskLogin(this, cloudManager, this);
			loginTask.execute(editEmail.getText().toString(), editPassword.getText().toString());
		}
		else {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					// Retry passes null, which is fine because the view argument is not used.
					onClickLogin(null);
				}
				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
				}
			});
		}

		// Tracked only after validation passes, whether the task started or the offline dialog
		// appeared.
		trackingControlEvent("CafeApp");
	}

	/**
	 * Sends the plan-transfer email for the code that just succeeded; it runs right after the
	 * success dialog is shown, without waiting for it to close.
	 */
	private void sendEmailTransferPlan(String transferCode) {
		new AsyncTaskSendEmail(this, DishManager.getInstance())
				.setPlanTransferCode(transferCode)
				.setMode(1)
				.execute(11);
	}

	/**
	 * Result codes other than 35 and 34 send no email, and nothing is sent if no login task has
	 * been created.
	 */
	private void sendEmailByCode(int loginCode) {
		// 35 = login on a new device, 34 = re-login after delinking
		if (loginCode == 35) {
			if (loginTask != null) {
				loginTask.sendEmailLoginNewDevice();
			}
		} else if (loginCode == 34) {
			if (loginTask != null) {
				loginTask.sendEmailReLoginSuccessful();
			}
		}
	}

	/**
	 * Every branch opens Setup and finishes this screen; for a user whose "emailVerified" flag is
	 * false, the verification email is resent and navigation waits until the registered dialog is
	 * dismissed.
	 */
	public void success() {
		if (PrefManager.isClient()) {
			startActivity(new Intent(this, Setup.class));
			finish();
			return;
		}
		if (manager == null || manager.getCloudManager() == null) {
			startActivity(new Intent(this, Setup.class));
			finish();
			return;
		}
		ParseUser user = manager.getCloudManager().getCurrentUser();
		// already login and check email is verified.
		if (user != null && !user.getBoolean("emailVerified")) {
			EmailUtils.resendEmail(user);
			AlertUtils.showRegisteredDialog(this,
					user.getUsername()).setOnDismissListener(
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									Intent goLogin = new Intent(
											SetupOnlineLoginV3.this,
											Setup.class);
									startActivity(goLogin);
									finish();
								}
							});
		} else {
			startActivity(new Intent(this, Setup.class));
			finish();
		}
	}

	/**
	 * The title argument is shown as the second message line and messageText2 as the third; both
	 * OK and cancel lead to success().
	 */
	private void showSuccessDialog(String messageTitle, String messageText1,
			String messageText2, final int code) {

		MessageDialogBuilder builder = new MessageDialogBuilder(this);
		builder.setNegativeText(null);
		builder.setMessageTitle(R.string.new_dialog_login_success_title)
				.setMessageMessage1(messageText1)
				.setMessageMessage2(messageTitle)
				.setMessageMessage3(messageText2)

				.setPositiveText(getString(R.string.button_ok)).setNeutralText(null)
				.setMessageCancelable(true)
				.addMessageDialogListener(builder.new MessageDialogListener() {

					@Override
					public void onPositiveClick(DialogInterface dialog,
							int which) {
						success();
					}

					@Override
					public void onNegativeClick(DialogInterface dialog,
							int which) {
						Intent cloudAccount = new Intent(SetupOnlineLoginV3.this,
								CloudAccount.class);
						startActivity(cloudAccount);
						finish();

					}

					@Override
					public void onCancel(DialogInterface dialog) {
						success();
					}
				}).create().show();
	}

	/**
	 * Shows the code-entry dialog with error as its error line, which is null on first entry and
	 * the server message after a failed transfer; it cannot be cancelled, so submit and cancel are
	 * the only exits.
	 */
	private void showTransferPlanDialog(final int code, final String messageTitle,
			final String messageText1, final String messageText2, final String error) {

		TransferPlanBuilder builder = new TransferPlanBuilder(this);
		builder.setErrorMessage(error);
		builder.setCancelable(false);
		builder.setOnClickListener(new TransferPlanBuilder.OnClickListener() {
			@Override
			public void onSubmitClick(DialogInterface dialog, int which, String transferCode) {
				// Submitting carries every original argument along, so a failed attempt can reopen
				// this dialog with the same texts.
				executeTransferPlan(code, messageTitle, messageText1, messageText2, error, transferCode);
			}

			@Override
			public void onCancelClick(DialogInterface dialog, int which) {
				// Declining the transfer still shows the login success dialog and sends the email
				// for this result code.
				showSuccessDialog(messageTitle, messageText1, messageText2, code);
				sendEmailByCode(code);
			}
		});
		builder.show();
	}

	/**
	 * When offline, cancel goes back to code entry and retry calls this method again with the same
	 * code; when online, the transfer runs in AsyncTransferPlan and reports through the listener
	 * below.
	 */
	private void executeTransferPlan(final int code, final String messageTitle,
			final String messageText1, final String messageText2, final String error, final String transferCode) {
		if(!NetworkUtils.isOnline(this)) {
			AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
				@Override
				public void onCancelClick(DialogInterface dialog, int which) {
					showTransferPlanDialog(code, messageTitle, messageText1, messageText2, error);
				}

				@Override
				public void onRetryClick(DialogInterface dialog, int which) {
					executeTransferPlan(code, messageTitle, messageText1, messageText2, error, transferCode);
				}
			}, true, getString(android.R.string.cancel));
			return;
		}

		AsyncTransferPlan transferPlan = new AsyncTransferPlan(this);
		transferPlan.setOnTransferPlanListener(new AsyncTransferPlan.OnTransferPlanListener() {
			@Override
			public void onSuccess() {
				final MessageDialogBuilder builder = new MessageDialogBuilder(SetupOnlineLoginV3.this);
				builder.setMessageTitle(R.string.new_dialog_transfer_plan_success_title)
						.setMessageMessage1(R.string.new_dialog_transfer_plan_success_message_1)
						.setMessageMessage2(R.string.new_dialog_transfer_plan_success_message_2)
						.setMessageMessage3(R.string.new_dialog_transfer_plan_success_message_3)
						.setPositiveText(getString(R.string.button_ok)).setNegativeText(null).setNeutralText(null)
						.setMessageCancelable(false)
						.addMessageDialogListener(builder.new MessageDialogListener() {
							@Override
							public void onPositiveClick(DialogInterface dialog,
								int which) {
								success();
							}
						}).create().show();

				// The transfer email and the tracking event are sent as soon as the dialog
				// appears, independent of the user pressing OK.
				sendEmailTransferPlan(transferCode);
				trackingLoginEvent("Transfer");
			}

			@Override
			public void onFail(String message) {
				// A failure reopens code entry with the failure message as its error, so the user
				// can try another code.
				showTransferPlanDialog(code, messageTitle, messageText1, messageText2, message);
			}
		});
		transferPlan.execute(transferCode);
	}

	/**
	 * Yes opens code entry with no error; no shows the success dialog and sends the email for this
	 * code; the cancel path shows the success dialog but sends no email.
	 */
	private void showTransferPlanConfirmDialog(final int code,
			final String messageTitle, final String messageText1, final String messageText2) {

		final MessageDialogBuilder builder = new MessageDialogBuilder(this);
		builder.setMessageTitle(R.string.new_dialog_transfer_plan_confirm_title)
				.setMessageMessage1(R.string.new_dialog_transfer_plan_confirm_message_1)
				.setMessageMessage2(R.string.new_dialog_transfer_plan_confirm_message_2)
				.setMessageMessage3(R.string.new_dialog_transfer_plan_confirm_message_3)
				.setPositiveText(getString(R.string.button_yes))
				.setNegativeText(getString(R.string.button_no)).setNeutralText(null)
				.setMessageCancelable(false)
				.addMessageDialogListener(builder.new MessageDialogListener() {
					@Override
					public void onPositiveClick(DialogInterface dialog,
							int which) {
						showTransferPlanDialog(code, messageTitle, messageText1, messageText2, null);
					}

					@Override
					public void onNegativeClick(DialogInterface dialog,
							int which) {
						showSuccessDialog(messageTitle, messageText1, messageText2, code);
						sendEmailByCode(code);
					}

					@Override
					public void onCancel(DialogInterface dialog) {
						showSuccessDialog(messageTitle, messageText1, messageText2, code);
					}
				}).create().show();
	}

	/**
	 * The step is updated before any dialog: ID_LOGIN_AGAIN becomes ID_COMPLETE, any other step
	 * below ID_COMPLETE becomes ID_CONFIG_MENU, and higher steps stay as they are. A non-null
	 * result is read as {code, text1, text2, text3}; for example code 35 leads to the transfer
	 * offer and code 5 to the plain success dialog, and a null result goes straight to success().
	 */
	@Override
	public void notifySuccess(Object objValue) {
		// set step to next when login success
		if (PrefManager.getSetupStep(this) == Setup.ID_LOGIN_AGAIN) {
			PrefManager.setSetupSteps(this, Setup.ID_COMPLETE);
		}else if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE) {
			PrefManager.setSetupSteps(this,
					Setup.ID_CONFIG_MENU);
		}
		if (objValue != null) {
			Object[] oResult = (Object[]) objValue;
			int resultCode = (Integer) oResult[0];

			String messageText1 = (String) oResult[1];
			String messageText2 = (String) oResult[2];
			String messageText3 = (String) oResult[3];
			if (resultCode >= 30) {
				// text2 is passed in the title position, which showSuccessDialog then shows as the
				// second message line.
				showTransferPlanConfirmDialog(resultCode, messageText2, messageText1, messageText3);
			} else {
				showSuccessDialog(messageText2, messageText1, messageText3, resultCode);
			}

		} else {
			success();
		}
	}

	/**
	 * A null result shows nothing. Otherwise the same {code, text1, text2, text3} array is read:
	 * code 0 shows text2 and text3 with OK, code 2 clears both fields and offers the pricing page,
	 * and any other code shows only text2.
	 */
	@Override
	public void notifyFailure(Object objValue) {
		if (objValue != null) {
			Object[] oResult = (Object[]) objValue;
			int resultCode = (Integer) oResult[0];
			String messageText1 = (String) oResult[1];
			String messageText2 = (String) oResult[2];
			String messageText3 = (String) oResult[3];

			if (resultCode == 0) {
				String okText = getString(R.string.button_ok);

				ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
						this);

				errorDialogBuilder
						.setMessageTitle(R.string.error_login)
						.setMessageMessage1(R.string.new_dialog_login_error_message_1)
						.setMessageMessage2(messageText2)
						.setMessageMessage3(messageText3)
						.setPositiveText(okText).setNegativeText(null).setNeutralText(null)
						.setMessageCancelable(true)
						.addMessageDialogListener(errorDialogBuilder.new MessageDialogListener() {

							@Override
							public void onPositiveClick(DialogInterface dialog,
									int which) {

							}
						}).create().show();
			} else if (resultCode == 2) {
				this.editEmail.setText("");
				this.editPassword.setText("");
				String cancelText = getString(android.R.string.cancel);
				String premiumPlan = getString(R.string.new_dialog_button_premium_plan);
				ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
						this);

				errorDialogBuilder
						.setMessageTitle(R.string.error_login)
						.setMessageMessage1(R.string.new_dialog_login_error_message_1)
						.setMessageMessage2(messageText2)
						.setMessageMessage3(messageText3)
						.setPositiveText(premiumPlan)
						.setNegativeText(cancelText)
						.setNeutralText(null)
						.setMessageCancelable(true)
						.addMessageDialogListener(errorDialogBuilder.new MessageDialogListener() {

							@Override
							public void onPositiveClick(DialogInterface dialog,
									int which) {
								// If no app can open the link, startActivity throws; the exception
								// is ignored so the dialog simply closes. FLAG_ACTIVITY_NEW_TASK
								// opens the browser in its own task.
								try {
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://www.cafe-app.example/pricing"));
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} catch (Exception exception) {
								}
							}

						}).create().show();
			} else {
				String okText = getString(R.string.button_ok);

				ErrorDialogBuilder errorDialogBuilder = new ErrorDialogBuilder(
						this);

				errorDialogBuilder
						.setMessageTitle(R.string.error_login)
						.setMessageMessage1(R.string.new_dialog_login_error_message_1)
						.setMessageMessage2(messageText2)
						.setMessageCancelable(true).setPositiveText(okText).setNegativeText(null).setNeutralText(null)
						.addMessageDialogListener(errorDialogBuilder.new MessageDialogListener() {

							@Override
							public void onPositiveClick(DialogInterface dialog,
									int which) {
							}
						}).create().show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// if setup is not yet done
		if (PrefManager.getSetupStep(this) < Setup.ID_FINISH_TUTORIAL
				// and the user has not registered yet
				&& PrefManager.getSetupStep(this) != Setup.ID_LOGIN_AGAIN) {
			// go back to the operation mode choice
			startActivity(new Intent(this, OperationModeV3.class));
		}
		// In every case super then finishes this screen, so setup returns to OperationModeV3 only
		// when that activity was started above.
		super.onBackPressed();
	}
}
