// Stand-in for the Sunmi woyou printer/LCD service interface IWoyouService (AIDL, not served
// here): only the LCD and printer members this app calls. The Sunmi service itself is not
// rebuilt: for a binder that is not a local Stub, asInterface returns a stand-in that keeps the
// commands, text and bitmaps it is given in memory (no display or printer is driven), reports
// each as accepted and the printer as ready.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IWoyouService extends IInterface {

    void sendLCDCommand(int flag) throws RemoteException;

    void sendLCDString(String string, ILcdCallback callback) throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, ILcdCallback callback) throws RemoteException;

    void printerInit(ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void printText(String text, ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void lineWrap(int n, ICallback callback) throws RemoteException;

    void cutPaper(ICallback callback) throws RemoteException;

    void openDrawer(ICallback callback) throws RemoteException;

    /** 1 = printer ready. */
    int updatePrinterState() throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {

        static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
            return new Recorder(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Keeps what it is sent; the remote service protocol is not spoken. What the printer is asked
     * to print (raw bytes, text, bitmaps, and "init", "lineWrap:n", "cut", "drawer" for the
     * commands) is kept device-wide in order, the last MAX_PRINTED items, readable through
     * printed().
     */
    final class Recorder implements IWoyouService {
        private static final int MAX_KEPT = 100;
        private static final int MAX_PRINTED = 5000;
        private static final List<Object> PRINTED = new ArrayList<>();

        private final IBinder binder;
        private final List<Object> received = new ArrayList<>();

        Recorder(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public synchronized void sendLCDCommand(int flag) {
            keep(flag);
        }

        @Override
        public void sendLCDString(String string, ILcdCallback callback) throws RemoteException {
            keep(string);
            if (callback != null) {
                callback.onRunResult(true);
            }
        }

        @Override
        public void sendLCDBitmap(Bitmap bitmap, ILcdCallback callback) throws RemoteException {
            keep(bitmap);
            if (callback != null) {
                callback.onRunResult(true);
            }
        }

        @Override
        public void printerInit(ICallback callback) throws RemoteException {
            print("init", callback);
        }

        @Override
        public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
            print(data == null ? new byte[0] : data.clone(), callback);
        }

        @Override
        public void printText(String text, ICallback callback) throws RemoteException {
            print(text, callback);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
            print(bitmap, callback);
        }

        @Override
        public void lineWrap(int n, ICallback callback) throws RemoteException {
            print("lineWrap:" + n, callback);
        }

        @Override
        public void cutPaper(ICallback callback) throws RemoteException {
            print("cut", callback);
        }

        @Override
        public void openDrawer(ICallback callback) throws RemoteException {
            print("drawer", callback);
        }

        @Override
        public int updatePrinterState() {
            return 1;
        }

        /** Everything printed so far, oldest first. */
        public static List<Object> printed() {
            synchronized (PRINTED) {
                return new ArrayList<>(PRINTED);
            }
        }

        private static void print(Object item, ICallback callback) throws RemoteException {
            synchronized (PRINTED) {
                if (PRINTED.size() >= MAX_PRINTED) {
                    PRINTED.remove(0);
                }
                PRINTED.add(item);
            }
            if (callback != null) {
                callback.onRunResult(true);
            }
        }

        private synchronized void keep(Object item) {
            if (received.size() >= MAX_KEPT) {
                received.remove(0);
            }
            received.add(item);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }
    }
}
