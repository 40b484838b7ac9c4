/*
 * Implements the "Group" quick-order function. It checks that the Items record names a group in
 * the current Profile and that the group has group info, and it remembers the matched group.
 * Precheck stores the match in the public currentSelectedGroup field, so precheck must run before
 * any code reads that field. Option editing is handed to the customization activity's group page
 * dialog, while involve and postcheck do nothing and return false.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import android.app.Activity;

import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.quickOrderCustomize.QuickOrderCustomizationActivity;
import com.peldetia.android.cafe.quickOrderCustomize.datasource.CustomizeDataSource;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;
import com.peldetia.android.cafe.quickOrderCustomize.models.Profile;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;

import java.util.List;

public class FunctionGroup extends AbstractFunction {
    /**
     * Set only by precheck when a matching group with group info is found; if no group matches, it
     * keeps its previous value.
     */
    public Group currentSelectedGroup;

    @Override
    public boolean isSupportOptionDialog() {
        return true;
    }

    @Override
    public String getName() {
        return "Group";
    }

    @Override
    public String precheck(Activity activity, DishManager dm, Items items, Profile profile, Order order, OrderDetail lastdetail) {
        // Without a profile there is nothing to match, so a message is returned at once.
        if (profile == null) {
            return "Profile not configured";
        }

        final List list = profile.getGroups();
        // Groups are scanned in list order, and a group matches when its name equals the item's
        // function name exactly. A match without group info returns its error at once; otherwise
        // the field is overwritten, so with duplicate names the last configured match wins.
        // Example: groups A (configured) then A (no info) sets the field to the first A and then
        // returns "A Not Configured".
        for (int i = 0; i < list.size(); i++) {
            Group group = (Group) list.get(i);
            if (items.getFunction_name().compareTo(group.getGroup_name()) == 0) {
                if (group.getGroup_info() == null) {
                    String retString = group.getGroup_name() + " Not Configured";
                    return retString;
                } else {
                    currentSelectedGroup = group;
                }
            }
        }

        // Success is signalled by an empty string, not null, and the same empty string comes back
        // when no group matched at all.
        return "";
    }

    @Override
    public String editOptions(
            final Activity activity,
            DishManager dm, String oldvalue, Items items,
            final onCompleteListener completeListener
    ) throws Exception {
        // Only a QuickOrderCustomizationActivity can show the group page dialog; from any other
        // activity no dialog opens and completeListener is not called.
        if (activity instanceof QuickOrderCustomizationActivity) {
            ((QuickOrderCustomizationActivity) activity).configureOptionsDialogForGroupPageV2(activity, "group", completeListener, items);

        }

        return null;
    }

    @Override
    public String optionsToString(Activity activity, String options, Items classItems) throws Exception {
        return classItems.getOptions();
    }

    @Override
    public boolean involve(BrowseQuick browseQuick, Activity activity, DishManager dm, Items items, Order order, OrderDetail orderDetail, List<CategoryPriceDish> categories, CustomizeDataSource customizeDataSource) throws Exception {
        return false;
    }

    @Override
    public boolean postcheck(Activity activity, DishManager dm, Items items,
                             Order order, boolean hasItemsAdded, OrderDetail lastOrderDetail) {
        return false;
    }


}
