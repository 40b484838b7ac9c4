/*
 * Receives order-change callbacks through orderUpdate, tagged with an Update kind and an untyped
 * extra, and exposes Activity and Context.
 */
package com.welnetia.sdk;

import android.app.Activity;
import android.content.Context;

public interface DishManagerObserver {
    Activity getActivity();

    enum Update {
        TOTAL_DISH_COUNT,
        DISHES,
        ALL,
        NETWORK,
        USER,
        PAYMENT
    };

    void orderUpdate(Update dishes, Object more);

    Context getContext();
}
