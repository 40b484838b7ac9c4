package com.peldetia.android.cafe.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.jmedeisis.draglinearlayout.DragLinearLayout;

/**
 * Vertical layout that shows every row of an adapter at once, for short lists placed inside a
 * ScrollView. The rows are built on setAdapter and again on each reloadChildViews call; the
 * adapter's change notifications are not followed, so callers reload after changing the data.
 * Rows added as draggable can be moved by dragging; DragLinearLayout reports each swap to its
 * OnViewSwapListener and scrolls the container set with setContainerScrollView.
 */
public class AdapterLinearLayout extends DragLinearLayout {

	private ListAdapter adapter;

	public AdapterLinearLayout(Context context) {
		super(context);
	}

	public AdapterLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the adapter's rows, not draggable.
	 */
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		reloadChildViews(false);
	}

	/**
	 * Replaces all rows with fresh views from the adapter, in adapter order. A position for which
	 * the adapter returns no view gets no row, so later rows move up one child index. With
	 * draggable true each row is its own drag handle.
	 */
	public void reloadChildViews(boolean draggable) {
		removeAllViews();
		if (adapter == null)
			return;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View row = adapter.getView(i, null, this);
			if (row == null)
				continue;
			if (draggable)
				addDragView(row, row);
			else
				addView(row);
		}
	}
}
