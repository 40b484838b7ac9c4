/*
 * Plain data holder for one activity product: a number, a name and a display order, all kept as
 * strings. Because showOrder is a string here, callers must parse it before sorting by number.
 */
package com.zendelin.self.baseVo;

public class ActivityProductList {

    private String activityProductNo;
    private String activityProductName;
    private String showOrder;

    public String getActivityProductNo() {
        return activityProductNo;
    }

    public void setActivityProductNo(String activityProductNo) {
        this.activityProductNo = activityProductNo;
    }

    public String getActivityProductName() {
        return activityProductName;
    }

    public void setActivityProductName(String activityProductName) {
        this.activityProductName = activityProductName;
    }

    public String getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(String showOrder) {
        this.showOrder = showOrder;
    }
}
