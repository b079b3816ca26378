/*
 * A LinearLayout whose only child is a default ProgressBar, added in the constructor.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingLayout extends LinearLayout {
	private ProgressBar pb;
	public LoadingLayout(Context context) {
		super(context);
		pb=new ProgressBar(context);
		addView(pb);
	}
}
