/*
 * Mutable holder pairing a UsageDish with an int count; the no-argument constructor leaves the
 * dish null and the count 0 until the setters are called.
 */
package com.peldetia.android.cafe.selfOrder.model;

import com.welnetia.sdk.data.UsageDish;

public class SetMealData{
    private UsageDish usageDish;
    private int count;

    public SetMealData(){

    }

    public UsageDish getUsageDish() {
        return usageDish;
    }

    public void setUsageDish(UsageDish usageDish) {
        this.usageDish = usageDish;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
