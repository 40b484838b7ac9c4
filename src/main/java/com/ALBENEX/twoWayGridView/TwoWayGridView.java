package com.ALBENEX.twoWayGridView;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

/**
 * Grid that scrolls vertically or horizontally; the direction is set apart for portrait and
 * landscape. Scrolling vertically, the items fill rows of numColumns from left to right and each
 * row is as tall as its tallest item. Scrolling horizontally, they fill columns of numRows from
 * top to bottom and each column is as wide as its widest item. Across the scroll direction the
 * cells are stretched to fill the view; with AUTO_FIT the count comes from the column width (or
 * row height) and the spacing.
 */
public class TwoWayGridView extends TwoWayAbsListView {

	public static final int SCROLL_VERTICAL = 0;
	public static final int SCROLL_HORIZONTAL = 1;
	public static final int AUTO_FIT = -1;

	private int mNumColumns = AUTO_FIT;
	private int mNumRows = AUTO_FIT;
	private int mColumnWidth;
	private int mRowHeight;
	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	private int mScrollDirectionPortrait = SCROLL_VERTICAL;
	private int mScrollDirectionLandscape = SCROLL_VERTICAL;

	public TwoWayGridView(Context context) {
		super(context);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setNumColumns(int numColumns) {
		mNumColumns = numColumns;
		requestLayout();
	}

	public void setNumRows(int numRows) {
		mNumRows = numRows;
		requestLayout();
	}

	public void setColumnWidth(int columnWidth) {
		mColumnWidth = columnWidth;
		requestLayout();
	}

	public void setRowHeight(int rowHeight) {
		mRowHeight = rowHeight;
		requestLayout();
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
		requestLayout();
	}

	public void setVerticalSpacing(int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
		requestLayout();
	}

	/**
	 * SCROLL_VERTICAL (0) or SCROLL_HORIZONTAL (1) while the screen is in portrait. A change of
	 * direction scrolls back to the first item.
	 */
	public void setScrollDirectionPortrait(int direction) {
		mScrollDirectionPortrait = direction;
		requestLayout();
	}

	/**
	 * SCROLL_VERTICAL (0) or SCROLL_HORIZONTAL (1) while the screen is in landscape.
	 */
	public void setScrollDirectionLandscape(int direction) {
		mScrollDirectionLandscape = direction;
		requestLayout();
	}

	@Override
	protected boolean isVerticalScroll() {
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return (landscape ? mScrollDirectionLandscape : mScrollDirectionPortrait) != SCROLL_HORIZONTAL;
	}

	@Override
	protected void onComputeGeometry(int width, int height) {
		boolean vertical = isVerticalScroll();
		int available = vertical ? width - getPaddingLeft() - getPaddingRight()
				: height - getPaddingTop() - getPaddingBottom();
		int lines = vertical ? mNumColumns : mNumRows;
		int requested = vertical ? mColumnWidth : mRowHeight;
		int spacing = vertical ? mHorizontalSpacing : mVerticalSpacing;
		if (lines <= 0) {
			// AUTO_FIT: as many as fit the requested size; two when no size was given.
			lines = requested > 0 ? Math.max(1, (available + spacing) / (requested + spacing)) : 2;
		}
		mItemsPerLine = lines;
		mCellCross = Math.max(0, (available - (lines - 1) * spacing) / lines);
		mCrossSpacing = spacing;
		mMainSpacing = vertical ? mVerticalSpacing : mHorizontalSpacing;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		requestLayout();
	}
}
