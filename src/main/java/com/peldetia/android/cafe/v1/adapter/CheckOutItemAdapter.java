/*
 * Feeds the checkout list with an order's lines (OrderDetail) plus a few leading action rows:
 * payment, print bill, print preview, add order, confirm and membership. The constructor picks
 * which of those rows appear from the checkout mode, the user's role and preferences. getCount,
 * getItemViewType and getItem each walk the same sequence of leading rows by hand, so a change to
 * one has to be made in all three. getView then picks a layout from the runtime type of getItem's
 * result: OrderDetail for dish rows, Double for the payment row and Integer for button rows.
 * Multi-select state lives in listSelected, keyed by list index, and every notifyDataSetChanged
 * also makes the CheckOut activity reload and redraw its header and footer.
 */
package com.peldetia.android.cafe.v1.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v1.adapter.checkout.Payment;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.AbstractJSON;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.evlemex.keyboard.CustomKeyboard;

public class CheckOutItemAdapter extends BaseAdapter {

    /**
     * Row view types that getItemViewType returns. DISH is 0, which is also the fallback for every
     * order line and for every row in multi-select mode; the seven values match getViewTypeCount.
     */
    public interface VIEW {
        public final static int DISH = 0;
        public final static int PAYMENT = 1;
        public final static int ADD = 2;
        public final static int BILLING = 3;
        public final static int PRINTING = 4;
        public final static int PRINTING_PREVIEW = 5;
        public final static int MEMBERSHIP = 6;
    }

    DishManager manager = null;
    Order curOrder = null;

    /**
     * The show flags are set in the constructor and decide how many leading rows come before the
     * order lines.
     */
    boolean showPayment;
    boolean showConfirmOrderOrPrintBill;
    boolean showMembership;
    boolean showPrintBill;
    boolean showAdd;
    boolean showProgress;
    /**
     * Menu id of the multi-select action in progress; isItemSelectable uses it to decide which
     * lines can be picked.
     */
    private int miltipleSelectActionItemId;

    /**
     * Multi-select state: 0 is off, 1 is on with nothing preselected, 2 selects every selectable
     * line. Any value of 1 or more hides the leading rows, so adapter positions equal list
     * indices.
     */
    int multipleSelect = 0;
    CheckOut activity = null;

    /**
     * Sorted order lines, built lazily by getListOrderDetail or replaced by updateOrderCache.
     * Positions of dish rows are offsets into this list.
     */
    List<OrderDetail> cacheOrderDetail = null;

    /**
     * Selected lines keyed by their index in cacheOrderDetail. This only works while multi-select
     * hides the leading rows, because getView looks rows up by adapter position.
     */
    HashMap<Integer, OrderDetail> listSelected = null;

    OnClickListener onClickListener = null;
    OnLongClickListener onLongClickListener = null;

    OnClickListener onDeleteClickListener = null;

    CheckOut.Mode mode;

    /**
     * Hold/fire preference: 0 hides the fire icon entirely, 1 turns on the hold/fire controls and
     * their qty backgrounds.
     */
    int holdFireStatus = 0;
    /**
     * When false, lines with hold state 1 are drawn as held rather than fired.
     */
    boolean defaultFire = true;

    CustomKeyboard mCustomKeyboard = null;

    /**
     * Taken once in the constructor. Every line fired through this adapter gets this same fire
     * time, not the moment of the tap.
     */
    long curTime = 0;

    /**
     * Built on the first payment row that getView binds, and reused after that; getPayment returns
     * null until then.
     */
    Payment mPayment = null;

    public DecimalFormat formatter = null;

    /**
     * Fixes the currency format, hold/fire defaults and row flags once. updateOrderCache can
     * change the mode later, but these flags are never recomputed.
     */
    public CheckOutItemAdapter(CheckOut activity,
                               CustomKeyboard mCustomKeyboard, Order oldOrder,
                               CheckOut.Mode mode) {
        manager = DishManager.getInstance();

        this.activity = activity;
        this.curOrder = oldOrder;
        if (curOrder != null) {
            // Prefer the order's own currency format so prices follow that order; the global
            // format is only used when no order is given.
            formatter = curOrder.getFormatterCurrency();
        } else {
            formatter = DishManager.getInstance().getCurrencyFormat(false);
        }

        this.mode = mode;
        this.mCustomKeyboard = mCustomKeyboard;

        // With hold/fire enabled, a stored default status of 0 means new lines start held; any
        // other value means they fire by default.
        holdFireStatus = PrefManager.getHoldFire(activity);
        if (holdFireStatus == 1) {
            int defaultStatus = PrefManager.getDefaultHoldFireStatus(activity);
            if (defaultStatus == 0)
                defaultFire = false;
            else
                defaultFire = true;
        } else {
            defaultFire = true;
        }

        listSelected = new HashMap<Integer, OrderDetail>();

        // PENDING is tested first, so a cashier in pending mode gets no payment row, but does get
        // the confirm button.
        if (mode == CheckOut.Mode.PENDING) {
            showPayment = false;
            showConfirmOrderOrPrintBill = true;
        } else if (manager.isUserCashier() == true) // For Cashiers
        {
            showPayment = true;
            showConfirmOrderOrPrintBill = true;
            // The membership row needs both a plan level above 1 and the checkout preference; only
            // cashiers outside pending mode can get it here.
            if (MyPlan.getPlanMembership(activity) > 1 && PrefManager.getCheckoutAddMemberships(activity))
                showMembership = true;

        } else // For Manager or Waiter
        {
            showPayment = false;
            showConfirmOrderOrPrintBill = false;

            User user = manager.getLogin();
            if (user != null) {
                // Print bill rows depend on the waiter or manager's permission; if no one is
                // logged in, the flag stays false.
                showPrintBill = user.canAccessPrintBill();
            }

        }

        // Finished orders (paid, refunded or cancelled) lose the add and confirm rows, whatever
        // was decided above.
        if (mode == CheckOut.Mode.PAID || mode == CheckOut.Mode.REFUND
                || mode == CheckOut.Mode.CANCEL) {
            showAdd = false;
            showConfirmOrderOrPrintBill = false;

            if (MyPlan.getPlanMembership(activity) <= 1 && !PrefManager.isClient())
                MyPlan.getPlanMembership(activity);
        } else {
            showAdd = true;
        }

        curTime = System.currentTimeMillis();
    }

    public void setOnDeleteClickListener(OnClickListener listener) {
        onDeleteClickListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(OnLongClickListener longListener) {
        onLongClickListener = longListener;
    }

    /**
     * Binds a new order and mode and rebuilds the line cache sorted by creation date. resetCache
     * runs first, so the order recomputes its lines instead of returning stale ones.
     */
    public List<OrderDetail> updateOrderCache(Order order, CheckOut.Mode mode) {
        this.curOrder = order;
        this.mode = mode;
        order.resetCache();
        cacheOrderDetail = order.getAllByCreationDate(true);
        return cacheOrderDetail;
    }

    /**
     * Rebinds the order without touching the mode, and uses the order's new-order sorting instead
     * of creation date.
     */
    public List<OrderDetail> updateOrderCache(Order order) {
        this.curOrder = order;
        cacheOrderDetail = order.getAllWithNewOrderSorting(false);
        return cacheOrderDetail;
    }

    /**
     * Re-sorts the cached lines in place by order sequence. Because the list is shared, positions
     * and selection keys taken before this call no longer point to the same lines.
     */
    public void refreshSortList() {
        if (cacheOrderDetail != null) {
            OrderDetailSort listSort = new OrderDetailSort(
                    OrderDetailSort.SORT.ORDER_SEQUENCE, true, true);
            listSort.sortForOrder(cacheOrderDetail);
            // Testing
            int idx = 1;
            for (OrderDetail e : cacheOrderDetail) {
                Log.d("###LIST####", "No " + idx + " " + e.getDishName() + " ("
                        + e.getCreateTime() + ")");
                idx++;
            }
        } else {
            Log.d("###LIST####", "Empty current order!");
        }

    }

    /**
     * Along with the usual refresh, asks the activity to reload without a full reset and to redraw
     * its header and footer.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        activity.reload(false);
        activity.updateHeaderFooter();
    }

    /**
     * Calls the superclass change notification rather than invalidation, so list observers only
     * see a data change; the activity gets reload(true).
     */
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetChanged();
        activity.reload(true);
        activity.updateHeaderFooter();
    }

    public Payment getPayment() {
        return mPayment;
    }

    public void setActionForMultipleSelect(int menuId) {
        miltipleSelectActionItemId = menuId;
    }

    /**
     * Example: for the discount action, a line is selectable only when its status is strictly
     * between WAITING_CONFIRMATION and PAID. Any action id not listed here makes nothing
     * selectable.
     */
    private boolean isItemSelectable(OrderDetail item) {
        switch (miltipleSelectActionItemId) {

            case R.id.action_discount:
                if (item.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION && item.getStatus() < OrderDetail.STATUS.PAID)
                    return true;
                break;
            case R.id.action_cancel_order:
                //Can not cancel the item which serve progressing
                if (item.getStatus() == OrderDetail.STATUS.CANCEL)
                    return false;

                // Lines not yet confirmed can be cancelled by anyone; confirmed lines only by a
                // cashier.
                if (item.getStatus() <= OrderDetail.STATUS.WAITING_CONFIRMATION)
                    return true;
                if (manager.isUserCashier() == true) // For Cashiers
                    return true;
                break;
            case R.id.action_print_order:
                return true;
            case R.id.action_spilt_order:
                //Can not split the item which cancelled
                if (item.getStatus() == OrderDetail.STATUS.CANCEL)
                    return false;

                return true;
        }
        return false;
    }

    /**
     * Turns multi-select off without notifying, so the caller has to refresh the list itself.
     */
    public void resetSelect() {
        multipleSelect = 0;
        listSelected.clear();
    }

    /**
     * 0 or 1 clears the selection, 2 fills it with every selectable line, and any larger value
     * keeps the current selection. All of them store the mode and refresh.
     */
    public void setMutipleSelect(int active) {
        multipleSelect = active;
        if (active <= 1)
            listSelected.clear();
        else if (active == 2) // select all
        {
            listSelected.clear();
            // Keys are indices in the cached list, which match adapter positions once
            // multipleSelect is nonzero.
            List<OrderDetail> item = getListOrderDetail();
            for (int i = 0; i < item.size(); i++) {
                if (isItemSelectable(item.get(i)) == true)
                    listSelected.put(i, item.get(i));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Flips the line at this position in or out of the selection, then refreshes so getView
     * redraws its highlight.
     */
    public void toggleSelection(final int position, OrderDetail item) {
        if (listSelected.containsKey(position) == true) {
            listSelected.remove(position);
        } else {
            listSelected.put(position, item);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return listSelected.size();
    }

    /**
     * Returns a new list, so changing it does not change the selection; the order follows HashMap
     * iteration, not list position.
     */
    public List<OrderDetail> getSelectedOrder() {
        final List<OrderDetail> selectedItem = new ArrayList<OrderDetail>(
                listSelected.values());
        return selectedItem;
    }

    public Order getExistingOrder() {
        return curOrder;
    }

    /**
     * Builds the cache on first use. curOrder must be non-null by then, or the call fails.
     */
    public List<OrderDetail> getListOrderDetail() {
        if (cacheOrderDetail == null) {
            cacheOrderDetail = curOrder.getAllByCreationDate(true);
        }
        return cacheOrderDetail;
    }

    @Override
    public int getViewTypeCount() {
        // One type per VIEW constant (0 to 6); the list recycles row views only between rows of
        // the same type.
        return 7;
    }

    /**
     * Maps a position to a leading row type, moving position down past each earlier row. Example:
     * a cashier with an open order and membership gets 0 PAYMENT, 1 PRINTING, 2 PRINTING_PREVIEW,
     * 3 ADD, 4 MEMBERSHIP; anything later is DISH.
     */
    @Override
    public int getItemViewType(int position) {
        if (multipleSelect == 0) {
            if (showPayment == true) {
                // Finished orders keep only the payment row and the optional membership row before
                // the lines.
                if (mode == CheckOut.Mode.PAID || mode == CheckOut.Mode.REFUND
                        || mode == CheckOut.Mode.CANCEL) {
                    if (position == 0) {
                        return VIEW.PAYMENT;
                    }
                    position--;
                    if (showMembership && position == 0) {
                        return VIEW.MEMBERSHIP;
                    }
                } else {
                    if (position == 0) {
                        return VIEW.PAYMENT;
                    }
                    position--;

                    if (position == 0) {
                        return VIEW.PRINTING;
                    }
                    position--;

                    if (position == 0) {
                        return VIEW.PRINTING_PREVIEW;
                    }
                    position--;

                    if (position == 0) {
                        return VIEW.ADD;
                    }
                    position--;
                    if (showMembership && position == 0) {
                        return VIEW.MEMBERSHIP;
                    }
                }
            } else {
                // Without the payment row, print bill and preview come first when allowed.
                if (showPrintBill == true) {
                    if (position == 0) {
                        return VIEW.PRINTING;
                    }
                    if (--position == 0) {
                        return VIEW.PRINTING_PREVIEW;
                    }
                    position--;
                }
                if (showAdd == true && position == 0) {
                    return VIEW.ADD;
                }
                // Position is moved down here even when showAdd is false, unlike getCount and
                // getItem, which skip rows that are hidden.
                position--;
                if (showConfirmOrderOrPrintBill == true && position == 0) {
                    return VIEW.BILLING;
                }
                position--;
                if (showMembership && position == 0) {
                    return VIEW.MEMBERSHIP;
                }
            }
        }
        // Order lines, and every row in multi-select mode, are DISH.
        return 0;
    }

    @Override
    public int getCount() {

        int count = 0;
        // Counts order lines first; multi-select returns just that, because the leading rows are
        // hidden.
        count = getListOrderDetail().size();
        if (multipleSelect >= 1)
            return count;

        if (showPayment == true) {
            if (mode == CheckOut.Mode.PAID || mode == CheckOut.Mode.REFUND
                    || mode == CheckOut.Mode.CANCEL) {
                count++;
                if (showMembership)
                    count++;
                return count;
            } else {
                // Four fixed rows for a cashier on an open order: payment, print, preview and add.
                count++;
                count++;
                count++;
                count++;
                if (showMembership)
                    count++;
                return count;
            }
        } else {
            // Print bill brings two rows: print and preview.
            if (showPrintBill == true)
                count += 2;
            if (showAdd == true)
                count++;
            if (showConfirmOrderOrPrintBill == true)
                count++;
            if (showMembership)
                count++;
            return count;
        }
    }

    /**
     * For dish rows, subtracts the leading rows to get a list index. Other rows return a marker
     * that getView switches on: the subtotal for payment, or the VIEW constant itself for buttons.
     */
    @Override
    public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case VIEW.DISH:
                if (multipleSelect == 0) {
                    if (showPayment == true) {
                        if (mode == CheckOut.Mode.PAID
                                || mode == CheckOut.Mode.REFUND
                                || mode == CheckOut.Mode.CANCEL) {
                            position--;
                            if (showMembership)
                                position--;
                        } else {
                            // Example: cashier, open order, membership on: five leading rows, so
                            // adapter position 7 reads list index 2.
                            if (showMembership)
                                position -= 5;
                            else
                                position -= 4;
                        }
                    } else {
                        if (showPrintBill == true)
                            position -= 2;
                        if (showAdd == true)
                            position--;
                        if (showConfirmOrderOrPrintBill == true)
                            position--;
                        if (showMembership)
                            position--;
                    }
                }
                return getListOrderDetail().get(position);
            case VIEW.PAYMENT:
                // getView treats a Double entry as the payment row, so this subtotal's boxed type
                // decides which layout is used.
                return curOrder.getSubTotalAmount();
            case VIEW.ADD:
                // Button rows return their VIEW constant boxed as Integer; getView compares it
                // against the constants to pick the label and icon.
                return VIEW.ADD;
            case VIEW.BILLING:
                return VIEW.BILLING;
            case VIEW.PRINTING:
                return VIEW.PRINTING;
            case VIEW.PRINTING_PREVIEW:
                return VIEW.PRINTING_PREVIEW;
            case VIEW.MEMBERSHIP:
                return VIEW.MEMBERSHIP;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a layout only when no view is recycled. It picks the layout from the entry type:
     * detail layout for OrderDetail, payment layout for Double, button layout for Integer. It then
     * binds the row by that same type.
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View rowView = v;

        Object entry = getItem(position);

        if (rowView == null) {
            if (entry instanceof OrderDetail) {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                rowView = inflater.inflate(
                        R.layout.show_checkout_detail_layout_detail, null);
            } else if (entry instanceof Double)// payment
            {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                rowView = inflater.inflate(
                        R.layout.show_checkout_detail_layout_payment, null);
            } else if (entry instanceof Integer)// add order & print & confirm
            // bill button
            {
                LayoutInflater inflater = LayoutInflater.from(parent
                        .getContext());
                rowView = inflater.inflate(
                        R.layout.show_checkout_detail_layout_add_order, null);
            }
        }

        if (entry instanceof OrderDetail) {
            OrderDetail item = (OrderDetail) entry;
            if (item.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                return null;
            }

            ImageView fire = null;

            fire = (ImageView) rowView.findViewById(R.id.imageViewFire);
            // The clicked view carries the line in its tag, so the click listener below works on
            // the right item even after the row is recycled.
            fire.setTag(item);

            // The sub-item marker shows only on lines that have a parent line.
            if (item.getParentGlobalId() > 0)
                rowView.findViewById(R.id.imageViewSub).setVisibility(
                        View.VISIBLE);
            else
                rowView.findViewById(R.id.imageViewSub).setVisibility(View.GONE);
            if (fire != null) {
                if (holdFireStatus == 0) {
                    fire.setVisibility(View.GONE);

                } else {
                    // Only lines at or before WAITING_COOKING can be held or fired; later lines
                    // hide the icon and skip the listener setup.
                    if (item.getStatus() <= OrderDetail.STATUS.WAITING_COOKING)
                        fire.setVisibility(View.VISIBLE);
                    else {
                        fire.setVisibility(View.GONE);
                        fire = null;
                    }

                    if (fire != null) {
                        // Shows the hold icon for state 0, and for state 1 when lines are not
                        // fired by default. Example: defaultFire false and state 1 gives the hold
                        // icon; with defaultFire true, state 1 shows fire.
                        if (item.getHoldFire() == 0 // NORMAL
                                || (!defaultFire && item.getHoldFire() == 1) // hold without default fire
                                ) {
                            fire.setImageResource(R.drawable.icon_hold);
                        } else // HOLD
                        {
                            fire.setImageResource(R.drawable.icon_fire);
                        }

                        fire.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                OrderDetail item = (OrderDetail) v.getTag();
                                // Same test as the icon choice, so a tap flips whatever the icon
                                // shows: a fired line goes back to 0 with no fire time.
                                if (item.getHoldFire() != 0
                                        && (item.getHoldFire() != 1 || defaultFire)) // HOLD
                                {
                                    item.setHoldFire(0);
                                    item.setFireTime(0);
                                    // Already confirmed lines go back to WAITING_COOKING so they
                                    // flow on normally.
                                    if (item.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION)
                                        manager.getUI().setOrderStatus(item, OrderDetail.STATUS.WAITING_COOKING); // Let
                                    // this
                                    // item
                                    // firing
                                } else {
                                    // Lines not yet synced (global id 0 or below) get state 3,
                                    // synced lines get state 2; both carry the adapter's creation
                                    // time as fire time.
                                    if (item.getGlobalId() <= 0) {
                                        item.setHoldFire(3);
                                    } else {

                                        item.setHoldFire(2);
                                    }
                                    item.setFireTime(curTime);
                                    // Confirmed lines get status -1 so their kitchen progress
                                    // starts over.
                                    if (item.getStatus() > OrderDetail.STATUS.WAITING_CONFIRMATION) {
                                        // If the dish already confirmed, reset
                                        // its status.
                                        manager.getUI().setOrderStatus(item,
                                                -1);
                                    }
                                }
                                // Synced lines are marked clean so this hold/fire change is not
                                // pushed to the server as a normal update.
                                if (item.getGlobalId() > 0L) {
                                    item.setDirty(false);// This will skip
                                    // update fire item to
                                    // server
                                }

                                // Redraws only the tapped icon: state 0 shows hold and every other
                                // state shows fire, without refreshing the whole list.
                                if (v instanceof ImageView) {
                                    if (item.getHoldFire() == 0) {
                                        ((ImageView) v)
                                                .setImageResource(R.drawable.icon_hold);
                                    } else {
                                        ((ImageView) v)
                                                .setImageResource(R.drawable.icon_fire);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            Dish d = manager.getDish(item.getDishId());
            Log.d("==dishname", item.getDishName());
            TextView dishname = (TextView) rowView
                    .findViewById(R.id.editTextNameOfDish);
            if (PrefManager.getEnableDarkMode(activity))
                dishname.setTextColor(activity.getResources().getColor(
                        R.color.white));
            // Base dish display runs first; updateDishForSVC then writes over the name with the
            // line's own name, with the [NPT] marker replaced.
            manager.getUI().displayDishBasic(d, rowView, false, 0, false);
            updateDishForSVC(rowView, item);

            // Lines whose dish is missing, open dishes, and every line in debug mode also get
            // updateDishName, which in debug adds the sort value.
            if (d == null) {
                updateDishName(rowView, item);
            } else if (PrefManager.isDebug() || d.isOpen()) {
                updateDishName(rowView, item);
            }

            // With several agent codes on one order, the total label shows each line's agent code,
            // or the default total text when the line has none.
            if (curOrder.isMultipleAgentCode()) {
                TextView textTotal = (TextView) rowView
                        .findViewById(R.id.textTotal);
                if (TextUtils.isEmpty(item.getAgentCode())) {
                    textTotal.setText(R.string.total_text);
                } else {
                    textTotal.setText(item.getAgentCode());
                }
                if (PrefManager.getEnableDarkMode(activity))
                    textTotal.setTextColor(activity.getResources().getColor(
                            R.color.white));
            }

            // Stores the position on the line and the line on the row, so click listeners can get
            // both from the clicked view.
            item.setTag(new Integer(position));
            rowView.setTag(item);
            if (onClickListener != null)
                rowView.setOnClickListener(onClickListener);

            if (onLongClickListener != null)
                rowView.setOnLongClickListener(onLongClickListener);

            showPrice(rowView, item);
            showProgress(rowView, item);
            showComment(rowView, item);

            rowView.setEnabled(true);
            RelativeLayout body = (RelativeLayout) rowView
                    .findViewById(R.id.layoutDetail1);
            // In multi-select mode, selected lines are highlighted, unselectable ones are greyed
            // and disabled, and the rest keep the normal background.
            if (multipleSelect > 0) {
                if (isItemSelectable(item) == true) {
                    if (listSelected.containsKey(position)) {
                        body.setBackgroundColor(activity.getResources()
                                .getColor(R.color.blue_select_v2));
                    } else
                        body.setBackgroundColor(activity.getResources()
                                .getColor(R.color.list_dish_bg));
                } else {
                    body.setBackgroundColor(activity.getResources().getColor(
                            R.color.disable_grey_v2));
                    rowView.setEnabled(false);
                }
            } else {
                body.setBackgroundColor(activity.getResources().getColor(
                        R.color.list_dish_bg));
            }
            // Dark mode swaps the background for a bordered drawable after the color is set, so it
            // replaces the selection color too.
            if (PrefManager.getEnableDarkMode(activity))
                body.setBackground(activity.getResources().getDrawable(R.drawable.border_gray_rectangle));
        } else if (entry instanceof Double) {
            updatePayment(rowView, curOrder);

        } else if (entry instanceof Integer) {
            Integer id = (Integer) entry;
            TextView title = (TextView) rowView
                    .findViewById(R.id.textViewButton);
            ImageView icon = (ImageView) rowView
                    .findViewById(R.id.imageViewButton);
            ImageView imageDeleteButton = (ImageView) rowView
                    .findViewById(R.id.imageDeleteButton);

            if (PrefManager.getEnableDarkMode(activity)) {
                rowView.findViewById(R.id.layoutAddOrder).setBackground(activity.getResources().getDrawable(R.drawable.border_gray_rectangle));
                title.setTextColor(activity.getResources().getColor(
                        R.color.white));
            }

            // Action rows are hidden on paid, cancelled or refunded orders, even when getCount
            // still counts them.
            if (curOrder.getStatus() == OrderDetail.STATUS.PAID || curOrder.getStatus() == OrderDetail.STATUS.CANCEL || curOrder.getStatus() == OrderDetail.STATUS.REFUND) {
                rowView.setVisibility(View.GONE);
            } else {
                rowView.setVisibility(View.VISIBLE);
            }

            if (id == VIEW.BILLING) {
                if (manager.isUserCashier()) {
                    title.setText(R.string.button_confirm_order);
                } else {
                    title.setText(R.string.button_confirm);
                }
                icon.setImageResource(R.drawable.icon_confirm);
                if (imageDeleteButton != null)
                    imageDeleteButton.setVisibility(View.INVISIBLE);
            } else if (id == VIEW.MEMBERSHIP) {
                // Members of type AscentisMember show card number and points. Any other
                // AbstractJSON member is cast to AbstractJSONMember for its info text, so such
                // members must be of that type.
                if (curOrder.getMember() != null && curOrder.getMember() instanceof AbstractJSON) {
                    if (curOrder.getMember() instanceof AscentisMember) {
                        AscentisMember qmm = (AscentisMember) curOrder.getMember();
                        title.setText(activity.getString(R.string.msg_member_info, qmm.getCardNo(), qmm.getTotalPoints()));
                    } else {
                        title.setText(((AbstractJSONMember) curOrder.getMember()).getMemberInfo());
                    }
                } else {
                    title.setText(R.string.button_add_membership);
                }
                icon.setImageResource(R.drawable.ic_action_user_add);
                if (imageDeleteButton != null)
                    imageDeleteButton.setVisibility(View.INVISIBLE);
                if (curOrder.getStatus() == OrderDetail.STATUS.PAID || curOrder.getStatus() == OrderDetail.STATUS.REFUND || curOrder.getStatus() == OrderDetail.STATUS.CANCEL) {
                    rowView.setVisibility(View.GONE);
                }
            } else if (id == VIEW.PRINTING) {
                title.setText(R.string.button_print_bill_exit);
                icon.setImageResource(R.drawable.icon_print_paid);
                if (imageDeleteButton != null)
                    imageDeleteButton.setVisibility(View.INVISIBLE);
            } else if (id == VIEW.PRINTING_PREVIEW) {
                title.setText(R.string.button_print_bill_preview);
                icon.setImageResource(R.drawable.icon_print_paid);
                if (imageDeleteButton != null)
                    imageDeleteButton.setVisibility(View.INVISIBLE);
            } else {
                title.setText(R.string.button_add_new_order);
                // Any Integer entry not matched above, in practice VIEW.ADD, gets the add-order
                // label and icon.
                icon.setImageResource(R.drawable.icon_add_dish); // todo: make
                // it different
                // color here
                if (imageDeleteButton != null)
                    imageDeleteButton.setVisibility(View.INVISIBLE);
            }
            // The tag holds the VIEW constant, so the shared click listeners can tell the button
            // rows apart.
            rowView.setTag(entry);

            if (onClickListener != null)
                rowView.setOnClickListener(onClickListener);

            if (onLongClickListener != null)
                rowView.setOnLongClickListener(onLongClickListener);

            // The delete icon is hidden on every button row, but it is still tagged and wired in
            // case another layout shows it.
            if (imageDeleteButton != null) {
                imageDeleteButton.setTag(entry);
                if (onDeleteClickListener != null)
                    imageDeleteButton.setOnClickListener(onDeleteClickListener);
            }

        }
        return rowView;
    }

    /**
     * The first call creates the Payment and binds it to this view. Later calls reuse it for the
     * recycled view: they rebind the order and view and refresh both calculations, with isReady
     * held false until they finish.
     */
    public void updatePayment(View view, Order order) {
        if (mPayment == null) {
            mPayment = new Payment(activity, manager, mCustomKeyboard, this,
                    view, order);
            mPayment.isReady = true;
        } else {
            mPayment.setOrder(order);
            mPayment.isReady = false;
            mPayment.updateView(view);
            mPayment.refresh(false, false);
            mPayment.refreshByValue(false, false);
            mPayment.isReady = true;
        }
    }

    /**
     * Builds the promo line from the discount note, then the message (skipped if the note already
     * contains it), the member note and the cancel note. Example: note "10% off", message "Staff",
     * cancel "Wrong" gives three lines ending with "--- Wrong ---".
     */
    void showComment(View rowView, OrderDetail item) {
        TextView tv = (TextView) rowView.findViewById(R.id.textViewPromo);
        TextView comment = (TextView) rowView.findViewById(R.id.textViewComment);
        String commentText = item.getComment(true, false);
        String discountName = item.getItemDiscountNote();
        if (!TextUtils.isEmpty(item.getMessage()) && !discountName.contains(item.getMessage()))
            discountName = TextUtils.isEmpty(discountName) ? item.getMessage() : discountName + "\n" + item.getMessage();

        if (!TextUtils.isEmpty(item.getItemMember()))
            discountName = TextUtils.isEmpty(discountName) ? item.getItemMember() : discountName + "\n" + item.getItemMember();
        if (!TextUtils.isEmpty(item.getCancelNote()))
            discountName = TextUtils.isEmpty(discountName) ? "--- " + item.getCancelNote() + " ---" : discountName + "\n--- " + item.getCancelNote() + " ---";

        //hide promotion name with special pricelist
        if (!TextUtils.isEmpty(discountName)
                && (item.getIsComplimentary() || item.getPriceName() == null || !item.getPriceName().contains("[ND]"))) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(discountName);
        } else {
            tv.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(commentText)) {
            comment.setVisibility(View.GONE);
        } else {
            comment.setVisibility(View.VISIBLE);
            comment.setText(commentText);
        }
        LinearLayout layoutSeat = (LinearLayout) rowView
                .findViewById(R.id.layout_seat);
        // The seat appears only on top-level lines, since sub-items share their parent's seat
        // display.
        if (item.getParentGlobalId() <= 0 && !TextUtils.isEmpty(item.getSeat())) {
            layoutSeat.setVisibility(View.VISIBLE);
            ((TextView) rowView.findViewById(R.id.textSeat)).setText(item
                    .getSeat());
            manager.getUI()
                    .setSeat((ImageView) rowView.findViewById(R.id.buttonSeat),
                            item.getSeat());
        } else {
            layoutSeat.setVisibility(View.GONE);
        }
        if (PrefManager.getEnableDarkMode(activity))
            tv.setTextColor(activity.getResources().getColor(
                    R.color.white));
    }

    /**
     * Writes the line's own dish name, adding the dish sort number in debug mode. Example: "Tea"
     * with sort 12 shows "Tea12". An empty name leaves whatever displayDishBasic wrote.
     */
    void updateDishName(View rowView, OrderDetail item) {
        TextView dishName = (TextView) rowView
                .findViewById(R.id.editTextNameOfDish);
        if (PrefManager.getEnableDarkMode(activity))
            dishName.setTextColor(activity.getResources().getColor(R.color.white));

        String name = item.getDishName();

        if (!TextUtils.isEmpty(name)) {
            if (PrefManager.isDebug()) {
                name += Long.toString(item.getDishSort());
            }
            dishName.setText(formatName(name));
        }
    }

    /**
     * Example: with a tax name of "SVC", "Soup [NPT]" becomes "Soup (No SVC)"; with an empty tax
     * name the default no-service-charge text goes inside the brackets.
     */
    String formatName(String name) {
        // replace the [NPT] marker with the no service charge label
        if (!PrefManager.getTaxBeforeName(manager).isEmpty()) {
            name = name.replace("[NPT]", "(No " + PrefManager.getTaxBeforeName(manager) + ")");
        } else {
            name = name.replace("[NPT]", "(" + activity.getString(R.string.title_default_no_service_charge) + ")");
        }
        return name;
    }

    /**
     * Same as updateDishName but without the debug suffix; getView always calls it, so [NPT] is
     * replaced on every dish row.
     */
    void updateDishForSVC(View rowView, OrderDetail item) {
        TextView dishName = (TextView) rowView
                .findViewById(R.id.editTextNameOfDish);
        if (PrefManager.getEnableDarkMode(activity))
            dishName.setTextColor(activity.getResources().getColor(R.color.white));
        String name = item.getDishName();

        if (!TextUtils.isEmpty(name)) {
            dishName.setText(formatName(name));
        }
    }

    /**
     * Progress shows for statuses from WAITING_CONFIRMATION up to, but not including, PAID. The
     * text reads as "<updated time>/<status label>" and the footer as the created time, plus
     * "/user" when a user is set.
     */
    void showProgress(View rowView, OrderDetail item) {
        ProgressBar progress = (ProgressBar) rowView
                .findViewById(R.id.progressBarProgress);
        TextView progressText = (TextView) rowView
                .findViewById(R.id.textViewProgress);

        TextView updatedOn = (TextView) rowView
                .findViewById(R.id.textViewUpdatedOn);

        String text = null;
        if (item.getStatus() >= OrderDetail.STATUS.WAITING_CONFIRMATION && item.getStatus() < OrderDetail.STATUS.PAID) {
            progress.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            updatedOn.setVisibility(View.VISIBLE);

            String[] strArr = activity.getResources().getStringArray(
                    R.array.order_progress_set_with_refund);

            String user = item.getUser();
            long now = System.currentTimeMillis();
            // Relative times use one-minute resolution (60000 ms), so anything less than a minute
            // old shows the same text.
            String createdTime = (String) DateUtils.getRelativeTimeSpanString(
                    item.getInitialCreateTime(), now,
                    60000, DateUtils.FORMAT_ABBREV_RELATIVE);

            if (!TextUtils.isEmpty(user)) {
                createdTime = createdTime + "/" + user;
            }
            String updatedTime = (String) DateUtils.getRelativeTimeSpanString(
                    item.getModifiedTime(), now, 60000,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
            int status = item.getStatus();
            // The status number indexes the label array directly; a status past its end shows
            // "unknown status(n)" instead of throwing.
            if (status >= strArr.length) {
                text = "unknown status(" + status + ")";
                progressText.setText(updatedTime + "/" + text);
            } else {
                text = strArr[status];
                progressText.setText(updatedTime + "/" + text);
            }
            // The bar uses the raw status as its progress value, so its range has to follow the
            // status numbers.
            progress.setProgress(status);

            updatedOn.setText(activity
                    .getString(R.string.created_text, createdTime));
        } else {
            progress.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            updatedOn.setVisibility(View.GONE);
        }
        if (PrefManager.getEnableDarkMode(activity)) {
            progressText.setTextColor(activity.getResources().getColor(R.color.white));
            updatedOn.setTextColor(activity.getResources().getColor(R.color.white));
        }

    }

    void showPrice(View rowView, OrderDetail item) {
        TextView price2 = (TextView) rowView
                .findViewById(R.id.textShowPiceName);
        TextView price = (TextView) rowView.findViewById(R.id.textShowPiceValue);
        TextView qty = (TextView) rowView.findViewById(R.id.textShowQty);
        TextView total = (TextView) rowView
                .findViewById(R.id.textShowTotalPiceValue);

        TextView tvTotal = (TextView) rowView.findViewById(R.id.textTotal);

        // For a sub-item, a price name that parses to the same formatted value as the original
        // price is just a number, so the parent's name is shown instead. A price name that is not
        // a number throws and is kept as it is.
        if (item.getParentGlobalId() > 0) {

            String priceName = item.getPriceName();

            try// formatted
            {
                double priceNameValue = manager.parseDoubleException(priceName);
                if (manager.comparePriceFormatted(formatter, priceNameValue,
                        item.getOriginalPriceVal(null)) == 0) {
                    priceName = item.getParentName();
                }
            } catch (Exception error) {
            }
            price2.setText(priceName != null ? priceName : item.getParentName());
        } else {
            price2.setText(item.getPriceName());
        }

        // A zero unit price shows as blank instead of a formatted zero.
        if (item.getPriceValue() == 0) {
            price.setText("");
        } else {
            price.setText(manager.formatPrice(item.getPriceValue(), false));
        }

        qty.setText(Integer.toString(item.getQuantity()));

        // Void lines show the total ignoring cancellation, so the voided amount stays visible.
        if (item.isVoid())
            total.setText(manager.formatPrice(
                    item.getTotalPriceIgnoreCancel(manager, formatter), false));
        else
            total.setText(manager.formatPrice(
                    item.getTotalPrice(manager, formatter), false));

        // The order of checks matters. With hold/fire on, lines before WAITING_COOKING get the
        // drag background and lines at WAITING_COOKING the new one. Only then are unconfirmed,
        // cancelled or zero quantity, delivered, and in-progress lines checked.
        if (holdFireStatus == 1 && item.getStatus() < OrderDetail.STATUS.WAITING_COOKING) {
            qty.setBackgroundResource(R.drawable.button_qty_new_bg_drag);
        } else if (holdFireStatus == 1 && item.getStatus() <= OrderDetail.STATUS.WAITING_COOKING) {
            qty.setBackgroundResource(R.drawable.button_qty_new_bg);
        } else if (item.getStatus() <= OrderDetail.STATUS.WAITING_CONFIRMATION) {
            qty.setBackgroundResource(R.drawable.button_qty_new_bg);
        } else if (item.getStatus() == OrderDetail.STATUS.CANCEL || item.getQuantity() == 0) {
            if (item.isVoid())
                qty.setBackgroundResource(R.drawable.button_qty_void_bg);
            else
                qty.setBackgroundResource(R.drawable.button_qty_cancel_bg);
        } else if (item.getStatus() >= OrderDetail.STATUS.DELIVERED) {
            qty.setBackgroundResource(R.drawable.button_qty_done_bg);
        } else {
            qty.setBackgroundResource(R.drawable.button_qty_progress_bg);
        }

        if (PrefManager.getEnableDarkMode(activity)) {
            price2.setTextColor(activity.getResources().getColor(R.color.white));
            total.setTextColor(activity.getResources().getColor(R.color.white));
            price.setTextColor(activity.getResources().getColor(R.color.white));
            tvTotal.setTextColor(activity.getResources().getColor(R.color.white));
        }

    }
}
