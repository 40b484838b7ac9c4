// Stand-in for DragLinearLayout (com.jmedeisis.draglinearlayout, not served here): only the
// members this app calls, plus setViewDraggable/addDragView to mark which children can be dragged.
// A vertical LinearLayout: pressing a draggable child's handle and moving drags that child; when
// its centre passes a neighbour's centre the two swap places and the OnViewSwapListener is told.
// If a container ScrollView is set, it is scrolled while the finger is near its top or bottom edge.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final Map<View, View> dragHandles = new HashMap<>();
    private final int touchSlop;
    private OnViewSwapListener swapListener;
    private ScrollView containerScrollView;

    private View pressed;
    private View dragged;
    private float downY;
    private int downTop;
    private float dy;
    private boolean layoutPending;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setChildrenDrawingOrderEnabled(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        this.swapListener = listener;
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.containerScrollView = scrollView;
    }

    /** Makes a direct child draggable by touching dragHandle (the child itself or a view inside it). */
    public void setViewDraggable(View child, View dragHandle) {
        if (child != null && child.getParent() == this) {
            dragHandles.put(child, dragHandle != null ? dragHandle : child);
        }
    }

    public void addDragView(View child, View dragHandle) {
        addView(child);
        setViewDraggable(child, dragHandle);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        dragHandles.remove(child);
        if (child == dragged || child == pressed) {
            endDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = childWithHandleAt(ev.getX(), ev.getY());
                downY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (pressed != null && dragged == null && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(pressed);
                    return true;
                }
                return dragged != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return false;
            default:
                return dragged != null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the press: keep the gesture if it started on a drag handle.
                if (pressed != null) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null && pressed != null && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag(pressed);
                }
                if (dragged != null) {
                    dy = ev.getY() - downY;
                    placeDragged();
                    if (!layoutPending) {
                        swapIfPassed();
                    }
                    scrollContainer(ev.getRawY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null || pressed != null) {
                    endDrag();
                    return true;
                }
                break;
            default:
                if (dragged != null) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private View childWithHandleAt(float x, float y) {
        Rect rect = new Rect();
        for (Map.Entry<View, View> entry : dragHandles.entrySet()) {
            View handle = entry.getValue();
            if (entry.getKey().getParent() != this || handle.getVisibility() != VISIBLE || !isDescendant(handle)) {
                continue;
            }
            rect.set(0, 0, handle.getWidth(), handle.getHeight());
            offsetDescendantRectToMyCoords(handle, rect);
            if (rect.contains((int) x, (int) y)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean isDescendant(View view) {
        Object parent = view.getParent();
        while (parent instanceof View) {
            if (parent == this) {
                return true;
            }
            parent = ((View) parent).getParent();
        }
        return false;
    }

    private void startDrag(View child) {
        dragged = child;
        downTop = child.getTop();
        dy = 0;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
    }

    private void endDrag() {
        if (dragged != null) {
            dragged.animate().translationY(0).setDuration(150).start();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        dragged = null;
        pressed = null;
        layoutPending = false;
        invalidate();
    }

    private void placeDragged() {
        dragged.setTranslationY(downTop + dy - dragged.getTop());
    }

    private void swapIfPassed() {
        int index = indexOfChild(dragged);
        if (index < 0) {
            endDrag();
            return;
        }
        float centre = dragged.getTop() + dragged.getTranslationY() + dragged.getHeight() / 2f;
        View next = index + 1 < getChildCount() ? getChildAt(index + 1) : null;
        View previous = index > 0 ? getChildAt(index - 1) : null;
        if (next != null && centre > next.getTop() + next.getHeight() / 2f) {
            swap(index, index + 1);
        } else if (previous != null && centre < previous.getTop() + previous.getHeight() / 2f) {
            swap(index, index - 1);
        }
    }

    /** Moves the dragged child from index "from" to the adjacent index "to". */
    private void swap(int from, int to) {
        View moving = getChildAt(from);
        View other = getChildAt(to);
        detachViewFromParent(from);
        attachViewToParent(moving, to, moving.getLayoutParams());
        layoutPending = true;
        requestLayout();
        invalidate();
        if (swapListener != null) {
            swapListener.onSwap(moving, from, other, to);
        }
    }

    private void scrollContainer(float rawY) {
        if (containerScrollView == null) {
            return;
        }
        int[] location = new int[2];
        containerScrollView.getLocationOnScreen(location);
        int edge = containerScrollView.getHeight() / 8;
        int step = Math.max(1, edge / 4);
        if (rawY < location[1] + edge) {
            containerScrollView.scrollBy(0, -step);
        } else if (rawY > location[1] + containerScrollView.getHeight() - edge) {
            containerScrollView.scrollBy(0, step);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (dragged != null) {
            placeDragged();
            layoutPending = false;
        }
    }

    /** Draws the dragged child last so it stays above its neighbours. */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        int draggedIndex = dragged == null ? -1 : indexOfChild(dragged);
        if (draggedIndex < 0) {
            return drawingPosition;
        }
        if (drawingPosition == childCount - 1) {
            return draggedIndex;
        }
        return drawingPosition >= draggedIndex ? drawingPosition + 1 : drawingPosition;
    }
}
