package com.peldetia.android.cafe.manager.process;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures what an activity shows, for the remote "utility_screen" command.
 */
public class Screenshot {

    /**
     * Draws the activity's whole window into a new bitmap; returns null when the window has not
     * been laid out yet.
     */
    public Bitmap takeScreenshotForScreen(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth();
        int height = root.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
