/*
 * Callback reporting a new count for the entry at an index.
 */
package com.sydara.dgwq.listener;

public interface RefreshCountListener {
    public void onCountChange(int count,int index);
}
