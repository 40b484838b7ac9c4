/*
 * Passes each log call to Android's Log class, using Log.w, Log.i or Log.e by level; String
 * overloads keep the caller's tag, and Tag overloads use the tag's value() string.
 */
package com.welnetia.member.sdk.manager.log;

import android.util.Log;

/**
 * The helper class for logging android style.
 */
class LogAndroid extends LogManager {

	@Override
	public void writeWarning(String tag, String message) {
		Log.w(tag, message);
	}

	@Override
	public void writeInfo(String tag, String message) {
		Log.i(tag, message);
	}

	@Override
	public void writeError(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * Only MEMBERSHIP and CREDIT reach Log.i; any other Tag value, or null, matches neither
	 * branch, so nothing is written.
	 */
	@Override
	public void writeInfo(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			Log.i(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			Log.i(LogApi.Tag.CREDIT.value(), message);
		}
	}

	@Override
	public void writeWarning(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			Log.w(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			Log.w(LogApi.Tag.CREDIT.value(), message);
		}
	}

	@Override
	public void writeError(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			Log.e(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			Log.e(LogApi.Tag.CREDIT.value(), message);
		}
	}
}
