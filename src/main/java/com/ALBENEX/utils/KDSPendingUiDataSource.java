/*
 * Lazily created singleton that splits pending orders into blocks of items, each sized to fit one
 * cell of a row-by-column grid. setResource must run first, because it stores the context, reads
 * the row and column counts from preferences and derives the per-cell heights. It then calls
 * calculate(), which measures each item with an off-screen TextView and fills blockList. The
 * accessors map a flat block index back to its order group and item range, so they only reflect
 * the most recent setResource call.
 */
package com.ALBENEX.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.peldetia.android.cafe.selfOrder.PrefManagerSO;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.OrderDetail;

import java.util.ArrayList;
import java.util.List;

public class KDSPendingUiDataSource {
    private static KDSPendingUiDataSource KDSPendingUiDataSource;
    private Context context;

    public List<Block> blockList = new ArrayList<>();
    int column = 0;
    int row = 0;
    int finalHeight = 0;
    private List<GroupOrderDetail> groupOrderDetail = new ArrayList<>();
    private int width = 0;
    private int height = 0;
    private int height2 = 0;
    private int heightCountinue = 0;
    int total_H;
    /**
     * One page of a single order group, covering the items from start to end inclusive of the
     * group at index position. isFirst marks the group's first block, and isFilled is set only on
     * the block that closes a group.
     */
    public class Block {
        public int position = 0;
        public int start = 0;
        public int end = 0;
        public Boolean isFirst = false;
        public Boolean isFilled = false;

        public Block(int position, int start, int end, Boolean isFirst,Boolean isFilled) {
            this.position = position;
            this.start = start;
            this.end = end;
            this.isFirst = isFirst;
            this.isFilled = isFilled;
        }
    }

    private KDSPendingUiDataSource() {

    }
    /**
     * Every caller shares this one instance, so setResource replaces the blocks seen by all of
     * them.
     */
    public static KDSPendingUiDataSource instance() {
        if (KDSPendingUiDataSource == null) {
            KDSPendingUiDataSource = new KDSPendingUiDataSource();
        }
        return KDSPendingUiDataSource;
    }
    /**
     * Measures wrapped text in the small appearance. If width is still 0, as on the first
     * setResource call, it first takes the full display width; after that it uses the per-column
     * width.
     */
    private int getHeight(String text){
        if (width == 0){
            WindowManager wm = (WindowManager) context. getSystemService(Context.WINDOW_SERVICE);
            if (wm != null){
                Display display = wm.getDefaultDisplay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                } else {
                    width = display.getWidth();  // deprecated
                }
            }

        }
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextAppearance(context,android.R.style.TextAppearance_Small);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec,heightMeasureSpec);
        return textView.getMeasuredHeight();

    }
    /**
     * Same measurement in the large appearance, but with no width fallback, so width must already
     * be set.
     */
    private int getHeightLager(String text){
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextAppearance(context,android.R.style.TextAppearance_Large);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
        textView.measure(widthMeasureSpec,heightMeasureSpec);
        return textView.getMeasuredHeight();

    }
    /**
     * Converts dp to pixels, truncating the result; for example, 10dp at density 1.5 gives 15px.
     */
    private int dpToint(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // Splits each order's items into blocks that fit the available card height.
    private void calculate(){
        // Extra padding per item: 50dp on large or xlarge screens and 40dp otherwise.
        int none_default_w = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) !=
                Configuration.SCREENLAYOUT_SIZE_XLARGE && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) !=
                Configuration.SCREENLAYOUT_SIZE_LARGE) ? dpToint(40) : dpToint(50);
        int heigh_heading = getHeight("Price Name");
        int default_land = heigh_heading + none_default_w;
        // Base height of an item with no comment: heading text height plus padding plus 18dp.
        int heighItem_m = default_land + dpToint(18);
        int dis_m = dpToint(10);
        blockList.clear();
        for (int i = 0; i < groupOrderDetail.size(); i++) {
            int f = 0;
            // A group's first block uses height, which reserves room for the header; later blocks
            // switch to height2.
            finalHeight = height;
            int j = 0;
            int heighItem = heighItem_m;
            int start = 0;
            int end = 0;
            List<OrderDetail> lOrderDetail = groupOrderDetail.get(i).lOrderDetail;
            int count = lOrderDetail.size();
            for (j = 0; j < count; j++) {
                String comment = lOrderDetail.get(j).getComment(true,false);
                int height_c = 0;
                // A comment adds its wrapped text height plus 4dp.
                if (!TextUtils.isEmpty(comment))
                height_c = getHeight(comment) + dpToint(4);
                int height_f = heighItem + height_c;
                total_H = height_f;
                int limit = finalHeight;
                // The last item may also use the space of the "Continue" line, since no
                // continuation follows it.
                if (j == (count - 1)){
                    limit = limit + heightCountinue;
                }

                end = j;
                heighItem = default_land + dpToint(18);
                f = f + height_f;
                // dis_m acts as a tolerance. With a limit of 300 and items of 100 each, f reaches
                // 300 at j=2 (300-10 < 300, so no split) and 400 at j=3, which splits into a block
                // 0..2 and restarts with f=100 and start=3.
                if (limit <=  (f -dis_m)) {
                    Boolean first = true;
                    // The block is first only if the previous block belongs to a different group.
                    if (blockList.size() != 0) {
                        Block k = blockList.get(blockList.size() - 1);
                        if (k.position == i) {
                            first = false;
                        }
                    }
                    blockList.add(new Block(i, start, end-1,first,false));
                    f = total_H;
                    start = j;
                    finalHeight = height2;
                }
            }

            // Whatever remains from start to the group's last item becomes the closing block.
            if (blockList.size() == 0)
            {
                Block k = new Block(i, start, lOrderDetail.size()-1,true,true);
                blockList.add(k);
            }
            else {
                Block m = blockList.get(blockList.size() -1);
                Block k = new Block(i, start, lOrderDetail.size()-1,(m.position !=i),true);
                blockList.add(k);
            }

        }
    }

    /**
     * Number of blocks that fit on screen at once.
     */
    public int showCount(){
        return column*row;
    }
    /**
     * Takes the larger of 60dp and the large plus small "Table" text heights plus 20dp, then adds
     * 14dp.
     */
    public int getHeaderHeight(){

        int de = dpToint(60);
        int heigh = getHeightLager("Table") ;
        int heighHeading =  heigh + getHeight("Table")+dpToint(20);
        if (heighHeading > de) de = heighHeading;
        return de +dpToint(14);
    }
    public void setResource(Context context,int view_w,List<GroupOrderDetail> groupOrderDetail){
        this.context = context;
        getRowColumn();
         // Measured before width is reassigned below, so the first call wraps against the full
         // display width.
         heightCountinue = getHeight("Continue")+dpToint(4);
        // Each row's share of view_w minus the header and one "Continue" line; height2 subtracts
        // two "Continue" lines instead.
        height= view_w / this.row - (getHeaderHeight() + this.heightCountinue);
        height2 = view_w / this.row - (heightCountinue*2);
        width = Resources.getSystem().getDisplayMetrics().widthPixels / this.column;
        this.groupOrderDetail = groupOrderDetail;
        calculate();
    }

    private void getRowColumn(){
        row = PrefManagerSO.getNoItemKDSRowProgressStation(context);
        column = PrefManagerSO.getNoItemKDSColumnProgressStation(context);
    }
    /**
     * Builds a new list of the block's items from start to end inclusive.
     */
    public List<OrderDetail> orderItemsAt(int position){
        Block k = blockList.get(position);
        List<OrderDetail> lOrderDetail = groupOrderDetail.get(k.position).lOrderDetail;
        List<OrderDetail> list = new ArrayList<>();
        for (int i=k.start;i<=k.end;i++){
            list.add(lOrderDetail.get(i));
        }
        return list;
    }
    /**
     * Returns the whole group that owns the block at this flat index.
     */
    public GroupOrderDetail orderDetailAt(int position){
        Block k = blockList.get(position);
        return groupOrderDetail.get(k.position);
    }
    public Block getBlock(int position){
        return blockList.get(position);
    }
 }
