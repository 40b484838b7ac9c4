/*
 * A drop-down adapter for an AutoCompleteTextView that filters a list of strings by
 * case-insensitive substring and resizes the drop-down to fit the matches. getFilter supplies a
 * StringFilter whose performFiltering builds a match list from originalList. Its publishResults
 * stores that list in filterdList, which getCount and getItem read. It then sets the drop-down
 * height on the view given through setAutoCompleteTextView, capped using the value from
 * setScreenHeight. Both setters must be called before results are first published. filterdList is
 * set only by publishing, so item access relies on a filter pass having run.
 */
package com.peldetia.android.cafe.v1.adapter.checkout;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class AgentCodeFilterListAdapter extends ArrayAdapter implements Filterable {
    /**
     * The constructor's list, kept as given; every filter pass scans it and nothing here modifies
     * it.
     */
    private List<String> originalList;
    /**
     * Current matches shown in the drop-down, replaced on each non-empty result.
     */
    private List<String> filterdList;
    private Context mContext;
    private AutoCompleteTextView autoCompleteTextView;
    private int screenHeight;

    public AgentCodeFilterListAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.originalList = objects;
    }

    @Override
    public int getCount() {
        return filterdList.size();
    }

    @Override
    public Object getItem(int position) {
        return filterdList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView) {
        this.autoCompleteTextView = autoCompleteTextView;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return super.getView(position, convertView, parent);
    }

    /**
     * Converts dp to pixels using the display density; for example, 45 dp at density 2.0 gives 90
     * px.
     */
    private int dpToint(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public Filter getFilter() {
        return new StringFilter();
    }

    private class StringFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // An empty constraint publishes the original list object itself, so every item shows.
            if (constraint == null || constraint.length() == 0) {
                results.values = originalList;
                results.count = originalList.size();
            } else {
                // Both sides are lower-cased for a case-insensitive substring test; for example,
                // "ab" matches "CAB-01".
                String fixedConstraint = constraint.toString().toLowerCase();
                final List<String> list = originalList;
                int count = list.size();
                final ArrayList<String> nlist = new ArrayList<>(count);
                String filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    if (filterableString.toLowerCase().contains(fixedConstraint)) {
                        nlist.add(filterableString);
                    }
                }
                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A pass with no matches is ignored, so the previous list and drop-down height stay in
            // place.
            if (results != null && results.count > 0) {
                filterdList = (ArrayList<String>) results.values;
                int count = filterdList.size();
                // A first estimate at 45 dp per row decides only whether the cap applies.
                double height = (count * dpToint(45));

                // Above the cap of screenHeight/2.75 the height is clamped; otherwise one row gets
                // 62 dp and several rows 50 dp each. Example at density 2 with a 1920 px screen:
                // the cap is about 698 px; 5 matches estimate 450 px, so the height becomes 5×100
                // = 500 px, while 8 matches estimate 720 px and are clamped to 698.
                if (height > (screenHeight / 2.75)) {
                    height = (screenHeight / 2.75);
                } else if (filterdList.size() == 1) {
                    height = count * dpToint(62);
                } else {
                    height = (count * dpToint(50));
                }
                // The cast truncates any fractional pixels left by the cap.
                autoCompleteTextView.setDropDownHeight((int) height);
                notifyDataSetChanged();
            }
        }
    }
}
