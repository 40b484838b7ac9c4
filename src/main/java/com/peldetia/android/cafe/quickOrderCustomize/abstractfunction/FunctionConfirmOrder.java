/*
 * Defines a "Confirm Order" function that asks `BrowseQuick` to save the current order. It shows a
 * toast when the save reports false. Its `precheck` only rejects a missing order, and it has no
 * option dialog. Both `involve` and `postcheck` always return false.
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

public  class FunctionConfirmOrder extends AbstractFunction {

        @Override
        public   boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm,Items items, final Order order, final OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception {
            // A false result from `saveOrder(false)` is reported with the string resource for an
            // order that is already confirmed.
            if(!browseQuick.saveOrder(false)){
                Toast.makeText(activity, activity.getString(R.string.msg_order_already_confirmed), Toast.LENGTH_SHORT).show();
            }
            // False is returned whether the save succeeded or not.
            return  false;
        }

        @Override
        public String optionsToString(Activity activity, String options,Items items) throws Exception {
            return items.getOptions();
        }

        @Override
        public String precheck(Activity activity, DishManager dm,Items items,Profile profile ,  Order order, OrderDetail orderDetail) {
            // A non-null message blocks the action when no order is selected, and null lets it go
            // ahead.
            if (order == null)
                return "no order has been selected";
            return  null;
        }

        @Override
        public String editOptions(Activity activity, DishManager dm, String oldOptions,Items items, final onCompleteListener completeListener) throws Exception {
            // There are no options to edit, so no dialog is shown and the listener is never
            // called.
            return  null;
        }

        @Override
        public String getName() {
            return "Confirm Order";
        }

        @Override
        public boolean isSupportOptionDialog() {
            // False, which matches `editOptions` doing nothing.
            return false;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager dm,Items items, Order order, boolean ret,OrderDetail orderDetail) {
            return false;
        }
    }
