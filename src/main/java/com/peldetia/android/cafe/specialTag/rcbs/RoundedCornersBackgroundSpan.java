package com.peldetia.android.cafe.specialTag.rcbs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a piece of text on a rounded rectangle of its own colour, with the text padding on every
 * side; the line grows by the padding above and below. The piece is drawn as one unit and never
 * broken across lines. Builder puts several such parts, and plain ones, in a row.
 */
public class RoundedCornersBackgroundSpan extends ReplacementSpan {

	private final int backgroundColor;
	private final Integer textColor;
	private final float padding;
	private final float radius;

	/**
	 * A null textColor keeps the colour of the text itself: that of its last ForegroundColorSpan,
	 * or else the paint's.
	 */
	public RoundedCornersBackgroundSpan(int backgroundColor, Integer textColor, float padding, float radius) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
		this.padding = padding;
		this.radius = radius;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) {
			paint.getFontMetricsInt(fm);
			int pad = Math.round(padding);
			fm.ascent -= pad;
			fm.descent += pad;
			fm.top = Math.min(fm.top, fm.ascent);
			fm.bottom = Math.max(fm.bottom, fm.descent);
		}
		return Math.round(paint.measureText(text, start, end) + padding * 2);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		float width = paint.measureText(text, start, end);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		RectF rect = new RectF(x, y + metrics.ascent - padding, x + width + padding * 2,
				y + metrics.descent + padding);
		int paintColor = paint.getColor();
		paint.setColor(backgroundColor);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setColor(textColor(text, start, end, paintColor));
		canvas.drawText(text, start, end, x + padding, y, paint);
		paint.setColor(paintColor);
	}

	/**
	 * A replacement span is drawn with the paint as it was before the text's own colour spans, so
	 * their colour is looked up here.
	 */
	private int textColor(CharSequence text, int start, int end, int paintColor) {
		if (textColor != null)
			return textColor;
		if (text instanceof Spanned) {
			ForegroundColorSpan[] spans = ((Spanned) text).getSpans(start, end, ForegroundColorSpan.class);
			if (spans.length > 0)
				return spans[spans.length - 1].getForegroundColor();
		}
		return paintColor;
	}

	/**
	 * Empty room of a fixed width, put on the space between two parts.
	 */
	private static class SpacingSpan extends ReplacementSpan {
		private final float width;

		SpacingSpan(float width) {
			this.width = width;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null)
				paint.getFontMetricsInt(fm);
			return Math.round(width);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
				int bottom, Paint paint) {
		}
	}

	/**
	 * Collects text parts and builds the text that shows them in order, partsSpacing pixels apart.
	 * Parts added with a background colour are drawn as rounded chips; the sizes are in pixels.
	 */
	public static class Builder {
		private final Context context;
		private final List<CharSequence> texts = new ArrayList<CharSequence>();
		private final List<Integer> backgrounds = new ArrayList<Integer>();
		private final List<Integer> textColors = new ArrayList<Integer>();
		private float cornersRadius;
		private float textPadding;
		private float partsSpacing;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCornersRadius(float radius) {
			cornersRadius = radius;
			return this;
		}

		public Builder setCornersRadiusRes(int resId) {
			return setCornersRadius(context.getResources().getDimension(resId));
		}

		public Builder setTextPadding(float padding) {
			textPadding = padding;
			return this;
		}

		public Builder setTextPaddingRes(int resId) {
			return setTextPadding(context.getResources().getDimension(resId));
		}

		public Builder setPartsSpacing(float spacing) {
			partsSpacing = spacing;
			return this;
		}

		public Builder setPartsSpacingRes(int resId) {
			return setPartsSpacing(context.getResources().getDimension(resId));
		}

		/**
		 * Adds text drawn as it is, without background or padding.
		 */
		public Builder addTextPart(CharSequence text) {
			return addPart(text, null, null);
		}

		/**
		 * Adds text on a rounded background; the text keeps its own colour.
		 */
		public Builder addTextPart(CharSequence text, int backgroundColor) {
			return addPart(text, backgroundColor, null);
		}

		public Builder addTextPart(CharSequence text, int backgroundColor, int textColor) {
			return addPart(text, backgroundColor, textColor);
		}

		private Builder addPart(CharSequence text, Integer backgroundColor, Integer textColor) {
			texts.add(text == null ? "" : text);
			backgrounds.add(backgroundColor);
			textColors.add(textColor);
			return this;
		}

		/**
		 * The settings in force when build is called apply to all parts.
		 */
		public Spannable build() {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			for (int i = 0; i < texts.size(); i++) {
				if (i > 0) {
					builder.append(" ");
					builder.setSpan(new SpacingSpan(partsSpacing), builder.length() - 1, builder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				int start = builder.length();
				builder.append(texts.get(i));
				if (backgrounds.get(i) != null && builder.length() > start) {
					builder.setSpan(new RoundedCornersBackgroundSpan(backgrounds.get(i), textColors.get(i),
							textPadding, cornersRadius), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			return builder;
		}
	}
}
