package com.peldetia.android.cafe.printer.Sunmi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Looper;

import com.welnetia.sdk.DishManager;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Process-wide wrapper around the built-in Sunmi printer, reached through the bound woyou AIDL
 * service; every print method throws SunmiException while the service is not connected.
 */
public class AidlUtil {

    private final static String TAG = "SunmiPrinter";

    private final static String error_disconnected = "The Sunmi printer service has been disconnected!";

    private final static String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private final static String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    /** How long the first getInstance waits for the service to connect, off the main thread. */
    private final static long CONNECT_WAIT = 2000;

    private static AidlUtil mAidlUtil;

    private Context context;
    private volatile IWoyouService woyouService;

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the handle makes isConnect() false and makes print calls fail fast.
            woyouService = null;
            DishManager.eventInfo(TAG, "Service Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            DishManager.eventInfo(TAG, "Service Sunmi Connected");
            try {
                if (woyouService != null) {
                    woyouService.printerInit(null);
                }
                DishManager.eventInfo(TAG, "Init Sunmi Printer success");
            } catch (Exception e) {
                DishManager.eventError(TAG, "Init Sunmi Printer has failed!");
            }
        }
    };

    /**
     * The first call binds the printer service and, off the main thread, waits up to 2 seconds
     * for it to connect; later calls return at once.
     */
    public static synchronized AidlUtil getInstance() throws Exception {
        if (mAidlUtil != null) {
            return mAidlUtil;
        }
        AidlUtil util = new AidlUtil();
        util.connectPrinterService(DishManager.getInstance().getContext());
        mAidlUtil = util;

        // On the main thread the connection callback cannot run while waiting, so no wait there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            long end = System.currentTimeMillis() + CONNECT_WAIT;
            while (util.woyouService == null && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
        return mAidlUtil;
    }

    /**
     * Unbinds the printer service and drops the shared instance, so the next getInstance binds
     * again.
     */
    public static synchronized void destory() {
        if (mAidlUtil != null) {
            mAidlUtil.disconnectPrinterService();
            mAidlUtil = null;
        }
    }

    private void connectPrinterService(Context context) {
        this.context = context.getApplicationContext();
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_ACTION);
        if (!this.context.bindService(intent, connService, Context.BIND_AUTO_CREATE)) {
            DishManager.eventError(TAG, "Sunmi printer service not found");
        }
    }

    private void disconnectPrinterService() {
        if (context != null) {
            try {
                context.unbindService(connService);
            } catch (Exception e) {
                // never bound
            }
        }
        woyouService = null;
    }

    /**
     * Only reports that the service is bound, not that the printer answers.
     */
    public boolean isConnect() {
        return woyouService != null;
    }

    private IWoyouService service(String method) throws SunmiException {
        IWoyouService service = woyouService;
        if (service == null)
            throw new SunmiException(method + ": " + error_disconnected);
        return service;
    }

    public void printText(String text) throws Exception {
        IWoyouService service = service("printText");
        service.printText(text, null);
        service.lineWrap(1, null);
    }

    public void printBitmap(Bitmap bitmap) throws Exception {
        IWoyouService service = service("printBitmap");
        service.printBitmap(bitmap, null);
        service.lineWrap(1, null);
    }

    public void sendRawData(byte[] data) throws Exception {
        service("sendRawData").sendRAWData(data, null);
    }

    public void openCashDrawer() throws Exception {
        service("openCashDrawer").openDrawer(null);
    }

    public void cutPaper() throws Exception {
        IWoyouService service = service("cutPaper");
        // Three line feeds move the last printed lines past the cutter before the cut.
        service.lineWrap(3, null);
        service.cutPaper(null);
    }

    /**
     * The Sunmi printer state: 1 ready, 2 preparing, 3 communication error, 4 out of paper,
     * 5 overheated, 6 cover open, 7 cutter error, 8 cutter recovered, 9 no black mark.
     */
    public int getstatus() throws Exception {
        return service("getstatus").updatePrinterState();
    }
}
