/*
 * Implements the "Item" quick-order function, whose options hold the id of one dish. editOptions
 * opens a searchable dish picker and reports the chosen dish's id and name through the completion
 * listener. involve looks that id up in the DishManager and opens a MenuFunctionDialog for the
 * dish. It then orders whichever price entry the user picks and fires the parent action for the
 * same Items. Alert dialogs created by the menu dialog are registered with the
 * ParentActionConfigMenuDialog singleton. A second private dialog lists PriceDish rows and orders
 * the one that is tapped.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionItemAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionItemPriceDishItemsAdapters;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.MenuFunctionDialog;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class FunctionItem extends AbstractFunction {

    /**
     * Fetched from the singleton on each involve call; the menu dialog callback uses it to
     * register its alert dialogs.
     */
    ParentActionConfigMenuDialog parentActionConfigMenuDialog;

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public String getName() {
        return "Item";
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail lastdetail) {
        return null;
    }

    @Override
    public String editOptions(
            final Activity activity,
            DishManager dm, String oldvalue, Items items,
            final onCompleteListener completeListener
    ) throws Exception {

        selectItemDialog(activity, dm, oldvalue, completeListener);
        return null;
    }

    @Override
    public String optionsToString(Activity activity, String options, Items classItems) throws Exception {
        return classItems.getOptions();
    }


    @Override
    public boolean involve(final BrowseQuick browseQuick, final Activity activity, DishManager dm, final Items items, Order order, OrderDetail orderDetail, List<CategoryPriceDish> categories, CustomizeDataSource customizeDataSource) throws Exception {
        parentActionConfigMenuDialog = ParentActionConfigMenuDialog.getInstance();

        // options hold the id of the configured dish
        Dish dish = dm.getDish(Long.parseLong(items.getOptions()));
        // An unknown id shows a toast and returns false before any dialog is opened.
        if (dish == null) {
            Toast.makeText(activity, "item not exist !!!", Toast.LENGTH_SHORT).show();
            return false;
        }

        MenuFunctionDialog dialog = new MenuFunctionDialog(browseQuick, activity, dm, dish.getName(), "item");
        // Runs when the user picks a price entry: the dish is ordered first, and then the parent
        // action is fired for the same Items.
        dialog.openDialog(new MenuFunctionListener() {
            @Override
            public void onSelectItem(PriceDish priceDish) {
                browseQuick.takeOrder(priceDish);
                browseQuick.fireActionParentForMenuDialog(items);
            }

            @Override
            public void getAlertDialog(AlertDialog alertDialog) {
                parentActionConfigMenuDialog.addAlertDialog(alertDialog);
            }

            @Override
            public void hideViewForMenuFunction(View view) {

            }
        });
        // Returns false as soon as the dialog is opened; the ordering happens later in the
        // callback.
        return false;
    }


    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items,
                             Order order, boolean hasItemsAdded, OrderDetail lastOrderDetail) {
        return false;
    }

    /**
     * Shows the given PriceDish list with the search bar hidden. Tapping a row orders the
     * PriceDish stored in the row view's tag and closes the dialog; rows whose tag is not a
     * PriceDish are ignored.
     */
    private void oopenDialogShowDishListItems(final BrowseQuick browseQuick, final Activity activity, DishManager dm, List<PriceDish> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Dish By Item -> Price");
        final View customView = activity.getLayoutInflater().inflate(R.layout.custom_quick_function_listview, null);
        builder.setView(customView);
        final RelativeLayout layoutSearch = (RelativeLayout) customView.findViewById(R.id.layoutSearch);
        layoutSearch.setVisibility(View.GONE);
        final ListView listView = (ListView) customView.findViewById(R.id.listview);
        listView.setDividerHeight(0);
        listView.setDivider(null);

        FunctionItemPriceDishItemsAdapters adapters = new FunctionItemPriceDishItemsAdapters(activity, list, dm);

        listView.setAdapter(adapters);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The click listener is attached only after create(), because it dismisses alertDialog and
        // that instance must already exist.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getTag() != null && view.getTag() instanceof PriceDish) {
                    PriceDish priceDish = (PriceDish) view.getTag();
                    browseQuick.takeOrder(priceDish);
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Opens a searchable list of every dish from dm.listDish(), with oldvalue passed to the
     * adapter. OK sends the selected dish to completeListener.
     */
    private void selectItemDialog(
            final Activity activity,
            DishManager dm, String oldvalue,
            final onCompleteListener completeListener
    ) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Select Item");
        final View customView = activity.getLayoutInflater().inflate(R.layout.custom_quick_function_listview, null);
        builder.setView(customView);
        final RelativeLayout layoutSearch = (RelativeLayout) customView.findViewById(R.id.layoutSearch);
        layoutSearch.setVisibility(View.VISIBLE);
        ListView listView = (ListView) customView.findViewById(R.id.listview);
        final EditText etSearch = (EditText) customView.findViewById(R.id.editTextSearch);
        ImageView imageViewClear = (ImageView) customView.findViewById(R.id.imageViewClear);

        etSearch.setHint("Search By Item Name");

        // The full list is kept in a final variable so that clearing the search can restore it.
        final List<Dish> dish = dm.listDish();
        final FunctionItemAdapter adapter = new FunctionItemAdapter(activity, dm, dish, oldvalue);
        listView.setAdapter(adapter);
        // listeners are replaced after show() so the dialog stays open on invalid input
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Cancel keeps the dialog's default dismissal and reports nothing.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text filters by item name. Emptying the field, whether by typing
                // or with the clear icon, resets the adapter to the full dish list.
                if (s.length() > 0) {
                    adapter.searchByItemName(s.toString());
                } else {
                    adapter.updateData(dish);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text triggers onTextChanged above, which restores the full list.
                etSearch.setText("");
            }
        });


        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // With no selected dish, a toast appears and the dialog stays open. Otherwise the dish id
        // as a string and its name go to completeListener, so a dish with id 42 yields "42" plus
        // its name. If completeListener is null, the dialog is left open even when a dish is
        // selected.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getSelectedItem() == null) {
                    Toast.makeText(activity, "must be select one item", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (completeListener != null) {
                    completeListener.onSelected(String.valueOf(adapter.getSelectedItem().getId()), adapter.getSelectedItem().getName());
                    alertDialog.dismiss();
                }
            }
        });

    }

}
