/*
 * Forwards each log call to DishManager's eventWarning, eventInfo or eventError, picked by the
 * method's level; String overloads pass the tag through unchanged and Tag overloads pass its
 * value() string, so where the text ends up depends on DishManager.
 */
package com.welnetia.member.sdk.manager.log;

import com.welnetia.sdk.DishManager;

/**
 * The helper class for logging into the file. This class wraps DishManager's
 * logging method.
 */
public class LogFile extends LogManager {

	@Override
	public void writeWarning(String tag, String message) {
		DishManager.eventWarning(tag, message);
	}

	@Override
	public void writeInfo(String tag, String message) {
		DishManager.eventInfo(tag, message);
	}

	@Override
	public void writeError(String tag, String message) {
		DishManager.eventError(tag, message);
	}

	/**
	 * A Tag other than MEMBERSHIP or CREDIT, or a null Tag, falls through both branches, so no
	 * event is recorded; writeWarning and writeError below follow the same rule.
	 */
	@Override
	public void writeInfo(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			DishManager.eventInfo(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			DishManager.eventInfo(LogApi.Tag.CREDIT.value(), message);
		}
	}

	@Override
	public void writeWarning(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			DishManager.eventWarning(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			DishManager.eventWarning(LogApi.Tag.CREDIT.value(), message);
		}
	}

	@Override
	public void writeError(LogApi.Tag tag, String message) {
		if (tag == LogApi.Tag.MEMBERSHIP) {
			DishManager.eventError(LogApi.Tag.MEMBERSHIP.value(), message);
		} else if (tag == LogApi.Tag.CREDIT) {
			DishManager.eventError(LogApi.Tag.CREDIT.value(), message);
		}
	}
}
