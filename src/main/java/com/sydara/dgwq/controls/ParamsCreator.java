/*
 * Reads the screen width and density once at construction and maps them to fixed numbers for a
 * width, a text size and a corner radius. Each getter picks a value from width bands: at least
 * 1400, at least 1000, at least 700, at least 500, and below 500. Density changes the result only
 * in the 500–699 band, and only in getWidth and getTextSize, where below 160 dpi gives the smaller
 * value. For example, a 720-wide screen yields 70, 28 and 4.
 */
package com.sydara.dgwq.controls;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 通用LayoutPrams生成工具
 *
 */
public class ParamsCreator {
	private int screenHeight;
	private int screenWidth;
	private int densityDpi;
	private Context context;

	/**
	 * The width comes from the default display at construction time, so values reflect the
	 * orientation at that moment and are not updated later.
	 */
	public ParamsCreator(Context context) {
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		densityDpi = metric.densityDpi;
	}
	/**
	 * For example, 1080 wide gives 80 at any density. 600 wide at 120 dpi gives 45, but at 160 dpi
	 * or above it gives 60.
	 */
	public int getWidth(){
		int mWidth=0;
		if(screenWidth>=1400){
			mWidth=100;
		}else if(screenWidth>=1000){
			if(densityDpi>=480){
				mWidth=80;
			}else if(densityDpi>=320){
				mWidth=80;
			}else if(densityDpi>=240){
				mWidth=80;
			}else if(densityDpi>=160){
				mWidth=80;
			}else{
				mWidth=80;
			}
		}else if(screenWidth>=700){
			if(densityDpi>=480){
				mWidth=70;
			}else if(densityDpi>=320){
				mWidth=70;
			}else if(densityDpi>=240){
				mWidth=70;
			}else if(densityDpi>=160){
				mWidth=70;
			}else{
				mWidth=70;
			}
		}else if(screenWidth>=500){
			if(densityDpi>=480){
				mWidth=60;
			}else if(densityDpi>=320){
				mWidth=60;
			}else if(densityDpi>=240){
				mWidth=60;
			}else if(densityDpi>=160){
				mWidth=60;
			}else{
				mWidth=45;
			}
		}else{
			mWidth=45;
		}
		return mWidth;
	}
	/**
	 * Uses the same bands as getWidth. For example, 1440 wide gives 50, and 550 wide below 160 dpi
	 * gives 20.
	 */
	public int getTextSize(){
		int mWidth=0;
		if(screenWidth>=1400){
			mWidth=50;
		}else if(screenWidth>=1000){
			if(densityDpi>=480){
				mWidth=40;
			}else if(densityDpi>=320){
				mWidth=40;
			}else if(densityDpi>=240){
				mWidth=40;
			}else if(densityDpi>=160){
				mWidth=40;
			}else{
				mWidth=40;
			}
		}else if(screenWidth>=700){
			if(densityDpi>=480){
				mWidth=28;
			}else if(densityDpi>=320){
				mWidth=28;
			}else if(densityDpi>=240){
				mWidth=28;
			}else if(densityDpi>=160){
				mWidth=28;
			}else{
				mWidth=28;
			}
		}else if(screenWidth>=500){
			if(densityDpi>=480){
				mWidth=25;
			}else if(densityDpi>=320){
				mWidth=25;
			}else if(densityDpi>=240){
				mWidth=25;
			}else if(densityDpi>=160){
				mWidth=25;
			}else{
				mWidth=20;
			}
		}else{
			mWidth=20;
		}
		return mWidth;
	}
	/**
	 * Density never changes the result, since every branch inside a width band sets the same
	 * value. For example, 480 wide gives 2.
	 */
	public int getRadius(){
		int mWidth=0;
		if(screenWidth>=1400){
			mWidth=8;
		}else if(screenWidth>=1000){
			if(densityDpi>=480){
				mWidth=6;
			}else if(densityDpi>=320){
				mWidth=6;
			}else if(densityDpi>=240){
				mWidth=6;
			}else if(densityDpi>=160){
				mWidth=6;
			}else{
				mWidth=6;
			}
		}else if(screenWidth>=700){
			if(densityDpi>=480){
				mWidth=4;
			}else if(densityDpi>=320){
				mWidth=4;
			}else if(densityDpi>=240){
				mWidth=4;
			}else if(densityDpi>=160){
				mWidth=4;
			}else{
				mWidth=4;
			}
		}else if(screenWidth>=500){
			if(densityDpi>=480){
				mWidth=3;
			}else if(densityDpi>=320){
				mWidth=3;
			}else if(densityDpi>=240){
				mWidth=3;
			}else if(densityDpi>=160){
				mWidth=3;
			}else{
				mWidth=3;
			}
		}else{
			mWidth=2;
		}
		return mWidth;
	}
}
