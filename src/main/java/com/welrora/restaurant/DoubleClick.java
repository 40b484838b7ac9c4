package com.welrora.restaurant;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Click listener that tells single clicks from double clicks. A click waits for the interval; a
 * second click within it makes a double click, otherwise the single click is reported when the
 * interval ends.
 */
public class DoubleClick implements View.OnClickListener {
    /**
     * Longest gap between the two clicks of a double click, in milliseconds.
     */
    static final long DOUBLE_CLICK_INTERVAL = 300;

    private final DoubleClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean waiting = false;
    private View pendingView = null;

    private final Runnable singleClick = new Runnable() {
        @Override
        public void run() {
            waiting = false;
            View view = pendingView;
            pendingView = null;
            listener.onSingleClick(view);
        }
    };

    public DoubleClick(DoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (waiting) {
            handler.removeCallbacks(singleClick);
            waiting = false;
            pendingView = null;
            listener.onDoubleClick(view);
        } else {
            waiting = true;
            pendingView = view;
            handler.postDelayed(singleClick, DOUBLE_CLICK_INTERVAL);
        }
    }
}
