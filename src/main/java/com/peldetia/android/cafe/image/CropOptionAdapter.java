package com.peldetia.android.cafe.image;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the crop-app chooser: each shows the app's icon followed by its label. The rows are
 * built in code.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

    public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
        super(context, 0, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createRow(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CropOption option = getItem(position);
        if (option != null) {
            holder.icon.setImageDrawable(option.icon);
            holder.title.setText(option.title);
        }
        return convertView;
    }

    private View createRow(ViewHolder holder) {
        Context context = getContext();
        int padding = dp(10);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setMinimumHeight(dp(56));
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.icon = new ImageView(context);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(holder.icon, new LinearLayout.LayoutParams(dp(40), dp(40)));

        holder.title = new TextView(context);
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = padding;
        row.addView(holder.title, titleParams);
        return row;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
