// Stand-in for the Sunmi woyou printer/LCD service interface IWoyouService (AIDL, not served
// here): only the LCD members this app calls. The Sunmi service itself is not rebuilt: for a
// binder that is not a local Stub, asInterface returns a stand-in that keeps the commands, text
// and bitmaps it is given in memory (no display is driven) and reports each as accepted.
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

    /** Keeps what it is sent; the remote service protocol is not spoken. */
    final class Recorder implements IWoyouService {
        private static final int MAX_KEPT = 100;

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
