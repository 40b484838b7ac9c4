/*
 * Plugs a print-receipt action into the quick-order function set by overriding the
 * AbstractFunction hooks. Running it calls BrowseQuick.onClickQuickPrintReceipt directly.
 * Configuring it opens a printer chooser that cannot be cancelled, and the choice comes back
 * through the onCompleteListener, not through a return value. precheck refuses to run it until an
 * order exists.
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

public class FunctionPrintReceipt extends AbstractFunction {
    @Override
    public String optionsToString(Activity activity, String optionJsonString, Items items) throws Exception {
        // The stored options string is returned unchanged, and optionJsonString is never read.
        return items.getOptions();
    }

    @Override
    public boolean involve(final BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail od, List<CategoryPriceDish> list, CustomizeDataSource customizeDataSource) throws Exception {
        // null is passed as the handler's single argument. The method returns true after the call,
        // without any check.
        browseQuick.onClickQuickPrintReceipt(null);
        return true;
    }

    @Override
    public String editOptions(final Activity activity, DishManager dm, String currentOptions, Items items, final onCompleteListener listener) throws Exception {
        // The printer choice arrives later through listener. This method returns null at once,
        // before the user has picked anything.
        openSelectPrinterDialog(activity, listener);
        return null;
    }

    private void openSelectPrinterDialog(final Activity activity, final onCompleteListener onCompleteListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Select Printer");
        // Because the dialog cannot be cancelled, the back key and outside touches do not close
        // it. Only tapping one of the two entries closes it.
        alertDialogBuilder.setCancelable(false);
        final String[] printerList = new String[]{"Receipt Printer", "Report Printer"};
        alertDialogBuilder.setItems(printerList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onCompleteListener != null) {
                    Toast.makeText(activity, printerList[which], Toast.LENGTH_SHORT).show();
                    // The index goes out as the id and the label as the text. For example, tapping
                    // "Report Printer" sends ("1", "Report Printer"). With a null listener a tap
                    // does nothing, not even the toast.
                    onCompleteListener.onSelected(String.valueOf(which), printerList[which]);
                }
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public String getName() {
        return "Print Receipt";
    }

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items, Order order, boolean selected, OrderDetail orderDetail) {
        return true;
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail orderDetail) {
        // Returns the message text when no order is given. Any non-null order returns null.
        if (order == null) {
            return "no order has been selected";
        }
        return null;
    }
}
