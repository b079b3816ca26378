/*
 * Shows or hides left and right arrows beside a horizontally scrolling tab strip. setSomeParam
 * must be called first with the strip view, both arrows and an activity for the screen width;
 * until then showAndHideArrow does nothing. The check reruns after every layout and every scroll.
 */
package com.sydara.dgwq.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * 横向滑动的标签栏: a HorizontalScrollView around the tab strip that shows the left arrow when the
 * strip can scroll left and the right arrow when it can scroll right, and neither when it fits
 * the screen.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
	private View view;
	private ImageView leftImage;
	private ImageView rightImage;
	private int windowWidth = 0;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSomeParam(View view, ImageView leftImage, ImageView rightImage, Activity context) {
		this.view = view;
		this.leftImage = leftImage;
		this.rightImage = rightImage;
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The visible width is taken as the screen width, not this view's width.
		windowWidth = dm.widthPixels;
	}

	private void showAndHideArrow() {
		if (view == null)
			return;
		if (view.getWidth() <= windowWidth) {
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		} else {
			// Worked example with a 1500 px strip on a 1080 px screen: at scrollX 0 only the right
			// arrow shows. At 420 only the left one shows, since 420 + 1080 reaches 1500.
			leftImage.setVisibility(getScrollX() > 0 ? View.VISIBLE : View.GONE);
			rightImage.setVisibility(getScrollX() + windowWidth < view.getWidth() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		showAndHideArrow();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showAndHideArrow();
	}
}
