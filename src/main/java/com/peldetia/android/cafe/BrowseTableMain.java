/*
 * Hosts the order station as four tabs (table ordering, open bar, pending list and order history),
 * each backed by its own embedded activity started from an Intent. onCreate first decides whether
 * to use a compact handset-portrait layout, because createTabIndicator reads that flag while it
 * builds every tab label. It then clears the stored prepare/pickup selection, adds the tabs,
 * restores the last saved tab, and installs a listener that saves the tab and remembers the
 * embedded activity now shown. Back presses go to that remembered activity on the pending and
 * history tabs. The TabHost is also published in a static field, which onDestroy clears.
 */
package com.peldetia.android.cafe;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

public class BrowseTableMain extends TabActivity {
    /**
     * Shared statically across instances: holds the host of the most recently created instance,
     * and onDestroy clears it only when it still belongs to the instance being destroyed.
     */
    public static TabHost tabHost;
    public static String INTENT_TAB = "tab";
    int actualWidth;
    /**
     * True only on a device below large screen size held in portrait at creation; while true, tab
     * indicators show the icon without the title text.
     */
    boolean mobileView = false;
    /**
     * The embedded activity of the tab last switched to; it stays null until the first tab change,
     * since only the final tab-change listener sets it.
     */
    Activity currentActivity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(BrowseTableMain.this);
        if(PrefManager.getEnableDarkMode(this)){
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        setContentView(R.layout.browse_table_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Large and extra-large screens always get full labels regardless of orientation; on
        // smaller screens the orientation at the time of creation decides.
        if (isTablet(this)){
            mobileView=false;
        } else {
            // on a handset-sized device...
            if(getResources().getConfiguration().orientation ==Configuration.ORIENTATION_PORTRAIT)
            {
                mobileView = true;
            }
            else{
                mobileView = false;
            }
        }
        tabHost = getTabHost();  // The activity TabHost

        String newOrderTabTitle;
        String allOrderTabTitle;

        // Setup Tab - Order Table
        newOrderTabTitle = getString(R.string.tab_table_order);
        // Create an Intent to launch an Activity for the tab
        Intent intent_order = new Intent().setClass(this, BrowseTable.class);
        // The tab id passed to newTabSpec is the localized title string; the tab-change listener
        // compares ids against these same strings, and the embedded activity is later looked up by
        // that id.
        TabHost.TabSpec spec_order = tabHost.newTabSpec(newOrderTabTitle).setIndicator(createTabIndicator(getLayoutInflater(),tabHost,R.string.tab_table_order,R.drawable.icon_order_table))
                .setContent(intent_order);

        // Setup Tab - Open Bar
        String openBarTitle = getString(R.string.tab_open_bar);
        // Create an Intent to launch an Activity for the tab
        Intent intent_openBar = new Intent().setClass(this, BrowseTableOpenBar.class);
        TabHost.TabSpec spec_openBar = tabHost.newTabSpec(openBarTitle).setIndicator(createTabIndicator(getLayoutInflater(),tabHost,R.string.tab_open_bar,R.drawable.icon_open_bar))
                .setContent(intent_openBar);

        // Setup Tab - Pending List
        String bookmarkTabTitle1 = getString(R.string.tab_pending_list);
        // Reset the stored prepare/pickup selection state
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Cleared on every creation of this screen and before any tab is added, so tab activities
        // started after this point do not see a left-over prepare order id or clicked flags.
        editor.putString("prepare_orderId",null);
        editor.putBoolean("prepare_clicked",false);
        editor.putBoolean("pickup_clicked",false);
        editor.apply();
        editor.commit();
        Intent intent_bookmark = new Intent().setClass(this, BrowseTableAdvance.class);

        // Only the pending-list and history intents carry the type "tab"; the order and open-bar
        // intents have no type set.
        intent_bookmark.setType(INTENT_TAB);
        TabHost.TabSpec spec_bookmark = tabHost.newTabSpec(bookmarkTabTitle1).setIndicator(createTabIndicator(getLayoutInflater(),tabHost,R.string.tab_pending_list,R.drawable.icon_order_bookmark))
                .setContent(intent_bookmark);

        // Setup Tab - All Order History
        allOrderTabTitle = getString(R.string.tab_past_order);
        // Create an Intent to launch an Activity for the tab
        Intent intent_all = new Intent().setClass(this, BrowseTableAll.class);
        intent_all.setType(INTENT_TAB);
        TabHost.TabSpec spec_all = tabHost.newTabSpec(allOrderTabTitle).setIndicator(createTabIndicator(getLayoutInflater(),tabHost,R.string.tab_past_order,R.drawable.icon_order_paid))
                .setContent(intent_all);


        // Add Tabs
        tabHost.addTab(spec_order);
        tabHost.addTab(spec_openBar);
        if(spec_bookmark != null)
            tabHost.addTab(spec_bookmark);
        tabHost.addTab(spec_all);

        // Restored before any listener is attached, so selecting the saved tab here does not write
        // the index straight back.
        tabHost.setCurrentTab(PrefManager.getOrderStationView(BrowseTableMain.this));
        final TabHost.OnTabChangeListener saveTabListener = new TabHost.OnTabChangeListener() {
            public void onTabChanged(String id) {
                // Only two ids are saved: the table-order title stores 0 and the current-order
                // title stores 1; switching to a tab with any other id leaves the stored index as
                // it was.
                if(id.compareTo(getString(R.string.tab_table_order)) == 0) {
                    PrefManager.setOrderStationView(BrowseTableMain.this, 0);
                }
                else if(id.compareTo(getString(R.string.tab_current_order)) == 0) {
                    PrefManager.setOrderStationView(BrowseTableMain.this, 1);
                }
            }
        };
        tabHost.setOnTabChangedListener(saveTabListener);


        // Load Tutorial View
        if(PrefManager.getSetupStep(this) == Setup.ID_START_TUTORIAL){
            TutorialView.getInstance().addView(this);
            TutorialView.isViewInstruction = true;
        }
        else{
            TutorialView.isViewInstruction = false;
        }

        // This replaces the listener set above, since TabHost keeps only one, so it forwards to
        // that listener to keep saving the tab index.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                saveTabListener.onTabChanged(tabId);
                // The tab tag is also the id under which the host's local activity manager keeps
                // the embedded activity, so this fetches the activity behind the newly selected
                // tab for onBackPressed.
                currentActivity = getLocalActivityManager().getActivity(tabId);
            }
        });
    }

    /**
     * Check for tablet device
     */
    private boolean isTablet(Context context) {
        // Masks out the screen-size bits and treats large and extra-large, whose constants are
        // ordered above small and normal, as tablets; a normal-size screen returns false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Another instance may already have replaced the static host, so it is cleared only if it
        // is still this activity's own.
        if (tabHost == getTabHost()) {
            tabHost = null;
        }
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

        if(DishManager.getInstance() != null)
        {
            // Each time this screen returns to the foreground with a live manager, the
            // active-order flag is cleared and the device-lock dialog is shown; with no manager
            // instance both steps are skipped.
            DishManager.getInstance().setActiveOrder(false);

            AlertUtils.showDeviceLockDialog(this, true);
        }
    }

    @Override
    public void onBackPressed(){
        // Indices 2 and 3 are the pending-list and history tabs in the order added above; back
        // goes to their activity only when the remembered activity has the matching type,
        // otherwise, including before any tab change, the host activity handles it.
        if(currentActivity!=null && tabHost.getCurrentTab()==2 && currentActivity instanceof BrowseTableAdvance ){
            ((BrowseTableAdvance)currentActivity).onBackPressed();
        }
        else if(currentActivity!=null && tabHost.getCurrentTab()==3 && currentActivity instanceof BrowseTableAll){
            ((BrowseTableAll)currentActivity).onBackPressed();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Inflated against the tab widget for its layout parameters but not attached, since the
     * TabSpec attaches it; strTab and ico are resource ids, and the title text is not set in
     * mobile view.
     */
    public View createTabIndicator(LayoutInflater inflater, TabHost tabHost, int strTab, int ico){

        final View tabIndicator = inflater.inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        if(!mobileView){
            final TextView title = (TextView) tabIndicator.findViewById(android.R.id.title);
            title.setText(strTab);
        }


        ((ImageView) tabIndicator.findViewById(android.R.id.icon))
                .setImageResource(ico);

        return tabIndicator;
    }
}
