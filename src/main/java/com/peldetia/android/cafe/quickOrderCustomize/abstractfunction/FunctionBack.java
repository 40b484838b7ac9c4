/*
 * Defines a "Back" function whose action hands the configured item to
 * `BrowseQuick.onBackPressedV2` and returns false. It has no option dialog, and `editOptions` does
 * nothing and returns null. `precheck` returns an empty, non-null string, while `postcheck` always
 * returns true.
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

public  class FunctionBack extends AbstractFunction {

        @Override
        public   boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm,Items items, final Order order, final OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception {
            // The whole back handling is delegated to `BrowseQuick`, which receives the item that
            // triggered it.
            browseQuick.onBackPressedV2(items);
            return  false;
        }

        @Override
        public String optionsToString(Activity activity, String options, Items items) throws Exception {
            return items.getOptions();
        }

        @Override
        public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail orderDetail) {
            // Returns an empty string, unlike `FunctionAddQty`, which returns null once its checks
            // pass.
            return  "";
        }

        @Override
        public String editOptions(Activity activity, DishManager dm, String options,Items items,final onCompleteListener completeListener) throws Exception {
            // No dialog is opened and the listener is never called, which matches
            // `isSupportOptionDialog` returning false.
            return  null;
        }

        @Override
        public String getName() {
            return "Back";
        }
        @Override
        public boolean isSupportOptionDialog() {
            return false;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager dm,Items items, Order order, boolean ret,OrderDetail orderDetail) {
            return true;
        }
    }
