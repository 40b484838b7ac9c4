/*
 * Declares the "BarCode" record: code and image strings plus a linked BarCodeTypeModel.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("BarCode")
public class BarCodeModel extends Model {
	
	public String code;
	public String image;
	public BarCodeTypeModel barcodeType;
}
