/*
 * Relays seven membership-related change events between app components through Android broadcasts.
 * send maps an integer code to a fixed action string and broadcasts an Intent that carries no
 * extras. register installs one receiver filtered on those same seven actions, and that receiver
 * maps each incoming action back to its code and passes it to the stored callback. Callbacks
 * arrive only between register and unregister, and unregister removes the receiver and clears the
 * callback.
 */
package com.welnetia.member.app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Manager Broadcast receiver
 *
 */

public class NotifiyManager {
    /**
     * Event codes given to send and reported through NotifyCallback.onReceive; each code pairs
     * one-to-one with an action string below.
     */
    public static final int MEMBERSHIP_ADDED = 1;
    public static final int MEMBERSHIP_UPDATED = 2;
    public static final int MEMBERSHIP_DELETED = 3;
    public static final int MEMBERSHIP_MANAGEMENT_ADDED = 4;
    public static final int MEMBERSHIP_MANAGEMENT_UPDATED = 5;
    public static final int MEMBERSHIP_MANAGEMENT_DELETED = 6;
    public static final int MEMBERSHIP_CREDIT_DELETED = 7;

    /**
     * Action strings used in the IntentFilter, in the receiver and in outgoing Intents; a code and
     * its action must stay paired in all three places or events arrive under the wrong code.
     */
    private static final String ACTION_MEMBERSHIP_ADDED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_ADDED";
    private static final String ACTION_MEMBERSHIP_UPDATED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_UPDATED";
    private static final String ACTION_MEMBERSHIP_DELETED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_DELETED";
    private static final String ACTION_MEMBERSHIP_MANAGEMENT_ADDED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_MANAGEMENT_ADDED";
    private static final String ACTION_MEMBERSHIP_MANAGEMENT_UPDATED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_MANAGEMENT_UPDATED";
    private static final String ACTION_MEMBERSHIP_MANAGEMENT_DELETED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_MANAGEMENT_DELETED";
    private static final String ACTION_MEMBERSHIP_CREDIT_DELETED = "com.welnetia.member.app.notify.ACTION_MEMBERSHIP_CREDIT_DELETED";

    /**
     * Context used to register, unregister and send broadcasts; it is held for the manager's whole
     * lifetime.
     */
    private Context context;
    /**
     * Set by register and cleared by unregister; the receiver reads it before dispatching.
     */
    private NotifyCallback notifyCallback;

    public NotifiyManager(Context context) {
        this.context = context;
    }

    /**
     * Register notification
     *
     * @param callback
     */

    public void register(NotifyCallback callback) {
        // Any exception from building the filter or from registerReceiver is swallowed, so the
        // caller's only sign of a failed registration is that no callbacks arrive.
        try {
            notifyCallback = callback;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_MEMBERSHIP_ADDED);
            intentFilter.addAction(ACTION_MEMBERSHIP_UPDATED);
            intentFilter.addAction(ACTION_MEMBERSHIP_DELETED);
            intentFilter.addAction(ACTION_MEMBERSHIP_MANAGEMENT_ADDED);
            intentFilter.addAction(ACTION_MEMBERSHIP_MANAGEMENT_UPDATED);
            intentFilter.addAction(ACTION_MEMBERSHIP_MANAGEMENT_DELETED);
            intentFilter.addAction(ACTION_MEMBERSHIP_CREDIT_DELETED);
            // The same receiver instance is registered here and removed in unregister, so both
            // calls must go through this manager.
            context.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {

        }
    }

    /**
     * Unregister notification
     */

    public void unregister() {
        // If unregisterReceiver throws, for example when no registration was made, the exception
        // is swallowed and the assignment below is skipped.
        try {
            context.unregisterReceiver(receiver);
            notifyCallback = null;
        } catch (Exception e) {
        }
    }

    /**
     * Receiver
     */

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the callback is cleared are dropped without any
            // dispatch.
            if (notifyCallback != null) {
                String action = intent.getAction();
                // Reverse of send: an Intent with ACTION_MEMBERSHIP_UPDATED reaches the callback
                // as code 2, and an action not in the list is ignored.
                if (ACTION_MEMBERSHIP_ADDED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_ADDED);
                } else if (ACTION_MEMBERSHIP_UPDATED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_UPDATED);
                } else if (ACTION_MEMBERSHIP_DELETED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_DELETED);
                } else if (ACTION_MEMBERSHIP_MANAGEMENT_ADDED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_MANAGEMENT_ADDED);
                } else if (ACTION_MEMBERSHIP_MANAGEMENT_UPDATED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_MANAGEMENT_UPDATED);
                } else if (ACTION_MEMBERSHIP_MANAGEMENT_DELETED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_MANAGEMENT_DELETED);
                } else if (ACTION_MEMBERSHIP_CREDIT_DELETED.equals(action)) {
                    notifyCallback.onReceive(context, MEMBERSHIP_CREDIT_DELETED);
                }
            }
        }
    };

    /**
     * Send notification
     *
     * @param notificationType
     */

    public void send(int notificationType) {
        // For example, send(5) broadcasts ACTION_MEMBERSHIP_MANAGEMENT_UPDATED, while a value
        // outside 1 to 7 sends nothing; receivers learn only the event type, never which
        // membership changed.
        if (notificationType == MEMBERSHIP_ADDED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_ADDED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_UPDATED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_UPDATED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_DELETED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_DELETED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_MANAGEMENT_ADDED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_MANAGEMENT_ADDED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_MANAGEMENT_UPDATED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_MANAGEMENT_UPDATED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_MANAGEMENT_DELETED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_MANAGEMENT_DELETED);
            context.sendBroadcast(intent);
        } else if (notificationType == MEMBERSHIP_CREDIT_DELETED) {
            Intent intent = new Intent(ACTION_MEMBERSHIP_CREDIT_DELETED);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Notifyfication callback
     *
     *
     */

    public interface NotifyCallback {
        /**
         * Gets the Context passed to the receiver and one of the seven MEMBERSHIP_ codes.
         */
        void onReceive(Context context, int notificationType);
    }
}
