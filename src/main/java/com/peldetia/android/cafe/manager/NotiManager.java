/*
 * Implements the SDK's AbstractNotiManager for the app. It registers five notification channels
 * when a DishManager is supplied, posts and cancels system notifications for tables, orders,
 * customer requests, errors, events and backup uploads, and relays table status changes to
 * connected clients through the connection manager's worker. Table tracking remembers the last
 * occupied TableStatus, so when activity moves to another table or a reset arrives, the old table
 * is first marked empty. setDishManager must be called before any method that posts, cancels or
 * broadcasts, since those read the manager field. Fixed ids make each kind of notification replace
 * its previous one.
 */
package com.peldetia.android.cafe.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseTable;
import com.peldetia.android.cafe.BrowseTableAdvance;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.v1.setup.MyDevice;
import com.welnetia.sdk.AbstractNotiManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.TableStatus;
import com.welnetia.sdk.network.AbstractWorker;
import com.welnetia.sdk.setting.PrefManager;

public class NotiManager implements AbstractNotiManager {

    static final String TAG = "NotiManager";
    /**
     * Posting again under one of these ids replaces the notification already shown, and the clear
     * methods cancel by these same ids.
     */
    public static final int eventNotiId = 123456;
    public static final int eventErrorNotiId = 11223344;
    public static final int uploadingNotiId = 22334455;
    public static final int TableNotiId = 234567;
    public static final int OrderNotiId = 345678;
    /**
     * Consulted by the table, order, remote-request and error notifications only. Upload progress
     * and the attention notification are posted whatever its value.
     */
    boolean enableNoti = true;
    private DishManager manager;
    /**
     * Used as the sound of remote-request notifications. This class never assigns it, so it holds
     * whatever the rest of the package sets, or null.
     */
    Uri soundUri;
    int customerId = 0;
    /**
     * The last table put into OCCUPIED state by the Order overload of internalTableUsage. It is
     * the one rebroadcast as EMPTY when a reset arrives or an order for a different table comes
     * in.
     */
    TableStatus lastTableInfo = null;
    /**
     * Last percentage posted for the upload. A progress notification is rebuilt only when the new
     * percentage differs, which avoids reposting for every chunk.
     */
    int curProgress = 0;

    /**
     * Channel ids registered in setDishManager. On API 26+, each builder must name one of them for
     * its notification to be shown.
     */
    final static String CHANNEL_TABLE = "ChannelTable";
    final static String CHANNEL_CUSTOMER = "ChannelCustomer";
    final static String CHANNEL_ERROR = "ChannelError";
    final static String CHANNEL_UPLOADING = "ChannelUploading";
    final static String CHANNEL_ORDER = "ChannelOrder";

    private void createNotificationChannel( Context context, String name, String desc, String CHANNELID ) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ a channel's importance is fixed once it exists. Later calls with the same
            // id leave it unchanged, so all five channels stay at default importance.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNELID, name, importance);
            channel.setDescription(desc);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Besides storing the manager, it creates the five channels. Calling it again only
     * re-registers the same channel ids.
     */
    public void setDishManager ( DishManager dm )
    {
        manager = dm;

        createNotificationChannel( manager.getContext(), "Table", "Notification for Table", CHANNEL_TABLE );
        createNotificationChannel( manager.getContext(), "Customer", "Message from Customer", CHANNEL_CUSTOMER );
        createNotificationChannel( manager.getContext(), "Error", "WelneTia has encountered error", CHANNEL_ERROR );
        createNotificationChannel( manager.getContext(), "Full Backup", "Backup File Uploading Status", CHANNEL_UPLOADING );
        createNotificationChannel( manager.getContext(), "Order", "Order Status", CHANNEL_ORDER );
    }

    @Override
    public void setNotificaition ( boolean enable )
    {
        enableNoti = enable;
    }

    @Override
    public boolean getNotificaition ()
    {
        return enableNoti;
    }

    @Override
    public void notifyTableUsage(Order order, int status )
    {
        try
        {
            // A null order carries no table, so only a RESET matters here: it marks the remembered
            // table EMPTY and forgets it. Any other status with a null order does nothing.
            if ( order == null )
            {
                if ( lastTableInfo != null && status == TableStatus.STATUS.RESET )
                {
                    internalTableUsage ( lastTableInfo, TableStatus.STATUS.EMPTY );
                    lastTableInfo = null;
                }
                return;
            }

            String tableCode = null;
            if ( order.getTable() != null )
                tableCode = order.getTable().getTableNo();

            // Example of a table switch: table A is remembered as occupied and an order for table
            // B arrives. A is rebroadcast as EMPTY first, then B is processed with the given
            // status. An order for the same table skips this step.
            if ( lastTableInfo != null && tableCode != null
                    && tableCode.compareTo(lastTableInfo.getTableInfo().getTableNo()) != 0 )
            {
                internalTableUsage ( lastTableInfo, TableStatus.STATUS.EMPTY );
                lastTableInfo = null;
            }

            // If the status is OCCUPIED, the TableStatus built for this order becomes the new
            // lastTableInfo.
            internalTableUsage ( order, status );
        }
        catch ( Exception ex )
        {
            DishManager.eventWarning(TAG, "notifyTableUsage has encountered " + ex.getClass().toString() + ":" + ex.getMessage() ) ;
        }
    }

    /**
     * Reuses an existing TableStatus. It changes the status in place, stores the object in the
     * manager's table hash and broadcasts its JSON keyed by table number.
     */
    private void internalTableUsage (TableStatus tableStatus, int status )
    {
        if ( tableStatus == null )
            return;

        tableStatus.setStatus ( status );

        // store table usage
        this.manager.setHashTableStatus( tableStatus );

        // broadcast table usage to connected clients
        autoShowTableUsage ( tableStatus.getTableInfo().getTableNo(), tableStatus.toJSON().toString() );
    }

    /**
     * Builds a fresh TableStatus from the order. It records the pax count as text, the logged-in
     * user's name when there is a login, and this device's configured name.
     */
    private void internalTableUsage ( Order order, int status )
    {
        if ( order == null )
            return;

        TableStatus tableStatus = new TableStatus ();
        tableStatus.setStatus( status );
        tableStatus.setPax(Integer.toString(order.getNoPax()));
        if ( manager.getLogin() != null )
            tableStatus.setAttendedBy( manager.getLogin().getUserName() );
        tableStatus.setDevieNickname( PrefManager.getDeviceName(manager.getContext()) );
        tableStatus.setTableInfo( order.getTable() );

        // store table usage
        manager.setHashTableStatus( tableStatus );

        // broadcast table usage to connected clients
        autoShowTableUsage ( order.getTable().getTableNo(), tableStatus.toJSON().toString() );

        // Only OCCUPIED is remembered. Any other status leaves the previous lastTableInfo in
        // place.
        if ( status == TableStatus.STATUS.OCCUPIED )
            lastTableInfo = tableStatus;
    }

    @Override
    public void autoShowTableUsage (String tableNo, String msg )
    {
        // The three auto methods make the same worker call and differ only in type and title.
        // Usage updates send -1 with an empty title, table notifications send 0, and remote ones
        // send the caller's type. Nothing is sent when no handler is connected.
        AbstractWorker handler = manager.getConnectionManager().getHandler();
        if ( handler != null )
            handler.sendTableNotification ( null, -1, "", tableNo, msg );
    }

    @Override
    public void autoShowNotificationTable (String title, String tableNo, String msg )
    {
        AbstractWorker handler = manager.getConnectionManager().getHandler();
        if ( handler != null )
            handler.sendTableNotification ( null, 0, title, tableNo, msg );
    }

    @Override
    public void autoShowRemoteNotification (int type, String title, String tableNo, String msg )
    {
        AbstractWorker handler = manager.getConnectionManager().getHandler();
        if ( handler != null )
            handler.sendTableNotification ( null, type, title, tableNo, msg );
    }

    @Override
    public void clearTableNotification ( ) {
        if ( manager.getContext() != null ) {
            // Get a notification manager.
            NotificationManager notificationManager =
                    (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only the table notification. Customer requests, which are posted under their
            // type as id, stay visible.
            notificationManager.cancel(TableNotiId);
        }
    }

    @Override
    public void clearAllNotification ( ) {
        if ( manager.getContext() != null )
        {
            // Get a notification manager.
            NotificationManager notificationManager =
                    (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Cancels every notification this app has posted, including an upload in progress and
            // ongoing ones.
            notificationManager.cancelAll();
        }
    }

    @Override
    public void showNotificationTable( String title, String tableNo, String msg ) {
        try
        {
            if ( manager.getContext() == null )
                return;

            if ( enableNoti )
            {
                // Tapping opens BrowseTable, and auto-cancel removes the notification on tap. The
                // table number is shown as the title, and the fixed TableNotiId means a newer
                // table notification replaces the older one.
                Intent intent = new Intent(manager.getContext(), BrowseTable.class);
                PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, 0);
                NotificationCompat.Builder builder = null;
                builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_TABLE)
                            .setSmallIcon( R.drawable.noti_table)
                            .setContentTitle(tableNo)
                            .setContentText(msg)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setContentIntent(pendIntent)
                            .setAutoCancel(true);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(manager.getContext());
                notificationManager.notify( TableNotiId, builder.build());
            }
        }
        catch ( Exception ex )
        {
            DishManager.eventWarning(TAG, "showNotificationTable has encountered " + ex.getClass().toString() + ":" + ex.getMessage() ) ;
        }
    }

    @Override
    public void showNotificationOrder( long orderId, int type, String title, String msg ) {
        try
        {
            if ( manager.getContext() == null )
                return;

            if ( !enableNoti )
                return;

            int id = (int) orderId;
            try {
                // The id is built by joining the decimal digits of NOTI_ORDER and orderId. For
                // example, a NOTI_ORDER of 3 with order 42 gives 342. If the joined digits exceed
                // the int range, parseInt throws and the plain int cast of orderId is kept.
                id = Integer.parseInt(String.format("%d%d", AbstractNotiManager.NOTI_ORDER, orderId));
            } catch (Exception ex) {
            }

            // Get a notification manager.
            NotificationManager notificationManager =
                    (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            int image = R.drawable.noti_bill;
            // Any positive type shows the chef icon; zero or negative keeps the bill icon.
            if (type > 0)
                image = R.drawable.noti_chef;

            Intent intent = new Intent(manager.getContext(), Cafe.class);
            // The action string travels with the intent that opens Cafe when the notification is
            // tapped.
            intent.setAction("com.welnetia.notification");
            PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, 0);
            NotificationCompat.Builder builder = null;
            builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_ORDER)
                    .setSmallIcon(image)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendIntent)
                    .setAutoCancel(true);
            NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(manager.getContext());
            // Each order id has its own notification, so several orders can be shown at once while
            // a repeat for the same order replaces its earlier one.
            notificationCompat.notify(id, builder.build());
        }
        catch ( Exception ex )
        {
            DishManager.eventWarning(TAG, "showNotificationOrder has encountered " + ex.getClass().toString() + ":" + ex.getMessage() ) ;
        }
    }

    @Override
    public void showNotificationRemoteRequest ( int type, String title, String tableNo, String msg )
    {
        try
        {
            if ( manager.getContext() == null )
                return;

            if ( enableNoti )
            {
                // Get a notification manager.
                NotificationManager notificationManager =
                        (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // The chef icon is the fallback for any type not matched below.
                int image = R.drawable.noti_chef;
                if ( type == AbstractNotiManager.NOTI_BILL )
                    image = R.drawable.noti_bill;
                else if ( type == AbstractNotiManager.NOTI_WAITER )
                    image = R.drawable.noti_customer;
                else if ( type == AbstractNotiManager.NOTI_GRABFOOD )
                    image = R.drawable.noti_grabfood;
                else if ( type == AbstractNotiManager.NOTI_FOODPANDA )
                    image = R.drawable.noti_foodpanda;
                else if ( type == AbstractNotiManager.NOTI_GPAY )
                    image = R.drawable.noti_gpay;
                else if ( type == AbstractNotiManager.NOTI_QR )
                    image = R.drawable.noti_welnetia;

                Intent intent = null;
                // QR, GPay and GrabFood requests open BrowseTableAdvance when tapped; every other
                // type opens BrowseTable.
                if ( type == AbstractNotiManager.NOTI_QR
                        || type == AbstractNotiManager.NOTI_GPAY
                        || type == AbstractNotiManager.NOTI_GRABFOOD ) {
                    intent = new Intent(manager.getContext(), BrowseTableAdvance.class);
                } else {
                    intent = new Intent(manager.getContext(), BrowseTable.class);
                }
                PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = null;
                builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_CUSTOMER)
                        .setSmallIcon(image)
                        .setContentTitle(tableNo)
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSound( soundUri )
                        .setContentIntent(pendIntent)
                        .setAutoCancel(true);
                NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(manager.getContext());
                Notification notification = builder.build();
                // The insistent flag is added to the built notification, which is then posted.
                notification.flags |= Notification.FLAG_INSISTENT;
                notificationCompat.notify ( type, notification);
            }
        }
        catch ( Exception ex )
        {
            DishManager.eventWarning(TAG, "showNotificationRemoteRequest has encountered " + ex.getClass().toString() + ":" + ex.getMessage() ) ;
        }
    }

    @Override
    public void showNotificationAttendion(String title, String msg ) {
        if ( manager.getContext() == null )
            return;

        // Supplies a localized ticker text and leaves the rest to showNotificationForAllVersion.
        showNotificationForAllVersion(manager.getContext().getString(R.string.noti_attendion),
                title,
                msg );
    }

    /**
     * Posts under eventNotiId, which clearEventNotification cancels. It is not gated by enableNoti
     * or the showNotification preference.
     */
    public void showNotificationForAllVersion(String ticker, String contentTitle, String contentText) {
        Context context = manager.getContext();

        // create the base intent
        Intent intent = new Intent(context, EventListView.class);

        // so only one pending intent will be created
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and refreshes its
        // contents on each call.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This builder has no channel id. On API 26+ the channel is attached below, and older
        // versions need none.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.noti_event_info);
        // Being ongoing, the notification cannot be swiped away. A tap still removes it through
        // auto-cancel, and clearEventNotification removes it by id.
        builder.setContentTitle( contentTitle ).setTicker( ticker ).setContentText( contentText)
                .setAutoCancel(true).setOngoing(true).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI).setContentIntent(pIntent);

        // This local variable shadows the DishManager field for the rest of the method.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "Channel_Show_notification";
            // The channel is created on every call. If it already exists, the system keeps its
            // earlier settings, so changes here do not reach installed devices.
            NotificationChannel notificationChannel = new NotificationChannel( channelId, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.canShowBadge();
            // Android reads this array as alternating millisecond durations: a wait first, then
            // vibrate, wait, and so on.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            builder.setChannelId(channelId);
            manager.createNotificationChannel(notificationChannel);
        }

        manager.notify(eventNotiId, builder.build());
    }

    @Override
    public void showNotificationError(String packageName, String title, String msg, Intent intent ) {
        try {
            if ( manager.getContext() == null )
                return;

            // Both the in-memory switch and the showNotification preference must be on. The
            // caller's intent is wrapped as given, and a tap opens whatever it targets.
            if (enableNoti && PrefManager.getShowNotification(manager.getContext()))
            {
                PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, 0);
                NotificationCompat.Builder builder = null;
                builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_ERROR)
                            .setSmallIcon(R.drawable.noti_event_error)
                            .setContentTitle(title)
                            .setContentText(msg)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendIntent)
                            .setAutoCancel(true);
                 NotificationManagerCompat notificationManager = NotificationManagerCompat.from(manager.getContext());
                notificationManager.notify(eventErrorNotiId, builder.build());
            }
        }
        catch ( Exception ex )
        {
            DishManager.eventWarning(TAG, "showNotificationError has encountered " + ex.getClass().toString() + ":" + ex.getMessage() ) ;
        }
    }

    @Override
    public void clearEventNotification ( ) {
        if ( manager.getContext() != null ) {
            // Get a notification manager.
            NotificationManager notificationManager =
                    (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(eventNotiId);
        }
    }

    @Override
    public void clearErrorNotification ( ) {
        if ( manager.getContext() != null ) {
            // Get a notification manager.
            NotificationManager notificationManager =
                    (NotificationManager) manager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(eventErrorNotiId);
        }
    }

    @Override
    public void uploadingNotificationStart ( String msg )
    {
        try {
            if ( manager.getContext() == null )
                return;

            // Resets the stored percentage, so the first progress call always posts, since its
            // value is at least 1.
            curProgress = 0;
            NotificationCompat.Builder builder = null;
            builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_UPLOADING)
                    .setSmallIcon(R.drawable.icon_backup_cloud)
                    .setContentTitle("Full Backup initiated...")
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100,0, false);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(manager.getContext());
            notificationManager.notify( uploadingNotiId, builder.build());
        }
        catch ( Exception ex )
        {
            DishManager.eventError(TAG, "uploadingNotificationStart encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() ) ;
        }
    }

    @Override
    public void uploadNotificationProgress ( String msg, double current, double total )
    {
        try {
            if ( manager.getContext() == null )
                return;

            // Example: current 37 of total 200 gives 3700 / 200 = 18.5, truncated to 18. With a
            // total of zero, double division yields Infinity, which casts to Integer.MAX_VALUE, or
            // NaN when current is also zero, which casts to 0.
            int progress = (int)((current * 100)/total);
            // A zero result is raised to 1 so the first update differs from the reset value and
            // gets posted.
            if (progress == 0) {
                progress = 1;
            }

            if ( curProgress != progress ) {
                curProgress = progress;
                NotificationCompat.Builder builder = null;
                String title = "Full Backup in progress...";
                // Only exactly 100 counts as complete. For example, 199 of 200 gives 99.5,
                // truncated to 99.
                if ( progress == 100 )
                    title = "Full Backup was completed.";

                Intent intent = new Intent(manager.getContext(), MyDevice.class);
                PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, 0);
                builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_UPLOADING)
                        .setSmallIcon(R.drawable.icon_backup_cloud)
                        .setContentTitle(title)
                        .setContentText(msg)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(progress != 100 ? null : pendIntent )
                        .setProgress(100,progress, false);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(manager.getContext());
                notificationManager.notify(uploadingNotiId, builder.build());
            }
        }
        catch ( Exception ex )
        {
            DishManager.eventError(TAG, "uploadNotificationProgress encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() ) ;
        }
    }

    @Override
    public void uploadNotificationError ( String title, String msg )
    {
        try
        {
            if ( manager.getContext() == null )
                return;

            NotificationCompat.Builder builder = null;
            Intent intent = new Intent(manager.getContext(), MyDevice.class);
            PendingIntent pendIntent = PendingIntent.getActivity(manager.getContext(), 0, intent, 0);
            // Shares uploadingNotiId, so it replaces the progress notification with an emptied,
            // ongoing bar. The caller's title gets " Error" appended. curProgress is not reset
            // here; the next uploadingNotificationStart does that.
            builder = new NotificationCompat.Builder(manager.getContext(), CHANNEL_UPLOADING)
                    .setSmallIcon(R.drawable.noti_event_error)
                    .setContentIntent(pendIntent)
                    .setContentTitle( title + " Error")
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendIntent)
                    .setProgress(100,0, false);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(manager.getContext());
            notificationManager.notify(uploadingNotiId, builder.build());
        }
        catch ( Exception ex )
        {
            DishManager.eventError(TAG, "uploadNotificationProgress encountered " + ex.getClass().getSimpleName() + ": " + ex.getMessage() );
        }
    }

}
