package com.ALBENEX;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports each fling as a swipe up, down, left or right. Pass it to a
 * GestureDetector and override onSwipe; by default a swipe is not handled.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

	public enum Direction {
		up, down, left, right;

		/**
		 * Angle in degrees, 0 to 360, counter-clockwise from pointing right; each direction takes
		 * the 90 degrees centred on its axis, e.g. 100 is up and 200 is left.
		 */
		static Direction fromAngle(double angle) {
			if (angle >= 45 && angle < 135)
				return up;
			if (angle >= 135 && angle < 225)
				return left;
			if (angle >= 225 && angle < 315)
				return down;
			return right;
		}
	}

	/**
	 * The direction runs from the first touch to the last; screen y grows downwards, so it is
	 * turned round to get the angle.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The down event is missing when the gesture began before the detector saw it.
		if (e1 == null || e2 == null)
			return false;
		double angle = Math.toDegrees(Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()));
		if (angle < 0)
			angle += 360;
		return onSwipe(Direction.fromAngle(angle));
	}

	/**
	 * Called for each fling with its direction; returns true when the swipe was handled.
	 */
	public boolean onSwipe(Direction direction) {
		return false;
	}
}
