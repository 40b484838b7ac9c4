/*
 * Shows the stock list with per-item in, out and balance figures, and lets the user filter it,
 * search it, create and edit stock items, record transactions and stock takes for many items at
 * once, and print a stock report. Every load goes through refresh, which runs LoadingAsyncTask off
 * the UI thread. That task builds or reuses a summary per item in hInventoryCache, tags each
 * Inventory with its summary, and collects the category and supplier names that feed the side
 * drawer. The dialogs and the multi-select action mode change stock data through the data sources
 * or a save task, then call refresh again. The update flag, the cache map and editMode are shared
 * across these paths, so the order in which they are set matters.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.InventoryItemAdapter;
import com.peldetia.android.cafe.adapter.InventoryStockTakeAdapter;
import com.peldetia.android.cafe.adapter.InventoryTransactionItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskImport;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskSaveInventoryTransaction;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.ListViewUtils;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.manager.TopNotiDrawer;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.cloud.ReportLocal;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryTransaction;
import com.welnetia.sdk.data.InventoryTransactionSummary;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.source.InventoryDataSource;
import com.welnetia.sdk.storage.source.InventoryTransactionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for row clicks and long clicks on the stock list, receives the save result of the item
 * dialog it opens itself, and drives the multi-select action mode. notifySuccess and notifyFailure
 * both just reload the list.
 */
public class BrowseInventory extends Activity implements OnItemClickListener, OnItemLongClickListener, OnCompleteListenerWithValue,
        ActionMode.Callback {
    static final String TAG = "InventoryManager";
    DishManager manager = null;
    InventoryDataSource inventoryManager = null;
    ListView list;
    ProgressBar progressBarBusy = null;
    String[] categoryItems = null, supplierItems = null;
    DrawerLayout mDrawerLayout = null;
    ListView mDrawerList = null;
    ActionBarDrawerToggle mDrawerToggle = null;
    DrawerAdapter mDrawerAdapter = null;
    /**
     * Set by the loader when it had to build a summary for an item outside a full reload. On back
     * press it triggers a prompt offering a full refresh. It is cleared as soon as that prompt is
     * shown, so a second back press leaves the screen.
     */
    boolean update = false;


    EditText editTextSearch = null;
    MenuItem menuSearchItem = null;
    ImageView buttonClearSearch = null;


    /**
     * Set when Enter or one of the other accepted submit keys is pressed in the search box. The
     * next printable key then clears the box first, so each submitted query starts from empty
     * text.
     */
    boolean resetSearch = false;
    /**
     * Filters the list on every change of the search text. It hides the clear button when the text
     * is empty and flags an error when no row matches.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The adapter is null when onCreate found no DishManager, so the watcher does nothing
            // in that case.
            if (adapter != null) {
                if (buttonClearSearch != null) {
                    // Emptying the box also drops a pending reset. Otherwise the next key would
                    // clear text that is already gone.
                    if (TextUtils.isEmpty(s.toString())) {
                        buttonClearSearch.setVisibility(View.GONE);
                        resetSearch = false;
                    } else {
                        buttonClearSearch.setVisibility(View.VISIBLE);
                    }
                }
                // adapter.search returns how many rows match. A result of 0 puts an error marker
                // on the search box instead of showing an empty list without explanation.
                if (adapter.search(s.toString()) == 0) {
                    editTextSearch.setError(getString(R.string.err_stock_not_found));
                } else {
                    editTextSearch.setError(null);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    InventoryItemAdapter adapter;
    /**
     * Maps an inventory id to its transaction summary. The map is created on the first load and
     * handed to the manager. Entries are reused across loads until something removes them, so
     * removing an entry is how a single item's figures get rebuilt.
     */
    HashMap<Long, InventoryTransactionSummary> hInventoryCache = null;
    /**
     * True for the deal view, which shows the In, Out and Total columns. False for the pending
     * view, which shows the Prepare and Others columns. It is also passed to the adapter's sort as
     * "pending" in inverted form.
     */
    boolean showDeal = true;

    TextView titleName = null, titleIn = null, titleOut = null, titleTotal = null, titlePrepare = null, titleOthers = null;

    /**
     * Builds the list, search hook and drawer only when a DishManager instance exists. Without one
     * these fields stay null, and onResume then shows a restart message and finishes before
     * anything else touches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);
        // The theme has to be set before setContentView inflates the layout, or the dark theme
        // would not apply to these views.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.browse_inventory_drawer);

        // Keeps the display awake for as long as this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        manager = DishManager.getInstance();
        if (manager != null) {
            manager.resumeCustomerDisplay(this);
            inventoryManager = manager.getInventoryDataSource();
            tbPending = (ToggleButton) findViewById(R.id.toggleViewPending);
            tbDeal = (ToggleButton) findViewById(R.id.toggleViewDeal);
            adapter = new InventoryItemAdapter(this, manager);
            list = (ListView) findViewById(R.id.listViewInventory);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);

            // initSearch must run after list is assigned, because it attaches its scroll listener
            // to that list.
            initSearch();

            adapter.setBrowseInventoryActivity(this);
            progressBarBusy = (ProgressBar) findViewById(R.id.progressBarBusy);

            setupDrawer();
        }
    }

    /**
     * Turns the comma-joined names collected by the loader into sorted drawer entries. Each array
     * starts with a fixed "no category" or "no supplier" label. For example, "Dairy,Bakery"
     * becomes [no-category label, "Bakery", "Dairy"]. Null or empty input still yields a one-entry
     * array, so after the first load both arrays are non-null.
     */
    private void updateDrawer(String catName, String supName) {
        if (mDrawerAdapter != null) {
            if (catName != null && !catName.isEmpty()) {
                String[] ori = catName.split(",");
                Arrays.sort(ori);
                categoryItems = new String[ori.length + 1];
                categoryItems[0] = getString(R.string.list_no_category);
                System.arraycopy(ori, 0, categoryItems, 1, ori.length);
            } else {
                categoryItems = new String[1];
                categoryItems[0] = getString(R.string.list_no_category);
            }

            if (supName != null && !supName.isEmpty()) {
                String[] ori = supName.split(",");
                Arrays.sort(ori);
                supplierItems = new String[ori.length + 1];
                supplierItems[0] = getString(R.string.list_no_supplier);
                System.arraycopy(ori, 0, supplierItems, 1, ori.length);
            } else {
                supplierItems = new String[1];
                supplierItems[0] = getString(R.string.list_no_supplier);
            }

            // Invalidating, not just notifying, makes the drawer list rebuild its rows, because
            // getCount and every position shift when the arrays change length.
            mDrawerAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Creates the drawer adapter, the action-bar toggle and the drawer click handler. The layout
     * lookups happen only once. The adapter and toggle are rebuilt on every call.
     */
    private void setupDrawer() {
        if (mDrawerLayout == null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.drawer_list);
        }

        mDrawerAdapter = new DrawerAdapter();
        mDrawerList.setAdapter(mDrawerAdapter);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Handles a drawer tap. The row's tag says what was tapped: a String is a category or
        // supplier name, and an Integer -1 or -2 is the "list all" or "search" action. The choice
        // is turned into a filter on the stock adapter, and then the drawer closes.
        mDrawerList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows get no tag from getView when freshly inflated, so this check lets
                // taps on them fall through without effect.
                if (view != null && view.getTag() != null) {
                    if (view.getTag() instanceof String) {
                        view.setBackgroundColor(getResources().getColor(R.color.blue_select_v2));
                        mDrawerAdapter.setSelected(position);
                        String title = (String) view.getTag();
                        setTitle(title);

                        // Subtracts the search row, the list-all row and the category header, so
                        // pos 0 is the first category entry. With three category entries, drawer
                        // position 3 gives pos 0 (no category), and position 5 gives pos 2 (the
                        // second named category).
                        int pos = position - 1 - 2;
                        // index within the supplier items, -1 when a category was picked
                        int supplierPos = -1;
                        // categoryItems is null only before the first load finishes. In that case
                        // the supplier header sits right after the two action rows, so pos already
                        // indexes the supplier entries.
                        if (categoryItems != null) {
                            if (pos < categoryItems.length) {
                                // Entry 0 is the fixed "no category" label. It filters by the
                                // empty string rather than by its display text.
                                if (pos == 0) {
                                    adapter.category("");
                                } else {
                                    adapter.category(title);
                                }
                            } else {
                                // Skips all category entries plus the supplier header. With three
                                // categories, the supplier header is at position 6, and position 7
                                // gives pos 4, so supplierPos is 0 (the no-supplier entry).
                                supplierPos = pos - categoryItems.length - 1;
                            }
                        } else {
                            supplierPos = pos;
                        }

                        // supplierPos stays -1 when a category was chosen, so a category pick
                        // never also sets a supplier filter.
                        if (supplierPos >= 0) {
                            if (supplierItems != null) {
                                if (supplierPos == 0) {
                                    adapter.supplier("");
                                } else {
                                    adapter.supplier(title);
                                }
                            }
                        }

                        // Leaving search mode after picking a filter stops the search text from
                        // narrowing the newly filtered list.
                        if (menuSearchItem != null && menuSearchItem.isActionViewExpanded()) {
                            menuSearchItem.collapseActionView();
                        }
                    } else if (view.getTag() instanceof Integer) {
                        Integer value = (Integer) view.getTag();
                        if (value == -1) {
                            if (menuSearchItem != null && menuSearchItem.isActionViewExpanded()) {
                                menuSearchItem.collapseActionView();
                            }
                            setTitle(R.string.title_inventory);
                            mDrawerAdapter.setSelected(position);
                            // Passing null removes the category filter for the "list all" row.
                            adapter.category(null);
                        } else if (value == -2) {
                            onClickSearch();
                        }
                        view.setBackgroundColor(getResources().getColor(R.color.blue_select_v2));
                    }

                    // Redraws all drawer rows so that only the newly selected row keeps the
                    // highlight colour, via DrawerAdapter.selected.
                    mDrawerAdapter.notifyDataSetChanged();
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }
        });
    }

    /**
     * Lets the user start searching just by typing. The first printable key opens the search
     * field, or focuses it if it is already open, and is then replayed into it so the character is
     * not lost. Back and non-printable keys take the normal path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && TextUtils.isGraphic(event.getDisplayLabel())) {
            if (menuSearchItem != null) {
                if (!menuSearchItem.isActionViewExpanded()) {
                    onClickSearch();
                    // onClickSearch expands the action view, and its expand listener clears the
                    // text and requests focus, so the replayed key lands in an empty box.
                    editTextSearch.onKeyDown(keyCode, event);
                    return true;
                } else {
                    if (!editTextSearch.hasFocus()) {
                        editTextSearch.requestFocus();
                        editTextSearch.onKeyDown(keyCode, event);
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            // The drawer toggle has to resync its icon after the activity state is restored, or
            // the home icon can show the wrong open or closed state.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Back first closes an open drawer, then gives the pending-update prompt a chance to consume
     * the press, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }
        if (checkRefreshMenuInventory()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Returns true when it has shown the refresh prompt and consumed the back press. Yes runs a
     * full refresh and stays on the screen. No finishes the activity. Cancelling the dialog does
     * neither, but update is already false, so the next back press leaves.
     */
    private boolean checkRefreshMenuInventory() {
        boolean res = false;
        if (update) {
            update = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_inventory_check))
                    .setMessage(getString(R.string.msg_inventory_check));
            res = true;
            builder.setCancelable(true).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    refresh(true);
                }
            }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).show();
        }
        return res;
    }

    /**
     * Holds the menu id that started the current action mode: multi-item transaction or multi-item
     * stock take. It decides both the action-mode title and which dialog opens when the mode ends.
     */
    int multipleAction;
    /**
     * True while the list is in multi-select mode. Row taps then toggle checkboxes instead of
     * opening the summary dialog. The cancel action clears it before finishing the mode, which is
     * how onDestroyActionMode tells cancel apart from confirm.
     */
    boolean editMode;

    /**
     * Returning false for an unknown multipleAction stops the action mode from starting at all.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        switch (multipleAction) {
            case R.id.action_add_mutiple:
                mode.setTitle(R.string.button_transaction_mutiple);
                break;
            case R.id.action_stock_take_mutiple:
                mode.setTitle(R.string.button_stock_take_mutiple);
                break;
            default:
                return false;
        }
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.action_inventory_multiselect, menu);
        editMode = true;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Select-all and unselect-all act only on the checkboxes. Cancel clears editMode and all
     * checks before finishing the mode, so the dialog step in onDestroyActionMode is skipped.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                adapter.setCheckedAll(true);
                res = true;
                break;
            case R.id.action_unselect_all:
                adapter.setCheckedAll(false);
                res = true;
                break;
            case R.id.action_cancel:
                editMode = false;
                adapter.setCheckedAll(false);
                mode.finish();
                res = true;
                break;
        }
        return res;
    }

    /**
     * Ending the mode any way other than the cancel action, for example with the done button or
     * Back, counts as confirming. If at least one row is checked, the matching multi-item dialog
     * opens. editMode is reset afterwards in every case.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (editMode && adapter.hasItemChecked()) {
            switch (multipleAction) {
                case R.id.action_add_mutiple:
                    createInventoryTransactionDialog(manager, false);
                    break;
                case R.id.action_stock_take_mutiple:
                    createInventoryTransactionDialog(manager, true);
                    break;
            }
        }
        editMode = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent(TAG);
        AnalyticsManager.reportActivityStart(this);
    }

    /**
     * Reloads the list on every resume, so figures changed on the item detail screen show up on
     * return. A missing or destroyed manager means the shared state is gone, so the screen closes
     * with a restart message instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (manager != null && !manager.isDestory()) {
            DishManager.eventActivity(this.getLocalClassName());
            manager.resumeCustomerDisplay(this);
            // Passing false reuses the cached summaries. Only items without a summary are
            // computed, and that sets the update flag used by the back-press prompt.
            refresh(false);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    private void onClickSearch() {
        if (menuSearchItem != null) {
            menuSearchItem.expandActionView();
        }
    }

    /**
     * Wires up the search action view. It attaches the text watcher, a key listener for submit
     * keys, the clear button, and expand/collapse handling that hides the other actions and shows
     * or hides the keyboard.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_inventory, menu);

        View searchItem = menu.findItem(R.id.action_search).getActionView();
        editTextSearch = (EditText) searchItem.findViewById(R.id.edit_text_search);
        editTextSearch.addTextChangedListener(textWatcher);

        editTextSearch.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and the two other accepted key codes are consumed here, so they never
                // reach the text, and only arm resetSearch. The next printable key-down then
                // empties the box before its character is added.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 121 || keyCode == 28) {
                    resetSearch = true;
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN && TextUtils.isGraphic(event.getDisplayLabel())) {
                    if (resetSearch) {
                        resetSearch = false;
                        editTextSearch.setText("");
                    }
                }
                return false;
            }
        });
        buttonClearSearch = (ImageView) searchItem.findViewById(R.id.image_button_clear);
        buttonClearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearch.getText().clear();
                resetSearch = false;
            }
        });

        menuSearchItem = menu.findItem(R.id.action_search);
        menuSearchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Collapsing restores the overflow and "new" actions, empties the search text (which
            // the watcher turns into an unfiltered list), and hides the keyboard if the list is
            // still attached to a window.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                menu.findItem(R.id.menu_overflow).setVisible(true);
                menu.findItem(R.id.action_new).setVisible(true);
                editTextSearch.setText("");
                if (list != null && list.getApplicationWindowToken() != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(list.getApplicationWindowToken(), 0);
                }
                return true; // Return true to collapse action view
            }

            // Expanding hides the other actions, clears any previous query and forces the soft
            // keyboard open so the user can type at once.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(R.id.menu_overflow).setVisible(false);
                menu.findItem(R.id.action_new).setVisible(false);
                editTextSearch.requestFocus();
                editTextSearch.setText("");

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                return true; // Return true to expand action view
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The drawer toggle gets the first chance, so the home button opens the drawer. Every other
     * action checks permissions first and shows a toast instead of acting when the role or device
     * mode does not allow it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_add_mutiple:
                if (!manager.isUserEditInventory()) {
                    showToast(this, getString(R.string.msg_add_stock_no_permission));
                    return true;
                }
                multipleAction = R.id.action_add_mutiple;
                multipleTransaction();
                return true;
            case R.id.action_delete_stock_transaction:
                // Deleting all transactions and importing them are refused on a client device.
                // Only the controller device may run them.
                if (PrefManager.isClient()) {
                    showToast(this, getString(R.string.msg_only_available_on_controller));
                    return true;
                }
                // A null login skips the permission check, so these actions stay available when no
                // one is logged in.
                if (manager.getLogin() != null && !manager.getLogin().canAccessProgress()) {
                    showToast(this, getString(R.string.msg_delete_stock_transaction_no_permission));
                    return true;
                }
                deleteTransaction();
                return true;
            case R.id.action_import_inventory_transaction:
                if (PrefManager.isClient()) {
                    showToast(this, getString(R.string.msg_only_available_on_controller));
                    return true;
                }
                if (manager.getLogin() != null && !manager.getLogin().isAdmin()) {
                    showToast(this, getString(R.string.msg_import_stock_no_permission));
                    return true;
                }
                onClickImportInventoryTransaction(null);
                return true;
            case R.id.action_new:
                if (manager.getLogin() != null && !manager.getLogin().canAccessProgress()) {
                    showToast(this, getString(R.string.msg_add_stock_no_permission));
                    return true;
                }
                createInventoryDialog(this, manager, null, this, null);
                return true;
            case R.id.action_printer_1:
                onClickPrintViaBillingPrinter(null);
                return true;
            case R.id.action_printer_2:
                onClickPrintViaReportPrinter(null);
                return true;
            case R.id.action_printer_3:
                onClickPrintViaBillingPrinter2(null);
                return true;
            case R.id.action_printer_4:
                onClickPrintViaReportPrinter2(null);
                return true;
            case R.id.action_refresh:
                refresh(true);
                return true;
            case R.id.action_stock_take_mutiple:
                if (!manager.isUserEditInventory()) {
                    showToast(this, getString(R.string.msg_add_stock_no_permission));
                    return true;
                }
                multipleAction = R.id.action_stock_take_mutiple;
                multipleStockTake();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation, then deletes every stored transaction, clears the manager's cache for
     * all items (the null argument) and runs a full refresh so the figures are recomputed from
     * scratch.
     */
    private void deleteTransaction() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_delete_all_inventory_transaction);
        builder.setMessage(getString(R.string.msg_delete_all_inventory_transaction));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                manager.getInventoryDataSource().getTransactionDataSource().deleteAll();
                manager.inventoryClearCache(null);
                refresh(true);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing while the device-lock dialog is showing. Otherwise it starts LoadingAsyncTask
     * through TaskHelper, passing clearCache as its only parameter.
     */
    private void refresh(boolean clearCache) {
        if (AlertUtils.showDeviceLockDialog(this, true)) {
            return;
        }
        TaskHelper.execute(getActivity(), new LoadingAsyncTask(), new Boolean[]{clearCache});
    }

    /**
     * Unchecks all rows before a cache-reusing reload. This is used after saving multi-item
     * transactions so the old selection does not carry over.
     */
    private void refresh() {
        if (adapter != null) {
            adapter.setCheckedAll(false);
        }
        refresh(false);
    }

    /**
     * After a stock item has been created from a dish, offers to open that dish in AddDish by its
     * id.
     */
    private static void createDishDialog(final Activity a, final Dish dish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(dish.getName());
        builder.setMessage(a.getString(R.string.msg_stock_has_been_created));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(a, AddDish.class);
                intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dish.getId());
                a.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lists every dish name so a stock item can be created with the same name. The new item is
     * saved with a threshold of 0 and an empty description. On success it offers to open the dish
     * and reports the new Inventory to the listener. Cancel, an empty or duplicate name, and a
     * failed save all report failure, except the empty and duplicate cases, which only show a
     * toast.
     */
    public static void createInventoryNameFromDish(final Activity a, final DishManager manager, final OnCompleteListenerWithValue listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(a.getString(R.string.title_select_from_the_following));
        final List<Dish> dishes = manager.listDish();
        String[] items = new String[dishes.size()];
        // dishItems refers to the same array as items, so it sees the names filled in by the loop
        // below even though it is assigned first.
        final CharSequence[] dishItems = items;
        for (int i = 0; i < dishes.size(); i++) {
            items[i] = dishes.get(i).getName();
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                InventoryDataSource inventoryManager = manager.getInventoryDataSource();
                String name = dishItems[item].toString();
                if (TextUtils.isEmpty(name)) {
                    showToast(a, a.getString(R.string.msg_error_name_required_for_stock));
                } else {
                    // Names must be unique across stock items, so an existing item with the same
                    // name blocks creation.
                    if (inventoryManager.get(name) != null) {
                        showToast(a, a.getString(R.string.msg_error_stock_name_exist));
                    } else {
                        Inventory u = new Inventory();
                        u.setName(name);
                        u.setQtyBelow(0);
                        u.setDescription("");
                        inventoryManager.save(a, u, false);
                        // save reports failure by leaving a negative id on the object, which is
                        // why the id is checked right after the call.
                        if (u.getId() < 0) {
                            showToast(a, a.getString(R.string.msg_error_add_update_stock_failed));
                            DishManager.eventError(TAG, "Add/Update Stock (" + name + ") has failed!");
                            if (listener != null) {
                                listener.notifyFailure(null);
                            }
                        } else {
                            // The clicked index also picks the dish, because items was filled from
                            // dishes in the same order.
                            createDishDialog(a, dishes.get(item));
                            if (listener != null) {
                                listener.notifySuccess(u);
                            }
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.notifyFailure(null);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the create or edit dialog for one stock item. A null inventory means create: then
     * name, if given, prefills the name field, and otherwise a button to pick a name from a dish
     * is offered. Returns the shown dialog, or null when the device mode, cloud lock, permission
     * or plan limit prevents it. On save it calls the listener with the saved item or with
     * failure.
     */
    public static Dialog createInventoryDialog(final Activity a, final DishManager manager, final Inventory inventory,
                                               final OnCompleteListenerWithValue listener, String name) {
        if (PrefManager.isClient()) {
            showToast(a, a.getString(R.string.msg_only_available_on_controller));
            return null;
        }
        // When the master cloud sync lock applies, only the toast is shown and the method falls
        // through to return null.
        if (PrefManager.isMasterCloudSync(a, null, true)) {
            showToast(a, a.getString(R.string.msg_cloud_sync_has_been_locked));
        } else if (manager.getLogin() != null && !manager.getLogin().isAdmin() && !manager.getLogin().canAccessProgressInventory() && !manager.getLogin().canAccessCashierInventory()) {
            showToast(a, a.getString(R.string.msg_add_stock_no_permission));
            return null;
        } else {
            if (inventory == null) {
                int inventoryCount = MyPlan.getPlanInventory(a);
                // The plan limit is enforced only for new items and only when the plan allows more
                // than one. The check blocks once the list is already longer than the limit. With
                // a limit of 20, 21 existing items block the dialog, but 20 do not.
                if (inventoryCount > 1) {
                    InventoryDataSource inventoryManager = manager.getInventoryDataSource();
                    if (inventoryManager != null) {
                        List<Inventory> inventoryList = inventoryManager.listStock();
                        if (inventoryList != null) {
                            if (inventoryList.size() > inventoryCount) {
                                String msg = a.getString(R.string.noti_text_inventory_not_enough, Integer.toString(inventoryCount), MyPlan.getPlanName(a));
                                showToast(a, msg);
                                return null;
                            }
                        }
                    }
                }
            }
            PrefManager.setMenuVer(a);
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            View rootView = a.getLayoutInflater().inflate(R.layout.dialog_edit_inventory, null);
            builder.setView(rootView);

            final EditText editTextName = (EditText) rootView.findViewById(R.id.editTextName);
            final TextView editTextWarning = (TextView) rootView.findViewById(R.id.editTextWarning);
            final TextView editTextNotification = (TextView) rootView.findViewById(R.id.editTextNotification);
            final TextView defaultUnit = (TextView) rootView.findViewById(R.id.defaultUnit);
            final EditText editTextDes = (EditText) rootView.findViewById(R.id.editTextDes);
            final EditText editTextUnit = (EditText) rootView.findViewById(R.id.editTextUnit);
            final EditText editTextUnitCostPrice = (EditText) rootView.findViewById(R.id.editTextUnitCostPrice);
            final EditText editTextDisplayUnit = (EditText) rootView.findViewById(R.id.editTextDisplayUnit);
            final EditText editTextConversion = (EditText) rootView.findViewById(R.id.editTextConversion);
            final Switch switchCostPrice = (Switch) rootView.findViewById(R.id.switchCostPrice);
            final AutoCompleteTextView editTextCategory = (AutoCompleteTextView) rootView.findViewById(R.id.editTextCategory);
            final AutoCompleteTextView editTextSupplier = (AutoCompleteTextView) rootView.findViewById(R.id.editTextSupplier);
            editTextUnit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    defaultUnit.setText(s.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            InventoryDataSource inventoryManager = manager.getInventoryDataSource();
            if (inventoryManager != null) {
                List<String> cats = inventoryManager.listCategory();
                if (cats != null && !cats.isEmpty()) {
                    // Joins the known categories with ", " into the field hint, and also offers
                    // them as autocomplete suggestions. The same is done for suppliers below.
                    StringBuilder hint = new StringBuilder();
                    for (String e : cats) {
                        if (hint.length() == 0) {
                            hint.append(e);
                        } else {
                            hint.append(", " + e);
                        }
                    }
                    editTextCategory.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_dropdown_item_1line, cats));
                    editTextCategory.setHint(hint.toString());
                }

                List<String> suppliers = inventoryManager.listSupplier();
                if (suppliers != null && !suppliers.isEmpty()) {
                    StringBuilder hint = new StringBuilder();
                    for (String e : suppliers) {
                        if (hint.length() == 0) {
                            hint.append(e);
                        } else {
                            hint.append(", " + e);
                        }
                    }
                    editTextSupplier.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_dropdown_item_1line, suppliers));
                    editTextSupplier.setHint(hint.toString());
                }
            }
            // Editing prefills every field from the item. The threshold uses the configured
            // inventory decimal places, and the cost price goes through the manager's price
            // formatter.
            if (inventory != null) {
                editTextName.setText(inventory.getName());
                editTextWarning.setText(DishManager.formatQty(inventory.getQtyBelow(false), PrefManager.getInventoryDecimalPlaces()));
                editTextNotification.setText(inventory.getNotification());
                editTextDes.setText(inventory.getDescription());
                editTextCategory.setText(inventory.getCategory());
                editTextSupplier.setText(inventory.getSupplier());
                editTextUnit.setText(inventory.getUnit());
                editTextUnitCostPrice.setText(manager.formatPriceSpecial(inventory.getCostPrice(), false));
                editTextDisplayUnit.setText(inventory.getDisplayUnit());
                editTextConversion.setText(String.valueOf(inventory.getDisplayRatio()));
                switchCostPrice.setChecked(inventory.getShowPrice());
                builder.setTitle(R.string.dialog_title_update_stock);
            } else {
                // The dish-picker button is offered only when creating without a given name.
                if (!TextUtils.isEmpty(name)) {
                    editTextName.setText(name);
                } else {
                    builder.setNeutralButton(R.string.button_add_from_dish, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            createInventoryNameFromDish(a, manager, listener);
                        }
                    });
                }
                builder.setTitle(R.string.dialog_title_create_stock);
            }
            // Validates the name while typing. Empty text gets a "not empty" error, and a name
            // owned by a different item gets an "already exists" error. When editing, the item's
            // own name is allowed.
            editTextName.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String name = editable.toString();

                    if (TextUtils.isEmpty(name)) {
                        editTextName.setError(a.getString(R.string.err_not_empty));
                    }

                    Inventory u = manager.getInventoryDataSource().get(name);
                    if (u != null) {
                        if (inventory == null || inventory.getId() != u.getId()) {
                            editTextName.setError(a.getString(R.string.err_already_exist));
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Only checks that the threshold text parses as a number. An invalid value is caught
            // again, and refused, when Save is pressed.
            editTextWarning.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String value = editable.toString();
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            if (!TextUtils.isEmpty(value)) {
                                manager.parseDouble(value);
                            }
                        } catch (Exception ex) {
                            editTextWarning.setError(a.getString(R.string.err_invalid_number_format));
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // A display unit needs a base unit. If either a display unit or a conversion ratio is
            // entered, the unit field is flagged until it is filled in, and the flag is cleared
            // once both are empty.
            editTextDisplayUnit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String value = s.toString();
                    if (!TextUtils.isEmpty(value)) {
                        String defUnit = editTextUnit.getText().toString();
                        if (TextUtils.isEmpty(defUnit)) {
                            editTextUnit.setError(a.getString(R.string.err_not_empty) + "!");
                        } else {
                            editTextUnit.setError(null);
                        }
                    } else {
                        String convert = editTextConversion.getText().toString();
                        if (!TextUtils.isEmpty(convert)) {
                            editTextUnit.setError(a.getString(R.string.err_not_empty) + "!");
                        } else {
                            editTextUnit.setError(null);
                        }
                    }
                }
            });
            // The conversion ratio must parse and must not be 0. A ratio also requires a base
            // unit. Emptying the ratio while a display unit remains flags both the unit and the
            // ratio fields.
            editTextConversion.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    String value = editable.toString();
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            double convert = manager.parseDouble(value);
                            if (convert == 0) {
                                editTextConversion.setError(a.getString(R.string.err_must_not_be_0));
                            }
                            String defUnit = editTextUnit.getText().toString();
                            if (TextUtils.isEmpty(defUnit)) {
                                editTextUnit.setError(a.getString(R.string.err_not_empty) + "!");
                            } else {
                                editTextUnit.setError(null);
                            }
                        } catch (Exception ex) {
                            editTextConversion.setError(a.getString(R.string.err_invalid_number_format) + "!");
                        }
                    } else {
                        String unit = editTextDisplayUnit.getText().toString();
                        if (!TextUtils.isEmpty(unit)) {
                            editTextUnit.setError(a.getString(R.string.err_not_empty) + "!");
                            editTextConversion.setError(a.getString(R.string.err_not_empty) + "!");
                        } else {
                            editTextUnit.setError(null);
                            editTextConversion.setError(null);
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            // Save re-checks the name, copies the fields onto either a new Inventory or the one
            // being edited, validates the threshold and ratio, and then persists the item. Name,
            // category, notification, supplier, units, price flag and cost are copied before those
            // numeric checks, so an early return leaves them on the edited object without saving
            // it.
            builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    InventoryDataSource inventoryManager = manager.getInventoryDataSource();
                    String name = editTextName.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        showToast(a, a.getString(R.string.msg_error_name_required_for_stock));
                    } else {
                        // Repeats the duplicate check from the watcher, because a field error
                        // alone does not stop Save.
                        Inventory u = inventoryManager.get(name);
                        if (u != null) {
                            if (inventory == null || inventory.getId() != u.getId()) {
                                showToast(a, a.getString(R.string.msg_error_stock_name_exist));
                                return;
                            }
                        }
                        if (inventory == null) {
                            u = new Inventory();
                        } else {
                            u = inventory;
                        }
                        u.setName(name);
                        u.setCategory(editTextCategory.getText().toString());
                        u.setNotification(editTextNotification.getText().toString());
                        u.setSupplier(editTextSupplier.getText().toString());
                        u.setUnit(editTextUnit.getText().toString());
                        u.setDisplayUnit(editTextDisplayUnit.getText().toString());
                        u.setShowPrice(switchCostPrice.isChecked());
                        // Cost price that fails to parse is stored as 0 with no message, unlike
                        // the threshold and ratio, which abort the save.
                        double value = 0;
                        String val = editTextUnitCostPrice.getText().toString();
                        if (!TextUtils.isEmpty(val)) {
                            try {
                                value = manager.parseDouble(val);
                            } catch (NumberFormatException nfex) {
                            }
                        }
                        u.setCostPrice(value);

                        // An empty threshold becomes 0. Unparsable text shows a toast and returns
                        // without saving.
                        try {
                            String s = editTextWarning.getText().toString();
                            u.setQtyBelow(TextUtils.isEmpty(s) ? 0 : manager.parseDouble(s));
                        } catch (Exception ex) {
                            showToast(a, a.getString(R.string.msg_error_invalid_quantity_number_checking));
                            return;
                        }
                        // An empty ratio leaves the item's existing display ratio untouched. A
                        // ratio of 0 or below aborts with the "must not be 0" message. For
                        // example, "12" sets a ratio of 12, and "-1" is refused.
                        try {
                            String s = editTextConversion.getText().toString();
                            if (!TextUtils.isEmpty(s)) {
                                double ratio = manager.parseDouble(s);
                                if (ratio > 0) {
                                    u.setDisplayRatio(ratio);
                                } else {
                                    showToast(a, a.getString(R.string.err_must_not_be_0));
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            showToast(a, a.getString(R.string.msg_error_invalid_conversion_ratio));
                            return;
                        }

                        String des = editTextDes.getText().toString();
                        if (des != null) {
                            u.setDescription(des);
                        } else {
                            u.setDescription("");
                        }

                        // As in the dish path, a negative id after save means the save failed, and
                        // the listener is told which way it went.
                        inventoryManager.save(a, u, false);
                        if (u.getId() < 0) {
                            showToast(a, a.getString(R.string.msg_error_add_update_stock_failed));
                            DishManager.eventError(TAG, "Add/Update Stock(" + name + ") has failed!");
                            if (listener != null) {
                                listener.notifyFailure(null);
                            }
                        } else {
                            showToast(a, a.getString(R.string.msg_stock_has_been_saved));
                            if (listener != null) {
                                listener.notifySuccess(u);
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog dialog = builder.create();

            // Asks for the keyboard to show as soon as the dialog appears, since the dialog is
            // mainly text entry.
            if (dialog != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }

            return dialog;
        }
        return null;
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    static void showToast(Activity a, String msg) {
        Toast.makeText(a, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the detail screen for one item straight into a new stock-take entry. The manager's
     * cache for the item is cleared first so the detail screen starts from fresh figures. exit is
     * passed as "exit_upon_exit".
     */
    public void onClickStockTake(Inventory u, boolean exit) {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_transaction_no_permission));
            return;
        }
        manager.inventoryClearCache(u);
        Intent intent = new Intent(this, BrowseInventoryItem.class);
        intent.putExtra("item", u.getId());
        intent.putExtra("new_transaction", true);
        intent.putExtra("exit_upon_exit", exit);
        intent.putExtra("stock_take", true);
        this.startActivity(intent);
    }

    /**
     * Same as onClickStockTake, but starts a new in or out transaction. The IN flag picks the
     * direction through the "in" extra.
     */
    public void onClickAddTransaction(Inventory u, boolean exit, boolean IN) {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_transaction_no_permission));
            return;
        }
        manager.inventoryClearCache(u);
        Intent intent = new Intent(this, BrowseInventoryItem.class);
        intent.putExtra("item", u.getId());
        intent.putExtra("new_transaction", true);
        intent.putExtra("exit_upon_exit", exit);
        intent.putExtra("in", IN);
        this.startActivity(intent);
    }

    /**
     * Row tap. In multi-select mode it only toggles the row's check. Otherwise it expects the
     * view's tag to be an Inventory whose own tag is the summary set by the loader. Taps on the
     * In, Out or Total views open a new transaction or stock take directly, and any other tap
     * shows a summary dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editMode) {
            adapter.setChecked(position);
            return;
        }
        Object o = view.getTag();
        if (o != null && o instanceof Inventory) {
            final Inventory u = (Inventory) o;
            // The summary is attached to the Inventory by LoadingAsyncTask, so it exists only for
            // items loaded by the most recent load.
            InventoryTransactionSummary summary = (InventoryTransactionSummary) u.getTag();
            if (view.getId() == R.id.textViewIn) {
                onClickAddTransaction(u, true, true);
                return;
            } else if (view.getId() == R.id.textViewOut) {
                onClickAddTransaction(u, true, false);
                return;
            } else if (view.getId() == R.id.textViewTotal) {
                onClickStockTake(u, true);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(u.getNameWithUnit(true));
            View rootView = getLayoutInflater().inflate(R.layout.dialog_inventory_summary, null);
            builder.setView(rootView);

            TextView textViewDescription = (TextView) rootView.findViewById(R.id.textViewDescription);
            StringBuilder temp = new StringBuilder();
            if (!TextUtils.isEmpty(u.getCategory())) {
                temp.append("category:\n    " + u.getCategory() + "\n");
            }
            if (!TextUtils.isEmpty(u.getSupplier())) {
                temp.append("Supplier:\n    " + u.getSupplier() + "\n");
            }
            if (!TextUtils.isEmpty(u.getDescription())) {
                temp.append("Description:\n    " + u.getDescription() + "\n");
            }
            // A negative threshold means no low-stock notification. 0 or more means notify below
            // that quantity.
            if (u.getQtyBelow(false) >= 0) {
                temp.append("Notify when qty is below " + DishManager.formatQty(u.getQtyBelow(true), PrefManager.getInventoryDecimalPlaces()) + "\n");
            } else {
                temp.append("No Notification\n");
            }
            if (temp.length() > 0) {
                textViewDescription.setText(temp.toString());
                textViewDescription.setVisibility(View.VISIBLE);
            } else {
                textViewDescription.setVisibility(View.GONE);
            }
            TextView textViewPast = (TextView) rootView.findViewById(R.id.textViewPast);
            TextView textViewIn = (TextView) rootView.findViewById(R.id.textViewIn);
            TextView textViewOut = (TextView) rootView.findViewById(R.id.textViewOut);
            TextView textViewBalance = (TextView) rootView.findViewById(R.id.textViewBalance);
            TextView textViewWarning = (TextView) rootView.findViewById(R.id.textViewWarning);
            TextView textViewPendingTotal = (TextView) rootView.findViewById(R.id.textViewPendingTotal);
            // Every figure is shown through the item's dual display, which formats the quantity in
            // its units.
            textViewPast.setText(summary.getInventory().getDualDisplay(summary.getPastBalance(false), 1));
            textViewIn.setText(summary.getInventory().getDualDisplay(summary.getTodayIn(false, true), 1));
            textViewOut.setText(summary.getInventory().getDualDisplay(summary.getTodayOut(false, true), 1));
            textViewBalance.setText(summary.getInventory().getDualDisplay(summary.getBalance(false, true), 1));
            textViewPendingTotal.setText(summary.getInventory().getDualDisplay(summary.getPendingTotal(false, 2203), 1));
            // Warns only when a threshold is set and the balance is below it. With a threshold of
            // 5, a balance of 3 gets the warning background and text, and a balance of 5 does not.
            if (u.getQtyBelow(false) >= 0) {
                if (summary.getBalance(false, true) < u.getQtyBelow(false)) {
                    textViewBalance.setBackgroundResource(R.color.inventory_balance_warning_bg);
                    textViewWarning.setVisibility(View.VISIBLE);
                    textViewWarning.setText(getString(R.string.text_warning_below, DishManager.formatQty(u.getQtyBelow(true), PrefManager.getInventoryDecimalPlaces())));
                } else {
                    textViewBalance.setBackgroundResource(R.color.inventory_balance_bg);
                    textViewWarning.setVisibility(View.GONE);
                }
            } else {
                textViewWarning.setVisibility(View.GONE);
            }
            builder.setNegativeButton(R.string.button_cancel, null);
            // Add opens a new incoming transaction and, because exit is false, does not ask the
            // detail screen to close on exit.
            builder.setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickAddTransaction(u, false, true);
                }
            });
            // Details opens the full history for the item. In the pending view it also passes
            // "pending" so that screen opens in the matching mode.
            builder.setNeutralButton(R.string.button_details, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    manager.inventoryClearCache(u);
                    Intent intent = new Intent(BrowseInventory.this, BrowseInventoryItem.class);
                    intent.putExtra("item", u.getId());
                    if (!showDeal) {
                        intent.putExtra("pending", true);
                    }
                    BrowseInventory.this.startActivity(intent);
                }
            });
            Dialog dialog = builder.create();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Long press skips the summary dialog and goes straight to the item's detail screen, with the
     * same cache clearing and pending flag as the Details button.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object o = view.getTag();
        if (o != null && o instanceof Inventory) {
            final Inventory u = (Inventory) o;
            manager.inventoryClearCache(u);
            Intent intent = new Intent(this, BrowseInventoryItem.class);
            intent.putExtra("item", u.getId());
            if (!showDeal) {
                intent.putExtra("pending", true);
            }
            this.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the stock list off the UI thread while a blocking progress dialog shows each item's
     * name. It reuses or builds the summaries in hInventoryCache, collects distinct categories and
     * suppliers, and in onPostExecute feeds the drawer, the title row, the list adapter and the
     * plan notification.
     */
    class LoadingAsyncTask extends AsyncTask<Boolean, String, List<Inventory>> {
        String catName = null, supName = null;
        ProgressDialog dialog = null;
        String msg = null;
        int count;

        /**
         * The dialog cannot be cancelled, so the user cannot act on a half-loaded list.
         */
        @Override
        protected void onPreExecute() {
            progressBarBusy.setVisibility(View.GONE);
            dialog = new ProgressDialog(BrowseInventory.this);
            dialog.setMessage(getString(R.string.msg_preparing_stock));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Returns the stock list, or null if anything throws. The clearCache parameter does not
         * empty the cache here. It runs the cloud stock-level check when logged in, and it
         * suppresses the update flag for summaries built during this load.
         */
        @Override
        protected List<Inventory> doInBackground(Boolean... params) {
            List<Inventory> ret = null;
            try {
                boolean clearCache = false;
                if (params != null && params.length > 0) {
                    clearCache = params[0];
                }
                InventoryTransactionHelper transactionManager = inventoryManager.getTransactionDataSource();
                HashMap<String, String> hCat = new HashMap<String, String>(), hSup = new HashMap<String, String>();
                StringBuilder sbCat = new StringBuilder(), sbSup = new StringBuilder();
                // When the cloud check returns a non-null result, the "system busy" message is
                // stored. It is shown only if the load later fails and returns null.
                if (clearCache) {
                    CloudManager cloudManager = manager.getCloudManager();
                    if (cloudManager != null && cloudManager.isLogin()) {
                        update = false;
                        if (manager.getCloudManager().runCheckStockLevel(null, new OnProgressListener() {

                            @Override
                            public void notifyProgress(int total, int current) {
                            }

                            @Override
                            public void notifyProgress(String message) {
                                publishProgress(new String[]{getString(R.string.msg_updating_stock_low, message)});
                            }

                        }) != null) {
                            msg = getString(R.string.error_system_busy_stock_check);
                        }
                    }
                }
                // Summaries are computed from the opening time of the current business day, so the
                // "today" figures start there rather than at midnight.
                long fromDate = PrefManager.getOpeningTimeOfTheDay(BrowseInventory.this, true);
                List<Inventory> inventories = inventoryManager.listStock();
                // On the very first load there is no cache yet, so every summary is built, and
                // treating the load as a full refresh keeps the update flag from being set.
                if (hInventoryCache == null) {
                    update = false;
                    clearCache = true;
                    hInventoryCache = new HashMap<Long, InventoryTransactionSummary>();
                    manager.setInventoryCache(hInventoryCache);
                }
                for (Inventory u : inventories) {
                    InventoryTransactionSummary summary = hInventoryCache.get(u.getId());
                    publishProgress(new String[]{getString(R.string.msg_loading_stock_name, u.getName())});
                    // A missing summary during a cache-reusing load marks update, so leaving the
                    // screen offers a full refresh. Entries removed after saving transactions are
                    // rebuilt here.
                    if (summary == null) {
                        if (!clearCache) {
                            update = true;
                        }
                        summary = new InventoryTransactionSummary(transactionManager, u, fromDate, 0);
                        hInventoryCache.put(u.getId(), summary);
                    }
                    u.setTag(summary);
                    // Categories and suppliers are de-duplicated through the maps and joined with
                    // commas in first-seen order. updateDrawer later splits and sorts them.
                    String s = u.getCategory();
                    if (!TextUtils.isEmpty(s) && !hCat.containsKey(s)) {
                        hCat.put(s, s);
                        if (sbCat.length() == 0) {
                            sbCat.append(s);
                        } else {
                            sbCat.append("," + s);
                        }
                    }
                    s = u.getSupplier();
                    if (!TextUtils.isEmpty(s) && !hSup.containsKey(s)) {
                        hSup.put(s, s);
                        if (sbSup.length() == 0) {
                            sbSup.append(s);
                        } else {
                            sbSup.append("," + s);
                        }
                    }
                }
                supName = sbSup.toString();
                catName = sbCat.toString();
                ret = inventories;
            } catch (Exception e) {
                // a null result is handled in onPostExecute
            }
            return ret;
        }

        /**
         * Shows the latest progress text in the loading dialog while it is still open.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if (dialog != null && dialog.isShowing()) {
                String msg = progress[0];
                if (msg != null) {
                    dialog.setMessage(msg);
                }
            }
            super.onProgressUpdate(progress);
        }

        /**
         * Runs even when loading failed. The drawer and title row are refreshed in either case,
         * and the dialog is always dismissed.
         */
        @Override
        protected void onPostExecute(List<Inventory> result) {
            updateDrawer(catName, supName);
            setupTitle();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only a non-empty result replaces the adapter contents. An empty list leaves the
            // adapter as it was.
            if (result != null) {
                int count = 0;
                if (!result.isEmpty()) {
                    count = result.size();
                    adapter.update(result);
                    adapter.notifyDataSetChanged();
                    forceUpdate();
                } else {
                    if (!PrefManager.isClient()) {
                        showToast(getString(R.string.msg_the_inventory_list_is_empty));
                        createInventoryDialog(BrowseInventory.this, manager, null, BrowseInventory.this, null);
                    }
                }
                // count is 0 for an empty list, which the plan check then evaluates.
                setupNotification(count);
            } else {
                if (msg != null) {
                    showToast(msg);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Results from the create or edit dialog: success or failure, the list is reloaded using the
     * cache.
     */
    @Override
    public void notifySuccess(Object value) {
        refresh(false);
    }

    @Override
    public void notifyFailure(Object value) {
        refresh(false);
    }

    /**
     * Hides the soft keyboard as soon as the list scrolls, so the keyboard does not cover rows
     * while the user browses search results.
     */
    void initSearch() {
        list.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (editTextSearch != null) {
                    if (editTextSearch != null && editTextSearch.getWindowToken() != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * On a client device whose last sync is more than 24 hours old (24 × 60 × 60 × 1000 =
     * 86,400,000 ms), asks the user either to sync now or to leave the screen.
     */
    private void forceUpdate() {
        if (PrefManager.isClient()) {
            if (System.currentTimeMillis() - PrefManager.getClientLastSyncTime(this) > 24 * 60 * 60 * 1000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_inventory_sync);
                builder.setMessage(getString(R.string.msg_inventory_out_of_sync));
                builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertUtils.onClickMenuSync(manager, BrowseInventory.this, false);
                    }
                });
                builder.setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Shows the direction switch and the radio group for a transaction type code and checks the
     * matching button. Codes 100 to 104 select an "in" button and switch to the in group. Codes
     * 200 to 205 select an "out" button. Codes below 100 hide both groups and the switch.
     */
    public void setDialogInventoryTransactionGroup(View rootView, int type) {
        RadioButton b = null;
        boolean in = false;
        Switch switchTransaction = (Switch) rootView.findViewById(R.id.switchTransaction);
        if (type >= InventoryTransaction.TYPE.IN_NONE) {
            switch (type) {
                case InventoryTransaction.TYPE.IN_NONE:
                    b = (RadioButton) rootView.findViewById(R.id.radioInNotDefined);
                    in = true;
                    break;
                case InventoryTransaction.TYPE.IN_TRANSFER:
                    b = (RadioButton) rootView.findViewById(R.id.radioInTransfer);
                    in = true;
                    break;
                case InventoryTransaction.TYPE.IN_PURCHASE:
                    b = (RadioButton) rootView.findViewById(R.id.radioInPurchase);
                    in = true;
                    break;
                case InventoryTransaction.TYPE.IN_PREPARE:
                    b = (RadioButton) rootView.findViewById(R.id.radioInRecipes);
                    in = true;
                    break;
                case InventoryTransaction.TYPE.IN_RETURN:
                    b = (RadioButton) rootView.findViewById(R.id.radioInReturn);
                    in = true;
                    break;
                case InventoryTransaction.TYPE.OUT_NONE:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutNotDefined);
                    break;
                case InventoryTransaction.TYPE.OUT_SALES:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutSales);
                    break;
                case InventoryTransaction.TYPE.OUT_VOID:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutVoid);
                    break;
                case InventoryTransaction.TYPE.OUT_TRANSFER:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutTransfer);
                    break;
                case InventoryTransaction.TYPE.OUT_PREPARE:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutRecipes);
                    break;
                case InventoryTransaction.TYPE.OUT_SPILLAGE:
                    b = (RadioButton) rootView.findViewById(R.id.radioOutSpillage);
                    break;
            }
            // The switch state and group visibility are set here directly. The switch's own
            // listener, where attached, keeps them in step when the user flips it later.
            if (in) {
                switchTransaction.setChecked(true);
                rootView.findViewById(R.id.radioGroupIn).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.radioGroupOut).setVisibility(View.GONE);

            } else {
                switchTransaction.setChecked(false);
                rootView.findViewById(R.id.radioGroupOut).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.radioGroupIn).setVisibility(View.GONE);
            }
            b.setChecked(true);
            switchTransaction.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.radioGroupIn).setVisibility(View.GONE);
            rootView.findViewById(R.id.radioGroupOut).setVisibility(View.GONE);
            switchTransaction.setVisibility(View.GONE);
        }
    }

    /**
     * Copies a millisecond time into the pickers, then disables them. Calendar months are
     * zero-based, and DatePicker uses the same numbering, so no conversion is needed.
     */
    public void setDateTime(DatePicker datePicker, TimePicker timePicker, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        datePicker.updateDate(year, month, day);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);
        datePicker.setEnabled(false);
        timePicker.setEnabled(false);
    }

    /**
     * Builds a time from the pickers in the device's default time zone. Calendar.set leaves
     * seconds and milliseconds from the moment getInstance was called, so the result carries the
     * current seconds, not zero.
     */
    public long getDateTime(DatePicker datePicker, TimePicker timePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        int hour = timePicker.getCurrentHour();
        int min = timePicker.getCurrentMinute();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, min);
        return calendar.getTimeInMillis();
    }

    /**
     * Starts the multi-select action mode once the user's permission is confirmed. The checked
     * rows are turned into a dialog when the mode ends.
     */
    public void multipleTransaction() {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_no_permission));
            return;
        }
        startActionMode(this);
    }

    public void multipleStockTake() {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_no_permission));
            return;
        }
        startActionMode(this);
    }

    /**
     * Builds the multi-item dialog for the rows checked in the main list. With stockTake true,
     * each quantity entered is a counted balance. Otherwise it is the quantity of one in or out
     * transaction whose type comes from the radio groups. Saving builds one InventoryTransaction
     * per valid row and hands them to saveInventoryTransaction.
     */
    public Dialog createInventoryTransactionDialog(final DishManager manager, final boolean stockTake) {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_transaction_no_permission));
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_edit_inventory_items, null);
        builder.setView(rootView);
        // Stock take hides the direction, type and reference section, because a stock take's type
        // is derived from the count.
        if (stockTake) {
            rootView.findViewById(R.id.layoutTransaction).setVisibility(View.GONE);
            builder.setTitle(R.string.button_stock_take_mutiple);
        } else {
            rootView.findViewById(R.id.layoutTransaction).setVisibility(View.VISIBLE);
            builder.setTitle(R.string.button_transaction_mutiple);
        }
        final Switch switchTransaction = (Switch) rootView.findViewById(R.id.switchTransaction);
        final DatePicker datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        final TimePicker timePicker = (TimePicker) rootView.findViewById(R.id.timePicker);
        final RadioGroup radioGroupOut = (RadioGroup) rootView.findViewById(R.id.radioGroupOut);
        final RadioGroup radioGroupIn = (RadioGroup) rootView.findViewById(R.id.radioGroupIn);
        final ListView list = (ListView) rootView.findViewById(R.id.listViewInventory);
        final EditText editTextRef = (EditText) rootView.findViewById(R.id.editTextRef);
        final EditText editTextComment = (EditText) rootView.findViewById(R.id.editTextComment);

        // Enables the pickers and groups first. setDateTime below disables the pickers again, so
        // they end up read-only and every row is stamped with the time the dialog opened.
        switchTransaction.setEnabled(true);
        datePicker.setEnabled(true);
        timePicker.setEnabled(true);
        radioGroupOut.setEnabled(true);
        radioGroupIn.setEnabled(true);
        List<Inventory> inventories = adapter.getSelectedInventories();
        final InventoryTransactionItemAdapter itemAdapter = new InventoryTransactionItemAdapter(this, manager);
        itemAdapter.update(inventories);
        itemAdapter.setEditable(true);
        list.setAdapter(itemAdapter);
        // Grows the inner list to the height of all its rows, so every selected item shows inside
        // the dialog instead of in a nested scroll.
        ListViewUtils.expandListViewHeight(list);
        switchTransaction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioGroupIn.setVisibility(View.VISIBLE);
                    radioGroupOut.setVisibility(View.GONE);

                } else {
                    radioGroupOut.setVisibility(View.VISIBLE);
                    radioGroupIn.setVisibility(View.GONE);
                }
            }
        });
        for (int i = 0; i < radioGroupOut.getChildCount(); i++) {
            radioGroupOut.getChildAt(i).setEnabled(true);
        }
        for (int i = 0; i < radioGroupIn.getChildCount(); i++) {
            radioGroupIn.getChildAt(i).setEnabled(true);
        }
        // Opens with the "in, purchase" type selected.
        setDialogInventoryTransactionGroup(rootView, InventoryTransaction.TYPE.IN_PURCHASE);
        setDateTime(datePicker, timePicker, System.currentTimeMillis());
        // Rows with an empty quantity count as 0 and are skipped, like rows whose quantity fails
        // to parse. A price that fails to parse skips the row with a short toast. An empty price
        // is sent as 0.
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                List<InventoryTransactionItemAdapter.InventoryItem> items = itemAdapter.getItems();
                List<InventoryTransaction> transactions = new ArrayList<>();
                for (InventoryTransactionItemAdapter.InventoryItem item : items) {
                    double value = 0;
                    String val = item.qty;
                    if (!TextUtils.isEmpty(val)) {
                        try {
                            value = manager.parseDouble(val);
                        } catch (Exception e) {
                            // the item is skipped without a message
                            item.inventory.getName();
                            getString(R.string.msg_error_invalid_quantity_number);
                            continue;
                        }
                    }
                    if (value == 0) {
                        // the item is skipped without a message
                        item.inventory.getName();
                        getString(R.string.msg_error_quantity_must_not_be_0);
                        continue;
                    }
                    double price = 0;
                    val = item.price;
                    if (!TextUtils.isEmpty(val)) {
                        try {
                            price = manager.parseDouble(val);
                        } catch (Exception e) {
                            showToast(getString(R.string.msg_error_invalid_price_number), Toast.LENGTH_SHORT);
                            continue;
                        }
                    }
                    InventoryTransaction t = new InventoryTransaction();
                    t.setInventoryId(item.inventory.getId());
                    t.setUsageTime(getDateTime(datePicker, timePicker));
                    t.setDescription(TextUtils.isEmpty(editTextComment.getText().toString()) ? "" : editTextComment.getText().toString());
                    t.setUser(PrefManager.getUser(BrowseInventory.this));
                    // Stock take compares the count with the cached balance. If balance is 10 and
                    // the count is 7, usage is 3 with type 2. If the count is 12, usage is 2 with
                    // type 1. A count equal to the balance gives usage 0 with type 1.
                    InventoryTransactionSummary s = hInventoryCache.get(item.inventory.getId());
                    if (stockTake) {
                        double balance = s.getBalance(false, true);
                        t.setStock_ActualStock(value);
                        if (balance > value) {
                            t.setUsage(balance - value);
                            t.setType(InventoryTransaction.TYPE.SUMMARY_OUT);
                        } else {
                            t.setUsage(value - balance);
                            t.setType(InventoryTransaction.TYPE.SUMMARY_IN);
                        }
                    } else {
                        t.setTotalPriceVal(price);
                        t.setUsage(value);
                        t.setReference(TextUtils.isEmpty(editTextRef.getText().toString()) ? "" : editTextRef.getText().toString());
                        // Maps the checked radio button to a type code. Unrecognised or unchecked
                        // buttons fall back to 100 for in and 200 for out.
                        int type = -1;
                        if (switchTransaction.isChecked()) {
                            switch (radioGroupIn.getCheckedRadioButtonId()) {
                                case R.id.radioInTransfer:
                                    type = 101;
                                    break;
                                case R.id.radioInPurchase:
                                    type = 102;
                                    break;
                                case R.id.radioInRecipes:
                                    type = 103;
                                    break;
                                case R.id.radioInReturn:
                                    type = 104;
                                    break;
                                case R.id.radioInCancel:
                                    type = 105;
                                    break;
                                case R.id.radioInNotDefined:
                                default:
                                    type = 100;
                                    break;
                            }
                        } else {
                            switch (radioGroupOut.getCheckedRadioButtonId()) {
                                case R.id.radioOutSales:
                                    type = 201;
                                    break;
                                case R.id.radioOutVoid:
                                    type = 202;
                                    break;
                                case R.id.radioOutTransfer:
                                    type = 203;
                                    break;
                                case R.id.radioOutRecipes:
                                    type = 204;
                                    break;
                                case R.id.radioOutSpillage:
                                    type = 205;
                                    break;
                                case R.id.radioOutNotDefined:

                                default:
                                    type = 200;
                                    break;
                            }
                        }
                        t.setType(type);
                    }
                    // Dropping the cached summary makes the next load rebuild this item's figures
                    // with the new transaction included.
                    hInventoryCache.remove(item.inventory.getId());
                    transactions.add(t);
                }
                // The save runs asynchronously, while refresh(true) starts immediately. The save
                // callback then reloads again once its results are in.
                saveInventoryTransaction(transactions);
                refresh(true);
            }
        });
        // Cancel also clears the selection so the next multi-select starts empty.
        // setCancelable(false) below means only the buttons close the dialog.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (adapter != null) {
                    adapter.setCheckedAll(false);
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        if (dialog != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }

        return dialog;
    }

    /**
     * Saves the transactions in a background task and reports each result in one toast line. Items
     * that succeed have the manager's cache cleared for them. Afterwards, or on failure, the list
     * reloads with all checks cleared.
     */
    public void saveInventoryTransaction(List<InventoryTransaction> transactions) {
        TaskHelper.execute(getActivity(),
                new AsyncTaskSaveInventoryTransaction(true, this, manager, new OnCompleteListenerWithValue() {
                    @Override
                    public void notifySuccess(Object value) {
                        StringBuilder sb = new StringBuilder();
                        if (value != null) {
                            List<InventoryTransaction> result = (List<InventoryTransaction>) value;
                            InventoryDataSource dataSource = manager.getInventoryDataSource();
                            for (InventoryTransaction t : result) {
                                Inventory i = dataSource.get(t.getInventoryId());
                                // Each saved transaction is checked separately. A missing item, an
                                // id of 0 or below (failure), or a positive id (saved) each
                                // produce one line.
                                if (i == null) {
                                    sb.append(getString(R.string.err_inventory_not_found) + t.getInventoryId() + "\n");
                                } else if (t.getId() <= 0) {
                                    sb.append(i.getName() + ": " + getString(R.string.msg_error_add_update_transaction_has_failed) + "\n");
                                    DishManager.eventError(TAG, "Add/Update Stock Transaction(" + t.getId() + ") has failed!");
                                } else {
                                    manager.inventoryClearCache(i);
                                    DishManager.eventInfo(TAG, "Stock transaction(" + t.getId() + ") has been saved!");
                                    sb.append(i.getName() + ": " + getString(R.string.msg_transaction_has_been_saved) + "\n");
                                }
                            }
                        }
                        // Removes the trailing newline before showing the text. With no lines at
                        // all, a "nothing updated" message is shown instead.
                        if (!TextUtils.isEmpty(sb.toString())) {
                            String value2 = sb.toString();
                            showToast(value2.substring(0, value2.lastIndexOf("\n")), Toast.LENGTH_LONG);
                        } else {
                            showToast(getString(R.string.msg_error_no_transaction_has_been_updated), Toast.LENGTH_LONG);
                        }
                        refresh();
                    }

                    @Override
                    public void notifyFailure(Object value) {
                        if (value != null && value instanceof String) {
                            String msg = (String) value;
                            showToast(msg);
                        }
                        refresh();
                    }
                }), new List[]{transactions});
    }

    /**
     * Stock-take dialog built on InventoryStockTakeAdapter for the checked rows. Each row can
     * carry an actual balance and a comment, and the result is saved through
     * saveInventoryTransaction.
     */
    public Dialog createStockTakeTransactionDialog(InventoryTransaction r, final DishManager manager) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View rootView = getLayoutInflater().inflate(R.layout.dialog_stock_take_items, null);
        builder.setView(rootView);
        ListView list = (ListView) rootView.findViewById(R.id.list);
        List<Inventory> inventories = adapter.getSelectedInventories();
        final InventoryStockTakeAdapter itemAdapter = new InventoryStockTakeAdapter(this, manager);
        itemAdapter.update(inventories);
        list.setAdapter(itemAdapter);
        builder.setTitle(getString(R.string.button_stock_take));
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                List<InventoryStockTakeAdapter.InventoryItem> items = itemAdapter.getItems();
                List<InventoryTransaction> transactions = new ArrayList<>();
                for (InventoryStockTakeAdapter.InventoryItem item : items) {
                    double balance = 0, value = 0;
                    String val = item.actualBalance;
                    // An empty actual-balance field keeps item.balance as the counted value. Only
                    // typed text replaces it, and text that fails to parse skips the row with a
                    // toast.
                    value = item.balance;
                    balance = item.existingBalance;
                    if (!TextUtils.isEmpty(val)) {
                        try {
                            value = manager.parseDouble(val);
                        } catch (Exception e) {
                            showToast(getString(R.string.msg_error_invalid_quantity_number), Toast.LENGTH_SHORT);
                            continue;
                        }
                    }
                    InventoryTransaction t = new InventoryTransaction();
                    t.setInventoryId(item.inventory.getId());
                    t.setUsageTime(System.currentTimeMillis());
                    t.setDescription(TextUtils.isEmpty(item.comment) ? "" : item.comment);
                    t.setUser(PrefManager.getUser(BrowseInventory.this));
                    t.setStock_ActualStock(value);
                    // As in the multi-item dialog, a count below the existing balance gives type 2
                    // with the shortfall as usage, and any other count gives type 1 with the
                    // surplus.
                    if (balance > value) {
                        t.setUsage(balance - value);
                        t.setType(InventoryTransaction.TYPE.SUMMARY_OUT);
                    } else {
                        t.setUsage(value - balance);
                        t.setType(InventoryTransaction.TYPE.SUMMARY_IN);
                    }
                    transactions.add(t);
                }
                saveInventoryTransaction(transactions);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (adapter != null) {
                    adapter.setCheckedAll(false);
                }
            }
        });
        AlertDialog dialog = builder.create();
        if (dialog != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
        return dialog;
    }

    /**
     * Prints the currently listed items as a stock report covering the current business day, sized
     * to the printer's column count. name is used only in the success and "not set up" messages.
     */
    private void onClickPrint(final PrinterSetting setting, final String name, boolean full) {
        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();
        int hOpen = PrefManager.getOpeningHour(this);
        int mOpen = PrefManager.getOpeningMin(this);
        long currTime = System.currentTimeMillis();
        toDate.setTimeInMillis(currTime);
        // toDate becomes the next hour, set to the opening minute, and is used only for this
        // comparison. With opening at 08:00 and the time now 07:30, toDate is 08:00. fromDate at
        // 08:00 today is not earlier, so it moves back a day. At 09:15 toDate is 10:00, and
        // fromDate stays at 08:00 today.
        toDate.add(Calendar.HOUR_OF_DAY, 1);
        toDate.set(Calendar.MINUTE, mOpen);
        fromDate.setTimeInMillis(currTime);
        fromDate.set(Calendar.HOUR_OF_DAY, hOpen);
        fromDate.set(Calendar.MINUTE, mOpen);
        if (fromDate.getTimeInMillis() >= toDate.getTimeInMillis()) {
            fromDate.add(Calendar.DAY_OF_WEEK, -1);
        }
        // After the comparison, the report's end time is reset to the current time.
        toDate.setTimeInMillis(currTime);

        String text = ReportLocal.getStockListText(manager, adapter.getList(), toDate, fromDate, setting.getCol(), full);
        AsyncTaskPrinter2 printerTask = new AsyncTaskPrinter2(this, this, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                showToast(getString(R.string.msg_report_printed_via_printer, name));
            }

            @Override
            public void notifyFailure() {
            }
        }, false, text, setting);
        printerTask.autoPrint(getString(R.string.msg_printer_for_has_not_been_setup, name));
    }

    /**
     * Asks for an import code. A successful import clears the whole manager cache and reloads
     * fully. A failed one reloads using the cache.
     */
    public void onClickImportInventoryTransaction(View v) {
        if (!manager.isUserEditInventory()) {
            showToast(this, getString(R.string.msg_reset_stock_no_permission));
            return;
        }

        AsyncTaskImport.askCode(this, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                manager.inventoryClearCache(null);
                refresh(true);
            }

            @Override
            public void notifyFailure() {
                refresh(false);
            }
        });
    }

    /**
     * Four print entry points share onClickPrint. They differ only in the printer setting (report
     * or receipt) and whether the full report is requested.
     */
    public void onClickPrintViaReportPrinter(View v) {
        PrinterSetting setting = PrefManager.getPaidPrinter(this);
        onClickPrint(setting, "Report Printer", false);
    }

    public void onClickPrintViaBillingPrinter(View v) {
        PrinterSetting setting = PrefManager.getReceiptPrinter(this);
        onClickPrint(setting, "Receipt Printer", false);
    }

    public void onClickPrintViaReportPrinter2(View v) {
        PrinterSetting setting = PrefManager.getPaidPrinter(this);
        onClickPrint(setting, "Report Printer", true);
    }

    public void onClickPrintViaBillingPrinter2(View v) {
        PrinterSetting setting = PrefManager.getReceiptPrinter(this);
        onClickPrint(setting, "Receipt Printer", true);
    }

    /**
     * Sort entry points pass the column code and whether the pending view is active, then
     * re-highlight the header of the sorted column.
     */
    public void onClickSortName(View v) {
        adapter.setSortType(1, !showDeal);
        setupTitle();
    }

    public void onClickSortIn(View v) {
        adapter.setSortType(2, !showDeal);
        setupTitle();
    }

    public void onClickSortOut(View v) {
        adapter.setSortType(3, !showDeal);
        setupTitle();
    }

    public void onClickSortBalance(View v) {
        adapter.setSortType(4, !showDeal);
        setupTitle();
    }

    public void onClickSortPendingPrepare(View v) {
        adapter.setSortType(5, !showDeal);
        setupTitle();
    }

    public void onClickSortPendingOthers(View v) {
        adapter.setSortType(6, !showDeal);
        setupTitle();
    }

    /**
     * Resets every header background, highlights the header of the current sort column (either
     * direction), and shows only the columns of the active view. The header views are looked up
     * once, on the first call.
     */
    public void setupTitle() {
        if (titleIn == null) {
            titleName = (TextView) findViewById(R.id.textViewName);
            titleIn = (TextView) findViewById(R.id.textViewIn);
            titleOut = (TextView) findViewById(R.id.textViewOut);
            titleTotal = (TextView) findViewById(R.id.textViewTotal);
            titlePrepare = (TextView) findViewById(R.id.textViewPrepare);
            titleOthers = (TextView) findViewById(R.id.textViewOthers);
        }
        // A sort type of 0 matches no case, so no header is highlighted.
        int sort = adapter.getSortType();
        int color = getResources().getColor(R.color.inventory_detail_header_bg);
        int select = getResources().getColor(R.color.disable_grey_v2);
        titleName.setBackgroundColor(color);
        titleIn.setBackgroundColor(color);
        titleOut.setBackgroundColor(color);
        titleTotal.setBackgroundColor(color);
        titlePrepare.setBackgroundColor(color);
        titleOthers.setBackgroundColor(color);
        // negative sort types are the reversed orders
        switch (sort) {
            case 2:
            case -2:
                titleIn.setBackgroundColor(select);
                break;
            case 3:
            case -3:
                titleOut.setBackgroundColor(select);
                break;
            case 4:
            case -4:
                titleTotal.setBackgroundColor(select);
                break;
            case 5:
            case -5:
                titlePrepare.setBackgroundColor(select);
                break;
            case 6:
            case -6:
                titleOthers.setBackgroundColor(select);
                break;
            case 1:
            case -1:
                titleName.setBackgroundColor(select);
                break;
        }
        if (showDeal) {
            titleIn.setVisibility(View.VISIBLE);
            titleOut.setVisibility(View.VISIBLE);
            titleTotal.setVisibility(View.VISIBLE);
            titlePrepare.setVisibility(View.GONE);
            titleOthers.setVisibility(View.GONE);
        } else {
            titleIn.setVisibility(View.GONE);
            titleOut.setVisibility(View.GONE);
            titleTotal.setVisibility(View.GONE);
            titlePrepare.setVisibility(View.VISIBLE);
            titleOthers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The two toggle buttons act as one choice between the deal view and the pending view. The
     * click handlers below keep exactly one of them checked.
     */
    ToggleButton tbDeal;
    ToggleButton tbPending;

    /**
     * Switches to the deal view, re-sorting to name or, if already sorted by name, to sort 0. A
     * null view forces the switch even if the deal view is already active. Tapping the already
     * active toggle only re-checks it, so it cannot be turned off.
     */
    public void onClickViewDeal(View view) {
        if (view == null || !showDeal) {
            showDeal = true;
            tbDeal.setChecked(true);
            tbPending.setChecked(false);
            if (adapter.getSortType() == 1
                    || adapter.getSortType() == -1) {
                adapter.setSortType(0, false);
            } else {
                adapter.setSortType(1, false);
            }
            setupTitle();
        } else {
            tbDeal.setChecked(true);
        }
    }

    /**
     * Mirror of onClickViewDeal for the pending view. It passes true as the pending flag to the
     * sort.
     */
    public void onClickViewPending(View view) {
        if (view == null || showDeal) {
            showDeal = false;
            tbDeal.setChecked(false);
            tbPending.setChecked(true);
            if (adapter.getSortType() == 1
                    || adapter.getSortType() == -1) {
                adapter.setSortType(0, true);
            } else {
                adapter.setSortType(1, true);
            }
            setupTitle();
        } else {
            tbPending.setChecked(true);
        }
    }

    /**
     * Static, so one drawer object is shared by every instance of this screen. It is
     * re-initialised with the current activity on each call.
     */
    static TopNotiDrawer noti;

    final static String NOTI_ID_UPGRADE_PLAN = "Upgrade Plan for inventory";

    /**
     * Slot 1 shows an upgrade prompt when the plan does not allow count stock items. The button
     * opens the renew flow. When the plan is valid, slot 1 gets the same null-text call with the
     * flag set to true.
     */
    void setupNotification(int count) {
        if (noti == null) {
            noti = new TopNotiDrawer();
        }
        noti.initialize(this);

        if (!MyPlan.isPlanValidStockItem(this, count)) {
            int inventoryCount = MyPlan.getPlanInventory(this);
            noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, getString(R.string.noti_button_upgrade), getString(R.string.noti_text_inventory_not_enough, Integer.toString(inventoryCount), MyPlan.getPlanName(this)), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.getUI().onClickRenew(BrowseInventory.this);
                }
            });
        } else {
            noti.setupNoti(1, NOTI_ID_UPGRADE_PLAN, null, null, true, null);
        }
        // Slots 2 to 5 always receive no id, no text and no action, with the flag set to true, on
        // every load.
        noti.setupNoti(TopNotiDrawer.NOTI_WARNING, null, null, null, true, null);
        noti.setupNoti(TopNotiDrawer.NOTI_MSG_BLUE, null, null, null, true, null);
        noti.setupNoti(TopNotiDrawer.NOTI_MSG_GREEN, null, null, null, true, null);
        noti.setupNoti(TopNotiDrawer.NOTI_MSG_GRAY, null, null, null, true, null);
    }

    /**
     * Lets anonymous callbacks and TaskHelper get the activity as an Activity.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Supplies the drawer rows in this order: search (-2), list all (-1), category header (1),
     * category names, supplier header (2), supplier names. Integer items are actions or headers,
     * and String items are filter values. The activity's click handler reverses this layout from
     * the position.
     */
    class DrawerAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Position of the highlighted row. -1 means none.
         */
        int selected = -1;

        public void setSelected(int position) {
            selected = position;
        }

        public DrawerAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two action rows plus each name array and its header. With three categories and one
         * supplier entry, the count is 2 + 4 + 2 = 8. Before the first load both arrays are null,
         * leaving only the two action rows.
         */
        @Override
        public int getCount() {
            int count = 2;
            if (categoryItems != null) {
                count += (categoryItems.length + 1);
            }
            if (supplierItems != null) {
                count += (supplierItems.length + 1);
            }
            return count;
        }

        /**
         * Works through the sections in order, subtracting each section's size from position until
         * it lands inside one. A position past the last supplier entry returns null.
         */
        @Override
        public Object getItem(int position) {
            if (position == 0) {
                return -2;
            } else if (position == 1) {
                return -1;
            }
            position = position - 1 - 1;
            if (categoryItems != null) {
                if (position == 0) {
                    return 1;
                } else {
                    position -= 1;
                    if (position < categoryItems.length) {
                        return categoryItems[position];
                    } else {
                        position -= categoryItems.length;
                    }
                }
            }
            if (supplierItems != null) {
                if (position == 0) {
                    return 2;
                } else {
                    position -= 1;
                    if (position < supplierItems.length) {
                        return supplierItems[position];
                    }
                }
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        static final int LIST_ITEM_TYPE_1 = 0;
        static final int LIST_ITEM_TYPE_2 = 1;

        /**
         * Two view types: type 1 marks a header row and type 2 any other row. isEnabled relies on
         * this value to disable header taps.
         */
        @Override
        public int getItemViewType(int position) {
            int listItemType = LIST_ITEM_TYPE_2;
            if (position >= 2) {
                int pos = position - 2;
                if (categoryItems != null) {
                    if (pos == 0) {
                        listItemType = LIST_ITEM_TYPE_1;
                    } else if (pos > categoryItems.length) {
                        pos -= categoryItems.length + 1;
                        if (pos == 0) {
                            listItemType = LIST_ITEM_TYPE_1;
                        }
                    }
                }
            }

            return listItemType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // header rows are not selectable
            int itemType = getItemViewType(position);
            return (itemType != LIST_ITEM_TYPE_1);
        }

        /**
         * One layout serves every row. Header items show the header part with a title. Action
         * items and names show the content part, and action items also get an icon. Only action
         * and name rows are tagged, and the activity's click handler reads that tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int listItemType = getItemViewType(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_edit_menu_drawer,
                        null);
            }

            Object o = getItem(position);
            if (o != null) {
                LinearLayout layoutHeader = (LinearLayout) convertView.findViewById(R.id.layoutHeader);
                LinearLayout layoutContent = (LinearLayout) convertView.findViewById(R.id.layoutContent);
                if (o instanceof Integer) {
                    Integer i = (Integer) o;
                    // Non-negative integers are section headers: 1 is categories and 2 is
                    // suppliers.
                    if (i >= 0) {
                        layoutHeader.setVisibility(View.VISIBLE);
                        layoutContent.setVisibility(View.GONE);
                        ImageView imageViewHeaderImage = (ImageView) convertView.findViewById(R.id.imageViewHeaderImage);
                        TextView textViewHeaderName = (TextView) convertView.findViewById(R.id.textViewHeaderName);
                        imageViewHeaderImage.setVisibility(View.GONE);
                        if (i == 1) {
                            textViewHeaderName.setText(parent.getContext().getString(R.string.title_category));
                        } else if (i == 2) {
                            textViewHeaderName.setText(parent.getContext().getString(R.string.title_supplier));
                        }
                    } else {
                        layoutHeader.setVisibility(View.GONE);
                        layoutContent.setVisibility(View.VISIBLE);
                        TextView textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
                        ImageView imageViewContent = (ImageView) convertView.findViewById(R.id.imageViewContentImage);
                        imageViewContent.setVisibility(View.VISIBLE);
                        if (i == -1) {
                            textViewContent.setText(parent.getContext().getString(R.string.title_list_all));
                            imageViewContent.setImageResource(R.drawable.item_icon_list_all);
                        } else if (i == -2) {
                            textViewContent.setText(parent.getContext().getString(R.string.title_search));
                            imageViewContent.setImageResource(R.drawable.item_icon_search);
                        }
                        // Tagging with the Integer lets the click handler tell the search and
                        // list-all actions apart from name rows.
                        convertView.setTag(o);
                        if (position == selected) {
                            convertView.setBackgroundColor(getResources().getColor(R.color.blue_select_v2));
                        } else {
                            convertView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                } else if (o instanceof String) {
                    layoutHeader.setVisibility(View.GONE);
                    layoutContent.setVisibility(View.VISIBLE);
                    TextView textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
                    ImageView imageViewContent = (ImageView) convertView.findViewById(R.id.imageViewContentImage);
                    imageViewContent.setVisibility(View.INVISIBLE);
                    String s = (String) o;
                    textViewContent.setText(s);
                    convertView.setTag(s);
                    if (position == selected) {
                        convertView.setBackgroundColor(getResources().getColor(R.color.blue_select_v2));
                    } else {
                        convertView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            return convertView;
        }

    }

}
