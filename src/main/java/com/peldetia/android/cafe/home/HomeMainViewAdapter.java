/*
 * Supplies the grid cells of the home screen for one section: one cell per HomeIcon, plus a
 * trailing "add" cell. For each feature cell it asks the icon for its plan level and combines that
 * with a plan-expiry flag cached from MyPlan. From these it chooses between a lock badge with the
 * plan name, an "up to N" label, or no badge. updateList swaps in a new icon list, re-reads the
 * expiry flag and redraws the grid.
 */
package com.peldetia.android.cafe.home;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.HomeIcon;
import com.welnetia.sdk.cloud.MyPlan;

import java.util.List;

public class HomeMainViewAdapter extends BaseAdapter {

    /**
     * Read once in the constructor and again in updateList; the grid does not notice expiry
     * changes made between those calls.
     */
    boolean planExpired;
	private Context context;
	private List<HomeIcon> customizeMainList = null;
	private Integer section;

	public HomeMainViewAdapter(Context context, List<HomeIcon> customizeMainList, int section) {
		this.context = context;
		this.customizeMainList = customizeMainList;
		this.section = new Integer(section);
        this.planExpired = MyPlan.isPlanExpiredCache(this.context, 0);
	}

	@Override
	public int getCount() {
		// The extra position is the "add" cell, which has no backing HomeIcon.
		return this.customizeMainList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Only valid for positions below getCount() - 1; setHeaderView never calls it for the add
		// cell.
		return this.customizeMainList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_cafe_main_layout, parent, false);
		setHeaderView(convertView, position);
		return convertView;
	}

    private int dpToint(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.getResources().getDisplayMetrics());
    }

	private void setHeaderView(View v, final int position) {

		LinearLayout layOrderStation = (LinearLayout) v.findViewById(R.id.inner_order_station_layout);
		RelativeLayout layAdd = (RelativeLayout) v.findViewById(R.id.inner_add);

		ImageView imageCafeMain = (ImageView) v.findViewById(R.id.iv_cafe_main);
		TextView name = (TextView) v.findViewById(R.id.tv_cafe_main_name);
		TextView textViewPlan = (TextView) v.findViewById(R.id.textViewPlan);
		ImageView imageLock = (ImageView)v.findViewById(R.id.imageLock);
        ImageView imageBottom = (ImageView)v.findViewById(R.id.imageBottom);

		// The last cell is the "add" button
		if (position == getCount() - 1) {
			layOrderStation.setVisibility(View.GONE);
			layAdd.setVisibility(View.VISIBLE);

			imageCafeMain.setImageResource(R.drawable.icon_add);
			name.setVisibility(View.INVISIBLE);
			// The add cell is tagged with the section Integer and feature cells with their
			// HomeIcon, so the tag's type tells the two kinds of cell apart.
			v.setTag(section);
		} else {
			final HomeIcon homeIcon = (HomeIcon) getItem(position);

			int plan = homeIcon.getPlan(context);
            // The lock is shown when the plan has expired or the feature's plan level is 0, but
            // only for icons that name a plan. For example, REPORT (which names a plan) with an
            // expired plan shows the lock. ORDER_STATION has planNameId 0, so it never shows a
            // lock.
            if ((planExpired || plan == 0) && homeIcon.getPlanNameId() > 0) {
                textViewPlan.setVisibility(View.VISIBLE);
                textViewPlan.setText(homeIcon.getPlanNameId());
                imageLock.setVisibility(View.VISIBLE);
                imageBottom.setVisibility(View.VISIBLE);
            } else {
                imageLock.setVisibility(View.GONE);
                imageBottom.setVisibility(View.GONE);

                // Example: an icon with counter 2 and a plan value of 5 shows the "up to" text
                // with "5". With counter 0 the label is always hidden.
                if (homeIcon.counter > 0 && plan >= homeIcon.counter) {
                    textViewPlan.setVisibility(View.VISIBLE);
                    textViewPlan.setText(context.getString(R.string.msg_plan_upto, Integer.toString(plan)));
                } else {
                    textViewPlan.setVisibility(View.GONE);
                }
            }

			layOrderStation.setVisibility(View.VISIBLE);
			name.setVisibility(View.VISIBLE);
			name.setText(homeIcon.textResourceId);
			imageCafeMain.setImageResource(homeIcon.iconResourceId);
			v.setTag(homeIcon);
		}
	}

	/**
	 * Replaces the list reference, not its contents, so later insertions into the old list are not
	 * shown here.
	 */
	public void updateList(List<HomeIcon> customizeMainList) {
		this.customizeMainList = customizeMainList;
		this.planExpired = MyPlan.isPlanExpiredCache(this.context, 0);
		this.notifyDataSetChanged();
	}

}
