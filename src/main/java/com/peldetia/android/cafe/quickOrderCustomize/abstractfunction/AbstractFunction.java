/*
 * Defines the common contract that each quick-order function in this package implements. A
 * function has a display name and a check that runs before it, returning a message string, where
 * the subclasses here return null or an empty string when they raise no message. `involve` carries
 * out the action, and a check after it takes the outcome as `ret`. Functions that edit their own
 * options report `isSupportOptionDialog()` as true. Their `editOptions` implementations report the
 * user's choice later, through `onCompleteListener`, instead of through the return value.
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

public  abstract  class AbstractFunction {


    public  abstract  String  getName();
    public  abstract String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail orderDetail) ;

    public abstract  boolean postcheck(Activity activity, DishManager dm, Items items, Order order, boolean ret, OrderDetail orderDetail) ;

    public abstract  boolean isSupportOptionDialog();

    public abstract   String optionsToString(Activity activity, String options, Items items) throws Exception;

    public abstract  boolean involve(BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception;

    public abstract  String editOptions(final Activity activity, DishManager dm, String oldOptions , final Items items, final onCompleteListener completeListener) throws Exception;


    /**
     * Callback fired from an option dialog with the stored options string and a readable name; for
     * example, `FunctionAddQty` passes "3" as both values, and `FunctionCategory` passes the
     * category id and its display name.
     */
    public interface  onCompleteListener{
        public  void  onSelected(String options ,String name);

    }

}
