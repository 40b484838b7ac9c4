/*
 * Drives a quick-order screen: every tap on a grid or list cell is routed by the type of that
 * cell's tag to table selection, order loading, toolbar actions, dish ordering or order-line
 * editing. The order being built lives in the shared adapter adpterOrderDetail. A dish can first
 * pass through a modifier dialog or a free-text comment dialog, whose text is kept in dishComment
 * and then either added to the order adapter or handed to the set-menu path. The visible screen is
 * switched with updateView and tracked in vType. The flags justClickTable, lockPaidOrder and
 * showBarcode carry state from one tap to the next.
 */
package com.peldetia.android.cafe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.BrowseQuickSetModifier;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.adapter.mergeGroupPricesItems.GroupPriceItems;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.orderListDisplayDialog.OrderDialogSelection;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

/**
 * onItemClick dispatches on the tapped view's tag, so an adapter that feeds this listener must tag
 * its cells with one of the types tested there; a cell with a null tag is ignored.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener{

    /**
     * Screens that updateView switches between; vType keeps the current one, and onItemClick tests
     * it for ORDER and HISTORY.
     */
    public enum ViewType {INTRO, TABLE, ORDER, SAVED, PAID, BARCODE,HISTORY}
    /**
     * Holds the order being edited; getExistOrder() returns null when no order is loaded, and most
     * branches below check for that first.
     */
    public QuickOrderItemAdapter adpterOrderDetail;

    /**
     * Gets focus when the barcode mode preference is "0", so typed or scanned input lands here.
     */
    EditText evBarcode;
    /**
     * When true, tapping an order line toggles its selection instead of opening the edit dialogs.
     */
    boolean isMultipleSelect;

    ViewType vType;
    DishManager manager = null;

    GridView gridViewBrowse = null;
    /**
     * Tri-state: null is treated like false, because the dish branch of onItemClick checks for
     * null before unboxing it.
     */
    Boolean showTableView = null;

    private GridView gridViewItems = null;

    /**
     * While true, both kinds of toolbar Container tap are ignored, with a warning logged only in
     * debug builds.
     */
    boolean lockPaidOrder = false;

    /**
     * Switches to the order view first, then picks the input path from the barcode mode
     * preference: "0" focuses evBarcode, "1" starts a camera scan through IntentIntegrator, and
     * any other value opens the barcode search dialog with no preset text.
     */
    public void startScanner(){
        String mode = PrefManager.getBarcodeMode(this, true);
        updateView(ViewType.ORDER);

        if (mode.compareTo("0") == 0) {
            evBarcode.requestFocus();

        } else if (mode.compareTo("1") == 0) {
            IntentIntegrator scanner = new IntentIntegrator(this);
            scanner.initiateScan();
        } else {
            showAskSearchBarcode(null);
        }
    }

    /**
     * Stays true unless changed elsewhere; while it is true, toolbar taps whose mode only breaks
     * out of the switch do not force the order view.
     */
    boolean showBarcode = true;
    /**
     * Set when a table cell is tapped and cleared when a dish is taken, so the first dish after a
     * table tap is added to the loaded order instead of starting a new one.
     */
    boolean justClickTable = false;

    OrderDialogSelection.DialogSelection selection=null;
    boolean cancel;

    /**
     * Shows a checklist of modifier options together with a free-text field, and builds
     * dishComment from both when OK is pressed. The dialog is not cancelable, so only OK or Cancel
     * closes it. Cancel leaves the order and dishComment unchanged.
     */
    @SuppressWarnings("deprecation")
    private void selectDishMultipleOptions1(final PriceDish d, final String[] arrayOption) {
        AlertDialog.Builder builderOption = new AlertDialog.Builder(this);
        // One flag per option, kept in step with arrayOption by index; the list adapter writes
        // into it through the callback below, and the OK handler reads it.
        final boolean[] items = new boolean[arrayOption.length];
        builderOption.setTitle(d.getDish().getName());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.edit_modifier_layout, null, false);
        builderOption.setView(view);
        final EditText etModifier = (EditText) view.findViewById(R.id.et_modifier);
        final ImageView ivClear = (ImageView) view.findViewById(R.id.iv_clear);
        ListView listViewModifier = (ListView) view.findViewById(R.id.lv_modifiers);
        listViewModifier.setAdapter(new BrowseQuickSetModifier(getActivity(), arrayOption, new BrowseQuickSetModifier.SelectModifier() {

            @Override
            public void isCheckedModifer(int position, boolean isChecked) {
                // position is the row index in the list, which matches the index in arrayOption.
                items[position] = isChecked;
            }
        }));
        ivClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                etModifier.setText("");
            }
        });
        etModifier.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int count) {
                if (count!=0){
                    ivClear.setVisibility(View.VISIBLE);
                }else{
                    ivClear.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

        });

        builderOption.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Started fresh on each OK, so the text from an earlier dialog is not carried
                // over.
                dishComment = new StringBuilder();
                for (int i = 0; i < items.length; i++) {
                    if (items[i]) {
                        if (dishComment.length()>0) {
                            dishComment.append(", "+arrayOption[i]);
                        }else{
                            dishComment.append(arrayOption[i]);
                        }

                    }
                }
                // Counts ticked options; it stays 0 when the text field is empty or nothing is
                // ticked, and only then is the raw typed text appended.
                int count = 0;
                if(!etModifier.getText().toString().isEmpty()){

                    String otherModifier = etModifier.getText().toString();
                    // Typed modifiers are comma-separated; each piece is trimmed before the
                    // duplicate check and before it is appended.
                    String [] otherModifierSplit = otherModifier.split(",");

                    // Typed pieces are merged once per ticked option, but the contains check stops
                    // repeats. Example: options {"Less ice","No sugar","Hot"}, first two ticked,
                    // typed "spicy, no sugar". The first pass gives "Less ice, No sugar, spicy, no
                    // sugar" and the second pass adds nothing. count ends at 2.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i]) {
                            count++;

                            for (String stringModifier: otherModifierSplit) {
                                // contains is a case-sensitive substring test, so a typed "ice" is
                                // dropped because "Less ice" already holds it, while "no sugar" is
                                // kept next to "No sugar".
                                if (!dishComment.toString().contains(stringModifier.trim())) {
                                    if (dishComment.length() != 0) {
                                        dishComment.append(", "+stringModifier.trim());
                                    }else{
                                        dishComment.append(stringModifier.trim());
                                    }
                                }
                            }
                        }
                    }
                }

                // nothing ticked: the typed text is the whole comment
                if(count == 0){
                    dishComment.append(etModifier.getText().toString());
                }
                Log.d("===ok",dishComment.toString());

                // Here the order view is shown before either branch; inputOptionDialog switches
                // the view only on the non-set-menu path.
                updateView(ViewType.ORDER);


                // When the first usage returned by getUsages(2, true) has type 1, the dish goes to
                // createSetMenu with only d, and the comment stays in the dishComment field;
                // otherwise the dish and comment are added to the order adapter directly.
                List<Usage> usages = d.getIndicatedPrice().getUsages(2, true);
                if (usages !=null && !usages.isEmpty() && usages.get(0).getType()==1
                        ){
                    createSetMenu(d);
                }
                else{
                    adpterOrderDetail.update(d, dishComment.toString());
                    adpterOrderDetail.notifyDataSetChanged();
                }
            }
        });
        builderOption.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.cancel();

            }
        });
        // Back and outside taps cannot dismiss the dialog, so the checked state is only ever
        // resolved by the two buttons.
        builderOption.setCancelable(false);
        Dialog dlg = builderOption.create();
        if (dlg != null) {
            dlg.show();
            // Hides the keyboard right after showing, so the option list is visible rather than
            // covered by input for the text field.
            KeyboardUtils.hideSoftKeyboard(dlg);
        }
    }

    /**
     * Shared by both comment dialogs; it is replaced on every OK, so only the latest dish comment
     * is held.
     */
    StringBuilder dishComment;
    /**
     * Asks for a single free-text comment, prefilled with ethint when that is non-empty. On OK it
     * stores the text in dishComment and either hands the dish to createSetMenu, using the same
     * usage test as the modifier dialog, or adds it to the order adapter and shows the order view.
     * Cancel, back and outside taps only hide the keyboard.
     */
    public void inputOptionDialog(final PriceDish d,String ethint) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(d.getDish().getName());
        final EditText input = new EditText(this);
        if (!TextUtils.isEmpty(ethint))
            input.setText(ethint);
        // The hint only shows when no prefill text was set above.
        input.setHint(R.string.dialog_order_comment);
        input.setMinLines(2);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 20, 10, 20);
        layout.addView(input, params);
        dialog.setView(layout);

        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The text is read before hiding the keyboard and is passed unchanged, so an empty
                // comment is allowed.
                String string = input.getText().toString();
                hideKeyboard(BrowseQuick.this);
                dishComment = new StringBuilder();
                dishComment.append(string);
                List<Usage> usages = d.getIndicatedPrice().getUsages(2, true);
                if (usages !=null && !usages.isEmpty() && usages.get(0).getType()==1
                        ){
                    createSetMenu(d);
                }
                else{
                    adpterOrderDetail.update(d, string);
                    adpterOrderDetail.notifyDataSetChanged();
                    // The order view is switched only on this branch; the set-menu branch leaves
                    // the current view in place.
                    updateView(ViewType.ORDER);
                }

            }
        });
        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                hideKeyboard(BrowseQuick.this);
            }
        });
        // Needed because the dialog is cancelable, so back or an outside tap closes it without
        // calling either button handler.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                hideKeyboard(BrowseQuick.this);
            }

        });
        dialog.setCancelable(true);
        input.requestFocus();


        dialog.show();
    }

    /**
     * Toggles the soft keyboard through the input method service with HIDE_IMPLICIT_ONLY, so it
     * needs no window token or focused view.
     */
    private void hideKeyboard(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }

    /**
     * Single entry point for taps. It tests the tag's type in a fixed order: GroupTable, String,
     * Order, the two Container types, GroupPriceItems, Integer, PriceDish, and finally other tags
     * and OrderDetail. The first match handles the tap and returns. Any exception is logged and
     * swallowed, so a failing branch never reaches the caller.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When lastClick reports true the tap is dropped. This return sits outside the try, so the
        // finally below does not reset the click state for a dropped tap.
        if (DishManager.lastClick(this)) {
            DishManager.eventInfo("QuickOrder", "onItemClick is ignored as system is busy!");
            return;
        }
        try {
            if (view.getTag() == null) {
                return;
            }
            // a dish picked from the history view starts a new order first
            boolean fromHistory = false;
            // In history view a dish tap opens a new order and then carries on as a normal dish
            // tap, with the reopen prompt skipped. A SimplePrint tap falls through unchanged. Any
            // other tag only opens a new order.
            if (vType == ViewType.HISTORY) {
                if (view.getTag() instanceof PriceDish) {
                    onClickNewOrder(null);
                    fromHistory = true;
                } else if (!(view.getTag() instanceof QuickOrderItemAdapter.SimplePrint)) {
                    onClickNewOrder(null);
                    return;
                }
            }

            if (view.getTag() instanceof GroupTable) {
                justClickTable = true;
                // justClickTable is set before the dialog opens, so the next dish tap is kept on
                // this table's order.
                dialogSelectionV2((GroupTable) view.getTag());
                return;
            }

            if (view.getTag() instanceof String) {
                String table = (String) view.getTag();
                // Two special cells are identified by comparing with localized label strings, so
                // the cell label must match these resources exactly. Both are open to admins only;
                // others see a toast.
                if (table.compareTo(getString(R.string.edit_table_)) == 0) {
                    if (manager.isUserAdmin()) {
                        if (!PrefManager.isClient()) {
                            openEditTableDialogControlStation();
                        } else {
                            openEditTableDialogClient();
                        }
                    } else {
                        Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_table), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if (table.compareTo(getString(R.string.edit_menu_)) == 0) {
                    if (manager.isUserAdmin()) {
                        if (PrefManager.isClient()) {
                            AlertUtils.updateMenu(manager, getActivity(), false);
                        } else {
                            Intent intent = new Intent(getActivity(), BrowseEditDish.class);
                            manager.getUI().createPasswordDialog(getActivity(), intent, true, UserLogin.Level.EDIT_MENU);
                        }
                    } else {
                        Toast.makeText(manager, getString(R.string.err_only_admin_is_allowed_to_edit_emenu), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Any other string is taken as a table name: the payment state is cleared, a fresh
                // Order is bound to that table, and table usage is reported with 1 before the
                // order is loaded into the adapter.
                clearPayment(true);
                Order order = new Order();
                order.getTable().setTable(table);
                manager.getNoti().notifyTableUsage(order, 1);
                adpterOrderDetail.update(order, -1);
                updateView(ViewType.ORDER);
                // && binds tighter than ||, so the table prompt appears when the name lacks
                // "[NPT]" and the ask-table preference is on; tag strings are never null here.
                if (table == null || !table.contains("[NPT]") && PrefManager.getAskTable(this)) {
                    QuickOrderItemAdapter.showTableDialog(manager, order, null, adpterOrderDetail);
                }
                // Invalidated rather than just changed, so the list rebuilds for the new order.
                adpterOrderDetail.notifyDataSetInvalidated();
                return;
            }

            if (view.getTag() instanceof Order) {
                try {
                    clearPayment(true);
                    // The order is loaded with the row id plus one as its second argument.
                    adpterOrderDetail.update((Order) view.getTag(), (int) (id + 1L));
                    updateView(ViewType.ORDER);
                } catch (Exception e) {
                    showToast("Encountered Error when open order no " + ((Order) view.getTag()).getReceiptNo());
                    DishManager.eventError("QuickOrder",
                            "Encountered Error when open order no " + ((Order) view.getTag()).getReceiptNo());
                    // On a load failure the user sees the receipt number and the screen goes back
                    // to its default view; the list is invalidated in both cases.
                    updateView(getDefaultViewType());
                }
                adpterOrderDetail.notifyDataSetInvalidated();
                return;
            }

            if (view.getTag() instanceof QuickDishItemDataSourceV3.Container) {
                // While a paid checkout is locked, every toolbar action of this kind is ignored.
                if (lockPaidOrder) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventWarning("QuickOrder", "CheckOut in progress... all functions are locked!");
                    }
                    return;
                }
                QuickDishItemDataSourceV3.Container container = (QuickDishItemDataSourceV3.Container) view.getTag();
                // Modes that return handle the tap themselves. Modes that break (the two category
                // modes, 2 and unknown modes) fall through to the view check below.
                switch (container.getMode()) {
                    case -550:
                        // A category value of 1001 opens a grid dialog instead of filtering; -550
                        // uses grid 2 and -400 uses grid 1.
                        if (((Integer) container.getContent2()).intValue() == 1001) {
                            openGridDialog(2);
                        } else {
                            updateCategorySecondV5((Integer) container.getContent2());
                        }
                        break;
                    case -400:
                        if (((Integer) container.getContent2()).intValue() == 1001) {
                            openGridDialog(1);
                        } else {
                            updateCategoryMasterV5((Integer) container.getContent2());
                        }
                        break;
                    case -300:
                        updateView(ViewType.ORDER);
                        showAskSearchKeyword();
                        return;
                    case -200:
                        startScanner();
                        return;
                    case -170:
                        setDiscountType(-170);
                        return;
                    case -160:
                        setDiscountType(-160);
                        return;
                    case -150:
                        onClickMember();
                        return;
                    case -130:
                        updateView(ViewType.ORDER);
                        setTakeAway();
                        return;
                    case -125:
                        onBackPressed();
                        return;
                    case -120:
                        if (!saveOrderOnly(null)) {
                            showToast(getString(R.string.msg_order_already_saved));
                        }
                        return;
                    // The confirm and create time is refreshed before saving; a false result from
                    // saveOrder is shown as "already confirmed".
                    case -110:
                        updateConfirmCreateTime(adpterOrderDetail);
                        if (!saveOrder(false)) {
                            showToast(getString(R.string.msg_order_already_confirmed));
                        }
                        return;
                    case -100:
                        dialogFilterPrice();
                        return;
                    case 2:
                        if (gridViewItems != null) {
                            gridViewItems.smoothScrollToPosition(0);
                        }
                        break;
                    // These modes are ignored on purpose and leave the view unchanged.
                    case 200:
                    case 201:
                    case 202:
                        return;
                    case 203: {
                        Order existOrder = adpterOrderDetail.getExistOrder();
                        // Payment opens only for a loaded order whose status is not 7; otherwise a
                        // toast is shown.
                        if (existOrder != null && existOrder.getStatus() != 7) {
                            onClickViewPayment(view);
                        } else {
                            Toast.makeText(this, "No Open Bill is selected", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    case 501:
                        openGridDialog(0);
                        return;
                    default:
                        break;
                }
                // Reached only by modes that break; it forces the order view unless it is already
                // shown or showBarcode is set.
                if (vType != ViewType.ORDER && !showBarcode) {
                    updateView(ViewType.ORDER);
                }
                return;
            }

            if (view.getTag() instanceof QuickDishItemAdapterV2.Container) {
                if (lockPaidOrder) {
                    if (PrefManager.isDebug()) {
                        DishManager.eventWarning("QuickOrder", "CheckOut in progress... all functions are locked!");
                    }
                    return;
                }
                QuickDishItemAdapterV2.Container container = (QuickDishItemAdapterV2.Container) view.getTag();
                // Older container variant: categories are filtered without the 1001 grid check,
                // and there are no 200–203 or 501 modes.
                switch (container.getMode()) {
                    case -550:
                        updateCategorySecond((Integer) container.getContent2());
                        break;
                    case -400:
                        updateCategoryMaster((Integer) container.getContent2());
                        break;
                    case -300:
                        updateView(ViewType.ORDER);
                        showAskSearchKeyword();
                        return;
                    case -200:
                        startScanner();
                        return;
                    case -170:
                        setDiscountType(-170);
                        return;
                    case -160:
                        setDiscountType(-160);
                        return;
                    case -150:
                        updateView(ViewType.ORDER);
                        // Membership opens directly when the plan level is 2 or above; otherwise a
                        // cloud login prompt is shown and the expired view is tracked.
                        if (MyPlan.getPlanMembership(this) >= 2) {
                            membership(3);
                            return;
                        }
                        manager.getUI().isUserCloudLogin(this, true, false, getString(R.string.text_plan_member_ship), true);
                        AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired");
                        return;
                    case -130:
                        updateView(ViewType.ORDER);
                        setTakeAway();
                        return;
                    case -125:
                        onBackPressed();
                        return;
                    // Unlike the newer variant, a failed save here switches to the table view
                    // instead of showing a toast; -110 also skips updating the confirm time.
                    case -120:
                        if (!saveOrderOnly(null)) {
                            updateView(ViewType.TABLE);
                        }
                        return;
                    case -110:
                        Log.d("CHECKOUT_ORDER", "v2");
                        if (!saveOrder(false)) {
                            updateView(ViewType.TABLE);
                        }
                        return;
                    case -100:
                        dialogFilterPrice();
                        return;
                    case 2:
                        if (gridViewBrowse != null) {
                            gridViewBrowse.smoothScrollToPosition(0);
                        }
                        break;
                    default:
                        break;
                }
                if (vType != ViewType.ORDER && !showBarcode) {
                    updateView(ViewType.ORDER);
                }
                return;
            }

            if (view.getTag() instanceof GroupPriceItems) {
                // A user who is only a waiter cannot add to an order with status 2 or above and is
                // offered the new-order permission dialog.
                if (!manager.isUserAdmin() && !manager.isUserCashier() && manager.isUserWaiter()
                        && adpterOrderDetail.getExistOrder() != null
                        && adpterOrderDetail.getExistOrder().getStatus() >= 2) {
                    openPermissionCreateNewOrderDialog();
                    return;
                }
                Order existOrder = adpterOrderDetail.getExistOrder();
                // A reopenable order tapped from a grid asks whether to reopen it or start a new
                // order before any grouped dishes are shown.
                if (existOrder != null && existOrder.canReopen() && parent instanceof GridView) {
                    dialogAskForReopenOrNewOrder(existOrder, 1);
                    return;
                }
                openGroupedPriceDishes((GroupPriceItems) view.getTag());
                return;
            }

            // An Integer tag only refreshes the screen; its value is not read.
            if (view.getTag() instanceof Integer) {
                update();
                return;
            }

            // The order's cache is cleared before the checks below read its state.
            if (adpterOrderDetail.getExistOrder() != null) {
                adpterOrderDetail.getExistOrder().resetCache();
            }
            // Dishes from the history view skip this, because a new order has already been opened
            // for them.
            if (!fromHistory && adpterOrderDetail.getExistOrder() != null) {
                Order existOrder = adpterOrderDetail.getExistOrder();
                if (existOrder.canReopen()) {
                    // The second argument tells the prompt where the tap came from: 1 for a grid
                    // and 0 for a list.
                    if (parent instanceof GridView) {
                        dialogAskForReopenOrNewOrder(existOrder, 1);
                    } else {
                        dialogAskForReopenOrNewOrder(existOrder, 0);
                    }
                    return;
                }
            }
            // a waiter may not add dishes to an order that has gone past the created state
            if (!manager.isUserAdmin() && !manager.isUserCashier() && manager.isUserWaiter()
                    && view.getTag() instanceof PriceDish) {
                if (adpterOrderDetail.getExistOrder() != null && adpterOrderDetail.getExistOrder().getStatus() >= 2) {
                    openPermissionCreateNewOrderDialog();
                    return;
                }
            }

            if (view.getTag() instanceof PriceDish) {
                Order existOrder = adpterOrderDetail.getExistOrder();
                // Inside the parentheses && binds before ||. When the table view is on, a dish tap
                // starts a new order if there is no order, if the order has no table number and is
                // not dirty, or if it already has dishes, is not dirty and no table was just
                // tapped.
                if (showTableView != null && showTableView && (existOrder == null
                        || TextUtils.isEmpty(existOrder.getTable().getTableNo()) && !existOrder.getDirty()
                        || !justClickTable && existOrder.getTotalDishCount(true) > 0 && !existOrder.getDirty())) {
                    onClickNewOrder(null);
                    return;
                }
                // From here on the loaded order accepts dishes until the next table tap.
                justClickTable = false;
                // takeOrder is skipped when checkPromotionHasExpired returns true.
                if (!checkPromotionHasExpired()) {
                    takeOrder((PriceDish) view.getTag());
                }
                return;
            }

            if (!(view.getTag() instanceof OrderDetail)) {
                // A View tag opens the order options only when an order is loaded; without one the
                // tap does nothing.
                if (view.getTag() instanceof View && adpterOrderDetail.getExistOrder() != null) {
                    showDialogOrderOption((View) view.getTag());
                    return;
                }
                if (view.getTag() instanceof QuickOrderItemAdapter.SimplePrint) {
                    QuickOrderItemAdapter.SimplePrint print = (QuickOrderItemAdapter.SimplePrint) view.getTag();
                    PaymentSetting paymentSetting = adpterOrderDetail.getExistOrder().getPaymentSetting();
                    // without an order setting the default one decides
                    PaymentSetting setting = paymentSetting != null ? paymentSetting : PaymentSetting.getDefault();
                    // Each summary row opens its dialog only when the matching payment setting
                    // status is 2; type 11 opens the value discount dialog with no status check.
                    if (print.type == 3) {
                        if (setting.getDiscountStatus() == 2) {
                            dialogBillDiscount(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 1) {
                        if (setting.getTaxBeforeStatus() == 2) {
                            dialogTaxBeforeDiscount(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 4) {
                        if (setting.getTax1Status() == 2) {
                            dialogTax1(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 5) {
                        if (setting.getTax2Status() == 2) {
                            dialogTax2(this, adpterOrderDetail.getExistOrder());
                        }
                        return;
                    }
                    if (print.type == 11) {
                        dialogBillDiscountForValue(this, adpterOrderDetail.getExistOrder());
                    }
                }
                return;
            }

            // Only OrderDetail tags reach this point, because every other tag type has returned
            // above.
            OrderDetail detail = (OrderDetail) view.getTag();
            if (isMultipleSelect) {
                adpterOrderDetail.toggleSelection(position, detail);
                return;
            }
            // status 8: the item has been cancelled
            if (detail.getStatus() != 8) {
                // The line is remembered first; when showLastOrder(true) returns false, the tapped
                // sub-view decides which dialog opens.
                adpterOrderDetail.setLastOrder(detail);
                if (!showLastOrder(true)) {
                    if (view.getId() == R.id.textViewPrice) {
                        AlertUtils.createEditOrderDialog(this, manager, adpterOrderDetail.getExistOrder(), detail);
                        return;
                    }
                    // The remembered line is cleared before the cancel dialog opens, so it is not
                    // shown again as the last order.
                    if (view.getId() == R.id.buttonDelete) {
                        adpterOrderDetail.resetLastOrder();
                        AlertUtils.cancelOrderDetail(this, manager, adpterOrderDetail.getExistOrder(), detail);
                        return;
                    }
                    AlertUtils.createEditOrderMore(this, manager, adpterOrderDetail.getExistOrder(), detail);
                }
                return;
            }
            // A cancelled line clears the remembered line and hides its view, and only a toast is
            // shown.
            adpterOrderDetail.resetLastOrder();
            hideLastItemView();
            Toast.makeText(manager, getString(R.string.err_item_cancel_msg), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DishManager.eventError("QuickOrder",
                    "onItemClick has encountered " + e.getClass().getName() + ":" + e.getMessage());
        } finally {
            // Runs for every tap that entered the try, including those with a null tag, so the
            // next tap is not treated as busy.
            DishManager.resetLastClick();
        }
    }
}
