/*
 * Bundles what one question view uses: the question itself, its image list, its comment list and
 * two time windows in seconds. The question and both lists start null until set.
 */
package com.sydara.dgwq.util;

import java.util.List;

//问题完整数据对象
public class QuestionAllData  {
	
	private QuestionData questionData;//问题说明
	private List<QuestionImageItem> imageList;// 问题图片列表
	private List<CommentItem> commentList; // 评论列表
	
	/**
	 * Both windows default to 60 seconds when nothing sets them.
	 */
	private int allowModifySeconds_Question = 60;//允许重新提交时间(秒)
	private int allowModifySeconds_Comment = 60;//允许修改时间(秒)

	public QuestionData getQuestionData() {
		return questionData;
	}
	public void setQuestionData(QuestionData questionData) {
		this.questionData = questionData;
	}

	public List<QuestionImageItem> getImageList() {
		return imageList;
	}
	public void setImageList(List<QuestionImageItem> imageList) {
		this.imageList = imageList;
	}

	public List<CommentItem>  getCommentList() {
		return commentList;
	}
	public void setCommentList(List<CommentItem>  commentList) {
		this.commentList  = commentList;
	}
	
	
	public int getAllowModifySeconds_Question() {
		return allowModifySeconds_Question;
	}
	public void setAllowModifySeconds_Question(int allowModifySeconds_Question) {
		this.allowModifySeconds_Question = allowModifySeconds_Question;
	}

	public int getAllowModifySeconds_Comment() {
		return allowModifySeconds_Comment;
	}
	public void setAllowModifySeconds_Comment(int allowModifySeconds_Comment) {
		this.allowModifySeconds_Comment = allowModifySeconds_Comment;
	}
}
