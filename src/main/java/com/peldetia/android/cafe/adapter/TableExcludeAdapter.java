/*
 * Shows every table name as a row with a checkbox and tracks which tables are marked as excluded.
 * setData stores the full table list and the current exclusion list, then builds a parallel list
 * of checked flags. getView binds those flags to the checkboxes, and checkbox changes write back
 * to them. getTableExcludeList turns the flags back into names, and clearAll unchecks every row;
 * both expect setData to have run first, since the flag list is created there.
 */
package com.peldetia.android.cafe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.peldetia.android.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Adapter listing all tables with a checkbox marking the excluded ones.
 */
public class TableExcludeAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> mAllTableList;
    /**
     * One flag per non-null table name, in the same order as mAllTableList; true means the table
     * is excluded.
     */
    private ArrayList<Boolean> mCheckedList;
    private ArrayList<String> mExcludeTableList;

    public TableExcludeAdapter(Context context){
        mContext = context;
    }

    public void setData(ArrayList<String> allTableList, ArrayList<String> excludeTableList){
        mAllTableList = allTableList;
        mExcludeTableList = excludeTableList;
        mCheckedList = new ArrayList<>();
        initData();
        notifyDataSetChanged();
    }

    private void initData() {
        if(mAllTableList != null){
            // Matching runs against a copy, and each name is removed once it is matched, so one
            // exclusion entry checks at most one table: with tables ["5","5"] and exclusions
            // ["5"], only the first "5" is checked.
            ArrayList<String> mList = (mExcludeTableList == null)
                    ? new ArrayList<String>() : new ArrayList<>(mExcludeTableList);
            for(int i=0; i<mAllTableList.size(); i++){
                String table = mAllTableList.get(i);
                if(table != null){
                    boolean isChecked = false;
                    for(String x: mList){
                        if(table.equals(x)){
                            mList.remove(x);
                            isChecked = true;
                            // Breaking right after the remove stops the for-each loop from going
                            // on over the list it just changed.
                            break;
                        }
                    }
                    mCheckedList.add(isChecked);
                }
            }
        }
    }

    /**
     * Resets the flags in place, keeping the list size and positions, then redraws so the
     * checkboxes show the cleared state.
     */
    public void clearAll() {
        for(int i=0; i<mCheckedList.size(); i++){
            mCheckedList.set(i, false);
        }
        notifyDataSetChanged();
    }

    public ArrayList<String> getTableExcludeList() {
        ArrayList<String> mList = new ArrayList<>();
        // Flags and names are paired by index, so the result keeps the order of the full table
        // list.
        for(int i=0; i<mCheckedList.size(); i++){
            if(mCheckedList.get(i)){
                mList.add(mAllTableList.get(i));
            }
        }
        return mList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.table_exclude_item, parent, false);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.text_view);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String tableNo = mAllTableList.get(position);
        if(tableNo != null){
            viewHolder.textView.setText(tableNo);
            // A recycled row still carries the listener of its previous position, so the listener
            // is cleared first; otherwise setChecked would write the new state into the old row's
            // flag.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(mCheckedList.get(position));
            viewHolder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the label clicks the checkbox, which toggles it and fires the
                    // listener set below.
                    viewHolder.checkBox.performClick();
                }
            });
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The final position parameter is captured, so each listener updates only the
                    // row it was bound for.
                    mCheckedList.set(position, isChecked);
                }
            });
        }

        return convertView;
    }

    // reuse-able ViewHolder
    static class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }

    @Override
    public int getCount() {
        // Zero rows until setData supplies a table list.
        return (mAllTableList == null) ? 0 : mAllTableList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        return mAllTableList.get(position);
    }

}
