/*
 * Runs the device's network role and keeps it alive by listening for its own broadcasts.
 * startNetwork registers this receiver for Wi-Fi, battery, ping and reset broadcasts, checks
 * connectivity, and builds either a Client or a Controller worker depending on
 * PrefManager.isClient(). Alarms deliver ACTION_PING broadcasts, and each one is handled on a new
 * thread that asks the worker to send its info and then schedules the next ping. ACTION_RESET runs
 * softReset, and its 0/1/2 result, stored in prevStatus, decides whether pinging resumes, a reset
 * is retried later or the work stops. The enableReceiver flag gates pings, isBusyRegisterNetwork
 * keeps worker creation single, and parseJSON applies order, dish and inventory payloads to
 * DishManager.
 */
package com.welnetia.sdk.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client and Controller receive this instance in their constructors, so the overridden reporting
 * methods, parseJSON and resetNetwork are the callbacks available to them.
 */
public class ConnectionManager extends BroadcastReceiver implements WorkerHelper {
    private static final String TAG = "NetManager";
    private final static String IPADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    private static final boolean PING_ENABLE = true;

    /**
     * Build.MANUFACTURER is compared against these two strings case-insensitively in setAlarm to
     * choose the plain RTC alarm type.
     */
    public static final String MANUFACTURER_XIAOMI = "xiaomi";
    public static final String MANUFACTURER_XIAOMI_1 = "alps";

    Context mContext;
    DishManager dishManager;
    /**
     * The current worker, a Client or a Controller, or null when none exists. registerNetwork
     * replaces it and stopNetwork clears it. Readers copy it into a local before use because
     * onReceive threads may change it concurrently.
     */
    AbstractWorker network;
    /**
     * onReceive ignores every broadcast while this is 0. The constructor leaves it non-zero, and
     * destroy sets it back to 0.
     */
    int notiId;
    /**
     * Claimed with getAndSet in registerNetwork so that two threads cannot build workers at the
     * same time. onReceive also checks it to skip registration while one is in progress.
     */
    AtomicBoolean isBusyRegisterNetwork;
    /**
     * When false, onReceive still handles battery, Wi-Fi and reset broadcasts up to the gate, but
     * drops pings and the registration branch.
     */
    AtomicBoolean enableReceiver = new AtomicBoolean(false);
    /**
     * Set to true once registerWifiWatcher has registered this receiver with the context.
     */
    AtomicBoolean activeReceiver = new AtomicBoolean(false);
    // 0: running, 1: network not available (retry later), 2: can't proceed
    private int prevStatus = 0;

    /**
     * Broadcasts with these actions are sent by the alarms from scheduleNextNetworkPing and
     * scheduleReStart, or by resetNetwork. They come back to this receiver through the filter in
     * registerWifiWatcher.
     */
    final static String ACTION_PING =
            "com.peldetia.android.ping";
    final static String ACTION_RESET =
            "com.peldetia.android.reset";
    final static String ACTION_PACKAGE =
            "com.peldetia.android";

    /**
     * The non-zero value the constructor stores in notiId, which lets onReceive process
     * broadcasts.
     */
    final static int NETWORK_NOTIID = 22222;

    public boolean isReceiverEnable() {
        return enableReceiver.get();
    }

    public boolean isActiveReceiver() {
        return activeReceiver.get();
    }


    public boolean isBusyRegisterNetwork() {
        return isBusyRegisterNetwork.get();
    }

    AbstractUIManager ui;

    /**
     * Does not register for broadcasts; startNetwork does that. ui is read once here, so
     * dishManager must already hold its UI manager.
     */
    public ConnectionManager(Context mContext, DishManager dishManager) {
        this.mContext = mContext;
        this.dishManager = dishManager;
        network = null;
        clearNotification();
        // Set after clearNotification so the instance ends up accepting broadcasts.
        notiId = NETWORK_NOTIID;
        isBusyRegisterNetwork = new AtomicBoolean(false);
        ui = dishManager.getUI();
    }

    /**
     * Stores the charge as a whole percentage: level 45 with scale 50 gives (45*100)/50 = 90. If
     * either extra is missing, or scale is 0, -1 is stored instead.
     */
    private void batteryLevel(Intent batteryIntent) {
        int level = batteryIntent.getIntExtra("level", -1);
        int scale = batteryIntent.getIntExtra("scale", -1);
        int percentage = -1;
        if(level >= 0 && scale > 0) {
            percentage = (level * 100) / scale;
        }
        PrefManager.setBatteryLevel(mContext, percentage);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // notiId is 0 after destroy, so broadcasts that were already queued do nothing.
        if(notiId==0) return;
        // Every broadcast gets its own thread, because the branches below can block on sendInfo or
        // getControllerInfo. Several threads may run at once and share prevStatus, network and the
        // flags.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String action = null;
                if (intent != null) {
                    action = intent.getAction();
                    log("Received broadcast intent:" + action);
                    if (!TextUtils.isEmpty(action)) {
                        // Battery updates return here, so they are handled even while the receiver
                        // is suspended.
                        if (action.compareTo(Intent.ACTION_BATTERY_CHANGED) == 0) {
                            batteryLevel(intent);
                            return;
                        }
                        // A Wi-Fi change that reports connection info re-enables the receiver and
                        // schedules a ping. It then falls through to the gate and the registration
                        // branch below, which may build a new worker.
                        if (action.compareTo(WifiManager.NETWORK_STATE_CHANGED_ACTION) == 0 ||
                                action.compareTo(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) == 0 ||
                                action.compareTo(WifiManager.WIFI_STATE_CHANGED_ACTION) == 0 ||
                                action.compareTo(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) == 0) {
                            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    resumeReceiver();
                                }
                                log("WiFi state: " + wifiManager.getWifiState());
                            }
                        } else if (action.compareTo(ACTION_RESET)==0) {
                            // Suspending first makes pings that arrive during softReset return at
                            // the gate. The result then decides whether the receiver is enabled
                            // again.
                            suspendReceiver();
                            prevStatus = softReset();
                            // running: resume the ping; not available: retry the reset later
                            if (prevStatus == 0) {
                                resumeReceiver();
                                return;
                            } else if (prevStatus == 1) {
                                // For status 2 nothing is scheduled, and the receiver stays
                                // suspended until a later Wi-Fi broadcast or reset resumes it.
                                scheduleReStart(PrefManager.getNetworkRestart());
                                return;
                            } else if (prevStatus == 2)
                                return;
                        }
                    }
                }

                // Reached by pings, by Wi-Fi changes, and by resets that did not return above.
                if (!enableReceiver.get())
                    return;
                if (!TextUtils.isEmpty(action) && action.compareTo(ACTION_PING)==0) {
                    // The retry interval is read fresh on each ping. Doubling it when the network
                    // is down delays only that one ping: 5000 ms becomes 10000 ms, and the next
                    // ping starts again from 5000 ms.
                    long networkRetry = PrefManager.getNetworkRetry();
                    // check the network
                    if (checkWifiStatus(context)) {
                        // network is available
                        AbstractWorker worker = network;
                        // With no worker nothing is sent, but the next ping is still scheduled. If
                        // sendInfo fails, the worker is discarded and a reset broadcast is
                        // scheduled one retry interval later; that reset will try to rebuild it.
                        if (worker!=null && !worker.sendInfo(true)) {
                            // network is stopped!
                            stopNetwork();
                            suspendReceiver();//disable receiver, until it restart the network
                            error("Network has Stop! It will auto restart when network status has changed.");
                            scheduleReStart(PrefManager.getNetworkRetry());
                            return;
                        }
                    }
                    else {
                        // If network is not available, we will delay more times to retry it.
                        networkRetry += networkRetry;
                    }
                    scheduleNextNetworkPing(networkRetry);
                    return;
                }
                // Only tries to build a worker when the current one is absent or shut down and no
                // registration is running.
                if (checkWifiStatus(context)) {
                    if (isBusyRegisterNetwork.get()) {
                        log("RegisterNetwork is busy...");
                        return;
                    }
                    boolean isFinish = isNetworkShutdown();
                    // registerNetwork returns null on success, so worker is the new network only
                    // when registration succeeded. Otherwise it is null and the instanceof test
                    // below fails.
                    AbstractWorker worker = isFinish && registerNetwork() == null ? network : null;
                    if (worker instanceof Client) {
                        Client handler = (Client) worker;
                        boolean isError = true;
                        JSONObject json = handler.getControllerInfo(false);
                        if (json != null) {
                            if (json.has("error")) {
                                error("Controller has rejected the client: " + json.optString("error"));
                            } else {
                                // A reply without _timestamp yields 0, so the delta is huge and
                                // the reply is treated as out of sync.
                                long timestamp = json.optLong("_timestamp");
                                long delta = System.currentTimeMillis() - timestamp;
                                // Allows two minutes of clock skew either way. For example, a
                                // timestamp 90000 ms behind passes, while one 130000 ms behind
                                // counts a controller error and stops the worker.
                                if (delta > 120000L || delta < -120000L) {
                                    handler.getController().incCountError();
                                    stopNetwork();
                                    error("Time is out of sync! Set the tme same as controller and restart.");
                                } else {
                                    isError = false;
                                }
                            }
                        }
                        // A null reply also counts as an error, so the receiver is suspended.
                        if (isError)
                            suspendReceiver();
                        else
                            resumeReceiver();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns enableReceiver, the same flag as isReceiverEnable, not activeReceiver.
     */
    public boolean  isReceiverActive() {
        return enableReceiver.get();
    }

    public void suspendReceiver() {
        enableReceiver.set(false);
    }

    /**
     * Each call re-arms the same ping PendingIntent. AlarmManager cancels an earlier alarm for the
     * same PendingIntent, so repeated calls leave one pending ping.
     */
    public void resumeReceiver() {
        enableReceiver.set(true);
        scheduleNextNetworkPing(PrefManager.getNetworkRetry());
    }

    /**
     * mili is an absolute wall-clock time. On the two listed manufacturers a non-waking RTC alarm
     * is used. On Android M and later setAndAllowWhileIdle lets the wakeup alarm fire during idle
     * mode. Older versions use a plain RTC_WAKEUP alarm.
     */
    private void setAlarm(long mili, PendingIntent _pendingIntent) {
        AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.MANUFACTURER.compareToIgnoreCase(MANUFACTURER_XIAOMI)==0 ||
                Build.MANUFACTURER.compareToIgnoreCase(MANUFACTURER_XIAOMI_1)==0)
            mAlarmManager.set(AlarmManager.RTC, mili, _pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mili, _pendingIntent);
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, mili, _pendingIntent);
            else
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, mili, _pendingIntent);
        }
    }

    /**
     * Broadcasts ACTION_PING after the given delay, counted from now.
     */
    public void scheduleNextNetworkPing(long milliseconds) {
        Intent i = new Intent();
        i.setAction(ACTION_PING);
        PendingIntent _pendingIntent;

        // scheduleReStart uses the same request code, but the intents have different actions, so
        // the ping and reset alarms are separate PendingIntents and do not replace each other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            _pendingIntent = PendingIntent.getBroadcast(mContext, 123456, i, PendingIntent.FLAG_IMMUTABLE);
        else
            _pendingIntent = PendingIntent.getBroadcast(mContext, 123456, i, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The delay is cast to int, so it must stay below Integer.MAX_VALUE milliseconds, about
        // 24.8 days.
        cal.add(Calendar.MILLISECOND, (int) milliseconds);
        setAlarm(cal.getTimeInMillis(), _pendingIntent);
    }

    /**
     * Same scheduling as scheduleNextNetworkPing, but the alarm broadcasts ACTION_RESET, which
     * leads to softReset on a worker thread. It also logs the delay as an info event.
     */
    public void scheduleReStart(long milliseconds) {
        Intent i = new Intent();
        i.setAction(ACTION_RESET);
        PendingIntent _pendingIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            _pendingIntent = PendingIntent.getBroadcast(mContext, 123456, i, PendingIntent.FLAG_IMMUTABLE);
        else
            _pendingIntent = PendingIntent.getBroadcast(mContext, 123456, i, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MILLISECOND, (int) milliseconds);
        setAlarm(cal.getTimeInMillis(), _pendingIntent);
        DishManager.eventInfo(TAG,"Schedule restart later(ms): "+milliseconds );
    }

    /**
     * Returns the error message, or null if the network is usable.
     */
    public String getWifiStatus(final Context context, boolean isClient) {
        try {
            final String localIp = Utils.GetLocalIpAddress(true);
            if (!TextUtils.isEmpty(localIp))
                return null;
        }
        catch (Exception e) {

        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return ui.getString(AbstractUIManager.wifi_error_no);
        if (!isClient)
            return null;

        if (!wifiManager.isWifiEnabled())
            return ui.getString(AbstractUIManager.wifi_error_disable);

        String err = null;
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (NetworkInfo inf : conManager.getAllNetworkInfo()) {
            log("Network info:" + inf.getTypeName());
            // accept WiFi as well as Ethernet connections
            if (inf.getTypeName().contains("WIFI") || inf.getTypeName().toLowerCase().startsWith("eth")) {
                if (inf.isConnected()) {
                    WifiManager wifiManager2 = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager2 != null) {
                        WifiInfo wifiInfo = wifiManager2.getConnectionInfo();
                        log("wifiInfo:" + wifiInfo.toString());
                        log("SSID:" + wifiInfo.getSSID());
                    } else {
                        log( "No WifiInfo");
                    }

                    // The first connected matching network ends the scan with success. A matching
                    // network that is not connected only sets err, and the scan goes on.
                    return null;
                }
                else {
                    err = ui.getString(AbstractUIManager.wifi_error_not_connected);
                }
            }

        }
        // If no network matched at all, the result is the "not available" message rather than "not
        // connected".
        if (TextUtils.isEmpty(err))
            err = ui.getString(AbstractUIManager.wifi_error_not_available);
        return err;
    }

    /**
     * The first failure while prevStatus is 0 is reported, and prevStatus is set to 2. Later
     * failures stay silent until a softReset result stored by onReceive sets it back to 0.
     */
    private boolean checkWifiStatus(Context context) {
        String err = getWifiStatus(context, PrefManager.isClient());
        if (!TextUtils.isEmpty(err)) {
            if (prevStatus== 0) {
                error(err);
                prevStatus = 2;
            }
            return false;
        }
        return true;
    }

    private IntentFilter intentNetworkFilter = null;

    /**
     * A non-null filter means this receiver is already registered, so later calls do nothing. On
     * Android 13 and later the receiver is not exported, which still admits the app's own alarm
     * PendingIntents and the package-targeted reset broadcast.
     */
    private void registerWifiWatcher() {
        if (intentNetworkFilter==null) {
            intentNetworkFilter = new IntentFilter();
            intentNetworkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentNetworkFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentNetworkFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentNetworkFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentNetworkFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentNetworkFilter.addAction(ACTION_PING);
            intentNetworkFilter.addAction(ACTION_RESET);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(this, intentNetworkFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                mContext.registerReceiver(this, intentNetworkFilter);
            activeReceiver.set(true);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, hence the check. Clearing the filter
     * lets registerWifiWatcher register again later.
     */
    private void unregisterWifiWatcher() {
        // Make sure the receiver has been registered
        if (intentNetworkFilter != null) {
            mContext.unregisterReceiver(this);
            intentNetworkFilter = null;
        }
    }

    public AbstractWorker getHandler() {
        return network;
    }

    /**
     * No worker counts as shut down, which lets registerNetwork proceed.
     */
    public boolean isNetworkShutdown() {
        AbstractWorker worker = network;
        if (worker!=null)
            return worker.isShutdown();
        else
            return true;
    }

    /**
     * Destroys the worker and clears the field, so the next isNetworkShutdown returns true.
     */
    public void stopNetwork() {
        AbstractWorker worker = network;
        if (worker!=null) {
            worker.destroy();
            network = null;
        }
    }

    /**
     * The order matters: unregistering stops new broadcasts, and clearing notiId makes broadcasts
     * already on their threads return at their first check.
     */
    public void destroy() {
        unregisterWifiWatcher();
        if (network!=null) {
            network.destroy();
        }
        clearNotification();
    }

    private void clearNotification() {
        notiId = 0;
    }

    /**
     * Returns null on success or a message. The watcher is registered even when the check fails,
     * so a later Wi-Fi broadcast can still bring the network up.
     */
    public String startNetwork() {
        registerWifiWatcher();
        if (checkWifiStatus(mContext))
            return registerNetwork();
        else
            return ui.getString(AbstractUIManager.wifi_error_not_connected);
    }

    /**
     * getAndSet both claims and tests the flag, so a second caller gets the busy message without
     * touching the flag the first caller holds. The finally block then releases it on every path
     * once claimed, including the early error returns. Returns null when a worker was created.
     */
    private String registerNetwork() {
        if (isBusyRegisterNetwork.getAndSet(true)) {
            String err = ui.getString(AbstractUIManager.network_error_is_busy);
            log(err);
            return err;
        }
        try {
            if (!isNetworkShutdown()) {
                String err = ui.getString(AbstractUIManager.network_error_not_stop);
                error(err);
                return err;
            }
            String localIp = null;
            // The two ports are passed in opposite order to Client and Controller, so the port the
            // client sends on is the one the controller listens on, as the log lines show.
            int port1 = PrefManager.getSocketInputPort(mContext);
            int port2 = PrefManager.getSocketOutputPort(mContext);
            String device = PrefManager.getDevice();
            String deviceName = PrefManager.getDeviceName(mContext);
            if (PrefManager.isClient()) {
                String controllerAddress = null;
                if (PrefManager.isManualDetectController(mContext)) {
                    controllerAddress = PrefManager.getControllerAddress(mContext);
                    if (!TextUtils.isEmpty(controllerAddress)) {
                        // An address that fails the pattern is blanked, which falls back to auto
                        // discovery instead of aborting.
                        if (controllerAddress.matches(IPADDRESS_PATTERN)==false) {
                            error("Invalid controller address("+controllerAddress+").");
                            controllerAddress = "";
                        }
                    }
                }
                if (TextUtils.isEmpty(controllerAddress))
                    message("Auto discover controller");
                else {
                    message("Connected to controller with address:"+controllerAddress);
                    Log.d(TAG, "Connect to controller with address:"+controllerAddress+"; out:"+port2+" ; in:"+port1);
                }
                network = new Client(dishManager, this, port1, port2, controllerAddress, device, deviceName);
            } else {
                try {
                    // A controller cannot start without a local address; the lookup failure is
                    // reported and returned.
                    localIp = Utils.GetLocalIpAddress(true);
                    message("Controller("+localIp+")");
                } catch (Exception ex) {
                    String err = ui.getString(AbstractUIManager.network_error_controller_no_ip);
                    error(err);
                    return err;
                }
                network = new Controller(dishManager, this, port2, port1, device, deviceName);
                Log.d(TAG, "Controller waiting in:"+port2+" ;out:"+port1);
                message("Waiting for client to be connected");
            }
        } finally {
            isBusyRegisterNetwork.set(false);
        }
        return null;
    }

    private void message(String msg) {
        message(TAG, msg);
    }

    private void log(String msg) {
        log(TAG, msg);
    }

    private void error(String msg) {
        error(TAG, msg);
    }

    /**
     * Reports an informational event.
     *
     * @param tag   message category
     * @param message message string
     */
    @Override
    public void message(String tag, String message) {
        DishManager.eventInfo(tag, message);
    }

    /**
     * Reports an error event and notifies the network observers.
     *
     * @param tag     message category
     * @param err logging string
     */
    @Override
    public void error(String tag, String err) {
        // Besides logging, every error pushes a null update to the network observers so they can
        // refresh their state.
        DishManager.eventError(tag, err);
        dishManager.notifyNetworkObserver(null);
    }

    @Override
    public void warning(String tag, String err) {
        DishManager.eventWarning(tag, err);
        dishManager.notifyNetworkObserver(null);
    }

    /**
     * Logs a message; in debug mode it is reported as an event, shortened when too long.
     *
     * @param tag     message category
     * @param message message string
     */
    @Override
    public void log(String tag, String message) {
        // In debug mode messages over 1000 characters are cut to their first 800. A 1200-character
        // message is reported as 800 characters, while a 1000-character one is reported whole.
        if (PrefManager.isDebug()) {
            if (message.length() > 1000)
                DishManager.eventInfo(tag, message.substring(0, 800));
            else
                DishManager.eventInfo(tag, message);
        }
        else {
            Log.d(tag, message);
        }
    }

    @Override
    public boolean parseJSON(String src, JSONObject json) {
        String action = json.optString("_action");
        if (TextUtils.isEmpty(action)==false)
        {
            if ((action.compareTo("listOrder")==0)) {
                JSONArray jarrDish=null;
                try {
                    jarrDish = json.getJSONArray("listOrder");
                    for (int index = 0; index < jarrDish.length(); index++) {
                        OrderDetail item = new OrderDetail(jarrDish.getJSONObject(index));
                        // Only the last entry passes true as the third argument; a one-entry list
                        // passes true for that entry.
                        if (index==jarrDish.length()-1)
                           dishManager.updateOrder(item, true, true, true);
                        else
                           dishManager.updateOrder(item, true, false, true);
                    }
                    // If a later entry fails to parse, the entries before it have already been
                    // applied.
                    return true;
                } catch (JSONException e) {
                    error("Failed to parse the listStock OrderDetail JSON object:"+e.getMessage());
                }
            } else if (action.compareTo("order") == 0) {
                try {
                    OrderDetail item = new OrderDetail(json);
                    dishManager.updateOrder(item, true, true, true);
                    return true;
                } catch (JSONException ex) {
                    error("Failed to parse the OrderDetail JSON object:"+ex.getMessage());
                }
            }else if (action.compareTo("dish") == 0) {
                try {
                    Dish item = new Dish();
                    item.fromJSON(json);
                    // id, modify and sync are required here. getLong throws when one is missing,
                    // which turns the whole message into an error and returns false.
                    item.setId(json.getLong("id"));
                    item.setModifiedTime(json.getLong("modify"));
                    item.setSyncTime(json.getLong("sync"));
                    dishManager.saveDish(item, true, true, true);
                    return true;
                } catch (JSONException ex) {
                    error("Failed to parse the DishDetail JSON object:"+ex.getMessage());
                }
            }else if (action.compareTo("listInventory") == 0) {
                try {
                    JSONArray jarrInventory = json.getJSONArray("listInventory");
                    for (int index = 0; index < jarrInventory.length(); index++) {
                        Inventory item = new Inventory();
                        item.fromJSON(jarrInventory.getJSONObject(index));
                        // Each inventory entry is saved as soon as it is parsed, so a failure part
                        // way leaves the earlier entries saved.
                        dishManager.getInventoryDataSource().save(mContext, item, true);
                    }
                    return true;
                } catch (JSONException ex) {
                    error("Failed to parse List Inventory Detail JSON object:"+ex.getMessage());
                }
            }
            else if (action.compareTo("listInventoryUsage") == 0) {
                try {
                    JSONArray jarrInventory = json.getJSONArray("listInventoryUsage");
                    for (int index = 0; index < jarrInventory.length(); index++) {
                        InventoryTransaction item = new InventoryTransaction();
                        item.fromJSON(jarrInventory.getJSONObject(index));
                        // Transactions are saved one by one, with the same partial result on a
                        // parse failure.
                        dishManager.getInventoryDataSource().getTransactionDataSource().save(item, true);
                    }
                    return true;
                } catch (JSONException ex) {
                    error("Failed to parse List Inventory Transaction Detail JSON object:"+ex.getMessage());
                }
            }
        }
        return false;
    }

    @Override
    public void resetNetwork() {
        // Limited to this package. Through the ACTION_RESET filter it reaches onReceive, which
        // runs softReset on a new thread.
        Intent broadcast=new Intent(ACTION_RESET);
        broadcast.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(broadcast);
    }

    /**
     * Returns 0 when the role is running, 1 to retry later and 2 when it cannot proceed. Warnings
     * and errors are reported only when prevStatus is still 0, so a failure is announced once, not
     * on every retry. Connectivity is checked only when a worker exists; with none, err stays null
     * and the IP checks run.
     */
    private int softReset() {
        boolean isClient = PrefManager.isClient();
        String controllerAddress = PrefManager.getControllerAddress(mContext);
        String err = null;
        if (network!=null)
            err = getWifiStatus(mContext, isClient);
        if (TextUtils.isEmpty(err)) {
            String localIp = null;
            try {
                localIp = Utils.GetLocalIpAddress(true);
            } catch (Exception ex) {

            }
            // Without a local address the reset is retried later.
            if (TextUtils.isEmpty(localIp)) {
                // Network is not available!
                if (prevStatus== 0)
                    warning(TAG, ui.getString(AbstractUIManager.ip_error_not_available));
                return 1;
            }
            // The stored controller address is required for a client here, whether or not manual
            // detection is on.
            if (isClient && TextUtils.isEmpty(controllerAddress)) {
                // Client must to have valid controller address, can't proceed
                if (prevStatus== 0)
                    error("Missing Controller IP, can't proceed!");
                return 2;
            }
            // A client stops when its stored controller no longer shares the local subnet. A
            // controller instead stores its new local address, so clients can use it.
            if (!TextUtils.isEmpty(controllerAddress) && !compareIP(controllerAddress, localIp, isClient)) {
                // controller IP may be change to unmatched with the new local IP.
                if (isClient) {
                    if (prevStatus== 0)
                        error("Invalid Controller IP("+controllerAddress+"), can't proceed!");
                    return 2;
                }
                else {
                    // Controller can update this IP address
                    PrefManager.setControllerAddress(mContext, localIp);
                }
            }
            // A running worker is stopped, and the else branch below returns 1. The reset
            // scheduled for that result finds no worker and starts a new one, so a running network
            // restarts over two resets.
            boolean isFinish = isNetworkShutdown();
            if (!isFinish) {
                stopNetwork();
            }
            if (isFinish) {
                // startNetwork rebuilds the worker; registering the watcher again does nothing if
                // it is already registered.
                err = startNetwork();
                if (!TextUtils.isEmpty(err)) {
                    if (prevStatus== 0)
                        warning(TAG, ui.getString(AbstractUIManager.network_msg_temp_not_available));
                    return 1;
                }
                isFinish = false;
                if (isClient) {
                    isFinish = false;
                    if (getHandler() instanceof Client) {
                        try {
                            Client handler = (Client) getHandler();
                            JSONObject json = handler.getControllerInfo(false);
                            // A null reply throws here, and the catch below leaves isFinish false,
                            // so the result is 1 instead of 2.
                            if (json.has("error")) {
                                err = json.getString("error");
                                if (prevStatus== 0)
                                    error("Controller return error:" + err);
                                return 2;
                            } else {
                                long timestamp = json.optLong("_timestamp");
                                long delta = System.currentTimeMillis() - timestamp;
                                // Same two-minute window as in onReceive. Exceeding it counts a
                                // controller error, stops the worker and returns 2.
                                if (delta > 120000L || delta < -120000L) {
                                    handler.getController().incCountError();
                                    stopNetwork();
                                    error("Time is out of sync! Set the tme same as controller and restart.");
                                    return 2;
                                }
                                isFinish = true;
                            }
                        }catch(Exception ex) {
                            if (prevStatus== 0)
                                error("Encountered "+ex.getClass().toString()+" while restart network:"+ex.getMessage());
                        }
                    }
                    // A client that could not confirm its controller reports once and returns 1,
                    // so the reset keeps being rescheduled.
                    if (!isFinish) {
                        if (prevStatus == 0)
                            error(ui.getString(AbstractUIManager.network_error_communicate_controller_fail) + "\n\n" + Utils.getNetworkDebugInfo(mContext));
                        //Client can non recover, keep trying!
                        err = null;
                        return 1;
                    }
                    else {
                        err = null;
                    }
                }

            } else {
                if (prevStatus== 0)
                    warning(TAG, "Waiting for it to shutdown before restarting...");
                return 1;
            }
            // A controller reaches here with err null and returns 0 straight after starting.
            if (TextUtils.isEmpty(err)) {
                if (isClient)
                    message(ui.getString(AbstractUIManager.network_msg_client_connect_controller));
                else
                    message("Controller has started!");

                return 0;
            }
        }
        else {
            // With an existing worker and a failed connectivity check, the reset is retried later.
            if (prevStatus== 0)
                warning(TAG, "Network is disabled!");
            return 1;
        }
        return 0;
    }

    private boolean compareIP(String originalIP, String currentIP, boolean isClient) {
        String[] IP1 = originalIP.split("\\.");
        String[] IP2 = currentIP.split("\\.");
        if (IP1.length!=4 || IP2.length!=4)
            return false;
        int count = 2; // client compares the first two parts, controller the first three
        if (!isClient)
            count = 3;
        for(int index=0; index<count; index++) {
            if (IP1[index].compareTo(IP2[index])!=0)
                return false;
        }
        return true;
    }
}
