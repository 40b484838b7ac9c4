/*
 * Adds a chosen amount to the quantity of the first detail returned by `order.getAll(false)`.
 * `editOptions` opens a pick list of 1 to 10 and hands the choice back through the listener as the
 * options string. `precheck` refuses a missing order, an empty detail list or a detail whose
 * status is past BILLED. Only after that does `involve` parse the options, add them to the
 * quantity, mark the detail dirty and ask `BrowseQuick` to refresh its order details.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

 public class FunctionAddQty extends AbstractFunction {
        @Override
        public String optionsToString(Activity activity, String options, Items items) throws Exception {
            return items.getOptions();
        }

        @Override
        public String precheck(Activity activity, DishManager dm,Items items,Profile profile ,  Order order, OrderDetail orderDetail) {
            // A null return means the action may go ahead, and any non-null string is a message
            // explaining why it may not.
            if (order == null)
                return "no order has been selected";
            if (order.getAll(false)==null || order.getAll(false).size()==0)
                return "no item has been selected";
            // Only the first detail is tested, because it is the only one that `involve` changes;
            // any status ordered above BILLED blocks the change.
            if (order.getAll(false).get(0).getStatus() > OrderDetail.STATUS.BILLED)
                return "Item can't be modified!";
            return null;
        }

        @Override
        public  boolean  involve(BrowseQuick browseQuick,Activity activity , DishManager dm,Items items, final Order order, final  OrderDetail orderDetail, List<CategoryPriceDish> categoryPriceDishes, CustomizeDataSource dataSource) throws Exception {
            // This relies on `precheck` having passed, since a null order or empty list would fail
            // here.
            OrderDetail orderDetail1 = order.getAll(false).get(0);
            // The options hold a number chosen from the dialog; a non-numeric string throws
            // NumberFormatException out of `involve`.
            int qty = Integer.parseInt(items.getOptions());
            // For example, an existing quantity of 2 with options "3" gives a new quantity of 5.
            int newQty = orderDetail1.getQuantity() + qty;
            orderDetail1.setQuantity(newQty);
            // The detail is flagged dirty so the changed quantity is treated as modified.
            orderDetail1.setDirty(true);
            browseQuick.updateOrderDetails();
            return   true;
        }


        @Override
        public String editOptions(final Activity activity, DishManager dm, String oldOptions,final Items items,final onCompleteListener qtyListner) throws Exception  {
            // The chosen value arrives later through `qtyListner`, so the null returned here
            // carries no result.
            openAddQtyDialog(activity, qtyListner);
            return null;

        }

        private  void  openAddQtyDialog(final  Activity  activity,final  onCompleteListener qtyListner){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Select Qty");
            builder.setCancelable(false);
            // The labels double as the stored options, so each one must parse as an integer in
            // `involve`.
            final String [] qtyList = new String[]{"1","2","3","4","5","6","7","8","9","10"};

            builder.setItems(qtyList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(qtyListner!=null) {
                        Toast.makeText(activity, qtyList[which], Toast.LENGTH_SHORT).show();
                        // The same label is passed as both the options and the name, so the saved
                        // options are just the number.
                        qtyListner.onSelected(qtyList[which], qtyList[which]);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public String getName() {
            return "Increase the qty for last selected item";
        }

        @Override
        public boolean isSupportOptionDialog() {
            // True, because this function stores an amount that the user picks through
            // `editOptions`.
            return true;
        }

        @Override
        public boolean postcheck(Activity activity, DishManager dm, Items items, Order order, boolean ret,OrderDetail orderDetail) {
            return true;
        }
    }
