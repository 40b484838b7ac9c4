// Stand-in for ColorPickerPopup (top.defaults.colorpicker, not served here): only the members this
// app calls. A plain PopupWindow: hue and saturation sliders, an optional brightness and alpha
// slider, an optional colour swatch (indicator) and hex value, and Cancel/OK buttons; OK hands
// the chosen colour to the observer.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ColorPickerPopup {

    /** Told the colour when the user confirms. */
    public interface ColorPickerObserver {
        void onColorPicked(int color);
    }

    private final Builder options;

    private ColorPickerPopup(Builder options) {
        this.options = options;
    }

    public void show(View anchor, final ColorPickerObserver observer) {
        final Context context = options.context;
        final float[] hsv = new float[3];
        Color.colorToHSV(options.initialColor, hsv);
        final int[] alpha = {options.enableAlpha ? Color.alpha(options.initialColor) : 255};
        if (!options.enableBrightness) {
            hsv[2] = 1f;
        }
        int pad = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);

        final View swatch = new View(context);
        final TextView value = new TextView(context);
        value.setTextColor(Color.BLACK);
        value.setGravity(Gravity.CENTER);
        final Runnable refresh = () -> {
            int color = Color.HSVToColor(alpha[0], hsv);
            swatch.setBackgroundColor(color);
            value.setText(String.format(Locale.US, "#%08X", color));
        };
        if (options.showIndicator) {
            root.addView(swatch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
        }
        if (options.showValue) {
            root.addView(value);
        }

        addSlider(root, "Hue", 360, Math.round(hsv[0]), progress -> {
            hsv[0] = progress;
            refresh.run();
        });
        addSlider(root, "Saturation", 100, Math.round(hsv[1] * 100), progress -> {
            hsv[1] = progress / 100f;
            refresh.run();
        });
        if (options.enableBrightness) {
            addSlider(root, "Brightness", 100, Math.round(hsv[2] * 100), progress -> {
                hsv[2] = progress / 100f;
                refresh.run();
            });
        }
        if (options.enableAlpha) {
            addSlider(root, "Alpha", 255, alpha[0], progress -> {
                alpha[0] = progress;
                refresh.run();
            });
        }
        refresh.run();

        final PopupWindow popup = new PopupWindow(root, dp(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setText(options.cancelTitle);
        cancel.setOnClickListener(v -> popup.dismiss());
        Button ok = new Button(context);
        ok.setText(options.okTitle);
        ok.setOnClickListener(v -> {
            popup.dismiss();
            if (observer != null) {
                observer.onColorPicked(Color.HSVToColor(alpha[0], hsv));
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);

        popup.showAtLocation(anchor.getRootView(), Gravity.CENTER, 0, 0);
    }

    private interface Change {
        void set(int progress);
    }

    private static void addSlider(LinearLayout root, String label, int max, int progress, final Change change) {
        TextView title = new TextView(root.getContext());
        title.setText(label);
        title.setTextColor(Color.DKGRAY);
        SeekBar bar = new SeekBar(root.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                change.set(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(title);
        root.addView(bar);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.MAGENTA;
        private boolean enableBrightness = true;
        private boolean enableAlpha;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            enableBrightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            enableAlpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }
}
