/*
 * Backs a list where the user picks which home-screen icons are shown in one section. Each row
 * shows an icon, a label and a checkbox. Ticking a row flips the enable flag on the shared
 * HomeIcon object itself. saveSelectedHomeMenu then passes the whole list to HomeUIConfiguration,
 * which persists only the enabled entries.
 */
package com.peldetia.android.cafe.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetia.android.R;
import com.peldetia.android.cafe.home.HomeUIConfiguration.HomeIcon;
import com.welnetia.sdk.setting.PrefManager;

import java.util.List;

public class HomeCustomizationAdapter extends BaseAdapter {
	private Context context;
	private List<HomeIcon> homeCustomizeList;
	private HomeUIConfiguration homeUIConfiguration;
    /**
     * Holds a HomeUIConfiguration.SECTION value; it decides which saved list saveSelectedHomeMenu
     * writes.
     */
    private int section;

	public HomeCustomizationAdapter(Context context, List<HomeIcon> homeCustomizeList, HomeUIConfiguration homeUIConfiguration, int section) {
        this.context = context;
		this.homeCustomizeList = homeCustomizeList;
		this.homeUIConfiguration = homeUIConfiguration;
        this.section = section;
	}

	@Override
	public int getCount() {
		return this.homeCustomizeList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.homeCustomizeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so each row's checkbox
		// and listener always match the current item.
		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_home_customize_item, parent, false);
		HomeIcon homeIcon = (HomeIcon) getItem(position);
		setHeaderView(convertView, homeIcon);
		return convertView;
	}

	/**
	 * Changes the list in place and does not call notifyDataSetChanged, so the caller must refresh
	 * the view itself.
	 */
	public void insert(HomeIcon homeIcon, int position) {
		this.homeCustomizeList.add(position, homeIcon);
	}

	public void remove(int position) {
		this.homeCustomizeList.remove(position);
	}

	private void setHeaderView(View v, final HomeIcon homeIcon) {
		ImageView iconImage = (ImageView) v.findViewById(R.id.iv_icon);
		TextView name = (TextView) v.findViewById(R.id.tv_name);
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		checkBox.setTag(homeIcon);
		name.setText(homeIcon.textResourceId);
		iconImage.setImageResource(homeIcon.iconResourceId);

        // Only switches the label to white when dark mode is on; otherwise the layout's default
        // colour stays.
        if (PrefManager.getEnableDarkMode(context))
            name.setTextColor(context.getResources().getColor(R.color.white));

		// Fixed icons are always shown as checked and cannot be unticked. The enable flag is not
		// changed here, so a fixed icon is saved only if it is already enabled.
		if (homeIcon.fixed) {
			checkBox.setChecked(true);
			checkBox.setEnabled(false);
		} else {

			if (homeIcon.isEnable()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}

		checkBox.setTag(homeIcon);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tag is the row's HomeIcon, so the click toggles that object's state and the
				// checkbox shows the new value returned by isCheckBy.
				if (v.getTag() instanceof HomeIcon) {
					checkBox.setChecked(isCheckBy((HomeIcon) v.getTag()));
				}

			}
		});
	}

	/**
	 * Flips the icon's enable flag and returns the new value; for example, an enabled icon becomes
	 * disabled and the method returns false.
	 */
	public boolean isCheckBy(HomeIcon icon) {


		icon.setEnable(!icon.isEnable());

		return  icon.isEnable();

	}

	/**
	 * Any section value other than FEATURE, including BOTH, is saved as the configuration section.
	 */
	public void saveSelectedHomeMenu() {
        if (section == HomeUIConfiguration.SECTION.FEATURE) {
            homeUIConfiguration.saveFeature(this.context, this.homeCustomizeList);
        } else {
            homeUIConfiguration.saveConfiguration(this.context, this.homeCustomizeList);
        }
	}
}
