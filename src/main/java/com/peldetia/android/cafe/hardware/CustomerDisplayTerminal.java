/*
 * Drives a customer-facing display chosen by the customer display terminal preference: a value
 * starting with "second" (any case) goes to a CustomerDisplaySunmiT2, one starting with "sunmi"
 * goes to the inner SunmiLCD bound to an on-device service, and any other value is read as host or
 * host:port for a network client fed by a background Task thread. On that last path the receipt
 * printer's line display is also used when the printer supports one. send(Order) is the main
 * entry: it pushes receipt HTML to the second display or the network queue, then builds a two-line
 * welcome, total or change text for the Sunmi LCD or the printer line display. The network path
 * shares the queue list and the mMessageClientExit flag between callers and the Task thread,
 * synchronized on queue; stop() sets the flag and notifies so the thread can leave its loop.
 */
package com.peldetia.android.cafe.hardware;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.printer.NetworkPrinter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.network.CustomerDisplay.IntefaceDisplayTerminal;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ILcdCallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class CustomerDisplayTerminal implements IntefaceDisplayTerminal {

    /**
     * Created by Task on its own thread, so it stays null until that thread gets that far; start()
     * only launches a backend while it is null.
     */
    com.welnetia.sdk.network.CustomerDisplay.MessageClient mMessageClient = null;
    Thread thread = null;
    /**
     * Pending HTML for the Task thread, newest at index 0, and also the lock and wait/notify
     * monitor shared by send, stop and Task. It is created only by reset(), which the constructor
     * skips for a "second" terminal.
     */
    List<String> queue;
    /**
     * Receipt printer setting, set by reset() only when no Sunmi display is in use and that
     * printer reports line-display support; while non-null, send also pushes text to the printer.
     */
    PrinterSetting displayLine = null;
    /**
     * When true, the Task loop stops waiting and breaks after its current pass; start and reset
     * set it false, stop sets it true.
     */
    boolean mMessageClientExit = true;
    Context context;
    DishManager manager;
    SunmiLCD sunmi = null;
    CustomerDisplaySunmiT2 secondDisplay = null;

    /**
     * Picks the backend from the preference; the second-display branch skips reset(), while the
     * other two call it to create the queue and, for Sunmi, attempt a wakeup.
     */
    public CustomerDisplayTerminal(Context context, DishManager manager) {
        this.context = context;
        this.manager = manager;
        String terminal = PrefManager.getCustomerDisplayTerminal(context);
        if( terminal.toLowerCase().startsWith("second")) {
            secondDisplay = new CustomerDisplaySunmiT2(context, terminal);
        } else if( terminal.toLowerCase().startsWith("sunmi")){
            sunmi = new SunmiLCD(context);
            // woyouService is assigned only once onServiceConnected runs, so until the service has
            // connected the wakeup from reset() only logs an error.
            reset();
        } else {
            reset();
        }
    }

    /**
     * Returns false only when the terminal preference is empty, and true both after launching a
     * backend and when a client already exists. Unlike the constructor, the second-display branch
     * here always builds a fresh CustomerDisplaySunmiT2, while the Sunmi branch keeps an existing
     * SunmiLCD.
     */
    @Override
    public boolean start() {
        if (mMessageClient == null) {
            String terminal = PrefManager.getCustomerDisplayTerminal(context);
            if ( !TextUtils.isEmpty(terminal)) {
                mMessageClientExit = false;
                if( terminal.toLowerCase().startsWith("second")) {
                    secondDisplay = new CustomerDisplaySunmiT2(context, terminal);
                } else if( terminal.toLowerCase().startsWith("sunmi")){
                    if (sunmi == null) {
                        sunmi = new SunmiLCD(context);
                    }
                } else {
                    // Task parses the value as host[:port], creates the client, and then drains
                    // the queue.
                    thread = new Thread(new Task( PrefManager.getCustomerDisplayTerminal(context)));
                    thread.start();
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the second display handles resume; every other backend reports false.
     */
    @Override
    public boolean resume(Activity activeActivity) {
        if( secondDisplay != null){
            return secondDisplay.resume(activeActivity);
        }
        return false;
    }

    @Override
    public void pause() {

    }

    /**
     * Forgets the network client, thread and queued messages, then prepares the active backend: it
     * blanks the second display, wakes the Sunmi LCD, or picks up the receipt printer as a line
     * display.
     */
    @Override
    public void reset(){
        queue = new ArrayList<>();
        mMessageClient = null;
        thread = null;
        displayLine = null;
        mMessageClientExit = false;
        if( secondDisplay != null){
            secondDisplay.updateSecondDisplay("", 0);
        } else if( sunmi != null){
            sunmi.wakeup();
        } else {
            if (PrefManager.getReceiptPrinter(context) != null && PrefManager.getReceiptPrinter(context).checkSupportLineDisplay()) {
                displayLine = PrefManager.getReceiptPrinter(context);
            }
        }

    }

    /**
     * Releases only the active backend, checked in the same order as elsewhere: second display,
     * then Sunmi, then the network client and thread.
     */
    @Override
    public void stop() {
        if( secondDisplay != null){
            secondDisplay.destroy();
            secondDisplay = null;
        } else if( sunmi != null ){
            sunmi.stop();
            sunmi = null;
        } else if (mMessageClient != null || thread != null) {
            if (mMessageClient != null) {
                mMessageClient.stop();
            }
            mMessageClient = null;
            mMessageClientExit = true;

            thread = null;
            // Clearing and notifying under the lock wakes a Task blocked in queue.wait(); with
            // mMessageClientExit already true it finds nothing to send and breaks out.
            synchronized (queue){
                queue.clear();
                queue.notify();
            }
        }
    }

    /**
     * Only the second display consumes these URL messages, passed with mode 1, while send uses
     * mode 0 for receipt HTML.
     */
    @Override
    public void queue(String urlMessage){
        if( secondDisplay != null){
            secondDisplay.updateSecondDisplay(urlMessage, 1);
        }
    }

    /**
     * Works in two stages: first the receipt HTML goes to the second display (which returns early)
     * or to the network queue; then, for a Sunmi LCD or a printer line display, a short text is
     * shown. A null order means idle: null HTML for the second display, ".end" for the network
     * client, and a welcome text for the small displays.
     */
    @Override
    public void send(Order order) {
        if( secondDisplay != null){
            String html = null;
            if (order != null) {
                html = PrintJob.getReceiptHTML(manager, order, true, true);
            }
            secondDisplay.updateSecondDisplay(html,0);
            return;
        } else if( sunmi != null){
        } else {

            // Lazily starts the network thread on a send when none exists and a terminal is
            // configured.
            if (thread == null && !TextUtils.isEmpty(PrefManager.getCustomerDisplayTerminal(context))) {
                start();
            }

            // The thread is checked rather than the client because Task creates mMessageClient
            // asynchronously; messages queued before the client exists stay in the list until the
            // loop reads them.
            if (!mMessageClientExit && thread != null) {
                String html = ".end";
                if (order != null) {
                    html = PrintJob.getReceiptHTML(manager, order, true, false);
                }

                synchronized (queue){
                    // Inserting at index 0 makes the newest message the one Task reads, and Task
                    // clears the rest, so only the latest pending receipt is sent; newlines become
                    // <br/> for HTML.
                    queue.add(0, html.replace("\n", "<br/>"));
                    queue.notify();
                }
            } else {
                Log.d("CustomerDisplay", "Not Ready");
            }
        }

        // Also runs after the network path, so a printer line display can show text alongside a
        // network display.
        if ((sunmi != null ) || (displayLine != null)) {
            double change = 0;
            try {
                if( order == null ){
                    String header = PrefManager.getReceiptHeader(context);
                    if (TextUtils.isEmpty(header)){
                        displayText = "MyCafe" + "\n" + "Welcome";
                    } else {
                        displayText = header.split("\n")[0] + "\n" + "Welcome";
                    }
                } else {
                    // Change is computed only when a tender amount is recorded. The total is the
                    // first non-zero of the rounded paid amount, the printed actual total and the
                    // order total. For example, tender 20.00 with rounding 0 and a printed total
                    // of 17.50 gives change 2.50.
                    if (order.getPaidMode() != null && order.getPaidMode().getTenderAmount() > 0) {
                        double totalAmount = order.getPaidRounding();
                        if (totalAmount == 0) {
                            totalAmount = order.getPrintedActualTotal();
                            if (totalAmount == 0) {
                                totalAmount = order.getTotalAmount();
                            }
                        }
                        change = order.getPaidMode().getTenderAmount() - totalAmount;
                    }

                    // Change of zero or less shows TOTAL instead; %20s right-aligns the formatted
                    // price in a 20-character second line.
                    if (change > 0) {
                        displayText = String.format("CHANGE\n%20s", manager.formatPrice(change, true));
                    } else {
                        displayText = String.format("TOTAL\n%20s", manager.formatPrice(order.getTotalAmount(), true));
                    }
                }

                if (!TextUtils.isEmpty(displayText)) {
                    // Text is sent only when it differs from displayTextCur, so repeated sends of
                    // the same state do not redraw the display.
                    if (displayTextCur == null || displayText.compareTo(displayTextCur) != 0) {// Keep and Compare cur text
                        displayTextCur = displayText;
                        if( sunmi != null ){
                            sunmi.sendString(displayTextCur);
                            // If the Sunmi service is not bound yet, sendString only logged, so
                            // the cache is cleared and the same text is retried on the next send.
                            if (sunmi.woyouService == null) {
                                displayTextCur = null;
                            }
                        } else {
                            // Each printer line-display update opens its own NetworkPrinter on a
                            // new thread and destroys it afterwards; any exception is discarded.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        NetworkPrinter printerUSB = new NetworkPrinter(displayLine);
                                        printerUSB.displayText(displayTextCur);
                                        printerUSB.destroy();
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the last text built by send and the last text pushed to a small display.
     */
    String displayText = null;
    String displayTextCur = null;

    /**
     * Background sender for the network display: it parses host[:port], creates the client, then
     * loops waiting for queued HTML and sending it until mMessageClientExit is set or an exception
     * ends it.
     */
    class Task implements Runnable {
        String terminal;
        Task( String terminal ){
            this.terminal = terminal;
        }
        @Override
        public void run() {

            try {
                String[] toks = terminal.split(":");
                // The port defaults to 2054 and keeps that value when the part after ':' is
                // missing or not a number; for example, "host:9000" uses 9000 and "host:x" uses
                // 2054.
                int port = 2054;
                if (toks.length > 1) {
                    try {
                        port = Integer.parseInt(toks[1]);
                    } catch (Exception e) {
                    }
                }
                mMessageClient = new com.welnetia.sdk.network.CustomerDisplay.MessageClient(toks[0], port, null);
                mMessageClient.setListener(new com.welnetia.sdk.network.CustomerDisplay.MessageClient.MessageListener() {
                    @Override
                    public void onError(int errorCode, String errorInfo) {
                        // Error code 2 triggers a reconnect by stopping and connecting the same
                        // client; other codes are ignored.
                        switch (errorCode) {
                            case 2:
                                mMessageClient.stop();
                                mMessageClient.connect();
                                break;
                        }
                    }

                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onReviceMessage(String msg) {

                    }
                });

                while (true) {
                    synchronized (queue){
                        // Waits only when there is nothing to send and no exit is pending; send
                        // and stop notify under the same lock.
                        if( queue.isEmpty() && !mMessageClientExit){
                            queue.wait();
                        }
                    }

                    // Because of this pause, sends that arrive within 400 ms collapse into one:
                    // the newest, at index 0, is taken and the rest are cleared.
                    Thread.sleep(400);
                    StringBuffer html = null;
                    synchronized (queue){
                        if( queue != null && queue.size() > 0) {
                            html = new StringBuffer(queue.get(0));
                            queue.clear();
                            Log.d("CUSTOMER DISPLAY GET", "Read message:" + html);
                        }
                    }

                    // A null client, as after stop(), skips sending but still reaches the exit
                    // check.
                    if( html != null && mMessageClient != null ) {
                        mMessageClient.send(html.toString());
                    }

                    if( mMessageClientExit ){
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.d("CUSTOMER DISPLAY", ex.toString());
                DishManager.eventInfo("CUSTOMER DISPLAY", "Encountered " + ex.getClass().toString() + " msg:" + ex.getMessage());
            } finally {
                // Any exit, whether normal or by exception, runs stop(), which sets the exit flag
                // and releases the client; if stop() already ran, the thread and client are null
                // and the network branch does nothing more.
                stop();
            }
        }
    }

    @Override
    public void queue(List<GroupOrderDetail> orderDetailList, int millSecond) {

    }

    /**
     * Wraps the on-device LCD service reached by AIDL binding: the connection callback sets
     * woyouService, and each command checks it first, logging and returning when it is unbound.
     * Two-line text is drawn into an inflated 128x40 layout and sent as a bitmap.
     */
    class SunmiLCD {
        static final String TAG = "SunmiLCD";

        private IWoyouService woyouService;
        private Context context;

        View mView;
        TextView line1, line2;
        ImageView icon;

        SunmiLCD(Context context){
            this.context = context;
            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            context.bindService(intent, connService, Context.BIND_AUTO_CREATE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = (LinearLayout) inflater.inflate(R.layout.customer_display_128_40, null);
            line1 = mView.findViewById(R.id.textLine1);
            line2 = mView.findViewById(R.id.textLine2);
            icon = mView.findViewById(R.id.icon);
        }

        void turnOff(){
            sleep();
        }

        /**
         * Shows the bundled drawable as the idle image; wakeup calls it every time.
         */
        void setupFoodZapslogo(){
            sendBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.welnetia_sunmi));
        }

        void stop() {
            context.unbindService(connService);
        }

        /**
         * Sends command 1 and then runs a full wakeup, so the logo is drawn as well.
         */
        public void init() {
            if (woyouService == null) {
                DishManager.eventError(TAG, "init function Service not ready");
                return;
            }
            try {
                woyouService.sendLCDCommand(1);
                wakeup();
            } catch (RemoteException e) {
            }
        }

        /**
         * A failed command is ignored, and the logo is still sent.
         */
        public void wakeup() {
            if (woyouService == null) {
                DishManager.eventError(TAG, "wakeup function Service not ready");
                return;
            }
            try {
                woyouService.sendLCDCommand(2);
            } catch (RemoteException e) {
            }
            setupFoodZapslogo();
        }

        public void sleep() {
            if (woyouService == null) {
                DishManager.eventError(TAG, "sleep function Service not ready");
                return;
            }
            try {
                woyouService.sendLCDCommand(3);
            } catch (RemoteException e) {
            }
        }

        public void clear() {
            if (woyouService == null) {
                DishManager.eventError(TAG, "clear function Service not ready");
                return;
            }
            try {
                woyouService.sendLCDCommand(4);
            } catch (RemoteException e) {

            }
        }

        Bitmap viewBitmap = null;
        /**
         * Reuses one 128x40 ARGB bitmap across calls, so every returned bitmap is the same object,
         * overwritten by the next render; the view is forced to exactly that size before drawing.
         */
        public Bitmap getBitmapFromView(Context context, View view) {
            if( viewBitmap == null ){
                viewBitmap = Bitmap.createBitmap(128, 40, Bitmap.Config.ARGB_8888);
            }
            android.graphics.Canvas canvas = new android.graphics.Canvas(viewBitmap);
            view.measure(View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            return viewBitmap;
        }

        /**
         * Two or more lines are rendered as a bitmap using only the first two, trimmed; a single
         * line goes to the service as plain text. For example, "TOTAL\n" followed by a padded
         * price sets line1 to TOTAL and line2 to the unpadded price.
         */
        public void sendString(String string){
            if (woyouService == null) {
                DishManager.eventError(TAG, "sendString function Service not ready");
                return;
            }
            try{
                String[] lines = string.split("\\n");
                if( lines.length > 1) {
                    line1.setText(lines[0].trim());
                    line2.setText(lines[1].trim());
                    sendBitmap(getBitmapFromView(context, mView));
                } else {
                    woyouService.sendLCDString(lines[0], lcdCallback);
                }
            } catch (RemoteException e){
                DishManager.eventError(TAG, "sendString RemoteException: " + e.getMessage());
            }
        }

        public void sendBitmap(Bitmap bitmap) {
            if (woyouService == null) {
                DishManager.eventError(TAG, "sendBitmap function Service not ready");
                return;
            }
            try {
                woyouService.sendLCDBitmap(bitmap, lcdCallback);
            } catch (RemoteException e){
                DishManager.eventError(TAG, "sendBitmap RemoteException: " + e.getMessage());
            }
        }

        /**
         * Logs every LCD result through eventError, success included; asBinder returns null.
         */
        private ILcdCallback lcdCallback = new ILcdCallback(){
            @Override
            public void onRunResult(boolean isSuccess) throws RemoteException {
                DishManager.eventError(TAG, "LCD :" + isSuccess);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };

        /**
         * Binding callbacks set and clear woyouService; until onServiceConnected runs, every
         * command only logs an error.
         */
        private ServiceConnection connService = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                woyouService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                woyouService = IWoyouService.Stub.asInterface(service);
            }
        };
    }
}
