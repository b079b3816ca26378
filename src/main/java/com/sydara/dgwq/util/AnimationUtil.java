/*
 * Holds an enter and an exit animation value in static fields shared by all pages; clear sets both
 * back to 0.
 */
package com.sydara.dgwq.util;

/**
 * 下一步每个页面切换动画设置管理类
 */
public class AnimationUtil {


	/**
	 * 设置进入动画效果
	 */
	public static int ANIM_IN = 0;
	/**
	 * 设置退出动画效果
	 * 
	 */
	public static int ANIM_OUT = 0;
	public static void setLayout(int layoutIn, int layoutOut) {
		ANIM_IN = layoutIn;
		ANIM_OUT = layoutOut;

	}

	public static void clear() {
		ANIM_IN = 0;
		ANIM_OUT = 0;

	}

}
