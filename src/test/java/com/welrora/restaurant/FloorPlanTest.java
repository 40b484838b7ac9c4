package com.welrora.restaurant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.AddDish;
import com.peldetia.android.cafe.BrowseDish;
import com.peldetia.android.cafe.BrowseEditDish;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.helper.EventListView;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.CheckOut;
import com.peldetia.android.cafe.v3.menuViewByTable.MenuViewByTableActivity;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.DishFilter;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupTable;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Cafe → Floor view (editor for admins, table screen for waiters); menu by table. */
@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    /** Spinners select as Android does: after layout, with the selected view. */
    @BeforeClass
    public static void realSpinnerSelection() {
        System.setProperty(REAL_SPINNER, "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        System.clearProperty(REAL_SPINNER);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void press(EditText field, int... keys) {
        for (int key : keys) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Clicks the button with this text, which reaches its android:onClick handler. */
    private static void press(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** An admin creates a floor, places two tables from the palette, drags one and saves. */
    @Test
    public void adminLaysOutAFloorAndSavesIt() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.QUICK_ORDER);
        Cafe cafe = CafeTestSupport.startHome();
        MainActivity editor = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_FLOOR_VIEW));
        AlertDialog create = dialog();
        type(create, R.id.et_floor_name, "Hall");
        type(create, R.id.et_row, "3");
        type(create, R.id.et_column, "4");
        ok(create);

        ((ViewGroup) editor.findViewById(R.id.gridview)).getChildAt(0).performClick();
        type(dialog(), R.id.et_table_no, "1, 2");
        ok(dialog());
        ViewGroup canvas = editor.findViewById(R.id.relative_bottom_gridlayout);
        View second = canvas.getChildAt(canvas.getChildCount() - 1);
        touch(second, MotionEvent.ACTION_DOWN, 10, 10);
        touch(second, MotionEvent.ACTION_MOVE, 110, 90);
        touch(second, MotionEvent.ACTION_UP, 110, 90);
        idle();
        press(editor, editor.getString(R.string.button_save));

        List<FloorTable> saved = Floor.getFloorBy(editor, "Hall").floorTableArrayList;
        assertEquals(2, saved.size());
        assertEquals("2", saved.get(1).name);
        // dropped where the finger left it, snapped to a fifth (16 px) of an 80 px grid cell
        assertEquals(96f, saved.get(1).x, 0.1);
    }

    /** A floor of 0 rows is refused: a table dragged on it would divide the grid by 0 rows. */
    @Test
    public void floorOfZeroRowsIsRefused() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.QUICK_ORDER);
        MainActivity editor = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.ORDER_FLOOR_VIEW));
        type(dialog(), R.id.et_floor_name, "Hall");
        type(dialog(), R.id.et_row, "0");
        type(dialog(), R.id.et_column, "4");
        ok(dialog());
        assertTrue(Floor.getSavedObjectFromPreference(editor).isEmpty());
    }

    /** Staff Boss (admin) and Ann (waiter, PIN 1234); a saved floor with tables 5 and 6. */
    private static Cafe homeWithStaffAndFloor() throws Exception {
        CafeTestSupport.grantPlan(MyPlan.Key.QUICK_ORDER);
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Boss", "boss", "9999", "", "", true, true, true, true, 100));
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        Floor hall = new Floor("1", "Hall", 2, 3);
        for (String name : new String[]{"5", "6"}) {
            FloorTable table = new FloorTable(Table.elements().get(0), 0);
            table.name = name;
            hall.floorTableArrayList.add(table);
        }
        hall.saveObjectToSharedPreference(CafeTestSupport.app());
        return CafeTestSupport.startHome();
    }

    /** Ann signs in through the PIN dialog of the Floor view icon; the editor sends her on. */
    private static TableDetailsActivity waiterOpensFloorView(Cafe cafe) {
        CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_FLOOR_VIEW);
        AlertDialog pin = dialog();
        ((Spinner) pin.findViewById(R.id.spinnerUser)).setSelection(2);
        idle();
        type(pin, R.id.editTextPassword, "1234");
        MainActivity editor = CafeTestSupport.start(shadowOf(cafe).getNextStartedActivity());
        return CafeTestSupport.start(shadowOf(editor).getNextStartedActivity());
    }

    private static FloorView table(TableDetailsActivity screen, String name) {
        ViewGroup canvas = screen.findViewById(R.id.liner_gridlayout1);
        for (int i = 0; i < canvas.getChildCount(); i++) {
            View child = canvas.getChildAt(i);
            if (child instanceof FloorView && name.equals(((FloorView) child).tv_table_no.getText().toString())) {
                return (FloorView) child;
            }
        }
        throw new AssertionError("no table " + name);
    }

    /** A waiter opens the floor view; an empty table starts an order, a served one is billed; event log. */
    @Test
    public void waiterOrdersAtAnEmptyTableAndBillsAServedOne() throws Exception {
        Cafe cafe = homeWithStaffAndFloor();
        DishManager manager = DishManager.getInstance();
        Order served = new Order();
        served.getTable().setTable("6");
        OrderDetail line = new OrderDetail(1, manager.pricesName.get().get(0).getName(), 4.0, System.currentTimeMillis());
        line.setQuantity(1);
        served.addDetail(line, false, false);
        new AsyncTaskCheckOut(cafe, manager, served, false, null).execute(0).get();
        idle();

        TableDetailsActivity tables = waiterOpensFloorView(cafe);
        for (int i = 0; i < 300 && !(table(tables, "6").getTag() instanceof GroupTable); i++) {
            Thread.sleep(20);
            idle();
        }
        table(tables, "5").performClick();
        assertEquals(BrowseDish.class.getName(), started(tables));
        assertEquals("5", manager.getCurOrder().getTable().getTableNo());

        table(tables, "6").performClick();
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(CheckOut.class.getName(), started(tables));
        assertEquals(served.getReceiptNo(), manager.getCurOrder().getReceiptNo());
        press(tables, "Event");
        assertEquals(EventListView.class.getName(), started(tables));
    }

    /** The plan is edited by admins only; a floor needs a name, rows and columns. */
    @Test
    public void floorPlanEditingIsRefusedToWaitersAndToEmptyFields() throws Exception {
        TableDetailsActivity tables = waiterOpensFloorView(homeWithStaffAndFloor());
        tables.findViewById(R.id.act_tb_img_add).performClick();
        assertNull(started(tables));
        assertEquals(tables.getString(R.string.msg_edit_no_permission), ShadowToast.getTextOfLatestToast());

        // with no staff saved, everyone is admin
        new Users().save(tables);
        DishManager.getInstance().logout();
        Floor.clearPref(tables);
        MainActivity editor = CafeTestSupport.start(new Intent(tables, MainActivity.class));
        type(dialog(), R.id.et_floor_name, "Patio");
        type(dialog(), R.id.et_row, "2");
        ok(dialog());
        assertTrue(Floor.getSavedObjectFromPreference(editor).isEmpty());
    }

    private static void saveDish(String name, Name category) {
        Dish dish = new Dish();
        dish.setName(name);
        dish.setEnable(true);
        dish.addCategory(new Category(category.getId()));
        DishManager.getInstance().saveDish(dish, false, false, true);
    }

    /** Edit menu → view by table lists the dishes, filters them by category, adds an item. */
    @Test
    public void menuViewByTableListsFiltersAndAddsDishes() throws Exception {
        CafeTestSupport.grantPlan();
        Cafe cafe = CafeTestSupport.startHome();
        List<Name> categories = DishManager.getInstance().categoryName.get();
        saveDish("Latte", categories.get(0));
        saveDish("Tea", categories.get(1));
        BrowseEditDish menu = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.EMENU));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_table_view));
        MenuViewByTableActivity byTable = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ListView rows = byTable.findViewById(R.id.gridview1);
        assertEquals(3, rows.getAdapter().getCount()); // the column titles, then each dish
        CafeTestSupport.layOut(byTable);
        assertEquals(3, rows.getChildCount()); // all three rows show at 1280x800
        assertTrue(rows.getChildAt(2).isShown() && rows.getChildAt(2).getBottom() <= rows.getHeight());

        byTable.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_by_category));
        AlertDialog filter = dialog();
        ListView names = filter.findViewById(R.id.lv);
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if (!categories.get(1).equals(names.getAdapter().getItem(i))) {
                names.getAdapter().getView(i, null, names).findViewById(R.id.checkBox).performClick();
            }
        }
        ok(filter);
        assertEquals(2, rows.getAdapter().getCount());
        ViewGroup nameColumn = rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout1);
        assertEquals("Tea", ((TextView) nameColumn.getChildAt(1)).getText().toString());

        byTable.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_new));
        assertEquals(AddDish.class.getName(), started(byTable));
    }

    /** View by table, filtered by category → a long press selects the dish its row shows. */
    @Test
    public void menuViewByTableLongPressSelectsTheFilteredRowsDish() throws Exception {
        DishFilter.getInstance().clearCategoryFilter(); // the filter is process-wide: start and end unfiltered
        CafeTestSupport.grantPlan();
        Cafe cafe = CafeTestSupport.startHome();
        List<Name> categories = DishManager.getInstance().categoryName.get();
        saveDish("Latte", categories.get(0));
        saveDish("Tea", categories.get(1));
        BrowseEditDish menu = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.EMENU));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_table_view));
        MenuViewByTableActivity byTable = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ListView rows = byTable.findViewById(R.id.gridview1);
        byTable.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_by_category));
        AlertDialog filter = dialog();
        ListView names = filter.findViewById(R.id.lv);
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if (!categories.get(1).equals(names.getAdapter().getItem(i))) {
                names.getAdapter().getView(i, null, names).findViewById(R.id.checkBox).performClick();
            }
        }
        ok(filter);
        assertEquals(2, rows.getAdapter().getCount()); // the column titles, then Tea

        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 0);
        idle();
        int gray = byTable.getColor(R.color.gray);
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            String name = ((TextView) ((ViewGroup) row.findViewById(R.id.layout1)).getChildAt(1)).getText().toString();
            ColorDrawable background = (ColorDrawable) row.findViewById(R.id.mainSection).getBackground();
            assertEquals(name, "Tea".equals(name), background.getColor() == gray);
        }
        DishFilter.getInstance().clearCategoryFilter();
    }

    /** Field to view → tap a column's name → its width; an empty width is refused, letters can't be typed, 150 is kept. */
    @Test
    public void menuViewByTableColumnWidthTakesDigitsAndRefusesAnEmptyWidth() throws Exception {
        CafeTestSupport.grantPlan();
        BrowseEditDish menu = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.EMENU));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_by_table_view));
        MenuViewByTableActivity byTable = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        byTable.onOptionsItemSelected(new RoboMenuItem(R.id.action_field_to_view));
        ListView columns = dialog().findViewById(R.id.lv);
        View row = columns.getAdapter().getView(0, null, columns);
        row.findViewById(R.id.textViewName).performClick(); // the column "Name"
        AlertDialog width = dialog();
        type(width, R.id.et_width, "");
        ok(width);
        assertEquals("Please Enter Width", ShadowToast.getTextOfLatestToast());
        assertTrue(width.isShowing());
        EditText field = width.findViewById(R.id.et_width);
        press(field, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C);
        assertEquals("", field.getText().toString());
        press(field, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0);
        assertEquals("150", field.getText().toString());
        ok(width);
        assertEquals("Name (150px)", ((TextView) columns.getAdapter().getView(0, null, columns).findViewById(R.id.textViewName)).getText().toString());
    }
}
