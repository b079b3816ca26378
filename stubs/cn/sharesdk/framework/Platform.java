/*
 * Stand-in for the ShareSDK share SDK (Platform), which cannot be had here; only the members this
 * app calls: the app only passes a Platform along, so it has none.
 */
package cn.sharesdk.framework;

/**
 * A share target (a social network); handed to PlatformActionListener callbacks.
 */
public abstract class Platform {
}
