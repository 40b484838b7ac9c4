/*
 * Drives a station's status strip and its hold/fire panel. The constructor reads preferences,
 * binds the views and builds a repeating countdown whose end calls check(); check() runs refresh()
 * and restarts the countdown while setting.status is above 0. refresh() works on a new thread: it
 * polls the online source either over HTTP to the controller or through SMSManager, lets
 * OrderProgressStation advance orders on the auto-fire and auto-clear times, and asks the hosting
 * activity to update when anything moved. The host passes order groups to updateFireHold(), which
 * sorts items into a hold bucket and three fire buckets, tags the buttons with their lists and
 * sets warning. Each countdown tick reads warning, success and SMSManager.lastSuccessfullyCheck to
 * colour and label the status strip.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ALBENEX.KDSDepartment;
import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseDepartment;
import com.peldetia.android.cafe.data.HoldFireDialog;
import com.peldetia.android.cafe.manager.SMSManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class OnlineOrder
{
    final static String TAG = "OnlineOrder";

    /**
     * Shared hold/fire settings: speed is the countdown length in seconds, status above 0 means
     * checking runs, and type backs the toggle. It also supplies the fire, auto-fire and
     * auto-clear times.
     */
    HoldFireDialog setting;

    /**
     * Instance obtained from getInstance() and given this activity, adapter and settings in the
     * constructor.
     */
    OrderProgressStation orderProgressStation;
    OrderProgressStation.Mode mode;
    /**
     * When true, refresh() skips checkSendToCook. It is set per host activity in the constructor
     * and stays false for any other host.
     */
    boolean autoAccept = false;
    /**
     * Outcome of the last online poll, written by the refresh thread and read by onTick to choose
     * blue or red; starts true.
     */
    boolean success = true;
    /**
     * True when the hold-fire preference is above 0. It gates the hold/fire panel,
     * updateFireHold() and the auto-clear step in refresh().
     */
    boolean isFireHold = false;

    /**
     * True only when the SMS mobile number preference contains one of the two source markers. It
     * enables polling in refresh() and the last-check display in onTick.
     */
    boolean isOnline = false;
    /**
     * In this mode refresh() polls the controller over HTTP instead of calling SMSManager.
     */
    boolean isClent = false;
    String onlineSource;

    /**
     * host:port used to build the client poll URL; set only when isClent is true.
     */
    String controllerAddress;

    // Progress View
    View layoutProgress;
    TextView status;
    ProgressBar progress;
    public Button button;
    ToggleButton toggle;

    // Fire & Hold View
    View layoutFireHold;
    /**
     * Severity from 0 to 3 set by updateFireHold(). onTick shows it only when isOnline is false,
     * and it stays 0 while fire-hold is off.
     */
    int warning = 0;

    /**
     * Chooses getStatusProgress() over getStatus() when updateFireHold() buckets items.
     */
    boolean isStatusProgress;

    /**
     * Active buttons, shown when their bucket has items. Each carries its item list as its tag so
     * the dialog can show it.
     */
    Button hold, fire1, fire2, fire3;
    /**
     * Idle counterparts, shown when a bucket is empty; clicking one goes through onClickConfig().
     */
    Button holdOff, fire1Off, fire2Off, fire3Off;

    DishManager manager;
    Context context;
    Activity activity;

    /**
     * Every view is looked up by id on the activity, so its layout must already be set. The
     * countdown is built here but not started: start() or check() must be called before polling
     * begins.
     */
    public OnlineOrder( Activity activity, OrderProgressStation.Mode mode, boolean isStatusProgress, HoldFireDialog hf, DishManager manager,
                        Adapter adapter, OrderProgressStation.ADAPTER_TYPE adapterType ) {
        this.activity = activity;
        this.mode = mode;
        this.isStatusProgress = isStatusProgress;
        this.setting = hf;
        this.manager = manager;

        orderProgressStation = OrderProgressStation.getInstance();
        // Runs before any listener below can call showItemDialog and before refresh() can reach
        // the check methods.
        orderProgressStation.setUpData( this.activity, manager, adapterType, adapter, hf );

        context = activity;
        if ( PrefManager.getHoldFire( context ) > 0 ) {
            isFireHold = true;
        }

        onlineSource = PrefManager.getSMSMobileNumber( context );
        if ( !TextUtils.isEmpty( onlineSource ) ) {
            if ( onlineSource.contains( "botty" ) || onlineSource.contains( "welnetia" ) ) {
                isOnline = true;
            }
        }

        isClent = PrefManager.isClient();
        if ( isClent ) {
            final int defaultControlPort = 8080;
            // The endpoint's port is taken from the text after the last colon, so "host:9090"
            // gives 9090. A value with no colon, a non-numeric port or an empty preference falls
            // back to 8080, so controllerAddress always gets a port when isClent is true.
            String port = PrefManager.getOnlineOrderingHttpEndPoint(context);
            if( !TextUtils.isEmpty( port ) ) {
                String[] ss = port.split(":");
                if( ( null != ss ) && ( 1 < ss.length ) ) {
                    try {
                        port = ss[ ss.length - 1 ];
                        int p = Integer.parseInt( port );
                        controllerAddress = PrefManager.getControllerAddress( context ) + ":" + p;
                    }catch ( Exception ex ) {
                        controllerAddress = PrefManager.getControllerAddress( context ) + ":" + defaultControlPort;
                    }
                } else {
                    controllerAddress = PrefManager.getControllerAddress( context ) + ":" + defaultControlPort;
                }
            } else {
                controllerAddress = PrefManager.getControllerAddress( context ) + ":" + defaultControlPort;
            }
        }

        // The control row is made visible only for these two host types, and only when their
        // show-status preference is on; otherwise it keeps the visibility from the layout.
        if (activity instanceof BrowseDepartment) {
            if (PrefManager.getProgressStationstatus(activity)) {
                this.activity.findViewById( R.id.layoutControl ).setVisibility( View.VISIBLE );
            }
        } else if (activity instanceof KDSDepartment) {
            if (PrefManager.getKDSShowStatus(activity)) {
                this.activity.findViewById( R.id.layoutControl ).setVisibility( View.VISIBLE );
            }
        }

        layoutFireHold = this.activity.findViewById( R.id.layoutHoldFire );
        hold = (Button) this.activity.findViewById( R.id.buttonHold );
        fire1 = (Button) this.activity.findViewById( R.id.buttonFire1 );
        fire2 = (Button) this.activity.findViewById( R.id.buttonFire2 );
        fire3 = (Button) this.activity.findViewById( R.id.buttonFire3 );

        holdOff = (Button) this.activity.findViewById( R.id.buttonHoldOff );
        fire1Off = (Button) this.activity.findViewById( R.id.buttonFire1Off );
        fire2Off = (Button) this.activity.findViewById( R.id.buttonFire2Off );
        fire3Off = (Button) this.activity.findViewById( R.id.buttonFire3Off );


        // With fire-hold off the panel is hidden and no button listeners are set, which matches
        // updateFireHold() returning early.
        if ( !isFireHold ) {
            layoutFireHold.setVisibility( View.GONE );
        }
        else {
            // Idle buttons open configuration. Active buttons show the list that updateFireHold()
            // put in their tag, and do nothing until that method has set a tag.
            holdOff.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onClickConfig( view );
                }
            } );
            hold.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Object tag = view.getTag();
                    if ( tag != null ) {
                        try {
                            if ( tag instanceof List ) {
                                orderProgressStation.showItemDialog( "List if items on Hold", (List<OrderDetail>) tag, OnlineOrder.this.mode );
                            }
                        }
                        catch ( Exception ignored ) {
                        }
                    }
                }
            } );

            fire1Off.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onClickConfig( view );
                }
            } );
            fire1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Object tag = view.getTag();
                    if ( tag != null ) {
                        try {
                            if ( tag instanceof List ) {
                                orderProgressStation.showItemDialog( "Fire 1's Items", (List<OrderDetail>) tag, OnlineOrder.this.mode );
                            }
                        }
                        catch ( Exception ignored ) {
                        }
                    }
                }
            } );

            fire2Off.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onClickConfig( view );
                }
            } );
            fire2.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Object tag = view.getTag();
                    if ( tag != null ) {
                        try {
                            if ( tag instanceof List ) {
                                orderProgressStation.showItemDialog( "Fire 2's Items", (List<OrderDetail>) tag, OnlineOrder.this.mode );
                            }
                        }
                        catch ( Exception ignored ) {
                        }
                    }
                }
            } );

            fire3Off.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onClickConfig( view );
                }
            } );
            fire3.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Object tag = view.getTag();
                    if ( tag != null ) {
                        try {
                            if ( tag instanceof List ) {
                                orderProgressStation.showItemDialog( "Fire 3's Items", (List<OrderDetail>) tag, OnlineOrder.this.mode );
                            }
                        }
                        catch ( Exception ignored ) {
                        }
                    }
                }
            } );
        }

        layoutProgress = this.activity.findViewById( R.id.layoutOnline );
        status = (TextView) this.activity.findViewById( R.id.textOnlineStatus );
        progress = (ProgressBar) this.activity.findViewById( R.id.progressOnline );
        button = (Button) this.activity.findViewById( R.id.buttonOnline );

        toggle = (ToggleButton) this.activity.findViewById( R.id.buttonTimer );
        if (activity instanceof BrowseDepartment) {
            if (PrefManager.getProgressStationstatus(activity)) {
                layoutProgress.setVisibility( View.VISIBLE );
            }
        } else if (activity instanceof KDSDepartment) {
            if (PrefManager.getKDSShowStatus(activity)) {
                layoutProgress.setVisibility( View.VISIBLE );
            }
        }
        // The bar counts whole seconds, matching the elapsed-seconds value set in onTick.
        progress.setMax( this.setting.speed );

        // Hold/Auto Fire Configuration
        if ( this.setting.type == 0 ) {
            // type 0 leaves the toggle unchecked and any other type checks it.
            toggle.setChecked( false );
        }
        else {
            toggle.setChecked( true );
        }
        // Writes the toggle state back to the tagged settings as type 1 or 0, then asks the host
        // to update with true. The tag is set just below; a click with no settings tag does
        // nothing.
        toggle.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                Object tag = view.getTag();
                if ( tag != null && tag instanceof HoldFireDialog ) {
                    HoldFireDialog dialog = (HoldFireDialog) tag;
                    if ( toggle.isChecked() ) {
                        dialog.setType( 1 );
                    }
                    else {
                        dialog.setType( 0 );
                    }
                    if (OnlineOrder.this.activity instanceof BrowseDepartment) {
                        ((BrowseDepartment)OnlineOrder.this.activity).update( true );
                    }
                    else if (OnlineOrder.this.activity instanceof KDSDepartment) {
                        ((KDSDepartment)OnlineOrder.this.activity).update( true );
                    }
                }
            }
        } );
        toggle.setTag( this.setting );

        if (activity instanceof BrowseDepartment) {
            // For the browse host a preference value of 1 turns auto-accept off and any other
            // value turns it on; the KDS host reads a boolean instead.
            if (PrefManager.getOnlineAutoAccept2(context) == 1) {
                autoAccept = false;
            } else {
                autoAccept = true;
            }

        } else if (activity instanceof KDSDepartment) {
            autoAccept = PrefManager.isOnlineAutoAccept(context);
        }
        // The toggle is hidden only when fire-hold is off and auto-accept is on at the same time.
        if ( !isFireHold && autoAccept ) {
            toggle.setVisibility( View.GONE );
        }
        else {
            toggle.setVisibility( View.VISIBLE );
        }

        // Runs for setting.speed seconds with one tick per second, so speed 30 gives 30000 ms.
        // onFinish calls check(), which restarts it while status is above 0, so the countdown
        // repeats.
        timer = new CountDownTimer( this.setting.speed * 1000, 1000 ) {
            @Override
            public void onTick( long remaining ) {
                if ( isOnline ) {
                    long lastCheck = SMSManager.lastSuccessfullyCheck;
                    // A value of 0 means no successful poll has been stamped yet, so the strip
                    // shows the no-success message on red.
                    if ( lastCheck != 0 ) {
                        // DateUtils renders the gap between the last check and now, resolved to
                        // whole seconds.
                        status.setText(
                                "Last Successfully Check " + DateUtils.getRelativeTimeSpanString( lastCheck, System.currentTimeMillis(), 1000 ) );
                        if ( success ) {
                            layoutProgress.setBackgroundResource( R.color.blue_light_v2 );
                        }
                        else {
                            layoutProgress.setBackgroundResource( R.color.red_light_v2 );
                        }
                    }
                    else {
                        status.setText( OnlineOrder.this.activity.getResources().getString( R.string.kds_msg_no_check_success ) );
                        layoutProgress.setBackgroundResource( R.color.red_light_v2 );
                    }
                }
                else {
                    // Stations that are not online show the fire-hold severity instead. A warning
                    // outside 0 to 3 leaves the text and colour unchanged.
                    switch ( warning ) {
                        case 0:
                            status.setText( OnlineOrder.this.activity.getResources().getString( R.string.kds_msg_no_pending_item ) );
                            layoutProgress.setBackgroundResource( R.color.green_light_v2 );
                            break;

                        case 1:
                            status.setText( OnlineOrder.this.activity.getResources().getString( R.string.kds_msg_on_hold ) );
                            layoutProgress.setBackgroundResource( R.color.blue_light_v2 );
                            break;
                        case 2:
                            status.setText( OnlineOrder.this.activity.getResources().getString( R.string.kds_msg_busy ) );
                            layoutProgress.setBackgroundResource( R.color.orange_light_v2 );
                            break;

                        case 3:
                            status.setText( OnlineOrder.this.activity.getResources().getString( R.string.kds_msg_attention ) );
                            layoutProgress.setBackgroundResource( R.color.red_light_v2 );
                            break;
                    }
                }
                // Elapsed seconds: with speed 30 and 20000 ms remaining, (30000 - 20000) / 1000
                // gives 10 on the bar, and the button shows 20.
                progress.setProgress( (int) ( ( OnlineOrder.this.setting.speed * 1000 - remaining ) / 1000 ) );
                button.setText( Integer.toString( (int) ( remaining / 1000 ) ) );
            }

            @Override
            public void onFinish() {
                // check() restarts the countdown only when status is still above 0.
                check();
            }
        };
    }

    public void updateMode( OrderProgressStation.Mode mode ) {
        this.mode = mode;
    }

    /**
     * Counts item quantities, not items, in each bucket. A status up to 1 goes to hold; a status
     * below 3 goes to a fire bucket chosen by the seconds since its fire time; 3 or more is
     * skipped. For example, with a fire 1 limit of 60 and a getFire2Time(true) limit of 120, an
     * item fired 90 seconds ago lands in fire 2.
     */
    public void updateFireHold( List<GroupOrderDetail> lGroupOrderDetail ) {
        if ( !isFireHold ) {
            return;
        }

        // hold1 counts hold items, hold2 counts fire 1, hold3 counts fire 2 and fireCost counts
        // fire 3. The local holdOff flags a non-empty hold bucket and shadows the field, which is
        // why the button is reached through this.holdOff below.
        int fireCost = 0, hold1 = 0, hold2 = 0, hold3 = 0, holdOff = 0;
        List<OrderDetail> fireList = new ArrayList<OrderDetail>();
        List<OrderDetail> fire1List = new ArrayList<OrderDetail>();
        List<OrderDetail> fire2List = new ArrayList<OrderDetail>();
        List<OrderDetail> fire3List = new ArrayList<OrderDetail>();
        // A null list leaves every count at 0, so the panel turns green and every idle button
        // shows.
        if ( lGroupOrderDetail != null ) {
            int statusProgress;
            int status;
            for ( GroupOrderDetail groupOrderDetail : lGroupOrderDetail ) {
                for ( OrderDetail orderDetail : groupOrderDetail.lOrderDetail ) {
                    if ( isStatusProgress ) {
                        statusProgress = orderDetail.getStatusProgress();
                    }
                    else {
                        status = orderDetail.getStatus();
                        statusProgress = status;
                    }
                    if ( statusProgress <= 1 ) {
                        fireList.add( orderDetail );
                        hold1 += orderDetail.getQuantity();
                    }
                    else if ( statusProgress < 3 ) {
                        long benchmark = orderDetail.getFireTime();
                        long curtime = System.currentTimeMillis();
                        // Whole seconds since firing, compared against limits that are also in
                        // seconds.
                        long diffFire = ( curtime - benchmark ) / 1000;

                        final long fire1Time = setting.getFire1Time();
                        if ( diffFire < fire1Time ) {
                            fire1List.add( orderDetail );
                            hold2 += orderDetail.getQuantity();
                        }
                        else {
                            final long fire2Time = setting.getFire2Time( true );
                            if ( diffFire < fire2Time ) {
                                fire2List.add( orderDetail );
                                hold3 += orderDetail.getQuantity();
                            }
                            else {
                                fire3List.add( orderDetail );
                                fireCost += orderDetail.getQuantity();
                            }
                        }
                    }
                }
            }
        }

        // The worst non-empty bucket wins: fire 2 or fire 3 gives 3 on red, fire 1 gives 2 on
        // orange, hold gives 1 on blue, and otherwise 0 on green.
        if ( fireCost > 0 || hold3 > 0 ) {
            layoutFireHold.setBackgroundResource( android.R.color.holo_red_light );
            warning = 3;
        }
        else {
            if ( hold2 > 0 ) {
                layoutFireHold.setBackgroundResource( android.R.color.holo_orange_light );
                warning = 2;
            }
            else if ( hold1 > 0 ) {
                layoutFireHold.setBackgroundResource( android.R.color.holo_blue_light );
                warning = 1;
            }
            else {
                layoutFireHold.setBackgroundResource( android.R.color.holo_green_light );
                warning = 0;
            }
        }

        if ( hold1 > 0 ) {
            holdOff = 1;
        }
        if ( holdOff == 0 ) {
            this.holdOff.setVisibility( View.VISIBLE );
            hold.setVisibility( View.GONE );
        }
        else {
            this.holdOff.setVisibility( View.GONE );
            hold.setVisibility( View.VISIBLE );
            hold.setText( "Hold\n" + hold1 + " items" );
            hold.setTag( fireList );
        }

        // Idle fire buttons show their configured time instead of an item count.
        if ( hold2 <= 0 ) {
            fire1Off.setVisibility( View.VISIBLE );
            fire1Off.setText( "Fire 1\n" + setting.secondsToString( setting.getFire1Time() ) );
            fire1.setVisibility( View.GONE );
        }
        else {
            fire1Off.setVisibility( View.GONE );
            fire1.setVisibility( View.VISIBLE );
            fire1.setText( "Fire 1\n" + hold2 + " items" );
            fire1.setTag( fire1List );
        }

        if ( hold3 <= 0 ) {
            fire2Off.setVisibility( View.VISIBLE );
            fire2Off.setText( "Fire 2\n" + setting.secondsToString( setting.getFire2Time( false ) ) );
            fire2.setVisibility( View.GONE );
        }
        else {
            fire2Off.setVisibility( View.GONE );
            fire2.setVisibility( View.VISIBLE );
            fire2.setText( "Fire 2\n" + hold3 + " items" );
            fire2.setTag( fire2List );
        }

        // The idle fire 3 button gets no text here.
        if ( fireCost <= 0 ) {
            fire3Off.setVisibility( View.VISIBLE );
            fire3.setVisibility( View.GONE );
        }
        else {
            fire3Off.setVisibility( View.GONE );
            fire3.setVisibility( View.VISIBLE );
            fire3.setText( "Fire 3\n" + fireCost + " items" );
            fire3.setTag( fire3List );
        }
    }

    void showMessage( String msg ) {
        Toast toast = Toast.makeText( activity, msg, Toast.LENGTH_SHORT );
        toast.show();
    }

    /**
     * With strict false the admin check is skipped, so only the progress-setting permission grants
     * access; with strict true either permission does.
     */
    private boolean hasAdminPermission( boolean strict ) {
        // Check permissions for admin
        if ( strict && manager.isUserAdmin() ) {
            return true;
        }

        // Check permissions to update progress
        if ( manager.isUserProgressSetting() ) {
            return true;
        }

        return false;
    }

    /**
     * Configuration opens only under the browse host; under any other host a permitted click does
     * nothing.
     */
    void onClickConfig( View view ) {
        if ( !hasAdminPermission( false ) ) {
            showMessage( activity.getString( R.string.msg_progress_no_permission ) );
            return;
        }

        if (activity instanceof BrowseDepartment) {
            setting.configuration();
        }
    }

    /**
     * start() and check() cancel it before starting, so a restart always begins a full countdown
     * and only one countdown runs.
     */
    CountDownTimer timer;

    public void start() {
        timer.cancel();
        timer.start();
    }

    /**
     * Shows the resume and not-checking labels on red and cancels the countdown. It does not
     * change setting.status.
     */
    public void stop() {
        button.setText( activity.getResources().getString( R.string.text_resume_caps ) );
        status.setText( activity.getResources().getString( R.string.text_not_cheking ) );
        layoutProgress.setBackgroundResource( R.color.red_light_v2 );
        timer.cancel();
    }

    /**
     * The paused label remains only when status is 0 or less; otherwise refresh() replaces it with
     * the checking label.
     */
    public void check() {
        timer.cancel();

        status.setText( activity.getResources().getString( R.string.text_paused ) );

        refresh();
        if ( setting.status > 0 ) {
            timer.start();
        }
    }

    /**
     * Switches between running and stopped through setting.status. The Stop label is set after
     * check() because refresh() has just set the pause label.
     */
    public void onClickOnlineRefresh( View v ) {
        if ( setting.status > 0 ) {
            setting.setStatus( 0 );
            stop();
        }
        else {
            setting.setStatus( 1 );
            check();
            button.setText( "Stop" );
        }
    }

    /**
     * Returns true once the worker thread has started, and false when status is 0 or less or the
     * thread cannot start. The thread's own result shows only through success and host updates.
     */
    boolean refresh() {
        button.setText( activity.getResources().getString( R.string.text_pause_caps ) );
        if ( setting.status > 0 ) {
            status.setText( activity.getResources().getString( R.string.text_checking ) );
            try {
                new Thread( new Runnable() {
                    @Override
                    public void run() {
                        boolean result = false;

                        // Update Online Data
                        if ( isOnline ) {
                            if ( isClent ) {
                                String ret = null;
                                // In client mode, a reply containing "success" in any letter case
                                // counts as a good check and stamps the shared last-check time.
                                String url = "http://" + controllerAddress + "/remote?cmd=all";
                                try {
                                    ret = Email.getData( url );
                                    if ( ret != null && ret.toLowerCase().contains( "success" ) ) {
                                        SMSManager.lastSuccessfullyCheck = System.currentTimeMillis();
                                        success = true;
                                    }
                                    else {
                                        DishManager.eventWarning( TAG, ret );
                                        success = false;
                                    }
                                }
                                catch ( Exception ex ) {
                                    DishManager.eventWarning( TAG,
                                            "Check All(" + url + ") has Encountered " + ex.getClass().toString() + ":" + ex.getMessage() );
                                    success = false;
                                }
                            }
                            else {
                                SMSManager smsManager = SMSManager.getInstance();
                                if ( smsManager != null ) {
                                    if ( onlineSource.contains( "botty" ) ) {
                                        success = smsManager.processBotty( context, "botty" );
                                    }

                                    // When both markers are present, success is the AND of the two
                                    // results. With only this marker, a false from an earlier poll
                                    // stays false, because success is overwritten only while it is
                                    // true.
                                    if ( onlineSource.contains( "welnetia" ) ) {
                                        boolean zaps = smsManager.processWelneTia( context, "welnetia" );
                                        if ( success ) {
                                            success = zaps;
                                        }
                                    }
                                }
                            }
                        }

                        // t is reused; only whether each call returned a value above 0 matters.
                        int t = 0;

                        // Orders move to cook automatically only when auto-accept is off.
                        if ( !autoAccept ) {
                            long auto_fire_time = setting.getAutoFireTime();
                            t = orderProgressStation.checkSendToCook( auto_fire_time );
                            if ( t > 0 ) {
                                result = true;
                            }
                        }

                        if ( isFireHold ) {
                            long auto_clear_time = setting.getAutoClearTime();
                            t = orderProgressStation.checkDeliveredtoBill( auto_clear_time );
                            if ( t > 0 ) {
                                result = true;
                            }
                        }

                        // The host is updated with false only when a check moved at least one
                        // order.
                        if ( result ) {
                            if(
                                activity instanceof BrowseDepartment ) {
                                ( (BrowseDepartment) activity ).update( false );
                            }

                            else if(
                                activity instanceof KDSDepartment )
                            {
                                ( ( KDSDepartment ) activity ).update( false );
                            }
                        }
                    }
                } ).start();
            }
            catch ( Exception ex ) {
                DishManager.eventError( TAG, "processBotty has encountered " + ex.getClass().toString() + ": " + ex.getMessage() );
                return false;
            }
            return true;
        }
        return false;
    }
}
