package com.peldetia.android.cafe;

import static com.peldetia.android.cafe.CafeTestSupport.saveDish;
import static com.peldetia.android.cafe.CafeTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ALBENEX.twoWayGridView.TwoWayGridView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.quickOrderCustomize.ProfileActivity;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.peldetia.android.cafe.v1.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.storage.name.CategoryName;
import com.welnetia.sdk.storage.name.DepartmentName;
import com.welnetia.sdk.storage.name.ModifierName;
import com.welnetia.sdk.storage.name.PricesName;
import com.welnetia.sdk.storage.name.RatingName;
import com.welnetia.sdk.storage.name.SetName;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

/** The quick-order screen reached from the Cafe home icon. */
@RunWith(RobolectricTestRunner.class)
public class QuickOrderTest {

    private DishManager manager;
    private BrowseQuick quick;

    @Before
    public void openQuickOrderWithADish() {
        Cafe cafe = CafeTestSupport.startHome();
        manager = DishManager.getInstance();
        saveDish("Latte", 4.5);
        saveDish("Tea", 3.0);

        Intent intent = CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER);
        assertEquals(BrowseQuick.class.getName(), intent.getComponent().getClassName());
        quick = CafeTestSupport.start(intent);
        idle();
    }

    private void tap(Predicate<Object> match) {
        CafeTestSupport.tapCell(quick.findViewById(R.id.gridViewOrder), match);
        idle();
    }

    private void tapDish() {
        tapDish("Latte");
    }

    private void tapDish(String name) {
        tap(t -> t instanceof PriceDish && ((PriceDish) t).getDish().getName().equals(name));
    }

    private void tapAction(int mode) {
        tap(t -> t instanceof QuickDishItemAdapterV2.Container && ((QuickDishItemAdapterV2.Container) t).getMode() == mode);
    }

    /** Dish buttons, then Save & send; no kitchen printer is set up. */
    @Test
    public void takeAnOrderAndSendItToTheKitchen() {
        // the dish grid and Paid have room on the 1280x800 screen
        CafeTestSupport.layOut(quick);
        for (int id : new int[] {R.id.gridViewOrder, R.id.layoutPaidOrder}) {
            View v = quick.findViewById(id);
            assertTrue(v.getHeight() > 0 && v.getWidth() > 0);
        }
        tapDish();
        tapDish();
        tapAction(-110);

        List<Order> pending = manager.getOrderDataSource().getAllOrder(true, null);
        assertEquals(1, pending.size());
        Order saved = pending.get(0);
        assertEquals(2, saved.getTotalDishCount());
        assertEquals(9.0, saved.getSubTotalAmount(), 0.001);
    }

    /** At 1280x800 the order header leaves room for both lines; the dish cells fit five rows. */
    @Test
    public void bothOrderLinesAndRowsOfDishCellsShow() {
        tapDish("Latte");
        tapDish("Tea");
        CafeTestSupport.layOut(quick);
        ListView lines = quick.findViewById(R.id.listViewOrderDetail);
        int shown = 0;
        for (int i = 0; i < lines.getChildCount(); i++) {
            View row = lines.getChildAt(i);
            if (row.getTag() instanceof com.welnetia.sdk.data.OrderDetail && row.getBottom() <= lines.getHeight()) {
                shown++;
            }
        }
        assertEquals(2, shown);
        GridView grid = quick.findViewById(R.id.gridViewOrder);
        View cell = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() instanceof PriceDish) {
                cell = grid.getChildAt(i);
            }
        }
        assertTrue(grid.getHeight() / cell.getHeight() >= 5);
        assertTrue(cell.findViewById(R.id.textShowPiceValue).isShown());
        assertTrue(!cell.findViewById(R.id.textViewCategory).isShown());
    }

    /** Save with nothing ordered, then a dish: the dish is kept and saved as the order. */
    @Test
    public void aDishAfterAnEmptySaveIsKept() {
        tapAction(-110);
        tapDish();
        tapAction(-110);

        List<Order> pending = manager.getOrderDataSource().getAllOrder(true, null);
        assertEquals(1, pending.size());
        assertEquals(1, pending.get(0).getTotalDishCount());
    }

    /** Tenders the amount in the first payment row and taps Paid. */
    private Order pay(String tender) {
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        ((BrowseQuick.PaymentHolder) payment.getChildAt(0).getTag()).eP.setText(tender);
        quick.findViewById(R.id.layoutPaidOrder).performClick();
        idle();
        List<Order> paid = manager.getOrderDataSource().getAllOrder(false, null);
        assertEquals(1, paid.size());
        return paid.get(0);
    }

    /** Taps the total of the paid order and answers its dialog with the button. */
    private Order answerTotal(int button) {
        quick.findViewById(R.id.ll_browse_quick_total).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
        return manager.getOrderDataSource().getOrder(quick.adpterOrderDetail.getExistOrder().getReceiptNo());
    }

    /** Tender in the payment row, Paid. */
    @Test
    public void chargeTheOrderGivesChangeAndStoresItPaid() {
        tapDish();
        Order paid = pay("10");
        assertEquals(7, paid.getStatus());
        // 4.50 plus the 10% service charge, tendered with 10.00
        assertEquals(4.95, paid.getPaidMode().getPaidAmount(false), 0.001);
        assertEquals(10.0, paid.getPaidMode().getTenderAmount(), 0.001);
    }

    /** With a 7% tax2 beside the 10% tax1, both are charged: Tea 3.00 comes to 3.51. */
    @Test
    public void bothTaxesAreAddedToTheTotal() {
        tapDish("Tea");
        Order order = quick.adpterOrderDetail.getExistOrder();
        order.setTax2("GST", 7, false);
        assertEquals(3.51, order.getTotalAmount(), 0.001);
    }

    /** "Pending / paid" lists the paid orders, again the pending ones: each row shows its own payment, with room. */
    @Test
    public void thePaidAndPendingListsShowEachOrdersOwnPayment() {
        tapDish();
        Order paid = pay("10");
        tapDish("Tea");
        tapAction(-110);
        int[] payment = {R.id.textViewTitle4, R.id.textViewTitle5, R.id.textViewTitle7, R.id.textViewTitle8};
        CafeTestSupport.tapWord(quick, "Pending / paid");
        idle();
        View row = listedRow(paid);
        for (int id : payment) {
            TextView text = row.findViewById(id);
            int[] at = new int[2];
            text.getLocationInWindow(at);
            assertTrue(text.isShown() && text.getWidth() > 0 && at[0] + text.getWidth() <= 1280 && at[1] + text.getHeight() <= 800);
        }
        assertEquals(quick.getString(R.string.cashier_text, paid.getUser("PAID")), ((TextView) row.findViewById(R.id.textViewTitle4)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.textViewTitle7)).getText().toString().endsWith("Cash"));
        assertEquals(manager.formatPrice(paid.getPrintedTotal(), true), ((TextView) row.findViewById(R.id.textViewTitle8)).getText().toString());
        CafeTestSupport.tapWord(quick, "Pending / paid");
        idle();
        row = listedRow(manager.getOrderDataSource().getAllOrder(true, null).get(0));
        for (int id : payment) {
            assertFalse(row.findViewById(id).isShown());
        }
    }

    /** The shown row of the order list that holds the order, laid out at 1280x800. */
    private View listedRow(Order order) {
        CafeTestSupport.layOut(quick);
        ListView orders = quick.findViewById(R.id.listViewOrder);
        for (int i = 0; i < orders.getChildCount(); i++) {
            View row = orders.getChildAt(i);
            if (row.getTag() instanceof Order && ((Order) row.getTag()).getReceiptNo() == order.getReceiptNo()) {
                return row;
            }
        }
        throw new AssertionError("order not listed");
    }

    /** With two tender rows, one key typed into either row is taken as a scan. */
    @Test
    public void aKeyInEitherOfTwoTenderRowsGoesToTheSearch() {
        tapDish();
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        payment.getChildAt(0).findViewById(R.id.buttonAddPayment).performClick();
        assertEquals(2, payment.getChildCount());
        for (int i = 0; i < 2; i++) {
            EditText tender = ((BrowseQuick.PaymentHolder) payment.getChildAt(i).getTag()).eP;
            tender.setText("5");
            assertEquals("", tender.getText().toString());
        }
        assertEquals(View.VISIBLE, quick.findViewById(R.id.layoutSearch).getVisibility());
    }

    /** The total of a paid order offers Reopen and Void. */
    @Test
    public void reopenAPaidOrderFromItsTotal() {
        tapDish();
        pay("5");
        assertEquals(6, answerTotal(DialogInterface.BUTTON_POSITIVE).getStatus());
    }

    @Test
    public void voidingAPaidOrderCancelsEveryLine() {
        tapDish();
        pay("5");
        Order voided = answerTotal(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(8, voided.getStatus());
        assertEquals(8, voided.getAll(false).get(0).getStatus());
    }

    /** The last item's edit dialog. */
    @Test
    public void changeTheQuantityAndNoteOfTheLastItem() {
        tapDish();
        quick.findViewById(R.id.layoutLastDish).findViewById(R.id.textViewPrice).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTextOrderQty)).setText("3");
        ((EditText) edit.findViewById(R.id.editTextComment)).setText("less ice");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tapAction(-110);

        Order saved = manager.getOrderDataSource().getAllOrder(true, null).get(0);
        assertEquals(13.5, saved.getSubTotalAmount(), 0.001);
        assertEquals(3, saved.getAll(false).get(0).getQuantity());
        assertTrue(saved.getAll(false).get(0).getComment(true, false).contains("less ice"));
    }

    /** Order header → order actions → split → pick a line. */
    @Test
    public void splitOneLineOffToANewOrder() throws Exception {
        // the cloud grants advance billing as 1 (grantPlan writes -1, "unlimited")
        CafeTestSupport.grantPlanLevel("advanceBill", 1);
        tapDish("Latte");
        tapDish("Tea");
        tapAction(-110);
        ListView lines = quick.findViewById(R.id.listViewOrderDetail);
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            View row = lines.getAdapter().getView(i, null, lines);
            if (row.getTag() instanceof View) {
                lines.performItemClick(row, i, i);
                break;
            }
        }
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // split
        idle();
        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = (ListView) shadowOf(select).getView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        List<Order> orders = manager.getOrderDataSource().getAllOrder(true, null);
        assertEquals(2, orders.size());
        assertEquals(1, orders.get(0).getAll(false).size());
        assertEquals(1, orders.get(1).getAll(false).size());
    }

    /** Two dishes share a lower-case barcode; typing it in the search field offers both. */
    @Test
    public void aBarcodeTwoDishesShareOffersBoth() {
        for (String name : new String[] {"Mocha", "Cocoa"}) {
            Dish dish = manager.getDish(saveDish(name, 5.0));
            dish.setBarcode("cafe12");
            manager.saveDish(dish, false, false, true);
        }
        BrowseQuick again = CafeTestSupport.start(quick.getIntent());
        idle();
        ((EditText) again.findViewById(R.id.editTextSearch)).setText("cafe12");
        idle();

        AlertDialog select = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, select.getListView().getCount());
    }

    /** A dish whose price name has the ND marker before its PROMO tag goes into the order on a tap. */
    @Test
    public void aPromoPriceAfterTheNdMarkerIsOrdered() {
        String priceName = "Pair [ND] [PROMO:Q:2:P:5.00:Pair]";
        manager.pricesName.add(priceName, true, true);
        Dish dish = new Dish();
        dish.setName("Scone");
        dish.setEnable(true);
        dish.setModifierIndex(-1);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        for (Name name : manager.pricesName.get()) {
            if (priceName.equals(name.getName())) {
                dish.addPrice(new Price(name.getId(), 3.0));
            }
        }
        manager.saveDish(dish, false, false, true);
        quick = CafeTestSupport.start(quick.getIntent());
        idle();
        tapDish("Scone");

        assertEquals(1, quick.adpterOrderDetail.getExistOrder().getTotalDishCount());
    }

    /** A tender that is no number gets the payment row's own message. */
    @Test
    public void aTenderThatIsNoNumberIsRefused() {
        tapDish();
        LinearLayout payment = quick.findViewById(R.id.layout_payment);
        EditText tender = ((BrowseQuick.PaymentHolder) payment.getChildAt(0).getTag()).eP;
        tender.setText("7.x");
        assertEquals("Invalid Paid Value!", String.valueOf(tender.getError()));
    }

    /** Setup → the screen of the preference with the key. */
    private static Intent openSetting(String key) {
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference(key));
        return shadowOf(setup).getNextStartedActivity();
    }

    /** Setup "ordering_profile" → the profile list, with the device's first profile. */
    private ProfileActivity openProfilesWithOne() {
        return CafeTestSupport.start(openSetting("ordering_profile"));
    }

    /** Taps the editor's first page button and copies from the first choice: a new page "Page 1". */
    private static void addPage(QuickOrderCustomizationActivity editor) {
        GridView pages = editor.findViewById(R.id.grid_add_page);
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.btn_page).performClick();
        ListView copyFrom = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        copyFrom.performItemClick(row(copyFrom, 0), 0, 0);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A new profile gets an empty page in the editor and is saved with it. */
    @Test
    public void customiseAQuickOrderProfileWithAPage() {
        ProfileActivity profiles = openProfilesWithOne();
        row(profiles.findViewById(R.id.lv_profile), 0).findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(profiles).getNextStartedActivityForResult().intent;
        QuickOrderCustomizationActivity editor = CafeTestSupport.start(edit);
        addPage(editor);
        editor.findViewById(R.id.buttonSave).performClick();
        shadowOf(profiles).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        Profile saved = Profile.getProfileListFromPreference(quick).get(0);
        assertEquals("Page 1", saved.getPages().get(0).getPage_name());
        assertEquals("Page 1", saved.getDefaultPage());
    }

    /** On a new device, Device setting's Quick order tab, Customize edits the first profile. */
    @Test
    public void customizeFromDeviceSettingEditsTheFirstProfile() {
        Activity device = CafeTestSupport.start(openSetting("device_setting"));
        idle();
        ((TabHost) device.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(2).performClick();
        device.findViewById(R.id.btn_customize).performClick();
        QuickOrderCustomizationActivity editor = CafeTestSupport.start(shadowOf(device).getNextStartedActivity());
        addPage(editor);
        editor.findViewById(R.id.buttonSave).performClick();

        List<Profile> saved = Profile.getProfileListFromPreference(quick);
        assertEquals(1, saved.size());
        assertEquals("Page 1", saved.get(0).getPages().get(0).getPage_name());
    }

    /** A new page of the editor, selected, and its property dialog opened. */
    private static AlertDialog openPageProperties(QuickOrderCustomizationActivity editor) {
        addPage(editor);
        GridView pages = editor.findViewById(R.id.grid_add_page);
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.btn_page).performClick();
        idle();
        editor.findViewById(R.id.edit_group).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The Columns field takes digits only, as typed; Save with it empty is refused with its message. */
    @Test
    public void theColumnsOfAPageTakeDigitsAndAnEmptyOneIsRefused() {
        ProfileActivity profiles = openProfilesWithOne();
        row(profiles.findViewById(R.id.lv_profile), 0).findViewById(R.id.btn_edit).performClick();
        AlertDialog properties = openPageProperties(CafeTestSupport.start(shadowOf(profiles).getNextStartedActivityForResult().intent));
        EditText columns = properties.findViewById(R.id.et_no_of_column);
        columns.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        assertEquals("", columns.getText().toString());
        ((EditText) properties.findViewById(R.id.et_no_of_lines)).setText("200");
        ((EditText) properties.findViewById(R.id.et_no_row)).setText("2");
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(quick.getString(R.string.msg_enter_no_column), ShadowToast.getTextOfLatestToast());
        assertTrue(properties.isShowing());
        columns.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        assertEquals("3", columns.getText().toString());
    }

    /** On a large screen a page given its grid properties shows its cells; a cell opens the function-button dialog. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aCellOfAPageOpensTheFunctionButtonDialog() {
        ProfileActivity profiles = openProfilesWithOne();
        row(profiles.findViewById(R.id.lv_profile), 0).findViewById(R.id.btn_edit).performClick();
        QuickOrderCustomizationActivity editor = CafeTestSupport.start(shadowOf(profiles).getNextStartedActivityForResult().intent);
        AlertDialog properties = openPageProperties(editor);
        int[] fields = {R.id.et_no_of_lines, R.id.et_no_of_column, R.id.et_no_row, R.id.et_space_between_grid,
                R.id.et_thickness_border, R.id.et_bg_color, R.id.et_border_color};
        String[] values = {"200", "3", "2", "5", "1", "#ffffff", "#000000"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) properties.findViewById(fields[i])).setText(values[i]);
        }
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        TwoWayGridView preview = editor.findViewById(R.id.grid_preview);
        assertEquals(6, preview.getAdapter().getCount());
        preview.performItemClick(preview.getAdapter().getView(0, null, preview), 0, 0);
        idle();
        assertEquals(4, ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.rg_function)).getChildCount());
    }

    /** The default page renamed in its properties is saved as the default under its new name. */
    @Test
    public void aRenamedDefaultPageStaysTheDefault() {
        ProfileActivity profiles = openProfilesWithOne();
        row(profiles.findViewById(R.id.lv_profile), 0).findViewById(R.id.btn_edit).performClick();
        QuickOrderCustomizationActivity editor = CafeTestSupport.start(shadowOf(profiles).getNextStartedActivityForResult().intent);
        AlertDialog properties = openPageProperties(editor);
        ((CheckBox) properties.findViewById(R.id.checkbox_default_page)).setChecked(true);
        int[] fields = {R.id.et_group_name, R.id.et_no_of_lines, R.id.et_no_of_column, R.id.et_no_row, R.id.et_space_between_grid,
                R.id.et_thickness_border, R.id.et_bg_color, R.id.et_border_color};
        String[] values = {"Drinks", "200", "3", "2", "5", "1", "#ffffff", "#000000"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) properties.findViewById(fields[i])).setText(values[i]);
        }
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.buttonSave).performClick();

        Profile saved = Profile.getProfileListFromPreference(quick).get(0);
        assertEquals("Drinks", saved.getPages().get(0).getPage_name());
        assertEquals("Drinks", saved.getDefaultPage());
    }

    /** A profile exported to the backup folder imports back as a second profile. */
    @Test
    public void anExportedProfileImportsBack() {
        ProfileActivity profiles = openProfilesWithOne();
        // the backup folder the user chose in the backup settings
        PrefManager.setDataBackupFolder(quick, android.os.Environment.getExternalStorageDirectory().getPath());
        row(profiles.findViewById(R.id.lv_profile), 0).findViewById(R.id.btn_export).performClick();
        idle();
        profiles.findViewById(R.id.btn_import).performClick();
        Intent pick = shadowOf(profiles).getNextStartedActivityForResult().intent;
        ImportExportActivity importing = CafeTestSupport.start(pick);
        ListView files = importing.getListView();
        for (int i = 0; i < files.getCount(); i++) {
            if (((com.peldetia.android.cafe.adapter.FileItem) files.getAdapter().getItem(i)).getName().startsWith("welnetia_profile_v1_")) {
                files.performItemClick(row(files, i), i, i);
            }
        }
        idle();
        shadowOf(profiles).receiveResult(pick, shadowOf(importing).getResultCode(), shadowOf(importing).getResultIntent());
        assertEquals(2, ((ListView) profiles.findViewById(R.id.lv_profile)).getAdapter().getCount());
    }
}
