/*
 * Shows a dialog for picking one of a table group's orders, either as a horizontally scrolling row
 * of order cards or as a plain text list with one entry per order. dialogSelection sorts the
 * group's orders, drops calls that come too fast, and builds the dialog. Its buttons hand clicks
 * to the registered OrderSelectionListener or open OrderDialogMerge. One shared instance holds the
 * dialog, the inflated views, the last click time and the scroll counts. These counts are set by
 * initArrowsConfig and by scrolling, and updateArrow reads them to show or hide the left and right
 * arrows.
 */
package com.peldetia.android.cafe.orderListDisplayDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldetia.android.R;
import com.peldetia.android.cafe.control.ProgressDialog;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.OrderDetailSort;
import com.welnetia.sdk.data.OrderSortByTable;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderDialogSelection {
    /**
     * Created lazily by getInstance with a plain null check, so every caller shares the same
     * views, counters, selection and click time.
     */
    static OrderDialogSelection orderDialogSelection;

    /**
     * Returns the shared singleton instance, creating it on first use.
     */
    public static OrderDialogSelection getInstance() {
        if (orderDialogSelection == null) {
            orderDialogSelection = new OrderDialogSelection();
        }
        return orderDialogSelection;
    }

    /**
     * Fetched from OrderDialogMerge.getInstance on the first merge click and reused afterwards.
     */
    OrderDialogMerge orderDialogMerge = null;
    /**
     * Receives list item clicks and the place-order click, and is also passed to the card adapter;
     * while it is null those clicks are ignored.
     */
    OrderSelectionListener dialogListener;

    public void setUpListenr(OrderSelectionListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Pairs the open dialog with the group it was built for.
     */
    public class DialogSelection {
        public Dialog d;
        public GroupTable gTable;
    }

    /**
     * The dialog currently open for this instance; back and cancel clear it, and a merge click
     * replaces it with the merge dialog.
     */
    DialogSelection selection = null;

    OrderListDisplayAdapter dialogSelectionAdapter = null;
    LinearLayout horizontalListView;
    HorizontalScrollView horizontalScrollView;
    ImageView ivLeft;
    ImageView ivRight;
    /**
     * Number of whole cards scrolled past on the left, and number of cards still beyond the
     * visible columns on the right; updateArrow hides an arrow when its count is zero or less.
     */
    int prevOrderCount = 0;
    int nextOrderCount = 0;

    /**
     * Returns null when called within 1000 ms of the last accepted call, otherwise the
     * DialogSelection for the dialog just shown. The order list is sorted before that check, so
     * even a rejected call reorders it.
     */
    public DialogSelection dialogSelection(final DishManager dishManager, final Activity activity, final GroupTable remark, final boolean showAdvanceUi, final String action, final boolean showIcon) {
        final List<Order> lOrder = remark.getListOrder();
        // Sorts the group's own list in place, so the caller sees the new order too; receipts 12,
        // 3, 7 become 3, 7, 12, and a null entry compares equal to everything.
        Collections.sort(lOrder, new Comparator<Order>() {
            public int compare(Order o1, Order o2) {
                if ((o1 != null) && (o2 != null)) {
                    return Long.compare(o1.getReceiptNo(), o2.getReceiptNo());
                } else {
                    return 0;
                }
            }
        });

        // Ignore repeated taps within one second.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return null;
        }
        // Stamped before the dialog is built, so the 1000 ms window starts even if no dialog ends
        // up shown.
        lastClickTime = SystemClock.elapsedRealtime();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dialog_title_select_order));
        if (showAdvanceUi) {
            final View view = activity.getLayoutInflater().inflate(R.layout.custom_order_selection_horizontal_view, null, false);
            horizontalListView = view.findViewById(R.id.horizontalListView);
            horizontalScrollView = view.findViewById(R.id.h);
            ivLeft = view.findViewById(R.id.iv_left_arrow);
            ivRight = view.findViewById(R.id.iv_right_arrow);
            // Card sizes depend on the inflated view's measured size, which is only known after
            // layout, so the cards are built in a layout callback.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            // Removed on its first run so that later layout passes do not rebuild
                            // the cards.
                            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            int numCols;
                            // Views under 480 px wide get one column; wider ones use the column
                            // preference, with defaults of 4 when wider than tall and 2 otherwise.
                            if (view.getWidth() < 480) {
                                numCols = 1;
                            } else {
                                if (view.getWidth() > view.getHeight()) {
                                    numCols = PrefManagerSO.getOrderSlipNoOfColumn(activity, 4);
                                } else {
                                    numCols = PrefManagerSO.getOrderSlipNoOfColumn(activity, 2);
                                }

                                int displayWidth = view.getWidth() / numCols;
                            }

                            // The adapter's onLoadComplete hides the progress dialog that is shown
                            // right after the dialog opens; checked-order events are ignored here.
                            dialogSelectionAdapter = new OrderListDisplayAdapter(remark, activity, lOrder, view.getHeight(), "selection", null, dialogListener, new OrderMergeListener() {
                                @Override
                                public void onLoadComplete() {
                                    ProgressDialog.hide();
                                }

                                @Override
                                public void onCheckedOrder(int totalChecked, boolean isCheckedAll) {

                                }

                            });
                            // Card width is the row width divided by the column count, for example
                            // 1200 / 4 = 300; the arrows and the scroll listener step by this
                            // width.
                            dialogSelectionAdapter.setWidthHeight(horizontalListView.getWidth() / numCols, horizontalListView.getHeight(), horizontalListView);
                            horizontalListView.removeAllViews();
                            // Every order is inflated through getView with no recycled view and
                            // added directly, so the row holds one child per order.
                            for (int i = 0; i < dialogSelectionAdapter.getCount(); i++) {
                                View item = dialogSelectionAdapter.getView(i, null, horizontalListView);
                                horizontalListView.addView(item);
                            }

                            // Runs after the cards exist because the arrow counts use the
                            // adapter's item count.
                            initArrowsConfig(numCols);
                        }
                    });

            builder.setView(view);
        } else {
            // The clicked index matches the position in lOrder, because the labels are built from
            // the same sorted list.
            final CharSequence[] orders = getListOfOrder(remark, lOrder, activity, showIcon);
            builder.setItems(orders, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (dialogListener != null) {
                        dialogListener.onItemClick(item);
                    }
                }
            });
        }

        // Only dismisses and notifies; the dismiss listener below then drops selection.
        builder.setPositiveButton(R.string.button_order_place_long, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (dialogListener != null) {
                    dialogListener.onPositiveClick();
                }
            }
        });

        // Merging is offered only when the group has at least two orders.
        if (lOrder.size() > 1) {
            builder.setNeutralButton(R.string.button_merge, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    if (selection != null) {
                        selection = null;
                    }
                    if (orderDialogMerge == null) {
                        orderDialogMerge = OrderDialogMerge.getInstance();
                    }
                    // The merge dialog always gets the plain text labels, built again here even
                    // when the card view is in use; if it opens, it becomes the tracked selection,
                    // and the object returned earlier is no longer the one held here.
                    Dialog dialogWindow = orderDialogMerge.dialogMerge(dishManager, activity, remark, getListOfOrder(remark, lOrder, activity, showIcon), true, showAdvanceUi, action);
                    if (dialogWindow != null) {
                        selection = new DialogSelection();
                        selection.d = dialogWindow;
                        selection.gTable = remark;
                    }
                }
            });
        }

        // Back and cancel both drop the tracked selection so that no open dialog is recorded
        // afterwards.
        builder.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (selection != null) {
                    selection = null;
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (selection != null) {
                    selection = null;
                }
            }
        });
        // Drops the views, adapter, dialog and listener of the closed dialog unless another dialog
        // is tracked by now, so the shared instance keeps no finished activity.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (selection == null || selection.d == dialog) {
                    selection = null;
                    dialogSelectionAdapter = null;
                    horizontalListView = null;
                    horizontalScrollView = null;
                    ivLeft = null;
                    ivRight = null;
                    dialogListener = null;
                }
            }
        });
        AlertDialog dialogSelect = builder.create();
        if (dialogSelect != null) {
            dialogSelect.show();
            // Recorded after show(), so the returned selection refers to a dialog that is already
            // visible.
            selection = new DialogSelection();
            selection.d = dialogSelect;
            selection.gTable = remark;

            if (showAdvanceUi) {
                // Only the card view waits on the adapter, whose onLoadComplete hides this
                // progress dialog.
                ProgressDialog.Show(activity, "Loading...");
            }
        }
        return selection;
    }

    /**
     * Elapsed-realtime milliseconds of the last call that got past the repeat-tap check; starts at
     * 0.
     */
    long lastClickTime = 0;

    /**
     * Builds one multi-line label per order: a header chosen by table source or group, a
     * separator, one line per listed dish, the first creation time with agent codes, and certain
     * order statuses. Sources "f", "s" and "i" show the receipt number and the table content with
     * that letter; the starred group shows table and pax; any other order starts with its delivery
     * progress and adds the table only when it has a table note.
     */
    private CharSequence[] getListOfOrder(GroupTable remark, List<Order> lOrder, Activity act, boolean showIcon) {
        CharSequence[] arrItems = new CharSequence[lOrder.size()];
        for (int i = 0; i < lOrder.size(); i++) {
            Order order = lOrder.get(i);

            // Delivered over total dish count, for example "[2/5] " when two of five dishes are
            // delivered.
            String prepareStatus = "[" + order.getDeliveredDishCount() + "/" + order.getTotalDishCount() + "] ";

            final StringBuilder sb = new StringBuilder();
            if (order.getTable().getSource().compareTo("f") == 0) {
                sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + " | F:" + order.getTable().getContent());
            } else if (order.getTable().getSource().compareTo("s") == 0) {
                sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + " | S:" + order.getTable().getContent());
            } else if (order.getTable().getSource().compareTo("i") == 0) {
                sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + " | I:" + order.getTable().getContent());
            } else {
                if (remark.getGroupName().compareTo(OrderSortByTable.TABLE_STARRED) == 0) {
                    sb.append(DishManager.formatOrderNo(order.getReceiptNo()) + " | T " + order.getTable().getContent() + " | Pax " + order.getNoPax());
                } else {
                    if (TextUtils.isEmpty(order.getTable().getTableNote())) {
                        sb.append(prepareStatus + " " + DishManager.formatOrderNo(order.getReceiptNo()));
                    } else {
                        sb.append(prepareStatus + " " + DishManager.formatOrderNo(order.getReceiptNo()) + " | T " + order.getTable().getContent());
                    }
                }
            }
            sb.append("\n-------------");

            // When the arrangement preference is not 0, details are sorted by dish sequence; when
            // it is 0, the list is replaced by one in creation-date order.
            List<OrderDetail> orderDetails = order.getAll(false);
            if (PrefManager.getOrderArrangement(act) != 0) {
                new OrderDetailSort(OrderDetailSort.SORT.DISH_SEQUENCE, true, true).sortForOrder(orderDetails);
            } else {
                orderDetails = order.getAllByCreationDate(true);
            }
            for (OrderDetail orderDetail : orderDetails) {
                String dishName = "";
                // Only details whose dish id is above DISCOUNT_BY_VALUE_VIRTUAL and whose quantity
                // is positive get a line; all others are left out of the label.
                if (orderDetail.getDishId() > OrderDetail.DISCOUNT_BY_VALUE_VIRTUAL) {
                    if (orderDetail.getQuantity() > 0) {
                        dishName = orderDetail.getDishName();
                        if (TextUtils.isEmpty(dishName)) {
                            dishName = "unknown";
                        } else {
                            // A multi-line name keeps only its trimmed first line, so
                            // "Latte\nextra shot" becomes "Latte".
                            String[] temp = dishName.split("\n");
                            if (temp.length > 1) {
                                dishName = temp[0].trim();
                            } else {
                                dishName = dishName.replace("\n", "; ");
                            }
                        }
                        // Square brackets with "+" mark details with a positive parent global id,
                        // and parentheses mark the rest. With icons, statuses of 0 or less, 8, 1,
                        // 2 and everything else each get their own symbol before the quantity.
                        if (showIcon) {
                            if (orderDetail.getParentGlobalId() > 0) {
                                if (orderDetail.getStatus() <= 0) {
                                    sb.append("\n [+\u2754" + orderDetail.getQuantity() + "] ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                    sb.append("\n [+\uD83D\uDEAB" + orderDetail.getQuantity() + "] ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
                                    sb.append("\n [+\u23F3" + orderDetail.getQuantity() + "] ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.COOKING) {
                                    sb.append("\n [+\u231B" + orderDetail.getQuantity() + "] ");
                                } else {
                                    sb.append("\n [+\u2714" + orderDetail.getQuantity() + "] ");
                                }
                            } else {
                                if (orderDetail.getStatus() <= 0) {
                                    sb.append("\n(\u2754" + orderDetail.getQuantity() + ") ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                    sb.append("\n(\uD83D\uDEAB" + orderDetail.getQuantity() + ") ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
                                    sb.append("\n(\u23F3" + orderDetail.getQuantity() + ") ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.COOKING) {
                                    sb.append("\n(\u231B" + orderDetail.getQuantity() + ") ");
                                } else {
                                    sb.append("\n(\u2714" + orderDetail.getQuantity() + ") ");
                                }
                            }
                        } else {
                            // The text form uses "*", "-", "#" and "+", and folds status 2 into
                            // the last case; a top-level detail with quantity 3 and status 1
                            // prints "(#3) Latte".
                            if (orderDetail.getParentGlobalId() > 0) {
                                if (orderDetail.getStatus() <= 0) {
                                    sb.append("\n [*" + orderDetail.getQuantity() + "] ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                    sb.append("\n [-" + orderDetail.getQuantity() + "] ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
                                    sb.append("\n [#" + orderDetail.getQuantity() + "] ");
                                } else {
                                    sb.append("\n [+" + orderDetail.getQuantity() + "] ");
                                }
                            } else {
                                if (orderDetail.getStatus() <= 0) {
                                    sb.append("\n(*" + orderDetail.getQuantity() + ") ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.CANCEL) {
                                    sb.append("\n(-" + orderDetail.getQuantity() + ") ");
                                } else if (orderDetail.getStatus() == OrderDetail.STATUS.WAITING_COOKING) {
                                    sb.append("\n(#" + orderDetail.getQuantity() + ") ");
                                } else {
                                    sb.append("\n(+" + orderDetail.getQuantity() + ") ");
                                }
                            }
                        }
                        sb.append(dishName);
                    }
                }
            }
            // Orders from today show only the time; older ones show date and time.
            sb.append("\n\n" + getRelativeTime(order.getFirstCreateTime(), act));
            if (!TextUtils.isEmpty(order.getAgentCode())) {
                // The plural "Agents" label is used when the order reports more than one agent
                // code.
                if (order.isMultipleAgentCode()) {
                    sb.append("  [Agents: " + order.getAgentCode() + "]");
                } else {
                    sb.append("  [Agent: " + order.getAgentCode() + "]");
                }
            }
            sb.append("\n");

            // Only statuses 6, 7, 8 and 9 append a status text; any other status leaves the last
            // line empty.
            if (order.getStatus() == OrderDetail.STATUS.PAID || order.getStatus() == OrderDetail.STATUS.REFUND) {
                sb.append(OrderDetail.convertStatusToString(order.getStatus()));
            } else if (order.getStatus() == OrderDetail.STATUS.BILLED || order.getStatus() == OrderDetail.STATUS.CANCEL) {
                sb.append(OrderDetail.convertStatusToString(order.getStatus()));
            }

            String txt = formatName(act, sb.toString());
            // The leading and trailing newlines pad each row of the plain list.
            arrItems[i] = "\n" + txt + "\n";
        }

        return arrItems;
    }

    /**
     * Replace Tax messages
     */
    String formatName(Activity act, String orderName) {
        // The "[NPT]" marker becomes "(No GST)" when the tax name preference is "GST", and
        // otherwise the default no-service-charge string in parentheses.
        if (!PrefManager.getTaxBeforeName(act).isEmpty()) {
            orderName = orderName.replace("[NPT]", "(No " + PrefManager.getTaxBeforeName(act) + ")");
        } else {
            orderName = orderName.replace("[NPT]", "(" + act.getString(R.string.title_default_no_service_charge) + ")");
        }
        return orderName;
    }

    private String getRelativeTime(long time, Activity act) {
        long now = System.currentTimeMillis();
        // Today's times use the short time format only; other days go through formatDateTime with
        // both date and time flags.
        if (DateUtils.isToday(time)) {
            return DateUtils.formatSameDayTime(time, now, DateFormat.SHORT, DateFormat.SHORT).toString();
        } else {
            return DateUtils.formatDateTime(act, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
    }

    private void initArrowsConfig(final int finalNumCols) {

        // Starts as if scrolled to 0: with 6 orders and 4 columns, next is 6 - (0 + 4) = 2, so
        // only the right arrow shows.
        prevOrderCount = 0;
        nextOrderCount = 0;
        nextOrderCount = dialogSelectionAdapter.getCount() - (prevOrderCount + finalNumCols);

        // The scroll listener needs API 23 or later; on older devices the arrows keep their first
        // visibility, although tapping them still scrolls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {

                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Counts whole cards passed: at scrollX 650 with 300-wide cards, prev is 2 and
                    // next is 6 - (2 + 4) = 0, which hides the right arrow.
                    prevOrderCount = scrollX / dialogSelectionAdapter.getWidth();
                    nextOrderCount = dialogSelectionAdapter.getCount() - (prevOrderCount + finalNumCols);
                    updateArrow();
                }
            });
        }


        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int scrollX = horizontalScrollView.getScrollX();
                int targetScrollX = 0;
                // Finds the largest card boundary strictly below scrollX: 650 gives 600, while 600
                // gives 300, so standing on a boundary moves back one full card.
                for (int i = 0; i < dialogSelectionAdapter.getCount(); i++) {
                    if (dialogSelectionAdapter.getWidth() * (i + 1) < scrollX) {
                        targetScrollX += dialogSelectionAdapter.getWidth();
                    } else {
                        break;
                    }
                }
                horizontalScrollView.smoothScrollTo(targetScrollX, 0);
            }
        });
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int scrollX = horizontalScrollView.getScrollX();
                int targetScrollX = 0;
                // Rounds up to the next card boundary: scrollX 650 gives a target of 900 and a
                // scroll of 250.
                while (targetScrollX < scrollX) {
                    targetScrollX += dialogSelectionAdapter.getWidth();
                }
                int scrollBy = targetScrollX - scrollX;
                // Already on a boundary, such as scrollX 600, the distance would be 0, so it moves
                // one full card instead.
                if (scrollBy == 0) {
                    scrollBy = scrollBy + dialogSelectionAdapter.getWidth();
                }
                horizontalScrollView.smoothScrollBy(scrollBy, 0);
            }
        });

        // Applies the starting counts before any scroll has happened.
        updateArrow();
    }

    /**
     * Hides the left arrow when no card has been scrolled past and the right arrow when no card
     * lies beyond the visible columns, and logs both counts.
     */
    private void updateArrow() {
        Log.d("==previous", String.valueOf(prevOrderCount));
        Log.d("==next", String.valueOf(nextOrderCount));
        if (prevOrderCount <= 0) {
            ivLeft.setVisibility(View.GONE);
        } else {
            ivLeft.setVisibility(View.VISIBLE);
        }

        if (nextOrderCount <= 0) {
            ivRight.setVisibility(View.GONE);
        } else {
            ivRight.setVisibility(View.VISIBLE);
        }
    }
}
