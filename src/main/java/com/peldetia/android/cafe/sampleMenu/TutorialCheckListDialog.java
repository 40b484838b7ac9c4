/*
 * Shows the same setup checklist as one shared AlertDialog over a caller's activity. getInstance
 * reuses one static object but rebuilds the dialog on every call. The rebuild inflates the
 * checklist layout, seeds the checkboxes from TutorialCheckListHelper and applies the cancelable
 * flag to both back presses and outside touches. Item taps dismiss the dialog and start the
 * matching screen from the stored activity. Submit marks setup complete, clears the show flag,
 * tears down the TutorialView overlay, dismisses and sends the analytics summary.
 */
package com.peldetia.android.cafe.sampleMenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.setting.PrefManager;

public class TutorialCheckListDialog implements View.OnClickListener {
    public static final String TUT_MODE_KEY = "tut_mode_key";

    /**
     * One instance is shared across callers, and each getInstance call replaces its activity and
     * views.
     */
    private static TutorialCheckListDialog mInstance;
    /**
     * Static so that dismiss and isShowing can reach it without an instance. It holds the dialog
     * built by the latest init.
     */
    private static AlertDialog mAlertDialog;
    private boolean mCancelable;

    private Activity mContext;
    private LayoutInflater mLayoutInflater;

    private LinearLayout mCheckItemRegistry;
    private LinearLayout mCheckItemMakeFirstSale;
    private LinearLayout mCheckItemViewSalesReport;
    private LinearLayout mCheckItemCreateFirstMenuItem;
    private Button mButtonSubmit;

    /**
     * Always calls setData, so each call rebuilds the dialog for the given activity. For example,
     * calling with activity A and then with activity B makes show, dismiss and isShowing act on
     * B's dialog.
     */
    public static TutorialCheckListDialog getInstance(Activity context, boolean cancelable) {
        if (mInstance == null) {
            mInstance = new TutorialCheckListDialog();
        }
        mInstance.setData(context, cancelable);
        return mInstance;
    }

    private TutorialCheckListDialog() {

    }

    private void setData(Activity context, boolean cancelable) {
        mContext = context;
        mCancelable = cancelable;
        mLayoutInflater = mContext.getLayoutInflater();
        init();
    }

    private void init() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle(R.string.tut_check_title);

        // With a null parent, the inflated root gets no layout params from a parent; setView later
        // places it inside the dialog.
        View checkView = mLayoutInflater.inflate(R.layout.activity_tutorial_check_list, null);

        mCheckItemRegistry = checkView.findViewById(R.id.check_item_registry);
        mCheckItemMakeFirstSale = checkView.findViewById(R.id.check_item_make_first_sale);
        mCheckItemViewSalesReport = checkView.findViewById(R.id.check_item_view_sales_report);
        mCheckItemCreateFirstMenuItem = checkView.findViewById(R.id.check_item_create_first_menu_item);
        mButtonSubmit = checkView.findViewById(R.id.button_submit);

        mCheckItemRegistry.setOnClickListener(this);
        mCheckItemMakeFirstSale.setOnClickListener(this);
        mCheckItemViewSalesReport.setOnClickListener(this);
        mCheckItemCreateFirstMenuItem.setOnClickListener(this);
        mButtonSubmit.setOnClickListener(this);

        // When no flag is stored, registry defaults to checked and the other three to unchecked.
        getCheckBox(mCheckItemRegistry).setChecked(TutorialCheckListHelper.isCheckRegistry(mContext));
        getCheckBox(mCheckItemMakeFirstSale).setChecked(TutorialCheckListHelper.isCheckFirstSale(mContext));
        getCheckBox(mCheckItemViewSalesReport).setChecked(TutorialCheckListHelper.isCheckSalesReport(mContext));
        getCheckBox(mCheckItemCreateFirstMenuItem).setChecked(TutorialCheckListHelper.isCheckFirstMenuItem(mContext));

        alertDialog.setView(checkView);
        // Cancelable controls dismissal by back press, and setCanceledOnTouchOutside below mirrors
        // it for taps outside the dialog.
        alertDialog.setCancelable(mCancelable);
        mAlertDialog = alertDialog.create();
        mAlertDialog.setCanceledOnTouchOutside(mCancelable);
    }

    /**
     * Does nothing until getInstance has built a dialog. The dismiss call before show acts on the
     * same dialog object that is then shown.
     */
    public void show() {
        if (mAlertDialog != null) {
            ActivityHelper.dismissDialog(mAlertDialog);
            mAlertDialog.show();
        }
    }

    public static void dismiss() {
        if (mAlertDialog != null) {
            ActivityHelper.dismissDialog(mAlertDialog);
        }
    }

    public static boolean isShowing() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Registry taps act only when the box is unchecked: they record setup step 48,
            // dismiss, and open SetupOnlineRegisterV3 without changing the box or the stored flag.
            case R.id.check_item_registry: {
                if (!getCheckBox(view).isChecked()) {
                    PrefManager.setSetupSteps(mContext, 48);
                    Intent intent = new Intent(mContext, SetupOnlineRegisterV3.class);
                    // Each branch dismisses before starting the next screen. The dialog stays
                    // referenced in mAlertDialog, so a later show can display it again.
                    ActivityHelper.dismissDialog(mAlertDialog);
                    mContext.startActivity(intent);
                }
                break;
            }
            case R.id.check_item_make_first_sale: {
                getCheckBox(view).setChecked(true);
                PrefManager.setSetupSteps(mContext, 42);
                Intent intent = new Intent(mContext, Cafe.class);
                // CLEAR_TOP clears the activities above an existing Cafe in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHelper.dismissDialog(mAlertDialog);
                mContext.startActivity(intent);
                break;
            }
            case R.id.check_item_view_sales_report: {
                getCheckBox(view).setChecked(true);
                PrefManager.setSetupSteps(mContext, 44);
                Intent intent = new Intent(mContext, Cafe.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHelper.dismissDialog(mAlertDialog);
                mContext.startActivity(intent);
                break;
            }
            case R.id.check_item_create_first_menu_item: {
                getCheckBox(view).setChecked(true);
                Intent intent = new Intent(mContext, AddDish.class);
                intent.putExtra(TUT_MODE_KEY, true);
                ActivityHelper.dismissDialog(mAlertDialog);
                mContext.startActivity(intent);
                break;
            }
            // Nothing here finishes mContext; only the dialog is dismissed before the analytics
            // event is sent.
            case R.id.button_submit: {
                PrefManager.setSetupSteps(mContext, PrefManager.SETUP_ID_COMPLETE);
                TutorialCheckListHelper.setCheckListShow(mContext, false);
                TutorialView.getInstance().removeView();
                TutorialView.getInstance().finish();
                ActivityHelper.dismissDialog(mAlertDialog);
                trackingEvent();
                break;
            }
        }
    }

    /**
     * Each row's first child must be the CheckBox, as in the activity_tutorial_check_list layout,
     * or the cast throws.
     */
    private CheckBox getCheckBox(View view) {
        return (CheckBox) ((ViewGroup) view).getChildAt(0);
    }

    /**
     * Builds the label and count the same way as the checklist activity: checked items in the
     * order Register, Order, Report, Menu, joined by " / ". For example, only report checked gives
     * "Report" with count 1.
     */
    private void trackingEvent() {

        boolean isRegistry = TutorialCheckListHelper.isCheckRegistry(mContext);
        boolean isOrder = TutorialCheckListHelper.isCheckFirstSale(mContext);
        boolean isReport = TutorialCheckListHelper.isCheckSalesReport(mContext);
        boolean isMenu = TutorialCheckListHelper.isCheckFirstMenuItem(mContext);

        String typeValues = "";
        long count = 0;
        if (isRegistry) {
            typeValues = "Register";
            count++;
        }
        if (isOrder) {

            if (typeValues.length() > 0) {
                typeValues += " / Order";
            } else {
                typeValues = "Order";
            }
            count++;
        }
        if (isReport) {

            if (typeValues.length() > 0) {
                typeValues += " / Report";
            } else {
                typeValues = "Report";
            }
            count++;
        }
        if (isMenu) {

            if (typeValues.length() > 0) {
                typeValues += " / Menu";
            } else {
                typeValues = "Menu";
            }
            count++;
        }

        AnalyticsManager.trackReferrer(mContext, "Ref",
                "2Tut", typeValues, count);
    }
}
