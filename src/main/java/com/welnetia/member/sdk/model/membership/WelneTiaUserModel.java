package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

import java.util.List;

/**
 * Stored under the "WelneTiaUser" class name; links plans and promotions as lists.
 */
@ParseClassName("WelneTiaUser")
public class WelneTiaUserModel extends Model {
	
	public String id;

	public List<MembershipPlanModel> membershipPlans;
	public List<PromotionModel> promotions;

}
