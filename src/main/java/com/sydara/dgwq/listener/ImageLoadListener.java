/*
 * Callback handed an untyped result object when an image load completes.
 */
package com.sydara.dgwq.listener;

public interface ImageLoadListener {
    public void onComplete(Object data);
}
