/*
 * Shows a list of Items for rearranging, one text row each with its icon and checkbox hidden.
 * insert and remove change the same List object given to the constructor, and getArrangedItemList
 * returns that same list, so the caller sees the new order directly.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.quickOrderCustomize.models.Items;

import java.util.List;

public class ItemsArrangeAdapter extends BaseAdapter {
    private final Context context;
    private final List<Items> itemsList ;


    public ItemsArrangeAdapter(Context context,List<Items> pageItemsList) {
        this.context = context;
        this.itemsList = pageItemsList;
    }

    public int getCount() {
        return itemsList.size();
    }

    public Object getItem(int position) {
        return itemsList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v     = inflater.inflate(R.layout.custom_home_customize_item,parent,false);

        initHeaderData(v, (Items) getItem(position));
        return v;
    }

    /**
     * index must be between 0 and the list size, otherwise List.add throws. Neither insert nor
     * remove calls notifyDataSetChanged, so a bound view redraws only once that is called.
     */
    public void insert(Items item , int index) {
        itemsList.add(index,item);
    }

    /**
     * position must refer to an existing entry.
     */
    public void remove(int position) {
        itemsList.remove(position);
    }

    public  List<Items> getArrangedItemList(){
        return itemsList;
    }

    private void initHeaderData(View v,  Items item) {

        ImageView imageView = (ImageView) v.findViewById(R.id.iv_icon);
        TextView textView = (TextView) v.findViewById(R.id.tv_name);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);

        // Falls back to the function name when the item's text is null or empty.
        if (!TextUtils.isEmpty(item.getText())) {
            textView.setText(item.getText());
        }else{
            textView.setText(item.getFunction_name());
        }
        imageView.setVisibility(View.GONE);
        checkBox.setVisibility(View.GONE);


    }

}
