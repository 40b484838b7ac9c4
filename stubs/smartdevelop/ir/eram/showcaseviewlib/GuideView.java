// Stand-in for ShowcaseView (mreram) GuideView (not served here): only the members this app calls.
// An overlay added to the Activity's window: it dims the screen except the target view and shows
// a message box (title and text) below the target, or above it when there is no room below.
// With DismissType.outside, a touch outside the message box removes the overlay.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

public class GuideView extends FrameLayout {

    private final View target;
    private final DismissType dismissType;
    private final LinearLayout messageBox;
    private final Paint dim = new Paint();
    private final Rect targetRect = new Rect();
    private final int[] location = new int[2];

    private GuideView(Context context, Builder b) {
        super(context);
        this.target = b.targetView;
        this.dismissType = b.dismissType;
        setWillNotDraw(false);
        dim.setColor(0xB3000000);

        int pad = dp(12);
        messageBox = new LinearLayout(context);
        messageBox.setOrientation(LinearLayout.VERTICAL);
        messageBox.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(8));
        messageBox.setBackground(background);

        if (b.title != null) {
            addText(b.title, Color.BLACK, b.titleTextSize).setTypeface(b.titleTypeface, Typeface.BOLD);
        }
        if (b.contentText != null) {
            addText(b.contentText, Color.DKGRAY, b.contentTextSize);
        }
        addView(messageBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private TextView addText(String text, int color, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        messageBox.addView(view);
        return view;
    }

    public void show() {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            return;
        }
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        if (getParent() == null) {
            decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void findTarget() {
        if (target == null) {
            targetRect.setEmpty();
            return;
        }
        target.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        getLocationInWindow(location);
        left -= location[0];
        top -= location[1];
        targetRect.set(left, top, left + target.getWidth(), top + target.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findTarget();
        int width = messageBox.getMeasuredWidth();
        int height = messageBox.getMeasuredHeight();
        int gap = dp(8);
        int x = targetRect.isEmpty() ? (r - l - width) / 2 : targetRect.centerX() - width / 2;
        x = Math.max(0, Math.min(x, r - l - width));
        int y = targetRect.bottom + gap;
        if (targetRect.isEmpty()) {
            y = (b - t - height) / 2;
        } else if (y + height > b - t) {
            y = Math.max(0, targetRect.top - gap - height);
        }
        messageBox.layout(x, y, x + width, y + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (targetRect.isEmpty()) {
            canvas.drawRect(0, 0, w, h, dim);
            return;
        }
        canvas.drawRect(0, 0, w, targetRect.top, dim);
        canvas.drawRect(0, targetRect.bottom, w, h, dim);
        canvas.drawRect(0, targetRect.top, targetRect.left, targetRect.bottom, dim);
        canvas.drawRect(targetRect.right, targetRect.top, w, targetRect.bottom, dim);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dismissType == DismissType.outside) {
            Rect box = new Rect(messageBox.getLeft(), messageBox.getTop(), messageBox.getRight(), messageBox.getBottom());
            if (!box.contains((int) event.getX(), (int) event.getY())) {
                dismiss();
            }
        }
        return true;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private String contentText;
        private Gravity gravity = Gravity.center;
        private DismissType dismissType = DismissType.outside;
        private View targetView;
        private Typeface titleTypeface = Typeface.DEFAULT;
        private int contentTextSize = 14;
        private int titleTextSize = 18;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setTargetView(View view) {
            this.targetView = view;
            return this;
        }

        public Builder setTitleTypeFace(Typeface typeface) {
            this.titleTypeface = typeface;
            return this;
        }

        public Builder setContentTextSize(int size) {
            this.contentTextSize = size;
            return this;
        }

        public Builder setTitleTextSize(int size) {
            this.titleTextSize = size;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, this);
        }
    }
}
