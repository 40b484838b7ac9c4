/*
 * Runs the account sign-up screen of the setup flow. It either checks a form of personal and
 * business fields or starts a Facebook login, then passes the data to AsyncTaskRegister, which
 * reports back through this activity's notifySuccess and notifyFailure. The setup step stored in
 * PrefManager decides whether the skip button shows, where Back goes and where a successful
 * registration leads. onActivityResult must forward results to the CallbackManager created in
 * onCreate, or the Facebook callback registered there never runs. A separate skip path checks
 * device usage online before offering to continue to menu configuration without an account.
 */
package com.peldetia.android.cafe.v3.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckDeviceUsage;
import com.peldetia.android.cafe.asyncTask.AsyncTaskRegister;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.ErrorDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.PlanHelper;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.Setup;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

import java.util.Arrays;

/**
 * Implements OnCompleteListener so that the activity itself can be handed to AsyncTaskRegister as
 * the completion target for both email and Facebook registration.
 */
public class SetupOnlineRegisterV3 extends Activity implements OnCompleteListener {

    public static final String TAG = SetupOnlineRegisterV3.class.getSimpleName();                 //Class simple name

    /**
     * These views are bound in onCreate only when DishManager.getInstance() returns non-null;
     * otherwise they stay null and onResume sends the user back to Cafe before any click handler
     * can use them.
     */
    EditText editEmail, editName, editPromo, editPassword, editRetryPassword;
    EditText editRestaurantName, editRestaurantUrl, editRestaurantAddress, editRestaurantContact;
    AutoCompleteTextView editRestaurantCountry;
    DishManager manager;
    CloudManager cloudManager;
    Button mButtonLater;
    /**
     * Created once in onCreate and fed every activity result in onActivityResult; it stays null
     * when no manager was available, which is why onActivityResult checks it.
     */
    CallbackManager callbackManager;

    /**
     * Tag of the calling screen, read from the "intentFromKey" extra; onBackPressed compares it
     * with SetupOnlineLoginV3.TAG to decide whether to reopen the login screen.
     */
    private String mIntentFrom;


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

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);

        mIntentFrom = getIntent().getStringExtra("intentFromKey");

        setContentView(R.layout.setup_register_v3);

        manager = DishManager.getInstance();

        // All view binding and callback setup depends on the manager; without it the screen shows
        // the layout but nothing is wired, and onResume handles the restart.
        if (manager != null) {
            // The skip button is hidden once setup is complete or when the user must log in again;
            // the check below hides the same button again at the register-tutorial step.
            if (PrefManager.getSetupStep(this) >= Setup.ID_COMPLETE
                    || PrefManager.getSetupStep(this) == Setup.ID_LOGIN_AGAIN) {
                findViewById(R.id.button_skip).setVisibility(View.GONE);
            }
            cloudManager = manager.getCloudManager();

            editPassword = (EditText)findViewById(R.id.editTextPassword);
            editEmail = (EditText)findViewById(R.id.editTextEmail);
            editName = (EditText)findViewById(R.id.editTextName);
            editPromo = (EditText)findViewById(R.id.editTextPromo);
            editRetryPassword = (EditText)findViewById(R.id.editTextRetryPassword);
            mButtonLater = (Button) findViewById(R.id.button_skip);

            editRestaurantName = (EditText)findViewById(R.id.editTextRestaurantName);
            editRestaurantUrl = (EditText)findViewById(R.id.editTextRestaurantWebsite);
            editRestaurantAddress = (EditText)findViewById(R.id.editTextAddress);
            editRestaurantCountry = (AutoCompleteTextView) findViewById(R.id.editTextCountry);
            editRestaurantContact = (EditText)findViewById(R.id.editTextContact);

            // Country suggestions come from a string-array resource and appear as simple one-line
            // rows while the user types.
            String[] countries = getResources().getStringArray(R.array.list_of_countries);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,countries);
            editRestaurantCountry.setAdapter(adapter);

            callbackManager = CallbackManager.Factory.create();

            // Any edit to the re-entry password field reveals the business-info section, which
            // then stays visible; the null check allows layouts that lack that section.
            editRetryPassword.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    View view = findViewById(R.id.layout_business_info);
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Registered once per activity instance; a successful Facebook login registers with
            // the access token instead of email and password.
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            String promo = editPromo.getText().toString();
                            if (TextUtils.isEmpty(promo)) {
                                promo = "";
                            }

                            AsyncTaskRegister asyncTaskRegister = new AsyncTaskRegister(SetupOnlineRegisterV3.this, cloudManager,
                                    SetupOnlineRegisterV3.this);
                            // Register mode 2 plus the token replace the credentials, so execute
                            // receives only the promo code and an empty string, unlike the
                            // ten-argument email path in onClickRegister.
                            asyncTaskRegister.setRegisterMode(2);
                            asyncTaskRegister.setFacebookAccessToken(loginResult.getAccessToken());
                            asyncTaskRegister.execute(promo, "");
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(SetupOnlineRegisterV3.this, getString(R.string.facebook_login_cancelled), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            // On an authorization error with a live token, logging out makes the
                            // next attempt start a fresh login instead of reusing the rejected
                            // session.
                            if (e instanceof FacebookAuthorizationException) {
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    LoginManager.getInstance().logOut();
                                }
                            }

                            // With an exception message "Denied", the toast reads "Denied. "
                            // followed by the sign-up-again text; without a message it shows only
                            // that text.
                            String msg;
                            if (e.getMessage() != null) {
                                msg = e.getMessage() + ". " + getString(R.string.facebook_msg_sign_up_again);
                            } else {
                                msg = getString(R.string.facebook_msg_sign_up_again);
                            }

                            Toast.makeText(SetupOnlineRegisterV3.this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
            );

            if (PrefManager.getSetupStep(this) == Setup.ID_REGISTER_TUTORIAL) {
                mButtonLater.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwarding is required: the Facebook login reports its outcome through this activity result,
     * and without the call the callback registered in onCreate never runs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Every event uses category "Ref" and action "2Register"; the type names the button, and the
     * value is 1 for sign-up attempts and 0 for the later option.
     */
    private void trackingEvent(String type, long value) {
        AnalyticsManager.trackReferrer(this, "Ref", "2Register", type, value);
    }

    /* Login with facebook */
    public void onClickFacebookSignUp(final View view) {
        // When offline, the dialog's retry calls this method again, which repeats the online
        // check. The tracking event below fires on every call, including offline calls and each
        // retry.
        if (NetworkUtils.isOnline(this)) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        } else {
            AlertUtils.showNoNetworkDialog(SetupOnlineRegisterV3.this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    onClickFacebookSignUp(view);
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {
                }
            });
        }
        trackingEvent("Facebook", 1);
    }

    @Override
    public void onBackPressed() {
        // Opened from the login screen, Back reopens it; at the register-tutorial step it returns
        // to Cafe with CLEAR_TOP. In every case super.onBackPressed then closes this screen.
        if (!TextUtils.isEmpty(mIntentFrom)
                && mIntentFrom.equals(SetupOnlineLoginV3.TAG)) {
            startActivity(new Intent(this, SetupOnlineLoginV3.class));

        } else if (PrefManager.getSetupStep(this) == Setup.ID_REGISTER_TUTORIAL) {
            Intent i = new Intent(this, Cafe.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        }
        super.onBackPressed();
    }

    protected void onResume() {
        super.onResume();

        // A missing or destroyed manager means the app state is gone, so the user sees a restart
        // message and is sent to Cafe while this activity finishes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, Cafe.class));
            finish();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores settings that turn off the network auto start and client mode, enable manual
     * controller detection, set menu version 1, and stop any running network. onClickRegister
     * calls it before validation, so it runs even when the form is then rejected.
     */
    private void switchStandalone() {
        PrefManager.setNetworkAutoStart(this, false);
        PrefManager.setIsClient(this, false);
        PrefManager.setIsManualDetectController(this, true);
        PrefManager.setMenuVer(this, 1);
        if (manager.getConnectionManager() != null) {
            manager.getConnectionManager().stopNetwork();
        }
    }

    public void onClickSkip(final View view) {
        // AsyncTaskCheckDeviceUsage runs first; only its success shows the register-later dialog,
        // and its failure does nothing here.
        if (NetworkUtils.isOnline(this)) {
            new AsyncTaskCheckDeviceUsage(SetupOnlineRegisterV3.this, cloudManager, new OnCompleteListener() {
                @Override
                public void notifySuccess() {

                    ErrorDialogBuilder builder = new ErrorDialogBuilder(SetupOnlineRegisterV3.this);
                    builder
                            .setMessageTitle(R.string.dialog_register_later_title)
                            .setMessageMessage1(R.string.dialog_register_later_mess_1)
                            .setMessageMessage2(getString(R.string.dialog_register_later_mess_2, PlanHelper.getPlanDays()))
                            .setMessageMessage3(R.string.dialog_register_later_mess_3)
                            .setPositiveText(getString(R.string.dialog_register_later_button_positive))
                            .setNegativeText(getString(R.string.dialog_register_later_button_negative))
                            .setMessageCancelableOutside(true)
                            .setNeutralText(null)
                            .addMessageDialogListener(builder.new MessageDialogListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                    // Choosing to register later marks registration as not done in
                                    // the tutorial checklist, moves to SetupConfigMenuV3 and
                                    // finishes this screen.
                                    TutorialCheckListHelper.setCheckRegistry(SetupOnlineRegisterV3.this, false);
                                    Intent intent = new Intent(SetupOnlineRegisterV3.this, SetupConfigMenuV3.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                    ActivityHelper.showDialog(SetupOnlineRegisterV3.this, builder.create());
                    trackingEvent("Later", 0);
                }

                @Override
                public void notifyFailure() {

                }
            }).execute("");
        } else {
            AlertUtils.showNoNetworkDialog(SetupOnlineRegisterV3.this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    onClickSkip(view);
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {
                }
            });
        }
    }


    public void onClickRegister(View v) {
        // Before setup is complete, registering switches the device to standalone settings first.
        if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE) {
            switchStandalone();
        }
        clearAllError();

        String name = editName.getText().toString();
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();
        String rePassword = editRetryPassword.getText().toString();
        String promo = editPromo.getText().toString();

        String restaurantName = editRestaurantName.getText().toString();
        String restaurantContact = editRestaurantContact.getText().toString();
        String restaurantCountry = editRestaurantCountry.getText().toString();
        String restaurantWebsite = editRestaurantUrl.getText().toString();
        String restaurantAddress = editRestaurantAddress.getText().toString();

        if (TextUtils.isEmpty(name)) {
            showToast(getString(R.string.msg_enter_name_address_you));
            editName.setError(getString(R.string.err_empty));
            return;
        }

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(getString(R.string.msg_error_invalid_or_empty_email));
            editEmail.setError(getString(R.string.msg_error_invalid_or_empty_email));
            return;
        }

        if (TextUtils.isEmpty(password) || password.length() < 5) {
            showToast(getString(R.string.msg_error_invalid_password_minimum_length_is_5));
            editPassword
                    .setError(getString(R.string.err_invalid_minimum_length_is_5));
            return;
        }

        if (TextUtils.isEmpty(rePassword)) {
            showToast(getString(R.string.msg_error_invalid_reentry_password));
            editRetryPassword
                    .setError(getString(R.string.err_invalid));
            return;
        }

        // compareTo returns 0 only for identical strings, so the re-entry must match exactly,
        // including letter case.
        if (password.compareTo(rePassword) != 0) {
            showToast(getString(R.string.msg_password_reentry_not_match));
            editRetryPassword
                    .setError(getString(R.string.err_password_not_match));
            return;
        }

        // The address is checked before the restaurant name and country; website and contact are
        // optional and may be empty.
        if (TextUtils.isEmpty(restaurantAddress)) {
            showToast(getString(R.string.msg_error_invalid_or_empty_address));
            editRestaurantAddress.setError(getString(R.string.msg_error_invalid_or_empty_address));
            return;
        }

        if (TextUtils.isEmpty(restaurantName)) {
            showToast(getString(R.string.msg_error_invalid_or_empty_restaurant_name));
            editRestaurantName.setError(getString(R.string.msg_error_invalid_or_empty_restaurant_name));
            return;
        }

        if (TextUtils.isEmpty(restaurantCountry)) {
            showToast(getString(R.string.msg_error_invalid_or_empty_country));
            editRestaurantCountry.setError(getString(R.string.msg_error_invalid_or_empty_country));
            return;
        }

        if (TextUtils.isEmpty(promo)) {
            promo = "";
        }

        // AsyncTaskRegister receives its parameters by position: email, password, name, promo, an
        // empty string, restaurant name, website, contact, address, country.
        if (NetworkUtils.isOnline(SetupOnlineRegisterV3.this)) {
            AsyncTaskRegister asyncTaskRegister = new AsyncTaskRegister(SetupOnlineRegisterV3.this, cloudManager,
                    this);
            asyncTaskRegister.execute(email, password, name, promo, "", restaurantName
                    , restaurantWebsite, restaurantContact, restaurantAddress, restaurantCountry);
        } else {
            AlertUtils.showNoNetworkDialog(SetupOnlineRegisterV3.this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    // A retry re-reads every field and validates again; passing null is harmless
                    // because the view parameter is never read.
                    onClickRegister(null);
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {
                }
            });
        }
        // Reached only after validation passes, so the event is tracked once per valid submission
        // whether or not the device is online.
        trackingEvent("WelneTia", 1);
    }

    /**
     * Marks registration done in the tutorial checklist. The step moves to ID_CONFIG_MENU only
     * when setup is unfinished and not at the register-tutorial step, so a device already at
     * ID_COMPLETE keeps its step.
     */
    @Override
    public void notifySuccess() {
        TutorialCheckListHelper.setCheckRegistry(SetupOnlineRegisterV3.this, true);
        if (PrefManager.getSetupStep(this) < Setup.ID_COMPLETE
                && PrefManager.getSetupStep(this) != Setup.ID_REGISTER_TUTORIAL) {
            PrefManager.setSetupSteps(this, Setup.ID_CONFIG_MENU);
        }

        // On a non-client device whose current user has not verified the email, the registered
        // dialog is shown and navigation waits for it to close; the return stops the code below
        // from navigating a second time.
        if (!PrefManager.isClient() && manager != null && manager.getCloudManager() != null) {
            ParseUser user = manager.getCloudManager().getCurrentUser();
            if (user != null && !user.getBoolean("emailVerified")) {
                AlertUtils.showRegisteredDialog(SetupOnlineRegisterV3.this, user.getEmail())
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (PrefManager.getSetupStep(SetupOnlineRegisterV3.this) == Setup.ID_REGISTER_TUTORIAL) {
                                    Intent i = new Intent(SetupOnlineRegisterV3.this, Cafe.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);

                                } else {
                                    Intent intent = new Intent(SetupOnlineRegisterV3.this, Setup.class);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        });
                return;
            }
        }
        // Same routing as the dialog's dismiss handler: tutorial users go back to Cafe with
        // CLEAR_TOP, and everyone else continues to the Setup screen.
        if (PrefManager.getSetupStep(this) == Setup.ID_REGISTER_TUTORIAL) {
            Intent i = new Intent(SetupOnlineRegisterV3.this, Cafe.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } else {
            Intent intent = new Intent(SetupOnlineRegisterV3.this, Setup.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Failure needs no handling here, and the user stays on the form to try again.
     */
    @Override
    public void notifyFailure() {

    }


    /**
     * Clears errors left on these five fields by an earlier attempt, so only the field that fails
     * this time is marked.
     */
    private void clearAllError() {
        editEmail.setError(null);
        editName.setError(null);
        editPassword.setError(null);
        editRetryPassword.setError(null);
        editRestaurantAddress.setError(null);
    }


}
