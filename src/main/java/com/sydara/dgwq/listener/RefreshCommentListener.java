/*
 * Callbacks for comments: cancel or edit the comment at an index, with its text, type, id and
 * images, or report a general change.
 */
package com.sydara.dgwq.listener;

import com.sydara.dgwq.util.CommentImageItem;

import java.util.List;

public interface RefreshCommentListener {
    public void onCancel(int index);
    public void onChange();
    public void onEdit(int index,String comment,int dataType,int id,List<CommentImageItem> cii);
}
