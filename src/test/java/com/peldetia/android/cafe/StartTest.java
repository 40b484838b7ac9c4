package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v1.setup.intro.SetupIntroActivity;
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
