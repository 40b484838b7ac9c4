/*
 * Edits the self-order settings: bill preview, bill printing, currency display, final
 * confirmation, order-list reset, a footnote, a logo image, an advertisement image, and the dish
 * price the advertisement links to. initData loads the stored values from PrefManagerSO into the
 * views. Image pickers and the dish-price dialog then change only the views and fields. Nothing is
 * written back until onClickSave calls save(). The chosen images travel as the Uri set as each
 * ImageView's tag. The linked dish travels as the id and price position held in mAdLinkedDishId
 * and mAdLinkedPriceDishPos.
 */
package com.peldetia.android.cafe.v1.setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.ActivityHelper;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.selfOrder.SelfOrderHelper;
import com.peldetia.android.cafe.selfOrder.adapter.SOSettingPriceDishListAdapter;
import com.peldetia.android.cafe.selfOrder.task.TaskGetPriceDishList;
import com.peldetia.android.cafe.setup.SetupActivityAbstract;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelfOrderSetting extends SetupActivityAbstract implements
        View.OnClickListener, TaskGetPriceDishList.TaskGetPriceDishListListener {

    private Switch mSwitchPreviewBill;

    private Switch mSwitchPrintBill;

    private Switch mSwitchShowCurrency;

    private Switch mSwitchFinalConfirm;

    private Switch mSwitchResetOrderList;

    private EditText mEditTextFootnote;

    private View mLayoutLogo;

    private View mLayoutAdvertisement;

    /**
     * The tag of this view holds the selected logo Uri, or null when there is none; save() reads
     * the tag rather than the drawable.
     */
    private ImageView mImageViewLogo;

    private ImageView mImageViewAdvertisement;

    private ProgressDialog mProgressDialog;

    private EditText mEditTextAdLinking;

    /**
     * The id of the dish the advertisement links to. It is loaded in initData, replaced when a row
     * is picked in the price dialog, and persisted only by save().
     */
    private long mAdLinkedDishId;

    /**
     * The index into the linked dish's price list. Together with mAdLinkedDishId it identifies one
     * PriceDish.
     */
    private int mAdLinkedPriceDishPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the inflated layout
        // uses the Holo theme when dark mode is on.
        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.activity_self_order_setting);
        mLayoutLogo = findViewById(R.id.layout_logo);
        mLayoutAdvertisement = findViewById(R.id.layout_advertisement);
        mImageViewLogo = (ImageView) findViewById(R.id.image_view_logo);
        mImageViewAdvertisement = (ImageView) findViewById(R.id.image_view_advertisement);
        mEditTextFootnote = (EditText) findViewById(R.id.edit_text_foot_note);
        mSwitchPreviewBill = (Switch) findViewById(R.id.switch_preview_bill);
        mSwitchPrintBill = (Switch) findViewById(R.id.switch_print_bill);
        mSwitchShowCurrency = (Switch) findViewById(R.id.switch_show_currency);
        mSwitchFinalConfirm = (Switch) findViewById(R.id.switch_final_confirm);
        mSwitchResetOrderList = (Switch) findViewById(R.id.switch_reset_order_list);
        mEditTextAdLinking = (EditText) findViewById(R.id.edit_text_ad_linking);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DishManager manager = DishManager.getInstance();
        // Without a live DishManager, the dish lookups and price formatting used here cannot run,
        // so the screen closes with a restart message.
        if (manager == null || manager.isDestory()) {
            android.widget.Toast.makeText(getApplicationContext(),
                    getString(R.string.msg_restart),
                    android.widget.Toast.LENGTH_LONG).show();
            finish();
        } else {
            manager.resumeCustomerDisplay(this);
        }
    }

    private void init() {
        initBehavior();
        initData();
    }

    private void initBehavior() {
        mLayoutLogo.setOnClickListener(this);
        mLayoutAdvertisement.setOnClickListener(this);
        // The linking field takes clicks only; tapping it loads the price list instead of editing
        // text.
        mEditTextAdLinking.setOnClickListener(this);
    }

    /**
     * The two request codes let onActivityResult tell a logo pick (1231) from an advertisement
     * pick (1232).
     */
    public static final int REQUEST_IMAGE = 1231;

    public static final int REQUEST_IMAGE_ADVERTISEMENT = 1232;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.edit_text_ad_linking:
                // The progress dialog cannot be cancelled, so it stays up until
                // onPriceDishListAlready dismisses it when the task reports back.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                ActivityHelper.showDialog(this, mProgressDialog);

                TaskGetPriceDishList task = new TaskGetPriceDishList(this);
                task.addTaskGetPriceDishListListener(this);
                task.start();
                break;
            case R.id.layout_advertisement:
                onClickSelectImage("capture.self_order.ad");
                break;
            case R.id.layout_logo:
                onClickSelectImage("capture.self_order.logo");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isAdmin() {
        return false;
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    public void onClickCancel(View view) {
        finish();
    }

    /**
     * check() returns the builder that collects messages; any text in it is shown as a toast and
     * nothing is saved or closed.
     */
    public void onClickSave(View view) {
        StringBuilder sb = new StringBuilder();

        sb = check(sb);
        if (sb.length() > 0) {
            showToast(sb.toString());
        } else {
            save();
            finish();
        }
    }

    private void save() {
        PrefManagerSO.setFootnote(this, mEditTextFootnote.getText().toString());
        PrefManagerSO.setPreviewBill(this, mSwitchPreviewBill.isChecked());
        PrefManagerSO.setPrintBill(this, mSwitchPrintBill.isChecked());
        PrefManagerSO.setShowCurrency(this, mSwitchShowCurrency.isChecked());
        PrefManagerSO.setFinalConfirm(this, mSwitchFinalConfirm.isChecked());
        PrefManagerSO.setResetOrderList(this, mSwitchResetOrderList.isChecked());

        // A Uri tag is copied into private storage first, and the returned Uri is what gets
        // stored. If the copy returns null, the stored logo is left unchanged. A null tag clears
        // the stored logo to an empty string.
        if (mImageViewLogo.getTag() != null
                && mImageViewLogo.getTag() instanceof Uri) {
            Uri uri = Picture.copyLogoToPrivate(this,
                    (Uri) mImageViewLogo.getTag());
            if (uri != null) {
                PrefManagerSO.setCompanyLogo(this, uri.toString());
            }
        } else {
            PrefManagerSO.setCompanyLogo(this, "");
        }

        // This follows the same rule as the logo: copy a Uri tag and store the result, or store an
        // empty string when no image is set.
        if (mImageViewAdvertisement.getTag() != null
                && mImageViewAdvertisement.getTag() instanceof Uri) {
            Uri uri = Picture.copyLogoToPrivate(this,
                    (Uri) mImageViewAdvertisement.getTag());
            if (uri != null) {
                PrefManagerSO.setAdvertisement(this, uri.toString());
            }
        } else {
            PrefManagerSO.setAdvertisement(this, "");
        }

        PrefManagerSO.setAdvertisementLinkedDishId(this, mAdLinkedDishId);
        PrefManagerSO.setAdvertisementLinkedPriceDishPos(this, mAdLinkedPriceDishPos);

        // The menu version is bumped only when an image was picked during this session, so that an
        // image change is published.
        if (updateImage) {
            PrefManager.setMenuVer(this);
        }

        showToast(getString(R.string.msg_has_been_saved));

    }

    private void initData() {
        mSwitchPreviewBill.setChecked(PrefManagerSO.getPreviewBill(this));
        mSwitchPrintBill.setChecked(PrefManagerSO.getPrintBill(this));
        mSwitchShowCurrency.setChecked(PrefManagerSO.getShowCurrency(this));
        mSwitchFinalConfirm.setChecked(PrefManagerSO.getFinalConfirm(this));
        mSwitchResetOrderList.setChecked(PrefManagerSO.getResetOrderList(this));
        mEditTextFootnote.setText(PrefManagerSO.getFootnote(this));

        // A stored logo is shown only when its Uri path points to an existing regular file. A file
        // deleted from storage therefore leaves the view empty, and the next save stores an empty
        // string.
        String companyLogo = PrefManagerSO.getCompanyLogo(this);
        boolean isFileExist = false;
        if (!TextUtils.isEmpty(companyLogo)) {
            Uri companyLogoUri = Uri.parse(companyLogo);
            File file = new File(companyLogoUri.getPath());
            if (file.exists() && file.isFile()) {
                isFileExist = true;
            }

            if (isFileExist) {
                setRestaurantLogo(companyLogoUri);
            }
        }

        // The flag is reset here so that the logo result cannot mark the advertisement file as
        // present.
        isFileExist = false;
        String advertisement = PrefManagerSO.getAdvertisement(this);
        if (!TextUtils.isEmpty(advertisement)) {
            Uri imageAdvertisementUri = Uri.parse(advertisement);
            File file = new File(imageAdvertisementUri.getPath());
            if (file.exists() && file.isFile()) {
                isFileExist = true;
            }
            if (isFileExist) {
                setAdvertisement(imageAdvertisementUri);
            }
        }

        mAdLinkedDishId = PrefManagerSO.getAdvertisementLinkedDishId(this);
        mAdLinkedPriceDishPos = PrefManagerSO.getAdvertisementLinkedPriceDishPos(this);

        if (mEditTextAdLinking != null) {
            // The field only opens the dish picker; no keyboard input
            mEditTextAdLinking.setInputType(InputType.TYPE_NULL);
            mEditTextAdLinking.setText(PrefManager.getTableExcludeList(this));
            mEditTextAdLinking.setOnKeyListener(null);
            // Gaining focus, for example through keyboard navigation, is turned into a click so
            // that it also opens the dish picker.
            mEditTextAdLinking.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        mEditTextAdLinking.performClick();
                    }
                }
            });
            // This replaces the text set a few lines above with the name and price of the stored
            // linked dish, or an empty string if it cannot be resolved.
            mEditTextAdLinking.setText(getAdvertisementLinkedDishName());
        }
    }

    private StringBuilder check(StringBuilder sb) {
        return sb;
    }

    private void onClickSelectImage(String action) {
        Intent intent = new Intent(this, SelectImageActivity.class);
        intent.setAction(action);
        // The action string both tells SelectImageActivity which image is being captured and picks
        // the request code: the "ad" action gets REQUEST_IMAGE_ADVERTISEMENT, and any other action
        // gets REQUEST_IMAGE.
        if (action.equals("capture.self_order.ad")) {
            startActivityForResult(intent, REQUEST_IMAGE_ADVERTISEMENT);
        } else {
            startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    /**
     * This is set by any successful image pick, including one that returns no data and so clears
     * the image; save() reads it to decide whether to bump the menu version.
     */
    boolean updateImage = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current image and updateImage untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_IMAGE:
                setRestaurantLogo(data != null ? data.getData() : null);
                updateImage = true;
                break;
            case REQUEST_IMAGE_ADVERTISEMENT:
                setAdvertisement(data != null ? data.getData() : null);
                updateImage = true;
                break;
        }
    }

    /**
     * A null Uri clears both the shown image and the tag, so save() will store an empty logo.
     */
    public void setRestaurantLogo(Uri uri) {
        if (uri == null) {
            mImageViewLogo.setImageBitmap(null);
            mImageViewLogo.setTag(null);
        } else {
            mImageViewLogo.setImageURI(uri);
            mImageViewLogo.setTag(uri);
        }
    }

    public void setAdvertisement(Uri uri) {
        if (uri == null) {
            mImageViewAdvertisement.setImageBitmap(null);
            mImageViewAdvertisement.setTag(null);
        } else {
            mImageViewAdvertisement.setImageURI(uri);
            mImageViewAdvertisement.setTag(uri);
        }
    }

    @Override
    public void onPriceDishListAlready(ArrayList priceDishList) {
        ActivityHelper.dismissDialog(mProgressDialog);
        if (priceDishList != null) {
            showPriceDishList(priceDishList);
        }
    }

    private void showPriceDishList(ArrayList priceDishList) {
        View viewDialog = LayoutInflater.from(this).inflate(
                R.layout.so_setting_dialog_price_dish, null, false);
        ListView listView = (ListView) viewDialog.findViewById(R.id.list_view);
        final SOSettingPriceDishListAdapter adapter = new SOSettingPriceDishListAdapter(this);
        listView.setAdapter(adapter);
        adapter.setData(priceDishList);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewDialog);
        builder.setTitle(R.string.self_order_setting_dialog_price_dish_linking);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        ActivityHelper.showDialog(this, dialog);
        // The listener is attached after the dialog is shown. It reacts only to PriceDish items,
        // and other adapter items leave the dialog open.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Object object = adapter.getItem(position);
                if (object != null && object instanceof PriceDish) {
                    ActivityHelper.dismissDialog(dialog);
                    PriceDish priceDish = (PriceDish) object;
                    // The choice is held in the fields and shown in the text field; it reaches
                    // preferences only through save().
                    mAdLinkedDishId = priceDish.getDish().getId();
                    mAdLinkedPriceDishPos = priceDish.getPricePos();
                    mEditTextAdLinking.setText(getAdvertisementLinkedDishName());
                }
            }
        });
    }

    /**
     * Builds the text "dish name(formatted price)" for the linked dish and price position. It
     * returns an empty string if the dish, its price list or the chosen price is missing. An
     * exception, such as a stored position past the end of the price list, is caught and printed,
     * and the text built so far is returned.
     */
    private String getAdvertisementLinkedDishName() {
        StringBuilder sb = new StringBuilder();
        try {
            Dish dish = DishManager.getInstance().getDish(mAdLinkedDishId);
            if (dish == null) {
                return sb.toString();
            }

            List<Price> prices = dish.getListPrices();
            if (prices == null || prices.isEmpty()) {
                return sb.toString();
            }

            Price price = prices.get(mAdLinkedPriceDishPos);
            if (price == null) {
                return sb.toString();
            }

            // The dish name goes through SelfOrderHelper.getDishName with 0 as its second argument
            // before it is shown.
            sb.append(SelfOrderHelper.getDishName(dish.getName(), 0));
            sb.append("(");
            sb.append(
                    DishManager.getInstance().formatPrice(price.getValue(),
                            true)).append(")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
