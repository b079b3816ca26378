/*
 * Stand-in for the ShareSDK share SDK (PlatformActionListener), which cannot be had here; only the
 * members this app calls.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Told how a share (or other platform action) ended.
 */
public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
