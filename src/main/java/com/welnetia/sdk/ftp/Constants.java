/*
 * Holds one mutable static request code, REQUEST_PERMISSION_VALUE, set to 100.
 */
package com.welnetia.sdk.ftp;

public class Constants {

	public static int REQUEST_PERMISSION_VALUE=100;
	
}
