/*
 * Pairs a Category with the ids of its dishes. The list is kept as given, and getCount reports a
 * null list as zero.
 */
package com.welnetia.sdk.data;

import java.util.List;

public class CategoryGroup
{
	Category category;
	List<Long> lDish;

	public CategoryGroup(Category cat, List<Long> dishes)
	{
		category = cat;
		lDish = dishes;
	}

	public Category getCategory()
	{
		return category;
	}

	public long getId()
	{
		return category.getId();
	}

	public int getCount()
	{
		if (lDish == null)
		{
			return 0;
		}

		return lDish.size();
	}

	public List<Long> getDishes()
	{
		return lDish;
	}
}
