/*
 * Callback asking a listener to delete the given untyped data object.
 */
package com.sydara.dgwq.listener;

public interface ListActionListener {
    public void onDelete(Object data);
}
