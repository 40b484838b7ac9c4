package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.v1.CheckOut;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.PricesName;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** J06: table service from Cafe → Order station → table → dishes → CheckOut. */
@RunWith(RobolectricTestRunner.class)
public class TableServiceTest {

    @Before
    public void home() {
        CafeTestSupport.startHome();
    }

    /** A dish as AddDish.onClickSave builds it: name, order, first category and first price name. */
    private static Dish addDish(String name, double price) {
        DishManager manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName(name);
        dish.setOrder(1);
        dish.setDescription("");
        dish.setModifierIndex(-1);
        dish.setEnable(true);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), price));
        dish.setWeightConversion(1.0);
        manager.saveDish(dish, false, false, true);
        return dish;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the program's background tasks finish, until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Cafe → Order station → table "1" → BrowseDish → tap the dish (quick add) → CheckOut. */
    private static CheckOut orderAtTable() throws Exception {
        Cafe cafe = CafeTestSupport.startHome();
        addDish("Coffee", 3.5);
        BrowseTableMain main = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.ORDER_STATION));
        // the tab "Table order" starts BrowseTable with the Intent BrowseTableMain builds for it
        BrowseTable tables = CafeTestSupport.start(new Intent().setClass(main, BrowseTable.class));
        GridView grid = tables.findViewById(R.id.gridViewTable);
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2); // table "1", after the starred and SMS tiles
        Intent toDish = shadowOf(tables).getNextStartedActivity();
        assertEquals(BrowseDish.class.getName(), toDish.getComponent().getClassName());
        BrowseDish browse = CafeTestSupport.start(toDish);
        idle();
        ListView dishes = browse.findViewById(R.id.listView);
        browse.onItemClick(dishes, dishes.getAdapter().getView(1, null, dishes), 1, 1); // row 0 is the category title
        browse.onClickCheckOut(browse.findViewById(R.id.buttonCheckOut));
        return CafeTestSupport.start(shadowOf(browse).getNextStartedActivity());
    }

    /** The order on the checkout screen, as the order data source reads it back. */
    private static Order stored(CheckOut checkOut) {
        Order order = ReflectionHelpers.getField(checkOut, "order");
        return DishManager.getInstance().getOrderDataSource().getOrder(order.getReceiptNo());
    }

    private static Order saveAndExit(CheckOut checkOut) throws Exception {
        checkOut.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_exit));
        waitFor(() -> checkOut.isFinishing() && stored(checkOut).getTotalDishCount() == 1);
        return stored(checkOut);
    }

    @Test
    public void pickTableBrowseDishesAndCheckOutSavesTheOrder() throws Exception {
        Order saved = saveAndExit(orderAtTable());
        assertEquals("1", saved.getTable().getTableNo());
        assertEquals("Coffee", saved.getListAvailableOrders().get(0).getDishName());
        assertEquals(3.5, saved.getListAvailableOrders().get(0).getPriceValue(), 0.001);
    }
}
