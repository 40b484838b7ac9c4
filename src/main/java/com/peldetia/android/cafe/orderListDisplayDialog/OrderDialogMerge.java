/*
 * Shows a dialog for choosing which orders of a table group to merge, and performs the merge on
 * save. The dialog is either a plain multi-choice list over the caller's labels or a horizontally
 * scrolling strip of order cards, built once its layout size is known. Both modes record choices
 * in one boolean array that runs parallel to the filtered, receipt-sorted order list. On save, the
 * first chosen order becomes the base, and its receipt number, pax and table are copied onto the
 * others, each saved through DishManager. The shared instance keeps the open dialog's views and
 * scroll counters in fields, which the arrow handlers read and the dismiss listener clears.
 */
package com.peldetia.android.cafe.orderListDisplayDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.control.ProgressDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderDialogMerge {

    /**
     * One shared instance, created on the first getInstance call.
     */
    static OrderDialogMerge orderDialogMerge;
    public Dialog dialog;
    HorizontalScrollView horizontalScrollView;
    LinearLayout horizontalListView;
    ImageView ivLeft, ivRight;
    /**
     * prevOrderCount counts cards scrolled past on the left, and nextOrderCount counts cards
     * beyond the visible columns on the right; updateArrow shows or hides each arrow from them.
     */
    int prevOrderCount = 0;
    int nextOrderCount = 0;
    OrderListDisplayAdapter dialogSelectionAdapter = null;

    public static OrderDialogMerge getInstance() {
        if (orderDialogMerge == null) {
            orderDialogMerge = new OrderDialogMerge();
        }
        return orderDialogMerge;
    }

    /**
     * Returns null, after a toast, when fewer than two orders of the group qualify; otherwise it
     * returns the shown dialog.
     */
    public Dialog dialogMerge(final DishManager manager, final Activity activity, final GroupTable gt, final CharSequence[] listOfOrder, boolean checkedAllDefault, boolean htmlEnable, final String tag) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dialog_title_merge));

        View topView = activity.getLayoutInflater().inflate(R.layout.custom_merge_title, null);
        builder.setCustomTitle(topView);
        CheckBox check = topView.findViewById(R.id.checkBox_select_all);
        check.setChecked(checkedAllDefault);
        // The group table rides on the tag so the listener can rebuild the dialog for the same
        // group.
        check.setTag(gt);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling select-all cancels the open dialog and builds a new one with every box
                // set to the new state. dialog is nulled first, so the dismiss listener, which
                // compares against it, cannot clear the new dialog's views when the old one's
                // dismissal arrives.
                if (dialog != null) {
                    if (compoundButton.getTag() != null && compoundButton.getTag() instanceof GroupTable) {
                        dialog.cancel();
                        dialog = null;
                        dialogMerge(manager, activity, (GroupTable) compoundButton.getTag(), listOfOrder, b, htmlEnable, tag);
                    }
                }
            }
        });

        final List<Order> orderList = new ArrayList<>();
        // Only orders whose status is at or below BILLED are offered.
        for (final Order o : gt.getListOrder()) {
            if (o.getStatus() <= OrderDetail.STATUS.BILLED)
                orderList.add(o);
        }

        if (orderList.size() <= 1) {
            Toast.makeText(activity, activity.getString(R.string.msg_nothing_to_merge), Toast.LENGTH_SHORT).show();
            return null;
        }

        // Orders are sorted by ascending receipt number, so the lowest checked receipt becomes the
        // merge base. A null order compares as equal to anything.
        Collections.sort(orderList, new Comparator<Order>() {
            @Override
            public int compare(Order order, Order order2) {

                if (order == null || order2 == null) {
                    return 0;
                } else {
                    return new Long(order.getReceiptNo()).compareTo(order2.getReceiptNo());
                }
            }
        });

        // checked[i] belongs to orderList.get(i); both selection modes write it and the save
        // handler reads it.
        final boolean[] checked = new boolean[orderList.size()];

        for (int i = 0; i < orderList.size(); i++) {
            checked[i] = checkedAllDefault;
        }
        if (htmlEnable) {
            final View horizontalView = activity.getLayoutInflater().inflate(R.layout.custom_order_selection_horizontal_view, null, false);
            horizontalListView = horizontalView.findViewById(R.id.horizontalListView);
            horizontalScrollView = horizontalView.findViewById(R.id.h);
            ivLeft = horizontalView.findViewById(R.id.iv_left_arrow);
            ivRight = horizontalView.findViewById(R.id.iv_right_arrow);


            // The listener removes itself on its first call, so the cards are built only once,
            // after the view has real width and height.
            horizontalView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            horizontalView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            final int finalNumCols;
                            // A view narrower than 480 px shows one card. A wider view shows the
                            // stored column count, defaulting to 4 in landscape and 2 in portrait.
                            if (horizontalView.getWidth() < 480) {
                                finalNumCols = 1;
                            } else if (horizontalView.getWidth() > horizontalView.getHeight()) {
                                finalNumCols = PrefManagerSO.getOrderSlipNoOfColumn(activity, 4);
                            } else {
                                finalNumCols = PrefManagerSO.getOrderSlipNoOfColumn(activity, 2);
                            }

                            dialogSelectionAdapter = new OrderListDisplayAdapter(gt, activity, orderList, horizontalView.getHeight(), "merge", checked, null, new OrderMergeListener() {
                                @Override
                                public void onCheckedOrder(int position, boolean isChecked) {
                                    checked[position] = isChecked;
                                }

                                @Override
                                public void onLoadComplete() {
                                    ProgressDialog.hide();
                                }
                            });
                            // Each card is the list width divided by the column count; for
                            // example, 1200 px with 4 columns gives 300 px cards.
                            dialogSelectionAdapter.setWidthHeight(horizontalListView.getWidth() / finalNumCols, horizontalListView.getHeight(), horizontalListView);
                            horizontalListView.removeAllViews();

                            for (int i = 0; i < dialogSelectionAdapter.getCount(); i++) {
                                View v = dialogSelectionAdapter.getView(i, null, horizontalListView);
                                horizontalListView.addView(v);
                            }
                            initArrowsConfig(finalNumCols);
                        }
                    });

            builder.setView(horizontalView);
        } else {
            // which indexes checked and orderList, so listOfOrder must list the same filtered
            // orders in ascending receipt order.
            builder.setMultiChoiceItems(listOfOrder, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            });
        }
        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Order base = null;
                StringBuilder messageBuilder = new StringBuilder();
                String noteReceiptNo = "";
                // Builds a note of every checked receipt except the first. For checked receipts
                // 12, 15 and 18 the loop gives ", 15, 18", and substring(2) drops the leading ", "
                // before the text goes into the note string.
                if (manager.separateReceiptNo()) {
                    boolean first = false;
                    for (int j = 0; j < checked.length; j++) {
                        if (checked[j]) {
                            if (!first)
                                first = true;
                            else {
                                noteReceiptNo = noteReceiptNo + ", " + DishManager.formatOrderNo(orderList.get(j).getReceiptNo());
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(noteReceiptNo))
                        noteReceiptNo = activity.getString(R.string.note_merged_receipt_no, noteReceiptNo.substring(2));

                }
                int checkedCount = 0;
                // Every checked order is validated before anything is saved, so a changed order
                // aborts the whole merge with an alert and no order is touched.
                for (int j = 0; j < checked.length; j++) {
                    if (checked[j]) {
                        checkedCount++;
                        Order o = orderList.get(j);
                        boolean isError = manager.checkOrder(o.getAll(false));
                        if (isError) {
                            AlertUtils.showDialogMsg(activity, R.string.error_title_order_has_changed,
                                    R.string.error_order_has_changed);
                            return;
                        }
                    }
                }

                // A merge needs at least two checked orders.
                if (checkedCount < 2) {
                    Toast.makeText(activity, activity.getString(R.string.msg_merge_no_order), Toast.LENGTH_SHORT).show();
                    return;
                }

                int mergeCount = 0;
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        // The first checked order becomes the base. Its create time is updated
                        // with true, its payment is reset, and it is saved before the others take
                        // its values.
                        if (base == null) {
                            base = orderList.get(i);
                            manager.updateOrderCreateTime(base, true);
                            base.resetPayment();
                            base.setDirty(true);
                            manager.saveOrder(base, false);
                            messageBuilder.append(base.getReceiptNo());
                        } else {
                            Order o = orderList.get(i);
                            manager.updateOrderCreateTime(o, false);
                            // The old receipt number is appended before setReceiptNo overwrites
                            // it, so the message lists the original numbers, e.g. "12, 15, 18".
                            messageBuilder.append(", " + o.getReceiptNo());
                            o.setReceiptNo(base.getReceiptNo());
                            o.setNoPax(base.getNoPax());
                            o.getTable().set(base.getTable());
                            o.resetPayment();
                            o.setDirty(true);
                            if (!TextUtils.isEmpty(noteReceiptNo))
                                o.setSpecialNote(noteReceiptNo, true);
                            manager.saveOrder(o, false);
                        }
                        mergeCount++;
                    }
                }

                if (mergeCount < 2) {
                    Toast.makeText(activity, activity.getString(R.string.msg_merge_no_order), Toast.LENGTH_SHORT).show();
                } else {
                    // The base gets the note only after the loop and is then saved a second time,
                    // because its first save happened before the note was complete.
                    if (!TextUtils.isEmpty(noteReceiptNo)) {
                        base.setDirty(true);
                        base.setSpecialNote(noteReceiptNo, true);
                        manager.saveOrder(base, false);
                    }
                    String mergeResult = activity.getString(R.string.msg_merge_ok, messageBuilder.toString(), DishManager.formatOrderNo(base.getReceiptNo()));
                    Toast.makeText(activity, mergeResult, Toast.LENGTH_SHORT).show();


                    // The result text is also logged as an event under the caller's tag.
                    DishManager.eventInfo(tag, mergeResult);
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Fields are cleared only when the dismissed dialog is still the current one, so a
                // late dismissal of a replaced dialog leaves the new dialog's views alone.
                if (dialog == d) {
                    dialog = null;
                    dialogSelectionAdapter = null;
                    horizontalListView = null;
                    horizontalScrollView = null;
                    ivLeft = null;
                    ivRight = null;
                }
            }
        });
        dialog = builder.create();
        dialog.show();

        // In card mode the progress dialog stays up until the adapter's onLoadComplete hides it.
        if (htmlEnable) {
            ProgressDialog.Show(activity, "Loading...");
        }
        return dialog;
    }

    /**
     * Resets the counters and wires the arrows once the cards exist. For example, 7 cards with 3
     * columns start at prev 0 and next 4, so only the right arrow shows.
     */
    private void initArrowsConfig(final int finalNumCols) {
        prevOrderCount = 0;
        nextOrderCount = 0;
        nextOrderCount = dialogSelectionAdapter.getCount() - (prevOrderCount + finalNumCols);
        // setOnScrollChangeListener exists only from API 23; below that the counters keep their
        // starting values while scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                    // prev is the whole cards scrolled past. For example, scrollX 650 with 300 px
                    // cards gives prev 2, and with 7 cards and 3 columns next becomes 2.
                    prevOrderCount = i / dialogSelectionAdapter.getWidth();
                    nextOrderCount = dialogSelectionAdapter.getCount() - (prevOrderCount + finalNumCols);
                    updateArrow();
                }
            });
        }
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int scrollX = horizontalScrollView.getScrollX();
                int smoothScrollTo = 0;

                // Finds the card boundary before scrollX. With 300 px cards, scrollX 650 scrolls
                // to 600, and scrollX 600, already on a boundary, scrolls to 300.
                for (int i = 0; i < dialogSelectionAdapter.getCount(); i++) {
                    if ((i + 1) * dialogSelectionAdapter.getWidth() >= scrollX) {
                        break;
                    }
                    smoothScrollTo += dialogSelectionAdapter.getWidth();

                }
                horizontalScrollView.smoothScrollTo(smoothScrollTo, 0);
            }
        });

        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int scrollX = horizontalScrollView.getScrollX();
                int widthCount = 0;
                // Finds the first card boundary at or past scrollX. With 300 px cards, scrollX 650
                // scrolls by 250 to reach 900, and scrollX 600, already on a boundary, scrolls by
                // one full card.
                while (scrollX > widthCount) {
                    widthCount += dialogSelectionAdapter.getWidth();
                }
                int smoothScrollBy = widthCount - scrollX;
                if (smoothScrollBy == 0) {
                    smoothScrollBy = smoothScrollBy + dialogSelectionAdapter.getWidth();
                }
                horizontalScrollView.smoothScrollBy(smoothScrollBy, 0);
            }
        });
        updateArrow();
    }

    private void updateArrow() {
        Log.d("==previous", String.valueOf(prevOrderCount));
        Log.d("==next", String.valueOf(nextOrderCount));

        // An arrow hides once its count reaches zero or below, meaning no more cards lie in that
        // direction.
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
