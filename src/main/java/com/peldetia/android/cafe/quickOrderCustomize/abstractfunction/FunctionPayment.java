/*
 * Opens the payment view through BrowseQuick.onClickViewPayment(null) when the quick-order
 * "Payment" function fires, returning true, and takes no configurable options. precheck guards it:
 * a missing order, or one whose status equals OrderDetail.STATUS.PAID, yields "No Open Bill is
 * selected".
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

public class FunctionPayment extends AbstractFunction {

    @Override
    public String getName() {
        return "Payment";
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity contextAct, DishManager dm, Items function, Order order, OrderDetail item, List<CategoryPriceDish> _categoryPriceDishes, CustomizeDataSource datasource) throws Exception {

        browseQuick.onClickViewPayment(null);

        return true;
    }

    @Override
    public String optionsToString(Activity activity, String defaultOption, Items items) throws Exception {
        return items.getOptions();
    }

    /**
     * Returns null without calling the listener, in line with isSupportOptionDialog being false.
     */
    @Override
    public String editOptions(Activity activity, DishManager dishManager, String defaultOption, Items items, final AbstractFunction.onCompleteListener listener) throws Exception {
        return null;
    }

    @Override
    public boolean isSupportOptionDialog() {
        return false;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items item, Profile profile, Order order, OrderDetail lastOrderDetail) {
        // The order's own status is compared against the OrderDetail status constant; any status
        // other than PAID passes.
        if (order == null || order.getStatus() == OrderDetail.STATUS.PAID) {
            return "No Open Bill is selected";
        }
        // A passing check returns an empty string, whereas several sibling functions return null.
        return "";
    }

    @Override
    public boolean postcheck(Activity contextAct, DishManager dm, Items item, Order order, boolean success, OrderDetail lastOrderDetail) {
        return false;
    }

}
