package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.home.HomeUIConfiguration.HomeIcon;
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
import org.robolectric.shadows.ShadowAlertDialog;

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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device
    public void theAddCellCustomizesTheHomeFeatures() {
        Cafe cafe = CafeTestSupport.startHome();
        GridView features = cafe.findViewById(R.id.gridViewFeature);
        int icons = features.getAdapter().getCount() - 1;
        CafeTestSupport.tapCell(features, tag -> tag.equals(HomeUIConfiguration.SECTION.FEATURE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.listviewHome);
        assertEquals(icons, list.getAdapter().getCount());

        // at 1280x800 the dialog fits the screen with Ok on it, the longer list scrolling inside
        View decor = dialog.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Rect okAt = new Rect(0, 0, ok.getWidth(), ok.getHeight());
        ((ViewGroup) decor).offsetDescendantRectToMyCoords(ok, okAt);
        assertTrue(decor.getHeight() <= 800 && ok.getHeight() > 0 && okAt.bottom <= decor.getHeight());
        CheckBox queue = rowBox(list, R.string.button_queue_display);
        CheckBox report = rowBox(list, R.string.button_report);

        // Report is fixed: its box is checked and a tap leaves it so
        assertFalse(report.isEnabled());
        long now = SystemClock.uptimeMillis();
        report.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        report.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(report.isChecked());

        assertTrue(queue.isChecked());
        queue.performClick();
        assertFalse(queue.isChecked());
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(cafe, FEATURE.QUEUE));
        assertTrue(shows(cafe, FEATURE.REPORT));
        assertFalse(shows(Robolectric.buildActivity(Cafe.class).setup().get(), FEATURE.QUEUE));
    }

    /** The checkbox of the shown dialog row naming the string, whose name and box have room in the row. */
    private static CheckBox rowBox(ListView list, int name) {
        String word = list.getContext().getString(name);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.tv_name);
            CheckBox box = row.findViewById(R.id.checkBox);
            if (word.equals(text.getText().toString())) {
                assertTrue(text.getLayout().getLineCount() == 1 && text.getRight() <= box.getLeft() && box.getRight() <= list.getWidth());
                return box;
            }
        }
        throw new AssertionError("no row shows " + word);
    }

    private static boolean shows(Cafe cafe, int featureId) {
        GridView features = cafe.findViewById(R.id.gridViewFeature);
        for (int i = 0; i < features.getAdapter().getCount() - 1; i++) {
            if (((HomeIcon) features.getAdapter().getItem(i)).getFeatureId() == featureId) {
                return true;
            }
        }
        return false;
    }
}
