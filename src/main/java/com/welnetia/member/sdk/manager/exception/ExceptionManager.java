package com.welnetia.member.sdk.manager.exception;

import android.util.Log;

import com.welnetia.member.sdk.manager.log.LogApi;
import com.welnetia.member.sdk.manager.log.LogManager;

/**
 * Helper class for Java's try/catch structure. This class helps to make code
 * clear.
 */
public final class ExceptionManager {

	private static final String TAG = "ExceptionManager";

	public interface OnTryCallback {
		/**
		 * On try part. If the exception raises, it is caught automatically.
		 */
		public void onTry();
	}

	public interface OnCatchCallback {
		/**
		 * On catch part. If exception raised, it calls this.
		 */
		public void onCatch();
	}

	/**
	 * A null callback makes this a no-op. Only Exception is caught, so Errors still propagate; a
	 * null message is logged as the text "null".
	 */
	public static void tryCatch(OnTryCallback tryCallback) {
		if (tryCallback != null) {
			try {
				tryCallback.onTry();
			} catch (Exception ex) {
				Log.e(TAG, String.valueOf(ex.getMessage()));
			}
		}
	}

	/**
	 * The catch callback gets no access to the exception, and a null catch callback means the
	 * failure is swallowed silently.
	 */
	public static void tryCatch(OnTryCallback tryCallback, OnCatchCallback catchCallback) {
		if (tryCallback != null) {
			try {
				tryCallback.onTry();
			} catch (Exception ex) {
				if (catchCallback != null) {
					// Anything thrown here escapes, because it runs outside the try block.
					catchCallback.onCatch();
				}
			}
		}
	}

	public static void tryCatch(String tag, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				Log.e(tag, String.valueOf(ex.getMessage()));
			}
		}
	}

	/**
	 * Logs the fixed message in place of the exception's, so the cause is lost.
	 */
	public static void tryCatch(String tag, String message, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				Log.e(tag, message);
			}
		}
	}

	/**
	 * Routes the failure through LogManager, so FILE type writes go to DishManager's event log
	 * rather than logcat.
	 */
	public static void tryCatch(LogApi.LogType logType, String tag, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				LogManager.getLog(logType).writeError(tag, String.valueOf(ex.getMessage()));
			}
		}
	}

	public static void tryCatch(LogApi.LogType logType, String tag, String message, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				LogManager.getLog(logType).writeError(tag, message);
			}
		}
	}

	public static void tryCatch(LogApi.Tag tag, String message, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				// A null tag throws NullPointerException here, inside the catch, and that escapes
				// to the caller.
				Log.e(tag.value(), message);
			}
		}
	}

	public static void tryCatch(LogApi.LogType logType, LogApi.Tag tag, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				LogManager.getLog(logType).writeError(tag, String.valueOf(ex.getMessage()));
			}
		}
	}

	public static void tryCatch(LogApi.LogType logType, LogApi.Tag tag, String message, OnTryCallback callback) {
		if (callback != null) {
			try {
				callback.onTry();
			} catch (Exception ex) {
				LogManager.getLog(logType).writeError(tag, message);
			}
		}
	}
}
