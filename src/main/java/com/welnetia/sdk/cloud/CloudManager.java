/*
 * Links a point-of-sale device to a Parse backend. It signs users up or in, uploads inventory,
 * inventory transactions and orders, saves daily report records, emails sales summaries and writes
 * the export files chosen in the plan options. As a BroadcastReceiver registered at runtime, it
 * handles two alarms: ACTION_BACKUP runs backupExecute on a worker thread and re-arms itself with
 * a delay picked from the outcome, and the transaction alarm runs the local backup and re-arms for
 * the next day. Shared state is the upload cursor lastSyncTime, mirrored in SharedPreferences, the
 * retry backoff and atomic busy flags. Sign-up and updatePlan end with registerPeriodicBackup;
 * logout undoes it.
 */
package com.welnetia.sdk.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.Localbackup.TransactionBackUpAppManager;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.asyncTask.ResultSetup;
import com.welnetia.sdk.cashDrawer.OpenCashDrawerLog;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDishCount;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.helper.FileHelper;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.network.Utils;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.ShiftManager;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;
import com.welnetia.sdk.storage.source.OrderDataSource;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRESTInfo;
import com.parse.ParseUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcasts reach this instance only between registerPeriodicBackup and unregisterPeriodicBackup,
 * which logout and destroy call.
 */
public class CloudManager extends BroadcastReceiver {
    /**
     * Field names used on the Parse user object and on uploaded objects. REPORT_HOUR_OF_DAY and
     * REPORT_MIN also serve as SharedPreferences keys, where they hold the local copy of the
     * user's report time.
     */
    public interface Key {
        String USER_ANONYMOUS_OBJ = "userAnonymous";
        String CONTROLLER = "controller";
        String LOCALE = "deviceLocale";
        String OWNER = "owner";
        String REPORT_HOUR_OF_DAY = "reportHourOfDay";
        String REPORT_MIN = "reportMin";
        String TRANSACTION_TOTAL = "transactionTotal";
        /**
         * Device identifiers written at sign-up and on anonymous feedback objects, each only when
         * it could be read.
         */
        String ANDROID_ID = "ANDROID_ID";
        String MAC_ADDRESS = "macAddress";
        String IMEI = "IMEI";

        /**
         * Profile fields set on the user at sign-up; optional ones are skipped when empty, so no
         * blank columns are stored.
         */
        String FULL_NAME = "fullName";
        String PROMO_CODE = "promoCode";
        String COUNTRY = "country";
        String BUSINESS_NAME = "businessName";
        String BUSINESS_URL = "businessUrl";
        String BUSINESS_ADDRESS = "businessAddress";
        String BUSINESS_CONTACT = "businessContact";
        String ORDER_NO_CURRENT = "orderNoCurrent";
        /**
         * Boolean on saved report objects. backupExecute skips ignored reports when it picks the
         * latest one, and sets the flag back to false before it saves a report again.
         */
        String IGNORE = "ignore";
        /**
         * For Facebook sign-ups these hold the provider name and a JSON string of the token data
         * built by getAuthData.
         */
        String AUTH_TYPE = "authType";
        String AUTHENTICATE = "authenticate";
        String VERIFY_KEY ="key";
        /**
         * Attached to every uploaded order, inventory and inventory transaction object, with the
         * value from planManager.getPlanLeftTime().
         */
        String PLAN_LEFT_TIME = "planLeftTime";
        /**
         * User column read by listPlanDevices; when it is absent, the limit falls back to
         * DEFAULT_MAX_ALLOWABLE_PLAN_DEVICE.
         */
        String MAX_ALLOWABLE_PLAN_DEVICE = "maxPlanDevice";
        int DEFAULT_MAX_ALLOWABLE_PLAN_DEVICE = 3;
    }

    /**
     * Stored in Key.AUTH_TYPE for accounts created through signUpParseFacebook.
     */
    private static final String FACEBOOK_AUTH_TYPE = "facebook";
    private static final String GOOGLE_AUTH_TYPE = "google";

    /**
     * Action names carried by the alarm broadcasts. Both alarm intents set only the action, so
     * this receiver's runtime filter is what routes them here.
     */
    public static final String ACTION_BACKUP = "com.peldetia.android.backup";
    public static final String ACTION_BACKUP_TRANSACTION = "com.peldetia.android.backup.transaction";
    /**
     * 180 minutes, or 10,800,000 ms: the least time between two automatic full data backups in
     * dataBackupAndEMenuSyncCloud.
     */
    static final long BACKUP_INTERVAL = 180L * 60L * 1000L;
    /**
     * 86,400,000 ms. The multiplication is done in long, so multiples such as seven days stay
     * exact.
     */
    private static final long ONE_DAY_iN_MILLSEC = 1000L * 60L * 60L * 24L;
    /**
     * Formats the Facebook token expiry with a literal 'Z' suffix. The suffix only reads correctly
     * because the static block sets the zone to GMT.
     */
    private static final DateFormat PRECISE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Keys of the per-provider auth-data map built by getAuthData.
     */
    private static final String KEY_EXPIRATION_DATE = "expiration_date";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "id";

    static {
        // Runs once at class load, before any format call, so every expiry string is written at
        // UTC offset zero.
        PRECISE_DATE_FORMAT.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    final static String TAG="CloudManager";
    /**
     * Preference copy of lastSyncTime. updateLastSyncTime writes it, and getBackupOrderCount reads
     * it when it is not asked to consult the cloud.
     */
    static final String pref_cloud_last_sync_time = "cloud_last_sync_time";
    /**
     * Time of the last stock-level check; backupExecute repeats the check only after a full
     * success interval has passed since then.
     */
    static final String pref_stock_take_last_time = "pref_stock_take_last_time";
    /**
     * Wall-clock time of the last backupExecute run that reached its end. scheduleNextBackup uses
     * it to choose between the regular delay and the retry delay.
     */
    static final String pref_cloud_success_time = "cloud_success_time";
    /**
     * Non-null exactly while this receiver is registered with the context, so it doubles as the
     * registration flag for the synchronized register and unregister methods.
     */
    private IntentFilter intentFilter = null;
    /**
     * Upload cursor: orders whose sync time is after it still have to be sent. -1 means unknown,
     * in which case getBackupOrderCount(true) loads the newest sync time from the cloud; logout
     * resets it to -1.
     */
    long lastSyncTime = -1;
    /**
     * Time the ACTION_BACKUP alarm is set for, or -1 when this instance has none scheduled.
     * registerPeriodicBackup schedules a backup only while this is not positive.
     */
    long nextBackupTime = -1;
    
    
    AbstractUIManager ui;
    DishManager manager;
    Context context;
    MySettings settingManager;
    MyPlan planManager;
    ReportCloud reportManager;
    ShiftManager shiftManager;
    TransactionBackUpAppManager transactionBackUpAppManager;
    
    ConcurrentLinkedQueue<Long> queueDishStockCheck = new ConcurrentLinkedQueue<>();

    /**
     * Current retry delay in milliseconds. 0 means the last scheduling was a success, so the next
     * failure starts again from the plan's base failure interval.
     */
    private long failureBackupInterval = 0;
    /**
     * backupBusy is claimed with getAndSet at the start of backupExecute and released in its
     * finally block. backupCancel is polled between upload batches and cleared when a run starts.
     */
    AtomicBoolean backupBusy = new AtomicBoolean(false);
    AtomicBoolean backupCancel = new AtomicBoolean(false);
    /**
     * Guards runCheckStockLevel, so a second caller gets null at once instead of waiting.
     */
    AtomicBoolean checkStockLevelBusy = new AtomicBoolean(false);
    /**
     * When set, every report goes to this listener instead of Email.postData, and the listener
     * gets the report without the greeting and footer.
     */
    OnSendEmailReportListener onSendEmailListener;
    /**
     * HTML template with marker comments; when it is non-empty, backupExecute uses the template
     * overload of sendReportEmail.
     */
    String template;
    /**
     * The helpers are created in an order the calls depend on. planManager must exist before
     * registerPeriodicBackup, because scheduleNextBackup reads the plan's backup intervals.
     * Registration only happens when a user is already logged in on a non-client device.
     */
    public CloudManager(Context ctx, DishManager dm) {
        // Verbose Parse logging, only when the preferences are in debug mode.
        if (PrefManager.isDebug()) {
            Parse.setLogLevel(Parse.LOG_LEVEL_DEBUG);
        }

        this.ui = dm.getUI();
        this.manager = dm;
        this.context= ctx;
        // Each helper gets this instance back, so it can reach the context, the current user and
        // the other helpers.
        settingManager = new MySettings(this);
        planManager = new MyPlan(this);
        reportManager = new ReportCloud(this);
        // Placed after the three plan and report helpers, which the scheduling path reads.
        registerPeriodicBackup();

        shiftManager = new ShiftManager(ctx, this);
        // On a controller (non-client) device, the current user's object id is stored through
        // PrefManager, or null when logged out. login and logout keep the same preference up to
        // date.
        if (!PrefManager.isClient()) {
            if (getCurrentUser() != null) {
                PrefManager.setLazada(ctx, getCurrentUser().getObjectId());
            } else {
                PrefManager.setLazada(ctx, null);
            }
        }
        // Handles the ACTION_BACKUP_TRANSACTION work in onReceive.
        transactionBackUpAppManager = new TransactionBackUpAppManager(ctx,dm);
    }

    public void  setOnSendEmailReportListener(OnSendEmailReportListener onSendEmailListener) {
        this.onSendEmailListener = onSendEmailListener;
    }
    
    /**
     * Used as a gate for reporting. A logged-out device is never verified, while a report email
     * set in the plan counts as verified even if the account email is not.
     */
    public boolean isUserEmailVerified() {
        ParseUser user = getCurrentUser();
        if (user == null) {
            return false;
        }
        if (user.getBoolean("emailVerified") == true) {
            return true;
        }
        String email = planManager.getReportEmail();
        if (!TextUtils.isEmpty(email)) {
            return true;
        }
        return false;
    }

    public void setReportTemplate(String template) {
        this.template = template;
        if (reportManager != null) {
            reportManager.setTemplate(context, template);
        }
    }
    
    /**
     * Picks the recipient for automatic reports. A plan report email containing '@' wins, trimmed;
     * next comes the account email, only when it is verified. null makes backupExecute skip
     * emailing altogether.
     */
    public String getReportEmail() {
        String email = planManager.getReportEmail();
        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            return email.trim();
        }
        ParseUser u = getCurrentUser();
        if (u == null) {
            return null;
        }
        // an unverified account email is not used for reports
        if (u.getBoolean("emailVerified") == true) {
            return u.getEmail();
        }
        return null;
    }

    public ShiftManager getShiftManager(){

        return shiftManager;

    }
    
    /**
     * 
     * @param readFromRole, for controller, cashier, waiter to view it also.
     * @param readOnly, remove the write access of the current user. FALSE is read/write
     * @return the ACL for the current user
     */
    public ParseACL getParseACL(boolean readFromRole, boolean readOnly) {
        // Starts from an ACL that gives the current user read and write. readOnly then removes
        // write, and readFromRole adds read for the role name from PrefManager. Every upload path
        // here calls it with (true, false), so the owner can write and the role can read.
        ParseACL acl = new ParseACL(getCurrentUser());
        if (readOnly) {
            acl.setWriteAccess(getCurrentUser(), false);
        }
        if (readFromRole) {
            acl.setRoleReadAccess(PrefManager.getRole(), true);
        }
        return acl;
    }
    
    
    /**
     * Counts free plans (planType 0) among the user's device plans. Any failure is swallowed,
     * including a logged-out device where getCurrentUser() is null, and the defaults are returned:
     * a null list, zero free plans and the default maximum.
     */
    public ExistingPlanDevice listPlanDevices() {
        ExistingPlanDevice p = new ExistingPlanDevice();
        try {
            if (getCurrentUser().has(Key.MAX_ALLOWABLE_PLAN_DEVICE)) {
                p.maxAllowableFreePlan = getCurrentUser().getInt(Key.MAX_ALLOWABLE_PLAN_DEVICE);
            }
            p.listPlan = planManager.listDevicePlan();
            if (p.listPlan != null) {
                for (ParseObject pl : p.listPlan) {
                    if (pl.has("planType") && pl.getInt("planType") == 0) {
                        p.freePlan++;
                    }
                }
            }
        } catch (Exception ex) {
            
        }
        return p;
    }
    
    /**
     * Snapshot of the user's device plans. Only the list and counts set in listPlanDevices are
     * stored, and the getters derive from them without touching the cloud.
     */
    public class ExistingPlanDevice {
        List<ParseObject> listPlan = null;
        int freePlan = 0; 
        int maxAllowableFreePlan = Key.DEFAULT_MAX_ALLOWABLE_PLAN_DEVICE;
        
        public List<ParseObject> list() {
            return listPlan;
        }

        public int getFreePlan() {
            return freePlan;
        }

        /**
         * Every plan not counted as free is paid, including any without a planType column; for
         * example, five plans with two free give three paid.
         */
        public int getPaidPlan() {
            if (listPlan != null) {
                return listPlan.size() - freePlan;
            }
            return 0;
        }
        
        public int getTotalPlan() {
            if (listPlan != null) {
                return listPlan.size();
            }
            return 0;
        }
        
        /**
         * Strictly greater: with the default limit of 3, three free plans are allowed and a fourth
         * exceeds the limit.
         */
        public boolean hasExceeded() {
            return (freePlan > maxAllowableFreePlan);
        }
        
        /**
         * True when at least one non-free plan has an expiry date still in the future. Plans
         * without planType or planExpiry never qualify.
         */
        public boolean canTransferPlan() {
            if (listPlan != null) {
                for(ParseObject p:listPlan) {
                    if (p.has("planType") && p.getInt("planType") != 0) {
                        Date planExpiry = p.getDate("planExpiry");
                        if (planExpiry != null 
                            && planExpiry.after(new Date())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Preferences are the source of truth once written. The first call without a stored value
     * copies the user's REPORT_HOUR_OF_DAY into preferences, so later calls skip the cloud user.
     * Any failure, such as there being no current user, stores and returns 0. Both paths also pass
     * the result to PrefManager.setOpeningMinute.
     */
    public int getReportHour() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs.contains(Key.REPORT_HOUR_OF_DAY)) {
            return prefs.getInt(Key.REPORT_HOUR_OF_DAY, 0);
        } else {
            int oh = 0;
            try {
                oh = getCurrentUser().getInt(Key.REPORT_HOUR_OF_DAY);
            } catch (Throwable tr) {
                setReportHour(oh);
                PrefManager.setOpeningMinute(context, 0);
                return 0;
            }
            setReportHour(oh);
            PrefManager.setOpeningMinute(context, oh);
            return oh;
        }
    }
    /**
     * These public setters write only the local preference. The user's cloud fields are set at
     * sign-up and read here only when no local value exists.
     */
    public void setReportTimeHour(int hh){
        setReportHour(hh);
    }
    public void setReportTimeMin(int hh){
        setReportMin(hh);
    }
    /**
     * commit rather than apply, so the value is on disk when the method returns and its success
     * can be reported.
     */
    private boolean setReportHour(int value) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Key.REPORT_HOUR_OF_DAY, value);
        return editor.commit();
    }

    private boolean setReportMin(int value) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(Key.REPORT_MIN, value);
        return editor.commit();
    }

    /**
     * Same lazy copy from the user object as getReportHour, for the minute part of the report
     * time.
     */
    public int getReportMin() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs.contains(Key.REPORT_MIN)) {
            return prefs.getInt(Key.REPORT_MIN, 0);
        } else {
            int oh = 0;
            try {
                oh = getCurrentUser().getInt(Key.REPORT_MIN);
            } catch (Throwable tr) {
                setReportMin(oh);
                PrefManager.setOpeningMinute(context, 0);
                return 0;
            }
            setReportMin(oh);
            PrefManager.setOpeningMinute(context, oh);
            return oh;
        }
    }
    
    /**
     * The report time is the boundary of each daily window in sendReportEmail and backupExecute;
     * for example, 06:30 gives windows from 06:30 to 06:30 the next day.
     */
    public void setReportTime(int hourOfDay, int minute) {
        setReportHour(hourOfDay);            
        setReportMin(minute);
    }

    public ReportCloud getReportManager() {
        return reportManager;
    }

    public MyPlan getPlanManager() {
        return planManager;
    }

    public MySettings getSettingManager() {
        return settingManager;
    }

    /**
     * Idempotent. The filter is created and the receiver registered only once, and at that point
     * the local transaction alarm is armed for the next 11:59. A cloud backup alarm is set only
     * when none is pending. Does nothing when logged out or on a client device. It is synchronized
     * with unregisterPeriodicBackup, so registration and removal cannot interleave.
     */
    private synchronized void registerPeriodicBackup() {
        if (!isLogin()) {
            return;
        }
        if (PrefManager.isClient()) {
            return;
        }
        if (intentFilter==null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_BACKUP);
            intentFilter.addAction(ACTION_BACKUP_TRANSACTION);
            context.registerReceiver(this, intentFilter);
            sheduleBackupApp24Hour(false);
        }
        if (nextBackupTime<=0) {
            scheduleNextBackup(true);
        }
    }
    
    /**
     * Clearing nextBackupTime lets the next registerPeriodicBackup schedule a backup again. The
     * null check keeps a second call from unregistering twice.
     */
    private synchronized void unregisterPeriodicBackup() {
        if (intentFilter != null) {
            context.unregisterReceiver(this);
            intentFilter = null;
        }
        nextBackupTime = -1;
    }

    public MyPlan getPlanObject() {
        return planManager;
    }

    /**
     * 0 until backupExecute has completed once on this install.
     */
    public long getLastSuccessBackupTime() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getLong(pref_cloud_success_time, 0);
    }

    /**
     * Called only at the end of a completed backupExecute run.
     */
    private boolean setLastSuccessBackupTime(long value) {

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref_cloud_success_time, value);
        return editor.commit();
    }

    public long getNextScheduleBackupTime() {
        return nextBackupTime;
    }
    
    /**
     * Chooses the delay until the next ACTION_BACKUP alarm and sets the alarm. The regular
     * (success) interval is used only when onSuccess is true and a success was recorded within one
     * success interval before now; every other call takes the growing retry delay. With a failure
     * interval of 10 minutes and a success interval of 30, consecutive failures give 10, 20, 30
     * and then 30 minutes.
     */
    private void scheduleNextBackup(boolean onSuccess) {
        long now = System.currentTimeMillis();
        long nextInterval = 0;
        long lastSuccessTime = getLastSuccessBackupTime();
        // A first run with no recorded success (0), or a clock set back before the last success,
        // falls to the retry path even when onSuccess is true.
        if (onSuccess && lastSuccessTime!=0 && lastSuccessTime < now && now - lastSuccessTime <= planManager.getBackupSuccessInterval()) {
            nextInterval = planManager.getBackupSuccessInterval();
            failureBackupInterval = 0;
        } else {
            // At the start of a failure streak, the delay is the base failure interval.
            nextInterval = failureBackupInterval;
            if (failureBackupInterval == 0) {
                failureBackupInterval = planManager.getBackupFailureInterval();
                nextInterval = failureBackupInterval;
            }
            // grow the retry interval, capped at the success interval
            failureBackupInterval += planManager.getBackupFailureInterval();
            if (failureBackupInterval > planManager.getBackupSuccessInterval()) {
                failureBackupInterval = planManager.getBackupSuccessInterval();
                nextInterval = failureBackupInterval;
            }
        }
        
        // Same action and request code on every call, so the PendingIntent matches the earlier one
        // and the new alarm replaces the pending alarm instead of adding another.
        Intent i=new Intent();
        i.setAction(ACTION_BACKUP);
        PendingIntent sender;
        // FLAG_IMMUTABLE from API 23; newer platforms require every PendingIntent to declare its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sender = PendingIntent.getBroadcast(context, 2345678, i,PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, 2345678, i, 0);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // The delay is added as an int of milliseconds, so it must stay below Integer.MAX_VALUE
        // ms, about 24.8 days.
        c.add(Calendar.MILLISECOND, (int)nextInterval);

        // Recorded before the alarm is set, so registerPeriodicBackup and
        // getNextScheduleBackupTime see a scheduled run.
        nextBackupTime = c.getTimeInMillis();

        // RTC_WAKEUP fires on wall-clock time and wakes the device; set may be delivered inexactly
        // on newer platforms.
        am.set(AlarmManager.RTC_WAKEUP, nextBackupTime, sender);
        
        DishManager.eventInfo(TAG, "Next backup is scheduled msec later:"+nextInterval);
    }

    /* triggered by the alarm manager to drive the periodic backups */
    @Override
    public void onReceive(Context arg0, Intent arg1) {
        // Runs on the main thread of the registering context, which is why the cloud backup below
        // gets its own thread; the transaction branch runs inline.
        String action = null;
        if (arg1 != null) {
            action = arg1.getAction();
            Log.d(TAG, "Received broadcast intent:" + action);
        }
        if (action != null) {
            // periodic backup
            if (action.compareTo(ACTION_BACKUP) == 0) {

                // Check if it is the peak hour. If yes, then reschedule the backup
                List<Integer> listHour = PrefManager.getPeakHours(context);
                // Deferral applies only strictly between reopen_time and closeTime, both derived
                // from the opening hour. For example, opening hour 0 gives closeTime 23 and
                // reopen_time 2, so hours 3 to 22 can be deferred.
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                int openTime =PrefManager.getOpeningHour(context) ;
                int closeTime;
                // Wraps an opening hour of 0 to 23 instead of -1.
                if (openTime-1<0){

                    closeTime=24+(openTime-1);

                }else {
                    closeTime=openTime-1;

                }
                int reopen_time=openTime+2;

                // Peak hours are read as start,end pairs with exclusive bounds, so a pair 11,14
                // defers only during hours 12 and 13. At least one full pair is needed before any
                // check is made.
                if (listHour != null && listHour.size()>=2 &&(currentHour > (reopen_time)) &&(currentHour < closeTime)) {
                    int i = 0;

                    for (i = 0; i < listHour.size(); i+=2) {
                        int peakStartTime = listHour.get(i);
                        int peakEndTime = listHour.get(i+1);
                        if (currentHour > peakStartTime && (currentHour < peakEndTime)) {
                            // Deferral uses the failure path of scheduleNextBackup, so repeated
                            // deferrals back off the way failed runs do.
                            scheduleNextBackup(false);

                            DishManager.eventInfo(TAG,String.format("Peak Period (%02d:%02d) and backup will be rescheduled.", peakStartTime, peakEndTime));
                            return;
                        }
                    }
                    //check by current order
                    Order order = manager.getCurOrder();
                    // Outside peak windows, an open order that already has items also defers the
                    // backup, so the upload does not compete with a sale in progress.
                    if (order != null && order.isHasOrderDetail()) {
                        scheduleNextBackup(false);
                        DishManager.eventInfo(TAG,String.format("System busy in Open Hour Period (%02d:%02d) - receipt no (%02d) - and backup will be rescheduled.", reopen_time, closeTime,order.getReceiptNo()));
                        return;
                    }
                }
                
                //start backup process
                Thread t = new Thread(new Runnable() {
                    // Cloud calls cannot run on the main thread and a run can take long, so the
                    // run gets its own low-priority thread. Any result other than CRITICAL
                    // reschedules on the success path, including a WARNING for cancellation or
                    // back-off mode.
                    public void run() {
                        DishManager.eventInfo(TAG, String.format("Backup Execution"));
                        ResultSetup r = backupExecute(null);
                        if (r.type != ResultSetup.Type.CRITICAL) {
                            scheduleNextBackup(true);
                        } else {
                            scheduleNextBackup(false);
                        }
                        
                    }
                });
                t.setName("BackupCloud");
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();

            }
            
            if (action.compareTo(ACTION_BACKUP_TRANSACTION) == 0) {

                // Re-arms first, with isAddDay true, so the next local backup is set for tomorrow
                // even if the work below throws.
                sheduleBackupApp24Hour(true);

                // do back up
                transactionBackUpAppManager.orderBackup();
                transactionBackUpAppManager.dailyReportBackup();


            }
        }
    }

    /**
     * Arms the daily local transaction backup for 11:59:00 local time, and only when the plan's
     * local-backup option is above 1. With isAddDay false the alarm is set for today unless that
     * time has passed: a call at 09:00 gives today, one at 15:00 gives tomorrow. isAddDay true
     * always gives tomorrow. Request code 12 differs from the cloud alarm's, so the two alarms
     * coexist.
     */
    private void sheduleBackupApp24Hour(boolean isAddDay) {

        if (MyPlan.getPlanLocalBackup(context) > 1) {

            Intent intent = new Intent();
            intent.setAction(ACTION_BACKUP_TRANSACTION);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getBroadcast(context, 12, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            long nextTime1 = 0;

            try {

                Calendar calendar = Calendar.getInstance();
                // HOUR_OF_DAY is the 24-hour field, so 11 means late morning.
                calendar.set(Calendar.HOUR_OF_DAY, 11);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 00);
                calendar.set(Calendar.MILLISECOND, 00);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                Log.d("===current Time ",String.valueOf(cal.getTimeInMillis()));
                Log.d("===back up Time ",String.valueOf(calendar.getTimeInMillis()));

                if (!isAddDay) {
                    if(cal.getTimeInMillis() > calendar.getTimeInMillis()){
                        Log.d("===","Time Passed set alarm Next Day");
                        isAddDay=true;
                    }
                }
                if (isAddDay) {
                    Log.d("===is add 1 day  ", "yes");
                    calendar.add(Calendar.DATE, 1);

                }
                Date resultdate = calendar.getTime();
                String nextAlarmFormatHourTime = 11 + ":" + 59;
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // The parsed time only decides whether nextTime1 is set; the alarm time itself
                // comes from calendar. A ParseException skips setting the alarm.
                Date date = sdf.parse(nextAlarmFormatHourTime);
                Log.d("===date", String.valueOf(date));
                if (date != null) {
                    nextTime1 = resultdate.getTime();
                }
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.set(AlarmManager.RTC_WAKEUP, nextTime1, pendingIntent);
                Log.d("==next Backup Time", String.valueOf(nextTime1));

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * backupBusy() and backupIsBusy() report the same flag.
     */
    public boolean backupBusy() {
        return backupBusy.get();
    }
    
    /**
     * Takes effect at the next batch boundary of the upload loops. The current batch still
     * completes, and the run then returns a WARNING.
     */
    public void backupCancel() {
        this.backupCancel.set(true);
    }
    
    /**
     *  
     * @param emailAddress
     * @param plan_duration interval of the intermediate report in milliseconds
     * @return false if the report could not be sent
     */
    public boolean sendReportEmail(String emailAddress, long plan_duration) {
        try {
            long now = System.currentTimeMillis();
            long lastReportEmail = planManager.getReportEmailLastSuccess();
            // With no recorded success, reporting starts from the first order's creation time; 0
            // means the store has no orders.
            if (lastReportEmail == 0) {
                lastReportEmail = getFirstCreateTime();
            }
            if (lastReportEmail <= 0) {
                return true; //nothing to report yet
            }
            // Limits catch-up to the last seven days, so a device that was off for a month sends
            // at most about a week of daily reports.
            if (lastReportEmail < (now - ONE_DAY_iN_MILLSEC * 7)) {
                lastReportEmail = now - ONE_DAY_iN_MILLSEC * 7;
            }
            if (lastReportEmail <= 0) {
                return true;
            }
            Calendar prevReport = Calendar.getInstance();
            Calendar nextReport = Calendar.getInstance();
            prevReport.setTimeInMillis(lastReportEmail);
            int hr = getReportHour();
            int min = getReportMin();

            //reset to previous report time
            if (prevReport.get(Calendar.HOUR_OF_DAY) != hr
                    || prevReport.get(Calendar.MINUTE) != min) {
                // Aligns the start to the configured report time: a start not exactly on it moves
                // back one day and takes that day's report time. For example, report time 06:00
                // and a last success on Tuesday at 14:30 give a window from Monday 06:00 to
                // Tuesday 06:00. Adding DAY_OF_WEEK moves by whole days, like DATE.
                prevReport.add(Calendar.DAY_OF_WEEK, -1);
            }
            prevReport.set(Calendar.MINUTE, min);
            prevReport.set(Calendar.HOUR_OF_DAY, hr);

            nextReport.setTime(prevReport.getTime());
            nextReport.add(Calendar.DAY_OF_WEEK, 1);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // The greeting uses the fullName column, or the account email when it is empty.
            String  fullname = null;
            if (getCurrentUser().has(Key.FULL_NAME)) {
                fullname = getCurrentUser().getString(Key.FULL_NAME);
            }
            if (TextUtils.isEmpty(fullname)) {
                fullname = getCurrentUser().getEmail();
            }
            // Checked once for the whole call. An expired plan still gets daily reports, but with
            // a renewal notice and without the inventory section.
            boolean plan_expired = MyPlan.isPlanExpired(context, 0);
            // The loop ends when the next boundary is after now, so only finished windows are sent
            // here.
            while (now > nextReport.getTimeInMillis()) {
                //one daily report for each day since the last one sent
                SimpleDateFormat srtDate = new SimpleDateFormat("dd MMM yyyy");
                StringBuilder reportT;
                StringBuilder reportH;
                String timePeriod;
                String titleDate = srtDate.format(Long.valueOf(prevReport.getTimeInMillis()));
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(nextReport.getTime());
                // The displayed end is one minute before the next boundary, so 06:00 shows as
                // 05:59.
                endCalendar.add(Calendar.MINUTE, -1);
                // getManager returns the report object for this window and replaces the field, so
                // later callers see the last window's manager.
                reportManager = reportManager.getManager(nextReport, prevReport, -1);
                timePeriod = String.format("%s - %s", sdf.format(prevReport.getTime()), sdf.format(endCalendar.getTime()));
                reportT = reportManager.getSalesSummary(true, plan_expired);
                if (!plan_expired) {
                    reportT.append(reportManager.getInventorySummary());
                }
                // Copy taken before the greeting and footer are added: the listener gets the bare
                // summary, while Email.postData gets the full letter.
                reportH = new StringBuilder(reportT);
                if (plan_expired) {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
                    reportT.insert(0, "Dear " + fullname + ",<br/><br/>Your subscription plan(" + planManager.getPlanName()+ ") has expired on " + sdf1.format(Long.valueOf(planManager.getPlanExpiry().getTime())) + ".<br/>To ensure that the services are not interrupted, please click on the link to renew:" + planManager.getPlanUpgradeReportURL(true) +"<br/> Below is the daily report summary as per your request.<br/>");
                } else {
                    reportT.insert(0, "Dear " + fullname + ",<br/><br/>Below is the daily report summary as per your request.<br/>");
                }
                reportT.append("<br/><br/>Auto generated by Control Station " + PrefManager.getDevice());
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    reportT.append("<br/>Device Name " + PrefManager.getDeviceName(context));
                }
                reportT.append("<br/>Device Model " + Build.MANUFACTURER + " " + Build.MODEL);
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    reportT.append("<br/>App Ver is " + info.versionName + ".");
                } catch (PackageManager.NameNotFoundException e2) {
                    reportT.append("<br/>App Ver is not defined.");
                }
                if (!plan_expired) {
                    reportT.append("<br/>Subscription plan " + planManager.getPlanName());
                    reportT.append("<br/>Expired on " + srtDate.format(Long.valueOf(planManager.getPlanExpiry().getTime())));
                    reportT.append("<br/>To Upgrade/Renew, please click on the link " + planManager.getPlanUpgradeReportURL(true));
                }
                reportT.append("<br/>To Subscribe/Unsubscribe, please follow the instructions http://support.posvendor.example/support/solutions/articles/5000551747");
                StringBuilder sb = new StringBuilder();
                sb.append("[PosVendor] Daily Summary Report - "+ titleDate+ "(" + timePeriod+ ")");
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    sb.append(" by " + PrefManager.getDeviceName(context));
                }
                // Header
                String mPeriod = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis())) + " to "+HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                String mStartDate = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis()));
                String mEndDate = HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());

                // Optional local HTML copy, named after the subject line.
                if(PrefManager.getReceiptPrinterSave(context)) {
                    manager.getUI().saveToLocal(context,2,sb.toString() + ".html", reportH.toString());

                }
                boolean ok;
                if (onSendEmailListener != null) {
                    ok = onSendEmailListener.onAutoSendEmail(emailAddress,reportH.toString(),mPeriod,mStartDate,mEndDate,plan_expired);
                } else {
                    ok = Email.postData(emailAddress, sb.toString(), reportT.toString(), null);
                }
                if (!ok) {
                    DishManager.eventWarning(TAG, "Has failed to send daily report!" );
                    Log.e(TAG, "Has failed to send daily report!");
                    return false;
                } else {
                    DishManager.eventInfo(TAG, "Sent daily report!");
                }
                // Both bounds advance, and the new start is saved, only after a successful send; a
                // failure later in the loop therefore does not lose the days already sent.
                nextReport.add(Calendar.DAY_OF_WEEK, 1);
                prevReport.add(Calendar.DAY_OF_WEEK, 1);
                lastReportEmail = prevReport.getTimeInMillis();
                planManager.setReportEmailLastSuccess(lastReportEmail);
            }

            //trigger by interval, just email for summary
            if (plan_expired == false && plan_duration > 0 && now > lastReportEmail + plan_duration) {
                // After the loop, lastReportEmail is the start of the first unsent window. For
                // example, with a 4-hour duration, report time 06:00 and now at 11:00, 11:00 is
                // past 10:00, so a 06:00 to 10:59 sales-only summary is sent, ending at now rather
                // than at a day boundary.
                nextReport.setTimeInMillis(now);
                SimpleDateFormat srtDate = new SimpleDateFormat("dd MMM yyyy");
                StringBuilder reportT;
                StringBuilder reportH;
                String timePeriod;

                String titleDate = srtDate.format(Long.valueOf(prevReport.getTimeInMillis()));
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(nextReport.getTime());
                endCalendar.add(Calendar.MINUTE, -1);
                timePeriod = String.format("%s - %s", sdf.format(prevReport.getTime()), sdf.format(endCalendar.getTime()));
                reportManager = reportManager.getManager(nextReport, prevReport, -1);
                reportT = reportManager.getSalesSummary(true, plan_expired);
                reportH = new StringBuilder(reportT);

                reportT.insert(0, "Dear " + fullname + ",<br/><br/>Below is the report summary as per your request.<br/>");
                reportT.append("<br/><br/>Auto generated by Control Station " + PrefManager.getDevice() + ".");
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    reportT.append("<br/>App Ver is " + info.versionName + ".");
                } catch (PackageManager.NameNotFoundException e2) {
                    reportT.append("<br/>App Ver is not defined.");
                }

                StringBuilder sb = new StringBuilder();
                sb.append("[PosVendor] Summary Report - "+ titleDate+ "(" + timePeriod+ ")");
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    sb.append(" by " + PrefManager.getDeviceName(context));
                }
                // Header
                String mPeriod = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis())) + " to "+HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                String mStartDate = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis()));
                String mEndDate = HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                boolean ok;
                if (onSendEmailListener != null) {
                    ok = onSendEmailListener.onAutoSendEmail(emailAddress,reportH.toString(),mPeriod,mStartDate,mEndDate,plan_expired);
                } else {
                    ok = Email.postData(emailAddress, sb.toString(), reportT.toString(), null);
                }
                if (!ok) {
                    DishManager.eventWarning(TAG, "Has failed to send intermediate report!" );
                    Log.e(TAG, "Has failed to send intermediate report!");
                    return false;
                } else {
                    DishManager.eventInfo(TAG, "Sent intermediate report!");
                }
                // Records now, not the window end, as the last success.
                planManager.setReportEmailLastSuccess(now);
            }
        } catch (Exception e) {
            DishManager.eventWarning(TAG, "sendReportEmail Exception:" + e.getMessage());
            Log.e(TAG, "sendReportEmail Exception:" + e.getMessage(), e);
            return false;
        }
        return true;
    }
    /**
     * Same catch-up and interval logic as the other overload, but the body is the given HTML
     * template with its marked sections filled. Each section runs from its start marker up to, but
     * not including, its end marker: the start marker is replaced by the text and the end marker
     * stays. A template missing a marker makes substring throw, which the outer catch turns into
     * false.
     */
    public boolean sendReportEmail(String templateHtml, String emailAddress, long plan_duration) {
        try {
            long now = System.currentTimeMillis();
            long lastReportEmail = planManager.getReportEmailLastSuccess();
            if (lastReportEmail == 0) {
                lastReportEmail = getFirstCreateTime();
            }
            if (lastReportEmail <= 0) {
                return true; //nothing to report yet
            }
            if (lastReportEmail < (now - ONE_DAY_iN_MILLSEC * 7)) {
                lastReportEmail = now - ONE_DAY_iN_MILLSEC * 7;
            }
            if (lastReportEmail <= 0) {
                return true;
            }
            Calendar prevReport = Calendar.getInstance();
            Calendar nextReport = Calendar.getInstance();
            prevReport.setTimeInMillis(lastReportEmail);
            int hr = getReportHour();
            int min = getReportMin();

            //reset to previous report time
            if (prevReport.get(Calendar.HOUR_OF_DAY) != hr
                    || prevReport.get(Calendar.MINUTE) != min) {
                prevReport.add(Calendar.DAY_OF_WEEK, -1);
            }
            prevReport.set(Calendar.MINUTE, min);
            prevReport.set(Calendar.HOUR_OF_DAY, hr);

            nextReport.setTime(prevReport.getTime());
            nextReport.add(Calendar.DAY_OF_WEEK, 1);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String  fullname = null;
            if (getCurrentUser().has(Key.FULL_NAME)) {
                fullname = getCurrentUser().getString(Key.FULL_NAME);
            }
            if (TextUtils.isEmpty(fullname)) {
                fullname = getCurrentUser().getEmail();
            }
            boolean plan_expired = MyPlan.isPlanExpired(context, 0);
            while (now > nextReport.getTimeInMillis()) {
                //one daily report for each day since the last one sent
                SimpleDateFormat srtDate = new SimpleDateFormat("dd MMM yyyy");
                StringBuilder reportT;
                String timePeriod;
                String titleDate = srtDate.format(Long.valueOf(prevReport.getTimeInMillis()));
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(nextReport.getTime());
                endCalendar.add(Calendar.MINUTE, -1);
                reportManager = reportManager.getManager(nextReport, prevReport, -1);
                reportT = new StringBuilder();
                timePeriod = String.format("%s - %s", sdf.format(prevReport.getTime()), sdf.format(endCalendar.getTime()));
                //fill the report sections of the template
                String html = new String(templateHtml);
                // Each window gets a fresh copy of the template, so the previous window's content
                // is never reused.
                int startAt = html.indexOf("<!--start-sales-summary-report-->");
                int endAt = html.indexOf("<!--end-sales-summary-report-->");
                // String.replace swaps every occurrence of the marked span, so a template that
                // repeats the same span gets each copy filled.
                html = html.replace(html.substring(startAt, endAt), reportManager.getSalesSummary(true, plan_expired));
                startAt = html.indexOf("<!--start-inventory-summary-report-->");
                endAt = html.indexOf("<!--end-inventory-summary-report-->");
                // An expired plan drops the inventory section instead of filling it.
                if (!plan_expired) {
                    html = html.replace(html.substring(startAt, endAt), reportManager.getInventorySummary());
                } else {
                    html = html.replace(html.substring(startAt, endAt), "");
                }
                // The filled template becomes the body. The greeting and footer are added around
                // it only for the Email path, because the listener receives html.
                reportT.append(html);
                if (plan_expired) {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
                    reportT.insert(0, "Dear " + fullname + ",<br/><br/>Your subscription plan(" + planManager.getPlanName()+ ") has expired on " + sdf1.format(Long.valueOf(planManager.getPlanExpiry().getTime())) + ".<br/>To ensure that the services are not interrupted, please click on the link to renew:" + planManager.getPlanUpgradeReportURL(true) +"<br/> Below is the daily report summary as per your request.<br/>");
                } else {
                    reportT.insert(0, "Dear " + fullname + ",<br/><br/>Below is the daily report summary as per your request.<br/>");
                }
                reportT.append("<br/><br/>Auto generated by Control Station " + PrefManager.getDevice());
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    reportT.append("<br/>Device Name " + PrefManager.getDeviceName(context));
                }
                reportT.append("<br/>Device Model " + Build.MANUFACTURER + " " + Build.MODEL);
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    reportT.append("<br/>App Ver is " + info.versionName + ".");
                } catch (PackageManager.NameNotFoundException e2) {
                    reportT.append("<br/>App Ver is not defined.");
                }
                if (!plan_expired) {
                    reportT.append("<br/>Subscription plan " + planManager.getPlanName());
                    reportT.append("<br/>Expired on " + srtDate.format(Long.valueOf(planManager.getPlanExpiry().getTime())));
                    reportT.append("<br/>To Upgrade/Renew, please click on the link " + planManager.getPlanUpgradeReportURL(true));
                }
                reportT.append("<br/>To Subscribe/Unsubscribe, please follow the instructions http://support.posvendor.example/support/solutions/articles/5000551747");
                StringBuilder sb = new StringBuilder();
                sb.append("[PosVendor] Daily Summary Report - "+ titleDate+ "(" + timePeriod+ ")");
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    sb.append(" by " + PrefManager.getDeviceName(context));
                }
                // Header
                String mPeriod = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis())) + " to "+HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                String mStartDate = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis()));
                String mEndDate = HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());


                boolean ok;
                if (onSendEmailListener != null) {
                    ok = onSendEmailListener.onAutoSendEmail(emailAddress,html,mPeriod,mStartDate,mEndDate,plan_expired);
                } else {
                    ok = Email.postData(emailAddress, sb.toString(), reportT.toString(), null);
                }
                if (!ok) {
                    DishManager.eventWarning(TAG, "Has failed to send daily report!" );
                    Log.e(TAG, "Has failed to send daily report!");
                    return false;
                } else {
                    DishManager.eventInfo(TAG, "Sent daily report!");
                }
                nextReport.add(Calendar.DAY_OF_WEEK, 1);
                prevReport.add(Calendar.DAY_OF_WEEK, 1);
                lastReportEmail = prevReport.getTimeInMillis();
                planManager.setReportEmailLastSuccess(lastReportEmail);
            }

            //trigger by interval, just email for summary
            if (plan_expired == false && plan_duration > 0 && now > lastReportEmail + plan_duration) {
                nextReport.setTimeInMillis(now);
                SimpleDateFormat srtDate = new SimpleDateFormat("dd MMM yyyy");
                StringBuilder reportT;
                StringBuilder reportH;
                String timePeriod;

                String titleDate = srtDate.format(Long.valueOf(prevReport.getTimeInMillis()));
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(nextReport.getTime());
                endCalendar.add(Calendar.MINUTE, -1);
                timePeriod = String.format("%s - %s", sdf.format(prevReport.getTime()), sdf.format(endCalendar.getTime()));
                reportManager = reportManager.getManager(nextReport, prevReport, -1);
                //fill the sales section of the template, drop the inventory section
                String html = new String(templateHtml);
                // The interval version fills only the sales section and always empties the
                // inventory section, whatever the plan state.
                reportT = reportManager.getSalesSummary(true, plan_expired);
                int startAt = html.indexOf("<!--start-sales-summary-report-->");
                int endAt = html.indexOf("<!--end-sales-summary-report-->");
                html = html.replace(html.substring(startAt, endAt), reportT.toString());
                startAt = html.indexOf("<!--start-inventory-summary-report-->");
                endAt = html.indexOf("<!--end-inventory-summary-report-->");
                reportH = new StringBuilder(html.replace(html.substring(startAt, endAt), ""));


                // reportT is rebuilt from the filled template, so the greeting and footer are not
                // added to reportH, which the listener receives.
                reportT = new StringBuilder();
                reportT.append(reportH);
                reportT.insert(0, "Dear " + fullname + ",<br/><br/>Below is the report summary as per your request.<br/>");
                reportT.append("<br/><br/>Auto generated by Control Station " + PrefManager.getDevice() + ".");
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                    reportT.append("<br/>App Ver is " + info.versionName + ".");
                } catch (PackageManager.NameNotFoundException e2) {
                    reportT.append("<br/>App Ver is not defined.");
                }

                StringBuilder sb = new StringBuilder();
                sb.append("[PosVendor] Summary Report - "+ titleDate+ "(" + timePeriod+ ")");
                if (!TextUtils.isEmpty(PrefManager.getDeviceName(context))) {
                    sb.append(" by " + PrefManager.getDeviceName(context));
                }
                // Header
                String mPeriod = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis())) + " to "+HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                String mStartDate = HTMLWriter.getDateTimeFormatter().format(new Date(prevReport.getTimeInMillis()));
                String mEndDate = HTMLWriter.getDateTimeFormatter().format(endCalendar.getTime());
                boolean ok;
                if (onSendEmailListener != null) {
                    ok = onSendEmailListener.onAutoSendEmail(emailAddress,reportH.toString(),mPeriod,mStartDate,mEndDate,plan_expired);
                } else {
                    ok = Email.postData(emailAddress, sb.toString(), reportT.toString(), null);
                }

                if (!ok) {
                    DishManager.eventWarning(TAG, "Has failed to send intermediate report!" );
                    Log.e(TAG, "Has failed to send intermediate report!");
                    return false;
                } else {
                    DishManager.eventInfo(TAG, "Sent intermediate report!");
                }

                planManager.setReportEmailLastSuccess(now);
            }
        } catch (Exception e) {
            DishManager.eventWarning(TAG, "sendReportEmail Exception:" + e.getMessage());
            Log.e(TAG, "sendReportEmail Exception:" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    public boolean backupIsBusy() {
        return backupBusy.get();
    }
    
    /**
     * Runs one full backup cycle and reports the outcome as a ResultSetup. listener is null for
     * alarm-driven runs and receives progress text for manual runs. The steps run in this order:
     * guards, stock check, user and plan refresh, export files, shift settlement, report email,
     * inventory uploads, batched order upload, daily report records, device info, success time,
     * data backup and cleanup. An exception ends the run as CRITICAL, or as INVALID_SESSION_TOKEN
     * when the session is rejected.
     */
    public ResultSetup backupExecute(OnProgressListener listener) {
        // Client devices never back up. This check and the server check come before backupBusy is
        // claimed, so they leave the flag untouched.
        if (PrefManager.isClient()) {
            DishManager.eventError(TAG,ui.getString(AbstractUIManager.error_controller_not_active));
            return new ResultSetup(ui.getString(AbstractUIManager.error_controller_not_active), ResultSetup.Type.CRITICAL);
        }
        // The run stops as CRITICAL when the configured Parse server host lacks the expected
        // domain string and the full URL also differs from the stored PREF_PARSE_SERVER setting.
        if(ParseRESTInfo.getServerUrl()!=null){
            URL url= ParseRESTInfo.getServerUrl();

            String server_url=url.getHost();

            if (!TextUtils.isEmpty(server_url)) {

                if (!server_url.contains("posvendor.example") && !url.toString().equals(DishManager.getHostSetting(context, DishManager.PREF_PARSE_SERVER, ""))) {
                    DishManager.eventError(TAG,ui.getString(43)+" ("+ url.toString() + ")");
                    return new ResultSetup(ui.getString(43)+" ("+ url.toString() + ")", ResultSetup.Type.CRITICAL);
                }
            }
        }

        // getAndSet claims the flag atomically, so an alarm run and a manual run cannot both get
        // past here. Every later return happens inside the try, whose finally clears the flag.
        if (backupBusy.getAndSet(true)) { //prevent re-enter
            DishManager.eventError(TAG,ui.getString(AbstractUIManager.backup_msg_busy));
            return new ResultSetup(ui.getString(AbstractUIManager.backup_msg_busy), ResultSetup.Type.CRITICAL);
        }
        try {
            // A cancel requested during an earlier run must not stop this one.
            backupCancel.set(false);
            if (!isLogin()) {
                DishManager.eventError(TAG,ui.getString(AbstractUIManager.backup_error_not_login));
                return new ResultSetup(ui.getString(AbstractUIManager.backup_error_not_login), ResultSetup.Type.CRITICAL);
            }
            if (listener != null) {
                DishManager.eventInfo(TAG, "Check stock level alert...");
                listener.notifyProgress("Check stock level alert...");
            }

            boolean space_used = false;

            //check the stock level if the last check is old enough
            long now = System.currentTimeMillis();
            // Stock is checked at most once per success interval. space_used records that the
            // check ran, so the check at the end is skipped.
            if ((now - getLastStockCheckTime()) > planManager.getBackupSuccessInterval()) {
                runCheckStockLevel(null, null);
                updateLastStockCheckTime(now);
                space_used = true;
            }

            // check user info regardless
            DishManager.eventInfo(TAG, "Update user...");
            // Refreshed on every run, even when back-off mode stops the run right after.
            refreshUser();
            planManager.refreshWithCloud();
            MyDevice.createDeviceRole(this, true);

            //back off mode 
            if (PrefManager.getCloudMode(context) <= 0) {
                // Cloud mode 0 or below: only the device record is updated and a WARNING is
                // returned, which the alarm path treats as a success.
                MyDevice.updateMyDeviceToCloud(this, false, false);
                DishManager.eventWarning(TAG, ui.getString(8));
                return new ResultSetup(ui.getString(8), ResultSetup.Type.WARNING);
            }
            
            //backup report to file, only if selected
            String custom = MyPlan.getPlanOption1Others(context);
            // The plan's option string selects export formats by substring. In each else-if chain
            // only the first matching token runs, so "SALES2" must be tested before "SALES", which
            // it contains. The chains are independent, so one string can trigger several exports.
            // Several file exports share the same last-success cursor in planManager.
            if(!TextUtils.isEmpty(custom))
            {
                if(listener!=null)
                    listener.notifyProgress("Export local report...");

                if(custom.contains("MBFC"))
                    exportHourlySalesMBFC(custom);
                else if(custom.contains("COMPASSONE"))
                    exportHourlyGTOFile(custom);
                else if(custom.contains("WISMA"))
                    exportDayGTOTotal(custom);
                else if(custom.contains("TPC"))
                    exportDaySalesTPC(custom);
                else if(custom.contains("CDL"))
                    exportDaySalesCDL(custom);
                else if(custom.contains("USQUARE"))
                    exportDailyUnitedSquareSales(custom);
                else if(custom.contains("CAPITAMALLS"))
                    exportDayGTOTotal2(custom);
                else if(custom.contains("MBS"))
                    exportDailyMBS(custom);
                else if(custom.contains("SUNTEC") || custom.contains("ASCENDAS"))
                  exportHourlyGTOFileSuntec(custom);
                else if(custom.contains("ASIAMALLS"))
                    exportDayGTOTotalAsiaMalls(custom);
                else if(custom.contains("MY_ONEMALL"))
                    exportOneMallSales(custom);
                // Independent of the chain above: this item export runs in addition to any format
                // chosen there, and the same token also selects exportDailySales below.
                if(custom.contains("MAHO") || custom.contains("OPENBAR")) {

                    exportSalesItemsToFile(custom);
                }
                if(custom.contains("SALES2"))
                    exportDailySales2(custom, false);
                else if(custom.contains("SALES3"))
                    exportDailySales2(custom, true);
                else if(custom.contains("MAHO") || custom.contains("SALES"))
                    exportDailySales(custom);
                if(custom.contains("T05"))
                    exportDaySalesCDL(custom);
                // When both tokens are present, format 2 is used, which writes both time-log
                // variants; either token alone selects format 0 or 1.
                if(custom.contains("CEDELE") && custom.contains("TIMELOG"))
                    exportTimeLog(custom, 2);
                else if(custom.contains("CEDELE"))
                    exportTimeLog(custom, 0);
                else if(custom.contains("TIMELOG"))
                    exportTimeLog(custom, 1);
            }
            //auto shift settlement 
            if (PrefManager.getReportAutoSettlement(context)
                    && PrefManager.getReportShift(context)) {
                // Shifts are settled automatically only when both auto settlement and shift
                // reporting are on.
                if (shiftManager != null) {
                    if (listener != null) {
                        listener.notifyProgress("Auto Settlement for shift...");
                    }
                    shiftManager.autoSettlement(manager,false);
                }
            }

            //email report summary
            if (!TextUtils.isEmpty(getReportEmail())) {
                // Emailing happens before the uploads, so report content comes from local data
                // whether or not the uploads succeed.
                if (listener != null) {
                    DishManager.eventInfo(TAG, "Prepare and email summary report...");
                    listener.notifyProgress("Prepare and email summary report...");
                }
                if (!TextUtils.isEmpty(template)) {
                    sendReportEmail(template,getReportEmail(), planManager.getReportEmailInterval());
                } else {
                    sendReportEmail(getReportEmail(), planManager.getReportEmailInterval());
                }
            }
            
            // The inventory and transaction uploads return 0 on their own errors instead of
            // stopping the run.
            int count = 0;
            count += backupInventory(listener);
            count += backupInventoryTransaction(listener);
            //backup order
            DishManager.eventInfo(TAG, "Backup order transaction...");
            if (listener != null) {
                listener.notifyProgress("Order Transaction");
            }

            // On the first run after start or logout, getBackupOrderCount(true) also loads
            // lastSyncTime from the cloud, so getNextBackupListOrder below starts at the right
            // cursor.
            count += getBackupOrderCount(true);
            if (count == -1) {
                DishManager.eventError(TAG,ui.getString(AbstractUIManager.backup_error_not_available));
                return new ResultSetup(ui.getString(AbstractUIManager.backup_error_not_available), ResultSetup.Type.CRITICAL);
            }
            int orderDisplayCount = 0;
            // The loop is skipped only when no order is pending and no new transaction count is
            // waiting; otherwise it runs and ends when no more orders come back.
            if (count == 0 && PrefManager.getNewTransaction(context) == 0) {
                DishManager.eventInfo(TAG, "No new transaction to be backup.");
            } else {
                //backup!
                int limit = PrefManager.getCloudBackupLimit(context);
                // orderCount is the progress total. When the shown count reaches it, it is raised
                // by the current batch's quantity, since pending quantities can exceed the first
                // estimate.
                int orderCount = count;
                List<OrderDetail> listOrder = getNextBackupListOrder(limit);
                // Each pass fetches up to limit orders after lastSyncTime. The cursor moves only
                // after a successful upload, so a failed order is fetched again on the next run.
                while (listOrder != null && listOrder.size() > 0 && ! backupCancel.get()) {
                    int quantity = 0;
                    // After a successful batch, the batch's highest sync time becomes the new
                    // cursor; sync times 100, 140 and 120 move it to 140.
                    long lastUpdateSyncTime = 0;
                    for (OrderDetail o : listOrder) {
                        quantity += o.getQuantity();
                        if (o.getSyncTime()>lastUpdateSyncTime) {
                            lastUpdateSyncTime = o.getSyncTime();
                        }
                    }
                    if (listener != null) {
                        if (orderDisplayCount >= orderCount) {
                            orderCount = orderDisplayCount + quantity;
                        }
                        listener.notifyProgress(orderDisplayCount, orderCount);
                    }
                    // When a batch fails, each order is retried alone and the cursor moves per
                    // order; one order that still fails ends the run as CRITICAL. The batch size
                    // then halves with a floor of 1, for example 50, 25, 12, 6, 3, 1.
                    if (!backupOrder(listOrder)) {
                        //batch failed, retry one by one with a smaller batch next time
                        for (OrderDetail o : listOrder) {
                            if (backupCancel.get()) {
                                break;
                            }
                            if (!backupOrder(o)) {
                                DishManager.eventError(TAG,ui.getString(AbstractUIManager.backup_error_not_available));
                                return new ResultSetup(ui.getString(AbstractUIManager.backup_error_not_available), ResultSetup.Type.CRITICAL);
                            } else {
                                updateLastSyncTime(o.getSyncTime());
                            }
                        }
                        limit /=2;
                        if (limit <= 0) {
                            limit = 1;
                        }
                    } else {
                        updateLastSyncTime(lastUpdateSyncTime);
                    }
                    // Counted in item quantities, not orders; this is the number shown in the
                    // final message.
                    orderDisplayCount += quantity;
                    listOrder = getNextBackupListOrder(limit);
                }
            }
            // A cancel stops the run after the order upload and skips report saving, the device
            // update and cleanup.
            if (backupCancel.get()) {
                DishManager.eventWarning(TAG, ui.getString(AbstractUIManager.backup_msg_cancel));
                return new ResultSetup(ui.getString(AbstractUIManager.backup_msg_cancel), ResultSetup.Type.WARNING);
            }
            
            if (listener != null) {
                listener.notifyProgress("Preparing the report");
            }
            DishManager.eventInfo(TAG, "Backup the report...");

            // Picks the non-ignored cloud report with the latest startTime. It becomes both the
            // start point and the object to overwrite for the first window.
            List<ParseObject> listReport = null;
            ParseObject lastReport = null;
            long startOfMidNight = 0;
            Date startDate = null;
            listReport = reportManager.getLastestReportFromCloud();
            for (ParseObject r : listReport) {
                if (lastReport == null ) {
                    if (r.has(Key.IGNORE) && r.getBoolean(Key.IGNORE)) {
                        continue;
                    }
                    lastReport = r;
                } else {
                    //get the last report to be the start date to process
                    if (r.getDate("startTime").getTime() > lastReport.getDate("startTime").getTime()) {
                        if (r.has(Key.IGNORE) && r.getBoolean(Key.IGNORE)) {
                            continue;
                        }
                        lastReport = r;
                    }
                }
            }
            // A report whose start lies in the future makes processing begin from now; otherwise
            // startOfMidNight stays 0 and the report's own startTime is used. With no report at
            // all, processing starts at the first order's creation time, and a value of 0 there
            // skips report saving.
            if (lastReport != null) {
            	startDate = (lastReport.getDate("startTime"));
            	if (startDate.getTime() > System.currentTimeMillis()) {
            		startOfMidNight = System.currentTimeMillis();
            	} else {
            		startOfMidNight = 0;
            	}
            } else {
                startOfMidNight = getFirstCreateTime();
            }
            //check daily report, can be multiple days if report server is down.
            if (startOfMidNight != 0 || startDate != null) {
                Calendar prevReport = Calendar.getInstance();
                Calendar nextReport = Calendar.getInstance();
                if (startOfMidNight != 0) {
                    prevReport.setTimeInMillis(startOfMidNight);
                } else {
                    prevReport.setTime(startDate);
                }
                int hr = getReportHour();
                int min = getReportMin();

                //reset to previous report time
                if (prevReport.get(Calendar.HOUR_OF_DAY) != hr
                		|| prevReport.get(Calendar.MINUTE) != min) {
                    // Same alignment as in sendReportEmail: a start not exactly at the report time
                    // moves to the report time of the previous day.
                    prevReport.add(Calendar.DAY_OF_WEEK, -1);
                }
                prevReport.set(Calendar.MINUTE, min);
                prevReport.set(Calendar.HOUR_OF_DAY, hr);

                nextReport.setTime(prevReport.getTime());
                nextReport.add(Calendar.DAY_OF_WEEK, 1);
                
                // When alignment moved the start away from the found report's startTime, that
                // report no longer matches the window and must not be overwritten.
                if (startDate != null && startDate.getTime() != prevReport.getTimeInMillis()) {
                	lastReport = null;
                }

                //now saving
                now = System.currentTimeMillis();
                // now is re-read after the long uploads. One report is saved per window, from the
                // start through the window that contains now, so the day in progress is saved too:
                // a start on Monday 06:00 with now at Wednesday 10:00 saves Monday, Tuesday and
                // Wednesday. An existing cloud report with the exact window start is updated;
                // otherwise a new one is made.
                while (true) {
                    ParseObject report = lastReport;
                    if (listReport != null) {
                        for (ParseObject r : listReport) {
                            if (r.getDate("startTime").getTime() == prevReport.getTimeInMillis()) {
                                report = r;
                                break;
                            }
                        }
                    }
                    if (listener != null) {
                        listener.notifyProgress("Saving report for " 
                                + android.text.format.DateFormat.getMediumDateFormat(context).format(prevReport.getTime()));
                    }
                    // Reusing an ignored report clears its flag, so the next run can pick it as
                    // the latest.
                    if (report != null && report.has(Key.IGNORE)) {
                        report.put(Key.IGNORE, false);
                    }

                    if (PrefManager.getReportShift(context) && (shiftManager != null)) {
                        if(PrefManager.getReportAutoSettlement(context)) {
                            // shift_prev_time comes from getShiftStartTime(0). If it precedes this
                            // window's start, orders are updated under "system2" up to the window
                            // start and the shift is closed there. The second branch instead
                            // updates from the window start to its end under "system3" and closes
                            // the shift at the window end.
                            long shift_prev_time=shiftManager.getShiftStartTime(0);
                            long shift_cur_time=prevReport.getTimeInMillis();
                            if(shift_prev_time<shift_cur_time) {

                                DishManager.eventInfo(TAG, "Auto Settlement ("+shift_cur_time+") for Shift Index "+shiftManager.getShiftIndex());
                                //update order
                                shiftManager.updateOrder(manager, "system2", -1, shift_cur_time, shiftManager.getShiftIndex());
                                //close shift
                                shiftManager.closeShift(prevReport.getTimeInMillis());
                            }else if(shift_cur_time>nextReport.getTimeInMillis() && (shift_prev_time>=prevReport.getTimeInMillis() && shift_prev_time < nextReport.getTimeInMillis())){

                                DishManager.eventInfo(TAG, "Auto Settlement 3 ("+shift_cur_time+") for Shift Index "+shiftManager.getShiftIndex());
                                //update order for last shift
                                shiftManager.updateOrder(manager, "system3", shift_cur_time, nextReport.getTimeInMillis(), shiftManager.getShiftIndex());
                                //close shift
                              shiftManager.closeShift(nextReport.getTimeInMillis());
                            }
                            // With auto settlement, the report covers the whole window rather than
                            // a shift, and reopening is disabled afterwards.
                            reportManager.saveDailyReport(report,prevReport,nextReport,null,false);
                            shiftManager.disableReopen();
                        }else{
                            // Without auto settlement, a report is saved only when a shift time is
                            // found within the window, and then for that shift time.
                            ShiftManager.ShiftTime shiftTime = shiftManager.getShiftTime(prevReport.getTimeInMillis(), nextReport.getTimeInMillis());
                            if (shiftTime != null) {
                                reportManager.saveDailyReport(report,prevReport,nextReport,shiftTime,true);
                                shiftManager.disableReopen();
                            }
                        }

                    } else {
                        reportManager.saveDailyReport(report,prevReport,nextReport,null,false);
                    }
                    prevReport.add(Calendar.DAY_OF_WEEK, 1);
                    nextReport.add(Calendar.DAY_OF_WEEK, 1);

                    // Windows are saved until the next start would be in the future. lastReport is
                    // cleared so it is not reused for a later window.
                    if (prevReport.getTimeInMillis() < now) {
                        lastReport = null;
                    } else {
                        break;
                    }
                }
            }
            //finally the device info  
            DishManager.eventInfo(TAG, "Backup Device Info...");
            // Device info and the transaction counter are pushed before the success time is
            // stored.
            MyDevice.updateMyDeviceToCloud(this, false, false);
            
            //update transaction count here
            updateTotalTransaction();
            
            // Stored before the data backup and cleanup, so an exception in those steps does not
            // undo it.
            setLastSuccessBackupTime(System.currentTimeMillis());

            // For alarm runs, this runs only in the window after the report time; for manual runs
            // it always runs.
            dataBackupAndEMenuSyncCloud(listener);
            //remove all records 1 week older
            if (PrefManager.getReportShift(context) && (shiftManager != null)) {

                // 604,800,000 ms is seven days. With shift reporting, getShiftPrev picks a shift
                // time from seven days back; when it is positive, that shift is removed and orders
                // before it are deleted.
                long shiftPrev = shiftManager.getShiftPrev(System.currentTimeMillis() - 604800000);
                if (shiftPrev > 0) {
                    shiftManager.removeShift(shiftPrev);
                    deleteOrder(shiftPrev);
                }
            }else {
                deleteOrder(System.currentTimeMillis() - ONE_DAY_iN_MILLSEC * 7);
            }
            //check the stock level if not done above
            if (!space_used) {
                // Makes sure the stock check runs once per run, using the now captured before
                // report saving.
                runCheckStockLevel(null, null);
                updateLastStockCheckTime(now);
            }
            
            // orderDisplayCount is the total item quantity uploaded in this run.
            DishManager.eventInfo(TAG, ui.getString(7, orderDisplayCount));
            return new ResultSetup(ui.getString(7, orderDisplayCount), ResultSetup.Type.MSG);
        } catch (com.parse.ParseException pe) {
            DishManager.eventError(TAG,
                    ui.getString(6, "Cloud Exception: " + pe.getCode() + "/" + pe.getMessage())
                    );
            // Crash details are recorded best-effort; a failure to record them is ignored, so the
            // real error is still returned.
            try {
                PrefManager.setCrashReportDetails(context, Thread.currentThread(),pe);
            }catch (Exception e) {

            }
            // A rejected session means the user must sign in again. The reverify flag is set, and
            // the distinct result type lets the caller react.
            if (pe.getCode() == com.parse.ParseException.INVALID_SESSION_TOKEN) { //invalid session
                //user has logged in elsewhere, need to verify again
                PrefManager.setReverify(context,true);
                return new ResultSetup(ui.getString(6, "Cloud Exception: " + pe.getCode() + "/" + pe.getMessage()), ResultSetup.Type.INVALID_SESSION_TOKEN);
            } else {
                return new ResultSetup(ui.getString(6, "Cloud Exception: " + pe.getCode() + "/" + pe.getMessage()), ResultSetup.Type.CRITICAL);
            }
        } catch (Exception e1) {
            DishManager.eventError(TAG,ui.getString(6, e1.getClass().toString() + ": " + e1.getMessage()));

            try {
                PrefManager.setCrashReportDetails(context, Thread.currentThread(),e1);
            }catch (Exception ee) {

            }
            // Only the top stack frame is logged, which is enough to place the failure.
            if (e1.getStackTrace() != null && e1.getStackTrace().length >= 1) {
                DishManager.eventError(TAG, e1.getStackTrace()[0].toString());
            }
            return new ResultSetup(ui.getString(6, e1.getClass().getSimpleName() + ": " + e1.getMessage()), ResultSetup.Type.CRITICAL);
        } finally {
            // Releases the busy flag on every path out of the try, including early returns.
            backupBusy.set(false);
        }
    }

    /**
     * Periodic extras after a backup: menu cloud sync, full local data backup, automatic logout
     * and log sending. Alarm runs (listener null) go ahead only within three hours after the
     * report time; manual runs always do. Returns false only when skipped for being outside that
     * window.
     */
    private boolean dataBackupAndEMenuSyncCloud(OnProgressListener listener)
    {
        long now = System.currentTimeMillis();
        // Times are compared in minutes of the day, and a current time before the report time is
        // shifted by a day. With a 06:00 report time (360), now at 07:30 (450) is 90 minutes
        // later, inside the window. Now at 05:00 becomes 1740, which is 1380 minutes later and
        // outside it.
        int reportTime = getReportHour() * 60 + getReportMin();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int openingTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        if (reportTime > openingTime) {
            openingTime += 24*60; //next day
        }

        // automatic runs only within 3 hours after the report time
        if (listener == null && ((openingTime-reportTime) >= 3*60))
        {
            return false;
        }

        // eMenu cloud sync
        if(PrefManager.isMenuCloudAutoSync(context) && PrefManager.isMenuLock(context))
        {
            // Menu sync needs both auto sync and menu lock. A plan whose online-backup value is
            // not 1 gets an error event instead.
            if(isLogin() && MyPlan.getPlanOnlineBackup(context) == 1)
            {
                if (listener != null) {
                    listener.notifyProgress("Menu cloud sync...");
                }

                MenuCloud mc = new MenuCloud(this);
                mc.upload(context, true, null);
            }
            else
            {
                DishManager.eventError(TAG, "Your currently subsciption plan don't support eMenu Cloud Sync!");
            }
        }

        // A data backup needs auto backup on and a folder set. Alarm runs also need three hours
        // since the last data backup, unless debug is on.
        if(PrefManager.isDataAutoBackup(context) && !TextUtils.isEmpty(PrefManager.getDataBackupFolder(context)))
        {
            if (listener != null || (now - PrefManager.getDataLastBackupTime(context) > BACKUP_INTERVAL)||PrefManager.isDebug())
            {
                // backup app data
                if (listener != null) {
                    listener.notifyProgress("Full data backup...");
                }

                // From API 30 the folder is written through a content Uri; older versions use the
                // file-based export.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (FileHelper.exportAppDataUriByDay(context, PrefManager.getDataBackupFolder(context), true)) {
                        DishManager.eventInfo(TAG, "Data Backup has been performed!");
                    } else {
                        DishManager.eventError(TAG, "Failed to perform Data Backup!");
                    }
                } else {
                    if (FileHelper.exportAppDataByDay(context, PrefManager.getDataBackupFolder(context), true)) {
                        DishManager.eventInfo(TAG, "Data Backup has been performed!");
                    } else {
                        DishManager.eventError(TAG, "Failed to perform Data Backup!");
                    }
                }
            }
        }

        // automatic settlement: log out and notify the clients
        if (PrefManager.getReportAutoSettlement(context) && ((listener == null))) {
            // Alarm runs only: signs staff out locally, clears table notifications and tells
            // connected clients to log out as well.
            manager.logout();
            if (manager.getNoti() != null) {
                manager.getNoti().clearTableNotification();
            }

            AbstractWorker worker = manager.getConnectionManager().getHandler();
            if (worker != null) {
                worker.sendNotiLogout();
            }
        }

        if(PrefManager.getSendLog(context))
            Email.sendLog(true, null, "system auto send bug report");

        return true;
    }

    /**
     * Moves the calendar to 00:00:00.000 of its current day in its own time zone. It mutates the
     * calendar and returns the same instance for chaining.
     */
    private Calendar resetCalendarTime(Calendar cal)
    {
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Writes one item-sales file per day window starting at the opening hour, then sends the files
     * by FTP. It starts with the window of the last success, or on a first run the day before the
     * first order, and runs through the window that begins at or before now. Returns without
     * writing when less than a full day has passed since the aligned start.
     */
    public void exportSalesItemsToFile(String export)  {
        try {
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd");

            DishManager.eventInfo(TAG, "Export Sales Items:" + export);

            // The prefix and machine number come from the device name. A name with '_' uses the
            // machine id with prefix "I_"; any other name uses its first two characters with
            // prefix "I", giving files like "IAB_yyyyMMdd.txt".
            String machine = "I";
            String machine_no = PrefManager.getDeviceName(context);
            if(machine_no.contains("_"))
            {
                machine_no = FileHelper.getMachineID(context);
                machine = "I_";
            }
            else if(!TextUtils.isEmpty(machine_no) && machine_no.length() >= 2)
                machine_no = machine_no.substring(0, 2);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                // A store with no orders starts from just before now, so after moving back a day
                // the first window is yesterday's.
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);


            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            // The aligned start must be a full day old, so a day still in progress is not exported
            // on its own.
            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            ReportLocal reportManager = new ReportLocal(this.manager);

            while (prevReport.getTimeInMillis() <= now) {
                Calendar endReport = Calendar.getInstance();
                nextReport.setTime(prevReport.getTime());
                endReport.setTime(prevReport.getTime());
                endReport.add(Calendar.HOUR_OF_DAY, 24);

                // getDishes takes the end before the start; only paid items are listed.
                List<OrderDishCount> listDish = reportManager.getDishes(endReport.getTimeInMillis(), prevReport.getTimeInMillis(), true).getPaid().listOrderDishCount();


                String fileName = machine + machine_no + "_" + sdf2.format(new Date(prevReport.getTimeInMillis())) + ".txt";

                // A failed write stops before the FTP step and before the cursor moves, so the
                // next run starts again at this day.
                if (FileHelper.exportDailyItems(context, listDish, nextReport, machine_no, fileName) == null) {
                    DishManager.eventError(TAG, "Failed to write the export file.");
                    return;
                }

                planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
                prevReport.add(Calendar.HOUR_OF_DAY, 24);
            }

            FileHelper.backupFTP(export, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Writes one sales-detail file per calendar day, from the last success's day through today,
     * then sends by FTP. The do-while exports at least one day. The cursor advances only for days
     * that ended at or before now, so today's file is rewritten on the next run.
     */
    public void exportDaySalesTPC(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Day Sales File for TPC:" + fileName.split("#")[0]);

            String machine_no = FileHelper.getMachineID(context);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            Calendar nextReport = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String time = sdf.format(new Date(now));

            do //export at least 1 day for record
            {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                // getOrder takes the end time first, then the start.
                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                FileHelper.exportDailySalesDetail(context, machine_no, listOrder, nextReport);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now) //prevent incorrect date if timer not trigger yesterday
                    planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Day Sales File for TPC error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Same day-by-day flow and cursor as the export above, writing the same daily sales detail
     * file.
     */
    public void exportDaySalesFullerton(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Day Sales File for TPC:" + fileName.split("#")[0]);

            String machine_no = FileHelper.getMachineID(context);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            Calendar nextReport = Calendar.getInstance();

            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String time = sdf.format(new Date(now));

            do //export at least 1 day for record
            {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                FileHelper.exportDailySalesDetail(context, machine_no, listOrder, nextReport);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now) //prevent incorrect date if timer not trigger yesterday
                    planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Day Sales File for TPC error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Sums each calendar day's orders into one GTOFileFile and writes it as a day total with end
     * time "235959", from the last success's day through today, then sends by FTP. The cursor
     * follows the same rule as the day sales export, so today is redone on the next run.
     */
    public void  exportDayGTOTotal(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Day End Total GTO File:" + fileName.split("#")[0]);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);
            
            Calendar nextReport = Calendar.getInstance();
            
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String time = sdf.format(new Date(now));

            String machine_no = FileHelper.getMachineID(context);
            do {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                // The hour taken from the midnight-aligned start is always 0.
                GTOFileFile gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                for (Order o : listOrder) {
                    gtoFile.add(o, false);
                }

                FileHelper.exportDailyTotalSales(context, machine_no, gtoFile, nextReport, "235959");

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now) //prevent incorrect date if timer not trigger yesterday
                    planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Day totals per opening-hour window, starting one day before the first order on a first run.
     * Returns early while the aligned start is less than a day old. Each day is written through
     * its own FileHelper method, and the cursor only records windows that ended by now.
     */
    public void exportDayGTOTotalAsiaMalls(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Asia Mall GTO File:" + fileName.split("#")[0]);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            do {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                GTOFileFile gtoFile = new GTOFileFile(0);
                for (Order o : listOrder) {
                    gtoFile.add(o, false);
                }

                FileHelper.exportDailyTotalSalesAsiaMalls(context, machine_no, gtoFile, nextReport);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now)
                    planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Same window and cursor rules as the previous export, writing the day totals through
     * exportDailyTotalSales2.
     */
    public void  exportDayGTOTotal2(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Day End Total 2 GTO File:" + fileName.split("#")[0]);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            do {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                GTOFileFile gtoFile = new GTOFileFile(0);
                for (Order o : listOrder) {
                    gtoFile.add(o, false);
                }

                FileHelper.exportDailyTotalSales2(context, machine_no, gtoFile, nextReport);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now)
                    planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * For each calendar day from the last success's day through yesterday, writes 24 hourly
     * GTOFileFile buckets to one file, then sends by FTP. The cursor stores the start of the last
     * exported day, so the next run exports that day again before moving on.
     */
    public void exportDailyUnitedSquareSales(String fileName) {
        try {
            DishManager.eventInfo(TAG,"Export hourly United Square File");

            long startDate = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startDate == 0) {
                startDate = getFirstCreateTime();
                if (startDate == 0) {
                    startDate = System.currentTimeMillis() - 100;
                }
            }
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
            resetCalendarTime(yesterday);
            long toDate = yesterday.getTimeInMillis();

            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startDate);
            resetCalendarTime(prevReport);

            Calendar nextHour = null;

            Calendar cal = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            // toDate is yesterday's midnight and the comparison is inclusive, so yesterday is the
            // last day exported and today is never exported.
            while (prevReport.getTimeInMillis() <= toDate) {
                List<GTOFileFile> dayReport = new ArrayList<>();
                GTOFileFile gtoFile;
                cal.setTime(prevReport.getTime());
                nextHour = null;
                // The first pass sets up the 00:00 to 01:00 bucket without moving prevReport;
                // later passes shift both ends by an hour. The buckets are therefore labelled 0 to
                // 23, and prevReport ends at 23:00.
                for (int i = 0; i < 24; i++) {
                    if (nextHour == null) {
                        nextHour = Calendar.getInstance();
                        nextHour.setTime(prevReport.getTime());
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    } else {
                        prevReport.add(Calendar.HOUR_OF_DAY, 1);
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    }

                    List<Order> listOrder = reportManager.getOrder(nextHour.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                    gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                    dayReport.add(gtoFile);
                    for (Order o : listOrder) {
                        gtoFile.add(o, false);
                    }
                }
                // Moves prevReport from 23:00 to the next day's midnight for the outer loop.
                prevReport.add(Calendar.HOUR_OF_DAY, 1);

                FileHelper.exportDailyUnitedSquareSales(context, machine_no, dayReport, cal);
                // Only a complete 24-bucket day moves the cursor.
                if(dayReport.size() == 24)
                    planManager.setReportFileHourlyLastSuccess(cal.getTimeInMillis());
            }
            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly United Square file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Same hourly-per-day flow and cursor as the previous export, written through its own
     * FileHelper method.
     */
    public void exportDailyMBS(String fileName) {
        try {
            DishManager.eventInfo(TAG,"Export hourly United Square File");

            long startDate = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startDate == 0) {
                startDate = getFirstCreateTime();
                if (startDate == 0) {
                    startDate = System.currentTimeMillis() - 100;
                }
            }
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
            resetCalendarTime(yesterday);
            long toDate = yesterday.getTimeInMillis();

            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startDate);
            resetCalendarTime(prevReport);

            Calendar nextHour = null;

            Calendar cal = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            while (prevReport.getTimeInMillis() <= toDate) {
                List<GTOFileFile> dayReport = new ArrayList<>();
                GTOFileFile gtoFile;
                cal.setTime(prevReport.getTime());
                nextHour = null;
                for (int i = 0; i < 24; i++) {
                    if (nextHour == null) {
                        nextHour = Calendar.getInstance();
                        nextHour.setTime(prevReport.getTime());
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    } else {
                        prevReport.add(Calendar.HOUR_OF_DAY, 1);
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    }

                    List<Order> listOrder = reportManager.getOrder(nextHour.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                    gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                    dayReport.add(gtoFile);
                    for (Order o : listOrder) {
                        gtoFile.add(o, false);
                    }
                }
                prevReport.add(Calendar.HOUR_OF_DAY, 1);

                FileHelper.exportDailyMBS(context, machine_no, dayReport, cal);
                if(dayReport.size() == 24)
                    planManager.setReportFileHourlyLastSuccess(cal.getTimeInMillis());
            }
            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly United Square file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Hourly buckets per calendar day from the last success's day through now. The inner loop
     * stops after the bucket that starts at or after now, so today is written with fewer than 24
     * buckets, does not move the cursor and is rewritten on the next run.
     */
    public void exportHourlyGTOFile(String fileName) {
        try {
        	
            DishManager.eventInfo(TAG, "Export hourly GTO File");
            
            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
            	startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);
            
            Calendar nextHour = null;
            
            Calendar cal = Calendar.getInstance();

            String machine_no =FileHelper.getMachineID(context);
            do {
                List<GTOFileFile> dayReport = new ArrayList<>();
                GTOFileFile gtoFile;
                cal.setTime(prevReport.getTime());
                nextHour = null;
                for(int i = 0; i < 24; i++) {
                    if (nextHour == null) {
                        nextHour = Calendar.getInstance();
                        nextHour.setTime(prevReport.getTime());
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    } else {
                        prevReport.add(Calendar.HOUR_OF_DAY, 1);
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    List<Order> listOrder = reportManager.getOrder(nextHour.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                    gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                    dayReport.add(gtoFile);
                    for (Order o : listOrder) {
                        gtoFile.add(o, false);
                    }
                    if (prevReport.getTimeInMillis() >= now) {
                        break;
                    }
                }

                prevReport.add(Calendar.HOUR_OF_DAY, 1);

                FileHelper.exportDailySales(context, machine_no, dayReport, cal);
                if(dayReport.size() == 24)
                	planManager.setReportFileHourlyLastSuccess(cal.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Same hourly flow, but only for days that ended at least a day ago. It returns when the
     * cursor's day started less than 24 hours ago, and loops while the next day start is no later
     * than 24 hours before now.
     */
    public void exportHourlyGTOFileSuntec(String fileName) {
        try {
        	
            DishManager.eventInfo(TAG, "Export Suntec hourly GTO File");
            
            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);
            
            Calendar nextHour = null;
            
            Calendar cal = Calendar.getInstance();

            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            String machine_no =FileHelper.getMachineID(context);
            do {
                List<GTOFileFile> dayReport = new ArrayList<>();
                GTOFileFile gtoFile;
                cal.setTime(prevReport.getTime());
                nextHour = null;
                for(int i = 0; i < 24; i++) {
                    if (nextHour == null) {
                        nextHour = Calendar.getInstance();
                        nextHour.setTime(prevReport.getTime());
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    } else {
                        prevReport.add(Calendar.HOUR_OF_DAY, 1);
                        nextHour.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    List<Order> listOrder = reportManager.getOrder(nextHour.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                    gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                    dayReport.add(gtoFile);
                    for (Order o : listOrder) {
                        gtoFile.add(o, false);
                    }
                    if (prevReport.getTimeInMillis() >= now) {
                        break;
                    }
                }

                prevReport.add(Calendar.HOUR_OF_DAY, 1);

                FileHelper.exportDailySalesSuntec(context, machine_no, dayReport, cal);
                if(dayReport.size() == 24)
                    planManager.setReportFileHourlyLastSuccess(cal.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now-1000*60*60*24);

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }
    
    
    
    /**
     * Writes one file per hour that has qualifying orders, from the last success's hour until the
     * hour start passes 24 hours before now, then sends by FTP. Only orders in the direct
     * category, whose default payment setting has sales type 1 and whose status is paid or refund,
     * qualify. An hour without orders gets an empty file only when it starts at 13:00 and this is
     * not a first run.
     */
    public void exportHourlySalesMBFC(String fileName) {
        try {

            DishManager.eventInfo(TAG, "Export hourly sales for MBFC");
            boolean forcepost = false;

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            // A first run starts from the first order, or one day back when there are no orders,
            // and sets forcepost, which suppresses the empty-hour files.
            if (startOfMidNight <= 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight <= 0) {
                    startOfMidNight = System.currentTimeMillis() - 86400000;
                }
                forcepost = true;
            }

            Calendar prevHour = Calendar.getInstance();
            prevHour.setTimeInMillis(startOfMidNight);
            // Minutes and seconds are cleared but not milliseconds, so hour starts keep the
            // cursor's millisecond offset.
            prevHour.set(Calendar.MINUTE, 0);
            prevHour.set(Calendar.SECOND, 0);
            
            // Returns when the start is less than a day old, so each export covers hours that
            // ended a day ago.
            long endTime = System.currentTimeMillis() - 86400000;
            if (endTime-startOfMidNight < 0) {
                return;
            }


            //get machine id
            String machine_no =FileHelper.getMachineID(context);

            Calendar nextHour = null;
            List<Order> listOrder;
            do {
                if (nextHour == null) {
                    nextHour = Calendar.getInstance();
                    nextHour.setTime(prevHour.getTime());
                    nextHour.add(Calendar.HOUR_OF_DAY, 1);
                } else {
                    // The cursor is set to the hour just finished before moving on, so the final
                    // hour of a run is recorded only by the next run, which repeats it.
                    planManager.setReportFileHourlyLastSuccess(prevHour.getTimeInMillis());
                    prevHour.add(Calendar.HOUR_OF_DAY, 1);
                    nextHour.add(Calendar.HOUR_OF_DAY, 1);
                }


                listOrder = reportManager.getOrder(nextHour.getTimeInMillis(), prevHour.getTimeInMillis(), false);
                List<Order> listValidOrder = new ArrayList<>();
                for (Order o : listOrder) {
                    //direct payment category only
                    if (o.getPaidCategory() == 0) {
                        if (o.getPaidMode().getDefaultPaymentSetting().getSalesType() == 1) {
                            //status 7: paid, 9: settlement
                            if (o.getStatus() == OrderDetail.STATUS.PAID
                                    || o.getStatus() == OrderDetail.STATUS.REFUND) {
                                listValidOrder.add(o);
                            }
                        }
                    }
                }
                int hour = prevHour.get(Calendar.HOUR_OF_DAY);
                if (listValidOrder.size() > 0)
                    FileHelper.exportHourlySales(context, machine_no, listValidOrder, prevHour, nextHour);
                else if (hour == 13 && !forcepost)
                    FileHelper.exportHourlySales(context, machine_no, null, prevHour, nextHour);

            } while (prevHour.getTimeInMillis() <= endTime);

            //backup ftp
            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export hourly sales error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Writes one sales file per opening-hour window, starting from the window of the last success
     * on its own daily cursor, through windows that start up to 24 hours before now, then sends by
     * FTP. Only paid and refund orders are passed. A window without them still gets a file,
     * written with null.
     */
    public void exportDailySales(String export)  {
        try {
            DishManager.eventInfo(TAG, "Export Daily Sales:" + export.split("#")[0]);

            long startOfMidNight = planManager.getReportFileDailyLastSuccess2(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            // toDate trails now by a day, so only windows that ended by now are exported and
            // recorded.
            long toDate = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            
            do //export at least 1 day for record
            {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                List<Order> listValidOrder = new ArrayList<>();
                for(Order o : listOrder)
                {
                    //status 7: paid, 9: settlement
                    if(o.getStatus() == OrderDetail.STATUS.PAID || o.getStatus() == OrderDetail.STATUS.REFUND)
                        listValidOrder.add(o);
                }
                if(listValidOrder.size() > 0)
                    FileHelper.exportSales(context, machine_no, listValidOrder, prevReport, nowTime);
                else
                    FileHelper.exportSales(context, machine_no, null, prevReport, nowTime);
                    
                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= toDate) //prevent incorrect date if timer not trigger yesterday
                	planManager.setReportFileDailyLastSuccess2(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= toDate);
            
            FileHelper.backupFTP(export, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily Sales GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Same filtering and window rules as exportDailySales, on the same daily cursor, but runs
     * through windows that start up to now; version3 selects the file variant.
     */
    public void exportDailySales2(String export, boolean version3) {
        try {
        	String[] export_split = export.split("#");
        	if(version3)
                DishManager.eventInfo(TAG, "Export Daily Sales V3:" + export_split[0]);
        	else
                DishManager.eventInfo(TAG, "Export Daily Sales V2:" + export_split[0]);                
            
        	long startOfMidNight = planManager.getReportFileDailyLastSuccess2(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            long now = System.currentTimeMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            if (System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            String machine_no = FileHelper.getMachineID(context);
            
            do //export at least 1 day for record
            {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                List<Order> listValidOrder = new ArrayList<>();
                for(Order o : listOrder)
                {
                    //status 7: paid, 9: settlement
                    if(o.getStatus() == OrderDetail.STATUS.PAID || o.getStatus() == OrderDetail.STATUS.REFUND)
                        listValidOrder.add(o);
                }
                if(listValidOrder.size() > 0)
                    FileHelper.exportSales2(context, machine_no, listValidOrder, prevReport, nowTime, version3);
                else
                    FileHelper.exportSales2(context, machine_no, null, prevReport, nowTime, version3);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if(prevReport.getTimeInMillis() <= now) //prevent incorrect date if timer not trigger yesterday
                	planManager.setReportFileDailyLastSuccess2(nextReport.getTimeInMillis());
            } while (prevReport.getTimeInMillis() <= now);

            FileHelper.backupFTP(export, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily Sales GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }
    
    /**
     * Writes a day-total file for each calendar day from the last success's day up to the day
     * before yesterday. The loop needs the start to be strictly before yesterday's midnight, so on
     * a Friday the last day written is Wednesday. The cursor advances after every day.
     */
    public void  exportDaySalesCDL(String fileName) {
        try {
            DishManager.eventInfo(TAG, "Export Day End Total GTO File:" + fileName.split("#")[0]);

            long startOfMidNight = planManager.getReportFileHourlyLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - (1000 * 60 * 60 * 24);
            }
            //export up to the start of yesterday
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis() - (1000 * 60 * 60 * 24));
            long toDate = resetCalendarTime(yesterday).getTimeInMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            Calendar nextReport = Calendar.getInstance();

            String machine_no =FileHelper.getMachineID(context, 1);
            while (prevReport.getTimeInMillis() < toDate) {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                GTOFileFile gtoFile = new GTOFileFile(prevReport.get(Calendar.HOUR_OF_DAY));
                for (Order o : listOrder) {
                    gtoFile.add(o, false);
                }

                FileHelper.exportDailyTotalSalesCDL(context, machine_no, gtoFile, nextReport, "235959");
                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                planManager.setReportFileHourlyLastSuccess(nextReport.getTimeInMillis());
            }

            FileHelper.backupFTP(fileName, machine_no);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Sends each opening-hour window's qualifying orders to the UI layer's sendOneMallReport
     * instead of writing files, using the shared daily cursor. In debug mode, windows run up to
     * now and the one-day age check is skipped; otherwise windows that start up to 24 hours before
     * now are sent.
     */
    public void exportOneMallSales(String export)  {
        try {
            String[] export_split = export.split("#");
            DishManager.eventInfo(TAG, "Export My On Mall Sales:" + export);

            boolean dev = PrefManager.isDebug(); //debug mode exports up to now

            long startOfMidNight = planManager.getReportFileDailyLastSuccess2(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 100;

                startOfMidNight -= (1000 * 60 * 60 * 24);
            }
            long now = dev ? System.currentTimeMillis() : System.currentTimeMillis() - (1000 * 60 * 60 * 24);
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            int hr = PrefManager.getOpeningHour(context);
            prevReport.add(Calendar.HOUR_OF_DAY, hr);
            if (!dev && System.currentTimeMillis() - prevReport.getTimeInMillis() < 1000 * 60 * 60 * 24) {
                return;
            }

            Calendar nextReport = Calendar.getInstance();

            do {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List<Order> listOrder = reportManager.getOrder(nowTime.getTimeInMillis(), prevReport.getTimeInMillis(), false);
                List<Order> listValidOrder = new ArrayList<>();
                for (Order o : listOrder) {
                    //direct payment category only
                    if (o.getPaidCategory() == 0) {
                        if (o.getPaidMode().getDefaultPaymentSetting().getSalesType() == 1) {
                            //status 7: paid, 9: settlement
                            if (o.getStatus() == OrderDetail.STATUS.PAID
                                    || o.getStatus() == OrderDetail.STATUS.REFUND) {
                                listValidOrder.add(o);
                            }
                        }
                    }
                }

                manager.getUI().sendOneMallReport(prevReport.getTimeInMillis(), listValidOrder, export);

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                if (prevReport.getTimeInMillis() <= now) { //prevent incorrect date if timer not trigger yesterday
                    planManager.setReportFileDailyLastSuccess2(nextReport.getTimeInMillis());
                }
            } while (prevReport.getTimeInMillis() <= now);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Daily Sales GTO file error: " + (ex != null ? ex.getMessage() : ""));
        }
    }

    /**
     * Writes daily employee activity files on a separate time-log cursor, up to the day before
     * yesterday as in the day-total export. It then sends them by FTP and deletes activity older
     * than seven days. Format 2 also writes a format-0 file each day, so files with suffixes "0"
     * and "2" are produced and uploaded.
     */
    public void exportTimeLog(String fileName, int format) {
        try {
            DishManager.eventInfo(TAG, "Export Employee Time OpenCashDrawerLog File:" + fileName.split("#")[0]);

            long startOfMidNight = planManager.getReportTimeLogLastSuccess(); //Last Success
            if (startOfMidNight == 0) {
                startOfMidNight = this.getFirstCreateTime();
                if (startOfMidNight == 0) startOfMidNight = System.currentTimeMillis() - 1000 * 60 * 60 * 24;
            }
            Calendar yesterday = Calendar.getInstance();
            yesterday.setTimeInMillis(System.currentTimeMillis() - 1000 * 60 * 60 * 24);
            resetCalendarTime(yesterday);

            long toDate = yesterday.getTimeInMillis();
            Calendar prevReport = Calendar.getInstance();
            prevReport.setTimeInMillis(startOfMidNight);
            resetCalendarTime(prevReport);

            Calendar nextReport = Calendar.getInstance();

            String machine_no =FileHelper.getMachineID(context, 1) + "_TimeLog";
            while (prevReport.getTimeInMillis() < toDate) {
                nextReport.setTime(prevReport.getTime());
                Calendar nowTime = Calendar.getInstance();
                nowTime.setTime(prevReport.getTime());
                nowTime.add(Calendar.HOUR_OF_DAY, 24);

                List listAll = Employee.listActivity(context, prevReport.getTimeInMillis(), nowTime.getTimeInMillis());
                if(format == 2)
                    FileHelper.exportDailyTimeLog(context, machine_no + "0", listAll, 0, prevReport, "235959");
                FileHelper.exportDailyTimeLog(context, machine_no + format, listAll, format, prevReport, "235959");

                prevReport.add(Calendar.HOUR_OF_DAY, 24);
                planManager.setReportTimeLogLastSuccess(nextReport.getTimeInMillis());
            }

            if(format == 2)
                FileHelper.backupFTP(fileName, machine_no + "0");
            FileHelper.backupFTP(fileName, machine_no + format);

            // 604,800,000 ms fits in an int, so this product does not overflow.
            long delclean = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
            Employee.cleanUp(context, delclean);
        } catch (Exception ex) {

            DishManager.eventError(TAG,
                    "Export Employee Time OpenCashDrawerLog File: " + (ex != null ? ex.getMessage() : ""));
        }
    }
    
    /**
     * Stops alarm delivery to this receiver; call it before dropping the instance, so the context
     * does not keep a registered receiver.
     */
    public void destroy() {
        unregisterPeriodicBackup();
    }
    
    /**
     * Parse's cached current user, null when logged out. Every method here that calls getObjectId
     * on it without a check needs a logged-in session.
     */
    public ParseUser getCurrentUser() {
        return ParseUser.getCurrentUser();
    }
    
    /**
     * The user's shortname column if it is non-empty, else the object id; null when logged out.
     */
    public String getPineappleID() {
        String id = null;
        ParseUser user = getCurrentUser();
        if (user != null) {
            if (user.containsKey("shortname")) {
                id = user.getString("shortname");
            }
            if (TextUtils.isEmpty(id)) {
                id = getCurrentUser().getObjectId();
            }
        }
        return id;
    }
    
    /**
     * -1 when logged out or when the user has no maxPineapple column.
     */
    public int getPineappleMaxUser() {
        ParseUser user = getCurrentUser();
        if (user != null) {
            if (user.containsKey("maxPineapple")) {
                return user.getInt("maxPineapple");
            }
        }
        return -1;
    }

    /**
     * A cached user must also be authenticated to count as logged in.
     */
    public boolean isLogin() {
        ParseUser user = getCurrentUser();
        return (user != null && user.isAuthenticated());
    }

    /**
     * save first pushes local changes such as a pending increment, then fetch reloads the server
     * copy. Parse errors are logged and not rethrown, so a failed refresh leaves the cached user
     * as it was.
     */
    public void refreshUser() {
        try {
            if (getCurrentUser() != null) {
                getCurrentUser().save();
                getCurrentUser().fetch();
            }
        } catch (com.parse.ParseException pe) {
            DishManager.eventWarning(TAG,
                                     "refreshUser has encountered ParseCode " + pe.getCode() + "ParseException:" + pe.getMessage());
        }
    }
    
    /**
     * Creates the account with the email as username, stores the profile, device and report-time
     * fields, and signs up. signUp throws before any plan work if the server rejects the account.
     * After that the promo plan and device plan are created, the device record is marked online,
     * the backup schedule is registered and local inventory stock items are reset. An empty promo
     * code becomes "trial"; any other is lowercased.
     */
    public void register(String email, String password, String full_name, String business_name, String business_url, String business_address, String country, String contact, String promo_code, String feedback) throws com.parse.ParseException {
        Calendar refer = Calendar.getInstance();
        refer.setTimeInMillis(System.currentTimeMillis());
        refer.add(Calendar.MONTH, 1);
        if (TextUtils.isEmpty(promo_code)) {
            promo_code = "trial"; 
        } else {
            promo_code = promo_code.toLowerCase();

        }
        ParseUser u = new ParseUser();
        
        u.setUsername(email);
        u.setPassword(password);
        u.setEmail(email);
        
        u.put(Key.FULL_NAME, full_name);
        u.put(Key.PROMO_CODE, promo_code);
        if (!TextUtils.isEmpty(business_name)) {
            u.put(Key.BUSINESS_NAME, business_name);
        }
        if (!TextUtils.isEmpty(country)) {
            u.put(Key.COUNTRY, country);
        }
        if (!TextUtils.isEmpty(business_url)) {
            u.put(Key.BUSINESS_URL, business_url);
        }
        if (!TextUtils.isEmpty(business_address)) {
            u.put(Key.BUSINESS_ADDRESS, business_address);
        }
        if (!TextUtils.isEmpty(contact)) {
            u.put(Key.BUSINESS_CONTACT, contact);
        }
        u.put(Key.PROMO_CODE, promo_code);
        u.put(Key.CONTROLLER, PrefManager.getDevice());
        u.put("appVer", PrefManager.getAppVerCode());
        u.put(Key.LOCALE, context.getResources().getConfiguration().locale.getCountry());
        // The initial report time comes from the opening hour and minute; getReportHour later
        // copies it into preferences when none is stored.
        u.put(Key.REPORT_HOUR_OF_DAY, PrefManager.getOpeningHour(context));
        u.put(Key.REPORT_MIN, PrefManager.getOpeningMin(context));
        u.put(Key.TRANSACTION_TOTAL, 0);

        try {
            JSONObject js = new JSONObject();
            js.put("feedback", feedback);
            u.put("other", js.toString());
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update feedback");
        }

        // Each device identifier is read in its own try, so a missing permission or an absent
        // service for one does not block sign-up or the others.
        try {
            String macAddress = Utils.getMacAddress(context);
            if (macAddress != null) {
                u.put(Key.MAC_ADDRESS, macAddress);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update macAddress " + ex.getClass().toString() + " : " + ex.getMessage());
        }

        try {
            String IMEI = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException when the app lacks phone-state access; this try
            // absorbs it.
            if (tm.getDeviceId() != null) {
                IMEI = tm.getDeviceId();
            }
            if (!TextUtils.isEmpty(IMEI)) {
                u.put(Key.IMEI, IMEI);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update IMEI " + ex.getClass().toString() + " : " + ex.getMessage());
        }

        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                u.put(Key.ANDROID_ID, android_id);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update ANDROID_ID " + ex.getClass().toString() + " : " + ex.getMessage());
        }
        
        u.signUp();
        
        planManager.updatePromoPlan(promo_code);
        planManager.createDevicePlan(promo_code);
        MyDevice.updateMyDeviceToCloud(this, true, false);
        registerPeriodicBackup();
        manager.resetInventoryStockItem();
        Log.d(TAG, "register ok:" + email);
        
    }   

    /**
     * Fetches id, name and email for the token with a blocking Graph request, then signs up
     * through signUpParseFacebook inside the callback. A non-200 response and any exception in the
     * callback are rethrown as a RuntimeException that carries only the message.
     */
    public void registerWithFacebook(final AccessToken accessToken, final String promo_code, final String feedback) throws com.parse.ParseException, JSONException {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject json, GraphResponse response) {
                try {
                    if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_OK) {
                        signUpParseFacebook(accessToken, json, promo_code, feedback);
                    } else if (response.getError() != null) {
                        throw new RuntimeException(response.getError().getErrorMessage());
                    } else {
                        throw new RuntimeException(response.getConnection().getResponseMessage());
                    }
                } catch (com.parse.ParseException p) {
                    throw new RuntimeException(p.getMessage());
                } catch (JSONException p) {
                    throw new RuntimeException(p.getMessage());
                } catch (Exception p) {
                    throw new RuntimeException(p.getMessage());
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAndWait();
    }

    /**
     * Requires an email in the Graph result; a missing key, or a value without '@', throws
     * RuntimeException. The password is derived from the Facebook user id with
     * Utils.encryptPassword(id, 8). loginParseFacebook derives it the same way, so the two must
     * stay in step or these accounts can no longer log in.
     */
    private void signUpParseFacebook(final AccessToken accessToken, final JSONObject json, final String promo_code, final String feedback) throws com.parse.ParseException, JSONException {
        String email = "";
        try {
            email = json.getString("email");
        } catch (JSONException e) {
            throw new RuntimeException("May you need facebook email to sign up with PosVendor!");
        }

        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
            throw new RuntimeException("Invalid facebook email. May you need facebook email to sign up with PosVendor!");
        }
        String facebookId = accessToken.getUserId();
        String full_name = json.getString("name");

        Calendar refer = Calendar.getInstance();
        refer.setTimeInMillis(System.currentTimeMillis());
        refer.add(Calendar.MONTH, 1);
        String promoCode = promo_code;
        if (!TextUtils.isEmpty(promoCode)) {
            promoCode = promoCode.toLowerCase();
        } else {
            promoCode = "trial";
        }
        
        //create ParseUser with facebook info
        String password = Utils.encryptPassword(facebookId, 8);
        ParseUser u = new ParseUser();
        u.setUsername(email);
        u.setPassword(password);
        u.setEmail(email);
                
        u.put(Key.FULL_NAME, full_name);
        u.put(Key.PROMO_CODE, promoCode);
        u.put(Key.CONTROLLER, PrefManager.getDevice());
        u.put("appVer", PrefManager.getAppVerCode());
        u.put(Key.LOCALE, context.getResources().getConfiguration().locale.getCountry());
        u.put(Key.REPORT_HOUR_OF_DAY, PrefManager.getOpeningHour(context));
        u.put(Key.REPORT_MIN, PrefManager.getOpeningMin(context));
        u.put(Key.TRANSACTION_TOTAL, 0);

        // The auth data is stored as a JSON string under "facebook", with keys id, access_token
        // and expiration_date.
        Map<String, Object> authData = new HashMap<>();
        authData.put("facebook", getAuthData(accessToken));
        u.put(Key.AUTHENTICATE, new JSONObject(authData).toString());
        u.put(Key.AUTH_TYPE, FACEBOOK_AUTH_TYPE);

        try {
            JSONObject js = new JSONObject();
            js.put("feedback", feedback);
            u.put("other", js.toString());
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update feedback");
        }

        try {
            String macAddress = Utils.getMacAddress(context);
            if (macAddress != null) {
                u.put(Key.MAC_ADDRESS, macAddress);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update macAddress " + ex.getClass().toString() + " : " + ex.getMessage());
        }

        try {
            String IMEI = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getDeviceId() != null) {
                IMEI = tm.getDeviceId();
            }
            if (!TextUtils.isEmpty(IMEI)) {
                u.put(Key.IMEI, IMEI);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update IMEI " + ex.getClass().toString() + " : " + ex.getMessage());
        }

        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                u.put(Key.ANDROID_ID, android_id);
            }
        } catch (Exception ex) {
            Log.d(TAG, "Failed to update ANDROID_ID " + ex.getClass().toString() + " : " + ex.getMessage());
        }

        // The steps after sign-up match those in register.
        u.signUp();
        
        planManager.updatePromoPlan(promoCode);
        planManager.createDevicePlan(promoCode);
        MyDevice.updateMyDeviceToCloud(this, true, false);
        registerPeriodicBackup();
        manager.resetInventoryStockItem();
        Log.d(TAG, "register ok:" + email);
    }

    /**
     * Builds the token data map; the expiry is formatted with PRECISE_DATE_FORMAT in GMT.
     */
    private Map<String, String> getAuthData(final AccessToken accessToken) {
        Map<String, String> authData = new HashMap<>();
        authData.put(KEY_USER_ID, accessToken.getUserId());
        authData.put(KEY_ACCESS_TOKEN, accessToken.getToken());
        authData.put(KEY_EXPIRATION_DATE, PRECISE_DATE_FORMAT.format(accessToken.getExpires()));
        return authData;
    }

    /**
     * For a logged-in user, the feedback JSON overwrites the user's "other" column. Otherwise a
     * new anonymous object is saved with the device details and the optional referrer. Returns
     * false on JSON or Parse errors; each device identifier is read best-effort, as in register.
     */
    public boolean updateFeedback(String feedback, String referrer) {
        try {
            ParseUser user = getCurrentUser();
            if (user != null) {
                JSONObject j = new JSONObject();
                j.put("feedback", feedback);
                user.put("other", j.toString());
                user.save();
                return true;
            } 
            
            //no login, need to update anonymous table
            ParseObject anonymous = new ParseObject(Key.USER_ANONYMOUS_OBJ);
            anonymous.put(Key.CONTROLLER, PrefManager.getDevice());
            anonymous.put("appVer", PrefManager.getAppVerCode());
            anonymous.put(Key.LOCALE, context.getResources().getConfiguration().locale.getCountry());

            try {
                JSONObject js = new JSONObject();
                js.put("feedback", feedback);
                anonymous.put("other", js.toString());
            } catch (Exception ex) {
                Log.d(TAG, "Failed to update feedback");
            }

            try {
                String macAddress = Utils.getMacAddress(context);
                if (macAddress != null) {
                    anonymous.put(Key.MAC_ADDRESS, macAddress);
                }
            } catch (Exception ex) {
                Log.d(TAG, "Failed to update macAddress " + ex.getClass().toString() + " : " + ex.getMessage());
            }

            try {
                String IMEI = null;
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getDeviceId() != null) {
                    IMEI = tm.getDeviceId();
                }
                if (!TextUtils.isEmpty(IMEI)) {
                    anonymous.put(Key.IMEI, IMEI);
                }
            } catch (Exception ex) {
                Log.d(TAG, "Failed to update IMEI " + ex.getClass().toString() + " : " + ex.getMessage());
            }

            try {
                String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
                if (!TextUtils.isEmpty(android_id)) {
                    anonymous.put(Key.ANDROID_ID, android_id);
                }
            } catch (Exception ex) {
                Log.d(TAG, "Failed to update ANDROID_ID " + ex.getClass().toString() + " : " + ex.getMessage());
            }


            if (!TextUtils.isEmpty(referrer)) {
                anonymous.put("referrer",referrer);
            }
            anonymous.save();
            return true;
            
        } catch (JSONException ex) {
            Log.d(TAG, "JSONException Failed to update feedback:" + ex.getMessage());
        } catch (com.parse.ParseException ex) {
            Log.d(TAG, "ParseExceptionFailed to update feedback:" + ex.getMessage());
        }
        return false;
    }

    /**
     * backupOrder raises PrefManager's new-transaction count for each newly uploaded order; here
     * that count is added to the user's TRANSACTION_TOTAL with Parse's increment. The local count
     * is zeroed only after save succeeds, so a failed save keeps it for the next run. Returns true
     * when there is nothing to add.
     */
    public boolean updateTotalTransaction() {
        int tt = PrefManager.getNewTransaction(context);
        if (tt != 0) {
            ParseUser u = getCurrentUser();
            if (u == null) {
                return false;
            }
            u.increment(Key.TRANSACTION_TOTAL, new Integer(tt));
            try {
                u.save();
                PrefManager.setNewTransaction(context, 0);
            } catch (com.parse.ParseException e) {
                Log.e(TAG, "updateTotalTransaction has failed:" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Only client devices adopt a session token. An empty token logs out; any other becomes the
     * current user through ParseUser.become, which throws if the token is rejected. Controllers
     * return false and keep their own session.
     */
    public boolean setLoginSession(String session) throws com.parse.ParseException {
        if (PrefManager.isClient()) {
            if (TextUtils.isEmpty(session)) {
                logout();
            } else {
                ParseUser.become(session);
            }
            return true;
        }
        return false;
    }
    
    /**
     * The current session token, for passing to a client's setLoginSession; null when logged out.
     */
    public String getLoginSession() throws com.parse.ParseException {
        if (isLogin()) {
            return ParseUser.getCurrentUser().getSessionToken();
        }
        return null;
    }
    
    /**
     * logIn throws ParseException on bad credentials, so the preference is written only after
     * success; callers then run updatePlan to finish setup.
     */
    public ParseUser login(String email, String password) throws com.parse.ParseException {
        ParseUser.logIn(email, password);
        if (getCurrentUser() != null) {
            PrefManager.setLazada(context, getCurrentUser().getObjectId());
        }

        return getCurrentUser();
    }
    
    /**
     * Completes a login. It applies the user's promo code (default "trial"), creates the device
     * plan and returns its result, marks the device online and registers the backup schedule. u
     * must be non-null, because the final log reads its username.
     */
    public String updatePlan(ParseUser u) throws com.parse.ParseException  {
        String promo_code = "trial";
        if (u != null 
            && u.has(Key.PROMO_CODE) 
            && !TextUtils.isEmpty(u.getString(Key.PROMO_CODE))) {
            promo_code = u.getString(Key.PROMO_CODE);
        }
        planManager.updatePromoPlan(promo_code);
        if (TextUtils.isEmpty(promo_code)) {
            promo_code = "trial";
        }
        String plan_result = planManager.createDevicePlan(promo_code);
        //update mydevice that device is online
        MyDevice.updateMyDeviceToCloud(this, true, false);
        registerPeriodicBackup();
        Log.d(TAG, "login ok:" + u.getUsername());
        manager.resetInventoryStockItem();
        return plan_result;
    }

    /**
     * Same blocking Graph request as registerWithFacebook. The callback cannot return a value, so
     * loginParseFacebook's result travels through prevControllerId and is returned once
     * executeAndWait completes.
     */
    public String loginWithFacebook(final AccessToken accessToken) throws com.parse.ParseException {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(final JSONObject json, GraphResponse response) {
                try {
                    if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_OK) {
                        prevControllerId = loginParseFacebook(accessToken, json);
                    } else if (response.getError() != null) {
                        throw new RuntimeException(response.getError().getErrorMessage());
                    } else {
                        throw new RuntimeException(response.getConnection().getResponseMessage());
                    }
                } catch (com.parse.ParseException p) {
                    throw new RuntimeException(p.getMessage(), p);
                } catch (JSONException p) {
                    throw new RuntimeException(p.getMessage(), p);
                } catch (Exception p) {
                    throw new RuntimeException(p.getMessage(), p);
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAndWait();

        return prevControllerId;
    }

    /**
     * Written only by the loginWithFacebook callback.
     */
    String prevControllerId;

    /**
     * Logs in with the email and the password derived from the Facebook user id. It then runs the
     * same plan and device steps as updatePlan and returns the device plan result.
     */
    private String loginParseFacebook(final AccessToken accessToken, final JSONObject json) throws com.parse.ParseException, JSONException {
        String email;
        try {
            email = json.getString("email");
        } catch (JSONException e) {
            throw new RuntimeException("May you need facebook email to login to PosVendor!");
        }

        if (!TextUtils.isEmpty(email) && !email.contains("@")) {
            throw new RuntimeException("Invalid facebook email. May you need facebook email to login to PosVendor!");
        }
        String userId = accessToken.getUserId();
        ParseUser.logIn(email, Utils.encryptPassword(userId, 8));

        ParseUser u = getCurrentUser();
        String promo_code = "trial";
        if (u != null
                && u.has(Key.PROMO_CODE)
                && !TextUtils.isEmpty(u.getString(Key.PROMO_CODE))) {
            promo_code = u.getString(Key.PROMO_CODE);
        }
        planManager.updatePromoPlan(promo_code);

        if (TextUtils.isEmpty(promo_code)) {
            promo_code = "trial";
        }
        String ret = planManager.createDevicePlan(promo_code);
        //update mydevice that device is online
        MyDevice.updateMyDeviceToCloud(this, true, false);
        registerPeriodicBackup();
        manager.resetInventoryStockItem();
        Log.d(TAG, "login ok:" + email);

        return ret;
    }

    /**
     * Resetting the sync cursor to -1, in memory and in preferences, makes the next login load it
     * from the cloud. The receiver is unregistered last, after the Parse session is gone.
     */
    public void logout() {
        //remove cloud last sync time
        updateLastSyncTime(-1);
        planManager.reset();
        PrefManager.setUpdateDeviceToCloud(context, 0);
        PrefManager.setLazada(context, "");
        ParseUser.logOut();
        unregisterPeriodicBackup();

        Log.d(TAG, "logout ok");
    }

    /**
     * The newest sync value among this device's cloud orders, found by sorting on "sync"
     * descending. No match gives 0, since getFirst reports OBJECT_NOT_FOUND. A value ahead of the
     * device clock also gives 0, so counting starts from the beginning. Other Parse errors
     * propagate.
     */
    public long getCloudLastBackupTime() throws com.parse.ParseException {
        ParseQuery<ParseObject> qry = ParseQuery.getQuery("order");
        qry.whereEqualTo("controller", PrefManager.getDevice());
        //build the query
        qry.addDescendingOrder("sync");
        
        try {
            ParseObject order = qry.getFirst();
            if (order != null) {
                long sync = order.getLong("sync");
                if (sync > System.currentTimeMillis()) {
                    return 0;
                } else {
                    return sync;
                }
            }
        } catch (com.parse.ParseException ex) {
            if (ex.getCode() != com.parse.ParseException.OBJECT_NOT_FOUND) {
                throw ex;
            }
        }
        return 0;
    }

    /**
     * Counts local orders after the cursor that are not yet sent. With forCloudUpdate and an
     * unknown cursor, the cursor is loaded from the cloud and kept in lastSyncTime; without
     * forCloudUpdate, the preference copy is used for this count only. A negative cursor counts
     * from 0.
     */
    public int getBackupOrderCount(boolean forCloudUpdate) throws com.parse.ParseException {
        int ret = 0;
        long syncTime = lastSyncTime;
        if (syncTime == -1) {
            if (forCloudUpdate) {
                syncTime = getCloudLastBackupTime();
                lastSyncTime = syncTime;
                if (syncTime == -1)
                    return -1;
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                syncTime = prefs.getLong(pref_cloud_last_sync_time, 0);
            }
        }
        if (syncTime < 0) {
            syncTime = 0;
        }
        ret = manager.getOrderDataSource().getSendToCloudCount(syncTime);
        return ret;
    }
    
    /**
     * Creation time of the oldest local order, 0 when there is none; reports and exports use it as
     * their starting point.
     */
    public long getFirstCreateTime() {
        return manager.getOrderDataSource().getFirstCreateTime();
    }
    
    public int getTotalOrderCount() {
        return manager.getOrderDataSource().getSendToCloudCount(0);
    }
    
    /**
     * Housekeeping up to the given time. The inventory transactions of every stock item are
     * compressed, employee and cash drawer logs are cleaned, and then local orders are deleted.
     * The time is recorded as the last deletion only when the order deletion succeeds.
     */
    public boolean deleteOrder(long lastNeedToDeleteTime) {
        InventoryDataSource inventoryDataSource = manager.getInventoryDataSource();
        InventoryTransactionHelper inventoryTransactionHelper = inventoryDataSource.getTransactionDataSource();
        //compress the inventory transactions before the given time
        List<Inventory> list = inventoryDataSource.listStock();
        for (Inventory inv: list) {
            inventoryTransactionHelper.compress(inv.getId(), lastNeedToDeleteTime);
        }
        
        //delete old employee logs
        Employee.cleanUp(context, lastNeedToDeleteTime);
        //delete drawer opening logs
        OpenCashDrawerLog.cleanLogFile(lastNeedToDeleteTime);

        if (manager.getOrderDataSource().deleteByTime(lastNeedToDeleteTime, PrefManager.getReportPendingRemove(context))) {
            return PrefManager.setlastDeletedTransaction(context, lastNeedToDeleteTime);
        } else {
            return false;
        }
    }

    public OrderDetail getNextBackupOrder() {
        OrderDataSource ds = manager.getOrderDataSource();
        return ds.getNextSendToCloud(lastSyncTime);
    }

    /**
     * Reads from lastSyncTime, so callers must advance the cursor after each upload or the same
     * orders come back.
     */
    public List<OrderDetail> getNextBackupListOrder(int limit) {
        OrderDataSource ds = manager.getOrderDataSource();
        return ds.getNextSendToCloud(lastSyncTime, limit);    
    }
    
    /**
     * Cloud orders of this device with the given order number. A non-numeric number gives null
     * rather than an empty list, and a Parse failure is thrown.
     */
    public List<OrderDetail> searchByOrderNo(String orderNo) throws com.parse.ParseException {
        ParseQuery<ParseObject> qry = ParseQuery.getQuery("order");
        qry.whereEqualTo("controller", PrefManager.getDevice());
        long long_order = 0;
        try {
            long_order = Long.parseLong(orderNo);
        } catch (Exception ex) {
            return null;
        }
        
        qry.whereEqualTo("order", long_order);
        List<ParseObject> list = qry.find();
        List<OrderDetail> listOrder = new ArrayList<>();
        OrderDetail order;
        for (ParseObject obj: list) {
            order = new OrderDetail();
            order.fromParseObj(obj);
            listOrder.add(order);
        }

        return listOrder;
    }
    
    /**
     * Uploads one inventory transaction, updating its cloud copy when it has a cloud id. If that
     * copy is gone (OBJECT_NOT_FOUND), the object is saved again as new. The same error without an
     * id, or any other error, is thrown. The resulting object id is then stored locally.
     */
    private void backupStock(InventoryTransaction traction, InventoryTransactionHelper inventoryTransactionHelper) throws com.parse.ParseException {
        String cloudId = traction.getCloud();
        //update to cloud
        ParseObject obj = new ParseObject("inventoryTransaction");
        obj = traction.toParseObject(manager, obj);
        obj.put(Key.CONTROLLER, PrefManager.getDevice());
        obj.put("appVer", PrefManager.getAppVerCode());
        obj.setACL(getParseACL(true, false));
        obj.put(Key.PLAN_LEFT_TIME, planManager.getPlanLeftTime());
        obj.put(Key.OWNER, getCurrentUser().getObjectId());
        if (!TextUtils.isEmpty(cloudId)) {
            obj.setObjectId(cloudId);
        }
        
        try {
            obj.save();
        } catch (com.parse.ParseException ex) {
            if (ex.getCode() == com.parse.ParseException.OBJECT_NOT_FOUND) {
                if (TextUtils.isEmpty(obj.getObjectId())) {
                    throw ex;
                } else {
                    DishManager.eventWarning(TAG, "Failed 1 to update the existing InventoryTransaction:" + obj.getObjectId());
                    //then create new
                    obj.setObjectId(null);
                    obj.save();
                }
            } else {
                throw ex;
            }
        } 
        
        if (!TextUtils.isEmpty(obj.getObjectId())) {
            if (!inventoryTransactionHelper.updateToCloud(traction, obj.getObjectId())) {
                DishManager.eventWarning(TAG, "Failed 2 to update InventoryTransaction db the cloud id");
            }
        } else {
            DishManager.eventWarning(TAG, "Failed 3 to update InventoryTransaction cloud as the cloud id is null");
        }
    }
    
    /**
     * Saves a batch in one saveAll call, then stores the new object ids for rows that had none.
     * Returns false at the first problem: a save error, an empty id, an id column that does not
     * match the row at the same index, or a failed local update. The caller then retries item by
     * item.
     */
    private boolean backupStock(List<InventoryTransaction> listStock, InventoryTransactionHelper inventoryTransactionHelper) {    
        List<ParseObject> listObj = new ArrayList<>();
        for (InventoryTransaction tran : listStock) {
            String cloudId = tran.getCloud();
            //update to cloud
            ParseObject obj = new ParseObject("inventoryTransaction");
            obj = tran.toParseObject(manager, obj);
            obj.put(Key.CONTROLLER, PrefManager.getDevice());
            obj.put("appVer", PrefManager.getAppVerCode());
            obj.setACL(getParseACL(true, false));
            obj.put(Key.PLAN_LEFT_TIME, planManager.getPlanLeftTime());
            obj.put(Key.OWNER, getCurrentUser().getObjectId());
            if (!TextUtils.isEmpty(cloudId)) {
                obj.setObjectId(cloudId);
            }
            listObj.add(obj);
        }
        
        try {
            ParseObject.saveAll(listObj);
        } catch (com.parse.ParseException ex) {
            DishManager.eventWarning(TAG, "Backup Stock listStock has encountered ParseException(" + ex.getCode() + "):" + ex.getMessage());
            return false;
        } 
        
        ParseObject obj;
        InventoryTransaction tran;
        for (int i = 0; i < listObj.size(); i++) {
            obj = listObj.get(i);
            tran = listStock.get(i);
            if (TextUtils.isEmpty(tran.getCloud())) {
                if (TextUtils.isEmpty(obj.getObjectId())) {
                    DishManager.eventWarning(TAG, "Backup Stock listStock as cloud id as empty");
                    return false;
                }
                if (tran.getId() != obj.getLong("id")) {
                    DishManager.eventWarning(TAG, "Backup Stock listStock the id is different local:cloud = " + tran.getId() + ":" + obj.getLong("id"));
                    return false;
                }
                if (!inventoryTransactionHelper.updateToCloud(tran, obj.getObjectId())) {
                    DishManager.eventWarning(TAG, "Backup Stock listStock has failed to update InventoryTransaction db the cloud id");
                    return false;            
                }
            }
        }
        return true;
    }
    
    /**
     * Uploads pending inventory transactions in batches; on failure it retries each item alone and
     * halves the batch. The loop also stops after count items, so it ends even if the same rows
     * keep coming back. Returns the pending count, not the number uploaded, and 0 on any
     * exception, including a single-item save that throws.
     */
    private int backupInventoryTransaction(OnProgressListener listener) {
        try {
            if (listener != null) {
                listener.notifyProgress("Inventory Transaction");
            }
            InventoryTransactionHelper inventoryTransactionHelper = manager.getInventoryDataSource().getTransactionDataSource();
            if (inventoryTransactionHelper == null) {
                return 0;
            }
            // Cleans first, so rows removed by autoClean are neither counted nor sent.
            inventoryTransactionHelper.autoClean();
            int count = inventoryTransactionHelper.getCountSendToCloudCount();
            if (count == 0) {
                return 0;
            }
            
            //backup!
            int limit = PrefManager.getCloudBackupLimit(context);
            int sync = 0;
            List<InventoryTransaction> listStock = inventoryTransactionHelper.getNextSendToCloud(limit);
            while (listStock != null && !listStock.isEmpty() && sync < count && ! backupCancel.get()) {
                if (!backupStock(listStock, inventoryTransactionHelper)) {
                    //batch failed, retry one by one with a smaller batch next time
                    for (InventoryTransaction tran: listStock) {
                        backupStock(tran, inventoryTransactionHelper);
                    }
                    limit /=2;
                    if (limit <= 0) {
                        limit = 1;
                    }
                }
                sync += listStock.size();
                if (listener != null) {
                    listener.notifyProgress(sync, count);
                }
                listStock = inventoryTransactionHelper.getNextSendToCloud(limit);
            } 
            
            DishManager.eventInfo(TAG, "Backup InventoryTransaction - " + count);
            return count;
        } catch (Exception npex) {

            DishManager.eventError(TAG, "backupInventoryTransaction " + npex.getClass().toString() + ":" + npex.getMessage());
            return 0;
        }
    }

    /**
     * Uploads pending inventory items one by one, updating the existing cloud object for items
     * already synced with a cloud id. Returns the pending count, or 0 on any error; the sync
     * counter bounds the loop, as in backupInventoryTransaction.
     */
    private int backupInventory(OnProgressListener listener) {
        try {
            if (listener != null) {
                listener.notifyProgress("Inventory");
            }
            InventoryDataSource inventoryDataSource = manager.getInventoryDataSource();
            if (inventoryDataSource == null) {
                return 0;
            }

            int count = inventoryDataSource.getCountSendToCloudCount();
            if (count == 0) {
                return 0;
            } else {
                //backup!
                int sync = 0;
                List<Inventory> listItem = inventoryDataSource.getNextSendToCloud();
                while (listItem != null && !listItem.isEmpty() && sync < count && ! backupCancel.get()) {
                    for (Inventory item : listItem) {
                        sync++;
                        if (listener != null) {
                            listener.notifyProgress(sync, count);
                        }

                        //update to cloud
                        ParseObject obj = new ParseObject("inventory");
                        obj = item.toParseObject(obj);
                        obj.put("appVer", PrefManager.getAppVerCode());
                        obj.put(Key.CONTROLLER, PrefManager.getDevice());
                        obj.setACL(getParseACL(true, false));
                        obj.put(Key.OWNER, getCurrentUser().getObjectId());
                        obj.put(Key.PLAN_LEFT_TIME, planManager.getPlanLeftTime());
                        // Only items synced before and holding a cloud id update an existing
                        // object; all others are created as new objects.
                        if (item.getSync() > 0) {
                            if (!TextUtils.isEmpty(item.getCloud())) {
                                obj.setObjectId(item.getCloud());
                            }
                        }
                        
                        try {
                            obj.save();
                        } catch (com.parse.ParseException ex) {
                            if (ex.getCode() == com.parse.ParseException.OBJECT_NOT_FOUND) {
                                if (TextUtils.isEmpty(obj.getObjectId())) {
                                    throw ex;
                                } else {
                                    DishManager.eventWarning(TAG, "Failed 1 to update the existing inventory:" + obj.getObjectId());
                                    //then create new
                                    obj.setObjectId(null);
                                    obj.save();
                                }
                            } else {
                                throw ex;
                            }
                        }
                        if (!TextUtils.isEmpty(obj.getObjectId())) {
                            if (!inventoryDataSource.updateToCloud(item, obj.getObjectId())) {
                                DishManager.eventWarning(TAG, "Failed 2 to update db the cloud id");
                            }
                        } else {
                            DishManager.eventWarning(TAG, "Failed 3 to update cloud as the cloud id is null");
                        }
                    }

                    //load more
                    listItem = inventoryDataSource.getNextSendToCloud();
                }

                DishManager.eventInfo(TAG, "Backup inventory - " + count);
                return count;
            }
        } catch (Exception e) {
            DishManager.eventError(TAG, "backupInventory " + e.getClass().toString() + ":" + e.getMessage());
            return 0;
        }
    }
    
    /**
     * Uploads one order, replacing a cloud copy that no longer exists with a new object. For an
     * order without a cloud id, its quantity is added to the new-transaction count and the new id
     * is stored locally; the result of that store is returned. Save errors other than a missing
     * existing copy are logged and thrown.
     */
    public boolean backupOrder(OrderDetail order) throws com.parse.ParseException {
        OrderDataSource ds = manager.getOrderDataSource();
        
        if (PrefManager.isDebug()) {
            DishManager.eventInfo(TAG, "Backup Order:" + order.toString());
        }
        ParseObject obj = new ParseObject("order");
        obj = order.toParseObject(obj);
        obj.put(Key.CONTROLLER, PrefManager.getDevice());
        obj.put("appVer", PrefManager.getAppVerCode());
        obj.setACL(getParseACL(true, false));
        obj.put(Key.PLAN_LEFT_TIME, planManager.getPlanLeftTime());
        obj.put(Key.OWNER, getCurrentUser().getObjectId());
        if (!TextUtils.isEmpty(order.getCloud())) {            
            obj.setObjectId(order.getCloud());
        }
        try {
            obj.save();
        } catch (com.parse.ParseException ex) {
            if (ex.getCode() == com.parse.ParseException.OBJECT_NOT_FOUND) {
                if (TextUtils.isEmpty(obj.getObjectId())) {
                    DishManager.eventError(TAG, "Failed to save order (ParseException:" + ex.getCode() + "/" + ex.getMessage() + "):" + obj.toString());
                    throw ex;
                }
                
                DishManager.eventWarning(TAG, "Failed to update the existing order:" + obj.getObjectId());
                //then create new
                obj.setObjectId(null);
                obj.save();
            } else {
                DishManager.eventError(TAG, "Failed to save order (ParseException:" + ex.getCode() + "/" + ex.getMessage() + "):" + obj.toString());
                throw ex;
            }
        }

        if (TextUtils.isEmpty(order.getCloud())) {
            PrefManager.setNewTransaction(context, PrefManager.getNewTransaction(context) + order.getQuantity());
            order.setCloud(obj.getObjectId());
            return ds.updateCloudID(order);
        }
        return true;
    }

    /**
     * Batch version. After one saveAll, for each new order it checks that the cloud object at the
     * same index carries the same global_id, then counts the quantity and stores the id. Returns
     * false on a save error, a mismatch or a failed local update. Orders already handled earlier
     * in the loop keep their new ids.
     */
    public boolean backupOrder(List<OrderDetail> listOrder) {
        OrderDataSource ds = manager.getOrderDataSource();

        List<ParseObject> listObj = new ArrayList<>();

        for (OrderDetail order: listOrder) {
            
            if (PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Backup List Order:" + order.toString());
            }
            ParseObject obj = new ParseObject("order");
            obj = order.toParseObject(obj);
            obj.put(Key.CONTROLLER, PrefManager.getDevice());
            obj.put("appVer", PrefManager.getAppVerCode());
            obj.setACL(getParseACL(true, false));
            obj.put(Key.PLAN_LEFT_TIME, planManager.getPlanLeftTime());
            obj.put(Key.OWNER, getCurrentUser().getObjectId());
            if (!TextUtils.isEmpty(order.getCloud())) {            
                obj.setObjectId(order.getCloud());
            }
            listObj.add(obj);
        }
        
        try {
            ParseObject.saveAll(listObj);
        } catch (com.parse.ParseException ex) {
            DishManager.eventError(TAG, "BackupOrder by List has encountered ParseException (" + ex.getCode() + "):" + ex.getMessage());
            return false;
        }

        ParseObject obj;
        OrderDetail order;
        for (int i = 0; i < listObj.size(); i++) {
            order = listOrder.get(i);
            obj = listObj.get(i);
            if (TextUtils.isEmpty(order.getCloud())) {
                if (order.getGlobalId() != obj.getLong("global_id")) {
                    DishManager.eventError(TAG, "BackupOrder by List global id mismatched local:cloud = " + order.getGlobalId() + ":" + obj.getLong("global_id"));                    
                    return false;
                }
                PrefManager.setNewTransaction(context, PrefManager.getNewTransaction(context) + order.getQuantity());
                order.setCloud(obj.getObjectId());
                if (!ds.updateCloudID(order)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Updates both the in-memory cursor and its preference copy; passing -1 marks the cursor
     * unknown.
     */
    public void updateLastSyncTime(long time) {
        lastSyncTime = time;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putLong(pref_cloud_last_sync_time, lastSyncTime);
        editor.commit();
    }
    
    public void updateLastStockCheckTime(long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putLong(pref_stock_take_last_time, time);
        editor.commit();
    }
    
    public long getLastStockCheckTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(pref_stock_take_last_time, 0);
    }
    
    /**
     * Checks one dish, or every dish when checkDish is null, for low stock relative to today's
     * opening time, and notifies clients once if any dish is low. Returns the low dishes, or null
     * when another check is already running, so callers must allow for null.
     */
    public List<Dish> runCheckStockLevel(Dish checkDish, OnProgressListener listener) {
        if (checkStockLevelBusy.getAndSet(true)) {
            DishManager.eventInfo(TAG, "checkStockLevelBusy is busy, try again later!");
            return null;
        }
        try {
             List<Dish> listLowDish = new ArrayList<>();
             
             //just check stock return dish, and send notice
             long openingMilliSecToday = PrefManager.getOpeningTimeOfTheDay(context, true);
             boolean updated = false;
             if (checkDish == null) {
                 List<Dish> dishes = manager.listDish();
                 if (dishes != null) {
                     for (Dish dish : dishes) {
                         if (listener != null && !TextUtils.isEmpty(dish.getName())) {
                             if (listener != null) {
                                 listener.notifyProgress(dish.getName());
                             }
                         }
                         if (dish.checkStockLow(openingMilliSecToday, false)) {
                             listLowDish.add(dish);
                             updated = true;
                         }
                     }
                 }
             } else {
                 if (!TextUtils.isEmpty(checkDish.getName()) && listener != null) {
                     listener.notifyProgress(checkDish.getName());
                 }
                 if (checkDish.checkStockLow(openingMilliSecToday, false)) {
                     listLowDish.add(checkDish);
                     updated = true;
                 }
             }
             
             if (updated) {
                 manager.notifyClientDishChange();
             }

             return listLowDish;
        } finally {
            checkStockLevelBusy.set(false);
        }
    }
    
    /**
     * Implemented by the host app to deliver reports itself. Returning false counts as a failed
     * send and stops the report loop.
     */
    public interface OnSendEmailReportListener {
        boolean onAutoSendEmail(String reportEmail, String htmlReport, String period, String startDate, String endDate, boolean planExpired);
    }


    /**
     * Accumulates one time bucket of sales, an hour or a day, for the export file writers. count
     * includes refunds, while paidCount and noPax count paid orders only. The money fields are net
     * sums with refunds subtracted. gto excludes tax, so formats that need the gross amount add
     * gst back.
     */
    public class GTOFileFile {
        int hour;
        int count; //include paid and refunded, not only paid
        int noPax;
        int paidCount;

        double gto = 0;
        double gst = 0;
        double discount = 0;
        double serviceCharge = 0;

        double Cash = 0;
        double NETS = 0;
        double Visa = 0;
        double Mastercard = 0;
        double Amex = 0;
        double Voucher = 0;
        double Others = 0;

        final static String NAME_EMPTY = "Cash";

        GTOFileFile(int hr) {
            this.hour = hr;
        }

        /**
         * Pipe-separated line of 18 fields ending in "Y": codes, date, two-digit hour, count, gto,
         * gst, discount, service charge, pax, then the seven payment buckets. DecimalFormat uses
         * the default locale's decimal separator.
         */
        public String export(String code, String corpCode, String date) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat format2 = new DecimalFormat("00");
            StringBuilder sb = new StringBuilder();
            sb.append(code + "|");
            sb.append(corpCode + "|");
            sb.append(date + "|");
            sb.append(format2.format(this.hour) + "|");
            sb.append(Integer.toString(this.count) + "|");
            sb.append(formatter.format(this.gto) + "|");
            sb.append(formatter.format(this.gst) + "|");
            sb.append(formatter.format(this.discount) + "|");
            sb.append(formatter.format(this.serviceCharge) + "|");
            sb.append(Integer.toString(this.noPax) + "|");

            sb.append(formatter.format(this.Cash) + "|");
            sb.append(formatter.format(this.NETS) + "|");
            sb.append(formatter.format(this.Visa) + "|");
            sb.append(formatter.format(this.Mastercard) + "|");
            sb.append(formatter.format(this.Amex) + "|");
            sb.append(formatter.format(this.Voucher) + "|");
            sb.append(formatter.format(this.Others) + "|");
            sb.append("Y");

            return sb.toString();
        }

        /**
         * The hour field is the hour followed by "59", so hour 13 gives "1359".
         */
        public String exportSuntec(String code, String corpCode, String date) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat format2 = new DecimalFormat("00");
            StringBuilder sb = new StringBuilder();
            sb.append(code + "|");
            sb.append(date + "|");
            sb.append(corpCode + "|");
            sb.append(format2.format(this.hour) + "59|");
            sb.append(Integer.toString(this.count) + "|");
            sb.append(formatter.format(this.gto) + "|");
            sb.append(formatter.format(this.gst) + "|");
            sb.append(formatter.format(this.discount) + "|");
            sb.append(Integer.toString(this.noPax));
            return sb.toString();
        }

        /**
         * The amount is gross, gto plus gst: gto 100 and gst 7 give "107.00|7.00".
         */
        public String export2(String code, String corpCode, String date) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat format2 = new DecimalFormat("00");
            StringBuilder sb = new StringBuilder();
            sb.append(code + "|");
            sb.append(date + "|");
            sb.append(format2.format(this.hour) + "|");
            sb.append(Integer.toString(this.count) + "|");
            sb.append(formatter.format(this.gto + this.gst) + "|");
            sb.append(formatter.format(this.gst));
            return sb.toString();
        }

        /**
         * Comma-separated, with the count of paid orders only.
         */
        public String export3(String code, String corpCode) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat format2 = new DecimalFormat("00");
            StringBuilder sb = new StringBuilder();
            sb.append(code + ",");
            sb.append(corpCode + ",");
            sb.append(format2.format(this.hour) + ",");
            sb.append(formatter.format(this.gto + this.gst) + ",");
            sb.append(formatter.format(this.gst) + ",");
            sb.append(Integer.toString(this.paidCount));
            return sb.toString();
        }

        /**
         * Day-total line; the hour field is fixed at "0000".
         */
        public String exportTotal(String code, String corpCode, String date) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat format2 = new DecimalFormat("00");
            StringBuilder sb = new StringBuilder();
            sb.append(code + "|");
            sb.append(date + "|");
            sb.append(corpCode + "|");
            sb.append("0000" + "|");
            sb.append(Integer.toString(this.count) + "|");
            sb.append(formatter.format(this.gto) + "|");
            sb.append(formatter.format(this.gst) + "|");
            sb.append(formatter.format(this.discount) + "|");
            sb.append(Integer.toString(this.noPax));
            return sb.toString();
        }
        public String exportTotal2(String brand_id, String controller_id) { // "D" + brand_id + controller_id + "00016311.70"
            // Non-negative totals get eight integer digits and negative ones seven, so the minus
            // sign keeps the width the same: 16311.7 gives "00016311.70" and -5 gives
            // "-0000005.00".
            NumberFormat formatter = this.gto >= 0 ? new DecimalFormat("#00000000.00") : new DecimalFormat("#0000000.00");
            StringBuilder sb = new StringBuilder();
            sb.append("D" + brand_id + controller_id);

            sb.append(formatter.format(this.gto));
            return sb.toString();
        }

        /**
         * Gross, net and tax amounts, then the count, then the corporate code.
         */
        public String exportTotalAsiaMalls(String code, String corpCode) {
            NumberFormat formatter = new DecimalFormat("#0.00");
            StringBuilder sb = new StringBuilder();
            sb.append(formatter.format(this.gto+this.gst) + "|");
            sb.append(formatter.format(this.gto) + "|");
            sb.append(formatter.format(this.gst) + "|");
            sb.append(Integer.toString(this.count) + "|");
            sb.append(corpCode);
            return sb.toString();
        }

        /**
         * Refunds arrive positive and are negated here. The value is then added to gto and to the
         * bucket whose name matches case-insensitively; unknown names go to Others.
         */
        void addPaymentType(boolean isRefunded, String paymentType, double value) {
            if (isRefunded) {
                value = -value;
            }
            this.gto += value;
            if (paymentType.compareToIgnoreCase("cash") == 0) {
                this.Cash += value;
            } else if (paymentType.compareToIgnoreCase("nets") == 0) {
                this.NETS += value;
            } else if (paymentType.compareToIgnoreCase("visa") == 0) {
                this.Visa += value;
            } else if (paymentType.compareToIgnoreCase("mastercard") == 0) {
                this.Mastercard += value;
            } else if (paymentType.compareToIgnoreCase("amex") == 0) {
                this.Amex += value;
            } else if (paymentType.compareToIgnoreCase("voucher") == 0) {
                this.Voucher += value;
            } else {
                this.Others += value;
            }
        }

        /**
         * Adds one order to the bucket. Orders in the indirect payment category are skipped unless
         * suntecIndirect is true, and only paid or refund orders with a non-zero total count. The
         * net amount (total minus printed tax) is split across payments in proportion to their
         * amounts, or equally when the paid amount is 0. For example, a net of 100 paid as 40 cash
         * and 60 visa, with a paid amount of 100, adds 40 and 60.
         */
        void add(Order order, boolean suntecIndirect) {
            //indirect payment category is only counted when requested
            if(!suntecIndirect && order.getPaidCategory() == 1) {
                DishManager.eventInfo(TAG, "Not include the Indirect Payment Category (" + order.getReceiptNo() + ") in GTO");
                return;
            }

            double totalBill=0.00;
            // A zero printed actual total falls back to the printed total rounded through the
            // manager's currency formatting.
            if(order.getPrintedActualTotal() ==0.00) {
                totalBill = CloudManager.this.manager.getPriceFormatted(order.getFormatterCurrency() ,order.getPrintedTotal());
            }else{
                totalBill = order.getPrintedActualTotal();
            }

            //status 7: paid, 9: settlement (counted as refund)
            if (totalBill != 0 && (order.getStatus() == OrderDetail.STATUS.PAID 
                    || order.getStatus() == OrderDetail.STATUS.REFUND)) {
                boolean isRefunded = order.getStatus() == OrderDetail.STATUS.REFUND;

                if (!isRefunded) {
                    noPax += order.getNoPax();
                    paidCount ++;
                }
                count++;
                double printedTax = order.getPrintedTax1();
                double serviceTax = order.getPrintedTaxBefore();

                // A negative tax1 means the service tax amount includes that rate, so the rate is
                // divided out: 107 with tax1 -7 becomes 107 × 100 / 107 = 100.
                if (order.getTax1() < 0) { //taxBefore is included, need to minus
                    serviceTax = serviceTax * 100 / (100 + (-order.getTax1()));
                }

                if (isRefunded) {
                    gst -= printedTax;
                    discount -= order.getPrintedDiscount();
                    serviceCharge -= serviceTax;
                } else {
                    gst += printedTax;
                    discount += order.getPrintedDiscount();
                    serviceCharge += serviceTax;
                }

                //payment type
                double finalAmount = totalBill - printedTax;
                PaymentMode paid = order.getPaidMode();

                if (paid.getList() != null && paid.getList().size() > 0) {
                    double totalValue = paid.getPaidAmount(false); //in case of fullRefunded, no count in paidAmount
                    // When nothing counts as paid, for example on a full refund, each payment gets
                    // an equal share instead of a division by zero, so two payments get half each.
                    int addAllPaymentEqually = (totalValue == 0) ? paid.getList().size() : 0;
                    
                    for (PaymentDetail pt : paid.getList()) {
                        String paymentType = pt.getType().toString();
                        double value = pt.getAmount();

                        double addValue = 0;
                        if (addAllPaymentEqually > 0) {
                            addValue = 1.0 / addAllPaymentEqually;
                        } else {
                            addValue = value/totalValue;
                        }
                        addValue = addValue*finalAmount;

                        addPaymentType(isRefunded, paymentType, addValue);
                    }
                } else {
                    addPaymentType(isRefunded, order.getPaidMode().getDefaultPaymentSetting().getName(true), finalAmount);
                }       
            }
        }
    }
}
