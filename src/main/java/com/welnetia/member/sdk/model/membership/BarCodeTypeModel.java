/*
 * Declares the "BarCodeType" record, holding a name and a note string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("BarCodeType")
public class BarCodeTypeModel extends Model {
	public String name;
	public String note;
}
