/*
 * Represents a quick-order function that switches to a configured page. Its work happens in
 * precheck, which finds the Profile page whose name equals the function name and keeps it in
 * currentSelectedPage, while involve does nothing and returns false. Configuration is delegated to
 * QuickOrderCustomizationActivity's dialog in "page" mode.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionPage extends AbstractFunction {

    /**
     * Holds the page found by the last passing precheck; it is not cleared when no page matches,
     * so an earlier value can remain.
     */
    public Page currentSelectedPage;

    @Override
    public String getName() {
        return "Page";
    }

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {

        return false;
    }

    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return items.getOptions();
    }

    @Override
    public String editOptions(Activity activity, DishManager dishManager, String defaultOption, Items items, final AbstractFunction.onCompleteListener listener) throws Exception {
        // From any other Activity type nothing opens and the listener is never called.
        if (activity instanceof QuickOrderCustomizationActivity) {
            QuickOrderCustomizationActivity quickOrderActivity = (QuickOrderCustomizationActivity) activity;
            quickOrderActivity.configureOptionsDialogForGroupPageV2(activity,"page",listener,items);
        }
        return null;

    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items item, Profile profile, Order order, OrderDetail lastOrderDetail) {

        Page currentPage = null;

        if (profile == null) {
            return "Profile not configured";
        }

        // Every page is scanned with no early exit, so if two pages share the function's name the
        // later one wins; a match without page info returns "<name> Not Configured" at once.
        for (int i = 0; i < profile.getPages().size(); i++) {
            currentPage = profile.getPages().get(i);

            if (item.getFunction_name().compareTo(currentPage.getPage_name()) == 0) {

                if (currentPage.getPage_info() == null) {
                    return item.getFunction_name() + " Not Configured";
                } else {
                    currentSelectedPage = currentPage;
                }

            }

        }

        // An empty string is returned when the checks pass, including when no page name matched.
        return "";
    }

    @Override
    public boolean postcheck(Activity contextAct, DishManager dm, Items item, Order order, boolean success, OrderDetail lastOrderDetail) {
        return false;
    }

}
