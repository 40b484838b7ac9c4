/*
 * Runs a quick-order screen: a grid of items beside an order-detail panel, with dialogs for
 * splitting a bill and setting an agent code, tutorial hints, and a switch that redirects the
 * second order printer. Most actions work on the order held by adpterOrderDetail and use manager
 * for user roles and department names, so both must be set before those actions run. Touch input
 * goes to one gesture detector, which turns horizontal swipes into switching between the payment
 * and item panels on phones. A floating receipt button can be dragged within the grid's bounds,
 * and its position is saved after each gesture. scrollSwiping must run before any touch arrives,
 * because dispatchTouchEvent and onTouch both use the detector it creates.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import com.ALBENEX.OnSwipeListener;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.QuickOrderMutipleItemSelectAdapter;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.peldetia.android.cafe.v1.adapter.checkout.AgentCodeFilterListAdapter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.ArrayList;
import java.util.Arrays;

import nl.evlemex.keyboard.CustomKeyboard;

/**
 * Besides handling item clicks, the activity is the tutorial listener passed to TutorialView and
 * the touch listener for the view given to scrollSwiping.
 */
public class BrowseQuick extends AbstractUpdateNetwork  implements AdapterView.OnItemClickListener, TutorialView.TutorialListener,  View.OnTouchListener{

    /**
     * Holds the current order. The split, agent-code and refresh paths all read it and assume it
     * is set.
     */
    public QuickOrderItemAdapter adpterOrderDetail;

    private GestureDetectorCompat detectorCompat;
    private OnSwipeListener onSwipeListener;
    private boolean isTouch = false;
    private RelativeLayout relative_layout_float;
    /**
     * While true, dispatchTouchEvent stops feeding events to the swipe detector.
     */
    boolean isMultipleSelect;

    /**
     * Callback for showDialogAgentCode: onClickOk receives the text entered in the field, and
     * onClickReset fires after the Clear button empties the order's agent code.
     */
    public static interface AgentCodeListner {
        public void onClickOk(String agentCode);

        public void onClickReset();
    }

    /**
     * Passed to updateView to choose which panel to refresh. updateOrderDetails always passes
     * ORDER.
     */
    public static enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }
    private RelativeLayout relativeLayout_Main;

    /**
     * Screen height in pixels, used only by getMaxHeight.
     */
    int screenHeight;
    View paymentView;
    View itemView;
    /**
     * Static, so its value is shared by every instance of this activity.
     */
    public static int gridViewHeight = 0;

    /**
     * Leaves room for four and a half grid rows. For example, screenHeight 1920 and gridViewHeight
     * 200 give 1920 - 900 = 1020. The cast truncates a fractional result, and the value is
     * negative if the rows are taller than the screen.
     */
    public int getMaxHeight() {
        return (int) (screenHeight - (gridViewHeight * 4.5));
    }

    /**
     * The adapter is invalidated before the panel refresh so that the refresh shows the current
     * order. A null adapter is skipped, and the ORDER view is refreshed either way.
     */
    public void updateOrderDetails() {
        if (adpterOrderDetail != null)
            adpterOrderDetail.notifyDataSetInvalidated();

        updateView(ViewType.ORDER);
    }

    private void addTutorial() {
        // Acts only when the setup step equals 42. With skipTutorial set, it moves the step to 43
        // and shows nothing. Otherwise it shows the hint only when the checklist is enabled.
        int step = PrefManager.getSetupStep(this);
        if (step == 42) {
            if (skipTutorial) {
                PrefManager.setSetupSteps(this, 43);
            } else if (TutorialCheckListHelper.isCheckListShow(this)) {
                // The 100 ms delay gives the grid time to lay out its cells before CheckTask
                // measures them.
                new Handler().postDelayed(new CheckTask(), 100);
            }
        }
    }

    /**
     * Chooses the hint from the current value of step: 1 shows the category hint and 2 shows the
     * dish hint. It does nothing if the grid has no children yet.
     */
    class CheckTask implements Runnable {

        @Override
        public void run() {

            try {
                if (gridViewBrowse != null && gridViewBrowse.getChildCount() > 0) {
                    switch (step) {
                        case 1:
                            showTutCate();
                            break;
                        case 2:
                            showTutDish();
                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure while measuring cells or adding the hint is logged and swallowed, so
                // the screen carries on without a tutorial.
                e.printStackTrace();
                e.printStackTrace();
            }
        }
    }

    /**
     * A zero delay still posts the task to the main thread's queue, so it runs after the current
     * event has finished.
     */
    private void addTutorialModifier() {
        if (TutorialCheckListHelper.isCheckListShow(this))
            new Handler().postDelayed(new TutModifierTask(), 0);
    }

    private void showTutCate() {
        // getChildAt counts only the cells currently on screen, so the index is relative to the
        // first visible cell. If fewer cells are visible, child is null and no hint is shown.
        View child = gridViewBrowse.getChildAt(10);
        if (child != null) {
            Rect rect = new Rect();
            // The highlight rectangle is in screen coordinates, taken from the cell's visible
            // part.
            child.getGlobalVisibleRect(rect);
            TutorialView.getInstance().addTutorialView(this, this, rect,
                    R.layout.tutorial_quick_order_cat, R.string.tutorial_quick_order_cate);
        }
    }

    private void showTutDish() {
        // first dish cell of the second row
        View child = gridViewBrowse.getChildAt(numColumn + 1);
        if (child != null) {
            Rect rect = new Rect();
            child.getGlobalVisibleRect(rect);
            TutorialView.getInstance().addTutorialView(this, this, rect,
                    R.layout.tutorial_quick_order_dish, R.string.tutorial_quick_order_dish);
        }
    }

    /**
     * Set before use. enableOrderPrinter2, onShowDialogSpiltBill and showDialogAgentCode all
     * dereference it.
     */
    DishManager manager = null;
    GridView gridViewBrowse = null;
    /**
     * Column count of gridViewBrowse, which showTutDish uses to find a cell in the second row.
     */
    int numColumn = 0;
    boolean mobileView = true;
    /**
     * Defaults to true, so addTutorial skips the tutorial unless this is cleared.
     */
    boolean skipTutorial = true;
    ProgressBar progressBar_quick;
    CustomKeyboard mCustomKeyboard;

    /**
     * Printer 3 (the copy from PrefManagerSO) stores printer 2's own settings. Disabling first
     * backs printer 2 up into printer 3, then overwrites printer 2 with printer 1, so orders for
     * printer 2 go to printer 1's location. Enabling copies the backup back into printer 2. This
     * order is why the backup must happen before the overwrite.
     */
    private void enableOrderPrinter2(boolean enable) {
        try {
            PrinterSetting printer1 = PrefManager.getOrderPrinter(this,
                    1);
            PrinterSetting printer2 = PrefManager.getOrderPrinter(this,
                    2);
            PrinterSetting printer3 = PrefManagerSO.getOrderPrinterCopy(this,
                    2);

            // Printer 3 is not null-checked here. Any exception, including one from a missing
            // printer 3, ends in the same "not set up" toast.
            if (printer1 != null && printer2 != null) {
                // The names are read before copying, so the disable message shows printer 2's
                // original location next to printer 1's.
                String name1 = manager.departmentName.getPrintableName(printer1
                        .getLocation(0));
                String name2 = manager.departmentName.getPrintableName(printer2
                        .getLocation(0));

                if (!enable) {
                    // disable
                    copyPrinterSettings(printer2, printer3);
                    copyPrinterSettings(printer1, printer2);

                    showToast(getString(R.string.msg_printer_2_off, name2, name1));
                } else {
                    //enable
                    copyPrinterSettings(printer3, printer2);
                    showToast(getString(R.string.msg_printer_2_on, name2));
                }

            } else {
                showToast(getString(R.string.msg_printer_has_not_been_setup));
            }
        } catch (Exception e) {
            showToast(getString(R.string.msg_printer_has_not_been_setup));
        }
    }

    /**
     * Copies connection, layout and mode fields onto p2 in place; p2 keeps its identity. Only the
     * fields listed here are copied.
     */
    private void copyPrinterSettings(PrinterSetting fromPrinter, PrinterSetting p2) {
        p2.setAddess(fromPrinter.getAddess());
        p2.setPort(fromPrinter.getPort());
        p2.setDelay(fromPrinter.getDelay());
        p2.setNumCopy(fromPrinter.getNumCopy());
        p2.setCol(fromPrinter.getCol());
        p2.setEnglishOnly(fromPrinter.getEnglishOnly());
        p2.setBuzzer(fromPrinter.getBuzzer(null));
        p2.setGroupDish(fromPrinter.getGroupDish());
        p2.setOrderMode(fromPrinter.getOrderMode());
        p2.setType(fromPrinter.getType());
    }

    private void spiltBill() {
        // A plan value of 1 or more counts as active advance billing. The analytics label records
        // whether the click came from an active or an expired plan.
        if (MyPlan.getPlanAdvanceBill(this) >= 1) {
            AnalyticsManager.trackEvent("Paid Features", "Spilt Order Click", "Advance Billing - Active");
            // spilt order
            {
                trackingEvent("Split Order");
            }
            // A split needs an order with more than one line. For example, an order whose
            // getAll(false) returns one item gets the "nothing to split" toast.
            if (adpterOrderDetail.getExistOrder() == null
                    || adpterOrderDetail.getExistOrder()
                    .getAll(false).size() <= 1) {
                showToast(getString(R.string.msg_split_bill_nothing));

            } else {
                // The order is saved first, and the selection dialog opens only after a successful
                // save. A failed save leaves the screen unchanged with no message.
                saveOrderOnly(new OnCompleteListener() {
                    @Override
                    public void notifySuccess() {
                        onShowDialogSpiltBill();
                    }

                    @Override
                    public void notifyFailure() {

                    }
                });
            }

        } else {
            AlertUtils.showPlanFeatureNotAvailableDialog(this, getString(R.string.text_plan_advance_billing));
            { // spilt order
                AnalyticsManager.trackEvent("Paid Features", "Spilt Order Click", "Advance Billing - Expired");
                trackingEvent("Split Order");
            }

        }

    }

    private void onShowDialogSpiltBill() {
        // A user who is none of admin, cashier or waiter is refused only when the order status is
        // above 1. At status 0 or 1 any user can split.
        if (!manager.isUserAdmin() && !manager.isUserCashier() && !manager.isUserWaiter() && (adpterOrderDetail.getExistOrder().getStatus() > 1)) {
            AlertUtils.showToast(BrowseQuick.this, getResources().getString(R.string.err_you_dont_have_permission_to_split_bill));
        } else {
            // The adapter tracks which lines are ticked and is also the list's click listener. On
            // Split, the selected lines go to SpiltAsyncTask, which starts with an argument of 0.
            final QuickOrderMutipleItemSelectAdapter adapter = new QuickOrderMutipleItemSelectAdapter(this, adpterOrderDetail.getExistOrder());
            ListView listView = new ListView(this);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setOnItemClickListener(adapter);
            listView.setAdapter(adapter);

            android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
            alertDialog
                    .setTitle("Select Item");

            alertDialog.setView(listView);
            alertDialog.setPositiveButton(R.string.button_spilt,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            new SpiltAsyncTask(adapter.getSelectedOrder()).execute(0);
                        }
                    });

            alertDialog.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            alertDialog.create().show();

        }
    }

    /**
     * The event category carries the plan code with a prefix that marks expiry. For example, plan
     * code 3 gives "PlanE_3" when expired and "Plan_3" otherwise.
     */
    public void trackingEvent(String action) {
        if (MyPlan.isPlanExpired(getActivity(), 0)) {
            AnalyticsManager.trackEvent("PlanE_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2Action", action);
        } else {
            AnalyticsManager.trackEvent("Plan_" + String.valueOf(MyPlan.getPlanCode(getActivity())), "2Action", action);
        }
    }

    /**
     * vQuick is the header view that updateQuickOrderItemHeader redraws after the agent code
     * changes. The same dialog both edits and clears the order's agent code.
     */
    public void showDialogAgentCode(final Order order, final View vQuick, final BrowseQuick.AgentCodeListner agentCodeListner) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.dialog_title_agent_code);

        LayoutInflater inflater = getLayoutInflater();

        View convertView = inflater.inflate(R.layout.dialog_agent_code, null);
        alertDialog.setView(convertView);

        final AutoCompleteTextView etSpecialNote = (AutoCompleteTextView) convertView
                .findViewById(R.id.editTextName);
        // The saved codes are one comma-separated preference string. Each code is trimmed, and the
        // trimmed list feeds both the hint and the dropdown suggestions.
        etSpecialNote.setLines(2);

        String savedMsg = PrefManager.getAgentList(this);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(savedMsg)) {
            String[] strs = savedMsg.split(",");

            // hint lists the first agent codes, "..." marks a longer list
            for (int i = 0; i < strs.length; i++) {
                // Trimming happens in place, so the autocomplete list built below gets the trimmed
                // codes. Codes past index 7 appear only in the suggestions, not in the hint.
                strs[i] = strs[i].trim();
                if (i == 0) {
                    builder.append(strs[i]);
                } else if (i <= 6) {
                    builder.append(", " + strs[i]);
                } else if (i == 7) {
                    builder.append(", " + strs[i] + "...");
                }

            }


            ArrayList<String> list = new ArrayList<>(Arrays.asList(strs));
            AgentCodeFilterListAdapter adapter = new AgentCodeFilterListAdapter(this, android.R.layout.simple_dropdown_item_1line, list);
            etSpecialNote.setAdapter(adapter);

        }

        // An existing code is both the hint and the starting text. When the order has multiple
        // agent codes, the field is locked and an explanatory note is shown.
        if (!TextUtils.isEmpty(order.getAgentCode())) {
            etSpecialNote.setHint(order.getAgentCode());
            etSpecialNote.setText(order.getAgentCode());

            if (order.isMultipleAgentCode()) {
                etSpecialNote.setEnabled(false);
                TextView textViewComment = (TextView) convertView.findViewById(R.id.textViewComment);
                textViewComment.setVisibility(View.VISIBLE);
            }

        } else {
            etSpecialNote.setHint(builder.toString());
        }

        // With multiple agent codes there is no OK button, so the dialog can only clear the code
        // or be cancelled.
        if (!order.isMultipleAgentCode()) {
            alertDialog.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // The true flag is passed when saving a code, and the clear path below
                            // passes false. The order is marked dirty so the change is treated as
                            // unsaved.
                            order.setAgentCode(etSpecialNote.getText()
                                    .toString(), true);

                            order.setDirty(true);
                            QuickOrderItemAdapter.updateQuickOrderItemHeader(BrowseQuick.this, manager, order, adpterOrderDetail, vQuick);

                            if (agentCodeListner != null)
                                agentCodeListner.onClickOk(etSpecialNote.getText().toString());

                        }
                    });
        }

        alertDialog.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // Clearing stores an empty code and then notifies onClickReset rather than
                // onClickOk.
                order.setAgentCode("", false);
                order.setDirty(true);

                QuickOrderItemAdapter.updateQuickOrderItemHeader(BrowseQuick.this, manager, order, adpterOrderDetail, vQuick);

                if (agentCodeListner != null)
                    agentCodeListner.onClickReset();
            }
        });

        alertDialog.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });

        alertDialog.setCancelable(true);

        AlertDialog dialog = alertDialog.create();
        // The keyboard mode must be set on the dialog's window before show, so the soft keyboard
        // opens with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }

    // on phones, a horizontal swipe toggles between the payment panel and the item list
    boolean swipe(OnSwipeListener.Direction direction) {
        // A vertical swipe that hides the last item view is consumed here, and no panel switch
        // happens.
        if (direction != null
                && (direction == OnSwipeListener.Direction.down || direction == OnSwipeListener.Direction.up)
                && hideLastItemView())
            return true;

        // The two panels are looked up once and cached. If either is missing, every swipe falls
        // through and returns false.
        if (paymentView == null) {
            paymentView = findViewById(R.id.layoutPayment);
            itemView = findViewById(R.id.layoutItemList);
        }

        if (mobileView && paymentView != null && itemView != null
                && (paymentView.getVisibility() == View.VISIBLE || itemView.getVisibility() == View.VISIBLE)) {
            // Left (or a null direction) and right do the same thing: the visible panel is swapped
            // for the other. Showing the item list also refreshes the floating button unless it is
            // turned off.
            if (direction == null || direction == OnSwipeListener.Direction.left) {
                // While the custom keyboard is open, the panels stay as they are, but the swipe is
                // still reported as handled.
                if (!mCustomKeyboard.isCustomKeyboardVisible()) {
                    if (paymentView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.GONE);
                        itemView.setVisibility(View.VISIBLE);
                        if (floatingButton == null || floatingButton)
                            updateFloatButton();
                    } else if (itemView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.VISIBLE);
                        itemView.setVisibility(View.GONE);
                        progressBar_quick.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            if (direction == OnSwipeListener.Direction.right) {
                if (!mCustomKeyboard.isCustomKeyboardVisible()) {
                    if (paymentView.getVisibility() == View.VISIBLE) {
                        paymentView.setVisibility(View.GONE);
                        itemView.setVisibility(View.VISIBLE);
                        if (floatingButton == null || floatingButton)
                            updateFloatButton();
                    } else if (itemView.getVisibility() == View.VISIBLE) {
                        progressBar_quick.setVisibility(View.GONE);
                        paymentView.setVisibility(View.VISIBLE);
                        itemView.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void scrollSwiping(View view) {
        onSwipeListener = new OnSwipeListener() {
            @Override
            public boolean onSwipe(OnSwipeListener.Direction direction) {
                // While isTouch is set, swipes are left to the default OnSwipeListener handling.
                if (!isTouch && swipe(direction))
                    return true;
                return super.onSwipe(direction);
            }
        };
        detectorCompat = new GestureDetectorCompat(getActivity(), onSwipeListener);
        view.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Assumes scrollSwiping has already created detectorCompat.
        return detectorCompat.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every touch on the activity, not just the view given to scrollSwiping,
        // except during multiple selection. Its result is ignored, so normal dispatch always
        // continues.
        if (!isMultipleSelect)
            detectorCompat.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Offset from the finger's raw screen position to the button's position, recorded on
     * ACTION_DOWN so that dragging does not make the button jump.
     */
    float dX;
    float dY;
    /**
     * Current button position, restored from preferences and saved after every touch sequence.
     */
    float posX;
    float posY;
    /**
     * Raw finger position at ACTION_DOWN, used to tell a drag from a tap.
     */
    int prevX;
    int prevY;
    boolean isMove;
    int lastAction;

    /**
     * Null until updateButton2 first loads the preference. swipe treats null as enabled.
     */
    Boolean floatingButton;

    void updateButton2(Activity activity, GridView gridView) {
        // The preference is read only once per instance. Later changes to it are not picked up
        // until the activity is recreated.
        if (floatingButton == null)
            floatingButton = PrefManager.getQuickFloatingButton(activity);

        if (!floatingButton) {
            relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
            relative_layout_float.setVisibility(View.GONE);
            return;
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            posX = PrefManager.getFloatButtonPositionX(this);
            posY = PrefManager.getFloatButtonPositionY(this);

            relative_layout_float = (RelativeLayout) findViewById(R.id.relativell_floatingReceipt);
            if (relative_layout_float != null) {
                // A saved position is applied only when both coordinates are above 0, and only
                // after a 50 ms delay so the layout has been placed first. The runnable reads the
                // fields when it runs.
                if (posX > 0 && posY > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            relative_layout_float.setX(posX);
                            relative_layout_float.setY(posY);

                        }
                    }, 50);
                }

                relative_layout_float.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stops the main layout and its parents from intercepting the
                                // touch, so the scrolling grid does not take over the drag.
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                dX = v.getX() - event.getRawX();
                                dY = v.getY() - event.getRawY();
                                prevX = (int) event.getRawX();
                                prevY = (int) event.getRawY();
                                lastAction = MotionEvent.ACTION_DOWN;
                                isMove = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                posX = event.getRawX() + dX;
                                posY = event.getRawY() + dY;

                                // The position is clamped so the button stays inside the grid. For
                                // example, with grid left 0, right 1080 and a 200 px button, x is
                                // held between 0 and 880.
                                if (posX > gridView.getRight() - v.getWidth())
                                    posX = (gridView.getRight() - v.getWidth());
                                else if (posX < gridView.getLeft())
                                    posX = gridView.getLeft();

                                if (posY < gridView.getTop())
                                    posY = gridView.getTop();
                                else if (posY > gridView.getBottom() - v.getHeight())
                                    posY = (gridView.getBottom() - v.getHeight());

                                v.setY(posY);
                                v.setX(posX);
                                lastAction = MotionEvent.ACTION_MOVE;
                                isMove = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                relativeLayout_Main.requestDisallowInterceptTouchEvent(true);
                                // a short drag still counts as a click
                                if (isMove && (Math.abs(prevX - event.getRawX()) >= 10 || Math.abs(prevY - event.getRawY()) >= 10)) {

                                } else {
                                    onClickQuickPrintReceipt(null);
                                }
                                Log.d("==posX", String.valueOf(posX));
                                Log.d("==posY", String.valueOf(posY));
                                // The position is saved on every release, including taps, so the
                                // saved values are the last position set.
                                PrefManager.setFloatButtonPositionX(BrowseQuick.this, posX);
                                PrefManager.setFloatButtonPositionY(BrowseQuick.this, posY);
                                Log.d("===up", "up");

                                break;
                        }
                        // Returning false means this listener never reports the touch as consumed.
                        return false;
                    }


                });
            }
        }

    }
}
