/*
 * Splits a list of grouped orders into display blocks, so that each block's item text fits the
 * height of one grid cell. One shared instance comes from instance(). setResource stores the
 * context, reads the row and column counts, derives the cell size and rebuilds blockList, and it
 * must run before orderItemsAt or orderDetailAt. Each Block points at one order by index and at an
 * inclusive range of that order's items, so a long order spans several consecutive blocks.
 */
package com.ALBENEX;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.List;

public class KDSPendingUiDataSource {
    private static KDSPendingUiDataSource KDSPendingUiDataSource = null;

    private List<GroupOrderDetail> groupOrderDetail = new ArrayList<>();

    public List<Block> blockList = new ArrayList<>();

    private Context context;

    int column = 0;
    int row = 0;
    private int width = 0;
    private int height = 0;

    private KDSPendingUiDataSource() {

    }

    public static KDSPendingUiDataSource instance() {
        if (KDSPendingUiDataSource == null)
            KDSPendingUiDataSource = new KDSPendingUiDataSource();

        return KDSPendingUiDataSource;
    }

    /**
     * Measures the text wrapped to the cell width with unlimited height, then adds 5dp of spacing
     * per item.
     */
    private int getHeight(String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int ret = tv.getMeasuredHeight();
        ret += dpToint(5);
        return ret;

    }

    private int dpToint(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // Splits each order's items into blocks that fit within the available height.
    private void calculate() {
        blockList.clear();
        for (int i = 0; i < groupOrderDetail.size(); i++) {
            List<OrderDetail> orderItem = groupOrderDetail.get(i).lOrderDetail;
            int start = 0;
            int sum = 0;
            for (int j = 0; j < orderItem.size(); j++) {
                OrderDetail.convertStatusToShortString(orderItem.get(j).getStatus());
                sum += getHeight(orderItem.get(j).getDishName() + " - " + orderItem.get(j).getPriceName());

                // Once the running height reaches the cell height, the block closes at the
                // previous item, and item j starts the next block with its own height as the new
                // sum.
                if (height <= sum) {
                    // isFirst is true when no block exists yet or the last block belongs to a
                    // different order.
                    Boolean isFirst = blockList.size() == 0 ? true : (blockList.get(blockList.size() - 1).position == i ? false : true);
                    blockList.add(new Block(i, start, j - 1, isFirst, false));
                    start = j;
                    sum = getHeight(orderItem.get(j).getDishName() + " - " + orderItem.get(j).getPriceName());
                }
            }

            // The remaining items always form the order's last block, marked isFilled. For
            // example, heights 100, 100, 100 with a cell height of 250 give blocks [0,1] and
            // [2,2].
            if (blockList.size() == 0)
                blockList.add(new Block(i, start, orderItem.size() - 1, true, true));
            else
                blockList.add(new Block(i, start, orderItem.size() - 1, blockList.get(blockList.size() - 1).position == i ? false : true, true));

        }
    }

    /**
     * Number of grid cells shown at once.
     */
    public int showCount() {
        return column * row;
    }

    public void setResource(Context context, int height, List<GroupOrderDetail> groupOrderDetail) {
        this.context = context;

        // Must run first, since the divisions below use row and column, which therefore must be
        // non-zero.
        getRowColumn();
        // Each cell loses 100dp of height and 30dp of width, and only two thirds of the width is
        // used for text. For example, a 1080-pixel screen in 3 columns at density 1 gives 330,
        // then 330 / 3 * 2 = 220.
        this.height = height / row - dpToint(100);
        this.width = ((Resources.getSystem().getDisplayMetrics().widthPixels / column) - dpToint(30));

        this.width = this.width / 3 * 2;

        this.groupOrderDetail = groupOrderDetail;

        calculate();
    }

    private void getRowColumn() {
        row = PrefManagerSO.getNoItemKDSRowProgressStation(context);
        column = PrefManagerSO.getNoItemKDSColumnProgressStation(context);
    }

    /**
     * Copies the block's items, start to end inclusive, from its order.
     */
    public List<OrderDetail> orderItemsAt(int i) {
        Block block = blockList.get(i);
        List<OrderDetail> orderDetail = groupOrderDetail.get(block.position).lOrderDetail;
        List<OrderDetail> ret = new ArrayList<>();
        for (int j = block.start; j <= block.end; j++)
            ret.add(orderDetail.get(j));

        return ret;
    }

    public GroupOrderDetail orderDetailAt(int i) {
        return groupOrderDetail.get(blockList.get(i).position);
    }

    public class Block {
        public int position = 0;
        public int start = 0;
        public int end = 0;
        public Boolean isFirst = false;
        public Boolean isFilled = false;

        public Block(int position, int start, int end, Boolean first, Boolean isFilled) {
            this.position = position;
            this.start = start;
            this.end = end;
            this.isFirst = first;
            this.isFilled = isFilled;
        }
    }
}
