/*
 * Builds the home-screen widget's views and pushes them to the widget host. onUpdate picks one of
 * two layouts based on MyPlan.checkFZCode for "solutiondetails", attaches a tap action, and hands
 * the views to pushWidgetUpdate.
 */
package com.peldetia.android.cafe.v1.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.peldetia.android.R;
import com.welnetia.sdk.cloud.MyPlan;

public class HomeProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews updateViews = null;
		// widget_home is used when the check returns false, and widget_solutiondetails when it
		// returns true.
		if(!MyPlan.checkFZCode(context, "solutiondetails")) {
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_home);
		} else {
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_solutiondetails);
		}
		// Opens the activity for the "com.welnetia.main" action when the widget is tapped. Request
		// code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
		Intent i = new Intent("com.welnetia.main");
		
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	      
        // Both layouts need a view with the id layout_click, or the tap action has nothing to
        // attach to.
        updateViews.setOnClickPendingIntent(R.id.layout_click, pi);
		
        pushWidgetUpdate(context, updateViews);
	}

	/**
	 * Updates every instance of this provider through its ComponentName, so all placed widgets get
	 * the same views and appWidgetIds are not needed. Being static, it can be called from other
	 * code without a provider instance.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName componentName = new ComponentName(context, HomeProvider.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(componentName, remoteViews);
	}

}
