/*
 * Plain holder of one customer's points record. It has no parsing or JSON code of its own, so
 * every value comes in and goes out through the setters and getters, whose underscored names
 * mirror the field names.
 */
package com.welnetia.sdk.CRM.Eber;

public class Points {
    private String id = null;
    private String user_id = null;
    private String business_id = null;
    /**
     * This is the only numeric field and the only one that starts at 0 rather than null. An unset
     * count therefore reads as zero and can't be told apart from a real zero balance.
     */
    private int points = 0;
    /**
     * Visit and reward counts are kept as text, so callers must parse them before doing
     * arithmetic.
     */
    private String num_visits = null;
    private String num_claimed_rewards = null;
    private String friendly_last_visit_at = null;
    private String value_by_reward_mode = null;

    public String getId() {
        return id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getBusiness_id() {
        return business_id;
    }

    public int getPoints() {
        return points;
    }

    public String getNum_visits() {
        return num_visits;
    }

    public String getNum_claimed_rewards() {
        return num_claimed_rewards;
    }

    public String getFriendly_last_visit_at() {
        return friendly_last_visit_at;
    }

    public String getValue_by_reward_mode() {
        return value_by_reward_mode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setBusiness_id(String business_id) {
        this.business_id = business_id;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setNum_visits(String num_visits) {
        this.num_visits = num_visits;
    }

    public void setNum_claimed_rewards(String num_claimed_rewards) {
        this.num_claimed_rewards = num_claimed_rewards;
    }

    public void setFriendly_last_visit_at(String friendly_last_visit_at) {
        this.friendly_last_visit_at = friendly_last_visit_at;
    }

    public void setValue_by_reward_mode(String value_by_reward_mode) {
        this.value_by_reward_mode = value_by_reward_mode;
    }
}
