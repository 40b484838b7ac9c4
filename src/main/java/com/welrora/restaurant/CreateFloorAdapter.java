package com.welrora.restaurant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.peldetia.android.R;

/**
 * Background cells of a floor grid: one square cell per row and column. Only the number of cells
 * matters, so the two sizes may be given in either order. The editor shows the cell borders to
 * help placing tables; the table screen shows plain cells.
 */
public class CreateFloorAdapter extends BaseAdapter {
    static final String FROM_MAIN_ACTIVITY = "FromMainActivity";

    private Context context;
    private int count;
    private String from;
    private CreateFloorAdapterListener listener;
    private boolean finished = false;

    public interface CreateFloorAdapterListener {
        /**
         * Called once, when the last cell has been created.
         */
        void onfinish();
    }

    public CreateFloorAdapter(Context context, int row, int column, String from, CreateFloorAdapterListener listener) {
        this.context = context;
        this.count = Math.max(row, 0) * Math.max(column, 0);
        this.from = from;
        this.listener = listener;
        if (count == 0) {
            notifyFinish();
        }
    }

    private void notifyFinish() {
        if (!finished) {
            finished = true;
            if (listener != null) {
                listener.onfinish();
            }
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The cell root is a RelativeGridClass, which keeps the cell as tall as it is wide.
            view = LayoutInflater.from(context).inflate(R.layout.floor_grid_item, parent, false);
        }
        View cell = view.findViewById(R.id.floor_grid_cell);
        if (cell == null) {
            cell = view;
        }
        if (FROM_MAIN_ACTIVITY.equals(from)) {
            cell.setBackgroundResource(R.drawable.floor_button_border_color);
        } else {
            cell.setBackgroundResource(R.color.floor_white);
        }
        if (position == count - 1) {
            notifyFinish();
        }
        return view;
    }
}
