package com.welnetia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.Parse;
import com.parse.ParseUser;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.WelneTia;
import com.peldetia.android.cafe.hardware.CustomerDisplayTerminal;
import com.peldetia.android.cafe.hardware.QueueDisplayTerminal;
import com.peldetia.android.cafe.manager.NotiManager;
import com.peldetia.android.cafe.manager.SMSManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.cashDrawer.OpenCashDrawerLog;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.FoodPandaManager;
import com.welnetia.sdk.cloud.GrabFoodManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.UniqueOrder;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.network.Client;
import com.welnetia.sdk.network.ConnectionManager;
import com.welnetia.sdk.network.CustomerDisplay.IntefaceDisplayTerminal;
import com.welnetia.sdk.network.WorkerHelper;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.ModifierName;
import com.welnetia.sdk.storage.name.PricesName;
import com.welnetia.sdk.storage.name.RatingName;
import com.welnetia.sdk.storage.name.SetName;
import com.welnetia.sdk.storage.source.CategoryGroupDataSource;
import com.welnetia.sdk.storage.source.ClientDataSource;
import com.welnetia.sdk.storage.source.DishDataSource;
import com.welnetia.sdk.storage.source.EventDataSource;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;
import com.welnetia.sdk.storage.source.OrderDataSource;
import com.welnetia.sdk.storage.sqlite.CafeSQLiteHelper;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core singleton of the app. It wraps the application context, owns the SQLite data sources, the
 * current order, the login, the order and receipt counters, the observers and the number
 * formatting, and builds the UI, notification, cloud, network and customer display managers.
 * WelneTia creates it through startMigrationCloud, after Parse is initialised.
 */
public class DishManager extends ContextWrapper {
    static final String TAG = "DishManager";

    /**
     * Global ids of order lines are the order number times this value plus the line position, so
     * one order number holds up to 100 lines.
     */
    public static final long GlobalIDMultipler = 100;
    /**
     * When set, a controller also resets its network when a client does not acknowledge.
     */
    public static boolean RESET_NO_ACK = false;

    /**
     * Preference keys of the hosts the code talks to; each can be pointed at a local stand-in.
     * Without a preference, a string resource of the same name (without "pref_") is used.
     */
    public static final String PREF_PARSE_SERVER = "pref_parse_server_url";
    public static final String PREF_PARSE_APP_ID = "pref_parse_app_id";
    public static final String PREF_PARSE_CLIENT_KEY = "pref_parse_client_key";
    public static final String PREF_LOGIN_URL = "pref_login_url_";
    public static final String PREF_T05_SERVER = "pref_t05_server_url";

    // the event levels as EventListView shows and filters them: 0 error, 1 warning, 2 info
    static final int EVENT_ERROR = 0;
    static final int EVENT_WARNING = 1;
    static final int EVENT_INFO = 2;
    static final int EVENT_DEBUG = 3;

    private static DishManager instance = null;

    private static boolean lowMemory = false;
    private static long checkDoubleClickInterval = 0;
    private static long lastClickTime = 0;

    private static DecimalFormat currencyFormat = null;
    private static DecimalFormat currencyFormatSymbol = null;
    private static DecimalFormat specialFormat = null;
    private static DecimalFormat specialFormatSymbol = null;

    public CategoryName categoryName;
    public DepartmentName departmentName;
    public ModifierName modifierName;
    public PricesName pricesName;
    public RatingName ratingName;
    public SetName setName;

    public UserLogin userLogin;
    public Text2Voice voiceManager;
    public InventoryDataSource inventoryDataSource;
    public AtomicBoolean syncBusy = new AtomicBoolean(false);

    private PrefManager prefManager;
    private EventDataSource eventDataSource;
    private DishDataSource dishDataSource;
    private CategoryGroupDataSource categoryGroupDataSource;
    private OrderDataSource orderDataSource;
    private ClientDataSource clientDataSource;
    private CafeSQLiteHelper queryHelper;

    private AbstractUIManager ui;
    private AbstractNotiManager noti;
    private CloudManager cloudManager;
    private ConnectionManager connectionManager;
    private IntefaceDisplayTerminal customerDisplay;
    private FoodPandaManager foodPandaManager;
    private GrabFoodManager grabFoodManager;

    private final List<DishManagerObserver> observers = new CopyOnWriteArrayList<DishManagerObserver>();

    private Order curOrder = null;
    private OrderDetail curOrderDetail = null;
    private boolean activeOrder = false;
    private int controllerMenuVer = -1;
    private boolean destroyed = false;

    private final Object dishLock = new Object();
    private List<Dish> mapDishSource = null;
    private HashMap<Long, Dish> mapDish = new HashMap<Long, Dish>();
    private List<Dish> categorySource = null;
    private List<CategoryGroup> cacheCategory = null;
    private List<CategoryGroup> cacheCategoryAllDishes = null;

    private final Map<Long, HashSet<Long>> mapInventoryToDish = new ConcurrentHashMap<Long, HashSet<Long>>();
    private final Map<Long, HashSet<Long>> mapSetMealToDish = new ConcurrentHashMap<Long, HashSet<Long>>();
    private HashMap<Long, InventoryTransactionSummary> inventoryCache = null;

    private List<CategoryMaster> categoryMasters = new ArrayList<CategoryMaster>();
    private final Map<String, TableStatus> hashTableStatus = new ConcurrentHashMap<String, TableStatus>();

    private final ReentrantLock checkoutLock = new ReentrantLock();
    private final Object numberLock = new Object();
    private LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(64);

    private DishManager(Context base) {
        super(base);
        instance = this;
        init();
    }

    public static DishManager getInstance() {
        return instance;
    }

    /**
     * Called by WelneTia.onCreate: initialises Parse with the server set in the preferences (or the
     * string resource), then builds the singleton around the application.
     */
    public static synchronized void startMigrationCloud(Application app) {
        try {
            initParse(app);
        } catch (Exception e) {
            Log.e(TAG, "Parse initialisation has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // a new Application (a new process) gets its own manager
        if (instance == null || instance.destroyed || instance.getBaseContext() != app.getApplicationContext()) {
            new DishManager(app.getApplicationContext());
        }
    }

    private static void initParse(Context context) {
        String appId = getHostSetting(context, PREF_PARSE_APP_ID, "YOUR_PARSE_APP_ID");
        String clientKey = getHostSetting(context, PREF_PARSE_CLIENT_KEY, "YOUR_PARSE_CLIENT_KEY");
        String server = getHostSetting(context, PREF_PARSE_SERVER, "");
        Parse.Configuration.Builder builder = new Parse.Configuration.Builder(context)
                .applicationId(appId)
                .clientKey(clientKey);
        if (!TextUtils.isEmpty(server)) {
            builder.server(server);
        }
        Parse.initialize(builder.build());
    }

    /**
     * Reads a host setting: the preference first, then the string resource named like the key
     * without its "pref_" prefix, then the default.
     */
    public static String getHostSetting(Context context, String key, String defValue) {
        if (context == null)
            return defValue;
        String value = PrefManager.getDefaultSharedPreferences(context).getString(key, null);
        if (TextUtils.isEmpty(value)) {
            int id = context.getResources().getIdentifier(key.replaceFirst("^pref_", ""), "string", context.getPackageName());
            if (id != 0)
                value = context.getString(id);
        }
        return TextUtils.isEmpty(value) ? defValue : value.trim();
    }

    private void init() {
        prefManager = new PrefManager(this);
        lowMemory = checkLowMemory();
        try {
            checkDoubleClickInterval = PrefManager.getCheckDoubleClickInterval(this);
        } catch (Exception e) {
            checkDoubleClickInterval = 0;
        }

        try {
            eventDataSource = new EventDataSource(this);
        } catch (Exception e) {
            Log.e(TAG, "EventDataSource has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        UIManager uiManager = new UIManager(this);
        uiManager.setDishManager(this);
        ui = uiManager;
        NotiManager notiManager = new NotiManager();
        notiManager.setDishManager(this);
        noti = notiManager;

        categoryName = CategoryName.getInstance(this);
        departmentName = DepartmentName.getInstance(this);
        modifierName = ModifierName.getInstance(this);
        pricesName = PricesName.getInstance(this);
        ratingName = RatingName.getInstance(this);
        setName = SetName.getInstance(this);

        queryHelper = new CafeSQLiteHelper(this);
        dishDataSource = new DishDataSource(this);
        dishDataSource.open();
        categoryGroupDataSource = new CategoryGroupDataSource(this);
        categoryGroupDataSource.open();
        orderDataSource = new OrderDataSource(this, this);
        orderDataSource.open();
        inventoryDataSource = new InventoryDataSource(this);
        clientDataSource = new ClientDataSource(this);
        ClientInfo.initialize(clientDataSource);

        userLogin = new UserLogin(this, this);
        voiceManager = new Text2Voice(this, this);
        initCategoryMaster();

        try {
            cloudManager = new CloudManager(this, this);
        } catch (Exception e) {
            eventError(TAG, "CloudManager has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        connectionManager = new ConnectionManager(this, this);
        if (PrefManager.isNetworkAutoStart(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String err = connectionManager.startNetwork();
                    if (!TextUtils.isEmpty(err))
                        eventWarning(TAG, "Network start: " + err);
                }
            }).start();
        }

        try {
            customerDisplay = new CustomerDisplayTerminal(this, this);
        } catch (Exception e) {
            eventError(TAG, "Customer display has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        InventoryTransactionHelper transactions = inventoryDataSource.getTransactionDataSource();
        if (transactions != null)
            transactions.startInventoryRunnable();

        try {
            SMSManager.register(this);
        } catch (Exception e) {
            eventError(TAG, "SMSManager has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        eventInfo(TAG, "DishManager has started (" + (PrefManager.isClient() ? "client" : "controller") + ")");
    }

    private boolean checkLowMemory() {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
                return am.isLowRamDevice() || am.getMemoryClass() < 64;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isLowMemory() {
        return lowMemory;
    }

    public Context getContext() {
        return getBaseContext();
    }

    public Activity getCurrentActivity() {
        Context app = getApplicationContext();
        if (app instanceof WelneTia)
            return ((WelneTia) app).getCurrentActivity();
        return null;
    }

    public PrefManager getPrefManager() {
        return prefManager;
    }

    public void resetPrefManager() {
        PrefManager.resetDefaultValues(this);
        resetNumberFormat();
        checkDoubleClickInterval = PrefManager.getCheckDoubleClickInterval(this);
        initCategoryMaster();
    }

    public AbstractUIManager getUI() {
        return ui;
    }

    public AbstractNotiManager getNoti() {
        return noti;
    }

    public CloudManager getCloudManager() {
        return cloudManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public static WorkerHelper getWorkerHelper() {
        return instance == null ? null : instance.connectionManager;
    }

    public synchronized FoodPandaManager getFoodPandaManager() {
        if (foodPandaManager == null)
            foodPandaManager = new FoodPandaManager(this);
        return foodPandaManager;
    }

    public synchronized GrabFoodManager getGrabFoodManager() {
        if (grabFoodManager == null)
            grabFoodManager = new GrabFoodManager(this);
        return grabFoodManager;
    }

    public EventDataSource getEventDataSource() {
        return eventDataSource;
    }

    public OrderDataSource getOrderDataSource() {
        return orderDataSource;
    }

    public InventoryDataSource getInventoryDataSource() {
        return inventoryDataSource;
    }

    public ClientDataSource getClientDataSource() {
        return clientDataSource;
    }

    public boolean isDestory() {
        return destroyed;
    }

    /**
     * Stops the network, cloud, display and voice services and closes the databases; the instance
     * can no longer be used afterwards.
     */
    public synchronized void destroy(Context context) {
        if (destroyed)
            return;
        destroyed = true;
        eventInfo(TAG, "DishManager is being destroyed");
        if (connectionManager != null)
            connectionManager.destroy();
        if (cloudManager != null)
            cloudManager.destroy();
        if (customerDisplay != null)
            customerDisplay.stop();
        if (voiceManager != null)
            voiceManager.destroySpeech();
        if (userLogin != null)
            userLogin.destroy();
        if (ui != null)
            ui.destroy();
        if (foodPandaManager != null)
            foodPandaManager.destroy();
        if (grabFoodManager != null)
            grabFoodManager.destroy();
        observers.clear();
        closeDatabase();
        if (prefManager != null)
            prefManager.destroy();
        if (eventDataSource != null) {
            eventDataSource.destroy();
            eventDataSource = null;
        }
    }

    /**
     * Restarts the app from the launcher screen in a new task so every singleton is built again.
     */
    public void resetApp(Activity activity) {
        Context context = activity != null ? activity : this;
        destroy(context);
        Intent intent = new Intent(context, Cafe.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (activity != null)
            activity.finish();
        Runtime.getRuntime().exit(0);
    }

    /**
     * clearTransaction deletes orders and inventory transactions, reloadMenu drops the cached menu
     * so it is read again, and clearMenu deletes dishes, names, categories, inventory and
     * promotions.
     */
    public synchronized void reset(boolean clearTransaction, boolean reloadMenu, boolean clearMenu) {
        if (clearTransaction) {
            orderDataSource.deleteAllDetail();
            InventoryTransactionHelper transactions = inventoryDataSource.getTransactionDataSource();
            if (transactions != null)
                transactions.deleteAll();
            resetCurOrder(false);
            hashTableStatus.clear();
            eventInfo(TAG, "All transactions have been deleted");
        }
        if (clearMenu) {
            dishDataSource.deleteAll();
            dishDataSource.open();
            categoryGroupDataSource.deleteAll();
            categoryGroupDataSource.open();
            categoryName.deleteAll();
            inventoryDataSource.deleteAll();
            PrefManager.setCategoryMasterList(this, "");
            mapInventoryToDish.clear();
            mapSetMealToDish.clear();
            eventInfo(TAG, "Menu has been deleted");
        }
        if (reloadMenu || clearMenu) {
            resetMenuCache();
            categoryName.refresh();
            departmentName.refresh();
            modifierName.refresh();
            pricesName.refresh();
            ratingName.refresh();
            setName.refresh();
            initCategoryMaster();
            inventoryClearCache(null);
        }
    }

    private void resetMenuCache() {
        synchronized (dishLock) {
            dishDataSource.resetCache();
            mapDishSource = null;
            mapDish = new HashMap<Long, Dish>();
            categorySource = null;
            cacheCategory = null;
            cacheCategoryAllDishes = null;
        }
        thumbCache.evictAll();
    }

    // ------------------------------------------------------------------ database

    public synchronized void closeDatabase() {
        dishDataSource.close();
        categoryGroupDataSource.close();
        orderDataSource.destroy();
        inventoryDataSource.destroy();
        ClientInfo.destroy();
        if (queryHelper != null) {
            queryHelper.close();
            queryHelper = null;
        }
    }

    public synchronized void openDatabase() {
        reopenSources(this);
    }

    public synchronized void reopenDatabase(Context context) {
        closeDatabase();
        reopenSources(context != null ? context.getApplicationContext() : this);
    }

    private void reopenSources(Context context) {
        dishDataSource.reopen(context);
        dishDataSource.open();
        categoryGroupDataSource.reopen(context);
        categoryGroupDataSource.open();
        orderDataSource = new OrderDataSource(context, this);
        orderDataSource.open();
        inventoryDataSource.reopen(context);
        ClientInfo.initialize(clientDataSource);
        if (queryHelper == null)
            queryHelper = new CafeSQLiteHelper(context);
        resetMenuCache();
        initCategoryMaster();
    }

    // ------------------------------------------------------------------ events

    public static void eventInfo(String tag, String message) {
        Log.i(tag, "" + message);
        saveEvent(EVENT_INFO, tag, message);
    }

    public static void eventWarning(String tag, String message) {
        Log.w(tag, "" + message);
        saveEvent(EVENT_WARNING, tag, message);
    }

    public static void eventError(String tag, String message) {
        Log.e(tag, "" + message);
        saveEvent(EVENT_ERROR, tag, message);
    }

    public static void eventActivity(String activityName) {
        Log.d("Activity", "" + activityName);
        saveEvent(EVENT_DEBUG, "Activity", activityName);
    }

    /**
     * Leaves a breadcrumb in the crash reports and the log.
     */
    public static void logEvent(String event) {
        Log.d(TAG, "logEvent: " + event);
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            if (crashlytics != null)
                crashlytics.log(event);
        } catch (Exception e) {
        }
    }

    private static void saveEvent(int level, String tag, String message) {
        DishManager dm = instance;
        if (dm == null || dm.eventDataSource == null)
            return;
        try {
            dm.eventDataSource.save(level, tag, message);
        } catch (Exception e) {
            Log.e(TAG, "saveEvent has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ observers

    public void registerCallBack(DishManagerObserver observer) {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    public void unRegisterCallBack(DishManagerObserver observer) {
        observers.remove(observer);
    }

    /**
     * The most recently registered observer, which is the screen in front, or null.
     */
    public DishManagerObserver getDishManagerObservers() {
        int size = observers.size();
        if (size == 0)
            return null;
        try {
            return observers.get(size - 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private void notifyObservers(DishManagerObserver.Update update, Object more) {
        for (DishManagerObserver observer : observers) {
            try {
                observer.orderUpdate(update, more);
            } catch (Exception e) {
                eventWarning(TAG, "Observer " + observer.getClass().getSimpleName() + " has encountered "
                        + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    public void notifyDishManagerObserver(Object more) {
        notifyObservers(DishManagerObserver.Update.ALL, more);
    }

    public void notifyCheckoutObserver() {
        notifyObservers(DishManagerObserver.Update.TOTAL_DISH_COUNT, null);
    }

    public void notifyNetworkObserver(Object more) {
        notifyObservers(DishManagerObserver.Update.NETWORK, more);
    }

    public void notifyUserObserver(Object more) {
        notifyObservers(DishManagerObserver.Update.USER, more);
    }

    public void notifyPaymentObserver(Object more) {
        notifyObservers(DishManagerObserver.Update.PAYMENT, more);
    }

    /**
     * The menu has changed: screens reload their dishes and connected devices are asked to sync.
     */
    public void notifyClientDishChange() {
        notifyObservers(DishManagerObserver.Update.DISHES, null);
        TwoWaySync();
    }

    // ------------------------------------------------------------------ network sync

    private AbstractWorker getNetworkHandler() {
        if (connectionManager == null)
            return null;
        AbstractWorker handler = connectionManager.getHandler();
        if (handler == null || handler.isShutdown())
            return null;
        return handler;
    }

    private Client getClientHandler() {
        AbstractWorker handler = getNetworkHandler();
        if (handler instanceof Client)
            return (Client) handler;
        return null;
    }

    /**
     * Wakes the attached devices so their queues send what changed since the last sync.
     */
    public void TwoWaySync() {
        final AbstractWorker handler = getNetworkHandler();
        if (handler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handler.sendInfo(false);
                }
            }).start();
        }
    }

    /**
     * Called by OrderDataSource after a line is written. A line received from the controller is
     * not sent back; everything else is pushed to the other devices.
     */
    public void sync(OrderDetail detail, boolean daemonUpdate) {
        if (daemonUpdate && PrefManager.isClient())
            return;
        TwoWaySync();
    }

    public int getControllerMenuVer() {
        return controllerMenuVer;
    }

    public void setControllerMenuVer(int ver) {
        controllerMenuVer = ver;
    }

    public int getCountSendToController() {
        return orderDataSource.getCountSendToController(PrefManager.getClientLastSyncTime(this));
    }

    /**
     * True when a sync time stored on this device lies in the future, which blocks later syncs
     * until a full sync repairs it.
     */
    public boolean checkDatabaseTimeError() {
        long now = System.currentTimeMillis();
        return orderDataSource.getLastSyncTime() > now
                || dishDataSource.getLastSyncTime(true) > now
                || inventoryDataSource.getLastModifyTime(true) > now
                || getInventoryUsageLastModifyTime(true) > now
                || PrefManager.getClientLastSyncTime(this) > now;
    }

    public String getSyncInfo() {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        StringBuilder sb = new StringBuilder();
        sb.append("Order last sync: ").append(formatTime(df, orderDataSource.getLastSyncTime())).append("\n");
        sb.append("Menu last sync: ").append(formatTime(df, getDishLastSyncTime(true))).append("\n");
        sb.append("Inventory last update: ").append(formatTime(df, getInventoryLastModifyTime(true))).append("\n");
        sb.append("Inventory usage last update: ").append(formatTime(df, getInventoryUsageLastModifyTime(true))).append("\n");
        if (PrefManager.isClient()) {
            sb.append("Last sent to controller: ").append(formatTime(df, PrefManager.getClientLastSyncTime(this))).append("\n");
            sb.append("Pending to controller: ").append(getCountSendToController()).append("\n");
            sb.append("Controller menu version: ").append(controllerMenuVer).append("\n");
        }
        sb.append("Menu version: ").append(PrefManager.getMenuVer(this)).append("\n");
        return sb.toString();
    }

    private static String formatTime(DateFormat df, long time) {
        if (time <= 0)
            return "-";
        return df.format(new Date(time));
    }

    public long getDishLastSyncTime(boolean hadSending) {
        return dishDataSource.getLastSyncTime(hadSending);
    }

    public long getInventoryLastModifyTime(boolean checkNow) {
        return inventoryDataSource.getLastModifyTime(checkNow);
    }

    public long getInventoryUsageLastModifyTime(boolean force) {
        InventoryTransactionHelper transactions = inventoryDataSource.getTransactionDataSource();
        return transactions == null ? -1 : transactions.getLastModifyTime(force);
    }

    public Dish getDishNextSendToClient(long lastSync) {
        return dishDataSource.getNextSendToClient(lastSync);
    }

    // ------------------------------------------------------------------ controller requests

    /**
     * The user logged in on the controller: asked from the controller on a client, the local login
     * otherwise. Null when the controller cannot be reached.
     */
    public User getControlDeviceUserInfo() {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            if (client == null)
                return null;
            try {
                return client.getUserInfoFromController();
            } catch (ErrorException e) {
                eventWarning(TAG, "getControlDeviceUserInfo: " + e.getMessage());
            } catch (JSONException e) {
                eventWarning(TAG, "getControlDeviceUserInfo: " + e.getMessage());
            }
            return null;
        }
        return getLogin();
    }

    public boolean getControlDeviceClockIn(User user) throws JSONException {
        if (user == null)
            return false;
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client != null && client.getClockInFromController(user.getUserID(true));
        }
        new Employee(this, user.getUserID(true)).clockIn(user);
        notifyUserObserver(null);
        return true;
    }

    public boolean getControlDeviceClockOut(User user) throws JSONException {
        if (user == null)
            return false;
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client != null && client.getClockOutFromController(user.getUserID(true));
        }
        new Employee(this, user.getUserID(true)).clockOut(user);
        notifyUserObserver(null);
        return true;
    }

    /**
     * The last clock action of the user as JSON, or null when there is none.
     */
    public String getControlDeviceClockInfo(String userId) throws JSONException {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client == null ? null : client.getClockInfoFromController(userId);
        }
        Employee.Info info = new Employee(this, userId).getLastActionInfo();
        return info == null ? null : info.toJSON();
    }

    public String getFloorViewSetting() {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client == null ? null : client.getFloorSettingFromController();
        }
        return PrefManager.getFloor(this);
    }

    /**
     * Online menu link for a table QR code, with a new verification code when the online
     * verification mode generates one per table. Null when no online menu is published.
     */
    public String getPrintQrUrl(String table) {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client == null ? null : client.getPrintQRCodeUrlFromController(table);
        }
        String url = PrefManager.getOnlineMenuUrl(this);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(table))
            return null;
        String tag = table.trim();
        String tagUrl = url + "?tag=" + Uri.encode(tag) + "&tmatch=" + Uri.encode(tag);
        if (PrefManager.getOnlineVerification(this) == 2) {
            String code = randomCode(4);
            PrefManager.onlineVerificationCodeAdd(this, code, 0L);
            tagUrl = tagUrl + "&code=" + code;
        }
        return tagUrl;
    }

    private static String randomCode(int len) {
        final String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * After a clock action the session ends: a client asks the controller, which logs it out; the
     * controller or a standalone device logs out directly.
     */
    public void autoLogoutFromClientToController() {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            if (client != null)
                client.autologout();
        } else {
            logout();
        }
    }

    /**
     * Changes the password of a user in the user list (on the controller for a client).
     */
    public Boolean setPasswordThroughClient(String username, String password) {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client != null && client.getPasswordChangeStatusFromController(username, password);
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return false;
        Users users = new Users(this);
        User user = users.find(username);
        if (user == null)
            return false;
        user.setPassword(password);
        boolean saved = users.save(this);
        if (saved)
            eventInfo(TAG, "Password of user [" + username + "] has been changed");
        return saved;
    }

    public void saveOpenCashDrawer(String deviceId, String deviceName, String user, int openType, long openTimestamp) {
        OpenCashDrawerLog.writeCashDrawerLogFile(deviceId == null ? "" : deviceId, deviceName == null ? "" : deviceName,
                user == null ? "" : user, openType, openTimestamp);
    }

    /**
     * Records a cash drawer opening: a client reports it to the controller, others log it here.
     */
    public static void logOpenCashDrawer(final int type) {
        final DishManager dm = instance;
        if (dm == null)
            return;
        final String deviceId = PrefManager.getDevice();
        final String deviceName = PrefManager.getDeviceName(dm);
        final String user = getUsername();
        final long now = System.currentTimeMillis();
        eventInfo("CashDrawer", "Open cash drawer (" + type + ") by " + user);
        if (PrefManager.isClient()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Client client = dm.getClientHandler();
                    if (client == null || !client.sendOpenCashDrawer(deviceId, deviceName, user, type, now))
                        dm.saveOpenCashDrawer(deviceId, deviceName, user, type, now);
                }
            }).start();
        } else {
            dm.saveOpenCashDrawer(deviceId, deviceName, user, type, now);
        }
    }

    // ------------------------------------------------------------------ order and receipt numbers

    /**
     * Next order number. A client takes it from the controller; a controller keeps it in the
     * preferences, never below the numbers already stored. Returns -1 when none can be drawn.
     */
    public long getNextOrderNo() {
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client == null ? -1 : client.getOrderNoFromController();
        }
        synchronized (numberLock) {
            long no = PrefManager.getOrderNo(this);
            long lastGlobal = orderDataSource.getLastGlobalId() / GlobalIDMultipler;
            if (lastGlobal > no)
                no = lastGlobal;
            no++;
            if (!PrefManager.setOrderNo(this, no))
                return -1;
            return no;
        }
    }

    /**
     * Next receipt number; the order number when receipts are not numbered separately.
     */
    public long getNextReceiptNo() {
        if (!separateReceiptNo())
            return getNextOrderNo();
        if (PrefManager.isClient()) {
            Client client = getClientHandler();
            return client == null ? -1 : client.getReceiptNoFromController();
        }
        synchronized (numberLock) {
            long no = PrefManager.getReceiptNo(this) + 1;
            if (!PrefManager.setReceiptNo(this, no))
                return -1;
            return no;
        }
    }

    public boolean separateReceiptNo() {
        return PrefManager.getReceiptNo(this) >= 0;
    }

    public void updateReceiptNo(long receiptNo) {
        synchronized (numberLock) {
            PrefManager.setReceiptNo(this, receiptNo);
        }
        eventInfo(TAG, "Receipt number has been set to " + receiptNo);
    }

    public long getCurrentOrderNo() {
        return PrefManager.getOrderNo(this);
    }

    public static String formatOrderNo(long orderNo) {
        return Long.toString(orderNo);
    }

    public static String formatGlobalId(long globalId) {
        return Long.toString(globalId);
    }

    /**
     * Queue number: the order number counted from the last queue reset, cut to the configured
     * number of digits, e.g. 4 digits give "0007".
     */
    public String formatQueueNo(long orderNo) {
        int digits = 4;
        long offset = 0;
        try {
            digits = PrefManager.getQueueDigitNo(this);
            offset = PrefManager.getQueueNo(this);
        } catch (Exception e) {
        }
        if (digits <= 0 || digits > 18)
            digits = 4;
        long no = orderNo - offset;
        if (no <= 0)
            no = orderNo;
        long mod = 1;
        for (int i = 0; i < digits; i++)
            mod *= 10;
        no = no % mod;
        if (no < 0)
            no = -no;
        return String.format(Locale.US, "%0" + digits + "d", no);
    }

    public String getQueue(OrderDetail order) {
        return QueueDisplayTerminal.getQueue(this, order);
    }

    // ------------------------------------------------------------------ login

    public User getLogin() {
        return userLogin == null ? null : userLogin.getUser();
    }

    public void logout() {
        if (userLogin != null)
            userLogin.setLoginLevel(null, UserLogin.Level.NONE);
    }

    public static String getUsername() {
        DishManager dm = instance;
        if (dm != null && dm.getLogin() != null && !TextUtils.isEmpty(dm.getLogin().getUserName()))
            return dm.getLogin().getUserName();
        return "guest";
    }

    public static String getUserId_2() {
        DishManager dm = instance;
        if (dm != null && dm.getLogin() != null) {
            String id = dm.getLogin().getUserID(true);
            if (!TextUtils.isEmpty(id))
                return id;
        }
        return "guest";
    }

    private boolean isAdminLevel() {
        if (userLogin == null)
            return false;
        UserLogin.Level level = userLogin.getLoginLevel();
        return level == UserLogin.Level.ADMIN || level == UserLogin.Level.SUPER_ADMIN
                || level == UserLogin.Level.MASTER;
    }

    private boolean noUserDefined() {
        return new Users(this).isEmpty();
    }

    /**
     * A logged-in user needs the right; with nobody logged in, an admin level login or a device
     * without any user list has every right.
     */
    private boolean hasRight(Predicate<User> right) {
        User user = getLogin();
        if (user != null)
            return right.test(user);
        return isAdminLevel() || noUserDefined();
    }

    public boolean isUserAdmin() {
        if (isAdminLevel())
            return true;
        User user = getLogin();
        if (user != null)
            return user.isAdmin();
        return new Users(this).listAdmin().isEmpty();
    }

    public boolean isUserCashier() {
        return hasRight(user -> user.canAccessCashier());
    }

    public boolean isUserWaiter() {
        if (userLogin != null && userLogin.getLoginLevel() != UserLogin.Level.NONE)
            return true;
        return noUserDefined();
    }

    public boolean isUserProgress() {
        return hasRight(user -> user.canAccessProgress());
    }

    public boolean isUserProgressSetting() {
        return hasRight(user -> user.canAccessProgressSetting());
    }

    public boolean isUserEditInventory() {
        return hasRight(user -> user.canAccessProgressInventory() || user.canAccessCashierInventory());
    }

    public boolean isUserReport() {
        return hasRight(user -> user.canAccessReport());
    }

    public boolean isUserReopen() {
        return hasRight(user -> user.canAccessReopen());
    }

    public boolean isUserCashDrawer() {
        return hasRight(user -> user.canAccessCashDrawer());
    }

    public boolean isUserCancelOrder() {
        return hasRight(user -> user.canCashierAccessCancelOrder());
    }

    public boolean isUserTakingOrder() {
        return hasRight(user -> user.canCashierAccessTakeOrder());
    }

    /**
     * Highest discount percentage the login may give.
     */
    public double userAllowableDiscount() {
        User user = getLogin();
        if (user != null)
            return user.getDiscountAllow();
        return (isAdminLevel() || noUserDefined()) ? 100 : 0;
    }

    // ------------------------------------------------------------------ current order

    public Order getCurOrder() {
        return curOrder;
    }

    public void setCurOrder(Order order) {
        curOrder = order;
    }

    /**
     * Drops the current order; with createNew an empty order takes its place.
     */
    public void resetCurOrder(boolean createNew) {
        curOrderDetail = null;
        curOrder = createNew ? new Order() : null;
    }

    public OrderDetail getCurOrderDetail() {
        return curOrderDetail;
    }

    public void setCurOrderDetail(OrderDetail detail) {
        curOrderDetail = detail;
    }

    public int getCurOrderDishCount() {
        return curOrder == null ? 0 : curOrder.getTotalDishCount();
    }

    public boolean isActiveOrder() {
        return activeOrder;
    }

    public void setActiveOrder(boolean active) {
        activeOrder = active;
    }

    /**
     * Whether orders are taken on the quick order screen, where the whole order goes to checkout.
     */
    public boolean isQuickCheckOut() {
        return PrefManager.getShowQuickOrder(this);
    }

    public void acquire() {
        checkoutLock.lock();
    }

    public void release() {
        if (checkoutLock.isHeldByCurrentThread())
            checkoutLock.unlock();
    }

    // ------------------------------------------------------------------ orders

    /**
     * Writes every changed line of the order; with sync the other devices are asked to sync at
     * once. False when a line could not be written.
     */
    public boolean saveOrder(Order order, boolean sync) {
        if (order == null)
            return false;
        try {
            orderDataSource.saveOrder(order);
        } catch (JSONException e) {
            eventError(TAG, "saveOrder has encountered JSONException: " + e.getMessage());
            return false;
        } catch (Exception e) {
            eventError(TAG, "saveOrder has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
        boolean ok = true;
        for (OrderDetail detail : order.getAll(false)) {
            if (detail.getModifiedTime() == -1) {
                ok = false;
                break;
            }
        }
        if (sync)
            TwoWaySync();
        return ok;
    }

    /**
     * Writes one line. With announce, a line that was modified more than a few minutes ago is not
     * announced by the order voice and notification.
     */
    public boolean updateOrder(OrderDetail detail, boolean daemonUpdate, boolean toNotify, boolean announce) {
        if (detail == null)
            return false;
        OrderDetail old = null;
        if (voiceManager != null && detail.getGlobalId() > 0)
            old = orderDataSource.getOrderDetailByGlobalId(detail.getGlobalId());
        boolean ok = orderDataSource.updateDetail(detail, daemonUpdate, toNotify);
        if (ok && voiceManager != null)
            voiceManager.onNotiOrder(detail, old, announce);
        return ok;
    }

    public Order refreshOrder(Order order) {
        return orderDataSource.refreshOrder(order);
    }

    /**
     * True when any saved line of the list was changed elsewhere since it was read.
     */
    public boolean checkOrder(List<OrderDetail> details) {
        if (details == null)
            return false;
        for (OrderDetail detail : details) {
            if (detail.getGlobalId() <= 0)
                continue;
            OrderDetail stored = orderDataSource.getOrderDetailByGlobalId(detail.getGlobalId());
            if (stored != null && (stored.getVerCode() > detail.getVerCode()
                    || stored.getModifiedTime() > detail.getModifiedTime()))
                return true;
        }
        return false;
    }

    /**
     * Starts a new batch time for the dishes added next; with tableInUse the table is also
     * marked as attended.
     */
    public void updateOrderCreateTime(Order order, boolean tableInUse) {
        if (order == null)
            return;
        order.createTimeNext();
        if (tableInUse && noti != null && order.getTable() != null
                && !TextUtils.isEmpty(order.getTable().getTableNo()))
            noti.notifyTableUsage(order, 1);
    }

    public boolean updateOrderLabel(Order order, int label) {
        return updateOrderLabel(order, label, false);
    }

    /**
     * Sets the bookmark label on the order and its lines and saves it; with notify the screens
     * are told to refresh.
     */
    public boolean updateOrderLabel(Order order, int label, boolean notify) {
        if (order == null)
            return false;
        order.setLabel(label);
        for (OrderDetail detail : order.getAll(false)) {
            detail.setLabel(label);
            detail.setDirty(true);
        }
        order.setDirty(true);
        boolean ok = saveOrder(order, false);
        if (ok && notify)
            notifyDishManagerObserver(order);
        return ok;
    }

    public boolean deleteAllOrder() {
        orderDataSource.deleteAllDetail();
        resetCurOrder(false);
        eventInfo(TAG, "All orders have been deleted");
        notifyDishManagerObserver(null);
        return true;
    }

    public List<Order> getListOrder(boolean activeOnly) {
        return orderDataSource.getAllOrder(activeOnly, null);
    }

    public List<Order> getListOrder(boolean activeOnly, String maxRecord) {
        return orderDataSource.getAllOrder(activeOnly, null, maxRecord);
    }

    public List<Order> getListPaidOrder(String where) {
        return orderDataSource.getAllOrder(false, where);
    }

    public List<OrderDetail> getListOrderByDepartment(long department, int status, String orderBy) {
        return orderDataSource.getOrderList(department, status, orderBy);
    }

    public List<OrderDetail> getListOrderByStatusProgress(long department, int status, String orderBy) {
        return orderDataSource.getOrderListByStatusProgress(department, status, orderBy);
    }

    /**
     * Open orders, or those carrying the given bookmark label; 0 gives all of them.
     */
    public List<Order> getOrderByLabel(int label) {
        List<Order> list = getListOrder(true);
        if (label <= 0)
            return list;
        List<Order> result = new ArrayList<Order>();
        for (Order order : list) {
            if (order.getLabel() == label)
                result.add(order);
        }
        return result;
    }

    /**
     * Open orders of the table, compared by its full text (table and note).
     */
    public List<Order> getExistingOrder(String table) {
        List<Order> result = new ArrayList<Order>();
        if (table == null)
            return result;
        for (Order order : getListOrder(true)) {
            if (order.getStatus() <= OrderDetail.STATUS.BILLED && order.getTable() != null
                    && table.compareTo(order.getTable().toString()) == 0)
                result.add(order);
        }
        return result;
    }

    /**
     * Unpaid orders whose table number is the tag.
     */
    public List<Order> getPendingOrder(String tag) {
        List<Order> result = new ArrayList<Order>();
        if (TextUtils.isEmpty(tag))
            return result;
        for (Order order : getListOrder(true)) {
            if (order.getStatus() <= OrderDetail.STATUS.BILLED && order.getTable() != null
                    && (tag.compareTo("" + order.getTable().getTableNo()) == 0
                    || tag.compareTo(order.getTable().toString()) == 0))
                result.add(order);
        }
        return result;
    }

    /**
     * One entry per receipt whose table or order details contain the keyword, newest first.
     */
    public List<UniqueOrder> getListUniqueOrder(String keyword) {
        LinkedHashMap<Long, UniqueOrder> map = new LinkedHashMap<Long, UniqueOrder>();
        if (queryHelper == null)
            return new ArrayList<UniqueOrder>();
        String like = "%" + (keyword == null ? "" : keyword) + "%";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = queryHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT order_no, table_no, label, status, status_progress, others FROM orders"
                    + " WHERE global_id>0 AND (table_no LIKE ? OR others LIKE ?) ORDER BY create_date DESC",
                    new String[]{like, like});
            while (cursor.moveToNext()) {
                long orderNo = cursor.getLong(0);
                if (map.containsKey(orderNo))
                    continue;
                String others = cursor.getString(5);
                if (TextUtils.isEmpty(others))
                    others = "{}";
                try {
                    map.put(orderNo, new UniqueOrder(orderNo, cursor.getString(1), cursor.getInt(2),
                            cursor.getInt(3), cursor.getInt(4), others));
                } catch (JSONException e) {
                    eventWarning(TAG, "getListUniqueOrder skips order " + orderNo + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            eventError(TAG, "getListUniqueOrder has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return new ArrayList<UniqueOrder>(map.values());
    }

    /**
     * Orders not yet backed up to the cloud, counted in items.
     */
    public int getTotalOrderCount() {
        if (cloudManager != null)
            return cloudManager.getTotalOrderCount();
        return orderDataSource.getSendToCloudCount(0);
    }

    // ------------------------------------------------------------------ table status

    public TableStatus getHashTableStatus(String tableNo) {
        if (tableNo == null)
            return null;
        return hashTableStatus.get(tableNo);
    }

    public void setHashTableStatus(TableStatus status) {
        if (status == null || status.getTableInfo() == null || status.getTableInfo().getTableNo() == null)
            return;
        hashTableStatus.put(status.getTableInfo().getTableNo(), status);
    }

    public JSONArray getHashTableStatus() {
        JSONArray array = new JSONArray();
        for (TableStatus status : hashTableStatus.values())
            array.put(status.toJSON());
        return array;
    }

    public void restoreHashTableStatus(JSONArray array) {
        hashTableStatus.clear();
        if (array == null)
            return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null)
                setHashTableStatus(new TableStatus(json));
        }
    }

    // ------------------------------------------------------------------ dishes and categories

    public List<Dish> listDish() {
        synchronized (dishLock) {
            List<Dish> list = dishDataSource.getCacheDish();
            if (list == null) {
                list = dishDataSource.getAllDishes();
                dishDataSource.setCacheDish(list);
            }
            if (list != mapDishSource) {
                HashMap<Long, Dish> map = new HashMap<Long, Dish>();
                for (Dish dish : list)
                    map.put(dish.getId(), dish);
                mapDish = map;
                mapDishSource = list;
            }
            return list;
        }
    }

    public List<Dish> listEnableDish() {
        synchronized (dishLock) {
            List<Dish> list = dishDataSource.getCacheEnableDish();
            if (list == null) {
                list = dishDataSource.getEnableDishes();
                dishDataSource.setCacheEnableDish(list);
            }
            return list;
        }
    }

    public Dish getDish(long id) {
        synchronized (dishLock) {
            listDish();
            return mapDish.get(id);
        }
    }

    public int getDishLastSortOrderNo() {
        return dishDataSource.getMaxOrder();
    }

    /**
     * Saves the dish and its category links. fromSystem marks an internal update (stock alert,
     * sort order, sync) that does not queue a stock level check; fromHost keeps the id given by the
     * controller or the import; notifyClient tells screens and devices the menu has changed.
     */
    public boolean saveDish(Dish dish, boolean fromSystem, boolean fromHost, boolean notifyClient) {
        if (dish == null)
            return false;
        try {
            synchronized (dishLock) {
                dishDataSource.saveDish(dish, fromHost);
                if (dish.getModifiedTime() == -1 || dish.getId() <= 0)
                    return false;
                categoryGroupDataSource.saveCategory(dish);
                cacheCategory = null;
                cacheCategoryAllDishes = null;
            }
            dish.updateUsage();
        } catch (Exception e) {
            eventError(TAG, "saveDish (" + dish.getName() + ") has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
        thumbCache.evictAll();
        if (!fromSystem && dish.getStockAlert() > 0) {
            InventoryTransactionHelper transactions = inventoryDataSource.getTransactionDataSource();
            if (transactions != null)
                transactions.checkSockLevel(dish.getId());
        }
        if (notifyClient)
            notifyClientDishChange();
        return true;
    }

    public void deleteDish(Dish dish) {
        if (dish == null)
            return;
        synchronized (dishLock) {
            dishDataSource.deleteDish(dish);
            categoryGroupDataSource.deleteDish(dish.getId());
            cacheCategory = null;
            cacheCategoryAllDishes = null;
        }
        eventInfo(TAG, "Dish [" + dish.getId() + "," + dish.getName() + "] has been deleted");
        notifyObservers(DishManagerObserver.Update.DISHES, null);
    }

    /**
     * Categories with their enabled dishes.
     */
    public List<CategoryGroup> listCategory() {
        return listCategory(true);
    }

    /**
     * Categories with all their dishes, disabled ones included.
     */
    public List<CategoryGroup> listCategoryAllDishes() {
        return listCategory(false);
    }

    private List<CategoryGroup> listCategory(boolean enabledOnly) {
        synchronized (dishLock) {
            List<Dish> dishes = listDish();
            if (dishes != categorySource) {
                cacheCategory = null;
                cacheCategoryAllDishes = null;
                categorySource = dishes;
            }
            if (enabledOnly) {
                if (cacheCategory == null)
                    cacheCategory = categoryGroupDataSource.getCategory(true);
                return cacheCategory;
            }
            if (cacheCategoryAllDishes == null)
                cacheCategoryAllDishes = categoryGroupDataSource.getCategory(false);
            return cacheCategoryAllDishes;
        }
    }

    public Map<Long, HashSet<Long>> getMapInventoryToDish() {
        return mapInventoryToDish;
    }

    public Map<Long, HashSet<Long>> getMapSetMealToDish() {
        return mapSetMealToDish;
    }

    // ------------------------------------------------------------------ inventory cache

    public void setInventoryCache(HashMap<Long, InventoryTransactionSummary> cache) {
        inventoryCache = cache;
    }

    /**
     * Drops the cached stock summary of one item, or of all items for null.
     */
    public void inventoryClearCache(Inventory inventory) {
        HashMap<Long, InventoryTransactionSummary> cache = inventoryCache;
        if (cache == null)
            return;
        synchronized (cache) {
            if (inventory == null)
                cache.clear();
            else
                cache.remove(inventory.getId());
        }
    }

    public void inventoryClearCache(long inventoryId) {
        HashMap<Long, InventoryTransactionSummary> cache = inventoryCache;
        if (cache == null)
            return;
        synchronized (cache) {
            cache.remove(inventoryId);
        }
    }

    /**
     * After a cloud login the cached stock figures are dropped and the stock level check worker,
     * which needs a logged-in user, is started.
     */
    public void resetInventoryStockItem() {
        inventoryClearCache(null);
        InventoryTransactionHelper transactions = inventoryDataSource.getTransactionDataSource();
        if (transactions != null)
            transactions.startInventoryRunnable();
    }

    // ------------------------------------------------------------------ promotions (category master)

    /**
     * Loads the promotion list from the preferences, ordered by sequence.
     */
    public synchronized void initCategoryMaster() {
        List<CategoryMaster> list = new ArrayList<CategoryMaster>();
        String stored = PrefManager.getCategoryMasterList(this);
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    if (json != null)
                        list.add(new CategoryMaster(json));
                }
            } catch (JSONException e) {
                eventError(TAG, "initCategoryMaster has encountered JSONException: " + e.getMessage());
            }
        }
        Collections.sort(list, new Comparator<CategoryMaster>() {
            @Override
            public int compare(CategoryMaster a, CategoryMaster b) {
                return a.getSequence() < b.getSequence() ? -1 : (a.getSequence() == b.getSequence() ? 0 : 1);
            }
        });
        categoryMasters = list;
    }

    public List<CategoryMaster> getCategoryMaster() {
        return categoryMasters;
    }

    public synchronized boolean saveCategoryMaster(List<CategoryMaster> list) {
        JSONArray array = new JSONArray();
        try {
            if (list != null) {
                for (CategoryMaster master : list)
                    array.put(master.toJSON());
            }
        } catch (JSONException e) {
            eventError(TAG, "saveCategoryMaster has encountered JSONException: " + e.getMessage());
            return false;
        }
        if (!PrefManager.setCategoryMasterList(this, array.toString()))
            return false;
        initCategoryMaster();
        return true;
    }

    public CategoryMaster findCategoryMaster(String name) {
        if (TextUtils.isEmpty(name))
            return null;
        List<CategoryMaster> list = categoryMasters;
        for (CategoryMaster master : list) {
            if (name.compareTo("" + master.getName(true)) == 0)
                return master;
        }
        for (CategoryMaster master : list) {
            if (name.compareTo("" + master.getName(false)) == 0)
                return master;
        }
        return null;
    }

    /**
     * Promotions available now on the given kind of device: 1 quick order, 2 order station,
     * 3 online, 4 board, 5 GPay, 6 kiosk, 7 GrabFood, 8 foodpanda; any other value skips the
     * device check.
     */
    public List<CategoryMaster> getCategoryMasterEnable(int device) {
        long now = System.currentTimeMillis();
        List<CategoryMaster> result = new ArrayList<CategoryMaster>();
        for (CategoryMaster master : categoryMasters) {
            if (isDeviceEnabled(master, device) && checkCategoryMasterEnable(master, now))
                result.add(master);
        }
        return result;
    }

    private static boolean isDeviceEnabled(CategoryMaster master, int device) {
        switch (device) {
            case 1:
                return master.getDeviceQuick() == 1;
            case 2:
                return master.getDeviceOrder() == 1;
            case 3:
                return master.getDeviceOnline() == 1;
            case 4:
                return master.getDeviceBoard() == 1;
            case 5:
                return master.getDeviceGPay() == 1;
            case 6:
                return master.getDeviceKiosk() == 1;
            case 7:
                return master.getDeviceGrabFood() == 1;
            case 8:
                return master.getDeviceFoodPanda() == 1;
            default:
                return true;
        }
    }

    /**
     * DISABLE never passes; ENABLE passes on an enabled weekday; TIMED_MENU also needs the time
     * within the date range (whole days) and the time of day window (seconds since midnight, equal
     * start and end meaning all day, a start after the end running past midnight).
     */
    public boolean checkCategoryMasterEnable(CategoryMaster master, long time) {
        if (master == null || master.getMode() == CategoryMaster.MODE.DISABLE)
            return false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int day;
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                day = master.getDayMon();
                break;
            case Calendar.TUESDAY:
                day = master.getDayTue();
                break;
            case Calendar.WEDNESDAY:
                day = master.getDayWed();
                break;
            case Calendar.THURSDAY:
                day = master.getDayThu();
                break;
            case Calendar.FRIDAY:
                day = master.getDayFri();
                break;
            case Calendar.SATURDAY:
                day = master.getDaySat();
                break;
            default:
                day = master.getDaySun();
                break;
        }
        if (day != 1)
            return false;
        if (master.getMode() != CategoryMaster.MODE.TIMED_MENU)
            return true;

        if (master.getStartDate() > 0 && time < startOfDay(master.getStartDate()))
            return false;
        if (master.getEndDate() > 0 && time >= startOfDay(master.getEndDate()) + 24L * 3600L * 1000L)
            return false;

        long start = master.getStartTime();
        long end = master.getEndTime();
        if (start != end) {
            long sec = cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L + cal.get(Calendar.SECOND);
            if (start < end) {
                if (sec < start || sec >= end)
                    return false;
            } else {
                if (sec < start && sec >= end)
                    return false;
            }
        }
        return true;
    }

    private static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Online item codes of promotion prices mapped to the promotion name. A code is the dish's
     * online index (online dish id times 10 plus the price position), times 100000, plus the
     * promotion discount times 100 and the promotion position, then times 10 plus 9.
     */
    public Map<String, String> loadPriceCategoryMasterMap() {
        Map<String, String> map = new HashMap<String, String>();
        List<CategoryMaster> masters = categoryMasters;
        List<Dish> dishes = listDish();
        for (int p = 0; p < masters.size() && p < 100; p++) {
            CategoryMaster master = masters.get(p);
            if (master.getMode() == CategoryMaster.MODE.DISABLE)
                continue;
            long discount = Math.round(master.getDiscount());
            if (discount < 0 || discount >= 1000)
                discount = 0;
            HashSet<Long> categoryIds = new HashSet<Long>();
            if (master.getlCategory() != null) {
                for (Category category : master.getlCategory())
                    categoryIds.add(category.getId());
            }
            for (Dish dish : dishes) {
                List<Price> prices = dish.getListPrices();
                if (prices == null)
                    continue;
                boolean dishInCategory = false;
                for (Category category : dish.getListCategories()) {
                    if (categoryIds.contains(category.getId())) {
                        dishInCategory = true;
                        break;
                    }
                }
                for (int i = 0; i < prices.size() && i < 10; i++) {
                    Price price = prices.get(i);
                    boolean included = dishInCategory
                            || (master.getlPrice() != null && master.getlPrice().contains(price.getNameId()));
                    if (!included && master.getlItem() != null) {
                        for (UsageDish item : master.getlItem()) {
                            if (item.getDishId() == dish.getId() && item.getPriceNameId() == price.getNameId()) {
                                included = true;
                                break;
                            }
                        }
                    }
                    if (included) {
                        long onlineIndex = dish.getOnlineDishIdPref() * 10 + i;
                        long code = ((onlineIndex * 100000L) + discount * 100L + p) * 10L + 9L;
                        map.put(Long.toString(code), master.getName(true));
                    }
                }
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ customer display

    public boolean resumeCustomerDisplay(Activity activity) {
        if (customerDisplay == null)
            return false;
        try {
            return customerDisplay.resume(activity);
        } catch (Exception e) {
            eventWarning(TAG, "resumeCustomerDisplay has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Rebuilds the customer display from the current setting.
     */
    public void resetCustomerDisplay() {
        if (customerDisplay != null)
            customerDisplay.stop();
        try {
            customerDisplay = new CustomerDisplayTerminal(this, this);
        } catch (Exception e) {
            customerDisplay = null;
            eventError(TAG, "resetCustomerDisplay has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Shows the order (or the order of the payment in progress) on the customer display; null
     * shows the welcome screen.
     */
    public void sendCustomerDisplay(Order order, Payment payment) {
        if (customerDisplay == null)
            return;
        if (order == null && payment != null)
            order = payment.getOrder();
        try {
            customerDisplay.send(order);
        } catch (Exception e) {
            eventWarning(TAG, "sendCustomerDisplay has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    public void sendQueueDisplay(String html) {
        if (customerDisplay != null)
            customerDisplay.queue(html);
    }

    /**
     * After a payment the table remembered as being served is released.
     */
    public void sendPaidNotification() {
        if (noti != null)
            noti.notifyTableUsage(null, 6);
    }

    // ------------------------------------------------------------------ customer specific resources

    public boolean isGion() {
        try {
            if (cloudManager != null) {
                ParseUser user = cloudManager.getCurrentUser();
                return user != null && user.getEmail() != null && user.getEmail().toLowerCase().contains("gion");
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Resources holding the self-order fonts of that customer, when the app ships them.
     */
    public Resources getGionResource() {
        if (!isGion())
            return null;
        try {
            String[] assets = getAssets().list("");
            if (assets != null && Arrays.asList(assets).contains("categoryFont.ttf"))
                return getResources();
        } catch (Exception e) {
        }
        return null;
    }

    // ------------------------------------------------------------------ images

    public Bitmap getImageThumb(Picture picture, boolean useCache) {
        Bitmap bitmap = null;
        if (picture != null)
            bitmap = getImageThumbCache(picture.getThumbnail(this), useCache, false);
        if (bitmap == null && ui != null)
            bitmap = ui.getDefaultIcon(this);
        return bitmap;
    }

    /**
     * The dish picture, or null when there is none or it is a default image.
     */
    public Bitmap getImageThumbIgnoreDefault(Picture picture, boolean useCache) {
        if (picture == null)
            return null;
        Uri uri = picture.getThumbnail(this);
        if (uri == null || isImageDefault(uri, null))
            return null;
        return getImageThumbCache(uri, useCache, false);
    }

    /**
     * Decodes an image file; with scale it is reduced to about the thumbnail size.
     */
    public Bitmap getImageThumbCache(Uri uri, boolean useCache, boolean scale) {
        if (uri == null || uri.getPath() == null)
            return null;
        String key = uri.toString() + (scale ? "#s" : "");
        if (useCache) {
            Bitmap cached = thumbCache.get(key);
            if (cached != null)
                return cached;
        }
        File file = new File(uri.getPath());
        if (!file.exists())
            return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (scale) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                options.inSampleSize = calculateInSampleSize(options, Picture.THUMBSIZE, Picture.THUMBSIZE);
                options.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap != null && useCache)
                thumbCache.put(key, bitmap);
            return bitmap;
        } catch (OutOfMemoryError e) {
            thumbCache.evictAll();
            eventError(TAG, "getImageThumbCache is out of memory for " + uri);
        } catch (Exception e) {
            eventWarning(TAG, "getImageThumbCache has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return null;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
                inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private SharedPreferences getDefaultImagePreferences() {
        return getSharedPreferences("welnetia.default.image", Context.MODE_PRIVATE);
    }

    /**
     * Whether the image file was recorded as a generated default picture (name is only logged).
     */
    public boolean isImageDefault(Uri uri, String name) {
        if (uri == null || TextUtils.isEmpty(uri.getLastPathSegment()))
            return false;
        boolean found = getDefaultImagePreferences().contains(uri.getLastPathSegment());
        if (found && name != null)
            Log.d(TAG, "isImageDefault(" + name + "): " + uri.getLastPathSegment());
        return found;
    }

    public void saveImageDefault(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.getLastPathSegment()))
            return;
        getDefaultImagePreferences().edit().putLong(uri.getLastPathSegment(), System.currentTimeMillis()).commit();
    }

    // ------------------------------------------------------------------ UI helpers

    public static boolean lastClick(Object source) {
        long now = System.currentTimeMillis();
        synchronized (DishManager.class) {
            if (checkDoubleClickInterval > 0 && lastClickTime > 0 && now >= lastClickTime
                    && now - lastClickTime < checkDoubleClickInterval) {
                Log.d(TAG, "Double click ignored: " + (source == null ? "" : source.getClass().getSimpleName()));
                return true;
            }
            lastClickTime = now;
        }
        return false;
    }

    public static void resetLastClick() {
        synchronized (DishManager.class) {
            lastClickTime = 0;
        }
    }

    public static void setCheckDoubleClickInterval(long interval) {
        checkDoubleClickInterval = interval;
    }

    /**
     * Keeps the screen in its current orientation while the activity runs.
     */
    public static void lockScreenOrientation(Activity activity) {
        if (activity != null)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Stronger ciphers for backups would make existing backups unreadable, so the compatible ones
     * stay in use.
     */
    public static boolean getEnhancedSecurity() {
        return false;
    }

    /**
     * Vendor host n (0 plan transfer, 1 e-mail sending, 2 login, 3 mail relay, 4 app update).
     */
    public static String getloginUrl(int n) {
        return getHostSetting(instance, PREF_LOGIN_URL + n, "");
    }

    public static String getT05Server() {
        return getHostSetting(instance, PREF_T05_SERVER, "");
    }

    // ------------------------------------------------------------------ number formatting

    public static void resetNumberFormat() {
        synchronized (DishManager.class) {
            currencyFormat = null;
            currencyFormatSymbol = null;
            specialFormat = null;
            specialFormatSymbol = null;
        }
    }

    private Locale getNumberLocale() {
        try {
            return PrefManager.getNumberFormatLocale(this);
        } catch (Exception e) {
            return Locale.getDefault();
        }
    }

    private int getCurrencyDigits(Locale locale) {
        try {
            if (!TextUtils.isEmpty(locale.getCountry())) {
                int digits = Currency.getInstance(locale).getDefaultFractionDigits();
                if (digits >= 0)
                    return digits;
            }
        } catch (Exception e) {
        }
        return 2;
    }

    private DecimalFormat buildFormat(int minDigits, int maxDigits, boolean withSymbol) {
        Locale locale = getNumberLocale();
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        DecimalFormat df = (nf instanceof DecimalFormat) ? (DecimalFormat) nf
                : new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(locale));
        df.setMinimumFractionDigits(minDigits);
        df.setMaximumFractionDigits(maxDigits);
        df.setRoundingMode(RoundingMode.HALF_UP);
        if (withSymbol) {
            String symbol = PrefManager.getCurrencySymbol(this, "$");
            df.setPositivePrefix(symbol);
            df.setNegativePrefix("-" + symbol);
        }
        return df;
    }

    /**
     * Money format of the number format setting; with symbol the currency symbol goes in front.
     */
    public DecimalFormat getCurrencyFormat(boolean withSymbol) {
        synchronized (DishManager.class) {
            if (withSymbol) {
                if (currencyFormatSymbol == null) {
                    int digits = getCurrencyDigits(getNumberLocale());
                    currencyFormatSymbol = buildFormat(digits, digits, true);
                }
                return (DecimalFormat) currencyFormatSymbol.clone();
            }
            if (currencyFormat == null) {
                int digits = getCurrencyDigits(getNumberLocale());
                currencyFormat = buildFormat(digits, digits, false);
            }
            return (DecimalFormat) currencyFormat.clone();
        }
    }

    private DecimalFormat getSpecialFormat(boolean withSymbol) {
        synchronized (DishManager.class) {
            int digits = getCurrencyDigits(getNumberLocale());
            int max = Math.max(digits, PrefManager.getDecimalPlaces());
            if (withSymbol) {
                if (specialFormatSymbol == null)
                    specialFormatSymbol = buildFormat(digits, max, true);
                return (DecimalFormat) specialFormatSymbol.clone();
            }
            if (specialFormat == null)
                specialFormat = buildFormat(digits, max, false);
            return (DecimalFormat) specialFormat.clone();
        }
    }

    public String formatPrice(Double price, boolean withSymbol) {
        return getCurrencyFormat(withSymbol).format(price == null ? 0d : price);
    }

    /**
     * Like formatPrice, but keeps up to the app's decimal places, for unit costs and prices.
     */
    public String formatPriceSpecial(Double price, boolean withSymbol) {
        return getSpecialFormat(withSymbol).format(price == null ? 0d : price);
    }

    public String formatPriceRounding(int rounding, Double price, boolean withSymbol) {
        return formatPrice(getPriceRoundingValue(rounding, price == null ? 0d : price), withSymbol);
    }

    /**
     * The total rounded for cash: 0 none, 1 nearest 0.05, 2 down to 0.05, 3 nearest 0.10.
     */
    public double getPriceRoundingValue(int rounding, double total) {
        BigDecimal value = BigDecimal.valueOf(getPriceFormatted(null, total));
        BigDecimal step;
        RoundingMode mode;
        switch (rounding) {
            case 0:
                return value.doubleValue();
            case 2:
                step = new BigDecimal("0.05");
                mode = RoundingMode.DOWN;
                break;
            case 3:
                step = new BigDecimal("0.10");
                mode = RoundingMode.HALF_UP;
                break;
            default:
                step = new BigDecimal("0.05");
                mode = RoundingMode.HALF_UP;
                break;
        }
        BigDecimal units = value.divide(step, 0, mode);
        return units.multiply(step).doubleValue();
    }

    /**
     * The value cut to the decimals of the format, as it would be shown.
     */
    public double getPriceFormatted(DecimalFormat format, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return 0;
        if (format == null)
            format = getCurrencyFormat(false);
        RoundingMode mode = format.getRoundingMode() == null ? RoundingMode.HALF_UP : format.getRoundingMode();
        return BigDecimal.valueOf(value).setScale(format.getMaximumFractionDigits(), mode).doubleValue();
    }

    public Double getPriceFormatted(double value) {
        return getPriceFormatted(getCurrencyFormat(false), value);
    }

    public int comparePriceFormatted(DecimalFormat format, Double a, Double b) {
        double va = getPriceFormatted(format, a == null ? 0d : a);
        double vb = getPriceFormatted(format, b == null ? 0d : b);
        return Double.compare(va, vb);
    }

    public String formatPercent(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(getNumberLocale());
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(2);
        return nf.format(value) + "%";
    }

    /**
     * The sign of the rate before discount only selects where it applies, so the size is shown.
     */
    public String formatTaxBeforeDiscountPercent(double value) {
        return formatPercent(Math.abs(value));
    }

    public String formatCurrencySymbol(String defValue) {
        return PrefManager.getCurrencySymbol(this, defValue);
    }

    public boolean formatDecimalSymbolIsDot() {
        return DecimalFormatSymbols.getInstance(getNumberLocale()).getDecimalSeparator() == '.';
    }

    private char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance(getNumberLocale()).getDecimalSeparator();
    }

    /**
     * A plain number for editing, without grouping or trailing zeros, e.g. "12.5".
     */
    public String doubleToString(double value) {
        String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        char separator = getDecimalSeparator();
        if (separator != '.')
            text = text.replace('.', separator);
        return text;
    }

    /**
     * Reads a number typed with either '.' or the locale's decimal separator; an empty field reads
     * as 0, other text that is not a number throws NumberFormatException for the caller to report.
     */
    public double parseDouble(String text) {
        return text != null && text.trim().isEmpty() ? 0 : parseDoubleException(text);
    }

    public double parseDoubleException(String text) throws NumberFormatException {
        if (text == null)
            throw new NumberFormatException("null");
        String s = text.trim().replace(" ", "").replace("\u00a0", "");
        char separator = getDecimalSeparator();
        if (separator != '.' && s.indexOf(separator) >= 0)
            s = s.replace(".", "").replace(separator, '.');
        return Double.parseDouble(s);
    }

    public static double roundQty(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        return BigDecimal.valueOf(value).setScale(Math.max(digits, 0), RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatQty(double qty, int decimals) {
        Locale locale = Locale.getDefault();
        DishManager dm = instance;
        if (dm != null)
            locale = dm.getNumberLocale();
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setMinimumFractionDigits(0);
        // 0 (the callers' base quantities) shows the inventory's decimal places
        nf.setMaximumFractionDigits(decimals > 0 ? decimals : PrefManager.getInventoryDecimalPlaces());
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(qty);
    }

    /**
     * The number of a "[key:value]" tag in the dish or price name, e.g. "[MT:50]" gives 50; null
     * when there is no such tag.
     */
    public static Double extractPercentage(String dishName, String priceName, String key) {
        String text = (dishName == null ? "" : dishName) + " " + (priceName == null ? "" : priceName);
        String marker = "[" + key + ":";
        int start = text.indexOf(marker);
        if (start < 0)
            return null;
        int end = text.indexOf(']', start);
        if (end < 0)
            return null;
        String value = text.substring(start + marker.length(), end).replace("%", "").trim();
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            eventWarning(TAG, "extractPercentage (" + key + ") is not a number: " + value);
            return null;
        }
    }
}
