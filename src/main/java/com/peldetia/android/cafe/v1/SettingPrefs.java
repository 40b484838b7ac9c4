/*
 * A settings fragment that loads one of two preference screens, depending on whether the device is
 * a client, and routes each tapped preference by its key to a handler. Most handlers build an
 * Intent for a setup screen. Rather than starting it, they pass it to the DishManager UI's
 * createPasswordDialog along with the user level that screen requires. Some handlers first check
 * PrefManager.isClient() or a MyPlan value, and show an error or plan dialog instead of opening
 * the screen. Most handlers end by recording an analytics event through trackingEvent. The shared
 * manager field is set in onCreate, so every handler that uses it relies on onCreate having run
 * first.
 */
package com.peldetia.android.cafe.v1;

import static com.welnetia.sdk.data.UserLogin.Level.ADMIN;
import static com.welnetia.sdk.data.UserLogin.Level.EDIT_MENU;
import static com.welnetia.sdk.data.UserLogin.Level.NORMAL;
import static com.welnetia.sdk.data.UserLogin.Level.NORMAL_CASHIER;
import static com.welnetia.sdk.data.UserLogin.Level.NORMAL_PROGRESS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

import com.CRM.advocado.activity.ConfigurationActivity;
import com.CRM.eber.activity.MainActivity;
import com.ALBENEX.KDSDeviceUserInterfaceSetting;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.BrowseInventory;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.quickOrderCustomize.ProfileActivity;
import com.peldetia.android.cafe.v1.setup.Billing;
import com.peldetia.android.cafe.v1.setup.BillingPrinter;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.peldetia.android.cafe.v1.setup.CustomerDisplaySetting;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.peldetia.android.cafe.v1.setup.OrderPrinter;
import com.peldetia.android.cafe.v1.setup.OrderSetting;
import com.peldetia.android.cafe.v1.setup.PaymentDiscount;
import com.peldetia.android.cafe.v1.setup.PaymentGeneral;
import com.peldetia.android.cafe.v1.setup.PaymentType;
import com.peldetia.android.cafe.v1.setup.ReportDishes;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.peldetia.android.cafe.v1.setup.SelfOrderSetting;
import com.peldetia.android.cafe.v1.setup.SetupPublicOrdering;
import com.peldetia.android.cafe.v1.setup.Username;
import com.peldetia.android.cafe.v1.telegramBot.TelegramBotActivity;
import com.peldetia.android.cafe.v3.AddMasterCategory;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseUser;

public class SettingPrefs extends PreferenceFragment {
    public static final int ID_START = 40;
    public static final int ID_STEP1 = 41;
    public static final int ID_STEP2 = 42;
    public static final int ID_COMPLETE = 50;



    /**
     * DishManager singleton assigned in onCreate; handlers call getUI() and getCloudManager() on
     * it, so it must be set before any preference click arrives.
     */
    DishManager manager;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Client devices load a different preference resource than controller devices, so the set
        // of keys that can reach onPreferenceTreeClick differs between them.
        if(PrefManager.isClient()) {
            addPreferencesFromResource(R.xml.pref_setting_main_client);
        } else {
            addPreferencesFromResource(R.xml.pref_setting_main);
        }

        manager = DishManager.getInstance();
    }

    /**
     * Dispatches on the tapped preference's key by exact string comparison, passing a null View to
     * each handler because the call does not come from a layout click. Every clickable preference
     * must carry a key, since a null key would throw on compareTo. Unknown keys do nothing. True
     * is returned for every key, which tells the framework the click is handled.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key.compareTo("ordering_menu") == 0) {
            onClickMenu(null);
        } else if (key.compareTo("ordering_inventory") == 0) {
            onClickInventory(null);
        }else if (key.compareTo("ordering_category") == 0) {
            // Category grouping needs an advance-billing plan value of at least 1. Both outcomes
            // record "Master Category" and a paid-feature event marked Active or Expired; on the
            // active path onClickMasterCategory records "Master Category" a second time.
            int advanceBill = MyPlan.getPlanAdvanceBill(getActivity());
            if (advanceBill >= 1) {
                AnalyticsManager.trackEvent("Paid Features", "Category Grouping Click", "Advance Billing - Active");
                trackingEvent("Master Category");
                onClickMasterCategory(null);
            } else {
                AlertUtils.showPlanFeatureNotAvailableDialog(getActivity(), getString(R.string.text_plan_category_grouping));
                AnalyticsManager.trackEvent("Paid Features", "Category Grouping Click", "Advance Billing - Expired");
                trackingEvent("Master Category");
            }
        } else if (key.compareTo("ordering_local") == 0) {
            onClickLocalConfig(null);
        } else if (key.compareTo("device_setting") == 0) {
            onClickDeviceLocalConfig(null);
        } else if (key.compareTo("ordering_profile") == 0) {
            onClickEditProfile(null);
        } else if (key.compareTo("customer_display_setting") == 0) {
            onClickCustomerDisplayConfig(null);
        } else if (key.compareTo("ordering_online") == 0) {
            onClickPublish(null);
        } else if (key.compareTo("ordering_printer") == 0) {
            onClickOrderPrinter(null);
        } else if (key.compareTo("sales") == 0) {
            onClickReportSales(null);
        } else if (key.compareTo("online_account") == 0) {
            onClickCloudAccount(null);
        } else if (key.compareTo("top_dishes") == 0) {
            onClickReportTop(null);
        } else if (key.compareTo("online_report") == 0) {
            onClickOnlineReport(null);
        } else if (key.compareTo("user") == 0) {
            onClickUser(null);
        } else if (key.compareTo("membership") == 0) {
            onClickMemberShip(null);
        } else if (key.compareTo("user_group") == 0) {
            onClickGroup(null);
        } else if (key.compareTo("billing_configuration") == 0) {
            onClickBilling(null);
        } else if (key.compareTo("payment_general") == 0) {
            onClickPaymentGeneral(null);
        } else if (key.compareTo("payment_types") == 0) {
            onClickPayment(null);
        } else if (key.compareTo("payment_discount") == 0) {
            onClickPaymentDiscount(null);
        } else if (key.compareTo("billing_printer") == 0) {
            onClickBillingPrinter(null);
        } else if (key.compareTo("this_device") == 0) {
            onClickMyDevice(null);
        } else if (key.compareTo("kitchen_display_unit") == 0) {
            onClickKDS(null);
        } else if (key.compareTo("this_device_log") == 0) {
            onClickEvent(null);
        } else if (key.compareTo("connected_devices") == 0) {
            onClickDevices(null);
        } else if (key.compareTo("about") == 0) {
            // The About entry opens one of two sites depending on whether checkFZCode reports the
            // "solutiondetails" code; launchBrowserV2 then records the "About" event.
            boolean isSolution = MyPlan.checkFZCode(getActivity(), "solutiondetails");
            if (isSolution) {
                launchBrowserV2("http://login.reseller.example");
            } else {
                launchBrowserV2("http://support.vendor.example");
            }
        } else if (key.compareTo("self_order") == 0) {
            onClickSelfOrder(null);
        } else if (key.compareTo("telegram_bot") == 0) {
            onClickTelegramBot(null);
        }
        return true;
    }

    /**
     * Only a non-client device can open this screen; on a client an error dialog appears and no
     * event is tracked. Otherwise the intent goes to createPasswordDialog with level NORMAL.
     */
    public void onClickTelegramBot(View v) {
        if(PrefManager.isClient()) {
            AlertUtils.showDialogMsg(getActivity(), R.string.telegram_bot, R.string.err_only_controller);
            return;
        }
        Intent i = new Intent(getActivity(), TelegramBotActivity.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
    }

    /**
     * Shows only a coming-soon toast and records no event.
     */
    public void onClickGroup(View v) {
        AlertUtils.showToast(getActivity(),getString(R.string.msg_coming_soon));
    }

    /**
     * Requires the cloud-login check to pass, then picks a CRM configuration screen from the
     * membership plan value. A value of 100 or more lets the user choose from a list. The values
     * 10 or 11, 5, 4, 3 and 2 each map to a fixed screen, all gated at ADMIN. Any other value, for
     * example 0, 1, 6 to 9 or 12 to 99, does nothing. With plan 4, MainActivity is opened with the
     * extra REQUEST set to 2.
     */
    public void onClickMemberShip(View v) {
        if(!checkIsUserLogin()) {
            return;
        }
        int planMembership = MyPlan.getPlanMembership(getActivity());
        if (planMembership >= 100) {
            selectMemeber();
        } else if (planMembership == 11 || planMembership == 10) {
            Intent i = new Intent(getActivity(), com.CRM.Pineapple.ConfigurationActivity.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);

        } else if (planMembership == 5) {
            Intent i = new Intent(getActivity(), ConfigurationActivity.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        } else if (planMembership == 4) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("REQUEST", 2);
            manager.getUI().createPasswordDialog(getActivity(), intent, true, ADMIN);
        } else if (planMembership == 3) {
            Intent i = new Intent(getActivity(), com.CRM.lighthouse.activity.ConfigurationActivity.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        } else if (planMembership == 2) {
            Intent i = new Intent(getActivity(), com.CRM.Cedele.activity.ConfigurationActivity.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        }
    }

    /**
     * Shows a single-choice list from R.array.selection_membership with item 0 pre-checked. There
     * is no confirm step: tapping an item immediately hands the matching intent to
     * createPasswordDialog at ADMIN level and dismisses the list.
     */
    public void selectMemeber(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_select_membership);
        builder.setSingleChoiceItems(R.array.selection_membership, 0, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent;
                switch (i){
                    case 0:
                        intent = new Intent(getActivity(), com.CRM.Pineapple.ConfigurationActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), com.CRM.Cedele.activity.ConfigurationActivity.class);
                        break;
                    case 2:
                        intent = new Intent(getActivity(), com.CRM.lighthouse.activity.ConfigurationActivity.class);
                        break;
                    case 3:
                        intent = new Intent(getActivity(), com.CRM.eber.activity.ConfigurationActivity.class);
                        break;
                    // Any index from 4 upward falls back to the ConfigurationActivity imported at
                    // the top of the file.
                    default:
                        intent = new Intent(getActivity(), ConfigurationActivity.class);
                        break;
                }

                manager.getUI().createPasswordDialog(getActivity(), intent, true, ADMIN);
                dialogInterface.dismiss();
            }

        });
        // The listener is empty because AlertDialog already dismisses the dialog when one of its
        // buttons is pressed.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lets the caller through (returns true) when the manager or its cloud manager is missing. It
     * blocks only when a cloud manager exists and reports no user, or a user that is not
     * authenticated; in that case it shows a dialog and returns false.
     */
    private boolean checkIsUserLogin() {
        if(manager == null || manager.getCloudManager() == null) {
            return true;
        }
        ParseUser mUser = manager.getCloudManager().getCurrentUser();
        if(mUser==null || !mUser.isAuthenticated()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.dialog_login_error));
            builder.setMessage(getString(R.string.dialog_login_to_acess_feature_message));

            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // With cancel disabled, the back key and outside taps cannot close the dialog, so only
            // the OK button dismisses it.
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * When the user-management plan value is 0, isUserCloudLogin is shown with the plan text. In
     * either case the Username screen is then started directly, without going through
     * createPasswordDialog.
     */
    public void onClickUser(View v) {
        if(MyPlan.getPlanUserManagement(getActivity())==0) {
            manager.getUI().isUserCloudLogin(getActivity(), true, false,  getString(R.string.text_plan_user_management), true);
        } else {
    		AnalyticsManager.trackEvent("Paid Features", "View", "User Management - Active");
        }
		startActivity(new Intent(getActivity(), Username.class));
        trackingEvent("User");
    }

    public void onClickOrderPrinter(View v) {
    	startActivity(new Intent(getActivity(), OrderPrinter.class));
        trackingEvent("Ordering Printer");
    }

    /**
     * Starts the viewer only when some app resolves the VIEW intent and the fragment is still
     * attached; the "About" event is recorded even when nothing was started.
     */
    public void launchBrowser(String url) {
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(url));
    	if(getActivity() != null){
	    	if (i.resolveActivity(getActivity().getPackageManager()) != null) {
	    		startActivity(i);
	    	}
    	}
        trackingEvent("About");
    }

    /**
     * Unlike launchBrowser, this skips the resolveActivity check, so startActivity throws
     * ActivityNotFoundException when no app handles the URL. It records "About" for every caller,
     * including onClickOnlineReport, which then records its own event as well.
     */
    public void launchBrowserV2(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        if(getActivity() != null){
                startActivity(i);
        }
        trackingEvent("About");
    }

    public void onClickMyDevice(View v) {
        startActivity(new Intent(getActivity(), MyDevice.class));
        trackingEvent("This Device");
    }

    /**
     * Reports under the same "This Device" key as onClickMyDevice, so the two entries share one
     * analytics label.
     */
    public void onClickKDS(View v) {
        startActivity(new Intent(getActivity(), KDSDeviceUserInterfaceSetting.class));
        trackingEvent("This Device");
    }

    public void onClickDevices(View v) {
        startActivity(new Intent(getActivity(), Devices.class));
        trackingEvent("Connected Devices");
    }

    public void onClickEvent(View v) {
        startActivity(new Intent(getActivity(), EventListView.class));
        trackingEvent("This Device Log");
    }

    /**
     * Receipt printer, receipt configuration, payment screens, online store and self order all
     * require ADMIN level.
     */
    public void onClickBillingPrinter(View v) {
    	Intent i = new Intent(getActivity(), BillingPrinter.class);
    	manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Receipt/Report Printer");
    }

    /**
     * The required level is the last argument to createPasswordDialog: sales needs NORMAL_CASHIER,
     * while top items below needs NORMAL_PROGRESS.
     */
    public void onClickReportSales(View v) {
        Intent i = new Intent(getActivity(), ReportSales.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL_CASHIER);
        trackingEvent("Sales");
    }

    public void onClickReportTop(View v) {
        Intent i = new Intent(getActivity(), ReportDishes.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL_PROGRESS);
        trackingEvent("Top Items");
    }

    public void onClickBilling(View v) {
        Intent i = new Intent(getActivity(), Billing.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Receipt Configure");
    }

    /**
     * A null URL means a client device, where onlineReportUrl has already shown its error dialog;
     * "Online Report" is recorded in both cases.
     */
    public void onClickOnlineReport(View v) {
        String url = onlineReportUrl(getActivity(), manager);
        if (url != null) {
            launchBrowserV2(url);
        }
        trackingEvent("Online Report");
    }

    /** The online report's address (also for the home grid's icon); null on a client, which is told so. */
    public static String onlineReportUrl(Activity activity, DishManager manager) {
    	if(PrefManager.isClient()) {
            AlertUtils.showDialogMsg(activity, R.string.pref_title_online_report, R.string.err_only_controller);
    		return null;
    	}
        StringBuilder sb = new StringBuilder();
        boolean isSolution = MyPlan.checkFZCode(activity, "solutiondetails");
        if (isSolution) {
            sb.append("https://login.reseller.example/home");
            if (manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null) {
                sb.append("?email=");
                sb.append(Uri.encode(manager.getCloudManager().getCurrentUser().getEmail()));
            }
        }else {
            sb.append("https://reports.vendor.example/");
            if (manager.getCloudManager() != null && manager.getCloudManager().getCurrentUser() != null) {
                sb.append("?username=");
                sb.append(Uri.encode(manager.getCloudManager().getCurrentUser().getEmail()));
            }
        }
        return sb.toString();
    }

    /**
     * On a client, the error dialog is shown and "Plan & Billing" is still recorded before
     * returning.
     */
    public void onClickCloudAccount(View v) {
    	if(PrefManager.isClient()) {
            AlertUtils.showDialogMsg(getActivity(), R.string.pref_title_online_acc, R.string.err_only_controller);
            trackingEvent("Plan & Billing");
    		return;
    	}
        Intent i = new Intent(getActivity(), CloudAccount.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
        trackingEvent("Plan & Billing");
    }

    public void onClickPayment(View v) {
        Intent i = new Intent(getActivity(), PaymentType.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Payment Type");
    }

    public void onClickPaymentDiscount(View v) {
        Intent i = new Intent(getActivity(), PaymentDiscount.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Payment DIS");
    }

    public void onClickPaymentGeneral(View v) {
        Intent i = new Intent(getActivity(), PaymentGeneral.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Payment General");
    }

    /**
     * A client does not open the editor; it calls AlertUtils.updateMenu instead. A controller
     * opens BrowseEditDish at EDIT_MENU level.
     */
    public void onClickMenu(View v) {
    	if(PrefManager.isClient()) {
    		AlertUtils.updateMenu(manager, getActivity(), false);
    	} else {
    	    Intent i = new Intent(getActivity(), BrowseEditDish.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, EDIT_MENU);
    	}        
        trackingEvent("EMenu");
    }

    /**
     * A client with category-master sharing enabled only updates the menu and returns. A client
     * without sharing falls through and opens the AddMasterCategory editor, just like a
     * controller.
     */
    public void onClickMasterCategory(View v) {
        if(PrefManager.isClient()) {
            if (PrefManager.getCategoryMasterShare(getActivity())) {
                AlertUtils.updateMenu(manager, getActivity(), false);
                trackingEvent("Master Category");
                return;
            }
        }
            Intent i = new Intent(getActivity(), AddMasterCategory.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, EDIT_MENU);
        trackingEvent("Master Category");
    }

    /**
     * Clients are refused with an error dialog, but the event is still recorded.
     */
    public void onClickInventory(View v) {
    	if(PrefManager.isClient()) {
            AlertUtils.showDialogMsg(getActivity(), R.string.pref_title_inventory, R.string.err_only_controller);
            trackingEvent("Inventory");
    		return;
    	}

        // The inventory plan value must equal exactly 1. Any other value, such as 0 or 2, shows
        // the plan-not-available dialog and logs the Expired paid-feature event.
        if(MyPlan.getPlanInventory(getActivity())==1) {
            Intent i = new Intent(getActivity(), BrowseInventory.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
            AnalyticsManager.trackEvent("Paid Features", "View", "Inventory - Active");
        } else {
        	AlertUtils.showPlanFeatureNotAvailableDialog(getActivity(), getString(R.string.text_plan_inventory));
    		AnalyticsManager.trackEvent("Paid Features", "View", "Inventory - Expired");
        }
        trackingEvent("Inventory");
    }

    /**
     * Opens the profile screen directly, with no password gate and no analytics event.
     */
    public void onClickEditProfile(View v) {
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        startActivity(i);
    }

    public void onClickDeviceLocalConfig(View v) {
        Intent i = new Intent(getActivity(), OrderDeviceSetting.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
        trackingEvent("Device Specific User Interface");
    }

    /**
     * A customer-display plan value of 1 or more opens the screen at NORMAL level. Otherwise
     * isUserCloudLogin is shown with the plan text. The "Customer Display" settings event is
     * recorded only on the active path.
     */
    public void onClickCustomerDisplayConfig(View v) {
        if(MyPlan.getPlanCustomerDisplay(getActivity())>=1) {
    		AnalyticsManager.trackEvent("Paid Features", "View", "Customer Display - Active");
            Intent i = new Intent(getActivity(), CustomerDisplaySetting.class);
            manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
            trackingEvent("Customer Display");
        } else {
        	manager.getUI().isUserCloudLogin(getActivity(), true, false, getString(R.string.text_plan_customer_display), true);
    		AnalyticsManager.trackEvent("Paid Features", "View", "Customer Display - Expired");
        }		
    }

    public void onClickLocalConfig(View v) {
        Intent i = new Intent(getActivity(), OrderSetting.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, NORMAL);
        trackingEvent("Order Configure");
    }

    /**
     * Clients are refused first. A website-menu plan value of 0 then shows isUserCloudLogin and
     * returns without recording "Online Store". Only the remaining case reaches the ADMIN-gated
     * setup screen.
     */
    public void onClickPublish(View v) {
    	if(PrefManager.isClient()) {
            AlertUtils.showDialogMsg(getActivity(), R.string.pref_title_online, R.string.err_only_controller);
            trackingEvent("Online Store");
    		return;
    	}
    	if(MyPlan.getPlanWebsiteMenu(getActivity())==0) {
            manager.getUI().isUserCloudLogin(getActivity(), true, false, getString(R.string.text_plan_website_menu), true);
    		return;
    	}

        Intent i = new Intent(getActivity(), SetupPublicOrdering.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Online Store");
    }

    /**
     * Records under "Receipt Configure", the same key used by onClickBilling.
     */
    public void onClickSelfOrder(View v){
        Intent i = new Intent(getActivity(), SelfOrderSetting.class);
        manager.getUI().createPasswordDialog(getActivity(), i, true, ADMIN);
        trackingEvent("Receipt Configure");
    }

    /**
     * The analytics category is "PlanE_" or "Plan_" plus the plan code, chosen by
     * isPlanExpired(activity, 0). The action is always "2Setting" and the label is the given key.
     * For example, an expired plan whose code is 7 logs category PlanE_7.
     */
    private void trackingEvent(String key) {
        if(MyPlan.isPlanExpired(getActivity(), 0))
            AnalyticsManager.trackEvent("PlanE_" + MyPlan.getPlanCode(getActivity()), "2Setting", key);
        else
            AnalyticsManager.trackEvent("Plan_" + MyPlan.getPlanCode(getActivity()), "2Setting", key);
    }
}
