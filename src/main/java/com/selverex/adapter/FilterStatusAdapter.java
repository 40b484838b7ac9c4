/*
 * Lists order statuses, each row showing a colored status name and, outside the order status
 * dialog, a checkbox. It copies the given statuses into its own list, and updateStatusList can
 * later refill that list from FilterStatus.getFilterList with only the checked entries. In dialog
 * mode, tapping a name reports that status through Filterlistener.onClickStatusName. In either
 * mode, toggling a checkbox stores the new state on the FilterStatus object and reports it through
 * getMultipleChoiseFilteredList. The boolean passed to the constructor picks the row layout and
 * these behaviors.
 */
package com.selverex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldetia.android.R;
import com.selverex.model.FilterStatus;

import java.util.ArrayList;
import java.util.List;

public class FilterStatusAdapter extends BaseAdapter {
    List<FilterStatus> statusList = new ArrayList<>();
    Activity activity;
    Filterlistener filterlistener;
    boolean isOrderStatusDialog;


    public FilterStatusAdapter(Activity activity, boolean isOrderStatusDialog, List<FilterStatus> statusList, Filterlistener filterlistener) {
        this.activity = activity;
        this.isOrderStatusDialog=isOrderStatusDialog;
        // The entries are copied into a new list, so later changes to the caller's list do not
        // change the rows, though the FilterStatus objects themselves are shared.
        this.statusList.addAll(statusList);
        this.filterlistener=filterlistener;
    }

    /**
     * Rebuilds the rows from the full status list, keeping only entries whose checked flag is set,
     * then redraws; with none checked the list becomes empty.
     */
    public void updateStatusList() {
        statusList.clear();
        List<FilterStatus> list = FilterStatus.getFilterList(activity);
        for (FilterStatus s : list) {
            if (s.isChecked()) {
                statusList.add(s);
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return statusList.size();
    }

    @Override
    public Object getItem(int i) {
        return statusList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view argument is not used.
        View row;
        if(isOrderStatusDialog){
            row = LayoutInflater.from(activity).inflate(R.layout.custom_order_status_item, viewGroup, false);
        }
        else {
            row = LayoutInflater.from(activity).inflate(R.layout.custom_filter_status_item, viewGroup, false);
        }

        initializeStatusView(row, i);
        return row;
    }

    private void initializeStatusView(View row, int i) {
        CheckBox checkBox = row.findViewById(R.id.ch_status);
        TextView tvStatusName = row.findViewById(R.id.tv_status_name);
        FilterStatus status = (FilterStatus) getItem(i);
        if(isOrderStatusDialog){
            checkBox.setVisibility(View.GONE);
            tvStatusName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(filterlistener!=null){
                        filterlistener.onClickStatusName(status);
                    }
                }
            });
        }
        else {
            checkBox.setVisibility(View.VISIBLE);
        }
        // The listener is attached before setChecked below, so that call fires it whenever the
        // freshly inflated box's state differs from the status. The flag is written only when a
        // Filterlistener is set.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(filterlistener!=null){
                    status.setChecked(b);
                    filterlistener.getMultipleChoiseFilteredList(status);
                }
            }
        });
        checkBox.setChecked(status.isChecked());
        tvStatusName.setText(status.getStatus());
        setBgColorByStatus(status.getStatus(),tvStatusName);
    }

    private void setBgColorByStatus(String status,TextView textView) {

        // Matching is exact and case-sensitive, so a name outside these cases keeps the layout's
        // own background; a null name throws NullPointerException from the switch.
        switch (status) {

            case "Completed":
            textView.setBackgroundResource(R.drawable.bg_cell_green);
                break;

            case "Pending":
                textView.setBackgroundResource(R.drawable.bg_cell_blue);
                break;

            case "Processing":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;

            case "Cancelled":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;

            case "On-Hold":
                textView.setBackgroundResource(R.drawable.bg_cell_blue);
                break;

            case "Out for Delivery":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;

            case "Order Returned":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;

            case "Refunded":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;
            case "Failed":
                textView.setBackgroundResource(R.drawable.bg_cell_red);
                break;
            case "Driver Assigned":
                textView.setBackgroundResource(R.drawable.bg_cell_yellow);
                break;
        }

    }

    /**
     * Receives a status after its checkbox changes, and a status whose name was tapped in the
     * order status dialog.
     */
    public interface Filterlistener{
        void getMultipleChoiseFilteredList(FilterStatus fstatus);
        void onClickStatusName(FilterStatus status);
    }
}
