package com.peldetia.android.cafe.v3;

/**
 * Compile-time feature switches.
 */
public class ConfigV3 {

	/**
	 * Config for open v3 Login flow.
     */
	public final static boolean isV3LoginFlow = true;

	/*
	  Config for open v3 download menu offline option.
	 */
	public final static boolean isDownloadMenuOffline = false;



}
