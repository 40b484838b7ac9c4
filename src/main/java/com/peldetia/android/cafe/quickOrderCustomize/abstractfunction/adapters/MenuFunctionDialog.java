/*
 * Shows a dish picker inside an AlertDialog sized to the host's order grid, where the user browses
 * dishes by category in a grid or list view or searches them by name; a tapped dish is reported
 * through a MenuFunctionListener. openDialog builds the dialog, and once it is shown
 * LoadingAsyncTask reads categories, category masters and enabled dishes from the DishManager off
 * the main thread. Back on the main thread it builds the grid, list and search adapters, fills the
 * category spinner, applies the starting selection picked by isfrom and the current option, and
 * shows the current display. SearchAsyncTask filters dishes by keyword, with updateCount folding
 * keystrokes into at most one follow-up run and isLoadingBusy suppressing searches during loading.
 * Dismissing the dialog makes queued searches skip their work.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.MenuFunctionListener;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.ParentActionConfigMenuDialog;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MenuFunctionDialog implements AdapterView.OnItemClickListener {
    private static final String TAG = "CommonFunctionDialog";

    Activity activity;
    DishManager manager;

    TextView searchNoResult;
    private View view;
    ListView listSearch;
    Spinner sCategory;
    /**
     * One entry per enabled category master, filled by LoadingAsyncTask. Each master's tag holds
     * its List<CategoryPriceDish>, which the spinner selection and the search both read back by
     * casting. Its size also marks where the "All" and plain category entries start in the
     * spinner.
     */
    List<CategoryMaster> listCategoryMaster;
    /**
     * One CategoryPriceDish per category group from the manager, rebuilt on each full load. It is
     * shown for "All" and the plain category entries, and it is searched unless searchPromo is
     * set.
     */
    List<CategoryPriceDish> listCategoryPriceDish;

    private View layoutCategory, layoutSearch;

    /**
     * GRID and LIST are saved through PrefManager.setQuickDishView and read back as the starting
     * display, so changing these values changes the meaning of stored settings.
     */
    private interface Display {
        int GRID = 1;
        int LIST = 2;
        int SEARCH = 4;
    }
    /**
     * Current mode, one of the Display values. updateChangeButton shows the views for it, and the
     * tasks use it to pick which adapter to refresh.
     */
    int display;

    private ImageButton bList, bGrid, bSearch;
    ProgressBar searchProgress;
    /**
     * The grid and list adapters start on the first master's dishes and are switched by the
     * spinner; the search adapter is filled only by SearchAsyncTask.
     */
    MenuAdapter adapterGrid, adapterList, adapterSearch;
    ListView gridView, listView;

    private BrowseQuick browseQuick;

    private final int delayForUpdate = 1;
    /**
     * True from a LoadingAsyncTask's onPreExecute until its onPostExecute. A second
     * LoadingAsyncTask that finds it set runs as cancelled, and SearchUpdate ignores keystrokes
     * while it is set.
     */
    private final AtomicBoolean isLoadingBusy = new AtomicBoolean(false);

    EditText searchKeyword = null;
    /**
     * Enabled dishes, loaded lazily from the manager by whichever task runs first. Only the search
     * path that runs without category masters filters it.
     */
    List<Dish> lSearchDishes = null;
    private ImageView imageClearSearch = null;

    /**
     * Set after an Enter key, so that the next printable key clears the keyword before it is
     * typed.
     */
    private boolean resetSearch = false;

    /**
     * isfrom selects how initAutoSelection picks the starting view, and mCategory is read
     * according to it: a numeric category id for "category", a master name for "promotion", a
     * search keyword for "item". isfrom must not be null, as it is compared with compareTo.
     * searchPromo takes the same preference that leaves the plain category labels out of the
     * spinner.
     */
    public MenuFunctionDialog(BrowseQuick browseQuick, Activity activity, DishManager manager, String mCategory, String isfrom){
        this.browseQuick=browseQuick;
        this.activity  = activity;
        this.manager   = manager;
        this.currentOption=mCategory;
        this.isfrom=isfrom;
        this.searchPromo = PrefManager.getShowCategoryGroupingOnly(activity, "_order");
    }

    /**
     * Receives the selected dish and is also handed to every MenuAdapter built later.
     */
    private MenuFunctionListener completeListener;
    /**
     * Must run before the rest of the view code, since it inflates the layout and binds the views
     * that the other methods and tasks use.
     */
    public void openDialog(MenuFunctionListener custome){
        completeListener=custome;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.browse_quick_dish_view, null);

        builder.setView(view);

        initIds();

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel hands control back through ParentActionConfigMenuDialog instead of
                // reporting a selection.
                ParentActionConfigMenuDialog.getInstance().menuReturnParent();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if(manager != null){
                    // The argument 1 asks for a full load; LoadingAsyncTask returns null at once
                    // for any other value.
                    TaskHelper.execute(activity, new LoadingAsyncTask(), new Integer[]{1});
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface p1) {
                // A negative counter makes any queued SearchAsyncTask skip its search, and
                // onPostExecute's compareAndSet(1, 0) leaves it negative.
                updateCount.set(-100);
            }
        });

        // Requested before show(), since a window feature has to be set before the dialog's
        // content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(browseQuick.layoutLadscalpeGirdviewOrder != null){
            // Aligns the dialog's left edge with the host's order grid when that view exists.
            dialog.getWindow().getAttributes().x = (int) (browseQuick.layoutLadscalpeGirdviewOrder.getX());
        }

        dialog.show();

        if(browseQuick.layoutLadscalpeGirdviewOrder != null){
            // Applied once the dialog is shown, giving it the width and height of the host's order
            // grid.
            dialog.getWindow().setLayout(browseQuick.layoutLadscalpeGirdviewOrder.getWidth(),browseQuick.layoutLadscalpeGirdviewOrder.getHeight() );
        }

        if(custome != null){
            // Hands the shown dialog to the listener.
            custome.getAlertDialog(dialog);
        }
    }

    /**
     * Shared click handler for the grid, list and search lists. The row's tag carries the
     * PriceDish, and rows whose tag is null or anything else are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
        if(view.getTag() != null && view.getTag() instanceof PriceDish){
            PriceDish dish = (PriceDish) view.getTag();
            if(completeListener != null){
                completeListener.onSelectItem(dish);
            }
        }

    }

    /**
     * The mode buttons change display and call updateChangeButton, which needs the grid and list
     * adapters that exist only after LoadingAsyncTask finishes.
     */
    private void initIds() {
        searchNoResult = (TextView) view.findViewById(R.id.textViewSearchResult);
        bList = (ImageButton) view.findViewById(R.id.buttonList);
        bGrid = (ImageButton) view.findViewById(R.id.buttonGrid);
        bSearch = (ImageButton) view.findViewById(R.id.buttonSearch);

        layoutSearch = view.findViewById(R.id.layoutSearch);
        layoutCategory = view.findViewById(R.id.layoutCategory);

        gridView = (ListView) view.findViewById(R.id.gridMainView);
        listView = (ListView) view.findViewById(R.id.listView);
        listSearch = (ListView) view.findViewById(R.id.listSearch);
        searchKeyword = (EditText) view.findViewById(R.id.editTextSearch);
        searchProgress = (ProgressBar) view.findViewById(R.id.progressBarLoading);
        imageClearSearch = (ImageView) view.findViewById(R.id.imageButtonClear);
        sCategory = (Spinner) view.findViewById(R.id.spinnerCategory);

        bSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is not saved as a preference, so a later dialog does not restore it from
                // settings.
                display = Display.SEARCH;
                updateChangeButton();
            }
        });

        bGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display = Display.GRID;
                // Persisted so that initAutoSelection starts the next dialog in this mode.
                PrefManager.setQuickDishView(activity, display);

                updateChangeButton();
            }
        });

        bList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                display = Display.LIST;
                PrefManager.setQuickDishView(activity, display);

                updateChangeButton();
            }
        });
    }


    /**
     * Width of the default display in pixels. Display.getSize exists from API 13, so older
     * versions fall back to getWidth.
     */
    public  int getScreenWidth()
    {
        WindowManager w = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        android.view.Display d = w.getDefaultDisplay();
        int width = 0;
        if (Build.VERSION.SDK_INT > 12)
        {
            Point size = new Point();
            d.getSize(size);
            width = size.x;
        }
        else
        {
            width = d.getWidth();
        }
        return width;
    }

    /**
     * Column count is the integer quotient of screen width by layoutContent_width, e.g. 1080 / 300
     * = 3 columns of 360 px each. If the dimension is wider than the screen, a single column is
     * used.
     */
    void initGridView(List<CategoryPriceDish> mListCategoryPriceDish) {

        int col = Math.max(1, getScreenWidth() / activity.getResources().getDimensionPixelOffset(R.dimen.layoutContent_width));

        int col_width = getScreenWidth() / col;

        adapterGrid = new MenuAdapter(activity, mListCategoryPriceDish, R.layout.show_dish_list_grid, false, col, false, col_width,"function",completeListener);
        gridView.setAdapter(adapterGrid);

        gridView.setOnItemClickListener(this);
    }

    /**
     * Spinner position recorded on each touch, before the touch can change the selection.
     */
    int prevSelection;

    /**
     * The labels come from LoadingAsyncTask: master entries first, then "All" if present, then
     * plain categories. The selection listener depends on that order.
     */
    private void initCategory(List<String> sCategoryName) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                PrefManager.getEnableDarkMode(activity)?R.layout.spinner_layout_darkmode:R.layout.spinner_layout,
                sCategoryName);
        adapter.setDropDownViewResource(PrefManager.getEnableDarkMode(activity)?R.layout.spinner_dropdown_layout_darkmode:R.layout.spinner_dropdown_layout);

        sCategory.setAdapter(adapter);
        sCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Entries after the category masters: "All" maps to -1, then the plain categories from 0
                List<CategoryPriceDish> reallist = null;
                int category = -1;
                // Example with masters Lunch and Promo: positions 0 and 1 show their own lists
                // with category -1. Position 2 ("All") gives 2 - 2 - 1 = -1, and position 3 gives
                // 0, the first plain category, over the full list.
                if (position < listCategoryMaster.size()) {
                    reallist = (List<CategoryPriceDish>) listCategoryMaster.get(position).getTag();
                } else {
                    category = position - listCategoryMaster.size() - 1;
                    reallist = listCategoryPriceDish;
                }

                // Both adapters get the same list and category, so switching between grid and list
                // keeps the selection.
                adapterList.update(reallist);
                adapterList.setCategory(category);
                adapterList.notifyDataSetInvalidated();

                adapterGrid.update(reallist);
                adapterGrid.setCategory(category);
                adapterGrid.notifyDataSetInvalidated();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        sCategory.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /* onTouch event of the Spinner */
                prevSelection = sCategory.getSelectedItemPosition();//Update prevSelection before selection change
                Log.i(TAG, "[onTouch] - prevSelection: " + prevSelection);
                // Returning false leaves the touch to the spinner, so it still opens.
                return false;
            }
        });
    }

    /**
     * Index of the first label containing type as a substring, or -1. Substring matching lets a
     * bare name match a label that carries a count suffix such as "Lunch (5)"; when several labels
     * contain it, the first wins.
     */
    public int checkIsExits(List<String> list, String type){

        for(int i=0; i<list.size(); i++){
            if (list.get(i).contains(type) ){
                System.out.println(type);
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs after the adapters, spinner and search exist, and before updateChangeButton, which then
     * applies the display chosen here. Keyword text set here reaches SearchUpdate through the text
     * watcher, which ignores it because isLoadingBusy is still set. The search modes therefore
     * start their own SearchAsyncTask.
     */
    private void initAutoSelection(List<String> listCategoryName) {
        // Starts from the saved grid or list mode; the search modes below override it.
        display = PrefManager.getQuickDishView(activity);
        if(isfrom.compareTo("category")==0){

            // currentOption must be a numeric id here, or parseInt throws.
            int category_id=Integer.parseInt(currentOption);
            List<CategoryGroup> groups = manager.listCategory();
            for (int i =0; i<groups.size();i++) {
                CategoryGroup group = groups.get(i);
                if (group.getCategory().getId()==category_id){
                    if(checkIsExits(listCategoryName, group.getCategory().getDisplayName(false))>=0) {
                        sCategory.setSelection(checkIsExits(listCategoryName, group.getCategory().getDisplayName(false)));
                    }
                    break;
                }
            }

        }else if(isfrom.compareTo("promotion")==0){

            String promotion_name=currentOption;
            // A selection is made only when at least one master exists; the promotion name is
            // matched against the labels.
            for (int i =0; i<listCategoryMaster.size();i++) {
                if(checkIsExits(listCategoryName, promotion_name)>=0) {
                    sCategory.setSelection(checkIsExits(listCategoryName, promotion_name));
                    break;
                }
            }
        }else if (isfrom.compareTo("item") ==0){
            display= Display.SEARCH;
            searchKeyword.setText(currentOption);
            // Started directly, because the text watcher's search is ignored during loading.
            TaskHelper.execute(activity, new SearchAsyncTask(), new Integer [] { 1 });
        }else if(isfrom.compareTo("promotion_menu")==0){
            if(listCategoryMaster.size()>0) {
                if(checkIsExits(listCategoryName, listCategoryMaster.get(0).getName(false))>=0) {
                    sCategory.setSelection(checkIsExits(listCategoryName, listCategoryMaster.get(0).getName(false)));
                }
            }
        }else if(isfrom.compareTo("category_menu") ==0){
            List<CategoryGroup> groups = manager.listCategory();
            if(groups.size()>0) {
                CategoryGroup group = groups.get(0);
                if (checkIsExits(listCategoryName, group.getCategory().getDisplayName(false)) >= 0) {
                    sCategory.setSelection(checkIsExits(listCategoryName, group.getCategory().getDisplayName(false)));
                }
            }
        }else if(isfrom.compareTo("item_price") ==0){

            display= Display.SEARCH;
            searchKeyword.setText("");
            TaskHelper.execute(activity, new SearchAsyncTask(), new Integer [] { 1 });


        }else if(isfrom.compareTo("menu")==0){

            // The "All" entry is built from the order_category_all string, so this matches only if
            // that string's text contains "All".
            String promotion_name="All";
            for (int i =0; i<listCategoryName.size();i++) {
                if(checkIsExits(listCategoryName, promotion_name)>=0) {
                    sCategory.setSelection(checkIsExits(listCategoryName, promotion_name));
                    break;
                }
            }

        }


    }


    /**
     * Set by the constructor and read by initAutoSelection and updateChangeButton.
     */
    private String currentOption,isfrom;

    /**
     * Single-column adapter that shares the row click handler with the grid.
     */
    void initListView(List<CategoryPriceDish> LCPD) {
        adapterList = new MenuAdapter(activity, LCPD, R.layout.show_dish_list, false, 1, true, 0,"function",completeListener);
        listView.setAdapter(adapterList);

        listView.setOnItemClickListener(this);
    }


    /**
     * The button for the current mode is disabled and the others enabled. It calls
     * notifyDataSetChanged on the grid or list adapter, so it must not run before LoadingAsyncTask
     * has created them.
     */
    private void updateChangeButton() {

        searchNoResult.setVisibility(View.GONE);

        if (display == Display.SEARCH) {
            bGrid.setEnabled(true);
            bList.setEnabled(true);
            bSearch.setEnabled(false);
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            layoutCategory.setVisibility(View.GONE);
            if ((isfrom.compareTo("promotion")==0 || isfrom.compareTo("category")==0) && searchKeyword.getText().toString().isEmpty()) {
                searchKeyword.setText("");
            }
            listSearch.setVisibility(View.VISIBLE);
            layoutSearch.setVisibility(View.VISIBLE);
            searchKeyword.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchKeyword, InputMethodManager.SHOW_IMPLICIT);

            // With 0, LoadingAsyncTask loads nothing. Its onPostExecute only refreshes the adapter
            // of the current display, here the search one, then clears isLoadingBusy and closes
            // its progress dialog if it showed one.
            TaskHelper.execute(activity, new LoadingAsyncTask(), new Integer [] { 0 });
        } else {
            layoutSearch.setVisibility(View.GONE);
            layoutCategory.setVisibility(View.VISIBLE);

            // The keyboard can only be hidden through a window token, which is null while the
            // spinner is not attached.
            if (sCategory != null && sCategory.getApplicationWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(sCategory.getApplicationWindowToken(), 0);
            }
        }

        // Search mode matches neither branch, so the search views set above stay as they are.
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
     * The search adapter starts empty with category -1 and receives results only through
     * SearchAsyncTask.onPostExecute.
     */
    void initSearch() {
        if (listCategoryMaster != null && listCategoryMaster.size() > 0){
            adapterSearch = new MenuAdapter(activity, null, R.layout.show_dish_list, false, 1, false, 0,"function",completeListener);
            adapterSearch.setCategory(-1 );
        } else {
            adapterSearch = new MenuAdapter(activity, null, R.layout.show_dish_list, false, 1, false, 0,"function",completeListener);
            adapterSearch.setCategory(-1 );
        }
        listSearch.setAdapter(adapterSearch);
        listSearch.setOnItemClickListener(this);

        imageClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires the text watcher, which starts a new search over the empty
                // keyword.
                searchKeyword.setText("");
                resetSearch = false;
            }
        });

        searchKeyword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while there is text; emptying the field also
                // drops a pending reset.
                if (imageClearSearch != null) {
                    if (s.length() == 0){
                        imageClearSearch.setVisibility(View.GONE);
                        resetSearch = false;
                    } else
                        imageClearSearch.setVisibility(View.VISIBLE);
                }
                // Every change goes through SearchUpdate, which folds fast typing into at most one
                // follow-up search.
                SearchUpdate(1);
            }
        });

        searchKeyword.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // swallow the enter keys; the next printable key clears the keyword
                if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == 121) || (keyCode == 28)) {
                    // The action is not checked, so both the down and up events of these keys are
                    // consumed.
                    resetSearch = true;
                    return true;
                } else if ((event.getAction() == KeyEvent.ACTION_DOWN) && TextUtils.isGraphic(event.getDisplayLabel())) {
                    if (resetSearch) {
                        resetSearch = false;
                        searchKeyword.setText("");
                    }
                }
                return false;
            }
        });

        // Clears the keyword and runs an initial search over it, since the text watcher's search
        // is ignored while loading is still busy.
        searchKeyword.setText("");
        // Starts only when no search is counted yet; the counter then reads at least 1 until that
        // search finishes.
        if (updateCount.getAndAdd(1) == 0) {
            TaskHelper.execute(activity, new SearchAsyncTask(), new Integer [] { 1 });
        }


        listSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolling the results hides the keyboard, provided the field is attached to a
                // window.
                if (searchKeyword != null && searchKeyword.getWindowToken() != null){
                    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchKeyword.getWindowToken(), 0);
                }
            }
        });


    }

    /**
     * 0 means no search in flight, 1 a search running or queued, above 1 that changes arrived
     * since it started; dismissal sets it to -100.
     */
    AtomicInteger updateCount = new AtomicInteger(0);

    /**
     * Coalesces bursts of keystrokes. Only the call that finds the counter at 0 starts a task.
     * Later calls just raise the counter, and onPostExecute reruns the search once if it is still
     * above 1. Calls are ignored entirely while LoadingAsyncTask holds isLoadingBusy.
     */
    public void SearchUpdate(int msDelay) {
        if (!isLoadingBusy.get()) {
            if (updateCount.getAndAdd(1) == 0) {
                TaskHelper.execute(activity, new SearchAsyncTask(), new Integer [] { msDelay });
            } else
                DishManager.eventInfo(TAG, "Search count:" + updateCount.get());
        }
    }

    /**
     * Reads the keyword field after a short sleep, filters dishes off the main thread, and puts
     * the result into the search adapter.
     */
    class SearchAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {

        @Override
        protected void onPreExecute() {
            searchNoResult.setVisibility(View.GONE);

            // The progress bar shows only in search mode, and onPostExecute hides it in any mode.
            if (display == Display.SEARCH)
                searchProgress.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        /**
         * Once masters are loaded, it scans each enabled master's lists and then, unless
         * searchPromo is set, the plain categories, keeping a group of matching prices per
         * category. Before masters are loaded, it filters the enabled dish list into a single
         * group. The parameter shadows the EditText field of the same name.
         */
        public List<CategoryPriceDish> searchKeyword(String keyword) {
            List<PriceDish> listPrice;
            CategoryPriceDish categoryPriceDish;
            List<CategoryPriceDish>lcpd=new ArrayList<CategoryPriceDish>();

            String realKeyword = keyword.toLowerCase();
            if (listCategoryMaster != null) {
                int totalItems = 0;
                for(CategoryMaster categorymast : listCategoryMaster){
                    // Skips masters that fail the enable check with the same value 1 used when
                    // loading, and those whose tag is not a list.
                    if(!CategoryMaster.checkCategoryMasterEnable(categorymast, 1) || categorymast.getTag() == null || !(categorymast.getTag() instanceof List))
                        continue;

                    List<CategoryPriceDish> tmpList = (List<CategoryPriceDish>) categorymast.getTag();
                    for(CategoryPriceDish item : tmpList){
                        listPrice = new ArrayList<PriceDish>();
                        for(PriceDish priceDish : item.lPrice){
                            if(priceDish.getDish().matchName(realKeyword)){
                                listPrice.add(priceDish);
                                totalItems ++;
                            }
                        }

                        if (!listPrice.isEmpty()){
                            Category category = new Category();
                            // Master results get a fresh Category labelled "[Master] Category", so
                            // one category under two masters shows as two distinguishable groups.
                            category.setDiplayName("[" + categorymast.getName(false) + "] " + item.getCategory().getDisplayName(false));
                            categoryPriceDish = new CategoryPriceDish(manager, category,  listPrice);
                            lcpd.add(categoryPriceDish);
                        }

                        // stop once more than 200 items were found
                        if(totalItems > 200){
                            // The check runs only after a whole category, so the result can pass
                            // 200: with 190 matches found, a category adding 30 returns 220.
                            return lcpd;
                        }

                    }
                }

                // totalItems carries over from the master scan, so the 200 cap covers both scans
                // together.
                if(listCategoryPriceDish != null && listCategoryPriceDish.size() > 0 && !searchPromo){
                    for(CategoryPriceDish item : listCategoryPriceDish){
                        listPrice = new ArrayList<PriceDish>();
                        for(PriceDish priceDish : item.lPrice){
                            if(priceDish.getDish().matchName(realKeyword)){
                                listPrice.add(priceDish);
                                totalItems ++;
                            }
                        }

                        if (!listPrice.isEmpty()){
                            // Plain categories keep their own Category, so their group labels have
                            // no prefix.
                            Category category = item.getCategory();
                            categoryPriceDish = new CategoryPriceDish(manager, category,  listPrice);
                            lcpd.add(categoryPriceDish);
                        }

                        if(totalItems > 200){
                            return lcpd;
                        }

                    }
                }
            }
            else {
                List<Dish> listSearch = null;
                // An empty keyword returns every enabled dish.
                if (TextUtils.isEmpty(realKeyword))
                    listSearch = lSearchDishes;
                else {
                    listSearch = new ArrayList<Dish>();
                    for (Dish dish : lSearchDishes) {
                        if (dish.match(manager, realKeyword))
                            listSearch.add(dish);
                    }
                }
                if (listSearch == null || listSearch.size() == 0) {
                    DishManager.eventError(TAG, "no search result");
                    // null makes onPostExecute show the no-result text.
                    return null;
                } else {
                    lcpd=new ArrayList<CategoryPriceDish>();
                    categoryPriceDish = new CategoryPriceDish(manager, listSearch);
                    lcpd.add(categoryPriceDish);
                }
            }


            return lcpd;

        }

        @Override
        protected List<CategoryPriceDish> doInBackground(Integer... params) {
            try {
                if (params[0] != 0) {
                    // params[0] is a delay in milliseconds; the callers here pass 1.
                    Thread.sleep(params[0]);
                }
                // Setting 1 here marks a run in progress, so keystrokes arriving during this search
                // raise it above 1, which triggers exactly one follow-up run.
                if (updateCount.get() >= 0) {
                    updateCount.set(1);
                    String strSearch = null;
                    if (searchKeyword != null)
                        strSearch = searchKeyword.getText().toString().trim().toLowerCase();

                    // Loaded here too, in case no LoadingAsyncTask has filled it yet.
                    if (lSearchDishes == null)
                        lSearchDishes = manager.listEnableDish();

                    if (lSearchDishes == null || lSearchDishes.isEmpty()) {
                        DishManager.eventError("TAG", "search listStock is empty");
                        // Cleared so that the next search loads the list again.
                        lSearchDishes = null;
                        return null;
                    }

                    return searchKeyword(strSearch);
                }
            } catch (Exception e) {
                DishManager.eventError(TAG, "SearchAsyncTask has encountered " + e.getClass().toString() + ": " + e.getMessage());
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CategoryPriceDish> liststock) {
            searchProgress.setVisibility(View.GONE);
            if (liststock != null) {
                searchNoResult.setVisibility(View.GONE);
                adapterSearch.update(liststock);
                adapterSearch.notifyDataSetInvalidated();

            } else {
                searchNoResult.setVisibility(View.VISIBLE);
                adapterSearch.update(null);
                adapterSearch.notifyDataSetInvalidated();
                DishManager.eventError(TAG, "Serach count 2:" + updateCount.get());
            }
            // Example: typing "t" moves 0 to 1 and starts a task, and "e" and "a" during that run
            // raise it to 3. onPostExecute sees 3 and starts one more task, whose doInBackground
            // resets it to 1 and reads "tea"; that task's onPostExecute finds 1 and sets 0.
            if (updateCount.get() > 1) {
                TaskHelper.execute(activity, new SearchAsyncTask(), new Integer [] { 1 });
            } else {
                // compareAndSet resets only a finished run, so a negative value from dismissal is
                // left as it is.
                updateCount.compareAndSet(1, 0);
            }

            super.onPostExecute(liststock);
        }

    }

    /**
     * With argument 1 it rebuilds the category data from the manager and returns the list shown
     * first, and onPostExecute then builds all the views. With any other argument it builds
     * nothing and only refreshes the current adapter.
     */
    class LoadingAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {
        Dialog dialog = null;

        /**
         * Spinner labels, ordered by the inserts below: master entries, then "All", then plain
         * categories.
         */
        List<String> listCategoryName = new ArrayList<>();
        List<Integer> listCategoryIndex = new ArrayList<>();

        boolean reload = false;

        /**
         * True when another load already held isLoadingBusy at onPreExecute. A cancelled run shows
         * no progress dialog and skips the adapter refresh, but still builds views if it returns
         * data.
         */
        Boolean cancel;

        @Override
        protected void onPreExecute() {

            if (isLoadingBusy.getAndSet(true)) {
                cancel = true;
            } else {
                cancel = false;
                // Not cancelable, so the back key cannot close it; onPostExecute dismisses it.
                dialog = ProgressDialog.show(activity, null, activity.getText(R.string.dialog_loading), false, false);
            }
            super.onPreExecute();
        }

        @Override
        protected List<CategoryPriceDish> doInBackground(Integer... values) {
            if ((values[0] != 1) || (manager == null))
                return null;

            reload = true;

            if (lSearchDishes == null)
                lSearchDishes = manager.listEnableDish();


            List<CategoryGroup> listCategoryGroup = manager.listCategory();
            // Replaced rather than cleared, so lists handed to adapters earlier keep their old
            // content.
            listCategoryPriceDish = new ArrayList<CategoryPriceDish>();
            Boolean containPromo = false;
            listCategoryMaster = manager.getCategoryMasterEnable(1);
            if (listCategoryMaster.size() > 0) {
                for(CategoryMaster categoryMaster : listCategoryMaster){
                    // Each master's tag gets a fresh list, which the group loop below fills.
                    categoryMaster.setTag(new ArrayList<CategoryPriceDish>());
                }
            }


            int allIndex = 0, allDishItem = 0;
            for(CategoryGroup categoryGroup : listCategoryGroup){
                CategoryPriceDish cpdItem = new CategoryPriceDish(manager, categoryGroup, null, false, null);
                // With the grouping-only preference, plain categories are still built and counted
                // toward "All" but get no spinner label.
                if (!PrefManager.getShowCategoryGroupingOnly(activity, "_order")){
                    listCategoryIndex.add(allIndex);
                    listCategoryName.add(activity.getString(R.string.order_category_name, categoryGroup.getCategory().getDisplayName(false), Integer.toString(cpdItem.getDishCount())));
                    allIndex ++;
                }
                allDishItem += cpdItem.getDishCount();

                listCategoryPriceDish.add(cpdItem);

                if (listCategoryMaster.size() > 0) {
                    CategoryPriceDish cpdItemMaster;
                    long categoryId = cpdItem.getCategory().getId();
                    for(int i = 0; i < listCategoryMaster.size(); i++){
                        CategoryMaster menuMaster = listCategoryMaster.get(i);
                        // A master defines its content by categories, by prices or by items,
                        // checked in that order. A listed category adds a copy of the whole group,
                        // while prices or items yield only the group's matching prices and are
                        // added when non-empty.
                        if (menuMaster.getlCategory() != null && !menuMaster.getlCategory().isEmpty()){
                            for(Category category : menuMaster.getlCategory()){
                                if (categoryId == category.getId()){
                                    cpdItemMaster = new CategoryPriceDish(cpdItem, menuMaster);
                                    ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpdItemMaster);
                                    containPromo = true;
                                    // Stops after the first match, so a category listed twice
                                    // under one master is added once.
                                    break;
                                }
                            }
                        } else if (menuMaster.getlPrice() != null && !menuMaster.getlPrice().isEmpty()) {
                            cpdItemMaster = new CategoryPriceDish(manager, categoryGroup, menuMaster, false, menuMaster.getlPrice());
                            if (cpdItemMaster.getPrices() != null && !cpdItemMaster.getPrices().isEmpty()) {
                                ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpdItemMaster);
                                containPromo = true;
                            }
                        } else if (menuMaster.getlItem() != null && !menuMaster.getlItem().isEmpty()) {
                            cpdItemMaster = new CategoryPriceDish(manager, categoryGroup, menuMaster, menuMaster.getlItem());
                            if (cpdItemMaster.getPrices() != null && !cpdItemMaster.getPrices().isEmpty()) {
                                ((List<CategoryPriceDish>) listCategoryMaster.get(i).getTag()).add(cpdItemMaster);
                                containPromo = true;
                            }
                        }
                    }
                }
            }


            if (listCategoryMaster.size() > 0) {

                for(int i = 0; i < listCategoryMaster.size(); i++){
                    CategoryMaster menuMaster = listCategoryMaster.get(i);
                    int totalItems = 0;
                    List<CategoryPriceDish> tmpMenuCPD = (List<CategoryPriceDish>) menuMaster.getTag();

                    for(CategoryPriceDish cpd : tmpMenuCPD)
                        totalItems += cpd.getDishCount();

                    // Inserting at i puts the master labels, in master order, before the plain
                    // category labels already added, e.g. "Lunch (5)".
                    listCategoryName.add(i, menuMaster.getName(false) + " ("+ totalItems +")");

                    listCategoryIndex.add(allIndex);
                    allIndex ++;
                }

            }

            // the "All" entry goes right after the category masters
            if ((!containPromo || !PrefManager.getShowCategoryGroupingOnly(activity, "_order"))) {
                // "All" is left out only when some master received dishes and the grouping-only
                // preference is on, the case where no plain category labels exist either.
                listCategoryName.add(listCategoryMaster.size(), activity.getString(R.string.order_category_all, Integer.toString(allDishItem)));
                listCategoryIndex.add(allIndex);
            }


            // The grid and list start on the first master's dishes when masters exist, otherwise
            // on every category. An empty first-master list is still non-null, so the views are
            // built.
            if(listCategoryMaster != null && listCategoryMaster.size() > 0)
                return (List<CategoryPriceDish>) listCategoryMaster.get(0).getTag();
            else
                return listCategoryPriceDish;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CategoryPriceDish> liststock) {
            // Order matters. Adapters come first, since initCategory's listener and
            // updateChangeButton use them. initSearch runs before initAutoSelection, which may
            // start a search into adapterSearch, and initAutoSelection runs before
            // updateChangeButton, which applies the display it set.
            if (liststock != null) {
                initGridView(liststock);
                initListView(liststock);
                initSearch();
                initCategory(listCategoryName);
                initAutoSelection(listCategoryName);
                updateChangeButton();
            }

            // A run that started while another held the busy flag skips this refresh.
            if (!cancel) {
                if (display == Display.LIST)
                    adapterList.notifyDataSetChanged();
                else if (display == Display.GRID)
                    adapterGrid.notifyDataSetChanged();
                else if (display == Display.SEARCH)
                    adapterSearch.notifyDataSetChanged();
            }

            // Cleared only after the views are built, so keyword changes made during setup did not
            // start searches through SearchUpdate.
            isLoadingBusy.set(false);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            super.onPostExecute(liststock);
        }

    }


    /**
     * When true, searches look only inside category masters and skip the plain categories.
     */
    boolean searchPromo = false;
}
