/*
 * Static logger that filters messages by LogGroup and writes them to android.util.Log. Each call
 * first lets SystemLog restart its capture after a minute of inactivity, then drops the message
 * unless its group, or ALL, is enabled. The enabled set lives in default shared preferences under
 * "loggingGroups" as a comma-separated list: enableGroups and disableGroups save after changing
 * it, clearGroups removes the key, and loadGroups reads it back.
 */
package com.obrolio.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashSet;

public class Logger {

	public enum LogGroup {
		ALL(""),
		EXCEPTION("EXCEPTION"),
		ACTION("ACTION"),
		PARSING("PARSING"),
		SPEED("SPEED"),
		REPLICATION("REPLICATION"),
		DATABASE("DATABASE"),
		OTHER("OTHER"),
		MEMORY("MEMORY"),
		ACTIVITY("ACTIVITY"),
		TRAFFIC("TRAFFIC"),
		GNVALUE("GNVALUE"),
		CONNECTION("CONNECTION"),
		SERVICE("SERVICE"),
		INFO("INFO");

		/**
		 * The string argument is discarded; getName returns the constant name, so ALL prints and
		 * is saved as "ALL", which fromString maps back.
		 */
		LogGroup(String name) {

		}

		public String getName() {
			return this.name();
		}

		/**
		 * Matches case-insensitively through upper-casing; unknown text, an empty string or null
		 * gives null after the exception is printed.
		 */
		public static LogGroup fromString(String text) {
			try {
				return LogGroup.valueOf(text.toUpperCase());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	};

	private static HashSet<LogGroup> enabledGroups = new HashSet<>();

	public static String tagPrefix = "";

	public static void log(LogGroup group, String tag, String message) {
		logInternal(group, tag, message, null);
	}

	public static void log(String tag, String message) {
		logInternal(LogGroup.OTHER, tag, message, null);
	}

	public static void logException(String tag, Throwable t) {
		logInternal(LogGroup.EXCEPTION, tag, t.getMessage() != null ? t.getMessage() : "EXCEPTION", t);
	}

	private static void logInternal(LogGroup group, String tag, String message, Throwable e) {
		// If SystemLog saw no start or logcat line in the last 60 s, capture is stopped and
		// started again before this message is written.
		if (!SystemLog.isRecent()) {
			SystemLog.restart();
		}
		if (message == null) {
			message = "null";
		}
		if (isLoggable(group)) {
			// With a throwable, message and stack trace go out as two error lines, the trace
			// flattened by replacing newlines; no chunking happens here.
			if (e != null) {
				android.util.Log.e(tag, "***" + group.getName() + "***: " + tagPrefix + message);
				android.util.Log.e(tag, "***" + group.getName() + "***: " + tagPrefix + Log.getStackTraceString(e).replace("\n", " "));
			} else {
				// With an empty prefix and group OTHER the marker "***OTHER***: " has 13
				// characters, so MAXLENGTH is 3987; an 8000-character message gives (8000 + 3986)
				// / 3987 = 3 chunks: 0-3987, 3987-7974 and 7974-8000.
				int MAXLENGTH = 4000 - (tagPrefix + "***" + group.getName() + "***: ").length();
				if (message.length() > MAXLENGTH) {
					// Split messages that exceed the logcat line limit into numbered chunks
					int level = (message.length() + MAXLENGTH - 1) / MAXLENGTH;
					int index = 0;
					for (int startIndex = 0; startIndex < message.length(); startIndex += 4000 - (tagPrefix + "***" + group.getName() + "***: ").length()) {
						++index;
						int endIndex = startIndex + MAXLENGTH;
						if (endIndex > message.length()) {
							endIndex = message.length();
						}
						String shortString = message.substring(startIndex, endIndex);
						if (group == LogGroup.EXCEPTION) {
							android.util.Log.e(tag, "***" + group.getName() + "***: " + tagPrefix + " [" + index + "/" + level + "] " + shortString);
						} else {
							android.util.Log.i(tag, "***" + group.getName() + "***: " + tagPrefix + " [" + index + "/" + level + "] " + shortString);
						}
					}
				} else {
					if (group == LogGroup.EXCEPTION) {
						android.util.Log.e(tag, "***" + group.getName() + "***: " + tagPrefix + message);
					} else {
						android.util.Log.i(tag, "***" + group.getName() + "***: " + tagPrefix + message);
					}
				}
			}
		}
	}

	public static boolean isLoggable(LogGroup group) {
		return enabledGroups.contains(LogGroup.ALL) || enabledGroups.contains(group);
	}

	public static void enableGroups(Context context, LogGroup... logGroups) {
		if (logGroups != null) {
			for (LogGroup logGroup : logGroups) {
				enabledGroups.add(logGroup);
			}
		}
		saveGroups(context);
	}

	public static void disableGroups(Context context, LogGroup... logGroups) {
		if (logGroups != null) {
			for (LogGroup logGroup : logGroups) {
				enabledGroups.remove(logGroup);
			}
		}
		saveGroups(context);
	}

	public static void clearGroups(Context context) {
		enabledGroups.clear();
		SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(context).edit();
		preference.remove("loggingGroups");
		preference.commit();
	}

	/**
	 * Joins the set in HashSet order with commas and drops the trailing comma; an empty set is
	 * stored as an empty string, not removed.
	 */
	private static void saveGroups(Context context) {
		String groupString = "";
		for (LogGroup logGroup : enabledGroups) {
			groupString += logGroup.getName() + ",";
		}
		if (groupString.length() > 0) {
			groupString = groupString.substring(0, groupString.length() - 1);
		}
		SharedPreferences.Editor preference = PreferenceManager.getDefaultSharedPreferences(context).edit();
		preference.putString("loggingGroups", groupString);
		preference.commit();
	}

	/**
	 * A missing key enables ALL and saves it. A stored empty string splits into one empty name,
	 * which fromString rejects, so no group is enabled. Loaded groups are added to the current
	 * set.
	 */
	public static void loadGroups(Context context) {
		String groupString = PreferenceManager.getDefaultSharedPreferences(context).getString("loggingGroups", null);
		if (groupString != null) {
			for (String groupStr : groupString.split(",")) {
				try {
					LogGroup logGroup = LogGroup.fromString(groupStr);
					if (logGroup != null) {
						enabledGroups.add(logGroup);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			enableGroups(context, LogGroup.ALL);
		}
	}
}
