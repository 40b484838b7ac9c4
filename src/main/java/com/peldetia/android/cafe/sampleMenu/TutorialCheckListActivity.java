/*
 * Shows the four-item setup checklist as a full activity, seeding each checkbox from the flags
 * stored by TutorialCheckListHelper. Tapping a row marks its box. Every row except registry then
 * records a setup step in PrefManager or opens AddDish, jumps to the screen for that task and
 * finishes this one. Submit marks setup complete, turns off the checklist-show flag, tears down
 * the TutorialView overlay, finishes and sends an analytics event that summarizes the checked
 * items.
 */
package com.peldetia.android.cafe.sampleMenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.setting.PrefManager;

public class TutorialCheckListActivity extends Activity implements View.OnClickListener {
    public static final String CANCELABLE_KEY = "cancelable_key";
    public static final String TUT_MODE_KEY = "tut_mode_key";

    /**
     * Read from CANCELABLE_KEY in init and defaults to false, which makes onBackPressed a no-op.
     */
    private boolean mCancelable;
    /**
     * Each check item is a row layout whose first child must be the CheckBox, because getCheckBox
     * relies on that child order.
     */
    private LinearLayout mCheckItemRegistry;
    private LinearLayout mCheckItemMakeFirstSale;
    private LinearLayout mCheckItemViewSalesReport;
    private LinearLayout mCheckItemCreateFirstMenuItem;
    private Button mButtonSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_check_list);

        mCheckItemRegistry = findViewById(R.id.check_item_registry);
        mCheckItemMakeFirstSale = findViewById(R.id.check_item_make_first_sale);
        mCheckItemViewSalesReport = findViewById(R.id.check_item_view_sales_report);
        mCheckItemCreateFirstMenuItem = findViewById(R.id.check_item_create_first_menu_item);
        mButtonSubmit = findViewById(R.id.button_submit);

        init();
    }

    private void init() {

        mCancelable = getIntent().getBooleanExtra(CANCELABLE_KEY, false);

        mCheckItemRegistry.setOnClickListener(this);
        mCheckItemMakeFirstSale.setOnClickListener(this);
        mCheckItemViewSalesReport.setOnClickListener(this);
        mCheckItemCreateFirstMenuItem.setOnClickListener(this);
        mButtonSubmit.setOnClickListener(this);

        // The boxes reflect persisted flags: registry defaults to checked, and the other three
        // default to unchecked when nothing is stored.
        getCheckBox(mCheckItemRegistry).setChecked(TutorialCheckListHelper.isCheckRegistry(this));
        getCheckBox(mCheckItemMakeFirstSale).setChecked(TutorialCheckListHelper.isCheckFirstSale(this));
        getCheckBox(mCheckItemViewSalesReport).setChecked(TutorialCheckListHelper.isCheckSalesReport(this));
        getCheckBox(mCheckItemCreateFirstMenuItem).setChecked(TutorialCheckListHelper.isCheckFirstMenuItem(this));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only an unchecked registry row writes the preference. An already checked one is kept
            // checked, so a tap can never uncheck it.
            case R.id.check_item_registry: {
                if (!getCheckBox(view).isChecked()) {
                    TutorialCheckListHelper.setCheckRegistry(this, true);
                    getCheckBox(view).setChecked(true);
                } else {
                    getCheckBox(view).setChecked(true);
                }
                break;
            }
            case R.id.check_item_make_first_sale: {
                // Marks the box on screen only. The stored first-sale flag is not written here, so
                // the next load reads whatever the helper holds.
                getCheckBox(view).setChecked(true);
                PrefManager.setSetupSteps(this, 42);
                Intent intent = new Intent(this, Cafe.class);
                // With CLEAR_TOP, if Cafe is already in the task, the activities above it are
                // cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.check_item_view_sales_report: {
                getCheckBox(view).setChecked(true);
                PrefManager.setSetupSteps(this, 44);
                Intent intent = new Intent(this, Cafe.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.check_item_create_first_menu_item: {
                getCheckBox(view).setChecked(true);
                Intent intent = new Intent(this, AddDish.class);
                intent.putExtra(TUT_MODE_KEY, true);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.button_submit: {
                // Completion order is setup step, then the show flag off, then overlay teardown.
                // Once the flag is false, later calls to TutorialCheckListHelper.showCheckList
                // return false.
                PrefManager.setSetupSteps(this, PrefManager.SETUP_ID_COMPLETE);
                TutorialCheckListHelper.setCheckListShow(this, false);
                TutorialView.getInstance().removeView();
                TutorialView.getInstance().finish();
                finish();
                trackingEvent();
                break;
            }
        }
    }

    /**
     * Builds a label that joins the checked items with " / " in the fixed order Register, Order,
     * Report, Menu, and counts them. For example, registry and menu checked gives "Register /
     * Menu" with count 2; nothing checked gives an empty label and 0.
     */
    private void trackingEvent() {

        boolean isRegistry = TutorialCheckListHelper.isCheckRegistry(this);
        boolean isOrder = TutorialCheckListHelper.isCheckFirstSale(this);
        boolean isReport = TutorialCheckListHelper.isCheckSalesReport(this);
        boolean isMenu = TutorialCheckListHelper.isCheckFirstMenuItem(this);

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

        AnalyticsManager.trackReferrer(this, "Ref",
                "2Tut", typeValues, count);
    }

    /**
     * Assumes the view is a ViewGroup whose child at index 0 is a CheckBox; any other layout
     * throws ClassCastException.
     */
    private CheckBox getCheckBox(View view) {
        return (CheckBox) ((ViewGroup) view).getChildAt(0);
    }

    /**
     * Without cancelable, back does nothing, so the user leaves through an item row or submit.
     */
    @Override
    public void onBackPressed() {
        if (mCancelable) {
            super.onBackPressed();
        }
    }
}
