/*
 * Builds the order-entry screen for one dish at one chosen price. It starts from the intent
 * extras, turns each pending order detail already in the current order into a numbered "set" row,
 * and adds a fresh row when none exist or when member info is supplied. Each row is a SetUI bound
 * to an inflated view, with add-on dish rows under layoutSetDishes; quantities and prices are kept
 * in TextView text and view tags, and updateGroupPrice and updateTotal recompute totals from them.
 * Optional add-ons open in a second layout, grouped into SetMeal categories, and setDisplay
 * switches between the two layouts. On save the pending details for this dish and price are
 * removed and rebuilt from the rows, with add-on children written by saveSet; a tutorial path is
 * driven through TutorialView callbacks.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.data.CategoryGroupView;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.helper.UIOpenDishComment;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.sampleMenu.TutorialActivity;
import com.peldetia.android.cafe.specialTag.SpecialTagUI;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.CategorySetInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.DishOption;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.Rating;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PrefManager;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class BrowseDishComment extends Activity implements DishManagerObserver, OnCompleteListener, TutorialView.TutorialListener {


    /**
     * Taken from DishManager.getInstance() in onCreate. When it is null onCreate builds nothing,
     * and onResume later shows the restart toast and finishes, so the other methods can assume it
     * is set.
     */
    DishManager manager;
    /**
     * Resolved from the intent in onCreate. The activity finishes before initial() runs when
     * either the dish or its price cannot be resolved, so every view-building method dereferences
     * both without checks.
     */
    Dish dish = null;
    Price price = null;
    ScrollView scrollView = null;
    /**
     * Looked up by name from the intent. When the lookup fails the name is reset to null, so
     * pending-detail lookups and saved details use no category master rather than an unknown name.
     */
    CategoryMaster categoryMaster = null;
    String categoryMasterName = null;

    /**
     * Looked up once, on the first setDisplay call, and reused by every later call.
     */
    View layoutOptional = null;
    View layoutMain = null;
    Button bBack;
    Button bCancel;
    Button bSave;

    /**
     * HOME shows the set rows with Save and Cancel. CATEGORY shows the optional add-on picker in
     * layoutOptional with Back and Cancel.
     */
    enum Display {HOME, CATEGORY};
    Display curDisplay;

    /**
     * Scroll position of the main list, saved when leaving HOME for CATEGORY and restored when
     * coming back.
     */
    int scrollPositionX = 0;
    int scrollPositionY = 0;

    /**
     * Separate snapshot taken by showOptions before an options dialog opens, and restored by
     * notifySuccess/notifyFailure after the dialog reports back.
     */
    int scrollOptionPositionX = 0;
    int scrollOptionPositionY = 0;
    /**
     * Snapshot of the current order's dish count taken at creation. onClickSave uses it as the
     * middle term of each set's sort key.
     */
    int totalDishCount;
    /**
     * Filled in onCreate. An explicit item-info extra wins; otherwise the member id gets "#" and
     * the order number appended when that number is nonzero; otherwise it is the raw member id.
     * addSet copies it into the member field and its tag.
     */
    String curMemberInfo;
    long memberOrderNo;

    /**
     * Header view of the category most recently expanded in the picker; cleared when that header
     * is collapsed. autoCollapse is read from PrefManager lazily, on the first header click, and
     * then cached.
     */
    View lastExpandCategory = null;
    Boolean autoCollapse = null;

    /**
     * Combined with TutorialView.isViewInstruction and the referrer tutorial id to decide whether
     * tutorial behaviour applies: hidden action bar, no save on back, and the tutorial overlay
     * steps.
     */
    public boolean isViewInstruction = true;

    /**
     * Tutorial progress. CheckTask sets STEP_ADD_ON after highlighting the first add-on, and
     * next() moves it to STEP_ORDER_MORE; any value other than STEP_ADD_ON makes next() save and
     * finish.
     */
    private int step = 0;
    private final int STEP_ADD_ON = 1;
    private final int STEP_ORDER_MORE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);
        // setTheme is called before setContentView because a theme only affects views inflated
        // after it is applied.
        if(PrefManager.getEnableDarkMode(this) == true) {
            setTheme(android.R.style.Theme_Holo);
        }
        setContentView(R.layout.show_dish_comment);
        manager = DishManager.getInstance();
        if(manager != null) {

            int priceIdx = 0;
            Intent intent = getIntent();
            if (intent != null) {
                // Missing extras fall back to 0 or null. A dish id that getDish cannot resolve
                // ends in the invalid-dish toast further down.
                long dishId = intent.getLongExtra(AddDish.INTENT_EXTRA_DISH_ID, 0);
                curMemberInfo = intent.getStringExtra(AddDish.INTENT_MEMBER_ID);
                memberOrderNo = intent.getLongExtra(AddDish.INTENT_ORDER_NO, 0);
                String memberInfo = intent.getStringExtra(AddDish.INTENT_MEMBER_ITEM_INFO);
                // Worked example: member id "M1", order number 5 and no item-info extra give
                // "M1#5". A non-empty item-info extra replaces both.
                if(!TextUtils.isEmpty(memberInfo)) {
                    curMemberInfo = memberInfo;
                } else if(memberOrderNo != 0){
                    curMemberInfo = intent.getStringExtra(AddDish.INTENT_MEMBER_ID) + "#" + memberOrderNo;
                }
                priceIdx = intent.getIntExtra(AddDish.INTENT_EXTRA_PRICE_ID, 0);
                categoryMasterName = intent.getStringExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER);
                if(!TextUtils.isEmpty(categoryMasterName)) {
                    categoryMaster = manager.findCategoryMaster(categoryMasterName);
                    if (categoryMaster == null) {
                        DishManager.eventWarning("Promotion", "Not found - " + categoryMasterName);
                        categoryMasterName = null;
                    }
                }
                dish = manager.getDish(dishId);
            }

            if(dish == null) {
                showToast(getString(R.string.msg_error_invalid_dish));
                finish();
                return;
            }
            List<Price> lPrices = dish.getListPrices();
            // The index must lie in [0, size). For a dish with two prices, index 2 or -1 shows the
            // pricing toast and closes the screen.
            if(lPrices == null || priceIdx >= lPrices.size()|| priceIdx < 0) {
                showToast(getString(R.string.msg_error_invalid_pricing));
                finish();
                return;
            }
            price = lPrices.get(priceIdx);

            Order curOrder = manager.getCurOrder();
            // Counted once here and not updated while the screen is open; onClickSave uses this
            // value in every set's sort key.
            totalDishCount = curOrder.getTotalDishCount(false);

            // initial() needs dish, price and totalDishCount set. The customer display is then
            // resumed and sent the current order.
            initial();
            manager.resumeCustomerDisplay(this);
            manager.sendCustomerDisplay(manager.getCurOrder(), null);
        }
    }

    /**
     * A null display means HOME, and the first call is treated as coming from HOME. Menu
     * invalidation, scroll save/restore and the active-set refresh happen only on a real
     * HOME/CATEGORY change, because onCreateOptionsMenu depends on curDisplay. Redeem dishes
     * (nonzero redeem value) hide Cancel on HOME.
     */
    private void setDisplay(Display display) {
        if(display == null) display = Display.HOME;
        Display lastDisplay = curDisplay;
        if(lastDisplay == null) lastDisplay = Display.HOME;
        if(layoutOptional == null) {
            layoutOptional = findViewById(R.id.layoutOptional);
            layoutMain = findViewById(R.id.layoutMain);
            bCancel = findViewById(R.id.buttonCancel);
            bSave = findViewById(R.id.buttonSave);
            bBack = findViewById(R.id.buttonBack);
        }

        switch(display) {
            case HOME:
                bSave.setVisibility(View.VISIBLE);
                if(dish.getMemberRedeempValue() == 0) {
                    bCancel.setVisibility(View.VISIBLE);
                } else {
                    bCancel.setVisibility(View.GONE);
                }
                bBack.setVisibility(View.GONE);
                // Coming back from the picker, activeSet, which onClickAddOption set before
                // showing CATEGORY, recomputes its group price, because picker presses only
                // rewrote its add-on quantities. The saved list scroll position is then restored.
                if(lastDisplay == Display.CATEGORY) {
                    invalidateOptionsMenu();
                    activeSet.refresh();
                    layoutMain.setVisibility(View.VISIBLE);
                    layoutOptional.setVisibility(View.GONE);
                    restoreScrollPosition();
                } else {
                    layoutMain.setVisibility(View.VISIBLE);
                    layoutOptional.setVisibility(View.GONE);
                }
                break;
            case CATEGORY:
                bSave.setVisibility(View.GONE);
                bCancel.setVisibility(View.VISIBLE);
                bBack.setVisibility(View.VISIBLE);
                if(lastDisplay == Display.HOME) {
                    invalidateOptionsMenu();
                    // The scroll offset is captured while the main layout is still visible, before
                    // it is hidden.
                    saveScrollPosition();
                    layoutMain.setVisibility(View.GONE);
                    layoutOptional.setVisibility(View.VISIBLE);
                } else {
                    layoutMain.setVisibility(View.GONE);
                    layoutOptional.setVisibility(View.VISIBLE);
                }
                break;
        }
        curDisplay = display;
    }

    /**
     * Builds the whole HOME screen. The add-order row is hidden for redeem dishes. A fresh set
     * with quantity 1 is added when no pending set exists, and also when member info is present,
     * so the member item gets its own row next to any loaded ones. Last come the initial HOME
     * state and the special tags.
     */
    private void initial() {
        LinearLayout layoutaddOrderDetail = findViewById(R.id.layoutaddOrderDetail);
        TextView tvAddNewGroupTitle = findViewById(R.id.tv_add_new_group_title);
        if(PrefManager.getEnableDarkMode(getActivity())==true) {
            layoutaddOrderDetail.setBackgroundColor(getResources().getColor(R.color.black));
            tvAddNewGroupTitle.setTextColor(getResources().getColor(R.color.white));
        }

        scrollView = findViewById(R.id.scrollView);
        setupDishInfo();

        LinearLayout layoutSet = findViewById(R.id.layoutSet);
        if(dish.getMemberRedeempValue() != 0) {
            findViewById(R.id.layoutAddOrder).setVisibility(View.GONE);
        }
        int orderSize = loadOrder(layoutSet);
        if(orderSize == 0) {
            addSet(true);
        } else if(!TextUtils.isEmpty(curMemberInfo)) {
            addSet(true);
        }
        setDisplay(null);
        initSpecialTags();
    }

    /**
     * Drops every pending detail that matches this dish, printable price name, price value and
     * category master: first the children of each matching parent, then the parents in one call.
     * onClickSave runs this before recreating the details from the rows, so removed sets are not
     * left behind.
     */
    private void removePending() {
        Order order = manager.getCurOrder();
        List<OrderDetail> lPending = order.findPendingOrderDetail(dish.getId(), manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), categoryMasterName);
        if(lPending != null && lPending.size() > 0) {
            for(int i = 0; i < lPending.size(); i++) {
                order.removePendingOrderDetailChild(lPending.get(i));
            }
            order.removePendingOrderDetail(dish.getId(), manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), categoryMasterName);

        }
    }

    /**
     * Creates one set row per matching pending detail, numbered from 1. The list is reversed
     * first, so the detail that findPendingOrderDetail returns last becomes set 1. Returns the
     * number of rows created, 0 when nothing matched.
     */
    private int loadOrder(LinearLayout layoutSet) {
        Order order = manager.getCurOrder();
        List<OrderDetail> lPending = order.findPendingOrderDetail(dish.getId(), manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), categoryMasterName);
        Collections.reverse(lPending);
        if(lPending != null && lPending.size() > 0) {
            for(int i = 0; i < lPending.size(); i++) {
                addSet(layoutSet, i+1, lPending.get(i));
            }
            return lPending.size();
        } else {
            return 0;
        }
    }

    public void onClickError(View v) {
        AlertUtils.showDialogMsg(this, R.string.title_stock_low_alert, R.string.des_stock_low_alert);
    }

    /**
     * Returns true when the text contains something shaped like a tag: '<', then any run of quoted
     * strings or characters other than quotes and '>', then '>'. Example: "Spicy <b>hot</b>"
     * matches, while "a < b" has no closing '>' and does not. The regex is a non-empty literal, so
     * a pattern is always compiled.
     */
    public boolean validateHtml(String htmlString) {
        String regex = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
        Pattern tagPatterns = TextUtils.isEmpty(regex) ? null : Pattern.compile(regex);

        if (tagPatterns != null) {
            return tagPatterns.matcher(htmlString).find();
        }

        return false;
    }

    private void setupDishInfo() {
        // Sets the action bar title to the dish name and the icon to the first picture's
        // thumbnail. The placeholder is used when there is no thumbnail or when reading the
        // picture throws IndexOutOfBoundsException.
        getActionBar().setTitle(dish.getName());

        try {
            Bitmap bm = null;
            Picture pic = dish.getPicture(0);
            if (pic != null) {
                bm = manager.getImageThumb(pic, true);
            }
            if (bm != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
                getActionBar().setIcon(bd);
            } else {
                getActionBar().setIcon(R.drawable.empty_dish);
            }
        } catch (IndexOutOfBoundsException e) {
            getActionBar().setIcon(R.drawable.empty_dish);
        }
        if(dish.isStockAlert()) {
            findViewById(R.id.linearLayoutError).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.linearLayoutError).setVisibility(View.GONE);
        }
        TextView des = findViewById(R.id.textViewDescription);
        if(des != null) {
            String t = dish.getDescriptionOnly();
            if(!TextUtils.isEmpty(t)) {
                // The description goes through Html.fromHtml only when validateHtml finds a tag.
                // API 24+ uses the mode-taking overload and older releases the single-argument
                // one; any exception during parsing falls back to the raw text.
                try {
                    if(validateHtml(t)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            des.setText(Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            des.setText(Html.fromHtml(t));
                        }
                    } else {
                        des.setText(t);
                    }
                } catch(Exception e) {
                    des.setText(t);
                }
                des.setVisibility(View.VISIBLE);
            } else {
                des.setVisibility(View.GONE);
            }
        }
        View layoutRatingBar = findViewById(R.id.layoutRatingBar);
        RatingBar ratingBar;
        TextView ratingName;

        if (layoutRatingBar != null) {
            // Only the first rating is shown. Its step size, star count and value are copied onto
            // the bar before the printable rating name.
            if(dish.getListRatings().size() > 0) {
                layoutRatingBar.setVisibility(View.VISIBLE);
                ratingBar = (RatingBar) layoutRatingBar.findViewById(R.id.ratingBarRating);
                ratingName = (TextView)layoutRatingBar.findViewById(R.id.textViewBarRating);
                Rating rating = dish.getListRatings().get(0);
                ratingBar.setStepSize((float)rating.getStepSize());
                ratingBar.setNumStars(rating.getMaxStars());
                ratingBar.setRating((float)rating.getRating());
                ratingName.setText(manager.ratingName.getPrintableName(rating.getNameId()));
            } else {
                layoutRatingBar.setVisibility(View.GONE);
            }
        }
        TextView pricesName = findViewById(R.id.textViewPiceName);
        Name name = manager.pricesName.findName(price.getNameId());
        // The price's name row is hidden when the name id is not found in the price-name list.
        if(name != null) {
            pricesName.setText(name.getName());
        } else {
            pricesName.setVisibility(View.GONE);
        }

        if(PrefManager.getEnableDarkMode(getActivity())==true) {
            ratingName = (TextView)layoutRatingBar.findViewById(R.id.textViewBarRating);
            pricesName.setTextColor(getResources().getColor(R.color.white));
            ratingName.setTextColor(getResources().getColor(R.color.white));
            des.setTextColor(getResources().getColor(R.color.white));

            LinearLayout layout_top = findViewById(R.id.layout_top);
            layout_top.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Layout click handler; it adds a set with the same defaults as the menu's new action.
     */
    public void onClickAddGroup(View v) {
        onClickAddGroup();
    }

    /**
     * The new row is created with init true, so it starts at quantity 1 and may open the edit or
     * options dialog, and is then scrolled into view.
     */
    private void onClickAddGroup() {
        View v = addSet(true);
        scrollToEnd(v);
    }

    /**
     * The scroll is posted with a 300 ms delay so that the newly added view has been laid out and
     * getTop gives its real offset inside the scroll content.
     */
    public void scrollToEnd(final View v) {
        if(scrollView != null && v != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, v.getTop());
                }
            }, 300);
        }
    }


    /**
     * The pressed control's tag is the row view it belongs to, so the shared counter logic in
     * onClickSetAddMinus can find that row's quantity and minus button.
     */
    private int onClickAddMinus(View v, boolean plus) {
        return onClickSetAddMinus((View) v.getTag(), plus);
    }

    /**
     * Takes a control inside an add-on row: its tag is the row view and the row's tag is the
     * UsageDish. Builds one SetMeal per category the usage lists, with that category's min/max,
     * then keeps only categories found in manager.categoryName, in that list's order, renamed from
     * it and with their dishes sorted. The callers in setDish read only the first group's limits.
     * The local dish shadows the field.
     */
    private List<SetMeal> requiredAddOns(View v) {
        List<SetMeal> lSet = new ArrayList<>();
        Map<Long, SetMeal> mCategory = new HashMap<>();
        View dishView = (View)v.getTag();
        UsageDish usage = (UsageDish)dishView.getTag();
        Dish dish = manager.getDish(usage.getDishId());
        SetMealView setDishView = new SetMealView(v, dish, usage);

        List<CategorySetInfo> lCategories = usage.listCategory();
        if(lCategories != null && !lCategories.isEmpty()) {
            for (CategorySetInfo info : lCategories) {
                long catId = info.getId();
                SetMeal category = mCategory.get(catId);
                if (category == null) {
                    category = new SetMeal(catId);
                    category.setMinMaxQtyPerGroup(info.getMin(), info.getMax());
                    category.setCategoryName(info.getName());
                    category.addDish(setDishView);
                    mCategory.put(catId, category);
                } else {
                    category.addDish(setDishView);
                }
            }
        }

        List<Name> allCategories = manager.categoryName.get();
        for(Name item: allCategories) {
            if(mCategory.containsKey(item.getId())) {
                SetMeal category = mCategory.get(item.getId());
                category.setCategoryName(item.getName());
                category.sortDish();
                lSet.add(category);
            }
        }
        return lSet;
    }

    /**
     * Fills one add-on row under a set. With plus false the row is a fixed included item: the +
     * tag holds its per-set quantity (minus), the - tag stays null, and both buttons are disabled;
     * updateSetDishQty recognises such rows by that null tag. With plus true the row is optional:
     * the price is shown, its tag holds the usage price for updateGroupPrice, and the row is
     * hidden while zero unless hide is set.
     */
    private boolean setDish(final View parentView, final View v, Dish dish, double minus, boolean plus, OrderDetail order, boolean hide) {
        ImageView im = (ImageView) v.findViewById(R.id.imageViewDish);
        TextView tvName = (TextView) v.findViewById(R.id.textViewNameOfDish);
        ImageView imMust = (ImageView) v.findViewById(R.id.imageViewChef);
        ImageView imVIP = (ImageView) v.findViewById(R.id.imageViewVIP);
        final ImageView imPlus = (ImageView) v.findViewById(R.id.buttonPlus);
        final ImageView imMinus = (ImageView) v.findViewById(R.id.buttonMinus);
        TextView quantity = v.findViewById(R.id.buttonOrderQty);
        TextView price = v.findViewById(R.id.textShowPiceValue);
        TextView priceName = v.findViewById(R.id.textViewPriceName);
        tvName.setText(dish.getName());
        tvName.setTag(dish);

        UsageDish usage = (UsageDish)v.getTag();

        if (im != null) {
            Bitmap bitmap = null;
            // The thumbnail bitmap is also kept in the image tag, so createSelectSetOptionalItems
            // can copy it to the picker row without loading it again.
            if (dish.getPicture(0) != null) {
                bitmap = manager.getImageThumb(dish.getListPictures().get(0), true);
            }
            if (bitmap != null) {
                im.setImageBitmap(bitmap);
                im.setTag(bitmap);
            } else {
                im.setImageResource(R.drawable.empty_dish);
            }
        }

        if (imMust != null) {
            if (dish.isChefRecommeded()) {
                imMust.setVisibility(View.VISIBLE);
            } else {
                imMust.setVisibility(View.GONE);
            }
            imMust.setTag(dish);
        }

        if(imVIP != null) {
            if(dish.getMemberRedeempValue() != 0) {
                imVIP.setVisibility(View.VISIBLE);
            } else {
                imVIP.setVisibility(View.GONE);
            }
            imVIP.setTag(dish);
        }

        if(price != null) {
            // The price tag is set only for optional rows. Fixed rows have a null tag and add
            // nothing in updateGroupPrice.
            if(plus) {
                price.setText(manager.formatPrice(usage.getPrice(), false));
                price.setTag(usage.getPrice());
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
                price.setTag(null);
            }
        }

        if(priceName != null) {
            if(usage.getPriceNameId() > 0) {
                priceName.setText(manager.pricesName.getPrintableName(usage.getPriceNameId()));
            } else {
                priceName.setText("");
            }
        }


        if(dish.isStockAlert()) {
            quantity.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
        } else {
            quantity.setBackgroundResource(R.drawable.button_qty_empty_bg);
        }

        if (quantity != null) {
            int qty = order != null ? order.getQuantity() : Integer.valueOf(0);
            quantity.setText(Integer.toString(qty));
            quantity.setTag(v);
            // Fixed item: the + tag stores the per-set quantity as a boxed Double.
            // updateSetDishQty unboxes it as a double, so it must stay a Double.
            if (!plus) {
                imPlus.setTag(minus);
                imMinus.setTag(null);
                imPlus.setEnabled(false);
                imMinus.setEnabled(false);
                v.setVisibility(View.VISIBLE);
            } else {
                if(qty == 0 && !hide) {
                    v.setVisibility(View.GONE);
                }

                quantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final TextView qty = (TextView) view;
                        final ImageView comment = (ImageView) v.findViewById(R.id.buttonComment);
                        DishOption op = (DishOption) comment.getTag();
                        final List<SetMeal> lSet = requiredAddOns(view);

                        // Direct quantity entry is checked against the first category's maximum
                        // times the set's quantity. Example: max 2 and set quantity 3 give a limit
                        // of 6; if all rows under the set sum to 5 and this row holds 1, entering
                        // 3 gives 5 - 1 + 3 = 7 > 6 and is refused.
                        op.inputQtyDialog(Integer.parseInt(qty.getText().toString()), getActivity(), new OnCompleteListenerWithValue() {
                            @Override
                            public void notifySuccess(Object value) {
                                int parentQty = Integer.parseInt(((TextView)parentView.findViewById(R.id.buttonOrderQty)).getText().toString());
                                int q = (int)value;
                                final TextView qty = (TextView) view;
                                ImageView imMinus = ((View) view.getTag()).findViewById(R.id.buttonMinus);
                                if(lSet != null && !lSet.isEmpty()) {
                                    SetMeal category = lSet.get(0);
                                    if(category.getMaxQty() > 0) {
                                        double curQty = 0;
                                        LinearLayout layoutSetDishes = (LinearLayout) parentView.findViewById(R.id.layoutSetDishes);
                                        // The sum covers the optional rows under the set; fixed
                                        // included items are skipped.
                                        for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                                            View v = layoutSetDishes.getChildAt(i);
                                            if(v.findViewById(R.id.buttonMinus).getTag() == null) {
                                                continue;
                                            }
                                            TextView dishQtyView = (TextView) v.findViewById(R.id.buttonOrderQty);
                                            int dishQty = Integer.parseInt(dishQtyView.getText().toString());
                                            curQty += dishQty;
                                        }
                                        // replace the dish's current quantity with the new one
                                        curQty = curQty - (Integer.parseInt(qty.getText().toString()));
                                        curQty = curQty + (q);
                                        if(curQty > lSet.get(0).getMaxQty()*parentQty) {
                                            showToast(getResources().getString(R.string.msg_add_not_allowed_category_limit));
                                            return;
                                        }
                                        qty.setText(Integer.toString(q));
                                        if (q > 0) {
                                            imMinus.setEnabled(true);
                                        } else {
                                            imMinus.setEnabled(false);
                                        }
                                        updateGroupPrice(parentView);
                                    } else {
                                        qty.setText(Integer.toString(q));
                                        if (q > 0) {
                                            imMinus.setEnabled(true);
                                        } else {
                                            imMinus.setEnabled(false);
                                        }
                                        updateGroupPrice(parentView);
                                    }

                                } else {
                                    qty.setText(Integer.toString(q));
                                    if (q > 0) {
                                        imMinus.setEnabled(true);
                                    } else {
                                        imMinus.setEnabled(false);
                                    }
                                    updateGroupPrice(parentView);
                                }

                            }

                            @Override
                            public void notifyFailure(Object errorMessage) {

                            }
                        });
                    }
                });
                // + is refused once the optional rows under the set already reach max times the set's
                // quantity. Example: max 1 and set quantity 2 give a limit of 2, so with rows
                // summing to 2 the press only shows the toast. Without a category max the press
                // always applies.
                imPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int parentQty = Integer.parseInt(((TextView)parentView.findViewById(R.id.buttonOrderQty)).getText().toString());
                        List<SetMeal> lSet = requiredAddOns(view);

                        if(lSet != null && !lSet.isEmpty()) {
                            SetMeal category = lSet.get(0);
                            if(category.getMaxQty() > 0) {
                                double curQty = 0;
                                LinearLayout layoutSetDishes = (LinearLayout) parentView.findViewById(R.id.layoutSetDishes);
                                for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                                    View v = layoutSetDishes.getChildAt(i);
                                    if(v.findViewById(R.id.buttonMinus).getTag() == null) {
                                        continue;
                                    }
                                    TextView qty = (TextView) v.findViewById(R.id.buttonOrderQty);
                                    int dishQty = Integer.parseInt(qty.getText().toString());
                                    curQty += dishQty;
                                }

                                if(curQty >= lSet.get(0).getMaxQty()*parentQty) {
                                    showToast(getResources().getString(R.string.msg_add_not_allowed_category_limit));
                                    return;
                                }
                                onClickAddMinus(view, true);
                                updateGroupPrice(parentView);
                            } else {
                                onClickAddMinus(view, true);
                                updateGroupPrice(parentView);
                            }
                        } else {
                            onClickAddMinus(view, true);
                            updateGroupPrice(parentView);
                        }

                    }
                });
                // - is refused when the rows under the set are already at or below min times the
                // set's quantity. Example: min 1 and set quantity 2 with a sum of 2 show the
                // required-not-met toast.
                imMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int parentQty = Integer.parseInt(((TextView)parentView.findViewById(R.id.buttonOrderQty)).getText().toString());
                        List<SetMeal> lSet = requiredAddOns(view);

                        if(lSet != null && !lSet.isEmpty()) {
                            SetMeal category = lSet.get(0);
                            if(category.getMaxQty() > 0) {
                                double curQty = 0;
                                LinearLayout layoutSetDishes = (LinearLayout) parentView.findViewById(R.id.layoutSetDishes);
                                for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                                    View v = layoutSetDishes.getChildAt(i);
                                    TextView qty = (TextView) v.findViewById(R.id.buttonOrderQty);
                                    int dishQty = Integer.parseInt(qty.getText().toString());
                                    curQty += dishQty;
                                }

                                if(curQty <= lSet.get(0).getMinQty()*parentQty) {
                                    showToast(getResources().getString(R.string.msg_required_not_met));
                                    return;
                                }
                                onClickAddMinus(view, false);
                                updateGroupPrice(parentView);
                            } else {
                                onClickAddMinus(view, false);
                                updateGroupPrice(parentView);
                            }
                        } else {
                            onClickAddMinus(view, false);
                            updateGroupPrice(parentView);
                        }
                    }
                });
                // Both buttons carry the row so onClickAddMinus and updateSetDishQty can reach its
                // quantity view.
                imPlus.setTag(v);
                imMinus.setTag(v);
                // addSetDish passes minus 0 for optional rows, so a zero-quantity optional row
                // starts with + disabled; updateSetDishQty enables it once the set quantity is
                // nonzero.
                if (qty >= 1.0) {
                    imPlus.setEnabled(true);
                    imMinus.setEnabled(true);
                } else {
                    if(minus == 0) {
                        imPlus.setEnabled(false);
                    } else {
                        imPlus.setEnabled(true);
                    }
                    imMinus.setEnabled(false);
                }
            }
        }
        return true;
    }

    /**
     * The seat icon and the seat field both open the same seat picker, sized by the current
     * order's pax count. The field starts with the existing detail's seat, or empty for a new set,
     * and its tag keeps that initial value.
     */
    private EditText setSeat(View v, OrderDetail order) {
        final ImageView imageSeat = (ImageView) v.findViewById(R.id.buttonSeat);
        final EditText editTextSeat = (EditText) v.findViewById(R.id.editTextSeat);
        if(imageSeat != null) {
            imageSeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manager.getUI().selectSeat(BrowseDishComment.this, "Select Seat No", manager.getCurOrder().getNoPax(), editTextSeat, imageSeat);
                }
            });
        }
        String seat = order != null? order.getSeat(): "";
        if(editTextSeat != null) {
            editTextSeat.setText(seat);
            editTextSeat.setTag(seat);
            editTextSeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manager.getUI().selectSeat(BrowseDishComment.this, "Select Seat No", manager.getCurOrder().getNoPax(), editTextSeat, imageSeat);
                }
            });
        }
        manager.getUI().setSeat(imageSeat, seat);
        return editTextSeat;
    }

    /**
     * Connects a row's comment field to the dish's options. The DishOption's tag is the EditText
     * and the comment button's tag is the DishOption, so the image, name, field and button clicks
     * all reach the same pair through showOptions. The returned field lets callers pre-fill the
     * saved comment.
     */
    private EditText setComment(final View v, final Dish dish) {
        final ImageView im = (ImageView) v.findViewById(R.id.imageViewDish);
        TextView tvName = (TextView) v.findViewById(R.id.textViewNameOfDish);
        final EditText editTextComment = (EditText) v.findViewById(R.id.editTextComment);
        final DishOption op = dish.getOptions();
        final ImageView buttonComment = (ImageView) v.findViewById(R.id.buttonComment);
        op.setTag(editTextComment);
        buttonComment.setTag(op);

        if(im != null) {
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DishOption op = (DishOption) buttonComment.getTag();
                    EditText editTextComment = (EditText)op.getTag();
                    showOptions(op, editTextComment);
                }
            });

        }
        if(tvName != null) {
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DishOption op = (DishOption) buttonComment.getTag();
                    EditText editTextComment = (EditText)op.getTag();
                    showOptions(op, editTextComment);
                }
            });
        }
        editTextComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DishOption op = (DishOption) buttonComment.getTag();
                EditText editTextComment = (EditText)op.getTag();
                showOptions(op, editTextComment);
            }
        });
        buttonComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DishOption op = (DishOption) view.getTag();
                EditText editTextComment = (EditText)op.getTag();
                showOptions(op, editTextComment);
            }
        });

        // The tag is cleared here; onActivityResult later treats a non-empty tag as earlier
        // comment text to keep in front of the tutorial option.
        editTextComment.setTag(null);
        if(buttonComment != null) {
            editTextComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The clip icon shows the pressed state whenever the field has text, and the
                    // plain state when it is empty.
                    if (editable.length() > 0) {
                        buttonComment.setImageResource(R.drawable.button_clip_press);
                    } else {
                        buttonComment.setImageResource(R.drawable.button_clip);
                    }
                }
            });
        }
        return editTextComment;
    }

    private void initSpecialTags(){
        FlowLayout f = findViewById(R.id.flow_layout_special_tag);
        SpecialTagUI.DrawTagUIFlowLayout(this, f, dish);
    }

    /**
     * The trash icon's tag is its set row. The set's quantity is forced to 0, its minus disabled
     * and its title greyed. updateSetDishQty with hide true then zeroes and hides every add-on
     * row. The row stays in the list, so onClickSave still visits it with quantity 0.
     */
    private void disableSet(View v) {
        View layoutSet = (View)v.getTag();
        ImageView imMinus = (ImageView) layoutSet.findViewById(R.id.buttonMinus);
        TextView quantity = (TextView) layoutSet.findViewById(R.id.buttonOrderQty);
        quantity.setText(Integer.toString(0));
        imMinus.setEnabled(false);
        layoutSet.findViewById(R.id.layoutTitle).setBackgroundColor(getResources().getColor(R.color.light_grey_v2));
        updateSetDishQty(v, 0, true);
    }
    /**
     * The set whose add-on picker is open. onClickAddOption sets it; the picker uses its quantity
     * as the group count, and returning to HOME refreshes it.
     */
    SetUI activeSet = null;

    private View addSet(LinearLayout layoutSet, int setNo, OrderDetail order) {
        return new SetUI(setNo, order).addSet(layoutSet);
    }

    /**
     * New rows are numbered from the current row count, so a third row is titled set 3. With init,
     * and only when the dish is not stock-alerted, the set starts at 1. An open dish then gets an
     * automatic edit-button click and returns early, skipping the option prompt and member
     * prefill. Otherwise options are prompted if the dish requires it, and member info is copied
     * into the member field and its tag, which onClickSave reads.
     */
    private View addSet(boolean init) {
        LinearLayout layoutSet = findViewById(R.id.layoutSet);
        View v = addSet(layoutSet, layoutSet.getChildCount() + 1, null);
        if(init && !dish.isStockAlert()) {
            setSetQty(v, 1);
            if(dish.isOpen()) {
                ImageView imEdit = (ImageView) v.findViewById(R.id.imageViewEdit);
                if(imEdit != null) {
                    try {
                        imEdit.performClick();
                        return v;
                    } catch (Exception e) {
                        // fall through to the option prompt
                    }
                }
            }
            DishOption op = dish.getOptions();
            if(op != null && op.getOptions() != null && op.mustPromoptOptions() && op.getOptions().length > 0) {
                ImageView buttonComment = (ImageView) v.findViewById(R.id.buttonComment);
                if(buttonComment != null) {
                    DishOption tagOption = (DishOption) buttonComment.getTag();
                    showOptions(tagOption, (EditText) tagOption.getTag());
                }
            }
            if(!TextUtils.isEmpty(curMemberInfo)) {
                v.findViewById(R.id.layout_member).setVisibility(View.VISIBLE);
                EditText editMember = (EditText) v.findViewById(R.id.editTextMember);
                editMember.setText(curMemberInfo);
                editMember.setTag(curMemberInfo);
            }
        }
        return v;
    }

    /**
     * One set row, exposing its views through the UIOpenDishComment interface so the shared edit
     * dialog can read and change name, quantity, price and comment. Getters read the row's views
     * or the bound pending detail; setters that have nothing to change on this screen are empty,
     * and the cloning and add-order hooks return null or false.
     */
    class SetUI extends UIOpenDishComment {
        int setNo;
        OrderDetail order;
        ImageView imTrash;
        TextView tvTitle;
        TextView tvPriceValue;
        LinearLayout layoutSetDishes;
        View viewAddOptional;
        EditText editComment;
        View setView;

        @Override
        public String getOriginalDishName() {
            return dish.getName();
        }

        @Override
        public String getOrderDetailDishName() {
            // The display name lives in the title's tag, and the visible title is the set number
            // combined with that name. onClickSave stores the tag as the detail's dish name.
            return (String)tvTitle.getTag();
        }

        @Override
        public void setOrderDetailDishName(String name) {
            tvTitle.setTag(name);
            tvTitle.setText(getString(R.string.dishname_set_no, setNo, name));
        }

        /**
         * order is the pending detail being edited, or null for a new set. This screen becomes the
         * activity and shares its DishManager.
         */
        SetUI(int setNo, OrderDetail order) {
            this.setNo = setNo;
            this.order = order;
            activity = BrowseDishComment.this;
            manager = BrowseDishComment.this.manager;
        }

        View addSet(LinearLayout layoutSet) {
            // The row is attached to the list before any quantity is set, so setSetQty's
            // updateTotal already counts it. The row's tag is its pending detail, possibly null.
            layoutSet.addView(setView = LayoutInflater.from(activity).inflate(R.layout.show_dish_comment_set, null));
            setView.setTag(order);

            viewAddOptional = setView.findViewById(R.id.layoutAddOption);
            // The add-option button carries this SetUI, which is how onClickAddOption finds the
            // active set. The trash icon carries the row, for disableSet.
            viewAddOptional.setTag(this);
            imTrash = (ImageView) setView.findViewById(R.id.imageViewDelete);
            imTrash.setTag(setView);
            imTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView imTrash = (ImageView) view;
                    disableSet(imTrash);
                }
            });
            if (dish.getMemberRedeempValue() != 0) {
                imTrash.setVisibility(View.GONE);
            }
            tvPriceValue = (TextView) setView.findViewById(R.id.textViewPiceValue);
            // The price tag must hold a Double: getPriceValue and updateGroupPrice unbox it, and
            // onClickSave compares it with the base price to detect an override. An existing
            // detail keeps its saved price, and a new set takes the selected price.
            if(order != null) {
                tvPriceValue.setTag(order.getPriceValue());
                tvPriceValue.setText(manager.formatPrice(order.getPriceValue(), false));
            } else {
                tvPriceValue.setTag(price.getValue());
                tvPriceValue.setText(manager.formatPrice(price.getValue(), false));
            }
            tvTitle = (TextView) setView.findViewById(R.id.textViewSet);

            String dishName;
            if(order != null && !TextUtils.isEmpty(order.getDishName())) {
                dishName = order.getDishName();
            } else {
                dishName = dish.getName();
            }
            tvTitle.setTag(dishName);
            tvTitle.setText(getString(R.string.dishname_set_no, setNo, dishName));

            editComment = BrowseDishComment.this.setComment(setView, dish);



            if(order != null && !TextUtils.isEmpty(order.getComment(true, false))) {
                editComment.setText(order.getComment(true, false));
            }

            setSeat(setView, order);

            layoutSetDishes = (LinearLayout) setView.findViewById(R.id.layoutSetDishes);

            Order curOrder = manager.getCurOrder();
            // The add-on rows are rebuilt from this detail's pending children, so earlier add-on
            // quantities and comments come back.
            List<OrderDetail> lstPending = curOrder.findPendingOrderDetailChild(order);

            int i = addSetDish(setView, layoutSetDishes, lstPending);
            // When there is no optional row to open, the add-option button is hidden and its tag
            // cleared. updateSetDishQty shows or hides the button only while the tag is set, so it
            // stays hidden.
            if (i == 0) {
                viewAddOptional.setVisibility(View.GONE);
                viewAddOptional.setTag(null);
            } else {
                viewAddOptional.setVisibility(View.VISIBLE);
            }

            // Runs after the add-on rows exist, so the set quantity can be passed down to them.
            setSetQty(setView, order != null? order.getQuantity(): 0);

            final ImageView imEdit = (ImageView) setView.findViewById(R.id.imageViewEdit);
            // The edit button exists only for open dishes. Its click opens the shared edit dialog
            // from the base class, which writes back through the setters here.
            if (isOpen()) {
                imEdit.setVisibility(View.VISIBLE);
                imEdit.setTag(order);
                imEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialogEdit();
                    }
                });
            } else {
                imEdit.setVisibility(View.GONE);
            }
            if(order != null && !TextUtils.isEmpty(order.getItemMember())) {
                setView.findViewById(R.id.layout_member).setVisibility(View.VISIBLE);
                EditText editMember = (EditText) setView.findViewById(R.id.editTextMember);
                editMember.setText(order.getItemMember());
                editMember.setTag(order.getItemMember());
            }

            // Dark mode recolours the screen root, the row background and the row's text fields
            // white on black.
            if(PrefManager.getEnableDarkMode(getActivity())==true) {
                RelativeLayout activity_dish_comment = findViewById(R.id.main);
                TextView tvSet = findViewById(R.id.textViewSet);
                EditText editTextSeat = (EditText) setView.findViewById(R.id.editTextSeat);
                TextView quantity = (TextView) setView.findViewById(R.id.buttonOrderQty);

                RelativeLayout layoutMain = setView.findViewById(R.id.layoutMain2);
                layoutMain.setBackgroundColor(getActivity().getResources().getColor(R.color.black));

                activity_dish_comment.setBackgroundColor(getActivity().getResources().getColor(R.color.black));
                editComment.setTextColor((getActivity().getResources().getColor(R.color.white)));
                quantity.setTextColor((getActivity().getResources().getColor(R.color.white)));
                tvTitle.setTextColor((getActivity().getResources().getColor(R.color.white)));
                editTextSeat.setTextColor((getActivity().getResources().getColor(R.color.white)));
                tvPriceValue.setTextColor((getActivity().getResources().getColor(R.color.white)));
                tvSet.setTextColor((getActivity().getResources().getColor(R.color.white)));

            }
            return setView;
        }

        @Override
        public boolean supportAddOrder() {
            return true;
        }

        @Override
        public Order.SetMeal getSetMeal() {
            return null;
        }

        @Override
        public OrderDetail getOrderDetail() {
            return null;
        }

        @Override
        public OrderDetail cloneOrderDetail() {
            return null;
        }

        @Override
        public boolean addOrderDetail(OrderDetail od) {
            return false;
        }

        @Override
        public Dish getDish() {
            return dish;
        }

        @Override
        public boolean isOpen() {
            // True only when the dish's SMS id preference equals -10000. It decides the edit
            // button here and the automatic edit click in addSet.
            return dish.getSmsDishIdPref() == -10000;
        }

        @Override
        public int getQuantity() {
            // Reads the set quantity from the row's counter, giving 0 when the view is missing or
            // its text is not a number.
            TextView quantity = (TextView) setView.findViewById(R.id.buttonOrderQty);
            try {
                if (quantity != null) {
                    int qty = Integer.parseInt(quantity.getText().toString());
                    return qty;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return 0;
        }

        @Override
        public boolean setQuantity(int qty) {
            setSetQty(setView, qty);
            return true;
        }

        @Override
        public void setPriceValue(double val) {
            // The value is boxed as a Double because getPriceValue and onClickSave cast the tag
            // back to a Double.
            tvPriceValue.setTag(new Double(val));
            tvPriceValue.setText(manager.formatPrice(val, false));
        }

        @Override
        public double getPriceBeforeDiscountValue() {
            // Always the selected price's value, independent of any edit to the row's price.
            // onClickSave uses the same value as the original when it detects an override.
            return price.getValue();
        }

        @Override
        public void setPriceBeforeDiscountValue(double value) {

        }

        @Override
        public String getPriceName() {
            Name name = manager.pricesName.findName(price.getNameId());
            if(name != null) {
                return name.getName();
            } else {
                // Falls back to "Standard" when the price's name id is not in the price-name list.
                return "Standard";
            }
        }

        @Override
        public double getOriginalPriceValue() {
            return price.getValue();
        }

        @Override
        public double getPriceValue() {
            return (double)tvPriceValue.getTag();
        }

        @Override
        public String getComment() {
            return editComment.getText().toString();
        }

        @Override
        public void setOriginalPriceValue(double value) {

        }

        @Override
        public void setAction(String s) {

        }

        @Override
        public int getStatus() {
            // A new set has no detail, so status and order number read 0.
            if(order != null) {
                return order.getStatus();
            }
            return 0;
        }

        @Override
        public void setStatus(int s) {

        }

        @Override
        public long getOrderNo() {
            if(order != null) {
                return order.getReceiptNo();
            }
            return 0;
        }

        @Override
        public void setDiscount(String code, double disValue) {

        }

        @Override
        public void setDiscountComplimentary(String batchId, double disVal) {

        }

        @Override
        public void setWaste(String batchId) {

        }

        @Override
        public void setMessage(String message) {
            if(order != null) {
                order.setMessage(message);
            }
        }

        @Override
        public String getMessage() {
            return order.getMessage();
        }

        @Override
        public double getWeightConversion() {
            // Returns 0 when the screen's dish is null.
            if(BrowseDishComment.this.dish != null) {
                return BrowseDishComment.this.dish.getWeightConversion();
            }
            return 0;
        }

        @Override
        public double getWeight() {
            return order.getCommentWeight();
        }

        @Override
        public void save(OrderDetail order) {
            updateGroupPrice(setView);
        }

        @Override
        public void setComment(String comment) {
            editComment.setText(comment);
        }

        @Override
        public void setCancel(String batchId) {
            BrowseDishComment.this.disableSet(imTrash);
        }

        public void refresh() {
            updateGroupPrice(setView);
        }
    }

    /**
     * Recomputes one set row's total: set price times set quantity, plus each add-on row's price
     * tag times its quantity. Example: a 10.00 set at quantity 2 with an add-on of 1.50 at
     * quantity 2 gives 20.00 + 3.00 = 23.00. Fixed items have a null price tag and add 0. Add-on
     * rows with quantity above 0 are made visible. Returns the set quantity.
     */
    private int updateGroupPrice(View v) {
        TextView quantity = v.findViewById(R.id.buttonOrderQty);
        TextView price = v.findViewById(R.id.textViewPiceValue);
        TextView priceTotal = v.findViewById(R.id.textViewPiceValueTotal);

        if(PrefManager.getEnableDarkMode(getActivity())==true) {
            priceTotal.setTextColor(getActivity().getResources().getColor(R.color.white));
        }
        int qtyTotal = 0;
        if(quantity != null) {
            qtyTotal = Integer.parseInt(quantity.getText().toString());
        }
        double performPrice = 0.0;
        if(price != null) {
            performPrice = (double)price.getTag();
        }
        performPrice = performPrice*qtyTotal;
        LinearLayout layoutSetDishes = (LinearLayout) v.findViewById(R.id.layoutSetDishes);
        for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
            View children = layoutSetDishes.getChildAt(i);
            TextView curQuantity = children.findViewById(R.id.buttonOrderQty);
            TextView curPrice = children.findViewById(R.id.textShowPiceValue);
            int curQty = 0;
            if(curQuantity != null && curQuantity.getTag() != null){
                curQty = Integer.parseInt(curQuantity.getText().toString());
            }

            double curPrd = 0.0;
            if(curPrice != null && (curPrice.getTag() != null)) {
                curPrd = (double)curPrice.getTag();
            }

            performPrice += curPrd*curQty;

            if(curQty > 0) {
                children.setVisibility(View.VISIBLE);
            }
        }
        priceTotal.setText(manager.formatPrice(performPrice, true));
        // The title turns blue for a positive quantity but is never reset here; only disableSet
        // greys it again.
        if(qtyTotal > 0) {
            v.findViewById(R.id.layoutTitle).setBackgroundColor(getResources().getColor(R.color.blue_v2));
        }

        if(dish.isStockAlert()) {
            quantity.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
        } else {
            quantity.setBackgroundResource(R.drawable.button_qty_empty_bg);
        }

        return qtyTotal;
    }

    /**
     * Sums the set quantities of all rows into the screen's total counter; each updateGroupPrice
     * call also refreshes that row's price. The set count shown includes rows zeroed by the trash
     * icon, since they stay in the list.
     */
    private void updateTotal() {
        LinearLayout layoutSet = findViewById(R.id.layoutSet);
        int qtyTotal = 0;
        for(int i = 0; i < layoutSet.getChildCount(); i++) {
            qtyTotal += updateGroupPrice(layoutSet.getChildAt(i));
        }
        TextView totalQuantity = findViewById(R.id.buttonOrderQty_parent);
        totalQuantity.setText(Integer.toString(qtyTotal));
        if(dish.isStockAlert()) {
            totalQuantity.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
        } else {
            totalQuantity.setBackgroundResource(R.drawable.button_qty_empty_bg);
        }
        TextView totalSet = findViewById(R.id.textViewTotalSet);
        totalSet.setText(Integer.toString(layoutSet.getChildCount()));
        if(PrefManager.getEnableDarkMode(getActivity())==true) {
            totalSet.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Sets a row's quantity and wires its counter. Values below 1 show as 0. Every control's tag
     * is the row itself, so the listeners and updateSetDishQty find the row's add-on list through
     * it. The new quantity is passed to the add-ons and the totals are refreshed.
     */
    private void setSetQty(View v, int qty) {
        final ImageView imPlus = (ImageView) v.findViewById(R.id.buttonPlus);
        final ImageView imMinus = (ImageView) v.findViewById(R.id.buttonMinus);
        final TextView quantity = v.findViewById(R.id.buttonOrderQty);
        if (quantity != null) {
            quantity.setText(Integer.toString(qty < 1? 0: qty));
            quantity.setTag(v);
            quantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView quantity = (TextView)view;
                    View v = (View) view.getTag();
                    final ImageView comment = (ImageView) v.findViewById(R.id.buttonComment);
                    DishOption op = (DishOption) comment.getTag();
                    // After a typed quantity the minus is enabled and the title coloured for a
                    // positive value, and the fixed add-ons are rescaled through updateSetDishQty,
                    // since the counter's tag is the row.
                    op.inputQtyDialog(Integer.parseInt(quantity.getText().toString()), getActivity(), new OnCompleteListenerWithValue() {
                        @Override
                        public void notifySuccess(Object value) {
                            int qty = (int) value;
                            TextView quantity = (TextView)view;
                            quantity.setText(Integer.toString(qty));
                            View v = (View) view.getTag();
                            ImageView imMinus = (ImageView) v.findViewById(R.id.buttonMinus);
                            if (qty > 0) {
                                imMinus.setEnabled(true);
                                v.findViewById(R.id.layoutTitle).setBackgroundColor(getResources().getColor(R.color.blue_v2));
                            } else {
                                imMinus.setEnabled(false);
                            }
                            quantity.setText(Integer.toString(qty));
                            updateSetDishQty(quantity, qty, false);
                        }
                        @Override
                        public void notifyFailure(Object errorMessage) {

                        }
                    });
                }
            });
            imPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // limitQuantity is the largest quantity among the price's usages whose type is
                    // 1. The + press is refused with a toast whenever that limit is positive and
                    // the current set quantity has reached it; with no such usage the limit stays 0 and
                    // the press always applies.
                    int limitQuantity = 0;
                    List<Usage> lstStock = price.getUsages(2, true);

                    if(lstStock != null && lstStock.size() > 0) {
                        for(int i = 0; i < lstStock.size(); i++) {
                            if(lstStock.get(i).getType() == Usage.TYPE_DISH) {
                                UsageDish stock = (UsageDish)lstStock.get(i);
                                if(limitQuantity < stock.getQty()) {
                                    limitQuantity = (int)stock.getQty();
                                }
                            }
                        }
                    }

                    int currentQuantity = Integer.parseInt(quantity.getText().toString());
                    if(limitQuantity > 0 && currentQuantity >= limitQuantity) {
                        AlertUtils.showToast(getActivity(), R.string.msg_add_not_allowed_category_limit);
                        return;
                    }

                    int qty = onClickAddMinus(view, true);
                    View v = (View) view.getTag();
                    if(qty > 0) {
                        v.findViewById(R.id.layoutTitle).setBackgroundColor(getResources().getColor(R.color.blue_v2));

                    }

                    updateSetDishQty(view, qty, false);
                    updateGroupPrice(v);

                }
            });
            imMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The set quantity never drops below 0, because onClickSetAddMinus floors it.
                    int qty = onClickAddMinus(view, false);
                    View v = (View) view.getTag();
                    updateSetDishQty(view, qty, false);
                    updateGroupPrice(v);
                }
            });
            imPlus.setTag(v);
            imMinus.setTag(v);
            // For a positive quantity the colour bar turns blue; at 0 only the minus is disabled,
            // and + keeps its enabled state from the layout.
            if (qty > 0) {
                imPlus.setEnabled(true);
                imMinus.setEnabled(true);
                v.findViewById(R.id.viewColorBarTitle).setBackgroundColor(getResources().getColor(R.color.blue_v2));
            } else {
                imMinus.setEnabled(false);
            }

            updateSetDishQty(imPlus, qty, false);
            // A redeem dish keeps its set quantity fixed: both buttons are disabled after
            // everything else is set up.
            if(dish.getMemberRedeempValue() != 0) {
                imPlus.setEnabled(false);
                imMinus.setEnabled(false);
            }
        } else {
            imPlus.setEnabled(false);
            imMinus.setEnabled(false);
        }

        updateTotal();
    }

    /**
     * Builds the add-on rows for one set from the selected price's usages (getUsages(2, true)),
     * keeping only type 1 usages whose dish exists. Returns 0 when there are none. Otherwise it
     * returns the number of optional rows, counted only while hideCategory is false. With
     * hideCategory true the optional rows stay inline and the add-option button is hidden, because
     * addSet hides it on 0.
     */
    private int addSetDish(final View parent, LinearLayout layoutSetDishes, List<OrderDetail> lstPending) {
        Boolean hideCategory = !PrefManager.getCollapseSetMeal(this);
        List<Usage> lstStock = price.getUsages(2, true);

        if(lstStock == null || lstStock.size() == 0) {
            return 0;
        }

        int parentQty = 0;
        if(!hideCategory) {
            for (int i = 0; i < lstStock.size(); i++) {
                if(lstStock.get(i).getType() == Usage.TYPE_DISH) {
                    UsageDish stock = (UsageDish)lstStock.get(i);
                    if(stock.getQty() >= 1) {
                        parentQty++;
                    }
                }
            }
            // During the first cafe tutorial with instructions showing, a set with no included
            // item (none with quantity of at least 1) switches to inline rows, so the tutorial
            // never needs the picker.
            int refId = PreferencesHelper.getReferrerTutorialId(this);
            if(refId == ConstantSampleMenu.TutorialId.CAFE_1.getValue() && TutorialView.isViewInstruction && isViewInstruction) {
                if(parentQty == 0) {
                    hideCategory = true;
                }
            }
        }

        int processSet = 0;

        for (int i = 0; i < lstStock.size(); i++) {
            if(lstStock.get(i).getType() == Usage.TYPE_DISH) {
                UsageDish stock = (UsageDish)lstStock.get(i);
                Dish dish = manager.getDish(stock.getDishId());
                OrderDetail orderDetail = null;
                if (dish != null) {
                    final View dishView = LayoutInflater.from(this).inflate(R.layout.show_dish_comment_set_dish, null);
                    layoutSetDishes.addView(dishView);
                    double minus = 0;
                    boolean plus = false;

                    // A pending child matches when the dish id, the original price and the price
                    // name all equal the usage's. The match is stored on the usage, where saveSet
                    // reads it back to update that detail rather than create a new one.
                    for (OrderDetail od : lstPending) {
                        if (od.getDishId() == dish.getId()) {
                            if (od.getOriginalPriceVal(dish.isOpen()) == stock.getPrice() && od.getPriceName().compareTo(stock.getPriceName(manager, false)) == 0) {
                                orderDetail = od;
                                break;
                            }
                        }
                    }
                    stock.setTag(orderDetail);
                    dishView.setTag(stock);

                    // A usage quantity of at least 1 makes a fixed included item with that per-set
                    // quantity. Smaller values, fractions included, make an optional row.
                    if (stock.getQty() >= 1) {
                        minus = stock.getQty();
                    } else {
                        processSet += !hideCategory    ? 1: 0;
                        plus = true;
                    }

                    setDish(parent, dishView, dish, minus, plus, orderDetail, hideCategory);


                    // The comment saved on the matched child is restored into the row's comment
                    // field.
                    EditText comment = setComment(dishView, dish);
                    if (comment != null && orderDetail != null && !TextUtils.isEmpty(orderDetail.getComment(true, false))) {
                        comment.setText(orderDetail.getComment(true, false));
                    }
                }
            }

        }
        return processSet;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(curDisplay == null || curDisplay == Display.HOME) {
            if(dish != null && dish.getMemberRedeempValue() == 0) {
                getMenuInflater().inflate(R.menu.action_edit_set, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_new:
                onClickAddGroup();
                return true;
            case R.id.action_delete:
                disableAll();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void disableAll() {
        LinearLayout layout = findViewById(R.id.layoutSet);
        // Zeroes every set, from last to first, through its trash icon; the rows themselves stay
        // in the list.
        for(int i = layout.getChildCount() - 1; i >=0; i--) {
            View v = layout.getChildAt(i);
            ImageView im = v.findViewById(R.id.imageViewDelete);
            disableSet(im);
        }
    }

    /**
     * plus is any control whose tag is a set row. Fixed add-ons get their per-set quantity times
     * parentQty: 2 per set and 3 sets give 6. The tag is truncated to int before multiplying, so
     * 1.5 per set at 2 sets gives 2. Optional rows at parentQty 0 are zeroed and disabled;
     * otherwise + is enabled and - follows their own count. hide also hides the add-option button
     * and every add-on row.
     */
    private void updateSetDishQty(View plus, int parentQty, boolean hide) {
        View view = (View)plus.getTag();
        if(view != null) {
            LinearLayout layoutSetDishes = (LinearLayout) view.findViewById(R.id.layoutSetDishes);
            if(layoutSetDishes != null) {
                View btnAddSet = view.findViewById(R.id.layoutAddOption);
                if(btnAddSet.getTag() != null) {
                    if(hide) {
                        btnAddSet.setVisibility(View.GONE);
                    } else {
                        btnAddSet.setVisibility(View.VISIBLE);
                    }
                }

                for (int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                    View dishView = layoutSetDishes.getChildAt(i);
                    if(hide) {
                        dishView.setVisibility(View.GONE);
                    }
                    ImageView im = (ImageView) dishView.findViewById(R.id.buttonPlus);
                    ImageView imMin = (ImageView) dishView.findViewById(R.id.buttonMinus);
                    TextView tvNum = (TextView) dishView.findViewById(R.id.buttonOrderQty);
                    if (imMin.getTag() == null) {
                        int qty = ((int) ((double) im.getTag()) * parentQty);
                        tvNum.setText(Integer.toString(qty));
                        if (qty > 0) {
                            dishView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (parentQty == 0) {
                            tvNum.setText(Integer.toString(0));
                            im.setEnabled(false);
                            imMin.setEnabled(false);
                        } else {
                            im.setEnabled(true);
                            if(tvNum.getTag() != null) {
                                if(Integer.parseInt(tvNum.getText().toString()) > 0) {
                                    imMin.setEnabled(true);
                                    dishView.setVisibility(View.VISIBLE);
                                } else {
                                    imMin.setEnabled(false);
                                }
                            }

                        }
                    }
                }
            }
        }
        updateTotal();
    }


    /**
     * Falls back to the placeholder drawable's bitmap when no thumbnail is available.
     */
    Bitmap getDishImage(Dish dish) {
        Picture pic = dish.getPicture(0);
        Bitmap bitmap = manager.getImageThumb(pic, true);
        if (bitmap == null) {
            bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.empty_dish)).getBitmap();
        }
        return bitmap;
    }

    public void onClickCheckOut(View view) {
        // Passing null means onClickSave does not finish the screen, so this method starts
        // CheckOut and finishes itself. A validation failure in the save only shows its toast, and
        // checkout still starts.
        onClickSave(null);
        Intent intent = new Intent(this, CheckOut.class);
        startActivity(intent);
        finish();
    }

    public void onClickExit(View view) {
        // Passing the view makes onClickSave finish the screen after a successful save.
        onClickSave(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("ShowDish");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onPause() {
        // The observer is registered only while the screen is in the foreground: it is removed
        // here and added back in onResume.
        if(manager != null && !manager.isDestory()) {
            manager.unRegisterCallBack(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing or destroyed manager ends the screen with a restart message. Otherwise the
        // customer display is refreshed if it resumes, updates are observed, and the action bar is
        // hidden during a tutorial.
        if(manager != null && !manager.isDestory()) {
            DishManager.eventActivity(getLocalClassName());
            if(manager.resumeCustomerDisplay(this)) {
                manager.sendCustomerDisplay(manager.getCurOrder(), null);
            }
            manager.registerCallBack(this);
            if(TutorialView.isViewInstruction && isViewInstruction) {
                this.getActionBar().hide();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    public void onClickCancel(View view) {
        // Leaves without saving; pending details in the order are left as they were.
        finish();
    }

    public void onClickAddOption(View view) {
        // The tag is a SetUI only when the set has optional rows. The rows picked are those whose
        // - tag is not null, which are the optional rows in setDish; fixed items carry a null tag
        // and are skipped.
        if(view.getTag() != null && view.getTag() instanceof SetUI) {
            activeSet = (SetUI) view.getTag();
            LinearLayout layoutSetDishes = activeSet.layoutSetDishes;
            List<View> lSetDishView = new ArrayList<>();
            for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                View v = layoutSetDishes.getChildAt(i);
                ImageView im = (ImageView) v.findViewById(R.id.buttonMinus);
                TextView tvNum = (TextView) v.findViewById(R.id.buttonOrderQty);
                if(im.getTag() != null) {
                    lSetDishView.add(v);
                }
            }

            createSelectSetOptionalItems(lSetDishView);
        }
    }

    /**
     * Handles a category header click in the picker. clickCategory returns true when it collapsed
     * the category. When it expanded one and auto-collapse is enabled, the previously expanded
     * header is collapsed and the view scrolled; the clicked header then becomes the remembered
     * one.
     */
    public void onClickSetMealCategory(View v) {
        if(v != null && v.findViewById(R.id.imageCollpase) != null) {

            if (!clickCategory((ImageView)v.findViewById(R.id.imageCollpase), (ImageView) v.findViewById(R.id.imageExpand))) {
                if (autoCollapse == null) {
                    autoCollapse = new Boolean(PrefManager.getAutoCollapseSetMeal());
                }
                if (autoCollapse) {
                    if (lastExpandCategory != null) {
                        clickCategory((ImageView) lastExpandCategory.findViewById(R.id.imageCollpase), (ImageView) lastExpandCategory.findViewById(R.id.imageExpand));
                        scrollToEnd(v);
                    }
                }

                lastExpandCategory = v;
            } else {
                lastExpandCategory = null;
            }
        }
    }

    /**
     * Toggles one picker category; rows are showing exactly while imageExpand is visible.
     * Expanding resets the group count from the active set's quantity and copies each host row's
     * quantity into its picker row. It tags the counter and buttons with the SetMealView and adds
     * positive quantities to the category count when the category has a maximum. Returns true when
     * the call collapsed the category.
     */
    private boolean clickCategory(ImageView imageCollpase, ImageView imageExpand) {
        boolean collapse;
        if(imageCollpase.getVisibility() == View.GONE) {
            collapse = true;
            imageCollpase.setVisibility(View.VISIBLE);
            imageExpand.setVisibility(View.GONE);
        } else {
            collapse = false;
            imageCollpase.setVisibility(View.GONE);
            imageExpand.setVisibility(View.VISIBLE);
        }
        SetMeal category = (SetMeal) imageCollpase.getTag();
        List<View> lSetDish = category.getlSetDish();
        SetMeal c = null;
        for(View v: lSetDish) {
            if(collapse) {
                v.setVisibility(View.GONE);
            } else {
                v.setVisibility(View.VISIBLE);
                SetMealView dish = (SetMealView)v.getTag();
                View parentView = dish.parentView;
                // The SetMealView keeps the picker row so the button listeners can change that row
                // and then copy the result back to the host row through parentView.
                dish.tag = v;
                if(c == null && dish.cat != null) {
                    c = dish.cat;
                    c.setNoGroup(activeSet.getQuantity());
                    if(c.getMaxQty() > 0) {
                        c.setCurQty(0);
                    }
                    c.updateCategoryView();
                }
                TextView qty = (TextView) parentView.findViewById(R.id.buttonOrderQty);
                ImageView imPlus = (ImageView) v.findViewById(R.id.buttonPlus);
                ImageView imMinus = (ImageView) v.findViewById(R.id.buttonMinus);
                TextView quantity = (TextView) v.findViewById(R.id.buttonOrderQty);
                quantity.setText(qty.getText().toString());
                quantity.setTag(dish);
                imMinus.setTag(dish);
                imPlus.setTag(dish);
                if (dish != null && quantity != null && c.getMaxQty() > 0) {
                    try {
                        Integer curQty = Integer.parseInt(quantity.getText().toString());
                        if (curQty > 0) {
                            c.setCurQty(c.getCurQty() + curQty);
                        }
                    } catch (Exception e) {
                        // quantity text is not a number; leave the category count as is
                    }
                }

                quantity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        SetMealView dish = null;
                        TextView quantity = (TextView)view;
                        if (tag != null && tag instanceof SetMealView) {
                            dish = (SetMealView) tag;
                        }
                        if (dish != null) {
                            final ImageView comment = (ImageView) dish.parentView.findViewById(R.id.buttonComment);
                            DishOption op = (DishOption) comment.getTag();
                            // The typed quantity is written to the picker row and copied to the
                            // host row under the set; totals are recomputed when the screen
                            // returns to HOME.
                            op.inputQtyDialog(Integer.parseInt(quantity.getText().toString()), getActivity(), new OnCompleteListenerWithValue() {
                                @Override
                                public void notifySuccess(Object value) {
                                    TextView quantity = (TextView)view;
                                    SetMealView dish = (SetMealView) quantity.getTag();
                                    View parentView = dish.parentView;
                                    View tag = (View) dish.tag;
                                    int qty = (int) value;
                                    quantity.setText(Integer.toString(qty));
                                    ImageView imMinus = tag.findViewById(R.id.buttonMinus);
                                    if (qty > 0) {
                                        imMinus.setEnabled(true);
                                    } else {
                                        imMinus.setEnabled(false);
                                    }
                                    quantity.setText(Integer.toString(qty));
                                    updateSetMealParentQty(parentView, qty);
                                }
                                @Override
                                public void notifyFailure(Object errorMessage) {

                                }
                            });
                        }
                    }
                });

                imPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SetMealView smv = (SetMealView) view.getTag();
                        // With a category maximum, + is refused once the category count reaches
                        // it: max 2 with 2 already chosen shows the limit toast. Otherwise the
                        // count goes up by one before the picker row is incremented and copied to
                        // its host row.
                        if(smv.cat != null) {
                            if(smv.cat.getMaxQty() > 0) {
                                if(smv.cat.getCurQty() >= smv.cat.getMaxQty()) {
                                    showToast(getResources().getString(R.string.msg_add_not_allowed_category_limit));
                                    return;
                                }
                                smv.cat.setCurQty(smv.cat.getCurQty()+1);
                            } else {
                                smv.cat.setCurQty(smv.cat.getCurQty()+1);
                            }
                        }

                        View parentView = smv.parentView;
                        View dish = (View) smv.tag;
                        int qty = onClickSetAddMinus(dish, true);
                        updateSetMealParentQty(parentView, qty);

                    }
                });
                imMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SetMealView d = (SetMealView) view.getTag();
                        View parentView = d.parentView;
                        View dish = (View) d.tag;

                        // The picker row drops by one (floored at 0) and is copied to the host
                        // row, and the category's running count is then lowered by one.
                        int qty = onClickSetAddMinus(dish, false);

                        updateSetMealParentQty(parentView, qty);
                        if(d.cat != null) {
                            d.cat.setCurQty(d.cat.getCurQty()-1);
                        }
                    }
                });

                if (Integer.valueOf(Integer.parseInt(quantity.getText().toString())) > 0) {
                    imPlus.setEnabled(true);
                    imMinus.setEnabled(true);
                } else {
                    imMinus.setEnabled(false);
                }

            }
        }
        return collapse;
    }

    /**
     * Adds or removes one unit on a row's counter, never going below 0, and enables the minus
     * exactly when the result is positive. The counter's tag is set to the row and the new count
     * returned.
     */
    private int onClickSetAddMinus(View v, boolean plus) {
        ImageView imMinus = (ImageView) v.findViewById(R.id.buttonMinus);
        TextView quantity = (TextView) v.findViewById(R.id.buttonOrderQty);
        Integer qty = Integer.parseInt(quantity.getText().toString());
        if(plus) {
            qty++;
        } else {
            qty--;
            if(qty < 0) {
                qty = 0;
            }
        }
        if(qty == 0) {
            imMinus.setEnabled(false);
        } else {
            imMinus.setEnabled(true);
        }
        quantity.setText(Integer.toString(qty));
        quantity.setTag(v);
        return qty;
    }

    /**
     * Copies a picker quantity into the matching add-on row under the set and toggles that row's
     * minus. It does not recompute totals; setDisplay refreshes the active set on return to HOME.
     */
    void updateSetMealParentQty(View parentView, int q) {
        TextView hostQuantityView = parentView.findViewById(R.id.buttonOrderQty);
        ImageView imMinus = (ImageView) parentView.findViewById(R.id.buttonMinus);
        if (q > 0) {
            imMinus.setEnabled(true);
        } else {
            imMinus.setEnabled(false);
        }
        hostQuantityView.setText(Integer.toString(q));
    }

    /**
     * Links a picker row's comment field to the host add-on row's field. The CommentHolder on the
     * comment button is reused when the picker views are reused, and reset so that loading the
     * host's text does not write back. ready() then turns mirroring on, so edits in the picker are
     * copied to the host field. The same holder is the tag of the image, name, field and button,
     * so any of them opens the options for it.
     */
    private EditText setSetMealComment(View parentView, final View v, final Dish dish) {
        final ImageView im = (ImageView) v.findViewById(R.id.imageViewDish);
        TextView tvName = (TextView) v.findViewById(R.id.textViewNameOfDish);
        final CommentHolder comment;
        final ImageView buttonComment = (ImageView) v.findViewById(R.id.buttonComment);
        if(buttonComment.getTag() != null) {
            comment = (CommentHolder) buttonComment.getTag();
            comment.reset();
            comment.buttonComment = buttonComment;
        } else {
            comment = new CommentHolder();
            buttonComment.setTag(comment);
            comment.buttonComment = buttonComment;
            comment.editTextComment = (EditText) v.findViewById(R.id.editTextComment);
            comment.editTextComment.addTextChangedListener(comment);
        }
        comment.option = dish.getOptions();
        comment.buttonComment = (ImageView)v.findViewById(R.id.buttonComment);
        comment.option.setTag(comment.editTextComment);

        comment.parentEditTextComment = (EditText) parentView.findViewById(R.id.editTextComment);
        String parentComment = comment.parentEditTextComment.getText().toString();
        comment.editTextComment.setText(parentComment);
        if(parentComment.length() > 0) {
           buttonComment.setImageResource(R.drawable.button_clip_press);
        } else {
            buttonComment.setImageResource(R.drawable.button_clip);
        }
        comment.ready();
        if(im != null) {
            im.setTag(comment);
            im.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentHolder events = (CommentHolder)view.getTag();
                    showOptions(events.option, events.editTextComment);
                }
            });
        }
        if(tvName != null) {
            tvName.setTag(comment);
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentHolder events = (CommentHolder)view.getTag();
                    showOptions(events.option, events.editTextComment);
                }
            });
        }
        if(comment.editTextComment != null) {
            comment.editTextComment.setTag(comment);
            comment.editTextComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentHolder events = (CommentHolder)view.getTag();
                    showOptions(events.option, events.editTextComment);
                }
            });
        }
        if(comment.buttonComment != null) {
            comment.buttonComment.setTag(comment);
            comment.buttonComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommentHolder commentEvents = (CommentHolder)view.getTag();
                    showOptions(commentEvents.option, commentEvents.editTextComment);
                }
            });
        }
        return comment.editTextComment;
    }

    /**
     * One picker category: its header TextView and the picker row views built for it on the
     * current opening. The min/max, group count and running count come from CategoryGroupView.
     */
    public class SetMeal extends CategoryGroupView<SetMealView> {
        public SetMeal(long categoryId) {
            super(BrowseDishComment.this, categoryId);
        }

        TextView catView;

        public List<View> getlSetDish() {
            return lSetDish;
        }

        public void setlSetDish(List<View> lSetDish) {
            this.lSetDish = lSetDish;
        }

        List<View> lSetDish = null;

        public void setCatgoryView(TextView text) {
            this.catView = text;
            updateCategoryView();
        }

        public void updateCategoryView() {
            if(catView != null) {
                catView.setText(getCategoryName(true));
            }
        }

        @Override
        public Dish getDish(SetMealView setMealView) {
            if(setMealView != null) {
                return setMealView.getDish();
            }
            return null;
        }
    }

    /**
     * Connects a picker entry to its host add-on row (parentView), its dish and usage, the picker
     * row view (tag, set on expand) and the category it belongs to (cat).
     */
    public class SetMealView {
        View parentView;
        Dish dish;
        UsageDish usage;
        Object tag;
        SetMeal cat;

        public SetMealView(View parent, Dish d, UsageDish usage) {
            parentView = parent;
            dish = d;
            this.usage = usage;
        }

        public Dish getDish() {
            return dish;
        }

        /**
         * Each category gets its own copy, so a dish listed in several categories updates the
         * right category's count.
         */
        SetMealView duplicate(SetMeal cat) {
            SetMealView dish = new SetMealView(this.parentView, this.dish, this.usage);
            dish.parentView = this.parentView;
            dish.tag = this.tag;
            dish.dish = this.dish;
            dish.cat = cat;
            return dish;
        }
    }


    /**
     * Copies picker comment edits back to the host row, but only after ready() and only while a
     * host field is set.
     */
    public class CommentHolder implements TextWatcher{
        public ImageView buttonComment = null;
        public EditText editTextComment = null;

        public EditText parentEditTextComment = null;
        public DishOption option = null;
        boolean initialise = false;

        void reset() {
            initialise = false;
        }

        void ready() {
            initialise = true;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(parentEditTextComment != null && initialise) {
                if (editable.length() > 0) {
                    buttonComment.setImageResource(R.drawable.button_clip_press);
                } else {
                    buttonComment.setImageResource(R.drawable.button_clip);
                }
                parentEditTextComment.setText(editable.toString());
            }
        }
    }

    /**
     * Builds the add-on picker from the set's optional rows. Categories come from each usage; when
     * a usage lists none, the dish's own categories are used, without min or max. Only categories
     * in manager.categoryName are kept, in that list's order. The header and dish views are reused
     * in order when the layout already has children, which matches because every set lists the
     * same optional rows of the selected price.
     */
    public void createSelectSetOptionalItems(List<View> lSetDishView) {
        Map<Long, SetMeal> mCategory = new HashMap<>();
        for(View v: lSetDishView) {
            UsageDish usage = (UsageDish)v.getTag();
            Dish dish = manager.getDish(usage.getDishId());
            if(dish != null) {
                SetMealView setDishView = new SetMealView(v, dish, usage);
                List<CategorySetInfo> lCategories = usage.listCategory();
                if (lCategories != null && !lCategories.isEmpty()) {
                    for (CategorySetInfo info : lCategories) {
                        long catId = info.getId();
                        SetMeal category = mCategory.get(catId);
                        if (category == null) {
                            category = new SetMeal(catId);
                            category.setMinMaxQtyPerGroup(info.getMin(), info.getMax());
                            category.setCategoryName(info.getName());
                            category.addDish(setDishView);

                            mCategory.put(catId, category);
                        } else {
                            category.addDish(setDishView);
                        }
                    }

                } else {
                    List<Category> lCtate = dish.getListCategories();
                    for(Category ca: lCtate) {
                        long catId = ca.getId();
                        SetMeal category = mCategory.get(catId);
                        if(category == null) {
                            category = new SetMeal(catId);
                            category.addDish(setDishView);
                            mCategory.put(catId, category);
                        } else {
                            category.addDish(setDishView);
                        }
                    }

                }
            }
        }

        List<Name> allCategories = manager.categoryName.get();
        List<SetMeal> lSet = new ArrayList<>();
        for(Name item: allCategories) {
            if(mCategory.containsKey(item.getId())) {
                SetMeal category = mCategory.get(item.getId());
                category.setCategoryName(item.getName());
                category.sortDish();
                lSet.add(category);
            }
        }

        LinearLayout layoutOptional = (LinearLayout) findViewById(R.id.layoutOptional);
        // index of the next reusable child view; -1 when views must be inflated
        int categoryProcess = -1;
        if(layoutOptional.getChildCount() > 0) {
            categoryProcess = 0;
        }
        boolean open = true;

        for(SetMeal set: lSet) {
            View category = null;
            List<View> lSetDish = new ArrayList<>();
            if(categoryProcess >= 0) {
                category = layoutOptional.getChildAt(categoryProcess++);
            } else {
                category = LayoutInflater.from(this).inflate(R.layout.show_dish_comment_set_category, null);
                layoutOptional.addView(category);
                lSetDish = new ArrayList<View>();
            }
            ImageView imageCollpase = category.findViewById(R.id.imageCollpase);
            ImageView imageExpand = category.findViewById(R.id.imageExpand);

            TextView textViewCategory = category.findViewById(R.id.textViewCategory);

            set.setlSetDish(lSetDish);
            imageCollpase.setTag(set);
            imageExpand.setTag(set);
            // The group count is the active set's quantity, and the running count and limits are
            // worked out against it.
            set.setNoGroup(activeSet.getQuantity());
            set.setCatgoryView(textViewCategory);


            // Only the first category is marked expanded and remembered. The icon states are set
            // the opposite way here because the clickCategory call at the end of the loop flips
            // them: the first category ends up showing its rows and the rest collapsed.
            if(open) {
                open = false;
                imageCollpase.setVisibility(View.VISIBLE);
                imageExpand.setVisibility(View.GONE);
                lastExpandCategory = category.findViewById(R.id.layoutCategory);
            } else {
                imageCollpase.setVisibility(View.GONE);
                imageExpand.setVisibility(View.VISIBLE);
            }

            List<SetMealView> dishes = set.listDish();
            for(SetMealView dish: dishes) {
                SetMealView setDishView = dish.duplicate(set);
                View parentView = setDishView.parentView;
                Dish dishEntity = setDishView.dish;

                ImageView im = (ImageView) parentView.findViewById(R.id.imageViewDish);
                TextView tvName = (TextView) parentView.findViewById(R.id.textViewNameOfDish);
                ImageView imMust = (ImageView) parentView.findViewById(R.id.imageViewChef);
                ImageView imVIP = (ImageView) parentView.findViewById(R.id.imageViewVIP);
                TextView tvPriceValue= (TextView) parentView.findViewById(R.id.textShowPiceValue);
                TextView priceName = (TextView) parentView.findViewById(R.id.textViewPriceName);

                View v = null;
                if(categoryProcess >= 0) {
                    v = layoutOptional.getChildAt(categoryProcess++);
                    lSetDish.add(v);
                } else {
                    v = LayoutInflater.from(this).inflate(R.layout.show_dish_comment_set_dish, null);
                    layoutOptional.addView(v);
                    lSetDish.add(v);
                }
                v.setTag(setDishView);
                ImageView imSet = (ImageView) v.findViewById(R.id.imageViewDish);
                TextView tvSetName = (TextView) v.findViewById(R.id.textViewNameOfDish);
                ImageView imSetMust = (ImageView) v.findViewById(R.id.imageViewChef);
                ImageView imSetVIP = (ImageView) v.findViewById(R.id.imageViewVIP);
                TextView imPlus = (TextView) v.findViewById(R.id.buttonOrderQty);
                TextView tvSetPriceValue = (TextView) v.findViewById(R.id.textShowPiceValue);
                TextView setPriceName = (TextView) v.findViewById(R.id.textViewPriceName);

                // The picker row copies the bitmap that setDish cached in the host image's tag,
                // plus its name, badges, price text and price name, instead of loading the dish
                // again.
                if(im.getTag() != null && (im.getTag() instanceof Bitmap)) {
                    imSet.setImageBitmap((Bitmap)im.getTag());
                } else {
                    imSet.setImageResource(R.drawable.empty_dish);
                }

                tvSetName.setText(tvName.getText());
                imSetMust.setVisibility(imMust.getVisibility());
                if(imSetVIP != null && imVIP != null) {
                    imSetVIP.setVisibility(imVIP.getVisibility());
                }
                tvSetPriceValue.setText(tvPriceValue.getText());
                if(priceName != null && setPriceName != null) {
                    setPriceName.setText(priceName.getText());
                }
                if(dishEntity.isStockAlert()) {
                    imPlus.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
                } else {
                    imPlus.setBackgroundResource(R.drawable.button_qty_empty_bg);
                }

                setSetMealComment(parentView, v, dishEntity);
            }
            clickCategory(imageCollpase, imageExpand);
        }
        setDisplay(Display.CATEGORY);
    }

    /**
     * Checks every picker category whose header carries a SetMeal tag. Each one whose running
     * count is below its minimum adds a message line and is expanded if it was collapsed. An empty
     * result lets onClickBack return to HOME; otherwise the screen stays in the picker and the
     * messages are shown as a toast.
     */
    String checkOptionalSetMeal() {
        StringBuilder msg = new StringBuilder();
        LinearLayout layoutOptional = (LinearLayout) findViewById(R.id.layoutOptional);
        if(layoutOptional != null) {
            for(int i = 0; i < layoutOptional.getChildCount(); i++) {
                View c = layoutOptional.getChildAt(i);
                if(c != null) {
                    ImageView imageExpand = c.findViewById(R.id.imageExpand);
                    if(imageExpand != null && imageExpand.getTag() != null &&
                        imageExpand.getTag() instanceof SetMeal) {
                        SetMeal category = (SetMeal)imageExpand.getTag();
                        if(category.getCurQty() < category.getMinQty()) {
                            if(msg.length() > 0) {
                                msg.append("\n");
                            }
                            msg.append(getString(R.string.msg_required_min_not_met, category.getCategoryName(false), category.getMinQty()));
                            if(imageExpand.getVisibility() != View.VISIBLE) {
                                ImageView imageCollapse = c.findViewById(R.id.imageCollpase);
                                clickCategory(imageCollapse, imageExpand);
                            }
                        }
                    }
                }
            }
        }
        return msg.toString();
    }

    /**
     * Walks the add-on rows of every set's layoutSetDishes. For each row it rebuilds categories from its
     * usage, taking the dish from the chef icon tag that setDish set, and adds the row's quantity
     * to a running total. At the last row, a total below that row's first category minimum times
     * the set quantity adds a message. Example: minimum 2 with rows at 1 and 0 in a set of 1 gives
     * 1 < 2. An empty string means valid.
     */
    String checkRequiredSetMeal() {
        StringBuilder msg = new StringBuilder();
        LinearLayout layoutSet = (LinearLayout) findViewById(R.id.layoutSet);
        for(int s = 0; layoutSet != null && s < layoutSet.getChildCount(); s++) {
        View setView = layoutSet.getChildAt(s);
        int setQty = Integer.parseInt(((TextView) setView.findViewById(R.id.buttonOrderQty)).getText().toString());
        LinearLayout layoutSetDishes = (LinearLayout) setView.findViewById(R.id.layoutSetDishes);
        if(layoutSetDishes != null) {
            int total = 0;
            for(int i = 0; i < layoutSetDishes.getChildCount(); i++) {
                View c = layoutSetDishes.getChildAt(i);

                if(c != null) {
                    ImageView imageChef = (ImageView) c.findViewById(R.id.imageViewChef);
                    Dish dish = (Dish)imageChef.getTag();
                    UsageDish usage = (UsageDish)c.getTag();
                    SetMealView setMealView = new SetMealView(c, dish, usage);
                    List<SetMeal> lSet = new ArrayList<>();
                    Map<Long, SetMeal> mCategory = new HashMap<>();
                    List<CategorySetInfo> lCategories = usage.listCategory();
                    if(lCategories != null && !lCategories.isEmpty()) {

                        for (CategorySetInfo info : lCategories) {
                            long catId = info.getId();
                            SetMeal category = mCategory.get(catId);
                            if (category == null) {
                                category = new SetMeal(catId);
                                category.setMinMaxQtyPerGroup(info.getMin(), info.getMax());
                                category.setCategoryName(info.getName());
                                category.addDish(setMealView);
                                mCategory.put(catId, category);
                            } else {
                                category.addDish(setMealView);
                            }
                        }
                    }

                    List<Name> allCategories = manager.categoryName.get();
                    for(Name item: allCategories) {
                        if(mCategory.containsKey(item.getId())) {
                            SetMeal category = mCategory.get(item.getId());
                            category.setCategoryName(item.getName());
                            category.sortDish();
                            lSet.add(category);
                        }
                    }

                    TextView qtyTag = (TextView) c.findViewById(R.id.buttonOrderQty);
                    total += Integer.parseInt(qtyTag.getText().toString());
                    if(lSet.size() > 0 && i == layoutSetDishes.getChildCount() - 1) {
                        SetMeal category = lSet.get(0);
                        if(total < category.getMinQty()*setQty) {
                            if(msg.length() > 0) {
                                msg.append("\n");
                            }
                            msg.append(getString(R.string.msg_required_min_not_met, category.getCategoryName(false), category.getMinQty()));
                        }
                    }
                }
            }
        }
        }
        return msg.toString();
    }

    public void onClickRemoveAll(View v) {
        Order curOrder = manager.getCurOrder();
        // Removes every pending detail for this dish and price, whatever its category master,
        // deleting each detail's children before the detail itself.
        List<OrderDetail> lPending = curOrder.findPendingOrderDetail(dish.getId(), manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), null);
        if(lPending != null && lPending.size() > 0) {
            for(OrderDetail child: lPending) {
                List<OrderDetail> lChild = manager.getCurOrder().findPendingOrderDetailChild(child);
                if(lChild != null) {
                    for(OrderDetail item: lChild) {
                        curOrder.removeOrder(item);
                    }
                }
                curOrder.removeOrder(child);
            }
        }
    }

    /**
     * Validates, clears the matching pending details, then recreates one detail per set row and
     * its add-on children. ct starts at the current time and is decremented for each lookup. It is
     * then replaced by the last value saveSet used, so each later lookup gets a smaller value. The
     * screen finishes only when a view is passed.
     */
    public void onClickSave(View v) {
        String msg = checkRequiredSetMeal();

        if(TextUtils.isEmpty(msg)) {
            removePending();
            LinearLayout layoutSet = (LinearLayout) findViewById(R.id.layoutSet);

            Order curOrder = manager.getCurOrder();
            long ct = System.currentTimeMillis();
            OrderDetail od;
            for (int i = 0; i < layoutSet.getChildCount(); i++) {
                View setView = layoutSet.getChildAt(i);
                TextView quantityOrder = (TextView) setView.findViewById(R.id.buttonOrderQty);
                int quantity = 0;
                if (quantityOrder != null) {
                    quantity = Integer.parseInt(quantityOrder.getText().toString());
                }
                if (quantity >= 0) {
                    od = curOrder.findOrderDetail(dish, manager.pricesName.getPrintableName(price.getNameId()), price.getValue(), --ct, price.getUsages(1, false), categoryMasterName, null);
                } else {
                    od = null;
                }
                if (od != null) {
                    StringBuilder comment = new StringBuilder();
                    EditText member = (EditText) setView.findViewById(R.id.editTextMember);
                    EditText seatNo = (EditText) setView.findViewById(R.id.editTextSeat);
                    EditText editTextComment = (EditText) setView.findViewById(R.id.editTextComment);
                    TextView tvSet = (TextView) setView.findViewById(R.id.textViewSet);

                    TextView priceValue = (TextView) setView.findViewById(R.id.textViewPiceValue);
                    // Only the member field's tag is saved, the value set from curMemberInfo or
                    // the existing detail, not any text typed into the field.
                    if(member != null && member.getTag() != null && (member.getTag() instanceof  String)) {
                        od.setItemMember((String)member.getTag());
                    }



                    String seat = (seatNo != null)?seatNo.getText().toString():null;
                    if (editTextComment != null) {
                        if(!TextUtils.isEmpty(editTextComment.getText().toString())) {
                            comment.append(editTextComment.getText().toString());
                        }
                    }
                    if (tvSet != null && (tvSet.getTag() instanceof String)) {
                        od.setDishName((String)tvSet.getTag());
                    }
                    // Sort key from dish order, order dish count and set index. Example: dish
                    // order 2, totalDishCount 4 and the second set (i = 1) give 3×10^11 + 5×10^9 +
                    // 2×10^7 = 305,020,000,000.
                    long sort = ((dish.getOrder() + 1) * 100000000000L) + ((totalDishCount+1) * 1000000000L) + ((i+1) * 10000000L);
                    od.setDishSort(sort);
                    od.setComment(comment.toString());
                    od.setQuantity(quantity);
                    od.setSeat(seat);
                    od.setModifiedTime(System.currentTimeMillis());

                    Double overrideValue = price.getValue();
                    // A price tag that differs from the base price counts as an override: the base
                    // goes into the original price, and the message shows it unless the base is 0
                    // or the dish is open. Example: base 5.00 changed to 4.00 saves 4.00 with a
                    // message naming 5.00. When they are equal the message is cleared.
                    Double orderVal = (priceValue != null && (priceValue.getTag() instanceof Double))?(Double)priceValue.getTag(): overrideValue;
                    if(orderVal.compareTo(overrideValue) != 0) {
                        od.setOriginalPriceVal(overrideValue);
                        if(overrideValue != 0 && !dish.isOpen()) {
                            try {
                                od.setMessage("original  @ " + manager.formatPrice(overrideValue, false));
                            } catch (Exception e) {
                                od.setMessage("");
                            }
                        } else {
                            od.setMessage("");
                        }
                        od.setPriceValue(orderVal);
                    } else {
                        od.setPriceValue(orderVal);
                        od.setMessage("");
                    }
                    manager.getUI().setCategoryMaster(od, categoryMaster);
                    od.setDirty(true);
                    // The set detail is added to the order before saveSet, since each child is
                    // attached to it as its set meal.
                    curOrder.addDetail(od, false, false);
                    curOrder.setDirty(true);
                    ct = saveSet(setView, od, i+1);
                }
            }
            if (v != null) {
                finish();
            }
        } else {
            showToast(msg);
        }
    }

    /**
     * Writes one set's add-on rows as children of setOrder. A positive quantity with no matched
     * pending child picks inventory usages from the dish's first price, or by price name id (when
     * positive) or by matching the original price. A matched child keeps its own usages. A zero
     * quantity reuses only an existing match, so new zero rows are skipped and earlier ones are
     * rewritten with 0. Returns the last sort value used.
     */
    private long saveSet(View setView, OrderDetail setOrder, int catNum) {
        LinearLayout layoutSetDishes = (LinearLayout) setView.findViewById(R.id.layoutSetDishes);
        OrderDetail dbSetDish; // pending order detail matched to this set dish
        Order curOrder = manager.getCurOrder();
        OrderDetail od;
        long sort = setOrder.getInitialCreateTime();
        for (int i = 0; i < layoutSetDishes.getChildCount(); i++) {
            View setDishView = layoutSetDishes.getChildAt(i);

            TextView quantityOrder = (TextView) setDishView.findViewById(R.id.buttonOrderQty);
            int quantity = 0;
            if (quantityOrder != null) {
                quantity = Integer.parseInt(quantityOrder.getText().toString());
            }

            UsageDish dishStock = (UsageDish) setDishView.getTag();
            dbSetDish = (OrderDetail)(dishStock.getTag() != null? dishStock.getTag(): null);
            Dish dish = manager.getDish(dishStock.getDishId());

            if (quantity > 0) {
                List<Usage> lPrices = null;
                if (dbSetDish == null && quantity > 0) {
                    if (dish.getPriceProperty() == 1 || dish.getListPrices().size() == 1) {
                        lPrices = dish.getListPrices().get(0).getUsages(1, false);
                    } else {
                        List<Price> lp = dish.getListPrices();
                        for(Price p: lp) {
                            if(dishStock.getPriceNameId() <= 0) {
                                if(p.getValue().compareTo(dishStock.getOriginalPrice()) == 0) {
                                    lPrices = p.getUsages(1, false);
                                    break;
                                }
                            } else {
                                if(p.getNameId() == dishStock.getPriceNameId()) {
                                    lPrices = p.getUsages(1, false);
                                    break;
                                }
                            }
                        }

                    }
                    // Logs an inventory warning when the usage has entries but no price matched.
                    if (dishStock.getUsage() != null && !dishStock.getUsage().isEmpty() && lPrices == null) {
                        DishManager.eventWarning("Inventory", "The inventory listStock is not found for set meal(" + setOrder.getDishName() + ") - item " + dish.getName());
                    }
                } else {
                    lPrices = dbSetDish.getUsages(false);
                }
                od = curOrder.findOrderDetail(dish, dishStock.getPriceName(manager, false), dishStock.getPrice(), --sort, lPrices, categoryMasterName, null);
            } else {
                od = dbSetDish;
            }
            if (od != null) {
                StringBuilder comment = new StringBuilder();
                EditText editTextComment = (EditText) setDishView.findViewById(R.id.editTextComment);
                if (editTextComment != null) {
                    if(!TextUtils.isEmpty(editTextComment.getText().toString())) {
                        comment.append(editTextComment.getText().toString());
                    }
                }
                od.setAsSetmeal(dish, setOrder, -1, null);
                od.setComment(comment.toString());
                od.setQuantity(quantity);
                od.setModifiedTime(System.currentTimeMillis());
                manager.getUI().setCategoryMaster(od, categoryMaster);
                od.setDirty(true);
                curOrder.addDetail(od, false, false);
                curOrder.setDirty(true);
            }
        }
        return sort;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In the picker, Back runs the picker's minimum check and stays on this screen. On HOME
        // the rows are saved, except during the first cafe tutorial with instructions showing, and
        // the default back handling then closes the screen.
        if(curDisplay != Display.HOME) {
            onClickBack(null);
            return;
        }
        int refId = PreferencesHelper.getReferrerTutorialId(this);
        if(!(refId == ConstantSampleMenu.TutorialId.CAFE_1.getValue() && TutorialView.isViewInstruction && isViewInstruction)) {
            onClickSave(null);
        }
        super.onBackPressed();
    }

    /**
     * Returns to HOME only when every picker category meets its minimum; otherwise the messages
     * are shown and the picker stays open.
     */
    public void onClickBack(View view) {
        String msg = checkOptionalSetMeal();
        if(TextUtils.isEmpty(msg)) {
            setDisplay(Display.HOME);
        } else {
            showToast(msg);
        }
    }

    class AsyncTaskUpdate extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return 0;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            manager.isDestory();
            super.onPostExecute(result);
        }
    }

    /**
     * Observer callback, received while the screen is registered between onResume and onPause.
     */
    @Override
    public void orderUpdate(DishManagerObserver.Update update, Object value) {
        TaskHelper.execute(this, new BrowseDishComment.AsyncTaskUpdate(), new Integer[]{0});
    }

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void notifySuccess() {
        restoreScrollOptionPosition();
    }

    @Override
    public void notifyFailure() {
        restoreScrollOptionPosition();
    }

    private void restoreScrollOptionPosition() {
        // Delayed 300 ms so the layout has settled after the dialog before scrolling.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollOptionPositionX, scrollOptionPositionY);
            }
        }, 300);
    }

    private void saveScrollOptionPosition() {
        scrollOptionPositionY = scrollView.getScrollY();
        scrollOptionPositionX = scrollView.getScrollX();
    }

    /**
     * The scroll offset is saved before the dialog opens so notifySuccess/notifyFailure can return
     * to it.
     */
    private void showOptions(DishOption op, EditText editTextComment) {
        saveScrollOptionPosition();
        op.createDialog(BrowseDishComment.this, editTextComment, this);
    }

    private void saveScrollPosition() {
        scrollPositionY = scrollView.getScrollY();
        scrollPositionX = scrollView.getScrollX();
    }

    private void restoreScrollPosition() {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(scrollPositionX, scrollPositionY);
            }
        }, 300);
    }

    public AlertDialog mDialogDishOptions;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On RESULT_OK the options dialog is dismissed and the first comment field found gets the
        // tutorial option text, with any text in its tag kept in front, joined by ", ". The tag is
        // updated to match and the tutorial overlay is scheduled. On RESULT_CANCELED the screen
        // closes if the dialog is still showing.
        if (requestCode == TutorialActivity.REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK){
                if(mDialogDishOptions!=null && mDialogDishOptions.isShowing()) {
                    mDialogDishOptions.dismiss();
                }
                EditText et= findViewById(R.id.editTextComment);
                String comment = getString(R.string.tutorial_cafe_1_dish_options_item_0);

                String tag = null;
                if(et.getTag() != null) {
                    tag = (String)et.getTag();
                }

                if(!TextUtils.isEmpty(tag)) {
                    comment = tag + ", " + comment;
                }
                et.setText(comment);
                et.setTag(comment);
                addTutorial();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if(mDialogDishOptions.isShowing()) {
                    finish();
                }
            }
        }
    }

    @Override
    public void viewFail() {
        addTutorial();
    }

    @Override
    public void next() {
        // After the add-on step the overlay points at the Save button, the first add-on row gains
        // one unit and the step advances. On any other step the browse screen's step is set to 2
        // and the rows are saved with the save button as the view, so the screen finishes.
        if(step == STEP_ADD_ON) {
            TutorialView.getInstance().addView(this);
            TutorialView.getInstance().setListener(this);
            Rect r = new Rect();
            Button bt = findViewById(R.id.buttonSave);
            bt.getGlobalVisibleRect(r);
            TutorialView.getInstance().setLocation(r, R.layout.tutorial_button_ok, R.string.tutorial_cafe_1_order_more, R.drawable.arrow6);
            LinearLayout layoutSetDishes = (LinearLayout) findViewById(R.id.layoutSetDishes);
            onClickSetAddMinus(layoutSetDishes.getChildAt(0), true);
            step = STEP_ORDER_MORE;
        } else {
            BrowseDish.step = 2;
            onClickSave(findViewById(R.id.buttonSave));
        }
    }

    /**
     * Only for the first cafe tutorial with instructions showing; the 300 ms delay lets the add-on
     * rows be laid out before their bounds are measured.
     */
    private void addTutorial() {
        int refId = PreferencesHelper.getReferrerTutorialId(this);
        if(refId == ConstantSampleMenu.TutorialId.CAFE_1.getValue() && TutorialView.isViewInstruction && isViewInstruction) {
            Handler handler = new Handler();
            handler.postDelayed(new CheckTask(), 300);
        }
    }

    /**
     * Points the tutorial overlay at the first add-on row of the first set, using its on-screen
     * bounds, and records that the add-on step is showing.
     */
    class CheckTask implements Runnable {

        @Override
        public void run() {
            TutorialView.getInstance().addView(BrowseDishComment.this);
            TutorialView.getInstance().setListener(BrowseDishComment.this);
            Rect r1 = new Rect();
            LinearLayout layoutSetDishes = (LinearLayout) findViewById(R.id.layoutSetDishes);
            View v = layoutSetDishes.getChildAt(0);
            v.getGlobalVisibleRect(r1);
            TutorialView.getInstance().setLocation(r1, R.layout.tutorial_show_dish_comment_set_dish, R.string.tutorial_cafe_1_select_addon);
            step = STEP_ADD_ON;
        }
    }
    @Override
    public Activity getActivity() {
        return this;
    }
}
