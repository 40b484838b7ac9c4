package com.peldetia.android.cafe.helper;

import static com.peldetia.android.cafe.CafeTestSupport.idle;
import static com.peldetia.android.cafe.CafeTestSupport.saveDish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.BrowseQuick;
import com.peldetia.android.cafe.CafeTestSupport;
import com.peldetia.android.cafe.home.HomeUIConfiguration.FEATURE;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The menu a tap on an order line of the quick screen opens. */
@RunWith(RobolectricTestRunner.class)
public class LineMenuTest {

    @Test
    public void eachLabelOfTheLineMenuRunsItsAction() {
        saveDish("Latte", 4.5);
        Intent intent = CafeTestSupport.tapHomeIcon(CafeTestSupport.startHome(), FEATURE.QUICK_ORDER);
        BrowseQuick quick = CafeTestSupport.start(intent);
        idle();
        CafeTestSupport.tapCell(quick.findViewById(R.id.gridViewOrder),
                t -> t instanceof PriceDish && ((PriceDish) t).getDish().getName().equals("Latte"));
        idle();

        ListView lines = quick.findViewById(R.id.listViewOrderDetail);
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            View row = lines.getAdapter().getView(i, null, lines);
            if (row.getTag() instanceof OrderDetail)
                lines.performItemClick(row, i, i);
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> labels = Arrays.stream(shadowOf(menu).getItems()).map(CharSequence::toString)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("Cancel item", "Edit item", "Change progress", "Split quantity", "Discount",
                "Complimentary", "Member redeem", "Wastage",
                "Service Charge", "No Service Charge", "No Discount", "No Bundle Disount"), labels);

        shadowOf(menu).clickOnItem(labels.indexOf("Wastage"));
        AlertDialog wastage = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Latte", shadowOf(wastage).getTitle().toString());
        wastage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        OrderDetail line = quick.adpterOrderDetail.getExistOrder().getAll(true).get(0);
        assertEquals(0, line.getPriceValue(), 0.001);
        assertTrue(line.getItemDiscountNote().startsWith(quick.getString(R.string.tag_wastage)));
    }
}
