package com.ALBENEX.twoWayGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * AdapterView whose item clicks can also go to a listener that receives this two-way view. The
 * listener of android.widget.AdapterView still works as well.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends AdapterView<T> {

	/**
	 * Called when an item of a two-way view was clicked.
	 */
	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Gives the click to the AdapterView listener first, then to the two-way listener. The click
	 * sound plays once.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		if (mOnItemClickListener != null) {
			if (!handled) {
				playSoundEffect(SoundEffectConstants.CLICK);
				if (view != null) {
					view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
				}
			}
			mOnItemClickListener.onItemClick(this, view, position, id);
			return true;
		}
		return handled;
	}
}
