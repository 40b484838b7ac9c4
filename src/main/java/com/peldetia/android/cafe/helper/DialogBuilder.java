/*
 * Builds an AlertDialog around a custom inflated layout with a title bar, an icon and three
 * message lines. Buttons are left to the inherited AlertDialog.Builder methods. Construction
 * inflates the layout once and caches its child views, and setters then change colour, text,
 * typeface, size, click handling, visibility and icon dimensions directly on those views. Only the
 * title is held in a field; create() writes it into the layout and installs the layout as the
 * dialog view before the superclass builds the dialog.
 */
package com.peldetia.android.cafe.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetia.android.R;

public class DialogBuilder extends AlertDialog.Builder {
	/**
	 * Protected so a subclass can reach further views in the layout; the same object becomes the
	 * dialog content in create().
	 */
	protected View view;
	private LinearLayout titleLayout;
	private LinearLayout backgroundLayout;
	private TextView title;
	private ImageView icon;
	private TextView message1;
	private TextView message2;
	private TextView message3;

	/**
	 * Default comes from a string resource in init; either setTitle overload replaces it and
	 * create() reapplies it.
	 */
	private CharSequence titleText;

	private OnClickListener clickListener;

	public DialogBuilder(Context context) {
		super(context);
		init(context);
	}

	private DialogBuilder(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	/**
	 * Run by both constructors; findViewById gives null for ids the layout lacks, which the null
	 * checks in most setters tolerate.
	 */
	private void init(Context context) {
		titleText = context.getString(R.string.title_plan_premium_upgrade);

		view = LayoutInflater.from(context).inflate(R.layout.dialog_general_layout, null);

		titleLayout = (LinearLayout) view.findViewById(R.id.titleLayout);
		backgroundLayout = (LinearLayout) view.findViewById(R.id.backgroundLayout);

		title = (TextView) view.findViewById(R.id.title);
		icon = (ImageView) view.findViewById(R.id.icon);
		message1 = (TextView) view.findViewById(R.id.message1);
		message2 = (TextView) view.findViewById(R.id.message2);
		message3 = (TextView) view.findViewById(R.id.message3);
	}

	/**
	 * Supplies no defaults, so a subclass still implements all three callbacks.
	 */
	public static abstract class AbsClickListener implements OnClickListener {

	}

	public interface OnClickListener {
		public void onPositiveClick(DialogInterface dialog, int which);

		public void onNeutralClick(DialogInterface dialog, int which);

		public void onNegativeClick(DialogInterface dialog, int which);
	}

	public void setTitleBackgroundColor(int color) {
		if (titleLayout != null) {
			titleLayout.setBackgroundColor(color);
		}
	}

	public void setTitleBackgroundResource(int resId) {
		if (titleLayout != null) {
			titleLayout.setBackgroundResource(resId);
		}
	}

	public void setTitleTextColor(int color) {
		if (title != null) {
			title.setTextColor(color);
		}
	}

	public void setTitleTextColorResource(int resId) {
		if (title != null) {
			title.setTextColor(getContext().getResources().getColor(resId));
		}
	}

	public void setBackgroundColor(int color) {
		if (backgroundLayout != null) {
			backgroundLayout.setBackgroundColor(color);
		}
	}

	/**
	 * The id goes to setBackgroundResource, so it may name a colour or a drawable, unlike
	 * setBackgroundColor which takes a colour value.
	 */
	public void setBackgroundColorResource(int resId) {
		if (backgroundLayout != null) {
			backgroundLayout.setBackgroundResource(resId);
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

	/**
	 * Applies tf as given; the two-argument overload also applies a Typeface style constant such
	 * as Typeface.BOLD.
	 */
	public void setTypefaceMessage1(Typeface tf) {
		if (message1 != null) {
			message1.setTypeface(tf);
		}
	}

	public void setMessage1(String text) {
		if (message1 != null) {
			message1.setText(text);
		}
	}

	/**
	 * Accepts styled text such as a Spanned; a String argument picks the String overload, which
	 * has the same effect.
	 */
	public void setMessage1(CharSequence text) {
		if (message1 != null) {
			message1.setText(text);
		}
	}

	public void setMessage1(int resId) {
		if (message1 != null) {
			message1.setText(resId);
		}
	}

	/**
	 * TextView.setOnClickListener also makes the line clickable, so taps on this message reach
	 * listener.
	 */
	public void setOnClickListenerMessage1(View.OnClickListener listener) {
		if (message1 != null) {
			message1.setOnClickListener(listener);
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

	public void setTypefaceMessage2(Typeface tf) {
		if (message2 != null) {
			message2.setTypeface(tf);
		}
	}

	public void setMessage2(String text) {
		if (message2 != null) {
			message2.setText(text);
		}
	}

	public void setMessage2(CharSequence text) {
		if (message2 != null) {
			message2.setText(text);
		}
	}

	public void setMessage2(int resId) {
		if (message2 != null) {
			message2.setText(resId);
		}
	}

	public void setOnClickListenerMessage2(View.OnClickListener listener) {
		if (message2 != null) {
			message2.setOnClickListener(listener);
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

	public void setTypefaceMessage3(Typeface tf) {
		if (message3 != null) {
			message3.setTypeface(tf);
		}
	}

	public void setMessage3(String text) {
		if (message3 != null) {
			message3.setText(text);
		}
	}

	public void setMessage3(CharSequence text) {
		if (message3 != null) {
			message3.setText(text);
		}
	}

	public void setMessage3(int resId) {
		if (message3 != null) {
			message3.setText(resId);
		}
	}

	public void setOnClickListenerMessage3(View.OnClickListener listener) {
		if (message3 != null) {
			message3.setOnClickListener(listener);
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
	 * Writes the layout params in place without requesting a layout, so the size takes effect at
	 * the next layout pass, such as when the dialog is first shown.
	 */
	public void setIconHeightPx(int height) {
		if (icon != null) {
			icon.getLayoutParams().height = height;
		}
	}

	/**
	 * Converts dp to pixels with the display density and truncates; at density 1.5, 33 dp gives
	 * 49.5 and so 49 px.
	 */
	public void setIconHeightDp(int height) {
		if (icon != null) {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getContext().getResources().getDisplayMetrics());

			icon.getLayoutParams().height = px;
		}
	}

	public void setIconWidthPx(int width) {
		if (icon != null) {
			icon.getLayoutParams().width = width;
		}
	}

	public void setIconWidthDp(int width) {
		if (icon != null) {
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getContext().getResources().getDisplayMetrics());

			icon.getLayoutParams().width = px;
		}
	}

	public void setIconScaleType(ImageView.ScaleType scaletype) {
		if (icon != null) {
			icon.setScaleType(scaletype);
		}
	}

	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Skips the superclass setTitle, so text appears only in the layout's title view; returns this
	 * for chaining.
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
		// Resolved to text now so create() can reapply it through setTitle(CharSequence).
		titleText = getContext().getString(resId);
		if (title != null) {
			title.setText(resId);
		}
		return this;
	}

	/**
	 * Buttons added through the inherited setPositiveButton and related methods before this call
	 * still appear, since super.create() builds them around the view set here.
	 */
	@Override
	public AlertDialog create() {
		// Ensures the title view shows the latest titleText, including the init default when
		// setTitle was never called.
		setTitle(titleText);
		setView(view);
		return super.create();
	}

	/**
	 * true shows message1, and false sets GONE so it takes no space; unlike the other setters this
	 * has no null check, so the layout must contain message1.
	 */
	public void setVisibleMessage1(boolean visible) {
		if (visible) {
			message1.setVisibility(View.VISIBLE);
		} else {
			message1.setVisibility(View.GONE);
		}
	}

	public void setVisibleMessage2(boolean visible) {
		if (visible) {
			message2.setVisibility(View.VISIBLE);
		} else {
			message2.setVisibility(View.GONE);
		}
	}

	public void setVisibleMessage3(boolean visible) {
		if (visible) {
			message3.setVisibility(View.VISIBLE);
		} else {
			message3.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle as the message methods but for the title text only; titleLayout itself is left
	 * as it is.
	 */
	public void setVisibleTitle(boolean visible) {
		if (visible) {
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
	}

}
