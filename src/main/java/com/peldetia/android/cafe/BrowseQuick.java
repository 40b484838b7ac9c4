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
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.view.GestureDetectorCompat;
import com.ALBENEX.OnSwipeListener;
import com.ALBENEX.twoWayGridView.TwoWayAdapterView;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.eber.activity.AsyncEberPointRefund;
import com.CRM.eber.activity.AsyncEberRedeemRefund;
import com.CRM.eber.activity.AsyncIssuePoints;
import com.CRM.eber.activity.AsyncRedeemEber;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.BrowseQuickSetModifier;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickDishItemDialogAdapterV3;
import com.peldetia.android.cafe.adapter.QuickOrderAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderMutipleItemSelectAdapter;
import com.peldetia.android.cafe.adapter.TableItemAdapter;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupPriceItems;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.QuickDishItemGroupingPricesAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberClosedBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberRefundBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskOpenDrawer;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.control.HorizontalListView;
import com.peldetia.android.cafe.data.PaymentTypeHolder;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.DialogTableExcludeList;
import com.peldetia.android.cafe.helper.PrintPriceDialog;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.helper.UIOpenDishComment;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderSelectionListener;
import com.peldetia.android.cafe.payment.PaymentActivity;
import com.peldetia.android.cafe.payment.T05.AsyncT05Check;
import com.peldetia.android.cafe.paymentNoteView.PaymentInfoDialog;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteListener;
import com.peldetia.android.cafe.paymentNoteView.PaymentNoteTextReadMore;
import com.peldetia.android.cafe.printer.VirtualPrinter;
import com.peldetia.android.cafe.quickOrderCustomize.ParentActionConfig;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizePreviewUI;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.AbstractFunction;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.FunctionGroup;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.FunctionPage;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.ParentActionConfigMenuDialog;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.QuickCustomizeConfiguration;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PagePreviewGridAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.GroupPageInfo;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.sampleMenu.TutorialActivity;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.BrowseQuickSearchKeyWordAdapter;
import com.peldetia.android.cafe.v1.adapter.QuickSetMealItemAdapter;
import com.peldetia.android.cafe.v1.adapter.QuickSetMealItemGridAdapter;
import com.peldetia.android.cafe.v1.adapter.checkout.AgentCodeFilterListAdapter;
import com.peldetia.android.cafe.v1.adapter.checkout.DiscountHolder;
import com.peldetia.android.cafe.v1.adapter.checkout.EditAgentCodeDialogAsyncTask;
import com.peldetia.android.cafe.v1.browsequick.BrowseQuickLastItemView;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.peldetia.android.cafe.v1.setup.ReportSales;
import com.peldetia.android.cafe.v1.setup.SetupMultiplePaymentReceiptDialog;
import com.peldetia.android.cafe.v1.setup.Username;
import com.peldetia.android.cafe.v3.Membership;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.IssuePointsResults;
import com.welnetia.sdk.CRM.Eber.IssuedPointsResults;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.CRM.Eber.RedeemedResults;
import com.welnetia.sdk.CRM.Pineapple.PineappleMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnAlertDialogClickListener;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.DishOption;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.NotifyOrderNo;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMessage;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import nl.evlemex.keyboard.CustomKeyboard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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


    /**
     * The first call builds the data source and four adapters, with kinds 0 to 3 for actions,
     * promotions, categories and items, all sharing that one source. Later calls only refresh it.
     * mprice is applied only on the refresh path, so the first build shows listPvo without a price
     * filter.
     */
    void initBrowseAdvanceView(List<CategoryPriceDish> listPvo,String mprice) {

        llMainCustomizedQuickTabView.setVisibility(View.GONE);
        if (quickDishItemDataSourceV3 == null) {
            llMainAdvanceQuick.setVisibility(View.VISIBLE);
            gridViewBrowse.setVisibility(View.GONE);
            quickDishItemDataSourceV3 = new QuickDishItemDataSourceV3(this, listPvo, pictureGridWidth, numColumn);

            // Each row gets a shared touch listener so that touching it closes the keyboard and
            // updates isTouch, while the row still scrolls and clicks.
            adapterV3Actions = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvActions, 0);
            hvActions.setAdapter(adapterV3Actions);
            hvActions.setOnItemClickListener(this);
            hvActions.setOnTouchListener(getTouchListener());

            adapterV3Promotions = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvPromotion, 1);
            hvPromotion.setAdapter(adapterV3Promotions);
            hvPromotion.setOnItemClickListener(this);
            hvPromotion.setOnTouchListener(getTouchListener());

            adapterV3Categories = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, hvCategories, 2);
            hvCategories.setAdapter(adapterV3Categories);
            hvCategories.setOnItemClickListener(this);
            hvCategories.setOnTouchListener(getTouchListener());

            // The items adapter gets no horizontal list, because the GridView below displays it.
            adapterV3Items = new QuickDishItemAdapterV3(this, quickDishItemDataSourceV3, null, 3);
            gridViewItems.setNumColumns(numColumn);
            gridViewItems.setAdapter(adapterV3Items);
            gridViewItems.setOnItemClickListener(this);
            // Returning false lets the grid still scroll and deliver item clicks after the
            // keyboard closes.
            gridViewItems.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    closeKeyboard();
                    return false;
                }
            });

            // Deferred with a posted Runnable so the counts are read after the adapters are
            // attached, on a later pass of the main loop. A row is hidden when actions hold
            // exactly 1 entry, promotions exactly 2, or categories none.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (adapterV3Actions.getCount() == 1) {
                        hvActions.setVisibility(View.GONE);
                    }
                    if (adapterV3Promotions.getCount() == 2) {
                        hvPromotion.setVisibility(View.GONE);
                    }

                    if (adapterV3Categories.getCount() == 0) {
                        hvCategories.setVisibility(View.GONE);

                    }
                }
            });
        } else {
            // The filter is set before update so the new list is loaded under the new price; every
            // adapter reads the same source, so all four must be notified.
            quickDishItemDataSourceV3.setPriceFilter(mprice);
            quickDishItemDataSourceV3.update(listPvo);
            adapterV3Actions.notifyDataSetChanged();
            adapterV3Promotions.notifyDataSetChanged();
            adapterV3Categories.notifyDataSetChanged();
            adapterV3Items.notifyDataSetChanged();

            // This path only brings the promotion row back, when it holds more than 2 entries, and
            // never hides it; a count of 2 after a refresh leaves the row as it was.
            if (adapterV3Promotions.getCount() > 2) {
                hvPromotion.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns a new listener on every call, but all of them write the same isTouch field. It
     * returns false so the touched view keeps its own scrolling and click handling.
     */
    public View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                closeKeyboard();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isTouch = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        isTouch = false;
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }


    /**
     * Closes any open item view, points the item grid at the chosen category, refreshes the
     * promotion and category rows that depend on it, and then lets updateAdvanceViewForList decide
     * whether the category row is shown.
     */
    void updateCategoryMasterV5(int category) {
        onClickCloseItemView(null);
        adapterV3Items.setCategory(category);
        adapterV3Items.notifyDataSetChanged();
        adapterV3Promotions.notifyDataSetChanged();
        adapterV3Categories.notifyDataSetChanged();
        updateAdvanceViewForList();
    }

    /**
     * Hides the category row when it has no entries and shows it again when entries return, so an
     * empty row never takes up space.
     */
    void updateAdvanceViewForList() {
        if (adapterV3Categories.getCount() == 0) {
            hvCategories.setVisibility(View.GONE);
        } else if (hvCategories.getVisibility() == View.GONE) {
            hvCategories.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Same sequence as updateCategoryMasterV5, but it sets the second-level category on the item
     * grid.
     */
    void updateCategorySecondV5(int category) {

        onClickCloseItemView(null);
        adapterV3Items.setCategorySecond(category);
        adapterV3Items.notifyDataSetChanged();
        adapterV3Promotions.notifyDataSetChanged();
        adapterV3Categories.notifyDataSetChanged();
       updateAdvanceViewForList();
    }

    /**
     * type 0, 1 or 2 opens a two-column picker for actions, promotions or categories. Any other
     * value leaves the adapter null and the title unset, so the dialog shows only its cancel
     * button.
     */
    public void openGridDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialoglyout = inflater.inflate(R.layout.custom_browse_quick_dialog, null, false);
        builder.setView(dialoglyout);
        // Not cancelable, so the dialog closes only through the button or by picking an item.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        GridView gridDialog = (GridView) dialoglyout.findViewById(R.id.bq_gridview);
        QuickDishItemDialogAdapterV3 myAdapter = null;
        gridDialog.setNumColumns(2);
        if (type == 0) {
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 0);
            builder.setTitle(getString(R.string.title_select_action));
        }
        if (type == 1) {
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 1);
            builder.setTitle(getString(R.string.title_select_promotion));
        }
        if (type == 2) {
            builder.setTitle(getString(R.string.title_select_category));
            myAdapter = new QuickDishItemDialogAdapterV3(quickDishItemDataSourceV3, 2);
        }

        gridDialog.setAdapter(myAdapter);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // A pick closes the dialog and is forwarded to the activity's onItemClick, so choosing
        // from the dialog has the same effect as tapping the row.
        gridDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                alertDialog.dismiss();
                BrowseQuick.this.onItemClick(parent, view, position, id);
            }
        });
    }

    /**
     * Yes saves the order and leaves the screen. No starts a new order only when the screen is not
     * in its default view. Cancel does nothing.
     */
    private void askSaveOrder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_save_existing_order_pending));
        builder.setMessage(getString(R.string.msg_save_existing_order_pending));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                saveOrderOnly(new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        // Both outcomes update the total, make the existing order current and
                        // clear the current detail before going back; only a successful save also
                        // resets the adapter's last order.
                        BrowseQuick.this.updateTotal(adpterOrderDetail.getExistOrder(), true);
                        BrowseQuick.this.manager.setCurOrder(adpterOrderDetail.getExistOrder());
                        BrowseQuick.this.manager.setCurOrderDetail(null);
                        adpterOrderDetail.resetLastOrder();
                        onBackPressed();

                    }

                    @Override
                    public void notifyFailure() {
                        BrowseQuick.this.updateTotal(adpterOrderDetail.getExistOrder(), true);
                        BrowseQuick.this.manager.setCurOrder(adpterOrderDetail.getExistOrder());
                        BrowseQuick.this.manager.setCurOrderDetail(null);
                        onBackPressed();
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // In the default view No does nothing. Otherwise it starts a new order and rewinds
                // the tutorial from step 4 to 1, so the tutorial starts again on the new order.
                if (vType != getDefaultViewType()) {
                    onClickNewOrder(null);
                    if (step == STEP_PAID)
                        step = STEP_CHOOSE_CATE;
                    addTutorial();
                }
            }
        });
        builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.create().show();
    }

    /**
     * Starts a save only when the order has items and is dirty or print-dirty, and then returns
     * true while the save runs asynchronously. Otherwise it calls listener.notifySuccess at once
     * and returns false, so callers can treat false as nothing to save.
     */
    public boolean saveOrderOnly(final OnCompleteListener listener) {

        final Order order = adpterOrderDetail.getExistOrder();

        if (order != null && order.getAll(false).size() > 0 && (order.getDirty() || order.getPrintDirty())) {
            // Orders with new dishes go through checkout with false and 0, the same arguments used
            // for every new-dish save here; the rest use the two-argument saveOrder.
            if (order.hasNewDish()) {
                TaskHelper.execute(this.getActivity(),
                        new AsyncTaskCheckOut(this, manager, order,
                                false, 0, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {
                                // Both callbacks check the listener for null first, so a caller
                                // may pass null when it needs no result.
                                if (listener != null)
                                    listener.notifySuccess();
                                adpterOrderDetail.notifyDataSetChanged();
                            }

                            @Override
                            public void notifyFailure() {
                                if (listener != null)
                                    listener.notifyFailure();
                                adpterOrderDetail.notifyDataSetChanged();
                            }
                        }), 0);
            } else {
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        if (listener != null)
                            listener.notifySuccess();
                        adpterOrderDetail.notifyDataSetChanged();
                    }

                    public void notifyFailure() {
                        if (listener != null)
                            listener.notifyFailure();
                        adpterOrderDetail.notifyDataSetChanged();
                    }


                });
            }
            return true;
        } else {
            if (listener != null)
                listener.notifySuccess();
            adpterOrderDetail.notifyDataSetChanged();
            return false;
        }


    }

    /**
     * Saves the current order and, when back is true, leaves the screen afterwards. It returns
     * true when a save started and false when there was nothing to save.
     */
    public boolean saveOrder(final boolean back) {


        final Order order = adpterOrderDetail.getExistOrder();

        // Online orders are refreshed from the cloud report manager first. A failure is only
        // reported through eventError, and the save goes on with the order as it stands. The local
        // manager shadows the field only inside this block.
        if (order != null && order.getOnlineObject() != null) {
            // Refresh the online order before saving it.
            DishManager manager = DishManager.getInstance();
            if (manager != null) {
                try {
                    manager.getCloudManager().getReportManager().updateOrder(order, true, null);
                    order.refreshStatus();
                } catch (Exception e) {
                    DishManager.eventError("QuickOrder",
                            "Encountered error (" + e.getClass().getSimpleName() + ") when updating.\n\n"
                                    + e.getMessage());
                }
            }
        }
        // Unlike saveOrderOnly, new dishes alone count as a change here, so an order with new
        // dishes and no dirty flags is still committed.
        if (order != null && order.getAllByCreationDate(false).size() > 0
                && (order.getDirty() || order.hasNewDish() || order.getPrintDirty())) {
            if (order.hasNewDish()) {
                // A negative commitStatus sets every item's status to -1 before checkout,
                // refreshing the list after each item.
                if (commitStatus < 0) {
                    for (OrderDetail detail : order.getAllByCreationDate(false)) {
                        manager.getUI().setOrderStatus(detail, -1);
                        adpterOrderDetail.notifyDataSetChanged();
                    }

                }

                // Collects what may be auto-printed after checkout: cancelled items, then
                // transferred copies. No removal list is passed, so merge is true only when both
                // cancellations and transfers are present.
                List<OrderDetail> lOrder = new ArrayList<>();
                List<OrderDetail> lOrderCancel = getAutoPrintCancelOrder(this, order);
                List<OrderDetail> lOrderTransfer = getAutoPrintTransferOrder(this, order);
                boolean merge = mergeOrders(lOrder, lOrderCancel, lOrderTransfer, null);

                // The checkout passes true and commitStatus. Printing starts only after a
                // successful commit, so nothing is printed for an order that failed to save.
                TaskHelper.execute(this.getActivity(),
                        new AsyncTaskCheckOut(this, manager, order,
                                true, commitStatus, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {

                                if (lOrder != null && !lOrder.isEmpty()) {

                                    PrinterSetting printerSetting = null;
                                    // A printer setting is passed only when the cancel-print
                                    // location is 1, and it is tagged with the print list; with
                                    // any other location null is passed and AsyncTaskPrinter2
                                    // chooses on its own.
                                    if (PrefManager.getPrintCancelOrderLocation(BrowseQuick.this) == 1) {
                                        printerSetting = PrefManager.getOrderPrinter(BrowseQuick.this, 1);
                                        printerSetting.setTag(lOrder);
                                    }

                                    new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this,
                                            new OnCompleteListener() {

                                                @Override
                                                public void notifyFailure() {
                                                }

                                                @Override
                                                public void notifySuccess() {
                                                }
                                            }, false, merge, lOrder, printerSetting).autoPrint(
                                            BrowseQuick.this.getString(R.string.msg_printer_order_not_setup));
                                }

                                adpterOrderDetail.notifyDataSetChanged();
                                if (back)
                                    onBackPressed();
                            }

                            // On failure the list is refreshed but the screen stays open even when
                            // back is true, so the unsaved order stays in view.
                            @Override
                            public void notifyFailure() {
                                adpterOrderDetail.notifyDataSetChanged();
                            }
                        }), 0);
            } else {
                // Without new dishes the screen is left on both outcomes when back is true.
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        adpterOrderDetail.notifyDataSetChanged();
                        if (back)
                            onBackPressed();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.notifyDataSetChanged();
                        if (back)
                            onBackPressed();
                    }
                });
            }
            return true;
        } else {
            // With nothing to save, the list is still refreshed and the back request still
            // honoured.
            adpterOrderDetail.notifyDataSetChanged();
            if (back)
                onBackPressed();
            return false;
        }


    }

    /**
     * Opens the quick-action dialog for the current order; it does nothing when the adapter or its
     * order is absent.
     */
    public void onClickQuickPrintReceipt(View v) {
        if (adpterOrderDetail != null) {
            Order order = adpterOrderDetail.getExistOrder();
            if (order != null) {
                AlertUtils.quick_action(BrowseQuick.this, manager, adpterOrderDetail.getExistOrder(), new OnAlertDialogClickListener() {

                    @Override
                    public void onClickPositiveButton(Object obj) {
                        // A false result means nothing was saved and the screen did not close, so
                        // the table view is shown instead.
                        if (!saveOrder(true))
                            updateView(ViewType.TABLE);
                    }

                    @Override
                    public void onClickNegativeButton(Object obj) {
                        BrowseQuick.this.swipe(null);
                    }

                    @Override
                    public void onClickNeutralButton(Object obj) {

                        // With nothing to save, saveOrderOnly calls notifySuccess right away and
                        // returns false, so onClickNewOrder runs first and then the table view is
                        // shown.
                        if (!saveOrderOnly(new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                onClickNewOrder(null);
                            }

                            @Override
                            public void notifyFailure() {

                            }
                        }))
                            updateView(ViewType.TABLE);
                    }
                });
            }
        }
    }

    /**
     * Sets the new progress when the item's status is below 6, when the new progress is below 6,
     * or for the step from 5 to 6. For example, with status 7 and current progress 5, a new
     * progress of 6 is applied but 7 is not.
     */
    private void setStatusProgress(OrderDetail detail, int statusProgress) {
        if (detail.getStatus() < OrderDetail.STATUS.BILLED
                || statusProgress < 6
                || (statusProgress == 6 && detail.getStatusProgress() == 5))
            detail.setStatusProgress(statusProgress);
    }

    /**
     * Commits the order through checkout with false and 2, then prints lOrderDetail, using merge
     * to control whether the print is merged.
     */
    public void onClickSave(final List<OrderDetail> lOrderDetail, final boolean merge, final Order order, final OnCompleteListener listener) {

        TaskHelper.execute(this.getActivity(),
                new AsyncTaskCheckOut(this, manager, order, false,
                        2, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {

                        showToast(getString(R.string.msg_save_order_ok));

                        // With nothing to print, table usage is reported with 0 and the listener
                        // succeeds right away.
                        if (lOrderDetail == null || lOrderDetail.isEmpty()) {
                            BrowseQuick.this.manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                            if (listener != null)
                                listener.notifySuccess();
                            return;
                        }

                        PrinterSetting printerSetting = null;
                        if (PrefManager.getPrintCancelOrderLocation(BrowseQuick.this) == 1) {
                            printerSetting = PrefManager.getOrderPrinter(BrowseQuick.this, 1);
                            printerSetting.setTag(lOrderDetail);
                        }

                        // Both print outcomes report table usage before calling the listener. A
                        // print failure reaches the listener as notifyFailure even though the
                        // order was saved.
                        new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this, new OnCompleteListener() {

                            @Override
                            public void notifyFailure() {
                                BrowseQuick.this.manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                                if (listener != null)
                                    listener.notifyFailure();
                            }

                            @Override
                            public void notifySuccess() {
                                BrowseQuick.this.manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                                if (listener != null)
                                    listener.notifySuccess();
                            }
                        }, false, merge, lOrderDetail, printerSetting)
                                .autoPrint(getString(R.string.msg_printer_order_not_setup));
                    }

                    @Override
                    public void notifyFailure() {
                        // A failed save reports no table usage, so only a committed order updates
                        // table usage.
                        showToast(getString(R.string.msg_save_order_nok));
                        if (listener != null)
                            listener.notifyFailure();
                    }
                }), 0);
    }

    /***
     * Merges cancelled, transferred and removed items into a target list.
     *
     * @param lOrder    The target list.
     * @param lCancel   The source list of cancelled items.
     * @param lTransfer The source list of items transferred from another table.
     * @param lRemove   The source list of removed items.
     * @return true if cancelled items were merged together with transferred or removed items.
     */
    private static boolean mergeOrders(List<OrderDetail> lOrder, List<OrderDetail> lCancel, List<OrderDetail> lTransfer, List<OrderDetail> lRemove) {
        // hasNew starts true and keeps that value only when removals exist; otherwise it becomes
        // hasTransfer. For example, 2 cancels and no transfers or removals give false, while 2
        // cancels and 1 transfer give true. A null lOrder is replaced by a local list, so the
        // caller then gets only the flag.
        boolean hasCancel = false;
        boolean hasTransfer = false;
        boolean hasNew = true;
        if (lOrder == null) lOrder = new ArrayList<>();
        if (lCancel != null && !lCancel.isEmpty()) {
            lOrder.addAll(lCancel);
            hasCancel = true;
        }
        if (lTransfer != null && !lTransfer.isEmpty()) {
            lOrder.addAll(lTransfer);
            hasTransfer = true;
        }
        if (lRemove != null && !lRemove.isEmpty()) {
            lOrder.addAll(lRemove);
        } else {
            hasNew = hasTransfer;
        }
        return hasCancel & hasNew;
    }

    /**
     * Retrieves a list of OrderDetail that contains cancelled items.
     * <p/>
     * The returned OrderDetail object in the list are linked to original object, not a physical copy.
     * Any modification to the returned list will therefore affect the item in original order.
     *
     * @param order The source order.
     * @return Returns a list of OrderDetail contains all cancellation item. Returns null if auto printing of
     * cancelled items is off, or if the whole order is cancelled.
     */
    public static List<OrderDetail> getAutoPrintCancelOrder(Activity activity, Order order) {
        List<OrderDetail> lOrder = null;
        final boolean auto_print_cancel_item = PrefManager.getPrintCancelOrder(activity);

        if (auto_print_cancel_item) {
            lOrder = new ArrayList<>();

            // An item counts as cancelled when its previous status was at least 2, it is dirty,
            // its global id is not negative, and its status is now 8 or its quantity 0.
            for (OrderDetail od : order.getAll(false)) {
                if (od.getPrevStatus() >= OrderDetail.STATUS.COOKING
                        && od.isDirty() && od.getGlobalId() >= 0
                        && (od.getStatus() == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0)) {
                    lOrder.add(od);
                }
            }
            // The list is dropped when every collected item makes up the whole order and the
            // order's status is -1 or lower, so a fully cancelled order prints no separate
            // cancellation list.
            if (order.isAllItemCancelled(lOrder) && order.getStatus() <= -1) {
                lOrder = null;
            }
        }
        return lOrder;
    }

    /**
     * Retrieves a list of copies of the items of an order transferred from another table.
     * <p/>
     * Each copy carries the source and target table numbers, the pax and the receipt number of the order.
     *
     * @param order The source order.
     * @return Returns the list of transferred items. Returns null if auto printing of transfers is off or the
     * order has no source table.
     */
    private static List<OrderDetail> getAutoPrintTransferOrder(Activity activity, Order order) {
        // Returns null when transfer printing is off or the order has no source table. It returns
        // an empty list, not null, when either table number is empty or both numbers are equal.
        List<OrderDetail> list = null;
        final boolean auto_print_transfer = PrefManager.getPrintTransferOrder(activity);

        if (auto_print_transfer && order.getFromTable() != null && order.getFromTable() != null) {
            String prev_table_no = order.getTable().getTableNo();
            String from_table_no = order.getFromTable().getTableNo();
            list = new ArrayList<>();

            if (!TextUtils.isEmpty(prev_table_no)
                    && !TextUtils.isEmpty(from_table_no)
                    && !prev_table_no.equals(from_table_no)) {

                for (OrderDetail od : order.getAll(false)) {
                    // Skips dirty items with status 8 or quantity 0, and items whose global id is
                    // 0 or less, so only live, already-synced items are printed as transferred.
                    if ((od.isDirty() && (od.getStatus() == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0))
                            || od.getGlobalId() <= 0) {
                        continue;
                    }

                    // Each clone keeps the original's id but gets the from-table, the current
                    // table, the pax and the receipt number, so the printout describes the
                    // transfer while the order's own items stay unchanged.
                    OrderDetail newOd = od.clone();
                    newOd.setId(od.getId());
                    newOd.setFromTableNo(order.getFromTable().getTableNo());
                    newOd.setTableNo(order.getTable().getTableNo());
                    newOd.setPax(order.getNoPax());
                    newOd.setReceiptNo(order.getReceiptNo());

                    list.add(newOd);
                }
            }
        }
        return list;
    }


    @Override
    public void onBackPressed() {
        backPressConfig();
    }

    /**
     * Each branch that acts returns, so one press does exactly one thing: hide the keyboard, close
     * the item panel, restore the payment pane, save the order, or switch view. The activity
     * finishes only when none of these apply.
     */
    public void backPressConfig() {
        // While the tutorial checklist is shown, back rewinds one step, except that step 4 jumps
        // to step 1. For example, 3 becomes 2 and 4 becomes 1, while 0 and 1 stay. This branch
        // does not return, so the rest of the handling still runs.
        if (TutorialCheckListHelper.isCheckListShow(this)) {
            if (step > 1) {
                if (step == STEP_PAID) {
                    step = STEP_CHOOSE_CATE;
                } else {
                    step--;
                }
                addTutorial();
            }
        }
        if(mCustomKeyboard.isCustomKeyboardVisible()){
            mCustomKeyboard.hideCustomKeyboard();
            return;
        }
        if(vItemView!= null && vItemView.getVisibility() == View.VISIBLE){
            onClickCloseItemView(null);
            return;
        }
        // On the mobile layout the payment pane and the item list take turns on screen. If the
        // payment pane is hidden, it is shown and the list hidden, and that uses up the press.
        if (mobileView && findViewById(R.id.layoutPayment) != null) {
            if (findViewById(R.id.layoutPayment).getVisibility() != View.VISIBLE) {
                findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutItemList).setVisibility(View.GONE);
                progressBar_quick.setVisibility(View.GONE);
                return;
            }
        }
        Order order = adpterOrderDetail.getExistOrder();
        // A dirty or print-dirty order stops the exit. Unsaved edits with auto-save off ask the
        // user. Otherwise saveOrder(true) runs at once: auto-save is on, or only the print state
        // is dirty.
        if (order != null && (order.getDirty() || order.getPrintDirty())) {
            if (order.getDirty() && !PrefManager.getQuickOrderAutoSave(this)) {
                askSaveOrder();
            } else {
                saveOrder(true);
            }
            return;
        }
        // Home view comes first. homeViewType is then cleared, so the next press compares against
        // the default view, and finish runs only once that view is showing.
        if (homeViewType != null && vType != homeViewType) {
            newOrder(homeViewType);
            return;
        }
        homeViewType = null;
        if (vType != getDefaultViewType()) {
            newOrder(getDefaultViewType());
            return;
        }
        finish();
    }

    public void onBackPressedV2(Items items){


        // configureActions runs before the check because isFinishActivity is read right after it.
        configureActions(items, false);
        if(!isFinishActivity){
            return;
        }
        backPressConfig();

    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("QuickOrder");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing on this screen works without a live DishManager, so the user is told to restart
        // and the activity closes.
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // While the device lock dialog is shown, the rest of resume waits.
        if (AlertUtils.showDeviceLockDialog(this, true)) {
            return;
        }
        // With auto-clear enabled, the login level drops to NONE if the screen went off after the
        // last pause and more than 3000 ms have passed since that pause. Example: pause at t,
        // screen off at t+1000, resume at t+5000 gives 5000 > 3000, so the user is logged out.
        if (lastPauseTime != 0 && PrefManager.getAutoClearPassword(this)) {
            if (UserLogin.screenOffTimeStamp > lastPauseTime) {
                if ((System.currentTimeMillis() - lastPauseTime) > 3000)
                    manager.userLogin.setLoginLevel(null, UserLogin.Level.NONE);
            }
        }
        // When a password dialog is created, resume stops here. notifySuccess then does the
        // refresh, update and callback registration. Customer display, the network check and
        // checkStartView are skipped on that path.
        if (manager.getUI() != null) {
            if (!showLoginDialog) {
                if (manager.getUI().createPasswordDialog(this, true
                        , UserLogin.Level.NORMAL, new OnCompleteListener() {

                            @Override
                            public void notifySuccess() {
                                // A user who is logged in but lacks order-taking permission gets
                                // an error and the screen closes.
                                if (!manager.isUserTakingOrder()) {
                                    AlertUtils.showToast(BrowseQuick.this,
                                            R.string.error_no_permission_take_order);
                                    showLoginDialog = false;
                                    finish();
                                } else {
                                    showLoginDialog = false;
                                    if (manager.getNoti() !=null)
                                        manager.getNoti().clearTableNotification();
                                    refreshLogin();
                                    update();
                                    manager.registerCallBack(BrowseQuick.this);

                                    disablePaymentOfWaiter();
                                }

                            }

                            @Override
                            public void notifyFailure() {
                                showLoginDialog = false;
                                finish();

                            }
                        })) {
                    showLoginDialog = true;
                    return;
                }
            }
        }
        // Reached when no dialog was needed. It runs the same refresh sequence as notifySuccess,
        // plus customer display, the network check and the start-view check.
        if (manager.getNoti()!= null)
            manager.getNoti().clearTableNotification();
        refreshLogin();
        update();

        manager.resumeCustomerDisplay(this);
        manager.registerCallBack(this);
        AbstractUpdateNetwork.checkNetwork(this);
        checkStartView();
        disablePaymentOfWaiter();
    }

    private void checkStartView() {
        // The preference is read only once, and only when a table adapter exists. If it is on, the
        // screen switches to table view unless already there.
        if (showTableView == null && tableItemAdapter != null) {
            showTableView = new Boolean(PrefManager.getQuickShowTableView(this));
            if (showTableView && vType != ViewType.TABLE) {
                onClickViewTable(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timestamp feeds the inactivity check in onResume. Unregistering the callback pairs
        // with registerCallBack in onResume.
        lastPauseTime = System.currentTimeMillis();
        if (manager != null) {
            resetTable();
            manager.unRegisterCallBack(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PaymentActivity.PAYMENT_RETURN_CODE_5) {
            // After a successful payment the current order is reloaded into the adapter, totals
            // are refreshed and the paid view is shown.
            if (resultCode == PaymentActivity.PAYMENT_RESULT_CODE_SUCCESS) {
                adpterOrderDetail.update(manager.getCurOrder(), -1);
                updateTotal(adpterOrderDetail.getExistOrder(), true);
                onClickPaidOrder(null);
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        } else if (requestCode == 300) {
            // Reloads the manager's current order into ORDER view, only when both the manager and
            // the order exist.
            if (manager != null && manager.getCurOrder() != null) {
                adpterOrderDetail.update(manager.getCurOrder(), -1);
                updateView(ViewType.ORDER);
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        } else if (requestCode == 49374) { // barcode scanner result
            IntentResult scanResult = IntentIntegrator.parseActivityResult
                    (requestCode, resultCode, data);
            // A null parse result means this was not a scan, so the input field is cleared and
            // nothing is looked up.
            if (scanResult == null) {
                evBarcode.setText("");
                return;// not scan barcode
            }
            String barcode = scanResult.getContents();
            searchDish = null;
            if (barcode != null) {
                // An 18-digit code is split into digits 0–3 as a code and digit 4 as an offset.
                // For "123456789012345678" that gives 1234 and 5. The first match is tagged with
                // the full barcode.
                if (barcode.length() == 18 && TextUtils.isDigitsOnly(barcode)) {
                    String code = barcode.substring(0, 4);
                    String offset = barcode.substring(4, 5);
                    if(isQuickAdvanceView){
                        searchDish = adapterV3Actions.search(Integer.parseInt(code),
                                Integer.parseInt(offset));
                    }else {
                        searchDish = adapterBrowse.search(Integer.parseInt(code),
                                Integer.parseInt(offset));
                    }
                    if (searchDish != null && !searchDish.isEmpty()) {
                        searchDish.get(0).setTag(barcode);
                    }
                } else if (barcode.length() == 13 && TextUtils.isDigitsOnly(barcode)) {
                    searchDish = processBarcodeLen13(barcode);
                }
                // The barcode/SKU fallback runs only when no list came back at all. An empty list
                // from the 18-digit search is not null, so it skips the fallback.
                if (searchDish == null) {
                    //search for barcode available, or barcode same with sku
                    if(isQuickAdvanceView){
                        searchDish = adapterV3Actions.searchBarcode(barcode);
                    }else {
                        searchDish = adapterBrowse.searchBarcode(barcode);
                    }
                }
            }
            if (searchDish != null) {
                // One match is added straight away. Any other size, including an empty list, opens
                // a selection. With no list, a non-empty barcode leads to adding a new dish to the
                // menu.
                if (searchDish.size() == 1) {
                    addDishItem(searchDish.get(0), false);
                } else {
                    selectDishItem(searchDish, false);
                }
            } else {
                if (!TextUtils.isEmpty(barcode)) {
                    addDishToMenu(barcode);
                }
            }
        }else if(requestCode == 111){

            // Tutorial result. OK moves to the next step. Cancel steps back one, closes the
            // modifier dialog and redraws the tutorial.
            if(resultCode == Activity.RESULT_OK){

                next();

            }else if(resultCode == Activity.RESULT_CANCELED){
                step--;
                ActivityHelper.dismissDialog(mDialogDishModifier);
                addTutorial();
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == 541) {
            // A CURRENT_ORDER extra re-runs onNewIntent with the activity's own intent. Otherwise
            // data is reloaded in the background by LoadingAsyncTask with argument 1.
            if (data != null && data.getBooleanExtra
                    ("CURRENT_ORDER", false)) {
                onNewIntent(getIntent());
            } else {
                TaskHelper.execute(getActivity(), new LoadingAsyncTask(true), new Integer[]{1});
            }
        } else if (resultCode == 400) {
            String method = data.getExtras().getString("discount_type", null);
            String sku_list = data.getExtras().getString("discount_sku");
            int amount = data.getExtras().getInt("discount_amount", 0);
            String code = data.getExtras().getString("discount_name");
            String member_data = data.getExtras().getString("member");
            String data_result = data.getExtras().getString("dataresult");
            String category_list = data.getExtras().getString("discount_category");
            String reward_ext = data.getExtras().getString("stackable", null);
            String redeemCode = data.getExtras().getString("redeem_code", null);
            Order curOrder = adpterOrderDetail.getExistOrder();
            List<OrderDetail> items = curOrder.getAll(false);

            try {
                JSONObject json = new JSONObject(member_data);
                JSONObject data_result_json = new JSONObject(data_result);
                curOrder.setRedeemReward(new RedeemResults(data_result_json));

                EberMember member = new EberMember(json);
                // A member already on the order is reused so rewards it already holds stay with
                // it. Its name, id, phone and email are then refreshed from the new JSON.
                if(curOrder.getMember()!=null && curOrder.getMember() instanceof EberMember)
                    member = (EberMember) curOrder.getMember();
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }

                // Describes the reward for the member object. The value is stored as an amount
                // when method is "amount" and as a percentage otherwise.
                JSONObject reward_data = new JSONObject();
                reward_data.put("pos_redeem_method", method);
                reward_data.put("pos_redeem_category", category_list);
                reward_data.put("pos_redeem_sku", sku_list);
                if (method.equals("amount")){
                    reward_data.put("pos_redeem_amount", amount);
                }else{
                    reward_data.put("pos_redeem_percentage", amount);
                }

                reward_data.put("redeem_code", redeemCode);
                reward_data.put("redeem_name", code);
                reward_data.put("pos_redeem_extra", reward_ext);

                String reward_type = member.getRewardType(reward_data);
                // If this reward cannot stack on the existing ones, a dialog decides. The method
                // then returns early, skipping the adapter refresh and super.onActivityResult.
                if(member.canApplyMore(reward_data)){
                    member.addRewards(reward_data);
                    member.addRequestRedeemReward(data_result_json);

                    curOrder.setMember(member);
                    curOrder.setMembership(member.getMemberId());
                    curOrder.updateMemberOrderDetails(member);
                    // Maps the reward type to a case number. An unmatched type leaves -1, so the
                    // member is attached but no discount is applied.
                    int reward = -1;
                    switch (reward_type) {
                        case "BILL_DISCOUNT_AMOUNT":
                            reward = 0;
                            break;
                        case "BILL_DISCOUNT_PERCENTAGE":
                            reward = 1;
                            break;
                        case "ITEM_DISCOUNT_SKU_AMOUNT":
                            reward = 2;
                            break;
                        case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                            reward = 3;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                            reward = 4;
                            break;
                        case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                            reward = 5;
                            break;


                    }
                    switch (reward) {
                        case 0:
                            // Bill amount: an order-level discount line is added with the negated
                            // amount.
                            addEberDiscountByValue(curOrder, "Eber #" + code, "[DA]", -amount);
                            curOrder.setMember(member);
                            break;
                        case 1:
                            // Bill percentage: any value discount is removed first, then the order
                            // percentage and note are set.
                            curOrder.removeDiscountByValueOrder();
                            curOrder.setDirty(true);
                            curOrder.setDiscount(amount);
                            curOrder.setDiscountNote("Eber #" +
                                    code);

                            break;
                        case 2:
                            // SKU rewards discount each line whose item code appears in the SKU
                            // list string. Case 2 takes a fixed amount and case 3 a percentage.
                            for (OrderDetail od : items) {
                                if (od.getItemCode() != null
                                        && sku_list.contains(od.getItemCode())) {
                                    setItemDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 3:
                            for (OrderDetail od : items) {
                                if (od.getItemCode() != null
                                        && sku_list.contains(od.getItemCode())) {
                                    setItemPercentageDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 4:
                            // Category rewards match each line's unfiltered category name against
                            // the category list string, with the same amount/percentage split.
                            for (OrderDetail od : items) {
                                if (od.getCategoryNameWithoutFilter(true) != null
                                        && category_list.contains(od.getCategoryNameWithoutFilter(true))) {
                                    setItemDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;
                        case 5:
                            for (OrderDetail od : items) {
                                if (od.getCategoryNameWithoutFilter(true) != null
                                        && category_list.contains(od.getCategoryNameWithoutFilter(true))) {
                                    setItemPercentageDiscount(od, "Eber #" + code, amount);
                                }
                            }
                            break;

                    }
                }else{
                    // reward cannot be applied on top of the existing ones, let the user decide
                    DishManager.eventInfo("QuickOrder","Can not apply more need show popup");
                    showEberDiscountDialog(getActivity(), reward_type,curOrder,amount,"Eber #" +
                            code, sku_list, category_list, reward_data, data_result_json);
                    return;
                }


            } catch (JSONException e) {
                // On a parse failure the error is logged. Changes made before the failure stay on
                // the order, and the list is still refreshed.
                DishManager.eventError("QuickOrder","Parse Json data error400");
            }
            adpterOrderDetail.notifyDataSetChanged();
        } else if (resultCode == 401) {
            String member_data = data.getExtras().getString("member");
            String data_result = data.getExtras().getString("dataresult");
            double amount = data.getExtras().getDouble("amount");

            try {
                Order curOrder = adpterOrderDetail.getExistOrder();
                JSONObject json = new JSONObject(member_data);
                JSONObject data_result_json = new JSONObject(data_result);
                // Points results are stored on the order. A new member is built from the JSON and
                // a transaction is recorded with the result's transaction number and amount.
                IssuePointsResults results = new IssuePointsResults(data_result_json);
                curOrder.setIssuePoints(results);
                EberMember member = new EberMember(json);
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }
                member.addTransaction(results.getTransactionNo(), "",
                        "", amount);
                curOrder.setMember(member);
                curOrder.setMembership(member.getMemberId());
                curOrder.updateMemberOrderDetails(member);
            } catch (JSONException e) {
                DishManager.eventError("QuickOrder","Parse Json data error401");
            }
            adpterOrderDetail.notifyDataSetChanged();
        } else if (resultCode == 402) {
            Order curOrder = adpterOrderDetail.getExistOrder();
            // Each line whose discount note carries the reward marker has its discount zeroed and
            // its original price restored. A JSON error on one line does not stop the others.
            for (OrderDetail od : curOrder.getAll(false)) {
                try {
                    String note = (String)od.getOthers().get("item_discount_note");
                    if(note.contains("Eber")){
                        od.setDiscount(0.0,true);
                        od.setItemDiscountNote("");
                        od.setPriceValue(od.getOriginalPriceVal(true));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // After the lines are reset, the member, membership id and value discount are cleared
            // and the order is marked dirty so it gets saved.
            curOrder.setMember(null);
            curOrder.setMembership(null);
            curOrder.removeDiscountByValueOrder();
            curOrder.setDirty(true);
            curOrder.updateMemberOrderDetails(null);

            adpterOrderDetail.notifyDataSetChanged();
        }else if(resultCode == 403){
            //update member for quick
            String member_data = data.getExtras().getString("member");
            // Only the member details are replaced. Discounts on the order are left as they are.
            Order curOrder = adpterOrderDetail.getExistOrder();
            try {
                JSONObject json = new JSONObject(member_data);
                EberMember member = new EberMember(json);
                member.setDisplay_name(json.getString("display_name"));
                member.setMemberId(json.getString("id"));
                if (json.has("phone_code") && json.has("phone")) {
                    member.setPhone(json.getString("phone"));
                    member.setPhone_code(json.getString("phone_code"));
                }
                if (json.has("email")) {
                    member.setEmail(json.getString("email"));
                }
                curOrder.setMember(member);
                curOrder.setMembership(member.getMemberId());
                curOrder.updateMemberOrderDetails(member);
            }catch (JSONException e){
                DishManager.eventError("QuickOrder","Parse Json data error403");
            }
            adpterOrderDetail.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds a discount as a negative-priced line. A one-off dish whose id and master item code are
     * dishsId gets a single price of -value with one usage entry and goes through takeOrder. For
     * example, value 5 gives a line priced -5.0.
     */
    public void setDiscountAmt(long dishsId, String name, double value) {
        Dish dish = new Dish();

        List<Usage> usages = new ArrayList<Usage>();
        usages.add(new Usage((long)11, 1.0,0, null));

        Price price = new Price(dishsId, new Double(-value));
        price.setUsagesDish(usages);
        price.setUsagesInventory(usages);

        dish.setMasterItemCode(String.valueOf(dishsId));
        dish.setId(dishsId);
        dish.setName(name);
        dish.setMemberRedeempValue(0.0);
        dish.setWeightConversion(0.0);
        dish.addPrice(price);
        dish.setPriceProperty(0);
        takeOrder(new PriceDish(dish, 0));
    }

    /**
     * Applies a fixed-amount discount to one line. It is refused when above the user's allowed
     * discount or when the dish or price name has the "[ND]" marker. A value of 0 restores the
     * original price and clears the notes.
     */
    private void setItemDiscount(OrderDetail od, String message, double dataVal) {
        double price_before;
        double allowableDiscount = manager.userAllowableDiscount();
        if (dataVal > allowableDiscount) {
            AlertUtils.showDialogMsg(this, R.string.title_no_permission,manager.getContext().getString
                    (R.string.msg_no_permmsion_discount,new Double( dataVal)));
            return;
        }
        if(od.getDishName()!= null && od.getDishName().contains("[ND]")) {
            showToast(getString(R.string.can_not_apply_discount) + " " + od.getDishName());
            return;
        }
        if(od.getPriceName()!= null && od.getPriceName().contains("[ND]")) {
            showToast(getString(R.string.can_not_apply_discount) + " " + od.getDishName());
            return;
        }

        if (dataVal == 0) {
            od.setPriceValue(od.getOriginalPriceVal(false));
            od.setMessage("");
            od.setItemDiscountNote("");
        } else {
            // The base is the stored original price, or the current price when the original is 0.
            // It is saved as the original when none was stored, or when it was 0 while the current
            // price is positive. Later discounts and resets then start from the undiscounted
            // price.
            double originalPriceVal = od.getOriginalPriceVal(false);
            manager.getDish(od.getDishId());
            price_before = originalPriceVal;
            if (originalPriceVal == 0 )
                price_before = od.getPriceValue();
            if (!od.hasOriginalPriceVal(false) || (originalPriceVal == 0 && price_before > 0)) {
                od.setOriginalPriceVal(price_before);
            }

            // A negative base is refused with a toast. A zero base only accepts a discount of 100,
            // which sets the price to 0.
            if(price_before < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(price_before)+")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }else if (price_before == 0) {
                if (dataVal == 100) {
                    od.setPriceValue(new Double(0));

                    if (message.endsWith("#")) {
                        od.setItemDiscountNote(message.substring(0,
                                message.length() - 1));
                    } else {
                        od.setItemDiscountNote(message);
                    }
                }
            } else {
                // Example: base 10.0 and value 2 give price 8.0. A message "Promo #" becomes note
                // "Promo 2.0", and a message "Promo" becomes "Promo#2.0".
                od.setPriceValue(price_before - new Double(dataVal));

                if (message.endsWith("#")) {
                    od.setItemDiscountNote(message.substring(0,
                            message.length() - 1) + dataVal);
                } else {
                    od.setItemDiscountNote(message + "#" + dataVal);
                }
            }
        }
        // Every path past the early returns marks the line dirty, including the refused
        // negative-base case.
        od.setDirty(true);
    }



    /**
     * Checks run in a fixed order and each failure returns before detail is touched: permission
     * limit, "[ND]" in the dish name, then "[ND]" in the price name. For example, stored original
     * 0, current price 20, percent 25 gives base 20; 20 is saved as the original and the price
     * becomes 20 * 75 / 100 = 15.
     */
    private void setItemPercentageDiscount(OrderDetail detail, String note, double percent) {
        // Any percent above the user's allowed maximum brings up a no-permission dialog showing
        // the requested percent, and nothing is changed.
        double maxPercent = manager.userAllowableDiscount();

        if (percent > maxPercent) {
            AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, percent));
            return;
        }

        //Cannot apply discount to items marked [ND]
           String dishName= detail.getDishName();

           // The marker is matched anywhere in the name, case-sensitive; a null name skips the
           // check.
           if(dishName!=null && dishName.contains("[ND]"))
           {
               showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());
               return;
           }

        //Cannot apply discount to prices marked [ND]
        String priceName= detail.getPriceName();
        // The toast still names the dish, not the price, even when only the price name carries the
        // marker.
        if(priceName!=null && priceName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());

            return;
        }


        // An exact 0 cancels: the price goes back to the stored original, and the message and
        // discount note are cleared.
        if (percent == 0) {
            //Cancel percentage discount

            detail.setPriceValue(detail.getOriginalPriceVal(false));
            detail.setMessage("");
            detail.setItemDiscountNote("");

        } else {
            double orignalPrice = detail.getOriginalPriceVal(false);
            Dish dish = manager.getDish(detail.getDishId());


            // Using the stored original instead of the current price keeps discounts from
            // stacking. With original 10 and current 8 after a 20% discount, a new 50% gives 10 *
            // 50 / 100 = 5, not 4.
            double baseVal = (orignalPrice == 0 ? detail.getPriceValue() : orignalPrice);

            //if user enter "#", then no special display text
            if (note.endsWith("#"))
                detail.setItemDiscountNote(note.substring(0, note.length() - 1));
            else
                detail.setItemDiscountNote(note + " (" + manager.formatPercent(percent) + ")");

            //To keep the original price of it
            if (!detail.hasOriginalPriceVal(false) || (orignalPrice == 0 && baseVal > 0)) {
                // The original is saved on the first discount, or replaced when the stored one is
                // 0 and the current price is positive. This is what percent 0 later restores.
                detail.setOriginalPriceVal(baseVal);
            }

            // A negative base leaves the price unchanged; only the "(percent)" note set just above
            // remains, and the detail is still marked dirty at the end.
            if (baseVal < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(baseVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }
            //mustn't set price to negative number
            else if (baseVal == 0) {

                // price is already zero, only a full discount updates the note
                if (percent == 100) {
                    // At base 0 only a full discount replaces the note with the bare note; any
                    // lower percent keeps the "(percent)" note set above.
                    detail.setPriceValue(new Double(0));

                    if (note.endsWith("#"))
                        detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                    else
                        detail.setItemDiscountNote(note);
                }


            } else if (percent == 100)
            {
                //Set price to zero
                detail.setPriceValue(new Double(0));

                // The note for a full discount records the price given away, as note, "@" and the
                // formatted base price.
                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else
                    detail.setItemDiscountNote(note + " @ " + manager.formatPrice(baseVal, false));
            } else {
                // The result is passed through getPriceFormatted; for example, base 12 at 25%
                // gives 12 * 75 / 100 = 9 before formatting.
                detail.setPriceValue(manager.getPriceFormatted(null ,baseVal * (100 - percent) / 100));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else {
                    String sVal = manager.formatPercent(percent);
                    // Open dishes leave out the "@ base price" part of the note and show only the
                    // percent.
                    if (dish != null && dish.isOpen())
                        detail.setItemDiscountNote(note + " " + sVal);
                    else
                        detail.setItemDiscountNote(note + " " + sVal + " @ " + manager.formatPrice(baseVal, false));
                }
            }
        }


        // Every path that gets past the permission and "[ND]" checks ends here, including the
        // negative-base path.
        detail.setDirty(true);

    }

    /**
     * Follows exactly the same checks, base-price rule and note formats as
     * setItemPercentageDiscount. Any change to one must be made in the other, or the two discount
     * paths will give different prices and notes.
     */
    private void setDiscount(OrderDetail detail, String note, double percent) {
        double maxPercent = manager.userAllowableDiscount();

        if (percent > maxPercent) {
            AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, percent));
            return;
        }


        //Cannot apply discount to items marked [ND]
        String dishName= detail.getDishName();
        if(dishName!=null && dishName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());
            return;
        }

        //Cannot apply discount to prices marked [ND]
        String priceName= detail.getPriceName();
        if(priceName!=null && priceName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());

            return;
        }

        if (percent == 0) {
            //Cancel percentage discount

            detail.setPriceValue(detail.getOriginalPriceVal(false));
            detail.setMessage("");
            detail.setItemDiscountNote("");

        } else {
            double orignalPrice = detail.getOriginalPriceVal(false);
            Dish dish = manager.getDish(detail.getDishId());


            // For example, with no stored original and a current price of 7.5, the base is 7.5,
            // and that value is also stored as the original just below.
            double baseVal = (orignalPrice == 0 ? detail.getPriceValue() : orignalPrice);

            //if user enter "#", then no special display text
            if (note.endsWith("#"))
                detail.setItemDiscountNote(note.substring(0, note.length() - 1));
            else
                detail.setItemDiscountNote(note + " (" + manager.formatPercent(percent) + ")");

            //To keep the original price of it
            if (!detail.hasOriginalPriceVal(false) || (orignalPrice == 0 && baseVal > 0)) {
                // Saving the base here is what lets a later call with percent 0 put the
                // undiscounted price back.
                detail.setOriginalPriceVal(baseVal);
            }

            if (baseVal < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(baseVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }
            //mustn't set price to negative number
            else if (baseVal == 0) {

                // price is already zero, only a full discount updates the note
                if (percent == 100) {
                    detail.setPriceValue(new Double(0));

                    if (note.endsWith("#"))
                        detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                    else
                        detail.setItemDiscountNote(note);
                }


            } else if (percent == 100)
            {
                //Set price to zero
                detail.setPriceValue(new Double(0));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else
                    detail.setItemDiscountNote(note + " @ " + manager.formatPrice(baseVal, false));
            } else {
                // For example, base 40 at 10% gives 40 * 90 / 100 = 36 before formatting.
                detail.setPriceValue(manager.getPriceFormatted(null ,baseVal * (100 - percent) / 100));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else {
                    String sVal = manager.formatPercent(percent);
                    if (dish != null && dish.isOpen())
                        detail.setItemDiscountNote(note + " " + sVal);
                    else
                        detail.setItemDiscountNote(note + " " + sVal + " @ " + manager.formatPrice(baseVal, false));
                }
            }
        }


        detail.setDirty(true);


    }

    /**
     * Opens a live keyword-search dialog; tapping a result takes that dish into the order and
     * closes the dialog.
     */
    public void showAskSearchKeyword() {


        // A waiter who is neither admin nor cashier gets the permission dialog instead of the
        // search once the existing order's status is 2 or higher. Other roles always reach the
        // search.
        if (!(manager.isUserAdmin() || manager.isUserCashier())) {
            if (manager.isUserWaiter()) {

                if (adpterOrderDetail.getExistOrder() != null && adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.COOKING)
                {
                    openPermissionCreateNewOrderDialog();
                    return;

                }
            }
        }


        // A one-element array lets the anonymous watcher create the adapter on first use and keep
        // it across keystrokes, since captured locals must be final.
        final BrowseQuickSearchKeyWordAdapter[] browseQuickSearchKeyWordAdapter = {null};

        final AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_search_keyword, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.title_search_keyword));
        final EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
        final TextView textComment = ((TextView) view.findViewById(R.id.textViewResult));
        final ListView listView = (ListView) view.findViewById(R.id.listview_search);


        final View viewLine = view.findViewById(R.id.view_serach_line);
        viewLine.setVisibility(View.GONE);
        // Clears results left over from a previous dialog so that a tap can't pick a stale dish.
        searchDish = null;

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Input is trimmed and upper-cased before matching; at least two characters are
                // needed before any search runs.
                String text = s.toString().trim().toUpperCase();

                searchDish = null;



                if (text.length() >= 2) {

                    if (isQuickAdvanceView)
                        searchDish = adapterV3Actions.searchKeyword(text);
                    else
                        searchDish = adapterBrowse.searchKeyword(text);

                    // An empty result becomes null so that later checks need only test for null;
                    // an existing adapter is given that null list.
                    if (searchDish == null || searchDish.isEmpty()) {
                        textComment.setText(getString(R.string.msg_not_found));
                        searchDish = null;
                        viewLine.setVisibility(View.GONE);

                        if (browseQuickSearchKeyWordAdapter[0] != null)
                            browseQuickSearchKeyWordAdapter[0].updateData(searchDish);


                    } else {

                        textComment.setText(searchDish.size() + " " + getString(R.string.msg_results_found));
                        viewLine.setVisibility(View.VISIBLE);
                        // The adapter is created and attached on the first non-empty result only;
                        // later results go through updateData on the same instance.
                        if (browseQuickSearchKeyWordAdapter[0] == null) {
                            browseQuickSearchKeyWordAdapter[0] = new BrowseQuickSearchKeyWordAdapter(getApplicationContext(), manager, searchDish);
                            listView.setAdapter(browseQuickSearchKeyWordAdapter[0]);
                        }
                        else
                            browseQuickSearchKeyWordAdapter[0].updateData(searchDish);

                    }
                } else {
                    // Below two characters searchDish stays null, so a stale row tap has nothing
                    // to index.
                    textComment.setText("Enter 2 chars to start the search.");
                    viewLine.setVisibility(View.GONE);

                    if (browseQuickSearchKeyWordAdapter[0] != null)
                        browseQuickSearchKeyWordAdapter[0].updateData(searchDish);

                }
            }
        });

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // User cancelled the dialog
            }
        });

        // The dialog is created before the row listener is set because that listener needs it in
        // order to dismiss it.
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                hideKeyboardV2();
                // The row position indexes searchDish, the same list last handed to the adapter,
                // so rows and dishes line up.
                takeOrder(searchDish.get(position));

                alertDialog.dismiss();
            }

        });

    }

    /**
     * Hides the keyboard through the focused view's window token when there is one; otherwise it
     * falls back to toggleSoftInput with HIDE_IMPLICIT_ONLY.
     */
    private void hideKeyboardV2() {

        View view = BrowseQuick.this.getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }


    }

    /**
     * Turns a 13-digit code into an item code and searches the active adapter for it. A type
     * beginning "2#" takes the sku from BarCodeType; type "1" takes the first five digits; any
     * other type takes four. For example, "2012345678901" gives "20123" under "1" and "2012"
     * otherwise. A "2#" type with no sku leaves the item code null.
     */
    List<PriceDish> processBarcodeLen13(String text) {

        List<PriceDish> listOfDish = null;

        String itemCode = null;

        // the item code is taken from the barcode according to the configured barcode type
        String barcodeType = PrefManager.getBarcodeType(getContext());
        if (barcodeType.startsWith("2#")) {
            BarCodeType typeV2 = new BarCodeType(barcodeType, text);

            if (typeV2.sku != null)
                itemCode = typeV2.sku;

        } else {
            if (barcodeType.compareTo("1") == 0)
                itemCode = text.substring(0, 5);
            else
                itemCode = text.substring(0, 4);

        }
        // With both adapters unavailable the result stays null, and the caller then falls back to
        // a raw-text search.
        if (isQuickAdvanceView && adapterV3Actions != null)
            listOfDish = adapterV3Actions.searchBarcode(itemCode);
        else if (adapterBrowse != null)
            listOfDish = adapterBrowse.searchBarcode(itemCode);


        // Only the first match gets the full scanned text as its tag.
        if (listOfDish != null && !listOfDish.isEmpty())
            listOfDish.get(0).setTag(text);

        return listOfDish;
    }


    /**
     * Offers manual entry, a prefilled scan result, or a new camera scan. An 18-digit code is
     * split into a menu category (first four digits) and a sub-category (fifth digit):
     * "123456789012345678" searches category 1234, sub-category 5. A 13-digit code goes through
     * processBarcodeLen13.
     */
    public void showAskSearchBarcode(String barCodeResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_barcode, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.title_search_barcode));
        final EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
        final TextView textComment = ((TextView) view.findViewById(R.id.textViewResult));


        searchDish = null;
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString().trim().toUpperCase();

                searchDish = null;
                // The digits-only check keeps parseInt from throwing; four and one digits always
                // fit in an int.
                if (text.length() == 18 && TextUtils.isDigitsOnly(text)) {
                    String sMenuCat = text.substring(0, 4);
                    String sSubCat = text.substring(4, 5);


                    if (isQuickAdvanceView && adapterV3Actions != null)
                        searchDish = adapterV3Actions.search(Integer.parseInt(sMenuCat), Integer.parseInt(sSubCat));
                    else
                        searchDish = adapterBrowse.search(Integer.parseInt(sMenuCat), Integer.parseInt(sSubCat));

                    if (searchDish != null && !searchDish.isEmpty())
                        searchDish.get(0).setTag(text);


                } else if (text.length() == 13 && TextUtils.isDigitsOnly(text)) {

                    searchDish = processBarcodeLen13(text);

                }

                // The raw-text barcode search runs only when the earlier paths gave null. An empty
                // list from them skips it and is reported as not found.
                if (searchDish == null) {
                    if (isQuickAdvanceView && adapterV3Actions != null)
                        searchDish = adapterV3Actions.searchBarcode(text);
                    else
                        searchDish = adapterBrowse.searchBarcode(text);
                }

                if (searchDish == null || searchDish.isEmpty()) {
                    textComment.setText(getString(R.string.msg_not_found));
                    searchDish = null;
                } else {
                    textComment.setText(searchDish.size() + " " + getString(R.string.msg_results_found));
                }
            }
        });


        builder.setCancelable(true);

        // One match is added directly and several open a selection; a null list makes OK simply
        // close the dialog.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                {
                    if (searchDish != null) {

                        if (searchDish.size() == 1)
                            addDishItem(searchDish.get(0), true);
                        else
                            selectDishItem(searchDish, true);

                    }

                }

            }
        });
        // Starts a camera scan through IntentIntegrator from this activity; the button also closes
        // this dialog.
        builder.setNeutralButton(getString(R.string.button_scanner), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(BrowseQuick.this);
                scanIntegrator.initiateScan();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // User cancelled the dialog
            }
        });
        // The watcher is already attached, so setting the text here runs the search at once and
        // the dialog opens showing the match count.
        if (barCodeResult != null)
            editText.setText(barCodeResult);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Hands the unknown code to AlertUtils, which asks whether to add a dish for it.
     */
    private void addDishToMenu(String sku) {

        AlertUtils.showAskAddDishDialog(BrowseQuick.this, sku);


    }


    /**
     * Switches the screen to the barcode-printing view.
     */
    public void onClickPrintBarcode(View v) {

        updateView(ViewType.BARCODE);


    }

    /**
     * Runs only with no login or with cashier or print-bill access; otherwise nothing happens. An
     * order with new dishes is committed through AsyncTaskCheckOut, and any other order through
     * saveOrder. Printing starts only after the order is stored. Both outcomes refresh the order
     * list and call resetLastClick to release the click guard taken in the view handler.
     */
    public void onClickPrintReceipt(Order order, final int receiptTypePrintIndex, final boolean isIndividualPrint)
    {

        if (manager.getLogin() == null || manager.getLogin().canAccessCashier() || manager.getLogin().canAccessPrintBill()) {


            if (order.hasNewDish()) {
                // The task is started with a single argument of 0.
                TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, order, true, commitStatus, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        DishManager.logEvent("onClickPrintBill");


                        // Printing after a successful commit means the receipt is made from the
                        // order as stored.
                        printReceiptByReceiptPrinter(order, receiptTypePrintIndex, isIndividualPrint);

                            adpterOrderDetail.update(order,2);

                            adpterOrderDetail.notifyDataSetInvalidated();
                            DishManager.resetLastClick();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.update(order,3);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();

                    }
                }), new Integer[]{0});
            } else {
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        printReceiptByReceiptPrinter(order, receiptTypePrintIndex, isIndividualPrint);

                        adpterOrderDetail.update(order,2);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.update(order,3);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();

                    }

                });
            }


        }

    }

    /**
     * Stores the receipt type in PrefManager before each print. An individual print starts at
     * index 0 and, after each success, moves on to the next paid mode. With three paid modes it
     * prints 0, 1 and 2; count then reaches 3, the list size, so the type is reset to -1 and count
     * to 0.
     */
    private void printReceiptByReceiptPrinter(final Order order, int receiptTypePrintIndex, final boolean isIndividualPrint) {

        if (isIndividualPrint)
            PrefManager.setReceiptPrintType(BrowseQuick.this, 0);
        else
            PrefManager.setReceiptPrintType(BrowseQuick.this, receiptTypePrintIndex);

       AsyncTaskPrinter2  asyncTaskPrinter2=new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this, new OnCompleteListener()
        {
            @Override
            public void notifySuccess()
            {

                // The follow-up call passes false, so a count above 0 is what keeps the loop going
                // after the first print.
                if(isIndividualPrint || count>0)
                {
                    count++;
                    if (count!= order.getPaidMode().getList().size() ) {

                        printReceiptByReceiptPrinter(order, count,false);

                    } else {

                        PrefManager.setReceiptPrintType(BrowseQuick.this, -1);
                        count=0;

                    }
                }

                else
                {
                    PrefManager.setReceiptPrintType(BrowseQuick.this, -1);
                    count=0;
                }

            }

            @Override
            public void notifyFailure() {

                // A failed print stops the loop and resets both count and the print type.
                count=0;
                PrefManager.setReceiptPrintType(BrowseQuick.this, -1);

            }
        },false,order,false,false);
        // The not-set-up message text is passed into autoPrint.
        asyncTaskPrinter2.autoPrint(getString(R.string.msg_printer_billing_not_setup));
    }

    /**
     * lastClick ignores repeated taps; an order with no items releases the guard at once. The
     * choice dialog appears only when the show-print-type preference is on and the paid type is
     * exactly "Spilt".
     */
    public void onClickPrintReceipt(View view) {

        if (DishManager.lastClick(this))
            return;

        final Order order = adpterOrderDetail.getExistOrder();

        if (order != null && order.getAll(false).size() > 0)

        {


            if (PrefManager.getReceiptShowPrintType(this) && order.getPaidMode().getPaidType(false).compareTo("Spilt") == 0) {

                SetupMultiplePaymentReceiptDialog setupMultiplePaymentReceiptDialog = new SetupMultiplePaymentReceiptDialog(BrowseQuick.this, order, manager, order.getPaidMode().getList(), new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() {
                    @Override
                    public void onClickSelectReceiptType(int modeNumber, String modeString) {


                        // Choice 0 maps to -1 and choice 1 to -2; higher choices skip the two
                        // fixed options, so choice 3 prints payment index 1.
                        if (modeNumber == 0) {
                            modeNumber = -1;

                        } else if (modeNumber == 1) {
                            modeNumber = -2;

                        } else {
                            modeNumber -= 2;//Skip the first two options
                        }

                        // -2 marks an individual print; printReceiptByReceiptPrinter then stores
                        // 0, not -2, as the starting type.
                        onClickPrintReceipt(order, modeNumber, modeNumber == -2 ? true : false);

                    }
                });
                setupMultiplePaymentReceiptDialog.openReceiptTypeDialog();


            } else {

                // Without the choice dialog, -1 is used as the receipt type for a single,
                // non-individual print.
                onClickPrintReceipt(order, -1,false);
            }

        }
        else
        {
            DishManager.resetLastClick();
        }

    }

    /**
     * Refreshes the order's formatted totals and copies bill-level settings onto every line.
     * Orders with status above 6 are left untouched.
     */
    void updatePayment(Order o) {
        if (o.getStatus() > OrderDetail.STATUS.BILLED) return;
        List<OrderDetail> orderDetails = o.getAll(false);
        o.setPrintedSubTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getSubTotalAmount()));
        o.setPrintedDiscount(manager.getPriceFormatted(o.getFormatterCurrency(), o.getDiscountAmount()));
        o.setPrintedTaxBefore(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTaxBeforeDiscountAmount(false)));
        o.setPrintedTax1(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax1Amount()));
        o.setPrintedTax2(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax2Amount()));
        o.setPrintedTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTotalAmount()));
        // The paid rounding is read before the printed actual total is set and written back after
        // it, so the order keeps the rounding it had when this method was entered.
        double paidRounding = o.getPaidRounding();
        o.setPrintedActualTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getPrintedActualTotal()));
        PaymentMode paidMode = o.getPaidMode();
        // When the tendered amount exceeds the actual total, the printed actual total shows the
        // tendered amount instead. For example, 20.00 tendered on a 17.50 bill prints 20.00.
        if (paidMode != null && paidMode.getPaidAmount(false) > o.getPrintedActualTotal()) {
            o.setPrintedActualTotal(manager.getPriceFormatted(o.getFormatterCurrency(), paidMode.getPaidAmount(false)));
        }
        o.setPaidRounding(paidRounding);
        // The order is marked dirty so that it is saved, while each detail is reset to not dirty
        // after it receives the copied values.
        o.setDirty(true);
        for (OrderDetail oD : orderDetails) {
            oD.setOthers("special_note", o.getSpecialNote());
            // The cancel note is copied only when the order has one, so an empty order note never
            // overwrites a line's own cancel note.
            if (!TextUtils.isEmpty(o.getCancelNote())) {
                oD.setCancelNote(o.getCancelNote());
            }
            oD.setOthers("discount_note", o.getDiscountNote());
            oD.setOthers("agent_code", o.getAgentCode());
            oD.setDiscount(o.getDiscount(), true, o);
            oD.setBillTaxBefore(o.getTaxBeforeName(), o.getTaxBefore(true));
            oD.setTax1(o.getTax1Name(), o.getTax1());
            oD.setTax2(o.getTax2Name(), o.getTax2(), o.getTax2BeforeTax());
            oD.setPaidTip(o.getPaidTip());
            oD.setPaidRounding(o.getPaidRounding());
            oD.setPaidMode(o.getPaidMode());
            oD.setDirty(false);
        }
    }

    /**
     * Hides the custom keyboard only when both the payment layout and the keyboard exist.
     */
    private void closeKeyboard() {

        if (lPayment != null && mCustomKeyboard != null) {
            mCustomKeyboard.hideCustomKeyboard();
        }
    }

    /**
     * Drawer button handler. A dirty order is saved first and the drawer opens only after the save
     * succeeds; a clean order goes straight to the drawer. Every return path resets the last-click
     * guard so the button works again.
     */
    public void onClickOpen(View view) {
        // lastClick returns true for a repeated tap, which is dropped without any further action.
        if (DishManager.lastClick(this)) {
            return;
        }

        // When a user is logged in, they need both cashier and cash-drawer rights. With no login
        // the check is skipped.
        if (manager.getLogin() != null && (!manager.getLogin().canAccessCashier() || !manager.getLogin().canAccessCashDrawer())) {
            showMessage(getString(R.string.msg_error_dont_have_permission_authorize_payment_and_open_drawer));
            DishManager.resetLastClick();
            return;
        }
        final Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getDirty()) {

            TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, o, true, commitStatus, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    DishManager.logEvent("onClickOpen");
                    // The paid confirmation is shown for an unpaid order (status below 7) when a
                    // non-zero tendered amount differs from the paid rounding, or when the
                    // quick-order preference always asks for it.
                    if (commitStatus > 0 && o.getStatus() < OrderDetail.STATUS.PAID
                            && ((o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false))
                            || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this))) {
                        showPaidConfirmDialog();
                    }
                    if (manager.isUserCashDrawer()) {
                        new AsyncTaskOpenDrawer(BrowseQuick.this, 2).autoOpen(false);

                        DishManager.resetLastClick();
                    } else {
                        AlertUtils.showToast(BrowseQuick.this, R.string.msg_no_access_cashdrawer);

                        DishManager.resetLastClick();
                    }
                }

                @Override
                public void notifyFailure() {
                    // When the save fails, the list is invalidated so it redraws from the order's
                    // current data.
                    adpterOrderDetail.notifyDataSetInvalidated();

                    DishManager.resetLastClick();
                }
            }), 0);
        } else {
            Boolean[] setEnableStatus = manager.getUI().getSetEnableStatus();
            // Without a save, the confirmation is gated on the first entry of the UI enable-status
            // array being false, in addition to the same paid-amount or preference test.
            if (!((setEnableStatus != null) && (setEnableStatus.length >= 0) && (setEnableStatus[0])) && o != null && o.getStatus() < OrderDetail.STATUS.PAID &&
                    (o != null && o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false) || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this))) {
                showPaidConfirmDialog();
            }
            if (manager.isUserCashDrawer()) {
                new AsyncTaskOpenDrawer(BrowseQuick.this, 2).autoOpen(false);
                if (o != null && o.getPaidMode() != null && o.getPaidMode().getPaidAmount(false) != 0 && o.getPaidRounding() != o.getPaidMode().getPaidAmount(false) || PrefManager.getQuickOrderShowConfirmationPaid(BrowseQuick.this)) {
                    showPaidConfirmDialog();
                }
            } else {
                AlertUtils.showToast(BrowseQuick.this, R.string.msg_no_access_cashdrawer);
            }
            DishManager.resetLastClick();
        }
    }

    /**
     * Opens the tax-holder dialog with selector 1. The caller must have a positive allowed
     * discount, and orders with a member attached are refused with a message naming the
     * membership. dialogTax1 and dialogTax2 repeat these checks with selectors 2 and 3.
     */
    public static void dialogTaxBeforeDiscount(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 1);
            }
        }
    }

    public static void dialogTax1(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 2);
            }
        }
    }

    public static void dialogTax2(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showTaxHolderDialog(activity, order, 3);
            }
        }
    }

    /**
     * Opens the percentage-style bill discount dialog under the same permission and member checks
     * as the tax dialogs.
     */
    public static void dialogBillDiscount(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
        } else {
            if (order.getMember() != null) {
                com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
            } else {
                DiscountHolder.showDialog(activity, order);
            }
        }
    }

    /**
     * Same checks as dialogBillDiscount, but it uses an early return and opens DiscountHolder's
     * discount-by-value dialog.
     */
    public static void dialogBillDiscountForValue(Activity activity, Order order) {
        if (DishManager.getInstance().userAllowableDiscount() <= 0) {
            Toast.makeText(activity, activity.getResources().getString(R.string.msg_dont_have_permission_for_discount), Toast.LENGTH_SHORT).show();
            return;
        }
        if (order.getMember() != null) {
            com.peldetia.android.cafe.helper.AlertUtils.showDialogMsg(activity, R.string.dialog_title_discount_not_allowed, activity.getString(R.string.msg_discount_is_not_allowed, order.getMembership()));
        } else {
            DiscountHolder.showDialogWithDiscountByValue(activity, order);
        }
    }

    /**
     * Tapping the total offers reopen or new order, but only for a reopenable order that has at
     * least one detail.
     */
    public void onClickTotal(View view) {
        Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getAll(false).size() > 0 && o.canReopen()) {
            dialogAskForReopenOrNewOrder(o, 0);
        }
    }

    /**
     * Shows the change, short or over-pay dialog built from the order total, paid rounding and
     * paid mode. An empty order unlocks the paid flow and switches to the PAID view. When CheckOut
     * returns an empty message, no dialog appears.
     */
    public void showPaidConfirmDialog() {

        Order o = adpterOrderDetail.getExistOrder();
        if (o == null || o.getAll(false).size() <= 0) {
            lockPaidOrder = false;
            updateView(ViewType.PAID);
            return;
        }
        PaymentMessage message = CheckOut.getMessage(manager, o.getTotalAmount(), o.getPaidRounding(), o.getPaidMode());

        if (!TextUtils.isEmpty(message.getMessage())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Over-payment is tested before the change sign, so an over-paid bill gets the
            // over-pay title even if its change is positive.
            if (message.getOverPay() > 0)
                builder.setTitle(R.string.dialog_title_payment_over);
            else if (message.getChange() < 0)
                builder.setTitle(R.string.dialog_title_payment_short);
            else
                builder.setTitle(R.string.dialog_title_payment_change);
            builder.setMessage(Html.fromHtml(message.getMessage()));

            // Short payment offers only Exact, which splits the payment before marking the order
            // paid.
            if (message.getChange() < 0) {
                builder.setPositiveButton(R.string.keyboard_exact, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        splitPayment();
                        onPaidOrder();
                    }

                });
            } else if (message.getOverPay() > 0) {
                // Over-payment offers Exact, which splits the payment, or Over pay, which keeps
                // the tendered amount as it is and marks the order paid.
                builder.setPositiveButton(R.string.keyboard_exact, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        splitPayment();
                        onPaidOrder();
                    }

                });
                builder.setNeutralButton(R.string.button_over_pay, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onPaidOrder();
                    }

                });
            } else {
                builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onPaidOrder();
                    }
                });
            }
            // Cancel leaves the order unpaid and releases both the click guard and lockPaidOrder.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    DishManager.resetLastClick();
                    lockPaidOrder = false;
                }
            });

            builder.create().show();
        }
    }

    /**
     * Marks the order paid, then prints the bill if a paid printer is available and quick-paid
     * printing is enabled. updatePaidOrder runs whether printing succeeds or fails, so a printer
     * error never stops the paid update.
     */
    void confirmOrder(final Order o) {
        paidOrder(o);
        if (PrefManager.getPaidPrinter(this).isAvailable() && PrefManager.getPaidPrinterQuickPaid(this)) {
            int printingCopy = PrefManager.getPrintingCopy(this);
            // A copy count of zero or less is raised to one, so one copy is always printed when
            // printing happens.
            if (printingCopy <= 0) printingCopy = 1;
            new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    updatePaidOrder(o);
                }

                @Override
                public void notifyFailure() {
                    updatePaidOrder(o);
                }
            }, false, o, false, true, printingCopy).autoPrint(getString(R.string.msg_printer_billing_not_setup));
        } else {
            updatePaidOrder(o);
        }
    }

    /**
     * Asks whether to award the member points on this bill. For an EberMember the amount shown is
     * the paid amount taken with argument true; for other members it is the order's member
     * issue-points amount.
     */
    void dialogAskMemberIssuePoints(final AbstractJSONMember m, final Order o) {
        String s = (o.getMember() instanceof EberMember) ? manager.formatPrice(o.getPaidMode().getPaidAmount(true), false) : manager.formatPrice(o.getMemberIssuePointsAmount(), false);

        AlertUtils.showConfirmationDialog(BrowseQuick.this, getString(R.string.title_member_rewards_confirmation),
                getString(R.string.msg_member_rewards_confirmation, m.getMemberInfo(), s), new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        // On confirmation, the bill is closed with the member service first, and
                        // the order is confirmed only if that call succeeds. If it fails, an error
                        // is shown and the order is not confirmed here.
                        TaskHelper.execute(getActivity(), new AsyncTaskMemberClosedBill(BrowseQuick.this, m, manager, o, new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                                confirmOrder(o);
                            }

                            @Override
                            public void notifyFailure() {
                                AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_error_update_member, R.string.msg_error_update_member);
                            }
                        }, false), "");
                    }

                    @Override
                    public void notifyFailure() {
                        // Declining the reward still confirms the order, just without issuing
                        // points.
                        confirmOrder(o);
                    }
                });
    }

    /**
     * Refunds the member's bill and, only on success, goes on to ask for the reopen reason. On
     * failure an error is shown and the reopen does not continue.
     */
    void dialogAskMemberRefundIssuePoints(final AbstractJSONMember m, final Order o) {
        TaskHelper.execute(BrowseQuick.this, new AsyncTaskMemberRefundBill(BrowseQuick.this, m, manager, o, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                getReopenReason(false, o);
            }

            @Override
            public void notifyFailure() {
                AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_error_update_member, R.string.msg_error_update_member);
            }
        }, false), "");
    }

    /**
     * Pay action. It checks cashier rights, may open the drawer, saves the order with status 2,
     * and then goes either to the member points step or straight to confirmOrder.
     */
    public void onPaidOrder() {
        final Order o = adpterOrderDetail.getExistOrder();
        if (o != null && o.getAll(false).size() > 0) {
            // Only cashier rights are needed here, unlike onClickOpen, which also needs drawer
            // rights. A refusal clears both the click guard and the paid lock.
            if (manager.getLogin() != null && !manager.getLogin().canAccessCashier()) {
                showMessage(getString(R.string.msg_error_dont_have_permission_authorize_payment));
                DishManager.resetLastClick();
                lockPaidOrder = false;
                return;
            }
            // For paid types set to open the drawer, the drawer is opened before the checkout save
            // starts, not after it.
            if (isOpenDrawerPaidType()) {
                new AsyncTaskOpenDrawer(this, 1).autoOpen(false);
            }

            TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, o, true, 2, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    lockPaidOrder = false;

                    // A member whose bill still needs closing is sent to the points dialog, which
                    // calls confirmOrder itself, so this path returns early to avoid confirming
                    // the order twice.
                    if (o.getMember() != null && o.getMember() instanceof AbstractJSONMember) {
                        final AbstractJSONMember m = (AbstractJSONMember) o.getMember();
                        if (m.needClosedBill(manager, o)) {
                            dialogAskMemberIssuePoints(m, o);
                            return;
                        }
                    }
                    confirmOrder(o);
                }

                @Override
                public void notifyFailure() {
                    adpterOrderDetail.notifyDataSetInvalidated();

                    DishManager.resetLastClick();
                    lockPaidOrder = false;
                }
            }), 0);

        } else {
            // With no order or no details there is nothing to pay, so the screen switches to the
            // PAID view.
            updateView(ViewType.PAID);
        }
    }

	/**
	 * A null view marks an internal re-entry, such as after a payment note is entered, and skips
	 * the busy check that a real button tap must pass.
	 */
	public void onClickPaidOrder(View view) {

		if (DishManager.lastClick(this) && view != null) {

			DishManager.eventInfo("QuickOrder", "Quick Order is Busy!");

			return;
		}

		lockPaidOrder = true;

		final Order order = adpterOrderDetail.getExistOrder();

		clearItemView();

		// Status 7 is the code paidOrder writes as "PAID", so with no open unpaid order the button
		// switches between the paid and saved lists instead of paying.
		if (order == null || order.getStatus() >= OrderDetail.STATUS.PAID) {
			// show paid list
			lockPaidOrder = false;
			if (vType == ViewType.PAID) {
				updateView(ViewType.SAVED);
			} else {
				updateView(ViewType.PAID);
			}
			return;
		}

		// check if a payment note is required for the paid type; if yes, a
		// dialog asking for it will be displayed
		if (TextUtils.isEmpty(order.getSpecialNote())) {
			final PaymentSetting paymentSetting = order.getPaidMode().getDefaultPaymentSetting();

			if (order.getPaidMode().mustPaymentNote()) {

				OnCompleteListenerWithValue listener = new OnCompleteListenerWithValue() {
					@Override
					public void notifySuccess(Object value) {
						// A String result is the entered note, which is saved before re-entering
						// with a null view; any other value counts as a cancelled prompt and
						// unlocks the button.
						if (value instanceof String) {
							order.setSpecialNote((String) value, false);
							adpterOrderDetail.notifyDataSetInvalidated();
							onClickPaidOrder(null);
						} else {
							showToast(getString(R.string.error_payment_note_is_required));
							DishManager.resetLastClick();
							lockPaidOrder = false;
						}
					}

					@Override
					public void notifyFailure(Object value) {
						DishManager.resetLastClick();
						lockPaidOrder = false;
					}
				};
				AlertUtils.showPaymenNote(this, order, paymentSetting, listener);

				return;
			}
		}

		// A true result means a terminal took over the payment or rejected the amount, so this
		// flow must stop here.
		if (checkPaymentTerminal(order)) {
			return;
		}

		final Order existOrder = adpterOrderDetail.getExistOrder();
		// Reward redemption and point issuing run only for Eber members; the else branch below
		// runs the same split and confirmation logic for other orders.
		if(existOrder.getMember()!=null&&existOrder.getMember() instanceof EberMember){
		EberMember member = (EberMember) existOrder.getMember();
		// redeem the requested Eber rewards
		if(member.getRequestRedeemRewards()!=null){
			JSONArray redeemArry = member.getRequestRedeemRewards();

			// Starts one AsyncRedeemEber task for each requested reward; an exception on one entry
			// is logged and the loop moves to the next.
			for(int i = 0 ; i < redeemArry.length(); i++){
				
				try {
					JSONObject jObj=redeemArry.getJSONObject(i);
					RedeemResults rd = new RedeemResults(jObj);
					
					CloudManager cloudManager = new CloudManager(getActivity(), manager);
					if(jObj!=null){
						String customer_id=member.getMemberId();
					String coturi = rd.getRedeemCode();
					String coomCx = rd.getQuantity();
					String coomCode=rd.getCustomStoreId();
					
					cloudManager.getPlanManager();
					String coomCid = MyPlan.getPlanOption1EberID(getActivity());
					Activity coomAc = getActivity();
					
						AsyncRedeemEber asyncRedeemEber = new AsyncRedeemEber(customer_id, coturi, coomCx, coomCode, coomCid, coomAc, existOrder, null,"0",null);
						asyncRedeemEber.execute(new String[0]);
					
					// This is the AsyncTask's lifecycle state right after launch, not the result
					// of the redemption.
					String coomSTat = asyncRedeemEber.getStatus().toString();

					DishManager.eventInfo("Payment", coomSTat);
					
					}
				} catch (Exception e) {
					DishManager.eventError("Payment", e.getMessage());
				}  
			}	
		}
		// issue Eber points
		if (existOrder.getIssuePoints()!=null && existOrder.getIssuePoints().toString()!=null
				&& !existOrder.getIssuePoints().toString().isEmpty())
		{
			Log.d("POSTIssueEXEC", "test");
			try {
					    // The stored issue-points value is parsed as generic JSON; a value that is
					    // not an object leaves issueObject null.
					    Object issuePoints = new JSONTokener(existOrder.getIssuePoints().toString()).nextValue();
					    JSONObject issueObject = null;
					    if (issuePoints instanceof JSONObject){ 
					      issueObject = (JSONObject)issuePoints;
					    } 
	
						IssuePointsResults issuePointsresults = new IssuePointsResults(issueObject);
						CloudManager cloudManager = new CloudManager(getActivity(), manager);
						String emil=member.getEmail();
						String phone=member.getPhone();
						String phoneC = member.getPhoneCode();
						String poits=issuePointsresults.getAmount();
						cloudManager.getPlanManager();
						String coomCid = MyPlan.getPlanOption1EberID(getActivity());
						Activity coomAc = getActivity();
						
						AsyncIssuePoints asyncIssuePoints = new AsyncIssuePoints( emil, phone,phoneC,poits,"0", coomCid, coomAc, existOrder, null,null);
					    asyncIssuePoints.execute(new String[0]);
						String coomSTat_poits = asyncIssuePoints.getStatus().toString();
						
						Log.d("POSTRedeemExe",coomSTat_poits);
				}
			 catch (JSONException e) {
				 Log.d("POSTRedeemExc",e.toString());
			}  
		}
		
				// When no tender amount was entered, splitPayment runs before the confirmation
				// check.
				if (existOrder.getPaidMode().getTenderAmount() == 0.0) {
					splitPayment();
				}
			// The confirmation is shown when a nonzero paid amount differs from the rounded total,
			// e.g. paid 10.05 against rounding 10.00, or when the preference always asks.
			if ((existOrder.getPaidMode() != null && existOrder.getPaidMode().getPaidAmount(false) != 0.0 && existOrder.getPaidRounding() != existOrder
							.getPaidMode().getPaidAmount(false)) || PrefManager.getQuickOrderShowConfirmationPaid(this)) {
				showPaidConfirmDialog();
			} else {
			 
				onPaidOrder();
			}
		} else {
			if (order.getPaidMode().getTenderAmount() == 0.0) {
				splitPayment();
			}
			if ((order.getPaidMode() != null && order.getPaidMode().getPaidAmount(false) != 0.0 && order.getPaidRounding() != order
							.getPaidMode().getPaidAmount(false)) || PrefManager.getQuickOrderShowConfirmationPaid(this)) {

				showPaidConfirmDialog();
			} else {
				onPaidOrder();
			}

		}

	}

	/**
	 * Computes the merged detail list and the auto-print-cancel flag first. It then reports
	 * success straight away when the order has no items or no data or print changes, so callers
	 * can chain on it either way.
	 */
	private void saveOrder(Order order, OnCompleteListener onCompleteListener) {


		List<OrderDetail> lOrderDetail = new ArrayList<OrderDetail>();
		boolean autoPrintCancelOrder = 	mergeOrders(lOrderDetail, getAutoPrintCancelOrder(BrowseQuick.this, order),
			getAutoPrintTransferOrder(BrowseQuick.this, order), null);

			if (order == null || order.getAll(false).isEmpty() || !(order.getDirty() || order.getPrintDirty())) {
				if(onCompleteListener != null){
					onCompleteListener.notifySuccess();
				}
				return;
			}
			
			onClickSave(lOrderDetail, autoPrintCancelOrder, order, onCompleteListener);
	}
	
	/**
	 * Returns true when the payment was handed to a terminal or refused, and false when the normal
	 * in-app paid flow should continue.
	 */
	boolean checkPaymentTerminal(Order order){
		PaymentDetail paymentDetail = order.fullFillPayment();
		if(paymentDetail!=null){
			String paymentTerminal = paymentDetail.getType().getPaymentSetting().getPaymentTerminal();
	    	if(!TextUtils.isEmpty(paymentTerminal)){
	    		
	    		String paymentTypeName = paymentDetail.getType().toString();
	    		
	        	final double amountPaid;
	        	// An amount of zero means the collected total. A negative amount means the
	        	// remaining balance, e.g. total 50 with 20 collected gives 30. A positive amount
	        	// is used as entered.
	        	if(paymentDetail.getAmount()==0){
	        		amountPaid = order.getCollectedAmount(true);
	        	} else if(paymentDetail.getAmount()<0){
	        		amountPaid = order.getPrintedActualTotal()-order.getCollectedAmount(true);
	        		// A balance of zero or less cannot be sent to a terminal, so the button is
	        		// unlocked and the attempt ends.
	        		if(amountPaid<=0){
	        			showToast("Invalid payable amount ("+manager.formatPrice(order.getPrintedActualTotal(), true)+") for Payment Type "+paymentTypeName);
	        			DishManager.resetLastClick();
	        			lockPaidOrder = false;
	                	return true;
	        		}
	        	} else {
	        		amountPaid = paymentDetail.getAmount();
	        	}
	    		
	    		if(PaymentActivity.checkMakePayment(this, paymentTerminal)){
	    			
	    			final int returnCode = PaymentActivity.PAYMENT_RETURN_CODE_5;
	            	
	            	// The order is saved before the terminal call, and the payment detail is read
	            	// again after saving so the terminal and type match the stored order.
	            	saveOrderOnly(new OnCompleteListener() {
						
						@Override
						public void notifySuccess() {
							PaymentDetail savedPaymentDetail = order.fullFillPayment();
							String savedPaymentTerminal = savedPaymentDetail.getType().getPaymentSetting().getPaymentTerminal();
							String savedPaymentTypeName = savedPaymentDetail.getType().toString();

	    					// The lock is released here only when makePayment returns true;
	    					// otherwise it stays set while the terminal is still working.
	    					if(PaymentActivity.makePayment(BrowseQuick.this, returnCode, savedPaymentTerminal, order, savedPaymentTypeName, amountPaid)){
	    		    			DishManager.resetLastClick();
	    		    			lockPaidOrder = false;
	    		    		}						
						}
						
						@Override
						public void notifyFailure() {
			    			DishManager.resetLastClick();
			    			lockPaidOrder = false;
						}
					});
					
			    	return true;
	    		}
	    	}
		}

    	return false;
	}

	private void paidOrder(Order order) {

		if (order != null) {
			DishManager.eventInfo("QuickOrder", "Paid Order: " + order.getReceiptNo());
		}
		
		// A missing or zero payment mode is treated as a free or unspecified payment and filled
		// with the default paid type for the full total, keeping the earlier rounding value.
		if (order.getPaidMode() == null || (order.getPaidMode() != null && order.getPaidMode().getPaidAmount(false) == 0.0)) {
			// set the paidAmount for the free use case
			double paidRounding = order.getPaidRounding();
			PaymentMode paymentMode = new PaymentMode(order);
			// The printed actual total is used when nonzero, with the printed total as the
			// fallback.
			if (order.getPrintedActualTotal() != 0.0) {
				paymentMode.add(getPaidType(null,null).getName(true), order.getPrintedActualTotal(), order.getPrintedActualTotal());
			} else {
				paymentMode.add(getPaidType(null,null).getName(true), order.getPrintedTotal(), order.getPrintedTotal());
			}
			order.setPaidMode(paymentMode);
			order.setPrintedActualTotal(paymentMode.getPaidAmount(false));
			order.setPaidRounding(paidRounding);
		}
		
		// Status 7 marks the order paid before the adapter refreshes and the timer restarts.
		order.updateOrderStatus(manager, OrderDetail.STATUS.PAID, "PAID");

		adpterOrderDetail.update(order, 2);
		adpterOrderDetail.notifyDataSetInvalidated();

		startTimer(true);
	}

	public void onClickViewPaidOrderList(View view) {
		updateView(ViewType.PAID);
	}

	public void onClickViewTable(View view) {
		updateView(ViewType.TABLE);
	}

	public void onClickViewPendingOrderList(View view) {
		updateView(ViewType.SAVED);
	}

	/**
	 * Update the corresponding UI
	 * 
	 * @param order the paid order
	 */
	private void updatePaidOrder(Order order) {
		// Clearing the dirty flag stops saveOrder from treating the paid order as having unsaved
		// changes.
		order.setDirty(false);

		manager.sendPaidNotification();

		adpterOrderDetail.update(order, 2);
		adpterOrderDetail.notifyDataSetInvalidated();

		// Moves to the history view and frees the click debounce so the next action is accepted.
		updateView(ViewType.HISTORY);
		
		DishManager.resetLastClick();
	}

	/**
	 * check if the current Menu has expired
	 * 
	 * @return true if the menu has expired
	 */
	boolean checkPromotionHasExpired() {

		// An order that already has items is never interrupted by a menu reload, even if the menu
		// has expired.
		Order order = adpterOrderDetail.getExistOrder();
		if (order != null && !order.getAll(false).isEmpty()) {
			return false;
		}

		// The advanced-view data source is checked when that view is active; otherwise the browse
		// adapter decides.
		if (isQuickAdvanceView && quickDishItemDataSourceV3 != null && quickDishItemDataSourceV3.checkCategoryMasterHasExpired()) {
			// advanced view menu has expired
		} else if (adapterBrowse != null && adapterBrowse.checkCategoryMasterHasExpired()) {
			// browse menu has expired
		} else {
			return false;
		}

		showToast(this.getResources().getString(R.string.mesg_promotion_outdated));

		// Reloads the menu in the background; the true result tells callers to stop the current
		// action.
		TaskHelper.execute(this.getActivity(), new LoadingAsyncTask(false), new Integer[] { 1 });

		Log.d("QuickOrder", "Reloading the menu");

		return true;
	}

	public void onClickNewOrder(View view) {
		newOrder(null);
	}

	/**
	 * A null viewType falls back to the default view, or to TABLE when the table view is forced.
	 */
	private void newOrder(ViewType viewType) {
		resetOrder();
		
		if(viewType == null){
			viewType = getDefaultViewType();
			if(showTableView!=null && showTableView){
				viewType = ViewType.TABLE;
			}
		}
		
		// With the table view forced, the table picker opens first unless the current order
		// already has a table number.
		if(vType!=ViewType.TABLE && showTableView!=null && showTableView){
			if(adpterOrderDetail.getExistOrder()!=null && !TextUtils.isEmpty(adpterOrderDetail.getExistOrder().getTable().getTableNo())){
				updateView(viewType);
			} else {
				onClickViewTable(null);
			}
		} else {
			updateView(viewType);
		}
	}

	/**
	 * Clears the manager's current order, the item preview, the payment panel and the order list
	 * in that sequence, then hides the keyboard and refreshes the dish count.
	 */
	public void resetOrder() {
		manager.resetCurOrder(false);
		// clear category preview
		onClickClearItemView(null);
		// clear payment view
		clearPayment(true);
		// clear order list
		adpterOrderDetail.update(null, -1);
		adpterOrderDetail.notifyDataSetInvalidated();

		if (mCustomKeyboard.isCustomKeyboardVisible()) {
			mCustomKeyboard.hideCustomKeyboard();
		}
		
		updateDishQtyTextView();
	}
	
	public void pageGroupItemCLickListner(){
		gridCGroupPagePreview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> adapterView, View view, int i,long l) {
				
				configureOnItemClickV2(view,false);
				
			}
		});
	}
	
	/**
	 * Each check runs only while error is still empty: handler lookup, then availability, then the
	 * handler's own precheck, so the first failure is the one shown.
	 */
	private void configureOnItemClickV2(View view, boolean selected) {
		if (view.getTag() instanceof Items) {
			Items item = (Items) view.getTag();
			AbstractFunction func = null;

			if (item != null) {
				if (item.getItem_type().compareTo("function") == 0) {

					// Function buttons use their own name as the key; page and group buttons share
					// one generic handler each.
					func = quickCustomizedHashMap.get(item.getFunction_name());

				} else if (item.getItem_type().compareTo("page") == 0) {
					func = quickCustomizedHashMap.get("Page");

				} else if (item.getItem_type().compareTo("group") == 0) {
					func = quickCustomizedHashMap.get("Group");

				}
				
				String error = "";
				if(func==null){
					error = "Function not configured...";
				}
				
				if (TextUtils.isEmpty(error)) {
					if(!Items.checkItemisAvailable(item)){
						error = "Item is not available at this time";
					}
				}
				
				if (TextUtils.isEmpty(error)) {
					error = func.precheck(this,manager,item, currentProfile,adpterOrderDetail.getExistOrder(),null);
				}

				if (TextUtils.isEmpty(error)) {
					try {
						// Page and group handlers only pick the target during precheck; the target
						// is then opened here instead of calling involve.
						if(func instanceof FunctionPage){
							parentActionConfig.addPageToList(((FunctionPage)func).currentSelectedPage);
							onSelectCurrentPage(((FunctionPage)func).currentSelectedPage);
						} else if(func instanceof FunctionGroup){
							openDialogForSelectedgroup(((FunctionGroup)func).currentSelectedGroup);
						} else {
							func.involve(this, this, manager,
									item, adpterOrderDetail.getExistOrder(), null, categoryPriceDishList, customizeDataSource);
	
							// configureActions runs only when postcheck accepts the order state
							// after involve.
							boolean flag = func.postcheck(this,manager,item, adpterOrderDetail.getExistOrder(), false,null);
				
							if (flag) {
								configureActions(item, selected);						
							}
						}
					} catch (Exception e) {
						Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
						
					}

				}
				
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(manager.getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}
						
			
			}
		}

	}
	
	/**
	 * Page and group names are matched by linear search over the current profile, and the first
	 * match ends the search.
	 */
	private void configureOnItemClick(View view, boolean selected) {
		if (view.getTag() instanceof Items) {
			Items item = (Items) view.getTag();

			switch (item.getItem_type()) {
			case "function":
					onClickPreviewItems(item, view);

						configureActions(item, selected);

				break;

			case "page":

				Page page = null;
				for (int i = 0; i < currentProfile.getPages().size(); i++) {
					page = currentProfile.getPages().get(i);
					if (item.getFunction_name().compareTo(page.getPage_name()) == 0) {
						if (page.getPage_info() == null) {
							Toast.makeText(manager.getApplicationContext(), "Page Not Configured", Toast.LENGTH_SHORT).show();
						} else {
							// The previously selected page is pushed onto the navigation list
							// before switching to the matched page.
							parentActionConfig.addPageToList(selectedPage);
							onSelectCurrentPage(page);
						}
						return;
					}

				}
				break;

			case "group":

				Group group = null;
				for (int i = 0; i < currentProfile.getGroups().size(); i++) {
					group = currentProfile.getGroups().get(i);
					if (item.getFunction_name().compareTo(group.getGroup_name()) == 0) {
						// A matched group with no group info shows an error instead of opening the
						// dialog.
						if (group.getGroup_info() == null) {
							Toast.makeText(manager.getApplicationContext(), "Group Not Configured", Toast.LENGTH_SHORT).show();
						} else {
							openDialogForSelectedgroup(group);
						}
						return;
					}

				}
				break;

			default:
				break;
			}

		}

	}

	private void onClickPreviewItems(Items item, View view) {

		// Reports the selected function's display name as a toast.
		AbstractFunction function = quickCustomizedHashMap.get(item.getFunction_name());
		String message = function.getName();

		// Display the name of the selected function in a Toast.
		Toast.makeText(manager.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds and shows a search dialog whose results list is refreshed on every edit, with no
	 * search button.
	 */
	private void opensearchDialogForItems() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Search By Item Name");

		// A one-element array so the anonymous TextWatcher can create the results adapter lazily
		// on the first hit and reuse it afterwards.
		final BrowseQuickSearchKeyWordAdapter adapters[] = new BrowseQuickSearchKeyWordAdapter[] { null };

		View view = getLayoutInflater().inflate(
				R.layout.dialog_enter_search_keyword, null);
		alertDialog.setView(view);

		EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
		final TextView textComment = (TextView) view
				.findViewById(R.id.textViewResult);
		final ListView listviewSearch = (ListView) view
				.findViewById(R.id.listview_search);
		final View viewLine = view.findViewById(R.id.view_serach_line);
		viewLine.setVisibility(View.GONE);

		// Clears results left over from an earlier dialog so a fresh dialog starts empty.
		searchDish = null;
		

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start,
					int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed and upper-cased before matching, so " ab " becomes "AB",
				// which has length 2 and triggers a search.
				String keyword = s.toString().trim().toUpperCase();
				searchDish = null;
				if (keyword.length() >= 2) {
					
					// Searches the action adapter or the browse adapter, depending on which layout
					// is showing.
					searchDish=  isQuickAdvanceView?	adapterV3Actions.searchKeyword(keyword) :adapterBrowse.searchKeyword(keyword);
					

					if (searchDish == null || searchDish.isEmpty()) {
						textComment.setText(getString(R.string.msg_not_found));
						// An empty result is normalised to null, so the list adapter is cleared
						// with null rather than an empty list.
						searchDish = null;
						viewLine.setVisibility(View.GONE);
						if (adapters[0] != null) {
							adapters[0].updateData(searchDish);
						}
					} else {
						textComment.setText(searchDish.size() + " "
								+ getString(R.string.msg_results_found));
						viewLine.setVisibility(View.VISIBLE);
						if (adapters[0] == null) {
							adapters[0] = new BrowseQuickSearchKeyWordAdapter(
									getApplicationContext(), manager,
									searchDish);
							listviewSearch.setAdapter(adapters[0]);
						} else {
							adapters[0].updateData(searchDish);
						}
					}
				} else {
					textComment.setText("Enter 2 chars to start the search.");
					viewLine.setVisibility(View.GONE);
					if (adapters[0] != null) {
						adapters[0].updateData(searchDish);
					}
				}

			}
		});

		alertDialog.setCancelable(true);
		alertDialog.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {

					}
				});
		AlertDialog showDialog = alertDialog.create();
		showDialog.show();
		listviewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {

			}
		});
	}

	/**
	 * Handles a parent-action item: codes 0 (home), 1 (parent), 2 (close) and 3 (finish), with
	 * isback choosing the back-navigation branch. The finish flag is reset first, so each call
	 * decides it afresh.
	 */
	public void configureActions(Items element,boolean isback){
		isFinishActivity=false;
		int position = element.getParent_action();
		switch (position) {
		case 0:
			if(isback){
				// Going back home leaves the group history and reshows the profile's home page, if
				// one was found.
				parentActionConfig.groupReturnHome();
				if(selectedHomePage!=null){
					onSelectCurrentPage(selectedHomePage);
				}
				return;
			} 
			// Forward home raises the finish flag when no visited pages remain.
			if(parentActionConfig.pageListCount()==0)
				isFinishActivity=true;
			if(selectedHomePage!=null){
				onSelectCurrentPage(selectedHomePage);
			}


			break;
		case 1:
			if(isback){
				// Pops the top group dialog and refreshes the parent dialog's grid. When no group
				// dialogs remain, the current page is shown again.
				ParentActionConfig.GroupParentActionContainer container=parentActionConfig.groupReturnParent();
				if(container!=null){
					updateDialogGridPreview(container.twoWayGridView, container.adapter, container.group);
				}
				if(parentActionConfig.getGroupContainerCount()==0){
					onSelectCurrentPage(selectedPage);
				}

				return;
			} 
			if(parentActionConfig.pageListCount()==0)
				isFinishActivity=true;
			// The page is shown before it is removed from the visited list, so the list always
			// holds pages still behind the current one.
			Page page = parentActionConfig.getLastPageFromList();
			if(page!=null){
				onSelectCurrentPage(page);
				parentActionConfig.removeLastPageFromList();
			}

			break;
		case 3:
			isFinishActivity=true;
			break;
		case 2:
			if(isback){
				parentActionConfig.groupCloseParent();
				onSelectCurrentPage(selectedPage);
				return;
			}
			isFinishActivity=true;
			onSelectCurrentPage(selectedPage);
			break;
		}
	}

	/**
	 * Handles the same codes for the menu dialog's history. Code 1 changes only the dialog state,
	 * and code 3 or any other code is ignored.
	 */
	public void fireActionParentForMenuDialog(Items element){
		int position = element.getParent_action();
		switch (position) {
		case 0:
			parentActionConfigMenuDialog.menuReturnHome();
			onSelectCurrentPage(selectedHomePage);

			break;
		case 1:
			parentActionConfigMenuDialog.menuReturnParent();

			break;
		case 2:
			// Returns the menu dialog home but keeps showing the current page rather than the home
			// page.
			parentActionConfigMenuDialog.menuReturnHome();
			onSelectCurrentPage(selectedPage);
			break;
		}
	}

	public void onClickReport(View view) {
		Intent intent = new Intent(this, ReportSales.class);
		// The report screen opens only through the manager's password dialog, at the
		// NORMAL_CASHIER level.
		manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL_CASHIER);
		trackingEvent("Report");
	}

	/**
	 * Opens one group as a non-cancelable dialog, so only the Cancel button dismisses it. The
	 * dialog is registered with parentActionConfig so back navigation can restore it.
	 */
	public void openDialogForSelectedgroup(Group group) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(group.getGroup_name());

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View currentDialog = inflater.inflate(
				R.layout.custom_quick_grid_preview_layout, null, false);

		builder.setView(currentDialog);

		TwoWayGridView gridViewpreview = (TwoWayGridView) currentDialog
				.findViewById(R.id.grid_preview);

		PagePreviewGridAdapter adplter = new PagePreviewGridAdapter(this,
				group.getGroupItemsList(), quickOrderCustomizePreviewUI);

		gridViewpreview.setAdapter(adplter);

		// The adapter was just built with this group's items, so null skips the reset and only the
		// preview layout is applied.
		updateDialogGridPreview(gridViewpreview, null, group);

		gridViewpreview
		.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(TwoWayAdapterView<?> parent,
					View itemView, int position, long id) {
				configureOnItemClickV2(itemView, true);
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Cancel does the same as back with parent action 1 in configureActions.
				ParentActionConfig.GroupParentActionContainer container=parentActionConfig.groupReturnParent();
				if(container!=null){
					updateDialogGridPreview(container.twoWayGridView, container.adapter, container.group);
				}
				if(parentActionConfig.getGroupContainerCount()==0){
					onSelectCurrentPage(selectedPage);
				}
			}
		});
		builder.setView(currentDialog);
		AlertDialog dialog=builder.create();
		dialog.show();
		parentActionConfig.addGroupDialog(new ParentActionConfig.GroupParentActionContainer(dialog, gridViewpreview, adplter, group));
	}

	/**
	 * Points the shared preview UI at the given grid and group. While that runs, any other grid's
	 * preview settings are replaced.
	 */
	public void updateDialogGridPreview( final TwoWayGridView gridView,final PagePreviewGridAdapter gridAdapter,final Group group) {
		Log.d("===selected group ", group.getGroup_name());

		if (group != null) {
			// Posting defers the work until after the pending layout pass, so the measured width
			// and height are real sizes.
			gridView.post(new Runnable() {
				@Override
				public void run() {
					int pictureWidth = gridView.getMeasuredWidth();
					int totalHeight = gridView.getMeasuredHeight();
					quickOrderCustomizePreviewUI.setGridViewPreview(gridView);
					quickOrderCustomizePreviewUI.setGridHeightWidth(totalHeight,pictureWidth);

					quickOrderCustomizePreviewUI.setGroupPageInfo(group.getGroup_info());
					if(gridAdapter!=null) {
						gridAdapter.resetitems(group.getGroupItemsList());
						gridAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Sets up the customised layout: it picks the profile, clears both navigation histories,
	 * builds the page preview adapter and shows the default page.
	 */
	public void initCustomizedView(List<CategoryPriceDish> list){
		categoryPriceDishList = list;
		customizeDataSource = new CustomizeDataSource(this,list);
		llMainAdvanceQuick.setVisibility(View.GONE);
		gridViewBrowse.setVisibility(View.GONE);
		relative_layout_float.setVisibility(View.GONE);
		
		List<Profile> profileList = Profile.getProfileListFromPreference(getApplicationContext());
		if(profileList.size()==0)
			return;
		parentActionConfig = ParentActionConfig.getInstance();
		parentActionConfig.resetAll();
		
		parentActionConfigMenuDialog= ParentActionConfigMenuDialog.getInstance();
		parentActionConfigMenuDialog.clear();
		
		// selectedProfilePos is read as a 1-based position, so position 1 selects the first stored
		// profile.
		currentProfile = profileList.get(selectedProfilePos-1);
		String defaultPage =currentProfile.getDefaultPage();
		if(TextUtils.isEmpty(defaultPage))
			defaultPage = currentProfile.getPages().get(0).getPage_name();
		pageGroupItemCLickListner();

		quickOrderCustomizePreviewUI = QuickOrderCustomizePreviewUI.getCustomizeUI(this);
		quickOrderCustomizePreviewUI.setGridViewPreview(gridCGroupPagePreview);
		pagePreviewGridAdapter = new PagePreviewGridAdapter(this,new ArrayList<Items>(), quickOrderCustomizePreviewUI);
		pagePreviewGridAdapter.setDefaultPage(defaultPage);
		gridCGroupPagePreview.setAdapter(pagePreviewGridAdapter);
		if (currentProfile.getPages() != null
				&& currentProfile.getPages().size() > 0) {

			if (!TextUtils.isEmpty(defaultPage)) {
				for (Page page : currentProfile.getPages()) {
					// Pages are matched by exact name. If several share the name, each is selected
					// in turn and the last becomes the home page.
					if (page.getPage_name().compareTo(defaultPage) == 0) {
						onSelectCurrentPage(page);
						selectedHomePage=page;
					}
				}
			} else {
				Page page = currentProfile.getPages().get(0);
				onSelectCurrentPage(page);
				selectedHomePage=page;
			}

		}
	}



	/**
	 * Stores the page and schedules a redraw; other navigation code relies on selectedPage holding
	 * the most recently shown page.
	 */
	public void onSelectCurrentPage(final Page selectedPage) {
		

		Log.d("===selected Page ", selectedPage.getPage_name());
		this.selectedPage = selectedPage;

		updategridPreview();
	}

	private void updategridPreview() {
		if (selectedPage != null) {
			// The runnable reads selectedPage when it runs, not when it is posted, so several
			// quick selections all render the last page.
			gridCGroupPagePreview.post(new Runnable() {
				@Override
				public void run() {
					List<Items> list = new ArrayList<Items>();

					int pictureWidth = gridCGroupPagePreview
							.getMeasuredWidth();
					int totalHeight = gridCGroupPagePreview
							.getMeasuredHeight();
					if (selectedPage.getPage_info() != null) {
						GroupPageInfo info = selectedPage.getPage_info();
						if (info == null)
							return;
						list = selectedPage.getPageItemsList();

						quickOrderCustomizePreviewUI
						.setGridViewPreview(gridCGroupPagePreview);
						quickOrderCustomizePreviewUI.setGridHeightWidth(totalHeight,
								pictureWidth);

						quickOrderCustomizePreviewUI.setGroupPageInfo(info);
						pagePreviewGridAdapter.resetitems(list);
						pagePreviewGridAdapter.notifyDataSetChanged();
					} else {
						// A page without page info empties the preview grid instead of keeping the
						// previous page's items.
						pagePreviewGridAdapter.resetitems(null);
						pagePreviewGridAdapter.notifyDataSetChanged();
					}
				}
			});
		}

	}

	/**
	 * The first call builds and wires the browse grid. Later calls only apply priceFilter and the
	 * new list to the existing adapter.
	 */
	void initBrowseView(List<CategoryPriceDish> list, String priceFilter) {
		if (adapterBrowse == null) {
			llMainCustomizedQuickTabView.setVisibility(View.GONE);
			llMainAdvanceQuick.setVisibility(View.GONE);
			gridViewBrowse = (GridView) findViewById(R.id.gridViewOrder);
			adapterBrowse = new QuickDishItemAdapterV2(this, list,
					pictureGridWidth, numColumn);
			gridViewBrowse.setAdapter(adapterBrowse);
			gridViewBrowse.setOnItemClickListener(this);
			gridViewBrowse.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					closeKeyboard();
					// Returning false lets the grid still handle the touch and scroll after the
					// keyboard is closed.
					return false;
				}
			});
			gridViewBrowse.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (closedOnScroll) {
						onClickCloseItem(null);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// only close the open item when the list is actually scrollable
					if (visibleItemCount != totalItemCount) {
						// For example, 8 visible of 12 total marks the grid as scrollable, so the
						// next scroll-state change closes the open item.
						closedOnScroll = true;
					} else {
						closedOnScroll = false;
					}
				}
			});
		} else {
			adapterBrowse.setPriceFilter(priceFilter);
			adapterBrowse.update(list);
			adapterBrowse.notifyDataSetInvalidated();
		}
	}

	public void onClickViewPayment(View view) {
		// The payment pane exists only in some layouts, so the toggle does nothing without it.
		if (findViewById(R.id.layoutPayment) != null) {
			findViewById(R.id.layoutPayment).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutItemList).setVisibility(View.GONE);			
		
		}
	}

	public void onClickItemList(View view) {
		onClickItemList();
	}

	/**
	 * Returns whether the item list was actually shown, which is false when the layout has no
	 * payment pane.
	 */
	public boolean onClickItemList() {
		if (findViewById(R.id.layoutPayment) != null) {			
			findViewById(R.id.layoutPayment).setVisibility(View.GONE);
			findViewById(R.id.layoutItemList).setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}


    /**
     * listViewOrder doubles as the "already built" flag, so everything inside the first branch
     * runs once; later calls only push the new order list into the existing adapter.
     */
    void initOrderView(List<Order> orders) {
        if (listViewOrder == null) {

            vType = getDefaultViewType();

            layoutPaidButton=(RelativeLayout)findViewById(R.id.layoutPaidOrder);

            listViewOrder = (ListView) findViewById(R.id.listViewOrder);
            adpterOrder = new QuickOrderAdapter(this, orders);
            // The adapter's header is added before setAdapter is called.
            listViewOrder.addHeaderView(adpterOrder.getHeader());
            listViewOrder.setAdapter(adpterOrder);
            listViewOrder.setOnItemClickListener(this);

            this.listViewOrderDetail = (ListView) findViewById(R.id.listViewOrderDetail);
            // The detail adapter starts with no order, and this activity receives its item clicks
            // just as it does for the order list and table grid.
            adpterOrderDetail = new QuickOrderItemAdapter(this, null, -1);
            listViewOrderDetail.setAdapter(adpterOrderDetail);
            listViewOrderDetail.setOnItemClickListener(this);

            tableItemAdapter = new TableItemAdapter(this, manager);
            tableItemAdapter.setReturnTableNoIfEmpty();
            this.layoutOrderDetailEmpty = (RelativeLayout) findViewById(R.id.layoutInfo);

            gridSimpleTable = (GridView) findViewById(R.id.gridViewSimpleTable);
            gridSimpleTable.setAdapter(tableItemAdapter);
            gridSimpleTable.setOnItemClickListener(this);

            ImageView iContent = (ImageView) findViewById(R.id.ImageViewCompanyLogo);
            if (iContent != null) {
                String value = PrefManager.getReceiptLogo(this);
                if (!TextUtils.isEmpty(value)) {
                    // The preference holds a URI string whose path is loaded as a drawable; any
                    // failure is swallowed, leaving the layout's default image in place.
                    try {
                        iContent.setImageDrawable(Drawable.createFromPath(Uri.parse(value).getPath()));
                    } catch (Exception e) {
                    }
                }
            }

            layoutTotal = findViewById(R.id.layoutTotal);
            linearLayoutTotal = (LinearLayout) findViewById(R.id.ll_browse_quick_total);
            layoutChange = findViewById(R.id.layoutChange);
            textViewTotal = (TextView) findViewById(R.id.tvTotalName);
            tvTotal = (TextView) findViewById(R.id.textViewTotal);
            evBarcode = (EditText) findViewById(R.id.editTextSearch);
            // Dark mode only overrides a few backgrounds and text colours here; with it off the
            // layout colours stay unchanged.
            boolean enableDarkMode = PrefManager.getEnableDarkMode(getApplicationContext());

            if (enableDarkMode) {
                linearLayoutTotal.setBackgroundResource(R.color.white);
                tvTotal.setTextColor(getResources().getColor(R.color.black));
                textViewTotal.setTextColor(getResources().getColor(R.color.black));
                layoutOrderDetailEmpty.setBackgroundColor(getResources().getColor(R.color.black));
                listViewOrder.setBackgroundColor(getResources().getColor(R.color.black));
            }


            if (mobileView) {
                tvTotalStatus = (TextView) findViewById(R.id.textViewTotalStatus);
                tvTotalAmount = (TextView) findViewById(R.id.textViewTotalAmount);
                tvTotalqty = (TextView) findViewById(R.id.textViewTotalQty);
                evBarcode.setHint(R.string.text_empty_order_2);
                // Resets the compact totals to zero before any order is shown.
                updateMobileTotal(0, 0, 0);

                // Tapping the total toggles the custom keyboard; mCustomKeyboard must already be
                // set by the time of the first tap.
                if (layoutTotal != null)
                    layoutTotal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCustomKeyboard.isCustomKeyboardVisible())
                                mCustomKeyboard.hideCustomKeyboard();
                            else
                                mCustomKeyboard.showCustomKeyboard(v);
                        }
                    });
            }
            // In mobile view a tap always goes to onClickItemList(null); otherwise the no-argument
            // version runs, and the barcode search prompt opens only when that returns false.
            evBarcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mobileView)
                        BrowseQuick.this.onClickItemList(null);
                    else if (BrowseQuick.this.onClickItemList() == false)
                        showAskSearchBarcode(null);
                }
            });

            evBarcode.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires once the text reaches five characters. getAndSet means only the edit
                    // that flips the flag from false starts a task; while the flag is true,
                    // further edits start none.
                    if (s.toString().length() >= BARCODE_MIN_LENGTH && barCodePending.getAndSet(true) == false) {
                        TaskHelper.execute(getActivity(), new BarcodeAsyncTask(), new Integer[]{BARCODE_DELAY});
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }


            });

            // Runs before tvChange and tvChangeInfo are assigned below; updatePaymentStatus looks
            // those views up itself when they are null, and on first use it also finds lPayment
            // and adds the first payment row.
            updatePaymentStatus(true);
            tvChange = (TextView) findViewById(R.id.textViewChange);
            tvChangeInfo = (TextView) findViewById(R.id.textViewChangeInfo);
            tvChangeComment = (TextView) findViewById(R.id.textViewChangeComment);
            tvPaymentNote = (TextView) findViewById(R.id.textViewPaymentNote);
        } else {
            // An update result of 1 invalidates the list so it rebuilds completely; any other
            // result only notifies that the data changed.
            if (adpterOrder.update(orders,PAID_OFFSET) == 1)
                adpterOrder.notifyDataSetInvalidated();
            else
                adpterOrder.notifyDataSetChanged();
        }
    }

    /**
     * Collapses the payment note to two lines followed by a "click to view" link. The link opens
     * the note dialog for the order in adpterOrderDetail, so an order must be loaded before the
     * link is tapped.
     */
    private void makePaymentNoteViewMore(final TextView tvPaymentNote) {
        PaymentNoteTextReadMore.makeTextViewResizable(tvPaymentNote, 2, BrowseQuick.this.getString(R.string.button_click_to_view), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentInfoDialog infoDialog = new PaymentInfoDialog(BrowseQuick.this, manager, adpterOrderDetail.getExistOrder(), adpterOrderDetail.getExistOrder().getSpecialNote(), new PaymentNoteListener() {

                    @Override
                    public void onSuccess(String note) {
                        tvPaymentNote.setText(PaymentInfoDialog.showPaymentInfo(note));
                        adpterOrderDetail.getExistOrder().setSpecialNote(note, false);
                        updateView(ViewType.ORDER);
                        adpterOrderDetail.getExistOrder().setDirty(true);
                    }
                });
                infoDialog.openPaymentInfoDialog();
            }
        });
    }

    /**
     * With clearAll false, only each row's amount text, hint and tag are blanked. With clearAll
     * true, the payment type is also reset to index 0, every row except the first is removed, and
     * the total, change and payment note are cleared.
     */
    public void clearPayment(boolean clearAll) {
        // Walks backwards so that removeViewAt does not shift the rows still to be visited.
        for (int i = lPayment.getChildCount() - 1; i >= 0; i--) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();
            holder.eP.setTag("");
            holder.eP.setText("");
            holder.eP.setHint("");

            if (clearAll) {
                holder.hP.setTag(0);
                holder.hP.setSelection(0);

                if (i != 0) {
                    lPayment.removeViewAt(i);
                }
            }
        }

        if (clearAll) {
            tvTotal.setText("");
            tvTotal.setTag(null);
            updateChange(0, 0, 0);
            updatePaymentNote(null);
        }
    }

    /**
     * Spreads the amount still owed evenly over the rows whose remove button has a tag, after
     * subtracting the amounts typed or hinted in the other rows. Example: a total of 100, one
     * untagged first row with no amount and three tagged rows gives a share of 33.33 (if
     * formatting rounds to two places); the first two rows get 33.33 and the last gets the
     * remaining 33.34.
     */
    public void splitPayment() {
        Order order = adpterOrderDetail.getExistOrder();
        if (lPayment == null || order == null) {
            return;
        }

        order.getPaidMode().getPaidAmount(false);

        double total = order.getTotalAmount();

        PaymentSetting ps = getPaidType(null, null);
        // Currency rounding applies only when both the default payment setting and the preference
        // turn it on, so the split adds up to the rounded amount due.
        if (ps.getCurrencyRoundingStatus() != 0 && PrefManager.getCurrencyRounding(this) != 0) {
            total = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), total);
        }
        int counter = 0;
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            // Tagged rows are only counted here; their amounts are overwritten in the second pass.
            if (holder.remove.getTag() != null) {
                counter++;
                continue;
            }

            // An untagged row's text wins over its hint; a parse error is logged and that row is
            // left out of the subtraction.
            try {
                String temp = holder.eP.getText().toString();
                if (TextUtils.isEmpty(temp)) {
                    temp = holder.eP.getHint().toString();
                }
                if (!TextUtils.isEmpty(temp)) {
                    total = total - manager.parseDouble(temp);
                }
            } catch (Exception e) {
                DishManager.eventError("QuickOrder", "splitPayment has Encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
        }

        // The share is formatted to the order's currency before use, so the rounding error ends up
        // in the last tagged row.
        double totalTemp = total / counter;
        DishManager dManager = DishManager.getInstance();
        totalTemp = dManager.getPriceFormatted(order.getFormatterCurrency(), totalTemp);
        String tempValue = "";
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            // Untagged rows still raise counter, so that counter - 1 equals the index of the last
            // tagged row when untagged rows come before the tagged ones.
            if (holder.remove.getTag() == null) {
                counter++;
                continue;
            }

            // the last removable row takes the remainder
            if (i == counter - 1) {
                tempValue = dManager.formatPrice(total, false);
            } else {
                tempValue = dManager.formatPrice(totalTemp, false);
                total = total - totalTemp;
            }

            if (PrefManager.isDebug()) {
                DishManager.eventInfo("QuickOrder", "update payment:" + tempValue);
            }

            // Writes only to tagged rows; untagged rows keep whatever was entered.
            holder.eP.setText(tempValue);
        }
    }

    /**
     * For a non-cashier, the type selector and the add and remove buttons of every row are
     * disabled, while the amount field is left as it is. For a cashier, only rows with a tagged
     * remove button follow the enabled flag.
     */
    void updatePaymentStatus(boolean enabled) {
        // Builds the payment area on first use; lPayment must exist before the loop below and
        // before splitPayment, clearPayment or refreshPayment use it.
        if (lPayment == null) {
            lPayment = (LinearLayout) findViewById(R.id.layout_payment);
            addPayment(true);
        }
        for (int i = 0; i < lPayment.getChildCount(); i++) {
            PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();

            if (manager.isUserCashier() == false) {
                holder.hP.setEnabled(false);
                holder.add.setEnabled(false);
                holder.remove.setEnabled(false);
                continue;
            }

            if (holder.remove.getTag() == null) {
                continue;
            }
            holder.eP.setEnabled(enabled);
            holder.hP.setEnabled(enabled);
            holder.add.setEnabled(enabled);
            holder.remove.setEnabled(enabled);
        }
        // Re-finds the change and total views whenever any of them is still null, which covers
        // calls made before initOrderView assigns them.
        if (layoutChange == null || tvChange == null || tvChangeInfo == null || layoutTotal == null) {
            layoutChange = findViewById(R.id.layoutChange);
            tvChange = (TextView) findViewById(R.id.textViewChange);
            tvChangeInfo = (TextView) findViewById(R.id.textViewChangeInfo);
            layoutTotal = findViewById(R.id.layoutTotal);
        }
        // Non-cashiers also lose the custom keyboard and the change fields.
        if (manager.isUserCashier() == false) {
            if (mCustomKeyboard.isCustomKeyboardVisible())
                mCustomKeyboard.hideCustomKeyboard();
            tvChange.setEnabled(false);
            tvChangeInfo.setEnabled(false);
        } else {
            tvChange.setEnabled(true);
            tvChangeInfo.setEnabled(true);
        }
    }


    /**
     * Returns true only when it changed the item. A null discountName reverts a zero-priced item
     * that carries a message to its original price; a non-null name zeroes the price and records
     * the name as both message and item discount note.
     */
    private boolean setWaste(OrderDetail od, String discountName) {
        // Items with status above 6 are never touched.
        if (od.getStatus() > OrderDetail.STATUS.BILLED) {
            return false;
        }
        // The action is logged before any check below, so the log entry is written even when the
        // method goes on to return false.
        od.logAction("waste_log", PrefManager.getActorInfo(this));
        if (discountName == null) {

            // Only an item that was zeroed with a message is reverted; any other item is left
            // alone and the method returns false.
            if (!TextUtils.isEmpty(od.getMessage()) && od.getPriceValue().doubleValue() == 0) {
                od.setPriceValue(od.getOriginalPriceVal(null));

                od.setMessage("");
                od.setItemDiscountNote("");
                return true;
            }
        } else {
            // If the item is already zeroed under the same name, nothing changes and false is
            // returned, so repeated refreshes do not rewrite it.
            if (od.getPriceValue().doubleValue() == 0 && !TextUtils.isEmpty(od.getMessage()) && discountName.compareTo(od.getMessage()) == 0) {
                return false;
            }
            double orignalPrice = od.getOriginalPriceVal(null);
            // The original price is stored only the first time, so zeroing an item twice cannot
            // overwrite it with 0.
            if (od.hasOriginalPriceVal(null) == false) {
                od.setOriginalPriceVal(orignalPrice);
            }
            od.setPriceValue(new Double(0D));

            od.setItemDiscountNote(discountName);
            od.setMessage(discountName);
            return true;
        }
        return false;
    }

    /**
     * Returns the result of the adapter's setLastOrderView when the last-item view is shown, and
     * false in every other case.
     */
    public boolean showLastOrder(boolean force) {

        // With the quick-access buttons preference off, the last-item view is hidden whatever the
        // view type.
        if (PrefManager.getQuickItemAcessButtons(getActivity()) == false) {
            if (viewLastItem != null) {
                viewLastItem.setVisibility(View.GONE);
            }
            return false;
        }
        if (vType == ViewType.ORDER && adpterOrderDetail != null) {
            if (viewLastItem != null)
                return adpterOrderDetail.setLastOrderView(viewLastItem, force);
        } else if (viewLastItem != null)
            hideLastItemView();

        return false;
    }

    /**
     * Synchronized, so the nested call at the waste step below can re-enter on the same thread
     * while other threads wait their turn.
     */
    public synchronized void refreshPayment(boolean justEdit) {
        // With justEdit set, only the item list is redrawn; none of the payment or total work
        // runs.
        if (justEdit && adpterOrderDetail != null) {
            adpterOrderDetail.notifyDataSetInvalidated();
            return;
        }
        showLastOrder(false);
        Order o = adpterOrderDetail.getExistOrder();
        // Only a dirty order whose status is below 7 or exactly 8 has its payment rebuilt; the
        // dish count and customer display below are updated in every case.
        if (o != null && o.getDirty() && (o.getStatus() < OrderDetail.STATUS.PAID || o.getStatus() == OrderDetail.STATUS.CANCEL)) {
            PaymentMode paidModeOriginal = o.getPaidMode();
            PaymentMode newPaidMode = new PaymentMode(o);
            PaymentSetting ps = null;
            // Every row adds a tender to the new PaymentMode and calls setPaymentSetting, so the
            // order keeps the last row's setting. Only the first row drives waste, discount and
            // taxes.
            for (int i = 0; i < lPayment.getChildCount(); i++) {
                PaymentHolder holder = (PaymentHolder) lPayment.getChildAt(i).getTag();
                ps = getPaidType(holder.hP, null);
                o.setPaymentSetting(ps);
                double tempAmount = 0;
                // An empty field falls back to the hint only if the previous paid mode had a
                // tender; otherwise the row counts as 0.
                try {
                    if (!TextUtils.isEmpty(holder.eP.getText().toString())) {
                        tempAmount = manager.parseDouble(holder.eP.getText().toString());
                    } else if (paidModeOriginal.hasTender() && !TextUtils.isEmpty(holder.eP.getHint().toString())) {
                        tempAmount = manager.parseDouble(holder.eP.getHint().toString());

                    }

                } catch (Exception e) {
                    // An unparsable amount is recorded as -1.0 rather than dropped, so the row
                    // still appears in the new paid mode.
                    tempAmount = -1.0;
                    DishManager.eventError("QuickOrder", "Encountered error when parsing the amount");
                }

                newPaidMode.add(ps.getName(true), 0D, tempAmount);
                if (i == 0) {
                    // Runs when the type gives items 100% or more off, or when switching to a 0%
                    // type right after one that did. Example: choosing a 100% type zeroes every
                    // item and remembers 100; choosing a 0% type next restores the prices and
                    // remembers 0.
                    if (ps.getItemDiscountPer() >= 100D || (previousItemDiscount >= 100D && ps.getItemDiscountPer() == 0D)) {
                        previousItemDiscount = ps.getItemDiscountPer();
                        boolean changeUI = false;

                        for (OrderDetail od : o.getAll(false)) {
                            boolean modify = false;
                            if (ps.getItemDiscountPer() == 0D) {
                                modify = this.setWaste(od, null);
                            } else {
                                modify = this.setWaste(od, ps.getName(true));
                            }
                            if (modify) {
                                od.setDirty(false);
                                o.setDirty(true);
                                o.resetCache();
                            }

                            changeUI = changeUI || modify;
                        }
                        // When any item changed, this pass ends after redrawing the list; the
                        // discounts, taxes and paid mode below are not applied in this call.
                        if (changeUI) {
                            this.refreshPayment(true);
                            return;
                        }
                    }
                    // Discount status 3 applies the setting's percentage, and 100% or more also
                    // replaces any value discounts and takes the type name as the note. Any other
                    // non-zero status keeps the current discount, except that it clears a 100%
                    // discount when the previous paid mode had one from an ent type and this type
                    // has 0%.
                    if (ps.getDiscountStatus() != PaymentSetting.DISABLE) {
                        if (ps.getDiscountStatus() == PaymentSetting.ENABLE_FIXED) {
                            if (ps.getDiscountPer() >= 100D) {
                                o.removeDiscountByValueOrder();
                                o.setDiscount(ps.getDiscountPer());
                                o.setDiscountNote(ps.getName(true));
                            } else {
                                o.setDiscount(ps.getDiscountPer());
                            }
                        } else {
                            if (o.getDiscount() >= 100D && ps.getDiscountPer() == 0D) {
                                if (paidModeOriginal.hasEnt()) {
                                    o.removeDiscountByValueOrder();
                                    o.setDiscount(0d);
                                    o.setDiscountNote(null);
                                }
                            }
                        }
                    } else {
                        // A status of 0 removes every discount from the order.
                        o.removeDiscountByValueOrder();
                        o.setDiscount(0);
                        o.setDiscountNote(null);
                    }
                    // The order is marked dirty and its cache reset so that the tax and total
                    // amounts below are recalculated.
                    o.setDirty(true);
                    o.resetCache();

                    // set up tax before.
                    if (o.getStatus() != OrderDetail.STATUS.PAID && o.getTable().getTableNo() != null && OrderDetail.checkNPT(o.getTable().getTableNo())) {
                        // A table number containing an NPT tag overrides the tax-before setting.
                        // Example: "T5[NPT:7:Svc]" gives ":7:Svc", which splits into "", "7" and
                        // "Svc" for 7% under the name Svc; with only two parts the name from
                        // preferences is kept.
                        String customerTax = o.getTable().getTableNo();
                        int start = customerTax.indexOf("[NPT");
                        customerTax = customerTax.substring(start + 4, customerTax.indexOf("]", start));
                        double taxBeforePercentage = 0d;
                        String taxName = PrefManager.getTaxBeforeName(this);
                        if (!TextUtils.isEmpty(customerTax)) {
                            // A limit of 3 keeps any further colons inside the name part.
                            String value[] = customerTax.split(":", 3);
                            if (value != null && value.length >= 2) {
                                try {
                                    taxBeforePercentage = Double.parseDouble(value[1]);
                                } catch (Exception e) {
                                    DishManager.eventError("Payment Manager", "encounter error when parsing " + customerTax);
                                }
                            }
                            if (value != null && value.length == 3 && !TextUtils.isEmpty(value[2])) {
                                taxName = value[2];
                            }
                        }
                        o.setTaxBefore(taxName, taxBeforePercentage);
                    } else if (ps.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
                        // Status 2 keeps the percentage the order already has; any other non-zero
                        // status takes the percentage from preferences; 0 removes the tax.
                        if (ps.getTaxBeforeStatus() == PaymentSetting.ENABLE_CHANGABLE) {
                            o.setTaxBefore(PrefManager.getTaxBeforeName(this), o.getTaxBefore(false));
                        } else {
                            o.setTaxBefore(PrefManager.getTaxBeforeName(this), PrefManager.getTaxBeforePercentage(this));
                        }
                    } else {
                        o.setTaxBefore(0d);
                    }

                    // setup tax 1
                    if (ps.getTax1Status() != PaymentSetting.DISABLE) {
                        // Same rule for tax 1: status 2 keeps the order's rate, other non-zero
                        // statuses use the preferences, and 0 clears it.
                        if (ps.getTax1Status() == PaymentSetting.ENABLE_CHANGABLE) {
                            o.setTax1(PrefManager.getTax1Name(this), o.getTax1());
                        } else {
                            o.setTax1(PrefManager.getTax1Name(this), PrefManager.getTax1Percentage(this));
                        }
                    } else {
                        o.setTax1(0);
                    }
                    // setup tax 2
                    if (ps.getTax2Status() != PaymentSetting.DISABLE) {
                        // Same rule for tax 2, which also passes whether tax 2 is computed on top
                        // of the tax-before amount.
                        if (ps.getTax2Status() == PaymentSetting.ENABLE_CHANGABLE) {
                            o.setTax2(PrefManager.getTax2Name(this), o.getTax2(), PrefManager.getTax2IncludeTaxBefore(this));
                        } else {
                            o.setTax2(PrefManager.getTax2Name(this), PrefManager.getTax2Percentage(this), PrefManager.getTax2IncludeTaxBefore(this));
                        }
                    } else {
                        o.setTax2(0);
                    }

                    // paidAmount is the exact total formatted to the currency; rounding equals it
                    // unless both the setting and the preference turn currency rounding on.
                    double paidAmount = manager.getPriceFormatted(o.getFormatterCurrency(), o.getTotalAmount());
                    double rounding = paidAmount;

                    if (ps.getCurrencyRoundingStatus() != 0 && PrefManager.getCurrencyRounding(this) != 0) {
                        rounding = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), paidAmount);
                        rounding = manager.getPriceFormatted(o.getFormatterCurrency(), rounding);
                    }

                    // Stores the formatted figures on the order so the printed receipt shows the
                    // values from this refresh.
                    o.setPrintedSubTotal(manager.getPriceFormatted(o.getFormatterCurrency(), o.getSubTotalAmount()));
                    o.setPrintedDiscount(manager.getPriceFormatted(o.getFormatterCurrency(), o.getDiscountAmount()));
                    o.setPrintedTaxBefore(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTaxBeforeDiscountAmount(false)));
                    o.setPrintedTax1(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax1Amount()));
                    o.setPrintedTax2(manager.getPriceFormatted(o.getFormatterCurrency(), o.getTax2Amount()));
                    o.setPrintedTotal(paidAmount);
                    o.setPrintedActualTotal(rounding);
                    o.setPaidRounding(rounding);
                }

            }
            // The new paid mode is adjusted against the order before replacing the old one, and
            // the amount fields are redrawn only while the order stays dirty.
            newPaidMode.reAdjust(o);
            o.setPaidMode(newPaidMode);
            if (o.getDirty()) {
                updatePayment(o);
            }
            updateTotal(o, false);
            if (justEdit) {
                adpterOrderDetail.notifyDataSetInvalidated();
            }
        }
        // Runs even when no payment was rebuilt, so the dish count and the customer display always
        // reflect the order currently shown.
        updateDishQtyTextView();
        manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(), null);
    }

    /**
     * Inflates one payment row with no parent, attaches it to the end of lPayment, and lets its
     * PaymentHolder set up the row; disableDelete is passed on to initial. The new row view is
     * returned so callers can read its tag at once.
     */
    private View addPayment(boolean disableDelete) {
        View paymentItem = LayoutInflater.from(this).inflate(R.layout.browse_quick_payment_item, null);
        lPayment.addView(paymentItem);
        final PaymentHolder paymentHolder = new PaymentHolder(paymentItem);
        paymentHolder.initial(disableDelete);
        return paymentItem;
    }


    /**
     * Shows one list entry per candidate dish; the chosen entry is added directly when barcode is
     * true, otherwise it goes through takeOrder.
     */
    private void selectDishItem(final List<PriceDish> lDish, final boolean barcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.title_select_one_of_following));


        String[] eItem = new String[lDish.size()];
        for (int i = 0; i < lDish.size(); i++) {

            // Each label is "[category] name" on one line and the price on the next. The category
            // prefix is dropped when there is no master category or its name is empty.
            String catMaster = "";
            if (lDish.get(i).getCategoryMaster() != null) {
                catMaster = lDish.get(i).getCategoryMaster().getName(false);
                if (!TextUtils.isEmpty(catMaster)) {
                    catMaster = "[" + catMaster.trim() + "] ";
                }
            }
            String price = manager.formatPriceSpecial(lDish.get(i).getIndicatedPrice().getValue(), true);
            // When the price has a printable name the text becomes, for example, "Large (4.50)";
            // any failure in that lookup is swallowed and the bare price is kept.
            try {
                String pricesName = manager.pricesName.getPrintableName(lDish.get(i).getIndicatedPrice().getNameId());
                if (!TextUtils.isEmpty(pricesName)) {
                    price = pricesName + " (" + price + ")";
                }
            } catch (Exception e) {

            }

            eItem[i] = catMaster + UIManager.getCashierDishName(lDish.get(i).getDish().getName()) + "\n" + price;
        }
        builder.setItems(eItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                if (barcode)
                    addDishItem(lDish.get(index), barcode);
                else
                    takeOrder(lDish.get(index));
            }

        });
        // Cancel only closes the dialog and adds nothing.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


            }
        });
        AlertDialog errorDialog = builder.create();
        if (errorDialog != null)
            errorDialog.show();
    }


    /**
     * Returns exp * v / div as text with up to three decimals, or "0" when div is zero. Example: v
     * "5", exp 1000, div 10 gives 500. A v that is not a number makes Double.valueOf throw.
     */
    String multipleVal(String v, double exp, double div) {
        if (div == 0)
            return "0";
        Double dVal = Double.valueOf(v);
        dVal = Double.valueOf(exp * dVal / div);
        return DishManager.formatQty(dVal.doubleValue(), 3);
    }

    /**
     * Adds one order line for a dish. A String tag is parsed as barcode data: a 13-character tag
     * is read according to the barcode type preference, and any other tag is cut at fixed
     * positions. With no tag, a plain line is added. Afterwards it refreshes the list, clears the
     * barcode field and plays the notification sound.
     */
    private void addDishItem(final PriceDish dish, boolean barcode) {
        // Stays 1 except when a tag sets it: 0 when a "2#" barcode yields no sku, and the raw
        // value for an unknown code.
        int qty = 1;

        if (dish.getTag() != null && dish.getTag() instanceof String) {
            String sTag = (String) dish.getTag();

            double dPrice = 0;

            // dBase becomes the dish's first listed price on the weighed path and is later stored
            // as the line's original price; dTagValue is the per-unit figure saved as an
            // additional unit.
            Double dBase = null, dTagValue = null;

            String unit = "";

            String sQty = "";
            String sPrice = null;
            // Every substring below uses fixed offsets, so a 13-character tag is assumed.
            if (sTag.length() == 13) { // barcode

                String barcodeType = PrefManager.getBarcodeType(getContext());
                if (barcodeType.startsWith("2#")) {
                    // Only the sku, price and weight fields of BarCodeType are read here; any of
                    // them may be null.
                    BarCodeType mBarcode = new BarCodeType(barcodeType, sTag);

                    if (mBarcode.sku != null) {
                        Dish dishInfo = dish.getDish();
                        double dWeightConversion = dishInfo.getWeightConversion();

                        // The first entry of the dish's price list is taken as the base price per
                        // dWeightConversion units of weight.
                        Price basePrice = dishInfo.getListPrices().get(0);
                        double dBaseValue = basePrice.getValue();
                        dBase = dBaseValue;

                        String dBaseName = manager.pricesName.getPrintableName(basePrice.getNameId());

                        // When only one of price and weight is on the barcode, the other is
                        // derived from the base price. Example: base 10, conversion 1000 and a
                        // price of "5" give a weight of 1000 * 5 / 10 = 500.
                        if (mBarcode.price != null) {
                            sPrice = mBarcode.price;
                            if (mBarcode.weight == null) {
                                // PRICE only: We will need to calculate WEIGHT
                                sQty = multipleVal(sPrice, dWeightConversion, dBaseValue);
                            }
                        }
                        // Example for weight only: weight "250", base 10 and conversion 1000 give
                        // a price of 10 * 250 / 1000 = 2.5.
                        if (mBarcode.weight != null) {
                            sQty = mBarcode.weight;
                            if (sPrice == null) {
                                // WEIGHT only: We will need to calculate PRICE
                                sPrice = multipleVal(sQty, dBaseValue, dWeightConversion);
                            }
                            // else : WEIGHT and PRICE is here
                        }

                        // A missing value becomes "0" so that the parseDouble calls below always
                        // get text.
                        if (TextUtils.isEmpty(sQty))
                            sQty = "0";
                        if (TextUtils.isEmpty(sPrice))
                            sPrice = "0";

                        // Now let's calculate
                        Double dRealWeight = Double.parseDouble(sQty);
                        // This is the price per single weight unit; multiplying it by
                        // dWeightConversion below brings it back to the base price. Example: 5 /
                        // 500 * 1000 = 10.
                        Double dRealPricePerKG = Double.parseDouble(sPrice) / dRealWeight;

                        // A conversion above 1 shows the weight divided by 1000 in kg, otherwise
                        // the raw value in g. Example: 500 becomes "0.5" plus the kg text.
                        unit = (dWeightConversion > 1) ? DishManager.formatQty(dRealWeight.doubleValue() / 1000, 3)
                                + getString(R.string.unit_weight_kg) : DishManager.formatQty(dRealWeight.doubleValue(), 3)
                                + getString(R.string.unit_weight_g);
                        unit += " [" + manager.formatPrice(dRealPricePerKG * dWeightConversion, true) + " @ " + dBaseName + "]";

                        unit = OrderDetail.updateCommentWeight(null, unit);
                    } else {
                        qty = 0;
                    }
                } else if (barcodeType.compareTo("1") == 0) {
                    // Type "1": characters 5-6 are read as a count and 7-11 as a price in
                    // hundredths. Example: "02" and "00500" give 500 / 100 / 2 = 2.5 as the
                    // per-unit value.
                    String sQtyMan = sTag.substring(5, 7);
                    sPrice = sTag.substring(7, 12);
                    try {
                        double dQtyMan = Integer.parseInt(sQtyMan);
                        double dPriceMan = Integer.parseInt(sPrice);
                        dPriceMan = dPriceMan / 100;
                        dPriceMan = dPriceMan / dQtyMan;
                        dTagValue = dPriceMan;

                        unit = String.format("%s x %s", DishManager.formatQty(dPriceMan, 4), manager.formatPrice(dQtyMan, true));
                    } catch (Exception e) {
                        // A bad number is only logged, so the line is still added with whatever
                        // unit text and sPrice were set before the failure.
                        DishManager.eventError("QuickOrder", "addDishItem has encountered " + e.getClass().getSimpleName() + ": "
                                + e.getMessage());
                    }

                } else {

                    // Other types: characters 4-7 hold the value and 8-11 the price, and the first
                    // character picks how the value is scaled. Codes 2 to 4 divide it by 1000, 100
                    // and 10.
                    String sQtyMan = sTag.substring(4, 8);

                    sPrice = sTag.substring(8, 12);

                    // Codes 1 and 2 keep this 0.0; codes 3 to 5 replace it with the scaled value.
                    dTagValue = 0.0;

                    int iQty = Integer.parseInt(sQtyMan);

                    String sQtyCodeMan = sTag.substring(0, 1);
                    if (sQtyCodeMan.compareTo("1") == 0) {

                        unit = String.format("%d %s", iQty, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                    } else if (sQtyCodeMan.compareTo("2") == 0) {

                        float fdPrice = iQty / 1000.0f;

                        unit = String.format("%.3f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                    } else if (sQtyCodeMan.compareTo("3") == 0) {

                        float fdPrice = iQty / 100.0f;
                        unit = String.format("%.2f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else if (sQtyCodeMan.compareTo("4") == 0) {

                        float fdPrice = iQty / 10.0f;
                        unit = String.format("%.1f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else if (sQtyCodeMan.compareTo("5") == 0) {

                        float fdPrice = iQty;
                        unit = String.format("%.0f %s", fdPrice, manager.pricesName.getPrintableName(dish.getIndicatedPrice().getNameId()));
                        dTagValue = new Double(fdPrice);
                    } else {
                        // unknown code: the value is the quantity
                        qty = iQty;
                        unit = null;
                    }

                }

                // sPrice holds the price text taken from the tag for every barcode type.
                dPrice = manager.parseDouble(sPrice);

                // Lines from weighed barcodes are recognized by the bracketed " [" marker that the
                // weighed path puts after its unit. For them the barcode price is stored unchanged
                // and the weight text becomes the line comment.
                if (unit != null && (unit.contains("g [") || unit.contains("kg ["))) {
                    // weight barcode: the price already covers the weight
                    OrderDetail exist = adpterOrderDetail.update(dish, qty, dPrice);
                    if (exist != null) {
                        exist.setComment(unit);
                        if (dBase != null)
                            exist.setOriginalPriceVal(dBase);
                    }

                } else {
                    // enter to there if WEIGHT not exist
                    OrderDetail exist = adpterOrderDetail.update(dish, qty, dPrice / 100 / qty);
                    if (exist != null)
                        if (dBase != null)
                            exist.setOriginalPriceVal(dBase);
                    // The old price name is saved with dTagValue as an additional unit before the
                    // scaled unit text replaces it as the line's price name.
                    if (exist != null && !TextUtils.isEmpty(unit)) {
                        if (dTagValue != null)
                            exist.setAdditionalUnit(exist.getPriceName(), new Double(dTagValue));

                        if (unit != null) {

                            exist.setPriceName(unit);
                        }
                    }
                }

            } else {
                // A tag that is not 13 characters must hold at least 18. Characters 5-10 are
                // parsed and passed to update as its second argument, and characters 11-17 are
                // divided by 10000 for the price.
                String itemCode = sTag.substring(5, 11);

                sPrice = sTag.substring(11, 18);

                int iCode = Integer.parseInt(itemCode);
                dPrice = manager.parseDouble(sPrice);

                adpterOrderDetail.update(dish, iCode, dPrice / 10000);
            }

        } else {
            // Untagged dishes go to update with a null second argument and 1 as the last one.
            adpterOrderDetail.update(dish, null, 1);
        }

        adpterOrderDetail.notifyDataSetChanged();
        updateView(ViewType.ORDER);
        // Clearing the field and its error readies it for the next scan; focus comes back only for
        // barcode entry.
        evBarcode.getEditableText().clear();
        evBarcode.setError(null);

        if (barcode)
            evBarcode.requestFocus();

        // The default notification sound confirms the add. Any failure in getting or playing it is
        // ignored, so it never stops the add.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if any payment row's setting has a nonzero drawer value. The first row falls
     * back to the default payment setting when its type is blank or unknown. With no rows it
     * returns false, and any exception is logged and also gives false.
     */
    public boolean isOpenDrawerPaidType() {
        try {
            for (int i = 0; i < lPayment.getChildCount(); i++) {
                View vPaymentDetails = lPayment.getChildAt(i);
                if (i == 0 && vPaymentDetails == null) {
                    vPaymentDetails = addPayment(true);
                }
                if (vPaymentDetails == null)
                    continue;
                PaymentTypeHolder mType = ((PaymentHolder) vPaymentDetails.getTag()).hP;
                String payType = mType.getPaymentName();
                PaymentSetting payTypeObject = !TextUtils.isEmpty(payType) ? PaymentSetting.get(payType) : null;
                if (i == 0 && payTypeObject == null)
                    payTypeObject = PaymentSetting.getDefault();
                if (payTypeObject != null && payTypeObject.getDrawer() != PaymentSetting.DISABLE)
                    return true;
            }
        } catch (Exception e) {
            DishManager.eventError("QuickOrder", "isOpenDrawerPaidType has encountered " + e.getClass().getSimpleName() + ": "
                    + e.getMessage());
        }
        return false;

    }

    /**
     * Resolves the payment setting for a row, using the first row when paidType is null and
     * creating that row with delete disabled if none exists. type defaults to the row's payment
     * name, and a blank or unknown type gives the default setting. The row's secondary name is
     * copied onto the returned setting.
     */
    public PaymentSetting getPaidType(PaymentTypeHolder paidType, String type) {
        if (paidType == null) {// get default paid type
            View vPaymentDetails = lPayment.getChildAt(0);
            if (vPaymentDetails == null) {
                vPaymentDetails = addPayment(true);
            }

            paidType = ((PaymentHolder) vPaymentDetails.getTag()).hP;

        }

        if (type == null)
            type = paidType.getPaymentName();
        PaymentSetting baseType = !TextUtils.isEmpty(type) ? PaymentSetting.get(type) : null;
        if (baseType == null)
            baseType = PaymentSetting.getDefault();

        baseType.setNameSecondary(paidType.getPaymentNameSec());
        return baseType;
    }

    /**
     * Matches the exact text of each locked payment name; a null list means nothing is locked.
     */
    boolean isLockPaymentType(String type) {
        if (listLockPayment != null)
            for (String st : listLockPayment)
                if (st.compareTo(type) == 0)
                    return true;
        return false;
    }

    /**
     * Status 7, 8 and 9 choose the paid, cancel and refund messages; any other value shows the
     * new-order message.
     */
    private void updateMobileTotal(int OrderStatus, int totalQty, double actual) {
        if (mobileView) {
            int mRes = R.string.msg_new_order;

            if (OrderStatus == OrderDetail.STATUS.PAID)
                mRes = R.string.msg_paid;
            else if (OrderStatus == OrderDetail.STATUS.CANCEL)
                mRes = R.string.msg_cancel;
            else if (OrderStatus == OrderDetail.STATUS.REFUND)
                mRes = R.string.msg_refund;
            tvTotalStatus.setText(mRes);
            tvTotalAmount.setText(manager.formatPrice(actual, true));
            tvTotalqty.setText(getString(R.string.msg_total_qty, totalQty));
        }

    }

    /**
     * Get Order; Update Total text, Rounding; Update Added payment; Update value left
     */
    private synchronized void updateTotal(Order order, boolean padding) {

        String total = "";
        // With the adapter present the order argument is ignored.
        Order currentOrder = adpterOrderDetail != null ? adpterOrderDetail.getExistOrder() : order;

        // An empty order resets the customer display, the total, the payment rows, the change
        // panel and the note, then stops.
        if (currentOrder == null || currentOrder.getAll(false).size() == 0) {
            VirtualPrinter.display(this, "QUICKCAFE\nTHANK YOU!");
            tvTotal.setText(manager.formatPrice(0d, false));
            updateMobileTotal(0, 0, 0);
            clearPayment(true);
            updateChange(0, 0, 0);
            updatePaymentNote(null);
            return;
        }

        // RESET TOTAL
        double tenderPaid = currentOrder.getPaidMode().getTenderAmount();
        // actualAmount is the order total in the order's currency format. paidAmount is what must
        // be paid and roundingAmount the rounded total; both start equal to it.
        double actualAmount = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), currentOrder.getTotalAmount());
        double paidAmount = actualAmount;
        double roundingAmount = actualAmount;
        String paymentType = null;
        if (currentOrder.getPaidMode() != null && currentOrder.getPaidMode().getList() != null
                && currentOrder.getPaidMode().getList().size() > 0)
            paymentType = currentOrder.getPaidMode().getList().get(0).getType().get();
        // Rounding applies only when the first payment type's setting allows it and the rounding
        // preference is nonzero.
        if (getPaidType(null, paymentType).getCurrencyRoundingStatus() != 0) {
            if (PrefManager.getCurrencyRounding(this) != 0) {
                roundingAmount = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(this), actualAmount);
                roundingAmount = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), roundingAmount);
            }
        }
        currentOrder.setPrintedTotal(actualAmount);

        boolean updateTag = false;
        // When rounding changes the amount, the label shows both figures and the rounded value
        // becomes the amount to pay. The customer display shows the unrounded total either way.
        if (roundingAmount == actualAmount) {
            total = manager.formatPrice(actualAmount, false);
            VirtualPrinter.display(this, "TOTAL\n" + manager.formatPrice(actualAmount, true));

        } else {
            VirtualPrinter.display(this, "TOTAL\n" + manager.formatPrice(actualAmount, true));

            total = manager.formatPrice(actualAmount, false) + "\nRounding(" + manager.formatPrice(roundingAmount, false)
                    + ")";
            paidAmount = roundingAmount;
        }
        tvTotal.setText(total);
        // Total quantity
        updateMobileTotal(currentOrder.getStatus(), currentOrder.getTotalDishCount(), roundingAmount);

        // The total label's tag keeps the last text shown. A different text marks the order dirty
        // and, when padding, clears the payment rows. The very first call has no tag and so marks
        // nothing.
        if (tvTotal.getTag() != null && ((String) tvTotal.getTag()).compareTo(total) != 0) {
            currentOrder.setDirty(true);
            updateTag = true;
        }
        tvTotal.setTag(total);

        {

            // When no rounding applies, both the actual total and the rounding field equal
            // actualAmount.
            currentOrder.setPrintedActualTotal(paidAmount);
            currentOrder.setPaidRounding(roundingAmount);
            if (padding) {

                if (updateTag) {
                    clearPayment(false);
                }

                String redeemPayment = null;
                double redeemBalance = 0;
                String cashPayment = null;

                // For this member type the redeem name, rebate balance and cash payment name
                // decide which rows below are locked.
                if (currentOrder.getMember() != null && currentOrder.getMember() instanceof AscentisMember) {
                    AscentisMember mAscentisMember = (AscentisMember) currentOrder.getMember();
                    if (mAscentisMember.hasRebatePoints()) {
                        redeemPayment = mAscentisMember.getRedeemPaymentName(this);
                        redeemBalance = Double.parseDouble(mAscentisMember.getRebatePoints());
                    }
                    cashPayment = mAscentisMember.getCashPaymentName(this);
                }

                if (currentOrder != null) {
                    List<PaymentDetail> lPayType = currentOrder.getPaidMode().getList();

                    View vPaymentDetails = null;
                    boolean lockPaymentType = false;
                    // Existing rows are reused in order and new ones are added for extra payments,
                    // so row i always shows payment detail i.
                    for (int i = 0; i < lPayType.size(); i++) {
                        PaymentDetail mPayType = lPayType.get(i);
                        if (lPayment.getChildCount() > i)
                            vPaymentDetails = lPayment.getChildAt(i);
                        else
                            vPaymentDetails = addPayment(false);
                        PaymentHolder holder = (PaymentHolder) vPaymentDetails.getTag();
                        String payType = mPayType.getType().toString();
                        double dPayType = mPayType.getAmount();
                        if (i == 0) {
                            // Taken from the first row before this pass changes anything; every
                            // row that is not locked copies this enabled state.
                            lockPaymentType = holder.eP.isEnabled();
                        }

                        // A row is locked, with its delete tag cleared, in three cases: it is the
                        // first row and its type is in listLockPayment; it is the member's cash
                        // payment with a nonzero amount; or it is the redeem payment whose amount
                        // equals the rebate balance exactly.
                        if (i == 0 && isLockPaymentType(payType)) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else if (!TextUtils.isEmpty(cashPayment) && !TextUtils.isEmpty(payType) && dPayType != 0
                                && cashPayment.compareTo(payType) == 0) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else if (!TextUtils.isEmpty(redeemPayment) && redeemBalance != 0 && !TextUtils.isEmpty(payType)
                                && dPayType != 0 && redeemPayment.compareTo(payType) == 0 && dPayType == redeemBalance) {
                            holder.eP.setEnabled(false);
                            holder.hP.setEnabled(false);
                            holder.remove.setEnabled(false);
                            holder.remove.setTag(null);
                        } else {
                            holder.eP.setEnabled(lockPaymentType);
                            holder.hP.setEnabled(lockPaymentType);
                            holder.remove.setEnabled(lockPaymentType);
                        }

                        holder.hP.setPaidType(mPayType.getType().toString());
                        // The formatted tender amount is kept as the input's tag and hint while
                        // the text is emptied, so any typed entry starts blank.
                        String amount = manager.formatPrice(mPayType.getAmountTender(true), false);
                        holder.eP.setTag(amount);
                        holder.eP.setHint(amount);
                        holder.eP.setText("");
                    }

                    // Rows beyond the payment list are removed from the end backwards so that
                    // lower indexes stay valid; their tags are cleared first.
                    if (lPayment.getChildCount() > lPayType.size()) {
                        View vTemp = null;
                        for (int i = lPayment.getChildCount() - 1; i >= lPayType.size(); i--) {
                            vTemp = lPayment.getChildAt(i);
                            PaymentHolder holder = (PaymentHolder) vTemp.getTag();
                            holder.eP.setTag(null);// totalPrice
                            holder.hP.setTag(null);// paid type
                            lPayment.removeViewAt(i);
                        }
                    }
                    if (currentOrder.getDirty()) {
                        updatePayment(currentOrder);
                    }
                    if (currentOrder.canReopen()) {
                        updatePaymentStatus(false);
                    } else {
                        updatePaymentStatus(true);
                    }

                }
            }
        }

        // paid is compared with the amount due. Example: due 10 and paid 12 give status 1 and
        // change 2; paid 8 gives status -1 and change -2. When they are equal, the change keeps
        // the tendered amount minus the amount due and the status stays 0.
        double paid = currentOrder.getPaidMode().getPaidAmount(true);
        int status = 0;
        double change = 0;
        change = manager.getPriceFormatted(currentOrder.getFormatterCurrency(), tenderPaid - paidAmount);
        if (paid > paidAmount) {
            status = 1;
            change = paid - paidAmount;
        } else if (paid < paidAmount) {
            change = paid - paidAmount;
            status = -1;
        }

        updateChange(change, status, paid);

        updatePaymentNote(currentOrder.getSpecialNote());
    }

    /**
     * An empty note hides the view; otherwise the note is shown through PaymentInfoDialog's
     * formatting and given a view-more control.
     */
    private void updatePaymentNote(String specialNote) {
        if (TextUtils.isEmpty(specialNote)) {
            tvPaymentNote.setVisibility(View.GONE);
        } else {
            tvPaymentNote.setVisibility(View.VISIBLE);
            tvPaymentNote.setText(PaymentInfoDialog.showPaymentInfo(specialNote));
            makePaymentNoteViewMore(tvPaymentNote);
        }
    }

    /**
     * Status 1 and -1 pick the over and short titles and show the comment with the paid amount;
     * any other status shows the plain title and hides the comment. The panel turns blue for
     * change of zero or more and red when it is negative.
     */
    private void updateChange(double change, int status, double tenderPaid) {
        tvChange.setText(manager.formatPrice(change, false));
        if (status == 1) {
            tvChangeInfo.setText(R.string.title_change_over);
            tvChangeComment.setVisibility(View.VISIBLE);
            tvChangeComment.setText(getString(R.string.msg_change_comment, manager.formatPrice(tenderPaid, true)));
        } else if (status == -1) {
            tvChangeInfo.setText(R.string.title_change_short);

            tvChangeComment.setVisibility(View.VISIBLE);
            tvChangeComment.setText(getString(R.string.msg_change_comment, manager.formatPrice(tenderPaid, true)));
        } else {
            tvChangeInfo.setText(R.string.title_change_amount);
            tvChangeComment.setVisibility(View.GONE);
        }
        if (layoutChange != null) {
            if (change >= 0) {
                layoutChange.setVisibility(View.VISIBLE);

                layoutChange.setBackgroundColor(getResources().getColor(R.color.blue_v2));
            } else {
                layoutChange.setVisibility(View.VISIBLE);
                layoutChange.setBackgroundColor(getResources().getColor(R.color.red_v2));
            }
        }
    }

	/**
	 * Hides every panel, then turns on only the ones the chosen view needs and refreshes them; any
	 * exception is logged under "QuickOrder" and never reaches the caller, which can leave the
	 * screen partly updated.
	 */
	public void updateView(ViewType vt) {
		try {
			DishManager.resetLastClick();
			lockPaidOrder = false;

			closeKeyboard();

			// Must run before vType is overwritten, or the comparison would always see the two as
			// equal and never reset the offset.
			if (vt == ViewType.PAID && vType != vt)
				PAID_OFFSET = 0;
			vType = vt;
			// Cleared on every call, so only the BARCODE case below leaves it true.
			showBarcode = false;

			layoutPaidButton
					.setBackgroundResource(R.drawable.big_button_background);
			// Everything starts hidden so that each case only has to show its own panels.
			layoutOrderDetailEmpty.setVisibility(View.GONE);
			gridSimpleTable.setVisibility(View.GONE);
			listViewOrder.setVisibility(View.GONE);
			listViewOrderDetail.setVisibility(View.GONE);

			layoutTotal.setVisibility(View.GONE);
			if (viewSeperatorLine != null)
				viewSeperatorLine.setVisibility(View.GONE);

			// Every view except ORDER, HISTORY included, sends this table-usage notice with a null
			// table.
			if (vType != ViewType.ORDER) {
				if (manager.getNoti() != null)
					manager.getNoti().notifyTableUsage(null, TableStatus.STATUS.RESET);
			}
			switch (vType) {
			case BARCODE:
				showBarcode = true;
				layoutOrderDetailEmpty.setVisibility(View.VISIBLE);
				// BARCODE shows the print prompt and disables the barcode layout; INTRO below
				// restores both.
				findViewById(R.id.textViewPrintBarcode).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_barcode).setEnabled(false);
				((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setText(R.string.text_print_barcode);
				update();
				break;
			case INTRO:
				homeViewType = null;

				layoutOrderDetailEmpty.setVisibility(View.VISIBLE);
				findViewById(R.id.textViewPrintBarcode).setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_barcode).setEnabled(true);

				// Mobile view gets the second empty-order hint; otherwise the hint is set but the
				// text view is hidden entirely.
				if (mobileView)
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setHint(R.string.text_empty_order_2);
				else {
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
						.setHint(R.string.text_empty_order);
					((TextView) findViewById(R.id.textViewOrderDetailEmpty))
							.setVisibility(View.GONE);
				}
				update();
				break;
			case ORDER:
			case HISTORY:
				listViewOrderDetail.setVisibility(View.VISIBLE);
				layoutTotal.setVisibility(View.VISIBLE);
				// Null when no order exists yet; refreshStatus runs first so canReopen sees the
				// order's latest status.
				Order o = adpterOrderDetail.getExistOrder();
				if (o != null)
					o.refreshStatus();
				// Locks the order when it can be reopened: for example, a paid order with
				// canReopen true gives false here, so the change and total fields are disabled and
				// the totals come from that order.
				boolean allowModifyOrder = o == null || !o.canReopen();

				if (allowModifyOrder) {
					tvChange.setEnabled(true);
					evBarcode.setEnabled(true);
					tvTotal.setEnabled(true);
					updateTotal(null, true);
					updatePaymentStatus(true);
				} else {
					tvChange.setEnabled(false);
					tvTotal.setEnabled(false);
					updateTotal(o, true);
					updatePaymentStatus(false);
				}
				// Pushes the current order to the customer display every time ORDER or HISTORY is
				// shown.
				manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(),
						null);
				break;
			case PAID:
				homeViewType = ViewType.PAID;
				update();
				break;
			case SAVED:
				homeViewType = ViewType.SAVED;
				update();
				break;
			case TABLE:
				homeViewType = ViewType.TABLE;
				gridSimpleTable.setVisibility(View.VISIBLE);
				if (mobileView) {
					// Looked up only once; if the layout has no layoutPayment it stays null, the
					// lookup is tried again on the next TABLE visit and the swap is skipped.
					if (paymentView == null) {
						paymentView = findViewById(R.id.layoutPayment);
						itemView = findViewById(R.id.layoutItemList);
					}
					if (paymentView != null) {
						paymentView.setVisibility(View.VISIBLE);
						itemView.setVisibility(View.GONE);
					}
				}
				update();
				break;
			}
		} catch (Exception e) {
			Log.d("QuickOrder",
					"updateView has encountered " + e.getClass().getSimpleName()
					+ ":" + e.getMessage());
		}

	}

	/**
	 * Cancelled or refunded orders go straight to the new-order dialog. Otherwise showNewOrderOnly
	 * 0 adds Void and possibly Reopen; any other value leaves only New Order or SMS, and Back.
	 */
	public void dialogAskForReopenOrNewOrder(final Order o, int showNewOrderOnly) {
		if (o.isOrderCancel() || o.isRefund()) {
			dialogAskForNewOrder(o);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.title_paid_order);
		builder.setMessage(R.string.msg_paid_order);
		// For source "s" the text before the first comma of the table content is passed to
		// launchSMS; with limit 2, "abc,def,ghi" gives "abc". An empty result adds no button.
		if (o.getTable().getSource().compareTo("s") == 0) {
			final String sms = o.getTable().getContent().split(",", 2)[0];
			if (!TextUtils.isEmpty(sms)) {

				builder.setNeutralButton("SMS",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								launchSMS(sms, null);
							}
						});
			}
		} else {
			builder.setPositiveButton(R.string.button_new_order,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onClickNewOrder(null);
						}
					});
		}

		if (showNewOrderOnly == 0) {
			List<TerminalPaymentData> tds = o.getPaymentTerminal();
			// True when the first terminal payment refuses reopening; then only the Void branch
			// without Reopen is built, and Reopen also needs the reopen-edit-bill preference.
			boolean allowNotReopen = tds != null && tds.size() > 0
					&& !tds.get(0).canAllowReopen();
			if (!allowNotReopen && PrefManager.getReopenEditBill(getApplicationContext())) {
				builder.setNeutralButton(R.string.button_void,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// A null login skips the permission check.
								if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder())
								{
									showMessage(getString(R.string.msg_error_dont_have_permission_cancel_order));
								}
								else {
									Log.d("PAYMENT0",
											String.valueOf(o
													.getPaymentTerminal()));
									// Refunds each terminal payment in turn: "t05pay" entries
									// start AsyncT05Check with the custom order id and the total
									// as text, and other providers go through
									// PaymentActivity.refundPayment with the terminal found in
									// PaymentSetting and the transaction id. An exception stops
									// the remaining refunds and is logged.
									if (o.getPaymentTerminal() != null
											&& !o.getPaymentTerminal().isEmpty()) {

										try {
											List<TerminalPaymentData> tds = o
													.getPaymentTerminal();
											if (tds == null)
												return;
											for (TerminalPaymentData td : tds) {
												if (td.getProvider().compareTo(
														"t05pay") == 0) {
													try {

														String OrderID = td
																.getcustomOrderId();
														String TotalAmount = String
																.valueOf(o
																		.getTotalAmount());

														AsyncT05Check postTask = new AsyncT05Check(
																OrderID,
																TotalAmount);
														postTask.execute(0);
														Log.d("POSTT05TREFUND",
																postTask.toString());
													} catch (Exception e) {
														Log.d("POSTT05EXCEPTION",
																String.valueOf(e));
													}

												} else {
													String provider = PaymentSetting
															.getTerminal(
																	td.getProvider())
															.getPaymentTerminal();

													PaymentActivity
															.refundPayment(
																	BrowseQuick.this,
																	PaymentActivity.PAYMENT_REFUND_CODE_1,
																	provider,
																	o,
																	td.getTranId());
												}
											}
										} catch (Exception e) {
											DishManager
											.eventError(
													"QuickOrder",
													"postRefund has encountered " + e.getClass().getSimpleName()
													+ ": " + e.getMessage());
											Log.d("POSTT05ERROR",
													String.valueOf(e));
										}

									}
									// Read from the adapter rather than o, so the refunds below
									// apply to the order now shown.
									Order order = adpterOrderDetail
											.getExistOrder();
									Log.d("getMember()2",
											String.valueOf(order.getMember()));

									// For an Eber member, each redeemed entry with an
									// "issued_reward" object starts an AsyncEberRedeemRefund with
									// that reward's id, the plan's Eber id and the order; each
									// entry has its own try, so one bad entry does not stop the
									// rest.
									if (order.getMember() != null
											&& order.getMember() instanceof EberMember) {

										EberMember eberMember = (EberMember) order
												.getMember();
										CloudManager cm = DishManager
												.getInstance()
												.getCloudManager();

										if (eberMember.getResponseRedeemRewards() != null)
										{
											JSONArray arr = eberMember.getResponseRedeemRewards();
											for (int s=0; s < arr.length(); s++)
											{
												try
												{
													JSONObject jsonObject = arr.getJSONObject(s);
													if (jsonObject != null && jsonObject.has("issued_reward"))
													{
														JSONObject issued_reward = jsonObject.getJSONObject("issued_reward");
														RedeemedResults mRedeemedResults = new RedeemedResults(issued_reward);

														String redeemedPoints = mRedeemedResults.getId();
														cm.getPlanManager();
														String eber = MyPlan
																.getPlanOption1EberID(getActivity());
														Activity ac = getActivity();
														AsyncEberRedeemRefund postTask = new AsyncEberRedeemRefund(
																redeemedPoints, eber, ac,
																order);
														postTask.execute();
														DishManager.eventInfo("QuickOrder", postTask.getStatus().toString());
													}
												}
												catch (Exception e)
												{
													DishManager.eventError("QuickOrder", e.getMessage());
												}
											}

											// Runs once after the whole array is processed, when
											// redeemed rewards exist.
											dialogAskMemberRefundIssuePoints(eberMember,
													order);
										}



										// Issued points are stored as JSON text; the refund starts
										// only when that text is not empty.
										if (order.getIssuePoints() != null
												&& order.getIssuePoints().toString() != null
												&& !order.getIssuePoints().toString().isEmpty()) {
											Log.d("getIssuePoints()2", String.valueOf(order.getIssuePoints()));

											try {

												String issuedPointJSON = order
														.getIssuePoints()
														.toString();
												JSONObject jsonObject = null;
												// nextValue can return an array or a plain value; in
												// that case jsonObject stays null and is still
												// passed to IssuedPointsResults.
												Object json = new JSONTokener(
														issuedPointJSON)
														.nextValue();
												if (json instanceof JSONObject) {
													jsonObject = (JSONObject) json;
												}

												IssuedPointsResults mIssuedPointsResults = new IssuedPointsResults(
														jsonObject);
												Log.d("getIssuePoints()2",String.valueOf(mIssuedPointsResults.getTransactionId()));

												String transactionId = mIssuedPointsResults
														.getTransactionId();
												cm.getPlanManager();
												String eber = MyPlan
														.getPlanOption1EberID(getActivity());
												Activity ac = getActivity();
												AsyncEberPointRefund postIssuePoints = new AsyncEberPointRefund(
														transactionId, eber, ac,
														order);
												postIssuePoints.execute();
												Log.d("POSTIssuePointsExe2",
														postIssuePoints
																.getStatus()
																.toString());
											} catch (Exception e) {
												Log.d("POSTIssuePointsError2",
														String.valueOf(e));

											}

										}

									}

									// For a Pineapple member whose bill does not need closing, the
									// points dialog is shown and the method returns without asking
									// for a reopen reason.
									if (order.getMember() != null && order.getMember() instanceof PineappleMember)
									{

										PineappleMember pa = (PineappleMember) order.getMember();

										if (!pa.needClosedBill(manager, order))
										{

											dialogAskMemberRefundIssuePoints(pa, order);
											return;
										}
									}
									// false marks a void; the Reopen button passes true with the
									// original order.
									getReopenReason(false, order);
								}
							}
						});

				// Reopen is shown only when both the terminal and the preference allow it, and
				// needs canAccessReopen when a login is set.
				builder.setPositiveButton(R.string.button_reopen,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (manager.getLogin() != null && !manager.getLogin().canAccessReopen()) {
									showMessage(getString(R.string.msg_error_dont_have_permission_reopen_paid_order));

								} else
									getReopenReason(true, o);
							}
						});
			} else {
				// Same void flow as above, used when reopening is not offered.
				builder.setNeutralButton(R.string.button_void,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (manager.getLogin() != null && !manager.getLogin().canCashierAccessCancelOrder())
								{
									showMessage(getString(R.string.msg_error_dont_have_permission_cancel_order));

								}
								else {

									if (o.getPaymentTerminal() != null
											&& !o.getPaymentTerminal().isEmpty()) {

										try {
											List<TerminalPaymentData> tds = o
													.getPaymentTerminal();
											// Re-read from the order because the try block has its
											// own copy of the payment list.
											if (tds == null)
												return;
											for (TerminalPaymentData td : tds) {
												if (td.getProvider()
														.compareTo("t05pay") == 0) {
													try {

														String OrderID = td
																.getcustomOrderId();
														String TotalAmount = String
																.valueOf(o
																		.getTotalAmount());

														AsyncT05Check postTask = new AsyncT05Check(
																OrderID,
																TotalAmount);
														postTask.execute(0);
														Log.d("POSTT05TREFUND",
																postTask.toString());
													} catch (Exception e) {
														Log.d("POSTT05EXCEPTION",
																String.valueOf(e));
													}

												} else {
													String provider = PaymentSetting
															.getTerminal(
																	td.getProvider())
															.getPaymentTerminal();

													PaymentActivity
															.refundPayment(
																	BrowseQuick.this,
																	PaymentActivity.PAYMENT_REFUND_CODE_1,
																	provider,
																	o,
																	td.getTranId());
												}
											}
										} catch (Exception e) {
											DishManager
											.eventError(
													"QuickOrder",
													"postRefund has encountered " + e.getClass().getSimpleName()
													+ ": " + e.getMessage());
											Log.d("POSTT05ERROR",
													String.valueOf(e));
										}

									}
									Order order = adpterOrderDetail
											.getExistOrder();

									if (order.getMember() != null
											&& order.getMember() instanceof EberMember) {

										EberMember eberMember = (EberMember) order
												.getMember();
										CloudManager cm = DishManager
												.getInstance()
												.getCloudManager();

										if (eberMember.getResponseRedeemRewards() != null) {
											JSONArray arr = eberMember.getResponseRedeemRewards();
											for (int s=0; s < arr.length(); s++)
											{
												try
												{
													JSONObject jsonObject = arr.getJSONObject(s);
													if (jsonObject != null && jsonObject.has("issued_reward"))
													{
														JSONObject issued_reward = jsonObject.getJSONObject("issued_reward");
														RedeemedResults mRedeemedResults = new RedeemedResults(issued_reward);

														String redeemedPoints = mRedeemedResults.getId();
														cm.getPlanManager();
														String eber = MyPlan
																.getPlanOption1EberID(getActivity());
														Activity ac = getActivity();
														AsyncEberRedeemRefund postTask = new AsyncEberRedeemRefund(
																redeemedPoints, eber, ac,
																order);
														postTask.execute();
														DishManager.eventInfo("QuickOrder", postTask.getStatus().toString());
													}
												}
												catch (Exception e)
												{
													DishManager.eventError("QuickOrder", e.getMessage());
												}
											}
											// Shown after the redeemed-reward refunds have been
											// started.
											dialogAskMemberRefundIssuePoints(eberMember,
													order);
										}

										if (order.getIssuePoints() != null
												&& order.getIssuePoints()
														.toString() != null
												&& !order.getIssuePoints()
														.toString().isEmpty()) {
											Log.d("getIssuePoints()1",
													String.valueOf(order
															.getIssuePoints()));

											try {

												String issuedPointJSON = order
														.getIssuePoints()
														.toString();
												JSONObject jsonObject = null;
												Object json = new JSONTokener(
														issuedPointJSON)
														.nextValue();
												if (json instanceof JSONObject) {
													jsonObject = (JSONObject) json;
												}

												IssuedPointsResults mIssuedPointsResults = new IssuedPointsResults(
														jsonObject);

												String transactionId = mIssuedPointsResults
														.getTransactionId();
												cm.getPlanManager();
												String eber = MyPlan
														.getPlanOption1EberID(getActivity());
												Activity ac = getActivity();
												AsyncEberPointRefund postIssuePoints = new AsyncEberPointRefund(
														transactionId, eber,
														ac, order);
												// Unlike the branch above, once the issued-point
												// refund is started the points dialog opens and the
												// method returns before any reopen reason is asked.
												postIssuePoints.execute();
												Log.d("POSTIssuePointsExe1",
														postIssuePoints
																.getStatus()
																.toString());

												dialogAskMemberRefundIssuePoints(
														eberMember, order);
												return;
											} catch (Exception e) {
												Log.d("POSTIssuePointsError1",
														String.valueOf(e));
											}

										}

										// This Pineapple check sits inside the Eber branch, so it
										// is reached only after the Eber steps above.
										if (order.getMember() != null && order.getMember() instanceof PineappleMember)
										{

											PineappleMember pa = (PineappleMember) order.getMember();

											if (!pa.needClosedBill(manager, order))
											{

												dialogAskMemberRefundIssuePoints(pa, order);
												return;
											}
										}


									}
									// Reached when no early return fired, whether or not any
									// refund was started.
									getReopenReason(false, order);
								}
							}
						});

			}
		}
		// Back only closes the dialog; refunds started by other buttons are not affected.
		builder.setNegativeButton(R.string.button_back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * Offered for cancelled or refunded orders, which can't be reopened: the title says void or
	 * refund, and the only choices are a new order or Back.
	 */
	public void dialogAskForNewOrder(Order o) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (o.isVoid())
			builder.setTitle(R.string.title_cancel_order);
		else
			builder.setTitle(R.string.title_refund_order);

		builder.setMessage(R.string.msg_cancel_refund_order);

		builder.setPositiveButton(R.string.button_new_order,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onClickNewOrder(null);
					}
				});
		builder.setNegativeButton(R.string.button_back,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
					}
				});

		builder.create().show();
	}

	/**
	 * Lists the dish's options; picking one or pressing OK either opens the set menu or adds the
	 * dish to the current order and switches to ORDER, while Edit opens free-text entry.
	 */
	private void selectDishOptions(final PriceDish pd,
			final String[] dishOptions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(pd.getDish().getName())

		.setItems(dishOptions, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A fresh builder per pick, so an earlier choice never carries over.
				dishComment = new StringBuilder();
				dishComment.append(dishOptions[which]);

				// When the first usage returned by getUsages(2, true) has type 1, the dish goes
				// through createSetMenu instead of being added directly, and the chosen option
				// remains only in dishComment.
				List<Usage> uses = pd
						.getIndicatedPrice()
						.getUsages(2, true);
				if (uses != null && !uses.isEmpty()
						&& uses.get(0).getType() == Usage.TYPE_DISH) {

					createSetMenu(pd);
					return;
				}
				// Adds the dish with the chosen option as its text; the list is then refreshed and
				// ORDER updates totals and the customer display.
				adpterOrderDetail.update(pd, dishOptions[which]);

				adpterOrderDetail.notifyDataSetChanged();
				updateView(ViewType.ORDER);

			}
		});

		builder.setNeutralButton(R.string.button_edit_option,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens free-text option entry starting from an empty string.
						inputOptionDialog(pd,"");
					}

				});

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {

						List<Usage> uses = pd
								.getIndicatedPrice()
								.getUsages(2, true);
						if (uses != null && !uses.isEmpty()
								&& uses.get(0).getType() == Usage.TYPE_DISH) {

							createSetMenu(pd);
							return;
						}
						// OK adds the dish with no option text, after the same set-menu check as a
						// list pick.
						adpterOrderDetail.update(pd, "");

						adpterOrderDetail.notifyDataSetChanged();
						updateView(ViewType.ORDER);

					}
				});

		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setCancelable(true);
		// Created and shown before addTutorialModifier runs, so the tutorial opens over a dialog
		// that is already visible.
		mDialogDishModifier = builder.create();
		mDialogDishModifier.show();
		addTutorialModifier();
	}

    /**
     * Switches to the order view first, then picks the input path from the barcode mode
     * preference: "0" focuses evBarcode, "1" starts a camera scan through IntentIntegrator, and
     * any other value opens the barcode search dialog with no preset text.
     */
    public void startScanner(){
        String mode = PrefManager.getBarcodeMode(this, true);
        updateView(ViewType.ORDER);

        if (mode.compareTo("0") == 0) {
            evBarcode.requestFocus();

        } else if (mode.compareTo("1") == 0) {
            IntentIntegrator scanner = new IntentIntegrator(this);
            scanner.initiateScan();
        } else {
            showAskSearchBarcode(null);
        }
    }

    /**
     * Shows a checklist of modifier options together with a free-text field, and builds
     * dishComment from both when OK is pressed. The dialog is not cancelable, so only OK or Cancel
     * closes it. Cancel leaves the order and dishComment unchanged.
     */
    @SuppressWarnings("deprecation")
    private void selectDishMultipleOptions1(final PriceDish d, final String[] arrayOption) {
        AlertDialog.Builder builderOption = new AlertDialog.Builder(this);
        // One flag per option, kept in step with arrayOption by index; the list adapter writes
        // into it through the callback below, and the OK handler reads it.
        final boolean[] items = new boolean[arrayOption.length];
        builderOption.setTitle(d.getDish().getName());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.edit_modifier_layout, null, false);
        builderOption.setView(view);
        final EditText etModifier = (EditText) view.findViewById(R.id.et_modifier);
        final ImageView ivClear = (ImageView) view.findViewById(R.id.iv_clear);
        ListView listViewModifier = (ListView) view.findViewById(R.id.lv_modifiers);
        listViewModifier.setAdapter(new BrowseQuickSetModifier(getActivity(), arrayOption, new BrowseQuickSetModifier.SelectModifier() {

            @Override
            public void isCheckedModifer(int position, boolean isChecked) {
                // position is the row index in the list, which matches the index in arrayOption.
                items[position] = isChecked;
            }
        }));
        ivClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                etModifier.setText("");
            }
        });
        etModifier.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int count) {
                if (count!=0){
                    ivClear.setVisibility(View.VISIBLE);
                }else{
                    ivClear.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

        });

        builderOption.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Started fresh on each OK, so the text from an earlier dialog is not carried
                // over.
                dishComment = new StringBuilder();
                for (int i = 0; i < items.length; i++) {
                    if (items[i]) {
                        if (dishComment.length()>0) {
                            dishComment.append(", "+arrayOption[i]);
                        }else{
                            dishComment.append(arrayOption[i]);
                        }

                    }
                }
                // Counts ticked options; it stays 0 when the text field is empty or nothing is
                // ticked, and only then is the raw typed text appended.
                int count = 0;
                if(!etModifier.getText().toString().isEmpty()){

                    String otherModifier = etModifier.getText().toString();
                    // Typed modifiers are comma-separated; each piece is trimmed before the
                    // duplicate check and before it is appended.
                    String [] otherModifierSplit = otherModifier.split(",");

                    // Typed pieces are merged once per ticked option, but the contains check stops
                    // repeats. Example: options {"Less ice","No sugar","Hot"}, first two ticked,
                    // typed "spicy, no sugar". The first pass gives "Less ice, No sugar, spicy, no
                    // sugar" and the second pass adds nothing. count ends at 2.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i]) {
                            count++;

                            for (String stringModifier: otherModifierSplit) {
                                // contains is a case-sensitive substring test, so a typed "ice" is
                                // dropped because "Less ice" already holds it, while "no sugar" is
                                // kept next to "No sugar".
                                if (!dishComment.toString().contains(stringModifier.trim())) {
                                    if (dishComment.length() != 0) {
                                        dishComment.append(", "+stringModifier.trim());
                                    }else{
                                        dishComment.append(stringModifier.trim());
                                    }
                                }
                            }
                        }
                    }
                }

                // nothing ticked: the typed text is the whole comment
                if(count == 0){
                    dishComment.append(etModifier.getText().toString());
                }
                Log.d("===ok",dishComment.toString());

                // Here the order view is shown before either branch; inputOptionDialog switches
                // the view only on the non-set-menu path.
                updateView(ViewType.ORDER);


                // When the first usage returned by getUsages(2, true) has type 1, the dish goes to
                // createSetMenu with only d, and the comment stays in the dishComment field;
                // otherwise the dish and comment are added to the order adapter directly.
                List<Usage> usages = d.getIndicatedPrice().getUsages(2, true);
                if (usages !=null && !usages.isEmpty() && usages.get(0).getType()==Usage.TYPE_DISH
                        ){
                    createSetMenu(d);
                }
                else{
                    adpterOrderDetail.update(d, dishComment.toString());
                    adpterOrderDetail.notifyDataSetChanged();
                }
            }
        });
        builderOption.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();

            }
        });
        // Back and outside taps cannot dismiss the dialog, so the checked state is only ever
        // resolved by the two buttons.
        builderOption.setCancelable(false);
        Dialog dlg = builderOption.create();
        if (dlg != null) {
            dlg.show();
            // Hides the keyboard right after showing, so the option list is visible rather than
            // covered by input for the text field.
            KeyboardUtils.hideSoftKeyboard(dlg);
        }
    }

    /**
     * Asks for a single free-text comment, prefilled with ethint when that is non-empty. On OK it
     * stores the text in dishComment and either hands the dish to createSetMenu, using the same
     * usage test as the modifier dialog, or adds it to the order adapter and shows the order view.
     * Cancel, back and outside taps only hide the keyboard.
     */
    public void inputOptionDialog(final PriceDish d,String ethint) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(d.getDish().getName());
        final EditText input = new EditText(this);
        if (!TextUtils.isEmpty(ethint))
            input.setText(ethint);
        // The hint only shows when no prefill text was set above.
        input.setHint(R.string.dialog_order_comment);
        input.setMinLines(2);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 20, 10, 20);
        layout.addView(input, params);
        dialog.setView(layout);

        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The text is read before hiding the keyboard and is passed unchanged, so an empty
                // comment is allowed.
                String string = input.getText().toString();
                hideKeyboard(BrowseQuick.this);
                dishComment = new StringBuilder();
                dishComment.append(string);
                List<Usage> usages = d.getIndicatedPrice().getUsages(2, true);
                if (usages !=null && !usages.isEmpty() && usages.get(0).getType()==Usage.TYPE_DISH
                        ){
                    createSetMenu(d);
                }
                else{
                    adpterOrderDetail.update(d, string);
                    adpterOrderDetail.notifyDataSetChanged();
                    // The order view is switched only on this branch; the set-menu branch leaves
                    // the current view in place.
                    updateView(ViewType.ORDER);
                }

            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                hideKeyboard(BrowseQuick.this);
            }
        });
        // Needed because the dialog is cancelable, so back or an outside tap closes it without
        // calling either button handler.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                hideKeyboard(BrowseQuick.this);
            }

        });
        dialog.setCancelable(true);
        input.requestFocus();


        dialog.show();
    }

    /**
     * Toggles the soft keyboard through the input method service with HIDE_IMPLICIT_ONLY, so it
     * needs no window token or focused view.
     */
    private void hideKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }

    /**
     * Single entry point for taps. It tests the tag's type in a fixed order: GroupTable, String,
     * Order, the two Container types, GroupPriceItems, Integer, PriceDish, and finally other tags
     * and OrderDetail. The first match handles the tap and returns. Any exception is logged and
     * swallowed, so a failing branch never reaches the caller.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When lastClick reports true the tap is dropped. This return sits outside the try, so the
        // finally below does not reset the click state for a dropped tap.
        if (DishManager.lastClick(this)) {
            DishManager.eventInfo("QuickOrder", "onItemClick is ignored as system is busy!");
            return;
        }
        try {
            if (view.getTag() == null) {
                return;
            }
            // a dish picked from the history view starts a new order first
            boolean fromHistory = false;
            // In history view a dish tap opens a new order and then carries on as a normal dish
            // tap, with the reopen prompt skipped. A SimplePrint tap falls through unchanged. Any
            // other tag only opens a new order.
            if (vType == ViewType.HISTORY) {
                if (view.getTag() instanceof PriceDish) {
                    onClickNewOrder(null);
                    fromHistory = true;
                } else if (!(view.getTag() instanceof QuickOrderItemAdapter.SimplePrint)) {
                    onClickNewOrder(null);
                    return;
                }
            }

            if (view.getTag() instanceof GroupTable) {
                justClickTable = true;
                // justClickTable is set before the dialog opens, so the next dish tap is kept on
                // this table's order.
                dialogSelectionV2((GroupTable) view.getTag());
                return;
            }

            if (view.getTag() instanceof String) {
                String table = (String) view.getTag();
                // Two special cells are identified by comparing with localized label strings, so
                // the cell label must match these resources exactly. Both are open to admins only;
                // others see a toast.
                if (table.compareTo(getString(R.string.edit_table_)) == 0) {
                    if (manager.isUserAdmin()) {
                        if (!PrefManager.isClient()) {
                            openEditTableDialogControlStation();
                        } else {
                            openEditTableDialogClient();
                        }
                    } else {
                        Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_table), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (table.compareTo(getString(R.string.edit_menu_)) == 0) {
                    if (manager.isUserAdmin()) {
                        if (PrefManager.isClient()) {
                            AlertUtils.updateMenu(manager, getActivity(), false);
                        } else {
                            Intent intent = new Intent(getActivity(), BrowseEditDish.class);
                            manager.getUI().createPasswordDialog(getActivity(), intent, true, UserLogin.Level.EDIT_MENU);
                        }
                    } else {
                        Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_emenu), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Any other string is taken as a table name: the payment state is cleared, a fresh
                // Order is bound to that table, and table usage is reported with 1 before the
                // order is loaded into the adapter.
                clearPayment(true);
                Order order = new Order();
                order.getTable().setTable(table);
                manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.OCCUPIED);
                adpterOrderDetail.update(order, -1);
                updateView(ViewType.ORDER);
                // && binds tighter than ||, so the table prompt appears when the name lacks
                // "[NPT]" and the ask-table preference is on; tag strings are never null here.
                if (table == null || !table.contains("[NPT]") && PrefManager.getAskTable(this)) {
                    QuickOrderItemAdapter.showTableDialog(manager, order, null, adpterOrderDetail);
                }
                // Invalidated rather than just changed, so the list rebuilds for the new order.
                adpterOrderDetail.notifyDataSetInvalidated();
                return;
            }

            if (view.getTag() instanceof Order) {
                try {
                    clearPayment(true);
                    // The order is loaded with the row id plus one as its second argument.
                    adpterOrderDetail.update((Order) view.getTag(), (int) (id + 1L));
                    updateView(ViewType.ORDER);
                } catch (Exception e) {
                    showToast("Encountered Error when open order no " + ((Order) view.getTag()).getReceiptNo());
                    DishManager.eventError("QuickOrder",
                            "Encountered Error when open order no " + ((Order) view.getTag()).getReceiptNo());
                    // On a load failure the user sees the receipt number and the screen goes back
                    // to its default view; the list is invalidated in both cases.
                    updateView(getDefaultViewType());
                }
                adpterOrderDetail.notifyDataSetInvalidated();
                return;
            }

            if (view.getTag() instanceof QuickDishItemDataSourceV3.Container) {
                // While a paid checkout is locked, every toolbar action of this kind is ignored.
                if (lockPaidOrder) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventWarning("QuickOrder", "CheckOut in progress... all functions are locked!");
                    }
                    return;
                }
                QuickDishItemDataSourceV3.Container container = (QuickDishItemDataSourceV3.Container) view.getTag();
                // Modes that return handle the tap themselves. Modes that break (the two category
                // modes, 2 and unknown modes) fall through to the view check below.
                switch (container.getMode()) {
                    case QuickDishItemAdapterV3.Mode.SECOND_ROW_CATEGORY:
                        // A category value of 1001 opens a grid dialog instead of filtering; -550
                        // uses grid 2 and -400 uses grid 1.
                        if (((Integer) container.getContent2()).intValue() == 1001) {
                            openGridDialog(2);
                        } else {
                            updateCategorySecondV5((Integer) container.getContent2());
                        }
                        break;
                    case QuickDishItemAdapterV3.Mode.CATEGORY_MASTER:
                        if (((Integer) container.getContent2()).intValue() == 1001) {
                            openGridDialog(1);
                        } else {
                            updateCategoryMasterV5((Integer) container.getContent2());
                        }
                        break;
                    case QuickDishItemAdapterV3.Mode.SEARCH:
                        updateView(ViewType.ORDER);
                        showAskSearchKeyword();
                        return;
                    case QuickDishItemAdapterV3.Mode.BARCODE:
                        startScanner();
                        return;
                    case QuickDishItemAdapterV3.Mode.DISCOUNT2:
                        setDiscountType(QuickDishItemAdapterV3.Mode.DISCOUNT2);
                        return;
                    case QuickDishItemAdapterV3.Mode.DISCOUNT1:
                        setDiscountType(QuickDishItemAdapterV3.Mode.DISCOUNT1);
                        return;
                    case QuickDishItemAdapterV3.Mode.MEMBERSHIP:
                        onClickMember();
                        return;
                    case QuickDishItemAdapterV3.Mode.TAKEAWAY:
                        updateView(ViewType.ORDER);
                        setTakeAway();
                        return;
                    case QuickDishItemAdapterV3.Mode.BACK:
                        onBackPressed();
                        return;
                    case QuickDishItemAdapterV3.Mode.SAVE_ORDER:
                        if (!saveOrderOnly(null)) {
                            showToast(getString(R.string.msg_order_already_saved));
                        }
                        return;
                    // The confirm and create time is refreshed before saving; a false result from
                    // saveOrder is shown as "already confirmed".
                    case QuickDishItemAdapterV3.Mode.CHECKOUT_ORDER:
                        updateConfirmCreateTime(adpterOrderDetail);
                        if (!saveOrder(false)) {
                            showToast(getString(R.string.msg_order_already_confirmed));
                        }
                        return;
                    case QuickDishItemAdapterV3.Mode.FILTER:
                        dialogFilterPrice();
                        return;
                    case QuickDishItemAdapterV3.Mode.ITEM_CATEGORY:
                        if (gridViewItems != null) {
                            gridViewItems.smoothScrollToPosition(0);
                        }
                        break;
                    // These modes are ignored on purpose and leave the view unchanged.
                    case QuickDishItemAdapterV3.Mode.TABLE_VIEW:
                    case QuickDishItemAdapterV3.Mode.PENDING_LIST:
                    case QuickDishItemAdapterV3.Mode.PAID_LIST:
                        return;
                    case QuickDishItemAdapterV3.Mode.PAYMENT: {
                        Order existOrder = adpterOrderDetail.getExistOrder();
                        // Payment opens only for a loaded order whose status is not 7; otherwise a
                        // toast is shown.
                        if (existOrder != null && existOrder.getStatus() != OrderDetail.STATUS.PAID) {
                            onClickViewPayment(view);
                        } else {
                            Toast.makeText(this, "No Open Bill is selected", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    case QuickDishItemAdapterV3.Mode.GRID_ICON_ACTION:
                        openGridDialog(0);
                        return;
                    default:
                        break;
                }
                // Reached only by modes that break; it forces the order view unless it is already
                // shown or showBarcode is set.
                if (vType != ViewType.ORDER && !showBarcode) {
                    updateView(ViewType.ORDER);
                }
                return;
            }

            if (view.getTag() instanceof QuickDishItemAdapterV2.Container) {
                if (lockPaidOrder) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventWarning("QuickOrder", "CheckOut in progress... all functions are locked!");
                    }
                    return;
                }
                QuickDishItemAdapterV2.Container container = (QuickDishItemAdapterV2.Container) view.getTag();
                // Older container variant: categories are filtered without the 1001 grid check,
                // and there are no 200–203 or 501 modes.
                switch (container.getMode()) {
                    case QuickDishItemAdapterV2.Mode.SECOND_ROW_CATEGORY:
                        updateCategorySecond((Integer) container.getContent2());
                        break;
                    case QuickDishItemAdapterV2.Mode.CATEGORY_MASTER:
                        updateCategoryMaster((Integer) container.getContent2());
                        break;
                    case QuickDishItemAdapterV2.Mode.SEARCH:
                        updateView(ViewType.ORDER);
                        showAskSearchKeyword();
                        return;
                    case QuickDishItemAdapterV2.Mode.BARCODE:
                        startScanner();
                        return;
                    case QuickDishItemAdapterV2.Mode.DISCOUNT2:
                        setDiscountType(QuickDishItemAdapterV2.Mode.DISCOUNT2);
                        return;
                    case QuickDishItemAdapterV2.Mode.DISCOUNT1:
                        setDiscountType(QuickDishItemAdapterV2.Mode.DISCOUNT1);
                        return;
                    case QuickDishItemAdapterV2.Mode.MEMBERSHIP:
                        updateView(ViewType.ORDER);
                        // Membership opens directly when the plan level is 2 or above; otherwise a
                        // cloud login prompt is shown and the expired view is tracked.
                        if (MyPlan.getPlanMembership(this) >= 2) {
                            membership(3);
                            return;
                        }
                        manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_member_ship), true);
                        AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired");
                        return;
                    case QuickDishItemAdapterV2.Mode.TAKEAWAY:
                        updateView(ViewType.ORDER);
                        setTakeAway();
                        return;
                    case QuickDishItemAdapterV2.Mode.BACK:
                        onBackPressed();
                        return;
                    // Unlike the newer variant, a failed save here switches to the table view
                    // instead of showing a toast; -110 also skips updating the confirm time.
                    case QuickDishItemAdapterV2.Mode.SAVE_ORDER:
                        if (!saveOrderOnly(null)) {
                            updateView(ViewType.TABLE);
                        }
                        return;
                    case QuickDishItemAdapterV2.Mode.CHECKOUT_ORDER:
                        Log.d("CHECKOUT_ORDER", "v2");
                        if (!saveOrder(false)) {
                            updateView(ViewType.TABLE);
                        }
                        return;
                    case QuickDishItemAdapterV2.Mode.FILTER:
                        dialogFilterPrice();
                        return;
                    case QuickDishItemAdapterV2.Mode.ITEM_CATEGORY:
                        if (gridViewBrowse != null) {
                            gridViewBrowse.smoothScrollToPosition(0);
                        }
                        break;
                    default:
                        break;
                }
                if (vType != ViewType.ORDER && !showBarcode) {
                    updateView(ViewType.ORDER);
                }
                return;
            }

            if (view.getTag() instanceof GroupPriceItems) {
                // A user who is only a waiter cannot add to an order with status 2 or above and is
                // offered the new-order permission dialog.
                if (!manager.isUserAdmin() && !manager.isUserCashier() && manager.isUserWaiter()
                        && adpterOrderDetail.getExistOrder() != null
                        && adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.COOKING) {
                    openPermissionCreateNewOrderDialog();
                    return;
                }
                Order existOrder = adpterOrderDetail.getExistOrder();
                // A reopenable order tapped from a grid asks whether to reopen it or start a new
                // order before any grouped dishes are shown.
                if (existOrder != null && existOrder.canReopen() && parent instanceof GridView) {
                    dialogAskForReopenOrNewOrder(existOrder, 1);
                    return;
                }
                openGroupedPriceDishes((GroupPriceItems) view.getTag());
                return;
            }

            // An Integer tag only refreshes the screen; its value is not read.
            if (view.getTag() instanceof Integer) {
                update();
                return;
            }

            // The order's cache is cleared before the checks below read its state.
            if (adpterOrderDetail.getExistOrder() != null) {
                adpterOrderDetail.getExistOrder().resetCache();
            }
            // Dishes from the history view skip this, because a new order has already been opened
            // for them.
            if (!fromHistory && adpterOrderDetail.getExistOrder() != null) {
                Order existOrder = adpterOrderDetail.getExistOrder();
                if (existOrder.canReopen()) {
                    // The second argument tells the prompt where the tap came from: 1 for a grid
                    // and 0 for a list.
                    if (parent instanceof GridView) {
                        dialogAskForReopenOrNewOrder(existOrder, 1);
                    } else {
                        dialogAskForReopenOrNewOrder(existOrder, 0);
                    }
                    return;
                }
            }
            // a waiter may not add dishes to an order that has gone past the created state
            if (!manager.isUserAdmin() && !manager.isUserCashier() && manager.isUserWaiter()
                    && view.getTag() instanceof PriceDish) {
                if (adpterOrderDetail.getExistOrder() != null && adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.COOKING) {
                    openPermissionCreateNewOrderDialog();
                    return;
                }
            }

            if (view.getTag() instanceof PriceDish) {
                Order existOrder = adpterOrderDetail.getExistOrder();
                // Inside the parentheses && binds before ||. When the table view is on, a dish tap
                // starts a new order if there is no order, if the order has no table number and is
                // not dirty, or if it already has dishes, is not dirty and no table was just
                // tapped.
                if (showTableView != null && showTableView && (existOrder == null
                        || TextUtils.isEmpty(existOrder.getTable().getTableNo()) && !existOrder.getDirty()
                        || !justClickTable && existOrder.getTotalDishCount(true) > 0 && !existOrder.getDirty())) {
                    onClickNewOrder(null);
                    return;
                }
                // From here on the loaded order accepts dishes until the next table tap.
                justClickTable = false;
                // takeOrder is skipped when checkPromotionHasExpired returns true.
                if (!checkPromotionHasExpired()) {
                    takeOrder((PriceDish) view.getTag());
                }
                return;
            }

            if (!(view.getTag() instanceof OrderDetail)) {
                // A View tag opens the order options only when an order is loaded; without one the
                // tap does nothing.
                if (view.getTag() instanceof View && adpterOrderDetail.getExistOrder() != null) {
                    showDialogOrderOption((View) view.getTag());
                    return;
                }
                if (view.getTag() instanceof QuickOrderItemAdapter.SimplePrint) {
                    QuickOrderItemAdapter.SimplePrint print = (QuickOrderItemAdapter.SimplePrint) view.getTag();
                    PaymentSetting paymentSetting = adpterOrderDetail.getExistOrder().getPaymentSetting();
                    // without an order setting the default one decides
                    PaymentSetting setting = paymentSetting != null ? paymentSetting : PaymentSetting.getDefault();
                    // Each summary row opens its dialog only when the matching payment setting
                    // status is 2; type 11 opens the value discount dialog with no status check.
                    if (print.type == 3) {
                        if (setting.getDiscountStatus() == PaymentSetting.ENABLE_CHANGABLE) {
                            dialogBillDiscount(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 1) {
                        if (setting.getTaxBeforeStatus() == PaymentSetting.ENABLE_CHANGABLE) {
                            dialogTaxBeforeDiscount(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 4) {
                        if (setting.getTax1Status() == PaymentSetting.ENABLE_CHANGABLE) {
                            dialogTax1(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 5) {
                        if (setting.getTax2Status() == PaymentSetting.ENABLE_CHANGABLE) {
                            dialogTax2(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 11) {
                        dialogBillDiscountForValue(this, adpterOrderDetail.getExistOrder());
                    }
                }
                return;
            }

            // Only OrderDetail tags reach this point, because every other tag type has returned
            // above.
            OrderDetail detail = (OrderDetail) view.getTag();
            if (isMultipleSelect) {
                adpterOrderDetail.toggleSelection(position, detail);
                return;
            }
            // status 8: the item has been cancelled
            if (detail.getStatus() != OrderDetail.STATUS.CANCEL) {
                // The line is remembered first; when showLastOrder(true) returns false, the tapped
                // sub-view decides which dialog opens.
                adpterOrderDetail.setLastOrder(detail);
                if (!showLastOrder(true)) {
                    if (view.getId() == R.id.textViewPrice) {
                        AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), detail);
                        return;
                    }
                    // The remembered line is cleared before the cancel dialog opens, so it is not
                    // shown again as the last order.
                    if (view.getId() == R.id.buttonDelete) {
                        adpterOrderDetail.resetLastOrder();
                        AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), detail);
                        return;
                    }
                    AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), detail);
                }
                return;
            }
            // A cancelled line clears the remembered line and hides its view, and only a toast is
            // shown.
            adpterOrderDetail.resetLastOrder();
            hideLastItemView();
            Toast.makeText(manager, getString(R.string.err_item_cancel_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DishManager.eventError("QuickOrder",
                    "onItemClick has encountered " + e.getClass().getName() + ":" + e.getMessage());
        } finally {
            // Runs for every tap that entered the try, including those with a null tag, so the
            // next tap is not treated as busy.
            DishManager.resetLastClick();
        }
    }

	/**
	 * Switches to the order view first so a membership result lands on the visible order; plan
	 * level 2 or above opens membership(3), lower levels send the user to the cloud-login prompt
	 * and log an analytics event.
	 */
	public void onClickMember(){

		if( ! manager.isUserCashier() ){
			Toast.makeText(this,
					getResources().getString(R.string.you_dont_have_permission_for_membership),
					Toast.LENGTH_SHORT).show();
			return;
		}
		updateView(ViewType.ORDER);
		if(MyPlan.getPlanMembership(this)>=2){
			membership(3);

		}else{

			manager.getUI().isUserCloudLogin(this, true, false,
					getString(R.string.text_plan_member_ship), true);

			AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired") ;


		}

	}

	/**
	 * Shows every price variant sharing the tapped dish's name in a list dialog; picking one
	 * closes the dialog and forwards the click to this activity's onItemClick, so grouped and
	 * plain picks take the same path.
	 */
	private void openGroupedPriceDishes(GroupPriceItems response) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(response.getPriceDish().getDish().getName());
		builder.setCancelable(true);

		View view = LayoutInflater.from(this).inflate(R.layout.custom_quick_item_grouping_listview, null, false);
		builder.setView(view);

		ListView listView = (ListView) view.findViewById(R.id.lv_group_items);
		QuickDishItemGroupingPricesAdapter categoryGridAdapter = new QuickDishItemGroupingPricesAdapter(this, response.getPriceDishListByDishIdV1(response.getPriceDish().getDish().getName()),manager, response.getCategoryMasterList(), response.getSelectedMasterCategory(), response.getCategoryPriceDish(), response.getCurrentCatIndex());
		listView.setAdapter(categoryGridAdapter);

		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Called once the dialog is showing, so the click that opened it does not count against
		// the next dish click.
		DishManager.resetLastClick();

		// The listener is set after show() so it can capture the final alertDialog and dismiss it
		// before forwarding the click.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				alertDialog.dismiss();
				BrowseQuick.this.onItemClick(parent, view, position, id);
			}
		});
	}


	/**
	 * Edits the comma-separated list of excluded tables; the text field cannot be typed in and
	 * only opens the picker dialog, and the value is stored only when Save is pressed.
	 */
	private void openEditTableDialogClient(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(getString(R.string.title_configure_table_layout));

		View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_exclude_edit_table_client, null,
				false);
		dialogBuilder.setView(view);

		mEditTextTableExcludeList=(EditText)view.findViewById(R.id.edit_text_table_exclude_list);
		// TYPE_NULL plus the null key listener stop the soft keyboard from editing the text, so
		// the only way to change it is through the picker.
		mEditTextTableExcludeList.setInputType(InputType.TYPE_NULL);
		mEditTextTableExcludeList.setText(PrefManager.getTableExcludeList(BrowseQuick.this) );
		mEditTextTableExcludeList.setOnKeyListener(null);
		// Focus is turned into a click so that tabbing into the field opens the picker just as a
		// tap does.
		mEditTextTableExcludeList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					mEditTextTableExcludeList.performClick();
				}
			}
		});
		mEditTextTableExcludeList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogTableExcludeList dialog=new DialogTableExcludeList(BrowseQuick.this);
				// The picker hands back the chosen tables; they are joined with commas and no
				// trailing comma, e.g. [T1, T2] becomes "T1,T2", and a null list leaves the field
				// unchanged.
				dialog.addTableExcludeListDialogListener(new DialogTableExcludeList.TableExcludeListDialogListener() {
					@Override
					public void onTableExcludeListAlready(ArrayList<String> 
														  userTableList) {
						if(userTableList !=null){
							StringBuilder sb=new StringBuilder();
							for(int i=0;i<userTableList.size();i++){
								sb.append(userTableList.get(i));
								if(i< userTableList.size()-1){
									sb.append(",");
								}

							}
							mEditTextTableExcludeList.setText(sb.toString());
						}

					}
				});
				// Passes the current text so the picker can start from the tables already
				// excluded.
				dialog.setExcludedTables(mEditTextTableExcludeList.getText().toString());
				dialog.show();
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog ad = dialogBuilder.create();
		// Keeps the keyboard hidden when the dialog opens, since the field is not meant to be
		// typed in.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ad.show();
		// The Save handler is replaced after show() so saving and update() run in this listener
		// before the dialog is dismissed.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefManager.setTableExcludeList(getActivity(), mEditTextTableExcludeList.getText().toString());
				update();
				ad.dismiss();
			}
		});

	}


	/**
	 * Edits the full table list as free text such as "1-5,A1,B2"; Save checks it with checkTable
	 * and only stores it when there are no errors.
	 */
	private void openEditTableDialogControlStation(){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(R.string.title_configure_table_layout);

		View view=LayoutInflater.from(getApplicationContext()).inflate(R.layout.custom_edit_table_dialog, null,
				false);
		dialogBuilder.setView(view);

		mTableList=(EditText)view.findViewById(R.id.editTextTable);
		mTableList.setText(PrefManager.getTableList(BrowseQuick.this) );
		dialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		dialogBuilder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		final AlertDialog ad = dialogBuilder.create();
		ad.show();
		// Replacing the positive button's listener after show() keeps the dialog open when
		// validation fails, so the user can correct the text shown with the field error.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder errMsg=new StringBuilder();
				// checkTable fills the tables field as it parses, so the save branch below reads
				// tables rather than the raw text.
				errMsg=checkTable(errMsg);
				if(errMsg.length()>0){
					showToast(errMsg.toString());

				}
				else{

					// Rejoins the parsed tables with commas, so ranges are stored expanded:
					// "1-3,A" is saved as "1,2,3,A".
					if(tables!=null && !tables.isEmpty()){
						StringBuilder sb = new StringBuilder();
						for(String item :tables) {
							if(sb.length() == 0){
								sb.append(item);
							}else{
								sb.append("," +  item);
							}
						}
						PrefManager.setTableList(getActivity(), sb.toString());
					}else{
						PrefManager.setTableList(getActivity(), "");
					}

					update();
					ad.dismiss();
				}

			}
		});

	}


	/**
	 * Uses an exact, case-sensitive string match, so "A1" and "a1" are two different tables;
	 * returns false and adds nothing on a duplicate.
	 */
	boolean addTable(String table){
		for(String t :tables){
			if(t.compareTo(table) == 0){
				return false;
			}
		}
		tables.add(table);
		return true;
	}

	/**
	 * Parses mTableList into tables, appending a message to errMsg and setting a field error on
	 * the first duplicate or on empty input; an empty errMsg on return means success, and tables
	 * may hold a partial list after an error.
	 */
	StringBuilder checkTable(StringBuilder errMsg){
		if(tables==null){
			tables=new ArrayList<>();
		}else{
			tables.clear();
		}
		String tn = mTableList.getText().toString();
		if(!TextUtils.isEmpty(tn)){
			// Each comma part is either a numeric range "a-b" or a single name; e.g. "1-3, 5"
			// gives 1,2,3 then 5, while "1-3,2" stops at 2 as a duplicate.
			String[] splits = tn.split(",");
			for(int j = 0; j < splits.length; j++){
				boolean parseRange = false;
				String[] items = splits[j].split("-");
				if(items.length == 2){
					try{
						int idx1 = Integer.parseInt(items[0].trim());
						int idx2 = Integer.parseInt(items[1].trim());
						// Only an ascending range is expanded; "3-1" or "2-2" falls through and is
						// stored as the literal name, and "A-B" fails the number parse and is also
						// kept as a name.
						if(idx2 > idx1){
							parseRange = true;
							for(int k = idx1; k <= idx2; k++){
								if(!addTable(Integer.toString(k))){
									mTableList.setError(getString(R.string.msg_duplicate_table,k));
									errMsg.append(getString(R.string.err_duplicate_table));
									return errMsg;
								}
							}
						}
					}catch(Exception ex){
						// A parse failure is not an error; the part is treated as a plain table
						// name below.
						parseRange = false;
					}
				}
				// Blank parts such as the one between ",," are skipped rather than reported.
				if(!parseRange){
					String t = splits[j].trim();
					if(!TextUtils.isEmpty(t)){
						if(!addTable(t)){
							mTableList.setError(getString(R.string.msg_duplicate_table,t));
							errMsg.append(getString(R.string.err_duplicate_table));
							return errMsg;
						}
					}
				}
			}
		}else{
			// An empty field is an error here, although the Save handler can store an empty list
			// when parsing leaves tables empty.
			mTableList.setError(getString(R.string.msg_not_empty_table));
			errMsg.append(getString(R.string.err_not_empty_table));
			return errMsg;
		}
		return errMsg;
	}

	/**
	 * Moves the open order to the default table from PrefManager and clears the pax count; it acts
	 * only when the order's status is below 7 and a default table name is set, and otherwise shows
	 * "Invalid Action!".
	 */
	void setTakeAway(){
		try{
			Order o = adpterOrderDetail.getExistOrder();

			if(o!=null){
				List<OrderDetail> orderDetailList= o.getAll(false);
				if(orderDetailList.size()>=0){
					if(o.getStatus() < OrderDetail.STATUS.PAID){
						String name = PrefManager.getTableDefault();
						if(!TextUtils.isEmpty(name)){
							o.getTable().setTable(name);
							o.setNoPax(0);
							adpterOrderDetail.notifyDataSetChanged();
							o.setDirty(true);
							return;
						}
					}
				}
			}
			showToast("Invalid Action!");

		}catch(Exception ex){
			showToast("Set Default Table has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
		}
	}


	/**
	 * Shows the number of dishes in the open order, capping the text at "99+" (150 becomes "99+",
	 * 42 stays "42"), and greys the badge with "0" when there is no order.
	 */
	private void updateDishQtyTextView() {
		if (textViewQty == null) {
			textViewQty = (TextView) findViewById(R.id.tv_qty_no);
		}

		if(adpterOrderDetail.getExistOrder()!=null){
			int count = adpterOrderDetail.getExistOrder().getTotalDishCount();

			if (count > 99) {
				textViewQty.setText("99+");
			} else {
				textViewQty.setText(String.valueOf(count));
			}
			textViewQty.setEnabled(true);
		}else{
			textViewQty.setText("0");
			textViewQty.setEnabled(false);
		}
	}


	/**
	 * Applies a percentage discount to each order line whose dish name carries a tag for the
	 * chosen code; action -160 picks code D1 and -170 picks D2, and any other action shows
	 * "Invalid Action!".
	 */
	void setDiscountType(int action){
		if( ! manager.isUserCashier() ){
			Toast.makeText(this,
					getResources().getString(R.string.err_no_permission_discount),
					Toast.LENGTH_SHORT).show();
			return;
		}

		try{
			Order o = adpterOrderDetail.getExistOrder();

			// Refuses when there is no order, no lines, or the order status is 7 or more.
			if(o==null || o.getAll(false).size()<=0 || o.getStatus() >= OrderDetail.STATUS.PAID){
				showToast("Invalid Action!");
				return;
			}
			boolean showInternalName = isQuickAdvanceView;

			String code = null, group = null, dName= null;
			if (action == QuickDishItemAdapterV3.Mode.DISCOUNT1) {
				code = "D1";
				group = PrefManager.getDiscountNameType1(BrowseQuick.this);
			} else if (action == QuickDishItemAdapterV3.Mode.DISCOUNT2) {
				code = "D2";
				group = PrefManager.getDiscountNameType2(BrowseQuick.this);
			}
			// The configured discount name is used as the label when set; otherwise it is the code
			// plus the default name, e.g. "D1 " followed by that default.
			if (!TextUtils.isEmpty(group)) {
				dName = group;
			} else {
				dName = code + " " + PrefManager.getDiscountDefaultName(BrowseQuick.this);
			}

			if(code!=null){
				double percentage;
				int totalqty=0;
				for (OrderDetail od1 : o.getAll(false)) {
					// Lines with status 7 or more, or with a quantity of zero or less, are left
					// alone.
					if(od1.getStatus() >= OrderDetail.STATUS.PAID || od1.getQuantity()<=0){
						continue;
					}
					Dish d = manager.getDish(od1.getDishId());
					percentage = findDiscountCode(d.getName(), code);
					if(percentage > 0 ){
						// The first original price is stored once and later discounts are worked
						// from it, so applying D1 twice at 10% on 5.00 still gives 4.50, not 4.05.
						double originalPrice = od1.getOriginalPriceVal(null);
						if(!od1.hasOriginalPriceVal(null)){
							od1.setOriginalPriceVal(originalPrice);
						}

						String strPercent =manager.formatPercent(percentage);

						od1.logAction("item_discount_log", PrefManager.getActorInfo(BrowseQuick.this));
						od1.setItemDiscountNote(dName + " (" + manager.formatPercent(percentage) + ")");
						// New price is original × (100 − percent) / 100, e.g. 5.00 at 10% becomes
						// 4.50, formatted in the order's currency.
						od1.setPriceValue(manager.getPriceFormatted(o.getFormatterCurrency(), originalPrice * (100.0 - percentage)/100.0));

						if(d!=null && d.isOpen()){
							od1.setMessage(dName + " (" + manager.formatPercent(percentage) + ")");

						}else{
							od1.setMessage(dName + " " + strPercent + " @ " + manager.formatPrice(originalPrice,false));
						}
						// The line is marked not dirty while the whole order is marked dirty
						// below; totalqty counts discounted lines, not units.
						od1.setDirty(false);
						totalqty++;
					}
				}
				if(totalqty>0){
					o.setDirty(true);
					adpterOrderDetail.notifyDataSetChanged();
					showToast("No of item given " + code + "-Discount is " + totalqty);
				}else{
					showToast("No item is qualified for " + code + " Discount");
				}
			}else{
				showToast("Invalid Action!");
				return;
			}

		}catch(Exception ex){
			showToast("Batch Item Discount has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
		}
	}

	/**
	 * Reads the percentage from a tag in the dish name: for "Latte [D1:10]" and code "D1" the text
	 * between the brackets is "D1:10", the part after the colon, "10", is parsed, and 10 is
	 * returned; a missing tag, missing colon or unparsable number gives 0.
	 */
	double findDiscountCode(String name, String code){
		int offset = name.indexOf("["+code);
		if(offset>=0){
			int end = name.indexOf(']', offset);
			if(end>1){
				String text = name.substring(offset+1, end); // ignore brackets
				String[] s = text.split(":");
				if(s.length>1){
					text = s[1];
					try{
						return manager.parseDouble(text);
					}catch(Exception ex){
						return 0.0;
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Handles one tap on a priced dish, trying each case in order and stopping at the first that
	 * applies: price dialog, membership redemption, option selection, set menu, then a plain add
	 * or an add followed by the edit dialog.
	 */
	public void takeOrder(PriceDish pDish){
		Log.d("==take", "yes");
		if(vType==ViewType.INTRO){
			updateView(ViewType.ORDER);
		}	
		// Any running timer is stopped and the item detail view closed before the order changes.
		stopTimer(true);
		onClickCloseItemView(null);
		
		if(showBarcode){
			PrintPriceDialog.showDialog(this, manager, pDish);	
		}
		// 2. Select Membership
		else if(pDish.getDish().getMemberRedeempValue()!=0 && MyPlan.getPlanMembership(this)>0){

			// The membership flow needs a current order on the manager, so an empty order is
			// created and loaded into the adapter when none exists.
			Order existOrder= adpterOrderDetail.getExistOrder();
			if (existOrder == null){

				existOrder = new Order();
				adpterOrderDetail.update(existOrder, -1);

			}

			manager.setCurOrder(existOrder);
			((UIManager)manager.getUI()).showMembership(pDish.getDish().getId(), pDish.getPriceIndex(), pDish.getCategoryMasterName(),0);

		}
		else{
			// Reset dishComment
			dishComment = null;
			
			// 3. Select Option
			DishOption options = pDish.getDish().getOptions();
			// Dishes with at least one option are never added here; the option pickers take over,
			// using multi-select or single-select by the dish's setting.
			if(options != null && options.getOptions() != null && options.getOptions().length >= 1){
				if(options.isMultipleSelect()){
					selectDishMultipleOptions1(pDish, options.getOptions());	
				}else{
					selectDishOptions(pDish, options.getOptions());
				}

				return;
			}
			// 4. Select SET MENU?
			List<Usage> usages = pDish.getIndicatedPrice().getUsages(2, true) ;
			// The set-menu builder is used only when the first usage returned is of type 1.
			if(usages!=null && usages.size()>0 && usages.get(0).getType()==Usage.TYPE_DISH){

				createSetMenu(pDish);
				return;
			}
			// 5. Insert, normal case.
			if(!pDish.getDish().isOpen() &&
					(pDish.getDish().getWeightConversion()==1 || pDish.getDish().getWeightConversion()==0 ) ){

				// A fixed-price dish with weight conversion 0 or 1 is added directly with quantity
				// 1.
				adpterOrderDetail.update(pDish, null, 1);
				if (vType != ViewType.ORDER) {
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
				} else {
					adpterOrderDetail.notifyDataSetChanged();
				}
			}
			else {
				// Open-priced or weighted dishes are added at quantity 1 with promotions reset,
				// then the edit dialog opens so price or weight can be entered.
				OrderDetail od = adpterOrderDetail.update(pDish, null, 1);
				od.setQuantity(1);
				od.resetUpdatePromo();
				if(adpterOrderDetail.getExistOrder()!=null){
					adpterOrderDetail.getExistOrder().setUpdatePromo(false);
				}

				if (vType != ViewType.ORDER) {
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
				} else {
					adpterOrderDetail.notifyDataSetChanged();
				}

				AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), od);
			}			
		}
	}


	/**
	 * Explains that the user cannot add to the existing order and offers to start a new one; both
	 * buttons are given listeners after show() so they close the dialog themselves, and the
	 * positive one calls onClickNewOrder.
	 */
	private void openPermissionCreateNewOrderDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
		builder.setTitle(getResources().getString(R.string.dialog_title_permission));
		builder.setMessage(getString(R.string.msg_dont_have_permission_to_add_existing_order));
		builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(getResources().getString(R.string.button_new_order), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});


		final AlertDialog alertDialog = builder.create();

		alertDialog.show();

		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				onClickNewOrder(null);
			}
		});


	}

	/**
	 * Shows only the time for a timestamp from today, and date plus time for any other day.
	 */
	String getRelativeTime(long time) {
		long currentTimeMillis = System.currentTimeMillis();
		if (DateUtils.isToday(time)) {
			return DateUtils.formatSameDayTime(time, currentTimeMillis, DateFormat.SHORT, DateFormat.SHORT).toString();
		} else {
			return DateUtils.formatDateTime(getContext(), time,
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		}
	}
	
    
    /**
     * Lists the membership systems from the selection_membership array and starts the activity
     * matching the chosen position; positions 0 to 3 map to fixed activities and any other
     * position to the default one.
     */
    public void selectMemeber(final int request){
    	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle(R.string.title_select_membership)
                  .setSingleChoiceItems(R.array.selection_membership, 0, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent intent = null;
						switch(which){
							case 0:
								intent = new Intent(BrowseQuick.this, PineappleActivity.class);
								break;
							case 1:
								intent = new Intent(BrowseQuick.this, ViewMemberActivity.class);
								break;
							case 2:
								intent = new Intent(BrowseQuick.this, VerifyMembershipActivity.class);
								break;
							case 3:
								intent = new Intent(BrowseQuick.this, MainActivity.class);
								break;
							default:
								intent = new Intent(BrowseQuick.this, AdvocadoActivity.class);
						}				
						dialog.dismiss();
						// The caller's request code goes with the intent, and REQUESTOR is 0 for
						// this screen.
						intent.putExtra("REQUEST", request);
						intent.putExtra("REQUESTOR", 0);
						BrowseQuick.this.startActivity(intent);					
					}
				});
           builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
           builder.create().show();
    	    
    }
	
	/**
	 * Nothing is launched until `saveOrderOnly` reports success. On failure the callback does
	 * nothing, so the user stays on the order screen.
	 */
	void membership(final int request) {
		
		saveOrderOnly(new OnCompleteListener() {
			// Defaults to 541, the same code the add-user dialog uses; it becomes 400 only after
			// the Membership intent has been filled with order and member data.
			int requestCode = 541;
			@Override
			public void notifySuccess() {
				manager.setCurOrder(adpterOrderDetail.getExistOrder());
		
				Intent intent = null ;
				// Plans 2, 3, 5, 10 and 11 only pick an activity. Plan 4 needs a login and a
				// checked order. Any other value hands off to `selectMemeber` and returns, so no
				// intent is started here.
				switch (MyPlan.getPlanMembership(BrowseQuick.this)) {
				case 2: {
					intent = new Intent(BrowseQuick.this, ViewMemberActivity.class);
					break;
				}

				case 3: {
					intent = new Intent(BrowseQuick.this, VerifyMembershipActivity.class);
					break;
				}

				case 4: {
					DishManager dishManager = getManager();
					CloudManager cloud = new CloudManager(BrowseQuick.this, dishManager);
					User user = dishManager.getLogin();

					// With no logged-in user the intent stays null, so only the add-user prompt
					// appears.
					if(user == null){
						openDialogAddUser(request);
					} else {
						String userName = user.getUserName();

						if(adpterOrderDetail.getExistOrder() != null){
							// Status 7 or more is treated as paid. Each break in this block leaves
							// the intent null, so a paid order, or one whose receipt number is not
							// positive, shows a toast and starts nothing.
							if(adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.PAID){
								BrowseQuick.this.showToast("Order is paid, need to reopen before!");
								break;
							} else if(adpterOrderDetail.getExistOrder().getReceiptNo() > 0) {
								//Making sure the receipt number is available.
							} else {
								BrowseQuick.this.showToast("Receipt is not available!");
								break;
							}
						}else {
							BrowseQuick.this.showToast("Receipt is not available!");
							break;
						}

						intent = new Intent(BrowseQuick.this, Membership.class);
						cloud.getPlanManager();
						String planOption1EberID = MyPlan.getPlanOption1EberID(BrowseQuick.this);
						if (!TextUtils.isEmpty(planOption1EberID)) {
							String email 		    = "";
							String phone 		    = "";
							String phone_code 	    = "";

							boolean isLink			= false;
							String tmpCoupons 	    = "";
							String transactionID    = "";

							List<OrderDetail> orderDetails_ = adpterOrderDetail.getExistOrder()
									.getAll(false);
							// negative-priced items are coupons
							for (OrderDetail o : orderDetails_) {
								if(o.getPriceValue() < 0) {
									tmpCoupons = tmpCoupons + o.getDishId() + ",";
								}
							}

							Order order = adpterOrderDetail.getExistOrder();
							// Member fields are filled only when the order's member is an
							// `EberMember`; otherwise phone, email and transaction ID stay empty
							// and isLink is "false".
							if(order.getMember() != null && order.getMember() instanceof EberMember) {
								EberMember eberMember = (EberMember)order.getMember();

								transactionID = eberMember.getTransactionId();
								phone = eberMember.getPhone();
								phone_code = eberMember.getPhone_code();
								email = eberMember.getEmail();
								isLink = true;
							}
							//setting the information
                            intent.putExtra("isLink", String.valueOf(isLink));
							intent.putExtra("addedCoupons", tmpCoupons);
							intent.putExtra("receiptNo", order.getReceiptNo());
							intent.putExtra("transaction_id", transactionID);

							intent.putExtra("phone", phone);
							intent.putExtra("phone_code", phone_code);
							intent.putExtra("email", email);

							String amount = String.valueOf(order.getTotalAmount());
							intent.putExtra("amount", amount);
							intent.putExtra("role", userName);
							cloud.getPlanManager();
							intent.putExtra("clientID", String.valueOf(MyPlan.getPlanOption1EberID(BrowseQuick.this)));
							requestCode = 400 ;
						} else {
							showToast("Your plan do not have eber");
						}
					}
					break;
				}

				case 5: {
					intent = new Intent(BrowseQuick.this, AdvocadoActivity.class);
					break;
				}

				case 10:
				case 11: {
					intent = new Intent(BrowseQuick.this, PineappleActivity.class);
					break;
				}

				default: { 
					selectMemeber(request);
					return;
				}

				}

				// Every activity started from this switch gets the caller's request value and a
				// REQUESTOR of 0.
				if( intent != null) {
					intent.putExtra("REQUEST", request);
					intent.putExtra("REQUESTOR", 0);
					startActivityForResult(intent, requestCode);
				}
				
			}

			@Override
			public void notifyFailure() {
			}
			
		});
		
		
	}

	/**
	 * Yes starts `Username` with the same request extras and code 541 as the membership flow; No
	 * only closes the prompt.
	 */
	private void openDialogAddUser(final int request) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.title_add_user)
				.setMessage(R.string.msg_add_user)
				.setCancelable(true)
				.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								Intent intent = new Intent(BrowseQuick.this, Username.class);
								intent.putExtra("REQUEST", request);
								intent.putExtra("REQUESTOR", 0);
								startActivityForResult(intent, 541);
							}
						}).setNegativeButton(R.string.button_no, null).show();
	}

	public void onClickNewOrderTable(String tableNo) {
		onClickOrderTable(null, tableNo);
	}
	
	/**
	 * With no order given, a new one is built for the table. If that table's status is 2, 3 or 5
	 * and the UI returns a status dialog, a message and the dialog are shown and the method stops,
	 * leaving the current order untouched. An order passed in skips this check.
	 */
	public void onClickOrderTable(Order order, String tableNo) {

		if(order == null) {
			order = new Order();
			order.getTable().setTable(tableNo);
		
			TableStatus tableStatus = manager.getHashTableStatus(tableNo);
			if( tableStatus != null &&
				(tableStatus.getStatus() == TableStatus.STATUS.RESERVED || 
				 tableStatus.getStatus() == TableStatus.STATUS.CLOSED ||
				 tableStatus.getStatus() == TableStatus.STATUS.MERGE) ) {
			
				Dialog dlg = manager.getUI().createTableStatusDialog(order);
				if( dlg != null) {
					showMessage(getString(R.string.msg_table_status_not_empty)); 			
					dlg.show();
					return;
				}
			}
		}

		manager.setCurOrder(order);
		// -1 is passed on each load of a whole order here; the adapter is then invalidated so the
		// list redraws from scratch.
		adpterOrderDetail.update(order, -1);
		adpterOrderDetail.notifyDataSetInvalidated();
		updateView(ViewType.ORDER);

	}
	
	/**
	 * When `manager.checkOrder` returns true for the order's lines, an "order has changed" error
	 * is shown and the order is not opened.
	 */
	public void onClickBill(Order order) {
		if( manager.checkOrder(order.getAll(false)) ) {
			AlertUtils.showDialogMsg(this, R.string.error_title_order_has_changed, R.string.error_order_has_changed);
			return;
		}

		manager.setCurOrder(order);
		adpterOrderDetail.update(order, -1);
		adpterOrderDetail.notifyDataSetInvalidated();
		updateView(ViewType.ORDER);

	}
	
	
	/**
	 * A null selection means no dialog was produced, so no listener is attached.
	 */
	public void dialogSelectionV2(final GroupTable gTable) {
		final List<Order> orderList = gTable.getListOrder();
		
		orderDialogSelection = OrderDialogSelection.getInstance();
		selection = orderDialogSelection.dialogSelection(
                manager, this, gTable,
                PrefManager.getEnableOrderDisplayWeb(this),  "QuickOrder", true);
		if(selection == null) return;
		orderDialogSelection.setUpListenr(new OrderSelectionListener() {

			@Override
			public void onItemClick(int position) {
				if(selection != null){
					selection.d.dismiss();
				}
				// Uses the table's live order list by position, while the positive button uses the
				// list captured on entry.
				Order order = gTable.getListOrder().get(position);
				onClickBill(order);
			}

			@Override
			public void onPositiveClick() {
				if(selection != null){
					selection.d.dismiss();
				}
				// Takes the table number from the first order, so the group must hold at least one
				// order for a new order to be started.
				String tableNo = orderList.get(0).getTable().getTableNo();
				onClickNewOrderTable(tableNo);
			}
		});
		
	}

	
	/**
	 * Opens the messaging app through `ACTION_VIEW` with the mms-sms type. The body extra is added
	 * only when non-empty. Any exception, such as no matching activity, is logged and not
	 * rethrown.
	 */
	void launchSMS(String to, String body) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			sendIntent.setType("vnd.android-dir/mms-sms");  
			sendIntent.putExtra("address", to);
			if( !TextUtils.isEmpty(body) ) {
				sendIntent.putExtra("sms_body", body);  
			}
			startActivity(sendIntent);
		} catch (Exception e) {
			DishManager.eventError("SMS Manager", "Not able to send SMS:" + e.getMessage());
		}
	}
	
	public void onClickCancelExistingOrder(View v) {
		// Orders with status 0 or below can always be cancelled; others only when the manager
		// allows user cancellation.
		if( adpterOrderDetail.getExistOrder().getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION && !manager.isUserCancelOrder() ) {
			AlertUtils.showToast(this, R.string.msg_cancel_order_not_allowed);
			return;
		}
		getCancelReason();
	}

	/**
	 * Reopens, saves and refreshes in that order. `isEdit` picks whether the screen lands on ORDER
	 * (edit) or HISTORY.
	 */
	private void reopenOrder(boolean isEdit, Order order, String note) {

		order.reopen(getApplicationContext(), isEdit, note);
		manager.saveOrder(order, false);
		adpterOrderDetail.notifyDataSetChanged();

		if(isEdit) {
			updateView(ViewType.ORDER);
		} else {
			updateView(ViewType.HISTORY);
		}

	}

	/**
	 * With no configured reasons the order is reopened at once with a null note. Otherwise the
	 * dialog is not cancelable, so only picking a reason or Back (which does nothing) closes it.
	 */
	public void getReopenReason(final boolean edit, final Order order) {
		List<String> reasons = PrefManager.listReopenReasonList(this);
		if( reasons == null || reasons.isEmpty() ) {
			reopenOrder(edit, order, null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if( edit ) builder.setTitle(R.string.title_reopen_reason);
		else builder.setTitle(R.string.title_cancel_reason);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this, android.R.layout.select_dialog_singlechoice );
		for( String s : reasons ) arrayAdapter.add(s);

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String note = arrayAdapter.getItem(which);
				reopenOrder(edit, order, note);
			}
		});

		builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);

		builder.show();
	}

	/**
	 * Marks every line not already at status 8 as status 8, with the note, and flags it dirty.
	 * Lines already at 8 keep their earlier note. A CANCEL action is logged only when actor info
	 * exists. No save happens here.
	 */
	private  void cancelOrder(String note){
		Order order = adpterOrderDetail.getExistOrder();
		JSONObject actor = PrefManager.getActorInfo(this);
		
		for(OrderDetail dtl : order.getAll(false))	{
			if(dtl.getStatus() == OrderDetail.STATUS.CANCEL) continue;
			if(actor != null){
				dtl.logAction("CANCEL", actor);
			}
			dtl.setStatus(OrderDetail.STATUS.CANCEL);
			dtl.setCancelNote(note);
			dtl.setDirty(true);
			order.setDirty(true);
		}
		order.removeEmptyOrder();
		adpterOrderDetail.resetLastOrder();

		// If no lines remain after empty ones are removed, a new order replaces this one;
		// otherwise the list just refreshes.
		if(order.getAll(false) != null && !order.getAll(false).isEmpty()){
			adpterOrderDetail.notifyDataSetChanged();
		}
		else{
			onClickNewOrder(null);
		}
	}

	/**
	 * Orders at status 0 or below are cancelled with an empty note without asking. With no
	 * configured reasons the note is null. The choices come from the same list the reopen flow
	 * uses.
	 */
	public void getCancelReason() {
		if( adpterOrderDetail.getExistOrder().getStatus() <= OrderDetail.STATUS.WAITING_CONFIRMATION ) {
			cancelOrder("");
			return;
		}

        List<String> reasons = PrefManager.listReopenReasonList(this);
		if( reasons == null || reasons.isEmpty() ) {
			cancelOrder(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_cancel_reason);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this, android.R.layout.select_dialog_singlechoice );
		for( String s : reasons ) arrayAdapter.add(s);

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String note = arrayAdapter.getItem(which);
				cancelOrder(note);
			}
		});

		builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);

		builder.show();
	}
	
	public void onClickBoomarkOrder(View v) {
		if( adpterOrderDetail.getExistOrder() == null ) return;
		adpterOrderDetail.setBookmark(this);
	}

	void showDialogOrderOption(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int resArray = 0;
		
		final Order order = adpterOrderDetail.getExistOrder();
		final String sms;
		
		// Source "s" marks an SMS order. Its number is the content before the first comma, so
		// "abc,def,ghi" gives "abc".
		if( order.getTable().getSource().compareTo("s") == 0 ) {
			resArray = R.array.edit_sms_order_options;
			sms = order.getTable().getContent().split(",", 2)[0];
		}
		else {
			resArray = R.array.edit_table_order_options;
			sms = null;
		}
		
		builder.setTitle(R.string.dialog_title_order_action);
		builder.setItems(resArray, new DialogInterface.OnClickListener() {
		           @Override
				public void onClick(DialogInterface dialog, int which) {
		               // table orders have no SMS actions, so their items after the first skip cases 1 and 2
		               int iAction = (sms == null) ? ((which == 0) ? 0 : (which + 2)) : (which + 1);
		               
		        	   switch(iAction) {
		               case 0:
						   setPrintOrderMultipleActionMode();
						   break;
		               case 1:	
		            	   try {
		            		   Order order = adpterOrderDetail.getExistOrder();
		            		   StringBuilder body = new StringBuilder();
		            		   body.append("#Order No: "+order.getReceiptNo());
		            		   // Builds e.g. "#Order No: 15\n2 - Latte\nCancel - Tea", where lines
		            		   // at status 8 show "Cancel" instead of a quantity.
		            		   for( OrderDetail od : order.getAll(true) )
		            			   if( od.getStatus() != OrderDetail.STATUS.CANCEL ) {
		            				   body.append("\n"+Integer.toString(od.getQuantity())+" - "+od.getDishName());
		            			   }
		            			   else {
		            				   body.append("\nCancel - "+od.getDishName());
		            			   }
		            		   launchSMS(sms, body.toString());
		            	   } catch (Exception e) {
		            		   DishManager.eventError("SMS Manager", "Not able to send SMS:" + e.getMessage());
		            	   }
		            	   break;
		               case 2:
		            	   launchSMS(sms, null);
						   break;
		               case 3: 
		            	   spiltBill();
		            	   break;
		               case 4:
		            	   onClickCancelExistingOrder(null);
		            	   break;
		               case 5: {
		            	   dialogBillDiscount(BrowseQuick.this, adpterOrderDetail.getExistOrder());
						   break;
						   }
		               case 6:
		            	   showDialogEditTable(v);
		            	   break;
		               case 7:
		            	   showToast("coming soon...");
		            	   break;
						// Opens the same table/pax dialog as case 6.
						case 8 :
							showDialogEditTable2(v);
							break;

						case 9 :
							// With no agent list configured the plain agent-code dialog opens.
							// Otherwise an async task shows the list, and both reset and OK
							// trigger `update()`.
							if(TextUtils.isEmpty(PrefManager.getAgentList(BrowseQuick.this))) {
								showDialogAgentCode(adpterOrderDetail.getExistOrder(), v, null);
							} else {
								TaskHelper.execute(getActivity(),
										new EditAgentCodeDialogAsyncTask(BrowseQuick.this, adpterOrderDetail.getExistOrder(), new EditAgentCodeDialogAsyncTask.EditAgentCodeListner() {
											@Override
											public void onClickReset() {
												update();
											}

											@Override
											public void onClickOk(String addcode) {
												update();
											}
										}), 0);
							}
							break;

						case 10 :
							onClickBoomarkOrder(null);
							break;
		               }
		           }
		    });
		
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	           @Override
			public void onClick(DialogInterface dialog, int which) {
	           }
	    });
		
		Dialog dialog = builder.create();
		// The dialog is shown only if the builder produced one.
		if( dialog != null ) dialog.show();
		
	}
	
	/**
	 * The dialog may be null when the UI cannot build one for this order; the view argument is not
	 * used.
	 */
	void showDialogEditTable(View v) {
		Dialog dialog = manager.getUI().createTablePaxDialog(
					adpterOrderDetail.getExistOrder(),
					null, null, adpterOrderDetail, null, true); 
					
		if( dialog != null ) dialog.show();
	}

	void showDialogEditTable2(View v) {
		Dialog dialog = manager.getUI().createTablePaxDialog(
				adpterOrderDetail.getExistOrder(),
				null, null, adpterOrderDetail, null, true);

		if( dialog != null ) dialog.show();
	}
	

	
	void showMessage(String message) {
	    // Uses the application context so the long toast does not depend on this activity's
	    // window.
	    Context context = getApplicationContext();
	    CharSequence text = message;
	    int duration = Toast.LENGTH_LONG;
	    Toast toast = Toast.makeText(context, text, duration);
	    toast.show();
	}

	public void update() {
		// A busy load drops the request entirely rather than counting it.
		if(isLoadingBusy.get()) return;

		if( updateCount.getAndAdd(1) != 0) return;
		if( PrefManager.isDebug() ) DishManager.eventInfo("QuickOrder", "UpdateAsyncTask 2 Counter " + updateCount);
		TaskHelper.execute(BrowseQuick.this, new UpdateAsyncTask(true), new Integer[]{0});
	}

	public void onClickPaidMore(View v) {
		startActivity(new Intent(this, BrowseTableAll.class));
	}

	public void onClickToggleOrder(View v) {
		if( vType == ViewType.PAID) onClickViewPendingOrderList(null);
		else onClickViewPaidOrderList(null);
	}
  
  	/**
  	 * When the set-meal view preference is 0 and no comment is pending, the inline grid is used if
  	 * an item view or the main option layout exists, else a grid dialog for usage-type-1 dishes.
  	 * For any other preference value, usage-type-1 dishes always get the grid. All remaining cases
  	 * fall through to the list dialog below.
  	 */
  	private Dialog createSetMenu(final PriceDish pDish){
		//Check Single/Grid Mode  
		if(PrefManager.getQuickSetMealView(this) == 0){
			if(dishComment == null){
				if(vItemView != null || findViewById(R.id.layoutMainOption) != null){
					return createSetMenuGridInternal(pDish);
				}
				if(pDish.isUsageDishType(UsageDish.SET_TYPE_ITEM)) return createSetMenuGrid(pDish);
			}
		}
		else{
			if(pDish.isUsageDishType(UsageDish.SET_TYPE_ITEM)) return createSetMenuGrid(pDish);
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(pDish.getDish().getName());
		View view = getLayoutInflater().inflate(R.layout.dialog_quick_setmeal, null);
		builder.setView(view);	

		ListView listSetMeal = (ListView)view.findViewById(R.id.listViewSetMeal);

		final QuickSetMealItemAdapter adapter = new QuickSetMealItemAdapter(this, manager, pDish);
		listSetMeal.setAdapter(adapter);

		builder.setCancelable(false);

		Button buttonCancel = (Button)view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View v) {
				// The buttons find their dialog through the view tag, which is set only after the
				// dialog is shown; an untagged tap does nothing.
				if( v.getTag() != null && v.getTag() instanceof Dialog ) 
					((Dialog)v.getTag()).dismiss();		
			}
		});
		
		Button buttonOK = (Button)view.findViewById(R.id.buttonSave);
		buttonOK.setOnClickListener(new View.OnClickListener() {                
			public void onClick(View v) {
				if( v.getTag() != null && v.getTag() instanceof Dialog ) {					
					// A non-empty message from `check()` is shown as a toast and the dialog stays
					// open for correction.
					String mesg = adapter.check();
					if( !TextUtils.isEmpty( mesg ) ) {
						AlertUtils.showToast(BrowseQuick.this.getContext(), mesg);
						return;
					}
					
					String comment = (dishComment != null ) ? dishComment.toString() : "";
					List<SetMealItem> list = adapter.getInventoryUsage();
					
					// The dish is stamped with the current time before it is added to the order.
					pDish.setCreateTime(System.currentTimeMillis());
					adpterOrderDetail.update(pDish, list, comment, 1);
					adpterOrderDetail.notifyDataSetChanged();
					updateView(ViewType.ORDER);
					// Cleared so the next set meal starts without the previous comment.
					dishComment = null;
					
					if( v.getTag() != null && v.getTag() instanceof Dialog )
						((Dialog)v.getTag()).dismiss();					
				}
			}
		});
		
		Dialog dialog = builder.create();
		// Requested before `show()`, since window features cannot be requested once the dialog's
		// content has been set up on first show.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		
		
		buttonCancel.setTag(dialog);
		buttonOK.setTag(dialog);
		
		return dialog;
	}
	
	public void onClickClearItemView(View v) {
		// The item view's tag holds its grid adapter; without a tag nothing is cleared.
		if( vItemView != null && vItemView.getTag() != null ) {
			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter)vItemView.getTag();

			adapter.clearOrder();
			resetPastOrder();
		}
	}

	/**
	 * Returns true only when an order with status 7 or more (paid) is loaded, after calling
	 * `checkOrder` on the adapter; otherwise returns false and changes nothing.
	 */
	public boolean resetPastOrder(){
		if(adpterOrderDetail != null){
			if(adpterOrderDetail.getExistOrder() != null){
				if(adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.PAID){
					adpterOrderDetail.checkOrder();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the tutorial on one stage per call, according to step. 1 shows the first category and
	 * points at a dish. 2 opens option selection for a grid dish. 3 picks the first modifier and
	 * highlights the paid-order layout. 4 pays and closes the activity. step is changed before any
	 * work, so a failure still advances it.
	 */
	@Override
	public void next(){
		try{
			if(step==STEP_CHOOSE_CATE){
				//after category master
				step = STEP_CHOOSE_DISH;
				updateCategoryMaster(0);

				showTutDish();
			}else if(step==STEP_CHOOSE_DISH){//click on dish
				step = STEP_CHOOSE_MODIFIER;
				// Index 1 + numColumn is the second cell of the second visible row; with 3 columns
				// that is child 4.
				View view = this.gridViewBrowse.getChildAt(1 + numColumn);
				if(view!=null){
					PriceDish pDish = (PriceDish) view.getTag();
					if(!TextUtils.isEmpty(pDish.getDish().getDescription())){
						// Options follow the first '#' and are separated by ';'. For example,
						// "Noodle#Spicy;Mild;" gives the type part "Spicy;Mild;" and the options
						// ["Spicy", "Mild"], because split drops trailing empty strings.
						String[] splitsType = pDish.getDish().getDescription().split("\\#");
						String[] temp = (splitsType!=null && splitsType.length>1)?splitsType[1].split("\\;"):null;
						if (temp!=null && temp.length>=1) {
							// A trailing ';' on the option part selects the multi-choice dialog,
							// while "Spicy;Mild" with no trailing ';' goes to the single-choice
							// one.
							if(splitsType[1].endsWith(";") && splitsType[1].length()>=1){
								selectDishMultipleOptions1(pDish, temp);
							}else{
								selectDishOptions(pDish, temp);	
							}
						}
					}
				}
			}else if(step==STEP_CHOOSE_MODIFIER){
				step=STEP_PAID;
				
				if(mDialogDishModifier.getListView()!=null && mDialogDishModifier.getListView().getChildCount()>0){
					// Builds a fresh row view for position 0 and fires the list's click on it, the
					// same as a user tapping the first modifier.
					mDialogDishModifier.getListView().performItemClick(mDialogDishModifier.getListView().getAdapter().getView(0, null, null), 0,  mDialogDishModifier.getListView().getAdapter().getItemId(0));
				}
				
				View view = findViewById(R.id.layoutPaidOrder);
				if(view!=null){
					Rect r = new Rect();
					// Screen coordinates of the paid-order layout let the tutorial overlay frame
					// that area.
					view.getGlobalVisibleRect(r);
					TutorialView.getInstance().addTutorialView(this, this, r, R.layout.tutorial_quick_order_paid, R.string.tutorial_quick_order_paid);
				}
			}else if(step==STEP_PAID){
				onClickPaidOrder(null);
				TutorialView.getInstance().finishOrder();
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When the tutorial overlay cannot be shown, control returns to addTutorial.
	 */
	@Override
	public void viewFail() {
		addTutorial();
	}

	/**
	 * Buttons carry the adapter as their tag, set in createSetMenuGridInternal. Only item-type
	 * adapters read the button id; set meals always add 1. An id not in the switch, such as
	 * buttonAddItem, keeps the default of 1.
	 */
	public void onClickAddItemView(View v) {
		if (v.getTag() != null
				&& (v.getTag() instanceof QuickSetMealItemGridAdapter)) {

			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) v
					.getTag();
			int quantity = 1;
			if (adapter.isSetItem()) {
				switch (v.getId()) {
				case R.id.buttonAddOneItem:
					quantity = 1;
					break;
				case R.id.buttonAddTwoItem:
					quantity = 2;
					break;
				case R.id.buttonAddThreeItem:
					quantity = 3;
					break;
				case R.id.buttonAddFourItem:
					quantity = 4;
					break;
				case R.id.buttonAddFiveItem:
					quantity = 5;
					break;
				case R.id.buttonMinusOneItem:
					quantity = -1;
					break;
				}
			}
			addtoOrderList(adapter, quantity);
		}
	}

	/**
	 * Item path: the adapter's OrderDetail supplies the price, comment and usages, and quantity is
	 * passed through (-1 to 5). If there is no OrderDetail, nothing changes. Set-meal path: adds
	 * exactly one set with its chosen items and an empty comment.
	 */
	public void addtoOrderList(QuickSetMealItemGridAdapter adapter, int quantity) {

		if (adapter.isSetItem()) {
			OrderDetail od = adapter.getOrderDetail(false);
			if (od != null) {
				String commentValue = od.getComment(true, false);

				adpterOrderDetail.update(adapter.pDish, quantity, od
						.getPriceValue().doubleValue(), commentValue, od
						.getUsages(false));

				adpterOrderDetail.notifyDataSetChanged();

				updateView(ViewType.ORDER);
			}
		} else {
			adapter.pDish.setCreateTime(System.currentTimeMillis());
			List<SetMealItem> setItems = adapter.getSetMeal(false);
			adpterOrderDetail.update(adapter.pDish, setItems, "", 1);

			adpterOrderDetail.notifyDataSetChanged();

			updateView(ViewType.ORDER);

			if (dishComment != null) {
				// if select modifier, clear comment for other items
				dishComment = null;
			}
		}
	}

	/**
	 * buttonClearItem sends quantity 0 and every other button sends -1. The set-meal path always
	 * removes one set and then clears the adapter's selection.
	 */
	public void onClickMinusItemView(View v) {
		if (v.getTag() != null
				&& (v.getTag() instanceof QuickSetMealItemGridAdapter)) {

			QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) v
					.getTag();
			if (adapter.isSetItem()) {
				OrderDetail od = adapter.getOrderDetail(false);
				if (od != null) {
					String commentValue = od.getComment(false, false);
					TextUtils.isEmpty(commentValue);

					int quantity = -1;
					if(v.getId()==R.id.buttonClearItem){
						quantity = 0;
					}
						
					OrderDetail result = adpterOrderDetail
							.update(adapter.pDish, quantity, od.getPriceValue()
									.doubleValue(), od.getComment(true, false),
									od.getUsages(false));
					// A null result means the line was removed from the order, so the adapter's
					// selection is cleared instead of the list being redrawn.
					if (result != null) {
						// order still exists, refresh the list
						adpterOrderDetail.notifyDataSetChanged();

						updateView(ViewType.ORDER);
					} else {
						// clear order
						adapter.clearOrder();
					}
				}
			} else {
				List<SetMealItem> setItems = adapter.getSetMeal(false);
				adpterOrderDetail.update(adapter.pDish, setItems, "", -1);

				adpterOrderDetail.notifyDataSetChanged();

				updateView(ViewType.ORDER);

				if (dishComment != null) {
					// if select modifier, clear comment for other items
					dishComment = null;
				}
				adapter.clearOrder();
			}
		}
	}

	/**
	 * Category changes call this with a null view. Before the panel is first built, it only resets
	 * dishComment.
	 */
	public void onClickCloseItemView(View v) {
		dishComment = new StringBuilder();

		if (vItemView != null) {
			// clear order to keep the right status
			if (vItemView.getTag() != null
					&& (vItemView.getTag() instanceof QuickSetMealItemGridAdapter)) {

				QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) vItemView
						.getTag();
				adapter.clearOrder();
			}

			vViewOrder.setVisibility(View.GONE);
			vItemView.setVisibility(View.GONE);
			lSetItemClose.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike onClickCloseItemView, this leaves the panel on screen and only clears the adapter's
	 * selection, and only while the panel is visible.
	 */
	void clearItemView() {
		if (vItemView != null
				&& vItemView.getVisibility() == View.VISIBLE) {
			// clear order to keep the right status
			if (vItemView.getTag() != null
					&& (vItemView.getTag() instanceof QuickSetMealItemGridAdapter)) {

				QuickSetMealItemGridAdapter adapter = (QuickSetMealItemGridAdapter) vItemView
						.getTag();
				adapter.clearOrder();
			}
		}
	}

	/**
	 * Closes any open option panel first so an option grid from the old category does not stay
	 * open; invalidation makes the grid rebuild all cells.
	 */
	void updateCategoryMaster(int position) {
		onClickCloseItemView(null);
		adapterBrowse.setCategory(position);
		adapterBrowse.notifyDataSetInvalidated();
	}

	void updateCategorySecond(int position) {
		onClickCloseItemView(null);

		adapterBrowse.setCategorySecond(position);

		adapterBrowse.notifyDataSetInvalidated();
	}

	/**
	 * Visible rows are heightSetMealRow / itemHeight - 4, or 3 when either height is unknown, and
	 * full rows are count / numColumn with integer division. Example: 1200 / 150 - 4 = 4 rows; 10
	 * items in 3 columns give 3 rows, so the spacer is hidden; 12 items give 4, so it is shown.
	 */
	public void updateViewBuffer(QuickSetMealItemGridAdapter adapter) {
		if (iViewBuffer != null) {
			int visibleRowHeight = 3;
			if (heightSetMealRow > 0 && adapter.getItemHeight() > 0) {
				// compute the visible height
				visibleRowHeight = (heightSetMealRow / adapter.getItemHeight()) - 4;
			}
			
			if (adapter.getCount() / numColumn >= visibleRowHeight) {
				iViewBuffer.setVisibility(View.VISIBLE);
			} else {
				iViewBuffer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the inline option panel from the activity layout, so no dialog is made and null is
	 * returned. Dishes with usage type 1 get the quantity buttons and auto-add; others get a
	 * running summary.
	 */
	private Dialog createSetMenuGridInternal(PriceDish pDish) {

		if (vItemView == null) {
			// initial view
			vItemView = (LinearLayout) findViewById(R.id.layoutMainOption);
			vViewOrder = (GridView) findViewById(R.id.gridViewItem);
			vAdd = findViewById(R.id.buttonAddItem);
			vMinus = findViewById(R.id.buttonMinusItem);
			vAddClear = findViewById(R.id.buttonClearItem);
			vAddOne = findViewById(R.id.buttonAddOneItem);
			vAddTwo = findViewById(R.id.buttonAddTwoItem);
			vAddThree = findViewById(R.id.buttonAddThreeItem);
			vAddFour = findViewById(R.id.buttonAddFourItem);
			vAddFive = findViewById(R.id.buttonAddFiveItem);
			vMinusOne = findViewById(R.id.buttonMinusOneItem);

			vViewOrder.setNumColumns(numColumn);
			
			tSetItemClose = (TextView)findViewById(R.id.textViewItemClose);
			lSetItemClose = (LinearLayout)findViewById(R.id.layoutItemClose);
			
			iViewBuffer = (ImageView) findViewById(R.id.viewBuffer);
			if(iViewBuffer!=null && pictureGridWidth>0){
				ViewGroup.LayoutParams params = iViewBuffer.getLayoutParams();
				// Spacer height is 1.2 times the picture width; for example, 200 px gives 240 px.
				params.height = (int)(pictureGridWidth*1.2);
			}
		}

		vItemView.setVisibility(View.VISIBLE);
		vViewOrder.setVisibility(View.VISIBLE);
		lSetItemClose.setVisibility(View.VISIBLE);

		// A new adapter per dish, so selections from the previous dish never carry over.
		QuickSetMealItemGridAdapter adapter = new QuickSetMealItemGridAdapter(
				this, manager, pDish, pictureGridWidth, numColumn);

		adapter.setBrowseQuick(this);

		updateViewBuffer(adapter);
		if (pDish.isUsageDishType(UsageDish.SET_TYPE_ITEM)) {
			findViewById(R.id.layoutItemQty).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutItemSummary).setVisibility(View.GONE);
			adapter.setAutoAdd();
			
			tSetItemClose.setText("ITEM ("
					+ pDish.getDish().getName() + ")");
		} else {
			findViewById(R.id.layoutItemQty).setVisibility(View.GONE);
			findViewById(R.id.layoutItemSummary).setVisibility(View.VISIBLE);
			tSetItemClose.setText("MEAL ("
					+ pDish.getDish().getName() + ")");
		}

		adapter.setSummary((TextView) findViewById(R.id.textViewItem));

		vViewOrder.setAdapter(adapter);

		// the tag helps to clear the order for the next browsing
		vItemView.setTag(adapter);
		
		// Every button shares this adapter, so the click handlers need no other reference to the
		// current dish.
		vAdd.setTag(adapter);
		vMinus.setTag(adapter);
		vAddClear.setTag(adapter);
		vAddOne.setTag(adapter);
		vAddTwo.setTag(adapter);
		vAddThree.setTag(adapter);
		vAddFour.setTag(adapter);
		vAddFive.setTag(adapter);
		vMinusOne.setTag(adapter);
		vViewOrder.setTag(adapter);
		
		return null;
	}

	public void onClickCloseItem(View v) {
		onClickCloseItemView(null);
	}

	/**
	 * Dialog form of the option grid. OK adds one unit of the chosen detail and Cancel discards
	 * it. It is not cancelable, so only these buttons close it.
	 */
	private Dialog createSetMenuGrid(PriceDish pDish) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(pDish.getDish().getName());
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_quick_setmeal_grid, null);
		builder.setView(view);

		GridView dialog_list = (GridView) view
				.findViewById(R.id.listViewSetMeal);
		dialog_list.setNumColumns(numColumn);
		QuickSetMealItemGridAdapter adapter = new QuickSetMealItemGridAdapter(
				this, manager, pDish, pictureGridWidth, numColumn);
		adapter.setBrowseQuick(this);

		dialog_list.setAdapter(adapter);

		builder.setCancelable(false);

		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// keep order detail to adapterOrderDetail,
						if (dishComment != null) {
							dishComment.toString();
						}

						OrderDetail od = adapter.getOrderDetail(false);
						if (od != null) {
							String commentValue = od.getComment(true, false);

							TextUtils.isEmpty(commentValue);

							adpterOrderDetail.update(adapter.pDish, 1, od
									.getPriceValue().doubleValue(),
									commentValue, od.getUsages(false));

							adpterOrderDetail.notifyDataSetChanged();

							updateView(ViewType.ORDER);

							dishComment = null;
						}
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* User clicked Cancel */
					}
				});
		Dialog dialog = builder.create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.show();
		return dialog;
	}

	/**
	 * Checkboxes start from hFilterPrice, and mSelectedItems is seeded with those ids so unchanged
	 * boxes are kept. Every outcome except Cancel reloads the grid with LoadingAsyncTask.
	 */
	public void dialogFilterPrice() {

		final List<Name> lNames = manager.pricesName.get();
		final HashSet<Long> mSelectedItems = new HashSet<Long>();
		
		CharSequence[] items = new CharSequence[lNames.size()];
		boolean[] selectValue = new boolean[lNames.size()];
		for(int i=0; i<lNames.size(); i++){
			items[i] = lNames.get(i).getName();
			
			if(hFilterPrice==null){
				selectValue[i] = false;
			}else if(hFilterPrice.contains(lNames.get(i).getId())){
				selectValue[i] = true;
				mSelectedItems.add(lNames.get(i).getId());
			}else{
				selectValue[i] = false;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Set the dialog title
		builder.setTitle(getString(R.string.title_select_price_name_to_view))
				.setMultiChoiceItems(items,selectValue,new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// which indexes lNames, because items was filled in the same
								// order.
								Long pricesName = lNames.get(which).getId();
								if (isChecked) {
									// If the user checked the item, add it to
									// the selected items
									mSelectedItems.add(pricesName);
								} else if (mSelectedItems.contains(pricesName)) {
									// Else, if the item is already in the array,
									// remove it
									mSelectedItems.remove(pricesName);
								}
							}
						}).setPositiveButton(// Set the action buttons
								R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// User clicked OK, so save the
										// mSelectedItems results
										StringBuilder builder = new StringBuilder();
										// mSelectedItems is never null here; an empty set means no
										// filter.
										if (mSelectedItems == null
												|| mSelectedItems.size() <= 0) {
											hFilterPrice = null;

											TaskHelper.execute(getActivity(),
													new LoadingAsyncTask(false),
													new Integer[]{1});

										} else {
											hFilterPrice = mSelectedItems;

											// Ids are saved comma-joined in HashSet iteration
											// order; for example, ids 3 and 7 become "3,7" or
											// "7,3".
											for (Long i : mSelectedItems) {
												if (builder.length() != 0) {
													builder.append(",");
												}
												builder.append(Long
														.toString(i));
											}
											PrefManager
													.setQuickOrderPriceFilter(
															BrowseQuick.this,
															builder.toString());

											TaskHelper.execute(getActivity(),
													new LoadingAsyncTask(false),
													new Integer[]{1});

										}
									}
								})
				.setNeutralButton(R.string.button_reset_filter, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int id) {
								hFilterPrice = null;

								// An empty string in preferences clears the saved filter.
								PrefManager.setQuickOrderPriceFilter(BrowseQuick.this, "");
								
								TaskHelper.execute(getActivity(),new LoadingAsyncTask(false), new Integer[]{1});
									
							}}).setNegativeButton(
						R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User canceled so do nothing
							}
						}).setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Tells the notifier the current order's table usage is now 0, but only when the order has a
	 * table with a number; any exception is ignored.
	 */
	void resetTable() {
		try {
			if (manager.getCurOrder() != null
					&& manager.getCurOrder().getTable() != null
					&& !TextUtils.isEmpty(manager.getCurOrder().getTable()
							.getTableNo())) {
				if (manager.getNoti() != null) {
					manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the adapter's result; without an adapter it hides the view directly and returns
	 * false.
	 */
	boolean hideLastItemView(){
		if(viewLastItem!=null && adpterOrderDetail!=null){
			return adpterOrderDetail.hideLastView(this.viewLastItem);
		}else if(viewLastItem!=null){
			viewLastItem.setVisibility(View.GONE);
		}
		return false;
	}
	
	public boolean isLoadingCompleted(){
		return loadingCompleted;
	}
	
	/**
	 * Runs once: hides the loading logo and marks loading done; later calls do nothing.
	 */
	public void loadingCompleted(){
		if(!loadingCompleted){
			View view = findViewById(R.id.img_welnetia);
			if(view!=null){
				view.setVisibility(View.GONE);
			}
			
			loadingCompleted = true;
		}
	}
	
	/**
	 * Payment stays enabled for admins, cashiers and anyone who is not a waiter; only a plain
	 * waiter has it disabled.
	 */
	private void disablePaymentOfWaiter(){

		//disable the payment if do not have permission
		if(manager.isUserAdmin() || manager.isUserCashier() || !manager.isUserWaiter()){
			updatePaymentStatus(true);
		}else{
			updatePaymentStatus(false);
		}
	}

	/**
	 * UI work is posted through runOnUiThread. A USER change re-runs onResume unless the user is a
	 * cashier. Order notices refresh list screens or reconcile the open order. Any other change
	 * schedules an update task.
	 */
	@Override
	public void orderUpdate(DishManagerObserver.Update actionCode, Object data) {
		try {
			if (actionCode != null
					&& actionCode == DishManagerObserver.Update.USER) {
				if (!manager.isUserCashier()){
		            runOnUiThread(new Runnable() {
		    			public void run() {
		    				onResume();
		    			}
		            });
				}
				
				return;
			} else if (data != null && data instanceof NotifyOrderNo) {
				// List screens hold no order being edited, so a plain refresh is enough.
				if(vType == ViewType.TABLE || vType == ViewType.PAID || vType == ViewType.SAVED){
					// list views just refresh
					update();
					
					return;
				}
				NotifyOrderNo orderNo = (NotifyOrderNo) data;
				
				if(this.adpterOrderDetail!=null){
					Order currentOrder = this.adpterOrderDetail.getExistOrder();
					// A remote notice that names the open order's receipt is compared detail by
					// detail against the local cache.
					if(currentOrder!=null && orderNo.remote && 
							orderNo.updatedOrderNo!=null){
						//remote update, need compare detail;
						for(Long receiptNo:orderNo.updatedOrderNo){
							if(receiptNo == currentOrder.getReceiptNo()){
								if(orderNo.orderDetail!=null){
									List<OrderDetail> allDetails = currentOrder.getAllCache();
									if(allDetails!=null){
										for(OrderDetail orderDetail:allDetails){
											if(orderNo.orderDetail.getGlobalId()==orderDetail.getGlobalId()){
												if(PrefManager.isDebug()){
													DishManager.eventInfo("QuickOrder", "Global ID"+orderDetail.getGlobalId()+ "local code:"+orderDetail.getVerCode()+"; Remote Code:"+orderNo.orderDetail.getVerCode());
												}
												// Same or newer local version means this device
												// already has the change; for example, local 5 and
												// remote 5 stops here.
												if(orderDetail.getVerCode()>=orderNo.orderDetail.getVerCode()){
													//local order detail is up to date
													return;
												}
											}
										}

										// The remote copy is newer, or no detail matched, so the
										// order is reloaded from the manager and the adapter is
										// rebuilt from it.
										manager.setCurOrder(manager.refreshOrder(currentOrder));
										adpterOrderDetail.update(manager.getCurOrder(), -1);
										
										update();
										
										return;
									}
								}
							}
						}
						
						// A remote notice that does not concern the open order is ignored.
						return;
					} else if (orderNo.orderDetail != null && currentOrder!=null
							&& currentOrder.getReceiptNo() == orderNo.orderDetail
									.getReceiptNo()) {
						// clear bookmark during editing order;
						if (adpterOrderDetail.getBookmarkManager() != null) {
							
		        			// A local change to the order being edited closes any open bookmark
		        			// dialog so it does not act on stale data.
		        			runOnUiThread(new Runnable () {
		              		public void run () {
		              			BookmarkManager manager = adpterOrderDetail.getBookmarkManager();
		              			if(manager!=null){
		            				manager.dismissDialog();	
		              			}
		              		}
		            		});
						}
						
						update();
						
						return;
					}
				}
				return;
			} 

			// Only the call that finds the counter at 0 schedules a task; later calls just raise
			// the count until it is 0 again, which stops a burst of notices from starting many
			// tasks.
			if(!isLoadingBusy.get() && updateCount.getAndAdd(1)==0){
				if(PrefManager.isDebug()){
                    DishManager.eventInfo("QuickOrder", "UpdateAsyncTask 1 Counter " + updateCount);
                }
	
				TaskHelper.execute(BrowseQuick.this, new UpdateAsyncTask(false), new Integer[]{200});
			}
		} catch (Exception e) {
			DishManager.eventError("QuickOrder",
					"orderUpdate has encountered " + e.getClass().getSimpleName()
							+ ": " + e.getMessage());
		}
	}

	@Override
	public DishManager getManager() {
		return manager;
	}

	@Override
	public void onClickLogout(View v) {
		manager.logout();
	}

	/**
	 * Barcode entry with surrounding whitespace removed.
	 */
	private String getBarcodeText() {
		return evBarcode.getText().toString().trim();
	}

    /**
     * Callback for showDialogAgentCode: onClickOk receives the text entered in the field, and
     * onClickReset fires after the Clear button empties the order's agent code.
     */
    public static interface AgentCodeListner {
        public void onClickOk(String agentCode);

        public void onClickReset();
    }

    /**
     * Leaves room for four and a half grid rows. For example, screenHeight 1920 and gridViewHeight
     * 200 give 1920 - 900 = 1020. The cast truncates a fractional result, and the value is
     * negative if the rows are taller than the screen.
     */
    public int getMaxHeight() {
        return (int) (screenHeight - (gridViewHeight * 4.5));
    }

    /**
     * The adapter is invalidated before the panel refresh so that the refresh shows the current
     * order. A null adapter is skipped, and the ORDER view is refreshed either way.
     */
    public void updateOrderDetails() {
        if (adpterOrderDetail != null)
            adpterOrderDetail.notifyDataSetInvalidated();

        updateView(ViewType.ORDER);
    }

    private void addTutorial() {
        // Acts only when the setup step equals 42. With skipTutorial set, it moves the step to 43
        // and shows nothing. Otherwise it shows the hint only when the checklist is enabled.
        int step = PrefManager.getSetupStep(this);
        if (step == Setup.ID_START_TUTORIAL) {
            if (skipTutorial) {
                PrefManager.setSetupSteps(this, Setup.ID_FINISH_ORDER_TUTORIAL);
            } else if (TutorialCheckListHelper.isCheckListShow(this)) {
                // The 100 ms delay gives the grid time to lay out its cells before CheckTask
                // measures them.
                new Handler().postDelayed(new CheckTask(), 100);
            }
        }
    }

    /**
     * Chooses the hint from the current value of step: 1 shows the category hint and 2 shows the
     * dish hint. It does nothing if the grid has no children yet.
     */
    class CheckTask implements Runnable {

        @Override
        public void run() {

            try {
                if (gridViewBrowse != null && gridViewBrowse.getChildCount() > 0) {
                    switch (step) {
                        case STEP_CHOOSE_CATE:
                            showTutCate();
                            break;
                        case STEP_CHOOSE_DISH:
                            showTutDish();
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure while measuring cells or adding the hint is logged and swallowed, so
                // the screen carries on without a tutorial.
                e.printStackTrace();
                e.printStackTrace();
            }
        }
    }

    /**
     * A zero delay still posts the task to the main thread's queue, so it runs after the current
     * event has finished.
     */
    private void addTutorialModifier() {
        if (TutorialCheckListHelper.isCheckListShow(this))
            new Handler().postDelayed(new TutModifierTask(), 0);
    }

    private void showTutCate() {
        // getChildAt counts only the cells currently on screen, so the index is relative to the
        // first visible cell. If fewer cells are visible, child is null and no hint is shown.
        View child = gridViewBrowse.getChildAt(10);
        if (child != null) {
            Rect rect = new Rect();
            // The highlight rectangle is in screen coordinates, taken from the cell's visible
            // part.
            child.getGlobalVisibleRect(rect);
            TutorialView.getInstance().addTutorialView(this, this, rect,
                    R.layout.tutorial_quick_order_cat, R.string.tutorial_quick_order_cate);
        }
    }

    private void showTutDish() {
        // first dish cell of the second row
        View child = gridViewBrowse.getChildAt(numColumn + 1);
        if (child != null) {
            Rect rect = new Rect();
            child.getGlobalVisibleRect(rect);
            TutorialView.getInstance().addTutorialView(this, this, rect,
                    R.layout.tutorial_quick_order_dish, R.string.tutorial_quick_order_dish);
        }
    }

    /**
     * Printer 3 (the copy from PrefManagerSO) stores printer 2's own settings. Disabling first
     * backs printer 2 up into printer 3, then overwrites printer 2 with printer 1, so orders for
     * printer 2 go to printer 1's location. Enabling copies the backup back into printer 2. This
     * order is why the backup must happen before the overwrite.
     */
    private void enableOrderPrinter2(boolean enable) {
        try {
            PrinterSetting printer1 = PrefManager.getOrderPrinter(this,
                    1);
            PrinterSetting printer2 = PrefManager.getOrderPrinter(this,
                    2);
            PrinterSetting printer3 = PrefManagerSO.getOrderPrinterCopy(this,
                    2);

            // Printer 3 is not null-checked here. Any exception, including one from a missing
            // printer 3, ends in the same "not set up" toast.
            if (printer1 != null && printer2 != null) {
                // The names are read before copying, so the disable message shows printer 2's
                // original location next to printer 1's.
                String name1 = manager.departmentName.getPrintableName(printer1
                        .getLocation(0));
                String name2 = manager.departmentName.getPrintableName(printer2
                        .getLocation(0));

                if (!enable) {
                    // disable
                    copyPrinterSettings(printer2, printer3);
                    copyPrinterSettings(printer1, printer2);

                    showToast(getString(R.string.msg_printer_2_off, name2, name1));
                } else {
                    //enable
                    copyPrinterSettings(printer3, printer2);
                    showToast(getString(R.string.msg_printer_2_on, name2));
                }

            } else {
                showToast(getString(R.string.msg_printer_has_not_been_setup));
            }
        } catch (Exception e) {
            showToast(getString(R.string.msg_printer_has_not_been_setup));
        }
    }

    /**
     * Copies connection, layout and mode fields onto p2 in place; p2 keeps its identity. Only the
     * fields listed here are copied.
     */
    private void copyPrinterSettings(PrinterSetting fromPrinter, PrinterSetting p2) {
        p2.setAddess(fromPrinter.getAddess());
        p2.setPort(fromPrinter.getPort());
        p2.setDelay(fromPrinter.getDelay());
        p2.setNumCopy(fromPrinter.getNumCopy());
        p2.setCol(fromPrinter.getCol());
        p2.setEnglishOnly(fromPrinter.getEnglishOnly());
        p2.setBuzzer(fromPrinter.getBuzzer(null));
        p2.setGroupDish(fromPrinter.getGroupDish());
        p2.setOrderMode(fromPrinter.getOrderMode());
        p2.setType(fromPrinter.getType());
    }

    private void spiltBill() {
        // A plan value of 1 or more counts as active advance billing. The analytics label records
        // whether the click came from an active or an expired plan.
        if (MyPlan.getPlanAdvanceBill(this) >= 1) {
            AnalyticsManager.trackEvent("Paid Features", "Spilt Order Click", "Advance Billing - Active");
            // spilt order
            {
                trackingEvent("Split Order");
            }
            // A split needs an order with more than one line. For example, an order whose
            // getAll(false) returns one item gets the "nothing to split" toast.
            if (adpterOrderDetail.getExistOrder() == null
                    || adpterOrderDetail.getExistOrder()
                    .getAll(false).size() <= 1) {
                showToast(getString(R.string.msg_split_bill_nothing));

            } else {
                // The order is saved first, and the selection dialog opens only after a successful
                // save. A failed save leaves the screen unchanged with no message.
                saveOrderOnly(new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        onShowDialogSpiltBill();
                    }

                    @Override
                    public void notifyFailure() {

                    }
                });
            }

        } else {
            AlertUtils.showPlanFeatureNotAvailableDialog(this, getString(R.string.text_plan_advance_billing));
            { // spilt order
                AnalyticsManager.trackEvent("Paid Features", "Spilt Order Click", "Advance Billing - Expired");
                trackingEvent("Split Order");
            }

        }

    }

    private void onShowDialogSpiltBill() {
        // A user who is none of admin, cashier or waiter is refused only when the order status is
        // above 1. At status 0 or 1 any user can split.
        if (!manager.isUserAdmin() && !manager.isUserCashier() && !manager.isUserWaiter() && (adpterOrderDetail.getExistOrder().getStatus() > OrderDetail.STATUS.WAITING_COOKING)) {
            AlertUtils.showToast(BrowseQuick.this, getResources().getString(R.string.err_you_dont_have_permission_to_split_bill));
        } else {
            // The adapter tracks which lines are ticked and is also the list's click listener. On
            // Split, the selected lines go to SpiltAsyncTask, which starts with an argument of 0.
            final QuickOrderMutipleItemSelectAdapter adapter = new QuickOrderMutipleItemSelectAdapter(this, adpterOrderDetail.getExistOrder());
            ListView listView = new ListView(this);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(adapter);
            listView.setAdapter(adapter);

            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog
                    .setTitle("Select Item");

            alertDialog.setView(listView);
            alertDialog.setPositiveButton(R.string.button_spilt,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            new SpiltAsyncTask(adapter.getSelectedOrder()).execute(0);
                        }
                    });

            alertDialog.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            alertDialog.create().show();

        }
    }

    /**
     * The event category carries the plan code with a prefix that marks expiry. For example, plan
     * code 3 gives "PlanE_3" when expired and "Plan_3" otherwise.
     */
    public void trackingEvent(String action) {
        if (MyPlan.isPlanExpired(getActivity(), 0)) {
            AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2Action", action);
        } else {
            AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2Action", action);
        }
    }

    /**
     * vQuick is the header view that updateQuickOrderItemHeader redraws after the agent code
     * changes. The same dialog both edits and clears the order's agent code.
     */
    public void showDialogAgentCode(final Order order, final View vQuick, final BrowseQuick.AgentCodeListner agentCodeListner) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.dialog_title_agent_code);

        LayoutInflater inflater = getLayoutInflater();

        View convertView = inflater.inflate(R.layout.dialog_agent_code, null);
        alertDialog.setView(convertView);

        final AutoCompleteTextView etSpecialNote = (AutoCompleteTextView) convertView
                .findViewById(R.id.editTextName);
        // The saved codes are one comma-separated preference string. Each code is trimmed, and the
        // trimmed list feeds both the hint and the dropdown suggestions.
        etSpecialNote.setLines(2);

        String savedMsg = PrefManager.getAgentList(this);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(savedMsg)) {
            String[] strs = savedMsg.split(",");

            // hint lists the first agent codes, "..." marks a longer list
            for (int i = 0; i < strs.length; i++) {
                // Trimming happens in place, so the autocomplete list built below gets the trimmed
                // codes. Codes past index 7 appear only in the suggestions, not in the hint.
                strs[i] = strs[i].trim();
                if (i == 0) {
                    builder.append(strs[i]);
                } else if (i <= 6) {
                    builder.append(", " + strs[i]);
                } else if (i == 7) {
                    builder.append(", " + strs[i] + "...");
                }

            }


            ArrayList<String> list = new ArrayList<>(Arrays.asList(strs));
            AgentCodeFilterListAdapter adapter = new AgentCodeFilterListAdapter(this, android.R.layout.simple_dropdown_item_1line, list);
            etSpecialNote.setAdapter(adapter);

        }

        // An existing code is both the hint and the starting text. When the order has multiple
        // agent codes, the field is locked and an explanatory note is shown.
        if (!TextUtils.isEmpty(order.getAgentCode())) {
            etSpecialNote.setHint(order.getAgentCode());
            etSpecialNote.setText(order.getAgentCode());

            if (order.isMultipleAgentCode()) {
                etSpecialNote.setEnabled(false);
                TextView textViewComment = (TextView) convertView.findViewById(R.id.textViewComment);
                textViewComment.setVisibility(View.VISIBLE);
            }

        } else {
            etSpecialNote.setHint(builder.toString());
        }

        // With multiple agent codes there is no OK button, so the dialog can only clear the code
        // or be cancelled.
        if (!order.isMultipleAgentCode()) {
            alertDialog.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // The true flag is passed when saving a code, and the clear path below
                            // passes false. The order is marked dirty so the change is treated as
                            // unsaved.
                            order.setAgentCode(etSpecialNote.getText()
                                    .toString(), true);

                            order.setDirty(true);
                            QuickOrderItemAdapter.updateQuickOrderItemHeader(BrowseQuick.this, manager, order, adpterOrderDetail, vQuick);

                            if (agentCodeListner != null)
                                agentCodeListner.onClickOk(etSpecialNote.getText().toString());

                        }
                    });
        }

        alertDialog.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Clearing stores an empty code and then notifies onClickReset rather than
                // onClickOk.
                order.setAgentCode("", false);
                order.setDirty(true);

                QuickOrderItemAdapter.updateQuickOrderItemHeader(BrowseQuick.this, manager, order, adpterOrderDetail, vQuick);

                if (agentCodeListner != null)
                    agentCodeListner.onClickReset();
            }
        });

        alertDialog.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });

        alertDialog.setCancelable(true);

        AlertDialog dialog = alertDialog.create();
        // The keyboard mode must be set on the dialog's window before show, so the soft keyboard
        // opens with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    // on phones, a horizontal swipe toggles between the payment panel and the item list
    boolean swipe(OnSwipeListener.Direction direction) {
        // A vertical swipe that hides the last item view is consumed here, and no panel switch
        // happens.
        if (direction != null
                && (direction == OnSwipeListener.Direction.down || direction == OnSwipeListener.Direction.up)
                && hideLastItemView())
            return true;

        // The two panels are looked up once and cached. If either is missing, every swipe falls
        // through and returns false.
        if (paymentView == null) {
            paymentView = findViewById(R.id.layoutPayment);
            itemView = findViewById(R.id.layoutItemList);
        }

        if (mobileView && paymentView != null && itemView != null
                && (paymentView.getVisibility() == View.VISIBLE || itemView.getVisibility() == View.VISIBLE)) {
            // Left (or a null direction) and right do the same thing: the visible panel is swapped
            // for the other. Showing the item list also refreshes the floating button unless it is
            // turned off.
            if (direction == null || direction == OnSwipeListener.Direction.left) {
                // While the custom keyboard is open, the panels stay as they are, but the swipe is
                // still reported as handled.
                if (!mCustomKeyboard.isCustomKeyboardVisible()) {
                    if (paymentView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.GONE);
                        itemView.setVisibility(View.VISIBLE);
                        if (floatingButton == null || floatingButton)
                            updateFloatButton();
                    } else if (itemView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.VISIBLE);
                        itemView.setVisibility(View.GONE);
                        progressBar_quick.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            if (direction == OnSwipeListener.Direction.right) {
                if (!mCustomKeyboard.isCustomKeyboardVisible()) {
                    if (paymentView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.GONE);
                        itemView.setVisibility(View.VISIBLE);
                        if (floatingButton == null || floatingButton)
                            updateFloatButton();
                    } else if (itemView.getVisibility() == View.VISIBLE) {
                        progressBar_quick.setVisibility(View.GONE);
                        paymentView.setVisibility(View.VISIBLE);
                        itemView.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void scrollSwiping(View view) {
        onSwipeListener = new OnSwipeListener() {
            @Override
            public boolean onSwipe(OnSwipeListener.Direction direction) {
                // While isTouch is set, swipes are left to the default OnSwipeListener handling.
                if (!isTouch && swipe(direction))
                    return true;
                return super.onSwipe(direction);
            }
        };
        detectorCompat = new GestureDetectorCompat(getActivity(), onSwipeListener);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Assumes scrollSwiping has already created detectorCompat.
        return detectorCompat.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch on the activity, not just the view given to scrollSwiping,
        // except during multiple selection. Its result is ignored, so normal dispatch always
        // continues.
        if (!isMultipleSelect)
            detectorCompat.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    void updateButton2(Activity activity, GridView gridView) {
        // The preference is read only once per instance. Later changes to it are not picked up
        // until the activity is recreated.
        if (floatingButton == null)
            floatingButton = PrefManager.getQuickFloatingButton(activity);

        if (!floatingButton) {
            relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
            relative_layout_float.setVisibility(View.GONE);
            return;
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            posX = PrefManager.getFloatButtonPositionX(this);
            posY = PrefManager.getFloatButtonPositionY(this);

            relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
            if (relative_layout_float != null) {
                // A saved position is applied only when both coordinates are above 0, and only
                // after a 50 ms delay so the layout has been placed first. The runnable reads the
                // fields when it runs.
                if (posX > 0 && posY > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            relative_layout_float.setX(posX);
                            relative_layout_float.setY(posY);

                        }
                    }, 50);
                }

                relative_layout_float.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stops the main layout and its parents from intercepting the
                                // touch, so the scrolling grid does not take over the drag.
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                prevX = (int) event.getRawX();
                                prevY = (int) event.getRawY();
                                lastAction = MotionEvent.ACTION_DOWN;
                                isMove = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                posX = event.getRawX() + dX;
                                posY = event.getRawY() + dY;

                                // The position is clamped so the button stays inside the grid. For
                                // example, with grid left 0, right 1080 and a 200 px button, x is
                                // held between 0 and 880.
                                if (posX > gridView.getRight() - v.getWidth())
                                    posX = (gridView.getRight() - v.getWidth());
                                else if (posX < gridView.getLeft())
                                    posX = gridView.getLeft();

                                if (posY < gridView.getTop())
                                    posY = gridView.getTop();
                                else if (posY > gridView.getBottom() - v.getHeight())
                                    posY = (gridView.getBottom() - v.getHeight());

                                v.setY(posY);
                                v.setX(posX);
                                lastAction = MotionEvent.ACTION_MOVE;
                                isMove = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                // a short drag still counts as a click
                                if (isMove && (Math.abs(prevX - event.getRawX()) >= 10 || Math.abs(prevY - event.getRawY()) >= 10)) {

                                } else {
                                    onClickQuickPrintReceipt(null);
                                }
                                Log.d("==posX", String.valueOf(posX));
                                Log.d("==posY", String.valueOf(posY));
                                // The position is saved on every release, including taps, so the
                                // saved values are the last position set.
                                PrefManager.setFloatButtonPositionX(BrowseQuick.this, posX);
                                PrefManager.setFloatButtonPositionY(BrowseQuick.this, posY);
                                Log.d("===up", "up");

                                break;
                        }
                        // Returning false means this listener never reports the touch as consumed.
                        return false;
                    }


                });
            }
        }

    }

    /**
     * Actions passed to onClickButton; the last-item handlers below send EDIT_QUANTITY and
     * EDIT_AUTO.
     */
    enum BUTTON_TYPE {
        SORT,
        HIDE,
        CANCEL,
        MORE,
        ADD_1,
        ADD_2,
        ADD_3,
        ADD_4,
        ADD_5,
        ADD_6,
        ADD_7,
        ADD_8,
        ADD_9,
        ADD_10,
        EDIT_WEIGHT,
        EDIT_AUTO,
        EDIT_QUANTITY
    }

	/**
	 * Either hides the floating receipt button when the preference is off, or restores its saved
	 * position and installs the drag-and-tap touch handling.
	 */
	void updateButton(Activity act) {

		if (floatingButton == null) {
			floatingButton = PrefManager.getQuickFloatingButton(act);
		}

		if (!floatingButton) {
			relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
			relative_layout_float.setVisibility(View.GONE);
			return;
		}

		// Display metrics are filled here but the clamping below uses the grid's edges, not the
		// screen size.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		posX = PrefManager.getFloatButtonPositionX(this);
		posY = PrefManager.getFloatButtonPositionY(this);

		relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);

		if (relative_layout_float != null)
		{
			// A saved position is applied only when both coordinates are positive. Otherwise the
			// button keeps its layout position. The move is posted 50 ms later on a Handler bound
			// to the calling thread's looper.
			if (posX > 0 && posY > 0) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						relative_layout_float.setX(posX);
						relative_layout_float.setY(posY);
					}
				}, 50);

			}

			relative_layout_float.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View view, MotionEvent event) {

					switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// Asks relativeLayout_Main and its ancestors not to intercept this
						// gesture, so a container cannot take over the drag.
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
						dX = view.getX() - event.getRawX();
						dY = view.getY() - event.getRawY();
						prevX = (int) event.getRawX();
						prevY = (int) event.getRawY();
						lastAction = MotionEvent.ACTION_DOWN;
						isMove = false;
						break;

					case MotionEvent.ACTION_MOVE:
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);

						// keep the button inside the grid bounds
						posX = (event.getRawX() + dX);
						// Clamp example: with the grid spanning x 0 to 1080 and a 120 px wide
						// button, a raw x of 1050 with dX of -40 gives 1010, which is cut back to
						// 960 so the whole button stays visible.
						posY = (event.getRawY() + dY);
						if (posX > (gridViewBrowse.getRight() - view.getWidth())) {
							posX = gridViewBrowse.getRight() - view.getWidth();
						} else if (posX < gridViewBrowse.getLeft()) {
							posX = gridViewBrowse.getLeft();
						}
						if (posY < gridViewBrowse.getTop()) {
							posY = gridViewBrowse.getTop();
						} else if (posY > gridViewBrowse.getBottom() - view.getHeight()) {
							posY = gridViewBrowse.getBottom() - view.getHeight();
						}
						view.setY(posY);
						view.setX(posX);
						lastAction = MotionEvent.ACTION_MOVE;
						isMove = true;

						break;

					case MotionEvent.ACTION_UP:
						relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
						// treat as a click when not moved, or moved less than 10 pixels
						if (isMove) {
							// A drag that ends within 10 px of the press point on both axes still
							// counts as a tap. For example, a press at (100,200) and release at
							// (105,207) prints, while a release at (100,215) only moves the
							// button.
							if (Math.abs(prevX - event.getRawX()) < 10 && Math.abs(prevY - event.getRawY()) < 10) {
								onClickQuickPrintReceipt(null);
							}
						} else {
							onClickQuickPrintReceipt(null);
						}
						Log.d("==posX", String.valueOf(posX));
						Log.d("==posY", String.valueOf(posY));
						// The position is saved on every release, including taps, so the last
						// value of posX and posY is what gets restored.
						PrefManager.setFloatButtonPositionX(BrowseQuick.this, posX);
						PrefManager.setFloatButtonPositionY(BrowseQuick.this, posY);
						Log.d("===up", "up");
						break;

					default:
						return false;
					}

					return false;
				}
			});
		}

	}

	/**
	 * Opens the device settings with action "quick" behind a password dialog. Client devices need
	 * only NORMAL level; other devices need ADMIN.
	 */
	public void onClickCustomization(View view) {
		Intent i = new Intent(this, OrderDeviceSetting.class);
		i.setAction("quick");

		if (PrefManager.isClient()) {
			this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.NORMAL);
		} else {
			this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.ADMIN);
		}
	}

	/**
	 * Opens the advanced table browser behind a NORMAL-level password dialog.
	 */
	public void onClickBookmark(View view) {
		Intent i = new Intent(this, BrowseTableAdvance.class);
		this.manager.getUI().createPasswordDialog(this, i, true, UserLogin.Level.NORMAL);
	}

	// Print Order
	private void setPrintOrderMultipleActionMode() {
		// Starts a contextual action mode for choosing order lines to print. Closing it prints the
		// selection unless the cancel item was used.
		actionMode = startActionMode(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Title of the bar
				mode.setTitle("Print Order");
				// Inflate a menu resource providing context menu items
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.action_checkout_multiselect, menu);
				Log.d("====create action mode", "yes");
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				Log.d("====prepare action mode", "yes");
				// Returning false tells the framework the menu did not change, so it is not
				// redrawn on each prepare call.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				Log.d("====action item click", "yes");
				int itemId = item.getItemId();
				if (itemId == R.id.action_cancel) {
					// Finish the context menu
					cancel = true;
					mode.finish();
					return true;
				} else if (itemId == R.id.action_select_all) {
					adpterOrderDetail.setMutipleSelect(2/* select all */);
					return true;
				} else if (itemId == R.id.action_unselect_all) {
					adpterOrderDetail.setMutipleSelect(1/* un-select all */);
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				Log.d("====Destroy", "yes");
				// Printing happens only when the mode was not cancelled and at least one line is
				// selected. An empty selection closes with no print.
				if (!cancel) {
					if (adpterOrderDetail.getSelectedCount() > 0) {
						printOrder();
					}
				}

				// Reset here so the next action mode starts uncancelled. The adapter then leaves
				// multi-select and every panel hidden on entry is shown again.
				cancel = false;
				adpterOrderDetail.isSelectMultiple(false);
				adpterOrderDetail.setMutipleSelect(0);
				isMultipleSelect = false;
				layoutPaymentparent.setVisibility(View.VISIBLE);
				layoutTotal.setVisibility(View.VISIBLE);
				findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
				if (mobileView) {
					Log.d("==is Mobile", " Swipeable view left right");

					if (mCustomKeyboard.isCustomKeyboardVisible()) {
						mCustomKeyboard.hideCustomKeyboard();
					}
				} else {
					// The presence of layout_land_3buttons marks the landscape layout. There,
					// layoutButtons12 gets back its quickButton_width width and full height,
					// undoing the 0 by 0 size set when the mode started.
					if (findViewById(R.id.layout_land_3buttons) != null) {
						Log.d("==is Landscape View", "true");
						findViewById(R.id.layoutButtons).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_land_3buttons).setVisibility(View.VISIBLE);
						findViewById(R.id.layoutGridViewOrder).setVisibility(View.VISIBLE);
						LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons12);
						layout.setLayoutParams(new LinearLayout.LayoutParams(
								getResources().getDimensionPixelOffset(R.dimen.quickButton_width),
								LinearLayout.LayoutParams.MATCH_PARENT));
						layout.requestLayout();
					} else {
						Log.d("==is Mobile ", "Simple view");
						findViewById(R.id.layoutButtons).setVisibility(View.VISIBLE);
						findViewById(R.id.layout3Buttons).setVisibility(View.VISIBLE);
						if (mCustomKeyboard.isCustomKeyboardVisible()) {
							mCustomKeyboard.hideCustomKeyboard();
						}
					}
				}
			}
		});
		// These panels are hidden only after startActionMode returns, and they are shown again in
		// onDestroyActionMode.
		layoutTotal.setVisibility(View.GONE);
		findViewById(R.id.layoutHeader).setVisibility(View.GONE);
		layoutPaymentparent.setVisibility(View.GONE);
		if (mobileView) {
			Log.d("==is Mobile", " Swipeable view left right");
			if (mCustomKeyboard.isCustomKeyboardVisible()) {
				mCustomKeyboard.hideCustomKeyboard();
			}
		} else {
			if (findViewById(R.id.layout_land_3buttons) != null) {
				Log.d("==is Landscape View", "true");
				findViewById(R.id.layout_land_3buttons).setVisibility(View.GONE);
				findViewById(R.id.layoutGridViewOrder).setVisibility(View.GONE);
				LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons12);
				// A 0 by 0 layout size collapses the button column without changing its
				// visibility.
				layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				layout.requestLayout();
			} else {
				Log.d("==is Mobile ", "Simple view");
				findViewById(R.id.layout3Buttons).setVisibility(View.GONE);
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
			}
		}
		isMultipleSelect = true;

		adpterOrderDetail.isSelectMultiple(true);
		// The adapter switches to multi-select starting from mode 1, which the action menu labels
		// un-select all, so no line starts checked.
		adpterOrderDetail.setMutipleSelect(1);
	}

	/**
	 * Sends the adapter's selected lines together with the order that holds them to the shared
	 * OrderProgressStation instance for printing.
	 */
	private void printOrder() {
		OrderProgressStation.getInstance().printOrder(this, adpterOrderDetail.getSelectedOrder(), null,
				adpterOrderDetail.getExistOrder());
	}

	/**
	 * Toggles the order's promotion sort. The returned state chooses the toast, then update()
	 * refreshes the screen. Does nothing before the adapter exists.
	 */
	public void onClickSortPromotion(View view) {
		if (adpterOrderDetail != null) {
			if (adpterOrderDetail.getExistOrder().toggleSortPromotion()) {
				AlertUtils.showToast(this, R.string.sort_by_promotion);
			} else {
				AlertUtils.showToast(this, R.string.sort_by_ordering);
			}
			update();
		}
	}

	/**
	 * Applies a BUTTON_TYPE to the last selected order item. Dialog and action cases act right
	 * away and leave qty at 0. ADD cases set qty, which is then saved without showing a dialog.
	 */
	private void onClickButton(BUTTON_TYPE buttonType) {
		if (adpterOrderDetail == null || adpterOrderDetail.getLastOrder() == null)
			return;

		OrderDetail orderDetail = adpterOrderDetail.getLastOrder();

		int qty = 0;
		switch (buttonType) {
		case MORE:
			AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
			break;
		case CANCEL:
			AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
			break;
		case EDIT_QUANTITY:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.QUANTITY);
			break;
		case EDIT_AUTO:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.AUTO);
			break;
		case EDIT_WEIGHT:
			AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
					UIOpenDishComment.MODE.WEIGHING_SCALE);
			break;
		case SORT:
			onClickSortPromotion(null);
			break;
		case HIDE:
			hideLastItemView();
			break;
		case ADD_10:
			qty = 10;
			break;
		case ADD_9:
			qty = 9;
			break;
		case ADD_8:
			qty = 8;
			break;
		case ADD_7:
			qty = 7;
			break;
		case ADD_6:
			qty = 6;
			break;
		case ADD_5:
			qty = 5;
			break;
		case ADD_4:
			qty = 4;
			break;
		case ADD_3:
			qty = 3;
			break;
		case ADD_2:
			qty = 2;
			break;
		case ADD_1:
			qty = 1;
			break;

		default:
		}

		// For example, ADD_3 builds an edit helper for the item, passes 3 to setQuantity and saves
		// it. Non-ADD types skip this block.
		if (qty > 0) {
			UIOpenDishComment mOpenDish = AlertUtils.getEditOrderDialog(this, manager,
					adpterOrderDetail.getExistOrder(), orderDetail);
			mOpenDish.setQuantity(qty);
			mOpenDish.save(null);
		}
	}

	/**
	 * Dispatches on the Integer tag of the pressed view, acting on the last selected order item. A
	 * null view opens the More dialog. A missing or non-Integer tag does nothing.
	 */
	private void onClickButtonV2(View v) {
		if (adpterOrderDetail == null || adpterOrderDetail.getLastOrder() == null)
			return;

		final OrderDetail orderDetail = adpterOrderDetail.getLastOrder();

		if (v == null) {
			AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
		} else {
			if (v.getTag() == null)
				return;

			if (v.getTag() instanceof Integer) {
				if ((Integer) v.getTag() == 0) // Cancel
				{
					AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
				} else if ((Integer) v.getTag() == 1) // Hide
				{
					hideLastItemView();
				} else if ((Integer) v.getTag() == 2) // Save customization
				{
					askSaveOrderCustomization(null);

				} else if ((Integer) v.getTag() == 3) // More
				{
					AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), orderDetail);
				} else if ((Integer) v.getTag() == 4) // Sort
				{
					onClickSortPromotion(null);
				} else if ((Integer) v.getTag() == 5) // modifier
				{
					onClickModifier(orderDetail);
				} else if ((Integer) v.getTag() == 6) // discount
				{
					// A user who is a waiter but neither admin nor cashier is refused the discount
					// dialog. Anyone holding either of those roles may open it.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else
						AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
								UIOpenDishComment.MODE.DISCOUNT);
				} else if ((Integer) v.getTag() == 7) // Spill
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.WASTAGE_SPILL);
				} else if ((Integer) v.getTag() == 8) // Member
				{

					// The member dialog is refused only when the user is waiter-only and
					// MyPlan.getPlanMembership returns 10. In every other case it opens.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
							&& MyPlan.getPlanMembership(this) == 10) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else {
						AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
								UIOpenDishComment.MODE.MEMBER);
					}

				} else if ((Integer) v.getTag() == 9) // Compliment
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.COMPLIMENTORY);
				} else if ((Integer) v.getTag() == 10) // Split
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.SPLIT);
				} else if ((Integer) v.getTag() == 11) // Progress Status
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.PROGRESS_STATUS);
				} else if ((Integer) v.getTag() == 12) // Quantity
				{
					// Quantity edits are refused once the order status is 1 or more, if the user
					// is waiter-only or the checkout-modify-quantity preference is off. A status-0
					// order is always editable.
					if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
							&& adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.WAITING_COOKING) {
						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else if (!PrefManager.getCheckoutModifyQuantity(this)
							&& adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.WAITING_COOKING) {

						Toast.makeText(this, getResources().getString(R.string.erryou_dont_have_permission_to_acess),
								Toast.LENGTH_SHORT).show();
					} else {
						// The list is refreshed before the quantity input dialog opens.
						adpterOrderDetail.notifyDataSetChanged();
						manager.getUI().inputQtyDialog(orderDetail.getQuantity(), orderDetail.getDishName(), this,
								new OnCompleteListenerWithValue() {

									@Override
									public void notifySuccess(Object result) {
										// result has to be the quantity
										if (result != null && result instanceof Integer) {
											Integer quantity = (Integer) result;

											// The dialog's result is used only when it is an
											// Integer. The row view and list are redrawn only when
											// setQuantity reports a change. A failure callback is
											// ignored.
											if ((orderDetail.setQuantity(adpterOrderDetail.getExistOrder(), quantity))) {
												adpterOrderDetail.setOrderDetailView(viewLastItem, orderDetail);
												adpterOrderDetail.notifyDataSetInvalidated();
											}
										}
									}

									@Override
									public void notifyFailure(Object o) {

									}

								});
					}
				} else if ((Integer) v.getTag() == 13) // Auto
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.AUTO);
				} else if ((Integer) v.getTag() == 14) // For Weight Scale
				{
					AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), orderDetail,
							UIOpenDishComment.MODE.WEIGHING_SCALE);
				} else if ((Integer) v.getTag() == 15) // Add S&C
				{
					addServiceCharge(orderDetail);
				} else if ((Integer) v.getTag() == 16) // Remove S&C
				{
					removeServiceCharge(orderDetail);
				} else if ((Integer) v.getTag() == 17)
				{
					// not yet available
					Toast.makeText(BrowseQuick.this, "Coming soon...", Toast.LENGTH_SHORT).show();
				} else if ((Integer) v.getTag() == 18)
				{
					// not yet available
					Toast.makeText(BrowseQuick.this, "Coming soon...", Toast.LENGTH_SHORT).show();
				} else {
					// Tags 19 to 28 map to quantities 1 to 10, so tag 23 gives 5. Any other tag
					// leaves qty at 0 and nothing is saved.
					int qty = 0;
					if ((Integer) v.getTag() == 19) // 1
					{
						qty = 1;
					} else if ((Integer) v.getTag() == 20) // 2
					{
						qty = 2;
					} else if ((Integer) v.getTag() == 21) // 3
					{
						qty = 3;
					} else if ((Integer) v.getTag() == 22) // 4
					{
						qty = 4;
					} else if ((Integer) v.getTag() == 23) // 5
					{
						qty = 5;
					} else if ((Integer) v.getTag() == 24) // 6
					{
						qty = 6;
					} else if ((Integer) v.getTag() == 25) // 7
					{
						qty = 7;
					} else if ((Integer) v.getTag() == 26) // 8
					{
						qty = 8;
					} else if ((Integer) v.getTag() == 27) // 9
					{
						qty = 9;
					} else if ((Integer) v.getTag() == 28) // 10
					{
						qty = 10;
					}

					if (qty > 0) {

						// The same role and status checks as the quantity dialog apply before a
						// preset quantity is saved.
						if (manager.isUserWaiter() && !manager.isUserAdmin() && !manager.isUserCashier()
								&& adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.WAITING_COOKING) {
							Toast.makeText(this,
									getResources().getString(R.string.erryou_dont_have_permission_to_acess),
									Toast.LENGTH_SHORT).show();
						} else if (!PrefManager.getCheckoutModifyQuantity(this)
								&& adpterOrderDetail.getExistOrder().getStatus() >= OrderDetail.STATUS.WAITING_COOKING) {

							Toast.makeText(this,
									getResources().getString(R.string.erryou_dont_have_permission_to_acess),
									Toast.LENGTH_SHORT).show();
						} else {
							// Saved directly through the edit helper with the chosen quantity,
							// without any further user input.
							UIOpenDishComment mOpenDish = AlertUtils.getEditOrderDialog(this, manager,
									adpterOrderDetail.getExistOrder(), orderDetail);
							mOpenDish.setQuantity(qty);
							mOpenDish.save(null);
						}
					}
				}

			}
		}

	}

    /**
     * Returns at once when the line's dish name passes checkServieChargeText; otherwise it opens
     * takeAway in NO_SVC mode. Only a success callback redraws the last-item row, the list and the
     * ORDER view, and a failure changes nothing on screen.
     */
    public void removeServiceCharge(OrderDetail od) {
        if (OrderDetail.checkServieChargeText(od.getDishName())) {
            return;
        }
        AlertUtils.takeAway(
                this,
                manager,
                adpterOrderDetail.getExistOrder(),
                od,
                UIOpenDishComment.MODE.NO_SVC,
                new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        adpterOrderDetail.setOrderDetailView(
                                viewLastItem,
                                manager.getCurOrderDetail()
                        );
                        adpterOrderDetail.notifyDataSetChanged();
                        updateView(ViewType.ORDER);
                    }
                    @Override
                    public void notifyFailure() {
                    }
                }
        );
    }

    /**
     * Mirror of removeServiceCharge: it acts only when the dish name passes checkServieChargeText,
     * and then opens takeAway in SVC mode. A name that fails the check makes no call at all.
     */
    public void addServiceCharge(OrderDetail od) {
        if (OrderDetail.checkServieChargeText(od.getDishName())) {
            AlertUtils.takeAway(
                    this,
                    manager,
                    adpterOrderDetail.getExistOrder(),
                    od,
                    UIOpenDishComment.MODE.SVC,
                    new OnCompleteListener() {
                        @Override
                        public void notifySuccess() {
                            adpterOrderDetail.setOrderDetailView(
                                    viewLastItem,
                                    manager.getCurOrderDetail()
                            );
                            adpterOrderDetail.notifyDataSetChanged();
                            updateView(ViewType.ORDER);
                        }
                        @Override
                        public void notifyFailure() {
                        }
                    }
            );
        }
    }

    /**
     * Saves the current order and then opens customization. An existing order with unsaved or
     * unprinted edits gets a three-way prompt first; otherwise saveOrderOnly runs straight away.
     * In both cases customization opens whether the save succeeds or fails.
     */
    private void askSaveOrderCustomization(final OnCompleteListener callback) {
        Order existOrder = adpterOrderDetail.getExistOrder();
        // Both flags count as pending work; an order that is only print-dirty still triggers the
        // prompt.
        if (existOrder != null
                && (existOrder.getDirty() || existOrder.getPrintDirty())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.title_save_existing_order_pending));
            builder.setMessage(getString(R.string.msg_save_existing_order_pending));
            builder.setCancelable(true);
            builder.setPositiveButton(
                    R.string.button_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveOrderOnly(new OnCompleteListener() {
                                @Override
                                public void notifySuccess() {
                                    // Totals are refreshed and the order is made current again
                                    // with no selected line before customization opens, so it sees
                                    // the saved state. The failure branch repeats these steps so
                                    // the screen stays consistent either way.
                                    updateTotal(
                                            adpterOrderDetail.getExistOrder(),
                                            true
                                    );
                                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                                    manager.setCurOrderDetail(null);
                                    updateView(getDefaultViewType());
                                    onClickCustomization(null);
                                }
                                @Override
                                public void notifyFailure() {
                                    updateTotal(
                                            adpterOrderDetail.getExistOrder(),
                                            true
                                    );
                                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                                    manager.setCurOrderDetail(null);
                                    updateView(getDefaultViewType());
                                    onClickCustomization(null);
                                }
                            });
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.button_no,
                    new DialogInterface.OnClickListener() {
                        // "No" skips saving and opens customization with the unsaved edits left in
                        // place.
                        public void onClick(DialogInterface dialog, int id) {
                            onClickCustomization(null);
                        }
                    }
            );
            builder.setNeutralButton(
                    R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        // "Cancel" only closes the dialog; customization does not open.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            saveOrderOnly(new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    onClickCustomization(null);
                }
                @Override
                public void notifyFailure() {
                    onClickCustomization(null);
                }
            });
        }
    }

    /**
     * Opens the modifier dialog with the dish's option list; it needs the line's dish id to
     * resolve to a dish in manager.
     */
    private void onClickModifier(final OrderDetail od) {
        Dish dish = manager.getDish(od.getDishId());
        openModifierForQuickAcessItems(od, dish.getOptions().getOptions(), dish);
    }

    /**
     * Exact, case-sensitive match of a trimmed comment piece against each option, trimmed; returns
     * the first index that matches, or -1. Example: options {" No ice","Extra shot"} and piece "No
     * ice" return 0, while "no ice" returns -1.
     */
    private int matchModfier(String[] arr, String modifier) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].trim().
                    compareTo(modifier)==0){
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows a dialog with a tickable option list and a free-text box, both filled in from the
     * line's current comment. OK rebuilds the comment from the ticks plus the text and marks the
     * line and its order dirty. Cancel leaves the line unchanged.
     */
    private void openModifierForQuickAcessItems(final OrderDetail od, final String[] dataSource, final Dish dish){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dish.getName());
        View v  = LayoutInflater.from(getActivity()).inflate(R.layout.edit_modifier_layout,null,false);
        builder.setView(v);
        EditText et_modifier = (EditText) v.findViewById(R.id.et_modifier);
        ImageView iv_clear = (ImageView) v.findViewById(R.id.iv_clear);
        ListView lv_modifiers = (ListView) v.findViewById(R.id.lv_modifiers);

        // A null option list skips the checklist, and the whole comment goes into the text box.
        if(null!=dataSource) {
                selectionModifer = new boolean[dataSource.length];
                BrowseQuickSetModifier adapter = new BrowseQuickSetModifier(getActivity(), dataSource, new BrowseQuickSetModifier.SelectModifier() {
                    @Override
                    public void isCheckedModifer(int indext, boolean isChecked) {
                        // The adapter reports each tick change here, so the array always matches
                        // the rows the user sees.
                        selectionModifer[indext] = isChecked;
                    }
                });
                lv_modifiers.setAdapter(adapter);

                // The comment is split on commas. Each piece is ticked if it matches an option and
                // otherwise kept as free text.
                String[] spArray = od.getComment(true, false).split(",");

                // Parts of the comment that match an option are checked, the rest goes to the edit box
                StringBuilder builderEditbox = new StringBuilder();
                for (int i = 0; i < spArray.length; i++) {
                    int position = matchModfier(dataSource, spArray[i].trim());
                    if (position == -1) {
                        // Unmatched pieces keep their original spacing and each is followed by a
                        // comma. Example: "No ice, mild, hot" with options {"No ice"} builds "
                        // mild, hot,".
                        builderEditbox.append(spArray[i]).append(",");
                    } else {
                        selectionModifer[position] = true;
                        adapter.checked(position);
                    }
                }
                adpterOrderDetail.notifyDataSetChanged();

                String remainder = builderEditbox.toString();
                if (!TextUtils.isEmpty(remainder)) {
                    // A trailing comma is dropped before the text is shown, so " mild, hot,"
                    // becomes "\n mild, hot". The text always starts with a newline.
                    if (String.valueOf(remainder.charAt(remainder.length() - 1)).compareTo(",") == 0) {
                        remainder = builderEditbox.toString().substring(0, builderEditbox.toString().length() - 1);
                        if (!TextUtils.isEmpty(remainder))
                            et_modifier.setText(new StringBuilder().append("\n").append(remainder));
                    } else {
                        remainder = builderEditbox.toString();
                        if (!TextUtils.isEmpty(remainder))
                            et_modifier.setText(new StringBuilder().append("\n").append(remainder));
                    }
                }
            }else{
                // Without options, the comment is shown as it is, again after a newline, unless it
                // is empty.
                String s = od.getComment(true, false);
                if(!TextUtils.isEmpty(s))
                    et_modifier.setText(new StringBuilder().append("\n").append(s));
            }


        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_modifier.setText("");
            }
        });
        et_modifier.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted. The clear icon shows after
                // typing and hides after a deletion or after the clear button empties the box.
                if (count != 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ticked options are joined in list order with ", ". Example: ticks at 0 and 2 of
                // {"No ice","Less sugar","Extra shot"} give "No ice, Extra shot".
                StringBuilder sb = new StringBuilder();
                int count = 0;
                if (dataSource != null) {
                    for (int i = 0; i < selectionModifer.length; i++) {
                        if (selectionModifer[i]) {
                           if (sb.length()>0) {
                                sb.append(", " + dataSource[i]);
                           }else{
                               sb.append(dataSource[i]);
                           }
                        }
                    }
                    count = 0;
                    if (!et_modifier.getText().toString().isEmpty()) {
                        // Text pieces are split on commas and trimmed, and each is appended only
                        // if the comment built so far does not already contain it as a substring.
                        // The outer loop repeats once per ticked option, but later passes add
                        // nothing new.
                        String[] spBuilder = et_modifier.getText().toString().split(",");

                        for (int i = 0; i < selectionModifer.length; i++) {
                            if (selectionModifer[i]) {
                                // count ends up as the number of ticked options, and only when the
                                // text box is non-empty; it selects the fallback below.
                                count++;
                                for (String spdata : spBuilder) {
                                    if (!sb.toString().contains(spdata.trim())) {
                                        if (sb.length() != 0) {
                                            sb.append(", " + spdata.trim());
                                        } else {
                                            sb.append(spdata.trim());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // With no ticks, an empty text box, or no option list, the raw text is appended
                // unchanged, leading newline included. Example: no ticks and "\n mild" give the
                // comment "\n mild".
                if (count == 0 )  {
                        sb.append(et_modifier.getText().toString());
                }
                od.setComment(sb.toString());
                od.setDirty(true);
                // The order's key for this line is refreshed after the comment changes, so the
                // order stays in step with the edited line.
                if (adpterOrderDetail.getExistOrder() != null) {
                    Order o = adpterOrderDetail.getExistOrder();
                    o.updateKey(od);
                    o.setDirty(true);
                }
                adpterOrderDetail.notifyDataSetChanged();
                updateView(ViewType.ORDER);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Only OK or Cancel can close the dialog; tapping outside does nothing.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        if(null!=dialog){
                dialog.show();
                // The keyboard is hidden after showing, so the text box does not bring it up on
                // open.
                KeyboardUtils.hideSoftKeyboard(dialog);
        }
    }

    /**
     * Tapping the last item's price area sends EDIT_QUANTITY.
     */
    public void onClickButtonLastItemPrice(View v) {
        onClickButton(BUTTON_TYPE.EDIT_QUANTITY);
    }

    /**
     * Tapping the last item's quantity area sends EDIT_AUTO.
     */
    public void onClickButtonLastItemQty(View v) {
        onClickButton(BUTTON_TYPE.EDIT_AUTO);
    }

    /**
     * The last-item tile passes null instead of a view, while the numbered buttons below pass the
     * tapped view.
     */
    public void onClickButtonLastItem(View v) {
        onClickButtonV2(null);
    }

    public void onClickButton1(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton2(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton3(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton4(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton5(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton6(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton7(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton8(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton9(View v) {
        onClickButtonV2(v);
    }

    public void onClickButton10(View v) {
        onClickButtonV2(v);
    }

    /**
     * Must run before the last-item view is used; it binds a new BrowseQuickLastItemView to this
     * screen.
     */
    public void initItemButtonConfiguration() {
        quickLastItemView = new BrowseQuickLastItemView(this);
    }

    /**
     * Formats the current time and makes the adapter's order current in manager. Any exception in
     * the block is logged under the method's name and swallowed, so callers never see a failure.
     */
    public void updateConfirmCreateTime(QuickOrderItemAdapter adpterOrderDetail) {
        try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                Date date = new Date();
                Log.d("CHECKOUT_ORDER",dateFormat.format(date));
                Long confirmDateTime = Long.valueOf(dateFormat.format(date));
                if (adpterOrderDetail.getExistOrder() != null) {
                    Log.d("CHECKOUT_ORDERad",String.valueOf(adpterOrderDetail.getExistOrder()));
                    manager.setCurOrder(adpterOrderDetail.getExistOrder());
                    if (manager.getCurOrder() != null) {
                        OrderDetail orderDetail = new OrderDetail();
                        orderDetail.setConfirmOrderTime(confirmDateTime);
                    }
                }

        } catch (Exception e) {
            Log.d("updateConfirmCreateTime",String.valueOf(e));
        }

    }

    /**
     * Confirms a fixed-amount voucher for one line. Apply sets the line's discount and then calls
     * setItemDiscount with the voucher name; Cancel changes nothing. The dialog cannot be
     * dismissed by tapping outside and is returned already shown.
     */
    public Dialog showItemDollarDiscountDialog(Activity context,
                                               final OrderDetail od,
                                               long discountId,
                                               final double discountAmount,
                                               final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                od.setDiscount(discountAmount, true);
                setItemDiscount(od, discountName, discountAmount);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Same flow as the dollar dialog, except that Apply calls setDiscount instead of
     * setItemDiscount after setting the line's discount.
     */
    public Dialog showItemPercentageDiscountDialog(Activity context,
                                                  final OrderDetail od,
                                                  long discountId,
                                                  final double discountAmount,
                                                  final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                od.setDiscount(discountAmount, true);
                setDiscount(od, discountName, discountAmount);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Applies an Eber reward to the whole order after confirmation. function picks one of six
     * discount kinds; any other value changes no discount but still updates the member's rewards.
     * Item kinds match lines by substring: a line qualifies when itemCode or category contains its
     * code or category name.
     */
    public Dialog showEberDiscountDialog(Activity context,
                                                   final String function,
                                                   final Order o,
                                                   final double discountAmount,
                                                   final String discountName,
                                                   final String itemCode,
                                                   final String category,
                                                   final JSONObject rewards,
                                                   final JSONObject requestRedeemReward){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DishManager.eventInfo("QuickOrder", "Click to apply the redeem reward");
                // The order's member must be an EberMember, because the cast fails otherwise. Its
                // rewards are cleared here and re-added after the switch.
                EberMember member = (EberMember) o.getMember();
                List<OrderDetail> listOrderDetail = o.getAll(false);
                member.setRewards(null);
                switch (function) {
                    case "BILL_DISCOUNT_AMOUNT":
                        for (OrderDetail od: listOrderDetail) {
                            try {
                                // Lines whose item_discount_note contains "Eber" lose their
                                // discount and note and get their original price back. A line
                                // without that key makes get throw JSONException, which is caught,
                                // so the loop moves on to the next line.
                                if (((String) od.getOthers().get("item_discount_note")).contains("Eber")) {
                                    od.setDiscount(0,true);
                                    od.setItemDiscountNote("");
                                    od.setPriceValue(od.getOriginalPriceVal(true));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The bill amount becomes a negated value discount line, so a reward of 5
                        // is added as -5 and tagged "[DA]".
                        addEberDiscountByValue(o, new StringBuilder()
                                        .append("Eber #")
                                        .append(discountName)
                                        .toString(),
                                "[DA]",
                                -discountAmount);
                        o.setMember(member);

                        break;
                    case "ITEM_DISCOUNT_SKU_AMOUNT":
                        // Item kinds first clear the order's percentage and printed discount and
                        // remove any value discount lines, so bill and item rewards never apply
                        // together.
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getItemCode() != null && itemCode.contains(od.getItemCode()))
                            {
                                setItemDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(),discountAmount);
                            }

                        }
                        break;
                    case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getCategoryNameWithoutFilter(true) != null
                                    && category.contains(od.getCategoryNameWithoutFilter(true))) {
                                setItemDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(), discountAmount);
                            }

                        }

                        break;
                    case "BILL_DISCOUNT_PERCENTAGE":
                        for (OrderDetail od: listOrderDetail) {
                            try {
                                if (((String) od.getOthers().get("item_discount_note")).contains("Eber")) {
                                    od.setDiscount(0,true);
                                    od.setItemDiscountNote("");
                                    od.setPriceValue(od.getOriginalPriceVal(true));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // The percentage bill reward removes value discount lines and sets the
                        // order discount and its note. Unlike the item kinds, it leaves the
                        // printed discount as it is.
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);
                        o.setDiscount(discountAmount);
                        o.setDiscountNote("Eber #" + discountName);
                        break;
                    case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getItemCode() != null && itemCode.contains(od.getItemCode()))
                            {
                                setItemPercentageDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(),discountAmount);
                            }

                        }
                        break;
                    case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                        o.setDiscount(0);
                        o.setPrintedDiscount(0);
                        o.removeDiscountByValueOrder();
                        o.setDirty(true);

                        for (OrderDetail od: listOrderDetail) {
                            if (od.getCategoryNameWithoutFilter(true) != null
                                    && category.contains(od.getCategoryNameWithoutFilter(true))) {
                                setItemPercentageDiscount(od, new StringBuilder()
                                        .append("Eber #").append(discountName)
                                        .toString(), discountAmount);
                            }

                        }

                        break;
                }

                // The new reward is recorded and replaces any earlier redeem request, and the
                // member is set on the order again before the list refreshes.
                member.addRewards(rewards);
                member.removePrevRequestRedeemReward();
                member.addRequestRedeemReward(requestRedeemReward);
                o.setMember(member);
                adpterOrderDetail.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Turns one Eber line into a standard item discount. Apply removes the line from the order and
     * deletes its stored record by global id before adding a negated discount tagged "Std[DA]".
     * Example: an amount of 3 is added as -3.
     */
    public Dialog showEberDiscountDialog(Activity context,
                                         final Order order,
                                         final OrderDetail od,
                                         final long discountId,
                                         final double discountAmount,
                                         final String discountName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.redeem_voucher);
        builder.setMessage(R.string.redeem_voucher_description);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.apply,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                order.removeEberOrder(od);
                manager.getOrderDataSource().deleteOrderDetailByGlobalId(od.getGlobalId());
                addItemDiscount(order, discountId, discountName, "Std[DA]",
                        -discountAmount);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Gives TaskHelper.execute an Activity from inside the inner task classes.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * One refresh pass; params[0] is a delay in milliseconds before querying, and showBusy
     * controls the progress bar for this run and any reruns it starts.
     */
    class UpdateAsyncTask extends AsyncTask<Integer, Integer, List<Order>>
    {
        boolean showBusy;
        int count;

        public UpdateAsyncTask(boolean showBusy)
        {
            this.showBusy = showBusy;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Looked up on every run and kept in the shared pbBusy field, which the last rerun
                // hides once the counter reaches zero.
                pbBusy = (ProgressBar)findViewById(R.id.progressBarBusy);
                if (showBusy && pbBusy  != null)
                    pbBusy.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                DishManager.eventWarning("QuickOrder", "UpdateAsyncTask has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }

            // Clears the table grid on the UI thread before the background query, so stale tables
            // are not shown while loading.
            if ( vType == ViewType.TABLE ){
                resetTable();
            }
            super.onPreExecute();
        }

        @Override
        protected List<Order> doInBackground(Integer... params) {

            try
            {
                // A zero delay skips the sleep; reruns from onPostExecute pass 200.
                if ( params[0] != 0 ) {
                    Thread.sleep(params[0]);
                }
                // Stored negated so that addAndGet in the finally block returns only the requests
                // added after this point, for example 2 at start and 3 at the end leaves 1.
                count = - updateCount.get();

                // After the last page was reached (-1), the next run starts again from the first
                // page.
                if ( PAID_OFFSET < 0 )
                    PAID_OFFSET = 0;

                if ( vType == ViewType.PAID )
                {
                    // Builds "offset,count"; with PAID_OFFSET 20 and UPDATE_LIMIT 20 this is
                    // "20,20", the second page of 20. The false flag is what separates this query
                    // from the saved and table ones, which pass true.
                    String limit = Integer.toString( PAID_OFFSET ) + "," + Integer.toString( UPDATE_LIMIT )  ;
                    List<Order> orders = manager.getListOrder( false, limit  ) ;

                    // Later pages put the orders already held by adpterOrder in front of the new
                    // page, so the list grows instead of being replaced.
                    if ( PAID_OFFSET > 0 )
                    {
                        // A short page means no more rows: a page of 7 with limit 20 sets
                        // PAID_OFFSET to -1.
                        if ( orders == null || orders.size() < UPDATE_LIMIT ) {
                            PAID_OFFSET = -1;
                        }
                        List<Order> curs = adpterOrder.listCurOrder();
                        if ( curs != null && curs.size() > 0 )
                            orders.addAll(0, curs);
                    } else {
                        if ( orders == null || orders.size() < UPDATE_LIMIT )                        {
                            PAID_OFFSET = -1;
                        }
                    }
                    // The offset becomes the total now listed, for example 20 held plus 20 fetched
                    // gives 40, the start of the next page.
                    if ( PAID_OFFSET >= 0 )
                        PAID_OFFSET = orders.size();
                    return orders;
                }

                // Saved and table views run the same query; resetting the offset means a later
                // switch to the paid view starts from page one.
                if ( vType == ViewType.SAVED )
                {
                    PAID_OFFSET = 0;
                    return manager.getListOrder( true ) ;
                }

                if ( vType == ViewType.TABLE )
                {
                    PAID_OFFSET = 0;
                    return manager.getListOrder( true ) ;
                }

            } catch ( Exception e )
            {
                DishManager.eventError("QuickOrder", "UpdateAsyncTask has encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
            // Reached on an error and for view types with no list query, such as ORDER;
            // onPostExecute then takes its open-order branch.
            return null;
        }

        @Override
        protected void onPostExecute(List<Order> orders)
        {
            // Runs on the UI thread after every pass, before the view-specific rendering below.
            loadingCompleted();
            updateNetwork();

            //check last order
            showLastOrder(false);
            try
            {
                // List views hide the table grid, the order detail and the total, and show only
                // the order list.
                if ( vType == ViewType.PAID || vType == ViewType.SAVED)
                {
                    resetTable();
                    resetOrder();

                    if (viewSeperatorLine != null) {
                        viewSeperatorLine.setVisibility(View.VISIBLE);
                    }
                    if ( vType == ViewType.PAID )
                        layoutPaidButton.setBackgroundResource(R.drawable.big1_button_background);
                    else if ( vType == ViewType.SAVED)
                    {

                    }
                    initOrderView( orders );
                    layoutOrderDetailEmpty.setVisibility(View.GONE);
                    gridSimpleTable.setVisibility(View.GONE);

                    listViewOrder.setVisibility(View.VISIBLE);
                    listViewOrderDetail.setVisibility(View.GONE);
                    layoutTotal.setVisibility(View.GONE);

                    if ( vType == ViewType.PAID )
                    {
                        // A non-negative offset means more paid pages may exist, so the "found
                        // more" message is used; -1 gives the final count message.
                        if (PAID_OFFSET >= 0)
                        {
                            if ( orders != null )
                                adpterOrder.setHeader(R.drawable.icon_order_paid, getString(R.string.msg_paid_list_found_more, orders.size()), false);
                        }
                        else
                        {
                            if ( orders != null )
                                adpterOrder.setHeader(R.drawable.icon_order_paid, getString(R.string.msg_paid_list_found, orders.size()), false);
                        }
                    }
                    else
                    {
                        if ( orders != null )
                            adpterOrder.setHeader(R.drawable.icon_order_unpaid, getString(R.string.msg_pending_list_found, orders.size()), true);
                    }
                }
                else if ( vType == ViewType.TABLE )
                {
                    // update table
                    hideLastItemView();
                    // A null result leaves the table grid as onPreExecute cleared it.
                    if ( orders != null )
                    {
                        tableItemAdapter.updateData(orders);
                    }
                }
                else
                {
                    //check updated order
                    Order ordercur = adpterOrderDetail.getExistOrder();
                    if ( ordercur != null )
                    {
                        // Only an order with no unsaved local edits is replaced by the stored
                        // copy, so dirty changes on screen are kept.
                        if ( ordercur.getDirty() == false )
                        {
                            ordercur = manager.refreshOrder( ordercur);
                        }
                        if ( PrefManager.isDebug() )
                        {
                            if ( ordercur == null )
                                DishManager.eventInfo("QuickOrder", "UpdateAsyncTask Order: null" );
                            else
                                DishManager.eventInfo("QuickOrder", "UpdateAsyncTask Order: " + ordercur.getReceiptNo() );
                        }
                        // New dishes on an order with a current detail are saved first; success
                        // and failure run the same steps, so the screen is brought up to date
                        // either way.
                        if ( ordercur != null && ordercur.getNewDishCount( true ) > 0 && manager.getCurOrderDetail() != null )
                        {
                            final Order order = ordercur;
                            saveOrderOnly( new OnCompleteListener()
                            {
                                @Override
                                public void notifySuccess()
                                {
                                    updateTotal(order, true);
                                    manager.setCurOrder( order );
                                    manager.setCurOrderDetail( null );
                                }
                                @Override
                                public void notifyFailure()
                                {
                                    updateTotal(order, true);
                                    manager.setCurOrder( order );
                                    manager.setCurOrderDetail( null );
                                }
                            });
                        }
                        else
                        {
                            manager.setCurOrder( ordercur );
                            updateTotal( ordercur, true);
                            adpterOrderDetail.notifyDataSetChanged();
                        }

                    }
                    else
                    {
                        adpterOrderDetail.notifyDataSetChanged();
                    }
                }
            }
            catch ( Exception e )
            {
                DishManager.eventError("Quick Order", "UpdateAsyncTask 2 Encountered " + e.getClass().toString() + ":" + e.getMessage());
            }
            finally
            {
                // Adds back the negated start value; a nonzero remainder means more requests came
                // in during this run.
                count = updateCount.addAndGet( count );
                if ( count != 0 )
                {
                    if ( PrefManager.isDebug() )
                        DishManager.eventInfo( "QuickOrder", "UpdateAsyncTask 3 Counter " + updateCount);
                    // The rerun keeps the busy bar showing and waits 200 ms before querying.
                    TaskHelper.execute( getActivity(), new UpdateAsyncTask( showBusy ),  new Integer[]{200} );
                }
                else
                {
                    if ( pbBusy  != null && showBusy )
                        pbBusy.setVisibility(View.GONE);                    
                }
                // Called after every pass, whether or not a rerun was started.
                checkStartView();
            }
            super.onPostExecute(orders);
        }
    }

    /**
     * Adds a one-unit virtual discount line; its id is the negated sum of
     * DISCOUNT_BY_VALUE_VIRTUAL and id, so each id gives a different line id. The sort key is one
     * below Long.MAX_VALUE, and the order-wide discount and its printed copy are then cleared,
     * leaving this line as the order's discount.
     */
    public void addItemDiscount(Order o, long id, String name, String note, double value)
    {
        OrderDetail d = new OrderDetail(
                -(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL + id)
                , note
                , Double.valueOf( value )
                , System.currentTimeMillis()
        );
        d.setDishName( name );
        d.setItemDiscountNote( name );
        d.setQuantity(1);
        d.setDishSort(9223372036854775806L);
        o.addDetailItemDiscount( d, true, false );

        o.setDiscount( 0 );
        o.setPrintedDiscount( 0);
    }

    /**
     * Same as addItemDiscount but the line id is DISCOUNT_BY_VALUE_VIRTUAL itself, not negated, so
     * every call uses one shared id.
     */
    public void addEberDiscountByValue( Order o, String name, String note, double value )
    {
        OrderDetail d = new OrderDetail(
                OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL
                , note
                , Double.valueOf( value )
                , System.currentTimeMillis()
        );
        d.setDishName( name );
        d.setItemDiscountNote( name );
        d.setQuantity(1);
        d.setDishSort(9223372036854775806L);
        o.addDetailItemDiscount( d, true, false );

        o.setDiscount( 0 );
        o.setPrintedDiscount( 0);
    }

    /**
     * Needs mDialogDishModifier to be set and showing with rows; any exception is printed and the
     * tutorial is skipped.
     */
    class TutModifierTask implements Runnable
    {
        @Override
        public void run()
        {
            try {
                if ( mDialogDishModifier.getListView() != null
                        && mDialogDishModifier.getListView().getChildCount() > 0 )
                {
                    // point the tutorial at the first modifier row on screen
                    int[] location = new int[2];
                    mDialogDishModifier.getListView().getChildAt(0).getLocationOnScreen(location);
                    Rect rect = new Rect();
                    mDialogDishModifier.getListView().getChildAt(0).getGlobalVisibleRect(rect);
                    // Keeps the size of the visible rectangle but moves its corner to the row's
                    // on-screen position, which the tutorial screen receives in the bundle.
                    rect.offsetTo(location[0], location[1]);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("rect_object_key", rect);
                    bundle.putInt("view_id_key", R.layout.tutorial_fast_food_dish_modifier_item_0);
                    bundle.putInt("text_res_id_key", R.string.tutorial_quick_order_modifier);
                    Intent intent = new Intent(BrowseQuick.this, TutorialActivity.class);
                    intent.putExtras(bundle);
                    // Started with request code 111.
                    startActivityForResult(intent, 111);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs after a delay in params[0]; search, clear and reset carry results from the background
     * step to onPostExecute.
     */
    class BarcodeAsyncTask extends AsyncTask<Integer, Object, List<PriceDish>>
    {
    	String search = "";
        boolean clear = false;
        String reset = null;
        @Override
        protected List<PriceDish> doInBackground(Integer... params) {
        	// A failed or interrupted sleep is ignored and the lookup still runs.
        	try 
        	{
    			Thread.sleep( params[0] );
    		} 
        	catch (Exception e)
        	{
    		}

        	barCodePending.set( false );
            search = getBarcodeText();
            // With a stored prefix in barCode, the text is not looked up: prefix plus current text
            // goes into reset and onPostExecute writes it back into the field.
            if ( barCode != null )
            {
                reset = barCode + search;
                barCode = null;
                return null;
            }
            
            // From here a lookup is made, so an unmatched code reaches addDishToMenu in
            // onPostExecute.
            clear = true;
            search = search.trim().toUpperCase() ;
            // For an 18-digit code the first four digits and the fifth are parsed as ints, for
            // example a code starting 12345 gives 1234 and 5. The first match is tagged with the
            // full code.
            if ( search.length() == 18 && TextUtils.isDigitsOnly( search ) == true )
            {

                String sCode = search.substring( 0,4 );
                String seatCode = search.substring( 4,5 );
                List<PriceDish> lDish = null;
                if( isQuickAdvanceView ) {
                    lDish = adapterV3Actions.search( Integer.parseInt(sCode), Integer.parseInt(seatCode) );
                } else {
                    lDish = adapterBrowse.search( Integer.parseInt(sCode), Integer.parseInt(seatCode) );
                }

                if ( lDish != null && lDish.isEmpty() == false )
                {
                    PriceDish dish = lDish.get(0);
                    dish.setTag( search );
                    return lDish;
                }
            }
            else if ( search.length() == 13 && TextUtils.isDigitsOnly( search ) == true )
            {
                // A null result falls through to the general barcode search below.
                List<PriceDish> lDish = processBarcodeLen13( search );
                if(lDish != null) {
                    return lDish;
                }
            }

            // Fallback for every other length, and for 18- and 13-digit codes with no match.
            if( isQuickAdvanceView && adapterV3Actions != null ) {
                return adapterV3Actions.searchBarcode( search );
            }
            if( adapterBrowse != null ) {
                return adapterBrowse.searchBarcode( search );
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<PriceDish> lDish) {
            // Only restores the field text; no dish is added.
            if ( reset != null)
            {
                evBarcode.setText( reset );
                return;
            }
            if ( lDish != null  )
            {
                evBarcode.setText("");
                // In the history view a new order is started before the dish is added.
                if ( vType == ViewType.HISTORY )
                {
                    onClickNewOrder( null );
                }
                else
                {
                    if ( adpterOrderDetail.getExistOrder() != null )
                    {
                        Order o = adpterOrderDetail.getExistOrder();
                        // A reopenable existing order gets a dialog asking whether to reopen it or
                        // start a new one, and the scanned dish is not added here.
                        if ( o.canReopen() )
                        {
                            dialogAskForReopenOrNewOrder( o, 0 );
                            return;
                        }
                    }
                }
                // A single match is added directly; several matches are offered for selection.
                if ( lDish.size() == 1 )
                    addDishItem(lDish.get(0), true);
                else
                    selectDishItem( lDish, true );
            }
            else
            {
                if ( clear == true )
                {
                    // An unmatched code is handed to addDishToMenu and the payment state is
                    // cleared, with focus back on the field for the next scan.
                    addDishToMenu( search );
                    evBarcode.setText( "" );
                    clearPayment( true );
                    evBarcode.requestFocus();
                }
                else
                {
                    clearPayment( true );
                    evBarcode.requestFocus();
                }
            }
        }
        
    }

    /**
     * Captures the open order on the UI thread at construction; the background step moves the
     * given detail lines onto a new order.
     */
    class SpiltAsyncTask extends AsyncTask<Integer, Integer, String>
    {
        Order curOrder = null ;
        Order newOrder = null;
        List<OrderDetail> lOrders;
        public SpiltAsyncTask(List<OrderDetail> orders)
        {
            curOrder = adpterOrderDetail.getExistOrder();
            this.lOrders = orders;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // A receipt number that is not positive fails the split with a message and nothing
                // is saved.
                long paymentNo = manager.getNextReceiptNo();
                if ( paymentNo > 0 )
                {
                    newOrder = new Order();
                    newOrder.setReceiptNo(paymentNo);
                    newOrder.setNoPax(curOrder.getNoPax());
                    // The new order keeps the source order's pax count and table values.
                    newOrder.getTable().set(curOrder.getTable());
                    for ( OrderDetail d : lOrders )
                    {
                        // Each moved line takes the new receipt number and is marked dirty so the
                        // save writes it under the new order.
                        d.setReceiptNo( paymentNo );
                        d.setDirty( true );
                        newOrder.addDetail(d, false, false);
                    }
                    newOrder.setDirty( true );
                    manager.saveOrder( newOrder, false);
                }
                else
                {
                    return getString( R.string.msg_spilt_order_has_failed );
                }
            } catch ( Exception e )
            {
                String msg = getString( R.string.msg_spilt_order_exception ) + e.getClass().toString() + ":" + e.getMessage() ;
                DishManager.eventError( "QuickOrder", msg );
                return msg;
            }
            // A null result signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String msg)
        {
            // Any message is an error; an empty or null one makes the new order current and shows
            // the order view.
            if ( TextUtils.isEmpty( msg ) == false  )
            {
                showMessage(msg);
            } else {
                showMessage( getString(R.string.msg_spilt_order_ok));
                manager.setCurOrder( newOrder );
                adpterOrderDetail.update(newOrder,0);
                adpterOrderDetail.notifyDataSetInvalidated();
                updateView( ViewType.ORDER);
            }
            super.onPostExecute(msg);
        }
    }

    /**
     * Limits the watched view to getMaxHeight on each layout pass; it only shrinks the height and
     * never restores it.
     */
    class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private View view;

        public OnViewGlobalLayoutListener(View view)
        {
            this.view = view;
        }

        @Override
        public void onGlobalLayout()
        {
            if (view.getHeight() > getMaxHeight())
            {
                view.getLayoutParams().height = getMaxHeight();
            }
        }
    }

    class PaymentHolder {
        View v;
        LinearLayout linearLayoutMain;
        EditText eP;
        TextView tvPaidType;
        PaymentTypeHolder hP;
        ImageView add;
        ImageView remove;

        PaymentHolder(View v) {
            this.v = v;
            // The main layout is looked up on the activity, not inside the row view, so dark mode
            // recolours the shared payment container for every row.
            linearLayoutMain = (LinearLayout) findViewById(R.id.layout_payment_browseQuick);
            eP = (EditText) v.findViewById(R.id.editTextPaid);
            tvPaidType = (TextView) v.findViewById(R.id.textViewPaidType);
            // The adapter is captured here, so adpterOrderDetail must already be set before any
            // row is built.
            hP = new PaymentTypeHolder(manager, null, adpterOrderDetail, BrowseQuick.this, (Spinner) v.findViewById(R.id.spinnerPaidType), tvPaidType);
            add = (ImageView) v.findViewById(R.id.buttonAddPayment);
            remove = (ImageView) v.findViewById(R.id.imageViewPaidRemove);
            // The holder rides on the row view's tag so code holding only the view can reach it
            // again.
            v.setTag(this);
        }

        void initial(boolean addButton) {
            if (PrefManager.getEnableDarkMode(getApplicationContext())) {
                linearLayoutMain.setBackgroundResource(R.color.black);
                eP.setTextColor(getResources().getColor(R.color.white));
                eP.setHintTextColor(getResources().getColor(R.color.white));
            }
            // An add row shows only the add button and any other row shows only remove, so a row
            // never offers both.
            if (addButton) {
                add.setVisibility(View.VISIBLE);
                remove.setVisibility(View.GONE);
            } else {
                add.setVisibility(View.GONE);
                remove.setVisibility(View.VISIBLE);
            }
            // Both buttons carry the row view as their tag; the remove listener uses it to detach
            // exactly this row from lPayment.
            add.setTag(v);
            remove.setTag(v);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPayment(false);

                    Order o = adpterOrderDetail.getExistOrder();

                    if (o != null) {
                        o.setDirty(true);
                    }
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Order orderTrack = adpterOrderDetail.getExistOrder();
                    if (orderTrack != null) {
                        orderTrack.setDirty(true);
                    }

                    // The row is removed before refreshPayment(true) runs, so the refresh already
                    // sees the shorter list of rows.
                    lPayment.removeView((View) view.getTag());
                    refreshPayment(true);
                }
            });
            // The field tag keeps the last committed amount text and the holder tag the last
            // spinner position; starting at "" and 0 lets the watchers below ignore events that do
            // not change either.
            eP.setTag("");
            hP.setTag(0);


            mCustomKeyboard.registerEditText(eP, hP.getSpinner());

            eP.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable value) {
                    String s = value.toString();
                    if (!TextUtils.isEmpty(s)) {
                        // With the custom keyboard hidden, a one-character text is taken as
                        // hardware scanner input: the character goes into barCode, the search
                        // layout replaces the change layout and focus moves to evBarcode so the
                        // rest of the scan lands there. Clearing the field calls this watcher
                        // again with empty text.
                        if (!mCustomKeyboard.isCustomKeyboardVisible() && s.length() == 1) {
                            //detect barcode function
                            barCode = s;


                            eP.setText("");
                            tvChange.setText("");
                            tvChangeInfo.setText(R.string.title_change_amount);
                            findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
                            layoutChange.setVisibility(View.GONE);
                            evBarcode.requestFocus();
                            return;
                        }
                    }
                    Order order = adpterOrderDetail.getExistOrder();
                    if (order != null && eP.getTag() != null) {
                        String old = (String) eP.getTag();
                        // An empty field counts as its hint text, so clearing the field compares
                        // and stores the hint rather than "".
                        if (TextUtils.isEmpty(s)) {
                            s = eP.getHint().toString();
                        }

                        // Text equal to the last committed value returns here, so repeated events
                        // with the same amount never reach refreshPayment.
                        if (old.compareTo(s) == 0) {
                            return;
                        }

                        if (PrefManager.isDebug()) {
                            DishManager.eventInfo("QuickOrder", "refresh payment UI:" + s);
                        }

                        Double paidValue = 0.00;
                        if (!TextUtils.isEmpty(s)) {
                            // On a parse failure the tag becomes the hint and the field is
                            // cleared. The nested watcher call then sees empty text, turns it into
                            // the hint, finds it equal to the tag and returns early. This outer
                            // call then stores "" and still refreshes.
                            try {
                                paidValue = manager.parseDouble(s);
                            } catch (Exception ex) {
                                // error, need input only
                                eP.setError("Invalid Paid Value!");
                                eP.setTag(eP.getHint().toString());
                                eP.setText("");
                                s = "";
                            }
                        }

                        if (order != null) {
                            // Only orders whose status is 6 or lower are marked dirty; payments on
                            // other orders still refresh the UI.
                            if (order.getStatus() <= OrderDetail.STATUS.BILLED) {
                                order.setDirty(true);
                            }
                        }

                        eP.setTag(s);
                        refreshPayment(false);
                    }
                }
            });


            hP.initSpinner(BrowseQuick.this, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {
                    // Only a real change of position marks the order dirty and refreshes. A
                    // selection event at the stored position, such as the spinner's initial
                    // selection at 0, is ignored.
                    if (hP.getTag() != null) {
                        int existedPos = (int) hP.getTag();
                        if (existedPos != pos) {
                            Order orderTrack = adpterOrderDetail.getExistOrder();
                            if (orderTrack != null && orderTrack.getStatus() <= OrderDetail.STATUS.BILLED) {
                                orderTrack.setDirty(true);
                            }

                            hP.setTag(pos);
                            refreshPayment(true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            }, new PaymentTypeHolder.AddMemberShipListener() {
                @Override
                public void addMember() {
                    try {
                        // Membership level 2 or above opens the membership dialog with 3.
                        // Otherwise the cloud-login prompt is shown and an analytics event
                        // recorded. Any exception is only logged.
                        if (MyPlan.getPlanMembership(getApplication()) >= 2) {
                            membership(3);
                        } else {
                            if (DishManager.getInstance() != null) {
                                DishManager.getInstance().getUI().isUserCloudLogin(getActivity(), true, false, getContext().getString(R.string.text_plan_member_ship), true);
                                AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("QuickOrder", "addMember has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            });


        }
    }

    /**
     * Every field stays null when the layout string cannot be parsed, the code length does not
     * match the layout, or the check digit fails.
     */
    public class BarCodeType {
        String sku = null;
        String price = null;
        String weight = null;

        public BarCodeType(String scanResult, String barcode) {
            try {
                // scanResult holds '#'-separated field lengths: [1] ignored prefix, [2] sku, [3] price,
                // [4] weight, [5] checksum, then optionally [6] price decimals and [7] weight decimals
                String[] data = scanResult.split("#");

                // The text before the first '#' (data[0]) is never read.
                int ig = Integer.parseInt(data[1]);
                int sku = Integer.parseInt(data[2]);

                int pri = Integer.parseInt(data[3]);
                int wei = Integer.parseInt(data[4]);
                int chk = Integer.parseInt(data[5]);

                int decsPri = 2;
                int decsWt = 0;
                // Defaults are two price decimals and no weight decimals. With split's
                // trailing-empty removal, "L#2#5#5#0#1#3#1" gives 8 parts, so data[6] makes the
                // price decimals 3 while data[7] is not read, because that needs more than 8
                // parts.
                if (data.length > 7) {
                    decsPri = Integer.parseInt(data[6]);
                    if (data.length > 8)
                        decsWt = Integer.parseInt(data[7]);
                }

                // Fields sit back to back. With ignore 2, sku 5, price 5, weight 0 and checksum 1,
                // the offsets are posPri 7, posWeit 12, posCheck 12 and posEnd 13, so only a
                // 13-character code is decoded.
                int posPri = ig + sku;
                int posWeit = posPri + pri;
                int posCheck = posWeit + wei;
                int posEnd = posCheck + chk;

                Log.d("QuickOrder", "barcode: " + barcode);
                Log.d("QuickOrder", "ignore: " + ig);
                Log.d("QuickOrder", "sku: " + sku);
                Log.d("QuickOrder", "price: " + pri);
                Log.d("QuickOrder", "weight: " + wei);
                Log.d("QuickOrder", "checksum: " + chk);
                // Any other length leaves sku, price and weight null without logging.
                if (barcode.length() == posEnd) {
                    if (!checkSum(barcode)) {
                        Log.d("QuickOrder", "invalid checksum: " + barcode);
                        return;
                    }

                    // A field with zero length is skipped and stays null. In the example above the
                    // price is characters 7 to 11 and the SKU characters 2 to 6.
                    if (wei != 0) {
                        weight = barcode.substring(posWeit, posEnd - chk);
                        Log.d("QuickOrder", "WEIGHT: " + weight);
                    }
                    if (pri != 0) {
                        price = barcode.substring(posPri, posEnd - (wei + chk));
                        Log.d("QuickOrder", "PRICE: " + price);
                    }

                    if (sku != 0) {
                        this.sku = barcode.substring(ig, posEnd - (pri + wei + chk));
                        Log.d("QuickOrder", "SKU: " + this.sku);
                    }

                    // Decimals are applied only to non-empty values with a non-zero decimal count;
                    // a raw value is kept otherwise.
                    if (!TextUtils.isEmpty(price) && decsPri != 0) {
                        price = getValue(price, decsPri);
                    }

                    if (!TextUtils.isEmpty(weight) && decsWt != 0) {
                        weight = getValue(weight, decsWt);
                    }

                }
            } catch (Exception ex) {
                DishManager.eventInfo("QuickOrder", "Error (" + ex.getClass().getSimpleName() + ") while parsing the barcode (" + barcode + "):" + ex.getMessage());
            }
        }

        /**
         * Digits before the last one are weighted 1, 3, 1, 3 … from the left, and the check digit
         * is (10 − total mod 10) mod 10. For "0000000000017" the only non-zero digit, 1 at index
         * 11, gets weight 3: total 3, so the check is 7 and matches. A non-digit character throws
         * NumberFormatException, which the constructor's catch logs.
         */
        public boolean checkSum(String barcode) {
            // chk sum algorithm
            int x;
            int y;
            int total = 0;
            for (int j = 0; j < barcode.length() - 1; j++) {
                x = Integer.parseInt((barcode.charAt(j)) + "");
                y = (j % 2 == 0) ? 1 : 3;
                total += x * y;
            }
            int c = 10 - total % 10;
            if (c == 10)
                c = 0;

            int c2 = Integer.parseInt(Character.toString(barcode.charAt(barcode.length() - 1)));
            if (c == c2) {
                return true;
            } else {
                Log.d("QuickOrder", "Cal checksum (" + c + ") and given checksum (" + c2 + ")");
                return false;
            }
        }


        /**
         * The digits are parsed as an int, divided by 10 per positive place or multiplied by 10
         * per negative place, then formatted to 2 places. "01250" with 2 places gives 1250 and
         * then 12.5. Values beyond int range throw into the constructor's catch.
         */
        String getValue(String value, int decsPlacesPrice) {
            if (decsPlacesPrice != -1 && decsPlacesPrice != 0) {// if -1 or 0 no decimal value
                int newValue = Integer.parseInt(value);
                // default decsPlacesPrice is 2

                Double d = new Double(newValue);

                if (decsPlacesPrice > 0) {

                    for (int i = 0; i < decsPlacesPrice; i++) {
                        d = d / 10;
                    }
                } else if (decsPlacesPrice < 0) {
                    decsPlacesPrice = -decsPlacesPrice;
                    for (int i = 0; i < decsPlacesPrice; i++) {
                        d = d * 10;
                    }
                }

                value = DishManager.formatQty(d, 2);
            }

            return value;
        }

        public String getSKU() {
            return sku;
        }

        public String getPrice() {
            return price;
        }

        public String getWeight() {
            return weight;
        }
    }

    /**
     * Runs with a single mode argument; only mode 1 builds data, and any other mode returns null.
     */
    class LoadingAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {

        Boolean cancel;
        Dialog dialog = null;
        boolean checkIntent;
        String errorMsg = null;

        LoadingAsyncTask(boolean checkIntent) {
            super();
            this.checkIntent = checkIntent;
        }

        @Override
        protected void onPreExecute() {
            // hold in case UI still multi-click the button
            if (isLoadingBusy.getAndSet(true)) {
                // second time async task come while already have running task, do not run more task
                cancel = true;
            } else {
                cancel = false;
                dialog = ProgressDialog.show(BrowseQuick.this, null, getText(R.string.dialog_loading), false, false);
            }

            super.onPreExecute();
        }

        protected List<CategoryPriceDish> doInBackground(Integer... datas) {
            try {


                if (datas[0] == 1) {
                    List<CategoryGroup> categories = manager.listCategory();
                    List<CategoryPriceDish> listCategoryPrice = new ArrayList<CategoryPriceDish>();
                    HashSet<Long> hFilterPriceTemp = null;
                    // The price filter is used only when the grid view exists; otherwise null is
                    // passed to every CategoryPriceDish.
                    if (gridViewBrowse != null) {
                        hFilterPriceTemp = hFilterPrice;
                    }

                    for (CategoryGroup category : categories) {
                        CategoryPriceDish categoryPriceDish = new CategoryPriceDish(manager, category, null, false, hFilterPriceTemp);
                        // Categories with no prices are dropped, so the browse views never get an
                        // empty group.
                        if (categoryPriceDish.getPriceCount() > 0) {
                            listCategoryPrice.add(categoryPriceDish);
                        }
                    }

                    return listCategoryPrice;
                }

            } catch (Exception ex) {
                // Kept rather than shown here because this runs off the UI thread; onPostExecute
                // displays it.
                errorMsg = "Exception1 " + ex.getClass().toString() + ": " + ex.getMessage();
            }

            return null;
        }

        protected void onPostExecute(List<CategoryPriceDish> categories) {
            try {

                // A null result, from an error or an unknown mode, skips building the browse view
                // and the tutorial but still initialises the order view and restores the view
                // type.
                if (categories != null) {
                    tempCategoryPriceDish = categories;

                    String totalSplitPrice = "All";

                    if (!isQuickAdvanceView) {
                        if (gridViewBrowse != null && hFilterPrice != null)
                            totalSplitPrice = Integer.toString(hFilterPrice.size());
                        initBrowseView(categories, totalSplitPrice);
                    } else {
                        if (quickDishItemDataSourceV3 != null && hFilterPrice != null)
                            totalSplitPrice = Integer.toString(hFilterPrice.size());
                        initBrowseAdvanceView(categories, totalSplitPrice);
                    }

                    addTutorial();


                }
                initOrderView(null);

                Log.d("==intent check", "true");

                // Only a launch requesting CURRENT_ORDER, with a current order in the manager,
                // loads that order (with -1), switches to ORDER and sends it to the customer
                // display. Otherwise the saved vType is restored.
                if (checkIntent && getIntent() != null && getIntent().getBooleanExtra("CURRENT_ORDER", false)
                        && manager.getCurOrder() != null) {
                    adpterOrderDetail.update(manager.getCurOrder(), -1);
                    adpterOrderDetail.notifyDataSetChanged();
                    updateView(ViewType.ORDER);
                    manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(), null);
                } else {
                    updateView(vType);
                }

                // Only the task that owned the busy flag registers the callback, so overlapping
                // loads do not register the activity twice.
                if (cancel == false)
                    manager.registerCallBack(BrowseQuick.this);

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                isLoadingBusy.set(false);

                checkStartView();

            } catch (Exception ex) {
                // Failures while building views are shown as a message, and loadingCompleted still
                // runs afterwards; if one happens, the busy-flag reset and checkStartView below it
                // are skipped.
                showMessage("Exception " + ex.getClass().toString() + ": " + ex.getMessage());
            }

            // A background error is reported only after the views have been set up for the null
            // result.
            if (errorMsg != null) {
                showMessage(errorMsg);
            }

            loadingCompleted();

            super.onPostExecute(categories);
        }
    }
}
