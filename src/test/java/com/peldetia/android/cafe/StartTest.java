package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.intro.SetupIntroActivity;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunGoesFromCafeThroughSetupToTheIntro() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WelneTia);
        Cafe cafe = Robolectric.buildActivity(Cafe.class).setup().get();
        Intent setup = shadowOf(cafe).getNextStartedActivity();
        assertEquals(Setup.class.getName(), setup.getComponent().getClassName());

        Setup router = Robolectric.buildActivity(Setup.class, setup).setup().get();
        Intent intro = shadowOf(router).getNextStartedActivity();
        assertEquals(SetupIntroActivity.class.getName(), intro.getComponent().getClassName());

        // both first-run buttons have room on the 1280x800 screen, and New user goes on to register
        SetupIntroActivity screen = CafeTestSupport.start(intro);
        CafeTestSupport.layOut(screen);
        for (int id : new int[]{R.id.button_new_user, R.id.button_existing_user}) {
            View button = screen.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= 800);
        }
        screen.findViewById(R.id.button_new_user).performClick();
        assertEquals(SetupOnlineRegisterV3.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void completedSetupShowsTheHomeGrid() {
        PrefManager.setSetupSteps(RuntimeEnvironment.getApplication(), Setup.ID_COMPLETE);
        Cafe cafe = Robolectric.buildActivity(Cafe.class).setup().get();
        assertNull(shadowOf(cafe).getNextStartedActivity());
        GridView features = cafe.findViewById(R.id.gridViewFeature);
        // every feature icon of the catalogue plus the trailing "add" cell
        assertTrue(features.getAdapter().getCount() > 1);
        assertTrue(DishManager.getInstance() != null);
    }
}
