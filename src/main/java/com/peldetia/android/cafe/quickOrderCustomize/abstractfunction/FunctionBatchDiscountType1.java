/*
 * Defines a function named "Batch Discount Type 1", and every one of its methods returns a fixed
 * value without reading its arguments. `involve`, `isSupportOptionDialog` and `postcheck` return
 * false. `precheck`, `optionsToString` and `editOptions` return null. It changes no order and
 * opens no dialog.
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

    public  class FunctionBatchDiscountType1 extends AbstractFunction {

        @Override
        public   boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm, Items items,final Order order, final OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception {
            // The order and item are left untouched, and false is returned.
            return  false;
        }

        @Override
        public String optionsToString(Activity activity, String options,Items items) throws Exception {
            // Returns null instead of echoing `items.getOptions()` as most other functions here
            // do, so callers get no text for this function's options.
            return null;
        }

        @Override
        public String precheck(Activity activity, DishManager dm,Items items,Profile profile ,  Order order, OrderDetail orderDetail) {
            // Null, the value `FunctionAddQty` returns when its checks pass.
            return  null;
        }

        @Override
        public String editOptions(Activity activity, DishManager dm, String oldOptions, Items items, final onCompleteListener completeListener) throws Exception {
            // No dialog is opened, so the listener is never called.
            return  null;
        }

        @Override
        public String getName() {
            return  "Batch Discount Type 1";
        }

        @Override
        public boolean isSupportOptionDialog() {
            return  false;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager pm,Items items, Order order, boolean ret,OrderDetail orderDetail) {
            // Returns false whatever `ret` holds.
            return  false;
        }
    }
