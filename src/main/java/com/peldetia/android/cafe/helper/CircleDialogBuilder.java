/*
 * Builds an AlertDialog whose body is a custom inflated layout with a title bar, an icon area with
 * two captions, and three message lines. Construction inflates the layout once and caches its
 * child views. Styling setters write straight to those views, while the title, the three button
 * labels and the click listener wait in fields. create() pushes the title into the layout and
 * installs the layout as the dialog view. It then adds buttons only for labels that were set and
 * routes their clicks to the one OnClickListener.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

public class CircleDialogBuilder extends AlertDialog.Builder {
	private View view;
	private LinearLayout titleLayout;
	private LinearLayout backgroundLayout;
	private LinearLayout iconBackground;
	private TextView title;
	private TextView iconMessage1;
	private TextView iconMessage2;
	private ImageView icon;
	private TextView message1;
	private TextView message2;
	private TextView message3;

	/**
	 * Starts as a string resource read in init and is replaced by either setTitle overload;
	 * create() reapplies it.
	 */
	private CharSequence titleText;
	/**
	 * A null label means create() adds no button of that kind, so labels must be set before
	 * create(); the same holds for the two fields below.
	 */
	private CharSequence positiveText;
	private CharSequence negativeText;
	private CharSequence neutralText;

	/**
	 * Read at click time, not at create(), so a listener set after create() still gets clicks;
	 * when null, pressing a button just closes the dialog.
	 */
	private OnClickListener clickListener;

	public CircleDialogBuilder(Context context) {
		super(context);
		init(context);
	}

	private CircleDialogBuilder(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	/**
	 * Shared by both constructors, so every instance owns a freshly inflated layout and its cached
	 * views before any setter runs.
	 */
	private void init(Context context) {
		titleText = context.getString(R.string.title_receive_auto_daily_sales_report);

		// Inflated with a null parent because setView in create() attaches it; findViewById
		// returns null for an id the layout lacks, which is why every setter checks its view
		// first.
		view = LayoutInflater.from(context).inflate(R.layout.dialog_general_circle_layout, null);

		titleLayout = (LinearLayout) view.findViewById(R.id.titleLayout);
		backgroundLayout = (LinearLayout) view.findViewById(R.id.backgroundLayout);

		iconBackground = (LinearLayout) view.findViewById(R.id.iconLayout);
		
		title = (TextView) view.findViewById(R.id.title);
		icon = (ImageView) view.findViewById(R.id.icon);
		iconMessage1 = (TextView) view.findViewById(R.id.iconMessage1);
		iconMessage2 = (TextView) view.findViewById(R.id.iconMessage2);
		message1 = (TextView) view.findViewById(R.id.message1);
		message2 = (TextView) view.findViewById(R.id.message2);
		message3 = (TextView) view.findViewById(R.id.message3);
	}

	/**
	 * Supplies no defaults, so a subclass still has to implement all three callbacks.
	 */
	public static abstract class AbsClickListener implements OnClickListener {

	}

	/**
	 * Exactly one method runs per click, matched to the pressed button, with the dialog and which
	 * value AlertDialog passed.
	 */
	public interface OnClickListener {

		public void onPositiveClick(DialogInterface dialog, int which);

		public void onNeutralClick(DialogInterface dialog, int which);

		public void onNegativeClick(DialogInterface dialog, int which);
	}
	
	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setPositiveText(CharSequence text) {
		this.positiveText = text;
	}

	public void setNegativeText(CharSequence text) {
		this.negativeText = text;
	}

	public void setNeutralText(CharSequence text) {
		this.neutralText = text;
	}

	public CharSequence getPositiveText() {
		return this.positiveText;
	}

	public CharSequence getNegativeText() {
		return this.negativeText;
	}

	public CharSequence getNeutralText() {
		return this.neutralText;
	}

	public void setTitleBackgroundColor(int color) {
		if (titleLayout != null) {
			titleLayout.setBackgroundColor(color);
		}
	}

	public void setTitleTextColor(int color) {
		if (title != null) {
			title.setTextColor(color);
		}
	}

	public void setBackgroundColor(int color) {
		if (backgroundLayout != null) {
			backgroundLayout.setBackgroundColor(color);
		}
	}

	public void setIconBackgroundColor(int color) {
		if (iconBackground != null) {
			iconBackground.setBackgroundColor(color);
		}
	}

	/**
	 * setBackground exists only from JELLY_BEAN (API 16); older releases fall back to the
	 * deprecated setBackgroundDrawable, which takes the same drawable.
	 */
	public void setIconBackground(Drawable drawable) {
		if (iconBackground != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				iconBackground.setBackgroundDrawable(drawable);
			} else {
				iconBackground.setBackground(drawable);
			}
		}
	}

	public void setIconBackgroundResource(int resId) {
		if (iconBackground != null) {
			iconBackground.setBackgroundResource(resId);
		}
	}

	public void setIconTextColorMessage1(int color) {
		if (iconMessage1 != null) {
			iconMessage1.setTextColor(color);
		}
	}

	/**
	 * TextView.setTextSize(float) reads the value in scaled pixels, so 14f means 14sp.
	 */
	public void setIconTextSizeMessage1(float size) {
		if (iconMessage1 != null) {
			iconMessage1.setTextSize(size);
		}
	}

	public void setIconTypefaceMessage1(Typeface tf, int style) {
		if (iconMessage1 != null) {
			iconMessage1.setTypeface(tf, style);
		}
	}

	/**
	 * Expects View.VISIBLE, View.INVISIBLE or View.GONE; GONE also frees the caption's space in
	 * the layout.
	 */
	public void setIconVisibilityMessage1(int visibility) {
		if (iconMessage1 != null) {
			iconMessage1.setVisibility(visibility);
		}
	}

	/**
	 * The String overload shows literal text, while the int overload has TextView resolve a string
	 * resource id.
	 */
	public void setIconMessage1(String text) {
		if (iconMessage1 != null) {
			iconMessage1.setText(text);
		}
	}

	public void setIconMessage1(int resId) {
		if (iconMessage1 != null) {
			iconMessage1.setText(resId);
		}
	}

	public void setIconTextColorMessage2(int color) {
		if (iconMessage2 != null) {
			iconMessage2.setTextColor(color);
		}
	}

	public void setIconTextSizeMessage2(float size) {
		if (iconMessage2 != null) {
			iconMessage2.setTextSize(size);
		}
	}

	public void setIconTypefaceMessage2(Typeface tf, int style) {
		if (iconMessage2 != null) {
			iconMessage2.setTypeface(tf, style);
		}
	}

	public void setIconVisibilityMessage2(int visibility) {
		if (iconMessage2 != null) {
			iconMessage2.setVisibility(visibility);
		}
	}

	public void setIconMessage2(String text) {
		if (iconMessage2 != null) {
			iconMessage2.setText(text);
		}
	}

	public void setIconMessage2(int resId) {
		if (iconMessage2 != null) {
			iconMessage2.setText(resId);
		}
	}

	public void setTextColorMessage1(int color) {
		if (message1 != null) {
			message1.setTextColor(color);
		}
	}

	public void setTextSizeMessage1(float size) {
		if (message1 != null) {
			message1.setTextSize(size);
		}
	}

	public void setTypefaceMessage1(Typeface tf, int style) {
		if (message1 != null) {
			message1.setTypeface(tf, style);
		}
	}

	public void setVisibilityMessage1(int visibility) {
		if (message1 != null) {
			message1.setVisibility(visibility);
		}
	}

	public void setMessage1(String text) {
		if (message1 != null) {
			message1.setText(text);
		}
	}

	public void setMessage1(int resId) {
		if (message1 != null) {
			message1.setText(resId);
		}
	}

	public void setTextColorMessage2(int color) {
		if (message2 != null) {
			message2.setTextColor(color);
		}
	}

	public void setTextSizeMessage2(float size) {
		if (message2 != null) {
			message2.setTextSize(size);
		}
	}

	public void setTypefaceMessage2(Typeface tf, int style) {
		if (message2 != null) {
			message2.setTypeface(tf, style);
		}
	}

	public void setVisibilityMessage2(int visibility) {
		if (message2 != null) {
			message2.setVisibility(visibility);
		}
	}

	public void setMessage2(String text) {
		if (message2 != null) {
			message2.setText(text);
		}
	}

	public void setMessage2(int resId) {
		if (message2 != null) {
			message2.setText(resId);
		}
	}

	public void setTextColorMessage3(int color) {
		if (message3 != null) {
			message3.setTextColor(color);
		}
	}

	public void setTextSizeMessage3(float size) {
		if (message3 != null) {
			message3.setTextSize(size);
		}
	}

	public void setTypefaceMessage3(Typeface tf, int style) {
		if (message3 != null) {
			message3.setTypeface(tf, style);
		}
	}

	public void setVisibilityMessage3(int visibility) {
		if (message3 != null) {
			message3.setVisibility(visibility);
		}
	}

	public void setMessage3(String text) {
		if (message3 != null) {
			message3.setText(text);
		}
	}

	public void setMessage3(int resId) {
		if (message3 != null) {
			message3.setText(resId);
		}
	}

	public void setIcon(Bitmap bitmap) {
		if (icon != null) {
			icon.setImageBitmap(bitmap);
		}
	}

	public void setIconResource(int resId) {
		if (icon != null) {
			icon.setImageResource(resId);
		}
	}

	public void setIconVisibility(int visibility) {
		if (icon != null) {
			icon.setVisibility(visibility);
		}
	}

	/**
	 * Skips the superclass setTitle, so the text shows only in the layout's own title view, not
	 * the standard AlertDialog title; returns this for chaining.
	 */
	@Override
	public AlertDialog.Builder setTitle(CharSequence text) {
		titleText = text;
		if (title != null) {
			title.setText(text);
		}
		return this;
	}

	@Override
	public AlertDialog.Builder setTitle(int resId) {
		// Resolved to text at once so create() can reapply it through setTitle(CharSequence).
		titleText = getContext().getString(resId);
		if (title != null) {
			title.setText(resId);
		}
		return this;
	}

	/**
	 * Example: positive "OK" and negative "Cancel" set, neutral left null, gives a two-button
	 * dialog; pressing Cancel calls onNegativeClick with which equal to
	 * DialogInterface.BUTTON_NEGATIVE.
	 */
	@Override
	public AlertDialog create() {
		// Keeps the title view in step with the latest titleText, including the init default when
		// setTitle was never called.
		setTitle(titleText);
		setView(view);
		if (positiveText != null) {
			setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onPositiveClick(dialog, which);
					}
				}
			});
		}
		if (negativeText != null) {
			setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onNegativeClick(dialog, which);
					}
				}
			});
		}
		if (neutralText != null) {
			setNeutralButton(neutralText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (clickListener != null) {
						clickListener.onNeutralClick(dialog, which);
					}
				}
			});
		}
		// Must come last, since the superclass builds the dialog from the view and buttons
		// registered above.
		return super.create();
	}

}
