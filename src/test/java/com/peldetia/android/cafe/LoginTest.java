package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Employee;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;

import com.welnetia.sdk.setting.PrefManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Operator login with a staff PIN, logout and change password from the status bar. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void addStaff() throws Exception {
        // the free plan allows no staff users: the status bar would only say so
        CafeTestSupport.grantPlan();
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
    }

    private Dialog enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner users = dialog.findViewById(R.id.spinnerUser);
        users.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(pin);
        return dialog;
    }

    @Test
    public void staffPinLogsInOpensTheScreenAndLogoutEndsTheSession() {
        Cafe cafe = CafeTestSupport.startHome();
        assertNull(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION));

        Dialog dialog = enterPin("1234");
        assertTrue(!dialog.isShowing());
        assertEquals("Ann", DishManager.getInstance().getLogin().getUserName());
        Intent next = shadowOf(cafe).getNextStartedActivity();
        assertEquals(BrowseTableMain.class.getName(), next.getComponent().getClassName());
        cafe.refreshLogin();
        assertEquals("Ann", ((TextView) cafe.findViewById(R.id.textViewUser)).getText().toString());

        cafe.onClickLogout(null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DishManager.getInstance().getLogin());
    }

    /** The home grid's Clock in/out with nobody logged in asks for the PIN first. */
    @Test
    public void clockInFromTheHomeGridAsksForThePinFirst() {
        Cafe cafe = CafeTestSupport.startHome();
        CafeTestSupport.tapHomeIcon(cafe, FEATURE.CLOCK_IN_OUT);
        enterPin("1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Employee.ACTION.CLOCK_IN, new Employee(cafe, "ann").getLastActionInfo().getLastAction());
    }

    /**
     * "Others" on a screen the home opens without a sign-in (Queue display) asks for the
     * PIN, then clocks in the user who signed in; the dialogs fit the 1280x800 screen.
     */
    @Test
    public void othersOnTheQueueScreenAsksForThePinThenClocksInWhoSignedIn() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.QUEUE);
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ben", "ben", "5678", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        BrowseDepartment queue = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.QUEUE));
        shadowOf(Looper.getMainLooper()).idle();
        CafeTestSupport.tapWord(queue, "Others");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog pin = ShadowDialog.getLatestDialog();
        Spinner names = pin.findViewById(R.id.spinnerUser);
        EditText password = pin.findViewById(R.id.editTextPassword);
        assertShownWhole(names);
        assertShownWhole(password);
        names.setSelection(((ArrayAdapter<String>) names.getAdapter()).getPosition("Ben"));
        shadowOf(Looper.getMainLooper()).idle();
        password.setText("9999");
        assertTrue(pin.isShowing());
        assertNull(DishManager.getInstance().getLogin());
        password.setText("5678");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog clock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(!pin.isShowing() && clock.isShowing());
        assertShownWhole(clock.getButton(DialogInterface.BUTTON_POSITIVE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Employee.ACTION.CLOCK_IN, new Employee(queue, "ben").getLastActionInfo().getLastAction());
        assertNull(new Employee(queue, "ann").getLastActionInfo());
    }

    /** Auto-logout at 5 seconds; Ann signs in through the Order station and touches the screen, which starts the countdown. */
    private Cafe signInWithAutoLogout() {
        PrefManager.setAutoLogoutTime(CafeTestSupport.app(), 1); // 5 seconds
        Cafe cafe = CafeTestSupport.startHome();
        CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION);
        enterPin("1234");
        cafe.onUserInteraction();
        return cafe;
    }

    /** The view shows whole within the 1280x800 screen. */
    private static void assertShownWhole(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown) && new Rect(0, 0, 1280, 800).contains(shown)
                && shown.width() == view.getWidth() && shown.height() == view.getHeight());
    }

    /** Auto-logout on: Logout during the countdown, then Others' sign-in and Cancel on clock in/out; the countdown still logs out. */
    @Test
    public void othersSignInKeepsTheAutoLogout() {
        Cafe cafe = signInWithAutoLogout();
        CafeTestSupport.tapWord(cafe, "Logout"); // during the countdown: logged out at once
        CafeTestSupport.tapWord(cafe, "Others");
        enterPin("1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(DishManager.getInstance().getLogin());
    }

    @Test
    public void wrongPinKeepsTheScreenClosed() {
        Cafe cafe = CafeTestSupport.startHome();
        CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION);
        Dialog dialog = enterPin("9999");
        assertTrue(dialog.isShowing());
        assertNull(DishManager.getInstance().getLogin());
        assertNull(shadowOf(cafe).getNextStartedActivity());
        assertEquals(cafe.getString(R.string.text_incorrect_password_msg),
                ((TextView) dialog.findViewById(R.id.textViewMsg)).getText().toString());
    }

    @Test
    public void changePasswordFromTheLogoutDialogSavesTheNewPin() {
        Cafe cafe = CafeTestSupport.startHome();
        CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION);
        enterPin("1234");
        cafe.onClickLogout(null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.tvChangePwd).performClick();
        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.et_password)).setText("4321");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4321", new Users(CafeTestSupport.app()).find("Ann").getPassword());
    }

    @Test
    public void idleLogsTheOperatorOut() {
        Cafe cafe = signInWithAutoLogout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Ann", DishManager.getInstance().getLogin().getUserName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(DishManager.getInstance().getLogin());
    }
}
