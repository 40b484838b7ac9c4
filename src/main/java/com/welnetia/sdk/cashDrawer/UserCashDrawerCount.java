package com.welnetia.sdk.cashDrawer;

/**
 * Running per-user totals of cash drawer openings, split into auto, manual and any other type.
 */
public class UserCashDrawerCount {
    String user;
    int manual;
    int auto;
    int unknown;

    public UserCashDrawerCount(String user) {
        this.user = user;
        manual = 0;
        auto = 0;
        unknown = 0;
    }

    public String getUser() {
        return user;
    }

    public int getManual() {
        return manual;
    }

    public int getAuto() {
        return auto;
    }

    public int getUnknown() {
        return unknown;
    }

    /**
     * AUTO and MANUAL each increment their own counter; OTHERS and any unlisted value increment
     * unknown.
     */
    public void inc(int type) {
        switch (type) {
            case OpenCashDrawerLog.AUTO:
                ++auto;
                break;
            case OpenCashDrawerLog.MANUAL:
                ++manual;
                break;
            default:
                ++unknown;
                break;
        }
    }
}
