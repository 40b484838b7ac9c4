package com.peldetia.android.cafe.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.ImportExportActivity;
import com.peldetia.android.cafe.helper.PreferencesHelper;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.sampleMenu.ConstantSampleMenu;
import com.peldetia.android.cafe.sampleMenu.TutorialActivity;
import com.peldetia.android.cafe.sampleMenu.TutorialCheckListHelper;
import com.peldetia.android.cafe.v1.setup.OrderDeviceSetting;
import com.peldetia.android.cafe.v1.setup.SetupConfigMode;
import com.peldetia.android.cafe.v1.setup.intro.SetupIntroActivity;
import com.peldetia.android.cafe.v3.setup.OperationModeV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuLoginV3;
import com.peldetia.android.cafe.v3.setup.SetupConfigMenuV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineLoginV3;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.sun.net.httpserver.HttpServer;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.setting.PrefManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    private HttpServer feedHost;

    /** The menu feed host on loopback: the feed list and one JSON menu it links to. */
    @Before
    public void startFeedHost() throws Exception {
        feedHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + feedHost.getAddress().getPort();
        serve("/rss/menuv3.rss", "<rss><channel><item><title>Cafe</title><link>" + base
                + "/menu/cafe.json</link><type>json</type><tutorial>1</tutorial><action>1</action></item></channel></rss>");
        serve("/rss/shop1.rss", "<rss><channel><item><title>Shop one</title><link>" + base
                + "/menu/cafe.json</link><type>json</type><tutorial>2</tutorial><action>1</action></item></channel></rss>");
        serve("/menu/cafe.json", "{\"list_dish\":[{\"name\":\"Latte\",\"list_category\":[{\"name\":\"Coffee\"}],\"prepare_station\":\"Bar\",\"list_prices\":[{\"name\":\"Regular\",\"value\":4.5}]}]}");
        feedHost.start();
        PrefManager.getDefaultSharedPreferences(CafeTestSupport.app()).edit()
                .putString("pref_menu_feed_url", base + "/rss/").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager network = CafeTestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), online);
        shadowOf(CafeTestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stopFeedHost() {
        feedHost.stop(0);
    }

    private void serve(String path, String body) {
        feedHost.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Follows the screen an activity started, checking which one it is. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return CafeTestSupport.start(next);
    }

    /** Starts the launcher as a relaunch would and follows it into the Setup router. */
    private static Setup relaunchIntoSetup() {
        return follow(Robolectric.buildActivity(Cafe.class).setup().get(), Setup.class);
    }

    private static Dish dishNamed(String name) {
        for (Dish dish : DishManager.getInstance().listDish()) {
            if (name.equals(dish.getName())) {
                return dish;
            }
        }
        return null;
    }

    /** Types a code into the open menu-code dialog and presses its OK button. */
    private static void enterMenuCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = firstEditText(dialog.getWindow().getDecorView());
        field.setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstRunStandaloneImportsTheSampleMenuAndEndsOnTheHomeGrid() {
        SetupIntroActivity intro = follow(relaunchIntoSetup(), SetupIntroActivity.class);
        intro.findViewById(R.id.button_existing_user).performClick();
        OperationModeV3 mode = follow(intro, OperationModeV3.class);
        mode.findViewById(R.id.layout_control_station).performClick();
        // the login screen belongs to the cloud account; skipping it moves on to the mode step
        CafeTestSupport.tapWord(follow(mode, SetupOnlineLoginV3.class), "Skip");

        SetupConfigMode configMode = follow(relaunchIntoSetup(), SetupConfigMode.class);
        configMode.findViewById(R.id.radioStandalone).performClick();
        SetupConfigMenuLoginV3 menu = follow(follow(configMode, Setup.class), SetupConfigMenuLoginV3.class);
        CafeTestSupport.tapWord(menu, "Download a menu");
        ShadowLooper.idleMainLooper();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pick).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        assertNotNull(dishNamed("Latte"));
        assertEquals(Setup.ID_COMPLETE_SETUP, PrefManager.getSetupStep(menu));
        assertFalse(PrefManager.isClient());

        // after the app restart the router closes the setup and the home grid shows
        relaunchIntoSetup();
        Cafe home = Robolectric.buildActivity(Cafe.class).setup().get();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(((GridView) home.findViewById(R.id.gridViewFeature)).getAdapter().getCount() > 1);
    }

    /** On a device that has granted nothing yet, "Create menu" asks first and opens the menu editor once the camera is granted. */
    @Test
    public void createMenuOpensTheEditorOnceTheCameraIsGranted() {
        shadowOf(CafeTestSupport.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_CONFIG_MENU);
        SetupConfigMenuLoginV3 menu = follow(relaunchIntoSetup(), SetupConfigMenuLoginV3.class);
        CafeTestSupport.tapWord(menu, "Create menu");
        Intent prompt = shadowOf(menu).getNextStartedActivity();
        shadowOf(CafeTestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        CafeTestSupport.start(prompt);
        assertEquals(BrowseEditDish.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsRootOpensTheSetupScreenOfAKey() {
        Cafe cafe = CafeTestSupport.startHome();
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.SETTING));
        SettingPrefs prefs = (SettingPrefs) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("device_setting"));
        ShadowLooper.idleMainLooper();
        assertEquals(OrderDeviceSetting.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routerOpensTheScreenOfEachStepAndStaysOnSettingsOnceComplete() {
        int[] steps = {Setup.ID_INTRO, Setup.ID_CONFIG_MODE, Setup.ID_OPERATION_MODE, Setup.ID_LOGIN_AGAIN, Setup.ID_REGISTER};
        Class<?>[] screens = {SetupIntroActivity.class, SetupConfigMode.class, OperationModeV3.class,
                SetupOnlineLoginV3.class, SetupOnlineRegisterV3.class};
        for (int i = 0; i < steps.length; i++) {
            PrefManager.setSetupSteps(CafeTestSupport.app(), steps[i]);
            Setup router = Robolectric.buildActivity(Setup.class).setup().get();
            assertEquals(screens[i].getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
            assertTrue(router.isFinishing());
        }
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_COMPLETE);
        Setup settings = Robolectric.buildActivity(Setup.class).setup().get();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aControllerWithDataIsAskedToResetBeforeBecomingAClient() {
        TutorialCheckListHelper.setIsController(CafeTestSupport.app(), true);
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_OPERATION_MODE);
        OperationModeV3 mode = follow(relaunchIntoSetup(), OperationModeV3.class);
        mode.findViewById(R.id.layout_client).performClick();
        assertFalse(PrefManager.isClient());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mode.getString(R.string.title_reset_all), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent backup = shadowOf(mode).getNextStartedActivity();
        assertEquals(ImportExportActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals("export", backup.getStringExtra("type"));
    }

    /** The menu step as the router opens it while the setup checklist is on. */
    private SetupConfigMenuV3 openSampleMenuStep() {
        PrefManager.setSetupSteps(CafeTestSupport.app(), Setup.ID_CONFIG_MENU);
        TutorialCheckListHelper.setCheckListShow(CafeTestSupport.app(), true);
        SetupConfigMenuV3 menu = follow(relaunchIntoSetup(), SetupConfigMenuV3.class);
        ShadowLooper.idleMainLooper();
        return menu;
    }

    @Test
    public void menuByCodeIsPickedFromTheFeedHostAndImported() {
        SetupConfigMenuV3 menu = openSampleMenuStep();
        RadioGroup samples = menu.findViewById(R.id.radio_group_menu_type);
        assertEquals("Cafe", ((RadioButton) samples.getChildAt(0)).getText().toString());

        ((RadioButton) menu.findViewById(R.id.radioButton1)).setChecked(true);
        menu.findViewById(R.id.text_view_enter_code).performClick();
        enterMenuCode("shop1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();

        assertNotNull(dishNamed("Latte"));
        assertEquals(Setup.ID_COMPLETE_SETUP, PrefManager.getSetupStep(menu));
        assertEquals(2, PreferencesHelper.getReferrerTutorialId(menu));
    }

    @Test
    public void menuStepNeedsAUsageAndAKnownCode() {
        SetupConfigMenuV3 menu = openSampleMenuStep();
        // a sample menu without the business usage imports nothing
        ((RadioButton) ((RadioGroup) menu.findViewById(R.id.radio_group_menu_type)).getChildAt(0)).setChecked(true);
        menu.findViewById(R.id.button_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.text_view_business_status_warning).getVisibility());
        assertNull(dishNamed("Latte"));

        // a code the host does not know reopens the code dialog with the code kept
        ((RadioButton) menu.findViewById(R.id.radioButton2)).setChecked(true);
        menu.findViewById(R.id.text_view_enter_code).performClick();
        enterMenuCode("nope");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("nope", firstEditText(again.getWindow().getDecorView()).getText().toString());
        assertEquals(Setup.ID_CONFIG_MENU, PrefManager.getSetupStep(menu));
    }

    @Test
    public void skippingATutorialOpensTheChecklistWhoseItemStartsTheNextTutorial() {
        TutorialCheckListHelper.setCheckListShow(CafeTestSupport.app(), true);
        TutorialCheckListHelper.init(CafeTestSupport.app());
        Intent tutorial = new Intent(CafeTestSupport.app(), TutorialActivity.class)
                .putExtra(ConstantSampleMenu.RECT_OBJECT_KEY, new Rect(10, 10, 100, 60))
                .putExtra(ConstantSampleMenu.VIEW_ID_KEY, R.layout.tutorial_fast_food_dish_modifier_item_0)
                .putExtra(ConstantSampleMenu.TEXT_RES_ID_KEY, R.string.tutorial_quick_order_modifier);
        TutorialActivity activity = CafeTestSupport.start(tutorial);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.btn_skip).performClick();

        Dialog checklist = ShadowDialog.getLatestDialog();
        assertTrue(checklist.isShowing());
        checklist.findViewById(R.id.check_item_view_sales_report).performClick();
        assertEquals(Setup.ID_START_REPORT_TUTORIAL, PrefManager.getSetupStep(activity));
        assertEquals(Cafe.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
