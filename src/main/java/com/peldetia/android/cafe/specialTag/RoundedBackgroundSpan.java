/*
 * Draws a run of text as a rounded, colored chip. getSize reports the text width plus a fixed
 * padding on each side, and draw fills a rounded rectangle over the whole line box from top to
 * bottom before drawing the text inset by the same padding. chooseHeight leaves the font metrics
 * untouched, so line height does not change.
 */
package com.peldetia.android.cafe.specialTag;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.LineHeightSpan;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan implements LineHeightSpan{
    private final int mPadding = 8;
    private final int corner = 6;
    private int mBackgroundColor;
    private int mTextColor;

    public RoundedBackgroundSpan(int backgroundColor, int textColor) {
        mBackgroundColor = backgroundColor;
        mTextColor = textColor;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        // For text 40 px wide this returns 8 + 40 + 8 = 56, the same width the rectangle in draw
        // covers; the float sum is truncated.
        return (int) (mPadding + paint.measureText(text.subSequence(start, end).toString()) + mPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        float width = paint.measureText(text.subSequence(start, end).toString());
        final RectF rect = new RectF(x, top, x + mPadding + width + mPadding, bottom);
        // Both colors are set on the paint passed in, which still carries the text color when draw
        // returns.
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setColor(mTextColor);
        canvas.drawText(text, start, end, x + mPadding, y, paint);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end,
                             int spanstartv,int v,Paint.FontMetricsInt fm) {}
}
