// Stand-in for iOSDialog (com.gmail.samehadar.iosdialog, not served here): only the members this
// app calls. A small Dialog with a dark rounded box holding a spinner (twelve spokes turning
// clockwise or anticlockwise, one step every spinnerDuration ms) and a message line.
package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IOSDialog extends Dialog {

    private IOSDialog(Context context, Builder b) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(b.cancelable);

        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(12 * density);
        box.setBackground(background);

        int spinnerColor = b.spinnerColorRes != 0 ? color(context, b.spinnerColorRes) : Color.WHITE;
        Spinner spinner = new Spinner(context, spinnerColor, b.clockwise, b.spinnerDuration);
        int size = Math.round(40 * density);
        box.addView(spinner, new LinearLayout.LayoutParams(size, size));

        if (b.message != null) {
            TextView message = new TextView(context);
            message.setText(b.message);
            message.setTextColor(Color.WHITE);
            message.setGravity(b.messageGravity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Math.round(8 * density);
            box.addView(message, lp);
        }
        setContentView(box);
    }

    @SuppressWarnings("deprecation")
    private static int color(Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }

    /** Twelve spokes; the bright one moves one step per period. */
    private static final class Spinner extends View {
        private static final int SPOKES = 12;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean clockwise;
        private final long period;
        private int step;

        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                step = (step + (Spinner.this.clockwise ? 1 : SPOKES - 1)) % SPOKES;
                invalidate();
                postDelayed(this, period);
            }
        };

        Spinner(Context context, int color, boolean clockwise, int periodMs) {
            super(context);
            this.clockwise = clockwise;
            this.period = Math.max(16, periodMs);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            removeCallbacks(tick);
            postDelayed(tick, period);
        }

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 5f);
            int alpha = paint.getAlpha();
            for (int i = 0; i < SPOKES; i++) {
                int age = ((step - i) % SPOKES + SPOKES) % SPOKES;
                paint.setAlpha(255 - age * 200 / SPOKES);
                canvas.save();
                canvas.rotate(i * 360f / SPOKES, cx, cy);
                canvas.drawLine(cx, cy - radius * 0.5f, cx, cy - radius * 0.9f, paint);
                canvas.restore();
            }
            paint.setAlpha(alpha);
        }
    }

    public static class Builder {
        private final Context context;
        private int spinnerColorRes;
        private String message;
        private boolean cancelable = true;
        private boolean clockwise = true;
        private int spinnerDuration = 100;
        private int messageGravity = Gravity.CENTER;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSpinnerColorRes(int colorRes) {
            this.spinnerColorRes = colorRes;
            return this;
        }

        public Builder setMessageContent(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSpinnerClockwise(boolean clockwise) {
            this.clockwise = clockwise;
            return this;
        }

        public Builder setSpinnerDuration(int durationMs) {
            this.spinnerDuration = durationMs;
            return this;
        }

        public Builder setMessageContentGravity(int gravity) {
            this.messageGravity = gravity;
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(context, this);
        }
    }
}
