/*
 * Stand-in for the JPush push SDK (JPushInterface), which cannot be had here; only the members this
 * app calls. There is no push service here: the calls change nothing, and a push reaches the app
 * only as a broadcast that uses the action and extra names below (util/MyReceiver reads them).
 */
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

/**
 * Push service entry points, and the names of the broadcast actions and extras a push arrives
 * with.
 */
public class JPushInterface {

	/** The device has been registered; the id is in EXTRA_REGISTRATION_ID. */
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	/** A custom message has arrived; its text is in EXTRA_MESSAGE, its data in EXTRA_EXTRA. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** A notification has been shown; its id is in EXTRA_NOTIFICATION_ID, its data in EXTRA_EXTRA. */
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	/** The user has opened a notification; its data is in EXTRA_EXTRA. */
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	/** The message's extra data: a JSON object as a String. */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	/** The notification id, an int. */
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Starts no push service and registers nothing, unlike JPush's init, which starts the service
	 * for the app.
	 */
	public static void init(Context context) {
	}

	/** How many of the latest notifications stay in the notification bar. */
	public static void setLatestNotificationNumber(Context context, int maxNum) {
	}

	public static void resumePush(Context context) {
	}

	/**
	 * Records nothing, as onPause does too, unlike JPush's, which report the app's usage
	 * statistics.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** Names this device for the push service: the alias and the tags pushes are sent to. */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
	}
}
