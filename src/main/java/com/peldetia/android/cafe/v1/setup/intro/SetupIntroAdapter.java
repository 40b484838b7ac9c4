/*
 * Supplies the intro pager with one page per index, built from three parallel resource arrays. The
 * last entry of each array is a blank page that the activity bounces away from.
 */
package com.peldetia.android.cafe.v1.setup.intro;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.peldetia.android.R;

public class SetupIntroAdapter extends FragmentPagerAdapter{


	/**
	 * All three arrays must keep the same length, because getCount uses imgs while getItem indexes
	 * all three with the same position.
	 */
	private static final int imgs[] = new int[]{
			R.drawable.intro1a, R.drawable.intro2a,
			R.drawable.intro3a, R.drawable.intro4a, R.drawable.transparent
	};

	private static final int txts[] = new int[]{
			R.string.mobile_ordering,
			R.string.instant_order_slip,
			R.string.instant_billing,
			R.string.simple_setup,
			R.string.txt_empty
	};

	private static final int txt_imgs[] = new int[]{
			R.drawable.chicken_waiter,
			R.drawable.chicken_chef,
			R.drawable.chicken_waiter,
			R.drawable.manager_chicken,
			R.drawable.transparent
	};

	public SetupIntroAdapter(FragmentManager fm) {
		super(fm);

	}

	@Override
	public Fragment getItem(int position) {
		return IntroContentFragment.newInstance(imgs[position], txts[position], txt_imgs[position]);
	}

	@Override
	public int getCount() {
		return imgs.length;
	}

}
