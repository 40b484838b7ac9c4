/*
 * Adapter for a checkbox list of option strings. Check state is kept in optionsChecked, a flag
 * array with the same positions as options, so it survives rows being rebuilt. checked() can
 * preset entries before the rows are shown.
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

/**
 * Checkbox list of modifier options; check state is reported through SelectModifier and also
 * stored on toggle.
 */
public class BrowseQuickSetModifier extends BaseAdapter {

    Context context;
    String[] options;
    SelectModifier selectModifier;
    boolean[] optionsChecked;

    public BrowseQuickSetModifier(Context context, String[] options, SelectModifier selectModifier) {
        this.context = context;
        this.options = options;
        this.selectModifier = selectModifier;
        // options must be non-null here because its length sizes the flag array; every flag starts
        // false.
        this.optionsChecked = new boolean[options.length];
    }

    @Override
    public int getCount() {
        if (options == null) {
            return 0;
        }
        return options.length;
    }

    @Override
    public Object getItem(int i) {
        return options[i];
    }


    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view is ignored, so each row starts
        // unchecked with no earlier listener attached.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_modifier_option, viewGroup, false);
        setHeader(v, (String) getItem(position), position);
        return v;
    }

    private void setHeader(View view, String option, final int position) {
        TextView txtDate = (TextView) view.findViewById(R.id.textViewName);
        final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        // Only marks true; a fresh unchecked view handles false, and a user's toggle is
        // written back to optionsChecked.
        if (optionsChecked[position]) {
            checkBox.setChecked(true);
        }
        // The listener is attached after setChecked, so restoring a saved check does not call
        // selectModifier.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                optionsChecked[position] = b;
                selectModifier.isCheckedModifer(position, b);
            }
        });
        txtDate.setText(option);
    }

    /**
     * This updates only the flag array: rows show the change the next time getView runs, and
     * selectModifier is not called.
     */
    public void checked(int position) {
        optionsChecked[position] = true;
    }

    public interface SelectModifier {
        void isCheckedModifer(int position, boolean b);
    }
}
