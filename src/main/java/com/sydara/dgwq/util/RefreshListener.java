/*
 * Callbacks for a newly posted question and for changes to either question list.
 */
package com.sydara.dgwq.util;

public interface RefreshListener {

	void onPostQuestion(String title, String summary);
	void onMyQuestionChange(int changeType);
	void onAllQuestionChange(int changeType);
}
