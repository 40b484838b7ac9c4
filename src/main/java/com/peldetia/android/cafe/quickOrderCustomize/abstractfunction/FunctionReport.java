/*
 * Wraps the report screen as a quick-order function. Running it calls BrowseQuick.onClickReport
 * and returns true. It has no options: editOptions returns null and isSupportOptionDialog returns
 * false. precheck accepts any state, even a missing order.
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

public class FunctionReport extends AbstractFunction {
    @Override
    public String optionsToString(Activity activity, String optionJsonString, Items items) throws Exception {
        // Options are returned unchanged, and optionJsonString is ignored.
        return items.getOptions();
    }

    @Override
    public boolean involve(final BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail od, List<CategoryPriceDish> list, CustomizeDataSource customizeDataSource) throws Exception {
        // null fills the handler's single argument. The method returns true whatever the call
        // does.
        browseQuick.onClickReport(null);
        return true;
    }

    @Override
    public String editOptions(final Activity activity, DishManager dm, String currentOptions, Items items, onCompleteListener listener) throws Exception {
        // Returns null without opening anything, and listener is never called.
        return null;
    }

    @Override
    public String getName() {
        return "Report";
    }

    @Override
    public boolean isSupportOptionDialog() {
        return false;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items, Order order, boolean selected, OrderDetail orderDetail) {
        return false;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail orderDetail) {
        return null;
    }
}
