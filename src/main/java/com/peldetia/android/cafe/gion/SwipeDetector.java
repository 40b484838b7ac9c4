/*
 * Touch listener that classifies a drag as one of four swipe directions and calls onGesture when
 * the finger lifts after a swipe. A down event records the start point and clears the last result;
 * each move compares the current point against it using a fixed distance threshold; an up event
 * fires the callback. The detected action stays readable through getAction until the next down
 * event. Subclasses supply only onGesture.
 */
package com.peldetia.android.cafe.gion;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeDetector implements View.OnTouchListener {
    private static final String logTag = "SwipeDetector";

    /**
     * Coordinates come from MotionEvent.getX/getY, so they are relative to the view receiving the
     * touch.
     */
    private float downX, downY, upX, upY;

    /**
     * Threshold in raw pixels, not density-independent units, so the same swipe covers a different
     * physical distance on different screens.
     */
    private static final int MIN_DISTANCE = 100;

    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }


    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Resetting here is the only place the result is cleared; a move that drops back
                // under the threshold keeps the previously detected action.
                mSwipeDetected = Action.None;
                Log.d(logTag, "Down");
                return false; // allow other events like Click to be processed
            }
            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Start minus current: dragging from x=50 to x=200 gives deltaX -150, which
                // exceeds 100 and is read as left to right.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    if (deltaX < 0) {
                        Log.d(logTag, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        return true;
                    }
                    if (deltaX > 0) {
                        Log.d(logTag, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                } else

                    // vertical swipe detection
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        if (deltaY < 0) {
                            Log.d(logTag, "Swipe Top to Bottom");
                            mSwipeDetected = Action.TB;
                            // Vertical swipes are recorded but not consumed, so a parent or
                            // scrolling view can still handle the drag.
                            return false;
                        }
                        if (deltaY > 0) {
                            Log.d(logTag, "Swipe Bottom to Top");
                            mSwipeDetected = Action.BT;
                            return false;
                        }
                    }
                // Moves under the threshold and non-zero horizontal swipes are consumed.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                Log.d(logTag, "Up");
                // Fires only when some move passed the threshold since the last down; the event is
                // still left unconsumed.
                if (swipeDetected()) {
                    onGesture();
                }
                return false; // allow other events like Click to be processed
            }
        }
        return false;
    }

    public abstract void onGesture();

}
