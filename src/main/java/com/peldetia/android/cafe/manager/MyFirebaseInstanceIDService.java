/*
 * Keeps the Firebase messaging token in step with this device's cloud record. Token refreshes from
 * Firebase arrive in onNewToken, and the Activity overload of getToken asks Firebase for the
 * current token asynchronously. Both paths end in sendRegistrationToServer, which compares the
 * token with the one saved through PrefManager and saves the new one. It calls
 * MyDevice.updateMyDeviceToCloud only when the token differs. That saved preference is the state
 * both paths share.
 */
package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyDevice;
import com.welnetia.sdk.setting.PrefManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        DishManager.eventInfo(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only delegates to the base class, so this service takes no action on incoming messages.
        super.onMessageReceived(message);
    }

    /**
     * Saves the FCM token and updates this device in the cloud when the token has changed.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer ( String token)
    {
        // Every exception is caught and dropped, so callers get no sign of failure. This includes
        // a NullPointerException when DishManager.getInstance() returns null on the first line.
        try
        {
            Context context = DishManager.getInstance().getContext();

            // A null token does nothing: nothing is saved or sent.
            if ( token != null )
            {
                boolean bNeedUpdate = true;
                // The saved value is read before it is overwritten below. If the two steps were
                // swapped, every token would look unchanged and no cloud update would be sent.
                String savedToken = PrefManager.getFirebaseMessageToken(context);
                if ( ! TextUtils.isEmpty(savedToken) && savedToken.compareTo(token) == 0 )
                    bNeedUpdate = false;

                // The token is stored whether or not the cloud update runs. If the cloud manager
                // is missing now, the new token is still saved, and a later call with the same
                // token will skip the update.
                PrefManager.setFirebaseMessageToken(context, token);
                if ( bNeedUpdate && DishManager.getInstance() != null && DishManager.getInstance().getCloudManager() != null )
                    MyDevice.updateMyDeviceToCloud(DishManager.getInstance().getCloudManager(), true, false);
            }
        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Synchronous variant. It returns the token the Firebase instance reports, or null if there is
     * no instance or the call throws.
     */
    public static String getToken ( )
    {
        try
        {
            if ( FirebaseInstanceId.getInstance() != null )
                return FirebaseInstanceId.getInstance().getToken();
        }
        catch ( Exception ex )
        {
        }

        return null;
    }

    /**
     * Always returns null at once. The token is handled later in the success listener, and only
     * when PrefManager reports GMS support.
     */
    public static String getToken ( Activity context )
    {
        if ( PrefManager.isSupportGMS() )
        {
            try
            {
                // Passing the activity ties the listener to that activity's lifecycle. If the
                // activity stops before the task completes, the listener is removed and never
                // runs.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(context, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String firebaseToken = instanceIdResult.getToken();
                                if ( !TextUtils.isEmpty(firebaseToken) )
                                {
                                    String savedToken = PrefManager.getFirebaseMessageToken(context);
                                    // This check repeats the one inside sendRegistrationToServer,
                                    // so the "Update new token" event is logged only when the
                                    // token differs from the saved one.
                                    if (TextUtils.isEmpty(savedToken) || savedToken.compareTo(firebaseToken) != 0) {
                                        sendRegistrationToServer(firebaseToken);
                                        DishManager.eventInfo(TAG, "Update new token:" + firebaseToken);
                                    }
                                }
                            }
                        });
            }
            catch ( Exception ex )
            {
            }
        }

        return null;
    }
}
