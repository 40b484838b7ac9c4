/*
 * Supplies the "Filter Price" quick-order function, which needs no stored options and runs no
 * checks. When invoked, it only asks the BrowseQuick screen to open its price filter dialog. Its
 * precheck and editOptions return null, and its postcheck returns false.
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

public class FunctionFilterPrice extends AbstractFunction {
    @Override
    public boolean isSupportOptionDialog() {
        return false;
    }

    @Override
    public String getName() {
        return "Filter Price";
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
        browseQuick.dialogFilterPrice();
        return false;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items,
                             Order order, boolean hasItemsAdded, OrderDetail lastOrderDetail) {
        return false;
    }


}
