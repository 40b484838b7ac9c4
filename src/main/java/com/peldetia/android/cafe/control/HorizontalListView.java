package com.peldetia.android.cafe.control;

import android.content.Context;
import android.util.AttributeSet;

import com.ALBENEX.twoWayGridView.TwoWayAbsListView;

/**
 * List that shows its adapter's items side by side and scrolls horizontally. Item clicks go to the
 * AdapterView.OnItemClickListener. Items take the list's height when their layout params ask for
 * match_parent, and their own width unless setWidth gives them all one width.
 */
public class HorizontalListView extends TwoWayAbsListView {

	public HorizontalListView(Context context) {
		super(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Gives every item this width in pixels; 0 lets each item's layout params decide again.
	 */
	public void setWidth(int width) {
		mItemMainSize = Math.max(0, width);
		requestLayout();
	}

	@Override
	protected boolean isVerticalScroll() {
		return false;
	}
}
