/*
 * Wraps one lazily created Google Analytics tracker behind static methods for screen views,
 * events, exceptions and sign-ins, and holds the category, action and label strings that callers
 * pass when they report events. initialize must run first to store the context that tracker
 * creation and exception parsing use. Each sender fetches the tracker through
 * getGoogleAnalyticsTracker and sends nothing when none exists. The screen, exception and event
 * senders log library exceptions instead of rethrowing them. The referrer variants turn stored
 * campaign values into campaign fields and a composite category, while activity start and stop
 * reports go straight to the library without the tracker.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsManager {

    /**
     * Prefixes for the category that trackReferrer builds by joining the prefix with the utm
     * source and medium.
     */
    public static final String PREFIX_REFERRER = "Ref";
    public static final String PREFIX_PLAN = "Plan";
    public static final String PREFIX_PLAN_EXPIRED = "PlanE";
    static final String TAG = "AnalyticsManager";

    /**
     * Action names that callers pass when they report events; none of them is read inside this
     * class.
     */
    public static final String ACTION_2_REGISTER    = "2Register";
    public static final String ACTION_2_INSTALL     = "2Install";
    public static final String ACTION_2_TUT         = "2Tut";
    public static final String ACTION_2_LOGIN       = "2Login";
    public static final String ACTION_2_INTROD      = "2Introd";
    public static final String ACTION_2_MODE        = "2Mode";
    public static final String ACTION_2_BUSINESS    = "2Business";
    public static final String ACTION_2_MENU        = "2Menu";
    public static final String ACTION_2_ACTION      = "2Action";
    public static final String ACTION_2_VIEW        = "2View";
    public static final String ACTION_2_SETTING     = "2Setting";
    public static final String ACTION_2_CONTROL     = "2Control";
    public static final String ACTION_2_UPGRADE     = "2Upgrade";

    /**
     * Shared by every static method: context must be set by initialize before a tracker or an
     * exception description is built, and tracker stays null until creation succeeds.
     */
    private static Tracker tracker;
    private static Context context;

    /**
     * Stores the context and builds the tracker right away, so later calls find it ready; on
     * Android 12 and above the call only stores the context.
     */
    public static void initialize(Context ctx) {
        context = ctx;
        getGoogleAnalyticsTracker();
    }

    /**
     * Synchronized so that two threads cannot each build a tracker; it can return null, and every
     * caller must check for that.
     */
    static synchronized Tracker getGoogleAnalyticsTracker() {

        // From Android 12 on no new tracker is created
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return tracker;
        }

        // Below Android 12 the first call builds the tracker once and later calls reuse it.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            if (analytics != null) {
                // The tracker is configured from the XML resource; a null library instance leaves
                // the field null, so the next call tries again.
                tracker = analytics.newTracker(R.xml.analytics_app_config);
            }
        }

        return tracker;
    }

    /**
     * Sets the user id on the tracker, so it goes with this hit and the later ones, then sends a
     * UX sign-in event; this method has no try block, so a library exception reaches the caller.
     */
    public static void onUserSignIn(final String userId) {
        Tracker t = getGoogleAnalyticsTracker();
        if (t != null) {
            t.set("&uid", userId);
            t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("User Sign In").build());
        }
    }

    /**
     * Label strings for callers' event reports; none is read inside this class.
     */
    public static final String LABEL_REGISTER       = "Register";
    public static final String LABEL_LATER          = "Later";
    public static final String LABEL_EXCEEDED       = "Exceeded";
    public static final String LABEL_EXISTING       = "Existing";
    public static final String LABEL_NEW            = "New";
    public static final String LABEL_RECONNECT      = "Reconnect";
    public static final String LABEL_USER           = "User";
    public static final String LABEL_ONLINE_REPORT  = "Online Report";
    public static final String LABEL_DEVICE_USER_INTERFACE  = "Device Specific User Interface";


    public static final String LABEL_DISCOUNT_BY = "Discount By";
    public static final String LABEL_MASTER_CATEGORY = "Master Category";
    public static final String LABEL_CLOSE_SHIFT_REPORT = "Close Shift Report";

    public static final String LABEL_ORDER_CONFIGURE     = "Order Configure";
    public static final String LABEL_RECEIPT_CONFIGURE   = "Receipt Configure";
    public static final String LABEL_PAYMENT_TYPE        = "Payment Type";
    public static final String LABEL_MULTI_PAYMENT_TYPE  = "Multi Payment Type";
    public static final String LABEL_DISCOUNT            = "Discount";
    public static final String LABEL_PAYMENT_DISCOUNT    = "Payment DIS";
    public static final String LABEL_PAYMENT_GENERAL     = "Payment General";
    public static final String LABEL_ORDER_STATION       = "Order Station";
    public static final String LABEL_PROGRESS_STATION    = "Progress Station";
    public static final String LABEL_PROGRESS_STATION_V2    = "Progress Station V2";
    public static final String LABEL_ORDERING_PRINTER    = "Ordering Printer";
    public static final String LABEL_RECEIPT_REPORT_PRINTER = "Receipt/Report Printer";
    public static final String LABEL_WEBSITE_MENU        = "Website Menu";
    public static final String LABEL_CONNECTED_DEVICES   = "Connected Devices";
    public static final String LABEL_TV_MENU             = "TV Menu";
    public static final String LABEL_EMENU               = "EMenu";
    public static final String LABEL_ONLINE_STORE        = "Online Store";
    public static final String LABEL_TRANSFER            = "Transfer";
    public static final String LABEL_SALES               = "Sales";
    public static final String LABEL_TOP_ITEMS           = "Top Items";
    public static final String LABEL_REPORT              = "Report";
    public static final String LABEL_PLAN_BILLING        = "Plan & Billing";
    public static final String LABEL_MEMBERSHIP          = "Membership";
    public static final String LABEL_INVENTORY           = "Inventory";
    public static final String LABEL_QUICK_ORDER         = "Quick Order";
    public static final String LABEL_SELF_ORDER          = "Self Order";
    public static final String LABEL_CUSTOMER_DISPLAY    = "Customer Display";
    public static final String LABEL_WELNETIA            = "WelneTia";
    public static final String LABEL_DECLARATION         = "Declaration";
    public static final String LABEL_THIS_DEVICE         = "This Device";
    public static final String LABEL_THIS_DEVICE_LOG     = "This Device Log";
    public static final String LABEL_CLIENT              = "Client";
    public static final String LABEL_FLOOR_VIEW          = "FloorView";
    public static final String LABEL_ABOUT               = "About";
    public static final String LABEL_CONTROL             = "Control";
    public static final String LABEL_FACEBOOK            = "Facebook";

    public static final String LABEL_FORGOT_PASSWORD     = "Forgot Password";

    public static final String LABEL_SPLIT_ORDER = "Split Order";

    public static final String LABEL_CREATE_MENU            = "Create Menu";
    public static final String LABEL_SAVE_WEBSITE_MENU      = "Save Website Menu";

    public static final String LABEL_REOPEN_MENU            = "ReOpen Menu";
    public static final String LABEL_MODE                   = "Mode";
    public static final String LABEL_RESTORE                = "Restore";

    public static final String LABEL_ADD_PAYMENT            = "Add Payment";


    /**
     * Action strings declared in one statement and sent exactly as spelled, so renaming one splits
     * that event across two names in the reports.
     */
    public static final String
            ACTION_CLICK = "Click",
            ACTION_VIEW = "View",
            ACTION_CREATE_MENU_CLICK = "Create Menu Click",
            ACTION_BOOK_MARK_CLICK = "Bookmark Click",
            ACTION_SPILT_ORDER_CLICK = "Spilt Order Click",
            ACTION_COPY_ORDER_CLICK = "Copy Order Click",
            ACTION_ADD_ORDER_CONTACT_CLICK = "Add Order Contact Click",
            ACTION_DISCOUNT_CLICK = "Discount Click",
            ACTION_SAVE_WEBSITE_MENU_CLICK = "Save Website Menu Click",
            ACTION_CLOSE_SHIFT_REPORT_CLICK = "Close Shift Report Click",
            ACTION_DISCOUNT_BY_CLICK = "Discount By Click",
            ACTION_CATEGORY_GROUP_CLICK = "Category Grouping Click",
            ACTION_REOPEN_ORDER_CLICK = "ReOpen Menu Click",
            ACTION_ADD_PAYMENT_CLICK = "Add Payment Click",
            ACTION_REMOVE_PAYMENT_CLICK = "Remove Payment Click";


    /**
     * Paired status strings for each paid feature, one ending in Active and one in Expired; like
     * the other constants, only callers use them.
     */
    public static final String MEMBER_SHIP_ACTIVE
            = "Membership - Active";
    public static final String MEMBER_SHIP_EXPIRED
            = "Membership - Expired";
    public static final String KITCHEN_DISPLAY_ACTIVE
            = "Kitchen Display - Active";
    public static final String KITCHEN_DISPLAY_EXPIRED
            = "Kitchen Display - Expired";
    public static final String EMENU_ACTIVE
            = "eMenu - Active";
    public static final String EMENU_EXPIRED
            = "eMenu - Expired";
    public static final String WEBSITE_MENU_ACTIVE
            = "Website Menu - Active";
    public static final String WEBSITE_MENU_EXPIRED
            = "Website Menu - Expired";
    public static final String MULTI_PAYMENT_ACTIVE
            = "Multi Payment Type - Active";
    public static final String MULTI_PAYMENT_EXPIRED
            = "Multi Payment Type - Expired";
    public static final String USER_MANAGEMENT_ACTIVE
            = "User Management - Active";
    public static final String USER_MANAGEMENT_EXPIRED
            = "User Management - Expired";
    public static final String ONLINE_BACKUP_REPORT_ACTIVE
            = "Online Backup - Active";
    public static final String ONLINE_BACKUP_REPORT_EXPIRED
            = "Online Backup - Expired";
    public static final String DAILY_SALES_REPORT_ACTIVE
            = "Daily Sales Report - Active";
    public static final String DAILY_SALES_REPORT_EXPIRED
            = "Daily Sales Report - Expired";
    public static final String ADVANCE_BILLING_ACTIVE
            = "Advance Billing - Active";
    public static final String ADVANCE_BILLING_EXPIRED
            = "Advance Billing - Expired";
    public static final String SHIFT_REPORT_ACTIVE
            = "Shift Report - Active";
    public static final String SHIFT_REPORT_EXPIRED
            = "Shift Report - Expired";
    public static final String AUTO_EMAIL_SALES_REPORT_ACTIVE
            = "Auto-Email Sales Report - Active";
    public static final String AUTO_EMAIL_SALES_REPORT_EXPIRED
            = "Auto-Email Sales Report - Expired";
    public static final String BILLING_RECEIPT_ACTIVE
            = "Billing and Receipt - Active";
    public static final String BILLING_RECEIPT_EXPIRED
            = "Billing and Receipt - Expired";
    public static final String ORDERING_ACTIVE
            = "Ordering - Active";
    public static final String ORDERING_EXPIRED
            = "Ordering - Expired";
    public static final String QUICK_ORDER_ACTIVE
            = "Quick Order - Active";
    public static final String QUICK_ORDER_EXPIRED
            = "Quick Order - Expired";
    public static final String SELF_ORDER_ACTIVE
            = "Self Order - Active";
    public static final String SELF_ORDER_EXPIRED
            = "Self Order - Expired";
    public static final String INVENTORY_ACTIVE
            = "Inventory - Active";
    public static final String INVENTORY_EXPIRED
            = "Inventory - Expired";
    public static final String CUSTOMER_DISPLAY_ACTIVE
            = "Customer Display - Active";
    public static final String CUSTOMER_DISPLAY_EXPIRED
            = "Customer Display - Expired";

    public static final String CATEGORY_PAID_FEATURES
            = "Paid Features";

    /**
     * Sets the screen name on the shared tracker, where it stays for later hits too, and then
     * sends a screen view hit.
     */
    public static synchronized void trackScreenView(String screenName) {

        try {

            Tracker t = getGoogleAnalyticsTracker();

            // Set screen name.
            if (tracker != null) {
                t.setScreenName(screenName);


                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());

                // Forces queued hits, including this one, to be dispatched now instead of waiting
                // for the library's periodic dispatch.
                GoogleAnalytics.getInstance(context).dispatchLocalHits();
            }
        } catch (Exception e) {
            Log.d(TAG, "trackScreenView ", e);
        }

    }

    /**
     * Reports a caught exception as a non-fatal hit; a null exception or a missing tracker sends
     * nothing.
     */
    public static synchronized void trackException(Exception e) {

        try {

            if (e != null) {
                if (tracker != null) {
                    Tracker t = getGoogleAnalyticsTracker();

                    // The library's parser builds the description from the current thread's name
                    // and the exception, using the context stored by initialize.
                    t.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(
                                    new StandardExceptionParser(context, null)
                                            .getDescription(Thread.currentThread().getName(), e))
                            .setFatal(false)
                            .build()
                    );
                }
            }

        } catch (Exception ee) {
            Log.d(TAG, "trackException ", ee);
        }

    }

    /**
     * Sends a plain event with category, action and label; with no tracker it sends nothing, and
     * any library exception is logged at debug level.
     */
    public static synchronized void trackEvent(String category, String action, String label) {

        try {

            Tracker t = getGoogleAnalyticsTracker();

            if (t != null) {
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
        } catch (Exception e) {
            Log.d(TAG, "trackEvent ", e);
        }
    }

    /**
     * Reads the stored referrer URL and the five utm values and maps each value to its campaign
     * key for source, medium, term, content and name. It then passes them, with a category built
     * from the prefix, to the referrer-aware trackEvent.
     */
    public static synchronized void trackReferrer(Context context, String prefix, String action, String label) {

        String referrerURL = PreferencesHelper.getReferrer(context);
        String utmSource = PreferencesHelper.getReferrerUtmSource(context);
        String utmMedium = PreferencesHelper.getReferrerUtmMedium(context);
        String utmTerm = PreferencesHelper.getReferrerUtmTerm(context);
        String utmContent = PreferencesHelper.getReferrerUtmContent(context);
        String utmCampaign = PreferencesHelper.getReferrerUtmCampaign(context);

        // Insertion order keeps the keys in the listed order, and the values go on exactly as the
        // preferences returned them.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("&cs", utmSource);
        params.put("&cm", utmMedium);
        params.put("&ck", utmTerm);
        params.put("&cc", utmContent);
        params.put("&cn", utmCampaign);

        // For example, prefix Plan with source mail and medium banner gives the category
        // "Plan_mail / banner"; a null value would appear as the text null under Java's string
        // concatenation.
        trackEvent(referrerURL,  params, prefix+ "_" + utmSource + " / " + utmMedium, action, label);
    }

    /**
     * Same as the overload above, but the event also carries a numeric value.
     */
    public static synchronized void trackReferrer(Context context, String prefix, String action, String label, long value) {

        String referrerURL = PreferencesHelper.getReferrer(context);
        String utmSource = PreferencesHelper.getReferrerUtmSource(context);
        String utmMedium = PreferencesHelper.getReferrerUtmMedium(context);
        String utmTerm = PreferencesHelper.getReferrerUtmTerm(context);
        String utmContent = PreferencesHelper.getReferrerUtmContent(context);
        String utmCampaign = PreferencesHelper.getReferrerUtmCampaign(context);

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("&cs", utmSource);
        params.put("&cm", utmMedium);
        params.put("&ck", utmTerm);
        params.put("&cc", utmContent);
        params.put("&cn", utmCampaign);

        trackEvent(referrerURL,  params, prefix+ "_" + utmSource + " / " + utmMedium, action, label, value);
    }

    /**
     * Sends one event whose campaign fields come from parsing the referrer URL and from the
     * explicit params map, followed by category, action and label.
     */
    public static synchronized void trackEvent(String referrerURL, Map<String, String> params, String category, String action, String label) {

        try {

            Tracker t = getGoogleAnalyticsTracker();

            if (t != null) {

                t.send(new HitBuilders.EventBuilder()
                        .setCampaignParamsFromUrl(referrerURL)
                        .setAll(params)
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());

            }
        } catch (Exception e) {
            Log.d(TAG, "trackEvent ", e);
        }
    }

    /**
     * Identical to the previous overload apart from setValue, which attaches the long value to the
     * event.
     */
    public static synchronized void trackEvent(String referrerURL, Map<String, String> params, String category, String action, String label, long value) {

        try {

            Tracker t = getGoogleAnalyticsTracker();

            if (t != null) {

                t.send(new HitBuilders.EventBuilder()
                        .setCampaignParamsFromUrl(referrerURL)
                        .setAll(params)
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());

            }
        } catch (Exception e) {
            Log.d(TAG, "trackEvent ", e);
        }
    }

    /**
     * Uses the activity itself as context and skips the shared tracker, so it runs whatever the
     * Android version check in getGoogleAnalyticsTracker decides; call reportActivityStop for the
     * same activity to pair with it.
     */
    public static synchronized void reportActivityStart(Activity currentActivity) {
        try {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(currentActivity);

            if (analytics != null) {
                analytics.reportActivityStart(currentActivity);
            }
        } catch (Exception e) {
            Log.d(TAG, "reportActivityStart ", e);
        }
    }

    /**
     * Counterpart of reportActivityStart; exceptions are logged at debug level and swallowed.
     */
    public static synchronized void reportActivityStop(Activity currentActivity) {
        try {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(currentActivity);

            if (analytics != null) {
                analytics.reportActivityStop(currentActivity);
            }
        } catch (Exception e) {
            Log.d(TAG, "reportActivityStop ", e);
        }
    }
}
