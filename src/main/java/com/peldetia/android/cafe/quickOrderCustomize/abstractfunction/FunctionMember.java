/*
 * Maps the quick-order "Member" function onto BrowseQuick.onClickMember and returns true once that
 * call comes back. No options are configured for it: isSupportOptionDialog is false, editOptions
 * returns null without using the listener, and optionsToString returns the stored options
 * unchanged.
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

public class FunctionMember extends AbstractFunction {

    @Override
    public String getName() {
        return "Member";
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {

        // The order, item, category list and data source are all ignored; this call is the only
        // effect.
        browseQuick.onClickMember();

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
     * precheck returns null for every input and postcheck returns false, so neither adds a
     * condition.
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
