package com.welnetia.member.sdk.manager.log;

/**
 * The base class for log helper. It has two concrete classes, one is
 * {@link LogAndroid} that uses android's built-in logging functionality and the
 * other is {@link LogFile} that uses DishManager's logging function.
 */
public abstract class LogManager implements LogApi {

	/**
	 * Lazily created singletons, one per type. The checks are unsynchronised, so concurrent first
	 * calls may construct two instances.
	 */
	private static LogAndroid androidLog;
	private static LogFile fileLog;

	/**
	 * Gets the log helper instance with the defined type.
	 * 
	 * @param type Log type(ANDROID or FILE).
	 * @return Returns the log helper instance.
	 */
	public static LogManager getLog(LogApi.LogType type) {
		// Null or unknown types fall back to the Android logger, so this never returns null.
		if (type == LogApi.LogType.ANDROID) {
			if (androidLog == null) {
				androidLog = new LogAndroid();
			}
			return androidLog;
		} else if (type == LogApi.LogType.FILE) {
			if (fileLog == null) {
				fileLog = new LogFile();
			}
			return fileLog;
		} else {
			if (androidLog == null) {
				androidLog = new LogAndroid();
			}
			return androidLog;
		}
	}
}
