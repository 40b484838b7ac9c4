/*
 * Lists a mix of Strings, Pages and Groups as rows of plain names and tags each row view with its
 * own object, so a click handler can read the chosen object back through getTag. It also makes
 * unique copy names by appending "_copy" until no Page or Group in the same list has that name.
 */
package com.peldetia.android.cafe.quickOrderCustomize.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.quickOrderCustomize.models.Group;
import com.peldetia.android.cafe.quickOrderCustomize.models.Page;

import java.util.List;

public class CopyFromPageGroupAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Object> objectList;
    /**
     * Suffix added once per name clash in both naming methods.
     */
    String postFix = "_copy";

    public CopyFromPageGroupAdapter(Activity activity, List<Object> objectList) {

        this.activity = activity;
        this.objectList = objectList;
    }

    /**
     * A new row is inflated on every call and convertView is not reused. A row whose object is not
     * a String, Page or Group gets no tag and keeps the layout's default text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.custom_quick_function_text, parent, false);

        RadioButton radioButton = v.findViewById(R.id.rb_select);
        TextView textViewFuncName = (TextView) v.findViewById(R.id.textViewName);
        radioButton.setVisibility(View.GONE);
        if (getItem(position) instanceof String) {
            String str = (String) getItem(position);
            textViewFuncName.setText(str);
            v.setTag(str);
        }
        if (getItem(position) instanceof Page) {
            Page page = (Page) getItem(position);
            textViewFuncName.setText(page.getPage_name());
            v.setTag(page);
        }
        if (getItem(position) instanceof Group) {
            Group group = (Group) getItem(position);
            textViewFuncName.setText(group.getGroup_name());
            v.setTag(group);
        }
        return v;
    }

    public int getCount() {
        return objectList.size();
    }

    public Object getItem(int position) {
        return objectList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * Example: if the list holds a Group named "Lunch_copy" and originalName is "Lunch", the first
     * candidate "Lunch_copy" clashes and becomes "Lunch_copy_copy". The scan then finds nothing
     * else, so that name is returned. The match is exact and case-sensitive, and String rows never
     * count as clashes.
     */
    public String getGroupAppendedName(String originalName){
        StringBuilder modName = new StringBuilder(originalName);
        modName.append(postFix);

        // on a name clash, append the postfix again and rescan from the first entry
        for (int i = 0; i < objectList.size(); i++) {
            if (objectList.get(i) instanceof Page && ((Page) objectList.get(i)).getPage_name().compareTo(modName.toString()) == 0) {
                modName.append(postFix);
                // Set to -1 so the loop's i++ restarts the scan at index 0.
                i = -1;
            } else if (objectList.get(i) instanceof Group && ((Group) objectList.get(i)).getGroup_name().compareTo(modName.toString()) == 0) {
                modName.append(postFix);
                i = -1;
            }
        }
        Log.d("==1234",modName.toString());
        return modName.toString();
    }

    /**
     * Works like getGroupAppendedName but starts from the page's own name. Both methods check Page
     * and Group names alike, so a copied page never takes the name of an existing group either.
     */
    public String getAppendedName(Page page) {
        StringBuilder modName = new StringBuilder(page.getPage_name());
        modName.append(postFix);

        // on a name clash, append the postfix again and rescan from the first entry
        for (int i = 0; i < objectList.size(); i++) {
            if (objectList.get(i) instanceof Page && ((Page) objectList.get(i)).getPage_name().compareTo(modName.toString()) == 0) {
                modName.append(postFix);
                i = -1;
            } else if (objectList.get(i) instanceof Group && ((Group) objectList.get(i)).getGroup_name().compareTo(modName.toString()) == 0) {
                modName.append(postFix);
                i = -1;
            }
        }
        Log.d("==1234",modName.toString());

        return modName.toString();
    }
}
