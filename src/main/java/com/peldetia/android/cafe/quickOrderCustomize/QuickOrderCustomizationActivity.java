/*
 * Edits one saved quick-order profile: its pages and groups, each a grid of item cells, and for
 * every cell its function, colors, image, spacing, schedule and parent action, plus each page's or
 * group's grid properties. The profile is loaded from preferences by the index passed in the
 * intent, and its pages and groups are shown in two PageGroupAdapter grids, each ending with an
 * "Add Page" or "Add Group" placeholder entry. Selecting an entry points selectedPage or
 * selectedGroup at it and fills the preview grid through PagePreviewGridAdapter and the shared
 * QuickOrderCustomizePreviewUI. The item, property, arrange and profile dialogs change those model
 * objects in place. Nothing is stored until saveProfile writes the profile back at the same index
 * and finishes with a result.
 */
package com.peldetia.android.cafe.quickOrderCustomize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.ALBENEX.twoWayGridView.TwoWayAdapterView;
import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.control.ExpandedGridView;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.permissions.PermissionUtils;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.AbstractFunction;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.QuickCustomizeConfiguration;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.FunctionAdapater;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.ItemsArrangeAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PageGroupAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.adapter.PagePreviewGridAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.models.FunctionContainer;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.GroupPageInfo;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.quickOrderCustomize.utils.CommanAlertDialogUtils;
import com.peldetia.android.cafe.quickOrderCustomize.utils.EncodeDecodeImage;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.setting.PrefManager;
import com.mobeta.android.dslv.DragSortListView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import top.defaults.colorpicker.ColorPickerPopup;

/**
 * Acts as the listener for page and group selection from PageGroupAdapter, for taps on preview
 * grid cells and for the button row. All of these feed the shared selection fields below, so at
 * most one of selectedPage and selectedGroup is set after any selection.
 */
public class QuickOrderCustomizationActivity extends Activity implements PageGroupAdapter.PageAdapterListner, TwoWayAdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = QuickOrderCustomizationActivity.class.getSimpleName();
    /**
     * Null on tablets, where setUpTab is skipped; several methods test host to choose between
     * switching to the second tab and refreshing the preview directly.
     */
    private TabHost host;

    /**
     * Header for the current page or group: name, image and edit button are hidden by
     * onSelectNothing and shown again by setViewVisibleHide.
     */
    private TextView tvGroupName;
    private Spinner spinnerImageSize;
    private DishManager dishManager;

    private Spinner spinnerAlignLayoutImage;
    private Button btnEditGroupProprty;
    private Button btnArrange;

    //Page grid view
    private ExpandedGridView gridAddGroup;
    private ExpandedGridView gridAddPage;

    //Page action
    private CheckBox cbDefaultPage;
    private EditText etStartTimeHour;
    private EditText etStartTimeMinute;
    private EditText etEndTimeHour;
    private EditText etEndTimeMinute;
    private Switch switchFilterByDate;
    private Switch switchFilterByTime;
    private EditText etStartDate;
    private EditText etEndDate;
    /**
     * Recreated by initStartEndDate each time the item dialog opens; on save their picker widgets,
     * not the text fields, supply the date range.
     */
    DatePickerDialog datePickerDialogStartDate = null;
    DatePickerDialog datePickerDialogEndDate = null;
    /**
     * Holds the option string produced by the selected AbstractFunction; for functions that
     * support options, an empty value makes Save open the option editor instead of saving.
     */
    private EditText tvOptions;
    private PageGroupAdapter pageAdapter;
    private PageGroupAdapter groupAdapter;
    private Button btnEditProfile;

    // preview function image
    private RelativeLayout relPreviewMainParent;
    private RelativeLayout relpreviewchildmain;
    private RelativeLayout relchild2PreviewImage;
    private RelativeLayout relPreviewparentofText;
    private ImageView ivPreviewImage;
    EditText etText;
    private EditText etPreviewBgColor;
    private EditText etFunctionTextColor;
    private EditText etSpacingForImage;
    private EditText etSpacingForText;
    private Spinner spFunctions;
    private Spinner spFunctiontextSize;
    private LinearLayout llOptions;
    private TwoWayGridView gridViewPreview;
    private Spinner spOptions;
    /**
     * True until the function spinner's first selection callback after setFunctionListSpinnerV3;
     * that callback fills options from the edited item instead of opening the editor, then clears
     * the flag.
     */
    boolean isInitiallyOpenDialog = false;
    private Button btnSave;
    private Button btnExit;
    AlertDialog alertDialog;
    //GroupPageInfo
    private EditText etGroupPropertyName;
    private EditText etNoOfLines;
    private EditText etNoOfColumns;
    private EditText etNoOfRow;
    private EditText etSpaceBetweenGrid;
    private EditText etBgColor;
    private EditText etThickenessBorder;
    private EditText etBorderColor;
    private TextView tvpreviewFunctionName;
    private NestedScrollView parentScrollview;
    /**
     * Index 0 to 3 of the checked parent-action radio button, written by the radio group listener
     * in openDialogForItems or from the edited item, and copied into Items.parent_action on save.
     */
    int checkedAction;
    /**
     * Request codes for SelectImageActivity; onActivityResult uses them to decide whether the
     * encoded image goes to the property dialog's field or to the item dialog's field.
     */
    public static final int REQUEST_IMAGE_GROUP = 1001;
    public static final int REQUEST_IMAGE_FUNCTION = 1002;
    /**
     * Index into the preference profile list, read from the intent and reused by saveProfile to
     * overwrite the same entry.
     */
    int currentSelecetedProfilePos;
    /**
     * Name of the page marked as default; the property dialog checkbox changes it, and if it is
     * empty at save time the first page's name is used.
     */
    private String defualtPage;
    /**
     * Last color picked in any color popup, as hex digits without the leading '#'.
     */
    private String bgColor;
    private ImageView imgGroup;
    /**
     * Seven day switches, Monday at index 0 through Sunday at index 6; updateDaysSwitchButton and
     * saveDaysSwitchButton rely on this order.
     */
    private Switch[] switchDays;
    /**
     * Name chosen from the function spinner or from the page/group picker; for the "Page" and
     * "Group" functions it replaces the function name stored in the saved item.
     */
    String selectedPageGroupName;
    AbstractFunction selectedAbstractFunction;
    /**
     * Maps function names to their AbstractFunction, taken from QuickCustomizeConfiguration;
     * spinner entries missing here are reported as not configured.
     */
    HashMap<String, AbstractFunction> customizedHashMap;
    ItemsArrangeAdapter itemsArrangeAdapter;
    ProgressDialog progress;
    /**
     * Moves a dragged row: the item at from is read first, then removed and inserted at to. With
     * rows A, B, C, a drop from 0 to 2 removes A to leave B, C, then inserts it at index 2 to give
     * B, C, A.
     */
    private final DragSortListView.DropListener onDropDiscount = new DragSortListView.DropListener() {

        @Override
        public void drop(int from, int to) {
            Items item = (Items) itemsArrangeAdapter.getItem(from);
            itemsArrangeAdapter.notifyDataSetChanged();
            itemsArrangeAdapter.remove(from);
            itemsArrangeAdapter.insert(item, to);

        }
    };
    /**
     * Called by DragSortListView when a row is removed; drops the item at that index from the
     * arrange adapter.
     */
    private final DragSortListView.RemoveListener onRemoveDiscount = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            itemsArrangeAdapter.remove(which);
        }
    };
    /**
     * Auto-scroll speed while dragging: when w is above 0.8 the speed is the item count divided by
     * 0.001, so 20 rows give 20000; otherwise it grows linearly as 10 * w, for example 5 when w is
     * 0.5.
     */
    private final DragSortListView.DragScrollProfile ssProfileDiscount =
            new DragSortListView.DragScrollProfile() {
                @Override
                public float getSpeed(float w, long t) {
                    if (w > 0.8f) {
                        // Traverse all views in a millisecond
                        return ((float) itemsArrangeAdapter.getCount()) / 0.001f;
                    } else {
                        return 10.0f * w;
                    }
                }
            };

    /**
     * Converts dp to pixels with the display density; at density 2.0, 10 dp gives 20 px, and any
     * fraction is cut off by the int cast.
     */
    private static int dpToint(int dp, Activity activity) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    Items existingItem = null;
    private QuickOrderCustomizePreviewUI customizeUI;
    private Profile currentProfile = null;
    private Page selectedPage = null;
    private Group selectedGroup = null;
    private int actualWidth = 0;
    private int actualHeight = 0;
    private PagePreviewGridAdapter pagePreviewGridAdapter = null;
    private EditText etSelectImage = null;
    private EditText etGroupPageImageSelect = null;

    /**
     * Rounds the ratio down to an int, then to the highest power of two not above it, the form
     * BitmapFactory uses for inSampleSize. A ratio of 3.9 gives 3, then 2, and 5.0 gives 4.
     * Anything below 1 floors to 0, whose highest bit is 0, so it is mapped to 1 and no sampling
     * happens.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Chosen once in onCreate; it selects the layout, skips the tab host and uses two page/group
     * columns instead of three.
     */
    private boolean isTablet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView inflates the layout, or the inflated views
        // would not use it.
        DishManager.lockScreenOrientation(this);
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }

        // The tablet layout is used without a TabHost, which leaves host null for the life of the
        // activity.
        isTablet = isTablet(getApplicationContext());
        if (!isTablet) {
            setContentView(R.layout.activity_quick_order_customization);
        } else {
            setContentView(R.layout.activity_quick_order_customization_tablet);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The order below matters: the profile must be loaded, the views found and the screen
        // measured before initPaGeAndGroUp builds adapters and sizes grid columns from them.
        dishManager = DishManager.getInstance();
        customizeUI = QuickOrderCustomizePreviewUI.getCustomizeUI(QuickOrderCustomizationActivity.this);
        parseDataV3();
        QuickCustomizeConfiguration customizeConfiguration = QuickCustomizeConfiguration.getInstance();
        customizedHashMap = customizeConfiguration.getFunctionHashMap();
        initIDs();
        calculateScreenDiamention();

        if (!isTablet) setUpTab();
        initPaGeAndGroUp();
        // Nothing is selected yet, so the header stays hidden until a page or group is tapped.
        onSelectNothing();


    }

    /**
     * Reads current_profile_pos from the intent (0 when the extra is absent), loads that profile
     * from preferences and sets the activity title. The title later labels the first tab and is
     * saved as the profile name, so a profile without a name is titled "Profile Name".
     */
    private void parseDataV3() {
        if (getIntent().getIntExtra("current_profile_pos", 0) >= 0) {
            currentSelecetedProfilePos = getIntent().getIntExtra("current_profile_pos", 0);
            currentProfile = Profile.getProfileListFromPreference(getApplicationContext()).get(currentSelecetedProfilePos);
            if (currentProfile != null) {
                // The stored default page is kept only when non-empty; otherwise saveProfile later
                // chooses the first page.
                if (!TextUtils.isEmpty(currentProfile.getDefaultPage()))
                    defualtPage = currentProfile.getDefaultPage();
            }
            if (TextUtils.isEmpty(currentProfile.getProfile_name())) {
                setTitle("Profile Name");
            } else {
                setTitle(currentProfile.getProfile_name());
            }
        } else {
            setTitle("Profile Name");
        }
    }

    /**
     * Masks the screen-size bits of screenLayout; LARGE and XLARGE screens count as tablets,
     * normal and small screens get the tabbed phone layout.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Stores the full display width and height in pixels: above API 12 through Display.getSize, on
     * older releases through getWidth and getHeight.
     */
    private void calculateScreenDiamention() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT > 12) {
            Point size = new Point();
            display.getSize(size);
            actualWidth = size.x;
            actualHeight = size.y;
        } else {
            actualWidth = display.getWidth();
            actualHeight = display.getHeight();
        }
    }

    /**
     * Builds two tabs on phones: the first, with content layout1, is labelled with the current
     * title; the second, with content layout2, is labelled Page/Group and is the one
     * changePageGroupItems switches to after a selection. The first tab is current when setup
     * ends.
     */
    private void setUpTab() {
        host = (TabHost) findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("profile_name");
        spec.setContent(R.id.layout1);
        spec.setIndicator(createTabView(getTitle().toString(), 0));
        host.addTab(spec);

        //Tab 2
        TabHost.TabSpec spec3 = host.newTabSpec("page_group");
        spec3.setContent(R.id.layout2);
        spec3.setIndicator(createTabView("Page/Group", 1));
        host.addTab(spec3);
        host.setCurrentTabByTag("profile_name");

        // Moving to the page/group tab moves the underline, rebuilds the preview after layout, and
        // shows or hides the header by the selected positions, the page adapter checked before the
        // group adapter.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.compareTo("page_group") == 0) {
                    updateTabView(1);
                    updateGridPriviewConfig(false);
                    if (pageAdapter != null || groupAdapter != null) {
                        if (pageAdapter.getSelectedBtnPos() >= 0) {
                            setViewVisibleHide();
                        } else if (pageAdapter.getSelectedBtnPos() == -1) {
                            onSelectNothing();
                        } else if (groupAdapter.getSelectedBtnPos() >= 0) {
                            setViewVisibleHide();
                        } else if (groupAdapter.getSelectedBtnPos() == -1) {
                            onSelectNothing();
                        }
                    }
                } else {
                    updateTabView(0);
                }
            }
        });

    }

    /**
     * Shows the header for a selected page or group; the counterpart of onSelectNothing.
     */
    private void setViewVisibleHide() {
        tvGroupName.setVisibility(View.VISIBLE);
        imgGroup.setVisibility(View.VISIBLE);
        btnEditGroupProprty.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one tab label with an underline view; i of 1 starts with the line hidden because
     * tab 0 is current when the tabs are built.
     */
    private View createTabView(String title, int i) {
        View view = LayoutInflater.from(this).inflate(R.layout.custom_quick_tab_host_layout, null);
        View viewline = view.findViewById(R.id.view_line);
        if (i == 1) {
            viewline.setVisibility(View.GONE);
        } else {
            viewline.setVisibility(View.VISIBLE);
        }
        TextView tvtabName = view.findViewById(R.id.tab_name);

        tvtabName.setText(title);
        return view;
    }

    /**
     * Shows the underline only under tab pos and hides it under the other; does nothing on
     * tablets, where host is null.
     */
    private void updateTabView(int pos) {
        if (host != null) {
            View view0 = host.getTabWidget().getChildTabViewAt(0);
            View view1 = host.getTabWidget().getChildTabViewAt(1);
            View viewline0 = view0.findViewById(R.id.view_line);
            View viewline1 = view1.findViewById(R.id.view_line);
            if (pos == 1) {
                viewline0.setVisibility(View.GONE);
                viewline1.setVisibility(View.VISIBLE);
            } else {
                viewline1.setVisibility(View.GONE);
                viewline0.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renames the first tab's label after the profile name changes; returns that tab view, or null
     * without a tab host.
     */
    private View updateTabView(String title) {
        if (host != null) {
            View view0 = host.getTabWidget().getChildTabViewAt(0);
            View viewline0 = view0.findViewById(R.id.view_line);
            TextView tvtabName = view0.findViewById(R.id.tab_name);
            tvtabName.setText(title);

            return view0;
        }
        return null;
    }

    /**
     * Finds the shared views and routes the five buttons and taps on the preview grid to this
     * activity's onClick and onItemClick.
     */
    private void initIDs() {
        gridAddGroup = findViewById(R.id.grid_add_group);
        gridAddPage = findViewById(R.id.grid_add_page);
        gridViewPreview = findViewById(R.id.grid_preview);
        parentScrollview = findViewById(R.id.scrollview);
        gridViewPreview.setOnItemClickListener(this);
        btnEditGroupProprty = findViewById(R.id.edit_group);
        btnEditProfile = findViewById(R.id.btn_edit_profile);
        tvGroupName = findViewById(R.id.tv_group_name);
        btnExit = findViewById(R.id.buttonExit);
        btnSave = findViewById(R.id.buttonSave);
        btnArrange = findViewById(R.id.buttonArrange);
        imgGroup = findViewById(R.id.img_group);
        btnEditGroupProprty.setOnClickListener(this);
        btnEditProfile.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnArrange.setOnClickListener(this);
    }

    /**
     * Shrinks actualWidth by the _20sdp margin in place, then makes square cells a third of it on
     * phones and half on tablets. The column count is width over cell size, so with 1040 px left a
     * phone gets 346 px cells and 1040 / 346 = 3 columns.
     */
    private void initPaGeAndGroUp() {
        actualWidth = actualWidth - getResources().getDimensionPixelSize(R.dimen._20sdp);
        int widthsquare = !isTablet ? actualWidth / 3 : actualWidth / 2;
        int columnso = actualWidth / widthsquare;

        List<Page> tempPageList = new ArrayList<>();
        List<Group> tempGroupList = new ArrayList<>();

        List<Object> pageEdit = new ArrayList<>();
        // The adapter lists hold the same Page and Group objects as the profile, so changes made
        // through the adapters change those objects.
        if (currentProfile.getPages() != null)
            tempPageList = currentProfile.getPages(); //main page list
        else
            tempPageList = new ArrayList<>();

        for (int i = 0; i < tempPageList.size(); i++) {
            pageEdit.add(tempPageList.get(i));
        }

        // Placeholder entry used as the add button; loops elsewhere recognise it by the name "Add
        // Page" and skip it.
        pageEdit.add(new Page("Add Page", null));
        gridAddPage.setColumnWidth(widthsquare);
        gridAddPage.setNumColumns(columnso);
        pageAdapter = new PageGroupAdapter(this, pageEdit, this);
        if (!TextUtils.isEmpty(currentProfile.getDefaultPage()))
            pageAdapter.setDefaultPage(currentProfile.getDefaultPage());
        gridAddPage.setAdapter(pageAdapter);

        if (currentProfile.getGroups() != null)
            tempGroupList = currentProfile.getGroups(); //main Group List
        else
            tempGroupList = new ArrayList<>();

        List<Object> groupEdit = new ArrayList<>();
        for (Group group : tempGroupList) {
            groupEdit.add(group);
        }

        // Same placeholder pattern for groups, recognised by the name "Add Group".
        groupEdit.add(new Group("Add Group", null));
        gridAddGroup.setColumnWidth(widthsquare);
        gridAddGroup.setNumColumns(columnso);

        groupAdapter = new PageGroupAdapter(this, groupEdit, this);
        gridAddGroup.setAdapter(groupAdapter);
        // During onCreate no page or group is selected yet, so the preview starts with an empty
        // list.
        List<Items> itemList = new ArrayList<>();
        if (selectedPage != null) {
            itemList = selectedPage.getPageItemsList();
        } else if (selectedGroup != null)
            itemList = selectedGroup.getGroupItemsList();
        pagePreviewGridAdapter = new PagePreviewGridAdapter(this, itemList, customizeUI);

        gridViewPreview.setAdapter(pagePreviewGridAdapter);
        customizeUI.setGridViewPreview(gridViewPreview);
    }

    /**
     * Selecting on one side clears the other adapter's highlighted position to -1. The first entry
     * whose name matches becomes the selection and the other selection field is set to null. The
     * unchecked casts rely on the page adapter holding only Page objects and the group adapter
     * only Group objects.
     */
    private void setSelectedPageOrGroup(String selectedName, String pageOrGroupProperty) {
        if (pageOrGroupProperty.compareTo("group") == 0) {
            if (groupAdapter != null) {
                if (pageAdapter != null) {
                    pageAdapter.setSelectedBtnPos(-1);
                    pageAdapter.notifyDataSetChanged();
                }
                List<Group> selectedGroup = (List<Group>) (List) groupAdapter.getPageList();
                for (Group group : selectedGroup) {
                    if (group.getGroup_name().compareTo(selectedName) == 0) {
                        this.selectedGroup = group;
                        this.selectedPage = null;
                        changePageGroupItems(group.getGroupItemsList());
                        break;
                    }
                }
            }
        } else {
            if (pageAdapter != null) {
                if (groupAdapter != null) {
                    groupAdapter.setSelectedBtnPos(-1);
                    groupAdapter.notifyDataSetChanged();
                }
                List<Object> selectedPage = pageAdapter.getPageList();
                for (Object object : selectedPage) {
                    Page page = (Page) object;
                    if (page.getPage_name().compareTo(selectedName) == 0) {
                        this.selectedPage = page;
                        this.selectedGroup = null;
                        changePageGroupItems(page.getPageItemsList());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes the list back to the selected page or group, fills the header name and, if present,
     * the decoded image from its info; without info the image is cleared and a default background
     * color is shown. On phones it then switches to the second tab, whose change listener
     * refreshes the preview; on tablets it refreshes directly.
     */
    private void changePageGroupItems(List<Items> itemsList) {
        if (pagePreviewGridAdapter != null) {
            if (selectedPage != null) {
                selectedPage.setPageItemsList(itemsList);
                if (selectedPage.getPage_info() != null) {
                    selectedPage.setPage_info(selectedPage.getPage_info());
                    tvGroupName.setText(selectedPage.getPage_name());
                    if (!TextUtils.isEmpty(selectedPage.getPage_info().getGroup_image()))
                        imgGroup.setImageBitmap(EncodeDecodeImage.decodeImage(selectedPage.getPage_info().getGroup_image()));
                } else {
                    tvGroupName.setText(selectedPage.getPage_name());
                    imgGroup.setImageBitmap(null);
                    imgGroup.setBackgroundColor(getResources().getColor(R.color.default_date_color));
                }
            } else if (selectedGroup != null) {
                selectedGroup.setGroupItemsList(itemsList);
                if (selectedGroup.getGroup_info() != null) {
                    selectedGroup.setGroup_info(selectedGroup.getGroup_info());
                    tvGroupName.setText(selectedGroup.getGroup_name());
                    if (!TextUtils.isEmpty(selectedGroup.getGroup_info().getGroup_image()))
                        imgGroup.setImageBitmap(EncodeDecodeImage.decodeImage(selectedGroup.getGroup_info().getGroup_image()));
                } else {
                    tvGroupName.setText(selectedGroup.getGroup_name());
                    imgGroup.setImageBitmap(null);
                    imgGroup.setBackgroundColor(getResources().getColor(R.color.default_date_color));
                }
            }
            if (host != null) {
                host.setCurrentTabByTag("page_group");
                host.setCurrentTab(1);
            } else {
                updateGridPriviewConfig(false);
            }
        }
    }

    /**
     * Posted to the preview grid's queue so it runs after layout, when the grid's measured width
     * and height are known. With page or group info, customizeUI gets the size and info; without
     * it, the default three-column layout is applied and the preview is left empty.
     */
    private void updateGridPriviewConfig(boolean isExist) {
        gridViewPreview.post(new Runnable() {
            @Override
            public void run() {
                List<Items> items = new ArrayList<>();
                int width = gridViewPreview.getMeasuredWidth();
                int height = gridViewPreview.getMeasuredHeight();
                GroupPageInfo groupPageInfo = null;
                // If both selections were set the group would win, as it is checked second;
                // setSelectedPageOrGroup keeps only one of them non-null.
                if (selectedPage != null) {
                    if (selectedPage.getPage_info() != null) {
                        groupPageInfo = selectedPage.getPage_info();
                        items = selectedPage.getPageItemsList();
                    }
                }

                if (selectedGroup != null) {
                    if (selectedGroup.getGroup_info() != null) {
                        groupPageInfo = selectedGroup.getGroup_info();
                        items = selectedGroup.getGroupItemsList();
                    }
                }

                if (groupPageInfo != null) {
                    customizeUI.setGridHeightWidth(height, width);
                    customizeUI.setGroupPageInfo(groupPageInfo);

                    // Number of cells in the grid from the rows and columns customizeUI took from
                    // the info, for example 3 rows by 4 columns give 12 cells.
                    int cellcount = customizeUI.row * customizeUI.column;
                    if (selectedPage != null) {
                        if (selectedPage.getPageItemsList() != null) {
                            // Only an empty list is padded, with one "add" placeholder per cell; a
                            // list that already has items keeps its length here, and resizing is
                            // done by saveGroupProperty.
                            if (selectedPage.getPageItemsList().size() == 0) {
                                for (int i = 0; i < cellcount; i++) {
                                    Items items1 = new Items();
                                    items1.setTag("add");
                                    items.add(items1);
                                }
                                selectedPage.setPageItemsList(items);
                            }
                        }
                    }

                    if (selectedGroup != null) {
                        if (selectedGroup.getGroupItemsList() != null) {
                            if (selectedGroup.getGroupItemsList().size() == 0) {
                                for (int i = 0; i < cellcount; i++) {
                                    Items items1 = new Items();
                                    items1.setTag("add");
                                    items.add(items1);
                                }
                                selectedGroup.setGroupItemsList(items);
                            }
                        }
                    }

                    // The adapter gets the same list object the page or group holds, so the
                    // padding above is visible to both.
                    pagePreviewGridAdapter.resetitems(items);
                    pagePreviewGridAdapter.notifyDataSetChanged();
                } else {
                    setDeafultPreviewGrid();
                    pagePreviewGridAdapter.resetitems(items);
                    pagePreviewGridAdapter.notifyDataSetChanged();
                }
                setViewVisibleHide();
            }
        });
    }

    /**
     * Layout for a page or group without properties: subtracts the _20sdp margin from actualWidth
     * without storing it, uses a third of it per column, 5 px spacing and no background.
     */
    private void setDeafultPreviewGrid() {
        int width = actualWidth - getResources().getDimensionPixelSize(R.dimen._20sdp);
        int widthsquare = width / 3;
        int columnso = width / widthsquare;
        gridViewPreview.setColumnWidth(widthsquare);
        gridViewPreview.setNumColumns(columnso);
        gridViewPreview.setVerticalSpacing(5);
        gridViewPreview.setHorizontalSpacing(5);
        gridViewPreview.setBackground(null);
    }

    /**
     * Creates or edits the item at a grid position; a null editItem means the tapped cell was an
     * "add" placeholder. The dialog rebinds many activity fields (preview views, date and time
     * fields, switches, spinners), so the helpers below always act on the dialog opened last.
     */
    private void openDialogForItems(final Items editItem, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View chilView = getLayoutInflater().inflate(R.layout.custom_quick_order_add_page_items_dialog, null);
        builder.setView(chilView);
        etPreviewBgColor = chilView.findViewById(R.id.et_bg_color);
        relPreviewMainParent = chilView.findViewById(R.id.rel_preview_parent);
        relpreviewchildmain = chilView.findViewById(R.id.ll_main);
        relchild2PreviewImage = chilView.findViewById(R.id.ll_main2);
        relPreviewparentofText = chilView.findViewById(R.id.ll_text1);
        tvpreviewFunctionName = chilView.findViewById(R.id.tv_function_name);
        etFunctionTextColor = chilView.findViewById(R.id.et_text_color);
        ivPreviewImage = chilView.findViewById(R.id.img);
        etText = chilView.findViewById(R.id.et_text);
        ImageView ivBgColor = chilView.findViewById(R.id.iv_page_bg_color);
        ImageView ivTextColor = chilView.findViewById(R.id.iv_page_text_color);
        etSpacingForText = chilView.findViewById(R.id.et_specing_text);
        etSpacingForImage = chilView.findViewById(R.id.et_specing_image);
        etSelectImage = chilView.findViewById(R.id.et_image);
        spFunctions = chilView.findViewById(R.id.spinner_function);
        spOptions = chilView.findViewById(R.id.spinner_option1);
        tvOptions = chilView.findViewById(R.id.tv_options);
        llOptions = chilView.findViewById(R.id.ll_option);
        spinnerImageSize = chilView.findViewById(R.id.spinner_image_size);
        spFunctiontextSize = chilView.findViewById(R.id.spinner_text_size);
        spinnerAlignLayoutImage = chilView.findViewById(R.id.spinner_layout);
        RadioGroup rgParentAction = chilView.findViewById(R.id.rg_function);
        // Day switches are stored Monday first, matching the order used when reading and writing
        // the Items day flags.
        switchDays = new Switch[7];
        switchDays[0] = chilView.findViewById(R.id.switch_mon);
        switchDays[1] = chilView.findViewById(R.id.switch_tue);
        switchDays[2] = chilView.findViewById(R.id.switch_wed);
        switchDays[3] = chilView.findViewById(R.id.switch_thu);
        switchDays[4] = chilView.findViewById(R.id.switch_fri);
        switchDays[5] = chilView.findViewById(R.id.switch_sat);
        switchDays[6] = chilView.findViewById(R.id.switch_sun);


        etStartDate = chilView.findViewById(R.id.et_start_date);
        etEndDate = chilView.findViewById(R.id.et_end_date);
        etStartTimeHour = chilView.findViewById(R.id.et_start_hour);
        etStartTimeMinute = chilView.findViewById(R.id.et_start_min);
        etEndTimeHour = chilView.findViewById(R.id.et_end_hour);
        etEndTimeMinute = chilView.findViewById(R.id.et_end_min);
        switchFilterByDate = chilView.findViewById(R.id.switch_filterByDate);
        switchFilterByTime = chilView.findViewById(R.id.switch_filterByTime);

        // Input type 0 keeps the soft keyboard away, so these fields are filled only through their
        // pickers and dialogs.
        etStartDate.setInputType(InputType.TYPE_NULL);
        etEndDate.setInputType(InputType.TYPE_NULL);
        etStartTimeHour.setInputType(InputType.TYPE_NULL);
        etStartTimeMinute.setInputType(InputType.TYPE_NULL);
        etEndTimeHour.setInputType(InputType.TYPE_NULL);
        etEndTimeMinute.setInputType(InputType.TYPE_NULL);
        tvOptions.setInputType(InputType.TYPE_NULL);
        etSelectImage.setInputType(InputType.TYPE_NULL);
        // Runs before the fields are filled from editItem, so updateStartEndDate can move the
        // newly created pickers to the stored dates.
        initStartEndDate();
        setImageSizeSpinner(spinnerImageSize);
        setLayoutAlignmentSpinner(spinnerAlignLayoutImage);
        setOptionClickListenr();
        // For an existing item every field is filled from it. Equal start and end times mean the
        // time filter was off, and a start date of 0 means the date filter was off.
        if (editItem != null) {
            existingItem = editItem;
            builder.setTitle("Edit");
            etPreviewBgColor.setText(editItem.getBg_color());
            etFunctionTextColor.setText(editItem.getText_color());
            etSpacingForImage.setText(String.valueOf(editItem.getSpacing_image()));
            etSpacingForText.setText(String.valueOf(editItem.getSpacing_text()));
            etSelectImage.setText(editItem.getImg_base_64());
            spinnerAlignLayoutImage.setSelection(editItem.getAlign_layout());
            spinnerImageSize.setSelection(editItem.getImageSize());
            etStartTimeHour.setText(String.valueOf(CategoryMaster.getHour(editItem.getStartTime())));
            etStartTimeMinute.setText(String.valueOf(CategoryMaster.getMin(editItem.getStartTime())));
            etEndTimeHour.setText(String.valueOf(CategoryMaster.getHour(editItem.getEndTime())));
            etEndTimeMinute.setText(String.valueOf(CategoryMaster.getMin(editItem.getEndTime())));
            if (editItem.getEndTime() == editItem.getStartTime()) {
                switchFilterByTime.setChecked(false);
                etEndTimeHour.setEnabled(false);
                etEndTimeMinute.setEnabled(false);
                etStartTimeHour.setEnabled(false);
                etStartTimeMinute.setEnabled(false);
            } else {
                switchFilterByTime.setChecked(true);
                etEndTimeHour.setEnabled(true);
                etEndTimeMinute.setEnabled(true);
                etStartTimeHour.setEnabled(true);
                etStartTimeMinute.setEnabled(true);
                etEndTimeHour.setText(String.valueOf(CategoryMaster.getHour(editItem.getEndTime())));
                etEndTimeMinute.setText(String.valueOf(CategoryMaster.getMin(editItem.getEndTime())));
            }
            if (editItem.getStartDate() != 0) {
                etStartDate.setEnabled(true);
                etEndDate.setEnabled(true);
                updateStartEndDate(editItem);
                switchFilterByDate.setChecked(true);
            } else {
                etStartDate.setEnabled(false);
                etEndDate.setEnabled(false);
                switchFilterByDate.setChecked(false);
            }

            if (editItem.getParent_action() >= 0) {
                // parent_action is used as the child index inside the radio group. The radio group
                // listener is attached further down, so this setChecked does not reach it.
                RadioButton radioButton = (RadioButton) rgParentAction.getChildAt(editItem.getParent_action());
                radioButton.setChecked(true);
                checkedAction = editItem.getParent_action();
            }
            // Passing true makes the spinner's first selection callback load options from editItem
            // instead of opening the option editor.
            setFunctionListSpinnerV3(spFunctions, editItem, true);
            updateFunctionPreviewImage(true, "isexist", editItem);
            setTextSizeSpinner(spFunctiontextSize, editItem.getTextSize());

            updateDaysSwitchButton(switchDays, editItem);
        } else {
            existingItem = null;
            setFunctionListSpinnerV3(spFunctions, null, true);
            setTextSizeSpinner(spFunctiontextSize, 18);
            builder.setTitle("Create");
            etStartDate.setEnabled(false);
            etEndDate.setEnabled(false);
            etStartTimeHour.setEnabled(false);
            etStartTimeMinute.setEnabled(false);
            etEndTimeHour.setEnabled(false);
            etEndTimeMinute.setEnabled(false);
            etStartTimeHour.setText("0");
            etStartTimeMinute.setText("0");
            etEndTimeHour.setText("0");
            etEndTimeMinute.setText("0");
            etPreviewBgColor.setText("#3a65ff95");
            etFunctionTextColor.setText("#000000");
            etSpacingForImage.setText("5");
            etSpacingForText.setText("5");
            updateFunctionPreviewImage(true, "", null);
        }


        ivTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openColorPickerDialog(view, etFunctionTextColor, "textcolor");
            }
        });
        ivBgColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPickerDialog(v, etPreviewBgColor, "bgcolor");
            }
        });
        // The date fields accept clicks only while the date filter is on.
        switchFilterByDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etStartDate.setEnabled(true);
                    etEndDate.setEnabled(true);
                } else {
                    etStartDate.setEnabled(false);
                    etEndDate.setEnabled(false);
                }
            }
        });
        // Turning the time filter off resets all four fields to 0, so on save the start and end
        // times are equal.
        switchFilterByTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etStartTimeHour.setEnabled(true);
                    etStartTimeMinute.setEnabled(true);
                    etEndTimeHour.setEnabled(true);
                    etEndTimeMinute.setEnabled(true);
                } else {
                    etStartTimeHour.setEnabled(false);
                    etStartTimeMinute.setEnabled(false);
                    etEndTimeHour.setEnabled(false);
                    etEndTimeMinute.setEnabled(false);
                    etStartTimeHour.setText("0");
                    etStartTimeMinute.setText("0");
                    etEndTimeHour.setText("0");
                    etEndTimeMinute.setText("0");
                }
            }
        });
        // The date fields open the pickers built in initStartEndDate rather than taking typed
        // text.
        etStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialogStartDate.setTitle("Start Date");
                datePickerDialogStartDate.show();
            }
        });
        etEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialogEndDate.setTitle("End Date");
                datePickerDialogEndDate.show();
            }
        });
        // Tapping either the hour or the minute field opens the same picker for that pair.
        etStartTimeHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePickerDialog(etStartTimeHour, etStartTimeMinute, "Start Time");
            }
        });
        etStartTimeMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePickerDialog(etStartTimeHour, etStartTimeMinute, "Start Time");
            }
        });
        etEndTimeHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePickerDialog(etEndTimeHour, etEndTimeMinute, "End Time");
            }
        });
        etEndTimeMinute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTimePickerDialog(etEndTimeHour, etEndTimeMinute, "End Time");
            }
        });
        // Opens the image picker, or asks for permission first, with the "function" target so the
        // result fills etSelectImage.
        etSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSelectImage(view, "function");
            }
        });
        // The first three radio children map to actions 0, 1 and 2; any other checked id maps to
        // 3.
        rgParentAction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == group.getChildAt(0).getId()) {
                    checkedAction = 0;
                } else if (checkedId == group.getChildAt(1).getId()) {
                    checkedAction = 1;
                } else if (checkedId == group.getChildAt(2).getId()) {
                    checkedAction = 2;
                } else {
                    checkedAction = 3;
                }
            }
        });

        // These empty listeners only create the buttons. The real Save handler is set on the
        // button after show, which replaces the default click that would dismiss the dialog, so a
        // failed check leaves it open.
        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        // Buttons exist only once the dialog is shown, so getButton is called after show.
        if (!isFinishing()) {
            alertDialog.show();
        }
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner's entries are FunctionContainer objects built by
                // setFunctionListSpinnerV3.
                FunctionContainer selectItem = (FunctionContainer) spFunctions.getSelectedItem();

                // Choosing "Empty" for an existing item turns its cell back into an "add"
                // placeholder at the same position; for a new item nothing is stored and the
                // dialog just closes.
                if (selectItem.getFunction_name().compareTo("Empty") == 0) {
                    if (editItem != null) {
                        Items items = new Items();
                        items.setTag("add");
                        if (selectedPage != null) {
                            selectedPage.addPageItem(items, position);
                            pageAdapter.addObject(position, selectedPage, items);
                        }
                        if (selectedGroup != null) {
                            selectedGroup.addGroupItem(items, position);
                        }
                        pagePreviewGridAdapter.editItemsByPosition(items, position);
                        pagePreviewGridAdapter.notifyDataSetChanged();
                    }
                    alertDialog.dismiss();
                } else {
                    // Checks run in this order and stop at the first failure with a toast; both
                    // colors must be non-empty and start with '#', which Color.parseColor in the
                    // preview also needs.
                    if (TextUtils.isEmpty(etPreviewBgColor.getText())) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_select_bg_color), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(etFunctionTextColor.getText())) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_select_text_color), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(etSpacingForImage.getText())) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_spacing_image), Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(etSpacingForText.getText())) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_spacing_text), Toast.LENGTH_SHORT).show();
                    } else if (rgParentAction.getCheckedRadioButtonId() == -1) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_select_parent_action), Toast.LENGTH_SHORT).show();
                    } else if (!etPreviewBgColor.getText().toString().startsWith("#")) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, "Please enter correct background color code ", Toast.LENGTH_SHORT).show();
                    } else if (!etFunctionTextColor.getText().toString().startsWith("#")) {
                        Toast.makeText(QuickOrderCustomizationActivity.this, "Please enter correct text color code ", Toast.LENGTH_SHORT).show();
                    } else {
                        // A function that supports options cannot be saved without them: the
                        // editor opens and the dialog stays up; once the editor fills tvOptions,
                        // the next Save goes through.
                        if (selectedAbstractFunction.isSupportOptionDialog() && TextUtils.isEmpty(tvOptions.getText().toString())) {
                            onClickEditOPtionDialog();
                            return;
                        }
                        String function_name = selectItem.getFunction_name();
                        String item_type = selectItem.getType();
                        // For the "Page" and "Group" functions the stored name is the chosen page
                        // or group, and the type records which one it is.
                        if (function_name.compareTo("Page") == 0) {
                            function_name = editItem != null && "page".equals(editItem.getItem_type()) && function_name.equals(selectedPageGroupName) ? editItem.getFunction_name() : selectedPageGroupName;
                            item_type = "page";
                        } else if (function_name.compareTo("Group") == 0) {
                            function_name = editItem != null && "group".equals(editItem.getItem_type()) && function_name.equals(selectedPageGroupName) ? editItem.getFunction_name() : selectedPageGroupName;
                            item_type = "group";
                        }

                        // Constructor order: function name, background color, text color, text,
                        // alignment index, base64 image, text size parsed from the spinner text,
                        // image size index, image spacing, text spacing and item type.
                        Items items = new Items(function_name, etPreviewBgColor.getText().toString(), etFunctionTextColor.getText().toString(),
                                etText.getText().toString(), spinnerAlignLayoutImage.getSelectedItemPosition(), etSelectImage.getText().toString(), Integer.parseInt(spFunctiontextSize.getSelectedItem().toString()),
                                spinnerImageSize.getSelectedItemPosition(), Integer.parseInt(etSpacingForImage.getText().toString()),
                                Integer.parseInt(etSpacingForText.getText().toString()), item_type);
                        items.setOptions(tvOptions.getText().toString());

                        saveDaysSwitchButton(switchDays, items);
                        // Both dates come from the picker widgets. One Calendar is reused: the
                        // start is set to 00:00:00.000, and the end keeps that millisecond 0 while
                        // hour, minute and second become 23, 59, 59, so the range covers whole
                        // days.
                        if (switchFilterByDate.isChecked()) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, datePickerDialogStartDate.getDatePicker().getYear());
                            calendar.set(Calendar.MONTH, (datePickerDialogStartDate.getDatePicker().getMonth()));
                            calendar.set(Calendar.DAY_OF_MONTH, datePickerDialogStartDate.getDatePicker().getDayOfMonth());
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);
                            items.setStartDate(calendar.getTimeInMillis());

                            calendar.set(Calendar.YEAR, datePickerDialogEndDate.getDatePicker().getYear());
                            calendar.set(Calendar.MONTH, (datePickerDialogEndDate.getDatePicker().getMonth()));
                            calendar.set(Calendar.DAY_OF_MONTH, datePickerDialogEndDate.getDatePicker().getDayOfMonth());
                            calendar.set(Calendar.HOUR_OF_DAY, 23);
                            calendar.set(Calendar.MINUTE, 59);
                            calendar.set(Calendar.SECOND, 59);
                            items.setEndDate(calendar.getTimeInMillis());

                        } else {
                            // Zero start and end dates mark the date filter as off, which the edit
                            // path reads back through getStartDate() != 0.
                            items.setEndDate(0);
                            items.setStartDate(0);
                        }

                        // Start and end times are converted by CategoryMaster.getSec from the hour
                        // and minute fields; with the time filter off both fields were reset to 0,
                        // so the values match.
                        long diffEndtime = CategoryMaster.getSec(Integer.parseInt(etEndTimeHour.getText().toString()), Integer.parseInt(etEndTimeMinute.getText().toString()));
                        long diffStart = CategoryMaster.getSec(Integer.parseInt(etStartTimeHour.getText().toString()), Integer.parseInt(etStartTimeMinute.getText().toString()));

                        items.setStartTime(diffStart);
                        if (switchFilterByTime.isChecked() || switchFilterByDate.isChecked()) {
                            items.setStart_time(CategoryMaster.getSec(Integer.parseInt(etStartTimeHour.getText().toString()), Integer.parseInt(etStartTimeMinute.getText().toString())));
                            items.setEndTime(CategoryMaster.getSec(Integer.parseInt(etEndTimeHour.getText().toString()), Integer.parseInt(etEndTimeMinute.getText().toString())));

                        } else {
                            items.setStart_time(diffStart);
                            items.setEndTime(diffEndtime);
                        }
                        // Mode 2 when either filter is on; mode 1 when both are off, the times are
                        // equal and there is no start date; in any other case setMode is not
                        // called.
                        if (switchFilterByDate.isChecked() || switchFilterByTime.isChecked()) {
                            items.setMode(2);
                        } else {
                            if (items.getStartTime() == items.getEndTime() && items.getStartDate() == 0) {
                                items.setMode(1);
                            }
                        }

                        // Copies the radio selection into the item; a checkedAction outside 0 to 3
                        // leaves parent_action as the constructor set it.
                        if (checkedAction == 0) {
                            items.setParent_action(0);
                        } else if (checkedAction == 1) {
                            items.setParent_action(1);
                        } else if (checkedAction == 2) {
                            items.setParent_action(2);
                        } else if (checkedAction == 3) {
                            items.setParent_action(3);
                        }

                        // The "data" tag marks a filled cell; onItemClick treats any tag other
                        // than "add" as an existing item to edit.
                        items.setTag("data");
                        // For pages, pageAdapter.addObject is also called with the position, page
                        // and item; groups only update their own model list.
                        if (selectedPage != null) {
                            selectedPage.addPageItem(items, position);
                            pageAdapter.addObject(position, selectedPage, items);
                        }

                        if (selectedGroup != null) {
                            selectedGroup.addGroupItem(items, position);
                        }

                        // The preview adapter replaces the cell at the same position so the grid
                        // shows the change before the profile is saved.
                        pagePreviewGridAdapter.editItemsByPosition(items, position);
                        pagePreviewGridAdapter.notifyDataSetChanged();

                        alertDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Back always saves and finishes with RESULT_OK, unlike the Exit button, which finishes
     * without writing the profile.
     */
    @Override
    public void onBackPressed() {
        saveProfile();
    }

    /**
     * Shows the stored dates as dd/MM/yyyy, adding one to Calendar's zero-based month, so day 5 of
     * month index 2 appears as "05/03/" followed by the year. Both pickers are moved to the same
     * dates so Save reads them back unchanged.
     */
    private void updateStartEndDate(Items editItem) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(editItem.getStartDate());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        etStartDate.setText(String.format("%02d/%02d/%d", date, month + 1, year));
        datePickerDialogStartDate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(editItem.getEndDate());
        etEndDate.setText(String.format("%02d/%02d/%d", calendarEnd.get(Calendar.DAY_OF_MONTH), calendarEnd.get(Calendar.MONTH) + 1, calendarEnd.get(Calendar.YEAR)));
        datePickerDialogEndDate.updateDate(calendarEnd.get(Calendar.YEAR), calendarEnd.get(Calendar.MONTH), calendarEnd.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Fills both fields with today's date, parses that text back with dd/MM/yyyy in Locale.US to
     * get a calendar at midnight, and builds one picker per field. Each picker writes its choice
     * back to its field in the same format. A ParseException is only logged.
     */
    private void initStartEndDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            etStartDate.setText(String.format("%02d/%02d/%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR)));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Date holiday = simpleDateFormat.parse(etStartDate.getText().toString());
            calendar.setTime(holiday);
            datePickerDialogStartDate = new DatePickerDialog(QuickOrderCustomizationActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                    // The listener's arguments are year, zero-based month and day, so the month is
                    // shifted by one before formatting.
                    String yourDate = String.format("%02d/%02d/%d", i2, i1 + 1, i);
                    etStartDate.setText(yourDate);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialogStartDate.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            Calendar endcalendar = Calendar.getInstance();
            etEndDate.setText(String.format("%02d/%02d/%d", endcalendar.get(Calendar.DAY_OF_MONTH), endcalendar.get(Calendar.MONTH) + 1, endcalendar.get(Calendar.YEAR)));
            Date holiday1 = simpleDateFormat.parse(etEndDate.getText().toString());
            endcalendar.setTime(holiday1);
            datePickerDialogEndDate = new DatePickerDialog(QuickOrderCustomizationActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    String yourDate = String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year);
                    etEndDate.setText(yourDate);
                }
            }, endcalendar.get(Calendar.YEAR), endcalendar.get(Calendar.MONTH), endcalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialogEndDate.updateDate(endcalendar.get(Calendar.YEAR), endcalendar.get(Calendar.MONTH), endcalendar.get(Calendar.DAY_OF_MONTH));

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the hour and minute field texts with a colon, parses them and opens a 24-hour picker
     * at that hour and minute. On set, both fields get two-digit values, so 9 and 5 become "09"
     * and "05".
     */
    private void openTimePickerDialog(final EditText editTextHour, final EditText editTextTime, String title) {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm");
        Date date = null;
        try {
            date = formatter.parse(editTextHour.getText().toString() + ":" + editTextTime.getText().toString());
        } catch (ParseException e) {

        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                editTextHour.setText(String.format("%02d", hour));
                editTextTime.setText(String.format("%02d", minute));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        timePickerDialog.setTitle(title);
        timePickerDialog.show();
    }

    /**
     * Starts at the field's color, or red when the field is empty, with alpha and brightness
     * controls. The picked ARGB int is written as '#' plus its hex form, so opaque red 0xFFFF0000
     * becomes "#ffff0000", which Color.parseColor reads as #AARRGGBB. pickerId picks which part of
     * the item preview refreshes; the empty id used by the property dialog refreshes nothing.
     */
    private void openColorPickerDialog(View view, EditText etColorView, final String pickerId) {
        int color = TextUtils.isEmpty(etColorView.getText().toString()) ? Color.RED : Color.parseColor(etColorView.getText().toString());
        ColorPickerPopup.Builder colorbuilder = new ColorPickerPopup.Builder(getApplicationContext());
        ColorPickerPopup popup = colorbuilder
                .initialColor(color)
                .enableBrightness(true)
                .enableAlpha(true)
                .okTitle("Select")
                .cancelTitle("Cancel")
                .showIndicator(true)
                .showValue(false)
                .build();
        popup.show(view, new ColorPickerPopup.ColorPickerObserver() {
            @Override
            public void onColorPicked(int color) {
                bgColor = String.format("%08x", color);
                etColorView.setText("#" + bgColor);
                Log.d("color", "New default color is: #" + bgColor);
                if (!TextUtils.isEmpty(pickerId)) {
                    if (pickerId.compareTo("bgcolor") == 0)
                        updateFunctionPreviewImage(false, "bg_color", null);
                    else updateFunctionPreviewImage(false, "text_color", null);

                }
            }
        });
    }

    /**
     * Updates the single-cell preview in the item dialog. isRefresh resizes it to the cell size
     * held by customizeUI and reapplies the border. kind then selects what changes: "isexist"
     * copies everything from item, the other kinds read the current dialog fields.
     */
    private void updateFunctionPreviewImage(boolean isRefresh, String kind, Items item) {
        if (isRefresh) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(customizeUI.getWidthOfView(), customizeUI.getHeightOfView());
            relPreviewMainParent.setLayoutParams(params);
            applyBorderConfig(relPreviewMainParent, relpreviewchildmain);
        }
        // Fills the preview from a stored item, including its image and the layout for its
        // alignment, size and spacing.
        if (item != null && kind.compareTo("isexist") == 0) {
            relchild2PreviewImage.setBackgroundColor(Color.parseColor(item.getBg_color()));
            etText.setText(item.getText());
            tvpreviewFunctionName.setText(item.getFunction_name());
            tvpreviewFunctionName.setTextColor(Color.parseColor(item.getText_color()));
            tvpreviewFunctionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(String.valueOf(item.getTextSize())));
            ivPreviewImage.setImageBitmap(EncodeDecodeImage.decodeImage(item.getImg_base_64()));
            setImage(item, item.getAlign_layout(), item.getImageSize(), item.getSpacing_text(), item.getSpacing_image(), ivPreviewImage, relPreviewparentofText);
        }

        if (kind.compareTo("bg_color") == 0) {
            relchild2PreviewImage.setBackgroundColor(Color.parseColor(etPreviewBgColor.getText().toString()));
        }
        // The label always shows selectedPageGroupName. For functions without an option dialog the
        // button text follows it as well: the new name for a fresh selection, or for an existing
        // item its own text, falling back to its function name.
        if (kind.compareTo("function_name") == 0) {
            tvpreviewFunctionName.setText(selectedPageGroupName);
            if (!selectedAbstractFunction.isSupportOptionDialog()) {
                if (item == null) {
                    etText.setText(selectedPageGroupName);
                } else {
                    if (!TextUtils.isEmpty(item.getText()))
                        etText.setText(item.getText());
                    else
                        etText.setText(item.getFunction_name());
                }
            }
        }
        if (kind.compareTo("text_color") == 0) {
            tvpreviewFunctionName.setTextColor(Color.parseColor(etFunctionTextColor.getText().toString()));
        }
        if (kind.compareTo("text_size") == 0) {
            tvpreviewFunctionName.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(spFunctiontextSize.getSelectedItem().toString()));
        }
        // "image" both decodes the new image here and, in the next check, lays it out again with
        // the current size and alignment.
        if (kind.compareTo("image") == 0) {
            if (etSelectImage.getText() != null) {
                ivPreviewImage.setImageBitmap(EncodeDecodeImage.decodeImage(etSelectImage.getText().toString()));
            }
        }
        // Empty spacing fields count as 0 so the layout can still be drawn while the user is
        // typing.
        if (kind.compareTo("image_size") == 0 || kind.compareTo("align") == 0 || kind.compareTo("image") == 0) {
            setImage(item, spinnerAlignLayoutImage.getSelectedItemPosition(), spinnerImageSize.getSelectedItemPosition(),
                    etSpacingForText.getText().toString().isEmpty() ? 0 : Integer.parseInt(etSpacingForText.getText().toString()),
                    etSpacingForImage.getText().toString().isEmpty() ? 0 : Integer.parseInt(etSpacingForImage.getText().toString()),
                    ivPreviewImage, relPreviewparentofText);
        }
    }

    /**
     * Lays out the image and the text container inside the preview cell. An empty image field
     * hides the image and leaves the text layout untouched. Size index 3, the fourth size entry,
     * fills the cell with the image and centres the text over it.
     */
    private void setImage(Items item, int align, int imageSize, int spacing_text, int spacing_image, ImageView ivPreview, RelativeLayout relLayoutClild) {
        if (TextUtils.isEmpty(etSelectImage.getText().toString())) {
            ivPreview.setVisibility(View.GONE);
        } else {
            if (imageSize == 3) {
                RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                paramsImage.setMargins(spacing_image, spacing_image, spacing_image, spacing_image);
                ivPreview.setLayoutParams(paramsImage);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                params.setMargins(spacing_text, spacing_text, spacing_text, spacing_text);
                relLayoutClild.setLayoutParams(params);
            } else {
                // Otherwise align follows the alignment spinner order: 0 puts the image at the
                // left with the text to its right, 1 the image at the right with the text to its
                // left, 2 the text below the image, 3 the image at the bottom with the text above.
                if (align == 0) {
                    RelativeLayout.LayoutParams param_image = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    param_image.addRule(RelativeLayout.RIGHT_OF, ivPreview.getId());
                    param_image.setMargins(spacing_text, spacing_text, spacing_text, spacing_text);
                    relLayoutClild.setLayoutParams(param_image);

                    // Image size comes from PagePreviewGridAdapter.getImagelayputParams for this
                    // size index and the cell height, so the dialog preview uses the same sizing
                    // as the grid.
                    RelativeLayout.LayoutParams imageparams = PagePreviewGridAdapter.getImagelayputParams(imageSize, customizeUI.getHeightOfView());
                    imageparams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageparams.setMargins(spacing_image, spacing_image, spacing_image, spacing_image);
                    ivPreview.setLayoutParams(imageparams);
                }
                if (align == 2) {
                    RelativeLayout.LayoutParams param_image = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    param_image.addRule(RelativeLayout.BELOW, ivPreview.getId());
                    param_image.addRule(RelativeLayout.CENTER_IN_PARENT);
                    param_image.setMargins(spacing_text, spacing_text, spacing_text, spacing_text);
                    relLayoutClild.setLayoutParams(param_image);

                    RelativeLayout.LayoutParams imageparams = PagePreviewGridAdapter.getImagelayputParams(imageSize, customizeUI.getHeightOfView());
                    imageparams.addRule(RelativeLayout.ALIGN_TOP);
                    imageparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imageparams.setMargins(spacing_image, spacing_image, spacing_image, spacing_image);
                    ivPreview.setLayoutParams(imageparams);
                }
                if (align == 1) {
                    RelativeLayout.LayoutParams param_image = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    param_image.addRule(RelativeLayout.LEFT_OF, ivPreview.getId());
                    param_image.setMargins(spacing_text, spacing_text, spacing_text, spacing_text);
                    relLayoutClild.setLayoutParams(param_image);

                    RelativeLayout.LayoutParams imageparams = PagePreviewGridAdapter.getImagelayputParams(imageSize, customizeUI.getHeightOfView());
                    imageparams.addRule(RelativeLayout.CENTER_VERTICAL);
                    imageparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    imageparams.setMargins(spacing_image, spacing_image, spacing_image, spacing_image);
                    ivPreview.setLayoutParams(imageparams);
                }
                if (align == 3) {
                    RelativeLayout.LayoutParams param_image = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    param_image.addRule(RelativeLayout.ABOVE, ivPreview.getId());
                    param_image.setMargins(spacing_text, spacing_text, spacing_text, spacing_text);
                    relLayoutClild.setLayoutParams(param_image);

                    RelativeLayout.LayoutParams imageparams = PagePreviewGridAdapter.getImagelayputParams(imageSize, customizeUI.getHeightOfView());
                    imageparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    imageparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imageparams.setMargins(spacing_image, spacing_image, spacing_image, spacing_image);
                    ivPreview.setLayoutParams(imageparams);
                }
            }
        }
    }

    /**
     * Draws the page or group border around the preview cell. The thickness, converted to pixels,
     * is used both as the stroke width and as padding of the inner layout, so the content sits
     * inside the stroke. Skipped while customizeUI has no page info.
     */
    private void applyBorderConfig(RelativeLayout relPreviewMainParent, RelativeLayout relpreviewchildmain) {
        if (customizeUI.getGroupPageInfo() != null) {
            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setShape(GradientDrawable.RECTANGLE);

            int value = QuickOrderCustomizePreviewUI.getValueInPixel(this, customizeUI.getGroupPageInfo().getThickness_of_border());
            relpreviewchildmain.setPadding(value, value, value, value);

            bgShape.setStroke(value, Color.parseColor(customizeUI.getGroupPageInfo().getBorder_color()));

            relPreviewMainParent.setBackground(bgShape);
        }
    }

    /**
     * Ignores cancelled results and missing intents. A returned image is reduced by getThumbnail,
     * encoded to base64 by EncodeDecodeImage and stored as text in the field that matches the
     * request code; a result without a Uri clears that field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_IMAGE_GROUP) {
            Uri imageuri = data.getData();
            if (imageuri != null) {
                Bitmap bitmap = getThumbnail(imageuri);
                String base64Str = EncodeDecodeImage.encodeImage(bitmap);
                etGroupPageImageSelect.setText(base64Str);
            } else {
                etGroupPageImageSelect.setText("");
            }
        }
        if (requestCode == REQUEST_IMAGE_FUNCTION) {
            Uri imageuri = data.getData();
            if (imageuri != null) {
                Bitmap bitmap = getThumbnail(imageuri);
                String base64Str = EncodeDecodeImage.encodeImage(bitmap);
                etSelectImage.setText(base64Str);
            } else {
                etSelectImage.setText("");
            }
        }
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
     * size that brings the longer side near 256. A 1000 by 600 image gives a ratio of 1000 / 256 =
     * 3.906, a sample size of 2 and roughly 500 by 300 pixels. Bounds of -1 and IO errors return
     * null.
     */
    public Bitmap getThumbnail(Uri uri) {
        InputStream input = null;
        try {
            input = this.getContentResolver().openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            // The bounds pass consumes the stream, so it is closed and a new one is opened for the
            // real decode.
            input.close();
            input = null;
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;
            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
            // Images whose longer side is 256 or less get ratio 1.0 and are decoded at full size.
            double ratio = (originalSize > 256) ? (originalSize / 256.0) : 1.0;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true; //optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//
            input = this.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Entries in order left, right, top, bottom; the selected index is saved as Items.align_layout
     * and read by setImage as align 0 to 3.
     */
    private void setLayoutAlignmentSpinner(Spinner spinnerAlignLayoutImage) {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.quick_order_customization_spinner_align_left_array1));
        list.add(getString(R.string.quick_order_customization_spinner_align_right_array1));
        list.add(getString(R.string.quick_order_customization_spinner_align_top_array1));
        list.add(getString(R.string.quick_order_customization_spinner_align_bottom_array1));
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, list);
        stringArrayAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        spinnerAlignLayoutImage.setAdapter(stringArrayAdapter);
        spinnerAlignLayoutImage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateFunctionPreviewImage(false, "align", null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    /**
     * Four sizes: small, medium, large and full; index 3 is the full-cell case in setImage.
     */
    private void setImageSizeSpinner(Spinner spinnerImageSize) {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.image_size_small_array_1));
        list.add(getString(R.string.image_szie_medium_array_2));
        list.add(getString(R.string.image_szie_large_array_3));
        list.add(getString(R.string.image_size_full_array_4));
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, list);
        stringArrayAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        spinnerImageSize.setAdapter(stringArrayAdapter);
        spinnerImageSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateFunctionPreviewImage(false, "image_size", null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Lists the existing pages or groups, chosen by page_group_name ignoring case, leaving out the
     * placeholder entry. Tapping one stores it in selectedPageGroupName, updates the preview
     * label, closes the list and passes the name to the listener as both arguments. Any other
     * page_group_name gives an empty list.
     */
    public void configureOptionsDialogForGroupPageV2(Activity activity, String page_group_name, AbstractFunction.onCompleteListener onCompleteListener,
                                                     Items item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View chilView = layoutInflater.inflate(R.layout.custom_quick_function_listview, null, false);
        builder.setView(chilView);
        ListView listView = (ListView) chilView.findViewById(R.id.listview);
        List<FunctionContainer> list = new ArrayList<>();
        if (page_group_name.toLowerCase().compareTo("page") == 0) {
            builder.setTitle("Select Page");
            List<Page> pageList = new ArrayList<>();
            if (pageAdapter != null) {
                for (Page page : (List<Page>) (List) pageAdapter.getPageList()) {
                    if (page.getPage_name().compareTo("Add Page") != 0)
                        pageList.add(page);
                }
            }
            for (int i = 0; i < pageList.size(); i++)
                list.add(new FunctionContainer(pageList.get(i).getPage_name(), "page"));

        } else if (page_group_name.toLowerCase().compareTo("group") == 0) {
            builder.setTitle("Select Group");
            List<Group> groupList = new ArrayList<>();
            if (groupAdapter != null) {
                for (Group group : (List<Group>) (List) groupAdapter.getPageList()) {
                    if (group.getGroup_name().compareTo("Add Group") != 0)
                        groupList.add(group);
                }
            }
            for (int i = 0; i < groupList.size(); i++)
                list.add(new FunctionContainer(groupList.get(i).getGroup_name(), "group"));

        }
        FunctionAdapater functionAdapater = new FunctionAdapater(list);
        listView.setAdapter(functionAdapater);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FunctionContainer functionContainer = (FunctionContainer) functionAdapater.getItem(i);
                selectedPageGroupName = functionContainer.getFunction_name();
                updateFunctionPreviewImage(false, "function_name", item);
                alertDialog.dismiss();
                if (onCompleteListener != null)
                    onCompleteListener.onSelected(selectedPageGroupName, selectedPageGroupName);
            }
        });

    }

    /**
     * Fills the function spinner from the quick_customize_function_array_list resource, each entry
     * typed "function". For an existing item it then selects the first entry whose lowercased name
     * equals the item's type or whose name equals its function name; with no match the spinner
     * keeps its first entry.
     */
    private void setFunctionListSpinnerV3(Spinner spFunctions, Items item, boolean isInitiallyOpenDialog) {
        this.isInitiallyOpenDialog = isInitiallyOpenDialog;
        List<FunctionContainer> functionContainerList = new ArrayList<>();
        String[] stringArray = getResources().getStringArray(R.array.quick_customize_function_array_list);
        for (int i = 0; i < stringArray.length; i++) {
            functionContainerList.add(new FunctionContainer(stringArray[i], "function"));
        }
        spFunctions.setAdapter(new FunctionAdapater(functionContainerList));
        spFunctions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Every selection clears the options, since options belong to one function.
                llOptions.setVisibility(View.VISIBLE);
                tvOptions.setText("");
                // The last entry ends the callback here without looking up a function, so
                // selectedAbstractFunction keeps its previous value.
                if (i == functionContainerList.size() - 1) {
                    return;
                }

                String selectedFunction = functionContainerList.get(i).getFunction_name();
                selectedPageGroupName = selectedFunction;
                selectedAbstractFunction = customizedHashMap.get(selectedFunction);
                if (selectedAbstractFunction == null) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, "Function Not Configured", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {

                    // After the first callback, picking a function opens its option editor
                    // straight away.
                    boolean isInitialSelection = QuickOrderCustomizationActivity.this.isInitiallyOpenDialog;
                    if (!isInitialSelection) {
                        onClickEditOPtionDialog();
                    } else {
                        if (item != null) {
                            tvOptions.setText(selectedAbstractFunction.optionsToString(QuickOrderCustomizationActivity.this, tvOptions.getText().toString(), item));
                        }
                        QuickOrderCustomizationActivity.this.isInitiallyOpenDialog = false;
                    }
                    updateFunctionPreviewImage(false, "function_name", isInitialSelection ? item : null);
                } catch (Exception e) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        if (item != null) {
            if (!TextUtils.isEmpty(item.getItem_type())) {
                for (int i = 0; i < stringArray.length; i++) {
                    if (functionContainerList.get(i).getFunction_name().toLowerCase().compareTo(item.getItem_type()) == 0) {
                        spFunctions.setSelection(i);
                        return;
                    } else if (functionContainerList.get(i).getFunction_name().toLowerCase().compareTo(item.getItem_type()) == 0) {
                        spFunctions.setSelection(i);
                        return;
                    } else if (stringArray[i].compareTo(String.valueOf(item.getFunction_name())) == 0) {
                        spFunctions.setSelection(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tapping the options field reopens the editor only when options already exist; the first edit
     * is started by the function spinner or by Save.
     */
    private void setOptionClickListenr() {
        tvOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(tvOptions.getText().toString())) {
                    return;
                }
                onClickEditOPtionDialog();
            }
        });
    }

    /**
     * Hands the current option text to the selected function's editor; when it completes, the
     * option text, preview label and button text take the returned values. Exceptions are only
     * logged.
     */
    private void onClickEditOPtionDialog() {
        try {
            selectedAbstractFunction.editOptions(QuickOrderCustomizationActivity.this, dishManager, tvOptions.getText().toString(), null, new AbstractFunction.onCompleteListener() {
                @Override
                public void onSelected(String optionString, String functionName) {
                    tvOptions.setText(optionString);
                    updateFunctionPreviewImage(false, "function_name", existingItem);
                    etText.setText(functionName);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers fixed sizes in sp; the initial selection is the entry equal to textSize, so 18
     * selects index 7. A size not in the list, or -1, leaves the spinner on its first entry.
     */
    private void setTextSizeSpinner(Spinner spFunctiontextSize, int textSize) {
        List<String> list = new ArrayList<>();
        list.add("6");
        list.add("8");
        list.add("9");
        list.add("10");
        list.add("11");
        list.add("12");
        list.add("14");
        list.add("18");
        list.add("24");
        list.add("36");
        list.add("48");
        list.add("72");
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout, list);
        stringArrayAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(getApplicationContext()) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
        spFunctiontextSize.setAdapter(stringArrayAdapter);
        spFunctiontextSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateFunctionPreviewImage(false, "text_size", null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        if (textSize != -1) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).compareTo(String.valueOf(textSize)) == 0) {
                    spFunctiontextSize.setSelection(i);
                    return;
                }
            }
        }
    }

    /**
     * Stored day flags use 1 for on; any other value shows the switch as off.
     */
    void setDaySwitchButton(Switch aSwitch, int day) {
        aSwitch.setChecked(day == 1 ? true : false);
    }

    int getDaySwitchButton(Switch aSwitch) {
        if (aSwitch.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    private void updateDaysSwitchButton(Switch[] switchDays, Items items) {
        setDaySwitchButton(switchDays[0], items.getDayMon());
        setDaySwitchButton(switchDays[1], items.getDayTue());
        setDaySwitchButton(switchDays[2], items.getDayWed());
        setDaySwitchButton(switchDays[3], items.getDayThu());
        setDaySwitchButton(switchDays[4], items.getDayFri());
        setDaySwitchButton(switchDays[5], items.getDaySat());
        setDaySwitchButton(switchDays[6], items.getDaySun());
    }

    private void saveDaysSwitchButton(Switch[] switchDays, Items items) {
        items.setDayMon(getDaySwitchButton(switchDays[0]));
        items.setDayTue(getDaySwitchButton(switchDays[1]));
        items.setDayWed(getDaySwitchButton(switchDays[2]));
        items.setDayThu(getDaySwitchButton(switchDays[3]));
        items.setDayFri(getDaySwitchButton(switchDays[4]));
        items.setDaySat(getDaySwitchButton(switchDays[5]));
        items.setDaySun(getDaySwitchButton(switchDays[6]));
    }

    /**
     * INVISIBLE rather than GONE keeps the header's space in the layout, so the grid below does
     * not move when a selection appears.
     */
    public void onSelectNothing() {
        tvGroupName.setVisibility(View.INVISIBLE);
        imgGroup.setVisibility(View.INVISIBLE);
        btnEditGroupProprty.setVisibility(View.INVISIBLE);
    }

    /**
     * Callback from the page adapter; the name is looked up again in the adapter list.
     */
    @Override
    public void onSelectPage(String selectedName) {
        setSelectedPageOrGroup(selectedName, "page");
    }

    @Override
    public void onSelectGroup(String selectedName) {
        setSelectedPageOrGroup(selectedName, "group");
    }

    /**
     * Taps that arrive while DishManager.lastClick reports true are dropped and logged. Each
     * preview cell's view tag is its Items; a placeholder tagged "add" opens a blank dialog, any
     * other item opens it filled, both at the tapped position.
     */
    @Override
    public void onItemClick(TwoWayAdapterView<?> adapterView, View v, int position, long threeWayId) {
        if (DishManager.lastClick(QuickOrderCustomizationActivity.this)) {
            DishManager.eventInfo(TAG, "onItemClick is ignored as system is busy!");
            return;
        }

        Object object = v.getTag();
        if (object instanceof Items) {
            Items items = (Items) v.getTag();
            if (items.getTag().compareTo("add") == 0) {
                openDialogForItems(null, position);
            } else {
                openDialogForItems(items, position);
            }
        }
    }

    /* ADD PERMISSION ASK AND GRANTED */
    private PermissionsDispatcher permissionsDispatcher;

    /**
     * Created on first use and then reused for every check and result.
     */
    private PermissionsDispatcher createPermissionDispatcher() {
        if (permissionsDispatcher == null) {
            permissionsDispatcher = new PermissionsDispatcher(this);
        }
        return permissionsDispatcher;
    }

    /**
     * Passes the result to the dispatcher for the camera permission set; no picker is started from
     * here, so the user taps again after granting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        createPermissionDispatcher().onRequestPermissionsResult(QuickOrderCustomizationActivity.this,
                requestCode, grantResults, PermissionsDispatcher.PERMISSIONS_CAMERA);
    }

    /**
     * Checks the camera permission and asks for it if it is missing.
     */
    private void askPermissions() {
        createPermissionDispatcher().showPermissionsCheck(QuickOrderCustomizationActivity.this,
                PermissionsDispatcher.PERMISSIONS_CAMERA);
    }

    /**
     * Opens the image picker if the permission is granted, otherwise asks for it.
     */
    public void onClickSelectImage(View v, String capturString) {
        if (PermissionUtils.hasSelfPermissions(QuickOrderCustomizationActivity.this, PermissionsDispatcher.PERMISSIONS_CAMERA)) {
            selectImage("", capturString);
        } else {
            askPermissions();
        }
    }

    /**
     * Launches SelectImageActivity with a fixed action; "group" uses REQUEST_IMAGE_GROUP and any
     * other string the function request code.
     */
    private void selectImage(String s, String capturString) {
        Intent i = new Intent(this, SelectImageActivity.class);
        i.setAction("capture.quick_order_customize.logo");
        if (capturString.compareTo("group") == 0) {
            startActivityForResult(i, REQUEST_IMAGE_GROUP);
        } else {
            startActivityForResult(i, REQUEST_IMAGE_FUNCTION);
        }
    }

    /**
     * Rebuilds the profile from the adapters: placeholders are skipped, each page and group gets a
     * fresh list holding its items, and the title becomes the profile name. The profile is written
     * at currentSelecetedProfilePos and the activity finishes with data set to "profile".
     */
    public void saveProfile() {
        List<Group> groupList = new ArrayList<>();
        List<Object> list = groupAdapter.getPageList();
        for (Object object : list) {
            List<Items> items = new ArrayList<>();

            Group temp = (Group) object;
            if (temp.getGroup_name().compareTo("Add Group") != 0) {
                for (Items items1 : temp.getGroupItemsList()) {
                    items.add(items1);
                }
                temp.setGroupItemsList(items);
                groupList.add(temp);
                Log.d("===Group ", temp.getGroup_name());
            }
        }
        List<Page> pageList = new ArrayList<>();
        List<Object> list1 = pageAdapter.getPageList();
        for (Object object : list1) {
            List<Items> items = new ArrayList<>();

            Page temp = (Page) object;
            if (temp.getPage_name().compareTo("Add Page") != 0) {
                for (Items items1 : temp.getPageItemsList()) {
                    items.add(items1);
                }
                temp.setPageItemsList(items);
                pageList.add(temp);
                Log.d("===Page ", temp.getPage_name());
            }
        }

        currentProfile.setProfile_name(getTitle().toString());
        currentProfile.setPages(pageList);
        currentProfile.setGroups(groupList);
        currentProfile.setProfile_last_update_date(System.currentTimeMillis());
        currentProfile.setProfile_name(getTitle().toString());
        // With no default chosen, the first page becomes the default; a profile with no pages
        // keeps it empty.
        if (TextUtils.isEmpty(defualtPage)) {
            if (currentProfile.getPages() != null && currentProfile.getPages().size() > 0)
                defualtPage = currentProfile.getPages().get(0).getPage_name();
        }
        currentProfile.setDefaultPage(defualtPage);
        currentProfile.editProfileToPref(this, currentSelecetedProfilePos);
        Intent intent = new Intent();
        intent.putExtra("data", "profile");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The property editor needs a selection first; Exit finishes without saving or setting a
     * result.
     */
    @Override
    public void onClick(View view) {
        if (view == btnEditGroupProprty) {
            if (selectedGroup != null || selectedPage != null) {
                openDialogForGroupPageProperty();
            } else {
                Toast.makeText(this, "Please select any page or group", Toast.LENGTH_SHORT).show();
            }
        }
        if (view == btnEditProfile) {
            openDialogForProfileEdit();
        }
        if (view == btnSave) {
            saveProfile();
        }
        if (view == btnExit) {
            finish();
        }
        if (view == btnArrange) {
            openDialogForArrangeItems();
        }
    }

    /**
     * Lets the user reorder the selected page's or group's items by dragging. A loading spinner
     * covers the 1500 ms delay before the dialog appears and is dismissed when it shows. OK hands
     * the adapter's arranged list to the preview adapter; Cancel leaves the preview as it was.
     */
    private void openDialogForArrangeItems() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<Items> items = new ArrayList<>();
        if (selectedPage != null) {
            builder.setTitle(selectedPage.getPage_name());
            items = selectedPage.getPageItemsList();
        } else if (selectedGroup != null) {
            builder.setTitle(selectedGroup.getGroup_name());
            items = selectedGroup.getGroupItemsList();
        } else {
            Toast.makeText(this, "Please select any group/page to arrange", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty list only produces a toast; the dialog is still built and shown.
        if (items.size() == 0) {
            Toast.makeText(QuickOrderCustomizationActivity.this, "Please add items to arrange", Toast.LENGTH_SHORT).show();
        }
        progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.dialog_loading));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        View chilView = LayoutInflater.from(this).inflate(R.layout.custom_home_customize_layout, null, false);
        builder.setView(chilView);
        DragSortListView dragSortListView = chilView.findViewById(R.id.listviewHome);
        itemsArrangeAdapter = new ItemsArrangeAdapter(getApplicationContext(), items);
        dragSortListView.setAdapter(itemsArrangeAdapter);
        dragSortListView.setDropListener(onDropDiscount);
        dragSortListView.setRemoveListener(onRemoveDiscount);
        dragSortListView.setDragScrollProfile(ssProfileDiscount);
        dragSortListView.setDragEnabled(true);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog = builder.create();
        // The OK handler is installed once the dialog is shown, when its buttons exist, so the
        // dialog closes only through the explicit dismiss below.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (progress != null)
                    progress.dismiss();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pagePreviewGridAdapter != null) {
                            pagePreviewGridAdapter.resetitems(itemsArrangeAdapter.getArrangedItemList());
                        }
                        alertDialog.dismiss();
                    }
                });
            }
        });
        // The dialog appears after a fixed 1500 ms, and only if alertDialog is still set then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (alertDialog != null)
                    alertDialog.show();
            }
        }, 1500);
    }

    /**
     * Returns pages first, then groups, leaving out both placeholder entries; entries of any other
     * type are skipped by the instanceof checks.
     */
    public List<Object> getAllPageGroupList() {
        List<Object> objects = new ArrayList<>();
        if (pageAdapter != null) {
            List<Object> objectList = pageAdapter.getPageList();
            for (Object object : objectList) {
                if (object instanceof Page) {
                    Page page = (Page) object;
                    if (page.getPage_name().compareTo("Add Page") == 0) {
                        continue;
                    } else {
                        objects.add(object);
                    }
                }
            }
        }

        if (groupAdapter != null) {
            List<Object> objectList = groupAdapter.getPageList();
            for (Object object : objectList) {
                if (object instanceof Group) {
                    Group group = (Group) object;
                    if (group.getGroup_name().compareTo("Add Group") == 0) {
                        continue;
                    } else {
                        objects.add(object);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Edits the name, image, button height, rows, columns, spacing, colors and border of the
     * selected page or group, and for pages the default-page mark. Save validates, rejects a name
     * used by another entry, and asks before resizing when rows or columns change; Delete removes
     * the selection after confirmation.
     */
    private void openDialogForGroupPageProperty() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View chillview = getLayoutInflater().inflate(R.layout.custom_quick_order_group_property_dialog, null);
        builder.setView(chillview);
        etGroupPropertyName = chillview.findViewById(R.id.et_group_name);
        etGroupPageImageSelect = chillview.findViewById(R.id.et_image);
        etNoOfLines = chillview.findViewById(R.id.et_no_of_lines);
        etNoOfColumns = chillview.findViewById(R.id.et_no_of_column);
        etNoOfRow = chillview.findViewById(R.id.et_no_row);
        etSpaceBetweenGrid = chillview.findViewById(R.id.et_space_between_grid);
        etBgColor = chillview.findViewById(R.id.et_bg_color);
        ImageView ivBorderColorPick = chillview.findViewById(R.id.iv_group_border_color);
        ImageView ivBgColorPick = chillview.findViewById(R.id.iv_group_bg_color);
        etThickenessBorder = chillview.findViewById(R.id.et_thickness_border);
        etBorderColor = chillview.findViewById(R.id.et_border_color);
        LinearLayout llDefaultPage = chillview.findViewById(R.id.layout_cb_deafult_page);
        cbDefaultPage = chillview.findViewById(R.id.checkbox_default_page);
        GroupPageInfo existGroupPageInfo = null;
        // Groups have no default-page mark, so that row is hidden; missing info is replaced by
        // defaults: button height 200, spacing 15, white background and border, thickness 0.
        if (selectedGroup != null) {
            builder.setTitle("Create Property For " + selectedGroup.getGroup_name());
            existGroupPageInfo = selectedGroup.getGroup_info();
            llDefaultPage.setVisibility(View.GONE);
            if (existGroupPageInfo == null) {
                existGroupPageInfo = new GroupPageInfo();
                existGroupPageInfo.setGroup_name(selectedGroup.getGroup_name());
                existGroupPageInfo.setHeight_of_button(200);
                existGroupPageInfo.setSpace_between_grid(15);
                existGroupPageInfo.setBg_color("#ffffff");
                existGroupPageInfo.setBorder_color("#ffffff");
                existGroupPageInfo.setThickness_of_border(0);
            }
        } else if (selectedPage != null) {
            builder.setTitle("Create Property For " + selectedPage.getPage_name());
            existGroupPageInfo = selectedPage.getPage_info();

            if (existGroupPageInfo == null) {
                existGroupPageInfo = new GroupPageInfo();
                existGroupPageInfo.setGroup_name(selectedPage.getPage_name());
                existGroupPageInfo.setHeight_of_button(200);
                existGroupPageInfo.setSpace_between_grid(15);
                existGroupPageInfo.setBg_color("#ffffff");
                existGroupPageInfo.setBorder_color("#ffffff");
                existGroupPageInfo.setThickness_of_border(0);
            }

            llDefaultPage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(defualtPage)) {
                if (selectedPage.getPage_name().compareTo(defualtPage) == 0) {
                    cbDefaultPage.setChecked(true);
                }
            }
            // The checkbox changes defualtPage at once, so the change stays even if the dialog is
            // then cancelled.
            cbDefaultPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        defualtPage = selectedPage.getPage_name();
                    } else {
                        defualtPage = "";
                    }
                }
            });
        }

        if (existGroupPageInfo != null) {
            etGroupPropertyName.setText(existGroupPageInfo.getGroup_name());
            // A stored count of 0 shows as an empty field, so rows and columns must be entered
            // before Save passes.
            etNoOfColumns.setText(String.valueOf(existGroupPageInfo.getNo_of_column() == 0 ? "" : existGroupPageInfo.getNo_of_column()));
            // etNoOfLines holds the button height, and Save writes it back through
            // setHeight_of_button.
            etNoOfLines.setText(String.valueOf(existGroupPageInfo.getHeight_of_button()));
            etNoOfRow.setText(String.valueOf(existGroupPageInfo.getNo_of_row() == 0 ? "" : existGroupPageInfo.getNo_of_row()));
            etSpaceBetweenGrid.setText(String.valueOf(existGroupPageInfo.getSpace_between_grid()));
            etThickenessBorder.setText(String.valueOf(existGroupPageInfo.getThickness_of_border()));
            etBorderColor.setText(String.valueOf(existGroupPageInfo.getBorder_color()));
            etBgColor.setText(String.valueOf(existGroupPageInfo.getBg_color()));
            etGroupPageImageSelect.setText(existGroupPageInfo.getGroup_image());
        }

        etGroupPageImageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSelectImage(view, "group");
            }
        });
        ivBgColorPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPickerDialog(v, etBgColor, "");
            }
        });
        ivBorderColorPick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openColorPickerDialog(v, etBorderColor, "");
            }
        });
        builder.setNegativeButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Effectively final copy so the button listener can use the info chosen above.
        GroupPageInfo finalExistGroupPageInfo = existGroupPageInfo;
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(etGroupPropertyName.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_group_page_name), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNoOfLines.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_no_of_lines), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNoOfRow.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_no_of_roe), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etNoOfColumns.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_no_column), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etSpaceBetweenGrid.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_space_of_grid), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etBgColor.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_select_bg_color), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etThickenessBorder.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_thickness_of_border), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etBorderColor.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_select_border_color), Toast.LENGTH_SHORT).show();
                } else if (!etBgColor.getText().toString().startsWith("#")) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, "Please enter correct background color code ", Toast.LENGTH_SHORT).show();
                } else if (!etBorderColor.getText().toString().startsWith("#")) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, "Please enter correct border color code ", Toast.LENGTH_SHORT).show();
                } else if (checkIfPageOrGroupExists(etGroupPropertyName.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, etGroupPropertyName.getText().toString() + " alreday Exists !!!", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // A resize warning appears only when both old counts are positive and either
                    // one differs; changing 3 by 4 to 3 by 5 asks first, while a first save from 0
                    // by 0 goes straight through. The property dialog closes in every case, and
                    // the warning decides whether anything is saved.
                    if (finalExistGroupPageInfo != null) {
                        if (finalExistGroupPageInfo.getNo_of_row() > 0 && finalExistGroupPageInfo.getNo_of_column() > 0) {
                            if (finalExistGroupPageInfo.getNo_of_row() != Integer.parseInt(etNoOfRow.getText().toString())) {
                                openDialogForPropertyWarning(finalExistGroupPageInfo);
                            } else if (finalExistGroupPageInfo.getNo_of_column() != Integer.parseInt(etNoOfColumns.getText().toString())) {
                                openDialogForPropertyWarning(finalExistGroupPageInfo);
                            } else {
                                saveGroupProperty(false, finalExistGroupPageInfo);
                            }
                        } else {
                            saveGroupProperty(false, finalExistGroupPageInfo);
                        }
                    } else {
                        saveGroupProperty(false, finalExistGroupPageInfo);
                    }

                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The property dialog closes before the confirm dialog opens; nothing changes unless Yes
        // is pressed.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                CommanAlertDialogUtils.ShowDeleteAlertDialog(QuickOrderCustomizationActivity.this, getString(R.string.msg_delete_page_group), new CommanAlertDialogUtils.onButtonClickListener() {
                    @Override
                    public void onClickYes() {
                        GroupPageInfo groupPageInfo = null;
                        // The selected page is removed from the adapter list by name and the
                        // selection field cleared; on phones the first tab is shown again.
                        if (selectedPage != null) {
                            groupPageInfo = selectedPage.getPage_info();
                            if (pageAdapter != null) {
                                List<Object> objects = pageAdapter.getPageList();
                                for (Object object : objects) {
                                    Page page = (Page) object;
                                    if (page.getPage_name().compareTo(selectedPage.getPage_name()) == 0) {
                                        selectedPage = null;
                                        pageAdapter.getPageList().remove(object);
                                        pageAdapter.notifyDataSetChanged();
                                        if (host != null) {
                                            host.setCurrentTabByTag("profile_name");
                                            host.setCurrentTab(0);
                                        }
                                        // The highlighted position stays at 0 when other entries
                                        // remain, moves back by one when above 0, or becomes -1
                                        // with a reset header; tablets refresh the preview
                                        // directly in that last case.
                                        if (pageAdapter.getSelectedBtnPos() == 0 && pageAdapter.getCount() != 1) {
                                            pageAdapter.setSelectedBtnPos(pageAdapter.getSelectedBtnPos());
                                        } else if (pageAdapter.getSelectedBtnPos() > 0) {
                                            pageAdapter.setSelectedBtnPos(pageAdapter.getSelectedBtnPos() - 1);
                                        } else {
                                            tvGroupName.setText("Name of the Group/Page");
                                            imgGroup.setImageBitmap(null);
                                            pageAdapter.setSelectedBtnPos(-1);
                                            if (host == null) {
                                                updateGridPriviewConfig(false);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else if (selectedGroup != null) {
                            groupPageInfo = selectedGroup.getGroup_info();

                            if (groupAdapter != null) {
                                List<Object> objects = groupAdapter.getPageList();
                                for (Object object : objects) {
                                    Group group1 = (Group) object;
                                    if (group1.getGroup_name().compareTo(selectedGroup.getGroup_name()) == 0) {
                                        selectedGroup = null;
                                        // The loop breaks right after removing, so the list is not
                                        // iterated again after it has been changed.
                                        groupAdapter.getPageList().remove(object);
                                        groupAdapter.notifyDataSetChanged();
                                        if (host != null) {
                                            host.setCurrentTabByTag("profile_name");
                                            host.setCurrentTab(0);
                                        }
                                        if (groupAdapter.getSelectedBtnPos() == 0 && groupAdapter.getCount() != 1) {
                                            groupAdapter.setSelectedBtnPos(groupAdapter.getSelectedBtnPos());
                                        } else if (groupAdapter.getSelectedBtnPos() > 0) {
                                            groupAdapter.setSelectedBtnPos(groupAdapter.getSelectedBtnPos() - 1);
                                        } else {
                                            tvGroupName.setText("Name of the Group/Page");
                                            imgGroup.setImageBitmap(null);
                                            groupAdapter.setSelectedBtnPos(-1);
                                            if (host == null) {
                                                updateGridPriviewConfig(false);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // Pages are then scanned for the first item whose function name equals the
                        // deleted name, and pageAdapter.reset is called with that index and page.
                        if (groupPageInfo != null && pageAdapter != null) {
                            List<Object> page = pageAdapter.getPageList();
                            for (int i = 0; i < page.size(); i++) {
                                Page page1 = (Page) page.get(i);
                                if (page1.getPage_name().compareTo("Add Page") == 0) {
                                    continue;
                                }
                                List<Items> items = page1.getPageItemsList();
                                for (int k = 0; k < items.size(); k++) {
                                    if (!TextUtils.isEmpty(items.get(k).getFunction_name()) &&
                                            items.get(k).getFunction_name().compareTo(groupPageInfo.getGroup_name()) == 0) {
                                        pageAdapter.reset(k, page.get(i));
                                        break;
                                    }
                                }

                            }
                        }
                    }

                    @Override
                    public void onClickNo() {

                    }
                });
            }
        });
    }

    /**
     * Compares against every entry except the one at the adapter's selected position, placeholder
     * included, so keeping the current name passes while a placeholder's name counts as taken.
     */
    private boolean checkIfPageOrGroupExists(String groupPageName) {
        if (selectedPage != null) {
            for (int i = 0; i < pageAdapter.getPageList().size(); i++) {
                if (pageAdapter.getSelectedBtnPos() != i) {
                    String pageNameExits = ((Page) pageAdapter.getPageList().get(i)).getPage_name();
                    if (pageNameExits.compareTo(groupPageName) == 0) {
                        return true;
                    }
                }
            }
        }

        if (selectedGroup != null) {
            for (int i = 0; i < groupAdapter.getPageList().size(); i++) {
                if (groupAdapter.getSelectedBtnPos() != i) {
                    String groupName = ((Group) groupAdapter.getPageList().get(i)).getGroup_name();
                    if (groupName.compareTo(groupPageName) == 0) {
                        return true;
                    }
                }
            }

        }
        return false;
    }


    /**
     * First renames references to the old name in pages, then copies every dialog field into the
     * info and attaches it to the selection; a page also takes the new name, and its adapter
     * refreshes with the current default page.
     */
    private void saveGroupProperty(boolean isResetItems, GroupPageInfo existGroupPageInfo) {
        if (existGroupPageInfo == null) {
            existGroupPageInfo = new GroupPageInfo();
        }

        if (existGroupPageInfo != null) {
            if (pageAdapter != null) {
                for (Object object : pageAdapter.getPageList()) {
                    Page page = (Page) object;
                    if (page.getPage_name().compareTo("Add Page") == 0) {
                        continue;
                    }
                    List<Items> PageItems = page.getPageItemsList();
                    for (int i = 0; i < PageItems.size(); i++) {
                        String fun_name = "";
                        // An item's text, or its function name when the text is empty, identifies
                        // the page or group it points to.
                        if (!TextUtils.isEmpty(PageItems.get(i).getText())) {
                            fun_name = PageItems.get(i).getText();
                        } else {
                            fun_name = PageItems.get(i).getFunction_name();
                        }

                        if (!TextUtils.isEmpty(fun_name))
                            if (fun_name.compareTo(existGroupPageInfo.getGroup_name()) == 0) {
                                Items item = PageItems.get(i);
                                Log.d("===it", item.getFunction_name());
                                item.setFunction_name(etGroupPropertyName.getText().toString());
                                item.setText(etGroupPropertyName.getText().toString());

                                if (!TextUtils.isEmpty(item.getOptions())) {
                                    if (item.getOptions().compareTo(existGroupPageInfo.getGroup_name()) == 0) {
                                        item.setOptions(etGroupPropertyName.getText().toString());
                                    }
                                }
                                pageAdapter.addObject(i, object, item);
                            }
                    }
                }
            }
        }

        existGroupPageInfo.setGroup_name(etGroupPropertyName.getText().toString());
        existGroupPageInfo.setGroup_image(etGroupPageImageSelect.getText().toString());
        existGroupPageInfo.setHeight_of_button(Integer.parseInt(etNoOfLines.getText().toString()));
        existGroupPageInfo.setNo_of_row(Integer.parseInt(etNoOfRow.getText().toString()));
        existGroupPageInfo.setNo_of_column(Integer.parseInt(etNoOfColumns.getText().toString()));
        existGroupPageInfo.setSpace_between_grid(Integer.parseInt(etSpaceBetweenGrid.getText().toString()));
        existGroupPageInfo.setBg_color(etBgColor.getText().toString());
        existGroupPageInfo.setThickness_of_border(Integer.parseInt(etThickenessBorder.getText().toString()));
        existGroupPageInfo.setBorder_color(etBorderColor.getText().toString());
        List<Items> items = new ArrayList<>();
        if (selectedGroup != null) {
            selectedGroup.setGroup_info(existGroupPageInfo);
            selectedGroup.setGroup_name(existGroupPageInfo.getGroup_name());
            items = selectedGroup.getGroupItemsList();
        } else if (selectedPage != null) {
            if (selectedPage.getPage_name().equals(defualtPage))
                defualtPage = existGroupPageInfo.getGroup_name();
            selectedPage.setPage_name(existGroupPageInfo.getGroup_name());
            selectedPage.setPage_info(existGroupPageInfo);
            items = selectedPage.getPageItemsList();

            updatePageGroupAdapterGrid();
        }

        // Resizes the item list to rows times columns: 3 by 3 gives 9, so a 12-item list is cut to
        // 9 and a 5-item list gets 4 "add" placeholders.
        if (isResetItems) {
            int cellcount = (existGroupPageInfo.getNo_of_row() * existGroupPageInfo.getNo_of_column());
            if (cellcount < items.size()) {
                items.subList(cellcount, items.size()).clear();
            }
            int size = items.size();
            for (int i = size; i != cellcount; i++) {
                Items items1 = new Items();
                items1.setTag("add");
                items.add(items1);
            }

            if (selectedGroup != null) {
                selectedGroup.setGroupItemsList(items);
            } else if (selectedPage != null) {
                selectedPage.setPageItemsList(items);
            }
        }

        // The header shows the new name at once; an empty image field leaves the current header
        // image.
        tvGroupName.setText(existGroupPageInfo.getGroup_name());
        if (!TextUtils.isEmpty(existGroupPageInfo.getGroup_image()))
            imgGroup.setImageBitmap(EncodeDecodeImage.decodeImage(existGroupPageInfo.getGroup_image()));
        if (pagePreviewGridAdapter != null) {
            updateGridPriviewConfig(true);
        }
        // Only the adapter on the selected side is redrawn, so its entry shows the new name.
        if (selectedPage != null) {
            pageAdapter.notifyDataSetChanged();
        }
        if (selectedGroup != null) {
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pushes the current defualtPage to the page adapter and redraws it, so the default mark shows
     * on the right entry.
     */
    private void updatePageGroupAdapterGrid() {
        if (pageAdapter != null) {
            pageAdapter.setDefaultPage(defualtPage);
            pageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cannot be dismissed by tapping outside; Save runs saveGroupProperty with the item list
     * resized, while Cancel saves none of the property changes.
     */
    private void openDialogForPropertyWarning(GroupPageInfo finalExistGroupPageInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setCancelable(false);
        builder.setMessage("If the new ROW * COLUMN is add, then the existing data will remove ");
        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveGroupProperty(true, finalExistGroupPageInfo);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Save renames the profile and updates the title and first tab label, but the profile is
     * stored only by saveProfile.
     */
    private void openDialogForProfileEdit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.profile));
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.custom_quick_order_edit_profile_name_dialog, null);
        builder.setView(view);
        EditText etProfileName = view.findViewById(R.id.et_profile_name);
        etProfileName.setText(currentProfile.getProfile_name());
        builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(etProfileName.getText().toString())) {
                    Toast.makeText(QuickOrderCustomizationActivity.this, getString(R.string.msg_enter_profile_name), Toast.LENGTH_SHORT).show();
                } else {
                    currentProfile.setProfile_name(etProfileName.getText().toString());
                    setTitle(currentProfile.getProfile_name());
                    updateTabView(currentProfile.getProfile_name());
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });


        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Delete asks first, then finishes with data set to "delete_profile" without
                // saving; acting on that result is left to the caller.
                CommanAlertDialogUtils.ShowDeleteAlertDialog(QuickOrderCustomizationActivity.this, getString(R.string.err_msg_delete_profile), new CommanAlertDialogUtils.onButtonClickListener() {
                    @Override
                    public void onClickYes() {
                        Intent intent = new Intent();
                        intent.putExtra("data", "delete_profile");
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onClickNo() {
                    }
                });

            }
        });
    }
}
