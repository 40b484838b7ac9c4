/*
 * Lists menu headers as rows with a name, a pixel width from TextViewAutoSizeWidth, a visible move
 * handle and a checkbox. The checkbox mirrors whether the header's tag is set. insert and remove
 * reorder the list, and isCheckBy flips a header's selection by storing or clearing its name in
 * the tag. saveSelectedMenu persists the selection and the full order through MenuHeader.
 */
package com.peldetia.android.cafe.v3.menuViewByTable.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.MenuHeader;
import com.peldetia.android.cafe.v3.menuViewByTable.utils.TextViewAutoSizeWidth;

import java.util.ArrayList;
import java.util.List;

public class SelectMenuHeaderAdapter  extends BaseAdapter {

    private TextViewAutoSizeWidth textViewAutoSizeWidth;
    private Context context;
    /**
     * After construction this holds the caller's own list, so insert, remove and tag changes all
     * act on that same list.
     */
    private List<MenuHeader> menuHeaderList = new ArrayList<MenuHeader>();


    public SelectMenuHeaderAdapter(ArrayList<MenuHeader> menuHeaderList, Context context,
                                   TextViewAutoSizeWidth textViewAutoSizeWidth){
        this.menuHeaderList = menuHeaderList;
        this.context = context;
        this.textViewAutoSizeWidth = textViewAutoSizeWidth;
    }

    @Override
    public int getCount() {
        return menuHeaderList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuHeaderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Neither insert nor remove notifies observers, so a shown list reflects the change only after
     * the adapter is refreshed.
     */
    public void insert(MenuHeader menuHeader, int position) {
        menuHeaderList.add(position, menuHeader);
    }

    public void remove(int position) {
        menuHeaderList.remove(position);
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_filter_item_name_checkbox, parent,false);

        MenuHeader menuHeader = (MenuHeader) getItem(position);

        initializeView(menuHeader, rowView);

        return rowView;
    }

    private void initializeView(MenuHeader menuHeader, View rowView) {

        TextView textViewName = rowView.findViewById(R.id.textViewName);
        RelativeLayout layoutViewMove = rowView.findViewById(R.id.layoutViewMove);

        CheckBox checkBox = rowView.findViewById(R.id.checkBox);


        layoutViewMove.setVisibility(View.VISIBLE);
        // The label is the header name followed by the value that setByTag returns for that name,
        // in parentheses with a px suffix.
        textViewName.setText(menuHeader.getHeaderName() + " ("+textViewAutoSizeWidth.setByTag(menuHeader.getHeaderName())+"px)");
        // Both views carry the header, so code that holds only the view can get back to its
        // header.
        textViewName.setTag(menuHeader);
        checkBox.setTag(menuHeader);

        // A non-null tag is the selection marker that isCheckBy sets and clears.
        if(menuHeader.getTag() != null) {
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }
    }

    // Toggles the selection of the matching header; returns true if it is now selected.
    public boolean isCheckBy(MenuHeader menuHeader ) {

        for (MenuHeader item : menuHeaderList) {
            // Headers match by name alone, and only the first match is toggled. Example: a header
            // whose tag is null gets its name as the tag and true is returned. A second call
            // clears the tag and returns false. A name with no match also returns false.
            if (item.getHeaderName().compareTo(menuHeader.getHeaderName()) == 0) {
                if (item.getTag() == null) {
                    item.setTag(item.getHeaderName());
                    return true;
                } else {
                    item.setTag(null);
                    break;
                }
            }
        }
        return false;
    }

    public void saveSelectedMenu() {
        // The selected list is saved before the full list, and both are taken from the current
        // order.
        MenuHeader.saveSelectedMenuList(context, menuHeaderList);
        MenuHeader.saveMenuList(context, menuHeaderList);
    }

}
