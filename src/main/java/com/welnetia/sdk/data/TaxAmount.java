package com.welnetia.sdk.data;

/**
 * Plain holder with no checks linking the three values.
 */
public class TaxAmount {

	/**
	 * Gross Amount
	 */
	public double gross;
	
	/**
	 * Tax %
	 */
	public double per;
	
	/**
	 * Tax Amount
	 */
	public double tax;
	
}
