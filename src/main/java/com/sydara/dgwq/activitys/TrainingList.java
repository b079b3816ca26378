/*
 * Shows a one-page pager holding a training list fragment, set up from the launching intent's
 * "pid" and "mainTitle" extras. onCreate reads the extras into mPID and the title, wires the back
 * button and the search row, then initView attaches TabFragmentPagerAdapter, whose getItem builds
 * the fragment from mPID. The back button and the back key both finish with the same exit
 * animation.
 */
package com.sydara.dgwq.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.util.TraceSystem;

public class TrainingList extends FragmentActivity {
	public static final String ARGUMENTS_NAME = "arg";
	private String mainTitle;
	/**
	 * Fully qualified because this activity shares the fragment's simple name; holds the fragment
	 * most recently built by getItem.
	 */
	private com.sydara.dgwq.fragment.TrainingList mList = null;
	/**
	 * Stays 0 when no extras arrive; getItem copies only positive values onto the fragment, so 0
	 * or less leaves the fragment's own PID as it is.
	 */
	private int mPID = 0;
	private LinearLayout llSearch;
	private Intent intent;
	private Bundle bundle;
	private Button back;
	private TextView main_title;
	private MyApp appState;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.training_list);
		appState = ((MyApp) getApplicationContext());
		TraceSystem.addTrace(this, "");
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			mPID = bundle.getInt("pid");
			mainTitle = bundle.getString("mainTitle").trim();
		}
		main_title = (TextView) findViewById(R.id.main_title);
		main_title.setText(mainTitle);

		back = (Button) findViewById(R.id.back);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TrainingList.this.finish();
				// 0 means no enter animation for the screen beneath; left2right slides this one
				// out.
				overridePendingTransition(0, R.anim.left2right);
			}
		});

		llSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TrainingList.this, NewsSearch.class);
				TrainingList.this.startActivity(intent);
				overridePendingTransition(R.anim.right2left, R.anim.hold);
			}
		});
		// Runs after the extras are read, so mPID is already set when the adapter builds its
		// fragment.
		initView();
		setListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setListener() {
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * The index goes straight to the pager; with getCount returning 1, only 0 names a real page.
	 */
	private void moveTab(int checkedId) {
		mViewPager.setCurrentItem(checkedId);
	}

	private ViewPager mViewPager;
	private TabFragmentPagerAdapter mAdapter;

	private void initView() {
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu is empty.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat-count check means a held key finishes the activity only on its first event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(0, R.anim.left2right);
		}
		return super.onKeyDown(keyCode, event);
	}

	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment ft = null;
			switch (position) {
			// FragmentPagerAdapter calls getItem only when no fragment for the position is already
			// in the FragmentManager, so a new list is built only then.
			case 0:
				mList = new com.sydara.dgwq.fragment.TrainingList();
				if (mPID > 0) {
					mList.PID = mPID;
				}
				mList.SubClassID = 0;
				ft = mList;
				break;
			// Other positions return null; getCount keeps the pager from asking for them.
			default:
				break;
			}
			return ft;
		}

		@Override
		public int getCount() {
			return 1;
		}

	}

}
