/*
 * Declares the "ActivityType" record, holding a name and a note string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("ActivityType")
public class ActivityTypeModel extends Model {
	public String name;
	public String note;
}
