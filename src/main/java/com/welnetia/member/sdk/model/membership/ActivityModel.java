/*
 * Declares the "Activity" record: a linked ActivityTypeModel plus entity and data strings.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("Activity")
public class ActivityModel extends Model {

	public ActivityTypeModel activityType;
	public String entity;
	public String data;

}
