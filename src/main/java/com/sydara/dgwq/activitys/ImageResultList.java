/*
 * Pages through a working copy, drr, of the passed image paths. Each page is decoded with Bimp at
 * screen width. Delete removes the page at mCurrentIndex, clamps the index and rebuilds every
 * page. The onPageSelected listener keeps mCurrentIndex on the shown page. The caller gets the
 * edited list only through returnResult, which runs from the confirm button or when the last image
 * is deleted.
 */
package com.sydara.dgwq.activitys;

import android.app.Activity;
import android.content.Intent;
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
import com.sydara.dgwq.tool.Bimp;
import com.sydara.dgwq.util.TraceSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看已选的本地图片（左右滑动翻页），可删除其中的图片。
 * 传入 ID（从第几张开始）、onlyView（只看，不能删除）和 drr（图片路径列表）；按“确定”或删光时以
 * RESULT_OK 返回 drr：留下的图片路径列表。按“返回”不返回结果。
 */
public class ImageResultList extends Activity {
	private ViewPager pager;
	private MyPageAdapter adapter;
	private Button photo_bt_exit, photo_bt_del, photo_bt_enter;
	private Intent intent;
	private Bundle bundle;
	private ArrayList<String> drr = new ArrayList<String>(); // 留下的图片
	private boolean onlyView = false;
	private int mCurrentIndex = 0;
	private int mImageWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.image_result_list);

		TraceSystem.addTrace(this, "");

		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mCurrentIndex = bundle.getInt("ID", 0);
			onlyView = bundle.getBoolean("onlyView", false);
			// Read with getParcelableArrayList and cast through List<?> to strings; returnResult
			// writes the list back the same way.
			List<String> list = (List<String>) (List<?>) bundle.getParcelableArrayList("drr");
			if (list != null) {
				// 在副本上删除，按“确定”后才交给调用方
				drr.addAll(list);
			}
		}
		// For example, ID 5 with 3 images, or a negative ID, starts at page 0.
		if (mCurrentIndex < 0 || mCurrentIndex >= drr.size())
			mCurrentIndex = 0;

		// The screen width in pixels is the target width for decoding each page.
		mImageWidth = getResources().getDisplayMetrics().widthPixels;

		photo_bt_exit = (Button) findViewById(R.id.photo_bt_exit);
		photo_bt_del = (Button) findViewById(R.id.photo_bt_del);
		photo_bt_enter = (Button) findViewById(R.id.photo_bt_enter);

		if (onlyView) {
			photo_bt_del.setVisibility(View.GONE);
			photo_bt_enter.setVisibility(View.GONE);
		}

		photo_bt_exit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		photo_bt_del.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Nothing to delete when the list is empty.
				if (drr.size() < 1)
					return;
				// remove(int) removes by position, which is the page currently shown.
				drr.remove(mCurrentIndex);
				if (drr.size() < 1) {
					// Deleting the last image returns the empty list at once.
					returnResult();
					return;
				}
				// For example, with 3 images, deleting at index 2 leaves size 2, and the index
				// moves to 1.
				if (mCurrentIndex >= drr.size())
					mCurrentIndex = drr.size() - 1;
				adapter.notifyDataSetChanged();
				pager.setCurrentItem(mCurrentIndex);
			}
		});

		photo_bt_enter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				returnResult();
			}
		});

		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new MyPageAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// Keeps the delete button aimed at the page the user is looking at.
				mCurrentIndex = position;
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		pager.setCurrentItem(mCurrentIndex);
	}

	/**
	 * 返回留下的图片路径
	 */
	private void returnResult() {
		Bundle b = new Bundle();
		b.putParcelableArrayList("drr", (ArrayList) drr);
		// The launching intent is reused, so its other extras go back too. The new "drr" replaces
		// the one passed in.
		intent.putExtras(b);
		setResult(RESULT_OK, intent);
		finish();
	}

	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return drr.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// 删除后让各页重新生成
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ImageResultList.this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bmp = Bimp.getBitmap(drr.get(position), mImageWidth);
			// A failed decode shows the pic_none placeholder.
			if (bmp != null)
				iv.setImageBitmap(bmp);
			else
				iv.setImageResource(R.drawable.pic_none);
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
