/*
 * Declares the UI services the SDK calls into: rendering dish and price rows into views, building
 * password, comment, quantity, option, seat and table dialogs, supplying print formatters and
 * receipt jobs, and handling backup, app update, permission and NFC requests. The int constants
 * form three groups: name keys 1000 to 1003, network and controller status codes 10 to 20, 30 and
 * 40 to 43, and backup result codes 1 to 8, so no two groups share a value. Some methods return a
 * boolean, and others report through OnCompleteListener callbacks.
 */
package com.welnetia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.OnCompleteListenerWithValue;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.PriceViewHolder;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.printer.Formatter;
import com.welnetia.sdk.printer.PrintJob;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public interface AbstractUIManager {
    Class getStartupClass();

    /**
     * Shaped like Adapter.getView: it takes a View that may be reused and the parent ViewGroup,
     * and returns the View to show.
     */
    View showPriceList(final PriceDish dish, Dish price, View convertView, final ViewGroup parent);

    /**
     * Follows the same view-building shape, adding a line_no string, the list position and a flag
     * to suppress periodic updates.
     */
    View displayDish(final PriceDish dish, String line_no, View view, final ViewGroup parent, boolean suppressPeriodicUpdate, int position);

    /**
     * The add handler takes a set_complete flag that the minus handler does not.
     */
    void onClickAddDish(PriceViewHolder holder, boolean set_complete);
    void onClickMinusDish(PriceViewHolder holder);

    int getColor(int colorId);

    String getString(int id);
    String[] getStringArr(int id);
    /**
     * Takes one Object argument alongside the id, unlike the one-argument getString above.
     */
    String getString(int id, Object o);
    /**
     * Keys 1000 to 1003, one for each name kind: category, department, prices and rating.
     */
    static final int category_name = 1000;
    static final int department_name = 1001;
    static final int prices_name = 1002;
    static final int rating_name = 1003;

    /**
     * Returns boxed Boolean values, so each element may be true, false or null.
     */
    public Boolean[] getSetEnableStatus();

    /**
     * Codes 10 to 20 form one unbroken run, even though 17 to 19 are declared after 20.
     */
    public static final int wifi_error_no = 10;
    public static final int wifi_error_not_connected = 11;
    public static final int wifi_error_not_available = 12;
    static final int network_error_is_busy = 13;
    static final int network_error_not_stop = 14;
    static final int network_error_controller_no_ip = 15;
    static final int ip_error_not_available = 16;

    static final int wifi_error_disable = 20;
    public static final int network_msg_temp_not_available = 17;
    static final int network_error_communicate_controller_fail = 18;
    static final int network_msg_client_connect_controller = 19;
    static final int msg_plan_disable = 30;
    static final int error_controller_not_active = 40;
    static final int error_exceed_no_of_devices = 41;
    static final int error_controller_not_allow = 42;
    static final int invalid_server_endpoint = 43;

    void sendEmailClock(User user, Employee.Info info);

    /**
     * Three password dialogs: this one reports through a listener, while the two below take an
     * Intent and a finish flag instead.
     */
    public boolean createPasswordDialog(Activity ctx, boolean save_status, UserLogin.Level mode, OnCompleteListener listener);

    public boolean createPasswordDialog(Activity ctx, Intent data, boolean finish, UserLogin.Level mode);
    public boolean createPasswordDialogWithFinish(Activity ctx, Intent data, boolean finish, UserLogin.Level mode);


    /**
     * Three Formatter kinds, text, graphics and HTML, sit beside a receipt job built from a
     * DishManager and an Order.
     */
    Formatter getPrinterText();
    Formatter getPrinterGraphics();
    Formatter getPrinterHTML();
    PrintJob getReceiptPrinter(final DishManager dish, final Order o);

    public void setSeat(ImageView seat, String seatNo);
    public void selectSeat(Context ctx, String tableNo, int no_seat, EditText view, ImageView display);


    public void selectDishOptions(Context ctx, String title, String[] title2, EditText et, OnCompleteListener listener);

    public void selectDishMultipleOptions(Context ctx, String title, String[] title2, EditText et, OnCompleteListener listener);

    Bitmap getDefaultIcon(Context ctx);


    String getFirebaseMessagingToken(Activity act);

    public void autoBackupGoogle(Context ctx, String accountName);

    static final int backup_msg_busy = 1;
    static final int backup_error_not_login = 2;
    static final int backup_error_not_available = 3;
    static final int backup_msg_nothing = 4;
    static final int backup_msg_cancel = 5;
    static final int backup_error_failed = 6;
    static final int backup_msg_successful = 7;
    static final int backup_msg_demo = 8;

    public Dialog createCommentDialog(PriceViewHolder priceViewHolder);

    public void onClickRenew(Activity act);
    public boolean saveToLocal(Context context, int nameId, String filename, Object data);

    public boolean sendOneMallReport(long timemillisValue, List<Order> timedOrder, String vendor);

    public void inputQtyDialog(int qtyValue, String title, Activity act, OnCompleteListenerWithValue listener);

    public boolean isUserCloudLogin(Activity act, boolean upload, boolean needpassword, String bucketName, boolean force);

    public boolean destroy();

    public void inputOptionDialog(Context ctx, String title, EditText e, OnCompleteListener listener);

    public void PrintQR(Activity act, String text);

    public Dialog createTableStatusDialog(Order order);

    /**
     * Two pax-dialog variants with identical parameter lists; only the name separates them.
     */
    public Dialog createTablePaxDialog(Order order, Button moveTable, TextView navTitle, BaseAdapter navAdaptor, Intent qrUrl, boolean showOrder);

    public Dialog createTablePaxDialog2(Order order, Button moveTable, TextView navTitle, BaseAdapter navAdaptor, Intent qrUrl, boolean showOrder);

    /**
     * The AtomicBoolean is passed by reference, so a value the implementation sets is visible to
     * the caller that holds it.
     */
    void askPermission(Context ctx, ClientInfo easyposInfo, AtomicBoolean isAskPermission);

    public boolean updateApk(boolean force, Context ctx, String force_version);

    public void setOrderStatus(OrderDetail order, int complete);

    public View displayDishBasic(Dish dish, View convertView, boolean suppressPeriodicUpdate, int position, boolean enable);

    public void setOrderStatusProgress(OrderDetail order, int value);

    public boolean processNfc(Context ctx, Intent intent);

    /**
     * showDish comes in two overloads: by id, primary category and name, or by a Dish object.
     */
    void showDish(long dishID, int primaryCategory, String name);
    void setCategoryMaster(OrderDetail order, CategoryMaster category);
    void showDish(Dish dish);


    boolean reset();
}
