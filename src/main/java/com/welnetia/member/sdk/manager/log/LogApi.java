package com.welnetia.member.sdk.manager.log;

/**
 * Logging interface of the member sdk. {@link LogManager#getLog(LogType)} gives the
 * implementation for a {@link LogType}.
 */
public interface LogApi {

	/**
	 * Where the log goes: ANDROID to logcat, FILE to DishManager's event log.
	 */
	enum LogType {
		ANDROID, FILE
	}

	/**
	 * Fixed tags for the member sdk's own messages; value() is the text written as the tag.
	 */
	enum Tag {
		MEMBERSHIP("Membership"),
		CREDIT("Credit");

		private final String value;

		Tag(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	void writeWarning(String tag, String message);

	void writeInfo(String tag, String message);

	void writeError(String tag, String message);

	void writeWarning(Tag tag, String message);

	void writeInfo(Tag tag, String message);

	void writeError(Tag tag, String message);
}
