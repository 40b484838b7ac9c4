/*
 * Defines one shared string constant, formatted as an Android intent action.
 */
package com.peldetia.android.cafe.selfOrder;

public class SelfOrderConstant {

	public static final String ACTION_REFRESH_ORDER_COUNT = "com.peldetia.android.action.REFRESH_ORDER_COUNT";
}
