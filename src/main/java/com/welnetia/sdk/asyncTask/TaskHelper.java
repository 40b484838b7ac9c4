package com.welnetia.sdk.asyncTask;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Starts AsyncTasks on the shared thread pool, so tasks run in parallel instead of queueing one
 * behind another on the serial executor.
 */
public class TaskHelper {
	static final String TAG = "TaskHelper";

	/**
	 * The activity may be null (for example a fragment already detached, or a caller without an
	 * activity); the task then still runs. A task for an activity that is already finishing is not
	 * started, because its UI steps would run against a closing window.
	 */
	@SafeVarargs
	public static <Params> void execute(Activity activity, AsyncTask<Params, ?, ?> task, Params... params) {
		if (activity != null && activity.isFinishing()) {
			Log.d(TAG, "Skip " + task.getClass().getSimpleName() + ": activity is finishing");
			return;
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
