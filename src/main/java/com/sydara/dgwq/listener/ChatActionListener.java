/*
 * Callback asking that the entry at the given index be sent again.
 */
package com.sydara.dgwq.listener;

public interface ChatActionListener {
    public void onReSend(int index);
}
