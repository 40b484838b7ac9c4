/*
 * Starts a keyword search on the quick-order screen. involve switches BrowseQuick to the ORDER
 * view, then opens the keyword prompt, and returns false. There are no options to configure.
 * getName returns null instead of a label.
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

public class FunctionSearch extends AbstractFunction {
    @Override
    public String optionsToString(Activity activity, String optionJsonString, Items items) throws Exception {
        // The stored options string is returned unchanged, and optionJsonString is ignored.
        return items.getOptions();
    }

    @Override
    public boolean involve(final BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail od, List<CategoryPriceDish> list, CustomizeDataSource customizeDataSource) throws Exception {
        // The view is switched to ORDER before the keyword prompt is shown.
        browseQuick.updateView(BrowseQuick.ViewType.ORDER);
        browseQuick.showAskSearchKeyword();
        return false;
    }

    @Override
    public String editOptions(final Activity activity, DishManager dm, String currentOptions, Items items, onCompleteListener listener) throws Exception {
        return null;
    }

    @Override
    public String getName() {
        // No display name is supplied. Callers reading getName get null, while the registry still
        // finds this function under "Search".
        return null;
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
        // Returns null for any input, so an order does not need to exist.
        return null;
    }
}
