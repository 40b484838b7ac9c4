/*
 * Shows the dishes that can be added to the current order in a grid, list or keyword-search view,
 * with a category spinner, and passes dish taps to the manager's UI. LoadingAsyncTask builds
 * per-category and per-CategoryMaster dish lists in the background, and its onPostExecute creates
 * the three adapters, restores the saved view mode and registers this activity as the order
 * observer. Typing in the search field goes through SearchUpdate, which uses updateCount so that
 * only one SearchAsyncTask starts at a time. onResume checks the manager and the user's
 * permission, may ask for a password, then calls loading(), which reports the table as occupied
 * and refreshes; onPause unregisters and reports it empty. Order events from the manager rerun
 * UpdateCheckOutAsyncTask and UpdateDishesAsyncTask, and the static step field drives the tutorial
 * through TutorialView callbacks.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.DishItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.PriceViewHolder;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Receives list item clicks, order change events from the DishManager and tutorial callbacks. The
 * shared lists it builds are read by the adapters, the spinner listener and the search task.
 */
public class BrowseDish extends Activity implements
        AdapterView.OnItemClickListener, DishManagerObserver, TutorialView.TutorialListener {
    static final String TAG = "BrowseDish";

    static final int REQUEST_BROWSE = 1;
    /**
     * Intent extra key; when true, onClickConfig shows a toast instead of the table and pax
     * dialog.
     */
    public static final String LOCK_CHANGE_TABLE = "LOCK_CHANGE_TABLE";
    /**
     * Values for the display field; they are compared with ==, persisted through
     * PrefManager.setBrowseDishView and restored after each full load.
     */
    interface Display {
        int GRID = 1;
        int LIST = 2;
        int SEARCH = 4;
    }

    // widgets
    int display;
    /**
     * Despite its name this is a ListView; adapterGrid lays several dishes into each row using the
     * column count from initGridView.
     */
    ListView gridView;
    ListView listView;

    /**
     * One adapter per view mode; list and grid get the same category data from the spinner, while
     * adapterSearch only gets search results.
     */
    DishItemAdapter adapterList;
    DishItemAdapter adapterGrid;
    DishItemAdapter adapterSearch;

    Spinner sCategory;
    EditText searchKeyword = null;
    boolean isBusyScroll = false;

    // data
    List<CategoryMaster> listCategoryMaster;
    /**
     * One entry per category group, filled by LoadingAsyncTask; the spinner's "all" and
     * per-category entries and the non-promo part of the search read it.
     */
    List<CategoryPriceDish> listCategoryPriceDish;
    DishManager manager;
    AlertDialog dlgCategory;
    /**
     * Position recorded when the spinner is touched, before a new selection is made.
     */
    int prevSelection;
    /**
     * The first loading() call skips addTutorial because the full load in onCreate adds the
     * tutorial from its onPostExecute.
     */
    private boolean mFirstLaunch = true;

    ImageView imageClearSearch = null;
    /**
     * Set by an Enter-type key so that the next printable key clears the old keyword before typing
     * continues.
     */
    boolean resetSearch = false;

    /**
     * Pause time in milliseconds, used by onResume to decide whether the login level should be
     * cleared; 0 means the activity has never paused.
     */
    long lastPauseTime = 0;
    /**
     * True while the password dialog from onResume is pending, so a resume in that state goes
     * straight to loading().
     */
    boolean showLoginDialog = false;

    /**
     * Held from LoadingAsyncTask.onPreExecute until its onPostExecute; a second load started
     * meanwhile marks itself cancelled, and SearchUpdate ignores requests while it is set.
     */
    private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);

    /**
     * Enabled dishes, fetched once and reused by every later load and search; the search uses it
     * when there is no CategoryMaster list.
     */
    List<Dish> lSearchDishes = null;

    final public static int STEP_ADD = 1;
    final static public int STEP_CHECKOUT = 2;
    /**
     * Static tutorial step (STEP_ADD or STEP_CHECKOUT), so it is shared by every instance and
     * survives the activity; onCreate can set it from the "step_key" extra.
     */
    public static int step;

    TextView searchNoResult;
    ProgressBar searchProgress;

    ListView listSearch;
    /**
     * Copy of the grouping-only preference taken in onCreate; when true, the search looks only
     * inside CategoryMaster lists.
     */
    boolean searchPromo;

    boolean lockChangeTable;


    /**
     * Clears the active-order flag that onResume sets, and pushes updateCount negative so that
     * search requests no longer start tasks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DishManager.getInstance() != null) {
            DishManager.getInstance().setActiveOrder(false);
        }
        updateCount.set(-100);
    }

    // number of pending search requests; negative once the activity is destroyed
    AtomicInteger updateCount = new AtomicInteger(0);
    private final int delayForUpdate = 1; // for search
    public boolean isViewInstruction = true;
    /**
     * Index of the visible list row that the tutorial points at and clicks, here the second child
     * of listView.
     */
    private int choose_item = 1;

    /**
     * Lets a hardware keyboard start a search: a printable key outside the search view switches to
     * it and forwards the key to the search field, so the first character is not lost.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else if (TextUtils.isGraphic(event.getDisplayLabel())) {
            if (display != Display.SEARCH) {
                display = Display.SEARCH;
                PrefManager.setBrowseDishView(BrowseDish.this, display);
                updateChangeButton();
                searchKeyword.onKeyDown(keyCode, event);
                return true;
            } else if (!searchKeyword.hasFocus()) {
                searchKeyword.requestFocus();
                searchKeyword.onKeyDown(keyCode, event);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme is applied after super.onCreate but before setContentView, so the
        // inflated layout uses it; setDarkMode then paints the header and main backgrounds black.
        DishManager.lockScreenOrientation(this);
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        manager = DishManager.getInstance();
        setContentView(R.layout.browse);
        setDarkMode();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        searchPromo = PrefManager.getShowCategoryGroupingOnly(this, "_order");

        if (manager != null) {
            // Param 1 requests the full data build; loads started elsewhere pass 0 and only
            // refresh. Without a manager nothing loads, and onResume then finishes the activity.
            TaskHelper.execute(this, new LoadingAsyncTask(), 1);
        }

        // The tutorial step is taken from the intent only for the CAFE_1 tutorial and only while
        // both instruction flags are on; otherwise the static step keeps its current value.
        if (PreferencesHelper.getReferrerTutorialId(this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()) {
            if (TutorialView.isViewInstruction && isViewInstruction) {
                step = getIntent().getIntExtra("step_key", 0);
            }
        }
        lockChangeTable = getIntent().getBooleanExtra(LOCK_CHANGE_TABLE, false);
    }

    private void setDarkMode(){
        if (PrefManager.getEnableDarkMode(this)){
            RelativeLayout layoutHeader = (RelativeLayout) findViewById(R.id.layoutHeader);
            RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.browse_relative_Main);
            layoutHeader.setBackgroundColor(getResources().getColor(R.color.black));
            layoutMain.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("BrowseDish");
        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * Called once, from LoadingAsyncTask.onPostExecute, after the data lists exist. The search
     * adapter starts with no data and category -1, and SearchAsyncTask fills it later.
     */
    void initSearch() {
        searchNoResult = (TextView) findViewById(R.id.textViewSearchResult);
        listSearch = (ListView) findViewById(R.id.listSearch);
        if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
            adapterSearch = new DishItemAdapter(this, null,
                    R.layout.show_dish_list, false, 1, false, 0,
                    "browsedish", null);
            adapterSearch.setCategory(-1);
        } else {
            adapterSearch = new DishItemAdapter(this, null,
                    R.layout.show_dish_list, false, 1, false, 0,
                    "browsedish", null);
            adapterSearch.setCategory(-1);
        }

        listSearch.setAdapter(adapterSearch);
        listSearch.setOnItemClickListener(this);

        searchProgress = (ProgressBar) findViewById(R.id.progressBarLoading);
        imageClearSearch = (ImageView) findViewById(R.id.imageButtonClear);
        // Clearing the text also fires the TextWatcher, which hides this button and starts a
        // search with an empty keyword.
        imageClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKeyword.setText("");
                resetSearch = false;
            }
        });

        searchKeyword = (EditText) findViewById(R.id.editTextSearch);
        // Each text change shows the clear button only for non-empty text and asks for a search 1
        // ms later; SearchUpdate merges rapid changes into one running task.
        searchKeyword.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (imageClearSearch != null) {
                    if (s.length() == 0) {
                        imageClearSearch.setVisibility(View.GONE);
                        resetSearch = false;
                    } else {
                        imageClearSearch.setVisibility(View.VISIBLE);
                    }
                }
                SearchUpdate(1);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // These key codes end a keyword: the key is consumed and resetSearch is set. The next
        // printable key-down then empties the field first, so the new keyword replaces the old one
        // instead of being appended.
        searchKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 121 || keyCode == 0x1c) {
                    resetSearch = true;
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (TextUtils.isGraphic(event.getDisplayLabel()) && resetSearch) {
                        resetSearch = false;
                        searchKeyword.setText("");
                    }
                }
                return false;
            }
        });
        // Because initSearch runs while LoadingAsyncTask still holds isLoadingBusy, the
        // SearchUpdate fired by this setText call is ignored and does not start a search here.
        searchKeyword.setText("");

        // Any change in scroll state hides the soft keyboard so it does not cover the results; the
        // window-token check avoids a call before the field is attached.
        listSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (searchKeyword != null && searchKeyword.getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchKeyword.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Writes the table button and pax text from the current order. When the table's toString is
     * empty the button shows "?" and the pax text is left as it was; without an order the button
     * shows the default label.
     */
    private void updateFooter() {
        Button bTable = (Button) findViewById(R.id.buttonTable);
        TextView textViewPax = (TextView) findViewById(R.id.textViewPax);

        Order order = manager.getCurOrder();
        if (order != null) {
            TableInfo t = order.getTable();
            if (TextUtils.isEmpty(t.toString())) {
                bTable.setText("?");
                bTable.setBackgroundResource(R.drawable.button_table);
            } else {
                String name = null;

                // Sources "s", "f" and "i" show a single letter instead of a table number. Any
                // other source shows the table number, with a "T:" prefix when a note exists.
                if (t.getSource().compareTo("s") == 0) {
                    name = "S";
                } else if (t.getSource().compareTo("f") == 0) {
                    name = "F";
                } else if (t.getSource().compareTo("i") == 0) {
                    name = "I";
                } else {
                    if (TextUtils.isEmpty(t.getTableNote())) {
                        name = order.getTable().getTableNo();
                    } else {
                        name = "T:"+order.getTable().getTableNo();
                    }
                }

                // With a note, the button shows two lines and the alternate background: note "VIP"
                // and table "12" give "VIP\nT:12".
                if (TextUtils.isEmpty(t.getTableNote())) {
                    bTable.setText(name);
                    bTable.setBackgroundResource(R.drawable.button_table);
                } else {
                    bTable.setText(t.getTableNote()+"\n"+name);
                    bTable.setBackgroundResource(R.drawable.button_table_v2);
                }

                // With no agent code this shows the pax count; with an agent code it shows agent
                // and pax when pax is above 0, otherwise the agent code alone.
                textViewPax.setText(TextUtils
                        .isEmpty(order.getAgentCode()) ? getString(
                        R.string.text_pax, Integer.toString(order.getNoPax())) :
                        (order.getNoPax() > 0 ? getString(
                                R.string.text_agent_pax,
                                order.getAgentCode(),
                                Integer.toString(order.getNoPax())) : order
                                .getAgentCode()));
            }
        } else {
            bTable.setText(R.string.button_pax_table);
        }
    }

    /**
     * The list view uses one column and width 0, while the grid passes its computed column count
     * and width to the same adapter class.
     */
    void initListView(List<CategoryPriceDish> lCategoryPriceDish) {
        listView = (ListView) findViewById(R.id.listView);

        adapterList = new DishItemAdapter(this, lCategoryPriceDish,
                R.layout.show_dish_list, false, 1, true, 0, "browsedish", null);

        listView.setAdapter(adapterList);
        listView.setOnItemClickListener(this);
    }

    @SuppressWarnings("deprecation")
    public int getScreenWidth() {
        android.view.Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width;
        // Display.getSize exists from API 13, so older devices fall back to the deprecated
        // getWidth.
        if (Build.VERSION.SDK_INT > 12) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // deprecated
        }

        return width;
    }

    void initGridView(List<CategoryPriceDish> lCategoryPriceDish) {
        gridView = (ListView) findViewById(R.id.gridMainView);

        // Integer division sets how many content-width cells fit across the screen, and each cell
        // then gets an equal share: 1080 px with a 320 px dimension gives 3 columns of 360 px.
        int numColumns = getScreenWidth()
                / getResources().getDimensionPixelOffset(R.dimen.layoutContent_width);

        int layoutWidth = getScreenWidth() / numColumns;
        adapterGrid = new DishItemAdapter(BrowseDish.this, lCategoryPriceDish, R.layout.show_dish_list_grid, false,
                numColumns, false, layoutWidth, "browsedish", null);

        gridView.setAdapter(adapterGrid);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Builds the dish data and spinner labels off the main thread and wires the views in
     * onPostExecute. Param 1 does the full build; any other value skips doInBackground's work and
     * only re-registers the observer and refreshes the visible adapter.
     */
    class LoadingAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {
        Dialog dialog = null;
        List<String> listCategoryName = new ArrayList<String>();
        Boolean cancel;
        boolean reload = false;

        protected void onPreExecute() {
            // getAndSet both tests and claims the flag in one step, so only the first of two
            // overlapping loads shows the progress dialog; the second is marked cancel and skips
            // observer registration.
            if (isLoadingBusy.getAndSet(true)) {
                cancel = true;
            } else {
                cancel = false;
                dialog = ProgressDialog.show(BrowseDish.this, null,
                        BrowseDish.this.getText(R.string.dialog_loading), false, false);
            }
            super.onPreExecute();
        }

        @Override
        protected List<CategoryPriceDish> doInBackground(Integer... params) {
            // Loads started from loading() and updateChangeButton pass 0 and stop here, so reload
            // stays false and onPostExecute skips the view setup.
            if (params[0] != 1) {
                return null;
            }
            if (manager != null) {
                reload = true;
                // The enabled dish list is cached across loads; it is fetched here only if no
                // earlier load or search has filled it.
                if (lSearchDishes == null) {
                    lSearchDishes = manager.listEnableDish();
                }
                List<CategoryGroup> listCategory = manager.listCategory();
                listCategoryPriceDish = new ArrayList<CategoryPriceDish>();

                // Each CategoryMaster gets a fresh empty list as its tag, which collects the
                // CategoryPriceDish entries that belong to it; the spinner and the search read
                // these tags later.
                listCategoryMaster = manager
                        .getCategoryMasterEnable(2);
                int count0 = 0;
                if (listCategoryMaster.size() > 0) {
                    for (CategoryMaster categoryMaster : listCategoryMaster) {
                        categoryMaster.setTag(new ArrayList<CategoryPriceDish>());
                    }
                }
                int i = 0;
                boolean hasPromo = false;
                for (CategoryGroup categoryGroup : listCategory) {
                    CategoryPriceDish cpd = new CategoryPriceDish(manager, categoryGroup, null, false, null);
                    // Per-category labels such as "Drinks (12)" are appended in order only when
                    // the grouping-only preference is off; master labels are later inserted ahead
                    // of them.
                    if (!PrefManager.getShowCategoryGroupingOnly(BrowseDish.this, "_order")) {
                        listCategoryName.add(getContext().getString(R.string.order_category_name,
                                categoryGroup.getCategory().getDisplayName(false),
                                Integer.toString(cpd.getDishCount())));
                    }
                    count0 += cpd.getDishCount();

                    listCategoryPriceDish.add(cpd);

                    // For each master, the first non-empty rule decides membership: a category
                    // list wins over a price list, which wins over an item list. Price and item
                    // entries are kept only when they yield at least one price, and any kept entry
                    // sets hasPromo.
                    if (listCategoryMaster.size() > 0) {
                        long categoryId = cpd.getCategory().getId();
                        for (int i1 = 0; i1 < listCategoryMaster.size(); i1++) {
                            CategoryMaster cm = listCategoryMaster.get(i1);
                            if (cm.getlCategory() != null && !cm.getlCategory().isEmpty()) {
                                boolean exist = false;
                                for (Category category : cm.getlCategory()) {
                                    if (categoryId == category.getId()) {
                                        exist = true;
                                        break;
                                    }
                                }
                                if (exist) {
                                    CategoryPriceDish cpdLocal = new CategoryPriceDish(cpd, cm);
                                    ((List<CategoryPriceDish>) listCategoryMaster.get(i1).getTag()).add(cpdLocal);
                                    hasPromo = true;
                                }
                            } else if (cm.getlPrice() != null && !cm.getlPrice().isEmpty()) {
                                CategoryPriceDish cpdLocal = new CategoryPriceDish(manager, categoryGroup, cm, false, cm.getlPrice());
                                if (cpdLocal.getPrices() != null && !cpdLocal.getPrices().isEmpty()) {
                                    ((List<CategoryPriceDish>) listCategoryMaster.get(i1).getTag()).add(cpdLocal);
                                    hasPromo = true;
                                }
                            } else if (cm.getlItem() != null && !cm.getlItem().isEmpty()) {
                                CategoryPriceDish cpdLocal = new CategoryPriceDish(manager, categoryGroup, cm, cm.getlItem());
                                if (cpdLocal.getPrices() != null && !cpdLocal.getPrices().isEmpty()) {
                                    ((List<CategoryPriceDish>) listCategoryMaster.get(i1).getTag()).add(cpdLocal);
                                    hasPromo = true;
                                }
                            }
                        }
                    }
                }

                // Master labels are inserted at index i from 0, so they come before the category
                // labels appended earlier. A master whose lists hold 3 and 5 dishes is labelled
                // "Name (8)".
                int count = 0;
                for (CategoryMaster categoryMaster : listCategoryMaster) {
                    count = 0;
                    for (CategoryPriceDish cpd : ((List<CategoryPriceDish>) categoryMaster
                            .getTag())) {
                        count += cpd.getDishCount();
                    }
                    listCategoryName.add(i, categoryMaster.getName(false) +
                            " (" + count + ")");
                    i++;
                }

                // The "all" entry, with the total dish count count0, goes right after the masters.
                // It is left out only when some master got entries and the grouping-only
                // preference is on, so the spinner then lists masters only.
                if (!hasPromo || (!PrefManager.getShowCategoryGroupingOnly(BrowseDish.this, "_order")))
                    listCategoryName.add(i, getString(
                        R.string.order_category_all, Integer.toString(count0)));

                // The first spinner entry is the first master when masters exist, so its list is
                // the initial data; otherwise all categories are shown.
                if (listCategoryMaster != null && listCategoryMaster.size() > 0) {
                    return (List<CategoryPriceDish>) listCategoryMaster.get(0).getTag(); // default for
                    // category
                } else {
                    return listCategoryPriceDish; // default for category
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CategoryPriceDish> lCategoryPriceDish) {
            // Only a full load creates the adapters and the spinner; the steps below then restore
            // the saved view mode, which needs the views initialised just above.
            if (lCategoryPriceDish != null) {
                initGridView(lCategoryPriceDish);
                initListView(lCategoryPriceDish);
                initSearch();

                display = PrefManager.getBrowseDishView(BrowseDish.this);

                initCategory(listCategoryName);
                updateChangeButton();
                addTutorial();
            }

            // Registering the observer and forcing TOTAL_DISH_COUNT refreshes the checkout button
            // and footer for the loaded order, unless the screen finished while it loaded.
            if (!cancel && !isFinishing()) {
                manager.registerCallBack(BrowseDish.this);
                orderUpdate(DishManagerObserver.Update.TOTAL_DISH_COUNT, null);

                if (display == Display.LIST) {
                    adapterList.notifyDataSetChanged();
                } else if (display == Display.GRID) {
                    adapterGrid.notifyDataSetChanged();
                } else if (display == Display.SEARCH) {
                    adapterSearch.notifyDataSetChanged();
                }
            }
            // The flag is released before the dialog closes and after the observer is registered,
            // so searches can run again from here on.
            isLoadingBusy.set(false);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // reload is set only by a full load. After it, the table and pax dialog opens when the
            // order has no table number or when the AskTable preference is on, on a screen that
            // is not finishing.
            if (reload && !isFinishing()) {
                if (TextUtils.isEmpty(manager.getCurOrder().getTable().getTableNo())) {
                    onClickConfig(null);
                } else {
                    if (PrefManager.getAskTable(BrowseDish.this)) {
                        onClickConfig(null);
                    }
                }
            }
            super.onPostExecute(lCategoryPriceDish);
        }
    }

    /**
     * Spinner positions follow the label order from LoadingAsyncTask: masters first, then "all",
     * then one entry per category.
     */
    private void initCategory(List<String> listCategoryName) {
        sCategory = (Spinner) findViewById(R.id.spinnerCategory);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
                PrefManager.getEnableDarkMode(this) ?
                        R.layout.spinner_layout_darkmode : R.layout.spinner_layout, listCategoryName);
        categoryAdapter
                .setDropDownViewResource(PrefManager.getEnableDarkMode(this) ?
                        R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        sCategory.setAdapter(categoryAdapter);
        sCategory
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View arg1,
                                               int position, long arg3) {

                        List<CategoryPriceDish> l;
                        int category = -1;
                        // With 2 masters, positions 0 and 1 select master lists, position 2
                        // ("all") gives category -1, and position 3 gives category 0 over the full
                        // category list.
                        if (position < listCategoryMaster.size()) {
                            l = (List<CategoryPriceDish>) listCategoryMaster.get(position)
                                    .getTag();
                        } else {
                            // the entry after the masters is "all", followed by one entry per category
                            category = position - listCategoryMaster.size() - 1;
                            l = listCategoryPriceDish;
                        }

                        // The list and grid adapters get the same data and category index; the
                        // search adapter is left unchanged.
                        adapterList.update(l);
                        adapterList.setCategory(category);
                        adapterList.notifyDataSetInvalidated();

                        adapterGrid.update(l);
                        adapterGrid.setCategory(category);
                        adapterGrid.notifyDataSetInvalidated();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

        // Returns false so the touch still reaches the spinner and opens it.
        sCategory.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                prevSelection = sCategory.getSelectedItemPosition();
                Log.i(TAG, "[onTouch] - prevSelection: " + prevSelection);
                return false;
            }
        });
    }

    /**
     * Syncs the three mode buttons, the visible list and the search or category header with
     * display. The disabled button marks the active mode.
     */
    private void updateChangeButton() {
        ImageButton bList = (ImageButton) this.findViewById(R.id.buttonList);
        ImageButton bGrid = (ImageButton) this.findViewById(R.id.buttonGrid);
        ImageButton bSearch = (ImageButton) this.findViewById(R.id.buttonSearch);
        View lSearch = this.findViewById(R.id.layoutSearch);
        View lCategory = this.findViewById(R.id.layoutCategory);

        searchNoResult.setVisibility(View.GONE);

        // Search view focuses the field and asks for the soft keyboard, then runs LoadingAsyncTask
        // with 0, which re-registers the observer and refreshes the search adapter without
        // rebuilding data.
        if (display == Display.SEARCH) {
            bGrid.setEnabled(true);
            bList.setEnabled(true);
            bSearch.setEnabled(false);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            lCategory.setVisibility(View.GONE);
            listSearch.setVisibility(View.VISIBLE);
            lSearch.setVisibility(View.VISIBLE);
            searchKeyword.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(searchKeyword, InputMethodManager.SHOW_IMPLICIT);
            TaskHelper.execute(this, new LoadingAsyncTask(), 0);
        } else {
            lSearch.setVisibility(View.GONE);
            lCategory.setVisibility(View.VISIBLE);
            // Leaving search hides the keyboard; the token check skips this before the spinner is
            // attached to a window.
            if (sCategory != null && sCategory.getApplicationWindowToken() != null) {
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(sCategory.getApplicationWindowToken(), 0);
            }
        }

        // Search mode matches neither branch below, so the settings made above for it are kept.
        if (display == Display.LIST) {
            bGrid.setEnabled(true);
            bList.setEnabled(false);
            bSearch.setEnabled(true);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listSearch.setVisibility(View.GONE);
            adapterList.notifyDataSetChanged();
        } else if (display == Display.GRID) {
            bGrid.setEnabled(false);
            bList.setEnabled(true);
            bSearch.setEnabled(true);
            gridView.setVisibility(View.VISIBLE);
            adapterGrid.notifyDataSetChanged();
            listSearch.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving with unsaved new dishes asks first. Every path reports the table as EMPTY, and the
     * activity finishes either directly or from the save callback.
     */
    public void onClickExit(View view) {
        if (manager != null) {
            final Order order = manager.getCurOrder();

            if (order.getNewDishCount(true) > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_title_checkout_exit_confirmation))
                        .setMessage(getString(R.string.msg_checkout_exit_confirmation))
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_save,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        // save returns true only when it started a checkout task.
                                        // That task finishes the activity itself, so finish() is
                                        // called here only when nothing was saved.
                                        boolean ret = BrowseDish.this.save(order);
                                        if (ret) {
                                            manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                                        } else {
                                            manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                                            finish();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.button_ignore,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
                                        finish();
                                    }
                                }).show();
                return;
            } else {
                // No new dishes: the table is released at once and finish() below closes the
                // screen.
                manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.EMPTY);
            }
        }
        finish();
    }

    /**
     * Back goes through the same unsaved-dish check as the exit button.
     */
    @Override
    public void onBackPressed() {
        onClickExit(null);
    }

    /**
     * Runs the resume checks in order: a usable manager, permission to take orders, customer
     * display, observer registration, auto clear of the login level, then the password dialog or
     * loading().
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manager == null || manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Users without order permission are sent back with a toast before any table is marked
        // occupied.
        if (!manager.isUserTakingOrder()) {
            AlertUtils.showToast(this, R.string.error_no_permission_take_order);
            finish();
            return;
        }

        DishManager.eventActivity(getLocalClassName());

        // The current order is sent only when resumeCustomerDisplay returns true.
        if (manager.resumeCustomerDisplay(this)) {
            manager.sendCustomerDisplay(manager.getCurOrder(), null);
        }
        manager.setActiveOrder(true);
        manager.registerCallBack(BrowseDish.this);

        // The login level is reset only when the preference is on, the screen was turned off after
        // the last pause, and more than 3000 ms passed: paused at t, screen off at t+1 s, resumed
        // at t+5 s gives 5000 > 3000, so the level becomes NONE.
        if (lastPauseTime != 0 && PrefManager.getAutoClearPassword(this)) {
            if (UserLogin.screenOffTimeStamp > lastPauseTime) {
                if (System.currentTimeMillis() - lastPauseTime > 3000) {
                    manager.userLogin.setLoginLevel(null, UserLogin.Level.NONE);
                }
            }
        }

        // A true result from createPasswordDialog means its listener now decides: success loads
        // and failure finishes. A false result loads at once.
        if (manager.getUI() == null || showLoginDialog) {
            loading();
        } else if (
                manager.getUI().createPasswordDialog(getActivity(), true,
                UserLogin.Level.NORMAL, new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        showLoginDialog = false;
                        loading();
                    }

                    @Override
                    public void notifyFailure() {
                        showLoginDialog = false;
                        finish();
                    }
                })) {
            showLoginDialog = true;
        } else {
            loading();
        }

    }

    /**
     * Marks the order's table OCCUPIED and starts a refresh load with 0. onPause reports EMPTY, so
     * each resume and pause pair brackets the table usage.
     */
    void loading() {
        if (manager != null && manager.getNoti() != null) {
            manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.OCCUPIED);
            // Show tutorial
            if (!mFirstLaunch) {
                addTutorial();
            }
            TaskHelper.execute(this, new LoadingAsyncTask(), 0);
            mFirstLaunch = false;
        }
    }

    @Override
    protected void onPause() {
        // Read by onResume to measure how long the activity was away and whether the screen went
        // off meanwhile.
        lastPauseTime = System.currentTimeMillis();
        if (manager != null && !manager.isDestory()) {
            manager.unRegisterCallBack(BrowseDish.this);
            // Undoes what onResume and loading() set: no observer events while paused, and the
            // table reported as EMPTY.
            manager.getNoti().notifyTableUsage(manager.getCurOrder(), TableStatus.STATUS.EMPTY);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * A null name is stored as an empty string, under a key that ends with the order id, so each
     * order keeps its own entry; commit writes synchronously and returns its success.
     */
    public boolean setSelectedCategoryName(Context context, int currentOrderId,
                                           String name) {
        name = name == null ? "" : name;
        SharedPreferences pref = null;
        int mode = Context.MODE_PRIVATE | 4;
        pref = getSharedPreferences("com.peldetia.android_preferences", mode);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("pref_category_name_" + Integer.toString(currentOrderId), name);
        return edit.commit();
    }

    /**
     * Joins the ids with commas in list order, so [3, 7, 12] is stored as "3,7,12", and a null or
     * empty list as "". The key ends with the order id.
     */
    public boolean setSelectedCategory(Context context, int currentOrderId,
                                       List<Long> lCategory) {
        StringBuilder sb = new StringBuilder();
        if (lCategory != null && !lCategory.isEmpty()) {
            for (int i = 0; i < lCategory.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(Long.toString(lCategory
                        .get(i)));
            }
        }
        SharedPreferences pref = null;
        int mode = Context.MODE_PRIVATE | 4;
        pref = getSharedPreferences("com.peldetia.android_preferences", mode);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("pref_category_list_" + Integer.toString(currentOrderId), sb.toString());
        return edit.commit();

    }

    /**
     * Also called with null from LoadingAsyncTask after a full load. With the lock extra set, the
     * user is only told to save before changing the table.
     */
    public void onClickConfig(View view) {
        Button bTable = (Button) findViewById(R.id.buttonTable);
        TextView textViewPax = (TextView) findViewById(R.id.textViewPax);

        if (lockChangeTable) {
            showToast(getString(R.string.msg_save_order_before_transfer_table));
        } else {
            // The table button and pax text view are passed to the dialog; a null result means no
            // dialog is shown.
            Dialog dlgPaxTable = manager.getUI().createTablePaxDialog(manager.getCurOrder(),
                    bTable, textViewPax, null, null, true);
            if (dlgPaxTable != null) {
                dlgPaxTable.show();
            }
        }
    }

    /**
     * Returns true only when the order has new dishes and a checkout task was started; on success
     * or failure that task shows a toast and finishes the activity.
     */
    public boolean save(Order curOrder) {

        if (curOrder != null && curOrder.hasNewDish()) {
            // Hold and fire status is reset before the order is handed to the checkout task.
            curOrder.resetHoldFireStatus(manager);
            AsyncTaskCheckOut syactivity = new AsyncTaskCheckOut(this, manager, curOrder, false,
                    0, new OnCompleteListener() {
                @Override
                public void notifySuccess() {
                    showToast(getString(R.string.msg_order_has_been_saved));
                    finish();
                }

                @Override
                public void notifyFailure() {
                    showToast(getString(R.string.msg_error_failed_save_orders));
                    finish();
                }
            });
            TaskHelper.execute(this, syactivity, 0);
            return true;
        }
        return false;
    }

    void showToast(String message) {
        Toast.makeText(BrowseDish.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * DishManager.lastClick returning true drops the click. Otherwise empty entries are removed
     * and the next time is set before CheckOut opens, and this screen finishes even when there is
     * no current order.
     */
    public void onClickCheckOut(View view) {
        if (DishManager.lastClick(this))
            return;
        if (manager.getCurOrder() != null) {
            manager.getCurOrder().removeEmptyOrder();
            manager.getCurOrder().createTimeNext();
            startActivity(new Intent(this, CheckOut.class));
        }
        finish();
    }

    /**
     * An id that matches none of the three buttons keeps the current mode but still persists and
     * refreshes it.
     */
    public void onClickChangeView(View view) {
        switch (view.getId()) {
            case R.id.buttonGrid:
                display = Display.GRID;
                break;
            case R.id.buttonList:
                display = Display.LIST;
                break;
            case R.id.buttonSearch:
                display = Display.SEARCH;
                break;
        }

        PrefManager.setBrowseDishView(BrowseDish.this, display);

        updateChangeButton();
    }

    /**
     * Runs one keyword search: waits params[0] ms, reads the field, matches dishes, and in
     * onPostExecute fills adapterSearch or shows the no-result text.
     */
    class SearchAsyncTask extends
            AsyncTask<Integer, Integer, List<CategoryPriceDish>> {
        @Override
        protected void onPreExecute() {
            searchNoResult.setVisibility(View.GONE);
            if (display == Display.SEARCH) {
                searchProgress.setVisibility(View.VISIBLE);
            }
            super.onPreExecute();
        }

        /**
         * With a master list, matches dish names inside each enabled master's tag lists and labels
         * each hit group "[Master] Category", then searches the plain categories. Without one,
         * matches lSearchDishes directly.
         */
        public List<CategoryPriceDish> searchKeyword(String keyword) {

            List<CategoryPriceDish> lResults = new ArrayList<CategoryPriceDish>();
            String lk = keyword.toLowerCase();
            List<PriceDish> lPriceDish = null;
            int count = 0;

            if (listCategoryMaster != null) {
                for (CategoryMaster cm : listCategoryMaster) {
                    // Masters that fail checkCategoryMasterEnable with 1 are skipped, as are
                    // masters with no list tag.
                    if (!CategoryMaster.checkCategoryMasterEnable(cm, 1)) {
                        continue;
                    }

                    if (cm.getTag() == null || !(cm.getTag() instanceof List)) {
                        continue;
                    }

                    for (CategoryPriceDish cpdLocal : ((List<CategoryPriceDish>) cm
                            .getTag())) {
                        lPriceDish = new ArrayList<PriceDish>();
                        for (PriceDish pd : cpdLocal.lPrice) {
                            if (pd.getDish().matchName(lk)) {
                                lPriceDish.add(pd);
                                count++;
                            }
                        }
                        // Only categories with at least one match produce a result group, so the
                        // results never hold an empty section.
                        if (!lPriceDish.isEmpty()) {
                            Category category = new Category();
                            category.setDiplayName("[" + cm.getName(false) + "] "
                                    + cpdLocal.getCategory().getDisplayName(false));
                            lResults.add(new CategoryPriceDish(manager, category, lPriceDish));
                        }
                        // The limit is checked after each whole category, so the results can pass
                        // 200: 195 matches and then a category with 10 more returns 205.
                        if (count > 200) {
                            return lResults; // No more search
                        }
                    }
                }

                // Only search in menu if not empty category >>
                // listCategoryPriceDish
                if (listCategoryPriceDish != null
                        && listCategoryPriceDish.size() > 0 && !searchPromo) {
                    // Reached only when searchPromo is false. Plain category results keep their
                    // own category object and display name, with no master prefix.
                    for (CategoryPriceDish cpdLocal : listCategoryPriceDish) {
                        lPriceDish = new ArrayList<PriceDish>();
                        for (PriceDish pd : cpdLocal.lPrice) {
                            if (pd.getDish().matchName(lk)) {
                                lPriceDish.add(pd);
                                count++;
                            }
                        }
                        if (!lPriceDish.isEmpty()) {
                            Category category = cpdLocal.getCategory();
                            lResults.add(new CategoryPriceDish(manager,
                                    category, lPriceDish));
                        }
                        if (count > 200) {
                            return lResults; // No more search
                        }
                    }
                }
            } else { // not categorize
                // An empty keyword shows every enabled dish, and a keyword keeps the dishes whose
                // match accepts it. Either way all hits go into one unlabelled group.
                List<Dish> ld = null;
                if (TextUtils.isEmpty(lk)) {
                    ld = lSearchDishes;
                } else {
                    ld = new ArrayList<Dish>();
                    for (Dish d : lSearchDishes) {
                        if (d.match(manager, lk)) {
                            ld.add(d);
                        }
                    }
                }
                if (ld != null && ld.size() != 0) {
                    lResults.add(new CategoryPriceDish(manager, ld));
                } else {
                    // Null here makes onPostExecute show the no-result text. The master path above
                    // returns lResults even when it is empty.
                    return null;
                }
            }

            return lResults;
        }

        @Override
        protected List<CategoryPriceDish> doInBackground(Integer... params) {
            List<CategoryPriceDish> lRet = null;
            try {
                // SearchUpdate passes 1, so each search waits 1 ms before reading the keyword; 0
                // skips the sleep.
                if (params[0] != 0) {
                    Thread.sleep(params[0]);
                }
                // A negative counter means the activity was destroyed, so nothing is searched and
                // null is returned.
                if (updateCount.get() >= 0) {
                    // Resetting before the keyword is read lets keystrokes that arrive during the
                    // search raise the counter again, which onPostExecute turns into a follow-up
                    // search.
                    updateCount.set(0);

                    String strKeyword = null;
                    if (searchKeyword != null) {
                        strKeyword = searchKeyword.getText().toString()
                                .trim().toLowerCase();
                    }

                    // Search method
                    if (lSearchDishes == null) {
                        // The enabled dish list is fetched here only if no load has filled it yet.
                        lSearchDishes = manager.listEnableDish();
                    }

                    if (lSearchDishes == null || lSearchDishes.isEmpty()) {
                        DishManager.eventError(TAG, "search listStock is empty");
                        // With no enabled dishes the counter is raised, so onPostExecute schedules
                        // another attempt.
                        updateCount.getAndIncrement();
                    } else {
                        lRet = searchKeyword(strKeyword);
                    }
                }

                return lRet;
            } catch (Exception e) {
                // Any failure is logged and returns null, which shows the no-result text.
                DishManager.eventError(TAG, "SearchAsyncTask has encountered " + e.getClass().toString() + ": " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CategoryPriceDish> lCategoryPriceDish) {
            searchProgress.setVisibility(View.GONE);

            // Null clears the adapter and shows the no-result message; a list, even an empty one,
            // replaces the results and hides the message.
            if (lCategoryPriceDish != null) {
                searchNoResult.setVisibility(View.GONE);
                adapterSearch.update(lCategoryPriceDish);
                adapterSearch.notifyDataSetInvalidated();
            } else {
                searchNoResult.setVisibility(View.VISIBLE);
                adapterSearch.update(null);
                adapterSearch.notifyDataSetInvalidated();
            }

            // search again if more input arrived in the meantime
            if (updateCount.get() > 0) {
                TaskHelper.execute(BrowseDish.this,
                        new SearchAsyncTask(), 1);
            }

            super.onPostExecute(lCategoryPriceDish);
        }
    }

    /**
     * Has no background work; it only moves the adapter refresh for a DISHES event onto the main
     * thread through onPostExecute.
     */
    class UpdateDishesAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer nDish) {

            if (display == Display.LIST) {
                adapterList.notifyDataSetChanged();
            } else if (display == Display.GRID) {
                adapterGrid.notifyDataSetChanged();
            } else if (display == Display.SEARCH) {
                adapterSearch.notifyDataSetChanged();
            }
            super.onPostExecute(nDish);
        }
    }

    /**
     * Counts the dishes in the background and then updates the checkout button, customer display,
     * footer and the visible adapter on the main thread.
     */
    class UpdateCheckOutAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Order curOrder = manager.getCurOrder();
            if (curOrder != null) {
                // Clears the order's remote change flag before counting.
                curOrder.setRemoteChange(false);

                // Quick checkout shows the total dish count, otherwise only new dishes; with no
                // order the count is 0.
                if (manager.isQuickCheckOut()) {
                    return curOrder.getTotalDishCount();
                } else {
                    return curOrder.getNewDishCount(true);
                }
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer nDish) {
            Button bCheckOut = (Button) findViewById(R.id.buttonCheckOut);
            bCheckOut.setText(nDish.toString());
            // The button shakes only when there is something to check out.
            if (nDish > 0)
                bCheckOut.startAnimation(AnimationUtils.loadAnimation(
                        BrowseDish.this, R.anim.shake));

            manager.sendCustomerDisplay(manager.getCurOrder(), null);

            updateFooter();

            if (display == Display.LIST) {
                adapterList.notifyDataSetChanged();
            } else if (display == Display.GRID) {
                adapterGrid.notifyDataSetChanged();
            } else if (display == Display.SEARCH) {
                adapterSearch.notifyDataSetChanged();
            }
            super.onPostExecute(nDish);
        }
    }

    /**
     * Comparing a Long with a long unboxes it, so values are compared by number, not by object
     * identity.
     */
    boolean isChecked(List<Long> current, long check) {
        if (current != null) {
            for (Long l : current) {
                if (l == check) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tap handler for dish rows and views whose tag is a Dish or a PriceViewHolder; other tags do
     * nothing.
     */
    public void onClickDish(View view) {
        Object obj = view.getTag();
        if (obj instanceof Dish) {
            manager.getUI().showDish((Dish) obj);
        } else if (obj instanceof PriceViewHolder) {

            // The holder's default order supplies the dish id; the dish is looked up only to check
            // its stock alert and mandatory options.
            PriceViewHolder pvh = (PriceViewHolder) obj;
            Dish dish = null;
            if (pvh.getDefaultOrder() != null) {
                dish = manager.getDish(pvh.getDefaultOrder().getDishId());
            }

            // With quick add on, the tapped price is added straight to the order and no detail
            // view opens.
            if (PrefManager.getQuickAdd(this)) {
                manager.getUI().onClickAddDish(pvh, true);
            } else {
                // Stock alerts and mandatory options open the dish view with the holder's price
                // index and master name, and the other case opens the same view with the same
                // arguments.
                if (dish != null
                        && (dish.isStockAlert() || (dish.getOptions() != null && dish
                                .getOptions().mustPromoptOptions()))) {
                    // show stock alert or mandatory order options...
                    manager.getUI().showDish(pvh.getDefaultOrder().getDishId(),
                            pvh.getPriceIndex(), pvh.getCategoryMasterName());
                } else {
                    manager.getUI().showDish(pvh.getDefaultOrder().getDishId(),
                            pvh.getPriceIndex(), pvh.getCategoryMasterName());
                }
            }
        }
    }

    /**
     * List, grid and search rows all go through onClickDish with the row view, whose tag carries
     * the dish or price holder.
     */
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        onClickDish(v);
    }

    /**
     * Total count and payment events refresh the checkout button and footer, DISHES refreshes only
     * the visible list, and any other event does both.
     */
    @Override
    public void orderUpdate(Update event, Object arg) {
        if (event == Update.TOTAL_DISH_COUNT
                || event == Update.PAYMENT) {
            TaskHelper.execute(getActivity(), new UpdateCheckOutAsyncTask(), 0);
        } else if (event == Update.DISHES) {
            TaskHelper.execute(getActivity(), new UpdateDishesAsyncTask(), 0);
        } else {
            TaskHelper.execute(getActivity(), new UpdateCheckOutAsyncTask(), 0);
            TaskHelper.execute(getActivity(), new UpdateDishesAsyncTask(), 0);
        }
    }

    /**
     * The application context, used by LoadingAsyncTask for string formatting off the main thread.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * delay becomes the first task's sleep in milliseconds.
     */
    public void SearchUpdate(int delay) {
        // start a search only when none is pending; later requests are picked up when it finishes
        if (isLoadingBusy.get()) {
        } else if (updateCount.getAndAdd(1) == 0) {
            // getAndAdd returns the old count, so only a request that finds 0 starts a task. Later
            // ones raise the count for onPostExecute to act on, and the -100 set in onDestroy
            // keeps the result from being 0 for the next hundred requests.
            TaskHelper.execute(this, new SearchAsyncTask(), delay);
        } else {
            DishManager.eventInfo(TAG, "Search count:" + updateCount.get());
        }
    }

    /**
     * Puts the shared tutorial step back to adding a dish for the next time this screen opens.
     */
    public static void resetTut() {
        step = STEP_ADD;
    }

    /**
     * Tutorial advance: at STEP_ADD it clicks the chosen row for the user, and at STEP_CHECKOUT it
     * presses checkout, which finishes this screen.
     */
    @Override
    public void next() {
        // In CAFE_1 the add click leaves step unchanged; BAR and the default tutorial move on to
        // the checkout hint and STEP_CHECKOUT.
        if (PreferencesHelper.getReferrerTutorialId(this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()) {
            if (step == STEP_ADD) {
                onClickDish(listView.getChildAt(choose_item));
            } else {
                View target = findViewById(R.id.buttonCheckOut);
                onClickCheckOut(target);
            }
        } else if (PreferencesHelper.getReferrerTutorialId(this) == ConstantSampleMenu.TutorialId.BAR.getValue()) {
            if (step == STEP_ADD) {
                onClickDish(listView.getChildAt(choose_item));
                showTutorialCheckout(false);
                step = STEP_CHECKOUT;
            } else {
                View target = findViewById(R.id.buttonCheckOut);
                onClickCheckOut(target);
            }
        } else {
            if (step == STEP_ADD) {
                // The default tutorial needs the row's PriceViewHolder; when the row has none,
                // nothing is clicked and the step stays at STEP_ADD.
                View target = listView.getChildAt(choose_item);
                PriceViewHolder holder = (PriceViewHolder) target.getTag();
                if (holder != null) {
                    List<Usage> usages = holder.getDefaultOrder().getUsages(true);
                    if (usages != null && !usages.isEmpty()) {
                        // The first usage type is set to 0 before the tutorial dish is added, and
                        // the row keeps its holder as tag, so the click below adds the dish.
                        usages.get(0).setType(Usage.TYPE_INVENTORY);
                        target.setTag(holder);
                    }

                    onClickDish(target);
                    // Then update tutorial
                    showTutorialCheckout(false);
                    step = STEP_CHECKOUT;
                }
            } else {
                View target = findViewById(R.id.buttonCheckOut);
                onClickCheckOut(target);
            }
        }
    }

    /**
     * When the tutorial view fails, it is scheduled again with the same delayed check.
     */
    @Override
    public void viewFail() {
        addTutorial();
    }

    /**
     * Places the checkout hint over the checkout button's visible screen rectangle. Only the call
     * from CheckTask passes true to set this activity as listener; the call from next() keeps the
     * listener already set.
     */
    private void showTutorialCheckout(boolean containListener) {
        TutorialView.getInstance().addView(this);
        Rect rectView = new Rect();
        View checkout = findViewById(R.id.buttonCheckOut);
        checkout.getGlobalVisibleRect(rectView);
        if (containListener) {
            TutorialView.getInstance().setListener(this);
        }
        int layout = R.layout.tutorial_checkout_button;

        // CAFE_1 uses its own checkout hint layout; every other tutorial uses the default one.
        if (PreferencesHelper.getReferrerTutorialId(this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()) {
            layout = R.layout.tutorial_checkout_button_1;
        }

        TutorialView.getInstance().setLocation(rectView, layout,
                R.string.tutorial_checkout);
    }

    /**
     * The 100 ms delay gives the list time to lay out rows; CheckTask does nothing if it still has
     * none and the step is not STEP_CHECKOUT.
     */
    private void addTutorial() {
        if (TutorialView.isViewInstruction && isViewInstruction) {
            new Handler().postDelayed(new CheckTask(), 100);
        }
    }

    /**
     * Chooses which hint to show: the checkout hint when step is STEP_CHECKOUT, otherwise an arrow
     * at the plus button of the chosen row.
     */
    class CheckTask implements Runnable {
        @Override
        public void run() {
            if (step == STEP_CHECKOUT) {
                showTutorialCheckout(true);
                // Clearing the flag stops addTutorial from scheduling more hints on this instance.
                isViewInstruction = false;
            } else if (listView != null && listView.getChildCount() > 0) {
                int layout = 0;
                if (PreferencesHelper.getReferrerTutorialId(BrowseDish.this) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()) {
                    layout = R.drawable.arrow3;
                }

                // Any other step becomes STEP_ADD once rows exist, so the add hint and next()
                // agree.
                step = STEP_ADD;
                View target = listView.getChildAt(choose_item);
                if (target != null) {
                    Rect rectView = new Rect();
                    View btn = target.findViewById(R.id.buttonPlus);
                    // If the row has no plus button the rectangle stays empty; the arrow drawable
                    // is set only for CAFE_1 and is 0 otherwise.
                    if (btn != null) {
                        btn.getGlobalVisibleRect(rectView);
                    }
                    TutorialView.getInstance().addTutorialView(BrowseDish.this, BrowseDish.this,
                            rectView, R.layout.tutorial_item_add_dish,
                            R.string.tutorial_item, layout);
                }
            }
        }
    }

    /**
     * Gives the observer interface and the async tasks this activity as their Activity.
     */
    @Override
    public Activity getActivity() {
        return BrowseDish.this;
    }
}
