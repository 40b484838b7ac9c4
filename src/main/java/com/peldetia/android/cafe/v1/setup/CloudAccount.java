/*
 * Shows the signed-in cloud account of this device: its user, outlet name, plan features, backup
 * progress and the actions that act on the plan (upgrade, transfer, backup, logout, email
 * verification, re-login and the CRM and payment configuration screens). Each resume runs a chain
 * of guards: the manager must be alive, the device must not be a client, the cloud user must be
 * authenticated, and an admin must pass the password dialog. Only then are the views drawn and
 * LoadingAsyncTask started. When that task finishes it redraws everything and then checks the
 * disable, expiry and lock state, email verification, pending re-login and notifications, in that
 * order. The fields upgradeUrl and showDialog carry state between these steps and the click
 * handlers.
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
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.asyncTask.AsyncTaskBackupCloud;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSendEmail;
import com.peldetia.android.cafe.asyncTask.AsyncTransferPlan;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.EmailUtils;
import com.peldetia.android.cafe.helper.ErrorDialogBuilder;
import com.peldetia.android.cafe.helper.InstallationHelper;
import com.peldetia.android.cafe.helper.IntentUtils;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.helper.NetworkUtils;
import com.peldetia.android.cafe.helper.NoNetworkBuilder;
import com.peldetia.android.cafe.helper.TransferPlanBuilder;
import com.peldetia.android.cafe.helper.VerificationLinkBuilder;
import com.peldetia.android.cafe.helper.VerifiedSuccessBuilder;
import com.peldetia.android.cafe.helper.VerifyEmailBuilder;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.setup.SetupOnlineLoginV3;
import com.welnetia.sdk.CRM.Cedele.Pref;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Also acts as the completion listener for the manual cloud backup started from onClickBackup, so
 * a finished backup redraws the plan and backup sections.
 */
public class CloudAccount extends Activity implements OnCompleteListener{
    /**
     * Refreshed from manager on every resume and again after the password check. Most view-drawing
     * methods dereference it without a null check, so they must run only after onResume has passed
     * its guards.
     */
    CloudManager cloudManager;
    DishManager manager;
    /**
     * Static, so a single drawer is shared by every instance of this screen. setupNotification
     * creates it on first use and re-initializes it against the current activity each time.
     */
    static TopNotiDrawer noti;
    /**
     * Written by showPlan from the plan object whenever a user is signed in, and read by
     * onClickUpgrade. It stays null until showPlan has run with a user, and in that case the
     * upgrade button only shows an error toast.
     */
    String upgradeUrl = null;
    /**
     * Holds the last dialog opened by checkDisable or onClickLogout. onPause cancels it so the
     * dialog does not outlive the window. showReverify waits for it to be dismissed before opening
     * the re-login dialog, so the two never stack.
     */
    Dialog showDialog = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Orientation is locked before the layout is inflated, so the screen is never rebuilt by a
        // rotation while its dialogs or async tasks are open.
        DishManager.lockScreenOrientation(this);

        // The theme has to be set before setContentView, because a theme applied after inflation
        // does not restyle views that already exist.
        if (PrefManager.getEnableDarkMode(this)) {
            this.setTheme(android.R.style.Theme_Holo);
        }

        setContentView(R.layout.setup_cloud_v2);

        manager = DishManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The guards run on every resume, not only on the first creation. Coming back to this
        // screen from another activity therefore repeats the login and password checks. A
        // destroyed or missing manager sends the app back to its main activity, because nothing on
        // this screen can work without it.
        if (manager == null || manager.isDestory() || manager.getCloudManager() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();

            startActivity(new Intent(this, Cafe.class));
            finish();
            return;
        }

        manager.resumeCustomerDisplay(this);
        manager.getNoti().clearErrorNotification();

        // Client devices cannot manage the cloud account. The screen closes before any cloud state
        // is read.
        if (PrefManager.isClient()) {
            AlertUtils.showToast(this, R.string.err_only_controller);
            finish();
            return;
        }

        if (manager != null) {
            cloudManager = manager.getCloudManager();

            // checkIsUserLogin has already started the login screen and finished this one when it
            // returns false, so resume only needs to stop here.
            if (checkIsUserLogin() == false) {
                return;
            }

            // An admin password is required before any account detail is drawn. On success the
            // views are filled in from cached state right away, and the cloud refresh then runs in
            // the background.
            manager.getUI().createPasswordDialog(this, true, UserLogin.Level.ADMIN, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    // The cloud manager is read again because the password dialog may complete
                    // after the manager has replaced its cloud manager.
                    cloudManager = manager.getCloudManager();

                    showUser();
                    showPlan();
                    showBackup();

                    // start load update info in asyntask
                    TaskHelper.execute(getActivity(), new LoadingAsyncTask(), 2);
                }

                // Every failure path closes the screen. The only difference is that unsent orders
                // are offered one last backup first, so cancelling the password does not quietly
                // leave orders unsent.
                @Override
                public void notifyFailure() {
                    try {
                        // false asks for the stored count of orders not yet backed up. A zero or
                        // negative count leaves immediately, and anything above zero, for example
                        // 12, produces a message quoting 12 with a Yes/No choice.
                        int totalOrderCount = cloudManager.getBackupOrderCount(false);
                        if (totalOrderCount <= 0) {
                            finish();
                        } else {
                            new AlertDialog.Builder(CloudAccount.this)
                                    .setTitle(R.string.pref_title_online)
                                    .setMessage(getString(R.string.msg_notify_backup_cloud, totalOrderCount))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The backup runs with its own listener so that the
                                            // screen finishes whether the backup succeeds or
                                            // fails, rather than redrawing the views the way the
                                            // activity-level listener would.
                                            TaskHelper.execute(getActivity(), new AsyncTaskBackupCloud(CloudAccount.this, cloudManager, new OnCompleteListener() {

                                                @Override
                                                public void notifySuccess() {
                                                    finish();
                                                }

                                                @Override
                                                public void notifyFailure() {
                                                    finish();
                                                }
                                            }), 0);
                                        }
                                    })
                                    .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    } catch (ParseException e) {
                        // If the pending count cannot be read, the offer to back up is skipped and
                        // the screen simply closes.
                        finish();
                    }
                }
            });
        }
    }

    public void onClickCloudSetting(View v) {
        AlertUtils.showCloudSetting(this);
    }

    /**
     * These CRM and payment handlers all hand their configuration activity to the password dialog,
     * which starts it only after an admin password is accepted. Whether a button is visible at all
     * is decided by the membership code and the option strings in showPlan.
     */
    public void onClickAscentisCRM(View v) {
        Intent intent = new Intent(this, com.CRM.Cedele.activity.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickLighthouseCRM(View v) {
        Intent intent = new Intent(this, com.CRM.lighthouse.activity.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickEberCRM(View v) {
        Intent intent = new Intent(this, com.CRM.eber.activity.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickAdvocadoCRM(View v) {
        Intent intent = new Intent(this, com.CRM.advocado.activity.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickPineappleCRM(View v) {
        Intent intent = new Intent(this, com.CRM.Pineapple.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickGrab(View v) {
        Intent intent = new Intent(this, com.peldetia.android.cafe.payment.Grab.ConfigurationActivity.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    /**
     * Decides which blocking dialog, if any, follows a refresh. A disabled plan shows the disable
     * dialog. A plan that has expired with no allowance shows the renew dialog. Otherwise only the
     * locked-plan dialog can appear. Nothing happens without a cloud manager, a logged-in user or
     * a plan object, and a failed login check has already moved to the login screen.
     */
    private void checkDisable() {
        if ((cloudManager != null) && (checkIsUserLogin())) {
            MyPlan planObject = cloudManager.getPlanObject();
            if (planObject != null) {
                // The disabled check comes before the expiry check, so a plan that is both
                // disabled and expired shows only the disable dialog.
                if (!planObject.getPlanEnable()) {
                    showDialog = AlertUtils.showDisableDialog(this, planObject);
                    return;
                } else if (MyPlan.isPlanExpired(this, 0)) {
                    ErrorDialogBuilder builder = new ErrorDialogBuilder(this);
                    // The positive button re-syncs with the cloud, in case a renewal has already
                    // been paid. The negative button goes to the upgrade flow. If the refreshed
                    // plan is still expired, the next checkDisable shows this dialog again.
                    builder.setMessageTitle(R.string.title_plan_premium_renew)
                            .setMessageMessage1(R.string.msg1_plan_premium_renew)
                            .setMessageMessage2(R.string.msg2_plan_premium_renew_2)
                            .setMessageMessage3(R.string.msg3_plan_premium_renew)
                            .setPositiveText(getString(R.string.button_refresh))
                            .setNegativeText(getString(R.string.button_premium_renew))
                            .setNeutralText(null)
                            .addMessageDialogListener(builder.new MessageDialogListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    TaskHelper.execute(getActivity(), new LoadingAsyncTask(), 2);
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    onClickUpgrade(null);
                                }
                            });

                    // The dialog is stored in showDialog before it is shown, so onPause can cancel
                    // it and showReverify can chain its own dialog after it.
                    showDialog = builder.create();
                    // The dialog is still created when the activity is finishing, but it is not
                    // shown then, because showing a dialog on a finishing window fails.
                    if (!isFinishing()) {
                        showDialog.show();
                    }
                } else {
                    // checkPlanLocked shows the locked-plan dialog itself when the plan is locked.
                    // Its return value is not needed here.
                    checkPlanLocked();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The tracked dialog is cancelled and the field cleared, so a resume that finds no
        // blocking condition is not treated as having a dialog to wait on.
        if (showDialog != null) {
            if (showDialog.isShowing()) {
                showDialog.cancel();
            }
            showDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        DishManager.logEvent("SetupCloud");

        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * Syncs with the cloud off the UI thread behind a progress dialog and then re-runs every view
     * and status step. doInBackground returns null on success or the exception's message on
     * failure, and onPostExecute uses that value to decide whether to warn about connectivity.
     */
    class LoadingAsyncTask extends AsyncTask<Integer, Integer, String> {

        private ProgressDialog dialog;
        /**
         * Set by the progress dialog's cancel button. Cancelling only closes the dialog and
         * suppresses the error toast. The background work keeps running, and the views are still
         * redrawn when it ends.
         */
        Boolean isCancel = false;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(CloudAccount.this);
            dialog.setMessage(getString(R.string.msg_checking_with_cloud));
            dialog.setIndeterminate(true);
            // Back presses and outside taps cannot close the dialog, so the explicit cancel button
            // is the only way to dismiss it early.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isCancel = true;
                    dialog.dismiss();
                }
            });
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The plan is refreshed from the cloud only when the first parameter is 2 or more.
            // With no parameters, or a smaller value, only the backup count and the installation
            // record are updated. For example, an input of 1 skips refreshWithCloud.
            boolean reload = params != null && params.length > 0 && params[0] >= 2;
            try {
                // true is passed here, unlike the draw paths, which pass false and read the stored
                // count. A ParseException from this call ends the task with its message before the
                // plan refresh and the installation update run.
                cloudManager.getBackupOrderCount(true);

                if (reload && cloudManager != null && cloudManager.getPlanManager() != null) {
                    cloudManager.getPlanManager().refreshWithCloud();
                }

                InstallationHelper.update(cloudManager);

                return null;
            } catch (ParseException e) {
                return e.getMessage();
            } catch (Exception e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String message) {
            // After a user cancel the progress dialog is already gone, and the connectivity toast
            // is suppressed as well.
            if (!isCancel) {
                ActivityHelper.dismissDialog(dialog);

                if (message != null) {
                    showToast(getString(R.string.msg_cannot_connect_cloud_check_internet_connection));
                }
            }

            // The views are redrawn even after a failure, so the screen shows whatever state is
            // cached locally.
            showUser();
            showPlan();
            showBackup();

            // checkDisable runs before showReverify because it may set showDialog, and
            // showReverify then waits for that dialog to close before opening the re-login prompt.
            checkDisable();

            verifyEmail();

            showReverify();

            setupNotification();

            super.onPostExecute(message);
        }
    }

    public void onClickMoreControlStation(View v) {
        AlertUtils.showDialogMsg(this, R.string.title_license_note, R.string.msg_license_note);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_setup_cloud, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each menu item goes to the same handler as its on-screen button, with a null view, so the
     * rules for backup, upgrade, transfer and logout are the same from both places.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_backup:
                onClickBackup(null);
                return true;

            case R.id.action_refresh:
                // Refresh passes 2, the same value as the other callers of this task, so a manual
                // refresh also re-reads the plan from the cloud.
                TaskHelper.execute(getActivity(), new LoadingAsyncTask(), 2);
                return true;

            case R.id.action_upgrade:
                onClickUpgrade(null);
                return true;

            case R.id.action_transfer_plan:
                onClickTransferPlan(null);
                return true;

            case R.id.action_logout:
                onClickLogout(null);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills in the header: the user's name, the outlet name, the account icon and the plan message
     * line. The message line shows the plan's own disable message when it has one, otherwise a
     * locked-plan note when the plan is locked, and is hidden in every other case.
     */
    private void showUser() {

        // Dark mode paints the root layout black, to go with the Holo theme chosen in onCreate.
        if (PrefManager.getEnableDarkMode(getApplication())) {

            LinearLayout linearLayout = findViewById(R.id.layoutSetup);
            linearLayout.setBackgroundColor(getResources().getColor(R.color.black));

        }

        TextView emailText = (TextView) findViewById(R.id.textEmail);
        // A missing manager or user only blanks the email field. The plan lookup below still goes
        // through cloudManager.
        if ((cloudManager == null) || (cloudManager.getCurrentUser() == null)) {
            emailText.setText("");
        } else {
            emailText.setText(cloudManager.getCurrentUser().getUsername());
        }

        TextView outletName = (TextView) findViewById(R.id.textOutletName);
        outletName.setText(PrefManager.getOutletName(this));

        ImageView icon = (ImageView) findViewById(R.id.imageAccount);
        MyPlan plan = cloudManager.getPlanObject();

        TextView deviceDisableMessage = (TextView) findViewById(R.id.textDisableMessage);

        // The error icon follows only the plan's enable flag. Expiry has its own icon in showPlan.
        if (!plan.getPlanEnable()) {
            icon.setImageResource(R.drawable.icon_account_error);
        } else {
            icon.setImageResource(R.drawable.icon_account);
        }

        // The disable message is rendered as HTML, and LinkMovementMethod makes any links in it
        // tappable. If rendering throws, the line is still made visible and clickable, keeping
        // whatever text it held before.
        if (TextUtils.isEmpty(plan.getPlanDisableMessage()) == false) {
            try {
                deviceDisableMessage.setText(Html.fromHtml(plan.getPlanDisableMessage()));
                deviceDisableMessage.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
            }
            deviceDisableMessage.setClickable(true);
            deviceDisableMessage.setVisibility(View.VISIBLE);
        } else {
            // The locked text is shown only when there is no disable message. A plan that is both
            // disabled and locked shows the disable text.
            if (isPlanLocked()) {
                deviceDisableMessage.setText(R.string.msg_transfer_plan_locked);
                deviceDisableMessage.setClickable(false);
                deviceDisableMessage.setVisibility(View.VISIBLE);
            } else {
                deviceDisableMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills in every plan section from the plan object and MyPlan's stored values. Each feature
     * gets a checkbox and, where it has limits, a text. The CRM and payment blocks are shown or
     * hidden here, and their saved setup is cleared when the plan no longer includes them. It also
     * records upgradeUrl for onClickUpgrade.
     */
    private void showPlan() {
        TextView planName = (TextView) findViewById(R.id.textPlanName);
        TextView planExpiry = (TextView) findViewById(R.id.textPlanExpiry);
        TextView planDevices = (TextView) findViewById(R.id.textPlanDevices);
        TextView machineId = (TextView) findViewById(R.id.textDeviceId);
        TextView planOption = (TextView) findViewById(R.id.textPlanOption);
        ImageView iconExpiry = (ImageView) findViewById(R.id.imageExpiry);

        LinearLayout layoutPlanOption = (LinearLayout) findViewById(R.id.layoutPlanOption);
        LinearLayout layoutCRMAscentisOption = (LinearLayout) findViewById(R.id.layoutCRMAscentisOption);
        LinearLayout layoutCRMLighthouseOption = (LinearLayout) findViewById(R.id.layoutCRMLighthouseOption);
        LinearLayout layoutCRMEberOption = (LinearLayout) findViewById(R.id.layoutCRMEberOption);
        LinearLayout layoutCRMAdvocadoOption = (LinearLayout) findViewById(R.id.layoutCRMAdvocadoOption);
        LinearLayout layoutCRMGrabOption = (LinearLayout) findViewById(R.id.layoutGrabOption);
        LinearLayout layoutCRMPineappleOption = (LinearLayout) findViewById(R.id.layoutCRMPineappleOption);

        PrefManager.getNewTransaction(this);
        ParseUser user = cloudManager.getCurrentUser();
        Date backupExpiry = null;
        Date planExpiryDate = null;
        String name = null;
        int devices = 0;
        MyPlan plan = cloudManager.getPlanObject();

        // Without a signed-in user the name, expiry, upgrade URL and device count stay at their
        // defaults. The plan then shows as unknown, its expiry as unknown, and the device count of
        // 0 falls into the unlimited branch below.
        if (user != null) {
            // The retry-at value is a date string. new Date(String) throws
            // IllegalArgumentException when it cannot parse it, and the catch then leaves
            // backupExpiry null, which makes the expiry line show the plan expiry instead of a
            // renewal date.
            if (!TextUtils.isEmpty(plan.getPaypalRetryAt())) {
                try {
                    backupExpiry = new Date(plan.getPaypalRetryAt());
                } catch (Exception e) {

                }
            }
            name = plan.getPlanName();
            planExpiryDate = plan.getPlanExpiry();
            // upgradeUrl is written only inside this branch, so it keeps its last value when
            // showPlan runs without a user.
            upgradeUrl = plan.getPlanUpgradeURL(true);
            devices = plan.getPlanDevices();
            user.getInt("transactionTotal");
        }


        if (planOption != null) {

            // Devices whose name starts with "beta" always show the option row with the literal
            // text "beta", whatever option string the plan has.
            String beta = PrefManager.getDeviceName(this);

            if (beta.startsWith("beta")){
                if (layoutPlanOption != null) {
                    layoutPlanOption.setVisibility(View.VISIBLE);

                }
                planOption.setText("beta");
                planOption.setVisibility(View.VISIBLE);

            } else {
                // For every other device the row is shown only when the plan's option string is
                // non-empty, and its text is that string.
                String str = MyPlan.getPlanOption1Others(this);
                if (TextUtils.isEmpty(str) == false) {
                    if (layoutPlanOption != null) {
                        layoutPlanOption.setVisibility(View.VISIBLE);
                    }
                    planOption.setText(str);
                    planOption.setVisibility(View.VISIBLE);
                } else {
                    if (layoutPlanOption != null) {
                        layoutPlanOption.setVisibility(View.GONE);
                    }
                    planOption.setVisibility(View.GONE);
                }
            }
        }

        int membershipCode = 0;
        // Each CRM block is visible for its own membership code or for 100, which shows every
        // block. Any other code hides the block and clears that CRM's setup. For example, code 3
        // shows only the Lighthouse block and clears the setup of the other CRMs.
        membershipCode = MyPlan.getPlanMembership(this);
        if (membershipCode == 2 || membershipCode == 100) {
            layoutCRMAscentisOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMAscentisOption.setVisibility(View.GONE);
            Pref.clearSetup(this);
        }

        if (membershipCode == 3 || membershipCode == 100) {
            layoutCRMLighthouseOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMLighthouseOption.setVisibility(View.GONE);
            com.welnetia.sdk.CRM.Lighthouse.Pref.clearSetup(this);
        }

        if (membershipCode == 4 || membershipCode == 100) {
            layoutCRMEberOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMEberOption.setVisibility(View.GONE);
            com.welnetia.sdk.CRM.Eber.Pref.clearSetup(this);
        }

        if (membershipCode == 5 || membershipCode == 100) {
            layoutCRMAdvocadoOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMAdvocadoOption.setVisibility(View.GONE);
            com.welnetia.sdk.CRM.Advocado.Pref.clearSetup(this);
        }

        // This block accepts two codes of its own, 10 and 11, besides 100.
        if (membershipCode == 10 || membershipCode == 100 || membershipCode == 11) {
            layoutCRMPineappleOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMPineappleOption.setVisibility(View.GONE);
            com.welnetia.sdk.CRM.Pineapple.Pref.clearSetup(this);
        }

        // The payment block depends on the terminal option string, not on the membership code. It
        // is shown when that string contains the given substring, and its setup is cleared
        // otherwise.
        String planListNames = MyPlan.getPlanOption1Terminal(this);
        if (planListNames.contains("grab")) {
            layoutCRMGrabOption.setVisibility(View.VISIBLE);
        } else {
            layoutCRMGrabOption.setVisibility(View.GONE);
            com.welnetia.sdk.payment.grab.Pref.clearSetup(this);
        }

        if (!TextUtils.isEmpty(name)) {
            planName.setText(name);
        } else {
            planName.setText(getString(R.string.text_unknown_plan));
        }

        // A plan that has not expired and has a parsed retry date shows the next automatic renewal
        // date. In every other case the line uses the expired message with the plan's own expiry
        // date. A missing expiry date prints the literal "unknown".
        if (planExpiryDate != null) {
            if ((MyPlan.isPlanExpired(this, 0) == false) && (backupExpiry != null)) {
                planExpiry.setText(getString(R.string.msg_auto_next_renewal, DateUtils.formatDateTime(this, backupExpiry.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
            } else {
                planExpiry.setText(getString(R.string.msg_backup_plan_expired, DateUtils.formatDateTime(this, planExpiryDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
            }
        } else {
            planExpiry.setText(getString(R.string.msg_backup_plan_expired, "unknown"));
        }

        TextView textExpiryMessage = (TextView) findViewById(R.id.textExpiryMessage);

        // The expiry icon and banner use the strict check with 0 allowance days. Once past expiry,
        // the banner text depends on the allowance.
        if (MyPlan.isPlanExpired(this, 0)) {
            iconExpiry.setImageResource(R.drawable.icon_expiry_error);

            int allowanceDays = MyPlan.getPlanAllowanceDays(this);

            // An allowance of 0 always gives the final expired text. For a non-zero allowance, for
            // example 7, the text naming 7 days is used as long as isPlanExpired with 7 returns
            // false, and the final text after that.
            if (allowanceDays != 0 && !MyPlan.isPlanExpired(this,allowanceDays)){

                textExpiryMessage.setText(getString(R.string.msg_plan_has_yet_expired_free_plan, Integer.toString(allowanceDays)));
            } else {
                textExpiryMessage.setText(R.string.msg_plan_has_expired_free_plan);
            }

            textExpiryMessage.setVisibility(View.VISIBLE);

        } else {
            iconExpiry.setImageResource(R.drawable.icon_expiry);
            textExpiryMessage.setVisibility(View.GONE);
        }


        machineId.setText(PrefManager.getDevice());

        CheckBox checkboxDevices = (CheckBox) findViewById(R.id.checkboxDevices);
        // The device count includes this device. A value of 1 means no additional devices and
        // leaves the box unchecked. A value of 4 shows 3 additional devices. 0 or any negative
        // value is shown as unlimited.
        if (devices == 1) {
            checkboxDevices.setChecked(false);
            planDevices.setText(getString(R.string.msg_backup_plan_devices_none));
        } else if (devices > 0) {
            checkboxDevices.setChecked(true);
            planDevices.setText(getString(R.string.msg_backup_plan_devices, Integer.toString(devices - 1)));
        } else {
            checkboxDevices.setChecked(true);
            planDevices.setText(R.string.msg_backup_plan_devices_unlimited);
        }

        CheckBox checkUsers = (CheckBox) findViewById(R.id.checkboxUsers);
        int userCount = MyPlan.getPlanUserManagement(this);
        TextView planUsers = (TextView) findViewById(R.id.textPlanUsers);
        // The user limit is coded differently from the device limit: 0 means none, a positive
        // value is the number of users shown as is, and any negative value means unlimited.
        if (userCount == 0) {
            checkUsers.setChecked(false);
            planUsers.setText(getString(R.string.msg_plan_users_none));
        } else if (userCount > 0) {
            checkUsers.setChecked(true);
            planUsers.setText(getString(R.string.msg_plan_users, Integer.toString(userCount)));
        } else {
            checkUsers.setChecked(true);
            planUsers.setText(R.string.msg_plan_users_unlimited);
        }

        CheckBox checkMenu = (CheckBox) findViewById(R.id.checkboxMenu);
        TextView planMenu = (TextView) findViewById(R.id.textPlanMenu);
        int planMenuCode = MyPlan.getPlanMenuItem(this);
        // Menu, inventory, promotion and order-printer limits all share one coding: 1 or -1 means
        // unlimited, a value above 1 is the count, for example 25 shows 25, and 0 or anything
        // below -1 means the feature is off and the box is unchecked.
        if (planMenuCode == 1 || planMenuCode == -1) {
            planMenu.setText(R.string.plan_menu_unlimited);
            checkMenu.setChecked(true);
        } else if (planMenuCode > 1) {
            planMenu.setText(getString(R.string.plan_menu_no, Integer.toString(planMenuCode)));
            checkMenu.setChecked(true);
        } else {
            planMenu.setText(R.string.text_plan_emenu);
            checkMenu.setChecked(false);
        }

        CheckBox checkboxInventory = (CheckBox) findViewById(R.id.checkboxInventory);
        TextView planInventory = (TextView) findViewById(R.id.textPlanInventory);
        int planInventoryCode = MyPlan.getPlanInventory(this);
        if (planInventoryCode > 1) {
            checkboxInventory.setChecked(true);
            planInventory.setText(getString(R.string.plan_inventory_no, Integer.toString(planInventoryCode)));
        } else if (planInventoryCode == 1 || planInventoryCode == -1) {
            checkboxInventory.setChecked(true);
            planInventory.setText(getString(R.string.plan_inventory_unlimited));
        } else {
            checkboxInventory.setChecked(false);
            planInventory.setText(getString(R.string.text_plan_inventory));
        }

        CheckBox checkboxPromotion = (CheckBox) findViewById(R.id.checkboxPromotion);
        TextView planPromotion = (TextView) findViewById(R.id.textPlanPromotion);
        int planPromotionCode = MyPlan.getPlanPromotion(this);
        if (planPromotionCode > 1) {
            checkboxPromotion.setChecked(true);
            planPromotion.setText(getString(R.string.msg_plan_promotion, Integer.toString(planPromotionCode)));
        } else if (planPromotionCode == 1 || planPromotionCode == -1) {
            checkboxPromotion.setChecked(true);
            planPromotion.setText(getString(R.string.msg_plan_promotion_unlimited));
        } else {
            checkboxPromotion.setChecked(false);
            planPromotion.setText(getString(R.string.text_plan_promotion));
        }

        CheckBox checkboxOrderPrinter = (CheckBox) findViewById(R.id.checkboxOrderPrinter);
        TextView planOrderPrinter = (TextView) findViewById(R.id.textPlanOrderPrinter);
        int planOrderPrinterCode = MyPlan.getPlanOrderPrinter(this);
        if (planOrderPrinterCode > 1) {
            checkboxOrderPrinter.setChecked(true);
            planOrderPrinter.setText(getString(R.string.msg_plan_order_printer, Integer.toString(planOrderPrinterCode)));
        } else if (planOrderPrinterCode == 1 || planOrderPrinterCode == -1) {
            checkboxOrderPrinter.setChecked(true);
            planOrderPrinter.setText(getString(R.string.msg_plan_order_printer_unlimited));
        } else {
            checkboxOrderPrinter.setChecked(false);
            planOrderPrinter.setText(getString(R.string.text_plan_order_printer));
        }

        // Queue display, TV menu board, kitchen station, daily and shift reports, auto email,
        // online backup and on-device backup are checked only for exactly 1. Any other value,
        // including 2, leaves them unchecked.
        CheckBox checkboxQueueDisplay = (CheckBox) findViewById(R.id.checkboxQueueDisplay);
        int queueDisplay = MyPlan.getPlanQueue(this);
        if (queueDisplay == 1) {
            checkboxQueueDisplay.setChecked(true);
        } else {
            checkboxQueueDisplay.setChecked(false);
        }

        CheckBox checkboxTVMenuBoard = (CheckBox) findViewById(R.id.checkboxTVMenuBoard);
        int tvmenuBoard = MyPlan.getPlanTVMenu(this);
        if (tvmenuBoard == 1) {
            checkboxTVMenuBoard.setChecked(true);
        } else {
            checkboxTVMenuBoard.setChecked(false);
        }

        CheckBox checkboxKitchen = (CheckBox) findViewById(R.id.checkboxKitchen);
        int progressStation = MyPlan.getPlanProgressStation(this);
        if (progressStation == 1) {
            checkboxKitchen.setChecked(true);
        } else {
            checkboxKitchen.setChecked(false);
        }

        CheckBox checkboxCustomerDisplay = (CheckBox) findViewById(R.id.checkboxCustomerDisplay);
        int customerDisplay = MyPlan.getPlanCustomerDisplay(this);
        // Customer display, website menu, advance billing and multi-payment are checked for any
        // value of 1 or more, unlike the exact-1 features.
        if (customerDisplay >= 1) {
            checkboxCustomerDisplay.setChecked(true);
        } else {
            checkboxCustomerDisplay.setChecked(false);
        }

        CheckBox checkboxWebsiteMenu = (CheckBox) findViewById(R.id.checkboxWebsiteMenu);
        int websiteMenu = MyPlan.getPlanWebsiteMenu(this);
        if (websiteMenu >= 1) {
            checkboxWebsiteMenu.setChecked(true);
        } else {
            checkboxWebsiteMenu.setChecked(false);
        }

        CheckBox checkboxAdvanceBilling = (CheckBox) findViewById(R.id.checkboxAdvanceBilling);
        int advanceBilling = MyPlan.getPlanAdvanceBill(this);
        if (advanceBilling >= 1) {
            checkboxAdvanceBilling.setChecked(true);
        } else {
            checkboxAdvanceBilling.setChecked(false);
        }

        CheckBox checkboxMultiPayment = (CheckBox) findViewById(R.id.checkboxMultiPayment);
        int multiPayment = MyPlan.getPlanMultiPayment(this);
        if (multiPayment >= 1) {
            checkboxMultiPayment.setChecked(true);
        } else {
            checkboxMultiPayment.setChecked(false);
        }

        CheckBox checkboxDailyReport = (CheckBox) findViewById(R.id.checkboxDailyReport);
        int dailySalesReport = MyPlan.getPlanDailySalesReport(this);
        if (dailySalesReport == 1) {
            checkboxDailyReport.setChecked(true);
        } else {
            checkboxDailyReport.setChecked(false);
        }

        CheckBox checkboxShiftReport = (CheckBox) findViewById(R.id.checkboxShiftReport);
        int shiftReport = MyPlan.getPlanShiftReport(this);
        if (shiftReport == 1) {
            checkboxShiftReport.setChecked(true);
        } else {
            checkboxShiftReport.setChecked(false);
        }

        CheckBox checkboxAutoEmail = (CheckBox) findViewById(R.id.checkboxAutoEmail);
        int autoEmail = MyPlan.getPlanAutoEmailReport(this);
        if (autoEmail == 1) {
            checkboxAutoEmail.setChecked(true);
        } else {
            checkboxAutoEmail.setChecked(false);
        }

        CheckBox checkboxOnlineBAckup = (CheckBox) findViewById(R.id.checkboxOnlineBAckup);
        int onlineBackup = MyPlan.getPlanOnlineBackup(this);
        if (onlineBackup == 1) {
            checkboxOnlineBAckup.setChecked(true);
        } else {
            checkboxOnlineBAckup.setChecked(false);
        }

        CheckBox checkboxOndeviceBackup = (CheckBox) findViewById(R.id.checkboxOndeviceBackup);
        int onDeviceBackup = MyPlan.getPlanLocalBackup(this);
        if (onDeviceBackup == 1) {
            checkboxOndeviceBackup.setChecked(true);
        } else {
            checkboxOndeviceBackup.setChecked(false);
        }


        CheckBox checkboxRemoteControl = (CheckBox) findViewById(R.id.checkboxRemoteControl);
        String remoteControl = MyPlan.getPlanOption1Server(this);
        TextView textViewRemoteControl = (TextView) findViewById(R.id.textViewRemoteControl);
        // When a remote-control server string exists it goes on a second line under the label.
        // Otherwise only the label is shown.
        if (!TextUtils.isEmpty(remoteControl)) {
            textViewRemoteControl.setText(getString(R.string.text_plan_remote_control)+ "\n" + remoteControl);
        } else {
            textViewRemoteControl.setText(getString(R.string.text_plan_remote_control));
        }
    }

    /**
     * Draws the backup section from the cloud manager's stored times and counts. It does not
     * contact the cloud itself, so it reflects whatever the last LoadingAsyncTask or backup left
     * behind.
     */
    private void showBackup() {
        TextView textLastBackup = (TextView) findViewById(R.id.textLastBackup);
        TextView textNextBackup = (TextView) findViewById(R.id.textNextBackup);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarBackup);
        TextView backupPercentage = (TextView) findViewById(R.id.progressTextBackupPercentage);
        TextView backupProgress = (TextView) findViewById(R.id.progressTextBackup);
        ImageView imageLastBackup = (ImageView) findViewById(R.id.imageLastBackup);

        long lastBackupTime = cloudManager.getLastSuccessBackupTime();
        long nextBackupTime = cloudManager.getNextScheduleBackupTime();

        textNextBackup.setText(getString(R.string.msg_backup_next_schedule, getRelativeTime(nextBackupTime)));

        // A last-backup time of 0 or less means no backup has completed. Cloud mode below 1 then
        // shows the demo wording instead of the "not yet" wording.
        if (lastBackupTime > 0) {
            textLastBackup.setText(getString(R.string.msg_backup_last_success, getRelativeTime(lastBackupTime)));
        } else {
            if (PrefManager.getCloudMode(this) < 1) {
                textLastBackup.setText(getString(R.string.msg_no_backup_demo));
            } else {
                textLastBackup.setText(getString(R.string.msg_no_backup_has_been_completed_yet));
            }
        }

        // The normal icon is used only when the last backup is no older than 1440 * 60 * 1000 ms,
        // which is 86,400,000 ms or 24 hours. Any older backup gets the warning icon.
        if ((lastBackupTime >= 0) && (System.currentTimeMillis() - lastBackupTime <= (1440 * 60 * 1000))) {
            imageLastBackup.setImageResource(R.drawable.icon_backup_cloud);
        } else {
            imageLastBackup.setImageResource(R.drawable.icon_backup_cloud_warning);
        }

        float max = 0;
        float current = 0;
        max = cloudManager.getTotalOrderCount();
        // current stays at -1 when reading the pending count throws. That value selects the
        // unknown-progress display, which shows "?" out of the total.
        current = -1;

        try {
            current = cloudManager.getBackupOrderCount(false);
        } catch (Exception e) {
        }

        if (current == -1) {
            progressBar.setMax((int) max);
            progressBar.setProgress(0);

            backupPercentage.setText(R.string.msg_backup_progress_unknown);
            backupProgress.setText(getString(R.string.msg_backup_progress, "?", Integer.toString((int) max)));
        } else {
            progressBar.setMax((int) max);
            // The bar and the texts show completed orders, computed as the total minus those still
            // pending. For example, with max 200 and 50 pending the progress is 150, the
            // percentage (150 * 100 / 200) is 75, and the text reads 150 of 200.
            progressBar.setProgress((int) (max - current));

            backupPercentage.setText(getString(R.string.msg_backup_progress_percentage, (int) ((max - current) * 100 / max)));
            backupProgress.setText(getString(R.string.msg_backup_progress, Integer.toString((int) (max - current)), Integer.toString((int) max)));
        }
    }

    private String getRelativeTime(long timeStamp) {
        // Timestamps of 0 or less mean no time is known and give the unknown text instead of a
        // relative time.
        if (timeStamp <= 0) {
            return getString(R.string.msg_time_unknown);
        } else {
            // The minimum resolution is 60 * 1000 ms, so times are reported in minutes or coarser,
            // in the abbreviated relative form.
            return (String) DateUtils.getRelativeTimeSpanString(timeStamp, System.currentTimeMillis(), 60 * 1000, DateUtils.FORMAT_ABBREV_RELATIVE);
        }
    }

    /**
     * On failure this method also starts the login screen and finishes the activity, so callers
     * only need to stop what they are doing when it returns false.
     */
    private boolean checkIsUserLogin() {
        ParseUser user = cloudManager.getCurrentUser();
        if (user == null || !user.isAuthenticated()) {
            startActivity(new Intent(this, SetupOnlineLoginV3.class));
            finish();
            return false;
        }

        return true;
    }

    public void onClickBackup(View v) {
        // When offline, the no-network dialog's retry calls this handler again, so every retry
        // checks connectivity once more. Cancel does nothing.
        if (!NetworkUtils.isOnline(this)) {
            AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    onClickBackup(null);
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {

                }
            }, true, getString(android.R.string.cancel));
            return;
        }

        // The activity is passed as the listener, so success and failure both go to
        // notifySuccess/notifyFailure and redraw the plan and backup sections.
        TaskHelper.execute(getActivity(), new AsyncTaskBackupCloud(this, cloudManager, this), 0);
    }

    public void onClickSkip(View v) {
        finish();
    }

    public void onClickResetHourlySales(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_reset_hourly_sale);
        builder.setMessage(R.string.message_reset_hourly_sale);
        builder.setPositiveButton(R.string.button_reset_all, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The reset happens only if a plan manager exists. Otherwise the Reset All button
                // closes the dialog without doing anything.
                if (cloudManager != null && cloudManager.getPlanManager() != null) {
                    cloudManager.getPlanManager().resetGTO();
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        builder.show();
    }

    /**
     * A locked plan opens the locked dialog instead of the browser, but the upgrade click is still
     * tracked on both paths.
     */
    public void onClickUpgrade(View v) {
        if (checkPlanLocked()) {
            trackingEvent();
            return;
        }

        try {
            // A null or empty upgradeUrl, meaning showPlan has not yet run with a user, gives the
            // invalid-URL toast.
            if (TextUtils.isEmpty(upgradeUrl) == false) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(upgradeUrl));
                startActivity(i);
            } else {
                AlertUtils.showToast(this, R.string.err_invalid_upgrade_url);
            }
        } catch (Exception e) {
            // Any failure to parse the URL or start a viewer, for example when no app can open it,
            // gives the same toast.
            AlertUtils.showToast(this, R.string.err_invalid_upgrade_url);
        }

        trackingEvent();
    }

    private void trackingEvent(){

        // The plan code is sent negated when the plan has expired. For example, plan code 5 is
        // reported as "5" while active and "-5" after expiry, along with the allowance days.
        if (MyPlan.isPlanExpired(this, 0)) {
            AnalyticsManager.trackReferrer(this, "Ref", "2Upgrade", "-" + String.valueOf(MyPlan.getPlanCode(this)), MyPlan.getPlanAllowanceDays(this));
        } else {
            AnalyticsManager.trackReferrer(this, "Ref", "2Upgrade", String.valueOf(MyPlan.getPlanCode(this)), MyPlan.getPlanAllowanceDays(this));
        }

    }

    /**
     * Asks for a transfer code and runs AsyncTransferPlan with it. A failure reopens this dialog
     * with the error message shown and the same caveat. A success shows a confirmation and emails
     * the code, so the dialog keeps coming back until it succeeds or the user cancels it.
     */
    private void showTransferPlanDialog(final String caveat, String errorMessage) {
        TransferPlanBuilder builder = new TransferPlanBuilder(this);
        builder.setErrorMessage(errorMessage);

        builder.setCancelable(true);
        builder.setOnClickListener(new TransferPlanBuilder.OnClickListener() {
            @Override
            public void onSubmitClick(DialogInterface dialog, int which, final String transferCode) {
                // A new task is created for every submission, because an AsyncTask instance can be
                // executed only once.
                AsyncTransferPlan task = new AsyncTransferPlan(CloudAccount.this);
                task.setOnTransferPlanListener(new AsyncTransferPlan.OnTransferPlanListener() {
                    @Override
                    public void onSuccess() {
                        MessageDialogBuilder builder = new MessageDialogBuilder(CloudAccount.this);
                        builder
                                .setMessageTitle(R.string.new_dialog_transfer_plan_success_title)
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

                                    }
                                })
                                .create().show();

                        // The email is sent after the success dialog has been created and shown,
                        // and it does not wait for the user to press OK.
                        sendEmailTransferPlan(transferCode);
                    }

                    @Override
                    public void onFail(String errorMessage) {
                        // This recursion creates a new dialog for each failed attempt.
                        showTransferPlanDialog(caveat, errorMessage);
                    }
                });
                task.execute(transferCode);
            }

            @Override
            public void onCancelClick(DialogInterface dialog, int which) {

            }
        });

        // The dialog is not shown while the activity is finishing, for example when a failure
        // callback arrives after the screen has closed.
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void sendEmailTransferPlan(String transferCode) {
        AsyncTaskSendEmail asyncSendEmail =
            new AsyncTaskSendEmail(this, DishManager.getInstance())
                .setPlanTransferCode(transferCode)
                .setMode(1);

        // The email task receives the transfer code through its builder-style setters. Mode and
        // argument are passed exactly as the task expects them.
        asyncSendEmail.execute(11);
    }

    /**
     * Asks for confirmation before the transfer dialog opens. Only Yes goes on. No, back and
     * tapping outside do nothing.
     */
    private void showTransferPlanConfirmDialog(final String caveat) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage(R.string.msg_transfer_plan_confirm);
        builder2.setCancelable(true);
        builder2.setPositiveButton(R.string.button_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showTransferPlanDialog(caveat, null);
                    }
                }
        );

        builder2.setNegativeButton(R.string.button_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }
        );
        builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        Dialog dialog2 = builder2.create();
        dialog2.setOnDismissListener(new Dialog.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog2.show();
    }

    /**
     * Edits the outlet name in a dialog built in code. Save stores the text as typed, even when it
     * is empty, and updates the header without a full redraw.
     */
    public void onClickEditOutletName(View v) {
        final EditText editOutlet = new EditText(this);
        editOutlet.setMaxLines(2);
        // The input is limited to 256 characters and two visible lines.
        editOutlet.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});

        String outletName = PrefManager.getOutletName(this);
        editOutlet.setText(outletName);

        LinearLayout container = new LinearLayout(this);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
        container.addView(editOutlet);

        // The layout params are read after addView, because adding a view to a LinearLayout gives
        // it LinearLayout.LayoutParams. Before that, getLayoutParams would return null and the
        // cast and margin changes would fail.
        LinearLayout.LayoutParams layoutPamras = (LinearLayout.LayoutParams) editOutlet.getLayoutParams();
        // The margins are raw pixels, not dp: 40 px above the field and 5 px on the other sides.
        layoutPamras.setMargins(5, 40, 5, 5);
        layoutPamras.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutPamras.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        editOutlet.setLayoutParams(layoutPamras);

        // The cursor is put at the end of the current name so that typing appends to it.
        editOutlet.setSelection(editOutlet.getText().length());

        new AlertDialog.Builder(this)
                .setTitle(R.string.title_billing_outlet_name)
                .setView(container)
                .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editOutlet.getText().toString();
                        PrefManager.setOutletName(CloudAccount.this, newName);

                        TextView outletName = (TextView) findViewById(R.id.textOutletName);
                        outletName.setText(newName);

                        showToast(getString(R.string.msg_device_outlet_name_edit_ok));
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public void onClickTransferPlan(View v) {
        showTransferPlanConfirmDialog(null);
    }

    /**
     * Only an admin can sign out. The confirmation text depends on whether any orders are still
     * waiting to be backed up.
     */
    public void onClickLogout(View v) {
        if (!manager.isUserAdmin()) {
            AlertUtils.showToast(this, R.string.err_only_admin);
            return;
        }
        int orderCount = 0;
        // If the pending count cannot be read, orderCount stays 0 and the wording for no pending
        // orders is used.
        try {
            orderCount = cloudManager.getBackupOrderCount(false);
        } catch (ParseException e) {
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (orderCount > 0) {
            builder.setMessage(
                String.format(
                    getString(R.string.msg_sign_out_backup_transactions_confirmation),
                    orderCount
                )
            );
        } else {
            builder.setMessage(getString(R.string.msg_sign_out_clear_transactions_confirmation));
        }

        builder.setPositiveButton(
            R.string.button_yes,
            new DialogInterface.OnClickListener() {

                // Yes resets the manager and the tutorial checklist, stores setup step 39 and
                // restarts the app, in that order, so the restarted app starts from those stored
                // values.
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    manager.reset(true, true, false);
                    TutorialCheckListHelper.resetDefaultValues(CloudAccount.this);
                    PrefManager.setSetupSteps(CloudAccount.this, Setup.ID_LOGIN_AGAIN);
                    manager.resetApp(CloudAccount.this);
                }
            }
        ).setNegativeButton(
            R.string.button_no,
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }
        );

        // The dialog is kept in showDialog so that onPause cancels it when the screen goes to the
        // background.
        showDialog = builder.create();
        showDialog.show();
    }

    /**
     * The change is posted to the UI thread so this can be called from callbacks on any thread.
     * The layout may be missing from the content view, and then nothing happens. The view's text
     * is set only if it is a TextView.
     */
    private void visibleVerifyEmail(final boolean visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View content = findViewById(R.id.verifyEmailLayout);

                if (content != null) {
                    if (visibility) {
                        content.setVisibility(View.VISIBLE);
                    } else {
                        content.setVisibility(View.GONE);
                    }

                    if (content instanceof TextView) {
                        TextView temp = (TextView) content;
                        temp.setText(Html.fromHtml(getString(R.string.msg_verify_email_here)));
                    }
                }
            }
        });
    }

    /**
     * Returns true and shows the locked-plan dialog when the plan is locked, so callers can stop
     * their own action with a single check.
     */
    private boolean checkPlanLocked() {
        if (isPlanLocked()) {
            AlertUtils.showPlanLockedDialog(this);
            return true;
        }

        return false;
    }

    /**
     * The result is false, never an exception, when the cloud manager, the current user or the
     * plan manager is missing.
     */
    private boolean isPlanLocked() {
        return (manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null && manager.getCloudManager().getPlanManager() != null)
                && (manager.getCloudManager().getPlanManager().getPlanLock());
    }

    /**
     * The verify banner is hidden for client devices, and for controllers whose email is verified.
     * It is shown only for a signed-in controller with an unverified email. With no signed-in user
     * the banner keeps its previous state.
     */
    private void verifyEmail() {
        if (!PrefManager.isClient()) {// check role
            if (manager != null && manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null) {
                if (manager.getCloudManager().isUserEmailVerified()) {
                    visibleVerifyEmail(false);
                } else {
                    visibleVerifyEmail(true);
                }
            }
        } else {
            visibleVerifyEmail(false);
        }
    }

    /**
     * Walks the user through email verification. Connectivity is checked both before the prompt
     * and again when Verify is pressed, and each offline case offers a retry that starts this
     * method over.
     */
    private void processVerify(final CloudManager cloudManager, final ParseUser user) {
        if (NetworkUtils.isOnline(this)) {
            AlertUtils.showVerifyEmailDialog(
                    this, getString(R.string.title_verify_email), new VerifyEmailBuilder.OnVerifyClickListener() {
                        @Override
                        public void onVerifyClick(DialogInterface dialog, int which) {
                            if (NetworkUtils.isOnline(CloudAccount.this)) {
                                final Dialog progress = AlertUtils.showVerifyProgressDialog(CloudAccount.this);
                                // The user is fetched again from the server before checking, so a
                                // verification done elsewhere, such as by the link in the email,
                                // is seen here.
                                user.fetchInBackground(new GetCallback<ParseObject>() {
                                    @Override
                                    public void done(ParseObject object, ParseException e) {
                                        // A fetch error shows nothing more, and only the progress
                                        // dialog is closed.
                                        if (e == null) {
                                            // A verified email hides the banner on OK or on any
                                            // other dismissal of the success dialog.
                                            if (cloudManager.isUserEmailVerified()) {
                                                AlertUtils.showVerifiedSuccessDialog(CloudAccount.this, new VerifiedSuccessBuilder.OnClickListener() {
                                                    @Override
                                                    public void onOkClick(DialogInterface dialog, int which) {
                                                        visibleVerifyEmail(false);
                                                    }
                                                }).setOnDismissListener(new Dialog.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        visibleVerifyEmail(false);
                                                    }
                                                });
                                            } else {
                                                // An email that is still unverified triggers a new
                                                // verification email, then a dialog that can open
                                                // the device's email apps.
                                                EmailUtils.resendEmail(user);

                                                AlertUtils.showVerificationLinkDialog(CloudAccount.this, getString(R.string.title_verify_email), user.getUsername(), new VerificationLinkBuilder.OnVerifyClickListener() {
                                                    @Override
                                                    public void onOpenEmailClick(DialogInterface dialog, int which) {
                                                        IntentUtils.openEmailApps(CloudAccount.this);
                                                    }

                                                    @Override
                                                    public void onLaterClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                            }
                                        }

                                        // This sits outside the success branch, so the progress
                                        // dialog is closed after every fetch, whether it failed or
                                        // not.
                                        AlertUtils.dismissDialog(progress);
                                    }
                                });
                            } else {
                                AlertUtils.showNoNetworkDialog(CloudAccount.this, new NoNetworkBuilder.AbsClickListener() {
                                    @Override
                                    public void onRetryClick(DialogInterface dialog, int which) {
                                        processVerify(cloudManager, user);
                                    }

                                    @Override
                                    public void onCancelClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onLaterClick(DialogInterface dialog, int which) {

                        }
                    }
            );

        } else {
            AlertUtils.showNoNetworkDialog(this, new NoNetworkBuilder.AbsClickListener() {
                @Override
                public void onRetryClick(DialogInterface dialog, int which) {
                    processVerify(cloudManager, user);
                }

                @Override
                public void onCancelClick(DialogInterface dialog, int which) {

                }
            });
        }
    }

    public void onClickVerify(View v) {
        if (manager != null && manager.getCloudManager() != null) {
            CloudManager cloudManager = manager.getCloudManager();
            ParseUser user = cloudManager.getCurrentUser();

            // With no signed-in user the verify button does nothing.
            if (user != null) {
                processVerify(cloudManager, user);
            }
        }
    }

    /**
     * Asks the user to sign in again with their password. The username is filled in and locked
     * when a user exists. A successful login clears the stored re-verify flag, and any failure
     * leaves it set, so the prompt comes back after the next refresh.
     */
    private void showReverifyDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_relogin, null);
        final EditText username = (EditText) dialogView.findViewById(R.id.editUsername);
        final EditText password = (EditText) dialogView.findViewById(R.id.editPassword);

        // The forgot-password link is made tappable when the layout has it. If finding or setting
        // it throws, the dialog still opens.
        try {
            TextView forgotPassword = (TextView) dialogView.findViewById(R.id.tv_forgot_pwd_link);
            forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {

        }

        if (cloudManager.getCurrentUser() != null) {
            username.setText(cloudManager.getCurrentUser().getUsername());
            username.setEnabled(false);
        } else {
            username.setEnabled(true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_relogin));
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden on both buttons, before the dialog closes, because the
                // dialog's window token is needed to hide it.
                hideSoftKeyboard(password);
            }
        });
        builder.setPositiveButton(R.string.button_verify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyboard(password);
                if (NetworkUtils.isOnline(CloudAccount.this)) {
                    String emailAddress = username.getText().toString();
                    String pwd = password.getText().toString();

                    // Input is checked in order: the email must be non-empty and match Android's
                    // email pattern, and the password must be non-empty. The first failure shows a
                    // toast and sends nothing. The dialog has already closed at this point, so a
                    // retry means waiting for the prompt to return.
                    if (TextUtils.isEmpty(emailAddress) || !Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                        showToast(getString(R.string.msg_error_invalid_or_empty_email));
                        return;
                    }

                    if (TextUtils.isEmpty(pwd)) {
                        showToast(getString(R.string.msg_error_invalid_password));
                        return;
                    }

                    // A non-cancelable progress dialog stays up until the login callback dismisses
                    // it.
                    final ProgressDialog progress = new ProgressDialog(CloudAccount.this);
                    progress.setMessage(getString(R.string.msg_verifying_with_welnetia));
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();

                    ParseUser.logInInBackground(emailAddress, pwd, new LogInCallback() {
                        public void done(ParseUser user, ParseException e) {
                            // Dismissing can throw when the window has already gone, for example
                            // after the screen was closed during the login. The exception is
                            // ignored so that the result is still handled.
                            try {
                                progress.dismiss();
                            } catch (Exception ignored) {
                            }
                            if (e == null) {
                                showToast(getString(R.string.new_dialog_login_success_title));
                                PrefManager.setReverify(CloudAccount.this, false);
                            } else {
                                showToast(getString(R.string.error_login));
                                DishManager.eventError("UserManager", "Re-verify has error " + e.getMessage());
                            }
                        }
                    });
                } else {
                    AlertUtils.showNoNetworkDialog(CloudAccount.this, new NoNetworkBuilder.AbsClickListener() {
                        @Override
                        public void onRetryClick(DialogInterface dialog, int which) {
                            showReverifyDialog();
                        }

                        @Override
                        public void onCancelClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When a tracked dialog is still showing, re-login waits for its dismissal through the dismiss
     * listener. A listener already set on that dialog is replaced. Any exception while building
     * the dialog is ignored, and the flag stays set for a later attempt.
     */
    private void showReverify() {
        if (PrefManager.isReverify(this)) {
            if (showDialog != null && showDialog.isShowing()) {
                showDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            showReverifyDialog();
                        } catch (Exception ignored) {
                        }
                    }
                });
            } else {
                try {
                    showReverifyDialog();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A view that is null or not attached, and so has no window token, is skipped. Any failure of
     * the input method service is ignored.
     */
    private void hideSoftKeyboard(View view) {
        try {
            if (view != null && view.getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Redraws only the plan and backup sections after the backup task, without going back to the
     * cloud.
     */
    @Override
    public void notifySuccess() {
        showPlan();
        showBackup();
    }

    /**
     * Failure redraws the same way as success, because the backup counts may have changed even
     * when the backup did not complete.
     */
    @Override
    public void notifyFailure() {
        notifySuccess();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The drawer is created once, kept in the static field, and bound again to this activity on
     * every call, then fed the current manager and cloud manager.
     */
    void setupNotification(){
        if (noti == null)
            noti = new TopNotiDrawer();
        noti.initialize(this);
        noti.setupMyPlanNotification(this, manager, cloudManager);
    }

    /**
     * Lets anonymous listeners pass this activity to TaskHelper without writing CloudAccount.this.
     */
    public Activity getActivity() {
        return this;
    }
}
