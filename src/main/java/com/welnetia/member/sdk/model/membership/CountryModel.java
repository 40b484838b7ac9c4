/*
 * Declares the "Country" record, holding a name string and a code string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("Country")
public class CountryModel extends Model {

	public String name;
	public String code;
}
