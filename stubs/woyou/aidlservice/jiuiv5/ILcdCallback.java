// Stand-in for the Sunmi woyou service ILcdCallback (AIDL interface, not served here): told
// whether an LCD command was carried out.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

public interface ILcdCallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;
}
