package com.peldetia.android.cafe.helper;

import android.app.Activity;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;

import java.util.Locale;

public final class PlanHelper {

	/**
	 * Name part that marks the entry-level snack plan.
	 */
	private static final String SNACK_PLAN = "snack";

	/**
	 * The trial length in days from the cloud plan data, or 0 while no cloud manager or plan is
	 * available.
	 */
	public static long getPlanDays() {
		MyPlan plan = getPlan();
		if (plan == null) {
			return 0;
		}
		return plan.getPlanDays();
	}

	/**
	 * True when the current plan's name contains "snack", in any case.
	 */
	public static boolean isSnackPlan(Activity activity) {
		String planName = MyPlan.getPlanName(activity);
		return planName != null && planName.toLowerCase(Locale.ENGLISH).contains(SNACK_PLAN);
	}

	/**
	 * True for the free plan once it has expired. A paid plan, even an expired one, gives false.
	 */
	public static boolean isFreeTrialHasExpired(Activity activity) {
		MyPlan plan = getPlan();
		if (plan == null || !plan.isFreePlan()) {
			return false;
		}
		return MyPlan.isPlanExpired(activity, 0);
	}

	private static MyPlan getPlan() {
		DishManager manager = DishManager.getInstance();
		if (manager == null) {
			return null;
		}
		CloudManager cloudManager = manager.getCloudManager();
		if (cloudManager == null) {
			return null;
		}
		return cloudManager.getPlanManager();
	}
}
