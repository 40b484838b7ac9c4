/*
 * Shows pending order groups for the chosen department and progress step in a two-way scrolling
 * grid, with a strip of group buttons along the bottom and a popup that lists one group's items.
 * Each reload runs through update or orderUpdate, then UpdateAsyncTask, which loads groups through
 * the DishManager and hands them to the adapter; refreshView then sizes the grid cells from the
 * measured layout. Reload requests share one atomic counter, so requests that arrive during a load
 * collapse into at most one follow-up load. onResume applies the saved sort, which sets mode and
 * the sort order before any useful load. Staff advance groups by tapping, by keys mapped through
 * KDSKeyManager, or by swiping the strip. An optional queue display and the hold/fire online
 * handler are started and stopped with the activity lifecycle.
 */
package com.ALBENEX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.ALBENEX.adapter.KDSProgressItemAdapter;
import com.ALBENEX.adapter.KDSProgressItemNewPendingListdataAdapter;
import com.ALBENEX.adapter.KDSProgressItemTableAdapter;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.ALBENEX.utils.KDSPendingUiDataSource;
import com.peldetia.android.R;
import com.peldetia.android.cafe.AbstractUpdateNetwork;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.hardware.QueueDisplayTerminal;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.kds_progress_station_order.OnlineOrder;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * Extends AbstractUpdateNetwork, whose checkNetwork and updateNetwork are called on resume and
 * after each load, and whose orderUpdate hook is overridden below to queue reloads. It implements
 * OnTouchListener so the bottom table strip can pass its touches to the swipe detector.
 */
public class KDSDepartment extends AbstractUpdateNetwork implements View.OnTouchListener {
    final static String TAG = "KDSDepartment";
    /**
     * Minimum gap in ms between lastUpdateTime and an item's modified time before a reload counts
     * the item as new and plays the notification sound.
     */
    final static long CHECK_BEEP_TIME = 1000; //1seconds
    OrderProgressStation.Mode mode;
    /**
     * Static and shared by every instance, filled by initDepartment. lName starts with the
     * custom-department label, so lName index i+1 matches lDepartment index i;
     * getSelectedDepartment relies on that one-place offset.
     */
    public static List<Name> lDepartment;
    public static List<String> lName;
    KDSProgressItemAdapter adapter;
    OnSwipeListener onSwipeListener;
    KDSProgressItemNewPendingListdataAdapter listdataAdapter;
    RelativeLayout rrMainLayout, llRightLyaout;
    View layoutProgress;
    boolean isStatusProgress;

    /**
     * Set in onCreate when the customer display terminal setting, lower-cased, starts with
     * "second". While true, queue HTML goes to the manager instead of the local WebView, and
     * onResume resumes the customer display.
     */
    public static boolean secondDisplay = false;

    GridView gridViewTable;
    LinearLayout linearLayout_gridtable;
    KDSProgressItemTableAdapter progressItemTableAdapter;
    /**
     * Index of the first group shown in the bottom strip. It is static, reset to zero in onCreate
     * and moved by one per scroll click. Multiplied by the quick-button width, it gives the table
     * strip's horizontal scroll offset.
     */
    public static int positionByOverlay;
    public static DisplayMetrics metrics;
    /**
     * numCols is set to 1 in onCreate and passed to the adapter when it is built.
     */
    int count, numCols, numericCode;
    TwoWayGridView gridViewpending;
    /**
     * Position of the group whose popup is open. After a refresh, setRelativeOverlay compares it
     * with the block list size to either refill the popup or close it.
     */
    int popupposition;
    View popupView;
    PopupWindow popupWindow;
    String sorting, number;
    RelativeLayout llLeftGridlayout, relativeoverlay, relativebottomTableGrid;
    Dialog secondarydialog;
    /**
     * Decides whether the deferred layout pass attaches the adapter to the pending grid again.
     * onCreate sets it to true; isRefreshKDS(boolean) changes it.
     */
    boolean isRefreshKDS;
    int pressed_key_number;
    boolean isPressed_0;

    /**
     * Non-null only while a queue display is in use, either set at creation for a second screen or
     * set by onClickSwitchDisplay. queue builds and pushes HTML only while it is set.
     */
    public static List<Name> queueDepartmentFilter;

    /**
     * Field initializers run before this body, so these assignments are the starting state. The
     * reload counter gets a fresh AtomicInteger at zero, and the progress dialog is allowed to
     * show once.
     */
    public KDSDepartment() {
        pbBusy = null;
        showLoginDialog = false;
        lastPauseTime = 0;
        queueDisplay = null;
        setting = null;
        secondarydialog = null;
        queueDisplayView = null;
        gridViewpending = null;
        isShowProgressDialog = true;
        queueDisplayLayout = null;
        mainLayout = null;
        lastUpdateTime = 0;
        online = null;
        mAtomicIntger = new AtomicInteger(0);
        setup_height = 0;
        number = "";
        pressed_key_number = 0;
        isRefreshKDS = false;
        isPressed_0 = false;
        orderprogress = null;
    }

    /**
     * Setter for the flag that lets the next layout pass attach the adapter to the pending grid
     * again.
     */
    public void isRefreshKDS(boolean refreshed) {
        isRefreshKDS = refreshed;
    }

    /**
     * Returns the departments that the queue display should cover. If a custom department list is
     * saved, each stored id is looked up in order, one entry per id. Otherwise every department
     * the manager knows is copied into a new list.
     */
    public static List<Name> listDepartment(Context context, DishManager manager) {
        DepartmentName departmentName = manager.departmentName;
        List<Name> filter = new ArrayList<>();
        List<Long> lFilter = PrefManager.getCustomDepartmentView(context);
        if (lFilter != null) {
            for (long id : lFilter) {
                Name name = departmentName.findName(id);
                filter.add(name);
            }
        } else {
            for (Name name : manager.departmentName.get()) {
                filter.add(name);
            }
        }
        return filter;
    }

    /**
     * Linear membership test of department_id in the saved id list. A null list gives false.
     */
    public static boolean isChecked(List<Long> filter, long department_id) {
        if (filter != null) {
            for (long x : filter) {
                if (x == department_id) {
                    return true;
                }
            }
        }
        return false;
    }


    OnlineOrder online;
       /**
        * Picks one of five platform colours from x mod 5; for example index 7 gives 2 and
        * holo_purple. A negative x gives a negative remainder in Java, which falls to the default
        * holo_blue_dark.
        */
       static int getColorResourceDynamic(int x) {
        switch (x % 5) {
            case 0:
                return android.R.color.holo_green_light;
            case 1:
                return android.R.color.holo_orange_light;
            case 2:
                return android.R.color.holo_purple;
            case 3:
                return android.R.color.holo_red_light;
            default:
                return android.R.color.holo_blue_dark;
        }
    }

    DishManager manager = null;
    ProgressBar pbBusy = null;
    OrderProgressStation orderprogress;
    boolean showLoginDialog = false;
    long lastPauseTime = 0;
    /**
     * Baseline time for the new-item sound. It is set to now when a busy reload starts, and moved
     * forward to the modified time of the item that triggered a beep.
     */
    long lastUpdateTime;
    QueueDisplayTerminal queueDisplay = null;
    HoldFireDialog setting;
    WebView queueDisplayView;
    ProgressDialog progressDialog;
    /**
     * Starts true. showProgressDialog clears it after the first display, so the loading dialog
     * appears at most once per activity instance.
     */
    private boolean isShowProgressDialog;
    View queueDisplayLayout = null;
    View mainLayout = null;
    /**
     * Counts reload requests. A request that finds it non-zero only adds one and returns. The
     * running task subtracts what it saw and reloads again if anything is left.
     */
    AtomicInteger mAtomicIntger = new AtomicInteger(0);
    /**
     * Delay in ms before a follow-up reload or an observer-triggered reload starts.
     */
    private final int UPDATE_DELAY = 500; //ms
    LinearLayout ll_setup_online;
    /**
     * Height of the online setup bar, measured on layout and subtracted from the main height
     * before row heights are split. It stays zero while there is no bar.
     */
    int setup_height = 0;
    AlertDialog alertDialogGridTable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be applied before setContentView inflates the views, or the dark style
        // would not reach them.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        setContentView(R.layout.activity_kdsdepartment);
        DishManager.lockScreenOrientation(this);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manager = DishManager.getInstance();
        orderprogress = OrderProgressStation.getInstance();

        showLoginDialog = false;

        llLeftGridlayout = (RelativeLayout) findViewById(R.id.browse_dep_llleftgridbtn);
        positionByOverlay = 0;
        llRightLyaout = (RelativeLayout) findViewById(R.id.llrightscroll);
        // Without the manager singleton, setup stops here. onResume then sees the null manager,
        // shows the restart message and finishes.
        if (manager == null) {
            return;
        }
        initProgressDialog();
        isRefreshKDS = true;
        String cds = PrefManager.getCustomerDisplayTerminal(this).toLowerCase();
        secondDisplay = cds.startsWith("second");

        pbBusy = (ProgressBar) findViewById(R.id.progressBarDepartment);

        // The queue display terminal is created only when the queue display setting is not empty.
        // On a second screen the department filter is built at once, because there is no toggle
        // there to build it later.
        if (!TextUtils.isEmpty(PrefManager.getQueueDisplay(this))) {
            queueDisplay = new QueueDisplayTerminal(this, manager);
            if (secondDisplay)
                queueDepartmentFilter = listDepartment(getApplicationContext(), manager);
        }

        llmain = (LinearLayout) findViewById(R.id.ll_main);
        btnSetting = (ImageButton) findViewById(R.id.browse_dep_btn_setting);
        initDepartment();
        numCols = 1;
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        gridViewpending = (TwoWayGridView) findViewById(R.id.gridViewpending);
        gridViewTable = (GridView) findViewById(R.id.browse_dep_gridview_table);
        relativeoverlay = (RelativeLayout) findViewById(R.id.ll_overlay);
        linearLayout_gridtable = (LinearLayout) findViewById(R.id.ll_gridtable);

        // The secondary-progress setting decides whether the adapter starts from orders listed by
        // status progress or by department. UpdateAsyncTask makes the same choice on every reload.
        isStatusProgress = PrefManager.getSecondaryProgress(this);

        if (isStatusProgress) {
            adapter = new KDSProgressItemAdapter(getApplicationContext(),
                    manager.getListOrderByStatusProgress(0, -1, null),
                    mode, numCols, KDSProgressItemAdapter.SECONDARY_PROGRESS, this);
        } else {
            adapter = new KDSProgressItemAdapter(getApplicationContext(),
                    manager.getListOrderByDepartment(0, -1, null),
                    mode, numCols, KDSProgressItemAdapter.PRIMARY_PROGRESS, this);
        }

        // Hands this screen's adapter to the shared OrderProgressStation, so its click handlers
        // (onClickNext, onClickItem, onClickItemMore) act on this screen's data.
        orderprogress.setUpData(this, manager,
                OrderProgressStation.ADAPTER_TYPE.KDS,
                adapter, null);

        // First reload. mode is assigned only by the onClickSort methods, which onResume reaches
        // through initSorting, so this load runs before any sort is chosen.
        update(true);

        String cloudExe = PrefManager.getSMSMobileNumber(getContext());
        // Hold/fire handling is set up when hold fire is enabled in the settings, or when the SMS
        // mobile number setting contains either of two fixed markers.
        if (PrefManager.getHoldFire(this) > 0 || (!TextUtils.isEmpty(cloudExe) && (cloudExe.contains("botty") || cloudExe.contains("welnetia")))) {
            setting = new HoldFireDialog (getActivity (), getApplicationContext (), hasAdminPermission (false));

            // When the hold/fire status is zero or below, a user without progress-setting rights
            // only gets a message. In every other case the online handler is created and checked.
            if (setting.status <= 0 && !hasAdminPermission(false)) {
                showMessage(getString(R.string.msg_hold_fire_disabled));
            }
            else {
                setupOnline();
            }
        }
        // Connects the swipe detector to the table strip. This must follow the findViewById for
        // gridViewTable above.
        scrollSwiping();
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the loading dialog once, and never while the activity is finishing.
     */
    private void showProgressDialog() {
        if (isShowProgressDialog && !isFinishing()) {
            progressDialog.show();
            isShowProgressDialog = false;
        }

    }

    /**
     * Closes the dialog two seconds later through a Handler on the current thread's looper, so the
     * loading dialog stays up for a short time after the layout pass. The null and isShowing
     * checks make a repeat call harmless.
     */
    private void hideProgressDilaog() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (PrefManager.isDebug()) {
            showToast("Key Down : type(" + event.getDevice().getKeyboardType() + "), keycode (" + keyCode + ")");
        }

        // On a numeric keypad the D-pad moves the bottom strip: up or left pages back, down or
        // right pages forward. Other keys on that keypad fall through to the back-key check.
        if (event.getDevice().getKeyboardType() == KeyCharacterMap.NUMERIC) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    onClickLeftGridScroll(null);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    onClickRightGridScroll(null);
                    return true;
            }
        }
        // Back is handled here and reported as consumed. Every other key returns false, so the
        // system and dispatchKeyEvent's shortcut handling still see it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * A left swipe pages forward and a right swipe pages back, the same as dragging the strip. Any
     * other direction goes to the base listener.
     */
    public void scrollSwiping() {
        onSwipeListener = new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction) {
                if (direction == Direction.left) {
                    onClickRightGridScroll(null);
                    return true;
                } else if (direction == Direction.right) {
                    onClickLeftGridScroll(null);
                    return true;
                }
                return super.onSwipe(direction);
            }
        };
        detectorCompat = new GestureDetectorCompat(getActivity(), onSwipeListener);
        gridViewTable.setOnTouchListener(this);
    }

    GestureDetectorCompat detectorCompat;
    float initialX, initialY;

    /**
     * Touches on the table strip go only to the swipe detector, and its result decides whether the
     * grid sees them as consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detectorCompat.onTouchEvent(event);
    }

    /**
     * Every touch in the activity is also fed to the detector before normal dispatch. Returning
     * super's result leaves the views' own handling unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        detectorCompat.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void onClickKDSSetting(View view) {
        startActivity(new Intent(this, KDSDeviceUserInterfaceSetting.class));
    }

    /**
     * Both forced and unforced refreshes rebuild the same layout through newlayout.
     */
    void refreshView(boolean forceUpdate) {
        newlayout();
    }

    /**
     * Lays out the pending grid and the bottom strip. Sizes depend on measured views, so the
     * actual sizing runs in one-shot global layout listeners that remove themselves on first call
     * and read real widths and heights.
     */
    private void newlayout() {
        relativebottomTableGrid = (RelativeLayout) findViewById(R.id.relative_table_bottom_grid);
        relativebottomTableGrid.setVisibility(VISIBLE);
        relativebottomTableGrid.requestFocus();
        layoutProgress = findViewById(R.id.layoutOnline);
        gridViewpending.setVisibility(VISIBLE);
        adapter.setNewPending(true);
        adapter.setGridView(gridViewpending);

        int column= PrefManagerSO.getNoItemKDSColumnProgressStation(KDSDepartment.this);
        int row= PrefManagerSO.getNoItemKDSRowProgressStation(KDSDepartment.this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final ViewGroup.LayoutParams layoutParams = gridViewpending.getLayoutParams();
        // The KDS alignment setting picks horizontal scrolling for both orientations when true and
        // vertical scrolling otherwise.
        if (PrefManager.getKDSAlignmentPosition(getApplicationContext())) {
            gridViewpending.setScrollDirectionLandscape(TwoWayGridView.SCROLL_HORIZONTAL);
            gridViewpending.setScrollDirectionPortrait(TwoWayGridView.SCROLL_HORIZONTAL);
        } else {
            gridViewpending.setScrollDirectionLandscape(TwoWayGridView.SCROLL_VERTICAL);
            gridViewpending.setScrollDirectionPortrait(TwoWayGridView.SCROLL_VERTICAL);
        }
        // Once the setup bar has a height, rows are sized from the space left under it. For
        // example, a main height of 900 with a 100 px bar and 2 rows gives 400 px rows, and a
        // width of 1200 with 4 columns gives 300 px columns.
        if (ll_setup_online != null) {
            ViewTreeObserver vto = ll_setup_online.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ll_setup_online.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        setup_height = ll_setup_online.getHeight();
                        int llHeight = llmain.getHeight() - setup_height;
                        gridViewpending.setColumnWidth(llmain.getWidth() / column);
                        gridViewpending.setRowHeight(llHeight / row);
                        gridViewpending.setLayoutParams(layoutParams);
                    }
                });
            }
        }
        // With no groups loaded yet, the block list is cleared, the strip counters are reset
        // through set and a busy reload is requested. The layout pass waits for a later refresh
        // that has data.
        if ((adapter.lGroupOrderDetail == null)) {
            KDSPendingUiDataSource.instance().blockList.clear();
            set();
            update(true);

        } else {
            // With data present, the one-time loading dialog shows while the next layout is
            // awaited, and hideProgressDilaog closes it after the layout work.
            showProgressDialog();
            ViewTreeObserver vto = llmain.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        llmain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Without a setup bar, the grid uses the full main height, so 800 px and 2
                        // rows give 400 px rows.
                        if (ll_setup_online == null) {
                            int h = llmain.getHeight();
                            gridViewpending.setColumnWidth(llmain.getWidth() / column);
                            gridViewpending.setRowHeight(h / row);
                            gridViewpending.setLayoutParams(layoutParams);
                        }
                        isStatusProgress = PrefManager.getSecondaryProgress(getApplicationContext());
                        int h = llmain.getHeight();
                        int w = llmain.getWidth();
                        int llHeight = llmain.getHeight() - setup_height;
                        // Item size handed to the adapter uses the same split. With 1200x900, a
                        // 100 px bar, 4 columns and 2 rows, items are 300x400.
                        adapter.setheight(llHeight / row);    //set height item
                        adapter.setWidth(w / column);
                        // Gives the shared block data source the usable height and the current
                        // groups. The strip counters and popup lookups read from this source
                        // afterwards.
                        KDSPendingUiDataSource.instance().setResource(getApplicationContext(), llHeight, adapter.lGroupOrderDetail);
                        if (isRefreshKDS == true)
                            gridViewpending.setAdapter(adapter);
                        progressItemTableAdapter = new KDSProgressItemTableAdapter(getApplicationContext());
                        progressItemTableAdapter.update(mode);
                        progressItemTableAdapter.setGridView(gridViewTable);
                        // The table strip is one quick-button high. The new adapter receives the
                        // current mode before it is attached.
                        final ViewGroup.LayoutParams layoutParams = gridViewTable.getLayoutParams();
                        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.quickButton_width);
                        gridViewTable.setLayoutParams(layoutParams);
                        // Restores the strip's scroll to the current page: 2 pages with 100 px
                        // buttons scroll it by 200 px.
                        gridViewTable.setScrollX(getResources().getDimensionPixelSize(R.dimen.quickButton_width) * (positionByOverlay));
                        gridViewTable.setAdapter(progressItemTableAdapter);

                        setRelativeOverlay();
                        hideProgressDilaog();
                    }
                });
            }
        }
    }

    /**
     * Enables or disables only the direct children of the layout, which are the arrow controls and
     * their count.
     */
    void setEnable(RelativeLayout relativeLayout, boolean allow) {
        for (int i = 0; i < relativeLayout.getChildCount(); i++) {
            relativeLayout.getChildAt(i).setEnabled(allow);
        }
    }

    /**
     * Places the overlay that covers the part of the strip past the visible buttons, and refreshes
     * the left and right page counters. Both arrows are enabled first, and a side is disabled
     * again when its counter reads "0".
     */
    private void set() {
        setEnable(llLeftGridlayout, true);
        setEnable(llRightLyaout, true);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_gridtable);
        final ViewGroup.LayoutParams layoutParams = relativeoverlay.getLayoutParams();
        int showProgress = KDSPendingUiDataSource.instance().showCount();
        // With 100 px buttons, a showCount of 3 and a 1000 px strip, the overlay is 700 px wide
        // and starts at x = 400.
        layoutParams.width = linearLayout.getWidth() - (getResources().getDimensionPixelSize(R.dimen.quickButton_width) * showProgress);
        relativeoverlay.setX((showProgress + 1) * (getResources().getDimensionPixelSize(R.dimen.quickButton_width)));
        relativeoverlay.setLayoutParams(layoutParams);
        TextView tv_leftScroll = (TextView) findViewById(R.id.tv_left_grid_count);
        TextView tv_rightScroll = (TextView) findViewById(R.id.tv_right_grid_count);
        // The right counter holds the groups beyond the visible window: 10 groups, position 2 and
        // 3 visible give max(0, 10 - 5) = 5. With fewer groups than the visible count, it shows
        // the position instead. The left counter is always the position.
        if (KDSPendingUiDataSource.instance().blockList.size() >= showProgress)
            tv_rightScroll.setText(String.valueOf(Math.max(0, KDSPendingUiDataSource.instance().blockList.size() - (positionByOverlay + showProgress))));
        else
            tv_rightScroll.setText(String.valueOf(positionByOverlay));

        tv_leftScroll.setText(String.valueOf(positionByOverlay));

        if (tv_rightScroll.getText().toString().equals("0"))
            setEnable(llRightLyaout, false);
        if (tv_leftScroll.getText().toString().equals("0"))
            setEnable(llLeftGridlayout, false);

        // Reached when there is no data, so any open group popup is closed.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Same overlay and counter work as set, used after data is loaded or the strip is scrolled. It
     * also invalidates the grid adapter and brings an open popup in line with the new data.
     */
    private void setRelativeOverlay() {
        setEnable(llLeftGridlayout, true);
        setEnable(llRightLyaout, true);
        final ViewGroup.LayoutParams layoutParams = relativeoverlay.getLayoutParams();
        int showProgress = KDSPendingUiDataSource.instance().showCount();
        layoutParams.width = linearLayout_gridtable.getWidth() - (getResources().getDimensionPixelSize(R.dimen.quickButton_width) * showProgress);
        relativeoverlay.setX((showProgress + 1) * (getResources().getDimensionPixelSize(R.dimen.quickButton_width)));
        relativeoverlay.setLayoutParams(layoutParams);
        TextView tv_leftScroll = (TextView) findViewById(R.id.tv_left_grid_count);
        TextView tv_rightScroll = (TextView) findViewById(R.id.tv_right_grid_count);
        if (KDSPendingUiDataSource.instance().blockList.size() >= showProgress)
            tv_rightScroll.setText(String.valueOf(Math.max(0, KDSPendingUiDataSource.instance().blockList.size() - (positionByOverlay + showProgress))));
        else
            tv_rightScroll.setText(String.valueOf(positionByOverlay));

        tv_leftScroll.setText(String.valueOf(positionByOverlay));

        if (tv_rightScroll.getText().toString().equals("0"))
            setEnable(llRightLyaout, false);
        if (tv_leftScroll.getText().toString().equals("0"))
            setEnable(llLeftGridlayout, false);
        adapter.notifyDataSetInvalidated();
        //也有可能在刷新时订单就完成了. 所以要加上是否出于选择状态的判断.
        if (listView_popupwindow != null) {
            if (popupposition < KDSPendingUiDataSource.instance().blockList.size()) {
                listdataAdapter.notifyDataSetInvalidated();
                GroupOrderDetail groupOrderDetail = KDSPendingUiDataSource.instance().orderDetailAt(popupposition);
                updatePopupData(groupOrderDetail, groupOrderDetail.lOrderDetail, popupWindow.getContentView());
            } else {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        }

    }

    /**
     * After the strip is laid out, a warning is shown when the visible buttons need more width
     * than the strip has. For example, 8 buttons of 150 px do not fit in 1000 px. The warning is
     * skipped if the user chose to ignore it forever, and an open warning is closed once the
     * buttons fit.
     */
    private void checkWarningDialog() {
        linearLayout_gridtable = (LinearLayout) findViewById(R.id.ll_gridtable);
        ViewTreeObserver vto = linearLayout_gridtable.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linearLayout_gridtable.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int linearLayoutWidth = linearLayout_gridtable.getWidth();
                    int showProfress = KDSPendingUiDataSource.instance().showCount();
                    int w = getResources().getDimensionPixelSize(R.dimen.quickButton_width) * showProfress;
                    if (w > linearLayoutWidth) {
                        if (PrefManager.getKDSWarningStatus(getActivity()) == false)
                            showDialogWarning();
                    } else {
                        //hide dialog khi đã set size phù hợp
                        if (alertDialogGridTable != null && alertDialogGridTable.isShowing())
                            alertDialogGridTable.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Non-cancelable warning that quotes the configured columns and rows. Ignore forever stores a
     * flag that checkWarningDialog reads; Settings opens the interface settings screen.
     */
    private void showDialogWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(KDSDepartment.this);

        builder.setTitle((R.string.title_display_warning));
        int columns = PrefManagerSO.getNoItemKDSColumnProgressStation(KDSDepartment.this);
        int rows = PrefManagerSO.getNoItemKDSRowProgressStation(KDSDepartment.this);
        builder.setMessage(getString(R.string.msg_display_warning, columns, rows));
        builder.setNeutralButton(R.string.button_ignore_forever, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefManager.setKDSWarningStatus(getApplicationContext(), true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.button_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(KDSDepartment.this, KDSDeviceUserInterfaceSetting.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        alertDialogGridTable = builder.create();
        alertDialogGridTable.show();
    }

    /**
     * Pages back one group only while the left counter is not "0", so the position never drops
     * below zero through this path. It then scrolls both the strip and the pending grid and
     * recomputes the counters.
     */
    public void onClickLeftGridScroll(View view) {
        TextView number = (TextView) findViewById(R.id.tv_left_grid_count);
        if (!number.getText().toString().equals("0")) {
            positionByOverlay--;
            int i = getResources().getDimensionPixelSize(R.dimen.quickButton_width) * positionByOverlay;
            gridViewTable.setScrollX(i);
            gridViewpending.smoothScrollToPosition(positionByOverlay);
            setRelativeOverlay();
        }
    }

    /**
     * Pages forward one group while the right counter is not "0". With 100 px buttons, moving to
     * position 3 scrolls the strip to 300 px and the pending grid to item 3.
     */
    public void onClickRightGridScroll(View view) {
        TextView number = (TextView) findViewById(R.id.tv_right_grid_count);
        if (!number.getText().toString().equals("0")) {
            positionByOverlay++;
            setEnable(llRightLyaout, true);
            setEnable(llLeftGridlayout, true);
            int i = getResources().getDimensionPixelSize(R.dimen.quickButton_width) * positionByOverlay;
            gridViewTable.setScrollX(i);
            gridViewpending.smoothScrollToPosition(positionByOverlay);
            setRelativeOverlay();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        DishManager.logEvent("KDSDepartment");

        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * When the check is for the context menu, admins pass. In every case, users with
     * progress-setting rights pass. Everyone else fails.
     */
    private boolean hasAdminPermission(boolean used_for_ContexMenu) {
        if (used_for_ContexMenu && manager.isUserAdmin()) {
            return true;
        }
        if (manager.isUserProgressSetting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing or destroyed manager cannot serve any data, so the screen asks for a restart
        // and closes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Applies the saved sort and rebuilds the layout before the login check below.
        setUpdatedData();

        DishManager.eventActivity(getLocalClassName());

        if (queueDisplay != null)
            queueDisplay.reset();
        if (secondDisplay) {
            manager.resumeCustomerDisplay(this);
        }
        update(true);

        // Logs the user out when auto-clear is on, the screen went off after the last pause and
        // more than 3 s passed since that pause. For example: paused at t, screen off at t+1 s,
        // resumed at t+5 s.
        if (lastPauseTime != 0) {
            if (PrefManager.getAutoClearPassword(this) &&
                    UserLogin.screenOffTimeStamp > lastPauseTime &&
                    System.currentTimeMillis() - lastPauseTime > 3000) {
                manager.userLogin.setLoginLevel(null, UserLogin.Level.NONE);
            }
        }
        // When the password dialog is shown, loading waits for its success callback; failure
        // closes the screen. The flag stops a second dialog on a later resume. When no dialog is
        // needed, loading runs directly and the network check follows.
        if (!showLoginDialog && manager.getUI().createPasswordDialog(
                this, true, UserLogin.Level.NORMAL_PROGRESS,
                new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        showLoginDialog = false;
                        loading();
                    }

                    @Override
                    public void notifyFailure() {
                        finish();
                    }
                })) {
            showLoginDialog = true;
            return;
        }

        loading();

        AbstractUpdateNetwork.checkNetwork(this);
    }

    /**
     * Stops if the device lock dialog is shown. Otherwise it refreshes the login and starts the
     * online handler when hold/fire status is positive. online is created only after setting, so
     * setting is non-null here.
     */
    void loading() {
        if (AlertUtils.showDeviceLockDialog(this, true)) {
            return;
        }
        refreshLogin();
        if (online != null && setting.status > 0)
            online.start();
    }

    /**
     * Records the pause time for the auto-logout check in onResume, and stops online polling while
     * the screen is hidden.
     */
    @Override
    protected void onPause() {
        lastPauseTime = System.currentTimeMillis();

        if (online != null)
            online.stop();

        super.onPause();
    }

    /**
     * The queue display terminal is stopped here and reset in onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (queueDisplay != null) {
            queueDisplay.stop();
        }

        AnalyticsManager.reportActivityStop(this);
    }

    private void initSorting() {
        loadWithPref(PrefManager.getDepartmentMode(this));
    }

    /**
     * Converts the stored 1-based progress station position to a 0-based index; a stored 3 gives
     * 2, and a stored 0 gives -1.
     */
    public int getSelectedProgress() {
        return PrefManager.getKDSProgressStationPosition(getApplicationContext()) - 1;
    }

    /**
     * Reads the setting again each call, so the list adapter sees the current primary or secondary
     * choice.
     */
    public int getStatusProgress() {
        isStatusProgress = PrefManager.getSecondaryProgress(this);
        return isStatusProgress ? KDSProgressItemAdapter.SECONDARY_PROGRESS : KDSProgressItemAdapter.PRIMARY_PROGRESS;
    }

    /**
     * Rebuilds the static department lists from the manager, with the custom-department label at
     * index 0 of lName.
     */
    private void initDepartment() {
        lDepartment = manager.departmentName.get();
        lName = new ArrayList<>();
        lName.add(getString(R.string.spinner_custom_department));
        for (Name name : lDepartment) {
            lName.add(name.getName());
        }
    }

    public void onClickTableNo(View view) {
        onClickNext(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            Log.d("===keyboard", "connected");
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            Log.d("===keyboard", "disconnected");

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each key press is turned into a character and passed to KDSKeyManager. A non-zero result is
     * a 1-based group position, so a result of 3 advances the group at index 2. The event still
     * continues through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int ascii = event.getUnicodeChar(event.getMetaState());
            int position = KDSKeyManager.instance().update(getApplicationContext(), ascii);
            if (position != 0) {
                changeStatusOnKeyPress(position - 1);
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Puts the group on the adapter's shared static views and runs the same next-step action as a
     * tap on a card.
     */
    public void changeStatusOnKeyPress(int order) {
        GroupOrderDetail groupOrderDetail = getGropupOrderDetailsByKeyCode(order);
        if (groupOrderDetail != null) {
            KDSProgressItemAdapter.viewK.setTag(groupOrderDetail);
            KDSProgressItemAdapter.tvTitle.setTag(groupOrderDetail);
            onClickNext(KDSProgressItemAdapter.viewK);
        }
    }

    /**
     * Returns null when the adapter is empty or the index is past the loaded groups, so unmapped
     * keys do nothing.
     */
    public GroupOrderDetail getGropupOrderDetailsByKeyCode(int order) {
        if (adapter.getCount() == 0)
            return null;

        if (adapter.lGroupOrderDetail.size() <= order)
            return null;

        return adapter.lGroupOrderDetail.get(order);
    }

    public void onClickNext(View view) {
        orderprogress.onClickNext(view);
    }

    private void setSecondDialog(Dialog dialog) {
        secondarydialog = dialog;
    }

    /**
     * Closes the secondary dialog if it is open and forgets it. Any exception from dismissing is
     * ignored.
     */
    private void closeSecondaryDialog() {
        try {
            if (secondarydialog != null && secondarydialog.isShowing()) {
                secondarydialog.dismiss();
                secondarydialog = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Only strip buttons tagged with a GroupOrderDetail open a popup. The group's position is
     * stored so later refreshes can refill or close the same popup.
     */
    public void onClickBottomTableNo(View view) {
        if (view.getTag() == null || (!(view.getTag() instanceof GroupOrderDetail)))
            return;
        final GroupOrderDetail groupOrderDetail = (GroupOrderDetail) view.getTag();
        popupposition = groupOrderDetail.getPosition();
        String title;
        StringBuilder str = new StringBuilder();
        if (mode == OrderProgressStation.Mode.TABLE) {
            TableInfo tableInfo = groupOrderDetail.tableInfo;
            if ("t".compareTo(tableInfo.getSource()) == 0) {
                str.append("Table (" + TableInfo.removeKeywords(tableInfo.getContent()) + ")");
            } else {
                str.append("Online (" + tableInfo.getContent() + ")");
            }
        } else if (mode == OrderProgressStation.Mode.ORDER) {
            title = DishManager.formatOrderNo(groupOrderDetail.orderNo);
            str.append(title);
        } else {
            str.append(groupOrderDetail.dishName);
            if (TextUtils.isEmpty(str)) {
                str.append(getString(R.string.msg_not_found));
            }
        }
        showDialogTable(groupOrderDetail, groupOrderDetail.lOrderDetail, view);
    }

    ListView listView_popupwindow;

    /**
     * Writes the creation time as an abbreviated relative span with minute resolution, placed into
     * the created_text string.
     */
    void showCreatedTime(TextView target, long millis) {
        Activity activity = getActivity();
        CharSequence time = DateUtils.getRelativeTimeSpanString(
                millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        target.setText(activity.getString(R.string.created_text, time));
    }

    /**
     * Fills the popup views for one group. It is called when the popup opens and again from
     * setRelativeOverlay after refreshes, so it resets tags, captions and the item list each time.
     */
    private void updatePopupData(final GroupOrderDetail gOrderDetail, final List<OrderDetail> lOrderDetail, final View v) {
        TextView textViewTitle = (TextView) popupView.findViewById(R.id.textViewTitle);
        TextView textViewSubTitle = (TextView) popupView.findViewById(R.id.textViewSubTitle);
        TextView textViewSubTitle2 = (TextView) popupView.findViewById(R.id.textViewSubTitle2);
        final LinearLayout ll_tag = (LinearLayout) popupView.findViewById(R.id.ll_continue_tag);
        final LinearLayout tag_bottom = (LinearLayout) popupView.findViewById(R.id.ll_continue_tag_bottom);
        final View layout = popupView.findViewById(R.id.show_prog_new_pending_mainrelative);

        if (PrefManager.getEnableDarkMode(v.getContext())) {
            textViewTitle.setTextColor(v.getContext().getResources().getColor(R.color.black));
            textViewSubTitle.setTextColor(v.getContext().getResources().getColor(R.color.black));
            textViewSubTitle2.setTextColor(v.getContext().getResources().getColor(R.color.black));
        }

        final View view_layout_group = popupView.findViewById(R.id.layoutGroup);
        final ProgressBar progressBarMain = (ProgressBar) popupView.findViewById(R.id.progressStatuMain);
        listView_popupwindow = (ListView) popupView.findViewById(R.id.show_progress_pending_listview);
        String captionText;
        Button btmnext = (Button) popupView.findViewById(R.id.button_next);

        Button btOption = (Button) popupView.findViewById(R.id.button_option);
        btOption.setTag(gOrderDetail);

        // The group is tagged on the popup, the anchor and the Next and Option buttons, so the
        // click handlers can tell which group was acted on.
        popupWindow.getContentView().setTag(gOrderDetail);
        v.setTag(gOrderDetail);
        btmnext.setTag(gOrderDetail);

        ll_tag.setVisibility(GONE);
        tag_bottom.setVisibility(GONE);

        captionText = getActivity().getString(R.string.dishes_text, Integer.toString(gOrderDetail.totalCount));
        textViewSubTitle2.setText(captionText + "(" + manager.formatPrice(gOrderDetail.getTotalPrice(manager), false) + ")");
        showCreatedTime(textViewSubTitle, gOrderDetail.createdOn);

        // Prefix from the table source: "s", "f" and "i" give S-, F- and I-. Any other source
        // gives T- plus the table content with keywords removed, or POS when the content is empty.
        // For example, source "f" with content 12 gives F-12.
        String no = "";
        if (gOrderDetail.tableInfo.getSource().compareTo("s") == 0)
            no = "S-" + gOrderDetail.tableInfo.getContent();
        else if (gOrderDetail.tableInfo.getSource().compareTo("f") == 0)
            no = "F-" + gOrderDetail.tableInfo.getContent();
        else if (gOrderDetail.tableInfo.getSource().compareTo("i") == 0)
            no = "I-" + gOrderDetail.tableInfo.getContent();
        else {
            if (!TextUtils.isEmpty(gOrderDetail.tableInfo.getContent())) {
                no = "T-" + TableInfo.removeKeywords(gOrderDetail.tableInfo.getContent());
            } else {
                no = "POS";
            }
        }
        // TABLE mode fills the configured title template, adding a queue number, or the agent when
        // one is set, only if the order-number-on-top setting is on. ORDER mode uses the table
        // note for tables marked with Order's special table constant, otherwise the order template
        // or "order : prefix / P-pax". Other modes show "prefix / P-pax".
        if (mode == OrderProgressStation.Mode.TABLE) {
            String tq = "", ta = "";
            if (PrefManager.isShowReceiptOrderNoTop(getActivity())) {
                if (TextUtils.isEmpty(gOrderDetail.agent)) {
                    tq = "Q:" + manager.formatQueueNo(gOrderDetail.orderNo);
                    ta = "";
                } else {
                    tq = "";
                    ta = "A:" + gOrderDetail.agent;
                }
            }
            String pax = gOrderDetail != null ? "P-" + gOrderDetail.pax : "";
            String name = KDSProgressItemAdapter.getTitleTemplate(PrefManager.getKDSProgressTitleTable(getActivity()), no, "", pax, tq, ta);
            textViewTitle.setText(name);
        } else if (mode == OrderProgressStation.Mode.ORDER) {
            if (PrefManager.isShowReceiptOrderNoTop(getActivity())) {
                TableInfo table = gOrderDetail.tableInfo;
                if (table != null && table.getTableNo().contains(Order.TABLE_FOR_BOTTY)) {
                    textViewTitle.setText(table.getTableNote());
                } else {
                    String tq = "", ta = "";
                    if (TextUtils.isEmpty(gOrderDetail.agent)) {
                        tq = "Q:" + manager.formatQueueNo(gOrderDetail.orderNo);
                        ta = "";
                    } else {
                        tq = "";
                        ta = "A:" + gOrderDetail.agent;
                    }
                    String pax = gOrderDetail != null ? "P-" + gOrderDetail.pax : "";
                    String o = DishManager.formatOrderNo(gOrderDetail.orderNo);
                    String name = KDSProgressItemAdapter.getTitleTemplate(PrefManager.getKDSProgressTitleOrder(getApplicationContext()), no, o, pax, tq, ta);
                    textViewTitle.setText(name);
                }
            } else {
                textViewTitle.setText(DishManager.formatOrderNo(gOrderDetail.orderNo) + " : " + no + " / " + "P-" + gOrderDetail.pax);
            }
        } else {
            textViewTitle.setText(gOrderDetail != null ? no + " / " + "P-" + gOrderDetail.pax : no);
        }
        layout.setVisibility(VISIBLE);
        layout.setBackgroundResource(getColorResource(gOrderDetail.index));

        view_layout_group.setVisibility(VISIBLE);
        view_layout_group.setBackgroundResource(getColorResource(gOrderDetail.index));
        progressBarMain.setVisibility(VISIBLE);
        // The bar shows finished items: a total of 5 with 2 pending shows 3 of 5.
        progressBarMain.setMax(gOrderDetail.totalCount);
        progressBarMain.setProgress(gOrderDetail.totalCount - gOrderDetail.pendingItem);
        // Progress tint lists need API 21, so older devices keep the default colour. Cancelled
        // groups are red, paid groups are purple and others are dark green.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (gOrderDetail.status == OrderDetail.STATUS.CANCEL) {
                progressBarMain.setProgressTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.red_v2)));
            } else if (gOrderDetail.status == OrderDetail.STATUS.PAID) {
                progressBarMain.setProgressTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.purple_v2)));
            } else {
                progressBarMain.setProgressTintList(ColorStateList.valueOf(getActivity().getResources().getColor(R.color.green_dark)));
            }
        }

        // The item list receives the current mode, primary or secondary progress, and station
        // index. The adapter is set on the UI thread.
        listdataAdapter = new KDSProgressItemNewPendingListdataAdapter(lOrderDetail, getApplicationContext(), mode, getStatusProgress(), getSelectedProgress(), gOrderDetail);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView_popupwindow.setAdapter(listdataAdapter);
            }
        });
    }

    ImageButton btnSetting;
    LinearLayout llmain;

    /**
     * Opens a focusable popup under the tapped strip button with the group's items. Outside
     * touches, or any touch on its content, close it.
     */
    public void showDialogTable(final GroupOrderDetail gOrderDetail, final List<OrderDetail> lOrderDetail, final View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.show_progress_new_pending_table_view, null);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The popup takes two thirds of each screen side: 1920x1080 gives 1280x720.
        int width = ((displaymetrics.widthPixels) * 2) / 3;
        int height = (displaymetrics.heightPixels) * 2 / 3;

        popupWindow = new PopupWindow(popupView, width, height, true);
        updatePopupData(gOrderDetail, lOrderDetail, v);
        final ImageView img = (ImageView) popupView.findViewById(R.id.img_arrow_kds);
        final LinearLayout llMain = (LinearLayout) popupView.findViewById(R.id.llshowProgress_table_view);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        final int viewX = location[0];
        final int[] img_coordinates = new int[2];

        // After the popup lays out, its arrow is moved over the anchor: the anchor's screen x
        // minus the popup's screen x, plus a 7sdp offset.
        llMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    llMain.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                llMain.getLocationOnScreen(img_coordinates);
                img.setX(viewX - img_coordinates[0] + getResources().getDimensionPixelSize(com.intuit.sdp.R.dimen._7sdp));
            }
        });
        // The popup grows from 0 to full size around its centre over 500 ms. On dismiss, a
        // matching shrink animation is started.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.0f,
                1.0f,
                0.0f,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        scaleAnimation.setDuration(500);
        scaleAnimation.setFillAfter(true);
        popupView.startAnimation(scaleAnimation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(v);

        popupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ScaleAnimation scaleAnimation = new ScaleAnimation(
                        1.0f,
                        0.0f,
                        1.0f,
                        0.0f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                );
                scaleAnimation.setDuration(500);
                scaleAnimation.setFillAfter(false);
                popupView.startAnimation(scaleAnimation);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * With the contrast setting on, colours come from the five platform colours. Otherwise there
     * are four greys by x mod 4, so index 6 gives grey3. A negative index falls through to grey5.
     */
    int getColorResource(int x) {
        if (PrefManager.getProgressContrastColor(getApplicationContext())) {
            return getColorResourceDynamic(x);
        } else {
            switch (x % 4) {
                case 0:
                    return R.color.grey1_v2;
                case 1:
                    return R.color.grey2_v2;
                case 2:
                    return R.color.grey3_v2;
                case 3:
                    return R.color.grey4_v2;
            }
        }
        return R.color.grey5_v2;
    }

    public void onClickItemMore(View view) {
        orderprogress.onClickItemMore(view, mode);
    }

    public void onClickItem(View view) {
        orderprogress.onClickItem(view, mode, pbBusy);
    }

    /**
     * Position 0 is the custom-department entry and returns id 0. Position n returns the id of
     * lDepartment entry n-1.
     */
    public long getSelectedDepartment() {
        int position = PrefManager.getKDSPrepareStationPosition(getApplicationContext());
        if (position == 0) {
            return 0;
        }
        return lDepartment.get(position - 1).getId();
    }

    public String getSorting() {
        return sorting;
    }

    void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the saved mode into a sort call. Any value not matched, DISH_DESC included, falls to
     * newest-first dish grouping. Each sort call also shows a toast and requests a reload.
     */
    private void loadWithPref(int department) {
        switch (department) {
            case PrefManager.MODE_DEPARTMENT.DISH_ASC:
                onClickSortDish(true);
                return;
            case PrefManager.MODE_DEPARTMENT.TABLE_ASC:
                onClickSortTable(true);
                return;
            case PrefManager.MODE_DEPARTMENT.TABLE_DESC:
                onClickSortTable(false);
                return;
            case PrefManager.MODE_DEPARTMENT.ORDER_ASC:
                onClickSortOrder(true);
                return;
            case PrefManager.MODE_DEPARTMENT.ORDER_DESC:
                onClickSortOrder(false);
                return;
        }
        onClickSortDish(false);
    }

    /**
     * Run on every resume. It re-reads the progress setting, applies the saved sort, rebuilds the
     * layout and checks whether the strip fits.
     */
    private void setUpdatedData() {
        isStatusProgress = PrefManager.getSecondaryProgress(getApplicationContext());
        initSorting();
        refreshView(true);
        checkWarningDialog();
    }

    /**
     * Sets the ordering clause that getSorting passes to the manager's order queries, stores the
     * choice and switches to dish grouping before reloading.
     */
    public void onClickSortDish(boolean oldest) {
        if (oldest) {
            sorting = "dish_id ASC, price_name ASC,create_date ASC";

            showMessage(getString(R.string.msg_group_dish_oldest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.DISH_ASC);
        } else {
            sorting = "dish_id DESC, price_name DESC,create_date DESC";

            showMessage(getString(R.string.msg_group_dish_newest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.DISH_DESC);
        }
        mode = OrderProgressStation.Mode.DISH;
        update(true);
    }

    public void onClickSortTable(boolean youngest) {
        if (youngest) {
            sorting = "table_no ASC, create_date ASC";
            showMessage(getString(R.string.msg_group_table_oldest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.TABLE_ASC);
        } else {
            sorting = "table_no DESC, create_date DESC";
            showMessage(getString(R.string.msg_group_table_newest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.TABLE_DESC);
        }
        mode = OrderProgressStation.Mode.TABLE;
        update(true);
    }

    public void onClickSortOrder(boolean youngest) {
        if (youngest) {
            sorting = "create_date ASC, order_no ASC";
            showMessage(getString(R.string.msg_group_order_oldest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.ORDER_ASC);
        } else {
            sorting = "create_date DESC, order_no ASC";
            showMessage(getString(R.string.msg_group_order_newest));
            PrefManager.setDepartmentMode(this, PrefManager.MODE_DEPARTMENT.ORDER_DESC);
        }
        mode = OrderProgressStation.Mode.ORDER;
        update(true);
    }

    /**
     * Only the caller that moves the counter from 0 starts a task. Later callers only add one, and
     * the running task picks those requests up when it finishes.
     */
    public void update(boolean showBusy) {
        if (mAtomicIntger.getAndAdd(1) != 0) {
            return;
        }
        TaskHelper.execute(getActivity(), new UpdateAsyncTask(showBusy), 0);
    }

    /**
     * Sends the groups to the queue terminal. HTML for the on-screen or second-screen queue is
     * built only while a department filter is set: the plain format when display_progress is zero
     * or below, otherwise the format filtered by department.
     */
    public void queue(List<GroupOrderDetail> lGOD, int display_progress) {
        if (queueDisplay == null)
            return;

        queueDisplay.queue(lGOD, display_progress);
        if (queueDepartmentFilter != null) {
            if (display_progress <= 0) {
                if (lGOD == null)
                    lGOD = new ArrayList<GroupOrderDetail>();
                String format = "";
                if (secondDisplay) {
                    format = queueDisplay.getQueueFormat(lGOD, display_progress, false, true);
                } else {
                    format = queueDisplay.getQueueFormat(lGOD, display_progress, true, true);
                }
                loadQueueDisplay(format);
            } else {
                String html = queueDisplay.getQueueFormat(lGOD, queueDepartmentFilter);
                loadQueueDisplay(html);
            }
        }
    }

    /**
     * On a second display the HTML goes to the manager and the call returns false. Otherwise it
     * loads into the WebView only while the queue layout is visible, and returns true only then.
     */
    public boolean loadQueueDisplay(String html) {
        // Refresh only when Queue Display is visible
        if (secondDisplay) {
            manager.sendQueueDisplay(html);
        } else {
            if (queueDisplayLayout != null &&
                    queueDisplayLayout.getVisibility() == View.VISIBLE) {
                queueDisplayView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One background load of the order groups. Its fields carry the busy flag, the sound decision,
     * the failure flag and the counter snapshot from doInBackground to onPostExecute.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, List<GroupOrderDetail>> {
        boolean showBusy = false;
        boolean beep = false;
        boolean failed = false;
        int count = 0;

        public UpdateAsyncTask(boolean showBusy) {
            this.showBusy = showBusy;
        }

        /**
         * A busy load resets the sound baseline to now, so only items changed after this moment
         * can beep. The progress bar is shown through the main looper.
         */
        @Override
        protected void onPreExecute() {
            if (showBusy) {
                lastUpdateTime = System.currentTimeMillis();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (showBusy) {
                        pbBusy.setVisibility(VISIBLE);
                    }
                }
            });

            super.onPreExecute();
        }

        @Override
        protected List<GroupOrderDetail> doInBackground(Integer... params) {
            try {
                // Waits until the adapter exists, sleeping params[0] ms between checks when that
                // value is non-zero.
                while (true) {
                    if (params[0] != 0) {
                        Thread.sleep(params[0]);
                    }
                    if ((adapter != null)) {
                        break;
                    }
                }

                // Snapshot, negated, of how many requests this load covers. It is added back after
                // the load to see whether more requests arrived meanwhile.
                count = -mAtomicIntger.get();

                List<GroupOrderDetail> lAllGroup;
                if (isStatusProgress)
                    lAllGroup = adapter.getData(manager.getListOrderByStatusProgress(getSelectedDepartment(), getSelectedProgress(), getSorting()), mode, getSelectedDepartment(), false);
                else
                    lAllGroup = adapter.getData(manager.getListOrderByDepartment(getSelectedDepartment(), getSelectedProgress(), getSorting()), mode, getSelectedDepartment(), false);

                // Stops at the first item modified more than a second after the baseline. For
                // example, with a baseline of 10,000, an item at 10,500 is ignored, while one at
                // 11,200 sets beep and moves the baseline to 11,200.
                if (lAllGroup != null) {//Play sound notification when there are new pending items
                    boolean playNotification = false;
                    search:
                    for (GroupOrderDetail groupOrderDetail : lAllGroup) {
                        for (OrderDetail od : groupOrderDetail.lOrderDetail) {
                            if (od.getModifiedTime() > lastUpdateTime +
                                    CHECK_BEEP_TIME) {
                                lastUpdateTime = od.getModifiedTime();
                                playNotification = true;
                                break search;
                            }
                        }
                    }
                    this.beep = playNotification;
                }
                return lAllGroup;

            } catch (Exception e) {
                // Any failure gives a null result marked as failed, which onPostExecute reports
                // instead of treating it as no orders.
                Log.d("TAG", e.getMessage(), e);
                failed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * On success, the adapter and the table strip get the new groups and mode, the logo shows
         * when there are none, hold/fire state is updated and the layout is rebuilt.
         */
        @Override
        protected void onPostExecute(List<GroupOrderDetail> result) {
            updateNetwork();
            // A failed load keeps the orders already shown and says it could not check for orders.
            if (failed) {
                showMessage(getString(R.string.kds_msg_no_check_success));
            } else {
                adapter.update(result, mode, getSelectedProgress());
                if (progressItemTableAdapter != null) {
                    progressItemTableAdapter.update(mode);
                }
                if (result == null || result.isEmpty()) {
                    findViewById(R.id.layout_welnetia_logo).setVisibility(VISIBLE);
                } else {
                    findViewById(R.id.layout_welnetia_logo).setVisibility(GONE);
                }

                if (online != null)
                    online.updateFireHold(result);

                refreshView(false);
            }

            // If the counter was 1 with one more request during the load, the snapshot -1 leaves
            // 1, so a non-busy reload follows after UPDATE_DELAY without going through update. The
            // sound plays only when no reload follows.
            count = mAtomicIntger.addAndGet(count);
            if (showBusy) {
                pbBusy.setVisibility(GONE);
            }
            if (count != 0) { //has another update request
                TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), UPDATE_DELAY);
            } else if (beep) {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    Log.d(TAG, "RingtoneManager Notification:" + e.getMessage(), e);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Switches between the order grid and the on-screen queue display. The views are looked up
     * once, on first use.
     */
    public void onClickSwitchDisplay(View view) {
        if (queueDisplayLayout == null) {
            queueDisplayLayout = findViewById(R.id.layoutQueue);
            queueDisplayView = (WebView) findViewById(R.id.webViewQueue);
            String display = PrefManager.getQueueDisplay(this);

            if (!TextUtils.isEmpty(display)) {
                // The second colon-separated field of the queue display setting is the WebView
                // font size; "x:18" gives 18. A parse failure is reported as an error event and
                // the default size stays.
                String[] values = display.split(":", 4);
                if (values != null && values.length >= 2) {
                    try {
                        int fontSize = Integer.parseInt(values[1]);
                        queueDisplayView.getSettings().setDefaultFontSize(fontSize);
                    } catch (Exception ex) {
                        DishManager.eventError(KDSDepartment.class.getSimpleName(), "onClickSwitchDisplay has encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    }
                }
            }

            mainLayout = findViewById(R.id.layoutMain);
        }
        // Hiding the queue clears the filter, so queue stops building HTML. Showing it builds the
        // filter and pushes the current groups at once.
        if (queueDisplayLayout.getVisibility() == View.VISIBLE) {
            queueDisplayLayout.setVisibility(GONE);
            mainLayout.setVisibility(VISIBLE);
            queueDepartmentFilter = null;
        } else {
            queueDepartmentFilter = listDepartment(getApplicationContext(), manager);
            queueDisplayLayout.setVisibility(VISIBLE);
            mainLayout.setVisibility(GONE);
            queue(adapter.lGroupOrderDetail, adapter.displayProgress);
        }
    }

    /**
     * Passed to the online handler only when hold/fire was set up.
     */
    public void onClickOnlineRefresh(View v) {
        if (online != null)
            online.onClickOnlineRefresh(v);
    }

    /**
     * The plan check can block the action. Otherwise a help article opens in a browser, and any
     * exception, such as no app to handle the link, is ignored.
     */
    public void onClickForum(View view) {

        try {
            if (MyPlan.checkFZCode(this, "solutiondetails"))
                return;
            Uri uri = Uri.parse("http://support.example/support/solutions/articles/12000050876-hold-and-fire-flow-diagram");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    ///HOLD:FIRE
    void setupOnline() {
        // Creates the hold/fire handler with this screen's mode, progress choice, settings and
        // adapter, then runs its first check.
        online = new OnlineOrder (this,mode,isStatusProgress,setting,manager,adapter, OrderProgressStation.ADAPTER_TYPE.KDS);
        online.check();
    }

    /**
     * Observer changes take the same counting path as update, but start a quiet load after
     * UPDATE_DELAY.
     */
    @Override
    public void orderUpdate(DishManagerObserver.Update value, final Object arg) {
        if (mAtomicIntger.getAndAdd(1) != 0) {
            return;
        }
        TaskHelper.execute(getActivity(), new UpdateAsyncTask(false), UPDATE_DELAY);
    }

    /**
     * Gives the base class and helpers the manager fetched in onCreate; it is null if the
     * singleton was missing.
     */
    @Override
    public DishManager getManager() {
        return manager;
    }
}
