/*
 * Adds a promotion function with two paths. Running it opens a MenuFunctionDialog built from the
 * promotion name stored in the item's options. Configuring it lets the user pick a promotion name
 * from a searchable list. involve first checks the stored name against CustomizeDataSource. Every
 * dialog the menu creates is pushed onto the shared ParentActionConfigMenuDialog stack, so nested
 * dialogs can be closed together or one level at a time. Dishes picked in the menu are ordered
 * through BrowseQuick. The configured name is returned through onCompleteListener.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.FunctionPromotionAdapter;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.MenuFunctionDialog;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.CategoryMaster;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class FunctionPromotion extends AbstractFunction {
    /**
     * Set to the ParentActionConfigMenuDialog singleton on each run before the menu opens, so the
     * listener below can push dialogs onto it. QuickCustomizeConfiguration keeps one instance of
     * this class, so every run shares this field.
     */
    ParentActionConfigMenuDialog parentActionConfigMenuDialog;
    @Override
    public boolean involve(final BrowseQuick browseQuick, final Activity activity, final DishManager dishManager, final Items items, Order order, OrderDetail od, List<CategoryPriceDish> list, CustomizeDataSource customizeDataSource) throws Exception {
        // items.getOptions() holds the name chosen in editOptions. If the data source does not
        // find it, a toast is shown and no dialog opens.
        if (!customizeDataSource.checkIfPromotionExists(items.getOptions())) {
            Toast.makeText(activity, "Promotion not exists !!!", Toast.LENGTH_SHORT).show();
            return false;
        }

        parentActionConfigMenuDialog = ParentActionConfigMenuDialog.getInstance();

        MenuFunctionDialog menu = new MenuFunctionDialog(browseQuick, activity, dishManager, items.getOptions(), "promotion");

        menu.openDialog(new MenuFunctionListener() {
            @Override
            public void onSelectItem(PriceDish priceDish) {
                // The picked dish is added to the order first. Only then is BrowseQuick asked to
                // run the parent action for this item.
                browseQuick.takeOrder(priceDish);
                browseQuick.fireActionParentForMenuDialog(items);
            }

            @Override
            public void getAlertDialog(final AlertDialog alertDialog) {
                // Each dialog the menu opens is pushed here. menuReturnHome can then dismiss all
                // of them, and menuReturnParent only the latest.
                parentActionConfigMenuDialog.addAlertDialog(alertDialog);
            }

            @Override
            public void hideViewForMenuFunction(View view) {

            }

        });
        // Both paths return false, whether or not the menu was opened.
        return false;
    }

    @Override
    public String editOptions(final Activity activity, DishManager dm, String currentOptions, Items items, onCompleteListener listener) throws Exception {
        // The chosen name is delivered later through listener. This method returns null at once.
        selectPromotionDialog(activity, dm, currentOptions, listener);
        return null;
    }

    @Override
    public String optionsToString(Activity activity, String optionJsonString, Items items) throws Exception {
        return items.getOptions();
    }

    private void selectPromotionDialog(final Activity activity, DishManager dm, String currentOptions, final onCompleteListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Select Promotion");
        View v = activity.getLayoutInflater().inflate(R.layout.custom_quick_function_listview, null);
        alertDialogBuilder.setView(v);
        ListView listView = (ListView) v.findViewById(R.id.listview);
        RelativeLayout layoutSearch = (RelativeLayout) v.findViewById(R.id.layoutSearch);
        // The search row in the shared list layout is switched on for this dialog.
        layoutSearch.setVisibility(View.VISIBLE);
        final EditText etSearch = (EditText) v.findViewById(R.id.editTextSearch);
        ImageView imageViewClear = (ImageView) v.findViewById(R.id.imageViewClear);
        etSearch.setHint("Search By Promotion Name");
        // The category masters from DishManager form the full list. The same list object is given
        // back to the adapter whenever the search box becomes empty.
        final List<CategoryMaster> categoryPriceDishList = dm.getCategoryMaster();
        final FunctionPromotionAdapter adapter = new FunctionPromotionAdapter(activity, dm, categoryPriceDishList, currentOptions);
        listView.setAdapter(adapter);

        // The empty handlers exist only so the builder creates the OK and Cancel buttons. OK's
        // real behaviour is attached after show().
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text filters by promotion name. Empty text, including text cleared
                // with the clear icon, restores the full list.
                if (charSequence.length() > 0) {
                    adapter.searchByPromoName(charSequence.toString());
                } else {
                    adapter.updateData(categoryPriceDishList);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with length 0, which reloads
                // categoryPriceDishList into the adapter.
                etSearch.setText("");
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // getButton only returns the button once the dialog is shown, so show() must run before
        // the button's listener is replaced.
        alertDialog.show();
        // Replacing the button's own click listener removes the automatic dismiss. The dialog
        // therefore stays open when no promotion has been selected.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.getSelectedPromotion() == null) {
                    Toast.makeText(activity, "must be select one promotion", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null) {
                    // The selected promotion's name is sent as both id and label. Appending ""
                    // turns the value into a String.
                    listener.onSelected(adapter.getSelectedPromotion().getName(true) + "", adapter.getSelectedPromotion().getName(true) + "");
                    alertDialog.dismiss();
                }
            }
        });
    }

    @Override
    public String getName() {
        return "Promotion";
    }

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items, Order order, boolean selected, OrderDetail orderDetail) {
        // Returns false for every input.
        return false;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail orderDetail) {
        // No precondition is applied: null is returned for any input, including a missing order.
        return null;
    }

}
