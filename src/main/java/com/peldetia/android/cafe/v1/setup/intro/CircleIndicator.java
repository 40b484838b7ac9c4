package com.peldetia.android.cafe.v1.setup.intro;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots for a ViewPager, one per page, centred in the view: the current page's dot is solid
 * white and the others are half transparent. It follows page changes and the adapter's page count.
 */
public class CircleIndicator extends View {

	private static final int SELECTED_COLOR = Color.WHITE;
	private static final int UNSELECTED_COLOR = 0x80FFFFFF;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float gap;
	private ViewPager viewPager;
	private PagerAdapter adapter;
	private int count;
	private int current;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			current = position;
			invalidate();
		}
	};

	private final DataSetObserver adapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateCount();
		}
	};

	public CircleIndicator(Context context) {
		this(context, null);
	}

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp dots with 8 dp between them.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		gap = radius * 2;
	}

	/**
	 * Shows one dot per page of the pager's current adapter, so the adapter must be set first.
	 */
	public void setViewPager(ViewPager viewPager) {
		if (this.viewPager != null)
			this.viewPager.removeOnPageChangeListener(pageListener);
		if (adapter != null)
			adapter.unregisterDataSetObserver(adapterObserver);
		this.viewPager = viewPager;
		adapter = viewPager.getAdapter();
		if (adapter != null)
			adapter.registerDataSetObserver(adapterObserver);
		viewPager.addOnPageChangeListener(pageListener);
		current = viewPager.getCurrentItem();
		updateCount();
	}

	private void updateCount() {
		count = adapter == null ? 0 : adapter.getCount();
		if (current >= count)
			current = Math.max(0, count - 1);
		requestLayout();
		invalidate();
	}

	private float rowWidth() {
		return count * radius * 2 + Math.max(0, count - 1) * gap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(rowWidth());
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(radius * 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth()) / 2 + radius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? SELECTED_COLOR : UNSELECTED_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			x += radius * 2 + gap;
		}
	}
}
