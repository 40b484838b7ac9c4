/*
 * Supplies the "Exit" quick-order function, where each hook returns a fixed value and touches
 * nothing. It offers no option dialog, and its precheck and editOptions return null. Its involve
 * and postcheck return false without calling anything. Its option text is whatever is already
 * stored on the Items record.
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

public class FunctionExit extends AbstractFunction {

    @Override
    public boolean isSupportOptionDialog() {
        return false;
    }

    @Override
    public String getName() {
        return "Exit";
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
        return null;
    }

    @Override
    public String optionsToString(Activity activity, String options, Items classItems) throws Exception {
        return classItems.getOptions();
    }


    @Override
    public boolean involve(BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail orderDetail, List<CategoryPriceDish> categories, CustomizeDataSource customizeDataSource) throws Exception {
        return false;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items,
                             Order order, boolean hasItemsAdded, OrderDetail lastOrderDetail) {
        return false;
    }


}
