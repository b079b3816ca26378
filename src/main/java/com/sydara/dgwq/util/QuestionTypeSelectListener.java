/*
 * Receives the id, code and title of a chosen question type through one callback.
 */
package com.sydara.dgwq.util;

public interface QuestionTypeSelectListener {

	void onSelect(int pkid, String code, String title);
}
