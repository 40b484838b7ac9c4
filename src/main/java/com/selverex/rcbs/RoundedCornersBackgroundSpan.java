package com.selverex.rcbs;

/**
 * The rounded-corners span of com.peldetia.android.cafe.specialTag.rcbs under the name the online
 * order screens import; its Builder is reached through this name too.
 */
public class RoundedCornersBackgroundSpan extends com.peldetia.android.cafe.specialTag.rcbs.RoundedCornersBackgroundSpan {

	public RoundedCornersBackgroundSpan(int backgroundColor, Integer textColor, float padding, float radius) {
		super(backgroundColor, textColor, padding, radius);
	}
}
