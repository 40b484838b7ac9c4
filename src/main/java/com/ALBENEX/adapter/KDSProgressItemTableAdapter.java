/*
 * Supplies the tiles of a single-row grid of order groups, reading blocks and GroupOrderDetail
 * items by position from the KDSPendingUiDataSource singleton. Each getView resizes the grid to
 * one fixed-width column per block, and setTableView then colours the tile by group index.
 * setContent builds the title and subtitle for the current mode and marks the first block, and the
 * view is tagged with its group. setGridView must be called before the first getView, which reads
 * gridView; update sets the mode and redraws.
 */
package com.ALBENEX.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ALBENEX.utils.KDSPendingUiDataSource;
import com.ALBENEX.utils.KDSPendingUiDataSource.Block;
import com.peldetia.android.R;
import com.peldetia.android.cafe.kds_progress_station_order.OrderProgressStation;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.GroupOrderDetail;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class KDSProgressItemTableAdapter extends BaseAdapter {

    Context context;
    GridView gridView;
    boolean showQueue;
    DishManager manager;
    public OrderProgressStation.Mode mode;
    /**
     * getCount uses this list reference, while getItem and getView ask the singleton by position,
     * so both must describe the same blocks.
     */
    List<Block> blockList = KDSPendingUiDataSource.instance().blockList;

    public KDSProgressItemTableAdapter(Context c) {
        blockList = KDSPendingUiDataSource.instance().blockList;
        context = c;
        // Read once at construction; when it is on, queue or agent numbers appear in the TABLE and
        // ORDER subtitles.
        showQueue = PrefManager.isShowReceiptOrderNoTop(context);
        manager = DishManager.getInstance();
    }

    public void setGridView(GridView gridView){
        this.gridView = gridView;
    }

    @Override
    public int getCount() {
        return blockList.size();
    }

    public void update(OrderProgressStation.Mode mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return KDSPendingUiDataSource.instance().orderDetailAt(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        if (view == null){

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(R.layout.browse_progress_item_table, null);
            // Each tile is forced to a square of quickButton_width on both sides, matching the
            // column width used for the grid below.
            RelativeLayout.LayoutParams  lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.width = context.getResources().getDimensionPixelSize(R.dimen.quickButton_width);
            lp.height = context.getResources().getDimensionPixelSize(R.dimen.quickButton_width);
            view.setLayoutParams(lp);
        }

        android.view.ViewGroup.LayoutParams  params = gridView.getLayoutParams();
        // For example, 4 blocks at 120 px give a 480 px wide grid with 4 columns, so all tiles sit
        // in one row; this is redone on every getView.
        params.width = blockList.size() * context.getResources().getDimensionPixelSize(R.dimen.quickButton_width);
        gridView.setLayoutParams(params); // causes layout update
        gridView.setNumColumns(blockList.size());

        setTableView( KDSPendingUiDataSource.instance().orderDetailAt(position), KDSPendingUiDataSource.instance().getBlock(position), view,position);

        return view;
    }

    void setTableView(GroupOrderDetail groupOrderDetail, Block block, View view,int position) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id._browse_prog_ll_item_table);
        layout.setBackgroundResource(KDSProgressItemAdapter.getColorResource(context, groupOrderDetail.index));

        setContent(groupOrderDetail, block, view);
        // The adapter position is recorded on the group before it is stored as the view's tag.
        groupOrderDetail.setPosition(position);
        view.setTag(groupOrderDetail);

    }

    void setContent(GroupOrderDetail groupOrderDetail, Block block, View view) {
        String titlestr = "";
        String subtitlestr = "";

        // setTitle
        if (groupOrderDetail.tableInfo.getSource().compareTo("s") == 0) {
            titlestr = "S-" + groupOrderDetail.tableInfo.getContent();
        } else if (groupOrderDetail.tableInfo.getSource().compareTo("f") == 0) {
            titlestr = "F-" + groupOrderDetail.tableInfo.getContent();
        } else if (groupOrderDetail.tableInfo.getSource().compareTo("i") == 0) {
            titlestr = "I-" + groupOrderDetail.tableInfo.getContent();
        } else if (!TextUtils.isEmpty(groupOrderDetail.tableInfo.getContent())) {
            titlestr = "T-" + groupOrderDetail.tableInfo.removeKeywords(groupOrderDetail.tableInfo.getContent());
        } else {
            titlestr = "-";
        }

        // setSubtitle
        if (mode == OrderProgressStation.Mode.TABLE) {
            String subtitle = "";
            int pax = 0;
            if (showQueue) {
                if(!TextUtils.isEmpty(groupOrderDetail.agent)){
                    subtitle = "A: " + groupOrderDetail.agent;
                }else{
                    subtitle = "Q: " + manager.formatQueueNo(groupOrderDetail.orderNo);
                }
            }

            if (TextUtils.isEmpty(titlestr)) {
                titlestr = subtitle;
            } else {
                subtitlestr = subtitle;
            }

            pax = groupOrderDetail.pax;
            if (pax > 0) {
                if (subtitlestr.length() == 0) {
                    subtitlestr = "P-" + pax;
                } else {
                    subtitlestr = subtitlestr + " / P-" + pax;
                }
            }


        } else if( mode == OrderProgressStation.Mode.ORDER){
            String posNo = "";
            if (showQueue) {
                TableInfo tableInfo = groupOrderDetail.tableInfo;
                // A bottomless table takes its note as the title and keeps an empty subtitle.
                if (tableInfo != null && tableInfo.getTableNo().contains(Order.TABLE_FOR_BOTTY)) { // bottomless table
                    String bottomlessNote = tableInfo.getTableNote();
                    titlestr = bottomlessNote;
                }  else {
                    if(!TextUtils.isEmpty(groupOrderDetail.agent)){
                        posNo = "A: " + groupOrderDetail.agent;
                    }else{
                        posNo = "Q: " + manager.formatQueueNo(groupOrderDetail.orderNo);
                    }

                    if(groupOrderDetail != null){
                        if (TextUtils.isEmpty(titlestr)) {
                            titlestr = "P-" + groupOrderDetail.pax;
                        } else {
                            titlestr = titlestr + " / P-" + groupOrderDetail.pax;
                        }
                    }
                    // Otherwise the queue or agent label becomes the title and the table label
                    // plus guests moves to the subtitle, e.g. title "Q: 12", subtitle "T-5 / P-2".
                    subtitlestr = titlestr;
                    titlestr = posNo;
                }

            } else {
                // Without showQueue the title is the formatted order number and the subtitle
                // "<table> / P-<pax>", even when pax is 0.
                posNo = DishManager.formatOrderNo(groupOrderDetail.orderNo);
                subtitlestr = titlestr + " / P-" + groupOrderDetail.pax;
                titlestr = posNo;

            }
        }else {
            // setTitle( DishName)
            String dishName = null;
            Dish dish = manager.getDish(groupOrderDetail.dishId);
            if (dish != null) {
                dishName = groupOrderDetail.dishName;
            }

            if(TextUtils.isEmpty(dishName)){
                if(!TextUtils.isEmpty(groupOrderDetail.dishName)){
                    dishName = groupOrderDetail.dishName;
                }else{
                    dishName = "Unknown";
                }
            }

            titlestr = formatDishName(dishName);

            // Subtitle is the formatted price, or "<name>(<price>)" when the group has a price
            // name.
            if (TextUtils.isEmpty(groupOrderDetail.getPriceName())) {
                subtitlestr = manager.formatPrice(groupOrderDetail.getPriceValue(), false);
            } else {
                subtitlestr = groupOrderDetail.getPriceName() + "(" + manager.formatPrice(groupOrderDetail.getPriceValue(), false) + ")";
            }

        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.tv_title);
        textViewTitle.setText(String.valueOf(titlestr));
        TextView textViewSubTitle = (TextView) view.findViewById(R.id.tv_subtitle);
        textViewSubTitle.setText(subtitlestr);

        // set First Icon
        View imageViewFirst = view.findViewById(R.id.imageViewFirst);
        // The first-block icon and the number are shown only on the first block; the number is
        // block.position plus one, e.g. 0 shows "1".
        imageViewFirst.setVisibility(block.isFirst ? View.VISIBLE : View.GONE);

        TextView tabletid = (TextView) view.findViewById(R.id.tableid);
        tabletid.setVisibility(!block.isFirst ? View.GONE : View.VISIBLE);
        tabletid.setText(String.valueOf(block.position + 1));
    }

    /**
     * Keeps the second line of a multi-line name, e.g. "A\nB" gives "B"; otherwise the name is
     * returned unchanged.
     */
    private String formatDishName(String dishName) {
        String[] vv = dishName.split("\n");
        if (vv.length >= 2) {
            return vv[1];
        } else {
            return dishName;
        }
    }

}
