// Stand-in for the Flurry analytics SDK, which no package registry serves: only the static members
// that the app calls. Each one writes to the Android log; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;
	private static boolean logEvents;
	private static String userId;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean enabled) {
		logEvents = enabled;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void onStartSession(Context context, String apiKey) {
		if (logEnabled) {
			Log.i(TAG, "session started by " + context.getClass().getSimpleName() + " for user " + userId);
		}
	}

	public static void onEndSession(Context context) {
		if (logEnabled) {
			Log.i(TAG, "session ended by " + context.getClass().getSimpleName());
		}
	}

	public static void logEvent(String event) {
		if (logEvents) {
			Log.i(TAG, event);
		}
	}

	public static void onError(String errorId, String message, Throwable error) {
		Log.e(TAG, errorId + ":" + message, error);
	}
}
