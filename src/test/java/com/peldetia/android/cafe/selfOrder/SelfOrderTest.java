package com.peldetia.android.cafe.selfOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.Cafe;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.User;
import com.welnetia.sdk.data.Users;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.ModifierName;
import com.welnetia.sdk.storage.name.PricesName;
import com.welnetia.sdk.storage.name.RatingName;
import com.welnetia.sdk.storage.name.SetName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The customer self-order tablet reached from the Cafe home icon. */
@RunWith(RobolectricTestRunner.class)
public class SelfOrderTest {

    private DishManager manager;
    private SelfOrderNew screen;

    @Before
    public void openSelfOrderWithADish() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CafeTestSupport.grantPlan("selfOrder");
        Cafe cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName("Latte");
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        // the modifier options, as the last # block of the description
        dish.setDescription("Coffee#Hot;Iced");
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), 4.5));
        manager.saveDish(dish, false, false, true);

        Intent intent = CafeTestSupport.tapHomeIcon(cafe, FEATURE.TABLET_CUSTOMER_ORDERING);
        assertEquals(SelfOrderNew.class.getName(), intent.getComponent().getClassName());
        screen = CafeTestSupport.start(intent);
        idle();
        // the categories to show: all of them
        answer(DialogInterface.BUTTON_POSITIVE);
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Opens the dish details from its cell in the menu grid, as laid out on the 1280x800 screen. */
    private void openDish(String name) {
        CafeTestSupport.layOut(screen);
        ListView grid = screen.findViewById(R.id.list_view_dishes_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cells = grid.getChildAt(i).findViewById(R.id.grid_layout);
            for (int j = 0; cells.isShown() && j < cells.getChildCount(); j++) {
                TextView dish = cells.getChildAt(j).findViewById(R.id.text_view_name);
                if (name.equals(dish.getText().toString())) {
                    cells.getChildAt(j).findViewById(R.id.layout_container).performClick();
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no cell shows " + name);
    }

    @Test
    public void orderADishAndConfirmItToTheKitchen() {
        openDish("Latte");
        click(R.id.image_button_cart_add);
        ViewGroup modifiers = screen.findViewById(R.id.modifier_container);
        for (int i = 0; i < modifiers.getChildCount(); i++) {
            TextView option = modifiers.getChildAt(i).findViewById(R.id.text_view_radio);
            if ("Iced".equals(option.getText().toString())) {
                option.performClick();
                break;
            }
        }
        click(R.id.button_add_to_order);
        click(R.id.touchable_order);
        click(R.id.touchable_confirm);
        answer(DialogInterface.BUTTON_POSITIVE);

        List<Order> saved = manager.getOrderDataSource().getAllOrder(true, null);
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).getTotalDishCount());
        assertEquals(9.0, saved.get(0).getSubTotalAmount(), 0.001);
        assertEquals("Iced", saved.get(0).getAll(false).get(0).getComment(true, false));

        // the bill of the orders placed at this table
        click(R.id.touchable_bill);
        assertTrue(screen.findViewById(R.id.button_close).isShown());
    }

    @Test
    public void searchCountsTheDishesMatchingPartOfTheName() throws InterruptedException {
        click(R.id.image_button_search);
        EditText search = screen.findViewById(R.id.edit_text_search);
        TextView found = screen.findViewById(R.id.text_view_result_count);
        search.setText("tea");
        waitFor(found, screen.getString(R.string.self_order_search_item_found, 0));
        search.setText("lat");
        waitFor(found, screen.getString(R.string.self_order_search_item_found, 1));
    }

    /** The search runs on its own thread and posts its result back. */
    private static void waitFor(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 240 && !text.equals(view.getText().toString()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void nothingNewIsNotConfirmed() {
        click(R.id.touchable_order);
        click(R.id.touchable_confirm);
        assertEquals(screen.getString(R.string.msg_no_new_order_to_be_processed), ShadowToast.getTextOfLatestToast());
        assertTrue(manager.getOrderDataSource().getAllOrder(true, null).isEmpty());
    }

    @Test
    public void adminExitAsksForTheStaffPin() {
        Users users = new Users(CafeTestSupport.app());
        users.add(new User("Ann", "ann", "1234", "", "", false, true, true, true, 0));
        users.save(CafeTestSupport.app());
        click(R.id.image_button_assistance);
        click(R.id.button_admin);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((Spinner) pin.findViewById(R.id.spinnerUser)).setSelection(1);
        idle();
        EditText password = pin.findViewById(R.id.editTextPassword);
        password.setText("9999");
        idle();
        assertFalse(screen.isFinishing());
        password.setText("1234");
        idle();
        assertTrue(screen.isFinishing());
    }
}
