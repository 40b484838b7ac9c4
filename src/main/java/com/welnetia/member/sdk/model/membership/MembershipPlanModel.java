/*
 * Declares the "MembershipPlan" record: a PlanTypeModel link, onwerId and currency strings, an int
 * time and a double price.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("MembershipPlan")
public class MembershipPlanModel extends Model {
	
	public PlanTypeModel planType;
	public String onwerId;
	public String currency;
	public int time;
	public double price;

}
