/*
 * Callbacks for an upload's starting count, its progress size and its final response code and
 * message.
 */
package com.sydara.dgwq.listener;

public interface UploadProcessListener {
    public void initUpload(int count);
    public void onUploadProcess(int uploadSize);
    public void onUploadDone(int responseCode, String message);
}
