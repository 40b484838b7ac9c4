/*
 * Opens a menu browser when the quick-order "Menu" function fires and orders whatever dish and
 * price the user picks from it. involve fetches the shared ParentActionConfigMenuDialog, opens a
 * MenuFunctionDialog in "menu" mode, and on a selection calls takeOrder and then
 * fireActionParentForMenuDialog with the triggering function. Each AlertDialog the menu dialog
 * reports is handed to that shared object. openMenuDialog offers a three-way chooser that opens
 * the same dialog type in another mode, and it reads the parentActionConfig field, so involve must
 * have run first.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.abstractfunction.adapters.MenuFunctionDialog;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import java.util.List;

public class FunctionMenu extends AbstractFunction {

    /**
     * Reassigned from ParentActionConfigMenuDialog.getInstance() on every involve call; read by
     * the dialog listeners and by openMenuDialog.
     */
    ParentActionConfigMenuDialog parentActionConfig;

    @Override
    public String getName() {
        return "Menu";
    }

    @Override
    public boolean involve(final BrowseQuick browseQuick, final Activity contextAct, final DishManager dm, final Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {
        parentActionConfig = ParentActionConfigMenuDialog.getInstance();
        MenuFunctionDialog menuFunctionDialog = new MenuFunctionDialog(browseQuick,contextAct, dm, "", "menu");
        menuFunctionDialog.openDialog(new MenuFunctionListener() {
            @Override
            public void onSelectItem(PriceDish pd) {
                // The item is ordered before fireActionParentForMenuDialog runs, so it is already
                // in the order at that point.
                browseQuick.takeOrder(pd);
                browseQuick.fireActionParentForMenuDialog(function);
            }

            @Override
            public void getAlertDialog(AlertDialog dialog) {
                parentActionConfig.addAlertDialog(dialog);
            }

            @Override
            public void hideViewForMenuFunction(View view) {

            }
        });
        // Returns false even when an item ends up ordered, because the selection happens inside
        // the dialog after involve has already returned.
        return false;
    }


    private void openMenuDialog(final BrowseQuick browseQuick, final Activity contextAct, final DishManager dm, final Items function, String defaultOption) {

        AlertDialog.Builder builder = new AlertDialog.Builder(contextAct);
        builder.setTitle("Select Menu");
        // Back or an outside tap does not close the chooser; only Cancel or picking an entry does.
        builder.setCancelable(false);
        // Each label's index is the which value below: 0 opens "promotion_menu", 1
        // "category_menu", 2 "item_price".
        String[] menuList = {"Promotion", "Category", "Item->Price"};

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        builder.setItems(menuList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                MenuFunctionDialog menuDialog = null;
                switch (which) {
                    case 0:
                        menuDialog = new MenuFunctionDialog(browseQuick, contextAct, dm, "", "promotion_menu");
                        break;
                    case 1:
                        menuDialog = new MenuFunctionDialog(browseQuick, contextAct, dm, "", "category_menu");
                        break;
                    case 2:
                        menuDialog = new MenuFunctionDialog(browseQuick, contextAct, dm, "", "item_price");
                        break;
                }
                menuDialog.openDialog(new MenuFunctionListener() {
                    @Override
                    public void onSelectItem(PriceDish pd) {
                        browseQuick.takeOrder(pd);
                        browseQuick.fireActionParentForMenuDialog(function);
                    }

                    @Override
                    public void getAlertDialog(AlertDialog dialog) {
                        parentActionConfig.addAlertDialog(dialog);

                    }

                    @Override
                    public void hideViewForMenuFunction(View view) {

                    }
                });

            }
        });


        AlertDialog alertMenu = builder.create();
        // The chooser itself is registered with the shared object as well, alongside every dialog
        // the nested menu reports.
        parentActionConfig.addAlertDialog(alertMenu);
        alertMenu.show();
    }

    @Override
    public String editOptions(Activity activity, DishManager dishManager, String defaultOption, Items items,final  AbstractFunction.onCompleteListener listener) throws Exception {
        return null;
    }

    @Override
    public boolean isSupportOptionDialog() {
        return false;

    }

    /**
     * optionsToString returns null here rather than the stored options, and no option dialog is
     * supported.
     */
    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return null;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items item, Profile profile, Order order, OrderDetail lastOrderDetail) {
        return null;
    }

    @Override
    public boolean postcheck(Activity contextAct, DishManager dm, Items item, Order order, boolean success, OrderDetail lastOrderDetail) {
        return false;
    }

}
