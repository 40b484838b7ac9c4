/*
 * Orders one dish at one price position from a configured quick-order function, and lets an
 * operator choose that pair while configuring it. involve splits the stored options, looks the
 * pair up in the CustomizeDataSource passed in and hands the first match to BrowseQuick.takeOrder.
 * editOptions opens a searchable list of every priced item. The choice comes back through the
 * onCompleteListener, not the return value, and the option string written there is the one involve
 * later parses.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionItemPriceAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.PriceDish;

import java.util.ArrayList;
import java.util.List;

public class FunctionItemPrice extends AbstractFunction {

    @Override
    public String getName() {
        return "Item -> Price";
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {
        // options are stored as "<dishId>+<pricePos>"
        String[] allIds = function.getOptions().split("\\+");

        // For options "12+1" this gives dish id 12 and price position 1; a value with no "+" or
        // with non-numeric parts throws out of involve.
        int dishId = Integer.parseInt(allIds[0]);
        int indexPriceDishId = Integer.parseInt(allIds[1]);

        List<PriceDish> arrayPriceDishes = datasource.searchByDishIdPriceIndexId(dishId, indexPriceDishId);
        // A null or empty lookup only shows a toast and returns false; the order is not touched.
        if (arrayPriceDishes == null || arrayPriceDishes.size() == 0) {
            Toast.makeText(contextAct, "Item not exists !!!", Toast.LENGTH_SHORT).show();
            return false;
        }else{
            // If several rows match, only the first is ordered.
            PriceDish pd = arrayPriceDishes.get(0);
            browseQuick.takeOrder(pd);
            return true;
        }
    }

    @Override
    public String editOptions(Activity activity, DishManager dishManager,String defaultOption,
                                                 Items items, final onCompleteListener listener) throws Exception {
        selectItemDialog(activity, dishManager, defaultOption, listener);
        return null;
    }

    /**
     * The stored "12+1"-style value is returned as it is, not the dish and price names produced at
     * selection time.
     */
    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return items.getOptions();
    }

    /**
     * Pairs a Dish with one Price and an optional tag pointing at another ItemPriceDish; as a
     * non-static inner class, each instance is tied to a FunctionItemPrice.
     */
    public class ItemPriceDish{
        Dish dish;
        Price price;
        ItemPriceDish tag;
        public ItemPriceDish(Dish dish,Price price){
            this.dish = dish;
            this.price = price;
        }

        public ItemPriceDish getTag() {
            return tag;
        }
        public void setTag(ItemPriceDish tag) {
            this.tag = tag;
        }

        public Dish getDish() {
            return dish;
        }

        public void setDish(Dish dish) {
            this.dish = dish;
        }

        public Price getPrice() {
            return price;
        }

        public void setPrice(Price price) {
            this.price = price;
        }


    }

    /**
     * Rebuilds its data on every call: all DishManager categories are wrapped, a new
     * CustomizeDataSource flattens them into PriceDish rows, and those rows feed the adapter.
     */
    private void selectItemDialog(final Activity activity, final DishManager dishManager,String defaultOption,
                                  final AbstractFunction.onCompleteListener finishListener) {

        AlertDialog.Builder builderPrices = new AlertDialog.Builder(activity);
        builderPrices.setTitle("Select Item -> Price");

        LayoutInflater inflPrices = activity.getLayoutInflater();
        View dialogLayoutPrices = inflPrices.inflate(R.layout.custom_quick_function_listview, null);
        builderPrices.setView(dialogLayoutPrices);

        RelativeLayout layoutSearchPrices = (RelativeLayout) dialogLayoutPrices.findViewById(R.id.layoutSearch);
        layoutSearchPrices.setVisibility(View.VISIBLE);

        ListView mListViewPrices = (ListView) dialogLayoutPrices.findViewById(R.id.listview);
        final EditText editTextSearchPrices = (EditText) dialogLayoutPrices.findViewById(R.id.editTextSearch);
        ImageView imageViewClearPrices = (ImageView) dialogLayoutPrices.findViewById(R.id.imageViewClear);
        editTextSearchPrices.setHint("Search By Item Name");

        List<CategoryGroup> listCategoryPrices = dishManager.listCategory();
        List<CategoryPriceDish> categoryPriceDishesPrices = new ArrayList<>();
        for (CategoryGroup categoryGroup : listCategoryPrices) {
            CategoryPriceDish categoryPriceDish = new CategoryPriceDish(dishManager, categoryGroup, null, false, null);
            // Categories reporting zero prices are dropped, so their dishes never appear in the
            // list.
            if (categoryPriceDish.getPriceCount() > 0) {
                categoryPriceDishesPrices.add(categoryPriceDish);
            }
        }

        final CustomizeDataSource datasourcePrices = new CustomizeDataSource(activity, categoryPriceDishesPrices);
        final List<PriceDish> arrayPrices = datasourcePrices.getAllPriceDish();
        final FunctionItemPriceAdapter adapter = new FunctionItemPriceAdapter(activity,dishManager,defaultOption,arrayPrices);
        mListViewPrices.setAdapter(adapter);



        // The builder's empty OK listener only makes the button appear. Its real handler is
        // installed after show(), because getButton returns the button only once the dialog is
        // shown, and a listener set that way does not dismiss the dialog by itself, so a missing
        // selection keeps the dialog open.
        builderPrices.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builderPrices.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {


            }
        });

        editTextSearchPrices.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Non-empty text filters by item name on each change; empty text, including after
                // the clear icon sets "", restores the full arrayPrices list.
                if (s.length() > 0) {
                    adapter.searchByItemName(s.toString());
                } else {
                    adapter.updateData(arrayPrices);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable edit) {

            }
        });

        imageViewClearPrices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearchPrices.setText("");
            }
        });

        final AlertDialog alertDialogPrices = builderPrices.create();

        alertDialogPrices.show();


        alertDialogPrices.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriceDish selectItemPrice = adapter.getSelectedItemPrice();
                if (selectItemPrice == null){
                    Toast.makeText(activity,"must be select one item ",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without a listener, OK neither reports a choice nor dismisses the dialog.
                if (finishListener != null) {
                    String namePrice = dishManager.pricesName.getPrintableName(selectItemPrice.getPrice(selectItemPrice.getPricePos()).getNameId());
                    // Dish id 12 at price position 1 is stored as "12+1", the format involve
                    // splits; the label joins the dish name and the price's printable name, e.g.
                    // "Tea+Large".
                    String indexPriceDish = selectItemPrice.getDish().getId() + "+" + selectItemPrice.getPricePos();
                    finishListener.onSelected(indexPriceDish,selectItemPrice.getDish().getName() + "+" + namePrice);
                    alertDialogPrices.dismiss();
                }
            }

        });
    }

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    /**
     * No precondition is enforced: precheck returns null and postcheck returns false for every
     * input.
     */
    @Override
    public String precheck(Activity activity, DishManager dm, Items item, Profile profile, Order order, OrderDetail lastOrderDetail) {
        return null;
    }

    @Override
    public boolean postcheck(Activity contextAct, DishManager dm, Items item, Order order, boolean success, OrderDetail lastOrderDetail) {
        return false;
    }
}
