/*
 * Defines a "Barcode" function whose action asks `BrowseQuick` to start its scanner, without
 * touching the order. It offers no option dialog, and `editOptions` returns null without calling
 * the listener. `precheck` returns an empty string, `postcheck` returns true, and
 * `optionsToString` echoes the item's stored options.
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

public  class FunctionBarcode extends AbstractFunction {


        @Override
        public  boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm, Items items,Order order, final OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception {
            // Scanning is started here, but any handling of a scanned result happens inside
            // `BrowseQuick`.
            browseQuick.startScanner();
            return false;
        }


        @Override
        public String optionsToString(Activity activity, String options,Items items) throws Exception {
            return items.getOptions();
        }

        @Override
        public String precheck(Activity activity, DishManager dm,Items items,Profile profile , Order order, OrderDetail orderDetail) {
            // An empty, non-null string is returned, as in `FunctionBack`, and not the null that
            // `FunctionAddQty` uses when its checks pass.
            return  "";
        }

        @Override
        public String editOptions(Activity activity, DishManager dm, String oldOptions ,Items items, final onCompleteListener completeListener) throws Exception {
            // There is nothing to edit, so no dialog is shown and the listener is never called.
            return  null;
        }

        @Override
        public String getName() {
            return "Barcode";
        }

        @Override
        public boolean isSupportOptionDialog() {
            // False, which matches `editOptions` doing nothing.
            return false;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager pm,Items items, Order order, boolean ret,OrderDetail orderDetail) {
            return true;
        }
}
