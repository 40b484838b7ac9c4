/*
 * Shows a help dialog that lists each monitor status with its icon, built from two parallel
 * resource arrays through an inner list adapter. One lazily created instance is shared through
 * getInstance(), and the OK button only closes the dialog.
 */
package com.peldetia.android.cafe.kds_progress_station_order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetia.android.R;

public class ProgressStationMonitorStatus {
    public static ProgressStationMonitorStatus progressStationMonitorStatus;

    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static ProgressStationMonitorStatus getInstance() {
        if (progressStationMonitorStatus == null) {
            progressStationMonitorStatus = new ProgressStationMonitorStatus();
        }
        return progressStationMonitorStatus;
    }

    /**
     * Builds a new dialog on each call, and the list adapter reads its strings and icons from the
     * given activity.
     */
    public void showMonitorStatusDialog(final Activity activity) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
                .setTitle(R.string.titie_icon_help);

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_monitor_status, null, false);
        alertDialogBuilder.setView(layout);

        ListView lvStatus = (ListView) layout.findViewById(R.id.lv_status);
        lvStatus.setAdapter(new MonitorAdapter(activity));

        alertDialogBuilder
                .setNegativeButton(activity.getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            // Left empty because the negative button dismisses the dialog by
                            // itself.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Rows are indexed by position into status_list, and the row count follows the length of that
     * string array.
     */
    class MonitorAdapter extends BaseAdapter {
        Activity activity;
        String[] status_list;
        /**
         * Icons line up with status_list by index. A missing resource at an index gives id 0,
         * which shows no image. The ids are copied out of the typed array, which is then recycled.
         */
        TypedArray icon_array;
        int[] icon_ids;

        public MonitorAdapter(Activity a) {
            activity = a;
            status_list = activity.getResources().getStringArray(R.array.monitor_status_list);
            icon_array = activity.getResources().obtainTypedArray(R.array.monitor_status_icon);
            icon_ids = new int[icon_array.length()];
            for (int i = 0; i < icon_ids.length; i++) {
                icon_ids[i] = icon_array.getResourceId(i, 0);
            }
            icon_array.recycle();
        }

        @Override
        public int getCount() {
            return status_list.length;
        }

        /**
         * The item is its own position; rows carry no other data object.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row for every position without reusing convertView. The parent is passed
         * only for layout parameters, since attachToRoot is false.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View cView = layoutInflater.inflate(R.layout.custom_monitor_status_itemview, parent, false);
            initView(cView, position);
            return cView;
        }

        /**
         * Icon and text both come from index pos, so the two resource arrays must list the
         * statuses in the same order.
         */
        private void initView(View cView, int pos) {
            ImageView imageView = (ImageView) cView.findViewById(R.id.icon);
            TextView tvStatus = (TextView) cView.findViewById(R.id.status);

            imageView.setImageResource(icon_ids[pos]);
            tvStatus.setText(status_list[pos]);
        }
    }
}
