/*
 * Runs the settings screen and doubles as a router for first-run setup. onCreate shows the
 * SettingPrefs fragment and fetches the shared DishManager. Each onResume checks that manager,
 * then reads the persisted setup step and either opens the screen for that step, advances the step
 * and closes, or leaves the settings in view. The click handlers open the individual settings
 * screens, most of them by passing an intent to the manager's password dialog at a required login
 * level.
 */
package com.peldetia.android.cafe.v1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.BrowseInventory;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.setup.CloudAccount;
import com.peldetia.android.cafe.v1.setup.Devices;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.peldetia.android.cafe.v1.setup.OrderSetting;
import com.peldetia.android.cafe.v1.setup.SetupConfigMode;
import com.peldetia.android.cafe.v1.setup.SetupPublicOrdering;
import com.peldetia.android.cafe.v1.setup.intro.SetupIntroActivity;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineLoginV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.UserLogin;
import com.welnetia.sdk.setting.PrefManager;

public class Setup extends Activity {

    //open sequence
    public static final int ID_INTRO = 10;
    public static final int ID_CONFIG_MODE = 20;
    public static final int ID_CONFIG_MENU = 30;
    public static final int ID_OPERATION_MODE = 38;
    public static final int ID_LOGIN_AGAIN = 39;
    public static final int ID_REGISTER = 40;
    public static final int ID_COMPLETE_SETUP = 41;

    /**
     * ID_COMPLETE is 50, which is above the tutorial steps 42 to 49, so the numeric order of these
     * IDs is not the order of the flow.
     */
    public static final int ID_COMPLETE = 50;

    public static final int ID_START_TUTORIAL = 42;
    public static final int ID_FINISH_ORDER_TUTORIAL = 43;
    public static final int ID_START_REPORT_TUTORIAL = 44;
    public static final int ID_FINISH_REPORT_TUTORIAL = 45;

    public static final int ID_START_CREATE_FIRST_ITEM_TUTORIAL = 46;
    public static final int ID_FINISH_CREATE_FIRST_ITEM_TUTORIAL = 47;

    public static final int ID_REGISTER_TUTORIAL = 48;
    public static final int ID_FINISH_TUTORIAL = 49;

    /**
     * The click handlers use this without a null check; onResume finishes the activity first when
     * it is null or destroyed.
     */
    DishManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DishManager.lockScreenOrientation(this);

        if (PrefManager.getEnableDarkMode(this)) {
            setTheme(android.R.style.Theme_Holo);
        }

        // Replace, rather than add, so that on recreation the fragment the framework restores is
        // swapped out instead of a second copy being stacked in the content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingPrefs())
                .commit();

        // This may be null here; onResume checks it again before any routing happens.
        manager = DishManager.getInstance();
        if(manager != null) {
            manager.resumeCustomerDisplay(this);
        }
    }

    /**
     * Maps the stored setup step to an action. A step with its own screen starts that screen and
     * closes this one. For example, step 30 opens SetupConfigMenuV3 while the tutorial checklist
     * shows and SetupConfigMenuLoginV3 otherwise. ID_COMPLETE_SETUP and ID_FINISH_TUTORIAL only
     * advance the step and close. ID_COMPLETE, and any step with no case (such as 42 to 48),
     * leaves the settings screen open.
     */
    private void onLoad(){
        Intent intent = null;
        switch(PrefManager.getSetupStep(this)){
            //new setup
            case Setup.ID_INTRO:{
                intent = new Intent(this, SetupIntroActivity.class);
                break;
            }
            case Setup.ID_CONFIG_MODE:{
                intent = new Intent(this, SetupConfigMode.class);
                break;
            }
            case Setup.ID_CONFIG_MENU:{
                if (TutorialCheckListHelper.isCheckListShow(this)) {
                    intent = new Intent(this, SetupConfigMenuV3.class);
                } else {
                    intent = new Intent(this, SetupConfigMenuLoginV3.class);
                }
                break;
            }
            case Setup.ID_OPERATION_MODE:{
                intent = new Intent(this, OperationModeV3.class);
                break;
            }
            case Setup.ID_LOGIN_AGAIN:{
                intent = new Intent(this, SetupOnlineLoginV3.class);
                break;
            }
            case Setup.ID_REGISTER:{
                intent = new Intent(this, SetupOnlineRegisterV3.class);
                break;
            }
            case Setup.ID_COMPLETE_SETUP:{
                // The step moves to 42, which has no case here, so the next visit shows the
                // settings instead of closing again.
                PrefManager.setSetupSteps(this, ID_START_TUTORIAL);
                finish();
                break;
            }

            case Setup.ID_FINISH_TUTORIAL:{
                PrefManager.setSetupSteps(this, ID_COMPLETE);
                finish();
                break;
            }
            case Setup.ID_COMPLETE:{

                break;
            }
        }

        // The intent stays null for the advance-and-finish cases and for steps without a screen,
        // so nothing is started for them.
        if(intent != null) {
            startActivity(intent);
            // Finishing after the launch keeps this router out of the back stack behind the setup
            // screen.
            finish();
        }
    }

    /**
     * Formats a millisecond timestamp relative to now, with a resolution no finer than one minute
     * and in abbreviated form. For example, a time five minutes in the past gives a short "minutes
     * ago" phrase.
     */
    private String showRelativeTime(long time){
        String value = (String) DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        return value;
    }

    @Override
    protected void onStart() {
        super.onStart();
        DishManager.logEvent("Setup");
        AnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The resume-time check happens before onLoad, so a missing or destroyed manager shows the
        // restart message and routes nowhere.
        if(manager == null || manager.isDestory()){
            Toast.makeText(getApplicationContext(), getString(R.string.msg_restart), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        manager.resumeCustomerDisplay(this);
        // Routing runs on every resume, so a step changed while this screen was paused is acted on
        // when it returns.
        onLoad();

        // The title is changed only on non-client devices. If the menu is locked and the cloud
        // version is 3, the title becomes the settings title followed by " (Lock V3)".
        if(!PrefManager.isClient()){
            if(PrefManager.isMenuLock(this)){
                this.setTitle(getString(R.string.title_setting) + " (Lock V" + PrefManager.getMenuCloudVer(this) + ")");
            }else{
                this.setTitle(getString(R.string.title_setting));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Each public handler takes a View, which matches the signature Android needs for onClick
     * handlers declared in a layout.
     */
    public void onClickFinish(View view) {
        finish();
    }

    public void onClickPublish(View view) {
        Intent intent = new Intent(this, SetupPublicOrdering.class);
        // The intent goes to the password dialog at ADMIN level instead of being started directly.
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    /**
     * Export opens directly, with no password dialog; the "type" extra selects export mode in
     * ImportExportActivity.
     */
    public void onClickBackup(View view) {
        Intent intent = new Intent(this, ImportExportActivity.class);
        intent.putExtra("type", "export");
        startActivity(intent);
    }

    public void onClickMenu(View view) {
        Intent intent = new Intent(this, BrowseEditDish.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
    }

    public void onClickOrder(View view){
        Intent intent = new Intent(this, OrderSetting.class);
        // Client devices need only a NORMAL login for order settings, while other devices need
        // ADMIN.
        if(PrefManager.isClient()){
            manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
        }else{
            manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
        }
    }

    public void onClickDeviceSetting(View view){
        Intent intent = new Intent(this, OrderDeviceSetting.class);
        if(PrefManager.isClient()){
            manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
        }else{
            manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.ADMIN);
        }
    }

    public void onClickDevice(View view){
        Intent intent = new Intent(this, Devices.class);
        // Devices, and Inventory below, always ask for NORMAL level, whatever the device role.
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
    }

    public void onClickInventory(View view){
        Intent intent = new Intent(this, BrowseInventory.class);
        manager.getUI().createPasswordDialog(this, intent, true, UserLogin.Level.NORMAL);
    }

    public void onClickCloud(View view){
        // Cloud account opens without a password dialog.
        Intent intent = new Intent(this, CloudAccount.class);
        startActivity(intent);
    }
}
