/*
 * Shows one order's notification and acts on the user's choice, picking the content from the
 * order's status, its partner status, its label and the provider of its first payment terminal.
 * The static setIcon shows or hides a row's icon, binds a new BookmarkManager to that icon and to
 * the info button, and shows it at once for ACTION_REQUIRED orders. showNoti fills
 * defaultTerminal, icon and ref, then notiAction picks one screen, and each screen calls setupNoti
 * with its own buttons. setupNoti either hands everything to the TopNotiDrawer or builds an
 * AlertDialog and registers this manager with the adapter. dismissDialog undoes that registration,
 * and button handlers start tasks through TaskHelper or relabel the order through DishManager.
 * updateStatus is separate and fills a three-row status view for the order.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.asyncTask.AsyncTaskFoodPandaGetStatus;
import com.peldetia.android.cafe.asyncTask.AsyncTaskFoodPandaPushStatus;
import com.peldetia.android.cafe.asyncTask.AsyncTaskGrabFoodGetStatus;
import com.peldetia.android.cafe.asyncTask.AsyncTaskGrabFoodPushStatus;
import com.peldetia.android.cafe.asyncTask.AsyncTaskManualOnlineOrder;
import com.peldetia.android.cafe.data.InterfaceBookmarkDialog;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one order. dismissDialog sets order to null, and the click listeners bound
 * in setIcon test order before calling showNoti, so a dismissed manager ignores later clicks.
 */
public class BookmarkManager {
    /**
     * Set by showNoti to the first terminal in the order's list, or null. getTerminalProvider,
     * getMessge and notiAction read it, so they see a provider only after showNoti has run.
     */
    TerminalPaymentData defaultTerminal = null;
    /**
     * Type icon from UIManager.getTypeIcon, set in showNoti and passed as the image to every
     * setupNoti call. While it is still null, the dialog hides its image view.
     */
    Integer icon = null;
    /**
     * Table number, or the formatted receipt number when the table has none. It is filled in by
     * showNoti.
     */
    String ref = null;
    /**
     * Read by setIcon, which compares receipt numbers to tell whether the open dialog already
     * shows an order.
     */
    public Order order;
    /**
     * Set only by the adapter constructor. When it is present, updateLabel uses the two-argument
     * label update, and setupNoti and dismissDialog register and unregister this manager on it.
     */
    InterfaceBookmarkDialog adapter;
    /**
     * The dialog built by setupNoti, which happens only when noti is null. It is cleared by
     * dismissDialog.
     */
    public AlertDialog dialog;
    Activity context;
    /**
     * When non-null, setupNoti forwards everything to the drawer and no dialog is built.
     */
    TopNotiDrawer noti;
    DishManager manager;
    /**
     * Read once at construction. updateStatus uses it to turn the row texts black.
     */
    boolean isDarkMode = false;

    public static void setIcon(Activity context, DishManager manager, ImageView imageNoti, Order sms, InterfaceBookmarkDialog adapter, View buttonInfo){
        if( imageNoti != null && sms.getLabel() == OrderDetail.LABEL.NONE ){
            if (imageNoti != null) {
                imageNoti.setVisibility(View.GONE);
            }
            if( adapter != null && adapter.getBookmarkManager() != null ){
                adapter.getBookmarkManager().dismissDialog();
            }
        }else{
            if( adapter != null && adapter.getBookmarkManager() != null && adapter.getBookmarkManager().order != null ){
                long id = adapter.getBookmarkManager().order.getReceiptNo();

                // the dialog already shows this order
                if( id == sms.getReceiptNo() ){
                    return;
                }

                // Closes the other order's dialog first, so the adapter holds at most one manager
                // at a time.
                adapter.getBookmarkManager().dismissDialog();
            }
            if (imageNoti != null) {
                imageNoti.setVisibility(View.VISIBLE);

                // A label outside these three cases leaves whatever drawable the view already
                // showed.
                switch (sms.getLabel()) {
                    case OrderDetail.LABEL.STARRED:
                        imageNoti.setImageResource(R.drawable.icon_tag);
                        break;
                    case OrderDetail.LABEL.ACTION_NOTIFICATION:
                        imageNoti.setImageResource(R.drawable.icon_noti);
                        break;
                    case OrderDetail.LABEL.ACTION_REQUIRED:
                        imageNoti.setImageResource(R.drawable.icon_alert);
                        break;
                    default:
                        break;
                }
            }

            if( adapter != null ) {
                // Uses the adapter constructor, so noti is null and setupNoti takes the dialog
                // path.
                BookmarkManager manager1 = new BookmarkManager(context, manager, sms, adapter);
                if( imageNoti != null && sms != null ) {
                    // The manager travels in the view tag and is read back at click time. After
                    // dismissDialog clears its order, the order != null test turns the click into
                    // a no-op.
                    imageNoti.setTag(manager1);
                    imageNoti.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if( v != null && v.getTag() instanceof BookmarkManager) {
                                BookmarkManager manager = (BookmarkManager) v.getTag();
                                if( manager.order != null ) {
                                    manager.showNoti();
                                }
                            }
                        }
                    });

                    if( buttonInfo != null ){
                        buttonInfo.setTag(manager1);
                        buttonInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if( v != null && v.getTag() instanceof BookmarkManager) {
                                    BookmarkManager manager = (BookmarkManager) v.getTag();
                                    if( manager.order != null ) {
                                        manager.showNoti();
                                    }
                                }
                            }
                        });
                    }


                    // Only ACTION_REQUIRED pops up on its own. Other labels wait for a tap on the
                    // icon or the info button.
                    if( sms.getLabel() == OrderDetail.LABEL.ACTION_REQUIRED ){
                        manager1.showNoti();
                    }
                }else{
                    // With no icon view to tap, the notification is shown straight away, whatever
                    // the label.
                    manager1.showNoti();
                }
            }
        }
    }

    /**
     * Leaves adapter null, so setupNoti delegates to the drawer and updateLabel uses the
     * three-argument update.
     */
    public BookmarkManager(Activity context, DishManager manager, TopNotiDrawer noti, Order sms) {
        this.manager = manager;
        this.context = context;
        this.order = sms;
        this.noti = noti;

        isDarkMode = PrefManager.getEnableDarkMode(context);
    }

    /**
     * Sets noti to null, so setupNoti builds a dialog and registers this manager with the adapter.
     */
    public BookmarkManager(Activity context, DishManager manager, Order sms, InterfaceBookmarkDialog adapter) {
        this.manager = manager;
        this.context = context;
        this.order = sms;
        this.noti = null;
        this.adapter = adapter;
        isDarkMode = PrefManager.getEnableDarkMode(context);
    }

    /**
     * Rejects the order with a reason. If the saved reason list has entries, the user picks one in
     * a single-choice dialog and the chosen text is passed on; otherwise the same task runs at
     * once with a null reason. The first flag wins when both are true. Neither flag gives the
     * manual online-order task with false.
     */
    public void getCancelReason(boolean isGrabFood, boolean isFoodpanada){
        List<String> list = PrefManager.listReopenReasonList(context);

        if( list != null && !list.isEmpty() ) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle(R.string.title_cancel_reason);

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
            for (String item : list) {
                arrayAdapter.add(item);
            }
            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String strName = arrayAdapter.getItem(which);
                    if( isGrabFood ){
                        TaskHelper.execute(context, new AsyncTaskGrabFoodPushStatus(context, order, false, strName), 0);
                    }else if( isFoodpanada ){
                        // The second flag's push task gets code 1 here. acceptOrder passes 0,
                        // preparedOrder 2 and pickupOrder 3.
                        TaskHelper.execute(context, new AsyncTaskFoodPandaPushStatus(context, order, 1, strName), 0);
                    }else{
                        TaskHelper.execute(context, new AsyncTaskManualOnlineOrder(context, manager, order, false, strName), 0);
                    }
                }
            });
            // Back only closes the list, so nothing is sent.
            builderSingle.setNegativeButton(R.string.button_back, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // With cancel disabled, the list closes only through a pick or Back.
            builderSingle.setCancelable(false);
            builderSingle.show();
        }else{
            if( isGrabFood ){
                TaskHelper.execute(context, new AsyncTaskGrabFoodPushStatus(context, order, false, null), 0);
            }else if( isFoodpanada ){
                TaskHelper.execute(context, new AsyncTaskFoodPandaPushStatus(context, order, 1, null), 0);
            }else{
                TaskHelper.execute(context, new AsyncTaskManualOnlineOrder(context, manager, order, false, null), 0);
            }

        }
    }

    /**
     * Relabels the order through DishManager. A failed update shows a message, but the dialog is
     * dismissed anyway. With an adapter, the bookmark list is refreshed here as well as inside
     * dismissDialog.
     */
    void updateLabel(int label){
        if( adapter != null ) {
            if(!manager.updateOrderLabel(order, label)){
                AlertUtils.showDialogMsg(context, context.getResources().getString(R.string.title_update_order_failed), context.getResources().getString(R.string.msg_update_order_failed));
            }
            dismissDialog();
            adapter.refreshBookmark();
        }else{
            if(!manager.updateOrderLabel(order, label, true)){
                AlertUtils.showDialogMsg(context, context.getResources().getString(R.string.title_update_order_failed), context.getResources().getString(R.string.msg_update_order_failed));
            }
            dismissDialog();
        }
    }

    /**
     * In the dialog path, type, title and sticky are not used: the title is fixed, msg is rendered
     * as HTML, and the web view shows the order's receipt. A button is added only when both its
     * label and its listener are given, and listeners receive a null View. The dialog path ends by
     * calling adapter.setBookmarkManager, so it relies on the adapter constructor.
     */
    public void setupNoti(int type, String title, String neutral, String msg, boolean sticky, View.OnClickListener onNeutral, String confirmBtnStr, View.OnClickListener onConfirm, Integer imgResId){
        if( noti != null ){
           noti.setupNoti(type, title, neutral, msg, sticky, onNeutral, confirmBtnStr, onConfirm, imgResId);
        }else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Notification");

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_receipt_preview_html, null);
            TextView textNoti = null;
            ImageView imgIcon = null;
            WebView webMessage = null;
            if( v != null ){
                textNoti = (TextView) v.findViewById(R.id.textNoti);
                imgIcon = (ImageView) v.findViewById(R.id.imageIcon);
                webMessage = (WebView) v.findViewById(R.id.webMessage);

                alertDialog.setView(v);
            }

            if( textNoti != null ){
                // Html.fromHtml with a mode flag exists from API 24. Older devices use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textNoti.setText(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textNoti.setText(Html.fromHtml(msg));
                }
            }
            if( imgIcon != null ){
                if( imgResId != null ) {
                    imgIcon.setImageResource(imgResId);
                    imgIcon.setVisibility(View.VISIBLE);
                }else{
                    imgIcon.setVisibility(View.GONE);
                }
            }
            if( webMessage != null ) {
                // A String result is shown as is. Null, or any other type, is replaced by an error
                // text that names the class, so the web view always gets some HTML.
                Object object = SMSManager.getReceipt(context, manager, order, 1, 48, false);
                String html = "";
                if( object != null && object instanceof String ){
                    html = (String) object;
                }else if( object == null ){
                    html = "Error - NULL";
                }else{
                    html = "Error in formatting the receipt: Invalid type: "+object.getClass().getSimpleName();
                }

                // Raw newlines collapse in HTML, so they become <br> to keep the receipt's line
                // layout.
                webMessage.loadDataWithBaseURL(null, html.replace("\n", "<br>"), "text/html", "UTF-8", null);
            }


            if( !TextUtils.isEmpty(neutral) && onNeutral != null) {
                alertDialog.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onNeutral.onClick(null);
                    }
                });
            }

            // The positive button runs the action and then dismisses the dialog, which also
            // unregisters this manager and clears order.
            if( !TextUtils.isEmpty(confirmBtnStr) && onConfirm != null) {
                alertDialog.setPositiveButton(confirmBtnStr,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onConfirm.onClick(null);
                                dismissDialog();
                            }
                        });
            }

            // For ACTION_REQUIRED orders no Cancel button is added. Combined with
            // setCancelable(false), the user must take one of the offered actions.
            if( order.getLabel() != OrderDetail.LABEL.ACTION_REQUIRED ){
                alertDialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }

            alertDialog.setCancelable(false);

            AlertDialog dialog = alertDialog.create();

            dialog.show();

            // Stored so that dismissDialog can close it, and registered so that setIcon can find
            // the open order.
            this.dialog = dialog;
            adapter.setBookmarkManager(this);
        }
    }

    /**
     * Safe to call repeatedly: a missing dialog is skipped. Clearing order is what makes the bound
     * click listeners and setIcon's same-order test stop matching.
     */
    public void dismissDialog(){
        if( dialog != null ) {
            dialog.dismiss();
        }
        dialog = null;
        order = null;

        if( adapter != null ){
            adapter.setBookmarkManager(null);
            adapter.refreshBookmark();
        }

    }

    /**
     * Returns null until showNoti has found a terminal with a provider.
     */
    String getTerminalProvider(){
        if( defaultTerminal != null && defaultTerminal.getProvider() != null ){
            return defaultTerminal.getProvider();
        }
        return null;
    }

    /**
     * Refresh asks the second provider for the order's status; the confirm button marks the order
     * picked up. The label argument is not read.
     */
    public boolean waitingPickedup(int label) {
        setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_refresh), context.getString(R.string.noti_accepted), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskHelper.execute(context, new AsyncTaskFoodPandaGetStatus(context, order), 0);
                    }
                }, context.getString(R.string.button_picked), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickupOrder();
                    }
                },
                icon);
        return true;
    }

    /**
     * Same layout as waitingPickedup, but the confirm button marks the order prepared.
     */
    public boolean waitingPrepared(int label) {

        setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_refresh), context.getString(R.string.noti_accepted), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TaskHelper.execute(context, new AsyncTaskFoodPandaGetStatus(context, order), 0);
                    }
                }, context.getString(R.string.button_prepared), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preparedOrder();
                    }
                },
                icon);
        return true;
    }

    /**
     * Generic accept/reject screen. Reject goes through getCancelReason with both flags false, and
     * accept uses the manual online-order task.
     */
    public boolean waitingConfirmation() {

        setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_reject), context.getString(R.string.noti_waiting_confirmation), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCancelReason(false, false);
                    }
                }, context.getString(R.string.button_accept), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            acceptOrder(false, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                icon);
        return true;
    }

    /**
     * Accept counterpart of getCancelReason, with the same flag precedence. It passes true or code
     * 0, and gives TaskHelper a third argument of 1 where the reject path gives 0.
     */
    void acceptOrder(boolean isGrabFood, boolean isFoodpanda) throws JSONException {
        if( isGrabFood ){
            TaskHelper.execute(context, new AsyncTaskGrabFoodPushStatus(context, order, true, null), 1);
        }else if( isFoodpanda ){
            TaskHelper.execute(context, new AsyncTaskFoodPandaPushStatus(context, order, 0, null), 1);
        }else{
            TaskHelper.execute(context, new AsyncTaskManualOnlineOrder(context, manager, order, true, null), 1);
        }
    }

    void pickupOrder(){
        TaskHelper.execute(context, new AsyncTaskFoodPandaPushStatus(context, order, 3, null), 1);
    }

    void preparedOrder(){
        TaskHelper.execute(context, new AsyncTaskFoodPandaPushStatus(context, order, 2, null), 1);
    }

    /**
     * The only button is the acknowledge one, which sets the label to 0 and closes the dialog.
     */
    public boolean cancelAck() {

        setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), null, context.getString(R.string.noti_cancelled), true, null, context.getString(R.string.button_ack), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateLabel(0);
                    }
                },
                icon);
        return true;
    }

    /**
     * Uses partner-status text when a provider is known and the partner status is 0 or more.
     * Otherwise it uses the short order status. For example, partner status -1 falls back to the
     * short status.
     */
    String getMessge(){

        if( defaultTerminal != null && defaultTerminal.getProvider() != null ){
            if( order.getStatusPartner() >= 0 ) {
                return OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg());
            }
        }
        return OrderDetail.convertStatusToShortString(order.getStatus());
    }

    /**
     * One screen per label. ACTION_REQUIRED offers unsave (0) or save (1). ACTION_NOTIFICATION
     * offers refresh or save. STARRED offers only unsave. Any other label offers only save.
     */
    public boolean normalAck(int label) {
        if( label == OrderDetail.LABEL.ACTION_REQUIRED ) {
            setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_unsave_noti), context.getString(R.string.noti_preparing), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateLabel(0);
                        }
                    }, context.getString(R.string.button_save_noti), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateLabel(1);
                        }
                    },
                    icon);
        }else if( label == OrderDetail.LABEL.ACTION_NOTIFICATION) {
            setupNoti(TopNotiDrawer.NOTI_MSG_BLUE, Long.toString(order.getReceiptNo()), context.getString(R.string.button_refresh), getMessge(), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For a provider matching neither string, the refresh button is still
                            // shown but does nothing.
                            if( "grabfood".equals(getTerminalProvider()) ){
                                TaskHelper.execute(context, new AsyncTaskGrabFoodGetStatus(context, order), 0);
                            }else if( "foodpanda".equals(getTerminalProvider()) ){
                                TaskHelper.execute(context, new AsyncTaskFoodPandaGetStatus(context, order), 0);
                            }
                        }
                    }, context.getString(R.string.button_save_noti), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateLabel(1);
                        }
                    },
                    icon);
        }else if( label == OrderDetail.LABEL.STARRED) {
            setupNoti(TopNotiDrawer.NOTI_MSG_GREEN, Long.toString(order.getReceiptNo()), context.getString(R.string.button_unsave_noti), getMessge(), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateLabel(0);
                        }
                    }, null, null,
                    icon);
        }else{
            setupNoti(TopNotiDrawer.NOTI_MSG_GRAY, Long.toString(order.getReceiptNo()), null, getMessge(), true, null,
                    context.getString(R.string.button_save_noti), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateLabel(1);
                        }
                    },
                    icon);
        }

        return true;
    }

    /**
     * Decision order: a known provider with partner status WAITING_CONFIRMATION gets that
     * provider's accept/reject screen, or the generic one. Otherwise it checks cancelled, then
     * waiting for confirmation, then paid with the second provider, which branches on partner
     * status. Everything else goes to normalAck. compareTo(...) == 0 matches the same strings as
     * equals here.
     */
    public void notiAction(int label){
        if( defaultTerminal != null && defaultTerminal.getProvider() != null && order.getStatusPartner() == OrderDetail.STATUS_PARTNER.WAITING_CONFIRMATION ){
            if( defaultTerminal.getProvider().compareTo("grabfood") == 0 ) {
                setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_reject), context.getString(R.string.noti_waiting_confirmation), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getCancelReason(true, false);
                            }
                        }, context.getString(R.string.button_accept), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    acceptOrder(true, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        icon);
            }else if( defaultTerminal.getProvider().compareTo("foodpanda") == 0 ) {
                setupNoti(TopNotiDrawer.NOTI_ERROR, Long.toString(order.getReceiptNo()), context.getString(R.string.button_reject), context.getString(R.string.noti_waiting_confirmation), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                getCancelReason(false, true);
                            }
                        }, context.getString(R.string.button_accept), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    acceptOrder(false, true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        icon);
            }else {
                waitingConfirmation();
            }
        }else {
            if (order.getStatus() == OrderDetail.STATUS.CANCEL) {
                cancelAck();
            } else if( order.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION ){
                waitingConfirmation();
            } else if( defaultTerminal != null && defaultTerminal.getProvider() != null && defaultTerminal.getProvider().compareTo("foodpanda") == 0 && order.getStatus() == OrderDetail.STATUS.PAID) {
                String objID = order.getOnlineObject();
                // refresh the online order; failures are ignored
                try {
                    // ParseObject.fetch blocks the calling thread until it returns or throws. Any
                    // exception is swallowed, so a screen is still chosen below.
                    ParseObject food = new ParseObject("smsOrder");
                    food.setObjectId(objID);
                    food.fetch();
                } catch (Exception e){

                }
                // ACCEPTED leads to the prepared button, PREPARED to the picked-up button, and any
                // other partner status to the plain screen.
                if (order.getStatusPartner() == OrderDetail.STATUS_PARTNER.ACCEPTED) {
                    waitingPrepared(label);
                } else if (order.getStatusPartner() == OrderDetail.STATUS_PARTNER.PREPARED) {
                    waitingPickedup(label);
                } else {
                    normalAck(label);
                }
            } else {
                normalAck(label);
            }
        }
    }

    /**
     * Must run before notiAction, because notiAction and the screens it picks read defaultTerminal
     * and icon. getTable() is dereferenced without a null check. Example: empty table number with
     * receipt 12 gives ref = DishManager.formatOrderNo(12).
     */
    public void showNoti() {
        int label = order.getLabel();
        List<TerminalPaymentData> terminals = order.getPaymentTerminal();
        defaultTerminal = null;
        if( terminals != null && terminals.size() > 0 ) {
            defaultTerminal = terminals.get(0);
        }
        icon = UIManager.getTypeIcon(order);
        TableInfo table = order.getTable();
        if( !TextUtils.isEmpty(table.getTableNo()) ) {
            ref = table.getTableNo();
        }

        if (TextUtils.isEmpty(ref)) {
            ref = DishManager.formatOrderNo(order.getReceiptNo());
        }

        notiAction(label);
    }

    /**
     * Expects v1 to contain the primary, secondary and partner views with these ids, and fills
     * them in place. Returns the same view.
     */
    public View updateStatus(View v1){
        View layoutPrimary = v1.findViewById(R.id.layout_primary);
        TextView textPrimary = (TextView) v1.findViewById(R.id.text_primary);
        ImageView imagePrimaryStatus = (ImageView) v1.findViewById(R.id.image_primary_status);
        ImageView imagePrimaryType = (ImageView) v1.findViewById(R.id.image_primary_type);

        View layoutSecondary = v1.findViewById(R.id.layout_secondary);
        TextView textSecondary= (TextView) v1.findViewById(R.id.text_secondary);
        ImageView imageSecondaryStatus = (ImageView) v1.findViewById(R.id.image_secondary_status);
        ImageView imageSecondaryType = (ImageView) v1.findViewById(R.id.image_secondary_type);

        View layoutPartner = v1.findViewById(R.id.layout_partner);
        TextView textPartner= (TextView) v1.findViewById(R.id.text_partner);
        ImageView imagePartnerStatus = (ImageView) v1.findViewById(R.id.image_partner_status);
        ImageView imagePartnerType = (ImageView) v1.findViewById(R.id.image_partner_type);

        int status = order.getStatus();
        textPrimary.setText(OrderDetail.convertStatusToString(order.getStatus()));
        UIManager.setStatusIcon(order, status, imagePrimaryStatus);

        List<OrderDetail> items = order.getAll(false);
        int totalPaid = 0;
        int totalOrder = 0;

        // count ordered and paid quantities, skipping cancelled items
        for( OrderDetail item : items ){
            if( item.getStatus() == OrderDetail.STATUS.CANCEL ){
                continue;
            }

            int quantity = item.getQuantity();
            int statusItem = item.getStatusProgress();

            totalOrder += quantity;

            // Items with progress 5 or more count as paid. Example: quantity 2 at progress 5,
            // quantity 1 at progress 3, and quantity 4 cancelled show "2/3".
            if( statusItem >= 5 ){
                totalPaid += quantity;
            }
        }

        textSecondary.setText(Integer.toString(totalPaid)+"/"+Integer.toString(totalOrder));

        // Orders with status 0 or below, and cancelled orders, take UIManager's icon with a null
        // order. Otherwise the paid icon appears only when some quantity exists and all of it is
        // paid, so 0/0 shows waiting.
        if( status <= 0 ){
            UIManager.setStatusIcon(null, status, imageSecondaryStatus);
        }else if( status == OrderDetail.STATUS.CANCEL ){
            UIManager.setStatusIcon(null, status, imageSecondaryStatus);
        }else{
            if( totalPaid == 0 || totalPaid != totalOrder ){
                imageSecondaryStatus.setImageResource(R.drawable.noti_dish_waiting_delivery);
            }else {
                imageSecondaryStatus.setImageResource(R.drawable.noti_dish_paid);
            }
        }

        // Cleared first, so a view that held a URL before keeps none unless the callback path
        // below sets a new one.
        layoutPartner.setTag(null);
        boolean fullLayout = false;

        // The note must be JSON with data.delivery_callback. The four placeholders are replaced
        // with the online object id, session, app and device values. A parse error or a missing
        // key is caught and logged, leaving fullLayout false so the partner-status fallback runs.
        if( !TextUtils.isEmpty(order.getDeliveryNote())) {
            try {
                JSONObject json = new JSONObject(order.getDeliveryNote());
                if( json.has("data") ){
                    JSONObject jsonData = json.getJSONObject("data");
                    String callbackUrl = jsonData.getString("delivery_callback");

                    if( !TextUtils.isEmpty(callbackUrl)){
                        String control = PrefManager.getDevice();
                        String app = "YOUR_PANDA_APP_ID";
                        String session = "";
                        // If the session cannot be read, it stays an empty string and the URL is
                        // still built.
                        try {
                            session = manager.getCloudManager().getLoginSession();
                        } catch (Exception e) {
                        }
                        String newurl = callbackUrl.replace("#smsObjectId#", order.getOnlineObject()).replace("#SESSION#", session).replace("#APP#", app).replace("#CONTROL#", control);

                        DishManager.eventInfo("Pandagourl", String.valueOf(callbackUrl));

                        layoutPartner.setVisibility(View.VISIBLE);

                        fullLayout = true;
                        imagePartnerType.setImageResource(R.drawable.payment_panada);
                        imagePartnerStatus.setImageResource(R.drawable.noti_partner_others);
                        textPartner.setText("Click to View!");

                        layoutPartner.setTag(newurl);
                    }
                }
            }catch (Exception e){
                Log.e("BOOK", e.getMessage());
            }
        }

        if( !fullLayout ) {
            // A negative partner status hides the partner row.
            if (order.getStatusPartner() < 0) {
                layoutPartner.setVisibility(View.GONE);
            } else {
                layoutPartner.setVisibility(View.VISIBLE);
                imagePartnerType.setImageResource(UIManager.getTypeIcon(order));
                imagePartnerStatus.setImageResource(UIManager.getPartenerStatusIcon(order));
                textPartner.setText(OrderDetail.convertStatusPartnerToString(order.getStatusPartner(), order.getStatusPartnerMsg()));
            }
        }

        layoutPrimary.setTag(order);
        layoutSecondary.setTag(order);

        // Only dark mode changes the colours. Otherwise the texts keep the colours from the
        // layout.
        if( isDarkMode ){
            textPrimary.setTextColor(context.getResources().getColor(R.color.black));
            textSecondary.setTextColor(context.getResources().getColor(R.color.black));
            textPartner.setTextColor(context.getResources().getColor(R.color.black));

        }

        return v1;
    }
}
