/*
 * Orders dishes ascending by their getOrder value, compared as Long.
 */
package com.welnetia.sdk.data;

import java.util.Comparator;

public class DishComparatorByOrder implements Comparator<Dish> {
	@Override
	public int compare(Dish o1, Dish o2) {
		Long i1=new Long(o1.getOrder());
		Long i2=new Long(o2.getOrder());
		return i1.compareTo(i2);
	}
}
