/*
 * Declares the "PromotionType" record, holding a name and a note string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("PromotionType")
public class PromotionTypeModel extends Model {

	public String name;
	public String note;
}
