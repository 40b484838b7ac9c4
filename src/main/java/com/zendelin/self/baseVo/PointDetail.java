/*
 * Plain data holder pairing an activity number with a points count; points is an Integer, so it
 * can be null until set.
 */
package com.zendelin.self.baseVo;

public class PointDetail {

    private String activityNo;
    private Integer points;

    public String getActivityNo() {
        return activityNo;
    }

    public void setActivityNo(String activityNo) {
        this.activityNo = activityNo;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

}
