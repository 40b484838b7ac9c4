package com.peldetia.android.cafe.v3;

/**
 * Shared constants.
 */
public class ConstantV3 {

	/**
	 * Intent extra key indicating where the intent came from.
	 */
	public final static String INTENT_FROM_KEY = "intentFromKey";
	

}
