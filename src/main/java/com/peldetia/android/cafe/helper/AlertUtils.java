/*
 * Static helpers that build, show and usually return the app's dialogs and toasts. They cover
 * cloud backup settings, printer-app download prompts, plan upgrade, renew and lock prompts,
 * battery-optimization requests, menu sync prompts, receipt previews and simple message boxes.
 * Each button either starts an activity, runs an async task through TaskHelper, or reports to a
 * listener the caller passed in. Plan prompts all lead into showPlanDialog, which switches to the
 * locked-plan dialog when the plan is locked. The nested UIOpenDishCommentWithOrderDetail edits
 * one order line and its child lines, logs each action with the current operator, and notifies
 * DishManager observers on save. The static tempContext and checkBattery fields carry state from
 * checkBatteryOptimzation into requestBatteryOptimization and its buttons.
 */
package com.peldetia.android.cafe.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.WelneTia;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckMenu;
import com.peldetia.android.cafe.asyncTask.AsyncTaskReset;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSyncMenu;
import com.peldetia.android.cafe.data.scaleHolder;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.peldetia.android.cafe.updateApp.util.SystemUtils;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnAlertDialogClickListener;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.HTMLWriter;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AlertUtils {
	
	/**
	 * Tag passed to DishManager.eventError when billing fails to render its receipt preview.
	 */
	static final String TAG = AlertUtils.class.getSimpleName();
	
	/**
	 * Written by every checkBatteryOptimzation call and read later by requestBatteryOptimization
	 * and its button listeners, so the battery prompt only works after that method has stored a
	 * context. Being static, it keeps that context referenced until the next call replaces it.
	 */
	static Context tempContext;
	
	/**
	 * Process-wide gate for the non-forced battery check; once any check passes the version and
	 * preference test it is cleared, and nothing in this class sets it back, so an unforced prompt
	 * appears at most once per process.
	 */
	static boolean checkBattery = true;
	
    /**
     * Resolves the string id through the context and shows it as a long toast.
     */
    static public void showToast(Context context, int id) {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_LONG).show();
    }
    static public void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses only a non-null dialog that is currently showing; an IllegalArgumentException from
     * dismiss, such as when the window is already detached, is swallowed so callers can use this
     * from any state.
     */
    static public void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch (IllegalArgumentException e) {
        }
    }

    /**
     * Shows the cloud backup settings: a switch for live backup, a six-step seek bar for the
     * stored backup limit, and a button that re-marks inventory for upload. Seek bar positions 0
     * to 5 stand for limits 1, 10, 20, 40, 80 and 160. The same mapping is written out twice, once
     * when loading and once in the OK handler, so both switches must be changed together. Cancel
     * discards everything; only OK writes the limit and the mode.
     */
    static public Dialog showCloudSetting(final Activity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = context.getLayoutInflater();
        final View mView = inflater.inflate(R.layout.dialog_cloud_setting, null);
        builder.setView(mView);
		final SeekBar bar = (SeekBar)mView.findViewById(R.id.seekBarBackupSpeed);
        // Labels indexed by seek bar progress; the array needs at least six entries because
        // progress can reach 5.
        final String[] speed = context.getResources().getStringArray(R.array.name_cloud_speed);
        final TextView msg = (TextView)mView.findViewById(R.id.textViewBackupSpeed);
        final Switch status = (Switch)mView.findViewById(R.id.switchLive);
		// The speed bar is adjustable only while the live switch is on; toggling updates it
		// immediately.
		status.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bar.setEnabled(true);
				} else {
					bar.setEnabled(false);
				}
			}
		});

        // Taken from the DishManager singleton once and used below only to choose the initial
        // switch state and message.
        final CloudManager mCloudManager = DishManager.getInstance().getCloudManager();

        final Button button_reset_inventory = (Button) mView.findViewById(R.id.buttonResetInventory);
        button_reset_inventory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resetSendToCloud returns a count; any positive count is reported as success, and
                // zero or less as failure.
                long n = DishManager.getInstance().getInventoryDataSource().resetSendToCloud();
                if (n > 0) {
                    showToast(context, R.string.msg_rebackup_inventory_success);
                } else {
                    showToast(context, R.string.msg_rebackup_inventory_fail);
                }
            }
        });

        // A positive stored mode means backup is on, so the switch starts checked and the bar
        // enabled; every branch below leaves the switch enabled in the end.
        int backup_mode = PrefManager.getCloudMode(context);
        if (backup_mode > 0) {
            status.setChecked(true);
            bar.setEnabled(true);
            status.setEnabled(false);

            if (mCloudManager != null) {
                if (mCloudManager.getLastSuccessBackupTime() > 0) {
                    mCloudManager.getNextBackupOrder();
                }
                status.setEnabled(true);

            } else {
                status.setEnabled(true);
            }
        } else {
            // With backup off, both branches leave the switch unchecked and enabled and the bar
            // disabled; they differ only in showing the offline message when orders already exist.
            if (mCloudManager != null && mCloudManager.getTotalOrderCount() > 0) {
                status.setChecked(false);
                bar.setEnabled(false);
                status.setEnabled(true);
                msg.setText(R.string.msg_cloud_offline);
            } else {
                status.setChecked(false);
                bar.setEnabled(false);
                status.setEnabled(true);
            }
        }
        // Attached before setProgress below, so the label also follows programmatic progress
        // changes, not only user drags.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar bar) {
            }

            public void onStartTrackingTouch(SeekBar bar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                msg.setText(speed[progress]);
            }
        });
        // Six positions, 0 to 5, one per backup limit.
        bar.setMax(5);
        // Position 5 is the default, which keeps the bar at the 160 end when the stored limit
        // matches no case; a stored 30, for example, shows as position 5.
        int progress = 5;
        int backup_limit = PrefManager.getCloudBackupLimit(context);
        switch(backup_limit) {
            case 1: {
                progress = 0;
                break;
            }
            case 10: {
                progress = 1;
                break;
            }
            case 20: {
                progress = 2;
                break;
            }
            case 40: {
                progress = 3;
                break;
            }
            case 80: {
                progress = 4;
                break;
            }
            case 160: {
                progress = 5;
                break;
            }

        }
        bar.setProgress(progress);
        // Set explicitly because setProgress fires no change callback when the value does not
        // change, as with position 0 on a fresh bar.
        msg.setText(speed[progress]);


        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reverse of the loading mapping: position 3 saves 40, and position 5 or any
                // unexpected value keeps the 160 default.
                int progress = bar.getProgress();
                int backup_limit = 160;
                switch (progress) {
                    case 0: {
                        backup_limit = 1;
                        break;
                    }
                    case 1: {
                        backup_limit = 10;
                        break;
                    }
                    case 2: {
                        backup_limit = 20;
                        break;
                    }
                    case 3: {
                        backup_limit = 40;
                        break;
                    }
                    case 4: {
                        backup_limit = 80;
                        break;
                    }
                    case 5: {
                        break;
                    }
                }

                // The limit is saved even when the switch is off, so turning backup on later
                // starts from the chosen speed.
                PrefManager.setCloudBackupLimit(context, backup_limit);
                if (status.isChecked()) {
                    PrefManager.setCloudMode(context, 1);
                }
                else {
                    PrefManager.setCloudMode(context, 0);
                }
            }

        });

        builder.setTitle(R.string.title_cloud_setting);

        final Dialog alertDialog = builder.create();
        if (alertDialog != null) {
            alertDialog.show();
        }

        return alertDialog;
    }

    /**
     * Offers to open the store page for packageName, with icon and text chosen by printerType.
     * Codes 70, 10, 20, 30 and 40 each select their own icon and strings; any other code keeps the
     * default strings set just below but gets no icon. Only the Download button acts, by calling
     * SystemUtils.gotoGoogleMarket; Later just closes.
     */
    static public Dialog showDownloadPrinterAppDialog(final Context context, final String packageName, final int printerType) {
        final MessageDialogBuilder dialogBuilder = new MessageDialogBuilder(context);

        // Defaults for any printerType not matched below; the 70 branch assigns the same strings
        // again and adds its icon.
        String title = context.getString(R.string.title_bluetooth_printer_app);
        String message1 = context.getString(R.string.title_connect_now);
        String message2 = context.getString(R.string.title_via_bluetooth_printer_booster);
        String message3 = context.getString(R.string.title_get_bluetooth_printer_booster_app_free);
        if (printerType == 70) { // bluetooth printer
            dialogBuilder.setIconResource(R.drawable.icon_bluetooth_printer);
            title = context.getString(R.string.title_bluetooth_printer_app);
            message1 = context.getString(R.string.title_connect_now);
            message2 = context.getString(R.string.title_via_bluetooth_printer_booster);
            message3 = context.getString(R.string.title_get_bluetooth_printer_booster_app_free);
        } else if (printerType == 10) { // epson printer
            dialogBuilder.setIconResource(R.drawable.icon_epson_printer);
            title = context.getString(R.string.title_connection_shortcut);
            message1 = context.getString(R.string.title_epson_iprint);
            message2 = context.getString(R.string.title_one_step_printer_connection);
            message3 = context.getString(R.string.title_get_connection_shortcut);
        } else if (printerType == 20) { // hp printer
            dialogBuilder.setIconResource(R.drawable.icon_hp_printer);
            title = context.getString(R.string.title_connection_shortcut);
            message1 = context.getString(R.string.title_hp_eprint);
            message2 = context.getString(R.string.title_one_step_printer_connection);
            message3 = context.getString(R.string.title_get_connection_shortcut);
        } else if (printerType == 30) { // samsung printer
            dialogBuilder.setIconResource(R.drawable.icon_samsung_printer);
            title = context.getString(R.string.title_connection_shortcut);
            message1 = context.getString(R.string.title_samsung_mobile_print);
            message2 = context.getString(R.string.title_one_step_printer_connection);
            message3 = context.getString(R.string.title_get_connection_shortcut);
        } else if (printerType == 40) { // brother printer
            dialogBuilder.setIconResource(R.drawable.icon_brother_printer);
            title = context.getString(R.string.title_connection_shortcut);
            message1 = context.getString(R.string.title_brother_iprint);
            message2 = context.getString(R.string.title_one_step_printer_connection);
            message3 = context.getString(R.string.title_get_connection_shortcut);
        }
        // Every icon is drawn at a fixed 144 by 144 dp, and no neutral button is offered.
        dialogBuilder.setIconHeightDp(144);
        dialogBuilder.setIconWidthDp(144);
        dialogBuilder.setMessageTitle(title)
                .setMessageMessage1(message1)
                .setMessageMessage2(message2)
                .setMessageMessage3(message3)
                .setPositiveText(context.getString(R.string.text_download))
                .setNegativeText(context.getString(R.string.button_later))
                .setNeutralText(null)
                .setMessageCancelable(true)
                .addMessageDialogListener(dialogBuilder.new MessageDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        SystemUtils.gotoGoogleMarket(packageName, context, true);
                    }
                });
        Dialog dialog = dialogBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Tutorial-finished dialog made uncancellable, so back and outside touches are ignored and the
     * user must answer through the builder's buttons, which report to onClickListener.
     */
    static public Dialog showFinishTutorialDialog(Activity context, FinishTutorialBuilder.OnClickListener onClickListener) {
        FinishTutorialBuilder builder = new FinishTutorialBuilder(context);
        builder.addOnClickListener(onClickListener);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * No-network dialog left with the builder's default cancel behaviour.
     */
    static public Dialog showNoNetworkDialog(Activity context, NoNetworkBuilder.OnClickListener onClickListener) {
        NoNetworkBuilder builder = new NoNetworkBuilder(context);
        builder.setOnClickListener(onClickListener);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the mismatched-network dialog built from the wrong and the expected network names; no
     * listener is attached.
     */
    static public Dialog showMismatchNetworkDialog(Activity context, String mismatched, String correct) {
        Dialog dialog = new IncorrectNetworkBuilder(context, mismatched, correct).create();
        dialog.show();
        return dialog;
    }

    /**
     * Variant that controls cancelling. A non-empty simulate_cancel becomes the cancel button
     * text, while null or empty passes null to setCancelText. user_cancel true lets an outside
     * touch close the dialog; false makes it uncancellable by back or touch.
     */
    static public Dialog showNoNetworkDialog(Activity context, NoNetworkBuilder.OnClickListener onClickListener, boolean user_cancel, String simulate_cancel) {
        NoNetworkBuilder builder = new NoNetworkBuilder(context);

        if (!TextUtils.isEmpty(simulate_cancel)) {
            builder.setCancelText(simulate_cancel);
        } else {
            builder.setCancelText(null);
        }
        builder.setOnClickListener(onClickListener);
        Dialog dialog = builder.create();
        if (user_cancel) {
            dialog.setCanceledOnTouchOutside(true);
        } else {
            dialog.setCancelable(false);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Shows the registration dialog with message in its second message slot; the OK callback adds
     * no behaviour of its own.
     */
    static public Dialog showRegisteredDialog(Activity context, String message) {
        RegisterdBuilder builder = new RegisterdBuilder(context);
        builder.setIconMessage2(message);
        builder.setOnClickListener(new RegisterdBuilder.OnClickListener() {
            @Override
            public void onOkClick(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the verification progress dialog; its cancel callback is empty, so callers keep the
     * returned Dialog and dismiss it themselves when verification ends.
     */
    static public Dialog showVerifyProgressDialog(Activity context) {
        VerifyProgressBuilder builder = new VerifyProgressBuilder(context);
        builder.setOnClickListener(new VerifyProgressBuilder.OnClickListener() {
            @Override
            public void onCancel(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Progress dialog for a plan transfer; the Cancel listener is empty, so ending or aborting the
     * transfer is up to whoever holds the returned dialog.
     */
    static public Dialog showTransferPlanProgressDialog(Context context) {
        ProgressDialogBuilder builder = new ProgressDialogBuilder(context);
        builder.setTitle(R.string.title_transfer_plan_progress);
        builder.setMessageTitle(context.getString(R.string.msg_loading_upper));
        builder.setMessage((context.getString(R.string.msg_transfer_plan_progress)));
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Builds the dialog at once but posts show() to the activity's main looper, so it may be
     * called off the UI thread. When the activity is already finishing nothing is posted, yet the
     * unshown dialog is still returned.
     */
    static public Dialog showVerificationLinkDialog(final Activity context,String destination, String verifyUrl, VerificationLinkBuilder.OnVerifyClickListener onVerifyClickListener) {
        final VerificationLinkBuilder builder = new VerificationLinkBuilder(context);
        builder.setTitle(destination);
        builder.setIconMessage2(verifyUrl);
        builder.setOnVerifyClickListener(onVerifyClickListener);
        final Dialog dialog = builder.create();
        if (!context.isFinishing()) {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    dialog.show();
                }

            });

        }
        return dialog;
    }

    /**
     * Unlike showVerificationLinkDialog, this shows immediately on the calling thread, so it must
     * be called on the UI thread.
     */
    static public Dialog showVerifyEmailDialog(Activity context,String destination, VerifyEmailBuilder.OnVerifyClickListener onVerifyClickListener) {
        VerifyEmailBuilder builder = new VerifyEmailBuilder(context);
        builder.setTitle(destination);
        builder.setOnVerifyClickListener(onVerifyClickListener);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the verified-success dialog and passes clicks to the caller's listener.
     */
    static public Dialog showVerifiedSuccessDialog(Activity context, VerifiedSuccessBuilder.OnClickListener onClickListener) {
        VerifiedSuccessBuilder builder = new VerifiedSuccessBuilder(context);
        builder.setOnClickListener(onClickListener);
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Plan-disabled notice that renders the plan's HTML message in a TextView with clickable
     * links. It cannot be cancelled, and OK opens CloudAccount.
     */
    static public Dialog showDisableDialog(final Activity context, MyPlan myPlanSoap) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_plan_status));

        TextView messageText = new TextView(context);
        // If reading or parsing the message throws, the dialog still appears, with an empty text
        // view.
        try {
            messageText.setText(Html.fromHtml(myPlanSoap.getPlanDisableMessage()));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {


        }
        messageText.setClickable(true);

        // Padding values are in pixels, not dp.
        messageText.setPadding(40, 20, 20, 20);
        builder.setView(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent mIntent = new Intent(context, CloudAccount.class);
                context.startActivity(mIntent);
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Offered when a scanned barcode matches no dish: Yes opens AddDish with the barcode under
     * INTENT_EXTRA_BARCODE, and No only closes the dialog.
     */
    static public Dialog showAskAddDishDialog(final Activity context, final String barcode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_barcode_not_found));
        builder.setMessage(context.getString(R.string.msg_barcode_not_found, barcode));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(context, AddDish.class);
                intent.putExtra(AddDish.INTENT_EXTRA_BARCODE, barcode);
                context.startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;

    }

    /**
     * Sign-up invitation whose message includes the manager's total order count as text; Backup
     * opens CloudAccount, and Cancel or back closes.
     */
    static public Dialog showAskSignUpDialog(final Activity context, DishManager dm) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.title_cloud_sign_up));
        builder.setMessage(context.getString(R.string.msg_cloud_sign_up, Integer.toString(dm.getTotalOrderCount())));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_backup, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent mIntent = new Intent(context, CloudAccount.class);
                context.startActivity(mIntent);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;

    }

    /**
     * Returns true after showing a lock notice when reports are locked, and false without showing
     * anything otherwise, so callers can stop their flow on true. When exit_system is set, either
     * button callback finishes the activity.
     */
    static public boolean showDeviceLockDialog(final Activity context, final boolean exit_system) {
        if (PrefManager.isReportLock(context)) {
            PremiumDialogBuilder builder = new PremiumDialogBuilder(context);
            builder.setTitle(context.getString(R.string.dialog_title_lock));
            // The stored lock value is read as epoch milliseconds and formatted with HTMLWriter's
            // shared date-time formatter.
            String date = HTMLWriter.getDateTimeFormatter().format(new Date(PrefManager.getReportLock(context)));
            builder.setMessage1(context.getString(R.string.dialog_msg_lock_1, date));
            builder.setMessage2("");
            builder.setMessage3("");
            builder.setPositiveText(context.getString(R.string.button_ok));
            builder.setNegativeText(null);
            builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {

                public void onPositiveClick(DialogInterface dialog, int which) {
                    if (exit_system) {
                        context.finish();
                    }
                }

                public void onNegativeClick(DialogInterface dialog, int which) {
                    if (exit_system) {
                        context.finish();
                    }
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Explains that a feature needs a plan and picks one of three dialogs. A logged-in cloud user
     * gets upgrade text, or renew text once the plan has expired, and the button goes through
     * showPlanDialog. A client device gets an informational dialog with only OK. Anyone else gets
     * a login prompt whose button opens CloudAccount. Returns null, showing nothing, when the
     * DishManager singleton is null.
     */
    static public Dialog showPlanFeatureNotAvailableDialog(final Activity context, String featureName) {

        Dialog alertDialog = null;
        DishManager dm = DishManager.getInstance();
        if (dm != null) {


            CloudManager mCloudManager = dm.getCloudManager();

            if (mCloudManager != null && mCloudManager.isLogin()) {
                MyPlan myPlan = mCloudManager.getPlanManager();
                Intent intent = null;
                // Expiry is checked once with argument 0 because it selects both the notification
                // text and the dialog text below.
                boolean isPlanExpired = MyPlan.isPlanExpired(context, 0);
                // A notification is posted only when a non-empty upgrade URL is read. The intent
                // targets CloudAccount with that URL as data, and any exception leaves intent
                // null, so the notification is skipped.
                try {
                    String planUpgradeUrl = myPlan.getPlanUpgradeURL(true);
                    if (!TextUtils.isEmpty(planUpgradeUrl)) {
                        intent =new Intent(Intent.ACTION_VIEW);
                        intent = new Intent(context, CloudAccount.class);
                        intent.setData(Uri.parse(planUpgradeUrl));
                    }
                } catch (Exception e) {

                }
                if (intent != null) {

                    if (isPlanExpired) {
                        DishManager.getInstance().getNoti().showNotificationError(context.getString(R.string.noti_ticker_renew_plan)
                                , context.getString(R.string.noti_title_renew_plan), context.getString(R.string.noti_msg_renew_plan)
                                , intent);
                    } else {
                        DishManager.getInstance().getNoti().showNotificationError(context.getString(R.string.noti_ticker_upgrade_plan)
                                , context.getString(R.string.noti_title_upgrade_plan)
                                , context.getString(R.string.noti_msg_upgrade_plan)
                                , intent);
                    }
                }

                PremiumDialogBuilder builder = new PremiumDialogBuilder(context);
                if (!isPlanExpired) {
                    builder.setTitle(context.getString(R.string.title_plan_premium_upgrade));
                    builder.setMessage1(context.getString(R.string.msg1_plan_premium_upgrade));
                    // featureName is wrapped in brackets for the message, so "Reports" becomes "[
                    // Reports ]"; an empty name passes "".
                    if (!TextUtils.isEmpty(featureName)) {
                        builder.setMessage2(context.getString(R.string.msg2_plan_premium_upgrade, "[ " + featureName + " ]"));
                    } else {
                        builder.setMessage2(context.getString(R.string.msg2_plan_premium_upgrade, ""));
                    }
                    builder.setMessage3(context.getString(R.string.msg3_plan_premium_upgrade));
                    builder.setPositiveText(context.getString(R.string.button_premium_upgrade));
                } else {
                    builder.setTitle(context.getString(R.string.title_plan_premium_renew));
                    builder.setMessage1(context.getString(R.string.msg1_plan_premium_renew));
                    if (!TextUtils.isEmpty(featureName)) {
                        builder.setMessage2(context.getString(R.string.msg2_plan_premium_renew, "[ " + featureName + " ]"));
                    } else {
                        // With no feature name, the renew branch uses a separate string that takes
                        // no argument.
                        builder.setMessage2(context.getString(R.string.msg2_plan_premium_renew_2));
                    }
                    builder.setMessage3(context.getString(R.string.msg3_plan_premium_renew));
                    builder.setPositiveText(context.getString(R.string.button_premium_renew));
                }
                builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        AlertUtils.showPlanDialog(context, true);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            } else if (PrefManager.isClient()) {
                PremiumDialogBuilder builder = new PremiumDialogBuilder(context);
                builder.setTitle(context.getString(R.string.title_plan_premium_client));
                builder.setMessage1(context.getString(R.string.msg1_plan_premium_client));
                if (!TextUtils.isEmpty(featureName)) {
                    builder.setMessage2(context.getString(R.string.msg2_plan_premium_client, "[ " + featureName + " ]"));
                } else {
                    builder.setMessage2(context.getString(R.string.msg2_plan_premium_client, ""));
                }
                builder.setMessage3(context.getString(R.string.msg3_plan_premium_client));
                builder.setPositiveText(null);
                builder.setNegativeText(context.getString(R.string.button_ok));
                builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        Intent mIntent = new Intent(context, CloudAccount.class);
                        context.startActivity(mIntent);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

            } else {
                // Not logged in and not a client: the button sends the user to CloudAccount to log
                // in.
                PremiumDialogBuilder builder = new PremiumDialogBuilder(context);
                builder.setTitle(context.getString(R.string.title_plan_premium_login));
                builder.setMessage1(context.getString(R.string.msg1_plan_premium_login));
                if (!TextUtils.isEmpty(featureName)) {
                    builder.setMessage2(context.getString(R.string.msg2_plan_premium_login, "[ " + featureName + " ]"));
                } else {
                    builder.setMessage2(context.getString(R.string.msg2_plan_premium_login, ""));
                }
                builder.setMessage3(context.getString(R.string.msg3_plan_premium_login));
                builder.setPositiveText(context.getString(R.string.button_premium_login));
                builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        Intent mIntent = new Intent(context, CloudAccount.class);
                        context.startActivity(mIntent);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();

            }
        }

        return alertDialog;
    }

    /**
     * Max-users warning; Update plan goes through showPlanDialog, so a locked plan still leads to
     * the locked dialog.
     */
    static public Dialog showPlanExceedUsersDialog(final Activity context) {


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_exceed_max_allowable_users);
        builder.setMessage(R.string.msg_exceed_max_allowable_users);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_update_plan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showPlanDialog(context, true);
            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Locked-plan dialog with three choices. Reset all runs AsyncTaskReset with argument 0, Device
     * backup opens ImportExportActivity with type "export", and Later only closes. Each override
     * calls super first so the builder's own handling still runs.
     */
    static public Dialog showPlanLockedDialog(final Activity context) {
        AccountLockedDialogBuilder builder = new AccountLockedDialogBuilder(context);
        builder.setPositiveText(context.getString(R.string.button_reset_all))
                .setNegativeText(context.getString(R.string.button_later))
                .setNeutralText(context.getString(R.string.button_device_backup))
                .setMessageCancelable(true)
                .addMessageDialogListener(builder.new MessageDialogListener() {
                    // The reset task receives the activity and a single parameter 0, started
                    // through TaskHelper.
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        super.onPositiveClick(dialog, which);
                        if (context instanceof Activity) {
                            TaskHelper.execute(context, new AsyncTaskReset(context), new Integer[]{0}); // reset all

                        } else if (context.getApplication() instanceof WelneTia) {
                            Activity activity = ((WelneTia) context.getApplication()).getCurrentActivity();
                            if (activity != null) {
                                TaskHelper.execute(context, new AsyncTaskReset(activity), new Integer[]{0}); // reset all
                            }
                        }
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        super.onNegativeClick(dialog, which);
                    }

                    // Export is offered so data can be saved on the device before or instead of a
                    // reset.
                    @Override
                    public void onNeutralClick(DialogInterface dialog, int which) {
                        super.onNeutralClick(dialog, which);
                        Intent intent = new Intent(context, ImportExportActivity.class);
                        intent.putExtra("type", "export");
                        context.startActivity(intent);
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Opens the plan upgrade or renewal page, or switches to the locked dialog. When a logged-in
     * user's plan is locked, it logs an error event and returns that dialog. Otherwise it builds
     * an ACTION_VIEW intent from getPlanUpgradeURL(upgrade) and starts it, falling back to
     * CloudAccount when the URL is empty or reading it throws. If startActivity fails it toasts
     * err_invalid_upgrade_url. This path returns null because no dialog of its own is shown.
     */
    static public Dialog showPlanDialog(final Activity context, boolean upgrade) {
        DishManager dm = DishManager.getInstance();
        // Each link in the chain is null-checked, so a missing cloud manager, user or plan manager
        // falls through to the URL path instead of the locked dialog.
        if (dm != null && dm.getCloudManager() != null
                && dm.getCloudManager().getCurrentUser() != null
                && dm.getCloudManager().getPlanManager() != null
                && dm.getCloudManager().getPlanManager().getPlanLock()) {
            DishManager.eventError("PlanManager", "Plan has been locked!");
            return showPlanLockedDialog(context);
        }
        Intent intent = null;
        // Any exception here, including from a null plan manager, resets intent so the
        // CloudAccount fallback is used.
        try {
            String planUpgradeUrl = DishManager.getInstance().getCloudManager().getPlanManager().getPlanUpgradeURL(upgrade);
            if (!TextUtils.isEmpty(planUpgradeUrl)) {
                intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setData(Uri.parse(planUpgradeUrl));
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            intent = null;
        }

        // An empty URL also leaves intent null and lands here.
        if (intent == null) {
            intent = new Intent(context, CloudAccount.class);
        }
        try {
            context.startActivity(intent);

        } catch (Exception e) {
            showToast(context, R.string.err_invalid_upgrade_url);

        }

        return null;
    }

    /**
     * Device-limit warning shown at sign-up; Update plan goes through showPlanDialog, so the
     * locked check still applies.
     */
    static public Dialog showPlanExceedDevicesDialog(final Activity activity) {


        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_cloud_sign_up_exceed_devices);
        builder.setMessage(R.string.msg_cloud_sign_up_exceed_devices);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_update_plan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                showPlanDialog(activity, true);

            }
        });

        Dialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Renew prompt for an expired plan. It posts an expiry notification when the plan gives a
     * non-empty upgrade URL, then builds an ErrorDialogBuilder whose only button leads to
     * showPlanDialog. The dialog is returned whether or not it ends up shown.
     */
    static public Dialog showPlanExpiredDialog(final Activity activity, MyPlan myPlanSoap) {
        if (DishManager.getInstance() != null) {
            Intent intent = null;
            try {
                String planUpgradeUrl = myPlanSoap.getPlanUpgradeURL(true);
                if (!TextUtils.isEmpty(planUpgradeUrl)) {
                    intent =new Intent(Intent.ACTION_VIEW);
                    intent = new Intent(activity, CloudAccount.class);
                    intent.setData(Uri.parse(planUpgradeUrl));
                }
            } catch (Exception e) {

            }
            if (intent != null) {
                DishManager.getInstance().getNoti().showNotificationError(activity.getString(R.string.dilaog_plan_expired_ticker)
                        , activity.getString(R.string.dialog_planexpire_title), activity.getString(R.string.dialog_plan_expire_message)
                        , intent);
            }
        }
        ErrorDialogBuilder builder = new ErrorDialogBuilder(activity);
        builder.setMessageTitle(R.string.title_plan_premium_renew)
                .setMessageMessage1(R.string.msg1_plan_premium_renew)
                .setMessageMessage2(R.string.msg2_plan_premium_renew_2)
                .setMessageMessage3(R.string.msg3_plan_premium_renew)
                .setPositiveText(activity.getString(R.string.button_premium_renew))
                .setNegativeText(null)
                .setNeutralText(null)
                .addMessageDialogListener(builder.new MessageDialogListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        showPlanDialog(activity, true);
                    }
                });
        final Dialog alertDialog  = builder.create();
        // The finishing check runs now, but show() runs on a later main-loop turn; the
        // BadTokenException catch covers an activity window that is gone by then.
        if (!activity.isFinishing()) {


            Handler handler = new Handler(activity.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                        try {
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException e) {

                        }
                }

            });

        }
        return alertDialog;
    }


    /**
     * On API 23 and above, asks the user to exempt the app from battery optimization, returning
     * the dialog or null when no prompt is needed. force_check bypasses both the once-per-process
     * flag and the stored preference. Without it, a prompt needs checkBattery still set and a
     * stored check value of 0. Exceptions are logged through DishManager.eventError and yield
     * null.
     */
    static public Dialog checkBatteryOptimzation(Context context, boolean force_check) {
        tempContext = context;
        // a stored check value of 0 means the user has not been asked yet
        if (Build.VERSION.SDK_INT >= 23
                && (force_check || checkBattery && PrefManager.getBatterOptimizationCheck(context) == 0)) {
            // Cleared before the system query, so a later unforced call is skipped even if this
            // one throws or finds the app already exempt.
            checkBattery = false;
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                String packageName = tempContext.getPackageName();

                // An app that is already exempt gets no dialog, and the method returns null.
                if (!pm.isIgnoringBatteryOptimizations(packageName))
                    return requestBatteryOptimization(packageName, force_check);

            } catch (Exception e) {
                DishManager.eventError("AlertUtils", "checkBatteryOptimzation has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Builds the prompt on tempContext, which checkBatteryOptimzation must already have set. The
     * dialog cannot be cancelled, so one of its buttons must be pressed; Yes opens the system
     * request screen for the package.
     */
    @TargetApi(Build.VERSION_CODES.M)
    static Dialog requestBatteryOptimization(final String packageName, boolean required) {
        AlertDialog.Builder builder = new AlertDialog.Builder(tempContext)
                .setTitle(R.string.title_battery_optimization)
                .setMessage(R.string.msg_battery_optimization)
                .setCancelable(false)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {

                            Intent intent = new Intent();

                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

                            // The request action expects a package: URI that names the app asking
                            // for the exemption.
                            intent.setData(Uri.parse("package:" + packageName));

                            // Starting may throw when no activity handles the action; the error is
                            // logged instead of propagated.
                            tempContext.startActivity(intent);
                        } catch (Exception e) {
                            DishManager.eventError("AlertUtils", "Not able to launch ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: " + e.getMessage());
                        }

                    }

                });
        // A required check offers only Cancel besides Yes. An optional one adds Ignore, which
        // closes for now, and Ignore forever, which stores 1 so later unforced checks stop asking.
        if (required) {
            builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setNeutralButton(R.string.button_ignore_forever, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrefManager.setBatterOptimizationCheck(tempContext, 1);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;

    }

    /**
     * Tells the user the app must reset after a menu update and shows the stored menu version. The
     * dialog is not cancellable; its button dismisses and calls resetApp when the DishManager
     * singleton exists. It is shown only while the activity is non-null and not finishing.
     */
    static public void resetAfterMenuUpdate(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.title_reset_app_after_update_menu);
        builder.setMessage(activity.getString(R.string.msg_reset_app_after_update_menu, PrefManager.getMenuVer(activity)));
        builder.setPositiveButton(R.string.button_reset_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                DishManager dm = DishManager.getInstance();
                if (dm != null)
                    dm.resetApp(activity);
            }
        });
        builder.setCancelable(false);
        if (activity != null && !activity.isFinishing()) {
            builder.create().show();
        }
    }


    /**
     * Menu update entry point for a device whose connection handler is a Client; any other handler
     * shows err_menu_controller_not_found. With a negative stored menu version or is_sync_all, the
     * user is asked first: Force sync runs a full sync and Yes a normal one. Otherwise the prompt
     * is skipped and AsyncTaskCheckMenu runs.
     */
    static public void updateMenu(final DishManager dm, final Activity activity, final boolean is_sync_all) {

        if (dm.getConnectionManager() != null
                && dm.getConnectionManager().getHandler() != null
                && dm.getConnectionManager().getHandler() instanceof Client) {

            final Client client = (Client) dm.getConnectionManager().getHandler();
            // For example, a stored version of -1 prompts, while 0 or higher with is_sync_all
            // false goes straight to the check task.
            if (PrefManager.getMenuVer(activity) < 0 || is_sync_all) {
                MessageDialogBuilder builder = new MessageDialogBuilder(activity);
                // The full-sync prompt appends the manager's sync info and sets no positive text;
                // the menu prompt sets Yes. Both get Force sync and No below.
                if (is_sync_all) {
                    builder.setMessageTitle(R.string.title_full_sync);
                    builder.setMessageMessage2(activity.getString(R.string.msg_database_outdated_request_to_update) + "\n" + dm.getSyncInfo());
                } else {
                    builder.setMessageTitle(R.string.pref_title_menu);
                    builder.setMessageMessage2(R.string.msg_menu_outdated_request_to_update);
                    builder.setPositiveText(activity.getString(R.string.button_yes));
                }
                final Dialog menu_dialog = builder
                        .setNeutralText(activity.getString(R.string.button_force_sync))
                        .setNegativeText(activity.getString(R.string.button_no))
                        .addMessageDialogListener(builder.new MessageDialogListener() {
                            @Override
                            public void onNeutralClick(DialogInterface dialog, int which) {
                                onClickMenuSync(dm, activity, true);
                            }

                            @Override
                            public void onPositiveClick(DialogInterface dialog, int which) {
                                onClickMenuSync(dm, activity, false);
                            }

                        })
                        .create();
                menu_dialog.show();
            } else {


                // Runs the menu check task with the single parameter 0.
                TaskHelper.execute(activity, new AsyncTaskCheckMenu(activity, dm), new Integer[]{0});

            } // menu version

        } else {

            showDialogMsg(activity, R.string.pref_title_menu, R.string.err_menu_controller_not_found);

        }
    }

    /**
     * Runs AsyncTaskSyncMenu with a null third argument and a single empty-string parameter;
     * is_sync_all is passed straight to the task.
     */
    static public void onClickMenuSync(final DishManager dm, final Activity activity, boolean is_sync_all) {

        TaskHelper.execute(activity, new AsyncTaskSyncMenu(activity, dm, null, is_sync_all), new String[]{""});

    }

    /**
     * Two-button confirmation: Confirm calls notifySuccess and No calls notifyFailure, each after
     * dismissing, and a null listener is allowed. Closing with back or an outside touch calls
     * neither.
     */
    static public void showConfirmationDialog(final Context context, String title, String message,final OnCompleteListener onCompleteListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onCompleteListener != null)
                    onCompleteListener.notifySuccess();
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (onCompleteListener != null)
                    onCompleteListener.notifyFailure();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Plain message with an OK button that only closes; unlike the int-title overload it has no
     * finishing-activity guard or exception catch.
     */
    static public void showDialogMsg(final Activity activity, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    /**
     * A title id of 0 or less leaves the dialog without a title. Showing is skipped for a
     * finishing activity, and any exception from show is swallowed.
     */
    static public void showDialogMsg(final Activity activity, final int title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        if (activity != null && !activity.isFinishing()) {
            try {
                builder.create().show();
            } catch (Exception e) {

            }
        }
    }
    /**
     * OK calls notifySuccess and the fixed-text Ignore button calls notifyFailure, so the listener
     * must be non-null; closing with back calls neither.
     */
    static public void showDialogMsgPrintBill(final Activity activity, final int title, final String message,final OnCompleteListener onCompleteListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onCompleteListener.notifySuccess();
            }
        });
        builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                onCompleteListener.notifyFailure();
            }
        });
        builder.create().show();

    }
    /**
     * Resolves the message id and delegates, so the finishing-activity guard and the catch of the
     * string overload apply.
     */
    static public void showDialogMsg(final Activity activity, final int title, final int message) {
        showDialogMsg(activity, title, activity.getString(message));
    }

    /**
     * Opens the system date and time settings, toasting msg_intent_not_supported when no activity
     * handles the intent.
     */
    @TargetApi(15)
    static public void launchTimeSetting(final Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        } catch (Exception e) {
            AlertUtils.showToast(activity, R.string.msg_intent_not_supported);
        }
    }

    /**
     * Opens the system Wi-Fi picker, with the same unsupported-intent toast as a fallback.
     */
    @TargetApi(14)
    public static void launchWifiSetting(Context context) {
        try {
            context.startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
        } catch (Exception e) {
            AlertUtils.showToast(context, R.string.msg_intent_not_supported);
        }
    }

    /**
     * Returns the order-line editor without showing anything, for callers that drive it
     * themselves.
     */
    public static UIOpenDishComment getEditOrderDialog(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
        return new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail);
    }

    /**
     * Builds an editor for the line and shows its edit dialog, returning that dialog.
     */
    public static Dialog createEditOrderDialog(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
        return new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail).showDialogEdit();
    }

    /**
     * Same as the plain overload, but the editor opens in the given MODE.
     */
    public static Dialog createEditOrderDialog(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail, UIOpenDishComment.MODE mode) {
        return new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail).showDialogEdit(mode);
    }

    /**
     * Shows the editor's More dialog for the line.
     */
    public static Dialog createEditOrderMore(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
        return new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail).showDialogMore();
    }

    /**
     * Identical to getEditOrderDialog; both return a fresh, unshown editor.
     */
    public static UIOpenDishComment getUiOpenDishComment(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
        return new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail);
    }

    /**
     * Gatekeeper for cancelling one line. A status of 7 or more only toasts the after-paid
     * message. A status from 1 to 6 needs dm.isUserCancelOrder(), otherwise the not-allowed toast
     * is shown. A status of 0 or less, or a user who may cancel, goes on to ask for a cancel
     * reason. For example, status 3 with user cancel disabled only toasts.
     */
    public static void cancelOrderDetail(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
        if (orderDetail.getStatus() < OrderDetail.STATUS.PAID) {
            if (orderDetail.getStatus() > 0 && !dm.isUserCancelOrder()) {
                AlertUtils.showToast(activity, R.string.msg_cancel_order_not_allowed);
                return;
            } else {
                new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail).getCancelReason();
            }
        } else {
            AlertUtils.showToast(activity, R.string.msg_checkout_edit_progress_not_allowed_after_paid);
        }

    }

    /**
     * Builds a fresh editor and delegates to its takeAway with the caller's listener, order and
     * mode.
     */
    public static void takeAway(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail, UIOpenDishComment.MODE mode, final OnCompleteListener onCompleteListener) {
        UIOpenDishComment uiOpenDishComment = new UIOpenDishCommentWithOrderDetail(activity, dm, order, orderDetail);
        uiOpenDishComment.takeAway(onCompleteListener, order, mode);
    }

    /**
     * Weighing-scale dialog driven by scaleHolder, which starts from the weight in commentOrg and
     * reports through listener. OK calls complete, Clear calls reset, and cancelling calls cancel.
     */
    public static void showWeighingScale(final Activity activity, String title, String commentOrg, double priceMin, double priceMax, boolean edit, final OnCompleteListenerWithValue listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        LayoutInflater inflater = activity.getLayoutInflater();
        View mView = inflater.inflate(R.layout.dialog_weighing_scale, null);
        builder.setView(mView);
        final scaleHolder holder = new scaleHolder(activity, mView, priceMin, priceMax, edit, listener);
        holder.setWeightFromComment(commentOrg);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.complete();
            }
        });
        builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                holder.reset();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                holder.cancel();
            }
        });

        builder.setCancelable(true);
        // builder.show() creates and shows in one call, and start() runs only after that, so the
        // holder begins once the dialog is up; the dialog is not returned.
        builder.show();
        holder.start();
    }

    /**
     * Edits an order's internal note, prefilled from its special note. OK reports the typed text
     * through notifySuccess, or notifyFailure(null) when the field is empty; Cancel also reports
     * failure. Back or an outside touch closes the dialog without calling the listener.
     */
    public static void showPaymenNote(final Activity activity, final Order order, final PaymentSetting ps, final OnCompleteListenerWithValue listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_title_internal_note);
        LayoutInflater inflater = activity.getLayoutInflater();
        View mView = inflater.inflate(R.layout.dialog_internal_note, null);
        builder.setView(mView);
        final EditText etNote = (EditText) mView.findViewById(R.id.editTextName);
        if (!TextUtils.isEmpty(order.getSpecialNote())) {
            etNote.setText(order.getSpecialNote());
        }
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (listener != null) {
                            String note = etNote.getText().toString();
                            if (TextUtils.isEmpty(note)) {
                                listener.notifyFailure(null);
                            } else {
                                listener.notifySuccess(note);
                            }
                        }
                    }

                }

        );

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.notifyFailure(null);
                }

            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // The window exists once create() has run, so the keyboard mode is set before showing and
        // the keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();

    }


    /**
     * Renders the order's bill through a temporary one-printer setup and shows it as a preview.
     * With user_print_bill the dialog is cancellable and offers Cancel, Print, which sends
     * notifySuccess(null), and, when print_paid_option is set, Print paid, which sends
     * notifySuccess(1). Otherwise it cannot be cancelled, and Exit sends null while Print sends 1.
     * Rendering errors are logged without a dialog, and a missing current printer toasts a setup
     * hint.
     */
    public static void billing(final Activity activity, final DishManager dm, final Order order, final OnCompleteListenerWithValue listener, boolean print_paid_option, boolean user_print_bill) {
        List<PrinterSetting> printerSettings = new ArrayList<>();

        // A single temporary network printer: 576 columns, brand "internal", loopback address,
        // with its type taken from PrinterResource.getPrinterType using arguments 1, 0 and false.
        PrinterSetting ps = new TempNetworkPrinter(activity);

        ps.setCol(576);

        ps.setBrand("internal");
        ps.setAddess("127.0.0.1");

        ps.setType(PrinterResource.getPrinterType(activity, 1, 0, false));

        printerSettings.add(ps);


        PrintReceiptGeneric pr = new PrintReceiptGeneric(printerSettings, 1, dm, order);
        if (pr.getCurPrinter() != null) {
            try {
                final Object receipt = pr.getPrint(pr.getCurPrinter());
                View mView;
                LayoutInflater inflater = LayoutInflater.from(activity);
                mView = inflater.inflate(R.layout.dialog_receipt_preview, null);

                // A null receipt shows nothing, and the listener is never called.
                if (receipt != null) {
                    if (receipt instanceof Bitmap) {
                        mView.findViewById(R.id.textMessage).setVisibility(View.GONE);
                        ImageView imageView = (ImageView) mView.findViewById(R.id.imageMessage);
                        imageView.setImageBitmap((Bitmap) receipt);
                    } else {
                        mView.findViewById(R.id.imageMessage).setVisibility(View.GONE);

                        TextView textView = (TextView) mView.findViewById(R.id.textMessage);
                        // Any result that is not a Bitmap is cast to String; another type would
                        // throw here and be logged by the catch below.
                        textView.setText((String) receipt);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(R.string.msg_preview_receipt)
                            .setView(mView)
                            .setCancelable(user_print_bill);
                    // Without a listener, the preview is view-only, with one OK button that just
                    // closes it.
                    if (listener != null) {
                        if (user_print_bill) {
                            builder.setNegativeButton(R.string.button_cancel, null);
                            builder.setPositiveButton(R.string.button_print, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.notifySuccess(null);
                                }
                            });
                            if (print_paid_option) {
                                builder.setNeutralButton(R.string.button_print_paid, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        listener.notifySuccess(1); // paid
                                    }
                                });
                            }
                        } else {
                            builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.notifySuccess(null);
                                }
                            });
                            builder.setPositiveButton(R.string.button_print, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.notifySuccess(1); // paid
                                }
                            });
                        }

                    } else {
                        builder.setNegativeButton(R.string.button_ok, null);
                    }

                    AlertDialog dialog = builder.create();
                    if (user_print_bill) {
                        dialog.setCanceledOnTouchOutside(true);
                    }
                    // Shown through ActivityHelper rather than by calling show() directly.
                    ActivityHelper.showDialog(activity, dialog);
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "Encountered " + e.getClass().toString() + ":" + e.getMessage());

            }


        } else {
            Toast.makeText(activity, activity.getString(R.string.self_order_billing_setup_printer),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Uses the same preview pipeline as billing, for quick actions on an order. The title carries
     * the order status as text, and the dialog closes on an outside touch. With a listener, Bill,
     * Save and Confirm call its negative, neutral and positive callbacks, each with null. Only
     * ErrorException is caught, and it is printed rather than logged.
     */
    public static void quick_action(final Activity activity, final DishManager dm, final Order order, final OnAlertDialogClickListener listener) {
        try {
            List<PrinterSetting> printerSettings = new ArrayList<>();

            PrinterSetting ps = new TempNetworkPrinter(activity);

            ps.setCol(576);

            ps.setBrand("internal");
            ps.setAddess("127.0.0.1");

            ps.setType(PrinterResource.getPrinterType(activity, 1, 0, false));

            printerSettings.add(ps);


            PrintReceiptGeneric pr = new PrintReceiptGeneric(printerSettings, 1, dm, order);
            if (pr.getCurPrinter() != null) {
                final Object receipt = pr.getPrint(pr.getCurPrinter());
                View mView;
                LayoutInflater inflater = LayoutInflater.from(activity);
                mView = inflater.inflate(R.layout.dialog_receipt_preview, null);

                if (receipt != null) {
                    if (receipt instanceof Bitmap) {
                        mView.findViewById(R.id.textMessage).setVisibility(View.GONE);
                        ImageView imageView = (ImageView) mView.findViewById(R.id.imageMessage);
                        imageView.setImageBitmap((Bitmap) receipt);
                    } else {
                        mView.findViewById(R.id.imageMessage).setVisibility(View.GONE);

                        TextView textView = (TextView) mView.findViewById(R.id.textMessage);
                        textView.setText((String) receipt);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // With no order, the status part of the title falls back to the literal
                    // "Null".
                    String titleStr = activity.getString(R.string.title_preview, "Null");
                    if (order != null)
                        titleStr = activity.getString(R.string.title_preview, OrderDetail.convertStatusToString(order.getStatus()));

                    builder.setTitle(titleStr)
                            .setView(mView)
                            .setCancelable(false);
                    if (listener != null) {

                        builder.setNegativeButton(R.string.button_bill, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickNegativeButton(null);
                            }
                        });


                        builder.setNeutralButton(R.string.button_save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickNeutralButton(null);
                            }
                        });


                        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onClickPositiveButton(null);
                            }
                        });


                    }


                    AlertDialog dialog = builder.create();
                    // The builder was made non-cancellable, but this call lets an outside touch
                    // close the preview without calling the listener.
                    dialog.setCanceledOnTouchOutside(true);

                    ActivityHelper.showDialog(activity, dialog);
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.self_order_billing_setup_printer),
                        Toast.LENGTH_LONG).show();
            }
        } catch (ErrorException e) {
            e.printStackTrace();
        }
    }


    /**
     * Order-line editor bound to one OrderDetail and its Order. It fills UIOpenDishComment's
     * activity and manager fields and resolves the line's Dish. Edits change the OrderDetail in
     * place, log an action with the current operator and mark the line dirty; save then stamps the
     * time, re-keys the line in the order and notifies observers. Child lines are those whose
     * parent global id equals this line's initial create time, and cancel, discount and add checks
     * extend to them.
     */
    static class UIOpenDishCommentWithOrderDetail extends UIOpenDishComment {
        OrderDetail orderDetail;
        Order order;

        /**
         * True when the resolved dish's getSmsDishIdPref() equals -10000; set only in the
         * constructor and passed into the price lookups.
         */
        boolean openDish = false;

        /**
         * Switched on by addOrderDetail, so save then notifies observers with the whole order
         * instead of null.
         */
        boolean refreshAll = false;
        /**
         * Null when the manager has no dish for the line's id; the getters then fall back to null
         * or 1.
         */
        Dish dish;

        UIOpenDishCommentWithOrderDetail(final Activity activity, final DishManager dm, final Order order, final OrderDetail orderDetail) {
            this.activity = activity;
            this.manager = dm;
            this.orderDetail = orderDetail;
            this.order = order;
            // The order's cache is reset before any edit. order may be null, and every order-level
            // step below then skips.
            if (order != null) {
                order.resetCache();
            }
            // orderDetail must be non-null, since its dish id is read here.
            this.dish = dm.getDish(orderDetail.getDishId());
            if (dish != null && dish.getSmsDishIdPref() == Dish.SMS_ID_OPEN) {
                openDish = true;
            }
        }

        @Override
        public OrderDetail getOrderDetail() {
            return orderDetail;
        }

        /**
         * Clones only when the line belongs to an order; otherwise it returns null.
         */
        public OrderDetail cloneOrderDetail() {
            if (order != null) {
                return orderDetail.clone();
            }
            return null;
        }

        /**
         * Adds a line to the order with flags true and false and sets refreshAll so later saves
         * notify with the order; without an order it does nothing and returns false.
         */
        public boolean addOrderDetail(OrderDetail orderDetail) {
            if (order != null) {
                refreshAll = true;
                order.addDetail(orderDetail, true, false);
                return true;
            }
            return false;
        }

        public String getOriginalDishName() {
            if (dish != null) {
                return dish.getName();
            }
            return null;
        }

        public Dish getDish() {
            return dish;
        }


        public String getOrderDetailDishName() {
            return orderDetail.getDishName();
        }

        public void setOrderDetailDishName(String name) {
            orderDetail.setDishName(name);
        }

        public boolean isOpen() {
            return openDish;
        }

        public int getQuantity() {
            return orderDetail.getQuantity();
        }

        /**
         * Passes the order along with the new quantity and marks the line dirty, but does not
         * save; it always returns true.
         */
        @Override
        public boolean setQuantity(int qty) {
            orderDetail.setQuantity(order, qty);
            orderDetail.setDirty(true);
            return true;
        }

        /**
         * isOpen() selects the open-dish variant of the stored original price.
         */
        public double getOriginalPriceValue() {
            return orderDetail.getOriginalPriceVal(isOpen());
        }

        public double getPriceBeforeDiscountValue() {
            return orderDetail.getPriceBeforeDiscountVal(isOpen());
        }

        public double getPriceValue() {
            return orderDetail.getPriceValue();
        }

        public String getPriceName() {
            return orderDetail.getPriceName();
        }

        public void setPriceValue(double val) {
            orderDetail.setPriceValue(val);
        }

        public double getWeight() {
            return orderDetail.getCommentWeight();
        }

        /**
         * Without a dish the factor is 1, so a weight of 0.5 stays 0.5.
         */
        public double getWeightConversion() {
            if (dish != null) {
                return dish.getWeightConversion();
            }
            return 1.0f;
        }

        public void setOriginalPriceValue(double price) {
            orderDetail.setOriginalPriceVal(price);
        }

        public void setPriceBeforeDiscountValue(double price) {
            orderDetail.setPriceBeforeDiscountVal(price);
        }

        public String getComment() {
            return orderDetail.getComment(true, false);
        }

        public void setComment(String comment) {
            orderDetail.setComment(comment);
        }

        /**
         * Gives the line status 8 with the note. If the line is top-level (parent global id 0 or
         * less), every child line gets the same status and note. setAction always logs on this
         * editor's line, so each cancelled child adds another CANCEL entry there. save is not
         * called here.
         */
        public void setCancel(String note) {
            setAction("CANCEL");
            orderDetail.setStatus(OrderDetail.STATUS.CANCEL);
            orderDetail.setCancelNote(note);
            orderDetail.setDirty(true);
            // Children are matched by parent global id equal to this line's initial create time.
            if (order != null && orderDetail.getParentGlobalId() <= 0) {

                long parentId = orderDetail.getInitialCreateTime();
                List<OrderDetail> orderDetailArrayList = order.getAll(false);
                for (OrderDetail od : orderDetailArrayList) {
                    if (od.getParentGlobalId() == parentId) {
                        setAction("CANCEL");
                        od.setStatus(OrderDetail.STATUS.CANCEL);
                        od.setCancelNote(note);
                        od.setDirty(true);
                    }
                }
            }
        }

        /**
         * Marks a line as waste. It requires an allowable discount of at least 100, or it shows a
         * no-permission message and returns. A null note restores the original price and clears
         * the message and discount note. A note sets the price to 0, storing the original price
         * first if none is held, and writes the note as both message and discount note.
         */
        private void setWaste(OrderDetail orderDetail, String note) {
            double discount = manager.userAllowableDiscount();
            if (discount < 100) {
                showDialogMsg(activity, R.string.title_no_permission, R.string.msg_no_permmsion_wastage);
                return;
            }
            if (order != null) {
                order.resetCache();
            }
            setAction("waste_log");

            if (note == null) {
                orderDetail.setPriceValue(orderDetail.getOriginalPriceVal(isOpen()));
                orderDetail.setMessage("");
                orderDetail.setItemDiscountNote("");
            } else {

                // The original price is recorded before zeroing, so a later null-note call can
                // restore it.
                double priceValue = orderDetail.getOriginalPriceVal(isOpen());

                if (!orderDetail.hasOriginalPriceVal(isOpen())) {
                    orderDetail.setOriginalPriceVal(priceValue);
                }

                orderDetail.setPriceValue(new Double(0f));
                orderDetail.setItemDiscountNote(note);
                orderDetail.setMessage(note);

            }
            orderDetail.setDirty(true);
        }

        /**
         * Applies a percentage discount to one line. It refuses when the percentage exceeds the
         * user's allowance or the note contains [ND]. The base is the original price, or the
         * current price when the original is 0. A note ending in # is stored with only the #
         * removed. Other notes get the formatted percent, and usually the base price after @,
         * appended. The new price is the base scaled by (100 - percent) / 100 and formatted in the
         * order's currency, or the manager's when there is no order.
         */
        private void setDiscount(OrderDetail orderDetail, String note, double doubleMessage) {
            if (doubleMessage > manager.userAllowableDiscount()) {
                showDialogMsg(activity, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, doubleMessage));

                return;
            }
            if (note != null && (note.contains("[ND]"))) {
                showToast(activity, R.string.can_not_apply_discount);
                return;
            }
            DecimalFormat formatterCurrency = null;
            if (order != null) {
                order.resetCache();
                formatterCurrency = order.getFormatterCurrency();
            } else {
                formatterCurrency = DishManager.getInstance().getCurrencyFormat(false);
            }

            setAction("item_discount_log");

            // A zero percentage removes the discount, restoring the original price and clearing
            // both notes.
            if (doubleMessage == 0.0) {
                orderDetail.setPriceValue(orderDetail.getOriginalPriceVal(isOpen()));
                orderDetail.setMessage("");
                orderDetail.setItemDiscountNote("");
            } else {
                double originalPrice = orderDetail.getOriginalPriceVal(isOpen());
                final Dish dish = manager.getDish(orderDetail.getDishId());
                double priceValue = originalPrice;
                // Falls back to the current price when no original price is held, so a discount
                // can still be computed.
                if (priceValue == 0.0) {
                    priceValue = orderDetail.getPriceValue();
                }
                if (note.endsWith("#")) {
                    orderDetail.setItemDiscountNote(note.substring(0, note.length() - 1));
                } else {
                    String priceInPercent = manager.formatPercent(doubleMessage);
                    orderDetail.setItemDiscountNote(note + " (" + priceInPercent + ")");
                }

                // Stores the base as the original when none exists, or when the stored original is
                // 0 and the base is positive, so removing the discount later restores the right
                // price.
                if (!orderDetail.hasOriginalPriceVal(isOpen()) || (originalPrice == 0.0 && priceValue > 0.0)) {
                    orderDetail.setOriginalPriceVal(priceValue);
                }
                // Negative base: the note set above stays, but the price is not touched and a
                // toast explains why.
                if (priceValue < 0) {
                    DishManager.eventError("AlertUtils", "Price(" + Double.toString(priceValue) + ")is negative so cannot give discount");

                    AlertUtils.showToast(activity, R.string.msg_discount_is_not_allowed_neg_price);
                } else if (priceValue == 0.0f) {
                    if (doubleMessage == 100.0f) {
                        orderDetail.setPriceValue(new Double(0f));
                        if (note.endsWith("#")) {
                            orderDetail.setItemDiscountNote(note.substring(0, note.length() - 1));
                        } else {
                            orderDetail.setItemDiscountNote(note);
                        }
                    }
                } else {
                    // At 100 percent the price becomes 0 and the note ends with @ and the base
                    // price. Other percentages scale the price and append the percent, plus @ base
                    // price unless the dish is open.
                    if (doubleMessage == 100.0f) {
                        orderDetail.setPriceValue(new Double(0f));
                        if (note.endsWith("#")) {
                            orderDetail.setItemDiscountNote(note.substring(0, note.length() - 1));
                        } else {
                            orderDetail.setItemDiscountNote(note + " @ " + manager.formatPrice(priceValue, false));
                        }
                    } else {
                        // Example: 15 percent on a base of 20.00 gives (100 - 15) * 20.00 / 100 =
                        // 17.00, then rounded through the currency formatter.
                        orderDetail.setPriceValue(manager.getPriceFormatted(formatterCurrency, (100 - doubleMessage) * priceValue / 100));
                        if (note.endsWith("#")) {
                            orderDetail.setItemDiscountNote(note.substring(0, note.length() - 1));
                        } else {
                            String priceInPercent = manager.formatPercent(doubleMessage);
                            if (dish != null && dish.isOpen()) {
                                orderDetail.setItemDiscountNote(note + " " + priceInPercent);
                            } else {
                                orderDetail.setItemDiscountNote(note + " " + priceInPercent + " @ " + manager.formatPrice(priceValue, false));
                            }
                        }
                    }
                }
            }
            orderDetail.setDirty(true);
        }

        /**
         * Complimentary variant with the same permission and [ND] checks. Zero restores the price
         * and clears the notes. 100 sets the complimentary price to 0 and appends @ base price to
         * the note unless the note ends in #. Every call that passes the checks flags the line
         * complimentary, including the zero case.
         */
        private void setDiscountComplimentary(OrderDetail orderDetail, String note, double doubleMessage) {
            if (doubleMessage > manager.userAllowableDiscount()) {
                showDialogMsg(activity, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, doubleMessage));
                return;
            }
            if (note != null && (note.contains("[ND]"))) {
                showToast(activity, R.string.can_not_apply_discount);
                return;
            }

            setAction("item_discount_log");

            if (doubleMessage == 0.0) {
                orderDetail.setPriceValue(orderDetail.getOriginalPriceVal(isOpen()));
                orderDetail.setMessage("");
                orderDetail.setItemDiscountNote("");
            } else {
                double priceValue = orderDetail.getOriginalPriceVal(isOpen());
                if (priceValue == 0.0) {
                    priceValue = orderDetail.getPriceValue();
                }
                // Only exactly 100 changes a price here; 50, for example, flags the line
                // complimentary but leaves its price and notes unchanged.
                if (doubleMessage == 100.0f) {
                    orderDetail.setPriceValueComplimentary(new Double(0f));
                    if (note.endsWith("#")) {
                        orderDetail.setItemDiscountNote(note.substring(0, note.length() - 1));
                    } else {
                        orderDetail.setItemDiscountNote(note + " @ " + manager.formatPrice(priceValue, false));
                    }
                }
            }
            orderDetail.setIsComplimentary(true);
            orderDetail.setDirty(true);
        }

        /**
         * Public entry for a line discount. It checks the allowance and looks for [ND] in the
         * line's price name, while the private overload checks the note. It applies the discount
         * to this line, and to each non-cancelled child (status other than 8) when the
         * item-discount-group preference is 1, then saves this line.
         */
        public void setDiscount(String note, double doubleMessage) {
            if (doubleMessage > manager.userAllowableDiscount()) {
                showDialogMsg(activity, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, doubleMessage));
                return;
            }
            String dishPriceName = orderDetail.getPriceName();
            if (dishPriceName != null && (dishPriceName.contains("[ND]"))) {
                showToast(activity, R.string.can_not_apply_discount);
                return;
            }

            setDiscount(orderDetail, note, doubleMessage);
            orderDetail.setDirty(true);
            // Only a top-level line (parent global id 0 or less) passes the discount on, matching
            // children by its initial create time.
            if (PrefManager.getItemDiscountGroup(activity) == 1 && order != null && orderDetail.getParentGlobalId() <= 0) {

                long parentId = orderDetail.getInitialCreateTime();
                List<OrderDetail> orderDetailArrayList = order.getAll(false);
                for (OrderDetail od : orderDetailArrayList) {
                    if (od.getParentGlobalId() == parentId && od.getStatus() != OrderDetail.STATUS.CANCEL) {
                        setDiscount(od, note, doubleMessage);
                    }
                }
            }
            save(orderDetail);
        }

        /**
         * Marks this line complimentary, then, under the same group preference and top-level rule,
         * discounts its non-cancelled children before saving this line.
         */
        public void setDiscountComplimentary(String note, double doubleMessage) {
            if (doubleMessage > manager.userAllowableDiscount()) {
                showDialogMsg(activity, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, doubleMessage));
                return;
            }
            setDiscountComplimentary(orderDetail, note, doubleMessage);
            orderDetail.setDirty(true);
            if (PrefManager.getItemDiscountGroup(activity) == 1 && order != null && orderDetail.getParentGlobalId() <= 0) {

                long parentId = orderDetail.getInitialCreateTime();
                List<OrderDetail> orderDetailArrayList = order.getAll(false);
                for (OrderDetail od : orderDetailArrayList) {
                    if (od.getParentGlobalId() == parentId && od.getStatus() != OrderDetail.STATUS.CANCEL) {
                        // Children receive the regular private setDiscount with the same note and
                        // percentage, not the complimentary variant, so they are not flagged
                        // complimentary.
                        setDiscount(od, note, doubleMessage);
                    }
                }
            }
            save(orderDetail);
        }

        /**
         * Checks the waste permission, then the private overload checks it again; only this line
         * is wasted, child lines are untouched, and the line is saved.
         */
        public void setWaste(String note) {
            double discount = manager.userAllowableDiscount();
            if (discount < 100) {
                showDialogMsg(activity, R.string.title_no_permission, R.string.msg_no_permmsion_wastage);
                return;

            }
            setWaste(orderDetail, note);
            orderDetail.setDirty(true);

            save(orderDetail);
        }

        public int getStatus() {
            return orderDetail.getStatus();
        }

        /**
         * Looks up the set meal keyed by this line's initial create time; order must be non-null
         * here.
         */
        public Order.SetMeal getSetMeal() {
            return order.getSetMeal(orderDetail.getInitialCreateTime());
        }

        /**
         * Logs the short status name as the action before changing the status; saving is left to
         * the caller.
         */
        public void setStatus(int status) {
            setAction(OrderDetail.convertStatusToShortString(status));

            orderDetail.setStatus(status);
        }

        public long getOrderNo() {
            return orderDetail.getReceiptNo();
        }

        public void setMessage(String message) {
            orderDetail.setMessage(message);
        }

        public String getMessage() {
            return orderDetail.getMessage();
        }

        /**
         * Always logs on this editor's own line, whichever line is being changed, with the
         * operator JSON from PrefManager.getActorInfo.
         */
        @Override
        public void setAction(String action) {
            JSONObject operator = PrefManager.getActorInfo(activity);
            orderDetail.logAction(action, operator);
        }

        /**
         * A null argument saves this editor's line. The modified time is set from the current
         * clock, the line is marked dirty, and the order re-keys it and is marked dirty. Observers
         * receive the order when refreshAll was set by addOrderDetail, and null otherwise.
         */
        @Override
        public void save(OrderDetail od) {
            if (od == null) {
                od = orderDetail;
            }
            od.setModifiedTime(System.currentTimeMillis());
            od.setDirty(true);
            if (order != null) {
                order.updateKey(od);
                order.setDirty(true);
            }
            if (refreshAll) {
                manager.notifyDishManagerObserver(order);
            } else {
                manager.notifyDishManagerObserver(null);
            }

        }

        /**
         * Refuses adding only when this top-level line has at least one non-cancelled child
         * (status other than 8); child lines and lines without an order always allow it.
         */
        @Override
        public boolean supportAddOrder() {
            if (order != null && orderDetail.getParentGlobalId() <= 0) {

                long parentId = orderDetail.getInitialCreateTime();
                List<OrderDetail> orderDetailArrayList = order.getAll(false);
                for (OrderDetail od : orderDetailArrayList) {
                    if (od.getParentGlobalId() == parentId && od.getStatus() != OrderDetail.STATUS.CANCEL) {

                        return false;
                    }
                }
            }
            return true;
        }


    }

    private void setProgress() {
    }
}
