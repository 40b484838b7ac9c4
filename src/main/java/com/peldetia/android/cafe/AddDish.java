/*
 * An Android screen that creates, edits, views read-only, or copies one menu item (a Dish) held by
 * DishManager. onCreate builds five tabs and binds the views. It then picks a mode (locked,
 * tutorial, force-open or normal edit), and either fills the form from a stored Dish through
 * initAllView or sets up a blank form with a default category, a default department and one price
 * row. The sub-dialogs for price and rating names, modifier groups, set-meal usages, inventory
 * usages and special tags leave their results in view tags or fields. onClickSave reads those back
 * to build a fresh Dish and hand it to DishManager.saveDish. checkChange records a snapshot of
 * every input at startup, so onBackPressed can tell whether anything was edited before it asks to
 * save.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.IngredientItemAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.permissions.PermissionUtils;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.scanner.IntentResult;
import com.peldetia.android.cafe.specialTag.AddSpecialTagAdapter;
import com.peldetia.android.cafe.specialTag.SpecialTag;
import com.peldetia.android.cafe.specialTag.ViewSpacialTagAdapter;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.adapter.SetMealItemAdapter;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Inventory;
import com.welnetia.sdk.data.InventoryList;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Rating;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnCompleteListenerWithValue so that the inventory-creation dialog started from
 * createAddIngredient can hand the new Inventory back through notifySuccess, which fills the
 * inventory usage field remembered in editTextInventory.
 */
public class AddDish extends Activity implements OnCompleteListenerWithValue {
    static final String TAG="AddDish";
    /**
     * Ids for the legacy managed dialogs built in onCreateDialog; the price-name dialog is 1 and
     * the rating-name dialog is 2, and both share one builder that branches on the id.
     */
    private static final int DLG_PRICE_NAME=1;
    private static final int DLG_RATING_NAME=DLG_PRICE_NAME+1;
    public static String INTENT_EXTRA_DISH_ID="dishId";
    public static String INTENT_ORDER_NO="orderNo";
    public static String INTENT_MEMBER_ITEM_INFO="memberItemInfo";
    public static String INTENT_MEMBER_ID="memberId";
    /**
     * Request codes for startActivityForResult: image 1001, category 1003, department 1004, price
     * 1005. onActivityResult switches on them next to the scanner's own request code, so they must
     * not collide with it.
     */
    public static final int REQUEST_IMAGE=1001;
    public static final int REQUEST_CATEGORY=REQUEST_IMAGE+2;
    public static final int REQUEST_DEPARTMENT=REQUEST_CATEGORY+1;
    public static final int REQUEST_PRICE=REQUEST_DEPARTMENT+1;
    /**
     * Keys of the extras the category and department pickers put into their result intents;
     * onActivityResult reads them as CharSequence lists.
     */
    public static final String RESULT_CATEGORY="category";
    public static final String RESULT_DEPARTMENT="department";
    public static final String RESULT_PRICE="price";
    public static String INTENT_EXTRA_CATEGORY_ID="categoryId";
    public static String INTENT_EXTRA_CATEGORY_MASTER="categoryMasterName";
    public static String INTENT_EXTRA_PRICE_ID="priceId";
    public static String INTENT_EXTRA_QTY="qty";
    public static String INTENT_EXTRA_BARCODE="barcode";
    /**
     * Fetched once in onCreate; when it is null, onCreate skips all setup, and onResume finishes
     * the screen when it is null or destroyed.
     */
    DishManager manager=null;
    /**
     * Null while adding a new item; set when the screen is opened with a dish id, and replaced by
     * the imported copy in onClickSaveAs. Its id drives change detection, and onClickSave copies
     * the id so saving updates the existing record.
     */
    Dish curDish=null;
    /**
     * The price or rating spinner whose trailing custom entry opened the name dialog;
     * createCategoryDialog selects the newly added name, or resets to 0, on this spinner.
     */
    Spinner currentSpinner=null;
    /**
     * Adapters built lazily the first time a row needs them and then shared by every row of that
     * kind, so a name inserted from one row's dialog appears in all rows' spinners.
     */
    ArrayAdapter<String> setNameAdapter=null;
    ArrayAdapter<String> priceNameAdapter=null;
    ArrayAdapter<String> optionNameAdapter=null;
    ArrayAdapter<String> ratingNameAdapter=null;
    private ImageView imageDish;
    private TextView tvHeader;
    private EditText tvCategory;
    private EditText tvDepartment;
    private EditText tvDishName;
    private EditText tvDishNamePrepare;
    private EditText tvDishNameCustomer;
    private EditText tvDishDesc;
    private EditText tvDishOption;
    private EditText tvOrder;
    /**
     * Set when the menu is locked for editing; setReadOnly then disables every input, and the Save
     * As button is hidden.
     */
    boolean readOnly=false;
    /**
     * Set when the dish opened by id is an open item under a locked sync mode; it skips the
     * disable cover and disables the SMS-id related switches in initAllView.
     */
    boolean forceOpen=false;
    private Switch sSatus;
    private Switch sChef;
    private Switch sPriceProperty;
    private Switch sAddOnItem;
    private Switch sOpenDish;
    private Switch sOnlineItem;
    private Spinner mSpinnerItemColor;
    private Spinner mSpinnerTax;
    private EditText tvBarcode;
    Spinner sModifier=null;
    private Button bAddPrice;
    private LinearLayout bAddRating;
    View contentView=null;
    /**
     * Snapshot of input values keyed by view id, filled on the first walk by checkChange and
     * compared against on later walks.
     */
    HashMap<Integer,String> viewContentMap=null;
    /**
     * Order matters: index 0 is the master checkbox and indexes 1 to 6 map to progress statuses 0
     * to 5. getProgressStatus subtracts one from the position and setProgrogressStatus adds one,
     * so the master maps to -1.
     */
    int ids[]={R.id.checkBoxProgressMaster, R.id.checkBox0, R.id.checkBox1,R.id.checkBox2,R.id.checkBox3,R.id.checkBox4,R.id.checkBox5};
    private RadioGroup radioInitialProgress;
    private boolean mTutMode;
    private RelativeLayout mDisableCover;
    private Button mButtonEnable;
    /**
     * Kept in a field so the positive-button handler set after show() can dismiss the special-tag
     * dialog.
     */
    AlertDialog d=null;
    AddSpecialTagAdapter addSpecialTagAdapter=null;
    /**
     * Special tags chosen for this item, as the string form that the tag adapters produce;
     * getSpecialTag turns null or empty into "" for saving.
     */
    String tempSpecialTag="";
    ViewSpacialTagAdapter viewSpacialTagAdapter=null;
    FlowLayout specialTagFlowLayout;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The dark theme is applied after super.onCreate but before setContentView, so the
        // inflated layout already uses it.
        super.onCreate(savedInstanceState);
        if( PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        DishManager.lockScreenOrientation(this);
        setContentView(R.layout.add);
        contentView=findViewById(R.id.layoutContent);
        // TabHost needs setup() before addTab when it is looked up by id rather than hosted by a
        // TabActivity. The tab contents layout1 to layout5 are the same containers that
        // setReadOnly disables.
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        tabHost.setup();
        TabHost.TabSpec spec1;
        TabHost.TabSpec spec2;
        TabHost.TabSpec spec3;
        spec1=tabHost.newTabSpec("Basic");
        spec1.setContent(R.id.layout1);
        spec1.setIndicator(getString(R.string.title_basic));
        tabHost.addTab(spec1);
        spec2=tabHost.newTabSpec("Price");
        spec2.setContent(R.id.layout2);
        spec2.setIndicator(getString(R.string.title_price));
        tabHost.addTab(spec2);
        spec3=tabHost.newTabSpec("Prepare");
        spec3.setContent(R.id.layout3);
        spec3.setIndicator(getString(R.string.title_prepare));
        tabHost.addTab(spec3);
        spec3=tabHost.newTabSpec("Membership");
        spec3.setContent(R.id.layout4);
        spec3.setIndicator(getString(R.string.title_membership_group));
        tabHost.addTab(spec3);
        spec3=tabHost.newTabSpec("More");
        spec3.setContent(R.id.layout5);
        spec3.setIndicator(getString(R.string.title_more_info));
        tabHost.addTab(spec3);
        // Switching tabs clears the duplicate-price error that onClickSave puts on the price
        // header, so it does not linger on other tabs.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
            @Override
            public void onTabChanged(String tabId){
                if( mTextViewHeaderPrice !=null)
                    mTextViewHeaderPrice.setError(null);
            }});
        manager=DishManager.getInstance();
        if( manager!=null) {
            // dishId stays -1 for a new item. bFromTag records that the caller sent an id extra at
            // all, so even an id of 0 or below takes the edit path and reaches the corrupted-item
            // handling.
            long dishId=-1;
            boolean bFromTag=false;
            String forceBarcode=null;
            if( getIntent()!=null) {
                if( getIntent().hasExtra(INTENT_EXTRA_DISH_ID)) {
                    bFromTag=true;
                    dishId=getIntent().getLongExtra(INTENT_EXTRA_DISH_ID,-1);
                    DishManager.eventInfo(TAG, "OnCreate : "+dishId);
                }
                // A barcode passed in prefills a new item and is also used as the search keyword
                // for the image picker.
                forceBarcode=getIntent().getStringExtra(INTENT_EXTRA_BARCODE);
                mTutMode=getIntent().getBooleanExtra("tut_mode_key", false);
            }
            tvCategory= (EditText)findViewById(R.id.textViewCategoryEdit);
            tvDepartment= (EditText)findViewById(R.id.textViewDepartmentEdit);
            tvHeader=(TextView)findViewById(R.id.textViewTitle);
            tvOrder=(EditText)findViewById(R.id.editTextOrder);
            tvDishName=(EditText)findViewById(R.id.editTextNameOfDish);
            tvDishNamePrepare=(EditText)findViewById(R.id.editTextNameForPrepareStation);
            tvDishNameCustomer=(EditText)findViewById(R.id.editTextNameForReceipt);
            specialTagFlowLayout = (FlowLayout) findViewById(R.id.flow_layout_special_tag);
            // Makes the main name the placeholder of the prepare-station and receipt name fields.
            // When the main name is cleared, they take back the main field's own hint.
            tvDishName.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {
                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
                    if( TextUtils.isEmpty(arg0)){
                        tvDishNamePrepare.setHint(tvDishName.getHint());
                        tvDishNameCustomer.setHint(tvDishName.getHint());
                    }else{
                        tvDishNamePrepare.setHint(arg0);
                        tvDishNameCustomer.setHint(arg0);
                    }

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
            tvDishDesc=(EditText)findViewById(R.id.editTextDesc);
            tvDishOption=(EditText)findViewById(R.id.editTextOption);
            sSatus=(Switch)findViewById(R.id.switchStatus);
            sChef=(Switch)findViewById(R.id.switchChef);
            imageDish=(ImageView)findViewById(R.id.imageViewCapture);
            bAddPrice=(Button)findViewById(R.id.buttonPriceAdd);
            bAddRating=(LinearLayout)findViewById(R.id.buttonRatingAdd);

            tvSMSDishId=(EditText)findViewById(R.id.textViewSMSDishID);
            sPriceProperty=(Switch)findViewById(R.id.switchPriceProperty);
            sAddOnItem=(Switch)findViewById(R.id.switchAddOnItem);
            sOpenDish=(Switch)findViewById(R.id.switchOpenDish);
            sOnlineItem=(Switch)findViewById(R.id.switchEnableOnline);

            tvBarcode=(EditText)findViewById(R.id.editTextBarcode);
            mDisableCover=(RelativeLayout)findViewById(R.id.disable_cover);
            mButtonEnable=(Button)findViewById(R.id.button_enable_edit);

            mTextViewHeaderPrice=(TextView)findViewById(R.id.textViewPrice);

            tvMasterItemId=(EditText)findViewById(R.id.editTextMasterItemID);
            tvMembershipCategory=(EditText)findViewById(R.id.editTextMemberCategoryID);
            tvMembershipRewards=(EditText)findViewById(R.id.editTextMemberRewards);
            tvMembershipRedeem=(EditText)findViewById(R.id.editTextMemberRedeem);
            tvWeightConversion=(EditText)findViewById(R.id.editTextConversionUnit);
            radioInitialProgress=(RadioGroup)findViewById(R.id.radioProgress);

            // In dark mode, the header, its divider line, the status switch and the date line are
            // recoloured by hand, because these views set their own colours.
            if(PrefManager.getEnableDarkMode(getApplication())){
                tvHeader.setTextColor(getResources().getColor(R.color.white));
                TextView txtDate=(TextView)findViewById(R.id.textViewDate);
                ImageView headerLine=(ImageView)findViewById(R.id.image_header_line);
                RelativeLayout headerLayout=(RelativeLayout)findViewById(R.id.layoutTitle);
                headerLine.setBackgroundColor(getResources().getColor(R.color.white));
                headerLayout.setBackground(getResources().getDrawable(R.color.black));
                sSatus.setBackground(getResources().getDrawable(R.color.black));
                txtDate.setTextColor(getResources().getColor(R.color.white));
                txtDate.setBackgroundColor(getResources().getColor(R.color.black));
            }
            // Called with index 0 here so the colour and tax spinners have adapters even for a new
            // item; initAllView later selects the dish's stored values.
            updateItemColor(0);
            updateItemTax(0);
            // The lock branch below needs a non-empty menu plus one of: client device, sync mode 2
            // or 3, menu lock, or tutorial mode.
            int mode=PrefManager.getMasterColudSyncMode(this);
            if(!manager.listDish().isEmpty()&&(PrefManager.isClient()||
                    mode==2 ||
                    mode==3 ||
                    PrefManager.isMenuLock(this) || mTutMode)){
                // Only on a non-client with a real dish id: if the dish is an open item under sync
                // modes 2, 3 or -2, forceOpen lets it be edited even though the menu is otherwise
                // locked.
                if( !PrefManager.isClient()&&dishId>0) {
                    if( mode==2 ||
                            mode==3 ||
                            mode==-2) {
                        Dish d = manager.getDish(dishId);
                        if (d!=null&&d.isOpen())
                            forceOpen = true;
                    }
                }
                // Deleting is never offered in the locked branch, not even when forceOpen lets the
                // item be edited.
                findViewById( R.id.buttonDelete).setVisibility(View.GONE);
                if( !forceOpen) {
                    // Tutorial mode always opens the second dish in the list. A list that is
                    // missing or has fewer than two entries throws, and the catch leaves dishId
                    // unchanged.
                    try {
                        if (mTutMode) {
                            dishId = manager.listDish().get(1).getId();
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {

                    }

                    // In tutorial mode the cover keeps its enable button but hides OK, so the user
                    // must unlock editing. Otherwise the screen is read-only and the enable button
                    // is hidden. The cover is shown in both cases.
                    if (mTutMode) {
                        PrefManager.setSetupSteps(this, Setup.ID_START_CREATE_FIRST_ITEM_TUTORIAL);
                        findViewById(R.id.button_enable_ok).setVisibility(View.GONE);
                    } else {
                        readOnly = true;
                        findViewById(R.id.button_enable_edit).setVisibility(View.GONE);
                    }
                    mDisableCover.setVisibility(View.VISIBLE);
                }
            }
            // Hiding the cover is all it takes to allow editing; readOnly is not touched here, so
            // it only matters in tutorial mode where readOnly stays false.
            mButtonEnable.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDisableCover.setVisibility(View.GONE);
                }
            });
            
            // A long press on the barcode field starts the scanner; the scanned text arrives in
            // onActivityResult under the scanner's request code.
            tvBarcode.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    IntentIntegrator scanIntegrator = new IntentIntegrator(AddDish.this);
                    scanIntegrator.initiateScan();
                    return true;
                }
            });
            // An add-on item gets the fixed add-on SMS id and cannot be open or online. The open
            // and online switches are disabled before they are unchecked, because their own
            // listeners ignore changes while disabled and would otherwise overwrite the SMS id set
            // here.
            sAddOnItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        tvSMSDishId.setText(Integer.toString(Dish.SMS_ID_ADD_ON));
                        tvSMSDishId.setEnabled(false);
                        sOpenDish.setEnabled(false);
                        sOnlineItem.setEnabled(false);
                        sOpenDish.setChecked(false);
                        sOnlineItem.setChecked(false);

                    } else {
                        tvSMSDishId.setText("");
                        sOpenDish.setChecked(false);
                        sOnlineItem.setChecked(true);
                        sOnlineItem.setEnabled(true);
                        tvSMSDishId.setEnabled(true);
                        sOpenDish.setEnabled(true);
                    }
                }
            });
            // Acts only when the switch is enabled, so the programmatic unchecking done by the
            // add-on listener while disabled leaves the SMS id alone. Checking it sets the
            // open-item SMS id and forces the item offline.
            sOpenDish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if( sOpenDish.isEnabled()) {
                        if (b) {
                            tvSMSDishId.setText(Integer.toString(Dish.SMS_ID_OPEN));
                            tvSMSDishId.setEnabled(false);
                            sOnlineItem.setEnabled(false);
                            sOnlineItem.setChecked(false);

                        } else {
                            tvSMSDishId.setText("");
                            sOnlineItem.setChecked(true);
                            sOnlineItem.setEnabled(true);
                            tvSMSDishId.setEnabled(true);
                        }
                    }
                }
            });
            // An offline item is marked by the disable SMS id; going back online clears the id so
            // the user can type one. Ignored while disabled, for the same reason as the open
            // switch.
            sOnlineItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if( sOnlineItem.isEnabled()) {
                        if (b) {
                            tvSMSDishId.setText("");
                            tvSMSDishId.setEnabled(true);
                        } else {
                            tvSMSDishId.setText(Integer.toString(Dish.SMS_ID_DISABLE));
                            tvSMSDishId.setEnabled(false);
                        }
                    }
                }
            });
            // With the price property on, only the first price row shows its usage details, and
            // onClickSave copies that row's usages to every other price.
            sPriceProperty.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    showFirstPriceOnly(b);
                }
            });
            // Edit path: the header shows force-open, read-only or edit, and Save As is hidden
            // when read-only.
            if( dishId>0||bFromTag) {
                curDish = manager.getDish(dishId);
                if (curDish != null) {
                    if( forceOpen)
                        tvHeader.setText(R.string.title_force_open);
                    else
                        tvHeader.setText(readOnly?R.string.title_read_dish:R.string.title_edit_dish);
                    if( readOnly)
                        findViewById(R.id.button_save_as).setVisibility(View.GONE);
                    initAllView(curDish);
                    // A stored item whose id is 0 or below counts as corrupted. A client cannot
                    // fix it and is sent back with a non-cancelable dialog. Otherwise the item is
                    // deleted, its id is reset to -1, and it is saved again so the manager stores
                    // it as a new record, with the menu version bumped first.
                    if( dishId<=0) {
                        // An item without a valid id is treated as corrupted
                        if( PrefManager.isClient()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.title_error_dialog);
                            builder.setMessage("This item has been corrupted.\nPlease edit on the Control Station.");
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }else {
                            DishManager.eventError(TAG, "Item (" + curDish.getId() + "," + curDish.getName() + ") is corrupted, auto delete and recreated.");
                            manager.deleteDish(curDish);
                            curDish.setId(-1);
                            PrefManager.setMenuVer(this);
                            manager.saveDish(curDish, false, false, true);
                        }
                    }
                }else{
                    showErrorMessage(getString(R.string.error_dish_not_found));
                    finish();
                }
            }else{
                // A new item is refused when the plan's menu-item limit is reached. finish() does
                // not return, so the blank form below is still built before the screen closes.
                if( !MyPlan.isPlanValidMenuItem(this)){
                    showErrorMessage(
                            getString(R.string.noti_text_menu_not_enough,
                                    Integer.toString(MyPlan.getPlanMenuItem(this)),
                                    MyPlan.getPlanName(this)));
                    finish();
                }
                findViewById(R.id.buttonDelete).setEnabled(false);
                findViewById(R.id.button_save_as).setVisibility(View.GONE);
                tvHeader.setText(R.string.title_add_dish);
                // A new item defaults to the first category name and, below, the first department
                // name, each only when that name list and its first entry exist.
                List<CharSequence> listCategory=new ArrayList<CharSequence>();
                if( manager!=null&&manager.categoryName!=null&&manager.categoryName.get().get(0)!=null)
                    listCategory.add(manager.categoryName.get().get(0).getName());
                updateCategory(listCategory);
                List<CharSequence> listDepartment=new ArrayList<CharSequence>();
                if( manager!=null&&manager.departmentName!=null&&manager.departmentName.get()!=null
                        &&manager.departmentName.get().get(0)!=null)
                    listDepartment.add(manager.departmentName.get().get(0).getName());
                updateDepartment(listDepartment);
                // A new item starts with one empty price row.
                updatePrice(null);
                // The sort order defaults to one past the highest existing one; for example, a
                // last order of 12 gives 13.
                tvOrder.setText(Integer.toString(manager.getDishLastSortOrderNo()+1));
                // A barcode from the caller also opens the image picker straight away, searching
                // by that barcode.
                if( !TextUtils.isEmpty(forceBarcode)){
                    tvBarcode.setText(forceBarcode);
                    selectImage(forceBarcode);
                }
                // Sets up the remaining sections for a blank item: stock alert off, modifier
                // spinner with the custom entry selected, and an empty special-tag area.
                setStockLowAlert(null);
                updateModifier(null);
                initSpecialTaglowLayout(null);
            }
            if( readOnly)
                setReadOnly();
            // With init true this walk only records a snapshot and its result is ignored. For a
            // new item, or one with a negative id, checkContentChange returns before any snapshot
            // is taken.
            checkContentChange(true); // Initial Content Check
        }
    }
    private EditText tvSMSDishId;
    /*
     * -1 : view group, its children have to be checked
     * 0 : no change
     * 1 : changed
     */
    int checkView(View view){
        String data=null;
        Integer id=null;
        if( view instanceof EditText){
            id=view.getId();
            data=((EditText) view).getText().toString();
        }else if( view instanceof Spinner){
            id=view.getId();
            data=Integer.toString(((Spinner) view).getSelectedItemPosition());
        }else if( view instanceof Switch){
            id=view.getId();
            data=Boolean.toString(((Switch)view).isChecked());
        }else if( view instanceof SeekBar){
            id=view.getId();
            data=Integer.toString(((SeekBar)view).getProgress());
        }else if( view instanceof ToggleButton){
            id=view.getId();
            data=Boolean.toString(((ToggleButton)view).isChecked());
        }else if( view instanceof RadioGroup){
            id=view.getId();
            data=Integer.toString(((RadioGroup)view).getCheckedRadioButtonId());
        }else if( view instanceof RadioButton){
            id=view.getId();
            data=Boolean.toString(((RadioButton)view).isChecked());
        }else if( view instanceof ImageView){
            if( view.getTag()!=null&&view.getTag() instanceof ImageUri) {
                id=view.getId();
                data = String.valueOf(((ImageUri) view.getTag()).uri);
            }
        }else if( view instanceof TextView||
                view instanceof Button||
                view instanceof ImageView){
            return 0;
        }else if( view instanceof ViewGroup){
            return -1;
        }else
            Log.d(TAG, "Unknown View:"+view.getClass().toString());
        // The first value seen for an id is stored and reported as unchanged. A view first met on
        // a later walk, such as a price row added after start, is recorded silently instead of
        // counting as a change. For example, a stored "12" against a current "13" makes compareTo
        // nonzero and returns 1.
        if( id!=null) {
            Log.d(TAG,"View:"+view.getClass().toString()+"; Value:"+data);
            if (viewContentMap.containsKey(id)) {
                String old = viewContentMap.get(id);
                int result = old.compareTo(data);
                if (result != 0)
                    return 1;
            } else
                viewContentMap.put(id, data);
        }
        return 0;
    }
    /**
     * A new item, or one whose id is still negative, always counts as changed, so leaving it
     * always goes through the exit prompt when something was entered.
     */
    public boolean checkContentChange(boolean init){
        if( curDish==null||curDish.getId()<0)
            return true;
        if( contentView!=null) {
            return checkChange(contentView, init);
        }else{
            return false;
        }
    }
    /**
     * With init true the walk never returns early, so every input gets recorded. With init false
     * it stops at the first changed input it finds and returns true.
     */
    boolean checkChange(View view, boolean init){
        if( viewContentMap==null)
            viewContentMap=new HashMap<Integer, String>();
        if( view instanceof ViewGroup){
            ViewGroup vg=(ViewGroup)view;
            for(int i=0;i<vg.getChildCount();i++){
                View v=vg.getChildAt(i);
                int result=checkView(v);
                if( result==-1){
                    if( checkChange(v, init))
                        if( !init)
                            return true;
                }else if( !init&&result==1)
                    return true;
            }
        }else{
            if( checkView(view)==1)
                if( !init)
                    return true;
        }
        return false;
    }
    /**
     * Disables the five tab containers and the status switch, which sits in the header outside
     * them.
     */
    private void setReadOnly(){
        enableViews(findViewById(R.id.layout1), false);
        enableViews(findViewById(R.id.layout2), false);
        enableViews(findViewById(R.id.layout3), false);
        enableViews(findViewById(R.id.layout4), false);
        enableViews(findViewById(R.id.layout5), false);
        enableViews(sSatus, false);
    }
    /**
     * Disables children depth-first before the view itself, so every nested input inside a tab
     * container is affected.
     */
    private void enableViews(View view, boolean bEnable){
        if( view!=null){
            if( view!=null&&view instanceof ViewGroup){
                ViewGroup vg=(ViewGroup)view;
                for(int i=0;i<vg.getChildCount();i++){
                    View v=vg.getChildAt(i);
                    enableViews(v, bEnable);
                }
            }
            view.setEnabled(bEnable);
        }
    }
    /**
     * The keyword extra is only added when non-empty. The chosen image returns through
     * onActivityResult under REQUEST_IMAGE.
     */
    private void selectImage(String itemName){
        Intent intent = new Intent(this, SelectImageActivity.class);
        if( !TextUtils.isEmpty(itemName))
            intent.putExtra("keyword",  itemName);
        startActivityForResult(intent,REQUEST_IMAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the manager is gone, for example after the process was restored without it, the
        // screen cannot work and closes with a restart message.
        if( manager==null||manager.isDestory()) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }else{
            DishManager.eventActivity(this.getLocalClassName());
            manager.resumeCustomerDisplay(this);
        }
    }
    /**
     * Besides the toast, the message stays in the header's date line, so it is still visible after
     * the toast fades.
     */
    void showErrorMessage(String err){
        Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
        TextView tvDate=(TextView)findViewById(R.id.textViewDate);
        tvDate.setText(err);
        if(PrefManager.getEnableDarkMode(getApplication())){
            tvDate.setTextColor(getResources().getColor(R.color.white));
            tvDate.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
    void showMessage(String err){
        Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
    }
    /**
     * Finds the position of the checked radio button in ids and subtracts one. For example,
     * checkBox2 is at position 3 and gives status 2, and the master gives -1. With nothing checked
     * the loop runs to the end and gives 6.
     */
    private int getProgressStatus(){
        int res=0;
        int seId=radioInitialProgress.getCheckedRadioButtonId();
        for(int id: ids){
            if( id==seId)
                break;
            res++;
        }
        return (res-1);
    }
    /**
     * Inverse of getProgressStatus; status must be between -1 and 5, or ids[status+1] is out of
     * range.
     */
    private void setProgrogressStatus(int status){
        RadioButton rb=(RadioButton)findViewById(ids[status+1]);
        rb.setChecked(true);
    }
    /**
     * These switches map to 1 when on and 0 when off; the setters treat any value other than 1 as
     * off.
     */
    private int getPrintPrepare(){
        int res=0;
        Switch sw=(Switch)findViewById(R.id.switchPrintParpare);
        if( sw.isChecked())
            res=1;
        return res;
    }
    private void setPrintPrepare(int stat){
        Switch sw=(Switch)findViewById(R.id.switchPrintParpare);
        if( stat==1)
            sw.setChecked(true);
        else
            sw.setChecked(false);
    }
    private int getPrintReceipt(){
        int res=0;
        Switch sw=(Switch)findViewById(R.id.switchNoPrintReceipt);
        if( sw.isChecked())
            res=1;
        return res;
    }
    private void setPrintReceipt(int stat){
        Switch sw=(Switch)findViewById(R.id.switchNoPrintReceipt);
        if( stat==1)
            sw.setChecked(true);
        else
            sw.setChecked(false);
    }
    /**
     * Fills every input from the dish. Price and rating rows are appended, not replaced, so a
     * caller reusing the screen must first empty those containers, as onClickSaveAs does.
     */
    private void initAllView(Dish dish){
        // Only the first picture is shown. It is tagged with update false so onClickSave reuses
        // the stored Picture instead of generating a new one.
        if( dish.getListPictures()!=null&&dish.getListPictures().size()>0){
            Picture pic=dish.getListPictures().get(0);
            Bitmap bitmap=manager.getImageThumb(pic, true);
            if( bitmap!=null)
                imageDish.setImageBitmap(bitmap);
            imageDish.setTag(new ImageUri(dish.getListPictures().get(0).getImage(this), false));
        }
        tvOrder.setText(Long.toString(dish.getOrder()));
        setProgrogressStatus(dish.getProgressStatus());
        setPrintPrepare(dish.getPrintPrepare());
        setPrintReceipt(dish.getPrintReceipt());
        if( !TextUtils.isEmpty(dish.getName())) {
            // The stored name holds up to three lines: display name, prepare-station name and
            // receipt name. For example, "Latte\nLT\nCafe Latte" fills all three fields, and a
            // single line goes only to the main field.
            String str[]=dish.getName().split("\n", 3);
            if( str.length==2) {
                tvDishName.setText(str[0]);
                tvDishNamePrepare.setText(str[1]);
            }else if( str.length==3){
                tvDishName.setText(str[0]);
                tvDishNamePrepare.setText(str[1]);
                tvDishNameCustomer.setText(str[2]);
            }else
                tvDishName.setText(dish.getName());
        }
        if( !TextUtils.isEmpty(dish.getDescriptionOnly()))
            tvDishDesc.setText(dish.getDescriptionOnly());
        updateModifier(dish);
        if( !TextUtils.isEmpty(dish.getMasterItemCode()))
            tvMasterItemId.setText(dish.getMasterItemCode());
        if( !TextUtils.isEmpty(dish.getMemberCategoryCode()))
            tvMembershipCategory.setText(dish.getMemberCategoryCode());
        // The defaults (reward 100, redeem 0) leave the fields empty. On save, an empty field
        // fails to parse and falls back to the same defaults, so they round-trip.
        double mr=dish.getMemberRewardPointPercentage();
        if( mr!=100)
            tvMembershipRewards.setText(Double.toString(mr));
        mr=dish.getMemberRedeempValue();
        if( mr!=0)
            tvMembershipRedeem.setText(Double.toString(mr));
        updateItemColor(dish.getItemColor());
        updateItemTax(dish.getTaxType());
        // Setting the switches fires their listeners, which adjust enabled states and SMS-id text.
        // The stored SMS id is then written over whatever text those listeners left.
        sAddOnItem.setChecked(false);
        if( dish.getSmsDishIdPref()!=0){
            if( dish.getSmsDishIdPref()==Dish.SMS_ID_ADD_ON) {
                sAddOnItem.setChecked(true);
            }else {
                sAddOnItem.setChecked(false);
                if( dish.getSmsDishIdPref()==Dish.SMS_ID_OPEN){
                    sOpenDish.setChecked(true);
                }else{
                    sOpenDish.setChecked(false);
                    if( dish.getSmsDishIdPref()==Dish.SMS_ID_DISABLE) {
                        sOnlineItem.setChecked(false);
                    }else
                        sOnlineItem.setChecked(true);
                }
            }
            tvSMSDishId.setText(Long.toString(dish.getSmsDishIdPref()));
        }else {
            tvSMSDishId.setText("");
            sOnlineItem.setChecked(true);
            sOnlineItem.setEnabled(true);
        }
        // A force-opened item keeps its SMS id and switch states fixed, so only its other fields
        // can be edited.
        if( forceOpen){
            tvSMSDishId.setEnabled(false);
            sOnlineItem.setEnabled(false);
            sOpenDish.setEnabled(false);
            sAddOnItem.setEnabled(false);
        }
        tvBarcode.setText(dish.getBarcode());
        sSatus.setChecked(dish.isEnable());
        sChef.setChecked(dish.isChefRecommeded());
        // Category ids are turned into printable names. The text field shows them joined, and its
        // tag keeps the list that onClickSave maps back to ids.
        List<Category> liCat = dish.getListCategories();
        CategoryName categoryName = CategoryName.getInstance(this.getApplicationContext());
        List<CharSequence> listCategory=new ArrayList<CharSequence>();
        if( liCat.size()>0){
            for ( Category cat: liCat) {
                listCategory.add(categoryName.getPrintableName(cat.getId()));
            }
        }
        updateCategory(listCategory);
        List<Department> liDepartment = dish.getListDepartments();
        // An empty department list leaves the field untouched, so a fresh form stays blank.
        if( liDepartment.size()>0){
            List<CharSequence> liDepartmentName=new ArrayList<CharSequence>();
            DepartmentName dep=manager.departmentName;
            for ( Department cat: liDepartment) {
                liDepartmentName.add(dep.getPrintableName(cat.getId()));
            }
            updateDepartment(liDepartmentName);
        }
        // One row per stored price, or a single blank row, so the price container is never empty;
        // updateMinusAddButtons relies on that.
        List<Price> lip=dish.getListPrices();
        if( lip.size()>0){
            for (Price price : lip) {
                updatePrice(price);
            }
        }else{
            updatePrice(null);
        }
        if (dish.getPriceProperty()==1) {
            sPriceProperty.setChecked(true);
        }
        else {
            sPriceProperty.setChecked(false);
        }
        updateWeightConversion(dish);
        // Ratings are added after prices. Every addView calls updateMinusAddButtons, which reads
        // the first price row, so price rows must already exist.
        List<Rating> lir=dish.getListRatings();
        if( lir.size()>0){
            for (Rating rating : lir) {
                updateRating(rating);
            }
        }else{
            updateRating(null);
        }
        setStockLowAlert(dish);
        TextView tvDate=(TextView)findViewById(R.id.textViewDate);
        // The header date line shows the last saved time, or nothing for an item never saved.
        if( dish.getModifiedTime()>0){
            tvDate.setText(getString(R.string.msg_saved_on, dish.getPrintableModifiedTime()));
        }else
            tvDate.setText("");
        initSpecialTaglowLayout(dish.getSpecialTag());

    }
    /**
     * finish() does not return, so the checks below still run. The isFinishing test before showing
     * the dialog keeps the exit prompt from appearing when nothing changed.
     */
    @Override
    public void onBackPressed() {
        if( !checkContentChange(false))
            finish();
        // In tutorial mode, backing out while still locked returns to the main screen with
        // CLEAR_TOP instead of prompting.
        if( mTutMode&&mDisableCover.getVisibility()==View.VISIBLE){
            Intent intent = new Intent(AddDish.this, Cafe.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        // The prompt appears only when there is something to lose: an existing item, a picked
        // image or a typed name. Yes runs the normal save with its validation, and No discards.
        if( curDish!=null||imageDish.getTag()!=null||!TextUtils.isEmpty(tvDishName.getText().toString())) {
            if( !readOnly) {
                Dialog f = new AlertDialog.Builder(this).setTitle(R.string.title_exit_edit_dish)
                        .setMessage(R.string.msg_exit_edit_dish)
                        .setCancelable(true)
                        .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onClickSave(null);
                            }
                        }
                        )
                        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if( mTutMode) {
                                    Intent intent = new Intent(AddDish.this, Cafe.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        }
                        ).create();
                if( !isFinishing())
                    f.show();
            }else
                finish();
        }else
            finish();
    }
    public void onClickItemNameInfo(View view){
        AlertUtils.showDialogMsg(this, R.string.title_more_info_dish_name, R.string.format_dish_name);
    }
    /**
     * Deletion needs confirmation; No does nothing and leaves the screen open.
     */
    public void onClickDelete(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_delete);
        builder.setMessage(R.string.msg_delete_item);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickDeleteConfirm();
            }
        })
        .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }
    /**
     * Removes the first picture's file before the record. The menu version is bumped even when
     * there was no item, and the screen always closes.
     */
    private void onClickDeleteConfirm(){
        if( curDish!=null) {
            if( curDish.getListPictures()!=null&&curDish.getListPictures().size()>0){
                Picture.deletePicture(this, curDish.getListPictures().get(0));
            }
            manager.deleteDish(curDish);
        }
        curDish=null;
        PrefManager.setMenuVer(this);
        showMessage(getString(R.string.text_deleted_ok));
        finish();
    }
    /**
     * True when the default icon stands in for a missing image. updateImage clears it when a real
     * image is picked, and onDestroy then skips bitmap recycling.
     */
    private boolean mUseDefaultIcon;
    @SuppressWarnings("unchecked")
    public void onClickSave(View view){
        // Check values
        KeyboardUtils.hideSoftKeyboard(this, getCurrentFocus());
        tvDishName.setError(null);
        mTextViewHeaderPrice.setError(null);
        Dish dish=new Dish();
        if( curDish!=null)
            dish.setId(curDish.getId());
        // With no image, the default icon is tagged with update true, so a Picture is generated
        // from it like a newly picked image.
        if( imageDish.getTag()==null){
            mUseDefaultIcon=true;
            ImageUri imageuri=new ImageUri(getDefaultIcon(),true);
            if( imageDish!=null)
                imageDish.setTag(imageuri);
        }
        ImageUri imageuri=(ImageUri)imageDish.getTag();
        Picture pic=null;
        Picture oldPic=null;
        // A Picture is generated only for a changed image. An unchanged stored image is reused
        // from curDish. A replaced one is remembered in oldPic and deleted at the end of a
        // successful save.
        if(  imageuri.update)
            pic=Picture.generatePicture(getApplicationContext(), imageuri.uri);
        if( curDish!=null&&curDish.getListPictures()!=null&&curDish.getListPictures().size()>0){
            Picture old=curDish.getListPictures().get(0);
            if( old!=null){
                if( pic!=null) {
                    oldPic = old; // Old image is deleted when the item is saved
                }else
                    pic = old;
            }

        }
        if( pic!=null)
            dish.addPicture(pic);
        // When the default icon was used and the manager's isImageDefault check fails for its
        // thumbnail, that thumbnail is stored through saveImageDefault.
        if( mUseDefaultIcon&&pic!=null&&!manager.isImageDefault(pic.getThumbnail(this), "new")){
            Log.d(TAG, "Is not default");
            manager.saveImageDefault(pic.getThumbnail(this));
        }
        if( TextUtils.isEmpty(tvDishName.getText().toString())) {
            String err=getString(R.string.error_edit_empty_name);
            tvDishName.setError(err);
            return ;
        }
        // Joins the names with newlines in the layout that initAllView splits. If only a receipt
        // name is given, the main name is repeated as the prepare name so the receipt name stays
        // on line three. For example, "Latte", "" and "Cafe Latte" become "Latte\nLatte\nCafe
        // Latte".
        String strName=tvDishName.getText().toString();
        String tmp=tvDishNamePrepare.getText().toString();
        String customerName=tvDishNameCustomer.getText().toString();
        if( !TextUtils.isEmpty(tmp))
            strName+="\n"+tmp;
        if( !TextUtils.isEmpty(customerName)){
            if( TextUtils.isEmpty(tmp))
                strName+="\n"+strName;
            strName+="\n"+customerName;
        }
        dish.setName(strName);
        // The sort order must parse as a whole number; any other text stops the save with an
        // error.
        try{
            long order=Long.parseLong(tvOrder.getText().toString());
            dish.setOrder(order);
        }catch(Exception e){
            String err=getString(R.string.error_edit_invalid_order_no);
            showErrorMessage(err);
            return ;
        }
        StringBuilder sb=new StringBuilder();
        if( !TextUtils.isEmpty(tvDishDesc.getText().toString()))
            sb.append(tvDishDesc.getText().toString());
        // With the custom modifier entry (position 0), the free-text options are added to the
        // description after a '#', with full-width commas, commas and newlines turned into ';'.
        // For example, "Tea" plus "Hot, Iced" gives "Tea#Hot; Iced". A named group stores only its
        // id as the modifier index.
        if( !TextUtils.isEmpty(tvDishOption.getText().toString())){
            if( sModifier.getSelectedItemPosition()==0) {
                sb.append("#");
                sb.append(tvDishOption.getText().toString().replace("\uff0c", ";").replace(",", ";").replace("\n", ";"));
                dish.setModifierIndex(-1);
            }else{
                String name=(String)sModifier.getSelectedItem();
                Name n=manager.modifierName.findId(name);
                if( n!=null&&n.getId()>0)
                    dish.setModifierIndex((int)n.getId());
                else
                    DishManager.eventError(TAG, "Modifier Group Name not found:"+name);
            }
        }else{
            dish.setModifierIndex(-1);
        }
        dish.setDescription(sb.toString());

        dish.setBarcode(tvBarcode.getText().toString());
        dish.setEnable(sSatus.isChecked());
        dish.setChefRecommeded(sChef.isChecked());
        // The tag holds category names, not ids. Each name is looked up and names with no match
        // are skipped. An item must have at least one category.
        List<String> liCat=(List<String>)tvCategory.getTag();
        // Add categories
        if( liCat!=null&&liCat.size()>0){
            CategoryName categoryName = CategoryName.getInstance(this.getApplicationContext());
            for( String cat:liCat){
                Name n=categoryName.findId(cat);
                if( n!=null)
                    dish.addCategory(new Category(n.getId()));
            }
        }else {
            String err = getString(R.string.error_edit_empty_category);
            showErrorMessage(err);
            return;
        }
        // Departments are optional and unmatched names are skipped, like categories.
        List<String> liDep=(List<String>)tvDepartment.getTag();
        if( liDep!=null&&liDep.size()>0){
            DepartmentName departmentName = manager.departmentName;
            if( departmentName!=null) {
                for (String dep : liDep) {
                    Name n = departmentName.findId(dep);
                    if (n != null)
                        dish.addDepartment(new Department(departmentName.findId(dep).getId()));
                }
            }
        }
        if (sPriceProperty.isChecked()) {
            dish.setPriceProperty(1);

        }
        else {
            dish.setPriceProperty(0);
        }
        // Rejects a price name used in two rows, focusing the price header with an error and
        // stopping the save.
        HashSet<String> hashPriceNames=new HashSet<String>();
        // add prices
        LinearLayout lLayoutPrice = (LinearLayout) findViewById(R.id.layoutAddPrice);
        List<Usage> setUsagesToFistPrice=null;
        List<Usage> setInventoryUsagesToFistPrice=null;
        for(int i=0; i<lLayoutPrice.getChildCount(); i++){
            Price p=null;
            LinearLayout layout=(LinearLayout)lLayoutPrice.getChildAt(i);
            Spinner sPriceName=(Spinner)layout.findViewById(R.id.spinnerPriceName);
            String str=(String)sPriceName.getSelectedItem();
            if( !hashPriceNames.add(str)){
                mTextViewHeaderPrice.requestFocus();
                mTextViewHeaderPrice.setError(getString(R.string.add_dish_price_name_duplicate_msg));
                Toast toast = Toast.makeText(this, getString(R.string.add_dish_price_name_duplicate_msg),Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            EditText tPrice=(EditText)layout.findViewById(R.id.editTextPriceMoney);
            str=tPrice.getText().toString();
            // A row with an empty amount adds no Price. An amount that fails to parse is saved as
            // 0, because the exception is swallowed.
            if( !TextUtils.isEmpty(str)){
                double value=0;
                try{
                    value=manager.parseDouble(str);
                }catch(NumberFormatException e){
                }
                if( manager!=null&&manager.pricesName!=null) {
                    Name name = manager.pricesName.findId((String)sPriceName.getSelectedItem());
                    if (name != null)
                        p = new Price(name.getId(), value);
                }
            }
            EditText inventoryUsageText=(EditText)layout.findViewById(R.id.editTextUsageInventory);
            EditText dishUsageText=(EditText)layout.findViewById(R.id.editTextUsageDish);
            // With the price property off, every row keeps its own usage lists. With it on, only
            // row 0's lists are read, and later rows get new lists holding the same Usage objects.
            if( (sPriceProperty.isChecked()&&i==0)||(!sPriceProperty.isChecked())){
                if( p!=null) {
                    if (inventoryUsageText.getTag() != null) {
                        setInventoryUsagesToFistPrice = (List<Usage>) inventoryUsageText.getTag();
                        p.setUsagesInventory(setInventoryUsagesToFistPrice);
                    }
                    if( dishUsageText.getTag()!=null) {
                        setUsagesToFistPrice = (List<Usage>) dishUsageText.getTag();
                        p.setUsagesDish(setUsagesToFistPrice);
                    }
                }
            }else
            if( p!=null&&(setUsagesToFistPrice!=null||setInventoryUsagesToFistPrice!=null)){
                // clone the usages of the first price
                if( setUsagesToFistPrice!=null)
                    p.setUsagesDish(new ArrayList<Usage>(setUsagesToFistPrice));
                if( setInventoryUsagesToFistPrice!=null)
                    p.setUsagesInventory(new ArrayList<Usage>(setInventoryUsagesToFistPrice));
            }
            if( p!=null)
                dish.addPrice(p);
        }
        // Writes the switch state back from the built dish; the listener runs showFirstPriceOnly
        // again only if the state actually changes.
        if( dish.getPriceProperty()==0) {
            sPriceProperty.setChecked(false);
        }
        else {
            sPriceProperty.setChecked(true);
        }
        // add ratings
        LinearLayout lLayoutRating = (LinearLayout) findViewById(R.id.layoutAddRating);
        // Only rows with a non-zero rating are saved, and the rating name is looked up from the
        // spinner's selected text.
        for(int i=0; i<lLayoutRating.getChildCount(); i++){
            LinearLayout layout=(LinearLayout)lLayoutRating.getChildAt(i);
            Spinner sRatingName = (Spinner) layout.findViewById(R.id.spinnerRating);
            String str=(String)sRatingName.getSelectedItem();
            RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBarRating);
            if( ratingBar.getRating()!=0)
                dish.addRating(new Rating(manager.ratingName.findId(str).getId(), ratingBar));
        }
        // Save ID:
        if(TextUtils.isEmpty(tvSMSDishId.getText().toString()))
            dish.setSmsDishIdPref(0l);
        else{
            try{
                long smsDishId=Long.parseLong(tvSMSDishId.getText().toString());
                dish.setSmsDishIdPref(smsDishId);
            }catch(Exception e){
                String err=getString(R.string.error_edit_invalid_sms_dish_id_prefix);
                tvSMSDishId.setError(err);
                showErrorMessage(err);
                return ;
            }
        }
        dish.setStockAlert(getStockLowAlert());
        dish.setItemColor(getItemColor());
        dish.setTaxType(getItemTax());
        // getWeightConversion returns 1 for empty text and null for text that does not parse, and
        // null stops the save.
        Double v=getWeightConversion();
        if( v==null){
            showErrorMessage(getString(R.string.error_edit_invalid_weight_conversion));
            return ;
        }
        dish.setWeightConversion(v);
        dish.setMasterItemCode(tvMasterItemId.getText().toString());
        dish.setMemberCategoryCode(tvMembershipCategory.getText().toString());
        // An empty or invalid reward percentage saves as 100 and an invalid redeem value as 0, the
        // same defaults initAllView leaves blank.
        try{
            dish.setMemberRewardPointPercentage(Double.parseDouble(tvMembershipRewards.getText().toString()));
        }catch(Exception e){
            dish.setMemberRewardPointPercentage(100);
        }
        try{
            dish.setMemberRedeempValue(Double.parseDouble(tvMembershipRedeem.getText().toString()));
        }catch(Exception e){
            dish.setMemberRedeempValue(0);
        }
        dish.setPrintPrepare(getPrintPrepare());
        dish.setPrintReceipt(getPrintReceipt());
        dish.setProgressStatus(getProgressStatus());

        // Stock-low status is worked out from the opening time of the day before the item is
        // stored.
        dish.checkStockLow(PrefManager.getOpeningTimeOfTheDay(this, true), false);
        dish.setSpecialTag(getSpecialTag());
        // The replaced picture is deleted only now that validation has passed, and it is also
        // removed from curDish's list.
        if( oldPic!=null){
            Picture.deletePicture(this, oldPic); // Delete old image
            curDish.getListPictures().remove(0);
        }
        // The menu version is bumped before storing, for every save.
        PrefManager.setMenuVer(this);
        manager.saveDish(dish, false, false, true);

        // Only the auto stock alert (100) is above 0. It starts a stock-level check after saving,
        // when the dish has its id, and only if the inventory and transaction sources exist.
        if( dish.getStockAlert()>0&&manager.getInventoryDataSource()!=null&&manager.getInventoryDataSource().getTransactionDataSource()!=null)
            manager.getInventoryDataSource().getTransactionDataSource().checkSockLevel(dish.getId());

        showMessage(getString(R.string.text_saved_ok));
        DishManager.eventInfo(TAG, "Save : "+dish.getId()+dish.getName());
        Log.d(TAG, "Save Dish:"+dish.toString());
        // Finishing the tutorial's first item ticks its checklist entry and returns to the main
        // screen.
        if( mTutMode) {
            TutorialCheckListHelper.setCheckFirstMenuItem(this, true);
            Intent intent = new Intent(AddDish.this, Cafe.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
    /*
     *  firstOnly: only the first price shows its details (titled with index 0), the others are hidden
     */
    private void showFirstPriceOnly(boolean firstOnly){
        LinearLayout lLayoutPrice = (LinearLayout) findViewById(R.id.layoutAddPrice);
        for(int i=0; i<lLayoutPrice.getChildCount(); i++){
            LinearLayout layout=(LinearLayout)lLayoutPrice.getChildAt(i);
            View detailLayout=layout.findViewById(R.id.layoutPriceDetail);
            TextView textPrice=(TextView)lLayoutPrice.getChildAt(i).findViewById(R.id.textPriceIndex);
            if( firstOnly&&i==0) {
                detailLayout.setVisibility(View.VISIBLE);
                textPrice.setText(getString(R.string.title_price_index_0, i+1));
            }else if( firstOnly){
                detailLayout.setVisibility(View.GONE);
                textPrice.setText(getString(R.string.title_price_index, i+1));
            }else {
                detailLayout.setVisibility(View.VISIBLE);
                textPrice.setText(getString(R.string.title_price_index, i + 1));
            }
        }
    }
    /**
     * Leaves without saving and without the exit prompt; tutorial mode returns to the main screen.
     */
    public void onClickCancel(View view){
        KeyboardUtils.hideSoftKeyboard(this, getCurrentFocus());
        if( mTutMode) {
            Intent intent = new Intent(AddDish.this, Cafe.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
    /**
     * At most one rating row is allowed, since its add button hides once a row exists, and at most
     * 30 price rows. The first price row never gets a remove button, so at least one price
     * remains. getChildAt(0) expects a price row to exist, even when this runs after adding a
     * rating row.
     */
    private void updateMinusAddButtons(){
        LinearLayout lLayoutRating = (LinearLayout) findViewById(R.id.layoutAddRating);
        if( lLayoutRating.getChildCount()>=1)
            bAddRating.setVisibility(View.GONE);
        else
            bAddRating.setVisibility(View.VISIBLE);

        LinearLayout lLayoutPrice = (LinearLayout) findViewById(R.id.layoutAddPrice);
        if( lLayoutPrice.getChildCount()>=30) // Allow max 30 prices
            bAddPrice.setVisibility(View.GONE);
        else
            bAddPrice.setVisibility(View.VISIBLE);
        showFirstPriceOnly(sPriceProperty.isChecked());


        Button b=(Button)lLayoutPrice.getChildAt(0).findViewById(R.id.buttonRemove);
        b.setVisibility(View.GONE);
        for(int i=1; i<lLayoutPrice.getChildCount(); i++){
            b=(Button)lLayoutPrice.getChildAt(i).findViewById(R.id.buttonRemove);
            b.setVisibility(View.VISIBLE);
        }

    }
    /**
     * The remove button's tag is its row, and the row's tag is the id of its container, so one
     * listener serves both price and rating rows.
     */
    private OnClickListener mRemoveListener=new OnClickListener(){

        public void onClick(View v) {
            if( v.getTag()!=null){
                View view=(View)v.getTag();
                LinearLayout l=(LinearLayout)findViewById((Integer)view.getTag());
                l.removeView(view);
                updateMinusAddButtons();
            }
        }

    };
    /**
     * Appends a row inflated from the given layout to the container with the given id, then
     * refreshes the add and remove buttons.
     */
    private View addView(int layout, int id) {
        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout lLayoutPrice = (LinearLayout) findViewById(id);
        View rowView = layoutInflater.inflate(layout, null);

        //--Important--, You must set a tag for rowView so you can get the id of the row
        //which also tells the parent layout
        //so you can get correct linear layout from main view.
        rowView.setTag(id);

        //Get remove button of this row in order to associate the listener with it.
        View btnRemoveRow = rowView.findViewById(R.id.buttonRemove);

        //you must set view (rowView) to tag of remove button because
        //you to know which view you need to remove from list!
        btnRemoveRow.setTag(rowView);

        btnRemoveRow.setOnClickListener(mRemoveListener);

        //--add to view
        lLayoutPrice.addView(rowView);

        updateMinusAddButtons();
        return rowView;
    }
    /**
     * Delayed by 500 ms so the new layout has been measured before scrolling to the view's top.
     */
    private void scrollToEnd(final View v) {
        final ScrollView scrollView=(ScrollView)findViewById(R.id.scrollView);
        if( scrollView!=null&&v!=null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( v==null)
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    else
                        scrollView.smoothScrollTo(0, v.getTop());
                }
            }, 500);
        }
    }
    ScrollView scrollPrice=null;
    /**
     * Posted so the view has its final size. It scrolls by the view's y plus half its height; for
     * example, y 400 and height 80 scroll by 440 pixels.
     */
    private void focusCenterOnViewPrice(final View v) {

        if( scrollPrice==null){
            scrollPrice=(ScrollView)findViewById(R.id.scrollViewPrice);
        }

        v.requestFocus();

        if(scrollPrice != null) {
            new Handler().post(new Runnable() {
                @Override

                public void run() {
                    int viewHeight = v.getHeight();
                    // scroll by the view's position plus half of its height
                    int scrollAmount = (int)(v.getY() + (viewHeight / 2));
                    scrollPrice.smoothScrollBy((int)v.getX(), scrollAmount);
                }
            });

        }
    }
    ScrollView scrollPrepare=null;
    /**
     * Same as focusCenterOnViewPrice but for the scroll view of the prepare tab, which holds the
     * modifier field.
     */
    private void focusCenterOnViewPrepare(final View v) {

        if( scrollPrepare==null){
            scrollPrepare=(ScrollView)findViewById(R.id.scrollView);
        }

        v.requestFocus();

        if(scrollPrepare != null) {
            new Handler().post(new Runnable() {
                @Override

                public void run() {
                    int viewHeight = v.getHeight();
                    // scroll by the view's position plus half of its height
                    int scrollAmount = (int)(v.getY() + (viewHeight / 2));
                    scrollPrepare.smoothScrollBy((int)v.getX(), scrollAmount);
                }
            });

        }
    }
    void updateWeightConversion(Dish dish){
        double conv=dish.getWeightConversion();
        tvWeightConversion.setText(manager.doubleToString(conv));
    }
    /**
     * Returns 1 for an empty field and the parsed value otherwise. On text that does not parse, it
     * clears the field, shows an error and returns null so onClickSave stops.
     */
    Double getWeightConversion(){
        double v;
        String str=tvWeightConversion.getText().toString();
        if( !TextUtils.isEmpty(str)) {
            try {
                v = manager.parseDoubleException(str);
            } catch (Exception e) {
                tvWeightConversion.setText("");
                tvWeightConversion.setHint("1");
                tvWeightConversion.setError("Invalid number("+str+")");
                return null;
            }
        }else
            v=1;
        return v;
    }
    private TextView mTextViewHeaderPrice;
    /**
     * A row added by the user copies the first row's usages, through updatePrice(null), when a
     * first row exists.
     */
    public void addPriceView(View target){
        updatePrice(null);
        showFirstPriceOnly(sPriceProperty.isChecked());
    }
    private EditText tvMasterItemId;
    private EditText tvMembershipCategory;
    private EditText tvMembershipRewards;
    private EditText tvMembershipRedeem;
    private EditText tvWeightConversion;

    /**
     * Builds the adapter from the colour array on the first call only, then selects the given
     * index.
     */
    private void updateItemColor(int colorIndex){
        if( mSpinnerItemColor==null) {
            mSpinnerItemColor = (Spinner) findViewById(R.id.spinnerItemColor);
            String []names=getResources().getStringArray(R.array.item_color);
            ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerItemColor.setAdapter(adapter);
        }
        mSpinnerItemColor.setSelection(colorIndex);
    }
    private int getItemColor(){
        int colorIndex=0;
        if( mSpinnerItemColor!=null)
            colorIndex=mSpinnerItemColor.getSelectedItemPosition();
        return colorIndex;
    }
    private void updateItemTax(int taxIndex){
        if( mSpinnerTax==null) {
            mSpinnerTax = (Spinner) findViewById(R.id.spinnerTax);
            String []names=getResources().getStringArray(R.array.item_tax_type);
            ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerTax.setAdapter(adapter);
        }
        // The tax spinner is shown when per-item tax is enabled or the item already has a non-zero
        // tax type. Otherwise it is hidden and reset to 0, so a hidden spinner saves 0.
        if( (PrefManager.getVariousItemTax(this)==1)||taxIndex>0) {
            mSpinnerTax.setSelection(taxIndex);
            findViewById(R.id.layoutVariousTax).setVisibility(View.VISIBLE);
        }else {
            mSpinnerTax.setSelection(0);
            findViewById(R.id.layoutVariousTax).setVisibility(View.GONE);
        }
    }
    private int getItemTax(){
        int taxIndex=0;
        if( mSpinnerTax!=null)
            taxIndex=mSpinnerTax.getSelectedItemPosition();
        return taxIndex;
    }

    /**
     * Appends a price row. Its spinner lists the price names plus a trailing custom entry. For an
     * existing price it selects that price's name and formatted amount; a new row starts at "0".
     */
    private void updatePrice(Price dp){
        View layout=addView(R.layout.add_price, R.id.layoutAddPrice);
        final Spinner sPriceName=(Spinner)layout.findViewById(R.id.spinnerPriceName);
        if( priceNameAdapter==null) {
            if( manager!=null&&manager.pricesName!=null) {
                List<String> liNames = manager.pricesName.listNameByString();
                liNames.add(getString(R.string.button_custom));
                priceNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, liNames);
                priceNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
        }
        sPriceName.setAdapter(priceNameAdapter);
        sPriceName.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                mTextViewHeaderPrice.setError(null);
                // A position equal to the number of names is the appended custom entry, which
                // opens the name dialog; the row is remembered so the new name can be selected in
                // it.
                if( position==manager.pricesName.get().size()){
                    showDialog(DLG_PRICE_NAME);
                    currentSpinner=sPriceName;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                sPriceName.setSelection(0);
            }
        });
        EditText tvPrice=(EditText)layout.findViewById(R.id.editTextPriceMoney);
        if( dp!=null){
            String colName=manager.pricesName.getPrintableName(dp.getNameId());
            sPriceName.setSelection(manager.pricesName.listNameByString().indexOf(colName));
            String s=manager.formatPriceSpecial(dp.getValue(),false);
            tvPrice.setText(s);
        }else
            tvPrice.setText("0");
        // Manage Ingrends and Options
        final Spinner sUsageDish=(Spinner)layout.findViewById(R.id.spinnerUsageDish);
        final EditText editTextUsageDish=(EditText)layout.findViewById(R.id.editTextUsageDish);
        final EditText editTextUsageInventory=(EditText)layout.findViewById(R.id.editTextUsageInventory);
        List<Usage> usagesInventory=null;
        List<Usage> usages=null;
        // An existing price splits its usages into inventory usages and dish usages. Each list
        // goes into its field's tag and text, and the dish list also goes to the set spinner
        // through UsageUI.
        if( dp!=null) {
            usages = dp.getUsages(1, true);
            editTextUsageInventory.setTag(usages);
            updateUsageText(editTextUsageInventory, usages, 1);
            List<Usage> usagesDish=dp.getUsages(3,true);
            updateUsageText(editTextUsageDish, usagesDish, 2);
            new UsageUI(sUsageDish, editTextUsageDish, usagesDish);
            editTextUsageDish.setTag(usagesDish);
        }else{
            // For a new row, getPriceFirstUsage copies row 0's usages, but only when another row
            // already exists; this row is already attached, so the first row alone gets nulls.
            usagesInventory= getPriceFirstUsage(1);
            usages = getPriceFirstUsage(2);
            editTextUsageInventory.setTag(usagesInventory);
            if( usagesInventory!=null)
                updateUsageText(editTextUsageInventory, usagesInventory, 1);
            else
                editTextUsageInventory.setText("");
            editTextUsageDish.setTag(usages);
            if( usages!=null){
                updateUsageText(editTextUsageDish, usages, 2);
                new UsageUI(sUsageDish, editTextUsageDish, usages);
            }else {
                editTextUsageDish.setText("");
                new UsageUI(sUsageDish, editTextUsageDish, null);
            }
        }
        // Tapping the inventory usage field opens the ingredient picker for that row.
        editTextUsageInventory.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                createAddUsageInventory(editTextUsageInventory);
            }
        });
    }
    @SuppressWarnings("unchecked")
    private List<Usage> getPriceFirstUsage(int type){
        LinearLayout lLayoutPrice = (LinearLayout) findViewById(R.id.layoutAddPrice);
        if( lLayoutPrice!=null&&lLayoutPrice.getChildCount()>1){
            View layout=lLayoutPrice.getChildAt(0);
            if( layout!=null){
                EditText editTextUsage;
                if( type==1)
                    editTextUsage=(EditText)layout.findViewById(R.id.editTextUsageInventory);
                else
                    editTextUsage=(EditText)layout.findViewById(R.id.editTextUsageDish);
                if( editTextUsage!=null&&editTextUsage.getTag()!=null){
                    List<Usage> usages=(List<Usage>)editTextUsage.getTag();
                    if( usages!=null){
                        try{
                            List<Usage> lists=new ArrayList<Usage>();
                            for(Usage usage: usages){
                                if( usage.getType()==Usage.TYPE_DISH)
                                    lists.add(new UsageDish(usage.toJSON()));
                                else
                                    lists.add(new Usage(usage.toJSON()));
                            }
                            return lists;
                        }catch(Exception e){
                            Log.e(TAG, "Encountered Exception when clone usage:"+e.getClass().toString());
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Appends a rating row that works like a price row: the trailing custom entry opens the
     * rating-name dialog. An existing rating sets the bar's step, star count and value.
     */
    private void updateRating(Rating dr){
        View layout=addView(R.layout.add_rating, R.id.layoutAddRating);
        final Spinner sPriceName=(Spinner)layout.findViewById(R.id.spinnerRating);
        if( ratingNameAdapter==null) {
            List<String> liNames=manager.ratingName.listNameByString();
            liNames.add(getString(R.string.button_custom));
            ratingNameAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, liNames);
            ratingNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        sPriceName.setAdapter(ratingNameAdapter);
        sPriceName.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if( position==manager.ratingName.get().size()){
                    showDialog(DLG_RATING_NAME);
                    currentSpinner=sPriceName;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        if( dr!=null){
            String colName=manager.ratingName.getPrintableName(dr.getNameId());
            sPriceName.setSelection(manager.ratingName.listNameByString().indexOf(colName));
            RatingBar rating=(RatingBar)layout.findViewById(R.id.ratingBarRating);
            rating.setStepSize((float)dr.getStepSize());
            rating.setNumStars(dr.getMaxStars());
            rating.setRating((float)dr.getRating());
        }
    }

    public void addRatingView(View target){
        updateRating(null);
    }

    @SuppressWarnings("unchecked")
    public void addCateogryView(View target){
        Intent intent = new Intent(AddDish.this, AddCategoryDepartment.class);
        intent.setAction("category");
        if( tvCategory.getTag()!=null) {
            intent.putExtra("category", (ArrayList<CharSequence>)tvCategory.getTag());
        }
        startActivityForResult(intent,REQUEST_CATEGORY);

    }
    @SuppressWarnings("unchecked")
    public void addDepartmentView(View target){
        Intent intent = new Intent(AddDish.this, AddCategoryDepartment.class);
        intent.setAction("department");
        if( tvDepartment.getTag()!=null) {
            intent.putExtra("department", (ArrayList<CharSequence>)tvDepartment.getTag());
        }
        startActivityForResult(intent,REQUEST_DEPARTMENT);

    }
    /**
     * Writes a camera-style thumbnail bitmap to a folder under the manager's cache directory on
     * API 30 and up, or under external storage before that, in a file named by the current time.
     * The bitmap is recycled after writing, and any failure gives null.
     */
    private Uri saveBitMapToFile(Bitmap bp) {
        try {
            File root = null;
            if (Build.VERSION.SDK_INT >= 30) {
                root = manager.getCacheDir();
            }else{
                root = Environment.getExternalStorageDirectory();
            }
            File dir = new File(root, "cafe4u");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, System.currentTimeMillis()+".jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            bp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
            fOut.close();
            bp.recycle();
            return Uri.fromFile(file);
        } catch (Throwable t) {
            Log.e(TAG, "Throwable for saveBitMapToFile",t);
            // Just ignore exceptions here.
        }
        return null;

    }
    /**
     * A null uri shows the default icon and clears the tag, so onClickSave will use the default.
     * For a real uri, the previous bitmap is recycled only when it came from a newly picked image
     * (update true), never the stored thumbnail. A "media" uri shows a MediaStore mini thumbnail
     * looked up by the id in its last path segment.
     */
    private void updateImage(Uri uri){
        try {
            if( uri==null) {
                imageDish.setImageURI(getDefaultIcon());
                imageDish.setTag(null);
            }else {
                mUseDefaultIcon=false;
                // Release old bitmap
                BitmapDrawable drawable = ((BitmapDrawable) this.imageDish.getDrawable());
                if (drawable != null&&imageDish.getTag()!=null&&imageDish.getTag() instanceof ImageUri&&
                        ((ImageUri)imageDish.getTag()).update) {
                    drawable.getBitmap().recycle();
                    imageDish.setImageBitmap(null);
                }
                imageDish.setTag(new ImageUri(uri, true));
                if( uri.getAuthority().compareTo("media")==0){
                    Bitmap bOrg=MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), Long.parseLong(uri.getLastPathSegment()),  MediaStore.Images.Thumbnails.MINI_KIND, null);
                    imageDish.setImageBitmap(bOrg);
                }else
                    imageDish.setImageURI(uri);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Throwable for updateImage",t);
            // Just ignore exceptions here.
        }

    }
    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("AddDish");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    /**
     * Recycles the bitmap of a newly picked image when the screen goes away; a stored thumbnail or
     * the default icon is left alone.
     */
    @Override
    protected void onDestroy() {
        // Release the bitmap of a newly picked image
        try {
            if( !mUseDefaultIcon){
                BitmapDrawable drawable = ((BitmapDrawable) this.imageDish.getDrawable());
                if( drawable!=null&&imageDish.getTag()!=null&&imageDish.getTag() instanceof ImageUri) {
                    ImageUri image = (ImageUri) imageDish.getTag();
                    if (image.update) {
                        Log.d(TAG, "recycle bitmap:"+image.uri.getPath());
                        drawable.getBitmap().recycle();
                        imageDish.setImageBitmap(null);
                    }
                }
            }
        } catch ( Throwable t) {
            Log.e(TAG, "Throwable for onDestroy",t);
        }
        super.onDestroy();
    }
    /**
     * Shows the names joined by ", ", for example ["Drinks","Hot"] as "Drinks, Hot", and keeps the
     * list in the tag for saving and for the picker.
     */
    private void updateCategory(List<CharSequence> listCategory){
        StringBuilder sb=new StringBuilder();
        for( CharSequence s:listCategory){
            if( sb.length()!=0)
                sb.append(", ");
            sb.append(s);
        }
        tvCategory.setText(sb);
        tvCategory.setTag(listCategory);
    }
    private void updateDepartment(List<CharSequence> listDepartment){
        StringBuilder sb=new StringBuilder();
        for( CharSequence s:listDepartment){
            if( sb.length()!=0)
                sb.append(", ");
            sb.append(s);
        }
        tvDepartment.setText(sb);
        tvDepartment.setTag(listDepartment);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if( resultCode!=RESULT_OK)
            return ;
        switch( requestCode){
            case 49374: // barcode scan result
                // A result that cannot be parsed clears the barcode field.
                IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                        imageReturnedIntent);
                if( intentResult!=null){
                    String barCodeData = intentResult.getContents();
                    tvBarcode.setText(barCodeData);
                }else{
                    tvBarcode.setText("");
                }
                break;
            case REQUEST_CATEGORY:
                updateCategory(imageReturnedIntent.getCharSequenceArrayListExtra(RESULT_CATEGORY));
                break;
            case REQUEST_DEPARTMENT:
                updateDepartment(imageReturnedIntent.getCharSequenceArrayListExtra(RESULT_DEPARTMENT));
                break;
            // Prefers the returned data uri; when there is none, a bitmap in the "data" extra is
            // saved to a file and its uri is used instead.
            case REQUEST_IMAGE:
                Uri selectedImage = null;
                if( imageReturnedIntent!=null) {
                    selectedImage = imageReturnedIntent.getData();
                    if( selectedImage==null) {
                        Bundle bunde=imageReturnedIntent.getExtras();
                        if( bunde!=null){
                            selectedImage= saveBitMapToFile((Bitmap)bunde.getParcelable("data"));
                        }
                    }
                }
                if( selectedImage!=null) {
                    updateImage(selectedImage);
                    // The name, order, description and first price are filled from the image's
                    // name only when no dish name has been typed.
                    if (TextUtils.isEmpty(tvDishName.getText().toString())) {
                        if (!TextUtils.isEmpty(imageReturnedIntent.getStringExtra("name"))) {
                            // Image name format: order#name#description#price
                            String name = imageReturnedIntent.getStringExtra("name");
                            // For example, "3#Iced;Latte#Milk;Ice#4;5.png" gives order 3, name
                            // "Iced\nLatte", description "Milk,Ice" and price 4.5. A category
                            // extra "2#Drinks" turns the order into 2*1000+3 = 2003 and creates
                            // the Drinks category with order 2 if it does not exist.
                            String[] parts = name.split("\\.", 2);
                            String fmt = parts[0];
                            String[] items = fmt.split("\\#");
                            // With fewer than four '#' fields, or when any part fails to parse,
                            // the whole base name becomes the dish name.
                            if (items.length > 3) {
                                try {
                                    int order = 0;
                                    if( !TextUtils.isEmpty(imageReturnedIntent.getStringExtra("category"))) {
                                        String category = imageReturnedIntent.getStringExtra("category");
                                        String[] categoryItems = category.split("\\#");
                                        if( categoryItems.length>1){
                                            order = Integer.parseInt(categoryItems[0]);
                                            category = categoryItems[1];
                                            CategoryName categoryName =manager.categoryName;
                                            Name cname=categoryName.findId(category);
                                            if( cname==null){
                                                cname=new Name();
                                                cname.setName(category);
                                                cname.setOrder(order);
                                                categoryName.add(cname, true, false);
                                            }
                                            List<CharSequence> listCategory=new ArrayList<CharSequence>();
                                            listCategory.add(category);
                                            updateCategory(listCategory);
                                        }
                                    }
                                    order=order*1000+Integer.parseInt(items[0]);
                                    String n=items[1].replace(";", "\n");
                                    String desc=items[2].replace(";", ",");
                                    double price=Double.parseDouble(items[3].replace(";", "."));
                                    tvOrder.setText(Integer.toString(order));
                                    tvDishName.setText(n);
                                    tvDishDesc.setText(desc);
                                    LinearLayout lLayoutPrice = (LinearLayout) findViewById(R.id.layoutAddPrice);
                                    // The parsed price goes into the first price row only.
                                    if( lLayoutPrice.getChildCount()>=1){
                                        LinearLayout layout=(LinearLayout)lLayoutPrice.getChildAt(0);
                                        EditText tPrice=(EditText)layout.findViewById(R.id.editTextPriceMoney);
                                        tPrice.setText(manager.formatPrice(price, false));
                                    }
                                } catch (Exception e) {
                                    tvDishName.setText(fmt);
                                }
                            } else
                                tvDishName.setText(fmt);
                        }
                    }
                }else
                    updateImage(null);
                break;

        }
    }

    /**
     * Reads the title column of the first row the content resolver returns for the uri.
     */
    private String getImageTitle(Uri uri){
        String titlename[]={MediaStore.Images.Media.TITLE};
        Cursor imagecursor=getContentResolver().query(uri,
                titlename,
                null,
                null,null);
        imagecursor.moveToFirst();
        int fileTitleColumn = imagecursor.getColumnIndex(titlename[0]);
        return imagecursor.getString(fileTitleColumn);
    }
    private PermissionsDispatcher permissionsDispatcher;

    /**
     * Created on first use and then reused for every permission request and result.
     */
    private PermissionsDispatcher createPermissionDispatcher() {
        if(permissionsDispatcher == null) {
            permissionsDispatcher = new PermissionsDispatcher(this);
        }
        return permissionsDispatcher;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsDispatcher permissionsDispatcher = createPermissionDispatcher();
        permissionsDispatcher.onRequestPermissionsResult(this, requestCode,grantResults,
                PermissionsDispatcher.PERMISSIONS_CAMERA);
    }

    private void askPermissions() {
        createPermissionDispatcher().showPermissionsCheck(this, PermissionsDispatcher.PERMISSIONS_CAMERA);
    }
    public void onClickSelectImage(View target) {

        // The image picker opens only once camera permissions are held; otherwise they are
        // requested and the user must tap again.
        if(PermissionUtils.hasSelfPermissions(this, PermissionsDispatcher.PERMISSIONS_CAMERA)) {
            selectImage(tvDishName.getText().toString());
        } else {
            askPermissions();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DLG_PRICE_NAME:
            case DLG_RATING_NAME:
            {
                return createCategoryDialog(id);
            }

        }
        return null;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DLG_PRICE_NAME:
            case DLG_RATING_NAME:
            {
                EditText ed=(EditText)dialog.findViewById(R.id.edit_text_name);
                ed.setText("");
                TextView tvError=(TextView)dialog.findViewById(R.id.text_view_error);
                tvError.setVisibility(View.GONE);
                break;
            }
        }
    }
    /**
     * Binds a dish-usage field to the set-name spinner. The spinner lists a customize entry at
     * position 0, the saved set names, and a trailing new-group entry. When the field's first
     * usage refers to a group, that group's position is selected.
     */
    class UsageUI {
        Spinner spinner;
        EditText editText;
        Context context;
        UsageUI(final Spinner spinner, EditText editText, List<Usage> usages){
            this.spinner=spinner;
            this.editText=editText;
            this.context=AddDish.this;
            this.editText.setTag(usages);
            long setId=-1;
            if( usages!=null&&usages.size()>0) {
                if (usages.get(0).getType() == Usage.TYPE_GROUP_DISH)
                    setId = usages.get(0).getId();
            }
            int selIndex=-1;
            List<String> liNames=manager.setName.listNameByString();
            // The shared adapter is built once: the first caller adds the customize and new-group
            // entries, and later rows reuse it.
            if( setNameAdapter==null) {
                liNames.add(0, getString(R.string.button_customize));
                liNames.add(getString(R.string.button_new_group));
                setNameAdapter=new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, liNames);
                setNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            }
            if( setId>0&&liNames!=null&&liNames.size()>0){
                int index=0;
                List<Name> names=manager.setName.get();
                for( Name nn:names){
                    if( nn.getId()==setId){
                        // Position is list index plus one because position 0 is customize; for
                        // example, a set at index 2 is selected at position 3.
                        selIndex=index+1;
                        break;
                    }
                    index+=1;
                }
            }
            this.editText.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    onClickUsage(spinner);
                }
            });
            this.spinner.setAdapter(setNameAdapter);
            this.spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                    // The first selection, made by setSelection in the constructor, only stores a
                    // marker tag. After that, each selection by the user opens the usage dialog.
                    if( spinner.getTag()!=null) {
                        onClickUsage(spinner);
                    }else
                        spinner.setTag(this); // Show dialog only 1 time

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            this.spinner.setSelection(selIndex);
        }

        /**
         * A selectionTag marks a selection made by code. The listener unwraps it back to the
         * previous tag and skips the dialog once. Otherwise position 0 edits a custom list, the
         * last position creates a new set, and any other position edits set index position-1.
         */
        void onClickUsage(Spinner spinner){
            if( spinner.getTag()!=null&&spinner.getTag() instanceof selectionTag){
                spinner.setTag(((selectionTag)spinner.getTag()).getTag());
                return ;
            }
            int selectedIndex=spinner.getSelectedItemPosition();
            if( selectedIndex==0)
                createUsageDialog(null).show();
            else {
                selectedIndex--;
                if( selectedIndex==manager.setName.get().size()){
                    createUsageDialog(new Name()).show();
                }else
                    createUsageDialog(manager.setName.get().get(selectedIndex)).show();
            }

        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Dialog createUsageDialog(final Name set){
            AlertDialog.Builder builder = new AlertDialog.Builder(AddDish.this);
            builder.setTitle(R.string.dialog_title_edit_custom_set);
            final LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.dialog_custom_setmeal_name, null);
            builder.setView(view);
            final EditText name = (EditText)view.findViewById(R.id.edit_text_name);
            final EditText option = (EditText)view.findViewById(R.id.editTextOption);
            final LinearLayout lCreate=(LinearLayout)view.findViewById(R.id.layoutCreate);
            final Button setMealButton=(Button)view.findViewById(R.id.button_set_meal);
            final Button setItemButton=(Button)view.findViewById(R.id.button_set_item);
            // Choosing set meal (type 0) or set item (type 1) opens the matching editor, hides the
            // choice panel, and makes later taps on the option field reopen that same editor.
            setMealButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    createSetMenu(option, 0);
                    lCreate.setVisibility(View.GONE);
                    option.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            createSetMenu(option, 0);
                        }
                    });
                }
            });
            setItemButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    createSetMenu(option, 1);
                    lCreate.setVisibility(View.GONE);
                    option.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            createSetMenu(option, 1);
                        }
                    });
                }
            });
            List setUsagesDish=null;
            if( set==null){
                name.setHint(getString(R.string.button_customize));
                setUsagesDish=(List)editText.getTag();
                // A JSON failure while expanding a group breaks out of this block and keeps
                // whatever list was built so far.
                getUsageDish:{
                    if( setUsagesDish!=null&&setUsagesDish.size()>0) {
                        if (((Usage)setUsagesDish.get(0)).getType() == Usage.TYPE_GROUP_DISH) {
                            try {
                                Usage usage = (Usage)setUsagesDish.get(0);
                                long setId = usage.getId();
                                Name nn = manager.setName.findName(setId);
                                setUsagesDish = new ArrayList<UsageDish>();
                                if (nn != null)
                                    setUsagesDish.addAll(Usage.jsonToUsageDish(new JSONArray(nn.getOthers())));
                            } catch (Exception e) {
                                break getUsageDish;
                            }
                        }
                    }
                }
                option.setText(editText.getText().toString());
                option.setTag(setUsagesDish);
            }else
            if( !TextUtils.isEmpty(set.getName())) {
                name.setHint(getString(R.string.button_customize));
                name.setText(set.getName());
                try {
                    setUsagesDish = Usage.JSONArrayToUsagesDish(new JSONArray(set.getOthers()));
                    updateUsageText(option, setUsagesDish, 2);
                }catch(Exception e){
                    option.setText("");
                    option.setTag(null);
                }
            }else {
                option.setText(editText.getText().toString());
            }
            // When usages already exist, the choice panel is hidden and the first usage's set type
            // decides which editor the option field opens.
            if( setUsagesDish!=null&&setUsagesDish.size()>0){
                lCreate.setVisibility(View.GONE);
                if(((UsageDish)setUsagesDish.get(0)).getSetType()==UsageDish.SET_TYPE_MEAL)
                    option.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            createSetMenu(option, 0);
                        }
                    });
                else
                    option.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            createSetMenu(option, 1);
                        }
                    });

            }
            // Clearing resets the spinner to customize, wrapped in a selectionTag so the listener
            // does not reopen this dialog, and empties the field's text and usages.
            builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( spinner.getSelectedItemPosition()!=0) {
                        spinner.setTag(new selectionTag(spinner.getTag()));
                        spinner.setSelection(0);
                    }
                    editText.setText("");
                    editText.setTag(null);
                    focusCenterOnViewPrice(editText);
                }
            });
            // The positive button gets its real handler in onShow so that validation errors can
            // keep the dialog open; a listener passed here would always close it.
            builder.setPositiveButton(R.string.button_ok, null);
            // Cancelling returns the spinner to customize only for an unnamed or unsaved set; an
            // existing set stays selected.
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( set==null||set.getId()<=0) {
                        spinner.setTag(new selectionTag(spinner.getTag()));
                        spinner.setSelection(0);
                    }
                    focusCenterOnViewPrice(editText);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog1) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Name newSet=set;
                            String str=name.getText().toString();
                            String info=option.getText().toString();
                            List list=null;
                            if( option.getTag()==null)
                                list=null;
                            else
                                list=(List)option.getTag();
                            // With no name, the list is kept directly on the field as custom
                            // usages and no named set is created.
                            if( TextUtils.isEmpty(str)){
                                spinner.setTag(new selectionTag(spinner.getTag()));
                                spinner.setSelection(0);
                                editText.setTag(list);
                                updateUsageText(editText, list, 2);
                                dialog.dismiss();
                                focusCenterOnViewPrice(editText);
                                return;
                            }
                            if( TextUtils.isEmpty(str)){
                                name.setError(getString(R.string.add_modifer_custom_name_empty));
                                return;
                            }
                            // A name may not match another set case-insensitively, though the set
                            // may keep its own name. The loop also finds the highest order, and a
                            // new set is placed at that plus 10; for example, a highest order of
                            // 25 gives 35.
                            List<Name> liNames=manager.setName.get();
                            if( TextUtils.isEmpty(info)){
                                option.setError(getString(R.string.add_modifer_custom_name_empty));
                                return;
                            }
                            int id=1;
                            if(liNames!=null)
                                for( Name nn: liNames){
                                    if( (newSet!=null&&newSet.getId()==nn.getId())||
                                            !nn.getName().toLowerCase().equals(str.toLowerCase())){
                                        if(nn.getOrder()>id)
                                            id=nn.getOrder();
                                        continue;
                                    }
                                    name.setError(getString(R.string.add_modifer_custom_name_duplicate));
                                    return ;
                                }
                            if( newSet==null) newSet=new Name();
                            String setInfo=Usage.usageDishToJSON(list).toString();
                            if( TextUtils.isEmpty(newSet.getName())) {
                                newSet.setName(str);
                                newSet.setOrder(id+10);
                                newSet.setOthers(setInfo);
                                manager.setName.add(newSet, true, false);
                                // The new name goes just before the trailing new-group entry and
                                // is selected at count-2. The selectionTag wraps newSet, so the
                                // listener skips the dialog and leaves newSet as the tag.
                                setNameAdapter.insert(str, setNameAdapter.getCount()-1);
                                spinner.setTag(new selectionTag(newSet));
                                spinner.setSelection(setNameAdapter.getCount()-2);
                            }else{
                                // A rename replaces the spinner entry at the same position, so the
                                // selection stays on it.
                                newSet.setName(str);
                                newSet.setOthers(setInfo);
                                String oldName=(String)spinner.getSelectedItem();
                                if( oldName.compareTo(str)!=0){
                                    int pos=spinner.getSelectedItemPosition();
                                    setNameAdapter.remove(oldName);
                                    setNameAdapter.insert(str, pos);
                                }
                                manager.setName.add(newSet, true, false);
                                spinner.setTag(newSet);
                            }

                            // The price's dish usage becomes one reference to the set's id rather
                            // than a copy of its items.
                            Usage usage=new Usage(newSet.getId(), 0, 2, null);
                            List<Usage> liUsage=new ArrayList<Usage>();
                            liUsage.add(usage);
                            updateUsageText(editText, liUsage, 2);
                            editText.setTag(liUsage);
                            dialog.dismiss();
                            focusCenterOnViewPrice(editText);
                        }
                    });
                }
            });

            return dialog;
        }

    }
    /**
     * Remembers which inventory field started the new-inventory flow so notifySuccess can fill it.
     */
    EditText editTextInventory=null;
    @SuppressWarnings("unchecked")
    private void createAddUsageInventory(final EditText editTextInventory){
        List<Usage> usages=(List<Usage>)editTextInventory.getTag();
        createAddIngredient(editTextInventory);
    }
    @SuppressWarnings("unchecked")
    private Dialog createAddIngredient(final EditText editTextInventory){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_inventory_stock);

        final LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_edit_ingredient, null);

        // set the custom layout
        builder.setView(layout);
        ListView lvInventoryItems = (ListView)layout.findViewById(R.id.listViewIngredient);
        final EditText editTextSearch =(EditText)layout.findViewById(R.id.editTextSearch);
        final ImageView imageViewClear=(ImageView)layout.findViewById(R.id.imageViewClear);
        // The search box and its clear icon point at each other through their tags; the icon is
        // shown only while there is search text.
        editTextSearch.setTag(imageViewClear);
        imageViewClear.setVisibility(View.GONE);
        imageViewClear.setTag(editTextSearch);
        imageViewClear.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if( view.getTag()!=null&&view.getTag() instanceof EditText)
                    ((EditText)view.getTag()).setText("");
            }});

        List<Usage> usages=null;
        if( editTextInventory.getTag()!=null) {
            usages=new ArrayList<Usage>();
            List<Usage> setUsages=(List<Usage>)editTextInventory.getTag();
            for( Usage usage: setUsages){
                Usage dd= usage.duplicate();
                if(dd!=null)
                    usages.add(dd);
            }
        }

        // The list holds all stock items together with the current usages, and typing filters it
        // through search.
        final InventoryList lInventory=new InventoryList(manager.getInventoryDataSource().listStock(), usages);
        if( usages==null)
            usages=new ArrayList<Usage>();
        final IngredientItemAdapter adapter=new IngredientItemAdapter(this,
                lInventory, usages);
        lvInventoryItems.setAdapter(adapter);
        builder.setCancelable(true);
        editTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence str_inp, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable str_inp) {
                String str=str_inp.toString();
                lInventory.search(str);
                if( TextUtils.isEmpty(str))
                    imageViewClear.setVisibility(View.GONE);
                else
                    imageViewClear.setVisibility(View.VISIBLE);
                adapter.notifyDataSetInvalidated();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }
        });
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Usage> usages=adapter.getInventoryUsage();
                updateUsageText(editTextInventory, usages, 1);
            }
        });
        // The neutral button clears the usages when there are any. When there are none it creates
        // a new inventory item instead, whose result comes back through notifySuccess.
        if( usages!=null&&!usages.isEmpty()){
            builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateUsageText(editTextInventory, null, 1);
                }
            });
        }else
            builder.setNeutralButton(R.string.button_new, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AddDish.this.editTextInventory=editTextInventory;
                    BrowseInventory.createInventoryDialog(AddDish.this, manager, null, AddDish.this, tvDishName.getText().toString());
                }
            });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        if( dialog != null){
            // After the dialog is shown, the not-focusable flags are cleared so the soft keyboard
            // can open for the search box in this custom view.
            lvInventoryItems.post(new Runnable(){
                @Override
                public void run(){
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                }});
            dialog.show();
        }
        return dialog;
    }
    /**
     * Type 1 fills the inventory part of the usage text and any other type the dish part. The tag
     * keeps the list that onClickSave and the dialogs read back.
     */
    private  void updateUsageText(EditText usageText, List<Usage> usages, int type){
        usageText.setText(type==1?Usage.getUsageText(usages, null,false):Usage.getUsageText(null, usages,false));
        usageText.setTag(usages);
    }


    /**
     * Built only on the first call, so the dish passed then decides the selected group. Position 0
     * is customize, then the modifier groups, then new group; for example, the group at index 1 is
     * selected at position 2.
     */
    private void updateModifier(Dish dish){
        if( sModifier==null) {
            sModifier = (Spinner) findViewById(R.id.spinnerOption);
            long selectId = 0;
            if( dish!=null)
                selectId = dish.getModifierIndex();
            int selectIndex = 0;
            if( optionNameAdapter==null) {
                if( manager!=null&&manager.modifierName!=null) {
                    List<String> liNames = manager.modifierName.listNameByString();
                    liNames.add(0, getString(R.string.button_customize));
                    liNames.add(getString(R.string.button_new_group));
                    optionNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, liNames);
                    optionNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    if (selectId > 0 && liNames != null && liNames.size() > 0) {
                        int index = 0;
                        List<Name> names = manager.modifierName.get();
                        for (Name nn : names) {
                            if (nn.getId() == selectId) {
                                selectIndex = index + 1;  // position 0 is for custom menu
                                break;
                            }
                            index += 1;
                        }
                    }
                }
            }
            tvDishOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onClickModifier(sModifier.getSelectedItemPosition());
                }});
            sModifier.setAdapter(optionNameAdapter);
            sModifier.setOnItemSelectedListener(new OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selectionTag swallows one selection made by code and restores the previous
                    // tag. The first selection only sets a marker, so later choices by the user
                    // open the dialog.
                    if( sModifier.getTag()!=null&&sModifier.getTag() instanceof selectionTag){
                        sModifier.setTag(((selectionTag)sModifier.getTag()).getTag());
                        return ;
                    }
                    if (sModifier.getTag() != null) {
                        onClickModifier(position);
                    } else {
                        sModifier.setTag(new Boolean(true)); // Show dialog only 1 time
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            sModifier.setSelection(selectIndex);
            if( dish!=null&& !TextUtils.isEmpty(dish.getOptions().getFormatted())) {
                tvDishOption.setText(dish.getOptions().getFormatted());
            }
        }
    }
    /**
     * Position 0 edits the free-text options, the last position creates a new group, and any other
     * position edits group index position-1.
     */
    private void onClickModifier(int selectIndex){
        if( selectIndex==0){ // position[0] is custom
            createModifierDialog(null).show();
        }else{
            selectIndex--;
            if( selectIndex==manager.modifierName.get().size()){
                createModifierDialog(new Name()).show();
            }else
                createModifierDialog(manager.modifierName.get().get(selectIndex)).show();
        }
    }
    /**
     * Options are stored separated by ';' and shown separated by ',' for editing; saving converts
     * them back.
     */
    private Dialog createModifierDialog(final Name modifier){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_edit_custom_modifier);
        final LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_custom_modifier_name, null);
        builder.setView(view);
        final EditText name = (EditText)view.findViewById(R.id.edit_text_name);
        final EditText option = (EditText)view.findViewById(R.id.editTextOption);
        if( modifier==null){
            name.setHint(getString(R.string.button_customize));
            option.setText(tvDishOption.getText().toString());
        }else
        if( !TextUtils.isEmpty(modifier.getName())) {
            name.setHint(getString(R.string.button_customize));
            name.setText(modifier.getName());
            String str=modifier.getOthers();
            if(!TextUtils.isEmpty(str))
                str=str.replace(";",",");
            option.setText(str);
        }else {
            option.setText(tvDishOption.getText().toString());
        }
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sModifier.setTag(new selectionTag(sModifier.getTag()));
                sModifier.setSelection(0);
                tvDishOption.setText("");
                focusCenterOnViewPrepare(tvDishOption);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( modifier==null||modifier.getId()<=0) {
                    sModifier.setTag(new selectionTag(sModifier.getTag()));
                    sModifier.setSelection(0);
                }
                focusCenterOnViewPrepare(tvDishOption);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Name newModifier=modifier;
                        String str=name.getText().toString();
                        String info=option.getText().toString();
                        // With no group name, the text is kept as free-text options and the
                        // spinner goes back to customize.
                        if( TextUtils.isEmpty(str)){
                            tvDishOption.setText(info);
                            sModifier.setTag(new selectionTag(sModifier.getTag()));
                            sModifier.setSelection(0);
                            dialog.dismiss();
                            focusCenterOnViewPrepare(tvDishOption);
                            return;
                        }
                        List<Name> liNames=manager.modifierName.get();
                        if( TextUtils.isEmpty(str)||newModifier==null)
                            newModifier=new Name();
                        if( TextUtils.isEmpty(info)){
                            option.setError(getString(R.string.add_modifer_custom_name_empty));
                            return;
                        }
                        // The duplicate rule and the order rule are the same as for sets: names
                        // are compared case-insensitively, the group itself is excluded, and a new
                        // group gets the highest order plus 10.
                        int id=1;
                        if(liNames!=null)
                            for( Name nn: liNames){
                                if(  (newModifier!=null&&newModifier.getId()==nn.getId())||
                                        !nn.getName().toLowerCase().equals(str.toLowerCase())){
                                    if(nn.getOrder()>id)
                                        id=nn.getOrder();
                                    continue;
                                }
                                name.setError(getString(R.string.add_modifer_custom_name_duplicate));
                                return ;
                            }
                        // For example, "Hot,Iced\nLarge" is stored as "Hot;Iced;Large".
                        String others=info;
                        if(!TextUtils.isEmpty(info))
                            others=info.replace(",", ";").replace("\n", ";");
                        if( TextUtils.isEmpty(newModifier.getName())) {
                            newModifier.setName(str);
                            newModifier.setOrder(id+10);
                            newModifier.setOthers(others);
                            manager.modifierName.add(newModifier, true, false);
                            // The new group is inserted before new group and selected at count-2;
                            // the selectionTag stops that selection from reopening this dialog.
                            optionNameAdapter.insert(str, optionNameAdapter.getCount()-1);
                            sModifier.setTag(new selectionTag(sModifier.getTag()));
                            sModifier.setSelection(optionNameAdapter.getCount()-2);
                        }else{
                            newModifier.setName(str);
                            newModifier.setOthers(others);
                            String oldName=(String)sModifier.getSelectedItem();
                            if( oldName!=null&&oldName.compareTo(str)!=0){
                                int pos=sModifier.getSelectedItemPosition();
                                optionNameAdapter.remove(oldName);
                                optionNameAdapter.insert(str, pos);
                            }
                            manager.modifierName.add(newModifier, true, false);
                        }
                        tvDishOption.setText(info);
                        dialog.dismiss();
                        focusCenterOnViewPrepare(tvDishOption);
                    }
                });
            }
        });

        return dialog;
    }
    /**
     * A name is rejected if it matches an existing one case-insensitively, and the error is shown
     * inside the dialog. An empty name just resets the spinner. A new price name goes before the
     * custom entry and is selected; a new rating name goes to position 0 and position 0 is
     * selected.
     */
    private Dialog createCategoryDialog(final int typeId){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if( typeId==DLG_PRICE_NAME) {
            builder.setTitle(R.string.dialog_title_edit_custom_price);
            builder.setMessage(R.string.dialog_msg_edit_custom_price);
        }
        else {
            builder.setTitle(R.string.dialog_title_edit_custom_rating);
            builder.setMessage(R.string.dialog_msg_edit_custom_rating);
        }
        final LayoutInflater inflater = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_custom_price_name, null);
        builder.setView(view);
        // Add the buttons
        final EditText input = (EditText)view.findViewById(R.id.edit_text_name);
        final TextView tvError=(TextView)view.findViewById(R.id.text_view_error);
        tvError.setVisibility(View.GONE);
        builder.setPositiveButton(R.string.button_ok, null);
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                currentSpinner.setSelection(0);
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<String> liNames;
                        if( typeId==DLG_PRICE_NAME)
                            liNames=manager.pricesName.listNameByString();
                        else
                            liNames=manager.ratingName.listNameByString();
                        if( liNames!=null){
                            for( String name: liNames)
                                if( name.toLowerCase().equals(input.getText().toString().toLowerCase())){
                                    tvError.setText(getString(R.string.add_dish_custom_name_existed_msg, input.getText().toString()));
                                    tvError.setVisibility(View.VISIBLE);
                                    return ;
                                }
                        }
                        String newName=input.getText().toString();
                        if(!TextUtils.isEmpty(newName)){
                            if( typeId==DLG_PRICE_NAME) {
                                if( manager.pricesName.add(newName, true, false)) {
                                    priceNameAdapter.insert(newName, priceNameAdapter.getCount()-1);
                                    currentSpinner.setSelection(priceNameAdapter.getCount()-2); // set new name selected automatically. position count-1 is for cutomize
                                }
                            }else {
                                if( manager.ratingName.add(newName, true, false))
                                    ratingNameAdapter.insert(newName,0);
                                currentSpinner.setSelection(0, true); // set new name selected automatically
                            }
                        }
                        else
                            currentSpinner.setSelection(0);
                        dialog.dismiss();
                    }
                });


            }
        });

        return dialog;
    }

    /**
     * A newly created inventory item replaces the remembered field's usages with one usage of
     * quantity 1.0.
     */
    @Override
    public void notifySuccess(Object data){
        if( editTextInventory!=null&&data!=null&&data instanceof Inventory){
            List<Usage> usages= new ArrayList<Usage>();
            usages.add(new Usage(((Inventory)data).getId(),1.0,0, null));
            updateUsageText(editTextInventory, usages, 1);
        }
    }
    @Override
    public void notifyFailure(Object data){
    }
    /**
     * Writes the built-in default drawable to the app's files directory once and reuses that file
     * afterwards; if writing fails it returns null.
     */
    private Uri getDefaultIcon(){
        Uri iconUri=null;
        try {
            File imageFile = new File(getFilesDir(), "default_dish_image_07.png");
            if( imageFile.exists()){
                iconUri=Uri.fromFile(imageFile);
            }else{
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_dish);
                FileOutputStream outStream = new FileOutputStream(imageFile);
                icon.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                iconUri=Uri.fromFile(imageFile);
            }
        }catch(FileNotFoundException e1){
            e1.printStackTrace();
        }catch(IOException e2){
            e2.printStackTrace();
        }catch(Exception e3){
            e3.printStackTrace();
        }
        return iconUri;
    }

    public void onClickAddSpecialTag(View view){
        openSpecialTagDialog();
    }
    private String getSpecialTag(){
        if( !TextUtils.isEmpty(tempSpecialTag)&&tempSpecialTag!=null)
            return tempSpecialTag;
        return "";
    }
    /**
     * Seeds the default tags when none are stored yet. A typed tag is rejected when empty or when
     * it contains a comma. The positive button is wired after show() because AlertDialog.getButton
     * returns a button only once the dialog is shown.
     */
    private void openSpecialTagDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        builder.setTitle("Add Special Tag");
        View view = inflater.inflate(R.layout.custom_special_tag_dialog_view, null);
        builder.setView(view);
        final EditText etSpecialTag=(EditText)view.findViewById(R.id.et_special_tag);
        Button btnAdd=(Button)view.findViewById(R.id.btn_add);
        final LinearLayout layoutSpecialTag=(LinearLayout)view.findViewById(R.id.list_tag);
        LinearLayout layoutView=(LinearLayout)view.findViewById(R.id.layout_view);
        LinearLayout layoutEdit=(LinearLayout)view.findViewById(R.id.layout_edit);
        layoutEdit.setVisibility(View.VISIBLE);
        layoutView.setVisibility(View.GONE);
        etSpecialTag.setSingleLine(true);
        // Save the default tags when none are stored yet
        if( TextUtils.isEmpty(SpecialTag.getAllTag(this)))
            new SpecialTag(SpecialTag.getDefaultTag()).saveSpecialTag(this);
        String allTag=SpecialTag.getAllTag(this);
        addSpecialTagAdapter=new AddSpecialTagAdapter(allTag, this, tempSpecialTag);
        refreshAddSpcialTagDialogView(layoutSpecialTag);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        d=builder.create();
        d.show();
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( etSpecialTag.getText().toString().isEmpty()){
                    Toast.makeText(manager.getContext(), "Please enter tag", Toast.LENGTH_SHORT).show();
                    return;
                }
                if( etSpecialTag.getText().toString().contains(",")){
                    Toast.makeText(manager.getContext(), "Comma is not allow", Toast.LENGTH_SHORT).show();
                    return;
                }
                new SpecialTag(etSpecialTag.getText().toString()).saveSpecialTag(manager.getContext());
                addSpecialTagAdapter.updateTagList();
                etSpecialTag.setText("");
                refreshAddSpcialTagDialogView(layoutSpecialTag);
            }
        });
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected tags replace tempSpecialTag. The flow layout is rebuilt from them,
                // either by creating its adapter or by adding them to the existing one.
                tempSpecialTag=addSpecialTagAdapter.getTags();
                if( viewSpacialTagAdapter==null){
                    initSpecialTaglowLayout(tempSpecialTag);
                    return;
                }
                viewSpacialTagAdapter.addTag(tempSpecialTag);
                refresh();
                if( d!=null)
                    d.dismiss();
            }
        });
    }
    /**
     * Rebuilds the checkbox list from the adapter after each change, tying every row's click to
     * toggling that tag.
     */
    private void refreshAddSpcialTagDialogView(LinearLayout layoutSpecialTag){
        layoutSpecialTag.removeAllViews();
        addSpecialTagAdapter.clearTempList();
        for(int i=0; i<addSpecialTagAdapter.getCount(); i++){
            View view=addSpecialTagAdapter.getView(i, null, layoutSpecialTag);
            layoutSpecialTag.addView(view);
            final String currentTag=addSpecialTagAdapter.getItem(i).toString();
            LinearLayout layoutView=(LinearLayout)view.findViewById(R.id.layout_view);
            final CheckBox checkBoxTag=(CheckBox)view.findViewById(R.id.ch_tag);
            addSpecialTagAdapter.initialToogle(checkBoxTag, currentTag);
            layoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addSpecialTagAdapter.toggle(checkBoxTag, currentTag);
                }
            });
        }
    }
    /**
     * Replaces both the chosen tags and the display adapter, then redraws the flow layout.
     */
    private void initSpecialTaglowLayout(String tempSpecialTag){
        this.tempSpecialTag=tempSpecialTag;
        viewSpacialTagAdapter=new ViewSpacialTagAdapter(tempSpecialTag, this);
        refresh();
    }
    /**
     * The adapter's last item is always drawn as the add button. Every other item shows its tag,
     * and tapping it asks whether to remove that tag.
     */
    private void refresh(){
        specialTagFlowLayout.removeAllViews();
        for(int i=0; i<viewSpacialTagAdapter.getCount(); i++){
            View view=viewSpacialTagAdapter.getView(i, null, specialTagFlowLayout);
            final TextView tvTag=(TextView)view.findViewById(R.id.tv_tag);
            ImageView ivAddTag=(ImageView)view.findViewById(R.id.iv_add_tag);
            // The last item is the add button
            if( viewSpacialTagAdapter.getCount()-1==i){
                tvTag.setVisibility(View.GONE);
                ivAddTag.setVisibility(View.VISIBLE);
            }else{
                ivAddTag.setVisibility(View.GONE);
                tvTag.setVisibility(View.VISIBLE);
                tvTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteTagFromDishConfirmationDialog(tvTag.getText().toString());
                    }
                });
            }
            specialTagFlowLayout.addView(view);
        }
    }
    private void deleteTagFromDishConfirmationDialog(final String tag){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Special Tag");
        builder.setMessage("Are you sure you want to delete [ "+tag+" ] ?");
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After deletion, the adapter's remaining tags become the item's tags, which are
                // saved on the next save.
                viewSpacialTagAdapter.deleteTag(tag);
                tempSpecialTag=viewSpacialTagAdapter.getSpecialTags();
                refresh();
            }
        });
        builder.create().show();
    }

    /**
     * The empty override neither calls the superclass nor puts any state into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
    }

    /**
     * Wraps a spinner's previous tag to mark a selection made by code; the spinner listeners
     * unwrap it and skip opening their dialog once.
     */
    class selectionTag{
        Object tag;
        public selectionTag(Object object){
            tag=object;
        }
        public Object getTag(){
            return tag;
        }
    }
    /**
     * A uri of the item image. update true means a newly picked image that needs a new Picture and
     * whose bitmap this screen recycles; false means the stored picture.
     */
    class ImageUri{
        Uri uri;
        boolean update;
        public ImageUri(Uri uri, boolean update){
            this.uri=uri;
            this.update=update;
        }
    }

    @SuppressWarnings("unchecked")
    private Dialog createSetMenu(final EditText usageText, int setType){
        List<UsageDish> usages=new ArrayList<UsageDish>();
        if( usageText.getTag()!=null) {
            List<UsageDish> setUsages=(List<UsageDish>)usageText.getTag();
            for( UsageDish usage: setUsages){
                UsageDish udd= usage.duplicate();
                if(udd!=null) {
                    usages.add(udd);
                    if( setType<0)
                        setType = udd.getSetType();
                }
            }
        }
        if( setType<0)
            setType=0; // Default set meal
        final Dish d=curDish;
        long dishId=-1;
        if( d!=null)
            dishId=d.getId();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if( setType==0)
            builder.setTitle(R.string.dialog_title_set_meal);
        else
            builder.setTitle(R.string.dialog_title_set_item);
        final LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_edit_meal, null);
        builder.setView(view);
        ListView lvDishes = (ListView)view.findViewById(R.id.listViewIngredient);
        final EditText editTextSearch =(EditText)view.findViewById(R.id.editTextSearch);
        final ImageView imageViewClear=(ImageView)view.findViewById(R.id.imageViewClear);
        editTextSearch.setTag(imageViewClear);
        imageViewClear.setVisibility(View.GONE);
        imageViewClear.setTag(editTextSearch);
        imageViewClear.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View view) {
                if( view.getTag()!=null&&view.getTag() instanceof EditText)
                    ((EditText)view.getTag()).setText("");
            }});

        final SetMealItemAdapter adapter=new SetMealItemAdapter(this,
                manager, usages, dishId, setType);
        lvDishes.setAdapter(adapter);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<Usage> usages=adapter.getInventoryUsage();
                updateUsageText(usageText, usages, 2);
            }
        });
        if( !usages.isEmpty()){
            builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    updateUsageText(usageText, null, 2);
                }
            });
        }
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence str_inp, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable str_inp) {
                String str=str_inp.toString();
                adapter.searchCategory(str);
                adapter.notifyDataSetInvalidated();
                if( TextUtils.isEmpty(str))
                    imageViewClear.setVisibility(View.GONE);
                else
                    imageViewClear.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }
        });
        final Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Off maps to -1, on to 0 and auto to 100. setStockLowAlert maps back, treating any value
     * other than -1 or 0 as auto.
     */
    private int getStockLowAlert(){
        int stockAlert=-1;
        RadioButton radio=(RadioButton)findViewById(R.id.radioAlertOff);
        RadioButton radioOn=(RadioButton)findViewById(R.id.radioAlertOn);
        RadioButton radioAuto=(RadioButton)findViewById(R.id.radioAlertAuto);
        if( radio.isChecked())
            stockAlert=-1;
        else if( radioOn.isChecked())
            stockAlert=0;
        else
            stockAlert=100;
        return stockAlert;
    }
    public void setStockLowAlert(Dish dish){
        RadioButton radio=(RadioButton)findViewById(R.id.radioAlertOff);
        RadioButton radioOn=(RadioButton)findViewById(R.id.radioAlertOn);
        RadioButton radioAuto=(RadioButton)findViewById(R.id.radioAlertAuto);
        if( dish==null||dish.getStockAlert()==-1){
            radio.setChecked(true);
            radioOn.setChecked(false);
            radioAuto.setChecked(false);
        }else if( dish.getStockAlert()==0){
            radio.setChecked(false);
            radioOn.setChecked(true);
            radioAuto.setChecked(false);
        }else{
            radio.setChecked(false);
            radioOn.setChecked(false);
            radioAuto.setChecked(true);
        }

    }
    /**
     * Copies the current item into a new unsaved one: export to JSON, drop the id, import, reset
     * sync and modified times, and clear the tag and any positive SMS id. The image is passed to
     * updateImage as a new pick, so saving stores its own copy. The rows are cleared because
     * initAllView appends, and the order is set to one past the last order number.
     */
    public void onClickSaveAs(View view){
        try{
            JSONObject json=curDish.export(this.getApplicationContext());
            if( json==null){
                AlertUtils.showDialogMsg(this, R.string.title_error_dish_duplicate, getString(R.string.msg_error_dish_duplicate, "Failed to export the item"));
                return ;
            }
            DishManager.eventInfo(TAG, "Copy As New : "+curDish.getId()+curDish.getName());
            json.remove("id");
            curDish=Dish.importDish(manager, json, null);
            curDish.setSyncTime(-1L);
            curDish.setModifiedTime(-1L);
            curDish.setOrder(curDish.getOrder()+1);
            curDish.setTag(null);
            if( curDish.getSmsDishIdPref()>0)
                curDish.setSmsDishIdPref(0);
            Uri uri=null;
            if(imageDish.getTag()==null||mUseDefaultIcon){
                mUseDefaultIcon=true;
                uri=getDefaultIcon();
            }else{
                ImageUri imageuri=(ImageUri)imageDish.getTag();
                uri=imageuri.uri;
            }
            updateImage(uri);
            LinearLayout lLayout = (LinearLayout) findViewById(R.id.layoutAddRating);
            lLayout.removeAllViews();
            lLayout = (LinearLayout) findViewById(R.id.layoutAddPrice);
            lLayout.removeAllViews();
            initAllView(curDish);
            tvHeader.setText(R.string.title_add_dish);
            findViewById(R.id.buttonDelete).setEnabled(false);
            findViewById(R.id.button_save_as).setVisibility(View.GONE);
            tvOrder.setText(Integer.toString(manager.getDishLastSortOrderNo()+1));
        }catch(Exception e){
            AlertUtils.showDialogMsg(this, R.string.title_error_dish_duplicate, getString(R.string.msg_error_dish_duplicate, e.getClass().toString()+":"+e.getMessage()));
        }
    }
}
