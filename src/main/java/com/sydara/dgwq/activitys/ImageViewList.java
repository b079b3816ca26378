/*
 * Read-only pager over local image files whose paths arrive as one "||"-joined string. It reuses
 * the image_result_list layout and hides its delete and confirm buttons. Each page checks whether
 * its file exists when the page is created: it shows the decoded image, pic_none if decoding
 * fails, or pic_loading while the file is absent.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.sydara.dgwq.R;
import com.sydara.dgwq.tool.BitmapTool;
import com.sydara.dgwq.util.TraceSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 只看图片：左右滑动翻看一组本地图片。传入 ID（从第几张开始）和 files（图片路径，每个路径后带 "||"）。
 * 图片可能还在下载，没有的文件先显示“加载中”的图。
 */
public class ImageViewList extends Activity {
	private ViewPager pager;
	private Button photo_bt_exit, photo_bt_del, photo_bt_enter;
	private Bundle bundle;
	private List<String> files = new ArrayList<String>();
	private int mCurrentIndex = 0;
	private int mImageWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.image_result_list);

		TraceSystem.addTrace(this, "");

		bundle = getIntent().getExtras();
		if (bundle != null) {
			mCurrentIndex = bundle.getInt("ID", 0);
			String strFiles = bundle.getString("files");
			if (strFiles != null) {
				// For example, "a.jpg||b.jpg||" gives "a.jpg" and "b.jpg". split drops trailing
				// empty pieces, and the length check skips any others.
				String[] aPath = strFiles.split("\\|\\|");
				for (String path : aPath) {
					if (path.length() >= 1)
						files.add(path);
				}
			}
		}
		// An out-of-range or negative ID starts at page 0.
		if (mCurrentIndex < 0 || mCurrentIndex >= files.size())
			mCurrentIndex = 0;

		mImageWidth = getResources().getDisplayMetrics().widthPixels;

		photo_bt_exit = (Button) findViewById(R.id.photo_bt_exit);
		photo_bt_del = (Button) findViewById(R.id.photo_bt_del);
		photo_bt_enter = (Button) findViewById(R.id.photo_bt_enter);

		// 只看，不能删除
		photo_bt_del.setVisibility(View.GONE);
		photo_bt_enter.setVisibility(View.GONE);

		photo_bt_exit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new MyPageAdapter());
		pager.setCurrentItem(mCurrentIndex);
	}

	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ImageViewList.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = files.get(position);
			// The check happens only when a page is built. A page created before its file exists
			// keeps the loading image until the pager destroys it and builds it again.
			if (new File(path).exists()) {
				Bitmap bmp = BitmapTool.getBitmapInWidth(path, mImageWidth);
				if (bmp != null)
					iv.setImageBitmap(bmp);
				else
					iv.setImageResource(R.drawable.pic_none);
			} else {
				// 还没下载完
				iv.setImageResource(R.drawable.pic_loading);
			}
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
