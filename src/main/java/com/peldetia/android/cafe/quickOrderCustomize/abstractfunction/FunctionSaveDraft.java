/*
 * Saves the current order as a draft through BrowseQuick.saveOrderOnly. A false result from that
 * call shows the already-saved message, but involve returns true either way. There is no options
 * dialog. precheck refuses to run while no order is selected.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.widget.Toast;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionSaveDraft extends AbstractFunction {
    @Override
    public String optionsToString(Activity activity, String optionJsonString, Items items) throws Exception {
        return items.getOptions();
    }

    @Override
    public boolean involve(final BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail od, List<CategoryPriceDish> list, CustomizeDataSource customizeDataSource) throws Exception {
        // A false result only triggers the toast. The save is not retried, and the method does not
        // stop early.
        boolean isSave = browseQuick.saveOrderOnly(null);
        if (!isSave) {
            Toast.makeText(activity, activity.getString(R.string.msg_order_already_saved), Toast.LENGTH_SHORT).show();
        }
        // Returns true on both paths, whether or not the save happened.
        return true;
    }

    @Override
    public String editOptions(final Activity activity, DishManager dm, String currentOptions, Items items, onCompleteListener listener) throws Exception {
        // Returns null without opening anything, and listener is never called.
        return null;
    }

    @Override
    public String getName() {
        return "Save Draft";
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
        // A null order gets the error text back. Any non-null order gets null.
        if (order == null) {
            return "no order has been selected";
        }
        return null;
    }
}
