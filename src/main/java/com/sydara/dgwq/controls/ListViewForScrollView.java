/*
 * Lets a ListView sit inside a ScrollView by making it as tall as all its rows together.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌在ScrollView里的ListView: measures every row, so it is as tall as its whole content and the
 * ScrollView around it does the scrolling.
 */
public class ListViewForScrollView extends ListView {

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size makes ListView measure every row and take their total
		// height. The shift keeps the size within the 30 bits a MeasureSpec holds.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
