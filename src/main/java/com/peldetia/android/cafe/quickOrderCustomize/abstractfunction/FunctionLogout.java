/*
 * Wires the quick-order "Logout" function to BrowseQuick.onClickLogout, passing null, and reports
 * success by returning true. It takes no options: no configuration dialog is offered, editOptions
 * returns null without calling the listener, and optionsToString echoes the stored options.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionLogout extends AbstractFunction {

    @Override
    public String getName() {
        return "Logout";
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {
        // None of the order, item, category list or data source is read; the BrowseQuick call is
        // the only effect, and true is returned unless it throws.
        browseQuick.onClickLogout(null);

        return true;
    }

    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return items.getOptions();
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
     * precheck never blocks this function, returning null for every input, and postcheck always
     * returns false.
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
