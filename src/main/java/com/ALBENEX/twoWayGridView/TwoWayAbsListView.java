package com.ALBENEX.twoWayGridView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Base of the adapter views that scroll along one axis, vertical or horizontal, with their items
 * placed in lines across the other axis. A line is a row when the view scrolls vertically and a
 * column when it scrolls horizontally; subclasses say how many items a line holds and how wide
 * they are. Only the lines in view have child views; views leaving the screen are kept by view
 * type and handed back to the adapter as convert views. The content is moved with the view's own
 * scroll offset, so children keep their content coordinates while scrolling.
 */
public abstract class TwoWayAbsListView extends TwoWayAdapterView<ListAdapter> {

	/** Items in one line. */
	protected int mItemsPerLine = 1;
	/** Cross-axis size of every item; 0 lets each item's layout params decide. */
	protected int mCellCross;
	/** Gap between the items of one line. */
	protected int mCrossSpacing;
	/** Gap between two lines. */
	protected int mMainSpacing;
	/** Main-axis size of every item; 0 lets each item's layout params decide. */
	protected int mItemMainSize;

	private ListAdapter mAdapter;
	private AdapterObserver mDataSetObserver;
	private int mItemCount;
	private int mFirstPosition;
	/** Content coordinate where the line of mFirstPosition starts, laid out or not. */
	private int mFirstLineStart;
	private boolean mDataChanged;
	private boolean mVertical = true;
	private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();

	private final OverScroller mScroller;
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int pos = mVertical ? mScroller.getCurrY() : mScroller.getCurrX();
				int delta = pos - mLastScrollerPos;
				mLastScrollerPos = pos;
				if (!scrollByMain(delta) && !mScroller.isFinished()) {
					postOnAnimation(this);
					return;
				}
				mScroller.abortAnimation();
			}
			if (mSmoothTarget >= 0) {
				smoothStep();
			}
		}
	};
	private int mLastScrollerPos;
	private int mSmoothTarget = INVALID_POSITION;
	private int mSmoothTries;

	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY, mLastMotion;
	private boolean mDragging;
	private View mPressedChild;
	private int mPressedPosition = INVALID_POSITION;

	public TwoWayAbsListView(Context context) {
		this(context, null);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayAbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mScroller = new OverScroller(context);
	}

	/**
	 * True to scroll vertically with the lines as rows, false to scroll horizontally with the
	 * lines as columns.
	 */
	protected abstract boolean isVerticalScroll();

	/**
	 * Sets mItemsPerLine, mCellCross and the spacings for a view of this size. Called before each
	 * measure and layout.
	 */
	protected void onComputeGeometry(int width, int height) {
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null && mDataSetObserver != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		stopScroll();
		removeAllViewsInLayout();
		mScrap.clear();
		mAdapter = adapter;
		mItemCount = 0;
		if (adapter != null) {
			mDataSetObserver = new AdapterObserver();
			adapter.registerDataSetObserver(mDataSetObserver);
			mItemCount = adapter.getCount();
		}
		mFirstPosition = 0;
		scrollTo(0, 0);
		mFirstLineStart = padStart();
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return mItemCount;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View child = view;
		ViewParent parent;
		while ((parent = child.getParent()) != this) {
			if (!(parent instanceof View)) {
				return INVALID_POSITION;
			}
			child = (View) parent;
		}
		int index = indexOfChild(child);
		return index < 0 ? INVALID_POSITION : mFirstPosition + index;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Jumps without animation so the line holding the position starts at the top, or the left
	 * when scrolling horizontally.
	 */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null || position < 0 || position >= mItemCount) {
			return;
		}
		stopScroll();
		recycleAllChildren();
		mFirstPosition = position - position % Math.max(1, mItemsPerLine);
		mFirstLineStart = mainScroll() + padStart();
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/**
	 * Scrolls with an animation until the item at the position is fully in view, moving as little
	 * as needed. Nothing moves when it is in view already.
	 */
	public void smoothScrollToPosition(int position) {
		if (mAdapter == null || position < 0 || position >= mItemCount) {
			return;
		}
		stopScroll();
		if (getChildCount() == 0) {
			setSelection(position);
			return;
		}
		mSmoothTarget = position;
		mSmoothTries = 0;
		smoothStep();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		syncDirection();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact size, the view takes the size of its first item.
		if ((widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
				&& mAdapter != null && mItemCount > 0) {
			onComputeGeometry(width, height);
			View child = obtainView(0);
			int crossMode = mVertical ? widthMode : heightMode;
			measureItem(child, crossMode == MeasureSpec.UNSPECIFIED ? -1
					: mVertical ? width - getPaddingLeft() - getPaddingRight()
					: height - getPaddingTop() - getPaddingBottom());
			if (widthMode != MeasureSpec.EXACTLY) {
				int w = child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
				width = widthMode == MeasureSpec.AT_MOST ? Math.min(w, width) : w;
			}
			if (heightMode != MeasureSpec.EXACTLY) {
				int h = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
				height = heightMode == MeasureSpec.AT_MOST ? Math.min(h, height) : h;
			}
			addScrap(child);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		syncDirection();
		if (mAdapter == null || mItemCount == 0) {
			recycleAllChildren();
			mFirstPosition = 0;
			mDataChanged = false;
			return;
		}
		int oldItemsPerLine = mItemsPerLine;
		onComputeGeometry(r - l, b - t);
		mItemsPerLine = Math.max(1, mItemsPerLine);
		if (mDataChanged || oldItemsPerLine != mItemsPerLine) {
			// The first line keeps its place; its views are taken again from the adapter.
			recycleAllChildren();
			mFirstPosition = Math.min(mFirstPosition, mItemCount - 1);
			mFirstPosition -= mFirstPosition % mItemsPerLine;
			mDataChanged = false;
		} else {
			int lineStart = mFirstLineStart;
			for (int from = 0; from < getChildCount(); from += mItemsPerLine) {
				int to = Math.min(from + mItemsPerLine, getChildCount());
				int extent = measureLine(from, to);
				positionLine(from, to, lineStart);
				lineStart += extent + mMainSpacing;
			}
		}
		scrollByMain(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackMotion(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mLastMotion = mainCoord(ev);
				// A touch on a moving list stops it and starts a drag.
				mDragging = !mScroller.isFinished();
				stopScroll();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(mainCoord(ev) - mainDown()) > mTouchSlop) {
					startDrag(ev);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		trackMotion(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mLastMotion = mainCoord(ev);
				mDragging = !mScroller.isFinished();
				stopScroll();
				if (!mDragging) {
					pressChildAt(ev.getX(), ev.getY());
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(mainCoord(ev) - mainDown()) > mTouchSlop) {
					startDrag(ev);
				}
				if (mDragging) {
					int delta = Math.round(mLastMotion - mainCoord(ev));
					if (delta != 0) {
						scrollByMain(delta);
						mLastMotion -= delta;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					float velocity = mVertical ? mVelocityTracker.getYVelocity()
							: mVelocityTracker.getXVelocity();
					if (Math.abs(velocity) > mMinimumVelocity) {
						fling((int) -velocity);
					}
				} else if (mPressedChild != null) {
					View child = mPressedChild;
					int position = mPressedPosition;
					clearPressed();
					if (mAdapter != null && position < mItemCount && mAdapter.isEnabled(position)) {
						performItemClick(child, position, mAdapter.getItemId(position));
					}
				}
				endTouch();
				break;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopScroll();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return mVertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
				: new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Moves the content by delta pixels along the scroll axis, adds the lines that come into view,
	 * stops at the first and last line and drops the lines that left the view.
	 *
	 * @return true when an end of the content stopped the move
	 */
	private boolean scrollByMain(int delta) {
		int target = mainScroll() + delta;
		setMainScroll(target);
		int size = mainSize();
		// With new data pending, the next layout takes the views again and fills the view.
		if (mAdapter == null || mItemCount == 0 || size <= 0 || mDataChanged) {
			return false;
		}
		int scroll = target;
		// Lines that left the view go first, so their views can serve the lines coming in.
		trimLines(scroll, size);
		for (int pass = 0; pass < 3; pass++) {
			// A line is added when any of it would be in view, spacing excluded.
			while (mFirstPosition + getChildCount() < mItemCount
					&& lastLineEnd() + mMainSpacing < scroll + size) {
				addLineAtEnd();
			}
			while (mFirstPosition > 0 && mFirstLineStart - mMainSpacing > scroll) {
				addLineAtFront();
			}
			if (mFirstPosition == 0 && mFirstLineStart != padStart()) {
				// Content coordinates drift while lines of other sizes come and go; with the
				// first line in place they are moved back so the scroll offset counts from it.
				int shift = padStart() - mFirstLineStart;
				for (int i = 0; i < getChildCount(); i++) {
					if (mVertical) {
						getChildAt(i).offsetTopAndBottom(shift);
					} else {
						getChildAt(i).offsetLeftAndRight(shift);
					}
				}
				mFirstLineStart += shift;
				scroll += shift;
				target += shift;
				setMainScroll(scroll);
			}
			int clamped = scroll;
			if (mFirstPosition + getChildCount() >= mItemCount) {
				clamped = Math.min(clamped, lastLineEnd() + padEnd() - size);
			}
			if (mFirstPosition == 0) {
				clamped = Math.max(clamped, mFirstLineStart - padStart());
			}
			if (clamped == scroll) {
				break;
			}
			scroll = clamped;
			setMainScroll(scroll);
		}
		trimLines(scroll, size);
		return scroll != target;
	}

	/**
	 * Drops the lines that lie wholly outside scroll..scroll+size.
	 */
	private void trimLines(int scroll, int size) {
		while (getChildCount() > 0 && lineEnd(0) <= scroll) {
			removeFirstLine();
		}
		while (getChildCount() > 0 && start(getChildAt(lastLineIndex())) >= scroll + size) {
			removeLastLine();
		}
	}

	private void addLineAtEnd() {
		int count = getChildCount();
		int position = mFirstPosition + count;
		int lineStart = count == 0 ? mFirstLineStart : lastLineEnd() + mMainSpacing;
		int last = Math.min(position + mItemsPerLine, mItemCount);
		for (int p = position; p < last; p++) {
			addItem(obtainView(p), -1);
		}
		measureLine(count, getChildCount());
		positionLine(count, getChildCount(), lineStart);
	}

	private void addLineAtFront() {
		int position = mFirstPosition - mItemsPerLine;
		for (int p = position; p < mFirstPosition; p++) {
			addItem(obtainView(p), p - position);
		}
		int extent = measureLine(0, mItemsPerLine);
		int lineStart = mFirstLineStart - mMainSpacing - extent;
		positionLine(0, mItemsPerLine, lineStart);
		mFirstPosition = position;
		mFirstLineStart = lineStart;
	}

	private void removeFirstLine() {
		int count = Math.min(mItemsPerLine, getChildCount());
		int next = lineEnd(0) + mMainSpacing;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(0);
			removeViewInLayout(child);
			addScrap(child);
		}
		mFirstPosition += mItemsPerLine;
		mFirstLineStart = next;
	}

	private void removeLastLine() {
		int from = lastLineIndex();
		for (int i = getChildCount() - 1; i >= from; i--) {
			View child = getChildAt(i);
			removeViewInLayout(child);
			addScrap(child);
		}
	}

	private void recycleAllChildren() {
		int count = getChildCount();
		View[] children = new View[count];
		for (int i = 0; i < count; i++) {
			children[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		for (View child : children) {
			addScrap(child);
		}
		clearPressed();
	}

	/**
	 * Measures the children from..to-1 and returns the largest main-axis size among them.
	 */
	private int measureLine(int from, int to) {
		int crossAvailable = Math.max(0, mVertical ? getWidth() - getPaddingLeft() - getPaddingRight()
				: getHeight() - getPaddingTop() - getPaddingBottom());
		int extent = 0;
		for (int i = from; i < to; i++) {
			View child = getChildAt(i);
			measureItem(child, crossAvailable);
			extent = Math.max(extent, mVertical ? child.getMeasuredHeight() : child.getMeasuredWidth());
		}
		return extent;
	}

	/**
	 * Lays the children from..to-1 out as one line starting at lineStart; each item takes its
	 * place across the line.
	 */
	private void positionLine(int from, int to, int lineStart) {
		int crossStart = mVertical ? getPaddingLeft() : getPaddingTop();
		for (int i = from; i < to; i++) {
			View child = getChildAt(i);
			int cross = crossStart + (i - from) * (mCellCross + mCrossSpacing);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (mVertical) {
				child.layout(cross, lineStart, cross + w, lineStart + h);
			} else {
				child.layout(lineStart, cross, lineStart + w, cross + h);
			}
		}
	}

	/**
	 * Measures one item; crossAvailable is the room across the scroll axis, -1 when unknown.
	 */
	private void measureItem(View child, int crossAvailable) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		int crossParam = mVertical ? lp.width : lp.height;
		int mainParam = mVertical ? lp.height : lp.width;
		int crossSpec;
		if (mCellCross > 0) {
			crossSpec = MeasureSpec.makeMeasureSpec(mCellCross, MeasureSpec.EXACTLY);
		} else if (crossParam >= 0) {
			crossSpec = MeasureSpec.makeMeasureSpec(crossParam, MeasureSpec.EXACTLY);
		} else if (crossAvailable < 0) {
			crossSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			crossSpec = MeasureSpec.makeMeasureSpec(crossAvailable,
					crossParam == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		int mainSpec;
		if (mItemMainSize > 0) {
			mainSpec = MeasureSpec.makeMeasureSpec(mItemMainSize, MeasureSpec.EXACTLY);
		} else if (mainParam >= 0) {
			mainSpec = MeasureSpec.makeMeasureSpec(mainParam, MeasureSpec.EXACTLY);
		} else {
			mainSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		if (mVertical) {
			child.measure(crossSpec, mainSpec);
		} else {
			child.measure(mainSpec, crossSpec);
		}
	}

	/**
	 * Gets the view for a position from the adapter, offering a kept view of the same type as the
	 * convert view.
	 */
	private View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View scrap = null;
		if (type >= 0) {
			ArrayList<View> list = mScrap.get(type);
			if (list != null && !list.isEmpty()) {
				scrap = list.remove(list.size() - 1);
			}
		}
		View child = mAdapter.getView(position, scrap, this);
		if (child == null) {
			child = new View(getContext());
		}
		if (scrap != null && child != scrap) {
			addScrap(scrap);
		}
		ViewGroup.LayoutParams params = child.getLayoutParams();
		LayoutParams lp;
		if (params instanceof LayoutParams) {
			lp = (LayoutParams) params;
		} else {
			lp = (LayoutParams) (params == null ? generateDefaultLayoutParams() : generateLayoutParams(params));
		}
		lp.viewType = type;
		child.setLayoutParams(lp);
		return child;
	}

	private void addItem(View child, int index) {
		addViewInLayout(child, index, child.getLayoutParams(), true);
	}

	private void addScrap(View child) {
		if (child.getParent() != null) {
			return;
		}
		child.setPressed(false);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		int type = params instanceof LayoutParams ? ((LayoutParams) params).viewType : -1;
		if (type < 0) {
			return;
		}
		ArrayList<View> list = mScrap.get(type);
		if (list == null) {
			list = new ArrayList<View>();
			mScrap.put(type, list);
		}
		list.add(child);
	}

	private void smoothStep() {
		int position = mSmoothTarget;
		int viewStart = mainScroll() + padStart();
		int viewEnd = mainScroll() + mainSize() - padEnd();
		int index = position - mFirstPosition;
		int delta;
		if (index >= 0 && index < getChildCount()) {
			View child = getChildAt(index);
			mSmoothTarget = INVALID_POSITION;
			if (start(child) < viewStart) {
				delta = start(child) - viewStart;
			} else if (end(child) > viewEnd) {
				delta = Math.min(end(child) - viewEnd, start(child) - viewStart);
			} else {
				delta = 0;
			}
		} else {
			// Not laid out: move by the average line size, then look again.
			if (++mSmoothTries > 5) {
				mSmoothTarget = INVALID_POSITION;
				return;
			}
			int lines = Math.max(1, (getChildCount() + mItemsPerLine - 1) / mItemsPerLine);
			int lineSize = Math.max(1, (lastLineEnd() + mMainSpacing - mFirstLineStart) / lines);
			int estimate = mFirstLineStart + (position / mItemsPerLine - mFirstPosition / mItemsPerLine) * lineSize;
			delta = position < mFirstPosition ? estimate - viewStart : estimate + lineSize - viewEnd;
		}
		if (delta == 0) {
			mSmoothTarget = INVALID_POSITION;
			return;
		}
		mLastScrollerPos = 0;
		mScroller.startScroll(0, 0, mVertical ? 0 : delta, mVertical ? delta : 0);
		postOnAnimation(mScrollRunnable);
	}

	private void fling(int velocity) {
		mLastScrollerPos = 0;
		if (mVertical) {
			mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
		} else {
			mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
		}
		postOnAnimation(mScrollRunnable);
	}

	private void stopScroll() {
		mScroller.abortAnimation();
		removeCallbacks(mScrollRunnable);
		mSmoothTarget = INVALID_POSITION;
	}

	private void startDrag(MotionEvent ev) {
		mDragging = true;
		// The content follows the finger from the point where it passed the touch slop.
		mLastMotion = mainCoord(ev) > mainDown() ? mainDown() + mTouchSlop : mainDown() - mTouchSlop;
		clearPressed();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endTouch() {
		mDragging = false;
		clearPressed();
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void trackMotion(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void pressChildAt(float x, float y) {
		int contentX = (int) x + getScrollX();
		int contentY = (int) y + getScrollY();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (contentX >= child.getLeft() && contentX < child.getRight()
					&& contentY >= child.getTop() && contentY < child.getBottom()) {
				mPressedChild = child;
				mPressedPosition = mFirstPosition + i;
				child.setPressed(true);
				return;
			}
		}
	}

	private void clearPressed() {
		if (mPressedChild != null) {
			mPressedChild.setPressed(false);
			mPressedChild = null;
		}
		mPressedPosition = INVALID_POSITION;
	}

	private void syncDirection() {
		boolean vertical = isVerticalScroll();
		if (vertical != mVertical) {
			stopScroll();
			recycleAllChildren();
			mVertical = vertical;
			mFirstPosition = 0;
			scrollTo(0, 0);
			mFirstLineStart = padStart();
			mDataChanged = true;
		}
	}

	/**
	 * End of the line that starts at child index from.
	 */
	private int lineEnd(int from) {
		int to = Math.min(from + mItemsPerLine, getChildCount());
		int end = Integer.MIN_VALUE;
		for (int i = from; i < to; i++) {
			end = Math.max(end, end(getChildAt(i)));
		}
		return end;
	}

	private int lastLineEnd() {
		return getChildCount() == 0 ? mFirstLineStart - mMainSpacing : lineEnd(lastLineIndex());
	}

	private int lastLineIndex() {
		return (getChildCount() - 1) / mItemsPerLine * mItemsPerLine;
	}

	private float mainCoord(MotionEvent ev) {
		return mVertical ? ev.getY() : ev.getX();
	}

	private float mainDown() {
		return mVertical ? mDownY : mDownX;
	}

	private int start(View child) {
		return mVertical ? child.getTop() : child.getLeft();
	}

	private int end(View child) {
		return mVertical ? child.getBottom() : child.getRight();
	}

	private int padStart() {
		return mVertical ? getPaddingTop() : getPaddingLeft();
	}

	private int padEnd() {
		return mVertical ? getPaddingBottom() : getPaddingRight();
	}

	private int mainSize() {
		return mVertical ? getHeight() : getWidth();
	}

	private int mainScroll() {
		return mVertical ? getScrollY() : getScrollX();
	}

	private void setMainScroll(int scroll) {
		if (mVertical) {
			scrollTo(0, scroll);
		} else {
			scrollTo(scroll, 0);
		}
	}

	private class AdapterObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			mItemCount = mAdapter.getCount();
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		/**
		 * Treated as a change: the views are taken again from the adapter and the scroll position
		 * is kept.
		 */
		@Override
		public void onInvalidated() {
			onChanged();
		}
	}

	/**
	 * Layout params of the item views; they also remember the view type an item came with, so its
	 * view is only offered again for items of the same type.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		int viewType = -1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
