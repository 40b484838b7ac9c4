/*
 * Runs the email-verification step of the setup flow for the signed-in Parse user. It shows the
 * user's email and can open an email app. The user can ask for the verification mail again, and
 * tapping Done re-fetches the user to read the emailVerified flag. If verified, it advances the
 * stored setup step, starts Setup and finishes with RESULT_FINISH_VERIFY. If not verified, it logs
 * the user out and finishes. Either way, the result is copied into the Parse installation as
 * "eVerified".
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.IntentUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class SetupCheckEmail extends Activity {
    /**
     * This result code is set only after a successful verification, so the caller can tell that
     * case apart from a plain close.
     */
    public static final int RESULT_FINISH_VERIFY = 2;
    static final String TAG = "SetupCheckEmail";
    DishManager manager;
    CloudManager cloudManager;
    ProgressDialog dialog;
    TextView txtEmail;
    /**
     * Holds the address read in initViews; onClickSendAgain restores the user's email to this
     * value after the temporary change.
     */
    String email;
    ImageButton btnEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_check_email);
        manager = DishManager.getInstance();
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        btnEmail = (ImageButton) findViewById(R.id.btnEmail);

        // A missing or destroyed DishManager means the cloud manager cannot be reached, so the
        // activity closes before initViews runs.
        if (manager == null || manager.isDestory()) {
            android.widget.Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_restart),
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
        } else {
            initViews();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            android.widget.Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_restart),
                    android.widget.Toast.LENGTH_LONG).show();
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

    private void initViews() {
        // The cloud manager stored here is the one the Done and Send again handlers use later.
        cloudManager = manager.getCloudManager();
        if (cloudManager != null) {
            ParseUser user = cloudManager.getCurrentUser();
            if (user != null) {
                email = user.getEmail();
                txtEmail.setText(user.getEmail());
            }
        } else {
            finish();
        }

    }

    public void onClickEmail(View view) {
        IntentUtils.openEmailApps(this);
    }

    private void showProgress() {
        // The dialog is created once and reused on later taps; it cannot be cancelled, so it stays
        // up until the fetch callback dismisses it.
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.msg_verifying_with_welnetia));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);

            dialog.show();
        } else {
            dialog.show();
        }
    }

    private void dismissProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void onClickDone(View view) {
        ParseUser user = cloudManager.getCurrentUser();
        if (user != null) {
            showProgress();
            // The fetch refreshes the user from the server so that emailVerified reflects a
            // verification made outside the app.
            user.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject fetchedUser, ParseException e) {
                    if (e == null) {
                        boolean isEmailVerified = user
                                .getBoolean("emailVerified");

                        if (isEmailVerified) {
                            // The step is moved to ID_CONFIG_MENU only while setup is not
                            // complete, so a finished setup is not sent back.
                            if (PrefManager.getSetupStep(SetupCheckEmail.this) < Setup.ID_COMPLETE) {
                                PrefManager.setSetupSteps(
                                        SetupCheckEmail.this,
                                        Setup.ID_CONFIG_MENU);
                            }

                            Intent intent = new Intent(SetupCheckEmail.this,
                                    Setup.class);
                            SetupCheckEmail.this.startActivity(intent);
                            SetupCheckEmail.this
                                    .setResult(RESULT_FINISH_VERIFY);
                            SetupCheckEmail.this.finish();
                        } else {
                            Toast.makeText(SetupCheckEmail.this,
                                    R.string.msg_verify_email, Toast.LENGTH_SHORT)
                                    .show();
                            // An unverified user is logged out before the screen closes.
                            ParseUser.logOut();
                            SetupCheckEmail.this.finish();
                        }

                        // This runs in both the verified and the unverified branch. The save
                        // callback is empty, so a failed installation save is not reported.
                        final ParseInstallation installation = ParseInstallation
                                .getCurrentInstallation();
                        if (installation != null) {
                            installation.put("eVerified", isEmailVerified);
                            installation.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException exception) {

                                }
                            });
                        }
                    } else {
                        // On a fetch error the activity stays open with the error message shown,
                        // so Done can be tapped again.
                        Log.e(TAG, "onClickDone", e);
                        Toast.makeText(SetupCheckEmail.this,
                                e.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }

                    // This is reached after every branch of the callback, so the progress dialog
                    // never outlives the fetch.
                    dismissProgress();
                }
            });
        }
    }

    public void onClickSendAgain(View view) {
        ParseUser user = cloudManager.getCurrentUser();
        if (user != null) {
            // Changing the email and restoring it again makes the server resend the verification mail
            user.setEmail("example@example.com");
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "onClickSendAgain", e);
                    }
                    // The email is restored whether or not the first save failed. The second save
                    // has no callback, so its result is not checked.
                    user.setEmail(email);
                    user.saveInBackground();
                }
            });
        }
    }

}
