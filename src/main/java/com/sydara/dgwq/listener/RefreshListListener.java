/*
 * Callback asking a list to scroll back to its top.
 */
package com.sydara.dgwq.listener;

public interface RefreshListListener {
	public void onScrollTop();
}
