package com.peldetia.android.cafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.FileItem;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.peldetia.android.cafe.image.SearchImageActivity;
import com.peldetia.android.cafe.image.SelectImageActivity;
import com.peldetia.android.cafe.permissions.PermissionsDispatcher;
import com.peldetia.android.cafe.specialTag.SpecialTag;
import com.peldetia.android.cafe.v1.Setup;
import com.peldetia.android.cafe.v3.AddMasterCategory;
import com.peldetia.android.cafe.v3.DiscountBundleActivity;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Category;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.data.Usage;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.EscPosPrinter;
import standin.ImageSearchHost;

@RunWith(RobolectricTestRunner.class)
public class MenuManagementTest {

    private static BrowseEditDish openEditMenu() throws Exception {
        CafeTestSupport.grantPlan();
        Cafe cafe = CafeTestSupport.startHome();
        return CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.EMENU));
    }

    private static Dish find(String name) {
        for (Dish d : DishManager.getInstance().listDish()) {
            if (d.getName().startsWith(name)) {
                return d;
            }
        }
        return null;
    }

    /** The screens' AsyncTasks run when the test settles, never while the main thread lays out. */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void pauseBackground() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Lets the screens' AsyncTasks finish and their results reach the main thread. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            if (background.runAll() == 0) {
                return;
            }
        }
    }

    private static Dish saveDish(String name) {
        DishManager manager = DishManager.getInstance();
        Dish dish = new Dish();
        dish.setName(name);
        dish.setEnable(true);
        dish.addCategory(new Category(manager.categoryName.get().get(0).getId()));
        dish.addDepartment(new Department(manager.departmentName.get().get(0).getId()));
        dish.addPrice(new Price(manager.pricesName.get().get(0).getId(), 3.0));
        manager.saveDish(dish, false, false, true);
        return dish;
    }

    private View row(BrowseEditDish menu, String name) {
        settle();
        for (int i = 0; i < menu.adapter.getCount(); i++) {
            if (((Dish) menu.adapter.getItem(i)).getName().equals(name)) {
                return menu.adapter.getView(i, null, menu.listview);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The menu lists a saved dish; its switch disables it, selecting it deletes it. */
    @Test
    public void editMenuListsEnablesAndDeletesDishes() throws Exception {
        CafeTestSupport.startHome();
        Dish tea = saveDish("Tea");
        BrowseEditDish menu = openEditMenu();
        row(menu, "Tea").findViewById(R.id.imageViewEnable).performClick();
        assertFalse(DishManager.getInstance().getDish(tea.getId()).isEnable());

        row(menu, "Tea").findViewById(R.id.layoutLeft).performClick();
        assertEquals(tea.getId(), shadowOf(menu).getNextStartedActivity().getLongExtra(AddDish.INTENT_EXTRA_DISH_ID, 0));

        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        row(menu, "Tea").findViewById(R.id.imageViewEnable).performClick();
        menu.onActionItemClicked(menu.mActionMode, new RoboMenuItem(R.id.action_save));
        settle();
        assertNull(find("Tea"));
    }

    /** Edit menu → new dish → name, two prices, another category → saved enabled, and it opens again to edit. */
    @Test
    public void addDishFromTheEditMenuSavesIt() throws Exception {
        CafeTestSupport.startHome();
        saveDish("Tea");
        BrowseEditDish menu = openEditMenu();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_new));
        AddDish add = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.editTextNameOfDish)).setText("Latte");
        LinearLayout prices = add.findViewById(R.id.layoutAddPrice);
        EditText price = prices.getChildAt(0).findViewById(R.id.editTextPriceMoney);
        assertEquals(InputType.TYPE_CLASS_NUMBER, price.getInputType() & InputType.TYPE_MASK_CLASS);
        price.setText("4.50");
        CafeTestSupport.tapWord(add, "Price add");
        ((Spinner) prices.getChildAt(1).findViewById(R.id.spinnerPriceName)).setSelection(1);
        ((EditText) prices.getChildAt(1).findViewById(R.id.editTextPriceMoney)).setText("5");
        add.findViewById(R.id.textViewCategoryEdit).performClick();
        Intent categories = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("category", categories.getAction());
        // the category list screen answers with the category the user ticked
        Name other = DishManager.getInstance().categoryName.get().get(1);
        ArrayList<CharSequence> ticked = new ArrayList<>();
        ticked.add(other.getName());
        shadowOf(add).receiveResult(categories, android.app.Activity.RESULT_OK, new Intent().putExtra("category", ticked));
        CafeTestSupport.tapWord(add, "Save");
        settle();
        assertTrue(add.isFinishing());
        Dish dish = find("Latte");
        assertTrue(dish.isEnable());
        assertEquals(4.5, dish.getListPrices().get(0).getValue(), 0.001);
        assertEquals(5, dish.getListPrices().get(1).getValue(), 0.001);
        assertEquals(other.getId(), dish.getListCategories().get(0).getId());
        row(menu, "Latte").findViewById(R.id.layoutLeft).performClick();
        AddDish edit = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        assertEquals("Latte", ((EditText) edit.findViewById(R.id.editTextNameOfDish)).getText().toString());
    }

    /** A dish saved elsewhere reloads the menu: the drawer's new category and station rows reach it with its notice. */
    @Test
    public void drawerRowsChangeOnlyWithTheDrawersNotice() throws Exception {
        BrowseEditDish menu = openEditMenu();
        settle();
        ListView drawer = menu.findViewById(R.id.drawer_list);
        int before = drawer.getCount();
        saveDish("Tea");
        background.runAll(); // the reload's background step, before the UI thread runs
        assertEquals(drawer.getCount(), drawer.getAdapter().getCount());
        settle();
        assertEquals(before + 2, drawer.getCount());
    }

    /** Edit menu → a saved dish → renamed and saved; opened again → Delete → Yes → gone. */
    @Test
    public void savedDishIsEditedThenDeleted() throws Exception {
        CafeTestSupport.startHome();
        saveDish("Tea");
        BrowseEditDish menu = openEditMenu();
        row(menu, "Tea").findViewById(R.id.layoutLeft).performClick();
        AddDish edit = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.editTextNameOfDish)).setText("Green tea");
        CafeTestSupport.tapWord(edit, "Save");
        settle();
        assertTrue(edit.isFinishing());
        assertNull(find("Tea"));
        menu = openEditMenu();
        row(menu, "Green tea").findViewById(R.id.layoutLeft).performClick();
        AddDish again = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        again.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(find("Green tea"));
    }

    /** A saved dish → its modifier group renamed in the group's dialog → Save; the dish keeps the group. */
    @Test
    public void dishKeepsItsModifierGroupAfterTheGroupIsRenamed() throws Exception {
        CafeTestSupport.startHome();
        DishManager manager = DishManager.getInstance();
        Name milk = new Name();
        milk.setName("Milk");
        milk.setOthers("Oat;Soy");
        manager.modifierName.add(milk, true, false);
        long group = manager.modifierName.findId("Milk").getId();
        Dish tea = saveDish("Tea");
        tea.setModifierIndex((int) group);
        manager.saveDish(tea, false, false, true);
        BrowseEditDish menu = openEditMenu();
        row(menu, "Tea").findViewById(R.id.layoutLeft).performClick();
        AddDish edit = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        edit.findViewById(R.id.editTextOption).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_name)).setText("Milk choice");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CafeTestSupport.tapWord(edit, "Save");
        settle();
        assertTrue(edit.isFinishing());
        assertEquals(group, manager.getDish(tea.getId()).getModifierIndex());
    }

    /** A dish without a name is refused: the screen stays open with the error and nothing is saved. */
    @Test
    public void dishWithoutNameIsNotSaved() throws Exception {
        BrowseEditDish menu = openEditMenu();
        menu.onClickCreate(null);
        AddDish add = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        CafeTestSupport.tapWord(add, "Save");
        assertFalse(add.isFinishing());
        assertNotNull(((EditText) add.findViewById(R.id.editTextNameOfDish)).getError());
        assertTrue(DishManager.getInstance().listDish().isEmpty());
    }

    /** Edit menu → departments → add "Bar" → saved; a name already there is refused. */
    @Test
    public void departmentIsAddedOnceFromTheEditMenu() throws Exception {
        BrowseEditDish menu = openEditMenu();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_department));
        AddCategoryDepartment departments = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        for (int i = 0; i < 2; i++) {
            departments.findViewById(R.id.buttonAdd).performClick();
            settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextName)).setText("Bar");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(i == 1, dialog.isShowing());
            CafeTestSupport.tapWord(departments, "Ok");
            settle();
        }
        assertTrue(DishManager.getInstance().departmentName.listNameByString().contains("Bar"));
    }

    /** Edit menu → special tags → the text emptied and OK → saved as no tags, the dialog closes. */
    @Test
    public void specialTagsEmptiedFromTheEditMenuAreSaved() throws Exception {
        BrowseEditDish menu = openEditMenu();
        new SpecialTag(SpecialTag.getDefaultTag()).saveSpecialTag(menu);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_special_tag));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_special_tag)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", SpecialTag.getAllTag(menu));
    }

    /** Edit menu → prices → a promoted price opened and confirmed with OK → saved with its promotion unchanged. */
    @Test
    public void promotedPriceKeepsItsPromotionWhenEdited() throws Exception {
        BrowseEditDish menu = openEditMenu();
        String promoted = "P1 [Std:P1:2:P:10:Off]";
        DishManager.getInstance().pricesName.add(promoted, true, false);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_price));
        AddCategoryDepartment prices = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ListView list = prices.findViewById(R.id.listViewCheckBox);
        int row = DishManager.getInstance().pricesName.listNameByString().indexOf(promoted);
        prices.onClickEdit(list.getAdapter().getView(row, null, list).findViewById(R.id.textViewName));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CafeTestSupport.tapWord(prices, "Ok");
        settle();
        assertEquals(promoted, DishManager.getInstance().pricesName.listNameByString().get(row));
    }

    /** Setup "ordering_category" (advance-billing plan) → new promotion → a price formula → bundle screen OK → saved. */
    @Test
    public void promotionIsAddedFromSetup() throws Exception {
        // the cloud grants advance billing as 1 (grantPlan writes -1, "unlimited")
        CafeTestSupport.grantPlanLevel("advanceBill", 1);
        Setup setup = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.SETTING));
        PreferenceFragment prefs = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("ordering_category"));
        settle();
        AddMasterCategory promotions = CafeTestSupport.start(shadowOf(setup).getNextStartedActivity());
        promotions.onClickAdd(null);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editTextName)).setText("Lunch");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent edit = shadowOf(promotions).getNextStartedActivityForResult().intent;
        DiscountBundleActivity formulas = CafeTestSupport.start(edit);
        // a price formula with one section (its spinners need the host's real selection: pom.xml)
        formulas.onClickAdd(null);
        AlertDialog formula = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) formula.findViewById(R.id.et_promo_name)).setText("Pair");
        formula.findViewById(R.id.btn_add_new_selection).performClick();
        ((Spinner) formula.findViewById(R.id.spnr_discount_name)).setSelection(1);
        ShadowLooper.idleMainLooper();
        formula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        formulas.onClickButtonOK(null);
        shadowOf(promotions).receiveResult(edit, shadowOf(formulas).getResultCode(), shadowOf(formulas).getResultIntent());
        promotions.onClickSave(null);
        assertEquals("Lunch", DishManager.getInstance().getCategoryMaster().get(0).getName(false));
        String promo = DishManager.getInstance().getCategoryMaster().get(0).getPromotionString();
        assertTrue(promo, promo.contains("Pair") && promo.contains("PER_DIS"));
    }

    /** Edit menu → export JSON into a folder; after the dish is deleted, import brings it back. */
    @Test
    public void menuExportedAsJsonImportsBack() throws Exception {
        CafeTestSupport.startHome();
        Dish mocha = saveDish("Mocha");
        BrowseEditDish menu = openEditMenu();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_export));
        ImportExportActivity export = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        export.findViewById(R.id.buttonSelectFolder).performClick();
        settle();
        assertTrue(export.isFinishing());

        DishManager.getInstance().deleteDish(mocha);
        assertNull(find("Mocha"));
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_import));
        ImportExportActivity importing = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        ListView files = importing.getListView();
        for (int i = 0; i < files.getCount(); i++) {
            View file = files.getAdapter().getView(i, null, files);
            if (((FileItem) files.getAdapter().getItem(i)).getName().endsWith(".json")) {
                files.performItemClick(file, i, i);
            }
        }
        settle();
        assertNotNull(find("Mocha"));
    }

    /** An imported flat row with half a unit of stock keeps the half. */
    @Test
    public void importedRowKeepsAFractionalStockQuantity() throws Exception {
        JSONObject row = new JSONObject().put("price_name", "Cup").put("price_value", 3.0)
                .put("price_inv_name", "Milk").put("price_inv_qty", 0.5);
        JSONObject usage = Dish.importPrice(row, "price").getJSONArray("usage").getJSONObject(0);
        assertEquals(0.5, usage.getDouble("value"), 0.001);
    }

    /** A group-set usage given by name alone is stored once and names that set, imported twice. */
    @Test
    public void groupSetUsageGivenByNameKeepsItsSet() throws Exception {
        CafeTestSupport.startHome();
        DishManager dm = DishManager.getInstance();
        JSONObject usage = new JSONObject().put("type", "group_set_meal").put("name", "Sides").put("value", 1)
                .put("list_dish", new JSONObject().put("name", "Sides"));
        long id = Usage.importJSON(usage, dm).getId();
        assertEquals(id, Usage.importJSON(usage, dm).getId());
        assertEquals("Sides", dm.setName.findName(id).getName());
        assertEquals(1, dm.setName.get().size());
    }

    /** A printer setting at the ESC/POS stand-in, as the printer settings screen stores it. */
    private static void setUp(PrinterSetting setting, EscPosPrinter printer, int type) throws Exception {
        setting.setAddess("127.0.0.1");
        setting.setPort(printer.start(0));
        setting.setType(type);
    }

    private static String text(EscPosPrinter printer) {
        return new String(printer.bytes(), StandardCharsets.ISO_8859_1).replace("\0", "");
    }

    /** Quick order → Print barcode → tap the dish → quantity 2 → OK, with the label printer's status. */
    private String printLabel(int labelStatus) throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        printer.labelStatus = labelStatus;
        Cafe cafe = CafeTestSupport.startHome();
        saveDish("Tea");
        BrowseQuick quick = CafeTestSupport.start(CafeTestSupport.tapHomeIcon(cafe, FEATURE.QUICK_ORDER));
        // the price-name printer (o1) is a label printer with the user's label template
        PrinterSetting label = PrefManager.getOrderPrinter(quick, 1);
        setUp(label, printer, 900);
        label.setSpecial("TEXT 10,10,\"3\",0,1,1,\"#NAME1:16# #QTY# x #ITEM_PRICE#\"\\r\\nPRINT 1\\r\\n");
        settle();
        quick.onClickPrintBarcode(null);
        settle();
        GridView grid = quick.findViewById(R.id.gridViewOrder);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getTag() instanceof PriceDish) {
                grid.performItemClick(cell, i, i);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextOrderQty)).setText("2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        printer.stop();
        return text(printer);
    }

    /** A price label for the dish goes to the label printer. */
    @Test
    public void priceLabelIsPrintedFromQuickOrder() throws Exception {
        String label = printLabel(0);
        assertTrue(label, label.contains("TEXT 10,10,\"3\",0,1,1,\"Tea 2 x 3.00\"\r\nPRINT 1\r\n"));
    }

    @Test
    public void aLabelPrinterWithItsCoverOpenGetsNoLabel() throws Exception {
        // the printer is asked for its status and sent nothing more
        assertEquals("\u001b!?", printLabel(1));
    }

    /** Edit menu → printer 1 with prices → the receipt printer gets the menu listing. */
    @Test
    public void menuListingIsPrintedOnTheReceiptPrinter() throws Exception {
        EscPosPrinter printer = new EscPosPrinter();
        CafeTestSupport.startHome();
        saveDish("Tea");
        BrowseEditDish menu = openEditMenu();
        setUp(PrefManager.getReceiptPrinter(menu), printer, 140);
        settle();
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.action_printer_1));
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = options.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // prices
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        printer.stop();
        assertTrue(text(printer), text(printer).matches("(?s).*Tea.*3\\.00.*"));
    }

    /** New dish → image → web → an empty keyword is refused; "latte" → Search → a result → its image comes back. */
    @Test
    public void dishImageIsFoundOnTheWeb() throws Exception {
        ImageSearchHost web = new ImageSearchHost();
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(web.trust());
        try {
            BrowseEditDish menu = openEditMenu();
            PrefManager.getDefaultSharedPreferences(menu).edit().putString("pref_image_search_url", web.url())
                    .putString("pref_custom_search_url", web.url() + "/").commit();
            menu.onClickCreate(null);
            AddDish add = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
            shadowOf(CafeTestSupport.app()).grantPermissions(PermissionsDispatcher.PERMISSIONS_CAMERA);
            add.findViewById(R.id.imageViewCapture).performClick();
            SelectImageActivity images = CafeTestSupport.start(shadowOf(add).getNextStartedActivityForResult().intent);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // web
            SearchImageActivity search = CafeTestSupport.start(shadowOf(images).getNextStartedActivityForResult().intent);
            CafeTestSupport.tapWord(search, "Search");
            assertEquals(search.getString(R.string.msg_enter_name_of_the_dish), ((TextView) search.findViewById(R.id.textMsg)).getText().toString());

            ((EditText) search.findViewById(R.id.editTextSearch)).setText("latte");
            CafeTestSupport.tapWord(search, "Search");
            settle();
            assertEquals("[latte]", web.keywords.toString());
            ListView results = search.findViewById(R.id.listResult);
            results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
            settle();
            assertTrue(search.isFinishing());
            File picked = new File(shadowOf(search).getResultIntent().getData().getPath());
            org.junit.Assert.assertArrayEquals(web.image, Files.readAllBytes(picked.toPath()));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(tls);
            web.stop();
        }
    }

    /** New dish → image → gallery → crop; the saved dish keeps the cropped image. */
    @Test
    public void dishImageIsPickedFromTheGalleryAndCropped() throws Exception {
        BrowseEditDish menu = openEditMenu();
        menu.onClickCreate(null);
        AddDish add = CafeTestSupport.start(shadowOf(menu).getNextStartedActivity());
        shadowOf(CafeTestSupport.app()).grantPermissions(PermissionsDispatcher.PERMISSIONS_CAMERA);
        add.findViewById(R.id.imageViewCapture).performClick();
        Intent select = shadowOf(add).getNextStartedActivityForResult().intent;
        SelectImageActivity images = CafeTestSupport.start(select);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // gallery
        // the gallery app answers with the picked file
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "latte.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Intent gallery = shadowOf(images).getNextStartedActivityForResult().intent;
        shadowOf(images).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = null;
        for (int i = 0; i < 50 && crop == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(images).getNextStartedActivityForResult();
            crop = next != null && "com.android.camera.action.CROP".equals(next.intent.getAction()) ? next.intent : null;
        }
        // the crop app writes the cropped image where it is asked to
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(cropped.getPath()).toPath(), new byte[]{4, 5, 6});
        shadowOf(images).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(add).receiveResult(select, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());

        ((EditText) add.findViewById(R.id.editTextNameOfDish)).setText("Latte");
        CafeTestSupport.tapWord(add, "Save");
        settle();
        String saved = find("Latte").getListPictures().get(0).getImagePath(add);
        org.junit.Assert.assertArrayEquals(new byte[]{4, 5, 6}, Files.readAllBytes(new File(saved).toPath()));
    }
}
