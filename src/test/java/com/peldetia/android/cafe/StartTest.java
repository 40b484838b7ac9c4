package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.intro.SetupIntroActivity;
import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.setting.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void completedSetupShowsTheHomeGrid() throws Exception {
        PrefManager.setSetupSteps(RuntimeEnvironment.getApplication(), Setup.ID_COMPLETE);
        CafeTestSupport.grantPlan(MyPlan.Key.QUEUE);
        Cafe cafe = Robolectric.buildActivity(Cafe.class).setup().get();
        assertNull(shadowOf(cafe).getNextStartedActivity());
        GridView features = cafe.findViewById(R.id.gridViewFeature);
        // every feature icon of the catalogue plus the trailing "add" cell
        assertTrue(features.getAdapter().getCount() > 1);
        assertTrue(DishManager.getInstance() != null);

        // every cell of both grids shows whole on the 1280x800 screen, none only by scrolling its grid
        CafeTestSupport.layOut(cafe);
        for (int id : new int[]{R.id.gridViewFeature, R.id.gridViewConfiguration}) {
            GridView grid = cafe.findViewById(id);
            int[] at = new int[2];
            grid.getLocationInWindow(at);
            assertTrue(at[1] + grid.getHeight() <= 800);
            assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
            for (int i = 0; i < grid.getChildCount(); i++) {
                View cell = grid.getChildAt(i);
                assertTrue(cell.getTop() >= 0 && cell.getBottom() <= grid.getHeight() && cell.getRight() <= 1280);
            }
        }
        // Queue display, in the feature grid's second row, opens the progress station's queue
        Intent queue = CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUEUE);
        assertEquals(BrowseDepartment.class.getName(), queue.getComponent().getClassName());
        assertEquals(BrowseDepartment.INTENT_ACTION_QUEUE, queue.getAction());
    }
}
