package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.HomeIcon;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.ModifierName;
import com.welnetia.sdk.storage.name.PricesName;
import com.welnetia.sdk.storage.name.RatingName;
import com.welnetia.sdk.storage.name.SetName;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the tests share: the program's start (WelneTia is booted by Robolectric from the manifest),
 * the home grid, and the cloud plan the tests grant from test code.
 */
public final class CafeTestSupport {

    private CafeTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void completeSetup() {
        PrefManager.setSetupSteps(app(), Setup.ID_COMPLETE);
    }

    /** Starts the launcher with setup complete, showing the home grid. */
    public static Cafe startHome() {
        completeSetup();
        freshNameLists();
        return Robolectric.buildActivity(Cafe.class).setup().get();
    }

    /**
     * The name lists (categories, prices ...) are process-wide singletons: in a real process they
     * are made on the process's own database, so each test makes them anew on its own.
     */
    public static void freshNameLists() {
        DishManager manager = DishManager.getInstance();
        try {
            for (Class<?> type : new Class<?>[]{CategoryName.class, DepartmentName.class, ModifierName.class,
                    PricesName.class, RatingName.class, SetName.class}) {
                java.lang.reflect.Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        manager.categoryName = CategoryName.getInstance(manager);
        manager.departmentName = DepartmentName.getInstance(manager);
        manager.modifierName = ModifierName.getInstance(manager);
        manager.pricesName = PricesName.getInstance(manager);
        manager.ratingName = RatingName.getInstance(manager);
        manager.setName = SetName.getInstance(manager);
    }

    /**
     * Taps the home icon of the feature (HomeUIConfiguration.FEATURE) and returns the Intent of the
     * screen it starts, or null when it starts none.
     */
    public static Intent tapHomeIcon(Cafe cafe, int featureId) {
        for (int gridId : new int[]{R.id.gridViewFeature, R.id.gridViewConfiguration}) {
            GridView grid = cafe.findViewById(gridId);
            ListAdapter adapter = grid.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View cell = adapter.getView(i, null, grid);
                if (cell.getTag() instanceof HomeIcon && ((HomeIcon) cell.getTag()).getFeatureId() == featureId) {
                    grid.performItemClick(cell, i, i);
                    return shadowOf(cafe).getNextStartedActivity();
                }
            }
        }
        throw new AssertionError("no home icon for feature " + featureId);
    }

    /** Starts the screen an Intent names, as Android would. */
    public static <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Grants a paid cloud plan as the cloud would store it, with each named feature set to the
     * given value (MyPlan.Key names, e.g. "inventory"). Test code only: the app itself never
     * grants a plan.
     */
    public static void grantPlan(String... features) throws Exception {
        JSONObject plan = new JSONObject();
        plan.put("planType", 1);
        plan.put("planName", "test");
        plan.put("enable", true);
        plan.put("planExpiry", System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        plan.put("devices", 10);
        plan.put("userManagement", 10);
        plan.put("menuItem", -1);
        for (String feature : features) {
            plan.put(feature, -1);
        }
        JSONObject store = new JSONObject();
        store.put("plan", plan);
        PrefManager.getDefaultSharedPreferences(app()).edit().putString("pref_user_plan", store.toString()).commit();
    }

    /** Grants the paid plan with one feature at the given level (as grantPlan, test code only). */
    public static void grantPlanLevel(String feature, int level) throws Exception {
        grantPlan();
        JSONObject store = new JSONObject(PrefManager.getDefaultSharedPreferences(app()).getString("pref_user_plan", null));
        store.getJSONObject("plan").put(feature, level);
        PrefManager.getDefaultSharedPreferences(app()).edit().putString("pref_user_plan", store.toString()).commit();
    }

    /** Runs the main looper for about two seconds, while the app's background threads finish. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the Parse stand-in (stubs/parse-server) if it is not running yet. */
    public static void startParseServer() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/parse-server/start.sh").inheritIO().start().waitFor());
    }

    /** Runs the main looper until the condition holds (for at most a minute), then once more; fails if it never holds. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(done, () -> shadowOf(Looper.getMainLooper()).idle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same, moving the main looper's clock on 100 ms a round, for what the app posts with a delay. */
    public static void waitForClock(BooleanSupplier done) {
        waitFor(done, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
    }

    private static void waitFor(BooleanSupplier done, Runnable idle) {
        long end = System.currentTimeMillis() + 60000;
        boolean held; // asked once a round: a condition may take what it finds
        while (!(held = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            idle.run();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", held);
    }

    /** Taps the cell of the grid whose tag matches, as the user's finger would; the caller idles. */
    public static void tapCell(GridView grid, Predicate<Object> match) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getTag() != null && match.test(cell.getTag())) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        throw new AssertionError("no such cell");
    }

    /** Saves a dish the way AddDish builds it: name, the first category, one price; returns its id. */
    public static long saveDish(String name, double price) {
        DishManager manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName(name);
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), price));
        manager.saveDish(dish, false, false, true);
        for (Dish saved : manager.listDish()) {
            if (name.equals(saved.getName())) {
                return saved.getId();
            }
        }
        throw new AssertionError("dish not saved");
    }

    /** Taps the shown view of the screen that shows the word (a button the code binds no id to), as a user would. */
    public static void tapWord(Activity screen, String word) {
        if (!tappedWord(screen.getWindow().getDecorView(), word)) {
            throw new AssertionError("no view shows " + word);
        }
    }

    private static boolean tappedWord(View view, String word) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof android.widget.TextView && word.equals(((android.widget.TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (tappedWord(((android.view.ViewGroup) view).getChildAt(i), word)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lays the screen out on the 1280x800 display the README's start command draws. */
    public static View layOut(Activity screen) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        return root;
    }

    /*
     * Host shadows, named in robolectric.properties: Robolectric's own TabHost and TabActivity shadows
     * keep tabs in a list and draw no tab strip, and its ActivityThread can't start an activity inside
     * a LocalActivityManager. With these, TabHost, TabSpec and TabActivity run Android's code, and the
     * LocalActivityManager starts a tab's activity through Robolectric, pausing the tab left.
     */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @org.robolectric.annotation.Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
    }

    @org.robolectric.annotation.Implements(android.app.LocalActivityManager.class)
    public static class TabActivities {
        private final java.util.Map<String, org.robolectric.android.controller.ActivityController<Activity>> tabs = new java.util.HashMap<>();
        private String current;

        @org.robolectric.annotation.Implementation
        protected android.view.Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            if (current != null && !current.equals(id)) tabs.get(current).pause();
            if (!tabs.containsKey(id)) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                tabs.put(id, Robolectric.buildActivity((Class<Activity>) type, intent).create().start().postCreate(null));
            }
            if (!id.equals(current)) tabs.get(id).resume();
            current = id;
            return tabs.get(id).get().getWindow();
        }

        @org.robolectric.annotation.Implementation
        protected Activity getActivity(String id) {
            return tabs.containsKey(id) ? tabs.get(id).get() : null;
        }

        @org.robolectric.annotation.Implementation
        protected Activity getCurrentActivity() {
            return getActivity(current);
        }
    }
}
