package com.welnetia.sdk.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * A set meal is defined as a group of dishes need to be selected by customer
 * categories and  combo is the major dish master we need to considered
 */

public class CategorySetMeal {
    List<UsageDish>lDish;
    List<UsageDish> lInclusive;
    List<UsageDish> lOptional;
    HashMap<Long, CategorySet> mCat;

    public List<UsageDish> getInclusive() {
        return lInclusive;
    }

    public List<UsageDish> getOptional() {
        return lOptional;
    }

    /**
     * This holds one category's info together with the optional dishes listed under it, kept in
     * the order they were given.
     */
    public class CategorySet{
        CategorySetInfo cat;
        List<UsageDish> listUsages;
        CategorySet(CategorySetInfo in){
            cat = in;
            listUsages = new ArrayList<>();
        }

        void add(UsageDish dish)
        {
            listUsages.add(dish);
        }
        public CategorySetInfo getCategoryInfo() {
            return cat;
        }
        public List<UsageDish> list()
        {
            return listUsages;
        }

    }


    public CategorySetMeal(List<UsageDish>list)
    {
        lDish = list;
        lInclusive = new ArrayList<>();
        lOptional = new ArrayList<>();
        mCat = new HashMap<>();

        for(UsageDish usage : list)
        {
            // A value of 1 or more marks a dish that is always part of the set; any lower value
            // makes the dish optional.
            if(usage.getValue() >= 1) //Inclusive dish
            {
                lInclusive.add(usage);
                continue;
            }
            /*  combo or optional dish*/
            List<CategorySetInfo> listInfo = usage.listCategory();
            // The dish is added to the optional list before the category check, so an optional
            // dish with no category is kept here even though it joins no group.
            lOptional.add(usage);
            if(listInfo == null || listInfo.isEmpty())
                continue;
            // A dish that lists several categories is added to each one's group, and the first
            // info seen for an id becomes that group's info.
            for(CategorySetInfo info : listInfo)
            {
                long key = info.getId();
                CategorySet set = mCat.get(key);
                if(set == null)
                {
                    set = new CategorySet(info);
                    mCat.put(key, set);
                }
                /* add into category list */
                set.add(usage);
            }
        }
    }

}
