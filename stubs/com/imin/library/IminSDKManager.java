// Stand-in for the iMin device SDK IminSDKManager (com.imin.library, not served here): only the
// member this app calls. There is no iMin cash drawer here; each open request is counted.
package com.imin.library;

import android.util.Log;

public class IminSDKManager {

    private static int cashBoxOpenRequests;

    private IminSDKManager() {
    }

    public static synchronized void opencashBox() {
        cashBoxOpenRequests++;
        Log.d("IminSDKManager", "cash box open requested (" + cashBoxOpenRequests + "), no iMin device here");
    }
}
