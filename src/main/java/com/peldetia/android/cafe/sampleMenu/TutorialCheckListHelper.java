/*
 * Stores tutorial checklist state, booleans plus a step number, in a private SharedPreferences
 * file, with a getter and a committing setter per key. init must run first in the process, because
 * showCheckList returns false until init sets the static mFirstLaunch to true. showCheckList and
 * the dismiss and showing queries delegate to the static dialog in TutorialCheckListDialog.
 * resetDefaultValues clears the whole file, so each getter falls back to its default.
 */
package com.peldetia.android.cafe.sampleMenu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.WelneTia;
import com.welnetia.sdk.setting.PrefManager;

public class TutorialCheckListHelper {

    public static final String PREF_TUT_CHECK_FILE = "com.peldetia.android_tut_check";
    public static final String PREF_TUT_CHECK_REGISTRY = "pref_tut_check_registry";
    public static final String PREF_TUT_CHECK_MAKE_FIRST_SALE = "pref_tut_check_make_first_sale";
    public static final String PREF_TUT_CHECK_VIEW_SALES_REPORT = "pref_tut_check_view_sales_report";
    public static final String PREF_TUT_CHECK_CREATE_FIRST_MENU_ITEM = "pref_tut_check_create_first_menu_item";
    public static final String PREF_TUT_CHECK_SHOW = "pref_tut_check_show";
    public static final String PREF_TUT_CHECK_FIRST_LAUNCH = "pref_tut_check_first_launch";
    public static final String PREF_TUT_STEP = "pref_tut_step";
    public static final String PREF_IS_CONTROLLER = "pref_is_controller";

    /**
     * Set only in init. It is false for client installs or when the show flag is off, and
     * showCheckList returns false while it is false.
     */
    private static boolean mFirstLaunch;

    public static void init(Context context) {

        // Client mode disables the checklist for this process regardless of the stored show flag.
        if (PrefManager.isClient()) {
            mFirstLaunch = false;
        } else {
            mFirstLaunch = isCheckListShow(context);
        }

        // when the check list is not shown, move any pending tutorial step to the end
        if (!mFirstLaunch) {
            // Any setup step from 41 up to, but not including, SETUP_ID_COMPLETE jumps to
            // complete. For example, step 44 becomes SETUP_ID_COMPLETE, while step 40 is left
            // alone.
            if (PrefManager.getSetupStep(context) >= 41
                    && PrefManager.getSetupStep(context) < PrefManager.SETUP_ID_COMPLETE) {
                PrefManager.setSetupSteps(context, PrefManager.SETUP_ID_COMPLETE);
            }
        }

        // On non-client installs mFirstLaunch equals the stored flag, so this holds in practice
        // only for client installs. It clears the stored flag so the checklist stays off.
        if (!mFirstLaunch && isCheckListShow(context)) {
            setCheckListShow(context, false);
        }
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_TUT_CHECK_FILE, Activity.MODE_PRIVATE);
    }

    // registry
    public static boolean setCheckRegistry(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_REGISTRY, value);
        // commit writes synchronously and returns whether the write succeeded; the other setters
        // follow the same pattern.
        return editor.commit();
    }

    public static boolean isCheckRegistry(Context context) {
        // Defaults to true, unlike the other checklist items, so registry shows as checked before
        // anything is stored.
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_REGISTRY, true);
    }

    // first sale
    public static boolean setCheckFirstSale(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_MAKE_FIRST_SALE, value);
        return editor.commit();
    }

    public static boolean isCheckFirstSale(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_MAKE_FIRST_SALE, false);
    }

    // sales report
    public static boolean setCheckSalesReport(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_VIEW_SALES_REPORT, value);
        return editor.commit();
    }

    public static boolean isCheckSalesReport(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_VIEW_SALES_REPORT, false);
    }

    // first menu item
    public static boolean setCheckFirstMenuItem(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_CREATE_FIRST_MENU_ITEM, value);
        return editor.commit();
    }

    public static boolean isCheckFirstMenuItem(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_CREATE_FIRST_MENU_ITEM, false);
    }

    // show tutorial check list
    public static boolean setCheckListShow(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_SHOW, value);
        return editor.commit();
    }

    public static boolean isCheckListShow(Context context) {
        // Defaults to false, so the checklist never shows until something sets this flag to true.
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_SHOW, false);
    }

    // first launch
    public static boolean setFirstLaunch(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_TUT_CHECK_FIRST_LAUNCH, value);
        return editor.commit();
    }

    private static boolean isFirstLaunch(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_TUT_CHECK_FIRST_LAUNCH, true);
    }

    /**
     * Shows the dialog only when both the stored flag and mFirstLaunch are true, and returns
     * whether it did. From AddDish, the dialog is built on the activity returned by the
     * application's getCallingActivity rather than on AddDish itself.
     */
    public static boolean showCheckList(Activity context, boolean cancelable) {
        if (isCheckListShow(context) && mFirstLaunch) {
            if (context instanceof AddDish) {
                WelneTia app = (WelneTia) context.getApplicationContext();
                Activity parentActivity = app.getCallingActivity();
                TutorialCheckListDialog.getInstance(parentActivity, cancelable).show();
            } else {
                TutorialCheckListDialog.getInstance(context, cancelable).show();
            }
            return true;
        }
        return false;
    }

    public static void dismissCheckList() {
        TutorialCheckListDialog.dismiss();
    }

    public static boolean isCheckListShowing() {
        return TutorialCheckListDialog.isShowing();
    }

    // tutorial step
    public static boolean setTutStep(Context context, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(PREF_TUT_STEP, value);
        return editor.commit();
    }

    public static int getTutStep(Context context) {
        // Returns 42 when no step has been stored.
        return getSharedPreferences(context).getInt(PREF_TUT_STEP, 42);
    }

    // is controller
    public static boolean setIsController(Context context, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_IS_CONTROLLER, value);
        return editor.commit();
    }

    public static boolean isController(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_CONTROLLER, false);
    }

    /**
     * Clears every key in this file with a synchronous commit. mFirstLaunch is left as is, so
     * showCheckList keeps its current mFirstLaunch check until init runs again.
     */
    public static void resetDefaultValues(Context context) {
        Log.d("PrefManager", "********** RESET THE PREFERENCE TUTORIAL CHECK LIST TO DEFAULT VALUE **********");
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear();
        editor.commit();
    }
}
