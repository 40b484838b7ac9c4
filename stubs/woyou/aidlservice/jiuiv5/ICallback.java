// Stand-in for the Sunmi woyou service ICallback (AIDL interface, not served here): told whether
// a printer command was carried out.
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void onRunResult(boolean isSuccess) throws RemoteException;
}
