/*
 * Declares the "PromotionManagement" record, linking a PromotionModel to a
 * MembershipManagementModel from the welnetia package, with a note string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.model.welnetia.MembershipManagementModel;
import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("PromotionManagement")
public class PromotionManagementModel extends Model {

	public PromotionModel promotion;
	public MembershipManagementModel membershipManagement;
	public String note;
}
