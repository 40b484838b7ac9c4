package com.peldetia.android.cafe.manager;

import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Data messages go to the messaging manager first; anything it does not handle is written to the
 * event log.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            // This stays false for notification-only messages, so those are always logged.
            boolean iProcessed = false;
            String message = null;
            Log.d(TAG, "From: " + remoteMessage.getFrom());
            String from = remoteMessage.getFrom();
            long sentTime = remoteMessage.getSentTime();
            String id = remoteMessage.getMessageId();
            String type = remoteMessage.getMessageType();

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0)
            {
                message = remoteMessage.getData().toString();
                Log.d(TAG, "MessageResponse data payload: " + remoteMessage.getData());

                // Only a true result from the messaging manager suppresses the log entry.
                iProcessed = process(remoteMessage);
            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null)
            {
                Log.d(TAG, "MessageResponse Notification Body: " + remoteMessage.getNotification().getBody());
            }

            // Log the message details if it was not handled.
            if ( ! iProcessed )
            {
                String text = "time:" + sentTime +
                        ", from:" + from +
                        ", id:" + id +
                        ", type:" + type +
                        ", data:" + message;

                sendNotification ( text );
            }
        }
        catch ( Exception ex )
        {
            // Exceptions are logged rather than rethrown so that one bad message cannot crash the
            // service.
            DishManager.eventError(TAG, "onMessageReceived has encountered " + ex.getClass().toString() + ":" + ex.getMessage());
        }
    }

    /**
     * Returns false when there is no messaging manager or the payload is empty.
     */
    boolean process ( RemoteMessage remoteMessage )
    {
        Messaging manager = SMSManager.getMessagingManager();
        if ( remoteMessage != null && remoteMessage.getData() != null &&
             manager != null && remoteMessage.getData().size() > 0 )
        {
            return manager.processData(remoteMessage.getData());
        }

        return false;
    }

    /**
     * Logs the received FCM message info.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        // Despite the name, nothing is posted to the tray; the text goes only to the event log.
        DishManager.eventInfo(TAG, "Received Info:" + messageBody );
    }
}
