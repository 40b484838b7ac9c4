/*
 * Groups a flat list of order items into GroupOrderDetail cards for a progress screen, and lays
 * them out either as one card per group or as a grid in which each group fills whole rows of
 * numCols cells. getData filters items by department, table and non-process rules, builds one
 * group per table, receipt or dish key, sorts the groups by fire or creation time and numbers
 * them. The caller passes that list to update, which stores it with the mode and display stage and
 * notifies. getCount, getItem and getView then read the stored list through the expand, horizontal
 * and isShowItemsOnCLick flags, which must agree so that a position maps to the same object in all
 * three. The static setting and isHoldFire steer keys, sorting and the status text drawn by
 * showProgress and setProgressStatus, and every notify also hands the current groups to the queue
 * display when one is attached.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDepartment;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.peldetia.android.cafe.manager.SMSManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ProgressItemAdapter extends BaseAdapter {

    /**
     * Values for statusProgress. With PRIMARY_PROGRESS the item's own status drives the bar and
     * label in showProgress; with SECONDARY_PROGRESS its progress status does. getData also builds
     * groups with a false flag only for PRIMARY_PROGRESS.
     */
    public static final int PRIMARY_PROGRESS = 100;
    public static final int SECONDARY_PROGRESS = 101;

    DishManager manager = null;
    public List<GroupOrderDetail> lGroupOrderDetail;
    /**
     * Cells per grid row in vertical mode. getCount and getItem round each group (header plus
     * items) up to a multiple of it, and a value above 1 picks the landscape detail layout. It
     * must be positive there, since the counting loops subtract it until the remainder reaches
     * zero.
     */
    int numCols = 0;
    Context context;
    public OrderProgressStation.Mode mode;
    /**
     * Either PRIMARY_PROGRESS or SECONDARY_PROGRESS. It is passed to showProgress as the progress
     * type and to the order slip as a secondary flag, and it can be replaced through
     * updateCheckedProgress.
     */
    int statusProgress;
    /**
     * Display stage given to update. A negative value sets disableDelivered and a value above 5
     * hides the next buttons; it is also forwarded to the queue display on every notify.
     */
    public int displayProgress;
    /**
     * Key under which each item's next button stores its row view with setTag(int, Object), beside
     * the OrderDetail kept in the plain tag.
     */
    public static int VIEW_ID = R.id.buttonNext;
    /**
     * True only when the display stage is negative. It then dims delivered items, disables their
     * next buttons, shows the group progress bar and picks each horizontal card's background by
     * group status.
     */
    boolean disableDelivered;

    /**
     * Optional second consumer of the grouped data; when it is null, notifies refresh only the
     * list view.
     */
    BrowseDepartment queueDisplay;

    /**
     * Cleared by update when the stage is above 5; it hides the next buttons on item rows and on
     * group cells.
     */
    boolean enableNext = true;
    /**
     * Expanded shows every item in the grid; collapsed with isShowItemsOnCLick shows one header
     * row per group. Its first value comes from the saved preference.
     */
    boolean expand = true;
    /**
     * True lays groups out as side-by-side cards, one position each, with the items rendered as an
     * order slip. False uses the vertical grid or header rows.
     */
    boolean horizontal = true;

    String tableReceipt;
    String paxReceipt;
    /**
     * Chooses the queue number or agent over the plain order number in group titles.
     */
    boolean showQueue;
    /**
     * Key of the group last selected. It is matched exactly against group keys to highlight a
     * header row, and ignoring case in checkIsExitsKey.
     */
    String last_key;

    /**
     * Returning early on an unchanged value avoids a needless invalidation. A real switch
     * invalidates, because the horizontal and vertical modes use different layouts and count
     * positions differently.
     */
    public void setHorizontal(boolean horizontal) {
        if (this.horizontal == horizontal) {
            return;
        }
        this.horizontal = horizontal;
        notifyDataSetInvalidated();
    }

    /**
     * Returns the first group only when a key has been recorded and differs, ignoring case, from
     * that group's key. With no key, no groups, or a matching first key it returns null. For
     * example, last key "t5" with first group "T5" gives null, while first group "T6" gives that
     * group.
     */
    public GroupOrderDetail checkIsExitsKey() {
        if (last_key != null && lGroupOrderDetail.size() > 0) {
            if (last_key.toLowerCase().compareTo(lGroupOrderDetail.get(0).getKey().toLowerCase()) == 0) {
                return null;
            }
            return lGroupOrderDetail.get(0);
        }
        return null;
    }

    /**
     * Card width in pixels for horizontal mode; 0 leaves the layout's own width. It is applied
     * only when a card is first inflated, so recycled cards keep the width they were built with.
     */
    int width = 0;

    /**
     * In vertical collapsed mode, true shows one compact header row per group; false keeps the
     * full grid even when collapsed.
     */
    boolean isShowItemsOnCLick = true;

    public void isShowItemsOnClick(boolean isShow) {
        isShowItemsOnCLick = isShow;
    }

    public void setWidth(int w) {
        this.width = w;
    }

    /**
     * Flips between expanded and collapsed and invalidates, since the flag changes getCount and
     * the position-to-object mapping in getItem. Returns the new state.
     */
    public boolean toggle() {
        if (expand) {
            expand = false;
        } else {
            expand = true;
        }
        notifyDataSetInvalidated();
        return expand;
    }

    /**
     * The id is parsed as a long, so text that is not a number, or is out of long range, gives null
     * rather than an exception. The result is compared with getGlobalId. The
     * first match in group order is returned.
     */
    public OrderDetail searchGlobalID(String globalID) {
        // A linear scan over every item of every group. With no data installed, the id is not even
        // parsed.
        if (lGroupOrderDetail != null) {
            long gid;
            try {
                gid = Long.parseLong(globalID);
            } catch (Exception e) {
                return null;
            }
            for (GroupOrderDetail groupOrderDetail: lGroupOrderDetail) {
                for (OrderDetail orderDetail: groupOrderDetail.lOrderDetail) {
                    if (orderDetail.getGlobalId() == gid) {
                        return orderDetail;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both notify overrides push the same list and stage to the queue display after the base
     * notification, so update, toggle and setHorizontal all keep it in step with the list view.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (queueDisplay != null) {
            queueDisplay.queue(lGroupOrderDetail, displayProgress);
        }
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        if (queueDisplay != null) {
            queueDisplay.queue(lGroupOrderDetail, displayProgress);
        }
    }

    /**
     * Installs a list built by getData (null shows nothing) and recomputes the button flags from
     * the stage. enableNext is reset to true on every call. So stage -1 gives disableDelivered
     * true with next buttons shown, stage 3 gives disableDelivered false with buttons shown, and
     * stage 6 gives disableDelivered false with buttons hidden.
     */
    public void update(List<GroupOrderDetail> lGroupOrderDetail, OrderProgressStation.Mode mode, int displayProgress) {
        this.lGroupOrderDetail = lGroupOrderDetail;
        this.mode = mode;
        enableNext = true;
        this.displayProgress = displayProgress;
        if (displayProgress < 0) {
            disableDelivered = true;
        } else {
            disableDelivered = false;
            if (displayProgress > 5) {
                enableNext = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the fire-1 and fire-2 thresholds, compared here against ages in seconds. It may be
     * null; age colouring is then skipped and getFireGroup falls back to the raw time.
     */
    static HoldFireDialog setting;
    /**
     * Set from the hold-fire preference. When true, table and order keys get a fire-group suffix,
     * groups sort by last fire time, and item status text goes through setProgressStatus.
     */
    static boolean isHoldFire = false;

    /**
     * Buckets an item by seconds since its fire time: above the fire-2 threshold gives 2, above
     * fire-1 gives 1, otherwise 0. With thresholds 300 and 600 and a fire time 400 s ago, the
     * result is 1. With no setting the time itself is returned, so each distinct fire time forms
     * its own group.
     */
    long getFireGroup(long time) {
        if (setting != null) {
            // Milliseconds become whole seconds, truncated, to match the thresholds.
            long past = (System.currentTimeMillis() - time) / 1000;
            if (past > setting.getFire2Time(true)) {
                return 2;
            } else if (past > setting.getFire1Time()) {
                return 1;
            }
            return 0;
        }
        return time;
    }

    /**
     * Item order inside each group: ORDER_SEQUENCE when the arrangement preference is 0, otherwise
     * DISH_SEQUENCE. It is applied only in the hold-fire sort pass of getData.
     */
    OrderDetailSort.SORT orderArrange;

    /**
     * Builds and sorts the groups but does not store them; the caller hands the result to update.
     * Null or empty input returns null rather than an empty list. gid is the department being
     * viewed, and 0 selects the custom multi-department view from preferences.
     */
    public List<GroupOrderDetail> getData(List<OrderDetail> listNew, OrderProgressStation.Mode mode, long gid, boolean topmost) {
        List<GroupOrderDetail> lGroupOrderDetail = new ArrayList<GroupOrderDetail>();
        if (listNew == null || listNew.isEmpty()) {
            return null;
        }

        // Maps each group key to its group so repeated keys merge; the list keeps first-seen order
        // until the sort at the end.
        HashMap<String, GroupOrderDetail> hmSorted = new HashMap<String, GroupOrderDetail>();
        String allowedId = "";
        boolean showOnlyNuneProcess = false;
        boolean showOnlyNuneProcessKiosk = false;
        List<Long> lCustomDepartmentId = null;

        // Only the custom view loads a department list. For any other gid the list stays null,
        // which sends every row to the single-department filter below.
        if (gid == 0) {
            lCustomDepartmentId = PrefManager.getCustomDepartmentView(context);
            // -1 and -2 are the non-process and non-process kiosk entries of the custom view
            showOnlyNuneProcess = BrowseDepartment.isChecked(lCustomDepartmentId, -1L);
            showOnlyNuneProcessKiosk = BrowseDepartment.isChecked(lCustomDepartmentId, -2L);
        }

        for (OrderDetail orderDetail : listNew) {

            boolean pass = false;
            boolean passNonProcess = false;

            // Virtual discount-by-value rows never become work items.
            if (orderDetail.getDishId() == OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                continue;
            }

            // For items whose user starts with "web", a comma-joined table number is cut to its
            // first table for filtering, so "A1,A2" is tested as "A1". The group key below still
            // uses the untrimmed table number.
            String tableNo = orderDetail.getTableNo();
            if (tableNo.contains(",")) {
                if (orderDetail.getUser().indexOf("web") == 0) {
                    tableNo = tableNo.split(",")[0];
                }
            }
            // Rows that match an enabled non-process option pass at once and skip the department
            // filter. With both options on, every row matches; with neither, pass starts true and
            // the department filter still runs. A row that fails these checks is not dropped yet,
            // because the department filter below can still set pass to true.
            if (showOnlyNuneProcess || showOnlyNuneProcessKiosk) {
                if (showOnlyNuneProcess && tableNo.contains("[NPT]")) {
                    pass = true;
                    passNonProcess = true;
                }
                if (showOnlyNuneProcessKiosk) {
                    if (!tableNo.contains("[NPT]")) {
                        pass = true;
                        passNonProcess = true;
                    }
                }
            } else {
                pass = true;
            }
            if (!passNonProcess) {
                // Single-department view: the name of the department whose id equals gid is looked
                // up, and the last match wins. If checkFilterByTable says that name carries a
                // table filter, the text after "[T:" minus its final character becomes the filter,
                // so "Bar[T:A*,B2]" yields "A*,B2" and isValid decides. Without such a filter,
                // pass keeps its value.
                if (lCustomDepartmentId == null) {
                    boolean pass1 = false; //for filter by table
                    String key_d = "";
                    for (Name dName: manager.departmentName.get()) {
                        if (dName.getId() == gid) {
                            key_d = dName.getName();
                        }
                    }
                    if (OrderDetail.checkFilterByTable(key_d)) {
                        pass1 = true;
                        String[] tt = key_d.split("\\[T:");
                        allowedId = tt[1];
                        allowedId = allowedId.substring(0, allowedId.length() - 1);
                    }

                    if (pass1) {
                        pass = isValid(allowedId, tableNo);
                    }
                } else {
                    // Custom view: every chosen id except the -1 and -2 entries is resolved to its
                    // Name. If any remain, checkDeptList alone decides and overrides pass. If only
                    // -1 or -2 were chosen, pass keeps the value from the non-process checks.
                    DepartmentName tempDepartmentName = manager.departmentName;
                    List<Name> tempAllowDepartment = new ArrayList<Name>();
                    Name tempDepartmentNamefromID = null;
                    if (lCustomDepartmentId != null) {
                        for (Long did : lCustomDepartmentId) {
                            if (did != -1 && did != -2) {
                                tempDepartmentNamefromID = tempDepartmentName.findName(did);
                                tempAllowDepartment.add(tempDepartmentNamefromID);

                            }
                        }
                    }

                    if (tempAllowDepartment.size() > 0) {
                        pass = checkDeptList(tempAllowDepartment, tableNo);
                    }
                }
            }

            if (pass) {
                String key = "";
                // The group key depends on the mode. It is the raw table number, the receipt
                // number, or the dish id, price name and comment joined by "_", so the same dish
                // with another price or comment becomes a separate group. Under hold fire, table
                // and receipt keys get ":" and the fire group, as in "T5:1". Any other mode leaves
                // the key empty, which puts every passing row in one group.
                if (mode == OrderProgressStation.Mode.TABLE) {
                    key = orderDetail.getTableNo();
                    if (isHoldFire) {
                        key += ":" + getFireGroup(orderDetail.getFireTime());
                    }
                } else if (mode == OrderProgressStation.Mode.DISH) {
                    key = Long.toString(orderDetail.getDishId()) + "_" + orderDetail.getPriceName() + "_" +
                            orderDetail.getComment(true, false);
                } else if (mode == OrderProgressStation.Mode.ORDER) {
                    key = Long.toString(orderDetail.getReceiptNo());
                    if (isHoldFire) {
                        key += ":" + getFireGroup(orderDetail.getFireTime());
                    }
                }

                //reset the key if it is groupped
                if (mode == OrderProgressStation.Mode.TABLE && PrefManager.getGroupOrderTable(context)) {
                    // With grouped tables on, everything from the first comma is dropped, so
                    // "T1,T2" and "T1,T3" share the group "T1". A fire suffix after the comma goes
                    // with it, so "T1,T2:1" also becomes "T1".
                    if (key.contains(",")) {
                        key = key.split(",")[0];
                    }
                }

                GroupOrderDetail groupOrderDetail = hmSorted.get(key);
                // A new group gets the current list size as a provisional index, which is replaced
                // after sorting. The boolean passed is false only for PRIMARY_PROGRESS. Later rows
                // with the same key are appended with addOrder.
                if (groupOrderDetail == null) {
                    if (statusProgress == PRIMARY_PROGRESS) {
                        groupOrderDetail = new GroupOrderDetail(orderDetail, lGroupOrderDetail.size(), false, key);
                    } else {
                        groupOrderDetail = new GroupOrderDetail(orderDetail, lGroupOrderDetail.size(), true, key);
                    }
                    hmSorted.put(key, groupOrderDetail);
                    lGroupOrderDetail.add(groupOrderDetail);
                } else {
                    groupOrderDetail.addOrder(orderDetail);
                }
            }
        }

        // Hold-fire sorting applies to table and order modes only. In dish mode the groups stay in
        // first-seen order, where their indexes already equal their positions. Department modes
        // 21, 31 and 11 sort ascending, and others sort descending.
        if (isHoldFire) {
            if (mode == OrderProgressStation.Mode.TABLE || mode == OrderProgressStation.Mode.ORDER) {
                int departmentMode = PrefManager.getDepartmentMode(context);
                if (departmentMode == 21 ||
                        departmentMode == 31 ||
                        departmentMode == 11)
                    Collections.sort(lGroupOrderDetail, new GroupOrderSortByLastFireTime(true));
                else
                    Collections.sort(lGroupOrderDetail, new GroupOrderSortByLastFireTime(false));

                // Indexes are renumbered to list positions, which drive the cycling colours. Each
                // group's items are then sorted by orderArrange using the fire thresholds, which
                // requires setting to be non-null.
                for (int i = 0; i < lGroupOrderDetail.size(); i++) {
                    lGroupOrderDetail.get(i).index = i;
                    lGroupOrderDetail.get(i).sort(orderArrange, isHoldFire, setting.getFire1Time(), setting.getFire2Time(true));
                }
            }
        } else {
            // isHoldFire is false on this path, so GroupOrderSortByCreate always compares
            // createdOn: ascending for department modes 21, 31 and 11, newest first otherwise.
            // Indexes are renumbered after the sort, and items inside groups are not reordered
            // here.
            int departmentMode = PrefManager.getDepartmentMode(context);
            if (departmentMode == 21 ||
                    departmentMode == 31 ||
                    departmentMode == 11)
                Collections.sort(lGroupOrderDetail, new GroupOrderSortByCreate(true, isHoldFire));
            else
                Collections.sort(lGroupOrderDetail, new GroupOrderSortByCreate(false, isHoldFire));

            for (int i = 0; i < lGroupOrderDetail.size(); i++) {
                lGroupOrderDetail.get(i).index = i;
            }
        }

        return lGroupOrderDetail;
    }

    /**
     * Departments are tried in list order. The first one without a table filter accepts the row at
     * once, so any unfiltered department in the list lets every table through; a filtered one
     * accepts only when isValid matches. False means every department was filtered and none
     * matched, or the list was empty. For [Bar[T:A*], Kitchen] and table "B1", Bar fails and
     * Kitchen accepts.
     */
    private boolean checkDeptList(List<Name> lAllName, String tableNo) {
        for (Name nw : lAllName) {
            boolean b = OrderDetail.checkFilterByTable(nw.getName());
            if (b) {
                String[] tt = nw.getName().split("\\[T:");
                String name = tt[0];
                String alloweId = tt[1];
                alloweId = alloweId.substring(0, alloweId.length() - 1);
                b = isValid(alloweId, tableNo);
                if (b) {
                    return b;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a table value against a comma-separated filter, case-sensitively. Every "t:" is
     * first removed from the value. An entry containing "*" matches as a prefix once its stars are
     * removed, and any other entry must be equal. Filter "A*,B2" with value "t:A12" tests "A12",
     * which starts with "A", so the result is true. A lone "*", or a "*" entry inside a list (it
     * becomes the empty prefix), accepts everything. A filter of only commas splits into no
     * entries and gives false.
     */
    public static boolean isValid(String filterChar, String value1) {
        String[] word = filterChar.split(",");
        value1 = value1.replace("t:", "");
        if (word.length == 1) {
            if (word[0].compareTo("*") == 0)
                return true;
            else if (word[0].contains("*")) {
                word[0] = word[0].replace("*", "");
                if (value1.startsWith(word[0])) {
                    return true;
                }
            } else {
                if (word[0].compareTo(value1) == 0) {
                    return true;
                }
            }
        } else if (word.length > 1) {
            for (String s : word) {
                if (s.contains("*")) {
                    s = s.replace("*", "");
                    if (value1.startsWith(s)) {
                        return true;
                    }
                } else {
                    if (s.compareTo(value1) == 0) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Orders groups by last fire time and breaks ties by creation time; asc gives oldest first,
     * otherwise newest first.
     */
    public class GroupOrderSortByLastFireTime implements Comparator<GroupOrderDetail> {
        boolean asc = true;

        public GroupOrderSortByLastFireTime(boolean asc) {
            this.asc = asc;
        }

        @Override
        public int compare(GroupOrderDetail o1, GroupOrderDetail o2) {
            long o_h = o1.lastFireTime;
            long o2_h = o2.lastFireTime;
            if (o_h == o2_h) {
                o_h = o1.createdOn;
                o2_h = o2.createdOn;
            }
            if (asc) {
                // Long.compareTo avoids the overflow that subtracting two long times could cause.
                return new Long(o_h).compareTo(o2_h);
            } else {
                return new Long(o2_h).compareTo(o_h);
            }
        }
    }

    /**
     * Compares last fire time when holdFire is set and creation time otherwise, with no
     * tie-breaker. Collections.sort is stable, so equal times keep their first-seen order.
     */
    public class GroupOrderSortByCreate implements Comparator<GroupOrderDetail> {
        boolean asc = true;
        boolean holdFire = false;

        public GroupOrderSortByCreate(boolean asc, boolean holdFire) {
            this.asc = asc;
            this.holdFire = holdFire;
        }

        @Override
        public int compare(GroupOrderDetail o1, GroupOrderDetail o2) {
            Long o_h_1 = null;
            Long o_h_2 = null;
            if (holdFire) {
                o_h_1 = new Long(o1.lastFireTime);
                o_h_2 = new Long(o2.lastFireTime);
            } else {
                o_h_1 = new Long(o1.createdOn);
                o_h_2 = new Long(o2.createdOn);
            }
            if (asc) {
                return o_h_1.compareTo(o_h_2);
            } else {
                return o_h_2.compareTo(o_h_1);
            }

        }
    }

    /**
     * Picks a card colour by index modulo 4, so indexes 0 to 3 get four greys and index 5 repeats
     * the second. With the contrast preference on, four holo colours cycle instead. A negative
     * index leaves a negative remainder and falls through to the last return.
     */
    int getColorResource(int index) {
        if (PrefManager.getProgressContrastColor(context)) {
            return getColorResourceDynamic(index);
        }
        switch (index % 4) {
            case 0:
                return R.color.grey1_v2;
            case 1:
                return R.color.grey2_v2;
            case 2:
                return R.color.grey3_v2;
            case 3:
                return R.color.grey4_v2;
        }
        return R.color.grey5_v2;
    }

    /**
     * Same cycle as the grey palette but with holo colours; the final return is reached only for
     * negative indexes.
     */
    int getColorResourceDynamic(int index) {
        switch (index % 4) {
            case 0:
                return android.R.color.holo_red_light;
            case 1:
                return android.R.color.holo_orange_light;
            case 2:
                return android.R.color.holo_purple;
            case 3:
                return android.R.color.holo_green_light;
        }

        return android.R.color.holo_blue_dark;
    }

    /**
     * A name may hold several lines. When there are at least two, only the second is shown, so
     * "Local\nForeign" becomes "Foreign" and any later lines are dropped. A single-line name is
     * returned unchanged.
     */
    private String formatDishName(String input) {
        String[] nameArr = input.split("\n");
        if (nameArr.length >= 2) {
            return nameArr[1];
        }
        return input;
    }

    /**
     * Read once in the constructor for item rows. Headers and slips re-read the preference on each
     * draw, so only they follow a change made while the adapter lives.
     */
    boolean isDarkmode = false;

    /**
     * Stores the collaborators and reads display preferences once, but builds no groups. The list
     * stays null, so getCount returns 0 until update is called. The hold-fire and arrangement
     * preferences are read through the manager's context, and the others through the given
     * context.
     */
    public ProgressItemAdapter(Context context, List<OrderDetail> lOrderDetail, OrderProgressStation.Mode mode, int numCols, int statusProgress, BrowseDepartment queueDisplay, HoldFireDialog s) {
        manager = DishManager.getInstance();
        this.context = context;
        this.numCols = numCols;
        this.statusProgress = statusProgress;
        this.lGroupOrderDetail = null;
        this.queueDisplay = queueDisplay;
        this.tableReceipt = PrefManager.getReceiptTable(context);
        this.paxReceipt = PrefManager.getReceiptPax(context);
        this.showQueue = PrefManager.isShowReceiptOrderNoTop(context);
        expand = PrefManager.getProgresStationExpandView(context);
        // setting and isHoldFire are static, so every adapter in the process shares them and the
        // last one built wins.
        setting = s;
        // Any positive hold-fire preference value turns hold/fire handling on.
        isHoldFire = PrefManager.getHoldFire(manager.getContext()) > 0;

        if (PrefManager.getOrderArrangement(manager.getContext()) == 0) {
            orderArrange = OrderDetailSort.SORT.ORDER_SEQUENCE;
        } else {
            orderArrange = OrderDetailSort.SORT.DISH_SEQUENCE;
        }
        isDarkmode = PrefManager.getEnableDarkMode(context);
    }

    /**
     * Horizontal mode counts one card per group. In vertical mode, when expanded or collapsed
     * without header rows, each group takes its header plus its items rounded up to whole rows of
     * numCols, so 4 items with numCols 3 need 5 cells and count as 6. Collapsed with header rows
     * counts one row per group. This count must stay in step with getItem.
     */
    @Override
    public int getCount() {
        if (lGroupOrderDetail == null) return 0;

        if (horizontal) {
            return lGroupOrderDetail.size();
        } else {
            if (expand || horizontal || isShowItemsOnCLick) {
                int cnt = 0;
                for (GroupOrderDetail groupOrderDetail : lGroupOrderDetail) {
                    if (expand) {
                        int r = groupOrderDetail.lOrderDetail.size() + 1;
                        while (r > 0) {
                            cnt += numCols;
                            r -= numCols;
                        }
                    } else {
                        cnt++;
                    }
                }
                return cnt;
            } else {
                int cnt = 0;
                for (GroupOrderDetail groupOrderDetail : lGroupOrderDetail) {
                    int r = groupOrderDetail.lOrderDetail.size() + 1;
                    while (r > 0) {
                        cnt += numCols;
                        r -= numCols;
                    }
                }
                return cnt;
            }
        }
    }

    /**
     * Maps a position using the same layout that getCount used. In the grid, the walk consumes
     * numCols positions per row of each group. Within the row that holds the position, cell 0 of a
     * group's first row is the group, and any other cell is item m-1 with m = k + position. With 4
     * items and numCols 3, position 4 reaches the second row as cell 1, m = 4, giving the fourth
     * item. Position 5 gives m = 5, past the items, so null marks a padding cell.
     */
    @Override
    public Object getItem(int position) {

        if (lGroupOrderDetail == null) return null;

        if (expand) {
            if (horizontal) {
                return lGroupOrderDetail.get(position);
            } else {
                for (GroupOrderDetail groupOrderDetail : lGroupOrderDetail) {
                    int maxProductCount = groupOrderDetail.lOrderDetail.size();
                    for (int k = 0; k < maxProductCount + 1; k += numCols) {
                        if (position < numCols) {
                            if (k == 0 && position == 0) {
                                return groupOrderDetail;
                            } else {
                                int m = k + position;
                                if (m > maxProductCount) {
                                    return null;
                                } else {
                                    return groupOrderDetail.lOrderDetail.get(m - 1);
                                }
                            }
                        } else {
                            position -= numCols;
                        }
                    }
                }
            }
        } else {
            if (isShowItemsOnCLick || horizontal) {
                // In collapsed mode with items shown on click, each position is one group. In
                // horizontal collapsed mode this branch also returns groups, matching getCount
                // and getView.
                return lGroupOrderDetail.get(position);
            } else {
                // Collapsed without header rows walks the grid exactly as the expanded case does.
                for (GroupOrderDetail groupOrderDetail : lGroupOrderDetail) {
                    int maxProductCount = groupOrderDetail.lOrderDetail.size();
                    for (int k = 0; k < maxProductCount + 1; k += numCols) {
                        if (position < numCols) {
                            if (k == 0 && position == 0) {
                                return groupOrderDetail;
                            } else {
                                int m = k + position;
                                if (m > maxProductCount) {
                                    return null;
                                } else {
                                    return groupOrderDetail.lOrderDetail.get(m - 1);
                                }
                            }
                        } else {
                            position -= numCols;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Ids follow positions, so they change whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Horizontal cards are recycled and inflated only when no view is given. Vertical rows always
     * inflate a fresh layout: the header row, the landscape grid cell when numCols is above 1, or
     * the single-column cell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (horizontal) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_progress_horizontal, null);
                if (width > 0) {
                    convertView.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT));
                }
            }
        } else {
            if (expand == false && isShowItemsOnCLick) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_progress_header, null);
            } else {
                if (numCols > 1) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_progress_detail_land, null);
                } else {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_progress_detail, null);
                }
            }
        }

        Object item = getItem(position);

        if (horizontal) {
            GroupOrderDetail tempOrder = (GroupOrderDetail) item;
            // The group's tag is cleared here and later set to this card only when, under
            // disableDelivered, its status is 5 or more. So code reading the tag finds a view only
            // for such groups.
            tempOrder.setTag(null);
            setGroupHeader(tempOrder, convertView);

            List<OrderDetail> lOrderDetail = tempOrder.lOrderDetail;
            // The slip text for the group's items, stamped with the group creation time, becomes
            // the card body. Its secondary flag follows statusProgress.
            String data = (String) SMSManager.getOrderSlip(context, manager, lOrderDetail, tempOrder.createdOn, 1, 48, statusProgress == SECONDARY_PROGRESS, true);
            WebView webView = convertView.findViewById(R.id.webview);
            if (!TextUtils.isEmpty(data)) {
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                // Dark mode wraps the slip in white-on-black styling. Under disableDelivered, only
                // groups with status 3 or lower are wrapped.
                if (PrefManager.getEnableDarkMode(this.context)) {
                    if (!disableDelivered) {
                        data = "<html><head><style type=\"text/css\">body{color: #fff; background-color: #000;}</style></head><body>" + data + "</body></html>";
                    } else {
                        if (tempOrder.status <= 5) {
                            if (tempOrder.status <= 3) {
                                data = "<html><head><style type=\"text/css\">body{color: #fff; background-color: #000;}</style></head><body>" + data + "</body></html>";
                            }
                        }
                    }
                }
                // Line breaks in the slip become <br> so they survive HTML rendering.
                data = data.replace("\n", "<br>");
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            } else {
                data = "No Data";
                webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            }
            // Card background by stage: white normally. Under disableDelivered, status 5 or more
            // is light grey (and the group keeps this card as its tag), 3 or 4 is light blue, and
            // lower is white.
            if (!disableDelivered)
                webView.setBackgroundResource(R.color.white_v2);
            else if (tempOrder.status >= 5) {
                webView.setBackgroundColor(context.getResources().getColor(R.color.light_grey_v2));
                tempOrder.setTag(convertView);
            } else if (tempOrder.status >= 3)
                webView.setBackgroundColor(context.getResources().getColor(R.color.blue_light_v3));
            else
                webView.setBackgroundColor(context.getResources().getColor(R.color.white_v2));

            // The frame colour cycles by group index. The group is stored on the card and on both
            // buttons for their click handlers.
            convertView.setBackgroundResource(getColorResource(tempOrder.index));
            convertView.setTag(tempOrder);
            convertView.findViewById(R.id.button_option).setTag(tempOrder);
            convertView.findViewById(R.id.button_next).setTag(tempOrder);

        } else {
            // Grid cell: a null item is a padding cell, so both layouts are hidden and the tag
            // "empty" marks it. Otherwise the cell shows an item or a group header.
            if (item == null) {
                convertView.findViewById(R.id.layoutGroup).setVisibility(View.GONE);
                convertView.findViewById(R.id.layoutOrder).setVisibility(View.INVISIBLE);
                convertView.setTag("empty");
            } else if (item instanceof OrderDetail) {
                OrderDetail orderDetail = (OrderDetail) item;
                updateOrderView(convertView, orderDetail);
                convertView.setTag(orderDetail);
            } else if (item instanceof GroupOrderDetail) {
                GroupOrderDetail groupOrderDetail = (GroupOrderDetail) item;
                setGroupHeader(groupOrderDetail, convertView);
                convertView.setTag(groupOrderDetail);
            }
        }

        return convertView;
    }

    /**
     * Changes the progress type for rows drawn afterwards and for the flag in the next getData. It
     * does not notify, so rows already on screen keep the old rendering until redrawn.
     */
    public void updateCheckedProgress(int progress) {
        this.statusProgress = progress;
    }

    /**
     * Fills one item cell of the grid: starred icon, comment, group colour, sync icon, title,
     * quantity, status through showProgress, and the next button. The cast of the item's tag to
     * GroupOrderDetail expects the tag to hold the item's group.
     */
    public void updateOrderView(View convertView, OrderDetail orderDetail) {
        convertView.findViewById(R.id.layoutGroup).setVisibility(View.GONE);
        convertView.findViewById(R.id.layoutOrder).setVisibility(View.VISIBLE);

        TextView textTitle = (TextView) convertView.findViewById(R.id.textViewSub);
        if (orderDetail.getLabel() == OrderDetail.LABEL.STARRED) {
            convertView.findViewById(R.id.imageViewStarred).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.imageViewStarred).setVisibility(View.GONE);
        }

        String comment = orderDetail.getComment(true, false);

        // In dish mode, when the item's displayed name differs from the catalogue dish's, the
        // item's name is put before the comment. Catalogue "Latte" and item "Iced Latte" give
        // "Iced Latte " followed by the comment.
        if (mode == OrderProgressStation.Mode.DISH) {
            Dish sourceDish = manager.getDish(orderDetail.getDishId());
            if (sourceDish != null && orderDetail.getDishName() != null) {
                String sourceDishName = formatDishName(sourceDish.getName());
                String dishName = formatDishName(orderDetail.getDishName());
                if (sourceDishName.compareTo(dishName) != 0) {
                    comment = dishName + " " + comment;
                }
            }
        }


        // Multi-column cells keep the comment's space even when it is empty, while single-column
        // cells remove it entirely through showComment.
        if (numCols > 1) {
            TextView textComment = (TextView) convertView.findViewById(R.id.textViewComment);
            if (TextUtils.isEmpty(comment)) {
                textComment.setVisibility(View.INVISIBLE);
                textComment.setText("");
            } else {
                textComment.setVisibility(View.VISIBLE);
                textComment.setText(comment);
            }
        } else {
            showComment(convertView, comment);
        }
        ((RelativeLayout) convertView.findViewById(R.id.layoutOrder)).setBackgroundResource(getColorResource(((GroupOrderDetail) orderDetail.getTag()).index));

        ImageView imageViewSync = (ImageView) convertView.findViewById(R.id.imageViewSync);
        // Builds a source label for the row. Sources s, f and i get their letter and content, a
        // table content gets "T:" with keywords removed, and anything else falls back to "Q:" with
        // the formatted receipt number. The label is shown only in dish mode.
        TableInfo tableInfo = new TableInfo();
        tableInfo.set(orderDetail.getTableNo());
        String queueNo = "";
        if (tableInfo.getSource().compareTo("s") == 0) {
            queueNo = "S:" + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("f") == 0) {
            queueNo = "F:" + tableInfo.getContent();
        } else if (tableInfo.getSource().compareTo("i") == 0) {
            queueNo = "I:" + tableInfo.getContent();
        } else if (TextUtils.isEmpty(tableInfo.getContent()) == false) {
            queueNo = "T:" + TableInfo.removeKeywords(tableInfo.getContent());
        } else {
            queueNo = "Q:" + manager.formatOrderNo(orderDetail.getReceiptNo());
        }
        // On a client device the sync icon stays visible with the syncing image until the item has
        // a sync time; elsewhere it is hidden.
        if (PrefManager.isClient()) {
            imageViewSync.setVisibility(View.VISIBLE);
            if (orderDetail.getSyncTime() != 0) {
                imageViewSync.setVisibility(View.GONE);
            } else {
                imageViewSync.setImageResource(R.drawable.syncing);
            }
        } else {
            imageViewSync.setVisibility(View.GONE);
        }

        // Table and order modes show the item name and its price. The name falls back from the
        // item's own name to the catalogue dish and then to an error text. Dish mode shows the
        // source label and creation time instead.
        if (mode == OrderProgressStation.Mode.TABLE || mode == OrderProgressStation.Mode.ORDER) {
            String dishName = orderDetail.getDishName();
            if (!TextUtils.isEmpty(dishName)) {
                textTitle.setText(" " + formatDishName(dishName));
            } else {
                Dish dish = manager.getDish(orderDetail.getDishId());
                if (dish != null) {
                    textTitle.setText(" " + formatDishName(dish.getName()));
                } else {
                    textTitle.setText(context.getString(R.string.error_dish_not_found) + " ");
                }
            }

            showPrice(convertView, orderDetail);
        } else {
            textTitle.setText(queueNo);
            showCreatedTime((TextView) convertView.findViewById(R.id.textPiceName), orderDetail.getInitialCreateTime());
        }

        TextView textShowQty = (TextView) convertView.findViewById(R.id.textShowQty);
        int qty = orderDetail.getQuantity();
        String prefix = "";
        // Outside dish mode, child items (parent global id above 0) get a "+", so quantity 2 shows
        // "[+2]"; otherwise it shows "[2]".
        if (mode != OrderProgressStation.Mode.DISH) {
            if (orderDetail.getParentGlobalId() > 0) {
                prefix = "+";
            }
        }

        textShowQty.setText("[" + prefix + Integer.toString(qty) + "]");
        textShowQty.setTag(orderDetail);

        // disableDelivered acts as the check-status flag, and statusProgress as the progress type.
        showProgress(context, convertView, orderDetail, disableDelivered, statusProgress);

        ImageView buttonNext = (ImageView) convertView.findViewById(R.id.buttonNext);

        // status 8 is a cancelled item
        if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
            textTitle.setPaintFlags(textTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textShowQty.setPaintFlags(textShowQty.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // Zero clears every paint flag on non-cancelled items, not only strike-through.
            textTitle.setPaintFlags(0);
            textShowQty.setPaintFlags(0);
        }

        // The next button carries the item and, under VIEW_ID, the row view, so its click handler
        // can reach both.
        if (enableNext) {
            buttonNext.setVisibility(View.VISIBLE);
            buttonNext.setTag(orderDetail);
            buttonNext.setTag(VIEW_ID, convertView);
            buttonNext.setBackgroundResource(R.drawable.button_next);
        } else {
            buttonNext.setVisibility(View.INVISIBLE);
        }
        // Dark mode only forces white text on a black inner area. Within getView rows are freshly
        // inflated, so there is nothing to reset in the other case.
        if (this.isDarkmode) {
            textTitle.setTextColor(this.context.getResources().getColor(R.color.white));
            textShowQty.setTextColor(this.context.getResources().getColor(R.color.white));
            convertView.findViewById(R.id.layoutOrderInner).setBackgroundColor(this.context.getResources().getColor(R.color.black));
        }
    }

    /**
     * Replaces every occurrence of #ORDER#, #PAX#, #QUEUE#, #AGENT# and #TABLE# with its value, or
     * with nothing when that value is empty. "#TABLE# #PAX#" with table "T-5" and pax "P-4" gives
     * "T-5 P-4". In the parameter order, table comes before order.
     */
    String getTitleTemplate(String text, String table, String order, String pax, String queue, String agent) {
        if (!TextUtils.isEmpty(order)) {
            text = text.replace("#ORDER#", order);
        } else {
            text = text.replace("#ORDER#", "");
        }
        if (!TextUtils.isEmpty(pax)) {
            text = text.replace("#PAX#", pax);
        } else {
            text = text.replace("#PAX#", "");
        }
        if (!TextUtils.isEmpty(queue)) {
            text = text.replace("#QUEUE#", queue);
        } else {
            text = text.replace("#QUEUE#", "");
        }
        if (!TextUtils.isEmpty(agent)) {
            text = text.replace("#AGENT#", agent);
        } else {
            text = text.replace("#AGENT#", "");
        }
        if (!TextUtils.isEmpty(table)) {
            text = text.replace("#TABLE#", table);
        } else {
            text = text.replace("#TABLE#", "");
        }
        return text;
    }

    /**
     * Renders the first text in bold and an optional second text in small type after a space.
     * Android N and later use the flagged fromHtml; older versions use the single-argument form.
     */
    void formatHTML(TextView textView, String textLevel1, String textLevel2) {
        textLevel1 = "<b>" + textLevel1 + "</b>";
        if (!TextUtils.isEmpty(textLevel2)) {
            textLevel1 += " <small>" + textLevel2 + "</small>";
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(textLevel1, Html.FROM_HTML_MODE_COMPACT
                    | Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(textLevel1));
        }
    }

    /**
     * Same markup, applied to a button label.
     */
    void formatHTML(Button textView, String textLevel1, String textLevel2) {
        textLevel1 = "<b>" + textLevel1 + "</b>";
        if (!TextUtils.isEmpty(textLevel2)) {
            textLevel1 += " <small>" + textLevel2 + "</small>";
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(textLevel1,
                    Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(textLevel1));
        }
    }


    /**
     * Stores the selected group key for highlighting. It takes effect on the next redraw, since
     * nothing is notified.
     */
    public void lastSelectedKey(String key) {
        last_key = key;
    }

    /**
     * Uses one of two layouts. Vertical collapsed mode with header rows fills the compact header:
     * title, comment, due button, age, delivered count and progress. Everything else, meaning
     * horizontal cards and grid group cells, fills the group section of the card.
     */
    void setGroupHeader(GroupOrderDetail groupOrderDetail, View view) {

        if (expand == false && isShowItemsOnCLick && horizontal == false) {

            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView textViewComment = (TextView) view.findViewById(R.id.textViewComment);
            Button textViewQtyDueWaiting = (Button) view.findViewById(R.id.buttonAction);
            TextView textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
            TextView textViewSubTitle2 = (TextView) view.findViewById(R.id.textViewSubTitle2);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressStatus);
            LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);

            if (PrefManager.getEnableDarkMode(context)) {
                textViewComment.setTextColor(manager.getContext().getColor(R.color.white));
            }

            if (mode == OrderProgressStation.Mode.TABLE) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;

                // Delivered is total minus pending, so 5 items with 2 pending show "3/5" and a due
                // button reading 2 pending. With nothing pending, the button shows the total as
                // done.
                int totalItem = groupOrderDetail.totalCount;
                int totalDelivered = groupOrderDetail.totalCount - groupOrderDetail.pendingItem;

                String title = "";
                String subTitle = null;
                String qtyDue;
                String due;
                String subTitle2 = "";

                // A table group shows table and pax, with the table note as comment. Without table
                // info, the queue label is the title.
                if (tableInfo != null) {

                    String tableNo = tableInfo.getTableNo();
                    title = tableNo + " / " + groupOrderDetail.pax;
                    subTitle = tableInfo.getTableNote();
                } else {
                    title = groupOrderDetail.getQueue(manager);
                }

                if (groupOrderDetail.pendingItem == 0) {
                    qtyDue = Integer.toString(groupOrderDetail.totalCount);
                    due = context.getString(R.string.action_done);
                } else {
                    qtyDue = Integer.toString(groupOrderDetail.pendingItem);
                    due = context.getString(R.string.action_pending);
                }

                subTitle2 = getTime(groupOrderDetail.createdOn);

                String Remaining = totalDelivered + "/" + totalItem;

                formatHTML(textViewTitle, title, null);

                if (TextUtils.isEmpty(subTitle)) {
                    textViewComment.setBackgroundResource(R.color.transparent);
                    textViewComment.setText("");
                } else {
                    textViewComment.setText(subTitle);
                    textViewComment.setBackgroundResource(R.color.blue_v2);
                }

                formatHTML(textViewQtyDueWaiting, qtyDue, due);

                textViewQtyDueWaiting.setTag(groupOrderDetail);

                // Age colouring uses seconds since the group was created, not its fire time. Above
                // fire-2 gets the fire-3 colour, above fire-1 gets the fire-2 colour, and
                // otherwise the text is black. With thresholds 300 and 600, a group created 450 s
                // ago gets the fire-2 colour. A finished group only clears the first subtitle's
                // background.
                if (setting != null) {
                    if (groupOrderDetail.pendingItem == 0) {
                        textViewSubTitle.setBackgroundResource(R.color.transparent);
                    } else {
                        long past = (System.currentTimeMillis() - groupOrderDetail.createdOn) / 1000;
                        if (past > setting.getFire2Time(true)) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire3Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire3Colour());
                        } else if (past > setting.getFire1Time()) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire2Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire2Colour());
                        } else {
                            textViewSubTitle.setTextColor(Color.BLACK);
                            textViewSubTitle.setBackgroundResource(R.color.transparent);
                            textViewSubTitle2.setTextColor(Color.BLACK);
                            textViewSubTitle2.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
                textViewSubTitle.setText(subTitle2);
                textViewSubTitle2.setText(Remaining);
                progressBar.setProgress(totalDelivered);
                progressBar.setMax(totalItem);
            } else if (mode == OrderProgressStation.Mode.ORDER) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;

                int totalItem = groupOrderDetail.totalCount;
                int totalDelivered = groupOrderDetail.totalCount - groupOrderDetail.pendingItem;

                String title = "";
                String subTitle = null;
                String qtyDue;
                String due;
                String subTitle2 = "";

                title = "";
                if (showQueue) {
                    title = groupOrderDetail.getQueue(manager);
                } else {
                    title = manager.formatOrderNo(groupOrderDetail.orderNo);
                }
                subTitle = groupOrderDetail.agent;
                if (groupOrderDetail.pendingItem == 0) {
                    qtyDue = Integer.toString(groupOrderDetail.totalCount);
                    due = context.getString(R.string.action_done);
                } else {
                    qtyDue = Integer.toString(groupOrderDetail.pendingItem);
                    due = context.getString(R.string.action_pending);
                }

                subTitle2 = getTime(groupOrderDetail.createdOn);

                String Remaining = totalDelivered + "/" + totalItem;

                formatHTML(textViewTitle, title, null);

                if (TextUtils.isEmpty(subTitle)) {
                    textViewComment.setBackgroundResource(R.color.transparent);
                    textViewComment.setText("");
                } else {
                    textViewComment.setText(subTitle);
                    textViewComment.setBackgroundResource(R.color.blue_v2);
                }

                formatHTML(textViewQtyDueWaiting, qtyDue, due);


                textViewQtyDueWaiting.setTag(groupOrderDetail);

                if (setting != null) {
                    if (groupOrderDetail.pendingItem == 0) {
                        textViewSubTitle.setBackgroundResource(R.color.transparent);
                    } else {
                        long past = (System.currentTimeMillis() - groupOrderDetail.createdOn) / 1000;
                        if (past > setting.getFire2Time(true)) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire3Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire3Colour());
                        } else if (past > setting.getFire1Time()) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire2Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire2Colour());
                        } else {
                            textViewSubTitle.setTextColor(Color.BLACK);
                            textViewSubTitle.setBackgroundResource(R.color.transparent);
                            textViewSubTitle2.setTextColor(Color.BLACK);
                            textViewSubTitle2.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
                textViewSubTitle.setText(subTitle2);
                textViewSubTitle2.setText(Remaining);
                progressBar.setProgress(totalDelivered);
                progressBar.setMax(totalItem);

            } else {
                int totalItem = groupOrderDetail.totalCount;
                int totalDelivered = groupOrderDetail.totalCount - groupOrderDetail.pendingItem;

                String title = "";
                String subTitle = "";
                String qtyDue;
                String due;
                String subTitle2 = "";

                String baseTitle = groupOrderDetail.dishName;
                String price = groupOrderDetail.getPriceName();
                if (TextUtils.isEmpty(price)) {
                    price = manager.formatPrice(groupOrderDetail.getPriceValue(), false);
                }

                title = baseTitle;
                subTitle = groupOrderDetail.comment;

                if (groupOrderDetail.pendingItem == 0) {
                    qtyDue = Integer.toString(groupOrderDetail.totalCount);
                    due = context.getString(R.string.action_done);
                } else {
                    qtyDue = Integer.toString(groupOrderDetail.pendingItem);
                    due = context.getString(R.string.action_pending);
                }

                subTitle2 = getTime(groupOrderDetail.createdOn);

                String Remaining = totalDelivered + "/" + totalItem;

                formatHTML(textViewTitle, title, price);

                if (TextUtils.isEmpty(subTitle)) {
                    textViewComment.setBackgroundResource(R.color.transparent);
                    textViewComment.setText("");
                } else {
                    textViewComment.setText(subTitle);
                    textViewComment.setBackgroundResource(R.color.blue_v2);
                }

                formatHTML(textViewQtyDueWaiting, qtyDue, due);

                textViewQtyDueWaiting.setTag(groupOrderDetail);
                if (setting != null) {
                    if (groupOrderDetail.pendingItem == 0) {
                        textViewSubTitle.setBackgroundResource(R.color.transparent);
                    } else {
                        long past = (System.currentTimeMillis() - groupOrderDetail.createdOn) / 1000;
                        if (past > setting.getFire2Time(true)) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire3Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire3Colour());
                        } else if (past > setting.getFire1Time()) {
                            textViewSubTitle.setTextColor(Color.WHITE);
                            textViewSubTitle.setBackgroundColor(HoldFireDialog.getFire2Colour());
                            textViewSubTitle2.setTextColor(Color.WHITE);
                            textViewSubTitle2.setBackgroundColor(HoldFireDialog.getFire2Colour());
                        } else {
                            textViewSubTitle.setTextColor(Color.BLACK);
                            textViewSubTitle.setBackgroundResource(R.color.transparent);
                            textViewSubTitle2.setTextColor(Color.BLACK);
                            textViewSubTitle2.setBackgroundResource(R.color.transparent);
                        }
                    }
                }
                textViewSubTitle.setText(subTitle2);
                textViewSubTitle2.setText(Remaining);
                progressBar.setProgress(totalDelivered);
                progressBar.setMax(totalItem);
            }
            // An exact, case-sensitive match highlights the selected header. When no key is set,
            // the layout's default background is left alone.
            if (last_key != null) {
                if (last_key.compareTo(groupOrderDetail.getKey()) == 0) {
                    layoutMain.setBackgroundResource(R.drawable.rounded_bg_light_blue_select);
                    Log.d("==last table", groupOrderDetail.getKey());
                } else {
                    layoutMain.setBackgroundResource(R.drawable.rounded_bg);
                }
            }
        } else {
            String title = "";
            // Group section: the item part is hidden and the section takes the group's cycling
            // colour.
            View tempLayoutGroup = view.findViewById(R.id.layoutGroup);
            view.findViewById(R.id.layoutOrder).setVisibility(View.GONE);
            tempLayoutGroup.setVisibility(View.VISIBLE);
            tempLayoutGroup.setBackgroundResource(getColorResource(groupOrderDetail.index));

            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView textViewSubTitle = (TextView) view.findViewById(R.id.textViewSubTitle);
            TextView textViewSubTitle2 = (TextView) view.findViewById(R.id.textViewSubTitle2);

            // Same source label as in item rows, but with "-" separators and "Quick" when there is
            // no table content. This branch expects tableInfo to be set.
            String queueNo = "";
            if (groupOrderDetail.tableInfo.getSource().compareTo("s") == 0) {
                queueNo = "S-" + groupOrderDetail.tableInfo.getContent();
            } else if (groupOrderDetail.tableInfo.getSource().compareTo("f") == 0) {
                queueNo = "F-" + groupOrderDetail.tableInfo.getContent();
            } else if (groupOrderDetail.tableInfo.getSource().compareTo("i") == 0) {
                queueNo = "I-" + groupOrderDetail.tableInfo.getContent();
            } else if (TextUtils.isEmpty(groupOrderDetail.tableInfo.getContent()) == false) {
                queueNo = "T-" + TableInfo.removeKeywords(groupOrderDetail.tableInfo.getContent());
            } else {
                queueNo = "Quick";
            }

            // The table title comes from the table template preference, with the source label
            // filling #TABLE#. When showQueue is on, it also gets either the queue number or the
            // agent, and the agent wins when set. The second subtitle gives the dish count with
            // the total price in parentheses.
            if (mode == OrderProgressStation.Mode.TABLE) {
                String queue = "";
                String agent = "";
                if (showQueue) {
                    if (TextUtils.isEmpty(groupOrderDetail.agent)) {
                        queue = "Q:" + (manager.formatQueueNo(groupOrderDetail.orderNo));
                    } else {
                        agent = "A:" + groupOrderDetail.agent;
                    }
                }
                String paxTemplate = "";
                if (groupOrderDetail != null) {
                    paxTemplate = "P-" + groupOrderDetail.pax;
                }

                title = getTitleTemplate(PrefManager.getProgressTitleTable(context), queueNo, "", paxTemplate, queue, agent);
                textViewTitle.setText(title);
                showCreatedTime(textViewSubTitle, groupOrderDetail.createdOn);
                title = context.getString(R.string.dishes_text, Integer.toString(groupOrderDetail.totalCount));
                title += "(" + manager.formatPrice(groupOrderDetail.getTotalPrice(manager), false) + ")";
                textViewSubTitle2.setText(title);
            } else if (mode == OrderProgressStation.Mode.ORDER) {
                // With showQueue, a table number containing Order.TABLE_FOR_BOTTY shows its table
                // note as the title. Otherwise the order template is filled with source label,
                // order number, pax, and queue or agent. Without showQueue the title has the fixed
                // form order : source / P-pax.
                if (showQueue) {
                    if (groupOrderDetail.tableInfo != null && groupOrderDetail.tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY)) {
                        textViewTitle.setText(groupOrderDetail.tableInfo.getTableNote());
                    } else {
                        String queue = "";
                        String agent = "";
                        if (TextUtils.isEmpty(groupOrderDetail.agent)) {
                            queue = "Q:" + (manager.formatQueueNo(groupOrderDetail.orderNo));
                        } else {
                            agent = "A:" + groupOrderDetail.agent;
                        }
                        String paxTemplate = "";
                        if (groupOrderDetail != null) {
                            paxTemplate = "P-" + groupOrderDetail.pax;
                        }
                        String orderNo = manager.formatOrderNo(groupOrderDetail.orderNo);
                        title = getTitleTemplate(PrefManager.getProgressTitleOrder(context), queueNo, orderNo, paxTemplate, queue, agent);
                        textViewTitle.setText(title);
                    }

                } else {
                    textViewTitle.setText(manager.formatOrderNo(groupOrderDetail.orderNo) + " : " +
                            queueNo + " / P-" + groupOrderDetail.pax);
                }
                showCreatedTime(textViewSubTitle, groupOrderDetail.createdOn);
                title = context.getString(R.string.dishes_text, Integer.toString(groupOrderDetail.totalCount));
                title += "(" + manager.formatPrice(groupOrderDetail.getTotalPrice(manager), false) + ")";
                textViewSubTitle2.setText(title);
            } else {

                // The title uses the group's dish name, or "Unknown" when that name is empty,
                // showing only its displayed line, as in "3 x Latte".
                String itemPrice = null;

                Dish d = manager.getDish(groupOrderDetail.dishId);
                if (d != null) {
                    itemPrice = groupOrderDetail.dishName;
                }


                if (TextUtils.isEmpty(itemPrice)) {
                    if (TextUtils.isEmpty(groupOrderDetail.dishName)) {
                        itemPrice = "Unknown";
                    } else {
                        itemPrice = groupOrderDetail.dishName;
                    }
                }
                textViewTitle.setText(Integer.toString(groupOrderDetail.totalCount) + " x " + formatDishName(itemPrice));
                textViewSubTitle2.setText("");

                // The subtitle shows the formatted price value, prefixed by the price name with
                // the value in parentheses when a name exists.
                String tempPrice = groupOrderDetail.getPriceName();
                if (TextUtils.isEmpty(tempPrice)) {
                    textViewSubTitle.setText(manager.formatPrice(groupOrderDetail.getPriceValue(), false));
                } else {
                    textViewSubTitle.setText(groupOrderDetail.getPriceName() + "(" + manager.formatPrice(groupOrderDetail.getPriceValue(), false) + ")");
                }
            }

            ImageView buttonMainNext = (ImageView) view.findViewById(R.id.buttonMainNext);
            // Horizontal cards hide the main next button and the dummy view, both null-checked
            // because a layout may lack them. Grid cells show the next button, tagged with the
            // group, only while enableNext is set.
            if (horizontal) {
                if (buttonMainNext != null) {
                    buttonMainNext.setVisibility(View.GONE);
                }
                View textViewDummy = view.findViewById(R.id.textViewDummy);
                if (textViewDummy != null) {
                    textViewDummy.setVisibility(View.GONE);
                }

            } else {
                if (enableNext) {
                    buttonMainNext.setVisibility(View.VISIBLE);
                    buttonMainNext.setBackgroundResource(R.drawable.button_next);
                    buttonMainNext.setEnabled(true);
                    buttonMainNext.setTag(groupOrderDetail);
                } else {
                    buttonMainNext.setVisibility(View.INVISIBLE);
                }
            }
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressStatuMain);
            // The group bar appears only under disableDelivered, showing delivered out of total.
            // On Lollipop and later its tint follows the group status.
            if (!disableDelivered) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(groupOrderDetail.totalCount);
                progressBar.setProgress(groupOrderDetail.totalCount - groupOrderDetail.pendingItem);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // status 8 is cancelled, 7 is refunded
                    if (groupOrderDetail.status == 8) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.red_v2)));
                    } else if (groupOrderDetail.status == 7) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_v2)));
                    } else {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_dark)));
                    }
                }
            }

            if (PrefManager.getEnableDarkMode(context)) {
                textViewSubTitle2.setTextColor(context.getResources().getColor(R.color.black));
                textViewSubTitle.setTextColor(context.getResources().getColor(R.color.black));
                textViewTitle.setTextColor(context.getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Wraps the relative time in the created_text string.
     */
    void showCreatedTime(TextView textViewSubTitle, long date) {
        String createdText = getTime(date);
        textViewSubTitle.setText(context.getString(R.string.created_text, createdText));
    }

    /**
     * Formats the time relative to now at minute resolution with abbreviated units.
     */
    String getTime(long date) {
        long currentDate = System.currentTimeMillis();
        CharSequence date1 = DateUtils.getRelativeTimeSpanString(date, currentDate,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        return (String) date1;
    }


    /**
     * Single-column cells remove the comment view when it is empty, so it takes no space.
     */
    void showComment(View view, String comment) {
        TextView textViewComment = (TextView) view.findViewById(R.id.textViewComment);
        if (TextUtils.isEmpty(comment)) {
            textViewComment.setVisibility(View.GONE);
        } else {
            textViewComment.setVisibility(View.VISIBLE);
            textViewComment.setText(comment);
        }
    }


    /**
     * Chooses status text in this order: a hold or fire label, then cancellation, then a fire
     * stage, otherwise the short status string. The fire stage applies under hold fire with a
     * positive fire-1 time and progress 2, and is based on seconds since the item's fire time.
     * Hold value 0 shows the hold label, and any other allowed value shows the fire label. With
     * thresholds 300 and 600, an item fired 400 s ago shows Fire 2. Every caller in this file runs
     * it only under hold fire.
     */
    static private void setProgressStatus(OrderDetail od, int statusProgress, TextView textViewProgress) {
        String title = null;
        // hold/fire states 3 and 1 and cancelled items (status 8) are not shown as hold/fire
        if (isHoldFire && od.getHoldFire() != 3 && od.getHoldFire() != 1 && od.getStatus() != OrderDetail.STATUS.CANCEL) {
            if (od.getHoldFire() == 0) {
                title = "== HOLD ==";
            } else {
                title = "** FIRE **";
            }
        }

        if (title != null) {
            textViewProgress.setText(title);
            textViewProgress.setBackgroundColor(Color.parseColor("#3333FF"));
        } else {
            if (od.getStatus() == OrderDetail.STATUS.CANCEL) {
                title = "-- CANCEL --";
                textViewProgress.setText(title);
                textViewProgress.setTextColor(Color.WHITE);
                textViewProgress.setBackgroundColor(Color.BLACK);
            } else {
                if (isHoldFire && setting.getFire1Time() > 0) {
                    if (statusProgress == 2) {

                        long past = (System.currentTimeMillis() - od.getFireTime()) / 1000;


                        if (past < setting.getFire1Time()) {
                            textViewProgress.setText("= Fire 1 =");
                            textViewProgress.setTextColor(Color.WHITE);
                            textViewProgress.setBackgroundColor(HoldFireDialog.getFire1Colour());
                        } else if (past < setting.getFire2Time(true)) {
                            textViewProgress.setText("= Fire 2 =");
                            textViewProgress.setTextColor(Color.WHITE);
                            textViewProgress.setBackgroundColor(HoldFireDialog.getFire2Colour());
                        } else {
                            textViewProgress.setText("= Fire 3 =");
                            textViewProgress.setTextColor(Color.WHITE);
                            textViewProgress.setBackgroundColor(HoldFireDialog.getFire3Colour());
                        }
                    } else {
                        textViewProgress.setText(OrderDetail.convertStatusToShortString_v2(statusProgress));
                    }
                } else {
                    if (isHoldFire) {
                        textViewProgress.setText(OrderDetail.convertStatusToShortString_v2(statusProgress));
                    } else {
                        textViewProgress.setText(OrderDetail.convertStatusToShortString(statusProgress));
                    }
                }
            }
        }
    }


    /**
     * First resets text colour, background, strike-through and the disabled overlay, then reads
     * labels from the progress array. PRIMARY_PROGRESS uses the item status and SECONDARY_PROGRESS
     * its progress status; any other type leaves the row in its reset state. checkStatus disables
     * the next button and shows the overlay once an item counts as delivered.
     */
    public static void showProgress(Context context, View view, OrderDetail orderDetail, boolean checkStatus, int progressType) {
        TextView textViewProgress = (TextView) view.findViewById(R.id.textViewProgress);
        ImageView buttonNext = (ImageView) view.findViewById(R.id.buttonNext);
        RelativeLayout layoutInfo = view.findViewById(R.id.layout_info);
        textViewProgress.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        textViewProgress.setTextColor(context.getResources().getColor(R.color.comment_text));
        textViewProgress.setPaintFlags(0);
        ImageView layoutOrderInnerDisable = (ImageView) view.findViewById(R.id.layoutOrderInnerDisable);
        layoutOrderInnerDisable.setVisibility(View.GONE);
        // Labels are indexed directly by status, so the array length is the bound checked below.
        String progress_level_array[] = context.getResources().getStringArray(R.array.order_progress_set_with_refund);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressStatus);
        // Primary: the bar shows the status clamped to 0..5, so 7 draws as 5. A status outside the
        // label array shows "unknown status(n)" (or hold/fire text) and always disables next. An
        // in-range status enables next unless checkStatus is set and the status has reached
        // DELIVERED.
        if (progressType == PRIMARY_PROGRESS) {
            int status = orderDetail.getStatus();
            if (progressBar != null) {
                progressBar.setMax(5);
                int barProgress = status;
                if (barProgress > 5) {
                    barProgress = 5;
                } else if (barProgress < 0) {
                    barProgress = 0;
                }
                progressBar.setProgress(barProgress);
            }

            if (status >= progress_level_array.length || status < 0) {
                if (isHoldFire) {
                    setProgressStatus(orderDetail, status, textViewProgress);
                } else {
                    String text = "unknown status(" + status + ")";
                    textViewProgress.setText(text);
                }
                buttonNext.setEnabled(false);
            } else {
                if (isHoldFire) {
                    setProgressStatus(orderDetail, status, textViewProgress);
                } else {
                    textViewProgress.setText(progress_level_array[status]);
                }
                if (checkStatus) {

                    if (status >= OrderDetail.STATUS.DELIVERED) {
                        buttonNext.setEnabled(false);
                        layoutOrderInnerDisable.setVisibility(View.VISIBLE);
                    } else {
                        buttonNext.setEnabled(true);
                    }

                } else {
                    buttonNext.setEnabled(true);
                }
            }
        } else if (progressType == SECONDARY_PROGRESS) {
            // Secondary: the bar shows the progress status clamped to 0..5, and is full for a
            // cancelled item. On Lollipop and later it is tinted black for cancelled, purple for
            // paid and dark green otherwise.
            int statusProgress = orderDetail.getStatusProgress();
            if (layoutInfo != null) {
                layoutInfo.setBackgroundColor(context.getResources().getColor(R.color.white_v2));
            }
            if (progressBar != null) {
                progressBar.setMax(5);
                int barProgress = statusProgress;
                // a cancelled item (status 8) shows a full bar
                if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                    barProgress = 5;
                } else if (barProgress > 5) {
                    barProgress = 5;
                } else if (barProgress < 0) {
                    barProgress = 0;
                }
                progressBar.setProgress(barProgress);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.black_v2)));
                    } else if (orderDetail.getStatus() == OrderDetail.STATUS.PAID) {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.purple_v2)));
                    } else {
                        progressBar.setProgressTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.green_dark)));
                    }
                }
            }


            // A progress status past the labels is shown as unknown, together with the item status
            // label, and next is disabled.
            if (statusProgress >= progress_level_array.length) {
                if (isHoldFire) {
                    setProgressStatus(orderDetail, statusProgress, textViewProgress);
                } else {
                    String text = "unknown status(" + statusProgress + ")";
                    if (orderDetail.getStatus() < 0 || orderDetail.getStatus() >= progress_level_array.length) {
                        text += "/unknown status(" + orderDetail.getStatus() + ")";
                    } else {
                        text += "/" + progress_level_array[orderDetail.getStatus()];
                    }
                    textViewProgress.setText(text);
                }
                buttonNext.setEnabled(false);
            } else {
                if (isHoldFire) {
                    setProgressStatus(orderDetail, statusProgress, textViewProgress);
                } else {
                    // When the item status differs from the progress status, both labels are shown
                    // as progress/status. A negative item status is reported as waiting for
                    // confirmation.
                    String text = progress_level_array[statusProgress];
                    if (statusProgress != orderDetail.getStatus()) {

                        if (orderDetail.getStatus() < 0) {
                            text += "/unknown status(Waiting for Confirmation)";
                        } else if (orderDetail.getStatus() >= progress_level_array.length) {
                            text += "/unknown status(" + orderDetail.getStatus() + ")";
                        } else {
                            text += "/" + progress_level_array[orderDetail.getStatus()];
                        }

                    }
                    textViewProgress.setText(text);
                }
                // With checkStatus, progress 5 or more disables next and shows the overlay.
                // Otherwise next is enabled, and a cancelled item with an info layout gets white
                // struck-through text on black.
                if (checkStatus) {
                    if (statusProgress >= 5) {
                        buttonNext.setEnabled(false);
                        layoutOrderInnerDisable.setVisibility(View.VISIBLE);
                    } else {
                        if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                            if (layoutInfo != null) {
                                textViewProgress.setTextColor(Color.WHITE);
                                textViewProgress.setBackgroundColor(Color.BLACK);
                                textViewProgress.setPaintFlags(textViewProgress.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                        }
                        buttonNext.setEnabled(true);
                    }
                } else {
                    if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                        if (layoutInfo != null) {
                            textViewProgress.setTextColor(Color.WHITE);
                            textViewProgress.setBackgroundColor(Color.BLACK);
                            textViewProgress.setPaintFlags(textViewProgress.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        }
                    }
                    buttonNext.setEnabled(true);
                }
            }
        }
        PrefManager.getEnableDarkMode(context);
    }

    /**
     * Shows the price name followed by the formatted value in parentheses, or the value alone when
     * there is no name.
     */
    void showPrice(View view, OrderDetail orderDetail) {
        TextView textPiceName = (TextView) view.findViewById(R.id.textPiceName);
        if (TextUtils.isEmpty(orderDetail.getPriceName())) {
            textPiceName.setText(manager.formatPrice(orderDetail.getPriceValue(), false));
        } else {
            textPiceName.setText(orderDetail.getPriceName() + "(" + manager.formatPrice(orderDetail.getPriceValue(), false) + ")");
        }
    }
}
