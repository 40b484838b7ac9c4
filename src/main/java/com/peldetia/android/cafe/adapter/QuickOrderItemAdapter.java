/*
 * Shows one Order in the quick-order list and also edits that order. Rows run from a header for
 * the order, through its lines in creation order, to summary rows for sub-total, tax-before,
 * discount, discount by value and the two taxes; getCount and getItem test the same conditions for
 * these rows and must stay in step. The update overloads first call checkOrder, which swaps in a
 * fresh order when there is none or the current one is paid. They then add or merge lines, attach
 * add-ons and set-meal items as children that later code finds by comparing their parent global id
 * with the parent's initial creation time, and record the changed line as the last order. That
 * last line drives a panel that setLastOrderView slides in and out; in multiple-selection mode
 * rows switch to a reprint layout with hold/fire toggles and selection keyed by list position.
 */
package com.peldetia.android.cafe.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.BrowseTableAll;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.data.SetMealItem;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.manager.BookmarkManager;
import com.peldetia.android.cafe.manager.UIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UsageDish;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter over a single Order that also carries the bookmark hooks of
 * InterfaceBookmarkDialog; most mutating methods end by marking the order dirty and recording the
 * changed line as the last order.
 */
public class QuickOrderItemAdapter extends BaseAdapter implements InterfaceBookmarkDialog {
    /**
     * Mode read from preferences in the constructor that picks a case in getPriceName; 0 shows no
     * bracketed price text, 1 to 4 choose between price name and unit price.
     */
    int printPriceName = 1;
    /**
     * getItemViewType returns this type whenever multiple selection is on, and getView then
     * inflates the checkout-detail layout through initRePrintOrderView.
     */
    private static final int VIEW_REPRINT_ORDER = 0;
    private static final int VIEW_NORMAL_ORDER = 1;
    /**
     * Static, so every adapter instance shares it; the constructor sets it to true when the
     * preference is "1" and never sets it back to false.
     */
    public static boolean showPriceName;
    /**
     * Base time for the order; set at construction, on update(Order, int) and when checkOrder
     * creates an order, and used by getOrderTime to look up a set meal.
     */
    long createOrderTime = 0;
    DishManager manager = null;
    public Activity activity;
    /**
     * When nonzero, the tax 1 and tax 2 summary rows show only the tax name, without a percentage.
     */
    int variousTax = 0;
    /**
     * Switches getCount, getItem and getItemViewType between the normal list with header and
     * summary rows and the flat reprint list of lines.
     */
    boolean isMultipleSelection = false;
    /**
     * Selected lines keyed by list position; it is created only inside setMutipleSelect, so that
     * method must run before toggleSelection, getSelectedCount or getSelectedOrder.
     */
    HashMap<Integer, OrderDetail> listSelected = null;
    /**
     * Last value passed to setMutipleSelect: 0 or 1 clears the selection, 2 selects every line,
     * and any value above zero lets reprint rows show their selected colour.
     */
    int multipleSelect = 0;
    public DecimalFormat formatter = null;
    /**
     * Hold/fire preference; 0 hides the hold/fire icon in reprint rows, and 1 changes the quantity
     * background choice in showPrice.
     */
    int holdFireStatus = 0;
    /**
     * False only when hold/fire is enabled and the default hold status preference is 0; in that
     * case a line whose hold value is 1 is shown and toggled as held.
     */
    boolean defaultFire = true;
    long curTime;
    /**
     * Prefix put before set-meal child lines and before the sub-item summary of a set meal;
     * replaced in the constructor by the receipt preference.
     */
    String prefix_setmeal = "+";
    /**
     * When true, the update overloads first look for an existing matching line with
     * findOrderDetailSame and add to it instead of starting a new one.
     */
    boolean autoCombineOrder = true;
    BookmarkManager bookmarkManager = null;

    /**
     * Reads all display and ordering preferences once, so preference changes reach the adapter
     * only when a new one is built.
     */
    public QuickOrderItemAdapter(Activity activity, Order order, int printPrice) {
        // A new adapter starts with no bookmark manager, so getBookmarkManager returns null until
        // one is set.
        this.setBookmarkManager(null);
        this.activity = activity;
        this.order = order;
        createOrderTime = System.currentTimeMillis();
        manager = DishManager.getInstance();//prepare manager
        autoAskTable = PrefManager.getAskTable(this.activity);
        variousTax = PrefManager.getVariousItemTax(this.activity);
        String priceName = PrefManager.getQuickShowPriceName(this.activity);
        // Only the exact value "1" sets the static flag; any other value leaves it as an earlier
        // instance may have set it.
        if (priceName.compareTo("1") == 0) {
            QuickOrderItemAdapter.showPriceName = true;
        }
        // A new adapter starts with cancelled values visible; notifyDataSetChanged and
        // update(Order, int) later reset this from the order status.
        if (order != null) {
            order.setEnableDisplayCancelValue(true);
        }

        // Amounts are formatted with the order's currency formatter when an order is given,
        // otherwise with the manager's default currency format.
        if (order != null) {
            formatter = order.getFormatterCurrency();
        } else {
            formatter = DishManager.getInstance().getCurrencyFormat(false);
        }

        holdFireStatus = PrefManager.getHoldFire(activity);
        // Example: hold/fire on (1) with default hold status 0 gives defaultFire false; hold/fire
        // off, or a nonzero default, gives true.
        if (holdFireStatus == 1 && PrefManager.getDefaultHoldFireStatus(activity) == 0) {
            defaultFire = false;
        } else {
            this.defaultFire = true;
        }

        this.autoCombineOrder = PrefManager.getAutoCombineItem(activity);

        // These two receipt preferences are read through the manager's context rather than the
        // activity.
        this.printPriceName = PrefManager.getPrintPriceNameOnReceipt2(this.manager.getContext());
        this.prefix_setmeal = PrefManager.getReceiptSetmealPrefix(manager.getContext());
    }

    @Override
    public void setBookmarkManager(BookmarkManager bookmarkManager) {
        this.bookmarkManager = bookmarkManager;
    }

    /**
     * Hands out the manager only while its dialog exists, so callers get null both when no manager
     * was set and when its dialog is gone.
     */
    @Override
    public BookmarkManager getBookmarkManager() {
        if (bookmarkManager != null && bookmarkManager.dialog != null) {
            return bookmarkManager;
        }
        return null;
    }

    @Override
    public void setBookmark(Activity activity) {
        BookmarkManager.setIcon(activity, manager, null, order, this, null);
    }

    @Override
    public void refreshBookmark() {
        notifyDataSetChanged();
    }

    public void isSelectMultiple(boolean isMultipleSelect) {
        this.isMultipleSelection = isMultipleSelect;
    }

    /**
     * Flips selection of the line at a list position; the position is the key, so the same
     * position always maps to one entry.
     */
    public void toggleSelection(int position, OrderDetail orderDetail) {
        if (listSelected.containsKey(position)) {
            listSelected.remove(position);
        } else {
            listSelected.put(position, orderDetail);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return listSelected.size();
    }

    /**
     * Values come in HashMap iteration order, which the map does not promise to match list
     * position order.
     */
    public List<OrderDetail> getSelectedOrder() {
        return new ArrayList<OrderDetail>(listSelected.values());
    }

    /**
     * Allocates the selection map on first use; values other than 0, 1 and 2 keep the current
     * selection and only store the mode.
     */
    public void setMutipleSelect(int value) {
        this.multipleSelect = value;
        if (listSelected == null) {
            listSelected = new HashMap<Integer, OrderDetail>();
        }
        if (value <= 1) {
            listSelected.clear();
        } else if (value == 2) {
            listSelected.clear();
            // Keys are indexes into getAll(true), the same list getCount counts in
            // multiple-selection mode; an order must exist here.
            List<OrderDetail> list = order.getAll(true);
            for (int i = 0; i < list.size(); i++) {
                listSelected.put(i, list.get(i));
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Summary row returned by getItem; type is 2 for sub-total, 1 tax-before, 3 discount, 11
     * discount by value, 4 tax 1 and 5 tax 2, and initNormalOrderView checks 4 and 5 to bracket
     * negative taxes.
     */
    public class SimplePrint {
        public String name;
        public double value = 0;
        public int type = 0;

        SimplePrint(String name, double value, int type) {
            this.name = name;
            this.value = value;
            this.type = type;
        }
    }

    /**
     * The order currently being processed.
     */
    Order order;

    /**
     * Last value handed out by getCurrentTimeStamp; each new stamp is compared against it.
     */
    long lastTimeStamp = 0;
    /**
     * Key of the line currently shown in the last-order panel, built by getLastItemOrderKey; null
     * when the panel was hidden.
     */
    String lastItem = null;
    /**
     * Set by hideLastView to the key shown before hiding; while non-null, updateLastView keeps the
     * panel hidden unless asked to show it anyway.
     */
    String lastHideItem = null;

    /**
     * Returns a time stamp that is at least 100 ms after the previous one.
     */
    private synchronized long getCurrentTimeStamp() {
        // Example: last stamp 1000 and clock 1050 give 1100; clock 1100 also gives 1200 after a
        // stamp of 1100, and clock 1300 gives 1300. These stamps become creation times that later
        // code compares for equality, so they must not repeat.
        long time = System.currentTimeMillis();
        if (time <= lastTimeStamp + 100) {
            lastTimeStamp += 100L;
        } else {
            lastTimeStamp = time;
        }
        return lastTimeStamp;
    }

    /**
     * Replaces the shown order, e.g. when another order is picked; position is kept in index and
     * later decides the row colour through getColorResource.
     */
    public void update(Order order, int position) {
        this.setBookmarkManager(null);
        this.order = order;
        this.createOrderTime = this.getCurrentTimeStamp();
        this.index = position;

        // Clears both the last order and the pending hide, so the last-order panel of the previous
        // order does not carry over.
        this.resetLastOrder();

        if (order != null) {
            // Cancelled values are displayed only for a cancelled order.
            if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
                order.setEnableDisplayCancelValue(true);
            } else {
                order.setEnableDisplayCancelValue(false);
            }
        }
    }

    public Order getExistOrder() {
        return order;
    }

    public void setAction(OrderDetail orderDetail, String action) {
        orderDetail.logAction(action, PrefManager.getActorInfo(activity));
    }

    /**
     * Runs on every data change: it refreshes the order status, toggles cancelled-value display,
     * rescans promotions while the order is not yet past billed, and tells a BrowseQuick host to
     * refresh its payment area before the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {

        if (order != null) {
            order.refreshStatus();
            if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
                order.setEnableDisplayCancelValue(true);
            } else {
                order.setEnableDisplayCancelValue(false);
            }

            // Promotions are recalculated only while the order status is at or below billed; later
            // statuses keep their amounts.
            if (order.getStatus() <= OrderDetail.STATUS.BILLED) {
                order.scanPromo(manager);
            }
        }

        // Only a BrowseQuick host has its payment area refreshed; other hosts just get the list
        // redraw.
        if (activity != null && activity instanceof BrowseQuick) {
            ((BrowseQuick) activity).refreshPayment(false);
        }
        Log.d("NOTIFY****", "notifyDataSetChanged");

        super.notifyDataSetChanged();
    }

    /**
     * Does the same order refresh as notifyDataSetChanged; checkOrder calls this one after
     * building a fresh order.
     */
    @Override
    public void notifyDataSetInvalidated() {
        if (order != null) {
            order.refreshStatus();
            if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
                order.setEnableDisplayCancelValue(true);
            } else {
                order.setEnableDisplayCancelValue(false);
            }
            if (order.getStatus() <= OrderDetail.STATUS.BILLED) {
                order.scanPromo(manager);
            }
        }
        if (activity != null && activity instanceof BrowseQuick) {
            ((BrowseQuick) activity).refreshPayment(false);
        }
        Log.d("NOTIFY****", "notifyDataSetInvalidated");
        super.notifyDataSetInvalidated();
    }

    /**
     * Clearing lastHideItem lets the next updateLastView show the panel again without showAlways.
     */
    public void resetLastOrder() {
        lastHideItem = null;
        this.setLastOrder(null);
    }

    public OrderDetail getLastOrder() {
        if (order != null) {
            return order.getLastOrderDetail();
        }
        return null;
    }

    /**
     * Returns true when the last order was changed or cleared; returns false when the same key is
     * already last, when the line is paid or later, or when there is no order.
     */
    public boolean setLastOrder(OrderDetail od) {
        if (od == null) {
            if (order != null) {
                order.setLastOrderDetail(null);
            }
            return true;
        }
        // Lines at paid status or later never become the last order, so they are not highlighted.
        if (od.getStatus() < OrderDetail.STATUS.PAID) {
            if (order != null) {
                OrderDetail last = order.getLastOrderDetail();
                // Lines are compared by key, so a different object for the same line counts as
                // already last.
                if (last != null && last.getKey() == od.getKey()) {
                    return false;
                }
                order.setLastOrderDetail(od);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when updateLastView returns a view; a missing last order or one at paid
     * status or later hides the panel instead.
     */
    public boolean setLastOrderView(View customView, boolean showAlways) {
        OrderDetail od = getLastOrder();
        if (customView != null) {
            if (od == null) {
                hideLastView(customView);
            } else if (od.getStatus() < OrderDetail.STATUS.PAID) {
                View view = updateLastView(customView, od, showAlways);
                if (view != null) {
                    return true;
                }

            } else {
                hideLastView(customView);
            }
        }
        return false;
    }

    /**
     * Remembering the shown key in lastHideItem blocks updateLastView from showing the panel again
     * until showAlways or resetLastOrder; returns true only when a slide-up animation was started.
     */
    public boolean hideLastView(View customView) {
        lastHideItem = lastItem;
        lastItem = null;
        if (customView.getVisibility() == View.VISIBLE) {
            slideUp(customView);
            return true;
        }
        return false;
    }

    /**
     * Key changes when quantity or status changes, e.g. key 42 at quantity 3 and status 0 gives
     * "42 3 0", so adding a unit makes a new key and the panel animates again.
     */
    String getLastItemOrderKey(OrderDetail od) {
        if (od == null) {
            return "";
        }
        return od.getKey() + " " + od.getQuantity() + " " + od.getStatus();
    }

    /**
     * Returns null while a hide is pending and showAlways is false; otherwise returns the panel,
     * redrawing and animating it only when the line's key differs from what is on screen.
     */
    View updateLastView(View customView, OrderDetail od, boolean showAlways) {
        OrderDetail pOrder = od;
        String curItem = getLastItemOrderKey(pOrder);

        // A panel the user hid stays hidden for later calls until showAlways is passed.
        if (lastHideItem != null && !showAlways) {
            return null;
        }
        if (showAlways) {
            lastHideItem = null;
        }
        if (lastHideItem != null && curItem.compareTo(lastHideItem) == 0) {
            return null;
        }
        lastHideItem = null;
        boolean slideMe = true;
        // Same key as on screen means nothing changed, so the panel is neither rebuilt nor
        // animated but still counts as shown.
        if (lastItem != null && curItem.compareTo(lastItem) == 0) {
            slideMe = false;
        } else {
            lastItem = curItem;
        }

        if (customView == null || slideMe) {
            customView = setOrderDetailView(customView, pOrder);
        }
        // A panel already on screen fades its inner row in over 800 ms; a hidden one slides down.
        // The list is then redrawn so the row matching the new last order gets the highlight
        // colour.
        if (slideMe) {
            if (customView.getVisibility() == View.VISIBLE) {
                View retView = customView.findViewById(R.id.layoutitemView);
                if (retView != null) {
                    Animation anim = new AlphaAnimation(0, 1);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(800);
                    AnimationSet aniSet = new AnimationSet(false);
                    aniSet.addAnimation(anim);
                    retView.setAnimation(aniSet);
                }
            } else {
                slideDown(customView);
            }
            this.notifyDataSetChanged();
        }
        return customView;

    }


    /**
     * Loaded on first use and reused; each slide cancels the previous run of the same animation
     * before starting again.
     */
    Animation slideDn = null;
    Animation slideUp = null;

    /**
     * Target of the shared slide-up listener; the view from the most recent slideUp call is the
     * one set to GONE when the animation ends.
     */
    View slidUpView = null;

    /**
     * Without setting the view GONE at the end, the panel would return to its old place after the
     * animation.
     */
    void slideUp(View v) {
        if (slideUp == null) {
            slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (slidUpView != null) {
                        slidUpView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            slideUp.cancel();
        }
        // Set before starting so the listener hides this view even when an earlier slide-up was
        // cancelled.
        slidUpView = v;
        v.startAnimation(slideUp);
    }

    /**
     * The view is made visible before the slide-down starts, so the animation has something to
     * show.
     */
    void slideDown(View v) {

        if (slideDn == null) {
            slideDn = AnimationUtils.loadAnimation(activity, R.anim.slide_dn);
        } else {
            slideDn.cancel();
        }
        // Visibility must be VISIBLE before startAnimation, otherwise the slide runs on an
        // invisible view.
        v.setVisibility(View.VISIBLE);
        v.startAnimation(slideDn);
    }

    /**
     * Each path returns a new value from getCurrentTimeStamp; with auto-combine on and no comment
     * it also looks up the set meal at createOrderTime, which needs an order.
     */
    long getOrderTime(String dishName, String comment) {
        if (autoCombineOrder && TextUtils.isEmpty(comment)) {
            Order.SetMeal set = this.order.getSetMeal(createOrderTime);
            if (set.children == null || set.children.isEmpty()) {
                return this.getCurrentTimeStamp();
            }
            return this.getCurrentTimeStamp();
        }
        return this.getCurrentTimeStamp();
    }

    /**
     * Adds one unit of a dish with a comment. An add-on right after a line that is not a valid
     * cancel goes to updateAddOn; otherwise the line is merged into an identical one when
     * auto-combine allows, or found or created with a fresh time.
     */
    public OrderDetail update(PriceDish pd, String comment) {
        this.checkOrder();
        OrderDetail last = this.getLastOrder();
        // The add-on route is taken only when a last order exists; after checkOrder replaces a
        // paid order the last order is gone and add-ons become normal lines.
        if (last != null && !last.isValidCancel() && pd.getDish().isAddOn()) {
            return updateAddOn(last, pd, comment, 1);
        }
        // Taken before the lookup so a merged line can be moved forward to this time below.
        long createTime = this.getCurrentTimeStamp();
        OrderDetail od = order.findOrderDetailSame(
                pd.getDish(),
                manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                pd.getIndicatedPrice().getValue(),
                comment);
        // With auto-combine off, or no identical line, findOrderDetail is given a new time from
        // getOrderTime, so the result is a separate line.
        if (!autoCombineOrder || od == null) {
            od = order.findOrderDetail(
                    pd.getDish(),
                    manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                    pd.getIndicatedPrice().getValue(),
                    this.getOrderTime(pd.getDish().getName(), comment),
                    pd.getIndicatedPrice().getUsages(1, false),
                    pd.getCategoryMasterName(),
                    comment
            );
        }
        // Example: a merged line created at 1000 and a new stamp of 5000 make the line's time
        // 5000, so it sorts as the newest entry.
        if (createTime > od.getCreateTime()) {
            od.setCreateTime(createTime);
        }

        od.setComment(comment);
        od.setQuantity(od.getQuantity() + 1);
        od.setModifiedTime(System.currentTimeMillis());
        if (pd.getCategory() != null) {
            od.setCategory(manager, pd.getCategory());
        }
        // Department and category are filled from the dish only when the line has no department
        // yet; the first listed department is used.
        if (pd.getDish() != null && od.getDepartmentId() <= 0) {
            List<Department> departs = pd.getDish().getListDepartments();
            if (departs != null && !departs.isEmpty()) {
                od.setDepartmentId(departs.get(0).getId());
            }
            od.setCategory(pd.getDish().getListCategories());
        }

        // Added only after every field is set; the line is then passed to the UI manager for its
        // category master.
        this.order.addDetail(od, false, false);
        manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
        this.order.setDirty(true);

        // Recording the line as last drives both the highlight in the list and the last-order
        // panel.
        this.setLastOrder(od);
        return od;
    }

    /**
     * Adds qty units at overrideValue; matches lines without a comment, and the unit price of a
     * merged line is replaced by overrideValue.
     */
    public OrderDetail update(PriceDish pd, int qty, double overrideValue) {
        this.checkOrder();
        OrderDetail last = this.getLastOrder();
        if (last != null && !last.isValidCancel() && pd.getDish().isAddOn()) {
            return updateAddOn(last, pd, "", qty);
        }

        long createTime = this.getCurrentTimeStamp();
        OrderDetail od = order.findOrderDetailSame(
                pd.getDish(),
                manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                pd.getIndicatedPrice().getValue(),
                null);
        if (!autoCombineOrder || od == null) {
            od = order.findOrderDetail(
                    pd.getDish(),
                    manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                    pd.getIndicatedPrice().getValue(),
                    this.getOrderTime(pd.getDish().getName(), null),
                    pd.getIndicatedPrice().getUsages(1, false),
                    pd.getCategoryMasterName(),
                    null
            );
        }
        if (createTime > od.getCreateTime()) {
            od.setCreateTime(createTime);
        }

        // The override price is stored on the line whether it was merged or new.
        od.setPriceValue(overrideValue);
        od.setQuantity(od.getQuantity() + qty);
        od.setModifiedTime(System.currentTimeMillis());
        if (pd.getCategory() != null) {
            od.setCategory(manager, pd.getCategory());
        }
        if (pd.getDish() != null && od.getDepartmentId() <= 0) {
            List<Department> departs = pd.getDish().getListDepartments();
            if (departs != null && !departs.isEmpty()) {
                od.setDepartmentId(departs.get(0).getId());
            }
            od.setCategory(pd.getDish().getListCategories());
        }

        this.order.addDetail(od, false, false);
        manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
        this.order.setDirty(true);

        this.setLastOrder(od);
        return od;
    }


    /**
     * Edits a line found by the dish's own creation time instead of merging, so it targets the
     * exact line the dish came from; usages, comment, names and price are overwritten.
     */
    public OrderDetail update(PriceDish pd, int qty, double overrideValue, String note, List<Usage> usages) {
        this.checkOrder();
        OrderDetail last = this.getLastOrder();
        if (last != null && !last.isValidCancel() && pd.getDish().isAddOn()) {
            return updateAddOn(last, pd, note, qty);
        }

        // pd.getCreateTime() selects the line; no auto-combine lookup runs in this overload.
        OrderDetail od = order.findOrderDetail(
                pd.getDish(),
                pd.getIndicatedPriceName(manager),
                pd.getIndicatedPriceValue(),
                pd.getCreateTime(),
                pd.getIndicatedPrice().getUsages(1, false),
                pd.getCategoryMasterName(),
                note
        );
        if (qty < 0 && od.getQuantity() < (-qty)) {//prevent the quantity from going below zero
            return null;
        }
        od.setDishName(pd.getDish().getName());
        od.setPriceName(pd.getIndicatedPriceName(manager));
        od.setOriginalPriceVal(pd.getIndicatedPriceValue());
        od.setPriceValue(overrideValue);
        od.setQuantity(od.getQuantity() + qty);
        // Usages are replaced only when a non-empty list is passed; null or empty keeps the line's
        // current usages.
        if (usages != null && usages.size() > 0) {
            od.setUsages(usages);
        }
        od.setComment(note);
        od.setModifiedTime(System.currentTimeMillis());
        if (pd.getCategory() != null) {
            od.setCategory(manager, pd.getCategory());
        }
        if (pd.getDish() != null && od.getDepartmentId() <= 0) {
            List<Department> departs = pd.getDish().getListDepartments();
            if (departs != null && !departs.isEmpty()) {
                od.setDepartmentId(departs.get(0).getId());
            }
            od.setCategory(pd.getDish().getListCategories());
        }
        // The category master name is copied from the dish here, unlike the other overloads, which
        // only pass it to the UI manager.
        od.setCategoryMaster(pd.getCategoryMasterName());

        this.order.addDetail(od, false, false);
        manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
        // The original price ends as overrideValue; the indicated value stored a few lines above
        // is replaced after addDetail.
        od.setOriginalPriceVal(overrideValue);
        this.order.setDirty(true);

        this.setLastOrder(od);
        return od;
    }

    /**
     * Adds qty units with a note and, when the price name carries a "[PROMO" tag, decides whether
     * this unit gets the promotion note.
     */
    public OrderDetail update(PriceDish pd, String note, int qty) {
        this.checkOrder();
        OrderDetail last = this.getLastOrder();
        if (last != null && !last.isValidCancel() && pd.getDish().isAddOn()) {
            return updateAddOn(last, pd, note, qty);
        }

        // Category name lookup below only fills cat, which decides whether the category is set on
        // the line.
        double p = pd.getIndicatedPrice().getValue();
        String priceName = pd.getIndicatedPriceName(manager);
        String cat = null;
        Category category = pd.getCategory();
        if (category != null) {
            Name category_name = manager.categoryName.findName(pd.getCategory().getId());
            if (category_name != null) {
                cat = category_name.getName();
            }
        }
        //parse the [PROMO:...] tag of the price name
        String promoNote = null;
        // Any problem with the tag falls through to an empty note, which later leaves the line's
        // discount note unchanged.
        if (priceName.contains("[PROMO")) {
            int index = priceName.indexOf("[PROMO");
            // The substring runs up to the first ']' after the tag. The path itself excludes
            // that ']'.
            String path = priceName.substring(index, priceName.indexOf("]", index));
            // Example with a made-up tag "[PROMO:A:3:P:0:Free]": path is "[PROMO:A:3:P:0:Free",
            // splitting on ':' gives six parts, so mQty is 3 and the note is "Free".
            if (!TextUtils.isEmpty(path)) {
                List<OrderDetail> listItems = this.order.getAll(false);
                String[] sp = path.split(":");
                // At least six parts are needed because indexes 2, 4 and 5 are read; fewer parts
                // clear the note.
                if (sp.length > 5) {
                    int mQty = 0;
                    Double promoPrice = 0.0;
                    try {
                        mQty = Integer.parseInt(sp[2]);
                        String promoPriceType = "P";
                        int ret = promoPriceType.compareTo(sp[3]);
                        promoPrice = Double.parseDouble(sp[4]);
                        promoNote = sp[5];
                    } catch (Exception e) {

                    }
                    // Quantities are summed over lines whose price name contains the same tag,
                    // skipping the virtual discount-by-value line.
                    if (promoNote != null) {
                        int index_item = 0;
                        for (OrderDetail orderDetail : listItems) {
                            if (orderDetail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                                continue;
                            }
                            if (orderDetail.getPriceName().contains(path)) {
                                index_item += orderDetail.getQuantity();
                            }
                        }
                        // The note is kept only when this unit completes a group of mQty: with
                        // mQty 3 and 2 already ordered, (2 + 1) % 3 is 0 and the note stays; with
                        // 0 or 3 already ordered it is cleared.
                        if (index_item == 0 || ((index_item + 1) % mQty) != 0) {
                            promoNote = "";
                        }
                    } else {
                        promoNote = "";
                    }
                } else {
                    promoNote = "";
                }

            } else {
                promoNote = "";
            }
        } else {
            promoNote = "";
        }

        // Matching uses the note as comment, so a unit with a different note starts its own line
        // when no identical one exists.
        long createTime = this.getCurrentTimeStamp();
        OrderDetail od = order.findOrderDetailSame(
                pd.getDish(),
                manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                pd.getIndicatedPrice().getValue(),
                note);
        // A new line is created with note as its comment, so later additions can match on note.
        if (!autoCombineOrder || od == null) {
            od = order.findOrderDetail(
                    pd.getDish(),
                    manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                    pd.getIndicatedPrice().getValue(),
                    this.getOrderTime(pd.getDish().getName(), ""),
                    pd.getIndicatedPrice().getUsages(1, false),
                    pd.getCategoryMasterName(),
                    ""
            );
            // New lines are created with an empty comment and then given the note, so a later call
            // with the same note can merge into them.
            if (!TextUtils.isEmpty(note)) {
                od.setComment(note);
            }
        }
        // A reused line takes the newer stamp so it sorts as the latest entry.
        if (createTime > od.getCreateTime()) {
            od.setCreateTime(createTime);
        }

        od.setQuantity(od.getQuantity() + qty);
        if (!TextUtils.isEmpty(cat)) {
            od.setCategory(manager, pd.getCategory());
        }
        od.setModifiedTime(System.currentTimeMillis());
        // An empty promo note leaves any discount note already on the line untouched.
        if (!TextUtils.isEmpty(promoNote)) {
            od.setItemDiscountNote(promoNote);
        }
        if (pd.getCategory() != null) {
            od.setCategory(manager, pd.getCategory());
        }
        if (pd.getDish() != null && od.getDepartmentId() <= 0) {
            List<Department> departs = pd.getDish().getListDepartments();
            if (departs != null && !departs.isEmpty()) {
                od.setDepartmentId(departs.get(0).getId());
            }
            od.setCategory(pd.getDish().getListCategories());
        }

        this.order.addDetail(od, false, false);
        manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
        this.order.setDirty(true);

        this.setLastOrder(od);
        return od;
    }

    /**
     * Attaches an add-on as a set-meal child of the last ordered line, choosing a creation time
     * just below the parent's so children are found by their parent global id and kept apart;
     * returns null when no parent line can be found.
     */
    private synchronized OrderDetail updateAddOn(OrderDetail last, PriceDish pd, String comment, int quantity) {
        // When the last line is itself a child, the add-on goes to its parent, found by initial
        // creation time equal to the child's parent global id.
        if (last != null && last.getParentGlobalId() > 0) {
            long parent = last.getParentGlobalId();
            List<OrderDetail> list = this.order.getAll(false);
            OrderDetail parentItem = null;
            for (OrderDetail old : list) {
                if (old.getInitialCreateTime() == parent) {
                    parentItem = old;
                    break;
                }
            }
            last = parentItem;
        }

        // Also reached when a child's parent is no longer in the order.
        if (last == null) {
            return null;
        }
        Dish setMeal = manager.getDish(pd.getDish().getId());
        List<Usage> u = pd.getIndicatedPrice().getUsages(1, false);
        String priceName = manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId());

        long createTime = 0;
        // For a parent with more than one unit and a status below zero, existing children are
        // counted down from the parent's initial time, e.g. 5000 with two children gives 4998.
        if (last.getQuantity() > 1 && last.getStatus() < 0) {
            for (OrderDetail od : this.order.getAll(false)) {
                if (od.getParentGlobalId() > 0 && od.getParentGlobalId() == last.getInitialCreateTime()) {
                    if (createTime <= 0) {
                        createTime = last.getInitialCreateTime();
                    }
                    createTime = createTime - 1;
                }
            }
            // No children yet, so one unit is split into a line of its own. Example: a parent of
            // quantity 3 drops to 2, a replica of quantity 1 gets a fresh stamp T, and the add-on
            // time becomes T - 1.
            if (createTime == 0) {
                //split one item off so the add-on belongs to it alone
                last.setQuantity(last.getQuantity() - 1);
                last = last.replicate();

                last.setQuantity(1);
                last.resetCreateTime();
                createTime = this.getCurrentTimeStamp();
                last.setCreateTime(createTime);
                this.order.addDetail(last, false, false);
                createTime = createTime - 1;

            }
        }
        // Default time: one below the parent's initial time, less one per existing child; initial
        // time 5000 with two children gives 4997.
        if (createTime == 0) {
            long initialCreateTime = last.getInitialCreateTime();
            createTime = initialCreateTime - 1;
            for (OrderDetail pitem : this.order.getAll(false)) {
                if (pitem.getParentGlobalId() > 0 && pitem.getParentGlobalId() == initialCreateTime) {
                    createTime = createTime - 1;
                }
            }
        }
        // Counts top-level lines that share the parent's initial time, and steps createTime down
        // whenever a line already uses it, so the add-on does not reuse an existing time.
        int cnt = 0;
        for (OrderDetail pitem : this.order.getAll(false)) {
            if (pitem.getParentGlobalId() <= 0 && pitem.getInitialCreateTime() == last.getInitialCreateTime()) {
                cnt++;
            }
            if (pitem.getInitialCreateTime() == createTime) {
                createTime = createTime - 1;
            }
        }
        // If several top-level lines share that time, the parent and its set meal move to a fresh
        // stamp and the add-on takes the stamp minus 1, so it links to this parent alone.
        if (cnt > 1) {
            createTime = this.getCurrentTimeStamp();
            last.updateSetmealCreateTime(this.getExistOrder(), createTime);
            createTime = createTime - 1;
        }

        String cat = null;
        Category category = pd.getCategory();
        if (category != null) {
            Name category_name = manager.categoryName.findName(pd.getCategory().getId());
            if (category_name != null) {
                cat = category_name.getName();
            }
        }
        // The parent's category master is passed so the add-on groups with its set meal.
        OrderDetail od = order.findOrderDetail(
                setMeal,
                priceName,
                pd.getIndicatedPrice().getValue(),
                createTime,
                u,
                last.getCategoryMaster(),//using same setmeal master
                comment
        );
        // setAsSetmeal links the add-on to the parent at createTime; quantity, categories, comment
        // and category master follow.
        od.setAsSetmeal(setMeal, last, createTime, pd.getCategory());
        od.setQuantity(od.getQuantity() + quantity);
        od.setModifiedTime(System.currentTimeMillis());
        od.setCategory(setMeal.getListCategories());
        od.setComment(comment);
        manager.getUI().setCategoryMaster(od, manager.findCategoryMaster(last.getCategoryMaster()));

        this.order.addDetail(od, false, false);
        this.order.setDirty(true);

        this.setLastOrder(od);
        return od;
    }

    /**
     * Adds or removes a set meal together with its items; a negative quantity reduces the existing
     * set and scales its children, a positive one adds the set and then its items through
     * updateSet.
     */
    public void update(PriceDish pd, List<SetMealItem> edittedItems, String comment, int quantity) {
        this.checkOrder();
        OrderDetail od;
        // Removal only looks up an existing line and never creates one; a missing line or a line
        // at zero only shows a toast.
        if (quantity < 0) {
            od = order.findOrderDetailOnly(
                    pd.getDish(),
                    manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                    pd.getIndicatedPrice().getValue(),
                    pd.getCreateTime(),
                    pd.getIndicatedPrice().getUsages(1, false),
                    pd.getCategoryMasterName(),
                    comment
            );
            if (od != null) {
                if (od.getQuantity() > 0) {
                    int lastQty = od.getQuantity();
                    od.setQuantity(od.getQuantity() + quantity);
                    od.setModifiedTime(System.currentTimeMillis());
                    od.setDirty(true);
                    manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
                    // Children are matched on the set line's current creation time, not its
                    // initial one.
                    for (OrderDetail child : this.order.getAll(false)) {
                        if (child.getParentGlobalId() == od.getCreateTime()) {
                            if (od.getQuantity() == 0) {
                                child.setQuantity(0);
                            } else {
                                int childQty = child.getQuantity();
                                // Child quantities scale with the set: parent 4, change -1, child
                                // 8 gives 8 * -1 / 4 = -2, leaving 6; integer division truncates,
                                // so child 3 gives 0 and stays 3. A parent reaching 0 sets every
                                // matched child to 0.
                                int newQty = (childQty * quantity) / lastQty;
                                child.setQuantity(child.getQuantity() + newQty);
                            }
                            child.setModifiedTime(System.currentTimeMillis());
                            child.setDirty(true);
                        }
                    }

                    this.order.setDirty(true);
                    // Empty lines are removed and the last order cleared so the panel does not
                    // point at a removed line.
                    this.order.removeEmptyOrder();
                    setLastOrder(null);
                } else {//already empty
                    AlertUtils.showToast(activity, activity.getString(R.string.msg_order_already_zero));
                }
            } else {//item not found
                AlertUtils.showToast(activity, activity.getString(R.string.msg_order_not_found));
            }
        } else {
            // Adding finds or creates the set line at the dish's creation time before the items
            // are added.
            od = order.findOrderDetail(
                    pd.getDish(),
                    manager.pricesName.getPrintableName(pd.getIndicatedPrice().getNameId()),
                    pd.getIndicatedPrice().getValue(),
                    pd.getCreateTime(),
                    pd.getIndicatedPrice().getUsages(1, false),
                    pd.getCategoryMasterName(),
                    comment
            );
            od.setQuantity(od.getQuantity() + quantity);
            od.setComment(comment);
            od.setModifiedTime(System.currentTimeMillis());
            if (pd.getCategory() != null) {
                od.setCategory(manager, pd.getCategory());
            }
            if (pd.getDish() != null && od.getDepartmentId() <= 0) {
                List<Department> departs = pd.getDish().getListDepartments();
                if (departs != null && !departs.isEmpty()) {
                    od.setDepartmentId(departs.get(0).getId());
                }
                od.setCategory(pd.getDish().getListCategories());
            }
            // Sort key from dish order and dish count. Example: dish order 2 and count 5 give 3 *
            // 100000000000 + 5 * 1000000000 = 305000000000; the dish order term outweighs the
            // count term while the count stays below 100.
            int oIndex = this.order.getTotalDishCount(false);
            long dishSort = (pd.getDish().getOrder() + 1) * 100000000000L + (oIndex * 1000000000L);//set creation Order
            od.setDishSort(dishSort);

            /*
              add this dish first, then other lines
             */
            this.order.addDetail(od, false, false);
            manager.getUI().setCategoryMaster(od, pd.getCategoryMaster());
            this.order.setDirty(true);

            //line-by-line
            updateSet(od, edittedItems, quantity);
            // The set line, not its last item, becomes the last order.
            this.setLastOrder(od);
        }
    }

    /**
     * @param qtySign sign of the set meal quantity change; a non-positive value subtracts the item quantities
     */
    private void updateSet(OrderDetail setMeal, List<SetMealItem> edittedItems, int qtySign) {
        // Item times come from the set meal's initial time, so a set line must already be in the
        // order.
        this.checkOrder();
        OrderDetail od;
        CategoryMaster master = manager.findCategoryMaster(setMeal.getCategoryMaster());
        for (int i = 0; i < edittedItems.size(); i++) {
            SetMealItem updatedItem = edittedItems.get(i);
            int qty = updatedItem.getQty();
            UsageDish ud = updatedItem.getUsageDish();
            Dish stockingDish = this.manager.getDish(ud.getDishId());
            List<Usage> u = null;
            if (qty > 0) {
                // Usages are taken from the price matching the item's price name id or, without
                // one, its original price; single-price dishes and those with price property 1 use
                // their first price.
                if (stockingDish.getPriceProperty() != 1
                        && stockingDish.getListPrices().size() != 1) {
                    for (Price p : stockingDish.getListPrices()) {
                        if (ud.getPriceNameId() <= 0) {
                            if (p.getValue().compareTo(ud.getOriginalPrice()) == 0) {
                                u = p.getUsages(1, false);
                                break;
                            }
                        } else {
                            if (p.getNameId() == ud.getPriceNameId()) {
                                u = p.getUsages(1, false);
                                break;
                            }
                        }
                    }
                } else {
                    // Only the first price is read here, so such a dish needs at least one price.
                    u = stockingDish.getListPrices().get(0).getUsages(1, false);
                }
                // An item that lists usages but matched no price is reported as an inventory
                // warning and still ordered without usages.
                if (ud.getUsage() != null && !ud.getUsage().isEmpty() && u == null) {//inventory link error
                    DishManager.eventWarning("Inventory", "The inventory listStock is not found for set meal(" + setMeal.getDishName() + ") - item " + stockingDish.getName());
                }
                // Item 0 gets the set's initial time minus 1, item 1 minus 2, and so on, so each
                // list position maps to the same child line on later edits and items in one call
                // get distinct times.
                long createTime = setMeal.getInitialCreateTime() - (i + 1);

                od = order.findOrderDetail(
                        stockingDish,
                        ud.getPriceName(manager, false),
                        ud.getPrice(),
                        createTime,
                        u,
                        setMeal.getCategoryMaster(),//must set category master if setMeal
                        updatedItem.getComment()
                );
            } else {
                od = null;
            }
            if (od != null) {
                od.setAsSetmeal(stockingDish, setMeal, -1, null);
                int delta_qty = od.getQuantity();
                // Example: an item quantity 2 on a child of 6 gives 8 when adding and 4 when
                // qtySign is zero or negative.
                if (qtySign <= 0) {//if setmeal removed, minus qty from item qty
                    qty = -qty;
                }
                delta_qty = delta_qty + qty;
                od.setQuantity(delta_qty);
                od.setModifiedTime(System.currentTimeMillis());
                od.setDirty(true);
                od.setComment(updatedItem.getComment());

                manager.getUI().setCategoryMaster(od, master);
                this.order.addDetail(od, false, false);

                this.order.setDirty(true);
            }
        }
    }

    /**
     * Must run before any change to the order; it builds a new order when there is none or the
     * current one is paid, sets its discount and taxes from the payment setting, and may open the
     * table dialog.
     */
    public void checkOrder() {
        boolean isNewOrder = false;
        // Decided before replacing the order: true when there is no order, or when auto-ask-table
        // is on and the order has no lines.
        if (this.order == null || (this.autoAskTable && this.order.getAll(false).size() <= 0)) {
            isNewOrder = true;
        }
        // Example: with auto-ask-table on and a paid order that still has lines, isNewOrder is
        // false, so the order is replaced without a table dialog; with no order at all the dialog
        // opens.
        if (this.order == null || this.order.getStatus() >= OrderDetail.STATUS.PAID) {
            this.setBookmarkManager(null);
            this.order = new Order();
            this.createOrderTime = this.getCurrentTimeStamp();
            ((BrowseQuick) activity).clearPayment(true);
            this.order.getTable().setContent("");
            // Each setting disabled in the payment setting zeroes its discount or tax on the new
            // order; enabled ones take names and percentages from preferences.
            PaymentSetting defPaymentSetting = getPaymentSetting();
            if (defPaymentSetting.getDiscountStatus() != PaymentSetting.DISABLE) {
                this.order.setDiscount(defPaymentSetting.getDiscountPer());
            } else {
                this.order.setDiscount(0.0);
            }

            if (defPaymentSetting.getTaxBeforeStatus() != PaymentSetting.DISABLE) {
                this.order.setTaxBefore(PrefManager.getTaxBeforeName(activity), PrefManager.getTaxBeforePercentage(activity));
            } else {
                this.order.setTaxBefore(0.0);
            }

            if (defPaymentSetting.getTax1Status() != PaymentSetting.DISABLE) {
                this.order.setTax1(PrefManager.getTax1Name(activity), PrefManager.getTax1Percentage(activity));
            } else {
                this.order.setTax1(0.0);
            }

            if (defPaymentSetting.getTax2Status() != PaymentSetting.DISABLE) {
                this.order.setTax2(PrefManager.getTax2Name(activity), PrefManager.getTax2Percentage(activity), PrefManager.getTax2IncludeTaxBefore(activity));
            } else {
                this.order.setTax2(0.0);
            }

            // Index -1 makes getColorResource pick the orange background for summary rows.
            this.index = -1;
            // The table dialog opens only for a new order when auto-ask-table is on.
            if (isNewOrder && this.autoAskTable) {
                showTableDialog(manager, this.order, null, null);
            }

            // Triggers the status refresh, promotion scan and payment refresh of
            // notifyDataSetInvalidated for the new order.
            this.notifyDataSetInvalidated();
        }
    }

    /**
     * The host must be a BrowseQuick; the payment setting comes from its getPaidType with null
     * arguments.
     */
    private PaymentSetting getPaymentSetting() {
        return ((BrowseQuick) activity).getPaidType(null, null);
    }

    /**
     * Row count: header plus lines plus each enabled summary row, with a sub-total row when any
     * summary row shows; in multiple-selection mode only the lines are counted.
     */
    @Override
    public int getCount() {
        if (order == null) {
            return 0;
        }
        if (isMultipleSelection) {
            return order.getAll(true).size();
        }
        boolean isShowSubTotal = false;
        // A BrowseTableAll host shows no rows in normal mode.
        if (activity instanceof BrowseTableAll) {
            return 0;
        }
        if (order.getAll(false) == null) {
            return 0;
        }
        // Example: three lines and only a named tax 1 give 1 header + 3 lines + 1 tax row + 1
        // sub-total = 6 rows. Each condition below must match the one in getItem.
        int numberRow = order.getAll(false).size() + 1;
        PaymentSetting defPaymentSetting = getPaymentSetting();

        if ((defPaymentSetting.getTaxBeforeStatus() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTaxBeforeName())) || order.getTaxBefore(false) > 0) {
            numberRow++;
            isShowSubTotal = true;
        }
        if (defPaymentSetting.getDiscountStatus() != PaymentSetting.DISABLE || order.getDiscount() > 0) {
            numberRow++;
            isShowSubTotal = true;
        }
        boolean isDiscountByValue = PrefManager.getDiscountByValue(activity);
        if ((defPaymentSetting.getDiscountStatus() != PaymentSetting.DISABLE && isDiscountByValue)
                || (order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL)) != null) {
            numberRow++;
            isShowSubTotal = true;
        }

        if ((defPaymentSetting.getTax1Status() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTax1Name())) || order.getTax1() != 0) {
            numberRow++;
            isShowSubTotal = true;
        }
        if ((defPaymentSetting.getTax2Status() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTax2Name())) || order.getTax2() != 0) {
            numberRow++;
            isShowSubTotal = true;
        }
        // The sub-total row appears only when at least one summary row does, and getItem places it
        // first among them.
        if (isShowSubTotal) {
            numberRow++;
        }
        return numberRow;
    }

    int index;
    boolean autoAskTable = false;

    /**
     * Returns true when the order has at least two lines and one of them is neither an "ND" price,
     * the virtual discount-by-value line, nor cancelled.
     */
    private boolean canEnableValue() {
        List<OrderDetail> list = this.order.getAll(false);
        if (list.size() == 1) {
            if (!list.get(0).getPriceName().contains("ND")) {
                return false;
            }
        } else {
            for (OrderDetail od : list) {
                if (od.getPriceName().contains("ND")) {
                    continue;
                }
                if (od.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                    continue;
                }
                if (od.getStatus() == OrderDetail.STATUS.CANCEL) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Every row has the same type at a time, chosen only by the multiple-selection flag.
     */
    @Override
    public int getItemViewType(int position) {
        boolean isNormalOrder = !this.isMultipleSelection;
        if (isNormalOrder) {
            return VIEW_NORMAL_ORDER;
        }
        return VIEW_REPRINT_ORDER;
    }

    /**
     * Maps a row position to the order (position 0), a line, a SimplePrint summary row, or null
     * for rows that must stay blank.
     */
    @Override
    public Object getItem(int position) {
        if (order == null) {
            return null;
        }
        // In multiple-selection mode positions index lines directly, with no header or summary
        // rows.
        if (isMultipleSelection) {
            return order.getAllByCreationDate(true).get(position);
        }
        // Example with three lines and only tax 1: positions 1 to 3 are lines, position 4 gives
        // printIndex 0 and the sub-total, and position 5 gives printIndex 1, which passes the
        // skipped sections and lands on tax 1.
        if (position == 0) {
            return order;
        }

        int orderCount = position - 1;
        List<OrderDetail> orderDetails = order.getAllByCreationDate(true);
        // Positions past the last line are summary rows; each section takes one position only when
        // its getCount condition holds.
        if (orderCount >= orderDetails.size()) {
            int printIndex = orderCount - orderDetails.size();
            PaymentSetting defPaymentSetting = getPaymentSetting();
            if (printIndex == 0) {
                return new SimplePrint("Sub-Total", order.getSubTotalAmount(), 2);
            }
            printIndex = printIndex - 1;
            if ((defPaymentSetting.getTaxBeforeStatus() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTaxBeforeName())) || order.getTaxBefore(false) > 0) {
                if (printIndex == 0) {
                    return new SimplePrint(order.getTaxBeforeName() + " (" + manager.formatPercent(order.getTaxBefore(false)) + ")", order.getTaxBeforeDiscountAmount(false), 1);
                }
                printIndex = printIndex - 1;
            }

            if (defPaymentSetting.getDiscountStatus() != PaymentSetting.DISABLE || order.getDiscount() > 0) {
                if (printIndex == 0) {
                    // A zero discount keeps a plain label and positive amount; any other discount
                    // shows "-" before the percentage and a negated amount.
                    if (order.getDiscount() == 0) {
                        return new SimplePrint(order.getDiscountNote(activity) + " (" + manager.formatPercent(order.getDiscount()) + ")", order.getDiscountAmount(), 3);
                    } else {
                        return new SimplePrint(order.getDiscountNote(activity) + " (-" + manager.formatPercent(order.getDiscount()) + ")", -order.getDiscountAmount(), 3);
                    }
                }
                printIndex = printIndex - 1;
            }
            boolean isDiscountByValue = PrefManager.getDiscountByValue(activity);
            OrderDetail discount = order.getOrderNotCancelledDetailByDishId(OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL);
            // As in getCount, the row is shown when the discount setting is on or such a line
            // exists.
            if ((defPaymentSetting.getDiscountStatus() != PaymentSetting.DISABLE && isDiscountByValue) || discount != null) {
                // Without a discount-by-value line the row shows the button label with value 0.
                if (printIndex == 0) {
                    if (discount == null) {
                        return new SimplePrint(activity.getString(R.string.button_discount_by_value), 0, 11);
                    }
                    return new SimplePrint(discount.getDishName(), discount.getPriceValue(), 11);
                }
                printIndex = printIndex - 1;
            }

            if ((defPaymentSetting.getTax1Status() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTax1Name())) || order.getTax1() != 0) {
                if (printIndex == 0) {
                    // With various item tax on, the row shows only the tax name.
                    if (variousTax != 0) {
                        return new SimplePrint(order.getTax1Name(), order.getTax1Amount(), 4);
                    }
                    if (order.getTax1() > 0) {
                        return new SimplePrint(order.getTax1Name() + " (" + manager.formatPercent(order.getTax1()) + ")", order.getTax1Amount(), 4);
                    } else {
                        // A negative tax shows its absolute percentage here; initNormalOrderView
                        // brackets its amount instead.
                        return new SimplePrint(order.getTax1Name() + " (" + manager.formatPercent((-order.getTax1())) + ")", order.getTax1Amount(), 4);
                    }
                }
                printIndex = printIndex - 1;
            }
            if ((defPaymentSetting.getTax2Status() != PaymentSetting.DISABLE && !TextUtils.isEmpty(order.getTax2Name())) || order.getTax2() != 0) {
                if (printIndex == 0) {
                    if (variousTax != 0) {
                        return new SimplePrint(order.getTax2Name(), order.getTax2Amount(), 5);
                    }
                    if (order.getTax2() > 0) {
                        return new SimplePrint(order.getTax2Name() + " (" + manager.formatPercent(order.getTax2()) + ")", order.getTax2Amount(), 5);
                    } else {
                        return new SimplePrint(order.getTax2Name() + " (" + manager.formatPercent((-order.getTax2())) + ")", order.getTax2Amount(), 5);
                    }
                }
            }
            // Positions beyond every summary row give null, which initNormalOrderView draws as an
            // empty row.
            return null;
        }

        OrderDetail details = orderDetails.get(orderCount);
        // Cancelled lines are blanked in an order whose status is -1.
        if (this.order.getStatus() == -1 && details.getStatus() == OrderDetail.STATUS.CANCEL) {
            return null;
        }

        // The discount-by-value line is blanked here because its amount shows as a summary row.
        if (details.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
            return null;
        }
        return orderDetails.get(orderCount);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a new row on every call and never reuses convertView, so tags, listeners and
     * colours set below start from a fresh layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_REPRINT_ORDER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_checkout_detail_layout_detail, null);
                initRePrintOrderView(position, view);
                break;
            case VIEW_NORMAL_ORDER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_order_detail, null);
                initNormalOrderView(position, view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_quick_order_detail, null);
                initNormalOrderView(position, view);
                break;
        }
        return view;
    }


    /*
    Bracketed price text shown after the dish name, chosen by the print price name setting
     */
    String getPriceName(OrderDetail od) {
        // Returns null when nothing applies, so formatHTML adds no small text.
        String priceName = null;
        switch (printPriceName) {
            case 0:
                break;
            // Mode 1 shows the cleaned price name only for lines with an additional unit, and adds
            // the unit price after "/" for quantities above 1 with a positive price.
            case 1:
                if (!TextUtils.isEmpty(od.getAdditionalUnitName())) {
                    priceName = Name.cleanPriceName(od.getPriceName());
                }
                if (od.getQuantity() > 1) {
                    if (od.getPriceValue() > 0) {
                        if (TextUtils.isEmpty(priceName)) {
                            priceName = manager.formatPriceSpecial(od.getPriceValue(), false);
                        } else {
                            priceName += "/" + manager.formatPriceSpecial(od.getPriceValue(), false);
                        }
                    }
                }
                break;
            // Modes 2 and 3 show the price name or unit price for any positive quantity; mode 4
            // shows the unit price only above quantity 1.
            case 2:
                if (od.getQuantity() > 0) {
                    priceName = Name.cleanPriceName(od.getPriceName());
                }
                break;
            case 3:
                if (od.getQuantity() > 0) {
                    priceName = manager.formatPriceSpecial(od.getPriceValue(), false);
                }
                break;
            case 4:
                if (od.getQuantity() > 1) {
                    priceName = manager.formatPriceSpecial(od.getPriceValue(), false);
                }
                break;
        }
        // Example: mode 3 and a formatted unit price "3.50" give "(3.50)".
        if (priceName != null) {
            priceName = "(" + priceName + ")";
        }
        return priceName;
    }

    /**
     * title1 is read as HTML; title2 is appended in small type with each newline turned into a
     * line break.
     */
    void formatHTML(TextView tv, String title1, String title2) {

        if (!TextUtils.isEmpty(title2)) {
            title1 += (" <small>" + title2.replace("\n", "<br>") + "</small>");
        }

        Spanned spanned;
        // From Android N on, the compact HTML mode is used; older versions use the one-argument
        // fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            spanned = Html.fromHtml(title1, Html.FROM_HTML_MODE_COMPACT);
            tv.setText(spanned);
        } else {
            spanned = Html.fromHtml(title1);
            tv.setText(spanned);
        }

    }

    /**
     * Replaces the "[NPT]" marker with "(No " plus the tax-before name and ")", or with a default
     * string when that name is empty.
     */
    String formatName(String name) {
        if (!PrefManager.getTaxBeforeName(manager).isEmpty()) {
            name = name.replace("[NPT]", "(" + "No " + PrefManager.getTaxBeforeName(manager) + ")");
        } else {
            name = name.replace("[NPT]", "(" + activity.getString(R.string.title_default_no_service_charge) + ")");
        }
        return name;
    }

    /**
     * Fills a normal-mode row from getItem: summary rows, the order header or a line; a null item
     * hides both layouts.
     */
    private void initNormalOrderView(int position, View view) {
        Object targetObject = getItem(position);
        if (targetObject != null) {

            if (targetObject instanceof SimplePrint) {
                SimplePrint simplePrint = (SimplePrint) targetObject;
                view.findViewById(R.id.layoutItems).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layoutHeader).setVisibility(View.GONE);
                ImageButton buttonDelete = (ImageButton) view.findViewById(R.id.buttonDelete);
                TextView textViewQty = (TextView) view.findViewById(R.id.textViewQty);
                TextView textViewPrice = (TextView) view.findViewById(R.id.textViewPrice);
                TextView textViewDishName = (TextView) view.findViewById(R.id.textViewDishName);
                TextView comment = (TextView) view.findViewById(R.id.textViewComment);
                TextView promo = (TextView) view.findViewById(R.id.textViewPromo);
                View layoutGroup = view.findViewById(R.id.layoutGroup);
                buttonDelete.setVisibility(View.GONE);
                comment.setVisibility(View.GONE);
                promo.setVisibility(View.GONE);
                textViewPrice.setTag(null);
                textViewQty.setVisibility(View.GONE);
                // A cancelled order greys summary rows; dark mode then replaces either colour with
                // black.
                if (!this.order.isOrderCancel()) {
                    layoutGroup.setBackgroundResource(R.color.list_dish_bg);
                } else {
                    layoutGroup.setBackgroundResource(R.color.disable_light_grey_v2);
                }
                // Dark mode overrides the background chosen above.
                if (PrefManager.getEnableDarkMode(activity)) {
                    layoutGroup.setBackgroundResource(R.color.black);
                } else if (!this.order.isOrderCancel()) {
                    layoutGroup.setBackgroundResource(R.color.list_dish_bg);
                }

                // A negative tax 1 or tax 2 amount is shown in brackets.
                if (simplePrint.type == 4 && order.getTax1() < 0) {
                    textViewPrice.setText("(" + manager.formatPrice(simplePrint.value, false) + ")");
                } else if (simplePrint.type == 5 && order.getTax2() < 0) {
                    textViewPrice.setText("(" + manager.formatPrice(simplePrint.value, false) + ")");
                } else {
                    textViewPrice.setText(manager.formatPrice(simplePrint.value, false));
                }
                textViewDishName.setText(simplePrint.name);
                // A dirty order gets the orange background; otherwise the colour follows index,
                // orange for zero or less and grey above.
                if (this.order.getDirty()) {
                    view.setBackgroundResource(getColorResource(-1));
                } else {
                    view.setBackgroundResource(getColorResource(index));
                }
                view.setTag(targetObject);
            } else if (targetObject instanceof Order) {
                Order order = (Order) targetObject;
                view.findViewById(R.id.layoutItems).setVisibility(View.GONE);
                view.findViewById(R.id.layoutHeader).setVisibility(View.VISIBLE);
                updateQuickOrderItemHeader(activity, manager, order, this, view);

                // Only the header of an order that is neither cancelled nor at status -1 carries a
                // tag.
                if (order.getStatus() != OrderDetail.STATUS.CANCEL && order.getStatus() != -1) {
                    view.setTag(view);
                }
            } else if (targetObject instanceof OrderDetail) {
                OrderDetail od = (OrderDetail) targetObject;
                view.findViewById(R.id.layoutItems).setVisibility(View.VISIBLE);
                view.findViewById(R.id.layoutHeader).setVisibility(View.GONE);
                setOrderDetailView(view, od);
            }
        } else {
            // Rows past the last summary row end up here and are fully hidden.
            view.findViewById(R.id.layoutItems).setVisibility(View.GONE);
            view.findViewById(R.id.layoutHeader).setVisibility(View.GONE);
            view.setTag(null);
        }

    }


    /**
     * Takes the line's stored name, or the catalogue dish name when it is empty; "not found"
     * remains if the lookup throws.
     */
    String getDishName(OrderDetail od) {
        String dishName = "not found";
        try {
            if (TextUtils.isEmpty(od.getDishName())) {
                Dish dish = manager.getDish(od.getDishId());
                dishName = dish.getName();
            } else {
                dishName = od.getDishName();
            }
        } catch (Exception ex) {
        }

        // In debug builds the name is prefixed with the line's initial and current creation times.
        if (PrefManager.isDebug()) {
            return "" + od.getInitialCreateTime() + " " + od.getCreateTime() + " " + getDishName(dishName);
        }
        return getDishName(dishName);
    }

    /**
     * Example: "A\nB\nC" gives "C", while "A\nB" and "A" give "A"; every result is trimmed.
     */
    String getDishName(String dishName) {
        try {
            String[] sp = dishName.split("\n");
            if (sp.length > 2) {
                return sp[2].trim();
            }
            return sp[0].trim();
        } catch (Exception ex) {
            return dishName.trim();
        }
    }


    /**
     * Fills one line row; it serves both list rows and the last-order panel, so optional views are
     * null-checked and the view is returned with the line as its tag.
     */
    public View setOrderDetailView(View view, OrderDetail od) {

        View layoutGroup = view.findViewById(R.id.layoutGroup);
        TextView textViewQty = (TextView) view.findViewById(R.id.textViewQty);
        TextView textViewQty2 = (TextView) view.findViewById(R.id.textViewQty2);
        TextView textViewPrice = (TextView) view.findViewById(R.id.textViewPrice);
        TextView textViewDishName = (TextView) view.findViewById(R.id.textViewDishName);
        TextView promotion = (TextView) view.findViewById(R.id.textViewPromo);
        TextView comment = (TextView) view.findViewById(R.id.textViewComment);
        TextView setParent = (TextView) view.findViewById(R.id.textViewParentName);
        TextView setChild = (TextView) view.findViewById(R.id.textViewSubItems);
        TextView cat = (TextView) view.findViewById(R.id.textViewPromotionName);
        StringBuilder promo = new StringBuilder();

        ImageButton buttonCancel = (ImageButton) view.findViewById(R.id.buttonDelete);
        if (buttonCancel != null) {
            buttonCancel.setVisibility(View.GONE);
        }

        textViewPrice.setTag(null);
        // The last ordered line is highlighted in light blue unless dark mode is on.
        if (layoutGroup != null) {
            if (PrefManager.getEnableDarkMode(activity)) {
                layoutGroup.setBackgroundResource(R.color.black);
            } else {
                OrderDetail last = this.getLastOrder();
                if (last != null && od.getKey() == last.getKey()) {
                    layoutGroup.setBackgroundResource(R.color.blue_light_v3);
                } else {
                    layoutGroup.setBackgroundResource(R.color.list_dish_bg);
                }
            }
        }
        // Set-meal children, unless the order sorts by promotion, use the second quantity view and
        // get the set-meal prefix; their price is not clickable.
        if (od.getParentGlobalId() > 0 && !order.getSortPromotion()) {
            if (textViewQty2 != null) {
                textViewQty.setVisibility(View.GONE);
                textViewQty2.setVisibility(View.VISIBLE);
                textViewQty = textViewQty2;//replace UI
            }
            textViewQty.setText(Integer.toString(od.getQuantity()));
            promo.append(prefix_setmeal);
        } else {
            textViewQty.setText(Integer.toString(od.getQuantity()));
            if (textViewQty2 != null) {
                textViewQty2.setVisibility(View.GONE);
                textViewQty.setVisibility(View.VISIBLE);
            }

            // Lines still below billed can be tapped on the price, passing the price view, tagged
            // with the line, to the host's onItemClick.
            if (od.getStatus() < OrderDetail.STATUS.BILLED) {
                textViewPrice.setTag(od);
                if (layoutGroup != null) {
                    textViewPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BrowseQuick) activity).onItemClick(null, v, 0, 0);
                        }
                    });
                }
            }
        }
        // Cancelled lines show the price ignoring cancellation on grey, with a red quantity for a
        // void and black otherwise.
        if (od.getStatus() == OrderDetail.STATUS.CANCEL) {
            textViewPrice.setText(manager.formatPrice(od.getTotalPriceIgnoreCancel(manager, formatter), false));
            if (layoutGroup != null) {
                layoutGroup.setBackgroundResource(R.color.light_grey_v2);
            }
            if (od.isVoid()) {
                textViewQty.setBackgroundResource(R.color.holo_red_dark);
            } else {
                textViewQty.setBackgroundResource(R.color.black_v2);
            }
            textViewQty.setTextColor(activity.getResources().getColor(R.color.white_v2));
        } else {
            if (od.getStatus() == OrderDetail.STATUS.PAID) {
                textViewQty.setTextColor(activity.getResources().getColor(R.color.white_v2));
                textViewQty.setBackgroundResource(R.color.green_v2);
            } else if (od.getStatus() < 0) {
                textViewQty.setTextColor(activity.getResources().getColor(R.color.black_v2));
                textViewQty.setBackgroundResource(R.color.gray);
            } else if (od.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
                textViewQty.setTextColor(activity.getResources().getColor(R.color.white_v2));
                textViewQty.setBackgroundResource(R.color.orange_v2);
            } else {
                textViewQty.setTextColor(activity.getResources().getColor(R.color.white_v2));
                textViewQty.setBackgroundResource(R.color.blue_v2);
            }
            // A zero total shows "----" rather than a formatted zero.
            if (od.getTotalPrice(manager, order.getFormatterCurrency()) == 0) {
                textViewPrice.setText("----");
            } else {
                textViewPrice.setText(manager.formatPrice(od.getTotalPrice(manager, order.getFormatterCurrency()), false));
            }
        }

        String itemDiscountNote = od.getItemDiscountNote();
        String commentNote = od.getComment(true, false);

        // Joins the lines of the item discount note without separators, e.g. "A\nB" becomes "AB".
        String[] ss = itemDiscountNote.split("\n");
        StringBuilder commentBuilder = new StringBuilder();
        for (int i = 0; i < ss.length; i++) {
            if (ss[i].contains("(") || ss[i].contains(")") || ss[i].contains("%")) {
                commentBuilder.append(ss[i]);
            } else {
                commentBuilder.append(ss[i]);
            }
        }

        String promotionName = commentBuilder.toString();
        promo.append(getDishName(od));

        String third = getPriceName(od);

        String cancel_note = od.getCancelNote();
        // Reopened lines of a cancelled order lose their price text; otherwise a cancel note goes
        // on its own line between dashes.
        if (order.getStatus() == OrderDetail.STATUS.CANCEL && od.isReopen()) {
            third = null;
        } else if (!TextUtils.isEmpty(cancel_note)) {
            if (third == null) {
                third = "";
            }
            third = third + "\n--- " + cancel_note + " ---";
        }
        formatHTML(textViewDishName, formatName(promo.toString()), third);

        // The category master name is shown only when present.
        if (cat != null) {
            String categoryMaster = od.getCategoryMaster();
            if (TextUtils.isEmpty(categoryMaster)) {
                cat.setVisibility(View.GONE);
            } else {
                cat.setText(categoryMaster);
                cat.setVisibility(View.VISIBLE);
            }
        }
        // For a child line the parent comes from the set meal keyed by its parent global id and is
        // shown as quantity x bold name.
        Order.SetMeal set = null;
        if (setParent != null) {
            String setParentName = null;
            if (od.getParentGlobalId() > 0) {
                set = this.order.getSetMeal(od.getParentGlobalId());
                if (set != null && set.parent != null) {
                    setParentName = set.parent.getQuantity() + " x <b>" + getDishName(set.parent) + "</b>";
                }
            }
            if (!TextUtils.isEmpty(setParentName)) {
                formatHTML(setParent, setParentName, null);
                setParent.setVisibility(View.VISIBLE);
            } else {
                setParent.setVisibility(View.GONE);
            }
        }

        if (setChild != null) {
            // A top-level line looks up its own set meal by initial creation time and lists each
            // child as "[ qty x name ]" after the prefix and a total-items label.
            if (od.getParentGlobalId() == 0 && set == null) {
                set = this.order.getSetMeal(od.getInitialCreateTime());
            }
            StringBuilder setChildName = new StringBuilder();
            if (set != null && set.children != null && !set.children.isEmpty()) {
                setChild.setVisibility(View.VISIBLE);
                List<OrderDetail> children = set.getSortedChildren();
                for (OrderDetail child : children) {
                    setChildName.append(" [ " + child.getQuantity() + " x <b>" + getDishName(child) + "</b> ] ");
                }
                if (setChildName.length() > 0) {
                    setChildName.insert(0, prefix_setmeal + activity.getString(R.string.text_total_sub_items, set.qty));
                }
            }

            if (setChildName.length() > 0) {
                setChild.setVisibility(View.VISIBLE);
                formatHTML(setChild, setChildName.toString(), null);
                // Selecting the TextView lets a marquee ellipsize, when the layout sets one,
                // scroll the long summary.
                setChild.setSelected(true);
            } else {
                setChild.setVisibility(View.GONE);
            }
        }

        // The line's message is added in brackets unless the promotion text already contains it.
        if (!TextUtils.isEmpty(od.getMessage())) {
            if (TextUtils.isEmpty(promotionName)) {
                promotionName = "[ " + od.getMessage() + " ]";
            } else {
                if (!promotionName.contains(od.getMessage())) {
                    promotionName += "\n" + "[ " + od.getMessage() + " ]";
                }
            }
        }
        if (!TextUtils.isEmpty(od.getItemMember())) {
            if (TextUtils.isEmpty(promotionName)) {
                promotionName = od.getItemMember();
            } else {
                promotionName += "\n" + od.getItemMember();
            }
        }
        if (comment != null) {
            // Comment is hidden for cancelled or zero-quantity lines and for "[ND]" prices that
            // are not complimentary.
            if (od.getStatus() == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0 || TextUtils.isEmpty(commentNote)) {
                comment.setVisibility(View.GONE);
            } else {
                boolean show = od.getIsComplimentary() || od.getPriceName() == null || !od.getPriceName().contains("[ND]");
                if (show) {
                    if (PrefManager.getEnableDarkMode(activity)) {
                        comment.setTextColor(activity.getResources().getColor(R.color.white));
                    }
                    comment.setVisibility(View.VISIBLE);
                    comment.setText(commentNote);
                } else {
                    comment.setVisibility(View.GONE);
                }
            }
        }
        if (promotion != null) {
            if (od.getStatus() == OrderDetail.STATUS.CANCEL || od.getQuantity() == 0 || TextUtils.isEmpty(promotionName)) {
                promotion.setVisibility(View.GONE);
            } else {
                boolean show = od.getIsComplimentary() || od.getPriceName() == null || !od.getPriceName().contains("[ND]");
                if (show) {
                    if (PrefManager.getEnableDarkMode(activity)) {
                        promotion.setTextColor(activity.getResources().getColor(R.color.white));
                    }
                    promotion.setVisibility(View.VISIBLE);
                    promotion.setText(promotionName);
                } else {
                    promotion.setVisibility(View.GONE);
                }

            }
        }

        // Lines past waiting-for-confirmation are orange when dirty and coloured by index
        // otherwise; earlier lines are orange.
        if (layoutGroup != null) {
            if (od.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION) {
                if (od.isDirty()) {
                    view.setBackgroundResource(getColorResource(-1));
                } else {
                    view.setBackgroundResource(getColorResource(index));
                }
            } else {
                view.setBackgroundResource(getColorResource(-1));
            }
        }

        view.setTag(od);
        return view;
    }

    /**
     * Fills a reprint row; only line items are drawn, anything else leaves the layout as inflated.
     */
    private void initRePrintOrderView(int position, View convertView) {
        Object item = getItem(position);
        if (!(item instanceof OrderDetail)) {
            return;
        }
        OrderDetail orderDetail = (OrderDetail) item;
        ImageView imageViewHoldFire = (ImageView) convertView.findViewById(R.id.imageViewFire);
        imageViewHoldFire.setTag(orderDetail);
        // The sub-item icon marks set-meal children.
        if (orderDetail.getParentGlobalId() > 0) {
            ((ImageView) convertView.findViewById(R.id.imageViewSub)).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) convertView.findViewById(R.id.imageViewSub)).setVisibility(View.GONE);
        }
        if (imageViewHoldFire != null) {
            // The hold/fire icon is hidden when the feature is off or the line has passed
            // waiting-for-cooking.
            if (this.holdFireStatus == 0) {
                imageViewHoldFire.setVisibility(View.GONE);
            } else {
                if (orderDetail.getStatus() > OrderDetail.STATUS.WAITING_COOKING) {
                    imageViewHoldFire.setVisibility(View.GONE);
                    imageViewHoldFire = null;
                }
                if (imageViewHoldFire != null) {
                    imageViewHoldFire.setVisibility(View.VISIBLE);
                    // Shows hold for hold value 0, and for 1 when defaultFire is false; other
                    // values show fire.
                    if (orderDetail.getHoldFire() == 0 || (!defaultFire && orderDetail.getHoldFire() == 1)) {
                        imageViewHoldFire.setImageResource(R.drawable.icon_hold);
                    } else {
                        imageViewHoldFire.setImageResource(R.drawable.icon_fire);
                    }
                    imageViewHoldFire.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            OrderDetail od = (OrderDetail) v.getTag();
                            // A held line becomes fired, hold value 3 without a global id and 2
                            // with one, stamped with the tap time; status -1 is set when it passed
                            // waiting-for-confirmation. A fired line goes back to 0 with no fire
                            // time and waiting-for-cooking status.
                            if (od.getHoldFire() == 0 || (od.getHoldFire() == 1 && !defaultFire)) {
                                if (od.getGlobalId() <= 0) {
                                    od.setHoldFire(3);
                                } else {
                                    od.setHoldFire(2);
                                }
                                // The fire time is the moment of the tap.
                                curTime = System.currentTimeMillis();
                                od.setFireTime(curTime);
                                if (od.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION) {
                                    manager.getUI().setOrderStatus(od, -1);
                                }
                            } else {
                                od.setHoldFire(0);
                                od.setFireTime(0);
                                if (od.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION) {
                                    manager.getUI().setOrderStatus(od, OrderDetail.STATUS.WAITING_COOKING);
                                }
                            }
                            // Lines that already have a global id are marked not dirty after the
                            // toggle.
                            if (od.getGlobalId() > 0) {
                                od.setDirty(false);
                            }
                            // After the toggle the icon shows hold only for hold value 0.
                            if (v instanceof ImageView) {
                                if (od.getHoldFire() == 0) {
                                    ((ImageView) v).setImageResource(R.drawable.icon_hold);
                                } else {
                                    ((ImageView) v).setImageResource(R.drawable.icon_fire);
                                }
                            }
                        }
                    });
                }
            }
        }

        Dish dish = manager.getDish(orderDetail.getDishId());

        TextView nameOfDish = (TextView) convertView.findViewById(R.id.editTextNameOfDish);
        if (PrefManager.getEnableDarkMode(activity)) {
            nameOfDish.setTextColor(activity.getResources().getColor(R.color.white));
        }
        // Basic dish display runs first, so the line's own name can overwrite it below.
        manager.getUI().displayDishBasic(dish, convertView, false, 0, false);

        // The line name replaces the dish name for dishes missing from the catalogue, open dishes,
        // or in debug builds.
        if (dish == null) {
            updateDishName(convertView, orderDetail);

        } else if (dish != null && (PrefManager.isDebug() || dish.isOpen())) {
            updateDishName(convertView, orderDetail);
        }
        // With several agent codes in the order, the total label shows this line's agent code, or
        // the usual total text when it has none.
        if (this.getExistOrder().isMultipleAgentCode()) {
            TextView textTotal = (TextView) convertView.findViewById(R.id.textTotal);
            if (!TextUtils.isEmpty(orderDetail.getAgentCode())) {
                textTotal.setText(orderDetail.getAgentCode());
            } else {
                textTotal.setText(R.string.total_text);
            }

            if (PrefManager.getEnableDarkMode(activity)) {
                textTotal.setTextColor(activity.getResources().getColor(R.color.white));
            }
        }
        // The row position is stored on the line as its tag.
        orderDetail.setTag(new Integer(position));

        convertView.setTag(orderDetail);
        showPrice(convertView, orderDetail);
        showProgress(convertView, orderDetail);
        showComment(convertView, orderDetail);
        convertView.setEnabled(true);
        RelativeLayout layoutDetail = ((RelativeLayout) convertView.findViewById(R.id.layoutDetail1));
        // Selection colour is looked up by position, the same key toggleSelection uses.
        if (multipleSelect > 0) {
            if (listSelected.containsKey(position)) {
                layoutDetail.setBackgroundColor(activity.getResources().getColor(R.color.blue_select_v2));
            } else {
                layoutDetail.setBackgroundColor(activity.getResources().getColor(R.color.list_dish_bg));
            }
        } else {
            layoutDetail.setBackgroundColor(activity.getResources().getColor(R.color.list_dish_bg));
        }
        if (PrefManager.getEnableDarkMode(activity)) {
            layoutDetail.setBackground(activity.getResources().getDrawable(R.drawable.border_gray_rectangle));
        }

    }

    /**
     * Leaves the text unchanged when the line has no name; debug builds append the sort key.
     */
    void updateDishName(View convertView, OrderDetail orderDetail) {
        TextView nameOfDish = (TextView) convertView.findViewById(R.id.editTextNameOfDish);
        if (PrefManager.getEnableDarkMode(activity)) {
            nameOfDish.setTextColor(activity.getResources().getColor(R.color.white));
        }
        String dishName = orderDetail.getDishName();
        if (!TextUtils.isEmpty(dishName)) {
            if (PrefManager.isDebug()) {
                dishName += Long.toString(orderDetail.getDishSort());
            }
            nameOfDish.setText(dishName);
        }
    }

    /*
   OrderDetail related data display
    */
    void showProgress(View convertView, OrderDetail orderDetail) {
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarProgress);
        TextView progress = (TextView) convertView.findViewById(R.id.textViewProgress);
        TextView updatedOn = (TextView) convertView.findViewById(R.id.textViewUpdatedOn);

        if (orderDetail.getStatus() >= 0 && orderDetail.getStatus() < OrderDetail.STATUS.PAID) {
            progressBar.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            updatedOn.setVisibility(View.VISIBLE);

            String[] arrayProgress = activity.getResources().getStringArray(R.array.order_progress_set_with_refund);


            String who = orderDetail.getUser();
            String lastUpdateTime = (String) DateUtils.getRelativeTimeSpanString(orderDetail.getInitialCreateTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            if (!TextUtils.isEmpty(who)) {
                lastUpdateTime += ("/" + who);
            }

            String oodTime = (String) DateUtils.getRelativeTimeSpanString(orderDetail.getModifiedTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            int status = orderDetail.getStatus();
            // A status beyond the string array shows "unknown status" with its number instead of
            // indexing past the end.
            if (status >= arrayProgress.length) {
                progress.setText(oodTime + "/unknown status(" + status + ")");
            } else {
                progress.setText(oodTime + "/" + arrayProgress[status]);
            }
            progressBar.setProgress(status);
            updatedOn.setText(activity.getString(R.string.created_text, lastUpdateTime));
        } else {
            progressBar.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            updatedOn.setVisibility(View.GONE);
        }
        if (PrefManager.getEnableDarkMode(activity)) {
            progress.setTextColor(activity.getResources().getColor(R.color.white));
            updatedOn.setTextColor(activity.getResources().getColor(R.color.white));
        }
    }

    /**
     * Fills price name, unit price, quantity and total for a reprint row, then picks a quantity
     * background from hold/fire and status.
     */
    void showPrice(View convertView, OrderDetail orderDetail) {
        TextView priceName = (TextView) convertView.findViewById(R.id.textShowPiceName);
        TextView priceValue = (TextView) convertView.findViewById(R.id.textShowPiceValue);
        TextView quantity = (TextView) convertView.findViewById(R.id.textShowQty);
        TextView totalPrice = (TextView) convertView.findViewById(R.id.textShowTotalPiceValue);
        TextView total = (TextView) convertView.findViewById(R.id.textTotal);
        // For a child whose price name parses as a number equal to its original price in the
        // current format, the parent's name is shown instead; a null name also falls back to the
        // parent name.
        if (orderDetail.getParentGlobalId() > 0) {
            String name = orderDetail.getPriceName();
            try {
                double value = manager.parseDoubleException(name);
                int ret = manager.comparePriceFormatted(formatter, value, orderDetail.getOriginalPriceVal(null));
                if (ret == 0) {
                    name = orderDetail.getParentName();
                }
            } catch (Exception ex) {
            }
            if (name == null) {
                name = orderDetail.getParentName();
            }
            priceName.setText(name);
        } else {
            priceName.setText(orderDetail.getPriceName());
        }

        if (orderDetail.getPriceValue() == 0) {
            priceValue.setText("");
        } else {
            priceValue.setText(manager.formatPrice(orderDetail.getPriceValue(), false));
        }
        quantity.setText(Integer.toString(orderDetail.getQuantity()));

        totalPrice.setText(manager.formatPrice(orderDetail.getTotalPrice(manager, formatter), false));
        // Order of tests matters: with hold/fire 1, below waiting-for-cooking gets the drag
        // background and exactly waiting-for-cooking the new one; otherwise
        // waiting-for-confirmation or below, then cancelled or zero quantity, then delivered or
        // later.
        if (holdFireStatus == 1 && orderDetail.getStatus() < OrderDetail.STATUS.WAITING_COOKING) {
            quantity.setBackgroundResource(R.drawable.button_qty_new_bg_drag);
        } else if (holdFireStatus == 1 && orderDetail.getStatus() <= OrderDetail.STATUS.WAITING_COOKING) {
            quantity.setBackgroundResource(R.drawable.button_qty_new_bg);
        } else if (orderDetail.getStatus() <= OrderDetail.STATUS.WAITING_CONFIRMATION) {
            quantity.setBackgroundResource(R.drawable.button_qty_new_bg);
        } else if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL || orderDetail.getQuantity() == 0) {
            if (orderDetail.isVoid()) {
                quantity.setBackgroundResource(R.drawable.button_qty_void_bg);
            } else {
                quantity.setBackgroundResource(R.drawable.button_qty_cancel_bg);
            }
        } else if (orderDetail.getStatus() >= OrderDetail.STATUS.DELIVERED) {
            quantity.setBackgroundResource(R.drawable.button_qty_done_bg);
        } else {
            quantity.setBackgroundResource(R.drawable.button_qty_progress_bg);
        }
        if (PrefManager.getEnableDarkMode(activity)) {
            priceName.setTextColor(activity.getResources().getColor(R.color.white));
            totalPrice.setTextColor(activity.getResources().getColor(R.color.white));
            priceValue.setTextColor(activity.getResources().getColor(R.color.white));
            total.setTextColor(activity.getResources().getColor(R.color.white));
        }
    }

    /**
     * Builds the comment from the line's comment, message, member text and cancel note, one per
     * line, and fills the seat area.
     */
    void showComment(View convertView, OrderDetail orderDetail) {
        TextView comment = (TextView) convertView.findViewById(R.id.textViewComment);
        int showSpecial = 0;
        String commentNote = orderDetail.getComment(false, false);

        //a comment ending in "(N%)" carries a percentage; a negative one hides the comment
        if (commentNote.contains("(") && commentNote.contains(")") && commentNote.contains("%")) {
            // Drops the last two characters and reads the number after the first "(": "Less sugar
            // (-5%)" gives -5 and hides the comment, "Extra (10%)" gives 10; a parse failure gives
            // 0 and the comment shows.
            try {
                String specialNote = commentNote.substring(0, commentNote.length() - 2);
                showSpecial = Integer.parseInt(specialNote.split("\\(")[1]);
            } catch (Exception ex) {
                showSpecial = 0;
            }
        }

        // Message, member text and cancel note are each appended on a new line when present.
        if (!TextUtils.isEmpty(orderDetail.getMessage())) {
            if (TextUtils.isEmpty(commentNote)) {
                commentNote = "" + orderDetail.getMessage();
            } else {
                commentNote += "\n" + orderDetail.getMessage();
            }
        }
        if (!TextUtils.isEmpty(orderDetail.getItemMember())) {
            if (TextUtils.isEmpty(commentNote)) {
                commentNote = orderDetail.getItemMember();
            } else {
                commentNote += "\n" + orderDetail.getItemMember();
            }
        }
        if (!TextUtils.isEmpty(orderDetail.getCancelNote())) {
            if (TextUtils.isEmpty(commentNote)) {
                commentNote = "--- " + orderDetail.getCancelNote() + " ---";
            } else {
                commentNote += "\n" + "--- " + orderDetail.getCancelNote() + " ---";
            }
        }
        if (TextUtils.isEmpty(commentNote)) {
            comment.setVisibility(View.GONE);
        } else {
            if (showSpecial < 0) {
                comment.setVisibility(View.GONE);
            } else {
                comment.setVisibility(View.VISIBLE);
                comment.setText(commentNote);
            }
        }

        //show Seat data
        LinearLayout layout_seat = ((LinearLayout) convertView.findViewById(R.id.layout_seat));
        // Seat is shown only for top-level lines with a seat value.
        if (orderDetail.getParentGlobalId() > 0 || TextUtils.isEmpty(orderDetail.getSeat())) {
            layout_seat.setVisibility(View.GONE);
        } else {
            layout_seat.setVisibility(View.VISIBLE);
            TextView seat = (TextView) convertView.findViewById(R.id.textSeat);

            seat.setText(orderDetail.getSeat());
            ImageView buttonSeat = (ImageView) convertView.findViewById(R.id.buttonSeat);
            manager.getUI().setSeat(buttonSeat, orderDetail.getSeat());
        }

        if (PrefManager.getEnableDarkMode(activity)) {
            comment.setTextColor(activity.getResources().getColor(R.color.white));
        }

    }

    /**
     * Fills the order header row; it is static so other screens can use it with their own adapter.
     */
    public static void updateQuickOrderItemHeader(final Activity context, final DishManager manager, final Order order, final QuickOrderItemAdapter adapter, View convertView) {
        ImageView imageViewStatus = (ImageView) convertView.findViewById(R.id.iv_status);
        ImageView imageViewDelete = (ImageView) convertView.findViewById(R.id.buttonDeleteOrder);
        ImageView imageViewEdit = (ImageView) convertView.findViewById(R.id.buttonEditOrder);//header row
        TextView textViewOrderNo = (TextView) convertView.findViewById(R.id.textViewOrderNo);
        ImageView imageViewType = (ImageView) convertView.findViewById(R.id.imageViewType);
        TextView textViewType = (TextView) convertView.findViewById(R.id.textViewType);
        ImageView imageViewBookmark = (ImageView) convertView.findViewById(R.id.iv_bookmark);
        View viewTableInfo = convertView.findViewById(R.id.viewTableInfo);
        TextView layout_left_title1 = (TextView) convertView.findViewById(R.id.textViewTableInfo1);
        TextView layout_left_title2 = (TextView) convertView.findViewById(R.id.textViewTableInfo2);
        TextView layout_right_title2 = (TextView) convertView.findViewById(R.id.textViewTitle2);
        TextView layout_right_title3 = (TextView) convertView.findViewById(R.id.textViewTitle3);//membership..
        TextView layout_right_subTitle1 = (TextView) convertView.findViewById(R.id.textViewSubTitle1);
        TextView layout_right_subTitle2 = (TextView) convertView.findViewById(R.id.textViewSubTitle2);
        UIManager.setStatusIcon(order, order.getStatus(), imageViewStatus);
        String receiptNo = "";
        // Orders with status 0 or more show a receipt label chosen by cancel or void, reopen,
        // refund or paid.
        if (order.getStatus() >= 0) {
            if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
                if (order.isVoid()) {
                    receiptNo = context.getString(R.string.msg_void) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
                } else {
                    receiptNo = context.getString(R.string.msg_cancel) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
                }
            } else if (order.isReopen()) {
                if (order.getStatus() == OrderDetail.STATUS.PAID) {
                    receiptNo = context.getString(R.string.msg_reopen_paid) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
                } else {
                    receiptNo = context.getString(R.string.msg_reopen) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
                }
            } else if (order.isRefund()) {
                receiptNo = context.getString(R.string.msg_refund) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
            } else {
                if (order.getStatus() == OrderDetail.STATUS.PAID) {
                    receiptNo = context.getString(R.string.msg_paid) + ": " + DishManager.formatOrderNo(order.getReceiptNo());
                } else {
                    receiptNo = context.getString(R.string.no_text, DishManager.formatOrderNo(order.getReceiptNo()));
                }
            }
            textViewOrderNo.setText(receiptNo);
            imageViewDelete.setVisibility(View.GONE);
        } else {
            // A new order shows a delete button that asks a BrowseQuick host to cancel it.
            textViewOrderNo.setText(R.string.title_new_order);
            imageViewDelete.setVisibility(View.VISIBLE);
            imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof BrowseQuick) {
                        ((BrowseQuick) context).onClickCancelExistingOrder(v);
                    }
                }
            });

        }


        // The closed-order block shows for orders paid or later unless a partner status is set and
        // below delivered; the edit button is hidden in that case.
        if (order.getStatus() >= OrderDetail.STATUS.PAID && (order.getStatusPartner() <= 0 || order.getStatusPartner() >= OrderDetail.STATUS_PARTNER.DELIVERED)) {
            imageViewEdit.setVisibility(View.GONE);
            View viewPaid = convertView.findViewById(R.id.viewPaid);
            viewPaid.setVisibility(View.VISIBLE);
            TextView textViewTitle4 = (TextView) convertView.findViewById(R.id.textViewTitle4);
            TextView textViewTitle5 = (TextView) convertView.findViewById(R.id.textViewTitle5);
            showClosedTime(context, textViewTitle5, order.getLastClosedTime());
            // The user is looked up under "CANCEL" for cancelled orders and "PAID" otherwise.
            String user = order.getUser((order.getStatus() == OrderDetail.STATUS.CANCEL ? "CANCEL" : "PAID"));

            if (TextUtils.isEmpty(user)) {
                textViewTitle4.setVisibility(View.GONE);
            } else {
                textViewTitle4.setVisibility(View.VISIBLE);
                textViewTitle4.setText(context.getString(R.string.cashier_text, user));
            }
            if (PrefManager.getEnableDarkMode(context)) {
                viewPaid.setBackgroundColor(context.getResources().getColor(R.color.black));
                textViewTitle4.setTextColor(context.getResources().getColor(R.color.white));
                textViewTitle5.setTextColor(context.getResources().getColor(R.color.white));
            }
        } else {
            imageViewEdit.setVisibility(View.VISIBLE);
            View viewPaid = convertView.findViewById(R.id.viewPaid);
            viewPaid.setVisibility(View.GONE);

        }

        // Partner status text shows only when a partner status is set.
        if (order.getStatusPartner() > 0) {
            View viewPartner = convertView.findViewById(R.id.viewPartner);
            viewPartner.setVisibility(View.VISIBLE);
            TextView textViewTitle6 = (TextView) convertView.findViewById(R.id.textViewTitle6);
            String status = OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg());
            textViewTitle6.setText(context.getString(R.string.partner_text, status));
            if (PrefManager.getEnableDarkMode(context)) {
                convertView.findViewById(R.id.viewPartner).setBackgroundColor(context.getResources().getColor(R.color.black));
                textViewTitle6.setTextColor(context.getResources().getColor(R.color.white));
            }
        } else {
            convertView.findViewById(R.id.viewPartner).setVisibility(View.GONE);
        }
        UIManager.setTypeIcon(order, imageViewType, textViewType);
        BookmarkManager.setIcon(context, manager, imageViewBookmark, order, adapter, imageViewType);
        String tableName = order.getTablePrint(manager);
        String pax = context.getString(R.string.pax_text, Integer.toString(order.getNoPax()));
        layout_left_title1.setText(tableName);
        layout_left_title2.setText(pax);
        // The order comes from the view's tag; only waiters may change the table, and only before
        // payment, with the current table copied to the from-table first.
        viewTableInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context != null && v.getTag() != null && v.getTag() instanceof Order) {
                    Order order = (Order) v.getTag();
                    if (manager.isUserWaiter()) {
                        if (order.getStatus() >= OrderDetail.STATUS.PAID) {
                            AlertUtils.showToast(context, R.string.msg_edit_table_not_allowed_after_paid);
                        } else {
                            String newTableName = order.getTable().getTableNo();
                            order.getFromTable().setTable(newTableName);
                            QuickOrderItemAdapter.showTableDialog(manager, (Order) v.getTag(), null, adapter);
                        }
                    } else {
                        AlertUtils.showToast(context, R.string.msg_change_table_permission);
                    }
                }
            }
        });
        // The tag is set on each header fill, so the click reads the order bound last.
        viewTableInfo.setTag(order);
        if (!TextUtils.isEmpty(order.getMembership())) {
            layout_right_title3.setText(context.getString(R.string.text_member, order.getMembership()));
            layout_right_title3.setVisibility(View.VISIBLE);
        } else {
            layout_right_title3.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(order.getAgentCode())) {
            layout_right_title2.setVisibility(View.VISIBLE);
            layout_right_title2.setText(context.getString(R.string.text_agent, order.getAgentCode()));
            if (PrefManager.getEnableDarkMode(context)) {
                convertView.findViewById(R.id.view_agent).setBackgroundColor(context.getResources().getColor(R.color.black));
                layout_right_title2.setTextColor(context.getResources().getColor(R.color.white));
            }
        } else {
            layout_right_title2.setVisibility(View.GONE);
        }
        // Item count and created time use the order's total dish count and first creation time.
        layout_right_subTitle1.setText(context.getString(R.string.item_text, Integer.toString(order.getTotalDishCount())));

        showCreatedTime(context, layout_right_subTitle2, order.getFirstCreateTime());

        if (PrefManager.getEnableDarkMode(context)) {
            textViewType.setTextColor(context.getResources().getColor(R.color.black));
            convertView.findViewById(R.id.layoutMain).setBackgroundColor(context.getResources().getColor(R.color.black));
            convertView.findViewById(R.id.layout_subTitle).setBackgroundColor(context.getResources().getColor(R.color.white));
            layout_right_subTitle1.setTextColor(context.getResources().getColor(R.color.black));
            layout_right_subTitle2.setTextColor(context.getResources().getColor(R.color.black));
        }

    }

    /**
     * Shows the table and pax dialog built by the UI manager for the order; nothing opens when it
     * returns null.
     */
    public static void showTableDialog(final DishManager manager, final Order order, Button uiCaller, QuickOrderItemAdapter adapter) {
        String[] str = PrefManager.getTablesArray();
        boolean isNumeric = true;
        for (String s : str) {
            if (!TextUtils.isDigitsOnly(s)) {
                isNumeric = false;
                break;
            }
        }
        if (isNumeric) {
            Dialog dialog = manager.getUI().createTablePaxDialog(order, uiCaller, null, adapter, null, true);
            if (dialog != null) {
                dialog.show();
            }
        } else {
            Dialog dialog = manager.getUI().createTablePaxDialog(order, uiCaller, null, adapter, null, true);

            if (dialog != null) {
                dialog.show();
            }
        }

    }

    /**
     * Shows only the time for today and the date for other days, both in short format.
     */
    static void showCreatedTime(Context context, TextView tv, long time) {
        String createdTime = (String) DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
        tv.setText(context.getString(R.string.created_text, createdTime));
    }

    static void showClosedTime(Context context, TextView tv, long time) {
        String closedTime = (String) DateUtils.formatSameDayTime(time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
        tv.setText(context.getString(R.string.closed_text, closedTime));
    }

    /**
     * Cancels a line and logs the action; for a top-level line every child whose parent global id
     * equals its initial creation time is cancelled too.
     */
    public void setCancel(OrderDetail od) {
        setAction("CANCEL", od);
        od.setStatus(OrderDetail.STATUS.CANCEL);
        od.setPrevStatus(OrderDetail.STATUS.CANCEL);
        od.setDirty(true);
        // Children are not cascaded from a child line or when no order is set.
        if (this.order != null && od.getParentGlobalId() <= 0) {
            long parentId = od.getInitialCreateTime();
            for (OrderDetail sub : this.order.getAll(false)) {
                if (sub.getParentGlobalId() == parentId) {
                    setAction("CANCEL", sub);
                    sub.setStatus(OrderDetail.STATUS.CANCEL);
                    sub.setPrevStatus(OrderDetail.STATUS.CANCEL);
                    sub.setDirty(true);
                }
            }
        }
    }


    /**
     * Same logging as setAction(OrderDetail, String), with the arguments in the other order.
     */
    public void setAction(String action, OrderDetail od) {
        od.logAction(action, PrefManager.getActorInfo(activity));
    }

    public int getStatus(OrderDetail od) {
        return od.getStatus();
    }

    /**
     * Index 0 or below, including -1 for dirty or new, gives orange; any positive index gives
     * grey.
     */
    public static int getColorResource(int index) {
        if (index <= 0) {
            return android.R.color.holo_orange_light;
        }
        return android.R.color.darker_gray;
    }
}
