/*
 * Declares the "Promotion" record: a PromotionTypeModel link, an int loyaltyPoints, and onwerId,
 * name and note strings.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("Promotion")
public class PromotionModel extends Model {

	public PromotionTypeModel promotionType;
	public int loyaltyPoints;
	public String onwerId;
	public String name;
	public String note;
}
