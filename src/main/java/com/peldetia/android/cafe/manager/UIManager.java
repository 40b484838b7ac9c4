/*
 * Implements the SDK's AbstractUIManager for the point-of-sale app. It maps SDK message codes to
 * localized strings, renders dish rows with per-price plus and minus quantity controls, and builds
 * the dialogs for order comments, table and pax, table status, staff password login, quantities,
 * options and seats. Row widgets carry a PriceViewHolder in their view tag, and each click handler
 * reads it back to either change the current order's detail quantity in place or open the dish
 * detail screen. Most methods read the DishManager given through setDishManager and the shared
 * context field, so setDishManager must run before any dish, order or dialog method. It also turns
 * NFC intents into logins or order updates, picks status and source icons, starts cloud backups
 * and prints table QR codes.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.CRM.Cedele.activity.ViewMemberActivity;
import com.CRM.Pineapple.PineappleActivity;
import com.CRM.advocado.activity.AdvocadoActivity;
import com.CRM.eber.activity.MainActivity;
import com.CRM.lighthouse.activity.VerifyMembershipActivity;
import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.WelneTia;
import com.peldetia.android.cafe.adapter.BrowseQuickSetModifier;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.asyncTask.AsyncTaskAskPermission;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.BackupRestoreCloud;
import com.peldetia.android.cafe.backupRestoreApp.bussiness.IBackupRestoreCloudListener;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.BackupLocal;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.helper.PremiumDialogBuilder;
import com.peldetia.android.cafe.helper.RatingDialog;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.kds_progress_station_order.ProgressStationMonitorStatus;
import com.peldetia.android.cafe.printer.FormatGraphics;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.Sunmi.AidlUtil;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.sampleMenu.TutorialActivity;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.updateApp.helper.UpdatePrefHelper;
import com.peldetia.android.cafe.updateApp.task.InstallApkTaskNotification;
import com.peldetia.android.cafe.v1.BrowseDishComment;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.peldetia.android.cafe.v1.setup.Receipt;
import com.peldetia.android.cafe.v3.util.KeyboardUtils;
import com.welnetia.sdk.AbstractUIManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.DishManagerObserver;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Picture;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.PriceViewHolder;
import com.welnetia.sdk.data.Rating;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.data.UserLogin.Level;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.helper.Constant;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.printer.FormatHTML;
import com.welnetia.sdk.printer.FormatText;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.name.PricesName;
import com.parse.ParseUser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The context field starts as the one passed to the constructor, but selectDishOptions overwrites
 * it with its caller's context. Later string lookups, the tutorial CheckTask and the customer-info
 * dialog fallback therefore use whichever context was set last.
 */
public class UIManager implements AbstractUIManager {

    /**
     * Used as the tag for Log output and for DishManager event entries.
     */
    static final String TAG = "UIManager";
    /**
     * Holds the last dialog built by selectDishOptions. CheckTask reads its list view to place the
     * tutorial highlight, so CheckTask must only run after that dialog has been created.
     */
    private AlertDialog mDialogDishOptions;
    /**
     * Set through setDishManager. Almost every method dereferences it without a null check.
     */
    DishManager manager;
    /**
     * A second switch that works alongside TutorialView.isViewInstruction. Both must be true for
     * selectDishOptions to undim its window and for addTutorial to post CheckTask.
     */
    public boolean isViewInstruction = true;
    /**
     * Index of the option row that CheckTask highlights. It is private and only assigned here, so
     * the first list child is always the one measured.
     */
    private int choose_item = 0;

    /**
     * Written by autoBackupGoogle on the UI thread just before doBackupNow starts.
     */
    public static String GoogleAutoBackupFieName;//holds the file name of the running automatic Google backup

    public UIManager(Context context) {
        this.context = context;
    }

    Context context;

    /**
     * A dish name with three or more lines keeps only its first line; otherwise the lines are
     * joined with " | ". For example "Latte\nHot" becomes "Latte | Hot", while "Latte\nHot\nLarge"
     * becomes "Latte". The trim only strips the outer ends after joining.
     */
    public static String getCashierDishName(final String name) {
        String[] values = name.split("\n");
        if (values.length >= 3) {
            return values[0];
        } else {
            return name.replace("\n", " | ").trim();
        }
    }

    /**
     * Must be called before the dish, order and dialog methods, since they read manager directly.
     */
    public void setDishManager(DishManager manager) {
        this.manager = manager;
    }

    /**
     * Maps an SDK array id to the app's string-array resource. An id without a case yields null,
     * so callers must handle that.
     */
    @Override
    public String[] getStringArr(int which) {
        Resources res = context.getResources();

        switch (which) {
            case AbstractUIManager.category_name:
                return res.getStringArray(R.array.category_name);
            case AbstractUIManager.department_name:
                return res.getStringArray(R.array.department_name);
            case AbstractUIManager.prices_name:
                return res.getStringArray(R.array.prices_name);
            case AbstractUIManager.rating_name:
                return res.getStringArray(R.array.rating_name);
        }
        return null;
    }

    /**
     * Translates SDK message codes to localized text. Any code without a case returns an empty
     * string rather than null.
     */
    @Override
    public String getString(int which) {
        switch (which) {
            case AbstractUIManager.backup_msg_busy:
                return context.getString(R.string.backup_msg_busy);
            case AbstractUIManager.backup_msg_demo:
                return context.getString(R.string.msg_no_backup_demo);
            case AbstractUIManager.backup_error_not_login:
                return context.getString(R.string.backup_error_not_login);
            case AbstractUIManager.backup_error_not_available:
                return context.getString(R.string.backup_error_not_available);
            case AbstractUIManager.backup_error_failed:
                return context.getString(R.string.backup_error_failed);
            case AbstractUIManager.backup_msg_nothing:
                return context.getString(R.string.backup_msg_nothing);
            case AbstractUIManager.backup_msg_cancel:
                return context.getString(R.string.backup_msg_cancel);

            case AbstractUIManager.wifi_error_no:
                return context.getString(R.string.wifi_error_no);
            case AbstractUIManager.wifi_error_disable:
                return context.getString(R.string.wifi_error_disable);
            case AbstractUIManager.wifi_error_not_connected:
                return context.getString(R.string.wifi_error_not_connected);
            case AbstractUIManager.wifi_error_not_available:
                return context.getString(R.string.wifi_error_not_available);
            case AbstractUIManager.network_error_is_busy:
                return context.getString(R.string.network_error_is_busy);
            case AbstractUIManager.network_error_not_stop:
                return context.getString(R.string.network_error_not_stop);
            case AbstractUIManager.network_error_controller_no_ip:
                return context.getString(R.string.network_error_controller_no_ip);
            case AbstractUIManager.ip_error_not_available:
                return context.getString(R.string.ip_error_not_available);
            case AbstractUIManager.network_msg_client_connect_controller:
                return context.getString(R.string.network_msg_client_connect_controller);
            case AbstractUIManager.network_error_communicate_controller_fail:
                return context.getString(R.string.network_error_communicate_controller_fail);
            case AbstractUIManager.network_msg_temp_not_available:
                return context.getString(R.string.network_msg_temp_not_available);

            case AbstractUIManager.invalid_server_endpoint:
                return context.getString(R.string.msg_invalid_server_endpoint);
            case AbstractUIManager.error_controller_not_active:
                return context.getString(R.string.error_controller_not_active);
            case AbstractUIManager.error_controller_not_allow:
                return context.getString(R.string.error_controller_not_allow);
            // These two codes are matched by their raw values rather than through
            // AbstractUIManager constants.
            case 41:
                return context.getString(R.string.error_exceed_no_of_devices);
            case 30:
                return context.getString(R.string.msg_plan_disable);
        }

        return "";
    }

    /**
     * Only the two codes below use the format argument. Any other code falls back to the plain
     * backup-failure text and ignores value.
     */
    @Override
    public String getString(int which, Object value) {
        switch (which) {
            case AbstractUIManager.backup_error_failed:
                return context.getString(R.string.backup_error_failed, value);
            case AbstractUIManager.backup_msg_successful:
                return context.getString(R.string.backup_msg_successful, value);
        }
        return context.getString(R.string.backup_error_failed);
    }

    @Override
    public Class getStartupClass() {
        return Cafe.class;
    }

    /**
     * params is a semicolon-separated string. Its first field goes to InstallApkTaskNotification,
     * and the whole string is relayed to connected devices and written to the event log. The
     * method returns true once the task has started and false if anything on the way throws.
     */
    @Override
    public boolean updateApk(boolean append, Context context, String params) {
        String values[] = params.split(";");
        if (values == null || values.length < 1) {
            return false;
        }
        try {
            InstallApkTaskNotification task = new InstallApkTaskNotification(context, values[0]);
            task.start();

            // Only a non-client device relays the update notice through its connection handler. A
            // missing handler simply skips the relay.
            if (!PrefManager.isClient()) {
                AbstractWorker handler = manager.getConnectionManager().getHandler();
                if (handler != null) {
                    handler.sendNotiUpdateApk(params);
                }
            }
            // append controls only the event-log entry; the install has already started at this
            // point.
            if (append) {
                DishManager.eventInfo(TAG, "Install APK:" + params);
            }
            return true;
        } catch (Exception e) {
        }
        // Any exception, from the install task or from reaching the connection handler, ends here
        // and reports failure.
        return false;
    }

    /**
     * Updates the current order with given quantity
     */
    private void updateCurOrderQuantity(OrderDetail order, int quantity) {
        // The quantity, modification time and dirty flag are set before the detail is handed back
        // to the current order through addDetail, so the order receives the updated values in one
        // call.
        order.setQuantity(quantity);
        order.setModifiedTime(System.currentTimeMillis());
        order.setDirty(true);
        manager.getCurOrder().addDetail(order, false, false);
    }

    /**
     * Handles a plus tap on a price row. If the dish needs member redemption, option prompts, a
     * stock check, an open price or a set meal, a detail screen opens instead. Otherwise one unit
     * is added to the holder's default detail, the quantity label is refreshed and observers are
     * told the total changed.
     */
    @Override
    public void onClickAddDish(PriceViewHolder pHolder, boolean fromGenericList) {
        boolean show = false;

        OrderDetail order = pHolder.getDefaultOrder();
        // The dish comes from the default detail's dish id and is used without a null check, so
        // the id must resolve to a dish known to the manager.
        Dish dish = manager.getDish(pHolder.getDefaultOrder().getDishId());

        // A dish with a non-zero member redemption value goes to the membership flow only when the
        // membership plan value is above 0. It returns before any quantity change.
        if (dish.getMemberRedeempValue() != 0 && MyPlan.getPlanMembership(context) > 0) {
            showMembership(pHolder.getDefaultOrder().getDishId(), pHolder.getPriceIndex(),
                    pHolder.getCategoryMasterName());
            return;
        }

        // The checks run in this order. From a generic list, options that must prompt win; then
        // more than one grouped detail, low stock or an open dish; then, from a generic list, any
        // set-meal usage; elsewhere only a TYPE_DISH usage with value at least 1. For example, a
        // plain dish with one detail and no usages falls through every check and is incremented in
        // place.
        if (fromGenericList && dish.getOptions() != null && dish.getOptions().mustPromoptOptions()) {
            show = true;
        } else if (pHolder.getGroupCount() > 1 || dish.isStockAlert() || dish.isOpen()) {
            show = true;
        } else if (fromGenericList) {
            List<Usage> usages = order.getTempSetMeal();
            if (usages != null && !usages.isEmpty()) {
                show = true;
            }
        } else {
            List<Usage> usages = order.getTempSetMeal();
            if (usages != null && !usages.isEmpty()) {
                for (Usage usage : usages) {
                    if (usage != null && usage.getType() == Usage.TYPE_DISH && usage.getValue() >= 1) {
                        show = true;
                        break;
                    }
                }
            }
        }
        if (show) {
            showDish(pHolder.getDefaultOrder().getDishId(), pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
        } else {
            updateCurOrderQuantity(order, order.getQuantity() + 1);
            // The minus button stays enabled only while the default detail holds a positive
            // quantity.
            if (order.getQuantity() > 0) {
                pHolder.btMinus.setEnabled(true);
            } else {
                pHolder.btMinus.setEnabled(false);
            }
            // A holder has either btPrice or tvPrice set, depending on the row layout that built
            // it. Either way the label shows the holder's total count rather than the default
            // detail's own quantity.
            if (pHolder.btPrice != null) {
                pHolder.btPrice.setText(Integer.toString(pHolder.getTotalCount()));
            } else {
                pHolder.tvPrice.setText(Integer.toString(pHolder.getTotalCount()));
            }

            // The observer is optional. When present, it receives a TOTAL_DISH_COUNT update so
            // screens showing the total dish count can refresh.
            if (manager.getDishManagerObservers() != null) {
                manager.getDishManagerObservers().orderUpdate(
                        DishManagerObserver.Update.TOTAL_DISH_COUNT, null);
            }
        }
    }

    /**
     * Routes a member-only dish to the membership activity chosen by the plan value. The values 10
     * or 11, 2, 3, 5 and 4 each open a fixed activity; any other value shows the selectMemeber
     * chooser. Nothing happens when no observer activity is available. The chosen activity is
     * started for result with request code 541 and receives REQUESTOR, a REQUEST extra of 6, the
     * dish id, the price index and the category master when it is non-empty.
     */
    public void showMembership(long dishId, int priceIndex, String categoryMaster, int REQUESTOR) {
        Activity activity = null;
        if (manager.getDishManagerObservers() != null) {
            activity = manager.getDishManagerObservers().getActivity();
        }
        if (activity != null) {
            Intent intent = null;
            switch (MyPlan.getPlanMembership(context)) {
                case 10:
                case 11:
                    intent = new Intent(context, PineappleActivity.class);
                    break;
                case 2:
                    intent = new Intent(context, ViewMemberActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case 3:
                    intent = new Intent(context, VerifyMembershipActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case 5:
                    intent = new Intent(context, AdvocadoActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                case 4:
                    intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    break;
                // The chooser starts its own activity, so this branch returns before the shared
                // extras and startActivityForResult below.
                default:
                    selectMemeber(activity, dishId, priceIndex, categoryMaster, REQUESTOR);
                    return;
            }
            // Reached only after one of the fixed cases, so intent is never null here.
            intent.putExtra("REQUESTOR", REQUESTOR);
            intent.putExtra("REQUEST", 6);
            intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dishId);
            intent.putExtra(AddDish.INTENT_EXTRA_PRICE_ID, priceIndex);
            if (!TextUtils.isEmpty(categoryMaster)) {
                intent.putExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER, categoryMaster);
            }
            activity.startActivityForResult(intent, 541);
        }
    }

    /**
     * Defaults REQUESTOR to 2. onClickAddDish and the id-based showDish use this form.
     */
    public void showMembership(long dishId, int priceIndex, String categoryMaster) {
        showMembership(dishId, priceIndex, categoryMaster, 2);
    }

    /**
     * Lets the user pick a membership screen from the selection_membership array. The tapped row
     * index, not the plan value, selects the activity, and any index past 3 opens
     * AdvocadoActivity. Unlike showMembership it uses startActivity, so no result comes back, and
     * it always adds FLAG_ACTIVITY_NEW_TASK.
     */
    public void selectMemeber(Activity activity, long dishId, int priceIndex, String categoryMaster, int REQUESTOR) {
        final Context c = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_select_membership);
        // Row 0 is shown as preselected, but this listener fires only on an actual tap, so
        // cancelling starts nothing.
        builder.setSingleChoiceItems(R.array.selection_membership, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case 0:
                        intent = new Intent(context, PineappleActivity.class);
                        break;
                    case 1:
                        intent = new Intent(context, ViewMemberActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    case 2:
                        intent = new Intent(context, VerifyMembershipActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    case 3:
                        intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        break;
                    default:
                        intent = new Intent(context, AdvocadoActivity.class);
                        break;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("REQUESTOR", REQUESTOR);
                intent.putExtra("REQUEST", 6);
                intent.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dishId);
                intent.putExtra(AddDish.INTENT_EXTRA_PRICE_ID, priceIndex);
                if (!TextUtils.isEmpty(categoryMaster)) {
                    intent.putExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER, categoryMaster);
                }
                c.startActivity(intent);

                dialog.dismiss();
            }
        });
        // The cancel listener is empty because AlertDialog dismisses itself when a button is
        // tapped.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Mirrors onClickAddDish for the minus button. When the first set-meal usage of the default
     * detail is a dish or dish group, or several details are grouped, the change goes through the
     * detail screen. Otherwise the quantity drops by one in place. Only the first usage is checked
     * here, whereas the plus path from a non-generic list scans them all.
     */
    @Override
    public void onClickMinusDish(PriceViewHolder holder) {
        boolean show = false;
        OrderDetail order = holder.getDefaultOrder();
        List<Usage> usages = order.getTempSetMeal();
        if (usages != null && !usages.isEmpty()) {
            // Only the type of element 0 decides; later usages are not looked at.
            if ((usages.get(0).getType() == Usage.TYPE_DISH || usages.get(0).getType() == Usage.TYPE_GROUP_DISH)) {
                show = true;
            }
        }
        if (show || holder.getGroupCount() > 1) {
            showDish(holder.getDefaultOrder().getDishId(), holder.getPriceIndex(), holder.getCategoryMasterName());
        } else {
            // The minus button is disabled once the quantity is no longer positive, and that is
            // what keeps later taps from lowering it further.
            updateCurOrderQuantity(order, order.getQuantity() - 1);
            if (order.getQuantity() > 0) {
                holder.btMinus.setEnabled(true);
            } else {
                holder.btMinus.setEnabled(false);
            }
            if (holder.btPrice != null) {
                holder.btPrice.setText(Integer.toString(holder.getTotalCount()));
            } else {
                holder.tvPrice.setText(Integer.toString(holder.getTotalCount()));
            }
            if (manager.getDishManagerObservers() != null) {
                manager.getDishManagerObservers().orderUpdate(
                        DishManagerObserver.Update.TOTAL_DISH_COUNT, null);
            }
        }

    }

    /**
     * Fills the shared dish widgets of a row (picture, name, description, chef and member badges,
     * first rating) and returns the same view. Every widget lookup may come back null because
     * several row layouts reuse this method, so each widget is checked before use. A null dish
     * shows the empty picture and "not found" as its name.
     */
    @Override
    public View displayDishBasic(Dish dish, View view, boolean showComment, int action, boolean fullDishName) {
        View row = view;
        ImageView ivPicture = (ImageView) row.findViewById(R.id.imageViewCapture);
        TextView tvDishName = (TextView) row.findViewById(R.id.editTextNameOfDish);
        TextView tvDishDesc = (TextView) row.findViewById(R.id.editTextDesc);
        ImageView ivChef = (ImageView) row.findViewById(R.id.imageViewChef);
        ImageView ivVIP = (ImageView) row.findViewById(R.id.imageViewVIP);
        RatingBar ratingBar = (RatingBar) row.findViewById(R.id.ratingBarRating);
        TextView tvRating = (TextView) row.findViewById(R.id.textViewBarRating);

        // When the layout has no picture view this branch is taken even for a real dish, so the
        // picture step is skipped entirely.
        if (dish == null || ivPicture == null) {
            if (ivPicture != null) {
                ivPicture.setImageResource(R.drawable.empty_dish);
                ivPicture.setTag(null);
            }
        } else {
            // The thumbnail path through updateImage is used unless comments are shown and the
            // dish has at least one picture. In that case the first picture is decoded straight
            // from its file.
            if (!showComment || dish.getListPictures() == null || dish.getListPictures().size() <= 0) {
                updateImage(dish, row, action);
            } else {
                // The picture is read through the path of its Uri, so the first picture must
                // resolve to a local file.
                Uri uri = dish.getListPictures().get(0).getImage(
                        context);
                File file = new File(uri.getPath());
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size is the file length divided by 250000 with integer truncation. A
                // 600000-byte file gives 2, which decodes at half width and height. Anything under
                // 250000 bytes gives 0, which is raised to 1 below so the image decodes at full
                // size. BitmapFactory rounds the value down to a power of two, so 3 behaves like
                // 2.
                options.inSampleSize = (int) (file.length() / 250000);
                if (options.inSampleSize <= 0) {
                    options.inSampleSize = 1;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                ivPicture.setImageBitmap(bitmap);
                ivPicture.setTag(dish);
            }
        }

        // A null dish shows "not found" and an empty name shows "empty". Otherwise the name is
        // shortened with getCashierDishName unless fullDishName is set.
        if (tvDishName != null) {
            tvDishName.setText(dish == null ? "not found" :
                    dish == null || TextUtils.isEmpty(dish.getName()) ? "empty" :
                            fullDishName ? dish.getName() : getCashierDishName(dish.getName()));
        }

        // The description is cleared when missing, so a recycled row never keeps the previous
        // dish's text.
        if (tvDishDesc != null) {
            if (dish != null && !TextUtils.isEmpty(dish.getDescriptionOnly())) {
                tvDishDesc.setText(dish.getDescriptionOnly());
            } else {
                tvDishDesc.setText("");
            }
        }

        if (ivChef != null) {
            if (dish != null && dish.isChefRecommeded()) {
                ivChef.setVisibility(View.VISIBLE);
            } else {
                ivChef.setVisibility(View.GONE);
            }
        }

        if (ivVIP != null) {
            if (dish != null && dish.getMemberRedeempValue() != 0) {
                ivVIP.setVisibility(View.VISIBLE);
            } else {
                ivVIP.setVisibility(View.GONE);
            }
        }

        // Only the first rating is shown. tvRating is shown and hidden together with ratingBar, so
        // a layout that has one must also have the other.
        if (dish != null && ratingBar != null && dish.getListRatings().size() > 0) {
            Rating rating = dish.getListRatings().get(0);
            ratingBar.setVisibility(View.VISIBLE);
            ratingBar.setStepSize((float) rating.getStepSize());
            ratingBar.setNumStars(rating.getMaxStars());
            ratingBar.setRating((float) rating.getRating());

            tvRating.setVisibility(View.VISIBLE);
            tvRating.setText(manager.ratingName.getPrintableName(rating.getNameId()));
        } else if (ratingBar != null) {
            ratingBar.setVisibility(View.GONE);
            tvRating.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Cached currency format, built on first use from the DishManager singleton rather than the
     * manager field and then reused for rounding discounted prices.
     */
    DecimalFormat formatter = null;

    public DecimalFormat getFormatter() {
        if (formatter == null) {
            formatter = DishManager.getInstance().getCurrencyFormat(false);
        }
        return formatter;
    }

    /**
     * Builds the quantity controls of a dish row in one of two layouts. If the row has
     * layoutShowPrice, up to three price rows are inflated into it; otherwise the single price
     * from getIndicatedPrice is bound to widgets already in the row. For each price it finds the
     * current order's pending details that match the dish, printable price name, value and
     * category master, sums their quantities and seats, and wraps them in a PriceViewHolder. That
     * holder is set as the tag of every control. The first holder also becomes the row's tag.
     */
    @Override
    public View showPriceList(PriceDish pDish, Dish dish, View row, ViewGroup parent) {
        PriceViewHolder pHolder = null;

        // The discount comes from the price's category master. A dish whose name contains the
        // marker "[ND]" keeps disc at 0, yet the master name is still used to match and label
        // details.
        double disc = 0;
        String discName = null;
        if (pDish.getCategoryMaster() != null) {
            discName = pDish.getCategoryMaster().getName(false);
            if (pDish.getCategoryMaster().getDiscount() > 0
                    && !dish.getName().contains("[ND]")) {
                disc = pDish.getCategoryMaster().getDiscount();
            }
        }

        LinearLayout layoutPrice = (LinearLayout) row.findViewById(R.id.layoutShowPrice);
        if (layoutPrice != null) {
            List<Price> prices = pDish.getPriceList();
            // Views left from a recycled row are removed first, so binding the same row again does
            // not stack price rows.
            layoutPrice.removeAllViews();
            if (prices != null && prices.size() > 0) {
                layoutPrice.setVisibility(View.VISIBLE);
                // pricesName turns each price's name id into the printable name used both for
                // matching details and for the label.
                PricesName pricesName = manager.pricesName;
                // Only the first three prices get controls; any further prices in the list are not
                // shown.
                for (int i = 0; i < prices.size() && i < 3; i++) {
                    Price price = prices.get(i);
                    RelativeLayout rowPrice = (RelativeLayout) LayoutInflater.from(
                            parent.getContext()).inflate(R.layout.show_price, parent, false);
                    TextView tvPrice = (TextView) rowPrice.findViewById(R.id.textShowPiceName);
                    TextView tvPriceView = (TextView) rowPrice.findViewById(R.id.textShowPiceValue);
                    Button ivPlus = (Button) rowPrice.findViewById(R.id.buttonPlus);
                    Button ivMinus = (Button) rowPrice.findViewById(R.id.buttonMinus);
                    Button btPrice = (Button) rowPrice.findViewById(R.id.buttonOrderQty);
                    // The comment, option and seat buttons are looked up in the outer row, not in
                    // rowPrice. Each pass of the loop therefore rebinds the same buttons, and the
                    // last price processed owns their tag.
                    ImageView ivComment = (ImageView) row.findViewById(R.id.buttonComment);
                    ImageView ivOption = (ImageView) row.findViewById(R.id.buttonOpen);
                    ImageView imgSeat = (ImageView) row.findViewById(R.id.buttonSeat);

                    // In dark mode the price name and value are forced to white for contrast.
                    if (PrefManager.getEnableDarkMode(parent.getContext())) {
                        tvPrice.setTextColor(row.getContext().getResources().getColor(R.color.white));
                        tvPriceView.setTextColor(row.getContext().getResources().getColor(R.color.white));
                    }

                    double val = price.getValue();
                    String priceName = pricesName.getPrintableName(price.getNameId());
                    // Pending details for this dish, price name, price value and category master.
                    // Their quantities, comments and seats are gathered below.
                    List<OrderDetail> orders = manager.getCurOrder().findPendingOrderDetail(
                            dish.getId(), priceName, val, discName);
                    // Seat labels from every matching detail are joined with commas. For example
                    // S1 and S3 give "S1,S3", which setSeat then counts as two seats to pick its
                    // icon.
                    StringBuilder seat = new StringBuilder();

                    int totalQty = 0;
                    boolean hasComment = false;

                    if (orders != null) {
                        for (OrderDetail order : orders) {
                            totalQty += order.getQuantity();
                            if (!TextUtils.isEmpty(order.getComment(true, false))) {
                                hasComment = true;
                            }
                            if (!TextUtils.isEmpty(order.getSeat())) {
                                if (seat.length() == 0) {
                                    seat.append(order.getSeat());
                                } else {
                                    seat.append("," + order.getSeat());
                                }
                            }
                        }
                    }

                    // Minus is enabled only when some pending quantity exists. Plus is disabled
                    // for low-stock dishes, which instead go through the detail screen via other
                    // controls.
                    if (totalQty > 0) {
                        ivMinus.setEnabled(true);
                    } else {
                        ivMinus.setEnabled(false);
                    }
                    if (dish.isStockAlert()) {
                        ivPlus.setEnabled(false);
                    } else {
                        ivPlus.setEnabled(true);
                    }
                    btPrice.setText(Integer.toString(totalQty));

                    // When nothing is pending, findOrderDetail supplies a detail built with the
                    // usages from getUsages(1, false), and it is put first in the list so the
                    // holder always has a default detail to increment. The usages from
                    // getUsages(2, false) become the temporary set meal that onClickAddDish and
                    // onClickMinusDish inspect.
                    OrderDetail order;
                    if (orders.isEmpty()) {
                        order = manager.getCurOrder().findOrderDetail(dish, priceName, val, -1,
                                price.getUsages(1, false), discName, null);
                        order.setTempSetMeal(price.getUsages(2, false));
                        orders.add(0, order);
                    } else {
                        order = orders.get(0);
                        order.setTempSetMeal(price.getUsages(2, false));
                    }

                    // The price index is the loop position i, which showDish later passes on as
                    // the price id extra.
                    PriceViewHolder rowHolder = new PriceViewHolder(orders, pDish, i, btPrice, null, ivPlus, ivMinus);
                    // The same holder is tagged on plus, minus and quantity, so each listener
                    // reads it back with v.getTag() instead of capturing loop variables.
                    ivPlus.setTag(rowHolder);
                    ivMinus.setTag(rowHolder);
                    btPrice.setTag(rowHolder);

                    // The seat, comment, option and quantity buttons all open the detail screen;
                    // only plus and minus change the quantity in place.
                    if (imgSeat != null) {
                        setSeat(imgSeat, seat.toString());
                        imgSeat.setTag(rowHolder);
                        imgSeat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                                showDish(pHolder.getDefaultOrder().getDishId(),
                                        pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                            }
                        });
                    }

                    if (ivComment != null) {
                        // The pressed clip icon marks that at least one matching detail has a
                        // non-empty comment.
                        if (!hasComment) {
                            ivComment.setImageResource(R.drawable.button_clip);
                        } else {
                            ivComment.setImageResource(R.drawable.button_clip_press);
                        }
                        ivComment.setTag(rowHolder);
                        ivComment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                                showDish(pHolder.getDefaultOrder().getDishId(),
                                        pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                            }
                        });
                    }

                    boolean hasUsages = false;
                    List<Usage> usages = price.getUsages(2, false);
                    if (usages != null && !usages.isEmpty()) {
                        hasUsages = true;
                    }

                    if (ivOption != null) {
                        // The option button appears for open dishes or for prices that carry
                        // usages from getUsages(2, false).
                        if (dish.isOpen() || hasUsages) {
                            ivOption.setVisibility(View.VISIBLE);
                            ivOption.setTag(rowHolder);
                            ivOption.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                                    showDish(pHolder.getDefaultOrder().getDishId(),
                                            pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                                }
                            });
                        } else {
                            ivOption.setVisibility(View.GONE);
                        }
                    }

                    // The background picks one of four drawables: low stock versus normal, and
                    // grouped (more than one detail) versus single.
                    if (dish.isStockAlert()) {
                        if (rowHolder.getGroupCount() > 1) {
                            btPrice.setBackgroundResource(R.drawable.button_qty_group_stock_low_bg);
                        } else {
                            btPrice.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
                        }
                    } else {
                        if (rowHolder.getGroupCount() > 1)
                            btPrice.setBackgroundResource(R.drawable.button_qty_group_bg);
                        else {
                            btPrice.setBackgroundResource(R.drawable.button_qty_empty_bg);
                        }
                    }
                    // the row keeps the holder of its first price
                    if (pHolder == null) {
                        pHolder = rowHolder;
                    }
                    btPrice.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                            showDish(pHolder.getDefaultOrder().getDishId(),
                                    pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                        }
                    });

                    // Plus passes fromGenericList as true, so dishes whose options must prompt, or
                    // that have any set-meal usage, open the detail screen instead.
                    ivPlus.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                            onClickAddDish(pHolder, true);
                        }
                    });
                    ivMinus.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                            onClickMinusDish(pHolder);
                        }
                    });

                    tvPrice.setText(order.getPriceName());
                    if (!TextUtils.isEmpty(discName)) {
                        order.setCategoryMaster(discName);
                    }
                    // With a discount, the detail keeps the undiscounted value as its original
                    // price, along with a promotion message naming the master and base price. A
                    // 100 percent discount sets the price to 0 and shows the complimentary name.
                    // Otherwise the price becomes val*(100-disc)/100 rounded by the currency
                    // format, so 12.00 at 25 percent gives 9.00, and the label shows the percent
                    // and base price.
                    if (disc > 0) {
                        order.setOriginalPriceVal(price.getValue());
                        order.setPriceName(priceName);
                        order.setMessage(context.getString(R.string.name_promotion,
                                discName, manager.formatPrice(price.getValue(), false)));
                        // A zero base price is left as it is and shown plainly, since discounting
                        // it would change nothing.
                        if (disc == 100) {
                            order.setPriceValue(new Double(0));
                            tvPriceView.setText(PrefManager.getComplimentaryName(context));
                        } else {
                            if (val != 0) {
                                order.setPriceValue(manager.getPriceFormatted(getFormatter(),
                                        val * (100 - disc) / 100));
                                tvPriceView.setText(context.getString(
                                        R.string.name_discount, manager.formatPercent(disc),
                                        manager.formatPriceSpecial(val, false)));

                            } else {
                                tvPriceView.setText(manager.formatPrice(val, false));
                            }
                        }
                    } else {
                        tvPriceView.setText(manager.formatPrice(val, false));
                    }

                    layoutPrice.addView(rowPrice);
                }
            } else {
                layoutPrice.setVisibility(View.GONE);
            }
        } else {
            // Single-price layout, where the row already holds the widgets. layoutPlus and
            // layoutMinus, when present, are extra views that get the same holder, enabled state
            // and handlers as the plus and minus icons. When they are absent, the icons stand in
            // for them.
            TextView price_item_value = (TextView) row.findViewById(R.id.textShowPiceName);
            if (price_item_value != null) {
                TextView price_item_desc = (TextView) row.findViewById(R.id.textShowPiceValue);
                ImageView ivPlus = (ImageView) row.findViewById(R.id.buttonPlus);
                ImageView ivMinus = (ImageView) row.findViewById(R.id.buttonMinus);
                // Falling back to the icons keeps viewPlus and viewMinus non-null, so the listener
                // and enable calls below need no further checks.
                View viewPlus = row.findViewById(R.id.layoutPlus);
                View viewMinus = row.findViewById(R.id.layoutMinus);
                if (viewPlus == null) {
                    viewPlus = ivPlus;
                }

                if (viewMinus == null) {
                    viewMinus = ivMinus;
                }
                TextView btPrice = (TextView) row.findViewById(R.id.buttonOrderQty);
                PricesName pricesName = manager.pricesName;

                ImageView ivComment = (ImageView) row.findViewById(R.id.buttonComment);
                ImageView ivOption = (ImageView) row.findViewById(R.id.buttonOpen);
                ImageView imgSeat = (ImageView) row.findViewById(R.id.buttonSeat);

                if (PrefManager.getEnableDarkMode(parent.getContext())) {
                    price_item_value.setTextColor(row.getContext().getResources().getColor(R.color.white));
                    price_item_desc.setTextColor(row.getContext().getResources().getColor(R.color.white));
                }

                // This branch binds only getIndicatedPrice, and the holder's price index comes
                // from getPricePos rather than from a loop position.
                Price price = pDish.getIndicatedPrice();
                double val = price.getValue();
                String priceName = pricesName.getPrintableName(price.getNameId());
                List<OrderDetail> orders = manager.getCurOrder().findPendingOrderDetail(
                        dish.getId(), priceName, val, discName);
                StringBuilder seat = new StringBuilder();

                int totalQty = 0;
                boolean hasComment = false;

                if (orders != null) {
                    for (OrderDetail order : orders) {
                        totalQty += order.getQuantity();
                        if (!TextUtils.isEmpty(order.getComment(true, false))) {
                            hasComment = true;
                        }
                        if (!TextUtils.isEmpty(order.getSeat())) {
                            if (seat.length() == 0) {
                                seat.append(order.getSeat());
                            } else {
                                seat.append("," + order.getSeat());
                            }
                        }
                    }
                }

                // The icon and its wrapper share the same enabled state, so taps on either are
                // blocked together.
                if (totalQty > 0) {
                    ivMinus.setEnabled(true);
                    viewMinus.setEnabled(true);
                } else {
                    ivMinus.setEnabled(false);
                    viewMinus.setEnabled(false);
                }
                if (dish.isStockAlert()) {
                    ivPlus.setEnabled(false);
                    viewPlus.setEnabled(false);
                } else {
                    ivPlus.setEnabled(true);
                    viewPlus.setEnabled(true);
                }
                btPrice.setText(Integer.toString(totalQty));

                OrderDetail order;
                // As in the multi-price branch, an empty match list gets a default detail so plus
                // always has something to increment.
                if (orders.isEmpty()) {
                    order = manager.getCurOrder().findOrderDetail(dish, priceName, val, -1,
                            price.getUsages(1, false), discName, null);
                    order.setTempSetMeal(price.getUsages(2, false));
                    orders.add(0, order);
                } else {
                    order = orders.get(0);
                    order.setTempSetMeal(price.getUsages(2, false));
                }

                // Plus, minus and both wrapper views share this one holder, which also becomes the
                // row's tag at the end.
                pHolder = new PriceViewHolder(orders, pDish, pDish.getPricePos(), null, btPrice,
                        ivPlus, ivMinus);
                ivPlus.setTag(pHolder);
                ivMinus.setTag(pHolder);
                viewPlus.setTag(pHolder);
                viewMinus.setTag(pHolder);

                if (dish.isStockAlert()) {
                    if (pHolder.getGroupCount() > 1) {
                        btPrice.setBackgroundResource(R.drawable.button_qty_group_stock_low_bg);
                    } else {
                        btPrice.setBackgroundResource(R.drawable.button_qty_empty_stock_low_bg);
                    }
                } else {
                    if (pHolder.getGroupCount() > 1)
                        btPrice.setBackgroundResource(R.drawable.button_qty_group_bg);
                    else {
                        btPrice.setBackgroundResource(R.drawable.button_qty_empty_bg);
                    }
                }

                if (imgSeat != null) {
                    setSeat(imgSeat, seat.toString());
                    imgSeat.setTag(pHolder);
                    imgSeat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                            showDish(pHolder.getDefaultOrder().getDishId(),
                                    pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                        }
                    });
                }

                if (ivComment != null) {
                    if (!hasComment) {
                        ivComment.setImageResource(R.drawable.button_clip);
                    } else {
                        ivComment.setImageResource(R.drawable.button_clip_press);
                    }
                    ivComment.setTag(pHolder);
                    ivComment.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                            showDish(pHolder.getDefaultOrder().getDishId(),
                                    pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                        }
                    });
                }

                boolean hasUsages = false;
                List<Usage> usages = price.getUsages(2, false);
                if (usages != null && !usages.isEmpty()) {
                    hasUsages = true;
                }

                if (ivOption != null) {
                    if (dish.isOpen() || hasUsages) {
                        ivOption.setVisibility(View.VISIBLE);
                        ivOption.setTag(pHolder);
                        ivOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                                showDish(pHolder.getDefaultOrder().getDishId(),
                                        pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                            }
                        });

                    } else {
                        ivOption.setVisibility(View.GONE);
                    }
                }

                // The quantity text only opens the detail screen; quantity changes go through plus
                // and minus.
                btPrice.setTag(pHolder);
                btPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                        showDish(pHolder.getDefaultOrder().getDishId(),
                                pHolder.getPriceIndex(), pHolder.getCategoryMasterName());
                    }
                });

                ivPlus.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                        onClickAddDish(pHolder, true);
                    }
                });
                viewPlus.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                        onClickAddDish(pHolder, true);
                    }
                });

                ivMinus.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                        onClickMinusDish(pHolder);
                    }
                });
                viewMinus.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PriceViewHolder pHolder = (PriceViewHolder) v.getTag();

                        onClickMinusDish(pHolder);
                    }
                });

                // The discount rules below match the multi-price branch: the original price is
                // kept, 100 percent becomes complimentary, and other values are rounded through
                // getFormatter.
                price_item_value.setText(order.getPriceName());
                if (!TextUtils.isEmpty(discName)) {
                    order.setCategoryMaster(discName);
                }
                if (disc > 0) {
                    order.setOriginalPriceVal(price.getValue());
                    order.setPriceName(priceName);
                    order.setMessage(context.getString(R.string.name_promotion,
                            discName, manager.formatPrice(price.getValue(), false)));
                    if (disc == 100) {
                        order.setPriceValue(new Double(0));
                        price_item_desc.setText(PrefManager.getComplimentaryName(context));
                    } else {
                        if (val != 0) {
                            order.setPriceValue(manager.getPriceFormatted(getFormatter(),
                                    val * (100 - disc) / 100));
                            price_item_desc.setText(context.getString(
                                    R.string.name_discount, manager.formatPercent(disc),
                                    manager.formatPriceSpecial(val, false)));

                        } else {
                            price_item_desc.setText(manager.formatPrice(val, false));
                        }
                    }
                } else {
                    price_item_desc.setText(manager.formatPrice(val, false));
                }
            }
        }
        // Only a row that produced a holder gets it as its tag. displayDish cleared the tag
        // beforehand and sets the dish instead when this stays empty.
        if (pHolder != null) {
            row.setTag(pHolder);
        }

        return row;

    }

    /**
     * @return the row represent the dish
     */
    @Override
    public View displayDish(PriceDish pDish, String category, View row, ViewGroup parent, boolean showComment, int action) {
        // Clearing the tag first lets the check at the end tell whether showPriceList stored a
        // holder. Without it, a recycled row would keep a stale holder or dish.
        row.setTag(null);

        Dish dish = pDish.getDish();
        // Prices are bound before displayDishBasic because updateImage copies the row tag, the
        // holder, onto the picture for actions 1 and 2.
        showPriceList(pDish, dish, row, parent);

        displayDishBasic(dish, row, showComment, action, false);
        TextView tvCategory = (TextView) row.findViewById(R.id.textViewCategory);
        if (tvCategory != null) {
            if (!TextUtils.isEmpty(category)) {
                tvCategory.setVisibility(View.VISIBLE);
                tvCategory.setText(category);
            } else {
                tvCategory.setVisibility(View.GONE);
            }
        }

        // Rows without price controls fall back to the dish as their tag.
        if (row.getTag() == null) {
            row.setTag(dish);
        }

        return row;
    }

    /**
     * Opens the dish detail screen at price index 0 from the observer's activity; without an
     * observer activity nothing happens. Unlike the id-based overload it skips the membership
     * check.
     */
    @Override
    public void showDish(Dish dish) {

        Activity activity = null;

        if (manager.getDishManagerObservers() != null) {
            activity = manager.getDishManagerObservers().getActivity();
        }

        if (activity != null) {
            Intent editdish = new Intent(activity, BrowseDishComment.class);
            editdish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editdish.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dish.getId());
            editdish.putExtra(AddDish.INTENT_EXTRA_PRICE_ID, 0);
            activity.startActivity(editdish);
        }
    }

    /**
     * Member-redeemable dishes go to showMembership when a membership plan is set. Other dishes
     * open the detail screen at the given price index, with the category master added when
     * non-empty. manager.getDish(dishId) is dereferenced directly, so the id must resolve to a
     * dish.
     */
    @Override
    public void showDish(long dishId, int priceIdx, String categoryMaster) {
        if (manager.getDish(dishId).getMemberRedeempValue() != 0 && MyPlan.getPlanMembership(context) > 0) {
            showMembership(dishId, priceIdx, categoryMaster);
            return;
        }

        Activity activity = null;

        if (manager.getDishManagerObservers() != null) {
            activity = manager.getDishManagerObservers().getActivity();
        }

        if (activity != null) {
            Intent editdish = new Intent(activity, BrowseDishComment.class);
            editdish.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editdish.putExtra(AddDish.INTENT_EXTRA_DISH_ID, dishId);
            editdish.putExtra(AddDish.INTENT_EXTRA_PRICE_ID, priceIdx);
            if (!TextUtils.isEmpty(categoryMaster)) {
                editdish.putExtra(AddDish.INTENT_EXTRA_CATEGORY_MASTER, categoryMaster);
            }
            activity.startActivity(editdish);
        }
    }

    /**
     * Builds a round initials badge for a dish that has an item color but no thumbnail. It returns
     * null when there is no dish, no name or no color, so updateImage shows the default image
     * instead.
     */
    private Bitmap getText(Dish dish) {
        if (dish == null || TextUtils.isEmpty(dish.getName()) || dish.getItemColor() == 0) {
            return null;
        }

        // The cashier name is split into at most three words on spaces. A first word of up to
        // three characters is used whole; otherwise the first letter of each word is joined, and
        // the result is upper-cased. For example "green tea latte" gives "GTL", while "Tea" stays
        // "TEA".
        String[] values = getCashierDishName(dish.getName()).split(" ", 3);
        String name = values[0];
        if (name.length() > 3) {
            name = values[0].substring(0, 1);
            for (int i = 1; i < values.length; i++) {
                if (values[i].length() > 0) {
                    name += values[i].substring(0, 1);
                }
            }
        }
        name = name.toUpperCase();
        return textAsBitmap(name, manager.getResources().getDimensionPixelSize(
                R.dimen.textViewCategory_textSize), manager.getResources().getColor(
                QuickDishItemAdapterV2.getItemColorResource(dish.getItemColor())),
                manager.getResources().getColor(R.color.white_v2));
    }

    /**
     * Draws text centred on a filled circle inside a square ARGB_8888 bitmap. The side is the
     * larger of the text width and the line height (ascent plus descent) plus 6 pixels. Text about
     * 40 wide and 30 high therefore gives a 46-pixel square with a circle of radius 23.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int color, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        int size = width > height ? width : height;

        size += 6;
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(color);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // The text's left edge sits half its width left of centre, and its baseline is offset by
        // the ascent so the whole line box is centred vertically.
        int center = size / 2;
        canvas.drawCircle(center, center, center, backgroundPaint);
        canvas.drawText(text, center - width / 2, center - height / 2 + baseline, paint);

        return image;
    }

    /**
     * Update the Dish Image
     *
     * @param dish
     * @param row
     * @param action
     */
    public void updateImage(Dish dish, View row, int action) {
        // The picture thumbnail is tried first, then the initials badge from getText, then the
        // empty-dish drawable.
        ImageView ivPicture = (ImageView) row.findViewById(R.id.imageViewCapture);

        Picture picture = dish.getPicture(0);
        Bitmap bitmap = manager.getImageThumbIgnoreDefault(picture, true);
        if (bitmap == null) {
            bitmap = getText(dish);
            if (bitmap == null) {
                ivPicture.setImageResource(R.drawable.empty_dish);
            } else {
                ivPicture.setImageBitmap(bitmap);
            }
        } else {
            ivPicture.setImageBitmap(bitmap);
        }

        // For actions 1 and 2 the picture carries the row tag (a PriceViewHolder or the dish), or
        // else the dish itself, so a tap either adds one unit or opens the dish. Other actions
        // clear the tag.
        if (action == 1
                || action == 2) {
            if (row.getTag() != null) {
                ivPicture.setTag(row.getTag());
            } else {
                ivPicture.setTag(dish);
            }
        } else {
            ivPicture.setTag(null);
        }

        // For action 0 or below no listener is set. Because the tag was cleared above, a listener
        // left on a recycled view finds no tag and does nothing.
        if (action > 0) {
            ivPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Object object = v.getTag();
                    if (object != null) {
                        if (object instanceof Dish) {
                            showDish((Dish) object);
                        } else if (object instanceof PriceViewHolder) {
                            // A picture tap adds with fromGenericList set to true, the same path
                            // the plus button takes.
                            onClickAddDish((PriceViewHolder) object, true);
                        }
                    }
                }
            });
        }

    }

    /**
     * Shows and returns an edit dialog for the holder's default detail, with comment, quantity
     * and, when allowed, price; without an observer it returns null. Empty fields keep their
     * hinted values on save. Save writes the comment, handles the price only for a non-zero
     * quantity, then applies the quantity. Default clears the comment and sets the quantity to 0.
     */
    @Override
    public Dialog createCommentDialog(final PriceViewHolder pHolder) {
        Dialog dialog = null;
        if (manager.getDishManagerObservers() == null) {
            return null;
        }

        Dish dish = manager.getDish(pHolder.getDefaultOrder().getDishId());
        Activity activity = manager.getDishManagerObservers().getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View viewRow = inflater.inflate(R.layout.dialog_order, null);
        builder.setView(viewRow);

        TextView tvName = (TextView) viewRow.findViewById(R.id.editTextNameOfDish);
        ImageView ivPicture = (ImageView) viewRow.findViewById(R.id.imageViewCapture);
        if (dish != null) {
            tvName.setText(dish.getName());

            // A null thumbnail still falls back to empty_dish, so the dialog always shows a
            // picture.
            Bitmap bitmap = manager.getImageThumb(dish.getPicture(0), true);
            if (bitmap == null) {
                ivPicture.setImageResource(R.drawable.empty_dish);
            } else {
                ivPicture.setImageBitmap(bitmap);
            }
        } else {
            tvName.setText(context.getString(R.string.msg_not_found));
            ivPicture.setImageResource(R.drawable.empty_dish);
        }

        TextView tvPriceName = (TextView) viewRow.findViewById(R.id.textShowPiceName);
        tvPriceName.setText(pHolder.getDefaultOrder().getPriceName());

        Double val = pHolder.getDefaultOrder().getPriceValue();
        final EditText etPrice = (EditText) viewRow.findViewById(R.id.editTextPrice);
        etPrice.setHint(manager.formatPrice(val, false));
        // The current price is kept as the field's tag. The field text starts empty and the hint
        // shows the formatted current price, which save falls back to.
        etPrice.setTag(val);
        etPrice.setText("");
        // This watcher only validates. Text that fails to parse clears the field and shows an
        // error, and the parsed value itself is thrown away. A lone "-" or "." is accepted as a
        // partial entry.
        etPrice.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String price = s.toString();
                Double val = new Double(0);
                if (!TextUtils.isEmpty(price)
                        && price.compareTo("-") != 0 && price.compareTo(".") != 0) {
                    try {
                        val = manager.parseDouble(price);
                    } catch (Exception e) {
                        etPrice.setText("");
                        etPrice.setError(context.getString(R.string.msg_invalid_value));
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The price field is hidden and disabled in quick checkout, or when the detail already has
        // a non-zero price and price modification is turned off. Zero-price items can therefore
        // always be priced here.
        if (manager.isQuickCheckOut()
                || (pHolder.getDefaultOrder().getPriceValue() != 0 && !PrefManager
                .getOrderModifyPrice(activity))) {
            viewRow.findViewById(R.id.layoutPrice).setVisibility(View.GONE);
            etPrice.setEnabled(false);
        } else {
            viewRow.findViewById(R.id.layoutPrice).setVisibility(View.VISIBLE);
            etPrice.setEnabled(true);
        }

        final EditText etQuantity = (EditText) viewRow.findViewById(R.id.editTextOrderQty);
        etQuantity.setHint(Integer.toString(pHolder.getDefaultOrder().getQuantity()));
        etQuantity.setText("");

        String[] optionsArray = null;
        StringBuilder optionsHint = null;
        // Preset options come from the part of the dish description after the first "#", separated
        // by ";". For example "Soup#Hot;Cold" offers Hot and Cold as completions with the hint
        // "(Hot, Cold)". A single option after "#" gives neither adapter nor hint.
        if (dish != null && !TextUtils.isEmpty(dish.getDescription())) {
            String[] optionsSet = dish.getDescription().split("\\#");
            if (optionsSet != null && optionsSet.length > 1) {
                optionsArray = optionsSet[1].split("\\;");
                if (optionsArray != null && optionsArray.length > 1) {
                    // Seperate Set & options
                    optionsHint = new StringBuilder();
                    optionsHint.append("(" + optionsArray[0]);
                    for (int i = 1; i < optionsArray.length; i++) {
                        optionsHint.append(", " + optionsArray[i]);
                    }
                    optionsHint.append(")");

                }
            }

        }
        ArrayAdapter<String> adapter = null;
        if (optionsArray != null && optionsArray.length > 1) {
            adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_dropdown_item_1line, optionsArray);
        }

        final AutoCompleteTextView etComment = (AutoCompleteTextView) viewRow
                .findViewById(R.id.editTextComment);
        if (adapter != null) {
            etComment.setAdapter(adapter);
        }

        // The current comment is kept as the tag so that saving with an empty field keeps it.
        etComment.setTag(pHolder.getDefaultOrder().getComment(true, false));
        etComment.setThreshold(0);
        if (TextUtils.isEmpty(pHolder.getDefaultOrder().getComment(true, false))) {
            if (adapter != null) {
                etComment.setHint(optionsHint.toString());
            }
        } else {
            if (adapter != null) {
                etComment.setHint((pHolder.getDefaultOrder().getComment(true, false) + " "
                        + optionsHint.toString()));
            } else {
                etComment.setHint((pHolder.getDefaultOrder().getComment(true, false)));
            }
        }
        etComment.setText("");

        builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String orderComment = etComment.getText().toString();
                // An empty comment field falls back to the tag, the comment the detail already
                // had, so only typed text replaces it.
                if (TextUtils.isEmpty(orderComment)) {
                    if (etComment.getTag() != null) {
                        orderComment = (String) etComment.getTag();
                    } else {
                        orderComment = "";
                    }
                }
                if (!TextUtils.isEmpty(orderComment)) {
                    pHolder.getDefaultOrder().setComment(orderComment);
                } else {
                    pHolder.getDefaultOrder().setComment("");
                }
                pHolder.getDefaultOrder().setDirty(true);

                // An empty quantity field falls back to the hint, the current quantity. Text that
                // does not parse leaves quantity at 0, which is then applied just as the Default
                // button would.
                String qty = etQuantity.getText().toString();
                if (TextUtils.isEmpty(qty)) {
                    if (etQuantity.getHint() != null) {
                        qty = etQuantity.getHint().toString();
                    } else {
                        qty = "0";
                    }
                }

                int quantity = 0;
                if (!TextUtils.isEmpty(qty)) {
                    try {
                        quantity = Integer.parseInt(qty);
                    } catch (Exception e) {
                    }
                }

                // With an empty price field, the hint, which holds the current price formatted for
                // display, is parsed instead. A parse failure is only logged and leaves the price
                // as it was.
                if (quantity != 0) {
                    // Get price
                    Double val = new Double(0);
                    String price = etPrice.getText().toString();
                    if (TextUtils.isEmpty(price)) {
                        if (etPrice.getHint() != null) {
                            price = etPrice.getHint().toString();
                        }
                    }

                    try {
                        if (!TextUtils.isEmpty(price)) {
                            val = manager.parseDouble(price);
                        }
                        if (val != pHolder.getDefaultOrder().getPriceValue()) {
                            pHolder.getDefaultOrder().setOriginalPriceVal(
                                    pHolder.getDefaultOrder().getPriceValue());
                            pHolder.getDefaultOrder().setPriceValue(val);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "createCommentDialog while parsing the price value(" + price
                                + "):" + e.getMessage(), e);
                    }

                }
                // The quantity is applied after the comment and price, so updateCurOrderQuantity
                // stamps the time and dirty flag over all the edits. Observers then get a full ALL
                // refresh.
                updateCurOrderQuantity(pHolder.getDefaultOrder(), quantity);

                if (manager.getDishManagerObservers() != null) {
                    manager.getDishManagerObservers().orderUpdate(
                            DishManagerObserver.Update.ALL, null);
                }

            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Default resets the detail to no comment and quantity 0 without touching its price.
        builder.setNeutralButton(R.string.button_default, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pHolder.getDefaultOrder().setComment("");
                pHolder.getDefaultOrder().setDirty(true);
                updateCurOrderQuantity(pHolder.getDefaultOrder(), 0);

                if (manager.getDishManagerObservers() != null) {
                    manager.getDishManagerObservers().orderUpdate(
                            DishManagerObserver.Update.ALL, null);
                }
            }
        });

        dialog = builder.create();
        if (dialog != null) {
            // The soft keyboard is requested visible because the comment and quantity fields
            // expect typing.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }

        return dialog;
    }

    /**
     * Collects customer fields and, on OK, passes them to onOk as one string in Message.obj, with
     * one "key: value" line per non-empty field in the order m, n, c, c2, a, p, o. For example a
     * name "Guest" and contact "555" give "n: Guest\nc: 555\n".
     */
    private void showDialogCustomerInfo(final Context context,
                                        final Handler.Callback onOk) {
        View customerInfoView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit_customer_info, null);
        final EditText edtMember = (EditText) customerInfoView.findViewById(R.id.edtMember);
        final EditText edtName = (EditText) customerInfoView.findViewById(R.id.edtName);
        final EditText edtContact1 = (EditText) customerInfoView.findViewById(R.id.edtContact1);
        final EditText edtContact2 = (EditText) customerInfoView.findViewById(R.id.edtContact2);
        final EditText edtPostalCode = (EditText) customerInfoView.findViewById(R.id.edtPostalCode);
        final EditText edtAddress = (EditText) customerInfoView.findViewById(R.id.edtAddress);
        final EditText edtOthers = (EditText) customerInfoView.findViewById(R.id.edtOthers);
        final ImageView imgMemberSearch = (ImageView) customerInfoView.findViewById(R.id.imgMemberSearch);
        // The member search icon is hidden, and both search icons have empty listeners.
        imgMemberSearch.setVisibility(View.GONE);
        final ImageView imgPostalCodeSearch = (ImageView) customerInfoView.findViewById(R.id.imgPostalCodeSearch);
        imgMemberSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        imgPostalCodeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_customer_info);
        builder.setView(customerInfoView);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A field left empty adds no line, so an untouched form yields an empty string.
                StringBuilder configText = new StringBuilder();
                if (edtMember != null && !TextUtils.isEmpty(edtMember.getText().toString())) {
                    configText.append("m: " + edtMember.getText().toString() + "\n");
                }
                if (edtName != null && !TextUtils.isEmpty(edtName.getText().toString())) {
                    configText.append("n: " + edtName.getText().toString() + "\n");
                }
                if (edtContact1 != null && !TextUtils.isEmpty(edtContact1.getText().toString())) {
                    configText.append("c: " + edtContact1.getText().toString() + "\n");
                }
                if (edtContact2 != null && !TextUtils.isEmpty(edtContact2.getText().toString())) {
                    configText.append("c2: " + edtContact2.getText().toString() + "\n");
                }
                if (edtAddress != null && !TextUtils.isEmpty(edtAddress.getText().toString())) {
                    configText.append("a: " + edtAddress.getText().toString() + "\n");
                }
                if (edtPostalCode != null && !TextUtils.isEmpty(edtPostalCode.getText().toString())) {
                    configText.append("p: " + edtPostalCode.getText().toString() + "\n");
                }
                if (edtOthers != null && !TextUtils.isEmpty(edtOthers.getText().toString())) {
                    configText.append("o: " + edtOthers.getText().toString() + "\n");
                }
                // Cancel sends nothing. onOk is invoked only from OK, with the Message built
                // directly rather than sent through a Handler.
                if (onOk != null) {
                    Message message = new Message();
                    message.obj = configText.toString();
                    onOk.handleMessage(message);
                }
            }
        });

        AlertDialog dialog = builder.create();
        if (dialog != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }


    /**
     * Builds, but does not show, a dialog with a pax picker from 1 to 999, a table picker over
     * PrefManager's table list and a table note; without an observer it returns null. On OK it
     * updates the order, releases the old table and occupies the new one when requestTable is set,
     * refreshes the table button and pax label, then refreshes the adapter or, when there is none,
     * starts intent.
     */
    @Override
    public Dialog createTablePaxDialog(final Order order, final Button btTable, final TextView tvPax,
                                       final BaseAdapter baseAdapter, final Intent intent, boolean requestTable) {
        if (manager.getDishManagerObservers() == null) {
            return null;
        }

        final Activity activity = manager.getDishManagerObservers().getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_pax_table, null);
        builder.setView(view);
        builder.setTitle(R.string.dialog_title_table_pax);

        final NumberPicker p = (NumberPicker) view.findViewById(R.id.pickerPax);
        p.setMinValue(1);
        p.setMaxValue(999);
        p.setValue(order.getNoPax());
        p.setSoundEffectsEnabled(true);

        final NumberPicker t = (NumberPicker) view.findViewById(R.id.pickerTable);
        // Picker positions index displayTable, so the range runs from 0 to length minus 1 and the
        // chosen position maps straight back to a table name on OK.
        final String[] displayTable = PrefManager.getTablesArray();
        t.setMinValue(0);
        t.setMaxValue(displayTable.length - 1);
        final String table = order.getTable().getTableNo();
        // A table number not found in the list leaves the picker at position 0, the first table.
        for (int i = 0; i < displayTable.length; i++) {
            if (table.compareTo(displayTable[i]) == 0) {
                t.setValue(i);
                break;
            }
        }
        t.setSoundEffectsEnabled(true);
        t.setDisplayedValues(displayTable);

        final EditText n = (EditText) view.findViewById(R.id.editTextTableNote);
        if (!TextUtils.isEmpty(order.getTable().getTableNote())) {
            n.setText(order.getTable().getTableNote());
        }

        // The member icon opens the customer-info dialog on the app's current activity when one is
        // known, because this.context may not be an activity. The returned text replaces the table
        // note.
        ImageView imgMember = (ImageView) view.findViewById(R.id.imgMember);
        imgMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = UIManager.this.context;
                if (UIManager.this.context.getApplicationContext() instanceof WelneTia) {
                    Activity curAct = ((WelneTia) UIManager.this.context.getApplicationContext()).getCurrentActivity();
                    if (curAct != null) {
                        context = curAct;
                    }
                }
                showDialogCustomerInfo(context, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        String configText = (String) msg.obj;
                        n.setText(configText);
                        return false;
                    }
                });
            }
        });

        builder.setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                t.clearFocus();
                p.clearFocus();
                order.setNoPax(p.getValue());

                // When a table is requested and it changed, a temporary order carrying only the
                // old table number is sent as EMPTY. This releases the old table before the new
                // one is marked OCCUPIED.
                String strTable = displayTable[t.getValue()];
                if (requestTable && strTable.compareTo(order.getTable().getTableNo()) != 0) {
                    Order tempOrder = new Order();
                    tempOrder.getTable().setTable(order.getTable().getTableNo());
                    manager.getNoti().notifyTableUsage(tempOrder, TableStatus.STATUS.EMPTY);
                }
                order.setDirty(true);

                // An empty note uses the one-argument setTable; otherwise the note is stored with
                // the table.
                if (TextUtils.isEmpty(n.getText().toString())) {
                    order.getTable().setTable(strTable);
                } else {
                    order.getTable().setTable(strTable, n.getText().toString());
                }
                if (requestTable) {
                    manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.OCCUPIED);
                }

                String txt;
                if (btTable != null) {
                    TableInfo table = order.getTable();

                    // The button shows "?" for an empty table, and a single letter for the sources
                    // s, f or i. Otherwise it shows the table number, prefixed "T:" when a note
                    // exists.
                    if (TextUtils.isEmpty(table.toString())) {
                        btTable.setText("?");
                        btTable.setBackgroundResource(R.drawable.button_table);
                    } else {
                        if (table.getSource().compareTo("s") == 0) {
                            txt = "S";
                        } else if (table.getSource().compareTo("f") == 0) {
                            txt = "F";
                        } else if (table.getSource().compareTo("i") == 0) {
                            txt = "I";
                        } else if (TextUtils.isEmpty(table.getTableNote())) {
                            txt = order.getTable().getTableNo();
                        } else {
                            txt = "T:" + order.getTable().getTableNo();
                        }
                        // Button text and background change only when no adapter is given. For
                        // example table 5 with the note "Window" shows "Window\nT:5" on the v2
                        // background.
                        if (baseAdapter == null) {
                            if (TextUtils.isEmpty(table.getTableNote())) {
                                btTable.setText(txt);
                                btTable.setBackgroundResource(R.drawable.button_table);
                            } else {
                                btTable.setText(table.getTableNote() + "\n" + txt);
                                btTable.setBackgroundResource(R.drawable.button_table_v2);
                            }
                        }
                    }

                }
                // The pax text uses text_pax when there is no agent code, text_agent_pax with an
                // agent and positive pax, or just the agent code when pax is 0 or less.
                if (tvPax != null) {
                    if (TextUtils.isEmpty(order.getAgentCode())) {
                        txt = activity.getString(R.string.text_pax, Integer.toString(order
                                .getNoPax()));
                    } else if (order.getNoPax() > 0) {
                        txt = activity.getString(R.string.text_agent_pax, order.getAgentCode(), Integer.toString(order.getNoPax()));
                    } else {
                        txt = order.getAgentCode();
                    }
                    tvPax.setText(txt);
                }
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                } else if (intent != null) {
                    activity.startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        // Reset is offered only while the receipt number is 0 or below. It calls removeNewOrder
        // and then notifies observers.
        if (order.getReceiptNo() <= 0) {
            builder.setNeutralButton(R.string.button_reset_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.removeNewOrder();
                    manager.notifyDishManagerObserver(null);
                }
            });
        }

        builder.setNegativeButton(activity.getText(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // The keyboard stays hidden because every input here except the note is a picker. The
        // caller must show the returned dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }


    /**
     * Text-field version of the table and pax dialog. Hints and tags hold the current pax and
     * table, and empty fields fall back to the tags on OK. Unlike the picker version, the table is
     * free text, the table button just shows the entered text, and when neither adapter nor intent
     * is given it notifies DishManager observers instead.
     */
    @Override
    public Dialog createTablePaxDialog2(final Order order, final Button btTable, final TextView tvPax,
                                        final BaseAdapter baseAdapter, final Intent intent, boolean requestTable) {

        if (manager.getDishManagerObservers() == null) {
            return null;
        }

        final Activity activity = manager.getDishManagerObservers().getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_pax_table2, null);
        builder.setView(view);
        builder.setTitle(R.string.dialog_title_table_pax);

        final EditText p = (EditText) view.findViewById(R.id.editTextPax);
        p.setHint(Integer.toString(order.getNoPax()));
        p.setTag(Integer.toString(order.getNoPax()));

        final EditText t = (EditText) view.findViewById(R.id.editTextTable);
        t.setHint(order.getTable().getTableNo());
        t.setTag(order.getTable().getTableNo());

        String[] tables = PrefManager.getTablesArray();
        // If every configured table name is all digits, the table field switches to a numeric
        // keyboard; one non-numeric table keeps free text. An empty table list also keeps
        // isAllNumber true.
        boolean isAllNumber = true;
        for (String table : tables) {
            if (!TextUtils.isDigitsOnly(table)) {
                isAllNumber = false;
                break;
            }
        }
        if (isAllNumber) {
            t.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        final EditText n = (EditText) view.findViewById(R.id.editTextTableNote);
        if (!TextUtils.isEmpty(order.getTable().getTableNote())) {
            n.setText(order.getTable().getTableNote());
        }

        ImageView imgMember = (ImageView) view.findViewById(R.id.imgMember);
        imgMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = UIManager.this.context;
                if (UIManager.this.context.getApplicationContext() instanceof WelneTia) {
                    Activity curAct = ((WelneTia) UIManager.this.context.getApplicationContext()).getCurrentActivity();
                    if (curAct != null) {
                        context = curAct;
                    }
                }
                showDialogCustomerInfo(context, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        String configText = (String) msg.obj;
                        n.setText(configText);
                        return false;
                    }
                });
            }
        });

        builder.setPositiveButton(activity.getText(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        t.clearFocus();
                        p.clearFocus();
                        // Pax must be a whole number. An empty field uses the tag, which is the
                        // current pax.
                        String strPax = p.getText().toString();
                        if (TextUtils.isEmpty(strPax) && p.getTag() != null) {
                            strPax = (String) p.getTag();
                        }
                        order.setNoPax(Integer.parseInt(strPax));

                        // An empty table field keeps the current table, so only typed text moves
                        // the order.
                        String strTable = t.getText().toString();
                        if (TextUtils.isEmpty(strTable) && t.getTag() != null) {
                            strTable = (String) t.getTag();
                        }
                        if (requestTable && strTable.compareTo(order.getTable().getTableNo()) != 0) {
                            Order tempOrder = new Order();
                            tempOrder.getTable().setTable(order.getTable().getTableNo());
                            manager.getNoti().notifyTableUsage(tempOrder, TableStatus.STATUS.EMPTY);
                        }
                        order.setDirty(true);
                        if (TextUtils.isEmpty(n.getText().toString())) {
                            order.getTable().setTable(strTable);
                        } else {
                            order.getTable().setTable(strTable, n.getText().toString());
                        }
                        if (requestTable) {
                            manager.getNoti().notifyTableUsage(order, TableStatus.STATUS.OCCUPIED);
                        }

                        if (btTable != null) {
                            btTable.setText(strTable);
                        }

                        String txt;
                        if (tvPax != null) {
                            if (TextUtils.isEmpty(order.getAgentCode())) {
                                txt = activity.getString(R.string.text_pax, Integer.toString(order.getNoPax()));
                            } else if (order.getNoPax() > 0) {
                                txt = activity.getString(R.string.text_agent_pax, order.getAgentCode(), Integer.toString(order.getNoPax()));
                            } else {
                                txt = order.getAgentCode();
                            }
                            tvPax.setText(txt);
                        }
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        } else if (intent != null) {
                            activity.startActivity(intent);
                        } else {
                            // Without an adapter or follow-up intent, observers are notified so
                            // the calling screen still refreshes.
                            manager.notifyDishManagerObserver(null);
                        }
                        dialog.dismiss();
                    }
                });

        if (order.getReceiptNo() <= 0) {
            builder.setNeutralButton(R.string.button_reset_order, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.removeNewOrder();
                    manager.notifyDishManagerObserver(null);
                }
            });
        }

        builder.setNegativeButton(activity.getText(R.string.button_cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        // Unlike the picker version, the keyboard is shown because pax and table are typed.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * Returns null when no observer is registered, because openLongPressDialog needs the
     * observer's activity.
     */
    @Override
    public Dialog createTableStatusDialog(Order order) {
        if (manager.getDishManagerObservers() == null) {
            return null;
        }

        return openLongPressDialog(order);
    }

    /**
     * Builds an unshown dialog to set a table's status and note and to print its QR code. The note
     * and selected status come from the manager's live table status when one exists, else from the
     * order's table note. OK writes a non-empty note to the order, sends the chosen status for the
     * order's table and resets the current order; Cancel also resets it.
     */
    public Dialog openLongPressDialog(final Order order) {
        final Activity activity = manager.getDishManagerObservers().getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_table_status, null);
        builder.setView(view);

        String tableNo = order.getTable().getTableNo();
        builder.setTitle(activity.getString(R.string.dialog_title_table_status, tableNo));

        // The live status for this table number is preferred over the order's own table data when
        // it exists.
        TableStatus tableStatus = manager.getHashTableStatus(tableNo);
        final EditText n = (EditText) view.findViewById(R.id.editTextTableNote);
        if (tableStatus != null) {
            if (!TextUtils.isEmpty(tableStatus.getTableInfo().getTableNote())) {
                n.setText(tableStatus.getTableInfo().getTableNote());
            }
        } else if (!TextUtils.isEmpty(order.getTable().getTableNote())) {
            n.setText(order.getTable().getTableNote());
        }

        final RadioGroup tableGroupStatus = (RadioGroup) view.findViewById(R.id.radioGroupTableStatus);
        if (tableStatus != null) {
            // PAUSED is shown as taken, and unlisted statuses as empty. With no table status, no
            // radio is checked, and OK then sends EMPTY unless the user picks one.
            switch (tableStatus.getStatus()) {
                case TableStatus.STATUS.OCCUPIED:
                    tableGroupStatus.check(R.id.radioButtonTaken);
                    break;
                case TableStatus.STATUS.CLOSED:
                    tableGroupStatus.check(R.id.radioButtonClosed);
                    break;
                case TableStatus.STATUS.RESERVED:
                    tableGroupStatus.check(R.id.radioButtonRSVP);
                    break;
                case TableStatus.STATUS.PAUSED:
                    tableGroupStatus.check(R.id.radioButtonTaken);
                    break;
                case TableStatus.STATUS.MERGE:
                    tableGroupStatus.check(R.id.radioButtonMerged);
                    break;
                default:
                    tableGroupStatus.check(R.id.radioButtonEmpty);
                    break;
            }
        }

        builder.setPositiveButton(activity.getText(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty note leaves the order untouched, so the previous note is kept rather
                // than cleared.
                if (!TextUtils.isEmpty(n.getText().toString())) {
                    order.setDirty(true);
                    order.getTable().setTable(order.getTable().getTableNo(), n.getText().toString());
                }

                // A TableStatus is assembled with pax and table, but only its status value is
                // passed to notifyTableUsage along with the order.
                TableStatus tableStatus = new TableStatus();
                tableStatus.setPax(Integer.toString(order.getNoPax()));
                tableStatus.setTableInfo(order.getTable());
                switch (tableGroupStatus.getCheckedRadioButtonId()) {
                    case R.id.radioButtonTaken:
                        tableStatus.setStatus(TableStatus.STATUS.OCCUPIED);
                        break;
                    case R.id.radioButtonRSVP:
                        tableStatus.setStatus(TableStatus.STATUS.RESERVED);
                        break;
                    case R.id.radioButtonClosed:
                        tableStatus.setStatus(TableStatus.STATUS.CLOSED);
                        break;

                    case R.id.radioButtonMerged:
                        tableStatus.setStatus(TableStatus.STATUS.MERGE);
                        break;
                    default:
                        tableStatus.setStatus(TableStatus.STATUS.EMPTY);
                        break;
                }

                // The status is sent first and the current order is reset afterwards; Cancel
                // resets it in the same way.
                manager.getNoti().notifyTableUsage(order, tableStatus.getStatus());
                manager.resetCurOrder(false);

                dialog.dismiss();
            }
        });

        // The QR button dismisses first, then fetches and prints the code off the UI thread
        // through PrintQRCode.
        builder.setNeutralButton(R.string.button_print_qr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new PrintQRCode(activity, order.getTable().getTableNo()).execute();
            }
        });

        builder.setNegativeButton(activity.getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                manager.resetCurOrder(false);
                dialog.dismiss();
            }
        });

        // The keyboard stays hidden until the user taps the note field. The caller must show the
        // returned dialog.
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    /**
     * The same QR flow as the status dialog's print button, for callers outside that dialog.
     */
    @Override
    public void PrintQR(Activity context, String table) {
        new PrintQRCode(context, table).execute();
    }

    /**
     * Returns true only for an authenticated cloud user whose plan is not expired when checkPlan
     * is set. Without a login and with display set, it shows a prompt: clients get a single OK
     * button, and other devices get login and no-register buttons. An expired plan shows a renew
     * prompt and turns the result false. With finish set, the activity closes on any of these
     * buttons.
     */
    @Override
    public boolean isUserCloudLogin(final Activity activity, boolean display, final boolean finish, String menuId, boolean checkPlan) {
        boolean isLogin = false;
        ParseUser user = null;

        if (manager.getCloudManager() != null) {
            user = manager.getCloudManager().getCurrentUser();
        }
        // The cloud manager may be absent, which leaves user null and counts as not logged in.
        if (user != null && user.isAuthenticated()) {
            isLogin = true;
        } else {
            // display only controls the prompt; the return value is the same either way.
            if (display) {
                if (PrefManager.isClient()) {
                    PremiumDialogBuilder builder = new PremiumDialogBuilder(activity);
                    builder.setTitle(activity.getString(R.string.title_plan_premium_client));
                    builder.setMessage1(activity.getString(R.string.msg1_plan_premium_client));
                    if (!TextUtils.isEmpty(menuId)) {
                        builder.setMessage2(activity.getString(R.string.msg2_plan_premium_client, "[ " + menuId + " ]"));
                    } else {
                        builder.setMessage2(activity.getString(R.string.msg2_plan_premium_client, ""));
                    }
                    builder.setMessage3(activity.getString(R.string.msg3_plan_premium_client));
                    builder.setPositiveText(null);
                    builder.setNegativeText(activity.getString(R.string.button_ok));
                    builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            if (finish) {
                                activity.finish();
                            }
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, CloudAccount.class);
                            activity.startActivity(intent);
                            if (finish) {
                                activity.finish();
                            }
                        }
                    });
                    builder.create().show();
                } else {
                    PremiumDialogBuilder builder = new PremiumDialogBuilder(activity);
                    builder.setTitle(activity.getString(R.string.title_plan_premium_login));
                    builder.setMessage1(activity.getString(R.string.msg1_plan_premium_login));
                    if (!TextUtils.isEmpty(menuId)) {
                        builder.setMessage2(activity.getString(R.string.msg2_plan_premium_login, "[ " + menuId + " ]"));
                    } else {
                        builder.setMessage2(activity.getString(R.string.msg2_plan_premium_login, ""));
                    }
                    builder.setMessage3(activity.getString(R.string.msg3_plan_premium_register));
                    builder.setPositiveText(activity.getString(R.string.button_premium_login));
                    builder.setNegativeText(activity.getString(R.string.button_premium_no_register));
                    builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            if (finish) {
                                activity.finish();
                            }
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, CloudAccount.class);
                            activity.startActivity(intent);
                            if (finish) {
                                activity.finish();
                            }
                        }
                    });
                    builder.create().show();
                }
            }
        }
        // The plan is checked only after a successful login. The renew prompt's positive button
        // closes the activity first when finish is set, then opens the plan dialog.
        if (checkPlan && isLogin) {
            if (MyPlan.isPlanExpired(activity, 0)) {
                PremiumDialogBuilder builder = new PremiumDialogBuilder(activity);
                builder.setTitle(activity.getString(R.string.title_plan_premium_renew));
                builder.setMessage1(activity.getString(R.string.msg1_plan_premium_renew));
                if (!TextUtils.isEmpty(menuId)) {
                    builder.setMessage2(activity.getString(R.string.msg2_plan_premium_renew));
                } else {
                    builder.setMessage2(activity.getString(R.string.msg2_plan_premium_renew_2));
                }
                builder.setMessage3(activity.getString(R.string.msg3_plan_premium_renew));
                builder.setPositiveText(activity.getString(R.string.button_premium_renew));
                builder.setOnClickListener(new PremiumDialogBuilder.OnClickListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        if (finish) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        if (finish) {
                            activity.finish();
                        }
                        AlertUtils.showPlanDialog(activity, true);
                    }
                });
                builder.create().show();
                isLogin = false;
            }
        }
        return isLogin;
    }

    @Override
    public boolean createPasswordDialogWithFinish(final Activity context, final Intent intent,
                                                  boolean update_solution, Level standardLevel) {
        // On success this starts intent and finishes the calling activity. Failure does nothing,
        // so the user stays on the current screen.
        return createPasswordDialog(context, update_solution, standardLevel, new OnCompleteListener() {

            @Override
            public void notifySuccess() {
                if (intent != null) {
                    context.startActivity(intent);
                    context.finish();
                }
            }

            @Override
            public void notifyFailure() {

            }
        });
    }

    /**
     * On success this starts intent, finishing the caller only when the intent's action is
     * "quick".
     */
    @Override
    public boolean createPasswordDialog(final Activity context,
                                        final Intent intent, boolean update_solution, Level standardLevel) {
        return createPasswordDialog(context, update_solution, standardLevel, new OnCompleteListener() {
            @Override
            public void notifySuccess() {
                if (intent != null) {
                    // A null action counts as a normal start, so the caller stays open underneath.
                    String action = intent.getAction();
                    if (!TextUtils.isEmpty(action) && action.compareTo("quick") == 0) {
                        context.startActivity(intent);
                        context.finish();
                    } else {
                        context.startActivity(intent);
                    }
                }
            }

            @Override
            public void notifyFailure() {
                // On failure, an activity that implements OnCancelListener gets onCancel(null), so
                // it can react to a cancelled login.
                if (context instanceof DialogInterface.OnCancelListener) {
                    ((DialogInterface.OnCancelListener) context).onCancel(null);
                }
            }
        });
    }

    /**
     * Opens the plan upgrade URL from the cloud plan manager as an ACTION_VIEW intent. If the
     * lookup throws or yields nothing, it opens CloudAccount instead. A failure to start either
     * intent shows the invalid-upgrade toast rather than throwing.
     */
    @Override
    public void onClickRenew(final Activity activity) {
        Intent intent = null;
        try {
            String planUrl = DishManager.getInstance().getCloudManager()
                    .getPlanManager().getPlanUpgradeURL(true);
            // An empty URL leaves intent null, which selects the CloudAccount fallback below.
            if (!TextUtils.isEmpty(planUrl)) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(planUrl));
            }
        } catch (Exception e) {
        }
        if (intent == null) {
            intent = new Intent(activity, CloudAccount.class);
        }
        // Starting an ACTION_VIEW intent can fail when no app handles the URL, hence the catch and
        // toast.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            AlertUtils.showToast(activity, R.string.err_invalid_upgrade_url);
        }
    }

    /**
     * Grants access at once when the current login already satisfies standardLevel; otherwise it
     * shows a full-screen user picker and password dialog. It returns true only when the dialog is
     * displayed. A false return means success was already reported, or userLogin is missing and no
     * callback fires. onComplete gets notifySuccess after a match and notifyFailure when the
     * dialog is cancelled.
     */
    @Override
    public boolean createPasswordDialog(final Activity context, boolean update_solution, Level standardLevel, final OnCompleteListener onComplete) {
        if (manager.userLogin == null) {
            return false;
        }

        // SUPER_ADMIN logs out the current user first and then follows the ADMIN rules.
        if (standardLevel == Level.SUPER_ADMIN) {
            manager.logout();
            standardLevel = Level.ADMIN;
        }

        // Filter User
        UserLogin.Access access = null;
        // The four role-specific levels become NORMAL plus an access kind, so a logged-in user
        // must also hold that permission. For example, NORMAL_CASHIER passes only if the user
        // canAccessCashier.
        if (standardLevel == Level.NORMAL_CASHIER) {
            standardLevel = Level.NORMAL;
            access = UserLogin.Access.CASHIER;
        } else if (standardLevel == Level.NORMAL_PROGRESS) {
            standardLevel = Level.NORMAL;
            access = UserLogin.Access.PROGRESS;
        } else if (standardLevel == Level.NORMAL_INVENTORY) {
            standardLevel = Level.NORMAL;
            access = UserLogin.Access.INVENTORY;
        } else if (standardLevel == Level.EDIT_MENU) {
            standardLevel = Level.NORMAL;
            access = UserLogin.Access.MENU;
        }

        // check there is any
        Users users = new Users(context);
        // hasLevel defaults to true, so without an access kind any logged-in user passes NORMAL.
        boolean hasLevel = true;
        boolean displayDialog = false;
        // NONE succeeds at once without a dialog, and the method returns false.
        if (standardLevel == Level.NONE) {
            if (onComplete != null) {
                onComplete.notifySuccess();
            }
            return displayDialog;
        } else if (standardLevel == Level.NORMAL) {
            // NORMAL passes without a dialog when someone is logged in (level not NONE) or no
            // users exist. An access kind is checked only when a user is attached to the login. A
            // failed access check falls through to the dialog.
            if (manager.userLogin.getLoginLevel() != Level.NONE || users.listAll().isEmpty()) {
                // Check for user
                if (access != null && manager.userLogin.getUser() != null) {
                    if (access != UserLogin.Access.NORMAL) {
                        hasLevel = false;
                        if (access == UserLogin.Access.PROGRESS) {
                            hasLevel = manager.userLogin.getUser().canAccessProgress();
                        } else if (access == UserLogin.Access.CASHIER) {
                            hasLevel = manager.userLogin.getUser().canAccessCashier();
                        } else if (access == UserLogin.Access.INVENTORY) {
                            hasLevel = manager.userLogin.getUser().canAccessProgressInventory()
                                    || manager.userLogin.getUser().canAccessCashierInventory();
                        } else if (access == UserLogin.Access.MENU) {
                            hasLevel = manager.userLogin.getUser().canAccessCashierMenu()
                                    || manager.userLogin.getUser().canAccessProgressMenu();
                        }
                    }
                }
                if (hasLevel) {
                    if (onComplete != null) {
                        onComplete.notifySuccess();
                    }
                    return displayDialog;
                }
            }
        } else if (standardLevel == Level.ADMIN) {
            // ADMIN passes when the login level is ADMIN or MASTER, or when no admin user exists
            // at all.
            if (manager.userLogin.getLoginLevel() == Level.ADMIN
                    || manager.userLogin.getLoginLevel() == Level.MASTER) {
                if (onComplete != null) {
                    onComplete.notifySuccess();
                }
                return displayDialog;
            } else if (users.listAdmin().isEmpty()) {
                if (onComplete != null) {
                    onComplete.notifySuccess();
                }
                return displayDialog;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // update_solution decides whether back or outside taps can cancel the dialog, and so
        // whether notifyFailure can ever fire.
        builder.setCancelable(update_solution);
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_password, null);
        builder.setView(view);

        final Dialog d = builder.create();
        if (d != null) {
            displayDialog = true;
            final EditText password = (EditText) view.findViewById(R.id.editTextPassword);
            final TextView msg = (TextView) view.findViewById(R.id.textViewMsg);
            final Spinner spinnerUsers = (Spinner) view
                    .findViewById(R.id.spinnerUser);

            TextView textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
            StringBuilder info = new StringBuilder();
            // The footer text depends on the solutiondetails feature code and is empty when that
            // code is set.
            if (MyPlan.checkFZCode(context, "solutiondetails")) {
                info.append("");
            } else {
                info.append("powered by Acme Technology");
            }
            textViewInfo.setText(info.toString());

            // Spinner row 0 is a prompt, so user rows start at 1. The tag list has no prompt
            // entry, which onSelectSpinner accounts for with position - 1.
            List<String> spinnerArray = new ArrayList<String>();
            if (standardLevel == Level.ADMIN) {
                spinnerArray.add(context.getString(R.string.text_select_admin));
                List<User> userList = users.listAdmin();
                for (User user : userList) {
                    spinnerArray.add(user.getUserName());
                }
                // For admins the tag is a fresh listAdmin result, which must list users in the
                // same order as the names added above.
                spinnerUsers.setTag(users.listAdmin());
            } else {
                List<User> activeUser = new ArrayList<>();
                // check for user standard
                if (access != null) {
                    if (access == UserLogin.Access.CASHIER) {
                        spinnerArray.add(context.getString(R.string.text_select_cashier));
                    } else if (access == UserLogin.Access.PROGRESS) {
                        spinnerArray.add(context.getString(R.string.text_select_progress));
                    } else if (access == UserLogin.Access.INVENTORY) {
                        spinnerArray.add(context.getString(R.string.text_select_inventory));
                    } else if (access == UserLogin.Access.MENU) {
                        spinnerArray.add(context.getString(R.string.text_select_edit_menu));
                    }
                } else {
                    spinnerArray.add(context.getString(R.string.text_select_user));
                }
                // With an access kind, only users holding that permission are listed and kept in
                // activeUser, so spinner rows and tag entries stay aligned.
                List<User> userList = users.listAll();
                for (User user : userList) {
                    if (access != null) {
                        if (access == UserLogin.Access.CASHIER && user.canAccessCashier()) {
                            spinnerArray.add(user.getUserName());
                            activeUser.add(user);
                        } else if (access == UserLogin.Access.PROGRESS
                                && user.canAccessProgress()) {
                            spinnerArray.add(user.getUserName());
                            activeUser.add(user);
                        } else if (access == UserLogin.Access.INVENTORY
                                && (user.canAccessProgressInventory()
                                || user.canAccessCashierInventory())) {
                            spinnerArray.add(user.getUserName());
                            activeUser.add(user);
                        } else if (access == UserLogin.Access.MENU
                                && (user.canAccessProgressMenu() || user.canAccessCashierMenu())) {
                            spinnerArray.add(user.getUserName());
                            activeUser.add(user);
                        }
                    } else {
                        spinnerArray.add(user.getUserName());
                        activeUser.add(user);
                    }
                }
                // activeUser matches spinner rows 1 and up one to one, which onSelectSpinner
                // relies on.
                spinnerUsers.setTag(activeUser);
            }
            ArrayAdapter<String> situationAdapter = new ArrayAdapter<>(context,
                    PrefManager.getEnableDarkMode(context) ? R.layout.spinner_layout_darkmode : R.layout.spinner_layout,
                    spinnerArray);
            situationAdapter.setDropDownViewResource(PrefManager.getEnableDarkMode(context) ? R.layout.spinner_dropdown_layout_darkmode : R.layout.spinner_dropdown_layout);
            spinnerUsers.setAdapter(situationAdapter);
            // Selecting a user without a password logs them in and completes at once. Selecting
            // one with a password stores that user on the password field's tag and focuses the
            // field with the keyboard. Android also calls this once for the initial row 0, which
            // just clears the tag.
            spinnerUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long id) {
                    // The field is cleared on every selection, so a half-typed password is never
                    // checked against a newly chosen user.
                    password.setText("");
                    if (onSelectSpinner(spinnerUsers, position, password)) {
                        d.dismiss();
                        if (onComplete != null) {
                            onComplete.notifySuccess();
                        }
                    } else {
                        if (position > 0) {
                            // change focus to password
                            password.setEnabled(true);
                            password.requestFocus();
                            InputMethodManager imm = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(password,
                                    InputMethodManager.SHOW_FORCED);
                        }
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            if (standardLevel == Level.ADMIN) {
                password.setHint(context.getString(R.string.text_admin_password));
            } else {
                password.setHint(context.getString(R.string.text_user_password));
            }
            msg.setText("");

            // When the plan's user-management limit is 0 or more and the spinner rows, prompt
            // included, exceed it, a renew banner is shown. For example, a limit of 3 with three
            // users gives four rows and shows the banner.
            if (MyPlan.getPlanUserManagement(context) >= 0
                    && spinnerArray.size() > MyPlan.getPlanUserManagement(context)) {
                View errorLayout = view.findViewById(R.id.errorLayout);
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickRenew(context);
                        }
                    });
                    ImageView buttonRenew = (ImageView) view.findViewById(R.id.buttonRenew);
                    if (buttonRenew != null) {
                        buttonRenew.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onClickRenew(context);
                            }
                        });
                    }
                }
            }

            // A long press toggles unblock mode on a non-client device once a user is selected:
            // the tag becomes the master password string and the spinner is locked. A second long
            // press, or one with no user selected, restores the spinner, reapplies the selected
            // row (which may log in a password-less user) and clears the field.
            password.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    boolean checkConditionBeforeEnableHiddenButton
                            = !PrefManager.isClient() && password.getTag() != null && password.getTag() instanceof User; //not available on client devices

                    if (checkConditionBeforeEnableHiddenButton) {
                        password.setHint(context.getString(R.string.text_unblock_password));
                        password.setTag(PrefManager.getMasterPassword(context));
                        msg.setText(context.getString(R.string.text_unblock_msg, PrefManager.getDevice()));
                        spinnerUsers.setEnabled(false);
                    } else {
                        spinnerUsers.setEnabled(true);
                        password.setHint(context.getString(R.string.text_user_password));
                        msg.setText("");
                        int position = spinnerUsers.getSelectedItemPosition();
                        if (onSelectSpinner(spinnerUsers, position, password)) {
                            d.dismiss();
                            if (onComplete != null) {
                                onComplete.notifySuccess();
                            }
                            return false;
                        }
                    }
                    password.setText("");
                    return false;
                }
            });

            password.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // The comparison waits until the typed text is at least as long as the expected
                // password, so no error appears mid-typing. An exact match logs in and completes;
                // a longer or different text shows the incorrect-password message.
                public void afterTextChanged(Editable s) {
                    User tempUser = null;
                    Object object = password.getTag();
                    String pass = null;
                    if (object instanceof User) {
                        tempUser = (User) object;
                        pass = tempUser.getPassword();
                    } else {
                        // A null tag, from the prompt row, leaves pass null, so nothing is
                        // compared.
                        pass = (String) object;
                    }
                    if (s != null && pass != null) {
                        String p = s.toString();
                        if (p.isEmpty() || p.length() < pass.length()) {
                            if (!p.isEmpty()) {
                                msg.setText("");
                            }
                        } else if (p.compareTo(pass) == 0) {
                            // A tagged User logs in at AUTO level. The master-password string
                            // instead logs in a built-in unblock user at MASTER level.
                            if (tempUser != null) {
                                manager.userLogin.setLoginLevel(tempUser, Level.AUTO);
                            } else {
                                manager.userLogin
                                        .setLoginLevel(new User("Admin Unblock",
                                                "Admin Unblock", PrefManager
                                                .getMasterPassword(context), "", "",
                                                true, true, true, true, 100), Level.MASTER);
                            }
                            d.dismiss();
                            if (onComplete != null) {
                                onComplete.notifySuccess();
                            }
                        } else {
                            msg.setText(context
                                    .getString(R.string.text_incorrect_password_msg));
                        }
                    }
                }
            });

            // Only cancellation reports failure. Dismissals after a successful login call
            // notifySuccess instead.
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (onComplete != null) {
                        onComplete.notifyFailure();
                    }
                }
            };
            d.setOnCancelListener(listener);
            d.show();
            // The window is stretched to full screen after showing, and then the spinner takes
            // focus.
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            spinnerUsers.requestFocus();
        }

        return displayDialog;
    }

    /**
     * Returns true when the chosen row is a user without a password, after logging them in at AUTO
     * level. A user with a password becomes the password field's tag for afterTextChanged to
     * compare against; row 0 clears the tag. The spinner tag must be the List<User> built together
     * with the spinner rows.
     */
    private boolean onSelectSpinner(Spinner spinner, int position, EditText password) {
        List<User> userList = (List<User>) spinner.getTag();
        if (position > 0) {
            User selectUser = userList.get(position - 1);
            if (TextUtils.isEmpty(selectUser.getPassword())) {
                manager.userLogin.setLoginLevel(selectUser, Level.AUTO);
                return true;
            } else {
                password.setTag(selectUser);
            }
        } else {
            password.setTag(null);
        }
        return false;
    }

    /**
     * Returns one flag per entry of order_progress_set. Entries past the length of order_progress
     * are always enabled, and the rest only when their index appears in the DishProgress
     * preference set. For example, with 7 base and 9 set entries and the preference {1, 3},
     * indices 1, 3, 7 and 8 are true.
     */
    @Override
    public Boolean[] getSetEnableStatus() {
        Set<String> set = PrefManager.getDishProgress(context);
        int progressSize = context.getResources().getStringArray(R.array.order_progress_set).length;
        int progressOriginalSize = context.getResources().getStringArray(R.array.order_progress).length;

        Boolean[] enableStatus = new Boolean[progressSize];
        Arrays.fill(enableStatus, Boolean.FALSE);
        // The extra entries beyond the base list cannot be switched off by the preference.
        for (int i = progressOriginalSize; i < progressSize; i++) {
            enableStatus[i] = true;
        }
        // Non-numeric or out-of-range preference entries throw inside the loop and are logged and
        // skipped.
        for (String status : set) {
            try {
                enableStatus[Integer.parseInt(status)] = true;
            } catch (Exception e) {
                Log.e(TAG, "getSetEnableStatus:" + e.getMessage());
            }
        }
        return enableStatus;
    }

    /**
     * @param status if status = -1, toggle to the nearest status by the DishProgress Settings.
     */
    @Override
    public void setOrderStatus(OrderDetail dish, int status) {
        // With a status below 0, the status advances to the next enabled step after the current
        // one, starting from 0 if none is set. If no later step is enabled, the detail is left
        // unchanged.
        if (status < 0) {
            Boolean[] dishProgress = getSetEnableStatus();
            int minIdx = dish.getStatus();
            if (minIdx < 0) {
                minIdx = 0;
            } else {
                minIdx++;
            }
            for (int i = minIdx; i < dishProgress.length; i++) {
                if (dishProgress[i]) {
                    dish.setStatus(i);
                    // Progress moves with the status when the new step is below 6 and ahead of the
                    // recorded progress.
                    if (minIdx < 0
                            || (i < 6 && i > dish.getStatusProgress())) {
                        setStatusProgress(dish, i);
                    }
                    // Landing on step 0 or 1 is adjusted. With steps 0, 1 and 2 all enabled, it
                    // jumps to COOKING with progress 2. With step 0 disabled, it moves to the
                    // first enabled step from 1 to 4, in that order. For example, a fresh detail
                    // with steps 0, 1 and 2 enabled lands on 0 and is moved straight to COOKING.
                    if (i >= 0 && i <= 1) {
                        if (dishProgress[0]
                                && dishProgress[1]
                                && dishProgress[2]) {
                            dish.setStatus(OrderDetail.STATUS.COOKING);
                            setStatusProgress(dish, 2);
                        } else if (!dishProgress[0]
                                && dishProgress[1]) {
                            dish.setStatus(OrderDetail.STATUS.WAITING_COOKING);
                            setStatusProgress(dish, 1);
                        } else if (!dishProgress[0]
                                && dishProgress[2]) {
                            dish.setStatus(OrderDetail.STATUS.COOKING);
                            setStatusProgress(dish, 2);
                        } else if (!dishProgress[0]
                                && dishProgress[3]) {
                            dish.setStatus(OrderDetail.STATUS.WAITING_DELIVERY);
                            setStatusProgress(dish, 3);
                        } else if (!dishProgress[0]
                                && dishProgress[4]) {
                            dish.setStatus(OrderDetail.STATUS.DELIVERING);
                            setStatusProgress(dish, 4);
                        }

                    }
                    return;
                }
            }
        } else {
            // An explicit status is always stored. Progress follows when none is recorded yet, or
            // when the status is before BILLED and differs from it, subject to setStatusProgress's
            // billing rule.
            dish.setStatus(status);
            if (dish.getStatusProgress() < 0
                    || (status < OrderDetail.STATUS.BILLED && (status != dish
                    .getStatusProgress()))) {
                setStatusProgress(dish, status);
            }
        }
    }

    /**
     * @param status if status = -1, toggle to the nearest status by the DishProgress Settings.
     */
    @Override
    public void setOrderStatusProgress(OrderDetail dish, int status) {
        // The progress-side counterpart. It advances or sets the progress step and pulls the
        // status forward only when the step is below 6 and ahead of the status, so the status
        // never moves backwards or reaches 6 from here.
        if (status < 0) {
            Boolean[] dishProgress = getSetEnableStatus();
            int minIdx = dish.getStatusProgress();
            if (minIdx < 0) {
                minIdx = 0;
            } else {
                minIdx++;
            }
            for (int i = minIdx; i < dishProgress.length; i++) {
                if (dishProgress[i]) {
                    dish.setStatusProgress(i);
                    // The loop stops at the first enabled step, so at most one step is taken per
                    // call.
                    if (i < 6 && i > dish.getStatus()) {
                        dish.setStatus(i);
                    }
                    break;
                }
            }
        } else {
            dish.setStatusProgress(status);
            if (status < 6 && status > dish.getStatus()) {
                dish.setStatus(status);
            }

        }
    }

    /**
     * Guards progress on billed details. Progress is written when the status is before BILLED,
     * when the step is below 6, or when stepping to 6 from 5. So a billed detail at progress 3
     * cannot jump to 6, while one at 5 may move to 6.
     */
    private void setStatusProgress(OrderDetail dish, int status) {
        if (dish.getStatus() < OrderDetail.STATUS.BILLED
                || status < 6
                || (status == 6 && dish.getStatusProgress() == 5)) {
            dish.setStatusProgress(status);
        }
    }

    /**
     * Shows a quantity picker from 0 to 9999. OK reports the chosen number, the qty-0 button
     * reports 0, and Ignore reports failure with null.
     */
    @Override
    public void inputQtyDialog(int current, String name, Activity activity,
                               final OnCompleteListenerWithValue listenerWithValue) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(name);
        LayoutInflater inflate = activity.getLayoutInflater();
        View view = inflate.inflate(R.layout.dialog_order_quantity, null);
        builder.setView(view);

        final NumberPicker p = (NumberPicker) view.findViewById(R.id.pickerQuantity);
        p.setMinValue(0);
        p.setMaxValue(9999);
        p.setValue(current);
        p.setSoundEffectsEnabled(true);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (listenerWithValue != null) {
                    // The picker's first child is cast to EditText and its text parsed, so a
                    // number typed but not yet committed still counts; without that child getValue
                    // is used.
                    final EditText editText = (EditText) p.getChildAt(0);
                    if (editText != null) {
                        listenerWithValue.notifySuccess(Integer.parseInt(editText.getText()
                                .toString()));
                    } else {
                        listenerWithValue.notifySuccess(p.getValue());
                    }
                }
            }
        });
        builder.setNeutralButton(R.string.button_qty_0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listenerWithValue.notifySuccess(0);
            }
        });
        builder.setNegativeButton(R.string.button_ignore, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                listenerWithValue.notifyFailure(null);
            }
        });
        // The dialog is not cancelable, so the caller always gets exactly one of the three
        // results.
        builder.setCancelable(false);

        builder.show();

    }

    /**
     * Free-text editor for an option comment, prefilled from editTextComment. OK copies the text
     * to the field and its tag; Clear empties the field and nulls the tag. Every exit, including
     * Cancel and back, hides the keyboard and calls notifySuccess, so callers cannot tell a cancel
     * from a save through the callback.
     */
    @Override
    public void inputOptionDialog(final Context context, String title,
                                  final EditText editTextComment,
                                  final OnCompleteListener listenerComplete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Title
        builder.setTitle(title);
        // EditText
        final EditText input = new EditText(context);
        if (editTextComment != null
                && !TextUtils.isEmpty(editTextComment.getText().toString())) {
            input.setText(editTextComment.getText().toString());
        }
        input.setHint(R.string.dialog_order_comment);
        input.setMinLines(2);


        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in raw pixels, not density-independent units.
        params.setMargins(10, 20, 10, 20);
        layout.addView(input, params);

        builder.setView(layout);

        // Positive
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String inputStr = input.getText().toString();
                // The tag mirrors the text, which selectDishOptions reads as the previous comment
                // when appending the next option.
                editTextComment.setText(inputStr);
                editTextComment.setTag(inputStr);
                //Hide keyboard the keyboard again
                KeyboardUtils.hideSoftKeyboard(context, input);
                if (listenerComplete != null) {
                    listenerComplete.notifySuccess();
                }
            }
        });
        // Neutral
        builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing nulls the tag as well, so the next option picked in selectDishOptions
                // starts a fresh comment.
                editTextComment.setTag(null);
                editTextComment.setText("");
                //Hide keyboard the keyboard again
                KeyboardUtils.hideSoftKeyboard(context, input);
                if (listenerComplete != null) {
                    listenerComplete.notifySuccess();
                }
            }
        });
        // Negative
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Hide keyboard the keyboard again
                KeyboardUtils.hideSoftKeyboard(context, input);
                if (listenerComplete != null) {
                    listenerComplete.notifySuccess();
                }
            }
        });
        // A back press counts as completion too and also hides the keyboard.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //Hide keyboard the keyboard again
                KeyboardUtils.hideSoftKeyboard(context, input);
                if (listenerComplete != null) {
                    listenerComplete.notifySuccess();
                }
            }
        });
        builder.setCancelable(true);

        // Show
        input.requestFocus();
        builder.show();
    }

    /**
     * Lets the user tick modifiers from adapter and edit free text, then writes the combined text
     * into editTextComment and its tag on OK. Existing comment text is placed in the free-text
     * field after a leading newline. Cancel leaves the comment unchanged.
     */
    @Override
    public void selectDishMultipleOptions(final Context context, String title, final String[] adapter, final EditText editTextComment, final OnCompleteListener listenerComplete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final boolean[] selection = new boolean[adapter.length];

        builder.setTitle(title);

        View view = LayoutInflater.from(context).inflate(R.layout.edit_modifier_layout, null, false);
        builder.setView(view);

        EditText etModifier = view.findViewById(R.id.et_modifier);
        ImageView ivClear = view.findViewById(R.id.iv_clear);
        ListView lvModifier = view.findViewById(R.id.lv_modifiers);

        // The existing comment goes only into the free-text field; no checkboxes are pre-ticked
        // from it.
        if (!TextUtils.isEmpty(editTextComment.getText().toString())) {
            etModifier.setText("\n" + editTextComment.getText());
        }

        if (!etModifier.getText().toString().isEmpty()) {
            ivClear.setVisibility(View.VISIBLE);
        }

        BrowseQuickSetModifier browseQuickSetModifier = new BrowseQuickSetModifier(context, adapter, new BrowseQuickSetModifier.SelectModifier() {
            @Override
            public void isCheckedModifer(int position, boolean isChecked) {
                // selection is indexed like adapter, and the list adapter reports each checkbox
                // change here.
                selection[position] = isChecked;
            }
        });

        lvModifier.setAdapter(browseQuickSetModifier);

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etModifier.setText("");
            }
        });

        // The clear icon shows while the last edit inserted characters and hides after a deletion,
        // because count is the number of characters inserted by that edit.
        etModifier.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count != 0) {
                    ivClear.setVisibility(View.VISIBLE);
                } else {
                    ivClear.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Ticked modifiers are joined with ", " in list order. For example, ticking Hot
                // and typing "less ice" gives "Hot, less ice".
                StringBuilder btnText = new StringBuilder();
                int countCheckModifier = 0;
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i]) {
                        if (btnText.length() > 0)
                            btnText.append(", " + adapter[i]);
                        else {
                            btnText.append(adapter[i]);
                        }
                    }
                }

                // Free text is split on commas, and each trimmed keyword not already contained in
                // the result is appended. The outer loop repeats this for every ticked item, but
                // the contains check stops keywords from being added twice.
                if (!etModifier.getText().toString().isEmpty()) {
                    String[] splitKeywords = etModifier.getText().toString().split(",");
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i]) {
                            countCheckModifier++;
                            for (String keyword : splitKeywords) {
                                if (!btnText.toString().contains(keyword.trim())) {
                                    if (btnText.length() != 0) {
                                        btnText.append(", " + keyword.trim());
                                    } else {
                                        btnText.append(keyword.trim());
                                    }
                                }
                            }
                        }
                    }
                }

                // With nothing ticked, the raw free text is used as it is, including any leading
                // newline.
                if (countCheckModifier == 0) {
                    btnText.append(etModifier.getText().toString());
                }

                editTextComment.setText(btnText.toString());
                editTextComment.setTag(btnText.toString());
            }


        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);

        Dialog dialog = builder.create();
        if (dialog != null) {
            dialog.show();
            // Without modifiers the free-text field takes focus; otherwise the keyboard is hidden
            // so the list stays visible.
            if (browseQuickSetModifier.isEmpty()) {
                etModifier.requestFocus();
            } else {
                KeyboardUtils.hideSoftKeyboard(dialog);
            }
        }
    }

    /**
     * Offers seats S1 to S<noPax> as checkboxes, pre-ticking those already named in editTextSeat.
     * OK writes the ticked seats as, for example, "S1, S3" to the field and its tag and updates
     * the seat icon; Clear empties them. With noPax 0 the list is empty.
     */
    @Override
    public void selectSeat(Context context, String title, int noPax, final EditText editTextSeat,
                           final ImageView imageSeat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final boolean[] selection = new boolean[noPax];
        String[] seats = editTextSeat.getText().toString().split(",");
        final String[] adapter = new String[noPax];
        for (int i = 0; i < noPax; i++) {
            selection[i] = false;
            adapter[i] = "S" + Integer.toString(i + 1);
            if (seats != null && seats.length > 0) {
                for (int j = 0; j < seats.length; j++) {
                    // Existing entries are trimmed before comparing, so both "S1,S2" and "S1, S2"
                    // match.
                    if (adapter[i].compareTo(seats[j].trim()) == 0) {
                        selection[i] = true;
                        break;
                    }
                }
            }
        }
        // Title
        builder.setTitle(title);
        builder.setMultiChoiceItems(adapter, selection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                selection[which] = isChecked;
            }
        });
        // Positive
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder btnText = new StringBuilder();
                for (int i = 0; i < selection.length; i++) {
                    if (selection[i]) {
                        if (btnText.length() > 0)
                            btnText.append(", " + adapter[i]);
                        else {
                            btnText.append(adapter[i]);
                        }
                    }
                }
                // Field text, tag and icon are updated together so they cannot disagree after OK.
                String text = btnText.toString();
                editTextSeat.setText(text);
                editTextSeat.setTag(text);
                setSeat(imageSeat, text);
            }
        });
        // Neutral
        builder.setNeutralButton(R.string.button_clear_option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editTextSeat.setText("");
                editTextSeat.setTag("");
                setSeat(imageSeat, "");
            }
        });
        // Negative
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Chooses an icon by the number of comma-separated seats: none, one, two, three, or four and
     * more.
     */
    @Override
    public void setSeat(ImageView imageSeat, String seat) {
        if (imageSeat != null) {
            int seatNo = 0;
            // Counting splits without trimming, so "S1, S3" counts 2; an empty or null seat string
            // counts 0.
            if (!TextUtils.isEmpty(seat)) {
                String[] seats = seat.split(",");
                if (seats != null) {
                    seatNo = seats.length;
                }
            }
            switch (seatNo) {
                case 0:
                    imageSeat.setImageResource(R.drawable.icon_seat_empty);
                    break;
                case 1:
                    imageSeat.setImageResource(R.drawable.icon_seat_one);
                    break;
                case 2:
                    imageSeat.setImageResource(R.drawable.icon_seat_two);
                    break;
                case 3:
                    imageSeat.setImageResource(R.drawable.icon_seat_three);
                    break;
                default:
                    imageSeat.setImageResource(R.drawable.icon_seat_four);
                    break;
            }
        }
    }

    /**
     * Shows the dish's options as a list. Each tap appends the option to the previous comment,
     * joined with ", ", and writes the result to the field text and tag. Edit opens
     * inputOptionDialog. During the CAFE_1 tutorial it also undims the window and posts the
     * tutorial highlight.
     */
    @Override
    public void selectDishOptions(final Context context, final String title, final String[] adapter,
                                  final EditText editTextComment, final OnCompleteListener listenerComplete) {
        // CheckTask later starts the tutorial from this context, which must be an Activity for it
        // to run.
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Title
        builder.setTitle(title);

        builder.setItems(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The previous comment comes from a CommentHolder tag's text field or from a
                // String tag, so existing text is kept. For example, "Hot" followed by a tap on
                // "Less sugar" gives "Hot, Less sugar".
                String comment = adapter[which];
                String preComment = null;
                if (editTextComment.getTag() != null) {

                    if (editTextComment.getTag() instanceof BrowseDishComment.CommentHolder) {
                        preComment = ((BrowseDishComment.CommentHolder) editTextComment.getTag()).editTextComment
                                .getText().toString();
                    } else if (editTextComment.getTag() instanceof String) {
                        preComment = (String) editTextComment.getTag();
                    }
                }

                if (!TextUtils.isEmpty(preComment)) {
                    comment = preComment + ", " + comment;
                }
                editTextComment.setText(comment);
                editTextComment.setTag(comment);
            }
        });

        // Neutral
        builder.setNeutralButton(R.string.button_edit_option, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputOptionDialog(context, title, editTextComment, listenerComplete);
            }
        });
        // Negative
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(true);
        // Show
        mDialogDishOptions = builder.create();

        // BrowseDishComment receives a reference to this dialog through its public field.
        if (context instanceof BrowseDishComment) {
            ((BrowseDishComment) context).mDialogDishOptions = mDialogDishOptions;
        }

        mDialogDishOptions.show();
        // The dim is removed only while the CAFE_1 tutorial is active and both instruction flags
        // are set.
        if (PreferencesHelper.getReferrerTutorialId(context) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()
                && TutorialView.isViewInstruction && isViewInstruction) {
            WindowManager.LayoutParams layout = mDialogDishOptions.getWindow().getAttributes();
            layout.dimAmount = 0f;
            mDialogDishOptions.getWindow().setAttributes(layout);
        }
        // addTutorial posts CheckTask after show, so it runs on a later pass of the message loop;
        // CheckTask still checks that rows exist before measuring them.
        addTutorial();
    }

    /**
     * Ask for permission when a deviceId is trying to access a locked function.
     *
     * @param context
     * @param client
     * @param sent
     */
    @Override
    public void askPermission(Context context, ClientInfo client, AtomicBoolean sent) {
        // An Activity context is handed to TaskHelper; any other context runs the task with null
        // instead.
        if (context instanceof Activity) {
            TaskHelper.execute((Activity) context, new AsyncTaskAskPermission(context, client, sent), 0);
        } else {
            TaskHelper.execute(null, new AsyncTaskAskPermission(context, client, sent), 0);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the UI thread.
     */
    private void addTutorial() {
        if (TutorialView.isViewInstruction && isViewInstruction) {
            new Handler().postDelayed(new CheckTask(), 0);
        }
    }

    /**
     * When the tutorial checklist is showing, opens the spinner after 100 ms, and 100 ms later
     * posts TutorialRoleChooserTask to point at row chooseItem. Returns whether it scheduled this.
     */
    private boolean addTutorialRoleChooser(final Context context, final Dialog dialog, final Spinner spinner,
                                           final int chooseItem) {
        if (TutorialCheckListHelper.isCheckListShow(context)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    spinner.performClick();
                    new Handler().postDelayed(new TutorialRoleChooserTask(context, dialog, spinner, chooseItem), 100);
                }
            }, 100);
            return true;
        }
        return false;
    }

    /**
     * Resets the state held by UpdatePrefHelper and RatingDialog for this context and always
     * reports true.
     */
    @Override
    public boolean reset() {
        UpdatePrefHelper.reset(context);
        RatingDialog.reset(context);
        return true;
    }

    @Override
    public String getFirebaseMessagingToken(Activity activity) {
        return MyFirebaseInstanceIDService.getToken(activity);
    }

    /**
     * Each of these three getters returns a new formatter instance on every call.
     */
    @Override
    public Formatter getPrinterHTML() {
        return new FormatHTML();
    }

    @Override
    public Formatter getPrinterGraphics() {
        return new FormatGraphics();
    }

    @Override
    public Formatter getPrinterText() {
        return new FormatText();
    }

    /**
     * The receipt job is built with null and 0 as its first two arguments.
     */
    @Override
    public PrintJob getReceiptPrinter(DishManager manager, Order order) {
        return new PrintReceiptGeneric(null, 0, manager, order);
    }

    /**
     * Applies a category master to a detail; a null master changes nothing. The name is always
     * stored. Child details, which have a parent name, keep their price and are only marked dirty.
     */
    @Override
    public void setCategoryMaster(OrderDetail orderDetail, CategoryMaster categoryMaster) {
        if (categoryMaster == null) {
            return;
        }
        String categoryMasterName = categoryMaster.getName(false);
        orderDetail.setCategoryMaster(categoryMasterName);
        // This empty branch exists so child details skip repricing but still reach setDirty below.
        if (!TextUtils.isEmpty(orderDetail.getParentName())) {

        } else {
            double disc = categoryMaster.getDiscount();
            if (disc != 0 && !TextUtils.isEmpty(categoryMasterName) && !orderDetail.getDishName().contains("[ND]")) {
                double val = orderDetail.getOriginalPriceVal(null);
                orderDetail.setOriginalPriceVal(val);
                String priceName = orderDetail.getPriceName();
                orderDetail.setPriceName(priceName);
                // Repricing needs a positive base price, taken from getOriginalPriceVal(null) and
                // written back as the original price. A positive disc also adds the message and
                // discount note. For any non-zero disc the price is recomputed, so 10.00 at 20
                // gives 8.00 and at 100 gives 0. A zero disc, an empty name or "[ND]" returns
                // without marking dirty.
                if (val > 0) {
                    if (disc > 0) {
                        orderDetail.setMessage(categoryMasterName + " (" + manager.formatPercent(disc) + ")");
                        orderDetail.setItemDiscountNote(categoryMasterName + " (" + manager.formatPercent(disc) + ")");
                    }
                    if (disc == 100) {
                        orderDetail.setPriceValue(new Double(0));
                    } else {
                        orderDetail.setPriceValue(manager.getPriceFormatted(getFormatter(),
                                val * (100 - disc) / 100));
                    }
                }
            } else {
                return;
            }
        }
        orderDetail.setDirty(true);
    }

    /**
     * Decodes a fresh default_dish bitmap on each call.
     */
    @Override
    public Bitmap getDefaultIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_dish);
    }

    /**
     * Handles NFC-style intents and returns true when a tag was acted on. NDEF text payloads are
     * parsed into keyed values, while tags without NDEF fall back to their raw id in hex as a user
     * id. A tag-removed action is only logged and returns false. Any exception is logged as an
     * event and also gives false.
     */
    @Override
    public boolean processNfc(final Context context, Intent intent) {
        if (intent == null) {
            DishManager.eventInfo(TAG, "Intent is empty for NFC");
            return false;
        }

        try {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                String action = intent.getAction();

                // Besides the platform NfcAdapter actions, the matching actions of an external
                // reader service are accepted in the same way.
                if ("com.skjolberg.nfc.NfcTag.action.TAG_LEFT_FIELD".equals(action)) {
                    DishManager.eventInfo(TAG, "TAG has been removed!");
                } else if ("com.skjolberg.nfc.NfcTag.action.TAG_DISCOVERED".equals(action)
                        || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                        || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                        || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                        || "com.skjolberg.nfc.NfcTag.action.NDEF_DISCOVERED".equals(action)) {

                    // Each Parcelable is cast to NdefMessage one at a time, because the array
                    // extra as a whole cannot be cast to NdefMessage[].
                    Parcelable[] rawMsgs = intent
                            .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                    if (rawMsgs != null) {
                        NdefMessage[] msgs;
                        msgs = new NdefMessage[rawMsgs.length];
                        for (int i = 0; i < rawMsgs.length; i++) {
                            msgs[i] = (NdefMessage) rawMsgs[i];
                        }
                        String msg = buildNfcMsg(msgs);
                        DishManager.eventInfo(TAG, "Has received message: " + msg);
                        String userId = null;
                        String agent = null;
                        String table = null;
                        String tab = null;
                        String pax = null;
                        String memebrship = null;

                        // The message is a comma-separated list. For example "table:5, pax:4,
                        // agent:A1" sets table 5, four pax and agent A1. Keys match without regard
                        // to case, and unknown keys are ignored.
                        String[] values = msg.split(",");
                        if (values != null && values.length > 0) {
                            for (String value : values) {
                                String[] subValues = value.split(":");
                                // An entry without a colon is taken as the user id, and the last
                                // such entry wins. A value that itself contains ":" keeps only its
                                // part before the next colon.
                                if (subValues == null || subValues.length <= 1) {
                                    userId = value.trim();
                                } else {
                                    String key = subValues[0].trim();
                                    String data = subValues[1].trim();
                                    if (key.compareToIgnoreCase("agent") == 0) {
                                        agent = data;
                                    } else if (key.compareToIgnoreCase("table") == 0) {
                                        table = data;
                                    } else if (key.compareToIgnoreCase("tab") == 0) {
                                        tab = data;
                                    } else if (key.compareToIgnoreCase("user") == 0) {
                                        userId = data;
                                    } else if (key.compareToIgnoreCase("member") == 0) {
                                        memebrship = data;
                                    } else if (key.compareToIgnoreCase("pax") == 0) {
                                        pax = data;
                                    }
                                }
                            }
                            // A user id takes priority over everything else. Scanning the
                            // logged-in user again logs them out, any other known user is logged
                            // in at AUTO, and an unknown id shows a toast. Each of these counts as
                            // handled.
                            if (!TextUtils.isEmpty(userId)) {
                                Users users = new Users(context);
                                User user = users.findId(userId);
                                if (user != null && manager != null && manager.userLogin != null) {
                                    User curUser = manager.userLogin.getUser();
                                    // User ids are compared without regard to case, using
                                    // getUserID(true).
                                    if (curUser != null && curUser.getUserID(true).compareToIgnoreCase(userId) == 0) {
                                        manager.userLogin.setLoginLevel(null, Level.AUTO);
                                        AlertUtils.showToast(context, context.getString(R.string.msg_nfc_logout, curUser.getUserName()));
                                    } else {
                                        manager.userLogin.setLoginLevel(user, Level.AUTO);
                                        AlertUtils.showToast(context, context.getString(R.string.msg_nfc_login, user.getUserName()));
                                    }

                                    manager.notifyUserObserver(null);
                                } else {
                                    AlertUtils.showToast(context, context.getString(R.string.msg_user_id_not_found, userId));
                                }
                                return true;
                            } else if (PrefManager.isReportLock(context)) {
                                AlertUtils.showToast(context, context.getString(R.string.msg_nfc_report_lock));
                                return true;
                            } else if ((!TextUtils.isEmpty(agent)
                                    || !TextUtils.isEmpty(tab)
                                    || !TextUtils.isEmpty(table)
                                    || !TextUtils.isEmpty(memebrship)
                                    || !TextUtils.isEmpty(pax))
                                    && manager.isActiveOrder()
                                    && manager.getCurOrder() != null
                                    && manager.getCurOrder().getStatus() <= OrderDetail.STATUS.BILLED) {
                                // An active current order at or before BILLED takes the tag values
                                // in place: agent, membership, table, tab note and pax when it
                                // parses.
                                Order quickOrder = manager.getCurOrder();
                                if (!TextUtils.isEmpty(agent)) {
                                    quickOrder.setAgentCode(agent, true);
                                }
                                if (!TextUtils.isEmpty(memebrship)) {
                                    quickOrder.setMembership(memebrship);
                                }
                                TableInfo tableInfo = quickOrder.getTable();
                                // A tab without a table keeps the default table and uses the tab
                                // as its note. With both, the table is set first and the tab then
                                // becomes its note.
                                if (!TextUtils.isEmpty(table) || !TextUtils.isEmpty(tab)) {
                                    if (!TextUtils.isEmpty(table)) {
                                        tableInfo.setTable(table);
                                    }
                                    if (!TextUtils.isEmpty(tab)) {
                                        if (TextUtils.isEmpty(table)) {
                                            tableInfo.setTable(PrefManager.getTableDefault(), tab);
                                        } else {
                                            tableInfo.setTable(tableInfo.getTableNo(), tab);
                                        }
                                    }
                                }
                                // With no table given and an "Agent" table configured, the table
                                // becomes "Agent" with the agent code as its note, overriding any
                                // tab set above.
                                if (TextUtils.isEmpty(table) && PrefManager.hasTable("Agent")) {
                                    tableInfo.setTable("Agent", agent);
                                }
                                if (!TextUtils.isEmpty(pax)) {
                                    try {
                                        quickOrder.setNoPax(Integer.parseInt(pax));
                                    } catch (Exception e) {
                                    }
                                }
                                // The order is flagged dirty and as a remote change, and payment
                                // observers are notified so screens showing it refresh.
                                manager.getCurOrder().setDirty(true);
                                manager.getCurOrder().setRemoteChange(true);
                                manager.notifyPaymentObserver(null);
                                return true;
                            } else if (manager.isUserWaiter()) {
                                // Without an active order, a waiter gets a new order built from
                                // the tag values, with pax defaulting to 0. It is set as the
                                // current order and shown in BrowseDish.
                                Order order = new Order();
                                if (!TextUtils.isEmpty(agent)) {
                                    order.setAgentCode(agent, true);
                                }
                                if (!TextUtils.isEmpty(memebrship)) {
                                    order.setMembership(memebrship);
                                }
                                TableInfo tableInfo = order.getTable();
                                if (!TextUtils.isEmpty(table) || !TextUtils.isEmpty(tab)) {
                                    if (!TextUtils.isEmpty(table)) {
                                        tableInfo.setTable(table);
                                    }
                                    if (!TextUtils.isEmpty(tab)) {
                                        if (TextUtils.isEmpty(table)) {
                                            tableInfo.setTable(PrefManager.getTableDefault(), tab);
                                        } else {
                                            tableInfo.setTable(tableInfo.getTableNo(), tab);
                                        }
                                    }
                                }
                                if (TextUtils.isEmpty(table) && PrefManager.hasTable("Agent")) {
                                    tableInfo.setTable("Agent", agent);
                                }
                                if (!TextUtils.isEmpty(pax)) {
                                    try {
                                        order.setNoPax(Integer.parseInt(pax));
                                    } catch (Exception e) {
                                    }
                                } else {
                                    order.setNoPax(0);
                                }
                                order.setDirty(true); // Important
                                manager.setCurOrder(order);

                                // SINGLE_TOP reuses an existing BrowseDish at the top of its task,
                                // and NEW_TASK lets a non-activity context start it.
                                Intent newOrder = new Intent(context, BrowseDish.class);
                                newOrder.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(newOrder);
                                return true;
                            } else {
                                // Anyone else gets a no-permission toast showing the raw message,
                                // which still counts as handled.
                                AlertUtils.showToast(context, context.getString(R.string.msg_user_no_permission, msg));
                                return true;
                            }
                        }
                    } else {
                        // Without NDEF messages, the id extra is read, falling back to the tag
                        // extra.
                        byte[] payload = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
                        if (payload == null) {
                            payload = intent.getByteArrayExtra(NfcAdapter.EXTRA_TAG);
                        }
                        if (payload != null && payload.length > 0) {
                            // The hex form, as built by hex2string, is used as the user id.
                            String userId = hex2string(payload);
                            if (!TextUtils.isEmpty(userId)) {
                                Users users = new Users(context);
                                User user = users.findId(userId);
                                if (user != null && manager != null && manager.userLogin != null) {
                                    User curUser = manager.userLogin.getUser();
                                    if (curUser != null && curUser.getUserID(true).compareToIgnoreCase(userId) == 0) {
                                        manager.userLogin.setLoginLevel(null, Level.AUTO);
                                        AlertUtils.showToast(context, context.getString(R.string.msg_nfc_logout, curUser.getUserName()));
                                    } else {
                                        manager.userLogin.setLoginLevel(user, Level.AUTO);
                                        AlertUtils.showToast(context, context.getString(R.string.msg_nfc_login, user.getUserName()));
                                    }

                                    manager.notifyUserObserver(null);
                                } else {
                                    AlertUtils.showToast(context, context.getString(R.string.msg_user_id_not_found, userId));
                                    setClipboard(context, userId);
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed payload, is recorded as an event, and the method
            // then returns false.
            DishManager.eventError("NfcManager",
                    "Encountered " + e.getClass().toString() + " :" + e.getMessage());
        }
        return false;
    }

    /**
     * Uses the older text clipboard below Honeycomb, and a labelled plain-text ClipData otherwise.
     */
    private void setClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("NFC ID", text));
        }
    }

    /**
     * Formats each byte as two lowercase hex digits followed by a space, so {0x0A, 0xFF} gives "0a
     * ff " with a trailing space. That exact string is what findId and the login comparison
     * receive.
     */
    private String hex2string(byte[] in) {
        String out = new String();
        for (int i = 0; i < in.length; i++) {
            String tmp = Integer.toHexString(in[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = "0" + tmp;
            }
            out += tmp + " ";
        }
        return out;
    }

    /**
     * Method to build the NDEF Message received in the NFC Intent as a string
     *
     * @param msgs Array of NDEF Messages, only the first one is read
     * @return The string message we built from the NDEF Message
     */
    private String buildNfcMsg(NdefMessage[] msgs) {
        // An empty or missing message array gives null.
        if (msgs == null || msgs.length == 0) {
            return null;
        }

        // Message comes from a text tag, get the first record containing the data
        NdefRecord rec = msgs[0].getRecords()[0];
        byte[] payload = rec.getPayload();

        // Get the metadata byte
        byte metadata = payload[0];

        // Bit 7 of this byte indicates UTF encoding type ,  0->UTF-8, 1->UTF-16
        String textEncoding = ((metadata & 128) == 0) ? "UTF-8" : "UTF-16";

        // Bit 6 is reserved for future use

        // Lower six bits indicate length of language code
        int languageCodeLength = metadata & 0x3F;

        // Get the language code as a string, then go to the main text of the payload
        String s = "";
        // The text starts after the status byte and the language code. For example, a payload of
        // status byte 0x02, "en", "hi" yields "hi". An unsupported encoding is logged, and the
        // empty string is returned.
        try {
            // Get the text as a string
            s = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
        }
        catch (UnsupportedEncodingException e) {
            Log.e("UnsupportedEncoding", e.toString());
        }

        return s;
    }

    /**
     * Releases the AidlUtil helper and returns false if that throws.
     */
    @Override
    public boolean destroy() {
        try {
            AidlUtil.destory();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean saveToLocal(Context context, int actionType, String filePath, Object message) {
        return BackupLocal.saveToLocal(context, actionType, filePath, message);
    }

    /**
     * Starts a cloud backup of backupfilename on the UI thread of the given or current activity;
     * with no activity available it does nothing.
     */
    @Override
    public void autoBackupGoogle(Context context, final String backupfilename) {
        final Activity finalActivity;

        //determine the calling context/activity
        if (context instanceof Activity) {
            finalActivity = (Activity) context;
        } else {
            if (context instanceof WelneTia) {
                finalActivity = ((WelneTia) context).getCurrentActivity();
            } else {
                finalActivity = null;
            }

        }

        // The listener's success branch records the backup time, destination and file name in
        // preferences, and any failure dismisses the progress dialog and shows a message.
        if (finalActivity != null) {
            finalActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final BackupRestoreCloud backupRestoreCloud = new BackupRestoreCloud(finalActivity);

                    UIManager.GoogleAutoBackupFieName = backupfilename;

                    backupRestoreCloud.addBackupToCloudListener(new IBackupRestoreCloudListener() {
                        @Override
                        public void onBackupToCloudNewLoginChooser() {
                        }

                        @Override
                        public void onBackupTypeSelected(Constant.BACKUP_SPACE_TYPE backupDestinationType) {
                        }

                        @Override
                        public void onRestoreTypeSelected(Constant.RESTORE_SPACE_TYPE restoreSpaceType) {
                        }

                        @Override
                        public void onDoCloudTaskSuccess(int actionType, Object obj) {

                            // Only action type 1 is handled as a backup success. Other action
                            // types pass silently and leave the progress dialog as it is.
                            if (actionType == 1) {
                                backupRestoreCloud.dismissProgressDialog();
                                backupRestoreCloud.showMessage("Backup to Google Drive successfully");

                                PrefManager.setDataLastBackupTime(finalActivity, System.currentTimeMillis());

                                PrefManager.setbackupname(finalActivity, "google");
                                PrefManager.setbackupFilename(finalActivity, backupfilename);

                            }

                        }

                        @Override
                        public void onDoCloudTaskFailed(int actionType, String msg) {
                            // Failure handling does not check the action type, so every failed
                            // cloud task shows the same message.
                            backupRestoreCloud.dismissProgressDialog();
                            backupRestoreCloud.showMessage("Backup to Google Drive failed");
                        }

                    });

                    // The listener is attached before doBackupNow so no result can be missed.
                    backupRestoreCloud.doBackupNow(backupfilename);
                }
            });

        }


    }

    /**
     * Builds a clock-in or clock-out notice from the user's name and id and the event's action,
     * timestamp and device. It posts the notice as HTML to the user's email on a background
     * thread, with newlines turned into <br/>.
     */
    @Override
    public void sendEmailClock(final User user, final Employee.Info info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The formats are created inside the thread because SimpleDateFormat is not
                // thread-safe. The device's default locale and time zone apply.
                SimpleDateFormat formatterTime = new SimpleDateFormat(
                        "hh:mm aaa");
                SimpleDateFormat formatterDate = new SimpleDateFormat(
                        "dd MMM yyyy");
                Date date = new Date(info.getTimeStamp());
                String act = info.getAction();

                String title = "[" + act + "] " + user.getUserName()
                        + ", you have just Clock " + act;
                String msg = "Hi " + user.getUserName() + ",\n\n";
                String body = "You have just Clock " + act + ".\n\n";
                String userid = "UserID: " + user.getUserID(true) + "\n";
                String datestr = "Date: " + formatterDate.format(date) + "\n";
                String timestr = "Time: " + formatterTime.format(date) + "\n";
                String terminalid = "Terminal ID: " + info.getDevice() + "\n\n";
                String noti = "auto generated by device "
                        + PrefManager.getDeviceName(context) + ".\n\n";

                // The email is trimmed, so the user must have a non-null email.
                String toEmail = user.getEmail().trim();
                Email.postData(toEmail, title, ((msg + body + userid + datestr
                        + timestr + terminalid + noti) + "powered by Acme")
                        .replace("\n", "<br/>"), "Boss@acme.example");
            }
        }).start();

        // The toast is posted to the main thread right away, before the send has finished or
        // perhaps even started, so it does not confirm delivery.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertUtils.showToast(context, "Clock In/Out notification was sent!");
            }
        });
    }

    /**
     * Delegates the report export to Receipt.exportOneMallReport.
     */
    @Override
    public boolean sendOneMallReport(long receiptNoStart, List<Order> listOrder, String email) {
        return Receipt.exportOneMallReport(receiptNoStart, listOrder, email);
    }

    /**
     * Maps a payment or delivery provider code to an icon, matching several spellings with case
     * taken into account. An unknown non-empty code gets the cash icon, and an empty code returns
     * null.
     */
    public static Integer getProviderIcon(String provider) {
        if (!TextUtils.isEmpty(provider)) {
            switch (provider) {
                case "grabfood":
                    return R.drawable.icon_grabfood;
                case "foodpanda":
                    return R.drawable.icon_foodpanda;
                case "grab_online":
                case "GRAB":
                    return R.drawable.icon_grab;
                case "pineapple":
                    return R.drawable.payment_pineapple;
                case "IPAY88":
                case "ipay88":
                    return R.drawable.payment_ipay88;
                case "t05pay":
                case "T05":
                case "T05D":
                    return R.drawable.payment_t05;
                case "adyenlocal":
                case "adyenonline":
                    return R.drawable.payment_adyen;
                case "gpay":
                    return R.drawable.icon_gpay;
                default:
                    return R.drawable.payment_cash;
            }
        }
        return null;
    }

    /**
     * Picks an order-source icon in priority order: the first payment terminal provider, special
     * table markers, agent code prefixes, then a plain table or the POS icon. It always returns
     * true. The table label is hidden first and shown again only by the plain-table branch.
     */
    public static boolean setTypeIcon(Order order, ImageView imageType, TextView textTableNo) {
        if (textTableNo != null) {
            textTableNo.setVisibility(View.GONE);
        }
        // Only the first payment terminal entry is considered.
        TerminalPaymentData paymentData = null;
        List<TerminalPaymentData> payments = order.getPaymentTerminal();
        if (payments != null && payments.size() > 0) {
            paymentData = payments.get(0);
        }
        if (paymentData != null && !TextUtils.isEmpty(paymentData.getProvider())) {
            imageType.setImageResource(getProviderIcon(paymentData.getProvider()));
            return true;
        } else {
            TableInfo tableInfo = order.getTable();
            if (tableInfo != null) {
                // TABLE_FOR_BOTTY and TABLE_FOR_QR are matched as substrings of the table number.
                if (tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY)) {
                    imageType.setImageResource(R.drawable.noti_partner_facebook);
                    return true;
                } else if (tableInfo.getTableNo().contains(Order.TABLE_FOR_QR)) {
                    imageType.setImageResource(R.drawable.noti_partner_qr);
                    return true;
                }
            }
            String agent = order.getAgentCode();
            if (!TextUtils.isEmpty(agent)) {
                // Agent codes are matched by prefix, so an agent such as "web-12" gets the QR
                // icon.
                if (agent.startsWith("grabfood")) {
                    imageType.setImageResource(R.drawable.noti_partner_grabfood);
                    return true;
                } else if (agent.startsWith("web")) {
                    imageType.setImageResource(R.drawable.noti_partner_qr);
                    return true;
                } else if (agent.startsWith("gpay")) {
                    imageType.setImageResource(R.drawable.noti_partner_gpay);
                    return true;
                } else if (agent.startsWith("foodpanda")) {
                    imageType.setImageResource(R.drawable.noti_partner_foodpanda);
                    return true;
                }
            }
            // With textTableNo given, the table number is shown beside the larger table icon;
            // otherwise the compact icon is used.
            TableInfo table = order.getTable();
            if (table != null && !TextUtils.isEmpty(table.getTableNo())) {
                if (textTableNo != null) {
                    imageType.setImageResource(R.drawable.noti_table_3);
                    textTableNo.setText(table.getTableNo());
                    textTableNo.setVisibility(View.VISIBLE);
                } else {
                    imageType.setImageResource(R.drawable.noti_table_2);
                }
                return true;
            } else {
                imageType.setImageResource(R.drawable.noti_pos);
                return true;
            }
        }
    }

    /**
     * Uses the same priority rules as setTypeIcon but returns the resource id, and always picks
     * the compact table icon. getProviderIcon's Integer is unboxed here; it is non-null because
     * the provider is non-empty.
     */
    public static int getTypeIcon(Order order) {
        TerminalPaymentData paymentData = null;
        List<TerminalPaymentData> payments = order.getPaymentTerminal();
        if (payments != null && payments.size() > 0) {
            paymentData = payments.get(0);
        }
        if (paymentData != null && !TextUtils.isEmpty(paymentData.getProvider())) {
            return getProviderIcon(paymentData.getProvider());
        } else {
            TableInfo tableInfo = order.getTable();
            if (tableInfo != null) {
                if (tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY)) {
                    return R.drawable.noti_partner_facebook;
                } else if (tableInfo.getTableNo().contains(Order.TABLE_FOR_QR)) {
                    return R.drawable.noti_partner_qr;
                }
            }
            String agent = order.getAgentCode();
            if (!TextUtils.isEmpty(agent)) {
                if (agent.startsWith("grabfood")) {
                    return R.drawable.noti_partner_grabfood;
                } else if (agent.startsWith("web")) {
                    return R.drawable.noti_partner_qr;
                } else if (agent.startsWith("gpay")) {
                    return R.drawable.noti_partner_gpay;
                } else if (agent.startsWith("foodpanda")) {
                    return R.drawable.noti_partner_foodpanda;
                }
            }
            TableInfo table = order.getTable();
            if (table != null && !TextUtils.isEmpty(table.getTableNo())) {
                return R.drawable.noti_table_2;
            } else {
                return R.drawable.noti_pos;
            }
        }
    }

    /**
     * Maps a detail status to its icon. Any status not listed shows the taking-order icon.
     */
    public static void setStatusIcon(final Order order, int status, final ImageView imageView) {
        int resourceIcon;
        switch (status) {
            case OrderDetail.STATUS.WAITING_CONFIRMATION:
                resourceIcon = R.drawable.noti_dish_waiting_confirmation;
                break;
            case OrderDetail.STATUS.WAITING_COOKING:
                resourceIcon = R.drawable.noti_dish_waiting_cooking;
                break;
            case OrderDetail.STATUS.COOKING:
                resourceIcon = R.drawable.noti_dish_cooking;
                break;
            case OrderDetail.STATUS.WAITING_DELIVERY:
                resourceIcon = R.drawable.noti_dish_waiting_delivery;
                break;
            case OrderDetail.STATUS.DELIVERING:
                resourceIcon = R.drawable.noti_dish_delivering;
                break;
            case OrderDetail.STATUS.DELIVERED:
                resourceIcon = R.drawable.noti_dish_delivered;
                break;
            case OrderDetail.STATUS.BILLED:
                resourceIcon = R.drawable.noti_dish_bill;
                break;
            case OrderDetail.STATUS.PAID:
                resourceIcon = R.drawable.noti_dish_paid;
                break;
            case OrderDetail.STATUS.CANCEL:
                resourceIcon = R.drawable.noti_dish_cancel;
                break;
            case OrderDetail.STATUS.REFUND:
                resourceIcon = R.drawable.noti_dish_refund;
                break;
            default:
                resourceIcon = R.drawable.noti_dish_taking_order;
                break;
        }
        imageView.setImageResource(resourceIcon);
        // A tap opens the progress monitor dialog from the activity that hosts the view.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity(v);
                if (activity != null) {
                    onClickStausIcon(activity, v);
                }
            }
        });
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found, since a view's context can be a
     * wrapper around it. An application context ends the loop without a match and returns null.
     */
    public static Activity getActivity(View button) {
        Context context = button.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The view is not used; the shared monitor dialog opens on the given activity.
     */
    public static void onClickStausIcon(Activity activity, View v) {
        ProgressStationMonitorStatus.getInstance().showMonitorStatusDialog(activity);
    }


    /**
     * Cancelled, rejected and unknown partner states share one icon, and the four in-progress
     * states show steps one to four of four. Any other value gets the generic icon.
     */
    public static int getPartenerStatusIcon(Order order) {
        int resourceId;
        int status = order.getStatusPartner();

        switch (status) {
            case OrderDetail.STATUS_PARTNER.WAITING_CONFIRMATION:
                resourceId = R.drawable.noti_partner_waiting;
                break;
            case OrderDetail.STATUS_PARTNER.ACCEPTED:
                resourceId = R.drawable.noti_partner_progress_1_4;
                break;
            case OrderDetail.STATUS_PARTNER.DRIVER_ALLOCATED:
                resourceId = R.drawable.noti_partner_progress_2_4;
                break;
            case OrderDetail.STATUS_PARTNER.DRIVER_ARRIVED:
                resourceId = R.drawable.noti_partner_progress_3_4;
                break;
            case OrderDetail.STATUS_PARTNER.COLLECTED:
                resourceId = R.drawable.noti_partner_progress_4_4;
                break;
            case OrderDetail.STATUS_PARTNER.DELIVERED:
                resourceId = R.drawable.noti_partner_delivered;
                break;
            case OrderDetail.STATUS_PARTNER.CANCELLED:
            case OrderDetail.STATUS_PARTNER.REJECTED:
            case OrderDetail.STATUS_PARTNER.UNKNOWN:
                resourceId = R.drawable.noti_partner_cancel;
                break;
            case OrderDetail.STATUS_PARTNER.FAILED:
                resourceId = R.drawable.noti_partner_error;
                break;
            default:
                resourceId = R.drawable.noti_partner_others;
                break;
        }
        return resourceId;
    }

    /**
     * Returns a color resource id, not a color value, for palette indices 0 to 7. Both 0 and 7 map
     * to grey, and anything else returns -1, which is not a resource id.
     */
    @Override
    public int getColor(int color) {
        int colorCode = -1;
        switch (color) {
            case 0:
            case 7:
                colorCode = R.color.grey_v2;
                break;
            case 1:
                colorCode = android.R.color.holo_red_dark;
                break;
            case 2:
                colorCode = android.R.color.holo_orange_dark;
                break;
            case 3:
                colorCode = android.R.color.holo_blue_dark;
                break;
            case 4:
                colorCode = android.R.color.holo_green_dark;
                break;
            case 5:
                colorCode = R.color.brown;
                break;
            case 6:
                colorCode = android.R.color.holo_purple;
                break;
            default:
                colorCode = -1;
        }
        return colorCode;
    }

    /**
     * Fetches the table's QR URL off the UI thread and prints it on the receipt printer.
     * onPreExecute shows a non-cancelable spinner, doInBackground asks the manager for the URL,
     * and onPostExecute dismisses the spinner and either shows an error toast or prints one QR
     * code. The context must be an Activity because it hosts the progress dialog.
     */
    private class PrintQRCode extends AsyncTask<Void, Void, String> {

        Activity context;
        ProgressDialog progressDialog;
        String table;

        public PrintQRCode(Activity context, String table) {
            this.context = context;
            this.table = table;
        }

        @Override
        protected String doInBackground(Void... param) {
            String url = null;
            try {
                // Exceptions are logged as events and leave url null, which onPostExecute reports
                // with an error toast.
                url = manager.getPrintQrUrl(table);
            } catch (Exception exp) {
                DishManager.eventError(TAG, "PrintQRCode has encountered " + exp.getClass().getSimpleName() + ":" + exp.getMessage());
            }
            return url;
        }

        @Override
        protected void onPostExecute(String qrUrl) {
            // The spinner is dismissed before either outcome, so it never stays on screen after
            // the task ends.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // One QR is queued, keyed by the table name, with the configured QR and receipt
            // headers and the receipt printer setting.
            if (TextUtils.isEmpty(qrUrl)) {
                AlertUtils.showToast(context, "Error in generating the Table QR.");
            } else {
                List<String> qrKeys = new ArrayList<>();
                List<String> qrCodes = new ArrayList<>();
                qrKeys.add(table);
                qrCodes.add(qrUrl);
                String qrHeader = PrefManager.getQRCodeHeader(context);
                PrinterSetting printerSetting = PrefManager.getReceiptPrinter(context);
                AsyncTaskPrinter2 asyncPrinter2 = new AsyncTaskPrinter2(context, context,
                        new OnCompleteListener() {
                            @Override
                            public void notifySuccess() {
                            }

                            @Override
                            public void notifyFailure() {
                            }
                        },
                        qrHeader,
                        PrefManager.getReceiptHeader(context),
                        qrKeys, qrCodes, 1, printerSetting);
                // autoPrint receives the msg_printer_billing_not_setup text to use when no billing
                // printer is set up.
                asyncPrinter2.autoPrint(context.getString(R.string.msg_printer_billing_not_setup));
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner is created here on the UI thread, before doInBackground starts.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(
                    context.getResources().getString(R.string.dialog_generating_qr));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Once the options list has rows, and only during the CAFE_1 tutorial with an Activity
     * context, it measures row choose_item on screen. It then starts TutorialActivity for result
     * 111, passing the row's rectangle and the layout, text and arrow to display.
     */
    class CheckTask implements Runnable {

        @Override
        public void run() {
            // The list and child-count checks come first, so the row lookup below only runs when
            // rows exist.
            if (mDialogDishOptions.getListView() != null
                    && mDialogDishOptions.getListView().getChildCount() > 0
                    && PreferencesHelper.getReferrerTutorialId(context) == ConstantSampleMenu.TutorialId.CAFE_1.getValue()
                    && context != null
                    && context instanceof Activity) {
                int[] location = new int[2];
                mDialogDishOptions.getListView().getChildAt(choose_item).getLocationOnScreen(location);

                Rect rect = new Rect();
                mDialogDishOptions.getListView().getChildAt(choose_item).getGlobalVisibleRect(rect);
                // getGlobalVisibleRect gives the visible size, and offsetTo moves the rectangle to
                // the on-screen origin from getLocationOnScreen, so it matches the row in screen
                // coordinates.
                rect.offsetTo(location[0], location[1]);
                Bundle bundle = new Bundle();
                bundle.putParcelable("rect_object_key", rect);
                bundle.putInt("view_id_key", R.layout.tutorial_dish_options_item_0);
                bundle.putInt("text_res_id_key", R.string.tutorial_cafe_1_choose_modifier);
                bundle.putInt("arrow_res_id_key", R.drawable.arrow4);
                Intent intent = new Intent(context, TutorialActivity.class);
                intent.putExtras(bundle);
                ((Activity) context).startActivityForResult(intent, 111);
            }
        }
    }

    /**
     * Registers a local receiver on construction. When the role-chooser tutorial reports RESULT_OK
     * it selects row chooseItem, and on RESULT_CANCELED it dismisses the dialog. run() starts
     * TutorialActivity with the spinner's rectangle.
     */
    class TutorialRoleChooserTask implements Runnable {
        private Dialog mDialog;
        private Spinner mSpinner;
        private Context mContext;
        private int mChooseItem;

        public TutorialRoleChooserTask(Context context, Dialog dialog, Spinner spinner, int chooseItem) {
            mContext = context;
            mDialog = dialog;
            mSpinner = spinner;
            mChooseItem = chooseItem;
            IntentFilter intentFilter = new IntentFilter("com.peldetia.android.TUTORIAL_CAFE_ROLE_CHOOSER_ACTION");
            // Registration happens in the constructor, before run starts the tutorial, so the
            // result broadcast finds the receiver already listening.
            LocalBroadcastManager.getInstance(context).registerReceiver(mRoleChooserReceiver, intentFilter);
        }

        /**
         * Field initializers run before the constructor body, so this receiver already exists when
         * the constructor registers it.
         */
        BroadcastReceiver mRoleChooserReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast with the matching action unregisters the receiver, whatever its
                // result code, so it handles at most one result.
                if (intent != null && intent.getAction().equals("com.peldetia.android.TUTORIAL_CAFE_ROLE_CHOOSER_ACTION")) {
                    int resultCode = intent.getIntExtra("result_code_key", 0);
                    if (resultCode == Activity.RESULT_OK) {
                        mSpinner.setSelection(mChooseItem);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(mRoleChooserReceiver);
                }
            }
        };

        @Override
        public void run() {
            // The tutorial starts only when the spinner has rows and the context is an Activity
            // that can start it for a result.
            if (mSpinner.getAdapter().getCount() > 0 && mContext != null && mContext instanceof Activity) {
                int[] location = new int[2];
                TextView target = mDialog.findViewById(R.id.spinnerTarget);
                mSpinner.getLocationOnScreen(location);
                Rect rect = new Rect();
                mSpinner.getGlobalVisibleRect(rect);
                // The rectangle is shifted down by 2.2 spinner heights, so a 40-pixel spinner at y
                // 300 moves to y 388, below the spinner where the opened dropdown lists its rows.
                rect.offsetTo(location[0], location[1] + (int) (rect.height() * 2.2f));
                Bundle bundle = new Bundle();
                bundle.putParcelable("rect_object_key", rect);
                bundle.putInt("view_id_key", R.layout.tutorial_spinner_role_chooser_item_1);
                bundle.putInt("text_res_id_key", R.string.tutorial_cafe_1_choose_role);
                Intent intent = new Intent(mContext, TutorialActivity.class);
                intent.putExtras(bundle);
                ((Activity) mContext).startActivityForResult(intent, 111);
            }
        }
    }
}
