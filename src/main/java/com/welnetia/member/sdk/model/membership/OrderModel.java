/*
 * Declares the "Order" record; the only field declared here is an id string.
 */
package com.welnetia.member.sdk.model.membership;

import com.welnetia.member.sdk.parse.ParseClassName;

@ParseClassName("Order")
public class OrderModel extends Model {
	public String id;
}
