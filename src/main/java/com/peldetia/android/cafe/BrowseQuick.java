/*
 * Sets up the quick-order screen that runs when the activity starts. onCreate measures the display
 * and picks the phone or tablet layout. It then reads preferences to show or hide the barcode and
 * second-printer controls, work out the item grid's column count and item width, parse the price
 * filter and choose the keypad. Finally it starts the loading task. The shared DishManager is
 * looked up once and must be non-null for any of this setup to run. Later, onNewIntent reloads
 * when asked for the current order, and onKeyDown sends printable key presses into the barcode
 * field.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.GestureDetectorCompat;
import com.ALBENEX.OnSwipeListener;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.quickOrderCustomize.ParentActionConfig;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizePreviewUI;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.AbstractFunction;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.ParentActionConfigMenuDialog;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.QuickCustomizeConfiguration;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PagePreviewGridAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.v1.browsequick.BrowseQuickLastItemView;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nl.evlemex.keyboard.CustomKeyboard;

/**
 * The activity acts as its own touch, item-click and tutorial listener. Most of its fields are
 * filled in onCreate or in the helpers it calls, and stay null until then.
 */
public class BrowseQuick extends AbstractUpdateNetwork
        implements View.OnTouchListener, AdapterView.OnItemClickListener,
        TutorialView.TutorialListener{
    /**
     * Package-level default for the order progress station mode.
     */
    static final OrderProgressStation.Mode MODE_DEFAULT = OrderProgressStation.Mode.ORDER;
    public static final String EBER_DISCOUNT_NOTE = "Eber #";
    public static final int BARCODE_DELAY = 400;
    /**
     * Minimum length for a valid barcode.
     */
    public static final int BARCODE_MIN_LENGTH = 5;
    /**
     * SQL ORDER BY clause: the highest order_no comes first, and ties are broken by the newest
     * create_date.
     */
    public static final String SORT_DEFAULT = "order_no DESC, create_date DESC";
    static final String TAG = "QuickOrder";
    static final int BARCODE_DELAY_SHORT = 100;
    /**
     * Static, so all instances share one value. onCreate resets it to STEP_CHOOSE_CATE every time
     * an instance is created, whether or not setup succeeds.
     */
    public static int step = 0;
    static final int MEMEBERSHIP_REQUEST = 300;
    public static int gridViewHeight = 0;
    /**
     * The four values that step can take, in the order 1 to 4.
     */
    public static final int STEP_CHOOSE_CATE = 1;
    public static final int STEP_CHOOSE_DISH = 2;
    public static final int STEP_CHOOSE_MODIFIER = 3;
    public static final int STEP_PAID = 4;
    static float SWIPE_THREHOLD = 100;
    DishManager manager = null;
    ProgressBar pbBusy = null;
    GridView gridViewBrowse = null;
    ListView listViewOrder = null;
    private LinearLayout lPayment = null;
    TextView tvTotalStatus = null;
    TextView tvTotalAmount = null;
    TextView tvTotalqty = null;
    StringBuilder dishComment;
    /**
     * Prices from the comma-separated preference. Stays null when the quick filter preference is
     * not "1" or the price string is empty. Entries that are not whole numbers are dropped.
     */
    HashSet<Long> hFilterPrice = null;
    /**
     * Column count of the order grid, set in onCreate from either the fixed-columns preference or
     * the item size.
     */
    int numColumn = 0;
    /**
     * True selects the browse_quick_mobile layout. Landscape displays always clear it.
     */
    boolean mobileView = true;
    View viewLastItem = null;
    BrowseQuickLastItemView quickLastItemView;
    QuickDishItemAdapterV2 adapterBrowse;
    private QuickDishItemAdapterV3 adapterV3Actions;
    private QuickDishItemAdapterV3 adapterV3Categories;
    private QuickDishItemAdapterV3 adapterV3Items;
    private QuickDishItemAdapterV3 adapterV3Promotions;
    private QuickDishItemDataSourceV3 quickDishItemDataSourceV3;
    RelativeLayout layoutOrderDetailEmpty;
    private ActionMode actionMode;
    InputMethodManager imm;
    String barCode = null;
    AtomicBoolean barCodePending = new AtomicBoolean(false);
    boolean skipTutorial = true;
    /**
     * Tri-state Boolean, where null means not yet decided.
     */
    Boolean showTableView = null;
    View viewSeperatorLine;
    boolean[] selectionModifer;
    public QuickOrderItemAdapter adpterOrderDetail;
    QuickOrderAdapter adpterOrder;
    ParentActionConfigMenuDialog parentActionConfigMenuDialog;
    ParentActionConfig parentActionConfig;
    QuickOrderCustomizePreviewUI quickOrderCustomizePreviewUI;
    private AlertDialog mDialogDishModifier;
    private EditText mEditTextTableExcludeList;
    EditText mTableList;
    boolean isMultipleSelect;
    /**
     * Index of the first true entry in the UI's enable-status array, or 2 when the array is null
     * or holds no true entry.
     */
    int commitStatus;
    RelativeLayout layout3Button, layoutPaidButton,
            layoutgridItemsParent;
    View layoutChange;
    View layoutTotal;
    LinearLayout layoutPaymentparent;
    LinearLayout linearLayoutTotal;
    private RelativeLayout relativeLayout_Main;
    private RelativeLayout relative_layout_float;
    ListView listViewOrderDetail;
    GridView gridSimpleTable;
    TableItemAdapter tableItemAdapter;
    TextView textViewTotal;
    TextView tvChange;
    TextView tvChangeComment;
    TextView tvChangeInfo;
    TextView tvPaymentNote;
    TextView tvTotal;
    private ToggleButton mToggleButtonPrinter2;
    /**
     * The view currently shown. onKeyDown switches to ORDER when any other view is active.
     */
    ViewType vType;
    CustomKeyboard mCustomKeyboard;
    LinearLayout llMainAdvanceQuick,llMainCustomizedQuickTabView;
    /**
     * Display width in pixels, read once in onCreate.
     */
    int actualWidth;
    private GridView gridViewItems = null;
    /**
     * Item width in pixels for the order grid. It is left at FILL_PARENT when onCreate gives the
     * grid a fixed width and lets the columns size themselves.
     */
    int pictureGridWidth;
    private HorizontalListView hvActions = null, hvPromotion = null,
            hvCategories = null;
    private boolean isQuickAdvanceView = false;
    private boolean isTouch = false;
    private int selectedProfilePos = 0;

    HashMap<String, AbstractFunction> quickCustomizedHashMap = null;
    /**
     * Size of the landscape order grid container. Both stay 0 until its first layout pass reports
     * real sizes.
     */
    int layouLandscapeGridHeight = 0, layouLandscapeGridWidth = 0;
    boolean loadingCompleted = false, showLoginDialog = false;
    ProgressBar progressBar_quick;
    long lastPauseTime = 0;
    boolean isBackPressFromMembership = false;
    List<PriceDish> searchDish = null;
    EditText evBarcode;
    int count = 0;
    boolean lockPaidOrder = false;
    boolean closedOnScroll = false;
    PagePreviewGridAdapter pagePreviewGridAdapter = null;
    TwoWayGridView gridCGroupPagePreview;
    Profile currentProfile = null;
    Page selectedPage = null, selectedHomePage = null;
    boolean isFinishActivity = false;
    List<CategoryPriceDish> categoryPriceDishList = null;
    CustomizeDataSource customizeDataSource = null;
    double previousItemDiscount = 0;
    String[] listLockPayment = null;
    ViewType homeViewType = null;
    boolean showBarcode = true;
    boolean justClickTable = false;
    List<String> tables = null;
    TextView textViewQty = null;
    OrderDialogSelection orderDialogSelection = null;
    OrderDialogSelection.DialogSelection selection = null;
    private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);
    LinearLayout vItemView = null;
    GridView vViewOrder = null;
    View vAdd = null;
    View vMinus = null;
    View vAddClear = null;
    View vAddOne = null, vAddTwo = null, vAddThree = null, vAddFour = null,
            vAddFive = null;
    View vMinusOne = null, vAddMore = null;
    TextView tSetItemClose = null;
    LinearLayout lSetItemClose = null;
    ImageView iViewBuffer = null;
    int heightSetMealRow = 0;
    List<CategoryPriceDish> tempCategoryPriceDish = null;

    /**
     * record the state of table view
     */
    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE,HISTORY
    }

    int UPDATE_LIMIT = 20;
    int PAID_OFFSET = 0;
    AtomicInteger updateCount = new AtomicInteger(0);

    private OnSwipeListener onSwipeListener;
    private GestureDetectorCompat detectorCompat;
    private final int delayForUpdate = 200;
    public RelativeLayout layoutLadscalpeGirdviewOrder;

    /**
     * Package-private and not final, so a subclass in this package can start from a different
     * view.
     */
    ViewType getDefaultViewType() {
        return ViewType.INTRO;
    }

    /**
     * Reloads only when the intent carries CURRENT_ORDER=true and the manager already holds a
     * current order; any other intent is ignored. onCreate also calls this directly for its launch
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean currentOrder = intent.getBooleanExtra("CURRENT_ORDER", false);
            if (currentOrder && manager != null && manager.getCurOrder() != null) {
                TaskHelper.execute(getActivity(), new LoadingAsyncTask(true), 1);
            }
        }
    }

    /**
     * A key other than BACK whose label is a visible character is sent to evBarcode, after
     * switching to ORDER view if needed. When the field lacks focus, it takes focus and the same
     * event is replayed into it, so the first typed character is not lost, and the key is
     * consumed. When the field is already focused, the key goes to super, which hands it to the
     * focused field in the normal way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && TextUtils.isGraphic(event.getDisplayLabel())) {
            if(vType != ViewType.ORDER) {
                updateView(ViewType.ORDER);
                if (!evBarcode.hasFocus()) {
                    evBarcode.requestFocus();
                    evBarcode.onKeyDown(keyCode, event);
                    return true;
                }
            }else if(!evBarcode.hasFocus()){
                evBarcode.requestFocus();
                evBarcode.onKeyDown(keyCode, event);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Touch and drag tracking state.
     */
    View paymentView, itemView;
    float dX, dY, posX =0, posY= 0;
    int prevX=0, prevY = 0;
    boolean isMove = false;
    int screenHeight = 0;
    /**
     * null, its initial value, is treated like true by onCreate, so the floating button is set up
     * unless something has set this to false.
     */
    Boolean floatingButton = null;
    boolean cancel = false;
    int lastAction;
    float x1,x2;
    float y1, y2;

    /**
     * Setup runs in this order: theme, display size, layout choice, view wiring, preferences, grid
     * sizing, keypad, price filter, then the load. Everything after the manager lookup runs inside
     * a try. Any exception there is recorded as a crash report and the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the display size is read, so width and height are measured after the
        // orientation lock.
        DishManager.lockScreenOrientation(this);

        // The theme is set before setContentView so the inflated layout picks it up.
        if(PrefManager.getEnableDarkMode(this)){
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }


        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        int height;
        // Display.getSize exists from API level 13. Older systems fall back to the deprecated
        // width and height getters.
        if (android.os.Build.VERSION.SDK_INT > 12) {
            Point size = new Point();
            display.getSize(size);
            actualWidth = size.x;
            height = size.y;
        } else {
            actualWidth = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated
        }

        // make mobile view
        if (actualWidth > height) {
            mobileView = false;
        } else if (height <= 800) {
            mobileView = PrefManager.getShowQuickMobile(this, true);
        } else {
            mobileView = PrefManager.getShowQuickMobile(this, false);
        }

        // Both layouts must contain textViewDisableNewLayoutMsg, because it is dereferenced
        // without a null check.
        if (mobileView) {
            setContentView(R.layout.browse_quick_mobile);
            findViewById(R.id.textViewDisableNewLayoutMsg).setVisibility(View.VISIBLE);
        } else {
            setContentView(R.layout.browse_quick);
            findViewById(R.id.textViewDisableNewLayoutMsg).setVisibility(View.GONE);
        }

        // Null-checked, so a layout without layoutLastDish is accepted. The last-item panel starts
        // hidden.
        viewLastItem = findViewById(R.id.layoutLastDish);
        if (viewLastItem != null) {
            viewLastItem.setVisibility(View.GONE);
        }

        initItemButtonConfiguration();

        viewSeperatorLine = findViewById(R.id.view_seprator_line);
        relativeLayout_Main = (RelativeLayout) findViewById(R.id.quick_relative_main);
        layoutPaymentparent = (LinearLayout) findViewById(R.id.layout_payment_parent);
        layout3Button = (RelativeLayout) findViewById(R.id.layout3Buttons);
        layoutgridItemsParent = (RelativeLayout) findViewById(R.id.layout_order_item_parent);

        // Width and height are 0 until layout has run, so they are read in the first global layout
        // callback. The listener then removes itself so the values are captured only once.
        layoutLadscalpeGirdviewOrder = (RelativeLayout) findViewById(R.id.layoutGridViewOrder);
        if (layoutLadscalpeGirdviewOrder != null) {
            layoutLadscalpeGirdviewOrder.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    layoutLadscalpeGirdviewOrder
                                            .getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);
                                    layouLandscapeGridWidth = layoutLadscalpeGirdviewOrder
                                            .getWidth();
                                    layouLandscapeGridHeight = layoutLadscalpeGirdviewOrder
                                            .getHeight();
                                }
                            });
        }
        // Keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {

            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager = DishManager.getInstance();

            // With no manager, all view and preference setup is skipped, but step is still reset
            // and swiping is still attached below.
            if (manager != null) {
                initIds();

                quickCustomizedHashMap = QuickCustomizeConfiguration.getInstance().getFunctionHashMap();

                // Only the value "1" selects the advanced quick layout. Any other value keeps the
                // default one.
                if (PrefManager.getQuickViewLayout(this)
                        .compareTo("1") == 0) {
                    isQuickAdvanceView = true;
                }

                // When both the barcode printer and the printer switch are "0", the whole second
                // button row is hidden. Otherwise each control is hidden on its own with
                // INVISIBLE, which keeps its space so the other control does not move.
                if (PrefManager.getQuickShowBarcodePrinter(this).compareTo(
                        "0") == 0 &&
                        PrefManager.getQuickPrinterSwitch(this).compareTo(
                                "0") == 0) {
                    findViewById(R.id.layoutButtons2).setVisibility(View.GONE);
                } else {

                    if (PrefManager.getQuickShowBarcodePrinter(this).compareTo(
                            "0") == 0) {
                        findViewById(R.id.layout_barcode).setVisibility(
                                View.INVISIBLE);
                        findViewById(R.id.textViewPrintBarcode).setVisibility(
                                View.INVISIBLE);
                    }

                    if (PrefManager.getQuickPrinterSwitch(this).compareTo(
                            "0") == 0) {
                        findViewById(R.id.toggle_button_enable_printer_2)
                                .setVisibility(View.INVISIBLE);
                    }

                    // The toggle is labelled with the department name taken from location 0 of
                    // order printer 2. It is hidden when there is no printer 2 setting or that
                    // department has no name. Its checked state comes from PrefManagerSO. A change
                    // first calls enableOrderPrinter2 and then saves the new state.
                    mToggleButtonPrinter2 = (ToggleButton) findViewById(R.id.toggle_button_enable_printer_2);
                    if (mToggleButtonPrinter2 != null) {
                        final PrinterSetting printerSetting = PrefManager
                                .getOrderPrinter(this, 2);
                        if (printerSetting != null) {
                            long departmentId = printerSetting.getLocation(0);
                            Name name = manager.departmentName
                                    .findName(departmentId);
                            if (name != null) {
                                mToggleButtonPrinter2.setTextOff(
                                        getString(R.string.quick_order_toggle_button_printer_2_off, name.getName()));
                                mToggleButtonPrinter2.setTextOn(
                                        getString(R.string.quick_order_toggle_button_printer_2_on, name.getName()));
                                mToggleButtonPrinter2.setChecked(PrefManagerSO.isOrderPrinter2Enabled(this));
                                mToggleButtonPrinter2.setOnCheckedChangeListener(
                                        new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(
                                                    CompoundButton buttonView,
                                                    boolean isChecked) {
                                                enableOrderPrinter2(isChecked);
                                                PrefManagerSO
                                                        .setOrderPrinter2Enabled(
                                                                BrowseQuick.this,
                                                                isChecked);
                                            }
                                        });
                            } else {
                                mToggleButtonPrinter2
                                        .setVisibility(View.INVISIBLE);
                            }
                        } else {
                            mToggleButtonPrinter2
                                    .setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // first enabled status, 2 when none is enabled
                int elapsedTimeIndex = 2;
                Boolean[] elapsedTimeStatus = manager.getUI()
                        .getSetEnableStatus();

                if (elapsedTimeStatus != null) {
                    for (int index = 0; index < elapsedTimeStatus.length; index++) {
                        if (elapsedTimeStatus[index]) {
                            elapsedTimeIndex = index;
                            break;
                        }
                    }
                }

                commitStatus = elapsedTimeIndex;

                // Uses the same view id as gridViewBrowse in initIds, so both names refer to one
                // grid.
                GridView gridViewOrder = (GridView) findViewById(R.id.gridViewOrder);
                android.view.ViewGroup.LayoutParams params = gridViewOrder
                        .getLayoutParams();
                // FILL_PARENT is -1. It stays the item width when the fixed-width branch below
                // sizes the grid instead.
                pictureGridWidth = ViewGroup.LayoutParams.FILL_PARENT;


                // screenHeight and heightSetMealRow are taken from the real height here, before
                // the fixed-width branch below may overwrite height. A set-meal row gets the full
                // height in landscape and half the height in portrait.
                screenHeight = height;
                if (actualWidth > height)
                    heightSetMealRow = height;
                else
                    heightSetMealRow = height / 2;

                // Fixed column count. The usable width is the full width on phones, 3/5 of the
                // width on tablets in landscape, and the width minus the button column on tablets
                // in portrait. Example: a 1280x800 tablet with 4 columns gives 768 / 4 = 192,
                // minus the padding.
                if (PrefManagerSO.isQuickOrderDisplayNo(this)) {
                    numColumn = PrefManagerSO.getNoItemRowQuickOrder(this);
                    gridViewOrder.setNumColumns(numColumn);

                    int screenSize = actualWidth;
                    if (!mobileView) {
                        if (height < actualWidth)
                            screenSize = (actualWidth * 3) / 5;
                        else {
                            screenSize = actualWidth - getResources().getDimensionPixelOffset(R.dimen.quickButton_width);
                        }

                    }
                    pictureGridWidth = screenSize / numColumn
                            - getResources().getDimensionPixelOffset(
                            R.dimen.quickButton_width_padding);

                } else {

                    // Item width in pixels from the preference. 0 means not set, so the dimension
                    // resource is used instead.
                    int gridWidth = PrefManager.getQuickOrderItemSize(this);
                    if (gridWidth == 0) {
                        gridWidth = getResources().getDimensionPixelOffset(R.dimen.quickLayout_exactwidth);
                    }

                    // A non-negative width means the layout gives the grid a fixed pixel size
                    // rather than MATCH_PARENT or WRAP_CONTENT. Columns are then counted from the
                    // longer screen side, using all of it on phones and 3/5 of it on tablets. The
                    // grid width is then set to an exact multiple of the item width. Example:
                    // tablet, 1280 px, items 150 px: 768 / 150 = 5 columns, so the grid is 750 px
                    // wide.
                    if (params.width >= 0) {
                        if (height < actualWidth) {
                            height = actualWidth;
                        }

                        if (mobileView)
                            numColumn = height / gridWidth;
                        else {
                            numColumn = ((height * 3) / 5) / gridWidth;
                        }

                        // Screens classed as normal lose one column when they have more than two.
                        // Small screens are forced to one column, and the floor of 1 applies in
                        // all cases.
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                                && numColumn > 2)
                            numColumn -= 1;
                        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL
                                && numColumn > 1)
                            numColumn = 1;

                        if (numColumn <= 0)
                            numColumn = 1;

                        params.width = numColumn * gridWidth;
                        gridViewOrder.setLayoutParams(params);
                    } else {
                        // The grid fills its parent. Columns are counted from the usable width,
                        // and each item is widened to share out the leftover pixels. The sum works
                        // out to screenSize / numColumn minus the padding. Example: 720 px at 200
                        // px per item gives 3 columns, so items are 240 minus the padding wide.
                        int screenSize = actualWidth;
                        if (!mobileView) {
                            if (height < actualWidth)
                                screenSize = (actualWidth * 3) / 5;
                            else {
                                screenSize = actualWidth - getResources().getDimensionPixelOffset(R.dimen.quickButton_width);
                            }

                        }

                        numColumn = screenSize / gridWidth;
                        pictureGridWidth = gridWidth
                                - getResources()
                                .getDimensionPixelOffset(
                                        R.dimen.quickButton_width_padding);

                        // stretch the item width so the columns fill the screen
                        int expandGridWidth = gridWidth
                                + (screenSize / numColumn - gridWidth);
                        pictureGridWidth += expandGridWidth - gridWidth;
                        gridViewOrder.setColumnWidth(pictureGridWidth);
                    }
                }
                // The on-screen keypad layout depends on the decimal symbol: hexkbd when it is a
                // dot, hexkbd2 otherwise.
                if (manager.formatDecimalSymbolIsDot()) {
                    mCustomKeyboard = new CustomKeyboard(this,
                            R.id.keyboardview, R.xml.hexkbd);
                } else {
                    mCustomKeyboard = new CustomKeyboard(this,
                            R.id.keyboardview, R.xml.hexkbd2);
                }

                mCustomKeyboard.setQuickCheckOut(this);

                /** filter price fast selection. **/

                if (PrefManager.getQuickFilter(this).compareTo(
                        "1") == 0) {

                    String strPrice = PrefManager
                            .getQuickOrderPriceFilter(this);
                    if (!TextUtils.isEmpty(strPrice)) {
                        String[] arrPrice = strPrice.split(",");
                        hFilterPrice = new HashSet<Long>();
                        for (String price : arrPrice) {
                            try {
                                Long n = Long.parseLong(price);
                                hFilterPrice.add(n);
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }

                } else {
                    hFilterPrice = null;
                }

                pbBusy = (ProgressBar) findViewById(R.id.progressBarBusy);
                pbBusy.setVisibility(View.GONE);

                // A launch that asks for the current order goes through onNewIntent, which loads
                // only if a current order exists. Every other launch starts the loading task at
                // once.
                Intent intent = getIntent();
                if (intent != null && intent.getBooleanExtra("CURRENT_ORDER", false)) {
                    onNewIntent(getIntent());
                } else {
                    TaskHelper.execute(getActivity(), new LoadingAsyncTask(true), 1);
                }

                manager.resumeCustomerDisplay(this);

                // The returned progress bar is stored for later use, separate from pbBusy.
                progressBar_quick = updateProgressBarView();
                if (floatingButton == null || floatingButton == true)
                    updateFloatButton();


            }
            // Runs even when the manager was null, so the shared step is reset on every creation
            // that reaches this point.
            step = STEP_CHOOSE_CATE;

            scrollSwiping(relativeLayout_Main);


        } catch (Exception e) {
            PrefManager.setCrashReportDetails(this, Thread.currentThread(),
                    e);
            finish();
        }
    }

    /**
     * The floating button is attached to gridViewItems only in the mobile advanced layout. In
     * every other case it is attached to the browse grid.
     */
    private void updateFloatButton() {
        if (mobileView) {
            if (isQuickAdvanceView)
                updateButton2(this, gridViewItems);
            else
                updateButton2(this, gridViewBrowse);
        } else {
            updateButton2(this, gridViewBrowse);
        }
    }

    /**
     * Looks up the views used by the quick layouts. findViewById returns null for any id that the
     * chosen layout lacks, so these fields can be null. gridViewBrowse is the same grid that
     * onCreate sizes as gridViewOrder.
     */
    private void initIds() {
        hvActions = (HorizontalListView) findViewById(R.id.gridViewActions);
        hvPromotion = (HorizontalListView) findViewById(R.id.gridViewPromo);
        hvCategories = (HorizontalListView) findViewById(R.id.gridViewCategoris);
        gridViewItems = (GridView) findViewById(R.id.gridViewItems);
        llMainAdvanceQuick = (LinearLayout) findViewById(R.id.ll_advance_main);
        gridViewBrowse = (GridView) findViewById(R.id.gridViewOrder);
        llMainCustomizedQuickTabView = (LinearLayout) findViewById(R.id.layout_customized_tablet_layout);
        gridCGroupPagePreview = (TwoWayGridView) findViewById(R.id.grid_preview);
    }
}
