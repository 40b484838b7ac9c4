/*
 * Provides a RelativeLayout whose height is measured against its own width, for square grid cells.
 */
package com.welrora.restaurant;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeGridClass extends RelativeLayout {

  public RelativeGridClass(Context context) {
    super(context);
  }

  public RelativeGridClass(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RelativeGridClass(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public RelativeGridClass(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width spec is passed for both dimensions, so the width also bounds the height: an exact
    // width of 200 px makes the cell 200 px tall.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    int width = getMeasuredWidth();
    setMeasuredDimension(width, getMeasuredHeight());
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
  }
}
