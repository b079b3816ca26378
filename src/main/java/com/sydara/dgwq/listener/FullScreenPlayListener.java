/*
 * Callback told whether the screen is now in full-screen mode.
 */
package com.sydara.dgwq.listener;

public interface FullScreenPlayListener {
	public void onScreenChange(boolean isfull);
}
