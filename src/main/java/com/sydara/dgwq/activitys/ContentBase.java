/*
 * Base class for content pages: it holds the record's type and number and the body TextView.
 * Subclasses must assign tv_content before calling setFontSize, which calls a method on it.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * 内容详情界面的基类（DataContent 继承它）：保存当前内容的类型和编号、正文控件，并按用户保存的字号
 * 设置正文字体大小。
 */
public class ContentBase extends Activity {
	protected int dataType = 0; // 数据类型
	protected int dataID = 0; // 数据编号
	protected TextView tv_content; // 正文

	/**
	 * Applies the size saved under "FontSize" in the "WorkerRight" preferences, the same key the
	 * font menus write. With nothing saved (0) the layout's own size stays.
	 */
	protected void setFontSize() {
		SharedPreferences sharePre = getSharedPreferences("WorkerRight", 0);
		int fontSize = sharePre.getInt("FontSize", 0);
		if (fontSize > 0) {
			tv_content.setTextSize(fontSize);
		}
	}
}
